/*
 * Binds each item_enjoy row from an EnjoyItem: Glide loads a cover image capped at 70dp square,
 * and the row shows the name, the address, and hours and phone after fixed labels. A null item
 * leaves the row's views as they were.
 */
package com.pelnodor.franchise.adapter

import android.content.Context
import android.text.TextUtils
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.pelnodor.franchise.R
import com.pelnodor.franchise.base.BaseViewHolder
import com.pelnodor.franchise.base.HeadAndFooterAdapter
import com.pelnodor.franchise.bean.EnjoyItem
import com.pelnodor.franchise.utils.DensityUtil

class EnjoyAdapter2(
    datas: List<EnjoyItem>,
    context: Context
) : HeadAndFooterAdapter<EnjoyItem>(datas, context, R.layout.item_enjoy) {

    override fun bindViewHolder(holder: BaseViewHolder?, data: EnjoyItem?, position: Int) {
        holder?.let {
            val enjoyImg: ImageView = it.getView(R.id.enjoy_img)
            val nameTv: TextView = it.getView(R.id.name_tv)
            val addressTv: TextView = it.getView(R.id.address_tv)
            val timeTv: TextView = it.getView(R.id.time_tv)
            val mobileTv: TextView = it.getView(R.id.mobile_tv)
            // Converts 70dp to pixels once per bind and uses the result as both the width and
            // height requested from Glide.
            val dp70 = DensityUtil.dip2px(mContext, 70f)
            data?.let {
                // An empty or null cover starts no load, and enjoyImg is cleared.
                if (!TextUtils.isEmpty(it.cover)) {
                    Glide.with(mContext).load(it.cover).override(dp70, dp70).into(enjoyImg)
                } else {
                    // Cancels any request still pending on this reused view, so an image started
                    // for a previous row cannot arrive after the drawable is reset.
                    Glide.clear(enjoyImg)
                    enjoyImg.setImageDrawable(null)
                }
                nameTv.text = it.name
                addressTv.text = it.address
                // String templates place the hours and phone after fixed labels and insert each
                // value as it is.
                timeTv.text = "营业时间: ${it.hours}"
                mobileTv.text = "联系电话: ${it.link_phone}"
            }

        }
    }
}
