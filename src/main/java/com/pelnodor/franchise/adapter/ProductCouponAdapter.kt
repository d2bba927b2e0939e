/*
 * Binds one coupon card: title, description, a validity range joined from the start and end dates,
 * an amount label showing either a cash value or a discount, and colors and a state stamp chosen
 * by type.
 */
package com.pelnodor.franchise.adapter

import android.content.Context
import android.graphics.Color
import android.text.Spannable
import android.text.SpannableString
import android.text.style.RelativeSizeSpan
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.pelnodor.franchise.R
import com.pelnodor.franchise.base.BaseViewHolder
import com.pelnodor.franchise.base.LoadingMoreAdapter
import com.pelnodor.franchise.bean.CouponItem

/**
 * 商品优惠券适配器
 */
class ProductCouponAdapter(datas: List<CouponItem>, context: Context)
    : LoadingMoreAdapter<CouponItem>(datas, context, R.layout.item_coupon_new) {

    override fun bindViewHolder(holder: BaseViewHolder, data: CouponItem, pos: Int) {
        val title = holder.getView<TextView>(R.id.tv_title)
        val desc = holder.getView<TextView>(R.id.tv_desc)
        val date = holder.getView<TextView>(R.id.tv_date)
        val img = holder.getView<ImageView>(R.id.img_state)
        val right = holder.getView<View>(R.id.view_right)
        val amountTv = holder.getView<TextView>(R.id.amount_tv)
        val useTv = holder.getView<TextView>(R.id.tv_use)

        title.text = data.title
        desc.text = data.desc
        date.text = "有效期: " + data.date_start + "-" + data.date_end

        // A discount_model of "0" shows a cash amount, so value 20 becomes ¥20 with the ¥ at half
        // size.
        if (data.discount_model == "0") {
            val span = SpannableString("¥" + data.value)
            span.setSpan(RelativeSizeSpan(0.5f),
                    0, 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
            amountTv.text = span
        } else {
            // Any other model reads value as tenths: 85 gives 8.5, and the label becomes 8.5折 with
            // 折 at half size. toFloat throws NumberFormatException if value is not numeric.
            val discount = data.value.toFloat() / 10
            val span = SpannableString("$discount" + "折")
            span.setSpan(RelativeSizeSpan(0.5f),
                    span.length - 1, span.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            amountTv.text = span
        }

        // A type of "0" gets the usable look, with dark text and no stamp. Every other type gets
        // grey text, the unusable background and a visible stamp. Colors and stamp visibility are
        // set in both branches, so a card bound again keeps nothing from its previous state.
        if (data.type == "0") {
            title.setTextColor(Color.parseColor("#2f2f2f"))
            desc.setTextColor(Color.parseColor("#2f2f2f"))
            date.setTextColor(Color.parseColor("#666666"))
            right.setBackgroundResource(R.drawable.bg_coupon_can_use)
            useTv.setTextColor(Color.parseColor("#28A4F2"))
            img.visibility = View.GONE
        } else {
            title.setTextColor(Color.parseColor("#999999"))
            desc.setTextColor(Color.parseColor("#999999"))
            date.setTextColor(Color.parseColor("#999999"))
            right.setBackgroundResource(R.drawable.bg_coupon_can_not_use)
            useTv.setTextColor(Color.parseColor("#CCCCCC"))
            img.visibility = View.VISIBLE
            if (data.type == "1") { //已使用
                img.setImageResource(R.drawable.yishiyong)
            } else { //已过期
                img.setImageResource(R.drawable.yiguoqi)
            }
        }
    }
}
