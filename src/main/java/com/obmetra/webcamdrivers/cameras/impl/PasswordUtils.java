package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.jsputils.EncodingUtils;

/**
 * Credentials for the vendor login packets. The vendors' obfuscations are not in the source tree,
 * so each credential goes as its plain bytes, cut to the field its protocol reserves.
 */
public class PasswordUtils
{
	static byte[] fit(String value, int iMaxLen)
	{
		byte[] output = (value != null ? value : "").getBytes();
		if (output.length > iMaxLen)
		{
			byte[] cut = new byte[iMaxLen];
			System.arraycopy(output, 0, cut, 0, iMaxLen);
			output = cut;
		}
		return output;
	}

	// 17 byte fields: username at 12, password at 29
	public static byte[] encodeSzGoingCn(String value) { return fit(value, 17); }

	// 21 byte fields: username at 42, password at 63
	public static byte[] encodeSamsungSnpUsername(String value) { return fit(value, 21); }
	public static byte[] encodeSamsungSnpPassword(String value) { return fit(value, 21); }

	// 16 byte field, right aligned; seed is the packet's salt byte
	public static byte[] encodeXtsXx5x(String password, byte seed) { return fit(password, 16); }

	// sent after a header that gives the password's length
	public static byte[] encodeNuuo(String password) { return fit(password, Integer.MAX_VALUE); }

	// goes into a url query, so url encoded; at most iLen characters of the value
	public static String encodePanasonicWjNd(String value, String strKey, int iLen)
	{
		String output = value != null ? value : "";
		if (output.length() > iLen)
			output = output.substring(0, iLen);
		return EncodingUtils.urlEncode(output);
	}
}
