/*
 * Keeps camera widgets on the home or lock screen up to date. Each update request starts a
 * background thread that opens the camera database. For each widget id it finds the camera row,
 * reuses a cached snapshot or fetches a new one, and pushes a RemoteViews with the image, name,
 * timestamp and a tap intent. A counter in shared preferences tracks how many widgets exist: when
 * it goes above zero the background service starts, and when it drops to zero the service stops.
 * The static fields live on this class, so all provider subclasses share them.
 */
package com.selberio.neteyeIntel.background;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.widget.RemoteViews;

import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdatabase.CameraRow;
import com.obmetra.webcamdatabase.WebCamCamerasDb;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.NetworkUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraFactory;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;
import com.selberio.neteyeIntel.R;
import com.selberio.neteyeIntel.Settings;
import com.selberio.neteyeIntel.WebCamViewerActivity;
import com.selberio.neteyeIntel.WidgetUtils;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;

public class WidgetCameraProvider extends AppWidgetProvider {

	/**
	 * Wall-clock millis of the latest updateWidget call, set before the camera row lookup, so it
	 * moves even for a widget with no camera.
	 */
	public static long g_lLastOnUpdate = 0;

	/**
	 * Gathers ids from all six size-variant providers and then drops ids with no camera row; the
	 * list may be empty but is never null.
	 */
	public static ArrayList<Integer> getAllWidgetIds(Context context, AppWidgetManager appWidgetManager, WebCamCamerasDb dbHelper) {
		ArrayList<Integer> appWidgetIds = new ArrayList<Integer>();
		
		ComponentName thisWidget;
		int[] widgets;

		thisWidget = new ComponentName(context, WidgetCameraProviderSmall.class);
		widgets = appWidgetManager.getAppWidgetIds(thisWidget);
		for (int i : widgets) {
			appWidgetIds.add(i);
		}

		thisWidget = new ComponentName(context, WidgetCameraProviderSmallTall.class);
		widgets = appWidgetManager.getAppWidgetIds(thisWidget);
		for (int i : widgets) {
			appWidgetIds.add(i);
		}

		thisWidget = new ComponentName(context, WidgetCameraProviderMedium.class);
		widgets = appWidgetManager.getAppWidgetIds(thisWidget);
		for (int i : widgets) {
			appWidgetIds.add(i);
		}

		thisWidget = new ComponentName(context, WidgetCameraProviderMediumTall.class);
		widgets = appWidgetManager.getAppWidgetIds(thisWidget);
		for (int i : widgets) {
			appWidgetIds.add(i);
		}

		thisWidget = new ComponentName(context, WidgetCameraProviderMediumNarrow.class);
		widgets = appWidgetManager.getAppWidgetIds(thisWidget);
		for (int i : widgets) {
			appWidgetIds.add(i);
		}
		for (int i : appWidgetManager.getAppWidgetIds(new ComponentName(context, WidgetCameraProviderLarge.class))) appWidgetIds.add(i);
		
		// remove any hanging widgets that no longer exist in db
		for (int idx = 0; idx < appWidgetIds.size();)
		{
			int appWidgetId = appWidgetIds.get(idx);
			CameraRow cameraRow = WidgetUtils.getCameraRowForWidgetId(context, appWidgetId, dbHelper);
			if (cameraRow == null)
				appWidgetIds.remove(idx);
			else
				idx++;
		}
		
		return appWidgetIds;
	}

	/**
	 * Set before the recount, so a recount that throws is not retried and later calls read the
	 * stored value.
	 */
	static boolean g_bComputedProviderInstances = false;

	/**
	 * The first call in a process counts live widgets through AppWidgetManager and the database
	 * and stores the result; later calls return the stored counter that inc/decWidgetProvider
	 * adjust, or 0 if nothing was ever stored.
	 */
	public static int getProviderInstances(Context context) {
		int iProviderInstances;

		if (!g_bComputedProviderInstances) {
			g_bComputedProviderInstances = true;
			WebCamCamerasDb dbHelper = null;
			try {
				dbHelper = new WebCamCamerasDb(context);
				dbHelper.open();
				AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
				ArrayList<Integer> appWidgetIds = getAllWidgetIds(context, appWidgetManager, dbHelper);
				if (appWidgetIds != null) {
					iProviderInstances = appWidgetIds.size();
					setProviderInstances(context, iProviderInstances);
					return iProviderInstances;
				}
			} finally {
				if (dbHelper != null)
					dbHelper.close();
			}
		}

		// Preference file named after this class, the same file setProviderInstances and
		// alterProviderInstances write.
		SharedPreferences sp = context.getSharedPreferences(WidgetCameraProvider.class.getSimpleName(), Context.MODE_PRIVATE);
		return sp.getInt(KEY_PROVIDER_INSTANCES, 0);
	}

	static final String KEY_PROVIDER_INSTANCES = "providerInstances";

	/**
	 * Static synchronized locks on WidgetCameraProvider.class, the same monitor
	 * inc/decWidgetProvider take; commit writes synchronously.
	 */
	static synchronized void setProviderInstances(Context context, int iProviderInstances) {
		SharedPreferences sp = context.getSharedPreferences(WidgetCameraProvider.class.getSimpleName(), Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = sp.edit();
		ed.putInt(KEY_PROVIDER_INSTANCES, iProviderInstances);
		ed.commit();
		Log.i(Settings.TAG, "*** " + WidgetCameraProvider.class.getSimpleName() + " instances = " + iProviderInstances);
	}

	/**
	 * Not synchronized itself; inc/decWidgetProvider call it while holding the class lock so the
	 * read-add-write is not interleaved. The count is clamped, so a stored 0 with iDiff -1 stays
	 * 0.
	 */
	static int alterProviderInstances(Context context, int iDiff) {
		SharedPreferences sp = context.getSharedPreferences(WidgetCameraProvider.class.getSimpleName(), Context.MODE_PRIVATE);
		int iProviderInstances = sp.getInt(KEY_PROVIDER_INSTANCES, 0);
		iProviderInstances += iDiff;
		if (iProviderInstances < 0)
			iProviderInstances = 0;
		SharedPreferences.Editor ed = sp.edit();
		ed.putInt(KEY_PROVIDER_INSTANCES, iProviderInstances);
		ed.commit();
		Log.i(Settings.TAG, "*** " + WidgetCameraProvider.class.getSimpleName() + " instances = " + iProviderInstances);
		return iProviderInstances;
	}

	/**
	 * Because the stored count is clamped at zero, a stored 0 becomes 1 here and takes the start
	 * branch.
	 */
	public static void incWidgetProvider(Context context) {
		try {
			synchronized (WidgetCameraProvider.class) {
				int iProviderInstances = alterProviderInstances(context, 1);
				if (iProviderInstances > 0) {
					BackgroundService.actionStartService(context);
					BackgroundService.setWidgetServicesEnabled(context, true, null);
				}
			}
		} catch (Exception e) {
			Log.e(Settings.TAG, "incWidgetProvider exceptioned", e);
		}
	}

	@Override
	public void onEnabled(Context context) {
		Log.i(Settings.TAG, "*** " + getClass().getSimpleName() + " provider enabled");
		// Passes a Ptr constructed with no argument, whereas BackgroundThread passes Settings
		// loaded from preferences.
		BackgroundService.runOneTimeInit(context, new Ptr<Settings>());
	}

	/**
	 * Only reaching exactly zero disables widget services and then stops the service; extra
	 * decrements keep the count at 0 and repeat the stop.
	 */
	public static void decWidgetProvider(Context context) {
		try {
			synchronized (WidgetCameraProvider.class) {
				int iProviderInstances = alterProviderInstances(context, -1);
				if (iProviderInstances == 0) {
					BackgroundService.setWidgetServicesEnabled(context, false, null);
					BackgroundService.actionStopService(context);
				}
			}
		} catch (Exception e) {
			Log.e(Settings.TAG, "decWidgetProvider exceptioned", e);
		}
	}

	@Override
	public void onDisabled(Context context) {
		Log.i(Settings.TAG, "*** " + getClass().getSimpleName() + " provider disabled");
	}

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		Log.i(Settings.TAG, "*** " + getClass().getSimpleName() + " provider widget deleted " + appWidgetIds.length);

		// One decrement per deleted id; an exception ends the loop, so later ids in the array are
		// neither removed nor counted down.
		try {
			for (int appWidgetId : appWidgetIds) {
				WidgetUtils.removeWidgetId(context, appWidgetId);
				decWidgetProvider(context.getApplicationContext());
			}
		} catch (Exception e) {
			Log.e(Settings.TAG, "onDeleted exceptioned", e);
		}
	}

	/**
	 * Null means not yet computed; updateWidget fills it lazily on first use.
	 */
	static Boolean g_bIsOlderThanHoneycomb = null;

	/**
	 * Holds the one running update thread; the thread clears it in its final finally block.
	 */
	static BackgroundThread _backgroundThread = null;

	public static boolean isBackgroundThreadRunning() {
		return _backgroundThread != null;
	}

	/**
	 * If a live update thread exists, these ids are not handed to it and the service's
	 * postRunnable is called instead; a newly started thread calls postRunnable itself when done.
	 */
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

		BackgroundService.debugNotification(context, "WidgetCamProvider", "onUpdate");

		Log.i(Settings.TAG, "*** " + getClass().getSimpleName() + " provider widget update " + appWidgetIds.length);

		// notify in service that we have started
		BackgroundService.actionStartService(context);

		BackgroundService.preStart(context);

		boolean bRunPostRunnabled = true;
		try {

			if (_backgroundThread == null || !_backgroundThread.isAlive()) {
				_backgroundThread = new BackgroundThread(context.getApplicationContext(), appWidgetManager, appWidgetIds);
				_backgroundThread.setDaemon(true);
				_backgroundThread.start();
				bRunPostRunnabled = false;
			}

		} catch (Exception e) {
			Log.e(Settings.TAG, "onUpdate exception", e);
		}

		if (bRunPostRunnabled) {
			// no background thread was started, so let the service check its runnables
			BackgroundService.postRunnable();
		}
	}

	/**
	 * Inner class, so each instance also references the provider that created it; the ids to
	 * refresh are fixed at construction.
	 */
	class BackgroundThread extends Thread {

		Context context;
		AppWidgetManager appWidgetManager;
		int[] appWidgetIds;

		BackgroundThread(Context ctx, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
			this.context = ctx;
			this.appWidgetManager = appWidgetManager;
			this.appWidgetIds = appWidgetIds;
		}

		@Override
		public void run() {

			WebCamCamerasDb dbHelper = null;
			try {

				// Settings come from the "SharedPrefs" file, separate from the instance-counter
				// file.
				SharedPreferences prefs = context.getSharedPreferences("SharedPrefs", Context.MODE_PRIVATE);
				Settings settings = Settings.createFromSharedPreferences(prefs);
				BackgroundService.runOneTimeInit(context.getApplicationContext(), new Ptr<Settings>(settings));

				// if we're running in service, just write out last image unless
				// we don't have a bitmap
				boolean bFetchFromNet = true;
				// While an app activity is set, widgets show the cached bitmap and hit the network
				// only when none is cached (see the bitmap == null test in updateWidget).
				if (BackgroundService.isAppActivitySet())
					bFetchFromNet = false;

				dbHelper = new WebCamCamerasDb(context);
				dbHelper.open();

				for (int appWidgetId : appWidgetIds) {
					try {
						updateWidget(context, appWidgetManager, dbHelper, settings, appWidgetId, bFetchFromNet);
					} catch (OutOfMemoryError e) {
						try {
							LastBitmapCache.clearCache();
							System.gc();
						} catch (Exception e2) {
						}
					} catch (Exception e) {
						Log.e(Settings.TAG, "updateWidget exceptioned", e);
					}
				}
			} catch (Exception e) {
				Log.e(Settings.TAG, "failed background onUpdate", e);
			} finally {
				if (dbHelper != null)
					dbHelper.close();
			}

			// The finally clears _backgroundThread even if postRunnable throws, so the next
			// onUpdate can start a fresh thread.
			try {
				BackgroundService.postRunnable();
			} finally {
				_backgroundThread = null;
			}
		}

	}

	/**
	 * Shares the class lock with the counter methods, so renders run one at a time. Text colour
	 * records the outcome: white for cached or not fetched, green for a fresh frame, red for a
	 * fetch that returned no bitmap.
	 */
	public static synchronized void updateWidget(Context context, AppWidgetManager appWidgetManager, WebCamCamerasDb dbHelper,
			Settings settings, int appWidgetId, boolean bFetchFromNet) {
		Log.i(Settings.TAG, "*** update widget " + appWidgetId);
		g_lLastOnUpdate = System.currentTimeMillis();

		CameraRow cameraRow = WidgetUtils.getCameraRowForWidgetId(context, appWidgetId, dbHelper);
		if (cameraRow == null)
			return;

		// A null release string, or one starting with "1." or "2.", counts as older.
		if (g_bIsOlderThanHoneycomb == null)
			g_bIsOlderThanHoneycomb = Build.VERSION.RELEASE == null || Build.VERSION.RELEASE.startsWith("1.") || Build.VERSION.RELEASE.startsWith("2.");

		Bitmap bitmap = null;
		int colorBitmap = Color.WHITE;
		long lMillis = 0;

		int colorTime = Color.WHITE;

		try {

			// Target size is the widget's declared minimum; wider than 1024 is scaled
			// proportionally, e.g. 1200x600 becomes 1024x(600*1024/1200)=1024x512. Older releases
			// always use 320x240.
			int pictureWidth = appWidgetManager.getAppWidgetInfo(appWidgetId).minWidth;
			int pictureHeight = appWidgetManager.getAppWidgetInfo(appWidgetId).minHeight;
			if (g_bIsOlderThanHoneycomb) {
				pictureWidth = 320;
				pictureHeight = 240;
			} else {
				if (pictureWidth > 1024) {
					int origWidth = pictureWidth;
					pictureWidth = 1024;
					pictureHeight = pictureHeight * pictureWidth / origWidth;
				}
			}
			WebCamUtils.PictureSize pictureSize = new WebCamUtils.PictureSize(pictureWidth, pictureHeight);

			String camInstance;
			if (cameraRow.camInstance != null)
				camInstance = cameraRow.camInstance;
			else
				camInstance = "";

			CameraInterface cam = CameraFactory.getSingleton().createCamera(context, cameraRow.type, cameraRow.url, cameraRow.username,
					cameraRow.password, camInstance);

			cam.setBitOptions(cameraRow.bitOptions);
			cam.setPortOverrides(cameraRow.getPortOverrideMap());

			String urlRoot = cam.getUrlRoot();
			// The cache is keyed by the camera's URL root; its time and bitmap are read first so
			// they are still shown if no fetch happens.
			lMillis = LastBitmapCache.getLastBitmapTime(urlRoot);
			bitmap = LastBitmapCache.getLastBitmap(urlRoot);
			// With no network allowed (roaming per settings), the cached bitmap stays and the
			// colours remain white.
			if (bitmap == null || bFetchFromNet) {
				// only fetch when a usable network connection is present
				if (NetworkUtils.hasNetwork(context, settings.getWidgetRoaming())) {
					cam.getScaleState().setInitialScaleDown(1, 1);
					bitmap = cam.getBitmap(pictureSize._pictureWidth, pictureSize._pictureHeight, false);
					// The camera is logged out and discarded right after one frame, since a new
					// camera object is built on each update.
					CameraUtils.logout(cam);
					CameraUtils.discard(cam);
					if (bitmap != null) {
						// Frames wider than the target are shrunk, e.g. a 640-wide frame for a 320
						// target gives scale 0.5.
						if (bitmap.getWidth() > pictureWidth) {
							float scale = (float) pictureWidth / bitmap.getWidth();
							bitmap = WebCamUtils.scaleBitmap(bitmap, scale, false);
						}

						bitmap = CameraUtils.performImageOptions(cam, bitmap);

						colorBitmap = Color.GREEN;

						LastBitmapCache.setBitmap(urlRoot, bitmap);

						lMillis = System.currentTimeMillis();
						colorTime = Color.GREEN;
					} else {
						colorBitmap = Color.RED;
						colorTime = Color.RED;
					}
				}
			}
		} catch (OutOfMemoryError e) {
			LastBitmapCache.clearCache();
			LastBitmapCache.setOutOfMemory();
			Log.e(Settings.TAG, "widget out of memory", e);
		} catch (Exception e) {
			Log.e(Settings.TAG, "widget exceptioned", e);
		}

		int widgetLayout = R.layout.widget_camera;
		try {
			// getAppWidgetOptions is looked up by reflection; category 2 means the widget is on the lock screen
			Method mGetAppWidgetOptions = AppWidgetManager.class.getMethod("getAppWidgetOptions", int.class);
			if (mGetAppWidgetOptions != null) {
				Bundle myOptions = (Bundle) mGetAppWidgetOptions.invoke(appWidgetManager, appWidgetId);
				if (myOptions != null) {
					boolean isLockscreenLayout = (myOptions.getInt("appWidgetCategory", -1) == 2);
					if (isLockscreenLayout)
						widgetLayout = R.layout.widget_camera_lockscreen;
				}
			}
		} catch (Exception e) {
		}

		RemoteViews updateViews = new RemoteViews(context.getPackageName(), widgetLayout);

		// All four corners are cleared first so a changed name location leaves no stale text.
		updateViews.setTextViewText(R.id.nameTL, "");
		updateViews.setTextViewText(R.id.nameTR, "");
		updateViews.setTextViewText(R.id.nameBL, "");
		updateViews.setTextViewText(R.id.nameBR, "");

		int idNameField = 0;
		int idTimeField = R.id.nameBR;
		// Locations 1 to 4 put the name in a corner and the time in the opposite one on the same
		// edge, e.g. 2 gives name top-right, time top-left; any other value hides the name and
		// keeps the time bottom-right.
		switch (settings.getWidgetNameLocation()) {
		case 1:
			idNameField = R.id.nameTL;
			idTimeField = R.id.nameTR;
			break;

		case 2:
			idNameField = R.id.nameTR;
			idTimeField = R.id.nameTL;
			break;

		case 3:
			idNameField = R.id.nameBL;
			idTimeField = R.id.nameBR;
			break;

		case 4:
			idNameField = R.id.nameBR;
			idTimeField = R.id.nameBL;
			break;

		default:
			break;
		}

		if (idNameField > 0) {
			if (settings.getShowWidgetCameraName()) {
				updateViews.setTextViewText(idNameField, cameraRow.name);
				updateViews.setTextColor(idNameField, colorBitmap);
			}
		}

		if (idTimeField > 0) {
			// lMillis stays 0 when an exception happens before the cache is read, and then no time
			// is shown.
			if (lMillis > 0) {
				if (settings.getShowWidgetTimestamp()) {
					String time = StringUtils.timeToString(new Date(lMillis));
					updateViews.setTextViewText(idTimeField, time);
					updateViews.setTextColor(idTimeField, colorTime);
				}
			}
		}

		// With no bitmap, this RemoteViews sets no image.
		if (bitmap != null)
			updateViews.setImageViewBitmap(R.id.image, bitmap);

		Intent launchIntent = WebCamViewerActivity.createIntent(context, cameraRow._id);

		PendingIntent pendingLaunchIntent = PendingIntent.getActivity(context, 0, launchIntent, PendingIntent.FLAG_IMMUTABLE);
		updateViews.setOnClickPendingIntent(R.id.widget, pendingLaunchIntent);

		// The RemoteViews replaces the widget's previous full view.
		appWidgetManager.updateAppWidget(appWidgetId, updateViews);
	}

	/**
	 * Integer ratio of bitmap width to target width: 8 or more gives 8, otherwise the highest of
	 * bits 4, 2, 1 that is set, and a ratio of 0 gives 1. E.g. 1280/200=6 has bit 4 set, so it
	 * gives 4. A pictureWidth of 0 throws ArithmeticException.
	 */
	static int determineScaleDown(int pictureWidth, Bitmap bitmap) {
		int iSampleSize = bitmap.getWidth() / pictureWidth;

		int iScaleDown;

		if (iSampleSize >= 8)
			iScaleDown = 8;
		else if ((iSampleSize & 4) > 0)
			iScaleDown = 4;
		else if ((iSampleSize & 2) > 0)
			iScaleDown = 2;
		else if ((iSampleSize & 1) > 0)
			iScaleDown = 1;
		else
			iScaleDown = 1;

		return iScaleDown;
	}
}
