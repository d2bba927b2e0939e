/*
 * Binds coupon cards with a title, a usage rule, validity times, a value and a used count, then
 * styles each card by its type. Type "0" is drawn as usable; any other type is greyed out and
 * stamped either used or expired.
 */
package com.pelnodor.franchise.adapter

import android.content.Context
import android.graphics.Color
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.pelnodor.franchise.R
import com.pelnodor.franchise.base.BaseViewHolder
import com.pelnodor.franchise.base.LoadingMoreAdapter
import com.pelnodor.franchise.bean.CouponItem

class CashCouponAdapter(datas: List<CouponItem>, context: Context) :
        LoadingMoreAdapter<CouponItem>(datas, context, R.layout.item_cash_coupon) {
    override fun bindViewHolder(holder: BaseViewHolder, data: CouponItem, pos: Int) {
        val tvTitle = holder.getView(R.id.tv_title) as TextView
        val tvDesc = holder.getView(R.id.tv_desc) as TextView
        val tvStartTime = holder.getView(R.id.tv_start_time) as TextView
        val tvEndTime = holder.getView(R.id.tv_end_time) as TextView
        val imgState = holder.getView(R.id.img_state) as ImageView
        val viewRight = holder.getView<View>(R.id.view_right)
        val tvAmount = holder.getView(R.id.amount_tv) as TextView
        val tvUsed = holder.getView(R.id.tv_used) as TextView

        tvTitle.text = data.title
        // Modal "0" counts in yuan; any other modal uses the coupon's own unit.
        val unit = if ("0" == data.modal) "元" else data.unit
        val quantity = data.quantity
        // The quantity string is parsed as a float and truncated, so "100.00" with 5 coupons reads
        // "每100元使用1张，共5张". A non-numeric quantity throws.
        tvDesc.text = "每${quantity.toFloat().toInt()}${unit}使用1张，共${data.number}张"
        tvStartTime.text = "开始时间: ${data.start_time}"
        tvEndTime.text = "截止时间: ${data.end_time}"
        tvAmount.text = data.value
        tvUsed.text = "已使用: ${data.use_number}/${data.number}"

        if (data.type == "0") {
            // 能使用
            tvTitle.setTextColor(Color.parseColor("#2f2f2f"))
            tvDesc.setTextColor(Color.parseColor("#2f2f2f"))
            tvStartTime.setTextColor(Color.parseColor("#666666"))
            tvEndTime.setTextColor(Color.parseColor("#666666"))
            viewRight.setBackgroundResource(R.drawable.bg_coupon_can_use)
            // Visibility is set in both branches because rows are recycled, so a usable card never
            // keeps a stamp from an earlier binding.
            imgState.visibility = View.GONE
        } else {
            // 不能使用
            tvTitle.setTextColor(Color.parseColor("#999999"))
            tvDesc.setTextColor(Color.parseColor("#999999"))
            tvStartTime.setTextColor(Color.parseColor("#999999"))
            tvEndTime.setTextColor(Color.parseColor("#999999"))
            viewRight.setBackgroundResource(R.drawable.bg_coupon_can_not_use)
            imgState.visibility = View.VISIBLE

            // Type "1" gets the used stamp, and every other non-"0" type gets the expired stamp.
            if (data.type == "1") {
                // 已使用
                imgState.setImageResource(R.drawable.yishiyong)
            } else {
                // 已过期
                imgState.setImageResource(R.drawable.yiguoqi)
            }
        }
    }


}
