/*
 * Serves GET requests for the app_info keys as a brace-wrapped list of key : value lines. A caller
 * below viewer level gets 401 with an authentication header. An app that is not upgraded gets the
 * upgrade text instead of data. The key app_info.* returns both fields, and a single known key
 * returns only that field.
 */
package com.selberio.neteyeIntel.webserver.cgiactions;

import android.content.Context;

import com.obmetra.WebCamViewerCommon.webserver.BaseWebServer;
import com.obmetra.jsputils.EncodingUtils;
import com.selberio.neteyeIntel.R;
import com.selberio.neteyeIntel.Settings;
import com.selberio.neteyeIntel.UpgradeUtils;
import com.selberio.neteyeIntel.webserver.CgiAction;
import com.selberio.neteyeIntel.webserver.CgiAuthUtils;
import com.selberio.neteyeIntel.webserver.IpCamWebServerSingleton;

import fi.iki.elonen.NanoHTTPD;

/** Read-only facts about the app. */
public class GetSetAppInfo extends CgiAction.GetSetHandlerStub {

	public static String KEY_SECTION = "app_info";

	public static String KEY_VERSION = KEY_SECTION + ".version";
	public static String KEY_WEB_SERVER_URL = KEY_SECTION + ".web_server_url";

	@Override
	public boolean isAuthRequired() {
		return true;
	}

	@Override
	public boolean supports(String strKey, String strAction, BaseWebServer.WebRequestInfo requestInfo) {
		// Claims every key in the section, so unknown keys inside it still reach serve.
		return (strKey != null && strKey.startsWith(KEY_SECTION + "."));
	}

	@Override
	public NanoHTTPD.Response serve(String strKey, String strAction, BaseWebServer.WebRequestInfo requestInfo) {
		NanoHTTPD.Response res = null;

		if (supports(strKey, strAction, requestInfo)) {
			StringBuilder buf = new StringBuilder();
			CgiAuthUtils.USER_TYPE user = (CgiAuthUtils.USER_TYPE)requestInfo.authInfo;
			if (user.getLevel() < CgiAuthUtils.USER_TYPE.VIEWER.getLevel()) {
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
				// An unrecognised key such as app_info.foo still yields result 1 with no fields.
				boolean bAll = strKey.equals(KEY_SECTION + ".*");
				buf.append("{ result : 1");
				if (bAll || strKey.equals(KEY_VERSION)) {
					// Values are XML-escaped before being quoted.
					buf.append(",\r\n").append(KEY_VERSION).append(" : \"").append(EncodingUtils.xmlEscape(Settings.getVersionNumber(ctx), false)).append("\"");
				}
				if (bAll || strKey.equals(KEY_WEB_SERVER_URL)) {
					BaseWebServer webSrv = IpCamWebServerSingleton.getSingleton();
					// With no web server instance the URL is reported as an empty string.
					String strUrl = (webSrv != null) ? webSrv.getWebServerUrl() : "";
					buf.append(",\r\n").append(KEY_WEB_SERVER_URL).append(" : \"").append(EncodingUtils.xmlEscape(strUrl, false)).append("\"");
				}
				buf.append("\r\n}");
			} else {
				// Any action other than GET answers result 0, because this section has nothing to
				// set.
				buf.append("{ result : 0 }");
			}
			res = new NanoHTTPD.Response(buf.toString());
		}

		return res;
	}
}
