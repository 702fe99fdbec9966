package com.obmetra.common;

public class HexUtils {
	static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();
	
	/**
	 * Appends the byte as 2 upper case hex digits.
	 */
	static public void appendHex( StringBuilder buf, byte b )
	{
		buf.append(HEX_DIGITS[(b >> 4) & 0x0F]).append(HEX_DIGITS[b & 0x0F]);
	}
	
	/**
	 * Upper case hex digits of len bytes; bSpaced puts a space between bytes.
	 */
	static public String bytesToHexStr( byte[] buf, int iOffset, int iLen, boolean bSpaced )
	{
		StringBuilder output = new StringBuilder(iLen * 3);
		for ( int i = 0; i < iLen; i++ )
		{
			if ( bSpaced && i > 0 )
				output.append(' ');
			appendHex(output, buf[iOffset + i]);
		}
		return output.toString();
	}
}
