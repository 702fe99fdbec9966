/*
 * Pulls JPEG frames from an 8204-series DVR over a raw TCP connection on a data port. The first
 * getBitmap call opens the socket and sends an 8-byte request naming the channel. Later calls keep
 * reading frames from that same stream. Any failure, and lostFocus, close and null both the stream
 * and the socket, so the next getBitmap reconnects and resends the request. The provider presents
 * the port to the user as a Data Port, defaulting to 54000.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.CloseUtils;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.NetworkUtils;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Arrays;

public class CameraUnknown8204Dvr extends CameraInterface.Stub
{
   static final String TAG = CameraUnknown8204Dvr.class.getSimpleName();
   public static final String CAMERA_UNKNOWN_8204 = "8204/S/V DVR";
   static final int CAPABILITIES = 17;
   static final int DEFAULT_PORT = 54000;

   Socket _socket;
   InputStream _is;
   int _iCamInstance;

   public CameraUnknown8204Dvr(CameraProviderInterface cp, String strUrlRoot, String strUsername, String strPassword)
   {
      super(cp, strUrlRoot, strUsername, strPassword);
   }

   /**
    * Frame terminator handed to the MJPEG reader: the JPEG end-of-image bytes followed by two zero
    * bytes.
    */
   static final byte [] END_MARKER =
   {
      (byte)0xFF,
      (byte)0xD9,
      0,
      0,
   };

   @Override
   public void setCamInstance(String strCamInstance)
   {
      super.setCamInstance(strCamInstance);
      // Turns the 1-based instance into the 0-based channel byte. An unparseable string defaults
      // to 1 and so to channel 0.
      _iCamInstance = StringUtils.toint(strCamInstance, 1) - 1;
   }

   @Override
   public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
   {
      Bitmap bmRet = null;
      try {
         if (_socket == null)
         {
            _socket = WebCamUtils.createSocketAndConnect(m_strUrlRoot, DEFAULT_PORT, WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);

            _is = _socket.getInputStream();
            if (!_is.markSupported())
               _is = new BufferedInputStream(_is, ResourceUtils.READBUF_SIZE);

            // 8-byte request, first byte selects the channel
            OutputStream os = _socket.getOutputStream();
            byte [] abBuf = ResourceUtils.getReadBuf();
            // Only the first 8 bytes of the obtained buffer are sent, so they are zeroed before
            // the channel is written. The byte cast keeps only the low 8 bits of the channel, so
            // instance "0" is sent as 0xFF.
            Arrays.fill(abBuf, 0, 8, (byte)0);
            abBuf[0] = (byte)_iCamInstance;
            os.write(abBuf, 0, 8);
         }

         if (_socket != null)
         {
            final int iScaleDown = getScaleState().getScaleDown(bIsVisible);
            // Reads one frame per call, scaled down by a factor the scale state derives from
            // visibility.
            bmRet = WebCamUtils.readBitmapFromInputStreamMjpeg(_is, false, iScaleDown, END_MARKER, null, 2097152);
         }
      }
      catch (Exception e)
      {
         Log.d(TAG, "failed to get 8204 image", e);
         // Returns null for this frame and forces a fresh connection and request on the next call.
         lostFocus();
      }

      return bmRet;
   }

   @Override
   public void lostFocus()
   {
      CloseUtils.close(_is);
      _is = null;
      CloseUtils.close(_socket);
      _socket = null;
   }

   @Override
   public boolean canConnect(NetworkUtils.TcpPortProbeInfo tcpProbeInfo)
   {
      // Reachability is judged on the fixed default data port.
      return canConnectPort(tcpProbeInfo, DEFAULT_PORT, false, false, true);
   }


   /**
    * Declares a custom-port protocol so the user can change the data port from its default.
    */
   public static class CameraProvider extends CameraProviderInterface.ClassStub
   {
      public CameraProvider(String strCategory, String strModel)
      {
         super(strCategory, strModel, CAPABILITIES);
      }

      @Override
      public String getComment() {
         return "The default Data Port is 54000";
      }

      @Override
      public PROTOCOL getProtocol()
      {
         return PROTOCOL.CUSTOM_PORT;
      }

      @Override
      public String getPortLabel() {
         return "Data Port";
      }

      @Override
      public int getDefaultPort() {
         return DEFAULT_PORT;
      }
   }
}
