/*
 * Shows each string of the list as the name text of one reason row, with nothing else bound.
 */
package com.pelnodor.franchise.adapter

import android.widget.TextView

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.pelnodor.franchise.R

class ReasonAdpater(datas: MutableList<String>) : BaseQuickAdapter<String, BaseViewHolder>(R.layout.item_reason, datas) {
    override fun convert(helper: BaseViewHolder, item: String) {
        val name = helper.getView<TextView>(R.id.tv_name)
        name.text = item
    }
}
