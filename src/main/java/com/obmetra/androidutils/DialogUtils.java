/*
 * Shows a question dialog built from the question_dialog layout and reports the outcome through
 * CallbackInterface. The full askSimpleQuestionDialog runs in two modes. With a null question it
 * shows only a list, and a tap answers notifyOk with the chosen string and closes the dialog.
 * Otherwise it shows a text or password field with OK and Cancel, an optional extra button, and a
 * list whose taps only fill the field. The remaining overloads resolve string resources or fill in
 * defaults, then delegate to it. Each callback path hides the activity's soft keyboard first and
 * logs any exception the callback throws.
 */
package com.obmetra.androidutils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.obmetra.common.Ptr;
import com.obmetra.commons.R;

import java.util.List;

public class DialogUtils {
	final static String TAG = DialogUtils.class.getPackage().getName();
	
	/**
	 * notifyOk receives the field text or the tapped item. notifyCancel covers the Cancel button
	 * and any cancellation of the dialog. A null from getOptionalButtonText leaves the extra
	 * button unset; otherwise its click passes the current field text to notifyInputButton and
	 * dismisses the dialog.
	 */
	public interface CallbackInterface {
		public void notifyOk(String strAnswer);
		public void notifyCancel();
		public String getOptionalButtonText();
		public void notifyInputButton(String strInputText);
		
	}
	/**
	 * Does nothing and offers no extra button, so callers can override only the methods they need.
	 */
	public static class Stub implements CallbackInterface {

		@Override
		public void notifyOk(String strAnswer) {}
		@Override
		public void notifyCancel() {}
		@Override
		public String getOptionalButtonText() {
			return null;
		}
		@Override
		public void notifyInputButton(String strInputText) {}
		
	}
	public static void askSimpleQuestionDialog(final Activity parent, 
			String strTitle, 
			String strQuestion, 
			boolean bPassword, 
			String strDefaultAnswer,
			String strSelectionLabel,
			final List<String> selections, 
			final CallbackInterface callback) {

		LayoutInflater factory = LayoutInflater.from(parent);
		// Filled with the dialog after create(), so the extra button's listener, which is built
		// before the dialog exists, can dismiss it.
		final Ptr<AlertDialog> pDlg = new Ptr<AlertDialog>();
		final View textEntryView = factory.inflate(R.layout.question_dialog, null);

		TextView question = (TextView)textEntryView.findViewById(R.id.question);
		question.setText(strQuestion);
		// Password mode shows the password field on its own. Otherwise the inputLayout view is
		// shown, and the extra button appears only when the callback supplies text for it.
		final EditText input = (EditText)textEntryView.findViewById((bPassword) ? R.id.password : R.id.input);
		input.setText(strDefaultAnswer);
		if (bPassword) {
			input.setVisibility(TextView.VISIBLE);
		} else {
			((LinearLayout)textEntryView.findViewById(R.id.inputLayout)).setVisibility(TextView.VISIBLE);
			if (callback != null) {
				final String strInputButtonText = callback.getOptionalButtonText();
				if (strInputButtonText != null) {
					Button inputButton = (Button) textEntryView.findViewById(R.id.inputButton);
					inputButton.setText(strInputButtonText);
					inputButton.setVisibility(TextView.VISIBLE);
					inputButton.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							callback.notifyInputButton(input.getText().toString());
							pDlg.get().dismiss();
						}
					});
				}
			}
		}

		ListView listView = (ListView)textEntryView.findViewById(android.R.id.list);
		// The list gets an adapter when it has items, or in list-only mode (null question) even
		// when it is empty. A null selections list is never attached.
		if (selections != null && (selections.size() > 0 || strQuestion == null)) {
			if (strSelectionLabel != null) {
				TextView label = (TextView)textEntryView.findViewById(R.id.last_exports_label);
				label.setText(strSelectionLabel);
				label.setVisibility(TextView.VISIBLE);
			}
			listView.setItemsCanFocus(false);
			listView.setChoiceMode(ListView.CHOICE_MODE_NONE);
			listView.setAdapter(new ArrayAdapter<String>(
					parent, 
					android.R.layout.simple_list_item_1,
					selections));
		}
		
		if (strQuestion == null) {
			// without a question, this is just a simple select list
			final AlertDialog dlg = new AlertDialog.Builder(parent)
				.setTitle(strTitle)
				.setView(textEntryView)
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialogInterface) {
						if (callback != null) {
							try {
								// Hides the soft keyboard before control returns to the caller, so
								// it does not stay up behind the closed dialog.
								parent.getWindow().setSoftInputMode(
										WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
								callback.notifyCancel();
							} catch (Exception e) {
								Log.e(TAG, "cancel click exceptioned", e);
							}
						}						
					}
				})
				.create();
			pDlg.set(dlg);
			
			// With the question and field hidden and no buttons, the dialog ends only by an item
			// tap or by cancelling.
			question.setVisibility(TextView.GONE);
			input.setVisibility(TextView.GONE);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent2, View view,
						int position, long id) {
					if (callback != null) {
						try {
							parent.getWindow().setSoftInputMode(
									WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
							// The tapped string becomes the answer. The dismiss below runs even
							// with no callback or when the callback throws.
							callback.notifyOk((String)selections.get(position));
						} catch (Exception e) {
							Log.e(TAG, "item click exceptioned", e);
						}
					}
					dlg.dismiss();					
				}
			});
			// Consumes the search key so it has no effect while the dialog is open. Other keys
			// keep their default handling, including back, which cancels.
			dlg.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					boolean bReturn = false;
					if (keyCode == KeyEvent.KEYCODE_SEARCH) {
						bReturn = true;
					}
					return bReturn;
				}
			});
			dlg.show();
		} else {
			// Question mode: OK passes the field text, while Cancel and any other cancellation
			// both call notifyCancel.
			final AlertDialog dlg = new AlertDialog.Builder(parent)
				.setTitle(strTitle)
				.setView(textEntryView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						if (callback != null) {
							try {
								parent.getWindow().setSoftInputMode(
										WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
								callback.notifyOk(input.getText().toString());
							} catch (Exception e) {
								Log.e(TAG, "ok click exceptioned", e);
							}
						}
					}
				})
				.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						if (callback != null) {
							try {
								parent.getWindow().setSoftInputMode(
										WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
								callback.notifyCancel();
							} catch (Exception e) {
								Log.e(TAG, "cancel click exceptioned", e);
							}
						}
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						if (callback != null) {
							try {
								parent.getWindow().setSoftInputMode(
										WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
								callback.notifyCancel();
							} catch (Exception e) {
								Log.e(TAG, "cancel dialog exceptioned", e);
							}
						}						
					}
				})
				.create();
			pDlg.set(dlg);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// The tapped item is copied into the field and fully selected, so typing
					// replaces it. The dialog stays open.
					input.setText((String)selections.get(position));
					input.selectAll();
				}
			});
			dlg.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					boolean bReturn = false;
					if (keyCode == KeyEvent.KEYCODE_SEARCH) {
						bReturn = true;
					}
					return bReturn;
				}
			});
			dlg.show();
			// Attached after show(). Gaining focus forces the soft keyboard visible only when
			// there is no selection label and the hardware keyboard is hidden. Losing focus hides
			// it.
			input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					boolean bKeyboardHidden = parent.getResources().getConfiguration().hardKeyboardHidden 
							== Configuration.HARDKEYBOARDHIDDEN_YES;
					if (hasFocus && strSelectionLabel == null && bKeyboardHidden) {
						dlg.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
					} else if (!hasFocus) {
						dlg.getWindow().setSoftInputMode(
								WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
					}
				}
			});
		}
	}
	/**
	 * Plain text question with a default answer, no password and no list.
	 */
	public static void askSimpleQuestionDialog(final Activity parent, 
			String strTitle, 
			String strQuestion, 
			String strDefaultAnswer,
			final CallbackInterface callback) {
		askSimpleQuestionDialog(parent, strTitle, strQuestion, false, strDefaultAnswer, null, null, callback);
	}
	/**
	 * A null question puts the dialog in list-only mode, where a tap returns the chosen item.
	 */
	public static void askSimpleQuestionDialog(
			final Activity parent, 
			String strTitle, 
			final String strSelectionLabel,
			final List<String> selections, 
			final CallbackInterface callback) {
		askSimpleQuestionDialog(parent, strTitle, null, false, null, strSelectionLabel, selections, callback);
	}

	/**
	 * Resource-id variant. A 0 question or selection label id means none, and a 0 question selects
	 * list-only mode. The title id is always looked up, so it must be valid.
	 */
	public static void askSimpleQuestionDialog(
			final Activity parent, 
			int iResTitle, 
			int iResQuestion, 
			boolean bPassword, 
			String strDefaultAnswer,
			int iResSelectionLabel,
			final List<String> selections, 
			final CallbackInterface callback) {
		String strTitle = parent.getResources().getText(iResTitle).toString();
		String strQuestion = null;
		String strSelectionLabel = null;
		if (iResQuestion != 0) {
			strQuestion = parent.getResources().getText(iResQuestion).toString();
		}
		if (iResSelectionLabel != 0) {
			strSelectionLabel = parent.getResources().getText(iResSelectionLabel).toString();
		}
		
		askSimpleQuestionDialog(parent, strTitle, strQuestion, bPassword, strDefaultAnswer, strSelectionLabel, selections, callback);
	}

	public static void askSimpleQuestionDialog(
			final Activity parent, 
			int iResTitle, 
			int iResQuestion, 
			String strDefaultAnswer,
			final CallbackInterface callback) {
		// Plain text question from resources, with no list or selection label.
		askSimpleQuestionDialog(parent, iResTitle, iResQuestion, false, strDefaultAnswer, 0, null, callback);
	}
	
	public static void askSimpleQuestionDialog(
			final Activity parent, 
			int iResTitle, 
			int iResSelectionLabel,
			final List<String> selections, 
			final CallbackInterface callback) {
		// List-only picker from resources: question id 0 leaves the question null.
		askSimpleQuestionDialog(parent, iResTitle, 0, false, null, iResSelectionLabel, selections, callback);
	}
	
}
