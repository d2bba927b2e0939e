/*
 * Fills each item_commission_goods_detail row from a CommissionGoodsDetail in BaseQuickAdapter's
 * convert: a Glide cover, the goods name, a combined spec-and-quantity line, the sale price and
 * the amount.
 */
package com.pelnodor.franchise.adapter

import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.pelnodor.franchise.R
import com.pelnodor.franchise.bean.CommissionGoodsDetail

class CommissionGoodsAdapter(data: List<CommissionGoodsDetail>) :
    BaseQuickAdapter<CommissionGoodsDetail, BaseViewHolder>(R.layout.item_commission_goods_detail,
        data) {
    override fun convert(helper: BaseViewHolder, item: CommissionGoodsDetail) {
        val coverImg = helper.getView<ImageView>(2131296584)
        Glide.with(mContext).load(item.cover).into(coverImg)
        val tvName = helper.getView<TextView>(R.id.tv_name)
        tvName.text = item.good_name
        val tvSpecAndNumber = helper.getView<TextView>(R.id.tv_spec_and_number)
        // Spec and quantity share one line, each after a fixed label and separated by two spaces:
        // spec Red with number 3 gives 规格:Red  数量X3.
        tvSpecAndNumber.text = "规格:" + item.good_spec_name + "  数量X" + item.good_number
        val tvPrice = helper.getView<TextView>(R.id.tv_price)
        // Price and amount appear exactly as given, after a ¥ sign and without rounding.
        tvPrice.text = "¥" + item.sale_price
        val tvAmount = helper.getView<TextView>(R.id.tv_amount)
        tvAmount.text = "¥" + item.amount
    }
}
