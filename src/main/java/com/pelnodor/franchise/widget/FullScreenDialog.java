package com.pelnodor.franchise.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

/**
 * A dialog covering the whole screen, holding the view given to setView.
 */
public class FullScreenDialog extends Dialog {

    public FullScreenDialog(Context context) {
        super(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
    }

    public void setView(View view) {
        setContentView(view);
    }
}
