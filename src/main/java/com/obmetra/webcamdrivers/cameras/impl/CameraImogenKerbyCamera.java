/*
 * Keeps one MJPEG stream from /video.cgi open across getBitmap calls and reads one frame from it
 * on each call. The connection, its input stream and the part boundary are fields that the first
 * call opens together and lostFocus closes together. The class also calls lostFocus itself when
 * the view is hidden, a read returns nothing or the thread is interrupted. The next call then
 * reconnects.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.CloseUtils;
import com.obmetra.jsputils.ApacheHttpCompat.Header;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;

import java.io.InputStream;
import java.util.List;

public class CameraImogenKerbyCamera extends CameraInterface.Stub 
{
	public static final String CAMERA_IMOGEN_KERBY = "Imogen Kerby Wireless Camera";
	
    public static class CameraProvider extends CameraProviderInterface.ClassStub
    {	
        public CameraProvider(String strCategory, String strModel)
        {
        	super(strCategory, strModel, CAPABILITIES);    		
        }
    }

    
    static final int CAPABILITIES = 1;
    static final String URL_PATH_MJPEG = "/video.cgi";
	static final String TAG = CameraImogenKerbyCamera.class.getSimpleName();
    /**
     * Passed along with the response headers when the multipart boundary is worked out.
     */
    static final byte [] END_MARKER = "--==".getBytes();
	
	InputStream _is;
	byte[] endMarker;
	WebCamUtils.CreateSocketResponse _s;

	public CameraImogenKerbyCamera(CameraProviderInterface cpi,
			String strUrlRoot, String strUsername, String strPassword) {
		super(cpi, strUrlRoot, strUsername, strPassword);
	}

	public Bitmap	getBitmap( int iScreenWidth, int iScreenHeight, boolean bIsVisible )
	{
		Bitmap bitmap = null;
		
		// A null connection means no stream is open, either on first use or after lostFocus.
		if (_s == null)
		{
			String strUrl = m_strUrlRoot + URL_PATH_MJPEG; 
			
			try
			{
				// If this connect throws, the catch below only logs the error. _s then stays null,
				// so this call returns null and the next call tries again.
				_s = WebCamUtils.createSocketResponse(strUrl, getUsername(), getPassword(), WebCamUtils.getFirefoxRequestHeader(), WebCamUtils.READ_TIMEOUT, null, true);
				_is = _s.getInputStream();
				
				// get multipart marker //
				List<Header> headers = _s.getResponseHeadersMap();				
				endMarker = CameraUtils.getEndMarkerFromHeaders( headers, END_MARKER );
			}
			catch( Exception e )
			{
				// something failed, so just say connection failed
				Log.d(TAG, "create mjpeg connection failed", e);
			}
		}

		if (_s != null )
		{		
			int iScaleDown = getScaleState().getScaleDown(bIsVisible);

			// get bitmap from the connection //
			try
			{
				// Read errors are swallowed and leave bitmap null, which closes the stream below.
				bitmap = WebCamUtils.readBitmapFromInputStreamMjpeg(_is, false, iScaleDown, endMarker, null, 0 );
			}		
			catch(Exception e)
			{	
			}
			
			// if not visible, read failed or interrupted, close connection //
			if (!bIsVisible || bitmap == null || Thread.currentThread().isInterrupted())
			{
				// Dropping the stream here means hidden views, empty reads and interrupted threads
				// do not keep a connection open.
				lostFocus();
			}				
		}
		
		return bitmap;		
	}
	
	/**
	 * Nulling both fields after closing them is what makes the next getBitmap open a fresh
	 * connection.
	 */
	public void lostFocus()
	{
		CloseUtils.close(_is);
		_is = null;
		
		WebCamUtils.close( _s );
		_s = null;
	}
	
}
