package com.obmetra.common;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;

public class NicUtils {
	
	/**
	 * Network interfaces that are up and not loopback. Never null.
	 */
	static public ArrayList<NetworkInterface> getNonLocalNicList()
	{
		ArrayList<NetworkInterface> output = new ArrayList<NetworkInterface>();
		try {
			Enumeration<NetworkInterface> nics = NetworkInterface.getNetworkInterfaces();
			if ( nics != null )
			{
				for ( NetworkInterface nic : Collections.list(nics) )
				{
					if ( nic.isUp() && !nic.isLoopback() )
						output.add(nic);
				}
			}
		} catch (Exception e) {
			// none
		}
		return output;
	}
	
	/**
	 * First non-loopback address of nic (only IPv4 when bIpV4Only), or null.
	 */
	static public InetAddress getFirstInetAddress( NetworkInterface nic, boolean bIpV4Only )
	{
		InetAddress output = null;
		for ( InetAddress addr : Collections.list(nic.getInetAddresses()) )
		{
			if ( !addr.isLoopbackAddress() && (!bIpV4Only || addr instanceof Inet4Address) )
			{
				output = addr;
				break;
			}
		}
		return output;
	}
	
	/**
	 * First IPv4 address of a non-loopback interface, or null.
	 */
	static public InetAddress getFirstNonLocalIpAddress()
	{
		InetAddress output = null;
		for ( NetworkInterface nic : getNonLocalNicList() )
		{
			output = getFirstInetAddress(nic, true);
			if ( output != null )
				break;
		}
		return output;
	}
}
