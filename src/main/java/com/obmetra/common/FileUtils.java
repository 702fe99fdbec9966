package com.obmetra.common;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {
	
	/**
	 * Copies src to dst. An existing dst is only replaced when bOverwrite is set.
	 */
	static public boolean copyFile( File src, File dst, boolean bOverwrite )
	{
		boolean output = false;
		if ( !bOverwrite && dst.exists() )
			return output;
		
		InputStream is = null;
		OutputStream os = null;
		try {
			is = new FileInputStream(src);
			os = new FileOutputStream(dst);
			byte[] buf = new byte[8192];
			int iRead;
			while ( (iRead = is.read(buf)) > 0 )
			{
				os.write(buf, 0, iRead);
			}
			os.close();
			os = null;
			output = true;
		} catch (Exception e) {
			// fall through: output = false
		} finally {
			CloseUtils.close(is);
			CloseUtils.close(os);
		}
		return output;
	}
	
	/**
	 * Returns the sub-directory of strDirPath whose name sorts first
	 * (date named folders, so the oldest), or null if there is none.
	 */
	static public File getOldestFolder( String strDirPath )
	{
		File output = null;
		File[] files = new File(strDirPath).listFiles();
		if ( files != null )
		{
			for ( File f : files )
			{
				if ( f.isDirectory() && (output == null || f.getName().compareTo(output.getName()) < 0) )
					output = f;
			}
		}
		return output;
	}
	
	/**
	 * Deletes dir and all it holds. Returns false on failure, or when
	 * bStop is set or the thread is interrupted before it is done.
	 */
	static public boolean deleteDirRecursively( File dir, Ptr<Boolean> bStop )
	{
		if ( (bStop != null && Boolean.TRUE.equals(bStop.get())) || Thread.currentThread().isInterrupted() )
			return false;
		
		File[] files = dir.listFiles();
		if ( files != null )
		{
			for ( File f : files )
			{
				if ( f.isDirectory() )
				{
					if ( !deleteDirRecursively(f, bStop) )
						return false;
				}
				else if ( !f.delete() && f.exists() )
				{
					return false;
				}
			}
		}
		return dir.delete() || !dir.exists();
	}
}
