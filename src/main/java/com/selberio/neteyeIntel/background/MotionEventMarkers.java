/*
 * Keeps, per record path, a lazily loaded in-memory list of marker strings backed by a
 * newline-separated text file in that folder, and turns frame paths into markers and back. Appends
 * trim the list to the newest 200 and mark it dirty. The file is rewritten only by
 * saveToDiskIfNeeded, which notifyRecordingsDeleted also calls after pruning markers whose frame
 * is gone. All list access holds the class lock, and the remaining static methods parse a marker's
 * date, time and camera name for display.
 */
package com.selberio.neteyeIntel.background;

import com.obmetra.WebCamViewerCommon.SdCardUtils;
import com.obmetra.common.Ptr;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The list of motion events of a record path. A marker names the recorded frame of the event by its path
 * below the record path: yyyy_MM_dd/HH_mm/camDir/yyyyMMdd_HHmmss_mmmm_camDir.jpg
 */
public class MotionEventMarkers {
	static final String TAG = "MotionEventMarkers";
	static final String MARKERS_FILENAME = "motion_events.txt";
	static final int MAX_MARKERS = 200;

	static final Map<String, List<String>> g_mapMarkers = new HashMap<String, List<String>>();
	static final Map<String, Boolean> g_mapDirty = new HashMap<String, Boolean>();

	public static String getMotionEventMarkerFromFramePath(String strRecordPath, String strFramePath) {
		String[] parts = strFramePath.replace('\\', '/').split("/");
		StringBuilder output = new StringBuilder();
		// Keeps only the last four path segments, so a/b/c/d/e.jpg yields b/c/d/e.jpg; a path with
		// fewer segments is returned whole, with backslashes turned into slashes.
		for (int i = Math.max(0, parts.length - 4); i < parts.length; i++) {
			if (output.length() > 0) {
				output.append('/');
			}
			output.append(parts[i]);
		}
		return output.toString();
	}

	public static String getFramePathFromMotionEventMarker(String strRecordPath, String strMarker) {
		return strRecordPath + "/" + strMarker;
	}

	/**
	 * Callers hold the class lock, since both maps are plain HashMaps. The first call for a path
	 * loads the file with empty lines skipped; a missing or unreadable file starts an empty list.
	 */
	static synchronized List<String> getList(String strRecordPath) {
		List<String> output = g_mapMarkers.get(strRecordPath);
		if (output == null) {
			output = new ArrayList<String>();
			File f = new File(strRecordPath, MARKERS_FILENAME);
			String strContent = f.exists() ? SdCardUtils.readFromFileNoEx(f.getPath()) : null;
			if (strContent != null) {
				for (String strLine : strContent.split("\n")) {
					if (strLine.length() > 0) {
						output.add(strLine);
					}
				}
			}
			g_mapMarkers.put(strRecordPath, output);
		}
		return output;
	}

	public static synchronized void appendMotionEventMarker(String strRecordPath, String strMarker) {
		List<String> list = getList(strRecordPath);
		list.add(strMarker);
		// Drops from the front, where the oldest entries are, once the list passes 200.
		while (list.size() > MAX_MARKERS) {
			list.remove(0);
		}
		g_mapDirty.put(strRecordPath, Boolean.TRUE);
	}

	public static synchronized void saveToDiskIfNeeded(String strRecordPath) {
		// The dirty mark is cleared only when the write succeeds, so a failed write is retried on
		// the next call.
		if (Boolean.TRUE.equals(g_mapDirty.get(strRecordPath))
				&& SdCardUtils.writeToFileNoEx(new File(strRecordPath, MARKERS_FILENAME).getPath(), String.join("\n", getList(strRecordPath)))) {
			g_mapDirty.remove(strRecordPath);
		}
	}

	// oldest first
	public static synchronized String[] getMotionEventMarkers(String strRecordPath) {
		return getList(strRecordPath).toArray(new String[0]);
	}

	public static synchronized void notifyRecordingsDeleted(String strRecordPath) {
		Iterator<String> it = getList(strRecordPath).iterator();
		while (it.hasNext()) {
			// A marker stays only while its frame file still exists under the record path.
			if (!new File(getFramePathFromMotionEventMarker(strRecordPath, it.next())).exists()) {
				it.remove();
				g_mapDirty.put(strRecordPath, Boolean.TRUE);
			}
		}
		saveToDiskIfNeeded(strRecordPath);
	}

	// marker or plain frame file name -> "yyyy-MM-dd HH:mm:ss" and the camera dir name
	public static void getEventParts(String strMarker, StringBuilder bufDateTime, StringBuilder bufName) {
		String strFilename = strMarker.substring(strMarker.lastIndexOf('/') + 1);
		// The limit of 4 keeps underscores in the camera name inside the last part:
		// yyyyMMdd_HHmmss_mmmm_my_cam.jpg gives yyyy-MM-dd HH:mm:ss and my_cam.
		String[] parts = strFilename.split("_", 4);
		// A name that does not match the pattern leaves both buffers untouched.
		if (parts.length < 4 || parts[0].length() != 8 || parts[1].length() != 6) {
			return;
		}
		String d = parts[0], t = parts[1];
		bufDateTime.append(d, 0, 4).append('-').append(d, 4, 6).append('-').append(d, 6, 8).append(' ')
			.append(t, 0, 2).append(':').append(t, 2, 4).append(':').append(t, 4, 6);
		if (bufName != null) {
			String strName = parts[3];
			int iDot = strName.lastIndexOf('.');
			bufName.append(iDot >= 0 ? strName.substring(0, iDot) : strName);
		}
	}

	public static String prettyPrintEventTitle(String strMarker, boolean bNameFirst, boolean bIncludeName) {
		StringBuilder bufDateTime = new StringBuilder();
		StringBuilder bufName = new StringBuilder();
		getEventParts(strMarker, bufDateTime, bufName);
		String output = bufDateTime.toString();
		if (bIncludeName) {
			// With an unparseable marker both parts are empty, so the result is an empty string,
			// or a single space when the name is included.
			output = bNameFirst ? bufName + " " + output : output + " " + bufName;
		}
		return output;
	}

	public static boolean getMotionEventMarkerInfo(String strMarker, Ptr<String> pDatePart, Ptr<String> pCameraName,
			Ptr<Integer> pHour, Ptr<Integer> pMinute, Ptr<String> pImageName) {
		String[] parts = strMarker.split("/");
		// Expects exactly four segments: the date folder, the HH_mm folder, the camera folder and
		// the file name.
		if (parts.length != 4) {
			return false;
		}
		String[] hourMinute = parts[1].split("_");
		try {
			// A missing minute after the underscore or a non-numeric part throws and is reported
			// as false; the date, camera and image outputs are then left unset.
			pHour.set(Integer.parseInt(hourMinute[0]));
			pMinute.set(Integer.parseInt(hourMinute[1]));
		} catch (Exception e) {
			return false;
		}
		pDatePart.set(parts[0]);
		pCameraName.set(parts[2]);
		pImageName.set(parts[3]);
		return true;
	}
}
