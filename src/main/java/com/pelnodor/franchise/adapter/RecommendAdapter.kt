/*
 * Binds one franchise applicant per row. It shows an avatar loaded with Glide, the nickname, and
 * the last login, registration and application times, each behind a fixed label.
 */
package com.pelnodor.franchise.adapter

import android.text.TextUtils
import android.widget.ImageView
import android.widget.TextView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.pelnodor.franchise.R
import com.pelnodor.franchise.bean.FranchiseItem
import com.pelnodor.franchise.transformation.CircleTransform
import com.pelnodor.franchise.utils.DensityUtil

class RecommendAdapter(data: List<FranchiseItem>) : BaseQuickAdapter<FranchiseItem, BaseViewHolder>(R.layout.item_recommend, data) {
    override fun convert(helper: BaseViewHolder, item: FranchiseItem) {
        val icon = helper.getView<ImageView>(R.id.icon)
        // A non-empty icon is loaded with a circle transform and CenterCrop at a fixed square
        // size. Without one, Glide.clear cancels any pending load for the view and the drawable is
        // removed, so the row cannot show another user's avatar.
        if (!TextUtils.isEmpty(item.icon)) {
            Glide.with(mContext).load(item.icon).transform(CircleTransform(mContext),CenterCrop(mContext))
                    .override(DensityUtil.dip2px(mContext, 60f), DensityUtil.dip2px(mContext, 60f)).into(icon)
        } else {
            Glide.clear(icon)
            icon.setImageDrawable(null)
        }
        val nickName = helper.getView<TextView>(R.id.tv_nickname)
        nickName.text = item.nickname

        val accessTime = helper.getView<TextView>(R.id.tv_access_time)
        accessTime.text = "最近登录: ${item.access_datetime}"

        val registTime = helper.getView<TextView>(R.id.tv_regist_time)
        registTime.text = "注册时间: ${item.register_datetime}"

        val createTime = helper.getView<TextView>(R.id.tv_create_time)
        createTime.text = "申请时间: ${item.create_time}"
    }
}
