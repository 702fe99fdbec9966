/*
 * Drives an ACTi-style IP camera over HTTP CGI requests. getBitmap either keeps a multipart stream
 * open across calls or fetches one snapshot per call. From the stream it decodes JPEG parts into
 * bitmaps and hands PCM or G.711 audio parts to a push-block audio player. The stream fields (_is,
 * _s, endMarker) live until lostFocus closes them. If a freshly opened stream yields no frame,
 * m_bUseMjpeg is cleared and later calls use snapshots until setBitOptions sets it again. PTZ,
 * preset, relay and image-adjustment calls each send one GET with URL-encoded credentials and
 * count a reply containing "OK" as success.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.ByteBufferUtils;
import com.obmetra.common.CloseUtils;
import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.common.ThreadLocalVariables;
import com.obmetra.jsputils.ApacheHttpCompat.Header;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.MjpegUtils;
import com.obmetra.webcamdrivers.cameras.PanDirection;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.List;

/**
 * Camera driver holding the open stream state between getBitmap calls plus cached preset names and
 * image settings for the extra buttons.
 */
public class CameraActi extends CameraInterface.Stub
{
	public static final String CAMERA_ACTI_IP_CAMERA = "ACTi IP Camera";
	public static final String CAMERA_SPECO_TECH_IP_CAMERA = "Speco Tech IP Camera";
	public static final String CAMERA_LEVELONE_FCS5053 = "LevelOne FCS-5053";
	
	/**
	 * Capability flags handed to the provider base class for every provider of this driver.
	 */
	static final int CAPABILITIES = 54047;
	
	/** Return the compatible make and model for this camera so it can be selected manually from a menu. */
	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() {
		// Each listed model maps to CAMERA_ACTI_IP_CAMERA, so choosing any of them from the menu
		// creates this driver.
		return new CameraProviderInterface.CompatibleMakeModel[] {
				new CameraProviderInterface.CompatibleMakeModel("ACTi", "ACTi ACM-1231", CAMERA_ACTI_IP_CAMERA),
				new CameraProviderInterface.CompatibleMakeModel("ACTi", "ACTI ACM 3401", CAMERA_ACTI_IP_CAMERA),
				new CameraProviderInterface.CompatibleMakeModel("ACTi", "ACTi TCM-7811", CAMERA_ACTI_IP_CAMERA),
		};
	}
	
	/**
	 * Provider that reports the shared CAPABILITIES, a setup hint for the user and that the device
	 * is not a DVR.
	 */
	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		String _strCategory;
		String _strModel;
		
		public CameraProvider(String strCategory, String strModel) 
		{ 
			super(strCategory, strModel, CAPABILITIES); 
		}
		
		@Override
		public String getComment() { 
			return "Lower resolution/framerate in camera settings if video/audio has problems. Enter stream number in Ch.# field."; 
		}
		
		@Override
		public boolean isDvr() { return false; }
	}
		
	/**
	 * %3$d appears twice, so the stream number fills both MEDIA and Channel, e.g. instance 2 gives
	 * MEDIA=2&Channel=2.
	 */
	static final String URL_PATH_MJPEG2 = "/cgi-bin/cmd/encoder?GET_STREAM&USER=%1$s&PWD=%2$s&MEDIA=%3$d&Channel=%3$d";
	static final String URL_PATH_MJPEG = "/cgi-bin/cmd/system?GET_STREAM&USER=%1$s&PWD=%2$s";
	static final String URL_PATH_IMAGE = "/cgi-bin/encoder?USER=%1$s&PWD=%2$s&SNAPSHOT";
	
	/**
	 * Boundary bytes read from the stream response headers; recomputed on each new connection and
	 * used to split every later block.
	 */
	byte[] endMarker;
	InputStream _is;
	WebCamUtils.CreateSocketResponse _s;
	/**
	 * Created on the first streaming attempt and kept across reconnects; getBitmap reads through
	 * array(), so it must have an accessible backing array.
	 */
	ByteBuffer _bufSrc;

	boolean m_bUseMjpeg = true;
	
	public CameraActi(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
		getScaleState().setInitialScaleDown(2, 4);
	}

	@Override
	public void setBitOptions(long options) {
		super.setBitOptions(options);
		// Option bit 32 forces snapshot mode; clearing it turns streaming back on even after a
		// failed stream switched it off.
		m_bUseMjpeg = !isOptionSet(32L);
	}
	
	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		Bitmap bmp = null;
		if (bIsVisible && m_bUseMjpeg) {
			// Recorded before connecting so that the snapshot fallback below applies only when
			// this call opened the stream.
			boolean bNewConn = _is == null;
			if (_is == null) {
				if (_bufSrc == null) _bufSrc = ByteBufferUtils.allocateDirectWithArrayAccessIfPossible(307200);
				String strUrl;
				// An empty or non-numeric channel field gives -1 and selects the system stream
				// path without a channel number.
				int iCamInstance = StringUtils.toint(m_strCamInstance, -1);
				if (iCamInstance < 0) strUrl = m_strUrlRoot + String.format(URL_PATH_MJPEG, getUsernameUrlEncoded(), getPasswordUrlEncoded());
				else strUrl = m_strUrlRoot + String.format(URL_PATH_MJPEG2, getUsernameUrlEncoded(), getPasswordUrlEncoded(), iCamInstance);
				try {
					_s = WebCamUtils.createSocketResponse(
							strUrl,
							getUsername(), getPassword(), 
							WebCamUtils.getFirefoxRequestHeader(),
							WebCamUtils.READ_TIMEOUT,
							null,
							true);
					_is = _s.getInputStream();
					
					List<Header> listHeaders = _s.getResponseHeadersMap();
					endMarker = CameraUtils.getEndMarkerFromHeaders(listHeaders, END_MARKER_BINARY);
					
					// skip the --endmarker string
					ResourceUtils.skipBytes(_is, 2);
				} catch (Exception e) {
					// On failure _is stays null, so no read is attempted and, because bNewConn is
					// true, the call falls back to snapshots.
					Log.d(TAG, "create mjpeg connection failed", e);
				}
			}
			if (_is != null) {
				int iScaleDown = getScaleState().getScaleDown(bIsVisible);
				try {
					byte[] buf = _bufSrc.array();
					Ptr<String> pBlockHeaders = ThreadLocalVariables.getPtrString();
					// At most 20 blocks per call, but every audio block resets i to 0, so audio
					// never uses up the budget. The loop ends on a decoded frame, an H.264/MPEG-4
					// part, a stream error or cancellation.
					int iMaxTries = 20;
					
					for (int i=0; i<iMaxTries && !WebCamUtils.isThreadCancelled(); i++) {
						// A negative length means the block could not be read, which ends the loop
						// with bmp still null.
						int iLength = MjpegUtils.getNextBoundaryBlock(_is, endMarker, buf, 2048 * 1024, pBlockHeaders);
						if (iLength < 0) {
							break;
						}
						
						String strMimeType = StringUtils.getValueBetween(pBlockHeaders.get(), "Content-Type: ", "\n");
						if (strMimeType != null) strMimeType = strMimeType.toLowerCase();
						int iOffset = 0;
						// When a large block starts with the bytes 00 00 01 B2 and is not PCM
						// audio, decoding starts 44 bytes in.
						if (iLength > 44 && buf[0]==0 && buf[1]==0 && buf[2]==1 && buf[3]==(byte)0xb2 && !strMimeType.startsWith("audio/pcm")) {
							// skip the 44-byte header in front of the image data
							iOffset = 44;
						}
						if (strMimeType != null && strMimeType.startsWith("image/jpeg")) {
							// The block is decoded from the chosen offset at the current
							// scale-down factor.
							bmp = WebCamUtils.decodeBitmapFromBuf(buf, iOffset, iScaleDown);
						}
						else if (strMimeType.startsWith("video/h264") || strMimeType.startsWith("video/mpeg4")) {
							// A video codec this driver cannot decode leaves bmp null, so the
							// stream is dropped below and a new connection falls back to
							// snapshots.
							break;
						} else if (strMimeType.startsWith("audio/pcm")) {
							// Recording that the stream carries audio makes the next createAudio
							// build a push-block player fed from this loop.
							_bHasAudioInVideoStream = true;
							i = 0;
							if (_audio != null) {
								synchronized (_audioLock) {
									// _audio is checked again inside the lock because another
									// thread may replace it between the outer test and taking the
									// lock.
									if (_audio != null && _audio instanceof AudioPushBlocks) {
										AudioPushBlocks audio = ((AudioPushBlocks)_audio);
										// skip the 28-byte block header
										if (!audio.isInitialized()) audio.initialize(AudioPushBlocks.ENCODING.PCM_16BIT, 1024); 
										// The payload follows a 28-byte header, e.g. a 1052-byte
										// block passes 1024 bytes of samples.
										audio.addPlaybackBlock(buf, 28, iLength - 28);
									}
								}
							}
						} else if (strMimeType.startsWith("audio/g711u")) {
							_bHasAudioInVideoStream = true;
							i = 0;
							if (_audio != null) {
								synchronized (_audioLock) {
									if (_audio != null && _audio instanceof AudioPushBlocks) {
										AudioPushBlocks audio = ((AudioPushBlocks)_audio);
										// skip the 28-byte block header
										if (!audio.isInitialized()) audio.initialize(AudioPushBlocks.ENCODING.G711, 1024); 
										audio.addPlaybackBlock(buf, 28, iLength - 28);
									}
								}
							}
						} else if (strMimeType.startsWith("audio/g711a")) {
							_bHasAudioInVideoStream = true;
							i = 0;
							if (_audio != null) {
								synchronized (_audioLock) {
									if (_audio != null && _audio instanceof AudioPushBlocks) {
										AudioPushBlocks audio = ((AudioPushBlocks)_audio);
										// skip the 28-byte block header
										if (!audio.isInitialized()) audio.initialize(AudioPushBlocks.ENCODING.G711a, 1024); 
										audio.addPlaybackBlock(buf, 28, iLength - 28);
									}
								}
							}
						}
						
						if (bmp != null) break;
					}
				} catch (Exception e) {}

				// Closing here means the next getBitmap opens a fresh connection instead of
				// reading a stream that produced nothing.
				if (bmp == null || Thread.currentThread().isInterrupted()) {
					// drop the connection when no frame was read
					lostFocus();
				}
			}

			// fall back to snapshots when a new stream gave no frame.
			if (bNewConn && bmp == null) {
				// With streaming off, the recursive call takes the snapshot branch, so the
				// recursion is only one level deep.
				m_bUseMjpeg = false;
				if (!Thread.currentThread().isInterrupted()) {
					bmp = getBitmap(iScreenWidth, iScreenHeight, bIsVisible);
				}
			}
		}
		else {
			// The view is hidden or in snapshot mode, so any open stream is closed before the
			// single-image request.
			lostFocus();
			// get the snapshot
			String strUrl = m_strUrlRoot + String.format(URL_PATH_IMAGE, getUsernameUrlEncoded(), getPasswordUrlEncoded());
			int iScaleDown = getScaleState().getScaleDown(bIsVisible);
			bmp = WebCamUtils.loadWebCamBitmapManual(
					strUrl, 
					getUsername(), getPassword(), 
					iScaleDown);
		}
		
		return bmp;
	}
	
	@Override
	public void lostFocus() {
		// The stream is closed before the socket, and both are nulled so the next getBitmap
		// reconnects.
		CloseUtils.close(_is);
		_is = null;
		
		WebCamUtils.close(_s);
		_s = null;

		super.lostFocus();
	}
	
	@Override
	public boolean gotoHomePosition() {
		String strUrl = m_strUrlRoot + String.format("/cgi-bin/encoder?USER=%1$s&PWD=%2$s&MOVE=HOME", getUsernameUrlEncoded(), getPasswordUrlEncoded());
		String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 
				15000);
		// The camera signals success only through "OK" in the reply text; a failed request returns
		// null and so false.
		return strHtml != null && strHtml.contains("OK");
	}

	@Override
	public boolean gotoPreset(int iPreset) {
		// The preset number is appended after formatting so it sits at the end of the
		// PTZ_PRESET_GO value.
		String strUrl = m_strUrlRoot + String.format("/cgi-bin/encoder?USER=%1$s&PWD=%2$s&PTZ_PRESET_GO=", getUsernameUrlEncoded(), getPasswordUrlEncoded()) + iPreset;
		String strHtml = WebCamUtils.loadWebCamTextManual(
				strUrl, 
				getUsername(), getPassword(), 
				null, 15000);
		return strHtml != null && strHtml.contains("OK");
	}
	
	String[] _arrPresetNames;
	/**
	 * Fetches the preset list once and caches it; a failed fetch leaves the cache null and is
	 * retried next time. For each preset 1..10 it takes the text after the last comma of the
	 * entry, e.g. PTZ_PRESET_GET='3,10,20,Door' gives "Door". Parsing stops at the first entry
	 * that is missing or has no comma past index 0. Empty slots get "Entry_n" on first use, which
	 * is cached too. iPreset is 1-based.
	 */
	String getPresetName(int iPreset) {
		if (_arrPresetNames == null) {
			String strUrl = m_strUrlRoot + String.format("/cgi-bin/encoder?USER=%1$s&PWD=%2$s&PTZ_PRESET_GET", getUsernameUrlEncoded(), getPasswordUrlEncoded());
			String strHtml = WebCamUtils.loadWebCamTextManual(
					strUrl, 
					getUsername(), getPassword(), 
					null, 15000);
			if (strHtml != null) {
				_arrPresetNames = new String[10];
				for (int i=0; i<10; i++) {
					String strBefore = "PTZ_PRESET_GET='" + (i + 1) + ",";
					String strName = StringUtils.getValueBetween(strHtml, strBefore, "'");
					int iIndexBefore = strName == null ? -1 : strName.lastIndexOf(',');
					if (iIndexBefore <= 0) break;
					strName = strName.substring(iIndexBefore + 1);
					_arrPresetNames[i] = strName;
				}
			}
		}
		String strPreset = null;
		if (_arrPresetNames != null) {
			strPreset = _arrPresetNames[iPreset - 1];
			if (strPreset == null) {
				strPreset = "Entry_" + iPreset;
				_arrPresetNames[iPreset - 1] = strPreset;
			}
		}
		return strPreset;
	}

	@Override
	public boolean setPreset(int iPreset) {
		boolean bOK = false;
		// The stored name is reused as the preset memo; without a preset list no request is sent
		// and the result is false.
		String strPresetMemo = getPresetName(iPreset);
		if (strPresetMemo != null) {
			String strUrl = m_strUrlRoot + String.format(
					"/cgi-bin/encoder?USER=%1$s&PWD=%2$s&PTZ_PRESET_SET=%3$d,1,0,0,65535,5,5,7,10,%4$s",
					getUsernameUrlEncoded(), getPasswordUrlEncoded(), iPreset, strPresetMemo);
			String strHtml = WebCamUtils.loadWebCamTextManual(
					strUrl, 
					getUsername(), getPassword(), 
					null, 15000);
			bOK = strHtml != null && strHtml.contains("OK");
		}
		return bOK;
	}
	
	/**
	 * Array order sets which label each button index gets through
	 * ExtraButtons.getExtraButtonLabel.
	 */
	static final ExtraButtons.EXTRA_LABEL[] g_extraLabels = {
		ExtraButtons.EXTRA_LABEL.AUTO_SCAN,
		ExtraButtons.EXTRA_LABEL.BRIGHTNESS_DECR,
		ExtraButtons.EXTRA_LABEL.BRIGHTNESS_INCR,
		ExtraButtons.EXTRA_LABEL.SATURATION_DECR,
		ExtraButtons.EXTRA_LABEL.SATURATION_INCR,
		ExtraButtons.EXTRA_LABEL.CONTRAST_DECR,
		ExtraButtons.EXTRA_LABEL.CONTRAST_INCR
	};
	
	@Override
	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int buttonIndex) {
		return ExtraButtons.getExtraButtonLabel(g_extraLabels, buttonIndex);
	}
	
	/**
	 * -1 means not read from the camera yet; only m_iContrast is tested as the marker for all
	 * three values.
	 */
	int m_iBrightness = -1;
	int m_iSaturation = -1;
	int m_iContrast = -1;
	boolean _bAutoScanOn;
	String _strImageAdjustmentPath;
	
	@Override
	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL enumExtra) {
		boolean bSuccess = false;
		String strUrl = null;
		// On the first press, reads the current settings from the encoder path and, if that gives
		// no reply, from the mpeg4 path. Whichever path is tried last is kept in
		// _strImageAdjustmentPath for the later writes. Values missing from the reply default to
		// 50. If neither path answers, the press fails and the read is retried next time.
		if (m_iContrast == -1) {
			_strImageAdjustmentPath = String.format("/cgi-bin/encoder?USER=%1$s&PWD=%2$s&CHANNEL=1", getUsernameUrlEncoded(), getPasswordUrlEncoded());
			strUrl = m_strUrlRoot + _strImageAdjustmentPath + "&VIDEO_BITRATE&VIDEO_RESOLUTION&VIDEO_FPS_NUM&VIDEO_BRIGHTNESS&VIDEO_CONTRAST&VIDEO_HUE&VIDEO_SATURATION";
			String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			if (strHtml == null) {
				// try mpeg4 path
				_strImageAdjustmentPath = String.format("/cgi-bin/mpeg4?USER=%1$s&PWD=%2$s&CHANNEL=1", getUsernameUrlEncoded(), getPasswordUrlEncoded());
				strUrl = m_strUrlRoot + _strImageAdjustmentPath + "&VIDEO_BITRATE&VIDEO_RESOLUTION&VIDEO_FPS_NUM&VIDEO_BRIGHTNESS&VIDEO_CONTRAST&VIDEO_HUE&VIDEO_SATURATION";
				strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			}
			if (strHtml != null) {
				// VIDEO_BRIGHTNESS='50'
				String strBrightness = getConfigValue(strHtml, "VIDEO_BRIGHTNESS");
				m_iBrightness = StringUtils.toint(strBrightness, 50);
				m_iSaturation = StringUtils.toint(getConfigValue(strHtml, "VIDEO_SATURATION" ), 50);
				m_iContrast = StringUtils.toint(getConfigValue(strHtml, "VIDEO_CONTRAST" ), 50);
			}
			if (m_iContrast == -1) return bSuccess;
		}
		
		String strUrlPartial = null;
		switch (enumExtra) {
		case BRIGHTNESS_DECR:
			// Each step moves 10 and is clamped to 0..100, e.g. 95 + 10 gives 100 and 5 - 10 gives
			// 0.
			m_iBrightness = Math.max(0, m_iBrightness - 10);
			strUrlPartial = _strImageAdjustmentPath + "&VIDEO_BRIGHTNESS=" + m_iBrightness;
			break;
		case BRIGHTNESS_INCR:
			m_iBrightness = Math.min(100, m_iBrightness + 10);
			strUrlPartial = _strImageAdjustmentPath + "&VIDEO_BRIGHTNESS=" + m_iBrightness;
			break;
		case CONTRAST_DECR:
			m_iContrast = Math.max(0, m_iContrast - 10);
			strUrlPartial = _strImageAdjustmentPath + "&VIDEO_CONTRAST=" + m_iContrast;
			break;
		case CONTRAST_INCR:
			m_iContrast = Math.min(100, m_iContrast + 10);
			strUrlPartial = _strImageAdjustmentPath + "&VIDEO_CONTRAST=" + m_iContrast;
			break;
		case SATURATION_DECR:
			m_iSaturation = Math.max(0, m_iSaturation - 10);
			strUrlPartial = _strImageAdjustmentPath + "&VIDEO_SATURATION=" + m_iSaturation;
			break;
		case SATURATION_INCR:
			m_iSaturation = Math.min(100, m_iSaturation + 10);
			strUrlPartial = _strImageAdjustmentPath + "&VIDEO_SATURATION=" + m_iSaturation;
			break;
		case AUTO_SCAN:
			// The scan state is tracked only locally and flips before the camera answers.
			_bAutoScanOn = !_bAutoScanOn;
			// Unlike the adjustment branches, whose path already has the credentials filled in,
			// this path keeps %1$s/%2$s for the String.format below.
			strUrlPartial = "/cgi-bin/encoder?USER=%1$s&PWD=%2$s&PTZ_TOUR_STATE=" + (_bAutoScanOn ? "SCAN" : "DISABLE");
			break;
		default: 
			return bSuccess;
		}
		
		if (strUrlPartial != null) {
			// Formatting the adjustment paths has no effect when they hold no placeholders, so
			// every branch can share this one call.
			strUrl = m_strUrlRoot + String.format(strUrlPartial, getUsernameUrlEncoded(), getPasswordUrlEncoded());
			String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 
					15000);
			bSuccess = strHtml != null && strHtml.contains("OK");
		}
		
		return bSuccess;
	}

	@Override
	public boolean panKeyDown(PanDirection dir) {
		boolean bSuccess = false;
		String strUrl = null;
		switch (dir) {
		// Each direction sends a MOVE command at speed 2; a direction not listed leaves strUrl
		// null and returns false without a request.
		case Left: strUrl = m_strUrlRoot + "/cgi-bin/encoder?USER=%1$s&PWD=%2$s&MOVE=LEFT,2"; break;
		case Right: strUrl = m_strUrlRoot + "/cgi-bin/encoder?USER=%1$s&PWD=%2$s&MOVE=RIGHT,2"; break;
		case Up: strUrl = m_strUrlRoot + "/cgi-bin/encoder?USER=%1$s&PWD=%2$s&MOVE=UP,2"; break;
		case Down: strUrl = m_strUrlRoot + "/cgi-bin/encoder?USER=%1$s&PWD=%2$s&MOVE=DOWN,2"; break;
		}
		if (strUrl != null) {
			strUrl = String.format(strUrl, getUsernameUrlEncoded(), getPasswordUrlEncoded());
			String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 
					15000);
			bSuccess = strHtml != null && strHtml.contains("OK");
		}
		
		return bSuccess;
	}

	@Override
	public boolean panKeyUp(PanDirection dir) {
		// One stop command ends movement whatever direction was pressed.
		String strUrl = m_strUrlRoot + String.format("/cgi-bin/encoder?USER=%1$s&PWD=%2$s&MOVE=STOP,5,5", getUsernameUrlEncoded(), getPasswordUrlEncoded());
		String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		return strHtml != null && strHtml.contains("OK");
	}
	
	@Override
	public boolean zoomKeyDown(CameraInterface.ZOOM dir) {
		boolean bSuccess = false;
		String strUrl = null;
		String strUrlCont = null;
		// Each zoom direction has a stepped command tried first and a continuous command used as
		// the fallback.
		switch (dir) {
		case IN: 
			strUrl = m_strUrlRoot + String.format("/cgi-bin/encoder?USER=%1$s&PWD=%2$s&STEPPED_ZOOM=TELE,200", getUsernameUrlEncoded(), getPasswordUrlEncoded());
			strUrlCont = m_strUrlRoot + String.format("/cgi-bin/encoder?USER=%1$s&PWD=%2$s&ZOOM=TELE,0x2", getUsernameUrlEncoded(), getPasswordUrlEncoded());
			break;
		case OUT: 
			strUrl = m_strUrlRoot + String.format("/cgi-bin/encoder?USER=%1$s&PWD=%2$s&STEPPED_ZOOM=WIDE,200", getUsernameUrlEncoded(), getPasswordUrlEncoded());  
			strUrlCont = m_strUrlRoot + String.format("/cgi-bin/encoder?USER=%1$s&PWD=%2$s&ZOOM=WIDE,0x2", getUsernameUrlEncoded(), getPasswordUrlEncoded());
			break;
		}
		if (strUrl != null) {
			String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 
					15000);
			bSuccess = strHtml != null && strHtml.contains("OK");
			if (!bSuccess) {
				// quit if cancel thread
				if (WebCamUtils.isThreadCancelled()) return bSuccess;
				
				// stepped zoom failed, try the continuous zoom command instead.
				strHtml = WebCamUtils.loadWebCamTextManual(strUrlCont, getUsername(), getPassword(), 
						15000);
				bSuccess = strHtml != null && strHtml.contains("OK");
			}
		}
		
		return bSuccess;
	}
	
	@Override
	public boolean zoomKeyUp(CameraInterface.ZOOM dir) {
		String strUrl = m_strUrlRoot + String.format("/cgi-bin/encoder?USER=%1$s&PWD=%2$s&ZOOM=STOP", getUsernameUrlEncoded(), getPasswordUrlEncoded());
		String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		// The zoom stop ignores dir, like the pan stop.
		Boolean bSuccess = strHtml != null && strHtml.contains("OK");
		return bSuccess;
	}
	
	@Override
	public boolean setRelay(int iRelay, boolean value) {
		// iRelay does not shape the request; value only appends "1" or "0" after the DIO_OUTPUT
		// text, and success requires the reply to begin with "OK".
		String strUrl = m_strUrlRoot + String.format("/cgi-bin/encoder?USER=%1$s&PWD=%2$s&DIO_OUTPUT=0x1", getUsernameUrlEncoded(), getPasswordUrlEncoded()) + (value ? "1" : "0");
		String strRet = WebCamUtils.loadWebCamTextManual(
				strUrl, 
				getUsername(), getPassword(), 
				null,
				15000);
		return strRet != null && strRet.startsWith("OK");
	}

	/**
	 * Set by getBitmap when audio parts appear in the stream; stays set for the rest of the
	 * object's life.
	 */
	boolean _bHasAudioInVideoStream;
	@Override
	public AudioStub createAudio() {
		AudioStub new_audio;
		// Audio in the stream feeds a push-block player from getBitmap; otherwise a separate audio
		// stream URL is opened. Both attach the same kind of record-only delegate, so microphone
		// upload is set up either way.
		if (_bHasAudioInVideoStream) {
			AudioPushBlocks a = new AudioPushBlocks();
			new_audio = a;
			AudioActiCamera.RecordPart vpa = new AudioActiCamera.RecordPart(a, m_strUrlRoot, getUsername(), getPassword());
			a.setRecordOnlyDelegate(vpa);
		}
		else {
			String strUrlPlayback = m_strUrlRoot + "/cgi-bin/cmd/system?GET_STREAM=AUDIO";
			AudioActiCamera a = new AudioActiCamera(strUrlPlayback, getUsername(), getPassword());
			new_audio = a;
			AudioActiCamera.RecordPart vpa = new AudioActiCamera.RecordPart(a, m_strUrlRoot, getUsername(), getPassword());
			a.setRecordOnlyDelegate(vpa);
		}
		return new_audio;
	}

	/**
	 * Returns the text between KEY=' and the next single quote, e.g. a reply holding
	 * VIDEO_CONTRAST='45' gives "45"; callers turn a null result into the default 50 through
	 * StringUtils.toint.
	 */
	public static String getConfigValue(String strConfig, String strKey) {
		String strValue = null;
		String strFind = strKey + "='";
		int iStart = strConfig.indexOf(strFind);
		if (iStart > 0) {
			iStart += strFind.length();
			int iEnd = strConfig.indexOf('\'', iStart);
			strValue = strConfig.substring(iStart, iEnd);
		}
		return strValue;
	}
}
