/*
 * Reads audio blocks out of a multipart stream and keeps reusable static buffers for microphone
 * and recording data. getNextBoundaryBlock finds a header ending in "gth:", parses its decimal
 * length, skips to the blank line and reads that many bytes. The other readers first skip to a
 * blank line and then read a fixed size, fixed-size chunks until "--", or bytes up to an ending
 * sequence. Returned buffers are shared and overwritten by the next request for the same buffer.
 * subsamplePcmStereoToMono shrinks 16-bit stereo PCM in place.
 */
package com.obmetra.webcamdrivers.cameras;

import com.obmetra.common.Ptr;
import com.obmetra.webcamdrivers.ResourceUtils;

import java.io.IOException;
import java.io.InputStream;

public class AudioUtils
{
	
	/**
	 * Each buffer grows only when a larger length is asked for and is never shrunk, so a returned
	 * array can be longer than requested and keeps old contents.
	 */
	static byte _micInBuf[] = null;
	static short _micOutBuf[] = null;
	static short _recInBuf[] = null;
	static byte _recOutBuf[] = null;

	
	public static byte[] getMicrophoneInputBuffer(int iLen)
	{
		if (_micInBuf == null || _micInBuf.length < iLen)
			_micInBuf = new byte [iLen];
		return _micInBuf;
	}

	public static short[] getMicrophoneOutputBuffer(int iLen)
	{
		if (_micOutBuf == null || _micOutBuf.length < iLen)
			_micOutBuf = new short [iLen];
		return _micOutBuf;
	}

	
	/**
	 * Matching of "gth:" is case-sensitive, so it finds "Content-Length:". When bufHeader is
	 * given, every consumed header byte is appended to it. It returns null on end of stream at any
	 * stage; otherwise it returns the shared microphone input buffer, and resultLength holds the
	 * count of valid bytes.
	 */
	public static byte[] getNextBoundaryBlock(InputStream inputStream, int iSkipBytes, Ptr<Integer> resultLength, StringBuilder bufHeader)
	throws IOException
	{
		int i, iLen, iDigit, iMatch;
		byte buf[], b1, b2, b3;

		iMatch = 0;
		resultLength.set(0);
		while((i = inputStream.read()) >= 0)
		{
			if (bufHeader != null)
				bufHeader.append((char)i);
			if (iMatch == 0)
			{
				if (i == 'g')
					iMatch = 1;
			}
			else if (iMatch == 1)
			{
				if (i == 't')
					iMatch = 2;
				else
					iMatch = 0;
			}
			else if (iMatch == 2)
			{
				if (i == 'h')
					iMatch = 3;
				else
					iMatch = 0;
			}
			else if (iMatch == 3)
			{
				if (i == ':')
					break;
				else
					iMatch = 0;
			}
		}


		if (i >= 0)
		{
			i = inputStream.read();
			iLen = 0;
			// Spaces are skipped and digits accumulated until another character arrives. Example:
			// ": 320\r\n" gives iLen 320 and leaves i at '\r'.
			for (;;)
			{
				if (i == ' ')
				{
					if (bufHeader != null)
						bufHeader.append((char)i);
					i = inputStream.read();
				}
				else
				{
					if (i >= '0' && i <= '9')
					{
						iDigit = i - '0';
						iLen = iLen * 10 + iDigit;
						if (bufHeader != null)
							bufHeader.append((char)i);
						i = inputStream.read();
					}
					else
					{
						break;
					}
				}
			}
			
			if (i < 0)
				return null;
			
			// The reported length excludes the skipped bytes: a length of 320 with iSkipBytes 4
			// gives 316.
			iLen -= iSkipBytes;		
			
			resultLength.set(iLen);
			
			// A four-byte window slides until it holds CR LF CR LF. It starts with the character
			// that ended the number, so "320\r\n\r\n" matches at once.
			b1 = (byte)i;
			b2 = (byte)inputStream.read();
			b3 = (byte)inputStream.read();
			i = inputStream.read();
			while (b1 != '\r' || b2 != '\n' || b3 != '\r' || (byte)i != '\n')
			{
				if (i < 0)
					return null;
				b1 = b2;
				b2 = b3;
				b3 = (byte)i;
				if (bufHeader != null)
					bufHeader.append((char)i);
				i = inputStream.read();
			}
			
			
			// skip the requested leading bytes of the block
			while (iSkipBytes > 0)
			{
				// With a header buffer, bytes are read one at a time so they can be appended.
				// Otherwise skip() is used, and a zero result falls back to a single read to tell
				// a stalled stream from its end.
				if (bufHeader != null)
				{
					if ((i = inputStream.read()) >= 0)
					{
						bufHeader.append((char)i);
						i = 1;
					}
				}
				else
				{
					i = (int)inputStream.skip(iSkipBytes);
					if (i == 0 && (i = inputStream.read()) >= 0)
						i = 1;
				}
				
				if (i < 0)
					return null;
				
				iSkipBytes -= i;
			}
			
			
			// The buffer may be longer than iLen; only resultLength bytes belong to this block.
			buf = getMicrophoneInputBuffer(iLen);
			int iBytesRead = 0;
			
			while (iLen > 0)
			{
				if ((i = ResourceUtils.readIntoBuffer(inputStream, buf, iBytesRead, iLen)) < 0)
					return null;
				iBytesRead += i;
				iLen -= i;				
			}
			return buf;
		}
		else
		{
			return null;
		}
	}	
	
	public static byte[] getNextBoundaryBlock(InputStream inputStream, Ptr<Integer> resultLength)
	throws IOException
	{
		return getNextBoundaryBlock(inputStream, 0, resultLength, null);
	}

	
	/**
	 * Headers end at two '\n' with only '\r' between them, so "X: y\r\n\r\n" matches. It returns 0
	 * on end of stream before or inside the block, otherwise iLen.
	 */
	public static int getNextBoundaryBlockFixedLength(InputStream inputStream, byte fixedSizeBuf[], int iLen)
	throws IOException
	{
		int i, iRead;
		int iMatch = 0;
		
		while (true)
		{
			if ((i = inputStream.read()) < 0)
				return 0;
			
			if (i == '\r')
				continue;
			
			if (i == '\n')
			{
				if (++iMatch == 2)
					break;
			}
			else
			{
				iMatch = 0;
			}
		}
		
		if (iMatch >= 2)
		{
			iRead = 0;
			while (iLen > 0)
			{
				if ((i = ResourceUtils.readIntoBuffer(inputStream, fixedSizeBuf, iRead, iLen)) < 0)
					return 0;
				iRead += i;
				iLen -= i;
			}
		}
		else
		{
			iRead = 0;
		}
		
		return iRead;
	}
	
	
	/**
	 * Reads chunks of fixedSizeBufLen bytes, and after each one reads two more bytes. If those are
	 * "--", the closing boundary has started; otherwise they begin the next chunk. Example with
	 * 160: 2 bytes, then 158, then two peeked bytes that are not "--", then 158 more. fixedSizeBuf
	 * must hold every chunk, since iRead keeps growing.
	 */
	public static int getNextBoundaryBlockFixedMultipleLength(InputStream inputStream, byte fixedSizeBuf[], int fixedSizeBufLen)
	throws IOException
	{
		int i, iRead, iRemaining;
		int iMatch = 0;
		int b1, b2;
		
		while (true)
		{
			if ((i = inputStream.read()) < 0)
				return 0;
			
			if (i == '\r')
				continue;
			
			if (i == '\n')
			{
				if (++iMatch == 2)
					break;
			}
			else
			{
				iMatch = 0;
			}
		}
		
		if (iMatch >= 2)
		{
			b1 = inputStream.read();
			b2 = inputStream.read();
			
			// A block that starts with "--" is the closing boundary, so nothing is returned.
			if (b1 < 0 || b2 < 0 || (b1 == '-' && b2 == '-'))
				return 0;
			
			fixedSizeBuf[0] = (byte)b1;
			fixedSizeBuf[1] = (byte)b2;
			iRead = 2;
			iRemaining = fixedSizeBufLen - iRead;
			while (true)
			{
				while (iRemaining > 0)
				{
					if ((i = ResourceUtils.readIntoBuffer(inputStream, fixedSizeBuf, iRead, iRemaining)) < 0)
						return 0;
					iRead += i;
					iRemaining -= i;
				}
				
				// have to read two bytes to check for end boundary header
				b1 = inputStream.read();
				b2 = inputStream.read();
				
				// End of stream here returns the chunks already read, unlike the earlier failures,
				// which return 0.
				if (b1 < 0 || b2 < 0 || (b1 == '-' && b2 == '-'))
					break;
				
				fixedSizeBuf[iRead++] = (byte)b1;
				fixedSizeBuf[iRead++] = (byte)b2;
				iRemaining = fixedSizeBufLen - 2;
			}
		}
		else
		{
			iRead = 0;
		}
		
		return iRead;
	}
	
	
	/**
	 * Collects bytes until endingSequence has been seen. It returns the count before the sequence;
	 * the sequence's bytes stay in the buffer after that count. Example: 10 data bytes followed by
	 * a 4-byte sequence fill 14 bytes and return 10.
	 */
	public static int getNextBoundaryBlockNoLength(InputStream inputStream, byte fixedSizeBuf[], int fixedSizeBufLen, byte endingSequence[])
	throws IOException
	{
		int i;
		int iMatch = 0;
		
		while (true)
		{
			if ((i = inputStream.read()) < 0)
				return 0;
			
			if (i == '\r')
				continue;
			
			if (i == '\n')
			{
				if (++iMatch == 2)
					break;
			}
			else
			{
				iMatch = 0;
			}
		}
		
		if (iMatch >= 2)
		{
			iMatch = 0;
			int iRead = 0;
			while (true)
			{
				// end of stream or a full buffer before the ending sequence means no block
				if ((i = inputStream.read()) < 0 || iRead >= fixedSizeBufLen)
					return 0;
				
				fixedSizeBuf[iRead++] = (byte)i;
				
				if ((byte)i == endingSequence[iMatch])
				{
					if (++iMatch == endingSequence.length)
						return iRead - endingSequence.length;
				}
				else
				{
					// On a mismatch, the match restarts from the longest prefix that still ends
					// the buffer, so a sequence starting inside a failed partial match is not
					// missed.
					iMatch = matchedPrefix(fixedSizeBuf, iRead, endingSequence, iMatch);
				}
			}
		}
		else
		{
			return 0;
		}
	}
	
	
	// length of the longest prefix of seq (at most iMax) that ends the buffer at iEnd
	private static int matchedPrefix(byte buf[], int iEnd, byte seq[], int iMax)
	{
		// Lengths are tried from longest to shortest, so the first hit is the longest. Example:
		// sequence "aab" with input "aaa" after a 2-byte match checks "aa" against "aa" and
		// returns 2.
		for (int k = Math.min(iMax, iEnd); k > 0; k--)
		{
			int j = 0;
			while (j < k && buf[iEnd - k + j] == seq[j])
				j++;
			if (j == k)
				return k;
		}
		return 0;
	}
	
	/**
	 * Same growth rule as the microphone buffers.
	 */
	public static short[] getRecordInputBuffer(int iLen)
	{
		if (_recInBuf == null || _recInBuf.length < iLen)
			_recInBuf = new short [iLen];
		return _recInBuf;
	}

	public static byte[] getRecordOutputBuffer(int iLen)
	{
		if (_recOutBuf == null || _recOutBuf.length < iLen)
			_recOutBuf = new byte [iLen];
		return _recOutBuf;
	}

	/**
	 * converts 16-bit stereo PCM to mono in place by keeping the first channel of every frame
	 * @return mono byte length
	 */
	public static int subsamplePcmStereoToMono(byte buf[], int iOffset, int iLen)
	{
		int i, j, k;
		
		// Each 4-byte frame copies its first two bytes to j and skips the next two. The read index
		// k stays ahead of j, so working in place does not overwrite unread data. Example: iLen 8
		// moves bytes 0,1,4,5 to positions 0 to 3 and returns 4.
		k = iOffset;
		j = iOffset;
		for (i = 0 ; i < iLen / 2 / 2 ; i++)
		{
			buf[j++] = buf[k++];
			buf[j++] = buf[k++];
			
			k += 2;
		}
		
		return iLen / 2;											
	}
	
	
}
