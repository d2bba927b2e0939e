/*
 * Binds a product cell with a 100dp square cover, its name and a ¥-prefixed sale price, with no
 * per-column margin handling.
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
import com.pelnodor.franchise.bean.GoodItem
import com.pelnodor.franchise.utils.DensityUtil

/**
 * 享物商品adapter
 */
class EnjoymentGoodAdapter2(datas: List<GoodItem>, context: Context) : HeadAndFooterAdapter<GoodItem>(datas, context, R.layout.item_enjoyment_good2) {
    override fun bindViewHolder(holder: BaseViewHolder?, data: GoodItem?, pos: Int) {
        holder?.let {
            val goodImg = it.getView<ImageView>(R.id.good_img)
            val nameTv = it.getView<TextView>(R.id.name_tv)
            val priceTv = it.getView<TextView>(R.id.price_tv)
            // This pixel size goes to override, so Glide loads the cover at that size instead of
            // the view's measured bounds.
            val imgSize = DensityUtil.dip2px(mContext, 100f)
            data?.let {
                // An empty cover clears any pending Glide request on the recycled ImageView and
                // blanks it, so a previous item's image cannot show or arrive late in this cell.
                if (!TextUtils.isEmpty(it.cover)) {
                    Glide.with(mContext).load(it.cover).override(imgSize, imgSize).into(goodImg)
                } else {
                    Glide.clear(goodImg)
                    goodImg.setImageDrawable(null)
                }
                nameTv.text = it.name
                priceTv.text = "¥" + it.salePrice
            }
        }
    }
}
