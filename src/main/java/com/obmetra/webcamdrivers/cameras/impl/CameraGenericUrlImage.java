/*
 * Loads frames from a user-entered URL, either by keeping an mjpeg stream open between calls or
 * with one GET per frame. The access method starts as a stream, or as a single GET for .gif, .png
 * and .tif URLs. Responses then move it along: a content length or a one-frame stream gives single
 * GET, a 403 gives GET with Referer, and a failed GET ends at Referer plus User-Agent. A 505 reply
 * is probed once, after which HTTP 1.1 is forced. The provider first hands known URL patterns to
 * dedicated drivers.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.CloseUtils;
import com.obmetra.common.StringUtils;
import com.obmetra.common.ThreadUtils;
import com.obmetra.jsputils.ApacheHttpCompat.Header;
import com.obmetra.jsputils.EncodingUtils;
import com.obmetra.jsputils.ParamUtils;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraCapability;
import com.obmetra.webcamdrivers.cameras.CameraFactory;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class CameraGenericUrlImage extends CameraInterface.Stub {
	public static final String CAMERA_MAKE_MODEL = " Generic URL (e.g. http://x.com/image.jpg)";
	static final int CAPABILITIES = 1;

	public static class CameraProvider extends CameraProviderInterface.Stub {
		@Override
		public String getCategory() {
			return " Generic URL";
		}

		@Override
		public String getCameraMakeModel() {
			return CAMERA_MAKE_MODEL;
		}

		@Override
		public boolean supportsCamera(String strCameraMakeModel) {
			boolean output;
			output = CAMERA_MAKE_MODEL.endsWith(strCameraMakeModel);
			return output;
		}

		@Override
		public CameraInterface createCamera(Context context,
				String strCameraMakeModel, String strUrlRoot,
				String strUsername, String strPassword, String strCamInstance) {
			// Only checked when assertions are enabled; otherwise an unsupported name simply gets
			// the pattern search and the generic driver.
			assert (supportsCamera(strCameraMakeModel));
			CameraInterface output;
			output = findSpecificDriverIfPossible(strCameraMakeModel,
					strUrlRoot, strUsername, strPassword, strCamInstance);
			if (output == null) {
				output = new CameraGenericUrlImage(this, strUrlRoot, strUsername, strPassword);
			}
			return output;
		}

		@Override
		public String getComment() {
			String output;
			output = "Enter the full URL to an image or mjpeg stream (eg. http://x.com:9000/image.jpg). Add 'refreshrate' parameter to slow update (eg. '.../image.jpg?refreshrate=2' for 2 second updates).";
			return output;
		}

		@Override
		public boolean hasCapability(int checkCapability) {
			boolean output;
			output = CameraCapability.hasCapability(CAPABILITIES,
					checkCapability);
			return output;
		}

		@Override
		public PROTOCOL getProtocol() {
			PROTOCOL output;
			output = PROTOCOL.GENERIC_URL;
			return output;
		}

		@Override
		public String getPortOverrideName(int iIndex) {
			String output;
			output = null;
			return output;
		}

		@Override
		public int getPortOverrideCount() {
			int output;
			output = 0;
			return output;
		}

		@Override
		public String getDriverProblemString() {
			return null;
		}
	}// INNER CLASS CameraProvider
	
	
	int _iAccessMethod; //0 = mjpeg stream, 1 = single image GET, 2 = GET w/Referer, 3 = GET w/Referer and User-Agent
	/**
	 * Seconds between fetches; -1 means no throttling. The refreshrate parameter sets it, capped
	 * at 10, and the marker URL case forces it to 2.
	 */
	int _iRefreshRate;
	boolean _bIsTl;
	/**
	 * Three states: -1 not yet probed, 0 the server accepted HTTP 1.0, 1 a 505 was seen and
	 * requests on this camera switch the thread to HTTP 1.1.
	 */
	int _iHttp10NotSupported;
	/**
	 * Resolved once after redirects; a null result makes every getBitmap return null and try
	 * resolving again.
	 */
	String _strRealUrlRoot;

	public CameraGenericUrlImage(CameraProviderInterface provider,
			String strUrlRoot, String strUsername, String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);

		_iAccessMethod = 0;
		_iRefreshRate = -1;
		_bIsTl = false;
		_iHttp10NotSupported = -1;
		
		// These image types skip the stream attempt and start with a single GET.
		if (m_strUrlRoot.contains(".gif") || m_strUrlRoot.contains(".png") || m_strUrlRoot.contains(".tif")) {
			_iAccessMethod = 1;
		}
		String strRefreshRate;
		strRefreshRate = ParamUtils.getParameterValue(m_strUrlRoot, "refreshrate");
		if (strRefreshRate != null) {
			// A non-numeric value is parsed with -1 as fallback; a value over 10 is capped, e.g.
			// refreshrate=30 gives 10 s.
			_iRefreshRate = StringUtils.toint(strRefreshRate, -1);
			_iRefreshRate = Math.min(_iRefreshRate, 10);
			getScaleState().setInitialScaleDown(1, 1);
		} else {
			getScaleState().setInitialScaleDown(2, 4);
		}
		String strUrl;
		strUrl = getUrlRoot();
		// URLs containing this marker take the _bIsTl branch in getBitmap and always refresh every
		// 2 seconds.
		if (StringUtils.contains(strUrl, EncodingUtils.decodeVar("_.-*fOVT/mBS47MV0MSDskNUkLDyw6NUEJSCw5OQ=="))) {
			_bIsTl = true;
			_iRefreshRate = 2;
		}
	}

	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight,
			boolean bIsVisible) {
		Bitmap output;
		output = null;
		
		if (_strRealUrlRoot == null) {
			String strUrl;
			strUrl = getUrlRoot();
			_strRealUrlRoot = RedirectUtils.getRealUrlRootForHttp302Redirect(strUrl);
		}
		if (_strRealUrlRoot == null) {
			return output;
		}

		String strUrl;
		strUrl = _strRealUrlRoot;

		// If the cached bitmap for this URL is younger than the refresh period, sleep the rest, up
		// to 10 s. Example: a 5 s period with the last update 1.5 s ago sleeps 3500 ms. The age is
		// then checked again; the cached bitmap is returned only if the period has still not
		// passed, for example when the sleep was skipped for a cancelled thread. Otherwise a new
		// fetch follows.
		if (_iRefreshRate > 0) {
			long lLastUpdate;
			long lDuration;
			lLastUpdate = LastBitmapCache.getLastBitmapTime(strUrl);
			lDuration = System.currentTimeMillis() - lLastUpdate;
			if (lDuration < _iRefreshRate * 1000
					&& LastBitmapCache.getLastBitmap(strUrl) != null) {
				long lRemaining;
				lRemaining = (_iRefreshRate * 1000) - lDuration;
				if (lRemaining > 10000) {
					lRemaining = 10000;
				}
				if (!WebCamUtils.isThreadCancelled()) {
					ThreadUtils.sleep(lRemaining);
				}
				if (Thread.currentThread().isInterrupted()) {
					return null;
				}
				lDuration = System.currentTimeMillis() - lLastUpdate;
				if (lDuration < _iRefreshRate * 1000) {
					output = LastBitmapCache.getLastBitmap(strUrl);
					if (output != null) {
						return output;
					}
				}
			}
		}

		if (_bIsTl) {
			String strCamId;
			int camId;
			// The camera id is the text between "&webid=" and "&pubtoken="; an unparsable or
			// non-positive id leaves the URL unchanged.
			strCamId = StringUtils.getValueBetween(strUrl, "&webid=", "&pubtoken=");
			camId = StringUtils.toint(strCamId, -1);
			if (camId > 0) {
				String strPubToken;
				strPubToken = TrafficLandUtils.getPubToken(camId);
				if (strPubToken != null) {
					int iStart;
					int iEnd;
					// The URL is rebuilt around the "?system=", "&webid=" and "&pubtoken="
					// markers, putting "pub" in the system part and ending it with the freshly
					// fetched token; if the first two markers are missing the original URL is
					// used.
					iStart = StringUtils.indexOf(strUrl, "?system=", 0, true);
					if (iStart > 0) {
						iEnd = StringUtils.indexOf(strUrl, "&webid=", iStart, false);
						if (iEnd > 0) {
							String strUrlNew;
							strUrlNew = strUrl.substring(0, iStart) + "pub" + strUrl.substring(iEnd);
							iEnd = StringUtils.indexOf(strUrlNew, "&pubtoken=", 0, true);
							strUrl = strUrlNew.substring(0, iEnd) + strPubToken;
						}
					}
				}
			}
		}
		int iScaleDown;
		iScaleDown = getScaleState().getScaleDown(bIsVisible);
		if (_iAccessMethod > 0) {
			// Any stream left open from an earlier stream attempt is closed before single-GET
			// fetching.
			lostFocus();

			ArrayList<Header> headers = null;
			// Method 2 sends an empty Referer, and method 3 adds a browser-like User-Agent to it.
			if (_iAccessMethod >= 2) {
				headers = new ArrayList<Header>();
				headers.add(new Header("Referer", ""));
				if (_iAccessMethod >= 3) {
					headers.add(new Header("User-Agent", "Mozilla/5.0 (Windows; U; Windows NT 6.1; en-US; rv:1.9.2.6) Gecko/20100625 Firefox/3.6.6"));
				}
			}
			
			//Some webcams do not support HTTP 1.0 and return HTTP 505, so
			//retry after forcing HTTP 1.1.
			try {
				if (_iHttp10NotSupported == 1) {
					WebCamUtils.setThreadLocalHttpVersion("1.1");
				}
				output = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), iScaleDown, END_MARKER_NONE, headers);
			} finally {
				// The HTTP version is a per-thread setting, so it is put back to 1.0 in finally
				// even if the load throws.
				if (_iHttp10NotSupported == 1) {
					WebCamUtils.setThreadLocalHttpVersion("1.0");
				}
			}

			// The 505 probe runs on the first failure only; after it the state is 0 or 1, so the
			// recursive retry cannot loop on this branch.
			if (output == null && _iHttp10NotSupported < 0) {
				_iHttp10NotSupported = (WebCamUtils.getLastUrlResponse().getStatusCode() == 505) ? 1 : 0;
				if (_iHttp10NotSupported == 1) {
					return getBitmap(iScreenWidth, iScreenHeight, bIsVisible);
				}
			}

			// Methods 1 and 2 fall back to method 3 and retry once; method 3 is never changed,
			// which ends the recursion.
			if (output == null && !WebCamUtils.isThreadCancelled()) {
				if (_iAccessMethod == 1 || _iAccessMethod == 2) {
					_iAccessMethod = 3;
					output = getBitmap(iScreenWidth, iScreenHeight, bIsVisible);
				}
			}
		} else {
			boolean bNewConn;
			// A new connection decides whether the first frame is checked for a real stream and
			// whether a failure triggers a fallback retry.
			bNewConn = (_is == null);
			
			int iJpegSize;
			int x;
			iJpegSize = -1;
			if (_is == null) {
				try {
					if (_iHttp10NotSupported == 1) {
						WebCamUtils.setThreadLocalHttpVersion("1.1");
					}
					_s = WebCamUtils.createSocketResponse(strUrl, getUsername(), getPassword(), null, WebCamUtils.READ_TIMEOUT, null, true);
					_is = _s.getInputStream();
					if (_iHttp10NotSupported < 0) {
						_iHttp10NotSupported = (WebCamUtils.getLastUrlResponse().getStatusCode() == 505) ? 1 : 0;
						if (_iHttp10NotSupported == 1) {
							lostFocus();
							return getBitmap(iScreenWidth, iScreenHeight, bIsVisible);
						}
					}
					
					List<Header> headers;
					headers = _s.getResponseHeadersMap();
					// The end marker comes from the response headers, with the binary marker as
					// default, and is kept in the field for later frames on the same stream.
					endMarker = CameraUtils.getEndMarkerFromHeaders(headers, END_MARKER_BINARY);
					iJpegSize = _s.getContentLength();
					
					// Only future calls are switched to single GET; this response is still decoded
					// below using the known size.
					if (iJpegSize > 0) {
						//it was an image, not an mjpeg stream
						_iAccessMethod = 1;
					}
					if (_s.getStatusCode() == 403) {
						_iAccessMethod = 2;
					}
				} catch (Exception e) {
					Log.d(TAG, "create mjpeg connection failed", e);
					// A failed connect also switches to single GET, and the retry further down
					// then uses it.
					_iAccessMethod = 1;
				} finally {
					if (_iHttp10NotSupported == 1) {
						WebCamUtils.setThreadLocalHttpVersion("1.0");
					}
				}
			}//if (_is == null)
			if (_is != null) {
				try {
					output = WebCamUtils.readBitmapFromInputStreamMjpeg(_is, false, iScaleDown, endMarker, null, iJpegSize);
					if (output != null) {
						if (bNewConn) {
							//a naive test if mjpeg stream is to read 1 byte and if available is non-zero good.
							try {
								// After the first frame of a new connection, one byte is peeked:
								// end of stream or nothing available means a single image, not a
								// stream. reset puts the byte back for the next frame read.
								_is.mark(1);
								x = _is.read();
								if (x < 0 || _is.available() <= 0) {
									_iAccessMethod = 1;
								}
								_is.reset();
							} catch (Exception e) {
								_iAccessMethod = 1;
							}
						}
					}
				} catch (Exception e) {
					Log.d(TAG, "read mjpeg bitmap failed", e);
				}
			}
			// Refresh rates above 2 s close the stream after each frame, so e.g. refreshrate=5
			// reconnects every time instead of holding the socket open.
			if (output == null || _iRefreshRate > 2) {
				lostFocus();
			}
			// A failed new stream is retried at once, with method 0 becoming 1. If the headers
			// already chose 1 or 2, that choice is kept; no retry runs once the thread is
			// interrupted.
			if (output == null && bNewConn) {
				if (_iAccessMethod == 0) {
					_iAccessMethod = 1;
				}
				if (!Thread.currentThread().isInterrupted()) {
					output = getBitmap(iScreenWidth, iScreenHeight, bIsVisible);
				}
			}
		}

		return output;
	}

	/**
	 * Open stream state shared by getBitmap and lostFocus; a null _is means the next stream-mode
	 * call opens a new connection.
	 */
	InputStream _is;
	byte[] endMarker;
	WebCamUtils.CreateSocketResponse _s;

	@Override
	public void lostFocus() {
		// Closes and nulls both the stream and the socket, so the next getBitmap reconnects from
		// scratch.
		CloseUtils.close(_is);
		_is = null;
		WebCamUtils.close(_s);
		_s = null;
	}

	// -----------------------------------------------------------------------------------
	// STATIC FUNCTIONS-----------------------------------------------------------------------------------
	// -----------------------------------------------------------------------------------

	static CameraInterface findSpecificDriverIfPossible(
			String strCameraMakeModel, String strUrlRoot, String strUsername,
			String strPassword, String strCamInstance) {
		// Returns a dedicated driver for recognised URL paths, or null so the generic driver is
		// used. Exceptions such as a malformed URL are logged and also give null.
		CameraInterface output;
		output = null;

		CameraProviderInterface provider;

		if (output == null) {
			try {
				// check for url patterns of known drivers
				if (StringUtils.startsWith(strUrlRoot, "http")) {
					URL url = new URL(strUrlRoot);
					String strPath = url.getPath();
					if (strPath != null) {
						String strQuery = url.getQuery();
						String strBaseUrl;
						strBaseUrl = strUrlRoot.substring(0,
								strUrlRoot.indexOf(strPath));
						if ((strPath.startsWith("/axis-cgi/") || strPath
								.startsWith("/mjpg/video.mjpg"))
								&& (strQuery == null
										|| (strQuery.contains("resolution=") && !strQuery
										.contains("704x576")))) {
							provider = CameraFactory.getSingleton().getProvider("Axis Web Cam");
							output = new CameraAxis(provider, strBaseUrl, strUsername, strPassword);
						} else if (strPath.startsWith("/nphMotionJpeg") || strPath.startsWith("/SnapshotJPEG")) {
							provider = CameraFactory.getSingleton().getProvider("Panasonic BL Series");
							output = new CameraPanasonicBlKxSeries(provider, strBaseUrl, strUsername, strPassword);
						} else if (strPath.toLowerCase().startsWith("/-wvhttp-01-/getoneshot")) {
							provider = CameraFactory.getSingleton().getProvider("Canon Public WebCam");
							output = new CameraCanonSharedCam(provider, strBaseUrl, strUsername, strPassword);
						} else if (strPath.toLowerCase().startsWith("/-wvhttp-01-/getstillimage")) {
							provider = CameraFactory.getSingleton().getProvider("Canon Public WebCam");
							output = new CameraCanonSharedCam(provider, strBaseUrl, strUsername, strPassword).useGetStillImage();
						} else if (strPath.startsWith("/oneshotimage.jpg") || (strPath.startsWith("/image") && strQuery != null && strQuery.contains("speed="))) {
							provider = CameraFactory.getSingleton().getProvider("Sony Web Cam");
							output = new CameraSony(provider, strBaseUrl, strUsername, strPassword);
						} else if (strPath.toLowerCase().startsWith("/vid.cgi")) {
							provider = CameraFactory.getSingleton().getProvider("NuSpectra Type 3");
							output = new CameraNuSpectraType3(provider, strBaseUrl, strUsername, strPassword);
							// Of these drivers only the /vid.cgi one is given the camera instance.
							output.setCamInstance(strCamInstance);
						}
					}
				}
			} catch (Exception e) {
				Log.e(TAG,
						"exception trying to determine better driver for generic url",
						e);
			}
		}

		return output;
	}
}
