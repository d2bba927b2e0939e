/*
 * Fills one row from a GoodItem with its cover image, name and price. A null holder or null item
 * binds nothing.
 */
package com.pelnodor.franchise.adapter

import android.content.Context
import android.text.TextUtils
import android.widget.ImageView
import android.widget.TextView

import com.bumptech.glide.Glide
import com.pelnodor.franchise.R
import com.pelnodor.franchise.base.BaseViewHolder
import com.pelnodor.franchise.base.LoadingMoreAdapter
import com.pelnodor.franchise.bean.GoodItem
import com.pelnodor.franchise.utils.DensityUtil

class RecordAdapter(datas: List<GoodItem>, context: Context) : LoadingMoreAdapter<GoodItem>(datas, context, R.layout.item_record) {
    override fun bindViewHolder(holder: BaseViewHolder?, data: GoodItem?, pos: Int) {
        if (holder != null) {
            val itemImg = holder.getView<ImageView>(R.id.item_img)
            val itemName = holder.getView<TextView>(R.id.item_name)
            val itemPrice = holder.getView<TextView>(R.id.item_price)

            if (data != null) {
                // A present cover loads at imgSize by imgSize. An empty cover clears the view and
                // its pending load, so the row shows no image left from an earlier bind.
                val imgSize = DensityUtil.dip2px(mContext, 100f)
                val cover = data.cover
                if (!TextUtils.isEmpty(cover)) {
                    Glide.with(mContext).load(cover).override(imgSize, imgSize).into(itemImg)
                } else {
                    Glide.clear(itemImg)
                    itemImg.setImageDrawable(null)
                }
                val name = data.name
                itemName.text = name
                val price = data.salePrice
                // salePrice is shown unformatted after ¥, so 12.5 appears as ¥12.5.
                itemPrice.text = "¥" + price
            }
        }
    }
}
