/*
 * Every touch event goes to a GestureDetector whose scroll callback picks the direction, while
 * onTouch itself watches for the end of the gesture. Subclasses therefore get a stream of small
 * deltas followed by one end call. onTouch returns true for every event, so the view's own touch
 * handling never sees them.
 */
package org.cyvivan.pencilsketchphotomaker;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

// Turns a horizontal drag into onSwipeLeft/onSwipeRight calls with the distance moved since the last
// call (positive to the left, as GestureDetector's distanceX), and the lifted finger into onSwipeEnd.
public abstract class SwipeTouchListener implements View.OnTouchListener {
    private final GestureDetector gestureDetector;

    public SwipeTouchListener(Context context) {
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // Mostly vertical moves are left alone: with distanceX 3 and distanceY 5, neither
                // callback runs. A tie counts as horizontal.
                if (Math.abs(distanceX) < Math.abs(distanceY))
                    return false;
                // A scroll with zero horizontal movement goes to onSwipeRight with 0.
                if (distanceX > 0)
                    onSwipeLeft(distanceX);
                else
                    onSwipeRight(distanceX);
                return true;
            }
        });
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        gestureDetector.onTouchEvent(event);
        int action = event.getActionMasked();
        // Both lift and cancel end the gesture, so onSwipeEnd also runs after a plain tap with no
        // movement.
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
            onSwipeEnd();
        return true;
    }

    public abstract void onSwipeLeft(float distance);

    public abstract void onSwipeRight(float distance);

    public abstract void onSwipeEnd();
}
