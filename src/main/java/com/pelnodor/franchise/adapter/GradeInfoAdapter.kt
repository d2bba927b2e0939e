/*
 * Renders each membership grade row: the background, the medal image, the name, the discount
 * price, the growth value and a status label. Two integer flags on the item drive every choice.
 * now == 1 marks the current grade and switches the background, the status text and the gold text
 * color. get == 1 marks a grade already reached and picks the coloured medal rather than the grey
 * one.
 */
package com.pelnodor.franchise.adapter

import android.graphics.Color
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.pelnodor.franchise.R
import com.pelnodor.franchise.bean.GradeInfo

class GradeInfoAdapter(data: MutableList<GradeInfo.GradeItem>) : BaseQuickAdapter<GradeInfo.GradeItem, BaseViewHolder>(R.layout.item_grade_info, data) {
    override fun convert(helper: BaseViewHolder, item: GradeInfo.GradeItem) {
        helper.let {
            val container = it.getView<View>(R.id.container)
            // Both branches set a background, so a recycled row never keeps the highlight from the
            // current grade.
            if (item.now == 1){
                container.setBackgroundResource(R.drawable.bg_grade_info2)
            }else{
                container.setBackgroundResource(R.drawable.bg_grade_info1)
            }

            val levelImg = it.getView<ImageView>(R.id.img_level)
            // A grade not yet reached (get != 1) loads medal_min_grey instead of medal_min.
            val imgUrl = if (item.get  == 1) item.medal_min else item.medal_min_grey
            Glide.with(mContext).load(imgUrl).into(levelImg)

            val nameTv = it.getView<TextView>(R.id.tv_name)
            val priceTv = it.getView<TextView>(R.id.tv_price)
            val scaleTv = it.getView<TextView>(R.id.tv_scale)
            val getTv = it.getView<TextView>(R.id.tv_get)
            nameTv.text = item.name
            priceTv.text = "¥${item.discount_price}"
            scaleTv.text = "成长值:${item.scale}"
            // now is checked before get, so the current grade reads "当前" even when get is also 1.
            // Otherwise get decides: now=0 with get=1 shows "已达成", and now=0 with get=0 shows
            // "未达成".
            if (item.now == 1){
                getTv.text = "当前"
            }else{
                if (item.get ==1){
                    getTv.text = "已达成"
                }else{
                    getTv.text = "未达成"
                }
            }

            // All four text views are recoloured in both branches, so gold text from the current
            // grade cannot leak into a recycled row.
            if (item.now == 1){
                nameTv.setTextColor(Color.parseColor("#AB8105"))
                priceTv.setTextColor(Color.parseColor("#AB8105"))
                scaleTv.setTextColor(Color.parseColor("#AB8105"))
                getTv.setTextColor(Color.parseColor("#AB8105"))
            }else{
                nameTv.setTextColor(Color.parseColor("#333333"))
                priceTv.setTextColor(Color.parseColor("#333333"))
                scaleTv.setTextColor(Color.parseColor("#333333"))
                getTv.setTextColor(Color.parseColor("#333333"))
            }

        }
    }
}
