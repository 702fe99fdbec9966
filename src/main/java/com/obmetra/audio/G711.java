/*
 * Decoding uses two 256-entry tables filled once at class load by the scalar decoders and indexed
 * by the code as an unsigned byte; encoding runs the scalar encoders on every sample. For the
 * array methods, n must fit both arrays from their start positions.
 */
package com.obmetra.audio;

/**
 * ITU-T G.711 u-law and A-law conversion to/from 16-bit linear PCM
 * (the arithmetic of the classic Sun Microsystems g711.c).
 * Output is always written from index 0, one sample per encoded byte.
 */
public class G711 {
	static final int SIGN_BIT = 0x80;
	static final int QUANT_MASK = 0x0F;
	static final int SEG_SHIFT = 4;
	static final int SEG_MASK = 0x70;
	static final int BIAS = 0x84;
	static final int CLIP = 8159;
	
	static final short[] SEG_AEND = { 0x1F, 0x3F, 0x7F, 0xFF, 0x1FF, 0x3FF, 0x7FF, 0xFFF };
	static final short[] SEG_UEND = { 0x3F, 0x7F, 0xFF, 0x1FF, 0x3FF, 0x7FF, 0xFFF, 0x1FFF };
	
	static final short[] ULAW_TABLE = new short[256];
	static final short[] ALAW_TABLE = new short[256];
	
	static {
		for ( int i = 0; i < 256; i++ )
		{
			ULAW_TABLE[i] = (short)ulaw2linear((byte)i);
			ALAW_TABLE[i] = (short)alaw2linear((byte)i);
		}
	}
	
	/**
	 * Returns the index of the first entry not below iVal, or the table length 8 when iVal exceeds
	 * them all, which the encoders treat as saturation.
	 */
	static int search( int iVal, short[] table )
	{
		for ( int i = 0; i < table.length; i++ )
		{
			if ( iVal <= table[i] )
				return i;
		}
		return table.length;
	}
	
	static byte linear2alaw( int iPcm )
	{
		int iMask;
		// Drops the 3 low bits; a negative value is folded to its magnitude as -x-1 and marked by
		// a mask whose sign bit is clear.
		iPcm = iPcm >> 3;
		if ( iPcm >= 0 )
		{
			iMask = 0xD5;
		}
		else
		{
			iMask = 0x55;
			iPcm = -iPcm - 1;
		}
		int iSeg = search(iPcm, SEG_AEND);
		if ( iSeg >= 8 )
			return (byte)(0x7F ^ iMask);
		
		int iVal = iSeg << SEG_SHIFT;
		// Segments 0 and 1 share a step of 2, while higher segments shift by their segment number;
		// 4 mantissa bits are kept.
		iVal |= (iPcm >> (iSeg < 2 ? 1 : iSeg)) & QUANT_MASK;
		return (byte)(iVal ^ iMask);
	}
	
	static int alaw2linear( byte aVal )
	{
		int a = (aVal & 0xFF) ^ 0x55;
		int t = (a & QUANT_MASK) << 4;
		int iSeg = (a & SEG_MASK) >> SEG_SHIFT;
		switch ( iSeg )
		{
			case 0: t += 8; break;
			case 1: t += 0x108; break;
			default: t += 0x108; t <<= iSeg - 1;
		}
		return (a & SIGN_BIT) != 0 ? t : -t;
	}
	
	static byte linear2ulaw( int iPcm )
	{
		int iMask;
		iPcm = iPcm >> 2;
		if ( iPcm < 0 )
		{
			iPcm = -iPcm;
			iMask = 0x7F;
		}
		else
		{
			iMask = 0xFF;
		}
		// Input is shifted 2 bits down, clipped to 8159, then offset by BIAS >> 2 = 33. For 0 this
		// gives 33, segment 0, mantissa (33 >> 1) & 15 = 0 and code 0xFF.
		if ( iPcm > CLIP )
			iPcm = CLIP;
		iPcm += (BIAS >> 2);
		int iSeg = search(iPcm, SEG_UEND);
		if ( iSeg >= 8 )
			return (byte)(0x7F ^ iMask);
		
		int iVal = (iSeg << SEG_SHIFT) | ((iPcm >> (iSeg + 1)) & QUANT_MASK);
		return (byte)(iVal ^ iMask);
	}
	
	static int ulaw2linear( byte uVal )
	{
		int u = ~uVal & 0xFF;
		int t = ((u & QUANT_MASK) << 3) + BIAS;
		t <<= (u & SEG_MASK) >> SEG_SHIFT;
		// Example: code 0xFF gives u = 0, t = 132 and no shift, so the result is 132 - 132 = 0,
		// matching linear2ulaw(0).
		return (u & SIGN_BIT) != 0 ? (BIAS - t) : (t - BIAS);
	}
	
	static public void ulaw2linear( byte[] in, short[] out, int n )
	{
		ulaw2linear(in, 0, out, n);
	}
	
	static public void ulaw2linear( byte[] in, int iInOffset, short[] out, int n )
	{
		for ( int i = 0; i < n; i++ )
			out[i] = ULAW_TABLE[in[iInOffset + i] & 0xFF];
	}
	
	static public void alaw2linear( byte[] in, short[] out, int n )
	{
		alaw2linear(in, 0, out, n);
	}
	
	static public void alaw2linear( byte[] in, int iInOffset, short[] out, int n )
	{
		for ( int i = 0; i < n; i++ )
			out[i] = ALAW_TABLE[in[iInOffset + i] & 0xFF];
	}
	
	static public void linear2ulaw( short[] in, int iInOffset, byte[] out, int n )
	{
		for ( int i = 0; i < n; i++ )
			out[i] = linear2ulaw(in[iInOffset + i]);
	}
	
	static public void linear2alaw( short[] in, int iInOffset, byte[] out, int n )
	{
		for ( int i = 0; i < n; i++ )
			out[i] = linear2alaw(in[iInOffset + i]);
	}
}
