/*
 * Checks the G711 codec both ways: fixed samples against the codes the test expects, then every
 * one of the 256 μ-law and A-law codes decoded and encoded again.
 */
package com.obmetra.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class G711Test {
	@Test
	public void knownSamplesBothWays() {
		byte[] code = new byte[1];
		G711.linear2ulaw(new short[] { 0 }, 0, code, 1);
		assertEquals((byte) 0xFF, code[0]);
		G711.linear2alaw(new short[] { 0 }, 0, code, 1);
		assertEquals((byte) 0xD5, code[0]);

		short[] pcm = new short[2];
		// The second argument is the start in the input, so decoding begins at 0x80 and the two
		// outputs come from 0x80 and 0xFF; the leading 0 is skipped.
		G711.ulaw2linear(new byte[] { 0, (byte) 0x80, (byte) 0xFF }, 1, pcm, 2);
		assertEquals(32124, pcm[0]);
		assertEquals(0, pcm[1]);
		G711.alaw2linear(new byte[] { (byte) 0xD5, 0x55 }, pcm, 2);
		assertEquals(8, pcm[0]);
		assertEquals(-8, pcm[1]);
	}

	@Test
	public void everyCodeSurvivesDecodeEncode() {
		byte[] codes = new byte[256];
		for (int i = 0; i < 256; i++) {
			codes[i] = (byte) i;
		}
		short[] pcm = new short[256];
		byte[] again = new byte[256];
		G711.ulaw2linear(codes, pcm, 256);
		G711.linear2ulaw(pcm, 0, again, 256);
		for (int i = 0; i < 256; i++) {
			// 0x7F and 0xFF are both zero
			assertTrue("ulaw " + i, again[i] == codes[i] || pcm[i] == 0);
		}
		G711.alaw2linear(codes, pcm, 256);
		G711.linear2alaw(pcm, 0, again, 256);
		for (int i = 0; i < 256; i++) {
			assertEquals("alaw " + i, codes[i], again[i]);
		}
	}
}
