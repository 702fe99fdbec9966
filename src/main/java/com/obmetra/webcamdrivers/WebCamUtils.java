/*
 * Fetches text, images and raw bytes from network cameras over HTTP, either by writing requests by
 * hand on plain or TLS sockets or through HttpURLConnection, and supplies URL, port and bitmap
 * helpers for those drivers. The hand-built path runs createSocketResponse, which sends through
 * createSocketManual, reads the status line with readStatusCode and the header block with
 * readResponseHeaders, may follow one redirect or retry with digest credentials, and then fills a
 * per-thread UrlResponse that doForUrlContentManual hands to a callback while the socket is still
 * open. Per-thread settings and reusable result holders live in a ThreadLocal struct, so a value
 * returned by one call on a thread is overwritten by the next such call. Bitmap decoding and the
 * bitmap transforms share the class monitor, so they run one at a time.
 */
package com.obmetra.webcamdrivers;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.util.Log;

import com.obmetra.WebCamViewerCommon.HttpContentEncodingUtils;
import com.obmetra.androidutils.FragmentationUtils;
import com.obmetra.callbacks.AsyncCallbackInterface;
import com.obmetra.common.CloseUtils;
import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.jsputils.ApacheHttpCompat.Header;
import com.obmetra.jsputils.EncodingUtils;
import com.obmetra.jsputils.SslUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.regex.Pattern;

import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSocketFactory;

public class WebCamUtils {
	public final static String LOG_TAG = WebCamUtils.class.getSimpleName();
	
	/**
	 * Sentinel user name: getBasicAuthString sends an empty user name with the password when it
	 * sees this value, whereas an empty user name together with an empty password sends no
	 * Authorization header at all.
	 */
	public final static String PASS_BLANK_USERNAME = "PASS_BLANK_USERNAME";
	
	/**
	 * When true, the convenience loaders loadWebCamBitmap and loadWebCamText take the hand-built
	 * socket path instead of HttpURLConnection.
	 */
	public static boolean g_bAvoidUrlConnection = false;
	
	/**
	 * Connect timeout in milliseconds for every socket and HttpURLConnection opened here; it is
	 * mutable, so changing it affects all later connections in the process.
	 */
	public static int CONN_TIMEOUT = 15*1000;
	/**
	 * Read timeouts in milliseconds for fast and slow networks; READ_TIMEOUT below starts at the
	 * slow value.
	 */
	public static final int READ_TIMEOUT_FAST_NETWORK = 15*1000;
	public static final int READ_TIMEOUT_SLOW_NETWORK = 20*1000;
	/**
	 * Read timeout used by the image and binary loaders; it is mutable, so callers can switch it
	 * between the two values above.
	 */
	public static int READ_TIMEOUT = READ_TIMEOUT_SLOW_NETWORK;

	/**
	 * Size passed as the cap for text bodies by readResponseString and the HttpURLConnection text
	 * and binary paths (1 MiB).
	 */
	static final int MAX_TEXT_SIZE = 1024*1024;
	/**
	 * Default cap for one image or one chunked binary body (2 MiB); readBitmapFromInputStream uses
	 * it whenever the caller passes a negative size.
	 */
	public static final int MAX_IMAGE_SIZE = 1024*1024*2;
	
	/**
	 * User-Agent added to hand-built requests and to HttpURLConnection requests unless the
	 * caller's headers already supply one; it is not final, so it can be replaced for the whole
	 * process.
	 */
	public static String BROWSER_USERAGENT_DEFAULT = "Mozilla/4.0 (compatible; MSIE 6.1; Windows XP)";
	public static final String BROWSER_USERAGENT_IE6 = "Mozilla/4.0 (compatible; MSIE 6.1; Windows XP)";
	public static final String BROWSER_USERAGENT_IE7 = "Mozilla/5.0 (Windows; U; MSIE 7.0; Windows NT 6.0; en-US)"; 
	public static final String BROWSER_USERAGENT_FIREFOX3 = "Mozilla/5.0 (Windows; U; Windows NT 6.1; en-US; rv:1.9.2.6) Gecko/20100625 Firefox/3.6.6"; 
	public static final String BROWSER_USERAGENT_NEXUS_ONE = "Mozilla/5.0 (Linux; U; Android 2.2.1; en-us; Nexus One Build/FRG83) AppleWebKit/533.1 (KHTML, like Gecko) Version/4.0 Mobile Safari/533.1";
	public static final String BROWSER_USERAGENT_SAMSUNG_S7 = "Mozilla/5.0 (Linux; Android 6.0; SAMSUNG SM-G930F Build/MMB29K) AppleWebKit/537.36 (KHTML, like Gecko) SamsungBrowser/4.0 Chrome/44.0.2403.133 Mobile Safari/537.36";

	/**
	 * Fixed set of User-Agent strings; the first four entries and the last reuse the named
	 * constants above.
	 */
	public final static String BROWSER_USERAGENTS[] = {
		BROWSER_USERAGENT_IE6,
		BROWSER_USERAGENT_IE7,
		BROWSER_USERAGENT_FIREFOX3,
		BROWSER_USERAGENT_NEXUS_ONE,
		"Mozilla/5.0 (Linux; U; Android 2.2; fr-fr; GT-I9000 Build/FROYO) AppleWebKit/533.1 (KHTML, like Gecko) Version/4.0 Mobile Safari/533.1",
		"IPCamViewer/3.0 (Linux; U; Android 2.2; en-us; Nexus One Build/FRG83) AppleWebKit/533.1 (KHTML, like Gecko) Version/4.0 Mobile Safari/533.1",
		BROWSER_USERAGENT_SAMSUNG_S7
	};
	
	/**
	 * Maximum heap in whole mebibytes, read once at class load; PictureSize and the collection
	 * pacing below scale with it.
	 */
	public static final int SYSTEM_HEAP_MB = (int)(Runtime.getRuntime().maxMemory()) / 1024 / 1024;
	
	/**
	 * Number of decodes between forced collections: the heap size in MB minus 14, but never below
	 * 2. A 192 MB heap gives 178; a 16 MB heap gives the floor of 2.
	 */
	final static int SYSTEM_GC_SKIP = Math.max(2, SYSTEM_HEAP_MB + 2 - 16);
	static volatile int _systemGcSkip = SYSTEM_GC_SKIP;
	
	/**
	 * Counts down once per decode and calls System.gc when the counter reaches zero, then rearms
	 * it with SYSTEM_GC_SKIP. It is only called from the static synchronized decodeBitmapFromBuf,
	 * so decodes do not race on the countdown.
	 */
	static void systemGcIfNeeded() {
		--_systemGcSkip;
		if (_systemGcSkip <= 0) {
			_systemGcSkip = SYSTEM_GC_SKIP;
			System.gc();
		}
	}
	
	public static String replaceDefaultPort(String strUrl, int iDefaultPort) {
		String output = strUrl;;
		String strScheme = null;
		
		if (strUrl != null && !strUrl.startsWith("http")) {
			int iStart = strUrl.indexOf("://");
			if (iStart > 0) {
				strScheme = strUrl.substring(0, iStart);
				strUrl = "http" + strUrl.substring(iStart);
			}
		}
		
		try {
			URL url = new URL(strUrl);
			if (strScheme == null) {
				strScheme = url.getProtocol();
			}
			
			boolean bSsl = strScheme.startsWith("https") || strScheme.startsWith("rtsps") || strScheme.startsWith("rtmps");
			String strIp = url.getHost();
			int iPort = url.getPort();
			
			if (iPort < 0) {
				if (iDefaultPort > 0) {
					iPort = iDefaultPort;
				}
				else {
					boolean bRtsp = strScheme.startsWith("rtsp");
					if (bRtsp) {
						iPort = 554;
					}
					else if (bSsl) {
						iPort = 443;
					}
					else {
						iPort = 80;
					}
				}
			}
			
			String strQuery = url.getQuery() != null ? "?" + url.getQuery() : "";
			String strPath = url.getPath() + strQuery;
			String strAuth = url.getUserInfo();
			output = strScheme + "://";
			if (!StringUtils.isEmpty(strAuth)) {
				output += strAuth + "@";
			}
			output += strIp + ":" + iPort + strPath;
		}
		catch (Exception e) {
			Log.e(LOG_TAG, "failed to alter port", e);
		}
		
		return output;
	}
	
	public static String changePort(String strUrl, int iNewPort) {
		String output = strUrl;;
		String strScheme = null;
		
		if (strUrl != null && !strUrl.startsWith("http")) {
			int iStart = strUrl.indexOf("://");
			if (iStart > 0) {
				strScheme = strUrl.substring(0, iStart);
				strUrl = "http" + strUrl.substring(iStart);
			}
		}
		
		try {
			URL url = new URL(strUrl);
			String strIp = url.getHost();
			String strQuery = url.getQuery() != null ? "?" + url.getQuery() : "";
			String strPath = url.getPath() + strQuery;
			if (strScheme == null) {
				strScheme = url.getProtocol();
			}
			
			String strAuth = url.getUserInfo();
			output = strScheme + "://";
			if (!StringUtils.isEmpty(strAuth)) {
				output += strAuth + "@";
			}
			output += strIp;
			if (iNewPort > 0) {
				output += ":" + iNewPort;
			}
			output += strPath;
		}
		catch (Exception e) {
			Log.e(LOG_TAG, "failed to alter port", e);
		}
		
		return output;
	}
	
	public static String changeToOptionalRtspTcpUdpAndPort(String strUrl, int iNewRtspPort) {
		String output = strUrl;
		
		if(iNewRtspPort >= 0)
		{
			int iNewPort = iNewRtspPort & 0xffff;
			if(iNewPort > 0)
				output = WebCamUtils.changePort(output, iNewPort); 

			boolean bSsl = (iNewRtspPort & 0x10000) > 0;
			if (bSsl) {
				output = replaceUrlScheme(output, "rtsps");
			}
			else {
				output = replaceUrlScheme(output, "rtsp");
			}
		}
		
		return output;
	}
	
	/**
	 * HTTP counterpart with the same packing: 0x10000 | 443 switches to https on port 443, while a
	 * plain 8080 forces http on port 8080.
	 */
	public static String changeToOptionalHttpAndPort(String strUrl, int iNewHttpPort) {
		String output = strUrl;
		
		if(iNewHttpPort >= 0)
		{
			int iNewPort = iNewHttpPort & 0xffff;
			if(iNewPort > 0)
				output = WebCamUtils.changePort(output, iNewPort); 

			boolean bSsl = (iNewHttpPort & 0x10000) > 0;
			if (bSsl) {
				output = replaceUrlScheme(output, "https");
			}
			else {
				output = replaceUrlScheme(output, "http");
			}
		}
		
		return output;
	}
	
	/**
	 * Flag bit kept above the 16-bit port in saved port values; getSavePort sets it and
	 * getRealPort strips it.
	 */
	static final int PORT_BIT_SSL = 0x10000;
	
	/**
	 * Splits a saved port into the real port and its secure flag, writing the flag to pSsl when
	 * one is given. Zero or negative values come back as they are, with the flag false. Example:
	 * 66011 (0x101BB) yields 443 and sets pSsl to true.
	 */
	public static int getRealPort(int iSavedPort, Ptr<Boolean> pSsl) {
		int output = iSavedPort;
		boolean bSsl = false;
		
		if (iSavedPort <= 0) {
			if (pSsl != null) {
				pSsl.set(false);
			}
		}
		else {
			output = iSavedPort & 0xffff;
			bSsl = (iSavedPort & PORT_BIT_SSL) > 0;
			if (pSsl != null) {
				pSsl.set(bSsl);
			}
		}
		
		return output;
	}
	
	/**
	 * Inverse of getRealPort: sets the secure bit on a non-negative port when bSsl is true, so 443
	 * becomes 66011; negative ports never get the bit, so they stay negative for the checks in the
	 * helpers above.
	 */
	public static int getSavePort(int iRealPort, boolean bSsl) {
		int output = iRealPort;
		if (iRealPort >= 0 && bSsl) {
			output |= PORT_BIT_SSL;
		}
		return output;
	}
	
	public static String changeHost(String strUrl, String strNewHost) {
		String output = strUrl;;
		String strScheme = null;
		
		if (strUrl != null && !strUrl.startsWith("http")) {
			int iStart = strUrl.indexOf("://");
			if (iStart > 0) {
				strScheme = strUrl.substring(0, iStart);
				strUrl = "http" + strUrl.substring(iStart);
			}
		}
		
		try {
			URL url = new URL(strUrl);
			int iPort = url.getPort();
			String strQuery = url.getQuery() != null ? "?" + url.getQuery() : "";
			String strPath = url.getPath() + strQuery;
			if (strScheme == null) {
				strScheme = url.getProtocol();
			}
			
			String strAuth = url.getUserInfo();
			output = strScheme + "://";
			if (!StringUtils.isEmpty(strAuth)) {
				output += strAuth + "@";
			}
			output += strNewHost;
			if (iPort > 0) {
				output += ":" + iPort;
			}
			output += strPath;
		}
		catch (Exception e) {
			Log.e(LOG_TAG, "failed to alter host", e);
		}
		
		return output;
	}

	/**
	 * Decode options indexed by subsample factor, so the factor must lie between 0 and 31;
	 * getScaleDownOptions builds each entry once and every later decode with that factor shares
	 * it.
	 */
	static BitmapFactory.Options []_gScaleDownOptions = new BitmapFactory.Options[32];
	
	/**
	 * Decodes image bytes starting at iOffset with the cached subsample options. As a static
	 * synchronized method it holds the same monitor as the synchronized (WebCamUtils.class) blocks
	 * in the transforms, so decodes and those bitmap copies run one at a time. An OutOfMemoryError
	 * empties LastBitmapCache, marks it out of memory and leaves the result null instead of
	 * propagating.
	 */
	public static synchronized Bitmap decodeBitmapFromBuf(byte [] arrImage, int iOffset, int iSubSample) {
		Bitmap output = null;
		systemGcIfNeeded();
		
		BitmapFactory.Options options = getScaleDownOptions(iSubSample);
		
		try {
			int iArrLength = arrImage.length;
	
			output = BitmapFactory.decodeByteArray(arrImage, iOffset, iArrLength-iOffset, options);
			
			// jpeg without an end marker: retry with one appended
			if (output == null && iArrLength > 256 && arrImage[0] == (byte)0xff 
		                && arrImage[1] == (byte)0xd8 
		                && arrImage[2] == (byte)0xff 
		                && arrImage[iArrLength-2] != (byte)0xff 
		                && arrImage[iArrLength-1] != (byte)0xd9) {
				// Only buffers longer than 256 bytes that begin FF D8 FF reach this retry; the
				// copy is two bytes longer so FF D9 can be appended, and the second decode starts
				// at the same offset with the length grown by two.
				byte [] arrNew = new byte[iArrLength+2];
				System.arraycopy(arrImage, 0, arrNew, 0, iArrLength);
				arrNew[iArrLength] = (byte)0xff;
				arrNew[iArrLength+1] = (byte)0xd9;
				
				output = BitmapFactory.decodeByteArray(arrNew, iOffset, iArrLength-iOffset+2, options);
			}
		}
		catch (OutOfMemoryError e) {
			LastBitmapCache.clearCache();
			LastBitmapCache.setOutOfMemory();
		}
		
        return output;
    }
	
	/**
	 * Decodes a whole buffer from its first byte, under the same monitor as the offset version.
	 */
	public static synchronized Bitmap decodeBitmapFromBuf(byte [] arrImage, int iSubSample) {
		return decodeBitmapFromBuf(arrImage, 0, iSubSample);
	}
	
	/**
	 * Reads one JPEG through ResourceUtils, capped at maxSize bytes or at MAX_IMAGE_SIZE when
	 * maxSize is negative, and optionally stopping at endMarker. The stream is closed before
	 * decoding when bCloseOnRead is set, a pre-decoder may rewrite the bytes, and decoding is
	 * skipped if the current thread has been interrupted. ResourceUtils.resetBaBuf runs before
	 * returning on every path that does not throw, and the result is null whenever no image was
	 * produced.
	 */
	public static Bitmap readBitmapFromInputStream(InputStream is, boolean bCloseOnRead, int iSubSample, byte [] endMarker
			, WebCamUtils.BitmapPreDecoder preDecoder, int maxSize) throws Exception
	{
    	Bitmap output = null;
    	byte [] arrImage = ResourceUtils.readFirstJpegFromInputStream(is, maxSize < 0 ? MAX_IMAGE_SIZE : maxSize, endMarker);
		if (bCloseOnRead) {
	    	CloseUtils.close(is);
		}
    	
    	if (arrImage != null && preDecoder != null) {
    		arrImage = preDecoder.preDecode(arrImage);
    	}
    	
    	if (arrImage != null && !Thread.currentThread().isInterrupted()) {
    		output = decodeBitmapFromBuf(arrImage, iSubSample);
    	}
		
		ResourceUtils.resetBaBuf();
    	return output;
    }
	/**
	 * Hooks for camera-specific framing: readBitmapFromInputStreamMjpeg tries
	 * customReadBitmapFromInputStream with the peeked part header and the expected size, and a
	 * null return falls back to the generic reader; preDecode rewrites the raw bytes before they
	 * reach the decoder.
	 */
	public interface BitmapPreDecoder {
		Bitmap customReadBitmapFromInputStream(String strHeader, int iJpegSize, InputStream is, boolean bCloseOnRead, int iSubSample, byte [] endMarker) throws IOException;
		byte [] preDecode(byte [] ibaSource);
	};
	
	/**
	 * Reads bytes until a blank line ends an MJPEG part header and returns the text read, minus
	 * the final newline. A carriage return right after a newline does not reset the count, so both
	 * "\n\n" and "\r\n\r\n" end the header. Example: "Content-Length: 5\r\n\r\n" returns
	 * "Content-Length: 5\r\n\r". Returns null if the stream ends or fails, or if the shared read
	 * buffer fills first.
	 */
	public static String readMjpegHeader(InputStream is) {
		String output = null;
		
		 try {
			byte [] headers = ResourceUtils.getReadBuf();
			
			int iReturnCount = 0;
			for (int i=0; i<headers.length; i++) {
				int b = is.read();
				
				if (b == -1) {
					Log.d(LOG_TAG, "failed to read mjpeg header end");
					break;
				}
				
				headers[i] = (byte)b;
				
				if (b == '\n') {
					++iReturnCount;
					if (iReturnCount == 2) {
						output = new String(headers, 0, i);
						break;
					}
				}
				else if (b == '\r' && iReturnCount == 1) {
					// skip
				}
				else {
					iReturnCount = 0;
				}
			}
		} 
		catch (IOException e) {
			Log.d(LOG_TAG, "failed to read mjpeg header end", e);
		}
		
		return output;
	}
	
	/**
	 * Reads one frame of an MJPEG stream. A positive iJpegSize is used directly as the cap.
	 * Otherwise, when an end marker is given, the first 256 bytes are peeked with mark and reset
	 * to find a length header and the start of the JPEG data, so the stream must support mark;
	 * createSocketResponse and doForUrlContent wrap streams that lack it in BufferedInputStream.
	 * Without a usable length the cap stays MAX_IMAGE_SIZE and the end marker decides where the
	 * frame stops.
	 */
	public static Bitmap readBitmapFromInputStreamMjpeg(InputStream is, boolean bCloseOnRead, int iSubSample, byte [] endMarker
			, WebCamUtils.BitmapPreDecoder preDecoder, int iJpegSize) throws Exception
	{
		Bitmap output = null;
		int iMaxSize = 0;
		
		if (iJpegSize > 0) {
			iMaxSize = iJpegSize;
		}
		else {
			iMaxSize = MAX_IMAGE_SIZE;
		
			if (endMarker != null) {
				byte [] buf = ResourceUtils.getReadBuf();
				is.mark(256);
				int iRead = is.read(buf, 0, 256);
				if (iRead < 0) {
					return null;
				}
				String strHeader = null;
				int iStart = 0;
				try {
					strHeader = new String(buf, 0, iRead);
					if (strHeader != null) {
						// Matching "ength: " finds the length header whatever the case of its
						// first letter, such as Content-Length or content-length; index 0 is not
						// accepted as a match. Spaces after it are skipped and the digits that
						// follow are accumulated.
						iStart = strHeader.indexOf("ength: ");
						if (iStart > 0) {
							int iStart1 = iStart+7;
							while (buf[iStart1] == ' ') ++iStart1;
							int iLength = 0;
							int c = buf[iStart1++];
							// Example: "Content-Length: 1234\r\n" leaves iLength at 1234 and
							// iStart1 just past the carriage return that stopped the digit loop,
							// pointing at the newline.
							while (c >= '0' && c <= '9') {
								iLength = iLength * 10 + (c-'0');
								c = buf[iStart1++];
							}
							iStart = iStart1;
							if (iLength > 0) {
								// find where the jpeg data starts after the part header
								for (int i=iStart1; i<254; i++) {
									byte b = buf[i];
									// A newline whose second-next byte is also a newline marks the
									// blank line that ends the part header, as in "\n\r\n", so
									// data starts right after it; a 0xFF byte reached first is
									// taken as the JPEG start itself. Example: after
									// "Content-Length: 1234\r\n\r\n" the scan starts on the first
									// newline, finds another two bytes on, and sets iStart to the
									// following FF byte. Stopping before index 254 keeps the i+2
									// lookahead inside the 256 peeked bytes.
									if (b == '\n' && buf[i+2] == '\n') {
										iStart = i+2+1;
										iMaxSize = iLength;
										break;
									}
									else if (b == (byte)0xff) {
										iStart = i;
										iMaxSize = iLength;
										break;
									}
								}
							}
						}
					}
				} catch (Exception e) {}
				// Rewinds to the marked part start; the header bytes are skipped only when a
				// length smaller than MAX_IMAGE_SIZE was found, so otherwise reading begins at the
				// raw part and relies on the end marker.
				is.reset();
				if (iMaxSize < MAX_IMAGE_SIZE) {
					is.skip(iStart);
				}
				// The pre-decoder gets first chance with the peeked header text; a null result
				// falls through to the generic reader below, which uses the length found, if any,
				// as its cap.
				if (preDecoder != null && strHeader != null) {
					output = preDecoder.customReadBitmapFromInputStream(strHeader, iMaxSize, is, bCloseOnRead, iSubSample, endMarker);
					if (output != null) {
						return output;
					}
				}
			}
		}

		output = readBitmapFromInputStream(is, bCloseOnRead, iSubSample, endMarker, preDecoder, iMaxSize);
    	
    	return output;
	}
	
	/**
	 * True when the current thread is interrupted, unless this thread has set the ignore flag
	 * through setIgnoreThreadCancelled; createSocketManual and createHttpURLConnection send
	 * nothing while it is true.
	 */
	public static boolean isThreadCancelled() {
		return Thread.currentThread().isInterrupted() && !getIgnoreThreadCancelled();
	}
	
	/**
	 * Request for a page name unlikely to exist; canConnectToHostPort writes it after connecting
	 * when asked to send a junk request.
	 */
	static final String JUNK_HTTP_REQUEST = "GET /xxxxxxxx.html HTTP/1.0\r\n\r\n";
	
	/**
	 * Read timeout for short command-style requests such as status probes, header fetches and PUT.
	 */
	public static final int CMD_READ_TIMEOUT = 15*1000;
	
	/**
	 * Negative status values share the int slot with real HTTP codes without colliding with them;
	 * canConnectToHostPort stores the SSL error value in this thread's last UrlResponse on a
	 * handshake failure.
	 */
	public static final int CUSTOM_HTTP_STATUS_CODE_UNSET_SENTINAL = -2;
	public static final int CUSTOM_HTTP_STATUS_CODE_UNKNOWN_STATUS = -1;
	public static final int CUSTOM_HTTP_STATUS_CODE_REDIRECT_SERVICE_FAILED = -9300;
	public static final int CUSTOM_HTTP_STATUS_CODE_DEVICE_CONN_MAXED = -9301;
	public static final int CUSTOM_HTTP_STATUS_CODE_VIDEO_PORT_NOT_AVAILABLE = -9302;
	public static final int CUSTOM_HTTP_STATUS_CODE_RTSP_PORT_NOT_AVAILABLE = -9303;
	public static final int CUSTOM_HTTP_STATUS_CODE_SSL_ERROR = -9801;
	
	/**
	 * Default for each thread's linger-reset flag; it is copied into a thread's struct when that
	 * thread first touches the thread-local, so later changes reach only threads that have not
	 * done so yet.
	 */
	public static boolean g_bDefaultLingerResetConnection = true;
	
	/**
	 * Per-thread state: HTTP version, redirect, linger, no-delay and ignore-cancel flags, plus
	 * result holders reused on every call. Because getPtrBitmap, getPtrString, getStringBuilder
	 * and setUrlResponse hand back these same objects, a result must be used before the next such
	 * call on the same thread.
	 */
	static class ThreadLocalStruct {
		String _strHttpVersion;
		Ptr<Bitmap> ptrBitmap;
		Ptr<String> ptrString;
		StringBuilder stringBuilder;
		UrlResponse urlResponse;
		Thread _thread;
		boolean _bAllowRedirect;
		boolean _bLingerResetConnection;
		boolean _bTcpNoDelay;
		boolean _bIgnoreThreadCancelled;
	}
	/**
	 * Builds a thread's struct on first access with HTTP 1.0, redirects on, TCP no-delay on,
	 * cancellation honoured and linger taken from the global default, and registers it in
	 * g_allThreadStructs so shutdownThreadStructs can find it.
	 */
	static private ThreadLocal _threadLocal = new ThreadLocal () {
        protected synchronized Object initialValue() {
        	ThreadLocalStruct struct = new ThreadLocalStruct();
        	struct._strHttpVersion = WebCamUtils.DEFAULT_HTTP_VERSION;
        	struct._thread = Thread.currentThread();
        	WebCamUtils.g_allThreadStructs.add(struct);
        	
        	struct.ptrBitmap = new Ptr<Bitmap>();
        	struct.ptrString = new Ptr<String>();
        	struct.stringBuilder = new StringBuilder();
        	struct.urlResponse = new UrlResponse();
        	
        	struct._bAllowRedirect = true;
        	struct._bLingerResetConnection = g_bDefaultLingerResetConnection;
        	struct._bTcpNoDelay = true;
        	struct._bIgnoreThreadCancelled = false;
	    	
	    	return struct;
	   	}
    };
	
	/**
	 * Version text placed after "HTTP/" in the request line; 1.1 also enables connection reuse on
	 * the digest retry in createSocketResponse.
	 */
	public static final String DEFAULT_HTTP_VERSION = "1.0";
    public static final String HTTP_VERSION_1_0 = "1.0";
    public static final String HTTP_VERSION_1_1 = "1.1";
	
	/**
	 * Drops registry entries whose thread has died, or every entry when bForce is set,
	 * interrupting threads that are still alive in that case. Removing while iterating is allowed
	 * because the registry is a ConcurrentLinkedQueue with weakly consistent iterators. A live
	 * thread keeps its struct through the thread-local itself; only the registry entry and its
	 * thread reference go away.
	 */
	public synchronized static void shutdownThreadStructs(boolean bForce) {
		for (ThreadLocalStruct struct: g_allThreadStructs) {
        	if (bForce || (struct._thread != null && !struct._thread.isAlive())) {
        		if (struct._thread != null && struct._thread.isAlive()) {
        			struct._thread.interrupt();
        		}
        		struct._thread = null;
        		
        		g_allThreadStructs.remove(struct);
        	}
        }
	}
	
	public static String getThreadLocalHttpVersion() {
		String strHttpVersion = ((ThreadLocalStruct)_threadLocal.get())._strHttpVersion;
		return strHttpVersion;
	}

	/**
	 * A null version resets this thread to the 1.0 default; the value affects only requests built
	 * later on the same thread.
	 */
	public static void setThreadLocalHttpVersion(String value) {
		String strVersion = value == null ? DEFAULT_HTTP_VERSION : value;
		((ThreadLocalStruct)_threadLocal.get())._strHttpVersion = strVersion;
	}
	
	/**
	 * Returns this thread's shared bitmap holder after clearing it, so a value left by an earlier
	 * call does not leak into this one.
	 */
	public static Ptr<Bitmap> getPtrBitmap() {
		Ptr<Bitmap> output = ((ThreadLocalStruct)_threadLocal.get()).ptrBitmap;
		output.clear();
		return output;
	}
	
	/**
	 * Same reuse and clearing as getPtrBitmap, for string results.
	 */
	public static Ptr<String> getPtrString() {
		Ptr<String> output = ((ThreadLocalStruct)_threadLocal.get()).ptrString;;
		output.clear();
		return output;
	}
	
	/**
	 * Empties and returns this thread's builder; getHttpRequestAndHeaders and createSocketManual
	 * build requests in it, so text from an earlier call must be copied out before another request
	 * is built on the thread.
	 */
	public static StringBuilder getStringBuilder() {
		StringBuilder output = ((ThreadLocalStruct)_threadLocal.get()).stringBuilder;;
		output.setLength(0);
		return output;
	}
	
	/**
	 * Overwrites this thread's single UrlResponse and clears its header-derived fields; callers
	 * fill in the header block and encodings afterwards when they have them.
	 */
	public static UrlResponse setUrlResponse(InputStream is, int iStatusCode, int contentLength, String contentType) {
		UrlResponse output = ((ThreadLocalStruct)_threadLocal.get()).urlResponse;
		output.set(is, iStatusCode, contentLength, contentType);
		return output;
	}
	
	public static UrlResponse getLastUrlResponse() {
		UrlResponse output = ((ThreadLocalStruct)_threadLocal.get()).urlResponse;
		return output;
	}
	
	/**
	 * One-entry list holding a Firefox User-Agent header, built on first request and shared by
	 * every caller of getFirefoxRequestHeader.
	 */
	static List<Header> g_firefoxRequestHeader;
	
	public static boolean getAllowRedirect() {
		boolean output = ((ThreadLocalStruct)_threadLocal.get())._bAllowRedirect;
		return output;
	}

	/**
	 * Redirect following is per thread; getClosedSocketResponse turns it off around its own
	 * request and then restores it.
	 */
	public static void setAllowRedirect(boolean value) {
		((ThreadLocalStruct)_threadLocal.get())._bAllowRedirect = value;
	}
	
	public static boolean getLingerResetConnection() {
		boolean output = ((ThreadLocalStruct)_threadLocal.get())._bLingerResetConnection;
		return output;
	}

	/**
	 * When on, new sockets set SO_LINGER to zero, so closing them resets the connection instead of
	 * shutting it down gracefully.
	 */
	public static void setLingerResetConnection(boolean value) {
		((ThreadLocalStruct)_threadLocal.get())._bLingerResetConnection = value;
	}
	
	public static boolean getTcpNoDelay() {
		boolean output = ((ThreadLocalStruct)_threadLocal.get())._bTcpNoDelay;
		return output;
	}

	/**
	 * Applies to sockets opened through the convenience createSocketAndConnect overloads; the full
	 * overloads take the value as a parameter.
	 */
	public static void setTcpNoDelay(boolean value) {
		((ThreadLocalStruct)_threadLocal.get())._bTcpNoDelay = value;
	}
	
	public static boolean getIgnoreThreadCancelled() {
		boolean output = ((ThreadLocalStruct)_threadLocal.get())._bIgnoreThreadCancelled;
		return output;
	}

	public static void setIgnoreThreadCancelled(boolean value) {
		((ThreadLocalStruct)_threadLocal.get())._bIgnoreThreadCancelled = value;
	}

	/**
	 * Registry of every thread's struct, added to by the thread-local initializer and pruned only
	 * by shutdownThreadStructs.
	 */
	static ConcurrentLinkedQueue<ThreadLocalStruct> g_allThreadStructs = new ConcurrentLinkedQueue<ThreadLocalStruct>();

	/**
	 * Boundary used both in the multipart Content-Type header and around each part by
	 * postWebCamTextManualMultipartFormData.
	 */
	static final String MULTIPART_BOUNDARY = "webKitBoundary";

	/**
	 * A slice of a byte array written after the request head: lenItem bytes starting at iOffset.
	 * Content-Length is the sum of lenItem over all parts, so each length must match what is
	 * written.
	 */
	public static class PostPart {
		byte [] bufItem;
		int lenItem;
		int iOffset;
		
		public PostPart(byte [] bufItem, int iOffset, int lenItem) {
			this.bufItem = bufItem;
			this.iOffset = iOffset;
			this.lenItem = lenItem;
		}
		public PostPart(byte [] bufItem, int lenItem) {
			this(bufItem, 0, lenItem);
		}
	}
	
	/**
	 * Result of a hand-built request: the open socket, the stream to read the body from, the
	 * parsed status (−1 until read) and the raw header block. The header list is parsed only on
	 * first demand, and the content length stays −1 when no numeric Content-Length header came
	 * back.
	 */
	public static class CreateSocketResponse {
		Socket _s;
		InputStream _is;
		int _iStatusCode = -1;
		String _strResponseHeaders;
		ArrayList<Header> _responseHeaders; // produced lazily from the header string
		
		int _contentLength = -1;
		String _contentType;
		
		public Socket getSocket() {
			return _s;
		}
		
		public InputStream getInputStream() {
			return _is;
		}

		public OutputStream getOutputStream() throws IOException {
			return _s.getOutputStream();
		}

		/**
		 * Closes the stream and then the socket and clears both fields; status, headers and length
		 * stay readable afterwards.
		 */
		public void close() {
			CloseUtils.close(_is);
			_is = null;
			CloseUtils.close(_s);
			_s = null;
		}
		

		public int getStatusCode() {
			return _iStatusCode;
		}
		
		public String getResponseHeadersString() {
			return _strResponseHeaders;
		}

		/**
		 * The first call parses _strResponseHeaders with getHeaders and caches the list; later
		 * calls return that same list.
		 */
		public List<Header> getResponseHeadersMap() {
			if (_responseHeaders == null) {
				_responseHeaders = new ArrayList<Header>();
				getHeaders(_strResponseHeaders, _responseHeaders);
			}
			return _responseHeaders;
		}
		
		public int getContentLength() {
			return _contentLength;
		}
		
		public String getContentType() {
			return _contentType;
		}
		
	}

	/**
	 * Null-tolerant close that swallows any exception, for use in finally blocks.
	 */
	public static void close(CreateSocketResponse response) {
		if (response != null) {
			try {
				response.close();
			}
			catch (Exception e) {}
		}
	}
	
	/**
	 * Looks up the upper-cased name plus a colon with StringUtils.indexOf and takes the text from
	 * the index it reports up to the next newline, trimmed; an index of zero or less counts as no
	 * match. With strContains set, it moves on to later occurrences until a value contains that
	 * text, returning the last one checked if none does. A null block gives null, and no match at
	 * all gives null.
	 */
	static String getHeaderValueFromHeaderBlock(String strHeaderBlock, String strHeaderName, String strContains) {
		if (strHeaderBlock != null) {
			String output = null;
			int iCurr = 0;
			int iStart;
			do {
				iStart = StringUtils.indexOf(strHeaderBlock.toUpperCase(), strHeaderName.toUpperCase() + ":", iCurr, true);
				if (iStart <= 0) {
					return output;
				}
				
				iCurr = strHeaderBlock.indexOf("\n", iStart);
				if (iCurr < 0) {
					iCurr = strHeaderBlock.length();
				}
				
				output = strHeaderBlock.substring(iStart, iCurr).trim();
			} while (strContains != null && !output.contains(strContains) && iCurr < strHeaderBlock.length());
			return output;
		}
		return null;
	}
	
	public static String getHeaderValueFromHeaderBlock(String strHeaderBlock, String strHeaderName) {
		return getHeaderValueFromHeaderBlock(strHeaderBlock, strHeaderName, null);
	}
	
	/**
	 * Dotted-quad pattern compiled on first use by createSslSocket; it matches IPv4 literals only,
	 * so bracketed IPv6 hosts are excluded by a separate check.
	 */
	static Pattern g_patternIpV4NumericAddress = null;
	
	/**
	 * Returns an unconnected TLS socket from the factory that SslUtils.ignoreSslServerCertErrors
	 * supplies. For names that are neither bracketed IPv6 nor dotted IPv4 it turns on server name
	 * indication by reflection: on SDK 17 and later through the factory's setHostname(Socket,
	 * String), on older releases through the socket's own setHostname(String). If the reflective
	 * call is missing or fails, that is logged and the socket is returned without SNI.
	 */
	public static Socket createSslSocket(String strHostname) throws IOException {
		SSLSocketFactory sslFactory = SslUtils.ignoreSslServerCertErrors();
		Socket s = sslFactory.createSocket();
		if (g_patternIpV4NumericAddress == null) {
			g_patternIpV4NumericAddress = Pattern.compile("^(?:[0-9]{1,3}\\.){3}[0-9]{1,3}$");
		}
		if (!strHostname.startsWith("[") && !g_patternIpV4NumericAddress.matcher(strHostname).matches()) {
			if (FragmentationUtils.getSdkInt() >= 17) {
				// support server name indication
				try {
					Method methodSetHostname = sslFactory.getClass().getMethod("setHostname", Socket.class, String.class);
					if (methodSetHostname != null) {
						methodSetHostname.invoke(sslFactory, s, strHostname);
					}
				} catch (Exception e) {
					Log.w(LOG_TAG, "SNI not useable", e);
				}
			}
			else {
				try {
					Method methodSetHostname = s.getClass().getMethod("setHostname", String.class);
					if (methodSetHostname != null) {
						methodSetHostname.invoke(s, strHostname);
					}
				} catch (Exception e) {
					Log.w(LOG_TAG, "SNI not useable", e);
				}
			}
		}
		return s;
	}
	
	/**
	 * Opens a plain or TLS socket and connects it. Options are set before connecting: linger-reset
	 * from the thread's flag, address reuse, the read timeout, no-delay and 16 KiB buffers, and a
	 * positive iLocalPort binds that local port first. If any step throws, the finally block
	 * closes the half-built socket and the exception propagates, so callers get either a connected
	 * socket or an exception.
	 */
	public static Socket createSocketAndConnect(int iLocalPort, String strIp, int iPort, boolean bSsl, int iConnTimeoutMillis, int iReadTimeoutMillis
			, boolean bTcpNoDelay) throws IOException
    {
		Socket s = null;
		boolean bOk = false;
		
		try {
			if (bSsl) {
				s = createSslSocket(strIp);
			}
			else {
				s = new Socket();
			}

			if (getLingerResetConnection()) {
				s.setSoLinger(true, 0);
			}
			s.setReuseAddress(true);
			s.setSoTimeout(iReadTimeoutMillis);
			s.setTcpNoDelay(bTcpNoDelay);
			s.setReceiveBufferSize(1024*16);
			s.setSendBufferSize(1024*16);
			
			if (iLocalPort > 0) {
				s.bind(new InetSocketAddress(iLocalPort));
			}
			s.connect(new InetSocketAddress(strIp, iPort), iConnTimeoutMillis);
			bOk = true;
		}
		finally {
			if (!bOk) {
				CloseUtils.close(s);
			}
		}
		
		return s;
	}

	public static Socket createSocketAndConnect(String strIp, int iPort, boolean bSsl, int iConnTimeoutMillis, int iReadTimeoutMillis) throws IOException {
		return createSocketAndConnect(-1, strIp, iPort, bSsl, iConnTimeoutMillis, iReadTimeoutMillis, getTcpNoDelay());
	}
	
	/**
	 * Removes the first header whose name matches case-insensitively and reports whether one was
	 * found. Breaking right after the removal keeps the for-each iterator from advancing over a
	 * modified list, which would throw ConcurrentModificationException on an ArrayList.
	 */
	public static boolean removeHeader(List<Header> responseHeaders, String strHeader) {
		boolean output = false;
		String strKey = strHeader.toUpperCase();
		for (Header h: responseHeaders) {
			String strCurr = h.getName().toUpperCase();
			if (strKey.equals(strCurr)) {
				responseHeaders.remove(h);
				output = true;
				break;
			}
		}
		return output;
	}
	
	/**
	 * Resolves host, port and TLS from the URL with getHostAndPortFromUrl, using iDefaultPort when
	 * the URL names no port, and connects with those.
	 */
	public static Socket createSocketAndConnect(int iLocalPort, String strUrl, int iDefaultPort, int iConnTimeoutMillis, int iReadTimeoutMillis
			, boolean bTcpNoDelay) throws IOException {
		Ptr<String> pHost = new Ptr<String>();
		Ptr<Integer> pPort = new Ptr<Integer>();
		Ptr<Boolean> pSsl = new Ptr<Boolean>();
		getHostAndPortFromUrl(strUrl, iDefaultPort, pHost, pPort, pSsl);
		
		return createSocketAndConnect(iLocalPort, pHost.get(), pPort.get(), pSsl.get(), iConnTimeoutMillis, iReadTimeoutMillis, bTcpNoDelay);
	}
	
	public static Socket createSocketAndConnect(String strUrl, int iDefaultPort, int iConnTimeoutMillis, int iReadTimeoutMillis) throws IOException {
		return createSocketAndConnect(-1, strUrl, iDefaultPort, iConnTimeoutMillis, iReadTimeoutMillis, getTcpNoDelay());
	}
	
	/**
	 * Builds the Basic credential, or null when both user name and password are null or empty.
	 * Each side passes through EncodingUtils.decodeVar before being joined with a colon and
	 * Base64-encoded from its platform-default bytes, and the PASS_BLANK_USERNAME sentinel turns
	 * into an empty user name.
	 */
	public static String getBasicAuthString(String strUsername, String strPassword) {
		String encoding = null;
		if((strUsername != null && strUsername.length() > 0) || (strPassword != null && strPassword.length() > 0)) {
    		String strUser = (strUsername == null || PASS_BLANK_USERNAME.equals(strUsername) ? "" : strUsername);
    		String strPass = (strPassword == null ? "" : strPassword);
    		String token = EncodingUtils.decodeVar(strUser) + ":" + EncodingUtils.decodeVar(strPass); 
    		token = EncodingUtils.base64Encode(token.getBytes());
    		encoding = token;
		}
		return encoding;
	}
	
	/**
	 * Builds a complete request head into the thread's shared StringBuilder and reports host, port
	 * and TLS through the optional pointers. Caller headers are copied first and suppress the
	 * matching defaults for User-Agent, Accept, Referer, Content-Type and Connection. With post
	 * parts, Content-Length is their summed lenItem. A cached digest answer for this URL, user,
	 * password and method takes precedence over Basic auth. The head ends with its blank line, so
	 * the body can be written straight after it.
	 */
	public static StringBuilder getHttpRequestAndHeaders(String strUrl, Ptr<String> pIp, Ptr<Integer> pPort, Ptr<Boolean> pSsl,
			String strUsername, String strPassword, String strMethod, String strHttpVersion, List<Header> requestHeaders, List<PostPart> postParts)
			throws MalformedURLException {
		URL url = new URL(strUrl);
		
		String strIp = url.getHost();
		if (pIp != null) {
			pIp.set(strIp);
		}
		
		// Only an https scheme counts as TLS here; the port then defaults to 443, and to 80
		// otherwise.
		boolean bSsl = url.getProtocol().startsWith("https");
		if (pSsl != null) {
			pSsl.set(bSsl);
		}
		
		int iPort = url.getPort();
		if (iPort < 0) {
			if (bSsl) {
				iPort = 443;
			}
			else {
				iPort = 80;
			}
		}
		if (pPort != null) {
			pPort.set(iPort);
		}
		
		String strPath = url.getPath();
		if (strPath.length() == 0) {
			strPath = "/";
		}
		else {
			// Spaces in the path are sent as plus signs; the query is appended as parsed, without
			// that change.
			strPath = strPath.replaceAll(" ", "+");
		}
		String strQuery = url.getQuery();
		if (strQuery != null && strQuery.length() > 0) {
			strPath += "?" + strQuery;
		}
		
        StringBuilder buf = WebCamUtils.getStringBuilder();
        
        buf.append(strMethod).append(" ").append(strPath).append(" HTTP/" + strHttpVersion).append("\r\n");
		// The port is left out of the Host header only for 80, so an https URL on 443 is sent as
		// "host:443".
		buf.append("Host: ").append(strIp).append(iPort == 80 ? "" : ":" + iPort).append("\r\n");

		boolean bSetUserAgent = true;
		boolean bSetAccept = true;
		boolean bSetReferer = true;
		boolean bSetContentType = true;
		boolean bSetConnection = true;
		if (requestHeaders != null) {
			for (Header h: requestHeaders) {
				String strKey = h.getName();
				String strValue = h.getValue();
				buf.append(strKey).append(": ").append(strValue).append("\r\n");
				if ("User-Agent".equalsIgnoreCase(strKey)) {
					bSetUserAgent = false;
				}
				else if ("Accept".equalsIgnoreCase(strKey)) {
					bSetAccept = false;
				}
				else if ("Referer".equalsIgnoreCase(strKey)) {
					bSetReferer = false;
				}
				else if ("Content-Type".equalsIgnoreCase(strKey)) {
					bSetContentType = false;
				}
				else if ("Connection".equalsIgnoreCase(strKey)) {
					bSetConnection = false;
				}
			}
		}
		if (bSetUserAgent) {
			buf.append("User-Agent: " + BROWSER_USERAGENT_DEFAULT).append("\r\n");
		}
		if (bSetAccept) {
			buf.append("Accept: */*\r\n");
		}
		if (bSetReferer) {
			buf.append("Referer: " + strUrl).append("\r\n");
		}
		if (bSetConnection) {
			buf.append("Connection: close").append("\r\n");
		}
		if (postParts != null) {
			if (bSetContentType) {
				buf.append("Content-Type: application/x-www-form-urlencoded\r\n");
			}
			int postLength = 0;
			for (PostPart part: postParts) {
				postLength += part.lenItem;
			}
			buf.append("Content-Length").append(": ").append(postLength).append("\r\n");
		}

		// The lookup key is built from the URL, credentials and method, and createSocketResponse
		// stores digest answers under a key made with the same GET or POST method these builders
		// use.
		String strDigestHeaderValue = DigestAuthUtils.getDigestCache(DigestAuthUtils.getDigestCacheKeyMethod(strUrl, strUsername, strPassword, strMethod));
		if (strDigestHeaderValue != null) {
			buf.append("Authorization: Digest ").append(strDigestHeaderValue).append("\r\n");
		}
		else {
			String encoding = getBasicAuthString(strUsername, strPassword);
			if(encoding != null) {
				buf.append("Authorization: Basic " + encoding).append("\r\n");
			}
		}
		
		buf.append("\r\n");
		return buf;
	}
	
	/**
	 * Sends a GET, or a POST when post parts are given, and returns the socket without reading
	 * anything; it returns null without sending when isThreadCancelled is true. The head mirrors
	 * getHttpRequestAndHeaders with the thread's HTTP version, except that the Host header also
	 * omits port 443. An existing response's socket is reused when it has one; otherwise a new
	 * connection is made with CONN_TIMEOUT, and an existing response that lacked a socket adopts
	 * the new socket and its raw input stream.
	 */
	public static Socket createSocketManual(CreateSocketResponse existingSR, String strUrl, String strUsername, String strPassword, List<Header> requestHeaders, int iReadTimeoutMillis
			, List<PostPart> postParts) throws IOException
    {
		Socket s = null;
		
		if (!isThreadCancelled()) {
			URL url = new URL(strUrl);
			
			String strIp = url.getHost();
			
			boolean bSsl = url.getProtocol().startsWith("https");
			
			int iPort = url.getPort();
			if (iPort < 0) {
				if (bSsl) {
					iPort = 443;
				}
				else {
					iPort = 80;
				}
			}
			
			String strPath = url.getPath();
			if (strPath.length() == 0) {
				strPath = "/";
			}
			else {
				strPath = strPath.replaceAll(" ", "+");
			}
			String strQuery = url.getQuery();
			if (strQuery != null && strQuery.length() > 0) {
				strPath += "?" + strQuery;
			}
			
	        StringBuilder buf = WebCamUtils.getStringBuilder();
	        
	        String strMethod;
	        if (postParts == null)
	        	strMethod = "GET";
	        else
	        	strMethod = "POST";
	        
	        buf.append(strMethod).append(" ").append(strPath).append(" HTTP/" + getThreadLocalHttpVersion()).append("\r\n");
			buf.append("Host: ").append(strIp).append(iPort == 80 || iPort == 443 ? "" : ":" + iPort).append("\r\n");
	
			boolean bSetUserAgent = true;
			boolean bSetAccept = true;
			boolean bSetReferer = true;
			boolean bSetContentType = true;
			boolean bSetConnection = true;
			if (requestHeaders != null) {
				for (Header h: requestHeaders) {
					String strKey = h.getName();
					String strValue = h.getValue();
					buf.append(strKey).append(": ").append(strValue).append("\r\n");
					if ("User-Agent".equalsIgnoreCase(strKey)) {
						bSetUserAgent = false;
					}
					else if ("Accept".equalsIgnoreCase(strKey)) {
						bSetAccept = false;
					}
					else if ("Referer".equalsIgnoreCase(strKey)) {
						bSetReferer = false;
					}
					else if ("Content-Type".equalsIgnoreCase(strKey)) {
						bSetContentType = false;
					}
					else if ("Connection".equalsIgnoreCase(strKey)) {
						bSetConnection = false;
					}
				}
			}
			if (bSetUserAgent) {
				buf.append("User-Agent: " + BROWSER_USERAGENT_DEFAULT).append("\r\n");
			}
			if (bSetAccept) {
				buf.append("Accept: */*\r\n");
			}
			if (bSetReferer) {
				buf.append("Referer: " + strUrl).append("\r\n");
			}
			if (bSetConnection) {
				buf.append("Connection: close").append("\r\n");
			}
			if (postParts != null) {
				if (bSetContentType) {
					buf.append("Content-Type: application/x-www-form-urlencoded\r\n");
				}
				int postLength = 0;
				for (PostPart part: postParts) {
					postLength += part.lenItem;
				}
				buf.append("Content-Length: " + postLength).append("\r\n");
			}
			
			String strDigestHeaderValue = DigestAuthUtils.getDigestCache(DigestAuthUtils.getDigestCacheKeyMethod(strUrl, strUsername, strPassword, strMethod));
			if (strDigestHeaderValue != null) {
				buf.append("Authorization: Digest ").append(strDigestHeaderValue).append("\r\n");
			}
			else {
				String encoding = getBasicAuthString(strUsername, strPassword);
				if(encoding != null) {
					buf.append("Authorization: Basic " + encoding).append("\r\n");
				}
			}
			
			buf.append("\r\n");
			
			String strBuf = buf.toString();

			if (existingSR != null) {
				s = existingSR._s;
			}
			
			if (s == null) {
				s = createSocketAndConnect(strIp, iPort, bSsl, CONN_TIMEOUT, iReadTimeoutMillis);
			}
			
			if (s != null && existingSR != null && existingSR._s == null) {
				existingSR._s = s;
				existingSR._is = s.getInputStream();
			}
			
			OutputStream out = s.getOutputStream();
			// The head goes first, then each part in list order, exactly the bytes counted into
			// Content-Length.
			out.write(strBuf.getBytes());
			if (postParts != null) {
				for (PostPart part: postParts) {
					out.write(part.bufItem, part.iOffset, part.lenItem);
				}
			}
		}
		
		return s;
	}
	
	public static Socket createSocketManual(String strUrl, String strUsername, String strPassword, List<Header> requestHeaders, int iReadTimeoutMillis
			, List<PostPart> postParts) throws IOException
    {
		return createSocketManual(null, strUrl, strUsername, strPassword, requestHeaders, iReadTimeoutMillis, postParts);
	}
	
	/**
	 * Wraps a text body as a single post part, making the request a POST; a null text sends a GET.
	 */
	public static Socket createSocketManual(String strUrl, String strUsername, String strPassword, List<Header> requestHeaders, int iReadTimeoutMillis
			, String strPostText) throws IOException {
		ArrayList<PostPart> postParts = null;

		if (strPostText != null) {
			postParts = new ArrayList<PostPart>();
			PostPart postPart = new PostPart(strPostText.getBytes(), strPostText.length());
			postParts.add(postPart);
		}
		
		return createSocketManual(strUrl, strUsername, strPassword, requestHeaders, iReadTimeoutMillis, postParts);
	}

	/**
	 * Reads the header lines that follow the status line up to and including the blank line that
	 * ends them, returning the raw text, or null if the stream ends first. The counter starts at
	 * one because readStatusCode has already consumed the status line's newline, so a reply with
	 * no headers ends at its first newline. Carriage returns are ignored and a zero byte counts
	 * like a newline, while any other byte resets the count. The shared read buffer's length caps
	 * the block.
	 */
	public static String readResponseHeaders(InputStream is) throws IOException {
		try {
			byte [] headers = ResourceUtils.getReadBuf();
			headers[0] = 0;
			
			int i = 0;
			int b;
			int iConsecutiveReturnsFound = 1;
			while (i < headers.length && iConsecutiveReturnsFound < 2) {
				b = is.read();
				
				if (b == -1) {
					Log.d(LOG_TAG, "failed to read response headers");
					return null;
				}
				
				headers[i++] = (byte)b;
				
				if (b != '\r') {
					if (b == '\n') {
						++iConsecutiveReturnsFound;
					}
					else if (b == 0) {
						++iConsecutiveReturnsFound;
					}
					else {
						iConsecutiveReturnsFound = 0;
					}
				}
			}
			
			String strHeaders = new String(headers, 0, i);
			
			return strHeaders;
		} catch (IOException e) {
			Log.d(LOG_TAG, "failed to read response headers", e);
			throw e;
		}
	}
	
	/**
	 * Splits on LF or CRLF and keeps lines with a colon after at least one character; the name is
	 * kept as written and the value is trimmed. Lines without such a colon, such as the blank
	 * terminator, are dropped.
	 */
	public static void getHeaders(String strHeaders, List<Header> output) {
		if (strHeaders != null) {
			String [] arrHeaders = strHeaders.split("\r?\n");
			for (int i=0; i<arrHeaders.length; i++) {
				String strHeader = arrHeaders[i];
				int iStart = strHeader.indexOf(":");
				if (iStart > 0) {
					String key = strHeader.substring(0, iStart);
					String value = strHeader.substring(iStart+1).trim();
					Header header = new Header(key, value);
					output.add(header);
				}
			}
		}
	}
	
	public static List<Header> getHeaders(String strHeaders) {
		ArrayList<Header> output = new ArrayList<Header>();;
		getHeaders(strHeaders, output);
		return output;
	}
	
	/**
	 * Checks the first two bytes for "HT" in either case, then parses the rest of the status line
	 * and leaves the stream just after its newline. The code is the text between the first and
	 * second spaces, or between the first space and the line end when there is no reason phrase.
	 * Example: "HTTP/1.1 200 OK\r\n" gives 200, and so does "HTTP/1.0 200\r\n" once its trailing
	 * carriage return is trimmed. It gives up after 200 bytes, and any failure leaves −1.
	 */
	public static int readStatusCode(InputStream is) {
		int output = -1;
		// Clearing this thread's last response first means a failed or non-HTTP reply never leaves
		// an older status or header block behind.
		getLastUrlResponse().set(null, output, -1, null);
		
		try {
			int iRead = is.read();
			if (iRead != 'H' && iRead != 'h') {
				return output;
			}
			iRead = is.read();
			if (iRead != 'T' && iRead != 't') {
				return output;
			}
			
			byte [] buf = ResourceUtils.getReadBuf();
			int i = 0;
			
			int iStart = -1;
			int iEnd = -1;
			
LOOP:		while (true) {
				iRead = is.read();
				if (iRead < 0) {
					break LOOP;
				}
				buf[i++] = (byte)iRead;
				// Each byte is stored at i before i advances, so iStart is the index just past the
				// first space and iEnd the index of the second space.
				if (iRead == ' ') {
					if (iStart == -1) {
						iStart = i;
					}
					else if (iEnd == -1) {
						iEnd = i-1;
					}
				}
				else if (iRead == '\n') {
					if (iStart > 0 && iEnd < 0) {
						iEnd = i-1;
						if (buf[iEnd-1] == '\r') --iEnd;
					}
					
				    if (iStart > 0 && iEnd > 0) {
				        String strStatusCode = new String(buf, iStart, iEnd-iStart);
		                output = Integer.parseInt(strStatusCode);
				    }
					break LOOP;
				}
				if (i >= 200) {
					break LOOP;
				}
			}
		}
		catch (Exception e) {
			Log.e(LOG_TAG, "get status code failed: " + e.getMessage());
		}
		
		getLastUrlResponse()._iStatusCode = output;
		return output;
	}
	
	/**
	 * Text-body convenience overload; a non-null text makes the request a POST.
	 */
	public static CreateSocketResponse createSocketResponse(CreateSocketResponse existingSR, String strUrl, String strUsername, String strPassword
			, List<Header> requestHeaders, int iReadTimeoutMillis, String strPostText, boolean bBufferedInputStream) throws IOException {
		ArrayList<PostPart> postParts = null;

		if (strPostText != null) {
			postParts = new ArrayList<PostPart>();
			PostPart postPart = new PostPart(strPostText.getBytes(), strPostText.length());
			postParts.add(postPart);
		}
		
		return createSocketResponse(existingSR, strUrl, strUsername, strPassword, requestHeaders, iReadTimeoutMillis, postParts, bBufferedInputStream);
	}
	
	/**
	 * Main hand-built request: send, read status and headers, then handle at most one redirect and
	 * one digest retry. A 301, 302 or 303 is followed once, when this thread allows redirects, to
	 * the Location resolved against the request URL by replaceUrlPath, on a new connection. A 401
	 * with a user name stores the digest challenge and, when that yields a cache key, resends,
	 * reusing the connection only on HTTP 1.1 when the server did not ask to close and the whole
	 * error body of known length could be skipped. The caller's requestHeaders list can be changed
	 * here, since a redirect cookie replaces any Cookie header in it.
	 */
	public static CreateSocketResponse createSocketResponse(CreateSocketResponse existingSR, String strUrl, String strUsername, String strPassword
			, List<Header> requestHeaders, int iReadTimeoutMillis, List<PostPart> postParts, boolean bBufferedInputStream) throws IOException
    {
		CreateSocketResponse output = existingSR;
		if (output == null) {
			output = new CreateSocketResponse();
		}
		Socket s = output._s;
		InputStream is = output._is;
		int iStatusCode = -1;
		String strResponseHeaders = null;
		
		// With an existing response this reuses its socket, or stores a new one into it if it had
		// none, so the caller's object and s refer to the same socket from here on.
		s = createSocketManual(existingSR, strUrl, strUsername, strPassword, requestHeaders, iReadTimeoutMillis, postParts);
		if (s != null) {
	    	is = s.getInputStream();
	    	iStatusCode = readStatusCode(is);
	    	if (iStatusCode > 0) {
				strResponseHeaders = readResponseHeaders(is);
				if ((iStatusCode == 301 || iStatusCode == 302
						|| iStatusCode == 303) && getAllowRedirect()) {
					String strNewUrl = getHeaderValueFromHeaderBlock(strResponseHeaders, "Location");
					if (strNewUrl != null) {
						strNewUrl = replaceUrlPath(strUrl, strNewUrl);
						
						// A cookie set by the redirecting reply is sent on the follow-up; if the
						// second reply sets none of its own, the first one is prefixed to its
						// header block so later cookie lookups such as getCookie still find it.
						String strCookie = getHeaderValueFromHeaderBlock(strResponseHeaders, "Set-Cookie");
						if (strCookie != null) {
							if (requestHeaders == null) {
								requestHeaders = new ArrayList<Header>();
							}
							else {
								removeHeader(requestHeaders, "Cookie");
							}
							requestHeaders.add(new Header("Cookie", strCookie));
						}
						
						// The redirect hop goes out on a new socket without the existing response,
						// so the caller's object holds its old, now closed socket until the fields
						// are written back at the end.
						CloseUtils.close(is);
						CloseUtils.close(s);
						
						s = createSocketManual(strNewUrl, strUsername, strPassword, requestHeaders, iReadTimeoutMillis, postParts);
				    	is = s.getInputStream();
				    	iStatusCode = readStatusCode (is);
				    	if (iStatusCode > 0) {
							strResponseHeaders = readResponseHeaders (is);
							if (strCookie != null && strResponseHeaders != null
									&& !StringUtils.contains(strResponseHeaders, "Set-Cookie")) {
								strResponseHeaders = "Set-Cookie: " + strCookie + "\r\n" + strResponseHeaders;
							}
						}
					}
				}

				// A null key from storeDigestCacheForResponse returns the 401 to the caller as it
				// is; otherwise the request is sent again, and both request builders pick up the
				// freshly cached digest answer instead of Basic credentials.
				if (iStatusCode == 401 && !StringUtils.isEmpty(strUsername)) {
					String strDigestCacheKey = DigestAuthUtils.storeDigestCacheForResponse(strUrl, strUsername, strPassword, postParts != null ? "POST" : "GET", strResponseHeaders);
					if (strDigestCacheKey != null) {
						boolean bClose = true;
						// Reuse needs the error body skipped to its end, or the retry's status
						// line would be read from the middle of it; no Content-Length, a close
						// request or a short skip makes the code close and reconnect instead.
						if (strResponseHeaders != null && HTTP_VERSION_1_1.equals(getThreadLocalHttpVersion())) {
							String strConnection = getHeaderValueFromHeaderBlock(strResponseHeaders, "Connection");
							if (strConnection == null || !StringUtils.contains(strConnection.toLowerCase(), "close")) {
								String strLength = getHeaderValueFromHeaderBlock(strResponseHeaders, "Content-Length");
								int length = StringUtils.toint(strLength, -1);
								if (length >= 0) {
									int iSkipped = ResourceUtils.skipBytes(is, length);
									if (iSkipped == length) {
										bClose = false;
									}
								}
							}
						}

						try {
							if (bClose) {
								CloseUtils.close(is);
								is = null;
								CloseUtils.close(s);
								s = null;
							}
									
							if (bClose) {
								s = createSocketManual(strUrl, strUsername, strPassword, requestHeaders, iReadTimeoutMillis, postParts);
						    	is = s.getInputStream();
							}
							else {
						        // On the reused connection the request is rebuilt with
						        // getHttpRequestAndHeaders, whose Host header omits only port 80,
						        // and written together with the body parts.
						        StringBuilder buf = WebCamUtils.getHttpRequestAndHeaders(strUrl, null, null, null, strUsername, strPassword
						        		, postParts == null ? "GET" : "POST", getThreadLocalHttpVersion(), requestHeaders, postParts);
								OutputStream os = s.getOutputStream();
								os.write(buf.toString().getBytes());
								if (postParts != null) {
									for (PostPart part: postParts) {
										os.write(part.bufItem, part.iOffset, part.lenItem);
									}
								}
							}
							iStatusCode = readStatusCode(is);
		                	if (iStatusCode > 0) {
		                		strResponseHeaders = readResponseHeaders (is);
		                	}
						}
						catch (Throwable e) {
							// A failed retry, by exception or by another 401, erases the cached
							// digest entry, so later requests fall back to Basic credentials until
							// a new challenge is stored.
							if (iStatusCode == 401) {
								DigestAuthUtils.storeDigestCache(strDigestCacheKey, null);
							}
							throw e;
						}
						if (iStatusCode == 401) {
							DigestAuthUtils.storeDigestCache(strDigestCacheKey, null);
						}
					}
				}
	    	}
		}
		
		// Content-Length stays −1 when absent or not a number; the same values go into both this
		// thread's UrlResponse and the returned object.
		int length = -1;
		String contentType = null;
		if (strResponseHeaders != null) {
			try {
				String strLength = getHeaderValueFromHeaderBlock(strResponseHeaders, "Content-Length");
				length = Integer.parseInt(strLength);
			} catch (Exception e) {}
			
			contentType = getHeaderValueFromHeaderBlock(strResponseHeaders, "Content-Type");
		}
    	
		// Wrapping is skipped while the caller's own socket is still in use, so a stream belonging
		// to that response is not wrapped again; a fresh or replaced socket gets a mark-capable
		// stream when bBufferedInputStream asks for it.
		if ((existingSR == null || existingSR._s != s) && bBufferedInputStream) {
			if (is != null && !is.markSupported()) {
				is = new BufferedInputStream(is, ResourceUtils.READBUF_SIZE);
			}
		}
		
		// This thread's UrlResponse is the object doForUrlContentManual then hands to its
		// callback.
		UrlResponse urlResponse = setUrlResponse(is, iStatusCode, length, contentType);
		if (strResponseHeaders != null) {
			urlResponse._strResponseHeaders = strResponseHeaders;
			urlResponse._transferEncoding = getHeaderValueFromHeaderBlock(strResponseHeaders, "Transfer-Encoding");
			urlResponse._contentEncoding = getHeaderValueFromHeaderBlock(strResponseHeaders, "Content-Encoding");
		}
		
		output._s = s;
		output._is = is;
		output._iStatusCode = iStatusCode;
		output._strResponseHeaders = strResponseHeaders;
		output._contentLength = length;
		output._contentType = contentType;
		
		return output;
    }
	
	/**
	 * Runs createSocketResponse and hands this thread's UrlResponse to callback.notifySuccess
	 * while the socket is open; the response is closed in finally as soon as the callback returns,
	 * so the body must be read inside it. Any exception, including one thrown by notifySuccess,
	 * goes to notifyFailure instead, and exceptions from notifyFailure are logged and dropped. A
	 * given responseHeaders list is cleared and refilled from the raw header block.
	 */
	public static void doForUrlContentManual(String strUrl, String strUsername, String strPassword, AsyncCallbackInterface<UrlResponse> callback, List<Header> requestHeaders
			, int iReadTimeoutMillis
			, List<PostPart> postParts, List<Header> responseHeaders, boolean bBufferedInputStream) {
		
		CreateSocketResponse response = null;
		
		boolean bOK = false;
		Exception error = null;
		try {
			response = createSocketResponse(null, strUrl, strUsername, strPassword, requestHeaders, iReadTimeoutMillis, postParts, bBufferedInputStream);
	    	UrlResponse urlResponse = getLastUrlResponse();
			if (responseHeaders != null) {
				responseHeaders.clear();
				getHeaders(response._strResponseHeaders, responseHeaders);
			}
			callback.notifySuccess(urlResponse);
			bOK = true;
		}
		catch (Exception e) {
			// Only this exception type is logged here; other failures reach the callback without a
			// log entry.
			if (e.getClass().getSimpleName().equals("NetworkOnMainThreadException")) {
				Log.d(LOG_TAG, "failed to get content from url: " + strUrl, e);
			}
			error = e;
		} finally {
			close(response);
		}
		if (!bOK) {
			try {
				callback.notifyFailure(error);
			}
			catch (Exception e) {
				Log.d(LOG_TAG, "notifyFailure exceptioned", e);
			}
		}
	}
	
	public static void doForUrlContentManual(String strUrl, String strUsername, String strPassword, AsyncCallbackInterface<UrlResponse> callback, List<Header> requestHeaders
			, int iReadTimeoutMillis
			, String strPostText, List<Header> responseHeaders, boolean bBufferedInputStream) {
		ArrayList<PostPart> postParts = null;

		if (strPostText != null) {
			postParts = new ArrayList<PostPart>();
			PostPart postPart = new PostPart(strPostText.getBytes(), strPostText.length());
			postParts.add(postPart);
		}
		
		doForUrlContentManual(strUrl, strUsername, strPassword, callback, requestHeaders, iReadTimeoutMillis, postParts, responseHeaders, bBufferedInputStream);
	}

	/**
	 * Synchronous GET that returns the body text through readResponseString, or null on failure or
	 * on the statuses it rejects. The result lives in this thread's shared string holder and is
	 * read back as the method returns.
	 */
	public static String loadWebCamTextManual(String strUrl, String strUsername, String strPassword, List<Header> requestHeaders, int iReadTimeoutMillis
			, List<Header> responseHeaders) {
		final Ptr<String> output = WebCamUtils.getPtrString();
		doForUrlContentManual(strUrl, strUsername, strPassword, new AsyncCallbackInterface<UrlResponse>() {

			@Override
			public void notifySuccess(UrlResponse urlResponse) {
				
				String out = readResponseString(urlResponse);
				output.set(out);
			}

			@Override
			public void notifyFailure(Throwable error) {
			}
			
		}, requestHeaders, iReadTimeoutMillis, (String) null, responseHeaders, false);
		
		return output.get();
	}
	public static String loadWebCamTextManual(String strUrl, String strUsername, String strPassword, List<Header> requestHeaders, int iReadTimeoutMillis) {
		return loadWebCamTextManual(strUrl, strUsername, strPassword, requestHeaders, iReadTimeoutMillis, null /*responseHeaders*/);
	}
	
	public static String loadWebCamTextManual(String strUrl, String strUsername, String strPassword, int iReadTimeoutMillis) {
		return loadWebCamTextManual(strUrl, strUsername, strPassword, null, iReadTimeoutMillis, null /*responseHeaders*/);
	}
	
	/**
	 * POST counterpart: the parts form the body and the reply text is read the same way.
	 */
	public static String postWebCamTextManual(String strUrl, String strUsername, String strPassword, List<Header> requestHeaders, int iReadTimeoutMillis
			, List<PostPart> postParts, List<Header> responseHeaders) {
		final Ptr<String> output = WebCamUtils.getPtrString();
		doForUrlContentManual(strUrl, strUsername, strPassword, new AsyncCallbackInterface<UrlResponse>() {

			@Override
			public void notifySuccess(UrlResponse urlResponse) {
				
				String out = readResponseString(urlResponse);
				output.set(out);
			}

			@Override
			public void notifyFailure(Throwable error) {
			}
			
		}, requestHeaders, iReadTimeoutMillis, postParts, responseHeaders, false);
		
		return output.get();
	}
	
	public static String postWebCamTextManual(String strUrl, String strUsername, String strPassword, List<Header> requestHeaders, int iReadTimeoutMillis
			, String strPostText, List<Header> responseHeaders) {
		ArrayList<PostPart> postParts = null;

		if (strPostText != null) {
			postParts = new ArrayList<PostPart>();
			PostPart postPart = new PostPart(strPostText.getBytes(), strPostText.length());
			postParts.add(postPart);
		}
		return postWebCamTextManual(strUrl, strUsername, strPassword, requestHeaders, iReadTimeoutMillis, postParts, responseHeaders);
	}
	
	public static String postWebCamTextManual(String strUrl, String strUsername, String strPassword, List<Header> requestHeaders, int iReadTimeoutMillis
			, String strPostText) {
		return postWebCamTextManual(strUrl, strUsername, strPassword, requestHeaders, iReadTimeoutMillis, strPostText, null);
	}
	
	public static String postWebCamTextManual(String strUrl, String strUsername, String strPassword, int iReadTimeoutMillis, String strPostText) {
		return postWebCamTextManual(strUrl, strUsername, strPassword, null, iReadTimeoutMillis, strPostText, null);
	}
	
	/**
	 * Synchronous GET of one image with the global READ_TIMEOUT and a buffered stream, decoded by
	 * readResponseBitmap; null on any failure.
	 */
	public static Bitmap loadWebCamBitmapManual(String strUrl, String strUsername, String strPassword, final int iSubSample, final byte [] endMarker,
			List<Header> requestHeaders, List<Header> responseHeaders) {
		final Ptr<Bitmap> output = WebCamUtils.getPtrBitmap();
		doForUrlContentManual(strUrl, strUsername, strPassword, new AsyncCallbackInterface<UrlResponse>() {

			public void notifySuccess(UrlResponse urlResponse) {

				Bitmap b = readResponseBitmap(urlResponse, iSubSample, endMarker);
				output.set(b);
			}

			public void notifyFailure(Throwable error) {
			}
			
		}, requestHeaders, READ_TIMEOUT, (String) null, responseHeaders, true);
		return output.get();
	}
	
	public static Bitmap loadWebCamBitmapManual(String strUrl, String strUsername, String strPassword, final int iSubSample, final byte [] endMarker, List<Header> requestHeaders) {
		return loadWebCamBitmapManual(strUrl, strUsername, strPassword, iSubSample, endMarker, requestHeaders, null);
	}
	
	public static Bitmap loadWebCamBitmapManual(String strUrl, String strUsername, String strPassword, final int iSubSample) {
		return loadWebCamBitmapManual(strUrl, strUsername, strPassword, iSubSample, null, null, null);
	}
	
	/**
	 * Builds the shared list once and then returns the same instance, so changing it changes every
	 * later user, including through createSocketResponse adding a redirect cookie when it is
	 * passed as requestHeaders.
	 */
	public static List<Header> getFirefoxRequestHeader() {
		if (g_firefoxRequestHeader != null) {
			return g_firefoxRequestHeader;
		}
		
		List<Header> headers = new java.util.ArrayList<Header>();
		headers.add(new Header("User-Agent", BROWSER_USERAGENT_FIREFOX3));
		
		g_firefoxRequestHeader = headers;

		return g_firefoxRequestHeader;
	}
	
	/**
	 * Sends one request with redirects turned off for this thread, restores the previous setting,
	 * and returns the response already closed, so only its status and headers remain useful.
	 * Returns null, after logging, if the request threw.
	 */
	public static CreateSocketResponse getClosedSocketResponse(String strUrl, String strUsername, String strPassword, List<Header> requestHeaders, String strPostText) {
		boolean bOldRedirect = getAllowRedirect();
		setAllowRedirect(false);
		CreateSocketResponse s = null;
		try {
			s = WebCamUtils.createSocketResponse(strUrl, strUsername, strPassword, requestHeaders, CMD_READ_TIMEOUT, strPostText, false);
		} catch (Exception e) {
			Log.d(LOG_TAG, "failed to get response from url: " + strUrl, e);
		}
		close(s);
		setAllowRedirect(bOldRedirect);
		return s;
	}
	/**
	 * Response headers as a list, or null when no response or no positive status code came back.
	 */
	public static List<Header> getHeaders(String strUrl, String strUsername, String strPassword, List<Header> requestHeaders, String strPostText) {
		List<Header> output = null;
		CreateSocketResponse s = getClosedSocketResponse(strUrl, strUsername, strPassword, requestHeaders, strPostText);
		if (s != null && s.getStatusCode() > 0) {
			output = s.getResponseHeadersMap();
		}
		return output;
	}
	
	/**
	 * Collects the cookies set by one response into a single Cookie-style string through
	 * getCookie.
	 */
	public static String getCookieManual(String strUrl, String strUsername, String strPassword, String strPostText) {
		String output = null;
		List<Header> headers = getHeaders(strUrl, strUsername, strPassword, null, strPostText);
		if (headers != null) {
			output = getCookie(headers);
		}
		return output;
	}
	
	/**
	 * Status code of a GET, after any redirect or digest retry createSocketResponse performs, or
	 * −1 on any failure; the response is closed in finally either way.
	 */
	public static int getStatusCode(String strUrl, String strUsername, String strPassword) {
		int output = -1;
		CreateSocketResponse s = null;
		try {
			s = createSocketResponse(strUrl, strUsername, strPassword, null, CMD_READ_TIMEOUT, null, false);
			output = s.getStatusCode();
		}
		catch (Exception e) {
		}
		finally {
			close(s);
		}
		return output;
	}
	
	/**
	 * Like getStatusCode, but it can POST text and also hands back the parsed headers through
	 * pResponseHeaders; the list is parsed from the stored header string, so it stays usable after
	 * the close.
	 */
	public static int getStatusAndHeadersOnly(String strUrl, String strUsername, String strPassword, List<Header> requestHeaders, Ptr<List<Header>> pResponseHeaders, String strPost) {
		int output = -1;
		CreateSocketResponse s = null;
		try {
			s = createSocketResponse(strUrl, strUsername, strPassword, requestHeaders, CMD_READ_TIMEOUT, strPost, false);
			output = s.getStatusCode();
			if (pResponseHeaders != null) {
				pResponseHeaders.set(s.getResponseHeadersMap());
			}
		}
		catch (Exception e) {
		}
		finally {
			close(s);
		}
		return output;
	}
	
	/**
	 * First header value whose name matches case-insensitively, or null.
	 */
	public static String getHeaderValue(List<Header> responseHeaders, String strHeader) {
		String output = null;
		String strKey = strHeader.toUpperCase();
		for (Header h: responseHeaders) {
			String strCurr = h.getName().toUpperCase();
			if (strKey.equals(strCurr)) {
				output = h.getValue();
				break;
			}
		}
		return output;
	}

	/**
	 * Joins every header named exactly "Set-Cookie", compared case-sensitively, into one string,
	 * keeping each value only up to its first semicolon. Example: "a=1; Path=/" and "b=2" give
	 * "a=1; b=2". A value whose first character is a semicolon is kept whole, because only a
	 * positive index cuts.
	 */
	public static String getCookie(List<Header> responseHeaders) {
		String output = null;
		for (Header h: responseHeaders) {
			if ("Set-Cookie".equals(h.getName())) {
				String value = h.getValue();
				if (value != null) {
					int iEnd = value.indexOf(';');
					if (iEnd > 0) {
						value = value.substring(0, iEnd);
					}
				}
				if (output == null) {
					output = value;
				}
				else {
					output += "; " + value;
				}
			}
		}
		return output;
	}
	
	public static CreateSocketResponse createSocketResponse(String strUrl, String strUsername, String strPassword, List<Header> requestHeaders
			, int iReadTimeoutMillis, String strPostText, boolean bBufferedInputStream) throws IOException
	{
		return createSocketResponse(null, strUrl, strUsername, strPassword, requestHeaders, iReadTimeoutMillis, strPostText, bBufferedInputStream);
	}
	
	/**
	 * Per-thread view of the last response: stream, status, length, type, and the raw header block
	 * with its transfer and content encodings when known; the read helpers choose how to read the
	 * body from these fields.
	 */
	public static class UrlResponse {
		InputStream _is;
		int _iStatusCode;
		int _contentLength;
		String _contentType;
		String _strResponseHeaders;
		String _transferEncoding;
		String _contentEncoding;
		
		UrlResponse() {}
		
		/**
		 * Resets the header-derived fields so a new status never pairs with encodings left from an
		 * earlier response on the same thread.
		 */
		public void set(InputStream is, int iStatusCode, int contentLength, String contentType) {
			_is = is;
			_iStatusCode = iStatusCode;
			_contentLength = contentLength;
			_contentType = contentType;
			
			_strResponseHeaders = null;
			_transferEncoding = null;
			_contentEncoding = null;
		}
		
		/**
		 * Derives length and type from a header block before storing it; a missing or non-numeric
		 * Content-Length leaves −1.
		 */
		public void set(InputStream is, int iStatusCode, String strResponseHeaders) {
			int length = -1;
			String contentType = null;
			if (strResponseHeaders != null) {
				try {
					String strLength = getHeaderValueFromHeaderBlock(strResponseHeaders, "Content-Length");
					length = Integer.parseInt(strLength);
				} catch (Exception e) {}
				
				contentType = getHeaderValueFromHeaderBlock(strResponseHeaders, "Content-Type");
			}

			set(is, iStatusCode, length, contentType);
			
			if (strResponseHeaders != null) {
				_strResponseHeaders = strResponseHeaders;
				_transferEncoding = getHeaderValueFromHeaderBlock(strResponseHeaders, "Transfer-Encoding");
				_contentEncoding = getHeaderValueFromHeaderBlock(strResponseHeaders, "Content-Encoding");
			}
		}
		
		public InputStream getInputStream() {
			return _is;
		}
		public int getStatusCode() {
			return _iStatusCode;
		}
		public String getResponseHeaders() {
			return _strResponseHeaders;
		}
		public int getContentLength() {
			return _contentLength;
		}
	}
	
	/**
	 * Flip matrix built by the first call to flipUpsideDown and reused by every later call.
	 */
	static Matrix aMatrix;
	
	/**
	 * Returns a copy flipped top to bottom, and also mirrored left to right when the cached matrix
	 * was built with that flag. On OutOfMemoryError it clears LastBitmapCache, requests a
	 * collection and returns null; the input is still recycled when bRecycleOld is set.
	 */
	public static Bitmap flipUpsideDown(Bitmap input, boolean bRecycleOld, boolean bFlipLeftRight) {
		if (aMatrix == null) {
			Matrix am = new Matrix();
			am.preScale(bFlipLeftRight ? -1: 1, -1); // mirror and flip across the x axis
			aMatrix = am;
		}

		Bitmap output = null;
		
		synchronized (WebCamUtils.class) {
			try {
				output = Bitmap.createBitmap(input, 0, 0, input.getWidth(), input.getHeight(), aMatrix, false);
			}
			catch (OutOfMemoryError e) {
				LastBitmapCache.clearCache();
	        	System.gc();
				Log.e(LOG_TAG, "OutOfMemoryError", e);
			}
		}
		if (bRecycleOld) {
			input.recycle();
		}
		
		return output;
	}
	/**
	 * Scales both axes by fScale with filtering. On OutOfMemoryError the result is null, and the
	 * old bitmap is still recycled if requested.
	 */
	public static Bitmap scaleBitmap(Bitmap old, float fScale, boolean bRecycleOld) {
		Matrix matrix = new Matrix();
		matrix.postScale(fScale, fScale);
		
		Bitmap b = null;
		synchronized (WebCamUtils.class) {
			try {
				b = Bitmap.createBitmap(old, 0, 0, old.getWidth(), old.getHeight(), matrix, true);
			}
			catch (OutOfMemoryError e) {
				LastBitmapCache.clearCache();
	        	System.gc();
				Log.e(LOG_TAG, "OutOfMemoryError", e);
			}
		}
		if (bRecycleOld) {
			old.recycle();
		}
		return b;
	}
	
	/**
	 * Shrinks by an integer factor: a subsample of 2 scales by 0.5, turning 640x480 into 320x240.
	 */
	public static Bitmap manualSubSample(Bitmap old, int iSubSample, boolean bRecycleOld) {
		float fScale = 1F/iSubSample;
		return scaleBitmap(old, fScale, bRecycleOld);
	}
	
	/**
	 * Returns the cached options for this factor, creating them on first use; the factor indexes a
	 * 32-slot array, so it must be 0 to 31, and the same options object goes to every decode with
	 * that factor.
	 */
	public static BitmapFactory.Options getScaleDownOptions(int iSubSample) {
		BitmapFactory.Options output = _gScaleDownOptions[iSubSample];
		if (output == null) {
			output = new BitmapFactory.Options();
			output.inSampleSize = iSubSample;
			_gScaleDownOptions[iSubSample] = output;
		}
		return output;
	}
	
	/**
	 * Doubles the height with filtering, so 640x240 becomes 640x480. On OutOfMemoryError b still
	 * refers to the original, which is then returned and, thanks to the identity check, not
	 * recycled.
	 */
	public static synchronized Bitmap deinterlaceByScalingUpVertically(Bitmap b, boolean bRecycleOld) {
		if (b == null) return null;
		
		Bitmap old = b;
		synchronized (WebCamUtils.class) {
			try {
				b = Bitmap.createScaledBitmap(old, old.getWidth(), old.getHeight()*2, true);
			}
			catch (OutOfMemoryError e) {
				LastBitmapCache.clearCache();
	        	System.gc();
				Log.e(LOG_TAG, "OutOfMemoryError", e);
			}
		}
		if (bRecycleOld && b != old) {
			old.recycle();
		}
		
		return b;
	}
	
	/**
	 * Halves the width with filtering, so 1280x480 becomes 640x480; out-of-memory and recycling
	 * behave as in the vertical scaling above.
	 */
	public static Bitmap deinterlaceByScalingDownHorizontally(Bitmap b, boolean bRecycleOld) {
		if (b == null) return null;
		
		Bitmap old = b;
		synchronized (WebCamUtils.class) {
			try {
				b = Bitmap.createScaledBitmap(old, old.getWidth()/2, old.getHeight(), true);
			}
			catch (OutOfMemoryError e) {
				LastBitmapCache.clearCache();
	        	System.gc();
				Log.e(LOG_TAG, "OutOfMemoryError", e);
			}
		}
		if (bRecycleOld && b != old) {
			old.recycle();
		}
		
		return b;
	}
	
	/**
	 * Copies halfHeight rows starting at row halfHeight, which keeps the lower half of the frame;
	 * with an odd height such as 481 it keeps rows 240 through 479. Out-of-memory and recycling
	 * behave as in the deinterlacing helpers.
	 */
	public static Bitmap removeBottomHalfOfFrame(Bitmap b, boolean bRecycleOld) {
		if (b == null) return null;
		
		Bitmap old = b;
		synchronized (WebCamUtils.class) {
			try {
				int halfHeight = old.getHeight()/2;
				b = Bitmap.createBitmap(old, 0, halfHeight, old.getWidth(), halfHeight);
			}
			catch (OutOfMemoryError e) {
				LastBitmapCache.clearCache();
	        	System.gc();
				Log.e(LOG_TAG, "OutOfMemoryError", e);
			}
		}
		if (bRecycleOld && b != old) {
			old.recycle();
		}
		
		return b;
	}
	
	/**
	 * Applies a fixed rotation and optional mirror to frames, caching the matrix for the last
	 * frame size seen so frames of one size reuse it.
	 */
	public static class RotateMirror {
		Matrix _matrix;
	    int _iRotate;
	    boolean _bMirror;
	    int _iWidth;
	    int _iHeight;
	    
		public RotateMirror(int iRotate, boolean bMirror) {
			_iRotate = iRotate;
			_bMirror = bMirror;
		}

		/**
		 * Picks a transform from iRotate plus 4 when mirrored: 1 and 3 rotate 90 and 270 degrees
		 * about the centre, 2 negates both axes, 4 mirrors horizontally, 5 and 7 rotate and then
		 * mirror, and 6 flips vertically. Index 0, and any value outside 1 to 7, give the identity
		 * matrix.
		 */
		public static Matrix getRotateMirrorMatrix(int iWidth, int iHeight, int iRotate, boolean bMirror) {
			Matrix output = new Matrix ();
		    int iIndex = iRotate + (bMirror ? 4 : 0);
		    switch (iIndex) {
		    case 1:
		        output.setRotate(90, iWidth/2, iHeight/2);
		        break;
		    case 2:
		        output.postScale(-1, -1);
		        break;
		    case 3:
		        output.setRotate(270, iWidth/2, iHeight/2);
		        break;
		    case 4:
		        output.postScale(-1, 1);
		        break;
		    case 5:
		        output.setRotate(90, iWidth/2, iHeight/2);
		        output.postScale(-1, 1);
		        break;
		    case 6:
		        output.postScale(1, -1);
		        break;
		    case 7:
		        output.setRotate(270, iWidth/2, iHeight/2);
		        output.postScale(-1, 1);
		        break;
		    }

		    return output;
		}
		
		/**
		 * Returns the input untouched when neither rotation nor mirror is set. Otherwise the
		 * matrix is rebuilt if the frame size changed, the copy is made under the class monitor,
		 * and the input is recycled when asked; an OutOfMemoryError makes the result null.
		 */
		public Bitmap rotateAndMirror(Bitmap input, boolean bRecycleOld) {
			Bitmap output = null;
			
			if (_iRotate != 0 || _bMirror) {
			    if (_matrix == null || input.getWidth() != _iWidth || input.getHeight() != _iHeight) {
			    	_iWidth = input.getWidth();
			    	_iHeight = input.getHeight();
			    	_matrix = getRotateMirrorMatrix(_iWidth, _iHeight, _iRotate, _bMirror);
			    }
				synchronized (WebCamUtils.class) {
					try {
						output = Bitmap.createBitmap(input, 0, 0,
								input.getWidth(), input.getHeight(), _matrix, false);
					}
					catch (OutOfMemoryError e) {
						LastBitmapCache.clearCache();
			        	System.gc();
						Log.e(LOG_TAG, "OutOfMemoryError", e);
					}
				}
				if (bRecycleOld) {
					input.recycle();
				}
				input = output;
			}
			
			return input;
		}
	}
	
	/**
	 * Returns the path and query of an absolute URL, prefixing "/" when only a query follows the
	 * host, and "/" alone when neither is present. Relative input is normalized: "/a?b" is kept
	 * and "?b" becomes "/?b"; anything else gives "/".
	 */
	public static String getUrlPathAndBeyond(String strUrl) {
		String genericPath = "/";
		int iStart = StringUtils.indexOf(strUrl, "://", 0, true);
		if (iStart > 0) {
			int iNewStart = strUrl.indexOf("/", iStart);
			if (iNewStart > 0) {
				genericPath = strUrl.substring(iNewStart);
			}
			else {
				iStart = strUrl.indexOf("?", iStart);
				if (iStart > 0) {
					genericPath = strUrl.substring(iStart);
					genericPath = "/" + genericPath;
				}
			}
		}
		else if (StringUtils.startsWith(strUrl, "/")){
			genericPath = strUrl;
		}
		else if (StringUtils.startsWith(strUrl, "?")){
			genericPath = "/" + strUrl;
		}
		return genericPath;
	}
	
	/**
	 * Resolves a redirect target against the request URL. A target starting with "http" is used as
	 * it is, one starting with "/" replaces the whole path, and any other replaces the last path
	 * segment, so "c.cgi" against a URL ending in "/a/b.cgi" gives one ending in "/a/c.cgi". If
	 * the request URL has no scheme separator the target comes back unchanged.
	 */
	public static String replaceUrlPath(String strUrl, String strNewPath) {
		String output = strNewPath;
		if (!strNewPath.startsWith("http")) {
			int iStart = StringUtils.indexOf(strUrl, "://", 0, true);
			if (iStart > 0) {
				iStart = strUrl.indexOf("/", iStart);
				if (iStart > 0) {
					output = strUrl.substring(0, iStart);
				}
				else {
					output = strUrl;
				}
				if (!strNewPath.startsWith("/")) {
					if (iStart > 0) {
						output += strUrl.substring(iStart);
						int iEnd = output.lastIndexOf("/");
						output = output.substring(0, iEnd+1);
					}
					else {
						output += "/";
					}
				}
				output += strNewPath;
			}
		}
		return output;
	}
	
	public static String replaceUrlScheme(String strUrl, String strNewScheme) {
		String output = strUrl;
		if (strUrl != null) {
			int iStart = strUrl.indexOf("://");
			if (iStart > 0) {
				output = strNewScheme + strUrl.substring(iStart);
			}
		}
		return output;
	}
	
	/**
	 * How much canConnectToHostPort does: nothing, connect only, or connect and send a throwaway
	 * request.
	 */
	public enum TEST_CAMERA_TYPE {
		NOP,
		SEND_NO_REQUEST,
		SEND_JUNK_URL_REQUEST
	}
	
	/**
	 * Probes reachability with a short-lived socket using linger reset, CMD_READ_TIMEOUT and
	 * CONN_TIMEOUT. NOP reports success without touching the network. An SSLHandshakeException
	 * returns false and leaves the SSL error status in this thread's last UrlResponse, while other
	 * failures are logged; any socket opened is closed in finally.
	 */
	public static boolean canConnectToHostPort(String strIp, int iPort, boolean bSsl, TEST_CAMERA_TYPE testType)
	{
		if (testType == TEST_CAMERA_TYPE.NOP) {
			return true;
		}
		
		Socket s = null;
		boolean output = true;
		try
        {
			if (bSsl) {
				s = createSslSocket(strIp);
			}
			else {
				s = new Socket();
			}
			s.setSoLinger(true, 0);
			s.setReuseAddress(true);
			s.setSoTimeout(CMD_READ_TIMEOUT);
			s.setTcpNoDelay(true);
			s.connect(new InetSocketAddress(strIp, iPort), CONN_TIMEOUT);
			output = s.isConnected();
			if(output && testType == TEST_CAMERA_TYPE.SEND_JUNK_URL_REQUEST) {
				s.getOutputStream().write(JUNK_HTTP_REQUEST.getBytes());
			}
        } catch (SSLHandshakeException e) {
			output = false;
			getLastUrlResponse().set(null, CUSTOM_HTTP_STATUS_CODE_SSL_ERROR, null);
        } catch (Exception e) {
        	output = false;
        	Log.d(LOG_TAG, e.getMessage(), e);
        }
        finally
        {
        	CloseUtils.close(s);
        }
		return output;
	}

	/**
	 * Splits a URL into host, port and TLS flag. http and https go through java.net.URL; other
	 * schemes, which it rejects, are parsed by hand: https, rtsps and rtmps count as TLS, rtsp and
	 * rtsps as RTSP, credentials before "@" are dropped, path and query are cut off, and a
	 * bracketed IPv6 host keeps its brackets. A null URL yields null, −1 and false.
	 */
	public static void getHostAndPortFromUrl(String strUrl, int iDefaultPort, Ptr<String> pHost, Ptr<Integer> pPort, Ptr<Boolean> pSsl) {
		if (strUrl == null) {
			if (pHost != null) pHost.set(null);
			if (pPort != null) pPort.set(-1);
			if (pSsl != null) pSsl.set(false);
			return;
		}

		String strIp = null;
		int iPort = iDefaultPort >= 0 ? iDefaultPort : -1;
		boolean bSsl = false;
		boolean bRtsp = false;
		
		try {
			URL url = new URL(strUrl);
			strIp = url.getHost();
			bSsl = url.getProtocol().startsWith("https");
			iPort = url.getPort();
		}
		catch (Exception e) {
			if (strUrl.startsWith("https://") || strUrl.startsWith("rtsps://") || strUrl.startsWith("rtmps://")) {
				bSsl = true;
			}
			if (strUrl.startsWith("rtsp://") || strUrl.startsWith("rtsps://")) {
				bRtsp = true;
			}
			int iStart = StringUtils.indexOf(strUrl, "://", 0, true);
			if (iStart > 0) {
				String s = strUrl.substring(iStart);
				int iStartAt = StringUtils.indexOf(s, "@", 0, true);
				if (iStartAt > 0) {
					iStart = s.indexOf(':');
					if (iStart > 0 && iStart < iStartAt) {
						s = s.substring(iStartAt);
					}
				}
				iStart = s.indexOf("/");
				if (iStart > 0) {
					s = s.substring(0, iStart);
				}
				iStart = s.indexOf("?");
				if (iStart > 0) {
					s = s.substring(0, iStart);
				}
				if (s.length() > 0 && s.charAt(0) == '[') {
					int iEnd = s.indexOf("]");
					if (iEnd > 0) {
						iEnd++;
						strIp = s.substring(0, iEnd);
						String s1 = s.substring(iEnd);
						if (s1.length() > 0 && s1.charAt(0) == ':') {
							iPort = StringUtils.toint(s1.substring(1), -1);
						}
					}
				}
				else {
					int iStart1 = s.indexOf(":");
					if (iStart1 > 0) {
						strIp = s.substring(0, iStart1);
						if (iStart1 < s.length()-1) {
							iPort = StringUtils.toint(s.substring(iStart1+1), -1);
						}
					}
					else {
						strIp = s;
					}
				}
			}
		}
		
		if (iPort <= 0) {
			iPort = iDefaultPort >= 0 ? iDefaultPort : -1;
			if (iDefaultPort == -1) {
				if (bRtsp) {
					iPort = iDefaultPort > 0 ? iDefaultPort : 554;
				}
				else {
					iPort = iDefaultPort > 0 ? iDefaultPort : (bSsl ? 443 : 80);
				}
			}
		}
		if (pHost != null) pHost.set(strIp);
		if (pPort != null) pPort.set(iPort);
		if (pSsl != null) pSsl.set(bSsl);
	}
	
	/**
	 * Resolves the URL as getHostAndPortFromUrl does and probes it with canConnectToHostPort.
	 */
	public static boolean canConnectToUrl(String strUrl, int iDefaultPort, TEST_CAMERA_TYPE testType)
	{
		Ptr<String> pHost = new Ptr<String>();
		Ptr<Integer> pPort = new Ptr<Integer>();
		Ptr<Boolean> pSsl = new Ptr<Boolean>();
		getHostAndPortFromUrl(strUrl, iDefaultPort, pHost, pPort, pSsl);
		
		return canConnectToHostPort(pHost.get(), pPort.get(), pSsl.get(), testType);
	}
	
    public static String addIpv6BracketsIfNeeded(String strIp) {
    	return StringUtils.contains(strIp, ":") && strIp.charAt(0) != '[' ? "[" + strIp + "]" : strIp;
    }
    
    /**
     * Reads a body as text according to its status: non-positive, 401, 403, 404 and 500 and up
     * give null, and 204 gives an empty string. Other statuses are read as gzip when the length is
     * known and Content-Encoding is exactly "gzip", de-chunked up to MAX_TEXT_SIZE when the length
     * is unknown and Transfer-Encoding is "chunked", and otherwise read plainly within the length
     * and the MAX_TEXT_SIZE cap. Any read or decode failure yields null.
     */
    public static String readResponseString(UrlResponse urlResponse) {
		
		String out;
		InputStream is = urlResponse._is;
		
		int iStatusCode = urlResponse.getStatusCode();
		if (iStatusCode <= 0) {
			out = null;
		}
		else if (iStatusCode == 204) {
			out = "";
		}
		else if (iStatusCode == 401 || iStatusCode == 403) {
			out = null;
		}
		else if (iStatusCode == 404) {
			out = null;
		}
		else if (iStatusCode >= 500) {
			out = null;
		}
		else {
			if (urlResponse._contentLength > 0 && urlResponse._contentEncoding != null && urlResponse._contentEncoding.equals("gzip")) {
				try {
					byte [] bufGzip = ResourceUtils.readFromInputStream(is, urlResponse._contentLength);
					if (bufGzip != null) {
				    	byte [] buf = HttpContentEncodingUtils.decompressGzip(bufGzip);
						out = StringUtils.toString(buf);
						if (out != null) {
							return out;
						}
					}
				} catch (Exception e) {}
			}
			else {
				if (urlResponse._contentLength < 0 && urlResponse._transferEncoding != null && urlResponse._transferEncoding.equals("chunked")) {
					try {
						Ptr<Integer> ptrBytesRead = new Ptr<Integer>();
						byte [] buf = ResourceUtils.readFromInputStreamChunked(is, MAX_TEXT_SIZE, ptrBytesRead);
						out = new String(buf,0,ptrBytesRead.get());
						return out;
					} catch (Exception e) {
						return null;
					}
				}
				
				try {
					out = ResourceUtils.readAsStringFromInputStream(is, urlResponse._contentLength, MAX_TEXT_SIZE);
					if (out != null) {
						return out;
					}
				} catch (Exception e) {}
			}
			out = null;
		}
		return out;
	}

    /**
     * Decodes an image body unless the status is 204, 401, 403, 404 or 500 and up. Chunked bodies
     * are gathered first, capped by the length or MAX_IMAGE_SIZE, and decoded only when bytes
     * arrived. Otherwise the frame is read from the stream, where a missing end marker becomes
     * CameraInterface.END_MARKER_BINARY if the length is unknown or over MAX_IMAGE_SIZE and the
     * type is JPEG or multipart, and an empty marker array means reading without one. Errors give
     * null.
     */
    public static Bitmap readResponseBitmap(UrlResponse urlResponse, int iSubSample, byte [] endMarker) {
    	Bitmap b = null;
    	
    	int iStatusCode = urlResponse.getStatusCode();
    	
		if (iStatusCode == 204) {
		}
		else if (iStatusCode == 401 || iStatusCode == 403) {
		}
		else if (iStatusCode == 404) {
		}
		else if (iStatusCode >= 500) {
		}
		else {
			try {
				if (urlResponse._transferEncoding != null && urlResponse._transferEncoding.equals("chunked")) {
					Ptr<Integer> ptrBytesRead = new Ptr<Integer>();
					int i = urlResponse._contentLength < 0 ? MAX_IMAGE_SIZE : urlResponse._contentLength;
					byte [] buf = ResourceUtils.readFromInputStreamChunked(urlResponse._is, i, ptrBytesRead);
					if (buf != null && ptrBytesRead.get() > 0) {
						b = decodeBitmapFromBuf(buf, iSubSample);
					}
				}
				else {
			       	byte [] tryEndMarker = endMarker;
			       	int iLength = urlResponse._contentLength;
			       	if (endMarker == null && (iLength <= 0 || iLength > MAX_IMAGE_SIZE) && urlResponse._contentType != null) {
			       		if (urlResponse._contentType.contains("image/jpeg") || urlResponse._contentType.contains("boundary=")) {
			       			tryEndMarker = CameraInterface.END_MARKER_BINARY;
			       		}
			       	}
			       	else if (endMarker != null && endMarker.length == 0) {
			       		tryEndMarker = null;
			       	}
			       	b = readBitmapFromInputStream(urlResponse._is, false, iSubSample, tryEndMarker, null/*preDecoder*/, urlResponse._contentLength);
				}
				if (b != null) {
					return b;
				}
			} catch (OutOfMemoryError e) {
				LastBitmapCache.clearCache();
	        	System.gc();
				Log.e(LOG_TAG, "OutOfMemoryError", e);
			}
			catch (Exception e) {
				b = null;
			}
		}
		return b;
	}

    /**
     * Opens and connects an HttpURLConnection with the connect timeout, the given read timeout,
     * the default User-Agent, the caller's headers, a Referer of the URL unless a header named
     * exactly "Referer" was given, and Basic credentials; no digest handling happens on this path.
     * Caller headers are set after the default User-Agent, so one in the list replaces it. Returns
     * null without connecting when isThreadCancelled is true.
     */
    public static HttpURLConnection createHttpURLConnection(String strUrl, String strUsername, String strPassword
    		, List<Header> requestHeaders, int iReadTimeoutMillis) throws IOException {
    	HttpURLConnection conn = null;
    	
    	if (!isThreadCancelled()) {
    		SslUtils.ignoreSslServerCertErrors();
    		URL url = new URL(strUrl);
    		conn = (HttpURLConnection) url.openConnection();
    		conn.setConnectTimeout(CONN_TIMEOUT);
    		conn.setReadTimeout(iReadTimeoutMillis);
    		conn.setRequestProperty("User-Agent", BROWSER_USERAGENT_DEFAULT);
    		
    		boolean bSetReferer = true;
    		if (requestHeaders != null) {
    			for (Header h: requestHeaders) {
    				String strName = h.getName();
    				conn.setRequestProperty(strName, h.getValue());
    				if ("Referer".equals(strName)) {
    					bSetReferer = false;
    				}
    			}
    		}
    		if (bSetReferer) {
    			conn.setRequestProperty("Referer", strUrl);
    		}
    		
    		String encoding = getBasicAuthString(strUsername, strPassword);
    		if (encoding != null) {
    			conn.setRequestProperty("Authorization", "Basic " + encoding);
    		}
    		
    		conn.connect();
    	}
    	
    	return conn;
    }
    
    /**
     * Fetches through HttpURLConnection and passes this thread's UrlResponse, holding a buffered
     * stream and the response code, length and type, to handler.notifySuccess. HttpURLConnection's
     * getInputStream throws for error statuses such as 404, so those arrive at notifyFailure
     * instead. The stream is closed and the connection dropped after the handler returns, so the
     * handler must finish reading synchronously.
     */
    public static void doForUrlContent(String strUrl, String strUsername, String strPassword, AsyncCallbackInterface<UrlResponse> handler
    		, List<Header> requestHeaders, int iReadTimeoutMillis) {
    	HttpURLConnection conn = null;
    	InputStream is = null;
    	try {
    		conn = createHttpURLConnection(strUrl, strUsername, strPassword, requestHeaders, iReadTimeoutMillis);
    		is = conn.getInputStream();
    		if (!is.markSupported()) {
    			is = new BufferedInputStream(is, ResourceUtils.READBUF_SIZE);
    		}
    		UrlResponse urlResponse = setUrlResponse(is, conn.getResponseCode(), conn.getContentLength(), conn.getContentType());
    		handler.notifySuccess(urlResponse);
    	}
    	catch (Exception e) {
    		Log.d(LOG_TAG, "failed to get content from url: " + strUrl, e);
    		try {
    			handler.notifyFailure(e);
    		}
    		catch (Exception e2) {
    			Log.d(LOG_TAG, "notifyFailure exceptioned", e2);
    		}
    	}
    	if (conn != null) {
    		CloseUtils.close(is);
    		try {
    			conn.disconnect();
    		}
    		catch (Exception e) {}
    	}
    }

    /**
     * Synchronous image fetch over HttpURLConnection; readBitmapFromInputStream closes the stream
     * once the bytes are read, and the pre-decoder, if any, sees them before decoding. Returns
     * null on any failure.
     */
    public static Bitmap loadWebCamBitmap(String strUrl, String strUsername, String strPassword
    		, final int iSubSample, final byte [] endMarker, List<Header> requestHeaders, final BitmapPreDecoder preDecoder) {
    	final Ptr<Bitmap> output = getPtrBitmap();
    	
		doForUrlContent(strUrl, strUsername, strPassword, new AsyncCallbackInterface<UrlResponse>() {

			@Override
			public void notifySuccess(UrlResponse urlResponse) {
				InputStream is = urlResponse._is;
		        try {
			    	Bitmap b = readBitmapFromInputStream(is, true, iSubSample, endMarker, preDecoder, urlResponse._contentLength);
			    	if (b != null) {
			    		output.set(b);
			    	}
		        }
		        catch (OutOfMemoryError e) {
		        	LastBitmapCache.clearCache();
		        	System.gc();
					Log.e(LOG_TAG, "OutOfMemoryError", e);
		        } catch (Exception e) {
					Log.d(LOG_TAG, "failed to parse image from url: " + strUrl, e);
				}
			}

			@Override
			public void notifyFailure(Throwable error) {
			}
			
		}, requestHeaders, READ_TIMEOUT);
		return output.get();
	}
	
	/**
	 * Chooses the hand-built or the HttpURLConnection path by g_bAvoidUrlConnection, with no end
	 * marker, extra headers or pre-decoder.
	 */
	public static Bitmap loadWebCamBitmap(String strUrl, String strUsername, String strPassword
			, final int iSubSample) {
		return g_bAvoidUrlConnection ? loadWebCamBitmapManual(strUrl, strUsername, strPassword, iSubSample)
				: loadWebCamBitmap(strUrl, strUsername, strPassword, iSubSample
				, null, null, null);
	}
	
	/**
	 * Text fetch over either path; on the HttpURLConnection path the body is read without
	 * readResponseString's status checks, and error statuses there surface as failures from
	 * getInputStream.
	 */
	public static String loadWebCamText(String strUrl, String strUsername, String strPassword, List<Header> requestHeaders, int iReadTimeoutMillis) {
		String output;
		
		if (g_bAvoidUrlConnection) {
			output = loadWebCamTextManual(strUrl, strUsername, strPassword, requestHeaders, iReadTimeoutMillis);
		}
		else {
			final Ptr<String> output1 = getPtrString();
			doForUrlContent(strUrl, strUsername, strPassword, new AsyncCallbackInterface<UrlResponse>() {

				@Override
				public void notifySuccess(UrlResponse urlResponse) {
					InputStream is = urlResponse._is;
					try {
						String out = ResourceUtils.readAsStringFromInputStream(is, urlResponse._contentLength, MAX_TEXT_SIZE);
						if (out != null) {
							output1.set(out.toString());
						}
					}
					catch (Exception e) {}
					
				}

				@Override
				public void notifyFailure(Throwable error) {
				}
				
			}, requestHeaders, iReadTimeoutMillis);
			output = output1.get();
		}
		
		return output;
	}
	
	/**
	 * Same choice of path, with CMD_READ_TIMEOUT and no extra headers.
	 */
	public static String loadWebCamText(String strUrl, String strUsername, String strPassword) {
		return g_bAvoidUrlConnection ? loadWebCamTextManual(strUrl, strUsername, strPassword, CMD_READ_TIMEOUT)
				: loadWebCamText(strUrl, strUsername, strPassword, null, CMD_READ_TIMEOUT);
	}
	
	/**
	 * Sends a PUT with an optional text body on a fresh connection and returns the reply text
	 * through readResponseString. Unlike createSocketResponse it neither follows redirects nor
	 * retries on 401, though a cached digest answer is still sent. Any failure returns null, and
	 * the socket is closed in finally.
	 */
	public static String doPut(String strUrl, String strUsername, String strPassword, String strPost) {

		String output = null;
		Socket s = null;
		try {
			ArrayList<PostPart> postParts = null;
			if (strPost != null) {
				postParts = new ArrayList<PostPart>();
				PostPart postPart = new PostPart(strPost.getBytes(), strPost.length());
				postParts.add(postPart);
			}
	        StringBuilder buf = WebCamUtils.getHttpRequestAndHeaders(strUrl, null, null, null, strUsername, strPassword
	        		, "PUT", getThreadLocalHttpVersion(), null, postParts);
			// A default port of −1 lets getHostAndPortFromUrl pick 80, 443 or 554 from the scheme.
			s = WebCamUtils.createSocketAndConnect(strUrl, -1, CONN_TIMEOUT, CMD_READ_TIMEOUT);
			InputStream is = s.getInputStream();
			OutputStream os = s.getOutputStream();
			os.write(buf.toString().getBytes());
			if (postParts != null) {
				for (PostPart part: postParts) {
					os.write(part.bufItem, part.iOffset, part.lenItem);
				}
			}
	    	int iStatusCode = readStatusCode (is);
        	if (iStatusCode > 0) {
        		String strResponseHeaders = readResponseHeaders (is);
        		
        		int length = -1;
				String contentType = null;
				if (strResponseHeaders != null) {
					try {
						length = Integer.parseInt(getHeaderValueFromHeaderBlock(strResponseHeaders, "Content-Length"));
					} catch (Exception e) {}
					
					contentType = getHeaderValueFromHeaderBlock(strResponseHeaders, "Content-Type");
				}
		    	
				// The reply is stored in this thread's UrlResponse as createSocketResponse does,
				// so readResponseString can choose the body handling from its encodings.
				UrlResponse urlResponse = WebCamUtils.setUrlResponse(is, iStatusCode, length, contentType);
				if (strResponseHeaders != null) {
					urlResponse._strResponseHeaders = strResponseHeaders;
					urlResponse._transferEncoding = getHeaderValueFromHeaderBlock(strResponseHeaders, "Transfer-Encoding");
					urlResponse._contentEncoding = getHeaderValueFromHeaderBlock(strResponseHeaders, "Content-Encoding");
				}
				output = readResponseString(urlResponse);
			}
		} catch (Exception e) {}
		finally {
			CloseUtils.close(s);
		}
		
		return output;
	}
	
	/**
	 * One multipart form field: a name, its value bytes and length, and for file parts an optional
	 * file name, content type and transfer encoding.
	 */
	public static class MultipartParam {
		public String strName;
		public byte [] bufValue;
		public int lenValue;
		public String strFilename;
		public String strContentType;
		public String strEncoding;
		
		/**
		 * Plain text field, sent with no file name, content type or transfer-encoding lines.
		 */
		public static MultipartParam newStringParam(String strKey, String strValue) {
			MultipartParam output = new MultipartParam();
			output.strName = strKey;
			output.bufValue = strValue.getBytes();
			output.lenValue = strValue.length();
			return output;
		}
		
		public static MultipartParam newBinaryParam(String strKey, byte [] buf, int bufLen
				, String strFilename, String strContentType, String strEncoding) {
			MultipartParam output = new MultipartParam();
			output.strName = strKey;
			output.bufValue = buf;
			output.lenValue = bufLen;
			output.strFilename = strFilename;
			output.strContentType = strContentType;
			output.strEncoding = strEncoding;
			return output;
		}
	}
	
	/**
	 * Posts the fields as multipart/form-data. Each field becomes three parts, namely its part
	 * header, its value bytes and a CRLF, and a closing boundary follows; Content-Length is their
	 * summed length. Example for a=1: "--webKitBoundary\r\nContent-Disposition: form-data;
	 * name=\"a\"\r\n\r\n", then "1", then "\r\n", then "--webKitBoundary--\r\n".
	 */
	public static String postWebCamTextManualMultipartFormData(String strUrl, String strUsername, String strPassword
			, List<MultipartParam> params, List<Header> requestHeaders, int iReadTimeoutMillis
			, List<Header> responseHeaders) {

		// The caller's headers are copied, leaving their list unchanged, and the added
		// Content-Type with the boundary suppresses the form-urlencoded default in
		// createSocketManual.
		List<Header> requestHeaders1 = requestHeaders != null ? new ArrayList<Header>(requestHeaders) : new ArrayList<Header>();
		requestHeaders1.add(new Header("Content-Type", "multipart/form-data; boundary=" + MULTIPART_BOUNDARY));
		ArrayList<PostPart> postParts = new ArrayList<PostPart>();
		for (MultipartParam param: params) {
			StringBuilder buf = new StringBuilder();
			buf.append("--").append(MULTIPART_BOUNDARY).append("\r\n");
			buf.append("Content-Disposition: form-data; name=\""+param.strName+"\"");
			if (param.strFilename != null) {
				buf.append("; filename=\""+param.strFilename+"\"");
			}
			buf.append("\r\n");
			if (param.strContentType != null) {
				buf.append("Content-Type").append(": ").append(param.strContentType).append("\r\n");
			}
			if (param.strEncoding != null) {
				buf.append("Content-Transfer-Encoding").append(": ").append(param.strEncoding).append("\r\n");
			}
			buf.append("\r\n");
			String strBuf = buf.toString();
			byte [] byteBuf = strBuf.getBytes();
			postParts.add(new PostPart(byteBuf, byteBuf.length));
			postParts.add(new PostPart(param.bufValue, param.lenValue));
			postParts.add(new PostPart("\r\n".getBytes(), 2));
		}
		{
			String strEnd = "--"+MULTIPART_BOUNDARY+"--\r\n";
			byte [] bufEnd = strEnd.getBytes();
			postParts.add(new PostPart(bufEnd, bufEnd.length));
		}
		return postWebCamTextManual(strUrl, strUsername, strPassword, requestHeaders1, iReadTimeoutMillis, postParts, responseHeaders);
	}
	
	/**
	 * Turns a map into text fields; HashMap iteration order is unspecified, so the order of the
	 * fields on the wire is too.
	 */
	public static String postWebCamTextManualMultipartFormData(String strUrl, String strUsername, String strPassword
			, HashMap<String, String> params, List<Header> requestHeaders, int iReadTimeoutMillis
			, List<Header> responseHeaders) {
		ArrayList<MultipartParam> listParams = new ArrayList<MultipartParam>();
		for (String strKey: params.keySet()) {
			String strValue = params.get(strKey);
			listParams.add(MultipartParam.newStringParam(strKey, strValue));
		}
		return postWebCamTextManualMultipartFormData(strUrl, strUsername, strPassword, listParams, requestHeaders, iReadTimeoutMillis, responseHeaders);
	}
	
	public static String postWebCamTextManualMultipartFormData(String strUrl, String strUsername, String strPassword
			, HashMap<String, String> params, List<Header> requestHeaders, int iReadTimeoutMillis) {
		return postWebCamTextManualMultipartFormData(strUrl, strUsername, strPassword, params, requestHeaders, iReadTimeoutMillis, null);
	}
	
	/**
	 * Reads raw bytes over HttpURLConnection, skipping 204, 401, 403, 404 and 500 and up, with
	 * MAX_TEXT_SIZE as the size passed to ResourceUtils. ptrResultLength receives the
	 * Content-Length reported by the connection, which is −1 when unknown, not the size of the
	 * returned array.
	 */
	public static byte [] loadWebCamBinary(String strUrl, String strUsername, String strPassword, List<Header> requestHeaders, Ptr<Integer> ptrResultLength) {
		final Ptr<byte[]> output = new Ptr<byte[]>();

		doForUrlContent(strUrl, strUsername, strPassword, new AsyncCallbackInterface<UrlResponse>() {
			public void notifySuccess(UrlResponse urlResponse) {
				InputStream is = urlResponse._is;
		        try {
		        	int iStatusCode = urlResponse.getStatusCode();
					if (iStatusCode == 204) {
					}
					else if (iStatusCode == 401 || iStatusCode == 403) {
					}
					else if (iStatusCode == 404) {
					}
					else if (iStatusCode >= 500) {
					}
					else {
			    	
						byte [] buf = ResourceUtils.readFromInputStream(is, MAX_TEXT_SIZE);
						if (buf == null) {
							Log.d(LOG_TAG,"failed to get binary from url: " + strUrl);
						}
						else {
							output.set(buf);
							if (ptrResultLength != null) {
								ptrResultLength.set(urlResponse.getContentLength());
							}
						}
					}
		        } catch (Exception e) {
					Log.d(LOG_TAG,"failed to get binary from url: " + strUrl, e);
				}
			}

			public void notifyFailure(Throwable error) {
			}
			
		}, requestHeaders, READ_TIMEOUT);
		
		return output.get();
	}

	/**
	 * Hand-built counterpart. A negative status and 204 return nothing; among error statuses only
	 * 404 and 500 and up stop here, so 401 and 403 bodies are returned like any other. Chunked
	 * bodies are gathered up to the length or MAX_IMAGE_SIZE, and other bodies are read using the
	 * Content-Length.
	 */
	public static byte [] loadWebCamBinaryManual(String strUrl, String strUsername, String strPassword, List<Header> requestHeaders, List<Header> responseHeaders) {
		final Ptr<byte[]> output = new Ptr<byte[]>();

		doForUrlContentManual(strUrl, strUsername, strPassword, new AsyncCallbackInterface<UrlResponse>() {
			public void notifySuccess(UrlResponse urlResponse) {
				int iStatusCode = urlResponse.getStatusCode();
				if (iStatusCode < 0) {
					return;
				}
				
				if (iStatusCode == 204) {
					return;
				}
				if (iStatusCode != 401 && iStatusCode != 403 && (iStatusCode == 404 || iStatusCode >= 500)) {
					return;
				}
		        try {
		        	byte [] buf;
					if (urlResponse._transferEncoding != null && urlResponse._transferEncoding.equals("chunked")) {
						Ptr<Integer> ptrBytesRead = new Ptr<Integer>();
						int i = urlResponse._contentLength < 0 ? MAX_IMAGE_SIZE : urlResponse._contentLength;
						buf = ResourceUtils.readFromInputStreamChunked(urlResponse._is, i, ptrBytesRead);
					}
					else {
						buf = ResourceUtils.readFromInputStream(urlResponse._is, urlResponse.getContentLength());
					}
		    		output.set(buf);
		        }
				catch (OutOfMemoryError e) {
					LastBitmapCache.clearCache();
		        	System.gc();
					Log.e(LOG_TAG, "OutOfMemoryError", e);
				} catch (Exception e) {
					Log.d(LOG_TAG,"failed to get binary from url: " + strUrl, e);
				}
			}

			public void notifyFailure(Throwable error) {
			}
			
		}, requestHeaders, READ_TIMEOUT, (String) null, responseHeaders, false);
		
		return output.get();
	}

	public static byte [] loadWebCamBinaryManual(String strUrl, String strUsername, String strPassword) {
		return loadWebCamBinaryManual(strUrl, strUsername, strPassword, null, null);
	}
	
	/**
	 * Chooses a capture resolution from the display size, first swapping to landscape and noting
	 * portrait. With a heap of 256 MB or more and NetworkUtils.wasHasSpeed() true it allows
	 * 1024x768 or 800x600 with a 640x480 speed cap; otherwise a display larger than 320x240 in
	 * both dimensions gets 640x480 and a smaller one 320x240. Example: a 1080x1920 portrait screen
	 * becomes 1920x1080, then 1024x768 capped to 640x480 under those conditions, or 640x480
	 * otherwise.
	 */
	public static class PictureSize {
		public int _pictureWidth;
		public int _pictureHeight;
		public boolean _inPortraitMode;
		public int _pictureWidthCappedForSpeed;
		public int _pictureHeightCappedForSpeed;
		
		public PictureSize(int iDisplayWidth, int iDisplayHeight) {
			if (iDisplayWidth < iDisplayHeight) {
				_pictureWidth = iDisplayHeight;
				_pictureHeight = iDisplayWidth;
				_inPortraitMode = true;
			}
			else {
				_pictureWidth = iDisplayWidth;
				_pictureHeight = iDisplayHeight;
			}
			
			if (SYSTEM_HEAP_MB >= 256 && NetworkUtils.wasHasSpeed() && _pictureWidth >= 1024 && _pictureHeight >= 768) {
				_pictureWidth = 1024;
				_pictureHeight = 768;
				_pictureWidthCappedForSpeed = 640;
				_pictureHeightCappedForSpeed = 480;
			}
			else if (SYSTEM_HEAP_MB >= 256 && NetworkUtils.wasHasSpeed() && _pictureWidth >= 800 && _pictureHeight >= 600) {
				_pictureWidth = 800;
				_pictureHeight = 600;
				_pictureWidthCappedForSpeed = 640;
				_pictureHeightCappedForSpeed = 480;
			}
			else if (_pictureWidth > 320 && _pictureHeight > 240) {
				_pictureWidth = _pictureWidthCappedForSpeed = 640;
				_pictureHeight = _pictureHeightCappedForSpeed = 480;
			}
			else {
				_pictureWidth = _pictureWidthCappedForSpeed = 320;
				_pictureHeight = _pictureHeightCappedForSpeed = 240;
			}
		}
	}
}
