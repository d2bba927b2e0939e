/*
 * Binds each ActiveItem to a shared image-and-title row layout, filling the image from a drawable
 * resource id and the title from the item name.
 */
package com.pelnodor.franchise.adapter

import android.content.Context
import android.widget.ImageView
import android.widget.TextView

import com.pelnodor.franchise.R
import com.pelnodor.franchise.base.BaseViewHolder
import com.pelnodor.franchise.base.HeadAndFooterAdapter
import com.pelnodor.franchise.bean.ActiveItem

class ActiveAdapter(datas: List<ActiveItem>, context: Context) :
        HeadAndFooterAdapter<ActiveItem>(datas, context, R.layout.item_right_category2) {
    override fun bindViewHolder(holder: BaseViewHolder?, data: ActiveItem?, position: Int) {
        holder?.let {
            val itemImg = holder.getView(R.id.item_img) as ImageView
            val titleTv = holder.getView(R.id.item_title_tv) as TextView

            // A null item leaves the recycled row showing whatever it was last bound to.
            data?.let {
                itemImg.setImageResource(it.image)
                titleTv.text = it.name
            }
        }
    }
}
