/*
 * Binds order list rows: the order number, goods thumbnails, item count, total paid, points and a
 * set of action buttons chosen by order_status. Orders with one product show a single image and
 * name. Orders with several show a strip of thumbnails built at bind time. Button taps and taps on
 * the goods area go to an optional OrderListener, and each call carries the row's position. The
 * caller acts on that position and reloads the list.
 */
package com.pelnodor.franchise.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.pelnodor.franchise.R;
import com.pelnodor.franchise.base.BaseViewHolder;
import com.pelnodor.franchise.base.LoadingMoreAdapter;
import com.pelnodor.franchise.bean.OrderItem;
import com.pelnodor.franchise.utils.DensityUtil;

import java.util.List;

public class OrderAdapter extends LoadingMoreAdapter<OrderItem> {

    /**
     * Set by setOrderListener; it may stay null, and then every tap is ignored.
     */
    private OrderListener mListener;

    public OrderAdapter(List<OrderItem> mDatas, Context context) {
        super(mDatas, context, R.layout.item_order);
    }

    @Override
    public void bindViewHolder(BaseViewHolder holder, OrderItem item,final int pos) {
        TextView tvId = holder.getView(R.id.order_sn);
        View viewSingle = holder.getView(R.id.single_view);
        View viewMuti = holder.getView(R.id.muti_view);
        ImageView img = holder.getView(R.id.item_good_img);
        TextView tvName = holder.getView(R.id.item_good_name);
        LinearLayout itemGoodView = holder.getView(R.id.item_good_view);
        TextView tvCount = holder.getView(R.id.item_order_number);
        TextView tvAmount = holder.getView(R.id.item_order_amount);
        View mItemPay = holder.getView(R.id.item_pay);
        View mItemCancel = holder.getView(R.id.item_cancel_order);
        View mItemConfirm = holder.getView(R.id.item_confirm);
        View mItemlogistics = holder.getView(R.id.item_logistics);
        TextView mItemDesc = holder.getView(R.id.item_desc);
        TextView mItemComment = holder.getView(R.id.item_comment_order);

        TextView tvJf = holder.getView(R.id.tv_jifen);
        // Points are shown only when non-zero: 30 gives "积分:30", and 0 hides the label.
        if(item.integral!=0){
            tvJf.setVisibility(View.VISIBLE);
            tvJf.setText("积分:"+item.integral);
        }else{
            tvJf.setVisibility(View.GONE);
        }

        if (item.item != null){
            // item.item holds the goods in the order; exactly one selects the single layout and
            // more than one selects the multi layout.
            if (item.item.size() == 1){//单个商品订单
                viewSingle.setVisibility(View.VISIBLE);
                viewMuti.setVisibility(View.GONE);

                OrderItem.GoodItem singleItem = item.item.get(0);
                if (!TextUtils.isEmpty(singleItem.cover)){
                    // Loaded at 70dp square; when there is no cover, the pending request is
                    // cleared so a recycled row shows no stale image.
                    Glide.with(mContext)
                            .load(singleItem.cover)
                            .override(DensityUtil.dip2px(mContext,70),DensityUtil.dip2px(mContext,70))
                            .into(img);
                }else {
                    Glide.clear(img);
                    img.setImageDrawable(null);
                }

                tvName.setText(singleItem.name);
            }else if (item.item.size() > 1){//多个商品订单
                viewSingle.setVisibility(View.GONE);
                viewMuti.setVisibility(View.VISIBLE);

                // The strip is rebuilt from scratch on each bind. Removing the old children first
                // keeps rebinding from piling up thumbnails. Each image is a new 70dp square view
                // with a 5dp top margin and a 10dp left margin, and it loads only when its cover
                // is non-empty.
                int size = DensityUtil.dip2px(mContext,70);
                itemGoodView.removeAllViews();
                for (int i = 0; i < item.item.size(); i++) {
                    ImageView image = new ImageView(mContext);
                    if (!TextUtils.isEmpty(item.item.get(i).cover)){
                        Glide.with(mContext)
                                .load(item.item.get(i).cover)
                                .override(size,size)
                                .into(image);
                    }
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(size, size);
                    layoutParams.topMargin = DensityUtil.dip2px(mContext,5);
                    layoutParams.leftMargin = DensityUtil.dip2px(mContext,10);
                    itemGoodView.addView(image,layoutParams);
                }
            }
        }

        tvId.setText(item.order_sn);
        // Gives "共3件" when total_number is 3; the total reads "总额:¥" followed by pay_fee as
        // received.
        tvCount.setText("共" + item.total_number + "件");

        tvAmount.setText("总额:¥" + item.pay_fee);

        // All six actions are hidden first, so each status below only turns on its own controls
        // and a recycled row can't keep another status's buttons.
        mItemPay.setVisibility(View.GONE);
        mItemCancel.setVisibility(View.GONE);
        mItemConfirm.setVisibility(View.GONE);
        mItemlogistics.setVisibility(View.GONE);
        mItemDesc.setVisibility(View.GONE);
        mItemComment.setVisibility(View.GONE);

        // order_status must be non-null. "0" shows pay and cancel, "1" a waiting-for-shipment
        // note, "2" confirm and logistics, "3" the comment button, and "4" a cancelled note; any
        // other value leaves every action hidden.
        if (item.order_status.equals("0")){
            mItemPay.setVisibility(View.VISIBLE);
            mItemCancel.setVisibility(View.VISIBLE);
        }else if (item.order_status.equals("1")){
            mItemDesc.setVisibility(View.VISIBLE);
            mItemDesc.setText("等待卖家发货");
        }else if (item.order_status.equals("2")){
            mItemConfirm.setVisibility(View.VISIBLE);
            mItemlogistics.setVisibility(View.VISIBLE);
        }else if (item.order_status.equals("3")){
            mItemComment.setVisibility(View.VISIBLE);
            // evaluation_state "1" switches the button to view the existing comment; any other
            // value offers to write one.
            if (item.evaluation_state.equals("1")){
                mItemComment.setText("查看评论");
            }else {
                mItemComment.setText("评论商品");
            }
        }else if (item.order_status.equals("4")){
            mItemDesc.setVisibility(View.VISIBLE);
            mItemDesc.setText("订单已取消");
        }

        // The handlers capture the final pos of this bind and check mListener when tapped, so a
        // listener set after binding still receives clicks.
        mItemPay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mListener != null){
                    mListener.onPayClick(pos);
                }
            }
        });

        // Tapping the goods area reports a detail request. This listener is on the multi-image
        // container itself.
        itemGoodView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mListener != null){
                    mListener.onDetailClick(pos);
                }
            }
        });

        mItemCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mListener != null){
                    mListener.onCancelClick(pos);
                }
            }
        });


        mItemConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mListener != null){
                    mListener.onConfirmClick(pos);
                }
            }
        });


        mItemlogistics.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mListener != null){
                    mListener.onLogisticsClick(pos);
                }
            }
        });

        mItemComment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mListener != null){
                    mListener.onCommentClick(pos);
                }
            }
        });

    }


    public void setOrderListener(OrderListener listener){
        this.mListener = listener;
    }

    /**
     * Each callback receives the position passed to bindViewHolder, for the host to look up the
     * order and act on it.
     */
    public interface OrderListener{
        void onPayClick(int pos);
        void onDetailClick(int pos);
        void onCancelClick(int pos);
        void onConfirmClick(int pos);
        void onLogisticsClick(int pos);
        void onCommentClick(int pos);
    }


}
