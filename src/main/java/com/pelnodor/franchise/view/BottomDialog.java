/*
 * Creates a title-less dialog with the given cancel behaviour; setView then sets the content and
 * reshapes the window to hang from the bottom edge.
 */
package com.pelnodor.franchise.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

/**
 * A dialog anchored to the bottom of the screen, full width, holding the view given to setView.
 */
public class BottomDialog extends Dialog {

    public BottomDialog(Context context, boolean cancelable, boolean canceledOnTouchOutside) {
        super(context);
        // requestWindowFeature must be called before any content is set, so it runs here rather
        // than in setView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setCancelable(cancelable);
        setCanceledOnTouchOutside(canceledOnTouchOutside);
    }

    public void setView(View view) {
        setContentView(view);
        Window window = getWindow();
        window.setGravity(Gravity.BOTTOM);
        // A transparent window background and zero decor padding let the view reach the screen
        // edges; otherwise the default dialog frame insets it.
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.getDecorView().setPadding(0, 0, 0, 0);
        // Applied after setContentView: full screen width, and only as tall as the content.
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }
}
