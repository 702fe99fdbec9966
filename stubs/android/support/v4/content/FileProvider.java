// Stands in for android.support.v4.content.FileProvider of the Android support library (support-compat 28),
// which no Maven registry serves: a ContentProvider that maps files under the roots named in its
// "android.support.FILE_PROVIDER_PATHS" <paths> meta-data xml to content://<authority>/<name>/<path> URIs,
// and serves them through query and openFile.
package android.support.v4.content;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import org.xmlpull.v1.XmlPullParser;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Maps files under the roots in the provider's paths meta-data to content URIs and serves them.
 * Only external-path tags are read, unlike the support library, which also reads root-path,
 * files-path, cache-path and the other external-* tags. A file under one of those other roots
 * therefore makes getUriForFile throw IllegalArgumentException, and a URI naming them fails in
 * getFileForUri.
 */
public class FileProvider extends ContentProvider {
	private static final String META_DATA_FILE_PROVIDER_PATHS = "android.support.FILE_PROVIDER_PATHS";
	private static final String[] COLUMNS = { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE };
	private static final HashMap<String, Map<String, File>> g_rootsByAuthority = new HashMap<String, Map<String, File>>();

	private Map<String, File> m_roots;

	@Override
	public boolean onCreate() {
		return true;
	}

	/**
	 * The support library's attachInfo throws SecurityException when the provider is exported or
	 * does not grant URI permissions; this stub checks neither.
	 */
	@Override
	public void attachInfo(Context ctx, ProviderInfo info) {
		super.attachInfo(ctx, info);
		m_roots = getRoots(ctx, info.authority.split(";")[0]);
	}

	public static Uri getUriForFile(Context ctx, String strAuthority, File file) {
		String strPath;
		try {
			strPath = file.getCanonicalPath();
		}
		catch (IOException e) {
			throw new IllegalArgumentException("Failed to resolve canonical path for " + file);
		}
		Map.Entry<String, File> best = null;
		for (Map.Entry<String, File> root : getRoots(ctx, strAuthority).entrySet()) {
			String strRoot = root.getValue().getPath();
			if (isUnder(strPath, strRoot) && (best == null || strRoot.length() > best.getValue().getPath().length())) {
				best = root;
			}
		}
		if (best == null) {
			throw new IllegalArgumentException("Failed to find configured root that contains " + strPath);
		}
		String strRoot = best.getValue().getPath();
		String strRel = strPath.substring(strRoot.endsWith("/") ? strRoot.length() : strRoot.length() + 1);
		return new Uri.Builder().scheme("content").authority(strAuthority)
			.encodedPath(Uri.encode(best.getKey()) + '/' + Uri.encode(strRel, "/")).build();
	}

	/**
	 * A projection column other than the display name or size stays here as a column holding null,
	 * while the support library drops such columns from the cursor.
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		File file = getFileForUri(uri);
		if (projection == null) {
			projection = COLUMNS;
		}
		MatrixCursor output = new MatrixCursor(projection, 1);
		Object[] row = new Object[projection.length];
		for (int i = 0; i < projection.length; i++) {
			if (OpenableColumns.DISPLAY_NAME.equals(projection[i])) {
				row[i] = file.getName();
			}
			else if (OpenableColumns.SIZE.equals(projection[i])) {
				row[i] = file.length();
			}
		}
		output.addRow(row);
		return output;
	}

	@Override
	public String getType(Uri uri) {
		String strName = getFileForUri(uri).getName();
		int iDot = strName.lastIndexOf('.');
		String output = null;
		if (iDot >= 0) {
			output = MimeTypeMap.getSingleton().getMimeTypeFromExtension(strName.substring(iDot + 1).toLowerCase());
		}
		return output != null ? output : "application/octet-stream";
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		return ParcelFileDescriptor.open(getFileForUri(uri), ParcelFileDescriptor.parseMode(mode));
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		throw new UnsupportedOperationException("No external inserts");
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("No external updates");
	}

	/**
	 * The support library deletes the file the URI names and returns 1 or 0; this stub throws
	 * instead and leaves the file alone.
	 */
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("No external deletes");
	}

	private File getFileForUri(Uri uri) {
		String strPath = uri.getEncodedPath();
		int iSplit = strPath.indexOf('/', 1);
		if (iSplit < 0) {
			throw new IllegalArgumentException("Unable to find configured root for " + uri);
		}
		File root = m_roots.get(Uri.decode(strPath.substring(1, iSplit)));
		if (root == null) {
			throw new IllegalArgumentException("Unable to find configured root for " + uri);
		}
		File output;
		try {
			output = new File(root, Uri.decode(strPath.substring(iSplit + 1))).getCanonicalFile();
		}
		catch (IOException e) {
			throw new IllegalArgumentException("Failed to resolve canonical path for " + uri);
		}
		if (!isUnder(output.getPath(), root.getPath())) {
			throw new SecurityException("Resolved path jumped beyond configured root");
		}
		return output;
	}

	private static boolean isUnder(String strPath, String strRoot) {
		return strPath.equals(strRoot) || strPath.startsWith(strRoot.endsWith("/") ? strRoot : strRoot + "/");
	}

	private static Map<String, File> getRoots(Context ctx, String strAuthority) {
		synchronized (g_rootsByAuthority) {
			Map<String, File> output = g_rootsByAuthority.get(strAuthority);
			if (output == null) {
				try {
					output = parseRoots(ctx, strAuthority);
				}
				catch (Exception e) {
					throw new IllegalArgumentException("Failed to parse " + META_DATA_FILE_PROVIDER_PATHS + " meta-data", e);
				}
				g_rootsByAuthority.put(strAuthority, output);
			}
			return output;
		}
	}

	private static Map<String, File> parseRoots(Context ctx, String strAuthority) throws Exception {
		HashMap<String, File> output = new HashMap<String, File>();
		PackageManager pm = ctx.getPackageManager();
		ProviderInfo info = pm.resolveContentProvider(strAuthority, PackageManager.GET_META_DATA);
		if (info == null) {
			throw new IllegalArgumentException("Couldn't find meta-data for provider with authority " + strAuthority);
		}
		XmlResourceParser parser = info.loadXmlMetaData(pm, META_DATA_FILE_PROVIDER_PATHS);
		if (parser == null) {
			throw new IllegalArgumentException("Missing " + META_DATA_FILE_PROVIDER_PATHS + " meta-data");
		}
		try {
			int type;
			while ((type = parser.next()) != XmlPullParser.END_DOCUMENT) {
				if (type != XmlPullParser.START_TAG) {
					continue;
				}
				// the app's paths xml names external storage only
				if ("external-path".equals(parser.getName())) {
					File base = Environment.getExternalStorageDirectory();
					String strName = parser.getAttributeValue(null, "name");
					String strPath = parser.getAttributeValue(null, "path");
					output.put(strName, (strPath != null ? new File(base, strPath) : base).getCanonicalFile());
				}
			}
		}
		finally {
			parser.close();
		}
		return output;
	}
}
