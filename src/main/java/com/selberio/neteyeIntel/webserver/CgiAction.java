/*
 * Routes each request on the getset CGI endpoint to the first registered handler whose supports()
 * accepts its key and action. When that handler requires authentication, the caller's credentials
 * are checked first. OPTIONS requests go to the handler's options() and other methods go to
 * serve(). The handler list is built lazily once and then shared by all requests, so its order
 * decides which handler wins when several accept the same request. CORS headers are added to the
 * handler's response, the 401 response and the fallback page alike.
 */
package com.selberio.neteyeIntel.webserver;

import com.obmetra.WebCamViewerCommon.webserver.BaseWebServer.CommonGatewayInterface;
import com.obmetra.WebCamViewerCommon.webserver.BaseWebServer.WebRequestInfo;
import com.obmetra.common.StringUtils;
import com.selberio.neteyeIntel.webserver.cgiactions.GetSetAppInfo;
import com.selberio.neteyeIntel.webserver.cgiactions.GetSetAppState;
import com.selberio.neteyeIntel.webserver.cgiactions.GetSetCameraControl;
import com.selberio.neteyeIntel.webserver.cgiactions.GetSetCameraDb;
import com.selberio.neteyeIntel.webserver.cgiactions.GetSetGalleryView;
import com.selberio.neteyeIntel.webserver.cgiactions.GetSetLastFrameBuffer;
import com.selberio.neteyeIntel.webserver.cgiactions.GetSetMatrixView;
import com.selberio.neteyeIntel.webserver.cgiactions.GetSetRecordPlayback;
import com.selberio.neteyeIntel.webserver.cgiactions.GetSetRecordSettings;
import com.selberio.neteyeIntel.webserver.cgiactions.GetSetRecordView;

import fi.iki.elonen.NanoHTTPD.Method;
import fi.iki.elonen.NanoHTTPD.Response;
import fi.iki.elonen.NanoHTTPD.Response.Status;

import java.util.ArrayList;

public class CgiAction extends CommonGatewayInterface {
	/**
	 * Stays null until the first getGetSetHandlers call; volatile so the unlocked null check in
	 * that method sees a fully published list.
	 */
	static volatile ArrayList<GetSetHandler> g_arrGetSetHandlers;
	public static String ACTION_GET = "get";
	public static String ACTION_SET = "set";

	public static interface GetSetHandler {
		public abstract Response options(String strKey, String strAction, WebRequestInfo requestInfo);

		public abstract boolean supports(String strKey, String strAction, WebRequestInfo requestInfo);
		public abstract Response serve(String strKey, String strAction, WebRequestInfo requestInfo);
		public abstract boolean isAuthRequired();
	}

	/**
	 * Supplies a default OPTIONS answer that advertises GET and POST, so subclasses only implement
	 * supports, serve and isAuthRequired.
	 */
	public static abstract class GetSetHandlerStub implements GetSetHandler {
		@Override
		public Response options(String strKey,
				String strAction, WebRequestInfo requestInfo) {
			Response res = new Response(null);
			res.addHeader("Allow", "GET, POST");
			return res;
		}
	}

	public static ArrayList<GetSetHandler> getGetSetHandlers() {
		if (g_arrGetSetHandlers == null) {
			synchronized (CgiAction.class) {
				if (g_arrGetSetHandlers == null) {
					// The list is filled in a local variable and assigned in one step, so a thread
					// passing the outer null check never sees a half-filled list.
					ArrayList<GetSetHandler> arr = new ArrayList<GetSetHandler>();
					arr.add(new GetSetRecordSettings());
					arr.add(new GetSetCameraDb());
					arr.add(new GetSetAppInfo());
					arr.add(new GetSetAppState());
					arr.add(new GetSetMatrixView());
					arr.add(new GetSetGalleryView());
					arr.add(new GetSetRecordPlayback());
					arr.add(new GetSetCameraControl());
					arr.add(new GetSetRecordView());
					arr.add(new GetSetLastFrameBuffer());
					g_arrGetSetHandlers = arr;
				}
			}
		}
		return g_arrGetSetHandlers;
	}

	/**
	 * Linear search in registration order; returns null when no handler accepts, which serve turns
	 * into the nop page.
	 */
	public static GetSetHandler getHandler(String strKey, String strAction, WebRequestInfo requestInfo) {
		GetSetHandler output = null;
		ArrayList<GetSetHandler> arr = getGetSetHandlers();
		for (GetSetHandler handler : arr) {
			if (handler.supports(strKey, strAction, requestInfo)) {
				output = handler;
				break;
			}
		}
		return output;
	}

	@Override
	public Response serve(WebRequestInfo requestInfo) {
		Response res;

		// A missing key becomes an empty string, but the action is passed on as is and is null
		// when absent, so supports() must cope with a null action.
		String strKey = StringUtils.toString(requestInfo.parms.get("key"), "");
		String strAction = requestInfo.parms.get("action");

		GetSetHandler handler = getHandler(strKey, strAction, requestInfo);
		if (handler != null) {
			CgiAuthUtils.USER_TYPE user = CgiAuthUtils.getAuthUser(requestInfo);
			// An unauthenticated caller is refused only for handlers that require auth; other
			// handlers still run, with authInfo set to NONE.
			if (user == CgiAuthUtils.USER_TYPE.NONE && handler.isAuthRequired()) {
				res = new Response(Status.UNAUTHORIZED, "text/html", "");
				CgiAuthUtils.addHeaderRequestAuth(res);
			} else {
				// Stores the resolved user type so the handler can check the caller's level
				// itself.
				requestInfo.authInfo = user;

				// OPTIONS requests are answered with the allow headers.
				if (requestInfo.method == Method.OPTIONS) {
					res = handler.options(strKey, strAction, requestInfo);
				} else {
					res = handler.serve(strKey, strAction, requestInfo);
				}

			}
		} else {
			// Reached when no handler supports this key and action pair.
			StringBuilder buf = new StringBuilder();
			buf.append("<h1>nop</h1>");
			res = new Response(buf.toString());
		}
		// Added after every branch so browser scripts from any origin can read the result,
		// including 401 replies.
		res.addHeader("Access-Control-Allow-Origin", "*");
		res.addHeader("Access-Control-Allow-Headers", "X-Requested-With");
		return res;
	}

}
