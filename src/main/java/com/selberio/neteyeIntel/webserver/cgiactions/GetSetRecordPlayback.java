/*
 * Answers authenticated GET requests in the record_playback section: it lists recorded motion
 * events, last marker first, as JSON-like text or as an HTML page built from a template, and it
 * resolves one motion frame, optionally stepped forward or backward. serve checks the caller's
 * level and the upgrade state before dispatching on the key. Frame stepping keeps a
 * PlaybackTracker per frame id in a shared ten-entry LRU cache, locked by synchronizing on the
 * cache. After each step the tracker is re-keyed to the frame it now points at, so a follow-up
 * request that sends the returned frameId continues from there.
 */
package com.selberio.neteyeIntel.webserver.cgiactions;

import android.content.Context;

import com.obmetra.WebCamViewerCommon.MiniTemplator.MiniTemplator;
import com.obmetra.WebCamViewerCommon.webserver.BaseWebServer;
import com.obmetra.common.LRUCache;
import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.jsputils.EncodingUtils;
import com.selberio.neteyeIntel.PlaybackTracker;
import com.selberio.neteyeIntel.R;
import com.selberio.neteyeIntel.RecordSettings;
import com.selberio.neteyeIntel.UpgradeUtils;
import com.selberio.neteyeIntel.background.MotionEventMarkers;
import com.selberio.neteyeIntel.webserver.CgiAction;
import com.selberio.neteyeIntel.webserver.CgiAuthUtils;
import com.selberio.neteyeIntel.webserver.IpCamWebServerSingleton;

import fi.iki.elonen.NanoHTTPD;

import java.io.File;
import java.util.List;

public class GetSetRecordPlayback extends CgiAction.GetSetHandlerStub {

    /**
     * Prefix shared by every key this handler accepts; supports matches it followed by a dot.
     */
    public static String KEY_SECTION = "record_playback";

    /**
     * Both keys are matched with equals in serve, so any other key under the section passes
     * supports but writes nothing to the body.
     */
    public static String KEY_LIST_RECENT_MOTION = KEY_SECTION + ".list_recent_motion";
    public static String KEY_GET_MOTION_FRAME = KEY_SECTION + ".get_motion_frame";


    // Playback trackers keyed by frame id, used for next/prev image frame requests.
    static final LRUCache<String, PlaybackTracker> g_lruCachePlaybackTrackers =
        new LRUCache<String, PlaybackTracker>(10);


    @Override
    public boolean isAuthRequired() {
        // Always true, so the framework demands credentials; serve separately checks that the user
        // reaches the VIEWER level.
        return true;
    }

    @Override
    public boolean supports(String strKey, String strAction, BaseWebServer.WebRequestInfo requestInfo) {
        // For example "record_playback.get_motion_frame" matches, while a bare "record_playback"
        // does not, because the dot is part of the prefix.
        return (strKey != null && strKey.startsWith(KEY_SECTION + "."));
    }

    @Override
    public NanoHTTPD.Response serve(String strKey, String strAction, BaseWebServer.WebRequestInfo requestInfo) {
        // Stays null when the key is not supported, and that null is what serve returns.
        NanoHTTPD.Response res = null;

        if (supports(strKey, strAction, requestInfo)) {
            StringBuilder buf = new StringBuilder();
            // The cast expects the framework to have stored a USER_TYPE in authInfo.
            CgiAuthUtils.USER_TYPE user = (CgiAuthUtils.USER_TYPE)requestInfo.authInfo;
            // Users below VIEWER get a 401 response whose header asks the client to authenticate.
            if (user.getLevel() < CgiAuthUtils.USER_TYPE.VIEWER.getLevel()) {
                buf.append("{ result : 0 }");
                res = new NanoHTTPD.Response(NanoHTTPD.Response.Status.UNAUTHORIZED,
                    "text/html", buf.toString());
                CgiAuthUtils.addHeaderRequestAuth(res);
            }
            else {
                Context ctx =  IpCamWebServerSingleton.getApplicationContext();

                boolean bIsUpgraded = UpgradeUtils.isUpgraded(ctx);

                // Without the upgrade, the reply is a localized message instead of any playback
                // data.
                if (! bIsUpgraded) {
                    res = new NanoHTTPD.Response(ctx.getString(R.string.determine_type_upgrade));
                }
                else {
                    RecordSettings recordSettings = RecordSettings.getSingleton(ctx);

                    // Only the GET action fills the buffer; any other action falls through and
                    // sends an empty body.
                    if (CgiAction.ACTION_GET.equals(strAction)) {

                        if (strKey.equals(KEY_LIST_RECENT_MOTION)) {

                            // {
                            //   result : 1,
                            //   record_playback.list_recent_motion : [
                            //      { frameId : "...", dateTime : "...", name : "..." },
                            //      { ... }
                            //   ]
                            // }
                            // or an html page when outputType is "html"
                            String strOutputType = requestInfo.parms.get("outputType");
                            // Any outputType other than "html", including a missing one, selects
                            // the JSON-like text.
                            if (! "html".equals(strOutputType)) {
                                buf.append("{ result : 1");

                                String[] arrEvents = MotionEventMarkers.getMotionEventMarkers(recordSettings.getRecordPath());

                                buf.append(",\r\n");
                                buf.append(" ").append(KEY_LIST_RECENT_MOTION).append(" : [\r\n");

                                // loop backwards through the event markers
                                StringBuilder bufDateTime = new StringBuilder();
                                StringBuilder bufName = new StringBuilder();
                                // i walks the markers from last to first, while j counts the
                                // entries already written so that a comma goes before every entry
                                // except the first. For example, three markers give i = 2, 1, 0
                                // and j = 0, 1, 2, so commas go before the second and third
                                // entries.
                                for (int i = arrEvents.length - 1, j = 0; i >= 0; i--, j++) {
                                    String event = arrEvents[i];

                                    // Both buffers are reused on each pass and must be cleared, or
                                    // the parts of the previous marker would be prefixed to this
                                    // one.
                                    bufDateTime.setLength(0);
                                    bufName.setLength(0);
                                    MotionEventMarkers.getEventParts(event, bufDateTime, bufName);

                                    if (j > 0)
                                        buf.append(",\r\n");
                                    buf.append("  { frameId : \"").append(event)
                                            .append("\", dateTime : \"").append(bufDateTime)
                                            .append("\", name : \"").append(bufName)
                                            .append("\" }");
                                }

                                // With no markers the loop never runs, and the reply holds an
                                // empty list.
                                buf.append("\r\n ]");
                                buf.append("\r\n}");
                            } else {
                                try {
                                    // The template text comes from the server's cached static
                                    // content, with 10240 passed as a size argument, and is then
                                    // converted to a string.
                                    MiniTemplator t = MiniTemplator.buildFromStringContent(StringUtils.toString(IpCamWebServerSingleton.getSingleton().getCachedStaticContent("/templates/recent_motion_events.xhtml", 10240)));

                                    // Page-wide variables are set once, before the repeated
                                    // blocks.
                                    t.setVariable("webroot", "");
                                    t.setVariable("encUser", IpCamWebServerSingleton.getLoginInfo()._strViewerNameEncoded);
                                    t.setVariable("encPass", IpCamWebServerSingleton.getLoginInfo()._strViewerPwdEncoded);

                                    String[] arrEvents = MotionEventMarkers.getMotionEventMarkers(recordSettings.getRecordPath());

                                    // loop backwards through the event markers
                                    for (int i = arrEvents.length - 1; i >= 0; i--) {
                                        String event = arrEvents[i];
                                        String strDescr = MotionEventMarkers.prettyPrintEventTitle(event, false, true);

                                        // Each addBlock appends one "event" block with the
                                        // variables as they are set at that moment, so the blocks
                                        // keep the reversed order of the loop.
                                        t.setVariable("motionFrameId", event);
                                        t.setVariable("eventTitle", strDescr);
                                        t.addBlock("event");
                                    }

                                    // If anything in this branch throws, the exception is caught
                                    // and ignored, buf stays empty and the response body is empty.
                                    String strHtml = t.generateOutput();

                                    buf.append(strHtml);
                                } catch (Exception e) {
                                }
                            }
                        }

                        // A plain if rather than else-if, so this runs on its own check after the
                        // list branch.
                        if (strKey.equals(KEY_GET_MOTION_FRAME)) {
                            // {
                            //   "result" : 1,
                            //   "frameId" : "...", "dateTime" : "...", "name" : "...",
                            //   "imagePath" : "/v1/stream/playback_frame.jpg?frameId=...&user=...&pass=..."
                            // }

                            String strError = null;

                            String strMotionFrameId = requestInfo.parms.get("motionFrameId");
                            // An empty id is rejected; otherwise ids that start or end with ".."
                            // or contain "../" are refused. For example "a/../b" fails, while
                            // "a..b" passes.
                            if (StringUtils.isEmpty(strMotionFrameId))
                                strError = "motionFrameId is required";
                            else if (strMotionFrameId.startsWith("..") || strMotionFrameId.endsWith("..") || strMotionFrameId.indexOf("../") >= 0)
                                strError = "motionFrameId is invalid";

                            // Starts as the requested id and is replaced by the id of the frame
                            // the tracker lands on after a step.
                            String strFrameId = strMotionFrameId;


                            // optional direction if we are doing next/prev image action
                            int iDir = StringUtils.toint(requestInfo.parms.get("direction"), -99999);
                            // -99999 is the marker for "no direction given". A direction of 0
                            // still looks up or builds the tracker and re-keys it, but does not
                            // step.
                            if (iDir != -99999 && strError == null) {

                                // The cache is static and shared by all requests, so the lookup,
                                // creation, stepping and re-keying all happen under one lock.
                                synchronized (g_lruCachePlaybackTrackers) {
                                    PlaybackTracker playbackTracker = g_lruCachePlaybackTrackers.get(strFrameId);

                                    if (playbackTracker == null) {
                                        // No cached tracker, so search for this motion event and its image file.

                                        Ptr<String> pDatePart = new Ptr<String>();
                                        Ptr<String> pCameraName = new Ptr<String>();
                                        Ptr<Integer> pHour = new Ptr<Integer>();
                                        Ptr<Integer> pMinute = new Ptr<Integer>();
                                        Ptr<String> pImageName = new Ptr<String>();

                                        // A tracker is built only when the marker id parses into a
                                        // date part, camera name, hour, minute and image name.
                                        if (MotionEventMarkers.getMotionEventMarkerInfo(strMotionFrameId,
                                            pDatePart, pCameraName, pHour, pMinute, pImageName)) {

                                            String strDatePart = pDatePart.get();
                                            String strCameraName = pCameraName.get();
                                            int iHour = pHour.get();
                                            int iMinute = pMinute.get();
                                            String strImageName = pImageName.get();

                                            playbackTracker = new PlaybackTracker(recordSettings);

                                            // Finds the position of the date directory whose name
                                            // equals the marker's date part; it stays -1 if no
                                            // directory matches.
                                            int iDateIndex = -1;
                                            List<File> filesDate = playbackTracker.getFilesDate();
                                            for (int i = 0; i < filesDate.size(); i++) {
                                                if (strDatePart.equals(filesDate.get(i).getName())) {
                                                    iDateIndex = i;
                                                    break;
                                                }
                                            }

                                            if (iDateIndex < 0)
                                                strError = "frame not found";

                                            if (strError == null) {
                                                // Positions the tracker on the marker's image and
                                                // caches it under the requested id.
                                                playbackTracker.doSearch(strCameraName, iDateIndex, iHour, iMinute, strImageName);

                                                g_lruCachePlaybackTrackers.put(strFrameId, playbackTracker);
                                            }
                                        }
                                    }

                                    if (playbackTracker != null && strError == null) {
                                        // A positive direction steps forward by that many images,
                                        // and a negative one steps backward by its size; for
                                        // example -3 steps back three images.
                                        if (iDir > 0) {
                                            playbackTracker.imageStepForward(iDir);
                                        } else if (iDir < 0) {
                                            playbackTracker.imageStepBackward(-iDir);
                                        }
                                    }

                                    if (playbackTracker != null) {

                                        // The tracker's current image path is turned back into a
                                        // marker id, which becomes the frameId of the reply.
                                        File fImage = playbackTracker.getCurrentImageFile();
                                        if (fImage != null) {
                                            String strFramePath = fImage.getAbsolutePath();

                                            String strOldFrameId = strFrameId;
                                            strFrameId = MotionEventMarkers.getMotionEventMarkerFromFramePath(recordSettings.getRecordPath(), strFramePath);

                                            // re-key the tracker by the frame it now points at
                                            g_lruCachePlaybackTrackers.remove(strOldFrameId);
                                            if (strFrameId != null)
                                                g_lruCachePlaybackTrackers.put(strFrameId, playbackTracker);
                                        }
                                    }
                                }
                            }

                            if (strError == null) {
                                StringBuilder bufDateTime = new StringBuilder();
                                StringBuilder bufName = new StringBuilder();
                                // Date-time and name are split from the final frame id, so after a
                                // step they describe the new frame, not the requested one.
                                MotionEventMarkers.getEventParts(strFrameId, bufDateTime, bufName);

                                buf.append("{ \"result\" : 1,\r\n");
                                // The id is escaped once and reused in both the frameId field and
                                // the image link.
                                String strFrameIdOut = EncodingUtils.xmlEscape(strFrameId, true);
                                buf.append(" \"frameId\" : \"").append(strFrameIdOut).append("\",\r\n");
                                buf.append(" \"dateTime\" : \"").append(EncodingUtils.xmlEscape(bufDateTime.toString(), true)).append("\",\r\n");
                                buf.append(" \"name\" : \"").append(EncodingUtils.xmlEscape(bufName.toString(), true)).append("\",\r\n");

                                // Positional arguments fill in the escaped frame id, then the
                                // encoded viewer name, then the encoded viewer password.
                                String strImageLink = String.format("/v1/stream/playback_frame.jpg?frameId=%1$s&user=%2$s&pass=%3$s",
                                    strFrameIdOut,
                                    IpCamWebServerSingleton.getLoginInfo()._strViewerNameEncoded,
                                    IpCamWebServerSingleton.getLoginInfo()._strViewerPwdEncoded);

                                buf.append(" \"imagePath\" : \"")
                                        .append(strImageLink)
                                        .append("\"\r\n");

                                buf.append("}");
                            }

                            // On error, a result-0 object with the message replaces the success
                            // object.
                            if (strError != null) {
                                buf.append("{ \"result\" : 0, \"error\" : \"").append(strError).append("\" }");
                            }
                        }
                    }

                    // Sends whatever the buffer holds with the response's default status; it is
                    // empty when no key branch wrote anything.
                    res = new NanoHTTPD.Response(buf.toString());
                }
            }
        }
        return res;
    }
}
