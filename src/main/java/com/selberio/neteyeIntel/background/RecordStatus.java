/*
 * Holds the app-wide recording status, the current run of consecutive errors, the last exception,
 * frame-rate text and disk statistics, and passes each status change to registered listeners.
 * setStatus updates the error counters under the instance lock and notifies listeners through the
 * inherited fire proxy. It then writes a line to record_mode.log under the recording path and
 * forwards that line to listeners. Disk figures are turned into display strings once, in
 * setDiskStatistics, and the string getters only return them.
 */
package com.selberio.neteyeIntel.background;

import android.content.Context;
import android.util.Log;

import com.obmetra.WebCamViewerCommon.AppLogFile;
import com.obmetra.listeners.InterfaceListeners;
import com.selberio.neteyeIntel.RecordSettings;

import java.text.DecimalFormat;

public class RecordStatus extends InterfaceListeners<RecordStatusListener> {
	AppLogFile _tempLog;
	
	static RecordStatus g_singleton;
		
	public AppLogFile getLogger() {
		return _tempLog;
	} 

	private RecordStatus(Context ctx) {
		super(RecordStatusListener.class);
		AppLogFile.LEVEL logLevel = AppLogFile.LEVEL.INFO;
		
			String strRecordRoot = RecordSettings.getSingleton(ctx).getRecordPath();
			// The log file is placed under the record path read when the singleton is first built,
			// so a later path change does not move it.
			_tempLog = new AppLogFile(strRecordRoot + "/record_mode.log", logLevel, 5*1024*1024, 10000, 20*60);
	}

	public static String DEFAULT_STATUS_OFF = "Record Mode - OFF";
    /**
     * Volatile so getStatus sees the latest text from other threads without locking; the error
     * flag and counters are not volatile.
     */
    volatile String _strCurrStatus = DEFAULT_STATUS_OFF;
    boolean _bCurrStatusIsError;
    int _iContinuousErrors;
    long _lContinuousErrorsStartMillis;
    Throwable _lastException;
	
	// must be synchronized because _iContinuousErrors and _lContinuousErrorsStartMillis
    // MUST be in sync with _bCurrStatusIsError
    synchronized public void setStatus(String strStatus, boolean bCurrStatusIsError) {
    	_strCurrStatus = strStatus;
    	_bCurrStatusIsError = bCurrStatusIsError;
    	if (bCurrStatusIsError) {
    		// The start time is taken only on the first error of a run, so
    		// getContinuousErrorsStartMillis tells when the current run began; any non-error
    		// status resets the count to zero.
    		if (_iContinuousErrors==0) {
    			_lContinuousErrorsStartMillis = System.currentTimeMillis();
    		}
    		_iContinuousErrors++;
    		Log.e(RecordStatus.class.getSimpleName(), "Record Error: " + strStatus +  ", Exception: " + _lastException + ")");
    	}
    	else {
    		_iContinuousErrors = 0;
    	}
    	
    	fire.onStatusChange(strStatus, bCurrStatusIsError);


		AppLogFile.LEVEL level = bCurrStatusIsError?AppLogFile.LEVEL.ERROR:AppLogFile.LEVEL.INFO;
		// A non-error status whose text contains "failed", "error" or "xception" is logged at WARN
		// rather than INFO, so "Upload failed, retrying" with false logs as WARN; the match is
		// case-sensitive.
		if (!bCurrStatusIsError && (strStatus.contains("failed") || strStatus.contains("error") || strStatus.contains("xception")))
			level = AppLogFile.LEVEL.WARN;
		
		// log to record_mode.log in the recording path and pass the line on to listeners
		String strLogMsg = _tempLog.logMsg(level, "RecordMode", strStatus, _lastException);
		fire.onLogMsg(strLogMsg);
	}
    
    public String getStatus() {
    	return _strCurrStatus;
    }

    public boolean isCurrStatusInError() {
    	return _bCurrStatusIsError;
    }

    public int getContinuousErrors() {
    	return _iContinuousErrors;
    }
    
    public long getContinuousErrorsStartMillis() {
    	return _lContinuousErrorsStartMillis;
    }
    
    public void setLastException(Throwable e) {
    	_lastException = e;
    }
    
    public Throwable getLastException() {
    	return _lastException;
    }
    
    String _strTotalFps;
    public void setTotalFps(String strValue) {
    	_strTotalFps = strValue;
    }
    
    public String getTotalFps() {
    	return _strTotalFps;
    }
    
    
    
    long _lFreeBytes, _lUsedBytes, _lTotalBytes;
    
    DecimalFormat _formatFreeUnits = new DecimalFormat("0.00");
    
    /**
     * Both strings stay empty until setDiskStatistics is first called.
     */
    String _strFreePercent = "";
    String _strFreeUnits = "";
    public void setDiskStatistics(long lFreeBytes, long lUsedBytes, long lTotalBytes) {
    	_lFreeBytes = lFreeBytes;
    	_lUsedBytes = lUsedBytes;
    	_lTotalBytes = lTotalBytes;

    	// invalid values are displayed as ???
    	if (lFreeBytes < 0 || lTotalBytes <= 0) {
			_strFreePercent = "???";
			_strFreeUnits = "???";
    	}
    	else {
    		// Multiplying before dividing keeps integer precision, and the result truncates: 25 GB
    		// free of 100 GB gives 25.
    		int iPercent = (int)(lFreeBytes * 100 / lTotalBytes);
    		_strFreePercent = iPercent + "%";
    		// Dividing by 1024 three times gives binary gigabytes: 1610612736 free bytes shows as
    		// "1.50 GB".
    		_strFreeUnits= _formatFreeUnits.format(1f*lFreeBytes/1024f/1024f/1024f)+ " GB";
    	}
    	
    }
    
    // must call setDiskStatistics prior to these
    public String getFreePercent() {
    	return _strFreePercent;
    }
    
    public String getFreeUnits() {
    	return _strFreeUnits;
    }
    
    public long getUsedBytes() {
    	return _lUsedBytes;
    }

    public long getFreeBytes() {
    	return _lFreeBytes;
    }

    public long getTotalBytes() {
    	return _lTotalBytes;
    }


    
	/**
	 * Double-checked creation locked on RecordSettings.class; ctx is used only on the first call
	 * and ignored afterwards.
	 */
	public static RecordStatus getSingleton(Context ctx) {
		if (g_singleton == null) {
			synchronized(RecordSettings.class) {
				if (g_singleton == null) {
					g_singleton = new RecordStatus(ctx);
				}
			}
		}
		return g_singleton;
	}

}
