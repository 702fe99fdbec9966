/*
 * Offers a snapshot dialog and saves either a live camera bitmap or an already-recorded file into
 * a user-chosen directory. askSnapshotDialog turns the dialog's radio and checkbox state into a
 * SNAPSHOT_RESPONSE and passes it to a callback. saveCurrentBitmap and saveRecordedFile create the
 * directory if needed, write the file, and persist a changed directory to the "SharedPrefs"
 * preferences. After a successful write they hand the file to addFileToMediaStoreInBackground, and
 * a Toast reports the result.
 */
package com.selberio.neteyeIntel;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Toast;

import com.obmetra.WebCamViewerCommon.SdCardUtils;
import com.obmetra.androidutils.DialogUtils;
import com.obmetra.common.CloseUtils;
import com.obmetra.common.FileUtils;
import com.obmetra.common.StringUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Date;

public class SnapshotUtils
{
    /**
     * Log tag is the package name, shared by every log call in this class.
     */
    static final String TAG = SnapshotUtils.class.getPackage().getName();
    
    // asks whether to save a single snapshot (optionally e-mailing it) or to enter record mode
    public static void askSnapshotDialog(final Activity parent, String strDefaultSnapshotPath, final SnapshotDialogCallbackInterface callback)
	{
    	// The dialog's initial enabled and checked state comes from the layout, because
    	// radioListener only runs on clicks.
    	View snapshotDialogView =  LayoutInflater.from(parent).inflate(R.layout.snapshot_dialog, null);  
    	final RadioButton btnSnapshot = (RadioButton)snapshotDialogView.findViewById(R.id.radio_snapshot);
    	final EditText edtSnapshotPath = (EditText)snapshotDialogView.findViewById(R.id.snapshot_path);
    	edtSnapshotPath.setText(strDefaultSnapshotPath);
    	final CheckBox chkEmailAfterwards = (CheckBox)snapshotDialogView.findViewById(R.id.snapshot_email_afterwards);
    	final RadioButton btnRecordMode = (RadioButton)snapshotDialogView.findViewById(R.id.radio_record_mode);

    	// Shared by both radio buttons: choosing record mode disables the path field and the
    	// e-mail checkbox, and choosing snapshot re-enables them and focuses the path.
    	View.OnClickListener radioListener = new View.OnClickListener()
		{   
		    @Override public void onClick(View v) 
		    {
		        boolean bEnableSnapshot = btnSnapshot.isChecked();
		        edtSnapshotPath.setEnabled(bEnableSnapshot);
		        chkEmailAfterwards.setEnabled(bEnableSnapshot);
		        if (bEnableSnapshot)
		        	edtSnapshotPath.requestFocus();
		    } 
		};

    	btnSnapshot.setOnClickListener(radioListener);
    	btnRecordMode.setOnClickListener(radioListener);
    	
    	AlertDialog dlg = new AlertDialog.Builder(parent)
	        .setTitle("Record")
	        .setView(snapshotDialogView)
	        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
	        {
	            public void onClick(DialogInterface dialog, int whichButton)
	            {
	            	// The callback is only called when it is non-null, and any exception it throws
	            	// is logged rather than propagated out of the click handler.
	            	SnapshotDialogCallbackInterface sdci = callback;
	            	
	            	try {
		                if (sdci != null)
		                {
		                	SnapshotUtils.SNAPSHOT_RESPONSE response;
		                	
		                	if (btnSnapshot.isChecked())
		                		response = SNAPSHOT_RESPONSE.SAVE_SINGLE_SNAPSHOT;
		                	else
		                		response = SNAPSHOT_RESPONSE.ENTER_RECORD_MODE;
		                		
		                	// The e-mail checkbox only counts when snapshot is chosen. For
		                	// example, snapshot plus e-mail gives EMAIL_SINGLE_SNAPSHOT, while
		                	// record mode plus e-mail still gives ENTER_RECORD_MODE.
		                	if ((response == SNAPSHOT_RESPONSE.SAVE_SINGLE_SNAPSHOT) && chkEmailAfterwards.isChecked())
		                		response = SNAPSHOT_RESPONSE.EMAIL_SINGLE_SNAPSHOT;
		                	
		                    // The path is passed as typed, so it may contain line separators;
		                    // saveCurrentBitmap strips them.
		                    callback.notifyOk(response, edtSnapshotPath.getText().toString());
		                }
	            	}
	            	catch (Exception e)
	            	{
	            		Log.e(TAG, "ok click exceptioned", e);
	            	}
	            }})
	        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
	        {
	            // Both the cancel button and a dialog cancel report notifyCancel, so callers see
	            // one cancel path.
	            public void onClick(DialogInterface dialog, int whichButton)
	            {
	            	if (callback != null)
	            	{
	            		try {
	            			callback.notifyCancel();
	            		}
	            		catch (Exception e)
	            		{
	            			Log.e(TAG, "cancel click exceptioned", e);
	            		}
	            	}
	            }
	        })
	        .setOnCancelListener(new DialogInterface.OnCancelListener()
	        {
	            public void onCancel(DialogInterface dialog)
	            {
	            	if (callback != null)
	            	{
	            		try {
	                        callback.notifyCancel();
	            		}
	            		catch (Exception e)
	            		{
	            			Log.e(TAG, "cancel dialog exceptioned", e);
	            		}
	            	}
	            }
	     	})
	     	.create();
    	
    	dlg.show();
	}

    /**
     * Asks for a target directory, prefilled with the stored snapshot directory, then copies
     * fImage there under a filtered version of its own name.
     */
    public static void saveRecordedFile(Activity activity, Settings settings, File fImage)
	{
    	String strDir = settings.getSnapshotDir();
    	
    	DialogUtils.askSimpleQuestionDialog(activity, R.string.snapshot_radio_label, R.string.snapshot_title, strDir, new DialogUtils.Stub()
		{
    		@Override
    		public void notifyOk(String strAnswer)
    		{
    			String strErr = null;

    	        // strAnswer is the directory the user typed; it becomes the new snapshot directory
    	        // only if the copy succeeds.
    	        File fDir = new File(strAnswer);

    	        if (!fDir.exists())
    	        {
    	            boolean mkdir = fDir.mkdirs();
    	            
    	            // A failed mkdirs sets strErr, which skips the copy, the preference update and
    	            // the media-store step.
    	            if (!mkdir)
    	            	strErr = activity.getString(R.string.failed_mkdir, fDir.getAbsolutePath());
    	        }
    	        
    	        // strip crap out of strName
    	        String strNameFiltered = fImage.getName(); 
    	        // Keeps only letters, digits, spaces and dots, so the extension survives;
    	        // "front_door-1.jpg" becomes "frontdoor1.jpg".
    	        strNameFiltered = strNameFiltered.replaceAll("[^A-Za-z0-9 \\.]", "");

    	        String strSnapshotPath = strAnswer + "/" + strNameFiltered;
    	        
    	        File fFile = new File(strSnapshotPath);
    	        
    	        if (strErr == null)
    	        {
    	        	boolean bOk = FileUtils.copyFile(fImage, fFile, true);
    	        	
    	                if (!bOk)
    	                	strErr = activity.getResources().getString(R.string.image_save_failed, fFile.toString());
    	        	
    	                if (strErr == null)
    			{
    	        		// update snapshot path
    	        		String strNewDir = fDir.getAbsolutePath();
    	        		
    	        		// Preferences are written only when the absolute directory differs from
    	        		// the current one. Both the Settings object passed in and a fresh copy
    	        		// read from preferences are updated, so the stored copy is what gets
    	        		// saved.
    	        		if (!strNewDir.equals(settings.getSnapshotDir()))
    	        		{
    	        			settings.setSnapshotDir(strNewDir);

    	        			SharedPreferences prefs = activity.getSharedPreferences("SharedPrefs", Context.MODE_PRIVATE);
    		        		Settings settings = Settings.createFromSharedPreferences(prefs);
    		        		    		    		
    		        		settings.setSnapshotDir(strNewDir);
    		        		settings.saveToSharedPreferences(prefs);
    	        		}
    	        		
    	        		addFileToMediaStoreInBackground
    	        		(
    	        			activity.getApplicationContext(), 
    	        			fFile
    	    			);
    			}
    	        }
    	        
    	        // strErr doubles as the Toast text, so with no error it is replaced by the success
    	        // message.
    	        if (strErr == null)
    	        	strErr = activity.getResources().getString(R.string.image_saved);
    	        
    	        Toast t = Toast.makeText(activity, strErr, Toast.LENGTH_LONG);
    	        t.setGravity(Gravity.CENTER | Gravity.CENTER_HORIZONTAL, 0, 0);
    	        t.show();
    		}

    		// Cancelling the directory question does nothing.
    		@Override
    		public void notifyCancel()
    		{
    		}
		});
	}

    /**
     * What the user chose in the snapshot dialog.
     */
    public static enum SNAPSHOT_RESPONSE
    {
    	SAVE_SINGLE_SNAPSHOT, EMAIL_SINGLE_SNAPSHOT, ENTER_RECORD_MODE
    }
    
    public interface SnapshotDialogCallbackInterface
    {
    	public void notifyOk(SnapshotUtils.SNAPSHOT_RESPONSE userResponse, String strSnapshotPath);
    	public void notifyCancel();
    }

    /**
     * No-op implementation, so callers override only the methods they need; saveCurrentBitmap
     * overrides notifyOk alone, which makes cancel a no-op there.
     */
    public static class SnapshotDialogCallbackStub implements SnapshotDialogCallbackInterface
    {
    	public void notifyOk(SnapshotUtils.SNAPSHOT_RESPONSE userResponse, String strSnapshotPath)
    	{
    	}

    	public void notifyCancel()
    	{
    	}
    }
    
    /**
     * Saves the current bitmap as a JPEG named after the camera and the time, optionally e-mails
     * it, or switches the app into record mode.
     */
    public static void saveCurrentBitmap
	(
        final Activity activity, 
        final Settings settings, 
        final String strCamName,
        final Bitmap bitmap
    )
    {
        String strDir = settings.getSnapshotDir();
        
        File fDir = new File(strDir);
        
        // If the stored directory is missing or not writable, Settings.DEFAULT_SNAPSHOT_DIR is
        // offered instead; the stored setting is left alone until a save succeeds.
        boolean bCantWrite = (!fDir.exists() || !fDir.canWrite());
        
        if (bCantWrite)
        	strDir = Settings.DEFAULT_SNAPSHOT_DIR;

        // form date string
        String strDate = StringUtils.sortableDateTimeToString(new Date())
        	.replaceAll("/", "-")
        	.replaceAll(" ", "_")
        	.replaceAll("[,:]", "");

        SnapshotUtils.askSnapshotDialog(activity, strDir, new SnapshotUtils.SnapshotDialogCallbackStub()
        {
        	@Override
        	public void notifyOk(SnapshotUtils.SNAPSHOT_RESPONSE userResponse, String strDir)
        	{
                String strErr = null;
                
                if (userResponse == SNAPSHOT_RESPONSE.ENTER_RECORD_MODE)
                {
                	// Record mode requires the upgrade. If upgraded, the stored setting is
                	// switched on, the record help screen is started, and this activity finishes.
                	if (!UpgradeUtils.isUpgraded(activity))
                		strErr = activity.getString(R.string.determine_type_upgrade);
                	else
                	{
                	   	SharedPreferences prefs = activity.getSharedPreferences("SharedPrefs", Context.MODE_PRIVATE);
                		Settings settings = Settings.createFromSharedPreferences(prefs);
                		    		    		
                		settings.setRecordMode(true);
                		settings.saveToSharedPreferences(prefs);
                	
                        Intent i = RecordHelpActivity.createIntent(activity, true);
                        activity.startActivity(i);
                        activity.finish();
                	}
                }
                else
                {
                	// Removes line separators that a multi-line EditText can leave in the typed
                	// path.
                	strDir = strDir.replace(System.getProperty("line.separator"), "");
                	
                	File fDir = new File(strDir);
                	
                    // create dir if it doesnt exist
                    if (!fDir.exists())
                    {
                        boolean mkdir = fDir.mkdirs();
                        
                        if (!mkdir)
                        	strErr = activity.getString(R.string.failed_mkdir, fDir.getAbsolutePath());
                    }
    
                    // strip crap out of strName
                    String strNameFiltered = strCamName; 
                    // Unlike saveRecordedFile, dots are stripped too; "Back Yard #2" becomes "Back
                    // Yard 2".
                    strNameFiltered = strNameFiltered.replaceAll("[^A-Za-z0-9 ]", "");

                    // The result is directory/camera_date.jpg, with an underscore between the
                    // filtered camera name and the timestamp.
                    String strSnapshotPath = strDir + "/" + strNameFiltered + "_" + strDate + ".jpg";
                    
                    File fFile = new File(strSnapshotPath);
                    
                    if (strErr == null)
                    {
                    	OutputStream os = null;
                    	
                    	try 
                    	{
                    		os = new FileOutputStream(fFile);
                    		
                    		// JPEG at quality 80; a false return from compress is reported with
                    		// the target path.
                    		boolean bOk = bitmap.compress(Bitmap.CompressFormat.JPEG, 80, os);
                    		
                    		if (!bOk)
                    			strErr = activity.getResources().getString(R.string.image_save_failed, fFile.toString());
                    	} 
                    	catch (Exception e)
                    	{
                    		strErr = activity.getResources().getString(R.string.image_save_failed, e.getMessage());
                    	}
                    	finally
                    	{
                    		// The stream is closed whether compress succeeded or threw.
                    		CloseUtils.close(os);
                    	}
                    }
                    
                    // if snapshot dir is wrong.. correct it
                    if (strErr == null)
                    {
                    	// update snapshot path
                    	String strNewDir = fDir.getAbsolutePath();
                    	
                    	// Same directory-persisting step as in saveRecordedFile: the new absolute
                    	// directory is written to both the passed Settings and a copy reloaded
                    	// from preferences.
                    	if (!strNewDir.equals(settings.getSnapshotDir()))
                    	{
                    		settings.setSnapshotDir(strNewDir);

                    		SharedPreferences prefs = activity.getSharedPreferences("SharedPrefs", Context.MODE_PRIVATE);
                    		Settings settings = Settings.createFromSharedPreferences(prefs);
                    		
                    		settings.setSnapshotDir(strNewDir);
                    		settings.saveToSharedPreferences(prefs);
                    	}
                    	
                    	addFileToMediaStoreInBackground
                    	(
                    		activity.getApplicationContext(), 
                    		fFile
                    	);
                    }

                    // A plain save shows a success Toast only; errors are shown by the shared
                    // block at the end.
                    if (userResponse == SnapshotUtils.SNAPSHOT_RESPONSE.SAVE_SINGLE_SNAPSHOT)
                    {
                    	if (strErr == null)
                    	{
                    		Toast t = Toast.makeText(activity, R.string.image_saved, Toast.LENGTH_LONG);
                    		t.setGravity(Gravity.CENTER | Gravity.CENTER_HORIZONTAL, 0, 0);
                    		t.show();
                    	}
                    }
                    else if (userResponse == SNAPSHOT_RESPONSE.EMAIL_SINGLE_SNAPSHOT)
                    {
                    	try
                    	{
                    		String strTitle = "Snapshot from: " + strCamName;
                    		String strText = "IP Cam Viewer captured snapshot: " + fFile.getName();

                    		Intent sendIntent = new Intent(Intent.ACTION_SEND);
                    		sendIntent.setType("text/plain");
                    		sendIntent.putExtra(Intent.EXTRA_SUBJECT, strTitle);
                    		sendIntent.putExtra(Intent.EXTRA_TEXT, strText);
                    		
                    		// The attachment URI comes from SdCardUtils for the file's absolute
                    		// path, rather than a raw file URI.
                    		Uri uri = 
                    			SdCardUtils.getFileUriViaFileProvider
                    			(
                    				activity.getApplicationContext(), 
                    				fFile.getAbsolutePath()
                    			);
                    		
                    		sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
                    		
                    		activity.startActivity(sendIntent);
                    	}
                    	catch (Exception e)
                    	{
                    		// Any failure to build or start the send intent becomes the
                    		// failed_launch_email message.
                    		strErr = activity.getResources().getString(R.string.failed_launch_email);
                    	}
                    }
                }
                
                if (strErr != null)
                {
                	Toast t = Toast.makeText(activity, strErr, Toast.LENGTH_LONG);
                	t.setGravity(Gravity.CENTER | Gravity.CENTER_HORIZONTAL, 0, 0);
                	t.show();
                }
        	}
        });
	}
    
    /**
     * Runs the media-scanner client on a separate daemon thread so the caller is not blocked.
     * Construction errors are logged with the file path and not rethrown. The MIME type is always
     * "image/jpeg", including for recorded files.
     */
    public static void addFileToMediaStoreInBackground(final Context appContext, final File fFile)
    {
    	Thread t = 
    		new Thread()
	    	{
    			public void run()
    			{
    				try 
    				{
					new MediaScannerConnectionClientImpl(appContext, fFile.getAbsolutePath(), "image/jpeg");
				} catch (Exception e) 
				{
					Log.e(TAG, "failed to add file to media store: " + fFile);
				}
    			}
	    	};
    	    	
    	// As a daemon thread, it does not keep the JVM alive on its own.
    	t.setDaemon(true);
    	t.start();
    }
}
