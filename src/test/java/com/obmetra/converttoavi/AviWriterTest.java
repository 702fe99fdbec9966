/*
 * Writes three copies of a tiny JPEG through AviWriter into a temporary file, then reads the file
 * back little-endian and checks the RIFF header, the frame count and each 00dc chunk in movi.
 */
package com.obmetra.converttoavi;

import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

public class AviWriterTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void writesRiffWithEveryFrame() throws Exception {
		File f = tmp.newFile("out.avi");
		AviWriter w = new AviWriter(f, AviWriter.VideoFormat.JPG, 24);
		w.setVideoDimension(320, 240);
		w.setFrameRate(5);
		byte[] jpeg = { (byte) 0xFF, (byte) 0xD8, 1, 2, 3, (byte) 0xFF, (byte) 0xD9 };
		for (int i = 0; i < 3; i++) {
			w.writeFrame(new ByteArrayInputStream(jpeg));
		}
		w.close();

		ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(f.toPath())).order(ByteOrder.LITTLE_ENDIAN);
		assertEquals("RIFF", tag(b, 0));
		assertEquals(b.capacity() - 8, b.getInt(4));
		assertEquals("AVI ", tag(b, 8));
		int avih = find(b, "avih");
		// Past the 8-byte chunk header, the count sits 16 bytes into the avih data.
		assertEquals(3, b.getInt(avih + 8 + 16)); // dwTotalFrames
		int frames = 0;
		for (int i = find(b, "movi"); i < b.capacity() - 4; i++) {
			if (tag(b, i).equals("00dc")) {
				assertEquals(jpeg.length, b.getInt(i + 4));
				frames++;
				// Jumps over the 8-byte header and 7 data bytes minus the loop's own step: 8 + 7 -
				// 1 = 14; scanning then goes on byte by byte to the next tag.
				i += 7 + jpeg.length;
			} else if (tag(b, i).equals("idx1")) {
				break;
			}
		}
		assertEquals(3, frames);
	}

	static String tag(ByteBuffer b, int i) {
		return new String(new byte[] { b.get(i), b.get(i + 1), b.get(i + 2), b.get(i + 3) });
	}

	static int find(ByteBuffer b, String t) {
		for (int i = 0; i < b.capacity() - 4; i++) {
			if (tag(b, i).equals(t)) {
				return i;
			}
		}
		return -1;
	}
}
