/*
 * Lists goods with a cover, a price label, name, subtitle and sales count, and opens
 * GoodDetailActivity on tap. At construction it reads the finance JSON stored in the user_config
 * preferences and records in mFlag whether is_business is 1. Each bind loads the cover with a
 * placeholder, then builds a price label in which only the number stays full size. A click passes
 * the tapped item's goods id and attribute id as extras.
 */
package com.pelnodor.franchise.adapter

import android.content.Context
import android.content.Intent
import android.text.Spannable
import android.text.SpannableString
import android.text.TextUtils
import android.text.style.RelativeSizeSpan
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.bumptech.glide.Glide
import com.pelnodor.franchise.R
import com.pelnodor.franchise.activity.GoodDetailActivity
import com.pelnodor.franchise.base.BaseViewHolder
import com.pelnodor.franchise.base.HeadAndFooterAdapter
import com.pelnodor.franchise.bean.GoodItem
import com.pelnodor.franchise.bean.UserFinance
import com.pelnodor.franchise.utils.DensityUtil
import com.pelnodor.franchise.utils.JsonParser

import java.text.DecimalFormat

class NewerGoodAdapter(datas: List<GoodItem>, context: Context) : HeadAndFooterAdapter<GoodItem>(datas, context, R.layout.item_single_good) {

    /**
     * Set once in init from the stored finance record, so a later change to that record does not
     * reach an adapter that already exists.
     */
    var mFlag = true
    var mFormat: DecimalFormat? = null

    init {
        mFormat = DecimalFormat("0.00")
        val userConfigSp = context.getSharedPreferences("user_config", 0)
        val financeInfo = userConfigSp.getString("user_finance_sp", "")
        val finance = JsonParser.jsonToBean(financeInfo, UserFinance::class.java)
        // The !! throws a NullPointerException during construction if jsonToBean returns null, so
        // a finance record must be stored before this adapter is built.
        mFlag = finance!!.is_business == 1
    }

    override fun bindViewHolder(holder: BaseViewHolder?, data: GoodItem?, pos: Int) {
        if (holder != null) {
            val img = holder.getView<ImageView>(R.id.item_good_img)
            val name = holder.getView<TextView>(R.id.good_name_tv)
            val subName = holder.getView<TextView>(R.id.sub_name_tv)
            val price = holder.getView<TextView>(R.id.price_tv)
            val saleCount = holder.getView<TextView>(R.id.sale_count_tv)
            val cannotBuyView = holder.getView<View>(R.id.mViewCannotBuy)
            val unit = holder.getView<TextView>(R.id.tv_unit)

            if (data != null) {
                val good = data
                // When cover is empty, a null load replaces any earlier picture with the placeholder.
                if (!TextUtils.isEmpty(good.cover)) {
                    Glide.with(mContext)
                            .load(good.cover)
                            .override(DensityUtil.dip2px(mContext, 100f), DensityUtil.dip2px(mContext, 100f))
                            .placeholder(R.drawable.moren)
                            .into(img)
                } else {
                    Glide.with(mContext)
                            .load(null as String?)
                            .placeholder(R.drawable.moren)
                            .into(img)
                }

                // Both views are reset on every bind, so here the cannot-buy overlay is always
                // hidden and the price is always shown.
                cannotBuyView.visibility = View.GONE
                price.visibility = View.VISIBLE

                // For integral 150 and unit 盒 the text is 150积分/盒, and the span from 积分 (index 3)
                // to the end is drawn at 60% size.
                if (good.is_integral == "1") {
                    val spannableString = SpannableString(good.integral.toString() + "积分/" + good.unit)
                    spannableString.setSpan(RelativeSizeSpan(0.6f),
                            spannableString.indexOf("积分"), spannableString.length,
                            Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
                    price.text = spannableString
                } else {
                    // For salePrice 12.5 and unit 盒 the text is ¥12.5/盒. The ¥ at index 0 and the
                    // range from / to the end are both shrunk to 60%.
                    val spannableString = SpannableString("¥" + good.salePrice + "/" + good.unit)
                    spannableString.setSpan(RelativeSizeSpan(0.6f),
                            0, 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
                    spannableString.setSpan(RelativeSizeSpan(0.6f),
                            spannableString.indexOf("/"), spannableString.length,
                            Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
                    price.text = spannableString
                }
                name.text = good.name + " " + good.good_attr_name
                subName.text = good.sub_name
                saleCount.text = "销量:" + data.saleCount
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
