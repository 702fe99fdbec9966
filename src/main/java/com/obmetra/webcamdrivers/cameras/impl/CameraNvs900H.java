/*
 * Drives an NVS-900H style network camera over HTTP. getBitmap first takes a frame already held by
 * the base class and otherwise fetches one snapshot over a fresh authenticated socket. Pan, zoom,
 * preset and home calls each send a fixed URL-encoded PTZ command under m_strUrlRoot and report
 * success when the camera returns any text. setRelay also requires the reply to contain "Success".
 * No state is kept between calls beyond the base class fields, so the methods can be called in any
 * order.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.CloseUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.PanDirection;

import java.io.InputStream;
import java.net.Socket;

public class CameraNvs900H extends CameraInterface.Stub {
	public static final String CAMERA_UNKNOWN_NVS900H = "NVS-900H";
	public static final String CAMERA_UNKNOWN_NVS_365_V01 = "NVS-365-V01";

	final static int CAPABILITIES = 783;

	/**
	 * Path appended to m_strUrlRoot to request a single still frame.
	 */
	final static String URL_PATH_IMAGE = "/?action=snapshot&n=1";

	final static String URL_PATH_RTSP_HIGH = "/1/d1";
	
	public CameraNvs900H(CameraProviderInterface provider, String strUrlRoot,
			String strUsername, String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
	}

	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		// A frame already produced by the base class takes priority; only when none is available
		// does the method open its own snapshot request.
		Bitmap output = getLastFrameFromAudioFfmpeg();
		if (output == null) {
			InputStream in = null;
			Socket socket = null;
			try {
				String strUrl = m_strUrlRoot + URL_PATH_IMAGE;
				// The socket carries the credentials and a 15000 timeout. The stream below comes
				// from it, so closing the socket in finally also releases the stream.
				socket = WebCamUtils.createSocketManual(strUrl, getUsername(), getPassword(),
						null, 15000, (String) null);
				in = socket.getInputStream();
				// The shared scale state picks the scale-down factor from visibility and hands it
				// to the decoder.
				final int iScaleDown = getScaleState().getScaleDown(bIsVisible);
				output = WebCamUtils.readBitmapFromInputStream(in, true, iScaleDown, null, null, -1);
			} catch(Exception e) {
				Log.d(TAG, "failed to get frame", e);
			} finally {
				CloseUtils.close(socket);
			}
		}
		return output;
	}

	@Override
	public boolean gotoHomePosition() {
		// Success means only that some text came back; the reply content is not inspected.
		String strUrl = m_strUrlRoot + "/asp/mainviewfirefox.asp?jcpcmd=ptz%20-chn%201%2FD1%20-cmd%209%20-step%200%20-speed%2063";
		String text = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), null, 15000);
		return (text != null);
	}

	@Override
	public boolean gotoPreset(int iPreset) {
		// iPreset is appended as decimal text after the last encoded space, so preset 3 makes the
		// URL end in -preset%203.
		String strUrl = m_strUrlRoot + "/asp/mainview.asp?jcpcmd=ptz%20-cmd%2032%20-chn%201%2FD1%20-preset%20" + iPreset; 
		String text = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		return (text != null);
	}

	@Override
	public boolean panKeyDown(PanDirection pan) {
		boolean output = false;
		String strUrl=null;
		// Each direction maps to its own command number, and panKeyUp sends a different number for
		// the same direction. A direction not matched here leaves strUrl null, so no request is
		// made and false is returned.
		switch(pan) {
			case Left:
				strUrl = m_strUrlRoot + "/asp/mainviewfirefox.asp?jcpcmd=ptz%20-chn%201%2FD1%20-cmd%205%20-step%201%20-speed%2013";
				break;
			case Right:
				strUrl = m_strUrlRoot + "/asp/mainviewfirefox.asp?jcpcmd=ptz%20-chn%201%2FD1%20-cmd%207%20-step%201%20-speed%2013";
				break;
			case Up:
				strUrl = m_strUrlRoot + "/asp/mainviewfirefox.asp?jcpcmd=ptz%20-chn%201%2FD1%20-cmd%201%20-step%201%20-speed%2013";
				break;
			case Down:
				strUrl = m_strUrlRoot + "/asp/mainviewfirefox.asp?jcpcmd=ptz%20-chn%201%2FD1%20-cmd%203%20-step%201%20-speed%2013";
				break;
		}
		
		if (strUrl != null) {
			String text = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			output = (text != null);
		}
		return output;
	}

	@Override
	public boolean panKeyUp(PanDirection pan) {
		boolean output = false;
		String strUrl=null;
		// Same URL shape and speed as panKeyDown, with a separate command number per direction
		// sent on release.
		switch(pan) {
			case Left:
				strUrl = m_strUrlRoot + "/asp/mainviewfirefox.asp?jcpcmd=ptz%20-chn%201%2FD1%20-cmd%206%20-step%201%20-speed%2013";
				break;
			case Right:
				strUrl = m_strUrlRoot + "/asp/mainviewfirefox.asp?jcpcmd=ptz%20-chn%201%2FD1%20-cmd%208%20-step%201%20-speed%2013";
				break;
			case Up:
				strUrl = m_strUrlRoot + "/asp/mainviewfirefox.asp?jcpcmd=ptz%20-chn%201%2FD1%20-cmd%202%20-step%201%20-speed%2013";
				break;
			case Down:
				strUrl = m_strUrlRoot + "/asp/mainviewfirefox.asp?jcpcmd=ptz%20-chn%201%2FD1%20-cmd%204%20-step%201%20-speed%2013";
				break;
		}
		
		if (strUrl != null) {
			String text = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			output = (text != null);
		}
		return output;
	}

	@Override
	public boolean zoomKeyDown(ZOOM dir) {
		boolean output = false;
		String strUrl = null;
		// Zoom uses the mainview.asp page with speed 63 instead of the pan commands' speed 13. A
		// value of dir not matched here leaves strUrl null and returns false without a request.
		switch(dir) {
			case IN:
				strUrl = m_strUrlRoot + "/asp/mainview.asp?jcpcmd=ptz%20-chn%201%2FD1%20-cmd%2019%20-step%201%20-speed%2063"; 
				break;
			case OUT:
				strUrl = m_strUrlRoot + "/asp/mainview.asp?jcpcmd=ptz%20-chn%201%2FD1%20-cmd%2021%20-step%201%20-speed%2063"; 
				break;
		}
		if (strUrl != null) {
			String text = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			output = (text != null);
		}
		return output;
	}

	@Override
	public boolean zoomKeyUp(ZOOM dir) {
		boolean output = false;
		String strUrl = null;
		// Release counterpart of zoomKeyDown: same page and speed, with its own command number per
		// direction.
		switch(dir) {
			case IN:
				strUrl = m_strUrlRoot + "/asp/mainview.asp?jcpcmd=ptz%20-chn%201%2FD1%20-cmd%2020%20-step%201%20-speed%2063"; 
				break;
			case OUT:
				strUrl = m_strUrlRoot + "/asp/mainview.asp?jcpcmd=ptz%20-chn%201%2FD1%20-cmd%2022%20-step%201%20-speed%2063"; 
				break;
		}
		if (strUrl != null) {
			String text = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			output = (text != null);
		}
		return output;
	}

	@Override
	public boolean setRelay(int iRelay, boolean value) {
		// A value of true puts 0 into the alarm output command, and false puts 1.
		String strUrl = m_strUrlRoot + "/asp/alarmlinkattr.asp?jcpcmd=alarmoutcfg%20-act%20set%20-chn%201%2FD1%20-ao0%20" + (value ? "0" : "1");
		String text = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		// Unlike the PTZ calls, a reply counts only when it contains "Success"; null or any other
		// text returns false.
		if (text != null) {
			if (text.contains("Success")) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Registers this driver under the given category and model with CAPABILITIES and supplies a
	 * fixed comment string.
	 */
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}
		
		@Override
		public String getComment() {
			return "Newer F/W required for PTZ.";
		}
	}
}
