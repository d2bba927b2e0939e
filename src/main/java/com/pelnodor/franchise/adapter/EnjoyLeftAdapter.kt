/*
 * Binds one category row of the left-hand list and switches its look on the item's isSelect flag.
 * Selected rows get larger text, a white background and a visible flag view, while other rows get
 * smaller grey-toned text, the background_color resource and a hidden flag.
 */
package com.pelnodor.franchise.adapter

import android.content.Context
import android.graphics.Color
import android.view.View
import android.widget.TextView

import com.pelnodor.franchise.R
import com.pelnodor.franchise.base.BaseViewHolder
import com.pelnodor.franchise.base.HeadAndFooterAdapter
import com.pelnodor.franchise.bean.EnjoyData.EnjoyCategory

/**
 * 享物分类左侧列表adapter
 */
class EnjoyLeftAdapter(datas: List<EnjoyCategory>, context: Context) : HeadAndFooterAdapter<EnjoyCategory>(datas, context, R.layout.item_left_category) {
    override fun bindViewHolder(holder: BaseViewHolder?, data: EnjoyCategory?, position: Int) {
        holder?.let {
            val itemView = it.getView<View>(R.id.item_view)
            val flagView = it.getView<View>(R.id.flag)
            val nameTv = it.getView<TextView>(R.id.item_name)
            data?.let {
                nameTv.text = it.name
                // Both branches set every styled property, so a recycled row that was selected
                // earlier loses that look when it is rebound to an unselected category.
                if (it.isSelect) {
                    nameTv.textSize = 16.0f
                    nameTv.setTextColor(Color.parseColor("#000000"))
                    itemView.setBackgroundColor(Color.WHITE)
                    flagView.visibility = View.VISIBLE
                } else {
                    nameTv.textSize = 14.0f
                    nameTv.setTextColor(Color.parseColor("#9c9c9c"))
                    itemView.setBackgroundColor(mContext.resources.getColor(R.color.background_color))
                    flagView.visibility = View.GONE
                }
            }
        }
    }
}
