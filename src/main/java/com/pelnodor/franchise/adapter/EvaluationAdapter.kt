/*
 * Fills each review row through BaseQuickAdapter's convert callback, loading the item's cover with
 * Glide and showing the product name and spec name.
 */
package com.pelnodor.franchise.adapter

import android.widget.ImageView
import android.widget.TextView

import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.pelnodor.franchise.R
import com.pelnodor.franchise.bean.EvaluationItem

/**
 * 评价adapter
 */
class EvaluationAdapter(data: List<EvaluationItem>) : BaseQuickAdapter<EvaluationItem, BaseViewHolder>(R.layout.item_comment_list, data) {
    override fun convert(helper: BaseViewHolder, item: EvaluationItem) {
        val cover = helper.getView<ImageView>(R.id.iv_cover)
        // The cover is handed to Glide without an emptiness check, so every bind issues a load for
        // whatever value cover holds.
        Glide.with(mContext).load(item.cover).into(cover)
        helper.getView<TextView>(R.id.tv_name).text = item.good_name
        helper.getView<TextView>(R.id.tv_spec).text = item.good_spec_name
        val commentTv = helper.getView<TextView>(R.id.tv_comment)
    }
}
