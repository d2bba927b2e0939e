/*
 * Binds coupon rows whose styling depends on the string field type. The value "0" is shown as
 * usable, with active colors and no state stamp, and any other value greys out the texts and the
 * right-hand background and shows a stamp image. The validity line joins date_start and date_end
 * with a hyphen after a fixed label.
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

/**
 * 到家领券adapter
 */
class ExpressCouponAdapter(datas: List<CouponItem>, context: Context) : LoadingMoreAdapter<CouponItem>(datas, context, R.layout.item_express_coupon) {
    override fun bindViewHolder(holder: BaseViewHolder, data: CouponItem, pos: Int) {
        val tvTitle = holder.getView<TextView>(R.id.tv_title)
        val tvDesc = holder.getView<TextView>(R.id.tv_desc)
        val tvDate = holder.getView<TextView>(R.id.tv_date)
        val imgState = holder.getView<ImageView>(R.id.img_state)
        val viewRight = holder.getView<View>(R.id.view_right)
        val amountTv = holder.getView<TextView>(R.id.amount_tv)
        val tvUse = holder.getView<TextView>(R.id.tv_use)
        tvTitle.text = data.title
        tvDesc.text = data.desc
        tvDate.text = "有效期: " + data.date_start + "-" + data.date_end
        // type is compared as a string, so a value such as "00" or null falls into the unusable
        // branch.
        if (data.type == "0") {
            tvTitle.setTextColor(Color.parseColor("#2f2f2f"))
            tvDesc.setTextColor(Color.parseColor("#2f2f2f"))
            tvDate.setTextColor(Color.parseColor("#666666"))
            viewRight.setBackgroundResource(R.drawable.bg_coupon_can_use)
            tvUse.setTextColor(Color.parseColor("#28A4F2"))
            imgState.visibility = View.GONE
        } else {
            tvTitle.setTextColor(Color.parseColor("#999999"))
            tvDesc.setTextColor(Color.parseColor("#999999"))
            tvDate.setTextColor(Color.parseColor("#999999"))
            viewRight.setBackgroundResource(R.drawable.bg_coupon_can_not_use)
            tvUse.setTextColor(Color.parseColor("#CCCCCC"))
            imgState.visibility = View.VISIBLE
            // Within the unusable branch, "1" picks the yishiyong drawable and every other value,
            // including unknown ones, picks yiguoqi.
            if (data.type == "1") {
                imgState.setImageResource(R.drawable.yishiyong)
            } else {
                imgState.setImageResource(R.drawable.yiguoqi)
            }
        }
    }
}
