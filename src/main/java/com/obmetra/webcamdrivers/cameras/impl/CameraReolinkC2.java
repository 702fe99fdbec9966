/*
 * Drives the camera through its CGI JSON API. Snapshots are fetched by a plain GET with
 * URL-encoded credentials in the query. Every control action (pan, zoom, focus, iris, presets, IR
 * lights, patrol) goes through sendCmd, which posts a one-element JSON command array tagged with a
 * login token. The token is cached per host in a shared HostInfo and fetched lazily by
 * getLoginToken. Any command not answered with rspCode 200 clears that cache. Moves started on key
 * down are ended by a "Stop" command on key up.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraInterface.ZOOM;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.ExtraButtons.EXTRA_LABEL;
import com.obmetra.webcamdrivers.cameras.HostInfo;
import com.obmetra.webcamdrivers.cameras.PanDirection;

public class CameraReolinkC2 extends CameraInterface.Stub {

	
	// The RLC-422 is served by the same driver as the C2
	public static final String CAMERA_REOLINK_C2 = "Reolink C2";
	public static final String CAMERA_REOLINK_RLC422 = "Reolink RLC-422";
	
	/**
	 * The username and password fill %1$s and %2$s in URL-encoded form, and the channel is fixed
	 * at 0.
	 */
	final static String URL_PATH_IMAGE = "/cgi-bin/api.cgi?cmd=Snap&channel=0&rs=wuuPhkmUCeI9WG7C&user=%1$s&password=%2$s";
	
	static final int CAPABILITIES = 33037;
	
	/**
	 * getExtraButtonLabel resolves an index against this array; PATROL_OPTIONS opens
	 * g_extraLabelsPatrol through getExtraButtonList.
	 */
	final static EXTRA_LABEL[] g_extraLabels = { 
		EXTRA_LABEL.FOCUS_DECR, 
		EXTRA_LABEL.FOCUS_INCR,
		EXTRA_LABEL.IRIS_DECR,
		EXTRA_LABEL.IRIS_INCR,
		EXTRA_LABEL.PATROL_OPTIONS,
		EXTRA_LABEL.LIGHT_AUTO,
		EXTRA_LABEL.LIGHT_OFF,
	};

	final static EXTRA_LABEL[] g_extraLabelsPatrol = { 
		EXTRA_LABEL.PATROL, 
		EXTRA_LABEL.STOP,
	};

	public CameraReolinkC2(CameraProviderInterface parent, String strUrlRoot, String strUsername, String strPassword) {
		super(parent, strUrlRoot, strUsername, strPassword);
	}
	

	/**
	 * Returns the cached session key, logging in first only when none is cached; it may return
	 * null if the login reply has no token.
	 */
	String getLoginToken() {
		HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
		
		// The HostInfo is looked up by URL root and class, so instances for the same host share
		// it; the lock makes a second caller wait and reuse the key instead of logging in again.
		synchronized(hostInfo) {
			if ( hostInfo._strSessionKey == null ) {
				String strUrl =
						m_strUrlRoot + 
						String.format("/cgi-bin/api.cgi?cmd=Login&token=null");
	
				String strPost = String.format("[{\"cmd\":\"Login\",\"action\":0,\"param\":{\"User\":{\"userName\":\"%1$s\",\"password\":\"%2$s\"}}}]",
						getUsername(),
						getPassword()
						);
				
				String strVal = WebCamUtils.postWebCamTextManual(
						strUrl,
						null,
						null,
						15000,
						strPost);
				// Extracts the token in two steps: first the body of the Token object up to its
				// first '}', then the quoted name value inside it; this depends on the reply's
				// exact " : " spacing.
				String strValToken = StringUtils.getValueBetween(strVal, "\"Token\" : {", "}");
				strValToken = StringUtils.getValueBetween(strValToken, "\"name\" : \"", "\"");
				// A failed parse leaves the cache null, so the next call retries the login.
				if ( strValToken != null ) {
					hostInfo._strSessionKey = strValToken;
				}
			}
		}
		
		return hostInfo._strSessionKey;
	}
	
	
	
	Bitmap getSnapshot(boolean isVisible) {
		// The scale-down factor depends on whether the view is visible.
		int nScaleDown = getScaleState().getScaleDown(isVisible);
		String strUrl = m_strUrlRoot + String.format(URL_PATH_IMAGE, this.getUsernameUrlEncoded(), this.getPasswordUrlEncoded());
				
		// The snapshot is fetched with credentials in the URL rather than with the login token
		Bitmap bm = WebCamUtils.loadWebCamBitmapManual(strUrl, null, null, nScaleDown);
		return bm;		
	}


	@Override
	public Bitmap getBitmap(int nScreenWidth, int nScreenHeight, boolean isVisible) {
		return getSnapshot(isVisible);
	}


	@Override
	public boolean isBackgroundForegroundBitmapMethodsDifferent() {
		return true;
	}


	/**
	 * Success means only that the reply's rspCode parses to 200.
	 */
	boolean sendCmd(String strCmd, int action, String strParam) {
		String strToken = getLoginToken();
		
		// If no token was obtained, String.format writes the text "null" into the query.
		String strUrl =
				m_strUrlRoot + 
				String.format("/cgi-bin/api.cgi?cmd=%1$s&token=%2$s", 
						strCmd,
						strToken);	
		String strPost = String.format(
				"[{\"cmd\":\"%1$s\",\"action\":%2$d,\"param\":%3$s}]",
				strCmd,
				action,
				strParam);
		
		String strVal = WebCamUtils.postWebCamTextManual(
				strUrl,
				null,
				null,
				15000,
				strPost);		

		// Reads from after the rspCode key up to the line break, so it relies on a line-broken
		// reply; anything unparsable becomes -1 and counts as failure.
		String strRspCode = StringUtils.getValueBetween( strVal, "\"rspCode\" : ", "\n" );
		int n = StringUtils.toint(strRspCode, -1);
		boolean bOK = n == 200;

		// drop the cached session so the next command logs in again
		if ( !bOK ) {
			HostInfo.clear(m_strUrlRoot);
		}
		return bOK;
	}
		

	
	
	
	
	@Override
	public boolean gotoPreset(int iPreset) {
		// Moves to the stored position at fixed speed 32; the preset number is sent unchanged as
		// its id.
		String strParams = String.format("{\"channel\":0,\"op\":\"ToPos\",\"speed\":32,\"id\":%1$d}", iPreset);
		return sendCmd("PtzCtrl", 0, strParams);
	}
	
	
	@Override
	public boolean setPreset(int iPreset) {
		// Example: preset 3 is stored with id 3 and name "pos3".
		String strParams = String.format("{\"PtzPreset\":{\"channel\":0,\"enable\":1,\"id\":%1$d,\"name\":\"pos%2$d\"}}", iPreset, iPreset);
		return sendCmd("SetPtzPreset", 0, strParams);
	}
	
	
	
	
	
	
	
	boolean sendPtzCmd(String strCmd) {
		String strParams = String.format("{\"channel\":0,\"op\":\"%1$s\",\"speed\":32}", strCmd);		
		return sendCmd("PtzCtrl", 0, strParams);
	}	


	@Override
	public boolean panKeyDown(PanDirection panDir) {
		// A direction not listed leaves strCmd null, so nothing is sent and false is returned.
		String strCmd = null;
		switch ( panDir ) {
			case Left:
				strCmd = "Left";
				break;
			case Right:
				strCmd = "Right";
				break;
			case Up:
				strCmd = "Up";
				break;
			case Down:
				strCmd = "Down";
				break;
		}
				
		boolean bOK = false;
		if ( strCmd != null ) {
			bOK = sendPtzCmd(strCmd);
		}
		
		return bOK;
	}

	
	@Override
	public boolean panKeyUp(PanDirection panDir) {
		// A single Stop ends motion in any direction.
		return sendPtzCmd("Stop");
	}


	
	
	
	

	@Override
	public boolean zoomKeyDown(ZOOM zoomDir) {
		String strCmd = null;
		switch ( zoomDir ) {
			case IN:
				strCmd = "ZoomInc";
				break;

			case OUT:
				strCmd = "ZoomDec";
				break;
		}
				
		boolean bOK = false;
		if ( strCmd != null ) {
			bOK = sendPtzCmd(strCmd);
		}
		
		return bOK;
	}

	
	@Override
	public boolean zoomKeyUp(ZOOM zoomDir) {
		return sendPtzCmd("Stop");
	}

	




	@Override
	public EXTRA_LABEL getExtraButtonLabel(int nButtonIndex) {
		return ExtraButtons.getExtraButtonLabel(g_extraLabels, nButtonIndex);
	}


	/**
	 * Only the PATROL_OPTIONS label has a submenu; every other label yields null.
	 */
	@Override
	public EXTRA_LABEL[] getExtraButtonList(String strButtonLabel) {
		EXTRA_LABEL[] extraOptions = null;
		if ( EXTRA_LABEL.PATROL_OPTIONS.getLabel().equals(strButtonLabel) ) {				
			extraOptions = g_extraLabelsPatrol;
		}
		return extraOptions;
	}




	@Override
	public boolean extraButtonKeyDown(EXTRA_LABEL extra) {
		boolean bOK = false;
	
		// Focus and iris run until the key-up Stop; the IR-light and patrol commands act once.
		switch ( extra ) {
			case FOCUS_DECR:
				bOK = sendPtzCmd("FocusDec");
				break;
	
			case FOCUS_INCR:
				bOK = sendPtzCmd("FocusInc");
				break;
	
			case IRIS_DECR:
				bOK = sendPtzCmd("IrisDec");
				break;
	
			case IRIS_INCR:
				bOK = sendPtzCmd("IrisInc");
				break;
	
			case LIGHT_OFF:
				bOK = sendCmd("SetIrLights", 0, "{\"IrLights\":{\"state\":\"Off\"}}");
				break;

			case LIGHT_AUTO:
				bOK = sendCmd("SetIrLights", 0, "{\"IrLights\":{\"state\":\"Auto\"}}");
				break;

			case PATROL:
				bOK = sendPtzCmd("Auto");
				break;
			
			case STOP:
				bOK = sendPtzCmd("Stop");
				break;

		}
		return bOK;
	}


	@Override
	public boolean extraButtonKeyUp(EXTRA_LABEL extra) {
		boolean bOK = false;
	
		// Only focus and iris need a Stop on release; the other buttons return false without
		// sending anything.
		switch ( extra ) {
			case FOCUS_DECR:
			case FOCUS_INCR:
			case IRIS_DECR:
			case IRIS_INCR:
				bOK = sendPtzCmd("Stop");
				break;
		}
		return bOK;
	}


	/**
	 * Registers this driver with the fixed CAPABILITIES value.
	 */
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strType) {
			super(strCategory, strType, CAPABILITIES);			
		}	
	}
}
