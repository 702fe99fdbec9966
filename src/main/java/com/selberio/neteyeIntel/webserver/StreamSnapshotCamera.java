/*
 * Returns the JPEG at a fixed external-storage path, or a null response when that file is missing
 * or cannot be opened.
 */
package com.selberio.neteyeIntel.webserver;

import com.obmetra.WebCamViewerCommon.webserver.BaseWebServer;
import com.obmetra.common.CloseUtils;

import fi.iki.elonen.NanoHTTPD;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

public class StreamSnapshotCamera extends BaseWebServer.CommonGatewayInterface {
    @Override
    public NanoHTTPD.Response serve(BaseWebServer.WebRequestInfo requestInfo) {
        NanoHTTPD.Response res = null;

        InputStream input = null;
        try {
            File f = new File("/sdcard/temp.jpg");
            if (f.exists()) {
                input = new FileInputStream(f);
                res = new NanoHTTPD.Response(NanoHTTPD.Response.Status.OK, "image/jpeg", input);
            }
        } catch (Exception e) {
            // Any failure leaves res null.
            CloseUtils.close(input);
        }

        return res;
    }
}
