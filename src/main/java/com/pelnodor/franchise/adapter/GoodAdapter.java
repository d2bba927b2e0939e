/*
 * Binds product cards for a two-column product grid and opens the product detail screen when a
 * card is tapped. The constructor reads the cached user finance record once. Each bind then sets
 * the card's column margins, rounded cover image, optional activity badge, title, styled price
 * line and sales count. Every view state is written on every bind, so a recycled card never keeps
 * the previous product's values. The hosting context must be an Activity, because the cover load
 * casts it to check whether it is destroyed.
 */
package com.pelnodor.franchise.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.pelnodor.franchise.R;
import com.pelnodor.franchise.activity.GoodDetailActivity;
import com.pelnodor.franchise.base.BaseViewHolder;
import com.pelnodor.franchise.base.LoadingMoreAdapter;
import com.pelnodor.franchise.bean.GoodItem;
import com.pelnodor.franchise.bean.UserFinance;
import com.pelnodor.franchise.transformation.RoundTransformation;
import com.pelnodor.franchise.utils.DensityUtil;
import com.pelnodor.franchise.utils.JsonParser;

import java.text.DecimalFormat;
import java.util.List;

public class GoodAdapter extends LoadingMoreAdapter<GoodItem> {

    /**
     * Base gap in pixels, 7dp converted once in the constructor; the margins in bindViewHolder use
     * it whole or halved.
     */
    private int dividerSize = 0;

    /**
     * Read on every bind: when true the outer edges of the grid get no margin, and only the gap
     * between the two columns remains.
     */
    public boolean mIsMe = false;

    private boolean mFlag;
    private DecimalFormat mFormat;


    public GoodAdapter(List<GoodItem> mDatas, Context context) {
        super(mDatas, context, R.layout.item_good);
        dividerSize = DensityUtil.dip2px(mContext, 7);
        mFormat = new DecimalFormat("0.00");

        // The finance JSON is cached in the private "user_config" preferences under
        // "user_finance_sp", with an empty string as the default; mFlag turns true only when the
        // parsed is_business equals 1.
        String userFinanceJson = context.getSharedPreferences("user_config", Context
                .MODE_PRIVATE).getString("user_finance_sp", "");
        UserFinance finance = JsonParser.jsonToBean(userFinanceJson, UserFinance.class);

        if (finance.is_business == 1) {//是老板
            mFlag = true;
        }
    }


    @Override
    public void bindViewHolder(BaseViewHolder holder, final GoodItem item, int position) {
        ImageView img = holder.getView(R.id.item_good_logo);
        TextView tvTitle = holder.getView(R.id.item_good_title);
        TextView tvPrice = holder.getView(R.id.item_good_price);
        TextView tvCount = holder.getView(R.id.item_good_sale_count);
        View itemView = holder.getConvertView();

        View mViewCannotBuy = holder.getView(R.id.mViewCannotBuy);
        TextView tvUnit = holder.getView(R.id.tv_unit);
        ImageView imgActivie = holder.getView(R.id.img_active);


        // Odd positions are the right column and even positions the left. If dividerSize were 14
        // px, a normal grid gives the left card 14/7 and the right card 7/14, so every gap is 14
        // px. With mIsMe the outer margins are 0 and the middle gap stays 7+7. The params object
        // is mutated, so setLayoutParams is needed for the change to take effect.
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) itemView.getLayoutParams();
        if (mIsMe) {
            if (position % 2 == 1) {//右边
                params.leftMargin = dividerSize / 2;
                params.rightMargin = 0;
            } else {
                params.leftMargin = 0;
                params.rightMargin = dividerSize / 2;
            }
        } else {
            if (position % 2 == 1) {//右边
                params.leftMargin = dividerSize / 2;
                params.rightMargin = dividerSize;
            } else {
                params.leftMargin = dividerSize;
                params.rightMargin = dividerSize / 2;
            }
        }
        itemView.setLayoutParams(params);


        // Built again on every bind with a 6dp radius; the four corner flags are passed to
        // setExceptCorner exactly as they stand.
        RoundTransformation roundTransformation = new RoundTransformation(mContext, DensityUtil.dip2px(mContext, 6));
        roundTransformation.setExceptCorner(false, false, true, true);
        //添加圆角
        if (!TextUtils.isEmpty(item.cover) && !((Activity) mContext).isDestroyed()) {
            // The request is tied to the application context, so the Activity is checked first and
            // nothing loads once it is destroyed.
            Glide.with(mContext.getApplicationContext())
                    .load(item.cover)
                    .transform(roundTransformation)
                    .placeholder(R.drawable.moren)
                    .into(img);
        } else {
            // Clearing cancels any load still pending for this recycled view, so an earlier
            // product's cover can't land here later; the drawable is then blanked.
            Glide.clear(img);
            img.setImageDrawable(null);
        }

        // The badge is hidden when there is no icon URL, so a recycled card can't keep the
        // previous product's badge.
        if (TextUtils.isEmpty(item.activity_icon)) {
            imgActivie.setVisibility(View.GONE);
        } else {
            imgActivie.setVisibility(View.VISIBLE);
            Glide.with(mContext).load(item.activity_icon).into(imgActivie);
        }

        tvTitle.setText(item.name + " " + item.good_attr_name);


        // Reset on every bind, because a recycled view may still hold the other state.
        mViewCannotBuy.setVisibility(View.GONE);
        tvPrice.setVisibility(View.VISIBLE);


        // is_integral must be non-null. For integral 100 and unit "箱" the text is "100积分/箱";
        // indexOf("积分/") is 3, so from index 3 to the end is drawn at 0.6 size and the number
        // stays full size.
        if (item.is_integral.equals("1")) {//true积分商品
            SpannableString ss = new SpannableString(String.valueOf(item.integral) + "积分" + "/" + item.unit);
            ss.setSpan(new RelativeSizeSpan(0.6f), ss.toString().indexOf("积分/"),
                    ss.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            tvPrice.setText(ss);
        } else {
            // For salePrice 12.5 and unit "件" the text is "¥12.5/件". Index 0 to 1 shrinks the "¥",
            // and from the first "/" to the end the unit suffix shrinks too, so only the amount
            // stays full size.
            SpannableString ssPrice = new SpannableString("¥" + item.salePrice + "/" + item.unit);
            ssPrice.setSpan(new RelativeSizeSpan(0.6f), 0, 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            ssPrice.setSpan(new RelativeSizeSpan(0.6f), ssPrice.toString().indexOf("/"),
                    ssPrice.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            tvPrice.setText(ssPrice);
        }

        tvCount.setText("销量" + item.saleCount);
    }

    /**
     * position indexes mDatas directly. The detail screen gets the product id together with this
     * row's attribute name and id, so it opens on the same variant.
     */
    @Override
    public void onItemClick(int position) {
        super.onItemClick(position);
        Intent intent = new Intent(mContext, GoodDetailActivity.class);
        intent.putExtra("good_id", mDatas.get(position).goodId);
        intent.putExtra("attr_name", mDatas.get(position).good_attr_name);
        intent.putExtra("attr_id", mDatas.get(position).good_attr_id);
        mContext.startActivity(intent);
    }

}
