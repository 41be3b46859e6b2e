/*
 * Hands each touch to a GestureDetector whose inner listener passes recognised gestures to six
 * public hook methods. The hooks do nothing here, so a subclass overrides only the gestures it
 * needs. onTouch returns the detector's result, which tells the view whether the event was
 * consumed.
 */
package util;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Turns touches on a view into swipes, double taps and long presses. A fling counts as a swipe
 * along its larger axis once both its distance and its velocity pass the thresholds.
 */
public class TouchGestureListener implements View.OnTouchListener {
    /**
     * Distance is in pixels and velocity in pixels per second; both checks need a value strictly
     * greater than 100.
     */
    private static final int SWIPE_DISTANCE_THRESHOLD = 100;
    private static final int SWIPE_VELOCITY_THRESHOLD = 100;

    private final GestureDetector gestureDetector;

    public TouchGestureListener(Context context) {
        gestureDetector = new GestureDetector(context, new GestureListener());
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        return gestureDetector.onTouchEvent(event);
    }

    private final class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            // Returning true for the down event lets the view keep receiving the gesture. Without
            // it, flings and double taps would never be seen.
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            TouchGestureListener.this.onDoubleTap();
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            TouchGestureListener.this.onLongPress();
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // With no first event there is no start point to measure from, so no swipe is
            // reported.
            if (e1 == null) {
                return false;
            }
            float diffX = e2.getX() - e1.getX();
            float diffY = e2.getY() - e1.getY();
            // The larger axis decides the direction, and a tie goes to the vertical branch. For
            // example, diffX 150 and diffY 40 with velocityX 500 calls onSwipeRight.
            if (Math.abs(diffX) > Math.abs(diffY)) {
                if (Math.abs(diffX) > SWIPE_DISTANCE_THRESHOLD && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
                    if (diffX > 0) {
                        onSwipeRight();
                    } else {
                        onSwipeLeft();
                    }
                    return true;
                }
            } else if (Math.abs(diffY) > SWIPE_DISTANCE_THRESHOLD && Math.abs(velocityY) > SWIPE_VELOCITY_THRESHOLD) {
                if (diffY > 0) {
                    onSwipeDown();
                } else {
                    onSwipeUp();
                }
                return true;
            }
            // Flings that fall under either threshold are left unconsumed.
            return false;
        }
    }

    public void onSwipeUp() {
    }

    public void onSwipeDown() {
    }

    public void onSwipeLeft() {
    }

    public void onSwipeRight() {
    }

    public void onDoubleTap() {
    }

    public void onLongPress() {
    }
}
