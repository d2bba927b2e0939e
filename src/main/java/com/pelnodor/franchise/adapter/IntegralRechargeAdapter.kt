/*
 * Shows each string as the text of one recharge-amount cell, and spaces the cells with a left
 * margin so that each row of three starts flush.
 */
package com.pelnodor.franchise.adapter

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.pelnodor.franchise.R
import com.pelnodor.franchise.utils.DensityUtil

class IntegralRechargeAdapter(data: MutableList<String>) : BaseQuickAdapter<String, BaseViewHolder>(R.layout.item_integral_recharge, data) {
    override fun convert(helper: BaseViewHolder, item: String) {
        val amount = helper.getView<TextView>(R.id.tv_amount)
        amount.text = item

        // every item except the first of each row of three gets a left margin
        val container = helper.getView<View>(R.id.container)
        val params = container.layoutParams as RecyclerView.LayoutParams
        // Positions 0, 3 and 6 keep a margin of zero, while positions 1, 2, 4 and 5 get
        // dip2px(20). Writing zero in the else branch clears any margin left on these views by an
        // earlier bind.
        if (helper.layoutPosition % 3 != 0) {
            params.leftMargin = DensityUtil.dip2px(mContext, 20.0f)
        } else {
            params.leftMargin = 0
        }

    }
}
