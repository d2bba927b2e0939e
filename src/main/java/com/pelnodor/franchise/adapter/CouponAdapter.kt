/*
 * Binds coupon rows in a load-more list: the value, the limit between fixed text, the description,
 * and the validity range rewritten from dash-separated to dot-separated dates. The left strip is
 * colored by coupon type. Formatters are created anew on every bind.
 */
package com.pelnodor.franchise.adapter

import android.content.Context
import android.graphics.Color
import android.view.View
import android.widget.TextView
import com.pelnodor.franchise.R
import com.pelnodor.franchise.base.BaseViewHolder
import com.pelnodor.franchise.base.LoadingMoreAdapter
import com.pelnodor.franchise.bean.CouponItem
import java.text.SimpleDateFormat

class CouponAdapter(
    datas: List<CouponItem>,
    context: Context
) : LoadingMoreAdapter<CouponItem>(datas, context, R.layout.item_coupon) {

    override fun bindViewHolder(holder: BaseViewHolder?, data: CouponItem?, pos: Int) {
        holder?.let {
            val leftView: View = it.getView(R.id.left_view)
            val amountTv: TextView = it.getView(R.id.amount_tv)
            val limitTv: TextView = it.getView(R.id.limit_tv)
            val titleTv: TextView = it.getView(R.id.title_tv)
            val dateTv: TextView = it.getView(R.id.date_tv)
            data?.let {
                amountTv.text = it.value
                // The limit value is inserted as given between a fixed prefix and suffix.
                limitTv.text = "满" + it.limit + "元可用"
                // parse reads from the start of the string and ignores anything after the date, so
                // a value with a trailing time still works. A value that does not begin in
                // yyyy-MM-dd form makes it throw ParseException. Both dates are then printed as
                // yyyy.MM.dd and joined by a dash.
                val f1 = SimpleDateFormat("yyyy-MM-dd")
                val f2 = SimpleDateFormat("yyyy.MM.dd")
                val s = f2.format(f1.parse(it.date_start))
                val e = f2.format(f1.parse(it.date_end))
                titleTv.text = it.desc
                dateTv.text = s + "-" + e
                // Only a type of exactly "0" gets the theme button_color. Any other value,
                // including null, falls to grey #cccccc.
                if (it.type.equals("0")) {
                    leftView.setBackgroundColor(mContext.resources.getColor(R.color.button_color))
                } else {
                    leftView.setBackgroundColor(Color.parseColor("#cccccc"))
                }
            }
        }
    }
}
