/*
 * Binds one size option of a good into the item_good_more layout of a BaseQuickAdapter list. Each
 * row shows the spec, the VIP price after a ¥ sign, and per-unit prices that appear only when they
 * have a value. The row's left margin depends on whether its layout position is even or odd.
 */
package com.pelnodor.franchise.adapter

import android.graphics.Paint
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.View
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.pelnodor.franchise.R
import com.pelnodor.franchise.bean.GoodDetail
import com.pelnodor.franchise.utils.DensityUtil

class GoodItemAdapter(datas: List<GoodDetail.SizeItem>) : BaseQuickAdapter<GoodDetail.SizeItem, BaseViewHolder>(R.layout.item_good_more, datas) {

    override fun convert(helper: BaseViewHolder, item: GoodDetail.SizeItem) {
        helper.getView<TextView>(R.id.tv_spec).text = item.spec
        helper.getView<TextView>(R.id.tv_vip_price).text = "¥${item.vip_price}"

        helper.getView<TextView>(R.id.tv_old_vip_price).let {
            it.text = "¥${item.avg_old_vip_price}/${item.base_unit}"
            // setGone here takes "visible" as its second argument, so the struck-through former
            // per-unit price shows only when avg_old_vip_price is non-empty; an empty value hides
            // the view.
            helper.setGone(R.id.tv_old_vip_price, !TextUtils.isEmpty(item.avg_old_vip_price))
            // strike through the former price
            it.paint.flags = Paint.STRIKE_THRU_TEXT_FLAG
            it.paint.isAntiAlias = true
        }

        helper.getView<TextView>(R.id.tv_avg_vip_price).let {
            it.text = "¥${item.avg_vip_price}/${item.base_unit}"
            // The average per-unit price follows the same rule: an empty avg_vip_price hides the
            // view.
            helper.setGone(R.id.tv_avg_vip_price, !TextUtils.isEmpty(item.avg_vip_price))
        }

        helper.getView<View>(R.id.tv_content).let {
            val params = it.layoutParams as RecyclerView.LayoutParams
            // Even positions get no left margin and odd ones get 6dp converted to pixels, so
            // position 0 gets 0 and position 3 gets the gap. Both branches assign a value, so a
            // recycled view never keeps a margin from its previous position.
            if (((helper.layoutPosition) % 2) == 0) {
                params.leftMargin = 0
            } else {
                params.leftMargin = DensityUtil.dip2px(mContext, 6f)
            }
            it.layoutParams = params
        }
    }

}
