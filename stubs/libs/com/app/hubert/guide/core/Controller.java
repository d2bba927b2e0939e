// Stand-in for NewbieGuide (com.app.hubert.guide, not served by Maven); shows the pages one after the other in an overlay
// over the activity's content: a dimmed background with the highlighted views left clear, the page's layout,
// and each highlight's relative layout beside it. A tap moves to the next page; after the last the overlay is
// removed, the label is remembered in SharedPreferences and onRemoved is called. A remembered label is not
// shown again unless alwaysShow.
package com.app.hubert.guide.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.app.hubert.guide.model.GuidePage;
import com.app.hubert.guide.model.HighLight;

public class Controller {

    private static final String PREFS = "NewbieGuide";

    private final Builder mBuilder;
    private final SharedPreferences mPrefs;
    private GuideLayout mOverlay;
    private int mIndex;

    Controller(Builder builder) {
        mBuilder = builder;
        mPrefs = builder.activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    void show() {
        if (mBuilder.pages.isEmpty() || (!mBuilder.alwaysShow && mPrefs.getBoolean(mBuilder.label, false))) {
            return;
        }
        ViewGroup content = mBuilder.activity.findViewById(android.R.id.content);
        mOverlay = new GuideLayout(mBuilder.activity);
        mOverlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mIndex + 1 < mBuilder.pages.size()) {
                    showPage(mIndex + 1);
                } else {
                    remove();
                }
            }
        });
        content.addView(mOverlay, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        showPage(0);
        if (mBuilder.onGuideChangedListener != null) {
            mBuilder.onGuideChangedListener.onShowed(this);
        }
    }

    /**
     * Private in this stub, unlike the library, whose Controller offers showPage publicly along
     * with showNextPage and showPreviewPage.
     */
    private void showPage(int index) {
        mIndex = index;
        final GuidePage page = mBuilder.pages.get(index);
        mOverlay.removeAllViews();
        mOverlay.page = page;
        LayoutInflater inflater = LayoutInflater.from(mBuilder.activity);
        View view = inflater.inflate(page.getLayoutRes(), mOverlay, false);
        mOverlay.addView(view);
        for (HighLight highLight : page.getHighLights()) {
            if (highLight.relativeGuide != null) {
                mOverlay.addView(inflater.inflate(highLight.relativeGuide.layoutRes, mOverlay, false));
            }
        }
        mOverlay.requestLayout();
        mOverlay.invalidate();
        if (page.getOnLayoutInflatedListener() != null) {
            page.getOnLayoutInflatedListener().onLayoutInflated(view, this);
        }
    }

    /**
     * Private in this stub, so an OnLayoutInflatedListener that is handed the Controller cannot
     * close the guide; the library's Controller.remove() is public.
     */
    private void remove() {
        ((ViewGroup) mOverlay.getParent()).removeView(mOverlay);
        mPrefs.edit().putBoolean(mBuilder.label, true).apply();
        if (mBuilder.onGuideChangedListener != null) {
            mBuilder.onGuideChangedListener.onRemoved(this);
        }
    }

    /** The overlay: child 0 is the page's layout, the next children the highlights' relative layouts. */
    private static class GuideLayout extends FrameLayout {

        private final Paint mClearPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        GuidePage page;

        GuideLayout(Context context) {
            super(context);
            setWillNotDraw(false);
            mClearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            super.onLayout(changed, left, top, right, bottom);
            int child = 1;
            for (HighLight highLight : page.getHighLights()) {
                if (highLight.relativeGuide == null) {
                    continue;
                }
                View guide = getChildAt(child++);
                RectF rect = highLight.getRectF(this);
                switch (highLight.relativeGuide.gravity) {
                    case Gravity.LEFT:
                        guide.offsetLeftAndRight((int) rect.left - guide.getWidth() - guide.getLeft());
                        guide.offsetTopAndBottom((int) rect.top - guide.getTop());
                        break;
                    case Gravity.TOP:
                        guide.offsetLeftAndRight((int) rect.left - guide.getLeft());
                        guide.offsetTopAndBottom((int) rect.top - guide.getHeight() - guide.getTop());
                        break;
                    case Gravity.RIGHT:
                        guide.offsetLeftAndRight((int) rect.right - guide.getLeft());
                        guide.offsetTopAndBottom((int) rect.top - guide.getTop());
                        break;
                    default:
                        guide.offsetLeftAndRight((int) rect.left - guide.getLeft());
                        guide.offsetTopAndBottom((int) rect.bottom - guide.getTop());
                }
            }
        }

        @Override
        protected void onDraw(Canvas canvas) {
            int saved = canvas.saveLayer(0, 0, getWidth(), getHeight(), null);
            canvas.drawColor(0xB2000000);
            for (HighLight highLight : page.getHighLights()) {
                canvas.drawRoundRect(highLight.getRectF(this), highLight.round, highLight.round, mClearPaint);
            }
            canvas.restoreToCount(saved);
        }
    }
}
