/*
 * Supplies shared BaseActivity hooks that enforce the app password across activities. When the app
 * returns from background, other activities are finished and replaced by WebCamViewerActivity with
 * "forceAppPassword" set. When the app goes to background with a zero timeout, all activities are
 * closed. One ActivityHooks instance is kept statically, and its settings are replaced whenever
 * new ones are passed in.
 */
package com.selberio.neteyeIntel;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.obmetra.WebCamViewerCommon.BaseActivity;
import com.obmetra.WebCamViewerCommon.BaseListActivity;
import com.obmetra.common.StringUtils;

public class AppWideActivityUtils {
	
	static ActivityHooks g_activityHooks;
	
	static class ActivityHooks implements BaseActivity.BaseActivityHooks {

		Settings		_settings;
		Context			_ctx;

		public ActivityHooks(Context ctx, Settings settings) {
			_ctx = ctx;
			_settings = settings;
		}
		
		public void refreshSettings(Settings settings) {
			_settings = settings;
		}

		@Override
		public void onStart(Activity activity) {
			if (BaseActivity.isStartingFromBackground()) {
				// outside WebCamViewer, Import and SelectCamera activities, an app password
				// that is set and timed out sends the user back to WebCamViewer
				Class clzActivity = activity.getClass();
				// A timeout of 0 locks on every return. Otherwise the lock applies once more than
				// the timeout has passed since WebCamViewerActivity.g_lLastLockCode; with a 60000
				// ms timeout and 90000 ms elapsed, the user is sent back.
				if (clzActivity != WebCamViewerActivity.class && clzActivity != ImportActivity.class && clzActivity != SelectCameraActivity.class && !StringUtils.isEmpty(_settings.getAppPassword()) && (_settings.getAppPasswordTimeoutMillis() == 0 || (System.currentTimeMillis() - WebCamViewerActivity.g_lLastLockCode > _settings.getAppPasswordTimeoutMillis()))) {
					// finish immediately
					activity.finish();

					// start/bring back webcamviewer activity
					Intent i = new Intent(activity, WebCamViewerActivity.class);
					i.putExtra("forceAppPassword", true);
					activity.startActivity(i);			
				}				
			} 
		}

		@Override
		public void onStop(Activity activity) {
			// Activities that are neither BaseActivity nor BaseListActivity count as not
			// backgrounding.
			boolean bBackgrounding=false;
			
			if (activity instanceof BaseActivity) {
				BaseActivity baseActivity = (BaseActivity)activity;
				bBackgrounding = baseActivity.isBackgrounding();
			} else if (activity instanceof BaseListActivity) {
				BaseListActivity baseListActivity = (BaseListActivity)activity;
				bBackgrounding = baseListActivity.isBackgrounding();					
			}
			// Only a zero timeout closes everything at stop; a nonzero timeout is checked in
			// onStart instead.
			if (bBackgrounding && !StringUtils.isEmpty(_settings.getAppPassword()) && _settings.getAppPasswordTimeoutMillis() == 0) {
				BaseActivity.closeAllActivities(activity.getApplicationContext());
			}			
		}	
	}
	
	/**
	 * The first instance is created only when both ctx and settings are non-null. Later calls with
	 * non-null settings refresh the stored settings, and their ctx is ignored. The result is null
	 * until an instance has been created.
	 */
	public static ActivityHooks getSingletonActivityHooks(Context ctx, Settings settings) {
		if (g_activityHooks == null && ((settings != null) & (ctx != null))) {
			g_activityHooks = new ActivityHooks(ctx, settings);
		} else if (g_activityHooks != null && settings != null) {
			g_activityHooks.refreshSettings(settings);
		}
		return g_activityHooks;
	}
	
}
