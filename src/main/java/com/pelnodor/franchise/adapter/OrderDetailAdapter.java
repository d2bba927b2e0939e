/*
 * Binds the goods lines of a single order detail. Each line shows the cover, name, quantity,
 * specification and a price given either as points or as money. An after-sales button appears when
 * the line allows an exchange or a refund, and its taps go to an optional ServiceListener along
 * with the line's position.
 */
package com.pelnodor.franchise.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.pelnodor.franchise.R;
import com.pelnodor.franchise.base.BaseViewHolder;
import com.pelnodor.franchise.base.HeadAndFooterAdapter;
import com.pelnodor.franchise.bean.OrderDetail;
import com.pelnodor.franchise.utils.DensityUtil;

import java.util.List;

public class OrderDetailAdapter extends HeadAndFooterAdapter<OrderDetail.GoodItem> {

    private ServiceListener mListener;
    /**
     * The cover size is 80dp in pixels, converted once in the constructor and reused for every
     * bind.
     */
    private int mImgSize = 0;

    public OrderDetailAdapter(List<OrderDetail.GoodItem> mDatas, Context context) {
        super(mDatas, context, R.layout.item_order_detail);
        mImgSize = DensityUtil.dip2px(mContext, 80);
    }

    @Override
    public void bindViewHolder(BaseViewHolder holder, OrderDetail.GoodItem item,final int pos) {
        ImageView img = holder.getView(R.id.item_good_img);
        TextView tvName = holder.getView(R.id.item_good_name);
        TextView tvCount = holder.getView(R.id.item_count);
        TextView tvSize = holder.getView(R.id.item_size);
        TextView tvFlag = holder.getView(R.id.yang_flag);
        holder.getView(R.id.price_view);
        TextView tvIntegral = holder.getView(R.id.integral_tv);

        if (!TextUtils.isEmpty(item.cover)) {
            Glide.with(mContext)
                    .load(item.cover)
                    .override(mImgSize, mImgSize)
                    .into(img);
        } else {
            // When the cover is empty, the view still goes through Glide with a null model instead
            // of keeping the recycled row's earlier request.
            Glide.with(mContext)
                    .load((String) null)
                    .into(img);
        }

        tvName.setText(item.name);

        tvCount.setVisibility(View.VISIBLE);
        tvSize.setVisibility(View.VISIBLE);
        tvFlag.setVisibility(View.GONE);
        tvCount.setText("数量: " + item.good_number);
        tvSize.setText("规格: " + item.good_spec_name);
        // A non-empty integral other than "0" shows points, so "50" gives "50积分". An empty value
        // or "0" falls back to "¥" plus sale_price.
        if (!TextUtils.isEmpty(item.integral)&&!"0".equals(item.integral)){
            tvIntegral.setText(item.integral+"积分");
        }else {
            tvIntegral.setText("¥"+item.sale_price);
        }

        TextView tvService = holder.getView(R.id.tv_request_service);
        // The constant-first equals is safe when the flags are null; a "1" in either flag shows
        // the button.
        if ("1".equals(item.can_change) || "1".equals(item.can_refund)) {
            tvService.setVisibility(View.VISIBLE);
            tvService.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // pos is captured per bind, and the null check means taps before
                    // setServiceListener do nothing.
                    if (mListener != null){
                        mListener.onServiceClick(pos);
                    }
                }
            });
        }else {
            tvService.setVisibility(View.GONE);
        }
    }

    public void setServiceListener(ServiceListener listener){
        this.mListener = listener;
    }

    public interface ServiceListener{
        void onServiceClick(int pos);
    }
}
