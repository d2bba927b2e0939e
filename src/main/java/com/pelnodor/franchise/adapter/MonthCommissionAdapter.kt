/*
 * Binds one monthly commission record per row, copying order number, goods amount, quantity,
 * creation time and commission amount from the MonthComission fields into their text views.
 */
package com.pelnodor.franchise.adapter

import android.widget.TextView

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.pelnodor.franchise.R
import com.pelnodor.franchise.bean.MonthComission

/**
 * 按月分销佣金适配器
 */
class MonthCommissionAdapter(data: MutableList<MonthComission>) : BaseQuickAdapter<MonthComission, BaseViewHolder>(R.layout.item_month_commission_detail, data) {
    override fun convert(helper: BaseViewHolder, item: MonthComission) {
        val no = helper.getView<TextView>(R.id.tv_no)
        val orderAmount = helper.getView<TextView>(R.id.tv_order_amount)
        val number = helper.getView<TextView>(R.id.tv_number)
        val createTime = helper.getView<TextView>(R.id.tv_create_time)
        val amount = helper.getView<TextView>(R.id.tv_amount)

        no.text = item.order_sn
        orderAmount.text = item.goods_amount
        // goods_total is joined as text with the 件 suffix, so "3" shows as 3件 and any other value
        // is shown unchanged.
        number.text = item.goods_total + "件"
        createTime.text = item.add_time
        amount.text = item.amount
    }
}
