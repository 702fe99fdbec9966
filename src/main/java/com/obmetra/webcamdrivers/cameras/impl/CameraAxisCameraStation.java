/*
 * Fetches frames from a camera behind an Axis Camera Station server in two stages: it negotiates a
 * stream over the server's SOAP developer API, then hands the resulting MJPEG URL to an embedded
 * CameraStubMjpeg. When getBitmap has no frame, it opens a control socket and sends a series of
 * requests on it. These list the recording sources to find the token for the configured channel,
 * read that source's capabilities, set a JPEG stream profile at a chosen resolution, and ask for
 * the stream URI. The order matters because each request needs the token or capability from the
 * one before, and _iVideoType must be set before the profile and URI bodies are chosen. The
 * resulting URL is stored in _streamUrl, which getMjpegUrl returns to the handler that has this
 * object registered as its path provider.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.CloseUtils;
import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class CameraAxisCameraStation extends CameraInterface.Stub implements CameraStubMjpeg.PathProvider {
	
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory,String strModel) {
			super(strCategory,strModel,CAPABILITIES);
		}

		@Override
		public String getComment() {
			return String.format("The default %1$s is %2$d. Assumes Video stream port is Dev port+1. Must enable Developer API in server.",getPortLabel(),getDefaultPort());
		}
		
		@Override
		public PROTOCOL getProtocol() {
			return PROTOCOL.CUSTOM_PORT;
		}
		
		@Override
		public String getPortLabel() {
			return "Developer API port";
		}

		@Override
		public int getDefaultPort() {
			return DEFAULT_PORT;
		}


		@Override
		public int getPortOverrideCount() {
			return 1;
		}
		@Override
		public String getPortOverrideName(int iIndex) {
			// Every index maps to "Video", which is the key getBitmap reads from getPortOverrides
			// to replace the default of API port plus one.
			return "Video";
		}
		
	}

	
	static final int CAPABILITIES = 17;
	
	public static final String CAMERA_AXIS_CAMERA_STATION = "Axis Camera Station";
	
	static final int DEFAULT_PORT = 50333;
	
	/**
	 * Control connection that carries the SOAP requests; it is closed as soon as a stream URI is
	 * obtained, or by disconnect.
	 */
	Socket sControl = null;
	Socket sData = null;
	
	/**
	 * Set only after a successful negotiation in getBitmap; until then it is null, so getMjpegUrl
	 * has no URL to give the handler.
	 */
	String _streamUrl;
	
	static final String SOAP_ENV = "<soap12:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap12=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap12:Body>%1$s</soap12:Body></soap12:Envelope>";
	static final String BODY_LIST_SOURCES = "<ListSources xmlns=\"http://www.axis.com/webservice/storage\"><Skip>0</Skip><Take>100</Take></ListSources>";
	/**
	 * The headers are left without the blank line that ends them, because getSoapResponse may
	 * append an Authorization header before adding the final CRLF. The SOAPAction argument is a
	 * path appended to the Axis domain, for example "/webservice/storage/ListSources".
	 */
	static final String REQUEST_HDR = "POST %1$s HTTP/1.1\r\n"+
			"Content-Type: text/xml; charset=utf-8\r\n"+
			"User-Agent: neurospeech.wsclient.android\r\n" +
			"SOAPAction: http://www.axis.com%2$s\r\n" + 
			"Content-Length: %3$d\r\n" +
			"Host: %4$s:%5$d\r\n"+
			"Connection: Keep-Alive\r\n";

	
	/**
	 * Sends one SOAP request on an already open connection and reads back exactly Content-Length
	 * bytes, which leaves the stream ready for the next request so several calls can share the
	 * socket. Returns null when no status code is read or the response has no usable
	 * Content-Length. A 401 is recorded in the shared last-URL response, but the body is still
	 * read and returned.
	 */
	String getSoapResponse(InputStream is,OutputStream os,String strPostPath,String strSoapActionPath,String strBody)  throws Exception {
		
		String strSoapMsg = String.format(SOAP_ENV,strBody);

		Ptr<String> pIp = new Ptr<String>();
		Ptr<Integer> pPort = new Ptr<Integer>();
		// The Host header's host and port come from the URL root, with DEFAULT_PORT passed as the
		// fallback port.
		WebCamUtils.getHostAndPortFromUrl(this.m_strUrlRoot,DEFAULT_PORT,pIp,pPort,null);
		
		String strRequestHdr = String.format(REQUEST_HDR,strPostPath,strSoapActionPath,strSoapMsg.length(),pIp.get(),pPort.get());
		
		// Credentials are sent only when a username is set.
		if(!StringUtils.isEmpty(getUsername())) {
			strRequestHdr += "Authorization: Basic "+WebCamUtils.getBasicAuthString(this.getUsername(), this.getPassword()) + "\r\n";
		}
		strRequestHdr += "\r\n";
		
		byte[] bufOut = (strRequestHdr+strSoapMsg).getBytes();
		
		os.write(bufOut);
		
		String ret = null;
		
		int iStatusCode = WebCamUtils.readStatusCode(is);
		if(iStatusCode <= 0) {
			ret = null;
		} else {
			if(iStatusCode == 401) {
				WebCamUtils.getLastUrlResponse().set(null, 401, -1, null);
			}
			String strHeaderBlock = WebCamUtils.readResponseHeaders(is);
			int iContentLength = StringUtils.toint(WebCamUtils.getHeaderValueFromHeaderBlock(strHeaderBlock,"Content-Length"),-1);
			if(iContentLength < 0) {
				ret = null;
			} else {
				byte[] bufMsg = ResourceUtils.readFromInputStream(is, iContentLength);
				if(bufMsg != null) ret = new String(bufMsg);
			}
		}
		
		return ret;
	}
	
	static final String BODY_GET_SOURCE_CAPABILITY = "<GetSourceCapability xmlns=\"http://www.axis.com/webservice/camerastation\"><SourceToken>%1$s</SourceToken></GetSourceCapability>";

	
	
	
	
	static final String BODY_GET_MJPEG_ID = "<GetStreamUri xmlns=\"http://www.axis.com/webservice/camerastation\"><SourceToken>%1$s</SourceToken><Transport><Protocol xmlns=\"http://www.axis.com/webservice/camerastation/schema\">HTTP</Protocol><Tunnel><Protocol xmlns=\"http://www.axis.com/webservice/camerastation/schema\">TCP</Protocol></Tunnel></Transport></GetStreamUri>";
	static final String BODY_GET_RTSP_ID = "<GetStreamUri xmlns=\"http://www.axis.com/webservice/camerastation\"><SourceToken>%1$s</SourceToken><Transport><Protocol xmlns=\"http://www.axis.com/webservice/camerastation/schema\">RTSP</Protocol><Tunnel><Protocol xmlns=\"http://www.axis.com/webservice/camerastation/schema\">HTTP</Protocol><Tunnel><Protocol xmlns=\"http://www.axis.com/webservice/camerastation/schema\">TCP</Protocol></Tunnel></Tunnel></Transport></GetStreamUri>";

	
	/**
	 * Starts at -1 until a format is chosen. A value of 0 selects the JPEG/MJPEG bodies and lets
	 * getBitmapInternal use the handler; any other value selects the H264 and RTSP bodies.
	 */
	int _iVideoType = -1;
	CameraStubMjpeg _mjpegHandler;

	public CameraAxisCameraStation(CameraProviderInterface provider, String strUrlRoot, String strUsername,String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
		_mjpegHandler = new CameraStubMjpeg(provider,strUrlRoot,strUsername,strPassword);
		_mjpegHandler.setPathProvider(this);
	}
	
	@Override
	public String getJpegUrl(int iScreenWidth, int iScreenHeight,boolean bIsVisible) {
		return null;
	}

	@Override
	public String getMjpegUrl(int iScreenWidth, int iScreenHeight,boolean bIsVisible) {
		return _streamUrl;
	}
	
	static final String BODY_SET_STREAM_PROFILE = "<SetStreamProfile xmlns=\"http://www.axis.com/webservice/camerastation\"><info><SourceToken xmlns=\"http://www.axis.com/webservice/camerastation/schema\">%1$s</SourceToken><VideoEncoding xmlns=\"http://www.axis.com/webservice/camerastation/schema\">%2$s</VideoEncoding><Framerate xmlns=\"http://www.axis.com/webservice/camerastation/schema\">2.0</Framerate><Compression xmlns=\"http://www.axis.com/webservice/camerastation/schema\">30</Compression><Resolution xmlns=\"http://www.axis.com/webservice/camerastation/schema\">%3$dx%4$d</Resolution></info></SetStreamProfile>";

	/**
	 * Lists up to 100 recording sources and returns the token attribute of the tag whose loop
	 * index equals the zero-based channel parsed from m_strCamInstance, so channel 1 maps to index
	 * 0. Returns null when no further tag is found before that index.
	 */
	String getCameraToken(InputStream is,OutputStream os) throws Exception {
		String ret = null;
		
		String strBody = BODY_LIST_SOURCES;
		String strResponse = getSoapResponse(is,os,"/webservice/Storage/StorageBasic","/webservice/storage/ListSources",strBody);
		
		Ptr<Integer> pStream = new Ptr<Integer>();
		int iCamInstance = CameraUtils.getChannelAndStream(super.m_strCamInstance, pStream, 1, 1)-1;
		int iOffset = 0;
		for(int i=0;;i++) {
			int iTagStart = StringUtils.indexOf(strResponse, "<RecordingSources ", iOffset, true);
			if(iTagStart <= 0) {
				break;
			} else {
				String strTag = strResponse.substring(iTagStart);
				if(i == iCamInstance) {
					String strTokenTmp = StringUtils.getValueBetween(strTag, "token=\"", "\"");
					ret = strTokenTmp;
					break;
				}
				iOffset = iTagStart;
			}
		}
		
		return ret;
	}
	
	/**
	 * Extracts an element's text by taking everything after "<name" up to the next "<", then the
	 * part after its ">", which also skips any attributes.
	 */
	String getNodeValue(String strContent,String strNodeName) {
		String strNodeTag = StringUtils.getValueBetween(strContent, "<"+strNodeName,"<");
		String ret = StringUtils.getValueBetween(strNodeTag, ">", null);
		
		return ret;
	}
	
	/**
	 * Holds the parsed GetSourceCapability result; width and height stay -1 when no resolution
	 * parses, and getBitmap then treats the source as unusable.
	 */
	class SourceCapability {
		boolean _bHasPtz;
		boolean _bHasAudio;
		boolean _bHasJpeg;
		boolean _bHasH264;
		int _iWidth;
		int _iHeight;
	}
	
	/**
	 * Returns null when the response has no GetSourceCapabilityResult element. Encodings are
	 * detected by plain substring checks against the closing VideoEncodings tag.
	 */
	SourceCapability getCameraCapability(InputStream is,OutputStream os,String strCameraToken,int iScreenWidth,int iScreenHeight)  throws Exception {
		SourceCapability ret = null;

		String strBody = String.format(BODY_GET_SOURCE_CAPABILITY,strCameraToken);
		String strResponse = getSoapResponse(is,os,"/webservice/CameraStation/DeviceManagement","/webservice/camerastation/GetSourceCapability",strBody);
		String strCapability = StringUtils.getValueBetween(strResponse, "<GetSourceCapabilityResult>", "</GetSourceCapabilityResult>");
		
		if(strCapability != null) {
			ret = new SourceCapability();
			String strAudio = getNodeValue(strCapability,"HasAudioIn");
			ret._bHasAudio = "true".equals(strAudio);
			String strPtz = getNodeValue(strCapability,"HasPtz");
			ret._bHasPtz = "true".equals(strPtz);
			ret._bHasJpeg = StringUtils.contains(strCapability, ">JPEG</VideoEncodings");
			ret._bHasH264 = StringUtils.contains(strCapability, ">H264</VideoEncodings");
			ret._iWidth = ret._iHeight = -1;
			
			// pick the largest resolution narrower than the screen, or the first one found
			int iOffset = 0;
			for(;;) {
				int iTagStart = StringUtils.indexOf(strCapability, "<VideoResolutions", iOffset, true);
				if(iTagStart <= 0) break;
				String strResolution = strCapability.substring(iTagStart);
				strResolution = StringUtils.getValueBetween(strResolution, ">", "<");
				if(strResolution != null) {
					int iX = strResolution.indexOf('x');
					if(iX > 0) {
						int iWidth = StringUtils.toint(strResolution.substring(0,iX),-1);
						int iHeight = StringUtils.toint(strResolution.substring(iX+1),-1);
						// The first parsed resolution is always taken, and later ones replace it
						// only if they are wider and still narrower than the screen. For example,
						// with a 1280 screen and 640x480, 1920x1080 and 800x600 listed, 640 is
						// taken, 1920 is skipped and 800x600 wins. If every later entry is at
						// least as wide as the screen, the first one stays.
						if(ret._iWidth < 0 || (iWidth > ret._iWidth && iWidth < iScreenWidth)) {
							ret._iWidth = iWidth;
							ret._iHeight = iHeight;
						}
					}
				}
				iOffset = iTagStart;
			}
		}
		return ret;
	}

		
	/**
	 * Requests the chosen encoding at the resolution picked by getCameraCapability, with a fixed
	 * frame rate of 2.0 and compression of 30. Success only means the response contains a
	 * SetStreamProfileResponse element.
	 */
	boolean setCameraStreamProfile(InputStream is,OutputStream os,String strCameraToken,SourceCapability sourceCapability)  throws Exception {

		String strBody = String.format(BODY_SET_STREAM_PROFILE,strCameraToken,_iVideoType == 0 ? "JPEG" : "H264",sourceCapability._iWidth,sourceCapability._iHeight);
		String strResponse = getSoapResponse(is,os,"/webservice/CameraStation/MediaConfiguration","/webservice/camerastation/SetStreamProfile",strBody);
		boolean ret = StringUtils.contains(strResponse,"<SetStreamProfileResponse");
			
		return ret;
	}
	
	/**
	 * The JPEG body asks for an HTTP URI over TCP, and the other body asks for RTSP tunnelled in
	 * HTTP. The returned Uri text is a path that getBitmap appends to the data host and port.
	 */
	String getCameraStreamId(InputStream is,OutputStream os,String strCameraToken)  throws Exception {

		String strBody = String.format(_iVideoType == 0 ? BODY_GET_MJPEG_ID : BODY_GET_RTSP_ID,strCameraToken);
		String strResponse = getSoapResponse(is,os,"/webservice/CameraStation/MediaConfiguration","/webservice/camerastation/GetStreamUri",strBody);
		String strUri = StringUtils.getValueBetween(strResponse, "<Uri ", "<");
		String  ret = StringUtils.getValueBetween(strUri, ">", null);

		return ret;
	}
	
	/**
	 * Frames are fetched only when _iVideoType is 0; in any other state this returns null, which
	 * makes getBitmap try a new negotiation.
	 */
	Bitmap getBitmapInternal(int iScreenWidth,int iScreenHeight,boolean bIsVisible) {
		Bitmap ret = null;
		
		if(_iVideoType == 0) {
			ret = _mjpegHandler.getBitmap(iScreenWidth, iScreenHeight, bIsVisible);
		}
		
		return ret;
	}

	@Override
	public Bitmap getBitmap(int iScreenWidth,int iScreenHeight,boolean bIsVisible) {
		Bitmap ret = null;
		ret = getBitmapInternal(iScreenWidth,iScreenHeight,bIsVisible);
		if(ret == null) {
			try {
				if(sData == null) {
					
					// Reset so that getBitmapInternal stays idle until the JPEG profile is
					// accepted below.
					_iVideoType = -1;
					
					Ptr<String> pIp = new Ptr<String>();
					Ptr<Integer> pPort = new Ptr<Integer>();
					Ptr<Boolean> pSsl = new Ptr<Boolean>();
		
					WebCamUtils.getHostAndPortFromUrl(this.m_strUrlRoot,DEFAULT_PORT,pIp,pPort,pSsl);
					
					sControl = WebCamUtils.createSocketAndConnect(pIp.get(),pPort.get(),pSsl.get(),WebCamUtils.CONN_TIMEOUT,WebCamUtils.READ_TIMEOUT);
					
					InputStream isControl = sControl.getInputStream();
					OutputStream osControl = sControl.getOutputStream();
					
					String strCameraToken = getCameraToken(isControl,osControl);
					if(strCameraToken != null) {
						{
							SourceCapability camCap = getCameraCapability(isControl,osControl,strCameraToken,iScreenWidth,iScreenHeight);			
							// Negotiation continues only when the source offers a known encoding
							// and a resolution was parsed.
							if(camCap != null && (camCap._bHasJpeg || camCap._bHasH264) && camCap._iWidth >= 0) {
								Ptr<Integer> pStream = new Ptr<Integer>();
								int iCamInstance = CameraUtils.getChannelAndStream(super.m_strCamInstance,pStream,1,1)-1;
								int iStreamIndex = pStream.get()-1;
								
								boolean bOk = false;
								
								// Only the JPEG branch leads to a stream URL; a source that offers
								// only H264 ends here without a frame.
								if(camCap._bHasJpeg) {
									_iVideoType = 0;
									bOk = setCameraStreamProfile(isControl,osControl,strCameraToken,camCap);
									if(bOk) {
										{

											String strRtspId = getCameraStreamId(isControl,osControl,strCameraToken);
											if(strRtspId != null) {

												// The control socket is no longer needed once the
												// URI is known; the stream is fetched by the MJPEG
												// handler, not on this socket.
												CloseUtils.close(sControl); sControl = null;
												
												// video stream defaults to the API port + 1
												int iPortData = pPort.get();
												iPortData++;
												
												// For example, API port 50333 gives 50334 unless a
												// "Video" override is set; the result is then passed
												// through getRealPort along with the SSL flag.
												iPortData = StringUtils.toint(super.getPortOverrides().get("Video"), iPortData);
												iPortData = WebCamUtils.getRealPort(iPortData, pSsl);

												if(_iVideoType == 0) {
													_streamUrl = (pSsl.get() ? "https://" : "http://") + pIp.get() +":"+iPortData + "/"+strRtspId;
													// Fetches the first frame immediately through the
													// handler, which can now obtain _streamUrl via
													// getMjpegUrl.
													ret = getBitmapInternal(iScreenWidth,iScreenHeight,bIsVisible);
												}
											}
										}
									}
								}
							}
						}
						
					}
				}
			} catch(OutOfMemoryError e) {
				// Drops cached bitmaps and requests a collection to recover memory after the
				// failed allocation.
				LastBitmapCache.clearCache();
				System.gc();
				Log.e(TAG,"OutOfMemoryError",e);
			} catch(Exception e) {
				Log.d(TAG,"failed to get frame",e);
			} finally {
				// Sockets are released when no frame came back or the view is hidden, so an idle
				// or failed session holds no control connection.
				if(ret == null || !bIsVisible) {
					disconnect();
				}
			}
		}
		
		return ret;
	}
	

	
	void disconnect() {
		CloseUtils.close(sData); sData = null;
		CloseUtils.close(sControl); sControl = null;
	}
	
	/**
	 * Closes this class's sockets, then lets the embedded handler and the base class release
	 * theirs.
	 */
	@Override
	public void lostFocus() {
		disconnect();
		_mjpegHandler.lostFocus();
		super.lostFocus();
	}
}
