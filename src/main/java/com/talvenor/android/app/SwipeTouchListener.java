/*
 * Forwards every touch event of the view it is set on to the SwipeDetector's gesture detector and
 * returns the detector's result.
 */
package com.talvenor.android.app;

import android.view.MotionEvent;
import android.view.View;

public final class SwipeTouchListener implements View.OnTouchListener {
    final SwipeDetector swipeDetector;
    
	public SwipeTouchListener(SwipeDetector swipeDetector) {
		this.swipeDetector = swipeDetector;
	}

	public final boolean onTouch(final View v, final MotionEvent event) {
        return swipeDetector.detector.onTouchEvent(event);
    }
}
