/*
 * Binds franchise store rows showing name, opening and expiry times, contact person and phone, a
 * full address and an icon, with each text after a fixed label.
 */
package com.pelnodor.franchise.adapter

import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.pelnodor.franchise.R
import com.pelnodor.franchise.bean.ShopItem

//招商门店
class ShopAdapter(data: MutableList<ShopItem>) : BaseQuickAdapter<ShopItem, BaseViewHolder>(R.layout.item_shop, data) {
    override fun convert(helper: BaseViewHolder, item: ShopItem) {
        val tvName = helper.getView<TextView>(R.id.tv_name)
        tvName.text = item.name

        val tvStartDate = helper.getView<TextView>(R.id.tv_start_date)
        tvStartDate.text = "开通时间:${item.p_start_time}"

        val tvEndDate = helper.getView<TextView>(R.id.tv_end_date)
        tvEndDate.text = "到期时间:${item.p_end_time}"

        val tvNameAndMobile = helper.getView<TextView>(R.id.tv_name_and_mobile)
        tvNameAndMobile.text = "联系人:${item.link_man} 联系电话: ${item.link_phone}"

        val tvAddress = helper.getView<TextView>(R.id.tv_address)
        // Province, city, district and street address are joined with no separators; for example,
        // parts A, B, C and D give "地址:ABCD".
        tvAddress.text = "地址:${item.province_name}${item.city_name}${item.district_name}${item.address}"

        val imgIcon = helper.getView<ImageView>(R.id.img_icon)
        // The icon is loaded into the view on every bind, so a recycled row gets this store's
        // image request.
        Glide.with(mContext).load(item.icon).into(imgIcon)
    }
}
