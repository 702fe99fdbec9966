/*
 * A base activity that adds three things to its subclasses: optional double-press-back-to-exit,
 * optional analytics start/stop calls found by reflection at run time, and short fade animations
 * tied to view visibility. onStart and onStop bracket each visible period, reporting to the
 * analytics hooks if present and, in onStop, dropping the exit toast and clearing every animation
 * started through addSimpleAnimation. The fade animations and reflection lookups are static and
 * shared by all instances, while the tracked view list and back-press state belong to each
 * activity.
 */
package com.obmetra.WebCamViewerCommon;

import android.content.Context;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Toast;

import com.obmetra.androidutils.FragmentationUtils;

import java.lang.reflect.Method;
import java.util.ArrayList;

public class ForceFinishActivity extends BaseActivity {
	protected void setEnableDoubleBackExit(boolean bEnable) {
		_bEnableDoubleBackExit = bEnable;
	}
	boolean _bEnableDoubleBackExit;

	/**
	 * Three states: -1 means not yet checked, 0 means the class or its methods are absent, 1 means
	 * both hooks were found.
	 */
	static int g_iAnalyticsAvailable = -1;
	static Method g_analyticsStartActivity = null;
	static Method g_analyticsEndActivity = null;
	// looks up the optional analytics hooks once via reflection
	static boolean isAnalyticsAvailable() {
		if (g_iAnalyticsAvailable < 0) {
			// Set to 0 before the lookup so that a failure is cached and reflection is not retried
			// on every start or stop.
			g_iAnalyticsAvailable = 0;
			
			try {
				Class<?> clsAnalytics = Class.forName("com.mopub.mobileads.AnalyticsUtils");
				if (clsAnalytics != null) {
					if (g_analyticsStartActivity == null) {
						g_analyticsStartActivity = clsAnalytics.getMethod("startActivity", Context.class, String.class);
					}
					if (g_analyticsEndActivity == null) {
						g_analyticsEndActivity = clsAnalytics.getMethod("endActivity", String.class);
					}
					if (g_analyticsStartActivity != null && g_analyticsEndActivity != null) {
						g_iAnalyticsAvailable = 1;
					}
				}
			} catch (Exception e) {
			}
		}
		
		return g_iAnalyticsAvailable == 1;
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		if (_toastPressBackAgainToExit != null) {
			_toastPressBackAgainToExit.cancel();
			_toastPressBackAgainToExit = null;
		}
		clearSimpleAnimation();
		if (isAnalyticsAvailable()) {
			try {
				if (g_analyticsEndActivity != null)
					g_analyticsEndActivity.invoke(null, getClass().getSimpleName());
			} catch (Exception e) {
			}
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		if (isAnalyticsAvailable()) {
			try {
				if (g_analyticsStartActivity != null)
					g_analyticsStartActivity.invoke(null, getApplicationContext(), getClass().getSimpleName());
			} catch (Exception e) {
			}
		}
	}
	
	long _lLastBackMillis;
	boolean _bLastBackIgnored;
	Toast _toastPressBackAgainToExit;

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean bRet = true;
		
		if (keyCode == KeyEvent.KEYCODE_BACK) {
	        if (!event.isCanceled()) {
	        	// Example: a press at 10000 ms is recorded; a second one at 11500 ms is 1500 ms
	        	// later, within 2000, so the default handler runs and exits. A press at 13000 ms
	        	// instead just resets the time.
	        	if (!_bEnableDoubleBackExit || (System.currentTimeMillis() - _lLastBackMillis) <= 2000) {
	        		bRet = super.onKeyUp(keyCode, event);
	        	}
	        	else {
	        		// The hint toast is shown only while no earlier press has been recorded, that
	        		// is, on the first back press this activity sees.
	        		if (_lLastBackMillis == 0) {
						_toastPressBackAgainToExit = Toast.makeText(this, R.string.press_back_again_to_exit, Toast.LENGTH_SHORT);
						_toastPressBackAgainToExit.setGravity(Gravity.CENTER, 0, 0);
	        			_toastPressBackAgainToExit.show();
	        		}
	        		_lLastBackMillis = System.currentTimeMillis();
	        	}
	        }
		}
		else {
			bRet = super.onKeyUp(keyCode, event);
		}
		
		// Returns true when a back press was absorbed into the double-press wait, so the system
		// takes no further action.
		return bRet;
	}

	static Animation g_animationFadeIn;
	static Animation g_animationFadeOut;

	/**
	 * Views animated through addSimpleAnimation, kept so clearSimpleAnimation can stop them all in
	 * onStop.
	 */
	ArrayList<View> _viewsSimpleAnimation;
	
	public void clearSimpleAnimation() {
		if (_viewsSimpleAnimation != null) {
			for (View v : _viewsSimpleAnimation) {
				v.clearAnimation();
			}
			_viewsSimpleAnimation = null;
		}
	}
	public boolean addSimpleAnimation(Animation anim, View...views) {
		boolean bRet = false;
		// Does nothing and returns false below API 14 or with no animation or views.
		if (anim != null && views != null && views.length != 0 && FragmentationUtils.getSdkInt() >= 14) {
			if (_viewsSimpleAnimation == null) {
				_viewsSimpleAnimation = new ArrayList<View>();
			}
			for (View v : views) {
				if (!_viewsSimpleAnimation.contains(v)) {
					v.startAnimation(anim);
					_viewsSimpleAnimation.add(v);
					bRet = true;
				}
				else {
					// A view already tracked is restarted instead of added again, so the list
					// holds no duplicates.
					v.clearAnimation();
					v.startAnimation(anim);
					bRet = true;
				}
			}
		}
		
		return bRet;
	}
	public boolean addSimpleAnimationFadeIn(long lDurationMillis, View...views) {
		boolean bRet = false;
		
		if (FragmentationUtils.getSdkInt() < 14) {
		}
		else {
			// The animation is built once and shared, so the duration of the first call applies to
			// all later fades.
			if (g_animationFadeIn == null) {
		        g_animationFadeIn = new AlphaAnimation(0.0f, 1.0f);
		        g_animationFadeIn.setInterpolator(new AccelerateInterpolator());
		        g_animationFadeIn.setDuration(lDurationMillis);
			}
			
			bRet = addSimpleAnimation(g_animationFadeIn, views);
		}
		return bRet;
	}
	public boolean addSimpleAnimationFadeOut(long lDurationMillis, View...views) {
		boolean bRet = false;
		
		if (FragmentationUtils.getSdkInt() < 14) {
		}
		else {
			if (g_animationFadeOut == null) {
		        g_animationFadeOut = new AlphaAnimation(1.0f, 0.0f);
		        g_animationFadeOut.setInterpolator(new AccelerateInterpolator());
		        g_animationFadeOut.setDuration(lDurationMillis);
			}
			
			bRet = addSimpleAnimation(g_animationFadeOut, views);
		}
		return bRet;
	}
	
	/**
	 * Animates only a real change: showing a hidden view fades in, and hiding a visible one, as
	 * INVISIBLE or GONE, fades out.
	 */
	public void setViewVisibilityWithAnimation(View view, int iVisibility) {
		if (view != null) {
			int iCurrVisibility = view.getVisibility();
			if (iVisibility == View.VISIBLE) {
				if (iCurrVisibility != View.VISIBLE) {
					view.setVisibility(iVisibility);
					addSimpleAnimationFadeIn(500, view);
				}
			}
			else {
				if (iCurrVisibility == View.VISIBLE) {
					view.setVisibility(iVisibility);
					addSimpleAnimationFadeOut(500, view);
				}
			}
		}
	}
}
