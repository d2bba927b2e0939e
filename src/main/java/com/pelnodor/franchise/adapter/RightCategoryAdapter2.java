/*
 * Binds each Category3 to a cell that shows its name and image, using the header and footer
 * handling of HeadAndFooterAdapter. Tapping a cell opens CategoryListActivity with mode 0 and that
 * category's class_id.
 */
package com.pelnodor.franchise.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.pelnodor.franchise.R;
import com.pelnodor.franchise.activity.CategoryListActivity;
import com.pelnodor.franchise.base.BaseViewHolder;
import com.pelnodor.franchise.base.HeadAndFooterAdapter;
import com.pelnodor.franchise.bean.Category3;

import java.util.List;

public class RightCategoryAdapter2 extends HeadAndFooterAdapter<Category3> {

    public RightCategoryAdapter2(List<Category3> datas, Context context) {
        super(datas, context, R.layout.item_right_category2);
    }

    @Override
    public void bindViewHolder(BaseViewHolder holder, Category3 category, int position) {
        TextView itemTitle = holder.getView(R.id.item_title_tv);
        ImageView imageView = holder.getView(R.id.item_img);

        // The context is cast to Activity, so the adapter must be created with one. Loading is
        // skipped when the image is empty or the activity is already destroyed.
        if (!TextUtils.isEmpty(category.image) && !((Activity) mContext).isDestroyed()) {
            Glide.with(mContext).load(category.image).into(imageView);
        }
        itemTitle.setText(category.name);
    }

    @Override
    public void onItemClick(int position) {
        super.onItemClick(position);
        Intent intent = new Intent(mContext, CategoryListActivity.class);
        intent.putExtra("mode", 0);
        // position is already the data index, because the base adapter subtracts one when a header
        // is present.
        intent.putExtra("class_id", mDatas.get(position).class_id);
        mContext.startActivity(intent);
    }
}
