/*
 * Binds goods found by search into rows with a thumbnail, a name and a count followed by a suffix,
 * through the project's LoadingMoreAdapter base. Item clicks only run the base class behaviour.
 */
package com.pelnodor.franchise.adapter

import android.content.Context
import android.text.TextUtils
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.pelnodor.franchise.R
import com.pelnodor.franchise.base.BaseViewHolder
import com.pelnodor.franchise.base.LoadingMoreAdapter
import com.pelnodor.franchise.bean.SearchItem
import com.pelnodor.franchise.utils.DensityUtil
import java.text.DecimalFormat

class SearchTypeAdapter(datas: List<SearchItem>, context: Context) : LoadingMoreAdapter<SearchItem>(datas, context, R.layout.item_type_good) {
    var mFormat: DecimalFormat? = null

    init {
        mFormat = DecimalFormat("0.00")
    }

    override fun bindViewHolder(holder: BaseViewHolder?, data: SearchItem?, pos: Int) {
        // A null holder stops binding, and a null item leaves the row's views untouched.
        if (holder == null)
            return
        val imgGood = holder.getView<ImageView>(R.id.item_good_img)
        val tvGoodName = holder.getView<TextView>(R.id.good_name_tv)
        val tvSaleCount = holder.getView<TextView>(R.id.sale_count_tv)
        if (data != null) {
            // With an image URL, the picture is sized to 100dp square converted to pixels. Without
            // one, a null model is loaded so Glide swaps any earlier picture in this recycled view
            // for the placeholder.
            if (!TextUtils.isEmpty(data.image))
                Glide.with(mContext)
                        .load(data.image)
                        .override(DensityUtil.dip2px(mContext, 100f), DensityUtil.dip2px(mContext, 100f))
                        .placeholder(R.drawable.moren)
                        .into(imgGood)
            else
                Glide.with(mContext)
                        .load(null as String?)
                        .placeholder(R.drawable.moren)
                        .into(imgGood)

            tvGoodName.text = data.name
            tvSaleCount.text = data.total_number + "款"
        }
    }

    override fun onItemClick(position: Int) {
        super.onItemClick(position)
    }
}
