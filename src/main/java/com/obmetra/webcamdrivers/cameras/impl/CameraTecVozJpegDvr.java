/*
 * Fetches single JPEG frames from a DVR over a raw TCP data socket rather than HTTP. Holding the
 * lock of the per-host HostInfo, getBitmap finds the data port from the root web page or the DATA
 * port override. It then logs in with a fixed-layout packet, sends a frame request for the chosen
 * channel, and reads packets through getVideoPacket until one decodes. The socket stays in _sData
 * between these steps. disconnect closes it after a decoded frame, on failure, for non-visible
 * requests and on lostFocus, so each call normally reconnects and logs in.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.ByteBufferUtils;
import com.obmetra.common.CloseUtils;
import com.obmetra.common.StringUtils;
import com.obmetra.common.ThreadUtils;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.HostInfo;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Arrays;

public class CameraTecVozJpegDvr extends CameraInterface.Stub
{
	final static int CAPABILITIES = 17;
	
	public final static String CAMERA_TECVOZ_JPEG_DVR = "TECVOZ TEC-480/16H";
    
	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String resStrMake, String resStrModel)
		{
			super(resStrMake, resStrModel, CAPABILITIES);
		}
		
		/**
		 * Declares a single port override, named "DATA" for any index, which matches the key
		 * getBitmap looks up.
		 */
		@Override
		public int getPortOverrideCount()
		{
			return 1;
		}

		@Override
		public String getPortOverrideName(int which)
		{
			return "DATA";
		}
	}//class	

	public CameraTecVozJpegDvr(
		CameraProviderInterface kProvider,
		String strUrlRoot,
		String strUsername,
		String strPassword
	){
		super( kProvider, strUrlRoot, strUsername, strPassword);
	}
	
	// reads a 40 byte "DG" header holding the payload length at offset 32, then the payload
	int getVideoPacket(InputStream sInput, byte[] bufSrc)throws IOException
	{
		byte[] buf = ResourceUtils.getReadBuf();
		int iHaveSize = 40;
		iHaveSize = ResourceUtils.readIntoBuffer(sInput, buf, 0, iHaveSize);
		// Returns -1 when fewer than 40 header bytes arrive or the header does not start with
		// "DG".
		if(iHaveSize<40||buf[0]!='D'||buf[1]!='G')return -1;
		// The length is eight characters of text parsed by StringUtils.toint, not a binary
		// integer.
		String str = new String(buf, 32, 8);
		int size = StringUtils.toint(str);
		// Returns -9 when the declared length exceeds the caller's buffer, for example any payload
		// over 102400 bytes with getBitmap's buffer. Otherwise it returns the count readIntoBuffer
		// reports for the payload.
		if(size>bufSrc.length) return -9;
		iHaveSize = ResourceUtils.readIntoBuffer(sInput, bufSrc, 0, size);
		return iHaveSize;
	}//getVideoPacket
	
	/**
	 * The open data connection; null means the next getBitmap must reconnect and log in.
	 */
	Socket _sData;
	
	/**
	 * The frame request is built once from the camera instance and then reused on every later
	 * connection.
	 */
	String _strGetIFrame;
	
	@Override
	public Bitmap getBitmap(int screenWidth, int screenHeight, boolean bForVisible)
	{
		Bitmap bitmap = null;
    	final HostInfo kHostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass()); 
    	synchronized(kHostInfo)
    	{
			try
			{
				if(_sData==null)
				{
					String strPage = WebCamUtils.loadWebCamTextManual(m_strUrlRoot,null,null,15000);
					// The port from the page's GeneralPort field is used unless the DATA override
					// parses to a positive number, which then wins. If neither yields a usable
					// port, no frame is fetched.
					String strPort = StringUtils.getValueBetween(strPage,"GeneralPort\" VALUE=\"","\"");
					int iDataPort = StringUtils.toint(strPort, -1);
					String strPortDefault = (String) getPortOverrides().get("DATA");
					int iPortDefault = StringUtils.toint(strPortDefault, -1);
					if(iPortDefault>0) iDataPort = iPortDefault;
			        if(iDataPort<0) return null;
			        
					String url = WebCamUtils.changeToOptionalHttpAndPort(m_strUrlRoot, iDataPort);
					_sData = WebCamUtils.createSocketAndConnect(url, iDataPort, WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);
					InputStream sInput = _sData.getInputStream();
					OutputStream sOutput = _sData.getOutputStream();
					
					// login packet: "FA", username at offset 2, password at offset 22
					byte[] buf = ResourceUtils.getReadBuf();
					// Zeroing the 42 bytes keeps leftover data from the shared read buffer out of
					// the packet and pads both fields. The layout leaves 20 bytes for the username
					// before the password at offset 22.
					Arrays.fill(buf, 0, 42, (byte)0);
					buf[0] = 'F';
					buf[1] = 'A';
					byte[] array = getUsername().getBytes();
					System.arraycopy(array, 0, buf, 2, array.length);
					array = getPassword().getBytes();
					System.arraycopy(array, 0, buf, 22, array.length);
					sOutput.write(buf, 0, 42);
					int iHaveSize = 64;
					iHaveSize = ResourceUtils.readIntoBuffer(sInput, buf, 0, iHaveSize);
					// The 64-byte reply must start with F followed by A or Z. A Z reply carries
					// two extra bytes, which are skipped so the stream lines up with the packet
					// headers that follow.
					if(iHaveSize<64||buf[0]!='F'||(buf[1]!='A'&&buf[1]!='Z')) return null;
					if(buf[1]=='Z') ResourceUtils.skipBytes(sInput, 2);
					// A third byte other than O counts as rejected credentials and is recorded as
					// an HTTP 401 last response.
					if(buf[2]!='O')
					{
						WebCamUtils.getLastUrlResponse().set(null, HttpURLConnection.HTTP_UNAUTHORIZED, -1, null);
						return null;
					}
					
			        if(_strGetIFrame==null)
			        {
				        // The channel is zero-based and two digits wide. Instance "3" gives
				        // "DG02SS", and an instance that toint maps to its default of 1 gives
				        // "DG00SS".
				        int iInstance = StringUtils.toint(m_strCamInstance, 1);
				        iInstance--;
						String str = Integer.toString(iInstance);
						if(str.length()<2) str = "0"+str;
						_strGetIFrame = "DG"+str+"SS";
			        }
			        sOutput.write(_strGetIFrame.getBytes());
				}
				
				if(_sData!=null)
				{
					InputStream sInput = _sData.getInputStream();
					_sData.getOutputStream();
					final int BUF_SIZE = 100*1024;
					final ByteBuffer kByteBuffer = ByteBufferUtils.allocateDirectWithArrayAccessIfPossible(BUF_SIZE);
					final byte[] bufSrc = kByteBuffer.array();
					// Reads at most 20 packets. A packet that fails to decode is skipped, while a
					// read error, an oversize packet or a cancelled thread ends the attempt with
					// no frame.
					for(int iTryAgain=0;;iTryAgain++)
					{
						final int TRY_AGAIN = 20;
						if(iTryAgain>=TRY_AGAIN) break;
						if(WebCamUtils.isThreadCancelled()) break;
						final int iHaveSize = getVideoPacket(sInput, bufSrc);
						if(iHaveSize<0) break;
						{
							int iInSampleSize = getScaleState().getScaleDown(bForVisible);
							bitmap = WebCamUtils.decodeBitmapFromBuf(bufSrc, iInSampleSize);
							if(bitmap!=null)
							{
								// After a decoded frame the connection is closed at once, so the
								// next call reconnects and logs in again.
								disconnect();
								break;
							}
						}
					}
				}
			}
			catch(OutOfMemoryError e)
			{
				// Frees cached bitmaps so later frames can be allocated; the error is logged and
				// null is returned.
				LastBitmapCache.clearCache();
				System.gc();
				Log.e(TAG, "OutOfMemoryError", e);
			}
			catch(Exception e)
			{
				Log.d(TAG, "failed to get frame", e);
			}
			finally
			{
				// Also runs after exceptions, so a stream left partway through a packet is dropped
				// rather than read again.
				if(bitmap==null||!bForVisible)
				{
					disconnect();
				}
			}
		}
		// throttle refreshes while not visible
		if(bitmap!=null&&!bForVisible&&!WebCamUtils.isThreadCancelled())ThreadUtils.sleep(500L);
		return bitmap;
	}
	
	void disconnect()
	{
		CloseUtils.close(_sData);
		_sData = null;
	}
	
	@Override
	public void lostFocus()
	{
		disconnect();
		super.lostFocus();
	}
}//class
