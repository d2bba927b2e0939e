/*
 * Binds service orders with the quick-adapter library into the same row layout as the project's
 * other service order adapter, filling date, cover, name, spec, quantity and state. The kind
 * label, kind icon and check result views in that layout are not set here, and the cover value
 * goes to Glide as it is.
 */
package com.pelnodor.franchise.adapter

import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.pelnodor.franchise.R
import com.pelnodor.franchise.bean.ServiceOrder

class ServiceOrderAdapter2(datas: MutableList<ServiceOrder>) : BaseQuickAdapter<ServiceOrder, BaseViewHolder>(R.layout.item_order_service, datas) {
    override fun convert(helper: BaseViewHolder, item: ServiceOrder) {

        val tvDate = helper.getView<TextView>(R.id.tv_date)
        tvDate.text = item.create_time

        val imgCover = helper.getView<ImageView>(R.id.img_cover)
        Glide.with(mContext).load(item.cover).into(imgCover)

        val tvGoodName = helper.getView<TextView>(R.id.tv_good_name)
        tvGoodName.text = item.good_name

        val tvGoodSpec = helper.getView<TextView>(R.id.tv_good_spec)
        tvGoodSpec.text = item.good_spec_name

        val tvNumber = helper.getView<TextView>(R.id.tv_number)
        tvNumber.text = "申请数量: ${item.good_number}"

        val tvStateName = helper.getView<TextView>(R.id.tv_state_name)
        tvStateName.text = item.state_name
    }
}
