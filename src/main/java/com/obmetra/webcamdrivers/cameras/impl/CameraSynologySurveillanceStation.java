/*
 * Fetches camera snapshots from a Synology Surveillance Station server over its web CGI endpoints,
 * after logging in with an RSA-encrypted credential payload. getSessionId finds the API paths and
 * picks one of two login flows. It keeps the resulting cookie in the HostInfo returned for this
 * URL root and class, and every read or write of that shared state is done while synchronized on
 * it. getBitmap first makes sure a session exists, then resolves the camera ID once per instance
 * and requests snapshot.cgi with the cached Cookie header. A failed snapshot triggers a session
 * check that can clear the shared key, so the next call logs in again; logout ends the shared
 * session.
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

public class CameraSynologySurveillanceStation extends CameraInterface.Stub {

    public static final String CAMERA_SYNOLOGY_SURVEILLANCE_STATION = "Synology Surveillance Station";

    static final int CAPABILITIES = 17;

    String _strCamId;

    /**
     * Socket and stream that lostFocus closes and nulls before each snapshot request and when
     * focus is lost.
     */
    WebCamUtils.CreateSocketResponse _s;
    InputStream _is;

    /**
     * Single Cookie header built from the shared session key; null means it must be rebuilt, or
     * that there is no valid session.
     */
    protected List<Header> _headers;
    /**
     * Session key the cached _headers were built from, so a key replaced by another instance
     * sharing the same HostInfo forces a rebuild.
     */
    private String _strHeadersSessionKey;

    byte[] endMarker;

    public CameraSynologySurveillanceStation(CameraProviderInterface cpi, String strUrlRoot, String strUsername, String strPassword) {
        super(cpi, strUrlRoot, strUsername, strPassword);
    }

    /**
     * Per-host data stored in HostInfo._miscData by getSessionId and cast back by getBitmap and
     * logoutIfSessionIsInvalid. _strWebMan is the prefix ("" or "/webman") for the login.cgi and
     * initdata.cgi URLs.
     */
    class ExtraData {
        String _strWebMan;
        String _strSurveillanceStationPath;
    }

    /**
     * Returns the shared session cookie, logging in first if HostInfo holds none, or null on any
     * parse or login failure. Each field read or written by login happens under the HostInfo lock,
     * so concurrent instances for the same server log in only once. Note that _miscData is
     * replaced with a fresh ExtraData before any request, even if login later fails.
     */
    public String getSessionId() throws NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException {
        String strSource;

        HostInfo hi = HostInfo.getHostInfo(m_strUrlRoot, getClass());
        final ExtraData ed;
        synchronized (hi) {
            if (hi._strSessionKey == null) {
                ed = new ExtraData();
                hi._miscData = ed;

                strSource = WebCamUtils.loadWebCamTextManual(m_strUrlRoot + "/webapi/query.cgi?api=SYNO.API.Info&method=query&version=1&query=all", null, null, 15000);
                // Each API path is cut out in two steps: first the text after the API name up to
                // the next "}", then the quoted value after path":" inside that slice.
                String strEncryptionPath = StringUtils.getValueBetween(strSource, "SYNO.API.Encryption", "}");
                strEncryptionPath = StringUtils.getValueBetween(strEncryptionPath, "path\":\"", "\"");
                String strSurveillanceStationPath = StringUtils.getValueBetween(strSource, "SYNO.SurveillanceStation.Info", "}");
                strSurveillanceStationPath = StringUtils.getValueBetween(strSurveillanceStationPath, "path\":\"", "\"");
                if (strEncryptionPath == null || strSurveillanceStationPath == null) return null;

                // presence of SYNO.API.Auth selects the newer login flow.
                int iDsmVersion;
                if (strSource.contains("SYNO.API.Auth")) {
                    iDsmVersion = 41;
                } else {
                    iDsmVersion = 40;
                }

                // Asks Surveillance Station for its own path, which becomes the prefix of every
                // cgi/ URL in getBitmap and logout.
                strSource = WebCamUtils.loadWebCamTextManual(m_strUrlRoot + String.format("/webapi/%1$s?api=SYNO.SurveillanceStation.Info&method=GetInfo&version=1", strSurveillanceStationPath), null, null, 15000);
                String str3rdPartyPath = StringUtils.getValueBetween(strSource, "path\":\"", "\"");
                // The trailing slash is dropped because callers append "/cgi/..." directly; the
                // fixed default is used when no path is found.
                if (str3rdPartyPath != null && str3rdPartyPath.endsWith("/")) {
                    str3rdPartyPath = str3rdPartyPath.substring(0, str3rdPartyPath.length() - 1);
                }
                if (str3rdPartyPath == null) str3rdPartyPath = "/webman/3rdparty/SurveillanceStation";

                long iTimeBias;
                String cipherText;
                long lClientTime;
                if (iDsmVersion == 40) {
                    // get cur time bias and security token before logging in.
                    ed._strWebMan = "";
                    _strCamId = getCamInstance(); // assume m_strCamInstance is a camera ID.
                    strSource = WebCamUtils.loadWebCamTextManual(m_strUrlRoot + "/index.cgi", null, null, 15000);

                    String strCipherKey = StringUtils.getValueBetween(strSource, "cipherKey\" : \"", "\"");
                    String strCipherToken = StringUtils.getValueBetween(strSource, "cipherToken\" : \"", "\"");
                    String strPublicKey = StringUtils.getValueBetween(strSource, "publicKey\" : \"", "\"");
                    String strServerTime = StringUtils.getValueBetween(strSource, "server_time\" : ", "\n");
                    if (strCipherKey == null || strCipherToken == null || strPublicKey == null || strServerTime == null)
                        return null;

                    // Bias is server clock minus local clock in seconds, for example server 1000
                    // and local 990 give 10. The token value sent below, now + bias, therefore
                    // approximates the server's current time.
                    iTimeBias = Long.valueOf(strServerTime) - System.currentTimeMillis() / 1000L;
                    lClientTime = System.currentTimeMillis() / 1000L;
                    // Plaintext login form, encrypted as one block below; the cipher token name
                    // from the page becomes a parameter name whose value is the bias-adjusted
                    // time.
                    strSource = String.format("username=%1$s&passwd=%2$s&client_time=%3$d&rememberme=1&%4$s=%5$d", EncodingUtils.urlEncode(getUsername()), EncodingUtils.urlEncode(getPassword()), lClientTime, strCipherToken, System.currentTimeMillis() / 1000L + iTimeBias);

                    KeyFactory kf = KeyFactory.getInstance("RSA");
                    BigInteger bigIntModulus = new BigInteger(strPublicKey, 16);
                    // Fixed RSA public exponent 0x10001 (65537); only the modulus comes from the
                    // server.
                    BigInteger bigIntExp = new BigInteger("10001", 16);
                    RSAPublicKeySpec pubKeySpec = new RSAPublicKeySpec(bigIntModulus, bigIntExp);
                    RSAPublicKey pubKey = (RSAPublicKey) kf.generatePublic(pubKeySpec);
                    Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                    cipher.init(Cipher.ENCRYPT_MODE, pubKey);
                    cipherText = EncodingUtils.base64Encode(cipher.doFinal(strSource.getBytes()));

                    // The login body carries only the encrypted blob, under the server-supplied
                    // cipher key name, plus action=login.
                    strSource = String.format("%1$s=%2$s&action=login", strCipherKey, EncodingUtils.urlEncode(cipherText));
                } else {
                    ed._strWebMan = "/webman";
                    // Cleared so getBitmap enumerates cameras to find the ID instead of using the
                    // instance string directly.
                    _strCamId = null;
                    strSource = WebCamUtils.loadWebCamTextManual(m_strUrlRoot + String.format("/webapi/%1$s?format=module&api=SYNO.API.Encryption&method=getinfo&version=1", strEncryptionPath), null, null, 15000);

                    String strCipherKey = StringUtils.getValueBetween(strSource, "cipherkey\":\"", "\"");
                    String strCipherToken = StringUtils.getValueBetween(strSource, "ciphertoken\":\"", "\"");
                    String strPublicKey = StringUtils.getValueBetween(strSource, "public_key\":\"", "\"");
                    String strServerTime = StringUtils.getValueBetween(strSource, "server_time\":", "}");
                    if (strCipherKey == null || strCipherToken == null || strPublicKey == null || strServerTime == null)
                        return null;

                    iTimeBias = Long.valueOf(strServerTime) - System.currentTimeMillis() / 1000L;
                    lClientTime = System.currentTimeMillis() / 1000L;
                    strSource = String.format("username=%1$s&passwd=%2$s&client_time=%3$d&rememberme=1&%4$s=%5$d", EncodingUtils.urlEncode(getUsername()), EncodingUtils.urlEncode(getPassword()), lClientTime, strCipherToken, System.currentTimeMillis() / 1000L + iTimeBias);

                    KeyFactory kf = KeyFactory.getInstance("RSA");
                    BigInteger bigIntModulus;
                    // A 1024-character key is parsed as a hex modulus; any other length is
                    // base64-decoded and the 512 bytes starting at offset 33 are read as an
                    // unsigned modulus.
                    if (strPublicKey.length() == 1024) {
                        bigIntModulus = new BigInteger(strPublicKey, 16);
                    } else {
                        byte[] buf = EncodingUtils.base64Decode(strPublicKey);
                        byte[] bufMod = new byte[512];
                        // skip the header.
                        System.arraycopy(buf, 33, bufMod, 0, bufMod.length);
                        bigIntModulus = new BigInteger(1, bufMod);
                    }
                    BigInteger bigIntExp = new BigInteger("10001", 16);
                    RSAPublicKeySpec pubKeySpec = new RSAPublicKeySpec(bigIntModulus, bigIntExp);
                    RSAPublicKey pubKey = (RSAPublicKey) kf.generatePublic(pubKeySpec);
                    Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                    cipher.init(Cipher.ENCRYPT_MODE, pubKey);
                    cipherText = EncodingUtils.base64Encode(cipher.doFinal(strSource.getBytes()));
                    // Unlike the older flow, client_time is also sent in the clear next to the
                    // encrypted blob.
                    strSource = String.format("%1$s=%2$s&client_time=%3$d", strCipherKey, EncodingUtils.urlEncode(cipherText), lClientTime);
                }

                // Filled by postWebCamTextManual with the response headers, from which the session
                // cookie is read.
                ArrayList<Header> headers = new ArrayList<Header>();
                String strUrl = m_strUrlRoot + ed._strWebMan + "/login.cgi";

                strSource = WebCamUtils.postWebCamTextManual(strUrl, null, null, null, 15000, strSource, headers);
                String strResult = StringUtils.getValueBetween(strSource, "result\" : \"", "\"");
                // Any result other than "success" is reported as a 401 through the last-URL
                // response so callers see an authentication failure.
                if (!StringUtils.equals(strResult, "success")) {
                    WebCamUtils.getLastUrlResponse().set(null, 401, -1, null);
                    return null;
                }

                String strCookie = WebCamUtils.getCookie(headers);

                // Shared state is only committed when a cookie came back; otherwise the key stays
                // null and null is returned below.
                if (strCookie != null) {
                    hi._strSessionKey = strCookie;
                    hi._miscString = str3rdPartyPath;
                    ed._strSurveillanceStationPath = strSurveillanceStationPath;
                    _headers = null;
                }
            }
            // Runs even when no login happened, so an instance picks up a key set by another
            // instance, or one that changed since its headers were built.
            if (hi._strSessionKey != null && (_headers == null || !hi._strSessionKey.equals(_strHeadersSessionKey))) {
                _headers = new ArrayList<>();
                _headers.add(new Header("Cookie", hi._strSessionKey));
                _strHeadersSessionKey = hi._strSessionKey;
            }
            return hi._strSessionKey;
        }
    }

    @Override
    public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
        try {
            // Exceptions from crypto setup or parsing are logged and treated as no session, so no
            // image is returned.
            if (getSessionId() == null) return null;
        } catch (Exception ee) {
            Log.e(this.getClass().getSimpleName(), "get session failed", ee);
            return null;
        }

        HostInfo hi = HostInfo.getHostInfo(m_strUrlRoot, getClass());
        // Resolved once per instance; only the newer login flow leaves this null.
        if (_strCamId == null) {
            String strUrl = m_strUrlRoot + String.format("%1$s/cgi/", hi._miscString);
            String strSource = WebCamUtils.loadWebCamTextManual(strUrl, null, null, _headers, 15000);

            strUrl = m_strUrlRoot + String.format("%1$s/cgi/camera.cgi?action=enum&UserId=1027", hi._miscString);
            strSource = WebCamUtils.loadWebCamTextManual(strUrl, null, null, _headers, 15000);
            // An empty camera array from the legacy enum call falls back to the
            // SYNO.SurveillanceStation.Camera List web API.
            if (StringUtils.contains(strSource, "\"camera\":[]")) {
                ExtraData ed = (ExtraData) hi._miscData;
                strUrl = m_strUrlRoot + String.format("/webapi/%1$s?start=0&limit=100&needMask=true&blSkipLoadGblStore=null&blFromCamList=true&blIncludeDeletedCam=false&privCamType=3&basic=true&streamInfo=true&blPrivilege=false&camStm=1&blServerChecked=true&ownerDsId=0&blIncludeCamList=true&api=SYNO.SurveillanceStation.Camera&method=List&version=8", ed._strSurveillanceStationPath);
                strSource = WebCamUtils.loadWebCamTextManual(strUrl, null, null, _headers, 15000);
            }
            if (strSource != null) {
                // strip spaces to make parsing easier.
                strSource = strSource.replaceAll(" ", "");
                // The value minus one is a zero-based index into the successive "id": matches, so
                // a result of 3 takes the third ID. pStart advances past each match.
                int iCamInstance = CameraUtils.getChannelAndStream(m_strCamInstance, null, 1, 2) - 1;
                Ptr<Integer> pStart = new Ptr<Integer>(0);
                for (int x = 0; x <= iCamInstance; x++) {
                    String strVal = StringUtils.getValueBetween(strSource, "\"id\":", ",", pStart);
                    // With fewer IDs than the index needs, the loop stops and the instance string
                    // itself is used as the ID below.
                    if (strVal == null) break;
                    if (x == iCamInstance) _strCamId = strVal;
                }
            }
            if (_strCamId == null) _strCamId = getCamInstance();
        }

        // Closes any leftover socket or stream before a new request.
        lostFocus();

        final String strUrl;

        final Ptr<Integer> pStreamId = new Ptr<Integer>();
        // Only the stream number is used here; it fills camStm in the snapshot URL.
        CameraUtils.getChannelAndStream(m_strCamInstance, pStreamId, 1, 2);
        strUrl = m_strUrlRoot + String.format("%1$s/cgi/snapshot.cgi?cam_id=%2$s&preview=1&camStm=%3$d", hi._miscString, _strCamId, pStreamId.get());

        Bitmap bitmap = null;
        int iScaleDown = getScaleState().getScaleDown(bIsVisible);
        bitmap = WebCamUtils.loadWebCamBitmapManual(strUrl, null, null, iScaleDown, null, _headers);

        // A cancelled thread also yields null, so the session is only checked when the load was
        // not cancelled.
        if (bitmap == null) {
            if (WebCamUtils.isThreadCancelled() == false) {
                // no bitmap returned. Check if the session key is still good.
                logoutIfSessionIsInvalid();
            }
        }

        return bitmap;
    }

    @Override
    public void lostFocus() {
        CloseUtils.close(_is);
        _is = null;
        WebCamUtils.close(_s);
        _s = null;
        super.lostFocus();
    }

    /**
     * Probes initdata.cgi with the current cookie; a null response, or one without "external_ip",
     * clears the shared key and this instance's headers. Does nothing when there are no headers.
     */
    void logoutIfSessionIsInvalid() {
        if (_headers != null) {
            HostInfo hi = HostInfo.getHostInfo(m_strUrlRoot, getClass());
            synchronized (hi) {
                ExtraData ed = (ExtraData) hi._miscData;
                String strUrl = m_strUrlRoot + ed._strWebMan + "/initdata.cgi?action=external_ip";
                String strSource = WebCamUtils.loadWebCamTextManual(strUrl, null, null, _headers, 15000);

                if (strSource == null || strSource.contains("external_ip") == false) {
                    hi._strSessionKey = null;
                    _headers = null;
                }
            }
        }
    }

    @Override
    public void logout() {
        HostInfo hi = HostInfo.getHostInfo(m_strUrlRoot, getClass());
        synchronized (hi) {
            if (hi._strSessionKey != null) {
                try {
                    // Lets the logout request run even if the thread was cancelled; the finally
                    // block restores normal cancellation handling.
                    WebCamUtils.setIgnoreThreadCancelled(true);

                    String strUrl = m_strUrlRoot + String.format("%1$s/cgi/logout.cgi", hi._miscString);
                    WebCamUtils.loadWebCamTextManual(strUrl, null, null, _headers, 15000);

                    // The session is cleared whatever the logout response was.
                    hi._strSessionKey = null;
                    _headers = null;
                } finally {
                    WebCamUtils.setIgnoreThreadCancelled(false);
                }
            }
        }
        super.logout();
    }

    /**
     * Registers the driver with its capability flags; getComment tells users how to enter a
     * channel and an optional stream in the Ch.# field.
     */
    public static class CameraProvider extends CameraProviderInterface.ClassStub {

        public CameraProvider(String strGroup, String strName) {
            super(strGroup, strName, CAPABILITIES);
        }

        @Override
        public String getComment() {
            return "May require a Spectator user account. Enter 3 in Ch.# field for ch.3 with default stream. Enter 3,2 for ch.3 and stream 2.";
        }
    }
}
