/*
 * Fetches frames from a Panasonic WJ-HD500 recorder, whose session and selected channel are held
 * on the recorder rather than in each request. State lives in a HostInfo shared per URL root and
 * class. Each getBitmap locks it, logs in if no session key is held, and switches channel only
 * when the wanted one differs from the last one sent. It then loads the image with the key.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.common.StringUtils;
import com.obmetra.common.ThreadUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.HostInfo;

public class CameraPanasonicWjHd500 extends CameraInterface.Stub
{
	public final static String CAMERA_WJ_HD500 = "Panasonic WJ-HD500";
	
	final static int CAPABILITIES = 17;
	
	public CameraPanasonicWjHd500(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword)
	{
		super(provider, strUrlRoot, strUsername, strPassword);
		getScaleState().setInitialScaleDown(1, 1);
	}

	final static String URL_PATH_IMAGE = "/cgi-bin/camera?UID=%1$s";
	
	@Override
	public Bitmap getBitmap(int width, int height, boolean bIsVisible)
	{
		Bitmap output = null;
		
        HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
        
        // Holding the lock across channel select and image load keeps another instance from
        // switching the channel between the two requests.
        synchronized(hostInfo)
        {
	        if (hostInfo._strSessionKey == null)
	        {	        	
				final String strUrl = m_strUrlRoot + "/cgi-bin/getuid?PAGE=1332724907026&FILE=hdrindex.html"; 
				String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
				// If no key is found between "UID=" and "&", the key stays null and no image is
				// requested on this call.
				hostInfo._strSessionKey = StringUtils.getValueBetween(strHtml, "UID=", "&");        	
	        }

	        if (hostInfo._strSessionKey != null)
	        {
	        	String strChannel = getCamInstance();
	        	
	        	// Skipping the camctrl call when the channel already matches saves one request per
	        	// frame while a single channel is viewed.
	        	if (!StringUtils.equals(hostInfo._strLastChannel, strChannel))
	        	{
	        		final String strUrl = m_strUrlRoot + String.format("/cgi-bin/camctrl?UID=%1$s&CHSEL=%2$s", hostInfo._strSessionKey, strChannel); 
	        		WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
	        		hostInfo._strLastChannel = strChannel;
	        	}
	        	
				final String strUrl = m_strUrlRoot + String.format(URL_PATH_IMAGE, hostInfo._strSessionKey); 
				int iScaleDown = getScaleState().getScaleDown(bIsVisible);
				output = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), iScaleDown);
	
				if (output == null)
				{
					// Clearing both fields forces a new login and a fresh channel select on the
					// next call.
					hostInfo._strSessionKey = null;
					hostInfo._strLastChannel = null;
				}
	        }
        }
        
        // After a successful frame loaded while not visible, the method pauses 500 ms unless the
        // thread was cancelled, which slows background refresh.
        if (output != null && !bIsVisible && !WebCamUtils.isThreadCancelled())
        	ThreadUtils.sleep(500);
                
        return output;
	}
	
	@Override
	public boolean needsPossibleDeinterlace()
	{
		return true;
	}

	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strCategory, String strModel)
		{
			super(strCategory, strModel, CAPABILITIES);
		}
	}
}
