/*
 * Shows the motion-notification email settings screen and keeps it in step with a server lookup.
 * Each start shows a progress dialog and runs a StoppableThread, which fetches the account's
 * notification status as XML, stores the parsed values in its own fields and posts itself to
 * _handler. The handler then fills the verification label, last-notification text and available
 * count on the UI thread, and decides whether the add-more button is enabled. _threadLoading is
 * the shared handle for the current load: cancelling the dialog or stopping the activity stops and
 * clears it, so replies from older threads are ignored.
 */
package com.selberio.neteyeIntel;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.obmetra.WebCamViewerCommon.BaseActivity;
import com.obmetra.common.StringUtils;
import com.obmetra.jsputils.EncodingUtils;
import com.obmetra.recreation.RecreationManager;
import com.obmetra.webcamdrivers.NetworkUtils;
import com.obmetra.webcamdrivers.WebCamUtils;

public class MotionNotificationSettingsActivity extends BaseActivity {
	public static final String TAG = MotionNotificationSettingsActivity.class.getSimpleName();
	
	/**
	 * Starts the screen with a plain intent that carries no extras; all data comes from
	 * RecordSettings and the server.
	 */
	public static void showActivity(Context context) {
		Intent i = new Intent(context, MotionNotificationSettingsActivity.class);
		context.startActivity(i);
	}
	
	
	static final int DIALOG_LOADING = 1;
	
	
	/**
	 * Holds the stored email address, which both the lookup and the payment link use.
	 */
	RecordSettings _recordSettings;
	
	
	private static final int HANDLER_LOADING_DONE = 0xdeadbeef;
	private Handler _handler;
	
	/**
	 * Points to the load in progress, or is null when none is running; the handler drops replies
	 * from any other thread.
	 */
	StoppableThread _threadLoading;
	Button _btnAddMore;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.motion_notification_settings);
		
		ImageButton btnBack = (ImageButton) findViewById(R.id.back);
		btnBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		
		_recordSettings = RecordSettings.getSingleton(this);
		
		// Receives each finished StoppableThread on the UI thread, because the worker must not
		// touch views itself.
		_handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == HANDLER_LOADING_DONE) {
					StoppableThread thread = (StoppableThread)msg.obj;
					// A thread that was cancelled or replaced no longer matches _threadLoading, so
					// its late reply is dropped.
					if (thread != _threadLoading)
						return;
					
					// Returns before _threadLoading is cleared when _bIsPaused is set.
					if (_bIsPaused) 
						return;
					
					// Dismissal is wrapped because the dialog may already be gone, for example
					// after the user cancelled it.
					try { dismissDialog(DIALOG_LOADING); } catch (Exception ex) {}
					
					String strError = thread._strError;
					if (strError != null) {
						//show error
						Toast t = Toast.makeText(MotionNotificationSettingsActivity.this, strError, Toast.LENGTH_LONG);
						t.setGravity(Gravity.CENTER, 0, 0);
						t.show();
					} else {
						if (_threadLoading != null) {
							//success
							TextView labelEmail = (TextView) findViewById(R.id.email_address_label);
							String strVerified;
							if (_threadLoading._bVerified) {
								strVerified = "Verified";
							} else {
								strVerified = "Unverified";
							}
							String strLabelEmail = getString(R.string.motion_notif_email_label, strVerified);
							labelEmail.setText(strLabelEmail);
							
							StringBuilder bufStatus = new StringBuilder();
							

							// With no datetime and no status, the field shows "N/A"; with both, it
							// shows the datetime, a space, then the status.
							if (!StringUtils.isEmpty(_threadLoading._strLastDatetime)) {
								bufStatus.append(_threadLoading._strLastDatetime).append(" ");
							}
							
							if (!StringUtils.isEmpty(_threadLoading._strLastStatus)) {
								bufStatus.append(_threadLoading._strLastStatus);
							} else {
								bufStatus.append("N/A");
							}
							EditText editStatus = (EditText) findViewById(R.id.last_notif);
							editStatus.setText(bufStatus.toString());
							
							
							EditText editCount = (EditText) findViewById(R.id.notif_available);
							editCount.setText(_threadLoading._strNotifAvailable);
							
							// A count that toint cannot read falls back to -1, which keeps the
							// button disabled.
							int iCountAvailable = StringUtils.toint(_threadLoading._strNotifAvailable, -1);
							// Enables adding more only for upgraded, enabled accounts whose count
							// is in 0..900 or above 5000: 500 or 6000 enable it, while 1000 or -1
							// leave it disabled.
							if (UpgradeUtils.isUpgraded(MotionNotificationSettingsActivity.this)
								&& _threadLoading._bEnabled
								&& iCountAvailable >= 0 && ( iCountAvailable <= 900 || iCountAvailable > 5000 ) ) {
								_btnAddMore.setEnabled(true);
							} else {
								_btnAddMore.setEnabled(false);
							}
						}
					}
				}
				
				_threadLoading = null;
			}
		};
		
		TextView labelEmail = (TextView) findViewById(R.id.email_address_label);
		// Shows the label with an empty verification state until the lookup reports one.
		String strLabelEmail = getString(R.string.motion_notif_email_label, "");
		labelEmail.setText(strLabelEmail);
		
		EditText editEmail = (EditText) findViewById(R.id.email_address);
		editEmail.setText(_recordSettings.getRecordMotionEmailAddress());
		
		_btnAddMore = (Button) findViewById(R.id.add_more);
		_btnAddMore.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog dlg = new AlertDialog.Builder(MotionNotificationSettingsActivity.this)
				.setTitle(R.string.motion_notif_add_more)
				.setMessage(R.string.alert_3rd_party_install)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						String strUrl = RecreationManager.EMAIL_NOTIF_PAYMENT_LINK;
						strUrl += "?email=" + _recordSettings.getRecordMotionEmailAddress();
						
						WebActivity.showUrlActivity(MotionNotificationSettingsActivity.this,
								getString(R.string.motion_notif_credit),
								strUrl, 
								RecreationManager.getRegKeyU(),
								RecreationManager.getRegKeyP(),
								false);
					}
				})
				.setCancelable(false)
				.create();
				
				dlg.show();

			}
		});
		
		// Stays disabled until a successful lookup decides otherwise.
		_btnAddMore.setEnabled(false);
	}
	
    @Override
    protected void onStart() {
    	super.onStart();
    	
    	// Each start runs a new lookup, so the status is fetched again whenever the screen comes
    	// back into view.
    	showDialog(DIALOG_LOADING);
    	
		_threadLoading = new StoppableThread();
		_threadLoading.start();
    }
    
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id) {
        case DIALOG_LOADING:
            dialog = new ProgressDialog(this);
            ((ProgressDialog)dialog).setMessage(getResources().getString(R.string.loading));
            ((ProgressDialog)dialog).setIndeterminate(true);
            ((ProgressDialog)dialog).setCancelable(true);
            
            ((ProgressDialog)dialog).setOnCancelListener(new DialogInterface.OnCancelListener() {
				// Sets the stop flag so the worker posts no reply, and clears the handle so a
				// reply already posted is ignored.
				public void onCancel(DialogInterface dialog) {
					if (_threadLoading != null) {
						_threadLoading.setStop();
						_threadLoading.interrupt();
						_threadLoading = null;
					}
				}
			});
            break;
        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }
	
	
	class StoppableThread extends Thread {
		/**
		 * Volatile, because onStop or the cancel listener sets it on the UI thread while run reads
		 * it on the worker thread.
		 */
		volatile boolean _bStop;
		
		public void setStop() {
			_bStop = true;
		}
		
		public void run() {
			String strError = null;
			try {
				// Without a network, the lookup is skipped and only the no-network message is
				// reported.
				if (!NetworkUtils.hasNetwork(MotionNotificationSettingsActivity.this, true)) {
					strError = getString(R.string.alert_determine_type_no_network);
				} else {
					String strTo = _recordSettings.getRecordMotionEmailAddress();
					// Encodes the address before adding it to the query string.
					strTo = EncodingUtils.encodeVar(strTo);
					String strUrl = RecreationManager.GET_MOTION_EMAIL + "?email=" + strTo;
					
					String strXml = WebCamUtils.loadWebCamTextManual(strUrl, RecreationManager.getRegKeyU(), RecreationManager.getRegKeyP(), 15000);
					
					_strLastStatus = StringUtils.getValueBetween(strXml, "<LastEmailStatusDescr>", "</LastEmailStatusDescr>");
					_strLastDatetime = StringUtils.getValueBetween(strXml, "<LastMotionDatetime>", "</LastMotionDatetime>");
					_strNotifAvailable = StringUtils.getValueBetween(strXml, "<CountAvailable>", "</CountAvailable>");
					// Only a tag value of "1" counts as verified.
					_bVerified = "1".equals(StringUtils.getValueBetween(strXml, "<Verified>", "</Verified>"));
					String strEnabled = StringUtils.getValueBetween(strXml, "<Enabled>", "</Enabled>");
					// A missing Enabled tag counts as enabled, so only a value other than "1"
					// disables the account.
					_bEnabled = strEnabled == null || "1".equals(strEnabled);
					
					// Saves the count through RecordSettings, with 0 as the fallback when it
					// cannot be read.
					long lNotifAvailable = StringUtils.toint(_strNotifAvailable, 0);
					RecordSettings.setRecordMotionEmailCountAvailable(lNotifAvailable);
				}
			} catch (Exception ex) {
				strError = getString(R.string.motion_notif_loading_failed);
			} finally {
				_strError = strError;
				// The finally block always records the error (null on success) and posts the
				// result unless the thread was stopped.
				if (!_bStop) {
					Message msg = _handler.obtainMessage(HANDLER_LOADING_DONE, this);
			        _handler.sendMessage(msg);
				}
			}
			
		}
		
		/**
		 * Written by the worker before it posts and read by the handler afterwards.
		 */
		String _strError;
		boolean _bVerified;
		boolean _bEnabled;
		String _strLastStatus;
		String _strLastDatetime;
		String _strNotifAvailable;
	}
	
    @Override
    public void onStop() {
    	super.onStop();
    	// Dismissed first so the dialog does not outlive the visible activity; the current load is
    	// then stopped as on cancel.
    	try { dismissDialog(DIALOG_LOADING); } catch (Exception ex) {}
    	
    	if (_threadLoading != null) {
    		_threadLoading.setStop();
    		_threadLoading.interrupt();
    		_threadLoading = null;
    	}
    }
}
