/*
 * Runs background audio end to end under Robolectric: the activity's toggle sends intents to
 * AudioService, which plays audio from the one Axis camera row on the local StandInCamera. A
 * shadow AudioTrack records the loudest 16-bit sample written and whether the track was released,
 * so the test can see audio arrive and stop. Start is refused until the one-time upgrade is
 * restored through the upgrade screen. Service intents are delivered by hand with
 * deliverServiceIntents, since Robolectric only records them.
 */
package com.selberio.neteyeIntel;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.media.AudioTrack;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

import com.obmetra.inappbilling.OneTimeUpgradeActivity;
import com.obmetra.inappbilling.OneTimeUpgradeTracker;
import com.obmetra.inappbilling.googleV3.I9bH3lp3r;
import com.obmetra.jsputils.EncodingUtils;
import com.obmetra.standin.StandInCamera;
import com.obmetra.webcamdatabase.CameraRow;
import com.obmetra.webcamdatabase.WebCamCamerasDb;
import com.selberio.neteyeIntel.background.AudioService;
import com.selberio.neteyeIntel.background.AudioStatus;
import com.selberio.neteyeIntel.background.BackgroundAudio;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = BackgroundAudioTest.PcmAudioTrack.class)
public class BackgroundAudioTest {
	static StandInCamera g_camera;
	/**
	 * volatile: written by the playing side while waitFor polls them from the test thread.
	 */
	static volatile int g_iPeak;
	static volatile boolean g_bReleased;

	// ShadowAudioTrack does not see 16-bit writes: keep the loudest sample written and the release
	@Implements(AudioTrack.class)
	public static class PcmAudioTrack extends ShadowAudioTrack {
		@Implementation
		protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
			for (int i = offset; i < offset + size; i++)
				g_iPeak = Math.max(g_iPeak, Math.abs(data[i]));
			// Reports the whole block as written.
			return size;
		}

		@Implementation
		protected void native_release() {
			g_bReleased = true;
		}
	}

	Application m_app;
	BackgroundAudioViewActivity m_activity;
	/**
	 * Built from the first service intent and reused for all later ones.
	 */
	ServiceController<AudioService> m_service;

	@BeforeClass
	public static void startCamera() throws Exception {
		g_camera = new StandInCamera(0, "admin", "secret").start();
	}

	@AfterClass
	public static void stopCamera() {
		g_camera.stop();
	}

	@Before
	public void setUp() {
		m_app = RuntimeEnvironment.getApplication();
		g_iPeak = 0;
		g_bReleased = false;
		CameraRow row = new CameraRow();
		row.name = "Front";
		row.type = "Axis IP Camera";
		row.url = "http://127.0.0.1:" + g_camera.getPort();
		row.username = "admin";
		row.password = "secret";
		row.camInstance = "1";
		WebCamCamerasDb db = new WebCamCamerasDb(m_app);
		db.open();
		db.createRow(row);
		db.close();
		m_activity = Robolectric.buildActivity(BackgroundAudioViewActivity.class).setup().get();
	}

	@After
	public void tearDown() {
		BackgroundAudio.getSingleton().stopAudio();
		I9bH3lp3r.setTestPurchase(null);
		OneTimeUpgradeTracker.getSingleton(m_app).setUpgraded(false);
		g_camera.setAnswering(true);
	}

	static void waitFor(Callable<Boolean> condition) throws Exception {
		// Polls for up to 10 s, running the main looper every 20 ms; the final assert fails the
		// test on timeout.
		for (long lEnd = System.currentTimeMillis() + 10000; !condition.call() && System.currentTimeMillis() < lEnd; Thread.sleep(20))
			ShadowLooper.idleMainLooper();
		assertTrue(condition.call());
	}

	// the purchase reaches the app the way a buyer's does: the upgrade screen restores it from billing
	void upgradeAndToggle() {
		// Makes the test billing hand back the purchase id that EncodingUtils.decodeVar yields.
		I9bH3lp3r.setTestPurchase(EncodingUtils.decodeVar("_EncodedARsZGCwFFwkHFRcVOF5FREE="));
		Robolectric.buildActivity(OneTimeUpgradeActivity.class, UpgradeUtils.createInAppIntent(m_activity, null, "", null, null)).setup();
		// Runs the looper so the restore finishes before the toggle is pressed.
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		toggle();
	}

	void toggle() {
		((Button) m_activity.findViewById(R.id.btn_toogle_on_off)).performClick();
		deliverServiceIntents();
	}

	// what the activity asked of AudioService reaches it, as the system would deliver it
	void deliverServiceIntents() {
		// Drains every queued start; each call to getNextStartedService removes the intent it
		// returns.
		for (Intent i; (i = Shadows.shadowOf(m_app).getNextStartedService()) != null; ) {
			if (m_service == null)
				m_service = Robolectric.buildService(AudioService.class, i).create();
			m_service.withIntent(i).startCommand(0, 1);
		}
	}

	@Test
	public void toggleStartsAfterUpgradePlaysDecodedToneAndStops() throws Exception {
		toggle();
		// Without the upgrade the toggle starts no service.
		assertNull(m_service);
		// back from the upgrade prompt the toggle can be pressed again
		assertTrue(m_activity.findViewById(R.id.btn_toogle_on_off).isEnabled());
		upgradeAndToggle();
		// Waits until decoded audio reaches the track, then requires the peak between 4000 and
		// 9000, so silence and a far louder signal both fail.
		waitFor(() -> g_iPeak > 4000);
		assertTrue("peak " + g_iPeak, g_iPeak > 4000 && g_iPeak < 9000);
		assertTrue(BackgroundAudio.getSingleton().isRunning());
		// Android 12+ refuses the notification's PendingIntent without a mutability flag
		assertTrue(Shadows.shadowOf(Shadows.shadowOf(m_service.get()).getLastForegroundNotification().contentIntent).isImmutable());
		toggle();
		// Stopping is immediate in the singleton; the track's release follows asynchronously and
		// is waited for.
		assertFalse(BackgroundAudio.getSingleton().isRunning());
		waitFor(() -> g_bReleased);
		assertTrue(g_bReleased);
	}

	@Test
	public void cameraNotAnsweringSetsFailureThenStartsAgain() throws Exception {
		g_camera.setAnswering(false);
		upgradeAndToggle();
		// on the failure the activity turns the mode off through the service
		waitFor(() -> Shadows.shadowOf(m_app).peekNextStartedService() != null);
		// The fetch failure is recorded as fatal before the stop intent is handed to the service.
		assertTrue(BackgroundAudio.getSingleton().isFatalErrorOccurred());
		deliverServiceIntents();
		assertFalse(BackgroundAudio.getSingleton().isRunning());
		assertTrue(AudioStatus.getSingleton().isCurrStatusInError());
		// The activity's status line shows the same text as AudioStatus.
		assertEquals(AudioStatus.getSingleton().getStatus(), ((TextView) m_activity.findViewById(R.id.text_status)).getText().toString());
		g_camera.setAnswering(true);
		// With the camera answering again one toggle restarts playback; no second upgrade is
		// needed.
		toggle();
		waitFor(() -> g_iPeak > 4000);
		assertTrue(BackgroundAudio.getSingleton().isRunning());
	}
}
