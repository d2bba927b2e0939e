// Stand-in for the Umeng share SDK (com.umeng.socialize, not served by Maven); an image to share, from an address or a Bitmap.
package com.umeng.socialize.media;

import android.content.Context;
import android.graphics.Bitmap;

public class UMImage {

    private String mUrl;
    private Bitmap mBitmap;
    private String mDescription;

    public UMImage(Context context, String url) {
        mUrl = url;
    }

    public UMImage(Context context, Bitmap bitmap) {
        mBitmap = bitmap;
    }

    public void setDescription(String description) {
        mDescription = description;
    }
}
