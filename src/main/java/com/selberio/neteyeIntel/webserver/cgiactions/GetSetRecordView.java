/*
 * Serves authenticated CGI requests under the "record_view." prefix, returning the current record
 * log as plain text. It requires admin level and an upgraded app, checked in the same order as the
 * settings handler, and replies with a 401 plus auth header or an upgrade message otherwise. Any
 * other key or action gets "{ result : 0 }".
 */
package com.selberio.neteyeIntel.webserver.cgiactions;

import android.content.Context;

import com.obmetra.WebCamViewerCommon.AppLogFile;
import com.obmetra.WebCamViewerCommon.webserver.BaseWebServer;
import com.selberio.neteyeIntel.R;
import com.selberio.neteyeIntel.UpgradeUtils;
import com.selberio.neteyeIntel.background.RecordStatus;
import com.selberio.neteyeIntel.webserver.CgiAction;
import com.selberio.neteyeIntel.webserver.CgiAuthUtils;
import com.selberio.neteyeIntel.webserver.IpCamWebServerSingleton;

import fi.iki.elonen.NanoHTTPD;

public class GetSetRecordView extends CgiAction.GetSetHandlerStub {

    public static String KEY_SECTION = "record_view";

    public static String KEY_RECORD_LOG = KEY_SECTION + ".record_log";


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
        // Stays null, and is returned as null, when the key does not start with "record_view.".
        NanoHTTPD.Response res = null;

        if (supports(strKey, strAction, requestInfo)) {
            StringBuilder buf = new StringBuilder();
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
                    boolean bOk = false;

                    if (CgiAction.ACTION_GET.equals(strAction) && strKey.equals(KEY_RECORD_LOG)) {
                        // Starts empty, so a missing logger still yields a 200 text/plain reply
                        // with an empty body rather than an error.
                        String strLogContent = "";
                        AppLogFile logger = RecordStatus.getSingleton(ctx).getLogger();
                        if (logger != null)
                            strLogContent = logger.getCurrentLogContent();

                        // The raw log is sent as text/plain, not wrapped in the brace-style result
                        // object that the other replies use.
                        res = new NanoHTTPD.Response(NanoHTTPD.Response.Status.OK, "text/plain", strLogContent);
                        bOk = true;
                    }

                    // A response is still missing here only when the key or action did not match
                    // the log request, so the fallback reply reports result 0.
                    if (res == null) {
                        if (!bOk)
                            buf.append("{ result : 0 }");

                        res = new NanoHTTPD.Response(buf.toString());
                    }
                }
            }
        }

        return res;
    }
}
