/*
 * Shows a modal dialog listing recent entries, where each row has an icon loaded from a file path
 * and one or two lines of text, and reports the user's pick through a callback. The resource-ID
 * overload of askRecentListDialog turns its IDs into strings and hands off to the string overload.
 * That overload inflates the dialog layout, hides its question text, shows the label above the
 * list and attaches an IconTextArrayAdapter over the caller's list. Tapping a row calls notifyOk
 * with the item at that position and then dismisses the dialog. Cancelling calls notifyCancel
 * instead.
 */
package com.selberio.neteyeIntel;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.LastBitmapCache;

import java.io.File;
import java.util.List;

public class RecentListDialogUtils {
	/**
	 * One row of the list: a path to an icon image file, a first text line that is always set, and
	 * a second line that is hidden when empty.
	 */
	public static class IconTextItem {
		public String _strIconPath;
		public String _strText1;
		public String _strText2;
	}

	public static interface CallbackInterface {
		public void notifyOk(IconTextItem selectedItem);
		public void notifyCancel();
	}
	public static class IconTextArrayAdapter extends BaseAdapter {
		Activity _activity;
		/**
		 * Holds the caller's list itself, and the click handler indexes the same list by position,
		 * so the two stay in step only if the list is not changed while the dialog is open.
		 */
		List<IconTextItem> _arrItems;
		
		public IconTextArrayAdapter(Activity activity, List<IconTextItem> arrItems) {
			_activity = activity;
			_arrItems = arrItems;
		}

		@Override
		public int getCount() {
			return _arrItems.size();
		}

		@Override
		public Object getItem(int index) {
			return _arrItems.get(index);
		}

		@Override
		public long getItemId(int index) {
			// The row position doubles as the id, since items carry no id of their own.
			return index;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row;
			// A recycled row is reused as is, so every view on it must be set again below,
			// including its visibility.
			if(convertView != null)
				row = convertView;
			else
				row = _activity.getLayoutInflater().inflate(R.layout.list_recent_row, parent, false);
			try {
				IconTextItem item = _arrItems.get(position);

				Bitmap bitmapIcon = null;
				// A null path makes the File constructor throw, and an unreadable or non-image
				// file makes decodeFile return null; both end with a null bitmap.
				try {
					File fIcon = new File(item._strIconPath);
					bitmapIcon = BitmapFactory.decodeFile(fIcon.getAbsolutePath());
				} catch(Exception e) {}
				// A placeholder image stands in for a missing or broken icon, so no row is left
				// without one.
				if(bitmapIcon == null) {
					bitmapIcon = LastBitmapCache.getBitmapNotAvailable(_activity.getResources());
				}
				ImageView imageView = (ImageView)row.findViewById(R.id.icon);
				imageView.setImageBitmap(bitmapIcon);
				
				TextView text1View = (TextView)row.findViewById(R.id.text1);
				text1View.setText(item._strText1);
				
				TextView text2View = (TextView)row.findViewById(R.id.text2);
				// For example, a null or "" second line hides the view; the else branch must set
				// VISIBLE again because a recycled row may have been hidden for an earlier item.
				if(StringUtils.isEmpty(item._strText2))
					text2View.setVisibility(View.GONE);
				else {
					text2View.setText(item._strText2);
					text2View.setVisibility(View.VISIBLE);
				}
			} catch(Exception e) {
				// A failure while filling the row is only logged, and the row is still returned,
				// possibly only partly filled.
				Log.d(this.getClass().getSimpleName(), "row adapter exceptioned: "+e, e);
			}
			return row;
		}
		
	}
	
	/**
	 * Callback that ignores both outcomes, for callers that need no answer.
	 */
	public static class Stub implements CallbackInterface {
		@Override
		public void notifyOk(IconTextItem selectedItem) {
		}

		@Override
		public void notifyCancel() {
		}
	}
	public static void askRecentListDialog(final Activity parent, int iResTitle, int iResSelectionLabel, final List<IconTextItem> selections, final CallbackInterface callback) {
		final String strTitle = parent.getResources().getText(iResTitle).toString();
		final String strSelectionLabel = parent.getResources().getText(iResSelectionLabel).toString();

		askRecentListDialog(parent, strTitle, strSelectionLabel, selections, callback);
	}
	public static void askRecentListDialog(final Activity parent, final String strTitle, final String strSelectionLabel, final List<IconTextItem> selections, final CallbackInterface callback) {
		// Inflated with no parent because the dialog supplies the container through setView.
		View textEntryView = LayoutInflater.from(parent).inflate(R.layout.question_dialog, null);
		
		TextView question = (TextView)textEntryView.findViewById(R.id.question);
		question.setVisibility(View.GONE);
		
		TextView lastExportsLabel = (TextView)textEntryView.findViewById(R.id.last_exports_label);
		lastExportsLabel.setText(strSelectionLabel);
		lastExportsLabel.setVisibility(View.VISIBLE);
		
		ListView listView = (ListView)textEntryView.findViewById(android.R.id.list);
		// No checked state is kept: a tap acts at once rather than marking a choice to confirm.
		listView.setItemsCanFocus(false);
		listView.setChoiceMode(ListView.CHOICE_MODE_NONE);
		listView.setAdapter(new IconTextArrayAdapter(parent, selections));
		
		// Built before the item click listener is attached so that the listener can capture dlg
		// and dismiss it.
		final AlertDialog dlg = new AlertDialog.Builder(parent)
			.setTitle(strTitle)
			.setView(textEntryView)
			.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialoginterface) {
					if(callback != null) {
						try {
							// Forces the activity's soft keyboard hidden before control passes
							// back to the caller.
							parent.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
							callback.notifyCancel();
						} catch(Exception e) {
							Log.e(this.getClass().getSimpleName(), "cancel click exceptioned", e);
						}
					}
				}
			})
		.create();
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				if(callback != null) {
					try {
						parent.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
						callback.notifyOk(selections.get(position));
					} catch(Exception e) {
						Log.e(this.getClass().getSimpleName(), "item click exceptioned", e);
					}
				}
				// Runs even with a null callback or one that threw, so a tap always closes the
				// dialog; dismissing does not fire the cancel listener, so notifyCancel is not
				// called after a pick.
				dlg.dismiss();
			}});

		dlg.setOnKeyListener(new DialogInterface.OnKeyListener() {
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				// Only the search key is reported as handled, which keeps it from acting while the
				// dialog is up; back and other keys pass through, so back still cancels.
				boolean bHandled = false; // consume the search key
				if(keyCode == KeyEvent.KEYCODE_SEARCH) {
					bHandled = true;
				}
				return bHandled;
			}
		});
		
		
		dlg.show();
	}
}
