/*
 * Binds after-sale service orders into rows showing date, kind, cover, product name, spec,
 * quantity, state and check result. Type "1" is shown as an exchange with its own label and icon.
 * Every other value, null included, is shown as a return.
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
import com.pelnodor.franchise.bean.ServiceOrder

class ServiceOrderAdapter(data: MutableList<ServiceOrder>, context: Context) : LoadingMoreAdapter<ServiceOrder>(data, context, R.layout.item_order_service) {
    override fun bindViewHolder(holder: BaseViewHolder, data: ServiceOrder, pos: Int) {
        val tvDate = holder.getView<TextView>(R.id.tv_date)
        tvDate.text = data.create_time

        val tvType = holder.getView<TextView>(R.id.tv_type)
        tvType.text = if (data.type == "1") "换货" else "退货"

        val imgType = holder.getView<ImageView>(R.id.img_type)
        if (data.type == "1")
            imgType.setImageResource(R.drawable.icon_huanhuo)
        else
            imgType.setImageResource(R.drawable.icon_tuihuo)

        val imgCover = holder.getView<ImageView>(R.id.img_cover)
        // With no cover, Glide.clear cancels any load still aimed at this recycled view and the
        // drawable is blanked, so the previous order's picture does not stay.
        if (!TextUtils.isEmpty(data.cover))
            Glide.with(mContext).load(data.cover).into(imgCover)
        else {
            Glide.clear(imgCover)
            imgCover.setImageDrawable(null)
        }


        val tvGoodName = holder.getView<TextView>(R.id.tv_good_name)
        tvGoodName.text = data.good_name

        val tvGoodSpec = holder.getView<TextView>(R.id.tv_good_spec)
        tvGoodSpec.text = data.good_spec_name

        val tvNumber = holder.getView<TextView>(R.id.tv_number)
        // Quantity follows a fixed label; for example, a good_number of 2 gives "申请数量: 2".
        tvNumber.text = "申请数量: ${data.good_number}"

        val tvStateName = holder.getView<TextView>(R.id.tv_state_name)
        tvStateName.text = data.state_name


        val tvCheckResult = holder.getView<TextView>(R.id.tv_check_result)
        tvCheckResult.text = data.check_result
    }
}
