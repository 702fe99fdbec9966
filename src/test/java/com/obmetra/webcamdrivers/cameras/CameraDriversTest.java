package com.obmetra.webcamdrivers.cameras;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;

import com.obmetra.standin.StandInCamera;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.impl.CameraGenericUrlImage;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CameraDriversTest {
	static StandInCamera g_camera;

	@BeforeClass
	public static void startCamera() throws Exception {
		// create always passes the user name admin, so only its password argument decides whether
		// a login matches, which wrongPasswordGivesNoFrame relies on.
		g_camera = new StandInCamera(0, "admin", "secret").start();
	}

	@AfterClass
	public static void stopCamera() {
		g_camera.stop();
	}

	static String root() {
		// The port is read back from the running server rather than fixed, so this URL is valid
		// only after startCamera.
		return "http://127.0.0.1:" + g_camera.getPort();
	}

	static CameraInterface create(String strMakeModel, String strUrl, String strPassword) {
		Context ctx = RuntimeEnvironment.getApplication();
		return CameraFactory.getSingleton().createCamera(ctx, strMakeModel, strUrl, "admin", strPassword, "1");
	}

	@Test
	public void genericUrlGetsFramesFromStillAndMjpegUrls() {
		Bitmap still = create(CameraGenericUrlImage.CAMERA_MAKE_MODEL, root() + "/image.jpg", "secret").getBitmap(640, 480, true);
		assertNotNull(still);
		CameraInterface stream = create(CameraGenericUrlImage.CAMERA_MAKE_MODEL, root() + "/video.mjpg", "secret");
		assertNotNull(stream.getBitmap(640, 480, true));
		// A second read from the same MJPEG driver checks that frames keep coming after the first
		// one.
		assertNotNull(stream.getBitmap(640, 480, true));
		stream.lostFocus();
	}

	@Test
	public void axisGetsFrameAndPansLeft() {
		CameraInterface axis = create("Axis IP Camera", root(), "secret");
		assertNotNull(axis.getBitmap(640, 480, true));
		assertTrue(axis.panKeyDown(PanDirection.Left));
		assertTrue(g_camera.getRequestLines().toString().contains("/axis-cgi/com/ptz.cgi?move=left"));
	}

	@Test
	public void trendNetRelaySwitchesOff() {
		assertTrue(create("TRENDnet TV-IP301 Series", root(), "secret").setRelay(0, false));
		assertTrue(g_camera.getRequestLines().toString().contains("/goform/devact?f_devno=2&f_devact=0&m=3"));
	}

	@Test
	public void wisonIrisOpenSendsIrisOpen() {
		create("WS-A5P201", root(), "secret").extraButtonKeyDown(ExtraButtons.EXTRA_LABEL.IRIS_INCR);
		assertTrue(g_camera.getRequestLines().toString().contains("/vb.htm?setptz=ff010200000003"));
	}

	@Test
	public void synologyLogoutOfClosingViewReachesCameraAndLeavesCancellingOn() {
		CameraInterface synology = create("Synology Surveillance Station", root(), "secret");
		// Seeding the session key and path prefix lets logout build its URL without logging in
		// first; the expected path below is this prefix plus /cgi/logout.cgi.
		HostInfo hi = HostInfo.getHostInfo(root(), synology.getClass());
		hi._strSessionKey = "id=1";
		hi._miscString = "/webman/3rdparty/SurveillanceStation";
		// The thread is marked interrupted before logout, yet the request must still reach the
		// server and the cancelled state must survive the call.
		Thread.currentThread().interrupt();
		try {
			synology.logout();
			assertTrue(WebCamUtils.isThreadCancelled());
		} finally {
			// Clears the interrupt flag so it cannot leak into later tests on the same thread.
			Thread.interrupted();
		}
		assertTrue(g_camera.getRequestLines().toString().contains("/webman/3rdparty/SurveillanceStation/cgi/logout.cgi"));
	}

	@Test
	public void wrongPasswordGivesNoFrame() {
		assertNull(create(CameraGenericUrlImage.CAMERA_MAKE_MODEL, root() + "/image.jpg", "wrong").getBitmap(640, 480, true));
	}

	@Test
	public void everyRegisteredMakeModelCanBeCreated() {
		CameraFactory factory = CameraFactory.getSingleton();
		StringBuilder failed = new StringBuilder();
		int iCount = 0;
		// Walks both make/model lists so that every registered entry is tried.
		for (boolean bWebCams : new boolean[] { false, true }) {
			for (String strMakeModel : factory.getCameraMakeModels(bWebCams)) {
				iCount++;
				// as the camera editor saves them: empty login fields are empty strings
				if (factory.createCamera(RuntimeEnvironment.getApplication(), strMakeModel, root(), "", "", "1") == null) {
					failed.append(strMakeModel).append('\n');
				}
			}
		}
		assertTrue(failed.toString(), failed.length() == 0);
		// Guards against the lists coming back nearly empty and the test passing trivially.
		assertTrue(iCount > 1000);
	}
}
