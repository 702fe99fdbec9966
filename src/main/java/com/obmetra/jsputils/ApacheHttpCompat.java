package com.obmetra.jsputils;

/**
 * Stand-ins for the org.apache.http classes that Android dropped.
 */
public class ApacheHttpCompat {
	
	/**
	 * HTTP header name/value pair.
	 */
	public static class Header {
		final String m_strName;
		final String m_strValue;
		
		public Header( String strName, String strValue )
		{
			m_strName = strName;
			m_strValue = strValue;
		}
		
		public String getName()
		{
			return m_strName;
		}
		
		public String getValue()
		{
			return m_strValue;
		}
		
		@Override
		public String toString()
		{
			return m_strName + ": " + m_strValue;
		}
	}
}
