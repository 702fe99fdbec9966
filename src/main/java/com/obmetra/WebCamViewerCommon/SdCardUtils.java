package com.obmetra.WebCamViewerCommon;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.util.Log;

import com.obmetra.common.CloseUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

public class SdCardUtils {
	static final String TAG = SdCardUtils.class.getSimpleName();

	public static boolean writeToFileNoEx(String strFilepath, String strContent) {
		return writeToFileNoEx(strFilepath, strContent.getBytes(StandardCharsets.UTF_8));
	}

	public static boolean writeToFileNoEx(String strFilepath, byte[] content) {
		boolean output = false;
		FileOutputStream os = null;
		try {
			File f = new File(strFilepath);
			File fDir = f.getParentFile();
			if (fDir != null && !fDir.exists()) {
				fDir.mkdirs();
			}
			os = new FileOutputStream(f);
			os.write(content);
			os.flush();
			output = true;
		}
		catch (Exception e) {
			Log.w(TAG, "failed to write " + strFilepath, e);
		}
		finally {
			CloseUtils.close(os);
		}
		return output;
	}

	public static String readFromFileNoEx(String strFilepath) {
		String output = null;
		FileInputStream is = null;
		try {
			is = new FileInputStream(strFilepath);
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			int n;
			while ((n = is.read(buf)) > 0) {
				bos.write(buf, 0, n);
			}
			output = new String(bos.toByteArray(), StandardCharsets.UTF_8);
		}
		catch (Exception e) {
			Log.w(TAG, "failed to read " + strFilepath, e);
		}
		finally {
			CloseUtils.close(is);
		}
		return output;
	}

	// content:// uri through the app's <pkg>.fileprovider on API 24+, a file:// uri below
	public static Uri getFileUriViaFileProvider(Context ctx, String strFilepath) {
		Uri output;
		File f = new File(strFilepath);
		if (Build.VERSION.SDK_INT >= 24) {
			output = FileProvider.getUriForFile(ctx, ctx.getPackageName() + ".fileprovider", f);
		}
		else {
			output = Uri.fromFile(f);
		}
		return output;
	}
}
