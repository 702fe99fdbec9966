/*
 * Drives a family of network cameras through CGI requests: it reads frames from one long-lived
 * MJPEG stream or as single JPEG snapshots, and sends pan, tilt, zoom, preset, relay, focus and IR
 * commands. getBitmap reads the stream port from the camera's settings page, caches the resulting
 * URL, opens one connection kept in _s and _is, and reads one frame per call; lostFocus closes
 * that connection. If finding the port or reading a frame fails, m_bUseMjpeg is switched off,
 * nothing here turns it back on, and the call retries once through the snapshot path. The model
 * name seen at construction decides whether pan and zoom use speed-based continuous moves that
 * key-up must stop.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.CloseUtils;
import com.obmetra.common.StringUtils;
import com.obmetra.jsputils.ApacheHttpCompat.Header;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.PanDirection;

import java.io.InputStream;
import java.util.List;

public class CameraLevelOneType5 extends CameraInterface.Stub
{
	/**
	 * Holds no format specifiers, so the String.format call in getBitmap returns it unchanged and
	 * the width and height arguments have no effect.
	 */
	static final String	URL_PATH_IMAGE		= "/cgi-bin/jpg/image.cgi";
	/**
	 * Null until the settings page has been read; once set, nothing in this class clears it.
	 */
	String				m_strMjpegUrl;
	/**
	 * Set together with _is when the stream opens and cleared by lostFocus, so a non-null _is
	 * means a stream is open and can be reused.
	 */
	WebCamUtils.CreateSocketResponse _s;
	InputStream			_is;
	/**
	 * True only for an exact match on the Planet ICA-H652 make and model.
	 */
	boolean						_bPtzContinuous;
	/**
	 * Frame boundary used by the MJPEG reader, found from the stream's response headers with
	 * END_MARKER passed in alongside them.
	 */
	byte[]endMarker;
	static final byte	END_MARKER[]		= "--nes".getBytes();

	boolean						m_bUseMjpeg			= true;

	public static final String	CAMERA_LEVELONE_TYPE5		= "LevelOne 1131/1141/3071/3081/5051";
	public static final String	CAMERA_BEWARD_BD_SERIES		= "Beward BD Series";
	public static final String	CAMERA_OPTICA_BD_SERIES		= "Optica B/D Series";

	public static final String	CAMERA_BRICKCOM_OSD_200A				= "BrickCom OSD-200A";
	public static final String	CAMERA_PLANET_ICA_H652					= "Planet ICA-H652";
	public static final String	CAMERA_PLANET_ICA_HM620					= "Planet ICA-HM620";
	public static final String	CAMERA_NOVUS_NVIP_2DN4001V				= "NOVUS NVIP-2DN4001V";
	public static final String	CAMERA_ALLNET_2295						= "Allnet ALL2295";
	public static final String	CAMERA_GRUNDIG_GCI_MJPEG						= "Grundig GCI (mjpeg)";

	static final int	CAPABILITIES		= 33551;

	/**
	 * Every model registered with this provider gets the same capabilities, setup hint and two
	 * port-override slots.
	 */
	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strCategory, String strModel)
		{
			super(strCategory, strModel, CAPABILITIES);
		}
		
		@Override
		public String getComment() {
			return "In camera settings, select 'h264+h264+mjpeg'.";
		}
		
		@Override
		public int getPortOverrideCount() {
			return 2;
		}
		/**
		 * The default label sits just above case 0, so any index other than 1, even one out of
		 * range, is named RTSP. The JPEG name is the key getBitmap looks up.
		 */
		@Override
		public String getPortOverrideName(int iIndex) {
			String strName;
			switch(iIndex) {
			case 1:
				strName = "JPEG";
				break;
			default:
			case 0:
				strName = "RTSP";
				break;
			}
			return strName;
		}
	}

	public CameraLevelOneType5(CameraProviderInterface provider, String strCam,
			String strUsername, String strPassword) {
		super(provider, strCam, strUsername, strPassword);
		String strMakeModel = provider.getCameraMakeModel();
		_bPtzContinuous = CAMERA_PLANET_ICA_H652.equals(strMakeModel);
	}

	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		Bitmap bm = null;

		// Streams only when the frame will be shown, MJPEG has not been given up and option 32 is
		// clear; all other calls take the snapshot branch.
		if (bIsVisible && m_bUseMjpeg && !isOptionSet(32L))
		{
			String strUrl;
			if (m_strMjpegUrl == null)
			{
				// read the mjpeg-over-http port from the camera settings page
				strUrl = m_strUrlRoot + "/cgi-bin/ret.cgi";
				String html = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(),
						15 * 1000);
				if (html != null)
				{
					// The port is read from the settings page's jpegoverhttpport field, and 8008
					// is passed as the fallback.
					int port = StringUtils.toint(StringUtils.getValueBetween(html, "jpegoverhttpport\" value=\"", "\""), 8008);
					// A user override above zero replaces the port from the page; for example, a
					// page value of 8008 with a JPEG override of "9000" gives 9000, while no
					// override gives -1 and the page value stays.
					int oport = StringUtils.toint((String)getPortOverrides().get("JPEG"), -1);
					if (oport > 0)
						port = oport;
					m_strMjpegUrl = WebCamUtils
							.changeToOptionalHttpAndPort(m_strUrlRoot, port);
				}

				// Reached when the settings page could not be loaded. MJPEG is turned off before
				// the recursive call, so that call takes the snapshot branch and cannot loop.
				if (m_strMjpegUrl == null)
				{
					if (m_bUseMjpeg)
					{
						m_bUseMjpeg = false;
						if (!Thread.currentThread().isInterrupted())
							bm = getBitmap(iScreenWidth, iScreenHeight, bIsVisible);
					}
					return bm;
				}
			}
			strUrl = m_strMjpegUrl;

			// The connection stays open between calls, so each call reads the next frame from the
			// same stream.
			if (_is == null)
			{
				try
				{
					_s = WebCamUtils.createSocketResponse(
							strUrl, getUsername(), getPassword(), null, WebCamUtils.READ_TIMEOUT,
							null, true);
					_is = _s.getInputStream();
					
					List<Header> list = _s.getResponseHeadersMap();
					endMarker = CameraUtils.getEndMarkerFromHeaders(list, END_MARKER);
				}
				catch (Exception exp)
				{
					// If opening fails, _is stays null and the null-frame check below switches to
					// snapshots.
					Log.d(TAG, "create mjpeg connection failed", exp);
				}
			}
			if (_is != null)
			{
				int scaleSpecial = getScaleState().getScaleDown(bIsVisible);
				try
				{
					// Read errors are swallowed here; a failed read just leaves bm null.
					bm = WebCamUtils.readBitmapFromInputStreamMjpeg(_is, 
							false, scaleSpecial, endMarker, null, 0);
				}
				catch (Exception exp)
				{
				}
				// Closing on a failed read or an interrupt makes the next streaming call reconnect
				// instead of reading a broken stream.
				if (bm == null
						|| Thread.currentThread().isInterrupted())
					lostFocus();
			}
			// Even a single null frame turns MJPEG off for good and retries once as a snapshot;
			// the retry is skipped when the thread is interrupted.
			if (bm == null && m_bUseMjpeg)
			{
				m_bUseMjpeg = false;
				if (!Thread.currentThread().isInterrupted())
					bm = getBitmap(iScreenWidth, iScreenHeight, bIsVisible);
			}
		}
		else
		{
			// Closes any stream left open by the MJPEG branch so it does not sit unread while
			// snapshots are used.
			lostFocus();

			final String strUrl = m_strUrlRoot + String.format(URL_PATH_IMAGE, iScreenWidth, iScreenHeight);
			int scaleSpecial = getScaleState().getScaleDown(bIsVisible);
			bm = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(),
					getPassword(), scaleSpecial);
		}
		return bm;
	}
	
	@Override
	public void lostFocus()
	{
		// The stream is closed before its socket response, and both are nulled so the next
		// streaming call opens a fresh connection.
		CloseUtils.close(_is);
		_is = null;

		WebCamUtils.close(_s);
		_s = null;
	}

	@Override
	public boolean gotoHomePosition()
	{
		String strUrl = m_strUrlRoot + "/cgi-bin/com/ptz.cgi?move=home";
		String text = WebCamUtils.loadWebCamTextManual(strUrl,
				getUsername(), getPassword(), 15000);
		// Success means only that some response text came back; its content is not checked. All
		// command methods below follow this rule.
		return (text != null);
	}

	@Override
	public boolean gotoPreset(int iPreset)
	{
		// The preset number goes into the URL as given, with no range check.
		String strUrl = m_strUrlRoot + "/cgi-bin/com/ptz.cgi?gotoserverpresetno=" + iPreset;
		String text = WebCamUtils.loadWebCamTextManual(strUrl,
				getUsername(), getPassword(), 15000);
		return (text != null);
	}
	@Override
	public boolean setPreset(int iPreset)
	{
		// Storing a preset uses ptzconfig.cgi, while recalling one uses ptz.cgi.
		String strUrl = m_strUrlRoot + "/cgi-bin/com/ptzconfig.cgi?setserverpresetno=" + iPreset;
		String text = WebCamUtils.loadWebCamTextManual(strUrl,
				getUsername(), getPassword(), 15000);
		return (text != null);
	}

	@Override
	public boolean panKeyDown(PanDirection pan) {
		boolean bReturnValue = false;

		String strUrl = null;
		// Continuous mode sends a signed pan,tilt speed pair, e.g. Left gives -30,0, and keeps
		// moving until panKeyUp sends 0,0; the other mode sends one discrete step per key press.
		if (_bPtzContinuous) {
			// Directions not listed leave strUrl null, so the method returns false without sending
			// anything.
			switch (pan) {
			case Left:
				strUrl = m_strUrlRoot
						+ "/cgi-bin/com/ptz.cgi?continuouspantiltmove=-30,0";
				break;
			case Right:
				strUrl = m_strUrlRoot
						+ "/cgi-bin/com/ptz.cgi?continuouspantiltmove=30,0";
				break;
			case Up:
				strUrl = m_strUrlRoot
						+ "/cgi-bin/com/ptz.cgi?continuouspantiltmove=0,30";
				break;
			case Down:
				strUrl = m_strUrlRoot
						+ "/cgi-bin/com/ptz.cgi?continuouspantiltmove=0,-30";
				break;
			}
		} else {
			switch (pan) {
			case Left:
				strUrl = m_strUrlRoot + "/cgi-bin/com/ptz.cgi?move=left";
				break;
			case Right:
				strUrl = m_strUrlRoot + "/cgi-bin/com/ptz.cgi?move=right";
				break;
			case Up:
				strUrl = m_strUrlRoot + "/cgi-bin/com/ptz.cgi?move=up";
				break;
			case Down:
				strUrl = m_strUrlRoot + "/cgi-bin/com/ptz.cgi?move=down";
				break;
			}
		}
		if (strUrl != null) {
			String text = WebCamUtils.loadWebCamTextManual(strUrl,
					getUsername(), getPassword(), 15000);
			if (text != null)
				bReturnValue = true;
		}

		return bReturnValue;
	}

	@Override
	public boolean panKeyUp(PanDirection pan) {
		boolean bReturnValue = false;

		String strUrl = null;
		// Step moves need no stop, so outside continuous mode key-up sends nothing and returns
		// false.
		if (_bPtzContinuous)
			strUrl = m_strUrlRoot
					+ "/cgi-bin/com/ptz.cgi?continuouspantiltmove=0,0";
		if (strUrl != null) {
			String text = WebCamUtils.loadWebCamTextManual(strUrl,
					getUsername(), getPassword(), 15000);
			if (text != null)
				bReturnValue = true;
		}

		return bReturnValue;
	}

	@Override
	public boolean zoomKeyDown(ZOOM dir) {
		boolean bReturnValue = false;

		String strUrl = null;
		// Continuous mode starts a zoom at speed 10 in or out, which zoomKeyUp stops; otherwise
		// one relative step of 1000 is sent per press.
		if (_bPtzContinuous) {
			switch (dir) {
			case IN:
				strUrl = m_strUrlRoot
						+ "/cgi-bin/com/ptz.cgi?continuouszoommove=10";
				break;
			case OUT:
				strUrl = m_strUrlRoot
						+ "/cgi-bin/com/ptz.cgi?continuouszoommove=-10";
				break;
			}
		} else {
			switch (dir) {
			case IN:
				strUrl = m_strUrlRoot + "/cgi-bin/com/ptz.cgi?rzoom=1000";
				break;
			case OUT:
				strUrl = m_strUrlRoot + "/cgi-bin/com/ptz.cgi?rzoom=-1000";
				break;
			}
		}
		if (strUrl != null) {
			String text = WebCamUtils.loadWebCamTextManual(strUrl,
					getUsername(), getPassword(), 15000);
			if (text != null)
				bReturnValue = true;
		}

		return bReturnValue;
	}

	@Override
	public boolean zoomKeyUp(ZOOM dir) {
		boolean bReturnValue = false;
		String strUrl = null;
		// Only continuous zoom needs a stop command; otherwise nothing is sent and false is
		// returned.
		if (_bPtzContinuous)
			strUrl = m_strUrlRoot
					+ "/cgi-bin/com/ptz.cgi?continuouszoommove=0";

		if (strUrl != null) {
			String text = WebCamUtils.loadWebCamTextManual(strUrl,
					getUsername(), getPassword(), 15000);
			if (text != null)
				bReturnValue = true;
		}

		return bReturnValue;
	}

	@Override
	public boolean setRelay(int index, boolean bOn)
	{
		// The relay index is not used, so every index drives the same output; bOn only picks the
		// last character, a slash for on and a backslash for off.
		String strUrl = m_strUrlRoot + "/cgi-bin/io/output.cgi?action=1:/"
				+ (bOn ? "/" : "\\");
		String text = WebCamUtils.loadWebCamTextManual(strUrl,
				getUsername(), getPassword(), 15000);
		return (text != null);
	}

	/**
	 * Array order sets which button index maps to which label when looked up through
	 * ExtraButtons.getExtraButtonLabel.
	 */
	static final ExtraButtons.EXTRA_LABEL[]		g_extraLabels	= {
		ExtraButtons.EXTRA_LABEL.FOCUS_DECR,
		ExtraButtons.EXTRA_LABEL.AUTO_FOCUS,
		ExtraButtons.EXTRA_LABEL.FOCUS_INCR,
		ExtraButtons.EXTRA_LABEL.LIGHT_OFF,
		ExtraButtons.EXTRA_LABEL.LIGHT_ON };

	@Override
	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int iButton) {
		ExtraButtons.EXTRA_LABEL extra = ExtraButtons.getExtraButtonLabel(
				g_extraLabels, iButton);
		return extra;
	}

	@Override
	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL extra) {
		boolean bReturnValue = false;

		String strUrl = null;
		// Labels not listed send nothing and return false. Focus steps are relative, 2500 each
		// way, on camera 1.
		switch (extra) {
		case FOCUS_DECR:
			strUrl = m_strUrlRoot + "/cgi-bin/com/ptz.cgi?camera=1&rfocus=-2500";
			break;
		case AUTO_FOCUS:
			strUrl = m_strUrlRoot + "/cgi-bin/com/ptz.cgi?camera=1&autofocus=on";
			break;
		case FOCUS_INCR:
			strUrl = m_strUrlRoot + "/cgi-bin/com/ptz.cgi?camera=1&rfocus=2500";
			break;
		case LIGHT_OFF:
			strUrl = m_strUrlRoot + "/cgi-bin/ir.cgi?ir_choice=3";
			break;
		case LIGHT_ON:
			strUrl = m_strUrlRoot + "/cgi-bin/ir.cgi?ir_choice=4";
			break;
		}
		if (strUrl != null) {
			String text =WebCamUtils.loadWebCamTextManual(strUrl,
					getUsername(), getPassword(), 15000);
			if (text != null)
				bReturnValue = true;
	    }

		return bReturnValue;
	}
}
