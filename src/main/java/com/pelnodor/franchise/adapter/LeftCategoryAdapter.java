/*
 * Renders the first-level category list and styles each row by its own isSelect flag. The adapter
 * never changes the flag; the caller sets it and refreshes the list.
 */
package com.pelnodor.franchise.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import com.pelnodor.franchise.R;
import com.pelnodor.franchise.base.BaseViewHolder;
import com.pelnodor.franchise.base.HeadAndFooterAdapter;
import com.pelnodor.franchise.bean.Category1;

import java.util.List;

public class LeftCategoryAdapter extends HeadAndFooterAdapter<Category1> {

    public LeftCategoryAdapter(List<Category1> mDatas, Context context) {
        super(mDatas, context, R.layout.item_left_category);
    }

    @Override
    public void bindViewHolder(BaseViewHolder holder, Category1 item,int pos) {
        // Each of the two branches sets size, color, background and marker, so a recycled row
        // never mixes selected and unselected styling.
        View mItemView = holder.getView(R.id.item_view);
        TextView tvName = holder.getView(R.id.item_name);
        View viewFlag = holder.getView(R.id.flag);

        tvName.setText(item.name);
        if (item.isSelect){
            // Selected row: 15sp black text on white, with the flag view shown. The other rows use
            // 14sp grey on the shared background color.
            tvName.setTextSize(15);
            tvName.setTextColor(Color.parseColor("#000000"));
            mItemView.setBackgroundColor(Color.WHITE);
            viewFlag.setVisibility(View.VISIBLE);
        }else {
            tvName.setTextSize(14);
            tvName.setTextColor(Color.parseColor("#9c9c9c"));
            mItemView.setBackgroundColor(mContext.getResources().getColor(R.color.background_color));
            viewFlag.setVisibility(View.GONE);
        }
    }

}
