/*
 * Renders each second-level category as a title over a 3-column grid of its children. The grid
 * uses a nested RecyclerView fed from item.item1.
 */
package com.pelnodor.franchise.adapter;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.pelnodor.franchise.R;
import com.pelnodor.franchise.base.BaseViewHolder;
import com.pelnodor.franchise.base.HeadAndFooterAdapter;
import com.pelnodor.franchise.bean.Category2;

import java.util.List;

public class RightCategoryAdapter extends HeadAndFooterAdapter<Category2> {


    public RightCategoryAdapter(List<Category2> mDatas, Context context) {
        super(mDatas, context, R.layout.item_right_category);
    }

    @Override
    public void bindViewHolder(BaseViewHolder holder, Category2 item,int pos) {
        TextView title = holder.getView(R.id.item_title_tv);
        RecyclerView recyclerView = holder.getView(R.id.item_recyclerview);

        title.setText(item.name);
        // A new layout manager and adapter are attached on every bind, so a recycled row always
        // shows the current category's children.
        recyclerView.setLayoutManager(new GridLayoutManager(mContext, 3));
        recyclerView.setAdapter(new RightCategoryAdapter2(item.item1, mContext));
    }
}
