package com.syviria.dreambook.activity;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.syviria.dreambook.R;
import com.syviria.dreambook.view.widget.SlidingLayout;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * A toolbar screen closes when the user drags it from the left edge past a third of its width,
 * and stays when the drag is short.
 */
@RunWith(RobolectricTestRunner.class)
public class SwipeToCloseTest {

    @Test
    public void aLongSwipeFromTheLeftEdgeClosesTheScreenAndAShortOneDoesNot() {
        ChangePhoneSuccessActivity activity = Robolectric.buildActivity(ChangePhoneSuccessActivity.class).setup().get();
        SlidingLayout layout = (SlidingLayout) activity.findViewById(R.id.slide_layout);

        swipe(layout, layout.getWidth() / 6);
        assertFalse(activity.isFinishing());

        swipe(layout, layout.getWidth() * 2 / 3);
        assertTrue(activity.isFinishing());
    }

    private static void swipe(SlidingLayout layout, int distance) {
        int y = layout.getHeight() / 2;
        long start = SystemClock.uptimeMillis();
        layout.dispatchTouchEvent(MotionEvent.obtain(start, start, MotionEvent.ACTION_DOWN, 1, y, 0));
        int x = 1;
        for (int i = 1; i <= 10; i++) {
            x = 1 + distance * i / 10;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            layout.dispatchTouchEvent(MotionEvent.obtain(start, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, y, 0));
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        layout.dispatchTouchEvent(MotionEvent.obtain(start, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        // The release settles the content over a few frames.
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            layout.computeScroll();
        }
    }
}
