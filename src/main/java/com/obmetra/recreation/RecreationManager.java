package com.obmetra.recreation;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.provider.Settings;
import android.util.Log;

import com.obmetra.jsputils.EncodingUtils;
import com.obmetra.webcamdrivers.WebCamUtils;

import java.util.Date;
import java.util.zip.CRC32;

public class RecreationManager {
	static final String TAG = RecreationManager.class.getSimpleName();

	// every vendor-server URL hangs off this one base URL; the default is loopback,
	// a run or test points it elsewhere with the system property or setBaseUrl()
	static final String BASE_URL_PROPERTY = "neteye.licence.baseurl";
	static String g_strBaseUrl;

	public static String EMAIL_NOTIF_PAYMENT_LINK;
	public static String GET_MOTION_EMAIL;
	public static String SEND_EMAIL_RECORD_WRITE_FAILED;
	public static String SEND_EMAIL_VERIFY;
	// kept encoded: the caller passes it through EncodingUtils.decodeVar
	public static String POST_MOTION_EMAIL;

	static {
		setBaseUrl(System.getProperty(BASE_URL_PROPERTY, "http://127.0.0.1:18089"));
	}

	// frames are recorded only while this is set (BackgroundRecord)
	public static boolean _rec = true;

	static boolean g_bFailedDoubleCheck;
	static RecreationManager g_singleton;

	Context m_context;
	RecreationSettings m_settings;

	RecreationManager(Context context) {
		m_context = context;
		m_settings = RecreationSettings.loadSharedPreferences(context);
	}

	public static synchronized RecreationManager getSingleton(Context context) {
		Context appContext = context.getApplicationContext();
		if (g_singleton == null || g_singleton.m_context != appContext) {
			g_singleton = new RecreationManager(appContext);
		}
		return g_singleton;
	}

	public static void setBaseUrl(String strBaseUrl) {
		g_strBaseUrl = strBaseUrl;
		EMAIL_NOTIF_PAYMENT_LINK = strBaseUrl + "/motion_email_payment";
		GET_MOTION_EMAIL = strBaseUrl + "/get_motion_email";
		SEND_EMAIL_RECORD_WRITE_FAILED = strBaseUrl + "/send_email_record_write_failed";
		SEND_EMAIL_VERIFY = strBaseUrl + "/send_email_verify";
		POST_MOTION_EMAIL = EncodingUtils.encodeVar(strBaseUrl + "/post_motion_email");
		PaypalActivity.REG_KEY_CHECKSUM = strBaseUrl + "/reg_key_checksum";
		PaypalActivity.APP_CRACKED_URL = strBaseUrl + "/app_cracked";
	}

	// a stored registration whose key still verifies
	public boolean isRegistered() {
		boolean output = false;
		if (!g_bFailedDoubleCheck && m_settings.getRegistered()) {
			output = (verifyRegKey(m_settings.getRegKey()) == RegKey.KEY_RESULT.VALID);
		}
		return output;
	}

	// local check of a key: format, crc and end date
	static RegKey.KEY_RESULT verifyRegKey(String strRegKey) {
		RegKey.KEY_RESULT output = RegKey.KEY_RESULT.INVALID_FORMAT;
		try {
			RegKey key = RegKey.decode(strRegKey.trim());
			output = key.getDateEnd().after(new Date()) ? RegKey.KEY_RESULT.VALID : RegKey.KEY_RESULT.EXPIRED;
		} catch (Exception e) {
		}
		return output;
	}

	// the licence server decides on every key typed in; one it accepts is stored only if it also verifies here
	public RegKey.KEY_RESULT registerRegKey(String strRegKey) {
		RegKey.KEY_RESULT output;
		strRegKey = strRegKey.trim();
		String strUrl = PaypalActivity.REG_KEY_CHECKSUM
			+ "?a=" + 1
			+ "&t=" + "rk"
			+ "&k=" + EncodingUtils.urlEncode(strRegKey)
			+ "&v=" + EncodingUtils.urlEncode(com.selberio.neteyeIntel.Settings.getVersionNumber(m_context))
			+ "&c=" + getC(m_context)
			+ "&z=" + EncodingUtils.urlEncode(getDeviceInstanceId(m_context));
		String strResult = WebCamUtils.loadWebCamTextManual(strUrl, getRegKeyU(), getRegKeyP(), 15000);
		if (strResult == null) {
			output = RegKey.KEY_RESULT.KEY_SERVER_NOT_AVAILABLE;
		} else if (strResult.trim().startsWith("OK")) {
			output = verifyRegKey(strRegKey);
			if (output == RegKey.KEY_RESULT.VALID) {
				m_settings.setRegistered(true);
				m_settings.setRegKey(strRegKey);
				m_settings.saveToSharedPreferences();
				g_bFailedDoubleCheck = false;
			}
		} else {
			Log.i(TAG, "reg key refused: " + strResult);
			output = RegKey.KEY_RESULT.INVALID_FORMAT;
		}
		return output;
	}

	public static boolean isInstalledFromMarket(Context context) {
		String strInstaller = null;
		try {
			strInstaller = context.getPackageManager().getInstallerPackageName(context.getPackageName());
		} catch (Exception e) {
		}
		return "com.android.vending".equals(strInstaller) || "com.google.android.feedback".equals(strInstaller);
	}

	// checksum of the app's signing certificates, tells the server which build asks
	public static String getC(Context context) {
		String output = "";
		try {
			PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
			CRC32 crc = new CRC32();
			for (Signature s : pi.signatures) {
				crc.update(s.toByteArray());
			}
			output = Long.toHexString(crc.getValue());
		} catch (Exception e) {
		}
		return output;
	}

	public static String getDeviceInstanceId(Context context) {
		String output = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		return output != null ? output : "";
	}

	// basic-auth login for the vendor server: the maker's login is not in the tree, so none is sent
	public static String getRegKeyU() {
		return null;
	}

	public static String getRegKeyP() {
		return null;
	}

	public static void setFailedDoubleCheck(boolean value) {
		g_bFailedDoubleCheck = value;
		if (value) _rec = false;
	}
}
