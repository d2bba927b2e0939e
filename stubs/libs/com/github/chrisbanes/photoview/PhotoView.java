// Stand-in for PhotoView (com.github.chrisbanes.photoview, not served by Maven): the app uses it only as an
// ImageView (Glide loads into it, clicks close the picture), so it is a plain ImageView without zooming.
package com.github.chrisbanes.photoview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class PhotoView extends ImageView {

    public PhotoView(Context context) {
        super(context);
    }

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
