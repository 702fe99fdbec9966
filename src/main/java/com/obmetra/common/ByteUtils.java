/*
 * Packs and unpacks 16- and 32-bit integers at an offset in byte arrays, in either byte order.
 * Each byte is masked with 0xFF so signed bytes add no sign bits.
 */
package com.obmetra.common;

public class ByteUtils {
	
	static public int convert2BytesBigEndianToInt( byte[] buf, int iOffset )
	{
		// Example: bytes 0x12, 0x34 give 0x1234 = 4660; the result is always 0..65535.
		return ((buf[iOffset] & 0xFF) << 8) | (buf[iOffset + 1] & 0xFF);
	}
	
	static public int convert2BytesLittleEndianToInt( byte[] buf, int iOffset )
	{
		return (buf[iOffset] & 0xFF) | ((buf[iOffset + 1] & 0xFF) << 8);
	}
	
	static public int convert4BytesBigEndianToInt( byte[] buf, int iOffset )
	{
		// A top byte of 0x80 or more yields a negative int; four 0xFF bytes give -1.
		return ((buf[iOffset] & 0xFF) << 24) | ((buf[iOffset + 1] & 0xFF) << 16)
				| ((buf[iOffset + 2] & 0xFF) << 8) | (buf[iOffset + 3] & 0xFF);
	}
	
	static public int convert4BytesLittleEndianToInt( byte[] buf, int iOffset )
	{
		return (buf[iOffset] & 0xFF) | ((buf[iOffset + 1] & 0xFF) << 8)
				| ((buf[iOffset + 2] & 0xFF) << 16) | ((buf[iOffset + 3] & 0xFF) << 24);
	}
	
	static public void writeIntTo2BytesBigEndian( int iValue, byte[] buf, int iOffset )
	{
		// Only the low 16 bits are stored: 0x12345 writes 0x23, 0x45.
		buf[iOffset] = (byte)(iValue >> 8);
		buf[iOffset + 1] = (byte)iValue;
	}
	
	static public void writeIntTo4BytesLittleEndian( int iValue, byte[] buf, int iOffset )
	{
		buf[iOffset] = (byte)iValue;
		buf[iOffset + 1] = (byte)(iValue >> 8);
		buf[iOffset + 2] = (byte)(iValue >> 16);
		buf[iOffset + 3] = (byte)(iValue >> 24);
	}
}
