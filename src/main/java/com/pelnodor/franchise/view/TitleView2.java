/*
 * Builds a title bar like TitleView, but with a text button on the right. The back label on the
 * left always finishes the hosting Activity, and no back listener can be set. The centred
 * single-line title and the right label take their starting text from android:title and
 * android:text in the layout, and setTitleText and setRightText replace it. A tap on the right
 * label reaches the listener only when one is set.
 */
package com.pelnodor.franchise.view;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * Title bar with a text button on the right: back on the left finishes the activity, the title
 * comes from android:title and the right text from android:text in a layout.
 */
public class TitleView2 extends RelativeLayout {
    private final TextView mTitleTv;
    private final TextView mRightTv;
    private OnRightClickListener mListener;

    public TitleView2(Context context) {
        this(context, null);
    }

    public TitleView2(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (getBackground() == null) {
            setBackgroundColor(Color.WHITE);
        }
        TextView back = new TextView(context);
        back.setText("返回");
        back.setGravity(Gravity.CENTER);
        back.setPadding(30, 0, 30, 0);
        LayoutParams backParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        backParams.addRule(ALIGN_PARENT_LEFT);
        addView(back, backParams);
        back.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // If the context is not an Activity, the back tap does nothing.
                if (getContext() instanceof Activity) {
                    ((Activity) getContext()).finish();
                }
            }
        });

        mTitleTv = new TextView(context);
        mTitleTv.setTextColor(Color.parseColor("#333333"));
        mTitleTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        mTitleTv.setSingleLine(true);
        LayoutParams titleParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        titleParams.addRule(CENTER_IN_PARENT);
        addView(mTitleTv, titleParams);

        mRightTv = new TextView(context);
        mRightTv.setTextColor(Color.parseColor("#333333"));
        mRightTv.setGravity(Gravity.CENTER);
        // Padding and MATCH_PARENT height make the right label's tap area as tall as the bar.
        mRightTv.setPadding(30, 0, 30, 0);
        LayoutParams rightParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        rightParams.addRule(ALIGN_PARENT_RIGHT);
        addView(mRightTv, rightParams);
        mRightTv.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onRightClick();
                }
            }
        });

        // Values come back in the order requested, so index 0 is android:text and 1 is
        // android:title. obtainStyledAttributes expects the ids in ascending order, and text sorts
        // before title. Adding or reordering attributes means changing the indexes on the next two
        // lines.
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.text, android.R.attr.title});
        mRightTv.setText(a.getText(0));
        mTitleTv.setText(a.getText(1));
        // The array goes back to the pool here and must not be read afterwards.
        a.recycle();
    }

    public void setTitleText(String title) {
        mTitleTv.setText(title);
    }

    public void setRightText(String text) {
        mRightTv.setText(text);
    }

    public void setOnRightClickListener(OnRightClickListener listener) {
        // Passing null turns right-label taps into no-ops.
        mListener = listener;
    }

    public interface OnRightClickListener {
        void onRightClick();
    }
}
