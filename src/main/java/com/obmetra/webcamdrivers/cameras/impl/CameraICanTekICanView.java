/*
 * Fetches still images and sends pan, zoom, preset and relay commands for a group of network
 * cameras that share one web interface. getBitmap uses the last frame from the FFmpeg audio path
 * when there is one, and otherwise requests a JPEG over HTTP/1.1; after the first failure it
 * switches to a backup path for good. The constructor reads the provider's make/model to choose a
 * pan protocol. One is ptz.cgi continuous moves checked for an OK reply, with a stop request on
 * key release. The other is text commands posted to ptz.htm over a socket. Zoom and relay always
 * use socket posts.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.common.CloseUtils;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.PanDirection;

import java.net.Socket;

public class CameraICanTekICanView extends CameraInterface.Stub
{
	public static final String	CAMERA_ICANTEK_ICANVIEW_CAMERA = "ICanTek iCanView Camera";

	public static final String	CAMERA_INSCAPE_DATA_NVC3026 = "Inscape Data NVC3018/3026";
	public static final String	CAMERA_INSCAPE_DATA_NVC910H = "Inscape Data NVC910H";

	/**
	 * Maps one more model name onto the CAMERA_ICANTEK_ICANVIEW_CAMERA driver string.
	 */
	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels()
	{
		return new CameraProviderInterface.CompatibleMakeModel[] {
			new CameraProviderInterface.CompatibleMakeModel("ICanTek", "ICanTek 290", CAMERA_ICANTEK_ICANVIEW_CAMERA)
		};
	}

	final static int 			CAPABILITIES = 781;

	final static String URL_PATH_IMAGE = "/stillimg1.jpg";			// max res
	final static String URL_PATH_IMAGE_SMALL = "/stillimg2.jpg";	// small res
	final static String URL_PATH_IMAGE_BACKUP = "/stillimg.jpg";

	/**
	 * Once set, every later image request on this instance uses the backup path; nothing in this
	 * class clears it.
	 */
	boolean _bUseImageBackup;

	/**
	 * 0 selects socket posts to ptz.htm for panning and 1 selects ptz.cgi; only the
	 * CAMERA_INSCAPE_DATA_NVC3026 make/model sets 1.
	 */
	int _iPtzType = 0;
	
	public CameraICanTekICanView(CameraProviderInterface cameraProvider, String strUrlRoot,
			String strUsername, String strPassword)
	{
		super(cameraProvider, strUrlRoot, strUsername, strPassword);

		String strMakeModel = cameraProvider.getCameraMakeModel();
		if (CAMERA_INSCAPE_DATA_NVC3026.equals(strMakeModel))
			_iPtzType = 1;
	}

	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
	{
		// A frame from the FFmpeg audio path takes priority; HTTP is used only when it returns
		// null.
		Bitmap bitmap = getLastFrameFromAudioFfmpeg();
		
		if (bitmap == null)
		{
			String strPath = URL_PATH_IMAGE;
			
			// Widths over 320 get the full-resolution image, so 480 picks stillimg1.jpg and 320
			// picks stillimg2.jpg.
			boolean bBigScreen = (iScreenWidth > 320);

			// small image for small screens.
			if (bBigScreen)	strPath = URL_PATH_IMAGE;
			else strPath = URL_PATH_IMAGE_SMALL;
	
			// Must switch to URL_PATH_IMAGE_BACKUP if URL_PATH_IMAGE or URL_PATH_IMAGE_SMALL fails.
			if (_bUseImageBackup)
				strPath = URL_PATH_IMAGE_BACKUP;
	
			String strUrlSmallImage = m_strUrlRoot + strPath;
	
			int iScaleDown = getScaleState().getScaleDown(bIsVisible);
	
			// force HTTP/1.1
			String strHttpVersion = WebCamUtils.getThreadLocalHttpVersion();
			// The thread's previous HTTP version is restored in finally, so later loads on the
			// same thread keep their own setting even if this load throws.
			try
			{
				WebCamUtils.setThreadLocalHttpVersion("1.1");
				bitmap = WebCamUtils.loadWebCamBitmapManual(strUrlSmallImage, getUsername(), getPassword(), iScaleDown);
			}
			finally
			{
				WebCamUtils.setThreadLocalHttpVersion(strHttpVersion);			
			}
	
			// on failure, retry once with the backup image path.
			if (bitmap == null && !_bUseImageBackup && !Thread.currentThread().isInterrupted())
			{
				// The flag is set before recursing, so the nested call uses the backup path and
				// cannot recurse again; an interrupted thread skips the retry.
				_bUseImageBackup = true;
				bitmap = getBitmap(iScreenWidth, iScreenHeight, bIsVisible);
			}
		}
		return bitmap;
	}

	public boolean gotoPreset(int iPreset)
	{
		String strUrl = m_strUrlRoot + "/ptz.cgi?cmd=presetgoto&id=" + iPreset;
		
		String strConfirmation = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		// Success requires the response text to contain OK.
		boolean bSuccess = StringUtils.contains(strConfirmation, "OK");
		return bSuccess;
	}

	public boolean panKeyDown(PanDirection type)
	{
		boolean bSuccess = false;
		
		if (_iPtzType == 1)
		{
			String strPath = null;
			switch (type)
			{
				// dir is an x,y step: negative x moves left and positive y moves up.
				case Left:	strPath = "/ptz.cgi?cmd=movecont&dir=-1,0";	break;
				case Right:	strPath = "/ptz.cgi?cmd=movecont&dir=1,0";	break;
				case Up:		strPath = "/ptz.cgi?cmd=movecont&dir=0,1";	break;
				case Down:	strPath = "/ptz.cgi?cmd=movecont&dir=0,-1";	break;
			}
			
			if (strPath != null)
			{
				String strUrl = m_strUrlRoot + strPath;
				
				String strConfirmation = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
				bSuccess = StringUtils.contains(strConfirmation, "OK");
			}
		}
		else
		{
			String strUrl = m_strUrlRoot + "/ptz.htm";
			String strMsgPost = null;
			switch (type)
			{
				// Socket commands always address Ch1, whatever the camera instance.
				case Left:	strMsgPost = "Ch1 left5";	break;
				case Right:	strMsgPost = "Ch1 right5";	break;
				case Up:		strMsgPost = "Ch1 up5";	break;
				case Down:	strMsgPost = "Ch1 down5";	break;
			}
			
			if (strMsgPost != null)
			{
				// errors are ignored.
				try
				{
					// Success means only that the socket was created; the reply is not read, and
					// the socket is closed at once.
					Socket socket = WebCamUtils.createSocketManual(strUrl, getUsername(), getPassword(), null, 15000, strMsgPost);
					bSuccess = (socket != null);
					CloseUtils.close(socket);
				}
				catch (Exception e)
				{
				}
			}
		}

		return bSuccess;
	}

	public boolean panKeyUp(PanDirection type)
	{
		// Starts as true, so the socket protocol, which sends no stop command, reports success on
		// key release.
		boolean bSuccess = true;
		
		if (_iPtzType == 1)
		{
			// dir=0,0 ends the continuous move that panKeyDown started.
			String strUrl = m_strUrlRoot + "/ptz.cgi?cmd=movecont&dir=0,0";
			
			String strConfirmation = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			bSuccess = StringUtils.contains(strConfirmation, "OK");
		}
		
		return bSuccess;
	}

	public boolean zoomKeyDown(CameraInterface.ZOOM type)
	{
		boolean bSuccess = false;

		String strUrl = m_strUrlRoot + "/ptz.htm";
		String strMsgPost = null;
		switch (type)
		{
			// Zoom uses socket posts to ptz.htm for both pan protocols.
			case IN:		strMsgPost = "Ch1 z+5";		break;
			case OUT:	strMsgPost = "Ch1 z-5";		break;
		}
		
		if (strMsgPost != null)
		{
			// errors are ignored.
			try
			{
				Socket socket = WebCamUtils.createSocketManual(strUrl, getUsername(), getPassword(), null, 15000, strMsgPost);
				bSuccess = (socket != null);
				CloseUtils.close(socket);
			}
			catch (Exception e)
			{
			}
		}

		return bSuccess;
	}

	@Override
	public boolean setRelay(int iRelay, boolean bOn)
	{
		boolean bSuccess = false;

		String strUrl = m_strUrlRoot + "/ext_device.htm";
		// The command text depends only on bOn; true sends "Ch1 extDevice01-00 on".
		String strMsgPost = "Ch1 extDevice01-00 " + (bOn ? "on" : "off");
		
		// errors are ignored.
		try
		{
			Socket socket = WebCamUtils.createSocketManual(strUrl, getUsername(), getPassword(), null, 15000, strMsgPost);
			bSuccess = (socket != null);
			CloseUtils.close(socket);
		}
		catch (Exception e)
		{
		}

		return bSuccess;
	}

	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strCategory, String strDefaultPort)
		{
			super(strCategory, strDefaultPort, CAPABILITIES);
		}
		
		@Override
		public String getComment()
		{
			return "For audio, RTSP port needs to be accessible.";
		}
	}
}
