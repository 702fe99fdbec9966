/*
 * Keeps app-wide state on whether the app is returning from the background, counts live
 * activities, forwards onStart and onStop to optional global hooks, and lets any activity close
 * all the others. Each instance registers a finish receiver in onCreate and removes it in
 * onDestroy. closeAllActivities broadcasts the finish action, and each receiver finishes its
 * activity and calls finishApp. The static fields are also driven by BaseListActivity, which
 * repeats this lifecycle logic.
 */
package com.obmetra.WebCamViewerCommon;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;

import com.obmetra.androidutils.FragmentationUtils;
import com.obmetra.common.StringUtils;

public class BaseActivity extends Activity
{
	public static interface BaseActivityHooks
	{
		public void onStart(Activity activity);
		public void onStop(Activity activity);
	}
    static BaseActivityHooks _gActivityHooks;
    /**
     * Incremented in onCreate and decremented in onDestroy of both base classes; finish() reads
     * it.
     */
    static int _iActivityCount;	
	public static void setActivityHooks(BaseActivityHooks hooks)
	{
		_gActivityHooks = hooks;
	}

	/**
	 * true at process start; onStart clears it only after the hooks run, so a hook sees true on a
	 * cold start or on a return from the background.
	 */
	static boolean _bStartingFromBackground = true;
	public static boolean isStartingFromBackground()
	{
		return(_bStartingFromBackground);
	}

    /**
     * 0 means this activity started another one or finished while others remain, 1 means leaving
     * counts as backgrounding, and 2 means the app is being finished.
     */
    private int _iBackgrounding = 1; // start in backgrounding = true mode
    public boolean isBackgrounding() { return(_iBackgrounding != 0); }

	static final String FINISH_ALL_ACTIVITIES_ACTIVITY_ACTION = "com.obmetra.ipcam.FINISH_ALL_ACTIVITIES_ACTIVITY_ACTION";
	static final IntentFilter INTENT_FILTER = createIntentFilter();
    private static IntentFilter createIntentFilter()
    {
        IntentFilter filter = new IntentFilter();
        filter.addAction(FINISH_ALL_ACTIVITIES_ACTIVITY_ACTION);
        return(filter);
    }
	public static class BaseActivityReceiver extends BroadcastReceiver
	{
		Activity _activity;
		
		public BaseActivityReceiver(Activity activity)
		{
			_activity = activity;
		}
		@Override
		public void onReceive(Context context, Intent intent)
		{
			try
			{
				if(intent.getAction().equals(FINISH_ALL_ACTIVITIES_ACTIVITY_ACTION))
				{
					// finishApp makes the following onStop mark the app as backgrounded; any
					// exception, such as one from a null action, is swallowed.
					_activity.finish();
					
					if(_activity instanceof BaseActivity)
					{
						((BaseActivity)_activity).finishApp();
					}
					else if(_activity instanceof BaseListActivity)
					{
						((BaseListActivity)_activity).finishApp();
					}
				}
			}
			catch(Exception ex) 
			{
			}
		}
	}
	static void registerBaseActivityReceiver(Context ctx, BaseActivityReceiver baseActivityReceiver)
	{
	    // the app targets SDK 35: a receiver of the app's own broadcast must say it is not exported (API 33+)
	    if (FragmentationUtils.getSdkInt() >= 33)
	        ctx.registerReceiver(baseActivityReceiver, INTENT_FILTER, Context.RECEIVER_NOT_EXPORTED);
	    else
	        ctx.registerReceiver(baseActivityReceiver, INTENT_FILTER);
	}
	static void unRegisterBaseActivityReceiver(Context ctx, BaseActivityReceiver baseActivityReceiver)
	{
	    ctx.unregisterReceiver(baseActivityReceiver);
	}
	private BaseActivityReceiver _baseActivityReceiver = new BaseActivityReceiver(this);
	public static void closeAllActivities(Context ctx)
	{
		// Reaches every registered receiver, so activities of both base classes finish.
		ctx.sendBroadcast( new Intent(FINISH_ALL_ACTIVITIES_ACTIVITY_ACTION) );
	}

	public static void setupAppTheme(Activity activity)
	{
		// A model starting with "AFT" gets AppThemeFireTv; otherwise API 11 and up gets
		// IpcAppTheme, and older devices keep the manifest theme.
		if(com.obmetra.common.StringUtils.startsWith(android.os.Build.MODEL, "AFT"))
		{
			activity.setTheme(R.style.AppThemeFireTv);
		}
		else if(FragmentationUtils.getSdkInt() >= 11) 
		{
			activity.setTheme(R.style.IpcAppTheme);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		_iActivityCount++;
		// The theme is set before super.onCreate so it applies when the window is created.
		setupAppTheme(this);
		super.onCreate(savedInstanceState);
		registerBaseActivityReceiver(this, _baseActivityReceiver);
	}
	protected volatile boolean _bIsPaused;
	@Override
	protected void onStart()
	{	
		super.onStart();
		_bIsPaused = false;
		
		// Reset on each start so that a later stop without launching another activity counts as
		// going to the background.
		_iBackgrounding = 1;
		
		if(_gActivityHooks != null)
		{
			try
			{
				_gActivityHooks.onStart(this);
			}
			catch(Exception ex)
			{
			}
		}
		
		_bStartingFromBackground = false;
	}
	@Override
	protected void onStop()
	{
		super.onStop();
		_bIsPaused = true;
		
		if(_gActivityHooks != null)
		{
			try
			{
				_gActivityHooks.onStop(this);
			}
			catch(Exception ex)
			{
			}
		}
		
		// Zero only after this activity started another one or finished while others remain; in
		// those cases the app-wide flag is left unchanged.
		if(_iBackgrounding != 0)
		{
			_bStartingFromBackground = true;
		}
	}
	@Override
	protected void onDestroy()
	{	
		super.onDestroy();
		unRegisterBaseActivityReceiver(this, _baseActivityReceiver);
		_iActivityCount--;
	}
	@Override
	public void startActivity(Intent intent)
	{
		_bStartingFromBackground = false;
		// Marks the hand-off so the coming onStop leaves the app-wide flag alone.
		_iBackgrounding = 0;
		
		super.startActivity(intent);
	}
	@Override
	public void startActivityForResult(Intent intent, int requestCode)
	{
		_bStartingFromBackground = false;
		_iBackgrounding = 0;
		
		super.startActivityForResult(intent, requestCode);
	}
	@Override
	public void finish()
	{
		if(_iBackgrounding == 1 && _iActivityCount > 1)
		{
			// finish was called before any other activity was started and other activities remain,
			// so clear the backgrounding flag.
			_bStartingFromBackground = false;
			_iBackgrounding = 0;
		}
		super.finish();
	}
	public void finishApp()
	{
		_bStartingFromBackground = true;
		_iBackgrounding = 2;
	}
	/**
	 * Subclasses override this to handle back; returning true consumes the key.
	 */
	protected boolean doBack() { return(false); }
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		boolean bOutput = false;
		switch(keyCode)
		{
			case KeyEvent.KEYCODE_BACK:
			{
				// a canceled back key is consumed
				bOutput = true;
				if(!event.isCanceled())
				{
					bOutput = doBack();
				}
				
				// When doBack declines, the default back handling runs.
				if(!bOutput)
				{				
					bOutput = super.onKeyUp(keyCode, event);
				}
				else
				{
					bOutput = true;
				}
			} break;
			
			default:
			{
				bOutput = super.onKeyUp(keyCode, event);
			} break;
		}
		return(bOutput);
	}
}
