/*
 * Shows coupons in a BaseQuickAdapter list for selection: each row gets the title, the
 * description, and a selected or unselected marker image taken from the item's own flag.
 */
package com.pelnodor.franchise.adapter

import android.widget.ImageView
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.pelnodor.franchise.R
import com.pelnodor.franchise.bean.CouponItem

class CouponSelectAdapter(datas: MutableList<CouponItem>) :
    BaseQuickAdapter<CouponItem, BaseViewHolder>(R.layout.item_express_coupon_select, datas) {
    override fun convert(helper: BaseViewHolder, item: CouponItem) {
        val tvName: TextView = helper.getView(R.id.tv_name)
        tvName.text = item.title
        val tvDesc: TextView = helper.getView(R.id.tv_desc)
        tvDesc.text = item.desc
        val imgSelect: ImageView = helper.getView(R.id.img_select)
        // The marker only reflects isSelected when the row is bound, so toggling a coupon needs
        // the flag changed and the adapter notified before the icon updates.
        imgSelect.setImageResource(
            if (item.isSelected)
                R.drawable.address_selected
            else
                R.drawable.address_no_select
        )
    }
}
