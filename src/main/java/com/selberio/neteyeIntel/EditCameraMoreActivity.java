/*
 * Lets the user edit a camera's extra options, all packed into the bitOptions field of the static
 * CameraRow _row. createIntent stores the row before the activity starts, and onCreate copies each
 * option into a checkbox or spinner. Checkbox listeners write their flag into the row at once
 * through setOption. Spinner choices (rotation, record start and stop hour, motion sensitivity)
 * are written back only in onStop, through the PerCameraBitOptions setters. While visible, the
 * screen holds a wifi lock and a bright-screen wake lock, taken in onStart and released in onStop,
 * which also finishes the activity.
 */
package com.selberio.neteyeIntel;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.Spinner;

import com.obmetra.WebCamViewerCommon.BaseActivity;
import com.obmetra.WebCamViewerCommon.SpinnerUtils;
import com.obmetra.webcamdatabase.CameraRow;
import com.obmetra.webcamdrivers.cameras.CameraFactory;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.PerCameraBitOptions;

import java.util.List;

public class EditCameraMoreActivity extends BaseActivity {
	private static final String TAG = EditCameraMoreActivity.class.getSimpleName();
	
	WifiManager.WifiLock _wifiLock;
	PowerManager.WakeLock _wl;
	
	/**
	 * The row being edited, handed over by createIntent instead of through Intent extras; onCreate
	 * reads _row.type at once, so it must already be set when the activity is created.
	 */
	static CameraRow _row;

    Spinner selectRotateImage;
    
    CheckBox cbMirrorImage;
    
    CheckBox cbInvertPan;
    CheckBox cbInvertTilt;
    CheckBox cbInvertRelay;
    CheckBox cbPulseRelayOn;
    CheckBox cbPreferQuality;
    CheckBox cbRemoveBottomHalf;
    CheckBox cbFullDuplexAudio;
	CheckBox cbAutoListen;

	Spinner _spinnerRecordStartHour;
	Spinner _spinnerRecordStopHour;
	CheckBox _cbRecordOnlyMotion;
	CheckBox _cbRecordPlaySoundMotion;
	CheckBox _cbRecordNotifyMotion;
	CheckBox _cbViewerUseMd;
	Spinner _spinnerMotionSensitivity;
	
    /**
     * Stores the row in the static field as a side effect; the returned intent carries no extras,
     * so the activity started from it edits whichever row the latest createIntent call stored.
     */
    public static Intent createIntent(Context context, CameraRow row) {
    	Intent i = new Intent(context, EditCameraMoreActivity.class);
    	_row = row;
    	return i;
    }	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE); 
		setContentView(R.layout.edit_camera_more);
		
		ImageButton btnBack = (ImageButton) findViewById(R.id.back);
	    btnBack.setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {
	        	finish();
	        }
	    });	    
		
		getIntent();		
		// The provider is looked up from the row's type and used only to disable checkboxes for
		// capabilities it does not report.
		CameraProviderInterface provider = CameraFactory.getSingleton().getProvider(_row.type);
		
		//
		// set rotation
		//
		selectRotateImage = (Spinner)findViewById(R.id.rotate_image);
		// Labels and values come from two parallel resource arrays, with the values typed as
		// Integer so the cast in onStop works.
		List<SpinnerUtils.Option<Integer>> widgetRotateImage = SpinnerUtils.loadSpinnerOptions(this, R.array.rotation_entries, R.array.rotation_values, Integer.class);
		ArrayAdapter<SpinnerUtils.Option<Integer>> adapter = new ArrayAdapter<SpinnerUtils.Option<Integer>>(this, android.R.layout.simple_spinner_item, widgetRotateImage);
		adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
		selectRotateImage.setAdapter(adapter);
		
		// The rotation decoded from bitOptions is passed to selectSpinnerValue, which chooses the
		// entry by value rather than by position.
		SpinnerUtils.selectSpinnerValue(selectRotateImage, PerCameraBitOptions.getRotateOption(_row.bitOptions));
		
		//
		// image mirror flipping
		//
		cbMirrorImage = (CheckBox) findViewById(R.id.mirror_image);
		// Each checkbox is tied to one bit mask; setChecked runs before the listener is attached,
		// so loading the stored state does not call setOption again.
		cbMirrorImage.setChecked(_row.isOptionSet(512L));
		cbMirrorImage.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				_row.setOption(512L, isChecked);
			}
		});		
		
		//
		// checkbox invert pan
		//
		cbInvertPan = (CheckBox) findViewById(R.id.invertPan);
		cbInvertPan.setChecked(_row.isOptionSet(1L));
		cbInvertPan.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				_row.setOption(1L, isChecked);
			}
		});
		// A disabled checkbox still shows the stored flag, and that flag is left unchanged.
		if (!provider.hasCapability(8)) {
			cbInvertPan.setEnabled(false);
		}		
		
		//
		// checkbox invert tilt
		//
		cbInvertTilt = (CheckBox) findViewById(R.id.invertTilt);
		cbInvertTilt.setChecked(_row.isOptionSet(2L));
		cbInvertTilt.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				_row.setOption(2L, isChecked);
			}
		});			
		if (!provider.hasCapability(8)) {
			cbInvertTilt.setEnabled(false);
		}		
		
		//
		// invert relay bit
		//
		cbInvertRelay = (CheckBox) findViewById(R.id.invertRelay);
		cbInvertRelay.setChecked(_row.isOptionSet(8L));
		cbInvertRelay.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				_row.setOption(8L, isChecked);
			}
		});
		// Both relay checkboxes depend on the same capability, so they are enabled or disabled
		// together.
		if (!provider.hasCapability(512)) {
			cbInvertRelay.setEnabled(false);
		}		
		
		//
		// pulse relay on
		//
		cbPulseRelayOn = (CheckBox) findViewById(R.id.pulseRelayOn);
		cbPulseRelayOn.setChecked(_row.isOptionSet(16L));
		cbPulseRelayOn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				_row.setOption(16L, isChecked);
			}
		});
		if (!provider.hasCapability(512)) {
			cbPulseRelayOn.setEnabled(false);
		}		
		
		//
		// prefer quality video
		// 
		cbPreferQuality = (CheckBox) findViewById(R.id.preferQuality);
		cbPreferQuality.setChecked(_row.isOptionSet(32L));
		cbPreferQuality.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				_row.setOption(32L, isChecked);
			}
		});		
		
		//
		// remove bottom half
		//
		cbRemoveBottomHalf = (CheckBox) findViewById(R.id.removeBottomHalf);
		cbRemoveBottomHalf.setChecked(_row.isOptionSet(64L));
		cbRemoveBottomHalf.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				_row.setOption(64L, isChecked);
			}
		});
		
		//
		// Full duplex audio
		//
		cbFullDuplexAudio = (CheckBox) findViewById(R.id.fullDuplexAudio);
		cbFullDuplexAudio.setChecked(_row.isOptionSet(128L));
		cbFullDuplexAudio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				_row.setOption(128L, isChecked);
			}
		});
		// The checkbox stays enabled only if the provider reports both capabilities; lacking
		// either one disables it.
		if (!provider.hasCapability(4096) ||
			!provider.hasCapability(16384)) {
			cbFullDuplexAudio.setEnabled(false);
		}		
		
		//
		// Auto listen to audio
		//
		cbAutoListen = (CheckBox) findViewById(R.id.autoListen);
		cbAutoListen.setChecked(_row.isOptionSet(1024L));
		cbAutoListen.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				_row.setOption(1024L, isChecked);
			}
		});
		if (!provider.hasCapability(4096)) {
			cbAutoListen.setEnabled(false);
		}
		
		//
		// fill the record start/stop times
		//
		_spinnerRecordStartHour = (Spinner)findViewById(R.id.recordStartHour);
		_spinnerRecordStopHour = (Spinner)findViewById(R.id.recordStopHour);
		
		List<SpinnerUtils.Option<String>> hours = SpinnerUtils.loadSpinnerOptions(this, R.array.playback_hour_entries, R.array.playback_hour_values, String.class);
		ArrayAdapter<SpinnerUtils.Option<String>> adapter2 = new ArrayAdapter<SpinnerUtils.Option<String>>(this, android.R.layout.simple_spinner_item, hours);
		adapter2.setDropDownViewResource(R.layout.spinner_dropdown_item);
		_spinnerRecordStartHour.setAdapter(adapter2);
		// One adapter serves both spinners because they pick from the same list of hours.
		_spinnerRecordStopHour.setAdapter(adapter2);		

		//
		// set the defaults
		//
		int iHour = PerCameraBitOptions.getRecordStartHour(_row.bitOptions);
		// The stored hour is used directly as a list position, so hour 5 selects the sixth entry;
		// onStop saves getSelectedItemPosition, which keeps the round trip symmetric.
		_spinnerRecordStartHour.setSelection(iHour);
		iHour = PerCameraBitOptions.getRecordStopHour(_row.bitOptions);
		_spinnerRecordStopHour.setSelection(iHour);
		
		//
		// set record motion bits
		//
		_cbRecordOnlyMotion = (CheckBox) findViewById(R.id.recordOnlyMotion);
		// The three record-on-motion flags follow the same pattern: load with isOptionSet, then
		// write on every change.
		_cbRecordOnlyMotion.setChecked(_row.isOptionSet(2097152L));
		_cbRecordOnlyMotion.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				_row.setOption(2097152L, isChecked);
			}
		});
		
		_cbRecordPlaySoundMotion = (CheckBox) findViewById(R.id.recordPlaySoundMotion);
		_cbRecordPlaySoundMotion.setChecked(_row.isOptionSet(4194304L));
		_cbRecordPlaySoundMotion.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				_row.setOption(4194304L, isChecked);
			}
		});
		
		_cbRecordNotifyMotion = (CheckBox) findViewById(R.id.recordNotifyMotion);
		_cbRecordNotifyMotion.setChecked(_row.isOptionSet(8388608L));
		_cbRecordNotifyMotion.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				_row.setOption(8388608L, isChecked);
			}
		});		
		
		//
		// use viewer motion detection
		//
		_cbViewerUseMd = (CheckBox) findViewById(R.id.viewerUseMd);
		_cbViewerUseMd.setChecked(_row.isOptionSet(16777216L));
		_cbViewerUseMd.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				_row.setOption(16777216L, isChecked);
			}
		});
		
		//
		// motion sensitivity
		//
		List<SpinnerUtils.Option<Integer>> spinnerSensitivityTypes = SpinnerUtils.loadSpinnerOptions(this, R.array.motion_sensitivity_entries, R.array.motion_sensitivity_values, Integer.class);
		_spinnerMotionSensitivity = (Spinner)findViewById(R.id.spinnerSensitivity);
		
		ArrayAdapter<SpinnerUtils.Option<Integer>> adapter3 = new ArrayAdapter<SpinnerUtils.Option<Integer>>(this, android.R.layout.simple_spinner_item, spinnerSensitivityTypes);
		adapter3.setDropDownViewResource(R.layout.spinner_dropdown_item);
		_spinnerMotionSensitivity.setAdapter(adapter3);
		
		// Sensitivity is decoded as an int and matched against the spinner values, not used as an
		// index like the hours.
		int iValue = PerCameraBitOptions.getMotionSensitivityInt(_row.bitOptions);
		SpinnerUtils.selectSpinnerValue(_spinnerMotionSensitivity, iValue);		
		
	}	
	
	@Override
	protected void onStart() {
		super.onStart();		
		
		// don't let device go to sleep while editing camera
		_wifiLock = ((WifiManager) getApplicationContext().getSystemService(android.content.Context.WIFI_SERVICE)).createWifiLock("wifilock");
		// Acquired on every onStart and released in onStop, so each acquire has one release.
		_wifiLock.acquire();

		PowerManager pm = (PowerManager) getSystemService(android.content.Context.POWER_SERVICE);
		_wl = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, this.getClass().getSimpleName());
		_wl.acquire();		
	}	
	
	@Override
	protected void onStop() {
		super.onStop();
		
		// Only spinner values are saved here, since checkbox flags were already written when they
		// changed; each setter returns the updated bitOptions, which is assigned back before the
		// next setter uses it.
		if (_row != null) {
			int iRotate = 0;
			// The cast holds because this spinner's options were loaded with Integer.class.
			iRotate = (Integer)SpinnerUtils.getSpinnerValue(selectRotateImage);
			_row.bitOptions = PerCameraBitOptions.setRotateOption(_row.bitOptions, iRotate);
			
			// Positions, not values, are saved for the hours, matching how onCreate selected them
			// with setSelection.
			int iHour = _spinnerRecordStartHour.getSelectedItemPosition();
			_row.bitOptions = PerCameraBitOptions.setRecordStartHour(_row.bitOptions, iHour);
			iHour = _spinnerRecordStopHour.getSelectedItemPosition();
			_row.bitOptions = PerCameraBitOptions.setRecordStopHour(_row.bitOptions, iHour);
			
			// set motion sensitivity
			int iMotionSensitivity = (Integer)SpinnerUtils.getSpinnerValue(_spinnerMotionSensitivity);
			_row.bitOptions = PerCameraBitOptions.setMotionSensitivityInt(_row.bitOptions, iMotionSensitivity);
		}
		
		// Clearing the reference means a later onStop skips the release unless onStart has taken a
		// new lock.
		if (_wifiLock != null) {
			_wifiLock.release();
			_wifiLock = null;
		}
		
		if (_wl != null) {
			_wl.release();
		}
		
		// Finishing here means leaving the screen in any way ends the edit; a later visit must go
		// through createIntent again.
		finish();
	}	
	
}
