/*
 * Loads each string item, used as a Glide model, into the single ImageView of item_img.
 */
package com.pelnodor.franchise.adapter

import android.widget.ImageView
import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.pelnodor.franchise.R

class ImageAdapter(datas: MutableList<String>) : BaseQuickAdapter<String, BaseViewHolder>(R.layout.item_img, datas) {

    override fun convert(helper: BaseViewHolder, item: String) {
        helper.getView<ImageView>(R.id.img).let {
            Glide.with(mContext).load(item).into(it)
        }
    }

}
