/*
 * Scans an H.264 byte stream from an InputStream for a still-image fragment and copies it to an
 * OutputStream, and manages a temp directory and a pool of reusable file names for such output.
 * Each overload runs the same byte state machine: it counts zero bytes to spot a start code, skips
 * ahead through nonzero runs, waits for a start header (SPS type by default, or a byte the caller
 * gives), then copies until a start code whose next byte passes the 0x1b mask test, and finishes
 * with NAL_END. Two overloads also leave marked byte runs out of the copy. If an exception ends a
 * copy and a one-byte probe write also fails with IOException, the shared temp directory is
 * switched, which clears the name pool.
 */
package com.obmetra.h264;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.obmetra.webcamdrivers.ResourceUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.ConcurrentLinkedQueue;

public class H264Utils
{
    private static final String TAG = H264Utils.class.getSimpleName();

    // start code followed by a zero byte, appended after the extracted fragment
    public static final byte[] NAL_END = {0, 0, 0, 1, 0};

	public static boolean g_bUseNewerQseeCode = false;

	/**
	 * Searches at most 10000 bytes for the start header, and iStartNalByte 0 selects the SPS test.
	 */
	public static boolean readAndWriteH264StillFragment(InputStream is, OutputStream os)
	{
		return readAndWriteH264StillFragment(is, os, 10000, 0);
	}
		
	/**
	 * Returns true only after the end start code is seen and NAL_END is written. It returns false
	 * at end of stream, on any exception, after more than 15 seconds of search, or once the search
	 * passes iMaxBytesBeforeStart (checked only when that value is positive). The byte and time
	 * limits apply only to the search for the start header. iFound counts the zeros seen and is
	 * kept across reads, so a start code split between two reads still matches.
	 */
	public static boolean readAndWriteH264StillFragment(InputStream is, OutputStream os, int iMaxBytesBeforeStart, int iStartNalByte)
	{
		byte[] buf = ResourceUtils.getReadBuf();
		int iFound = 0;
		int b;
		int i;
		int iLeft;
		int iRead;
		int iTotalSkipped = 0;
		int iLoop = 0;
		long lLoopMillis = System.currentTimeMillis();
		
		try
		{
			for (;;)
			{
				// iLeft counts the bytes from i to the end of this read, including buf[i]; every
				// look-ahead below is guarded by it.
				iLeft = iRead = is.read(buf);
				if (iRead < 0)
					return false;

				for (i=0; i<iRead; i++, iLeft--)
				{
					b = buf[i];
					switch (iFound)
					{
						case 0:
							if (b == 0)
								iFound = 1;
							else
							{
								// A start code cannot begin inside a run of nonzero bytes, so up
								// to three more nonzero bytes are skipped in one step. The check
								// iLeft > 3 keeps buf[i+3] inside this read.
								if (iLeft > 3 && buf[i+1] != 0)
								{
									i++;
									iLeft--;
									
									if (buf[i+1] != 0)
									{
										i++;
										iLeft--;
										
										if (buf[i+1] != 0)
										{
											i++;
											iLeft--;
										}
									}
								}
							}
							break;
							
						case 1:
							if (b == 0)
								iFound = 2;
							else
								iFound = 0;
							break;
							
						case 2:
							if (b == 0)
								iFound = 3;
							else
								iFound = 0;
							break;
							
						case 3:
							// In state 3 the current byte is the 01 of a start code, and the
							// header is tested one byte ahead. When the 01 is the last byte of a
							// read, the iLeft > 1 test fails and the state resets. With
							// iStartNalByte 0, a header of 0x67 gives 0x67 & 0x1f = 7 and matches.
							if (b == 1 && iLeft > 1 && (iStartNalByte == 0 && (buf[i+1] & 0x1f) == 0x07 || (iStartNalByte != 0 && buf[i+1] == iStartNalByte))) // type = sps or specified by caller
							{
								// got what we're looking for
								
								os.write(0);
								os.write(0);
								os.write(0);
								// Copying starts at the 01 byte itself, so with the three zeros
								// above, the output opens with 00 00 00 01, then the header, then
								// the rest of this read.
								os.write(buf, i, iRead-i);
								
								// At least 6*1024 more bytes are copied without scanning, so an
								// end code inside them is not seen. iFound serves as the countdown
								// here and may end negative; it is reset to 0 before the end
								// search.
								iFound = 6*1024;
								while (iFound > 0)
								{
									iRead = is.read(buf);
									if (iRead < 0)
										return false;
									os.write(buf, 0, iRead);
									
									iFound -= iRead;
								}
								
								iFound = 0;
								for (;;)
								{
									iLeft = iRead = is.read(buf);
									if (iRead < 0)
										return false;

									for (i=0; i<iRead; i++, iLeft--)
									{
										b = buf[i];
										switch (iFound)
										{
											case 0:
												if (b == 0)
													iFound = 1;
												else
												{
													if (iLeft > 3 && buf[i+1] != 0)
													{
														i++;
														iLeft--;
														
														if (buf[i+1] != 0)
														{
															i++;
															iLeft--;
															
															if (buf[i+1] != 0)
															{
																i++;
																iLeft--;
															}
														}
													}
												}
												break;
												
											case 1:
												if (b == 0)
													iFound = 2;
												else
													iFound = 0;
												break;
												
											case 2:
												if (b == 0)
													iFound = 3;
												else
													iFound = 0;
												break;
												
											case 3:
												// Extra zeros keep state 3, so a longer zero run
												// before the 01 still counts as a start code.
												if (b == 1)
													iFound = 4;
												else if (b != 0)
													iFound = 0;
												break;
												
											case 4:
												// The mask is applied to the byte after the start
												// code: 0x65 & 0x1b = 0x01 ends the copy, while 0x67
												// & 0x1b = 0x03 does not.
												if ((b & 0x1b) == 1) // start code 0001 followed by type = end of sequence low nibble
												{
													// yes! done!
													
													i -= 3;
													// After i -= 3, the 00 00 01 in front of the header
													// is left out: a header at index 100 writes indices
													// 0 to 96. Start-code bytes that arrived in an
													// earlier read were already written.
													if (i > 0)
														os.write(buf, 0, i);
													
		                                            os.write(NAL_END);
													return true;
												}
												else
												{
													iFound = 0;
												}
												break;
										}
									}
									
									// This read held no end code, so all of it is copied, and the
									// next read continues in the same iFound state.
									os.write(buf, 0, iRead);
								}
							}
							else if (b != 0)
							{
								iFound = 0;
							}
							break;
					}
				}
				
				// The budget grows by whole reads, so the search can run up to one buffer past the
				// limit before it stops.
				if (iMaxBytesBeforeStart > 0)
				{
					iTotalSkipped += iRead;
					if (iTotalSkipped > iMaxBytesBeforeStart)
						return false;
				}
				
				// The clock is read only on every fifth read, so the 15-second limit is checked
				// coarsely.
				if (++iLoop % 5 == 0)
				{
					if ((System.currentTimeMillis() - lLoopMillis) > 15000)
						return false;
				}
			}
		}
		catch(Exception e)
		{
			// Any exception from reading or writing ends here, and the method returns false.
			Log.e(TAG, "readAndWriteH264StillFragment exception", e);
			
			try
			{
				// seems like this fails when the sdcard is full, so try it at least once and don't worry about errors
				// .. the reason we do this is likely to force the switchTempDirectory call below
				os.write(0);
			}
			catch (IOException e1)
			{
				// for whatever reason, the TEMP directory seems to be full and we need to switch to the other one
				
				switchTempDirectory();
			}
			catch (Exception e1)
			{
			}
		}
		
		return false;
	}
	
	/**
	 * Runs the same search, but the header is tested on the current byte in state 4 and search
	 * reads are capped at 1024 bytes. The copy is filtered: each run of iTotalBadByteCount bytes
	 * that starts with b0Bad b1Bad b2Bad (and b3Bad, unless b3Bad is -1) is left out of the
	 * output.
	 */
	public static boolean readAndWriteH264StillFragment(InputStream is, OutputStream os, int iMaxBytesBeforeStart, int iStartNalByte, byte b0Bad, byte b1Bad, byte b2Bad, byte b3Bad, int iTotalBadByteCount) 
	{
		byte[] buf = ResourceUtils.getReadBuf();
		int iReadSize = 1024;
		int iFound = 0;
		int b;
		int i;
		int iLeft;
		int iRead;
		int iTotalSkipped = 0;
		int iLoop = 0;
		long lLoopMillis = System.currentTimeMillis();
		
		try
		{
			for (;;)
			{
				iLeft = iRead = is.read(buf, 0, iReadSize);
				if (iRead < 0)
					return false;

				for (i=0; i<iRead; i++, iLeft--)
				{
					b = buf[i];
					switch (iFound)
					{
						case 0:
							if (b == 0)
								iFound = 1;
							else
							{
								if (iLeft > 3 && buf[i+1] != 0)
								{
									i++;
									iLeft--;
									
									if (buf[i+1] != 0)
									{
										i++;
										iLeft--;
										
										if (buf[i+1] != 0)
										{
											i++;
											iLeft--;
										}
									}
								}
							}
							break;
							
						case 1:
							if (b == 0)
								iFound = 2;
							else
								iFound = 0;
							break;
							
						case 2:
							if (b == 0)
								iFound = 3;
							else
								iFound = 0;
							break;
							
						case 3:
							if (b == 1)
								iFound = 4;
							else if (b != 0)
								iFound = 0;
							break;
							
						case 4:
							if (iStartNalByte == 0 && (b & 0x1f) == 0x07 || (iStartNalByte != 0 && b == iStartNalByte)) // type = sps or specified by caller
							{
								// got what we're looking for
								
								os.write(0);
								os.write(0);
								os.write(0);
								// Here buf[i] is the header itself, so the 01 of the start code
								// has to be written explicitly.
								os.write(1);

								// The rest of this read is copied unfiltered; the bad-byte filter
								// applies only to later reads.
								os.write(buf, i, iRead-i);
								
								// Holds the number of bad bytes that ran past the end of the
								// previous read and must be dropped from the start of this one.
								int iSkipAtStart = 0;
								iFound = 0;
								for (;;)
								{
									iLeft = iRead = is.read(buf);
									if (iRead < 0)
										return false;

									// iStartWrite marks the first byte of this read not yet
									// written, and it jumps past each dropped run.
									int iStartWrite = iSkipAtStart;
									i = iStartWrite;
									iLeft -= iSkipAtStart;
									iSkipAtStart = 0;
									for (; i<iRead; i++, iLeft--)
									{
										b = buf[i];
										switch (iFound)
										{
											case 0:
												// The check iLeft >= 4 keeps the look-ahead through
												// buf[i+3] inside this read.
												if (b == b0Bad && iLeft >= 4 && buf[i+1] == b1Bad && buf[i+2] == b2Bad && (b3Bad == -1 || buf[i+3] == b3Bad))
												{
                                                    os.write(buf, iStartWrite, i-iStartWrite);

													// bad bytes running past this read are skipped at the start of the next one
													if (iLeft < iTotalBadByteCount)
													    iSkipAtStart = iTotalBadByteCount - iLeft;
													
                                                    // Example: with iTotalBadByteCount 12 and a marker
                                                    // at index 1020 of a 1024-byte read, iLeft is 4, so
                                                    // 8 bytes are skipped at the start of the next read;
                                                    // i becomes 1032, and the tail write below is
                                                    // skipped.
                                                    i += iTotalBadByteCount; // iTotalBadByteCount extra bytes to skip
                                                    iLeft -= iTotalBadByteCount;
                                                    iStartWrite = i;
												}
												else if (b == 0)
													iFound = 1;
												break;
												
											case 1:
												if (b == 0)
													iFound = 2;
												else
													iFound = 0;
												break;
												
											case 2:
												if (b == 0)
													iFound = 3;
												else
													iFound = 0;
												break;
												
											case 3:
												if (b == 1)
													iFound = 4;
												else if (b != 0)
													iFound = 0;
												break;
												
											case 4:
												if ((b & 0x1b) == 1) // start code 0001 followed by type = end of sequence low nibble
												{
													// yes! done!
													
													i -= 3;
													// Writing from iStartWrite keeps any run dropped
													// earlier in this read out of the output.
													if (i > 0)
													    os.write(buf, iStartWrite, i-iStartWrite);
													
                                                    os.write(NAL_END);
													return true;
												}
												else
												{
													iFound = 0;
												}
												break;
										}
									}
									
									// The guard is needed because a dropped run can push
									// iStartWrite past the end of the read.
									if (iStartWrite < iRead)
									    os.write(buf, iStartWrite, iRead-iStartWrite);
								}
							}
							else if (b != 0)
							{
								iFound = 0;
							}
							break;
					}
				}
				
				// Unlike the first overload, the limit is checked even when iMaxBytesBeforeStart
				// is zero or less, so in that case only one non-empty read is searched.
				iTotalSkipped += iRead;
				if (iTotalSkipped > iMaxBytesBeforeStart)
					return false;
				
				if (++iLoop % 5 == 0)
				{
					if ((System.currentTimeMillis() - lLoopMillis) > 15000)
						return false;
				}
			}
		}
		catch(Exception e)
		{
			Log.e(TAG, "readAndWriteH264StillFragment exception", e);
			
			try
			{
				// seems like this fails when the sdcard is full, so try it at least once and don't worry about errors
				// .. the reason we do this is likely to force the switchTempDirectory call below
				os.write(0);
			}
			catch (IOException e1)
			{
				// for whatever reason, the TEMP directory seems to be full and we need to switch to the other one
				
				switchTempDirectory();
			}
			catch (Exception e1)
			{
			}
		}
		
		return false;
	}
	
	/**
	 * Works like the previous overload, except a dropped run has variable length: it starts at the
	 * four-byte marker b0Bad..b3Bad and ends after the four-byte marker b0BadEnd1..b3BadEnd1,
	 * found in the same read.
	 */
	public static boolean readAndWriteH264StillFragment(InputStream is, OutputStream os, int iMaxBytesBeforeStart, int iStartNalByte, byte b0Bad, byte b1Bad, byte b2Bad, byte b3Bad, byte b0BadEnd1, byte b1BadEnd1, byte b2BadEnd1, byte b3BadEnd1) 
	{
		byte[] buf = ResourceUtils.getReadBuf();
		int iReadSize = 1024;
		int iFound = 0;
		int b;
		int i;
		int iLeft;
		int iRead;
		int iTotalSkipped = 0;
		int iLoop = 0;
		long lLoopMillis = System.currentTimeMillis();
		
		try
		{
			for (;;)
			{
				iLeft = iRead = is.read(buf, 0, iReadSize);
				if (iRead < 0)
					return false;

				for (i=0; i<iRead; i++, iLeft--)
				{
					b = buf[i];
					switch (iFound)
					{
						case 0:
							if (b == 0)
								iFound = 1;
							else
							{
								if (iLeft > 3 && buf[i+1] != 0)
								{
									i++;
									iLeft--;
									
									if (buf[i+1] != 0)
									{
										i++;
										iLeft--;
										
										if (buf[i+1] != 0)
										{
											i++;
											iLeft--;
										}
									}
								}
							}
							break;
							
						case 1:
							if (b == 0)
								iFound = 2;
							else
								iFound = 0;
							break;
							
						case 2:
							if (b == 0)
								iFound = 3;
							else
								iFound = 0;
							break;
							
						case 3:
							if (b == 1)
								iFound = 4;
							else if (b != 0)
								iFound = 0;
							break;
							
						case 4:
							if (iStartNalByte == 0 && (b & 0x1f) == 0x07 || (iStartNalByte != 0 && b == iStartNalByte)) // type = sps or specified by caller
							{
								// got what we're looking for
								
								os.write(0);
								os.write(0);
								os.write(0);
								os.write(1);

								os.write(buf, i, iRead-i);
								
								iFound = 0;
								for (;;)
								{
									iLeft = iRead = is.read(buf);
									if (iRead < 0)
										return false;

									// Nothing carries over between reads here, so each read starts
									// writing at index 0.
									int iStartWrite = 0;
									i = iStartWrite;
									for (; i<iRead; i++, iLeft--)
									{
										b = buf[i];
										switch (iFound)
										{
											case 0:
												if (b == b0Bad && iLeft >= 4 && buf[i+1] == b1Bad && buf[i+2] == b2Bad && buf[i+3] == b3Bad)
												{
                                                    os.write(buf, iStartWrite, i-iStartWrite);

												    int iBadBytes;
													// The end marker is looked for from four bytes past
													// the start marker, stopping eight bytes before the
													// end of the read so the four-byte compare stays
													// inside it. If no end marker is found, iBadBytes
													// stays at iLeft-8 (or 4 when little is left). For
													// example, with 100 bytes left, 92 are dropped and
													// the last 8 are scanned normally.
													for (iBadBytes=4; iBadBytes<iLeft-4-4; iBadBytes++)
													{
														b = buf[i+iBadBytes];
														if (b == b0BadEnd1 && (buf[i+iBadBytes+1] == b1BadEnd1) && buf[i+iBadBytes+2] == b2BadEnd1 && buf[i+iBadBytes+3] == b3BadEnd1)
														{
															// Counts the end marker itself, so an end marker at
															// offset 20 gives 24 dropped bytes.
															iBadBytes += 4;
															break;
														}
													}
													
                                                    i += iBadBytes; // skip the bad bytes up to and including the end marker
                                                    iLeft -= iBadBytes;
                                                    iStartWrite = i;
												}
												else if (b == 0)
													iFound = 1;
												break;
												
											case 1:
												if (b == 0)
													iFound = 2;
												else
													iFound = 0;
												break;
												
											case 2:
												if (b == 0)
													iFound = 3;
												else
													iFound = 0;
												break;
												
											case 3:
												if (b == 1)
													iFound = 4;
												else if (b != 0)
													iFound = 0;
												break;
												
											case 4:
												if ((b & 0x1b) == 1) // start code 0001 followed by type = end of sequence low nibble
												{
													// yes! done!
													
													i -= 3;
													if (i > 0)
													    os.write(buf, iStartWrite, i-iStartWrite);
													
                                                    os.write(NAL_END);
													return true;
												}
												else
												{
													iFound = 0;
												}
												break;
										}
									}
									
									// The guard is needed because a dropped run can move
									// iStartWrite up to the end of the read.
									if (iStartWrite < iRead)
									    os.write(buf, iStartWrite, iRead-iStartWrite);
								}
							}
							else if (b != 0)
							{
								iFound = 0;
							}
							break;
					}
				}
				
				iTotalSkipped += iRead;
				if (iTotalSkipped > iMaxBytesBeforeStart)
					return false;
				
				if (++iLoop % 5 == 0)
				{
					if ((System.currentTimeMillis() - lLoopMillis) > 15000)
						return false;
				}
			}
		}
		catch(Exception e)
		{
			Log.e(TAG, "readAndWriteH264StillFragment exception", e);
			
			try
			{
				// seems like this fails when the sdcard is full, so try it at least once and don't worry about errors
				// .. the reason we do this is likely to force the switchTempDirectory call below
				os.write(0);
			}
			catch (IOException e1)
			{
				// for whatever reason, the TEMP directory seems to be full and we need to switch to the other one
				
				switchTempDirectory();
			}
			catch (Exception e1)
			{
			}
		}
		
		return false;
	}
	
    /**
     * Holds the current temp directory, which pool names are built from. initialize sets it, and
     * switchTempDirectory flips it between the two directories below.
     */
    static File _cacheBitmapDirectoryFile;
    static File _cacheBitmapDirectoryFileInternal;
    /**
     * The external-storage temp directory is kept even when initialize could not use it, which is
     * why switchTempDirectory checks that it exists.
     */
    static File _cacheBitmapDirectoryFileSdcard;
    /**
     * Holds the next suffix for image names; it only grows, so refilled names never reuse an
     * earlier suffix.
     */
    static int _cacheBitmapFilenameCount;
    
    /**
     * Runs setup again whenever the current directory is missing or not writable. The test is
     * repeated inside the class lock so concurrent callers set up only once. It prefers the temp
     * folder on external storage, creating it if needed, and falls back to the app cache directory
     * when that folder cannot be made or is not a writable directory.
     */
    public static void initialize(Context context)
    {
        if ( _cacheBitmapDirectoryFile == null || !_cacheBitmapDirectoryFile.exists() || !_cacheBitmapDirectoryFile.canWrite())
        {
            synchronized(H264Utils.class)
            {
                if ( _cacheBitmapDirectoryFile == null || !_cacheBitmapDirectoryFile.exists() || !_cacheBitmapDirectoryFile.canWrite())
                {
                	String strDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/temp";
                	_cacheBitmapDirectoryFileSdcard = _cacheBitmapDirectoryFile = new File(strDir);
                	
                    if ( _cacheBitmapDirectoryFile != null && !_cacheBitmapDirectoryFile.exists() )
                    {
                        if ( !_cacheBitmapDirectoryFile.mkdirs() )
                        	_cacheBitmapDirectoryFile = null;
                    }
                    else if (_cacheBitmapDirectoryFile != null)
                    {
                        if ( !_cacheBitmapDirectoryFile.isDirectory() || !_cacheBitmapDirectoryFile.canWrite() )
                        	_cacheBitmapDirectoryFile = null;
                    }

                    _cacheBitmapDirectoryFileInternal = context.getCacheDir();
                    if (_cacheBitmapDirectoryFile == null)
                    	_cacheBitmapDirectoryFile = _cacheBitmapDirectoryFileInternal;
                    
                    if (_cacheBitmapDirectoryFile != null)
                    {
                    	// .nomedia is the Android marker that keeps media scanners out of a
                    	// directory; a failure to create it is ignored.
                    	File fNoMedia = new File(_cacheBitmapDirectoryFile + "/.nomedia");
                    	if (!fNoMedia.exists())
                    	{
                    		try
                    		{
                    			fNoMedia.createNewFile();
                    		}
                    		catch(Exception e)
                    		{
                    		}
                    	}
                    }
                }
            }
        }
    }
    
    public static File getCacheBitmapDirectoryFile()
    {
        return _cacheBitmapDirectoryFile;
    }

    /**
     * Switches between the external and internal directories only when the target exists;
     * otherwise nothing changes. The pool is cleared because its names hold the old directory's
     * path, so the next borrow builds 10 names under the new directory with fresh suffixes.
     */
    public static void switchTempDirectory()
    {
    	synchronized(H264Utils.class)
    	{
    		if (_cacheBitmapDirectoryFile == _cacheBitmapDirectoryFileSdcard)
    		{
    			if (_cacheBitmapDirectoryFileInternal != null && _cacheBitmapDirectoryFileInternal.exists())
    			{
    				_cacheBitmapFilenames.clear();
    		        _cacheBitmapDirectoryFile = _cacheBitmapDirectoryFileInternal;
    			}
    		}
    		else if (_cacheBitmapDirectoryFile == _cacheBitmapDirectoryFileInternal)
    		{
    			if (_cacheBitmapDirectoryFileSdcard != null && _cacheBitmapDirectoryFileSdcard.exists())
    			{
    				_cacheBitmapFilenames.clear();
    		        _cacheBitmapDirectoryFile = _cacheBitmapDirectoryFileSdcard;
    			}
    		}
    	}
    }
    
    /**
     * Pool of free file names, held in a thread-safe queue and built lazily by
     * borrowTempCacheBitmapFilename.
     */
    static ConcurrentLinkedQueue<String> _cacheBitmapFilenames;
    
    /**
     * Builds image0 to image9 under the current directory on first use, then adds 10 more with the
     * next suffixes each time the pool runs dry (image10 to image19, and so on). The empty check
     * is repeated under the lock so that two threads finding an empty pool add only one batch. The
     * names are built from the directory set by initialize.
     */
    public static String borrowTempCacheBitmapFilename()
    {
        if (_cacheBitmapFilenames == null)
        {
            synchronized(H264Utils.class)
            {
                if (_cacheBitmapFilenames == null)
                {
                    _cacheBitmapFilenames = new ConcurrentLinkedQueue<String>();
                    String strFilename;
                    for (_cacheBitmapFilenameCount = 0; _cacheBitmapFilenameCount<10; _cacheBitmapFilenameCount++)
                    {
                        strFilename = _cacheBitmapDirectoryFile.getAbsolutePath() + "/image" + _cacheBitmapFilenameCount;
                        _cacheBitmapFilenames.add(strFilename);
                    }
                }
            }
        }
        
        if (_cacheBitmapFilenames.size() == 0)
        {
            synchronized(H264Utils.class)
            {
                if (_cacheBitmapFilenames.size() == 0)
                {
                    String strFilename;
                    int iStop = _cacheBitmapFilenameCount + 10;
                    for ( ; _cacheBitmapFilenameCount<iStop; _cacheBitmapFilenameCount++)
                    {
                        strFilename = _cacheBitmapDirectoryFile.getAbsolutePath() + "/image" + _cacheBitmapFilenameCount;
                        _cacheBitmapFilenames.add(strFilename);
                    }
                }
            }
        }
        
        String strFilename = _cacheBitmapFilenames.remove();
        
        return strFilename;
    }
    
    /**
     * Deletes the file before its name is reused. If the delete fails, the file is marked for
     * deletion at exit and the name leaves the pool for good. A name whose file never existed goes
     * straight back into the pool.
     */
    public static void returnTempCacheBitmapFilename(String strFilename)
    {
        boolean bAddBack = true;
        File f = new File(strFilename);
        if (f.exists())
        {
            bAddBack = f.delete();
            if (!bAddBack)
                f.deleteOnExit();
        }
        
        if (bAddBack)
            _cacheBitmapFilenames.add(strFilename);
    }}
