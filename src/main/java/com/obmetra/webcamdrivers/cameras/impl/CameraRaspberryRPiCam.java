/*
 * Drives a Raspberry Pi camera web interface. On the first frame request, getBitmap probes the
 * server to classify it into _bIsMjpeg, logging in first if the server hands out a session cookie.
 * The inherited fetching then uses whichever URL getJpegUrl or getMjpegUrl returns for that
 * classification. A failed frame on a session-based server clears the stored headers and the
 * classification, so the next call probes and logs in again. panKeyDown sends a single pan or tilt
 * request whose path depends on whether the v6 make/model was selected.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.common.StringUtils;
import com.obmetra.jsputils.ApacheHttpCompat.Header;
import com.obmetra.jsputils.EncodingUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.PanDirection;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unused")
public class CameraRaspberryRPiCam extends CameraStubMjpeg {
	public static final String CAMERA_RASPBERRY_RPI_CAM = "RPi Cam Web Interface";
	public static final String CAMERA_RASPBERRY_RPI_CAM_V6 = "RPi Cam Web v6";

	static final int CAPABILITIES = 25;

	static final String URL_PATH_IMAGE = "/cam.jpg";
	static final String URL_PATH_IMAGE_V6 = "/cam_pic.php";
	static final String URL_PATH_MJPEG = "_.-*BR0ELvbTFRKBMGKzFvKykBbCJYNXMGBjdcJDVLcGcAdXxG";
	static final String TAG = CameraRaspberryRPiCam.class.getSimpleName();

	/**
	 * Probe result shared by getBitmap and both URL getters: -1 means not probed yet, 0 is a still
	 * JPEG at /cam.jpg, 1 is MJPEG at /cam.jpg, and 2 means the stream path answered with a
	 * multipart boundary or a login redirect.
	 */
	int _bIsMjpeg = -1;
	boolean _bRequireSession;
	boolean _bV6;
	String _strCamSubfolder;

	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() {
		return new CameraProviderInterface.CompatibleMakeModel[] {
				new CameraProviderInterface.CompatibleMakeModel("Raspberry",
						"Raspberry Rpi Cam", CAMERA_RASPBERRY_RPI_CAM),
		};
	}

	public CameraRaspberryRPiCam(CameraProviderInterface provider,
			String strUrlRoot, String strUsername, String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
		getScaleState().setInitialScaleDown(1,1);
		String strMakeModel = provider.getCameraMakeModel();
		// The v6 variant is chosen only by an exact match on the provider's make/model; it
		// switches to HTTP 1.1 and changes both the still path and the pan commands.
		_bV6 = StringUtils.equals(CAMERA_RASPBERRY_RPI_CAM_V6, strMakeModel);
		if (_bV6) {
			setHttpVersion("1.1");
		}
		_strCamSubfolder = "";
	}

	public void setCamInstance(String strCamInstance) {
		super.setCamInstance(strCamInstance);
		// An empty instance keeps the previous subfolder, which starts as "". Otherwise a leading
		// slash is ensured, so "html" becomes "/html".
		if (!StringUtils.isEmpty(strCamInstance)) {
			_strCamSubfolder = StringUtils.startsWith(strCamInstance, "/") ? strCamInstance
					: "/" + strCamInstance;
		}
	}

	protected String getJpegUrl(int iScreenWidth, int iScreenHeight,
			boolean bIsVisible) {
		String strUrl = null;
		// States -1 and 1 yield null here, so no still-image URL exists until probing picks 0 or
		// 2.
		if (_bIsMjpeg == 0) {
			strUrl = m_strUrlRoot + _strCamSubfolder + URL_PATH_IMAGE;
		} else if (_bIsMjpeg == 2) {
			strUrl = m_strUrlRoot + _strCamSubfolder + URL_PATH_IMAGE_V6;
		}
		return strUrl;
	}

	protected String getMjpegUrl(int iScreenWidth, int iScreenHeight,
			boolean bIsVisible) {
		String strUrl = null;
		if (_bIsMjpeg == 1) {
			strUrl = m_strUrlRoot + _strCamSubfolder + URL_PATH_IMAGE;
		} else if (_bIsMjpeg == 2 && !_bV6) {
			strUrl = m_strUrlRoot + _strCamSubfolder
					+ EncodingUtils.decodeVar(URL_PATH_MJPEG);
		}
		return strUrl;
	}

	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight,
			boolean bIsVisible) {
		// The probe runs again after every reset to -1, including a failed login or a lost
		// session.
		if (_bIsMjpeg < 0) { //need to access stream to test if MJPEG supported
			String strUrl = m_strUrlRoot + _strCamSubfolder
					+ EncodingUtils.decodeVar(URL_PATH_MJPEG);
			List<Header> headers = WebCamUtils.getHeaders(strUrl,
					getUsername(), getPassword(), null, null);

			// Either a multipart Content-Type or a redirect to main_login.php on the stream path
			// classifies the server as state 2.
			if (StringUtils.contains(WebCamUtils.getHeaderValue(headers,
							"Content-Type"), "boundary=") || (StringUtils
							.contains(WebCamUtils.getHeaderValue(headers,
									"location"), "main_login.php"))) {
				_bIsMjpeg = 2;
				String strCookie = WebCamUtils.getHeaderValue(headers,
						"Set-Cookie");
				// A cookie means the server needs a login. The cookie is replayed on the login
				// POST and then kept in _headers for the later frame requests.
				if (!StringUtils.isEmpty(strCookie)) {
					_bRequireSession = true;
					headers = new ArrayList<Header>();
					headers.add(new Header("Cookie", strCookie));
					strUrl = m_strUrlRoot + _strCamSubfolder
							+ "/login/checklogin.php";
					String strPost = "myusername=" + getUsernameUrlEncoded()
							+ "&mypassword=" + getPasswordUrlEncoded();
					String strResponse = WebCamUtils.postWebCamTextManual(
							strUrl, null, null, headers, 15000, strPost);
					// Success is judged only by the JSON fragment "response":"true" in the reply.
					// On a wrong password, a 401 is recorded as the last URL response; any failure
					// clears the classification and returns no frame.
					if (!StringUtils.contains(strResponse, "\"response\":\"true\"")) {
						if (StringUtils.contains(strResponse,
								"Wrong Username or Password")) {
							WebCamUtils.getLastUrlResponse().set(null, 401,
									null);
						}
						_bIsMjpeg = -1;
						return null;
					}
					_headers = headers;
				}
			} else {
				strUrl = m_strUrlRoot + _strCamSubfolder + URL_PATH_IMAGE;
				headers = WebCamUtils.getHeaders(strUrl, getUsername(),
						getPassword(), null, null);

				String strContentType = WebCamUtils.getHeaderValue(headers,
						"Content-Type");
				// With no Content-Type the state stays -1, both URL getters return null, and the
				// next call probes again.
				if (strContentType != null) {
					_bIsMjpeg = StringUtils.contains(strContentType,
							"boundary=") ? 1 : 0;
				}
			}
		}

		Bitmap output = super.getBitmap(iScreenWidth, iScreenHeight, bIsVisible);
		// A cancelled thread does not count as an expired session, so the headers are kept in that
		// case.
		if ((output == null) && _bRequireSession
				&& !WebCamUtils.isThreadCancelled()) {
			//reset _headers if no longer valid
			//will be reset if still valid
			_headers = null;
			_bIsMjpeg = -1;
		}
		return output;
	}

	public boolean panKeyDown(PanDirection pan) {
		boolean output = false;

		String strUrl = null;
		// v6 takes a named action. Otherwise pipanincr.php gets pan and tilt codes, with st on the
		// axis that is not moving.
		if (_bV6) {
			switch (pan) {
			case Left:
				strUrl = m_strUrlRoot + _strCamSubfolder+"/pipan.php?action=left";
				break;
			case Right:
				strUrl = m_strUrlRoot + _strCamSubfolder+"/pipan.php?action=right";
				break;
			case Up:
				strUrl = m_strUrlRoot + _strCamSubfolder+"/pipan.php?action=up";
				break;
			case Down:
				strUrl = m_strUrlRoot + _strCamSubfolder+"/pipan.php?action=down";
				break;
			}
		} else {
			switch (pan) {
			case Left:
				strUrl = m_strUrlRoot + _strCamSubfolder+"/pipanincr.php?pan=pl&tilt=st";
				break;
			case Right:
				strUrl = m_strUrlRoot + _strCamSubfolder+"/pipanincr.php?pan=mi&tilt=st";
				break;
			case Up:
				strUrl = m_strUrlRoot + _strCamSubfolder+"/pipanincr.php?pan=st&tilt=mi";
				break;
			case Down:
				strUrl = m_strUrlRoot + _strCamSubfolder+"/pipanincr.php?pan=st&tilt=pl";
				break;
			}
		}

		// A direction that matches no case leaves the URL null and returns false. Otherwise any
		// non-null response within 15 seconds counts as success.
		if (strUrl != null) {
			String strResponse = WebCamUtils.loadWebCamTextManual(
					strUrl, getUsername(), getPassword(), 15000);
			if (strResponse != null) {
				output = true;
			} else {
				output = false;
			}
		}
		return output;
	}

	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}

		public String getComment() {
			// The hint matches setCamInstance, which turns the channel field into the URL
			// subfolder.
			return "Enter optional Cam subFolder (e.g. html) in Ch.# field.";
		}
		@Override
		public boolean isDvr() {
			return false;
		}
	}
}
