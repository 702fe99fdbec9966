/*
 * Reads JPEG frames from an Avermedia device over a raw TCP connection that is kept open in a
 * HostInfo shared per URL root and driver class. getBitmap logs in once with a text command, then
 * requests each frame with a fixed 32-byte command and reads a header followed by the image bytes.
 * logout closes that shared socket, which makes the next getBitmap reconnect and log in again; a
 * refused login, an unexpected reply and any exception all lead there. PTZ commands do not use the
 * shared socket: each one opens its own short-lived socket and sends a single 32-byte command.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.obmetra.common.CloseUtils;
import com.obmetra.common.ThreadUtils;
import com.obmetra.jsputils.EncodingUtils;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.NetworkUtils;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.HostInfo;
import com.obmetra.webcamdrivers.cameras.PanDirection;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class CameraAvermediaEbEhSeries extends CameraInterface.Stub {
	static final String TAG = CameraAvermediaEbEhSeries.class.getSimpleName();
	  public final static String CAMERA_AVERMEDIA_EB_EH = "Avermedia EB/EH Series";
    static final int CAPABILITIES = 281;
    
    public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() {
    	return new CameraProviderInterface.CompatibleMakeModel[] {
    			new CameraProviderInterface.CompatibleMakeModel("Luxon", "Luxon LIN16-480", CAMERA_AVERMEDIA_EB_EH),
    	};
    }

    /**
     * Reused for both the login reply and each frame header, and at most 32 bytes are read into
     * it.
     */
    byte[] bHeader = new byte[32];
    /**
     * Per-instance frame buffer. A frame is decoded only when its announced length is between 1
     * and 255999 bytes.
     */
    byte[] bImage = new byte[256000];
    
	public CameraAvermediaEbEhSeries(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
        getScaleState().setInitialScaleDown(1, 1);
	}

	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		Bitmap output = null;
		
		try {
			// HostInfo is looked up by URL root and class, so instances for different channels of
			// one device share the same control socket. The synchronized block stops them from
			// interleaving commands on it.
			HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
			synchronized (hostInfo) {
				if (hostInfo._sControl == null) {
					hostInfo._sControl = WebCamUtils.createSocketAndConnect(m_strUrlRoot, -1, WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);
					InputStream input = hostInfo._sControl.getInputStream();
					OutputStream out = hostInfo._sControl.getOutputStream();
					// A login is sent only when both username and password are non-empty;
					// otherwise the socket is used without one.
					if (getUsername().length() > 0 && getPassword().length() > 0) {
						String basePsw = EncodingUtils.base64Encode(getPassword().getBytes());
						// Trailing '=' padding is stripped; for example, "abcd" encodes to
						// "YWJjZA==" and is sent as "YWJjZA". The password is non-empty, so the
						// encoded string is never empty here.
						while (basePsw.charAt(basePsw.length() - 1) == '=') {
							basePsw = basePsw.substring(0, basePsw.length() - 1); // strip base64 padding
						}
						String loginCmd = "MOBILE_JAVA_STREAM " + getUsername() + " " + basePsw;
						out.write(loginCmd.getBytes());
						
						int iRead = ResourceUtils.readIntoBuffer(input, bHeader, 0, bHeader.length);
						String strResponse = new String(bHeader, 0, iRead);
						// A reply that does not start with "OK" closes the shared socket and
						// returns null, so the next call logs in again.
						if (!strResponse.startsWith("OK")) {
							logout();
							return null;
						}
					}
					
				}
				
				if (hostInfo._sControl != null) {
					InputStream input = hostInfo._sControl.getInputStream();
					OutputStream out = hostInfo._sControl.getOutputStream();
					{
						String strResponse = null;
						
						// Makes up to 10 requests. Only a "NO DATA" reply retries, after a
						// one-second pause; any other reply ends the loop.
						for (int iAttempt = 0; iAttempt < 10; ++iAttempt) {
							if (Thread.currentThread().isInterrupted() || !hostInfo._sControl.isConnected()) {
								break;
							}
							
							// The command is at least 40 characters long, so writing its first 32
							// bytes always has enough data and keeps the request fixed-length.
							String getJPEGCmd = "GET_JPEG_FRAME " + getCamInstance() + "                         ";
							out.write(getJPEGCmd.getBytes(), 0, 32);
							int iRead = ResourceUtils.readIntoBuffer(input, bHeader, 0, bHeader.length);
							// A negative count means the stream ended; the method returns null
							// without closing the socket.
							if (iRead < 0) return null;
							
							strResponse = new String(bHeader);
							if (strResponse.startsWith("NO DATA")) {
								if (!WebCamUtils.isThreadCancelled()) Thread.sleep(1000); // give the device time
								continue;
							}
							if (strResponse.startsWith("JPEGLength:")) {
								// This is what we were looking for
							} else {
								// Any reply other than "NO DATA" or a JPEG header drops the
								// connection and pauses before returning without a frame.
								logout();
								if (!WebCamUtils.isThreadCancelled()) Thread.sleep(1000); // give the device time
							}
							
							break;
						}
						
						
						if (strResponse != null && strResponse.startsWith("JPEGLength:")) {
							// The length is the text between the first space at or after index 11
							// and the next space; for example, "JPEGLength: 4567 ..." gives iStart
							// 12, iEnd 16 and len 4567. If no closing space is found, substring
							// throws, and the outer catch logs out.
							int iStart = strResponse.indexOf(" ", 11) + 1;
							int iEnd = strResponse.indexOf(" ", iStart);
							int len = Integer.parseInt(strResponse.substring(iStart, iEnd));
							if (len > 0 && len < 256000) {
								int iRead = ResourceUtils.readIntoBuffer(input, bImage, 0, len);
								// A short read returns null rather than decoding a partial JPEG.
								if (iRead < len) return null;
								
					            int iScaleDown = getScaleState().getScaleDown(bIsVisible);
					            BitmapFactory.Options options = WebCamUtils.getScaleDownOptions(iScaleDown);

					            // Decoding is serialized on WebCamUtils.class. On OutOfMemoryError
					            // the bitmap cache is cleared and flagged, and output stays null.
					            synchronized (WebCamUtils.class) {
								    try {
								    	output = BitmapFactory.decodeByteArray (bImage, 0, len, options);
								    } catch (OutOfMemoryError e) {
					                    LastBitmapCache.clearCache();
								        LastBitmapCache.setOutOfMemory();
									}
								}
							}
						}
					}
				}
			}
			
			// After a successful frame for a hidden view, the method waits 500 ms so background
			// polling runs slower.
			if (output != null && !bIsVisible && !WebCamUtils.isThreadCancelled()) {
				// throttle polling while not visible
				ThreadUtils.sleep(500);
			}
		} catch (Exception e) {
			// Any IO, parse or interrupt failure closes the shared socket, so the next call starts
			// with a fresh connection and login.
			logout();
		}

		return output;
	}
	
	@Override
	public void logout() {
		// Uses the same HostInfo lookup as getBitmap, so this closes the exact socket that
		// getBitmap shares.
		HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
		synchronized (hostInfo) {
			hostInfo.close();
		}
		super.logout();
	}
	
	/**
	 * Opens a new socket for each command, writes its first 32 bytes and closes it without reading
	 * a reply. Errors are only logged, so callers cannot tell whether the command was sent.
	 */
	void sendCmd(String strCmd) {
		Socket socket = null;
		try {
			socket = WebCamUtils.createSocketAndConnect(m_strUrlRoot, -1, WebCamUtils.CONN_TIMEOUT, 15000);
			socket.getInputStream();
			OutputStream out = socket.getOutputStream();
			out.write(strCmd.getBytes(), 0, 32);
		} catch (Exception e) {
			Log.d(TAG, "failed to command avermedia eb/eh: " + strCmd, e);
		} finally {
			CloseUtils.close(socket);
		}
	}

    @Override
    public boolean panKeyDown(PanDirection dir) {
    	boolean output = false;
    	String strCmd = null;
    	
    	switch (dir) {
    	case Left:
  		 	// The trailing spaces ensure that even the shortest command has at least 32 bytes for
  		 	// sendCmd's fixed-length write.
  		 	strCmd = "PTZ_Left " + getCamInstance() + "                                ";
    		break;
    		
    	case Right:
  		 	strCmd = "PTZ_Right " + getCamInstance() + "                                ";
    		break;
    		
    	case Up:
  		 	strCmd = "PTZ_Up " + getCamInstance() + "                                ";
    		break;
    		
    	case Down:
  		 	strCmd = "PTZ_Down " + getCamInstance() + "                                ";
    		break;
    	}

    	if (strCmd != null) {
    		sendCmd(strCmd);
    		// Returns true whenever a command was built, whatever sendCmd's outcome.
    		output = true;
    	}
    	
    	return output;
    }
    
    @Override
    public boolean zoomKeyDown(CameraInterface.ZOOM zoom) {
    	boolean output = false;
    	String strCmd = null;
    	
    	switch (zoom) {
    	case IN:
    		strCmd = "PTZ_ZoomIn " + getCamInstance() + "                                ";
    		break;
    	case OUT:
    		strCmd = "PTZ_ZoomOut " + getCamInstance() + "                                ";
    		break;
    	}
    		
    	if (strCmd != null) {
    		sendCmd(strCmd);
    		output = true;
    	}
        
    	return output;
    }
    
    @Override
    public boolean canConnect(NetworkUtils.TcpPortProbeInfo tcpProbeInfo) {
        return canConnectPort(tcpProbeInfo, -1, true, false, true);
    }
    
	// ================================================================================
	
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}
	}
}
