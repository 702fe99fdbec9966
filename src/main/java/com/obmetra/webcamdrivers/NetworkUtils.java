/*
 * Tracks whether the device has a usable network, and probes a host port to guess which TCP
 * protocol it speaks. hasNetwork walks a fixed list of Android network types and caches its answer
 * for one second in static fields. It also sets WebCamUtils.READ_TIMEOUT and the speed and
 * Wi-Fi/wired flags that wasHasSpeed and wasWifiOrWired report. tcpProbeHostPort opens at most two
 * short connections, one sending an HTTP request and one an RTSP request, and records what
 * answered in a TcpProtocolProbeInfo; TcpPortProbeInfo caches those results per port for one host.
 * resolveIpAddressIfNeeded turns a host name into an address string, preferring IPv4.
 */
package com.obmetra.webcamdrivers;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.obmetra.common.CloseUtils;
import com.obmetra.common.NicUtils;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.Socket;
import java.util.HashMap;

public class NetworkUtils
{
	///////////////////////////////////////////////
	
	public static class TcpProtocolProbeInfo 
	{
		/**
		 * Stays false when the connect or the probe throws, and then every getter below returns
		 * false whatever the other fields hold.
		 */
		boolean _bCanConnect = false;
		YesMaybeNo _ymnHttp = YesMaybeNo.NO;
		YesMaybeNo _ymnRtspOverHttp = YesMaybeNo.NO;
		YesMaybeNo _ymnRtspOverTcpUdp = YesMaybeNo.NO;
		
		public boolean canConnect() { return _bCanConnect; }
		/**
		 * MAYBE counts as a positive answer, so a port 9000 result, which has MAYBE in all three
		 * fields, reports HTTP and both RTSP forms at once.
		 */
		public boolean isHttp() { return _bCanConnect && (_ymnHttp == YesMaybeNo.YES || _ymnHttp == YesMaybeNo.MAYBE); }
		public boolean isRtspOverHttp() { return _bCanConnect && (_ymnRtspOverHttp == YesMaybeNo.YES || _ymnRtspOverHttp == YesMaybeNo.MAYBE); }
		public boolean isRtspOverTcpUdp() { return _bCanConnect && (_ymnRtspOverTcpUdp == YesMaybeNo.YES || _ymnRtspOverTcpUdp == YesMaybeNo.MAYBE); }
		/**
		 * True when the port connects but no probe answered YES; MAYBE does not rule it out, so
		 * port 9000 is both binary and possibly HTTP.
		 */
		public boolean isBinary() { return _bCanConnect && (_ymnHttp != YesMaybeNo.YES && _ymnRtspOverHttp != YesMaybeNo.YES && _ymnRtspOverTcpUdp != YesMaybeNo.YES); }
	}
	
	/**
	 * Holds probe results for one host and SSL setting, keyed by port number.
	 */
	public static class TcpPortProbeInfo
	{
		String _strIp;
		boolean _bSsl;
		HashMap<Integer, TcpProtocolProbeInfo> _mapPortInfos;
	
		public TcpPortProbeInfo(String strIp, boolean bSsl)
		{
			_strIp = strIp;
			_bSsl = bSsl;
			_mapPortInfos = new HashMap<Integer, TcpProtocolProbeInfo>();
		}
	
		/**
		 * Each port is probed at most once per instance. tcpProbeHostPort returns an object on
		 * every path, so a port that could not be connected is cached too and is not retried by
		 * this instance.
		 */
		public TcpProtocolProbeInfo tcpProbePort(int iPort)
		{
			TcpProtocolProbeInfo output = _mapPortInfos.get(iPort);
			if (output == null)
			{
				output = NetworkUtils.tcpProbeHostPort(_strIp, iPort, _bSsl);
				if (output != null)
					_mapPortInfos.put(iPort, output);
			}    		
			
			return output;
		}
	}
	
	
	/**
	 * Compared against NetworkInfo.getType() in hasNetwork alongside the platform's own TYPE_
	 * constants.
	 */
	static final int ConnectivityManager_TYPE_BLUETOOTH = 7;
	static final int ConnectivityManager_TYPE_ETHERNET = 9;
	/**
	 * Time of the last full check in milliseconds, and its result; calls within 1000 ms of it get
	 * the cached result.
	 */
	static long g_lastNetworkCheck = 0;
	static boolean g_lastHasNetwork = false;
	/**
	 * Written only by a full check in hasNetwork, so they describe the most recent full check, not
	 * the current moment.
	 */
	static boolean g_bWasHighSpeed = false;
	static boolean g_bWasWifiOrWired = false;
	// -1 stands for the currently active network
	static final int CHECK_NET_TYPES[] = {
										-1, 
										ConnectivityManager.TYPE_WIFI, 
										ConnectivityManager_TYPE_ETHERNET, 
										ConnectivityManager.TYPE_WIMAX, 
										ConnectivityManager.TYPE_MOBILE, 
										ConnectivityManager.TYPE_MOBILE_DUN, 
										ConnectivityManager_TYPE_BLUETOOTH, 
										ConnectivityManager.TYPE_MOBILE_HIPRI, 
										ConnectivityManager.TYPE_MOBILE_MMS, 
										ConnectivityManager.TYPE_MOBILE_SUPL};
	/**
	 * When true, hasNetwork reports a network without checking and leaves the speed flags as they
	 * were.
	 */
	public static boolean g_bDisableNetworkCheck = false;
	
	
	public static boolean wasHasSpeed()
	{
		return g_bWasHighSpeed;
	}
	
	public static boolean wasWifiOrWired()
	{
		return g_bWasWifiOrWired;
	}
	
	/**
	 * Synchronized on the class so the static cache, flags and READ_TIMEOUT are updated by one
	 * caller at a time. The list is scanned in order and stops at the first connected entry not
	 * rejected for roaming, so the active network at index 0 decides whenever it qualifies.
	 */
	public static synchronized boolean hasNetwork(Context context, boolean bAllowRoaming)
	{
		boolean bResult = false;
		
		// Returns true without touching the timestamp, so the next call with a context still runs
		// a full check.
		if (context == null || g_bDisableNetworkCheck)
			bResult = g_lastHasNetwork = true;
		else 
		{
			long lNow = System.currentTimeMillis();
			// Example: a full check at 5000 ms makes a call at 5800 return the cache, while a call
			// at 6000 gives a difference of exactly 1000 and checks again.
			if (lNow - g_lastNetworkCheck < 1000)
				bResult = g_lastHasNetwork;			
			else 
			{
				g_lastNetworkCheck = lNow;
				// Reset before scanning so a scan that finds nothing leaves the low-speed defaults
				// and a 20000 ms timeout.
				g_bWasHighSpeed = false;
				g_bWasWifiOrWired = false;
				WebCamUtils.READ_TIMEOUT = 20000;

				ConnectivityManager mConnectivity =  (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
				boolean bFound = false;
				boolean bRoamingChecked = false;
				if (mConnectivity != null)
				{
					for (int i = 0 ; i < CHECK_NET_TYPES.length ; i++)
					{
						int iType = CHECK_NET_TYPES[i];
						
						NetworkInfo info = null;
						if (iType >= 0)
							info = mConnectivity.getNetworkInfo(iType);
						else 
							info = mConnectivity.getActiveNetworkInfo();
						
						if (info != null && info.isConnected())
						{
							int iNetType = info.getType();
							// Wi-Fi, Ethernet and WiMAX count as high speed; only Wi-Fi and
							// Ethernet count as Wi-Fi or wired.
							if (iNetType == ConnectivityManager.TYPE_WIFI || iNetType == ConnectivityManager_TYPE_ETHERNET || iNetType == ConnectivityManager.TYPE_WIMAX)
							{
								g_bWasHighSpeed = true;
								if (iNetType == ConnectivityManager.TYPE_WIFI || iNetType == ConnectivityManager_TYPE_ETHERNET)
									g_bWasWifiOrWired = true;
							}
							else 
							{
						    	// Every other type is judged by its subtype: anything except EDGE,
						    	// GPRS, 1xRTT and iDEN counts as high speed.
						    	int iSubType = info.getSubtype();
						    	if (iSubType != TelephonyManager.NETWORK_TYPE_EDGE &&
						    			iSubType != TelephonyManager.NETWORK_TYPE_GPRS &&
						    			iSubType != TelephonyManager.NETWORK_TYPE_1xRTT &&
						    			iSubType != TelephonyManager.NETWORK_TYPE_IDEN)
						    		g_bWasHighSpeed = true;								    	
								
								// A roaming entry is skipped and the scan moves to the next type.
								// bRoamingChecked also disables the address fallback below, so a
								// rejected roaming connection cannot be reported as a network
								// through it.
								if (!bAllowRoaming)
								{
									bRoamingChecked = true;
							    	if (info.isRoaming())
							    	{
							    		g_bWasHighSpeed = false;
							    		continue;
							    	}
							    	
									// Rejects the entry if telephony reports roaming even when
									// NetworkInfo.isRoaming() was false.
									TelephonyManager mTelephony = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
									if (mTelephony != null && mTelephony.isNetworkRoaming())
									{
							    		g_bWasHighSpeed = false;
							    		continue;
									}
								}
							}
							
							// Example: an entry whose subtype is not in the slow list gets 15000
							// ms, while a GPRS entry keeps 20000 ms.
							WebCamUtils.READ_TIMEOUT = g_bWasHighSpeed ? 15000 : 20000;
							bFound = true;
							break;
						}
					}
				}
				
				if (bFound)
					bResult = g_lastHasNetwork = true;
				else
				{
					// no connected network reported, fall back to looking for a non-local address
					InetAddress ipAddr = NicUtils.getFirstNonLocalIpAddress();
					// Any non-local interface address counts as a network and is treated as
					// high-speed Wi-Fi or wired, unless a mobile entry was examined for roaming.
					if (ipAddr != null && !bRoamingChecked)
					{
						g_bWasHighSpeed = true;
						g_bWasWifiOrWired = true;
						bResult = g_lastHasNetwork = true;
					}
					else
						bResult = g_lastHasNetwork = false;
				}
			}
		}
		return bResult;
	}

	/////////////////////////////////////////////////////////////////////////////////
	// set of functions that probes a host to gather TCP-based protocol information 
	/////////////////////////////////////////////////////////////////////////////////
	
	static final String JUNK_RTSP_REQUEST = "DESCRIBE rtsp://10.1.1.1/x RTSP/1.0\r\nCSeq: 1\r\nAccept: application/sdp\r\nUser-Agent: x\r\n\r\n";

	public enum YesMaybeNo { YES, MAYBE, NO };

	/**
	 * The first connection sends an HTTP GET and checks whether the reply starts with "HTTP" in
	 * any letter case. A second, fresh connection is made only if the first connected; it sends an
	 * RTSP DESCRIBE and checks for "RTSP". Exceptions are swallowed, so a failure leaves the
	 * fields at their defaults.
	 */
	public static TcpProtocolProbeInfo tcpProbeHostPort(String strIp, int iPort, boolean bSsl)
	{
		TcpProtocolProbeInfo output = new TcpProtocolProbeInfo();
		
		Socket sock = null;
		try
		{
			byte buf[];
			sock = WebCamUtils.createSocketAndConnect(-1, strIp, iPort, bSsl, WebCamUtils.CONN_TIMEOUT, 15000, true);
			InputStream in = sock.getInputStream();
			OutputStream out = sock.getOutputStream();
			// If the socket is not connected, every field stays NO.
			output._bCanConnect = sock.isConnected();

			if (!output._bCanConnect)
				return output;
			
			// Port 9000 gets MAYBE for all three protocols without any bytes being sent.
			if (iPort == 9000)
			{
				output._ymnHttp = YesMaybeNo.MAYBE;
				output._ymnRtspOverHttp = YesMaybeNo.MAYBE;
				output._ymnRtspOverTcpUdp = YesMaybeNo.MAYBE;
				return output;
			}

			// The page need not exist, since an HTTP server's status line starts with "HTTP" even
			// for an error reply.
			out.write("GET /xxxxxxxx.html HTTP/1.0\r\n\r\n".getBytes());

			buf = ResourceUtils.getReadBuf();
			// Only one read call is made; if fewer than 4 bytes come back from it, the port is not
			// counted as HTTP.
			if (in.read(buf, 0, 4) == 4 && (buf[0] == 'H' || buf[0] == 'h') && (buf[1] == 'T' || buf[1] == 't') && (buf[2] == 'T' || buf[2] == 't') && (buf[3] == 'P' || buf[3] == 'p'))
			{
				output._ymnHttp = YesMaybeNo.YES;
				// An HTTP answer marks RTSP over HTTP only as MAYBE; this method does not set it
				// to YES anywhere.
				output._ymnRtspOverHttp = YesMaybeNo.MAYBE;
			}
		}
		catch (Exception excp) 
		{
			// just means we couldn't get it
		}
		finally
		{
			CloseUtils.close(sock);
		}
		
		// Runs even after HTTP was detected, so one port can report both HTTP and RTSP over
		// TCP/UDP.
		if (output._bCanConnect)
		{
			sock = null;
			try
			{
				byte buf[];
				sock = WebCamUtils.createSocketAndConnect(-1, strIp, iPort, bSsl, WebCamUtils.CONN_TIMEOUT, 15000, true);
				InputStream in = sock.getInputStream();
				OutputStream out = sock.getOutputStream();

				// Only the protocol word at the start of the reply matters, not whether the
				// request's URL exists.
				out.write(JUNK_RTSP_REQUEST.getBytes());

				buf = ResourceUtils.getReadBuf();
				if (in.read(buf, 0, 4) == 4 && (buf[0] == 'R' || buf[0] == 'r') && (buf[1] == 'T' || buf[1] == 't') && (buf[2] == 'S' || buf[2] == 's') && (buf[3] == 'P' || buf[3] == 'p'))
					output._ymnRtspOverTcpUdp = YesMaybeNo.YES;
			}
			catch (Exception excp)
			{
				// do nothing
			}
			finally
			{
				CloseUtils.close(sock);
			}
		}
		return output;
	}

	
	/**
	 * Returns the last IPv4 address in lookup order if there is one, else the last IPv6 address in
	 * brackets so it can serve as a URL host, else the input unchanged, also when the lookup
	 * throws. Example: a name resolving only to ::1 gives "[::1]".
	 */
	public static String resolveIpAddressIfNeeded(String strHostname)
	{
		String strIpv4 = null;
		String strIpv6 = null;
		
		String strOutput = strHostname;
		
		try
		{
			InetAddress ia[] = InetAddress.getAllByName(strHostname);
			if (ia != null)
			{
				for (InetAddress a : ia)
				{
					if (a instanceof Inet4Address)
						strIpv4 = a.getHostAddress();
					else if (a instanceof Inet6Address)
						strIpv6 = a.getHostAddress();
				}
			}

			if (strIpv4 != null)
				strOutput = strIpv4;
			else if (strIpv6 != null)
				strOutput = "[" + strIpv6 + "]";
		}
		catch (Exception excp) 
		{
			// DNS won't resolve? just leave alone
		}
		
		return strOutput;
	}

}
