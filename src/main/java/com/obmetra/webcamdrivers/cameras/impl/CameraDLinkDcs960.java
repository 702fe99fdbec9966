/*
 * Camera driver that supplies fixed still-image and MJPEG URLs and sends pan, zoom, preset, relay,
 * day/night, IR light and motion commands over HTTP. Commands that move the camera go through
 * sendPtzCmd, which first calls getToken to load home_data.asp, base64-decode four token values
 * and interleave their characters into one token. It then posts the command with a TOKEN header
 * that joins this instance's random id and that token. Relay, day/night, light and motion changes
 * are plain loads with loadWebCamTextManual and send no token. Extra buttons form a top-level list
 * whose option entries expand through getExtraButtonList.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.StringUtils;
import com.obmetra.jsputils.ApacheHttpCompat.Header;
import com.obmetra.jsputils.EncodingUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.PanDirection;

import java.util.ArrayList;
import java.util.List;

public class CameraDLinkDcs960 extends CameraStubMjpeg {

	public static final String CAMERA_DLINK_DCS960="DLink DCS-960";

	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}
	}

	public CameraDLinkDcs960(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) { 
		super(provider, strUrlRoot, strUsername, strPassword);
	}

	
	static final int CAPABILITIES=54031;

	static final String URL_PATH_IMAGE="/cgi/jpg/image.cgi";
	static final String URL_PATH_MJPEG="/cgi/mjpg/mjpg.cgi";

	/**
	 * Screen size and visibility are ignored, so every caller gets the same path under the root
	 * URL; getMjpegUrl below works the same way.
	 */
	protected String getJpegUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		final String strUrl=m_strUrlRoot + URL_PATH_IMAGE;
		return strUrl;
	}

	protected String getMjpegUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		final String strUrl=m_strUrlRoot + URL_PATH_MJPEG;
		return strUrl;
	}

	// Random id sent with token requests and in the TOKEN header.
	String _strGlobalToken="" + ( (int) (Math.random()*200 + 1));


	// Takes every fourth character of the first 32 bytes, starting at index.
	String jmd5(byte[] buf, int index) {
		// Keeps bytes index, index+4, …, index+28, so it always yields 8 characters. For index 1
		// these are bytes 1, 5, 9, …, 29. The buffer must hold at least 32 bytes or the loop
		// throws ArrayIndexOutOfBoundsException.
		StringBuilder output=new StringBuilder();
		for(int i=0; i < 32; ++i) {
			if(i % 4 == index) {
				output.append((char)buf[i]);
			}
		}
		return output.toString();
	}


	String getToken() {
		String output=null;
		
		// Parts are appended in Token1..Token4 order. A missing token shifts the later parts down,
		// and the list then has fewer than four entries, so no token is built.
		List<String> listTokens=new ArrayList<String>();

		// The same random id sent here as the query string is reused in the TOKEN header by
		// sendPtzCmd.
		final String strUrl=m_strUrlRoot + "/home_data.asp?" + _strGlobalToken;

		
		String strText=WebCamUtils.loadWebCamTextManual( strUrl, getUsername(), getPassword(), 15000);

		// Matches page text of the form Token1=decodeBase64("…") and takes what lies between the
		// quotes.
		String val=StringUtils.getValueBetween(strText, "Token1=decodeBase64(\"", "\"" );
		if(val != null) {
			byte[] buf=EncodingUtils.base64Decode(val);
			listTokens.add(jmd5(buf,0));
		}

		val=StringUtils.getValueBetween(strText, "Token2=decodeBase64(\"", "\"" );
		if(val != null) {
			byte[] buf=EncodingUtils.base64Decode(val);
			listTokens.add(jmd5(buf,1));
		}

		val=StringUtils.getValueBetween(strText, "Token3=decodeBase64(\"", "\"" );
		if(val != null) {
			byte[] buf=EncodingUtils.base64Decode(val);
			listTokens.add(jmd5(buf,2));
		}

		val=StringUtils.getValueBetween(strText, "Token4=decodeBase64(\"", "\"" );
		if(val != null) {
			byte[] buf=EncodingUtils.base64Decode(val);
			listTokens.add(jmd5(buf,3));
		}

		// Interleave the four token parts back into one 32 character token.
		if(listTokens.size() >= 4 && listTokens.get(0) != null && listTokens.get(1) != null && listTokens.get(2) != null && listTokens.get(3) != null) {
			// Character i comes from part i % 4 at offset i / 4. For i = 5 that is part 1, char 1,
			// which jmd5 took from byte 5 of Token2's bytes, so each output position holds the
			// same-numbered byte of its own token.
			StringBuilder buf=new StringBuilder();
			for(int i=0; i < 32; ++i) {
				buf.append(listTokens.get(i % 4).charAt(i / 4));
			}
			output=buf.toString();
		}


		// Null when any of the four tokens was not found; callers then send nothing.
		return output;
	}
	
	
	
	/**
	 * strUser is the path segment, either "users" or "admin". Each command fetches a fresh token
	 * first, so it costs two requests. Success means only that some response text came back; its
	 * content is not checked.
	 */
	public boolean sendPtzCmd(String strUser, String strPost) {
		boolean output=false;
		
		String strToken=getToken();
		if(strToken != null) {
			List<Header> requestHeaders=new ArrayList<Header>();
			requestHeaders.add(new Header("TOKEN", _strGlobalToken + "@" + strToken));

			final String strUrl=m_strUrlRoot + "/" + strUser + "/ptctl.cgi";
			
			String strText=WebCamUtils.postWebCamTextManual( strUrl, getUsername(), getPassword(), requestHeaders, 15000, strPost);
			
			if(strText != null) {
				output=true;
			}

		}
		
		return output;
	}
	
	
	/**
	 * Home, preset, pan and zoom always use the "users" path, whatever the login.
	 */
	public boolean sendPtzCmd(String strPost) {
		return sendPtzCmd("users", strPost);
	}

	
	@Override
	public boolean gotoHomePosition() {
		String strPost="move=h";
		return sendPtzCmd(strPost);
	}

	@Override
	public boolean gotoPreset(int iPreset) {
		// Presets are 1-based here but 0-based on the camera: preset 1 sends move=p0.
		String strPost="move=p" + (iPreset-1);
		return sendPtzCmd(strPost);
	}

	@Override
	public boolean setPreset(int iPreset) {
		// For preset 3 this posts position=2&positionname=3.
		String strPost="position=" + (iPreset-1) + "&positionname=" + iPreset;
		return sendPtzCmd(strPost);
	}

	
	@Override
	public boolean panKeyDown(PanDirection pan) {
		boolean output=false;

		String strPost=null;

		// Any direction other than the four handled leaves strPost null, so the method returns
		// false without a request.
		switch(pan) {
		default:
			break;
		case Left:
			strPost="move=left";
		break;
		case Right:
			strPost="move=right";
		break;
		case Up:
			strPost="move=up";
		break;
		case Down:
			strPost="move=down";
		break;
		}
		
		if(strPost != null) {
			output=sendPtzCmd(strPost);
		}
		
		return output;
	}
	

	@Override
	public boolean zoomKeyDown(CameraInterface.ZOOM dir) {
		boolean output=false;

		String strPost=null;

		// Only IN and OUT produce a command; any other value returns false.
		switch(dir) {
		default:
			break;
		case IN:
			strPost="Zoom=1";
		break;
		case OUT:
			strPost="Zoom=0";
		break;
		}
		
		if(strPost != null) {
			output=sendPtzCmd(strPost);
		}

		return output;
	}


	
	
	@Override
	public boolean setRelay(int iRelay, boolean value) {
		
		String strUser=null;
		// An "admin" login uses the /admin path, any other login uses /users. iRelay is not used,
		// so every relay number drives the same alarm output.
		if(StringUtils.equals(getUsername(), "admin")) {
			strUser="admin";
		}
		else {
			strUser="users";
		}
		
		final String strUrl=m_strUrlRoot + "/" + strUser + "/trigger.cgi?alarm=" + (value ? 1 : 0);

		String strText=WebCamUtils.loadWebCamTextManual( strUrl, getUsername(), getPassword(), 15000);
		
		return (strText != null);
	}




	
	
	
	
	@Override
	public AudioStub createAudio() {
		// Audio is built with the same root URL and credentials as the video.
		AudioStub output=new AudioTrendNet422Series(m_strUrlRoot, getUsername(), getPassword());
		return output;
	}
	
	@Override
	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int iFunction) {
		return ExtraButtons.getExtraButtonLabel(g_extraLabels, iFunction);
		
	}

	
	@Override
	public ExtraButtons.EXTRA_LABEL[] getExtraButtonList(String strLabel) {
		ExtraButtons.EXTRA_LABEL[] output=null;

		// Any other label, including PATROL or STOP, returns null.
		if(ExtraButtons.EXTRA_LABEL.AC_MODE_OPTIONS.getLabel().equals(strLabel)) {
			output=g_extraLabelsAcMode;
		}
		else if(ExtraButtons.EXTRA_LABEL.LIGHT_OPTIONS.getLabel().equals(strLabel)) {
			output=ExtraButtons.g_extraLabelsLight;
		}
		else if(ExtraButtons.EXTRA_LABEL.MOTION_OPTIONS.getLabel().equals(strLabel)) {
			output=ExtraButtons.g_extraLabelsMotion;
		}
		return output;
	}
	

	@Override
	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL extra) {
		boolean output=false;

		final String strUser;
		if(StringUtils.equals(getUsername(), "admin")) {
			strUser="admin";
		}
		else {
			strUser="users";
		}

		String strUrl=null;
		
		// PATROL and STOP return straight from sendPtzCmd. The other cases only build a GET URL.
		// Labels with no case leave strUrl null and return false.
		switch(extra) {
		case PATROL:
			{
				String strPost="move=patrol";
				return sendPtzCmd(strUser, strPost);
			}

		case STOP:
			{
				String strPost="move=stop";
				return sendPtzCmd(strUser, strPost);
			}

		case DAY_MODE:
		case NIGHT_MODE:
			{
				final boolean bNightMode=(extra == ExtraButtons.EXTRA_LABEL.NIGHT_MODE);
				strUrl=m_strUrlRoot + "/" + strUser + "/trigger.cgi?night=" + (bNightMode ? "1" : "0");
			}
		break;

		case LIGHT_OFF:
		case LIGHT_ON:
			{
				// irled=0 turns the IR light on for the whole day
				final boolean bOn=(extra == ExtraButtons.EXTRA_LABEL.LIGHT_ON);

				// This always uses the /admin path, whatever the login. The schedule is fixed at
				// 00:01 to 23:59, and LIGHT_OFF sends irled=1.
				String strFormat="/admin/system.cgi?irled=%d" + 
						"&start_hr=00" + 
						"&start_min=01" + 
						"&end_hr=23" + 
						"&end_min=59";

				strUrl=m_strUrlRoot + String.format(strFormat, bOn ? 0 : 1);
			}

			break;
			
			
		case MOTION_OFF:
		case MOTION_ON:
			// MOTION_ON sends enable=yes and MOTION_OFF sends enable=no, under /config for any
			// login.
			strUrl=m_strUrlRoot + String.format("/config/motion.cgi?enable=%1$s", (extra == ExtraButtons.EXTRA_LABEL.MOTION_ON) ? "yes" : "no");
			break;
		}

		if(strUrl != null) {

			final String strHtml=WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);

			if(strHtml != null) {
				output=true;
			}
			else {
				output=false;
			}
		}
		
		return output;
	}

	/**
	 * Top-level buttons. The three *_OPTIONS entries are groups that getExtraButtonList expands
	 * into their own arrays.
	 */
	static final ExtraButtons.EXTRA_LABEL[] g_extraLabels={
		ExtraButtons.EXTRA_LABEL.PATROL,
		ExtraButtons.EXTRA_LABEL.STOP,
		ExtraButtons.EXTRA_LABEL.AC_MODE_OPTIONS,
		ExtraButtons.EXTRA_LABEL.LIGHT_OPTIONS,
		ExtraButtons.EXTRA_LABEL.MOTION_OPTIONS,
	};

	static final ExtraButtons.EXTRA_LABEL[] g_extraLabelsAcMode={
		ExtraButtons.EXTRA_LABEL.DAY_MODE,
		ExtraButtons.EXTRA_LABEL.NIGHT_MODE,
	};

}
