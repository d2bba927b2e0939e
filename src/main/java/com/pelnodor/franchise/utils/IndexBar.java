package com.pelnodor.franchise.utils;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The city list's side index bar (the index library's bar).
 */
public class IndexBar extends com.mcxtzhang.indexlib.IndexBar.widget.IndexBar {

    public IndexBar(Context context) {
        super(context);
    }

    public IndexBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
