/*
 * Binds the goods of one order into item_order_comment rows with price, attribute, cover and a
 * comment button. The button's text and style depend on the item's state: "0" shows a red prompt
 * to comment on the good, and any other value shows a grey prompt to view the comment. Taps are
 * reported by position to the CommentListener, which takes the action.
 */
package com.pelnodor.franchise.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.pelnodor.franchise.R;
import com.pelnodor.franchise.base.BaseViewHolder;
import com.pelnodor.franchise.base.HeadAndFooterAdapter;
import com.pelnodor.franchise.bean.OrderItem;
import com.pelnodor.franchise.utils.DensityUtil;

import java.util.List;

public class CommentOrderAdapter extends HeadAndFooterAdapter<OrderItem.GoodItem> {

    private CommentListener mListener;

    public CommentOrderAdapter(List<OrderItem.GoodItem> list, Context context) {
        super(list, context, R.layout.item_order_comment);
    }

    @Override
    public void bindViewHolder(BaseViewHolder holder, OrderItem.GoodItem data, final int position) {
        ImageView goodImg = holder.getView(R.id.item_good_img);
        TextView goodNameTv = holder.getView(R.id.item_good_name);
        TextView commentBtn = holder.getView(R.id.item_comment);
        TextView typeTv = holder.getView(R.id.item_type);
        TextView priceTv = holder.getView(R.id.item_price);

        // sale_price is shown as given after the currency sign, without formatting.
        priceTv.setText("¥" + data.sale_price);
        typeTv.setText(data.good_attr_name);

        // No Activity cast is made here, so any Context works. An empty cover clears the image, so
        // recycled rows do not show a stale picture.
        if (!TextUtils.isEmpty(data.cover)) {
            Glide.with(mContext).load(data.cover)
                    .override(DensityUtil.dip2px(mContext, 80f), DensityUtil.dip2px(mContext, 80f))
                    .into(goodImg);
        } else {
            Glide.clear(goodImg);
            goodImg.setImageDrawable(null);
        }

        goodNameTv.setText(data.name);

        // state is compared without a null check, so each item must carry it; only the exact value
        // "0" counts as not yet commented.
        if (data.state.equals("0")) {
            commentBtn.setText("评论商品");
            commentBtn.setTextColor(Color.RED);
            commentBtn.setBackgroundResource(R.drawable.bg_order_comment);
        } else {
            commentBtn.setText("查看评论");
            commentBtn.setTextColor(Color.parseColor("#9c9c9c"));
            commentBtn.setBackgroundResource(R.drawable.bg_order_comment2);
        }

        // The position is the one captured at bind time and is passed unchanged to the listener.
        commentBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onCommentClick(position);
                }
            }
        });
    }

    public void setCommentListener(CommentListener listener) {
        mListener = listener;
    }

    public interface CommentListener {
        void onCommentClick(int position);
    }
}
