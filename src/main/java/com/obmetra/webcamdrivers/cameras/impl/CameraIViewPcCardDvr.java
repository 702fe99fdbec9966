/*
 * Pulls a numbered series of JPEG frames from an I-View PC Card DVR. On the first call, or after a
 * failed frame, it logs in if a username is set, reads the instance's .htm page, and caches a
 * starting frame number and a file-name prefix taken from that page. Each later call requests
 * prefix plus number plus .jpg and then advances the number by one, so all calls must go through
 * the same instance.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraIViewPcCardDvr extends CameraInterface.Stub 
{
	public static final String CAMERA_MAKE_MODEL = "I-View PC Card DVR";

    public static class CameraProvider extends CameraProviderInterface.ClassStub
    {	
        public CameraProvider(String strCategory, String strModel)
        {
        	super(strCategory, strModel, CAPABILITIES);    		
        }
    }

    static final int CAPABILITIES = 17;
   
    /**
     * Starts at -1 for each discovery and becomes 1 or 2 only when the page matches one of the two
     * seed patterns.
     */
    int _iType;
	String m_strImagePathPrefix;
	int m_iImageIndex;

	public CameraIViewPcCardDvr(CameraProviderInterface cpi, String strUrlRoot, String strUsername,
			String strPassword) {
		super(cpi, strUrlRoot, strUsername, strPassword);
	}

	public Bitmap	getBitmap( int iScreenWidth, int iScreenHeight, boolean bIsVisible )
	{
		// A null prefix means discovery is still needed, because the prefix is set only at the end
		// of a successful parse. Every early return leaves it null, so the next call retries.
		if (m_strImagePathPrefix == null)
		{
			_iType = -1;
			
			if (!StringUtils.isEmpty(getUsername()))
			{
				// log in first when a username is set //
				String strUrl = m_strUrlRoot + String.format("/Login.html?uid=%1$s&psw=%2$s", getUsernameUrlEncoded(), getPasswordUrlEncoded());
				WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			}
			
			// look for image path
			String strUrl = m_strUrlRoot + "/" + getCamInstance() + ".htm";
			String str = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			if (str == null)
			{
				return null;
			}
		
			// see if it is type 1 or type2 camera
			String strNum = StringUtils.getValueBetween(str, "seednum = ", ";"); 
			if (strNum != null)
			{
				_iType = 1;
				m_iImageIndex = StringUtils.toint(strNum);
			}
			else
			{
				strNum = StringUtils.getValueBetween(str, "seednumber=", ";"); 
				if (strNum != null)
				{
					_iType = 2;
					m_iImageIndex = StringUtils.toint(strNum);
				}
			}
			
			if (_iType < 0)
			{
				return null;
			}
			
			// extract the image path prefix //
			int iIndex = str.indexOf("-\"");
			if (iIndex < 0)
			{
				return null;
			}
			
			// The prefix starts after the last quote before the first dash-quote pair and keeps
			// the dash, so page text "cam1-" gives the prefix cam1-.
			int iIndexStart = str.lastIndexOf("\"", iIndex);
			m_strImagePathPrefix = str.substring(iIndexStart+1, iIndex+1);
		}
		
		// With seed 120 and prefix cam1-, this call fetches /cam1-120.jpg and the next call
		// fetches /cam1-121.jpg.
		String strUrl = m_strUrlRoot + "/" + m_strImagePathPrefix + m_iImageIndex + ".jpg";
		m_iImageIndex++;
		
		int iScaleDown = getScaleState().getScaleDown(bIsVisible);
		
		Bitmap bitmap = WebCamUtils.loadWebCamBitmapManual( strUrl, getUsername(), getPassword(), iScaleDown, END_MARKER_BINARY, null, null );
		
		// Clearing the prefix makes the next call read the page again and take a fresh seed
		// number.
		if (bitmap == null)
		{
			// reset, so our fetch at the beginning works again //
			m_strImagePathPrefix = null;
		}
		
		return bitmap;
	}
}
