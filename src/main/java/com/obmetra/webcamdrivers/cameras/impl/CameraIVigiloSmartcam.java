/*
 * Streams MJPEG from a camera that may serve either of two stream paths, trying them in order
 * until a frame arrives and then keeping the one that worked. getBitmap moves the shared
 * _iTryingPath index on failure, and getMjpegUrl builds the URL from it.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraIVigiloSmartcam extends CameraStubMjpeg 
{
	public static final String CAMERA_IVIGILO_SMARTCAM = "iVigilo Smartcam";

    public static class CameraProvider extends CameraProviderInterface.ClassStub
    {	
        public CameraProvider(String strCategory, String strModel)
        {
        	super(strCategory, strModel, CAPABILITIES);    		
        }
    }

    static final int CAPABILITIES = 1;
   
    static final String URL_PATH_MJPEG = "/smartcampro.mjpg";
    static final String URL_PATH_MJPEG2 = "/smartcam.mjpg";     
    
    /**
     * Values other than 0 and 1 give a null URL.
     */
    int _iTryingPath = 0;
    /**
     * Stays -1 until a frame arrives; after that, failures no longer try other paths.
     */
    int _iWorkingPath = -1;

	public CameraIVigiloSmartcam(CameraProviderInterface cpi, String strUrlRoot, String strUsername,
			String strPassword) {
		super(cpi, strUrlRoot, strUsername, strPassword);
		
		// force http 1.1 requests //
		setHttpVersion("1.1");
	}
	
    protected String getMjpegUrl( int iScreenWidth, int iScreenHeight, boolean bIsVisible)
    {
		String strUrl = null;
		
		switch(_iTryingPath)
		{
			case 0:
				strUrl = m_strUrlRoot + URL_PATH_MJPEG;
				break;
				
			case 1:
				strUrl = m_strUrlRoot + URL_PATH_MJPEG2;
				break;
		}	
		
		return strUrl;
    }

	public Bitmap	getBitmap( int iScreenWidth, int iScreenHeight, boolean bIsVisible )
	{
		Bitmap bitmap = super.getBitmap(iScreenWidth, iScreenHeight, bIsVisible);
		if (bitmap != null)
		{
			// we got a working path //
			_iWorkingPath = _iTryingPath;
		}
		else
		{
			if (_iWorkingPath < 0)
			{
				// Example: path 0 fails and no path has worked yet, so path 1 is tried in the same
				// call. If it also fails, the index reaches 2, the loop ends, and the reset below
				// sets it back to 0.
				_iTryingPath++;
				
				do
				{
					// failed, so try the next path and remember it if it works //
					bitmap = super.getBitmap(iScreenWidth, iScreenHeight, bIsVisible);
					if (bitmap != null)
					{
						_iWorkingPath = _iTryingPath;
						return bitmap;
					}
					else
					{
						_iTryingPath++;
					}
				}
				while( _iTryingPath < 2);
			}
			
			// failed, so start again from the working path, or the first path if none //
			_iTryingPath = (_iWorkingPath >= 0) ? _iWorkingPath : 0;
		}

		return bitmap;
	}
}
