/*
 * Fetches stills from public servers listed in an asset file. The provider parses that file once
 * into a map of sections. It offers the section names as root URLs and each section's entry keys
 * as cam instances. A camera keeps the chosen section name and finds its RootUrlInfo through the
 * provider's map. It builds the image URL from the section's root URL and the chosen entry's
 * value. getBitmap then fetches in the section's call style: plain, with a per-fetch token, or
 * with Referer/Cookie headers. Last, delayIfNeeded paces successive calls through
 * m_lLastFrameMillis, which is why calls are expected one at a time.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.content.Context;
import android.graphics.Bitmap;

import com.obmetra.common.StringUtils;
import com.obmetra.common.ThreadUtils;
import com.obmetra.jsputils.ApacheHttpCompat.Header;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraCapability;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Public traffic cameras listed in an asset file (see TrafficCamUtils): the root url is the
 * section name, the cam instance a key of the section's entries.
 * A camera's url is the entry's value when it is a full url, else the section's root url
 * formatted with the value when it holds "%1$s", else the root url followed by the value.
 */
public class CameraTrafficCamsGeneric extends CameraInterface.Stub {

	static final String CATEGORY = "Traffic Cams";
	static final int CAPABILITIES = CameraCapability.IS_WEBCAM | CameraCapability.SELECTABLE_ROOT_URL
			| CameraCapability.SELECTABLE_CAM_INSTANCE | CameraCapability.NO_USER_PASS;

	// least time between two frames, visible / not visible / after a failure
	static final long MIN_MILLIS_VISIBLE = 1000;
	static final long MIN_MILLIS_NOT_VISIBLE = 5000;
	static final long MIN_MILLIS_FAILED = 3000;

	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		String _strAssetFilename;
		Map<String, TrafficCamUtils.RootUrlInfo> _rootUrlInfos;

		public CameraProvider(String strModel, String strAssetFilename) {
			super(CATEGORY, strModel, CAPABILITIES);
			_strAssetFilename = strAssetFilename;
		}

		/**
		 * Loads lazily and caches the result, and the lock makes concurrent first calls parse the
		 * asset once. With a null context before the first load, it returns null and leaves the
		 * next call to try again. Once the map is loaded, the context is no longer needed.
		 */
		synchronized Map<String, TrafficCamUtils.RootUrlInfo> getRootUrlInfos(Context context) {
			if (_rootUrlInfos == null && context != null)
				_rootUrlInfos = TrafficCamUtils.createRootUrlInfosFromAsset(context, _strAssetFilename);
			return _rootUrlInfos;
		}

		@Override
		public String[] getSelectableRootUrls(Context context) {
			Map<String, TrafficCamUtils.RootUrlInfo> rootUrlInfos = getRootUrlInfos(context);
			// Null while the asset isn't loaded, else a new array sorted with case ignored.
			return rootUrlInfos == null ? null : sorted(rootUrlInfos.keySet().toArray(new String[0]));
		}

		@Override
		public String[] getSelectableCamInstances(Context context, String strUrlRoot) {
			Map<String, TrafficCamUtils.RootUrlInfo> rootUrlInfos = getRootUrlInfos(context);
			TrafficCamUtils.RootUrlInfo rui = rootUrlInfos == null ? null : rootUrlInfos.get(strUrlRoot);
			// Null for a section name not in the asset, so no instances are offered for a root URL
			// typed by hand.
			return rui == null ? null : sorted(rui._camInstances.keySet().toArray(new String[0]));
		}

		@Override
		public CameraInterface createCamera(Context context, String strCameraMakeModel, String strUrlRoot, String strUsername, String strPassword, String strCamInstance) {
			assert(supportsCamera(strCameraMakeModel));
			// Only the section name reaches the constructor, and the credentials and
			// strCamInstance arguments are not passed on here.
			return new CameraTrafficCamsGeneric(context, this, strUrlRoot);
		}

		static String[] sorted(String[] arr) {
			// Sorts in place and returns the same array, so {"b", "A", "c"} comes back as {"A",
			// "b", "c"}.
			Arrays.sort(arr, String.CASE_INSENSITIVE_ORDER);
			return arr;
		}
	}

	// the section name chosen as root url
	protected String m_strSiteName;
	/**
	 * Built on the first REFERER fetch and reused after that, so later edits to the section's
	 * referer or cookie are not seen by this camera.
	 */
	protected List<Header> m_headers;
	Map<String, TrafficCamUtils.RootUrlInfo> m_rootUrlInfos;
	/**
	 * The time the previous getBitmap call ended; it starts at 0, so the first call never waits.
	 */
	long m_lLastFrameMillis;

	public CameraTrafficCamsGeneric(Context context, CameraProviderInterface provider, String strUrlRoot) {
		super(provider, strUrlRoot, null, null);
		m_strSiteName = strUrlRoot;
		// Any other provider type leaves m_rootUrlInfos null, so getRootInfo gives null and
		// getBitmap fetches nothing.
		if (provider instanceof CameraProvider)
			m_rootUrlInfos = ((CameraProvider) provider).getRootUrlInfos(context);
		TrafficCamUtils.RootUrlInfo rui = getRootInfo();
		// Each section can set its own scale-down for visible and background views.
		if (rui != null)
			getScaleState().setInitialScaleDown(rui._iScaleVisible, rui._iScaleNotVisible);
	}

	public TrafficCamUtils.RootUrlInfo getRootInfo() {
		return m_rootUrlInfos == null || m_strSiteName == null ? null : m_rootUrlInfos.get(m_strSiteName);
	}

	String getCamValue() {
		TrafficCamUtils.RootUrlInfo rui = getRootInfo();
		// Null when no section or no cam instance is chosen, or when the key isn't in the section.
		return rui == null || m_strCamInstance == null ? null : rui._camInstances.get(m_strCamInstance);
	}

	// the TrafficLand camera id held by the entry
	public Integer getCamId() {
		// Null when the entry's value doesn't parse as an integer.
		return StringUtils.toInteger(getCamValue(), null);
	}

	@Override
	public String getUrlRoot() {
		String output = m_strUrlRoot;
		TrafficCamUtils.RootUrlInfo rui = getRootInfo();
		if (rui != null) {
			String strValue = getCamValue();
			if (strValue == null)
				output = rui._strRootUrl;
			else if (strValue.startsWith("http"))
				output = strValue;
			else if (rui._strRootUrl.contains("%1$s"))
				output = String.format(rui._strRootUrl, strValue);
			else
				output = rui._strRootUrl + strValue;
		}
		return output;
	}

	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		Bitmap output = null;
		TrafficCamUtils.RootUrlInfo rui = getRootInfo();
		String strUrl = getUrlRoot();
		// With no section or an empty URL, nothing is fetched, but pacing still runs and treats
		// the call as a failure.
		if (rui != null && strUrl != null && strUrl.length() > 0) {
			int iScaleDown = getScaleState().getScaleDown(bIsVisible);
			List<Header> headers = null;
			switch (rui._call) {
			case NORMAL:
				// Only spaces are escaped, because the rest of the value is used as the asset
				// wrote it.
				output = WebCamUtils.loadWebCamBitmap(strUrl.replace(" ", "%20"), null, null, iScaleDown);
				// Cleared so the manual load below doesn't fetch the same URL a second time.
				strUrl = null;
				break;
			case TRAFFICLAND:
				// the url holds "%1$s" for the current public token
				String strPubToken = TrafficLandUtils.getPubToken(getCamId());
				// Without a token, strUrl goes null: nothing is fetched and the call counts as
				// failed for pacing.
				strUrl = strPubToken == null ? null : String.format(strUrl, strPubToken);
				headers = TrafficLandUtils.getRefererHeaders();
				break;
			case REFERER:
				if (m_headers == null) {
					List<Header> list = new ArrayList<Header>();
					// The Referer falls back to the section's root URL when the section names
					// none.
					list.add(new Header("Referer", rui._strReferer != null ? rui._strReferer : rui._strRootUrl));
					if (rui._strCookie != null)
						list.add(new Header("Cookie", rui._strCookie));
					m_headers = list;
				}
				headers = m_headers;
				break;
			default:
				// Any other call style falls through to the manual load with no headers.
				break;
			}
			if (strUrl != null)
				output = WebCamUtils.loadWebCamBitmapManual(strUrl.replace(" ", "%20"), null, null, iScaleDown, null, headers, null);
		}
		delayIfNeeded(output, bIsVisible);
		return output;
	}

	// keeps public servers from being polled faster than a frame a second (slower in the background or after a failure)
	protected void delayIfNeeded(Bitmap b, boolean bIsVisible) {
		// A failed frame waits 3 s, a visible one 1 s, and a background one 5 s.
		long lMinMillis = b == null ? MIN_MILLIS_FAILED : (bIsVisible ? MIN_MILLIS_VISIBLE : MIN_MILLIS_NOT_VISIBLE);
		// For a visible frame where the last call ended at 10000 and now is 10300, the wait is
		// 10000 + 1000 - 10300 = 700 ms. The min() below caps the sleep at one interval if the
		// clock went back.
		long lWait = m_lLastFrameMillis + lMinMillis - System.currentTimeMillis();
		if (lWait > 0 && !WebCamUtils.isThreadCancelled())
			ThreadUtils.sleep(Math.min(lWait, lMinMillis));
		// Stamped after the sleep, so the next interval counts from the end of this call.
		m_lLastFrameMillis = System.currentTimeMillis();
	}
}
