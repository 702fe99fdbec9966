/*
 * Holds the single BaseWebServer, the application context and the shared login credentials.
 * initialize stops any existing server and builds a new one on the configured IP, or the first
 * local address, and port. It can enable SSL, registers the CGI and stream endpoints and refreshes
 * the credentials, but it does not start the server; startServer does. A listener, registered
 * once, restarts the server on a daemon thread when it shuts down after having started, unless
 * stopServer or initialize cleared the restart flag first.
 */
package com.selberio.neteyeIntel.webserver;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.obmetra.WebCamViewerCommon.webserver.BaseWebServer;
import com.obmetra.common.StringUtils;
import com.obmetra.jsputils.EncodingUtils;
import com.selberio.neteyeIntel.Settings;

import fi.iki.elonen.NanoHTTPD;

import java.io.File;
import java.io.IOException;
import java.util.Random;

public class IpCamWebServerSingleton {
	static BaseWebServer g_singleton;
	static Context g_ctx;
	/**
	 * Set by the start notification and cleared by stopServer and initialize, so deliberate stops
	 * do not trigger the restart in the listener.
	 */
	static boolean g_bTriggerStartOnShutdown;
	static NanoHTTPD.NanoListener g_listener;
	/**
	 * One instance for the process; refreshLoginInfo overwrites its fields in place, so references
	 * returned by getLoginInfo see new values.
	 */
	static CgiAuthUtils.LoginInfo g_loginInfo = new CgiAuthUtils.LoginInfo();

	public static Context getApplicationContext() {
		return g_ctx;
	}
	
	public static CgiAuthUtils.LoginInfo getLoginInfo() {
		return g_loginInfo;
	}
	
	// port between 1024 and 65534
	public static int getRandomPort() {
		Random rnd = new Random();
		int iPort =  (int)(rnd.nextFloat() * 64511) + 1024;
		return iPort;
	}

	public static synchronized boolean initialize(Context c, Settings settings) {
		boolean output = false;
		g_ctx = c;
		// The listener is created and handed to BaseWebServer only on the first call; later calls
		// reuse it.
		if (g_listener == null) {
			g_listener = new NanoHTTPD.NanoListener() {

				@Override
				public void notifyServerStarted() {
					g_bTriggerStartOnShutdown = true;
				}

				@Override
				public void notifyServerShutdown() {
					if (g_bTriggerStartOnShutdown) {
						Thread t = new Thread() {
							@Override
							public void run() {
								// stopServer clears the restart flag before startServer runs, and
								// the next start notification sets it again.
								stopServer();
								startServer();
							}
						};
						t.setDaemon(true);
						t.start();
					}
				}
			};
			BaseWebServer.setListener(g_listener);
		}
		
		if (g_singleton != null) {
			// Cleared before stopping so the listener does not restart the server being replaced.
			g_bTriggerStartOnShutdown = false;
			g_singleton.stop();
			g_singleton = null;
		}
		
		String strIp = settings.getWebServerIp();
		if (StringUtils.isEmpty(strIp)) {
			strIp = BaseWebServer.getFirstLocalIpAddress();
		}
		int iPort = settings.getWebServerPort();
		boolean bSsl = settings.getWebServerUseSsl();

		try {
		    g_singleton = new BaseWebServer(strIp, iPort, c.getAssets(), "wwwroot");
		    if (bSsl) {
		    	// A keystore.jks in the settings directory is tried first; the default setup is
		    	// used if the file is missing or makeSecure returns false.
		    	boolean bTryDefault = true;
		    	File fKeystore = new File(Settings.DEFAULT_SETTINGS_DIR, "keystore.jks");
		    	if (fKeystore.exists()) {
		    		if (g_singleton.makeSecure(fKeystore)) {
		    			bTryDefault = false;
		    		}
		    	}
		    	
		    	if (bTryDefault) {
		    		g_singleton.makeSecure();
		    	}
		    }
			g_singleton.registerCGI("/v1/cgi/getset.cgi", new CgiAction());
			g_singleton.registerCGI("/v1/stream/last_frame.jpg", new StreamLastFrame());
			g_singleton.registerCGI("/v1/stream/last_frame.mjpg", new StreamLastFrameMjpeg());
			g_singleton.registerCGI("/v1/stream/snapshot_camera.jpg", new StreamSnapshotCamera());
			g_singleton.registerCGI("/v1/stream/playback_frame.jpg", new StreamPlaybackFrame());
			refreshLoginInfo(settings);
			output = true;
		} catch (Exception e) {
			Log.e(IpCamWebServerSingleton.class.getSimpleName(), "FAILED to create nanoHttpd", e);
			g_singleton = null;
		}
		return output;
	}

	public static synchronized boolean initialize(Context c) {
		SharedPreferences prefs = c.getSharedPreferences("SharedPrefs", Context.MODE_PRIVATE);
		Settings settings = Settings.createFromSharedPreferences(prefs);
		return initialize(c, settings);
	}
	
	public static void refreshLoginInfo(Settings settings) {
		g_loginInfo._strViewerName = settings.getWebServerViewerName();
		g_loginInfo._strViewerPwd = settings.getWebServerViewerPwd();
		g_loginInfo._strAdminName = settings.getWebServerAdminName();
		g_loginInfo._strAdminPwd = settings.getWebServerAdminPwd();
		
		g_loginInfo._strViewerNameEncoded = EncodingUtils.encodeVar2(g_loginInfo._strViewerName);
		g_loginInfo._strViewerPwdEncoded = EncodingUtils.encodeVar2(g_loginInfo._strViewerPwd);
		g_loginInfo._strAdminNameEncoded = EncodingUtils.encodeVar2(g_loginInfo._strAdminName);
		g_loginInfo._strAdminPwdEncoded = EncodingUtils.encodeVar2(g_loginInfo._strAdminPwd);
	}

	/**
	 * Returns false when no server exists or start throws IOException, which is only logged.
	 */
	public static synchronized boolean startServer() {
		boolean output = false;

		try {
			if (g_singleton != null) {
				g_singleton.start();
				output = true;
			}
		} catch (IOException e) {
			Log.e(IpCamWebServerSingleton.class.getSimpleName(), "FAILED to start nanoHttpd", e);
		}

		return output;
	}
	
	/**
	 * Returns true only when a server exists and stop completes without throwing.
	 */
	public static synchronized boolean stopServer() {
		boolean output = false;
		
		g_bTriggerStartOnShutdown = false;
		try {
			if (g_singleton != null) {
				g_singleton.stop();
				output = true;
			}
		} catch (Exception e) {
			Log.e(IpCamWebServerSingleton.class.getSimpleName(), "FAILED to stop nanoHttpd", e);
		}
		
		
		return output;
	}

	/**
	 * Null before initialize and after a failed one.
	 */
	public static BaseWebServer getSingleton() {
		return g_singleton;
	}

	
}
