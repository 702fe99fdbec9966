/*
 * Shows the record-mode help text from a raw resource, together with a checkbox that decides
 * whether this screen appears again. Leaving through the close button or back saves the checkbox
 * into the shared RecordSettings and starts RecordViewActivity. createIntent lets callers go
 * straight to the record view when help is switched off.
 */
package com.selberio.neteyeIntel;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.util.Linkify;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.TextView;

import com.obmetra.WebCamViewerCommon.BaseActivity;
import com.obmetra.common.CloseUtils;
import com.obmetra.webcamdrivers.ResourceUtils;

import java.io.IOException;
import java.io.InputStream;

public class RecordHelpActivity extends BaseActivity {
	CheckBox _cbShowHelpOnStart;
	RecordSettings _recordSettings;

	/**
	 * With bSkipIfNotNeeded true and the help setting off, the intent targets RecordViewActivity.
	 * In every other case it targets this help screen, so passing false always shows help.
	 */
	public static Intent createIntent(final Context context, boolean bSkipIfNotNeeded) {
		final Intent i;
		if(bSkipIfNotNeeded && !RecordSettings.getSingleton(context).isShowHelpOnStart()) {
			i = new Intent(context, RecordViewActivity.class);
		} else {
			i = new Intent(context, RecordHelpActivity.class);
		}
		return i;
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// hide title
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.record_help);

		final ImageButton btnBack = (ImageButton)findViewById(R.id.back);
		btnBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				doBack();
			}
		});
		TextView tvTitle = (TextView)findViewById(R.id.activityTitle);
		// Adds the app version to the title from the layout, for example "Help" becomes "Help
		// (v1.2)".
		tvTitle.setText(tvTitle.getText() + " (v" + Settings.getVersionNumber(this) + ")");

		_recordSettings = RecordSettings.getSingleton(getApplicationContext());

		final TextView viewContent = (TextView)findViewById(R.id.help_content);
		final String strContent = getHelpContent();
		viewContent.setText(strContent);
		// Turns web addresses in the loaded text into tappable links.
		Linkify.addLinks(viewContent, Linkify.WEB_URLS);
		
		_cbShowHelpOnStart = (CheckBox)findViewById(R.id.show_help_on_start);
		// Starts from the stored setting, so the saved value is kept unless the user toggles the
		// box.
		_cbShowHelpOnStart.setChecked(_recordSettings.isShowHelpOnStart());

		final Button btnClose = (Button)findViewById(R.id.btn_close);
		btnClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startRecordMode();
				finish();
			}
		});
	}

	/**
	 * Reads the raw help resource as one string. On an IOException it returns a short error text
	 * instead, and the finally block closes the stream in both cases.
	 */
	String getHelpContent() {
		final String strContent;
		InputStream is = null;
		try {
			is = getResources().openRawResource(R.raw.record_help);
			strContent = ResourceUtils.readAsStringFromInputStream(is);
		} catch (IOException e) {
			return "\ncould not load help";
		} finally {
			CloseUtils.close(is);
		}
		return strContent;
	}

	@Override
	protected boolean doBack() {
		// Back does the same as the close button, saving the checkbox and moving to the record
		// view; returning true marks the key as handled.
		startRecordMode();
		finish();

		return true;
	}
	void startRecordMode() {
		// The checkbox is saved before the next activity starts, so that activity and later
		// createIntent calls see the new choice through the shared singleton.
		boolean bShowHelpOnStart = _cbShowHelpOnStart.isChecked();
		_recordSettings.setShowHelpOnStart(bShowHelpOnStart);
		_recordSettings.saveToSharedPreferences(this);
		
		final Intent i = RecordViewActivity.createIntent(this);
		startActivity(i);
		finish();
	}
}
