package com.obmetra.jsputils;

import android.util.Base64;

import com.obmetra.common.HexUtils;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

public class EncodingUtils {
	/** Prefix of values obfuscated by encodeVar/encodeVar2: base64 of the UTF-8 text XOR-ed with VAR_KEY. */
	static final String PREFIX_ENCODED = "_Encoded";
	static final byte[] VAR_KEY = "gnutsp".getBytes(StandardCharsets.US_ASCII);
	
	/**
	 * Standard base64 with padding, no line breaks.
	 */
	static public String base64Encode( byte[] buf )
	{
		return buf == null ? null : Base64.encodeToString(buf, Base64.NO_WRAP);
	}
	
	/**
	 * Null (or invalid base64) returns null.
	 */
	static public byte[] base64Decode( String str )
	{
		byte[] output = null;
		if ( str != null )
		{
			try {
				output = Base64.decode(str, Base64.DEFAULT);
			} catch (IllegalArgumentException e) {
				output = null;
			}
		}
		return output;
	}
	
	/**
	 * MD5 of the UTF-8 bytes as 32 upper case hex digits.
	 */
	static public String md5EncodeHex( String str )
	{
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(str.getBytes(StandardCharsets.UTF_8));
			return HexUtils.bytesToHexStr(digest, 0, digest.length, false);
		} catch (java.security.NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
	
	/**
	 * Form encoding (UTF-8). Null returns "".
	 */
	static public String urlEncode( String str )
	{
		String output = "";
		if ( str != null )
		{
			try {
				output = URLEncoder.encode(str, "UTF-8");
			} catch (java.io.UnsupportedEncodingException e) {
				// UTF-8 always exists
			}
		}
		return output;
	}
	
	/**
	 * Form decoding (UTF-8). Null returns null; malformed input is returned as is.
	 */
	static public String urlDecode( String str )
	{
		String output = str;
		if ( str != null )
		{
			try {
				output = URLDecoder.decode(str, "UTF-8");
			} catch (Exception e) {
				output = str;
			}
		}
		return output;
	}
	
	/**
	 * Percent-escapes a value for a URL path or query (space as %20, not '+'). Null returns "".
	 */
	static public String urlEscape( String str )
	{
		return urlEncode(str).replace("+", "%20");
	}
	
	/**
	 * Escapes & < > " (and ' when bApos) for XML/quoted output. Null returns "".
	 */
	static public String xmlEscape( String str, boolean bApos )
	{
		StringBuilder output = new StringBuilder();
		if ( str != null )
		{
			for ( int i = 0; i < str.length(); i++ )
			{
				char c = str.charAt(i);
				switch ( c )
				{
					case '&': output.append("&amp;"); break;
					case '<': output.append("&lt;"); break;
					case '>': output.append("&gt;"); break;
					case '"': output.append("&quot;"); break;
					case '\'': output.append(bApos ? "&apos;" : "'"); break;
					default: output.append(c);
				}
			}
		}
		return output.toString();
	}
	
	static byte[] xorVarKey( byte[] buf )
	{
		for ( int i = 0; i < buf.length; i++ )
			buf[i] ^= VAR_KEY[i % VAR_KEY.length];
		return buf;
	}
	
	/**
	 * Reversible obfuscation: "_Encoded" + base64(text XOR "gnutsp"). Null returns null.
	 */
	static public String encodeVar( String str )
	{
		if ( str == null )
			return null;
		return PREFIX_ENCODED + base64Encode(xorVarKey(str.getBytes(StandardCharsets.UTF_8)));
	}
	
	/**
	 * As encodeVar, but URL-safe ('-' and '_' for '+' and '/', no padding): may be put raw in a URL.
	 */
	static public String encodeVar2( String str )
	{
		if ( str == null )
			return null;
		return PREFIX_ENCODED + Base64.encodeToString(xorVarKey(str.getBytes(StandardCharsets.UTF_8)),
				Base64.NO_WRAP | Base64.URL_SAFE | Base64.NO_PADDING);
	}
	
	/**
	 * Inverse of encodeVar and encodeVar2. Null returns null; any other value
	 * (plain text, or the "_.-*" form whose algorithm is not known) is returned unchanged.
	 */
	static public String decodeVar( String str )
	{
		String output = str;
		if ( str != null && str.startsWith(PREFIX_ENCODED) )
		{
			String strBody = str.substring(PREFIX_ENCODED.length()).trim().replace('-', '+').replace('_', '/');
			byte[] buf = base64Decode(strBody);
			if ( buf != null )
				output = new String(xorVarKey(buf), StandardCharsets.UTF_8);
		}
		return output;
	}
}
