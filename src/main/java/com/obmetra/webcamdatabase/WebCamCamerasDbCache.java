/*
 * Process-wide cache for WebCamCamerasDb, held in static fields. It stores the two full-list
 * results, one per enabled flag, with their sizes, plus a list of selection names. Each method is
 * synchronized on the class, so reads and writes from different threads do not interleave.
 * clearCache resets everything, and WebCamCamerasDb calls it before each write.
 */
package com.obmetra.webcamdatabase;

import com.obmetra.common.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class WebCamCamerasDbCache
{
	static List<CameraRow> g_fetchAllRowsEnabledOnly;
	static List<CameraRow> g_fetchAllRowsAll;
	/**
	 * -1 means no count is known; it is reset to -1 on clear and set to the list size by
	 * setFetchAllRows.
	 */
	static int g_countAllRowsEnabledOnly = -1;
	static int g_countAllRowsAll = -1;
	static List<String> g_selectionNames;

	public synchronized static void clearCache()
	{
		g_fetchAllRowsEnabledOnly = null;
		g_countAllRowsEnabledOnly = -1;
		g_fetchAllRowsAll = null;
		g_countAllRowsAll = -1;
		g_selectionNames = null;
	}

	public synchronized static List<CameraRow> fetchAllRows(boolean bEnabledOnly)
	{
		List<CameraRow> output;

		if (bEnabledOnly)
		{
			output = g_fetchAllRowsEnabledOnly;
		}
		else
		{
			output = g_fetchAllRowsAll;
		}

		return output;
	}

	public synchronized static void setFetchAllRows(boolean bEnabledOnly, List<CameraRow> result)
	{
		if (bEnabledOnly)
		{
			g_fetchAllRowsEnabledOnly = result;
			g_countAllRowsEnabledOnly = result.size();
		}
		else
		{
			g_fetchAllRowsAll = result;
			g_countAllRowsAll = result.size();
		}
	}

	public synchronized static int countAllRows(boolean bEnabledOnly)
	{
		int output;

		if (bEnabledOnly)
		{
			output = g_countAllRowsEnabledOnly;
		}
		else
		{
			output = g_countAllRowsAll;
		}

		return output;
	}

	public synchronized static void setCountAllRows(boolean bEnabledOnly, int count)
	{
		if (bEnabledOnly)
		{
			g_countAllRowsEnabledOnly = count;
		}
		else
		{
			g_countAllRowsAll = count;
		}
	}

	/**
	 * Prefers the full list, since the enabled-only list may lack the row; returns null when
	 * neither list is cached or the id is absent, and the caller then queries the database.
	 */
	public synchronized static CameraRow fetchRow(long rowId)
	{
		CameraRow output = null;

		List<CameraRow> rows;

		if (g_fetchAllRowsAll != null) {
			rows = g_fetchAllRowsAll;
		} else {
			rows = g_fetchAllRowsEnabledOnly;
		}

		if (rows != null)
		{
			for(CameraRow row : rows)
			{
				if (row._id == rowId)
				{
					output = row;
					break;
				}
			}
		}

		return output;
	}

	public synchronized static CameraRow fetchRowByCameraName(String cameraName)
	{
		CameraRow output = null;

		List<CameraRow> rows;

		if (g_fetchAllRowsAll != null) {
			rows = g_fetchAllRowsAll;
		} else {
			rows = g_fetchAllRowsEnabledOnly;
		}

		if (rows != null)
		{
			for(CameraRow row : rows)
			{
				// StringUtils.equals is used because a row name or the requested name may be null.
				if (StringUtils.equals(row.name, cameraName))
				{
					output = row;
					break;
				}
			}
		}

		return output;
	}

	public synchronized static List<String> getSelectionNames()
	{
		List<String> output;

		if (g_selectionNames == null)
		{
			output = null;
		}
		else
		{
			// Returns a copy, so callers can change their list without altering the cache; null
			// means no names are cached.
			output = new ArrayList<String>(g_selectionNames);
		}

		return output;
	}

	public synchronized static void setSelectionNames(List<String> result)
	{
		// Stores a copy, so later changes to the caller's list do not reach the cache.
		g_selectionNames = new ArrayList<String>(result);
	}
}
