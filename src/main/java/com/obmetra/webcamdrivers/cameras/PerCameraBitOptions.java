/*
 * Packs per-camera settings into one long bit mask and reads them back. Single-bit flags are
 * tested and changed through isOptionSet and setOption. Multi-bit fields have their own getter and
 * setter pairs: a 2-bit rotation, 5-bit record start and stop hours, and a 3-bit motion
 * sensitivity. Each setter returns a new mask and leaves bits outside its field unchanged.
 * getHourBits expands the stored hours into a 24-bit day mask, and getMotionSensitivity maps the
 * sensitivity field onto MotionDetection levels.
 */
package com.obmetra.webcamdrivers.cameras;

import com.obmetra.motiondetection.MotionDetection;

public class PerCameraBitOptions {
	
	/**
	 * Equal to RECORD_PLAY_SOUND_MOTION, so the default mask has only that one bit set.
	 */
	public final static long DEFAULT_OPTIONS = 0x00400000; // RECORD_PLAY_SOUND_MOTION
	public final static long INVERT_PAN = 1;
	public final static long INVERT_TILT = 2;
	public final static long INVERT_RELAY = 8;
	public final static long PULSE_RELAY_ON = 16;
	
	
	public final static long PREFER_QUALITY_OVER_SPEED = 32;
	
	public final static long REMOVE_BOTTOM_HALF = 64;
	/**
	 * The two rotation bits are not adjacent: ROTATE_VIDEO_0 (256) is the low bit of the rotation
	 * value and ROTATE_VIDEO_1 (4) the high bit, so go through getRotateOption and setRotateOption
	 * rather than these flags directly.
	 */
	public final static long ROTATE_VIDEO_0 = 256; 
	public final static long ROTATE_VIDEO_1 = 4;
	public final static long MIRROR_VIDEO_LR = 512;
	
	public static final long VIEWER_USE_MD               = 0x01000000;
	
	public static final long RECORD_NOTIFY_MOTION        = 0x00800000; //when (1) Motion detected, show notify message when recording
	public static final long RECORD_PLAY_SOUND_MOTION    = 0x00400000; //when (1) Motion detected, play sound detected when recording
	public static final long RECORD_ONLY_MOTION          = 0x00200000; //when (1) Motion detected, Only record if motion is detected
	
	public static final long AUTO_LISTEN = 1024;
	public static final long FULL_DUPLEX_AUDIO = 128;
	
	//Using 5 bits for start, and stop hours.
	static final int RECORD_START_HOUR_BIT0 = 11; 
	/**
	 * Start hour occupies bits 11 to 15 and stop hour bits 16 to 20, between AUTO_LISTEN (bit 10)
	 * and RECORD_ONLY_MOTION (bit 21), so neither field overlaps a flag.
	 */
	static final int RECORD_STOP_HOUR_BIT0 = 16;
	
	/**
	 * The three bits form a value 0 to 7 with MD_SENS_BIT0 as its lowest bit.
	 */
	public static final long MD_SENS_BIT0 = 0x02000000;
	public static final long MD_SENS_BIT1 = 0x04000000;
	public static final long MD_SENS_BIT2 = 0x08000000;
	
	
	public static boolean isOptionSet(long options, long checkOption)
	{
		// True if any bit of checkOption is set, so a multi-bit mask passes when only part of it
		// matches.
		return (options & checkOption) > 0;
	}
	public static long setOption(long options, long setOption, boolean value)
	{
		long output;
		if (value)
		{
			output = options | setOption;
		}
		else
		{
			// XOR with all ones is the complement, so this clears exactly the bits of setOption.
			output = options & (0xffffffffffffffffL ^ setOption);
		}
		return output;
	}
	
	public static int getRotateOption(long iOptions)
	{
		int output = 0;
		// Example: options with 256 set and 4 clear give 1; with both set they give 3.
		output = ((((iOptions & ROTATE_VIDEO_1) > 0) ? 1 : 0) << 1)
					| (((iOptions & ROTATE_VIDEO_0) > 0) ? 1 : 0);
		return output;
	}
	public static long setRotateOption(long iOptions, int value)
	{
		long output;
		output = iOptions & ~ROTATE_VIDEO_0 & ~ROTATE_VIDEO_1;
		// Bit 1 of value goes to ROTATE_VIDEO_1 and bit 0 to ROTATE_VIDEO_0, mirroring
		// getRotateOption; higher bits are dropped, so value 5 is stored as 1.
		final long iRotate0 = ((value >> 1) & 0x1);
		final long iRotate1 = ((value     ) & 0x1);
		if (iRotate0 > 0)
		{
			output |= ROTATE_VIDEO_1;
		}
		if (iRotate1 > 0)
		{
			output |= ROTATE_VIDEO_0;
		}
		return output;
	}

	public static int getRecordStartHour(long options)
	{
		int output;
		output = (int)((options >> RECORD_START_HOUR_BIT0) & 0x1f);
		return output;
	}
	
	public static long setRecordStartHour(long options, int hour)
	{
		long output;
		// Clears the 5-bit field, then ORs in hour masked to 0 to 31; hours 24 to 31 fit the field
		// and are stored as given.
		output = (options & (0xffffffffffffffffL ^ (0x1f << RECORD_START_HOUR_BIT0)) | 
				  ((hour & 0x1f) << RECORD_START_HOUR_BIT0));
		return output;
	}
	
	
	
	public static int getRecordStopHour(long options)
	{
		int output;
		output = (int)((options >> RECORD_STOP_HOUR_BIT0) & 0x1f);
		return output;
	}
	
	public static long setRecordStopHour(long options, int hour)
	{
		long output;
		output = (options & (0xffffffffffffffffL ^ (0x1f << RECORD_STOP_HOUR_BIT0)) | 
				  ((hour & 0x1f) << RECORD_STOP_HOUR_BIT0));
		return output;
	}
	
	public static int getHourBits(long options)
	{
		int output = 0;
		int iStartHour = getRecordStartHour(options);
		int iStopHour = getRecordStopHour(options);
		// Bit i is set for each hour i with recording on, stop hour excluded. Equal hours give all
		// 24 bits; start 22, stop 6 wraps to bits 22, 23 and 0 to 5; start 8, stop 17 gives bits 8
		// to 16.
		if (iStartHour == iStopHour)
		{
			output = 0xffffff; //recording on 24 hrs.
		}
		else if (iStartHour >= iStopHour)
		{
			for (int i=iStartHour;i<24;i++)
			{
				output |= (1 << i);
			}
			for (int i=0;i<iStopHour;i++)
			{
				output |= (1 << i);
			}
		}
		else
		{
			for (int i=iStartHour;i<iStopHour;i++)
			{
				output |= (1 << i);
			}
		}
		return output;
	}
	
	
	
	public static int getMotionSensitivityInt(long options)
	{
		int output;
		// Shifts bind tighter than |, so each bit lands in its own place: BIT1 and BIT0 set give
		// 3.
		output = 
			((((options & MD_SENS_BIT0) > 0) ? 1 : 0) | 
			(((options & MD_SENS_BIT1) > 0) ? 1 : 0) << 1 | 
			(((options & MD_SENS_BIT2) > 0) ? 1 : 0) << 2);
		return output;
	}
	
	public static long setMotionSensitivityInt(long options, int iValue)
	{
		long output;
		output = (options & ~(MD_SENS_BIT0 | MD_SENS_BIT1 | MD_SENS_BIT2));
		// Only 1 to 4 are stored; any other value, including 0, leaves all three bits clear.
		switch(iValue)
		{
		case 4: output |= MD_SENS_BIT2; break;
		case 3: output |= (MD_SENS_BIT1 | MD_SENS_BIT0); break;
		case 2: output |= MD_SENS_BIT1; break;
		case 1: output |= MD_SENS_BIT0; break;
		}
		return output;
	}
	public static MotionDetection.SENSITIVITY getMotionSensitivity(long options)
	{
		MotionDetection.SENSITIVITY output;
		
		int iValue = getMotionSensitivityInt(options);
		// 0 and the unused codes 5 to 7 all map to NORMAL.
		switch(iValue)
		{
		case 1: output = MotionDetection.SENSITIVITY.LOWEST; break;
		case 2: output = MotionDetection.SENSITIVITY.LOW; break;
		case 3: output = MotionDetection.SENSITIVITY.HIGH; break;
		case 4: output = MotionDetection.SENSITIVITY.HIGHEST; break;
		default: output = MotionDetection.SENSITIVITY.NORMAL; break;
		}
		return output;
	}
}
