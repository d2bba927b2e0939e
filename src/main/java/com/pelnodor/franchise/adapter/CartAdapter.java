/*
 * Binds shopping-cart CartItem rows into item_cart and keeps each item's good_number in step with
 * the minus, plus and typed quantity controls. Every control writes the new count straight into
 * mDatas and then notifies the CartListener by position, leaving any totals to the listener.
 * Quantity bounds come from the optional limit: min_number sets the floor for minus (1 when absent
 * or zero), and a non-zero max_number caps both plus and typed values. Each bind clears earlier
 * text watchers before setting text, so a recycled row does not write into another item's data.
 */
package com.pelnodor.franchise.adapter;

import android.app.Activity;
import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.pelnodor.franchise.R;
import com.pelnodor.franchise.base.BaseViewHolder;
import com.pelnodor.franchise.base.HeadAndFooterAdapter;
import com.pelnodor.franchise.bean.CartItem;
import com.pelnodor.franchise.utils.DensityUtil;
import com.pelnodor.franchise.utils.LogUtils;
import com.pelnodor.franchise.widget.ExtendEditText;

import java.text.DecimalFormat;
import java.util.List;

public class CartAdapter extends HeadAndFooterAdapter<CartItem> {

    private static final String TAG = "CartAdapter";

    /**
     * Two-decimal formatter used for vip_price.
     */
    DecimalFormat format = new DecimalFormat("0.00");

    private CartListener mListener;

    public CartAdapter(List<CartItem> list, Context context) {
        super(list, context, R.layout.item_cart);
    }

    @Override
    public void bindViewHolder(BaseViewHolder holder, CartItem data, final int position) {
        ImageView selectImg = holder.getView(R.id.item_select_img);
        ImageView goodImg = holder.getView(R.id.item_good_img);
        TextView goodNameTv = holder.getView(R.id.item_good_name);
        TextView sizeTv = holder.getView(R.id.item_size);
        TextView priceTv = holder.getView(R.id.item_price);
        final View minusImg = holder.getView(R.id.minus_img);
        final View addImg = holder.getView(R.id.add_img);
        final ExtendEditText numberEtv = holder.getView(R.id.number_etv);
        View bottomView = holder.getView(R.id.bottom_view);

        ImageView tips = holder.getView(R.id.iv_tips);
        TextView xiangou = holder.getView(R.id.tv_xiangou);
        // Out of stock sets the no_good badge. The next check replaces it with no_level when
        // can_buy is not 1, so no_level wins when both apply.
        if (data.stock.equals("0")) {
            tips.setImageResource(R.drawable.no_good);
            tips.setVisibility(View.VISIBLE);
        }else{
            tips.setVisibility(View.GONE);
        }
        if (data.can_buy != 1) {
            tips.setImageResource(R.drawable.no_level);
            tips.setVisibility(View.VISIBLE);
         }else if (!data.stock.equals("0")) {
            tips.setVisibility(View.GONE);
        }
        // Points items show the integral count with a points suffix; every other item shows
        // vip_price with two decimals, e.g. 12.5 becomes ¥12.50.
        if (!TextUtils.isEmpty(data.is_integral) && data.is_integral.equals("1")) {
            priceTv.setText(String.valueOf(data.integral) + "积分");
        } else {
            priceTv.setText("¥" + format.format(data.vip_price));
        }
        sizeTv.setVisibility(View.VISIBLE);
        bottomView.setVisibility(View.VISIBLE);
        sizeTv.setText(data.good_attr_name);
        // This must run before setText below: otherwise a watcher left from an earlier bind would
        // fire on this row's new text and write into the old position.
        numberEtv.clearTextChangedListeners();
        if (data.limit != null) {
            if (data.limit.max_number != 0) {
                xiangou.setText("每人限购" + data.limit.max_number+"件");
                xiangou.setVisibility(View.VISIBLE);
            } else {
                xiangou.setVisibility(View.GONE);
            }
            // Only the upper side is clamped for display: a count below min_number is shown as is,
            // while good_number 7 with max_number 5 shows 5. The stored good_number is not changed
            // here, because the new watcher is attached only after this text is set.
            if (data.good_number < data.limit.min_number){
                numberEtv.setText(data.good_number + "");
            }else if (data.limit.max_number != 0 && data.good_number > data.limit.max_number){
                numberEtv.setText(data.limit.max_number + "");
            }else{
               numberEtv.setText(data.good_number + "");
            }
        }else{
            numberEtv.setText(data.good_number + "");
            xiangou.setVisibility(View.GONE);
        }

        // Places the cursor after the digits, so typing appends to the count.
        numberEtv.setSelection(numberEtv.getText().length());
        minusImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogUtils.d(TAG, "add:pos:" + position);
                int count = mDatas.get(position).good_number;

                // Minus never goes below a non-zero min_number, or below 1 otherwise. At the floor
                // the count stays the same, but the listener is still called.
                if (mDatas.get(position).limit != null) {
                    if (mDatas.get(position).limit.min_number != 0){
                        if (count > mDatas.get(position).limit.min_number) {
                            count--;
                        }
                    }else{
                        if (count > 1) {
                            count--;
                        }
                    }
                }else{
                    if (count > 1) {
                        count--;
                    }
                }
                mDatas.get(position).good_number = count;
                if (mListener != null) {
                    mListener.onMinusClick(position);
                }
            }
        });

        addImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogUtils.d(TAG, "add:pos:" + position);
                int count = mDatas.get(position).good_number;
                // Plus stops at a non-zero max_number; with no limit, or max_number 0, it
                // increments without bound. The listener is notified even when the count did not
                // change.
                if (mDatas.get(position).limit != null) {
                    if (mDatas.get(position).limit.max_number != 0){
                        if (count < mDatas.get(position).limit.max_number) {
                            count++;
                        }
                    }else{
                        count++;
                    }
                }else{
                    count++;
                }
                mDatas.get(position).good_number = count;
                if (mListener != null) {
                    mListener.onAddClick(position);
                }
            }
        });

        numberEtv.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                LogUtils.d(TAG, "onTextChanged:pos:" + position + ",s:" + s);
                // Clearing the field resets the count to 1 without notifying the listener. Any
                // other text is parsed and capped by parseCount, then reported through
                // onEditChange.
                if (TextUtils.isEmpty(s)) {
                    mDatas.get(position).good_number = 1;
                } else {
                    mDatas.get(position).good_number = parseCount(s.toString(), position);
                    if (mListener != null) {
                        mListener.onEditChange(position);
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        if (data.isSelect) {
            selectImg.setImageResource(R.drawable.select_yes);
        } else {
            selectImg.setImageResource(R.drawable.select_no);
        }

        // The cast means the adapter must be built with an Activity context. Loading is skipped
        // for a destroyed activity or an empty cover, and the image is cleared so a recycled view
        // does not keep the previous picture.
        if (!TextUtils.isEmpty(data.cover) && !((Activity) mContext).isDestroyed()) {
            Glide.with(mContext).load(data.cover)
                    .override(DensityUtil.dip2px(mContext, 80f), DensityUtil.dip2px(mContext, 80f))
                    .into(goodImg);
        } else {
            Glide.clear(goodImg);
            goodImg.setImageDrawable(null);
        }
        goodNameTv.setText(data.name);

        selectImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onSelectClick(position);
                }
            }
        });
    }

    public void setCartListener(CartListener listener) {
        mListener = listener;
    }

    /**
     * Turns typed text into a count capped at max_number when it is non-zero, or at
     * Integer.MAX_VALUE otherwise. Parsing as long lets oversized input clamp instead of
     * overflowing: "99999999999" with max 5 gives 5. Non-numeric text returns the ceiling itself.
     * No minimum is applied here, so "0" yields 0.
     */
    private int parseCount(String text, int position) {
        CartItem item = mDatas.get(position);
        long ceiling = (item.limit != null && item.limit.max_number != 0)
                ? item.limit.max_number : Integer.MAX_VALUE;
        try {
            return (int) Math.min(Long.parseLong(text), ceiling);
        } catch (NumberFormatException e) {
            return (int) ceiling;
        }
    }

    /**
     * Each callback receives the adapter position after that item's good_number has already been
     * updated.
     */
    public interface CartListener {
        void onSelectClick(int position);

        void onMinusClick(int position);

        void onAddClick(int position);

        void onEditChange(int position);
    }

}
