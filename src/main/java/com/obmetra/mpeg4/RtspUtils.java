/*
 * Implements the client side of RTSP with RTP interleaved over the same TCP connection. Requests
 * are built from a request line plus a header list and serialized with a shared RtspState, which
 * supplies CSeq and Session. Replies are read with RtspResponse.readResponse from the same stream,
 * and the body can be handed to SdpResponse.parseSdp to find media streams and their payload
 * types. Media then arrives as '$'-framed packets that the packet readers pull, decode with
 * RtpHeader and append into a caller buffer. For H.264, fragmentation units are reassembled into
 * NAL units prefixed with 00 00 00 01. Response and SDP keys are uppercased both when stored and
 * when looked up, while request headers keep the casing the caller gives.
 */
package com.obmetra.mpeg4;

import android.util.Log;

import com.obmetra.common.ByteUtils;
import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.common.Tuple;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class RtspUtils
{
	/**
	 * RtspRequest searches its header list for these exact names to decide whether to insert CSeq
	 * and Session itself, so a caller-added header under the same name suppresses the automatic
	 * one.
	 */
	public static final String	HEADER_CSEQ					= "CSeq";
	public static final String	HEADER_SESSION				= "Session";

	public static ArrayList <Tuple <String, String>> createRtspHeaders()
	{
		ArrayList <Tuple <String, String>> output = new ArrayList <Tuple <String, String>>();
		return output;
	}

	/**
	 * Appends without checking for duplicates, so one name may appear several times. The same list
	 * is returned so calls can be chained.
	 */
	public static ArrayList <Tuple <String, String>> addRequestHeader(ArrayList <Tuple <String, String>> requestHeaders, String strName, String strValue)
	{
		Tuple <String, String> tuple = new Tuple <String, String>(strName, strValue);
		requestHeaders.add(tuple);
		return requestHeaders;
	}

	/**
	 * Scans in insertion order and returns the first tuple whose first element matches strName, or
	 * null when none does. Names are compared as given, which is why the response and SDP wrappers
	 * uppercase the name before calling.
	 */
	public static Tuple <String, String> getFirstHeader(ArrayList <Tuple <String, String>> headers, String strName)
	{
		Tuple <String, String> output = null;
		for (Tuple <String, String> tuple : headers) {
			if (StringUtils.equals(strName, tuple.get())) {
				output = tuple;
				break;
			}
		}
		return output;
	}

	/**
	 * Reads one interleaved frame: a 4-byte prefix of '$', a channel byte and a 16-bit big-endian
	 * length, then that many bytes into bufSrc at offset 0. For example, prefix 24 00 05 DC gives
	 * channel 0 and length 1500. Returns the count from readIntoBuffer, -1 when the prefix is
	 * short or is not '$', and -9 when the length exceeds maxLength.
	 */
	public static int getRtspOverTcpDataPacket(InputStream is, byte[] bufSrc, int maxLength, Ptr <Integer> pTransportId) throws IOException
	{
		int iTotRead = -1;
		byte[] buf = ResourceUtils.getReadBuf();
		int iRead = ResourceUtils.readIntoBuffer(is, buf, 0, 4);
		if ((iRead >= 4) && (buf[0] == '$')) {
			// buf[1] is a signed byte, so a channel number above 127 is reported as a negative
			// value.
			int iTransportId = buf[1];
			if (pTransportId != null) {
				pTransportId.set(iTransportId);
			}
			int iLength = ByteUtils.convert2BytesBigEndianToInt(buf, 2);
			if (iLength > maxLength) {
				// The payload is not consumed on this path, so the stream is left at the start of
				// the frame's data.
				iTotRead = -9; // buffer too small
			} else {
				iRead = ResourceUtils.readIntoBuffer(is, bufSrc, 0, iLength);
				iTotRead = iRead;
			}
		}
		return iTotRead;
	}

	/**
	 * Appends RTP payloads from interleaved frames into bufSrc starting at iBufOffset. It stops
	 * after the first stored payload, or, when bStopOnMarker is set, after a stored payload whose
	 * marker bit is set. Returns the number of bytes appended or a negative code. The first
	 * accepted packet fixes the payload type for the rest of the call. bExpectedTransportId of -1
	 * accepts any channel. Cancellation of the thread ends the loop and returns what was appended
	 * so far.
	 */
	public static int getRtspOverTcpRtpPacket(InputStream is, byte[] bufSrc, int iBufOffset, int maxLength,
			int maxFragments, byte bExpectedTransportId, int iSkipInitialPayloadBytes, boolean bStopOnMarker, Ptr <Byte> pReceivedTransportId,
			Ptr <RtpHeader> pReceivedRtpHeader) throws IOException
	{
		int iStartOffset = iBufOffset;
		RtpHeader rtpHeader = null;
		// A supplied holder must already contain an RtpHeader, which is filled in place so the
		// caller can inspect the last packet's header afterwards.
		if (pReceivedRtpHeader != null) {
			rtpHeader = pReceivedRtpHeader.get();
		} else {
			rtpHeader = new RtpHeader();
		}

		// -1 means no type is locked yet; RTP payload types occupy 7 bits (0..127), so a real type
		// can never equal it.
		byte rtpPayloadType = -1;

		while (!WebCamUtils.isThreadCancelled()) {
			byte[] buf = ResourceUtils.getReadBuf();
			int iRead = ResourceUtils.readIntoBuffer(is, buf, 0, 4);

			// skip over rtsp headers if present
			while ((iRead == 4) && (buf[0] == 'R') && (buf[1] == 'T') && (buf[2] == 'S') && (buf[3] == 'P')) {
				// RTSP replies can arrive on the same connection between data frames. Once the
				// four bytes "RTSP" are seen, the rest of the header block is read, any
				// Content-Length body is skipped, and the next four bytes are read in their place.
				String strHeaders = WebCamUtils.readResponseHeaders(is);
				if (strHeaders == null) {
					return -11; // insufficient data returned
				}
				// A missing or non-numeric Content-Length becomes 0, so nothing is skipped.
				int iContentLength = StringUtils.toint(WebCamUtils.getHeaderValueFromHeaderBlock(strHeaders, "Content-Length"), 0);
				if (iContentLength > 0) {
					int iSkipped = ResourceUtils.skipBytes(is, iContentLength);
					if (iSkipped < iContentLength) {
						return -11; // insufficient data returned
					}
				}
				iRead = ResourceUtils.readIntoBuffer(is, buf, 0, 4);
			}

			// A short read or any prefix other than '$' after the RTSP skipping ends the call with
			// -1.
			if ((iRead >= 4) && (buf[0] == '$')) {
				// The frame length covers the RTP header too, which is why the header size is
				// subtracted once readHeader reports it.
				int iLength = ByteUtils.convert2BytesBigEndianToInt(buf, 2);
				byte bTransportId = buf[1];
				if ((bExpectedTransportId == -1) || (bTransportId == bExpectedTransportId)) {
					if (pReceivedTransportId != null) {
						pReceivedTransportId.set(bTransportId);
					}
					// readHeader returns the header bytes consumed. For a plain 12-byte header, a
					// frame length of 1400 leaves 1388 payload bytes.
					iRead = rtpHeader.readHeader(is);
					if (iRead < 0) {
						return -3; // couldn't read rtp header
					}
					iLength -= iRead;

					if (rtpPayloadType == -1) {
						rtpPayloadType = rtpHeader._payloadType;
					} else if (rtpPayloadType != rtpHeader._payloadType) {
						// skip over payload if not rtp type we're supposed to be inspecting
						iRead = ResourceUtils.skipBytes(is, iLength);
						if (iRead < iLength) {
							return -4; // failed to skip non-matching rtp
										// payload
						}
						// Skipped packets restart the loop before the maxFragments decrement, so
						// they are not counted.
						continue;
					}

					// The skip applies to every stored packet, not only the first.
					if (iSkipInitialPayloadBytes > 0) {
						iRead = ResourceUtils.skipBytes(is, iSkipInitialPayloadBytes);
						if (iRead < iSkipInitialPayloadBytes) {
							return -5; // failed to skip initial payload bytes
						}
						iLength -= iRead;
					}

					// maxLength is compared with the absolute end offset, so it means the usable
					// length of bufSrc, not a count from iBufOffset.
					if ((iBufOffset + iLength) > maxLength) {
						Log.d(RtspUtils.class.getSimpleName(), "frame too large for buffer: " + (iBufOffset + iLength));
						return -9; // buffer too small
					}
					iRead = ResourceUtils.readIntoBuffer(is, bufSrc, iBufOffset, iLength);
					if (iRead < iLength) {
						return -10; // failed to read full rtp payload
					}

					iBufOffset += iRead;
					if (!bStopOnMarker || rtpHeader._marker) {
						break;
					}
				} else {
					// skip over packet if not from the requested transport
					// channel
					iRead = ResourceUtils.skipBytes(is, iLength);
					if (iRead < iLength) {
						return -2; // couldn't skip remaining data in packet
					}
					// Packets from other channels also bypass the decrement, so only stored
					// payloads use up maxFragments.
					continue;
				}
			} else {
				return -1; // protocol error
			}

			// The check runs after the decrement, so maxFragments + 1 payloads can be stored. With
			// maxFragments 1 and bStopOnMarker true, a second payload without the marker makes the
			// count -1 and returns -11.
			maxFragments--;
			if (maxFragments < 0) {
				return -11; // insufficient data returned
			}
		}

		// Reached on a completed read or on thread cancellation; in the latter case the partial
		// byte count is returned.
		int iTotRead = iBufOffset - iStartOffset;
		return iTotRead;
	}

	/**
	 * The audio payload passed in sits at the current video write offset and is not reserved. The
	 * next packet read overwrites it, so handlers must copy what they keep.
	 */
	public interface RtspAudioCallback
	{
		void handleAudio(byte[] buf, int iOffset, int iLength, byte bTransportId, byte bPayloadType);
	}

	// for h264, single nal units and fragmentation units (fu-a, fu-b) get a start code; stap packets are passed as is
	public static int getRtspOverTcpRtpPacketVideo(InputStream is, byte[] bufSrc, int iBufOffset, int maxLength, int maxFragments,
			byte bVideoTransportId, byte bVideoPayloadType, VIDEO_FORMAT videoFormat, byte bAudioTransportId, byte bAudioPayloadType, RtspAudioCallback audioCallback) throws IOException
	{
		int iStartOffset = iBufOffset;

		Ptr <Byte> pReceivedTransportId = new Ptr <Byte>();
		// The holder is pre-filled so the same RtpHeader instance is reused for every packet.
		Ptr <RtpHeader> pReceivedRtpHeader = new Ptr <RtpHeader>(new RtpHeader());

		while (!WebCamUtils.isThreadCancelled()) {
			int iRead = getRtspOverTcpRtpPacket(is, bufSrc, iBufOffset, maxLength, 1, (byte) -1, 0, false, pReceivedTransportId, pReceivedRtpHeader);
			if (iRead < 0) {
				return iRead;
			}

			// The reader sets the channel for every packet it accepts, and with -1 as the expected
			// channel it accepts all, so the holder is set whenever iRead is non-negative.
			byte bReceivedTransportId = pReceivedTransportId.get().byteValue();
			byte bReceivedPayloadType = pReceivedRtpHeader.get()._payloadType;

			if ((bReceivedTransportId == bVideoTransportId) && (bReceivedPayloadType == bVideoPayloadType)) {
				if (videoFormat == VIDEO_FORMAT.VIDEO_H264) {
					// iNalIndex marks where this packet's payload begins. iBufOffset moves past it
					// at once and is then corrected for the bytes removed or inserted below.
					int iNalIndex = iBufOffset;
					iBufOffset += iRead;
					byte b0 = bufSrc[iNalIndex];
					byte nal_type = (byte) (b0 & 0x1F); // get 5 bits following
														// nal indicator bits
					if (nal_type == 28) { // fragmented unit, type a
						byte fu_header = bufSrc[iNalIndex + 1];

						// fu_header is a signed byte, so the shift yields -1 rather than 1 when
						// the start bit is set. The test only checks for non-zero.
						byte start_bit = (byte) (fu_header >> 7);
						byte end_bit = (byte) ((fu_header & 0x40) >> 6);

						if (start_bit != 0) {
							// is actual start of a frame?
							if (iNalIndex > iStartOffset) {
								// remove partial frame from buf
								iBufOffset = iStartOffset;
								// Both the partial frame and this start packet are discarded, and
								// the continue does not decrement maxFragments. The following
								// fragments then hit the missing-start case below until a packet
								// with the start bit arrives at iStartOffset.
								continue;
							}

							// shift to set up room for the 4 byte nal start
							// code, drop fu_header byte
							System.arraycopy(bufSrc, iNalIndex + 2, bufSrc, iNalIndex + 5, iRead - 2);

							// The payload is [indicator][FU header][n data bytes], so iRead is
							// n+2. The data moves from +2 to +5, leaving room for 00 00 00 01 and
							// a rebuilt NAL header, for n+5 bytes in total. For example, iRead
							// 1000 becomes 1003.
							iBufOffset += 3;

							// add in the nal sequence
							bufSrc[iNalIndex++] = 0;
							bufSrc[iNalIndex++] = 0;
							bufSrc[iNalIndex++] = 0;
							bufSrc[iNalIndex++] = 1;

							// For example, an indicator of 0x7C and an FU header of 0x85 give 0x60
							// | 0x05 = 0x65 as the rebuilt NAL header.
							nal_type = (byte) (fu_header & 0x1F);
							b0 = (byte) (b0 & 0xE0); // get 3 important bits for
														// nal indicator byte
							b0 |= nal_type; // insert 5 bits still needed from
											// fu_header byte for actual nal
											// type
							bufSrc[iNalIndex++] = b0;
						} else {
							// An index equal to iStartOffset means no start fragment was stored
							// earlier in this call.
							if (iNalIndex == iStartOffset) {
								// continuation fragment without its start, skip
								iBufOffset = iStartOffset;
								continue;
							}

							// drop fu_header byte
							System.arraycopy(bufSrc, iNalIndex + 2, bufSrc, iNalIndex, iRead - 2);
							// Both the indicator byte and the FU header are dropped, so only the
							// fragment data is appended to the NAL.
							iBufOffset -= 2;
						}

						// Continuing here bypasses the maxFragments decrement, so fragments of one
						// NAL unit are not limited by it.
						if (end_bit == 0) {
							// continue on to next rtp packet
							continue;
						}
					} else if (nal_type == 29) // fragmented unit, type b
					{
						// An FU-B payload carries a 2-byte decoding order number after the FU
						// header, so its data starts at +4 instead of +2.
						byte fu_header = bufSrc[iNalIndex + 1];

						byte start_bit = (byte) (fu_header >> 7);
						byte end_bit = (byte) ((fu_header & 0x40) >> 6);

						if (start_bit != 0) {
							// is actual start of frame?
							if (iNalIndex > iStartOffset) {
								// remove partial frame from buf
								iBufOffset = iStartOffset;
								continue;
							}

							// shift to set up room for the 4 byte nal start
							// code, drop fu_header byte and the following
							// decoding order number (don) short
							System.arraycopy(bufSrc, iNalIndex + 4, bufSrc, iNalIndex + 5, iRead - 4);

							// With n data bytes, iRead is n+4. Moving the data from +4 to +5 and
							// writing the start code and rebuilt header gives n+5, a net gain of
							// 1.
							iBufOffset += 1;

							// add in the nal sequence
							bufSrc[iNalIndex++] = 0;
							bufSrc[iNalIndex++] = 0;
							bufSrc[iNalIndex++] = 0;
							bufSrc[iNalIndex++] = 1;

							nal_type = (byte) (fu_header & 0x1F);
							b0 = (byte) (b0 & 0xE0); // get 3 important bits for
														// nal indicator byte
							b0 |= nal_type; // insert 5 bits still needed from
											// fu_header byte for actual nal
											// type
							bufSrc[iNalIndex++] = b0;
						} else {
							// As with FU-A, a continuation is accepted only when a start fragment
							// is already in the buffer.
							if (iNalIndex == iStartOffset) {
								// continuation fragment without its start, skip
								iBufOffset = iStartOffset;
								continue;
							}

							// drop fu_header and don (4 total bytes)
							System.arraycopy(bufSrc, iNalIndex + 4, bufSrc, iNalIndex, iRead - 4);
							// Continuations keep the DON field, so four bytes are removed here
							// rather than two.
							iBufOffset -= 4;
						}

						if (end_bit == 0) {
							// continue on to next rtp packet
							continue;
						}
					} else if ((nal_type != 24) && (nal_type != 25)) // not stap
																// a or b
					{
						// just add nal header and we're done
						System.arraycopy(bufSrc, iNalIndex + 0, bufSrc, iNalIndex + 4, iRead);
						// A single NAL unit is shifted right by four bytes to make room for the
						// start code. For example, a 200-byte NAL becomes 204 bytes.
						iBufOffset += 4;
						bufSrc[iNalIndex++] = 0;
						bufSrc[iNalIndex++] = 0;
						bufSrc[iNalIndex++] = 0;
						bufSrc[iNalIndex++] = 1;
					}

					// Reached for a single NAL, a completed fragmented NAL, or STAP-A/B. STAP
					// payloads are returned exactly as received.
					break;
				} else {
					// For formats other than H.264, payloads are concatenated until a packet with
					// the marker bit.
					iBufOffset += iRead;
					if (pReceivedRtpHeader.get()._marker) {
						break;
					}
				}
			} else if ((bReceivedTransportId != bVideoTransportId) && (bReceivedTransportId == bAudioTransportId) && (bReceivedPayloadType == bAudioPayloadType)) {
				if (audioCallback != null) {
					// Audio is recognized only when its channel differs from the video channel, as
					// well as when both channel and type match the audio arguments.
					audioCallback.handleAudio(bufSrc, iBufOffset, iRead, bReceivedTransportId, bReceivedPayloadType);
					if (bVideoPayloadType == -1) {
						// no video wanted, return after handing off audio
						return 0;
					}
				}
			}

			// Reached by non-H.264 packets without the marker, by audio packets and by unmatched
			// packets. Appended H.264 fragments do not reach it.
			maxFragments--;
			if (maxFragments < 0) {
				return -11; // insufficient data returned
			}
		}

		int iTotRead = iBufOffset - iStartOffset;
		return iTotRead;
	}

	/**
	 * Holds one parsed reply: the status code, the description, the headers with uppercased names
	 * and the optional body.
	 */
	public static class RtspResponse
	{
		int								_iStatusCode;
		String							_strStatusDescr;
		String							_strContent;
		ArrayList <Tuple <String, String>>	_responseHeaders;

		public RtspResponse()
		{
		}

		public int getStatusCode()
		{
			return _iStatusCode;
		}

		public ArrayList <Tuple <String, String>> getResponseHeaders()
		{
			return _responseHeaders;
		}

		public String getFirstResponseHeader(String strName)
		{
			String output = null;
			// Keys are stored uppercased by readResponse, so the requested name is uppercased to
			// match.
			Tuple <String, String> tuple = getFirstHeader(_responseHeaders, strName.toUpperCase());
			if (tuple != null) {
				output = tuple.get2();
			}
			return output;
		}

		public String getContent()
		{
			return _strContent;
		}

		/**
		 * The first five bytes must start with "RTSP". The rest of the version runs to a space,
		 * the code to a space or newline, and the description to a newline. Headers follow up to a
		 * blank line, then a Content-Length body. Returns null on a non-RTSP start, end of stream
		 * or an unparseable code. The status is also recorded in the last URL response.
		 */
		public static RtspResponse readResponse(InputStream is) throws IOException
		{
			// Cleared first so that a failed parse leaves -1 recorded as the status code.
			WebCamUtils.getLastUrlResponse().set(null, -1, null);

			byte[] buf = ResourceUtils.getReadBuf();
			int len = ResourceUtils.readIntoBuffer(is, buf, 0, 5);
			if ((len >= 5) && (buf[0] == 'R') && (buf[1] == 'T') && (buf[2] == 'S') && (buf[3] == 'P')) {
				// read to space
				int iProtocolLength = 0;
				// For "RTSP/1.0 200 OK", the 5-byte read consumed "RTSP/" and this loop consumes
				// "1.0 ".
				for (;;) {
					int iByte = is.read();
					if (iByte < 0) {
						return null;
					}
					len = iByte;
					iProtocolLength++;
					buf[iProtocolLength - 1] = (byte) len;
					if (len == ' ') {
						break;
					}
					if (iProtocolLength >= buf.length) {
						break;
					}
				}

				// For "200 OK", this loop collects "200 ", which trim reduces to "200".
				int iCodeLength = 0;
				for (;;) {
					int iByte = is.read();
					if (iByte < 0) {
						return null;
					}
					len = iByte;
					iCodeLength++;
					buf[iCodeLength - 1] = (byte) len;
					if (len == ' ') {
						break;
					}
					if (len == '\n') {
						break;
					}
					if (iCodeLength >= buf.length) {
						break;
					}
				}

				String strStatusCode = new String(buf, 0, iCodeLength).trim();
				int iStatusCode = StringUtils.toint(strStatusCode, -1);
				WebCamUtils.getLastUrlResponse().set(null, iStatusCode, null);
				if (iStatusCode < 0) {
					return null;
				}

				RtspResponse output = new RtspResponse();
				output._iStatusCode = iStatusCode;

				int iStatusDescrLength = 0;
				for (;;) {
					// When the code was ended by a newline, len is still '\n', so this loop reads
					// nothing and the description is empty.
					if (len == '\n') {
						break;
					}
					int iByte = is.read();
					if (iByte < 0) {
						return null;
					}
					len = iByte;
					iStatusDescrLength++;
					buf[iStatusDescrLength - 1] = (byte) len;
					if (iStatusDescrLength >= buf.length) {
						break;
					}
				}

				String strStatusDescr = new String(buf, 0, iStatusDescrLength).trim();
				output._strStatusDescr = strStatusDescr;

				// read to a blank line
				StringBuilder data = new StringBuilder();
				int iLength = 0;
				// The count starts at 1 because the status line's newline is already consumed, so
				// an immediate "\r\n" ends the block. In "CSeq: 1\r\n\r\n", text resets the count
				// to 0, each '\n' adds one, and '\r' is ignored. At most 2048 bytes are read.
				int iEols = 1;
				while ((iLength < 2048) && (iEols < 2)) {
					int iByte = is.read();
					if (iByte < 0) {
						return null;
					}
					len = iByte;
					data.append((char) len);
					iLength++;
					if (len == '\r') {
						// skip
					} else if (len == '\n') {
						iEols++;
					} else if (len == 0) {
						// treat nul like an end of line
						iEols++;
					} else {
						iEols = 0;
					}
				}

				String strResponseHeaders = data.toString();

				output._responseHeaders = createRtspHeaders();
				{
					// Lines without a colon, or starting with one, are ignored. Keys are
					// uppercased and values trimmed, so "CSeq: 3" becomes ("CSEQ", "3").
					String[] arrHeaders = strResponseHeaders.split("\r?\n");
					for (String strHeader : arrHeaders) {
						int iStart = strHeader.indexOf(":");
						if (iStart > 0) {
							String key = strHeader.substring(0, iStart).toUpperCase();
							String value = strHeader.substring(iStart + 1).trim();
							Tuple <String, String> header = new Tuple <String, String>(key, value);
							output._responseHeaders.add(header);
						}
					}
				}

				output._strContent = null;
				// A Content-Length of 0 gives "", a positive value reads that many bytes as text,
				// and a missing or invalid value leaves the content null.
				Tuple <String, String> headerContentLength = getFirstHeader(output._responseHeaders, "CONTENT-LENGTH");
				if (headerContentLength != null) {
					int iLength2 = StringUtils.toint(headerContentLength.get2(), -1);
					if (iLength2 == 0) {
						output._strContent = "";
					} else if (iLength2 > 0) {
						output._strContent = ResourceUtils.readAsStringFromInputStream(is, iLength2, iLength2);
					}
				}

				return output;
			}
			return null;
		}
	}

	// parses an sdp description into session attributes and media streams
	public static class SdpResponse
	{
		/**
		 * One media section: the fields of its m= line plus the a= lines that follow it. The index
		 * counts m= lines from 0.
		 */
		public static class Stream
		{
			int								_iStreamIndex;
			String							_strFieldM;
			boolean							_bAudio;
			boolean							_bVideo;
			int								_iDataPort;
			String							_strDataFormat;
			int								_iPayloadType;
			ArrayList <Tuple <String, String>>	_attributes;

			public Stream(int iStreamIndex)
			{
				_iStreamIndex = iStreamIndex;
				_attributes = new ArrayList <Tuple <String, String>>();
			}

			public boolean isAudio()
			{
				return _bAudio;
			}

			public boolean isVideo()
			{
				return _bVideo;
			}

			public int getPayloadType()
			{
				return _iPayloadType;
			}

			public ArrayList <Tuple <String, String>> getAttributes()
			{
				return _attributes;
			}

			public String getFirstAttribute(String strName)
			{
				String output = null;
				Tuple <String, String> tuple = getFirstHeader(_attributes, strName.toUpperCase());
				if (tuple != null) {
					output = tuple.get2();
				}
				return output;
			}

			public Stream addAttribute(String strName, String strValue)
			{
				// Names are uppercased on insert, matching the uppercasing done in
				// getFirstAttribute.
				Tuple <String, String> tuple = new Tuple <String, String>(strName.toUpperCase(), strValue);
				_attributes.add(tuple);
				return this;
			}
		}

		ArrayList <Stream>					_streams;
		ArrayList <Tuple <String, String>>	_attributes;

		public SdpResponse()
		{
			_attributes = new ArrayList <Tuple <String, String>>();
			_streams = new ArrayList <Stream>();
		}
		
		public String getFirstAttribute(String strName)
		{
			String output = null;
			Tuple <String, String> tuple = getFirstHeader(_attributes, strName.toUpperCase());
			if (tuple != null) {
				output = tuple.get2();
			}
			return output;
		}

		public ArrayList <Stream> getStreams()
		{
			return _streams;
		}

		/**
		 * Returns the position of the first stream of either requested kind, or -1. For example,
		 * with audio then video and only bVideo set, the result is 1.
		 */
		public int getFirstStreamIndex(boolean bAudio, boolean bVideo)
		{
			int output = -1;
			int i = 0;
			for (Stream stream : _streams) {
				if ((bAudio && stream._bAudio) || (bVideo && stream._bVideo)) {
					output = i;
					break;
				}
				i++;
			}
			return output;
		}

		/**
		 * Splits the text into lines. Each m= line starts a new stream. a= lines before the first
		 * m= become session attributes; later ones go to the most recent stream. All other lines
		 * are ignored. "m=video 0 RTP/AVP 96" gives video, port 0, format RTP/AVP and payload type
		 * 96. An m= line with fewer than three spaces makes substring throw.
		 */
		public static SdpResponse parseSdp(String strSdp)
		{
			SdpResponse output = new SdpResponse();
			int iStreamCurr = -1;
			Stream streamCurr = null;
			String[] arrFields = strSdp.split("\r?\n");
			for (String strField : arrFields) {
				if (strField.startsWith("m=")) {
					// media line, eg m=video 0 RTP/AVP 96
					iStreamCurr++;
					streamCurr = new Stream(iStreamCurr);
					int iStart = 2;
					streamCurr._strFieldM = strField.substring(iStart);

					int iEnd = strField.indexOf(" ", iStart);
					String strType = strField.substring(iStart, iEnd).toUpperCase();
					streamCurr._bAudio = StringUtils.equals("AUDIO", strType);
					streamCurr._bVideo = StringUtils.equals("VIDEO", strType);
					iStart = iEnd + 1;

					iEnd = strField.indexOf(" ", iStart);
					String strPort = strField.substring(iStart, iEnd);
					streamCurr._iDataPort = StringUtils.toint(strPort, -1);
					iStart = iEnd + 1;

					iEnd = strField.indexOf(" ", iStart);
					streamCurr._strDataFormat = strField.substring(iStart, iEnd);
					iStart = iEnd + 1;

					iEnd = strField.indexOf(" ", iStart);
					String strPayloadType;
					// Only the first listed payload type is kept, so "96 97" gives 96. When no
					// space follows, the rest of the line is taken.
					if (iEnd > 0) {
						strPayloadType = strField.substring(iStart, iEnd);
					} else {
						strPayloadType = strField.substring(iStart).trim();
					}
					streamCurr._iPayloadType = StringUtils.toint(strPayloadType, -1);

					output._streams.add(streamCurr);
				} else if (strField.startsWith("a=")) {
					String strAttribute = strField.substring(2);

					String strKey = null;
					String strValue = null;
					// Attributes without a colon, such as a bare flag, have no key and are
					// dropped. "a=rtpmap:96 H264/90000" gives key RTPMAP and value "96
					// H264/90000", while "a=control:" gives an empty value.
					int iColon = strAttribute.indexOf(":");
					if (iColon > 0) {
						strKey = strAttribute.substring(0, iColon);
						strValue = "";
						if (iColon + 1 < strAttribute.length()) {
							strValue = strAttribute.substring(iColon + 1);
						}
					}

					if (!StringUtils.isEmpty(strKey) && (strValue != null)) {
						if (streamCurr != null) {
							streamCurr.addAttribute(strKey, strValue);
						} else {
							Tuple <String, String> tuple = new Tuple <String, String>(strKey.toUpperCase(), strValue);
							output._attributes.add(tuple);
						}
					}
				}
			}
			return output;
		}
	}

	/**
	 * Shared by the requests of one session: the next CSeq, starting at 1, and the session id
	 * attached to each request once set.
	 */
	public static class RtspState
	{
		int		_iCSeq;
		String	_strSessionId;

		public RtspState()
		{
			_iCSeq = 1;
		}

		public void setSessionId(String strValue)
		{
			_strSessionId = strValue;
		}

		public String getSessionId()
		{
			return _strSessionId;
		}
	}

	public static class RtspRequest
	{
		String							_strVersion;
		String							_strRequestLine;
		ArrayList <Tuple <String, String>>	_requestHeaders;

		/**
		 * Builds a request line of the form "<type> <uri> RTSP/1.0".
		 */
		public RtspRequest(String strRequestType, String strUri)
		{
			_strVersion = "1.0";

			_strRequestLine = strRequestType + " " + strUri + " RTSP/" + _strVersion;
			_requestHeaders = createRtspHeaders();
		}

		public ArrayList <Tuple <String, String>> getRequestHeaders()
		{
			return _requestHeaders;
		}

		public RtspRequest addRequestHeader(String strName, String strValue)
		{
			RtspUtils.addRequestHeader(_requestHeaders, strName, strValue);
			return this;
		}

		/**
		 * The given tuple objects are appended directly rather than recreated, so both lists share
		 * them.
		 */
		public RtspRequest addRequestHeaders(ArrayList <Tuple <String, String>> headers)
		{
			if (headers == null) {
				return this;
			}
			for (Tuple <String, String> each : headers) {
				_requestHeaders.add(each);
			}
			return this;
		}

		/**
		 * Inserts Session and then CSeq at index 0, so CSeq is written first. Both are added to
		 * _requestHeaders itself, so serializing the same request again reuses its CSeq without
		 * advancing the counter. With a fresh state, the request gets "CSeq: 1" and the counter
		 * moves to 2.
		 */
		public String getRequestAsString(RtspState rtspState)
		{
			if (rtspState.getSessionId() != null) {
				Tuple <String, String> tuple = getFirstHeader(_requestHeaders, HEADER_SESSION);
				if (tuple == null) {
					tuple = new Tuple <String, String>(HEADER_SESSION, rtspState.getSessionId());
					_requestHeaders.add(0, tuple);
				}
			}

			Tuple <String, String> tuple = getFirstHeader(_requestHeaders, HEADER_CSEQ);
			if (tuple == null) {
				int iCSeq = rtspState._iCSeq++;
				tuple = new Tuple <String, String>(HEADER_CSEQ, Integer.toString(iCSeq));
				_requestHeaders.add(0, tuple);
			}

			StringBuilder buf = new StringBuilder();
			buf.append(_strRequestLine).append("\r\n");
			for (Tuple <String, String> each : _requestHeaders) {
				buf.append(each.get() + ": " + each.get2() + "\r\n");
			}
			buf.append("\r\n");

			return buf.toString();
		}

		public void sendRequest(RtspState rtspState, OutputStream os) throws IOException
		{
			String strRequest = getRequestAsString(rtspState);
			// String.getBytes() with no argument encodes with the platform default charset.
			os.write(strRequest.getBytes());
		}
	}

	/**
	 * Decodes the 12-byte fixed RTP header, the CSRC list and an optional extension. Its byte
	 * arrays are reused across reads, so one instance serves one stream at a time.
	 */
	public static class RtpHeader
	{
		public byte				_version;
		public boolean			_padding;
		public boolean			_extension;
		public boolean			_marker;

		// 16 bits of sequence following
		public int				_sequenceNumber;
		public int				_contributingSourceIdCount;
		public int				_extensionProfileId;
		public int				_extensionDataCount;
		public byte[]			_contributingSourceIdBytes;
		public byte[]			_extensionDataBytes;

		public byte				_payloadType;
		public int				_timestamp;
		public int				_sourceId;

		public byte[]			_rawExtensionHeader;
		public byte[]			_rawRtpHeader;

		public RtpHeader()
		{
		}

		/**
		 * Returns the header bytes consumed, or -1 on a short read or a version other than 2. A
		 * first byte of 0x80 means version 2 with no CSRCs or extension, giving 12. With 0x90, the
		 * extension adds 4 + 4 × count.
		 */
		public int readHeader(InputStream is) throws IOException
		{
			int iTotRead = 0;

			if (_rawRtpHeader == null) {
				_rawRtpHeader = new byte[12];
			}

			int iRead = ResourceUtils.readIntoBuffer(is, _rawRtpHeader, 0, 12);
			if (iRead != 12) {
				return -1; // failed to read rtp header
			}
			iTotRead += iRead;

			byte b = _rawRtpHeader[0];
			_version = (byte) ((b >> 6) & 0x03);
			if (_version != 2) {
				return -1; // unknown rtp version
			}
			_padding = (((b >> 5) & 0x01) > 0);
			_extension = (((b >> 4) & 0x01) > 0);
			// The count occupies 4 bits, so up to 15 CSRC entries (60 bytes) follow the fixed
			// header.
			_contributingSourceIdCount = (byte) (b & 0x0F);

			b = _rawRtpHeader[1];
			_marker = (((b >> 7) & 0x01) > 0);
			_payloadType = (byte) (b & 0x7F);

			// 2nd 2 bytes are sequence number
			_sequenceNumber = ((int) (_rawRtpHeader[2] & 0xFF) << 8) | (int) (_rawRtpHeader[3] & 0xFF);
			// Timestamp and source id are unsigned 32-bit fields held in an int, so values above
			// 0x7FFFFFFF read as negative.
			_timestamp = ((int) (_rawRtpHeader[4] & 0xFF) << 24) | ((int) (_rawRtpHeader[5] & 0xFF) << 16)
					| ((int) (_rawRtpHeader[6] & 0xFF) << 8) | (int) (_rawRtpHeader[7] & 0xFF);
			_sourceId = ((int) (_rawRtpHeader[8] & 0xFF) << 24) | ((int) (_rawRtpHeader[9] & 0xFF) << 16)
					| ((int) (_rawRtpHeader[10] & 0xFF) << 8) | (int) (_rawRtpHeader[11] & 0xFF);

			if (_contributingSourceIdCount > 0) {
				int iLength = _contributingSourceIdCount * 4;
				// Buffers grow only when too small and may be longer than the current data, so the
				// counts, not the array lengths, give the valid size.
				if ((_contributingSourceIdBytes == null) || (_contributingSourceIdBytes.length < iLength)) {
					_contributingSourceIdBytes = new byte[iLength];
				}
				iRead = ResourceUtils.readIntoBuffer(is, _contributingSourceIdBytes, 0, iLength);
				if (iRead != iLength) {
					return -1; // failed to read contributing sources
				}
				iTotRead += iRead;
			}

			if (!_extension) {
				_extensionProfileId = 0;
				_extensionDataCount = 0;
				return iTotRead;
			}

			if (_rawExtensionHeader == null) {
				_rawExtensionHeader = new byte[4];
			}
			iRead = ResourceUtils.readIntoBuffer(is, _rawExtensionHeader, 0, 4);
			if (iRead != 4) {
				return -1;
			}
			iTotRead += iRead;

			_extensionProfileId = ((int) (_rawExtensionHeader[0] & 0xFF) << 8) | (int) (_rawExtensionHeader[1] & 0xFF);
			_extensionDataCount = ((int) (_rawExtensionHeader[2] & 0xFF) << 8) | (int) (_rawExtensionHeader[3] & 0xFF);

			// The extension length is in 32-bit words, so a count of 2 means 8 bytes.
			int iLength = _extensionDataCount * 4;
			if ((_extensionDataBytes == null) || (_extensionDataBytes.length < iLength)) {
				_extensionDataBytes = new byte[iLength];
			}
			iRead = ResourceUtils.readIntoBuffer(is, _extensionDataBytes, 0, iLength);
			if (iRead != iLength) {
				return -1;
			}
			iTotRead += iRead;

			return iTotRead;
		}

		/**
		 * Reads a header and then a payload whose size is stored as four little-endian bytes at
		 * the given offset in the extension data; bytes 00 04 00 00 give 1024. Returns the payload
		 * count, -1 if the header failed, -9 without extension data, or -10 if buf is too small.
		 */
		public int readHeaderAndPayload(InputStream is, int payloadSizeOffsetInExtension, byte[] buf, int iOffset) throws IOException
		{
			int output = -1;
			int iRead = readHeader(is);
			if (iRead > 0) {
				if (_extension && (_extensionDataCount != 0)) {
					// little endian payload size stored in the extension data
					int payloadSize = ((int) (_extensionDataBytes[payloadSizeOffsetInExtension + 3] & 0xFF) << 24) |
							((int) (_extensionDataBytes[payloadSizeOffsetInExtension + 2] & 0xFF) << 16) |
							((int) (_extensionDataBytes[payloadSizeOffsetInExtension + 1] & 0xFF) << 8) |
							(int) (_extensionDataBytes[payloadSizeOffsetInExtension + 0] & 0xFF);

					if ((iOffset + payloadSize) > buf.length) {
						return -10; // provided buffer too small
					}
					output = ResourceUtils.readIntoBuffer(is, buf, iOffset, payloadSize);
				} else {
					output = -9; // protocol error - no extension or data
				}
			}
			return output;
		}

		/**
		 * Reads packets until one has the marker bit. The first packet's type becomes the filter.
		 * A mismatched payload has already been written at iOffset, but the offset is not
		 * advanced, so the next packet overwrites it. A negative result from a read is returned as
		 * is.
		 */
		public int readPayloadsUntilMarker(InputStream is, int payloadSizeOffsetInExtension, byte[] buf, int iOffset) throws IOException
		{
			int iTotRead = 0;
			byte payloadType = 0;
			while (!Thread.currentThread().isInterrupted()) {
				int iRead = readHeaderAndPayload(is, payloadSizeOffsetInExtension, buf, iOffset);
				if (iRead < 0) {
					iTotRead = iRead;
					break;
				}

				if (payloadType == 0) {
					payloadType = _payloadType;
				} else if (payloadType != _payloadType) {
					// ignore payloads that don't match the first one we
					// encountered
					continue;
				}

				iOffset += iRead;
				iTotRead += iRead;
				if (_marker) {
					break;
				}
			}
			return iTotRead;
		}

		/**
		 * Filters on the given type instead of the first one seen. Any read failure returns -1 and
		 * drops the count accumulated so far.
		 */
		public int readPayloadsUntilMarker(InputStream is, byte payloadType, int payloadSizeOffsetInExtension, byte[] buf, int iOffset)
				throws IOException
		{
			int iTotRead = 0;
			while (!Thread.currentThread().isInterrupted()) {
				int iRead = readHeaderAndPayload(is, payloadSizeOffsetInExtension, buf, iOffset);
				if (iRead < 0) {
					iTotRead = -1;
					break;
				}

				if (_payloadType != payloadType) {
					// ignore payloads that don't match the requested type
					continue;
				}

				iOffset += iRead;
				iTotRead += iRead;
				if (_marker) {
					break;
				}
			}
			return iTotRead;
		}
	}

	/**
	 * Only VIDEO_H264 gets NAL unit handling in getRtspOverTcpRtpPacketVideo; the other values
	 * concatenate payloads until the marker bit.
	 */
	public enum VIDEO_FORMAT
	{
		VIDEO_JPEG, VIDEO_H264, VIDEO_MPEG4,
	}

}
