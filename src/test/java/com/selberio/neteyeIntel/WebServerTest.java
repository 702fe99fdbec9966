/*
 * Robolectric tests for the app's built-in web server, exercised over real HTTP on loopback. One
 * StandInCamera with login admin/secret serves the whole class. Before each test, startApp picks a
 * free port, saves web server settings with a viewer login and an admin login, adds one camera
 * pointing at that StandInCamera, buys the upgrade through the billing test purchase and opens
 * MatrixViewActivity, then waits for the root page to answer. The helpers open, status, body and
 * text build optionally Basic-authenticated requests. stopApp shuts the server down and clears the
 * upgrade so the next test starts it again.
 */
package com.selberio.neteyeIntel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;

import com.obmetra.inappbilling.OneTimeUpgradeActivity;
import com.obmetra.inappbilling.OneTimeUpgradeTracker;
import com.obmetra.inappbilling.googleV3.I9bH3lp3r;
import com.obmetra.standin.StandInCamera;
import com.obmetra.webcamdatabase.CameraRow;
import com.obmetra.webcamdatabase.WebCamCamerasDb;
import com.selberio.neteyeIntel.webserver.DelayedStopController;
import com.selberio.neteyeIntel.webserver.IpCamWebServerSingleton;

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
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class WebServerTest {
	/**
	 * Shared by every test; its request log shows which commands the app sent to the camera.
	 */
	static StandInCamera g_camera;
	int m_iPort;
	int m_iCamId;
	ActivityController<MatrixViewActivity> m_matrix;

	@BeforeClass
	public static void startCamera() throws Exception {
		g_camera = new StandInCamera(0, "admin", "secret").start();
	}

	@AfterClass
	public static void stopCamera() {
		g_camera.stop();
	}

	@Before
	public void startApp() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Binding port 0 lets the system choose a free loopback port; the socket is closed again
		// so the web server can bind that port.
		try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			m_iPort = s.getLocalPort();
		}
		SharedPreferences prefs = app.getSharedPreferences(Settings.SHARED_PREFS_NAME, 0);
		Settings settings = Settings.createFromSharedPreferences(prefs);
		settings.setEnableWebServer(true);
		settings.setWebServerIp("127.0.0.1");
		settings.setWebServerPort(m_iPort);
		settings.setWebServerViewerName("viewer");
		settings.setWebServerViewerPwd("vpass");
		settings.setWebServerAdminName("boss");
		settings.setWebServerAdminPwd("apass");
		settings.saveToSharedPreferences(prefs);

		m_iCamId = addCamera("Front door", "Axis IP Camera");

		// the upgrade bought through the billing stand-in, found by the app's upgrade screen
		I9bH3lp3r.setTestPurchase("full_upgrade_0002");
		WebCamViewerActivity launcher = Robolectric.buildActivity(WebCamViewerActivity.class).setup().get();
		Robolectric.buildActivity(OneTimeUpgradeActivity.class, UpgradeUtils.createInAppIntent(launcher, null, "", "", null)).setup();
		ShadowLooper.idleMainLooper();
		// Checked here because without the upgrade the server answers admin requests with the
		// determine_type_upgrade text, as the refusal test shows.
		assertTrue(UpgradeUtils.isUpgraded(app));

		// the launcher's one-time init read these settings in a fresh process; static state outlives a test here
		DelayedStopController.reinitialize(app);
		m_matrix = Robolectric.buildActivity(MatrixViewActivity.class).setup();
		// status returns -1 while connecting fails, so the wait ends at the first HTTP response of
		// any code.
		waitFor(() -> status("/", null, null) > 0);
	}

	@After
	public void stopApp() {
		// Destroying the view, disabling the server in DelayedStopController and stopping the
		// singleton free the port; the upgrade is cleared as well.
		m_matrix.pause().stop().destroy();
		DelayedStopController.setEnableWebServer(false);
		IpCamWebServerSingleton.stopServer();
		I9bH3lp3r.setTestPurchase(null);
		OneTimeUpgradeTracker.getSingleton(RuntimeEnvironment.getApplication()).setUpgraded(false);
	}

	/** a camera of the given type on the stand-in camera */
	static int addCamera(String strName, String strType) {
		WebCamCamerasDb db = new WebCamCamerasDb(RuntimeEnvironment.getApplication());
		db.open();
		CameraRow row = new CameraRow();
		row.name = strName;
		row.type = strType;
		row.url = "http://127.0.0.1:" + g_camera.getPort();
		row.username = "admin";
		row.password = "secret";
		row.camInstance = "1";
		row.enabled = "true";
		// createRow returns a long, which is narrowed to int because the id is only used in URLs
		// and comparisons.
		int output = (int) db.createRow(row);
		db.close();
		return output;
	}

	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Unlike the waitFor in UpgradeTest, this one fails with "timed out" inside the loop once
		// 10000 ms pass, and it sleeps 50 ms per round.
		for (long lEnd = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(50)) {
			assertTrue("timed out", System.currentTimeMillis() < lEnd);
			ShadowLooper.idleMainLooper();
		}
	}

	HttpURLConnection open(String strPath, String strUser, String strPwd) throws IOException {
		HttpURLConnection output = (HttpURLConnection) new URL("http://127.0.0.1:" + m_iPort + strPath).openConnection();
		if (strUser != null)
			output.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString((strUser + ":" + strPwd).getBytes(StandardCharsets.UTF_8)));
		return output;
	}

	/**
	 * Maps any connection failure to -1, for example before the server is listening.
	 */
	int status(String strPath, String strUser, String strPwd) {
		try {
			return open(strPath, strUser, strPwd).getResponseCode();
		} catch (IOException e) {
			return -1;
		}
	}

	byte[] body(String strPath, String strUser, String strPwd) throws IOException {
		HttpURLConnection c = open(strPath, strUser, strPwd);
		// Asserts 200 before reading, so an error status fails here and reports its code.
		assertEquals(200, c.getResponseCode());
		try (InputStream is = c.getInputStream()) {
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			// InputStream.transferTo requires Java 9 or later.
			is.transferTo(output);
			return output.toByteArray();
		}
	}

	String text(String strPath, String strUser, String strPwd) throws IOException {
		return new String(body(strPath, strUser, strPwd), StandardCharsets.UTF_8);
	}

	@Test
	public void lastFrameJpgIsTheCamerasFrame() throws Exception {
		String strPath = "/v1/stream/last_frame.jpg?id=" + m_iCamId;
		// Polls until the endpoint answers with image/jpeg, then fetches once more and checks that
		// BitmapFactory can decode the bytes.
		waitFor(() -> {
			try {
				HttpURLConnection c = open(strPath, "viewer", "vpass");
				boolean bJpeg = "image/jpeg".equals(c.getContentType());
				c.disconnect();
				return bJpeg;
			} catch (IOException e) {
				return false;
			}
		});
		byte[] jpeg = body(strPath, "viewer", "vpass");
		assertNotNull(BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length));
	}

	@Test
	public void getsetListsTheCameraDatabase() throws Exception {
		// Requires the admin login; the camera_db.* key lists camera names as a bracketed, quoted
		// array.
		String strList = text("/v1/cgi/getset.cgi?action=get&key=camera_db.*", "boss", "apass");
		assertTrue(strList, strList.contains("camera_db.list_all_cameras : [\"Front door\"]"));
	}

	@Test
	public void wrongLoginViewerControlAndNoUpgradeAreRefused() throws Exception {
		HttpURLConnection c = open("/v1/cgi/getset.cgi?action=get&key=camera_db.*", "boss", "wrong");
		// A wrong admin password gets 401 with a WWW-Authenticate challenge; a wrong viewer
		// password and a viewer attempting a camera_control set are refused the same way.
		assertEquals(401, c.getResponseCode());
		assertNotNull(c.getHeaderField("WWW-Authenticate"));
		assertEquals(401, status("/v1/stream/last_frame.jpg?id=" + m_iCamId, "viewer", "wrong"));
		assertEquals(401, status("/v1/cgi/getset.cgi?action=set&key=camera_control.relay&value=1&camId=" + m_iCamId, "viewer", "vpass"));

		// Clearing the upgrade mid-test still yields 200, because text asserts it, but the body
		// becomes the determine_type_upgrade string.
		OneTimeUpgradeTracker.getSingleton(RuntimeEnvironment.getApplication()).setUpgraded(false);
		String strList = text("/v1/cgi/getset.cgi?action=get&key=camera_db.*", "boss", "apass");
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.determine_type_upgrade), strList);
	}

	@Test
	public void rootLeadsToMatrixViewPageFilledFromItsTemplate() throws Exception {
		// The root page needs no login; its first href is followed after unescaping &amp;.
		Matcher link = Pattern.compile("href=\"([^\"]+)\"").matcher(text("/", null, null));
		assertTrue(link.find());
		String strPage = text(link.group(1).replace("&amp;", "&"), "viewer", "vpass");
		// Cell 0 must show the camera's mjpg stream and name, and no template marker such as ${ or
		// $BeginBlock may remain.
		assertTrue(strPage, strPage.contains("var cellIds = [0,];"));
		assertTrue(strPage, strPage.contains("<img id=\"cell0\" src=\"/v1/stream/last_frame.mjpg?id=" + m_iCamId + "\" alt=\"Front door\""));
		assertFalse(strPage, strPage.contains("${") || strPage.contains("$BeginBlock"));
		// Static images are served without a login.
		assertEquals(200, status("/images/Loading.gif", null, null));
	}

	@Test
	public void adminRelayAndPresetReachTheCamera() throws Exception {
		String strSet = "/v1/cgi/getset.cgi?action=set&camId=" + m_iCamId + "&key=camera_control.";
		// Each set answers "{ result : 1 }"; for this camera type, relay 1 reaches the camera as
		// output.cgi?action=1:/ and preset 3 as gotoserverpresetno=3.
		assertEquals("{ result : 1 }", text(strSet + "relay&value=1", "boss", "apass"));
		assertEquals("{ result : 1 }", text(strSet + "preset&value=3", "boss", "apass"));
		// The commands reach the camera asynchronously, so the request log is polled.
		waitFor(() -> g_camera.getRequestLines().toString().contains("/axis-cgi/io/output.cgi?action=1:/")
				&& g_camera.getRequestLines().toString().contains("/axis-cgi/com/ptz.cgi?gotoserverpresetno=3"));
	}

	@Test
	public void presetOnFoscamShownInMatrixViewReachesItsCamera() throws Exception {
		// A second camera of a different type; pausing and resuming the view makes it pick up the
		// new row.
		int iFoscamId = addCamera("Garage", "Foscam FI8904W");
		m_matrix.pause().resume();
		// the frame thread's driver has learnt the camera's URL root once it streams
		waitFor(() -> g_camera.getRequestLines().toString().contains("/videostream.cgi"));
		assertEquals("{ result : 1 }", text("/v1/cgi/getset.cgi?action=set&camId=" + iFoscamId + "&key=camera_control.preset&value=3", "boss", "apass"));
		// For this type, preset value 3 reaches the camera as decoder_control.cgi?command=35.
		waitFor(() -> g_camera.getRequestLines().toString().contains("/decoder_control.cgi?command=35"));
	}
}
