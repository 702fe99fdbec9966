/*
 * Fetches still frames from a camera that needs a session cookie. The first getBitmap call posts
 * the login form to index.asp and keeps the returned cookie as a header list, which later calls
 * reuse. Each frame takes two requests: a refresh post to the motion page, whose HTML holds the
 * snapshot query, and then the snapshot itself, decoded with the scale-down chosen by the scale
 * state. CameraProvider registers the model with a note that an admin account is required.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.jsputils.ApacheHttpCompat.Header;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

import java.util.ArrayList;
import java.util.List;

public class CameraEtrovisionEv3000 extends CameraInterface.Stub
{
	public static final String CAMERA_ETROVISION_EV3000= "Etrovision EV3000";

	static final int CAPABILITIES= 1;

	/**
	 * Holds the login cookie as a one-entry header list; null means no session, and getBitmap logs
	 * in whenever it finds it null.
	 */
	List <Header> m_headers;

	public CameraEtrovisionEv3000(CameraProviderInterface host, String strUrlRoot, String strUsername, String strPassword)
	{
		super(host, strUrlRoot, strUsername, strPassword);
		getScaleState().setInitialScaleDown(2, 4);
	}

	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
	{
		Bitmap output= null;

		if (m_headers == null)
		{
			String strUrl= m_strUrlRoot + "/index.asp";
			String strPost=
					  "user=" 
					+ getUsernameUrlEncoded()
					+ "&passwd="
					+ getPasswordUrlEncoded() 
					+ "&s_type=admin&submitImage.x=31&submitImage.y=9"
					;

			String strCookie= WebCamUtils.getCookieManual(strUrl, null, null, strPost);
			if (strCookie != null)
			{
				m_headers= new ArrayList<Header>();
				m_headers.add(new Header("Cookie", strCookie));
			}
		}

		if (m_headers == null)
		{
			output= null;
		}
		else
		{
			String strPath= null;
			String strUrl= m_strUrlRoot + "/admin/einput_motion.asp";
			String strHtml= WebCamUtils.postWebCamTextManual(strUrl, null, null, m_headers, 15000, "type=refresh&"); 
			if (strHtml != null)
			{
				// The snapshot query is the HTML text from iStart up to the next double quote; a
				// result of 0 or less leaves strPath null, and the call returns null while keeping
				// the cookie.
				int iStart= StringUtils.indexOf(strHtml, "msnapshot.jpg?", 0, true);
				if (iStart > 0)
				{
					int iEnd= strHtml.indexOf('"', iStart);
					strPath= strHtml.substring(iStart, iEnd);
				}
			}

			if (strPath == null)
			{
				output= null;
			}
			else
			{
				if (strHtml != null)
				{
					strUrl= m_strUrlRoot + "/msnapshot.jpg?" + strPath;

					// get the image
					int iScaleDown= getScaleState().getScaleDown(bIsVisible);
					Ptr <Integer> pResultLength= new Ptr<Integer>();
					byte []buf= WebCamUtils.loadWebCamBinary(
						  strUrl
						, getUsername()
						, getPassword()
						, m_headers
						, pResultLength
						);

					if (buf != null)
					{
						// The decode reads the shared backing array from ResourceUtils, not the
						// returned buf, taking pResultLength as the count of loaded bytes.
						buf= ResourceUtils.getBaBufBackingArray(ResourceUtils.getBaBuf());
						// manually append EOF marker so that decoder is happy
						int iLength= pResultLength.get();
						buf[iLength++]= (byte) 0xff;
						buf[iLength++]= (byte) 0xd9;
						output= WebCamUtils.decodeBitmapFromBuf(buf, iScaleDown);
					}
				}

				// A failed frame drops the cookie, so the next call logs in again and an expired
				// session gets replaced.
				if (output == null)
					m_headers= null;
			}
		}

		return output;
	}


	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strCategory, String strModel)
		{
			super(strCategory, strModel, CAPABILITIES);
		}

		@Override
		public String getComment()
		{
			return "Requires admin user account.";
		}
	}

}
