/*
 * Browses recorded frames by day and hour or by motion event, and plays them forward or backward.
 * PlaybackTracker holds the position, the camera folder and the speed; each button changes the
 * tracker and then showFrame redraws from it. m_runPlayback, posted while the activity is started,
 * steps one frame per tick at the tracker's speed. Both the search button and the motion event
 * list go through search, which stops playback first.
 */
package com.selberio.neteyeIntel;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.obmetra.WebCamViewerCommon.BaseActivity;
import com.obmetra.common.Ptr;
import com.selberio.neteyeIntel.background.MotionEventMarkers;

import java.io.File;
import java.util.ArrayList;

// plays back the recorded frames of record mode through PlaybackTracker; exports a span to video
public class PlaybackActivity extends BaseActivity {
	static final String TAG = PlaybackActivity.class.getSimpleName();

	PlaybackTracker m_tracker;
	Spinner m_spinnerDate;
	Spinner m_spinnerHour;
	ImageView m_image;
	TextView m_textDatetime;
	TextView m_textSpeed;
	final Handler m_handler = new Handler();
	/**
	 * True between onStart and onStop; it decides whether the playback runnable posts itself
	 * again.
	 */
	boolean m_bStarted;

	public static Intent createIntent(Context ctx) {
		Intent output = new Intent(ctx, PlaybackActivity.class);
		return output;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.playback_view);

		m_tracker = new PlaybackTracker(RecordSettings.getSingleton(this));
		m_spinnerDate = (Spinner)findViewById(R.id.date);
		m_spinnerHour = (Spinner)findViewById(R.id.hour);
		m_image = (ImageView)findViewById(R.id.image);
		m_textDatetime = (TextView)findViewById(R.id.datetime);
		m_textSpeed = (TextView)findViewById(R.id.speed);

		m_spinnerDate.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, m_tracker.getFilenamesDate()));
		ArrayList<String> hours = new ArrayList<String>();
		// 24 entries from "00:00" to "23:00", so the hour spinner position equals the hour.
		for (int i = 0; i < 24; i++) {
			hours.add(String.format("%02d:00", i));
		}
		m_spinnerHour.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, hours));

		View.OnClickListener listener = new View.OnClickListener() {
			public void onClick(View v) {
				onButton(v.getId());
			}
		};
		// All these buttons share one listener, which passes the view id to onButton.
		int[] buttons = { R.id.back, R.id.menubutton, R.id.btnSearch, R.id.btnRecent, R.id.btnSwitchCamera,
			R.id.btnFastRew, R.id.btnBack, R.id.btnPause, R.id.btnPlay, R.id.btnFastFwd };
		for (int id : buttons) {
			findViewById(id).setOnClickListener(listener);
		}

		// start on the earliest frame of the newest recorded day
		if (m_tracker.getFilenamesDate().size() > 0) {
			search(0, 0, 0, null, null);
		}
		showFrame();
	}

	void onButton(int id) {
		if (id == R.id.back) {
			finish();
		} else if (id == R.id.menubutton) {
			openOptionsMenu();
		} else if (id == R.id.btnSearch) {
			int iDateIndex = m_spinnerDate.getSelectedItemPosition();
			// The selection is -1 when there are no recorded days, and then nothing is searched.
			if (iDateIndex >= 0) {
				search(iDateIndex, m_spinnerHour.getSelectedItemPosition(), 0, null, null);
			}
		} else if (id == R.id.btnRecent) {
			showRecentMotionEvents();
		} else if (id == R.id.btnSwitchCamera) {
			// The tracker calls back once the camera is switched, and the frame is redrawn then.
			m_tracker.switchCamera(this, new Runnable() {
				public void run() {
					showFrame();
				}
			});
		} else if (id == R.id.btnPause) {
			m_tracker.playbackStop();
		} else if (id == R.id.btnPlay) {
			m_tracker.playbackPlay();
		} else if (id == R.id.btnBack) {
			m_tracker.playbackBack();
		} else if (m_tracker.getFramesPerSecond() == 0) {
			// paused: fast forward/rewind step one frame
			if (id == R.id.btnFastFwd) {
				m_tracker.imageStepForward(1);
			} else {
				m_tracker.imageStepBackward(1);
			}
		} else if (id == R.id.btnFastFwd) {
			m_tracker.playbackFastForward();
		} else if (id == R.id.btnFastRew) {
			m_tracker.playbackFastRewind();
		}
		// The frame and speed text are redrawn after every button.
		showFrame();
	}

	// goes to the first frame at or after the date/hour/minute of a camera (the first camera found if null)
	boolean search(int iDateIndex, int iHour, int iMinute, String strCameraDirName, String strImageName) {
		// Playback stops first, so the timer does not step away from the found frame.
		m_tracker.playbackStop();
		if (strCameraDirName == null) {
			// The date index must be valid for getFilesDate; the first camera folder found that
			// day is used.
			strCameraDirName = findCameraDirName(m_tracker.getFilesDate().get(iDateIndex));
		}
		boolean output = false;
		if (strCameraDirName != null) {
			m_tracker.doSearch(strCameraDirName, iDateIndex, iHour, iMinute, strImageName);
			// Success means the tracker ended on a frame; otherwise a toast reports the failed
			// search.
			output = (m_tracker.getCurrentImageFile() != null);
		}
		if (!output) {
			Toast.makeText(this, R.string.playback_search_failed, Toast.LENGTH_SHORT).show();
		}
		showFrame();
		return output;
	}

	static String findCameraDirName(File fDate) {
		// Scans the day's hour and minute folders in order and returns the first camera folder
		// name found, or null when none has any.
		for (File fHourMinute : PlaybackTracker.getRecordDirFiles(fDate, true)) {
			ArrayList<File> cameraDirs = PlaybackTracker.getRecordDirFiles(fHourMinute, false);
			if (cameraDirs.size() > 0) {
				return cameraDirs.get(0).getName();
			}
		}
		return null;
	}

	void showRecentMotionEvents() {
		final String[] markers = MotionEventMarkers.getMotionEventMarkers(m_tracker.getRecordPath());
		// With no markers a toast is shown and no dialog opens.
		if (markers.length == 0) {
			Toast.makeText(this, R.string.playback_select_recent_motion_event_failed, Toast.LENGTH_SHORT).show();
			return;
		}
		final String[] titles = new String[markers.length];
		for (int i = 0; i < markers.length; i++) {
			// newest first
			titles[i] = MotionEventMarkers.prettyPrintEventTitle(markers[markers.length - 1 - i], true, true);
		}
		new AlertDialog.Builder(this)
			.setTitle(R.string.playback_select_recent_motion_event)
			.setItems(titles, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// The list shows markers in reverse, so with 5 markers, item 0 maps back to
					// markers[4].
					showMotionEvent(markers[markers.length - 1 - which]);
				}
			})
			.show();
	}

	boolean showMotionEvent(String strMarker) {
		Ptr<String> pDatePart = new Ptr<String>();
		Ptr<String> pCameraName = new Ptr<String>();
		Ptr<Integer> pHour = new Ptr<Integer>();
		Ptr<Integer> pMinute = new Ptr<Integer>();
		Ptr<String> pImageName = new Ptr<String>();
		boolean output = false;
		if (MotionEventMarkers.getMotionEventMarkerInfo(strMarker, pDatePart, pCameraName, pHour, pMinute, pImageName)) {
			// The marker's date must be one of the recorded days; the spinners are moved to match
			// before searching.
			int iDateIndex = m_tracker.getFilenamesDate().indexOf(pDatePart.get());
			if (iDateIndex >= 0) {
				m_spinnerDate.setSelection(iDateIndex);
				m_spinnerHour.setSelection(pHour.get());
				output = search(iDateIndex, pHour.get(), pMinute.get(), pCameraName.get(), pImageName.get());
			}
		}
		if (!output) {
			Toast.makeText(this, R.string.playback_select_recent_motion_event_failed, Toast.LENGTH_SHORT).show();
		}
		return output;
	}

	void showFrame() {
		File fImage = m_tracker.getCurrentImageFile();
		// With no current file, or a file that fails to decode, the image is cleared.
		Bitmap image = (fImage != null) ? BitmapFactory.decodeFile(fImage.getAbsolutePath()) : null;
		m_image.setImageBitmap(image);

		StringBuilder bufDateTime = new StringBuilder();
		if (fImage != null) {
			// The text is the date and time taken from the file name, followed by the camera
			// folder name.
			MotionEventMarkers.getEventParts(fImage.getName(), bufDateTime, null);
			bufDateTime.append(" ").append(m_tracker.getCameraDirName());
		}
		m_textDatetime.setText(bufDateTime.toString());

		int iFps = m_tracker.getFramesPerSecond();
		// Speed 0 shows "||", 4 shows "x4", and -2 shows "-x2".
		m_textSpeed.setText(iFps == 0 ? "||" : (iFps > 0 ? "x" + iFps : "-x" + (-iFps)));
	}

	// steps the frames while playing, at the tracker's frames per second
	final Runnable m_runPlayback = new Runnable() {
		public void run() {
			int iFps = m_tracker.getFramesPerSecond();
			if (iFps != 0) {
				// Playback stops when no frame is left in the playing direction.
				boolean bStepped = (iFps > 0) ? m_tracker.imageStepForward(1) : m_tracker.imageStepBackward(1);
				if (!bStepped) {
					m_tracker.playbackStop();
				}
				showFrame();
			}
			if (m_bStarted) {
				// The next tick comes after 1000 / |fps| ms, so 4 fps gives 250 ms; while paused
				// it checks again every 250 ms.
				m_handler.postDelayed(this, (iFps == 0) ? 250 : 1000 / Math.abs(iFps));
			}
		}
	};

	@Override
	protected void onStart() {
		super.onStart();
		// Setting the flag before posting lets the runnable keep itself going; onStop clears it
		// and removes any pending run.
		m_bStarted = true;
		m_handler.post(m_runPlayback);
	}

	@Override
	protected void onStop() {
		super.onStop();
		m_bStarted = false;
		m_handler.removeCallbacks(m_runPlayback);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.playback_view_options, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean output = true;
		if (item.getItemId() == R.id.convert_to_video) {
			// Playback stops before converting, and the converter only opens when there is a
			// current frame.
			m_tracker.playbackStop();
			if (m_tracker.getCurrentImageFile() != null) {
				startActivity(ConvertToVideoFileActivity.createIntent(this, m_tracker));
			}
		} else {
			output = super.onOptionsItemSelected(item);
		}
		return output;
	}
}
