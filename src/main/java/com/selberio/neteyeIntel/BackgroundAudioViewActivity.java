/*
 * Screen that starts and stops background audio monitoring for the camera last selected in the
 * gallery, and shows that camera's status, latest frame and floating-image controls. onCreate
 * builds the views, looks up the camera by the saved gallery position, and restarts AudioService
 * if audio mode was saved as on. Between onStart and onStop the activity listens to AudioStatus;
 * each callback only posts a message to _handler, which updates the views on the thread that
 * created it. changeAudioMode starts or stops the service and saves the mode. updateStatus then
 * switches the layout between the on and off states using _bAudioModeOn, _bLastVideoConnected and
 * _colorStatusOverride.
 */
package com.selberio.neteyeIntel;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.obmetra.WebCamViewerCommon.BaseActivity;
import com.obmetra.androidutils.FragmentationUtils;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdatabase.CameraRow;
import com.obmetra.webcamdatabase.WebCamCamerasDb;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.selberio.neteyeIntel.background.AudioService;
import com.selberio.neteyeIntel.background.AudioStatus;
import com.selberio.neteyeIntel.background.AudioStatusListener;
import com.selberio.neteyeIntel.background.BackgroundAudio;
import com.selberio.neteyeIntel.background.BackgroundService;

import java.util.Date;
import java.util.List;

public class BackgroundAudioViewActivity extends BaseActivity implements AudioStatusListener
{
	static final String TAG = BackgroundAudioViewActivity.class.getSimpleName();

	public static Intent createIntent(Context ctx) {
		Intent i = new Intent(ctx, BackgroundAudioViewActivity.class);
		return i;
	}


	/**
	 * Message codes for _handler. Each listener callback posts one of them, and handleMessage
	 * picks the matching update.
	 */
	public static final int HANDLER_UPDATE_STATUS = 0xdeadbeef;
	private static final int HANDLER_UPDATE_IMAGE = 0xdeadbeee;
	private static final int HANDLER_CONNECTION_NOT_AVAILABLE = 0xdeadbeec;
	private static final int HANDLER_UPDATE_MOTION = 0xdeadbeeb;

	Settings _appSettings;

	TextView _editCameraName;
	TextView _editStatus;
	TextView _textDatetime;
	ImageView _imageLast;
	TextView _textHelp;
	ProgressBar _busyIndicator;
	Button _uiToggleOnOff;
	/**
	 * Holds 0xffff6a00 while motion is detected and zero otherwise. When nonzero, updateLastBitmap
	 * uses it instead of the default green.
	 */
	int _colorStatusOverride;
	/**
	 * Tracks whether video was connected at the previous update, so updateStatus turns the labels
	 * red only when a connection is lost, not when it was never made.
	 */
	boolean _bLastVideoConnected;
	Button _btnRelocateFloatingImage;
	Spinner _spinnerFloatingImageSize;
	Button _btnShowHideFloatingImage;

	/**
	 * Mirrors the saved background audio mode, where 1 means on. It is read in onStart and changed
	 * by changeAudioMode and by the fatal-error check in updateStatus.
	 */
	boolean _bAudioModeOn;

	Handler _handler;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// Makes the hardware volume keys control the music stream while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);


		SharedPreferences prefs = getSharedPreferences("SharedPrefs", 0);
		_appSettings = Settings.createFromSharedPreferences(prefs);

		// Must run before setContentView, since Android rejects window features requested after
		// the content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		if (!_appSettings.getShowStatusBarGallery()) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		setContentView(R.layout.background_audio_view);

		_editCameraName = (TextView) findViewById(R.id.camera_name);
        _editStatus = (TextView) findViewById(R.id.text_status);
        _textDatetime = (TextView) findViewById(R.id.text_datetime);
        _imageLast = (ImageView) findViewById(R.id.image_last);
        _textHelp = (TextView) findViewById(R.id.help_content);
        _busyIndicator = (ProgressBar) findViewById(R.id.busySpinner);

        _spinnerFloatingImageSize = (Spinner) findViewById(R.id.floating_image_size);

        // Spinner positions 0 to 3 map to floating-image widths of 120, 160, 240 and 320 dp in the
        // show/hide handler below.
        String[] arrSizes = new String[] { "1X", "2X", "3X", "4X"};
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, arrSizes); 
		adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
		_spinnerFloatingImageSize.setAdapter(adapter);
		_spinnerFloatingImageSize.setSelection(1);
		
		
		_btnShowHideFloatingImage = (Button) findViewById(R.id.btn_show_hide_floating_image);
		_btnShowHideFloatingImage.setOnClickListener(new View.OnClickListener()
		{
			
			public void onClick(View v)
			{
				// Hiding the image needs no permission. Showing it goes ahead only if
				// FragmentationUtils reports the permission as granted; otherwise nothing changes
				// on this tap.
				boolean bNewValue = !AudioService.getShowFloatingImage();
				if (!bNewValue || FragmentationUtils.hasPermissionOrRequestIt(getApplicationContext())) {		
					AudioService.setShowFloatingImage(bNewValue);
					_btnShowHideFloatingImage.setText(bNewValue ? R.string.background_audio_hide_floating_image:R.string.background_audio_show_floating_image);
					if (bNewValue) {
						// Width comes from the spinner position, for example position 2 gives 240
						// dp. The 120 default covers any position outside 0 to 3.
						int iWidthDp = 120;
						switch (_spinnerFloatingImageSize.getSelectedItemPosition()) {
		                case 0:
		                	iWidthDp = 120;
		                	break;
		                case 1:
		                	iWidthDp = 160;
		                	break;
		                case 2:
		                	iWidthDp = 240;
		                	break;
		                case 3:
		                	iWidthDp = 320;
		                	break;
		            }
																
						AudioService.setFloatImageWidthDp(iWidthDp);
						AudioService.showFloatingImageIfNeeded();
						if (Settings.isFireTv())
							_btnRelocateFloatingImage.setVisibility(View.VISIBLE);
					} else {					
						AudioService.hideFloatingImage();
						_btnRelocateFloatingImage.setVisibility(View.GONE);
					}
				}
			}
		});		
		
		
		_uiToggleOnOff = (Button) findViewById(R.id.btn_toogle_on_off);
		_uiToggleOnOff.setOnClickListener(new View.OnClickListener()
		{
			
			public void onClick(View v)
			{
				// Stays disabled until the next status message re-enables it in handleMessage, or
				// until changeAudioMode does so on the upgrade path. This blocks repeat taps while
				// the service changes state.
				_uiToggleOnOff.setEnabled(false);
				changeAudioMode(!_bAudioModeOn);
			}
		});

		_btnRelocateFloatingImage = (Button) findViewById(R.id.btn_relocate_floating_image);
		_btnRelocateFloatingImage.setOnClickListener(new View.OnClickListener()
		{
			
			public void onClick(View v)
			{
				AudioService.relocationFloatingImage();				
			}
		});


		// Created with no Looper argument, so it binds to the thread running onCreate. Status and
		// image messages are ignored while _bIsPaused is set, but connection-lost messages are
		// always applied.
		_handler = new Handler() {
			
			public void handleMessage(Message msg) {
				if (msg.what == HANDLER_UPDATE_STATUS) {
					if (!_bIsPaused) {
						updateStatus();
						_uiToggleOnOff.setEnabled(true);
					}
				} else if (msg.what == HANDLER_UPDATE_IMAGE) {
					if (!_bIsPaused) {					
						updateLastBitmap();		
						_bLastVideoConnected = true;
					}
				} else if (msg.what == HANDLER_UPDATE_MOTION) {
					// Only records the color. It takes effect at the next updateLastBitmap call.
					if (AudioStatus.getSingleton().getMotionDetectionStatus()) 
						_colorStatusOverride = 0xffff6a00;
					else
						_colorStatusOverride = 0;	
				} else if (msg.what == HANDLER_CONNECTION_NOT_AVAILABLE) {
					_bLastVideoConnected = false;
					Bitmap b = LastBitmapCache.getBitmapNotAvailable(getResources());
					_imageLast.setImageBitmap(b);
					updateStatus();
				}
			}
        };
		
        // Holds the first error found; once set, the later lookup steps are skipped.
        String strError = null;

        // Find camera - What is currently selected in Gallery?
		WebCamCamerasDb dbHelper = new WebCamCamerasDb(getApplicationContext());
		dbHelper.open();
		List<CameraRow> cams = dbHelper.fetchAllRows(true);
		dbHelper.close();

		if (cams.size() == 0) {
			strError = "No enabled cameras.";
		}

		CameraRow row = null;
		
		if (strError == null) {
			int iLastPosition = _appSettings.getLastPosition();
			// The saved position must index the fetched list. With 3 cameras, position 3 or -1
			// gives "No selected camera."
			if (iLastPosition < 0 || iLastPosition >= cams.size()) {
				strError = "No selected camera.";
			} else {
				row = cams.get(iLastPosition);				
			}
		}		

		if (row != null) {
			_editCameraName.setText(row.name);
						
			// If audio mode was saved as on but the background audio is not running, the button
			// label is set and the service is started again.
			if (_appSettings.getBackgroundAudioMode() == 1) {
				if (!BackgroundAudio.getSingleton().isRunning()) {	
					_btnShowHideFloatingImage.setText(AudioService.getShowFloatingImage() ? R.string.background_audio_hide_floating_image:R.string.background_audio_show_floating_image);
					AudioService.actionStartService(this);
				}
			}
		} 
		
		// Without a camera, the toggle stays disabled so audio mode cannot be started.
		if (strError != null) {
			_editStatus.setText(strError);
			_uiToggleOnOff.setEnabled(false);
		}
	}
	
    
	@Override
	protected void onStart() {
		super.onStart();

		// Registers this activity for BACKGROUND_AUDIO mode. onStop clears the registration by
		// passing null.
		BackgroundService.setAppActivity(BackgroundService.ACTIVE_MODE.BACKGROUND_AUDIO, this);

		AudioStatus.getSingleton().addBackgroundAudioStatusListener(this);

		// Re-read on every start so the layout matches the saved mode before the first status
		// message arrives.
		_bAudioModeOn = _appSettings.getBackgroundAudioMode() == 1;
		updateStatus();

		FragmentationUtils.isRestrictedBackgroundNetwork(this, R.string.background_network_restricted);
				
	}
	
	@Override 
	protected void onStop() {
        super.onStop();

		// The listener is removed before pending messages are cleared, so no new updates are
		// queued after the queue is emptied.
		AudioStatus.getSingleton().removeBackgroundAudioStatusListener(this);
		
		CommonHandler.CommonHandlerUtils.removeMessages(_handler);
		_handler.removeMessages(HANDLER_UPDATE_STATUS);
		_handler.removeMessages(HANDLER_UPDATE_IMAGE);
		_handler.removeMessages(HANDLER_UPDATE_MOTION);
		
		// Status is reset only when audio mode is off. While monitoring continues in the
		// background, its state is kept.
		if (!_bAudioModeOn) {
			AudioStatus.getSingleton().reset();
		}

		BackgroundService.setAppActivity(BackgroundService.ACTIVE_MODE.BACKGROUND_AUDIO, null);
	}





	/**
	 * The URL root from AudioStatus is the key for both the frame time and the bitmap in
	 * LastBitmapCache. The busy indicator is hidden because a frame has arrived.
	 */
	void updateLastBitmap() {
        String strUrlRoot = AudioStatus.getSingleton().getUrlRoot();
		long lastDatetime = LastBitmapCache.getLastBitmapTime(strUrlRoot);

		String strDatetime = StringUtils.dateTimeToString(new Date(lastDatetime));

		_textDatetime.setText(strDatetime);

		int textColor = 0xff00ff00;
		if (_colorStatusOverride != 0)
			textColor = _colorStatusOverride;
		_editCameraName.setTextColor(textColor);
		_textDatetime.setTextColor(textColor);
				
		Bitmap lastBitmap = LastBitmapCache.getLastBitmap(strUrlRoot);
		_imageLast.setImageBitmap(lastBitmap);

		_busyIndicator.setVisibility(View.GONE);
	}


	/**
	 * Shows the current status text and toggles the visibility of the on and off views. Handler
	 * messages, onStart and changeAudioMode all call it.
	 */
	void updateStatus() {
		AudioStatus status = AudioStatus.getSingleton();
		_editStatus.setText(status.getStatus());

		//
		// Check if fatal occurred...
		//
		if (_bAudioModeOn) {
			// A fatal error switches the mode off. changeAudioMode(false) stops the service, saves
			// mode 0 and calls updateStatus again, which lays out the off state. This call then
			// also takes the off branch.
			if (BackgroundAudio.getSingleton().isFatalErrorOccurred()) {
				changeAudioMode(false);
				_bAudioModeOn = false;
			}
		}

		if (_bAudioModeOn) {	

			if (!status.getVideoConnection() && _bLastVideoConnected) {	
				_editCameraName.setTextColor(0xffff0000);
				_textDatetime.setTextColor(0xffff0000);
			}
			_textDatetime.setVisibility(View.VISIBLE);
			_imageLast.setVisibility(View.VISIBLE);

			_textHelp.setVisibility(View.GONE);

			_spinnerFloatingImageSize.setVisibility(View.VISIBLE);
			_btnShowHideFloatingImage.setText(AudioService.getShowFloatingImage() ? R.string.background_audio_hide_floating_image:R.string.background_audio_show_floating_image);
			_btnShowHideFloatingImage.setVisibility(View.VISIBLE);
			
			_uiToggleOnOff.setText(R.string.background_audio_stop);
			if (AudioService.getShowFloatingImage() && Settings.isFireTv())
				_btnRelocateFloatingImage.setVisibility(View.VISIBLE);
			
			_bLastVideoConnected = status.getVideoConnection();
			// The busy indicator shows while waiting for video and hides once connected.
			_busyIndicator.setVisibility(_bLastVideoConnected ? View.GONE:View.VISIBLE);
		} else {
						
			_editCameraName.setTextColor(0xffffffff);	
			_textDatetime.setTextColor(0xffffffff);		
			_textDatetime.setVisibility(View.INVISIBLE);
			_imageLast.setVisibility(View.GONE);

			_textHelp.setVisibility(View.VISIBLE);
			
			_spinnerFloatingImageSize.setVisibility(View.GONE);
			_btnShowHideFloatingImage.setVisibility(View.GONE);
			
			_uiToggleOnOff.setText(R.string.background_audio_start);
			_btnRelocateFloatingImage.setVisibility(View.GONE);
			_busyIndicator.setVisibility(View.GONE);
		}
	}

		
	void changeAudioMode(boolean bValue) {

		// Starting requires an upgrade; stopping is always allowed. On the upgrade path nothing
		// changes, so the toggle is re-enabled here because no status message will follow.
		if (bValue && !UpgradeUtils.isUpgraded(getApplicationContext())) {
			Toast t = Toast.makeText(getApplicationContext(), R.string.determine_type_upgrade, Toast.LENGTH_LONG);
			t.setGravity(Gravity.CENTER, 0, 0);
			t.show();			
			_uiToggleOnOff.setEnabled(true);
			UpgradeUtils.startUpgradeActivity(this, null, getString(R.string.menu_upgrade), null, null);
		} else {

			_editCameraName.setTextColor(0xffffffff);
			_textDatetime.setTextColor(0xffffffff);
			_colorStatusOverride = 0;

			if (bValue) {			
				_bAudioModeOn = true;
				_bLastVideoConnected = false;
				// Each start begins with the floating image hidden, matching the label that
				// updateStatus shows.
				AudioService.setShowFloatingImage(false);
				AudioService.actionStartService(this);
				_appSettings.setBackgroundAudioMode(1);

				// Shows a loading placeholder until the first frame message replaces it.
				_imageLast.setImageBitmap(LastBitmapCache.getBitmapLoading(getResources()));

			} else {			
				_bAudioModeOn = false;
				AudioService.actionStopService(this);
				_appSettings.setBackgroundAudioMode(0);				
			}

			// The mode is saved so onCreate and onStart restore it next time.
			SharedPreferences prefs = getSharedPreferences("SharedPrefs", 0);
			_appSettings.saveToSharedPreferences(prefs);
			updateStatus();
		}
	}


	/**
	 * Only when audio mode is off does this return true and move on to WebCamViewerActivity. While
	 * audio is on, it returns false and starts nothing.
	 */
	protected boolean doBack()
	{
		boolean b = false;
		if (!_bAudioModeOn) {
			b = true;
			WebCamViewerActivity.startNextActivity(this, _appSettings, -1);

			
		}
		return b;
	}


	
	/**
	 * Each callback removes any pending message of its own kind before posting a new one, so a
	 * burst of callbacks gives a single view update. The arguments are unused; the handler reads
	 * the current values from AudioStatus.
	 */
	public void onStatusChange(String strStatus, boolean bCurrStatusIsError) {
		_handler.removeMessages(HANDLER_UPDATE_STATUS);
		Message msg = _handler.obtainMessage(HANDLER_UPDATE_STATUS, this);
		_handler.sendMessage(msg);
	}

	
	public void notifyVideoFrame() {
		_handler.removeMessages(HANDLER_UPDATE_IMAGE);
		Message msg = _handler.obtainMessage(HANDLER_UPDATE_IMAGE, this);
		_handler.sendMessage(msg);
	}

	public void notifyConnectionNotAvailable()	{
		_handler.removeMessages(HANDLER_CONNECTION_NOT_AVAILABLE);
		Message msg = _handler.obtainMessage(HANDLER_CONNECTION_NOT_AVAILABLE, this);
		_handler.sendMessage(msg);
	}

	/**
	 * bMotionDetected is not passed on; handleMessage reads the status from AudioStatus instead.
	 */
	public void notifyMotionDetectionStatusChanged(boolean bMotionDetected) {
		_handler.removeMessages(HANDLER_UPDATE_MOTION);
		Message msg = _handler.obtainMessage(HANDLER_UPDATE_MOTION, this);
		_handler.sendMessage(msg);
	}

}
