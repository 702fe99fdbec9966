/*
 * Fetches camera frames over HTTP, either by reading the next image from a held multipart MJPEG
 * stream or by requesting single JPEG images. getBitmap passes to getBitmapInternal, which first
 * resolves both URLs through getPaths (from a PathProvider or the overridable
 * getJpegUrl/getMjpegUrl) and then picks a mode from the resulting flags and visibility. The open
 * connection in _is and _s is kept between calls so later frames reuse it; lostFocus closes it,
 * and logout also clears the resolved URLs and headers so the next call resolves them again. JPEG
 * fetches can be serialized by a semaphore stored in the HostInfo looked up for the URL root and
 * class.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.CloseUtils;
import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.jsputils.ApacheHttpCompat.Header;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;
import com.obmetra.webcamdrivers.cameras.HostInfo;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;

public class CameraStubMjpeg extends CameraInterface.Stub
{
	/**
	 * Lets a caller supply the URLs instead of a subclass; a null return for either URL turns that
	 * mode off.
	 */
	static public interface PathProvider
	{
		public String getJpegUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible);
		public String getMjpegUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible);
	}
	
	String _strJpegUrl;	
	String _strMjpegUrl;
	PathProvider _pathProvider;
	/**
	 * Default boundary marker; each new MJPEG connection replaces it in endMarker with one taken
	 * from the response headers when they give one.
	 */
	byte[] END_MARKER = END_MARKER_BINARY;
    byte[] endMarker;
    
	/**
	 * A non-null _is means a connection is open and the next call reads from it instead of
	 * connecting again.
	 */
	InputStream _is;
	WebCamUtils.CreateSocketResponse _s;

    protected List<Header> _headers;

	// 1.0 or 1.1
	protected String _strHttpVersion = null;
	
	// use keep-alive for jpeg requests while visible
	protected boolean _bJpegUseHttp11;
	/**
	 * Raw keep-alive request text written on each reuse of a JPEG connection; resetPaths clears it
	 * so it is rebuilt for a new URL.
	 */
	protected String _strJpegUseHttp11Request;
	protected boolean _bIgnoreMjpegContentType;
	boolean _bIgnoreMjpegBoundaryContentLength;

	// null until the paths have been computed
	Boolean _bUseJpeg;
	Boolean _bUseMjpeg;

	/**
	 * When true while the JPEG URL is resolved, a per-host semaphore is installed so JPEG fetches
	 * sharing that HostInfo run one at a time.
	 */
	boolean _bSynchronizeJpegAccess;
	
	// close the mjpeg stream after the first image of a new connection
	protected boolean _bCloseMjpegIfSingleImage;

	/**
	 * Chunked MJPEG state: _bufMjpegChunked holds received but unconsumed bytes, and
	 * _iBufMjpegChunkedIndex is the count of valid bytes in it.
	 */
	boolean _bMjpegChunked;
	byte[] _bufMjpegChunked;
	int _iBufMjpegChunkedIndex;

    /**
     * When true, a hidden camera still keeps its MJPEG stream open after a frame.
     */
    protected boolean _bKeepConnectionUntilLogout;

	public CameraStubMjpeg(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword)
	{
		super(provider, strUrlRoot, strUsername, strPassword);
	}

	public void setIgnoreMjpegContentType(boolean value) 
	{
		_bIgnoreMjpegContentType = value;
	}
	public void setCloseMjpegIfSingleImage(boolean value) 
	{
		_bCloseMjpegIfSingleImage = value;
	}
	public void setIgnoreMjpegBoundaryContentLength(boolean value) 
	{
		_bIgnoreMjpegBoundaryContentLength = value;
	}
	
	/**
	 * Only the exact string "1.1" enables keep-alive JPEG requests; any other value, including
	 * null, disables them.
	 */
	public void setHttpVersion(String strHttpVersion)
	{
		_strHttpVersion = strHttpVersion;
		_bJpegUseHttp11 = "1.1".equals(strHttpVersion);
	}

	/**
	 * Returning null means no JPEG mode unless a subclass or a PathProvider supplies a URL.
	 */
	protected String getJpegUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
	{
		// augment base with action, etc.
		return null;
	}

	protected String getMjpegUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
	{
		// augment base with action, etc.
		return null;
	}

	public void setPathProvider(PathProvider pathProvider)
	{
		_pathProvider = pathProvider; 
	}
	
	/**
	 * Each URL is resolved once and cached until its flag is set back to null; a PathProvider
	 * takes precedence over the overridable methods.
	 */
	protected void getPaths(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
	{
		if (_bUseJpeg == null)
		{
			if (_pathProvider != null)
				_strJpegUrl = _pathProvider.getJpegUrl(iScreenWidth, iScreenHeight, bIsVisible);
			else
				_strJpegUrl = getJpegUrl(iScreenWidth, iScreenHeight, bIsVisible);
			_bUseJpeg = _strJpegUrl != null;
			if (_bUseJpeg && _bSynchronizeJpegAccess)
			{
				HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
				// Installing the semaphore under the HostInfo lock keeps two instances from each
				// creating their own and so both running at once.
				synchronized(hostInfo)
                {
					Semaphore hostMutex = hostInfo._hostMutex;
					if (hostMutex == null)
					{
						hostMutex = new Semaphore(1, true); // fair ordering
						hostInfo._hostMutex = hostMutex;
					}
				}
			}
		}

		if (_bUseMjpeg == null)
		{
			if (_pathProvider != null)
				_strMjpegUrl = _pathProvider.getMjpegUrl(iScreenWidth, iScreenHeight, bIsVisible);
			else
				_strMjpegUrl = getMjpegUrl(iScreenWidth, iScreenHeight, bIsVisible);
			_bUseMjpeg = _strMjpegUrl != null;
		}

		// with jpeg available, option 32 turns off mjpeg
		if (_bUseJpeg && isOptionSet(32L))
			_bUseMjpeg = false;
	}
 
	/**
	 * Also closes the connection, since it may belong to the previous URL.
	 */
	void resetPaths(boolean bResetJpeg, boolean bResetMjpeg)
	{
		if (bResetJpeg)
			_bUseJpeg = null;
		if (bResetMjpeg)
			_bUseMjpeg = null;
		lostFocus();
		_strJpegUseHttp11Request = null;
	}
	
	/**
	 * Builds the configured headers plus Connection: keep-alive, caches the full request text for
	 * later reuse, and returns the headers for opening the first connection.
	 */
	List<Header> computeJpegUseHttp11Request() 
		throws MalformedURLException
	{
		List<Header> headersJpeg = new ArrayList<Header>();
		if (_headers != null)
			headersJpeg.addAll(_headers);
		headersJpeg.add(new Header("Connection", "keep-alive"));
		_strJpegUseHttp11Request = WebCamUtils.getHttpRequestAndHeaders(_strJpegUrl, null, null, null, getUsername(), getPassword(), "GET", _strHttpVersion, headersJpeg, null).toString();
		return headersJpeg;
	}

	private Bitmap getBitmapInternal(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
	{
		// A frame from the audio ffmpeg path takes precedence over any HTTP fetch.
		Bitmap bitmapRet = getLastFrameFromAudioFfmpeg();
		if (bitmapRet != null)
			return bitmapRet;

		getPaths(iScreenWidth, iScreenHeight, bIsVisible);
		// Returns null only when neither mode is available; every other case falls through to a
		// fetch.
		if (bIsVisible && _bUseMjpeg)
		{
			;
		}
		else if (!_bUseJpeg)
		{
			if (!_bUseMjpeg)	
				return null;
		}

		// mjpeg only while visible, unless there is no jpeg
		if ((bIsVisible && _bUseMjpeg) || !_bUseJpeg)
		{
			boolean bNewConn = _is == null;
			// Falling back to JPEG is allowed only when a fresh MJPEG connection failed and JPEG
			// exists; a failure on a reused stream leaves MJPEG enabled.
			boolean bAllowRetryJpeg = bNewConn && _bUseJpeg != null && _bUseJpeg;
			
			if (_is == null)
			{
				try
				{
					if (_strHttpVersion != null)
						WebCamUtils.setThreadLocalHttpVersion(_strHttpVersion);

					_s = WebCamUtils.createSocketResponse(_strMjpegUrl, getUsername(), getPassword(), _headers, WebCamUtils.READ_TIMEOUT, null, true);
					_is = _s.getInputStream();
					List<Header> headers = _s.getResponseHeadersMap();
					
					// An HTML or video/mpeg response is not a usable image stream, so the
					// connection is closed and paths reset; _is becomes null and the read below is
					// skipped.
					if (!_bIgnoreMjpegContentType)
					{
						String strContentType = _s.getContentType(); 
						if (StringUtils.startsWith(strContentType, "text/html") ||
							StringUtils.startsWith(strContentType, "video/mpeg"))
						{
							lostFocus();
							logout();
						}
					}

					endMarker = CameraUtils.getEndMarkerFromHeaders(headers, END_MARKER);
					
					final String CHUNKED = "chunked";
					final String TRANSFER_ENCODING = "Transfer-Encoding";
					// A chunked response is decoded from the local buffer; otherwise frames are
					// read straight from the stream.
					_bMjpegChunked = StringUtils.contains(WebCamUtils.getHeaderValue(headers, TRANSFER_ENCODING), CHUNKED);
					if (_bMjpegChunked)
					{
						_bufMjpegChunked = new byte[307200];
						_iBufMjpegChunkedIndex = 0;
					}
				}
				catch (Exception e)
				{
					Log.d(TAG, "create mjpeg connection failed", e);
					lostFocus();
					logout();
				}
				finally
				{
					// Restores the thread-local version to 1.0 so later requests on this thread
					// are unaffected.
					if (_strHttpVersion != null)
						WebCamUtils.setThreadLocalHttpVersion("1.0");
				}
			}

			if (_is == null)
				;
			else
			{
				int iScaleDown = getScaleState().getScaleDown(bIsVisible);
				try
				{
					if (_bMjpegChunked)
					{
						while (true)
						{
							if (WebCamUtils.isThreadCancelled())
								break;
							// look in the buffer for the next boundary; otherwise read more data in.
							if (_iBufMjpegChunkedIndex > 4)
							{
								// The search starts at offset 4 so the boundary kept at the front
								// after the previous frame is not matched again.
								int iStartBoundary = ResourceUtils.findBytes(_bufMjpegChunked, 4, _iBufMjpegChunkedIndex, endMarker);
								if (iStartBoundary > 0)
								{
									// The JPEG start is searched only before the boundary, so the
									// decoded image lies between the old and new boundaries.
									int iStartJpeg = ResourceUtils.findBytes(_bufMjpegChunked, 0, iStartBoundary, JPEG_START);
									if (iStartJpeg > 0)
									{
										bitmapRet = WebCamUtils.decodeBitmapFromBuf(_bufMjpegChunked, iStartJpeg, iScaleDown);
										if (bitmapRet != null)
										{
											// Keeps the bytes from the boundary onward: with 50000
											// valid bytes and a boundary at 42000, 8000 bytes move
											// to the front and the index becomes 8000.
											System.arraycopy(_bufMjpegChunked, iStartBoundary, _bufMjpegChunked, 0, _iBufMjpegChunkedIndex - iStartBoundary);
											_iBufMjpegChunkedIndex -= iStartBoundary;
										}
									}
									// A boundary with no decodable image before it drops the
									// connection; the loop ends either way.
									if (bitmapRet == null)
										lostFocus();
									break;
								}
							}
							Ptr<Integer> ptrBytesRead = new Ptr<Integer>(0);
							// read up to 10K more, limited by the space left in the buffer
							int iMaxSize = Math.min(10240, _bufMjpegChunked.length - _iBufMjpegChunkedIndex);
							byte[] buf = ResourceUtils.readFromInputStreamChunked(_is, iMaxSize, ptrBytesRead);
							// A read of fewer than 4 bytes, or none, ends the loop without a
							// frame.
							if (buf != null && ptrBytesRead.get() >= 4)
							{
								System.arraycopy(buf, 0, _bufMjpegChunked, _iBufMjpegChunkedIndex, ptrBytesRead.get());
								_iBufMjpegChunkedIndex += ptrBytesRead.get();
							}
							else
								break;
						}
					}
					else if (!_bIgnoreMjpegBoundaryContentLength)
						bitmapRet = WebCamUtils.readBitmapFromInputStreamMjpeg(_is, false, iScaleDown, endMarker, null, 0);
					else
						bitmapRet = WebCamUtils.readBitmapFromInputStream(_is, false, iScaleDown, endMarker, null, -1);
					// keep the stream open only for the next frame
					if (!bIsVisible && !_bKeepConnectionUntilLogout || bitmapRet == null || Thread.currentThread().isInterrupted())
						lostFocus();
					// single-image streams must be reopened for each frame
					if (_bCloseMjpegIfSingleImage && bNewConn && bitmapRet != null)
						lostFocus();
				}
				catch (Exception e)
				{
					Log.d(TAG, "read mjpeg bitmap failed", e);
				}
			}

			// Setting _bUseMjpeg to false makes the recursive call take the JPEG branch, and
			// getPaths does not recompute it because it is no longer null.
			if (bitmapRet == null && bAllowRetryJpeg)
			{
				_bUseMjpeg = false;
				if (Thread.currentThread().isInterrupted())
					;
				else
				{
					bitmapRet = getBitmapInternal(iScreenWidth, iScreenHeight, bIsVisible);
					return bitmapRet;
				}
			}
			
			if (bitmapRet == null && !Thread.currentThread().isInterrupted())
				logout();
		}
		else
		{
			// The semaphore is released in the finally below; an interrupt while waiting returns
			// before acquiring, and a cancellation after acquiring releases it before returning.
			HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
			Semaphore hostMutex = hostInfo._hostMutex;
			if (hostMutex != null)
			{
				try
				{
					hostMutex.acquire();
				}
				catch (InterruptedException e)
				{
					return null;
				}
				if (WebCamUtils.isThreadCancelled())
				{
					hostMutex.release();
					return null;
				}
			}
			try
			{
				// A JPEG connection is kept open only while visible with HTTP 1.1 enabled.
				if (_bJpegUseHttp11 && bIsVisible)
				{
					boolean bNewConn = _is == null;
					if (_is == null)
					{
						try
						{
							List<Header> headersJpeg = computeJpegUseHttp11Request();
							if (_strHttpVersion != null)
								WebCamUtils.setThreadLocalHttpVersion(_strHttpVersion);

							_s = WebCamUtils.createSocketResponse(_strJpegUrl, getUsername(), getPassword(), headersJpeg, WebCamUtils.READ_TIMEOUT, null, true);

							_is = _s.getInputStream();
                            List<Header> headers = _s.getResponseHeadersMap();

							if (!_bIgnoreMjpegContentType)
							{
								String strContentType = _s.getContentType(); 
								if (StringUtils.startsWith(strContentType, "text/html") ||
									StringUtils.startsWith(strContentType, "video/mpeg"))
								{
									lostFocus();
									logout();
								}
							}

							final String CHUNKED = "chunked";
							final String TRANSFER_ENCODING = "Transfer-Encoding";
							_bMjpegChunked = StringUtils.contains(WebCamUtils.getHeaderValue(headers, TRANSFER_ENCODING), CHUNKED);
							// Without a positive length or chunked encoding the body end can't be
							// found on a kept connection, so keep-alive is switched off for later
							// calls; a Connection: close reply does the same.
							if (_s.getContentLength() <= 0 && !_bMjpegChunked)
							{
								lostFocus();
								_bJpegUseHttp11 = false;
							}
							else
							{
								String strConnection = WebCamUtils.getHeaderValue(headers, "Connection");
								if ("close".equalsIgnoreCase(strConnection))
								{
									_bJpegUseHttp11 = false;
								}
							}
						}
						catch (Exception e)
						{
							Log.d(TAG, "create jpeg connection failed", e);
							lostFocus();
							logout();
						}
						finally
						{
							if (_strHttpVersion != null)
								WebCamUtils.setThreadLocalHttpVersion("1.0");
						}
					}
					if (_is == null)
						;
					else
					{
                        // A new connection uses the length from its first response; a reused one
                        // writes the request again and parses status and headers from the same
                        // stream.
                        int iLength = _s.getContentLength();
						try
						{
							// existing keep-alive connection; send the request again
							if (bNewConn)
								;
							else
							{
								if (_strJpegUseHttp11Request == null)
									computeJpegUseHttp11Request();
								OutputStream os = _s.getOutputStream();
								os.write(_strJpegUseHttp11Request.getBytes());
								
								WebCamUtils.readStatusCode(_is);
								String strResponseHeaders = WebCamUtils.readResponseHeaders(_is);
								_bMjpegChunked = StringUtils.contains(WebCamUtils.getHeaderValueFromHeaderBlock(strResponseHeaders, "Transfer-Encoding"), "chunked");
								String strLength = WebCamUtils.getHeaderValueFromHeaderBlock(strResponseHeaders, "Content-Length");
								iLength = StringUtils.toint(strLength, -1);
								if (iLength <= 0 && !_bMjpegChunked)
								{
									lostFocus();
									logout();
								}
							}

                            if (iLength > 0 || _bMjpegChunked)
                            {
                                int iScaleDown = getScaleState().getScaleDown(bIsVisible);
                                if (_bMjpegChunked)
                                {
                                    // A chunked reply without a length is read up to 2 MiB.
                                    if (iLength < 0)
                                        iLength = 2 * 1024 * 1024;
                                    Ptr<Integer> ptrBytesRead = new Ptr<Integer>(0);
                                    byte [] buf = ResourceUtils.readFromInputStreamChunked(_is, iLength, ptrBytesRead);
                                    if (buf != null && ptrBytesRead.get() > 0)
                                    {
                                        bitmapRet = WebCamUtils.decodeBitmapFromBuf(buf, iScaleDown);
                                    }
                                }
                                else
                                {
                                    bitmapRet = WebCamUtils.readBitmapFromInputStream(_is, false, iScaleDown, null, null, iLength);
                                }
                                // The connection stays open only when visible, a frame arrived,
                                // the thread is not interrupted and keep-alive is still enabled.
                                if (!bIsVisible || bitmapRet == null || Thread.currentThread().isInterrupted() || !_bJpegUseHttp11)
                                    lostFocus();
                            }
						}
						catch (Exception e)
						{
						}
					}
										
					if (bitmapRet == null && !Thread.currentThread().isInterrupted())
						logout();
				}
				else
				{
					// Closes any held stream first, since it may be an MJPEG or keep-alive
					// connection.
					lostFocus();
					int iScaleDown = getScaleState().getScaleDown(bIsVisible);
					bitmapRet = WebCamUtils.loadWebCamBitmapManual(_strJpegUrl, getUsername(), getPassword(), iScaleDown, null, _headers);
					if (bitmapRet == null && !Thread.currentThread().isInterrupted())
						logout();
				}
			}
			finally
			{
				if (hostMutex != null)
					hostMutex.release();
			}
		}

		return bitmapRet;
	}
	
	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
	{
		return getBitmapInternal(iScreenWidth, iScreenHeight, bIsVisible);
	}

	@Override
	public void lostFocus()
	{
		// Both are nulled so the next call opens a new connection.
		CloseUtils.close(_is);
		_is = null;
		WebCamUtils.close(_s);
		_s = null;
		
		super.lostFocus();
	}

	@Override 
	public void logout() 
	{
		// Closing comes first, then paths and custom headers are cleared before the base logout
		// runs.
		lostFocus();
		resetPaths(true, true);
		_bUseJpeg = null;
		_strJpegUrl = null;
		_bUseMjpeg = null;
		_strMjpegUrl = null;
		_headers = null;
		super.logout();
	}
}
