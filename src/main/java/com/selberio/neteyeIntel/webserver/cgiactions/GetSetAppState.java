/*
 * Handles app_state keys. GET reports the current screen and whether record mode and background
 * audio are running; SET asks the visible activity to go back or switch screens. Reading needs
 * viewer level and setting needs admin level, and the upgrade check comes after authentication.
 * SET works only through the app activity's handler and answers result 1 only when that handler
 * accepted the message.
 */
package com.selberio.neteyeIntel.webserver.cgiactions;

import android.content.Context;
import android.os.Handler;

import com.obmetra.WebCamViewerCommon.webserver.BaseWebServer;
import com.selberio.neteyeIntel.CommonHandler;
import com.selberio.neteyeIntel.R;
import com.selberio.neteyeIntel.UpgradeUtils;
import com.selberio.neteyeIntel.background.BackgroundAudio;
import com.selberio.neteyeIntel.background.BackgroundRecord;
import com.selberio.neteyeIntel.background.BackgroundService;
import com.selberio.neteyeIntel.webserver.CgiAction;
import com.selberio.neteyeIntel.webserver.CgiAuthUtils;
import com.selberio.neteyeIntel.webserver.DelayedStopController;
import com.selberio.neteyeIntel.webserver.IpCamWebServerSingleton;

import fi.iki.elonen.NanoHTTPD;

/** What the app shows and runs; go back or go to another screen. */
public class GetSetAppState extends CgiAction.GetSetHandlerStub {

	public static String KEY_SECTION = "app_state";

	public static String KEY_CURRENT_SCREEN = KEY_SECTION + ".current_screen";
	public static String KEY_RECORD_MODE = KEY_SECTION + ".record_mode";
	public static String KEY_BACKGROUND_AUDIO = KEY_SECTION + ".background_audio";
	public static String KEY_GO_BACK = KEY_SECTION + ".go_back";
	public static String KEY_GOTO_SCREEN = KEY_SECTION + ".goto_screen";

	@Override
	public boolean isAuthRequired() {
		return true;
	}

	@Override
	public boolean supports(String strKey, String strAction, BaseWebServer.WebRequestInfo requestInfo) {
		return (strKey != null && strKey.startsWith(KEY_SECTION + "."));
	}

	@Override
	public NanoHTTPD.Response serve(String strKey, String strAction, BaseWebServer.WebRequestInfo requestInfo) {
		NanoHTTPD.Response res = null;

		if (supports(strKey, strAction, requestInfo)) {
			StringBuilder buf = new StringBuilder();
			CgiAuthUtils.USER_TYPE user = (CgiAuthUtils.USER_TYPE)requestInfo.authInfo;
			boolean bSet = CgiAction.ACTION_SET.equals(strAction);
			// Any action other than SET, GET included, needs only viewer level.
			CgiAuthUtils.USER_TYPE userNeeded = bSet ? CgiAuthUtils.USER_TYPE.ADMIN : CgiAuthUtils.USER_TYPE.VIEWER;
			if (user.getLevel() < userNeeded.getLevel()) {
				buf.append("{ result : 0 }");
				res = new NanoHTTPD.Response(NanoHTTPD.Response.Status.UNAUTHORIZED, "text/html", buf.toString());
				CgiAuthUtils.addHeaderRequestAuth(res);
				return res;
			}

			Context ctx = IpCamWebServerSingleton.getApplicationContext();
			if (!UpgradeUtils.isUpgraded(ctx)) {
				return new NanoHTTPD.Response(ctx.getString(R.string.determine_type_upgrade));
			}

			if (CgiAction.ACTION_GET.equals(strAction)) {
				boolean bAll = strKey.equals(KEY_SECTION + ".*");
				buf.append("{ result : 1");
				if (bAll || strKey.equals(KEY_CURRENT_SCREEN)) {
					// Stays UNKNOWN when no app activity is registered or when the current-client
					// lookup throws.
					BackgroundService.ACTIVE_MODE mode = BackgroundService.ACTIVE_MODE.UNKNOWN;
					if (BackgroundService.isAppActivitySet()) {
						try {
							mode = DelayedStopController.getCurrentClient();
						} catch (Exception e) {
							// no client registered
						}
					}
					buf.append(",\r\n").append(KEY_CURRENT_SCREEN).append(" : \"").append(mode).append("\"");
				}
				if (bAll || strKey.equals(KEY_RECORD_MODE)) {
					// Both running flags are reported as 1 or 0 from the record and audio
					// singletons.
					buf.append(",\r\n").append(KEY_RECORD_MODE).append(" : ").append(BackgroundRecord.getSingleton().isRunning() ? 1 : 0);
				}
				if (bAll || strKey.equals(KEY_BACKGROUND_AUDIO)) {
					buf.append(",\r\n").append(KEY_BACKGROUND_AUDIO).append(" : ").append(BackgroundAudio.getSingleton().isRunning() ? 1 : 0);
				}
				buf.append("\r\n}");
			} else if (bSet) {
				int iResult = 0;
				Handler handler = BackgroundService.getAppActivityHandler();
				// Without an app activity handler nothing can be sent, so every SET answers result
				// 0.
				if (handler != null) {
					if (strKey.equals(KEY_GO_BACK)) {
						if (CommonHandler.CommonHandlerUtils.sendGoBack(handler, true)) {
							iResult = 1;
						}
					} else if (strKey.equals(KEY_GOTO_SCREEN)) {
						// value: an ACTIVE_MODE name, e.g. MATRIX_VIEW; extra: passed on to the screen
						try {
							// valueOf throws for a missing value or for a name that is not an
							// ACTIVE_MODE constant, and the catch turns that into result 0; names
							// are case-sensitive, so a lower-case name fails.
							BackgroundService.ACTIVE_MODE mode = BackgroundService.ACTIVE_MODE.valueOf(requestInfo.parms.get("value"));
							if (CommonHandler.CommonHandlerUtils.sendGotoScreen(handler, mode, requestInfo.parms.get("extra"))) {
								iResult = 1;
							}
						} catch (Exception e) {
							// unknown screen
						}
					}
				}
				// An unknown key under SET also ends here with result 0.
				buf.append("{ result : ").append(iResult).append(" }");
			}
			// An action that is neither GET nor SET leaves the buffer empty, so the body is empty.
			res = new NanoHTTPD.Response(buf.toString());
		}

		return res;
	}
}
