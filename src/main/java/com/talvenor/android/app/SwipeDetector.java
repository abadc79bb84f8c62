/*
 * Turns fling gestures into four swipe directions for a listener. The GestureDetector built on
 * this class calls onFling, which checks travel, sideways drift and speed against thresholds
 * scaled by screen density. SwipeTouchListener feeds a view's touch events into that detector.
 */
package com.talvenor.android.app;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public final class SwipeDetector extends
        GestureDetector.SimpleOnGestureListener {

	private final float minDistance;
	private final float maxOffset;
	private final float minVelocity;

	public SwipeDetector(final Context context) {
		// Thresholds are in dp: at density 2.0 a swipe must travel over 100 px, drift under 200 px
		// sideways and move faster than 60 px/s.
		float density = context.getResources().getDisplayMetrics().density;
		minDistance = density * 50;
		maxOffset = density * 100;
		minVelocity = density * 30;
	}
	
	GestureDetector detector = new GestureDetector(this);
    public View target;

    // direction: 0 left, 1 right, 2 up, 3 down
    public interface SwipeListener {
        public void onSwipe(int direction);
    }

    public SwipeListener listener;

    @Override
    public final boolean onFling(final MotionEvent e1,
            final MotionEvent e2, final float velocityX,
            final float velocityY) {
    	if (e1 == null) {
            return super.onFling(e1, e2, velocityX, velocityY);
        }
        final float dx = e2.getX() - e1.getX();
        final float dy = e2.getY() - e1.getY();
        // Vertical is tested first. For example, dx 30, dy -150 and velocityY -800 at density 2.0
        // pass all three checks and give 2, up.
        if ((Math.abs(dx) < maxOffset)
                && (Math.abs(velocityY) > minVelocity)
                && (Math.abs(dy) > minDistance)) {
            if (dy > 0) {
                listener.onSwipe(3);
            } else {
                listener.onSwipe(2);
            }
        } else if ((Math.abs(dy) < maxOffset)
                && (Math.abs(velocityX) > minVelocity)
                && (Math.abs(dx) > minDistance)) {
            if (dx > 0) {
                listener.onSwipe(1);
            } else {
                listener.onSwipe(0);
            }
        }
        return super.onFling(e1, e2, velocityX, velocityY);
    }

}
