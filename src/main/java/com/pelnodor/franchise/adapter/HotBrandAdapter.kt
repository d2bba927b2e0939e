/*
 * Shows a list of brands through HeadAndFooterAdapter with the item_hot_brand layout. Each row
 * gets the brand image, name and description. Tapping a row opens CategoryActivity for that brand.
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

class HotBrandAdapter : HeadAndFooterAdapter<BrandItem> {

    constructor(data: List<BrandItem>, context: Context) : super(data, context, R.layout.item_hot_brand)

    override fun bindViewHolder(holder: BaseViewHolder?, data: BrandItem?, position: Int) {
        holder?.let {
            val imageView = it.getView<ImageView>(R.id.img)
            val name = it.getView<TextView>(R.id.name)
            val desc = it.getView<TextView>(R.id.desc)
            // A null item leaves the views as the recycled holder had them. An empty image cancels
            // any pending Glide load and clears the drawable, so an older brand's picture does not
            // linger.
            data?.let { item ->
                if (!TextUtils.isEmpty(item.image)){
                    Glide.with(mContext).load(item.image).into(imageView)
                } else {
                    Glide.clear(imageView)
                    imageView.setImageDrawable(null)
                }
                name.text = item.name
                desc.text = item.desc
            }
        }
    }

    /**
     * The position indexes mDatas directly. The brand's header, not its image, is passed under the
     * "img" key, along with the id and the name.
     */
    override fun onItemClick(position: Int) {
        super.onItemClick(position)
        val intent = Intent(mContext, CategoryActivity::class.java)
        intent.putExtra("id", mDatas[position].id)
        intent.putExtra("name", mDatas[position].name)
        intent.putExtra("img", mDatas[position].header)
        mContext.startActivity(intent)
    }

}
