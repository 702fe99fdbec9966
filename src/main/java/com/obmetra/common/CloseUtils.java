package com.obmetra.common;

import java.io.Closeable;

public class CloseUtils {
	/**
	 * Closes streams, sockets etc. Null-safe, errors are ignored.
	 */
	static public void close( Closeable c )
	{
		if ( c != null )
		{
			try {
				c.close();
			} catch (Exception e) {
				// ignore
			}
		}
	}
}
