/*
 * Lets callers request and abandon audio focus with a
 * FragmentationUtils.MyOnAudioFocusChangeListener in place of the platform listener. A request
 * wraps that object in a platform listener, which forwards each focus change, and stores the
 * wrapper on the object. An abandon reads the wrapper back, so it has to follow a request made
 * with the same object to release the same registration.
 */
package com.obmetra.androidutils;

import android.media.AudioManager;

public class AudioFocusUtils {
	public static int audioManagerRequestAudioFocus(AudioManager am, final FragmentationUtils.MyOnAudioFocusChangeListener focusListener, int streamType, int durationInt) {
		AudioManager.OnAudioFocusChangeListener sdk8PlusFocusListener = null;
		int output;

		if (focusListener != null) {
			sdk8PlusFocusListener = new AudioManager.OnAudioFocusChangeListener() {
				@Override
				public void onAudioFocusChange(int focusChange) {
					focusListener.onAudioFocusChange(focusChange);
				}
			};
			// Stored so that audioManagerAbandonAudioFocus can pass the platform the same instance
			// it registered.
			focusListener.m_sdk8PlusFocusListener = sdk8PlusFocusListener;
		}
		// With a null focusListener, the platform is given a null listener.
		output = am.requestAudioFocus(sdk8PlusFocusListener, streamType, durationInt);
	
		return output;
	}

	public static int audioManagerAbandonAudioFocus(AudioManager am, final FragmentationUtils.MyOnAudioFocusChangeListener focusListener) {
		AudioManager.OnAudioFocusChangeListener sdk8PlusFocusListener = null;
		int output;

		if (focusListener != null) {
			sdk8PlusFocusListener = (AudioManager.OnAudioFocusChangeListener) focusListener.m_sdk8PlusFocusListener;
		}
		output = am.abandonAudioFocus(sdk8PlusFocusListener);

		return output;
	}
}
