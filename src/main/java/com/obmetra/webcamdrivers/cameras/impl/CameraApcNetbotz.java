/*
 * Loads frames from a multi-camera device that lists each camera's image path in an HTML page. On
 * first use, getBitmap fetches that page, finds the imageurl entry for the current instance and
 * caches the quoted path in m_strImagePath. Later calls reuse the cached path. Each frame is a
 * single JPEG download, and a larger size is requested while visible.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;

public class CameraApcNetbotz extends CameraInterface.Stub
	{
	public CameraApcNetbotz(CameraProviderInterface camProvider, String strUrlRoot, String strUsername, String strPassword)
		{
		super(camProvider, strUrlRoot, strUsername, strPassword);
		}

	public void setCamInstance(String strCamInstance)
		{
		// The instance is passed through CameraUtils.decrementInteger before it is stored, and
		// getBitmap then uses it as the index inside imageurl[...].
		super.setCamInstance(CameraUtils.decrementInteger(strCamInstance));
		}
	
	String m_strImagePath;
	
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
		{
		Bitmap ret = null;
		
		// The path is looked up only once, and a failed page load or a missing entry returns null
		// without caching, so the next call retries.
		if (m_strImagePath == null)
			{
			String strUrl = m_strUrlRoot + "/pages/pictures.html?camid=TILED&cammodeid=VGA&camrate=1000";
			String html = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			if (html == null)
				return ret;
			
			// For example, instance "0" builds the pattern imageurl[0] = " and the path is the
			// text from there up to the next double quote.
			String strPattern = "imageurl[" + getCamInstance() + "] = \"";
			int iStartIndex = html.indexOf(strPattern);
			if (iStartIndex < 0)
				return ret;
			iStartIndex += strPattern.length();
			int iEndIndex = html.indexOf('\"', iStartIndex);
			m_strImagePath = html.substring(iStartIndex, iEndIndex);
			}
		
		String strUrl = m_strUrlRoot + m_strImagePath;
		// Visible frames swap QVGA for VGA in a copy of the path, and the cached path keeps its
		// original text.
		if (bIsVisible)
			strUrl = strUrl.replace("QVGA", "VGA");
		
		int iScaleDown = getScaleState().getScaleDown(bIsVisible);
		ret = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), iScaleDown);
		
		return ret;
		}
	
	// constants
	public static final String CAMERA_MAKE_MODEL = "APC Netbotz";
	
	static final int CAPABILITIES = 17;
	
	public static class CameraProvider extends CameraProviderInterface.ClassStub
		{
		public CameraProvider(String category, String cameramodel) { super(category, cameramodel, CAPABILITIES); }
		}
	}
