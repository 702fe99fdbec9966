package com.selberio.neteyeIntel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.obmetra.DriverCommonUi.MatrixView;
import com.obmetra.WebCamViewerCommon.BaseActivity;
import com.obmetra.standin.StandInCamera;
import com.obmetra.webcamdatabase.CameraRow;
import com.obmetra.webcamdatabase.WebCamCamerasDb;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.selberio.neteyeIntel.background.BackgroundService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class CameraViewsTest {
	/**
	 * Index i is stored under the name "Cam" + (i + 1), so m_cams[1] is "Cam2", the camera the tap
	 * tests pick.
	 */
	final StandInCamera[] m_cams = new StandInCamera[2];
	/**
	 * Filled by open in opening order, so index 0 is the first activity a test opened.
	 */
	final List<ActivityController<?>> m_controllers = new ArrayList<>();
	/**
	 * Placeholder bitmaps that isFrame tells apart from real frames by reference.
	 */
	Bitmap m_loading, m_failed;

	@Before
	public void setUp() throws Exception {
		// Rows are written before any activity opens, so every screen lists both cameras.
		WebCamCamerasDb db = new WebCamCamerasDb(RuntimeEnvironment.getApplication()).open();
		for (int i = 0; i < m_cams.length; i++) {
			// The port actually bound is read back with getPort to build the row's URL.
			m_cams[i] = new StandInCamera(0, "admin", "secret").start();
			CameraRow row = new CameraRow();
			row.name = "Cam" + (i + 1);
			row.type = "Axis IP Camera";
			row.url = "http://127.0.0.1:" + m_cams[i].getPort();
			row.username = "admin";
			row.password = "secret";
			row.camInstance = "1";
			row.enabled = "true";
			row.setNames = "";
			row.portOverrides = "";
			db.createRow(row);
		}
		db.close();
		m_loading = LastBitmapCache.getBitmapLoading(RuntimeEnvironment.getApplication().getResources());
		m_failed = LastBitmapCache.getBitmapNotAvailable(RuntimeEnvironment.getApplication().getResources());
	}

	@After
	public void tearDown() {
		for (ActivityController<?> c : m_controllers)
			c.close();
		for (StandInCamera cam : m_cams)
			cam.stop();
		// Static hook and lock code outlive an activity, so they are reset for the next test.
		BaseActivity.setActivityHooks(null);
		WebCamViewerActivity.g_lLastLockCode = 0;
	}

	<T extends Activity> T open(Class<T> clz, Intent intent) {
		ActivityController<T> c = Robolectric.buildActivity(clz, intent);
		m_controllers.add(c);
		// setup() takes the activity through create, start and resume, as a real launch would.
		return c.setup().get();
	}

	static void waitFor(String strWhat, BooleanSupplier cond) throws Exception {
		// 200 tries with a 50 ms sleep give at least 10 seconds before the test fails.
		for (int i = 0; i < 200; i++) {
			// Runs the posted main-thread tasks so view updates land before the condition is read.
			shadowOf(Looper.getMainLooper()).idle();
			if (cond.getAsBoolean())
				return;
			Thread.sleep(50);
		}
		fail("timed out: " + strWhat);
	}

	static void touch(View v, int iAction, float x, float y) {
		v.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), iAction, x, y, 0));
	}

	boolean isFrame(Bitmap b) {
		// A real frame is any non-null bitmap other than the two placeholder instances.
		return b != null && b != m_loading && b != m_failed;
	}

	boolean logHas(int iCam, String str) {
		return m_cams[iCam].getRequestLines().toString().contains(str);
	}

	@Test
	public void matrixShowsEachCameraTakesMassPresetAndShowsFailedCamera() throws Exception {
		MatrixView mv = open(MatrixViewActivity.class, null).findViewById(R.id.matrix);
		waitFor("a frame from each camera", () -> isFrame(mv.getBitmapForCamera(0)) && isFrame(mv.getBitmapForCamera(1)));
		// One preset-recall mass action sent through the background handler must reach both
		// cameras.
		CommonHandler.CommonHandlerUtils.sendMassAction(BackgroundService.getAppActivityHandler(), CommonHandler.CommonHandlerUtils.MASS_ACTION_TYPE.PRESET_RECALL, null, 3);
		waitFor("preset 3 on both", () -> logHas(0, "ptz.cgi?gotoserverpresetno=3") && logHas(1, "ptz.cgi?gotoserverpresetno=3"));
		// Camera 1 both stops answering and shuts down, so its next fetch fails.
		m_cams[1].setAnswering(false);
		m_cams[1].stop();
		waitFor("failed state", () -> mv.getBitmapForCamera(1) == m_failed);
		// A failure in camera 1 must leave camera 0 still showing frames.
		assertTrue(isFrame(mv.getBitmapForCamera(0)));
	}

	@Test
	public void tapOpensDetailOfThatCameraWhichRefreshesPtzPresetAndSnapshot() throws Exception {
		MatrixViewActivity matrix = open(MatrixViewActivity.class, null);
		MatrixView mv = matrix.findViewById(R.id.matrix);
		waitFor("frames", () -> isFrame(mv.getBitmapForCamera(1)));
		mv.draw(new Canvas(Bitmap.createBitmap(mv.getWidth(), mv.getHeight(), Bitmap.Config.ARGB_8888)));  // the screen's draw lays out the grid
		// The cell rectangle is relative to the view and only holds after the draw above.
		Rect r = mv.getCameraRect(1);
		touch(mv, MotionEvent.ACTION_DOWN, r.centerX(), r.centerY());
		touch(mv, MotionEvent.ACTION_UP, r.centerX(), r.centerY());
		// Idling a full second lets delayed tap handling run and start the detail screen.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		Intent next = shadowOf(matrix).getNextStartedActivity();
		assertEquals(DetailViewActivity.class.getName(), next.getComponent().getClassName());
		// The matrix controller is first in the list; pausing and stopping it mirrors leaving that
		// screen.
		m_controllers.get(0).pause().stop();

		DetailViewActivity detail = open(DetailViewActivity.class, next);
		assertEquals("Cam2", ((TextView) detail.findViewById(R.id.camera_name)).getText().toString());
		ImageView iv = detail.findViewById(R.id.imageView);
		waitFor("detail frame", () -> isFrame(((BitmapDrawable) iv.getDrawable()).getBitmap()));
		Bitmap first = ((BitmapDrawable) iv.getDrawable()).getBitmap();
		// A second, different frame shows the detail view keeps refreshing, not just loading once.
		waitFor("next frame", () -> isFrame(((BitmapDrawable) iv.getDrawable()).getBitmap()) && ((BitmapDrawable) iv.getDrawable()).getBitmap() != first);

		touch(detail.findViewById(R.id.left), MotionEvent.ACTION_DOWN, 1, 1);
		touch(detail.findViewById(R.id.left), MotionEvent.ACTION_UP, 1, 1);
		waitFor("pan left", () -> logHas(1, "ptz.cgi?move=left"));
		detail.findViewById(R.id.preset_goto).performClick();
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.p2).performClick();
		waitFor("preset 2", () -> logHas(1, "ptz.cgi?gotoserverpresetno=2"));
		// Camera 0's log must hold neither command, so the detail screen talks only to Cam2.
		assertTrue(!logHas(0, "move=left") && !logHas(0, "presetno=2"));

		File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "snaps");
		// Frame on screen right before the snapshot, compared pixel by pixel with the saved file
		// below.
		Bitmap shown = ((BitmapDrawable) iv.getDrawable()).getBitmap();
		detail.findViewById(R.id.snapshot).performClick();
		AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dlg.findViewById(R.id.snapshot_path)).setText(dir.getPath());
		dlg.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		File[] files = dir.listFiles();
		// Exactly one file, named after the camera with a .jpg ending.
		assertTrue(files != null && files.length == 1 && files[0].getName().matches("Cam2_.*\\.jpg"));
		Bitmap saved = BitmapFactory.decodeFile(files[0].getPath());
		assertEquals(shown.getWidth() + "x" + shown.getHeight(), saved.getWidth() + "x" + saved.getHeight());
		int iDiffering = 0;  // the moving block and frame-number squares tell frames apart; JPEG noise stays far below 100
		for (int x = 0; x < shown.getWidth(); x++)
			for (int y = 0; y < shown.getHeight(); y++)
				iDiffering += Math.abs((shown.getPixel(x, y) & 0xff) - (saved.getPixel(x, y) & 0xff)) > 100 ? 1 : 0;
		assertTrue("pixels differing: " + iDiffering, iDiffering < 50);
	}

	/** the view, scrolled into sight where it scrolls, lies whole on the screen with a size */
	static void assertShownWhole(View v) {
		// With immediate set to true, scrolling ancestors jump at once to bring the whole view
		// into sight.
		v.requestRectangleOnScreen(new Rect(0, 0, v.getWidth(), v.getHeight()), true);
		Rect r = new Rect();
		// Views without an id are named by toString in the failure message.
		String strName = v.getId() == View.NO_ID ? v.toString() : v.getResources().getResourceEntryName(v.getId());
		// Fails when nothing is visible or when the visible part is smaller than the view, meaning
		// it is clipped.
		assertTrue(strName + " is 0 px or not whole on the screen", v.getGlobalVisibleRect(r) && r.width() == v.getWidth() && r.height() == v.getHeight());
	}

	static void assertControlsShown(View v) {
		// A hidden view's whole subtree is skipped, children included.
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof Button || v instanceof ImageButton || v instanceof Spinner || v instanceof EditText)
			assertShownWhole(v);
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			assertControlsShown(((ViewGroup) v).getChildAt(i));
	}

	/** a finger's tap through the window: it reaches only what lies on top at that point */
	static void tapAt(Window w, float x, float y) {
		// Dispatching to the decor view lets the hierarchy route the touch, so a covered control
		// never gets it.
		touch(w.getDecorView(), MotionEvent.ACTION_DOWN, x, y);
		touch(w.getDecorView(), MotionEvent.ACTION_UP, x, y);
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void tap(Window w, View v) {
		assertShownWhole(v);
		int[] xy = new int[2];
		v.getLocationInWindow(xy);
		// Taps the view's centre in window coordinates.
		tapAt(w, xy[0] + v.getWidth() / 2f, xy[1] + v.getHeight() / 2f);
	}

	@Test
	@Config(qualifiers = "w360dp-h740dp")
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void onPhoneTouchesFromStartReachEachScreenWithEveryControlShown() throws Exception {
		// A stored app password makes the launcher open the sign-in dialog first.
		RuntimeEnvironment.getApplication().getSharedPreferences(Settings.SHARED_PREFS_NAME, 0).edit().putString("appPassword", "1234").commit();
		WebCamViewerActivity launcher = open(WebCamViewerActivity.class, null);
		AlertDialog signIn = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) signIn.findViewById(R.id.password)).setText("1234");
		assertControlsShown(signIn.getWindow().getDecorView());
		tap(signIn.getWindow(), signIn.getButton(AlertDialog.BUTTON_POSITIVE));
		MatrixViewActivity matrix = open(MatrixViewActivity.class, shadowOf(launcher).getNextStartedActivity());
		MatrixView mv = matrix.findViewById(R.id.matrix);
		waitFor("frames", () -> isFrame(mv.getBitmapForCamera(1)));
		assertControlsShown(matrix.getWindow().getDecorView());
		mv.draw(new Canvas(Bitmap.createBitmap(mv.getWidth(), mv.getHeight(), Bitmap.Config.ARGB_8888)));
		Rect r = mv.getCameraRect(1);
		int[] xy = new int[2];
		mv.getLocationInWindow(xy);
		// The cell rectangle is relative to the matrix view, so the view's window offset is added.
		tapAt(matrix.getWindow(), xy[0] + r.centerX(), xy[1] + r.centerY());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

		DetailViewActivity detail = open(DetailViewActivity.class, shadowOf(matrix).getNextStartedActivity());
		assertControlsShown(detail.getWindow().getDecorView());
		tap(detail.getWindow(), detail.findViewById(R.id.preset_goto));
		AlertDialog presets = ShadowAlertDialog.getLatestAlertDialog();
		assertControlsShown(presets.getWindow().getDecorView());
		// Preset 20 may lie out of sight; tap scrolls it into view before checking and tapping.
		tap(presets.getWindow(), presets.findViewById(R.id.p20));
		waitFor("preset 20", () -> logHas(1, "ptz.cgi?gotoserverpresetno=20"));

		// The overflow button is tapped like a finger, then the menu item is picked through the
		// shadow.
		tap(matrix.getWindow(), matrix.findViewById(R.id.menubutton));
		shadowOf(matrix).clickMenuItem(R.id.manage_cameras);
		CamerasActivity cameras = open(CamerasActivity.class, shadowOf(matrix).getNextStartedActivity());
		assertControlsShown(cameras.getWindow().getDecorView());
		tap(cameras.getWindow(), cameras.findViewById(R.id.btnAdd));
		// The add button must start the edit screen, whose controls must all show whole too.
		assertControlsShown(open(EditCameraActivity.class, shadowOf(cameras).getNextStartedActivity()).getWindow().getDecorView());
		tap(cameras.getWindow(), cameras.findViewById(R.id.menubutton));
		shadowOf(cameras).clickMenuItem(R.id.app_settings);
		assertControlsShown(open(SettingsActivity.class, shadowOf(cameras).getNextStartedActivity()).getWindow().getDecorView());
	}
}
