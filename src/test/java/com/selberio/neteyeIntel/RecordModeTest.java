/*
 * Runs record mode end to end under Robolectric against a local StandInCamera without a login:
 * buying the upgrade through the screen the refused record button opens, starting and stopping
 * RecordService, the folder layout of written frames, the licence double check halting frames,
 * motion markers found by playback, AVI and GIF export, and refusal when unpaid. setUp points the
 * record path at a fresh temporary folder through the record settings screen and stores one
 * generic-URL camera. Frames on disk, found by frames(), are how most tests see recording
 * progress.
 */
package com.selberio.neteyeIntel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.Spinner;
import android.widget.TextView;

import com.obmetra.common.ThreadUtils;
import com.obmetra.common.Ptr;
import com.obmetra.inappbilling.OneTimeUpgradeActivity;
import com.obmetra.inappbilling.OneTimeUpgradeTracker;
import com.obmetra.inappbilling.googleV3.I9bH3lp3r;
import com.obmetra.motiondetection.MotionDetection;
import com.obmetra.recreation.RecreationManager;
import com.obmetra.standin.StandInCamera;
import com.obmetra.webcamdatabase.CameraRow;
import com.obmetra.webcamdatabase.WebCamCamerasDb;
import com.obmetra.webcamdrivers.cameras.impl.CameraGenericUrlImage;
import com.selberio.neteyeIntel.background.BackgroundRecord;
import com.selberio.neteyeIntel.background.MotionEventMarkers;
import com.selberio.neteyeIntel.background.RecordService;
import com.selberio.neteyeIntel.background.RecordStatus;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

@RunWith(RobolectricTestRunner.class)
public class RecordModeTest {
	/**
	 * Purchase id the test billing returns in startRecording.
	 */
	static final String SKU = "full_upgrade_0002";
	static StandInCamera g_camera;
	Application m_app;
	String m_strRecordPath;
	CameraRow m_row;
	ActivityController<RecordViewActivity> m_viewController;
	RecordViewActivity m_view;
	ServiceController<RecordService> m_service;

	@BeforeClass
	public static void startCamera() throws Exception {
		// null user and password: the camera serves without a login, matching the row's empty
		// fields.
		g_camera = new StandInCamera(0, null, null).start();
	}

	@AfterClass
	public static void stopCamera() {
		g_camera.stop();
	}

	@Before
	public void setUp() throws Exception {
		m_app = RuntimeEnvironment.getApplication();
		// A fresh temporary folder per test, so frame counts start at zero; the Record folder
		// inside it is not created here.
		m_strRecordPath = Files.createTempDirectory("record").toString() + "/Record";
		// a device with 2 GB free
		ShadowStatFs.registerStats(m_strRecordPath, 1000000, 500000, 500000);
		RecordSettingsActivity settings = Robolectric.buildActivity(RecordSettingsActivity.class).setup().get();
		((TextView) settings.findViewById(R.id.txtRecordPath)).setText(m_strRecordPath);
		// Back saves the path, so the record service writes under it.
		settings.findViewById(R.id.back).performClick();
		m_row = new CameraRow();
		m_row.name = "Front door";
		m_row.type = CameraGenericUrlImage.CAMERA_MAKE_MODEL;
		m_row.url = "http://127.0.0.1:" + g_camera.getPort() + "/image.jpg";
		m_row.username = "";
		m_row.password = "";
		WebCamCamerasDb db = new WebCamCamerasDb(m_app).open();
		db.createRow(m_row);
		db.close();
		// installed from the store: the upgrade offer goes to in-app billing
		m_app.getPackageManager().setInstallerPackageName(m_app.getPackageName(), "com.android.vending");
		// The controller is kept so tearDown can take the activity through pause, stop and
		// destroy.
		m_viewController = Robolectric.buildActivity(RecordViewActivity.class).setup();
		m_view = m_viewController.get();
	}

	@After
	public void tearDown() {
		// Each of these outlives the test, so all are put back before the next one.
		m_viewController.pause().stop().destroy();
		BackgroundRecord.getSingleton().stopRecordMode();
		I9bH3lp3r.setTestPurchase(null);
		OneTimeUpgradeTracker.getSingleton(m_app).setUpgraded(false);
		RecreationManager.setFailedDoubleCheck(false);
		RecreationManager._rec = true;
	}

	static void waitFor(BooleanSupplier cond, long lMillis) {
		// Like the other waitFor helpers but with a timeout chosen per call; the last assert fails
		// on timeout.
		long lEnd = System.currentTimeMillis() + lMillis;
		while (!cond.getAsBoolean() && System.currentTimeMillis() < lEnd) {
			ShadowLooper.idleMainLooper();
			ThreadUtils.sleep(20);
		}
		assertTrue(cond.getAsBoolean());
	}

	List<File> frames() {
		List<File> output = new ArrayList<File>();
		collect(new File(m_strRecordPath), output);
		// Sorted by path; folder and file names are fixed-width digit fields, so get(0) is the
		// frame whose path sorts first.
		Collections.sort(output);
		return output;
	}

	static void collect(File f, List<File> output) {
		// listFiles gives null for a folder that does not exist yet, which yields no frames.
		File[] files = f.listFiles();
		if (files != null) {
			for (File c : files) {
				if (c.isDirectory()) {
					collect(c, output);
				} else if (c.getName().endsWith(".jpg")) {
					output.add(c);
				}
			}
		}
	}

	// buys the upgrade on the screen the refused record button offers, then starts the service it asks for
	void startRecording() {
		// The purchase is set first, but the first click is still refused: it only opens the
		// upgrade screen.
		I9bH3lp3r.setTestPurchase(SKU);
		m_view.findViewById(R.id.rec).performClick();
		// Building that screen restores the purchase, after which isUpgraded holds.
		Robolectric.buildActivity(OneTimeUpgradeActivity.class, shadowOf(m_view).getNextStartedActivity()).setup();
		ShadowLooper.idleMainLooper();
		assertTrue(UpgradeUtils.isUpgraded(m_app));
		m_view.findViewById(R.id.rec).performClick();
		Intent start = shadowOf(m_app).getNextStartedService();
		assertEquals(RecordService.ACTION_START_SERVICE, start.getAction());
		// Start id 1; stopRecording delivers its stop with id 2.
		m_service = Robolectric.buildService(RecordService.class, start).create().startCommand(0, 1);
	}

	void stopRecording() {
		m_view.findViewById(R.id.rec).performClick();
		Intent stop = shadowOf(m_app).getNextStartedService();
		assertEquals(RecordService.ACTION_STOP_SERVICE, stop.getAction());
		m_service.withIntent(stop).startCommand(0, 2);
		// The singleton stops at once, while the status text arrives later and is polled for.
		assertFalse(BackgroundRecord.getSingleton().isRunning());
		waitFor(() -> "Stopped Record Mode.".equals(RecordStatus.getSingleton(m_app).getStatus()), 10000);
	}

	@Test
	public void recordModeWritesCameraFramesInRecordLayoutAndStops() {
		startRecording();
		waitFor(() -> frames().size() >= 2, 10000);
		stopRecording();
		assertTrue(shadowOf(m_service.get()).isStoppedBySelf());
		// The camera folder is the name with its space replaced and the row id appended, e.g.
		// Front_door_1 for id 1.
		String strCamDir = "Front_door_" + m_row._id;
		File frame = frames().get(0);
		String strRelative = frame.getPath().substring(m_strRecordPath.length());
		// Expected layout under the record path: four, two and two digits, then two and two, then
		// the camera folder, then a file of 8, 6 and 4 digits with the camera folder appended.
		assertTrue(strRelative, strRelative.matches("/\\d{4}_\\d\\d_\\d\\d/\\d\\d_\\d\\d/" + strCamDir + "/\\d{8}_\\d{6}_\\d{4}_" + strCamDir + "\\.jpg"));
		Bitmap b = BitmapFactory.decodeFile(frame.getPath());
		// The frame is stored at the size the server delivers, 320 x 240.
		assertEquals(320, b.getWidth());
		assertEquals(240, b.getHeight());
	}

	@Test
	public void failedLicenceDoubleCheckStopsFramesOfRunningRecordMode() {
		startRecording();
		waitFor(() -> frames().size() >= 2, 10000);
		// as UpgradeUtils.isUpgraded's double check does when the licence server answers Fail
		RecreationManager.setFailedDoubleCheck(true);
		// Half a second lets a frame already in progress land before the count is taken.
		ThreadUtils.sleep(500);
		int iFrames = frames().size();
		ThreadUtils.sleep(3000);
		// No frame is added in the next 3 s, yet record mode itself keeps running.
		assertEquals(iFrames, frames().size());
		assertTrue(BackgroundRecord.getSingleton().isRunning());
	}

	@Test
	public void motionAddsEventMarkerThatPlaybackFinds() {
		startRecording();
		Ptr<MotionDetection> pMd = new Ptr<MotionDetection>();
		// Polls until the record loop has a motion detector for this camera, returned through pMd.
		waitFor(() -> BackgroundRecord.getSingleton().getCameraInstanceAndMd(m_row._id, null, pMd) && pMd.get() != null, 10000);
		// the detector learns the scene over 64 checks, made at most every 300 ms: check every frame instead
		pMd.get().setMinMotionDetectionRateMillis(0);
		// Waits up to 20 s for the first marker to be written under the record path.
		waitFor(() -> MotionEventMarkers.getMotionEventMarkers(m_strRecordPath).length > 0, 20000);
		stopRecording();
		String strMarker = MotionEventMarkers.getMotionEventMarkers(m_strRecordPath)[0];
		PlaybackActivity playback = Robolectric.buildActivity(PlaybackActivity.class).setup().get();
		playback.findViewById(R.id.btnRecent).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The first entry of the Recent dialog must open the frame that the marker names.
		shadowOf(dialog).clickOnItem(0);
		assertEquals(new File(MotionEventMarkers.getFramePathFromMotionEventMarker(m_strRecordPath, strMarker)), playback.m_tracker.getCurrentImageFile());
	}

	@Test
	public void exportWritesAviAndGifOfRecordedSpan() throws Exception {
		startRecording();
		// Four frames before stopping; the count is taken after stopping, when no more are added.
		waitFor(() -> frames().size() >= 4, 10000);
		stopRecording();
		PlaybackActivity playback = Robolectric.buildActivity(PlaybackActivity.class).setup().get();
		int iFrames = frames().size();
		playback.onOptionsItemSelected(new RoboMenuItem(R.id.convert_to_video));
		ConvertToVideoFileActivity convert = Robolectric.buildActivity(ConvertToVideoFileActivity.class, shadowOf(playback).getNextStartedActivity()).setup().get();
		// Exports go next to the Record folder, not inside it, so exported files stay out of the
		// recording tree.
		String strExportDir = new File(m_strRecordPath).getParent() + "/export";
		((TextView) convert.findViewById(R.id.exportPath)).setText(strExportDir);
		// The file name the screen proposes; both exports use it with their own extension.
		String strName = ((TextView) convert.findViewById(R.id.exportFile)).getText().toString();
		TextView status = (TextView) convert.findViewById(R.id.txtStatus);

		convert.findViewById(R.id.btnExport).performClick();
		waitFor(() -> status.getText().toString().startsWith("Export completed"), 20000);
		ByteBuffer avi = ByteBuffer.wrap(Files.readAllBytes(new File(strExportDir, strName + ".avi").toPath())).order(ByteOrder.LITTLE_ENDIAN);
		assertEquals("RIFF", new String(avi.array(), 0, 4));
		assertEquals("AVI ", new String(avi.array(), 8, 4));
		// ISO-8859-1 maps each byte to one char, so the found index is also the byte offset.
		int iAvih = new String(avi.array(), "ISO-8859-1").indexOf("avih");
		// Same avih layout as in AviWriterTest: 8-byte chunk header, then the frame count 16 bytes
		// in; it must cover every recorded frame.
		assertTrue(avi.getInt(iAvih + 8 + 16) >= iFrames);

		((Spinner) convert.findViewById(R.id.exportFormat)).setSelection(1);
		ShadowLooper.idleMainLooper();
		// Cleared so the wait below sees this export finish, not the AVI's earlier message.
		status.setText("");
		convert.findViewById(R.id.btnExport).performClick();
		waitFor(() -> status.getText().toString().startsWith("Export completed"), 20000);
		File gif = new File(strExportDir, strName + ".gif");
		assertEquals("GIF89a", new String(Files.readAllBytes(gif.toPath()), 0, 6));
		ImageInputStream in = ImageIO.createImageInputStream(gif);
		ImageReader reader = ImageIO.getImageReaders(in).next();
		reader.setInput(in);
		// Passing true makes the reader count all GIF frames, one per recorded frame.
		assertEquals(iFrames, reader.getNumImages(true));
	}

	@Test
	public void unpaidRecordModeIsRefused() {
		m_view.findViewById(R.id.rec).performClick();
		assertNull(shadowOf(m_app).getNextStartedService());
		// The default is true, so false here means record mode was explicitly stored as off.
		assertFalse(m_app.getSharedPreferences("SharedPrefs", 0).getBoolean("recordMode", true));
		// the upgrade screen it offers finds no purchase: still refused
		Intent upgrade = shadowOf(m_view).getNextStartedActivity();
		assertEquals(OneTimeUpgradeActivity.class.getName(), upgrade.getComponent().getClassName());
		// No purchase was set in this test, so the upgrade screen restores nothing.
		Robolectric.buildActivity(OneTimeUpgradeActivity.class, upgrade).setup();
		ShadowLooper.idleMainLooper();
		m_view.findViewById(R.id.rec).performClick();
		assertNull(shadowOf(m_app).getNextStartedService());
		assertFalse(BackgroundRecord.getSingleton().isRunning());
	}
}
