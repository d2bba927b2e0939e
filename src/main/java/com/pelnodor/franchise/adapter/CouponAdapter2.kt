/*
 * Binds rows of a coupon-choosing list that shows the same value, limit, description and date
 * range as the coupon list. A select icon driven by the item's isSelected flag replaces the
 * colored strip.
 */
package com.pelnodor.franchise.adapter

import android.content.Context
import android.widget.ImageView
import android.widget.TextView
import com.pelnodor.franchise.R
import com.pelnodor.franchise.base.BaseViewHolder
import com.pelnodor.franchise.base.LoadingMoreAdapter
import com.pelnodor.franchise.bean.CouponItem
import java.text.SimpleDateFormat

class CouponAdapter2(
    datas: List<CouponItem>,
    context: Context
) : LoadingMoreAdapter<CouponItem>(datas, context, R.layout.item_choose_coupon) {

    override fun bindViewHolder(holder: BaseViewHolder?, data: CouponItem?, pos: Int) {
        holder?.let {
            val amountTv: TextView = it.getView(R.id.amount_tv)
            val limitTv: TextView = it.getView(R.id.limit_tv)
            val titleTv: TextView = it.getView(R.id.title_tv)
            val dateTv: TextView = it.getView(R.id.date_tv)
            val selectImg: ImageView = it.getView(R.id.select_img)
            data?.let {
                amountTv.text = it.value
                limitTv.text = "满" + it.limit + "元可用"
                // New formatters are built each bind. Dates must begin in yyyy-MM-dd form or parse
                // throws ParseException, and they are shown as yyyy.MM.dd start-end.
                val f1 = SimpleDateFormat("yyyy-MM-dd")
                val f2 = SimpleDateFormat("yyyy.MM.dd")
                val s = f2.format(f1.parse(it.date_start))
                val e = f2.format(f1.parse(it.date_end))
                titleTv.text = it.desc
                dateTv.text = s + "-" + e
                // Selection state lives on the CouponItem, so changing a choice means updating
                // isSelected and rebinding the row. The icon is set in both branches because
                // holders are reused.
                if (it.isSelected) {
                    selectImg.setImageResource(R.drawable.select_yes)
                } else {
                    selectImg.setImageResource(R.drawable.select_no)
                }
            }
        }
    }
}
