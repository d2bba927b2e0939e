package com.pelnodor.franchise.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * The home list's container (no pull-to-refresh is used on it).
 */
public class MyPtrFrameLayout extends FrameLayout {

    public MyPtrFrameLayout(Context context) {
        super(context);
    }

    public MyPtrFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
