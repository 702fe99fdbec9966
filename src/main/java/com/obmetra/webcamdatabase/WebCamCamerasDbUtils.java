/*
 * Static helpers over the camera database. They count cameras, export rows to an XML string, and
 * keep named selection sets stored in each row's setNames, which can be saved from, loaded into or
 * removed from the enabled flags. importXml parses a cameras document and creates, updates or
 * queues rows for deletion under a maximum count. Counts and names are looked up in
 * WebCamCamerasDbCache first, and values read from the database are written back there.
 */
package com.obmetra.webcamdatabase;

import android.database.Cursor;
import android.util.Log;

import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.jsputils.EncodingUtils;
import com.obmetra.webcamdrivers.LastBitmapCache;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class WebCamCamerasDbUtils
{
	private static final String TAG = WebCamCamerasDbUtils.class.getSimpleName();
	public static final String SET_ALL = "All";
	public static final String SET_NONE = "None";

	/**
	 * Tries a cached count first, then a cached row list, then a database cursor. A negative
	 * cached count means nothing is cached. With a null helper and nothing cached it returns 0.
	 * Only a count taken from the database is stored back. The do/while(false) is a block that
	 * break can leave.
	 */
	public static int getTotalCameraCount(WebCamCamerasDb dbHelper)
	{
		int output;

		do
		{
			// Try count based on all rows first
			output = WebCamCamerasDbCache.countAllRows(false);
			if (output >= 0)
			{
				break;
			}

			// Try list based on all rows next
			List<CameraRow> rows;
			rows = WebCamCamerasDbCache.fetchAllRows(false);
			if (rows != null)
			{
				output = rows.size();
				break;
			}

			if (dbHelper == null)
			{
				// Out of options
				output = 0;
				break;
			}

			// We don't have rows cached.  Query the database.
			// Query based on all rows
			Cursor c = dbHelper.fetchAllCursor();
			output = c.getCount();
			c.close();

			WebCamCamerasDbCache.setCountAllRows(false, output);
		}
		while(false);

		return output;
	}

	public static boolean hasOneOrMoreCameras(WebCamCamerasDb dbHelper)
	{
		boolean output;

		int nCount = getTotalCameraCount(dbHelper);

		output = nCount > 0;

		return output;
	}

	/**
	 * Uses the same three-step lookup as getTotalCameraCount, but the true flag limits it to
	 * enabled rows. The enabled count is cached only when it comes from the database.
	 */
	public static boolean hasOneOrMoreEnabledCameras(WebCamCamerasDb dbHelper)
	{
		boolean output;

		do
		{
			// Try count based on enabled rows first
			int nCount = WebCamCamerasDbCache.countAllRows(true);
			if (nCount >= 0)
			{
				output = nCount > 0;
				break;
			}

			// Try list based on enabled rows next
			List<CameraRow> rows;
			rows = WebCamCamerasDbCache.fetchAllRows(true);
			if (rows != null)
			{
				nCount = rows.size();
				output = nCount > 0;
				break;
			}

			if (dbHelper == null)
			{
				// Out of options
				output = false;
				break;
			}

			// We don't have rows cached.  Query the database.
			// Query based on enabled rows
			Cursor c = dbHelper.fetchAllEnabledCursor();
			nCount = c.getCount();
			output = nCount > 0;
			c.close();

			WebCamCamerasDbCache.setCountAllRows(true, nCount);
		}
		while (false);

		return output;
	}

	/**
	 * A null specificId exports every row. -1 exports only rows whose enabled string parses as
	 * true. Any other value exports only the row with that _id, so 5 yields at most row 5.
	 * dbHelper must not be null.
	 */
	public static String exportCamerasToXml(WebCamCamerasDb dbHelper, Integer specificId)
	{
		StringBuilder buf = new StringBuilder();

		buf.append("<cameras>\n");

		List<CameraRow> cams = dbHelper.fetchAllRows(false);
		for(CameraRow row : cams)
		{
			boolean bOutput = false;

			if (specificId != null && specificId == -1)
			{
				// enabled only
				if (Boolean.parseBoolean(row.enabled))
				{
					bOutput = true;
				}
			}
			else if (specificId == null ||
						row._id == specificId)
			{
				bOutput = true;
			}

			if (bOutput)
			{
				row.appendXml(buf);
				buf.append("\n");
			}
		}

		buf.append("</cameras>\n");

		return buf.toString();
	}

	/**
	 * On a cache miss, every row's setNames adds its names to one list through
	 * CameraRow.getSetNames. The list is sorted and cached before it is returned.
	 */
	public static List<String> getSelectionNames(WebCamCamerasDb dbHelper)
	{
		List<String> output;

		output = WebCamCamerasDbCache.getSelectionNames();

		if (output == null)
		{
			List<String> names = new ArrayList<String>();
			List<CameraRow> cams = dbHelper.fetchAllRows(false);
			for(CameraRow row : cams)
			{
				CameraRow.getSetNames(row.setNames, names);
			}

			Collections.sort(names);
			WebCamCamerasDbCache.setSelectionNames(names);

			output = names;
		}

		return output;
	}

	/**
	 * Rows whose enabled is null or parses as true gain the set name, and all other rows lose it.
	 * Only rows whose membership changed are written back.
	 */
	public static void saveSelectionAsName(WebCamCamerasDb dbHelper,
										   String strSetName)
	{
		List<CameraRow> cams = dbHelper.fetchAllRows(false);
		for(CameraRow row : cams)
		{
			boolean bChanged;

			if (row.enabled == null ||
				Boolean.valueOf(row.enabled))
			{
				bChanged = row.addSetName(strSetName);
			}
			else
			{
				bChanged = row.removeSetName(strSetName);
			}

			if (bChanged)
			{
				dbHelper.updateRow(row);
			}
		}
	}

	// Returns true if setName is valid, false if not
	public static boolean loadSelectionName(WebCamCamerasDb dbHelper,
											String strSetName)
	{
		// A null enabled counts as enabled, as in saveSelectionAsName. The result is true only
		// when a named set, neither All nor None, leaves at least one row enabled, so All and None
		// always return false.
		boolean output = false;

		boolean bNone = SET_NONE.equals(strSetName);
		boolean bAll = SET_ALL.equals(strSetName);

		List<CameraRow> cams = dbHelper.fetchAllRows(false);
		for(CameraRow row : cams)
		{
			boolean bEnabled;

			if (row.enabled == null ||
				Boolean.valueOf(row.enabled))
			{
				bEnabled = true;
			}
			else
			{
				bEnabled = false;
			}

			boolean bShouldBeEnabled = bAll || row.isInSetName(strSetName);

			// None overrides both All and set membership, so every row ends disabled.
			if (bNone)
			{
				bShouldBeEnabled = false;
			}

			// Only rows whose state differs are updated.
			if (bEnabled != bShouldBeEnabled)
			{
				row.enabled = Boolean.toString(bShouldBeEnabled);

				dbHelper.updateRow(row);
			}

			if (bShouldBeEnabled && !bNone && !bAll)
			{
				output = true;
			}
		}

		// The bitmap cache is cleared on every call, even when no row changed.
		LastBitmapCache.clearCache();

		return output;
	}

	public static void deleteSelectionName(WebCamCamerasDb dbHelper,
										   String strSetName)
	{
		// Every row loses the set name, and only changed rows are written back.
		List<CameraRow> cams = dbHelper.fetchAllRows(false);
		for(CameraRow row : cams)
		{
			boolean bChanged = row.removeSetName(strSetName);
			if (bChanged)
			{
				dbHelper.updateRow(row);
			}
		}
	}

	/**
	 * Null passes through. For " a,b's " the trim gives "a,b's", removing commas gives "ab's", and
	 * removing quotes gives "abs".
	 */
	public static String filterSetName(String strSetName)
	{
		String output = strSetName;

		if (output != null)
		{
			output = output.trim();
			if (output.contains(","))
			{
				output = output.replaceAll(",", "");
			}
			if (output.contains("'"))
			{
				output = output.replaceAll("'", "");
			}
		}

		return output;
    }

	/**
	 * Returns 1 on success. A camera that throws sets 0 and processing goes on. Reaching
	 * iMaxCameras sets 2 and stops the loop, so the last status set wins.
	 */
	public static int importXml(WebCamCamerasDb dbHelper,
				     int iMaxCameras,
					 Ptr<Boolean> pOverwrite,
					 InputStream is,
					 Ptr<Integer> firstCameraId,
					boolean bSingleCameraMode)
			throws ParserConfigurationException, SAXException, IOException
	{
		final int IMPORT_SUCCEEDED = 1;
		final int IMPORT_FAILED = 0;
		final int IMPORT_OVERLIMIT = 2;

		int output = IMPORT_SUCCEEDED;

		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		try
		{
			// Reject DOCTYPE declarations so external entities can't be resolved
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		}
		catch (ParserConfigurationException e)
		{
			// Parser doesn't support this feature
		}
		DocumentBuilder db = dbf.newDocumentBuilder();
		Document doc = db.parse(is);
		Node attrOverwrite;

		NodeList roots = doc.getElementsByTagName("cameras");

		// The document needs a cameras element; otherwise item(0) is null and this call throws.
		attrOverwrite = roots.item(0).getAttributes().getNamedItem("overwrite");

		if (attrOverwrite != null)
		{
			// The attribute can only turn pOverwrite on, so the caller's starting value stands
			// when it is absent or false.
			if (StringUtils.toboolean(attrOverwrite.getNodeValue()))
			{
				pOverwrite.set(true);
			}
		}

		List<CameraRow> existingCameras;
		// This name list is a snapshot. Cameras created by this import are not added, so a later
		// entry with the same name is not seen as existing.
		existingCameras = dbHelper.fetchAllRows(false);

		List<String> existingNames = new ArrayList<String>();
		for(CameraRow row : existingCameras)
		{
			existingNames.add(row.name);
		}

		ArrayList<String> arrNamesToDelete = new ArrayList<String>();

		NodeList cameras = doc.getElementsByTagName("camera");
		// Starts from the current total; only created rows add to it.
		int iCurrCount = getTotalCameraCount(dbHelper);
		int iCount = cameras.getLength();
		for (int i = 0; i < iCount; i++)
		{
			// Checked before every entry, including deletes and skips. With 10 cameras and a limit
			// of 10, no entry is handled, not even an overwrite.
			if (iCurrCount >= iMaxCameras)
			{
				output = IMPORT_OVERLIMIT;
				break;
			}

			Node camera = cameras.item(i);

			String strAttrDelete;

			NamedNodeMap attrs = camera.getAttributes();

			try
			{
				CameraRow row = new CameraRow();

				// A missing name, type or url attribute throws here or below, and the catch marks
				// the import failed.
				row.name = CameraRow.filterName(attrs.getNamedItem("name").getNodeValue());

				strAttrDelete = null;

				if (attrs.getNamedItem("delete") != null)
				{
					strAttrDelete = attrs.getNamedItem("delete").getNodeValue();
				}

				boolean bDelete = StringUtils.toboolean(strAttrDelete);

				// Check for overwrite
				boolean bUpdateInstead = false;
				// An existing name with overwrite and delete is queued. An existing name with
				// overwrite is updated. An existing name without overwrite is skipped. A new name
				// with delete is skipped, and any other new name is created.
				if (existingNames.contains(row.name))
				{
					if (pOverwrite.get())
					{
						if (bDelete)
						{
							// we're done
							arrNamesToDelete.add(row.name);
							continue;
						}
						else
						{
							// The stored row replaces the new one, so its _id and ordinal are kept
							// while the fields below are overwritten.
							row = dbHelper.fetchRowByCameraName(row.name);

							bUpdateInstead = true;
						}
					}
					else
					{
						continue;
					}
				}
				else
				{
					if (bDelete)
					{
						// This one had 'delete', but there is no camera by this name.
						continue;
					}
				}

				row.type = attrs.getNamedItem("type").getNodeValue();
				row.url = attrs.getNamedItem("url").getNodeValue();
				row.camInstance = "1";
				if (attrs.getNamedItem("camInstance") != null)
				{
					row.camInstance = attrs.getNamedItem("camInstance").getNodeValue();
				}

				row.username = "";
				if (attrs.getNamedItem("username") != null)
				{
					row.username = attrs.getNamedItem("username").getNodeValue();
				}

				row.password = "";
				if (attrs.getNamedItem("password") != null)
				{
					row.password = EncodingUtils.decodeVar(attrs.getNamedItem("password").getNodeValue());
				}

				// In single-camera mode imported rows start disabled, and the file's enabled and
				// setNames are ignored.
				row.enabled = bSingleCameraMode?Boolean.FALSE.toString():Boolean.TRUE.toString();
				if (attrs.getNamedItem("enabled") != null)
				{
					if (!bSingleCameraMode)
					{
						row.enabled = attrs.getNamedItem("enabled").getNodeValue();
					}
				}

				row.setNames = "";
				if (attrs.getNamedItem("setNames") != null)
				{
					if (!bSingleCameraMode)
					{
						row.setNames = attrs.getNamedItem("setNames").getNodeValue();
					}
				}

				// Without the attribute the row keeps its current bitOptions. An unparsable value
				// falls back to the given default.
				if (attrs.getNamedItem("bitOptions") != null)
				{
					row.bitOptions = StringUtils.tolong(attrs.getNamedItem("bitOptions").getNodeValue(), 4194304L);
				}

				row.portOverrides = "";
				if (attrs.getNamedItem("portOverrides") != null)
				{
					row.portOverrides = attrs.getNamedItem("portOverrides").getNodeValue();
				}

				// Put this one at the end
				if (!bUpdateInstead)
				{
					// One past the highest ordinal places new rows last.
					row.ordinal = dbHelper.getMaxOrdinal() + 1;
				}

				if (!bUpdateInstead)
				{
					dbHelper.createRow(row);
				}
				else
				{
					dbHelper.updateRow(row);
				}

				// This is set after each successful entry, so it ends with the _id of the last row
				// written.
				if (firstCameraId != null)
				{
					firstCameraId.set(row._id);
				}

				if (!bUpdateInstead)
				{
					++iCurrCount;
				}
			}
			catch (Exception e)
			{
				// The failing entry is logged and the loop moves on to the next camera.
				Log.e(TAG, "failed to add camera: " + camera.toString(), e);
				output = IMPORT_FAILED;
			}
		}

		// Now we can delete cameras
		for(String strDeleteName : arrNamesToDelete)
		{
			// Deletions run after the loop, even after an over-limit stop. A null row means the
			// name is already gone.
			CameraRow row = dbHelper.fetchRowByCameraName(strDeleteName);

			if (row != null)
			{
				dbHelper.deleteRow(row._id);
			}
		}

		return output;
	}


	public static int importXml(WebCamCamerasDb dbHelper,
								int iMaxCameras,
								Ptr<Boolean> pOverwrite,
								InputStream is,
								Ptr<Integer> firstCameraId)
			throws ParserConfigurationException, SAXException, IOException
	{
		int output;

		// Imports with single-camera mode off.
		output = importXml(dbHelper, iMaxCameras, pOverwrite, is, firstCameraId, false);

		return output;
	}
}
