/*
 * Fetches one still image per call for a camera listed under a traffic-camera root URL. Roots
 * marked CUSTOM are handled here, chosen by URL prefix: one prefix loads a page and pulls a base64
 * JPEG out of an inline data URI; another posts the camera's instance id as JSON to a fixed
 * service endpoint and extracts the same kind of payload; any other URL is loaded directly as a
 * bitmap with the stored credentials. Roots not marked CUSTOM fall through to the generic parent.
 * The nested provider builds instances from the root URL only.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.content.Context;
import android.graphics.Bitmap;

import com.obmetra.common.StringUtils;
import com.obmetra.jsputils.ApacheHttpCompat.Header;
import com.obmetra.jsputils.EncodingUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

import java.util.ArrayList;

public class CameraTrafficCamsUsTx extends CameraTrafficCamsGeneric
{
	public CameraTrafficCamsUsTx(Context context, CameraProviderInterface mycontext, String strUrlRoot)
	{
		super(context, mycontext, strUrlRoot);
	}

	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
	{
		Bitmap output = null;
		
		// When no root info is available the method returns null without any network request.
		TrafficCamUtils.RootUrlInfo root = getRootInfo();
		if (root==null)
			output = null;
		else if (root._call==TrafficCamUtils.CALL.CUSTOM)
		{
			// The scale-down factor is computed once and given to whichever decode path runs.
			int iScaleDown = getScaleState().getScaleDown(bIsVisible);
			String strUrl = getUrlRoot();
			
			if (strUrl.startsWith("http://its.txdot.gov/ITS_WEB/FrontEnd/Mobile"))
			{
				// Spaces in the root URL are escaped as %20 before the request, which is sent with
				// no credentials and a 15000 ms timeout.
				String strResponse = WebCamUtils.loadWebCamTextManual(strUrl.replace(" ", "%20"), null, null, 15000);
				// The payload is the text between the data URI prefix and the next double quote,
				// or null when the prefix is absent.
				String strImage = StringUtils.getValueBetween(strResponse, "data:image/jpeg;base64,", "\"");

				if (strImage!=null)
				{
					byte buf[] = EncodingUtils.base64Decode(strImage);
					if (buf!=null)
						output = WebCamUtils.decodeBitmapFromBuf(buf, iScaleDown);
				}
			}
			else if (strUrl.startsWith("http://its.txdot.gov/ITS_WEB/FrontEnd/svc"))
			{
				// The root URL only selects this branch; the request itself always goes to this
				// fixed endpoint.
				strUrl = "http://its.txdot.gov/ITS_WEB/FrontEnd/svc/DataRequestWebService.svc/GetCctvContent";
				String strCamInstance = root._camInstances.get(m_strCamInstance);
				// For instance id "123" the body becomes {"arguments":"123,2"}.
				String strBody = String.format("{\"arguments\":\"%1$s,2\"}", strCamInstance );
				
				ArrayList<Header> lHeader = new ArrayList<Header>();
				lHeader.add(new Header("Content-Type","application/json; charset=UTF-8"));

				String strResponse = WebCamUtils.postWebCamTextManual(strUrl, null, null, lHeader, 15000, strBody);
				if (strResponse!=null)
					strResponse = strResponse.replaceAll("\\\\/", "/");
				
				String strImage = StringUtils.getValueBetween(strResponse, "data:image/jpeg;base64,", "\"");

				if (strImage!=null)
				{
					byte buf[] = EncodingUtils.base64Decode(strImage);
					if (buf!=null)
						output = WebCamUtils.decodeBitmapFromBuf(buf, iScaleDown);
				}
			}
			else
			{
				output = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), iScaleDown);
			}
			// Runs for every CUSTOM branch, including when output is null.
			delayIfNeeded(output, bIsVisible);
		}
		else
		{
			output = super.getBitmap(iScreenWidth, iScreenHeight, bIsVisible); 
		}
		return output;
	}
	

	public static class CameraProvider extends CameraTrafficCamsGeneric.CameraProvider
	{
		public CameraProvider(String strCategory, String filenameCameras)
		{
			super(strCategory, filenameCameras);
		}

		@Override
		public CameraInterface createCamera(Context context, String strCameraMakeModel, String strUrlRoot, String strUsername, String strPassword, String strCamInstance)
		{
			assert supportsCamera(strCameraMakeModel);
			
			// Username, password and instance arguments are not passed on; only the context,
			// provider and root URL are.
			CameraInterface output = new CameraTrafficCamsUsTx(context, this, strUrlRoot);
			return output;
		}
	}
}
