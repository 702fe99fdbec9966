/*
 * Keeps a map from widget ids to camera row ids, cached in a static HashMap and persisted as one
 * comma-separated string in the "widgets" preferences. The map is loaded from preferences on first
 * access. Each add or remove changes the cached map and then rewrites the whole string, and
 * getCameraRowForWidgetId resolves the mapped id through the camera database.
 */
package com.selberio.neteyeIntel;

import android.content.Context;
import android.content.SharedPreferences;

import com.obmetra.webcamdatabase.CameraRow;
import com.obmetra.webcamdatabase.WebCamCamerasDb;

import java.util.HashMap;
import java.util.Map;

public class WidgetUtils {

	/**
	 * Filled lazily by getWidgetMappings; saveWidgetMappings reads it directly, so it must be
	 * loaded first, as the add and remove paths do.
	 */
	static HashMap<Integer, Long> _gWidgetMappings;
	static final String PREFS_NAME = "widgets";
	static final String PREFS_KEY_MAPPINGS = "mappings";
	
	public static Long getCameraRowIdForWidgetId(Context context, int iWidgetId) {
		HashMap<Integer, Long> mappings = getWidgetMappings(context);
		Long lCameraRowId = mappings.get(iWidgetId);
		return lCameraRowId;
	}
	
	/**
	 * Returns null when the widget has no mapping, when the database returns no row, or when the
	 * row's _id is negative.
	 */
	public static CameraRow getCameraRowForWidgetId(Context context, int iWidgetId, WebCamCamerasDb dbHelper) {
		
		CameraRow output = null;
		
		Long lCameraRowId = getCameraRowIdForWidgetId(context, iWidgetId);
		if(lCameraRowId != null) {
			output = dbHelper.fetchRow(lCameraRowId);
			if(output != null && output._id < 0) {
				output = null;
			} 
		}

		
		return output;
	}
	
	public static void addWidgetIdForCameraRowId(Context context, int iWidgetId, Long lCameraRowId) {
		HashMap<Integer, Long> mappings = getWidgetMappings(context);
		mappings.put(iWidgetId, lCameraRowId);
		saveWidgetMappings(context);
	}
	
	public static void removeWidgetId(Context context, int iWidgetId) {
		HashMap<Integer, Long> mappings = getWidgetMappings(context);
		mappings.remove(iWidgetId);
		
		saveWidgetMappings(context);
	}
	
	static HashMap<Integer, Long> getWidgetMappings(Context context) {
		// Double-checked loading under the class lock, so the preferences are read only by the
		// first caller. The stored string "5=12,7=3," maps widgets 5 and 7 to rows 12 and 3. split
		// drops the trailing empty piece, and an empty stored string gives one empty piece, which
		// the length check skips.
		if(_gWidgetMappings == null) {
			synchronized(WidgetUtils.class) {
				if(_gWidgetMappings == null) {
					_gWidgetMappings = new HashMap<Integer, Long>();
					SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, 0);
					String strMappings = prefs.getString(PREFS_KEY_MAPPINGS, "");
					String [] aMappings = strMappings.split(",");
					for(String strMapping : aMappings) {
						if(strMapping != null && strMapping.length() > 0) {
							String [] aSplit = strMapping.split("=");

							int iWidgetId = Integer.parseInt(aSplit[0]);
							long iCameraRowId = Long.parseLong(aSplit[1]);

							_gWidgetMappings.put(iWidgetId, iCameraRowId);
						}
						
					}
				}
			}
		}
		return _gWidgetMappings;
	}
	
	/**
	 * Rebuilds the full string from the cached map, with a comma after each entry, and commits it
	 * synchronously; entry order follows HashMap iteration.
	 */
	static void saveWidgetMappings(Context context) {
		synchronized(WidgetUtils.class) {
			StringBuilder buf = new StringBuilder();
			for(Map.Entry<Integer, Long> entry : _gWidgetMappings.entrySet()) {
				buf.append(entry.getKey()).append("=").append(entry.getValue()).append(",");
			}
	
			SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, 0);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString(PREFS_KEY_MAPPINGS, buf.toString());
			editor.commit();
		}
	}
	
}
