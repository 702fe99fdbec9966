/*
 * Shows a dialog built from the preset_dialog layout with a home button and twenty numbered preset
 * buttons, placed at the bottom center of the screen. All buttons share one click listener, which
 * reads the preset number from the clicked button's label, passes it to the caller's callback and
 * dismisses the dialog. The home button and the numbered buttons are enabled as two separate
 * groups.
 */
package com.selberio.neteyeIntel;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import com.obmetra.common.StringUtils;

public class PresetDialog
{
	// preset 0 is home
	public static interface CallbackInterface
	{
		/**
		 * Receives the number parsed from the clicked button's label.
		 */
		public void notifyPreset(int iPreset);
	}

	
	public static void askPresetDialog(Activity parent, String strTitle, boolean bShowHome, boolean bShowPresets, CallbackInterface callback)
	{
		View viewDialog=LayoutInflater.from(parent).inflate(R.layout.preset_dialog, null);
		
		// Created but not shown yet, so the listener below can capture it as final and dismiss it
		// after a choice.
		final AlertDialog dlg=new AlertDialog.Builder(parent)
		.setTitle(strTitle)
		.setView(viewDialog)
		.create();

		
		View.OnClickListener presetClickListener=new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Button btn=(Button)v;
				// The number comes from the button's visible text, so relabelling a button in the
				// layout changes what the callback receives.
				int iPreset=StringUtils.toint(btn.getText().toString(), 0);
				callback.notifyPreset(iPreset);
				
				// Dismissed only after the callback returns, so the callback runs while the dialog
				// is still open.
				dlg.dismiss();
			}
		};

		
		Button btn;
		
		btn=(Button)viewDialog.findViewById(R.id.home);
		// A disabled button stays visible and keeps the listener, but Android delivers no clicks
		// to it.
		btn.setEnabled(bShowHome);
		btn.setOnClickListener(presetClickListener);
		
		// p1 to p20 are enabled or disabled together by bShowPresets.
		btn=(Button)viewDialog.findViewById(R.id.p1);
		btn.setEnabled(bShowPresets);
		btn.setOnClickListener(presetClickListener);
		btn=(Button)viewDialog.findViewById(R.id.p2);
		btn.setEnabled(bShowPresets);
		btn.setOnClickListener(presetClickListener);
		btn=(Button)viewDialog.findViewById(R.id.p3);
		btn.setEnabled(bShowPresets);
		btn.setOnClickListener(presetClickListener);
		btn=(Button)viewDialog.findViewById(R.id.p4);
		btn.setEnabled(bShowPresets);
		btn.setOnClickListener(presetClickListener);
		btn=(Button)viewDialog.findViewById(R.id.p5);
		btn.setEnabled(bShowPresets);
		btn.setOnClickListener(presetClickListener);
		btn=(Button)viewDialog.findViewById(R.id.p6);
		btn.setEnabled(bShowPresets);
		btn.setOnClickListener(presetClickListener);
		btn=(Button)viewDialog.findViewById(R.id.p7);
		btn.setEnabled(bShowPresets);
		btn.setOnClickListener(presetClickListener);
		btn=(Button)viewDialog.findViewById(R.id.p8);
		btn.setEnabled(bShowPresets);
		btn.setOnClickListener(presetClickListener);
		btn=(Button)viewDialog.findViewById(R.id.p9);
		btn.setEnabled(bShowPresets);
		btn.setOnClickListener(presetClickListener);
		btn=(Button)viewDialog.findViewById(R.id.p10);
		btn.setEnabled(bShowPresets);
		btn.setOnClickListener(presetClickListener);
		btn=(Button)viewDialog.findViewById(R.id.p11);
		btn.setEnabled(bShowPresets);
		btn.setOnClickListener(presetClickListener);
		btn=(Button)viewDialog.findViewById(R.id.p12);
		btn.setEnabled(bShowPresets);
		btn.setOnClickListener(presetClickListener);
		btn=(Button)viewDialog.findViewById(R.id.p13);
		btn.setEnabled(bShowPresets);
		btn.setOnClickListener(presetClickListener);
		btn=(Button)viewDialog.findViewById(R.id.p14);
		btn.setEnabled(bShowPresets);
		btn.setOnClickListener(presetClickListener);
		btn=(Button)viewDialog.findViewById(R.id.p15);
		btn.setEnabled(bShowPresets);
		btn.setOnClickListener(presetClickListener);
		btn=(Button)viewDialog.findViewById(R.id.p16);
		btn.setEnabled(bShowPresets);
		btn.setOnClickListener(presetClickListener);
		btn=(Button)viewDialog.findViewById(R.id.p17);
		btn.setEnabled(bShowPresets);
		btn.setOnClickListener(presetClickListener);
		btn=(Button)viewDialog.findViewById(R.id.p18);
		btn.setEnabled(bShowPresets);
		btn.setOnClickListener(presetClickListener);
		btn=(Button)viewDialog.findViewById(R.id.p19);
		btn.setEnabled(bShowPresets);
		btn.setOnClickListener(presetClickListener);
		btn=(Button)viewDialog.findViewById(R.id.p20);
		btn.setEnabled(bShowPresets);
		btn.setOnClickListener(presetClickListener);

        // place the dialog at the bottom center, then show it
        WindowManager.LayoutParams WMLP = dlg.getWindow().getAttributes();
        WMLP.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        dlg.getWindow().setAttributes(WMLP);

        // show does not wait for a choice; the result arrives only through callback, and closing
        // the dialog any other way calls nothing.
        dlg.show();
	}
}
