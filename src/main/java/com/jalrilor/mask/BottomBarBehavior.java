/*
 * Slides a bottom bar out of view when the user scrolls content down, and back in when they scroll
 * up, as a behavior on a child of a CoordinatorLayout. The coordinator first calls
 * onStartNestedScroll, which measures how far the bar must move and accepts only vertical scrolls.
 * Each touch pre-scroll may then start a 500 ms hide or show animation. The animating flag and the
 * bar's visibility together keep a new animation from starting while one runs or when the bar is
 * already in the wanted state.
 */
package com.jalrilor.mask;

import android.animation.Animator;
import android.content.Context;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.animation.FastOutSlowInInterpolator;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.view.animation.Interpolator;

public class BottomBarBehavior extends CoordinatorLayout.Behavior<View> {

    private static final Interpolator interpolator = new FastOutSlowInInterpolator();

    /**
     * Distance in pixels to move the bar down so it sits fully below the coordinator's bottom
     * edge; it stays zero until first measured.
     */
    private float hiddenOffset;
    private boolean animating;

    public BottomBarBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onStartNestedScroll(CoordinatorLayout coordinatorLayout, View child,
                                       View directTargetChild, View target, int nestedScrollAxes, int type) {
        if (child.getVisibility() == View.VISIBLE && hiddenOffset == 0) {
            // Measured once, while the bar is visible: a 1920 px tall coordinator with the bar at
            // y 1776 gives 144, so translating by 144 moves the bar's top onto the bottom edge.
            hiddenOffset = coordinatorLayout.getHeight() - child.getY();
        }
        return (nestedScrollAxes & View.SCROLL_AXIS_VERTICAL) != 0;
    }

    @Override
    public void onNestedPreScroll(CoordinatorLayout coordinatorLayout, final View child,
                                  View target, int dx, int dy, int[] consumed, int type) {
        super.onNestedPreScroll(coordinatorLayout, child, target, dx, dy, consumed, type);
        // Only react to touch-driven scrolling
        if (type == ViewCompat.TYPE_TOUCH) {
            // dy above 20 (down) hides and dy below -20 (up) shows; smaller moves do nothing.
            if (dy > 20 && !animating && child.getVisibility() == View.VISIBLE) {
                hideBar(child);
            } else if (dy < -20 && !animating && child.getVisibility() == View.INVISIBLE) {
                showBar(child);
            }
        }
    }

    private void hideBar(final View child) {
        ViewPropertyAnimator animator = child.animate().translationY(hiddenOffset)
                .setInterpolator(interpolator).setDuration(500);
        animator.setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                animating = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // INVISIBLE marks the hidden state that onNestedPreScroll checks before it shows
                // the bar; the bar keeps its translation until showBar moves it back.
                child.setVisibility(View.INVISIBLE);
                animating = false;
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                // A cancelled hide turns into a show, so the bar is not left part way off screen;
                // a cancelled show does the opposite.
                showBar(child);
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        animator.start();
    }

    private void showBar(final View child) {
        ViewPropertyAnimator animator = child.animate().translationY(0)
                .setInterpolator(interpolator).setDuration(500);
        animator.setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                child.setVisibility(View.VISIBLE);
                animating = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                animating = false;
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                hideBar(child);
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        animator.start();
    }

}
