package com.obmetra.webcamdrivers.cameras;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.jsputils.ApacheHttpCompat.Header;
import com.obmetra.jsputils.EncodingUtils;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.WebCamUtils;

import java.util.List;

public class CameraUtils {
/**
 * Each value selects which page is fetched and how preset names are parsed from it.
 */
public static enum PRESETNAMES_TYPE { LEFTMAIN_VSPX, LEFTMAIN_PZ_VSPX, MAIN_HTML, CAMERA_LEFT_ASP, PUBINFO_CGI, LEFTMAIN_HTML, ABELCAM_INDEX_HTML, LIVEVIEW_CGI_XML, PTZ_DLINK_JS, MAIN_VSPX }
public static enum PRESETNAME_TYPE { CAMCTRL_C0_PRESET }

/**
 * Fix a url root value.
 * 
 * Remove any trailing slash, add 'http://' if missing and strip line breaks.
 * 
 * @param strUrlRoot
 * @return
 */
public static String fixUrlRoot(String strUrlRoot) {
	// A null input returns null. Only one trailing slash is removed.
	if ( strUrlRoot == null )
		return null;
	if ( strUrlRoot.endsWith("/") )
		strUrlRoot = strUrlRoot.substring(0, strUrlRoot.length() - 1);
	// A value that is empty or blank gets no scheme. The "http" test also lets "https" through
	// unchanged.
	if ( strUrlRoot.trim().length() > 0 && !strUrlRoot.startsWith("http") && !strUrlRoot.contains("://") )
		strUrlRoot = "http://" + strUrlRoot;
	strUrlRoot = strUrlRoot.replaceAll("[\r\n]", "");
	return strUrlRoot;
}

/**
 * Given an integer string, decrement the value of it by one. 
 * E.g. given value "1" this would return "0".
 * 
 * @param strNumber
 * @return
 */
public static String decrementInteger(String strNumber) {
	// Example: "3" gives "2".
	int iChannel = StringUtils.toint(strNumber, 1) - 1;
	String strChannel = Integer.toString(iChannel);
	return strChannel;
}

/**
 * Invert the pan direction.
 * 
 * @param panDirection
 * @return
 */
public static PanDirection invertPan(PanDirection panDirection) {
	// Up, Down and other values pass through unchanged.
	switch ( panDirection ) {
	case Left:
		panDirection = PanDirection.Right;
		break;
	case Right:
		panDirection = PanDirection.Left;
		break;
	default:
		break;
	}
	return panDirection;
}

/**
 * Invert the tilt direction.
 * 
 * @param panDirection
 * @return
 */
public static PanDirection invertTilt(PanDirection panDirection) {
	switch ( panDirection ) {
	case Up:
		panDirection = PanDirection.Down;
		break;
	case Down:
		panDirection = PanDirection.Up;
		break;
	default:
		break;
	}
	return panDirection;
}

/**
 * Invert the zoom direction.
 * 
 * @param zoomInOut
 * @return
 */
public static CameraInterface.ZOOM invertZoom(CameraInterface.ZOOM zoomInOut) {
	// Values other than IN and OUT pass through unchanged.
	switch ( zoomInOut ) {
	case IN:
		zoomInOut = CameraInterface.ZOOM.OUT;
		break;
	case OUT:
		zoomInOut = CameraInterface.ZOOM.IN;
		break;
	default:
		break;
	}
	return zoomInOut;
}

/**
 * Turns a pan into a tilt and a tilt into a pan. Any other direction is returned unchanged.
 */
public static PanDirection swapPanTiltAxis(int iNumPresets, PanDirection panTiltDirection) {
	switch ( panTiltDirection ) {
	case Left:
		// The sign of iNumPresets picks the direction of rotation. A positive value maps Left to
		// Up. Zero or a negative value maps Left to Down.
		if ( iNumPresets > 0 )
			panTiltDirection = PanDirection.Up;
		else
			panTiltDirection = PanDirection.Down;
		break;
	case Right:
		if ( iNumPresets > 0 )
			panTiltDirection = PanDirection.Down;
		else
			panTiltDirection = PanDirection.Up;
		break;
	case Up:
		if ( iNumPresets > 0 )
			panTiltDirection = PanDirection.Right;
		else
			panTiltDirection = PanDirection.Left;
		break;
	case Down:
		if ( iNumPresets > 0 )
			panTiltDirection = PanDirection.Left;
		else
			panTiltDirection = PanDirection.Right;
		break;
	default:
		break;
	}
	return panTiltDirection;
}

public static void disconnect(CameraInterface cinterface, boolean bStopAudio, boolean bStopVideo) {
	if ( cinterface != null ) {
		// The stop request is sent before audio and video are shut down. Each shutdown call has
		// its own catch, so one failure does not skip the rest.
		cinterface.unsynchronizedInterruptToStop(0);
		if ( bStopAudio ) {
			try { cinterface.turnMicrophoneOff(); } catch ( Exception e ) {}
			try { cinterface.turnSpeakerOff(); } catch ( Exception e ) {}
		}
		if ( bStopVideo ) {
			try { cinterface.lostFocus(); } catch ( Exception e ) {}
		}
	}
}

/**
 * Logs out camera. You need to reconnect to use camera again so this is typically
 *    done from onDestroy.
 * Calls unsynchronizedInterruptToStop(1) then disconnect and then CameraInterface.logout.
 * @param cinterface
 */
public static void logout(CameraInterface cinterface) {
	if ( cinterface != null ) {
		// Level 1 is sent first. disconnect then sends level 0 before logout is called.
		cinterface.unsynchronizedInterruptToStop(1);
		disconnect(cinterface, true, true);
		try { cinterface.logout(); } catch ( Exception e ) {}
	}
}

/**
 * Discards camera interface and sources used. You need to create another to use
 *    camera. Nothing else is allowed on camera for this instance after calling
 *    this.
 * Calls unsynchronizedInterruptToStop(2) then CameraInterface.discard.
 * @param cinterface
 */
public static void discard(CameraInterface cinterface) {
	if ( cinterface != null ) {
		cinterface.unsynchronizedInterruptToStop(2);
		try { cinterface.discard(); } catch ( Exception e ) {}
	}
}

public static String[] getPresetNames(String strUrlRoot, String strUsername, String strPassword, CameraUtils.PRESETNAMES_TYPE presetNamesType, int iChannel) {
	String[] _presetNames = null;
	
	if ( presetNamesType == CameraUtils.PRESETNAMES_TYPE.LEFTMAIN_VSPX || presetNamesType == CameraUtils.PRESETNAMES_TYPE.LEFTMAIN_PZ_VSPX ) {
		String strUrl = strUrlRoot + ( presetNamesType == CameraUtils.PRESETNAMES_TYPE.LEFTMAIN_VSPX ? "/leftmain.vspx" : "/leftmain_pz.vspx" );
		String text = WebCamUtils.loadWebCamTextManual(strUrl, strUsername, strPassword, 15000);
		if ( text != null ) {
			// The array always has 20 slots. Slots with no name stay null. The result is null only
			// when the page could not be loaded or the type matches no branch.
			_presetNames = new String[20];
			int i = 0;
			int iStart = text.indexOf(("Select One"));
			if ( iStart > 0 ) {
				int iEnd = text.indexOf("</SELECT>", iStart);
				text = text.substring(iStart, iEnd); // this cuts out the rest of the html to make following quicker
				iStart = 0;
				for ( ; ; ) {
					iStart = text.indexOf("<option>", iStart);
					// Index 0 is the "Select One" marker itself, so any real option is found at a
					// position above 0. Each name must end at a newline.
					if ( iStart > 0 && i < _presetNames.length ) {
						iStart += "<option>".length();
						int iEnd2 = text.indexOf('\n', iStart);
						String strName = text.substring(iStart, iEnd2).trim();
						strName = EncodingUtils.urlEncode(strName);
		  	    		// Only this branch and getPresetName swap "+" for "%20". The html branches
		  	    		// below keep the encoder's own output.
		  	    		strName = strName.replace("+", "%20"); // encode spaces as %20 instead of plus signs
		  	    		_presetNames[i] = strName;
		  	    		i++;
					}
					else {
						break;
					}
				}
			}
		}
	}
	else if ( presetNamesType == CameraUtils.PRESETNAMES_TYPE.MAIN_HTML || presetNamesType == CameraUtils.PRESETNAMES_TYPE.LEFTMAIN_HTML || presetNamesType == CameraUtils.PRESETNAMES_TYPE.MAIN_VSPX ) {
		String strUrl = strUrlRoot + 
			(	presetNamesType == CameraUtils.PRESETNAMES_TYPE.MAIN_HTML ? 
					"/main.html" : "/leftmain.html"  );
		// iChannel is zero-based here, but the page takes it one-based. Example: channel 0
		// requests cam=1.
		if ( presetNamesType == CameraUtils.PRESETNAMES_TYPE.MAIN_VSPX )
			strUrl = strUrlRoot + 
				String.format("/main.vspx?cam=%1$d", iChannel + 1);
		String text = WebCamUtils.loadWebCamTextManual(strUrl, strUsername, strPassword, 15000);
		if ( text != null ) {
			_presetNames = new String[20];
			int i = 0;
			int iStart = text.indexOf(("Select one"));
			if ( iStart > 0 ) {
				int iEnd = text.indexOf("</select>", iStart);
				text = text.substring(iStart, iEnd); // this cuts out the rest of the html to make following faster
				iStart = 0;
				for ( ; ; ) {
					iStart = text.indexOf("<option", iStart);
					if ( iStart > 0 && i < _presetNames.length ) {
						iStart += "<option".length();
						iStart = text.indexOf('>', iStart) + 1;
						int iEnd2 = text.indexOf('\n', iStart);
						String strName = text.substring(iStart, iEnd2).trim();
		  	    		strName = EncodingUtils.urlEncode(strName);
		  	    		_presetNames[i] = strName;
		  	    		i++;
					}
					else {
						break;
					}
				}
			}
		}
	}
	else if ( presetNamesType == CameraUtils.PRESETNAMES_TYPE.CAMERA_LEFT_ASP ) {
		String strUrl = strUrlRoot + "/camera_left.asp";
		String text = WebCamUtils.loadWebCamTextManual(strUrl, strUsername, strPassword, 15000);
		if ( text != null ) {
			_presetNames = new String[20];
			int i = 0;
			int iStart = text.indexOf(("--------------------"));
			if ( iStart > 0 ) {
				int iEnd = text.indexOf("</SELECT>", iStart);
				text = text.substring(iStart, iEnd); // this cuts out the rest of the html to make following faster
				iStart = 0;
				for ( ; ; ) {
					iStart = text.indexOf("<option", iStart);
					if ( iStart > 0 && i < _presetNames.length ) {
						iStart += "<option".length();
						iStart = text.indexOf('>', iStart) + 1; // skip past the closing '>' of the option tag
						int iEnd2 = text.indexOf('<', iStart);
						String strName = text.substring(iStart, iEnd2).trim();
		  	    		// Names from this page are stored as read, without url encoding, unlike
		  	    		// most other branches.
		  	    		_presetNames[i] = strName;
		  	    		i++;
					}
					else {
						break;
					}
				}
			}
		}
		
	}
	else if ( presetNamesType == CameraUtils.PRESETNAMES_TYPE.PUBINFO_CGI ) {
		String strUrl = strUrlRoot + "/cgi-bin/pubinfo.cgi";
		String text = WebCamUtils.loadWebCamTextManual(strUrl, strUsername, strPassword, 15000);
		if ( text != null ) {
			_presetNames = new String[20];
			int iStart = 0;
			int i;
			// Names must appear in index order, because each search starts where the last one
			// ended. Reading stops at the first gap, and at most 10 slots are filled.
			for ( i = 0; i < 10; i++ ) {
	            String strSearchFor = "camctrl_presetname_" + i + "=\"";
				iStart = text.indexOf(strSearchFor, iStart);
				if ( iStart < 0 )
					break;
				iStart += strSearchFor.length();
				int iEnd = text.indexOf('"', iStart);
				String strName = text.substring(iStart, iEnd);
	    		strName = EncodingUtils.urlEncode(strName);
	    		_presetNames[i] = strName;
			}
		}
	}
	else if ( presetNamesType == CameraUtils.PRESETNAMES_TYPE.ABELCAM_INDEX_HTML ) {
		String strUrl = strUrlRoot + "/java/index.html?cam=0";
		String text = WebCamUtils.loadWebCamTextManual(strUrl, strUsername, strPassword, 15000);
		if ( text != null ) {
			_presetNames = new String[20];
			int iStart = 0;
			int i;
			for ( i = 0; i < 10; i++ ) {
	            String strSearchFor = "\"/pos-";
				iStart = text.indexOf(strSearchFor, iStart);
				if ( iStart < 0 )
					break;
				iStart += strSearchFor.length();
				int iEnd = text.indexOf('"', iStart);
				String strName = text.substring(iStart, iEnd);
	    		_presetNames[i] = strName;
			}
		}
	}
	else if ( presetNamesType == CameraUtils.PRESETNAMES_TYPE.LIVEVIEW_CGI_XML ) {
		String strUrl = strUrlRoot + "/eng/liveView.cgi";
		String text = WebCamUtils.loadWebCamTextManual(strUrl, strUsername, strPassword, 15000);
		if ( text != null ) {
			_presetNames = new String[20];
			int iStart = 0;
			int i;
			for ( i = 0; i < 10; i++ ) {
	            String strSearchFor = "<presetName>";
				iStart = text.indexOf(strSearchFor, iStart);
				if ( iStart < 0 )
					break;
				iStart += strSearchFor.length();
				int iEnd = text.indexOf("</", iStart);
				String strName = text.substring(iStart, iEnd);
	    		strName = EncodingUtils.urlEncode(strName);
	    		_presetNames[i] = strName;
			}
		}
	}
	else if ( presetNamesType == CameraUtils.PRESETNAMES_TYPE.PTZ_DLINK_JS ) {
		String strUrl = strUrlRoot + "/ptz_dlink.js";
		String text = WebCamUtils.loadWebCamTextManual(strUrl, strUsername, strPassword, 15000);
		if ( text != null ) {
			_presetNames = new String[20];
			int iStart = 0;
			int i;
			for ( i = 0; i < 10; i++ ) {
	            // Tokens on this page are one-based. Example: slot 0 is read from ";1-".
	            String strSearchFor = ";" + (i+1) + "-";
				iStart = text.indexOf(strSearchFor, iStart);
				if ( iStart < 0 )
					break;
				iStart += strSearchFor.length();
				int iEnd = text.indexOf(';', iStart);
				String strName = text.substring(iStart, iEnd);
	    		_presetNames[i] = strName;
			}
		}
	}
	
	return _presetNames;
}
public static String[] getPresetNames(String strUrlRoot, String strUsername, String strPassword, CameraUtils.PRESETNAMES_TYPE presetNamesType) {
	return getPresetNames(strUrlRoot, strUsername, strPassword, presetNamesType, 0);
}

public static String getPresetName(String strUrlRoot, String strUsername, String strPassword, CameraUtils.PRESETNAME_TYPE presetNameType, int iPos) {
	String strName = null;

	// iPos is one-based, and the parameter index is zero-based. Example: iPos 3 reads
	// camctrl_c0_preset_i2_name.
	String strUrl = strUrlRoot + "/cgi-bin/viewer/getparam.cgi?camctrl_c0_preset_i" + (iPos-1) + "_name";
	String text = WebCamUtils.loadWebCamTextManual(strUrl, strUsername, strPassword, 15000);
	if ( text != null ) {
		int iStart = text.indexOf('\'');
		// The name is the text between the first two single quotes. If it is empty, or the quote
		// is at index 0, the result is null.
		if ( iStart > 0 ) {
			iStart++;
			int iEnd = text.indexOf('\'', iStart);
			if ( iEnd > iStart ) { 
  	    		strName = text.substring(iStart, iEnd);
  	    		strName = EncodingUtils.urlEncode(strName);
  	    		strName = strName.replace("+", "%20"); // encode spaces as %20 instead of plus signs
			}
		}
	}
	
	return strName;
}

public static byte[] getEndMarkerFromContentType(String strContentType, byte[] byteEndMarkerDefault) {
	byte[] byteEndMarker = byteEndMarkerDefault;

	if ( strContentType != null ) {
		// The code treats the returned index as the first character after "dary=". An index of 0
		// or less leaves the default marker in place.
		int iFindIndex = StringUtils.indexOf(strContentType, "dary=", 0, true);
		if ( iFindIndex > 0 ) {
    		if ( strContentType.charAt(iFindIndex) == '"' ) { // handle quotes, e.g. boundary="---------myboundary---------"
    			iFindIndex++;
    		}
    		int iMaxLen = Math.min(iFindIndex + 4, strContentType.length());
    		if ( iFindIndex + 2 < iMaxLen ) {
    			char c = strContentType.charAt(iFindIndex + 2);
    			if ( c == '"' || c == ';' || c == '\r' ) {
    				iMaxLen = iFindIndex + 2;
    			}
    			else {
    				if ( iFindIndex + 3 < iMaxLen ) {
       	    			char c2 = strContentType.charAt(iFindIndex + 3);
    					if ( c2 == '"' || c2 == ';' || c2 == '\r' ) {
        					iMaxLen = iFindIndex + 3;
    					}
    				}
    			}
    		}
			// Takes at most 4 characters of the boundary, cut short at a quote, ';' or '\r' found
			// at offset 2 or 3. Example: boundary=ab;x gives "ab", padded to "--ab".
			String strBoundary = strContentType.substring(iFindIndex, iMaxLen);
			// A value shorter than 2 characters keeps the default marker.
			if ( strBoundary.length() >= 2 ) {
				if ( strBoundary.length() != 4 ) {
					// pad short boundaries with leading '-' up to 4 chars
					if ( strBoundary.length() == 3 )
						strBoundary = "-" + strBoundary;
					else if ( strBoundary.length() == 2 )
						strBoundary = "--" + strBoundary;
				}
				byteEndMarker = strBoundary.getBytes();
			}
		}
	}
	
	return byteEndMarker;
}

public static byte[] getEndMarkerFromHeader(Header header, byte[] byteEndMarkerDefault) {
	byte[] byteEndMarker = byteEndMarkerDefault;

	if ( header != null ) {
		// A null header returns the default marker.
		String strContentType = header.getValue();
		byteEndMarker = getEndMarkerFromContentType(strContentType, byteEndMarkerDefault);
	}
	
	return byteEndMarker;
}

public static byte[] getEndMarkerFromHeaders(List<Header> listHeaders, byte[] byteEndMarkerDefault) {
	byte[] byteEndMarker = byteEndMarkerDefault;
	for ( Header header : listHeaders ) {
		// Only the first Content-Type header, matched without regard to case, is used. listHeaders
		// must not be null.
		if ( "Content-Type".equalsIgnoreCase(header.getName()) ) {
			String strContentType = header.getValue();
			byteEndMarker = getEndMarkerFromContentType(strContentType, byteEndMarkerDefault);
			break;
		}
	}
	return byteEndMarker;
}

/**
 * Returns true if the camera make/model denotes a generic URL camera.
 * 
 * @param strCameraMakeModel
 * @return
 */
public static boolean isGenericUrl(String strCameraMakeModel) {
	// The spaces around the word mean it must stand between other words in the make/model text. A
	// null argument throws.
	boolean bGeneric = strCameraMakeModel.contains(" Generic ");
	return bGeneric;
}

/**
 * If value has a comma we interpret it as channel,stream. 
 * Returns channel and sets stream using Ptr<Integer> parameter.
 * 
 * @param strLinkOrUrlOrCsv string with csv containing channel,stream
 * @param iStreamRet
 */
public static int getChannelAndStream(final String strLinkOrUrlOrCsv, Ptr<Integer> iStreamRet, int iDefaultChannel, int iDefaultStream) {
	int iChannelRet = iDefaultChannel;
	int iStream = iDefaultStream;
	// Example: "2,3" gives channel 2 and stream 3. "5" gives channel 5 and the default stream. An
	// empty or null string gives both defaults.
	if ( !StringUtils.isEmpty(strLinkOrUrlOrCsv) ) {
		String[] parts = strLinkOrUrlOrCsv.split(",");
		if ( parts != null ) {
			iChannelRet = StringUtils.toint(parts[0], iDefaultChannel);
			if ( parts.length > 1 ) {
				String strStream = parts[1];
				iStream = StringUtils.toint(strStream, iDefaultStream);
			}
		}
	}
	// The stream is always written when iStreamRet is given, even when it is the default.
	if ( iStreamRet != null ) {
		iStreamRet.set( iStream );
	}
	return iChannelRet;
}

public static int getChannelAndStream(final String strLinkOrConnName, Ptr<Integer> iStreamRet) {
	return getChannelAndStream(strLinkOrConnName, iStreamRet, 1, 1);
}

/**
 * Apply image options to the bitmap: remove lower half, deinterlace, and rotate or mirror if needed.
 * 
 * @param cinterface
 * @param bitmap
 * @return
 */
public static Bitmap performImageOptions(CameraInterface cinterface, Bitmap bitmap) {
	// only process the bitmap if it differs from the last cached bitmap for this camera
	Boolean bDifferent = null;
	if ( cinterface.isOptionSet(64L) ) { // remove bottom half of frame
		// bDifferent is worked out at most once per call, by reference against the last cached
		// bitmap for this url root. If the frame is the same object, every later step is skipped
		// as well, so a frame is never processed twice.
		Boolean bNewDifferent = ( bDifferent != null ) ? bDifferent : ( bitmap != LastBitmapCache.getLastBitmap(cinterface.getUrlRoot()) );
		bDifferent = bNewDifferent;
		if ( bNewDifferent ) { 
			bitmap = WebCamUtils.removeBottomHalfOfFrame(bitmap, bitmap.getConfig() != Bitmap.Config.RGB_565/*bCpuScalePreferJavaOverNative*/);
		}
	}
	// Runs after the bottom-half removal on purpose, because cutting the height changes the ratio.
	// Example: 640x480 becomes 640x240, and since 240*2 = 480 < 640 the frame now counts as
	// possibly interlaced.
	if ( bitmap.getHeight() * 2 < bitmap.getWidth() ) { // check for possible interlace, height less than half the width
		if ( cinterface.needsPossibleDeinterlace() ) {
			if ( bDifferent == null ) {
				bDifferent = ( bitmap != LastBitmapCache.getLastBitmap(cinterface.getUrlRoot()) );
			}
			if ( bDifferent ) {
				if ( bitmap.getWidth() <= 640 ) { // scale up vertically if width is small
					bitmap = WebCamUtils.deinterlaceByScalingUpVertically(bitmap, bitmap.getConfig() != Bitmap.Config.RGB_565/*bCpuScalePreferJavaOverNative*/);
				}
				else { // wide frame so scale down horizontally
					bitmap = WebCamUtils.deinterlaceByScalingDownHorizontally(bitmap, bitmap.getConfig() != Bitmap.Config.RGB_565/*bCpuScalePreferJavaOverNative*/);
				}
			}
		}
	}
	if ( cinterface.isOptionSet(772L) ) { // rotate/mirror options
		Boolean bNewDifferent = ( bDifferent != null ) ? bDifferent : ( bitmap != LastBitmapCache.getLastBitmap(cinterface.getUrlRoot()) );
		bDifferent = bNewDifferent;
		if ( bNewDifferent ) { 
			bitmap = cinterface.getRotateMirror().rotateAndMirror(bitmap, bitmap.getConfig() != Bitmap.Config.RGB_565/*bCpuScalePreferJavaOverNative*/); 
		}
	}
	return bitmap;
}

/**
 * If the frame looks interlaced (height less than half the width), deinterlace it.
 * 
 * @param bitmap
 * @return
 */
public static Bitmap deinterlaceIfNeeded(Bitmap bitmap) {
	// Unlike performImageOptions, this step skips both the needsPossibleDeinterlace check and the
	// cache check.
	if ( bitmap.getHeight() * 2 < bitmap.getWidth() ) { // check for possible interlace, height less than half the width
		if ( bitmap.getWidth() <= 640 ) { // scale up vertically if width is small
			bitmap = WebCamUtils.deinterlaceByScalingUpVertically(bitmap, bitmap.getConfig() != Bitmap.Config.RGB_565/*bCpuScalePreferJavaOverNative*/);
		}
		else { // wide frame so scale down horizontally
			bitmap = WebCamUtils.deinterlaceByScalingDownHorizontally(bitmap, bitmap.getConfig() != Bitmap.Config.RGB_565/*bCpuScalePreferJavaOverNative*/);
		}
	}
	return bitmap;
}

/**
 * Resize image to cap it when it is bigger than the screen size in both directions.
 * 
 * @param bmpImage bmp to scale if it needs to be or null if passed null
 * @param screenWidth screen width
 * @param screenHeight screen height
 * @return bmpImage scaled as needed or passed through if null
 */
public static Bitmap capImageSize(Bitmap bmpImage, int screenWidth, int screenHeight, boolean bBilinearInterpolation) {
	Bitmap bmpToDisplay = bmpImage;
	if ( bmpImage != null ) {
		// Only scales when both sides exceed the screen. The larger factor keeps the screen
		// covered. Example: 1920x1080 on 1280x800 gives factors 0.667 and 0.741, so the result is
		// 1422x800.
		if ( bmpImage.getWidth() > screenWidth && bmpImage.getHeight() > screenHeight ) {
			float fScaleX = (float)screenWidth / bmpImage.getWidth();
			float fScaleY = (float)screenHeight / bmpImage.getHeight();

			// use the larger scale factor so the image still covers the screen in both directions
			float fScale;
			if ( fScaleX > fScaleY ) 
				fScale = fScaleX;
			else
				fScale = fScaleY;
		
			int iScaleX = (int)(bmpImage.getWidth() * fScale);
			int iScaleY = (int)(bmpImage.getHeight() * fScale);

			try { 
				bmpToDisplay = Bitmap.createScaledBitmap(bmpImage, iScaleX, iScaleY, bBilinearInterpolation);
			}
			catch ( Exception e ) {
				// On failure the unscaled bitmap is returned.
				Log.e(CameraUtils.class.getSimpleName(), "capImageSize failed", e);
			}
		}
	}
	return bmpToDisplay;
}
public static Bitmap capImageSize(Bitmap bmpImage, int screenWidth, int screenHeight) {
	return capImageSize(bmpImage, screenWidth, screenHeight, false);
}

public static boolean hasExtraButton(CameraInterface cinterface, ExtraButtons.EXTRA_LABEL labelFind) {
	if ( cinterface != null && labelFind != null ) {
		// Checks button slots 0 to 9, plus one level of list entries under each list button.
		for ( int iButton = 0; iButton < 10; iButton++ ) {
			ExtraButtons.EXTRA_LABEL labelButton = cinterface.getExtraButtonLabel(iButton);
			if ( labelFind.equals(labelButton) ) {
				return true;
			}
			if ( labelButton.isList() ) {
				for ( ExtraButtons.EXTRA_LABEL label : cinterface.getExtraButtonList(labelButton.getLabel()) ) {
					if ( labelFind.equals(label) ) {
						return true;
					}
				}
			}
		}
	}
	return false;
}

/**
 * Returns the url of a QR code image encoding the given link. 
 * 
 * @param strIpCamUriLink
 * @return
 */
public static String getQrCodeImageUrl(String strIpCamUriLink) {
	String strQRCodeImageUrl = null;
	if ( strIpCamUriLink != null ) {
		// The link is encoded so that its own '&' and '=' characters stay inside the chl
		// parameter.
		String strIpCamUriLinkEncoded = EncodingUtils.urlEncode(strIpCamUriLink);
		strQRCodeImageUrl = "http://zxing.org/w/chart?cht=qr&chs=350x350&chld=L&choe=UTF-8&chl=" + strIpCamUriLinkEncoded;
	}
	return strQRCodeImageUrl;
}

}
