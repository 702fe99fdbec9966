/*
 * Appends timestamped, levelled lines to one log file, optionally batching them in memory, and
 * moves the file to a ".bak" copy once the bytes written pass a limit. logMsg filters by the
 * configured level and formats the line with createMsg. It then either writes the line at once or
 * caches it until a size or age threshold is passed. internalFlush and writeMsg do the append and
 * count the bytes, and the public methods that touch the cache or counter are synchronized on the
 * instance.
 */
package com.obmetra.WebCamViewerCommon;

import android.os.Environment;

import com.obmetra.common.CloseUtils;
import com.obmetra.common.StringUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Date;

public class AppLogFile
{
	public static enum LEVEL
	{
		INFO(LEVEL_INFO),
		WARN(LEVEL_WARN),
		ERROR(LEVEL_ERROR);
		
		String _strDescr;
		
		LEVEL(String strDescr)
		{
			_strDescr = strDescr;
		}
		
		public String getDescr()
		{
			return(_strDescr);
		}
	}

	static final String LEVEL_INFO = "Info";
	static final String LEVEL_WARN = "Warn";
	static final String LEVEL_ERROR = "Error";

	File _filePath;
	LEVEL _level; 
	int _iMaxLogSize;
	/**
	 * Seeded from the existing file length, so output from earlier runs counts toward the rotation
	 * limit.
	 */
	int _iWrittenSinceLastSwap;
	
	long _lCacheMillis;
	/**
	 * Caching is on when this or _lCacheMillis is positive; with both at zero or below, each line
	 * is written immediately.
	 */
	int _iCacheMaxChars;
	StringBuilder _bufCache;
	long _lFirstWriteIntoCacheMillis;

	public AppLogFile(String strFilepath, LEVEL level, int iMaxLogSize, long lCacheMillis, int iCacheMaxChars)
	{
		// A relative path is resolved under external storage, e.g. "logs/app.txt" becomes
		// "<external dir>/logs/app.txt".
		if(!strFilepath.startsWith("/"))
		{
			strFilepath = Environment.getExternalStorageDirectory() + "/" + strFilepath;
		}
		_filePath = new File(strFilepath);
		_level = level;
		_iMaxLogSize = iMaxLogSize;
		_iWrittenSinceLastSwap = 0;
		
		if(_filePath.exists())
		{
			_iWrittenSinceLastSwap = (int)_filePath.length();
		}
		
		_lCacheMillis = lCacheMillis;
		_iCacheMaxChars = iCacheMaxChars;
		_bufCache = new StringBuilder();
	}

	public void setLevel(LEVEL level)
	{
		_level = level;
	}
	/**
	 * Opens in append mode; on failure prints the trace and returns null, which writeMsg counts as
	 * a failed write.
	 */
	OutputStream createOutputStream()
	{
		OutputStream os = null;
		try
		{
			os = new FileOutputStream(_filePath, true);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		return(os);
	}
	/**
	 * Produces "<date time> - <module> - <level> - <msg>", adding " - <exception text>" when t is
	 * given; a null message becomes empty, and an exception with a null or empty message falls
	 * back to toString().
	 */
	StringBuilder createMsg(LEVEL level, String strModule, String strMsg, Throwable t)
	{
		StringBuilder buf = new StringBuilder();
		String strDateTime = com.obmetra.common.StringUtils.dateTimeMillisToString(new Date());
	
		buf.append(strDateTime).append(" - ");
		buf.append(strModule).append(" - ");
		buf.append(level.getDescr()).append(" - ");
		buf.append(strMsg == null ? "" : strMsg);
		
		if(t != null)
		{
			String strExceptionMsg = t.getMessage();
			if(strExceptionMsg == null || strExceptionMsg.length() == 0)
			{
				strExceptionMsg = t.toString();
			}
			
			buf.append(" - ").append(strExceptionMsg);
		}

		return(buf);
	}
	boolean writeMsg(String strMsg)
	{
		boolean bOk = false;
		OutputStream os = null;
		try
		{
			os = createOutputStream();
			if(os != null)
			{
				byte[] bytes = strMsg.getBytes();
				os.write(bytes);
				
				_iWrittenSinceLastSwap += bytes.length;
				
				bOk = true;
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		finally
		{
			CloseUtils.close(os);
			os = null;
		}
		return(bOk);
	}
	void internalFlush()
	{
		writeMsg(_bufCache.toString());
		// The cache is cleared even if the write failed, so those lines are dropped, not retried.
		_bufCache.setLength(0);
		_lFirstWriteIntoCacheMillis = 0;
	}
	public synchronized String logMsg(LEVEL level, String strModule, String strMsg, Throwable t)
	{
		boolean bDoLogit = false;
		// The configured level is a threshold: INFO logs everything, WARN logs WARN and ERROR, and
		// ERROR logs only ERROR.
		switch(level)
		{
			case INFO:
			{
				if(_level == LEVEL.INFO)
				{
					bDoLogit = true;
				}
			} break;
		
			case WARN:
			{
				if(_level == LEVEL.INFO || _level == LEVEL.WARN)
				{
					bDoLogit = true;
				}
			} break;
			
			case ERROR:
			{
				if(_level == LEVEL.INFO || _level == LEVEL.WARN || _level == LEVEL.ERROR)
				{
					bDoLogit = true;
				}
			} break;
			
			default:
			{
			} break;
		}
		
		String strPreLogMsg = !bDoLogit ? null : null;
		
		if(bDoLogit)
		{
			StringBuilder bufLogMsg = createMsg(level, strModule, strMsg, t);
			strPreLogMsg = bufLogMsg.toString();
			// The returned text lacks the trailing CRLF that the file line gets.
			String strLogMsg = bufLogMsg.append("\r\n").toString();
		
			if(_iCacheMaxChars <= 0 && _lCacheMillis <= 0)
			{
				writeMsg(strLogMsg);
				if(_iWrittenSinceLastSwap > _iMaxLogSize)
				{
					swapCurrentFileToBackup();
				}
			}
			else
			{
				if(_bufCache.length() == 0)
				{
					_lFirstWriteIntoCacheMillis = System.currentTimeMillis();
				}
				_bufCache.append(strLogMsg);
				
				boolean bFlush = false;
				
				int iBufLength = _bufCache.length();
				
				// Age is checked only when a message arrives. With lCacheMillis 5000 and the first
				// cached line at t=0, a line logged at t=6000 flushes both; with no further
				// logging the cache waits for flush().
				if(_iCacheMaxChars > 0 && iBufLength > _iCacheMaxChars)
				{
					bFlush = true;
				}
				else if(_lFirstWriteIntoCacheMillis > 0)
				{
					long lCachingForMillis = System.currentTimeMillis() - _lFirstWriteIntoCacheMillis;
					if(lCachingForMillis > _lCacheMillis)
					{
						bFlush = true;
					}
				}
				
				if(bFlush)
				{
					internalFlush();
				}
			}
		}
		
		// null when the message was filtered out by level.
		return(strPreLogMsg);
	}
	public String logInfo(String strModule, String strMsg, Throwable t)
	{
		return(logMsg(LEVEL.INFO, strModule, strMsg, t));
	}
	public String logWarning(String strModule, String strMsg, Throwable t)
	{
		return(logMsg(LEVEL.WARN, strModule, strMsg, t));
	}
	public String logError(String strModule, String strMsg, Throwable t)
	{
		return(logMsg(LEVEL.ERROR, strModule, strMsg, t));
	}
	/**
	 * Cached mode never rotates inside logMsg, so this is where its size limit is checked.
	 */
	public synchronized void flush()
	{
		if(_bufCache.length() > 0)
		{
			internalFlush();
		}
		
		if(_iWrittenSinceLastSwap > _iMaxLogSize)
		{
			swapCurrentFileToBackup();
		}
	}
	public synchronized void swapCurrentFileToBackup()
	{
		// The marker is flushed into the old file before it is renamed, so it ends up in the
		// backup.
		_bufCache.append("--- log swapped");
		internalFlush();
		
		if(_filePath.exists())
		{
			String strFilepathBackup = _filePath.getAbsolutePath() + ".bak";
			File fBackup = new File(strFilepathBackup);
			if(fBackup.exists())
			{
				fBackup.delete();
			}
			_filePath.renameTo(fBackup);
		}
		_iWrittenSinceLastSwap = 0;
	}
	public synchronized String getCurrentLogContent()
	{
		String strContent = null;
		if(_filePath.exists())
		{
			// Cached lines not yet flushed are not included; null when the file does not exist.
			strContent = SdCardUtils.readFromFileNoEx(_filePath.getAbsolutePath());
		}
		return(strContent);
	}
}
