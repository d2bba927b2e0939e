/*
 * Binds product tiles for a header/footer list and opens the product detail screen when a tile is
 * tapped. Each bind loads a rounded cover at a fixed 150dp square, shows the product name and
 * formats the price as either points or money. The constructor reads the cached user finance
 * record in the same way as the grid adapter. The context must be an Activity, because of the
 * destroyed check before the cover load.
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
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.pelnodor.franchise.R;
import com.pelnodor.franchise.activity.GoodDetailActivity;
import com.pelnodor.franchise.base.BaseViewHolder;
import com.pelnodor.franchise.base.HeadAndFooterAdapter;
import com.pelnodor.franchise.bean.GoodItem;
import com.pelnodor.franchise.bean.UserFinance;
import com.pelnodor.franchise.transformation.RoundTransformation;
import com.pelnodor.franchise.utils.DensityUtil;
import com.pelnodor.franchise.utils.JsonParser;

import java.text.DecimalFormat;
import java.util.List;

public class GoodDetailAdapter extends HeadAndFooterAdapter<GoodItem>{

    /**
     * 7dp in pixels, computed once in the constructor.
     */
    private int dividerSize = 0;

    private DecimalFormat mFormat;

    private boolean mFlag;

    public GoodDetailAdapter(List<GoodItem> mDatas, Context context) {
        super(mDatas, context, R.layout.item_good3);
        dividerSize = DensityUtil.dip2px(mContext, 7);
        mFormat = new DecimalFormat("0.00");

        // mFlag is set to true only when the cached finance JSON parses to is_business 1;
        // otherwise it stays false.
        String userFinanceJson = context.getSharedPreferences("user_config", Context
                .MODE_PRIVATE).getString("user_finance_sp", "");
        UserFinance finance = JsonParser.jsonToBean(userFinanceJson, UserFinance.class);

        if (finance.is_business == 1) {//是老板
            mFlag = true;
        }
    }


    @Override
    public void bindViewHolder(BaseViewHolder holder, final GoodItem item,final int position) {
        ImageView img = holder.getView(R.id.item_good_logo);
        TextView tvTitle = holder.getView(R.id.item_good_title);
        TextView tvPrice = holder.getView(R.id.item_good_price);

        // Radius 6dp; the corner flags are passed exactly as they stand to the unshown
        // transformation.
        RoundTransformation roundTransformation = new RoundTransformation(mContext, DensityUtil.dip2px(mContext, 6));
        roundTransformation.setExceptCorner(false, false, true, true);
        //添加圆角
        if (!TextUtils.isEmpty(item.cover) && !((Activity) mContext).isDestroyed()) {
            // The override fixes the decoded size at 150dp square whatever size the view has; the
            // application context keeps the request off the Activity lifecycle, which is why
            // isDestroyed is checked first.
            Glide.with(mContext.getApplicationContext())
                    .load(item.cover)
                    .transform(roundTransformation)
                    .override(DensityUtil.dip2px(mContext,150),DensityUtil.dip2px(mContext,150))
                    .placeholder(R.drawable.moren)
                    .into(img);
        } else {
            // Cancels a pending load on the recycled view and blanks it, so the previous product's
            // cover can't show.
            Glide.clear(img);
            img.setImageDrawable(null);
        }

        // Unlike the grid card, only the name is shown here, without the attribute name.
        tvTitle.setText(item.name);

        tvPrice.setVisibility(View.VISIBLE);


        // is_integral must be non-null. For "100积分/箱", the span starts at index 3, so only the
        // number keeps full size.
        if (item.is_integral.equals("1")) {//true积分商品
            SpannableString ss = new SpannableString(String.valueOf(item.integral) + "积分" + "/" + item.unit);
            ss.setSpan(new RelativeSizeSpan(0.6f), ss.toString().indexOf("积分/"),
                    ss.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            tvPrice.setText(ss);
        } else {
            // For "¥12.5/件", the "¥" and everything from the first "/" onward are drawn at 0.6
            // size.
            SpannableString ssPrice = new SpannableString("¥" + item.salePrice + "/" + item.unit);
            ssPrice.setSpan(new RelativeSizeSpan(0.6f), 0, 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            ssPrice.setSpan(new RelativeSizeSpan(0.6f), ssPrice.toString().indexOf("/"),
                    ssPrice.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            tvPrice.setText(ssPrice);
        }

    }

    /**
     * Passes only good_id, so the detail screen gets no attribute name or attribute id from this
     * list.
     */
    @Override
    public void onItemClick(int position) {
        super.onItemClick(position);
        Intent intent = new Intent(mContext, GoodDetailActivity.class);
        intent.putExtra("good_id", mDatas.get(position).goodId);
        mContext.startActivity(intent);
    }


}
