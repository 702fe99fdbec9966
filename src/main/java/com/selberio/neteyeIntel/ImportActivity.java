/*
 * Imports cameras from an XML source handed in by an intent into the camera database, off the UI
 * thread, then reports the outcome. onCreate decides whether the intent carries an XML file or an
 * ipcamxml link, shows a progress dialog and starts a daemon thread on run(). run() opens the
 * database, reads and imports the XML, then posts back to the UI thread, where the progress dialog
 * is closed and an alert shown. Dismissing that alert either opens the camera list or ends the
 * app. The _pd field is shared between the two threads.
 */
package com.selberio.neteyeIntel;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import com.obmetra.WebCamViewerCommon.BaseActivity;
import com.obmetra.androidutils.ViewUtils;
import com.obmetra.common.CloseUtils;
import com.obmetra.common.Ptr;
import com.obmetra.webcamdatabase.WebCamCamerasDb;
import com.obmetra.webcamdatabase.WebCamCamerasDbUtils;
import com.obmetra.webcamdrivers.DemoCams;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.selberio.neteyeIntel.background.RecordService;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

public class ImportActivity
    extends BaseActivity
    implements Runnable
{
    public static final String TAG = ImportActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.import_activity);

        boolean bStartImport = false;
        Intent i = getIntent();
        // Two routes start an import: an XML MIME type with a non-null data Uri, or a data string
        // beginning with ipcamxml, which run() later turns into an HTTP request; anything else
        // ends with a toast and the app closing.
        if( i != null  && ("text/xml".equals(i.getType()) || "application/xml".equals(i.getType())) ) {
            Uri dataUri = i.getData();
            if( dataUri != null )
                bStartImport = true;
        }
        else if( i != null  && i.getDataString() != null && i.getDataString().startsWith("ipcamxml") )
            bStartImport = true;

        if( bStartImport ) {
            String strTitle = getString(R.string.import_activity_name);
            // Not cancelable, so the user cannot dismiss it while the worker runs; it is assigned
            // before the thread starts because the UI callback posted from run() dismisses it.
            _pd = ProgressDialog.show(this, strTitle, "Importing camera(s)...", true, false);
            Thread thread = new Thread(this);
            thread.setDaemon(true);
            thread.start();
        }

        if( !bStartImport ) {
            Toast t = Toast.makeText(this, R.string.nothing_to_import, Toast.LENGTH_LONG);
            t.setGravity(Gravity.CENTER, 0, 0);
            t.show();

            // finish
            finish();
            finishApp();
        }
    }

    ProgressDialog _pd;
    @Override
    public void run() {

        final Ptr<Boolean> pResult = new Ptr<Boolean>(Boolean.FALSE);

        // open database
        WebCamCamerasDb dbHelper = new WebCamCamerasDb(this);
        dbHelper.open();

        InputStream is = null;
        WebCamUtils.CreateSocketResponse s = null;
        // Holders that importXml receives; if they are left untouched, the UI callback reads -1 as
        // the camera id and false as the overwrite flag.
        final Ptr<Integer> firstCameraId = new Ptr<Integer>(Integer.valueOf(-1));
        final Ptr<Boolean> pOverwrite = new Ptr<Boolean>(Boolean.valueOf(false));
        try {
            Uri uri = getIntent().getData();
            String strScheme = uri.getScheme();
            if( strScheme.startsWith("content") ) {
                is = getContentResolver().openInputStream(uri);
            }
            else if( strScheme.startsWith("file") ) {
                File f = new File( uri.getSchemeSpecificPart() );
                is = new FileInputStream(f);
            }
            else if( strScheme.startsWith("ipcamxml") ) {
                s = WebCamUtils.createSocketResponse( getIntent().getDataString().replace("ipcamxml://", "http://"), null, null, null, 15000, null, false);
                is = s.getInputStream();
            }

            // import
            if( is != null ) {

                // import
                int iMaxCameras = Integer.MAX_VALUE;
                // Only a positive return counts as success; 0 leaves pResult false and yields the
                // failure alert, as does any exception caught below.
                int iResult = WebCamCamerasDbUtils.importXml(dbHelper, iMaxCameras, pOverwrite, is, firstCameraId);

                // delete invalid DemoCams
                DemoCams.deleteInvalidCameras(this, dbHelper);

                if( iResult > 0 )
                    pResult.set(Boolean.TRUE);
            }
        }
        catch(Exception e) {
            Log.e(TAG, "import camera(s) failed", e);
        }
        finally {
            // Runs on success and failure alike, so the stream, socket response and database are
            // released before the result is posted to the UI thread.
            CloseUtils.close(is);
            WebCamUtils.close(s);
            dbHelper.close();
        }

        runOnUiThread( new Runnable() {
            @Override
            public void run() {

                final boolean bResult = Boolean.TRUE.equals(pResult.get());

                _pd.dismiss();

                // Three outcomes: failure, success with overwrite set, or success where pOverwrite
                // stayed false.
                int iMessage = bResult ? (pOverwrite.get() ? R.string.alert_import_succeeded : R.string.alert_import_succeeded_no_overwrite) : R.string.alert_import_failed;

                AlertDialog dlg = new AlertDialog.Builder(ImportActivity.this)
                        .setMessage(iMessage)
                        .setPositiveButton(android.R.string.ok, null)
                        .create();
                dlg.setOnDismissListener( new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface arg0) {
                        // On success, a service in record mode is restarted, then the camera list
                        // opens at firstCameraId with the task stack cleared; on failure the
                        // activity and app are closed.
                        if( bResult ) {
                            SharedPreferences prefs = getSharedPreferences("SharedPrefs", Context.MODE_PRIVATE);
                            Settings settings = Settings.createFromSharedPreferences(prefs);
                            if( settings.getRecordMode() )
                                RecordService.actionRestartService(ImportActivity.this);

                            Intent i = CamerasActivity.getActivityIntent(ImportActivity.this, firstCameraId.get());
                            ViewUtils.intentClearTaskList(i);
                            startActivity(i);
                            finish();
                        }
                        else {
                            finish();
                            finishApp();
                        }
                    }
                });
                dlg.show();
            }
        });
    } // run()

}
