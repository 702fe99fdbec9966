/*
 * Drives an HTTP camera under the inherited root URL m_strUrlRoot: still frames come from /jpeg,
 * streams from /mjpeg, and every control action is a form post to /update. Zoom is tracked locally
 * in _iCurrZoom, seeded on first use by scraping the selected option of the z select on /config
 * and then stepped by 10 within 0 to 59. Extra buttons map to fixed light and focus posts, with
 * LIGHT_OPTIONS opening the shared light sub-list.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;

public class CameraCloudSpyCam extends CameraStubMjpeg {
	public static final String CAMERA_CLOUD_SPY_CAM = "Cloud Spy Cam";
	static final int CAPABILITIES = 257;
	
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}
	}
	
	static final String URL_PATH_IMAGE = "/jpeg";
	static final String URL_PATH_MJPEG = "/mjpeg";
	/**
	 * Order matters: getExtraButtonLabel resolves a button index against this array.
	 */
	static final ExtraButtons.EXTRA_LABEL[] g_extraLabels = { ExtraButtons.EXTRA_LABEL.LIGHT_OPTIONS, ExtraButtons.EXTRA_LABEL.FOCUS_DECR, ExtraButtons.EXTRA_LABEL.AUTO_FOCUS };
	
	/**
	 * A value of -1 means unknown, so zoomKeyDown reads /config first; the clamps keep it at 0 or
	 * above afterwards, so the page is read at most once after a successful parse.
	 */
	int _iCurrZoom = -1;

	public CameraCloudSpyCam(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
	}

	@Override
	protected String getJpegUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		String strUrl = m_strUrlRoot + URL_PATH_IMAGE;
		return strUrl;
	}

	@Override
	protected String getMjpegUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		String strUrl = m_strUrlRoot + URL_PATH_MJPEG;
		return strUrl;
	}
	
	@Override
	public boolean zoomKeyDown(CameraInterface.ZOOM dir) {
		boolean output = false;
		
		// read the current zoom level from the selected option of the config page
		if(_iCurrZoom < 0) {
			String strUrl = m_strUrlRoot + "/config";
			String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			
			if(strHtml != null) {
				int iStart = strHtml.indexOf("<select name=\"z\"");
				
				// A match at index 0 is treated like no match.
				if(iStart > 0) {
					int iEnd = strHtml.indexOf("\"selected=selected>", iStart);
					
					if(iEnd > 0) {
						// Steps back five characters from the quote before selected=selected so
						// the slice holds the option value, e.g. value="30"selected=selected>
						// gives e="30; an unparsable value leaves -1.
						iStart = iEnd - 5;
						_iCurrZoom = StringUtils.toint(StringUtils.getValueBetween(strHtml.substring(iStart, iEnd) , "\"", null), -1);
					}
				}
			}
			
			// With no readable zoom, nothing is posted and false is returned, so the next call
			// tries /config again.
			if(_iCurrZoom < 0)
				return output;
		}
		
		String strPost = null;
		
		switch(dir) {
		case IN:
			// Example: 55 becomes 65 and is clamped to 59; going OUT from 5 gives -5, clamped to
			// 0.
			_iCurrZoom += 10;
			if(_iCurrZoom > 59)
				_iCurrZoom = 59;
			
			strPost = String.format("z=%1$d&name=UpdateCameraConfiguration", _iCurrZoom);
			break;
		case OUT:
			_iCurrZoom -= 10;
			if(_iCurrZoom < 0)
				_iCurrZoom = 0;
	
			strPost = String.format("z=%1$d&name=UpdateCameraConfiguration", _iCurrZoom);
			break;
		// Other directions leave strPost null, so nothing is posted and false is returned.
		default:
			break;
		}

		if(strPost != null) {
			String strUrl2 = m_strUrlRoot + "/update";
			WebCamUtils.postWebCamTextManual(strUrl2, getUsername(), getPassword(), 15000, strPost);
			// True means a post was issued, not that the camera accepted it.
			output = true;
		}
		
		return output;
	}
	

	@Override
	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int buttonIndex) {
		return ExtraButtons.getExtraButtonLabel(g_extraLabels, buttonIndex);
	}

	@Override
	public ExtraButtons.EXTRA_LABEL[] getExtraButtonList(String strLabel) {
		ExtraButtons.EXTRA_LABEL[] output = null;
		
		// The constant comes first in equals, so a null label yields null rather than an
		// exception.
		if(ExtraButtons.EXTRA_LABEL.LIGHT_OPTIONS.getLabel().equals(strLabel))
			output = ExtraButtons.g_extraLabelsLight;
		
		return output;
	}

	@Override
	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL extra) {
		boolean output = false;
		
		String strPost = null;
		
		// LIGHT_OPTIONS and any other unlisted label post nothing and return false.
		switch(extra) {
		case LIGHT_OFF: strPost = "tm=off&name=UpdateCameraConfiguration"; break;
		case LIGHT_ON: strPost = "tm=torch&name=UpdateCameraConfiguration"; break;
		case FOCUS_DECR: strPost = "afo=turn-off&name=UpdateCameraConfiguration"; break;
		case AUTO_FOCUS: strPost = "afo=force-focus&name=UpdateCameraConfiguration"; break;
		default: break;
		}

		if(strPost != null) {
			String strUrl = m_strUrlRoot + "/update";
			WebCamUtils.postWebCamTextManual(strUrl, getUsername(), getPassword(), 15000, strPost);
			output = true;
		}
		
		return output;
	}
}
