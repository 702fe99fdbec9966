/*
 * Pulls frames from a family of HTTP network cameras and sends them pan, relay, IR-cut and
 * auto-pan commands, building on CameraAxis and reusing its URL root and credentials. The
 * constructor sets per-model flags from the provider's make/model string, and those flags steer
 * the later requests. getBitmap keeps one MJPEG stream open across calls in _s and _is, and falls
 * back to single JPEG snapshots for good. lostFocus is the one place that tears the stream down,
 * and the next visible getBitmap call reopens it.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.CloseUtils;
import com.obmetra.jsputils.ApacheHttpCompat.Header;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.PanDirection;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class CameraPlanetIcaHm230 extends CameraAxis
{
	public final static String CAMERA_PLANET_ICA_HM230 = "Planet ICA-HM230";
	public final static String CAMERA_PLANET_ICA_HM100 = "Planet ICA-HM100";
	public final static String CAMERA_TOPICA_788HMP = "Topica TOP-788HMP";
	public final static String CAMERA_TPLINK_TL_SC3230 = "TP-Link TL-SC3230";
	public final static String CAMERA_SAVITMICRO_IP2000HW = "Savitmicro IP-2000HW";
	public final static String CAMERA_AIRLIVE_OD600HD = "AirLive OD-600HD";
	public final static String CAMERA_AIRLIVE_IP200 = "AirLive IP-200";
	public final static String CAMERA_ROSEWILL_RXS3323 = "Rosewill RXS-3323";
	public final static String CAMERA_ALINK_IPC3 = "A-Link IPC3";
	public final static String CAMERA_SAVITMICRO_VIJE = "Savitmicro VIJE Series";
	public final static String CAMERA_PLANET_ICA_108W = "Planet ICA-108W";
	public final static String CAMERA_AMTK_AM2231D = "A-MTK AMxxxx Series";
	public final static String CAMERA_AIRLIVE_WN2600HD = "AirLive WN/POE-2600HD";
	public final static String CAMERA_AIRLIVE_CU720PIR = "AirLive CU/CW-720";
	public final static String CAMERA_PLANET_ICA_3350V = "Planet ICA-3350V/5350V";

	/**
	 * Passed to CameraProvider, so every model registered through this class gets the same
	 * capability set.
	 */
	final static int CAPABILITIES = 33551;

	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strCategory, String strModel)
		{
			super(strCategory, strModel, CAPABILITIES);
		}
	}

	final static String URL_PATH_IMAGE = "/image.cgi";
	final static String URL_PATH_MJPEG = "/video.cgi";
	final static String RESOLUTION_POSTFIX_640 = "?resolution=640x480";
	final static String RESOLUTION_POSTFIX = "?resolution=320x240";
	/**
	 * Starts true and is only ever switched off, by getBitmap when a fresh MJPEG connection yields
	 * no frame; snapshots are then used for the rest of this instance's life.
	 */
	boolean _bUseMjpeg = true;
	WebCamUtils.CreateSocketResponse _s;
	InputStream _is;
	/**
	 * Boundary bytes read from the stream's response headers, with END_MARKER as the default
	 * passed to the helper.
	 */
	byte[] endMarker;
	final static byte[] END_MARKER = "--==".getBytes();
	boolean _bUsePtzSpeed = false;
	boolean _bRtspAudio = false;
	boolean _bJpeg640 = false;

	public CameraPlanetIcaHm230(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword)
	{
		super(provider, strUrlRoot, strUsername, strPassword);
		getScaleState().setInitialScaleDown(1, 1);

		// Only one model gets the speed parameter added to its pan requests.
		_bUsePtzSpeed = provider.getCameraMakeModel().equals(CAMERA_PLANET_ICA_HM230);
		String strMakeModel = provider.getCameraMakeModel();
		boolean bStaticHostname = CAMERA_SAVITMICRO_IP2000HW.equals(strMakeModel);
		bStaticHostname |= CAMERA_AIRLIVE_IP200.equals(strMakeModel);
		bStaticHostname |= CAMERA_PLANET_ICA_108W.equals(strMakeModel);
		bStaticHostname |= CAMERA_AMTK_AM2231D.equals(strMakeModel);
		bStaticHostname |= CAMERA_PLANET_ICA_3350V.equals(strMakeModel);
		// The same local holds two separate model lists in turn: the first result sets _bRtspAudio
		// and the second sets _bJpeg640.
		_bRtspAudio = bStaticHostname;
		bStaticHostname = CAMERA_AMTK_AM2231D.equals(strMakeModel);
		bStaticHostname |= CAMERA_AIRLIVE_CU720PIR.equals(strMakeModel);
		bStaticHostname |= CAMERA_PLANET_ICA_3350V.equals(strMakeModel);
		_bJpeg640 = bStaticHostname;
	}

	static ExtraButtons.EXTRA_LABEL[] g_extraLabels = null;

	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
	{
		// A frame returned from the parent's audio/ffmpeg path is used as is, and no HTTP request
		// is made.
		Bitmap output = getLastFrameFromAudioFfmpeg();
		if (null == output)
		{
			boolean bNewConn = false;
			String strPostfix = null;
			// Asks for a low resolution only when the screen is no wider than it. For example,
			// with the 640 flag a width of 480 adds "?resolution=640x480", while a width of 800
			// adds no query, so the camera's default is used.
			if (_bJpeg640)
				strPostfix = iScreenWidth > 640 ? "" : RESOLUTION_POSTFIX_640;
			else
				strPostfix = iScreenWidth > 320 ? "" : RESOLUTION_POSTFIX;
			if (bIsVisible && _bUseMjpeg)
			{
				// Records whether this call opened the connection, so that a failure on the very
				// first read can be told apart from a stream that dropped later.
				bNewConn = null == _is;
				if (null == _is)
				{
					String strUrl = m_strUrlRoot + URL_PATH_MJPEG + strPostfix;
					try
					{
						_s = WebCamUtils.createSocketResponse(strUrl, getUsername(),
								getPassword(), null, WebCamUtils.READ_TIMEOUT,
								null, true);
						_is = _s.getInputStream();
						List<Header> headers = _s.getResponseHeadersMap();
						endMarker = CameraUtils.getEndMarkerFromHeaders(headers,
								END_MARKER);
					} catch (Exception e)
					{
						Log.d(TAG, "create mjpeg connection failed", e);
					}

				}

				if (null != _is)
				{
					int iScaleDown = getScaleState().getScaleDown(bIsVisible);
					try
					{
						output = WebCamUtils.readBitmapFromInputStreamMjpeg(_is,
								false, iScaleDown, endMarker, null, 0);
					} catch (Exception e)
					{
					}

				}
				// Any failure or interrupt closes the stream, so the next call reconnects from
				// scratch.
				if (null == output
						|| Thread.currentThread().isInterrupted())
				{
					lostFocus();
					// The recursion goes at most one level deep, because _bUseMjpeg is now false
					// and the nested call takes the snapshot branch.
					if (bNewConn
							&& !Thread.currentThread().isInterrupted())
					{
						// disable mjpeg, see if we can get a single jpeg.
						_bUseMjpeg = false;
						output = getBitmap(iScreenWidth, iScreenHeight,
								bIsVisible);
					}
				}
			} else
			{
				// Closes any stream left open from a visible period, so that no socket stays open
				// while only snapshots are loaded.
				lostFocus();

				String strUrl = m_strUrlRoot + URL_PATH_IMAGE + strPostfix;

				int iScaleDown = getScaleState().getScaleDown(bIsVisible);
				output = WebCamUtils.loadWebCamBitmapManual(strUrl,
						getUsername(), getPassword(), iScaleDown);
			}
		}

		return output;
	}

	@Override
	public void lostFocus()
	{
		// Setting _is to null is what makes the next visible getBitmap open a new MJPEG
		// connection.
		CloseUtils.close(_is);
		_is = null;
		WebCamUtils.close(_s);
		_s = null;
	}

	@Override
	public boolean panKeyDown(PanDirection pan)
	{
		boolean output = false;
		String strUrl = null;
		switch (pan)
		{
		case Left:
			strUrl = m_strUrlRoot + "/axis-cgi/com/ptz.cgi?move=left";
			break;
		case Right:
			strUrl = m_strUrlRoot + "/axis-cgi/com/ptz.cgi?move=right";
			break;
		case Up:
			strUrl = m_strUrlRoot + "/axis-cgi/com/ptz.cgi?move=up";
			break;
		case Down:
			strUrl = m_strUrlRoot + "/axis-cgi/com/ptz.cgi?move=down";
			break;
		default:
			break;
		}

		if (null != strUrl)
		{
			if (_bUsePtzSpeed)
				strUrl += "&speed=10";
			WebCamUtils.loadWebCamTextManual(strUrl, getUsername(),
					getPassword(), 15000);
			// Returns true once a known direction's request has been sent, whatever the camera
			// replied; unknown directions return false.
			output = true;
		}
		return output;
	}

	@Override
	public boolean setRelay(int iRelay, boolean value)
	{
		// value true sends "1:/" and false sends "1:\"; success means only that a text response
		// came back within 15 seconds.
		String strUrl = m_strUrlRoot + "/axis-cgi/io/output.cgi?action=1:";
		strUrl += value ? "/" : "\\";
		String text = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(),
				getPassword(), 15000);
		return null != text;
	}

	@Override
	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int buttonIndex)
	{
		// Built once and cached in this class's own static array: the parent's labels followed by
		// PAN_HORZ.
		if (null == g_extraLabels)
		{
			// parent's labels plus horizontal auto-pan
			ArrayList<ExtraButtons.EXTRA_LABEL> labels = new ArrayList<ExtraButtons.EXTRA_LABEL>();
			for (ExtraButtons.EXTRA_LABEL extra : CameraAxis.g_extraLabels)
				labels.add(extra);
			labels.add(ExtraButtons.EXTRA_LABEL.PAN_HORZ);
			// The list is one longer than the parent's array, so toArray allocates a new array of
			// the same type and leaves the parent's array untouched.
			g_extraLabels = labels.toArray(CameraAxis.g_extraLabels);
		}

		return ExtraButtons.getExtraButtonLabel(g_extraLabels, buttonIndex);
	}

	@Override
	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL extra)
	{
		boolean output = false;
		String strUrl = null;
		switch (extra)
		{
		case LIGHT_OFF:
			strUrl = m_strUrlRoot
					+ "/config.cgi?action=update&ImageSource.I0.DayNight.IrCutFilter=no";
			break;
		case LIGHT_ON:
			strUrl = m_strUrlRoot
					+ "/config.cgi?action=update&ImageSource.I0.DayNight.IrCutFilter=yes";
			break;
		case PAN_HORZ:
			strUrl = m_strUrlRoot + "/axis-cgi/com/ptz.cgi?speed=10&autopan=on";
			break;
		default:
			// Any other label goes to CameraAxis; strUrl stays null, so the parent's result is
			// returned unchanged.
			output = super.extraButtonKeyDown(extra);
			break;
		}
		if (null != strUrl)
		{
			String strHtml = WebCamUtils.loadWebCamTextManual(strUrl,
					getUsername(), getPassword(), 15000);
			// True when the camera sent back any text for the config or auto-pan request.
			output = null != strHtml;
		}
		return output;
	}
}
