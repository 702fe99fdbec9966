/*
 * Builds and caches the value of an HTTP Digest Authorization header for a request.
 * storeDigestCacheForResponse reads the Digest challenge from a response's WWW-Authenticate
 * header, hashes the credentials, method and path with MD5, and stores the result under a key
 * built by getDigestCacheKeyMethod. A later request rebuilds the same key and reads the value back
 * with getDigestCache. All methods share one lazily created LRU map, guarded by the class lock.
 */
package com.obmetra.webcamdrivers;

import com.obmetra.common.LRUCache;
import com.obmetra.common.StringUtils;
import com.obmetra.jsputils.EncodingUtils;

import java.util.HashMap;

public class DigestAuthUtils {

	public static final int DIGEST_AUTH_BIT_OPTION_ALGORITHM_NO_QUOTES = 1;
	
	/**
	 * Created on the first store and bounded to 120 entries; stays null until then, so reads
	 * before any store return null.
	 */
	static LRUCache<String,String> g_hashDigestCache = null;
	
	public static void storeDigestCache(String strKey, String strValue) {
		synchronized(DigestAuthUtils.class)
		{		
			if (g_hashDigestCache == null) {
						      g_hashDigestCache = new LRUCache<String,String>(120); 
			}
			// A null value deletes the key rather than storing null.
			if (strValue == null) {
				g_hashDigestCache.remove(strKey);
			} else {
				g_hashDigestCache.put(strKey, strValue);				
			}
		}
	}
	public static String getDigestCache(String strKey) {
		String strValue;
		if (g_hashDigestCache == null) {
			strValue = null;
		} else {
			synchronized(DigestAuthUtils.class)
			{
				strValue = g_hashDigestCache.get(strKey) ;
        	} 
		}

		return strValue;
	}	
	public static String getDigestCacheKeyMethod(String strUrl, String strUsername, String strPassword, String strMethod) { 

		if (strUsername == null) {
			strUsername = "";
		}
		if (strPassword == null) {
			strPassword = "";
		}
		String strDigestCacheKey =  strMethod+","+strUrl+","+strUsername+","+strPassword;
		return strDigestCacheKey;
	}
	
	/**
	 * Returns everything from the first slash found after the "://" position. Without a scheme, a
	 * URL starting with "/" is returned whole, and anything else (or a URL with no path) gives
	 * "/".
	 */
	public static String getUrlPathAndBeyond(String strUrl) {

		String strPath = "/";
		int iStart = StringUtils.indexOf(strUrl, "://", 0, true);
		if (iStart > 0) {
			iStart = strUrl.indexOf("/",iStart);
			if (iStart > 0) { 
				strPath = strUrl.substring(iStart);
			}
		} else if (StringUtils.startsWith(strUrl, "/")) {
			strPath = strUrl;
		}
		return strPath;
	}
	public static String replaceUrlPath(String strUrl, String strNewPath) {
		String strOutputUrl = strNewPath;
		if (!strNewPath.startsWith("http")) {
			int iStart = StringUtils.indexOf(strUrl, "://", 0, true);
			if (iStart > 0) {
				iStart = strUrl.indexOf("/",iStart);
				if (iStart > 0) { 
					strOutputUrl = strUrl.substring(0,iStart);
				} else {
					strOutputUrl = strUrl; 
				}
				if (!strNewPath.startsWith("/")) {
					if (iStart > 0) {
						strOutputUrl += strUrl.substring(iStart);
						int iEnd = strOutputUrl.lastIndexOf("/");
						strOutputUrl = strOutputUrl.substring(0,iEnd+1);
					} else {
						strOutputUrl += "/";
					}
				}
				strOutputUrl += strNewPath;
			}
		}
		return strOutputUrl;
	}
	/**
	 * Returns the cache key, or null when the headers hold no Digest challenge. The stored value
	 * is the header text after the "Digest " scheme word.
	 */
	public static String storeDigestCacheForResponse(String strUrl, String strUsername, String strPassword, String strMethod, String responseHeaders, String strForceHa2Url, int iBitOptions) {

		String strDigestCacheKey = null;
		String strAuthMethod = WebCamUtils.getHeaderValueFromHeaderBlock(responseHeaders, "WWW-Authenticate", "Digest ");
		if (strAuthMethod != null && strAuthMethod.startsWith("Digest ")) {
			if (strUsername == null) {
				strUsername = "";
			}
			if (strPassword == null) {
				strPassword = "";
			}
			// Strips the seven characters of "Digest " so that only the comma-separated challenge
			// parameters are parsed.
			strAuthMethod = strAuthMethod.substring(7);
			HashMap<String,String> params = StringUtils.parseKeyValuePairs(strAuthMethod, ",");
			strDigestCacheKey = DigestAuthUtils.getDigestCacheKeyMethod(strUrl, strUsername, strPassword, strMethod);
						
			String strRealm = params.get("REALM");
			String nonce = params.get("NONCE");
			String opaque = params.get("OPAQUE");
			String qop = params.get("QOP");
			if (qop != null) {
				// auth-int is answered as plain auth, so the request body never enters ha2.
				if (qop.equals("auth-int")) {
					qop = "auth";
				}
			}
			
			String ha1 = strUsername + ":" + strRealm + ":" + strPassword;
			ha1 = EncodingUtils.md5EncodeHex(ha1).toLowerCase();
			
			String strPath;
			// A forced path replaces the request path both in ha2 and in the uri field, so the two
			// always match.
			if (strForceHa2Url != null) {
				strPath = strForceHa2Url;
			} else {
				strPath = getUrlPathAndBeyond(strUrl);
			}
			String ha2 = strMethod + ":" + strPath;
			ha2 = EncodingUtils.md5EncodeHex(ha2).toLowerCase();
			
			String strValue;
			String strAlgorithm;
			if ((iBitOptions & DIGEST_AUTH_BIT_OPTION_ALGORITHM_NO_QUOTES) > 0) {
				strAlgorithm = "MD5";
			} else {
				strAlgorithm = "\"MD5\"";
			}
			if (qop != null) {
				// The nonce count is always 1 and the cnonce is the current time in milliseconds,
				// so each stored value belongs to a single challenge.
				String nc = "00000001";
				String cnonce = Long.toString(System.currentTimeMillis());

				String ha3 = ha1 + ":" + nonce + ":" + nc + ":" + cnonce + ":" + qop + ":" + ha2;
				ha3 = EncodingUtils.md5EncodeHex(ha3).toLowerCase();				
				// Backslashes are doubled only in the quoted uri field, while ha2 was hashed over
				// the raw path.
				strValue = String.format("username=\"%1$s\",realm=\"%2$s\",nonce=\"%3$s\",uri=\"%4$s\",cnonce=\"%5$s\",nc=%6$s,algorithm=%7$s,response=\"%8$s\",qop=\"%9$s\"",strUsername, strRealm, nonce, strPath.replace("\\", "\\\\"), cnonce, nc, strAlgorithm, ha3, qop);									

			} else {
				String ha3 = ha1 + ":" + nonce + ":" + ha2;
				ha3 = EncodingUtils.md5EncodeHex(ha3).toLowerCase();								
				strValue = String.format("username=\"%1$s\",realm=\"%2$s\",nonce=\"%3$s\",uri=\"%4$s\",algorithm=%5$s,response=\"%6$s\"",strUsername, strRealm, nonce, strPath.replace("\\", "\\\\"), strAlgorithm, ha3);																	
			}
			// opaque is echoed back only when the challenge sent a non-empty one.
			if (!StringUtils.isEmpty(opaque)) {
				strValue = String.format("%1$s,opaque=\"%2$s\"", strValue, opaque);  
			} 
			storeDigestCache(strDigestCacheKey, strValue);			
		}
		return strDigestCacheKey;
	}
	
	/**
	 * These overloads use bit options 0 (quoted "MD5") and no forced path.
	 */
	public static String storeDigestCacheForResponse(String strUrl, String strUsername, String strPassword, String strMethod, String responseHeaders, String strForceHa2Url) {
		return storeDigestCacheForResponse(strUrl, strUsername, strPassword, strMethod, responseHeaders, strForceHa2Url, 0);
	}
	public static String storeDigestCacheForResponse(String strUrl, String strUsername, String strPassword, String strMethod, String responseHeaders) {
		return storeDigestCacheForResponse(strUrl, strUsername, strPassword, strMethod, responseHeaders, null);
	}
}
