/*
 * Lists points records in a LoadingMoreAdapter with the item_integral layout. Each row shows the
 * remark, the creation time after a "时间: " label, and the amount string exactly as it arrives.
 */
package com.pelnodor.franchise.adapter

import android.content.Context
import android.widget.TextView
import com.pelnodor.franchise.R
import com.pelnodor.franchise.base.BaseViewHolder
import com.pelnodor.franchise.base.LoadingMoreAdapter
import com.pelnodor.franchise.bean.IntegralItem

class IntegralAdapter : LoadingMoreAdapter<IntegralItem> {

    constructor(datas: List<IntegralItem>, context: Context) : super(datas, context, R.layout.item_integral)

    override fun bindViewHolder(holder: BaseViewHolder?, data: IntegralItem?, pos: Int) {
        holder?.let {
            val itemRemark = it.getView<TextView>(R.id.item_remark)
            val itemDate = it.getView<TextView>(R.id.item_date)
            val itemAmount = it.getView<TextView>(R.id.item_amount_tv)
            // A null item assigns nothing, so the recycled row keeps its previous texts.
            data?.let {bean ->
                itemRemark.text = bean.remark
                itemDate.text = "时间: ${bean.create_time}"
                itemAmount.text = bean.amount
            }
        }
    }

}
