/*
 * Keeps ScrollView from taking gestures that are not mostly vertical. Touch-down records the start
 * point, and later moves reach ScrollView's interception only when the vertical offset from that
 * point exceeds about 40 dp and is at least the horizontal one.
 */
package com.obmetra.DriverCommonUi;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class VerticalOnlyScrollView extends ScrollView
{
	float _fDownX;
	float _fDownY;
	/**
	 * Holds ScrollView's latest verdict; while it is true, events other than touch-down skip the
	 * direction test.
	 */
	boolean _bIntercepting;

    public VerticalOnlyScrollView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

	@Override
	public boolean onInterceptTouchEvent (MotionEvent ev)
	{	
		boolean bIntercept = false;
		if(_bIntercepting && ev.getAction() != MotionEvent.ACTION_DOWN)
		{
			_bIntercepting = super.onInterceptTouchEvent(ev);
			bIntercept = _bIntercepting;
		}
		else
		{
			switch(ev.getAction()) 
			{  
			    case MotionEvent.ACTION_DOWN:  
					_fDownX = ev.getX();
					_fDownY = ev.getY();
					_bIntercepting = super.onInterceptTouchEvent(ev);
					bIntercept = _bIntercepting;
			        break;  
			        
			    case MotionEvent.ACTION_MOVE: 
			    {  
					float fThresholdDp = 40; 
					float fDensity = getResources().getDisplayMetrics().density;
					// 40 dp converted to pixels and rounded: at density 2.0, 40*2+0.5 = 80.5 gives
					// 80.
					int iGestureThreshold = (int)((fThresholdDp * fDensity) + 0.5f);  
			        int iODeltaX = (int) (ev.getX() - _fDownX);  
			        int iODeltaY = (int) (ev.getY() - _fDownY);  
				    
			        // only intercept mostly-vertical moves beyond the threshold
			        if((Math.abs(iODeltaX) <= Math.abs(iODeltaY)) && (Math.abs(iODeltaY) > iGestureThreshold))
			        {   
				    	// Equal offsets count as vertical; with an 80 px threshold, dx 30 and dy
				    	// 90 pass, while dy 60 does not.
				    	_bIntercepting = super.onInterceptTouchEvent(ev);
						bIntercept = _bIntercepting;
			        }
			        else
			        {
			        	// ScrollView is not consulted here, so the event stays with the child
			        	// views.
			        	bIntercept = false;
			        }
			    } break;  
				    
			    default:
					_bIntercepting = super.onInterceptTouchEvent(ev);
					bIntercept = _bIntercepting;
			        break;  
			}  
		}
		return(bIntercept);
	}// onInterceptTouchEvent
}
