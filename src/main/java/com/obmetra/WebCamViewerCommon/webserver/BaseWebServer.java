/*
 * Extends NanoHTTPD and routes each request by exact URI: a registered CGI gets the request packed
 * into a WebRequestInfo, and any other URI is answered from the assets folder, with a 404 text
 * response when nothing matches. The makeSecure variants load a keystore from a file or from
 * assets, switch the server to TLS and set the flag that makes getWebServerUrl report https.
 * getCachedStaticContent keeps asset bytes in a map for reuse.
 */
package com.obmetra.WebCamViewerCommon.webserver;

import android.content.res.AssetManager;
import android.util.Log;

import com.obmetra.common.CloseUtils;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.common.NicUtils;

import fi.iki.elonen.NanoHTTPD;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.URLConnection;
import java.security.KeyStore;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Web server of the app: registered CGIs by path, everything else served from the assets folder wwwroot.
 */
public class BaseWebServer extends NanoHTTPD {
	static final String TAG = BaseWebServer.class.getSimpleName();

	/** Built-in self-signed keystore (assets), used by makeSecure(); a user keystore must use the same password. */
	static final String KEYSTORE_ASSET = "webserver_keystore.p12";
	static final char[] KEYSTORE_PASSWORD = "neteye".toCharArray();
	static final int MAX_KEYSTORE_BYTES = 1024 * 1024;

	public static abstract class CommonGatewayInterface {
		public abstract Response serve(WebRequestInfo requestInfo);
	}

	public static class WebRequestInfo {
		public String uri;
		public Method method;
		/** lower-case names */
		public Map<String, String> headers;
		public Map<String, String> parms;
		/** set by the CGI, e.g. the authenticated user type */
		public Object authInfo;
	}

	final String m_strIp;
	final AssetManager m_assets;
	final String m_strWwwroot;
	/**
	 * Both maps are concurrent because NanoHTTPD handles requests on its own threads; like any
	 * ConcurrentHashMap they reject null keys and values.
	 */
	final Map<String, CommonGatewayInterface> m_mapCgi = new ConcurrentHashMap<String, CommonGatewayInterface>();
	/**
	 * Entries are never removed; a failed read stores nothing, so it is retried on the next call.
	 */
	final Map<String, byte[]> m_mapStaticContent = new ConcurrentHashMap<String, byte[]>();
	boolean m_bSecure;

	/**
	 * strIp is both the address NanoHTTPD binds to and the host part of getWebServerUrl.
	 */
	public BaseWebServer(String strIp, int iPort, AssetManager assets, String strWwwrootAssetDir) {
		super(strIp, iPort);
		m_strIp = strIp;
		m_assets = assets;
		m_strWwwroot = strWwwrootAssetDir;
	}

	public static String getFirstLocalIpAddress() {
		InetAddress addr = NicUtils.getFirstNonLocalIpAddress();
		// Falls back to loopback when no up, non-loopback interface has an IPv4 address.
		String output = (addr != null) ? addr.getHostAddress() : "127.0.0.1";
		return output;
	}

	public void registerCGI(String strPath, CommonGatewayInterface cgi) {
		// Paths must equal the request URI exactly; registering the same path again replaces the
		// earlier CGI.
		m_mapCgi.put(strPath, cgi);
	}

	public String getWebServerUrl() {
		String output = (m_bSecure ? "https://" : "http://") + m_strIp + ":" + getListeningPort();
		return output;
	}

	/** Serve over TLS with the keystore file (PKCS12, or the platform's default type). */
	public boolean makeSecure(File fKeystore) {
		return makeSecureFrom(fKeystore);
	}

	/** Serve over TLS with the built-in self-signed keystore. */
	public boolean makeSecure() {
		return makeSecureFrom(null);
	}

	boolean makeSecureFrom(File fKeystore) {
		boolean output = false;
		InputStream is = null;
		try {
			is = (fKeystore != null) ? new FileInputStream(fKeystore) : m_assets.open(KEYSTORE_ASSET);
			byte[] baKeystore = ResourceUtils.readFromInputStream(is, MAX_KEYSTORE_BYTES);
			// The first type whose store and key manager initialize wins; if the default type is
			// already PKCS12 it is tried twice. If every attempt fails, the server stays plain and
			// false is returned.
			for (String strType : new String[] { KeyStore.getDefaultType(), "PKCS12" }) {
				try {
					KeyStore ks = KeyStore.getInstance(strType);
					ks.load(new ByteArrayInputStream(baKeystore), KEYSTORE_PASSWORD);
					KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
					kmf.init(ks, KEYSTORE_PASSWORD);
					SSLContext sslContext = SSLContext.getInstance("TLS");
					sslContext.init(kmf.getKeyManagers(), null, null);
					makeSecure(sslContext.getServerSocketFactory());
					m_bSecure = true;
					output = true;
					break;
				} catch (Exception e) {
					Log.w(TAG, "keystore not usable as " + strType + ": " + e);
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "failed to read keystore", e);
		} finally {
			CloseUtils.close(is);
		}
		return output;
	}

	/** Content of a file below wwwroot (strPath starts with "/"), at most iMaxBytes, kept after the first read; null if absent. */
	public byte[] getCachedStaticContent(String strPath, int iMaxBytes) {
		// iMaxBytes matters only on the first read; later calls return the cached bytes whatever
		// limit they pass. Two concurrent first calls may both read the asset.
		byte[] output = m_mapStaticContent.get(strPath);
		if (output == null) {
			InputStream is = null;
			try {
				is = m_assets.open(m_strWwwroot + strPath);
				output = ResourceUtils.readFromInputStream(is, iMaxBytes);
				m_mapStaticContent.put(strPath, output);
			} catch (Exception e) {
				Log.e(TAG, "no static content " + strPath, e);
			} finally {
				CloseUtils.close(is);
			}
		}
		return output;
	}

	@Override
	public Response serve(String strUri, Method method, Map<String, String> headers, Map<String, String> parms) {
		Response output = null;
		CommonGatewayInterface cgi = m_mapCgi.get(strUri);
		if (cgi != null) {
			WebRequestInfo requestInfo = new WebRequestInfo();
			requestInfo.uri = strUri;
			requestInfo.method = method;
			requestInfo.headers = headers;
			requestInfo.parms = parms;
			output = cgi.serve(requestInfo);
		} else if (!strUri.contains("..")) {
			// A directory URI gets its index page: "/" becomes "/index.html", "/img/" becomes
			// "/img/index.html".
			if (strUri.endsWith("/")) {
				strUri += "index.html";
			}
			try {
				InputStream is = m_assets.open(m_strWwwroot + strUri);
				// The MIME type is guessed from the file name's extension; when none is
				// recognized, the generic binary type is sent.
				String strMimeType = URLConnection.guessContentTypeFromName(strUri);
				output = new Response(Response.Status.OK, strMimeType != null ? strMimeType : "application/octet-stream", is);
			} catch (IOException e) {
				// not found
			}
		}
		// Reached for a missing asset, a ".." URI or a CGI that returned null.
		if (output == null) {
			output = new Response(Response.Status.NOT_FOUND, "text/plain", "Not Found");
		}
		return output;
	}
}
