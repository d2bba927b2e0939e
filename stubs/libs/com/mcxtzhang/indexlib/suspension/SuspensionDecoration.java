// Stand-in for SuspensionIndexBar's SuspensionDecoration (com.mcxtzhang.indexlib, not served by Maven): an item
// decoration that draws the group title (getSuspensionTag()) above the first row of each group.
package com.mcxtzhang.indexlib.suspension;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.View;

import java.util.List;

/**
 * Adds a band of mTitleHeight above each row that starts a group, meaning a row whose tag differs
 * from the row before it, and paints that band under the rows in onDraw. This stub draws no title
 * pinned to the top of the list while it scrolls. SuspensionIndexBar's decoration does draw one,
 * in onDrawOver, showing the current group's title.
 */
public class SuspensionDecoration extends RecyclerView.ItemDecoration {

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Rect mBounds = new Rect();
    private List<? extends ISuspensionInterface> mDatas;
    private int mTitleHeight;
    private int mColorTitleBg = Color.parseColor("#efefef");
    private int mColorTitleFont = Color.parseColor("#9c9c9c");
    private int mHeaderViewCount;

    public SuspensionDecoration(Context context, List<? extends ISuspensionInterface> datas) {
        mDatas = datas;
        mTitleHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30,
                context.getResources().getDisplayMetrics());
        mPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16,
                context.getResources().getDisplayMetrics()));
    }

    public SuspensionDecoration setmDatas(List<? extends ISuspensionInterface> datas) {
        mDatas = datas;
        return this;
    }

    public SuspensionDecoration setmTitleHeight(int titleHeight) {
        mTitleHeight = titleHeight;
        return this;
    }

    public SuspensionDecoration setColorTitleBg(int colorTitleBg) {
        mColorTitleBg = colorTitleBg;
        return this;
    }

    public SuspensionDecoration setTitleFontSize(int titleFontSize) {
        mPaint.setTextSize(titleFontSize);
        return this;
    }

    public SuspensionDecoration setColorTitleFont(int colorTitleFont) {
        mColorTitleFont = colorTitleFont;
        return this;
    }

    /** Rows of the list before the first data row. */
    public SuspensionDecoration setHeaderViewCount(int headerViewCount) {
        mHeaderViewCount = headerViewCount;
        return this;
    }

    /** The title of the group starting at this adapter position, or null. */
    private String titleAt(int position) {
        int index = position - mHeaderViewCount;
        if (mDatas == null || index < 0 || index >= mDatas.size()) {
            return null;
        }
        ISuspensionInterface item = mDatas.get(index);
        String tag = item.getSuspensionTag();
        if (!item.isShowSuspension() || tag == null) {
            return null;
        }
        if (index > 0 && tag.equals(mDatas.get(index - 1).getSuspensionTag())) {
            return null;
        }
        return tag;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = ((RecyclerView.LayoutParams) view.getLayoutParams()).getViewLayoutPosition();
        outRect.set(0, titleAt(position) != null ? mTitleHeight : 0, 0, 0);
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            String title = titleAt(params.getViewLayoutPosition());
            if (title == null) {
                continue;
            }
            int bottom = child.getTop() - params.topMargin;
            mPaint.setColor(mColorTitleBg);
            c.drawRect(left, bottom - mTitleHeight, right, bottom, mPaint);
            mPaint.setColor(mColorTitleFont);
            mPaint.getTextBounds(title, 0, title.length(), mBounds);
            c.drawText(title, left + mTitleHeight / 3f,
                    bottom - (mTitleHeight - mBounds.height()) / 2f, mPaint);
        }
    }
}
