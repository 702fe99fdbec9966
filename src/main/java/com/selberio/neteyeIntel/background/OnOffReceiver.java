/*
 * Reacts to three broadcasts: the app's update-now action refreshes every widget, and the
 * screen-off and screen-on broadcasts change the widget refresh interval. Screen on also refreshes
 * the widgets at once. Both screen branches act only while the widget service is enabled, so
 * screen events never turn widget updates on. Static helpers report screen and keyguard state and
 * relaunch the main activity.
 */
package com.selberio.neteyeIntel.background;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import com.selberio.neteyeIntel.Settings;
import com.selberio.neteyeIntel.WebCamViewerActivity;

/**
 * Screen on/off and the widget refresh alarm: screen off slows the widget refresh down to
 * BackgroundService.SCREEN_OFF_FREQ_MILLIS, screen on restores it, the alarm refreshes the widgets.
 */
public class OnOffReceiver extends BroadcastReceiver {
	public enum AUTOSTART_STATE { NONE, AUTOSTARTED }

	public static AUTOSTART_STATE g_autostartState = AUTOSTART_STATE.NONE;

	@Override
	public void onReceive(Context context, Intent intent) {
		final String strAction = intent.getAction();
		if (BackgroundService.ACTION_UPDATE_NOW.equals(strAction)) {
			BackgroundService.actionUpdateNow(context, BackgroundService.WIDGET_ID_ALL, true);
		} else if (Intent.ACTION_SCREEN_OFF.equals(strAction)) {
			if (BackgroundService.isWidgetServiceEnabled()) {
				BackgroundService.setWidgetServicesEnabled(context, true, BackgroundService.SCREEN_OFF_FREQ_MILLIS);
			}
		} else if (Intent.ACTION_SCREEN_ON.equals(strAction)) {
			if (BackgroundService.isWidgetServiceEnabled()) {
				BackgroundService.setWidgetServicesEnabled(context, true, null);
				// Refreshes immediately so the widgets do not keep showing frames from the slowed
				// period.
				BackgroundService.actionUpdateNow(context, BackgroundService.WIDGET_ID_ALL, true);
			}
		}
	}

	public static boolean isScreenOnAndUnlocked(Context ctx) {
		return isScreenOn(ctx) && !isLocked(ctx);
	}

	public static boolean isScreenOnAndLocked(Context ctx) {
		return isScreenOn(ctx) && isLocked(ctx);
	}

	static boolean isScreenOn(Context ctx) {
		// isInteractive serves as the screen-on test: it is true while the device is awake for the
		// user.
		return ((PowerManager) ctx.getSystemService(Context.POWER_SERVICE)).isInteractive();
	}

	static boolean isLocked(Context ctx) {
		return ((KeyguardManager) ctx.getSystemService(Context.KEYGUARD_SERVICE)).isKeyguardLocked();
	}

	// brings the app's screens up again after an autostart
	public static void autostartGui(Context ctx, Settings settings) {
		Intent i = new Intent(ctx, WebCamViewerActivity.class);
		// Needed because the context passed in need not be an activity, and starting an activity
		// from outside an activity requires a new task.
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		ctx.startActivity(i);
	}
}
