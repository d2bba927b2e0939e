/*
 * Loads each string with Glide into the icon view of its row, with no placeholder, size override
 * or empty-value check.
 */
package com.pelnodor.franchise.adapter

import android.widget.ImageView

import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.pelnodor.franchise.R

class PicAdapter(data: MutableList<String>) : BaseQuickAdapter<String, BaseViewHolder>(R.layout.item_pic, data) {
    override fun convert(helper: BaseViewHolder, item: String) {
        val imageView = helper.getView<ImageView>(R.id.icon)
        Glide.with(mContext).load(item).into(imageView)
    }
}
