/*
 * Serves a recorded motion-event frame from disk as a JPEG to viewers of an upgraded app. The
 * frameId parameter is screened for parent-directory patterns, mapped by MotionEventMarkers to a
 * path under the record folder from the shared settings, and the file is streamed back with
 * headers letting clients cache it for a year.
 */
package com.selberio.neteyeIntel.webserver;

import android.content.Context;

import com.obmetra.WebCamViewerCommon.webserver.BaseWebServer;
import com.obmetra.common.CloseUtils;
import com.obmetra.common.StringUtils;
import com.selberio.neteyeIntel.R;
import com.selberio.neteyeIntel.RecordSettings;
import com.selberio.neteyeIntel.UpgradeUtils;
import com.selberio.neteyeIntel.background.MotionEventMarkers;

import fi.iki.elonen.NanoHTTPD;

import java.io.File;
import java.io.FileInputStream;
import java.util.Date;

public class StreamPlaybackFrame extends BaseWebServer.CommonGatewayInterface {
    public static final int FRAME_COMPRESSION = 80;

    @Override
    public NanoHTTPD.Response serve(BaseWebServer.WebRequestInfo requestInfo) {
        NanoHTTPD.Response res = null;

        CgiAuthUtils.USER_TYPE user = CgiAuthUtils.getAuthUser(requestInfo);
        if (user.getLevel() < CgiAuthUtils.USER_TYPE.VIEWER.getLevel()) {
            res = new NanoHTTPD.Response(NanoHTTPD.Response.Status.UNAUTHORIZED, "text/html", "");
            CgiAuthUtils.addHeaderRequestAuth(res);
            return res;
        }

        String strError = null;
        Context ctx = IpCamWebServerSingleton.getApplicationContext();

        if (!UpgradeUtils.isUpgraded(ctx)) {
            res = new NanoHTTPD.Response(ctx.getString(R.string.determine_type_upgrade));
            return res;
        }

        RecordSettings recordSettings = RecordSettings.getSingleton(ctx);

        String strFrameId = requestInfo.parms.get("frameId");
        if (StringUtils.isEmpty(strFrameId))
            strError = "frameId is required";
        else if (strFrameId.startsWith("..") || strFrameId.endsWith("..") || (strFrameId.indexOf("../") >= 0))
            strError = "frameId is invalid";

        File fImage = null;
        if (strError == null) {
            String strFilepath = null;

            // The marker helper turns the id into a file path below the configured record path.
            strFilepath = MotionEventMarkers.getFramePathFromMotionEventMarker(recordSettings.getRecordPath(), strFrameId);
            fImage = new File(strFilepath);
            if (!fImage.exists())
                strError = "frame not found";
        }

        if (strError != null) {
            res = new NanoHTTPD.Response(strError);
        } else {
            FileInputStream input = null;
            try {
                input = new FileInputStream(fImage);
                res = new NanoHTTPD.Response(NanoHTTPD.Response.Status.OK, "image/jpeg", input);
                // The long literals keep the year, 31,536,000,000 ms, from overflowing int
                // arithmetic.
                res.addHeader("Expires", NanoHTTPD.Response.getDateFormatter().format(new Date(System.currentTimeMillis() + (1000l * 60l * 60l * 24l * 365l))));
                // Last-Modified comes from the file's own modification time.
                res.addHeader("Last-Modified", NanoHTTPD.Response.getDateFormatter().format(new Date(fImage.lastModified())));
            } catch (Exception e) {
                // If opening the file fails, res stays null and that is returned.
                CloseUtils.close(input);
            }
        }

        return res;
    }
}
