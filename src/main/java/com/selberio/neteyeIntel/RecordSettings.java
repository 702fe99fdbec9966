/*
 * Keeps the recording preferences in memory, loaded from one SharedPreferences file with defaults
 * into a single process-wide instance by getSingleton. Setters change only the in-memory values
 * until saveToSharedPreferences writes them all back. The same keys also serve as element names
 * for an XML export and import, which goes either through a string or through a fixed file under
 * the settings directory. The count of available motion emails is a static value that is never
 * persisted.
 */
package com.selberio.neteyeIntel;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import com.obmetra.WebCamViewerCommon.SdCardUtils;
import com.obmetra.androidutils.FragmentationUtils;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.ResourceUtils;

import java.io.File;

public class RecordSettings {
	public static final String TAG = RecordSettings.class.getPackage().getName();
	public static final int DEFAULT_NOTIF_AVAILABLE_VALUE = -1;

	/**
	 * Name of the preferences file, shared by the singleton load and by every save.
	 */
	final static String SHARED_RECORD_PREFS_NAME = "SharedRecordPrefs";

	/**
	 * These keys name both the stored preferences and the XML elements, so renaming one orphans
	 * values already saved and files already exported.
	 */
	private static final String KEY_SHOW_HELP_ON_START = "showHelpOnStart";
	private static final String KEY_RECORD_PATH = "recordPath";
	private static final String KEY_RECYCLE_AT_MB = "recycleAtMb";
	private static final String KEY_RATE_IPCAM_SECONDS = "rateIpcam";
	private static final String KEY_RATE_WEBCAM_SECONDS = "rateWebcam";
	private static final String KEY_RECORD_QUALITY = "recordQuality";
	private static final String KEY_STAY_IN_MD_SECONDS = "stayInMd";
	private static final String KEY_RECORD_MOTION_NOTIF_ENABLE = "recordMotionNotifEnable";
	private static final String KEY_RECORD_MOTION_EMAIL_ADDRESS = "recordMotionEmailAddress";
	private static final String KEY_RECORD_DISCARD_AFTER_DAYS = "recordDiscardAfterDays";
	
	boolean _bShowHelpOnStart;
	String _strRecordPath;
	int _iRecycleAtMb;
	int _iRateIpcamSeconds;
	int _iRateWebcamSeconds;
	int _iRecordQuality;
	int _iStayInMdSeconds;
	boolean _bRecordMotionNotifEnable;
	String _strRecordMotionEmailAddress;
	int _iDiscardAfterDays;
	
	static long _lRecordMotionEmailCountAvailable = -1;
	/**
	 * Mount points tried in this order when choosing a default record folder; the first one that
	 * passes the write check wins.
	 */
	static final String[] g_arrMicroSdPaths = new String[] {"/mnt/usb_storage", "/mnt/external_sd", "/sdcard/_ExternalSD", "/Removable/MicroSD", "/mnt/media", "/storage/sdcard0", "/storage/usb0", "/storage/usbdisk0", "/storage/extSdCard", "/storage/sdcard1"};
	
	
	/**
	 * Builds the default folder from the first writable candidate, or from the primary external
	 * storage if none passes. For example, if only /mnt/external_sd passes, the result is
	 * "/mnt/external_sd/IpCamViewer/Record". The folder itself is not created here.
	 */
	public static String getDefaultRecordDirectory() {
		String output = null;
		
		for(String strPath : g_arrMicroSdPaths) {
			File fCandidate = new File(strPath);
			if(ResourceUtils.canWriteReally(fCandidate)) {
				output = fCandidate.getAbsolutePath();
				break;
			}
		}
		if(output == null) {
			output = Environment.getExternalStorageDirectory().getAbsolutePath();
		}
		output += "/IpCamViewer/Record";
		
		return output;
	}
	/**
	 * Walks the app's external files folders from last to first and takes the first writable one,
	 * so later entries win. With two writable folders, the result is the second one plus
	 * "/Record". It returns null when there are none or none pass the check.
	 */
	public static String getSecondaryStorageDirectory(final Context ctx) {
		String output = null;
		File[] dirs = FragmentationUtils.getExternalFilesDirs(ctx, null);
		if(dirs != null && dirs.length > 0) {
			for(int i = dirs.length - 1 ; i >= 0 ; i--) {
				File fDir = dirs[i];
				if(ResourceUtils.canWriteReally(fDir)) {
					output = fDir.getAbsolutePath();
					break;
				}
			}
		}
		if(output != null)
			output += "/Record";
		return output;
	}
	/**
	 * Fills every field from prefs, using the literal defaults when a key is absent. The default
	 * record path is computed on each load rather than stored, and is only written once the
	 * settings are saved.
	 */
	void loadFromSharedPreferences(final SharedPreferences prefs) {
		_bShowHelpOnStart = prefs.getBoolean(KEY_SHOW_HELP_ON_START, true);
		_strRecordPath = prefs.getString(KEY_RECORD_PATH, null);
		// A stored path is kept as is even if that folder is no longer writable; only a missing
		// key falls back to the default.
		if(_strRecordPath == null) {
			_strRecordPath = getDefaultRecordDirectory();
		}
		_iRecycleAtMb = prefs.getInt(KEY_RECYCLE_AT_MB, 500);
		_iRateIpcamSeconds = prefs.getInt(KEY_RATE_IPCAM_SECONDS, -1);
		_iRateWebcamSeconds = prefs.getInt(KEY_RATE_WEBCAM_SECONDS, 1800); // 1 per 30 minutes
		_iRecordQuality = prefs.getInt(KEY_RECORD_QUALITY, 80);
		_iStayInMdSeconds = prefs.getInt(KEY_STAY_IN_MD_SECONDS, 15);
		_bRecordMotionNotifEnable = prefs.getBoolean(KEY_RECORD_MOTION_NOTIF_ENABLE, false);
		_strRecordMotionEmailAddress = prefs.getString(KEY_RECORD_MOTION_EMAIL_ADDRESS, null);
		_iDiscardAfterDays = prefs.getInt(KEY_RECORD_DISCARD_AFTER_DAYS, 30);
	}
	public void saveToSharedPreferences(final Context ctx) {
		// Mode 0 opens the app-private file, the same one getSingleton reads.
		final SharedPreferences prefs = ctx.getSharedPreferences(SHARED_RECORD_PREFS_NAME, 0);
		final SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(KEY_SHOW_HELP_ON_START, _bShowHelpOnStart);
		editor.putString(KEY_RECORD_PATH, _strRecordPath);
		editor.putInt(KEY_RECYCLE_AT_MB, _iRecycleAtMb);
		editor.putInt(KEY_RATE_IPCAM_SECONDS, _iRateIpcamSeconds);
		editor.putInt(KEY_RATE_WEBCAM_SECONDS, _iRateWebcamSeconds);
		editor.putInt(KEY_RECORD_QUALITY, _iRecordQuality);
		editor.putInt(KEY_STAY_IN_MD_SECONDS, _iStayInMdSeconds);
		editor.putBoolean(KEY_RECORD_MOTION_NOTIF_ENABLE, _bRecordMotionNotifEnable);
		editor.putString(KEY_RECORD_MOTION_EMAIL_ADDRESS, _strRecordMotionEmailAddress);
		editor.putInt(KEY_RECORD_DISCARD_AFTER_DAYS, _iDiscardAfterDays);
		// commit writes synchronously on the calling thread, and its success flag is ignored here.
		editor.commit();
	}

	public boolean isShowHelpOnStart() {
		return _bShowHelpOnStart;
	}
	public void setShowHelpOnStart(boolean value) {
		_bShowHelpOnStart = value;
	}
	public String getRecordPath() {
		return _strRecordPath;
	}
	/**
	 * Widens the stored int to long, so callers can multiply into bytes without int overflow.
	 */
	public long getRecycleAtMb() {
		return _iRecycleAtMb;
	}
	public int getRateIpCamSeconds() {
		return _iRateIpcamSeconds;
	}
	public int getRateWebCamSeconds() {
		return _iRateWebcamSeconds;
	}
	public int getRecordQuality() {
		return _iRecordQuality;
	}
	public int getStayInMdSeconds() {
		return _iStayInMdSeconds;
	}
	public void setStayInMdSeconds(int iStayInMdSeconds) {
		_iStayInMdSeconds = iStayInMdSeconds;
	}
	public boolean getRecordMotionNotifEnable() {
		return _bRecordMotionNotifEnable;
	}
	public void setRecordMotionNotifEnable(boolean value) {
		_bRecordMotionNotifEnable = value;
	}
	public String getRecordMotionEmailAddress() {
		return _strRecordMotionEmailAddress;
	}
	public void setRecordMotionEmailAddress(String value) {
		_strRecordMotionEmailAddress = value;
	}
	public int getDiscardAfterDays() {
		return _iDiscardAfterDays;
	}
	public void setDiscardAfterDays(int iDiscardAfterDays) {
		_iDiscardAfterDays = iDiscardAfterDays;
	}

	/**
	 * Shared by all instances and not saved, so it returns to -1 whenever the process restarts.
	 */
	public static long getRecordMotionEmailCountAvailable() {
		return _lRecordMotionEmailCountAvailable;
	}
	public static void setRecordMotionEmailCountAvailable(long value) {
		_lRecordMotionEmailCountAvailable = value;
	}
	
	static RecordSettings g_singleton;
	/**
	 * Builds and loads the instance only on the first call, checking again under the lock so that
	 * two racing threads do not both load it. Later calls ignore ctx and return the same object.
	 */
	static public RecordSettings getSingleton(final Context ctx) {
		if(g_singleton == null) {
			synchronized(RecordSettings.class) {
				if(g_singleton == null) {
					final SharedPreferences prefs = ctx.getSharedPreferences(SHARED_RECORD_PREFS_NAME, 0);
					RecordSettings output = new RecordSettings();
					output.loadFromSharedPreferences(prefs);
					g_singleton = output;
				}
			}
		}
		return g_singleton;
	}
	
	//------------------------------------------------------------------------------------------
	// import/export
	
	public String saveTransferrableSettingsToXml() {
		// Wraps one element per key in a recordsettings root, with CRLF line ends;
		// Settings.appendXmlFragment decides how each value is written.
		StringBuilder buf = new StringBuilder();
		buf.append("<recordsettings>\r\n");
		Settings.appendXmlFragment(buf, KEY_SHOW_HELP_ON_START, _bShowHelpOnStart);
		Settings.appendXmlFragment(buf, KEY_RECORD_PATH, _strRecordPath);
		Settings.appendXmlFragment(buf, KEY_RECYCLE_AT_MB, _iRecycleAtMb);
		Settings.appendXmlFragment(buf, KEY_RATE_IPCAM_SECONDS, _iRateIpcamSeconds);
		Settings.appendXmlFragment(buf, KEY_RATE_WEBCAM_SECONDS, _iRateWebcamSeconds);
		Settings.appendXmlFragment(buf, KEY_RECORD_QUALITY, _iRecordQuality);
		Settings.appendXmlFragment(buf, KEY_STAY_IN_MD_SECONDS, _iStayInMdSeconds);
		Settings.appendXmlFragment(buf, KEY_RECORD_MOTION_NOTIF_ENABLE, _bRecordMotionNotifEnable);
		Settings.appendXmlFragment(buf, KEY_RECORD_MOTION_EMAIL_ADDRESS, _strRecordMotionEmailAddress);
		Settings.appendXmlFragment(buf, KEY_RECORD_DISCARD_AFTER_DAYS, _iDiscardAfterDays);
		buf.append("</recordsettings>\r\n");
		return buf.toString();
	}
	public boolean saveTransferrableSettingsToSdcard() {
		boolean output = false;
		// Writes only when the settings folder already exists and is writable; it does not create
		// the folder and returns false otherwise.
		File fDir = new File(Settings.DEFAULT_SETTINGS_DIR);
		if(fDir.exists() && fDir.canWrite()) {
			// Uses a fixed file name, so each export overwrites the previous one, and the import
			// below reads the same name.
			String strFilepath = Settings.DEFAULT_SETTINGS_DIR + "/recordsettings-" + "iv" + ".xml";
			String strXml = saveTransferrableSettingsToXml();
			output = SdCardUtils.writeToFileNoEx(strFilepath, strXml);
		}
		return output;
	}
	/**
	 * Each field passes its current value as the fallback, so elements that are absent or fail to
	 * convert leave that field unchanged. Nothing is saved to preferences here; the caller must
	 * call saveToSharedPreferences to keep the result.
	 */
	public void loadTransferrableSettingsFromXml(String strXml) {
		_bShowHelpOnStart = StringUtils.toboolean(Settings.getXmlFragment(strXml, KEY_SHOW_HELP_ON_START), _bShowHelpOnStart);
		String strValue = StringUtils.toString(Settings.getXmlFragment(strXml, KEY_RECORD_PATH), null);
		// An imported record path is taken only if it already exists and is writable on this
		// device; otherwise the current path stays.
		if(strValue != null) {
			File f = new File(strValue);
			if(f.exists() && f.canWrite())
				_strRecordPath = strValue;
		}
		_iRecycleAtMb = StringUtils.toint(Settings.getXmlFragment(strXml, KEY_RECYCLE_AT_MB), _iRecycleAtMb);
		_iRateIpcamSeconds = StringUtils.toint(Settings.getXmlFragment(strXml, KEY_RATE_IPCAM_SECONDS), _iRateIpcamSeconds);
		_iRateWebcamSeconds = StringUtils.toint(Settings.getXmlFragment(strXml, KEY_RATE_WEBCAM_SECONDS), _iRateWebcamSeconds);
		_iRecordQuality = StringUtils.toint(Settings.getXmlFragment(strXml, KEY_RECORD_QUALITY), _iRecordQuality);
		_iStayInMdSeconds = StringUtils.toint(Settings.getXmlFragment(strXml, KEY_STAY_IN_MD_SECONDS), _iStayInMdSeconds);
		_bRecordMotionNotifEnable = StringUtils.toboolean(Settings.getXmlFragment(strXml, KEY_RECORD_MOTION_NOTIF_ENABLE), _bRecordMotionNotifEnable);
		_strRecordMotionEmailAddress = StringUtils.toString(Settings.getXmlFragment(strXml, KEY_RECORD_MOTION_EMAIL_ADDRESS), _strRecordMotionEmailAddress);
		_iDiscardAfterDays = StringUtils.toint(Settings.getXmlFragment(strXml, KEY_RECORD_DISCARD_AFTER_DAYS), _iDiscardAfterDays);
	}
	/**
	 * Returns true once the file exists and was read, even if it held none of the expected
	 * elements, and false when it is missing or unreadable.
	 */
	public boolean loadTransferrableSettingsFromSdcard() {
		boolean output = false;
		String strFilepath = Settings.DEFAULT_SETTINGS_DIR + "/recordsettings-" + "iv" + ".xml";
		File fXml = new File(strFilepath);
		if(fXml.exists()) {
			String strXml = SdCardUtils.readFromFileNoEx(strFilepath);
			if(strXml != null) {
				loadTransferrableSettingsFromXml(strXml);
				output = true;
			}
		}
		return output;
	}
}
