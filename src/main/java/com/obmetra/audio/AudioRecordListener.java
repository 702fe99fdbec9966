/*
 * Callbacks that tell the client when audio recording ends or fails.
 */
package com.obmetra.audio;

public interface AudioRecordListener
{
	void recordStopped();
	void recordFailed();
}
