/*
 * An ImageSpan whose drawing replaces the baseline placement with one that centres the drawable
 * between the font's ascent and descent.
 */
package com.pelnodor.franchise.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.support.annotation.DrawableRes;
import android.text.style.ImageSpan;

/**
 * An image span drawn centred on the text line.
 */
public class CenterImageSpan extends ImageSpan {

    public CenterImageSpan(Context context, @DrawableRes int resId, int verticalAlignment) {
        super(context, resId, verticalAlignment);
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x,
                     int top, int y, int bottom, Paint paint) {
        Drawable drawable = getDrawable();
        Paint.FontMetricsInt fm = paint.getFontMetricsInt();
        // The text's middle is y + (ascent + descent) / 2, with ascent negative. Subtracting half
        // the drawable's bottom bound centres it. With baseline 100, ascent -28 and descent 8 the
        // middle is 90, so a 40 px drawable is drawn from 70.
        int transY = (y + fm.descent + y + fm.ascent) / 2 - drawable.getBounds().bottom / 2;
        // save and restore keep this translation from shifting later drawing on the shared canvas.
        canvas.save();
        canvas.translate(x, transY);
        drawable.draw(canvas);
        canvas.restore();
    }
}
