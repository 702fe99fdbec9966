/*
 * ListActivity counterpart of BaseActivity: each lifecycle method mirrors its BaseActivity version
 * and drives the same static activity count, background flag and hooks. Both kinds of screen
 * therefore share one app-wide view of background state, and a change to either class has to be
 * matched in the other to keep that state consistent.
 */
package com.obmetra.WebCamViewerCommon;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

public class BaseListActivity extends ListActivity
{
    private int _iBackgrounding = 1; // start in backgrounding = true mode
    public boolean isBackgrounding() { return(_iBackgrounding != 0); }
	/**
	 * BaseActivityReceiver recognises this class by instanceof and calls finishApp after finishing
	 * it.
	 */
	private BaseActivity.BaseActivityReceiver _baseActivityReceiver = new BaseActivity.BaseActivityReceiver(this);
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{	
		// The count is shared with BaseActivity, so finish() in either class sees all live
		// screens.
		BaseActivity._iActivityCount++;
		
		BaseActivity.setupAppTheme(this);
		
		super.onCreate(savedInstanceState);
		
		BaseActivity.registerBaseActivityReceiver(this, _baseActivityReceiver);
	}
	protected volatile boolean _bIsPaused;
	@Override
	protected void onStart()
	{	
		super.onStart();
		_bIsPaused = false;
		
		// Reset on each start; startActivity and finish later set 0, and finishApp sets 2.
		_iBackgrounding = 1;
		
		if(BaseActivity._gActivityHooks != null)
		{
			try
			{
				BaseActivity._gActivityHooks.onStart(this);
			}
			catch(Exception ex)
			{
			}
		}
		
		BaseActivity._bStartingFromBackground = false;
	}
	@Override
	protected void onStop()
	{
		super.onStop();
		_bIsPaused = true;
		
		if(BaseActivity._gActivityHooks != null)
		{
			try
			{
				BaseActivity._gActivityHooks.onStop(this);
			}
			catch(Exception ex)
			{
			}
		}
		
		// Only a stop that did not hand over to another activity marks the app as backgrounded.
		if(_iBackgrounding != 0)
		{
			BaseActivity._bStartingFromBackground = true;
		}
	}
	@Override
	protected void onDestroy()
	{	
		super.onDestroy();
		BaseActivity.unRegisterBaseActivityReceiver(this, _baseActivityReceiver);
		BaseActivity._iActivityCount--;
	}
	@Override
	public void startActivity(Intent intent)
	{
		BaseActivity._bStartingFromBackground = false;
		// Clears both the app-wide flag and this instance's flag, so the coming onStop leaves the
		// app-wide flag unchanged.
		_iBackgrounding = 0;
		super.startActivity(intent);
	}
	@Override
	public void startActivityForResult(Intent intent, int requestCode)
	{
		BaseActivity._bStartingFromBackground = false;
		_iBackgrounding = 0;
		super.startActivityForResult(intent, requestCode);
	}
	@Override
	public void finish()
	{
		if(_iBackgrounding == 1 && BaseActivity._iActivityCount > 1)
		{
			// finish was called before any other activity was started and other activities remain,
			// so clear the backgrounding flag.
			BaseActivity._bStartingFromBackground = false;
			_iBackgrounding = 0;
		}
		super.finish();
	}
	public void finishApp()
	{
		BaseActivity._bStartingFromBackground = true;
		_iBackgrounding = 2;
	}
	/**
	 * Override to consume back; returning false hands the key to ListActivity.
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
