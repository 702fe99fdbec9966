/*
 * Drives one channel of a networked DVR through HTTP CGI requests. A long-lived MJPEG stream
 * supplies the frames, and one-shot GET requests carry pan, zoom, home, preset, focus/light/patrol
 * buttons and a relay output. setCamInstance should run before the other calls, because it fills
 * the module number and zero-based channel that every URL embeds. getBitmap opens the stream on
 * first use and keeps the socket, input stream and end marker in fields between calls. lostFocus
 * closes them so that the next getBitmap reconnects. Each control method counts as successful only
 * when its request returns some text.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.CloseUtils;
import com.obmetra.common.StringUtils;
import com.obmetra.jsputils.ApacheHttpCompat.Header;
import com.obmetra.webcamdrivers.NetworkUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.PanDirection;

import java.io.InputStream;
import java.util.List;

public class CameraFlexWatch extends CameraInterface.Stub 
{
	
	public final static String MICRODIGITAL_IP_CAMERA = "MicroDigital IP Camera";
	
	//http://192.168.0.236/cgi-bin/fwstream.cgi?ServerId=0&AppKey=0x00006784&PortId=0&CameraId=1&PauseTime=0&BoundaryType=1&FwCgiVer=0x0001
	final static String URL_PATH_MJPEG = "/cgi-bin/fwstream.cgi?ServerId=%1$d&AppKey=0x00006784&PortId=%2$d&CameraId=%3$d&PauseTime=0&BoundaryType=1&FwCgiVer=0x0001";
	
    public final static String CAMERA_MAKE_MODEL = "FlexWatch DVR";
    public final static String CAMERA_SAMSUNG_SMT_DVR = "Samsung SMT DVR";
    		
	static final int CAPABILITIES = 799;
	static final ExtraButtons.EXTRA_LABEL[] g_extraLabels = new ExtraButtons.EXTRA_LABEL[] {
		ExtraButtons.EXTRA_LABEL.FOCUS_DECR, ExtraButtons.EXTRA_LABEL.FOCUS_INCR,
		ExtraButtons.EXTRA_LABEL.PATROL, ExtraButtons.EXTRA_LABEL.STOP,
		ExtraButtons.EXTRA_LABEL.LIGHT_OFF, ExtraButtons.EXTRA_LABEL.LIGHT_ON,
	};
	/**
	 * Open stream connection, kept between frames. Null means no stream, so the next getBitmap
	 * connects again.
	 */
	WebCamUtils.CreateSocketResponse _s;
	InputStream _is;
	/**
	 * Frame boundary bytes taken from the stream's response headers, used by the MJPEG reader to
	 * split frames.
	 */
	byte[] endMarker;
	/**
	 * Module number, taken from the part before the comma. It keeps its previous value (initially
	 * 0) when the instance string has no comma.
	 */
	int m_iModInstance;
	/**
	 * Channel as a zero-based index; URLs add 1 where a one-based id is expected.
	 */
	int m_iCamInstance;
	
	public CameraFlexWatch(CameraProviderInterface provider, String strUrlRoot,
			String strUsername, String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
	}
	
	@Override
	public void setCamInstance(String strCamInstance) {
		super.setCamInstance(strCamInstance);
		// "module,channel" or just "channel"
		if (strCamInstance.contains(",")) {
			final int i = strCamInstance.indexOf(",");
			final String strModule = strCamInstance.substring(0, i);
			m_iModInstance =  StringUtils.toint(strModule, 0);
			strCamInstance = strCamInstance.substring(i + 1);
		}
		// Text that is not a number falls back to 1, which makes the zero-based channel 0.
		m_iCamInstance =  StringUtils.toint(strCamInstance, 1) - 1;
	}

    @Override
    public Bitmap getBitmap(int iExpectedSizeUnused, int iExpectedQuality, boolean bIsVisible) {
        Bitmap bitmap = null;
        // Connects only when no stream is held, so consecutive calls read successive frames from
        // the same connection.
        if (_s == null) {
            final String strUrl = m_strUrlRoot + String.format(URL_PATH_MJPEG, m_iModInstance, m_iCamInstance, m_iCamInstance + 1);
            try {
                _s = WebCamUtils.createSocketResponse(strUrl, getUsername(), getPassword(), null, WebCamUtils.READ_TIMEOUT, null, true);
                _is = _s.getInputStream();
                final List<Header> headers = _s.getResponseHeadersMap();
                endMarker = CameraUtils.getEndMarkerFromHeaders(headers, END_MARKER);
            } catch (Exception e) {
                // A failure is only logged. If the socket was never created, _s stays null, the
                // call returns null and the next call tries again.
                Log.d(TAG, "create mjpeg connection failed", e);
            }
        }
        if (null != _s) {
            // How much to shrink the decoded frame depends on whether the view is visible.
            int iScaleDown = getScaleState().getScaleDown(bIsVisible);
            try {
                bitmap = WebCamUtils.readBitmapFromInputStreamMjpeg(_is, false, iScaleDown, endMarker, null, 0);
            } catch (Exception e) {}
            // Closes the stream when the view is hidden, no frame was decoded or the thread was
            // interrupted. This keeps a broken or idle stream from being reused; the next call
            // reconnects.
            if (!bIsVisible || null == bitmap || Thread.currentThread().isInterrupted()) {
                lostFocus();
            }
        }
        return bitmap;
    }

    @Override
    public void lostFocus() {
        CloseUtils.close(_is);
        _is = null;
        WebCamUtils.close(_s);
        _s = null;
    }
    
    @Override
	public boolean gotoHomePosition() {
		// Uses the same FwModId/PortId/CameraId addressing as the stream, unlike the pan and zoom
		// requests, which use ServerId/PtzId.
		final String strUrl = m_strUrlRoot + String.format("/cgi-bin/fwptzctr.cgi?FwModId=%1$d&PortId=%2$d&CameraId=%3$d&PtzCode=260&PtzParm=0&RcvData=NO&FwCgiVer=0x0001", m_iModInstance, m_iCamInstance, m_iCamInstance + 1);
		final String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, this.getUsername(), this.getPassword(), 15000);
		return strHtml != null;
	}

	@Override
	public boolean gotoPreset(int iIndex) {
		// Callers pass one-based preset numbers and the request sends the number minus one, so
		// preset 3 goes out as PtzParm=2.
		final String strUrl = m_strUrlRoot + "/cgi-bin/fwptzctr.cgi?FwModId=" + m_iModInstance + "&PortId=" + m_iCamInstance + "&CameraId=" + (m_iCamInstance + 1) + "&PtzCode=274&PtzParm=" + (iIndex - 1) + "&RcvData=NO&FwCgiVer=0x0001";
		final String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, this.getUsername(), this.getPassword(), 15000);
		return strHtml != null;
	}

	@Override
	public boolean panKeyDown(PanDirection direction) {
	    boolean abResult = false;
		String strUrl = null;
		// Each of the four directions maps to its own PtzCmd digit, with PtzId as the one-based
		// channel. Any other direction leaves strUrl null, and the method returns false without
		// sending a request.
		switch (direction) {
		case Down:
			strUrl = m_strUrlRoot + String.format("/cgi-bin/fwptzctr.cgi?ServerId=%1$d&PtzId=%2$d&PtzCmd=2&Weight=2&FwCgiVer=0x0001", 
					m_iModInstance, m_iCamInstance + 1);
			break;
		case Left:
			strUrl = m_strUrlRoot + String.format("/cgi-bin/fwptzctr.cgi?ServerId=%1$d&PtzId=%2$d&PtzCmd=4&Weight=2&FwCgiVer=0x0001", 
					m_iModInstance, m_iCamInstance + 1);
			break;
		case Right:
			strUrl = m_strUrlRoot + String.format("/cgi-bin/fwptzctr.cgi?ServerId=%1$d&PtzId=%2$d&PtzCmd=6&Weight=2&FwCgiVer=0x0001", 
					m_iModInstance, m_iCamInstance + 1);
			break;
		case Up:
			strUrl = m_strUrlRoot + String.format("/cgi-bin/fwptzctr.cgi?ServerId=%1$d&PtzId=%2$d&PtzCmd=8&Weight=2&FwCgiVer=0x0001", 
					m_iModInstance, m_iCamInstance + 1);
			break;
		}
		
		if (null != strUrl) {
            final String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, this.getUsername(), this.getPassword(), 15000);
            abResult = strHtml != null;
        }
		return abResult;
	}

	@Override
	public boolean zoomKeyDown(CameraInterface.ZOOM direction) {
	    boolean abResult = false;
		String strUrl = null;
		switch (direction) {
		case IN:
			strUrl = m_strUrlRoot + String.format("/cgi-bin/fwptzctr.cgi?ServerId=%1$d&PtzId=%2$d&PtzCmd=I&Weight=7&FwCgiVer=0x0001",
					m_iModInstance, m_iCamInstance + 1);
			break;
		case OUT:
			strUrl = m_strUrlRoot + String.format("/cgi-bin/fwptzctr.cgi?ServerId=%1$d&PtzId=%2$d&PtzCmd=O&Weight=7&FwCgiVer=0x0001",
					m_iModInstance, m_iCamInstance + 1);
			break;
		}
		if (null != strUrl) {
			final String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, this.getUsername(), this.getPassword(), 15000);
			abResult = strHtml != null;
		}
		return abResult;
	}

    @Override
    public boolean setRelay(int which, boolean state) {
        // DoData is built from state alone: true gives 0x01 and false gives 0x00, with the module
        // as ServerId.
        String strUrl = m_strUrlRoot + String.format("/cgi-bin/fwdoctr.cgi?ServerId=%1$d&DoData=0x0%2$d&FwCgiVer=0x0001", m_iModInstance, state ? 1 : 0);
        final String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, this.getUsername(), this.getPassword(), null, 15000);
        return strHtml != null;
    }
    
	@Override
	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int iIndex) {
		// Indices follow the order of g_extraLabels: focus pair, patrol/stop, then the light pair.
		return ExtraButtons.getExtraButtonLabel(g_extraLabels, iIndex);
	}

	@Override
	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL button) {
	    boolean abResult = false;
	    
		String strUrl = null;
		// Each button maps to a single-letter PtzCmd. Case matters: LIGHT_OFF sends upper-case L
		// and LIGHT_ON sends lower-case l.
		switch (button) {
		case FOCUS_DECR:
			strUrl = m_strUrlRoot + String.format("/cgi-bin/fwptzctr.cgi?ServerId=%1$d&PtzId=%2$d&PtzCmd=F&Weight=0&FwCgiVer=0x0001", m_iModInstance, m_iCamInstance + 1);
			break;
		case FOCUS_INCR:
			strUrl = m_strUrlRoot + String.format("/cgi-bin/fwptzctr.cgi?ServerId=%1$d&PtzId=%2$d&PtzCmd=N&Weight=0&FwCgiVer=0x0001", m_iModInstance, m_iCamInstance + 1);
			break;
		case LIGHT_OFF:
			strUrl = m_strUrlRoot + String.format("/cgi-bin/fwptzctr.cgi?ServerId=%1$d&PtzId=%2$d&PtzCmd=L&Weight=0&FwCgiVer=0x0001", m_iModInstance, m_iCamInstance + 1);
			break;
		case LIGHT_ON:
			strUrl = m_strUrlRoot + String.format("/cgi-bin/fwptzctr.cgi?ServerId=%1$d&PtzId=%2$d&PtzCmd=l&Weight=0&FwCgiVer=0x0001", m_iModInstance, m_iCamInstance + 1);
			break;
		case PATROL:
			strUrl = m_strUrlRoot + String.format("/cgi-bin/fwptzctr.cgi?ServerId=%1$d&PtzId=%2$d&PtzCmd=A&Weight=0&FwCgiVer=0x0001", m_iModInstance, m_iCamInstance + 1);
			break;
		case STOP:
			strUrl = m_strUrlRoot + String.format("/cgi-bin/fwptzctr.cgi?ServerId=%1$d&PtzId=%2$d&PtzCmd=S&Weight=0&FwCgiVer=0x0001", m_iModInstance, m_iCamInstance + 1);
			break;
		}

		if (null != strUrl) {
            final String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
            abResult = strHtml != null;
        }
		return abResult;
	}

    @Override
    public boolean canConnect(NetworkUtils.TcpPortProbeInfo tcpProbeInfo) {
        // Probing is handed to the base class helper with fixed options for this device.
        return canConnectPort(tcpProbeInfo, -1, true, false, true);
    }    
    
    @Override
    public boolean needsPossibleDeinterlace() {
        // Tells callers that frames from this device may be interlaced.
        return true;
    }
    
	/**
	 * Registers this driver under the given category and model with the shared CAPABILITIES mask.
	 * Its user-facing comment describes the module,channel entry that setCamInstance parses.
	 */
	public static class CameraProvider extends CameraProviderInterface.ClassStub {

		public CameraProvider(String category, String model) {
			super(category, model, CAPABILITIES);
		}
	    @Override
	    public String getComment() {
	        return "In Ch.# field: Enter 0,1 for Module 0 Channel 1. Enter 1,2 for Module 1 Channel 2.  Must also disable Encryption and Header Compression Mode in DVR.";
	    }		
	}
}
