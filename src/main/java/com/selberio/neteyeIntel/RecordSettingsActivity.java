/*
 * Edits recording settings by loading values from the shared RecordSettings object into a path
 * field, spinners, a checkbox and an email field, and writing them back in saveSettings before the
 * screen is left through doBack or before an email action runs. Two clear actions run on daemon
 * worker threads that share _pd, _threadClear and the _bStopThreadClear flag: one frees space by
 * size and age limits, the other deletes the whole record directory. While a clear runs,
 * RecordStatus progress arrives through the listener callbacks and is shown in the progress
 * dialog, and each clear finishes on the UI thread. testRecordPath creates and probes the
 * directory and reports its free space. A separate thread sends a verification email request and
 * shows the reply as a toast.
 */
package com.selberio.neteyeIntel;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.text.util.Linkify;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.lamerman.FileDialog;
import com.obmetra.WebCamViewerCommon.ForceFinishActivity;
import com.obmetra.WebCamViewerCommon.SpinnerUtils;
import com.obmetra.WebCamViewerCommon.SpinnerUtils.Option;
import com.obmetra.androidutils.DialogUtils;
import com.obmetra.androidutils.FragmentationUtils;
import com.obmetra.common.FileUtils;
import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.jsputils.EncodingUtils;
import com.obmetra.recreation.RecreationManager;
import com.obmetra.webcamdrivers.NetworkUtils;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.selberio.neteyeIntel.background.BackgroundRecord;
import com.selberio.neteyeIntel.background.MotionEventMarkers;
import com.selberio.neteyeIntel.background.RecordService;
import com.selberio.neteyeIntel.background.RecordStatus;
import com.selberio.neteyeIntel.background.RecordStatusListener;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Registers itself as a RecordStatus listener only while a clear thread is running, and removes
 * itself when that thread's result is posted back to the UI thread.
 */
public class RecordSettingsActivity extends ForceFinishActivity implements RecordStatusListener {
	public static Intent createIntent(Context ctx) {
		Intent i = new Intent(ctx, RecordSettingsActivity.class);
		return i;
	}
	
	/**
	 * Shared settings object that is edited in place; its values persist only when saveSettings
	 * writes it to shared preferences and the SD card.
	 */
	RecordSettings _recordSettings;
	
	TextView _textRecordPath;
	
	/**
	 * Request code passed to the directory chooser and matched again in onActivityResult.
	 */
	static final int SELECT_DIR = 1;
	
	/**
	 * Non-null only while a clear runs; both clear buttons create it, and the UI-thread tail of
	 * each run method dismisses it and sets it back to null.
	 */
	ProgressDialog _pd;
	/**
	 * Assigned by the clear button handlers and set to null as the last step of runClearPath and
	 * runClearAll; stopClearPath polls it to learn when the worker has finished.
	 */
	volatile Thread _threadClear;
	
	Spinner _spinnerRecycleAt;
	Spinner _spinnerDiscardAfterDays;
	Spinner _spinnerRateIpcam;
	Spinner _spinnerRateWebcam;
	Spinner _spinnerQuality;
	Spinner _spinnerStayInMd;
	CheckBox _cbMotionNotifEnable;
	TextView _textMotionEmailAddress;
	Button _btnMotionCheckEmailAddress;
	Button _btnSendTestEmail;
	/**
	 * Non-null while a test email is in flight, which makes further clicks on the send button do
	 * nothing; the thread's finally block resets it.
	 */
	SendTestEmailThread _threadSendTestEmail;
	
	/**
	 * Stop flag shared with the worker threads and passed into freeDiskSpace and
	 * deleteDirRecursively, so a cancel can also stop those calls from inside.
	 */
	Ptr<Boolean> _bStopThreadClear = new Ptr<Boolean>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.record_settings);
		
		_recordSettings = RecordSettings.getSingleton(this);
		
		_textRecordPath = (TextView)findViewById(R.id.txtRecordPath);
		_textRecordPath.setText(_recordSettings._strRecordPath);

		Button btnDefaultPath = (Button)findViewById(R.id.btn_default_path);
		btnDefaultPath.setOnClickListener(new OnClickListener () {
			@Override
			public void onClick(View v) {
				// From KitKat on, the user picks primary or secondary storage in a dialog; on
				// older releases the primary default path is filled in directly.
				if (FragmentationUtils.getSdkInt() >= Build.VERSION_CODES.KITKAT) {
					ArrayList<String> options = new ArrayList<String>();
					options.add(getString(R.string.record_setting_primary_storage));
					options.add(getString(R.string.record_setting_secondary_storage));
					DialogUtils.askSimpleQuestionDialog(RecordSettingsActivity.this, R.string.record_setting_default_path, R.string.record_setting_default_path, options, new DialogUtils.Stub() {
						@Override
						public void notifyOk(String strAnswer) {
							// The answer is matched against the same localized strings used to
							// build the options; an answer that matches neither leaves the path
							// text unchanged.
							if (getString(R.string.record_setting_primary_storage).equals(strAnswer)) {
								_textRecordPath.setText(RecordSettings.getDefaultRecordDirectory());
							} else if (getString(R.string.record_setting_secondary_storage).equals(strAnswer)) {
								_textRecordPath.setText(RecordSettings.getSecondaryStorageDirectory(getApplicationContext()));
							}
						}
					});
				} else {
					_textRecordPath.setText(RecordSettings.getDefaultRecordDirectory());
				}
			}
		});
	    
		Button btnChooosePath = (Button)findViewById(R.id.btn_choose_path);
	    btnChooosePath.setOnClickListener(new OnClickListener () {
			public void onClick(View v) {
                // Opens the directory chooser at the path currently typed, so it starts from the
                // user's last choice; the chosen path comes back through onActivityResult.
                Intent intent = new Intent(getBaseContext(), FileDialog.class);
                intent.putExtra("START_PATH", _textRecordPath.getText().toString());
                intent.putExtra("CAN_SELECT_DIR", true);
                intent.putExtra("SELECTION_MODE", 1);
                intent.putExtra("FORMAT_FILTER", new String[] { "xxxxxxxxxx" });
				String strTitle = getString(R.string.record_setting_choose_path_activity_title);
	    		intent.putExtra("ACTIVITY_TITLE", strTitle);
                startActivityForResult(intent, SELECT_DIR);
			}
		});
	    
		Button btnTestPath = (Button)findViewById(R.id.btn_test_path);
	    btnTestPath.setOnClickListener(new OnClickListener () {
			public void onClick(View v) {
				String strRecordPath = _textRecordPath.getText().toString();
				testRecordPath(strRecordPath, true);
			}
		});

		_spinnerRecycleAt = (Spinner)findViewById(R.id.spinnerMaxDiskspace);
		List<Option<Integer>> spinnerMaxDiskspaceTypes = SpinnerUtils.loadSpinnerOptions(this, R.array.record_recycle_at_entries, R.array.record_recycle_at_values, Integer.class);
		ArrayAdapter<Option<Integer>> adapter = new ArrayAdapter<Option<Integer>>(this, android.R.layout.simple_spinner_item, spinnerMaxDiskspaceTypes);
		adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
		_spinnerRecycleAt.setAdapter(adapter);
		// Preselects the option whose value equals the stored megabyte setting, so the spinner
		// shows the saved value.
		SpinnerUtils.selectSpinnerValue(_spinnerRecycleAt, _recordSettings._iRecycleAtMb);
		
		_spinnerDiscardAfterDays = (Spinner)findViewById(R.id.spinnerDiscardAfterDays);
		List<Option<Integer>> spinnerDiscardAfterDaysTypes = SpinnerUtils.loadSpinnerOptions(this, R.array.record_discard_after_days_entries, R.array.record_discard_after_days_values, Integer.class);
		ArrayAdapter<Option<Integer>> adapter1 = new ArrayAdapter<Option<Integer>>(this, android.R.layout.simple_spinner_item, spinnerDiscardAfterDaysTypes);
		adapter1.setDropDownViewResource(R.layout.spinner_dropdown_item);
		_spinnerDiscardAfterDays.setAdapter(adapter1);
		SpinnerUtils.selectSpinnerValue(_spinnerDiscardAfterDays, _recordSettings._iDiscardAfterDays);
		
		// Record mode is read once here, so the clear buttons stay disabled for this whole screen
		// visit while recording is on, even if recording later stops.
		SharedPreferences prefs = getSharedPreferences("SharedPrefs", MODE_PRIVATE);
		Settings settings = Settings.createFromSharedPreferences(prefs);

		Button btnClearPath = (Button)findViewById(R.id.btn_clear_path);
	    btnClearPath.setOnClickListener(new OnClickListener () {
			public void onClick(View v) {
				
				String strTitle = getResources().getString(R.string.record_setting_clear_path);
				String strDescr = getResources().getString(R.string.record_setting_clear_path_descr);
				// Indeterminate and cancelable; cancel routes through stopClearPath, which signals
				// the worker and then waits for it to finish.
				_pd = ProgressDialog.show(RecordSettingsActivity.this, strTitle, strDescr, true, true);
				
				_pd.setOnCancelListener(new OnCancelListener () {
					@Override
					public void onCancel(DialogInterface arg0) {
						stopClearPath();
					}
				});
				
				// The flag must be reset before starting, or a stop set by an earlier cancel would
				// end the new clear at once.
				_bStopThreadClear.set(false);
				_threadClear = new Thread() {
					public void run() {
						runClearPath();
					}
				};
				// As a daemon thread the worker does not keep the process alive by itself.
				_threadClear.setDaemon(true);
				_threadClear.start();
			}
		});
	    btnClearPath.setEnabled(!settings.getRecordMode());

		Button btnClearAll = (Button)findViewById(R.id.btn_clear_all);
	    btnClearAll.setOnClickListener(new OnClickListener () {
			public void onClick(View v) {
				
				String strTitle = getResources().getString(R.string.record_setting_clear_all);
				String strDescr = getResources().getString(R.string.record_setting_clear_path_descr);
				_pd = ProgressDialog.show(RecordSettingsActivity.this, strTitle, strDescr, true, true);
				
				_pd.setOnCancelListener(new OnCancelListener () {
					@Override
					public void onCancel(DialogInterface arg0) {
						stopClearPath();
					}
				});
				
				_bStopThreadClear.set(false);
				_threadClear = new Thread() {
					public void run() {
						runClearAll();
					}
				};
				_threadClear.setDaemon(true);
				_threadClear.start();
			}
		});
	    btnClearAll.setEnabled(!settings.getRecordMode());

	    // One option list backs both rate spinners, and each spinner gets its own adapter over it.
	    List<Option<Integer>> spinnerRateTypes = SpinnerUtils.loadSpinnerOptions(this, R.array.record_rate_entries, R.array.record_rate_values, Integer.class);
		
		_spinnerRateIpcam = (Spinner)findViewById(R.id.spinnerRateIpcam);
		ArrayAdapter<Option<Integer>> adapterRateIpcam = new ArrayAdapter<Option<Integer>>(this, android.R.layout.simple_spinner_item, spinnerRateTypes);
		adapterRateIpcam.setDropDownViewResource(R.layout.spinner_dropdown_item);
		_spinnerRateIpcam.setAdapter(adapterRateIpcam);
		SpinnerUtils.selectSpinnerValue(_spinnerRateIpcam, _recordSettings._iRateIpcamSeconds);
		
		_spinnerRateWebcam = (Spinner)findViewById(R.id.spinnerRateWebcam);
		ArrayAdapter<Option<Integer>> adapterRateWebcam = new ArrayAdapter<Option<Integer>>(this, android.R.layout.simple_spinner_item, spinnerRateTypes);
		adapterRateWebcam.setDropDownViewResource(R.layout.spinner_dropdown_item);
		_spinnerRateWebcam.setAdapter(adapterRateWebcam);
		SpinnerUtils.selectSpinnerValue(_spinnerRateWebcam, _recordSettings._iRateWebcamSeconds);

		List<Option<Integer>> spinnerQualityTypes = SpinnerUtils.loadSpinnerOptions(this, R.array.record_quality_entries, R.array.record_quality_values, Integer.class);

		_spinnerQuality = (Spinner)findViewById(R.id.spinnerQuality);
		ArrayAdapter<Option<Integer>> adapterQuality = new ArrayAdapter<Option<Integer>>(this, android.R.layout.simple_spinner_item, spinnerQualityTypes);
		adapterQuality.setDropDownViewResource(R.layout.spinner_dropdown_item);
		_spinnerQuality.setAdapter(adapterQuality);
		SpinnerUtils.selectSpinnerValue(_spinnerQuality, _recordSettings._iRecordQuality);

		_spinnerStayInMd = (Spinner)findViewById(R.id.spinnerStayInMd);
		List<Option<Integer>> spinnerStayInMdTypes = SpinnerUtils.loadSpinnerOptions(this, R.array.record_stay_in_md_entries, R.array.record_stay_in_md_values, Integer.class);
		ArrayAdapter<Option<Integer>> adapterStayInMd = new ArrayAdapter<Option<Integer>>(this, android.R.layout.simple_spinner_item, spinnerStayInMdTypes);
		adapterStayInMd.setDropDownViewResource(R.layout.spinner_dropdown_item);
		_spinnerStayInMd.setAdapter(adapterStayInMd);
		SpinnerUtils.selectSpinnerValue(_spinnerStayInMd, _recordSettings.getStayInMdSeconds());

		_cbMotionNotifEnable = (CheckBox)findViewById(R.id.motion_notif_enable);
		_cbMotionNotifEnable.setChecked(_recordSettings.getRecordMotionNotifEnable());

		_textMotionEmailAddress = (TextView)findViewById(R.id.motion_email_address);
		_textMotionEmailAddress.setText(_recordSettings._strRecordMotionEmailAddress);
		
		_btnMotionCheckEmailAddress = (Button)findViewById(R.id.motion_check_email_status);
		_btnMotionCheckEmailAddress.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String strEmailAddress = _textMotionEmailAddress.getText().toString();
				if (!StringUtils.isEmpty(strEmailAddress) && StringUtils.isEmailAddressValid(strEmailAddress)) {
					saveSettings();
					MotionNotificationSettingsActivity.showActivity(RecordSettingsActivity.this);
				} else {
					Toast t = Toast.makeText(RecordSettingsActivity.this, R.string.record_setting_email_invalid, Toast.LENGTH_LONG);
					t.setGravity(Gravity.CENTER, 0, 0);
					t.show();
				}
			}
		});
		// Enabled only for upgraded installs, like the send test email button below.
		_btnMotionCheckEmailAddress.setEnabled(UpgradeUtils.isUpgraded(this));
		
		_btnSendTestEmail = (Button)findViewById(R.id.send_test_email);
		_btnSendTestEmail.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (_threadSendTestEmail == null) {
					String strEmailAddress = _textMotionEmailAddress.getText().toString();
					if (!StringUtils.isEmpty(strEmailAddress) && StringUtils.isEmailAddressValid(strEmailAddress)) {
						_btnSendTestEmail.setEnabled(false);
						saveSettings();
						
						_threadSendTestEmail = new SendTestEmailThread();
						_threadSendTestEmail.setDaemon(true);
						_threadSendTestEmail.start();
						
						Toast t = Toast.makeText(RecordSettingsActivity.this, R.string.record_setting_sending_test_email, Toast.LENGTH_LONG);
						t.setGravity(Gravity.CENTER, 0, 0);
						t.show();
					} else {
						Toast t = Toast.makeText(RecordSettingsActivity.this, R.string.record_setting_email_invalid, Toast.LENGTH_LONG);
						t.setGravity(Gravity.CENTER, 0, 0);
						t.show();
					}
				}
			}
		});
		_btnSendTestEmail.setEnabled(UpgradeUtils.isUpgraded(this));
		
		Linkify.addLinks((TextView)findViewById(R.id.sms_help), Linkify.WEB_URLS);

		// These calls run after the upgrade checks above, so the motion notification checkbox,
		// email field and both email buttons end up disabled, and the not-available text is shown.
		TextView tvAvailability = (TextView)findViewById(R.id.motion_notif_availability);
		_cbMotionNotifEnable.setEnabled(false);
		_textMotionEmailAddress.setEnabled(false);
		_btnMotionCheckEmailAddress.setEnabled(false);
		_btnSendTestEmail.setEnabled(false);
		tvAvailability.setText(R.string.motion_notif_not_available);

		ImageButton btnBack = (ImageButton)findViewById(R.id.back);
		btnBack.setOnClickListener(new OnClickListener () {
			@Override
			public void onClick(View v) {
				doBack();
			}
		});
	}
	
	/**
	 * Passes when the email field is empty or well formed; otherwise it shows an alert, moves
	 * focus to the field and returns false, so doBack keeps the user on this screen.
	 */
	boolean isDataValid() {
        boolean output = true;
		String strEmailAddress = _textMotionEmailAddress.getText().toString();
		if (StringUtils.isEmpty(strEmailAddress) || StringUtils.isEmailAddressValid(strEmailAddress)) {
		} else {
			if (!StringUtils.isEmpty(strEmailAddress)) {
                output = false;
				new AlertDialog.Builder(
	    				this)
	    				.setMessage(R.string.record_setting_email_invalid)
	    				.setPositiveButton(android.R.string.ok, null)
	    				.create().show();
				_textMotionEmailAddress.requestFocus();
			}
		}
        return output;
	}
	
	/**
	 * Copies every control into the singleton, then persists it twice: to shared preferences and
	 * to the transferable settings on the SD card.
	 */
	void saveSettings() {
		String strRecordPath = _textRecordPath.getText().toString();
		// The trailing slash is removed so the stored path matches the form testRecordPath uses.
		_recordSettings._strRecordPath = filterPath(strRecordPath);

		int iRecycleAt = (Integer)SpinnerUtils.getSpinnerValue(_spinnerRecycleAt);
		_recordSettings._iRecycleAtMb = iRecycleAt;
		
		int iDiscardAfterDays = (Integer)SpinnerUtils.getSpinnerValue(_spinnerDiscardAfterDays);
		_recordSettings._iDiscardAfterDays = iDiscardAfterDays;

		int iRateIpcam = (Integer)SpinnerUtils.getSpinnerValue(_spinnerRateIpcam);
		_recordSettings._iRateIpcamSeconds = iRateIpcam;

		int iRateWebcam = (Integer)SpinnerUtils.getSpinnerValue(_spinnerRateWebcam);
		_recordSettings._iRateWebcamSeconds = iRateWebcam;

		int iRecordQuality = (Integer)SpinnerUtils.getSpinnerValue(_spinnerQuality);
		_recordSettings._iRecordQuality = iRecordQuality;

		int iStayInMd = (Integer)SpinnerUtils.getSpinnerValue(_spinnerStayInMd);
		_recordSettings.setStayInMdSeconds(iStayInMd);

		_recordSettings.setRecordMotionNotifEnable(_cbMotionNotifEnable.isChecked());
		
		String strEmailAddress = _textMotionEmailAddress.getText().toString();
		// An empty field clears the address and sets the available count to 0, a valid address
		// sets the count to -1, and an invalid address leaves the stored address unchanged.
		if (StringUtils.isEmpty(strEmailAddress)) {
			_recordSettings.setRecordMotionEmailAddress(null);
			RecordSettings.setRecordMotionEmailCountAvailable(0L);
		} else if (StringUtils.isEmailAddressValid(strEmailAddress)) {
			_recordSettings.setRecordMotionEmailAddress(strEmailAddress);
			RecordSettings.setRecordMotionEmailCountAvailable(-1L);
		}
		
		_recordSettings.saveToSharedPreferences(this);
		
		_recordSettings.saveTransferrableSettingsToSdcard();
	}

	@Override
	public void onStatusChange(final String strStatus, boolean bCurrStatusIsError) {
		runOnUiThread(new Runnable() {
			public void run() {
				if (_pd != null) {
					_pd.setMessage(strStatus);
				}
			}
		});
	}

	@Override
	public void onLogMsg(String strLogMsg) {
	}
	
	/**
	 * Runs on the clear worker. Space is freed when free bytes are at or below the recycle limit,
	 * or else when the oldest date folder is older than the discard limit. For example, a limit of
	 * 7 days with an oldest folder 8 days old triggers freeing. A null message at the end means
	 * success, which reruns testRecordPath to show the new free space.
	 */
	void runClearPath() {
		final RecordStatus recordStatus = RecordStatus.getSingleton(getApplicationContext());
		recordStatus.addListener(this);
		
		String strMsg = "Problem with record path.";
		
		int iRecycleAt = (Integer)SpinnerUtils.getSpinnerValue(_spinnerRecycleAt);
		// The long literals keep the product in long arithmetic: 4096 MB is 4096 * 1048576 =
		// 4,294,967,296 bytes, which would overflow an int.
		long lRecycleAtFreeSpace = iRecycleAt * 1024L * 1024L;
		
		final int iDiscardAfterDays = (Integer)SpinnerUtils.getSpinnerValue(_spinnerDiscardAfterDays);

		final String strRecordPath = _textRecordPath.getText().toString();
		// Called with notification off, so on this worker thread it only creates and checks the
		// directory and shows no dialog.
		if (testRecordPath(strRecordPath, false)) {
			// getFreeBytes below is read only after this call succeeds; on failure strMsg keeps
			// its generic problem text.
			if (BackgroundRecord.updateDiskUsage(null, strRecordPath)) {
				boolean bRunFreeDiskSpace = false;
				
				long lFreeBytes = recordStatus.getFreeBytes();
				if (lFreeBytes <= lRecycleAtFreeSpace) {
					bRunFreeDiskSpace = true;
				}
				
				if (!bRunFreeDiskSpace) {
					// A discard value of 0 or less turns off the age check.
					if (iDiscardAfterDays > 0) {
						File fOldestDay = FileUtils.getOldestFolder(strRecordPath);
						if (fOldestDay != null) {
							int iDurationDays = BackgroundRecord.getDateFolderAgeInDays(fOldestDay);
							if (iDurationDays > iDiscardAfterDays) {
								// oldest day folder is past the discard limit
								bRunFreeDiskSpace = true;
							}
						}
					}
				}

				if (bRunFreeDiskSpace) {
					if (BackgroundRecord.freeDiskSpace(null, strRecordPath, lRecycleAtFreeSpace, _bStopThreadClear, iDiscardAfterDays)) {
						strMsg = null;
					} else {
						strMsg = recordStatus.getStatus();
					}
					// Listeners are told recordings were deleted whenever freeing ran, whether it
					// succeeded or failed.
					MotionEventMarkers.notifyRecordingsDeleted(strRecordPath);
				} else {
					strMsg = null;
				}
			}
		}
		
        final String finalStrMsg = strMsg;
		// Captured on the worker thread; a cancel through either the interrupt or the flag
		// suppresses the result dialog.
		final boolean bInterrupted = Thread.currentThread().isInterrupted() || _bStopThreadClear.get();
		
		runOnUiThread(new Runnable() {
			public void run() {
				recordStatus.removeListener(RecordSettingsActivity.this);
				// Resets the shared status so the progress text from the clear does not linger.
				recordStatus.setStatus(RecordStatus.DEFAULT_STATUS_OFF, false);
				
				_pd.dismiss();
				_pd = null;
				
				if (!bInterrupted) {
					if (finalStrMsg != null) {
						new AlertDialog.Builder(
			    				RecordSettingsActivity.this)
			    				.setMessage(finalStrMsg)
			    				.setPositiveButton(android.R.string.ok, null)
			    				.create().show();
					} else {
						testRecordPath(strRecordPath, true);
					}
				}
			}
		});

		// Cleared last, after the result is posted, and this is what ends the polling loop in
		// stopClearPath.
		_threadClear = null;
	}
	
	/**
	 * Deletes the record directory and everything in it, honouring the stop flag. A missing
	 * directory gives no error, and the follow-up testRecordPath then recreates it and reports
	 * free space.
	 */
	void runClearAll() {
		final RecordStatus recordStatus = RecordStatus.getSingleton(getApplicationContext());
		recordStatus.addListener(this);

		String strMsg = null;
		
		final String strRecordPath = _textRecordPath.getText().toString(); 
		File fRecordPath = new File(strRecordPath);
		if (fRecordPath.exists()) {
			boolean bResult = FileUtils.deleteDirRecursively(fRecordPath, _bStopThreadClear);
			if (!bResult) {
				strMsg = getResources().getString(R.string.record_setting_clear_failed);
			}

			MotionEventMarkers.notifyRecordingsDeleted(strRecordPath);
		}
		
        final String finalStrMsg = strMsg;
		final boolean bInterrupted = Thread.currentThread().isInterrupted() || _bStopThreadClear.get();
		
		runOnUiThread(new Runnable() {
			public void run() {
				recordStatus.removeListener(RecordSettingsActivity.this);
				recordStatus.setStatus(RecordStatus.DEFAULT_STATUS_OFF, false);
				
				_pd.dismiss();
				_pd = null;
				
				if (!bInterrupted) {
					if (finalStrMsg != null) {
						new AlertDialog.Builder(
			    				RecordSettingsActivity.this)
			    				.setMessage(finalStrMsg)
			    				.setPositiveButton(android.R.string.ok, null)
			    				.create().show();
					} else {
						testRecordPath(strRecordPath, true);
					}
				}
			}
		});

		_threadClear = null;
	}

	/**
	 * Does nothing unless both a progress dialog and a clear thread exist. Otherwise it sets the
	 * stop flag, interrupts the worker, and blocks the calling thread in 200 ms sleeps until the
	 * worker sets _threadClear to null.
	 */
	void stopClearPath() {
		if ( (_pd == null) || (_threadClear == null) ) return;
		
		_bStopThreadClear.set(true);
		_threadClear.interrupt();
		
		while (_threadClear != null) {
			try {
				Thread.sleep(200);
			}
			catch (Exception e) {
			}
		}
	}
	
	/**
	 * Checks for a network, then requests the verification URL with the encoded address, the
	 * registration credentials and a 15000 ms timeout. A reply starting with ok gives the success
	 * text, any other reply is shown as is, and a null reply gives the server error text.
	 * Exceptions show their own text, and the finally block posts the toast in every case,
	 * including the early return when there is no network.
	 */
	class SendTestEmailThread extends Thread {
		boolean _bStop;
		public void setStop() {
			_bStop = true;
		}
		public void run() {
			String strToast = null;
			try {
				if (!NetworkUtils.hasNetwork(RecordSettingsActivity.this, true)) {
					strToast = getString(R.string.alert_determine_type_no_network);
					return;
				}
				
				String strEmailTo = _textMotionEmailAddress.getText().toString();
				String strTo = EncodingUtils.encodeVar(strEmailTo);
				String strUrl = RecreationManager.SEND_EMAIL_VERIFY + "?email=" + strTo;
				
				String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, RecreationManager.getRegKeyU(), RecreationManager.getRegKeyP(), 15000);
				if ( (strHtml != null) && strHtml.startsWith("ok") ) {
					strToast = getString(R.string.record_setting_sent_test_email);
				} else if (strHtml != null) {
					strToast = strHtml;
				} else {
					strToast = getString(R.string.server_error);
				}
			} catch (Exception e) {
				strToast = e.toString();
			} finally {
				// Clearing the field lets the send button handler start a new thread on the next
				// click.
				_threadSendTestEmail = null;
				final String strFinatToast = strToast;
				runOnUiThread(new Runnable() {
					public void run() {
						Toast t = Toast.makeText(RecordSettingsActivity.this, strFinatToast, Toast.LENGTH_LONG);
						t.setGravity(Gravity.CENTER, 0, 0);
						t.show();
					}
				});
			}
		}
	};

	protected void onStop() {
		super.onStop();
	};
	
	/**
	 * Strips a single trailing slash and leaves null as null; for example, /sdcard/rec/ becomes
	 * /sdcard/rec, and a path ending in two slashes keeps one.
	 */
	String filterPath(String path) {
		String output = path;
		if (output != null) {
			if (output.endsWith("/")) {
				output = output.substring(0, output.length() - 1);
			}
		}
		return output;
	}
	
	/**
	 * Creates the directory if it is missing, checks that it can really be written, then refreshes
	 * disk usage to report free space. It returns whether every step succeeded, and when asked it
	 * shows the resulting message in a dialog unless the thread was interrupted.
	 */
	public boolean testRecordPath(String strRecordPath, boolean bNotifyUser) {
		RecordStatus recordStatus = RecordStatus.getSingleton(getApplicationContext());

		boolean bOk = true;
		String strMsg = null;
		
		String s = filterPath(strRecordPath);
		File fDir = new File(s);
		if (!fDir.exists()) {
			bOk = fDir.mkdirs();
			if (!bOk) {
				strMsg ="Failed to create record path";
			}
		}
		
		if (bOk) {
			bOk = ResourceUtils.canWriteReally(fDir);
			if (!bOk) {
				strMsg ="Failed to create record path";
			}
		}

		// An interrupt skips the disk usage step.
		if (bOk && !Thread.currentThread().isInterrupted()) {
		
			bOk = BackgroundRecord.updateDiskUsage(null, s);
			if (!bOk) {
				strMsg = "Failed to check free disk space for record path.";
			} else {
				String strFree = recordStatus.getFreeUnits();
				strMsg = "Success!  Free space is: " + strFree;
			}
		}
		
		if (bNotifyUser) {
			if (!Thread.currentThread().isInterrupted()) {
				new AlertDialog.Builder(
						RecordSettingsActivity.this)
						.setMessage(strMsg)
						.setPositiveButton(android.R.string.ok, null)
						.create().show();
			}
		}
		return bOk;
	}

    /**
     * Only the directory chooser result is handled; a cancelled chooser or a missing path leaves
     * the current text unchanged.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	switch(requestCode) {
		case SELECT_DIR:
			if (resultCode == Activity.RESULT_OK) {
	            String strPath = data.getStringExtra("RESULT_PATH");
	            if (strPath != null) {
	    			_textRecordPath.setText(strPath);
	            }
	        }
			break;
		}
    }
    
    /**
     * Leaves only when the data is valid. It saves, waits out any running clear, restarts the
     * record service if record mode is on, then opens the record view and finishes. It returns
     * true even when validation keeps the user here.
     */
    protected boolean doBack() {
        if (isDataValid()) {
            saveSettings();
            stopClearPath();
            SharedPreferences prefs = getSharedPreferences("SharedPrefs", MODE_PRIVATE);
            Settings settings = Settings.createFromSharedPreferences(prefs);
            if (settings.getRecordMode()) {
                RecordService.actionRestartService(this);
            }
            Intent i = RecordViewActivity.createIntent(this);
            startActivity(i);
            finish();
        }

        return true;
    }
    
}
