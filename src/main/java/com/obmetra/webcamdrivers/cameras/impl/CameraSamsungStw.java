/*
 * Streams MJPEG frames from the camera over HTTP and drives pan, zoom, focus and presets over a
 * separate binary command socket. getBitmap opens the stream lazily and reads one frame per call.
 * lostFocus closes the stream and the command socket, so the next frame or command reconnects.
 * sendCmd logs in once per command socket, keeps two session bytes from the login reply and stamps
 * them into every later PTZ packet.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.CloseUtils;
import com.obmetra.jsputils.ApacheHttpCompat.Header;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.PanDirection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.List;

public class CameraSamsungStw extends CameraInterface.Stub {
	/**
	 * Taken from the stream's response headers when the connection opens, and passed to every
	 * frame read to find where each frame ends.
	 */
	byte[] endMarker;
	InputStream _is;
	WebCamUtils.CreateSocketResponse _s;
	Socket _socketCmd;
	/**
	 * Copied from offsets 10 and 11 of a successful login reply and written back at the same
	 * offsets in each PTZ packet while _socketCmd stays open.
	 */
	byte[] _bufSession;
			
	public static final String CAMERA_SAMSUNG_CAMERA_STW = "Samsung STW Camera";
	public static final String CAMERA_SAMSUNG_SNP3301 = "Samsung SNP-3301";
	
	final static int CAPABILITIES = 285;
	final static String URL_PATH_MJPEG = "/public/video.cgi?ch=%1$s";

    /**
     * Login template: it is copied into the read buffer, the password is written from offset 16
     * and the username from offset 24, then all 32 bytes are sent.
     */
    final static byte CMD_LOGIN[] = new byte[] { 'S', 'D', 'V', 'R', 0, 32, 12, 0, 17, 113, 0, 0, 20, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
    /**
     * PTZ template: offsets 10 and 11 get the session bytes, offset 16 the command byte and
     * offsets 17 to 20 its four arguments, then all 26 bytes are sent.
     */
    final static byte CMD_PTZ[] = new byte[] { 'S', 'D', 'V', 'R', 0, 16, 12, 0, 17, 97, 0, (byte)0x82, 14, 0, 1, 0, 2, 2, 0, 64, 0, 0, 0, -3, (byte)0xff, 63 };
    
    public CameraSamsungStw(CameraProviderInterface provider, String strUrlRoot, String strUserName, String strPassword) {
		super(provider, strUrlRoot, strUserName, strPassword);
	}

	@Override
	public Bitmap getBitmap(int iWidth, int iHeight, boolean bIsVisible) {
		Bitmap bmp = null;
		
		// A failed connect only logs and leaves _is null, so this call returns null and the next
		// call tries again.
		if (_is == null) {
		    String strUrl = m_strUrlRoot+ String.format(URL_PATH_MJPEG, getCamInstance());
			try {
	            _s = WebCamUtils.createSocketResponse(strUrl, getUsername(), getPassword(), null, WebCamUtils.READ_TIMEOUT, null, true);
	            _is = _s.getInputStream();
	            List<Header> headers = _s.getResponseHeadersMap();
				endMarker = CameraUtils.getEndMarkerFromHeaders(headers,END_MARKER);	
			} catch(Exception e) {
				Log.d(TAG, "create mjpeg connection failed", e);
			}
		}

		if (_is != null) {
			int iScale = getScaleState().getScaleDown(bIsVisible);
			try {
				bmp = WebCamUtils.readBitmapFromInputStreamMjpeg(_is, false, iScale, endMarker, null, 0);	
			} catch(Exception e) {				
			}
			
			// Tearing down when the frame is hidden, the read failed or the thread was interrupted
			// makes the next visible call reconnect from scratch.
			if (!bIsVisible || bmp == null || Thread.currentThread().isInterrupted()) {
				lostFocus();		
			}
		}
		return bmp;	
	}
	
	@Override
	public void lostFocus() {		
		CloseUtils.close(_is);		
		_is = null;			
		
		WebCamUtils.close(_s);
		_s = null;
		
		// Closing the command socket here also drops the session, so the next sendCmd logs in
		// again.
		CloseUtils.close(_socketCmd);
		_socketCmd = null;
	}	
		
    /**
     * Reads a 13-byte header whose byte 12 holds the length plus one, then reads the remaining
     * body over the header at offset 0. For example, byte 12 = 5 reads 4 more bytes and returns 4.
     * It returns -1 if the header or the body comes up short.
     */
    int readResponse(InputStream is, byte[] buf) throws IOException {
    	int iRet = -1;
    	int iLen = ResourceUtils.readIntoBuffer(is, buf, 0, 13);
    	if (iLen >= 13) {
    		iRet = buf[12] - 1;
    		iLen = ResourceUtils.readIntoBuffer(is, buf, 0, iRet);
    		if (iLen < iRet)
    			iRet = -1;
    	}
    	return iRet;
    }
	
    boolean sendCmd (byte dir, byte b1, byte b2, byte b3, byte b4, boolean twoResponses) {
    	boolean irv = false;
    	
        // One shared buffer serves both as the outgoing packet and as the incoming reply.
        byte buf[] = ResourceUtils.getReadBuf();
    	
    	try {
	    	if (_socketCmd == null) {
	    		_socketCmd = WebCamUtils.createSocketAndConnect(m_strUrlRoot, -1, WebCamUtils.CONN_TIMEOUT, 15000);
	    		InputStream is = _socketCmd.getInputStream();
	    		OutputStream os = _socketCmd.getOutputStream();
	    		
	            System.arraycopy(CMD_LOGIN, 0, buf, 0, CMD_LOGIN.length);
	            byte b[] = (getUsername()).getBytes();
	            System.arraycopy(b, 0, buf, 24, b.length);
	            b = (getPassword()).getBytes();
	            System.arraycopy(b, 0, buf, 16, b.length);

	            os.write(buf, 0, CMD_LOGIN.length);

	            // A login reply shorter than 18 bytes fails. A nonzero byte 14 is recorded as a
	            // 401 response.
	            int iLen = ResourceUtils.readIntoBuffer(is, buf, 0, 18);
	            if (iLen < 18) {
	            	// Returning from inside try still runs the finally block, which closes the
	            	// half-open socket so the next call retries the login.
	            	return false;
	            } else {
	            	if (buf[14] != 0) {
	            		// login rejected
	            		WebCamUtils.getLastUrlResponse().set(null, 401, -1, null);
	            		return false;
	            	} else {
	            		_bufSession = new byte[2];
	            		_bufSession[0] = buf[10]; 
	            		_bufSession[1] = buf[11];
	            	}
	            }
	    	}
	    	
	    	if (_socketCmd != null) {
	    		InputStream is = _socketCmd.getInputStream();
	    		OutputStream os = _socketCmd.getOutputStream();

	    		System.arraycopy(CMD_PTZ, 0, buf, 0, CMD_PTZ.length);
	    		buf[10] = _bufSession[0]; 
	    		buf[11] = _bufSession[1];
	    		buf[16] = dir;
	    		buf[17] = b1;
	    		buf[18] = b2;
	    		buf[19] = b3;
	    		buf[20] = b4;
	    		
	    		os.write(buf, 0, CMD_PTZ.length);
	    		
	    		if (readResponse(is, buf) >= 0) {
		    		// Every caller in this class passes false, so only one reply is read.
		    		if (twoResponses) {
			    		if (readResponse(is, buf) >= 0) {
			    			irv = true;
			    		}
		    		} else {
		    			irv = true;
		    		}
	    		}
	    	}	    	
    	} catch (Exception e) {
    		// Any I/O or connect error gives false, and the finally block drops the socket.
    		return irv;
    	} finally {
    		if (irv == false) {
    			CloseUtils.close(_socketCmd);
    			_socketCmd = null;
    		}
    	}
    	
    	return irv;
    }
    
	@Override
	public boolean gotoPreset(int iPre) {
		// The preset number is cast to a byte, so values above 127 wrap around, e.g. 200 is sent
		// as -56.
		return sendCmd((byte)0x0f, (byte)iPre, (byte)0, (byte)0, (byte)0, false);
	}

	@Override
	public boolean panKeyDown(PanDirection direction) {
		switch(direction) {
		// Up and Down set a flag in b2 and the value 0x34 in b4. Left and Right set a flag in b1
		// and 0x34 in b3.
		case Up: return sendCmd((byte)0x02, (byte)0, (byte)0x08, (byte)0, (byte)0x34, false);    			
		case Down: return sendCmd((byte)0x02, (byte)0, (byte)0x10, (byte)0, (byte)0x34, false);    				
		case Left: return sendCmd((byte)0x02, (byte)0x04, (byte)0, (byte)0x34, (byte)0, false);    						
		case Right: return sendCmd((byte)0x02, (byte)0x02, (byte)0, (byte)0x34, (byte)0, false);    				
		}
		
		// Directions not handled by the switch send nothing and report failure.
		return false;
	}

	@Override
	public boolean panKeyUp(PanDirection direction) {
    	// The same 0x01 packet with zero arguments stops movement. It is also used for zoom and
    	// focus release, whatever the direction.
    	return sendCmd((byte)0x01, (byte)0, (byte)0, (byte)0, (byte)0, false); 
	}

	@Override
	public boolean zoomKeyDown(CameraInterface.ZOOM inOrOut) {
		switch(inOrOut) {
		case IN: return sendCmd((byte)0x33, (byte)0, (byte)0x0a, (byte)0, (byte)0, false);  
		case OUT: return sendCmd((byte)0x34, (byte)0, (byte)0x0a, (byte)0, (byte)0, false);   				
		}
		
		return false;		
	}

	@Override
	public boolean zoomKeyUp(CameraInterface.ZOOM inOrOut) {
    	return sendCmd((byte)0x01, (byte)0, (byte)0, (byte)0, (byte)0, false); 
	}

    /**
     * The order of this array is what ExtraButtons.getExtraButtonLabel indexes into.
     */
    final static ExtraButtons.EXTRA_LABEL g_extraLabels[] = { ExtraButtons.EXTRA_LABEL.FOCUS_DECR, ExtraButtons.EXTRA_LABEL.FOCUS_INCR};
	
	@Override
	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int index) {
		return(ExtraButtons.getExtraButtonLabel(g_extraLabels, index));
	}	
	
	@Override
	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL el) {
		switch(el) {
		case FOCUS_DECR: return sendCmd((byte)0x35, (byte)0, (byte)0, (byte)0, (byte)0, false);    			
		case FOCUS_INCR: return sendCmd((byte)0x36, (byte)0, (byte)0, (byte)0, (byte)0, false);    				
		}
		
		return false;
	}

	@Override
	public boolean extraButtonKeyUp(ExtraButtons.EXTRA_LABEL el) {
    	return sendCmd((byte)0x01, (byte)0, (byte)0, (byte)0, (byte)0, false); 
	}
	
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);		
		}
	}
}
