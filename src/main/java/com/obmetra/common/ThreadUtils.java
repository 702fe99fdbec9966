package com.obmetra.common;

import android.os.Looper;

public class ThreadUtils {
	/**
	 * Blocks current thread.
	 * Wrapper for Thread.sleep(lMillis).
	 * False if we were interrupted.
	 * @param lMillis
	 */
	static public boolean sleep( long lMillis )
	{
		boolean output = false;
		
		if ( !Thread.currentThread().isInterrupted() )
		{
			try {
				Thread.sleep(lMillis);
				output = true;
			} catch (InterruptedException e) {
				// interrupted - reset!
				Thread.currentThread().interrupt();
			}
		}
		
		return output;
	}
	
	
	/**
	 * Returns true if the current thread is the ui-thread.
	 * @return
	 */
	static public boolean isUiThread()
	{
		return Looper.getMainLooper() == Looper.myLooper();
	}
			

}
