package com.obmetra.common;

import android.util.Log;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtils {

	/**
	 * Returns a float conversion of the given string.
	 */
	static public float tofloat( String value, float fDefault )
	{
		float fReturn = fDefault;
		
		if (value != null && value.length() > 0)
		{
			try {
				fReturn = Float.valueOf( value );
			} catch (NumberFormatException e) {
			}
		}
		
		return fReturn;
	}
	
	/**
	 * Returns a float conversion of the given string.
	 * Equivalent to tofloat(value, 0.0f) 
	 */
	static public float tofloat( String value )
	{
		return tofloat( value, 0.0f );
	}
	
	/**
	 * Returns a Float conversion of the given string.
	 * Returns null if unable (to convert) (and no default passed).
	 */
	static public Float toFloat( String value, Float fDefault )
	{
		Float fReturn = fDefault;
		
		if (value != null && value.length() > 0)
		{
			try {
				fReturn = Float.valueOf( value );
			} catch (NumberFormatException e) {
			}
		}
		
		return fReturn;
	}
	
	/**
	 * Returns a Float conversion of the given string.
	 * Equivalent to toFloat(value, null) 
	 */
	static public Float toFloat( String value )
	{
		return toFloat( value, null );
	}
	
	
	/**
	 * Returns a double conversion of the given string.
	 */
	static public double todouble( String value, double dDefault )
	{
		double dReturn = dDefault;
		
		if (value != null && value.length() > 0)
		{
			try {
				dReturn = Double.valueOf( value );
			} catch (NumberFormatException e) {
			}
		}
		
		return dReturn;
	}
	
	/**
	 * Returns a double conversion of the given string
	 * Equivalent to todouble( value, 0.0 )
	 */
	static public double todouble( String value )
	{
		return todouble( value, 0.0 );
	}
	
	static public Double toDouble( String value, Double dDefault )
	{
		Double dReturn = dDefault;
		
		if (value != null && value.length() > 0)
		{
			try {
				dReturn = Double.valueOf( value );
			} catch (NumberFormatException e) {
			}
		}
		
		return dReturn;
	}
	
	static public Double toDouble( String value )
	{
		return toDouble( value, null );
	}
	
	/**
	 * Returns an int conversion of the given string.
	 * i.e., "123abc" --> 123
	 */
	static public int toint( String value, int iDefault )
	{
		int iReturn = iDefault;

		if (value != null && value.length() > 0)
		{
			int iEnd;
			try
			{
				for( iEnd = 0; iEnd < value.length(); iEnd++ )
				{
					char c = value.charAt(iEnd);
					if ((c < '0' || c > '9') && !(iEnd == 0 && c == '-'))
						break;
				}
				
				iReturn = Integer.valueOf(value.substring(0, iEnd));
			} catch (NumberFormatException e) {
			}
		}
		
		return iReturn;
	}

	
	/**
	 * Returns an int conversion of the given string.
	 * Equivalent to toint( value, 0 )
	 */
	static public int toint( String value )
	{
		return toint( value, 0 );
	}
	
	
	/**
	 * Returns an Integer conversion of the given string
	 * Return value is null if unable to convert and iDefault not passed.
	 */
	static public Integer toInteger( String value, Integer iDefault )
	{
		Integer iReturn = iDefault;

		if (value != null && value.length() > 0)
		{
			try {
				iReturn = Integer.valueOf( value );
			} catch (NumberFormatException e) {
			}
		}
		

		
		return iReturn;
	}
	

	/**
	 * Returns an Integer conversion of the given string.
	 * Equivalent to toInteger( value, null )
	 */
	static public Integer toInteger( String value )
	{
		return toInteger( value, null );
	}
	
	/**
	 * Returns a long integer conversion of the given 
	 * string.
	 */
	static public long tolong( String value, long lDefault )
	{
		long lReturn = lDefault;
		
		if (value != null && value.length() > 0)
		{
			try {
				lReturn = Long.valueOf( value );
			} catch (NumberFormatException e) {
			}
		}
		
		return lReturn;
	}
	

	/**
	 * Returns a long integer conversion of the given 
	 * string.
	 * Equivalent to tolong(value, 0)
	 */
	static public long tolong( String value )
	{
		return tolong( value, 0 );
	}
	
	/**
	 * Returns a Long conversion of the string, or null if
	 * non-convertable 
	 */
	static public Long toLong( String value, Long lDefault )
	{
		Long lReturn = lDefault;

		if (value != null && value.length() > 0)
		{
			try {
				lReturn = Long.valueOf( value );
			} catch (NumberFormatException e) {
			}
		}
		
		return lReturn;
	}
	
	static public Long toLong( String value )
	{
		return toLong( value, null );
	}
	
	
	static public final DateFormat sortableDateFormat = new SimpleDateFormat("yyyy/MM/dd", Locale.US);
	static public final DateFormat sortableDateTimeFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US);
	
	/**
	 * Converts the date to a string that sorts. 
	 */
	static public String sortableDateToString( Date date, String strDefault )
	{
		if ( date == null )
			return strDefault;
		
		return sortableDateFormat.format(date);
	}
	

	static public String sortableDateToString( Date date )
	{
		return sortableDateToString( date, "" );
	}


	/**
	 * Converts the date to a string that sorts. 
	 */
	static public String sortableDateTimeToString( Date dateTime, String strDefault )
	{
		if ( dateTime == null )
			return strDefault;
		
		return sortableDateTimeFormat.format(dateTime);
	}
	
	
	/**
	 * Converts the date to a string that sorts. 
	 */
	static public String sortableDateTimeToString( Date dateTime )
	{
		return sortableDateTimeToString( dateTime, "" );
	}
	
	
	
	static public DateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy", Locale.US),
			timeFormat = new SimpleDateFormat("hh:mm:ssa", Locale.US),
			dateTimeFormat = new SimpleDateFormat("MM/dd/yyyy hh:mm:ssa", Locale.US),
			dateTimeMillisFormat = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss.SSSa", Locale.US);
	
	static public void useDateFormat( String strDateFormat, boolean b24HourClock )
	{
		try {
			String strTimeFormat = b24HourClock ? "HH:mm:ss" : "hh:mm:ssa";
			timeFormat = new SimpleDateFormat( strTimeFormat );
			DateFormat	
				df 			= new SimpleDateFormat(strDateFormat);
			
			DateFormat
				dtf 		= new SimpleDateFormat(strDateFormat + " " + strTimeFormat);
			
			dateFormat = df;
			dateTimeFormat = dtf;
			dateTimeMillisFormat = new SimpleDateFormat(strDateFormat + " " + (b24HourClock ? "HH:mm:ss.SSS" : "hh:mm:ss.SSSa"));
		} catch (Exception e) {
			Log.e("rc_commons", "unknown date format " + strDateFormat, e);
		}
	}
	
	
	static public Date toDateTime( String value, Date dDefault )
	{
		Date dReturn = null,
			dReturnNoTime = null;
		
		if (value != null && value.length() > 0)
		{
			try {
				dReturn = dateTimeFormat.parse( value );
			} catch (ParseException e1) {
			}
			
			if (dReturn == null)
			{
				try {
					dReturnNoTime = dateFormat.parse( value );
				} catch (ParseException e2) {
				}
			}
		}
		
		if (dReturn == null)
		{
			if (dReturnNoTime != null)
				dReturn = dReturnNoTime;
			else {
				dReturn = dDefault;
			}
		}
		
		return dReturn;
	}
	
	static public Date toDateTime( String value )
	{
		return toDateTime( value, new Date() );
	}
	

	static public String dateTimeToString( Date dateTime, String strDefault )
	{
		if ( dateTime == null )
			return strDefault;
		

		return dateTimeFormat.format( dateTime );
	}
	
	
	static public String dateTimeToString( Date dateTime )
	{
		return dateTimeToString( dateTime, "" );
	}


	static public String dateTimeMillisToString( Date dateTime, String strDefault )
	{
		if ( dateTime == null )
			return strDefault;
		

		return dateTimeMillisFormat.format( dateTime );
	}
	
	
	static public String dateTimeMillisToString( Date dateTime )
	{
		return dateTimeMillisToString( dateTime, "" );
	}
	
	
	static public Date toDate( String value, Date dDefault )
	{
		Date dReturn = null;
			
		if (value != null && value.length() > 0)
		{
			String strDate = value;
			int	i = strDate.indexOf(' ');
			if (i > -1)
				strDate = value.substring(0, i);
			
			try {
				dReturn = dateFormat.parse(strDate);
			} catch (ParseException e2) {
			}
		}
		
		if (dReturn == null)
			dReturn = dDefault;
		
		return dReturn;
	}
	
	static public Date toDate( String value )
	{
		return toDate( value, new Date() );
	}
	
	static public String dateToString( Date date, String strDefault )
	{
		if ( date == null )
			return strDefault;

		return dateFormat.format(date);
	}

	static public String dateToString( Date date )
	{
		return dateToString(date, "");
	}
	
	static public String timeToString( Date date, String strDefault )
	{
		if ( date == null )
			return strDefault;

		return timeFormat.format(date);
	}

	static public String timeToString( Date date )
	{
		return timeToString(date, "");
	}

	
	/**
	 * Returns a boolean corresponding to the given string/value.
	 * Valid values are: true, TRUE, True, false, FALSE, False.
	 */
	static public boolean toboolean( String value, boolean bDefault )
	{
		boolean bReturn = bDefault;
		
		if (value != null && value.length() > 0)
			bReturn = Boolean.parseBoolean(value);
		
		return bReturn;
	}
	
	/**
	 * Returns a boolean corresponding to the given string.
	 * Equivalent to: toboolean( value, false )
	 * @param value
	 * @return
	 */
	static public boolean toboolean( String value )
	{
		return toboolean( value, false );
	}
	
	/**
	 * Returns a Boolean in the given value, or null 
	 * if not castable (and nor default passed).
	 */
	static public Boolean toBoolean( String value, Boolean bDefault )
	{
		Boolean bReturn = bDefault;
		
		if (value != null && value.length() > 0)
			bReturn = Boolean.parseBoolean(value);
		
		return bReturn;
	}
	
	/**
	 * Equivalent to toBoolean(value, Boolean.FALSE).
	 */
	static public Boolean toBoolean( String value )
	{
		return toBoolean( value, false );
	}	
	
	/**
	 * Like Object.toString, except if object
	 * is null, returns strDefault.
	 */
	static public String toString( Object value, String strDefault )
	{
		String strReturn = strDefault;

		if ( value != null )
			strReturn = value.toString();

		return strReturn;
	}
	
	
	/**
	 * Like Object.toString, except will return ""
	 * if passed null.
	 */
	static public String toString( Object value )
	{
		return toString( value, "" );
	}


	static public String merge ( List arr, String strSeparator )
	{
		StringBuilder 
			buf = new StringBuilder();

		for (Object o : arr) {
			if (o == null)
				continue;

			if ( buf.length() > 0 )
				buf.append( strSeparator );

			buf.append( o.toString() );
		}

		return buf.toString();
	}
	
	
	/**
	 * indexOf's a substring
	 * @param strContent - string being scanned for the substring
	 * @param strFind - substring we search for
	 * @param iStart - index into strContent to begin the search
	 * @param bReturnIndexAfter - if found, adds strFind.length
	 * to return value.
	 * @return index of strFind; if not found, returns -1.
	 */
	static public int indexOf( String strContent, String strFind, int iStart, boolean bReturnIndexAfter ) 
	{
		int output;

		if ( strContent == null || strFind == null )
			output = -1;
		else {
			output = strContent.indexOf(strFind, iStart);
			if ( output >= 0 && bReturnIndexAfter )
				output += strFind.length();
		}

		return output;
	}
	
	
	static public boolean equals( String str1, String str2 )
	{
		return str1 != null && str2 != null && str1.equals(str2);
	}
	
	
	static public boolean startsWith( String str1, String str2 )
	{
		return str1 != null && str2 != null && str1.startsWith(str2);
	}
	
	
	
	static public boolean isEmpty( String strValue )
	{
		return strValue == null || strValue.length() == 0;
	}

	
	/**
	 * Will strip a leading and/or trailing ' or " 
	 * @param value
	 * @return
	 */
	static public String removeQuotes( String value )
	{
		String output = value;

		if (output != null)
		{
			if (output.length() > 0)
			{
				if ( output.charAt(0) == '"' || output.charAt(0) == '\'' )
					output = output.substring(1);
			}
			if (output.length() > 0)
			{
				if ( output.charAt(output.length()-1) == '"' || output.charAt(output.length()-1) == '\'' )
					output = output.substring(0, output.length() - 1 );
			}
		}

		return output;
	}
	
	/**
	 * Turns a line like: ID1=XXX;ID2=YYY
	 * into a map with ID1 as key and XXX as value.
	 * 
	 * Surrounding quotes are removed from keys and values.
	 * @param strLine
	 * @param strSeparatedBy
	 * @return
	 */
	static public HashMap<String, String> parseKeyValuePairs( String strLine, String strSeparatedBy, boolean bUppercaseKey )
	{
		HashMap<String, String> output = new HashMap<String,String>();

		if ( strLine != null )
		{
			String[] arrParams = strLine.split(strSeparatedBy);
			for (String param : arrParams)
			{
				String[] arrParts = null;
				int iStart = param.indexOf('=');
				if ( iStart > 0 && iStart+1 <= param.length() )
				{
					String strKey = param.substring(0, iStart);
					iStart++;
					String strValue = "";
					if (iStart < param.length())
						strValue = param.substring(iStart);
					
					arrParts = new String[] { strKey, strValue };
				}
				if ( arrParts != null && arrParts.length == 2 && arrParts[0] != null && arrParts[1] != null )
				{
					String	
						strKey = arrParts[0];
					if (bUppercaseKey)
						strKey = strKey.toUpperCase();
					strKey = removeQuotes(strKey.trim());

					String
						strValue = arrParts[1];
					strValue = removeQuotes(strValue);
					output.put(strKey, strValue);
				}
			}
		}

		return output;
	}
	
	
	/**
	 * Convenience; keys are uppercased.
	 * @param strLine
	 * @param strSeparatedBy
	 * @return
	 */
	static public HashMap<String, String> parseKeyValuePairs( String strLine, String strSeparatedBy )
	{
		return parseKeyValuePairs( strLine, strSeparatedBy, true );
	}
	
	
	/**
	 * Returns the part of strContent between strBefore and strAfter.
	 * If pIndex is given, the search starts there and pIndex is moved
	 * past the end of the match.
	 * @param strContent
	 * @param strBefore
	 * @param strAfter
	 * @param pIndex
	 * @return
	 */
	static public String getValueBetween( String strContent, String strBefore, String strAfter, Ptr<Integer> pIndex )
	{
		String output = null;
		int iEnd, iStart = 0;
		
		if ( strContent != null )
		{
			if ( pIndex != null )
			{
				iStart = pIndex.get();
				if ( iStart < 0 )
					return null;
				
				if ( iStart >= strContent.length() )
					return null;
			}
			
			if ( strBefore != null && strBefore.length() > 0 )
			{
				iStart = indexOf( strContent, strBefore, iStart, true );
			}
			
			if ( iStart >= 0 )
			{
				if ( strAfter != null  )
				{
					iEnd = strContent.indexOf( strAfter, iStart );
					if ( iEnd < 0 )
						return null;

					if (pIndex != null)
						pIndex.set( iEnd + strAfter.length() );
				}
				else {
					iEnd = strContent.length();
					if ( pIndex != null )
						pIndex.set( iEnd );
				}

				output = strContent.substring(iStart, iEnd);
			}
			
		}
		
		return output;
	}
	
	
	/**
	 * Convenience: calls getValueBetween( strContent, strBefore, strAfter, null) 
	 * @param strContent
	 * @param strBefore
	 * @param strAfter
	 * @return
	 */
	static public String getValueBetween( String strContent, String strBefore, String strAfter )
	{
		return getValueBetween( strContent, strBefore, strAfter, null );		  
	}
	
	
	/**
	 * Returns the length of a NULL terminated string contained in buf.
	 * @param buf
	 * @param iOffset
	 * @param maxLength
	 * @return
	 */
	static public int strlen( byte[] buf, int iOffset, int maxLength )
	{
		int output = 0;
		int iStop = iOffset + maxLength;
		
		if ( iStop > buf.length )
			iStop = buf.length;
		
		for ( int i = iOffset; i < iStop; i++ )
		{
			if ( buf[i] == 0 )
				break;
			
			output++;
		}
		
		return output;
	}
	
	static public boolean contains( String strContent, String strContains )
	{
		return (strContent != null && strContains != null && strContent.contains(strContains));
	}
	
	/**
	 * Creates a new string at least with the number of
	 * decimal places given; i.e., toStringMinPlaces("1", 3, '0')
	 * returns "001"
	 * @param strValue
	 * @param iMinPlaces
	 * @param cDefault
	 * @return
	 */
	static public String toStringMinPlaces( String strValue, int iMinPlaces, char cDefault )
	{
		String output = strValue;
		if ( strValue != null && strValue.length() < iMinPlaces )
		{
			int iFillLength = iMinPlaces - strValue.length();
			char[] buf = new char[iFillLength];
			Arrays.fill(buf, cDefault);
			String strFill = new String(buf);
			output = strFill + strValue;
		}
			
		return output;
	}
	
	
	/**
	 * Produces a string with at least the number
	 * of decimal places given; basically, just
	 * fills with zeros on the left.
	 * @param iValue
	 * @param iMinDecimalPlaces
	 * @return
	 */
	static public String toStringMinDecimalPlaces( int iValue, int iMinDecimalPlaces )
	{
		return toStringMinPlaces( String.valueOf(iValue), iMinDecimalPlaces, '0' );
	}
	
	
	static Pattern g_patternEmailAddress = null;
	static public boolean isEmailAddressValid(String value) 
	{
		if ( g_patternEmailAddress == null )
		{
			synchronized( StringUtils.class )
			{
				if ( g_patternEmailAddress == null )
				{
					g_patternEmailAddress = Pattern.compile( "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$" );
				}
			}
		}
		
		Matcher matcher = g_patternEmailAddress.matcher( value );
		
		boolean output = matcher.matches();
		return output;
	}
	
	
	/**
	 * Replaces each /[^\w\.]/ character with an underbar.
	 * @param strFilename
	 * @return
	 */
	static public String removeBadCharsFromFilename( String strFilename )
	{
		String output = strFilename;
		
		if ( strFilename != null )
		{
			output = strFilename.replaceAll("[^\\w\\.]", "_");
		}
		
		return output;
	}
	
	
	/**
	 * Appends a non-empty string to a buffer, preceded by
	 * the separator if the buffer is not empty. If buf is null, returns null.
	 */
	static public StringBuilder appendWithSeparator( StringBuilder buf, String strSeparator, String strAppend )
	{
		if ( buf == null )
			buf = null;
		else if ( !isEmpty(strAppend) ) {
			if ( buf.length() > 0 )
				buf.append( strSeparator );
			
			buf.append( strAppend );
		}
		
		return buf;
	}
	
	
	/**
	 * Decodes buf as UTF-8; returns strDefault if buf is null
	 * or cannot be decoded.
	 * @param buf
	 * @param strDefault
	 * @return
	 */
	public static String toString( byte[] buf, String strDefault )
	{
		String strReturn = strDefault;
		
		if ( buf != null )
		{
			try {
				strReturn = new String(buf, "UTF-8" );
			} catch (Exception e) {
			}
		}
		
		return strReturn;
	}
	
	
	/**
	 * Creates a string from byte array using UTF-8 encoding.
	 * Equivalent to toString(byte[], null).
	 * @param buf
	 * @return
	 */
	public static String toString( byte[] buf )
	{
		return toString( buf, null );
	}
}
