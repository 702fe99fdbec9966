/*
 * Callbacks that RecordStatus fires for each status change and logged line.
 */
package com.selberio.neteyeIntel.background;

public interface RecordStatusListener {
	void onStatusChange(String strStatus, boolean bIsError);
	
	void onLogMsg(String strLine);
}
