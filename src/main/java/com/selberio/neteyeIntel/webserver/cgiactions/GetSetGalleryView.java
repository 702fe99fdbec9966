/*
 * Handles the gallery_view.select_camera SET, which asks the running app activity to select a
 * camera by name or id. Other keys under the prefix, and any GET, are claimed but get an empty
 * reply. Every request needs the upgrade.
 */
package com.selberio.neteyeIntel.webserver.cgiactions;

import android.content.Context;
import android.os.Handler;

import com.obmetra.WebCamViewerCommon.webserver.BaseWebServer;
import com.obmetra.common.StringUtils;
import com.selberio.neteyeIntel.CommonHandler;
import com.selberio.neteyeIntel.R;
import com.selberio.neteyeIntel.UpgradeUtils;
import com.selberio.neteyeIntel.background.BackgroundService;
import com.selberio.neteyeIntel.webserver.CgiAction;
import com.selberio.neteyeIntel.webserver.CgiAuthUtils;
import com.selberio.neteyeIntel.webserver.IpCamWebServerSingleton;

import fi.iki.elonen.NanoHTTPD;

public class GetSetGalleryView extends CgiAction.GetSetHandlerStub
{
    public static String KEY_SECTION = "gallery_view";

    public static String KEY_SELECT_CAMERA = KEY_SECTION + ".select_camera";


    public GetSetGalleryView()
    {
    }

    @Override
    public boolean isAuthRequired()
    { return true; }

    @Override
    public boolean supports(String strKey, String strAction,
        BaseWebServer.WebRequestInfo requestInfo)
    {
        // A null key is refused; any key starting with gallery_view. is claimed.
        boolean output = false;

        do
        {
            if (strKey == null)
                break;

            if (strKey.startsWith(KEY_SECTION + "."))
                output = true;
        }
        while (false);

        return (output);
    }

    @Override
    public NanoHTTPD.Response serve(String strKey, String strAction,
        BaseWebServer.WebRequestInfo requestInfo)
    {
        NanoHTTPD.Response resp = null;

        do
        {
            if (!supports(strKey, strAction, requestInfo))
                break;

            StringBuilder buf = new StringBuilder();
            CgiAuthUtils.USER_TYPE user = (CgiAuthUtils.USER_TYPE)requestInfo.authInfo;
            Context ctx = IpCamWebServerSingleton.getApplicationContext();

            if (!UpgradeUtils.isUpgraded(ctx))
            {
                resp = new NanoHTTPD.Response(ctx.getString(R.string.determine_type_upgrade));
                break;
            }

            if (CgiAction.ACTION_SET.equals(strAction))
            {
                // A non-admin SET returns at once with a 401, an auth request header and result 0,
                // whatever the key.
                if (user.getLevel() < CgiAuthUtils.USER_TYPE.ADMIN.getLevel())
                {
                    buf.append("{ result : 0 }");
                    resp = new NanoHTTPD.Response(NanoHTTPD.Response.Status.UNAUTHORIZED,
                        "text/html", buf.toString());
                    CgiAuthUtils.addHeaderRequestAuth(resp);
                    return (resp);
                }

                if (strKey.equals(KEY_SELECT_CAMERA))
                {
                    int iResult = 0;
                    String strValue = requestInfo.parms.get("value");
                    // camId falls back to -1 when missing, so a request needs a non-empty value or
                    // a camId of 0 or more.
                    int iCamId = StringUtils.toint(requestInfo.parms.
                        get("camId"), -1);

                    do
                    {
                        if (StringUtils.isEmpty(strValue) && (iCamId < 0))
                            break;

                        Handler h =
                            BackgroundService.getAppActivityHandler();
                        // Without an app activity handler there is no receiver, and the result
                        // stays 0.
                        if (h == null)
                            break;

                        // The result is 1 only when the handler utility reports the message as
                        // sent.
                        if (CommonHandler.CommonHandlerUtils.sendGallerySelectCamera(h, strValue, iCamId))
                            iResult = 1;
                    }
                    while (false);

                    buf.append("{ result : " + iResult + " }");
                }
            }

            // GET requests and unknown SET keys reach here with an empty buf.
            resp = new NanoHTTPD.Response(buf.toString());
        }
        while (false);

        return (resp);
    }
}
