/*
 * A WebView that reports its vertical touch scrolls to a nested-scrolling parent, so a
 * CoordinatorLayout parent and its behaviors can react to scrolling inside web content. Every
 * NestedScrollingChild method forwards to one NestedScrollingChildHelper, which keeps track of the
 * parent. onTouchEvent works on a copy of each event. A down starts a vertical nested scroll, each
 * move offers the distance to the parent before and after the WebView scrolls, and up or cancel
 * ends the nested scroll.
 */
package com.jalrilor.mask;

import android.content.Context;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.view.NestedScrollingChild;
import android.support.v4.view.NestedScrollingChildHelper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

public class NestedWebView extends WebView implements NestedScrollingChild {

    /**
     * Total pixels the view has moved in the window during the current gesture; it is added to
     * each event so the WebView sees coordinates as if the view had not moved.
     */
    private int scrollOffset;
    /**
     * Y of the previous event in view coordinates, corrected for any movement of the view in the
     * window.
     */
    private int lastY;
    /**
     * Out-arrays that the helper fills on each dispatch; reusing them avoids allocating on every
     * move.
     */
    private final int[] offsetInWindow = new int[2];
    private final int[] consumed = new int[2];

    private NestedScrollingChildHelper scrollingHelper;

    public NestedWebView(Context context) {
        this(context, null);
    }

    public NestedWebView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.webViewStyle);
    }

    public NestedWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        scrollingHelper = new NestedScrollingChildHelper(this);
        setNestedScrollingEnabled(true);
    }

    @Override
    public void setNestedScrollingEnabled(boolean enabled) {
        scrollingHelper.setNestedScrollingEnabled(enabled);
    }

    @Override
    public boolean isNestedScrollingEnabled() {
        return scrollingHelper.isNestedScrollingEnabled();
    }

    @Override
    public boolean startNestedScroll(int axes) {
        return scrollingHelper.startNestedScroll(axes);
    }

    @Override
    public void stopNestedScroll() {
        scrollingHelper.stopNestedScroll();
    }

    @Override
    public boolean hasNestedScrollingParent() {
        return scrollingHelper.hasNestedScrollingParent();
    }

    @Override
    public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int[] offsetInWindow) {
        return scrollingHelper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow);
    }

    @Override
    public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow) {
        return scrollingHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow);
    }

    @Override
    public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed) {
        return scrollingHelper.dispatchNestedFling(velocityX, velocityY, consumed);
    }

    @Override
    public boolean dispatchNestedPreFling(float velocityX, float velocityY) {
        return scrollingHelper.dispatchNestedPreFling(velocityX, velocityY);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean result = false;
        // A copy, so the offsets applied below never change the event the caller passed in.
        MotionEvent trackedEvent = MotionEvent.obtain(event);
        final int action = MotionEventCompat.getActionMasked(trackedEvent);
        if (action == MotionEvent.ACTION_DOWN) {
            scrollOffset = 0;
        }
        final int y = (int) trackedEvent.getY();
        int dY;
        trackedEvent.offsetLocation(0, scrollOffset);
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                result = super.onTouchEvent(trackedEvent);
                lastY = y;
                startNestedScroll(View.SCROLL_AXIS_VERTICAL);
                break;
            case MotionEvent.ACTION_MOVE:
                // Positive when the finger moves up: going from lastY 500 to y 470 gives 30, a
                // request to scroll the content down by 30.
                dY = lastY - y;
                if (dispatchNestedPreScroll(0, dY, consumed, offsetInWindow)) {
                    dY -= consumed[1];
                    // If the parent moved this view, for example 10 px up (offsetInWindow[1] =
                    // -10), lastY becomes y + 10, so the next move measures from the view's new
                    // position.
                    lastY = y - offsetInWindow[1];
                    trackedEvent.offsetLocation(0, -offsetInWindow[1]);
                    scrollOffset += offsetInWindow[1];
                }
                result = super.onTouchEvent(trackedEvent);
                if (dispatchNestedScroll(0, offsetInWindow[1], 0, dY, offsetInWindow)) {
                    trackedEvent.offsetLocation(0, offsetInWindow[1]);
                    scrollOffset += offsetInWindow[1];
                    lastY -= offsetInWindow[1];
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                result = super.onTouchEvent(trackedEvent);
                // Ends the nested scroll so the parent stops expecting further distances from this
                // gesture.
                stopNestedScroll();
                break;
        }
        return result;
    }

}
