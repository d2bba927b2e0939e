/*
 * Shows brands as image-and-title rows. A tap opens CategoryActivity with the tapped brand's id,
 * name and header image passed as "id", "name" and "img" extras.
 */
package com.pelnodor.franchise.adapter

import android.content.Context
import android.content.Intent
import android.text.TextUtils
import android.widget.ImageView
import android.widget.TextView

import com.bumptech.glide.Glide
import com.pelnodor.franchise.R
import com.pelnodor.franchise.activity.CategoryActivity
import com.pelnodor.franchise.base.BaseViewHolder
import com.pelnodor.franchise.base.HeadAndFooterAdapter
import com.pelnodor.franchise.bean.BrandItem

class BrandAdapter(datas: List<BrandItem>, context: Context) :
        HeadAndFooterAdapter<BrandItem>(datas, context, R.layout.item_right_category2) {

    override fun bindViewHolder(holder: BaseViewHolder?, data: BrandItem?, position: Int) {
        holder?.let {
            val itemImg = holder.getView(R.id.item_img) as ImageView
            val titleTv = holder.getView(R.id.item_title_tv) as TextView

            data?.let {
                // With no image URL, clearing Glide cancels any pending load on this recycled view
                // and removing the drawable stops the previous brand's picture from staying
                // visible.
                if (!TextUtils.isEmpty(it.image)) {
                    Glide.with(mContext).load(it.image).into(itemImg)
                } else {
                    Glide.clear(itemImg)
                    itemImg.setImageDrawable(null)
                }
                titleTv.text = it.name
            }

        }
    }

    override fun onItemClick(position: Int) {
        super.onItemClick(position)

        // The extras are read from mDatas at the clicked position, so the position must index
        // mDatas.
        val intent = Intent(mContext, CategoryActivity::class.java)
        intent.putExtra("id", mDatas[position].id)
        intent.putExtra("name", mDatas[position].name)
        intent.putExtra("img", mDatas[position].header)
        mContext.startActivity(intent)
    }
}
