package com.selberio.neteyeIntel;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

/**
 * Adds one file to the media store: connects to the media scanner, scans the file, then disconnects.
 */
public class MediaScannerConnectionClientImpl implements MediaScannerConnection.MediaScannerConnectionClient {
	final String _strFilePath;
	final String _strMimeType;
	final MediaScannerConnection _conn;

	public MediaScannerConnectionClientImpl(Context appContext, String strFilePath, String strMimeType) {
		_strFilePath = strFilePath;
		_strMimeType = strMimeType;
		_conn = new MediaScannerConnection(appContext, this);
		_conn.connect();
	}

	@Override
	public void onMediaScannerConnected() {
		_conn.scanFile(_strFilePath, _strMimeType);
	}

	@Override
	public void onScanCompleted(String path, Uri uri) {
		_conn.disconnect();
	}
}
