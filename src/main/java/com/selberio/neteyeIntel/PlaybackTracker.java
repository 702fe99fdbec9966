/*
 * Walks recorded camera stills stored as record path / date dir / HH_MM dir / camera dir / image
 * files, keeping one cursor made of a date index, an hour-minute index and an image index for the
 * current camera. The constructor lists the date dirs newest first. doSearch places the cursor at
 * the first HH_MM dir at or after a given time that holds images, moving on to later dates if
 * needed. The step methods then move the cursor image by image, rolling into the next or previous
 * HH_MM dir and date when a list runs out. Cursor methods are synchronized, while the volatile
 * speed field is changed without a lock, and -1 indexes with null lists mean no position.
 */
package com.selberio.neteyeIntel;

import android.app.Activity;
import android.util.Log;

import com.obmetra.androidutils.DialogUtils;
import com.obmetra.common.Ptr;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;

public class PlaybackTracker implements Serializable {

	static final String TAG = PlaybackTracker.class.getSimpleName();

	private static final long serialVersionUID = 1;
	
	// get the pictures from here
	String _strRecordPath;
	
	// 20100101 20100102 etc
	ArrayList<File> _filesDate;
	/**
	 * Both date lists hold the same dirs in the same newest-first order, so one index addresses
	 * both.
	 */
	ArrayList<String> _filenamesDate;
	// 0 is stopped, positive plays forward, negative plays backward
	volatile int _iFramesPerSecond;
	
	/**
	 * Camera subdir looked up under each HH_MM dir; set by doSearch and replaced by switchCamera.
	 */
	String _strCurrCameraDirName;

	// 00_00 01_00 etc
	int _iCurrDateIndex;
	/**
	 * Digit-named subdirs of the current date, sorted ascending, so for HH_MM names index order is
	 * time order.
	 */
	ArrayList<File> _filesHourMinute;
	
	// 00_00
	int _iCurrHourMinuteIndex;
	/**
	 * Images of the current camera dir, sorted ascending by name; _iCurrImageIndex points into it.
	 */
	ArrayList<File> _filesImage;
	
	int _iCurrImageIndex;

	
	public PlaybackTracker(RecordSettings recordSettings)
	{
		// Only the date lists are built here, so getCurrentImageFile returns null until doSearch
		// finds images.
		_strRecordPath=recordSettings.getRecordPath();

		_filenamesDate=getDates();
	}
	
	public PlaybackTracker(PlaybackTracker other)
	{
		// The list objects of other are shared, not copied, so both trackers hold the same
		// ArrayList instances until one assigns a new list.
		_strRecordPath=other._strRecordPath;
		_filesDate=other._filesDate;
		_filenamesDate=other._filenamesDate;
		_iFramesPerSecond=other._iFramesPerSecond;
		_strCurrCameraDirName=other._strCurrCameraDirName;
		_iCurrDateIndex=other._iCurrDateIndex;
		_filesHourMinute=other._filesHourMinute;
		_iCurrHourMinuteIndex=other._iCurrHourMinuteIndex;
		_filesImage=other._filesImage;
		_iCurrImageIndex=other._iCurrImageIndex;
	}


	private ArrayList<String> getDates()
	{
		// A missing or unlistable record path leaves both date lists empty.
		ArrayList<String> output=new ArrayList<String>();
		_filesDate=new ArrayList<File>();

		try
		{
			File fDir=new File(_strRecordPath);
			File[] fFiles=fDir.listFiles();
			if (fFiles!=null && fFiles.length>0)
			{
				for (File f : fFiles)
				{
					char ch=f.getName().charAt(0);
					// filter dates that do not start with a number
					if (ch=='.' || ch<'0' || ch>'9')
						continue;
					
					_filesDate.add(f);
				}
			}
			
			// Sort then reverse gives descending names, e.g. 20100102 before 20100101, so index 0
			// is the newest date and a lower index is a later date.
			Collections.sort(_filesDate);
			Collections.reverse(_filesDate);

			for (File f : _filesDate)
			{
				output.add(f.getName());
			}
		}
		catch (Exception e)
		{
			Log.e(TAG, "failed to get recorded dates", e);
		}
		
		return output;
	}
	
	public ArrayList<File> getFilesDate()
	{
		return _filesDate;
	}
	
	public ArrayList<String> getFilenamesDate()
	{
		return _filenamesDate;
	}
	
	
	
	public String getRecordPath()
	{
		return _strRecordPath;
	}
	
	public String getCameraDirName()
	{
		return _strCurrCameraDirName;
	}

	
	public synchronized File getCurrentImageFile()
	{
		File fImage=null;
		// Null when no search has succeeded or the cursor was cleared.
		if (_iCurrImageIndex>=0 && _filesImage!=null)
			fImage=_filesImage.get(_iCurrImageIndex);
		
		return fImage;
	}
	
	
	static ArrayList<File> getRecordDirFiles(File fDir, boolean bStartWithDigit)
	{
		// Returns children sorted ascending, skipping names starting with '.' and, if
		// bStartWithDigit, names not starting with 0-9; a missing dir, a plain file or an
		// exception gives an empty list, never null.
		ArrayList<File> output=new ArrayList<File>();
		
		try
		{
			// make sure its a dir
			if (!fDir.exists() || !fDir.isDirectory())
				return output;

			File[] files=fDir.listFiles();
			if (files!=null && files.length>0)
			{
				for (File f : files)
				{
					char ch=f.getName().charAt(0);
					// skip hidden entries and, if asked, ones that do not start with a number
					if (ch=='.' || (bStartWithDigit && (ch<'0' || ch>'9')))
						continue;

					output.add(f);
				}
			}
		}
		catch (Exception e)
		{
			Log.e(TAG, "failed to get recorded dir files", e);
		}
		
		Collections.sort(output);
		
		return output;
	}

	
	public synchronized void doSearch(String strCameraDirName, int iDateIndex, int iHour, int iMinute, String strImageName)
	{
		// Scans minute by minute from iHour:iMinute to 23:59 on date iDateIndex, then from 00:00
		// on each later date (lower index); e.g. 9 and 5 first check <date>/09_05/<camera>, then
		// 09_06. iDateIndex must be below _filesDate.size().
		_strCurrCameraDirName=strCameraDirName;

		boolean bFound=false;
		ArrayList<File> filesHourMinute=null;
		int iHourMinuteIndex=-1;
		ArrayList<File> filesImage=null;

		loop:
		for (; iDateIndex>=0; iDateIndex--)
		{
			File fDate=_filesDate.get(iDateIndex);
			for (; iHour<24; iHour++)
			{
				for (; iMinute<60; iMinute++)
				{
					String strHourMinute=String.format("%02d_%02d", iHour, iMinute);
					// try to get to this dir level
					String strCameraDir=String.format("%s/%s", strHourMinute, _strCurrCameraDirName);
					File fCameraDir=new File(fDate, strCameraDir);
					// this dir needs to exist and not be a file
					if (!fCameraDir.exists() || !fCameraDir.isDirectory())
						continue;
					
					// The date's HH_MM list is rebuilt to find the index of this dir in it, which
					// the step methods need.
					filesHourMinute=getRecordDirFiles(fDate, true);
					for (int i=0; i<filesHourMinute.size(); i++)
					{
						File fHourMinute=filesHourMinute.get(i);
						
						if (!strHourMinute.equals(fHourMinute.getName()))
							continue;
						
						iHourMinuteIndex=i;

						filesImage=getRecordDirFiles(fCameraDir, true);
						if (filesImage!=null && filesImage.size()>0)
						{
							bFound=true;
							// The labeled break skips the loop updates, so iDateIndex still holds
							// the matching date; a full miss ends it at -1.
							break loop;
						}
					}
				}
				// Only the starting hour begins at iMinute, and only the starting date at iHour.
				iMinute=0;
			}
			iHour=0;
		}
		
		if (bFound)
		{
			_iCurrDateIndex=iDateIndex;
			_filesHourMinute=filesHourMinute;
			_iCurrHourMinuteIndex=iHourMinuteIndex;
			_filesImage=filesImage;

			// Defaults to the first image when strImageName is null or matches no file.
			_iCurrImageIndex=0;
			if (strImageName!=null)
			{
				for (int i=0; i<_filesImage.size(); i++)
				{
					String strName=_filesImage.get(i).getName();
					if (strImageName.equals(strName))
					{
						_iCurrImageIndex=i;
						break;
					}
				}
			}

		}
		else
		{
			_iCurrDateIndex=-1;
			_filesHourMinute=null;
			_iCurrHourMinuteIndex=-1;
			_filesImage=null;
			_iCurrImageIndex=-1;
		}
	}
	
	
	//
	// thread playback controls
	//
	
	
	public int getFramesPerSecond()
	{
		return _iFramesPerSecond;
	}
	
	public void playbackStop()
	{
		// The playback controls only write the volatile field and take no lock.
		_iFramesPerSecond=0;
	}

	public void playbackPlay()
	{
		// Halves a forward speed above 1; stop or reverse becomes 1, e.g. 8 gives 4 and -4 gives
		// 1.
		if (_iFramesPerSecond>1)
			_iFramesPerSecond/=2;
		
		if (_iFramesPerSecond<=0)
			_iFramesPerSecond=1;
	}

	public void playbackFastForward()
	{
		// Doubles a forward speed, e.g. 4 to 8; from stop or reverse it jumps to 2.
		if (_iFramesPerSecond>0)
			_iFramesPerSecond*=2;
		else 
			_iFramesPerSecond=2;
	}

	public void playbackBack()
	{
		// Mirror of playbackPlay: -8 gives -4, -1 stays -1, stop or forward gives -1.
		if (_iFramesPerSecond<-1)
			_iFramesPerSecond/=2;
		
		if (_iFramesPerSecond>=0)
			_iFramesPerSecond=-1;
	}
	
	public void playbackFastRewind()
	{
		// -4 gives -8; stop or forward gives -2.
		if (_iFramesPerSecond<0)
			_iFramesPerSecond*=2;
		else 
			_iFramesPerSecond=-2;
	}
	
	
	
//	FORWARD REWIND
//	1  |  -1
//	2  |  -2
//	4  |  -4
//	8  |  -8
//	16 | -16
	
	
	
	//
	// file system navigation
	//
	
	// parent date dir
	public synchronized void dateStepForward()
	{
		// Forward means later dates, i.e. lower indexes; at the newest date or with no position
		// the whole cursor is cleared.
		if (_iCurrDateIndex==-1 || _iCurrDateIndex-1<0) 
		{
			_iCurrDateIndex=-1;
			_iCurrHourMinuteIndex=-1;
			_filesHourMinute=null;
			_iCurrImageIndex=-1;
			_filesImage=null;
		}
		else
		{
			_iCurrDateIndex--;
			_filesHourMinute=getRecordDirFiles(_filesDate.get(_iCurrDateIndex), true);
			// Points at the first HH_MM entry without loading images; hourMinuteStepForward checks
			// and loads that entry itself.
			_iCurrHourMinuteIndex=0;
		}
	}

	// hour_minute dir that holds the camera dirs
	public synchronized void hourMinuteStepForward()
	{
		// Repeats until an HH_MM entry holds the camera dir with images, landing on its first
		// image, or until dates run out. _filesHourMinute must be non-null on entry; an empty date
		// list makes the next pass step dates again, since 0+1 >= 0.
		while (true)
		{
			// step to the next hour/minute, or the next date
			if (_iCurrHourMinuteIndex+1>=_filesHourMinute.size())
				dateStepForward();
			else
				_iCurrHourMinuteIndex++;

			if (_iCurrHourMinuteIndex==-1)
			{
				_filesHourMinute=null;
				_iCurrImageIndex=-1;
				_filesImage=null;
				
				break;
			}
			
			if (_filesHourMinute==null || _filesHourMinute.size()==0)
				continue;

			File fHourMinute=_filesHourMinute.get(_iCurrHourMinuteIndex);
			
			// make sure the hour min points to a camera dir
			File fImageDir=new File(fHourMinute, _strCurrCameraDirName);
			if (!fImageDir.exists())
				continue;

			_filesImage=getRecordDirFiles(fImageDir, true);
			
			// if there are no images for this date on this camera
			if (_filesImage==null || _filesImage.size()==0)
				continue;

			_iCurrImageIndex=0;

			break;
		}
	}

	// image in the current camera dir
	public synchronized boolean imageStepForward(int iCount)
	{
		// Takes iCount steps; crossing into the next dir or date counts as one step onto its first
		// image. With 3 images at index 1 and iCount 2 it ends at index 0 of the next dir. iCount
		// of 0 or less returns true without moving.
		if (_filesImage!=null)
		{
			boolean output=true;
			
			// Saved because hourMinuteStepForward may pass several dirs and dates, or clear
			// everything, before running out.
			int oldiCurrDateIndex=_iCurrDateIndex;
			ArrayList<File> oldfilesHourMinute=_filesHourMinute;
			int oldiCurrHourMinuteIndex=_iCurrHourMinuteIndex;
			ArrayList<File> oldfilesImage=_filesImage;
			int oldiCurrImageIndex=_iCurrImageIndex;
			
			for (int i=0; i<iCount; i++)
			{
				// if at end, try to step up
				if (_iCurrImageIndex+1>=_filesImage.size())
					hourMinuteStepForward();
				else
					_iCurrImageIndex++;
				
				// if nothing left, put everything back and return fail
				if (_iCurrImageIndex==-1)
				{
					_iCurrDateIndex=oldiCurrDateIndex;
					_filesHourMinute=oldfilesHourMinute;
					_iCurrHourMinuteIndex=oldiCurrHourMinuteIndex;
					_filesImage=oldfilesImage;
					_iCurrImageIndex=oldiCurrImageIndex;
					
					return false;
				}
			}
			
			return output;
		}
		
		return false;
	}


	
	public synchronized void dateStepBackward()
	{
		// if at beginning of records
		if (_iCurrDateIndex==-1 || _iCurrDateIndex+1>=_filesDate.size()) 
		{
			_iCurrDateIndex=-1;
			_iCurrHourMinuteIndex=-1;
			_filesHourMinute=null;
			_iCurrImageIndex=-1;
			_filesImage=null;
		}
		else
		{
			_iCurrDateIndex++;
			_filesHourMinute=getRecordDirFiles(_filesDate.get(_iCurrDateIndex), true);
			
			_iCurrHourMinuteIndex=0;
			if (_filesHourMinute!=null && _filesHourMinute.size()>0)
				_iCurrHourMinuteIndex=_filesHourMinute.size()-1;
		}
	}

	// hour_minute dir that holds the camera dirs
	public synchronized void hourMinuteStepBackward()
	{
		while(true)
		{
			// step to the previous hour/minute, or the previous date
			if (_iCurrHourMinuteIndex-1<0)
				dateStepBackward();
			else
				_iCurrHourMinuteIndex--;
			
			// nothing left to step to
			if (_iCurrHourMinuteIndex==-1)
			{
				_filesHourMinute=null;
				_iCurrImageIndex=-1;
				_filesImage=null;

				break;
			}

			if (_filesHourMinute==null || _filesHourMinute.size()==0)
				continue;

			File fHourMinute=_filesHourMinute.get(_iCurrHourMinuteIndex);
			
			File fImageDir=new File(fHourMinute, _strCurrCameraDirName);
			
			// make sure the camera directory exists
			if (!fImageDir.exists())
				continue;

			_filesImage=getRecordDirFiles(fImageDir, true);
			
			// if there are no images for this date on this camera
			if (_filesImage==null || _filesImage.size()==0)
				continue;


			// The last image, so backward stepping keeps time order.
			_iCurrImageIndex=_filesImage.size()-1;

			break;
		}
	}

	public synchronized boolean imageStepBackward(int iCount)
	{
		// Same all-or-nothing stepping as imageStepForward, restoring the saved cursor at the
		// oldest image.
		if (_filesImage!=null)
		{
			boolean output=true;
			
			int oldiCurrDateIndex=_iCurrDateIndex;
			ArrayList<File> oldfilesHourMinute=_filesHourMinute;
			int oldiCurrHourMinuteIndex=_iCurrHourMinuteIndex;
			ArrayList<File> oldfilesImage=_filesImage;
			int oldiCurrImageIndex=_iCurrImageIndex;
			
			for (int i=0; i<iCount; i++)
			{
				// if at start, try to step up
				if (_iCurrImageIndex-1<0)
					hourMinuteStepBackward();
				else
					_iCurrImageIndex--;
				
				// if nothing left, put everything back and return fail
				if (_iCurrImageIndex==-1)
				{
					_iCurrDateIndex=oldiCurrDateIndex;
					_filesHourMinute=oldfilesHourMinute;
					_iCurrHourMinuteIndex=oldiCurrHourMinuteIndex;
					_filesImage=oldfilesImage;
					_iCurrImageIndex=oldiCurrImageIndex;
					
					return false;
				}
			}
			
			return output;
		}
		
		return false;
	}


	
	
	// switch to another camera dir that has images, stepping by iOffset (e.g. 1 or -1)
	public synchronized boolean switchCamera(int iOffset)
	{
		boolean output=false;
		
		// Playback stops even when no switch happens.
		playbackStop();

		// make sure the data structure is already valid
		if (_iCurrHourMinuteIndex==-1 || _filesHourMinute==null || _strCurrCameraDirName==null)
		{
			return output;
		}
		
		// Listed without the digit filter, so camera names may start with any character but '.';
		// at least two entries are needed.
		ArrayList<File> filesCameras=getRecordDirFiles(_filesHourMinute.get(_iCurrHourMinuteIndex), false);
		if (filesCameras!=null && filesCameras.size()>1)
		{
			// If the current camera is not listed, index 0 is the starting point.
			int iCurrIndex=0;

			for (int i=0; i<filesCameras.size(); i++)
			{
				File fCurr=filesCameras.get(i);
				if (_strCurrCameraDirName.equals(fCurr.getName()))
				{
					iCurrIndex=i;
					break;
				}
			}

			File fNewCamera;
			ArrayList<File> newFiles;
			int iNextIndex=iCurrIndex;
			
			while (true)
			{
				// Wraps at both ends, e.g. 3 cameras, current 2 and offset 1 gives 0; cameras
				// without images are skipped, and returning to the start, as an offset of 0 does
				// at once, yields false.
				iNextIndex+=iOffset;
				if (iNextIndex>=filesCameras.size())
					iNextIndex=0;
				if (iNextIndex<0)
					iNextIndex=filesCameras.size()-1;

				// switching back to existing camera
				if (iNextIndex==iCurrIndex)
					return output;
				
				fNewCamera=filesCameras.get(iNextIndex);
				newFiles=getRecordDirFiles(fNewCamera, true);
				if (newFiles!=null && newFiles.size()>0)
					break;
			}
			
			_strCurrCameraDirName=fNewCamera.getName();
			_filesImage=newFiles;

			// The image position is kept by index, not file name, clamped to the new last image;
			// the date and HH_MM cursor stay unchanged.
			if (_iCurrImageIndex>=_filesImage.size())
				_iCurrImageIndex=_filesImage.size()-1;

			return true;
		}
		
		return output;
	}

	
	public synchronized void switchCamera(Activity activity, final Runnable runIfSwitched)
	{
		playbackStop();

		// make sure the data structure is already valid
		if (_iCurrHourMinuteIndex==-1 || _filesHourMinute==null || _strCurrCameraDirName==null)
		{
			return;
		}
		
		// With fewer than two camera dirs no dialog is shown.
		final ArrayList<File> filesCameras=getRecordDirFiles(_filesHourMinute.get(_iCurrHourMinuteIndex), false);
		if (filesCameras!=null && filesCameras.size()>1)
		{
			final ArrayList<String> listNames=new ArrayList<String>();
			// A Ptr lets the loop set the index while the anonymous callback captures a final
			// reference.
			final Ptr<Integer> iCurrIndex=new Ptr<Integer>(0);

			File fCurr;
			for (int i=0; i<filesCameras.size(); i++)
			{
				fCurr=filesCameras.get(i);
				listNames.add(fCurr.getName());
				
				if (_strCurrCameraDirName.equals(fCurr.getName()))
					iCurrIndex.set(i);
			}

			DialogUtils.askSimpleQuestionDialog(activity, R.string.select_camera_name, R.string.playback_switch_camera_descr, listNames, new DialogUtils.Stub() {
				@Override
				public void notifyOk(String strAnswer)
				{
					int iNextIndex=-1;
					for (int i=0; i<listNames.size(); i++)
					{
						if (listNames.get(i).equals(strAnswer))
						{
							iNextIndex=i;
							break;
						}
					}

					File fNewCamera;
					ArrayList<File> newFiles;

					// An unknown name or the current camera changes nothing.
					if (iNextIndex==-1 || iNextIndex==iCurrIndex.get())
						return;

					fNewCamera=filesCameras.get(iNextIndex);
					newFiles=getRecordDirFiles(fNewCamera, true);
					// A camera without images is ignored and runIfSwitched is not run; on success
					// the image index is clamped as in switchCamera(int).
					if (newFiles!=null && newFiles.size()>0)
					{
						_strCurrCameraDirName=fNewCamera.getName();
						_filesImage=newFiles;

						if (_iCurrImageIndex>=_filesImage.size())
							_iCurrImageIndex=_filesImage.size()-1;

						runIfSwitched.run();
						return;
					}
				}
			});
		}
		
		return;
	}
	
}
