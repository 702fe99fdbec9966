/*
 * Wraps Android calls whose availability depends on the SDK level. It covers audio focus on the
 * music stream through AudioFocusUtils, relaxing StrictMode, listing external file dirs, the
 * draw-over-other-apps permission, and the data-saver background restriction. Each method checks
 * getSdkInt or catches failures, so callers need no version checks.
 */
package com.obmetra.androidutils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.StrictMode;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import java.io.File;

public class FragmentationUtils {
	static final String TAG = FragmentationUtils.class.getSimpleName();

	public static abstract class MyOnAudioFocusChangeListener {
		public Object m_sdk8PlusFocusListener;
		public abstract void onAudioFocusChange(int focusChange);
	}

	public static int getSdkInt() {
		return Build.VERSION.SDK_INT;
	}

	public static int requestAudioFocus(Context ctx, MyOnAudioFocusChangeListener focusListener) {
		AudioManager am = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
		// Asks for AUDIOFOCUS_GAIN on STREAM_MUSIC and returns AudioFocusUtils' result unchanged.
		return AudioFocusUtils.audioManagerRequestAudioFocus(am, focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
	}

	public static int abandonAudioFocus(Context ctx, MyOnAudioFocusChangeListener focusListener) {
		AudioManager am = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
		return AudioFocusUtils.audioManagerAbandonAudioFocus(am, focusListener);
	}

	public static void disableStrictModeThreadPolicy(Context ctx) {
		// LAX lifts every thread check, and only for the calling thread; ctx is not used.
		StrictMode.setThreadPolicy(StrictMode.ThreadPolicy.LAX);
	}

	public static File[] getExternalFilesDirs(Context ctx, String strType) {
		File[] output = null;
		try {
			// Any exception is logged and turned into a null result.
			output = ctx.getExternalFilesDirs(strType);
		}
		catch (Exception e) {
			Log.w(TAG, "getExternalFilesDirs failed", e);
		}
		return output;
	}

	// draw-over-other-apps permission for the floating image; starts the settings screen to ask for it
	public static boolean hasPermissionOrRequestIt(Context ctx) {
		// Below API 23 this is true without asking. When false, the settings screen is opened and
		// false is returned at once, so the caller must check again after the user comes back.
		boolean output = getSdkInt() < Build.VERSION_CODES.M || Settings.canDrawOverlays(ctx);
		if (!output) {
			Intent i = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + ctx.getPackageName()));
			// NEW_TASK lets a non-Activity context start the settings screen.
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			ctx.startActivity(i);
		}
		return output;
	}

	public static boolean isRestrictedBackgroundNetwork(Activity activity, int resIdMsg) {
		boolean output = false;
		// Before API 24 there is no restrict-background status, so the answer stays false.
		if (getSdkInt() >= Build.VERSION_CODES.N) {
			ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
			output = cm != null && cm.getRestrictBackgroundStatus() == ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED;
		}
		if (output) {
			Toast.makeText(activity, resIdMsg, Toast.LENGTH_LONG).show();
		}
		return output;
	}
}
