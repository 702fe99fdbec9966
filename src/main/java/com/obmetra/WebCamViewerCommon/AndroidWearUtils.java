/*
 * Hands off to a separate wear proxy app: checks whether it is installed, opens a page to install
 * it, and starts the wear app through two ordered broadcasts. launchWearApp writes a text file
 * naming this app's package under external storage, then sends an initialize broadcast. The
 * proxy's result code picks the fail runnable, an immediate success, or a success left to a launch
 * broadcast sent from a worker thread. Codes travel as an int under the "Result" key of the
 * broadcast result extras.
 */
package com.obmetra.WebCamViewerCommon;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.Gravity;
import android.widget.Toast;

import com.obmetra.androidutils.ApplicationUtils;
import com.obmetra.common.CloseUtils;
import com.obmetra.common.Ptr;
import com.obmetra.common.ThreadUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

public class AndroidWearUtils
{
	public static boolean isProxyInstalled(Context ctx)
	{
		return(ApplicationUtils.isAppInstalled(ctx, "com.obmetra.ipc_wear_proxy"));
	}
	
	/**
	 * Uses the store details page when the com.android.vending package is installed, otherwise a
	 * web install page, and opens it with ACTION_VIEW.
	 */
	public static void launchBrowserPageToInstallProxy(Context ctx)
	{
		boolean bPlayStore = ApplicationUtils.isAppInstalled(ctx, "com.android.vending");
		String strUrl = null;
		if(bPlayStore)
		{
			strUrl = "https://play.google.com/store/apps/details?id=com.obmetra.ipc_wear_proxy";
		}
		else
		{
			strUrl = "https://app-vendor.example/install_ipc_wear_proxy.html";
		}
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(strUrl));
		ctx.startActivity(intent);
	}
	
	public static int getResultFromBundle(Bundle bundle)
	{
		// An absent key yields -1, which launchWearApp treats as failure.
		int iResult = bundle.getInt("Result", -1);
        return(iResult);
	}
	
	public static void launchWearApp(final Activity activity, final Runnable runSuccess, final Runnable runFail)
	{
		boolean bOk = true;
		String strDir = Environment.getExternalStorageDirectory() + "/IpCamViewer";
		File fDir = new File(strDir);
		// A directory that cannot be created skips the write, so the toast below is shown and no
		// broadcast is sent.
		if(!fDir.exists())
		{
			if(!fDir.mkdirs())
			{
				bOk = false;
			}
		}
		if(bOk)
		{
			String strPackageName = activity.getPackageName();
			String strText = "AppPackage = " + strPackageName + "\r\n";
			String strFilepath = strDir + "/ipc4wear.txt";
			bOk = writeToFile(strFilepath, strText);
		}
		
		if(!bOk)
		{
			Toast t = Toast.makeText(activity, R.string.alert_test_sdcard_write_failed, Toast.LENGTH_LONG);
	        t.setGravity(Gravity.CENTER, 0, 0);
	        t.show();
		}
		else
		{
			Intent intentInit = new Intent();
			intentInit.setAction("com.obmetra.ipc_wear_proxy.INITIALIZE_PROXY");
			// Lets the broadcast reach the proxy even while it is in the stopped state.
			intentInit.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
			activity.sendOrderedBroadcast(intentInit, null, new BroadcastReceiver(){
				@Override
				public void onReceive(Context context, Intent intent)
				{
					Bundle results = getResultExtras(true);
					int iResult = getResultFromBundle(results);
					// The initial code is RESULT_OK with no extras, so if the proxy sets no
					// result, getResultExtras(true) gives an empty bundle, the result is -1 and
					// runFail runs. Code 2 runs success at once and still sends the launch
					// broadcast; any other positive code leaves success to the launch result.
					if(iResult <= 0)
					{
						runFail.run();
					}
					else
					{
						final Ptr<Runnable> pRunSuccess = new Ptr<Runnable>(runSuccess);
						if(iResult == 2)
						{
							runSuccess.run();
							// Clearing the shared holder marks success as already reported, so the
							// second receiver does not run it again.
							pRunSuccess.set(null);
						}
						
						Thread t = new Thread(){
							@Override
							public void run()
							{
								// After an immediate success the launch broadcast is delayed by
								// 2000 ms.
								if(pRunSuccess.get() == null)
								{
									ThreadUtils.sleep(2000);
								}
								
								Intent intentLaunch = new Intent();
								intentLaunch.setAction("com.obmetra.ipc_wear_proxy.LAUNCH_WEAR_APP");
								intentLaunch.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
								activity.sendOrderedBroadcast(intentLaunch, null, new BroadcastReceiver(){
									@Override
									public void onReceive(Context context, Intent intent)
									{
										if(pRunSuccess.get() != null)
										{
											Bundle results = getResultExtras(true);
											int iResult = getResultFromBundle(results);
											// Only result 1 reports success here; any other code
											// runs neither runnable.
											if(iResult == 1)
											{
												pRunSuccess.get().run();
											}
										}
									}
								}, null, Activity.RESULT_OK, null, null);
							}
						};
						t.start();
					}
				}
			}, null, Activity.RESULT_OK, null, null);
		}
	}
	
	/**
	 * Overwrites the file with the text in the platform default charset; any exception yields
	 * false, and the stream is closed either way.
	 */
	static boolean writeToFile(String strFilepath, String strText)
	{
		boolean bOk = false;
		OutputStream os = null;
		try
		{
			File f = new File(strFilepath);
			os = new FileOutputStream(f);
			os.write(strText.getBytes());
			bOk = true;
		}
		catch(Exception ex)
		{
		}
		finally
		{
			CloseUtils.close(os);
			os = null;
		}
		return(bOk);
	}
}
