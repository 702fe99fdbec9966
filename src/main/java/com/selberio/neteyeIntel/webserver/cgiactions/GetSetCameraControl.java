/*
 * Handles set requests for the relay and preset keys, for admin users and only in the upgraded
 * app. The target camera is looked up by camId or by name through the frame stream's row cache.
 * The command then goes down exactly one route, chosen by what is available, not by what succeeds.
 * The response reports result 1 only when that route says it succeeded; a failure is never retried
 * on the next route.
 */
package com.selberio.neteyeIntel.webserver.cgiactions;

import android.content.Context;
import android.os.Handler;

import com.obmetra.WebCamViewerCommon.webserver.BaseWebServer;
import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdatabase.CameraRow;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.selberio.neteyeIntel.CameraViewActivity;
import com.selberio.neteyeIntel.CommonHandler;
import com.selberio.neteyeIntel.R;
import com.selberio.neteyeIntel.UpgradeUtils;
import com.selberio.neteyeIntel.background.BackgroundRecord;
import com.selberio.neteyeIntel.background.BackgroundService;
import com.selberio.neteyeIntel.wear.WearCameraHandler;
import com.selberio.neteyeIntel.webserver.CgiAction;
import com.selberio.neteyeIntel.webserver.CgiAuthUtils;
import com.selberio.neteyeIntel.webserver.IpCamWebServerSingleton;
import com.selberio.neteyeIntel.webserver.StreamLastFrame;

import fi.iki.elonen.NanoHTTPD;

/**
 * Relay on/off and preset recall of one camera (camId or name; value = 1/0 or the preset number).
 * Goes to the camera instance of record mode, else to the screen shown, else to a camera instance of its own.
 */
public class GetSetCameraControl extends CgiAction.GetSetHandlerStub {

	public static String KEY_SECTION = "camera_control";

	public static String KEY_RELAY = KEY_SECTION + ".relay";
	public static String KEY_PRESET = KEY_SECTION + ".preset";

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
			if (user.getLevel() < CgiAuthUtils.USER_TYPE.ADMIN.getLevel()) {
				buf.append("{ result : 0 }");
				res = new NanoHTTPD.Response(NanoHTTPD.Response.Status.UNAUTHORIZED, "text/html", buf.toString());
				CgiAuthUtils.addHeaderRequestAuth(res);
				return res;
			}

			Context ctx = IpCamWebServerSingleton.getApplicationContext();
			if (!UpgradeUtils.isUpgraded(ctx)) {
				return new NanoHTTPD.Response(ctx.getString(R.string.determine_type_upgrade));
			}

			int iResult = 0;
			boolean bRelay = strKey.equals(KEY_RELAY);
			String strValue = requestInfo.parms.get("value");
			// GET, other keys in the section and an empty value all skip straight to result 0.
			if (CgiAction.ACTION_SET.equals(strAction) && (bRelay || strKey.equals(KEY_PRESET)) && !StringUtils.isEmpty(strValue)) {
				// The same value is read both ways: on, true (any case) or 1 mean on and anything
				// else means off. So value=3 gives off and preset 3, and value=on gives on and
				// preset -1.
				boolean bOn = "1".equals(strValue) || "true".equalsIgnoreCase(strValue) || "on".equalsIgnoreCase(strValue);
				int iPreset = StringUtils.toint(strValue, -1);

				CameraRow row = null;
				// camId wins when it is a non-negative number; otherwise the name parameter is
				// tried, and an exception from either lookup leaves no row.
				int iCamId = StringUtils.toint(requestInfo.parms.get("camId"), -1);
				try {
					if (iCamId >= 0) {
						row = StreamLastFrame.getCameraRowByIdFromCacheFirst(ctx, iCamId);
					} else if (!StringUtils.isEmpty(requestInfo.parms.get("name"))) {
						row = StreamLastFrame.getCameraRowByNameFromCacheFirst(ctx, requestInfo.parms.get("name"));
					}
				} catch (Exception e) {
					// no such camera
				}

				// A preset needs a number of 0 or more, so value=on for a preset fails here; a
				// relay accepts any value.
				if (row != null && (bRelay || iPreset >= 0)) {
					Ptr<CameraInterface> pCamera = new Ptr<CameraInterface>();
					Handler handler = BackgroundService.getAppActivityHandler();
					// Used only when record mode reports an instance for this camera id and that
					// instance is non-null.
					if (BackgroundRecord.getSingleton().getCameraInstanceAndMd(row._id, pCamera, null) && pCamera.get() != null) {
						if (bRelay ? CameraViewActivity.setRelay(pCamera.get(), bOn) : pCamera.get().gotoPreset(iPreset)) {
							iResult = 1;
						}
					} else if (handler != null) {
						if (bRelay ? CommonHandler.CommonHandlerUtils.sendRelayOnOff(handler, row.name, row._id, bOn)
								: CommonHandler.CommonHandlerUtils.sendRecallPreset(handler, row.name, row._id, iPreset)) {
							iResult = 1;
						}
					} else {
						// Last resort when neither record mode nor an app activity handler is
						// available.
						WearCameraHandler camHandler = WearCameraHandler.getSingleton(ctx);
						if (bRelay ? camHandler.doRelay(row._id, bOn) : camHandler.gotoPreset(row._id, iPreset)) {
							iResult = 1;
						}
					}
				}
			}
			buf.append("{ result : ").append(iResult).append(" }");
			res = new NanoHTTPD.Response(buf.toString());
		}

		return res;
	}
}
