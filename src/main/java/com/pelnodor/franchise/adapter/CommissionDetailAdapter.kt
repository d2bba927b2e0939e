/*
 * Fills each item_commission_detail row from a CommissionDetail when BaseQuickAdapter calls
 * convert: goods name, spec, quantity, commission category, order total, commission amount, and a
 * cover image loaded with Glide.
 */
package com.pelnodor.franchise.adapter

import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.pelnodor.franchise.R
import com.pelnodor.franchise.bean.CommissionDetail

class CommissionDetailAdapter(data: List<CommissionDetail>) :
    BaseQuickAdapter<CommissionDetail, BaseViewHolder>(R.layout.item_commission_detail, data) {

    override fun convert(helper: BaseViewHolder, item: CommissionDetail) {
        val tvName = helper.getView<TextView>(R.id.tv_name)
        tvName.text = item.good_name
        val tvSpec = helper.getView<TextView>(R.id.tv_spec)
        tvSpec.text = item.good_spec_name
        val tvNumber = helper.getView<TextView>(R.id.tv_number)
        // Values are joined as text with no formatting: a good_number of 2 shows X2, and a
        // total_amount of 12.5 shows ¥12.5.
        tvNumber.text = "X" + item.good_number
        val tvCat = helper.getView<TextView>(R.id.tv_cat)
        tvCat.text = item.commission_category_name
        val tvOrderAmount = helper.getView<TextView>(R.id.tv_order_amount)
        tvOrderAmount.text = "¥" + item.total_amount
        val tvAmount = helper.getView<TextView>(R.id.tv_amount)
        tvAmount.text = "¥" + item.amount
        val coverImg = helper.getView<ImageView>(2131296603)
        // Glide ties the request to mContext and replaces any earlier request on coverImg, so a
        // reused row does not finish loading the previous item's cover.
        Glide.with(mContext).load(item.cover).into(coverImg)
    }
}
