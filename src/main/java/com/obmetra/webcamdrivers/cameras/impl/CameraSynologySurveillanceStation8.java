/*
 * Fetches still snapshots from a Synology Surveillance Station host after logging in through its
 * web API. The login finds API paths from SYNO.API.Info and RSA-encrypts the credentials with a
 * key the server supplies. It then stores the session cookie and X-SYNO-TOKEN in a HostInfo shared
 * by every instance with the same URL root and class. getBitmap first ensures a session, then
 * resolves a camera id once per instance, then requests GetSnapshot with cookie and token headers.
 * A failed, uncancelled snapshot triggers a session probe that clears the session so the next call
 * logs in again.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.CloseUtils;
import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.jsputils.ApacheHttpCompat.Header;
import com.obmetra.jsputils.EncodingUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;
import com.obmetra.webcamdrivers.cameras.HostInfo;

import java.io.InputStream;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPublicKeySpec;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class CameraSynologySurveillanceStation8 extends CameraInterface.Stub
{   
    /**
     * Registers the driver under the given category and model with the fixed CAPABILITIES value;
     * getComment explains how the Ch.# field selects channel and stream.
     */
    public static class CameraProvider extends CameraProviderInterface.ClassStub
    {        
        public CameraProvider(String strCategory,String strModel)
        {
            super(strCategory,strModel,CAPABILITIES);
        }
        public String getComment()
        {
            return "Enter 3 in Ch.# field for ch.3 with default stream. Enter 3,2 for ch.3 and stream 2.";
        }        
    }    
    
    /**
     * Kept in hostInfo._miscData, so every instance on the same host reads the same API path,
     * token and web prefix.
     */
    class ExtraData
    {
        String _strSurveillanceStationPath,_strSynoToken,_strWebMan;
    }
    
    public CameraSynologySurveillanceStation8(CameraProviderInterface provider,String strUrlRoot,String strUsername,String strPassword)
    {
        super(provider,strUrlRoot,strUsername,strPassword);
    }    

    // return null for failure
    public String getSessionId() throws NoSuchAlgorithmException,InvalidKeySpecException,NoSuchPaddingException,InvalidKeyException,IllegalBlockSizeException,BadPaddingException
    {
        HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot,getClass());
        synchronized(hostInfo)
        {            
            if (hostInfo._strSessionKey==null)
            {
                // ExtraData is attached before login succeeds; if a step fails, the next call
                // finds no session key and replaces it.
                ExtraData extraData = new ExtraData();
                hostInfo._miscData = extraData;
                
                String strHtml = WebCamUtils.loadWebCamTextManual(m_strUrlRoot + "/webapi/query.cgi?api=SYNO.API.Info" +
                                                            "&method=query&version=1&query=all",null,null,15000);
                // JSON is not parsed: the text between the API name and the next "}" is cut out,
                // then the value after "path":" is taken from it.
                String strEncryptionPath = StringUtils.getValueBetween(strHtml, "SYNO.API.Encryption", "}");
                strEncryptionPath = StringUtils.getValueBetween(strEncryptionPath, "path\":\"", "\"");
                
                String strSurveillanceStationPath = StringUtils.getValueBetween(strHtml, "SYNO.SurveillanceStation.Info", "}");
                strSurveillanceStationPath = StringUtils.getValueBetween(strSurveillanceStationPath, "path\":\"", "\"");
                
                // Without either path no further request can be built, so the login is abandoned
                // with null.
                if (strEncryptionPath==null || strSurveillanceStationPath==null)
                {
                    return null;
                }
                
                String strFmt = "%1$s?api=SYNO.SurveillanceStation.Info&method=GetInfo&version=1";
                String strUrl = m_strUrlRoot + "/webapi/" + String.format(strFmt,strSurveillanceStationPath);
                strHtml = WebCamUtils.loadWebCamTextManual(strUrl,null,null,15000);
                // The first path in the GetInfo reply loses a trailing slash, e.g.
                // "/webman/3rdparty/SurveillanceStation/" becomes
                // "/webman/3rdparty/SurveillanceStation"; it is stored only if login succeeds.
                String str3rdPartyPath = StringUtils.getValueBetween(strHtml, "path\":\"", "\"");
                if (str3rdPartyPath!=null && str3rdPartyPath.endsWith("/"))
                {
                    str3rdPartyPath = str3rdPartyPath.substring(0,str3rdPartyPath.length() - 1);
                }
                
                extraData._strWebMan = "/webman";
                
                // Clearing the camera id makes getBitmap look it up again after each new login.
                _strCamId = null;
                
                strUrl = m_strUrlRoot + "/webapi/encryption.cgi";
                String strPostData = "format=module&api=SYNO.API.Encryption&method=getinfo&version=1";
                // The reply names the form field for the encrypted blob (cipherkey) and the field
                // inside the plaintext for the timestamp (ciphertoken), and gives the RSA key and
                // server clock.
                strHtml = WebCamUtils.postWebCamTextManual(strUrl,null,null,15000,strPostData);
                
                String strCipherKey = StringUtils.getValueBetween(strHtml,"cipherkey\":\"","\"");
                String strCipherToken = StringUtils.getValueBetween(strHtml,"ciphertoken\":\"","\"");
                String strPublicKey = StringUtils.getValueBetween(strHtml,"public_key\":\"","\"");
                String strServerTime = StringUtils.getValueBetween(strHtml, "server_time\":", "}");

                if (strCipherKey==null || strCipherToken==null || strPublicKey==null || strServerTime==null)
                {
                    return null;
                }
                
                // Bias is server minus client seconds: server_time 1000 against a local 990 gives
                // 10, so the value sent under the cipher token tracks the server clock. A
                // non-numeric server_time throws NumberFormatException, which getBitmap catches
                // and logs.
                long iTimeBias = Long.valueOf(strServerTime) - System.currentTimeMillis()/1000;
                long lClientTime = System.currentTimeMillis()/1000;

                // This whole form is RSA-encrypted, so its byte length is capped by PKCS#1 padding
                // at modulus bytes minus 11, e.g. 501 bytes for a 512-byte modulus; longer
                // credentials make doFinal throw.
                strPostData = String.format("username=%1$s&passwd=%2$s&client_time=%3$d&rememberme=1&%4$s=%5$d",
                        EncodingUtils.urlEncode(getUsername()),EncodingUtils.urlEncode(getPassword()),lClientTime,strCipherToken,System.currentTimeMillis()/1000 + iTimeBias);

                KeyFactory fact = KeyFactory.getInstance("RSA");
                
                BigInteger modulus;
                // 1024 hex digits are 512 bytes, a 4096-bit modulus.
                if (strPublicKey.length()==1024) // public_key may be a hex string or base64
                {
                    modulus = new BigInteger(strPublicKey, 16);
                }
                else
                {
                    // chop off the first 32+1 bytes of fixed header info.
                    byte bufPublicKeyInfo[] = EncodingUtils.base64Decode(strPublicKey);
                    byte bufPublicKey[] = new byte[512];
                    // A decoded key shorter than 33 + 512 bytes makes arraycopy throw, which ends
                    // the login through getBitmap's catch.
                    System.arraycopy(bufPublicKeyInfo, 33, bufPublicKey, 0, bufPublicKey.length);
                    // Signum 1 keeps a modulus whose top bit is set from being read as negative.
                    modulus = new BigInteger(1,bufPublicKey);
                }
                // The exponent is fixed at 65537 rather than read from the server.
                BigInteger pubExp = new BigInteger("10001", 16);
                
                RSAPublicKeySpec ks = new RSAPublicKeySpec(modulus, pubExp);
                RSAPublicKey pubKey = (RSAPublicKey) fact.generatePublic(ks);
                Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                cipher.init(Cipher.ENCRYPT_MODE, pubKey);

                byte[] cipherData = cipher.doFinal(strPostData.getBytes());
                String cipherText = EncodingUtils.base64Encode(cipherData);            

                
                // Base64 contains "+", "/" and "=", so the ciphertext is URL-encoded before going
                // into the form field named by cipherkey.
                strPostData = String.format("%1$s=%2$s&client_time=%3$d",strCipherKey,EncodingUtils.urlEncode(cipherText),lClientTime);


                ArrayList<Header> responseHeaders = new ArrayList<Header>();
                strUrl = m_strUrlRoot + extraData._strWebMan + "/login.cgi?enable_syno_token=yes";
                // responseHeaders collects the reply headers so the cookie and X-SYNO-TOKEN can be
                // read below.
                strHtml = WebCamUtils.postWebCamTextManual(strUrl,null,null,null,15000,strPostData,responseHeaders);

                // The match includes the spaces around the colon, so a reply formatted differently
                // counts as failure.
                String strValue = StringUtils.getValueBetween(strHtml, "result\" : \"", "\"");
                if (!StringUtils.equals(strValue,"success"))
                {
                    // Records a 401 status so callers see an authentication failure rather than a
                    // network one.
                    WebCamUtils.getLastUrlResponse().set(null,401,-1,null);
                    return null;
                }
                

                String strValue1 = WebCamUtils.getCookie(responseHeaders);
                // With no cookie nothing is stored, the key stays null and the method returns
                // null.
                if (strValue1!=null)
                {
                    hostInfo._strSessionKey = strValue1;
                    
                    hostInfo._miscString = str3rdPartyPath;
                    extraData._strSurveillanceStationPath = strSurveillanceStationPath;
                    extraData._strSynoToken = WebCamUtils.getHeaderValue(responseHeaders,"X-SYNO-TOKEN");
                    
                    // Forces the block below to rebuild this instance's headers for the new
                    // session.
                    _headers = null;
                }                
            }
            if (hostInfo._strSessionKey!=null)
            {
                // Another instance may have logged in again since these headers were built, so
                // they are rebuilt whenever the key they came from differs.
                if (_headers==null || !hostInfo._strSessionKey.equals(_strHeadersSessionKey))
                {
                    _headers = new ArrayList<Header>();
                    _headers.add(new Header("Cookie",hostInfo._strSessionKey));
                    _strHeadersSessionKey = hostInfo._strSessionKey;
                    ExtraData extraData = (ExtraData)hostInfo._miscData;
                    _headers.add(new Header("X-SYNO-TOKEN",extraData._strSynoToken));              
                }
            }
            return hostInfo._strSessionKey;        
        }
    }
    
    static final int CAPABILITIES = 17;
    public static final String CAMERA_SYNOLOGY_SURVEILLANCE_STATION_8 = "Synology Surveillance Station 8";    
    
    InputStream _is;
    WebCamUtils.CreateSocketResponse _s;
    /**
     * Null means the camera id still has to be looked up.
     */
    String _strCamId;
    /**
     * Cookie and X-SYNO-TOKEN headers sent with every request from this instance.
     */
    protected List<Header> _headers;
    /**
     * Session key that _headers were built from; compared in getSessionId to spot a newer login.
     */
    private String _strHeadersSessionKey;
    
    byte endMarker[];
    

    @Override
    public Bitmap getBitmap(int scaleWidth, int scaleHeight,boolean bIsVisible)
    {
        try
        {        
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
        ExtraData extraData = (ExtraData)hostInfo._miscData;
        
        // The camera list is fetched once per instance, until a new login clears _strCamId.
        if (_strCamId==null)
        {
            // The list request asks for up to 100 cameras.
            String strFmt = "%1$s?start=0&limit=100&needMask=true&blSkipLoadGblStore=null&blFromCamList=true&blIncludeDeletedCam=false&privCamType=3&basic=true&streamInfo=true&blPrivilege=false&camStm=1&blServerChecked=true&ownerDsId=0&blIncludeCamList=true&api=SYNO.SurveillanceStation.Camera&method=List&version=8";
            String strUrl = m_strUrlRoot + "/webapi/" + String.format(strFmt,extraData._strSurveillanceStationPath);
                        
            // look up the camera id for the requested channel in the camera list
            String strHtml = WebCamUtils.loadWebCamTextManual(strUrl,null,null,_headers,15000);
            if (strHtml!=null)
            {   
                // remove spaces, makes matching easier. not perfect tho, spaces within names ignored.
                strHtml = strHtml.replaceAll(" ","");
                
                // Channel from m_strCamInstance made zero-based, so channel 3 gives index 2.
                int iCamInstance = CameraUtils.getChannelAndStream(m_strCamInstance, null, 1, 2) - 1;
                Ptr<Integer> pStart = new Ptr(0);
                
                
                // Each match advances pStart, so the loop walks "id": keys in order and keeps the
                // one at the channel index, e.g. index 2 takes the third. Every "id": key in the
                // text counts, not only camera entries; with too few matches _strCamId stays null.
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
                // Falls back to the raw camera instance text when the list gives no id.
                _strCamId = getCamInstance();
            }
        }
        
        // Closes any open stream and socket before the single snapshot request.
        lostFocus();
                
        Ptr<Integer> pStreamId = new Ptr();
        // Only the stream number written into pStreamId is used; the returned channel is ignored
        // here.
        CameraUtils.getChannelAndStream(m_strCamInstance, pStreamId, 1, 2);
        
        // The timestamp is a constant, not the current time; the token goes in the query as well
        // as in the header.
        String strFmt = "api=SYNO.SurveillanceStation.Camera&method=GetSnapshot&version=1&cameraId=%1$s&timestamp=1488576467&preview=true&camStm=%2$d&SynoToken=%3$s";
        String strUrl = m_strUrlRoot + 
                "/webapi/entry.cgi?" + 
                String.format(strFmt,_strCamId,pStreamId.get(),extraData._strSynoToken);

        int iScaleDown = getScaleState().getScaleDown(bIsVisible);

        Bitmap bmp = WebCamUtils.loadWebCamBitmapManual(strUrl,null, null, iScaleDown, null, _headers);
        // A cancelled thread also returns null, and must not cause a session probe.
        if (bmp==null && !WebCamUtils.isThreadCancelled())
        {
            logoutIfSessionIsInvalid();
        }
        return bmp;
    }    

    @Override
    public void lostFocus()
    {
        // Stream is closed before its socket, then the base class runs its own cleanup.
        CloseUtils.close(_is);
        _is = null;
        
        WebCamUtils.close(_s);
        _s = null;
        
        super.lostFocus();
    }

    @Override
    public void logout()
    {       
        HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot,getClass());
        synchronized(hostInfo)
        {
            // Only a live session is logged out; super.logout runs in every case.
            if (hostInfo._strSessionKey!=null)
            {
                try
                {
                    // The logout request must go out even if the thread was cancelled; finally
                    // restores normal cancel handling.
                    WebCamUtils.setIgnoreThreadCancelled(true);
                    
                    ExtraData extraData = (ExtraData)hostInfo._miscData;
                    // The logout path is fixed rather than taken from the path saved at login.
                    String strFmt = "/webman/3rdparty/SurveillanceStation/cgi/logout.cgi?SynoToken=%1$s";
                    String strUrl = m_strUrlRoot + String.format(strFmt,extraData._strSynoToken);
                    WebCamUtils.loadWebCamTextManual(strUrl,null,null,_headers,15000);
                    
                    // Cleared after the request whatever its result.
                    HostInfo.clear(m_strUrlRoot);
                    
                    _headers = null;
                }
                finally
                {
                    WebCamUtils.setIgnoreThreadCancelled(false);
                }
            }
        }
        super.logout();
    }
    
    /**
     * Probes the session with GetUpdateInfo; no reply, or one without "success", drops the shared
     * key and this instance's headers so the next getSessionId logs in again.
     */
    void logoutIfSessionIsInvalid()
    {
        if (_headers!=null)
        {
            HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot,getClass());
            synchronized(hostInfo)
            {
                String strUrl = m_strUrlRoot + "/webapi/entry.cgi";
                String strPostData = "blRefresh=false&api=SYNO.SurveillanceStation.AddOns&method=GetUpdateInfo&version=2";
                String strHtml = WebCamUtils.postWebCamTextManual(strUrl,null,null,_headers,15000,strPostData);
                if (strHtml==null || !strHtml.contains("\"success\""))
                {
                    hostInfo._strSessionKey = null;
                    _headers = null;
                }
            }
        }
    }
}
