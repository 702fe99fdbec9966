/*
 * Reads bounded amounts of data from input streams, mainly for webcam frame transfer. Per-thread
 * scratch buffers back the reads: a byte read buffer, and a reusable ByteArrayOutputStream whose
 * internal array is reached through reflection. Every size is checked against MAX_DATA_IN_MEMORY.
 * The helpers cover JPEG frame extraction between start bytes and a caller-given end marker, HTTP
 * chunked body decoding, marker search and skipping, and small file reads and writes.
 * Stream-returning helpers hand back the thread's shared ByteArrayOutputStream, which the next
 * getBaBuf call on that thread resets, so callers consume it first.
 */
package com.obmetra.webcamdrivers;

import android.util.Log;

import com.obmetra.common.CloseUtils;
import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;

public class ResourceUtils
{
	/**
	 * Upper limit of 2,097,152 bytes for one in-memory read; methods log an error and fail when a
	 * requested size is above it.
	 */
	public static final int MAX_DATA_IN_MEMORY = 2 * 1024 * 1024;
	
	/**
	 * Starting capacity of each thread's reusable ByteArrayOutputStream; it is not final, so a
	 * change only affects streams created after it.
	 */
	public static int BYTE_ARRAY_BUF_SIZE = 16384;
	/**
	 * Length of each thread's read buffer, fixed when a thread first asks for it;
	 * readFromInputStream and the chunked reader also use it to cap single reads.
	 */
	public static int READBUF_SIZE = 4096;

	/**
	 * Raw ThreadLocal, so get() needs a cast to byte[]; several helpers here write into this same
	 * array, so callers must not keep data in it across another helper call on the same thread.
	 */
	private static ThreadLocal _readBuf = new ThreadLocal() {
		
		@Override
		protected synchronized Object initialValue() {
			return new byte[READBUF_SIZE];
		}
	};

	/**
	 * Each thread's accumulator for the stream-based readers; getBaBuf resets it, so data left
	 * from an earlier call on the thread is discarded.
	 */
	private static ThreadLocal<ByteArrayOutputStream> _baBuf = new ThreadLocal<ByteArrayOutputStream>() {
		
		@Override
		protected synchronized ByteArrayOutputStream initialValue() {
			return new ByteArrayOutputStream(BYTE_ARRAY_BUF_SIZE);
		}
	};
	
	/**
	 * Reflective handle to ByteArrayOutputStream's internal buf field, used to read or fill the
	 * backing array without the copy toByteArray makes; null when the lookup fails.
	 */
	static Field g_baBufArrayField;
	static {
		try {
			// getDeclaredField throws rather than returning null when the field is absent, and
			// setAccessible can throw too; the catch leaves the handle null so
			// getBaBufBackingArray returns null.
			g_baBufArrayField = ByteArrayOutputStream.class.getDeclaredField("buf");
			if (g_baBufArrayField != null) {
				g_baBufArrayField.setAccessible(true);
			}
		} catch (Exception ex) {
			g_baBufArrayField = null;
		}
	}
	
	/**
	 * Discard buffer for skipBytes; its contents are only overwritten, never read.
	 */
	static byte[] g_bufSkip = new byte[512];
	
	//
	// getReadBuf
	//
	
	public static byte[] getReadBuf()
	{
		// Returns the same array on every call from one thread; its contents are whatever the last
		// user left.
		byte[] output = (byte[]) _readBuf.get();
		
		return (output);
	}
	
	//
	// readAsStringFromInputStream
	//
	
	public static String readAsStringFromInputStream(InputStream is) throws IOException
	{
		String output = null;
		
		try {
			// Reads up to MAX_DATA_IN_MEMORY bytes, so longer input is cut at that length; any
			// exception gives null.
			byte[] buf = readFromInputStream(is, MAX_DATA_IN_MEMORY);
			if (buf != null) {
				// Decodes with the platform default charset.
				output = new String(buf);
			}
		} catch (Exception ex) { }
		
		return (output);
	}
	
	public static String readAsStringFromInputStream(InputStream is, int length, int maxLength) throws IOException
	{
		String s = null;
		
		// Fast path: when length is positive and fits the thread stream's backing array, 16384
		// bytes at first, the bytes go straight into that array. The stream's count stays zero, so
		// the String must be built before anything reuses the stream.
		if (length > 0) {
			ByteArrayOutputStream baBuf = getBaBuf();
			byte[] buf = getBaBufBackingArray(baBuf);
			if ((buf != null) && (length <= buf.length)) {
				// Passing buf.length as maxLength makes the capacity check pass; a positive length
				// means exactly length bytes, and an early end of stream gives -1 and so null.
				int iRead = readIntoBuffer(is, buf, 0, length, buf.length);
				if (iRead < 0) {
					return (null);
				}
				return (new String(buf, 0, iRead));
			}
		}
		
		// Covers length <= 0 and lengths too big for the backing array; length 0 yields an empty
		// stream and so an empty String, and a negative length reads to maxLength or end of
		// stream.
		ByteArrayOutputStream data = readIntoBuffer(is, length, maxLength);
		if (data != null) {
			s = data.toString();
		}
		
		return (s);
	}
	
	//
	// getBaBuf
	//
	
	public static ByteArrayOutputStream getBaBuf()
	{
		ByteArrayOutputStream output = (ByteArrayOutputStream) _baBuf.get();
		// reset() keeps the capacity, so an array grown by an earlier read is kept for reuse.
		output.reset();
		
		return (output);
	}
	
	public static void resetBaBuf()
	{
		ByteArrayOutputStream baBuf = (ByteArrayOutputStream) _baBuf.get();
		// size() counts bytes held, not capacity; at 1,048,576 or more held bytes the stream is
		// replaced by a fresh 16 KiB one, letting the large array go.
		if (baBuf.size() < 1048576) {
			baBuf.reset();
		} else {
			try {
				baBuf.close();
			} catch (Exception ex) { }
			_baBuf.set(new ByteArrayOutputStream(BYTE_ARRAY_BUF_SIZE));
		}
	}
	
	public static byte[] getBaBufBackingArray(ByteArrayOutputStream baBuf)
	{
		byte[] output = null;
		
		if (g_baBufArrayField != null) {
			try {
				// Returns the live internal array, not a copy; its length is the capacity, not the
				// byte count, and it stays current only until the stream grows and reallocates.
				output = (byte[]) g_baBufArrayField.get(baBuf);
			} catch (Exception ex) { }
		}
		
		return (output);
	}
	
	/**
	 * Hands out an array of at least minSize bytes, preferably the thread stream's own backing
	 * array, so the result shares memory with it and a later getBaBuf write on this thread can
	 * overwrite it. Without reflection it allocates a fresh array on each call.
	 */
	public static byte[] getArrayMinSize(int minSize)
	{
		byte[] output;
		
		if (minSize > MAX_DATA_IN_MEMORY) {
			Log.e(ResourceUtils.class.getSimpleName(), "beyond max in memory data limit.");
			output = null;
		} else {
			ByteArrayOutputStream baBuf = _baBuf.get();
			
			output = getBaBufBackingArray(baBuf);
			if ((output != null) && (output.length < minSize)) {
				try {
					baBuf.close();
				} catch (Exception ex) { }
				// Rounds up to a whole KiB: minSize 20000 becomes 20 * 1024 = 20480, and a new
				// stream of that capacity replaces the thread's current one.
				minSize = ((minSize + 1023) / 1024) * 1024;
				_baBuf.set(new ByteArrayOutputStream(minSize));
				baBuf = _baBuf.get();
				output = getBaBufBackingArray(baBuf);
				// Guards against a stream whose array is smaller than the capacity asked for.
				if (output.length < minSize) {
					Log.e(ResourceUtils.class.getSimpleName(), "failed to set backing array size");
					output = null;
				}
			}
			
			// Reached when reflection is unavailable; minSize may already be rounded up here.
			if (output == null) {
				output = new byte[minSize];
			}
		}
		
		return (output);
	}
	
	//
	// readFirstJpegFromInputStream
	//

	public static byte[] readFirstJpegFromInputStream(InputStream is, int iMaxSize, byte[] endMarker) throws Exception
	{
		// Extracts one JPEG frame. Phase one scans for the start sequence FF D8 FF, phase two
		// copies an unscanned bulk region sized from iMaxSize, and phase three scans for
		// endMarker, then appends FF D9 00. The result is null on end of stream, interruption, an
		// over-long search or the time limit.
		byte[] output = null;
		
		// With no end marker this is a plain bounded read of iMaxSize bytes.
		if (endMarker == null) {
			output = readFromInputStream(is, iMaxSize);
		} else if (iMaxSize > MAX_DATA_IN_MEMORY) {
			Log.e(ResourceUtils.class.getSimpleName(), "beyond max in memory data limit.");
			output = null;
		} else {
			Thread currThread = Thread.currentThread();
			if (currThread.isInterrupted() == false) {
				ByteArrayOutputStream baBuf = getBaBuf();
				
				int iTotal = 0;
				int headerBytesFound = 0;
				
				byte[] buf = getReadBuf();

				// The marks and resets need a stream supporting mark/reset with a read limit of at
				// least one buffer; each buffer read is marked so a match can be rewound to.
				is.mark(buf.length);

				int iLoop = 0;
				long lLoopMillis = 0;
				int iRead; // initialized once but can loop again
				for (;;) {
					iRead = is.read(buf);
					if ((iRead < 0) || (currThread.isInterrupted() == true)) {
						break;
					}
					iTotal += iRead;
					
					// More than 100,000 bytes scanned without the start sequence gives null.
					if (iTotal > 100000) {
						return (null);
					}
					
					// Time limit: the 81st read records the clock, and every 20th read after that
					// returns null once over 30,000 ms have passed since then.
					++iLoop;
					if (iLoop > 80) {
						if (lLoopMillis == 0) {
							lLoopMillis = System.currentTimeMillis();
						} else if ((iLoop % 20) == 0) {
							if ((System.currentTimeMillis() - lLoopMillis) > 30000) {
								return (null);
							}
						}
					}

					// headerBytesFound counts matched start bytes: 0 looks for FF; at 1, D8
					// advances and another FF keeps the state; at 2, an FF completes FF D8 FF; any
					// other byte restarts at 0.
					int iLeft = iRead;
					int iIndex = 0;
					
					for (; iIndex < iRead; ++iIndex) {
						byte b = buf[iIndex];
						
						if (headerBytesFound == 0) {
							if (b == (byte) 0xff) {
								headerBytesFound = 1;
							} else if (iLeft > 3) {
								// iLeft is the number of bytes from iIndex to the end of this
								// read, so with iLeft > 3 the peeks at iIndex+1..+3 stay in range;
								// up to three following non-FF bytes are stepped over, since none
								// can start the sequence.
								if (buf[iIndex + 1] != (byte) 0xff) {
									++iIndex;
									--iLeft;
									if (buf[iIndex + 1] != (byte) 0xff) {
										++iIndex;
										--iLeft;
										if (buf[iIndex + 1] != (byte) 0xff) {
											++iIndex;
											--iLeft;
										}
									}
								}
							}
						} else if (headerBytesFound == 1) {
							if (b == (byte) 0xd8) {
								headerBytesFound = 2;
							} else if (b != (byte) 0xff) {
								headerBytesFound = 0;
							}
						} else if (headerBytesFound == 2) {
							if (b == (byte) 0xff) {
								headerBytesFound = 3;
								// Rewinds to the start of this buffer and skips iIndex + 1 bytes,
								// leaving the stream just after FF D8 FF; those three bytes are
								// written again below.
								is.reset();
								is.skip(iIndex + 1);
								break; // out of iIndex loop and then out of the read loop
							} else {
								headerBytesFound = 0;
							}
						}
						--iLeft;
					}
					// The inner loop ends early only when the start sequence is found.
					if (iIndex < iRead) {
						break;
					}

					// Re-marking before every read keeps the rewind target at the start of the
					// current buffer.
					is.mark(buf.length);
				}
				// End of stream or interruption before a full start sequence.
				if (headerBytesFound < 3) {
					return (null);
				}

				// Rebuilds the start bytes that the skip consumed.
				baBuf.write(0xff);
				baBuf.write(0xd8);
				baBuf.write(0xff);
				iTotal = 3;
				
				// Phase two applies only when iMaxSize is below MAX_DATA_IN_MEMORY.
				int iLeft = iMaxSize;
				
				// Copies iMaxSize - 3 - (buf.length + 128) bytes without scanning them for the end
				// marker, in whole-buffer reads that may overshoot by up to one buffer. Example:
				// iMaxSize 100000 and a 4096-byte buffer give 100000 - 3 - 4224 = 95773.
				if (iLeft < MAX_DATA_IN_MEMORY) {
					
					//
					// save at least (buf.length + 128) as over sample to make sure we can
					// always parse the ending marker split across buf reads
					//
				
					iLeft -= iTotal + (buf.length + 128);
				
					if (iLeft < 0) {
						iLeft = 0;
					}
					while (iLeft > 0) {
						iRead = is.read(buf);
						if ((iRead < 0) || (currThread.isInterrupted() == true)) {
							break;
						}
						baBuf.write(buf, 0, iRead);
					
						iTotal += iRead;
						iLeft -= iRead;
					}
					// End of stream in phase two gives null; an interruption falls through, and
					// the next read in phase three sees it.
					if (iRead < 0) {
						return (null);
					}
				
				}

				//
				// read until the end marker (we know we can backup iRead bytes and skip)
				//
				
				int iEndIndex = 0;
				// iEndIndex keeps a partial match across reads, so a marker split between two
				// buffers is still found; on a mismatch it restarts at 1 if the byte equals the
				// marker's first byte, otherwise at 0.
				byte bEndByte0 = endMarker[0];
				
				is.mark(buf.length);
				
				for (;;) {
					iRead = is.read(buf);
					if ((iRead < 0) || (currThread.isInterrupted() == true)) {
						break;
					}
					
					int iIndex = 0;
					for (; iIndex < iRead; ++iIndex) {
						if (iEndIndex == 0) {
							if (buf[iIndex] == bEndByte0) {
								++iEndIndex;
							}
						} else if (buf[iIndex] == endMarker[iEndIndex]) {
							++iEndIndex;
						} else if (buf[iIndex] == bEndByte0) {
							iEndIndex = 1;
							
						} else {
							iEndIndex = 0;
						}
						if (iEndIndex >= endMarker.length) {
							// iIndex is the position of the marker's last byte; rewinding and
							// skipping iIndex bytes leaves that byte unread, and only bytes before
							// it are written. Example: a 4-byte marker ending at index 10 writes
							// bytes 0..9, which include its first three bytes.
							iRead = iIndex;
							is.reset();
							is.skip(iRead);
							break;
						}
					}
					if (iRead > 0) {
						baBuf.write(buf, 0, iRead);
					
						iTotal += iRead;
						// Once iMaxSize bytes are reached, the data so far is returned without the
						// closing bytes.
						if (iTotal >= iMaxSize) {
							return (baBuf.toByteArray());
						}
					}
					// Appends FF D9, the JPEG end-of-image marker, and a zero byte after the
					// match.
					if (iEndIndex >= endMarker.length) {
						baBuf.write(0xff);
						baBuf.write(0xd9);
						baBuf.write(0x00);
						return (baBuf.toByteArray());
					}
					is.mark(buf.length);
				}
			}
		}
		
		// Still null here when phase three ends on end of stream or interruption, or the thread
		// was already interrupted at entry.
		return (output);
	}
	
	//
	// readFromInputStream
	//
	
	public static byte[] readFromInputStream(InputStream is, int iMaxSize) throws Exception
	{
		// Reads up to iMaxSize bytes or to end of stream into the thread stream and returns a
		// copy. iMaxSize 0 makes one zero-length read and returns an empty array.
		byte[] output = null;
		
		if (iMaxSize > MAX_DATA_IN_MEMORY) {
			Log.e(ResourceUtils.class.getSimpleName(), "beyond max in memory data limit.");
			output = null;
		} else if (WebCamUtils.isThreadCancelled() == false) {
			ByteArrayOutputStream baBuf = getBaBuf();
			
			int iLeft = iMaxSize;
				
			try {
				byte[] buf = getReadBuf();
				// Each read asks for at most the bytes still allowed: iMaxSize 10000 reads at most
				// 4096, 4096, then 1808.
				int iRead = (iLeft <= READBUF_SIZE) ? iLeft : READBUF_SIZE;
				int iLoop = 0;
				long lLoopMillis = 0;
				
				// On cancellation the bytes from the last read are not appended.
				while (((iRead = is.read(buf, 0, iRead)) >= 0) && (WebCamUtils.isThreadCancelled() == false)) {
					baBuf.write(buf, 0, iRead);
					
					iLeft -= iRead;
					if (iLeft <= 0) {
						break;
					}
					
					++iLoop;
					if (iLoop > 80) {
						if (lLoopMillis == 0) {
							lLoopMillis = System.currentTimeMillis();
						} else if ((iLoop % 20) == 0) {
							if ((System.currentTimeMillis() - lLoopMillis) > 30000) {
								return (null);
							}
						}
					}
					iRead = (iLeft <= READBUF_SIZE) ? iLeft : READBUF_SIZE;
				}
			} catch (Exception ex) {
			} finally {
				// iLeft only falls from iMaxSize, so this holds on every path, and bytes read
				// before an exception or cancellation are returned. A null returned at the time
				// limit stays null, because setting output in finally does not change a value
				// already returned.
				if (iLeft <= iMaxSize) {
					output = baBuf.toByteArray();
				}
			}
		}
		
		return (output);
	}
	
	//
	// readIntoBuffer
	//
	
	public static int readIntoBuffer(InputStream is, byte[] buf, int offset, int length) throws IOException
	{
		// Fills exactly length bytes at offset and returns length; the result is -1 on end of
		// stream, cancellation or an oversize request, -2 when the time limit of
		// readFromInputStream is hit, and 0 for length 0 without reading.
		int output;
		
		if (length > MAX_DATA_IN_MEMORY) {
			Log.e(ResourceUtils.class.getSimpleName(), "beyond max in memory data limit.");
			output = -1;
		} else if (WebCamUtils.isThreadCancelled() == false) {
			int iLeft = length;
			
			int iRead;
			int iLoop = 0;
			long lLoopMillis = 0L;
			
			while (iLeft > 0) {
				iRead = is.read(buf, offset, iLeft);
				if ((iRead < 0) || (WebCamUtils.isThreadCancelled() == true)) {
					return (-1);
				}
				offset += iRead;
				iLeft -= iRead;
				
				++iLoop;
				if (iLoop > 80) {
					if (lLoopMillis == 0) {
						lLoopMillis = System.currentTimeMillis();
					} else if ((iLoop % 20) == 0) {
						if ((System.currentTimeMillis() - lLoopMillis) > 30000) {
							return (-2);
						}
					}
				}
			}
			
			output = length;
		} else {
			output = -1;
		}
		
		return (output);
	}
	
	//
	// readIntoBuffer
	//
	
	// return null if length exceeds max allowed, read fails or thread is cancelled
	public static ByteArrayOutputStream readIntoBuffer(InputStream is, int length) throws IOException
	{
		// Gives back the thread's shared stream, which the next getBaBuf call on this thread
		// resets.
		ByteArrayOutputStream output;
		
		if (length > MAX_DATA_IN_MEMORY) {
			Log.e(ResourceUtils.class.getSimpleName(), "beyond max in memory data limit.");
			output = null;
		} else if (WebCamUtils.isThreadCancelled() == false) {
			output = getBaBuf();
			
			byte[] buf = getReadBuf();
			int bufSize = buf.length;
			
			int iLeft = length;
			
			do {
				// The do-while always makes one read; length 0 makes it a zero-byte read that
				// returns an empty stream.
				int iRead = (iLeft < bufSize) ? iLeft : bufSize;
				iRead = is.read(buf, 0, iRead);
				if ((iRead < 0) || (WebCamUtils.isThreadCancelled() == true)) {
					// Clears the shared stream so a failed read leaves no partial data behind.
					resetBaBuf();
					return (null);
				}
	
				iLeft -= iRead;
				output.write(buf, 0, iRead);
			} while (iLeft > 0);
		} else {
			output = null;
		}
		
		return (output);
	}
	
	//
	// readIntoBuffer
	//
	
	// length < 0 means read to maxLength or eof
	// use fixed length buffer to avoid re-alloc and copy every buffer full, like ByteArrayOutputStream does
	public static int readIntoBuffer(InputStream is, byte[] buf, int iOffset, int length, int maxLength) throws IOException
	{
		// Returns the byte count read into buf from iOffset, or -1. A positive length needs
		// exactly that many bytes, and falling short gives -1 with the partial bytes left in buf.
		// A negative length reads up to maxLength; for example maxLength 8192 and 3000 bytes then
		// end of stream returns 3000. Zero returns 0.
		int output;
		int iLeft;
		
		if ((length > MAX_DATA_IN_MEMORY) || (maxLength > MAX_DATA_IN_MEMORY)) {
			Log.e(ResourceUtils.class.getSimpleName(), "beyond max in memory data limit.");
			output = -1;
		} else if (buf.length < (iOffset + maxLength)) {
			Log.e(ResourceUtils.class.getSimpleName(), "buffer too small");
			output = -1;
		} else {
			output = 0;
			if (length != 0) {
				if (length > 0) {
					iLeft = length;
				} else {
					iLeft = maxLength;
				}
				
				for (;;) {
					int iRead = is.read(buf, iOffset, iLeft);
					if (iRead <= 0) { // 0 added just to be safe
						// With a negative length, ending after some data counts as success; with
						// no data, or with a positive length, it is -1.
						if ((output > 0) && (length < 0)) {
							break;
						}
						output = -1;
						break;
					}
					iOffset += iRead;
					output += iRead;
					iLeft -= iRead;
					if (iLeft <= 0) {
						break;
					}
				}
			}
		}
		
		return (output);
	}

	//
	// readIntoBuffer
	//

	// length < 0 means read to maxLength or eof
	public static ByteArrayOutputStream readIntoBuffer(InputStream is, int length, int maxLength) throws IOException
	{
		// Same rules as the array version, with bytes collected in the thread stream; failure
		// gives null and leaves the partly filled stream unreset until the next getBaBuf.
		ByteArrayOutputStream output;
		
		if ((length > MAX_DATA_IN_MEMORY) || (maxLength > MAX_DATA_IN_MEMORY)) {
			Log.e(ResourceUtils.class.getSimpleName(), "beyond max in memory data limit.");
			output = null;
		} else {
			output = getBaBuf();
			if (length != 0) {
				byte[] buf = getReadBuf();
				
				int iLeft;
				if (length > 0) {
					iLeft = length;
				} else {
					iLeft = maxLength;
				}
				
				int iRead;
				int iReadTotal = 0;
				for (;;) {
					// A whole buffer is read while more than a buffer remains, otherwise only
					// iLeft, so reading never passes the limit.
					if (buf.length < iLeft) {
						iRead = is.read(buf);
					} else {
						iRead = is.read(buf, 0, iLeft);
					}
					if (iRead <= 0) { // 0 added just to be safe
						if ((iReadTotal > 0) && (length < 0)) {
							break;
						}
						output = null;
						break;
					}
					output.write(buf, 0, iRead);
					iReadTotal += iRead;
					iLeft -= iRead;
					if (iLeft <= 0) {
						break;
					}
				}
			}
		}
		
		return (output);
	}
	
	//
	// readIntoBufferUntilBytes
	//

	public static int readIntoBufferUntilBytes(InputStream is, byte[] buf, int iOffset, byte b0, byte b1, byte b2) throws IOException
	{
		// Copies bytes into buf from iOffset until the last bytes read equal b0 b1 b2, or just b0
		// b1 when b2 is -1 (0xFF), and returns the count including the marker. Every failure gives
		// -1, including a write past buf's end, which throws and is caught. Example: marker CR LF
		// with b2 -1 and input "ab\r\nX" returns 4, leaving X unread.
		int iTotalRead;

		if (buf.length > MAX_DATA_IN_MEMORY) {
			Log.e(ResourceUtils.class.getSimpleName(), "beyond max in memory data limit.");
			iTotalRead = -1;
		} else {
			try {
				iTotalRead = 0;

				int iRead;

				iRead = is.read();
				if (iRead < 0) {
					iTotalRead = -1;
				} else {
					byte p0 = (byte) iRead;
					buf[iOffset++] = p0;
					iTotalRead++;
					iRead = is.read();
					if (iRead < 0) {
						iTotalRead = -1;
					} else {
						byte p1 = (byte) iRead;
						buf[iOffset++] = p1;
						iTotalRead++;
						byte p2;
						if (b2 != -1) {
							iRead = is.read();
							if (iRead < 0) {
								return (-1);
							}
							p2 = (byte) iRead;
							buf[iOffset++] = p2;
							iTotalRead++;
						} else {
							p2 = 0;
						}

						Thread currThread = Thread.currentThread();

						while (currThread.isInterrupted() == false) {
							// A sliding window of the last two or three bytes, shifted by one byte
							// per read.
							if ((p0 == b0) && (p1 == b1) && ((b2 == -1) || (p2 == b2))) {
								return (iTotalRead);
							}
							p0 = p1;
							if (b2 != -1) {
								p1 = p2;
								iRead = is.read();
								if (iRead < 0) {
									return (-1);
								}
								p2 = (byte) iRead;
								buf[iOffset++] = p2;
							} else {
								iRead = is.read();
								if (iRead < 0) {
									return (-1);
								}
								p1 = (byte) iRead;
								buf[iOffset++] = p1;
							}
							iTotalRead++;
							// Counts bytes from the first one read, not from iOffset.
							if (iTotalRead > buf.length) {
								return (-1);
							}
						}
						return (-1);
					}
				}
			} catch (Exception ex) {
				iTotalRead = -1;
			}
		}

		return (iTotalRead);
	}
	
	//
	// readIntoBufferUntilBytes
	//
	
	// result >= 0 (bytes read) if marker found
	// result -1 if read error
	// result -2 if allowed length exceeded
	// result -3 if other error
	// result -4 if interrupted
	public static int readIntoBufferUntilBytes(InputStream is, byte[] buf, int iOffset, byte b0, byte b1, byte b2, byte b3) throws IOException
	{
		// Four-byte form of the search above; b3 of -1 (0xFF) shortens the marker to b0 b1 b2. End
		// of stream in the first three reads also gives -1.
		int iTotalRead;
		
		if (buf.length > MAX_DATA_IN_MEMORY) {
			Log.e(ResourceUtils.class.getSimpleName(), "beyond max in memory data limit.");
			iTotalRead = -1;
		} else {
			try {
				iTotalRead = 0;
				
				int iRead;
				
				iRead = is.read();
				if (iRead < 0) {
					iTotalRead = -1;
				} else {
					byte p0 = (byte) iRead;
					buf[iOffset++] = p0;
					iTotalRead++;
					iRead = is.read();
					if (iRead < 0) {
						iTotalRead = -1;
					} else {
						byte p1 = (byte) iRead;
						buf[iOffset++] = p1;
						iTotalRead++;
						iRead = is.read();
						if (iRead < 0) {
							iTotalRead = -1;
						} else {
							byte p2 = (byte) iRead;
							buf[iOffset++] = p2;
							iTotalRead++;
							byte p3;
							if (b3 != -1) {
								iRead = is.read();
								if (iRead < 0) {
									return (-1);
								}
								p3 = (byte) iRead;
								buf[iOffset++] = p3;
								iTotalRead++;
							} else {
								p3 = 0;
							}
							
							Thread currThread = Thread.currentThread();
							
							while (currThread.isInterrupted() == false) {
								// Compares the sliding window of the last three or four bytes with
								// the marker.
								if ((p0 == b0) && (p1 == b1) && (p2 == b2) && ((b3 == -1) || (p3 == b3))) {
									return (iTotalRead);
								}
								p0 = p1;
								p1 = p2;
								if (b3 != -1) {
									p2 = p3;
									iRead = is.read();
									if (iRead < 0) {
										return (-1);
									}
									p3 = (byte) iRead;
									buf[iOffset++] = p3;
								} else {
									iRead = is.read();
									if (iRead < 0) {
										return (-1);
									}
									p2 = (byte) iRead;
									buf[iOffset++] = p2;
								}
								iTotalRead++;
								// Past buf.length bytes read, -2 is returned.
								if (iTotalRead > buf.length) {
									return (-2);
								}
							}
							return (-4);
						}
					}
				}
			} catch (Exception ex) {
				iTotalRead = -3;
			}
		}
		
		return (iTotalRead);
	}
	
	//
	// skipBytes
	//
	
	// skip bytes by reading them
	
	public static int skipBytes(InputStream is, int length) throws IOException
	{
		// Returns length when all bytes were consumed, and -1 on end of stream or cancellation;
		// zero or negative lengths return unchanged without reading.
		int output;
		
		if (WebCamUtils.isThreadCancelled() == false) {
			byte[] buf = g_bufSkip;
			int iLeft = length;
			
			while (iLeft > 0) {
				int iReadSize = (iLeft > buf.length) ? buf.length : iLeft;
				long iRead = is.read(buf, 0, iReadSize);
				if ((iRead < 0) || (WebCamUtils.isThreadCancelled() == true)) {
					length = -1;
					break;
				}
				iLeft -= iRead;
			}
			
			output = length;
		} else {
			output = -1;
		}
		
		return (output);
	}
	
	// dump the content to a file, up to iLimit bytes if iLimit > 0
	
	public static void dumpSomeToFile(InputStream is, String strFilepath, int iLimit)
	{
		// Copies the stream to a file; iLimit <= 0 means to end of stream. The limit is checked
		// after each whole read, so with a 4096-byte buffer a 5000 limit can write up to 8192
		// bytes. Errors are swallowed, and the input stream is left open.
		int iTotal = 0;
		byte[] buf = getReadBuf();
		FileOutputStream os = null;
		
		try {
			os = new FileOutputStream(strFilepath);
			while (true) {
				int iRead = is.read(buf);
				if (iRead < 0) {
					break;
				}
				iTotal += iRead;
				os.write(buf, 0, iRead);
				if ((iLimit > 0) && (iTotal >= iLimit)) {
					break;
				}
			}
		} catch (Exception ex) {
		} finally {
			CloseUtils.close(os);
		}
	}
	
	public static boolean dumpSomeToFile(String strContent, String strFilepath)
	{
		boolean output = false;
		ByteArrayInputStream is = null;
		
		try {
			is = new ByteArrayInputStream(strContent.getBytes());
			// Write errors are caught inside this call, so true only means no exception reached
			// this method; canWriteReally reads the file back to confirm.
			dumpSomeToFile(is, strFilepath, -1);
			output = true;
		} catch (Exception ex) {
			CloseUtils.close(is);
		}
		
		return (output);
	}

	/**
	 * Writes one slice of buf; errors are swallowed.
	 */
	public static void dumpSomeToFile(byte[] buf, int iOffset, int iLength, String strFilepath)
	{
		FileOutputStream os = null;
		
		try {
			os = new FileOutputStream(strFilepath);
			os.write(buf, iOffset, iLength);
		} catch (Exception ex) {
		} finally {
			CloseUtils.close(os);
		}
	}
	
	/**
	 * Reads up to iLength bytes from the file's start into buf; fewer come back at end of file,
	 * and -1 if the file cannot be opened. A later exception keeps the count so far.
	 */
	public static int readSomeFromFile(String strFilepath, byte[] buf, int iLength)
	{
		int iTotalRead = -1;
		FileInputStream is = null;
		
		try {
			is = new FileInputStream(strFilepath);
			iTotalRead = 0;
			while (iTotalRead < iLength) {
				int iRead = is.read(buf, iTotalRead, iLength - iTotalRead);
				if (iRead < 0) {
					break;
				}
				iTotalRead += iRead;
			}
		} catch (Exception ex) {
		} finally {
			CloseUtils.close(is);
		}
		
		return (iTotalRead);
	}
	
	public static int readSomeFromFile(String strFilepath, byte[] buf)
	{
		int output;
		
		File f = new File(strFilepath);
		if (f.exists() == true) {
			// The file length is cast to int; if buf is shorter than the file, the read throws and
			// the caught exception leaves the count at 0.
			int iLength = (int) f.length();
			output = readSomeFromFile(strFilepath, buf, iLength);
		} else {
			output = -1;
		}
		
		return (output);
	}

	//
	// readFromInputStreamChunked
	//
	
	public static byte[] readFromInputStreamChunked(InputStream is, int iMaxSize, Ptr<Integer> ptrTotalBytesRead) throws Exception
	{
		// Decodes an HTTP chunked body: a hex size line, that many data bytes, then CRLF, ending
		// at size zero. Returns the joined data, or null on a bad size line, a size over the
		// limit, a short read or cancellation. When given, ptrTotalBytesRead always gets the
		// decoded count through the finally block once the early checks pass.
		byte[] output = null;
		
		if (iMaxSize > MAX_DATA_IN_MEMORY) {
			Log.e(ResourceUtils.class.getSimpleName(), "beyond max in memory data limit.");
			output = null;
		} else if (WebCamUtils.isThreadCancelled() == false) {
			int lTotalBytes = 0;
			ByteArrayOutputStream baBuf = getBaBuf();

			try {
				int lChunkBytes = 0;
				boolean bStopAddingLength;
				int iCount;
				int b;
				byte[] buf = getReadBuf();
				
				for (;;) {
					// lChunkBytes is zero only between chunks; while it is nonzero the loop keeps
					// reading the same chunk's data.
					if (lChunkBytes == 0) {
						bStopAddingLength = false;
						iCount = 0;
						for (;;) {
							// A size line may hold at most 257 bytes.
							if (iCount++ > 256) {
								return (null);
							}
							b = is.read();
							if (b < 0) {
								if (lTotalBytes > 0) {
									baBuf.toByteArray();
								}
								if (ptrTotalBytesRead != null) {
									ptrTotalBytesRead.set(lTotalBytes);
								}
								return (null);
							}
							// CR, a space or ';' stops size parsing, so chunk extensions are
							// ignored; LF ends the line, and any other character fails.
							if (b == 13) {
								bStopAddingLength = true;
							} else if (b == 10) {
								break;
							} else if (bStopAddingLength == false) {
								// Hex digits build the size: "1A3" gives 0x1A3 = 419.
								if ((b >= '0') && (b <= '9')) {
									lChunkBytes = (lChunkBytes << 4) | (b - '0');
								} else if ((b >= 'a') && (b <= 'f')) {
									lChunkBytes = (lChunkBytes << 4) | (b - 'a' + 10);
								} else if ((b >= 'A') && (b <= 'F')) {
									lChunkBytes = (lChunkBytes << 4) | (b - 'A' + 10);
								} else if (b == ' ') {
									bStopAddingLength = true;
								} else if (b == ';') {
									bStopAddingLength = true;
								} else {
									if (lTotalBytes > 0) {
										baBuf.toByteArray();
									}
									if (ptrTotalBytesRead != null) {
										ptrTotalBytesRead.set(lTotalBytes);
									}
									return (null);
								}
							}
						}
					}
					
					// A size of zero is the last chunk; the next two bytes are read as its CRLF,
					// only the first is checked, and trailer lines are not parsed.
					if (lChunkBytes == 0) {
						is.read(buf, 0, 2);
						if ((buf[0] != 13) && (buf[0] != 10)) {
							if (lTotalBytes > 0) {
								baBuf.toByteArray();
							}
							if (ptrTotalBytesRead != null) {
								ptrTotalBytesRead.set(lTotalBytes);
							}
							return (null);
						}
						break;
					}
					
					// Example of the limit: iMaxSize 100000 with 98000 bytes decoded and a next
					// chunk of 4096 gives 102096, so null.
					if (lChunkBytes > iMaxSize) {
						if (lTotalBytes > 0) {
							baBuf.toByteArray();
						}
						if (ptrTotalBytesRead != null) {
							ptrTotalBytesRead.set(lTotalBytes);
						}
						return (null);
					}
					if ((lTotalBytes + lChunkBytes) > iMaxSize) {
						if (lTotalBytes > 0) {
							baBuf.toByteArray();
						}
						if (ptrTotalBytesRead != null) {
							ptrTotalBytesRead.set(lTotalBytes);
						}
						return (null);
					}
					
					// One buffer at most per pass.
					int iRead = Math.min(READBUF_SIZE, lChunkBytes);
					iRead = is.read(buf, 0, iRead);
					if (iRead <= 0) {
						if (lTotalBytes > 0) {
							baBuf.toByteArray();
						}
						if (ptrTotalBytesRead != null) {
							ptrTotalBytesRead.set(lTotalBytes);
						}
						return (null);
					}
					baBuf.write(buf, 0, iRead);
					lChunkBytes -= iRead;
					lTotalBytes += iRead;
					
					if (WebCamUtils.isThreadCancelled() == true) {
						if (lTotalBytes > 0) {
							baBuf.toByteArray();
						}
						if (ptrTotalBytesRead != null) {
							ptrTotalBytesRead.set(lTotalBytes);
						}
						return (null);
					}
					
					if (lChunkBytes == 0) {
						// Consumes the CRLF after each chunk's data without checking it; hitting
						// iMaxSize exactly stops before the final chunk is read.
						is.read(buf, 0, 2);
						if (lTotalBytes >= iMaxSize) {
							break;
						}
					}
				}
			} catch (Exception ex) {
			} finally {
				// Nothing decoded gives null, even for a body that is empty but well formed.
				if (lTotalBytes > 0) {
					output = baBuf.toByteArray();
				}
				if (ptrTotalBytesRead != null) {
					ptrTotalBytesRead.set(lTotalBytes);
				}
			}
		}
		
		return (output);
	}

	//
	// skipUntilMarker
	//
	
	// return true if marker found, false on error, eof or if allowed length exceeded
	public static boolean skipUntilMarker(InputStream is, int iMaxBytesBeforeMarker, byte b0, byte b1, byte b2, byte b3)
	{
		// Consumes the stream until four consecutive bytes equal b0 b1 b2 b3, leaving the stream
		// just after the marker. iMaxBytesBeforeMarker caps the marker's start position: 0
		// requires it at the first byte, and 2 allows start positions 0 to 2.
		boolean found = false;

		try {
			int iTotalSkipped = 0;
			
			for (;;) {
				int iRead = is.read();
				if (iRead < 0) {
					break;
				}
				
				byte p0 = (byte) iRead;
				
				iRead = is.read();
				if (iRead < 0) {
					break;
				}
				byte p1 = (byte) iRead;
				
				iRead = is.read();
				if (iRead < 0) {
					break;
				}
				byte p2 = (byte) iRead;
				
				iRead = is.read();
				if (iRead < 0) {
					break;
				}
				byte p3 = (byte) iRead;
				
				for (;;) {
					if ((p0 == b0) && (p1 == b1) && (p2 == b2) && (p3 == b3)) {
						return (true);
					}
					// Counts each window position tried without a match.
					++iTotalSkipped;
					if (iTotalSkipped > iMaxBytesBeforeMarker) {
						return (found);
					}
					
					p0 = p1;
					p1 = p2;
					p2 = p3;
					iRead = is.read();
					if (iRead < 0) {
						return (found);
					}
					p3 = (byte) iRead;
				}
			}
		} catch (Exception ex) {
		}
		
		return (found);
	}

	//
	// skipUntilMarker
	//
	
	// return true if marker found, false on error, eof or if allowed length exceeded
	public static boolean skipUntilMarker(InputStream is, int iMaxBytesBeforeMarker, byte b0, byte b1, byte b2)
	{
		// Three-byte form of the skip above, with the same rule for iMaxBytesBeforeMarker.
		boolean found = false;

		try {
			int iTotalSkipped = 0;
			
			for (;;) {
				int iRead = is.read();
				if (iRead < 0) {
					break;
				}
				
				byte p0 = (byte) iRead;
				
				iRead = is.read();
				if (iRead < 0) {
					break;
				}
				byte p1 = (byte) iRead;
				
				iRead = is.read();
				if (iRead < 0) {
					break;
				}
				byte p2 = (byte) iRead;
				
				for (;;) {
					if ((p0 == b0) && (p1 == b1) && (p2 == b2)) {
						return (true);
					}
					++iTotalSkipped;
					if (iTotalSkipped > iMaxBytesBeforeMarker) {
						return (found);
					}
					
					p0 = p1;
					p1 = p2;
					iRead = is.read();
					if (iRead < 0) {
						return (found);
					}
					p2 = (byte) iRead;
				}
			}
		} catch (Exception ex) {
		}
		
		return (found);
	}

	//
	// skipUntilMarker
	//
	
	public static boolean skipUntilMarker(InputStream is, int iMaxBytesBeforeMarker, byte b0, byte b1)
	{
		// Two-byte form: returns true with the stream just after b0 b1, and false on end of
		// stream, an exception or more than iMaxBytesBeforeMarker failed positions.
		boolean found = false;

		try {
			int iTotalSkipped = 0;
			
			for (;;) {
				int iRead = is.read();
				if (iRead < 0) {
					break;
				}
				
				byte p0 = (byte) iRead;
				
				iRead = is.read();
				if (iRead < 0) {
					break;
				}
				
				byte p1 = (byte) iRead;
				
				for (;;) {
					if ((p0 == b0) && (p1 == b1)) {
						return (true);
					}
					++iTotalSkipped;
					if (iTotalSkipped > iMaxBytesBeforeMarker) {
						return (found);
					}
					
					p0 = p1;
					iRead = is.read();
					if (iRead < 0) {
						return (found);
					}
					p1 = (byte) iRead;
				}
			}
		} catch (Exception ex) {
		}
		
		return (found);
	}

	//
	// findBytes
	//
	
	public static int findBytes(byte[] buf, int iStart, int iEnd, byte[] find)
	{
		// Returns the start index of the first match of find within buf from iStart up to but not
		// including iEnd, or -1; find needs at least one byte.
		int output = -1;
		
		int iFindIndex = 0;
		byte bFindByte0 = find[0];
		
		for (int i = iStart; i < iEnd; ++i) {
			if (iFindIndex == 0) {
				if (buf[i] == bFindByte0) {
					++iFindIndex;
				}
			} else if (buf[i] == find[iFindIndex]) {
				++iFindIndex;
			} else if (buf[i] == bFindByte0) {
				iFindIndex = 1;
				
			} else {
				iFindIndex = 0;
			}
			if (iFindIndex >= find.length) {
				// i is the index of the last matched byte, so this steps back to the first.
				output = i - (find.length - 1);
				break;
			}
		}
		
		return (output);
	}
	
	//
	// readAsStringFromFilepath
	//
	
	public static String readAsStringFromFilepath(String strFilepath)
	{
		String strContent = null;
		InputStream is = null;

		try {
			is = new FileInputStream(strFilepath);
			// Null when the file cannot be opened or read; the content is capped at
			// MAX_DATA_IN_MEMORY bytes.
			strContent = readAsStringFromInputStream(is);
		} catch (IOException ex) {
		} finally {
			CloseUtils.close(is);
		}
		
		return (strContent);
	}
	
	//
	// canWriteReally
	//
	
	// checks that a test file can actually be written to and read back from the directory
	public static boolean canWriteReally(File fDir)
	{
		boolean output = false;
		
		if ((fDir != null) && (fDir.exists() == true) && (fDir.isDirectory() == true) && (fDir.canWrite() == true)) {
			// Writes over any file named test.txt already in the directory.
			String strFilepath = fDir.getAbsolutePath() + "/test.txt";
			boolean bOk = dumpSomeToFile("test", strFilepath);
			if (bOk == true) {
				// Reading back "test" confirms the write; a directory's canWrite flag alone is not
				// enough.
				if (StringUtils.equals(readAsStringFromFilepath(strFilepath), "test") == true) {
					output = true;
				}
				File fTest = new File(strFilepath);
				// deleteOnExit is the fallback when immediate deletion fails.
				if (fTest.delete() == false) {
					fTest.deleteOnExit();
				}
			}
		}
		
		return (output);
	}
}
