/*
 * Creates each thread with the same given name; all other thread settings keep Thread's defaults.
 */
package com.obmetra.common;

import java.util.concurrent.ThreadFactory;

public class NamedThreadFactory implements ThreadFactory {
	final String m_strName;
	
	public NamedThreadFactory( String strName )
	{
		m_strName = strName;
	}
	
	@Override
	public Thread newThread( Runnable r )
	{
		return new Thread(r, m_strName);
	}
}
