/*
 * Binds CartItem entries into read-only order rows showing cover, name, attribute, the quantity as
 * "x" plus good_number, and a price. Points items show their integral count with a points suffix;
 * other items show sale_price passed through NumberUtil.numberDeal2. No click handlers are set, so
 * the rows only display data.
 */
package com.pelnodor.franchise.adapter;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.pelnodor.franchise.R;
import com.pelnodor.franchise.base.BaseViewHolder;
import com.pelnodor.franchise.base.HeadAndFooterAdapter;
import com.pelnodor.franchise.bean.CartItem;
import com.pelnodor.franchise.utils.DensityUtil;
import com.pelnodor.franchise.utils.NumberUtil;

import java.util.List;

public class CheckOrderAdapter extends HeadAndFooterAdapter<CartItem> {

    public CheckOrderAdapter(List<CartItem> list, Context context) {
        super(list, context, R.layout.item_check_order_good);
    }

    public CheckOrderAdapter(List<CartItem> list, Context context, boolean hasPrice) {
        this(list, context);
    }

    @Override
    public void bindViewHolder(BaseViewHolder holder, CartItem data, int position) {
        ImageView goodImg = holder.getView(R.id.item_good_img);
        TextView goodNameTv = holder.getView(R.id.item_good_name);
        TextView sizeTv = holder.getView(R.id.item_size);
        TextView numberTv = holder.getView(R.id.number_tv);
        View bottomView = holder.getView(R.id.bottom_view);
        TextView yang = holder.getView(R.id.yang_flag);
        TextView mTvIntegral = holder.getView(R.id.integral_tv);
        holder.getView(R.id.priceView);

        sizeTv.setVisibility(View.VISIBLE);
        bottomView.setVisibility(View.VISIBLE);
        yang.setVisibility(View.GONE);

        sizeTv.setText(data.good_attr_name);
        numberTv.setText("x" + data.good_number);

        // is_integral is compared without a null check, so every item bound here must carry it.
        if (data.is_integral.equals("1")){
            mTvIntegral.setText(String.valueOf(data.integral)+ "积分");
        }else{
            mTvIntegral.setText(NumberUtil.numberDeal2(String.valueOf(data.sale_price)));
        }

        // The cast requires an Activity context. A destroyed activity or an empty cover clears the
        // image instead of loading, so a recycled row does not keep an old picture.
        if (!TextUtils.isEmpty(data.cover) && !((Activity) mContext).isDestroyed()) {
            Glide.with(mContext).load(data.cover)
                    .override(DensityUtil.dip2px(mContext, 80f), DensityUtil.dip2px(mContext, 80f))
                    .into(goodImg);
        } else {
            Glide.clear(goodImg);
            goodImg.setImageDrawable(null);
        }

        goodNameTv.setText(data.name);
    }

}
