/*
 * Shows one camera from the enabled list, picked by the saved last position, and turns touches
 * into camera commands. The base class calls startCameras to build the camera and its frame thread
 * and stopCameras to tear them down, and notifyFrame receives each frame or a null on failure.
 * Touches on the PTZ and extra buttons reach command as press and release pairs through onTouch,
 * touches on the image go to a gesture detector, and the other buttons go through onClick.
 * Handlers copy m_camera to a local first, because stopCameras sets the field to null.
 */
package com.selberio.neteyeIntel;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.GestureDetectorCompat;
import android.view.GestureDetector;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.obmetra.WebCamViewerCommon.AndroidWearUtils;
import com.obmetra.WebCamViewerCommon.ChromecastUtils;
import com.obmetra.androidutils.AudioFocusUtils;
import com.obmetra.androidutils.FragmentationUtils;
import com.obmetra.audio.AudioPlaybackListener;
import com.obmetra.audio.AudioRecordListener;
import com.obmetra.common.StringUtils;
import com.obmetra.dropbox.DropboxUtils;
import com.obmetra.webcamdatabase.CameraRow;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.PanDirection;
import com.selberio.neteyeIntel.background.BackgroundService;
import com.selberio.neteyeIntel.webserver.IpCamWebServerSingleton;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/** The detail view of the selected camera (Settings.getLastPosition among the enabled cameras): its live frame with PTZ, presets, relay, extra buttons, audio, snapshot, share and cast. */
public class DetailViewActivity extends CameraViewActivity implements View.OnClickListener, View.OnTouchListener, AudioPlaybackListener, AudioRecordListener {
	// in the order of PanDirection, CameraInterface.ZOOM
	static final int[] PAN_IDS = { R.id.left, R.id.right, R.id.up, R.id.down };
	/**
	 * Position i here selects CameraInterface.ZOOM.values()[i] in command, just as PAN_IDS
	 * position i selects PanDirection.values()[i], so reordering an array or its enum changes
	 * which command is sent.
	 */
	static final int[] ZOOM_IDS = { R.id.in, R.id.out };
	/**
	 * Position i is both the extra button index asked of the camera and the slot in m_extraLabels.
	 */
	static final int[] EXTRA_IDS = { R.id.extra0, R.id.extra1, R.id.extra2, R.id.extra3, R.id.extra4, R.id.extra5, R.id.extra6, R.id.extra7, R.id.extra8, R.id.extra9 };
	/**
	 * These get only a click listener, not the touch listener, so they act once per tap instead of
	 * while held.
	 */
	static final int[] CLICK_IDS = { R.id.menubutton, R.id.preset_goto, R.id.preset_set, R.id.digital_out, R.id.mic, R.id.rec, R.id.snapshot };

	/**
	 * Set in startCameras; m_camera stays null when createCamera returned null and becomes null
	 * again in stopCameras, and every command path returns early in that case.
	 */
	CameraRow m_row;
	CameraInterface m_camera;
	/**
	 * Holds the last non-null frame and is reset to null on each camera start, so the snapshot
	 * button saves the last good picture even after later frames fail.
	 */
	Bitmap m_lastFrame;
	/**
	 * One label per extra slot; a null label hides that button and makes command ignore it.
	 */
	final ExtraButtons.EXTRA_LABEL[] m_extraLabels = new ExtraButtons.EXTRA_LABEL[EXTRA_IDS.length];
	ImageView m_imageView;
	TextView m_textName;
	TextView m_textDatetime;
	GestureDetectorCompat m_gestureDetector;
	/**
	 * Losing the audio focus stops the camera audio; the null check is needed because listen
	 * dereferences m_camera.
	 */
	final FragmentationUtils.MyOnAudioFocusChangeListener m_focusListener = new FragmentationUtils.MyOnAudioFocusChangeListener() {
		public void onAudioFocusChange(int focusChange) {
			if (focusChange == AudioManager.AUDIOFOCUS_LOSS && m_camera != null)
				listen(false);
		}
	};

	public DetailViewActivity() {
		super(BackgroundService.ACTIVE_MODE.DETAIL_VIEW);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The status bar is hidden unless the detail view setting asks to show it.
		if (!m_settings.getShowStatusBarDetail())
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// The volume keys then change the music stream, the same stream that listen requests focus
		// on.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		setContentView(R.layout.image_view);
		m_imageView = (ImageView) findViewById(R.id.imageView);
		m_textName = (TextView) findViewById(R.id.camera_name);
		m_textDatetime = (TextView) findViewById(R.id.text_datetime);
		m_imageView.setOnTouchListener(this);
		// Pan, zoom and extra buttons get a touch listener for press and hold, plus a click
		// listener for clicks that arrive without a touch, which onClick turns into a press and
		// release.
		for (int[] ids : new int[][] { PAN_IDS, ZOOM_IDS, EXTRA_IDS }) {
			for (int iId : ids) {
				findViewById(iId).setOnTouchListener(this);
				findViewById(iId).setOnClickListener(this);
			}
		}
		for (int iId : CLICK_IDS)
			findViewById(iId).setOnClickListener(this);

		// This detector is fed only by touches on the image view.
		m_gestureDetector = new GestureDetectorCompat(this, new GestureDetector.SimpleOnGestureListener() {
			// Returning true on down keeps the gesture, so the detector can still report the
			// double tap and fling that follow.
			public boolean onDown(MotionEvent e) {
				return true;
			}

			// A double tap sends the camera to its home position.
			public boolean onDoubleTap(MotionEvent e) {
				final CameraInterface camera = m_camera;
				if (camera != null)
					runCommand(R.string.pan_tilt_initiated, R.string.pan_tilt_failed, () -> camera.gotoHomePosition());
				return true;
			}

			// a fling pans the camera in its direction
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				// The first event can be null, and gestures can be turned off in the settings;
				// returning false leaves the fling unhandled.
				if (e1 == null || m_settings.getDisablePtzGestures())
					return false;
				float dx = e2.getX() - e1.getX(), dy = e2.getY() - e1.getY();
				// The larger axis wins, and a tie counts as vertical: dx -80 with dy 30 gives
				// left, while dx 40 with dy -40 gives up.
				int iId = Math.abs(dx) > Math.abs(dy) ? (dx < 0 ? R.id.left : R.id.right) : (dy < 0 ? R.id.up : R.id.down);
				// Pressing and releasing at once gives a single short pan step in that direction.
				command(iId, true);
				command(iId, false);
				return true;
			}
		});
	}

	@Override
	void showCamera(int iPos) {
		// The position is stored and saved before reloading, because startCameras reads it back
		// from the settings.
		m_settings.setLastPosition(iPos);
		saveSettings();
		reloadCameras();
	}

	@Override
	void startCameras() {
		// With no enabled cameras there is nothing to show, so the screen closes.
		if (m_rows.isEmpty()) {
			finish();
			return;
		}
		// The saved position is clamped to the list: 5 with three rows gives 2, and -1 gives 0.
		int iPos = Math.min(Math.max(0, m_settings.getLastPosition()), m_rows.size() - 1);
		m_row = m_rows.get(iPos);
		m_camera = createCamera(m_row);
		m_lastFrame = null;
		m_textName.setText(m_row.name);
		// The loading bitmap stays up until the first frame or failure arrives.
		m_imageView.setImageBitmap(LastBitmapCache.getBitmapLoading(getResources()));
		for (int i = 0; i < EXTRA_IDS.length; i++) {
			// Without a camera every label is null, so all extra buttons are hidden.
			m_extraLabels[i] = m_camera != null ? m_camera.getExtraButtonLabel(i) : null;
			Button btn = (Button) findViewById(EXTRA_IDS[i]);
			btn.setVisibility(m_extraLabels[i] != null ? View.VISIBLE : View.GONE);
			if (m_extraLabels[i] != null)
				btn.setText(m_extraLabels[i].getLabel());
		}
		// The single view uses frame index 0 and asks for frames sized to the screen; without a
		// camera the not-available image is shown at once through notifyFrame.
		if (m_camera != null)
			startFrameThread(0, m_row, m_camera, getResources().getDisplayMetrics().widthPixels, getResources().getDisplayMetrics().heightPixels);
		else
			notifyFrame(0, null);
	}

	@Override
	void stopCameras() {
		super.stopCameras();
		// Audio is turned off before the field is cleared, because listen and turnSpeakerOff both
		// need the camera.
		if (m_camera != null) {
			listen(false);
			m_camera.turnSpeakerOff();
		}
		m_camera = null;
	}

	@Override
	void notifyFrame(int iIndex, Bitmap frame) {
		if (frame != null)
			m_lastFrame = frame;
		// A failed frame shows the not-available bitmap and turns the time text red instead of
		// green.
		m_imageView.setImageBitmap(frame != null ? frame : LastBitmapCache.getBitmapNotAvailable(getResources()));
		m_textDatetime.setTextColor(frame != null ? 0xff00ff00 : 0xffff0000);
		// The time is only updated on success, so after a failure it keeps the time of the last
		// good frame.
		if (frame != null)
			m_textDatetime.setText(StringUtils.dateTimeToString(new Date()));
	}

	/**
	 * Returns the position of iId in ids, or -1 when absent; command uses it to tell pan, zoom and
	 * extra buttons apart.
	 */
	static int indexOf(int[] ids, int iId) {
		for (int i = 0; i < ids.length; i++) {
			if (ids[i] == iId)
				return i;
		}
		return -1;
	}

	/** key down or up of a PTZ or extra button */
	void command(int iId, final boolean bDown) {
		// The local copy keeps the camera seen at press time for the lambdas even if m_camera is
		// cleared meanwhile.
		final CameraInterface camera = m_camera;
		int i;
		if (camera == null)
			return;
		if ((i = indexOf(PAN_IDS, iId)) >= 0) {
			final PanDirection dir = PanDirection.values()[i];
			// On release the start message is passed as 0 instead of the initiated string.
			runCommand(bDown ? R.string.pan_tilt_initiated : 0, R.string.pan_tilt_failed, () -> bDown ? camera.panKeyDown(dir) : camera.panKeyUp(dir));
		}
		else if ((i = indexOf(ZOOM_IDS, iId)) >= 0) {
			final CameraInterface.ZOOM zoom = CameraInterface.ZOOM.values()[i];
			runCommand(bDown ? R.string.pan_zoom_initiated : 0, R.string.pan_zoom_failed, () -> bDown ? camera.zoomKeyDown(zoom) : camera.zoomKeyUp(zoom));
		}
		else if ((i = indexOf(EXTRA_IDS, iId)) >= 0 && m_extraLabels[i] != null) {
			final ExtraButtons.EXTRA_LABEL extra = m_extraLabels[i];
			// A list extra opens its picker on press, and its release does nothing.
			if (!extra.isList())
				runCommand(bDown ? R.string.extra_button_initiated : 0, R.string.extra_button_failed, () -> bDown ? camera.extraButtonKeyDown(extra) : camera.extraButtonKeyUp(extra));
			else if (bDown)
				askExtraList(camera, camera.getExtraButtonList(extra.getLabel()));
		}
	}

	void askExtraList(final CameraInterface camera, final ExtraButtons.EXTRA_LABEL[] extras) {
		// A null list from the camera shows no dialog.
		if (extras == null)
			return;
		String[] arrDescriptions = new String[extras.length];
		for (int i = 0; i < extras.length; i++)
			arrDescriptions[i] = extras[i].getDescription(this);
		// Picking an entry presses that extra button through pressExtraButton with the camera
		// captured at press time.
		new AlertDialog.Builder(this).setItems(arrDescriptions, (dialog, which) ->
			runCommand(R.string.extra_button_initiated, R.string.extra_button_failed, () -> pressExtraButton(camera, extras[which]))).show();
	}

	/** PTZ and extra buttons act while held */
	public boolean onTouch(View v, MotionEvent event) {
		// Touches on the image only feed the gesture detector and send no command directly.
		if (v == m_imageView)
			return m_gestureDetector.onTouchEvent(event);
		// Down presses and up or cancel releases, so a gesture cut off by the system still
		// releases the held command.
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN)
			command(v.getId(), true);
		else if (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL)
			command(v.getId(), false);
		// Consuming every event keeps the view from turning the touch into a click, so a touch
		// does not run command a second time through onClick.
		return true;
	}

	public void onClick(View v) {
		final CameraInterface camera = m_camera;
		int iId = v.getId();
		// The menu button works even without a camera; every other button needs one.
		if (iId == R.id.menubutton)
			openOptionsMenu();
		else if (camera == null)
			return;
		else if (iId == R.id.preset_goto || iId == R.id.preset_set) {
			final boolean bSet = iId == R.id.preset_set;
			// Preset 0 means the home position for both set and goto; other numbers set or recall
			// that preset.
			PresetDialog.askPresetDialog(this, getString(bSet ? R.string.preset_set_control : R.string.preset_goto_control), !bSet, true, iPreset ->
				runCommand(R.string.preset_change_initiated, R.string.preset_change_failed, () -> iPreset == 0 ? camera.gotoHomePosition() : bSet ? camera.setPreset(iPreset) : camera.gotoPreset(iPreset)));
		}
		else if (iId == R.id.digital_out) {
			// Item 0 turns the relay on and item 1 turns it off.
			new AlertDialog.Builder(this).setTitle(R.string.relay_control)
				.setItems(new String[] { getString(R.string.relay_on), getString(R.string.relay_off) }, (dialog, which) ->
					runCommand(R.string.relay_initiated, R.string.relay_failed, () -> setRelay(camera, which == 0))).show();
		}
		else if (iId == R.id.mic)
			listen(!camera.isMicrophoneOn());
		else if (iId == R.id.rec)
			talk(!camera.isSpeakerOn());
		else if (iId == R.id.snapshot) {
			// A snapshot needs at least one good frame since the camera started.
			if (m_lastFrame != null)
				SnapshotUtils.saveCurrentBitmap(this, m_settings, m_row.name, m_lastFrame);
			else
				toast(R.string.failed_create_snapshot);
		}
		else {
			// a click without a touch (keyboard, accessibility) presses and releases
			command(iId, true);
			command(iId, false);
		}
	}

	/** plays the camera's audio (the driver's createAudio) while the app holds the audio focus */
	void listen(boolean bOn) {
		AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
		// Audio starts only when the focus is granted; a refused request falls into the else
		// branch, which turns the microphone off and gives the focus back.
		if (bOn && AudioFocusUtils.audioManagerRequestAudioFocus(am, m_focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
			m_camera.turnMicrophoneOn(this);
			// The state is read back after turning on, and a failure goes through playbackFailed,
			// which also gives the focus back.
			if (!m_camera.isMicrophoneOn())
				playbackFailed();
			else
				toast(R.string.mic_on);
		}
		else {
			m_camera.turnMicrophoneOff();
			AudioFocusUtils.audioManagerAbandonAudioFocus(am, m_focusListener);
		}
	}

	/** sends the phone's microphone to the camera */
	void talk(boolean bOn) {
		// On API 23 and later without the record permission this call only asks for it and leaves
		// the speaker off, so a later tap is needed to start talking.
		if (bOn && Build.VERSION.SDK_INT >= 23 && checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED)
			requestPermissions(new String[] { Manifest.permission.RECORD_AUDIO }, 0);
		else if (bOn) {
			m_camera.turnSpeakerOn(this);
			toast(m_camera.isSpeakerOn() ? R.string.rec_on : R.string.rec_failed);
		}
		else
			m_camera.turnSpeakerOff();
	}

	public void playbackStopped() {
	}

	/**
	 * Gives the audio focus back, as listen(false) does.
	 */
	public void playbackFailed() {
		toast(R.string.mic_failed);
		AudioFocusUtils.audioManagerAbandonAudioFocus((AudioManager) getSystemService(AUDIO_SERVICE), m_focusListener);
	}

	public void recordStopped() {
	}

	public void recordFailed() {
		toast(R.string.rec_failed);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean output = true;
		// Without a current camera row every item goes to the base class.
		if (m_row == null)
			output = super.onOptionsItemSelected(item);
		else if (item.getItemId() == R.id.btnRecent)
			shareSnapshot();
		else if (item.getItemId() == R.id.cast_notification_id)
			cast();
		else if (item.getItemId() == R.id.launch_view) {
			// The Wear option needs the proxy app: missing, a page to install it opens; present, a
			// toast reports whether the launch reached it.
			if (!AndroidWearUtils.isProxyInstalled(this)) {
				toast(R.string.wear_proxy_not_intalled);
				AndroidWearUtils.launchBrowserPageToInstallProxy(this);
			}
			else
				AndroidWearUtils.launchWearApp(this, () -> toast(R.string.wear_proxy_launched), () -> toast(R.string.wear_proxy_not_running));
		}
		else
			output = super.onOptionsItemSelected(item);
		return output;
	}

	/** sends a snapshot picked from the snapshot folder to Dropbox */
	void shareSnapshot() {
		// listFiles returns null when the folder is missing or unreadable, which is handled like
		// an empty folder.
		File[] files = new File(m_settings.getSnapshotDir()).listFiles((dir, name) -> name.endsWith(".jpg"));
		if (!DropboxUtils.isDropboxInstalled(this))
			toast(R.string.dbx_install);
		else if (files == null || files.length == 0)
			toast(R.string.no_data);
		else {
			// Newest files first, by modification time.
			Arrays.sort(files, (a, b) -> Long.compare(b.lastModified(), a.lastModified()));
			List<RecentListDialogUtils.IconTextItem> items = new ArrayList<RecentListDialogUtils.IconTextItem>();
			for (File f : files) {
				RecentListDialogUtils.IconTextItem item = new RecentListDialogUtils.IconTextItem();
				item._strIconPath = f.getAbsolutePath();
				item._strText1 = f.getName();
				item._strText2 = StringUtils.dateTimeToString(new Date(f.lastModified()));
				items.add(item);
			}
			// The chosen file is sent to Dropbox as image/jpeg.
			RecentListDialogUtils.askRecentListDialog(this, getString(R.string.playback_recent), m_settings.getSnapshotDir(), items, new RecentListDialogUtils.Stub() {
				public void notifyOk(RecentListDialogUtils.IconTextItem selectedItem) {
					DropboxUtils.sendFileToDropbox(DetailViewActivity.this, "image/jpeg", selectedItem._strIconPath);
				}
			});
		}
	}

	/** has the cast proxy app play the camera's MJPEG stream from the app's web server on a device picked from its list */
	void cast() {
		// Casting goes through the proxy app in steps: check the proxy, get its device list, let
		// the user pick a device, then play the stream URL.
		if (!ChromecastUtils.isProxyInstalled(this)) {
			toast(R.string.chromecast_proxy_not_intalled);
			ChromecastUtils.launchBrowserPageToInstallProxy(this);
			return;
		}
		// The web server must be enabled and running; the toast tells a disabled server apart from
		// one that is not ready.
		if (!m_settings.getEnableWebServer() || IpCamWebServerSingleton.getSingleton() == null || !IpCamWebServerSingleton.getSingleton().isAlive()) {
			toast(m_settings.getEnableWebServer() ? R.string.chromecast_webserver_not_ready : R.string.chromecast_need_webserver);
			return;
		}
		// The stream URL names the camera by its row id and passes the viewer login already
		// encoded.
		final String strUrl = IpCamWebServerSingleton.getSingleton().getWebServerUrl() + "/v1/stream/last_frame.mjpg?id=" + m_row._id
			+ "&user=" + IpCamWebServerSingleton.getLoginInfo()._strViewerNameEncoded + "&pass=" + IpCamWebServerSingleton.getLoginInfo()._strViewerPwdEncoded;
		final String strTitle = m_row.name;
		ChromecastUtils.runProxy(this, new BroadcastReceiver() {
			public void onReceive(Context ctx, Intent intent) {
				// A result of 0 or less means the proxy did not answer as running.
				if (ChromecastUtils.getResultFromBunder(getResultExtras(true)) <= 0) {
					toast(R.string.chromecast_proxy_not_running);
					return;
				}
				ChromecastUtils.getDeviceSetup(ctx, new BroadcastReceiver() {
					public void onReceive(Context ctx, Intent intent) {
						final ChromecastUtils.DeviceSetup setup = ChromecastUtils.DeviceSetup.getFromBundle(getResultExtras(true));
						// A null device list is reported as no devices found.
						if (setup._arrDevices == null) {
							toast(R.string.chromecast_no_devices);
							return;
						}
						new AlertDialog.Builder(DetailViewActivity.this).setTitle(R.string.chromecast_select_device)
							.setItems(setup._arrDevices.toArray(new String[0]), (dialog, which) ->
								ChromecastUtils.selectDevice(DetailViewActivity.this, setup._arrDevices.get(which), new BroadcastReceiver() {
									public void onReceive(Context ctx, Intent intent) {
										// Once the device is selected the URL is played as Motion
										// JPEG, and the proxy result chooses the toast.
										ChromecastUtils.playUrl(ctx, strUrl, strTitle, "video/x-motion-jpeg", new BroadcastReceiver() {
											public void onReceive(Context ctx, Intent intent) {
												toast(ChromecastUtils.getResultFromBunder(getResultExtras(true)) > 0 ? R.string.chromecast_play_started : R.string.chromecast_play_failed);
											}
										});
									}
								})).show();
					}
				});
			}
		});
	}
}
