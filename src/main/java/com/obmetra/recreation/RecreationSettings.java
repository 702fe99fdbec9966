/*
 * Keeps a device's registration state (registered flag, transaction id, key) in SharedPreferences
 * and mirrors it to a Properties backup file tagged with the encoded Android ID. When the
 * preferences are empty, the state is restored from that backup, but only if the backup belongs to
 * the same device. loadSharedPreferences fills the static Android ID that restoring and backing up
 * both depend on, then builds an instance whose constructor loads the values. Setters change only
 * memory until saveToSharedPreferences writes the preferences and the backup together. ll
 * separately caches whether one particular package is installed.
 */
package com.obmetra.recreation;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.provider.Settings;

import com.obmetra.common.CloseUtils;
import com.obmetra.common.StringUtils;
import com.obmetra.jsputils.EncodingUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;

public class RecreationSettings {
	public static final String LOG_TAG = RecreationSettings.class.getSimpleName();
	
	public static final String REG_PREFS_NAME = "RegPrefs";
	static final String REG_PREFS_BACKUP_FILENAME = "RegPrefs2";
	private static final String KEY_REGISTERED = "registered";
	private static final String KEY_TRANSACTION_ID = "transactionId";
	private static final String KEY_REG_KEY = "regKey";
	private static final String KEY_DEVICE_INSTANCE = "deviceInstance";
	
	boolean _bRegistered;
	String _strTransactionId;
	String _strRegKey;
	SharedPreferences _prefs;
	File _fileBackup;
	
	/**
	 * Shared by every instance and filled once per process by loadSharedPreferences; while null,
	 * backups are neither written nor accepted.
	 */
	static String _strAndroidId;
	/**
	 * Null until ll first runs, after which it holds the cached answer for the rest of the
	 * process.
	 */
	static Boolean g_ll;
	
	RecreationSettings(SharedPreferences prefs, File fileBackup){
		_prefs = prefs;
		_fileBackup = fileBackup;
		reloadSettings();
	}
	
	public void reloadSettings() {
		_bRegistered = _prefs.getBoolean(KEY_REGISTERED, false);
		_strTransactionId = _prefs.getString(KEY_TRANSACTION_ID, null);
		_strRegKey = _prefs.getString(KEY_REG_KEY, null);
		
		// All three values at their defaults means nothing was ever stored, or the preferences
		// were cleared, so the backup is consulted.
		if(_bRegistered == false && _strTransactionId == null && _strRegKey == null){
			// try again, maybe we can read from backup file
			if(_fileBackup.exists()){
				FileInputStream is = null;
				try {
					is = new FileInputStream(_fileBackup);
					Properties p = new Properties();
					p.load(is);
					CloseUtils.close(is);
					
					String strAndroidId = EncodingUtils.decodeVar(p.getProperty(KEY_DEVICE_INSTANCE));
					// A backup is restored only when its decoded device tag equals the current
					// Android ID; with no ID cached, the comparison fails and nothing is restored.
					if(strAndroidId != null && strAndroidId.equals(_strAndroidId)){
						_bRegistered = StringUtils.toBoolean(p.getProperty(KEY_REGISTERED), false);
						_strTransactionId = p.getProperty(KEY_TRANSACTION_ID);
						_strRegKey = p.getProperty(KEY_REG_KEY);
						// assign sharedpreferences, so we dont need to read from backup
						// again, next time
						saveToSharedPreferences();
					}
				} catch(Exception e){
				}finally {
					// Exceptions are swallowed, so a corrupt or unreadable backup leaves the
					// unregistered defaults in place.
					CloseUtils.close(is);
				}
			}
		}else if(_bRegistered == true && !_fileBackup.exists()){
			// if we are registered, but no backup file, save backup file
			saveToSharedPreferences();
		}
	}
	
	public static RecreationSettings loadSharedPreferences(Context context) {
		if(_strAndroidId == null)
			_strAndroidId = Settings.Secure.getString(context.getContentResolver(),
                    Settings.Secure.ANDROID_ID); 

		// The backup file lives in the app's private files directory, apart from the preferences
		// store named after this class.
		File fileBackup = context.getFileStreamPath(REG_PREFS_BACKUP_FILENAME);
		SharedPreferences prefs = context.getSharedPreferences(RecreationSettings.class.getSimpleName(), Context.MODE_PRIVATE);
		
		RecreationSettings output = new RecreationSettings(prefs, fileBackup);
		return output;
	}
	
	public boolean getRegistered() {
		return _bRegistered;
	}
	public void setRegistered(boolean val) {
		_bRegistered = val;
	}
	public String getTransactionId() {
		return _strTransactionId;
	}
	public void setTransactionId(String val) {
		_strTransactionId = val;
	}
	public String getRegKey() {
		return _strRegKey;
	}
	public void setRegKey(String val) {
		_strRegKey = val;
	}
	public void saveToSharedPreferences(){
		SharedPreferences.Editor editor = _prefs.edit();
		editor.putBoolean(KEY_REGISTERED, _bRegistered);
		editor.putString(KEY_TRANSACTION_ID, _strTransactionId);
		editor.putString(KEY_REG_KEY, _strRegKey);
		// commit writes synchronously, so the preferences are on disk before the backup is
		// attempted.
		editor.commit();

		// if we failed to get androidid, dont save to backup file at all
		if(_strAndroidId != null) {
			FileOutputStream os = null;
			try {
				Properties p = new Properties();
				p.put(KEY_REGISTERED, Boolean.toString(_bRegistered));
				// Properties is a Hashtable and rejects null values, so absent fields are left out
				// and read back as null.
				if(_strTransactionId != null)
					p.put(KEY_TRANSACTION_ID, _strTransactionId);
				if(_strRegKey != null)
					p.put(KEY_REG_KEY, _strRegKey);
				p.put(KEY_DEVICE_INSTANCE, EncodingUtils.encodeVar(_strAndroidId));
				os = new FileOutputStream(_fileBackup);
				p.save(os, "backup");
			}catch(Exception e){
			}finally {
				CloseUtils.close(os);
			}
		}
		
	}
	
	public static boolean ll(Context context){
		// false is stored before the lookup, so a lookup failure is cached as false and not
		// retried.
		if(g_ll == null){
			g_ll = false;
			PackageManager pm = context.getPackageManager();
			try {
				// getPackageInfo throws NameNotFoundException when the package is absent, which
				// leaves the cached false.
				PackageInfo pi = pm.getPackageInfo(new String(EncodingUtils.base64Decode("Y29tLnJjcmVhdGlvbnMuZHNjYWxhcm1tb25pdG9ycGFpZA==")), 0);
				if(pi != null) {
					g_ll = true;
				}
			} catch (PackageManager.NameNotFoundException e) {
			}			
		}
		return g_ll;
	}

}
