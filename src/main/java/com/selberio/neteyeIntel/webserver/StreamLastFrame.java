/*
 * Serves the newest cached frame of one camera as a single JPEG over HTTP. The request must carry
 * at least viewer rights, and is then resolved to a camera row by id, by name or by position among
 * enabled cameras, with each lookup trying the in-memory cache before the database. The row's
 * settings build a camera object whose URL root is the key into the shared last-bitmap cache, and
 * a frame older than five minutes is refused. The MJPEG handler reuses the id and name lookups.
 */
package com.selberio.neteyeIntel.webserver;

import android.content.Context;
import android.graphics.Bitmap;

import com.obmetra.WebCamViewerCommon.webserver.BaseWebServer;
import com.obmetra.common.CloseUtils;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdatabase.CameraRow;
import com.obmetra.webcamdatabase.WebCamCamerasDb;
import com.obmetra.webcamdatabase.WebCamCamerasDbCache;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.cameras.CameraFactory;
import com.obmetra.webcamdrivers.cameras.CameraInterface;

import fi.iki.elonen.NanoHTTPD;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Date;
import java.util.List;

public class StreamLastFrame extends BaseWebServer.CommonGatewayInterface {
    /**
     * JPEG quality, 0 to 100, passed to Bitmap.compress; the MJPEG stream uses the same value.
     */
    public static final int FRAME_COMPRESSION = 80;

    /**
     * The database is opened only on a cache miss and closed in finally, with close errors
     * swallowed so they cannot replace the row; null means neither place matched.
     */
    public static CameraRow getCameraRowByNameFromCacheFirst(Context ctx, String strName) {
        CameraRow row = WebCamCamerasDbCache.fetchRowByCameraName(strName);
        if (row == null) {
            WebCamCamerasDb db = new WebCamCamerasDb(ctx);
            try {
                db.open();
                row = db.fetchRowByCameraName(strName);
            } finally {
                try { db.close(); } catch (Exception e) {}
            }
        }
        return row;
    }

    public static CameraRow getCameraRowByIdFromCacheFirst(Context ctx, int iId) {
        CameraRow row = WebCamCamerasDbCache.fetchRow(iId);
        if (row == null) {
            WebCamCamerasDb db = new WebCamCamerasDb(ctx);
            try {
                db.open();
                row = db.fetchRow(iId);
            } finally {
                try { db.close(); } catch (Exception e) {}
            }
        }
        return row;
    }

    public static CameraRow getCameraRowByEnabledIndexFromCacheFirst(Context ctx, int iIndex) {
        // The argument true goes to both cache and database, so the index always counts the same
        // set of rows.
        List<CameraRow> cams = WebCamCamerasDbCache.fetchAllRows(true);
        if (cams == null) {
            WebCamCamerasDb db = new WebCamCamerasDb(ctx);
            try {
                db.open();
                cams = db.fetchAllRows(true);
            } finally {
                try { db.close(); } catch (Exception e) {}
            }
        }
        // With three rows, index 2 returns the third and index 3 returns null, which serve reports
        // as camera not found.
        if ((iIndex >= 0) && (iIndex < cams.size()))
            return cams.get(iIndex);
        return null;
    }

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

        CameraRow row = null;
        // Precedence is id, then name, then enabledIndex; a missing or unparsable id becomes -1
        // and falls through to the name.
        int iId = StringUtils.toint(requestInfo.parms.get("id"), -1);
        if (iId < 0) {
            String strName = requestInfo.parms.get("name");
            if (StringUtils.isEmpty(strName)) {
                int iIndex = StringUtils.toint(requestInfo.parms.get("enabledIndex"), -1);
                if (iIndex < 0)
                    strError = "camera name, id, or enabledIndex is required";
                else
                    row = getCameraRowByEnabledIndexFromCacheFirst(ctx, iIndex);
            } else {
                row = getCameraRowByNameFromCacheFirst(ctx, strName);
                if (row != null)
                    iId = row._id;
            }
        } else {
            row = getCameraRowByIdFromCacheFirst(ctx, iId);
        }

        // Skipped when a parameter error is already set, so that message is kept.
        if (strError == null) {
            if (row == null)
                strError = "camera not found";
            else if (!Boolean.valueOf(row.enabled))
                strError = "camera not enabled";
        }

        String strLookupValue = null;
        if (strError == null) {
            CameraInterface camera = CameraFactory.getSingleton().createCamera(ctx, row.type, row.url, row.username, row.password, row.camInstance);
            if (camera == null)
                strError = "failed to create camera";
            else {
                // The URL root, not the row id, keys the last-bitmap cache, so this reads whatever
                // frame was stored under that root.
                strLookupValue = camera.getUrlRoot();
            }
        }

        Bitmap bitmap = null;
        long lastUpdatedMillis = 0;
        if (strLookupValue != null) {
            long lNow = System.currentTimeMillis();
            bitmap = LastBitmapCache.getLastBitmap(strLookupValue);
            lastUpdatedMillis = LastBitmapCache.getLastBitmapTime(strLookupValue);
            // 5 * 60 * 1000 is 300000 ms; a frame stored at 12:00:00 is refused from 12:05:00.001
            // on.
            if ((bitmap == null) || ((lNow - lastUpdatedMillis) > (5 * 60 * 1000)))
                strError = "stale frame, please retry";
        }

        if (strError != null) {
            // The error text itself becomes the response body.
            res = new NanoHTTPD.Response(strError);
        } else {
            ByteArrayInputStream input = null;
            ByteArrayOutputStream os = null;
            try {
                os = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, FRAME_COMPRESSION, os);
                input = new ByteArrayInputStream(os.toByteArray());
                CloseUtils.close(os);
                os = null;
                res = new NanoHTTPD.Response(NanoHTTPD.Response.Status.OK, "image/jpeg", input);
                // max-age=1 lets clients reuse the frame for one second; Last-Modified carries the
                // capture time from the cache, not the request time.
                res.addHeader("Cache-Control", "public, max-age=1");
                res.addHeader("Last-Modified", NanoHTTPD.Response.getDateFormatter().format(new Date(lastUpdatedMillis)));
            } catch (Exception e) {
                // On failure res stays null, and that null is what serve returns.
                CloseUtils.close(input);
            } finally {
                CloseUtils.close(os);
            }
        }

        return res;
    }
}
