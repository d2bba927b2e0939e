/*
 * Binds one row per monthly commission entry in a load-more list, copying a CommisionItem's month,
 * creation time and count strings into the three text views of item_commission_month.
 */
package com.pelnodor.franchise.adapter

import android.content.Context
import android.widget.TextView
import com.pelnodor.franchise.R
import com.pelnodor.franchise.base.BaseViewHolder
import com.pelnodor.franchise.base.LoadingMoreAdapter
import com.pelnodor.franchise.bean.CommisionItem

class CommissionAdapter(
    datas: List<CommisionItem>,
    context: Context
) : LoadingMoreAdapter<CommisionItem>(datas, context, R.layout.item_commission_month) {

    override fun bindViewHolder(holder: BaseViewHolder?, data: CommisionItem?, pos: Int) {
        holder?.let { it ->
            val monthTv: TextView = it.getView(R.id.item_month)
            val dateTv: TextView = it.getView(R.id.item_date)
            val moneyTv: TextView = it.getView(R.id.item_money)
            // A null item sets nothing, so the row keeps whatever text its views already hold.
            data?.let {
                monthTv.text = it.month
                dateTv.text = it.createTime
                moneyTv.text = it.count
            }
        }
    }
}
