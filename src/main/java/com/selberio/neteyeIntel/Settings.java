/*
 * Keeps every user preference in memory and moves it between SharedPreferences and fields.
 * createFromSharedPreferences builds an instance and loads each key with its default. The
 * accessors change fields only in memory, and nothing reaches storage until
 * saveToSharedPreferences commits every field at once. The first load that finds them missing
 * fills in a web server port and admin password and persists them. A subset of the fields can be
 * written as a flat XML text to the settings directory; getXmlFragment reads single values back
 * out of such text, and static helpers report the app version and facts about device and
 * installer.
 */
package com.selberio.neteyeIntel;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Environment;

import com.obmetra.WebCamViewerCommon.SdCardUtils;
import com.obmetra.androidutils.ApplicationUtils;
import com.obmetra.common.StringUtils;
import com.obmetra.jsputils.EncodingUtils;

import com.selberio.neteyeIntel.webserver.IpCamWebServerSingleton;

import java.io.File;
import java.security.SecureRandom;

/** The app's preferences, kept in the shared preferences file "SharedPrefs"; each key is the property name. */
public class Settings {
	public static final String TAG = Settings.class.getPackage().getName();
	public static final String SHARED_PREFS_NAME = "SharedPrefs";

	/**
	 * Computed once at class load from the external storage root; it is not final, and
	 * DEFAULT_SNAPSHOT_DIR keeps the value derived at load time even if this one is reassigned
	 * later.
	 */
	public static String DEFAULT_SETTINGS_DIR = Environment.getExternalStorageDirectory().getAbsolutePath() + "/IpCamViewer";
	public static String DEFAULT_SNAPSHOT_DIR = DEFAULT_SETTINGS_DIR + "/Snapshots";

	/**
	 * Each field's preference key is its name without the underscore and type prefix, e.g.
	 * _iWidgetFreq is "widgetFreq" and _strType is "type"; a new field needs matching lines in
	 * load, save and, if it should travel, the XML export.
	 */
	int _iWidgetFreq;
	int _iWidgetCellularFreq;
	int _iWidgetNameLocation;
	boolean _bWidgetRoaming;
	boolean _bShowWidgetTimestamp;
	boolean _bShowWidgetCameraName;
	boolean _bEnableAutoScreenOrientation;
	boolean _bHidePtzMessages;
	boolean _bAutoHideControls;
	boolean _bAutoHideCameraInfo;
	boolean _bForceFullBrightness;
	int _iDimDisplayPercent;
	int _iUserAgent;
	int _iConnectTimeoutSec;
	/**
	 * Empty means no app password; the launcher asks for it only when this is non-empty.
	 */
	String _strAppPassword;
	/**
	 * 0 makes the launcher ask on every start; otherwise a correct entry stays valid for this many
	 * millis.
	 */
	long _lAppPasswordTimeoutMillis;
	boolean _bShowStatusBarGallery;
	boolean _bShowStatusBarMatrix;
	boolean _bShowStatusBarDetail;
	boolean _bDisableNetworkCheck;
	int _iAutoSequenceSec;
	boolean _bMatrixViewIgnoreAspectRatio;
	int _iMatrixNameFontSize;
	int _iMatrixViewColumns;
	/**
	 * null means never chosen and reads back as the system notification sound; the setter stores
	 * "" for null, so a chosen silence stays distinct from unset.
	 */
	String _strConnLossSound;
	String _strMotionDetectionSound;
	boolean _bDisablePtzGestures;
	boolean _bForceResetConnection;
	int _iDisableNewerTls11Plus;
	boolean _bEnablePublicTlCams;
	boolean _bEnableWebServer;
	String _strWebServerIp;
	/**
	 * -1 is the "not yet assigned" mark that loadFromSharedPreferences replaces with a generated
	 * port.
	 */
	int _iWebServerPort;
	boolean _bWebServerUseSsl;
	String _strWebServerViewerName;
	String _strWebServerViewerPwd;
	String _strWebServerAdminName;
	/**
	 * null is the "not yet assigned" mark; loading replaces it with a generated hex string.
	 */
	String _strWebServerAdminPwd;
	int _iBackgroundAudioMode;
	/**
	 * Index into the list of enabled cameras; the launcher sets it when it opens a camera's detail
	 * view.
	 */
	int _iLastPosition;
	boolean _bRecordMode;
	String _strSnapshotDir;
	String _strLastChangeLogSeen;
	String _strLastSetName;
	// the last camera entered
	String _strType;
	String _strUrl;
	String _strUsername;
	String _strPassword;
	String _strTypeWebCam;
	String _strUrlWebCam;
	String _strPortOverrides;

	/**
	 * Loading can also write to prefs, because of the first-use web server values.
	 */
	public static Settings createFromSharedPreferences(final SharedPreferences prefs) {
		Settings output = new Settings();
		output.loadFromSharedPreferences(prefs);
		return output;
	}

	/**
	 * Each read falls back to the default written here when the key is absent; a key stored with
	 * another type makes SharedPreferences throw ClassCastException.
	 */
	void loadFromSharedPreferences(final SharedPreferences prefs) {
		_iWidgetFreq = prefs.getInt("widgetFreq", 1800);
		_iWidgetCellularFreq = prefs.getInt("widgetCellularFreq", 3600);
		_iWidgetNameLocation = prefs.getInt("widgetNameLocation", 1);
		_bWidgetRoaming = prefs.getBoolean("widgetRoaming", false);
		_bShowWidgetTimestamp = prefs.getBoolean("showWidgetTimestamp", true);
		_bShowWidgetCameraName = prefs.getBoolean("showWidgetCameraName", true);
		_bEnableAutoScreenOrientation = prefs.getBoolean("enableAutoScreenOrientation", true);
		_bHidePtzMessages = prefs.getBoolean("hidePtzMessages", false);
		_bAutoHideControls = prefs.getBoolean("autoHideControls", true);
		_bAutoHideCameraInfo = prefs.getBoolean("autoHideCameraInfo", false);
		_bForceFullBrightness = prefs.getBoolean("forceFullBrightness", false);
		_iDimDisplayPercent = prefs.getInt("dimDisplayPercent", 0);
		_iUserAgent = prefs.getInt("userAgent", 0);
		_iConnectTimeoutSec = prefs.getInt("connectTimeoutSec", 15);
		_strAppPassword = prefs.getString("appPassword", "");
		_lAppPasswordTimeoutMillis = prefs.getLong("appPasswordTimeoutMillis", 0);
		_bShowStatusBarGallery = prefs.getBoolean("showStatusBarGallery", true);
		_bShowStatusBarMatrix = prefs.getBoolean("showStatusBarMatrix", true);
		_bShowStatusBarDetail = prefs.getBoolean("showStatusBarDetail", true);
		_bDisableNetworkCheck = prefs.getBoolean("disableNetworkCheck", false);
		_iAutoSequenceSec = prefs.getInt("autoSequenceSec", 10);
		_bMatrixViewIgnoreAspectRatio = prefs.getBoolean("matrixViewIgnoreAspectRatio", false);
		_iMatrixNameFontSize = prefs.getInt("matrixNameFontSize", 14);
		_iMatrixViewColumns = prefs.getInt("matrixViewColumns", 2);
		_strConnLossSound = prefs.getString("connLossSound", null);
		_strMotionDetectionSound = prefs.getString("motionDetectionSound", null);
		_bDisablePtzGestures = prefs.getBoolean("disablePtzGestures", false);
		_bForceResetConnection = prefs.getBoolean("forceResetConnection", true);
		_iDisableNewerTls11Plus = prefs.getInt("disableNewerTls11Plus", 0);
		_bEnablePublicTlCams = prefs.getBoolean("enablePublicTlCams", false);
		_bEnableWebServer = prefs.getBoolean("enableWebServer", false);
		_strWebServerIp = prefs.getString("webServerIp", "");
		_iWebServerPort = prefs.getInt("webServerPort", -1);
		_bWebServerUseSsl = prefs.getBoolean("webServerUseSsl", false);
		_strWebServerViewerName = prefs.getString("webServerViewerName", "viewer");
		_strWebServerViewerPwd = prefs.getString("webServerViewerPwd", "");
		_strWebServerAdminName = prefs.getString("webServerAdminName", "admin");
		_strWebServerAdminPwd = prefs.getString("webServerAdminPwd", null);
		_iBackgroundAudioMode = prefs.getInt("backgroundAudioMode", 0);
		_iLastPosition = prefs.getInt("lastPosition", 0);
		_bRecordMode = prefs.getBoolean("recordMode", false);
		// Falls back to the snapshot directory computed at class load.
		_strSnapshotDir = prefs.getString("snapshotDir", DEFAULT_SNAPSHOT_DIR);
		_strLastChangeLogSeen = prefs.getString("lastChangeLogSeen", null);
		_strLastSetName = prefs.getString("lastSetName", null);
		_strType = prefs.getString("type", null);
		_strUrl = prefs.getString("url", "");
		_strUsername = prefs.getString("username", "");
		_strPassword = prefs.getString("password", "");
		_strTypeWebCam = prefs.getString("typeWebCam", null);
		_strUrlWebCam = prefs.getString("urlWebCam", null);
		_strPortOverrides = prefs.getString("portOverrides", "");

		// the built-in web server gets a random port and admin password on first use (SettingsActivity requires one), kept from then on
		if (_iWebServerPort < 0 || _strWebServerAdminPwd == null) {
			// Each half fills only what is missing, so a stored port survives when only the
			// password is absent, and the other way round.
			if (_iWebServerPort < 0)
				_iWebServerPort = IpCamWebServerSingleton.getRandomPort();
			if (_strWebServerAdminPwd == null)
				_strWebServerAdminPwd = Long.toHexString(new SecureRandom().nextLong() | Long.MIN_VALUE);
			// Commits only these two keys, synchronously, so later loads see the same generated
			// values even if saveToSharedPreferences is never called.
			prefs.edit().putInt("webServerPort", _iWebServerPort).putString("webServerAdminPwd", _strWebServerAdminPwd).commit();
		}
	}

	/**
	 * Writes every field in one editor and commits synchronously on the calling thread. putString
	 * with null removes the key, so null fields such as the sounds or _strType read back as their
	 * null defaults on the next load.
	 */
	public void saveToSharedPreferences(final SharedPreferences prefs) {
		final SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("widgetFreq", _iWidgetFreq);
		editor.putInt("widgetCellularFreq", _iWidgetCellularFreq);
		editor.putInt("widgetNameLocation", _iWidgetNameLocation);
		editor.putBoolean("widgetRoaming", _bWidgetRoaming);
		editor.putBoolean("showWidgetTimestamp", _bShowWidgetTimestamp);
		editor.putBoolean("showWidgetCameraName", _bShowWidgetCameraName);
		editor.putBoolean("enableAutoScreenOrientation", _bEnableAutoScreenOrientation);
		editor.putBoolean("hidePtzMessages", _bHidePtzMessages);
		editor.putBoolean("autoHideControls", _bAutoHideControls);
		editor.putBoolean("autoHideCameraInfo", _bAutoHideCameraInfo);
		editor.putBoolean("forceFullBrightness", _bForceFullBrightness);
		editor.putInt("dimDisplayPercent", _iDimDisplayPercent);
		editor.putInt("userAgent", _iUserAgent);
		editor.putInt("connectTimeoutSec", _iConnectTimeoutSec);
		editor.putString("appPassword", _strAppPassword);
		editor.putLong("appPasswordTimeoutMillis", _lAppPasswordTimeoutMillis);
		editor.putBoolean("showStatusBarGallery", _bShowStatusBarGallery);
		editor.putBoolean("showStatusBarMatrix", _bShowStatusBarMatrix);
		editor.putBoolean("showStatusBarDetail", _bShowStatusBarDetail);
		editor.putBoolean("disableNetworkCheck", _bDisableNetworkCheck);
		editor.putInt("autoSequenceSec", _iAutoSequenceSec);
		editor.putBoolean("matrixViewIgnoreAspectRatio", _bMatrixViewIgnoreAspectRatio);
		editor.putInt("matrixNameFontSize", _iMatrixNameFontSize);
		editor.putInt("matrixViewColumns", _iMatrixViewColumns);
		editor.putString("connLossSound", _strConnLossSound);
		editor.putString("motionDetectionSound", _strMotionDetectionSound);
		editor.putBoolean("disablePtzGestures", _bDisablePtzGestures);
		editor.putBoolean("forceResetConnection", _bForceResetConnection);
		editor.putInt("disableNewerTls11Plus", _iDisableNewerTls11Plus);
		editor.putBoolean("enablePublicTlCams", _bEnablePublicTlCams);
		editor.putBoolean("enableWebServer", _bEnableWebServer);
		editor.putString("webServerIp", _strWebServerIp);
		editor.putInt("webServerPort", _iWebServerPort);
		editor.putBoolean("webServerUseSsl", _bWebServerUseSsl);
		editor.putString("webServerViewerName", _strWebServerViewerName);
		editor.putString("webServerViewerPwd", _strWebServerViewerPwd);
		editor.putString("webServerAdminName", _strWebServerAdminName);
		editor.putString("webServerAdminPwd", _strWebServerAdminPwd);
		editor.putInt("backgroundAudioMode", _iBackgroundAudioMode);
		editor.putInt("lastPosition", _iLastPosition);
		editor.putBoolean("recordMode", _bRecordMode);
		editor.putString("snapshotDir", _strSnapshotDir);
		editor.putString("lastChangeLogSeen", _strLastChangeLogSeen);
		editor.putString("lastSetName", _strLastSetName);
		editor.putString("type", _strType);
		editor.putString("url", _strUrl);
		editor.putString("username", _strUsername);
		editor.putString("password", _strPassword);
		editor.putString("typeWebCam", _strTypeWebCam);
		editor.putString("urlWebCam", _strUrlWebCam);
		editor.putString("portOverrides", _strPortOverrides);
		editor.commit();
	}

	/**
	 * Setters change memory only; callers must call saveToSharedPreferences for a change to
	 * outlive this instance.
	 */
	public int getWidgetFreq() { return _iWidgetFreq; }
	public void setWidgetFreq(int value) { _iWidgetFreq = value; }
	public int getWidgetCellularFreq() { return _iWidgetCellularFreq; }
	public void setWidgetCellularFreq(int value) { _iWidgetCellularFreq = value; }
	public int getWidgetNameLocation() { return _iWidgetNameLocation; }
	public void setWidgetNameLocation(int value) { _iWidgetNameLocation = value; }
	public boolean getWidgetRoaming() { return _bWidgetRoaming; }
	public void setWidgetRoaming(boolean value) { _bWidgetRoaming = value; }
	public boolean getShowWidgetTimestamp() { return _bShowWidgetTimestamp; }
	public void setShowWidgetTimestamp(boolean value) { _bShowWidgetTimestamp = value; }
	public boolean getShowWidgetCameraName() { return _bShowWidgetCameraName; }
	public void setShowWidgetCameraName(boolean value) { _bShowWidgetCameraName = value; }
	public boolean getEnableAutoScreenOrientation() { return _bEnableAutoScreenOrientation; }
	public void setEnableAutoScreenOrientation(boolean value) { _bEnableAutoScreenOrientation = value; }
	public boolean getHidePtzMessages() { return _bHidePtzMessages; }
	public void setHidePtzMessages(boolean value) { _bHidePtzMessages = value; }
	public boolean getAutoHideControls() { return _bAutoHideControls; }
	public void setAutoHideControls(boolean value) { _bAutoHideControls = value; }
	public boolean getAutoHideCameraInfo() { return _bAutoHideCameraInfo; }
	public void setAutoHideCameraInfo(boolean value) { _bAutoHideCameraInfo = value; }
	public boolean getForceFullBrightness() { return _bForceFullBrightness; }
	public void setForceFullBrightness(boolean value) { _bForceFullBrightness = value; }
	public int getDimDisplayPercent() { return _iDimDisplayPercent; }
	public void setDimDisplayPercent(int value) { _iDimDisplayPercent = value; }
	public int getUserAgent() { return _iUserAgent; }
	public void setUserAgent(int value) { _iUserAgent = value; }
	public int getConnectTimeoutSec() { return _iConnectTimeoutSec; }
	public void setConnectTimeoutSec(int value) { _iConnectTimeoutSec = value; }
	public String getAppPassword() { return _strAppPassword; }
	public void setAppPassword(String value) { _strAppPassword = value; }
	public long getAppPasswordTimeoutMillis() { return _lAppPasswordTimeoutMillis; }
	public void setAppPasswordTimeoutMillis(long value) { _lAppPasswordTimeoutMillis = value; }
	public boolean getShowStatusBarGallery() { return _bShowStatusBarGallery; }
	public void setShowStatusBarGallery(boolean value) { _bShowStatusBarGallery = value; }
	public boolean getShowStatusBarMatrix() { return _bShowStatusBarMatrix; }
	public void setShowStatusBarMatrix(boolean value) { _bShowStatusBarMatrix = value; }
	public boolean getShowStatusBarDetail() { return _bShowStatusBarDetail; }
	public void setShowStatusBarDetail(boolean value) { _bShowStatusBarDetail = value; }
	public boolean getDisableNetworkCheck() { return _bDisableNetworkCheck; }
	public void setDisableNetworkCheck(boolean value) { _bDisableNetworkCheck = value; }
	public int getAutoSequenceSec() { return _iAutoSequenceSec; }
	public void setAutoSequenceSec(int value) { _iAutoSequenceSec = value; }
	public boolean getMatrixViewIgnoreAspectRatio() { return _bMatrixViewIgnoreAspectRatio; }
	public void setMatrixViewIgnoreAspectRatio(boolean value) { _bMatrixViewIgnoreAspectRatio = value; }
	public int getMatrixNameFontSize() { return _iMatrixNameFontSize; }
	public void setMatrixNameFontSize(int value) { _iMatrixNameFontSize = value; }
	public int getMatrixViewColumns() { return _iMatrixViewColumns; }
	public void setMatrixViewColumns(int value) { _iMatrixViewColumns = value; }
	/** @return the sound's uri, the system notification sound until one is chosen, "" for silent */
	public String getConnLossSound(Context ctx) {
		// The default is worked out on each call and never stored, so an unset sound follows the
		// system's current notification sound.
		return _strConnLossSound != null ? _strConnLossSound : RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION).toString();
	}
	/**
	 * Maps null to "" so that clearing the sound is remembered as silent instead of falling back
	 * to the default.
	 */
	public void setConnLossSound(String value) { _strConnLossSound = value != null ? value : ""; }
	public String getMotionDetectionSound(Context ctx) {
		return _strMotionDetectionSound != null ? _strMotionDetectionSound : RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION).toString();
	}
	/**
	 * Same null-to-"" rule as setConnLossSound.
	 */
	public void setMotionDetectionSound(String value) { _strMotionDetectionSound = value != null ? value : ""; }
	public boolean getDisablePtzGestures() { return _bDisablePtzGestures; }
	public void setDisablePtzGestures(boolean value) { _bDisablePtzGestures = value; }
	public boolean getForceResetConnection() { return _bForceResetConnection; }
	public void setForceResetConnection(boolean value) { _bForceResetConnection = value; }
	public int getDisableNewerTls11Plus() { return _iDisableNewerTls11Plus; }
	public void setDisableNewerTls11Plus(int value) { _iDisableNewerTls11Plus = value; }
	public boolean getEnablePublicTlCams() { return _bEnablePublicTlCams; }
	public boolean getEnableWebServer() { return _bEnableWebServer; }
	public void setEnableWebServer(boolean value) { _bEnableWebServer = value; }
	public String getWebServerIp() { return _strWebServerIp; }
	public void setWebServerIp(String value) { _strWebServerIp = value; }
	public int getWebServerPort() { return _iWebServerPort; }
	public void setWebServerPort(int value) { _iWebServerPort = value; }
	public boolean getWebServerUseSsl() { return _bWebServerUseSsl; }
	public void setWebServerUseSsl(boolean value) { _bWebServerUseSsl = value; }
	public String getWebServerViewerName() { return _strWebServerViewerName; }
	public void setWebServerViewerName(String value) { _strWebServerViewerName = value; }
	public String getWebServerViewerPwd() { return _strWebServerViewerPwd; }
	public void setWebServerViewerPwd(String value) { _strWebServerViewerPwd = value; }
	public String getWebServerAdminName() { return _strWebServerAdminName; }
	public void setWebServerAdminName(String value) { _strWebServerAdminName = value; }
	public String getWebServerAdminPwd() { return _strWebServerAdminPwd; }
	public void setWebServerAdminPwd(String value) { _strWebServerAdminPwd = value; }
	public int getBackgroundAudioMode() { return _iBackgroundAudioMode; }
	public void setBackgroundAudioMode(int value) { _iBackgroundAudioMode = value; }
	public int getLastPosition() { return _iLastPosition; }
	public void setLastPosition(int value) { _iLastPosition = value; }
	public boolean getRecordMode() { return _bRecordMode; }
	public void setRecordMode(boolean value) { _bRecordMode = value; }
	public String getSnapshotDir() { return _strSnapshotDir; }
	public void setSnapshotDir(String value) { _strSnapshotDir = value; }
	public String getLastChangeLogSeen() { return _strLastChangeLogSeen; }
	public void setLastChangeLogSeen(String value) { _strLastChangeLogSeen = value; }
	public void setLastSetName(String value) { _strLastSetName = value; }
	public String getType() { return _strType; }
	public void setType(String value) { _strType = value; }
	public String getUrl() { return _strUrl; }
	public void setUrl(String value) { _strUrl = value; }
	public String getUsername() { return _strUsername; }
	public void setUsername(String value) { _strUsername = value; }
	public String getPassword() { return _strPassword; }
	public void setPassword(String value) { _strPassword = value; }
	public void setTypeWebCam(String value) { _strTypeWebCam = value; }
	public void setUrlWebCam(String value) { _strUrlWebCam = value; }
	public void setPortOverrides(String value) { _strPortOverrides = value; }

	//------------------------------------------------------------------------------------------
	// statics

	public static String getVersionNumber(Context ctx) {
		// Stays "" when the package lookup throws.
		String output = "";
		try {
			output = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
		}
		catch (Exception e) {
		}
		// versionName can be null, so the result is never null.
		return output != null ? output : "";
	}
	/** @return whether this is an Amazon device */
	public static boolean isAz(Context ctx) {
		// Case-insensitive compare against the manufacturer string.
		return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
	}
	/** @return whether the app was installed from an app store */
	public static boolean isAm(Context ctx) {
		String strInstaller = null;
		try {
			// null when no installer is recorded; an exception also leaves it null, so the result
			// is false in both cases.
			strInstaller = ctx.getPackageManager().getInstallerPackageName(ctx.getPackageName());
		}
		catch (Exception e) {
		}
		// Both null and "" count as no installer.
		return !StringUtils.isEmpty(strInstaller);
	}
	public static boolean isFireTv() {
		// A prefix match against the model string.
		return StringUtils.startsWith(Build.MODEL, "AFT");
	}
	/** @return whether verbose logging is on (debuggable build) */
	public static boolean ll(Context ctx) {
		// Delegates entirely to ApplicationUtils.isD.
		return ApplicationUtils.isD(ctx);
	}

	//------------------------------------------------------------------------------------------
	// import/export

	public static void appendXmlFragment(StringBuilder buf, String strKey, boolean value) {
		// Boolean.toString yields "true" or "false"; these two overloads never pass null, so their
		// element is always written.
		appendXmlFragment(buf, strKey, Boolean.toString(value));
	}
	public static void appendXmlFragment(StringBuilder buf, String strKey, int value) {
		appendXmlFragment(buf, strKey, Integer.toString(value));
	}
	public static void appendXmlFragment(StringBuilder buf, String strKey, String value) {
		// A null value writes no element at all, so getXmlFragment returns null for it just as for
		// a key that was never written.
		if (value != null) {
			// For key "userAgent" and value 0 this appends "<userAgent>0</userAgent>\r\n"; each
			// element ends with CRLF.
			buf.append('<').append(strKey).append('>').append(EncodingUtils.xmlEscape(value, false)).append("</").append(strKey).append(">\r\n");
		}
	}
	/** @return the value of the element strKey in strXml, null when absent */
	public static String getXmlFragment(String strXml, String strKey) {
		String output = null;
		if (strXml != null) {
			// Plain text search, not a parser: the first opening and the first closing tag with
			// this exact name are used, and a tag that carries attributes does not match.
			int iStart = strXml.indexOf("<" + strKey + ">");
			int iEnd = strXml.indexOf("</" + strKey + ">");
			// iEnd > iStart rejects a closing tag found before the opening one; adjacent tags give
			// "" rather than null.
			if (iStart >= 0 && iEnd > iStart) {
				// Skipping strKey.length() + 2 passes the "<" and ">": for "<a>x</a>" and key "a",
				// iStart 0 and iEnd 4 give substring(3, 4), "x".
				output = strXml.substring(iStart + strKey.length() + 2, iEnd);
				// "&amp;" is decoded last so that "&amp;lt;" becomes the text "&lt;" and is not
				// decoded a second time into "<".
				output = output.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&amp;", "&");
			}
		}
		return output;
	}

	/** the settings that make sense on another device (no passwords, no paths, no last camera) */
	public String saveTransferrableSettingsToXml() {
		// The result looks like
		// "<settings>\r\n<widgetFreq>1800</widgetFreq>\r\n...</settings>\r\n", with no XML
		// declaration, and getXmlFragment can read each value back by key.
		StringBuilder buf = new StringBuilder();
		buf.append("<settings>\r\n");
		appendXmlFragment(buf, "widgetFreq", _iWidgetFreq);
		appendXmlFragment(buf, "widgetCellularFreq", _iWidgetCellularFreq);
		appendXmlFragment(buf, "widgetNameLocation", _iWidgetNameLocation);
		appendXmlFragment(buf, "widgetRoaming", _bWidgetRoaming);
		appendXmlFragment(buf, "showWidgetTimestamp", _bShowWidgetTimestamp);
		appendXmlFragment(buf, "showWidgetCameraName", _bShowWidgetCameraName);
		appendXmlFragment(buf, "enableAutoScreenOrientation", _bEnableAutoScreenOrientation);
		appendXmlFragment(buf, "hidePtzMessages", _bHidePtzMessages);
		appendXmlFragment(buf, "autoHideControls", _bAutoHideControls);
		appendXmlFragment(buf, "autoHideCameraInfo", _bAutoHideCameraInfo);
		appendXmlFragment(buf, "forceFullBrightness", _bForceFullBrightness);
		appendXmlFragment(buf, "dimDisplayPercent", _iDimDisplayPercent);
		appendXmlFragment(buf, "userAgent", _iUserAgent);
		appendXmlFragment(buf, "connectTimeoutSec", _iConnectTimeoutSec);
		appendXmlFragment(buf, "showStatusBarGallery", _bShowStatusBarGallery);
		appendXmlFragment(buf, "showStatusBarMatrix", _bShowStatusBarMatrix);
		appendXmlFragment(buf, "showStatusBarDetail", _bShowStatusBarDetail);
		appendXmlFragment(buf, "disableNetworkCheck", _bDisableNetworkCheck);
		appendXmlFragment(buf, "autoSequenceSec", _iAutoSequenceSec);
		appendXmlFragment(buf, "matrixViewIgnoreAspectRatio", _bMatrixViewIgnoreAspectRatio);
		appendXmlFragment(buf, "matrixNameFontSize", _iMatrixNameFontSize);
		appendXmlFragment(buf, "matrixViewColumns", _iMatrixViewColumns);
		appendXmlFragment(buf, "disablePtzGestures", _bDisablePtzGestures);
		appendXmlFragment(buf, "forceResetConnection", _bForceResetConnection);
		appendXmlFragment(buf, "disableNewerTls11Plus", _iDisableNewerTls11Plus);
		appendXmlFragment(buf, "enablePublicTlCams", _bEnablePublicTlCams);
		// Every key above holds a primitive, so every element is present in the output.
		buf.append("</settings>\r\n");
		return buf.toString();
	}
	public boolean saveTransferrableSettingsToSdcard() {
		boolean output = false;
		// The directory is not created here; when it is missing or not writable the method returns
		// false without writing.
		File fDir = new File(DEFAULT_SETTINGS_DIR);
		if (fDir.exists() && fDir.canWrite()) {
			// The path is built from fixed parts, DEFAULT_SETTINGS_DIR + "/settings-iv.xml", and
			// the result is whatever writeToFileNoEx reports.
			output = SdCardUtils.writeToFileNoEx(DEFAULT_SETTINGS_DIR + "/settings-" + "iv" + ".xml", saveTransferrableSettingsToXml());
		}
		return output;
	}
}
