/*
 * Drives the Inesun INS-360AE camera. Snapshots come from one CGI image URL fetched with the
 * stored credentials. Preset, pan, zoom, focus and iris actions all become small XML command
 * bodies, which sendCmd wraps in a SOAP envelope and posts to a path under the URL root. Each
 * key-down method picks a command word, and each key-up method posts the same stop command, so a
 * movement runs from press until release. The envelope carries the username and password after
 * encodeUserPass turns each into a hex string, and the nested CameraProvider describes the model
 * with a single RTSP port override.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.common.HexUtils;
import com.obmetra.jsputils.EncodingUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.PanDirection;

import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class CameraInesunIns360 extends CameraInterface.Stub {

	static final int CAPABILITIES = 37149;
	
	public static final String CAMERA_INESUN_INS_360AE = "Inesun INS-360AE";
	/**
	 * Registers the model with the shared CAPABILITIES flags; getComment tells the user that the
	 * Ch.# field holds the stream number.
	 */
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory,strModel, CAPABILITIES);
		}
		@Override
		public String getComment() {
			return "Enter stream number in Ch.# field.";
		}
		@Override
		public boolean isDvr() {
			return false;
		}
		@Override
		public int getPortOverrideCount() {
			return 1;
		}
		@Override
		public String getPortOverrideName(int iIndex) {
			return "RTSP";
		}
	}
	
	static final String URL_PATH_IMAGE = "/cgi-bin/snapshot.cgi?stream=1";
	
	/**
	 * %1$s and %2$s receive the encoded username and password, and %3$s receives the XML command
	 * body built by the caller.
	 */
	static final String CMD_SOAP = "<?xml version=\"1.0\"?><soap:Envelope xmlns:soap=\"http://www.w3.org/2001/12/soap-envelope\"><soap:Header>.<userid>%1$s</userid>.<passwd>%2$s</passwd></soap:Header><soap:Body>%3$s</soap:Body></soap:Envelope>";

	public CameraInesunIns360(CameraProviderInterface provider,String strUrlRoot, String strUsername, String strPassword)
	{
		super(provider,strUrlRoot,strUsername,strPassword);
	}

	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible ) {
		return getSnapshot(iScreenWidth, iScreenHeight, bIsVisible );
	}
	
	/**
	 * Width and height do not enter the request; only the scale-down factor chosen from visibility
	 * goes to the loader. The loader gets the plain username and password, not the encoded form
	 * that sendCmd uses.
	 */
	public Bitmap getSnapshot(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		
		int iScaleDown = getScaleState().getScaleDown(bIsVisible);
		
		String strUrl = m_strUrlRoot + EncodingUtils.decodeVar(URL_PATH_IMAGE);
		Bitmap bmp = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), iScaleDown);		
		return bmp;
	}
	
	// DES-encrypts the first 8 bytes of the value and returns them as lowercase hex
	String encodeUserPass(String str) {
		String strEncodedUserPass = null;
		// A null credential is treated as empty so the copy below always has a string to read.
		if (str == null){
			str = "";
		}
		try {
			byte [] bufSecret = "WebLogin".getBytes();
			SecretKey keySpec = new SecretKeySpec(bufSecret, 0, 8, "DES");

			Cipher cipher = Cipher.getInstance("DES/ECB/NoPadding");
			cipher.init(Cipher.ENCRYPT_MODE, keySpec);
			// DES/ECB/NoPadding takes only whole 8-byte blocks, so the value is zero-filled to
			// exactly 8 bytes. For example, "admin" fills 5 bytes and leaves 3 zeros, and longer
			// values are cut to their first 8.
			byte [] bufUserPass = new byte[8];
			Arrays.fill(bufUserPass,(byte) 0);
			// Limiting by character count keeps the copy in bounds, since getBytes yields at least
			// one byte per character.
			int inputLen = Math.min(8,str.length());
			System.arraycopy(str.getBytes(),0,bufUserPass,0,inputLen);
			// One 8-byte block without padding gives an output size of 8, so the hex string below
			// is 16 characters.
			int outputLen = cipher.getOutputSize(bufUserPass.length);
			byte [] resultEmcryption = new byte[outputLen];

			int ctLength = cipher.update(bufUserPass, 0, bufUserPass.length, resultEmcryption, 0);
			// doFinal writes after the bytes that update produced; with a full block and no
			// padding it adds nothing more.
			cipher.doFinal(resultEmcryption, ctLength);

			strEncodedUserPass = HexUtils.bytesToHexStr(resultEmcryption, 0, resultEmcryption.length, false).toLowerCase();

		} catch(Exception ex) {}
		// Any failure in key setup or encryption leaves the result null.
		return strEncodedUserPass;
	}
	
	/**
	 * Credentials travel only inside the envelope: the post passes null user and password and uses
	 * a 15-second timeout (15*1000 ms).
	 */
	boolean sendCmd(String strPath, String strBody) {
		boolean bIsSuccess = false;
		
		String strUsername = encodeUserPass(getUsername());
		String strPassword = encodeUserPass(getPassword());
		String strPost = String.format(CMD_SOAP, strUsername,strPassword,strBody);
		WebCamUtils.postWebCamTextManual(m_strUrlRoot+strPath, null, null, 15*1000, strPost);
		// response is not checked
		bIsSuccess = true;
		return bIsSuccess; 
	}

	@Override
	public boolean gotoPreset(int iPreset) {
		// The preset number is inserted as a decimal integer, so 3 gives <preset>3</preset>.
		// Recall and set share the /PresetList path and differ in the cmd word and the flag
		// element.
		String strBody = String.format("<xml><cmd>callpreset</cmd><preset>%1$d</preset></xml>", iPreset );
		return sendCmd("/PresetList",strBody);
	}

	@Override
	public boolean setPreset(int iPreset) {
		String strBody = String.format("<xml><cmd>setpreset</cmd><preset>%1$d</preset><flag>1</flag></xml>", iPreset );
		return sendCmd("/PresetList",strBody);
	}

	@Override
	public boolean panKeyDown(PanDirection pan) {
		boolean bIsSuccess = false;
		String strCmd = null;
		// Only the four named directions map to a command; any other value leaves strCmd null, so
		// nothing is posted and false is returned.
		switch (pan) {
		case Left: strCmd = "left"; break;
		case Right: strCmd = "right"; break;
		case Up: strCmd = "up"; break;
		case Down: strCmd = "down"; break;
		}
		if (strCmd != null) {
			// Pan and tilt speeds are fixed at 5 for every direction.
			String strBody = String.format("<xml><cmd>%1$s</cmd><panspeed>5</panspeed><tiltspeed>5</tiltspeed></xml>", strCmd );
			bIsSuccess = sendCmd("/setPTZCmd",strBody);
		}
		return bIsSuccess;
	}

	@Override
	public boolean panKeyUp(PanDirection pan) {
		// The direction is ignored: one stop command ends whatever movement is running.
		String strBody = "<xml><cmd>stop</cmd></xml>";
		return sendCmd("/setPTZCmd",strBody);
	}

	@Override
	public boolean zoomKeyDown(CameraInterface.ZOOM zoom) {
		boolean bIsSuccess = false;
		String strCmd = null;
		switch (zoom) {
		// IN maps to the tele end of the zoom and OUT to the wide end.
		case IN: strCmd = "zoomtele"; break;
		case OUT: strCmd = "zoomwide"; break;
		}
		if (strCmd != null) {
			String strBody = String.format("<xml><cmd>%1$s</cmd></xml>", strCmd );
			bIsSuccess = sendCmd("/setPTZCmd",strBody);
		}
		return bIsSuccess;
	}

	@Override
	public boolean zoomKeyUp(CameraInterface.ZOOM zoom) {
		String strBody = "<xml><cmd>stop</cmd></xml>";
		return sendCmd("/setPTZCmd",strBody);
	}
	
	/**
	 * Button indexes passed to getExtraButtonLabel resolve against this array, so its order sets
	 * which label each extra button shows.
	 */
	static final ExtraButtons.EXTRA_LABEL [] g_extraLabels = {
			ExtraButtons.EXTRA_LABEL.FOCUS_DECR,
			ExtraButtons.EXTRA_LABEL.FOCUS_INCR,
			ExtraButtons.EXTRA_LABEL.IRIS_DECR,
			ExtraButtons.EXTRA_LABEL.IRIS_INCR,
	};
	int _iHasRtsp = -1;

	@Override
	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int buttonIndex) {
		return ExtraButtons.getExtraButtonLabel(g_extraLabels,buttonIndex);
	}

	@Override
	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL extra) {
		boolean bIsSuccess = false;
		String strCmd = null;
		// FOCUS_DECR sends the far command and FOCUS_INCR the near one; any other label leaves
		// strCmd null and returns false without posting.
		switch (extra) {
		case FOCUS_DECR: strCmd = "FocusFarAutoOff"; break;
		case FOCUS_INCR: strCmd = "FocusNearAutoOff"; break;
		case IRIS_DECR: strCmd = "IrisCloseAutoOff"; break;
		case IRIS_INCR: strCmd = "IrisOpenAutoOff"; break;
		}
		if (strCmd != null) {
			String strBody = String.format("<xml><cmd>%1$s</cmd></xml>", strCmd );
			bIsSuccess = sendCmd("/setPTZCmd",strBody);
		}
		return bIsSuccess;
	}

	@Override
	public boolean extraButtonKeyUp(ExtraButtons.EXTRA_LABEL extra) {
		// Like the pan and zoom releases, any extra button release posts the same stop body.
		String strBody = "<xml><cmd>stop</cmd></xml>";
		return sendCmd("/setPTZCmd",strBody);
	}
	
}
