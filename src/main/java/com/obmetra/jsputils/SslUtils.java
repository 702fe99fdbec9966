/*
 * Builds a TLS socket factory once and installs it as the process-wide HttpsURLConnection default.
 * Its trust manager accepts every certificate chain, and it is installed together with a host-name
 * verifier that accepts every host. The factory is a MySSLSocketFactory wrapper: each socket the
 * platform factory makes passes through configure(), which narrows the enabled protocols according
 * to a static switch. That switch is read when each socket is created, so setDisableNewerTls11Plus
 * affects only sockets made after the call, from any thread.
 */
package com.obmetra.jsputils;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SNIHostName;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class SslUtils {
	/**
	 * Created lazily under the class lock by the first ignoreSslServerCertErrors call and reused
	 * by later calls.
	 */
	static MySSLSocketFactory g_factory;
	
	/**
	 * Accepts any server certificate: installs a trust-all TrustManager and HostnameVerifier as the
	 * HttpsURLConnection defaults and returns a socket factory that trusts all as well.
	 */
	static public synchronized SSLSocketFactory ignoreSslServerCertErrors()
	{
		if ( g_factory == null )
		{
			try {
				TrustManager[] trustAll = new TrustManager[] { new X509TrustManager() {
					public void checkClientTrusted( X509Certificate[] chain, String authType ) {}
					public void checkServerTrusted( X509Certificate[] chain, String authType ) {}
					public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
				} };
				SSLContext ctx = SSLContext.getInstance("TLS");
				ctx.init(null, trustAll, new java.security.SecureRandom());
				g_factory = new MySSLSocketFactory(ctx.getSocketFactory());
			} catch (Exception e) {
				throw new IllegalStateException("SSL not available", e);
			}
		}
		// The defaults are set again on every call, not only the first, so defaults replaced in
		// between are put back.
		HttpsURLConnection.setDefaultSSLSocketFactory(g_factory);
		HttpsURLConnection.setDefaultHostnameVerifier(new HostnameVerifier() {
			public boolean verify( String hostname, SSLSession session ) { return true; }
		});
		return g_factory;
	}
	
	/**
	 * Wraps a factory and sets the enabled TLS versions of each socket it makes.
	 */
	public static class MySSLSocketFactory extends SSLSocketFactory {
		/** 0: all supported protocols (TLS 1.1+ included); 1: TLS 1.1 and newer disabled. */
		public static final int TLS_ALL = 0;
		public static final int TLS_DISABLE_11_PLUS = 1;
		
		/**
		 * Volatile so a change from one thread is seen by configure on another for the next socket
		 * it makes.
		 */
		static volatile int g_iDisableNewerTls11Plus = TLS_ALL;
		
		final SSLSocketFactory m_factory;
		
		public MySSLSocketFactory( SSLSocketFactory factory )
		{
			m_factory = factory;
		}
		
		static public void setDisableNewerTls11Plus( int iOption )
		{
			g_iDisableNewerTls11Plus = iOption;
		}
		
		/**
		 * Sets the SNI host name of a socket made by this factory (called via reflection).
		 */
		public void setHostname( Socket s, String strHostname )
		{
			// Replaces any server names already in the socket's parameters with this single name;
			// it only has an effect if applied before the handshake starts.
			if ( s instanceof SSLSocket )
			{
				SSLParameters params = ((SSLSocket)s).getSSLParameters();
				params.setServerNames(Collections.singletonList(new SNIHostName(strHostname)));
				((SSLSocket)s).setSSLParameters(params);
			}
		}
		
		/**
		 * Keeps only supported names starting with "TLS"; with TLS_DISABLE_11_PLUS it also drops
		 * those starting with "TLSv1.". Example: supported {SSLv3, TLSv1, TLSv1.1, TLSv1.2} gives
		 * {TLSv1, TLSv1.1, TLSv1.2} normally and {TLSv1} when disabled. Sockets that are not
		 * SSLSocket are returned untouched.
		 */
		Socket configure( Socket s )
		{
			if ( s instanceof SSLSocket )
			{
				SSLSocket ssl = (SSLSocket)s;
				List<String> protocols = new ArrayList<String>();
				for ( String p : ssl.getSupportedProtocols() )
				{
					boolean bNewer = p.startsWith("TLSv1.");
					if ( p.startsWith("TLS") && (g_iDisableNewerTls11Plus != TLS_DISABLE_11_PLUS || !bNewer) )
						protocols.add(p);
				}
				// If nothing survives the filter, the socket keeps the protocols it was created
				// with instead of being left with none.
				if ( !protocols.isEmpty() )
					ssl.setEnabledProtocols(protocols.toArray(new String[0]));
			}
			return s;
		}
		
		@Override
		public String[] getDefaultCipherSuites() { return m_factory.getDefaultCipherSuites(); }
		
		@Override
		public String[] getSupportedCipherSuites() { return m_factory.getSupportedCipherSuites(); }
		
		@Override
		public Socket createSocket() throws IOException { return configure(m_factory.createSocket()); }
		
		@Override
		public Socket createSocket( Socket s, String host, int port, boolean autoClose ) throws IOException
		{
			return configure(m_factory.createSocket(s, host, port, autoClose));
		}
		
		@Override
		public Socket createSocket( String host, int port ) throws IOException
		{
			return configure(m_factory.createSocket(host, port));
		}
		
		@Override
		public Socket createSocket( String host, int port, InetAddress localHost, int localPort ) throws IOException
		{
			return configure(m_factory.createSocket(host, port, localHost, localPort));
		}
		
		@Override
		public Socket createSocket( InetAddress host, int port ) throws IOException
		{
			return configure(m_factory.createSocket(host, port));
		}
		
		@Override
		public Socket createSocket( InetAddress address, int port, InetAddress localAddress, int localPort ) throws IOException
		{
			return configure(m_factory.createSocket(address, port, localAddress, localPort));
		}
	}
}
