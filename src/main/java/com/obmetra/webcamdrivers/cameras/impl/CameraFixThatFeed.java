/*
 * Presents a rotating slideshow of images scraped from a photo feed as a camera. All state lives
 * in static fields accessed under the class lock, so every instance shares one URL list, cursor
 * and current bitmap. getBitmap re-reads the feed when there is no image or the poll period has
 * passed, keeping image links whose path matches a numeric pattern. It then advances to the next
 * link at most once per refresh period and returns the shared bitmap. The host, username and
 * password arguments are ignored.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

import java.util.ArrayList;
import java.util.List;

// shows images from a photo feed as if it were a camera
public class CameraFixThatFeed extends CameraInterface.Stub
{
    public static final String CAMERA_MAKE_MODEL            = "Photo Feed: There, I Fixed It";
    static final int CAPABILITIES                           = 129;
    static final String ROOT_URL                            = "http://feeds.feedburner.com/thereifixedit";
    // minimum time between switching to the next image
    static final int REFRESH_PERIOD                         = 4000;
    // time between re-reading the feed (12 minutes)
    static final int POLL_PERIOD                            = 720000;
    /**
     * Shared by all instances; it stays null until an image loads, and a null value forces both a
     * poll and a refresh.
     */
    static Bitmap g_lastBitmap;
    /**
     * Null until the first poll, and replaced with a new empty list at the start of each poll.
     */
    static List<String> g_lastUrls;
    /**
     * Index of the next URL to load; it wraps back to 0 after the last entry.
     */
    static int g_lastIndex;
    static long g_lastUpdate;
    /**
     * Starts at 0, so the first call always polls.
     */
    static long g_lastPoll;

    public CameraFixThatFeed(
        CameraProviderInterface provider,
        String strUrlRoot,
        String strUsername,
        String strPassword
        )
    {
        super(provider, null, null, null);
        // Calls the base setter directly, bypassing the override, so the instance starts blank.
        super.setCamInstance("");
    }

    @Override
    public void setCamInstance(String strCamInstance)
    {
        // "1" is treated as blank, spaces are removed otherwise
        if ("1".equals(strCamInstance))
            strCamInstance = "";
        else if (strCamInstance != null)
            strCamInstance = strCamInstance.replaceAll(" ", "");
        super.setCamInstance(strCamInstance);
    }

    @Override public String getUrlRoot()
    {
        return "http://thereifixedit.com/";
    }

    @Override public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
    {
        Bitmap bitmap = null;
        synchronized (CameraFixThatFeed.class) {
            // re-read the feed when there is no image yet or the poll period has elapsed
            if (g_lastBitmap == null || (System.currentTimeMillis() - g_lastPoll > POLL_PERIOD)) {
                // If the fetch below fails, the early return leaves g_lastPoll unchanged so the
                // next call retries, and the emptied list blocks any image change until a read
                // succeeds.
                g_lastUrls = new ArrayList<String>();
                g_lastIndex = 0;
                String strHtml = WebCamUtils.loadWebCamTextManual(ROOT_URL, null, null, 15000);
                if (strHtml == null)
                    return bitmap;
                // loop thru img tags
                int iStart = 0;
                // The loop stops when no further match is found; because the test is > 0, a match
                // at index 0 would also end it.
                while ((iStart = strHtml.indexOf("src=\"http://thereifixedit.files", iStart)) > 0) {
                    iStart += "src=\"".length();
                    // The second argument ends the URL at the closing quote and also moves iStart
                    // there for the next search.
                    String strUrl = strHtml.substring(iStart, iStart = strHtml.indexOf("\"", iStart));
                    // remove query string
                    int iQuery = strUrl.indexOf('?');
                    // Only links carrying a query string are kept; for example
                    // ".../12/345.jpg?w=500" becomes ".../12/345.jpg", which matches the pattern.
                    if (iQuery > 0) {
                        strUrl = strUrl.substring(0, iQuery);
                        // match pattern and extension
                        if (strUrl.matches(".+/[0-9]+/[0-9]+\\.[a-z]+"))
                            g_lastUrls.add(strUrl);
                    }
                }
                g_lastPoll = System.currentTimeMillis();
            }
            // only refresh image every so often
            if (g_lastBitmap == null || (System.currentTimeMillis() - g_lastUpdate > REFRESH_PERIOD)) {
                if (g_lastUrls != null && g_lastUrls.size() > 0) {
                    // A failed load sets g_lastBitmap to null while the index still advances, so
                    // the next call repolls and then tries the following URL.
                    g_lastBitmap = WebCamUtils.loadWebCamBitmapManual(g_lastUrls.get(g_lastIndex++), null, null, 1);
                    if (g_lastIndex >= g_lastUrls.size())
                        g_lastIndex = 0;
                    g_lastUpdate = System.currentTimeMillis();
                }
            }
        }
        // Calls made within the refresh period get the same bitmap again.
        bitmap = g_lastBitmap;
        return bitmap;
    }

    @Override public String getUrlWebAdmin()
    {
        // no separate admin site, use the web site itself
        return getUrlRoot();
    }

    public static class CameraProvider extends CameraProviderInterface.ClassStub
    {
        public CameraProvider(
            String strCategory,
            String strModel
            )
        {
            super(strCategory, strModel, CAPABILITIES);
        }

        @Override public String getComment()
        {
            // Shown to the user because the constructor ignores the URL root and credentials.
            return "NOTE: Host/IP fields are ignored.";
        }
    }
}
