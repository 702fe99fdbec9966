/*
 * Controls record mode from one toggle and shows what the record service reports. The mode is kept
 * in the settings in shared preferences, and setRecordMode saves it and then starts or stops
 * RecordService to match. While the screen is started it listens to RecordStatus for status and
 * log lines and to BackgroundRecord for motion, and each callback moves to the UI thread before
 * touching views.
 */
package com.selberio.neteyeIntel;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.obmetra.WebCamViewerCommon.BaseActivity;
import com.selberio.neteyeIntel.background.BackgroundRecord;
import com.selberio.neteyeIntel.background.RecordService;
import com.selberio.neteyeIntel.background.RecordStatus;
import com.selberio.neteyeIntel.background.RecordStatusListener;

// record-mode screen: starts/stops record mode (the RecordService), shows its status, log and motion events
public class RecordViewActivity extends BaseActivity implements RecordStatusListener, BackgroundRecord.MotionDetectionListener {
	static final String TAG = RecordViewActivity.class.getSimpleName();
	/**
	 * Upper limit on the log text; older characters are dropped first.
	 */
	static final int MAX_LOG_CHARS = 8000;

	SharedPreferences m_prefs;
	Settings m_settings;
	Button m_btnRecord;
	TextView m_textStatus;
	TextView m_textTotalFps;
	TextView m_textFreeSpace;
	TextView m_textLog;

	public static Intent createIntent(Context ctx) {
		Intent output = new Intent(ctx, RecordViewActivity.class);
		return output;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.record_view);

		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.menubutton).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				openOptionsMenu();
			}
		});
		m_btnRecord = (Button)findViewById(R.id.rec);
		m_btnRecord.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setRecordMode(!m_settings.getRecordMode());
			}
		});
		m_textStatus = (TextView)findViewById(R.id.text_status);
		m_textTotalFps = (TextView)findViewById(R.id.text_total_fps);
		m_textFreeSpace = (TextView)findViewById(R.id.text_free_space);
		m_textLog = (TextView)findViewById(R.id.log_content);

		m_prefs = getSharedPreferences("SharedPrefs", Context.MODE_PRIVATE);
		// The settings are read once here and saved again on each toggle.
		m_settings = Settings.createFromSharedPreferences(m_prefs);

		// the record mode setting (set when the user chose "enter record mode") starts the service
		setRecordMode(m_settings.getRecordMode());
	}

	// record mode is a paid feature: unpaid, it is refused and the upgrade screen is offered
	void setRecordMode(boolean bOn) {
		// Without the upgrade the mode is forced off and saved as off, and the upgrade screen
		// opens with an intent back to this screen.
		if (bOn && !UpgradeUtils.isUpgraded(this)) {
			bOn = false;
			Toast t = Toast.makeText(this, R.string.determine_type_upgrade, Toast.LENGTH_LONG);
			t.setGravity(Gravity.CENTER, 0, 0);
			t.show();
			UpgradeUtils.startUpgradeActivity(this, createIntent(this), getString(R.string.menu_upgrade), null, null);
		}

		m_settings.setRecordMode(bOn);
		m_settings.saveToSharedPreferences(m_prefs);

		if (bOn) {
			// The service is started only when not already running and stopped only when running,
			// so repeated calls do not start or stop it twice.
			if (!BackgroundRecord.getSingleton().isRunning()) {
				RecordService.actionStartService(this, false);
			}
		}
		else if (BackgroundRecord.getSingleton().isRunning()) {
			RecordService.actionStopService(this);
		}
		m_btnRecord.setText(bOn ? R.string.record_stop : R.string.record_start);
		updateStatus();
	}

	void updateStatus() {
		RecordStatus recordStatus = RecordStatus.getSingleton(this);
		// With the mode off a fixed off text is shown, whatever the status object last reported.
		m_textStatus.setText(m_settings.getRecordMode() ? recordStatus.getStatus() : RecordStatus.DEFAULT_STATUS_OFF);
		m_textTotalFps.setText(recordStatus.getTotalFps());
		// Free space is shown as units followed by a percentage in parentheses.
		m_textFreeSpace.setText(recordStatus.getFreeUnits() + " (" + recordStatus.getFreePercent() + ")");
	}

	void appendLog(String strLine) {
		CharSequence text = m_textLog.getText() + strLine + "\n";
		// Keeps only the last MAX_LOG_CHARS characters: at 8010 characters the first 10 are
		// dropped.
		if (text.length() > MAX_LOG_CHARS) {
			text = text.subSequence(text.length() - MAX_LOG_CHARS, text.length());
		}
		m_textLog.setText(text);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// These registrations are undone in onStop, so callbacks only arrive while the screen is
		// started.
		RecordStatus.getSingleton(this).addListener(this);
		BackgroundRecord.getSingleton().setMotionDetectionListener(this);
		updateStatus();
	}

	@Override
	protected void onStop() {
		super.onStop();
		RecordStatus.getSingleton(this).removeListener(this);
		BackgroundRecord.getSingleton().removeMotionDetectionListener(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.record_view_options, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean output = true;
		if (item.getItemId() == R.id.record_option_settings) {
			startActivity(RecordSettingsActivity.createIntent(this));
			// Opening the record settings also closes this screen.
			finish();
		}
		else if (item.getItemId() == R.id.playback_interface) {
			startActivity(PlaybackActivity.createIntent(this));
		}
		else {
			output = super.onOptionsItemSelected(item);
		}
		return output;
	}

	// RecordStatusListener (called on the record threads)
	public void onStatusChange(String strStatus, boolean bIsError) {
		// The arguments are ignored; the whole status is read again on the UI thread.
		runOnUiThread(new Runnable() {
			public void run() {
				updateStatus();
			}
		});
	}

	public void onLogMsg(final String strLine) {
		runOnUiThread(new Runnable() {
			public void run() {
				appendLog(strLine);
			}
		});
	}

	// BackgroundRecord.MotionDetectionListener (called on the camera threads)
	public void notifyMotionDetectionStatusChanged(final int iCamId, final boolean bMotionDetected) {
		// Only the start of motion is logged; its end adds nothing.
		if (bMotionDetected) {
			runOnUiThread(new Runnable() {
				public void run() {
					appendLog("Motion detected: camera " + iCamId);
				}
			});
		}
	}

	public void notifyMotionDetectionPlaySound(int iCamId) {
		// The sound is played on the calling thread from the URI in the settings, and a ringtone
		// that cannot be created is skipped.
		Ringtone ringtone = RingtoneManager.getRingtone(getApplicationContext(), Uri.parse(m_settings.getMotionDetectionSound(this)));
		if (ringtone != null) {
			ringtone.play();
		}
	}
}
