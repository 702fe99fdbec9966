/*
 * Fetches snapshot images from a Synology Surveillance Station server through its web API.
 * getSessionId finds the API paths through SYNO.API.Info and logs in. It keeps the session id in
 * the HostInfo for this URL root and class, and the paths in that HostInfo's _miscData, locking on
 * that HostInfo. getBitmap needs a session first, resolves the camera id once from the camera list
 * by channel number, then requests a snapshot for the chosen stream. A failed load that wasn't
 * caused by thread cancellation calls logout, which ends the server session so the next getBitmap
 * logs in again.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.jsputils.ApacheHttpCompat.Header;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;
import com.obmetra.webcamdrivers.cameras.HostInfo;

import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class CameraSynologySurveillanceStationApi extends CameraInterface.Stub
{   
    /**
     * Registers this driver with CAPABILITIES; getComment tells the user how the Ch.# field
     * encodes channel and optional stream, which getBitmap parses.
     */
    public static class CameraProvider extends CameraProviderInterface.ClassStub
    {        
        public CameraProvider(String strCategory,String strModel)
        {
            super(strCategory,strModel,CAPABILITIES);
        }
        public String getComment()
        {
            return "May require admin account. Enter 3 in Ch.# field for ch.3 with default stream. Enter 3,2 for ch.3 and stream 2.";
        }        
    }    
    
    /**
     * Holds the API paths found by the SYNO.API.Info query plus the synotoken from login. It is
     * kept in hostInfo._miscData, so it is shared by every instance using the same HostInfo.
     */
    class ExtraData
    {
        String _strAuthPath,_strEncryptionPath,_strCmsInfo,_strCameraPath,_strSynoToken;
    }
    
    public CameraSynologySurveillanceStationApi(CameraProviderInterface provider,String strUrlRoot,String strUsername,String strPassword)
    {
        super(provider,strUrlRoot,strUsername,strPassword);
    }


    
    // return null for failure
    public String getSessionId() throws NoSuchAlgorithmException,InvalidKeySpecException,NoSuchPaddingException,InvalidKeyException,IllegalBlockSizeException,BadPaddingException
    {
        // The HostInfo is shared per URL root and class. Locking on it means concurrent instances
        // for one server log in once and reuse the same session key.
        HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot,getClass());
        synchronized(hostInfo)
        {            
            // With a cached session key the method returns it straight away, with no network call.
            if (hostInfo._strSessionKey==null)
            {
                ExtraData extraData = new ExtraData();
                hostInfo._miscData = extraData;
                
                String strHtml = WebCamUtils.loadWebCamTextManual(m_strUrlRoot + "/webapi/query.cgi?api=SYNO.API.Info" +
                                                            "&method=query&version=1&query=all",null,null,15000);

                // Paths are found by text search, not JSON parsing. The text after each API name
                // up to the next "}" is taken, then the value of "path" inside it. A block
                // containing "path":"x.cgi" yields x.cgi.
                String str = StringUtils.getValueBetween(strHtml, "SYNO.API.Auth", "}");
                String strValue = StringUtils.getValueBetween(str,"path\":\"","\"");
                extraData._strAuthPath = strValue;

                strValue = StringUtils.getValueBetween(strHtml, "SYNO.API.Encryption", "}");
                strValue = StringUtils.getValueBetween(strValue, "path\":\"", "\"");
                extraData._strEncryptionPath = strValue;
                
                strValue = StringUtils.getValueBetween(strHtml, "SYNO.SurveillanceStation.Info", "}");
                strValue = StringUtils.getValueBetween(strValue, "path\":\"", "\"");
                extraData._strCmsInfo = strValue;

                strValue = StringUtils.getValueBetween(strHtml, "SYNO.SurveillanceStation.Camera", "}");
                strValue = StringUtils.getValueBetween(strValue, "path\":\"", "\"");
                extraData._strCameraPath = strValue;

                // If any of the four APIs is not listed, no login is tried. A null return makes
                // getBitmap return null.
                if (extraData._strAuthPath==null || 
                    extraData._strEncryptionPath==null || 
                    extraData._strCmsInfo==null || 
                    extraData._strCameraPath==null)
                {
                    return null;
                }
                
                ArrayList<Header> responseHeaders = new ArrayList<Header>();
                // Credentials go into the query string, so they are URL-encoded. format=sid with
                // enable_syno_token asks for both the sid and synotoken in the JSON reply.
                String strFmt = "%1$s?api=SYNO.API.Auth&method=Login&version=2&account=%2$s&passwd=%3$s&session=SurveillanceStation&enable_syno_token=yes&format=sid";
                String strUrl = m_strUrlRoot + "/webapi/" + String.format(strFmt, 
                                                        extraData._strAuthPath, 
                                                        getUsernameUrlEncoded(), 
                                                        getPasswordUrlEncoded());

                strHtml = WebCamUtils.loadWebCamTextManual(strUrl,null,null,null,15000,responseHeaders);
                // Success is judged by finding "success":true in the reply text. Otherwise a 401
                // is recorded as the last URL response, so callers see an authentication failure.
                if (!StringUtils.contains(strHtml, "\"success\":true"))
                {
                    WebCamUtils.getLastUrlResponse().set(null,401,-1,null);
                    return null;
                }

                // The session key is stored only after a successful login, so a non-null key
                // always has a full set of paths beside it.
                hostInfo._strSessionKey = StringUtils.getValueBetween(strHtml, "sid\":\"", "\"");
                extraData._strSynoToken = StringUtils.getValueBetween(strHtml, "synotoken\":\"", "\"");
            }
            return hostInfo._strSessionKey;        
        }
    }
    
    static final int CAPABILITIES = 17;
    public static final String CAMERA_SYNOLOGY_SURVEILLANCE_STATION_API = "Synology Surveillance Station (API)";    
    
    InputStream _is;
    WebCamUtils.CreateSocketResponse _s;
    /**
     * Camera id for this instance, resolved on the first getBitmap. It is never reset here, so
     * later sessions keep using it.
     */
    String _strCamId;    
    byte endMarker[];
    

    @Override
    public Bitmap getBitmap(int scaleWidth, int scaleHeight,boolean bIsVisible)
    {           
        try
        {        
            // getSessionId declares several crypto exceptions; any exception is logged below and
            // treated like a failed login.
            String strSessionId = getSessionId();
            if (strSessionId==null)
            {
                return null;
            }
        }
        catch(Exception ex)
        {
            Log.e(getClass().getSimpleName(), "get session failed", ex);                
            return null; 
        }
        
        
        HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot,getClass());
        // After getSessionId returns non-null, _miscData holds the ExtraData filled during login.
        ExtraData extraData = (ExtraData)hostInfo._miscData;
        
        if (_strCamId==null)
        {
            String strFmt = "%1$s?api=SYNO.SurveillanceStation.Camera&method=List&version=1&_sid=%2$s";
            String strUrl = m_strUrlRoot + "/webapi/" + String.format(strFmt,extraData._strCameraPath,hostInfo._strSessionKey);
            
            // look up the camera id for the requested channel in the camera list
            String strHtml = WebCamUtils.loadWebCamTextManual(strUrl,null,null,15000);
            if (strHtml!=null)
            {   
                // remove spaces, makes matching easier. not perfect tho, spaces within names ignored.
                strHtml = strHtml.replaceAll(" ","");
                
                // Takes the channel part of the Ch.# field and makes it zero-based: "3,2" gives
                // channel 3, so index 2.
                int iCamInstance = CameraUtils.getChannelAndStream(m_strCamInstance, null, 1, 2) - 1;
                Ptr<Integer> pStart = new Ptr(0);
                
                
                // Walks successive "id": values in list order, with pStart advancing past each
                // match. For index 2 the third id is kept. If the list has fewer ids, the loop
                // stops with _strCamId still null.
                for(int i=0;i<=iCamInstance;i++)
                {
                    String strValue = StringUtils.getValueBetween(strHtml,"\"id\":",",",pStart);
                    if (strValue==null)
                    {
                        break;
                    }
                
                    if (i==iCamInstance)
                    {
                        _strCamId = strValue;
                    }
                }
            }   
            if (_strCamId==null)
            {
                // Without a match in the list, the Ch.# text itself is used as the camera id.
                _strCamId = getCamInstance();
            }
        }
                                
        Ptr<Integer> pStreamId = new Ptr();
        // The same parse fills pStreamId with the stream part, e.g. 2 for "3,2". It is sent as
        // camStm.
        CameraUtils.getChannelAndStream(m_strCamInstance, pStreamId, 1, 2);
        
        String strFmt = "%1$s?version=1&cameraId=%2$s&camStm=%3$d&api=SYNO.SurveillanceStation.Camera&preview=true&method=GetSnapshot&_sid=%4$s";
        String strUrl = m_strUrlRoot + "/webapi/" + String.format(strFmt,
                                            extraData._strCameraPath,
                                            _strCamId,
                                            pStreamId.get(),
                                            hostInfo._strSessionKey);

        // The scale-down factor depends on whether the view is visible. It is passed to the bitmap
        // loader to reduce the decoded image.
        int iScaleDown = getScaleState().getScaleDown(bIsVisible);
        Bitmap bmp = WebCamUtils.loadWebCamBitmapManual(strUrl,null, null, iScaleDown);
        // A null image is treated as a lost session and the session is logged out, so the next
        // call logs in again. This is skipped when the thread was cancelled, since cancellation
        // alone yields null.
        if (bmp==null && !WebCamUtils.isThreadCancelled())
        {
            logout();
        }
        return bmp;
    }    

    @Override
    public void logout()
    {
        HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot,getClass());
        synchronized(hostInfo)
        {
            if (hostInfo._strSessionKey!=null)
            {
                try
                {
                    // Ignoring cancellation lets the logout request go out even from a cancelled
                    // thread. The finally block restores normal behaviour.
                    WebCamUtils.setIgnoreThreadCancelled(true);
                    
                    ExtraData extraData = (ExtraData)hostInfo._miscData;
                    String strFmt = "%1$s?api=SYNO.API.Auth&method=Logout&version=2&session=SurveillanceStation&_sid=%2$s";
                    String strUrl = m_strUrlRoot + "/webapi/" + 
                            String.format(strFmt,extraData._strAuthPath,hostInfo._strSessionKey);

                    WebCamUtils.loadWebCamTextManual(strUrl,null,null,15000);
            
                    // Runs after the logout request whatever the server answered, since the reply
                    // is not checked.
                    HostInfo.clear(m_strUrlRoot);
                }
                finally
                {
                    WebCamUtils.setIgnoreThreadCancelled(false);
                }
            }
        }
        // Runs whether or not a session existed, so base-class logout always happens.
        super.logout();
    }

    @Override
    public AudioStub createAudio()
    {
        // Audio for this camera comes from a new AudioPushBlocks on each call.
        AudioPushBlocks output = new AudioPushBlocks();
        return output;
    }    
}
