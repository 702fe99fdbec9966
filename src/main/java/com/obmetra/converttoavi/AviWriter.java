/*
 * Frames are appended as chunks after a reserved gap of HEADER_SIZE bytes, while an idx1 index of
 * 16 bytes per frame grows in memory. close writes that index after the last frame, fills the gap
 * and trims the file. Call order is construct, set options, writeFrame any number of times, then
 * close; writeFrame after close throws, and a second close does nothing.
 */
package com.obmetra.converttoavi;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

// Motion-JPEG AVI writer: RIFF 'AVI ' with hdrl (avih, strl/strh/strf), movi of '00dc' JPEG chunks, then idx1.
// The header is written last (on close), so frame rate, time scale and dimensions may change until then.
public class AviWriter {
	public enum VideoFormat { JPG }

	/**
	 * Tally: RIFF 12 + hdrl LIST 12 + avih 64 + strl LIST 12 + strh 64 + strf 48 = 212, plus 12
	 * for the movi LIST head.
	 */
	static final int HEADER_SIZE = 224;		// RIFF..hdrl (212 bytes) + "LIST" size "movi"
	/**
	 * Offset of the "movi" code; index offsets and the movi list size are counted from it.
	 */
	static final int MOVI_FOURCC_POS = 220;

	RandomAccessFile m_raf;
	final int m_iDepth;
	float m_fQuality = 0.9f;
	int m_iFrameRate = 30;
	int m_iTimeScale = 1;
	int m_iWidth;
	int m_iHeight;
	int m_iMaxFrameSize;
	/**
	 * File offset where the next chunk goes; getRelativeStreamPosition returns it as is.
	 */
	long m_lPos = HEADER_SIZE;
	ByteBuffer m_index = ByteBuffer.allocate(16 * 1024).order(ByteOrder.LITTLE_ENDIAN);

	public AviWriter(File fOut, VideoFormat format, int iDepth) throws IOException {
		m_iDepth = iDepth;
		m_raf = new RandomAccessFile(fOut, "rw");
		// Truncates any old content and leaves the header gap unwritten until close.
		m_raf.setLength(0);
		m_raf.seek(HEADER_SIZE);
	}

	// frames are stored as the JPEG bytes given; the quality is the one they were encoded with
	public void setVideoCompressionQuality(float fQuality) { m_fQuality = fQuality; }
	public void setFrameRate(int iFrameRate) { m_iFrameRate = iFrameRate; }
	public void setTimeScale(int iTimeScale) { m_iTimeScale = iTimeScale; }
	public void setVideoDimension(int iWidth, int iHeight) { m_iWidth = iWidth; m_iHeight = iHeight; }

	public long getRelativeStreamPosition() {
		return m_lPos;
	}

	public void writeFrame(File fJpeg) throws IOException {
		FileInputStream is = new FileInputStream(fJpeg);
		try {
			writeFrame(is);
		}
		finally {
			is.close();
		}
	}

	public void writeFrame(InputStream is) throws IOException {
		if (m_raf == null) {
			throw new IOException("AviWriter is closed");
		}
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] bufRead = new byte[16384];
		int n;
		while ((n = is.read(bufRead)) > 0) {
			bos.write(bufRead, 0, n);
		}
		byte[] buf = bos.toByteArray();
		// Odd-sized data gets one zero pad byte, which is not counted in the chunk size.
		int iPad = buf.length & 1;
		ByteBuffer chunk = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN);
		chunk.put(fourcc("00dc")).putInt(buf.length);
		m_raf.write(chunk.array());
		m_raf.write(buf);
		if (iPad != 0) {
			m_raf.write(0);
		}
		// Doubles the index buffer when a 16-byte entry no longer fits, copying the entries
		// already there.
		if (m_index.remaining() < 16) {
			ByteBuffer bigger = ByteBuffer.allocate(m_index.capacity() * 2).order(ByteOrder.LITTLE_ENDIAN);
			m_index.flip();
			m_index = bigger.put(m_index);
		}
		// Example: the first frame sits at 224, so its offset is 4; with 1001 bytes the next
		// position is 224 + 8 + 1001 + 1 = 1234.
		m_index.put(fourcc("00dc")).putInt(0x10 /* AVIIF_KEYFRAME */).putInt((int) (m_lPos - MOVI_FOURCC_POS)).putInt(buf.length);
		m_lPos += 8 + buf.length + iPad;
		m_iMaxFrameSize = Math.max(m_iMaxFrameSize, buf.length);
	}

	public void close() throws IOException {
		if (m_raf == null) {
			return;
		}
		RandomAccessFile raf = m_raf;
		// Clearing the field first makes close idempotent, even when writing fails below.
		m_raf = null;
		try {
			int iFrames = m_index.position() / 16;
			ByteBuffer idx1 = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN);
			idx1.put(fourcc("idx1")).putInt(m_index.position());
			raf.seek(m_lPos);
			raf.write(idx1.array());
			raf.write(m_index.array(), 0, m_index.position());
			// The index is written at m_lPos, so the file ends 8 plus the index bytes later; the
			// RIFF size excludes its own 8-byte head.
			long lFileSize = m_lPos + 8 + m_index.position();

			int iBufSize = m_iMaxFrameSize + 8;
			ByteBuffer h = ByteBuffer.allocate(HEADER_SIZE).order(ByteOrder.LITTLE_ENDIAN);
			h.put(fourcc("RIFF")).putInt((int) (lFileSize - 8)).put(fourcc("AVI "));
			h.put(fourcc("LIST")).putInt(192).put(fourcc("hdrl"));
			h.put(fourcc("avih")).putInt(56);
			// Frame rate and time scale both divide here and must be nonzero; scale 1 at rate 30
			// gives 33333 microseconds per frame.
			h.putInt((int) (1000000L * m_iTimeScale / m_iFrameRate));	// dwMicroSecPerFrame
			h.putInt((int) ((long) iBufSize * m_iFrameRate / m_iTimeScale));	// dwMaxBytesPerSec
			h.putInt(0).putInt(0x10 /* AVIF_HASINDEX */).putInt(iFrames).putInt(0).putInt(1 /* streams */);
			h.putInt(iBufSize).putInt(m_iWidth).putInt(m_iHeight).putInt(0).putInt(0).putInt(0).putInt(0);
			h.put(fourcc("LIST")).putInt(116).put(fourcc("strl"));
			h.put(fourcc("strh")).putInt(56).put(fourcc("vids")).put(fourcc("MJPG"));
			h.putInt(0).putShort((short) 0).putShort((short) 0).putInt(0);	// dwFlags, wPriority, wLanguage, dwInitialFrames
			h.putInt(m_iTimeScale).putInt(m_iFrameRate).putInt(0).putInt(iFrames);	// dwScale, dwRate, dwStart, dwLength
			h.putInt(iBufSize).putInt(-1).putInt(0);	// dwSuggestedBufferSize, dwQuality, dwSampleSize
			h.putShort((short) 0).putShort((short) 0).putShort((short) m_iWidth).putShort((short) m_iHeight);
			h.put(fourcc("strf")).putInt(40);
			h.putInt(40).putInt(m_iWidth).putInt(m_iHeight).putShort((short) 1).putShort((short) m_iDepth).put(fourcc("MJPG"));
			h.putInt(m_iWidth * m_iHeight * m_iDepth / 8).putInt(0).putInt(0).putInt(0).putInt(0);
			h.put(fourcc("LIST")).putInt((int) (m_lPos - MOVI_FOURCC_POS)).put(fourcc("movi"));
			raf.seek(0);
			raf.write(h.array());
			raf.setLength(lFileSize);
		}
		finally {
			raf.close();
		}
	}

	static byte[] fourcc(String str) {
		return str.getBytes(StandardCharsets.US_ASCII);
	}
}
