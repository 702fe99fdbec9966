/*
 * Runs the app's screens under Robolectric against a local StandInCamera server: launcher routing,
 * help and change log, adding, reopening and saving cameras, the enable box, type detection, XML
 * import and export, settings, and the app password. Screens are chained as the app starts them:
 * next() takes the intent the last screen started and builds that activity. Background work is
 * awaited with waitFor, which also runs the main looper so results posted to the main thread are
 * delivered. Cameras go into the database directly or through the editor, and dbRows() reads them
 * back.
 */
package com.selberio.neteyeIntel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obmetra.WebCamViewerCommon.BaseActivity;
import com.obmetra.standin.StandInCamera;
import com.obmetra.webcamdatabase.CameraRow;
import com.obmetra.webcamdatabase.WebCamCamerasDb;
import com.obmetra.webcamdatabase.WebCamCamerasDbCache;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AppStartAndCamerasTest {
	static StandInCamera g_camera;

	@BeforeClass
	public static void startCamera() throws Exception {
		g_camera = new StandInCamera(0, "admin", "secret").start();
	}

	@AfterClass
	public static void stopCamera() {
		g_camera.stop();
	}

	@Before
	public void clearCameraCache() {
		WebCamCamerasDbCache.clearCache();
	}

	@After
	public void resetStatics() {
		WebCamViewerActivity.g_lLastLockCode = 0;
		AppWideActivityUtils.g_activityHooks = null;
		BaseActivity.setActivityHooks(null);
	}

	static String root() {
		return "http://127.0.0.1:" + g_camera.getPort();
	}

	static void waitFor(BooleanSupplier done) {
		// Polls for up to 20 s; each round runs due main-looper tasks, so results that background
		// threads post to the main thread are delivered, then parks 10 ms.
		for (long lEnd = System.currentTimeMillis() + 20000; !done.getAsBoolean(); ) {
			assertTrue("timed out", System.currentTimeMillis() < lEnd);
			ShadowLooper.idleMainLooper();
			LockSupport.parkNanos(10000000);
		}
	}

	/** builds the activity that the given one started last */
	static <T extends Activity> T next(Activity from, Class<T> expected) {
		// getNextStartedActivity removes the intent it returns, so each call consumes one start.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull(intent);
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		// setup() runs create, start and resume, so the screen is live when returned.
		return Robolectric.buildActivity(expected, intent).setup().get();
	}

	static List<CameraRow> dbRows() {
		WebCamCamerasDb db = new WebCamCamerasDb(RuntimeEnvironment.getApplication());
		db.open();
		List<CameraRow> output = db.fetchAllRows(false);
		db.close();
		return output;
	}

	static CameraRow addRow(String strName) {
		// Written straight to the database, bypassing the editor; the type string is used as
		// given.
		CameraRow output = new CameraRow();
		output.name = strName;
		output.type = " Generic URL (e.g. http://x.com/image.jpg)";
		output.url = root() + "/image.jpg";
		output.enabled = "true";
		WebCamCamerasDb db = new WebCamCamerasDb(RuntimeEnvironment.getApplication());
		db.open();
		db.createRow(output);
		db.close();
		return output;
	}

	static EditCameraActivity editNewCamera(String strUrl) {
		// Starts from the camera list's Add button so the editor opens as a user reaches it, then
		// fills the address and the login the server accepts.
		CamerasActivity cameras = Robolectric.buildActivity(CamerasActivity.class).setup().get();
		cameras.findViewById(R.id.btnAdd).performClick();
		EditCameraActivity output = next(cameras, EditCameraActivity.class);
		((EditText) output.findViewById(R.id.url)).setText(strUrl);
		((EditText) output.findViewById(R.id.username)).setText("admin");
		((EditText) output.findViewById(R.id.password)).setText("secret");
		return output;
	}

	static String latestDialogMessage() {
		AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
		// Progress dialogs are skipped, so null means no result dialog has appeared yet; waitFor
		// relies on that.
		return dlg == null || dlg instanceof ProgressDialog ? null : shadowOf(dlg).getMessage().toString();
	}

	static void enterAppPassword(String strPassword) {
		AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dlg.findViewById(R.id.password)).setText(strPassword);
		// OK is pressed and the looper run so the dialog's handler has acted before the caller
		// checks.
		dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	// also the README's start command: opens the app and prints the screen it lands on
	@Test
	public void startWithEmptyDatabaseLandsOnCameraList() {
		WebCamViewerActivity launcher = Robolectric.buildActivity(WebCamViewerActivity.class).setup().get();
		CamerasActivity cameras = next(launcher, CamerasActivity.class);
		System.out.println("NetEye started on " + cameras.getClass().getSimpleName() + ", cameras listed: " + cameras.getListAdapter().getCount());
		// With no cameras the launcher forwards to the list and finishes.
		assertTrue(launcher.isFinishing());
		assertEquals(0, cameras.getListAdapter().getCount());
	}

	@Test
	public void launcherOpensMatrixForEnabledCamerasAndDetailForWidgetCamera() {
		CameraRow row = addRow("Porch");
		WebCamViewerActivity launcher = Robolectric.buildActivity(WebCamViewerActivity.class).setup().get();
		// With one enabled camera and no camera id, the launcher goes to the matrix view.
		assertEquals(MatrixViewActivity.class.getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
		// An intent naming the row's id, as createIntent builds, sends it to that camera's detail
		// view instead.
		launcher = Robolectric.buildActivity(WebCamViewerActivity.class, WebCamViewerActivity.createIntent(launcher, row._id)).setup().get();
		assertEquals(DetailViewActivity.class.getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void helpChangesShowsChangeLogOnceThenCameraList() {
		CamerasActivity cameras = next(Robolectric.buildActivity(WebCamViewerActivity.class).setup().get(), CamerasActivity.class);
		shadowOf(cameras).clickMenuItem(R.id.help);
		WebCamHelpActivity help = next(cameras, WebCamHelpActivity.class);
		assertTrue(((TextView) help.findViewById(R.id.activityTitle)).getText().toString().endsWith("(v1.0)"));
		help.findViewById(R.id.btnChangeLog).performClick();
		// The change log button restarts the launcher, which shows the log and starts nothing
		// until OK is pressed.
		WebCamViewerActivity launcher = next(help, WebCamViewerActivity.class);
		assertTrue(latestDialogMessage(), latestDialogMessage().startsWith("NetEye 1.0"));
		assertNull(shadowOf(launcher).getNextStartedActivity());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		next(launcher, CamerasActivity.class);
		// A fresh launch goes straight to the list: the log is shown only once.
		next(Robolectric.buildActivity(WebCamViewerActivity.class).setup().get(), CamerasActivity.class);
	}

	@Test
	public void addCameraPointingAtStandIn() {
		EditCameraActivity edit = editNewCamera(root() + "/image.jpg");
		// The test runs in the background; its outcome arrives as a dialog, polled for below.
		edit.findViewById(R.id.btnTest).performClick();
		waitFor(() -> latestDialogMessage() != null);
		assertEquals(edit.getString(R.string.alert_test_succeeded), latestDialogMessage());
		BitmapDrawable preview = (BitmapDrawable) ((ImageView) edit.findViewById(R.id.preview)).getDrawable();
		// The preview holds the fetched frame, which the server serves 320 pixels wide.
		assertEquals(320, preview.getBitmap().getWidth());

		edit.findViewById(R.id.btnSave).performClick();
		CamerasActivity cameras = next(edit, CamerasActivity.class);
		List<CameraRow> rows = dbRows();
		assertEquals(1, rows.size());
		assertEquals(root() + "/image.jpg", rows.get(0).url);
		// The password is stored as typed.
		assertEquals("secret", rows.get(0).password);
		assertEquals(rows.get(0).name, ((CameraRow) cameras.getListAdapter().getItem(0)).name);
	}

	/** opens the saved camera at the given list position in the editor, as a tap on its row does */
	static EditCameraActivity reopen(int iPosition) {
		CamerasActivity cameras = Robolectric.buildActivity(CamerasActivity.class).setup().get();
		shadowOf(cameras.getListView()).performItemClick(iPosition);
		EditCameraActivity output = next(cameras, EditCameraActivity.class);
		// Runs what the editor posted while starting, so its fields hold the loaded camera before
		// they are read.
		ShadowLooper.idleMainLooper();
		return output;
	}

	@Test
	public void savedCamerasReopenWithTheirOwnAddress() {
		// Two cameras saved in order; the first keeps its query string through reopen and save.
		for (String strPath : new String[] {"/image.jpg?door=side", "/snapshot.jpg"}) {
			EditCameraActivity edit = editNewCamera(root() + strPath);
			edit.findViewById(R.id.btnSave).performClick();
		}
		EditCameraActivity edit = reopen(0);
		assertEquals(root() + "/image.jpg?door=side", ((EditText) edit.findViewById(R.id.url)).getText().toString());
		edit.findViewById(R.id.btnSave).performClick();
		assertEquals(root() + "/image.jpg?door=side", dbRows().get(0).url);

		CameraRow axis = addRow("Gate");
		axis.type = "Axis IP Camera";
		axis.url = root();
		// The test expects Gate at list position 2 and as the third database row.
		axis.ordinal = 3;
		WebCamCamerasDb db = new WebCamCamerasDb(RuntimeEnvironment.getApplication());
		db.open();
		db.updateRow(axis);
		db.close();
		edit = reopen(2);
		// For an Axis camera the editor splits the stored URL into separate IP and port fields,
		// and saving joins them back into the same URL.
		assertEquals("127.0.0.1", ((EditText) edit.findViewById(R.id.ip)).getText().toString());
		assertEquals(Integer.toString(g_camera.getPort()), ((EditText) edit.findViewById(R.id.port)).getText().toString());
		edit.findViewById(R.id.btnSave).performClick();
		assertEquals(root(), dbRows().get(2).url);
	}

	@Test
	public void emptyUrlIsNotSaved() {
		EditCameraActivity edit = editNewCamera("");
		edit.findViewById(R.id.btnSave).performClick();
		assertTrue(dbRows().isEmpty());
		// Refused: nothing stored, the editor stays open and a toast explains why.
		assertFalse(edit.isFinishing());
		assertEquals(edit.getString(R.string.url_is_not_image), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void disableCameraFromItsRow() {
		addRow("Porch");
		CamerasActivity cameras = Robolectric.buildActivity(CamerasActivity.class).setup().get();
		ListView list = cameras.getListView();
		// Runs pending main-looper work before the first row view is read.
		ShadowLooper.idleMainLooper();
		CheckBox enabled = (CheckBox) list.getChildAt(0).findViewById(R.id.enabled);
		assertTrue(enabled.isChecked());
		enabled.performClick();
		assertEquals("false", dbRows().get(0).enabled);
	}

	@Test
	public void determineTypeFindsDriverForStandIn() {
		DetermineTypeActivity determine = Robolectric.buildActivity(DetermineTypeActivity.class).setup().get();
		((EditText) determine.findViewById(R.id.ip)).setText("127.0.0.1");
		((EditText) determine.findViewById(R.id.port)).setText(Integer.toString(g_camera.getPort()));
		((EditText) determine.findViewById(R.id.username)).setText("admin");
		((EditText) determine.findViewById(R.id.password)).setText("secret");
		// Starts the search in the background; results appear as entries in the list.
		determine.findViewById(R.id.btnTest).performClick();
		waitFor(() -> determine.getListAdapter().getCount() > 0);
		// Closes the progress dialog still shown for the search before choosing the first match.
		determine._pd.cancel();
		shadowOf(determine.getListView()).performItemClick(0);
		determine.findViewById(R.id.btnAdd).performClick();
		Intent add = shadowOf(determine).getNextStartedActivity();
		assertEquals(EditCameraActivity.class.getName(), add.getComponent().getClassName());
		CameraRow row = (CameraRow) add.getSerializableExtra(EditCameraActivity.CAMERA_ROW_KEY);
		// The Add intent carries a CameraRow with the chosen type and the address built from IP
		// and port.
		assertEquals(DetermineTypeActivity._listTypes.get(0), row.type);
		assertEquals(root(), row.url);
		EditCameraActivity edit = Robolectric.buildActivity(EditCameraActivity.class, add).setup().get();
		ShadowLooper.idleMainLooper();
		// The editor opened from that row splits the address back into the IP field.
		assertEquals("127.0.0.1", ((EditText) edit.findViewById(R.id.ip)).getText().toString());
	}

	@Test
	public void importTwoCamerasFromFileThenExport() throws Exception {
		File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), "two.xml");
		// Two cameras, one Axis and one generic image URL, both on the server.
		Files.write(f.toPath(), ("<cameras><camera name=\"Gate\" type=\"Axis IP Camera\" url=\"" + root() + "\"/>"
				+ "<camera name=\"Yard\" type=\" Generic URL (e.g. http://x.com/image.jpg)\" url=\"" + root() + "/image.jpg\"/></cameras>").getBytes(StandardCharsets.UTF_8));
		CamerasActivity cameras = Robolectric.buildActivity(CamerasActivity.class).setup().get();
		shadowOf(cameras).clickMenuItem(R.id.import_export);
		// Import starts a file picker for a result; answering it with the file's URI opens
		// ImportActivity.
		Intent pick = shadowOf(cameras).getNextStartedActivityForResult().intent;
		shadowOf(cameras).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
		ImportActivity importer = next(cameras, ImportActivity.class);
		waitFor(() -> latestDialogMessage() != null);
		// Import runs in the background and ends in a dialog with the no-overwrite success
		// message.
		assertEquals(importer.getString(R.string.alert_import_succeeded_no_overwrite), latestDialogMessage());
		// Dismissing the dialog sends the importer back to the camera list.
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		ShadowLooper.idleMainLooper();
		cameras = next(importer, CamerasActivity.class);
		assertEquals(2, cameras.getListAdapter().getCount());

		shadowOf(cameras).clickMenuItem(R.id.btnExport);
		// Export writes to a fixed file in the default settings directory; both names and the
		// generic URL must be in it.
		String strXml = new String(Files.readAllBytes(new File(Settings.DEFAULT_SETTINGS_DIR, CamerasActivity.EXPORT_FILENAME).toPath()), StandardCharsets.UTF_8);
		assertTrue(strXml, strXml.contains("Gate") && strXml.contains("Yard") && strXml.contains(root() + "/image.jpg"));
	}

	@Test
	public void settingsChangeSurvivesRestartOfScreen() {
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		CheckBox hidePtz = (CheckBox) settings.findViewById(R.id.hidePtzMessages);
		assertFalse(hidePtz.isChecked());
		hidePtz.setChecked(true);
		// Back stores the checkbox; a newly built settings screen reads it back.
		settings.findViewById(R.id.back).performClick();
		settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		assertTrue(((CheckBox) settings.findViewById(R.id.hidePtzMessages)).isChecked());
	}

	@Test
	public void appPasswordWrongRefusedRightLetsIn() {
		// Puts an app password in shared preferences so the launcher asks for it.
		RuntimeEnvironment.getApplication().getSharedPreferences(Settings.SHARED_PREFS_NAME, 0).edit().putString("appPassword", "1234").commit();
		WebCamViewerActivity launcher = Robolectric.buildActivity(WebCamViewerActivity.class).setup().get();
		enterAppPassword("4321");
		// A wrong password leaves the lock code at 0, starts nothing and shows a toast.
		assertEquals(0, WebCamViewerActivity.g_lLastLockCode);
		assertNull(shadowOf(launcher).getNextStartedActivity());
		assertEquals(launcher.getString(R.string.app_password_incorrect), ShadowToast.getTextOfLatestToast());
		enterAppPassword("1234");
		// The right one sets a positive lock code and the launcher goes on to the camera list.
		assertTrue(WebCamViewerActivity.g_lLastLockCode > 0);
		next(launcher, CamerasActivity.class);
	}
}
