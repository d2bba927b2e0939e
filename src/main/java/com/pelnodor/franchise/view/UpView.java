/*
 * A ViewFlipper that moves to its next row every 3000 ms. The new row slides in from one height
 * below over 500 ms while the old one slides up and out. setViews replaces all rows and restarts
 * flipping only when there are two or more.
 */
package com.pelnodor.franchise.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ViewFlipper;

import java.util.List;

/**
 * Scrolls its rows upwards one at a time, every three seconds.
 */
public class UpView extends ViewFlipper {

    public UpView(Context context) {
        this(context, null);
    }

    public UpView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFlipInterval(3000);
        setInAnimation(slide(1f, 0f));
        setOutAnimation(slide(0f, -1f));
    }

    public void setViews(List<View> views) {
        // Flipping is stopped first so that a list of zero or one view leaves the flipper still.
        stopFlipping();
        removeAllViews();
        for (View view : views) {
            addView(view);
        }
        if (views.size() > 1) {
            startFlipping();
        }
    }

    private Animation slide(float fromY, float toY) {
        // The Y values are fractions of the view's own height: 1 means one height below, 0 means
        // in place and -1 means one height above.
        Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, fromY, Animation.RELATIVE_TO_SELF, toY);
        animation.setDuration(500);
        return animation;
    }
}
