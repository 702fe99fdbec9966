/*
 * Defines what a camera driver offers: frame fetch, audio, pan/zoom/preset controls, per-camera
 * options and identity. A Stub base class supplies neutral defaults, so a driver overrides only
 * what its camera supports. The Stub holds shared state of three kinds. First, an audio object
 * created on demand under _audioLock and dropped once both directions are idle. Second, a pan/zoom
 * timing gate under _cmdLock that pairs downCmdStart/downCmdEnd with upCmdStart. Third, the
 * camera's URL root, credentials, bit options and port overrides. By default, control methods
 * return false and list getters return null, meaning not supported.
 */
package com.obmetra.webcamdrivers.cameras;

import android.graphics.Bitmap;

import com.obmetra.audio.AudioPlaybackListener;
import com.obmetra.audio.AudioRecordListener;
import com.obmetra.audio.AudioStub;
import com.obmetra.common.Ptr;
import com.obmetra.jsputils.EncodingUtils;
import com.obmetra.webcamdrivers.NetworkUtils;
import com.obmetra.webcamdrivers.WebCamUtils;

import java.util.HashMap;

public interface CameraInterface
{
	static final String TAG = "CameraInterface";

	// jpeg end of image, the default end of a frame in a stream without lengths
	static final byte[] END_MARKER_BINARY = { (byte)0xFF, (byte)0xD9 };
	// start of a multipart boundary line
	static final byte[] END_MARKER = { '\r', '\n', '-', '-' };
	// no end marker: read until the stream ends
	static final byte[] END_MARKER_NONE = {};
	// jpeg start of image
	static final byte[] JPEG_START = { (byte)0xFF, (byte)0xD8 };

	public static enum ZOOM { IN, OUT }

	Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible);
	void lostFocus();
	void logout();
	void discard();
	void unsynchronizedInterruptToStop(int iLevel);

	AudioStub createAudio();
	void turnMicrophoneOn(AudioPlaybackListener l);
	void turnMicrophoneOff();
	boolean isMicrophoneOn();
	void turnSpeakerOn(AudioRecordListener l);
	void turnSpeakerOff();
	boolean isSpeakerOn();
	void playbackFailed();

	boolean canConnect(NetworkUtils.TcpPortProbeInfo tcpProbeInfo);
	WebCamUtils.TEST_CAMERA_TYPE getTestCameraType();

	boolean panKeyDown(PanDirection panDirection);
	boolean panKeyUp(PanDirection panDirection);
	boolean zoomKeyDown(ZOOM zoom);
	boolean zoomKeyUp(ZOOM zoom);
	boolean gotoHomePosition();
	boolean gotoPreset(int iPreset);
	boolean setPreset(int iPreset);
	boolean setRelay(int iRelay, boolean bOn);
	ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int i);
	ExtraButtons.EXTRA_LABEL[] getExtraButtonList(String strSelectedLabel);
	boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL extraLabel);
	boolean extraButtonKeyUp(ExtraButtons.EXTRA_LABEL extraLabel);

	boolean isBackgroundForegroundBitmapMethodsDifferent();
	boolean needsPossibleDeinterlace();

	void setBitOptions(long lBitOptions);
	long getBitOptions();
	boolean isOptionSet(long lOption);
	WebCamUtils.RotateMirror getRotateMirror();

	void setCamInstance(String strCamInstance);
	String getCamInstance();
	String getUsername();
	String getPassword();
	String getUrlRoot();
	String getUrlWebAdmin();
	CameraProviderInterface getProvider();
	ScaleState getScaleState();
	boolean hasCapability(int iCapability);
	HashMap<String,String> getPortOverrides();
	void setPortOverrides(HashMap<String,String> portOverrides);

	/**
	 * Also serves as the playback listener handed to the audio object, so it can release audio
	 * first and then forward events to the listener given to turnMicrophoneOn.
	 */
	public static abstract class Stub implements CameraInterface, AudioPlaybackListener
	{
		protected String m_strUrlRoot;
		protected String m_strCamInstance;
		/**
		 * Null until first needed and again once idle; the off and is* methods copy it to a local
		 * first, so each check-and-use works on one object.
		 */
		protected AudioStub _audio;
		protected final Object _audioLock = new Object();

		CameraProviderInterface m_provider;
		String m_strUsername;
		String m_strPassword;
		ScaleState m_scaleState;
		long m_lBitOptions;
		/**
		 * Starts empty, and setPortOverrides swaps a null argument for an empty map.
		 */
		HashMap<String,String> m_mapPortOverrides = new HashMap<String,String>();
		AudioPlaybackListener _playbackListener;

		// pan/zoom key timing: a stop is held back until the move ran at least the given time
		final Object _cmdLock = new Object();
		/**
		 * _bDownCmdBusy is true while a down command is in flight; _lDownCmdEndMillis is when the
		 * last successful one finished, or 0 when none ran or it failed.
		 */
		boolean _bDownCmdBusy;
		long _lDownCmdEndMillis;

		public Stub(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword)
		{
			// A scale-down of 1 is the starting ScaleState when a driver gives none.
			this(provider, strUrlRoot, strUsername, strPassword, 1);
		}

		public Stub(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword, int iInitialScaleDown)
		{
			m_provider = provider;
			m_strUrlRoot = CameraUtils.fixUrlRoot(strUrlRoot);
			m_strUsername = strUsername;
			m_strPassword = strPassword;
			m_scaleState = new ScaleState(iInitialScaleDown);
		}

		public abstract Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible);

		public void lostFocus() {}
		public void logout() {}

		public void discard()
		{
			turnMicrophoneOff();
			turnSpeakerOff();
		}

		public void unsynchronizedInterruptToStop(int iLevel) {}

		public AudioStub createAudio() { return null; }

		/**
		 * Creates the audio object on first use through the driver's createAudio. Full duplex is
		 * applied only at creation, so changing FULL_DUPLEX_AUDIO later does not alter an existing
		 * object. Returns null when the driver has no audio.
		 */
		AudioStub getAudio()
		{
			synchronized (_audioLock)
			{
				if (_audio == null)
				{
					_audio = createAudio();
					if (_audio != null && isOptionSet(PerCameraBitOptions.FULL_DUPLEX_AUDIO))
						_audio.setFullDuplex();
				}
				return _audio;
			}
		}

		void releaseAudioIfIdle()
		{
			synchronized (_audioLock)
			{
				// Dropped only when neither playback nor record is on, so turning off the
				// microphone leaves a running speaker's object in place.
				if (_audio != null && !_audio.isPlaybackOn() && !_audio.isRecordOn())
					_audio = null;
			}
		}

		public void turnMicrophoneOn(AudioPlaybackListener l)
		{
			AudioStub audio = getAudio();
			if (audio != null)
			{
				// Stored before startPlayback, so a failure reported while starting already
				// reaches this listener.
				_playbackListener = l;
				audio.startPlayback(this);
			}
		}

		public void turnMicrophoneOff()
		{
			// Turning off does not create audio: when none exists this does nothing.
			AudioStub audio = _audio;
			if (audio != null)
			{
				audio.stopPlayback();
				releaseAudioIfIdle();
			}
		}

		public boolean isMicrophoneOn()
		{
			AudioStub audio = _audio;
			return audio != null && audio.isPlaybackOn();
		}

		public void turnSpeakerOn(AudioRecordListener l)
		{
			AudioStub audio = getAudio();
			if (audio != null)
				audio.startRecord(l);
		}

		public void turnSpeakerOff()
		{
			AudioStub audio = _audio;
			if (audio != null)
			{
				audio.stopRecord();
				releaseAudioIfIdle();
			}
		}

		public boolean isSpeakerOn()
		{
			AudioStub audio = _audio;
			return audio != null && audio.isRecordOn();
		}

		/**
		 * Releases audio first (if record is also off), so a turnMicrophoneOn from the forwarded
		 * listener gets a new object.
		 */
		public void playbackFailed()
		{
			releaseAudioIfIdle();
			AudioPlaybackListener l = _playbackListener;
			if (l != null)
				l.playbackFailed();
		}

		public void playbackStopped()
		{
			releaseAudioIfIdle();
			AudioPlaybackListener l = _playbackListener;
			if (l != null)
				l.playbackStopped();
		}

		// no ffmpeg decoder in this build delivers video frames along with the audio
		protected Bitmap getLastFrameFromAudioFfmpeg() { return null; }
		protected void resetAudioPathsFfmpeg() {}

		public boolean canConnect(NetworkUtils.TcpPortProbeInfo tcpProbeInfo)
		{
			return canConnectPort(tcpProbeInfo, -1, true, true, false);
		}

		/**
		 * Probes the camera's port: iPort, or the url's port (iPort as default) when bUseUrlPort or iPort < 0.
		 * Accepts an http answer, and a non http answer only when bAllowBinary; bRequireHttp refuses the latter.
		 */
		protected boolean canConnectPort(NetworkUtils.TcpPortProbeInfo tcpProbeInfo, int iPort, boolean bUseUrlPort, boolean bRequireHttp, boolean bAllowBinary)
		{
			boolean output = false;
			if (bUseUrlPort || iPort < 0)
			{
				Ptr<Integer> pPort = new Ptr<Integer>();
				WebCamUtils.getHostAndPortFromUrl(m_strUrlRoot, iPort < 0 ? -1 : iPort, null, pPort, null);
				iPort = pPort.get();
			}
			// No probe info, or a port of 0 or less, gives false without probing.
			if (tcpProbeInfo != null && iPort > 0)
			{
				NetworkUtils.TcpProtocolProbeInfo info = tcpProbeInfo.tcpProbePort(iPort);
				// Example: canConnect passes bRequireHttp true and bAllowBinary false, so only an
				// http answer counts.
				if (info != null && info.canConnect())
					output = info.isHttp() || (bAllowBinary && !bRequireHttp);
			}
			return output;
		}

		public WebCamUtils.TEST_CAMERA_TYPE getTestCameraType() { return WebCamUtils.TEST_CAMERA_TYPE.SEND_NO_REQUEST; }

		protected void downCmdStart()
		{
			synchronized (_cmdLock)
			{
				_bDownCmdBusy = true;
			}
		}

		protected void downCmdEnd(boolean bOk)
		{
			synchronized (_cmdLock)
			{
				_bDownCmdBusy = false;
				// A failed down command stores 0, so the next upCmdStart sends the stop at once
				// instead of waiting out the minimum run.
				_lDownCmdEndMillis = bOk ? System.currentTimeMillis() : 0;
				_cmdLock.notifyAll();
			}
		}

		// waits for a pending down command, then until it has run iMillis
		protected void upCmdStart(int iMillis)
		{
			synchronized (_cmdLock)
			{
				try
				{
					// The wait for a busy down command is capped at CMD_READ_TIMEOUT and polls
					// every 100 ms, so a down command that never calls downCmdEnd delays the up by
					// at most that long.
					long lGiveUp = System.currentTimeMillis() + WebCamUtils.CMD_READ_TIMEOUT;
					while (_bDownCmdBusy && System.currentTimeMillis() < lGiveUp)
						_cmdLock.wait(100);
					long lWait;
					// Example: down ended at t=1000, iMillis 500, now 1200, so it waits 300 ms.
					// The remaining time is recomputed after each wake, because wait can return
					// early or a new downCmdEnd can move the end time.
					while (_lDownCmdEndMillis > 0 && (lWait = _lDownCmdEndMillis + iMillis - System.currentTimeMillis()) > 0)
						_cmdLock.wait(lWait);
				}
				catch (InterruptedException e)
				{
					// Restores the interrupt flag and goes on with the stop instead of throwing.
					Thread.currentThread().interrupt();
				}
				// Cleared so a following up without a new down does not wait again.
				_lDownCmdEndMillis = 0;
			}
		}

		public boolean panKeyDown(PanDirection panDirection) { return false; }
		public boolean panKeyUp(PanDirection panDirection) { return false; }
		public boolean zoomKeyDown(ZOOM zoom) { return false; }
		public boolean zoomKeyUp(ZOOM zoom) { return false; }
		public boolean gotoHomePosition() { return false; }
		public boolean gotoPreset(int iPreset) { return false; }
		public boolean setPreset(int iPreset) { return false; }
		public boolean setRelay(int iRelay, boolean bOn) { return false; }
		public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int i) { return null; }
		public ExtraButtons.EXTRA_LABEL[] getExtraButtonList(String strSelectedLabel) { return null; }
		public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL extraLabel) { return false; }
		public boolean extraButtonKeyUp(ExtraButtons.EXTRA_LABEL extraLabel) { return false; }

		public boolean isBackgroundForegroundBitmapMethodsDifferent() { return false; }
		public boolean needsPossibleDeinterlace() { return false; }

		public void setBitOptions(long lBitOptions) { m_lBitOptions = lBitOptions; }
		public long getBitOptions() { return m_lBitOptions; }
		public boolean isOptionSet(long lOption) { return PerCameraBitOptions.isOptionSet(m_lBitOptions, lOption); }

		public WebCamUtils.RotateMirror getRotateMirror()
		{
			// Built fresh on each call from the current bit options, so a later setBitOptions
			// shows in the next result.
			return new WebCamUtils.RotateMirror(PerCameraBitOptions.getRotateOption(m_lBitOptions), isOptionSet(PerCameraBitOptions.MIRROR_VIDEO_LR));
		}

		public void setCamInstance(String strCamInstance) { m_strCamInstance = strCamInstance; }
		public String getCamInstance() { return m_strCamInstance; }
		public String getUsername() { return m_strUsername; }
		public String getPassword() { return m_strPassword; }
		protected String getUsernameUrlEncoded() { return EncodingUtils.urlEncode(getUsername() != null ? getUsername() : ""); }
		protected String getPasswordUrlEncoded() { return EncodingUtils.urlEncode(getPassword() != null ? getPassword() : ""); }
		public String getUrlRoot() { return m_strUrlRoot; }
		public String getUrlWebAdmin() { return getUrlRoot(); }
		public CameraProviderInterface getProvider() { return m_provider; }
		public ScaleState getScaleState() { return m_scaleState; }
		/**
		 * False when no provider was given, instead of throwing.
		 */
		public boolean hasCapability(int iCapability) { return m_provider != null && m_provider.hasCapability(iCapability); }
		public HashMap<String,String> getPortOverrides() { return m_mapPortOverrides; }

		public void setPortOverrides(HashMap<String,String> portOverrides)
		{
			m_mapPortOverrides = portOverrides != null ? portOverrides : new HashMap<String,String>();
		}
	}
}
