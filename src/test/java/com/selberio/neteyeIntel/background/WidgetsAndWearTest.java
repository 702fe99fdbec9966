/*
 * Robolectric tests of the app's outward-facing surfaces: a home-screen widget configured through
 * SelectCameraActivity and refreshed by BackgroundService and an alarm, the exported camera
 * content provider, and the wear broadcast receiver. setUp starts a StandInCamera without a login
 * and stores one enabled camera whose URL is that camera's image.jpg; tearDown stops it. Widget
 * images load asynchronously, so waitForImage polls the main looper until a bitmap appears.
 */
package com.selberio.neteyeIntel.background;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.obmetra.jsputils.EncodingUtils;
import com.obmetra.standin.StandInCamera;
import com.obmetra.webcamdatabase.CameraRow;
import com.obmetra.webcamdatabase.WebCamCamerasDb;
import com.selberio.neteyeIntel.R;
import com.selberio.neteyeIntel.SelectCameraActivity;
import com.selberio.neteyeIntel.WidgetUtils;
import com.selberio.neteyeIntel.content_provider.CameraTable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class WidgetsAndWearTest {
	/**
	 * A new camera per test, stopped in tearDown.
	 */
	StandInCamera cam;
	Application app;
	int camId;

	@Before
	public void setUp() throws Exception {
		cam = new StandInCamera(0, null, null).start();
		app = RuntimeEnvironment.getApplication();
		WebCamCamerasDb db = new WebCamCamerasDb(app);
		db.open();
		CameraRow row = new CameraRow();
		row.name = "Front door";
		row.type = " Generic URL (e.g. http://x.com/image.jpg)";
		row.url = "http://127.0.0.1:" + cam.getPort() + "/image.jpg";
		row.username = ""; row.password = ""; row.camInstance = "";
		row.enabled = "true";
		// The row id is what the widget mapping, the provider and the wear list are checked
		// against.
		camId = (int) db.createRow(row);
		db.close();
	}

	@After
	public void tearDown() { cam.stop(); }

	@Test
	public void configuredWidgetShowsItsCameraAndAlarmRefreshes() throws Exception {
		AppWidgetManager awm = AppWidgetManager.getInstance(app);
		// createWidget returns the new widget id; putWidgetInfo then attaches the provider and a
		// 320 x 240 minimum size to it.
		int wid = shadowOf(awm).createWidget(WidgetCameraProviderLarge.class, R.layout.widget_camera);
		AppWidgetProviderInfo info = new AppWidgetProviderInfo();
		info.minWidth = 320; info.minHeight = 240;
		info.provider = new ComponentName(app, WidgetCameraProviderLarge.class);
		shadowOf(awm).putWidgetInfo(wid, info);

		// The widget id goes in as EXTRA_APPWIDGET_ID, as a widget configuration activity expects;
		// the list shows the single camera.
		Intent i = new Intent(app, SelectCameraActivity.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, wid);
		ActivityController<SelectCameraActivity> c = Robolectric.buildActivity(SelectCameraActivity.class, i).setup();
		SelectCameraActivity a = c.get();
		assertEquals(1, a.getListView().getCount());
		// Picking row 0 finishes with RESULT_OK, echoes the widget id and stores camId as that
		// widget's camera.
		shadowOf(a.getListView()).performItemClick(0);
		assertTrue(a.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		assertEquals(wid, shadowOf(a).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
		assertEquals(Long.valueOf(camId), WidgetUtils.getCameraRowIdForWidgetId(app, wid));

		Intent upd = null, s;
		// Drains every recorded service start and keeps the last one whose action is
		// ACTION_UPDATE_NOW; other starts are ignored.
		while ((s = shadowOf(app).getNextStartedService()) != null)
			if (BackgroundService.ACTION_UPDATE_NOW.equals(s.getAction())) upd = s;
		assertNotNull("actionUpdateNow started", upd);
		// Robolectric only records started services, so the update service is created and started
		// by hand with start id 1.
		Robolectric.buildService(BackgroundService.class, upd).create().startCommand(0, 1);
		waitForImage(awm, wid);
		View v = shadowOf(awm).getViewFor(wid);
		assertEquals("Front door", ((TextView) v.findViewById(R.id.nameTL)).getText().toString());

		// getAllWidgetIds now counts the Large widget
		WebCamCamerasDb db = new WebCamCamerasDb(app); db.open();
		// The widget was created from WidgetCameraProviderLarge, so its id must appear in the
		// combined list.
		assertTrue(WidgetCameraProvider.getAllWidgetIds(app, awm, db).contains(wid));
		db.close();

		// alarm -> OnOffReceiver -> UPLOAD_NOW service start
		ShadowAlarmManager sam = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		// The configuration left an alarm scheduled; service starts are drained before it fires,
		// so the next start seen comes from the alarm.
		ShadowAlarmManager.ScheduledAlarm alarm = sam.getNextScheduledAlarm();
		assertNotNull("alarm scheduled", alarm);
		while (shadowOf(app).getNextStartedService() != null) {}
		alarm.operation.send();
		// Idling delivers the broadcast from the PendingIntent; the service start it causes must
		// carry ACTION_UPDATE_NOW.
		shadowOf(Looper.getMainLooper()).idle();
		s = shadowOf(app).getNextStartedService();
		assertNotNull("alarm refresh", s);
		assertEquals(BackgroundService.ACTION_UPDATE_NOW, s.getAction());
	}

	void waitForImage(AppWidgetManager awm, int wid) throws Exception {
		// Up to 100 rounds of 100 ms (about 10 s); each round idles the main looper, tolerates a
		// widget view that is not yet built, and returns once the image view holds a
		// BitmapDrawable with a bitmap.
		for (int n = 0; n < 100; n++) {
			shadowOf(Looper.getMainLooper()).idle();
			View v = shadowOf(awm).getViewFor(wid);
			if (v == null) { Thread.sleep(100); continue; }
			ImageView iv = v.findViewById(R.id.image);
			if (iv.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) iv.getDrawable()).getBitmap() != null) {
				return;
			}
			Thread.sleep(100);
		}
		fail("no widget image");
	}

	@Test
	public void contentProviderIsExportedAndListsCameras() {
		// The provider found by its authority must be exported; the query returns the single row,
		// whose PORT equals the camera's port.
		assertTrue(app.getPackageManager().resolveContentProvider(CameraTable.AUTHORITY, 0).exported);
		Cursor cur = app.getContentResolver().query(CameraTable.CONTENT_URI, null, null, null, null);
		assertNotNull(cur);
		assertEquals(1, cur.getCount());
		cur.moveToFirst();
		assertEquals("Front door", cur.getString(cur.getColumnIndexOrThrow(CameraTable.NAME)));
		assertEquals(cam.getPort(), cur.getInt(cur.getColumnIndexOrThrow(CameraTable.PORT)));
		assertEquals(CameraTable.CONTENT_TYPE, app.getContentResolver().getType(CameraTable.CONTENT_URI));
		cur.close();
	}

	Bundle callWear(Intent in) {
		// The receiver is called directly and given an ordered PendingResult with an empty result
		// bundle, so it can set result extras, which getResultExtras(false) reads back.
		com.selberio.neteyeIntel.wear.WearBroadcastReceiver r = new com.selberio.neteyeIntel.wear.WearBroadcastReceiver();
		r.setPendingResult(new android.content.BroadcastReceiver.PendingResult(0, null, new Bundle(), 0, true, false, null, 0, 0));
		r.onReceive(app, in);
		return r.getResultExtras(false);
	}

	@Test
	public void wearProxyListsCamerasAndSendsFrames() throws Exception {
		// Actions are prefixed with the package name, and each call reports 1 in Result; the list
		// entry is "{id,encoded name,0,0}, " with a trailing comma and space.
		Bundle b = callWear(new Intent(app.getPackageName() + ".ipc_wear_proxy.GET_CAMERA_LIST"));
		assertEquals(1, b.getInt("Result"));
		assertEquals("{" + camId + "," + EncodingUtils.encodeVar2("Front door") + ",0,0}, ", b.getString("cameraList"));
		b = callWear(new Intent(app.getPackageName() + ".ipc_wear_proxy.GET_BITMAP").putExtra("cameraId", camId));
		assertEquals(1, b.getInt("Result"));
		byte[] jpg = b.getByteArray("bitmap");
		// A frame must be more than 100 bytes and start with 0xFF 0xD8, the JPEG start-of-image
		// marker.
		assertTrue(jpg.length > 100 && (jpg[0] & 0xff) == 0xff && (jpg[1] & 0xff) == 0xd8);
		b = callWear(new Intent(app.getPackageName() + ".ipc_wear_proxy.LOGOUT"));
		assertEquals(1, b.getInt("Result"));
	}
}
