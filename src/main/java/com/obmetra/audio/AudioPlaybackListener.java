/*
 * Callbacks that tell the client when audio playback ends or fails.
 */
package com.obmetra.audio;

public interface AudioPlaybackListener
{
	void playbackStopped();
	void playbackFailed();
}
