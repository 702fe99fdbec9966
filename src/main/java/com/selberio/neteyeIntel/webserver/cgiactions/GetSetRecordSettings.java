/*
 * Handles authenticated CGI get and set requests for keys under the "record_settings." prefix,
 * reading and changing the motion-detection notification flag held in the shared RecordSettings.
 * serve first refuses callers below admin level with a 401 reply and an auth challenge header. It
 * then returns an upgrade message if the app is not upgraded, and only otherwise reads or writes
 * the setting. Replies are brace-wrapped "key : value" text built in a StringBuilder, with result
 * 1 or 0. A changed value is saved to preferences, and if record mode was running it is stopped
 * and started again so it picks up the new setting.
 */
package com.selberio.neteyeIntel.webserver.cgiactions;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.obmetra.WebCamViewerCommon.webserver.BaseWebServer;
import com.selberio.neteyeIntel.CommonHandler;
import com.selberio.neteyeIntel.R;
import com.selberio.neteyeIntel.RecordSettings;
import com.selberio.neteyeIntel.UpgradeUtils;
import com.selberio.neteyeIntel.background.BackgroundRecord;
import com.selberio.neteyeIntel.background.BackgroundService;
import com.selberio.neteyeIntel.webserver.CgiAction;
import com.selberio.neteyeIntel.webserver.CgiAuthUtils;
import com.selberio.neteyeIntel.webserver.IpCamWebServerSingleton;

import fi.iki.elonen.NanoHTTPD;

public class GetSetRecordSettings extends CgiAction.GetSetHandlerStub {

    /**
     * Prefix for every key this handler accepts; on a get, the wildcard key "record_settings.*"
     * requests all values.
     */
    public static String KEY_SECTION = "record_settings";

    public static String KEY_ENABLE_MD_NOTIF = KEY_SECTION + ".enable_md_notif";


    @Override
    public boolean isAuthRequired() {
        return true;
    }

    @Override
    public boolean supports(String strKey, String strAction, BaseWebServer.WebRequestInfo requestInfo) {
        // Matching on the prefix plus a trailing dot means "record_settings" alone or
        // "record_settings_x.y" is not accepted, and a null key is rejected.
        return (strKey != null && strKey.startsWith(KEY_SECTION + "."));
    }

    @Override
    public NanoHTTPD.Response serve(String strKey, String strAction, BaseWebServer.WebRequestInfo requestInfo) {
        // Stays null when the key is not supported, so the caller receives null rather than a
        // response.
        NanoHTTPD.Response res = null;

        if (supports(strKey, strAction, requestInfo)) {
            StringBuilder buf = new StringBuilder();
            // authInfo is cast to USER_TYPE here; any level below ADMIN is refused, even though
            // any caller that passes isAuthRequired reaches this point.
            CgiAuthUtils.USER_TYPE user = (CgiAuthUtils.USER_TYPE)requestInfo.authInfo;
            if (user.getLevel() < CgiAuthUtils.USER_TYPE.ADMIN.getLevel()) {
                buf.append("{ result : 0 }");
                res = new NanoHTTPD.Response(NanoHTTPD.Response.Status.UNAUTHORIZED, "text/html", buf.toString());
                CgiAuthUtils.addHeaderRequestAuth(res);
            }
            else {
                Context ctx =  IpCamWebServerSingleton.getApplicationContext();

                boolean bIsUpgraded = UpgradeUtils.isUpgraded(ctx);

                if (! bIsUpgraded) {
                    res = new NanoHTTPD.Response(ctx.getString(R.string.determine_type_upgrade));
                }
                else {
                    RecordSettings recordSettings = RecordSettings.getSingleton(ctx);

                    if (CgiAction.ACTION_GET.equals(strAction)) {
                        // The result opens the object and each matched value is appended after
                        // ",\r\n", so the closing "\r\n}" fits whether zero or one value is added,
                        // e.g. "{ result : 1,\r\nrecord_settings.enable_md_notif : 1\r\n}".
                        buf.append("{ result : 1");

                        boolean bAll = strKey.equals( KEY_SECTION + "." + "*");

                        if (bAll || strKey.equals(KEY_ENABLE_MD_NOTIF)) {
                            buf.append(",\r\n");

                            buf.append(KEY_ENABLE_MD_NOTIF).append(" : ").append(recordSettings.getRecordMotionNotifEnable() ? "1" : "0");
                        }

                        buf.append("\r\n}");
                    } else if (CgiAction.ACTION_SET.equals(strAction)) {
                        // Only this one key can be set; any other key, or an action that is
                        // neither get nor set, leaves buf empty, so the reply body is empty.
                        if (strKey.equals(KEY_ENABLE_MD_NOTIF)) {
                            int iResult = 0;
                                
                            try {
                                boolean bOldValue = recordSettings.getRecordMotionNotifEnable();
                                
                                String strValue = requestInfo.parms.get("value");
                                // Only the exact string "1" enables the flag; "0", "true" and a
                                // missing parameter (null) all disable it.
                                boolean bNewValue = "1".equals(strValue);
                                
                                // When the value is unchanged nothing is saved or restarted, yet
                                // the reply still reports result 1.
                                if (bNewValue != bOldValue) {
                                    recordSettings.setRecordMotionNotifEnable(bNewValue);
                                    recordSettings.saveToSharedPreferences(ctx);
                                    
                                    //------------------------------------------------------
                                    // stop/start record mode if it was running
    
                                    boolean bRecordModeWasRunning = BackgroundRecord.getSingleton().isRunning();
    
                                    // The stop goes through the activity handler when one is
                                    // registered, otherwise directly to the BackgroundRecord
                                    // singleton; the start below makes the same choice.
                                    if (bRecordModeWasRunning) {
                                        Handler handler = BackgroundService.getAppActivityHandler();
                                        if (handler != null)
                                            CommonHandler.CommonHandlerUtils.sendStartStopRecordMode(handler, false);
                                        else
                                            BackgroundRecord.getSingleton().stopRecordMode();
                                    }
    
                                    // The running state captured before the stop decides the
                                    // restart, since isRunning would report false after stopping.
                                    if (bRecordModeWasRunning) {
                                        Handler handler = BackgroundService.getAppActivityHandler();
                                        if (handler != null)
                                            CommonHandler.CommonHandlerUtils.sendStartStopRecordMode(handler, true);
                                        else
                                            BackgroundRecord.getSingleton().startRecordMode(ctx, false);
                                    }
                                    //------------------------------------------------------
                                }
                                
                                iResult = 1;
                            }
                            catch (Exception e) {
                                // Any exception leaves iResult at 0, so the reply reports failure
                                // even if the new value was already saved before a failing
                                // restart.
                                Log.e(getClass().getSimpleName(), "exception", e);
                            }

                            buf.append("{ result : " + iResult + " }");
                        }
                    }

                    res = new NanoHTTPD.Response(buf.toString());
                }
            }
        }

        return res;
    }
}
