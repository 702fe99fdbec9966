/*
 * Drives a network camera over HTTP. It fetches snapshot bitmaps from whichever of two snapshot
 * paths answers, and it controls pan, tilt, zoom, presets, focus, iris, IR-cut mode, light and
 * motion detection by sending XML bodies in hand-built HTTP PUT requests over raw sockets. Most
 * operations first resolve the real URL root once by following a 302 redirect, then build every
 * URL from it. sendCmd is the shared request engine: it tries cached Digest or Basic credentials
 * and retries once with a fresh Digest header after a 401. On the first rejected /PSIA/ call it
 * switches this instance's later calls to /ISAPI/ paths. A static table and two nested provider
 * classes expose the driver, its compatible make/model names and its capability flags.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.common.CloseUtils;
import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.DigestAuthUtils;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.PanDirection;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;

/**
 * The snapshot path and the command path style are each discovered at run time and kept in
 * instance fields, so one instance should serve one camera.
 */
public class CameraHikvisionDs2Cd8153Fe extends CameraInterface.Stub {

	final static String TAG = CameraHikvisionDs2Cd8153Fe.class.getSimpleName();
	/**
	 * Driver identifiers. getCompatibleMakeModels maps extra make/model names onto three of them.
	 */
	public static final String CAMERA_HIKVISION_DS2CD8153FE = "Hikvision DS-2CD8153F-E";
	public static final String CAMERA_LTS_PLATINUM_IP_CAMERA = "LTS Platinum IP Camera";
	public static final String CAMERA_TRENDNET_TVIP262_RTSP = "TRENDnet TV-IP262 Series";
	public static final String CAMERA_TRENDNET_TVIP450_RTSP = "TRENDnet TV-IP450 (RTSP)";
	public static final String CAMERA_HIKVISION_DS2CD2432FI = "Hikvision DS-2CD2432F-I";
	public static final String CAMERA_TRENDNET_TVIP310_RTSP = "TRENDnet TV-IP310 (RTSP)";
	
	/**
	 * Each entry pairs a make and a model display name with the driver identifier it reuses. For
	 * example, the "Infinity IP Camera" model is served by the CAMERA_HIKVISION_DS2CD8153FE
	 * driver.
	 */
	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() {
		ArrayList<CameraProviderInterface.CompatibleMakeModel> list = new ArrayList<CameraProviderInterface.CompatibleMakeModel>();
		
		list.add(new CameraProviderInterface.CompatibleMakeModel("Hikvision", "Hikvision DS-2CD7153-E", CAMERA_HIKVISION_DS2CD8153FE));
		list.add(new CameraProviderInterface.CompatibleMakeModel("Infinity", "Infinity IP Camera", CAMERA_HIKVISION_DS2CD8153FE));
		list.add(new CameraProviderInterface.CompatibleMakeModel("Hikvision", "Hikvision DS-2CD3332-I", CAMERA_HIKVISION_DS2CD8153FE));
		list.add(new CameraProviderInterface.CompatibleMakeModel("Hikvision", "Hikvision DS-2DF7284-D", CAMERA_HIKVISION_DS2CD2432FI));
		list.add(new CameraProviderInterface.CompatibleMakeModel("TRENDnet", "TRENDnet TV-IP311 (RTSP)", CAMERA_TRENDNET_TVIP310_RTSP));
		list.add(new CameraProviderInterface.CompatibleMakeModel("Veditec", "Veditec VED-2CD7153-E", CAMERA_HIKVISION_DS2CD2432FI));

		// Passing a zero-length array lets toArray allocate a correctly typed array of the list's
		// size.
		return list.toArray(new CameraProviderInterface.CompatibleMakeModel[0]);
	}

	/**
	 * Capability flags handed unchanged to every CameraProvider through its superclass
	 * constructor.
	 */
	final static int CAPABILITIES = 53533;

	/**
	 * Snapshot type 0 (or any value <= 0) uses this path; type 1 uses URL_PATH_IMAGE2.
	 */
	final static String URL_PATH_IMAGE = "/Streaming/channels/1/picture";
	final static String URL_PATH_IMAGE2 = "/onvif/snapshot";

	public CameraHikvisionDs2Cd8153Fe(CameraProviderInterface cameraProvider, String strUrlRoot, 
			String strUsername, String strPassword) {
		super(cameraProvider, strUrlRoot, strUsername, strPassword);
		
		// Seeds the scale state that getBitmapSnapshotInternal reads back on every fetch through
		// getScaleDown(bIsVisible).
		getScaleState().setInitialScaleDown(2, 4);
	}

	/**
	 * Null until a redirect lookup succeeds. Because the check is only for null, each later call
	 * retries the lookup while it keeps failing, and callers bail out on null.
	 */
	String _strRealUrlRoot;
	void getRealUrlRootIfNeeded() {
		if (_strRealUrlRoot == null) {
			_strRealUrlRoot = RedirectUtils.getRealUrlRootForHttp302Redirect(m_strUrlRoot);
		}
	}

	/**
	 * -1 until the first snapshot attempt, then 0 or 1 for whether that first attempt produced an
	 * image. It is never reset afterwards.
	 */
	int _iHasImage = -1;
	/**
	 * -1 when unknown or when the last fetch failed; otherwise 0 or 1 for the snapshot path that
	 * last worked.
	 */
	int _iSnapshotType = -1;
	/**
	 * On success it remembers which path worked; on failure it stores -1, so the next
	 * getBitmapSnapshot probes again from path 0.
	 */
	Bitmap getBitmapSnapshotInternal(int iSnapshotType, boolean bIsVisible) {
		
		String strUrl = _strRealUrlRoot + ((iSnapshotType <= 0) ? URL_PATH_IMAGE : URL_PATH_IMAGE2);
		int iScaleDown = getScaleState().getScaleDown(bIsVisible);
		Bitmap bmpSnapshot = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), iScaleDown);
		_iSnapshotType = (bmpSnapshot == null) ? -1 : iSnapshotType;
		return bmpSnapshot;
	}
	
	/**
	 * On the first call (type -1) it tries path 0, then path 1 if that returned null. If path 1
	 * worked, the type becomes 1, the first branch is skipped from then on and only path 1 is
	 * fetched. If path 0 keeps working, only path 0 is fetched. The screen size arguments are not
	 * used here.
	 */
	Bitmap getBitmapSnapshot(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		Bitmap bmpSnapshot = null;
		
		// if we haven't determinted which type works, try both, starting with 0
		if (_iSnapshotType <= 0) {
			bmpSnapshot = getBitmapSnapshotInternal(0, bIsVisible);
		}
		if (bmpSnapshot == null || _iSnapshotType == 1) {
			bmpSnapshot = getBitmapSnapshotInternal(1, bIsVisible);
		}
		// Only the outcome of the very first fetch is recorded, because later calls see a value
		// that is no longer negative.
		if (_iHasImage < 0) {
			_iHasImage = (bmpSnapshot == null) ? 0 : 1;
		}

		return bmpSnapshot;
	
	}

	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight,
			boolean bIsVisible) {
		
		Bitmap bmpResult = null;
		
		// Without a resolved root no URL can be built, so the result stays null.
		getRealUrlRootIfNeeded();
		if (_strRealUrlRoot == null) {
			return bmpResult;
		}
	
		bmpResult = getBitmapSnapshot(iScreenWidth, iScreenHeight, bIsVisible);

		return bmpResult;
	}
	
	/**
	 * Per-instance state shared by every sendCmd call: -1 undecided, 1 rewrite /PSIA/ paths to
	 * /ISAPI/, 0 keep /PSIA/. It is a holder so the static sendCmd can update it.
	 */
	Ptr<Integer> _pUseIsapiPath = new Ptr<Integer>(-1);
	/**
	 * Sends one XML command as HTTP PUT and returns true only when the response contains
	 * <statusCode>1</statusCode>. A null strCmd sends an empty body with Content-Length 0.
	 */
	public static boolean sendCmd(String strUrl, String strUsername, String strPassword, String strCmd, Ptr<Integer> pUseIsapiPath) {
	
		boolean bSucceeded = false;
		
		// Only the PTZ and System prefixes are mapped. For example,
		// /PSIA/PTZ/channels/1/continuous becomes /ISAPI/PTZCtrl/channels/1/continuous, while a
		// /PSIA/Custom/ path is sent unchanged.
		if (pUseIsapiPath.get() == 1) {
			if (strUrl.contains("/PSIA/PTZ/")) {
				strUrl = strUrl.replace("/PSIA/PTZ/", "/ISAPI/PTZCtrl/");
			} else if (strUrl.contains("/PSIA/System/")) {
				strUrl = strUrl.replace("/PSIA/System/", "/ISAPI/System/");
			}
		}
	
		// The XML prolog is added only when there is a body and it lacks one. A null body stays
		// null.
		if (strCmd != null && !StringUtils.contains(strCmd, "<?xml ")) {
			strCmd = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n" + strCmd;
		}
		
		String strResult = null;
		String strResponseHeaders = null;
		URL url;
		Socket socket = null;
		try {
			url = new URL(strUrl);

			// A protocol starting with "https" selects a TLS socket and default port 443; anything
			// else uses port 80.
			boolean bIsHttps = url.getProtocol().startsWith("https");

			String strUrlIp = url.getHost();
			int iUrlPort = url.getPort();
			// URL.getPort returns -1 when the URL names no explicit port.
			if (iUrlPort < 0) {
				iUrlPort = bIsHttps ? 443 : 80;
			}

			// format GET parameters
			String strGetParams = (url.getQuery() == null) ? "" : ("?" + url.getQuery());
			// The request line carries only the path and query; the host and port go to the socket
			// and the Host header.
			String strUrlPath = url.getPath() + strGetParams;

			StringBuilder buf = new StringBuilder();

			String strVerb = "PUT";
			String strCharset = "UTF-8";
			
			// HTTP/1.0 together with Connection: close asks the server to close the connection
			// once the response is sent.
			buf.append(String.format("%1$s %2$s HTTP/1.0\r\n", strVerb, strUrlPath));
			buf.append("Content-Type: text/xml; charset=" + strCharset + "\r\n");
			buf.append(String.format("User-Agent: %1$s\r\n", WebCamUtils.BROWSER_USERAGENT_DEFAULT));
			buf.append(String.format("Host: %1$s:%2$d\r\n", strUrlIp, iUrlPort));
			
			buf.append("Connection: close\r\n");
			
			// include Content-Length
			String strPostData = strCmd;
			// A body-less command reports length 0.
			buf.append(String.format("Content-Length: %1$d\r\n", (strPostData == null) ? 0 : strPostData.length()));
			
			// The Digest cache is keyed by URL, credentials and verb, so after an ISAPI rewrite
			// the rewritten URL gets its own entry. When no digest is cached, Basic credentials
			// are sent if available.
			String strDigestHeaderValue = DigestAuthUtils.getDigestCache(DigestAuthUtils.getDigestCacheKeyMethod(strUrl, strUsername, strPassword, strVerb));
			if (strDigestHeaderValue != null) {
				buf.append("Authorization: Digest " + strDigestHeaderValue + "\r\n");
			} else {	
				String strBasicAuthString = WebCamUtils.getBasicAuthString(strUsername, strPassword);
				if (strBasicAuthString != null) {
					
					buf.append("Authorization: Basic " + strBasicAuthString + "\r\n");
				}
			}
			
			// close the header
			buf.append("\r\n");
			
			// request body, if any
			if (strPostData != null && strPostData.length() > 0) {
				buf.append(strPostData);
			}
			
			socket = WebCamUtils.createSocketAndConnect(strUrlIp, iUrlPort, bIsHttps, WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);
			
			InputStream inputStream = socket.getInputStream();
			OutputStream outputStream = socket.getOutputStream();
			
			// send request
			outputStream.write(buf.toString().getBytes());
			
			// read response
			strResult = ResourceUtils.readAsStringFromInputStream(inputStream);

			// see if we got a 401.  If so, build a Digest header and try again
			if (StringUtils.contains(strResult, "401 Unauthorized")) {
			
				// The first connection is closed here; the retry opens a new one.
				CloseUtils.close(socket);
				
				// The header block is the text between the end of the status line and the blank
				// line. storeDigestCacheForResponse derives and caches a digest from it and
				// returns the key that is then read back.
				strResponseHeaders = StringUtils.getValueBetween(strResult, "\r\n", "\r\n\r\n");
				
				strDigestHeaderValue = DigestAuthUtils.getDigestCache(
						DigestAuthUtils.storeDigestCacheForResponse(strUrl, strUsername, strPassword, strVerb, strResponseHeaders));

				// Swaps the existing Authorization line of the already-built request for the
				// Digest one, keeping the other headers and the body as they were.
				String strBuf = buf.toString();
				int iBefore = StringUtils.indexOf(strBuf, "Authorization: ", 0, false);
				int iAfter = StringUtils.indexOf(strBuf, "\r\n", iBefore, true);
				String strBefore = strBuf.substring(iBefore, iAfter);
				String strAfter = "Authorization: Digest " + strDigestHeaderValue + "\r\n";
				strBuf = strBuf.replace(strBefore, strAfter);
								
				// The retry uses a 15000 ms read timeout instead of WebCamUtils.READ_TIMEOUT.
				socket = WebCamUtils.createSocketAndConnect(strUrlIp, iUrlPort, bIsHttps, WebCamUtils.CONN_TIMEOUT, 15000);
				inputStream = socket.getInputStream();
				outputStream = socket.getOutputStream();
				
				// send request
				outputStream.write(strBuf.getBytes());

				// read response
				strResult = ResourceUtils.readAsStringFromInputStream(inputStream);
			}
			
			
			// Anything other than status code 1, including an error page, counts as failure.
			bSucceeded = StringUtils.contains(strResult, "<statusCode>1</statusCode>");

		} catch (Exception e) { 
		} finally {
			// The socket is closed whether the request succeeded or threw. Exceptions are
			// swallowed, so strResult may be null or hold a partial exchange.
			CloseUtils.close(socket);
		}		
		
		// Path-style probe, run only while undecided and only for /PSIA/ URLs. An "Invalid
		// Operation" status or a 405 sets 1 and resends once. That recursive call rewrites the
		// path and skips this block because the state is no longer -1. A success locks in 0, and
		// any other failure leaves -1 so a later call probes again.
		if (pUseIsapiPath.get() == -1 && StringUtils.contains(strUrl, "/PSIA/")) {
			if (!bSucceeded &&
					(StringUtils.contains(strResult, "<statusString>Invalid Operation</statusString>") ||
					StringUtils.contains(strResult, "405 Method Not Allowed"))) {
				pUseIsapiPath.set(1);
				bSucceeded = sendCmd(strUrl, strUsername, strPassword, strCmd, pUseIsapiPath);
			} else if (bSucceeded) {
				pUseIsapiPath.set(0);
			}
		}
		
		return bSucceeded;
	}
	
	/**
	 * Moves the camera to a stored preset with a body-less PUT.
	 */
	@Override
	public boolean gotoPreset(int iPreset) {
		boolean bSucceeded = false;
		
		getRealUrlRootIfNeeded();
		if (_strRealUrlRoot != null) {
			String strUrl = _strRealUrlRoot + String.format("/PSIA/PTZ/channels/1/presets/%1$d/goto", iPreset);
			String strCmd = null;
			bSucceeded = sendCmd(strUrl, getUsername(), getPassword(), strCmd, _pUseIsapiPath);
		}

		return bSucceeded;
	}

	/**
	 * For iPreset 3 the body is <PTZPreset><id>3</id><presetName>Preset
	 * 3</presetName></PTZPreset>, PUT to the presets/3 URL.
	 */
	@Override
	public boolean setPreset(int iPreset) {
		boolean bSucceeded = false;
		
		getRealUrlRootIfNeeded();
		if (_strRealUrlRoot != null) {
			String strUrl = _strRealUrlRoot + String.format("/PSIA/PTZ/channels/1/presets/%1$d", iPreset);
			String strCmd = String.format("<PTZPreset><id>%1$d</id><presetName>Preset %2$d</presetName></PTZPreset>", iPreset, iPreset);
			bSucceeded = sendCmd(strUrl, getUsername(), getPassword(), strCmd, _pUseIsapiPath);
		}
		
		return bSucceeded;
	}

	/**
	 * Starts continuous movement at speed 60. For example, Left sends pan -60 and tilt 0, and Down
	 * sends pan 0 and tilt -60. Any other direction leaves strCmd null, sends nothing and returns
	 * false.
	 */
	@Override
	public boolean panKeyDown(PanDirection pan) {
		
		getRealUrlRootIfNeeded();
		if (_strRealUrlRoot == null) {
			return false;
		}

		final int SPEED = 60;		
		
		boolean bSucceeded = false;
		String strUrl = _strRealUrlRoot + "/PSIA/PTZ/channels/1/continuous";
		String strCmd = null;
		switch(pan) {
			case Left:
				strCmd = String.format("<PTZData><pan>%1$d</pan><tilt>0</tilt></PTZData>", -SPEED); 
				break;
			case Right: 
				strCmd = String.format("<PTZData><pan>%1$d</pan><tilt>0</tilt></PTZData>", SPEED); 
				break;
			case Up: 
				strCmd = String.format("<PTZData><pan>0</pan><tilt>%1$d</tilt></PTZData>", SPEED); 
				break;
			case Down: 
				strCmd = String.format("<PTZData><pan>0</pan><tilt>%1$d</tilt></PTZData>", -SPEED); 
				break;
		}
		if (strCmd != null) {
			bSucceeded = sendCmd(strUrl, getUsername(), getPassword(), strCmd, _pUseIsapiPath);
		}
		
		return bSucceeded;
	}

	/**
	 * Stops movement by sending zero pan and tilt whatever the direction was.
	 */
	@Override
	public boolean panKeyUp(PanDirection pan) {
		
		String strUrl = _strRealUrlRoot + "/PSIA/PTZ/channels/1/continuous";
		String strCmd = "<PTZData><pan>0</pan><tilt>0</tilt></PTZData>";
		return sendCmd(strUrl, getUsername(), getPassword(), strCmd, _pUseIsapiPath);
	}

	/**
	 * IN sends zoom +60 and OUT sends -60. Other values send nothing and return false.
	 */
	@Override
	public boolean zoomKeyDown(ZOOM dir) {

		getRealUrlRootIfNeeded();
		if (_strRealUrlRoot == null) {
			return false;
		}
		
		final int SPEED = 60;		
		
		boolean bSucceeded = false;
		String strUrl = _strRealUrlRoot + "/PSIA/PTZ/channels/1/continuous";
		String strCmd = null;
		switch(dir) {
			case IN:
				strCmd = String.format("<PTZData><zoom>%1$d</zoom></PTZData>", SPEED); 
				break;
			case OUT: 
				strCmd = String.format("<PTZData><zoom>%1$d</zoom></PTZData>", -SPEED); 
				break;
		}
		if (strCmd != null) {
			bSucceeded = sendCmd(strUrl, getUsername(), getPassword(), strCmd, _pUseIsapiPath);
		}
		
		return bSucceeded;
	}

	/**
	 * Zoom 0 stops a continuous zoom started by zoomKeyDown.
	 */
	@Override
	public boolean zoomKeyUp(ZOOM dir) {
		String strUrl = _strRealUrlRoot + "/PSIA/PTZ/channels/1/continuous";
		String strCmd = "<PTZData><zoom>0</zoom></PTZData>";
		return sendCmd(strUrl, getUsername(), getPassword(), strCmd, _pUseIsapiPath);
	}

	/**
	 * Array order defines the button index used by getExtraButtonLabel. The last three entries are
	 * menus whose items come from getExtraButtonList.
	 */
	final static ExtraButtons.EXTRA_LABEL g_extraLabels[] = new ExtraButtons.EXTRA_LABEL[] {
		ExtraButtons.EXTRA_LABEL.FOCUS_INCR,
		ExtraButtons.EXTRA_LABEL.FOCUS_DECR,
		ExtraButtons.EXTRA_LABEL.IRIS_INCR,
		ExtraButtons.EXTRA_LABEL.IRIS_DECR,
		
		ExtraButtons.EXTRA_LABEL.AC_MODE_OPTIONS,
		ExtraButtons.EXTRA_LABEL.LIGHT_OPTIONS,
		ExtraButtons.EXTRA_LABEL.MOTION_OPTIONS,
	};

	@Override
	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int iButtonIndex) {
		return ExtraButtons.getExtraButtonLabel(g_extraLabels, iButtonIndex);
	}

	/**
	 * Items of the AC mode menu. extraButtonKeyDown maps them to the IR-cut values "auto", "day"
	 * and "night".
	 */
	final static ExtraButtons.EXTRA_LABEL g_extraLabelsAcMode[] = new ExtraButtons.EXTRA_LABEL[] {
		ExtraButtons.EXTRA_LABEL.MODE_DEFAULT,
		ExtraButtons.EXTRA_LABEL.DAY_MODE,
		ExtraButtons.EXTRA_LABEL.NIGHT_MODE,
	};

	/**
	 * Matches the menu by its label string and returns null for a label that is not a menu.
	 */
	@Override
	public ExtraButtons.EXTRA_LABEL[] getExtraButtonList(String strExtraLabel) {
		ExtraButtons.EXTRA_LABEL[] result = null;

		if (ExtraButtons.EXTRA_LABEL.AC_MODE_OPTIONS.getLabel().equals(strExtraLabel)) {
			result = g_extraLabelsAcMode;
		} else if (ExtraButtons.EXTRA_LABEL.LIGHT_OPTIONS.getLabel().equals(strExtraLabel)) {
			result = ExtraButtons.g_extraLabelsLight;
		} else if (ExtraButtons.EXTRA_LABEL.MOTION_OPTIONS.getLabel().equals(strExtraLabel)) {
			result = ExtraButtons.g_extraLabelsMotion;
		}

		return result;
	}

	/**
	 * Fallback used for motion detection when the motionDetection document has no <enabled>
	 * element; it works on motionDetectionExt instead. It reads the current XML, returns false if
	 * there is no <enabled>, and returns true without writing if the state already matches.
	 * Otherwise it PUTs the edited document back.
	 */
	boolean turnMdOnOff2(boolean bOn) {

		boolean bSucceeded = false;

		String strUrl = _strRealUrlRoot + "/ISAPI/System/Video/inputs/channels/1/motionDetectionExt";
		String strXml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);

		if (!StringUtils.contains(strXml, "<enabled>")) {
			return bSucceeded;
		}
		
		bSucceeded = true;
		boolean bIsMdOn = strXml.contains("<enabled>true</enabled>");
		
		if (bIsMdOn != bOn) {

			// Rebuilds the XML from the part before the first <enabled> value and the part from
			// </enabled> on. For example, <enabled>false</enabled> with bOn true becomes
			// <enabled>true</enabled>. Only the first such element changes.
			int iBefore = StringUtils.indexOf(strXml, "<enabled>", 0, true);
			String strBefore = strXml.substring(0, iBefore);
			int iAfter = StringUtils.indexOf(strXml, "</enabled>", iBefore, false);
			String strAfter = strXml.substring(iAfter);
			strXml = strBefore + (bOn ? "true" : "false") + strAfter;
			
			StringBuilder buf = new StringBuilder();
			buf.append(String.format("%1$s %2$s HTTP/1.0\r\n", "PUT", "/ISAPI/System/Video/inputs/channels/1/motionDetectionExt"));
			String strDigestHeaderValue = DigestAuthUtils.getDigestCache(DigestAuthUtils.getDigestCacheKeyMethod(strUrl, getUsername(), getPassword(), "PUT"));
			if (strDigestHeaderValue != null) {
				buf.append("Authorization: Digest " + strDigestHeaderValue + "\r\n");
			} else {	
				String strBasicAuthString = WebCamUtils.getBasicAuthString(getUsername(), getPassword());
				if (strBasicAuthString != null) {
					
					buf.append("Authorization: Basic " + strBasicAuthString + "\r\n");
				}
			}
			// The length is taken from the edited XML that forms the body.
			buf.append("Content-Length: " + strXml.length() + "\r\n");
			buf.append("Connection: close\r\n");
			buf.append("\r\n");
			buf.append(strXml);
			
			Socket s = null;
			try {
				s = WebCamUtils.createSocketAndConnect(_strRealUrlRoot, -1, WebCamUtils.CONN_TIMEOUT, 15000);
				InputStream is = s.getInputStream();
				OutputStream os = s.getOutputStream();
				os.write(buf.toString().getBytes());

				String strResult = ResourceUtils.readAsStringFromInputStream(is);

				// see if we got a 401.  If so, build a Digest header and try again
				if (StringUtils.contains(strResult, "401 Unauthorized")) {

					CloseUtils.close(s);
					
					String strResponseHeaders = StringUtils.getValueBetween(strResult, "\r\n", "\r\n\r\n");

					strDigestHeaderValue = DigestAuthUtils.getDigestCache(
							DigestAuthUtils.storeDigestCacheForResponse(strUrl, getUsername(), getPassword(), "PUT", strResponseHeaders));

					String strBuf = buf.toString();
					iBefore = StringUtils.indexOf(strBuf, "Authorization: ", 0, false);
					iAfter = StringUtils.indexOf(strBuf, "\r\n", iBefore, true);
					strBefore = strBuf.substring(iBefore, iAfter);
					strAfter = "Authorization: Digest " + strDigestHeaderValue + "\r\n";
					strBuf = buf.toString().replace(strBefore, strAfter);

					s = WebCamUtils.createSocketAndConnect(_strRealUrlRoot, -1, WebCamUtils.CONN_TIMEOUT, 15000);
					is = s.getInputStream();
					os = s.getOutputStream();
					os.write(strBuf.getBytes());

					strResult = ResourceUtils.readAsStringFromInputStream(is);
				}
				
				// This endpoint signals success with <subStatusCode>ok</subStatusCode> rather than
				// sendCmd's status code.
				bSucceeded = StringUtils.contains(strResult, "<subStatusCode>ok</subStatusCode>");
			} catch (Exception e) {
				// Any network or parsing exception reports failure even though the state read
				// earlier was valid.
				bSucceeded = false;
			} finally {
				CloseUtils.close(s);
			}
		}
	
		return bSucceeded;
	}

	/**
	 * Performs the press action of an extra button. Focus and iris start continuous motion, which
	 * extraButtonKeyUp stops. Mode, light and motion items act once on press. Labels not handled
	 * leave the result false.
	 */
	@Override
	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL extra) {

		getRealUrlRootIfNeeded();
		if (_strRealUrlRoot == null) {
			return false;
		}
		
		boolean bSucceeded = false;

		switch (extra) {
			case FOCUS_DECR:
			case FOCUS_INCR: {
				final int SPEED = 60;		
				
				String strUrl = _strRealUrlRoot + "/PSIA/System/Video/inputs/channels/1/focus";
				// FOCUS_INCR sends +60 and FOCUS_DECR sends -60. The /PSIA/System/ path is
				// rewritten to /ISAPI/System/ once the ISAPI style is chosen.
				String strCmd = String.format("<FocusData><focus>%1$d</focus></FocusData>", (extra == ExtraButtons.EXTRA_LABEL.FOCUS_INCR ? SPEED : -SPEED)); 
				bSucceeded = sendCmd(strUrl, getUsername(), getPassword(), strCmd, _pUseIsapiPath);
				break;
			}
			case IRIS_DECR:
			case IRIS_INCR: {
				final int SPEED = 60;		
				
				String strUrl = _strRealUrlRoot + "/PSIA/System/Video/inputs/channels/1/iris";
				String strCmd = String.format("<IrisData><iris>%1$d</iris></IrisData>", (extra == ExtraButtons.EXTRA_LABEL.IRIS_INCR ? SPEED : -SPEED)); 
				bSucceeded = sendCmd(strUrl, getUsername(), getPassword(), strCmd, _pUseIsapiPath);
				break;
			}
			case DAY_MODE: 
			case NIGHT_MODE:
			case MODE_DEFAULT:{
				// This path already uses /ISAPI/, so sendCmd neither rewrites it nor runs the
				// path-style probe on it.
				String strUrl = _strRealUrlRoot + "/ISAPI/Image/channels/1/ircutFilter";
				String strCmd = String.format("<IrcutFilter><IrcutFilterType>%1$s</IrcutFilterType></IrcutFilter>", 
						(extra == ExtraButtons.EXTRA_LABEL.MODE_DEFAULT ? "auto" : (extra == ExtraButtons.EXTRA_LABEL.DAY_MODE ? "day" : "night")));
				bSucceeded = sendCmd(strUrl, getUsername(), getPassword(), strCmd, _pUseIsapiPath);
				break;
			}
			case LIGHT_ON:
			case LIGHT_OFF:  {
				// The first attempt uses a custom /PSIA/ path that sendCmd has no ISAPI mapping
				// for. It is a body-less PUT to .../Light/start or .../Light/stop.
				String strUrl = _strRealUrlRoot + "/PSIA/Custom/SelfExt/PTZ/channels/1/Light/"
						+ (extra == ExtraButtons.EXTRA_LABEL.LIGHT_ON ? "start" : "stop");
				String strCmd = null; 
				bSucceeded = sendCmd(strUrl, getUsername(), getPassword(), strCmd, _pUseIsapiPath);
				
				// fall back to the ISAPI aux control path
				if (!bSucceeded) {
					// The second attempt sends an aux-control PUT with status "on" or "off" for
					// aux id 1.
					strUrl = _strRealUrlRoot + "/ISAPI/PTZCtrl/channels/1/auxcontrols/1";
					strCmd = String.format("<PTZAux><id>1</id><type>LIGHT</type><status>%1$s</status></PTZAux>", 
							extra == ExtraButtons.EXTRA_LABEL.LIGHT_ON ? "on" : "off");
					bSucceeded = sendCmd(strUrl, getUsername(), getPassword(), strCmd, _pUseIsapiPath);
				}
				
				break;
			}
			case MOTION_ON:
			case MOTION_OFF: {

				boolean bOn = (extra == ExtraButtons.EXTRA_LABEL.MOTION_ON);

				// Same read-modify-write as turnMdOnOff2, but against motionDetection.
				// turnMdOnOff2 is used only when this document has no <enabled> element.
				String strUrl = _strRealUrlRoot + "/ISAPI/System/Video/inputs/channels/1/motionDetection";
				String strXml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);

				if (!StringUtils.contains(strXml, "<enabled>")) {
					bSucceeded = turnMdOnOff2(bOn);
					break;
				}
				
				// Reports success when the state already matches, without sending anything.
				bSucceeded = true;
				boolean bIsMdOn = strXml.contains("<enabled>true</enabled>");
				
				if (bIsMdOn != bOn) {

					int iBefore = StringUtils.indexOf(strXml, "<enabled>", 0, true);
					String strBefore = strXml.substring(0, iBefore);
					int iAfter = StringUtils.indexOf(strXml, "</enabled>", iBefore, false);
					String strAfter = strXml.substring(iAfter);
					strXml = strBefore + (bOn ? "true" : "false") + strAfter;
					
					// change sensitivity level to 40 if it's currently 0
					strXml = strXml.replace(
							"<sensitivityLevel>" + 0 + "</sensitivityLevel>",
							"<sensitivityLevel>" + 40 + "</sensitivityLevel>");
					
					// The hand-built PUT carries the edited document and mirrors turnMdOnOff2,
					// including the Digest retry after a 401 and the subStatusCode success test.
					StringBuilder buf = new StringBuilder();
					buf.append(String.format("%1$s %2$s HTTP/1.0\r\n", "PUT", "/ISAPI/System/Video/inputs/channels/1/motionDetection"));
					String strDigestHeaderValue = DigestAuthUtils.getDigestCache(DigestAuthUtils.getDigestCacheKeyMethod(strUrl, getUsername(), getPassword(), "PUT"));
					if (strDigestHeaderValue != null) {
						buf.append("Authorization: Digest " + strDigestHeaderValue + "\r\n");
					} else {	
						String strBasicAuthString = WebCamUtils.getBasicAuthString(getUsername(), getPassword());
						if (strBasicAuthString != null) {
							
							buf.append("Authorization: Basic " + strBasicAuthString + "\r\n");
						}
					}
					buf.append("Content-Length: " + strXml.length() + "\r\n");
					buf.append("Connection: close\r\n");
					buf.append("\r\n");
					buf.append(strXml);
					
					Socket s = null;
					try {
						s = WebCamUtils.createSocketAndConnect(_strRealUrlRoot, -1, WebCamUtils.CONN_TIMEOUT, 15000);
						InputStream is = s.getInputStream();
						OutputStream os = s.getOutputStream();
						os.write(buf.toString().getBytes());

						String strResult = ResourceUtils.readAsStringFromInputStream(is);

						// see if we got a 401.  If so, build a Digest header and try again
						if (StringUtils.contains(strResult, "401 Unauthorized")) {

							CloseUtils.close(s);
							
							String strResponseHeaders = StringUtils.getValueBetween(strResult, "\r\n", "\r\n\r\n");

							strDigestHeaderValue = DigestAuthUtils.getDigestCache(
									DigestAuthUtils.storeDigestCacheForResponse(strUrl, getUsername(), getPassword(), "PUT", strResponseHeaders));

							String strBuf = buf.toString();
							iBefore = StringUtils.indexOf(strBuf, "Authorization: ", 0, false);
							iAfter = StringUtils.indexOf(strBuf, "\r\n", iBefore, true);
							strBefore = strBuf.substring(iBefore, iAfter);
							strAfter = "Authorization: Digest " + strDigestHeaderValue + "\r\n";
							strBuf = buf.toString().replace(strBefore, strAfter);

							s = WebCamUtils.createSocketAndConnect(_strRealUrlRoot, -1, WebCamUtils.CONN_TIMEOUT, 15000);
							is = s.getInputStream();
							os = s.getOutputStream();
							os.write(strBuf.getBytes());

							strResult = ResourceUtils.readAsStringFromInputStream(is);
						}
						
						bSucceeded = StringUtils.contains(strResult, "<subStatusCode>ok</subStatusCode>");
					} catch (Exception e) {
						bSucceeded = false;
					} finally {
						CloseUtils.close(s);
					}
				}
			}
		}

		return bSucceeded;
	}

	/**
	 * Only focus and iris need a release action: a speed of 0 stops the motion started on key
	 * down. Every other label returns false without a request.
	 */
	@Override
	public boolean extraButtonKeyUp(ExtraButtons.EXTRA_LABEL extra) {
		
		boolean bSucceeded = false;

		switch (extra) {
			case FOCUS_DECR:
			case FOCUS_INCR: {
				
				String strUrl = _strRealUrlRoot + "/PSIA/System/Video/inputs/channels/1/focus";
				String strCmd = String.format("<FocusData><focus>%1$d</focus></FocusData>", 0); 
				bSucceeded = sendCmd(strUrl, getUsername(), getPassword(), strCmd, _pUseIsapiPath);
				break;
			}
			case IRIS_DECR:
			case IRIS_INCR: {
				String strUrl = _strRealUrlRoot + "/PSIA/System/Video/inputs/channels/1/iris";
				String strCmd = String.format("<IrisData><iris>%1$d</iris></IrisData>", 0); 
				bSucceeded = sendCmd(strUrl, getUsername(), getPassword(), strCmd, _pUseIsapiPath);
				break;
			}
		}

		return bSucceeded;
	}
	
	
	// CameraProvider
	
	public static class CameraProvider extends CameraProviderInterface.ClassStub {

		/**
		 * Every provider reports the same CAPABILITIES flags regardless of make and model.
		 */
		public CameraProvider(String strMake, String strModel) {
			super(strMake, strModel, CAPABILITIES);
		}
		
		@Override
		public boolean isDvr() {
			return false;
		}
		@Override
		public String getComment() {
			// Text shown to the user alongside this camera type.
			return "Enter stream number in Ch.# field. Lower resolution/framerate if audio stutters.";
		}
	}
	
	/**
	 * Behaves exactly like CameraProvider; it adds no overrides and exists as a separate type.
	 */
	public static class CameraProvider2 extends CameraProvider {

		public CameraProvider2(String strMake, String strModel) {
			super(strMake, strModel);
		}
		
	}

}
