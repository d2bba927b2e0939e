/*
 * Binds goods rows with a cover, an optional activity badge, the name plus attribute, a subtitle,
 * a sales count and a price in either points or currency. The constructor reads the stored user
 * finance record once to set mFlag, and it expects a saved record that parses. Clicking a row
 * opens the product detail screen with that row's good id and attribute id.
 */
package com.pelnodor.franchise.adapter

import android.content.Context
import android.content.Intent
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
import com.pelnodor.franchise.bean.UserFinance
import com.pelnodor.franchise.utils.DensityUtil
import com.pelnodor.franchise.utils.JsonParser
import java.text.DecimalFormat

class SingleGoodAdapter(datas: List<GoodItem>, context: Context) : LoadingMoreAdapter<GoodItem>(datas, context, R.layout.item_single_good) {
    var mFlag = true
    var mFormat: DecimalFormat? = null

    init {
        mFormat = DecimalFormat("0.00")
        // The record is kept as JSON text under user_finance_sp in the private user_config
        // preferences. mFlag is true only when is_business equals 1.
        val sp = context.getSharedPreferences("user_config", Context.MODE_PRIVATE)
        val userFinanceSp = sp.getString("user_finance_sp", "")
        val userFinance = JsonParser.jsonToBean(userFinanceSp, UserFinance::class.java)
        mFlag = userFinance!!.is_business == 1
    }

    override fun bindViewHolder(holder: BaseViewHolder?, data: GoodItem?, pos: Int) {
        if (holder == null)
            return

        val imgGood = holder.getView<ImageView>(R.id.item_good_img)
        val tvGoodName = holder.getView<TextView>(R.id.good_name_tv)
        val tvSubName = holder.getView<TextView>(R.id.sub_name_tv)
        val tvPrice = holder.getView<TextView>(R.id.price_tv)
        val tvSaleCount = holder.getView<TextView>(R.id.sale_count_tv)
        val viewCannotBuy =holder.getView<View>(R.id.mViewCannotBuy)
        val tvUnit = holder.getView<TextView>(R.id.tv_unit)
        val imgActive = holder.getView<ImageView>(R.id.img_active)

        if (data != null) {
            // An empty cover loads a null model, so the placeholder replaces any earlier image in
            // the recycled view.
            if (!TextUtils.isEmpty(data.cover))
                Glide.with(mContext)
                        .load(data.cover)
                        .override(DensityUtil.dip2px(mContext, 100f), DensityUtil.dip2px(mContext, 100f))
                        .placeholder(R.drawable.moren)
                        .into(imgGood)
            else
                Glide.with(mContext)
                        .load(null as String?)
                        .placeholder(R.drawable.moren)
                        .into(imgGood)

            if (TextUtils.isEmpty(data.activity_icon)) {
                imgActive.visibility = View.GONE
            } else {
                imgActive.visibility = View.VISIBLE
                Glide.with(mContext).load(data.activity_icon).into(imgActive)
            }
            // Both views are reset on every bind, so a recycled row never keeps an earlier
            // visibility.
            viewCannotBuy.visibility = View.GONE
            tvPrice.visibility=View.VISIBLE
            // Points price example: integral 200 and unit 件 give "200积分/件". The span starts at the
            // index of 积分 (3 here) and shrinks everything to the end to 60%, so the number stays
            // full size.
            if (data.is_integral.equals("1")) {
                val ss = SpannableString(data.integral.toString() + "积分/" + data.unit)
                val rs = RelativeSizeSpan(0.6f)
                ss.setSpan(rs, ss.indexOf("积分"), ss.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                tvPrice.setText(ss)
            } else {
                // Currency price example: salePrice 12.5 and unit 件 give "¥12.5/件". The sign at
                // 0..1 and the tail from "/" (index 5) onward are shrunk to 60%, so only the
                // amount stays full size.
                val ss = SpannableString("¥" + data.salePrice + "/" + data.unit)
                val rs = RelativeSizeSpan(0.6f)
                ss.setSpan(rs, 0, 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                val rs1 = RelativeSizeSpan(0.6f)
                ss.setSpan(rs1, ss.indexOf("/"), ss.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                tvPrice.setText(ss)
            }
            tvGoodName.text =data.name+" "+ data.good_attr_name
            tvSubName.text = data.sub_name
            tvSaleCount.text = "销量:" + data.saleCount

        }
    }

    override fun onItemClick(position: Int) {
        super.onItemClick(position)
        // Both extras come from mDatas at the clicked position, so the position must lie inside
        // the current list.
        val intent = Intent(mContext, GoodDetailActivity::class.java)
        intent.putExtra("good_id", mDatas[position].goodId)
        intent.putExtra("attr_id", mDatas[position].good_attr_id)
        mContext.startActivity(intent)
    }
}
