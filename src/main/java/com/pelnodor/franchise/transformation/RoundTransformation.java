/*
 * A Glide transformation that draws the bitmap through a clamped shader into a rounded rectangle
 * of the same size. Areas outside the rounded shape stay transparent. The corner patches use the
 * same shader paint, so they refill those corners with the source's own pixels instead of a flat
 * colour.
 */
package com.pelnodor.franchise.transformation;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

/**
 * Rounds the picture's corners by radius pixels; corners passed as true to setExceptCorner stay
 * square.
 */
public class RoundTransformation extends BitmapTransformation {
    private final int mRadius;
    private boolean mLeftTop, mRightTop, mLeftBottom, mRightBottom;

    public RoundTransformation(Context context, int radius) {
        super(context);
        mRadius = radius;
    }

    /**
     * Call this before the transform runs. The flags are also part of getId, so each setting is
     * cached on its own.
     */
    public void setExceptCorner(boolean leftTop, boolean rightTop, boolean leftBottom, boolean rightBottom) {
        mLeftTop = leftTop;
        mRightTop = rightTop;
        mLeftBottom = leftBottom;
        mRightBottom = rightBottom;
    }

    @Override
    protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
        int w = toTransform.getWidth();
        int h = toTransform.getHeight();
        // The output keeps the source size; outWidth and outHeight are not read.
        Bitmap result = pool.get(w, h, Bitmap.Config.ARGB_8888);
        if (result == null) {
            result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        }
        Canvas canvas = new Canvas(result);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new BitmapShader(toTransform, BitmapShader.TileMode.CLAMP, BitmapShader.TileMode.CLAMP));
        canvas.drawRoundRect(new RectF(0, 0, w, h), mRadius, mRadius, paint);
        // Square corners are painted over the rounded ones.
        if (mLeftTop) canvas.drawRect(0, 0, mRadius, mRadius, paint);
        // Each patch is a radius-by-radius square. For w 300 and radius 20, the right-top patch
        // spans x 280 to 300 and y 0 to 20.
        if (mRightTop) canvas.drawRect(w - mRadius, 0, w, mRadius, paint);
        if (mLeftBottom) canvas.drawRect(0, h - mRadius, mRadius, h, paint);
        if (mRightBottom) canvas.drawRect(w - mRadius, h - mRadius, w, h, paint);
        return result;
    }

    @Override
    public String getId() {
        // Radius and the four flags are appended so that images transformed with different
        // settings get separate cache entries.
        return getClass().getName() + mRadius + mLeftTop + mRightTop + mLeftBottom + mRightBottom;
    }
}
