/*
 * Fetches a pub token per camera by requesting a feed URL for the camera id and taking the
 * response text after "pubtoken=", then caches it in static state. The whole map shares one
 * timestamp, so all cached tokens expire together.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.common.StringUtils;
import com.obmetra.jsputils.ApacheHttpCompat.Header;
import com.obmetra.webcamdrivers.WebCamUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TrafficLandUtils {

	static Map<Integer,String> g_mapPubToken = new HashMap<Integer,String>();
	/**
	 * Ten minutes: 10*60*1000 = 600000 ms.
	 */
	static final long TOKEN_LIMIT_MILLIS = 10*60*1000;
	static long g_lastPubTokenUpdated=0;
	static List<Header> g_refererHeaders=null;

	/**
	 * Built lazily on the first call and reused for every request. The list holds a single fixed
	 * User-Agent header.
	 */
	static List<Header> getRefererHeaders() {
		if (g_refererHeaders == null) {
			g_refererHeaders = new ArrayList<Header>();
			g_refererHeaders.add(new Header("User-Agent", "Mozilla/5.0 (Linux; U; Android 2.2.1; en-us; Nexus One Build/FRG83) AppleWebKit/533.1 (KHTML, like Gecko) Version/4.0 Mobile Safari/533.1"));	
		}
		return g_refererHeaders;
	}
	
	/**
	 * Returns null for a null id. Age is measured from the most recent store for any camera. A
	 * fetch for one id therefore extends the life of every cached token, and once that age passes
	 * the limit the whole map is cleared.
	 */
	public static String getPubToken(Integer camId) {
		String strPubToken = null;
		if (camId != null) {
			strPubToken = g_mapPubToken.get(camId);
			if (strPubToken != null && System.currentTimeMillis() - g_lastPubTokenUpdated > TOKEN_LIMIT_MILLIS) {
				strPubToken=null;
				g_mapPubToken.clear();
			}
			if (strPubToken == null) {
				String strUrl = "http://www.trafficland.com/video_feeds/url/" + camId;
				strPubToken = StringUtils.getValueBetween(WebCamUtils.loadWebCamTextManual(strUrl, null, null, getRefererHeaders(), 15000, null), "pubtoken=", null);	

				// A lookup that finds no token is not cached, so the next call for that id fetches
				// again.
				if (strPubToken != null) {
					g_mapPubToken.put(camId, strPubToken);
					g_lastPubTokenUpdated = System.currentTimeMillis();
				}
			}
		}
		return strPubToken;			
	}	
}
