/*
 * Binds sort options as text chips whose colour and background show whether each option is
 * selected.
 */
package com.pelnodor.franchise.adapter

import android.graphics.Color
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.pelnodor.franchise.R
import com.pelnodor.franchise.bean.SortItem

//排序
class SortAdapter(data: MutableList<SortItem>) : BaseQuickAdapter<SortItem, BaseViewHolder>(R.layout.item_sort, data) {
    override fun convert(helper: BaseViewHolder, item: SortItem) {
        val tv=helper.getView<TextView>(R.id.tv)
        tv.text=item.name
        // Both branches set colour and background, so a recycled chip never keeps the previous
        // option's highlight.
        if (item.select){
            tv.setTextColor(Color.parseColor("#b21e1b"))
            tv.setBackgroundResource(R.drawable.bg_sort_select)
        }else {
            tv.setTextColor(Color.parseColor("#333333"))
            tv.setBackgroundResource(R.drawable.bg_sort_normal)
        }

    }
}
