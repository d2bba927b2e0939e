/*
 * Shows saved goods as rows with an image, a name, a price string with a smaller currency sign and
 * unit, and a sales count, and opens GoodDetailActivity for a tapped row. A mode set through
 * setMode switches every row between plain display and an edit view with a select icon. Clicks on
 * that icon go by position to an outside SelectListener, and the icon's image follows each item's
 * isSelected flag. Selection state lives in the GoodItem objects, so a listener that changes
 * isSelected must trigger a rebind for the icon to change.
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
import com.pelnodor.franchise.base.LoadingMoreAdapter
import com.pelnodor.franchise.bean.GoodItem
import com.pelnodor.franchise.bean.UserFinance
import com.pelnodor.franchise.utils.DensityUtil
import com.pelnodor.franchise.utils.JsonParser

/**
 * 描述:收藏Adapter
 */
class CollectionAdapter(
    datas: List<GoodItem>,
    context: Context
) : LoadingMoreAdapter<GoodItem>(
    datas,
    context,
    R.layout.item_collection
) {
    //    0-正常显示  1-编辑状态
    private var mMode = 0

    private var mFlag = true
    private var mListener: SelectListener? = null

    init {
        val sp = context.getSharedPreferences("user_config", Context.MODE_PRIVATE)
        val financeGson = sp.getString("user_finance_sp", "")
        val userFinance = JsonParser.jsonToBean<UserFinance>(financeGson, UserFinance::class.java)
        mFlag = userFinance!!.is_business == 1
    }

    override fun bindViewHolder(holder: BaseViewHolder?, data: GoodItem?, pos: Int) {
        if (holder == null) return
        val selectImg = holder.getView<ImageView>(R.id.item_select_img)
        val goodImg = holder.getView<ImageView>(R.id.item_good_img)
        val goodNameTv = holder.getView<TextView>(R.id.item_good_name)
        val priceTv = holder.getView<TextView>(R.id.item_price)
        val saleCountTv = holder.getView<TextView>(R.id.item_sale_number)
        val viewCannotBuy = holder.getView<View>(R.id.mViewCannotBuy)
        val unitTv = holder.getView<TextView>(R.id.tv_unit)
        // Icon visibility is set before the null-data check, so even a row with no item follows
        // the current mode.
        if (mMode == 0) {
            selectImg.visibility = View.GONE
        } else {
            selectImg.visibility = View.VISIBLE
            // Reports the position captured at bind time; the listener decides what to change, and
            // the icon image only updates when the row is bound again.
            selectImg.setOnClickListener { mListener?.onSelectClick(pos) }
        }
        if (data == null) return
        if (!TextUtils.isEmpty(data.cover)) {
            val size = DensityUtil.dip2px(mContext, 100f)
            Glide.with(mContext)
                .load(data.cover)
                .override(size, size)
                .into(goodImg)
        } else {
            // Clearing the Glide request stops a recycled row from later showing the previous
            // item's image when this item has no cover.
            Glide.clear(goodImg)
            goodImg.setImageDrawable(null)
        }
        goodNameTv.text = data.name
        viewCannotBuy.visibility = View.GONE
        priceTv.visibility = View.VISIBLE

        // Example: salePrice 12.5 and unit "box" give "¥12.5/box"; the first span shrinks only the
        // ¥ (index 0 to 1), the second shrinks from the first "/" to the end, so only the number
        // stays full size.
        val string = SpannableString("¥" + data.salePrice + "/" + data.unit)
        string.setSpan(
            RelativeSizeSpan(0.6f),
            0,
            1,
            Spannable.SPAN_INCLUSIVE_EXCLUSIVE
        ) // 0.6f 表示默认字体大小的60%
        string.setSpan(
            RelativeSizeSpan(0.6f),
            string.indexOf("/"),
            string.length,
            Spannable.SPAN_INCLUSIVE_EXCLUSIVE
        ) // 0.6f 表示默认字体大小的60%
        priceTv.text = string

        saleCountTv.text = "销量: " + data.saleCount
        // The image is set in both modes, so it is already correct when edit mode shows the icon.
        if (data.isSelected) {
            selectImg.setImageResource(R.drawable.select_yes)
        } else {
            selectImg.setImageResource(R.drawable.select_no)
        }
    }

    /**
     * Opens the detail screen for the item at this position in mDatas, passing its goodId and
     * good_attr_id under the keys "good_id" and "attr_id".
     */
    override fun onItemClick(position: Int) {
        super.onItemClick(position)
        val intent = Intent(mContext, GoodDetailActivity::class.java)
        intent.putExtra("good_id", mDatas[position].goodId)
        intent.putExtra("attr_id", mDatas[position].good_attr_id)
        mContext.startActivity(intent)
    }

    /**
     * Any value other than 0 shows the select icons; the full notify lets every row pick up the
     * new mode.
     */
    fun setMode(mode: Int) {
        mMode = mode
        notifyDataSetChanged()
    }

    interface SelectListener {
        fun onSelectClick(pos: Int)
    }

    fun setSelectListener(listener: SelectListener) {
        mListener = listener
    }

}
