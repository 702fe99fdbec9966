/*
 * Talks to an ONVIF network camera with SOAP 1.2 posts to fetch still images from a media-service
 * snapshot URI and to drive pan, tilt, zoom, presets and a relay output. Every request body is
 * wrapped by getSoapEnvelope, which adds a WS-Security UsernameToken digest when a username is
 * set, and is posted with the shared SOAP content-type header. Discovery is lazy and cached in
 * instance fields in a fixed order: getDeviceInformation decides whether the device answers ONVIF
 * at all, getDeviceCapConfig finds the media and PTZ service paths and PTZ ranges, getProfiles
 * lists the media profiles, and getProfileIndex picks one. Replies are scanned as text with
 * substring searches rather than parsed as XML, and a command counts as done when the expected
 * response element name appears in the reply.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.common.Tuple;
import com.obmetra.jsputils.ApacheHttpCompat.Header;
import com.obmetra.jsputils.EncodingUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.PanDirection;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Inherits m_strUrlRoot, m_strCamInstance, the credentials and getScaleState from the shared
 * camera stub; every request URL here is built on m_strUrlRoot, so the configured host and port
 * are used even when the device reports other addresses.
 */
public class CameraOnvif extends CameraInterface.Stub {

	static final String TAG = CameraOnvif.class.getSimpleName();
	
	public static final String CAMERA_ONVIF_CAMERA = " ONVIF Camera";
	public static final String CAMERA_ONVIF_CAMERA2 = "ONVIF Camera";

	/**
	 * Every entry maps to the same camera name constant, so all listed models are served by this
	 * one driver.
	 */
	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() {
		return new CameraProviderInterface.CompatibleMakeModel[] { new CameraProviderInterface.CompatibleMakeModel("Uniview", "Uniview IPC342E-DLVIR-IN", CAMERA_ONVIF_CAMERA)
		, new CameraProviderInterface.CompatibleMakeModel("Sricam", "Sricam SP006/SP009/SP012", CAMERA_ONVIF_CAMERA)
		, new CameraProviderInterface.CompatibleMakeModel("Escam", "Escam QF500/502/QF510", CAMERA_ONVIF_CAMERA)
		, new CameraProviderInterface.CompatibleMakeModel("Xiaomi", "Xiaomi Xiaoyi Camera", CAMERA_ONVIF_CAMERA)
		, new CameraProviderInterface.CompatibleMakeModel("Sunba", "Sunba 805-DG20X", CAMERA_ONVIF_CAMERA)
		, new CameraProviderInterface.CompatibleMakeModel("BlitzWolf", "BlitzWolf BW-SIC1", CAMERA_ONVIF_CAMERA)
		, new CameraProviderInterface.CompatibleMakeModel("Secuplug+", "Secuplug+ 601-D20XB", CAMERA_ONVIF_CAMERA)
		};
	}
	
	/**
	 * Device-service path used for device-level calls (information, capabilities, relays, PTZ
	 * nodes) and as the media path when capabilities name none.
	 */
	static final String URL_PATH_ONVIF = "/onvif/device_service";
	/**
	 * Used when no username is configured: the header is left empty and only %1$s, the body, is
	 * filled.
	 */
	static final String SOAP_ENVELOPE_NO_USERPASS = "<v:Envelope xmlns:i=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:d=\"http://www.w3.org/2001/XMLSchema\"" +
			" xmlns:c=\"http://www.w3.org/2003/05/soap-encoding\" xmlns:v=\"http://www.w3.org/2003/05/soap-envelope\">" +
			"<v:Header></v:Header><v:Body>%1$s</v:Body></v:Envelope>";
	/**
	 * Arguments in order: username, Base64 password digest, Base64 nonce, creation time, body;
	 * getSoapEnvelope computes the digest from the same nonce and time it writes here.
	 */
	static final String SOAP_ENVELOPE = "<v:Envelope xmlns:i=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:d=\"http://www.w3.org/2001/XMLSchema\"" +
			" xmlns:c=\"http://www.w3.org/2003/05/soap-encoding\" xmlns:v=\"http://www.w3.org/2003/05/soap-envelope\">" +
			"<v:Header>" +
			"<Security xmlns=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd\">" +
			"<UsernameToken xmlns=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd\">" +
			"<Username>%1$s</Username>" +
			"<Password Type=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-username-token-profile-1.0#PasswordDigest\">%2$s</Password>" +
			"<Nonce>%3$s</Nonce>" +
			"<Created xmlns=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd\">%4$s</Created>" +
			"</UsernameToken>" +
			"</Security>" +
			"</v:Header><v:Body>%5$s</v:Body></v:Envelope>";
	
	static final String BODY_GET_PROFILES = "<GetProfiles xmlns=\"http://www.onvif.org/ver10/media/wsdl\"/>";
	static final String BODY_GET_SNAPSHOT_URI = "<GetSnapshotUri xmlns=\"http://www.onvif.org/ver10/media/wsdl\"><ProfileToken>%1$s</ProfileToken></GetSnapshotUri>";
	static final String BODY_GET_STREAM_URI = "<GetStreamUri xmlns=\"http://www.onvif.org/ver10/media/wsdl\"><StreamSetup>" +
			"<Stream xmlns=\"http://www.onvif.org/ver10/schema\">%1$s</Stream>" +
			"<Transport xmlns=\"http://www.onvif.org/ver10/schema\"><Protocol>%2$s</Protocol></Transport></StreamSetup><ProfileToken>%3$s</ProfileToken></GetStreamUri>";
	
	static final String BODY_GET_DEVICE_INFO = "<GetDeviceInformation xmlns=\"http://www.onvif.org/ver10/device/wsdl\"/>";
	static final String BODY_GET_CAPABILITIES = "<GetCapabilities xmlns=\"http://www.onvif.org/ver10/device/wsdl\"><Category>All</Category></GetCapabilities>";
	static final String BODY_GET_NODES = "<GetNodes xmlns=\"http://www.onvif.org/ver20/ptz/wsdl\"/>";
	static final String BODY_GET_CONFIGURATIONS = "<GetConfigurations xmlns=\"http://www.onvif.org/ver10/ptz/wsdl\"/>";
	
	static final String BODY_GET_RELAY_OUTPUTS = "<GetRelayOutputs xmlns=\"http://www.onvif.org/ver10/device/wsdl\"/>";
	static final String BODY_SET_RELAY_OUTPUT = "<SetRelayOutputState xmlns=\"http://www.onvif.org/ver10/device/wsdl\"><RelayOutputToken>%1$s</RelayOutputToken><LogicalState>%2$s</LogicalState></SetRelayOutputState>";
	
	/**
	 * Relative move: %2$s and %3$s are pan and tilt steps, %4$s the zoom step, each a signed
	 * decimal string.
	 */
	static final String BODY_PTZ_RELATIVE = "<RelativeMove xmlns=\"http://www.onvif.org/ver10/ptz/wsdl\"><ProfileToken>%1$s</ProfileToken>" +
			"<Translation><PanTilt x=\"%2$s\" y=\"%3$s\"/><Zoom x=\"%4$s\"/></Translation></RelativeMove>";
	/**
	 * Continuous move: the same slots carry velocities instead of steps, and the camera keeps
	 * moving until a stop is sent.
	 */
	static final String BODY_PTZ_CONTINUOUS = "<ContinuousMove xmlns=\"http://www.onvif.org/ver10/ptz/wsdl\"><ProfileToken>%1$s</ProfileToken>" +
			"<Velocity><PanTilt x=\"%2$s\" y=\"%3$s\"/><Zoom x=\"%4$s\"/></Velocity></ContinuousMove>";
	
	/**
	 * The ver10 stop uses the element name StopRequest; internalPtzStop swaps it for Stop and
	 * resends when the reply has no StopResponse.
	 */
	static final String BODY_PTZ_STOP = "<StopRequest xmlns=\"http://www.onvif.org/ver10/ptz/wsdl\"><ProfileToken>%1$s</ProfileToken><PanTilt>true</PanTilt><Zoom>true</Zoom></StopRequest>";
	
	static final String BODY_GET_PRESETS = "<GetPresets xmlns=\"http://www.onvif.org/ver10/ptz/wsdl\"><ProfileToken>%1$s</ProfileToken></GetPresets>";
	static final String BODY_GOTO_HOME = "<GotoHomePosition xmlns=\"http://www.onvif.org/ver10/ptz/wsdl\"><ProfileToken>%1$s</ProfileToken></GotoHomePosition>";
	/**
	 * %3$s is either a full PresetToken element, which overwrites that preset, or an empty string,
	 * which asks the device to create a new one.
	 */
	static final String BODY_SET_PRESET = "<SetPreset xmlns=\"http://www.onvif.org/ver10/ptz/wsdl\"><ProfileToken>%1$s</ProfileToken><PresetName>%2$s</PresetName>%3$s</SetPreset>";
	static final String BODY_GOTO_PRESET = "<GotoPreset xmlns=\"http://www.onvif.org/ver10/ptz/wsdl\"><ProfileToken>%1$s</ProfileToken><PresetToken>%2$s</PresetToken></GotoPreset>";
	
	/**
	 * The ver20 bodies put the schema namespace on PanTilt and Zoom; panKeyDown and zoomKeyDown
	 * pick them when _bPtzVer20 is set.
	 */
	static final String BODY_PTZ_RELATIVE_VER20 = "<RelativeMove xmlns=\"http://www.onvif.org/ver20/ptz/wsdl\"><ProfileToken>%1$s</ProfileToken>" +
			"<Translation><PanTilt x=\"%2$s\" y=\"%3$s\" xmlns=\"http://www.onvif.org/ver10/schema\"/><Zoom x=\"%4$s\" xmlns=\"http://www.onvif.org/ver10/schema\"/></Translation></RelativeMove>";
	static final String BODY_PTZ_CONTINUOUS_VER20 = "<ContinuousMove xmlns=\"http://www.onvif.org/ver20/ptz/wsdl\"><ProfileToken>%1$s</ProfileToken>" +
			"<Velocity><PanTilt x=\"%2$s\" y=\"%3$s\" xmlns=\"http://www.onvif.org/ver10/schema\"/><Zoom x=\"%4$s\" xmlns=\"http://www.onvif.org/ver10/schema\"/></Velocity></ContinuousMove>";
	static final String BODY_PTZ_STOP_VER20 = "<Stop xmlns=\"http://www.onvif.org/ver20/ptz/wsdl\"><ProfileToken>%1$s</ProfileToken><PanTilt>true</PanTilt><Zoom>true</Zoom></Stop>";
	/**
	 * Stop without the PanTilt and Zoom flags, sent as a second stop after a ver20 stop has been
	 * acknowledged.
	 */
	static final String BODY_PTZ_STOP_VER20_2 = "<Stop xmlns=\"http://www.onvif.org/ver20/ptz/wsdl\"><ProfileToken>%1$s</ProfileToken></Stop>";

	/**
	 * Stored in _strSnapshotUrl as soon as a lookup starts, so a failed lookup is not repeated on
	 * every frame; getSnapshotUrl turns it into null for callers.
	 */
	static final String SENTINAL_NONE = "NONE";
	
	static final int CAPABILITIES = 33551;
	
	/**
	 * Tri-state cache: -1 not yet asked, 0 not ONVIF, 1 ONVIF; only getDeviceInformation writes it
	 * and getProfiles and getDeviceCapConfig require 1.
	 */
	int _bIsOnvif = -1;
	/**
	 * Make and model are taken from the device information reply.
	 */
	String _strMake;
	String _strModel;
	/**
	 * URL actually used for snapshots: m_strUrlRoot plus the path of the device-reported snapshot
	 * URI.
	 */
	String _strSnapshotUrl;
	/**
	 * Device-reported snapshot URI with its host replaced by the configured host but its own port
	 * kept; tried when the rebuilt URL fails.
	 */
	String _strSnapshotUrlOrig;
	int _iSnapshotPortOrig = -1;
	
	/**
	 * Freshness of _strSnapshotUrl: 0 already used, 1 just fetched, 2 must be fetched again before
	 * the next load.
	 */
	int _iSnapshotRefreshed = 0;
	/**
	 * Which snapshot route works: -1 unknown, 0 the rebuilt URL, 1 the device-reported URL, 2 the
	 * rebuilt URL refreshed before each load after a 404.
	 */
	int _iSnapshotReceived = -1;
	
	/**
	 * Cached result of getProfileIndex; -1 until the first choice is made, then reused by
	 * snapshots and PTZ alike.
	 */
	int _iSelectedProfileIndex = -1;
	
	int _iUseRtspVideo = -1;
	int _iSkipRtspOverHttp = -1;
	
	String _strStreamUrl;
	
	/**
	 * Built once by getPostHeaders and shared by every instance.
	 */
	static List<Header> g_postHeaders;

	/**
	 * Shared formatter for the Created timestamp; the Z pattern emits the zone as +hhmm, which
	 * getXsdDateTime turns into +hh:mm.
	 */
	static SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
	
	public CameraOnvif(CameraProviderInterface cameraProvider, String strUrlRoot, String strUsername, String strPassword) {
		super(cameraProvider, strUrlRoot, strUsername, strPassword);
	}

	/**
	 * Lazily builds the single header list on first use and returns the same list afterwards.
	 */
	static List<Header> getPostHeaders() {
		if(g_postHeaders != null)
			return g_postHeaders;
		List<Header> headers = new ArrayList<Header>();
		headers.add(new Header("Content-Type", "application/soap+xml;charset=utf-8"));
		g_postHeaders = headers;
		return g_postHeaders;
	}
	
    /**
     * Take a {@link Date} and return a XMLSchema dateTime type without milliseconds.
     *
     * @param d the {@code Date} to be translated
     * @return a {@code String} with the representation of a XMLSchema dateTime type
     */
    static public String getXsdDateTime(Date d) {
    	// The pattern yields 24 characters: 19 for the date and time, then a sign and four digits
    	// of zone offset.
    	String s = simpleDateFormat.format(d);
    	StringBuilder sb = new StringBuilder(s);
    	// Index 22 sits between the offset hours and minutes, so a trailing +0130 becomes +01:30
    	// as XML Schema dateTime requires.
    	sb.insert(22, ':');
    	s = sb.toString();
        return s;
    }
	
	/**
	 * Builds a SOAP 1.2 envelope around strBody; with a username it adds a UsernameToken whose
	 * PasswordDigest is Base64(SHA-1(nonce + created + password)), and it returns null if SHA-1 is
	 * unavailable.
	 */
	static public String getSoapEnvelope(String strUsername, String strPassword, String strBody) {
		// No username means no security header at all, so the password is not read in this branch.
		if(StringUtils.isEmpty(strUsername))
			return String.format(SOAP_ENVELOPE_NO_USERPASS, strBody);
		
		
		// The nonce is 16 bytes: the first 8 hold the current time in milliseconds, low byte
		// first, and the other 8 stay zero.
		byte[] bufNounce = new byte[16];
		long lCurr = System.currentTimeMillis();
		bufNounce[0] = (byte)((lCurr >> (0 * 8)) & 0xff);
		bufNounce[1] = (byte)((lCurr >> (1 * 8)) & 0xff);
		bufNounce[2] = (byte)((lCurr >> (2 * 8)) & 0xff);
		bufNounce[3] = (byte)((lCurr >> (3 * 8)) & 0xff);
		bufNounce[4] = (byte)((lCurr >> (4 * 8)) & 0xff);
		bufNounce[5] = (byte)((lCurr >> (5 * 8)) & 0xff);
		bufNounce[6] = (byte)((lCurr >> (6 * 8)) & 0xff);
		bufNounce[7] = (byte)((lCurr >> (7 * 8)) & 0xff);
		
		// The nonce is sent Base64-encoded, but the raw 16 bytes, not the encoded text, go into
		// the digest below.
		String strNounce = EncodingUtils.base64Encode(bufNounce);
		
		// The same timestamp string goes both into the hash and into the Created element, so the
		// device can recompute the digest.
		String strDateTime = getXsdDateTime(new Date());
		
		byte[] bufDateTime = strDateTime.getBytes();
		byte[] bufPassword = strPassword.getBytes();
		
		// The hash input is the nonce bytes, then the timestamp bytes, then the password bytes, in
		// that order; changing the order makes every digest fail on the device.
		byte[] bufToHash = new byte[bufNounce.length + bufDateTime.length + bufPassword.length];
		int i = 0;
		System.arraycopy(bufNounce, 0, bufToHash, i, bufNounce.length);
		i += bufNounce.length;
		System.arraycopy(bufDateTime, 0, bufToHash, i, bufDateTime.length);
		i += bufDateTime.length;
		System.arraycopy(bufPassword, 0, bufToHash, i, bufPassword.length);
		i += bufPassword.length;

		String strPasswordDigest;
		try {
			// The standard algorithm name SHA selects SHA-1, the hash the UsernameToken password
			// digest uses.
			MessageDigest md = MessageDigest.getInstance("SHA");
			md.update(bufToHash);
			byte[] digest = md.digest();
			
			strPasswordDigest = EncodingUtils.base64Encode(digest);
		} catch (NoSuchAlgorithmException e) {
			return null;
		}
		
		return String.format(SOAP_ENVELOPE,
			strUsername, strPasswordDigest, strNounce, strDateTime,
			strBody);
	}
	
	/**
	 * Sends GetDeviceInformation once and caches whether the device speaks ONVIF; returns true
	 * only when _bIsOnvif ends up 1.
	 */
	boolean getDeviceInformation() {
		if(_bIsOnvif < 0) {
			String strUrl = m_strUrlRoot + URL_PATH_ONVIF;
			
			String strPost = getSoapEnvelope(getUsername(), getPassword(), BODY_GET_DEVICE_INFO);
			
			String strXml = WebCamUtils.postWebCamTextManual(strUrl, null, null, getPostHeaders(), 15000, strPost);
			// A null body with HTTP 500 is taken as a firm "not ONVIF" and cached.
			if(strXml == null && WebCamUtils.getLastUrlResponse().getStatusCode() == 500) {
				_bIsOnvif = 0;
			} else if(strXml != null && strXml.startsWith("<?xml")) {
				// An authentication fault is reported as HTTP 401 through the last response and
				// returns false without caching, so the next call asks again, for instance after
				// the credentials change.
				if(strXml.contains("NotAuthorized") || strXml.contains("not be authenticated")) {
					WebCamUtils.getLastUrlResponse().set(null, 401, -1, null);
					return false;
				}
				_bIsOnvif = 1;
				_strMake = StringUtils.getValueBetween(strXml, "Manufacturer>", "<");
				_strModel = StringUtils.getValueBetween(strXml, "Model>", "<");
				
				// Any mention of the ver20 PTZ namespace switches move and stop bodies to their
				// ver20 forms; getDeviceCapConfig may also set this flag later.
				_bPtzVer20 = strXml.contains("/ver20/ptz/wsdl");
			} else {
				_bIsOnvif = 0;
			}
		}
		
		return _bIsOnvif == 1;
	}

	/**
	 * PTZ capabilities and numeric ranges for one configuration; the flags choose relative or
	 * continuous moves and the ranges scale the step or speed sent.
	 */
	static class PtzConfig {
		String _strPtzConfigToken;
		boolean _bHasRelativePanTilt;
		boolean _bHasContinuousPanTilt;
		boolean _bHasRelativeZoom;
		boolean _bHasContinuousZoom;
		
		float _fDefaultPanSpeed;
		float _fDefaultTiltSpeed;
		
		float _fDefaultZoomSpeed;
		
		float _fRangePanMin;
		float _fRangePanMax;

		float _fRangeTiltMin;
		float _fRangeTiltMax;

		float _fRangeZoomMin;
		float _fRangeZoomMax;
	}
	
	/**
	 * One media profile: its token, video encoding and resolution (-1 when missing), and its PTZ
	 * configuration when the profile carries one.
	 */
	static class Profile {
		String _strToken;
		String _strVideoEncoding;
		int _iHeight;
		int _iWidth;
		PtzConfig _ptzConfig;
	}
	
	/**
	 * Null until getProfiles has run once; an empty list is also cached.
	 */
	ArrayList<Profile> _arrProfiles;
	
	/**
	 * Fills config from a PTZ configuration fragment and returns true only when a token was found;
	 * with null XML it changes nothing and returns false.
	 */
	static boolean parsePtzConfiguration(PtzConfig config, String strPartialXml, PtzConfig getNodesRangeAndSpeeds) {
		if(strPartialXml != null) {
			// Searching from the tag name plus a space to the closing tag name isolates the
			// element whatever namespace prefix it carries.
			String strSection = StringUtils.getValueBetween(strPartialXml, "PTZConfiguration ", "PTZConfiguration>");
			if(strSection == null)
				strSection = StringUtils.getValueBetween(strPartialXml, "PTZConfigurations ", "PTZConfigurations>");
			// The first token attribute inside the section, which is the configuration's own
			// token.
			config._strPtzConfigToken = StringUtils.getValueBetween(strSection, "token=\"", "\"");
			
			config._bHasRelativePanTilt = StringUtils.contains(strSection, "DefaultRelativePanTiltTranslationSpace");
			config._bHasContinuousPanTilt = StringUtils.contains(strSection, "DefaultContinuousPanTiltVelocitySpace");
			config._bHasRelativeZoom = StringUtils.contains(strSection, "DefaultRelativeZoomTranslationSpace");
			config._bHasContinuousZoom = StringUtils.contains(strSection, "DefaultContinuousZoomVelocitySpace");
			
			// DefaultPTZSpeed appears in both the opening and closing tags, so the text between
			// them is the element content.
			String strSectionInner = StringUtils.getValueBetween(strSection, "DefaultPTZSpeed>", "DefaultPTZSpeed>");
			String strSectionInner2 = StringUtils.getValueBetween(strSectionInner, "PanTilt ", ">");
			config._fDefaultPanSpeed = StringUtils.tofloat(StringUtils.getValueBetween(strSectionInner2, "x=\"", "\""));
			config._fDefaultTiltSpeed = StringUtils.tofloat(StringUtils.getValueBetween(strSectionInner2, "y=\"", "\""));

			config._fDefaultZoomSpeed = StringUtils.tofloat(StringUtils.getValueBetween(StringUtils.getValueBetween(strSectionInner, "Zoom ", ">"), "x=\"", "\""));

			strSectionInner = StringUtils.getValueBetween(strSection, "PanTiltLimits>", "PanTiltLimits>");
			strSectionInner2 = StringUtils.getValueBetween(strSectionInner, "XRange>", "XRange>");
			// Missing limits default to -1 and 1 for pan, tilt and zoom, so a relative pan step
			// becomes 2/16 = 0.125 with the default divisor.
			config._fRangePanMin = StringUtils.tofloat(StringUtils.getValueBetween(strSectionInner2, "Min>", "<"), -1);
			config._fRangePanMax = StringUtils.tofloat(StringUtils.getValueBetween(strSectionInner2, "Max>", "<"), 1);
			
			strSectionInner2 = StringUtils.getValueBetween(strSectionInner, "YRange>", "YRange>");
			config._fRangeTiltMin = StringUtils.tofloat(StringUtils.getValueBetween(strSectionInner2, "Min>", "<"), -1);
			config._fRangeTiltMax = StringUtils.tofloat(StringUtils.getValueBetween(strSectionInner2, "Max>", "<"), 1);

			strSectionInner = StringUtils.getValueBetween(strSection, "ZoomLimits>", "ZoomLimits>");
			strSectionInner2 = StringUtils.getValueBetween(strSectionInner, "XRange>", "XRange>");
			config._fRangeZoomMin = StringUtils.tofloat(StringUtils.getValueBetween(strSectionInner2, "Min>", "<"), -1);
			config._fRangeZoomMax = StringUtils.tofloat(StringUtils.getValueBetween(strSectionInner2, "Max>", "<"), 1);
			
			// When the configuration gives no PanTiltLimits, all speeds and ranges come from the
			// GetNodes result instead, overwriting what was parsed above.
			if(!StringUtils.contains(strSection, "PanTiltLimits>") && getNodesRangeAndSpeeds != null) {
				config._fDefaultPanSpeed = getNodesRangeAndSpeeds._fDefaultPanSpeed;
				config._fDefaultTiltSpeed = getNodesRangeAndSpeeds._fDefaultTiltSpeed;
				config._fDefaultZoomSpeed = getNodesRangeAndSpeeds._fDefaultZoomSpeed;
				
				config._fRangePanMin = getNodesRangeAndSpeeds._fRangePanMin;
				config._fRangePanMax = getNodesRangeAndSpeeds._fRangePanMax;

				config._fRangeTiltMin = getNodesRangeAndSpeeds._fRangeTiltMin;
				config._fRangeTiltMax = getNodesRangeAndSpeeds._fRangeTiltMax;

				config._fRangeZoomMin = getNodesRangeAndSpeeds._fRangeZoomMin;
				config._fRangeZoomMax = getNodesRangeAndSpeeds._fRangeZoomMax;
			}
			
			// A default speed above a sixth of the pan range is replaced: with range -1..1 the
			// limit is 2/6 ≈ 0.33, so a reported speed of 1.0 becomes 0.2 for pan and tilt.
			if(config._fDefaultPanSpeed > (config._fRangePanMax - config._fRangePanMin) / 6) {
				// Assume speed is failing.
				config._fDefaultPanSpeed = .2f;
				config._fDefaultTiltSpeed = .2f;				
			}
			
			return config._strPtzConfigToken != null;
		}
		return false;
	}
	
	/**
	 * Fills config from a GetNodes reply, deriving default speeds from the speed spaces and ranges
	 * from the continuous velocity spaces; returns true only when a node token was found.
	 */
	static boolean parsePtzNodes(PtzConfig config, String strPartialXml) {
		if(strPartialXml != null) {
			String strSection = StringUtils.getValueBetween(strPartialXml, "PTZNode ", "PTZNode>");
			if(strSection == null)
				strSection = StringUtils.getValueBetween(strPartialXml, "PTZNodes ", "PTZNodes>");
			config._strPtzConfigToken = StringUtils.getValueBetween(strSection, "token=\"", "\"");
			
			// Nodes carry no default spaces, so the capability flags are cleared; these values
			// serve only as speed and range fallbacks for parsePtzConfiguration.
			config._bHasRelativePanTilt = false;
			config._bHasContinuousPanTilt = false;
			config._bHasRelativeZoom = false;
			config._bHasContinuousZoom = false;
			
			String strSectionInner = StringUtils.getValueBetween(strSection, "PanTiltSpeedSpace>", "PanTiltSpeedSpace>");
			String strSectionInner2 = StringUtils.getValueBetween(strSectionInner, "XRange>", "XRange>");
			// Speed bounds default to 0 and 1, so a node with no speed space gets (1 - 0) / 5 =
			// 0.2.
			float fMin = StringUtils.tofloat(StringUtils.getValueBetween(strSectionInner2, "Min>", "<"), 0);
			float fMax = StringUtils.tofloat(StringUtils.getValueBetween(strSectionInner2, "Max>", "<"), 1);
			// Arbitrarily assume an possible min to max range for speed is 5.
			config._fDefaultPanSpeed = (fMax - fMin) / 5;
			
			strSectionInner2 = StringUtils.getValueBetween(strSectionInner, "YRange>", "YRange>");
			// Without a YRange the tilt speed reuses the pan X bounds still held in fMin and fMax.
			if(strSectionInner2 != null) {
				fMin = StringUtils.tofloat(StringUtils.getValueBetween(strSectionInner2, "Min>", "<"), 0);
				fMax = StringUtils.tofloat(StringUtils.getValueBetween(strSectionInner2, "Max>", "<"), 1);
			}
			config._fDefaultTiltSpeed = (fMax - fMin) / 5;

			// Zoom speed is derived the same way from the zoom speed space, for example bounds
			// 0..1 give 0.2.
			strSectionInner2 = StringUtils.getValueBetween(StringUtils.getValueBetween(strSection, "ZoomSpeedSpace>", "ZoomSpeedSpace>"), "XRange>", "XRange>");
			fMin = StringUtils.tofloat(StringUtils.getValueBetween(strSectionInner2, "Min>", "<"), 0);
			config._fDefaultZoomSpeed = (StringUtils.tofloat(StringUtils.getValueBetween(strSectionInner2, "Max>", "<"), 1) - fMin) / 5;
			
			
			// Velocity ranges default to -1..1 when the node reports none.
			strSectionInner = StringUtils.getValueBetween(strSection, "ContinuousPanTiltVelocitySpace>", "ContinuousPanTiltVelocitySpace>");
			strSectionInner2 = StringUtils.getValueBetween(strSectionInner, "XRange>", "XRange>");
			config._fRangePanMin = StringUtils.tofloat(StringUtils.getValueBetween(strSectionInner2, "Min>", "<"), -1);
			config._fRangePanMax = StringUtils.tofloat(StringUtils.getValueBetween(strSectionInner2, "Max>", "<"), 1);
			
			strSectionInner2 = StringUtils.getValueBetween(strSectionInner, "YRange>", "YRange>");
			config._fRangeTiltMin = StringUtils.tofloat(StringUtils.getValueBetween(strSectionInner2, "Min>", "<"), -1);
			config._fRangeTiltMax = StringUtils.tofloat(StringUtils.getValueBetween(strSectionInner2, "Max>", "<"), 1);

			strSectionInner2 = StringUtils.getValueBetween(StringUtils.getValueBetween(strSection, "ContinuousZoomVelocitySpace>", "ContinuousZoomVelocitySpace>"), "XRange>", "XRange>");
			config._fRangeZoomMin = StringUtils.tofloat(StringUtils.getValueBetween(strSectionInner2, "Min>", "<"), -1);
			config._fRangeZoomMax = StringUtils.tofloat(StringUtils.getValueBetween(strSectionInner2, "Max>", "<"), 1);
			
			// A pan speed below 0.2, for example 0.1 from bounds 0..0.5, lifts both pan and tilt
			// speed to 0.2.
			if(config._fDefaultPanSpeed < .2f) {
				// Assume speed is failing.
				config._fDefaultPanSpeed = .2f;
				config._fDefaultTiltSpeed = .2f;				
			}
			
			
			return config._strPtzConfigToken != null;
		}
		return false;
	}
	
	/**
	 * Per-device results of GetCapabilities: media and PTZ service paths, the relay output count
	 * and first relay token, and the device-level PTZ configuration.
	 */
	static class DeviceCapConfig {
		/**
		 * -1 means the capabilities reported no relay count.
		 */
		int _iRelayOutputs = -1;
		String _strRelayOutputToken;
		
		String _strMediaUrl;
		String _strPtzUrl;
		PtzConfig _ptzConfig;
	}
		
	/**
	 * Created before the capabilities request is sent, so it stays non-null even when the request
	 * fails and the request is not repeated.
	 */
	DeviceCapConfig _deviceCapConfig;

	/**
	 * GetNodes result, fetched at most once; profiles and configurations without PanTiltLimits
	 * take their speeds and ranges from it.
	 */
	PtzConfig _getNodesRangeAndSpeeds;
	/**
	 * Selects the ver20 move and stop bodies and rewrites the ver10 namespace in home and preset
	 * requests.
	 */
	boolean _bPtzVer20;
	
	/**
	 * Fetches and caches the media profiles; expects getDeviceInformation to have set _bIsOnvif to
	 * 1 first and returns true only when at least one profile is held.
	 */
	boolean getProfiles() {
		if(_bIsOnvif == 1 && _arrProfiles == null) {
			// Capabilities come first because they give the media path and fill the GetNodes
			// fallback that the per-profile PTZ parsing below relies on.
			if(!getDeviceCapConfig())
				return false;
			
			if(_deviceCapConfig._strMediaUrl == null)
				return false;
			String strUrl = m_strUrlRoot + _deviceCapConfig._strMediaUrl;
			
			String strPost = getSoapEnvelope(getUsername(), getPassword(), BODY_GET_PROFILES);
			
			String strXml = WebCamUtils.postWebCamTextManual(strUrl, null, null, getPostHeaders(), 15000, strPost);
			if(strXml != null && strXml.startsWith("<?xml")) {
				// Replies that put a newline right after the Profiles tag name are flattened so
				// the "Profiles " search below still finds each element.
				if(strXml.indexOf("Profiles\n") > 0) {
					strXml = strXml.replaceAll("\n", " ");
				}
				_arrProfiles = new ArrayList<Profile>();
				int iStart = 0;
				for(;;) {
					iStart = StringUtils.indexOf(strXml, "Profiles ", iStart, true);
					if(iStart < 0)
						break;
					// Each profile fragment runs from the opening tag name to the next closing tag
					// name; an unmatched opening tag ends the scan.
					int iEnd = strXml.indexOf("Profiles>", iStart);
					if(iEnd < 0)
						break;
					
					String strProfileXml = strXml.substring(iStart, iEnd);
					Profile profile = new Profile();
					profile._strToken = StringUtils.getValueBetween(strProfileXml, "token=\"", "\"");
					
					String strVideoEncodingXml = StringUtils.getValueBetween(strProfileXml, "VideoEncoderConfiguration ", "VideoEncoderConfiguration>");
					profile._strVideoEncoding = StringUtils.getValueBetween(strVideoEncodingXml, "Encoding>", "<");
					profile._iWidth = StringUtils.toint(StringUtils.getValueBetween(strVideoEncodingXml, "Width>", "<"), -1);
					profile._iHeight = StringUtils.toint(StringUtils.getValueBetween(strVideoEncodingXml, "Height>", "<"), -1);
					
					// Only profiles that mention a PTZ configuration get a PtzConfig; the others
					// keep null and cannot be used for PTZ.
					if(StringUtils.contains(strProfileXml, "PTZConfiguration")) {
						profile._ptzConfig = new PtzConfig();
						parsePtzConfiguration(profile._ptzConfig, strProfileXml, _getNodesRangeAndSpeeds);
					}
					
					_arrProfiles.add(profile);
				}
				
				// An empty profile list whose reply says not authorized is reported as HTTP 401;
				// the empty list stays cached, so later calls return false without asking again.
				if(_arrProfiles.size() == 0) {
					if(StringUtils.contains(strXml.toLowerCase(), "not authorized"))
						WebCamUtils.getLastUrlResponse().set(null, 401, null);
				}
			}
		}
		
		if(_arrProfiles == null || _arrProfiles.size() == 0) {
			return false;
		}
		
		return true;
	}
	
	/**
	 * Picks the profile whose resolution is nearest the screen, or the one named by the camera
	 * instance number, and caches the pick in _iSelectedProfileIndex; returns -1 when nothing
	 * fits.
	 */
	int getProfileIndex(int iScreenWidth, int iScreenHeight, boolean bAllowJpeg) {
		int iSelectedProfileIndex = _iSelectedProfileIndex;
		if(iSelectedProfileIndex < 0 && _arrProfiles != null) {
			// Resolution matching only runs when no camera instance number is set; otherwise the
			// instance number decides.
			if(iScreenWidth > 0 && iScreenHeight > 0 && StringUtils.isEmpty(m_strCamInstance) && _arrProfiles.size() > 0) {
				int iSelectedWidth = _arrProfiles.get(0)._iWidth;
				int iSelectedHeight = _arrProfiles.get(0)._iHeight;
				
				// Matching needs profile 0 to have a valid size and, unless JPEG is allowed, a
				// non-JPEG encoding; otherwise the choice falls to the instance number.
				if(iSelectedWidth > 0 && iSelectedHeight > 0 && (bAllowJpeg || !"JPEG".equalsIgnoreCase(_arrProfiles.get(0)._strVideoEncoding))) {
					// Candidates must be at least half the screen in each dimension, so a 1280x720
					// screen accepts 640x360 and larger.
					int iTargetScreenWidth = (int) (iScreenWidth - iScreenWidth * .5);
					int iTargetScreenHeight = (int) (iScreenHeight - iScreenHeight * .5);
					
					iSelectedProfileIndex = 0;
					for(int i = 1; i < _arrProfiles.size(); i++) {
						Profile p = _arrProfiles.get(i);
						if(p._iWidth > 0 && p._iHeight > 0) {
							if(p._iWidth >= iTargetScreenWidth && p._iHeight >= iTargetScreenHeight) {
								// A candidate wins only if it is closer in both width and height;
								// for a 1280x720 screen with profiles 1920x1080, 1280x720 and
								// 640x360, the second wins with differences 0 and 0.
								if(Math.abs(p._iWidth - iScreenWidth) < Math.abs(iSelectedWidth - iScreenWidth) && Math.abs(p._iHeight - iScreenHeight) < Math.abs(iSelectedHeight - iScreenHeight)) {
									if(bAllowJpeg || !"JPEG".equalsIgnoreCase(p._strVideoEncoding)) {
										iSelectedProfileIndex = i;
										iSelectedWidth = p._iWidth;
										iSelectedHeight = p._iHeight;
									}
								}
							}
						}
					}
				}
			}
			if(iSelectedProfileIndex < 0) {
				// The instance number is 1-based and defaults to 1, so "2" selects index 1, an
				// empty value index 0, and a number beyond the list gives -1.
				iSelectedProfileIndex = StringUtils.toint(m_strCamInstance, 1) - 1;
				if(iSelectedProfileIndex >= _arrProfiles.size())
					iSelectedProfileIndex = -1;
			}
			
			// The first call fixes the choice for all later callers, whether a snapshot (JPEG
			// allowed) or PTZ (640x480, JPEG excluded) got there first.
			_iSelectedProfileIndex = iSelectedProfileIndex;
		}
		return iSelectedProfileIndex;
	}

	/**
	 * Resolves and caches the snapshot URL for the chosen profile; returns null when none is
	 * known, and refetches when _iSnapshotRefreshed is 2.
	 */
	String getSnapshotUrl(int iScreenWidth, int iScreenHeight) {
		if(_strSnapshotUrl == null || _iSnapshotRefreshed == 2) {
			// Marks the lookup as attempted before any request, so a failure leaves the sentinel
			// and is not retried on later frames.
			_strSnapshotUrl = SENTINAL_NONE;
			if(getProfiles()) {
				int iProfileIndex = getProfileIndex(iScreenWidth, iScreenHeight, true);
				// With no usable choice, the first profile is used.
				if(iProfileIndex < 0)
					iProfileIndex = 0;
				Profile profile = _arrProfiles.get(iProfileIndex);
				
				String strProfileName = profile._strToken;
				String strUrl = m_strUrlRoot + _deviceCapConfig._strMediaUrl;
				
				String strPost = getSoapEnvelope(getUsername(), getPassword(), String.format(BODY_GET_SNAPSHOT_URI, strProfileName));
				String strXml = WebCamUtils.postWebCamTextManual(strUrl, null, null, getPostHeaders(), 15000, strPost);
				if(strXml != null && strXml.startsWith("<?xml")) {
					// The URI element may be written with or without attributes, so both opening
					// forms are tried.
					String strValue = StringUtils.getValueBetween(strXml, "MediaUri>", "MediaUri>");
					if(strValue == null)
						strValue = StringUtils.getValueBetween(strXml, "MediaUri ", "MediaUri>");
					if(strValue != null) {
						_strSnapshotUrlOrig = StringUtils.getValueBetween(strValue, "Uri>", "<");
						
						// The URI arrives XML-escaped, so &amp; must become & before it is used as
						// a URL.
						_strSnapshotUrlOrig = _strSnapshotUrlOrig.replaceAll("&amp;", "&");
						
						Ptr<Integer> pPort = new Ptr<Integer>(-1);
						if(StringUtils.contains(_strSnapshotUrlOrig, "./")) {
							int iStart = _strSnapshotUrlOrig.indexOf("://");
							if(iStart > 0) {
								if(_strSnapshotUrlOrig.indexOf(':', iStart) < 0) {
									WebCamUtils.getHostAndPortFromUrl(m_strUrlRoot, -1, null, pPort, null);
								}
							}
						}
						
						// The device-reported URI supplies the port kept in _iSnapshotPortOrig,
						// defaulting to the value already in pPort.
						WebCamUtils.getHostAndPortFromUrl(_strSnapshotUrlOrig, pPort.get(), null, pPort, null);
						_iSnapshotPortOrig = pPort.get();
						
						strValue = WebCamUtils.getUrlPathAndBeyond(_strSnapshotUrlOrig);
						// Only the path and query of the reported URI are kept and put on the
						// configured root, so requests go through the configured host and port.
						_strSnapshotUrl = m_strUrlRoot + strValue;
						
						_iSnapshotRefreshed = 1;
						
						Ptr<String> pHost = new Ptr<String>();
						WebCamUtils.getHostAndPortFromUrl(m_strUrlRoot, -1, pHost, null, null);
						// The fallback URL keeps the device's port and path but gets the
						// configured host, which covers devices that report an address the client
						// cannot reach.
						_strSnapshotUrlOrig = WebCamUtils.changeHost(_strSnapshotUrlOrig, pHost.get());
					}
				}
			}
		}

		// Both never-fetched and sentinel states read as "no snapshot URL" for callers.
		if(_strSnapshotUrl == null || _strSnapshotUrl.equals(SENTINAL_NONE))
			return null;
		
		return _strSnapshotUrl;
	}
	
	/**
	 * Loads one snapshot, picking between the rebuilt and the device-reported URL from what has
	 * worked before, and refetching single-use URLs before each load.
	 */
	Bitmap getSnapshot(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		Bitmap bm = null;
		
		String strUrl = getSnapshotUrl(iScreenWidth, iScreenHeight);
		if(_iSnapshotRefreshed != 1) {
			// Some snapshot urls are only valid once, so fetch a fresh one.
			if(strUrl != null) {
				// Besides the listed single-use URL endings, mode 2 (set after a 404) always
				// refetches the URL before loading.
				if(strUrl.endsWith("/cgi-bin/snapshot/snap.jpg") || strUrl.endsWith("invalid_after_connect=1") || strUrl.endsWith("/snapshot/snapshot_onvif.jpg") || _iSnapshotReceived == 2) {
					_iSnapshotRefreshed = 2;
					strUrl = getSnapshotUrl(iScreenWidth, iScreenHeight);	
				}
			}
		}
		if(strUrl != null) {
			int iScaleDown = getScaleState().getScaleDown(bIsVisible);
			
			// The rebuilt URL is tried while the route is unknown, known to work, or in refresh
			// mode; the first success in the unknown state locks in mode 0.
			if(_iSnapshotReceived == -1 || _iSnapshotReceived == 0 || _iSnapshotReceived == 2) {
				bm = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), iScaleDown);
				// Reset to 0 after any load so the next frame sees the URL as used and may refetch
				// it.
				_iSnapshotRefreshed = 0;
				if(_iSnapshotReceived == -1 && bm != null)
					_iSnapshotReceived = 0;
			}
			
			// A 404 on a URL that used to work switches to refresh mode and reruns the whole path
			// through getBitmap, which fetches a new URL first.
			if(bm == null && _iSnapshotReceived == 0 && WebCamUtils.getLastUrlResponse().getStatusCode() == 404) {
				_iSnapshotReceived = 2;
				bm = getBitmap(iScreenWidth, iScreenHeight, bIsVisible);
			} else
				if(bm == null && (_iSnapshotReceived == -1 || _iSnapshotReceived == 1)) {
				bm = WebCamUtils.loadWebCamBitmapManual(_strSnapshotUrlOrig, getUsername(), getPassword(), iScaleDown);
				_iSnapshotRefreshed = 0;
				if(_iSnapshotReceived == -1 && bm != null)
					_iSnapshotReceived = 1;
			}
		}
		
		return bm;
	}

	/**
	 * Asks the media service for a stream URI for the given profile, stream type and transport;
	 * returns the raw Uri text or null, and needs getDeviceCapConfig to have run.
	 */
	String getStreamUrl(String strProfileToken, String strStream, String strTransport) {
		String strUrl = m_strUrlRoot + _deviceCapConfig._strMediaUrl;
		String strStreamUrl = null;
		
		String strPost = getSoapEnvelope(getUsername(), getPassword(), String.format(BODY_GET_STREAM_URI, strStream, strTransport, strProfileToken));
		String strXml = WebCamUtils.postWebCamTextManual(strUrl, null, null, getPostHeaders(), 15000, strPost);
		if(strXml != null && strXml.startsWith("<?xml")) {
			String strValue = StringUtils.getValueBetween(strXml, "MediaUri>", "MediaUri>");
			if(strValue == null)
				strValue = StringUtils.getValueBetween(strXml, "MediaUri ", "MediaUri>");
			// Unlike the snapshot path, the URI is returned as found, without unescaping or host
			// rewriting.
			strStreamUrl = StringUtils.getValueBetween(strValue, "Uri>", "<");
		}
		
		return strStreamUrl;
	}
	
	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		Bitmap bm = null;

		if(!getDeviceInformation())
			return bm;
		
		if(!getProfiles())
			return bm;

		if(getSnapshotUrl(iScreenWidth, iScreenHeight) != null) {
			bm = getSnapshot(iScreenWidth, iScreenHeight, bIsVisible);
		}

		return bm;
	}

	/**
	 * Sends GetCapabilities once to find the media and PTZ service paths, relay output data and
	 * PTZ ranges; returns true once the cached object exists, even when its request failed.
	 */
	boolean getDeviceCapConfig() {
		if(_bIsOnvif == 1 && _deviceCapConfig == null) {
			_deviceCapConfig = new DeviceCapConfig();

			String strUrl = m_strUrlRoot + URL_PATH_ONVIF;
			String strPost = getSoapEnvelope(getUsername(), getPassword(), BODY_GET_CAPABILITIES);
			String strXml = WebCamUtils.postWebCamTextManual(strUrl, null, null, getPostHeaders(), 15000, strPost);
			if(strXml != null && strXml.startsWith("<?xml")) {
				// A Major version above 1 in the device's supported versions also selects the
				// ver20 PTZ bodies.
				String strSection = StringUtils.getValueBetween(strXml, "Device>", "Device>");
				strSection = StringUtils.getValueBetween(strSection, "System>", "System>");
				strSection = StringUtils.getValueBetween(strSection, "SupportedVersions>", "SupportedVersions>");
				String strText = StringUtils.getValueBetween(strSection, "Major>", "<");
				if(StringUtils.toint(strText) > 1) {
					if(!_bPtzVer20)
						_bPtzVer20 = true;
				}
				strSection = StringUtils.getValueBetween(strXml, "Media>", "Media>");
				strText = StringUtils.getValueBetween(strSection, "XAddr>", "XAddr>");
				
				if(strText != null) {
					int iEnd = strText.lastIndexOf('<');
					strText = strText.substring(0, iEnd);
					
					strText = WebCamUtils.getUrlPathAndBeyond(strText);
				}
				
				// Without a Media XAddr the device-service path is used for media requests.
				if(strText == null)
					strText = URL_PATH_ONVIF;
				
				_deviceCapConfig._strMediaUrl = strText;
				
				strSection = StringUtils.getValueBetween(strXml, "IO>", "IO>");
				_deviceCapConfig._iRelayOutputs = StringUtils.toint(StringUtils.getValueBetween(strSection, "RelayOutputs>", "<"), -1);
				// When a relay count is reported, even 0, GetRelayOutputs is asked and only the
				// first relay token is kept.
				if(_deviceCapConfig._iRelayOutputs >= 0) {
					strPost = getSoapEnvelope(getUsername(), getPassword(), BODY_GET_RELAY_OUTPUTS);
					String strXml1 = WebCamUtils.postWebCamTextManual(strUrl, null, null, getPostHeaders(), 15000, strPost);
					if(strXml1 != null && strXml1.startsWith("<?xml")) {
						strSection = StringUtils.getValueBetween(strXml1, "RelayOutputs ", "RelayOutputs>");
						_deviceCapConfig._strRelayOutputToken = StringUtils.getValueBetween(strSection, "token=\"", "\"");
					}
				}
				
				
				
				// PTZ calls need a PTZ XAddr; without it _strPtzUrl stays null and preparePtz
				// refuses every PTZ command.
				strSection = StringUtils.getValueBetween(strXml, "PTZ>", "PTZ>");
				strText = StringUtils.getValueBetween(strSection, "XAddr>", "<");
				if(strText != null) {
					strText = WebCamUtils.getUrlPathAndBeyond(strText);
					// The XAddr is unescaped and put on the configured root, like the media path.
					strText = strText.replaceAll("&amp;", "&");
					_deviceCapConfig._strPtzUrl = m_strUrlRoot + strText;
				
					if(_getNodesRangeAndSpeeds == null) {
						strPost = getSoapEnvelope(getUsername(), getPassword(), BODY_GET_NODES);
						// GetNodes is sent to the device-service URL, not the PTZ URL, and only
						// while no node result is cached.
						String strXml2 = WebCamUtils.postWebCamTextManual(strUrl, null, null, getPostHeaders(), 15000, strPost);
						if(StringUtils.contains(strXml2, "GetNodesResponse>")) {
							_getNodesRangeAndSpeeds = new PtzConfig();
							parsePtzNodes(_getNodesRangeAndSpeeds, strXml2);
						}
					}
					
					strPost = getSoapEnvelope(getUsername(), getPassword(), BODY_GET_CONFIGURATIONS);
					String strXml1 = WebCamUtils.postWebCamTextManual(strUrl, null, null, getPostHeaders(), 15000, strPost);
					// GetConfigurations also goes to the device-service URL first and is resent to
					// the PTZ URL only when the reply carries a fault with the SOAP-ENV prefix.
					if(StringUtils.contains(strXml1, "SOAP-ENV:Fault")) {
						strXml1 = WebCamUtils.postWebCamTextManual(_deviceCapConfig._strPtzUrl, null, null, getPostHeaders(), 15000, strPost);
					}
					if(strXml1 != null && strXml1.startsWith("<?xml")) {
						_deviceCapConfig._ptzConfig = new PtzConfig();
						parsePtzConfiguration(_deviceCapConfig._ptzConfig, strXml1, _getNodesRangeAndSpeeds);
					}
				}
			}
		}
		
		return _deviceCapConfig != null;
	}
	
	/**
	 * Set by preparePtz when the stop probe only succeeded with the media profile token;
	 * getPtzToken then sends the profile token instead of the PTZ configuration token.
	 */
	boolean _bUseMediaToken = false;
	
	/**
	 * Returns the token to put in PTZ requests and places the matching PtzConfig in pPtzConfig;
	 * which token depends on _bForcePtzToken and _bUseMediaToken.
	 */
	String getPtzToken(Ptr<PtzConfig> pPtzConfig) {
		String strProfileName = null;
		// 0 means the device-level configuration from GetConfigurations is used instead of a
		// profile's.
		if(_bForcePtzToken == 0) {
			pPtzConfig.set(_deviceCapConfig == null ? null : _deviceCapConfig._ptzConfig);
			strProfileName = _deviceCapConfig == null || _deviceCapConfig._ptzConfig == null ? null : _deviceCapConfig._ptzConfig._strPtzConfigToken;
		} else {
			int iProfileIndex;
			// Negative means not yet probed, so the selected profile (or a fresh choice for
			// 640x480 without JPEG) is used; positive values are 1-based profile indexes.
			if(_bForcePtzToken < 0) {
				if(_iSelectedProfileIndex < 0)
					iProfileIndex = getProfileIndex(640, 480, false);
				else
					iProfileIndex = _iSelectedProfileIndex;
			} else
				iProfileIndex = _bForcePtzToken-1;
			
			Profile profile = _arrProfiles != null && iProfileIndex < _arrProfiles.size() ? _arrProfiles.get(iProfileIndex) : null;
			if(profile != null) {
				pPtzConfig.set(profile._ptzConfig);
				// The profile's own token is used when it has no PTZ configuration token or when
				// media tokens were chosen during probing.
				if(profile._ptzConfig == null || profile._ptzConfig._strPtzConfigToken == null || _bUseMediaToken)
					strProfileName = profile._strToken;
				else
					strProfileName = profile._ptzConfig._strPtzConfigToken;				
			}
		}
		return strProfileName;
	}
	
	/**
	 * Sends a PTZ stop; in test mode it only checks that the chosen token is accepted, otherwise
	 * it requires a StopResponse and returns whether one came back.
	 */
	boolean internalPtzStop(boolean bTestOnly) {
		Ptr<PtzConfig> pPtzConfig = new Ptr<PtzConfig>();
		String strProfileName = getPtzToken(pPtzConfig);

		PtzConfig ptzConfig = pPtzConfig.get();
		if(ptzConfig == null)
			return false;
		boolean bNoResponseToStop = false;
		// A configuration with neither pan-tilt space but with a token is assumed to support
		// continuous moves; this change is written into the shared PtzConfig and so affects later
		// pan commands.
		if(!ptzConfig._bHasRelativePanTilt && !ptzConfig._bHasContinuousPanTilt) {
			if(!StringUtils.isEmpty(strProfileName)) {
				// Assume just continuous pan tilt for now.
				ptzConfig._bHasContinuousPanTilt = true;
				bNoResponseToStop = true;
				if(ptzConfig._fDefaultPanSpeed == 0 && ptzConfig._fRangePanMin == 0 && ptzConfig._fRangePanMax == 0) {
					ptzConfig._fDefaultPanSpeed = .1f;
					ptzConfig._fRangePanMin = 0;
					// All-zero pan values become speed 0.1 and range 0..1.6 (0.1 times the divisor
					// 16).
					ptzConfig._fRangePanMax = ptzConfig._fDefaultPanSpeed * _fDefaultPanRelativeDivisor;
				}
				if(ptzConfig._fDefaultTiltSpeed == 0 && ptzConfig._fRangeTiltMin == 0 && ptzConfig._fRangeTiltMax == 0) {
					ptzConfig._fDefaultTiltSpeed = .04f;
					ptzConfig._fRangeTiltMin = 0;
					// All-zero tilt values become speed 0.04 and range 0..0.4 (0.04 times the
					// divisor 10).
					ptzConfig._fRangeTiltMax = ptzConfig._fDefaultTiltSpeed * _fDefaultTiltRelativeDivisor;
				}
			}
		}
	
		String strUrl = _deviceCapConfig._strPtzUrl;
		/*
        <tptz:Stop>
            <tptz:ProfileToken>000</tptz:ProfileToken>
            <tptz:PanTilt>true</tptz:PanTilt>    ! optional
            <tptz:Zoom>true</tptz:Zoom>              ! optional
        </tptz:Stop>
        */

		String strBody;
		if(_bPtzVer20)
			strBody = BODY_PTZ_STOP_VER20;
		else
			strBody = BODY_PTZ_STOP;
		
		String strPost = getSoapEnvelope(getUsername(), getPassword(), String.format(strBody, strProfileName));
		String strXml = WebCamUtils.postWebCamTextManual(strUrl, null, null, getPostHeaders(), 15000, strPost);
		boolean bAck = false;
		// A reply naming no profile rejects the token; a null reply gets past this check, though
		// the branches below still need XML unless support was assumed above.
		if(strXml == null || (!strXml.contains("NoProfile") && !strXml.contains("No Profile"))) {
			if(bTestOnly) {
				// When continuous support was assumed above, the probe passes without looking at
				// the reply.
				if(bNoResponseToStop)
					bAck = true;
				else if(strXml != null && strXml.startsWith("<?xml"))
					bAck = true;
			} else {
				if(strXml != null && strXml.startsWith("<?xml")) {
					bAck = StringUtils.contains(strXml, "StopResponse");
					if(!bAck) {
						// If the ver10 StopRequest form was not acknowledged, the same request is
						// resent with the element named Stop.
						if(strBody.contains("StopRequest")) {
							strBody = strBody.replace("StopRequest", "Stop");
							strPost = getSoapEnvelope(getUsername(), getPassword(), String.format(strBody, strProfileName));
							strXml = WebCamUtils.postWebCamTextManual(strUrl, null, null, getPostHeaders(), 15000, strPost);
							if(strXml != null && strXml.startsWith("<?xml")) {
								bAck = StringUtils.contains(strXml, "StopResponse");
							}
						}
					}
				}
			}
		}
		
		// After an acknowledged ver20 stop, a second stop without the PanTilt and Zoom flags is
		// sent and its reply ignored.
		if(!bTestOnly && _bPtzVer20 && bAck) {
			strBody = BODY_PTZ_STOP_VER20_2;
			strPost = getSoapEnvelope(getUsername(), getPassword(), String.format(strBody, strProfileName));
			WebCamUtils.postWebCamTextManual(strUrl, null, null, getPostHeaders(), 15000, strPost);
		}
		
		return bAck;
	}
	
	/*
    <PTZConfiguration token="PTZNodeToken">
		<Name>Name</Name>
		<UseCount>1</UseCount>
		<NodeToken>PTZNode</NodeToken>
		<DefaultAbsolutePantTiltPositionSpace>http://www.onvif.org/ver10/tptz/PanTiltSpaces/PositionGenericSpace</DefaultAbsolutePantTiltPositionSpace>
		<DefaultAbsoluteZoomPositionSpace>http://www.onvif.org/ver10/tptz/ZoomSpaces/PositionGenericSpace</DefaultAbsoluteZoomPositionSpace>
		<DefaultRelativePanTiltTranslationSpace>http://www.onvif.org/ver10/tptz/PanTiltSpaces/TranslationGenericSpace</DefaultRelativePanTiltTranslationSpace>
		
		VS
		
		<DefaultRelativePanTiltTranslationSpace>http://www.onvif.org/ver10/tptz/PanTiltSpaces/TranslationGenericSpace</DefaultRelativePanTiltTranslationSpace>
		<DefaultRelativePanTiltTranslationSpace>http://www.onvif.org/ver10/tptz/PanTiltSpaces/GenericSpeedSpace</DefaultRelativePanTiltTranslationSpace>
		
		
		<DefaultRelativeZoomTranslationSpace>http://www.onvif.org/ver10/tptz/ZoomSpaces/TranslationGenericSpace</DefaultRelativeZoomTranslationSpace>
		<DefaultContinuousPanTiltVelocitySpace>http://www.onvif.org/ver10/tptz/PanTiltSpaces/VelocityGenericSpace</DefaultContinuousPanTiltVelocitySpace>
		<DefaultContinuousZoomVelocitySpace>http://www.onvif.org/ver10/tptz/ZoomSpaces/VelocityGenericSpace</DefaultContinuousZoomVelocitySpace>
		<DefaultPTZSpeed>
			<PanTilt x="1.000000" y="1.000000" space="http://www.onvif.org/ver10/tptz/PanTiltSpaces/GenericSpeedSpace"/>
			<Zoom x="1.000000" space="http://www.onvif.org/ver10/tptz/ZoomSpaces/ZoomGenericSpeedSpace"/>
		</DefaultPTZSpeed>
		<DefaultPTZTimeout>PT0S</DefaultPTZTimeout>
		<PanTiltLimits>
			<Range>
				<URI>http://www.onvif.org/ver10/tptz/PanTiltSpaces/PositionGenericSpace</URI>
				<XRange>
				   <Min>-1.000000</Min>
				   <Max>1.000000</Max>
				</XRange>
				<YRange>
				   <Min>-1.000000</Min>
				   <Max>1.000000</Max>
				</YRange>
			</Range>
		</PanTiltLimits>
		<ZoomLimits>
			<Range>
				<URI>http://www.onvif.org/ver10/tptz/ZoomSpaces/PositionGenericSpace</URI>
				<XRange>
				   <Min>0.000000</Min>
				   <Max>1.000000</Max>
				</XRange>
			</Range>
		</ZoomLimits>
		<PTZTimeout>
			<Min>PT0S</Min>
			<Max>PT0S</Max>
		</PTZTimeout>
	</PTZConfiguration>
    */
	float _fDefaultPanRelativeDivisor = 16;
	/**
	 * Relative steps are range divided by these: with range -1..1, pan 2/16 = 0.125, tilt 2/10 =
	 * 0.2; with zoom 0..1, 1/5 = 0.2.
	 */
	float _fDefaultTiltRelativeDivisor = 10;
	float _fDefaultZoomRelativeDivisor = 5;

	/**
	 * Continuous speeds fall back to range divided by these when no default speed is known: 2/32 =
	 * 0.0625 pan, 2/20 = 0.1 tilt, 1/10 = 0.1 zoom.
	 */
	float _fDefaultPanContinuousDivisor = 32;
	float _fDefaultTiltContinuousDivisor = 20;
	float _fDefaultZoomContinuousDivisor = 10;

	/**
	 * -1 until preparePtz finds a working token; then 0 for the device-level configuration or a
	 * 1-based profile index, as read by getPtzToken.
	 */
	int _bForcePtzToken = -1;
	
	/**
	 * Runs discovery and, on first use, probes which token the camera accepts for PTZ by sending
	 * test stops; returns true once some token has worked.
	 */
	boolean preparePtz() {
		if(!getDeviceInformation())
			return false;
		
		if(!getProfiles())
			return false;
		
		if(!getDeviceCapConfig() || _deviceCapConfig._strPtzUrl == null)
			return false;

		// Probing only runs while no token has been found, so a failed probe is repeated on the
		// next PTZ command.
		if(_bForcePtzToken < 0) {
			int iProfileIndex;
			if(_iSelectedProfileIndex < 0)
				iProfileIndex = getProfileIndex(640, 480, false);
			else
				iProfileIndex = _iSelectedProfileIndex;
			
			// Probing starts with the selected profile; for selected index 1 the order is profile
			// 2, profile 1, then the device-level configuration (0), after which the loop gives
			// up.
			_bForcePtzToken = iProfileIndex + 1;
			
			for(;;) {
				_bUseMediaToken=false;
				// Each step first tries the PTZ configuration token, then, if the profile has one,
				// the media profile token.
				if(internalPtzStop(true))
					return true;
				if(_bForcePtzToken > 0) {
					Profile profile = _arrProfiles != null && iProfileIndex < _arrProfiles.size() ? _arrProfiles.get(iProfileIndex) : null;
					if(profile != null && profile._ptzConfig != null && profile._ptzConfig._strPtzConfigToken != null) {
						_bUseMediaToken=true;
						if(internalPtzStop(true))
							return true;
					}
				}
				// Counting down walks through lower profiles and ends at 0, the device-level
				// configuration; below that the loop stops with the value back at -1.
				_bForcePtzToken--;
				if(_bForcePtzToken <= -1)
					break;
			}
		}
		
		if(_bForcePtzToken > -1)
			return true;
		
		return false;
	}
	
	@Override
	public boolean gotoHomePosition() {
		if(!preparePtz())
			return false;

		boolean bAck = false;
		
		Ptr<PtzConfig> pPtzConfig = new Ptr<PtzConfig>();
		String strProfileName = getPtzToken(pPtzConfig);
		
		String strUrl = _deviceCapConfig._strPtzUrl;
		
		String strPost = getSoapEnvelope(getUsername(), getPassword(), String.format(BODY_GOTO_HOME, strProfileName));
		// The first /ver10/ in the envelope is the body's PTZ namespace, since the header
		// namespaces contain none, so this switches just the request to ver20.
		if(_bPtzVer20)
			strPost = strPost.replaceFirst("/ver10/", "/ver20/");
		String strXml = WebCamUtils.postWebCamTextManual(strUrl, null, null, getPostHeaders(), 15000, strPost);
		if(strXml != null && strXml.startsWith("<?xml")) {
			bAck = StringUtils.contains(strXml, "GotoHomePositionResponse");
		}
		return bAck;
	}
	
	/**
	 * Returns the first run of digits in strValue as an int, for example "preset-12a" gives 12,
	 * and -1 when there are no digits or the value is null; runs past the int range wrap around.
	 */
	static int findFirstNumber(String strValue) {
		int iValue = -1;
		
		if(strValue != null) {
			for(int i = 0; i < strValue.length(); i++) {
				char c = strValue.charAt(i);
				if(c >= '0' && c <= '9') {
					if(iValue < 0)
						iValue = 0;
					iValue *= 10;
					iValue += (c - '0');
				} else if(iValue >= 0)
					return iValue;
			}
		}
		
		return iValue;
	}
	
	/**
	 * Parallel lists of preset tokens and names, in the same order; null until getPresets runs and
	 * again after setPreset.
	 */
	ArrayList<String> _arrPresets;
	ArrayList<String> _arrPresetNames;
	
	/**
	 * Fetches and caches the preset list; once any request has been made the lists exist, so the
	 * result is true even when no presets were found.
	 */
	boolean getPresets() {
		if(_arrPresets == null) {
			ArrayList<Tuple<String, String>> arrPresets = new ArrayList<Tuple<String, String>>();

			Ptr<PtzConfig> pPtzConfig = new Ptr<PtzConfig>();
			String strProfileName = getPtzToken(pPtzConfig);
		
			String strUrl = _deviceCapConfig._strPtzUrl;
			
			String strPost = getSoapEnvelope(getUsername(), getPassword(), String.format(BODY_GET_PRESETS, strProfileName));
			if(_bPtzVer20)
				strPost = strPost.replaceFirst("/ver10/", "/ver20/");
			String strXml = WebCamUtils.postWebCamTextManual(strUrl, null, null, getPostHeaders(), 15000, strPost);
			// If the PTZ token gets no GetPresetsResponse, the request is resent with the media
			// profile token of the same profile.
			if(!StringUtils.contains(strXml, "GetPresetsResponse>")) {
				int iProfileIndex;
				if(_bForcePtzToken < 0) {
					if(_iSelectedProfileIndex < 0)
						iProfileIndex = getProfileIndex(640, 480, false);
					else
						iProfileIndex = _iSelectedProfileIndex;
				} else
					iProfileIndex = _bForcePtzToken-1;
				
				Profile profile = _arrProfiles != null && iProfileIndex >= 0 && iProfileIndex < _arrProfiles.size() ? _arrProfiles.get(iProfileIndex) : null;
				if(profile != null)
					strProfileName = profile._strToken;
				
				strPost = getSoapEnvelope(getUsername(), getPassword(), String.format(BODY_GET_PRESETS, strProfileName));
				if(_bPtzVer20)
					strPost = strPost.replaceFirst("/ver10/", "/ver20/");
				strXml = WebCamUtils.postWebCamTextManual(strUrl, null, null, getPostHeaders(), 15000, strPost);
			}
			if(strXml != null && strXml.startsWith("<?xml")) {
				int iStart = 0;
				for(;;) {
					// Each preset fragment runs from the "Preset " tag name to the next closing
					// "Preset>" and yields its token and name.
					iStart = StringUtils.indexOf(strXml, "Preset ", iStart, true);
					if(iStart < 0)
						break;
					int iEnd = strXml.indexOf("Preset>", iStart);
					if(iEnd < 0)
						break;
					
					String strPresetXml = strXml.substring(iStart, iEnd);
					String strPresetToken = StringUtils.getValueBetween(strPresetXml, "token=\"", "\"");
					String strPresetName = StringUtils.getValueBetween(strPresetXml, "Name>", "<");
					
					arrPresets.add(new Tuple<String, String>(strPresetToken, strPresetName));
				}
			}
			
			// Sorting is decided from the first token only; when it starts with "preset-", tokens
			// are ordered by their number so preset-10 comes after preset-2 instead of after
			// preset-1.
			boolean bSortPresets = false;
			if(arrPresets.size() > 0) {
				String strToken = arrPresets.get(0).get();
				if(strToken.startsWith("preset-"))
					bSortPresets = true;
			}
			if(bSortPresets) {
				Collections.sort(arrPresets, new Comparator<Tuple<String, String>>() {
					@Override
					public int compare(Tuple<String, String> t1, Tuple<String, String> t2) {
						int iToken1 = findFirstNumber(t1.get());
						int iToken2 = findFirstNumber(t2.get());
						
						return iToken1 < iToken2 ? -1 : iToken1 == iToken2 ? 0 : 1;
					}
				});
			}
			
			_arrPresets = new ArrayList<String>();
			_arrPresetNames = new ArrayList<String>();
			for(Tuple<String, String> item : arrPresets) {
				_arrPresets.add(item.get());
				_arrPresetNames.add(item.get2());
			}
		}
		
		if(_arrPresets == null)
			return false;
		
		return true;
	}
	
	@Override
	public boolean gotoPreset(int iPreset) {
		if(!preparePtz())
			return false;
		
		// A position past the end of the list is refused without a request.
		if(!getPresets() || iPreset > _arrPresets.size())
			return false;

		boolean bAck = false;
		
		Ptr<PtzConfig> pPtzConfig = new Ptr<PtzConfig>();
		String strProfileName = getPtzToken(pPtzConfig);
		
		String strPresetToken = _arrPresets.get(iPreset - 1);
	
		String strUrl = _deviceCapConfig._strPtzUrl;
		
		String strPost = getSoapEnvelope(getUsername(), getPassword(), String.format(BODY_GOTO_PRESET, strProfileName, strPresetToken));
		if(_bPtzVer20)
			strPost = strPost.replaceFirst("/ver10/", "/ver20/");
		String strXml = WebCamUtils.postWebCamTextManual(strUrl, null, null, getPostHeaders(), 15000, strPost);
		if(strXml != null && strXml.startsWith("<?xml")) {
			bAck = StringUtils.contains(strXml, "GotoPresetResponse");
		}
		return bAck;
	}

	@Override
	public boolean setPreset(int iPreset) {
		if(!preparePtz())
			return false;
		
		String strPresetName;
		String strPresetTokenPart;
		if(getPresets() && iPreset <= _arrPresets.size()) {
			strPresetName = _arrPresetNames.get(iPreset - 1);
			strPresetTokenPart = "<PresetToken>" + _arrPresets.get(iPreset - 1) + "</PresetToken>";
		} else {
			// Without a token the device picks the new preset's token, so the slot number only
			// becomes the preset name.
			strPresetName = "" + iPreset;
			strPresetTokenPart = "";
		}

		boolean bAck = false;
		
		Ptr<PtzConfig> pPtzConfig = new Ptr<PtzConfig>();
		String strProfileName = getPtzToken(pPtzConfig);
	
		String strUrl = _deviceCapConfig._strPtzUrl;
		
		String strPost = getSoapEnvelope(getUsername(), getPassword(), String.format(BODY_SET_PRESET, strProfileName, strPresetName, strPresetTokenPart));
		if(_bPtzVer20)
			strPost = strPost.replaceFirst("/ver10/", "/ver20/");
		String strXml = WebCamUtils.postWebCamTextManual(strUrl, null, null, getPostHeaders(), 15000, strPost);
		if(strXml != null && strXml.startsWith("<?xml")) {
			bAck = StringUtils.contains(strXml, "SetPresetResponse");
		}
		
		// The cache is dropped whatever the reply, so the next preset call reloads the list
		// including any new token.
		_arrPresets = null;
		_arrPresetNames = null;
		
		return bAck;
	}
	
	/**
	 * Shared by the pan and zoom key-up handlers: releasing a key always sends a real stop.
	 */
	boolean ptzStop() {
		if(!preparePtz())
			return false;
		return internalPtzStop(false);
	}

	@Override
	public boolean panKeyDown(PanDirection pan) {
		if(!preparePtz())
			return false;
		
		Ptr<PtzConfig> pPtzConfig = new Ptr<PtzConfig>();
		String strProfileName = getPtzToken(pPtzConfig);
	
		PtzConfig ptzConfig = pPtzConfig.get();
		if(ptzConfig == null)
			return false;
		
		if(!ptzConfig._bHasRelativePanTilt && !ptzConfig._bHasContinuousPanTilt)
			return false;
		
		String strBody = null;
		// Relative moves are used when available, except on ver20 devices that also support
		// continuous moves, which get the continuous form.
		if(ptzConfig._bHasRelativePanTilt && (!_bPtzVer20 || !ptzConfig._bHasContinuousPanTilt)) {
			String strBodyFormat = _bPtzVer20 ? BODY_PTZ_RELATIVE_VER20 : BODY_PTZ_RELATIVE;
			
			String fX = Float.toString((ptzConfig._fRangePanMax - ptzConfig._fRangePanMin) / _fDefaultPanRelativeDivisor);
			String fY = Float.toString((ptzConfig._fRangeTiltMax - ptzConfig._fRangeTiltMin) / _fDefaultTiltRelativeDivisor);
			
			switch(pan) {
			case Left:
				strBody = String.format(strBodyFormat, strProfileName, "-" + fX, "0", "0");
				break;
			case Right:
				strBody = String.format(strBodyFormat, strProfileName, fX, "0", "0");
				break;
			case Up:
				// Up sends a negative tilt value and Down a positive one.
				strBody = String.format(strBodyFormat, strProfileName, "0", "-" + fY, "0");
				break;
			case Down:
				strBody = String.format(strBodyFormat, strProfileName, "0", fY, "0");
				break;
			default:
				break;
			}
		} else if(ptzConfig._bHasContinuousPanTilt) {
			String strBodyFormat = _bPtzVer20 ? BODY_PTZ_CONTINUOUS_VER20 : BODY_PTZ_CONTINUOUS;
			
			// The continuous velocity is range divided by divisor unless the configuration has a
			// positive default speed, which wins: speed 0.2 is sent as 0.2.
			String fX = Float.toString((ptzConfig._fRangePanMax - ptzConfig._fRangePanMin) / _fDefaultPanContinuousDivisor);
			String fY = Float.toString((ptzConfig._fRangeTiltMax - ptzConfig._fRangeTiltMin) / _fDefaultTiltContinuousDivisor);
			
			if(ptzConfig._fDefaultPanSpeed > 0)
				fX = StringUtils.toString(Float.valueOf(ptzConfig._fDefaultPanSpeed));
			if(ptzConfig._fDefaultTiltSpeed > 0)
				fY = StringUtils.toString(Float.valueOf(ptzConfig._fDefaultTiltSpeed));
			
			switch(pan) {
			case Left:
				strBody = String.format(strBodyFormat, strProfileName, "-" + fX, "0", "0");
				break;
			case Right:
				strBody = String.format(strBodyFormat, strProfileName, fX, "0", "0");
				break;
			case Up:
				strBody = String.format(strBodyFormat, strProfileName, "0", "-" + fY, "0");
				break;
			case Down:
				strBody = String.format(strBodyFormat, strProfileName, "0", fY, "0");
				break;
			default:
				break;
			}
		}
		
		if(strBody == null)
			return false;
		
		String strUrl = _deviceCapConfig._strPtzUrl;
		
		String strPost = getSoapEnvelope(getUsername(), getPassword(), strBody);
		
		String strXml = WebCamUtils.postWebCamTextManual(strUrl, null, null, getPostHeaders(), 15000, strPost);
		if(strXml != null && strXml.startsWith("<?xml")) {
			// The match on "MoveResponse" accepts both RelativeMoveResponse and
			// ContinuousMoveResponse.
			return StringUtils.contains(strXml, "MoveResponse");
		}
		return false;
	}

	@Override
	public boolean panKeyUp(PanDirection pan) {
		return ptzStop();
	}

	@Override
	public boolean zoomKeyDown(CameraInterface.ZOOM dir) {
		if(!preparePtz())
			return false;

		Ptr<PtzConfig> pPtzConfig = new Ptr<PtzConfig>();
		String strProfileName = getPtzToken(pPtzConfig);
	
		PtzConfig ptzConfig = pPtzConfig.get();
		if(ptzConfig == null)
			return false;
		
		if(!ptzConfig._bHasRelativeZoom && !ptzConfig._bHasContinuousZoom)
			return false;

		String strBody = null;
		
		if(ptzConfig._bHasRelativeZoom && (!_bPtzVer20 || !ptzConfig._bHasContinuousZoom)) {
			String strBodyFormat = _bPtzVer20 ? BODY_PTZ_RELATIVE_VER20 : BODY_PTZ_RELATIVE;
			
			// With the default zoom range 0..1 the relative step is 1/5 = 0.2.
			String fZ = Float.toString((ptzConfig._fRangeZoomMax - ptzConfig._fRangeZoomMin) / _fDefaultZoomRelativeDivisor);
			
			switch(dir) {
			case IN:
				strBody = String.format(strBodyFormat, strProfileName, "0", "0", fZ);
				break;
			case OUT:
				strBody = String.format(strBodyFormat, strProfileName, "0", "0", "-" + fZ);
				break;
			default:
				break;
			}
		} else if(ptzConfig._bHasContinuousZoom) {
			String strBodyFormat = _bPtzVer20 ? BODY_PTZ_CONTINUOUS_VER20 : BODY_PTZ_CONTINUOUS;
			
			// A positive default zoom speed replaces the range-based velocity.
			String fZ = Float.toString((ptzConfig._fRangeZoomMax - ptzConfig._fRangeZoomMin) / _fDefaultZoomContinuousDivisor);
			if(ptzConfig._fDefaultZoomSpeed > 0)
				fZ = StringUtils.toString(Float.valueOf(ptzConfig._fDefaultZoomSpeed));
			
			switch(dir) {
			case IN:
				strBody = String.format(strBodyFormat, strProfileName, "0", "0", fZ);
				break;
			case OUT:
				strBody = String.format(strBodyFormat, strProfileName, "0", "0", "-" + fZ);
				break;
			default:
				break;
			}
		}
		
		if(strBody == null)
			return false;
		
		String strUrl = _deviceCapConfig._strPtzUrl;
		
		String strPost = getSoapEnvelope(getUsername(), getPassword(), strBody);
		
		String strXml = WebCamUtils.postWebCamTextManual(strUrl, null, null, getPostHeaders(), 15000, strPost);
		if(strXml != null && strXml.startsWith("<?xml")) {
			return StringUtils.contains(strXml, "MoveResponse");
		}
		return false;
	}

	@Override
	public boolean zoomKeyUp(CameraInterface.ZOOM dir) {
		return ptzStop();
	}

	@Override
	public boolean setRelay(int iRelay, boolean value) {
		if(!getDeviceInformation() || !getDeviceCapConfig())
			return false;
		boolean bAck = false;
		if(_deviceCapConfig._strRelayOutputToken != null) {
			String strUrl = m_strUrlRoot + URL_PATH_ONVIF;
			
			// true maps to the logical state active and false to inactive.
			String strPost = getSoapEnvelope(getUsername(), getPassword(), String.format(BODY_SET_RELAY_OUTPUT, _deviceCapConfig._strRelayOutputToken, value ? "active" : "inactive"));
			String strXml = WebCamUtils.postWebCamTextManual(strUrl, null, null, getPostHeaders(), 15000, strPost);
			if(strXml != null && strXml.startsWith("<?xml")) {
				bAck = StringUtils.contains(strXml, "SetRelayOutputStateResponse");
			}
		}
		return bAck;
	}

	/**
	 * Registers this driver: it asks for a custom port and labels it as the HTTP/ONVIF port.
	 */
	public static class CameraProvider extends CameraProviderInterface.ClassStub {

		public CameraProvider(String strCategory, String strModel, int iCapabilities) {
			super(strCategory, strModel, iCapabilities);
		}
		public CameraProvider(String strCategory, String strModel) {
			// The two-argument form uses the class's fixed capability mask.
			super(strCategory, strModel, CAPABILITIES);
		}
		
		@Override
		public CameraProviderInterface.PROTOCOL getProtocol() {
			return CameraProviderInterface.PROTOCOL.CUSTOM_PORT;
		}

		@Override
		public String getPortLabel() {
			return "Http/Onvif Port";
		}
		
		@Override
		public String getComment() {
			// Hint shown to the user; the instance number entered there is what getProfileIndex
			// reads as a 1-based profile number.
			return "Enter stream number in Ch.# field (use 99 to force jpeg feed).";
		}
	
		@Override
		public boolean isDvr() {
			return false;
		}
	}
}
