/*
 * Builds the JPEG snapshot URL for a camera whose stream is chosen through the channel field.
 * Before returning the URL, it primes the digest authentication cache for it.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.common.StringUtils;
import com.obmetra.jsputils.ApacheHttpCompat.Header;
import com.obmetra.webcamdrivers.DigestAuthUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

import java.util.List;

public class CameraTechviewQc3860 extends CameraStubMjpeg
{
	final static String TAG = CameraTechviewQc3860.class.getSimpleName();
	final static int CAPABILITIES = 17;
	
	public final static String CAMERA_TECHVIEW_QC3860 = "TECHview QC-3860";
	
	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String resStrMake, String resStrModel)
		{
			super(resStrMake, resStrModel, CAPABILITIES);
		}

		@Override
		public boolean isDvr()
		{
			return false;
		}
		
		@Override
		public String getComment()
		{
			return "Enter stream number in Ch.# field.";
		}
	}//class
	
	//#region mjpeg
    
	
	public CameraTechviewQc3860(
		CameraProviderInterface kProvider,
		String strUrlRoot,
		String strUsername,
		String strPassword
	){
		super( kProvider, strUrlRoot, strUsername, strPassword);
	}

	static final String URL_PATH_IMAGE = "/snapshot.cgi?resolution=%1$s";
	
	
    @Override
    public String getJpegUrl(int width, int height, boolean forVisible)
    {
		String strStream = getCamInstance();
		// Non-visible requests with no channel set use stream 5. A leading 1 is then added, so
		// channel "2" gives resolution=12 and the fallback gives resolution=15.
		if(!forVisible && StringUtils.isEmpty(m_strCamInstance)) strStream = "5";
		strStream = "1" + strStream;
    	String url = m_strUrlRoot + String.format(URL_PATH_IMAGE, strStream);
    	String cacheKey = DigestAuthUtils.getDigestCacheKeyMethod(url, getUsername(), getPassword(), "GET");
    	String cacheValue = DigestAuthUtils.getDigestCache(cacheKey);
    	// Only when no digest entry is cached for this URL, user and GET method, one header
    	// request is made and its response headers are stored as digest data. The URL is returned
    	// whether or not this succeeds.
    	if(cacheValue==null)
    	{
    		List<Header> list = WebCamUtils.getHeaders(url, null, null, null, null);
    		WebCamUtils.UrlResponse lastUrlResponse = WebCamUtils.getLastUrlResponse();
    		if(list!=null&&lastUrlResponse!=null)
    		{
	    		DigestAuthUtils.storeDigestCacheForResponse(url, getUsername(), getPassword(), "GET", lastUrlResponse.getResponseHeaders() );
    		}
    	}
    	return url;
    }
//#endregion mjpeg    
}//class
