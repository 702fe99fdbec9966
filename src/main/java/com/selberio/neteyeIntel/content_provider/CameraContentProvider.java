/*
 * Answers queries by reading all camera rows from the camera database, sorting them and copying
 * each into a MatrixCursor whose columns follow the caller's projection. A single-camera URI
 * reuses the same full scan and keeps only the row whose id matches the number ending the URI. The
 * cursor is registered for change notification on the queried URI and wrapped before it is
 * returned. Every write method throws.
 */
package com.selberio.neteyeIntel.content_provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.obmetra.androidutils.CursorNoErrorOnClosed;
import com.obmetra.common.Ptr;
import com.obmetra.webcamdatabase.CameraRow;
import com.obmetra.webcamdatabase.WebCamCamerasDb;
import com.obmetra.webcamdrivers.WebCamUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Read-only provider behind CameraTable: content://AUTHORITY/cameras lists the cameras, .../cameras/# one camera. */
public class CameraContentProvider extends ContentProvider {
	static final String TAG = CameraContentProvider.class.getSimpleName();

	static final int CAMERAS = 1;
	static final int CAMERA_ID = 2;
	static final UriMatcher g_uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		g_uriMatcher.addURI(CameraTable.AUTHORITY, "cameras", CAMERAS);
		// The # wildcard matches only a numeric segment, so cameras/abc falls through to NO_MATCH.
		g_uriMatcher.addURI(CameraTable.AUTHORITY, "cameras/#", CAMERA_ID);
	}
	static final String[] ALL_COLUMNS = { CameraTable._ID, CameraTable.IP, CameraTable.PORT, CameraTable.NAME, CameraTable.TYPE,
			CameraTable.EXTRA1, CameraTable.EXTRA2, CameraTable.EXTRA3, CameraTable.EXTRA4 };

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public String getType(Uri uri) {
		switch (g_uriMatcher.match(uri)) {
		case CAMERAS:
			return CameraTable.CONTENT_TYPE;
		case CAMERA_ID:
			return CameraTable.CONTENT_ITEM_TYPE;
		default:
			return null;
		}
	}

	// selection and sortOrder are not supported: rows come in CameraTable.DEFAULT_SORT_ORDER
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		final int iMatch = g_uriMatcher.match(uri);
		if (iMatch == UriMatcher.NO_MATCH)
			throw new IllegalArgumentException("Unknown URI " + uri);

		// A null projection means every column in ALL_COLUMNS.
		MatrixCursor cursor = new MatrixCursor(projection != null ? projection : ALL_COLUMNS);
		List<CameraRow> rows;
		WebCamCamerasDb dbHelper = new WebCamCamerasDb(getContext());
		try {
			dbHelper.open();
			rows = new ArrayList<CameraRow>(dbHelper.fetchAllRows(false));
		} finally {
			// Closed in finally, so the database is released even if opening or fetching throws.
			dbHelper.close();
		}
		// The rows are first copied into a new list, so the sort works on a list this method owns.
		// They are then sorted by name in descending order, because b is compared against a.
		Collections.sort(rows, (a, b) -> b.name.compareTo(a.name));

		for (CameraRow row : rows) {
			// For cameras/7 only the row with _id 7 is kept; an unknown id yields an empty cursor
			// rather than an error.
			if (iMatch == CAMERA_ID && row._id != ContentUris.parseId(uri))
				continue;
			Ptr<Integer> pPort = new Ptr<Integer>();
			// Only the port is taken from the URL; the IP column below carries the whole URL
			// string.
			WebCamUtils.getHostAndPortFromUrl(row.url, -1, null, pPort, null);

			// RowBuilder.add(column, value) skips the columns left out of the projection
			cursor.newRow().add(CameraTable._ID, row._id).add(CameraTable.IP, row.url).add(CameraTable.PORT, pPort.get())
					.add(CameraTable.NAME, row.name).add(CameraTable.TYPE, row.type)
					.add(CameraTable.EXTRA1, row.camInstance).add(CameraTable.EXTRA2, row.enabled)
					.add(CameraTable.EXTRA3, row.setNames).add(CameraTable.EXTRA4, Long.toString(row.bitOptions));
		}
		// Lets observers of this URI be told when the resolver reports a change.
		cursor.setNotificationUri(getContext().getContentResolver(), uri);
		return new CursorNoErrorOnClosed(cursor);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		throw new UnsupportedOperationException("read only");
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("read only");
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("read only");
	}
}
