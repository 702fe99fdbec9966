/*
 * Drives a camera whose MJPEG stream sits at a fixed CGI path and whose zoom is set by posting
 * absolute positions. The stream handling is inherited, and this class adds the stream URL, a zoom
 * handler that caches the position in a field, and a provider carrying its capability flags.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraItxKmwSpes01 extends CameraStubMjpeg {

	public static final String CAMERA_ITX_KMW_SPES01 = "KMW SPES-01";
	public static final String CAMERA_GANZ_PIXELPRO = "GANZ PixelPro Series";
	public static final String CAMERA_ITX_NMD2003P = "ITX NMD-2003P";
	public static final String CAMERA_ITX_NCNMNSNP = "ITX NCx/NMx/NSx/NPx Series";

	static final int CAPABILITIES = 257;

	static final String URL_PATH_MJPEG = "/cgi-bin/jpg.fcgi";

	/**
	 * Lists one make/model pair, which is offered under the KMW SPES-01 name.
	 */
	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels(){
    	return new CameraProviderInterface.CompatibleMakeModel[]{
    			new CameraProviderInterface.CompatibleMakeModel("GANZ","GANZ ZN-M Camera", CAMERA_ITX_KMW_SPES01),
        	};
    }

	public CameraItxKmwSpes01(CameraProviderInterface provider, String strUrlRoot,
			String strUsername, String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
	}
	
	@Override
	protected String getMjpegUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible){
		String strUrl;
		strUrl = m_strUrlRoot + URL_PATH_MJPEG;
		// Only a visible stream asks for count=-1; otherwise the bare path is used.
		if (bIsVisible)
			strUrl += "?count=-1";
		return strUrl;
	}

	/**
	 * Last known zoom position; -1 means it has not been read yet, so the next zoom call fetches
	 * it first.
	 */
	int _iCurrZoom=-1;
	@Override
	public boolean zoomKeyDown(CameraInterface.ZOOM dir) {
		boolean bHtmlLoaded = false;
		String strHtml;
		String strUrl = m_strUrlRoot + "/cgi-bin/action.fcgi";
		
		// read the current zoom position once
		if (_iCurrZoom < 0){
			String strPost = "action=get_setup&menu=video.af";
			strHtml = WebCamUtils.postWebCamTextManual(strUrl, getUsername(), getPassword(), 15000, strPost);
			// Parses the text between zoom= and the next &. A failed or empty reply leaves -1, the
			// call returns false, and the read is tried again on the next press.
			_iCurrZoom = StringUtils.toint(StringUtils.getValueBetween(strHtml, "zoom=", "&"), -1);

			if (_iCurrZoom < 0)
				return bHtmlLoaded;
		}
		
		String strPost=null;
		switch (dir) {
		// IN falls through to OUT: IN adds 100 here, OUT subtracts 100 below, and both share the
		// clamp and the post.
		case IN:
			_iCurrZoom += 100;
		case OUT:
			if (dir==CameraInterface.ZOOM.OUT)
				_iCurrZoom -= 100;
			
			// Clamped to 0..525; for example, 480 plus 100 gives 580, which is sent as 525.
			_iCurrZoom = Math.max(0, _iCurrZoom);
			_iCurrZoom = Math.min(525, _iCurrZoom);
			
			strPost = "action=set_setup&menu=video.af&af_cmd=zoom&af_value="+_iCurrZoom;
		}
		
		if (strPost != null){
			strHtml = WebCamUtils.postWebCamTextManual(strUrl, getUsername(), getPassword(), 15000, strPost);
			if (strHtml != null){
				bHtmlLoaded = true;
			}
		}
		
		return bHtmlLoaded;
	}

	
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}
	}

}
