/*
 * Shows the plain-text help screen, with the app version in its title and clickable web links. Two
 * buttons send the help text by email and reopen the change log. The intent for going back travels
 * through the IntentExtraUtils singleton rather than the launching intent's extras, so
 * showHelpContent stores it before starting the activity and onCreate reads it back. Back replays
 * that intent, or returns false when none was stored.
 */
package com.selberio.neteyeIntel;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.util.Linkify;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.obmetra.WebCamViewerCommon.BaseActivity;
import com.obmetra.common.CloseUtils;
import com.obmetra.webcamdrivers.ResourceUtils;

import java.io.IOException;
import java.io.InputStream;

public class WebCamHelpActivity extends BaseActivity {

	public static final String EXTRA_KEY_RETURN_INTENT = "returnIntent";

	public static void showHelpContent(Context ctx, Intent returnIntent) {
		Intent i = new Intent(ctx, WebCamHelpActivity.class);
		IntentExtraUtils.getSingleton().putExtra(EXTRA_KEY_RETURN_INTENT, returnIntent);

		ctx.startActivity(i);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.main_help);

		ImageButton btnBack = (ImageButton) findViewById(R.id.back);
		btnBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				doBack();
			}

		});

		_returnIntent = (Intent) IntentExtraUtils.getSingleton().getExtra(EXTRA_KEY_RETURN_INTENT);

		TextView tvTitle = (TextView) findViewById(R.id.activityTitle);
		tvTitle.setText(tvTitle.getText() + " (v" + Settings.getVersionNumber(this) + ")");

		TextView viewContent = (TextView) findViewById(R.id.help_content);
		String strContent = getHelpContent();

		viewContent.setText(strContent);
		// Linkify runs after setText so the URLs in the loaded help text become tappable.
		Linkify.addLinks(viewContent, Linkify.WEB_URLS);

		Button btnEmailResources = (Button)findViewById(R.id.btnEmailResources);
		btnEmailResources.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				emailResources();
			}
		});
		
		Button btnChangeLog = (Button)findViewById(R.id.btnChangeLog);
		btnChangeLog.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				changeLog();
			}
		});

	}

	Intent _returnIntent;

	/**
	 * Reads the raw help resource into a string and, when Settings.isAm reports false, puts the
	 * third-party notice and a blank line in front. An IOException yields a short fallback message
	 * instead, and the finally block closes the stream in either case.
	 */
	String getHelpContent() {
		String output;

		InputStream is = null;
		try {
			is = getResources().openRawResource(R.raw.main_help);
			output = ResourceUtils.readAsStringFromInputStream(is);

			if (!Settings.isAm(this)) {
				String strFrom3rd = getString(R.string.app_help_3rd_party_intalled);
				output = strFrom3rd + "\n\n" + output;
			}
		} catch (IOException ex) {
			return "\ncould not load help";

		} finally {
			CloseUtils.close(is);
		}

		return output;
	}
	
	void emailResources() {
		String strSubject = "IP Cam Viewer Resources";
		
		String strBody = getHelpContent();
		
		// Hands the same text the screen shows to any app that accepts a plain-text ACTION_SEND.
		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		sendIntent.setType("text/plain");		
		sendIntent.putExtra(Intent.EXTRA_SUBJECT, strSubject);
		sendIntent.putExtra(Intent.EXTRA_TEXT, strBody);
		startActivity(sendIntent); 

	}
	
	void changeLog() {
		SharedPreferences prefs = getSharedPreferences("SharedPrefs", 0);
		Settings settings = Settings.createFromSharedPreferences(prefs);
		// Set this to something bizarre so the change log shows up again
		settings.setLastChangeLogSeen("override");
		settings.saveToSharedPreferences(prefs);
		
		// The setting is saved before the viewer activity starts, and this screen then closes.
		Intent i = new Intent(this, WebCamViewerActivity.class);
		startActivity(i);
		finish();
	}

	@Override
	protected boolean doBack() {
		if (_returnIntent != null) {
			startActivity(_returnIntent);
			finish();

			return true;
		}

		return false;
	}
}
