/*
 * Drives a network camera over HTTP. Frames come either from a persistent multipart MJPEG stream
 * or from single JPEG requests, and PTZ moves, presets, alarm triggers and two-way audio setup are
 * sent as CGI requests. getBitmap tries the stream first while the view is visible and m_bUseMjpeg
 * is set. When a new connection yields no frame, it clears that flag and falls back to probing
 * four snapshot URL forms, remembering the first that works. The open connection, its input stream
 * and its boundary marker are shared fields that lostFocus releases, and the record URL is looked
 * up once and then cached.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.CloseUtils;
import com.obmetra.common.StringUtils;
import com.obmetra.jsputils.ApacheHttpCompat.Header;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.PanDirection;

import java.io.InputStream;
import java.util.List;

public class CameraSony extends CameraInterface.Stub implements
		AudioAxisSeries.SetupRecordCallback {

	public static final String CAMERA_SONY_SNC_RZ25 = "Sony SNC-RZ25";
	public static final String CAMERA_SONY_WEB_CAM = "Sony Web Cam";
	public static final String CAMERA_SONY_IP_CAM = "Sony IP Camera";
	/**
	 * Handed to the provider base class by CameraProvider.
	 */
	static final int CAPABILITIES = 20767;

	public CameraSony(CameraProviderInterface provider, String strUrlRoot,
			String strUsername, String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
		getScaleState().setInitialScaleDown(1, 1);
		// Streaming is tried first and is switched off for this object once the stream fails on
		// connect or reports a video content type.
		m_bUseMjpeg = true;
	}

	@Override
	public void setCamInstance(String strCamInstance) {
		super.setCamInstance(strCamInstance);
		// Non-numeric input defaults to 1, and only values above 1 add the instance string to the
		// MJPEG path.
		m_iCamInstance = StringUtils.toint(strCamInstance, 1);
	}

	int m_iCamInstance;
	/**
	 * -1 means no snapshot form has worked yet, so getBitmap probes forms 0 to 3.
	 */
	int _iBitmapMethod = -1;
	/**
	 * 0 means no usable record format is known, which keeps setupRecordAudioAxis from initializing
	 * recording.
	 */
	int _iRecordMimeType = 0;
	String _strUrlRecord;
	boolean m_bUseMjpeg;

	static final String URL_PATH_IMAGE_ONESHOT_RESOLUTION_1 = "/oneshotimage.jpg?resolution=%1$dx%2$d";
	/**
	 * %1$s takes the raw instance string, so instance "2" gives /oneshotimage2.
	 */
	static final String URL_PATH_IMAGE_ONESHOT_RESOLUTION = "/oneshotimage%1$s";
	static final String URL_PATH_IMAGE_VISIBLE = "/jpeg/vga.jpg";
	static final String URL_PATH_IMAGE_NOT_VISIBLE = "/jpeg/qvga.jpg";
	/**
	 * An empty suffix for channel 1 gives /image, and channel 3 gives /image3.
	 */
	static final String URL_PATH_MJPEG = "/image%1$s";

	/**
	 * Boundary bytes taken from the stream's response headers, used to find where each frame ends.
	 */
	byte[] endMarker;
	InputStream _is;
	WebCamUtils.CreateSocketResponse _s;

	/**
	 * Only indexes 0 to 3 build a URL, and any other index returns null without a request. A
	 * success stores the index, while a failure leaves the earlier choice in place.
	 */
	public Bitmap getBitmapMethod(int iBitmapMethod, int iScreenWidth,
			int iScreenHeight, boolean bIsVisible) {
		Bitmap output = null;
		String strUrl = null;
		switch (iBitmapMethod) {
		case 0: {
			strUrl = m_strUrlRoot
					+ String.format(URL_PATH_IMAGE_ONESHOT_RESOLUTION,
							getCamInstance());
			break;
		}
		case 1: {
			strUrl = m_strUrlRoot
					+ String.format(URL_PATH_IMAGE_ONESHOT_RESOLUTION_1,
							iScreenWidth, iScreenHeight);
			break;
		}
		case 2: {
			strUrl = m_strUrlRoot + URL_PATH_IMAGE_NOT_VISIBLE;
			break;
		}
		case 3: {
			strUrl = m_strUrlRoot + URL_PATH_IMAGE_VISIBLE;
			break;
		}
		}
		if (strUrl != null) {
			int iScaleDown = getScaleState().getScaleDown(bIsVisible);
			output = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(),
					getPassword(), iScaleDown);
			if (output != null) {
				_iBitmapMethod = iBitmapMethod;
			}
		}
		return output;
	}

	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight,
			boolean bIsVisible) {

		Bitmap output = null;
		// The stream is used only while visible, and hidden views always go through single
		// snapshots.
		if (bIsVisible && m_bUseMjpeg) {
			boolean bNewConn = false;
			// A stream is opened only when none is open, and bNewConn records that this call
			// opened it.
			if (_s == null) {
				bNewConn = true;
				String strUrl = m_strUrlRoot
						+ String.format(URL_PATH_MJPEG, m_iCamInstance > 1 ? getCamInstance()
								: "");
				try {
					_s = WebCamUtils.createSocketResponse(strUrl,
							getUsername(), getPassword(), null,
							WebCamUtils.READ_TIMEOUT, null, true);
					_is = _s.getInputStream();
					List<Header> headers = _s.getResponseHeadersMap();
					endMarker = CameraUtils.getEndMarkerFromHeaders(headers,
							END_MARKER);
					String strContentType = WebCamUtils.getHeaderValue(headers,
							"Content-Type");
					// MPEG or H.264 content can't be split into JPEG frames, so streaming is
					// disabled and the fallback below closes this connection.
					if (strContentType != null) {
						if (strContentType.startsWith("video/mpeg")) {
							m_bUseMjpeg = false;
						} else if (strContentType.startsWith("video/h264")) {
							m_bUseMjpeg = false;
						}
					}
				} catch (Exception e) {
					Log.d(TAG, "create mjpeg connection failed", e);
					// Clearing _s here makes the read below skip and sends control to the
					// fallback.
					lostFocus();
				}
			}
			if (_s != null && m_bUseMjpeg) {
				int iScaleDown = getScaleState().getScaleDown(bIsVisible);
				try {
					output = WebCamUtils.readBitmapFromInputStreamMjpeg(_is,
							false, iScaleDown, endMarker, null, 0);
				} catch (Exception e) {
					Log.d(TAG, "read mjpeg frame failed", e);
				}
				// A failed read on an older stream only closes it so the next call reconnects, and
				// streaming stays enabled.
				if (output == null) {
					lostFocus();
				}
			}
			// Only a connection opened by this call and yielding no frame triggers the fallback.
			// The recursive call then takes the snapshot branch because m_bUseMjpeg is now false.
			if (output == null && bNewConn) {
				// fall back to single image requests
				m_bUseMjpeg = false;
				lostFocus();
				// An interrupted thread gets null instead of a retry.
				if (!Thread.currentThread().isInterrupted()) {
					output = getBitmap(iScreenWidth, iScreenHeight, bIsVisible);
				}
			}
		} else {
			// Forms are tried in order until one returns a bitmap. If all fail, _iBitmapMethod
			// stays -1 and the next call probes again.
			if (_iBitmapMethod == -1) {
				int i = 0;
				while (i <= 3 && output == null) {
					output = getBitmapMethod(i, iScreenWidth, iScreenHeight,
							bIsVisible);
					++i;
				}
			} else {
				output = getBitmapMethod(_iBitmapMethod, iScreenWidth,
						iScreenHeight, bIsVisible);
			}
		}
		return output;
	}

	@Override
	public void lostFocus() {
		// Nulling both fields makes the next visible getBitmap open a fresh stream.
		CloseUtils.close(_is);
		_is = null;
		WebCamUtils.close(_s);
		_s = null;
	}

	@Override
	public boolean gotoHomePosition() {
		boolean output;
		String strUrl = m_strUrlRoot
				+ "/command/presetposition.cgi?HomePos=ptz-recall";
		String text = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(),
				getPassword(), 15000);
		// Any non-null response text counts as success, whatever it contains.
		output = (text != null);
		return output;
	}

	@Override
	public boolean gotoPreset(int iPreset) {
		boolean output;
		String strUrl = m_strUrlRoot
				+ "/command/presetposition.cgi?PresetCall=" + iPreset + ",10";
		String text = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(),
				getPassword(), 15000);
		output = (text != null);
		return output;
	}

	@Override
	public boolean panKeyDown(PanDirection pan) {
		boolean output = false;
		String strUrl = null;
		// A direction without a case leaves strUrl null and returns false without a request.
		switch (pan) {
		case Left:
			strUrl = m_strUrlRoot + "/command/ptzf.cgi?relative=0405";
			break;
		case Right:
			strUrl = m_strUrlRoot + "/command/ptzf.cgi?relative=0605";
			break;
		case Up:
			strUrl = m_strUrlRoot + "/command/ptzf.cgi?relative=0805";
			break;
		case Down:
			strUrl = m_strUrlRoot + "/command/ptzf.cgi?relative=0205";
			break;
		}
		if (strUrl != null) {
			String text = WebCamUtils.loadWebCamTextManual(strUrl,
					getUsername(), getPassword(), 15000);
			if (text != null) {
				output = true;
			} else {
				output = false;
			}
		}
		return output;
	}

	@Override
	public boolean zoomKeyDown(CameraInterface.ZOOM dir) {
		boolean output = false;
		String strUrl = null;
		// Directions other than IN and OUT return false without a request.
		switch (dir) {
		case IN:
			strUrl = m_strUrlRoot + "/command/ptzf.cgi?Relative=1101";
			break;
		case OUT:
			strUrl = m_strUrlRoot + "/command/ptzf.cgi?Relative=1001";
			break;
		}
		if (strUrl != null) {
			String text = WebCamUtils.loadWebCamTextManual(strUrl,
					getUsername(), getPassword(), 15000);
			if (text != null) {
				output = true;
			} else {
				output = false;
			}
		}
		return output;
	}

	@Override
	public void setupRecordAudioAxis() {
		int iSampleSize = 500;
		// The camera is queried only until a record URL has been cached.
		if (_strUrlRecord == null) {
			// ask the camera which audio-out codec is active
			String strUrl = m_strUrlRoot
					+ "/command/inquiry.cgi?inqjs=system&inqjs=camera";
			String strHtml = WebCamUtils.loadWebCamTextManual(strUrl,
					getUsername(), getPassword(), 15000);
			// AudioOutFunc is 1-based and indexes the slash-separated AudioOutSupportedCodec list.
			// AudioOutFunc="2" with "a/b/c" picks "b" and gives /audio-out/b.cgi. A missing or
			// non-numeric value gives -2, so no URL is built.
			int i = StringUtils
					.toint(StringUtils.getValueBetween(strHtml,
							"AudioOutFunc=\"", "\""), -1) - 1;
			if (i >= 0) {
				String strValue = StringUtils.getValueBetween(strHtml,
						"AudioOutSupportedCodec=\"", "\"");
				if (strValue != null) {
					String[] arrParts = strValue.split("/");
					if (arrParts != null && i < arrParts.length) {
						String strCodec = arrParts[i];
						_strUrlRecord = m_strUrlRoot
								+ String.format("/audio-out/%1$s.cgi",
										strCodec);
						// Only g711_64 sets a format. Other codecs get a URL, but the format stays
						// 0 and recording is not initialized.
						if ("g711_64".equals(strCodec)) {
							_iRecordMimeType = 2;
						}
					}
				}
			}
		}
		if (_strUrlRecord != null && _iRecordMimeType != 0) {
			// The cast relies on _audio being the AudioAxisSeries built by createAudio.
			AudioAxisSeries audio = (AudioAxisSeries) _audio;
			audio.initializeRecord(_strUrlRecord, _iRecordMimeType,
					iSampleSize);
		}
	}

	@Override
	public AudioStub createAudio() {
		String strUrlPlayback = m_strUrlRoot + "/audio";
		// Default record URL, which setupRecordAudioAxis may replace through initializeRecord.
		String strUrlRecord = m_strUrlRoot + "/audio-out/g711_64.cgi";
		AudioAxisSeries output = new AudioAxisSeries(strUrlPlayback,
				strUrlRecord, getUsername(), getPassword());
		// Registers this camera as the record-setup callback, which brings setupRecordAudioAxis
		// into play.
		output.setSetupRecordCallback(this);
		return output;
	}

	/**
	 * Registers this model under the given category and name with the shared capability value, and
	 * reports it as not a DVR.
	 */
	static public class CameraProvider extends CameraProviderInterface.ClassStub {

		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}

		@Override
		public String getComment() {
			return "Set Video Mode to JPEG in the camera settings. Supported audio codecs are G711, G726 at 24/32kps. Enter stream number in Ch.# field.";
		}

		@Override
		public boolean isDvr() {
			return false;
		}
	}

	/**
	 * Button index maps to the alarm output in this order, so index 0 is TRIGGER_ON.
	 */
	static final ExtraButtons.EXTRA_LABEL[] g_extraLabels = {
			ExtraButtons.EXTRA_LABEL.TRIGGER_ON,
			ExtraButtons.EXTRA_LABEL.TRIGGER2_ON };

	@Override
	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int buttonIndex) {
		return ExtraButtons.getExtraButtonLabel(g_extraLabels, buttonIndex);
	}

	@Override
	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL extra) {
		boolean output = false;
		String strUrl = null;
		// Each trigger label fires its alarm output, and any other label returns false without a
		// request.
		switch (extra) {
		case TRIGGER_ON:
			strUrl = m_strUrlRoot + "/command/main.cgi?Trigger=alarmout1";
			break;
		case TRIGGER2_ON:
			strUrl = m_strUrlRoot + "/command/main.cgi?Trigger=alarmout2";
			break;
		}
		if (strUrl != null) {
			String strHtml = WebCamUtils.loadWebCamTextManual(strUrl,
					getUsername(), getPassword(), 15000);
			if (strHtml != null) {
				output = true;
			} else {
				output = false;
			}
		}
		return output;
	}

}
