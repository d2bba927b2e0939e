/*
 * Lays out the first two children as full-size pages, the second one height below the first. It
 * switches between them by giving every child the same translationY: 0 shows the first page
 * (CLOSE), and minus the height shows the second (OPEN). onInterceptTouchEvent decides when a
 * vertical drag belongs to this layout rather than to a page. onTouchEvent then makes the pages
 * follow the finger, and on release moveTo settles on a status, animated or not. mStatus, mOffset
 * and mDownY are shared across these steps, and the listener is told only about actual status
 * changes.
 */
package com.pelnodor.franchise.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

/**
 * Two full-size pages, one under the other: dragging up at the end of the first page opens the
 * second, dragging down at the top of the second closes it again.
 */
public class SlideDetailsLayout extends ViewGroup {

    public enum Status {
        OPEN, CLOSE
    }

    public interface OnSlideDetailsListener {
        void onStatusChanged(Status status);
    }

    private Status mStatus = Status.CLOSE;
    private OnSlideDetailsListener mListener;
    /**
     * The platform's minimum finger travel in pixels before a movement counts as a drag.
     */
    private final int mTouchSlop;
    private float mDownY;
    /**
     * The translationY currently applied to every child. Each animation starts from this value.
     */
    private float mOffset;

    public SlideDetailsLayout(Context context) {
        this(context, null);
    }

    public SlideDetailsLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setOnSlideDetailsListener(OnSlideDetailsListener listener) {
        mListener = listener;
    }

    /**
     * Passing false jumps straight to the second page without animation.
     */
    public void smoothOpen(boolean smooth) {
        moveTo(Status.OPEN, smooth);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        for (int i = 0; i < getChildCount(); i++) {
            // Every child is measured to exactly this layout's size, including any after the
            // second.
            getChildAt(i).measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int height = b - t;
        // Only the first two children get a position. Example with height 1000: page 0 spans 0 to
        // 1000 and page 1 spans 1000 to 2000.
        for (int i = 0; i < getChildCount() && i < 2; i++) {
            getChildAt(i).layout(0, i * height, r - l, (i + 1) * height);
        }
        // Reapplying the offset after each layout keeps an OPEN layout on the second page when the
        // height changes. Example: a new height of 1000 gives an offset of -1000.
        applyOffset(mStatus == Status.OPEN ? -height : 0);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // With fewer than two pages there is nothing to drag to, so every touch goes to the
        // children.
        if (getChildCount() < 2) {
            return false;
        }
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            mDownY = ev.getY();
        } else if (ev.getAction() == MotionEvent.ACTION_MOVE) {
            float dy = ev.getY() - mDownY;
            if (mStatus == Status.CLOSE) {
                // While CLOSE, the drag is taken only when it moves up past the slop and the first
                // page cannot scroll further down. Example with slop 24: dy -30 at the page's end
                // is intercepted, and dy -20 is not.
                return dy < -mTouchSlop && !getChildAt(0).canScrollVertically(1);
            }
            // While OPEN, the drag is taken only when it moves down past the slop and the second
            // page is already at its top.
            return dy > mTouchSlop && !getChildAt(1).canScrollVertically(-1);
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // base is the offset of the current status, and the finger's travel is added to it.
        float base = mStatus == Status.OPEN ? -getHeight() : 0;
        float dy = ev.getY() - mDownY;
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A DOWN reaches this method only when no child consumed it. Returning true keeps
                // the rest of the gesture coming here.
                mDownY = ev.getY();
                return true;
            case MotionEvent.ACTION_MOVE:
                // The offset is clamped to [-height, 0]. Example with height 1000 and status OPEN:
                // base -1000 plus dy 300 gives -700, which shows part of both pages.
                applyOffset(Math.max(-getHeight(), Math.min(0, base + dy)));
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // A drag of more than a fifth of the height, in the turning direction, turns the page.
                if (mStatus == Status.OPEN ? dy > getHeight() / 5f : dy < -getHeight() / 5f) {
                    // Example with height 1000 and status CLOSE: releasing at dy -250 is past
                    // -200, so the layout opens. Releasing at dy -150 goes to the else branch and
                    // springs back.
                    moveTo(mStatus == Status.OPEN ? Status.CLOSE : Status.OPEN, true);
                } else {
                    // Re-targeting the same status animates back to its offset, and no listener
                    // call is made.
                    moveTo(mStatus, true);
                }
                return true;
        }
        return super.onTouchEvent(ev);
    }

    private void moveTo(final Status status, boolean smooth) {
        float target = status == Status.OPEN ? -getHeight() : 0;
        // changed must be worked out before mStatus is overwritten.
        boolean changed = status != mStatus;
        mStatus = status;
        if (smooth) {
            // The animation starts from the current mOffset, so a release mid-drag continues from
            // where the finger left the pages.
            ValueAnimator animator = ValueAnimator.ofFloat(mOffset, target);
            animator.setDuration(300);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    applyOffset((Float) animation.getAnimatedValue());
                }
            });
            animator.start();
        } else {
            applyOffset(target);
        }
        // The listener runs right after the animation starts, not when it ends.
        if (changed && mListener != null) {
            mListener.onStatusChanged(status);
        }
    }

    private void applyOffset(float offset) {
        mOffset = offset;
        // Every child gets the same offset, so the pages keep their one-height spacing as they
        // move.
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.setTranslationY(offset);
        }
    }
}
