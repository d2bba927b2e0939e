/*
 * Shows hot goods with a cover, a name and a price. A tap opens GoodDetailActivity with the good's
 * id and attribute id passed as "good_id" and "attr_id".
 */
package com.pelnodor.franchise.adapter

import android.content.Context
import android.content.Intent
import android.text.Spannable
import android.text.SpannableString
import android.text.TextUtils
import android.text.style.RelativeSizeSpan
import android.widget.ImageView
import android.widget.TextView

import com.bumptech.glide.Glide
import com.pelnodor.franchise.R
import com.pelnodor.franchise.activity.GoodDetailActivity
import com.pelnodor.franchise.base.BaseViewHolder
import com.pelnodor.franchise.base.HeadAndFooterAdapter
import com.pelnodor.franchise.bean.GoodItem
import com.pelnodor.franchise.utils.DensityUtil

class BrandHotGoodAdapter(datas: List<GoodItem>, context: Context) :
        HeadAndFooterAdapter<GoodItem>(datas, context, R.layout.item_brand_hot_good) {
    override fun bindViewHolder(holder: BaseViewHolder?, data: GoodItem?, position: Int) {
        holder?.let {
            val goodImg = holder.getView(R.id.good_img) as ImageView
            val nameTv = holder.getView(R.id.name_tv) as TextView
            val priceTv = holder.getView(R.id.price_tv) as TextView
            // Converts 100dp to pixels for this screen's density, so the cover is decoded as a
            // square of that size rather than at full resolution.
            val size = DensityUtil.dip2px(mContext, 100f)

            data?.let {
                if (!TextUtils.isEmpty(it.cover)) {
                    Glide.with(mContext).load(it.cover).override(size, size).into(goodImg)
                }
                nameTv.text = it.name

                // Only the first character, the currency sign, is drawn at 70% size. A salePrice
                // of "29.90" shows "¥29.90" with a smaller "¥".
                val spannableString = SpannableString("¥${it.salePrice}")
                spannableString.setSpan(RelativeSizeSpan(0.7f), 0, 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
                priceTv.text = spannableString
            }
        }
    }

    override fun onItemClick(position: Int) {
        super.onItemClick(position)

        val intent = Intent(mContext, GoodDetailActivity::class.java)
        intent.putExtra("good_id", mDatas[position].goodId)
        intent.putExtra("attr_id", mDatas[position].good_attr_id)
        mContext.startActivity(intent)
    }
}
