package com.pelnodor.franchise.view;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * Title bar: back on the left (finishes the activity unless a listener is set), the title
 * (android:title in a layout) in the middle and an image button on the right.
 */
public class TitleView extends RelativeLayout {
    private final TextView mTitleTv;
    private final ImageView mRightImg;
    private OnBackClickListener mBackListener;
    private OnRightImgClickListener mImgListener;

    public TitleView(Context context) {
        this(context, null);
    }

    public TitleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // super has already applied the layout attributes, so an XML background takes precedence
        // over white.
        if (getBackground() == null) {
            setBackgroundColor(Color.WHITE);
        }
        TextView back = new TextView(context);
        back.setText("返回");
        back.setGravity(Gravity.CENTER);
        // The 30 px horizontal padding together with MATCH_PARENT height makes the back tap area
        // as tall as the bar.
        back.setPadding(30, 0, 30, 0);
        LayoutParams backParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        backParams.addRule(ALIGN_PARENT_LEFT);
        addView(back, backParams);
        back.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A listener replaces finishing entirely. When there is no listener and the
                // context is not an Activity, the tap does nothing.
                if (mBackListener != null) {
                    mBackListener.onBackClick();
                } else if (getContext() instanceof Activity) {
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

        mRightImg = new ImageView(context);
        mRightImg.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        // Converts 44 dp to pixels, for example 132 px at density 3, so the button keeps the same
        // physical width on all screens.
        int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 44, getResources().getDisplayMetrics());
        LayoutParams imgParams = new LayoutParams(size, LayoutParams.MATCH_PARENT);
        imgParams.addRule(ALIGN_PARENT_RIGHT);
        addView(mRightImg, imgParams);
        mRightImg.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mImgListener != null) {
                    mImgListener.onRightImgClick();
                }
            }
        });

        // Only one attribute is requested, so index 0 below is android:title. getText returns null
        // when no value is found, and the title then stays empty.
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.title});
        mTitleTv.setText(a.getText(0));
        // This returns the array to the shared pool, so it must not be read after this call.
        a.recycle();
    }

    public void setTitleText(String title) {
        mTitleTv.setText(title);
    }

    public void setRightImgResource(int resId) {
        mRightImg.setImageResource(resId);
    }

    public void setOnBackClickListener(OnBackClickListener listener) {
        mBackListener = listener;
    }

    /**
     * Sets the right-image listener. Passing null makes taps on the image do nothing.
     */
    public void setOnImgClickListener(OnRightImgClickListener listener) {
        mImgListener = listener;
    }

    public interface OnBackClickListener {
        void onBackClick();
    }

    public interface OnRightImgClickListener {
        void onRightImgClick();
    }
}
