/*
 * Reads MJPEG frames from a GetData.cgi stream over a socket that is kept open between getBitmap
 * calls, decoding one frame per call. The first call opens the connection, takes its input stream
 * and derives the frame end marker from the response headers. lostFocus closes the stream and the
 * socket and nulls them, so the next getBitmap reconnects.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.CloseUtils;
import com.obmetra.jsputils.ApacheHttpCompat.Header;
import com.obmetra.webcamdrivers.NetworkUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;

import java.io.InputStream;
import java.util.List;

public class CameraHesavisionTcn20Bm extends CameraInterface.Stub {
	public final static String CAMERA_HESAVISION_TCN20BM = "Hesavision TCN-20BM";
	public final static String CAMERA_PLANET_ICA_HM132_136_316 = "Planet ICA-HM132/136/316"; 
	
    /**
     * The optional size string follows directly after CH=2, e.g. width 640 and height 480 give
     * "/GetData.cgi?CH=2&Size=640x480".
     */
    static final String URL_PATH_MJPEG = "/GetData.cgi?CH=2%1$s";
    static final String RESOLUTION_APPEND = "&Size=%1$dx%2$d";	
    static final String TAG = CameraHesavisionTcn20Bm.class.getSimpleName();
    
	static final int CAPABILITIES = 1;

    /**
     * Connection, stream and end marker are set together in getBitmap; the connection being
     * non-null marks an open stream.
     */
    WebCamUtils.CreateSocketResponse _s;
    InputStream _is;
    byte[] endMarker; 
    
	public CameraHesavisionTcn20Bm(CameraProviderInterface parent, String urlRoot, String username,
			String password) {
		super(parent, urlRoot, username, password);
	}

	@Override
	public Bitmap getBitmap(int width, int height, boolean checkPermission) {
		Bitmap b = null;
		if (_s == null){
			String append = "";
			// The size parameter is sent only for widths up to 640; wider requests use the
			// stream's own size.
			if (width <= 640){
				append = String.format(RESOLUTION_APPEND, width, height);
			}
			String strUrl = m_strUrlRoot + String.format(URL_PATH_MJPEG, append);
			try {
				_s = WebCamUtils.createSocketResponse(strUrl, getUsername(), getPassword(), null, WebCamUtils.READ_TIMEOUT, null, true);
				_is = _s.getInputStream();
				List<Header> headers = _s.getResponseHeadersMap();
				// The marker that ends each frame comes from the response headers, with the
				// inherited END_MARKER passed along.
				endMarker = CameraUtils.getEndMarkerFromHeaders(headers, END_MARKER);
			} catch (Exception e) {
				Log.d(TAG, "create mjpeg connection failed", e);
			} 
		}
		
		if (_s != null){
			int scaleDown = getScaleState().getScaleDown(checkPermission);
			try {
				// Read errors are swallowed and leave b null, which closes the connection below.
				b = WebCamUtils.readBitmapFromInputStreamMjpeg(_is, false, scaleDown, endMarker, null, 0);
			}
			catch(Exception e){
			} 
			
			// The stream is closed when there is no permission check, no frame, or the thread was
			// interrupted, so the following call starts a fresh connection.
			if (!checkPermission || b == null || Thread.currentThread().isInterrupted()){
				lostFocus();
			}
		}

		return b;
	}
	
	@Override
	public boolean canConnect(NetworkUtils.TcpPortProbeInfo tcpProbeInfo) {
		return canConnectPort(tcpProbeInfo, -1, true, false, true);
	}

	@Override
	public void lostFocus() {
		CloseUtils.close(_is);
		_is = null;
		
		WebCamUtils.close(_s);
		_s = null;
	}

	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String category, String model) {
			super(category, model, CAPABILITIES);
		}
	}



}
