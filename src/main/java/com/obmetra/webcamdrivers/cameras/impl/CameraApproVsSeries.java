/*
 * Streams MJPEG frames from an Appro VS camera over one connection kept open across calls.
 * getBitmap opens the connection lazily, stores the socket, its input stream and the frame end
 * marker in fields, and then decodes one frame per call from that stream. If the view is hidden,
 * no frame is decoded or the thread is interrupted, lostFocus closes and clears the stream and the
 * socket, so the next call reconnects.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.CloseUtils;
import com.obmetra.jsputils.ApacheHttpCompat.Header;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface.ClassStub;
import com.obmetra.webcamdrivers.cameras.CameraUtils;

import java.io.InputStream;
import java.util.List;

public class CameraApproVsSeries extends CameraInterface.Stub
{
	final static String TAG = CameraApproVsSeries.class.getSimpleName();
	
	public static class CameraProvider extends ClassStub
	{
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}		
	}

	final static public String CAMERA_MAKE_MODEL = "Appro VS Series";
	final static int CAPABILITIES = 17;
    final static String URL_PATH_MJPEG = "/ipcam/mjpeg.cgi?ch=%1$s";
	
	/**
	 * State shared between getBitmap and lostFocus; a null _s means no stream is open.
	 */
	WebCamUtils.CreateSocketResponse _s;
	InputStream _is;
	byte[] endMarker;
	
	
	public CameraApproVsSeries(CameraProviderInterface cpi,			
			String strUrlRoot, String strUsername, String strPassword) 
	{
		super(cpi, strUrlRoot, strUsername, strPassword);
    }


 	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
	{
        Bitmap output = null;
        
        // True on the first call and after every lostFocus. If creating the socket throws, _s
        // stays null, nothing is read, null is returned and the next call tries again.
        if (_s == null)
        {
        	// With a camera instance of 1, the URL ends in "/ipcam/mjpeg.cgi?ch=1".
        	String strUrl = m_strUrlRoot + String.format(URL_PATH_MJPEG, 
        			getCamInstance());
			try {
        		_s = WebCamUtils.createSocketResponse(
        				strUrl, getUsername(), getPassword(), null, 
        				WebCamUtils.READ_TIMEOUT, null, true);
        		_is = _s.getInputStream();
        		List<Header> headers = _s.getResponseHeadersMap();

        		// The marker comes from the response headers, with the inherited END_MARKER passed
        		// along, and is reused for every frame on this connection.
        		endMarker = CameraUtils.getEndMarkerFromHeaders(headers, END_MARKER);
        	} catch (Exception e) {
        		Log.d(TAG, "create mjpeg connection failed", e);
        	}        	
        }
        
        if (_s != null)
        {
        	int iScaleDown = getScaleState().getScaleDown(bIsVisible);        	

	    	try { 
	    		// Read errors are swallowed and leave output null, which makes the check below
	    		// tear the connection down.
	    		output = WebCamUtils.readBitmapFromInputStreamMjpeg(_is, false, iScaleDown, endMarker, null, 0);
	    	} catch (Exception e) {}
	    	
	    	// The branch is empty on purpose: the stream is kept only for a visible, decoded frame
	    	// on a thread that is not interrupted.
	    	if (bIsVisible && output != null && !Thread.currentThread().isInterrupted())
	    	{
	    	}
	    	else
	    	{
	        	lostFocus();
	    	}
        }
    	
    	return output;
	}
	
 	
	@Override
	public void lostFocus()
	{
	    // Stream first, then socket; both are nulled so that getBitmap reconnects.
	    CloseUtils.close(_is);
	    _is = null;

		WebCamUtils.close(_s);
	    _s = null;
	}
 	
}
