/*
 * Shows goods exchangeable for points in a LoadingMoreAdapter list using item_integral_good2. Each
 * cell gets a rounded cover, the name joined with the attribute name, a points price with a
 * smaller unit part, and a sales count. The constructor converts the 7dp gap to pixels once. Each
 * bind then applies it as margins chosen by whether the position is odd.
 */
package com.pelnodor.franchise.adapter

import android.app.Activity
import android.content.Context
import android.text.SpannableString
import android.text.Spanned
import android.text.TextUtils
import android.text.style.RelativeSizeSpan
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.pelnodor.franchise.R
import com.pelnodor.franchise.base.BaseViewHolder
import com.pelnodor.franchise.base.LoadingMoreAdapter
import com.pelnodor.franchise.bean.GoodIntegralItem
import com.pelnodor.franchise.transformation.RoundTransformation
import com.pelnodor.franchise.utils.DensityUtil

class IntegralGoodAdapter : LoadingMoreAdapter<GoodIntegralItem> {

    private var mIntegral: Int
    /**
     * Stores the 7dp gap in pixels. It is computed in the constructor after super has set
     * mContext.
     */
    private var dividerSize: Int

    constructor(datas: List<GoodIntegralItem>, context: Context, integral: Int) : super(datas, context, R.layout.item_integral_good2){
        mIntegral = integral
        dividerSize = DensityUtil.dip2px(mContext, 7f)
    }

    override fun bindViewHolder(holder: BaseViewHolder?, data: GoodIntegralItem?, pos: Int) {
        holder?.let {
            val goodImg = it.getView<ImageView>(R.id.good_img)
            val goodName = it.getView<TextView>(R.id.name_tv)
            val integral = it.getView<TextView>(R.id.integral_tv)
            val saleNum = it.getView<TextView>(R.id.sale_number_tv)

            val convertView = it.convertView
            // Every cell gets dividerSize as its left margin. Odd positions also get it on the
            // right, and even ones reset the right margin to 0 so a recycled view drops the old
            // value. For example, pos 1 gives 7dp left and 7dp right, while pos 2 gives 7dp left
            // and 0 right.
            val layoutParams = convertView.layoutParams as ViewGroup.MarginLayoutParams
            layoutParams.leftMargin = dividerSize
            if ((pos % 2) == 1){
                layoutParams.rightMargin = dividerSize
            } else{
                layoutParams.rightMargin = 0
            }
            convertView.layoutParams = layoutParams

            data?.let {bean ->
                val roundTransformation = RoundTransformation(this.mContext, DensityUtil.dip2px(this.mContext, 6f))
                roundTransformation.setExceptCorner(false, false, true, true)

                if (!TextUtils.isEmpty(bean.cover)){
                    // The cast requires mContext to be an Activity. Loading is skipped once it is
                    // destroyed. Glide receives the application context, decodes at 170dp square
                    // and shows a placeholder until the image arrives.
                    if (!(mContext as Activity).isDestroyed){
                        Glide.with(mContext.applicationContext).load(bean.cover)
                            .transform(roundTransformation)
                            .override(DensityUtil.dip2px(this.mContext, 170f),DensityUtil.dip2px(this.mContext, 170f))
                            .placeholder(R.drawable.moren)
                            .into(goodImg)
                    }
                } else {
                    Glide.clear(goodImg)
                    goodImg.setImageDrawable(null)
                }

                goodName.text = "${bean.name} ${bean.good_attr_name}"

                // With integral 100 and unit u, the text is "100积分/u" and indexOf("积分") returns 3.
                // The span therefore covers index 3 to the end and draws "积分/u" at 60% of the
                // number's size.
                val spannableString = SpannableString("${bean.integral}积分/${bean.unit}")
                val t1 = RelativeSizeSpan(0.6f)
                spannableString.setSpan(t1, spannableString.indexOf("积分"), spannableString.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                integral.text = spannableString

                // The sale count is shown after the "销量" label with no separator.
                saleNum.text = "销量${bean.sale_number}"
            }
        }
    }

    fun setIntegral(integral: Int){
        mIntegral = integral
    }

}
