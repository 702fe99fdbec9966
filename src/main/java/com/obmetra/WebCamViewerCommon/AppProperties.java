/*
 * Loads a properties file once at construction and answers lookups with a caller-supplied default.
 */
package com.obmetra.WebCamViewerCommon;

import com.obmetra.common.CloseUtils;

import java.io.FileInputStream;
import java.util.Properties;

public class AppProperties
{
	Properties _props = new Properties();
	
	public AppProperties(String strFilepath)
	{
		FileInputStream is = null;
		
		// Any open or parse failure is ignored, leaving the properties empty or partly filled, so
		// lookups fall back to their defaults.
		try
		{
			is = new FileInputStream(strFilepath);
			_props.load(is);
		}
		catch(Exception ex)
		{
		}
		finally
		{
			CloseUtils.close(is);
			is = null;
		}
	}
	
	public String getProperty(String name, String defaultValue)
	{
		String output = _props.getProperty(name, defaultValue);
		return(output);
	}
}
