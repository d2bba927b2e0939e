/*
 * Shows a vertical, centred column on a white background unless the layout sets one: an image, a
 * grey reason line and a red reload prompt. A tap anywhere on the view, not only on the prompt,
 * calls the reload listener if one is set; without one the tap does nothing. The image's resource
 * id is kept next to the ImageView so that getErrorImg can return it.
 */
package com.pelnodor.franchise.view;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.DrawableRes;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Shown over a screen's content when loading fails: an image, the reason, and a tap anywhere
 * asks the listener to load again.
 */
public class ErrorView extends LinearLayout {
    private final ImageView mImg;
    private final TextView mTv;
    /**
     * Stays 0 until setErrorImg is called. It records the id that was passed in, not whatever the
     * ImageView may show later.
     */
    private int mErrorImg;
    private OnReloadClickListener mListener;

    public ErrorView(Context context) {
        this(context, null);
    }

    public ErrorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        // super has already applied the layout attributes at this point, so a background given in
        // XML takes precedence over the white default.
        if (getBackground() == null) {
            setBackgroundColor(Color.WHITE);
        }
        mImg = new ImageView(context);
        addView(mImg, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        mTv = new TextView(context);
        mTv.setTextColor(Color.parseColor("#999999"));
        mTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        mTv.setGravity(Gravity.CENTER);
        // The 20 is in pixels, not dp, so the gap under the image looks smaller on denser screens.
        mTv.setPadding(0, 20, 0, 0);
        addView(mTv, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        TextView reload = new TextView(context);
        reload.setText("点击重新加载");
        reload.setTextColor(Color.parseColor("#B21E1B"));
        reload.setPadding(0, 20, 0, 0);
        addView(reload, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onReloadClick();
                }
            }
        });
    }

    public void setErrorText(String text) {
        // Nothing is shown until this is called, because the reason line starts with no text.
        mTv.setText(text);
    }

    public String getErrorText() {
        // Returns the TextView's current text converted to a String.
        return mTv.getText().toString();
    }

    public void setErrorImg(@DrawableRes int resId) {
        mErrorImg = resId;
        mImg.setImageResource(resId);
    }

    public int getErrorImg() {
        return mErrorImg;
    }

    public void setOnReloadClickListener(OnReloadClickListener listener) {
        mListener = listener;
    }

    public interface OnReloadClickListener {
        void onReloadClick();
    }
}
