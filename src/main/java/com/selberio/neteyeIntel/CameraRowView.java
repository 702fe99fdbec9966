/*
 * A list row that looks up each of its child views once and keeps it in a field. It reports and
 * changes its checked state through the name CheckedTextView. Clicking the enabled checkbox stores
 * the new value through the owning activity. setRowInfo must be called before such a click,
 * because the click listener reads the activity and camera id when the click happens.
 */
package com.selberio.neteyeIntel;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Checkable;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class CameraRowView extends LinearLayout implements Checkable {

	CamerasActivity _ctx;

	public CameraRowView(Context context) {
		super(context);
	}

	public CameraRowView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	
	/**
	 * Must run before the enabled checkbox is clicked, since its listener uses _ctx and _idCamera
	 * at that moment.
	 */
	public void setRowInfo(CamerasActivity ctx, int cameraId) {
		_ctx = ctx;
		_idCamera = cameraId;
	}

	public int getCameraId() {
		return _idCamera;
	}
	

	
	int _idCamera;
	CheckBox _cbEnabled;
	TextView _tvName;
	TextView _tvGroup;
	CheckedTextView _ctvName;
	
	
	/**
	 * The checkbox is looked up and given its listener only on the first call, so later calls
	 * return the same view without adding more listeners.
	 */
	public CheckBox getCheckBox() {
		if (_cbEnabled == null) {
			_cbEnabled = (CheckBox) findViewById(R.id.enabled);
			_cbEnabled.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View arg0) {

					boolean bEnabled = _cbEnabled.isChecked();

					_ctx.setCameraEnabledInDb(_idCamera, bEnabled);
				}

			});
		}
		return _cbEnabled;
	}



	public TextView getNameTextView() {
		if (_tvName == null)
			_tvName = (TextView) findViewById(R.id.realName);
		return _tvName;
	}



	public TextView getGroupTextView() {
		if (_tvGroup == null)
			_tvGroup = (TextView) findViewById(R.id.group);
			
		return _tvGroup;
	}


	public CheckedTextView getSelector() {
		if (_ctvName == null)
			_ctvName = (CheckedTextView) findViewById(R.id.name);
			
		return _ctvName;
	}


	// Checkable methods...

	
	public boolean isChecked() {
		// Checked state lives in the CheckedTextView, so a list treating this row as Checkable
		// changes that view.
		return getSelector().isChecked();
	}

	public void setChecked(boolean checked) {
		getSelector().setChecked(checked);
	}

	public void toggle() {
		getSelector().toggle();
	}

}
