/*
 * Answers a GET on the last_frame_buffer section with JSON that describes the most recent cached
 * frame for one camera. serve first checks the caller's level against VIEWER and then the upgrade
 * flag. It then resolves camId to a CameraRow and builds a camera object, only to get the URL root
 * that keys LastBitmapCache for the frame's time and bitmap. A frame counts only if it is recent
 * and is not a placeholder bitmap; otherwise the reply points at the loading image.
 */
package com.selberio.neteyeIntel.webserver.cgiactions;

import android.content.Context;
import android.graphics.Bitmap;

import com.obmetra.WebCamViewerCommon.webserver.BaseWebServer;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdatabase.CameraRow;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.cameras.CameraFactory;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.selberio.neteyeIntel.R;
import com.selberio.neteyeIntel.UpgradeUtils;
import com.selberio.neteyeIntel.webserver.CgiAction;
import com.selberio.neteyeIntel.webserver.CgiAuthUtils;
import com.selberio.neteyeIntel.webserver.IpCamWebServerSingleton;
import com.selberio.neteyeIntel.webserver.StreamLastFrame;

import fi.iki.elonen.NanoHTTPD;

import java.util.Date;

public class GetSetLastFrameBuffer extends CgiAction.GetSetHandlerStub {
	public static String KEY_SECTION = "last_frame_buffer";
	public static String KEY_GET_LAST_CAMERA_INFO = KEY_SECTION + ".get_last_camera_info";

	/**
	 * serve casts requestInfo.authInfo to USER_TYPE, so it expects that field to hold the
	 * authenticated caller's level.
	 */
	public boolean isAuthRequired() {
		return true;
	}

	public boolean supports(String strKey, String strAction, BaseWebServer.WebRequestInfo requestInfo) {
		boolean output = false;
		// Matching includes the trailing dot, so "last_frame_buffer.x" is accepted but
		// "last_frame_bufferx" is not; a null key yields false, and serve then returns null.
		if (strKey != null && strKey.startsWith(KEY_SECTION+".")) {
			output = true;
		}
		return output;
	}

	public NanoHTTPD.Response serve(String strKey, String strAction, BaseWebServer.WebRequestInfo requestInfo) {
		NanoHTTPD.Response res=null;
		if (supports(strKey,strAction,requestInfo)) {
			StringBuilder buf = new StringBuilder();
			CgiAuthUtils.USER_TYPE user = (CgiAuthUtils.USER_TYPE)requestInfo.authInfo;
			// Callers below VIEWER get 401 plus an auth-request header before the upgrade check,
			// so the upgrade message reaches only viewers and above.
			if (user.getLevel() < CgiAuthUtils.USER_TYPE.VIEWER.getLevel()) {
				buf.append("{ result : 0 }");
				res = new NanoHTTPD.Response(NanoHTTPD.Response.Status.UNAUTHORIZED, "text/html", buf.toString());
				CgiAuthUtils.addHeaderRequestAuth(res);
				return res;
			}
			Context ctx = IpCamWebServerSingleton.getApplicationContext();
			if (!UpgradeUtils.isUpgraded(ctx)) {
				res = new NanoHTTPD.Response(ctx.getString(R.string.determine_type_upgrade));
				return res;
			}
					
			if (CgiAction.ACTION_GET.equals(strAction)) {
				if (strKey.equals(KEY_GET_LAST_CAMERA_INFO)) {
					String strError=null;
					String strLookupValue=null;
					
					// -1 is the fallback passed to toint, and any negative result is rejected just
					// below.
					int camId = StringUtils.toint(requestInfo.parms.get("camId"),-1);
					if (camId < 0) {
						strError = "camId is required";
					} else {
						CameraRow cameraRow = StreamLastFrame.getCameraRowByIdFromCacheFirst(ctx, camId);
						if (cameraRow == null) {
							strError = "camera not found";
						} else {
							// The camera object is built from the stored row only to read
							// getUrlRoot, which is the key for both LastBitmapCache lookups below.
							CameraInterface camera = CameraFactory.getSingleton().createCamera(ctx,cameraRow.type,cameraRow.url, cameraRow.username, cameraRow.password, cameraRow.camInstance);
							if (camera == null) {
								strError = "failed to create camera";
							} else {
								strLookupValue = camera.getUrlRoot();
							}
						}
					}
					// If getUrlRoot returns null while no error is set, neither block below
					// appends anything, and the body is empty.
					if (strError == null && strLookupValue != null) {
						long lLastUpdate = LastBitmapCache.getLastBitmapTime(strLookupValue);
						
						String strLastUpdate = "";
						// Example: a frame stamped 400000 ms before now exceeds the limit, so
						// lLastUpdate drops to 0 and the reply reports no frame.
						if (lLastUpdate > 0) {
							long lNow = System.currentTimeMillis();
							// frames older than 5 minutes count as stale
							if (lNow - lLastUpdate > 300000L) {
								lLastUpdate = 0;
							}
						}
						if (lLastUpdate > 0) {
							Bitmap b = LastBitmapCache.getLastBitmap(strLookupValue);
							// The cache's loading and not-available bitmaps are placeholders
							// rather than camera frames, so matching either, or finding no bitmap,
							// also resets lLastUpdate to 0.
							if (b == null || LastBitmapCache.getBitmapLoading(ctx.getResources()).equals(b) || LastBitmapCache.getBitmapNotAvailable(ctx.getResources()).equals(b)) {
								lLastUpdate = 0;
							}
						}
						String strLastFrameUrl = "";
						if (lLastUpdate > 0) {
							strLastUpdate = StringUtils.dateTimeToString(new Date(lLastUpdate));
							// The frame URL carries camId and the encoded viewer name and password
							// from the singleton's login info as query parameters.
							strLastFrameUrl = String.format("/v1/stream/last_frame.jpg?id=%1$d&user=%2$s&pass=%3$s", camId, IpCamWebServerSingleton.getLoginInfo()._strViewerNameEncoded, IpCamWebServerSingleton.getLoginInfo()._strViewerPwdEncoded);
						} else {
							strLastFrameUrl = "/images/Loading.gif";
						}
						
						// The JSON is built by hand, and every value, the numbers included, is
						// written as a quoted string; lastUpdateMillis is "0" when no usable frame
						// exists.
						buf.append("{ \"result\" : 1,\r\n");
						buf.append(" \"camId\" : \"").append(camId).append("\",\r\n");
						buf.append(" \"lastUpdateMillis\" : \"").append(lLastUpdate).append("\",\r\n");
						buf.append(" \"lastUpdateDateTime\" : \"").append(strLastUpdate).append("\",\r\n");
						buf.append(" \"lastFramePath\" : \"").append(strLastFrameUrl).append("\"\r\n");
						buf.append("}");
					}
					if (strError != null) {
						buf.append("{ \"result\" : 0, \"error\" : \"").append(strError).append("\" }");
					}
				}
			}
			
			// Any action or key inside the section reaches this point, and non-GET actions and
			// unmatched keys get an empty body.
			res = new NanoHTTPD.Response(buf.toString());
		}
		return res;
	}


}
