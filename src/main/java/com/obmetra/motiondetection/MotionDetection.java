/*
 * Detects motion in a stream of Android bitmaps by watching how strong brightness steps (edges)
 * and flat stretches (soft areas) change over time along a fixed grid of 32 sampled columns and 16
 * sampled rows. queueFrame copies the sampled strips out of a frame and raises a queued flag.
 * doProcessing then downsamples the strips to at most 100 gray values per line, shifts one bit per
 * value into 64-bit edge and soft histories, and flags values whose history just flipped after 63
 * steady frames. Those hits are spread over a 32 by 16 grid, and the largest neighbourhood sum is
 * compared with a threshold adapted from recent frames. Brightness jumps and frame-wide hits
 * switch detection off for a while; wasMotionDetected and wasMotionDetectedRepeatedly expose the
 * latched result.
 */
package com.obmetra.motiondetection;

import android.graphics.Bitmap;
import android.util.Log;

import java.util.Arrays;

//pipeline:
//fillPixelsToProcessingQueue:  Bitmap (full res) -> int[][] (sampled columns and rows, full res)
//fillEdgeSoftProbs:  int[][] (full res) -> int[][] (reduced res: horz and vertically) -> long[][] (internal variables), then -> int[][]

public class MotionDetection {
	/**
	 * How long, in milliseconds, a detection stays latched after the last triggering frame;
	 * detectMotion measures it from the start of the current pass, so at the fastest 300 ms rate
	 * one trigger holds the state for about fifty processed frames.
	 */
	public static final int STAY_IN_MOTION_DETECTED_STATE_MILLIS = 15000;
	/**
	 * Minimum gap in milliseconds between the starts of two processing passes; queueFrame refuses
	 * frames that arrive sooner after the last doProcessing start.
	 */
	public static final int MIN_MD_RATE_MILLIS = 300;
	/**
	 * Fraction of the 0..255 gray range that a difference between neighbouring samples must exceed
	 * to count as an edge; 0.35 gives (int)(255 * 0.35) = 89, and half of that, 44, is the
	 * hysteresis level that keeps a long-standing edge.
	 */
	public static final float THRESHOLD_PERCENTAGE_EDGE = 0.35f;
	/**
	 * Fraction of 255 below which a difference counts as flat ("soft"); 0.05 gives 12, and twice
	 * that, 24, is the level under which a long-standing soft value is kept.
	 */
	public static final float THRESHOLD_PERCENTAGE_SOFT = 0.05f;
	/**
	 * Floor for the cluster threshold; detectMotion needs the largest cluster to be strictly
	 * greater than the truncated target, so 5 means at least 6.
	 */
	public static final float HIT_INITIAL_THRESHOLD = 5f;
	/**
	 * Weight given to the recent average cluster when it exceeds the initial threshold: 1 replaces
	 * the threshold by the average, 0.5 takes the midpoint of the two.
	 */
	public static final float HIT_FEEDBACK_PERCENT = 1f;
	/**
	 * Fraction of the 32 * 16 = 512 grid cells that the total hit count must exceed (0.3 gives
	 * 153.6) before a frame can be judged saturated instead of moving.
	 */
	public static final float SATURATION_PERCENT = 0.3f;
	/**
	 * Number of earlier frames a history must have been steady for a change to count, length of
	 * the warm-up before any detection, and size of the ring of recent cluster sums; 63 leaves one
	 * bit of each 64-bit history for the current frame.
	 */
	public static final int BUILD_PROBABILITIES_FRAMES = 63;
	/**
	 * Number of sampled columns, spaced width / 33 apart, each scanned top to bottom.
	 */
	public static final int EDGE_COUNT_LEFT_TO_RIGHT = 32;
	/**
	 * Number of sampled rows, spaced height / 17 apart, each scanned left to right.
	 */
	public static final int EDGE_COUNT_TOP_TO_BOTTOM = 16;
	/**
	 * Upper bound on gray samples per line after downsampling and the length of every per-line
	 * history array; both frame dimensions are halved together until neither exceeds it.
	 */
	public static final int MAX_MD_PIXEL_RESOLUTION = 100;
	/**
	 * Extra cluster margin above the normal target that sets the repeated flag at once; a negative
	 * value turns that shortcut off.
	 */
	public static final float HIT_ADDITIONAL_THRESHOLD_TO_TRIGGER_REPEATED_MOTION = -1f;
	
	public enum SENSITIVITY { LOWEST, LOW, NORMAL, HIGH, HIGHEST }
		
	/**
	 * Flags stored per sample by detectMotionRow: HIT_BIT_EDGE for a changed edge, HIT_BIT_SOFT
	 * for a flat stretch that stopped being flat; clusterHits counts any nonzero value as one hit.
	 */
	static final int HIT_BIT_EDGE = 1;
	static final int HIT_BIT_SOFT = 2;
	/**
	 * Largest change in the frame-average gray level between consecutive processed frames that
	 * detectMotion accepts before declaring the frame saturated.
	 */
	static final int CHEAP_ALTERNATING_BRIGHT_DIFF = 40;
	/**
	 * How long detection stays disabled after a frame judged saturated, before queueFrame lets it
	 * resume.
	 */
	static final int SATURATION_DELAY_MILLIS = 5000;
	
	/**
	 * Working copies of the constants above; setSensitivity overwrites every one of them except
	 * the two timing values, which have their own public setters.
	 */
	int _iMinMotionDetectionRateMillis = MIN_MD_RATE_MILLIS; 
	int _iStayInMotionDetectedStateMillis = STAY_IN_MOTION_DETECTED_STATE_MILLIS;
	float _fThresholdPercentageEdge = THRESHOLD_PERCENTAGE_EDGE;
	float _fThresholdPercentageSoft = THRESHOLD_PERCENTAGE_SOFT;
	float _fHitInitialThreshold = HIT_INITIAL_THRESHOLD;
	float _fHitFeedbackPercent = HIT_FEEDBACK_PERCENT;
	float _fHitAdditionalThresholdToTriggerRepeatedMotion = HIT_ADDITIONAL_THRESHOLD_TO_TRIGGER_REPEATED_MOTION;
	float _fSaturationPercent = SATURATION_PERCENT;
	int _iCheapCameraAlternatingBrightDiff = CHEAP_ALTERNATING_BRIGHT_DIFF;
	/**
	 * When true, the light on/off exemption in detectMotion is not applied, so a dark-to-bright or
	 * bright-to-dark jump can also be judged saturated.
	 */
	boolean _bIgnoreLightOnOff = false;
		
	/**
	 * No range check: a stay of zero or less makes detectMotion clear the latch on the first quiet
	 * frame.
	 */
	public void setMinMotionDetectionRateMillis(int iMillis) { _iMinMotionDetectionRateMillis = iMillis; }
	public void setStayInMotionDetectedStateMillis(int iMillis) { _iStayInMotionDetectedStateMillis = iMillis; }
	private void setThresholdPercentageEdge(float value) { _fThresholdPercentageEdge = value; }
	private void setThresholdPercentageSoft(float value) { _fThresholdPercentageSoft = value; }
	private void setHitInitialThreshold(float value) { _fHitInitialThreshold = value; }
	private void setHitFeedbackPercent(float value) { _fHitFeedbackPercent = value; }
	private void setHitAdditionalThresholdToTriggerRepeatedMotion(float value) { _fHitAdditionalThresholdToTriggerRepeatedMotion = value; }
	private void setSaturationPercent(float value) { _fSaturationPercent = value; }
	
	/**
	 * Applies one of five presets together; NORMAL reproduces the class defaults exactly, only
	 * HIGHEST enables the repeated-motion shortcut (2 above the target), and its brightness limit
	 * of 255 can never be exceeded by the difference of two 0..255 means, so the brightness-jump
	 * saturation test never fires there. A null argument throws NullPointerException from the
	 * switch.
	 */
	public void setSensitivity(SENSITIVITY eSensitivity) {
		switch(eSensitivity ) {
			case LOWEST:
				setThresholdPercentageEdge(0.4f);
				setThresholdPercentageSoft(0.04f);
				setHitInitialThreshold(7f);
				setHitFeedbackPercent(1f);
				setHitAdditionalThresholdToTriggerRepeatedMotion(-1f);
				setSaturationPercent(0.25f);
				_iCheapCameraAlternatingBrightDiff = 30;
				_bIgnoreLightOnOff = true;
				break;
			case LOW:
				setThresholdPercentageEdge(0.35f);
				setThresholdPercentageSoft(0.05f);
				setHitInitialThreshold(6f);
				setHitFeedbackPercent(1f);
				setHitAdditionalThresholdToTriggerRepeatedMotion(-1f);
				setSaturationPercent(0.3f);
				_iCheapCameraAlternatingBrightDiff = 30;
				_bIgnoreLightOnOff = false;
				break;
			case NORMAL:
				setThresholdPercentageEdge(0.35f);
				setThresholdPercentageSoft(0.05f);
				setHitInitialThreshold(5f);
				setHitFeedbackPercent(1f);
				setHitAdditionalThresholdToTriggerRepeatedMotion(-1f);
				setSaturationPercent(0.3f);
				_iCheapCameraAlternatingBrightDiff = 40;
				_bIgnoreLightOnOff = false;
				break;
			case HIGH:
				setThresholdPercentageEdge(0.35f);
				setThresholdPercentageSoft(0.05f);
				setHitInitialThreshold(4f);
				setHitFeedbackPercent(1f);
				setHitAdditionalThresholdToTriggerRepeatedMotion(-1f);
				setSaturationPercent(0.3f);
				_iCheapCameraAlternatingBrightDiff = 60;
				_bIgnoreLightOnOff = false;
				break;
			case HIGHEST:
				setThresholdPercentageEdge(0.3f);
				setThresholdPercentageSoft(0.05f);
				setHitInitialThreshold(4f);
				setHitFeedbackPercent(0.5f);
				setHitAdditionalThresholdToTriggerRepeatedMotion(2f);
				setSaturationPercent(0.35f);
				_iCheapCameraAlternatingBrightDiff = 255;
				_bIgnoreLightOnOff = false;
				break;
			}
	}
	
	
	/**
	 * One buffer per sampled column, length 2 * height: getPixels writes each frame row as a pair
	 * (column x, column x + 1), and fillEdgeSoftProbs later overwrites the start of the same
	 * buffer with the downsampled gray values.
	 */
	int[][] _pixelProcessingLeftToRight;
	/**
	 * One buffer per sampled row, length 2 * width: the first width entries hold row y and the
	 * next width entries row y + 1; the downsampled gray values later overwrite its start.
	 */
	int[][] _pixelProcessingTopToBottom;
	/**
	 * Size of the frame the buffers were filled from; a change reallocates the buffers here and,
	 * in doProcessing, restarts the warm-up.
	 */
	int _pixelProcessingWidth;
	int _pixelProcessingHeight;
	/**
	 * Requests a reset of the warm-up and hit ring at the next doProcessing; raised for a new
	 * connection or when a disable period ends, and cleared once processing has used it.
	 */
	boolean _bHintNextProcessFrameIsNewConn;
	/**
	 * Handshake between queueFrame and doProcessing: queued is raised once the strips are filled
	 * and cleared when doProcessing ends, busy is raised during doProcessing; queueFrame copies
	 * nothing while either is set, so strips are not overwritten while being read.
	 */
	boolean _bQueuedProcessingFrame;
	boolean _bBusyProcessingFrame;
	/**
	 * Start time of the last doProcessing call, used both for the rate limit in queueFrame and as
	 * the current time for the motion timeouts in detectMotion.
	 */
	long _lLastProcessFrameStart;
	/**
	 * While true, queueFrame accepts no frames and wasMotionDetected reports false; a nonzero end
	 * time marks a scheduled exit, which happens once the additional delay has passed.
	 */
	boolean _bDisableMotionDetectionState;
	long _lDisableMotionDetectionEndedMillis;
	int _lAdditionDelayBeforeExitingDisableMdMillis;
		
	/**
	 * Per-line hit flags written by detectMotionRow and read by clusterHits; detectMotionRow never
	 * writes indices 0 and length - 1.
	 */
	int[][] _iLastHitBitsLeftToRight;
	int[][] _iLastHitBitsTopToBottom;
	long[][] _iLastEdgeProbLeftToRight;
	long[][] _iLastEdgeProbTopToBottom;
	long[][] _iLastSoftProbLeftToRight;
	long[][] _iLastSoftProbTopToBottom;
	/**
	 * Ring of the last 63 largest cluster sums, its next write position and its running total,
	 * feeding the adaptive threshold in detectMotion.
	 */
	int _iLastHitsIndex;
	int[] _iLastHits;
	int _iLastHitsTotal;
	/**
	 * Downsampled sample counts for the current frame: samples per column line (the reduced
	 * height) and per row line (the reduced width).
	 */
	int _iLastLeftToRightLength;
	int _iLastTopToBottomLength;
	/**
	 * 32 by 16 grid of hit counts, row-major with index y * 32 + x, rebuilt by clusterHits on
	 * every pass.
	 */
	int[] _iClusterMatrix;
	/**
	 * Frame brightness: summed over all gray samples during downsampling, then divided by the
	 * count into the mean; the previous frame's mean is kept for comparison.
	 */
	int _iBoundAvg;
	int _iBoundAvgPrev;
	int _iBoundCount;
	/**
	 * Latched detection flag, its timestamp and the timestamp of the detection before it;
	 * detectMotion derives the repeated flag from them.
	 */
	boolean _bMotionDetected;
	long _lMotionDetectedMillis;
	boolean _bMotionDetectedRepeatedly;
	/**
	 * Processing passes since the last reset, starting at 1; detection and debug marks wait until
	 * it exceeds 63.
	 */
	int _iFrameCount;
	/**
	 * Frame size of the previous pass; the initial zeros force a reset on the very first pass,
	 * which also allocates the hit ring before detectMotion uses it.
	 */
	int _iLastBitmapWidth;
	int _iLastBitmapHeight;
	long _lPreviousMotionDetectedMillis;
	
	/**
	 * Debug drawing surface written during processing, and the immutable snapshot copied from it
	 * at the end of each doProcessing for getDebugBitmap.
	 */
	boolean _debugEnabled;
	Bitmap _debugBitmap;
	Bitmap _debugBitmapFinished;
	
	/**
	 * Lookup of 256 entries indexed by a byte value and summed by the getSetBitCount methods;
	 * every index must be masked to 0..255 first.
	 */
	static final byte[] BIT_COUNT = {
	    0, 1, 1, 2, 1, 2, 2, 3, 1, 2, 2, 3, 2, 3, 3, 4, 
	    1, 2, 2, 3, 2, 3, 3, 4, 2, 3, 3, 4, 3, 4, 4, 5, 
	    1, 2, 2, 3, 2, 3, 3, 4, 2, 3, 3, 4, 3, 4, 4, 5, 
	    2, 3, 3, 4, 3, 4, 4, 5, 3, 4, 4, 5, 4, 5, 5, 6, 
	    1, 2, 2, 3, 2, 3, 3, 4, 2, 3, 3, 4, 3, 4, 4, 5, 
	    2, 3, 3, 4, 3, 4, 4, 5, 3, 4, 4, 5, 4, 5, 5, 6, 
	    2, 3, 3, 4, 3, 4, 4, 5, 3, 4, 4, 5, 4, 5, 5, 6, 
	    3, 4, 4, 5, 4, 5, 5, 6, 4, 5, 5, 6, 5, 6, 6, 7, 
	    1, 2, 2, 3, 2, 3, 3, 4, 2, 3, 3, 4, 3, 4, 4, 5, 
	    2, 3, 3, 4, 3, 4, 4, 5, 3, 4, 4, 5, 4, 5, 5, 6, 
	    2, 3, 3, 4, 3, 4, 4, 5, 3, 4, 4, 5, 4, 5, 5, 6, 
	    3, 4, 4, 5, 4, 5, 5, 6, 4, 5, 5, 6, 5, 6, 6, 7, 
	    2, 3, 3, 4, 3, 4, 4, 5, 3, 4, 4, 5, 4, 5, 5, 6, 
	    3, 4, 4, 5, 4, 5, 5, 6, 4, 5, 5, 6, 5, 6, 6, 7, 
	    3, 4, 4, 5, 4, 5, 5, 6, 4, 5, 5, 6, 5, 6, 6, 7, 
	    4, 5, 5, 6, 5, 6, 6, 7, 5, 6, 6, 7, 6, 7, 7, 8,	    
	};
	
	/**
	 * Copies only the strips later processing reads, 32 two-pixel-wide columns and 16
	 * two-pixel-high rows, rather than the whole frame; the buffers are reused while the frame
	 * size stays the same.
	 */
	void fillPixelsToProcessingQueue(Bitmap frame) {
		int iWidth = frame.getWidth();
		int iHeight = frame.getHeight();

		if (_pixelProcessingLeftToRight == null || _pixelProcessingTopToBottom == null ||
			_pixelProcessingWidth != iWidth || _pixelProcessingHeight != iHeight) {
			_pixelProcessingLeftToRight = new int[EDGE_COUNT_LEFT_TO_RIGHT][iHeight * 2];
			_pixelProcessingTopToBottom = new int[EDGE_COUNT_TOP_TO_BOTTOM][iWidth * 2];
		}

		_pixelProcessingWidth = iWidth;
		_pixelProcessingHeight = iHeight;
		
		// Columns sit at k * width / 33 for k = 1..32, so none touches the left border; for a 660
		// pixel wide frame the step is 20, giving x = 20, 40, ..., 640, and each getPixels call
		// reads a 2 by height block with stride 2 into interleaved pairs.
		float fIncr = iWidth / (EDGE_COUNT_LEFT_TO_RIGHT + 1f);
		float fI = fIncr;
		for (int i = 0; i < EDGE_COUNT_LEFT_TO_RIGHT; i++) {
			frame.getPixels(_pixelProcessingLeftToRight[i], 0, 2, (int)fI, 0, 2, iHeight);
			fI += fIncr;
		}
		
		// Rows sit at k * height / 17 for k = 1..16; with stride width, getPixels stores row y in
		// the first half of the buffer and row y + 1 in the second.
		fIncr = iHeight / (EDGE_COUNT_TOP_TO_BOTTOM + 1f);
		fI = fIncr;
		for (int i = 0; i < EDGE_COUNT_TOP_TO_BOTTOM; i++) {
			frame.getPixels(_pixelProcessingTopToBottom[i], 0, iWidth, 0, (int)fI, iWidth, 2);
			fI += fIncr;
		}
		
		// Raised only after every strip is filled; an exception from getPixels skips it, so the
		// frame is not queued.
		_bQueuedProcessingFrame = true;
	}
	
	/**
	 * Offers a frame and returns true only when its strips were copied. It first completes a
	 * scheduled exit from the disabled state, then records the new-connection hint, then applies
	 * the disabled, queued, busy and rate-limit checks before copying under the instance lock.
	 */
	public boolean queueFrame(Bitmap frame, boolean bNewConn) {
		boolean bQueued = false;
		
		// A nonzero end time means setDisableMotionDetectionState scheduled an exit; once the
		// extra delay has passed it is zeroed and the same call leaves the disabled state and
		// raises the reset hint, so the first processed frame afterwards starts a new warm-up.
		if (_lDisableMotionDetectionEndedMillis > 0) {
			if (_lAdditionDelayBeforeExitingDisableMdMillis > 0 && System.currentTimeMillis() - _lDisableMotionDetectionEndedMillis > _lAdditionDelayBeforeExitingDisableMdMillis)
				_lAdditionDelayBeforeExitingDisableMdMillis = 0;
			if (_lAdditionDelayBeforeExitingDisableMdMillis <= 0) {
				//next frame will be sent forth fresh, after disable ended
				_bHintNextProcessFrameIsNewConn = true;
				_lAdditionDelayBeforeExitingDisableMdMillis = 0;
				_lDisableMotionDetectionEndedMillis = 0;
				_bDisableMotionDetectionState = false;
			}
		}
		
		// A new connection raises the hint; a null frame with bNewConn false clears it, including
		// a hint raised just above.
		if (bNewConn || frame == null) 
			_bHintNextProcessFrameIsNewConn = bNewConn;
		// These checks run without the lock and are repeated inside it, because doProcessing holds
		// the same monitor while it reads the strips and clears the flags.
		if (!_bDisableMotionDetectionState && frame != null && !_bQueuedProcessingFrame && !_bBusyProcessingFrame && frame != null) {
			long lCurr = System.currentTimeMillis();
			// Measured from the start of the last doProcessing, not its end: with 300 ms, a frame
			// arriving 250 ms after the last start is refused even if that pass finished long ago.
			if (lCurr - _lLastProcessFrameStart >= _iMinMotionDetectionRateMillis) {
				bQueued = false;
				synchronized (this) {
					if (!_bQueuedProcessingFrame && !_bBusyProcessingFrame) {
						try {
							fillPixelsToProcessingQueue(frame);
							bQueued = true;
						} catch (Exception e) {
							Log.e(this.getClass().getSimpleName(), "queueFrame exceptioned: " + e, e);
						}
					}
				}
			}
		}
		
		return bQueued;
	}
	
	/**
	 * Tells the caller whether doProcessing has work: a pending reset or a filled frame.
	 */
	public boolean needProcessing() {
		return _bHintNextProcessFrameIsNewConn || _bQueuedProcessingFrame;  
	}

	void fillTempWithAverageBw(int[] pixels, int iPixelsCount, int[] pixelsBw, int iPixelsBwCount) {
		int iStride = iPixelsCount / iPixelsBwCount;
		int iCurrSrc = 0;
		int iCurrDest = 0;
		while (iCurrSrc + iStride - 1 < iPixelsCount) {
			int avg;
			if (iStride == 1) {
				int pixel = pixels[iCurrSrc];
				avg = ((pixel >> 16) & 0xff) + ((pixel >> 8) & 0xff) + (pixel & 0xff);
				avg /= 3;
			} else if (iStride == 2) {
				int pixel = pixels[iCurrSrc];
				avg = ((pixel >> 16) & 0xff) + ((pixel >> 8) & 0xff) + (pixel & 0xff);
				avg /= 3;

				pixel = pixels[iCurrSrc + 1];
				avg += (((pixel >> 16) & 0xff) + ((pixel >> 8) & 0xff) + (pixel & 0xff)) / 3;

				avg /= 2;
			} else if (iStride == 3) {
				int pixel = pixels[iCurrSrc];
				avg = ((pixel >> 16) & 0xff) + ((pixel >> 8) & 0xff) + (pixel & 0xff);
				avg /= 3;

				pixel = pixels[iCurrSrc + 1];
				avg += (((pixel >> 16) & 0xff) + ((pixel >> 8) & 0xff) + (pixel & 0xff)) / 3;

				pixel = pixels[iCurrSrc + 2];
				avg += (((pixel >> 16) & 0xff) + ((pixel >> 8) & 0xff) + (pixel & 0xff)) / 3;

				avg /= 3;
			} else if (iStride == 4) {
				int pixel = pixels[iCurrSrc];
				avg = ((pixel >> 16) & 0xff) + ((pixel >> 8) & 0xff) + (pixel & 0xff);
				avg /= 3;

				pixel = pixels[iCurrSrc + 1];
				avg += (((pixel >> 16) & 0xff) + ((pixel >> 8) & 0xff) + (pixel & 0xff)) / 3;

				pixel = pixels[iCurrSrc + 2];
				avg += (((pixel >> 16) & 0xff) + ((pixel >> 8) & 0xff) + (pixel & 0xff)) / 3;

				pixel = pixels[iCurrSrc + 3];
				avg += (((pixel >> 16) & 0xff) + ((pixel >> 8) & 0xff) + (pixel & 0xff)) / 3;

				avg /= 4;
			} else if (iStride == 5) {
				int pixel = pixels[iCurrSrc];
				avg = ((pixel >> 16) & 0xff) + ((pixel >> 8) & 0xff) + (pixel & 0xff);
				avg /= 3;

				pixel = pixels[iCurrSrc + 1];
				avg += (((pixel >> 16) & 0xff) + ((pixel >> 8) & 0xff) + (pixel & 0xff)) / 3;

				pixel = pixels[iCurrSrc + 2];
				avg += (((pixel >> 16) & 0xff) + ((pixel >> 8) & 0xff) + (pixel & 0xff)) / 3;

				pixel = pixels[iCurrSrc + 3];
				avg += (((pixel >> 16) & 0xff) + ((pixel >> 8) & 0xff) + (pixel & 0xff)) / 3;

				pixel = pixels[iCurrSrc + 4];
				avg += (((pixel >> 16) & 0xff) + ((pixel >> 8) & 0xff) + (pixel & 0xff)) / 3;

				avg /= 5;
			} else if (iStride == 6) {
				int pixel = pixels[iCurrSrc];
				avg = ((pixel >> 16) & 0xff) + ((pixel >> 8) & 0xff) + (pixel & 0xff);
				avg /= 3;

				pixel = pixels[iCurrSrc + 1];
				avg += (((pixel >> 16) & 0xff) + ((pixel >> 8) & 0xff) + (pixel & 0xff)) / 3;

				pixel = pixels[iCurrSrc + 2];
				avg += (((pixel >> 16) & 0xff) + ((pixel >> 8) & 0xff) + (pixel & 0xff)) / 3;

				pixel = pixels[iCurrSrc + 3];
				avg += (((pixel >> 16) & 0xff) + ((pixel >> 8) & 0xff) + (pixel & 0xff)) / 3;

				pixel = pixels[iCurrSrc + 4];
				avg += (((pixel >> 16) & 0xff) + ((pixel >> 8) & 0xff) + (pixel & 0xff)) / 3;

				pixel = pixels[iCurrSrc + 5];
				avg += (((pixel >> 16) & 0xff) + ((pixel >> 8) & 0xff) + (pixel & 0xff)) / 3;

				avg /= 6;
			} else if (iStride == 7) {
				int pixel = pixels[iCurrSrc];
				avg = ((pixel >> 16) & 0xff) + ((pixel >> 8) & 0xff) + (pixel & 0xff);
				avg /= 3;

				pixel = pixels[iCurrSrc + 1];
				avg += (((pixel >> 16) & 0xff) + ((pixel >> 8) & 0xff) + (pixel & 0xff)) / 3;

				pixel = pixels[iCurrSrc + 2];
				avg += (((pixel >> 16) & 0xff) + ((pixel >> 8) & 0xff) + (pixel & 0xff)) / 3;

				pixel = pixels[iCurrSrc + 3];
				avg += (((pixel >> 16) & 0xff) + ((pixel >> 8) & 0xff) + (pixel & 0xff)) / 3;

				pixel = pixels[iCurrSrc + 4];
				avg += (((pixel >> 16) & 0xff) + ((pixel >> 8) & 0xff) + (pixel & 0xff)) / 3;

				pixel = pixels[iCurrSrc + 5];
				avg += (((pixel >> 16) & 0xff) + ((pixel >> 8) & 0xff) + (pixel & 0xff)) / 3;

				pixel = pixels[iCurrSrc + 6];
				avg += (((pixel >> 16) & 0xff) + ((pixel >> 8) & 0xff) + (pixel & 0xff)) / 3;

				avg /= 7;
			} else {
				int pixel = pixels[iCurrSrc];
				avg = ((pixel >> 16) & 0xff) + ((pixel >> 8) & 0xff) + (pixel & 0xff);
				avg /= 3;

				pixel = pixels[iCurrSrc + 1];
				avg += (((pixel >> 16) & 0xff) + ((pixel >> 8) & 0xff) + (pixel & 0xff)) / 3;

				pixel = pixels[iCurrSrc + 2];
				avg += (((pixel >> 16) & 0xff) + ((pixel >> 8) & 0xff) + (pixel & 0xff)) / 3;

				pixel = pixels[iCurrSrc + 3];
				avg += (((pixel >> 16) & 0xff) + ((pixel >> 8) & 0xff) + (pixel & 0xff)) / 3;

				pixel = pixels[iCurrSrc + 4];
				avg += (((pixel >> 16) & 0xff) + ((pixel >> 8) & 0xff) + (pixel & 0xff)) / 3;

				pixel = pixels[iCurrSrc + 5];
				avg += (((pixel >> 16) & 0xff) + ((pixel >> 8) & 0xff) + (pixel & 0xff)) / 3;

				pixel = pixels[iCurrSrc + 6];
				avg += (((pixel >> 16) & 0xff) + ((pixel >> 8) & 0xff) + (pixel & 0xff)) / 3;

				pixel = pixels[iCurrSrc + 7];
				avg += (((pixel >> 16) & 0xff) + ((pixel >> 8) & 0xff) + (pixel & 0xff)) / 3;

				avg /= 8;
			}
			pixelsBw[iCurrDest] = (int)avg;
			_iBoundAvg += avg;
			_iBoundCount++;

			iCurrSrc += iStride;
			iCurrDest++;
		}
	}

	/**
	 * Converts one column buffer to gray values in place. Each pixel becomes (r + g + b) / 3 with
	 * the alpha byte ignored and every division truncating. stride is frame rows per output and a
	 * group spans 2 * stride interleaved entries; avg is the mean of the group's first stride
	 * entries, avg2 the mean of stride entries starting one later, and the output is their mean.
	 * Output d is written at or below the start of its own group, so entries not yet read are
	 * never overwritten.
	 */
	void fillTempWithAverageBwAnd2LRPixels(int[] pixels, int iPixelsCount, int[] pixelsBw, int iPixelsBwCount) {
		int iStride = iPixelsCount / iPixelsBwCount;
		int iCurrSrc = 0;
		int iCurrDest = 0;
		// Example: height 480 reduced to 60 gives stride 8; the loop runs while a whole group of
		// 16 entries fits, producing 60 outputs from the 960 entries.
		while (iCurrSrc + iStride*2 - 1 < iPixelsCount*2) {
			int avg;
			// With stride 1 a group is one frame row: avg is the left column pixel, avg2 the right
			// one, and the output is their mean.
			if (iStride == 1) {
				int pixel = pixels[iCurrSrc];
				avg = ((pixel >> 16) & 0xff) + ((pixel >> 8) & 0xff) + (pixel & 0xff);
				avg /= 3;
				
				pixel = pixels[iCurrSrc + 1];
				int avg2 = ((pixel >> 16) & 0xff) + ((pixel >> 8) & 0xff) + (pixel & 0xff);
				avg2 /= 3;
				
				avg = (avg + avg2)/2;
			} else if (iStride == 2) {
				int pixel = pixels[iCurrSrc];
				avg = ((pixel >> 16) & 0xff) + ((pixel >> 8) & 0xff) + (pixel & 0xff);
				avg /= 3;

				pixel = pixels[iCurrSrc + 1];
				avg += (((pixel >> 16) & 0xff) + ((pixel >> 8) & 0xff) + (pixel & 0xff)) / 3;

				avg /= 2;

				pixel = pixels[iCurrSrc + 1];
				int avg2 = ((pixel >> 16) & 0xff) + ((pixel >> 8) & 0xff) + (pixel & 0xff);
				avg2 /= 3;

				pixel = pixels[iCurrSrc + 1 + 1];
				avg2 += (((pixel >> 16) & 0xff) + ((pixel >> 8) & 0xff) + (pixel & 0xff)) / 3;

				avg2 /= 2;

				avg = (avg + avg2)/2;
			} else if (iStride == 3) {
				int pixel = pixels[iCurrSrc];
				avg = ((pixel >> 16) & 0xff) + ((pixel >> 8) & 0xff) + (pixel & 0xff);
				avg /= 3;

				pixel = pixels[iCurrSrc + 1];
				avg += (((pixel >> 16) & 0xff) + ((pixel >> 8) & 0xff) + (pixel & 0xff)) / 3;

				pixel = pixels[iCurrSrc + 2];
				avg += (((pixel >> 16) & 0xff) + ((pixel >> 8) & 0xff) + (pixel & 0xff)) / 3;

				avg /= 3;

				pixel = pixels[iCurrSrc + 1];
				int avg2 = ((pixel >> 16) & 0xff) + ((pixel >> 8) & 0xff) + (pixel & 0xff);
				avg2 /= 3;

				pixel = pixels[iCurrSrc + 1 + 1];
				avg2 += (((pixel >> 16) & 0xff) + ((pixel >> 8) & 0xff) + (pixel & 0xff)) / 3;

				pixel = pixels[iCurrSrc + 1 + 2];
				avg2 += (((pixel >> 16) & 0xff) + ((pixel >> 8) & 0xff) + (pixel & 0xff)) / 3;

				avg2 /= 3;

				avg = (avg + avg2)/2;
			} else if (iStride == 4) {
				int pixel = pixels[iCurrSrc];
				avg = ((pixel >> 16) & 0xff) + ((pixel >> 8) & 0xff) + (pixel & 0xff);
				avg /= 3;

				pixel = pixels[iCurrSrc + 1];
				avg += (((pixel >> 16) & 0xff) + ((pixel >> 8) & 0xff) + (pixel & 0xff)) / 3;

				pixel = pixels[iCurrSrc + 2];
				avg += (((pixel >> 16) & 0xff) + ((pixel >> 8) & 0xff) + (pixel & 0xff)) / 3;

				pixel = pixels[iCurrSrc + 3];
				avg += (((pixel >> 16) & 0xff) + ((pixel >> 8) & 0xff) + (pixel & 0xff)) / 3;

				avg /= 4;

				pixel = pixels[iCurrSrc + 1];
				int avg2 = ((pixel >> 16) & 0xff) + ((pixel >> 8) & 0xff) + (pixel & 0xff);
				avg2 /= 3;

				pixel = pixels[iCurrSrc + 1 + 1];
				avg2 += (((pixel >> 16) & 0xff) + ((pixel >> 8) & 0xff) + (pixel & 0xff)) / 3;

				pixel = pixels[iCurrSrc + 1 + 2];
				avg2 += (((pixel >> 16) & 0xff) + ((pixel >> 8) & 0xff) + (pixel & 0xff)) / 3;

				pixel = pixels[iCurrSrc + 1 + 3];
				avg2 += (((pixel >> 16) & 0xff) + ((pixel >> 8) & 0xff) + (pixel & 0xff)) / 3;

				avg2 /= 4;

				avg = (avg + avg2)/2;
			} else if (iStride == 5) {
				int pixel = pixels[iCurrSrc];
				avg = ((pixel >> 16) & 0xff) + ((pixel >> 8) & 0xff) + (pixel & 0xff);
				avg /= 3;

				pixel = pixels[iCurrSrc + 1];
				avg += (((pixel >> 16) & 0xff) + ((pixel >> 8) & 0xff) + (pixel & 0xff)) / 3;

				pixel = pixels[iCurrSrc + 2];
				avg += (((pixel >> 16) & 0xff) + ((pixel >> 8) & 0xff) + (pixel & 0xff)) / 3;

				pixel = pixels[iCurrSrc + 3];
				avg += (((pixel >> 16) & 0xff) + ((pixel >> 8) & 0xff) + (pixel & 0xff)) / 3;

				pixel = pixels[iCurrSrc + 4];
				avg += (((pixel >> 16) & 0xff) + ((pixel >> 8) & 0xff) + (pixel & 0xff)) / 3;

				avg /= 5;

				pixel = pixels[iCurrSrc + 1];
				int avg2 = ((pixel >> 16) & 0xff) + ((pixel >> 8) & 0xff) + (pixel & 0xff);
				avg2 /= 3;

				pixel = pixels[iCurrSrc + 1 + 1];
				avg2 += (((pixel >> 16) & 0xff) + ((pixel >> 8) & 0xff) + (pixel & 0xff)) / 3;

				pixel = pixels[iCurrSrc + 1 + 2];
				avg2 += (((pixel >> 16) & 0xff) + ((pixel >> 8) & 0xff) + (pixel & 0xff)) / 3;

				pixel = pixels[iCurrSrc + 1 + 3];
				avg2 += (((pixel >> 16) & 0xff) + ((pixel >> 8) & 0xff) + (pixel & 0xff)) / 3;

				pixel = pixels[iCurrSrc + 1 + 4];
				avg2 += (((pixel >> 16) & 0xff) + ((pixel >> 8) & 0xff) + (pixel & 0xff)) / 3;

				avg2 /= 5;

				avg = (avg + avg2)/2;
			} else if (iStride == 6) {
				int pixel = pixels[iCurrSrc];
				avg = ((pixel >> 16) & 0xff) + ((pixel >> 8) & 0xff) + (pixel & 0xff);
				avg /= 3;

				pixel = pixels[iCurrSrc + 1];
				avg += (((pixel >> 16) & 0xff) + ((pixel >> 8) & 0xff) + (pixel & 0xff)) / 3;

				pixel = pixels[iCurrSrc + 2];
				avg += (((pixel >> 16) & 0xff) + ((pixel >> 8) & 0xff) + (pixel & 0xff)) / 3;

				pixel = pixels[iCurrSrc + 3];
				avg += (((pixel >> 16) & 0xff) + ((pixel >> 8) & 0xff) + (pixel & 0xff)) / 3;

				pixel = pixels[iCurrSrc + 4];
				avg += (((pixel >> 16) & 0xff) + ((pixel >> 8) & 0xff) + (pixel & 0xff)) / 3;

				pixel = pixels[iCurrSrc + 5];
				avg += (((pixel >> 16) & 0xff) + ((pixel >> 8) & 0xff) + (pixel & 0xff)) / 3;

				avg /= 6;

				pixel = pixels[iCurrSrc + 1];
				int avg2 = ((pixel >> 16) & 0xff) + ((pixel >> 8) & 0xff) + (pixel & 0xff);
				avg2 /= 3;

				pixel = pixels[iCurrSrc + 1 + 1];
				avg2 += (((pixel >> 16) & 0xff) + ((pixel >> 8) & 0xff) + (pixel & 0xff)) / 3;

				pixel = pixels[iCurrSrc + 1 + 2];
				avg2 += (((pixel >> 16) & 0xff) + ((pixel >> 8) & 0xff) + (pixel & 0xff)) / 3;

				pixel = pixels[iCurrSrc + 1 + 3];
				avg2 += (((pixel >> 16) & 0xff) + ((pixel >> 8) & 0xff) + (pixel & 0xff)) / 3;

				pixel = pixels[iCurrSrc + 1 + 4];
				avg2 += (((pixel >> 16) & 0xff) + ((pixel >> 8) & 0xff) + (pixel & 0xff)) / 3;

				pixel = pixels[iCurrSrc + 1 + 5];
				avg2 += (((pixel >> 16) & 0xff) + ((pixel >> 8) & 0xff) + (pixel & 0xff)) / 3;

				avg2 /= 6;

				avg = (avg + avg2)/2;
			} else if (iStride == 7) {
				int pixel = pixels[iCurrSrc];
				avg = ((pixel >> 16) & 0xff) + ((pixel >> 8) & 0xff) + (pixel & 0xff);
				avg /= 3;

				pixel = pixels[iCurrSrc + 1];
				avg += (((pixel >> 16) & 0xff) + ((pixel >> 8) & 0xff) + (pixel & 0xff)) / 3;

				pixel = pixels[iCurrSrc + 2];
				avg += (((pixel >> 16) & 0xff) + ((pixel >> 8) & 0xff) + (pixel & 0xff)) / 3;

				pixel = pixels[iCurrSrc + 3];
				avg += (((pixel >> 16) & 0xff) + ((pixel >> 8) & 0xff) + (pixel & 0xff)) / 3;

				pixel = pixels[iCurrSrc + 4];
				avg += (((pixel >> 16) & 0xff) + ((pixel >> 8) & 0xff) + (pixel & 0xff)) / 3;

				pixel = pixels[iCurrSrc + 5];
				avg += (((pixel >> 16) & 0xff) + ((pixel >> 8) & 0xff) + (pixel & 0xff)) / 3;

				pixel = pixels[iCurrSrc + 6];
				avg += (((pixel >> 16) & 0xff) + ((pixel >> 8) & 0xff) + (pixel & 0xff)) / 3;

				avg /= 7;

				pixel = pixels[iCurrSrc + 1];
				int avg2 = ((pixel >> 16) & 0xff) + ((pixel >> 8) & 0xff) + (pixel & 0xff);
				avg2 /= 3;

				pixel = pixels[iCurrSrc + 1 + 1];
				avg2 += (((pixel >> 16) & 0xff) + ((pixel >> 8) & 0xff) + (pixel & 0xff)) / 3;

				pixel = pixels[iCurrSrc + 1 + 2];
				avg2 += (((pixel >> 16) & 0xff) + ((pixel >> 8) & 0xff) + (pixel & 0xff)) / 3;

				pixel = pixels[iCurrSrc + 1 + 3];
				avg2 += (((pixel >> 16) & 0xff) + ((pixel >> 8) & 0xff) + (pixel & 0xff)) / 3;

				pixel = pixels[iCurrSrc + 1 + 4];
				avg2 += (((pixel >> 16) & 0xff) + ((pixel >> 8) & 0xff) + (pixel & 0xff)) / 3;

				pixel = pixels[iCurrSrc + 1 + 5];
				avg2 += (((pixel >> 16) & 0xff) + ((pixel >> 8) & 0xff) + (pixel & 0xff)) / 3;

				pixel = pixels[iCurrSrc + 1 + 6];
				avg2 += (((pixel >> 16) & 0xff) + ((pixel >> 8) & 0xff) + (pixel & 0xff)) / 3;

				avg2 /= 7;

				avg = (avg + avg2)/2;
			} else {
				int pixel = pixels[iCurrSrc];
				avg = ((pixel >> 16) & 0xff) + ((pixel >> 8) & 0xff) + (pixel & 0xff);
				avg /= 3;

				pixel = pixels[iCurrSrc + 1];
				avg += (((pixel >> 16) & 0xff) + ((pixel >> 8) & 0xff) + (pixel & 0xff)) / 3;

				pixel = pixels[iCurrSrc + 2];
				avg += (((pixel >> 16) & 0xff) + ((pixel >> 8) & 0xff) + (pixel & 0xff)) / 3;

				pixel = pixels[iCurrSrc + 3];
				avg += (((pixel >> 16) & 0xff) + ((pixel >> 8) & 0xff) + (pixel & 0xff)) / 3;

				pixel = pixels[iCurrSrc + 4];
				avg += (((pixel >> 16) & 0xff) + ((pixel >> 8) & 0xff) + (pixel & 0xff)) / 3;

				pixel = pixels[iCurrSrc + 5];
				avg += (((pixel >> 16) & 0xff) + ((pixel >> 8) & 0xff) + (pixel & 0xff)) / 3;

				pixel = pixels[iCurrSrc + 6];
				avg += (((pixel >> 16) & 0xff) + ((pixel >> 8) & 0xff) + (pixel & 0xff)) / 3;

				pixel = pixels[iCurrSrc + 7];
				avg += (((pixel >> 16) & 0xff) + ((pixel >> 8) & 0xff) + (pixel & 0xff)) / 3;

				avg /= 8;

				pixel = pixels[iCurrSrc + 1];
				int avg2 = ((pixel >> 16) & 0xff) + ((pixel >> 8) & 0xff) + (pixel & 0xff);
				avg2 /= 3;

				pixel = pixels[iCurrSrc + 1 + 1];
				avg2 += (((pixel >> 16) & 0xff) + ((pixel >> 8) & 0xff) + (pixel & 0xff)) / 3;

				pixel = pixels[iCurrSrc + 1 + 2];
				avg2 += (((pixel >> 16) & 0xff) + ((pixel >> 8) & 0xff) + (pixel & 0xff)) / 3;

				pixel = pixels[iCurrSrc + 1 + 3];
				avg2 += (((pixel >> 16) & 0xff) + ((pixel >> 8) & 0xff) + (pixel & 0xff)) / 3;

				pixel = pixels[iCurrSrc + 1 + 4];
				avg2 += (((pixel >> 16) & 0xff) + ((pixel >> 8) & 0xff) + (pixel & 0xff)) / 3;

				pixel = pixels[iCurrSrc + 1 + 5];
				avg2 += (((pixel >> 16) & 0xff) + ((pixel >> 8) & 0xff) + (pixel & 0xff)) / 3;

				pixel = pixels[iCurrSrc + 1 + 6];
				avg2 += (((pixel >> 16) & 0xff) + ((pixel >> 8) & 0xff) + (pixel & 0xff)) / 3;

				pixel = pixels[iCurrSrc + 1 + 7];
				avg2 += (((pixel >> 16) & 0xff) + ((pixel >> 8) & 0xff) + (pixel & 0xff)) / 3;

				avg2 /= 8;

				avg = (avg + avg2)/2;
			}
			// Every output also feeds the brightness sum and count that fillEdgeSoftProbs turns
			// into the frame mean.
			pixelsBw[iCurrDest] = (int)avg;
			_iBoundAvg += avg;
			_iBoundCount++;

			iCurrSrc += iStride*2;
			iCurrDest++;
		}
	}

	/**
	 * Converts one row buffer to gray values in place. stride is frame pixels per output; avg is
	 * the mean over stride pixels of row y, avg2 the mean over the same x range of row y + 1 read
	 * from offset iPixelsCount, and the output is their mean. Outputs stay below index width, so
	 * the second-row half is never overwritten, and each output index is at or below its group's
	 * start.
	 */
	void fillTempWithAverageBwAnd2TBPixels(int[] pixels, int iPixelsCount, int[] pixelsBw, int iPixelsBwCount) {
		int iStride = iPixelsCount / iPixelsBwCount;
		int iCurrSrc = 0;
		int iCurrDest = 0;
		// Example: width 640 reduced to 80 gives stride 8 and 80 outputs, each covering 8 pixels
		// of two rows.
		while (iCurrSrc + iStride - 1 < iPixelsCount) {
			int avg;
			if (iStride == 1) {
				int pixel = pixels[iCurrSrc];
				avg = ((pixel >> 16) & 0xff) + ((pixel >> 8) & 0xff) + (pixel & 0xff);
				avg /= 3;
				
				pixel = pixels[iPixelsCount + iCurrSrc];
				int avg2 = ((pixel >> 16) & 0xff) + ((pixel >> 8) & 0xff) + (pixel & 0xff);
				avg2 /= 3;
				
				avg = (avg + avg2)/2;
			} else if (iStride == 2) {
				int pixel = pixels[iCurrSrc];
				avg = ((pixel >> 16) & 0xff) + ((pixel >> 8) & 0xff) + (pixel & 0xff);
				avg /= 3;

				pixel = pixels[iCurrSrc + 1];
				avg += (((pixel >> 16) & 0xff) + ((pixel >> 8) & 0xff) + (pixel & 0xff)) / 3;

				avg /= 2;
				
				pixel = pixels[iPixelsCount + iCurrSrc];
				int avg2 = ((pixel >> 16) & 0xff) + ((pixel >> 8) & 0xff) + (pixel & 0xff);
				avg2 /= 3;

				pixel = pixels[iPixelsCount + iCurrSrc + 1];
				avg2 += (((pixel >> 16) & 0xff) + ((pixel >> 8) & 0xff) + (pixel & 0xff)) / 3;

				avg2 /= 2;

				avg = (avg + avg2)/2;
			} else if (iStride == 3) {
				int pixel = pixels[iCurrSrc];
				avg = ((pixel >> 16) & 0xff) + ((pixel >> 8) & 0xff) + (pixel & 0xff);
				avg /= 3;

				pixel = pixels[iCurrSrc + 1];
				avg += (((pixel >> 16) & 0xff) + ((pixel >> 8) & 0xff) + (pixel & 0xff)) / 3;

				pixel = pixels[iCurrSrc + 2];
				avg += (((pixel >> 16) & 0xff) + ((pixel >> 8) & 0xff) + (pixel & 0xff)) / 3;

				avg /= 3;
				
				pixel = pixels[iPixelsCount + iCurrSrc];
				int avg2 = ((pixel >> 16) & 0xff) + ((pixel >> 8) & 0xff) + (pixel & 0xff);
				avg2 /= 3;

				pixel = pixels[iPixelsCount + iCurrSrc + 1];
				avg2 += (((pixel >> 16) & 0xff) + ((pixel >> 8) & 0xff) + (pixel & 0xff)) / 3;

				pixel = pixels[iPixelsCount + iCurrSrc + 2];
				avg2 += (((pixel >> 16) & 0xff) + ((pixel >> 8) & 0xff) + (pixel & 0xff)) / 3;

				avg2 /= 3;

				avg = (avg + avg2)/2;
			} else if (iStride == 4) {
				int pixel = pixels[iCurrSrc];
				avg = ((pixel >> 16) & 0xff) + ((pixel >> 8) & 0xff) + (pixel & 0xff);
				avg /= 3;

				pixel = pixels[iCurrSrc + 1];
				avg += (((pixel >> 16) & 0xff) + ((pixel >> 8) & 0xff) + (pixel & 0xff)) / 3;

				pixel = pixels[iCurrSrc + 2];
				avg += (((pixel >> 16) & 0xff) + ((pixel >> 8) & 0xff) + (pixel & 0xff)) / 3;

				pixel = pixels[iCurrSrc + 3];
				avg += (((pixel >> 16) & 0xff) + ((pixel >> 8) & 0xff) + (pixel & 0xff)) / 3;

				avg /= 4;

				pixel = pixels[iPixelsCount + iCurrSrc];
				int avg2 = ((pixel >> 16) & 0xff) + ((pixel >> 8) & 0xff) + (pixel & 0xff);
				avg2 /= 3;

				pixel = pixels[iPixelsCount + iCurrSrc + 1];
				avg2 += (((pixel >> 16) & 0xff) + ((pixel >> 8) & 0xff) + (pixel & 0xff)) / 3;

				pixel = pixels[iPixelsCount + iCurrSrc + 2];
				avg2 += (((pixel >> 16) & 0xff) + ((pixel >> 8) & 0xff) + (pixel & 0xff)) / 3;

				pixel = pixels[iPixelsCount + iCurrSrc + 3];
				avg2 += (((pixel >> 16) & 0xff) + ((pixel >> 8) & 0xff) + (pixel & 0xff)) / 3;

				avg2 /= 4;

				avg = (avg + avg2)/2;
			} else if (iStride == 5) {
				int pixel = pixels[iCurrSrc];
				avg = ((pixel >> 16) & 0xff) + ((pixel >> 8) & 0xff) + (pixel & 0xff);
				avg /= 3;

				pixel = pixels[iCurrSrc + 1];
				avg += (((pixel >> 16) & 0xff) + ((pixel >> 8) & 0xff) + (pixel & 0xff)) / 3;

				pixel = pixels[iCurrSrc + 2];
				avg += (((pixel >> 16) & 0xff) + ((pixel >> 8) & 0xff) + (pixel & 0xff)) / 3;

				pixel = pixels[iCurrSrc + 3];
				avg += (((pixel >> 16) & 0xff) + ((pixel >> 8) & 0xff) + (pixel & 0xff)) / 3;

				pixel = pixels[iCurrSrc + 4];
				avg += (((pixel >> 16) & 0xff) + ((pixel >> 8) & 0xff) + (pixel & 0xff)) / 3;

				avg /= 5;

				pixel = pixels[iPixelsCount + iCurrSrc];
				int avg2 = ((pixel >> 16) & 0xff) + ((pixel >> 8) & 0xff) + (pixel & 0xff);
				avg2 /= 3;

				pixel = pixels[iPixelsCount + iCurrSrc + 1];
				avg2 += (((pixel >> 16) & 0xff) + ((pixel >> 8) & 0xff) + (pixel & 0xff)) / 3;

				pixel = pixels[iPixelsCount + iCurrSrc + 2];
				avg2 += (((pixel >> 16) & 0xff) + ((pixel >> 8) & 0xff) + (pixel & 0xff)) / 3;

				pixel = pixels[iPixelsCount + iCurrSrc + 3];
				avg2 += (((pixel >> 16) & 0xff) + ((pixel >> 8) & 0xff) + (pixel & 0xff)) / 3;

				pixel = pixels[iPixelsCount + iCurrSrc + 4];
				avg2 += (((pixel >> 16) & 0xff) + ((pixel >> 8) & 0xff) + (pixel & 0xff)) / 3;

				avg2 /= 5;

				avg = (avg + avg2)/2;
			} else if (iStride == 6) {
				int pixel = pixels[iCurrSrc];
				avg = ((pixel >> 16) & 0xff) + ((pixel >> 8) & 0xff) + (pixel & 0xff);
				avg /= 3;

				pixel = pixels[iCurrSrc + 1];
				avg += (((pixel >> 16) & 0xff) + ((pixel >> 8) & 0xff) + (pixel & 0xff)) / 3;

				pixel = pixels[iCurrSrc + 2];
				avg += (((pixel >> 16) & 0xff) + ((pixel >> 8) & 0xff) + (pixel & 0xff)) / 3;

				pixel = pixels[iCurrSrc + 3];
				avg += (((pixel >> 16) & 0xff) + ((pixel >> 8) & 0xff) + (pixel & 0xff)) / 3;

				pixel = pixels[iCurrSrc + 4];
				avg += (((pixel >> 16) & 0xff) + ((pixel >> 8) & 0xff) + (pixel & 0xff)) / 3;

				pixel = pixels[iCurrSrc + 5];
				avg += (((pixel >> 16) & 0xff) + ((pixel >> 8) & 0xff) + (pixel & 0xff)) / 3;

				avg /= 6;

				pixel = pixels[iPixelsCount + iCurrSrc];
				int avg2 = ((pixel >> 16) & 0xff) + ((pixel >> 8) & 0xff) + (pixel & 0xff);
				avg2 /= 3;

				pixel = pixels[iPixelsCount + iCurrSrc + 1];
				avg2 += (((pixel >> 16) & 0xff) + ((pixel >> 8) & 0xff) + (pixel & 0xff)) / 3;

				pixel = pixels[iPixelsCount + iCurrSrc + 2];
				avg2 += (((pixel >> 16) & 0xff) + ((pixel >> 8) & 0xff) + (pixel & 0xff)) / 3;

				pixel = pixels[iPixelsCount + iCurrSrc + 3];
				avg2 += (((pixel >> 16) & 0xff) + ((pixel >> 8) & 0xff) + (pixel & 0xff)) / 3;

				pixel = pixels[iPixelsCount + iCurrSrc + 4];
				avg2 += (((pixel >> 16) & 0xff) + ((pixel >> 8) & 0xff) + (pixel & 0xff)) / 3;

				pixel = pixels[iPixelsCount + iCurrSrc + 5];
				avg2 += (((pixel >> 16) & 0xff) + ((pixel >> 8) & 0xff) + (pixel & 0xff)) / 3;

				avg2 /= 6;

				avg = (avg + avg2)/2;
			} else if (iStride == 7) {
				int pixel = pixels[iCurrSrc];
				avg = ((pixel >> 16) & 0xff) + ((pixel >> 8) & 0xff) + (pixel & 0xff);
				avg /= 3;

				pixel = pixels[iCurrSrc + 1];
				avg += (((pixel >> 16) & 0xff) + ((pixel >> 8) & 0xff) + (pixel & 0xff)) / 3;

				pixel = pixels[iCurrSrc + 2];
				avg += (((pixel >> 16) & 0xff) + ((pixel >> 8) & 0xff) + (pixel & 0xff)) / 3;

				pixel = pixels[iCurrSrc + 3];
				avg += (((pixel >> 16) & 0xff) + ((pixel >> 8) & 0xff) + (pixel & 0xff)) / 3;

				pixel = pixels[iCurrSrc + 4];
				avg += (((pixel >> 16) & 0xff) + ((pixel >> 8) & 0xff) + (pixel & 0xff)) / 3;

				pixel = pixels[iCurrSrc + 5];
				avg += (((pixel >> 16) & 0xff) + ((pixel >> 8) & 0xff) + (pixel & 0xff)) / 3;

				pixel = pixels[iCurrSrc + 6];
				avg += (((pixel >> 16) & 0xff) + ((pixel >> 8) & 0xff) + (pixel & 0xff)) / 3;

				avg /= 7;

				pixel = pixels[iPixelsCount + iCurrSrc];
				int avg2 = ((pixel >> 16) & 0xff) + ((pixel >> 8) & 0xff) + (pixel & 0xff);
				avg2 /= 3;

				pixel = pixels[iPixelsCount + iCurrSrc + 1];
				avg2 += (((pixel >> 16) & 0xff) + ((pixel >> 8) & 0xff) + (pixel & 0xff)) / 3;

				pixel = pixels[iPixelsCount + iCurrSrc + 2];
				avg2 += (((pixel >> 16) & 0xff) + ((pixel >> 8) & 0xff) + (pixel & 0xff)) / 3;

				pixel = pixels[iPixelsCount + iCurrSrc + 3];
				avg2 += (((pixel >> 16) & 0xff) + ((pixel >> 8) & 0xff) + (pixel & 0xff)) / 3;

				pixel = pixels[iPixelsCount + iCurrSrc + 4];
				avg2 += (((pixel >> 16) & 0xff) + ((pixel >> 8) & 0xff) + (pixel & 0xff)) / 3;

				pixel = pixels[iPixelsCount + iCurrSrc + 5];
				avg2 += (((pixel >> 16) & 0xff) + ((pixel >> 8) & 0xff) + (pixel & 0xff)) / 3;

				pixel = pixels[iPixelsCount + iCurrSrc + 6];
				avg2 += (((pixel >> 16) & 0xff) + ((pixel >> 8) & 0xff) + (pixel & 0xff)) / 3;

				avg2 /= 7;

				avg = (avg + avg2)/2;
			} else {
				int pixel = pixels[iCurrSrc];
				avg = ((pixel >> 16) & 0xff) + ((pixel >> 8) & 0xff) + (pixel & 0xff);
				avg /= 3;

				pixel = pixels[iCurrSrc + 1];
				avg += (((pixel >> 16) & 0xff) + ((pixel >> 8) & 0xff) + (pixel & 0xff)) / 3;

				pixel = pixels[iCurrSrc + 2];
				avg += (((pixel >> 16) & 0xff) + ((pixel >> 8) & 0xff) + (pixel & 0xff)) / 3;

				pixel = pixels[iCurrSrc + 3];
				avg += (((pixel >> 16) & 0xff) + ((pixel >> 8) & 0xff) + (pixel & 0xff)) / 3;

				pixel = pixels[iCurrSrc + 4];
				avg += (((pixel >> 16) & 0xff) + ((pixel >> 8) & 0xff) + (pixel & 0xff)) / 3;

				pixel = pixels[iCurrSrc + 5];
				avg += (((pixel >> 16) & 0xff) + ((pixel >> 8) & 0xff) + (pixel & 0xff)) / 3;

				pixel = pixels[iCurrSrc + 6];
				avg += (((pixel >> 16) & 0xff) + ((pixel >> 8) & 0xff) + (pixel & 0xff)) / 3;

				pixel = pixels[iCurrSrc + 7];
				avg += (((pixel >> 16) & 0xff) + ((pixel >> 8) & 0xff) + (pixel & 0xff)) / 3;

				avg /= 8;

				pixel = pixels[iPixelsCount + iCurrSrc];
				int avg2 = ((pixel >> 16) & 0xff) + ((pixel >> 8) & 0xff) + (pixel & 0xff);
				avg2 /= 3;

				pixel = pixels[iPixelsCount + iCurrSrc + 1];
				avg2 += (((pixel >> 16) & 0xff) + ((pixel >> 8) & 0xff) + (pixel & 0xff)) / 3;

				pixel = pixels[iPixelsCount + iCurrSrc + 2];
				avg2 += (((pixel >> 16) & 0xff) + ((pixel >> 8) & 0xff) + (pixel & 0xff)) / 3;

				pixel = pixels[iPixelsCount + iCurrSrc + 3];
				avg2 += (((pixel >> 16) & 0xff) + ((pixel >> 8) & 0xff) + (pixel & 0xff)) / 3;

				pixel = pixels[iPixelsCount + iCurrSrc + 4];
				avg2 += (((pixel >> 16) & 0xff) + ((pixel >> 8) & 0xff) + (pixel & 0xff)) / 3;

				pixel = pixels[iPixelsCount + iCurrSrc + 5];
				avg2 += (((pixel >> 16) & 0xff) + ((pixel >> 8) & 0xff) + (pixel & 0xff)) / 3;

				pixel = pixels[iPixelsCount + iCurrSrc + 6];
				avg2 += (((pixel >> 16) & 0xff) + ((pixel >> 8) & 0xff) + (pixel & 0xff)) / 3;

				pixel = pixels[iPixelsCount + iCurrSrc + 7];
				avg2 += (((pixel >> 16) & 0xff) + ((pixel >> 8) & 0xff) + (pixel & 0xff)) / 3;

				avg2 /= 8;

				avg = (avg + avg2)/2;
			}
			pixelsBw[iCurrDest] = (int)avg;
			_iBoundAvg += avg;
			_iBoundCount++;

			iCurrSrc += iStride;
			iCurrDest++;
		}
	}

	/**
	 * Advances the edge and soft histories of one line by one frame. For each sample from index 1
	 * it takes the absolute difference to the sample before it, shifts both 64-bit histories left
	 * by one and puts the new edge and soft bits into bit 0, dropping the oldest frame. Index 0
	 * has no previous sample, so its histories are never updated and stay zero.
	 */
	void fillEdgeSoftProb(int[] pixelsBw, int iPixelCount, long[] edgeProb, long[] softProb) {
		// A line of fewer than 3 samples gets no history update; only its last gray value is
		// zeroed.
		if (iPixelCount < 3) {
			pixelsBw[iPixelCount - 1] = 0;
			return;
		}
		// With the defaults this gives edge 89 with keep level 44, and soft 12 with keep level 24;
		// a step from 100 to 200 is a new edge, while a step of 60 keeps an existing edge only
		// under the conditions below.
		int iDiffEdge = (int)(255 * _fThresholdPercentageEdge);
		int iDiffEdgeReset = iDiffEdge/2;
		int iDiffSoft = (int)(255 * _fThresholdPercentageSoft);
		int iDiffSoftReset = iDiffSoft*2;
		int iPrev = pixelsBw[0];
		for (int i = 1; i < iPixelCount; i++) {
			//get the value of the current pixel, and its diff + state (if it had previously been "edged" or not)
			int iCurr = pixelsBw[i];
			int iDiff;
			if (iCurr > iPrev)
				iDiff = iCurr - iPrev;
			else
				iDiff = iPrev - iCurr;
			boolean bSetEdge = false;
			// probEdge still holds the history up to the previous frame; the neighbour at i - 1
			// has already been shifted in this loop, so its bit 0 is the current frame, while the
			// neighbour at i + 1 lacks the current bit, which is added below from its own
			// difference.
			long probEdge = edgeProb[i];
			//compare the current diff, with the threshold: if above, we set the edge bit, and we save it back
			if (iDiff > iDiffEdge) {
				bSetEdge = true;
			} else {
				//also, if the current diff is above a reset threshold, and this pixel was flagged as "edge" in each of the last 8 frames, we keep it as edge
				if (iDiff > iDiffEdgeReset && (probEdge & 0xFF) == 0xFF) {
					//get the previous and next edge state
					long probEdgePrev = (edgeProb[i-1] & 0xFF);
					// The keep test accepts the edge only if both neighbours' last 8 frames are
					// uniform, all set or all clear: 0xFF and 0x00 pass, 0xF0 fails. At the last
					// sample there is no next value, so its history and value count as 0 and the
					// new bit comes from the current value alone; with defaults the edge is then
					// kept only when that value is at most 44.
					long probEdgeNext;
					if (i < iPixelCount-1)
						probEdgeNext = edgeProb[i+1];
					else
						probEdgeNext = 0;
					int iNext;
					if (i < iPixelCount-1)
						iNext = pixelsBw[i+1];
					else
						iNext = 0;
					//calc the diff to the next pixel
					int iNextDiff;
					if (iNext > iCurr)
						iNextDiff = iNext - iCurr;
					else
						iNextDiff = iCurr - iNext;
					//add the next pixel's current state
					probEdgeNext = ((probEdgeNext << 1) | (iNextDiff > iDiffEdgeReset ? 1 : 0)) & 0xFF;
					//if there is a transition, we dismiss it as noise
					if ((probEdgePrev == 0xFF || probEdgePrev == 0) && (probEdgeNext == 0xFF || probEdgeNext == 0))
						bSetEdge = true;
				}
			}
			// The shift drops the bit from 64 frames ago off the top of the long, so each history
			// always covers the latest 64 passes.
			if (bSetEdge) {
				probEdge = ((probEdge << 1) | 1);
				edgeProb[i] = probEdge;
			} else {
				probEdge = probEdge << 1;
				edgeProb[i] = probEdge;
			}
			
			//do the same for soft
			boolean bSetSoft = false;
			long probSoft = softProb[i];
			// Mirror of the edge case: a small difference sets the bit, and a difference under
			// twice the soft threshold keeps a value that was soft in each of the last 8 frames,
			// subject to the same neighbour test.
			if (iDiff < iDiffSoft) {
				bSetSoft = true;
			} else {
				if (iDiff < iDiffSoftReset && (probSoft & 0xFF) == 0xFF) {
					//get the previous and next soft state
					long probSoftPrev = (softProb[i-1] & 0xFF);
					long probSoftNext;
					if (i < iPixelCount-1)
						probSoftNext = softProb[i+1];
					else
						probSoftNext = 0;
					int iNext;
					if (i < iPixelCount-1)
						iNext = pixelsBw[i+1];
					else
						iNext = 0;
					//calc the diff to the next pixel
					int iNextDiff;
					if (iNext > iCurr)
						iNextDiff = iNext - iCurr;
					else
						iNextDiff = iCurr - iNext;
					//add the next pixel's current state
					probSoftNext = ((probSoftNext << 1) | (iNextDiff < iDiffSoftReset ? 1 : 0)) & 0xFF;
					//if there is a transition, we dismiss it as noise
					if ((probSoftPrev == 0xFF || probSoftPrev == 0) && (probSoftNext == 0xFF || probSoftNext == 0))
						bSetSoft = true;
				}
			}
			if (bSetSoft) {
				probSoft = ((probSoft << 1) | 1);
				softProb[i] = probSoft;
			} else {
				probSoft = probSoft << 1;
				softProb[i] = probSoft;
			}

			// The next sample's difference is taken against this frame's gray value, not against
			// any history.
			iPrev = iCurr;
		}
	}

	/**
	 * Runs the per-frame preprocessing on the queued strips: chooses the reduced line length,
	 * downsamples every column and row buffer to gray in place, then advances each line's
	 * histories. It also moves the brightness mean into the previous slot and recomputes it from
	 * all gray samples. It must follow fillPixelsToProcessingQueue and precede detectMotion, which
	 * reads the histories and lengths set here.
	 */
	void fillEdgeSoftProbs() {
		//compute the number of pixels to sample down to, for BW pre-processing
		float fWidth = _pixelProcessingWidth;
		float fHeight = _pixelProcessingHeight;
		while (fWidth > MAX_MD_PIXEL_RESOLUTION || fHeight > MAX_MD_PIXEL_RESOLUTION) {
			fWidth /= 2;
			fHeight /= 2;
		}
		int iWidth = (int)fWidth;
		int iHeight = (int)fHeight;
		_iLastLeftToRightLength = iHeight;
		_iLastTopToBottomLength = iWidth;

		//if needed, allocate space for the processing
		if (_iLastEdgeProbLeftToRight == null) {
			_iLastEdgeProbLeftToRight = new long[EDGE_COUNT_LEFT_TO_RIGHT][MAX_MD_PIXEL_RESOLUTION];
			_iLastEdgeProbTopToBottom = new long[EDGE_COUNT_TOP_TO_BOTTOM][MAX_MD_PIXEL_RESOLUTION];
			_iLastSoftProbLeftToRight = new long[EDGE_COUNT_LEFT_TO_RIGHT][MAX_MD_PIXEL_RESOLUTION];
			_iLastSoftProbTopToBottom = new long[EDGE_COUNT_TOP_TO_BOTTOM][MAX_MD_PIXEL_RESOLUTION];
			for (int i = 1; i < EDGE_COUNT_LEFT_TO_RIGHT; i++) {
				Arrays.fill(_iLastEdgeProbLeftToRight[i], 1, MAX_MD_PIXEL_RESOLUTION, 0);
				Arrays.fill(_iLastSoftProbLeftToRight[i], 1, MAX_MD_PIXEL_RESOLUTION, 0);
			}
			for (int i = 1; i < EDGE_COUNT_TOP_TO_BOTTOM; i++) {
				Arrays.fill(_iLastEdgeProbTopToBottom[i], 1, MAX_MD_PIXEL_RESOLUTION, 0);
				Arrays.fill(_iLastSoftProbTopToBottom[i], 1, MAX_MD_PIXEL_RESOLUTION, 0);
			}
			_iLastHitBitsLeftToRight = new int[EDGE_COUNT_LEFT_TO_RIGHT][MAX_MD_PIXEL_RESOLUTION];
			_iLastHitBitsTopToBottom = new int[EDGE_COUNT_TOP_TO_BOTTOM][MAX_MD_PIXEL_RESOLUTION];
			_iClusterMatrix = new int[EDGE_COUNT_LEFT_TO_RIGHT * EDGE_COUNT_TOP_TO_BOTTOM];
		}

		// The previous mean is saved before the sums restart, so detectMotion can compare
		// consecutive frames; the downsampling helpers below add every gray value to these sums.
		_iBoundAvgPrev = _iBoundAvg;
		_iBoundAvg = 0;
		_iBoundCount = 0;
		
		//for each edge to process, gather pixels, gather the edge probability
		for (int i = 0; i < EDGE_COUNT_LEFT_TO_RIGHT; i++) {
			// Input and output are the same buffer; the helper's order of reads and writes keeps
			// unread source entries intact.
			fillTempWithAverageBwAnd2LRPixels(_pixelProcessingLeftToRight[i], _pixelProcessingHeight, _pixelProcessingLeftToRight[i], _iLastLeftToRightLength);  //stores output in [0 .. iLength)
			// Debug view: each frame row along the sampled column is painted with the gray value
			// of output y / stride, showing the downsampled line at full height.
			if (_debugEnabled) {
				float fIncr = _pixelProcessingWidth / (EDGE_COUNT_LEFT_TO_RIGHT + 1f);
				int iX = (int)(i * fIncr + fIncr);
				
				int iStride = _pixelProcessingHeight / iHeight;
				int iY = 0;
				while (iY + iStride - 1 < _pixelProcessingHeight) {
					int pixel = _pixelProcessingLeftToRight[i][iY / iStride];
					pixel = 0xff000000 | (pixel << 16) | (pixel << 8) | pixel;
					_debugBitmap.setPixel(iX, iY, pixel);
					iY++;
				}
			}
		}
		for (int i = 0; i < EDGE_COUNT_TOP_TO_BOTTOM; i++) {
			fillTempWithAverageBwAnd2TBPixels(_pixelProcessingTopToBottom[i], _pixelProcessingWidth, _pixelProcessingTopToBottom[i], _iLastTopToBottomLength);  //stores output in [0 .. iLength)
			if (_debugEnabled) {
				float fIncr = _pixelProcessingHeight / (EDGE_COUNT_TOP_TO_BOTTOM + 1f);
				int iY = (int)(i * fIncr + fIncr);
				
				int iStride = _pixelProcessingWidth / iWidth;
				int iX = 0;
				while (iX + iStride - 1 < _pixelProcessingWidth) {
					int pixel = _pixelProcessingTopToBottom[i][iX / iStride];
					pixel = 0xff000000 | (pixel << 16) | (pixel << 8) | pixel;
					_debugBitmap.setPixel(iX, iY, pixel);
					iX++;
				}
			}
		}
		
		// Histories are updated only after every line is downsampled, since fillEdgeSoftProb reads
		// the gray values written above.
		for (int i = 0; i < EDGE_COUNT_LEFT_TO_RIGHT; i++) {
			fillEdgeSoftProb(_pixelProcessingLeftToRight[i], _iLastLeftToRightLength, _iLastEdgeProbLeftToRight[i], _iLastSoftProbLeftToRight[i]);
			if (_debugEnabled) {
				float fIncr = _pixelProcessingWidth / (EDGE_COUNT_LEFT_TO_RIGHT + 1f);
				int iX = (int)(i * fIncr + fIncr);
				
				int iStride = _pixelProcessingHeight / iHeight;
				int iY = 0;
				while (iY + iStride - 1 < _pixelProcessingHeight) {
					// Debug colours for the current frame's bit: green for edge, blue for soft,
					// cyan when both.
					boolean bEdge = (_iLastEdgeProbLeftToRight[i][iY / iStride] & 1L) > 0 ? true : false;
					boolean bSoft = (_iLastSoftProbLeftToRight[i][iY / iStride] & 1L) > 0 ? true : false;
					if (bEdge | bSoft) {
						int color = 0xFF000000;
						if (bEdge) color |= 0x0000FF00;
						if (bSoft) color |= 0x000000FF;
						_debugBitmap.setPixel(iX, iY, color);
					}
					iY++;
				}
			}
		}
		for (int i = 0; i < EDGE_COUNT_TOP_TO_BOTTOM; i++) {
			fillEdgeSoftProb(_pixelProcessingTopToBottom[i], _iLastTopToBottomLength, _iLastEdgeProbTopToBottom[i], _iLastSoftProbTopToBottom[i]);
			if (_debugEnabled) {
				float fIncr = _pixelProcessingHeight / (EDGE_COUNT_TOP_TO_BOTTOM + 1f);
				int iY = (int)(i * fIncr + fIncr);
				
				int iStride = _pixelProcessingWidth / iWidth;
				int iX = 0;
				while (iX + iStride - 1 < _pixelProcessingWidth) {
					boolean bEdge = (_iLastEdgeProbTopToBottom[i][iX / iStride] & 1L) > 0 ? true : false;
					boolean bSoft = (_iLastSoftProbTopToBottom[i][iX / iStride] & 1L) > 0 ? true : false;
					if (bEdge | bSoft) {
						int color = 0xFF000000;
						if (bEdge) color |= 0x0000FF00;
						if (bSoft) color |= 0x000000FF;
						_debugBitmap.setPixel(iX, iY, color);
					}
					iX++;
				}
			}
		}
		
		// Turns the sum into the mean gray level over all samples of all 48 lines; for 640 by 480,
		// 32 lines of 60 and 16 lines of 80 give 3200 values.
		_iBoundAvg /= _iBoundCount;
	}

	/**
	 * Returns the table entry directly; a value outside 0..255 throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public static int getSetBitCountForByte(int value) {
		int output = BIT_COUNT[value];
		return output;
	}

	/**
	 * Splits the int into four bytes, each masked to 0..255 so a negative value still gives valid
	 * indices, and sums their table entries.
	 */
	public static int getSetBitCountForInt(int value) {
		int iCount = BIT_COUNT[value & 0xFF];
		iCount += BIT_COUNT[(value >> 8) & 0xFF];
		iCount += BIT_COUNT[(value >> 16) & 0xFF];
		iCount += BIT_COUNT[(value >> 24) & 0xFF];
		return iCount;
	}

	/**
	 * Same for the eight bytes of a long; each shifted value is cast to int and masked, so only
	 * its low byte is used.
	 */
	public static int getSetBitCountForLong(long value) {
		int iCount = BIT_COUNT[((int) (value & 0xFF))];
		iCount += BIT_COUNT[((int)(value >> 8) & 0xFF)];
		iCount += BIT_COUNT[((int)(value >> 16) & 0xFF)];
		iCount += BIT_COUNT[((int)(value >> 24) & 0xFF)];
		iCount += BIT_COUNT[((int)(value >> 32) & 0xFF)];
		iCount += BIT_COUNT[((int)(value >> 40) & 0xFF)];
		iCount += BIT_COUNT[((int)(value >> 48) & 0xFF)];
		iCount += BIT_COUNT[((int)(value >> 56) & 0xFF)];
		return iCount;
	}

	/**
	 * Fraction of the 63 earlier frames whose bit is set in a history: bit 0, the current frame,
	 * is cleared and shifted out, and the unsigned shift leaves the top bit clear, so only bits
	 * 1..63 are counted; a history of 0xFFFFFFFFFFFFFFFE gives 63 / 63 = 1.0 and a history of 1
	 * gives 0.
	 */
	public float getProbHasEdgeSoft(long lProb) {
		int iUnwanted = 1;
		int iCount = MotionDetection.getSetBitCountForLong(((lProb >> iUnwanted) << iUnwanted) >>> iUnwanted);
		float output = (float)iCount / BUILD_PROBABILITIES_FRAMES;
		return output;
	}
	
	/**
	 * Turns one line's histories into hits for the current frame and returns their count. A change
	 * counts only on the first frame after 63 identical ones: an edge history of exactly ...FE
	 * (edge for 63 frames, gone now) or 1 (no edge for 63 frames, present now), or a soft history
	 * of ...FE. The pattern differs on the next frame, so each change gives a hit for one frame
	 * only. The first and last samples are skipped because the neighbour tests need both sides.
	 */
	int detectMotionRow(int[] hitBits, int iLength, long[] edgeProbs, long[] softProbs) {
		int iHits = 0;
		final int iEmitRawCountLength = iLength - 1;
		for (int i = 1; i < iEmitRawCountLength; i++) {
			boolean bSetEdge = false;
			boolean bSetSoft = false;
			long probEdge = edgeProbs[i];
			long probSoft = softProbs[i];
			//detect edges
			if (probEdge == 0xFFFFFFFFFFFFFFFEL) {
				//if there was a switch between edges, hit
				if (probSoft == 1 ) {
					// The edge vanished in the same frame the value became soft after 63 non-soft
					// frames, so the change is taken without checking neighbours.
					bSetEdge = true;
					iHits++;
				} else {
					//dismiss "pepper noise", eg. rapid switches between edge and non
					long iPreProbEdge = edgeProbs[i-1] & 0xFFFFFFFFFFFFFF00L;
					// Masking off the low 8 bits compares the neighbours over frames 8..63 only,
					// so their recent frames may differ; a neighbour whose older history is all
					// set or all clear passes, one that flickered between edge and no edge fails.
					long iPostProbEdge = edgeProbs[i+1] & 0xFFFFFFFFFFFFFF00L;
					if ((iPreProbEdge == 0xFFFFFFFFFFFFFF00L || iPreProbEdge == 0) && (iPostProbEdge == 0xFFFFFFFFFFFFFF00L || iPostProbEdge == 0)) {
						bSetEdge = true;
						iHits++;
					}
				}
			} else if (probEdge == 1) {
				//if there was a switch between edges, hit
				if (probSoft == 0xFFFFFFFFFFFFFFFEL ) {
					// Mirror case: an edge appeared where the value had been soft for 63 frames
					// and stopped being soft now.
					bSetEdge = true;
					iHits++;
				} else {
					//dismiss "pepper noise", eg. rapid switches between edge and non
					long iPreProbEdge = edgeProbs[i-1] & 0xFFFFFFFFFFFFFF00L;
					long iPostProbEdge = edgeProbs[i+1] & 0xFFFFFFFFFFFFFF00L;
					if ((iPreProbEdge == 0xFFFFFFFFFFFFFF00L || iPreProbEdge == 0) && (iPostProbEdge == 0xFFFFFFFFFFFFFF00L || iPostProbEdge == 0)) {
						bSetEdge = true;
						iHits++;
					}
				}
			}
			
			//detect soft
			if (!bSetEdge) {
				// A value soft for 63 frames that stopped now needs both neighbours soft
				// throughout frames 8..63, stricter than the edge test, which also accepts
				// neighbours that stayed without an edge.
				if (probSoft == 0xFFFFFFFFFFFFFFFEL) {
					//dismiss "pepper noise", eg. rapid switches between edge and non
					long iPreProbSoft = softProbs[i-1] & 0xFFFFFFFFFFFFFF00L;
					long iPostProbSoft = softProbs[i+1] & 0xFFFFFFFFFFFFFF00L;
					if (iPreProbSoft == 0xFFFFFFFFFFFFFF00L && iPostProbSoft == 0xFFFFFFFFFFFFFF00L) {
						bSetSoft = true;
						iHits++;
					}
				}
			}
			
			//mark hit bit
			int bits = (bSetEdge ? HIT_BIT_EDGE : 0) | (bSetSoft ? HIT_BIT_SOFT : 0);
			// Written for every inner index, clearing the previous frame's flags, so clusterHits
			// sees only this frame's hits.
			hitBits[i] = bits;
		}

		return iHits;
	}

	/**
	 * Adds iIncr to cell (iX, iY) of the 32 by 16 grid and to each of its up to eight neighbours
	 * inside the grid, and returns the largest value it produced. A corner hit at (0, 0) touches
	 * four cells, a border hit six, an interior hit nine; iX must be 0..31 and iY 0..15.
	 */
	int incrCluster(int iX, int iY, int iIncr) {
		boolean bOnLeftEdge = iX == 0;
		boolean bOnRightEdge = iX == EDGE_COUNT_LEFT_TO_RIGHT - 1;
		boolean bOnTopEdge = iY == 0;
		boolean bOnBottomEdge = iY == EDGE_COUNT_TOP_TO_BOTTOM - 1;
		int iMaxValue = 0;
		int iIndex = iY*EDGE_COUNT_LEFT_TO_RIGHT + iX;
		int iLast = _iClusterMatrix[iIndex];
		iLast += iIncr;
		_iClusterMatrix[iIndex] = iLast;
		if (iLast > iMaxValue) iMaxValue = iLast;
		if (!bOnLeftEdge) {
			iIndex = iY*EDGE_COUNT_LEFT_TO_RIGHT + iX - 1;
			iLast = _iClusterMatrix[iIndex] + iIncr;
			_iClusterMatrix[iIndex] = iLast;
			if (iLast > iMaxValue) iMaxValue = iLast;
			if (!bOnTopEdge) {
				iIndex = (iY - 1)*EDGE_COUNT_LEFT_TO_RIGHT + iX - 1;
				iLast = _iClusterMatrix[iIndex] + iIncr;
				_iClusterMatrix[iIndex] = iLast;
				if (iLast > iMaxValue) iMaxValue = iLast;
			}
			if (!bOnBottomEdge) {
				iIndex = (iY + 1)*EDGE_COUNT_LEFT_TO_RIGHT + iX - 1;
				iLast = _iClusterMatrix[iIndex] + iIncr;
				_iClusterMatrix[iIndex] = iLast;
				if (iLast > iMaxValue) iMaxValue = iLast;
			}
		}
		if (!bOnRightEdge) {
			iIndex = iY*EDGE_COUNT_LEFT_TO_RIGHT + iX + 1;
			iLast = _iClusterMatrix[iIndex] + iIncr;
			_iClusterMatrix[iIndex] = iLast;
			if (iLast > iMaxValue) iMaxValue = iLast;
			if (!bOnTopEdge) {
				iIndex = (iY - 1)*EDGE_COUNT_LEFT_TO_RIGHT + iX + 1;
				iLast = _iClusterMatrix[iIndex] + iIncr;
				_iClusterMatrix[iIndex] = iLast;
				if (iLast > iMaxValue) iMaxValue = iLast;
			}
			if (!bOnBottomEdge) {
				iIndex = (iY + 1)*EDGE_COUNT_LEFT_TO_RIGHT + iX + 1;
				iLast = _iClusterMatrix[iIndex] + iIncr;
				_iClusterMatrix[iIndex] = iLast;
				if (iLast > iMaxValue) iMaxValue = iLast;
			}
		}
		if (!bOnTopEdge) {
			iIndex = (iY - 1)*EDGE_COUNT_LEFT_TO_RIGHT + iX;
			iLast = _iClusterMatrix[iIndex] + iIncr;
			_iClusterMatrix[iIndex] = iLast;
			if (iLast > iMaxValue) iMaxValue = iLast;
		}
		if (!bOnBottomEdge) {
			iIndex = (iY + 1)*EDGE_COUNT_LEFT_TO_RIGHT + iX;
			iLast = _iClusterMatrix[iIndex] + iIncr;
			_iClusterMatrix[iIndex] = iLast;
			if (iLast > iMaxValue) iMaxValue = iLast;
		}

		return iMaxValue;
	}
	/**
	 * Rebuilds the grid from the current hit flags and returns the largest cell, the hit count of
	 * the densest 3 by 3 neighbourhood. A column line's index is its grid x and its sample
	 * position is scaled to grid y; a row line's index is grid y with the sample scaled to x. Both
	 * kinds land in one grid, so hits on crossing lines add up.
	 */
	int clusterHits() {
		int iMaxValue = 0;
		Arrays.fill(_iClusterMatrix, 0);

		int[] hitsLeftToRight;
		int iHits;
		for (int iX = 0; iX < EDGE_COUNT_LEFT_TO_RIGHT; iX++) {
			hitsLeftToRight = _iLastHitBitsLeftToRight[iX];
			for (int iY = 0; iY < _iLastLeftToRightLength; iY++) {
				iHits = hitsLeftToRight[iY];
				if (iHits > 0) {
					int iXCluster = iX;
					// Integer scaling, multiplied before divided: with 60 samples, sample 45 maps
					// to 16 * 45 / 60 = 12 and the last sample 59 to 15, so the result stays
					// within 0..15.
					int iYCluster = (int)(EDGE_COUNT_TOP_TO_BOTTOM * iY/_iLastLeftToRightLength);
					int iMaxCluster = incrCluster(iXCluster, iYCluster, 1);
					if (iMaxCluster > iMaxValue) iMaxValue = iMaxCluster;
				}
			}
		}
		
		int[] hitsTopToBottom;
		for (int iY = 0; iY < EDGE_COUNT_TOP_TO_BOTTOM; iY++) {
			hitsTopToBottom = _iLastHitBitsTopToBottom[iY];
			for (int iX = 0; iX < _iLastTopToBottomLength; iX++) {
				iHits = hitsTopToBottom[iX];
				if (iHits > 0) {
					// With 80 samples, sample 50 maps to 32 * 50 / 80 = 20, and sample 79 to 31.
					int iXCluster = (int)(EDGE_COUNT_LEFT_TO_RIGHT * iX/_iLastTopToBottomLength);
					int iYCluster = iY;
					int iMaxCluster = incrCluster(iXCluster, iYCluster, 1);
					if (iMaxCluster > iMaxValue) iMaxValue = iMaxCluster;
				}
			}
		}
		
		return iMaxValue;
	}

	/**
	 * Paints a 3 by 3 block extending right and down from (iX, iY).
	 */
	static void drawMarkerRightBelow(Bitmap b, int iX, int iY, int iColor) {
		int iX2 = 0;
		for (int i = 0; i < 3; i++, iX2++) {
			int iY2 = 0;
			for (int j = 0; j < 3; j++, iY2++) {
				b.setPixel(iX + iX2, iY + iY2, iColor);
			}
		}
	}
	
	/**
	 * Decides motion for the current frame from the histories set by fillEdgeSoftProbs. It counts
	 * hits on every line, finds the largest cluster, compares it with a threshold adapted from the
	 * recent cluster average, screens out brightness jumps and frame-wide hits as saturation, then
	 * updates the latched and repeated flags and the ring of recent clusters. Nothing is detected
	 * until more than 63 passes since the last reset, so every history holds a full 63 frames.
	 */
	void detectMotion() {
		boolean bPrevMotionDetected = _bMotionDetected;
		int iDetected;
		int iMotionHits = 0;
		for (int i = 0; i < EDGE_COUNT_LEFT_TO_RIGHT; i++) {
			iDetected = detectMotionRow(_iLastHitBitsLeftToRight[i], _iLastLeftToRightLength, _iLastEdgeProbLeftToRight[i], _iLastSoftProbLeftToRight[i]);
			if (iDetected > 0) {
				iMotionHits += iDetected;
				// Debug drawing waits for the warm-up; hit colours are red for edge and yellow for
				// soft.
				if (_debugEnabled && _iFrameCount > BUILD_PROBABILITIES_FRAMES) {
					float fIncr = _pixelProcessingWidth / (EDGE_COUNT_LEFT_TO_RIGHT + 1f);
					int iX = (int)(i * fIncr + fIncr);
					
					int iStride = _pixelProcessingHeight / _iLastLeftToRightLength;
					int iY = 0;
					while (iY + iStride - 1 < _pixelProcessingHeight) {
						int bits = _iLastHitBitsLeftToRight[i][iY / iStride];
						if (bits > 0) {
							int color = 0xFF000000;
							if ((bits & HIT_BIT_EDGE) > 0) color |= 0x00FF0000;
							if ((bits & HIT_BIT_SOFT) > 0) color |= 0x00FFFF00;
							_debugBitmap.setPixel(iX, iY, color);
						}
						iY++;
					}
				}
			}
		}
		for (int i = 0; i < EDGE_COUNT_TOP_TO_BOTTOM; i++) {
			iDetected = detectMotionRow(_iLastHitBitsTopToBottom[i], _iLastTopToBottomLength, _iLastEdgeProbTopToBottom[i], _iLastSoftProbTopToBottom[i]);
			if (iDetected > 0) {
				iMotionHits += iDetected;
				if (_debugEnabled && _iFrameCount > BUILD_PROBABILITIES_FRAMES) {
					float fIncr = _pixelProcessingHeight / (EDGE_COUNT_TOP_TO_BOTTOM + 1f);
					int iY = (int)(i * fIncr + fIncr);
					
					int iStride = _pixelProcessingWidth / _iLastTopToBottomLength;
					int iX = 0;
					while (iX + iStride - 1 < _pixelProcessingWidth) {
						int bits = _iLastHitBitsTopToBottom[i][iX / iStride];
						if (bits > 0) {
							int color = 0xFF000000;
							if ((bits & HIT_BIT_EDGE) > 0) color |= 0x00FF0000;
							if ((bits & HIT_BIT_SOFT) > 0) color |= 0x00FFFF00;
							_debugBitmap.setPixel(iX, iY, color);
						}
						iX++;
					}
				}
			}
		}

		//do we have a significant cluster of motion?
		int iMaxCluster = clusterHits();
		// Debug heat map: each nonzero cell gets a red marker at its grid position scaled to the
		// frame, with brightness proportional to its value over the maximum.
		if (_debugEnabled && _iFrameCount > BUILD_PROBABILITIES_FRAMES && iMaxCluster > 0) {
			for (int iX = 0; iX < EDGE_COUNT_LEFT_TO_RIGHT; iX++) {
				for (int iY = 0; iY < EDGE_COUNT_TOP_TO_BOTTOM; iY++) {
					int iIndex = iY*EDGE_COUNT_LEFT_TO_RIGHT + iX;
					int iValue = _iClusterMatrix[iIndex];
					if (iValue > 0) {
						int iColor = (int)(255.0 * iValue/iMaxCluster);
						iColor = 0xFF000000 | (iColor << 16);
						int iXBitmap = (int)((float)_pixelProcessingWidth * iX/(float)EDGE_COUNT_LEFT_TO_RIGHT);
						int iYBitmap = (int)((float)_pixelProcessingHeight * iY/(float)EDGE_COUNT_TOP_TO_BOTTOM);
						drawMarkerRightBelow(_debugBitmap, iXBitmap, iYBitmap, iColor);
					}
				}
			}
		}
		
		// Adaptive threshold: with initial 5 and feedback 1, a recent average of 8 raises the
		// target to 8, so the cluster must reach 9; with HIGHEST, initial 4 and feedback 0.5, the
		// same average gives 4 * 0.5 + 8 * 0.5 = 6. An average at or below the initial value
		// leaves it unchanged.
		float fHitsTarget = _fHitInitialThreshold;
		// The total is divided by 63 even while the ring is filling, so early averages include the
		// unwritten zero entries.
		float fLastHitsAverage = (float)_iLastHitsTotal / BUILD_PROBABILITIES_FRAMES;
		if (fLastHitsAverage > fHitsTarget) {
			fHitsTarget = (fHitsTarget * (1.0f-_fHitFeedbackPercent)) + (fLastHitsAverage * _fHitFeedbackPercent);
		}
		if (fHitsTarget < 1f) fHitsTarget = 1f;
		// A negative extra margin makes the shortcut target 0, which turns it off; with HIGHEST
		// the shortcut target is the adapted target plus 2.
		float fHitsTargetImmediateRepeatedMotion = _fHitAdditionalThresholdToTriggerRepeatedMotion < 0 ? 0 : fHitsTarget + _fHitAdditionalThresholdToTriggerRepeatedMotion;
		
		// Truncated, so a target of 5.9 becomes 5 and a cluster of 6 already counts.
		int iHitsTarget = (int)fHitsTarget;
		int iHitsTargetImmediateRepeatedMotion = 0;
		if (fHitsTargetImmediateRepeatedMotion > 0)
			iHitsTargetImmediateRepeatedMotion = (int)fHitsTargetImmediateRepeatedMotion;
		
		if (iMaxCluster > iHitsTarget && _iFrameCount > BUILD_PROBABILITIES_FRAMES) {
			//make sure we don't get false positives from an overly bright or dark picture
			boolean bSaturated = false;
			
			//a jump between dark (< 33) and bright (> 120) is not treated as saturation, unless light on/off is ignored
			if ((_bIgnoreLightOnOff || _iBoundAvgPrev >= 33 || _iBoundAvg <= 120) && (_bIgnoreLightOnOff || _iBoundAvgPrev <= 120 || _iBoundAvg >= 33)) {
				// Example with NORMAL (limit 40): a mean moving from 80 to 130 differs by 50 and
				// marks the frame saturated; a move from 20 to 150 skips the whole test and the
				// frame counts as motion.
				int iAvgDiff = _iBoundAvg - _iBoundAvgPrev;
				if (iAvgDiff < 0) iAvgDiff = -iAvgDiff;
				if (iAvgDiff > _iCheapCameraAlternatingBrightDiff) {
					bSaturated = true;
				} else {
					// Frame-wide hits: with defaults the total must exceed 0.3 * 512 = 153.6, the
					// largest cluster must exceed three times the target, and the total must
					// exceed seven times that cluster; target 5, cluster 20 and 160 hits meet all
					// three.
					if (iMotionHits > (_fSaturationPercent * EDGE_COUNT_LEFT_TO_RIGHT * EDGE_COUNT_TOP_TO_BOTTOM) && iMaxCluster > iHitsTarget * 3) {
						//ensure that most of the frame has gone to saturation (above ... % of the frame)
						if (iMotionHits > iMaxCluster * 7)
							bSaturated = true;
					}
				}
			}
			// Saturation disables detection at once and schedules its end 5000 ms later;
			// _bMotionDetected keeps its value, wasMotionDetected reports false meanwhile, and
			// queueFrame raises the reset hint when the period ends.
			if (bSaturated) {
				//disable motion detection
				setDisableMotionDetectionState(true, 0);
				setDisableMotionDetectionState(false, SATURATION_DELAY_MILLIS);
			} else {
				//standard motion detection
				_lPreviousMotionDetectedMillis = _lMotionDetectedMillis;
				_bMotionDetected = true;
				_lMotionDetectedMillis = System.currentTimeMillis();
			}
			
			if (_debugEnabled && _iFrameCount > BUILD_PROBABILITIES_FRAMES) {
				int iColor;
				if (_bMotionDetected)
					iColor = 0xFFFF0000;
				else
					iColor = 0xFF000000;
				// Debug status mark in the top-left corner: red when motion is latched, black
				// otherwise.
				for(int i = 0; i < 6; i++) for(int j = 3; j < 6; j++) _debugBitmap.setPixel(i,j,iColor);
				for(int i = 3; i < 6; i++) for(int j = 0; j < 6; j++) _debugBitmap.setPixel(i,j,iColor);
			}
		} else {
			//is it time to stop MD?
			if (_bMotionDetected) {
				// The latch expires only on a frame without enough motion and only once more than
				// the stay period has passed since the last detection; detected at time t, it
				// clears on the first quiet pass starting after t + 15000.
				if (_iStayInMotionDetectedStateMillis <= 0 || _lLastProcessFrameStart - (_lMotionDetectedMillis) > _iStayInMotionDetectedStateMillis)
					_bMotionDetected = false;
			}
		}
		if (_iFrameCount > BUILD_PROBABILITIES_FRAMES) {
			// Once set, the repeated flag follows the latched flag and drops with it; until then
			// it is set by the shortcut margin, or when this detection follows a latched previous
			// pass or a detection within the stay period.
			if (!_bMotionDetectedRepeatedly) {
				//have we passed a "post" threshold
				if (iHitsTargetImmediateRepeatedMotion > 0 && _bMotionDetected && iMaxCluster > iHitsTargetImmediateRepeatedMotion)
					_bMotionDetectedRepeatedly = true;
				else if (_bMotionDetected) {
					//a repeat detection can occur if we (1) just detected now, and (2) detected in the last md state period
					 _bMotionDetectedRepeatedly = (bPrevMotionDetected || (_lLastProcessFrameStart - _lPreviousMotionDetectedMillis) < _iStayInMotionDetectedStateMillis);
				}
			} else {
				_bMotionDetectedRepeatedly = _bMotionDetected;
			}
		}
		
		if (_debugEnabled && _iFrameCount > BUILD_PROBABILITIES_FRAMES)
			drawMarkerRightBelow(_debugBitmap, 0, 0, 0xFF00FF00);

		if (_debugEnabled) Log.d(this.getClass().getSimpleName(), String.format("---> frame#=%d, hits=%d, cluster=%d, target=%d, targetRm=%d, md=%d, repeatedMd=%d, disabled=%d, pixAvg=%d", _iFrameCount, iMotionHits, iMaxCluster, iHitsTarget, iHitsTargetImmediateRepeatedMotion, _bMotionDetected ? 1 : 0, _bMotionDetectedRepeatedly ? 1 : 0, _bDisableMotionDetectionState ? 1 : 0, _iBoundAvg));
		
		_iLastBitmapWidth = _pixelProcessingWidth;
		_iLastBitmapHeight = _pixelProcessingHeight;
		_bHintNextProcessFrameIsNewConn = false; //must be flipped to false after the first iteration, otherwise we keep resetting
		_iFrameCount++;
		
		// The ring starts recording once the frame count passes 31 and skips passes made while
		// detection is disabled, including the pass that just judged the frame saturated, so
		// saturated clusters do not raise the threshold.
		if (_iFrameCount > BUILD_PROBABILITIES_FRAMES / 2) {
			if (!_bDisableMotionDetectionState) {
				// The oldest slot is replaced and the total adjusted by the difference, keeping
				// the total equal to the sum of the 63 slots.
				int iHitPrev = _iLastHits[_iLastHitsIndex];
				_iLastHitsTotal -= iHitPrev;
				_iLastHitsTotal += iMaxCluster;
				_iLastHits[_iLastHitsIndex] = iMaxCluster;
				_iLastHitsIndex = (_iLastHitsIndex + 1) % BUILD_PROBABILITIES_FRAMES;
			}
		} 
	}
	
	/**
	 * Starts a new warm-up: frame count back to 1, the ring and its total zeroed (allocated on
	 * first use) and the latch and repeated flags cleared. Edge and soft histories are kept; the
	 * 63-pass warm-up lets them refill with new frames before detection resumes.
	 */
	void internalResetMotionDetection() {
		_iFrameCount = 1;
		if (_iLastHits == null)
			_iLastHits = new int[BUILD_PROBABILITIES_FRAMES];
		Arrays.fill(_iLastHits, 0); 
		_iLastHitsIndex = 0;
		_iLastHitsTotal = 0;
		_bMotionDetected = false;
		_lMotionDetectedMillis = 0;
		_bMotionDetectedRepeatedly = false;
	}
	
	/**
	 * Runs one processing pass while holding the instance lock that queueFrame takes for copying,
	 * so copying and processing never overlap. The start time is taken first because the rate
	 * limit in queueFrame and the timeouts in detectMotion both measure from it. A pending reset
	 * is applied before the queued frame is processed.
	 */
	public synchronized void doProcessing() {
		_lLastProcessFrameStart = System.currentTimeMillis();
		_bBusyProcessingFrame = true;
		if (_bHintNextProcessFrameIsNewConn) {
			internalResetMotionDetection();
			_bHintNextProcessFrameIsNewConn = false; 
		}
		if (_bQueuedProcessingFrame) {
			try {
				//entire processing:
				fillEdgeSoftProbs();
				// Compared after fillEdgeSoftProbs against the size of the previous pass; a size
				// change, or the first pass where the stored size is still 0, restarts the warm-up
				// before detectMotion runs.
				if (_pixelProcessingWidth != _iLastBitmapWidth || _pixelProcessingHeight != _iLastBitmapHeight) 
					internalResetMotionDetection();
				detectMotion();
			} catch (Exception e) {
				Log.e(this.getClass().getSimpleName(), "processFrame exceptioned: " + e, e);
			}
		}
		// Cleared at the end under the lock, so the re-check in queueFrame never sees a pass in
		// progress.
		_bBusyProcessingFrame = false;
		_bQueuedProcessingFrame = false;

		// Snapshot taken after every pass, so getDebugBitmap returns a finished picture while the
		// next pass draws on _debugBitmap.
		if (_debugBitmap != null) _debugBitmapFinished = _debugBitmap.copy(_debugBitmap.getConfig(), false);
	}
	public boolean wasMotionDetected() {
		// While disabled, the latched flag is hidden rather than cleared.
		return _bDisableMotionDetectionState ? false : _bMotionDetected;
	}

	public boolean wasMotionDetectedRepeatedly() {
		return _bMotionDetectedRepeatedly;
	}
	
	/**
	 * true disables at once and cancels any scheduled exit. false with a positive delay keeps
	 * detection disabled and records the current time; the first queueFrame after the delay ends
	 * it and raises the reset hint. false with zero or less re-enables immediately without a
	 * reset.
	 */
	public void setDisableMotionDetectionState(boolean value, int lAdditionDelayBeforeExitingDisableMdMillis) {
		if (value) {
			_lAdditionDelayBeforeExitingDisableMdMillis = 0;
			_lDisableMotionDetectionEndedMillis = 0;
			_bDisableMotionDetectionState = true;
		} else {
			if (lAdditionDelayBeforeExitingDisableMdMillis > 0) {
				_lAdditionDelayBeforeExitingDisableMdMillis = lAdditionDelayBeforeExitingDisableMdMillis;
				_lDisableMotionDetectionEndedMillis = System.currentTimeMillis();
			} else
				_bDisableMotionDetectionState = false;
		}
	}
	
	/**
	 * Draws on a mutable copy of b; debug drawing uses frame coordinates, so the copy must be at
	 * least as large as the processed frames, otherwise Bitmap.setPixel throws and doProcessing
	 * logs the pass as failed.
	 */
	public void setDebugEnabled(Bitmap b) {
		_debugEnabled = true;
		Bitmap bCopy = b.copy(b.getConfig(), true);
		_debugBitmap = bCopy;
	}
	
	/**
	 * Synchronized with doProcessing, so the snapshot reference is read between passes; it is null
	 * until a pass has run with debugging on.
	 */
	public synchronized Bitmap getDebugBitmap() {
		return _debugBitmapFinished;
	}
}
