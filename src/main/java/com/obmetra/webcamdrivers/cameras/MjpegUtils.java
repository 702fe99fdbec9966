/*
 * Reads one part of a multipart MJPEG-style stream: a header block, then a binary body whose end
 * is found either from a length header or by scanning for an end marker. Both overloads follow the
 * same path; one copies into a caller array and returns a count, the other returns a
 * ByteArrayOutputStream obtained from ResourceUtils. When scanning for the marker, the stream is
 * marked before each read and reset afterwards, so it is left at the marker's first byte, ready
 * for the next call. After a body, the rest of its line is consumed unless the marker already ends
 * in a newline.
 */
package com.obmetra.webcamdrivers.cameras;

import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class MjpegUtils {
	/**
	 * Get block of headers followed by binary, copied into bufDest. Uses the content length if given, otherwise reads up to endMarker. iMaxSize is max size to
	 * read before returning error.
	 * 
	 * @param is
	 * @param endMarker
	 *          - null if none specified
	 * @param bufDest
	 *          buffer to copy into
	 * @param pBlockHeaders
	 *          receives the block headers
	 * @return Length of block, or -1 if error
	 * @throws IOException
	 */
	public static int getNextBoundaryBlock(InputStream is, byte[] endMarker, byte[] bufDest, int iMaxSize, Ptr<String> pBlockHeaders) throws IOException {
		int output = -1;
		String strBlockHeaders = WebCamUtils.readResponseHeaders(is);
		if (strBlockHeaders == null) {
			output = -1;
		}
		else {
			if (pBlockHeaders != null) {
				pBlockHeaders.set(strBlockHeaders);
			}

			int iLength = -1;
			// The key "ength: " matches the length header whether its first letter is upper or
			// lower case; a missing or non-numeric value gives -1, which switches to marker
			// scanning.
			String strLength = StringUtils.getValueBetween(strBlockHeaders, "ength: ", "\n");
			if (strLength != null) {
				iLength = StringUtils.toint(strLength.trim(), -1);
			}
			// With neither a length nor a marker, the body's end cannot be found, so the block
			// fails.
			if (iLength <= 0 && endMarker == null) {
				output = -1;
			}
			else {
				if (iLength <= 0) {
					byte[] buf = ResourceUtils.getReadBuf();
					Thread currThread = Thread.currentThread();

					int iCurr = 0;
					int iEndIndex = 0;
					byte bEndByte0 = endMarker[0];
					// Marking with the buffer's length keeps the mark valid across one full read,
					// so reset can return to the start of that read.
					is.mark(buf.length);
					while (true) {
						int iRead = is.read(buf);
						if (iRead < 0 || currThread.isInterrupted()) {
							break;
						}
						else {
							int i = 0;
							for (; i < iRead; ++i) {
								// iEndIndex counts the marker bytes matched so far; a mismatching
								// byte that equals the marker's first byte restarts the match at 1
								// rather than 0.
								if (iEndIndex == 0) {
									if (buf[i] == bEndByte0) {
										++iEndIndex;
									}
								}
								else if (buf[i] == endMarker[iEndIndex]) {
									++iEndIndex;
								}
								else if (buf[i] == bEndByte0) {
									iEndIndex = 1;
								}
								else {
									iEndIndex = 0;
								}
								if (iEndIndex >= endMarker.length) {
									// This is the number of bytes in this read that come before
									// the marker; for example, a 4-byte marker completing at i=5
									// gives 2. A zero or negative value means the marker began in
									// bytes already copied, so iCurr is pulled back by that
									// amount.
									iRead = i - (endMarker.length - 1);
									if (iRead <= 0) {
										iCurr += iRead;
										iRead = 0;
									}

									// Rewinding and then skipping leaves the stream at the
									// marker's first byte, so the marker is still present for the
									// next block.
									is.reset();
									is.skip(iRead);
									break;
								}
							}
							if (iRead > 0) {
								System.arraycopy(buf, 0, bufDest, iCurr, iRead);
								iCurr += iRead;
								if (iCurr >= iMaxSize) {
									// Full. Failed
									return -1;
								}
							}
							if (iEndIndex >= endMarker.length) {
								output = iCurr;
								break;
							}
							// When a marker prefix matched at the very end of the buffer, those
							// bytes are dropped from the count and the stream is rewound so the
							// next read starts with them. This lets the whole marker be matched
							// within one buffer.
							if (iEndIndex > 0 && iEndIndex < iRead) {
								// Re-read the partial end marker with the next read
								iCurr -= iEndIndex;
								is.reset();
								is.skip(iRead - iEndIndex);
								iEndIndex = 0;
							}
							is.mark(buf.length);
						}
					}
				}
				else {
					if (iLength > iMaxSize) {
						// Full. Failed
						return -1;
					}
					output = ResourceUtils.readIntoBuffer(is, bufDest, 0, iLength, iLength);
				}

				// Consumes the rest of the current line, up to and including '\n', such as the
				// line break after the body; this is skipped when the marker itself ends with '\n'
				// or the thread is interrupted.
				if (output > 0 && (endMarker == null || endMarker[endMarker.length - 1] != '\n') && !Thread.currentThread().isInterrupted()) {
					int iRead;
					do {
						iRead = is.read();
					} while (iRead >= 0 && iRead != '\n');
				}
			}
		}

		return output;
	}

	/**
	 * Get block of headers followed by binary return stream. Note: returned stream may be buffer from ResourceUtils, so use it before doing other bytes read
	 * operations
	 */
	public static ByteArrayOutputStream getNextBoundaryBlock(InputStream is, byte[] endMarker, int iMaxSize, Ptr<String> pBlockHeaders) throws IOException {
		ByteArrayOutputStream output = null;
		// Headers come from readMjpegHeader here, whereas the array overload uses
		// readResponseHeaders.
		String strBlockHeaders = WebCamUtils.readMjpegHeader(is);
		if (strBlockHeaders == null) {
			output = null;
		}
		else {
			if (pBlockHeaders != null) {
				pBlockHeaders.set(strBlockHeaders);
			}

			int iLength = -1;
			String strLength = StringUtils.getValueBetween(strBlockHeaders, "ength: ", "\n");
			if (strLength != null) {
				iLength = StringUtils.toint(strLength.trim(), -1);
			}
			if (iLength <= 0 && endMarker == null) {
				output = null;
			}
			else {
				if (iLength <= 0) {
					ByteArrayOutputStream baBuf = ResourceUtils.getBaBuf();
					byte[] buf = ResourceUtils.getReadBuf();
					Thread currThread = Thread.currentThread();

					int iEndIndex = 0;
					byte bEndByte0 = endMarker[0];
					is.mark(buf.length);
					while (true) {
						int iRead = is.read(buf);
						if (iRead < 0 || currThread.isInterrupted()) {
							break;
						}
						else {
							int i = 0;
							for (; i < iRead; ++i) {
								if (iEndIndex == 0) {
									if (buf[i] == bEndByte0) {
										++iEndIndex;
									}
								}
								else if (buf[i] == endMarker[iEndIndex]) {
									++iEndIndex;
								}
								else if (buf[i] == bEndByte0) {
									iEndIndex = 1;
								}
								else {
									iEndIndex = 0;
								}
								if (iEndIndex >= endMarker.length) {
									iRead = i - (endMarker.length - 1);
									// In this overload, a marker that began in an earlier read
									// only clamps the count to zero; bytes already written to
									// baBuf stay there, and there is no partial-marker rewind.
									if (iRead <= 0) {
										iRead = 0;
									}

									is.reset();
									is.skip(iRead);
									break;
								}
							}
							if (iRead > 0) {
								baBuf.write(buf, 0, iRead);
								// Reaching iMaxSize returns null rather than the partial buffer,
								// even if the marker was found in this read.
								if (baBuf.size() >= iMaxSize) {
									// Full. Failed
									return null;
								}
							}
							if (iEndIndex >= endMarker.length) {
								output = baBuf;
								break;
							}
							is.mark(buf.length);
						}
					}
				}
				else {
					if (iLength > iMaxSize) {
						// Full. Failed
						return null;
					}
					output = ResourceUtils.readIntoBuffer(is, iLength, iLength);
				}

				if (output != null && (endMarker == null || endMarker[endMarker.length - 1] != '\n') && !Thread.currentThread().isInterrupted()) {
					int iRead;
					do {
						iRead = is.read();
					} while (iRead >= 0 && iRead != '\n');
				}
			}
		}

		return output;
	}
}
