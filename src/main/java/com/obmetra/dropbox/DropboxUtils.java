/*
 * Checks whether the Dropbox app is installed and hands a local file to its send-to activity with
 * an explicit ACTION_SEND intent. The installation check treats NameNotFoundException as absent.
 * Sending needs that target component to exist.
 */
package com.obmetra.dropbox;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;

import java.io.File;

public class DropboxUtils {
    private static final String DROPBOX_PACKAGE_NAME = "com.dropbox.android";

    public static boolean isDropboxInstalled(final Activity act) {
        boolean bRet = true;
        PackageManager pm = act.getPackageManager();
        try {
            pm.getPackageInfo(DROPBOX_PACKAGE_NAME, PackageManager.GET_ACTIVITIES);
        }
        catch (PackageManager.NameNotFoundException e) {
            bRet = false;
        }
        return bRet;
    }

    public static boolean sendFileToDropbox(Activity activity, String strMimeType, String strFilepath){
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType(strMimeType);
        Uri uri;
        if (Build.VERSION.SDK_INT >= 24) {
            uri = FileProvider.getUriForFile(activity.getApplicationContext(), activity.getPackageName() + ".fileprovider", new File(strFilepath));
        } else {
            String strUri = "file://" + strFilepath;
            uri = Uri.parse(strUri);
        }
        sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
        final ComponentName cn=new ComponentName(DROPBOX_PACKAGE_NAME, "com.dropbox.android.activity.DropboxSendTo");
        sendIntent.setComponent(cn);
        activity.startActivity(sendIntent);

        return true;
    }
}
