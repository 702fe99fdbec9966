/*
 * Decides whether the app counts as upgraded, through either a one-time in-app purchase or a
 * PayPal registration, and opens the matching purchase screen. isUpgraded(Context) reads the
 * in-app tracker first and falls back to the registration manager. The first time per process that
 * it sees an in-app upgrade, it starts a background thread that asks a server to confirm it.
 * startUpgradeActivity chooses in-app or PayPal, and createInAppIntent builds the in-app intent
 * with a callback that falls back to PayPal.
 */
package com.selberio.neteyeIntel;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.obmetra.inappbilling.InAppUpgradeEntry;
import com.obmetra.inappbilling.OneTimeUpgradeActivity;
import com.obmetra.inappbilling.OneTimeUpgradeTracker;
import com.obmetra.jsputils.EncodingUtils;
import com.obmetra.recreation.PaypalActivity;
import com.obmetra.recreation.RecreationListener;
import com.obmetra.recreation.RecreationManager;
import com.obmetra.recreation.RecreationSettings;
import com.obmetra.webcamdrivers.WebCamUtils;

public class UpgradeUtils 
{
	/**
	 * Set before the thread starts, so the server check runs at most once per process even if that
	 * check never finishes.
	 */
	static boolean _bInAppChecked;
	
	/**
	 * The in-app tracker is asked first; the registration manager is consulted only when it
	 * reports false.
	 */
	public static boolean isUpgraded(OneTimeUpgradeTracker inappGoogle, RecreationManager regMgrPaypal)
	{
		return inappGoogle.isUpgraded() || regMgrPaypal.isRegistered();
	}
	
	public static boolean isUpgraded(final Context context) 
	{
		OneTimeUpgradeTracker inapp = OneTimeUpgradeTracker.getSingleton(context);
		boolean output = inapp.isUpgraded();
		
		// if in-app upgraded.. double check it once with the server in the background
		if (output && !_bInAppChecked)
		{
			_bInAppChecked = true;
			
			Thread t = 
				new Thread()
				{
					public void run()
					{
						// Waits 20 seconds before contacting the server; an interrupt just ends
						// the wait early and the check still runs.
						try { Thread.sleep(20 * 1000); } catch (Exception e) { }
						
						String strAppVersion = EncodingUtils.urlEncode(Settings.getVersionNumber(context));
						String strC = RecreationManager.getC(context);
						String strDeviceInstance = RecreationManager.getDeviceInstanceId(context);
						strDeviceInstance = EncodingUtils.urlEncode(strDeviceInstance);
						
						String strUrl =  
							PaypalActivity.REG_KEY_CHECKSUM + 
							"?a=" + 1 + 
							"&t=" + "iv" +
							"&v=" + strAppVersion + 
							"&c=" + strC +
							"&z=" + strDeviceInstance;
						
						String strResult = WebCamUtils.loadWebCamTextManual(strUrl, RecreationManager.getRegKeyU(), RecreationManager.getRegKeyP(), 15000);
						
						// Only a reply beginning with "Fail" revokes the upgrade; a null result or
						// any other text leaves the in-app flag as it was.
						if ((strResult != null) && strResult.startsWith("Fail"))
						{
							// disable inapp
							OneTimeUpgradeTracker inapp = OneTimeUpgradeTracker.getSingleton(context);
							// Clearing and saving the flag makes later calls and later launches
							// read not-upgraded from this tracker.
							inapp.setUpgraded(false);
							inapp.saveToPreferences(context);
							
							RecreationManager.setFailedDoubleCheck(true);
							
	    					// notify that app may be cracked
							String strX = EncodingUtils.decodeVar("_EncodedJg0BARIcRy09MTA7NDs4VDURDgIQEElQ");
							// Appends strC to the decoded constant before encoding, so the report
							// carries that value.
							strX = EncodingUtils.encodeVar(strX + strC);
							
	    					strUrl = 
	    						PaypalActivity.APP_CRACKED_URL + 
	    						"?i=" + 1 + 
	    						"&d=" + strX + 
	    						"&z=" + strDeviceInstance + 
	    						"&v=" + strAppVersion + "(" + "iv" + ")";

	    					WebCamUtils.loadWebCamTextManual(strUrl, RecreationManager.getRegKeyU(), RecreationManager.getRegKeyP(), 15000);
						}
					}
				};
				
			t.setPriority(Thread.MIN_PRIORITY);
			// As a daemon, the thread does not keep the process alive.
			t.setDaemon(true);
			t.start();
		}
		
		// This call still returns the in-app result it read, even if the background check revokes
		// it afterwards.
		if (!output)
		{		
			RecreationManager regMgr = RecreationManager.getSingleton(context); 
			output = regMgr.isRegistered();
		}
		
		return output;
	}
	
	/**
	 * Offers a single managed product on the in-app screen; its id is stored encoded.
	 */
	private static final InAppUpgradeEntry[] CATALOG = new InAppUpgradeEntry[]
	{
		new InAppUpgradeEntry

		(
			EncodingUtils.decodeVar("_EncodedARsZGCwFFwkHFRcVOF5FREE="),
			R.string.inapp_full_upgrade_name, 
			InAppUpgradeEntry.Managed.MANAGED
		),	                            	
	};
	
	public static Intent createInAppIntent
	(
		Activity context, 
        	Intent returnIntent, 
        	final String strTitle, 
        	final String strUrl,
        	RecreationListener regListener
	)
	{		
		Intent intent = 
			OneTimeUpgradeActivity.createIntent
			(
				context, 
				CATALOG,
				R.layout.onetimeupgrade,
				R.string.inapp_full_upgrade_descr, 
				returnIntent
			);
		
		OneTimeUpgradeActivity.UpgradeAttemptCallback upgradeCallback = 
			new OneTimeUpgradeActivity.UpgradeAttemptCallback()
			{
				@Override
				public void notifyUpgradeNotAvailable(Activity context)
				{
					PaypalActivity.startActivity(context, returnIntent, strTitle, strUrl, regListener);
					context.finish();
				}
			};

		// The callback is set statically, so the most recent createInAppIntent call decides where
		// the PayPal fallback goes.
		OneTimeUpgradeActivity.setUpgradeCallback(upgradeCallback);
			
		return intent;
	}

	public static void startUpgradeActivity
	(
		Activity context, 
		Intent returnIntent, 
		String strTitle, 
		String strUrl,
		RecreationListener regListener
	)
	{
		// if installed from market, or RecreationSettings.ll() is set,
		// then go straight to in-app upgrading.
		// otherwise, go to paypal
		RecreationManager.getSingleton(context);
	        
		// A market install or the settings flag sends the user to in-app buying; otherwise PayPal
		// opens directly with the same arguments.
		boolean bGoInApp = RecreationManager.isInstalledFromMarket(context) || RecreationSettings.ll(context);
		
		if (bGoInApp)
		{
        		Intent intent = createInAppIntent(context, returnIntent, strTitle, strUrl, regListener);
        		context.startActivity(intent);
		}
		else
		{
			PaypalActivity.startActivity
			(
				context, 
				returnIntent, 
				strTitle, 
				strUrl, 
				regListener
			);
		}
	}
}
