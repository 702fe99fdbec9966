/*
 * Exports a range of recorded camera snapshots, starting at the image a PlaybackTracker points to,
 * into one AVI or animated GIF file. onCreate fills the form with defaults from the tracker and
 * shared preferences. The export button starts an ExportThread, which copies the tracker, steps it
 * forward image by image until the chosen number of seconds has passed, and writes each image,
 * optionally stamped with its date and time. The worker posts progress and a final message through
 * _mHandler on the UI thread. The done message makes stopExport wait for the thread and clear
 * _exportThread, which switches the button between export and cancel.
 */
package com.selberio.neteyeIntel;

import GifEncoder.AnimatedGifEncoder;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.lamerman.FileDialog;
import com.obmetra.WebCamViewerCommon.BaseActivity;
import com.obmetra.WebCamViewerCommon.SpinnerUtils;
import com.obmetra.androidutils.CanvasUtils;
import com.obmetra.common.CloseUtils;
import com.obmetra.common.StringUtils;
import com.obmetra.converttoavi.AviWriter;
import com.selberio.neteyeIntel.background.BackgroundRecord;
import com.selberio.neteyeIntel.background.MotionEventMarkers;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;
import java.util.List;

public class ConvertToVideoFileActivity extends BaseActivity {
	/**
	 * Extra key under which createIntent stores the tracker and onCreate reads it back.
	 */
	static final String KEY_START_TRACKER = "startTracker";
	
	/**
	 * Request code passed to startActivityForResult for the folder picker and checked in
	 * onActivityResult.
	 */
	static final int SELECT_DIR = 1;
	
	private static final String TAG = ConvertToVideoFileActivity.class.getSimpleName();

	/**
	 * Message what codes for _mHandler; the worker sends them and handleMessage tells them apart
	 * by these two distinct values.
	 */
	private static final int HANDLER_EXPORT_DONE = 0xdeadbead;
	private static final int HANDLER_UPDATE_STATUS = 0xdeadbeef;
	
	EditText _txtCameraName;
	EditText _txtDatetimeStart;
	
	Spinner _spinnerDuration;
	EditText _txtExportPath;
	EditText _txtExportFile;
	Spinner _spinnerExportFormat;
	CheckBox _chkAddTimestamp;
	
	TextView _txtStatus;
	Button _btnExport;
	
	/**
	 * Created in onCreate on the UI thread, so messages the export thread sends are handled there,
	 * where views may be touched.
	 */
	Handler _mHandler;

	/**
	 * Tracker from the intent; the export thread works on its own copy and never moves this one.
	 */
	PlaybackTracker _startTracker;
	/**
	 * Non-null from the moment an export starts until stopExport has waited for it;
	 * updateExportButton uses it to choose the button text.
	 */
	ExportThread _exportThread;

	/**
	 * Constant names double as the values of the format spinner, parsed with Format.valueOf, so
	 * they must match those array entries.
	 */
	public static enum Format {
		avi,
		gif,
	};
	
	public static Intent createIntent(Context parent, PlaybackTracker startTracker) {
		Intent intent = new Intent(parent, ConvertToVideoFileActivity.class);
		
		intent.putExtra(KEY_START_TRACKER, startTracker);
		
		return intent;
	}
	
	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.convert_to_video_file);

        ImageButton btnBack = (ImageButton)findViewById(R.id.back);
        btnBack.setOnClickListener(new OnClickListener() {
            @Override public void onClick(View v) {
                ConvertToVideoFileActivity.this.finish();
            }
        });

        // Assumes the activity was started with extras as createIntent builds them; without extras
        // getExtras returns null and this line throws.
        _startTracker = (PlaybackTracker)getIntent().getExtras().get(KEY_START_TRACKER);  

		// Status messages only update the text; the done message first waits for the thread and
		// clears it, so the button then shows its export label again.
		_mHandler = new Handler() {
			@Override public void handleMessage(Message msg) { 
				if (msg.what == HANDLER_UPDATE_STATUS) {
					String strMsg = (String)msg.obj;
					updateStatus(strMsg);
				} else if (msg.what == HANDLER_EXPORT_DONE) {
					stopExport();

					String strMsg = (String)msg.obj;
					updateStatus(strMsg);
					updateExportButton();
				}
			}
		};
		
		_txtCameraName = (EditText)findViewById(R.id.cameraName);
		_txtDatetimeStart = (EditText)findViewById(R.id.dateTimeStart);
		_spinnerDuration = (Spinner)findViewById(R.id.duration);
		_txtExportPath = (EditText)findViewById(R.id.exportPath);
		_txtExportFile = (EditText)findViewById(R.id.exportFile);
		_spinnerExportFormat = (Spinner)findViewById(R.id.exportFormat);
		_txtStatus = (TextView)findViewById(R.id.txtStatus);
		_btnExport = (Button)findViewById(R.id.btnExport);

		_txtCameraName.setText(_startTracker.getCameraDirName());
		
		File fImage = _startTracker.getCurrentImageFile();
		// Fallback file name used when the tracker has no current image or its file no longer
		// exists.
		String strExportFilename = _startTracker.getCameraDirName() + "_export_file";
		
		if ((fImage != null) && fImage.exists()) {
			Date dateStart = new Date(fImage.lastModified());
			String strDateStart = StringUtils.dateTimeToString(dateStart);
			_txtDatetimeStart.setText(strDateStart);
			
			// The name becomes the camera dir name, an underscore, then the image's modification
			// time formatted with BackgroundRecord.imageNameDateFormat.
			strExportFilename = _startTracker.getCameraDirName() + "_" + BackgroundRecord.imageNameDateFormat.format(dateStart);
		}
		
		// Read saved default path
		SharedPreferences prefs = getSharedPreferences("SharedPrefs", 0);
		Settings settings = Settings.createFromSharedPreferences(prefs);
		// The export folder defaults to the snapshot folder saved in preferences; onActivityResult
		// writes it back when the user picks another.
		_txtExportPath.setText(settings.getSnapshotDir());
		_txtExportFile.setText(strExportFilename);
		
		List<SpinnerUtils.Option<String>> exportFormats = SpinnerUtils.loadSpinnerOptions(
			this,
			R.array.export_video_format_entries,
			R.array.export_video_format_values,
			String.class);
		SpinnerAdapter adapter = new ArrayAdapter<SpinnerUtils.Option<String>>(
                this, 
                android.R.layout.simple_spinner_item,
                exportFormats);
        ((ArrayAdapter<SpinnerUtils.Option<String>>)adapter).setDropDownViewResource(R.layout.spinner_dropdown_item);
		_spinnerExportFormat.setAdapter(adapter);
		_spinnerExportFormat.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				spinnerExportFormat_onItemSelected(parent, view, position, id);
			}
			@Override public void onNothingSelected(AdapterView<?> arg0) {}
		});
		// Selecting the first format also loads the matching duration list, through the listener
		// above or the posted call in spinnerExportFormat_setSelection.
		spinnerExportFormat_setSelection(0);
		
		_chkAddTimestamp = (CheckBox)findViewById(R.id.addTimestamp);
		_chkAddTimestamp.setChecked(true);
		
		Button btnChooosePath = (Button)findViewById(R.id.btn_choose_export_path);
		btnChooosePath.setOnClickListener(new OnClickListener() {
			@Override public void onClick(View v) {
				Intent intent = new Intent(getBaseContext(), FileDialog.class);
				intent.putExtra("START_PATH", _txtExportPath.getText().toString());
				
				//can user select directories or not
				intent.putExtra("CAN_SELECT_DIR", true);
				intent.putExtra("SELECTION_MODE", 1);
				
				String format_filter[] = {"xxxxxxxxxx"};
				intent.putExtra("FORMAT_FILTER", format_filter);
	
				String strTitle = getString(R.string.convert_choose_path_activity_title);
				intent.putExtra("ACTIVITY_TITLE", strTitle);			
				
				startActivityForResult(intent, SELECT_DIR);
			}
		});
		
		_txtStatus.setText("");
		
		// Acts as a toggle: while a thread exists the click cancels it, otherwise it reads the
		// form and starts a new export.
		_btnExport.setOnClickListener(new OnClickListener() {
			@Override public void onClick(View v) {
				if (_exportThread != null)
					stopExport();
				else {
					InputMethodManager imm = (InputMethodManager)getSystemService(
						    Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(_btnExport.getWindowToken(), 0);
					
					// The duration spinner holds Integer values, unboxed here into seconds; which
					// list it shows depends on the chosen format.
					long lDurationSeconds = (Integer)SpinnerUtils.getSpinnerValue(_spinnerDuration);

					RecordSettings recordSettings = RecordSettings.getSingleton(ConvertToVideoFileActivity.this);
					String strDir = _txtExportPath.getText().toString();
					String strFilename = _txtExportFile.getText().toString();
					
					// An empty file name does nothing: no thread is started and no status is
					// shown.
					if (!StringUtils.isEmpty(strFilename)) {
						// Each non-word character directly followed by a dot is replaced, together
						// with the dot, by one underscore, e.g. "cam-.x" becomes "cam_x".
						strFilename = strFilename.replaceAll("[^\\w]\\.", "_");

						String strFormat = (String)SpinnerUtils.getSpinnerValue(_spinnerExportFormat);
						Format format = Format.valueOf(strFormat);
						String strExt = null;
						switch (format) {
						case avi: 
							strExt = ".avi";
							break;
						case gif: 
							strExt = ".gif";
							break;
						}
						
						// strExt stays null only for a format the switch does not list, in which
						// case no export starts.
						if (strExt != null) {
							String strFilepath = strDir + "/" + strFilename + strExt;
							_exportThread = new ExportThread(
								strFilepath, lDurationSeconds, recordSettings);
							_exportThread.setFormat(format);
							_exportThread.setAddTimestamp(_chkAddTimestamp.isChecked());
							// Daemon, so a running export does not keep the process alive on its
							// own.
							_exportThread.setDaemon(true);
							_exportThread.start();
							updateExportButton();
						}
					}
				}
			}
		});
		
		updateExportButton();
	}
	
	@Override protected void onStart() {
		super.onStart();
	}
	
	@Override protected void onStop() {
		super.onStop();
	}
	
	void spinnerExportFormat_setSelection(final int iSelected) {
		_spinnerExportFormat.setSelection(iSelected);
		
		// When Settings.isAz returns true, the duration list is also loaded by a Runnable posted
		// to _mHandler, which runs on the UI thread after the current call returns.
		if (Settings.isAz(this)) {
			_mHandler.post(new Runnable() {
				@Override public void run() {
					long lId = _spinnerExportFormat.getItemIdAtPosition(iSelected);
					spinnerExportFormat_onItemSelected(null, null, iSelected, lId);
				}
			});
		}
	}
	
	/**
	 * The parameters are not used; the format is read back from the spinner, so the posted call
	 * with null views behaves the same.
	 */
	public void spinnerExportFormat_onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		List<SpinnerUtils.Option<Integer>> exportDurations = null;
		
		String strFormat = (String)SpinnerUtils.getSpinnerValue(_spinnerExportFormat);
		Format format = Format.valueOf(strFormat);
		switch (format) {
		case avi:
			exportDurations = SpinnerUtils.loadSpinnerOptions(
				this, 
				R.array.export_video_length_avi_entries,
				R.array.export_video_length_avi_values,
				Integer.class);
			break;
		case gif:
			exportDurations = SpinnerUtils.loadSpinnerOptions(
				this, 
				R.array.export_video_length_gif_entries,
				R.array.export_video_length_gif_values,
				Integer.class);
			break;
		}

		SpinnerAdapter arrayAdapter = 
			new ArrayAdapter<SpinnerUtils.Option<Integer>>(this, android.R.layout.simple_spinner_item, exportDurations);
		
		((ArrayAdapter<SpinnerUtils.Option<Integer>>)arrayAdapter).setDropDownViewResource(R.layout.spinner_dropdown_item); 
		_spinnerDuration.setAdapter(arrayAdapter);
	}
	
	void updateStatus(String strStatus) {
		_txtStatus.setText(strStatus);
	}
	
	void updateExportButton() {
		if (_exportThread != null)
			_btnExport.setText(R.string.cancel);
		else
			_btnExport.setText(R.string.convert_export_button);
		
		// Export is allowed only when the tracker points at an image and the path field holds more
		// than whitespace; the file name is checked later, on click.
		boolean z = 
			(_startTracker.getCurrentImageFile() != null) &&
			(_txtExportPath.getText().toString().trim().length() > 0);
		_btnExport.setEnabled(z);	
	}

	/**
	 * Blocks the calling thread, polling every 250 ms, until the worker ends; setStop raises the
	 * flag and also interrupts, so blocking calls that respond to interrupts return early. Called
	 * on the UI thread from the button and from the done message.
	 */
	void stopExport() { 
		if (_exportThread != null) {
			_exportThread.setStop();
			while (_exportThread.isAlive()) {
				try {
					Thread.sleep(250);
				} catch (Exception e) {}
			}
			
			_exportThread = null;
		}

		updateExportButton();
	}
	
    /**
     * Only an OK result for SELECT_DIR with a RESULT_PATH extra changes the path; preferences are
     * rewritten only when the new path differs from the saved one.
     */
    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if ((resultCode == RESULT_OK) && (requestCode == SELECT_DIR)) {
    		String strPath = data.getStringExtra("RESULT_PATH");
    		if (strPath != null) {
    			_txtExportPath.setText(strPath);
    			updateExportButton();

    	        // Write selected path to preferences
    			SharedPreferences prefs = getSharedPreferences("SharedPrefs", 0);
    	        Settings settings = Settings.createFromSharedPreferences(prefs);
    	        if (!strPath.equals(settings.getSnapshotDir())) {
    	        	settings.setSnapshotDir(strPath);
    				settings.saveToSharedPreferences(prefs);
    	        }
    		}
        }
    }	
    
	/**
	 * Writes the export on a background thread; its fields are set by the constructor and setters
	 * before start and then only read, except _bStop, which the UI thread writes.
	 */
	class ExportThread extends Thread {
		String _strFilepath;
		long _lDurationSeconds;
		float _fQuality;
		Format _format;
		boolean _bAddTimestamp;
		volatile boolean _bStop;

		ExportThread(
			String strFilePath,
			long lDurationSeconds,
			RecordSettings recordSettings) {
			_strFilepath = strFilePath;
			_lDurationSeconds = lDurationSeconds;
			// Record quality divided by 100, e.g. 80 becomes 0.8; the AVI writer and the JPEG
			// compression use it directly, and the GIF branch maps it to an encoder quality.
			_fQuality = (float)recordSettings.getRecordQuality() / 100f;
			// Default format; the click handler replaces it through setFormat before start.
			_format = Format.avi;
		}
		
		public void setStop() {
			_bStop = true;
			interrupt();
		}

		public void setFormat(Format value) {
			_format = value;
		}
		
		public void setAddTimestamp(boolean value) {
			_bAddTimestamp = value;
		}
		
		Paint m_paintTextBackground;
		Paint m_paintText;
		
        /**
         * Text size is width / 32 in integer steps, clamped to 8..12, e.g. 160 px gives 5 then 8,
         * 320 gives 10, 640 gives 20 then 12. Runs once, on the first frame, so later frame sizes
         * do not change it.
         */
        void initOverlay(Bitmap b) {
            m_paintTextBackground = new Paint();
            m_paintTextBackground.setColor(Color.BLACK);
            m_paintTextBackground.setAlpha(128);
            
            m_paintText = new Paint();
            Typeface font = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD);
            float f = Math.min(Math.max(b.getWidth() / 32, 8), 12);
            m_paintText.setTextSize(f);
            m_paintText.setTypeface(font);
            m_paintText.setAntiAlias(false);
            m_paintText.setColor(Color.GREEN);
        }
        
        /**
         * Returns a bitmap with the date and time from the file name drawn in its top-left corner.
         * A bitmap that cannot be drawn on is copied to a mutable one and, if asked, the original
         * is recycled, so callers must use only the returned bitmap.
         */
        protected Bitmap overlayTimestamp(
            Bitmap bOrig,
            String strFilename,
            boolean bRecycleOrigIfCopied) {
            Bitmap bDest = bOrig;

            if (!bDest.isMutable()) {
                Bitmap.Config bitmapConfig = bOrig.getConfig();
                // set default bitmap config if none
                if (bitmapConfig == null)
                    bitmapConfig = Bitmap.Config.ARGB_8888;

                bDest = bOrig.copy(bitmapConfig, true);
                if (bRecycleOrigIfCopied)
                    bOrig.recycle();
            }

            Canvas canvas = new Canvas(bDest);

            if (m_paintText == null) 
                initOverlay(bDest);

            StringBuilder bufDateTime = new StringBuilder();
            // Only the date-time part is wanted, so the second output is passed as null.
            MotionEventMarkers.getEventParts(strFilename, bufDateTime, null);

            String strDateTime = bufDateTime.toString();
            
            // Draws the text at offset 6,6, with the half-transparent black background paint
            // behind it.
            CanvasUtils.drawText(canvas, m_paintText, m_paintTextBackground, strDateTime, 6, 6, null);

            return bDest;
        }
		
		/**
		 * strDoneMsg doubles as an error flag: each stage runs only while it is still null, and
		 * whatever it holds at the end, whether success, cancel or error, is sent as the done
		 * message.
		 */
		@Override public void run() {
			String strDoneMsg = null;

			Thread currThread = Thread.currentThread();	
			FileOutputStream osGif = null;
			AviWriter aviWriter = null;
			ByteArrayOutputStream bufPrevBitmapWithTimestamp = null;
			try {
				Message msg = _mHandler.obtainMessage(HANDLER_UPDATE_STATUS, "Starting export...");
				_mHandler.sendMessage(msg);
				
				// Works on a copy, so stepping forward never moves _startTracker, which the UI
				// still reads.
				PlaybackTracker currTracker = new PlaybackTracker(_startTracker);
				long lStartSecond = 0;
				
				File fStart = currTracker.getCurrentImageFile();
				if (fStart != null) {
					long lStartTimeMillis = fStart.lastModified();
					// All frame times are measured in whole seconds from this first image's
					// modification time.
					lStartSecond = lStartTimeMillis / 1000L;
				}
				else
					strDoneMsg = "Error: no starting data.";

				File fOut = new File(_strFilepath);
				if (strDoneMsg == null) {
					File fExportDir = fOut.getParentFile();
					if ((fExportDir != null) && !fExportDir.exists()) {
						if (!fExportDir.mkdirs())
							strDoneMsg = "Error: could not create export directory";
					}
				}

				// Size written so far in hundredths of a megabyte, e.g. 2,621,440 bytes gives
				// 262144000 / 1024 / 1024 = 250, shown as 2.5MB.
				long lMBx100 = 0;
				if (strDoneMsg == null) {
					switch (_format) {
					case avi: {
						bufPrevBitmapWithTimestamp = new ByteArrayOutputStream();

						aviWriter = new AviWriter(fOut, AviWriter.VideoFormat.JPG, 24);
						aviWriter.setVideoCompressionQuality(_fQuality);
						aviWriter.setFrameRate(4);
						
						boolean bWroteDimensions = false;
						boolean bWroteFrameRate = false;
						File fPrev = null;
						long lUpdateAtSecond = 0;
						int iFrame = 0;
						// Each pass writes the tracker's current image, then steps forward; the
						// loop ends on cancel, interrupt, no image, passing the duration, or the
						// last image.
						while (!_bStop && !currThread.isInterrupted()) {
							File fCurr = currTracker.getCurrentImageFile();
							if (fCurr == null)
								break;
							
							// The video size is taken once, from the first image.
							if (!bWroteDimensions) {
								Bitmap b = BitmapFactory.decodeFile(fCurr.getAbsolutePath());
								aviWriter.setVideoDimension(b.getWidth(), b.getHeight());
								b.recycle();
								bWroteDimensions = true;
							}

							long lDiffMillis = 0;
							if (fPrev != null) {
								lDiffMillis = fCurr.lastModified() - fPrev.lastModified();           
								// The time scale follows the gap between the first two images:
								// under a second gives 1, otherwise 4; with a single image, 4 is
								// set after the loop.
								if (!bWroteFrameRate) {
									if (lDiffMillis < 1000)
										aviWriter.setTimeScale(1);
									else
										aviWriter.setTimeScale(4);
									bWroteFrameRate = true;
								}
							}
							
							long lCurrTimeMillis = fCurr.lastModified();
							long lCurrSecond = lCurrTimeMillis / 1000L - lStartSecond;
							// With a 60 second duration, an image 61 seconds after the start image
							// ends the export, while one at exactly 60 is still written.
							if (lCurrSecond > _lDurationSeconds)
								break;
							
							// The next report waits until lCurrSecond passes a mark raised by
							// duration / 50, e.g. every 6 seconds for 300; under 50 seconds the
							// step is 0 and every frame after the first second reports. 30 of 60
							// seconds gives 3000 / 60.01, truncated to 49%.
							if (lCurrSecond > lUpdateAtSecond) {
								lMBx100 = (aviWriter.getRelativeStreamPosition() * 100L) / 1024 / 1024;
								String strStatus = "Status: " + 
									(int)((100L * lCurrSecond) / (_lDurationSeconds + 0.01f)) + "% completed (" + ((float)lMBx100) / 100 + "MB)...";
								msg = _mHandler.obtainMessage(HANDLER_UPDATE_STATUS, strStatus);
								_mHandler.sendMessage(msg);
								
								lUpdateAtSecond += _lDurationSeconds / 50;
							}

							// Runs while the second image is handled, when fPrev is the first
							// image and lDiffMillis is known, so the first frame appears 8 times
							// in total for close images and twice otherwise.
							if (iFrame == 1) {
								// repeat the first frame: 7 times if frames are less than a second apart, else once
								if (lDiffMillis < 1000) {
									// Timestamped repeats reuse the JPEG kept in
									// bufPrevBitmapWithTimestamp; reset rewinds the stream so each
									// write reads the whole frame again.
									ByteArrayInputStream frameStream = new ByteArrayInputStream(bufPrevBitmapWithTimestamp.toByteArray());
									for (int i = 0; i < 7; ++i) {
										if (_bAddTimestamp) {
											aviWriter.writeFrame(frameStream);
											frameStream.reset();
										}
										else
											aviWriter.writeFrame(fPrev);
									}
									frameStream.close();
								}
								else {
									if (_bAddTimestamp) {
										ByteArrayInputStream frameStream = new ByteArrayInputStream(bufPrevBitmapWithTimestamp.toByteArray());
										aviWriter.writeFrame(frameStream);
										frameStream.close();
									}
									else
										aviWriter.writeFrame(fPrev);
								}
							}
							
							// With timestamps, each image is decoded, stamped, recompressed as
							// JPEG at the export quality into the reused buffer and written from
							// it; the buffer then holds this frame for the repeat step. Otherwise
							// the file is written as it is.
							if (_bAddTimestamp) {
								Bitmap b = BitmapFactory.decodeFile(fCurr.getAbsolutePath());
				                b = overlayTimestamp(b, fCurr.getName(), true); // b is original bitmap, now mutable
				                bufPrevBitmapWithTimestamp.reset();
				                b.compress(Bitmap.CompressFormat.JPEG, (int)(_fQuality * 100), bufPrevBitmapWithTimestamp);
								ByteArrayInputStream frameStream = new ByteArrayInputStream(bufPrevBitmapWithTimestamp.toByteArray());
				                aviWriter.writeFrame(frameStream);
				                frameStream.close();
							}
							else {
								aviWriter.writeFrame(fCurr);
							}
							fPrev = fCurr;
							
							// When stepping fails, the last image has already been written, so the
							// final size is taken before leaving.
							if (!currTracker.imageStepForward(1)) {
								lMBx100 = (aviWriter.getRelativeStreamPosition() * 100L) / 1024 / 1024;
				                break;
							}
							++iFrame;
						}

						if (!bWroteFrameRate)
							aviWriter.setTimeScale(4);
						aviWriter.close();
					}
						break;

					case gif:
						AnimatedGifEncoder encoder = new AnimatedGifEncoder();
						
						// Maps the export quality onto the encoder scale: 1.0 gives 5, 0.5 gives
						// 7.5, truncated to 7, plus 5 = 12, and 0 gives 20.
						int iQuality = (int)(15 - _fQuality * 15) + 5;
						encoder.setQuality(iQuality);
						// 0 makes the GIF loop without end.
						encoder.setRepeat(0);
						osGif = new FileOutputStream(fOut);
						encoder.start(osGif);

						File fPrev = null;
						long lUpdateAtSecond = 0;
						long lJpegBytesWritten = 0;
						while (!_bStop && !currThread.isInterrupted()) {
							File fCurr = currTracker.getCurrentImageFile();
							if (fCurr == null)
								break;

							if (fPrev != null) {
								long lDiffMillis = fCurr.lastModified() - fPrev.lastModified();           
								// The delay is half the real gap, e.g. images 2000 ms apart give
								// 1000, so the GIF plays at double speed.
								encoder.setDelay((int)lDiffMillis / 2);
							}
							
							long lCurrTimeMillis = fCurr.lastModified();
							long lCurrSecond = lCurrTimeMillis / 1000L - lStartSecond;
							if (lCurrSecond > _lDurationSeconds)
								break;
							
							if (lCurrSecond > lUpdateAtSecond) {
								// The size here is the sum of the source image file sizes, not the
								// bytes of the GIF itself.
								lMBx100 = (100L * lJpegBytesWritten) / 1024 / 1024;
								String strStatus = "Status: " + 
									(100 * lCurrSecond / _lDurationSeconds) + "% completed (" + ((float)lMBx100) / 100 + "MB)...";
								msg = _mHandler.obtainMessage(HANDLER_UPDATE_STATUS, strStatus);
								_mHandler.sendMessage(msg);
								
								lUpdateAtSecond += _lDurationSeconds / 50;
							}
							
							// Each frame is recycled right after addFrame, so only one decoded
							// image is held at a time.
							Bitmap b = BitmapFactory.decodeFile(fCurr.getAbsolutePath());
							if (_bAddTimestamp)
				                b = overlayTimestamp(b, fCurr.getName(), true); // b is original bitmap, now mutable
							encoder.addFrame(b);
							b.recycle();
							
							lJpegBytesWritten += fCurr.length();
							
							fPrev = fCurr;
							if (!currTracker.imageStepForward(1)) {
								lMBx100 = (100L * lJpegBytesWritten) / 1024 / 1024;
				                break;
							}
						}
						encoder.finish();
						break;

					default:
						strDoneMsg = "Error: unknown format";
						break;
					}
				}

				// A clean end of either loop counts as completed; a stop flag or an interrupt
				// makes it a cancel.
				if (strDoneMsg == null) {
					if (!_bStop && !currThread.isInterrupted())
						strDoneMsg = "Export completed (" + ((float)lMBx100) / 100 + "MB).";
					else
						strDoneMsg = "Export cancelled.";								
				}
			}
			catch (Exception e) {
				// Any failure, including decoding or writing, becomes an error message instead of
				// escaping the thread.
				Log.e(TAG, "export exception", e);
				strDoneMsg = "Export error: " + e.getMessage();
			}
			finally {
				// Closes the writer after an exception too; on the normal path the avi branch has
				// already called close.
				if (aviWriter != null) {
					try {
						aviWriter.close();
					}
					catch (Exception e) {}
				}

				if (bufPrevBitmapWithTimestamp != null)
					CloseUtils.close(bufPrevBitmapWithTimestamp);

				// Closes the GIF stream, which only the gif branch opens.
				CloseUtils.close(osGif);
			}
				
			Log.d(TAG, "export thread stopped");
			
			// Sent on every path, so the UI always waits for this thread and clears _exportThread.
			Message msg = _mHandler.obtainMessage(HANDLER_EXPORT_DONE, strDoneMsg);
			_mHandler.sendMessage(msg);
		}
	}
}
