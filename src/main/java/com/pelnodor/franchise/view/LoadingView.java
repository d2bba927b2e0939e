package com.pelnodor.franchise.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * A spinning progress indicator with an optional line of text, shown while a screen loads.
 */
public class LoadingView extends LinearLayout {
    private final ProgressBar mProgress;
    private final TextView mTv;

    public LoadingView(Context context) {
        this(context, null);
    }

    public LoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        mProgress = new ProgressBar(context);
        mProgress.setIndeterminate(true);
        mProgress.setVisibility(GONE);
        addView(mProgress, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        mTv = new TextView(context);
        mTv.setTextColor(Color.parseColor("#999999"));
        mTv.setVisibility(GONE);
        addView(mTv, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        // Swallows taps so the content under a visible loading view can not be used.
        setClickable(true);
    }

    public void startAnim() {
        mProgress.setVisibility(VISIBLE);
    }

    public void stopAnim() {
        mProgress.setVisibility(GONE);
    }

    /**
     * Releases the animation when the screen goes away.
     */
    public void recyclerAnim() {
        stopAnim();
        mProgress.clearAnimation();
    }

    public void setBackGroundColor(int color) {
        setBackgroundColor(color);
    }

    public void setText(String text) {
        mTv.setText(text);
        mTv.setVisibility(text == null || text.isEmpty() ? GONE : VISIBLE);
    }
}
