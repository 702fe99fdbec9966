/*
 * Finds one query parameter in a URL string by splitting the text between the first '?' and the
 * next '#' on '&'.
 */
package com.obmetra.jsputils;

public class ParamUtils {
	
	/**
	 * Value of query parameter strName in strUrl (URL-decoded), or null if absent.
	 */
	static public String getParameterValue( String strUrl, String strName )
	{
		String output = null;
		if ( strUrl == null )
			return output;
		
		int iQuery = strUrl.indexOf('?');
		if ( iQuery < 0 )
			return output;
		
		int iHash = strUrl.indexOf('#', iQuery);
		String strQuery = strUrl.substring(iQuery + 1, iHash < 0 ? strUrl.length() : iHash);
		for ( String strPair : strQuery.split("&") )
		{
			int iEq = strPair.indexOf('=');
			String strKey = iEq < 0 ? strPair : strPair.substring(0, iEq);
			// Keys are compared as they appear in the URL, without decoding, and the first
			// matching pair wins.
			if ( strKey.equals(strName) )
			{
				// A bare key such as "debug" in "?debug&x=1" yields "" rather than null, so a
				// present flag can be told from an absent one.
				output = EncodingUtils.urlDecode(iEq < 0 ? "" : strPair.substring(iEq + 1));
				break;
			}
		}
		return output;
	}
}
