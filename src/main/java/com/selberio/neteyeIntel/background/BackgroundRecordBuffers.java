/*
 * Encodes each frame as JPEG at the record quality and either writes it at once or parks the bytes
 * in a shared map keyed by path. commitFileOrBuffer later writes a parked frame with the temporary
 * prefix stripped from its path, and discardFileOrBuffer drops it. Every successful disk write
 * adds to a running byte total.
 */
package com.selberio.neteyeIntel.background;

import android.graphics.Bitmap;

import com.obmetra.WebCamViewerCommon.SdCardUtils;
import com.obmetra.common.Ptr;
import com.selberio.neteyeIntel.RecordSettings;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Writes record-mode frames: straight to their file, or, while the pre-motion frames are kept, held in memory
 * under their temporary name (".tttemppp" before the date) until a motion decision commits or discards them.
 */
public class BackgroundRecordBuffers {
	static final String TEMP_PREFIX = ".tttemppp";

	public static long g_lBytesWritten;

	static final Map<String, byte[]> g_mapBuffers = new HashMap<String, byte[]>();

	static boolean writeFile(String strFilePath, byte[] data) {
		boolean output = SdCardUtils.writeToFileNoEx(strFilePath, data);
		if (output) {
			// Counted only after a successful write, so failed writes never inflate the total.
			g_lBytesWritten += data.length;
		}
		return output;
	}

	public static String saveToFileOrBuffer(String strFilePath, Bitmap image, boolean bBufferOnly, boolean bLastMotionDetected,
			RecordSettings recordSettings, Ptr<Boolean> pTriedWrite, RecordStatus recordStatus) {
		// Stays false when encoding fails or the frame is only buffered, so the caller can tell
		// whether a real disk write was attempted.
		pTriedWrite.set(false);
		ByteArrayOutputStream baBuf = new ByteArrayOutputStream();
		if (!image.compress(Bitmap.CompressFormat.JPEG, recordSettings.getRecordQuality(), baBuf)) {
			return null;
		}
		byte[] data = baBuf.toByteArray();
		if (bBufferOnly) {
			synchronized (g_mapBuffers) {
				// A second frame under the same path replaces the earlier bytes.
				g_mapBuffers.put(strFilePath, data);
			}
			return strFilePath;
		}
		pTriedWrite.set(true);
		return writeFile(strFilePath, data) ? strFilePath : null;
	}

	public static boolean commitFileOrBuffer(String strFilePath, RecordStatus recordStatus) {
		byte[] data;
		synchronized (g_mapBuffers) {
			data = g_mapBuffers.remove(strFilePath);
		}
		if (data == null) {
			return false;
		}
		// Returns false when nothing was buffered under this path. For example a buffered path
		// ending in .tttempppyyyyMMdd_HHmmss_mmmm_cam.jpg is written as
		// yyyyMMdd_HHmmss_mmmm_cam.jpg in the same folder; every occurrence of the prefix is
		// removed.
		return writeFile(strFilePath.replace(TEMP_PREFIX, ""), data);
	}

	public static void discardFileOrBuffer(String strFilePath) {
		synchronized (g_mapBuffers) {
			g_mapBuffers.remove(strFilePath);
		}
	}
}
