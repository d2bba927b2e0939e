/*
 * Binds each Category into item_home_category as a banner image plus a horizontally scrolling
 * strip of its goods, ending with a see-all tile. Tapping the banner or the see-all tile opens
 * CategoryActivity with the category's brand_id, id, name and header. Tapping a good opens
 * GoodDetailActivity with its goodId and attribute. The strip is rebuilt from scratch on every
 * bind by inflating one item_category_inner per GoodItem, and it is hidden when the category has
 * no goods.
 */
package com.pelnodor.franchise.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.pelnodor.franchise.R;
import com.pelnodor.franchise.activity.CategoryActivity;
import com.pelnodor.franchise.activity.GoodDetailActivity;
import com.pelnodor.franchise.base.BaseViewHolder;
import com.pelnodor.franchise.base.Category;
import com.pelnodor.franchise.base.HeadAndFooterAdapter;
import com.pelnodor.franchise.bean.GoodItem;
import com.pelnodor.franchise.transformation.RoundTransformation;
import com.pelnodor.franchise.utils.DensityUtil;
import com.makeramen.roundedimageview.RoundedImageView;

import java.text.DecimalFormat;
import java.util.List;

public class CategoryAdapter extends HeadAndFooterAdapter<Category> {

    private boolean mFlag = true;

    private DecimalFormat mFormat = new DecimalFormat("0.0");

    public CategoryAdapter(List<Category> list, Context context) {
        super(list, context, R.layout.item_home_category);
    }

    public void setFlag(boolean flag) {
        this.mFlag = flag;
    }

    @Override
    public void bindViewHolder(BaseViewHolder holder, final Category data, int position) {
        ImageView imgIv = holder.getView(R.id.item_img);
        HorizontalScrollView scrollView = holder.getView(R.id.item_scroll_view);
        LinearLayout container = holder.getView(R.id.item_container);

        // The destroyed check needs an Activity context, while the load itself uses the
        // application context. Without an image the view is cleared, so a recycled row shows
        // nothing.
        if (!TextUtils.isEmpty(data.image) && !((Activity) mContext).isDestroyed()) {
            Glide.with(mContext.getApplicationContext()).load(data.image).into(imgIv);
        } else {
            Glide.clear(imgIv);
            imgIv.setImageDrawable(null);
        }
        imgIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, CategoryActivity.class);
                intent.putExtra("id", data.brand_id);
                intent.putExtra("class_id", data.id);
                intent.putExtra("name", data.name);
                intent.putExtra("img", data.header);
                mContext.startActivity(intent);
            }
        });

        if (data.item != null && data.item.size() > 0) {
            // Recycled holders still contain the previous category's strip; without this removal
            // the goods would pile up on every bind.
            container.removeAllViews();
            scrollView.setVisibility(View.VISIBLE);
            for (int i = 0; i < data.item.size(); i++) {
                // Inflated with a null parent, so the layout's own root params are not applied;
                // the LinearLayout.LayoutParams built below set the cell size instead.
                View view = LayoutInflater.from(mContext).inflate(R.layout.item_category_inner, null);
                ImageView itemImg = (ImageView) view.findViewById(R.id.item_img);
                TextView itemName = (TextView) view.findViewById(R.id.item_name);
                TextView itemPrice = (TextView) view.findViewById(R.id.item_price);
                View view_price = view.findViewById(R.id.view_price);
                View mViewCannotBuy = view.findViewById(R.id.mViewCannotBuy);
                TextView moren = (TextView) view.findViewById(R.id.tv_bing);
                ImageView active = (ImageView) view.findViewById(R.id.img_active);


                final GoodItem bean = data.item.get(i);
                // Every good is shown as buyable: the price view is forced visible and the
                // cannot-buy view hidden.
                view_price.setVisibility(View.VISIBLE);
                mViewCannotBuy.setVisibility(View.GONE);

                // The currency sign and the "/unit" tail are drawn at 60% size, leaving the number
                // at full size: in "¥12.5/box", "¥" and "/box" shrink. indexOf finds the first
                // slash, which is the separator as long as salePrice contains none.
                SpannableString ss = new SpannableString("¥" + bean.salePrice + "/" + bean.unit);
                ss.setSpan(new RelativeSizeSpan(0.6f), 0, 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                ss.setSpan(new RelativeSizeSpan(0.6f), ss.toString().indexOf("/"), ss.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                itemPrice.setText(ss);

                // The activity badge appears only when an icon URL is present.
                if (TextUtils.isEmpty(bean.activity_icon)) {
                    active.setVisibility(View.GONE);
                } else {
                    active.setVisibility(View.VISIBLE);
                    Glide.with(mContext).load(bean.activity_icon).into(active);
                }

                itemName.setText(bean.name + " " + bean.good_attr_name);
                // With an empty cover no load is made, and the image keeps whatever the freshly
                // inflated layout shows.
                if (!TextUtils.isEmpty(bean.cover)) {
                    Glide.with(mContext)
                            .load(bean.cover)
                            .transform(new RoundTransformation(mContext, DensityUtil.dip2px(mContext, 4f)))
                            .override(DensityUtil.dip2px(mContext, 100f), DensityUtil.dip2px(mContext, 100f))
                            .placeholder(R.drawable.moren)
                            .into(itemImg);
                }

                // Each good cell is 100dp wide, wraps its height, and has a 10dp gap on its left.
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(DensityUtil.dip2px(mContext, 100f), ViewGroup.LayoutParams.WRAP_CONTENT);
                layoutParams.leftMargin = DensityUtil.dip2px(mContext, 10f);
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(mContext, GoodDetailActivity.class);
                        intent.putExtra("good_id", bean.goodId);
                        intent.putExtra("attr_name", bean.good_attr_name);
                        intent.putExtra("attr_id", bean.good_attr_id);
                        mContext.startActivity(intent);
                    }
                });
                container.addView(view, layoutParams);
            }

            //添加查看全部
            RoundedImageView seeAllImageView = new RoundedImageView(mContext);
            // The trailing tile is 100x150dp with 10dp margins on both sides, so the strip ends
            // with a gap. It opens the same screen as the banner.
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(DensityUtil.dip2px(mContext, 100f), DensityUtil.dip2px(mContext, 150f));
            layoutParams.leftMargin = DensityUtil.dip2px(mContext, 10f);
            layoutParams.rightMargin = DensityUtil.dip2px(mContext, 10f);
            seeAllImageView.setImageResource(R.drawable.see_all);
            seeAllImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            seeAllImageView.setCornerRadius(DensityUtil.dip2px(mContext, 5f));
            container.addView(seeAllImageView, layoutParams);

            seeAllImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(mContext, CategoryActivity.class);
                    intent.putExtra("id", data.brand_id);
                    intent.putExtra("class_id", data.id);
                    intent.putExtra("name", data.name);
                    intent.putExtra("img", data.header);
                    mContext.startActivity(intent);
                }
            });

        } else {
            // Categories with a null or empty item list show only the banner.
            scrollView.setVisibility(View.GONE);
        }
    }
}
