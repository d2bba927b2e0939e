/*
 * Binds product cells for a paged list with a cover, an optional activity badge, a name and a
 * price/unit label, and opens the product detail screen when a cell is clicked. The price label
 * shrinks the ¥ sign and the trailing unit with relative size spans so the number stands out.
 * Clicks go through onItemClick, which reads the clicked GoodItem from mDatas by position.
 */
package com.pelnodor.franchise.adapter

import android.content.Context
import android.content.Intent
import android.support.v7.widget.RecyclerView
import android.text.SpannableString
import android.text.Spanned
import android.text.TextUtils
import android.text.style.RelativeSizeSpan
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.bumptech.glide.Glide
import com.pelnodor.franchise.R
import com.pelnodor.franchise.activity.GoodDetailActivity
import com.pelnodor.franchise.base.BaseViewHolder
import com.pelnodor.franchise.base.LoadingMoreAdapter
import com.pelnodor.franchise.bean.GoodItem
import com.pelnodor.franchise.utils.DensityUtil

/**
 * 作体验商品adapter
 */
class ExperienceGoodAdapter(datas: List<GoodItem>, context: Context) : LoadingMoreAdapter<GoodItem>(datas, context, R.layout.item_experience_good) {
    private var mFlag = true

    fun setFlag(flag: Boolean) {
        mFlag = flag
    }

    override fun bindViewHolder(holder: BaseViewHolder?, data: GoodItem, pos: Int) {
        holder?.let {
            val goodImg = it.getView<ImageView>(R.id.good_img)
            val nameTv = it.getView<TextView>(R.id.name_tv)
            val priceTv = it.getView<TextView>(R.id.price_tv)
            val cannotBuyView = it.getView<View>(R.id.mViewCannotBuy)
            val unitTv = it.getView<TextView>(R.id.tv_unit)
            val imgActive = it.getView<ImageView>(R.id.img_active)
            val imgSize = DensityUtil.dip2px(mContext, 110f)
            if (!TextUtils.isEmpty(data.cover)) {
                Glide.with(mContext).load(data.cover).override(imgSize, imgSize).into(goodImg)
            } else {
                Glide.clear(goodImg)
                goodImg.setImageDrawable(null)
            }
            // The badge is hidden when activity_icon is empty and is otherwise made visible before
            // loading, so recycled cells never keep a stale badge visibility.
            if (TextUtils.isEmpty(data.activity_icon)) {
                imgActive.visibility = View.GONE
            } else {
                imgActive.visibility = View.VISIBLE
                Glide.with(mContext).load(data.activity_icon).into(imgActive)
            }
            nameTv.text = data.name
            cannotBuyView.visibility = View.GONE
            priceTv.visibility = View.VISIBLE
            //设置价格/单位
            val spannable = SpannableString("¥" + data.salePrice + "/" + data.unit)
            val spannableSize = RelativeSizeSpan(0.6f)
            spannable.setSpan(spannableSize, 0, 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
            // With salePrice 12.5 and unit kg the text is "¥12.5/kg". The first span scales index
            // 0 to 1, the ¥, and indexOf finds the slash at 5, so the second span scales 5 to 8,
            // "/kg", to 60% size.
            val sizeStart = spannable.indexOf("/")
            spannable.setSpan(RelativeSizeSpan(0.6f), sizeStart, spannable.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
            priceTv.text = spannable
            //处理一行三个
            val convertView = it.convertView
            val params = convertView.layoutParams as RecyclerView.LayoutParams
            params.leftMargin = DensityUtil.dip2px(mContext, 8f)
            // Every column gets an 8dp left margin, and only position % 3 == 2, the third cell of
            // a row, also gets an 8dp right margin.
            if (pos % 3 == 2) {
                params.rightMargin = DensityUtil.dip2px(mContext, 8f)
            } else {
                params.rightMargin = 0
            }
        }
    }

    override fun onItemClick(position: Int) {
        super.onItemClick(position)
        // Passes the item's goodId and good_attr_id as the good_id and attr_id extras to
        // GoodDetailActivity.
        val intent = Intent(mContext, GoodDetailActivity::class.java)
        intent.putExtra("good_id", mDatas[position].goodId)
        intent.putExtra("attr_id", mDatas[position].good_attr_id)
        mContext.startActivity(intent)
    }
}
