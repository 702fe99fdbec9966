/*
 * Static helpers for short sounds: playing a notification ringtone by URI string, finding the
 * default notification sound, and playing a raw resource by name. Ringtones and the default sound
 * URI are cached in static fields, so repeated calls reuse the first lookup.
 */
package com.obmetra.WebCamViewerCommon;

import android.content.Context;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.util.Log;

import com.obmetra.common.StringUtils;

import java.util.HashMap;

public class SoundUtils {
	static HashMap<String, Ringtone> g_mapRingtones;
	/**
	 * Synchronized so concurrent callers share one cache; an empty URI string plays nothing.
	 */
	static public synchronized void playRingtoneNotification(Context applicationContext, String strUriRingtone) {
		if (!StringUtils.isEmpty(strUriRingtone)) {
			if (g_mapRingtones == null) {
				g_mapRingtones = new HashMap<String, Ringtone>();
			}
			Ringtone r = g_mapRingtones.get(strUriRingtone);
			if (r == null) {
				Uri uriRingtone = Uri.parse(strUriRingtone);
				r = RingtoneManager.getRingtone(applicationContext, uriRingtone);
				if (r != null) {
					g_mapRingtones.put(strUriRingtone, r);
				}
			}
			// A ringtone still playing is left alone rather than restarted.
			if (r != null 
				&& !r.isPlaying()) {
				r.play();
			}
		}
	}

	static Uri g_uriDefaultNotificationSound = null;

	public static Uri getDefaultNotificationSound(Context appContext){
		
		// Only a found URI is cached; if none was found, the next call queries again.
		if (g_uriDefaultNotificationSound != null) {
			return g_uriDefaultNotificationSound;
		}
		else {
			Cursor c = null;
			try {
				RingtoneManager rm = new RingtoneManager(appContext);
				rm.setType(RingtoneManager.TYPE_NOTIFICATION);
				c = rm.getCursor();
				if (c != null && c.getCount() > 0) {
					// Takes the first entry of the notification sound list; an empty list or an
					// exception leaves the result null.
					g_uriDefaultNotificationSound = rm.getRingtoneUri(0);
				}
			} catch (Exception e) {
		
			}
			finally {
				if (c != null) {
					c.deactivate();
				}
			}
			return g_uriDefaultNotificationSound;
		}
	}
	
	public static void playWavFromRaw(Context ctx, String strRawFilename) {
		try {
			int resID = ctx.getResources()
					.getIdentifier(strRawFilename, "raw",
							ctx.getPackageName());
			// The identifier is looked up by resource name in the raw folder; an unknown name or
			// failure to create the player is caught and logged.
			MediaPlayer mediaPlayer = MediaPlayer.create(ctx, resID);
			mediaPlayer.start();
		}
		catch (Exception e) {
			Log.e(SoundUtils.class.getSimpleName(), "e", e);
		}
	}
}
