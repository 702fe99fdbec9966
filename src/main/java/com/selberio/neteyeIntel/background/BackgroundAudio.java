/*
 * Runs background audio on one worker thread owned by a lazily created shared instance. startAudio
 * launches the thread. In runAudio the thread resolves the selected camera, starts its audio
 * playback and then polls a video frame about once a second. stopAudio sets the exit flag,
 * interrupts the sleeping loop and waits for the thread. setFatal is called on a setup failure, a
 * playback failure or a loop exception; it raises a flag that also ends the loop, and that flag
 * decides whether stopAudio resets the AudioStatus text to off.
 */
package com.selberio.neteyeIntel.background;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.audio.AudioPlaybackListener;
import com.obmetra.audio.AudioStub;
import com.obmetra.motiondetection.MotionDetection;
import com.obmetra.webcamdatabase.CameraRow;
import com.obmetra.webcamdatabase.WebCamCamerasDb;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.cameras.CameraFactory;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;
import com.obmetra.webcamdrivers.cameras.PerCameraBitOptions;
import com.selberio.neteyeIntel.Settings;

import java.util.List;

/**
 * Background audio: plays the audio of the camera that BackgroundAudioViewActivity shows (the enabled camera at
 * Settings.getLastPosition()) and keeps fetching its video frames for the floating image, reporting to AudioStatus.
 */
public class BackgroundAudio {
	static final String TAG = "BackgroundAudio";
	static final int VIDEO_REFRESH_MILLIS = 1000;

	/**
	 * Created lazily under the class lock by getSingleton, so every caller shares the same thread
	 * reference and flags.
	 */
	static BackgroundAudio g_singleton;

	public static synchronized BackgroundAudio getSingleton() {
		if (g_singleton == null) {
			g_singleton = new BackgroundAudio();
		}
		return g_singleton;
	}

	/**
	 * Non-null while a worker counts as running; stopAudio clears it at once, so isRunning turns
	 * false and a new start is allowed even while the old thread is still finishing.
	 */
	volatile Thread _thread;
	volatile boolean _bExit;
	/**
	 * Set by setFatal from the worker or from the playback callback; it ends the frame loop and
	 * stays set until the next stopAudio clears it.
	 */
	volatile boolean _bFatalErrorOccurred;

	public boolean isRunning() {
		return _thread != null;
	}

	public boolean isFatalErrorOccurred() {
		return _bFatalErrorOccurred;
	}

	public synchronized void startAudio(final Context ctx) {
		if (_thread != null) {
			return;
		}
		_bExit = false;
		_bFatalErrorOccurred = false;
		_thread = new Thread("BackgroundAudio") {
			@Override
			public void run() {
				try {
					runAudio(ctx);
				} finally {
					synchronized (BackgroundAudio.this) {
						// Clears the field only if it still refers to this thread, so an older
						// thread that ends after a stop and a restart does not wipe out the newer
						// one.
						if (_thread == currentThread()) {
							_thread = null;
						}
					}
				}
			}
		};
		_thread.setDaemon(true);
		_thread.start();
	}

	public void stopAudio() {
		Thread t;
		synchronized (this) {
			t = _thread;
			_bExit = true;
			_thread = null;
		}
		if (t != null) {
			t.interrupt();
			try {
				// Waits at most 5 seconds, so the old thread may still be stopping playback and
				// disconnecting after this returns.
				t.join(5000);
			} catch (InterruptedException e) {
			}
		}
		// a failure stays shown after the stop it causes, and does not stop the next start
		if (!_bFatalErrorOccurred) {
			AudioStatus.getSingleton().setStatus(AudioStatus.DEFAULT_STATUS_OFF, false);
		}
		_bFatalErrorOccurred = false;
	}

	void setFatal(String strStatus, Throwable e) {
		_bFatalErrorOccurred = true;
		AudioStatus status = AudioStatus.getSingleton();
		status.setLastException(e);
		status.setStatus(strStatus, true);
	}

	void runAudio(Context ctx) {
		final AudioStatus status = AudioStatus.getSingleton();
		status.setStatus("Entering Background Audio Mode...", false);

		SharedPreferences prefs = ctx.getSharedPreferences("SharedPrefs", Context.MODE_PRIVATE);
		Settings settings = Settings.createFromSharedPreferences(prefs);

		WebCamCamerasDb dbHelper = new WebCamCamerasDb(ctx);
		dbHelper.open();
		List<CameraRow> cams = dbHelper.fetchAllRows(true);
		dbHelper.close();

		int iPosition = settings.getLastPosition();
		// The position indexes the fetched rows; a negative value, a value past the end or an
		// empty list ends setup with a fatal status before any camera is created.
		if (iPosition < 0 || iPosition >= cams.size()) {
			setFatal("No selected camera.", null);
			return;
		}
		CameraRow row = cams.get(iPosition);
		CameraInterface camInstance = CameraFactory.getSingleton().createCamera(ctx, row.type, row.url, row.username, row.password, row.camInstance);
		if (camInstance == null) {
			setFatal("Failed to load camera: " + row.name, null);
			return;
		}
		camInstance.setBitOptions(row.bitOptions);
		camInstance.setPortOverrides(row.getPortOverrideMap());
		status.setUrlRoot(camInstance.getUrlRoot());

		AudioStub.setAppContext(ctx.getApplicationContext());
		AudioStub audio = camInstance.createAudio();
		if (audio == null) {
			setFatal("Camera has no audio: " + row.name, null);
			return;
		}

		MotionDetection md = null;
		// A motion detector is built only when the camera records, plays a sound or notifies on
		// motion; its sensitivity is decoded from the same bit options.
		if (row.isOptionSet(PerCameraBitOptions.RECORD_ONLY_MOTION) || row.isOptionSet(PerCameraBitOptions.RECORD_PLAY_SOUND_MOTION) || row.isOptionSet(PerCameraBitOptions.RECORD_NOTIFY_MOTION)) {
			md = new MotionDetection();
			md.setSensitivity(PerCameraBitOptions.getMotionSensitivity(row.bitOptions));
		}

		audio.startPlayback(new AudioPlaybackListener() {
			@Override
			public void playbackStopped() {
			}

			@Override
			public void playbackFailed() {
				status.notifyConnectionNotAvailable();
				setFatal("Failed to play audio from camera.", null);
			}
		});
		status.setStatus("Entered Background Audio Mode.", false);

		try {
			while (!_bExit && !_bFatalErrorOccurred) {
				Bitmap image = null;
				try {
					image = camInstance.getBitmap(640, 480, false);
				} catch (Exception e) {
					status.setLastException(e);
				}
				status.setVideoConnection(image != null);
				AudioService.updateFloatingImage();
				if (image == null) {
					status.notifyConnectionNotAvailable();
				} else {
					LastBitmapCache.setBitmap(camInstance.getUrlRoot(), image);
					status.notifyVideoFrame();
					if (md != null) {
						md.queueFrame(image, false);
						if (md.needProcessing()) {
							md.doProcessing();
							// Pushes only a change of the detection result to the status, not
							// every processed frame.
							if (md.wasMotionDetected() != status.getMotionDetectionStatus()) {
								status.setMotionDetectionStatus(md.wasMotionDetected());
							}
						}
					}
				}
				// Frames therefore come at most once per second plus the fetch time; the interrupt
				// sent by stopAudio usually lands in this sleep and exits the loop quietly.
				Thread.sleep(VIDEO_REFRESH_MILLIS);
			}
		} catch (InterruptedException e) {
			// stopped
		} catch (Exception e) {
			Log.e(TAG, "background audio failed", e);
			setFatal("Background audio failed: " + e.getMessage(), e);
		} finally {
			// Reached on every way out of the loop, so playback is stopped and the camera
			// disconnected whether the loop ended by exit, fatal flag, interrupt or exception.
			audio.stopPlayback();
			CameraUtils.disconnect(camInstance, true, true);
		}
	}
}
