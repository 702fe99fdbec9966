/*
 * Shared base for the screens that show live frames. Each resume reloads the enabled rows and lets
 * the subclass start one FrameThread per shown camera, and each pause stops them all. A
 * FrameThread loops getBitmap, caches good frames in LastBitmapCache and posts the latest one to
 * the UI handler, whose notify calls notifyFrame. Camera commands such as relay, preset and extra
 * buttons run one by one on a single-thread executor. They reuse the driver of a frame thread
 * already showing that row. The same handler takes the CommonHandler messages that switch screens,
 * recall groups, reload cameras or run those commands.
 */
package com.selberio.neteyeIntel;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.obmetra.WebCamViewerCommon.BaseActivity;
import com.obmetra.common.ThreadUtils;
import com.obmetra.common.Tuple;
import com.obmetra.webcamdatabase.CameraRow;
import com.obmetra.webcamdatabase.WebCamCamerasDb;
import com.obmetra.webcamdatabase.WebCamCamerasDbUtils;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.cameras.CameraFactory;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.PerCameraBitOptions;
import com.selberio.neteyeIntel.background.BackgroundService;
import com.selberio.neteyeIntel.background.RecordService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** What the matrix and detail views share: the enabled cameras and their frame threads, camera commands, the CommonHandler messages and the menu. */
public abstract class CameraViewActivity extends BaseActivity implements CommonHandler {
	static final String TAG = CameraViewActivity.class.getSimpleName();

	/**
	 * Registered with BackgroundService while this screen is resumed, and it also picks which
	 * options menu to inflate.
	 */
	final BackgroundService.ACTIVE_MODE m_activeMode;
	Settings m_settings;
	/**
	 * Positions into this list are the ones showCamera saves and gotoScreen looks up.
	 */
	List<CameraRow> m_rows = new ArrayList<CameraRow>();
	/**
	 * Filled by startFrameThread and emptied by stopCameras.
	 */
	final List<FrameThread> m_frameThreads = new ArrayList<FrameThread>();
	Handler m_handler;
	// camera commands run one after another, so a key up never overtakes its key down
	ExecutorService m_executor;
	// when the last interstitial ad was shown; the app's start counts as one
	static long g_lLastInterstitialMillis = System.currentTimeMillis();

	CameraViewActivity(BackgroundService.ACTIVE_MODE activeMode) {
		m_activeMode = activeMode;
	}

	/** the camera threads start on the rows just loaded */
	abstract void startCameras();
	/** shows the frame fetched for the camera at iIndex, null when the fetch failed */
	abstract void notifyFrame(int iIndex, Bitmap frame);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Read again in onResume, so changes made on the settings screen are picked up when this
		// screen comes back.
		m_settings = Settings.createFromSharedPreferences(getSharedPreferences(Settings.SHARED_PREFS_NAME, MODE_PRIVATE));
		m_executor = Executors.newSingleThreadExecutor();
		// Built without a Looper, so it runs on the thread that calls onCreate, the UI thread;
		// frame notifies and command messages are handled there.
		m_handler = new Handler() {
			public void handleMessage(Message msg) {
				handleCommonMessage(msg);
			}
		};
		// Android needs this before any content view is set, so subclasses must call
		// setContentView only after super.onCreate.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	@Override
	protected void onResume() {
		super.onResume();
		m_settings = Settings.createFromSharedPreferences(getSharedPreferences(Settings.SHARED_PREFS_NAME, MODE_PRIVATE));
		BackgroundService.setAppActivity(m_activeMode, this);
		// Rebuilds the rows and threads on every resume, so cameras edited on other screens show
		// up.
		reloadCameras();
		if (!UpgradeUtils.isUpgraded(this)) {
			AdUtils.getAdViewSingleton(this);
			AdUtils.addAdViewToViewGroup((ViewGroup) findViewById(R.id.layoutAdmob), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		}
	}

	@Override
	protected void onPause() {
		// Pending messages are dropped before unregistering, so nothing queued acts on a paused
		// screen.
		CommonHandler.CommonHandlerUtils.removeMessages(m_handler);
		BackgroundService.setAppActivity(m_activeMode, null);
		stopCameras();
		AdUtils.removeAdViewFromViewGroup((ViewGroup) findViewById(R.id.layoutAdmob));
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Commands already queued still run, but the executor refuses new ones.
		m_executor.shutdown();
		super.onDestroy();
	}

	public Handler getHandler() {
		return m_handler;
	}

	void reloadCameras() {
		// Stopped first, so no thread keeps running for a row the new list may no longer hold.
		stopCameras();
		WebCamCamerasDb dbHelper = new WebCamCamerasDb(this);
		dbHelper.open();
		m_rows = dbHelper.fetchAllRows(true);
		dbHelper.close();
		startCameras();
	}

	void stopCameras() {
		for (FrameThread t : m_frameThreads)
			t.stopThread();
		m_frameThreads.clear();
	}

	CameraInterface createCamera(CameraRow row) {
		// Each call makes a new driver that the caller owns; it can be null.
		CameraInterface output = CameraFactory.getSingleton().createCamera(getApplicationContext(), row.type, row.url, row.username, row.password, row.camInstance);
		if (output != null) {
			// Options and port overrides are set before the driver is used, since setRelay and the
			// fetches read them.
			output.setBitOptions(row.bitOptions);
			output.setPortOverrides(row.getPortOverrideMap());
		}
		return output;
	}

	void startFrameThread(int iIndex, CameraRow row, CameraInterface camera, int iWidth, int iHeight) {
		FrameThread t = new FrameThread(iIndex, row, camera, iWidth, iHeight);
		m_frameThreads.add(t);
		t.start();
	}

	/** fetches frames off the UI thread and hands the latest to notifyFrame */
	class FrameThread extends Thread {
		final int m_iWidth, m_iHeight;
		final CameraRow m_row;
		final CameraInterface m_camera;
		volatile boolean m_bStop;
		volatile Bitmap m_frame;
		final Runnable m_runNotify;

		FrameThread(final int iIndex, CameraRow row, CameraInterface camera, int iWidth, int iHeight) {
			// One Runnable per thread lets removeCallbacks drop a notify not yet run before the
			// next is posted. The m_bStop check runs on the UI thread, so a stopped thread's frame
			// is never drawn.
			m_runNotify = () -> {
				if (!m_bStop)
					notifyFrame(iIndex, m_frame);
			};
			m_row = row;
			m_camera = camera;
			m_iWidth = iWidth;
			m_iHeight = iHeight;
			// Daemon, so a frame thread stuck in a network call doesn't keep the process alive.
			setDaemon(true);
		}

		public void run() {
			while (!m_bStop) {
				Bitmap frame = null;
				try {
					// Always asks as visible, at the size the subclass gave; any exception counts
					// as a failed frame.
					frame = m_camera.getBitmap(m_iWidth, m_iHeight, true);
				} catch (Exception e) {
					Log.d(TAG, "getBitmap failed", e);
				}
				if (frame != null)
					LastBitmapCache.setBitmap(m_camera.getUrlRoot(), frame);
				// Null is stored too, so notifyFrame learns that the fetch failed.
				m_frame = frame;
				m_handler.removeCallbacks(m_runNotify);
				// At most one notify per thread waits in the queue. It reads m_frame when it runs,
				// so a slow UI thread sees the newest frame and skips older ones.
				m_handler.post(m_runNotify);
				// Waits 100 ms after a frame and 1 s after a failure before the next fetch.
				if (!ThreadUtils.sleep(frame != null ? 100 : 1000))
					break;
			}
			// Logs out on this thread after the loop, so a slow logout never blocks the UI.
			CameraUtils.logout(m_camera);
		}

		void stopThread() {
			// The flag is set first so any notify that runs from now on draws nothing. The driver
			// is then told to abort its blocking call, and the interrupt cuts the sleep short. The
			// method doesn't wait for the thread to end.
			m_bStop = true;
			m_handler.removeCallbacks(m_runNotify);
			m_camera.unsynchronizedInterruptToStop(0);
			interrupt();
		}
	}

	/** runs a camera command on the command thread; iResOk != 0 toasts the outcome (only failures when PTZ messages are hidden) */
	void runCommand(final int iResOk, final int iResFailed, final Callable<Boolean> command) {
		m_executor.execute(() -> {
			boolean bOk = false;
			try {
				bOk = command.call();
			} catch (Exception e) {
				Log.w(TAG, "camera command failed", e);
			}
			// With iResOk 0 there is never a toast. Otherwise a failure always toasts iResFailed,
			// and a success toasts iResOk only when PTZ messages aren't hidden.
			if (iResOk != 0 && (!bOk || !m_settings.getHidePtzMessages()))
				toast(bOk ? iResOk : iResFailed);
		});
	}

	void toast(final int iRes) {
		// The command runs on the executor thread, so the toast is posted to the UI thread.
		runOnUiThread(() -> Toast.makeText(this, iRes, Toast.LENGTH_SHORT).show());
	}

	/** the relay as the camera's options want it: inverted, and pulsed off again after a second */
	public static boolean setRelay(CameraInterface camera, boolean bOn) {
		// With INVERT_RELAY set, bOn true sends setRelay(0, false).
		boolean bInvert = camera.isOptionSet(PerCameraBitOptions.INVERT_RELAY);
		boolean output = camera.setRelay(0, bOn != bInvert);
		if (output && bOn && camera.isOptionSet(PerCameraBitOptions.PULSE_RELAY_ON)) {
			// Holds the command thread for a second, so queued commands wait behind the pulse.
			ThreadUtils.sleep(1000);
			// Sends the off level, which is true when inverted, so the pulse ends where it
			// started.
			output = camera.setRelay(0, bInvert);
		}
		return output;
	}

	static boolean pressExtraButton(CameraInterface camera, ExtraButtons.EXTRA_LABEL extra) {
		// The key up is sent even when the key down failed, and the result is the key down's.
		boolean output = camera.extraButtonKeyDown(extra);
		camera.extraButtonKeyUp(extra);
		return output;
	}

	/** the driver that this screen's frame thread runs for the row, null when the screen doesn't show it */
	CameraInterface getLiveCamera(CameraRow row) {
		for (FrameThread t : m_frameThreads) {
			// Matched by database id, and the first match wins.
			if (t.m_row._id == row._id)
				return t.m_camera;
		}
		return null;
	}

	/** a relay, preset or extra-button action on each of the rows, through the live driver of a row shown here (it knows the camera's real URL), else a new one */
	void runCameraAction(List<CameraRow> rows, final CommonHandler.CommonHandlerUtils.MASS_ACTION_TYPE type, final Object obj, final int iValue) {
		for (final CameraRow row : rows) {
			// Looked up on the UI thread before queuing, since m_frameThreads only changes there.
			final CameraInterface live = getLiveCamera(row);
			runCommand(0, 0, () -> {
				// A driver made here is discarded in the finally block below. A live one belongs
				// to its frame thread and is kept.
				CameraInterface camera = live != null ? live : createCamera(row);
				try {
					switch (type) {
						case RELAY: return setRelay(camera, iValue != 0);
						case PRESET_RECALL: return camera.gotoPreset(iValue);
						// Any type other than RELAY and PRESET_RECALL is taken as an extra button,
						// with obj as its label.
						default: return pressExtraButton(camera, (ExtraButtons.EXTRA_LABEL) obj);
					}
				} finally {
					if (camera != live)
						CameraUtils.discard(camera);
				}
			});
		}
	}

	/** the enabled camera of the given id (Integer, or a String of digits) or name */
	CameraRow findRow(Object obj) {
		for (CameraRow row : m_rows) {
			// An Integer matches only ids. Any other object matches the decimal id string or the
			// name, so "7" finds id 7 and also a camera named "7". Null matches no row.
			if (obj instanceof Integer ? row._id == (Integer) obj : String.valueOf(row._id).equals(obj) || row.name.equals(obj))
				return row;
		}
		return null;
	}

	void saveSettings() {
		m_settings.saveToSharedPreferences(getSharedPreferences(Settings.SHARED_PREFS_NAME, MODE_PRIVATE));
	}

	/** opens the detail view of the enabled camera at iPos */
	void showCamera(int iPos) {
		// The detail view is started with no extra; it gets the position through the saved
		// settings.
		m_settings.setLastPosition(iPos);
		saveSettings();
		startActivity(new Intent(this, DetailViewActivity.class));
	}

	void recallGroup(String strName) {
		WebCamCamerasDb dbHelper = new WebCamCamerasDb(this);
		dbHelper.open();
		// The group is applied in the database first, then the rows reload so the frame threads
		// follow it.
		WebCamCamerasDbUtils.loadSelectionName(dbHelper, strName);
		dbHelper.close();
		m_settings.setLastSetName(strName);
		saveSettings();
		Toast.makeText(this, getString(R.string.set_name_recalled, strName), Toast.LENGTH_SHORT).show();
		reloadCameras();
	}

	void gotoScreen(BackgroundService.ACTIVE_MODE mode, String strExtra) {
		Intent i = null;
		switch (mode) {
			case GALLERY_VIEW:
			case DETAIL_VIEW:
				// Both gallery and detail open the detail view. An unknown camera gives
				// indexOf(null) = -1, so the last saved position is used.
				int iPos = m_rows.indexOf(findRow(strExtra));
				showCamera(iPos >= 0 ? iPos : m_settings.getLastPosition());
				break;
			case MATRIX_VIEW:
				// Clears the screens above an existing matrix view instead of stacking a new one.
				i = new Intent(this, MatrixViewActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				break;
			case RECORD_MODE:
				i = RecordViewActivity.createIntent(this);
				break;
			case BACKGROUND_AUDIO:
				i = BackgroundAudioViewActivity.createIntent(this);
				break;
			case MANAGE_CAMERAS:
				i = CamerasActivity.getActivityIntent(this, -1);
				break;
			case APP_SETTINGS:
				i = new Intent(this, SettingsActivity.class);
				break;
			default:
				break;
		}
		if (i != null)
			startActivity(i);
	}

	/** the messages the web server's handlers send (CommonHandlerUtils) */
	void handleCommonMessage(Message msg) {
		switch (msg.what) {
			case COMMON_HANDLER_ID_GO_BACK:
				finish();
				break;
			case COMMON_HANDLER_ID_GOTO_SCREEN:
				Tuple<BackgroundService.ACTIVE_MODE, String> screen = (Tuple<BackgroundService.ACTIVE_MODE, String>) msg.obj;
				// The message carries a Tuple of the target mode and an optional camera id or
				// name.
				gotoScreen(screen.get(), screen.get2());
				break;
			case COMMON_HANDLER_ID_RECALL_GROUP:
				recallGroup((String) msg.obj);
				break;
			case COMMON_HANDLER_ID_CAMERAS_CHANGED:
				reloadCameras();
				break;
			case COMMON_HANDLER_ID_GALLERY_SELECT_CAMERA:
				// Unknown cameras are ignored.
				int iPos = m_rows.indexOf(findRow(msg.obj));
				if (iPos >= 0)
					showCamera(iPos);
				break;
			case COMMON_HANDLER_ID_MASS_ACTION:
				// arg1 is the MASS_ACTION_TYPE ordinal and arg2 the value. The action goes to
				// every enabled row.
				runCameraAction(m_rows, CommonHandler.CommonHandlerUtils.MASS_ACTION_TYPE.values()[msg.arg1], msg.obj, msg.arg2);
				break;
			case COMMON_HANDLER_ID_CONTROL_RELAY_ONOFF:
			case COMMON_HANDLER_ID_CONTROL_RECALL_PRESET:
				CameraRow row = findRow(msg.obj);
				// arg1 is the relay state (nonzero is on) or the preset number.
				if (row != null)
					runCameraAction(Collections.singletonList(row), msg.what == COMMON_HANDLER_ID_CONTROL_RELAY_ONOFF ? CommonHandler.CommonHandlerUtils.MASS_ACTION_TYPE.RELAY : CommonHandler.CommonHandlerUtils.MASS_ACTION_TYPE.PRESET_RECALL, null, msg.arg1);
				break;
			case COMMON_HANDLER_ID_START_STOP_RECORD_MODE:
				// 1 starts record mode, and any other value stops it.
				if (msg.arg1 == 1)
					RecordService.actionStartService(this, false);
				else
					RecordService.actionStopService(this);
				break;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The matrix screen has its own menu, and every other mode uses the gallery menu.
		getMenuInflater().inflate(m_activeMode == BackgroundService.ACTIVE_MODE.MATRIX_VIEW ? R.menu.matrix_options : R.menu.gallery_options, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean output = true;
		switch (item.getItemId()) {
			case R.id.manage_cameras:
				// When not upgraded, an interstitial shows at most once per
				// INTERSTITIAL_AT_MILLIS, counted across all these screens through the static
				// time. The ad activity then opens the camera list itself.
				if (!UpgradeUtils.isUpgraded(this) && System.currentTimeMillis() - g_lLastInterstitialMillis >= InterstitialAdActivity.INTERSTITIAL_AT_MILLIS) {
					g_lLastInterstitialMillis = System.currentTimeMillis();
					InterstitialAdActivity.showInterstitialAd(this, CamerasActivity.getActivityIntent(this, -1));
				}
				else
					gotoScreen(BackgroundService.ACTIVE_MODE.MANAGE_CAMERAS, null);
				break;
			case R.id.app_settings:
				gotoScreen(BackgroundService.ACTIVE_MODE.APP_SETTINGS, null);
				break;
			case R.id.rec:
				gotoScreen(BackgroundService.ACTIVE_MODE.RECORD_MODE, null);
				break;
			case R.id.autoListen:
				gotoScreen(BackgroundService.ACTIVE_MODE.BACKGROUND_AUDIO, null);
				break;
			case R.id.buyButton:
				UpgradeUtils.startUpgradeActivity(this, getIntent(), getString(R.string.menu_upgrade), null, null);
				break;
			case R.id.help:
				WebCamHelpActivity.showHelpContent(this, getIntent());
				break;
			case R.id.log:
				startActivity(CamerasActivity.createLogIntent(this));
				break;
			default:
				// Items not handled here go to the base activity.
				output = super.onOptionsItemSelected(item);
				break;
		}
		return output;
	}
}
