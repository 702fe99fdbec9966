/*
 * Works out who made a request by reading credentials from a Basic Authorization header or, if
 * there is none, from the user and pass request parameters. It compares them with the shared
 * LoginInfo held by IpCamWebServerSingleton and also adds the header that prompts a client for
 * Basic credentials.
 */
package com.selberio.neteyeIntel.webserver;

import com.obmetra.WebCamViewerCommon.webserver.BaseWebServer;
import com.obmetra.common.StringUtils;
import com.obmetra.jsputils.EncodingUtils;

import fi.iki.elonen.NanoHTTPD;

public class CgiAuthUtils {

	/**
	 * Levels 0, 1 and 2 give an ordering that callers can compare through getLevel.
	 */
	public enum USER_TYPE {
		NONE(0), VIEWER(1), ADMIN(2);

		int _level;

		USER_TYPE(int val) {
			_level = val;
		}

		public int getLevel() {
			return _level;
		}
	}

	public static class LoginInfo {
		public volatile String _strAdminName;
		public volatile String _strAdminPwd;
		public volatile String _strViewerName;
		public volatile String _strViewerPwd;

		// urlencoded cached value
		public String _strAdminNameEncoded;
		public String _strAdminPwdEncoded;
		public String _strViewerNameEncoded;
		public String _strViewerPwdEncoded;
	}

	final static int SESSION_VALID_MILLIS = 10 * 60 * 1000;


	public static USER_TYPE getAuthUser(BaseWebServer.WebRequestInfo requestInfo) {
		String strUser = null;
		String strPass = null;
		String strAuth = requestInfo.headers.get("authorization");
		// Strips the 6-character "Basic " prefix; the split limit of 2 keeps colons inside the
		// password, so "bob:a:b" gives user "bob" and password "a:b".
		if (strAuth != null && strAuth.startsWith("Basic ")) {
			strAuth = strAuth.substring(6);
			String strAuth1 = new String(EncodingUtils.base64Decode(strAuth));
			String[] arrTok = null;
			if (strAuth1 != null) {
				arrTok = strAuth1.split(":", 2);
			}
			if (arrTok != null && arrTok.length == 2) {
				strUser = arrTok[0];
				strPass = arrTok[1];
			}
		}

		// Parameters are used only when the header is absent or could not be split into a user and
		// a password.
		if (strUser == null && strPass == null) {
			strUser = EncodingUtils.decodeVar(requestInfo.parms.get("user"));
			strPass = EncodingUtils.decodeVar(requestInfo.parms.get("pass"));
		}

		if (strUser == null || strPass == null) {
			return USER_TYPE.NONE;
		}

		LoginInfo loginInfo = IpCamWebServerSingleton.getLoginInfo();

		// Viewer is checked before admin, so if both share a name and the viewer password matches
		// or is empty, the caller gets VIEWER. An empty stored password accepts any password for
		// that name.
		if (StringUtils.equals(loginInfo._strViewerName, strUser)) {
			if (StringUtils.isEmpty(loginInfo._strViewerPwd) || StringUtils.equals(loginInfo._strViewerPwd, strPass)) {
				return USER_TYPE.VIEWER;
			}
		}

		if (StringUtils.equals(loginInfo._strAdminName, strUser)) {
			if (StringUtils.isEmpty(loginInfo._strAdminPwd) || StringUtils.equals(loginInfo._strAdminPwd, strPass)) {
				return USER_TYPE.ADMIN;
			}
		}

		return USER_TYPE.NONE;
	}

	public static void addHeaderRequestAuth(NanoHTTPD.Response res) {
		res.addHeader("WWW-Authenticate", "Basic realm=\"IPC\"");
	}
}
