// Stands in for android.support.v4.view.GestureDetectorCompat of the Android support library (support-compat 28),
// which no Maven registry serves: a thin wrapper over the platform android.view.GestureDetector.
package android.support.v4.view;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;

public final class GestureDetectorCompat {
	private final GestureDetector m_detector;

	public GestureDetectorCompat(Context ctx, GestureDetector.OnGestureListener listener) {
		// the platform detector also takes the listener as OnDoubleTapListener when it is one (SimpleOnGestureListener)
		m_detector = new GestureDetector(ctx, listener);
	}

	public boolean onTouchEvent(MotionEvent event) {
		return m_detector.onTouchEvent(event);
	}
}
