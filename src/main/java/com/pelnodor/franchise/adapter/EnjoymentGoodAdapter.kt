/*
 * Binds product cells laid out three to a row, giving each cell side margins by its column and
 * loading its cover through Glide at a fixed 110dp square size. The name and a price prefixed with
 * ¥ come from the GoodItem.
 */
package com.pelnodor.franchise.adapter

import android.content.Context
import android.text.TextUtils
import android.view.ViewGroup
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
class EnjoymentGoodAdapter(datas: List<GoodItem>, context: Context) : HeadAndFooterAdapter<GoodItem>(datas, context, R.layout.item_enjoyment_good) {
    override fun bindViewHolder(holder: BaseViewHolder?, data: GoodItem?, position: Int) {
        holder?.let {
            val goodImg = it.getView<ImageView>(R.id.good_img)
            val nameTv = it.getView<TextView>(R.id.good_name)
            val priceTv = it.getView<TextView>(R.id.good_price)
            val spacing8 = DensityUtil.dip2px(mContext, 8f)
            val spacing7 = DensityUtil.dip2px(mContext, 7f)
            //处理一行三个
            val convertView = it.convertView
            // The cast needs the item root's layout params to be margin params; margins are set
            // before the data null check, so they apply even when data is null.
            val params = convertView.layoutParams as ViewGroup.MarginLayoutParams
            // The column is position % 3: column 0 gets an 8dp left margin and the others 7dp, and
            // only column 2 gets an 8dp right margin. Position 5 is column 2, so left 7dp and
            // right 8dp; position 3 is column 0, so left 8dp and right 0.
            when (position % 3) {
                0 -> params.leftMargin = spacing8
                else -> params.leftMargin = spacing7
            }
            if (position % 3 == 2) {
                params.rightMargin = spacing8
            } else {
                params.rightMargin = 0
            }
            convertView.layoutParams = params
            val imgSize = DensityUtil.dip2px(mContext, 110f)
            data?.let {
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
