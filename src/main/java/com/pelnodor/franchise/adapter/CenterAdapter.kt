/*
 * Binds franchise center records to rows of a loading-more list. Each row shows a circular avatar,
 * the name, the opening time, a contact line, the joined address and, for some records, a
 * recommender block. The base adapter calls bindViewHolder with a holder, the item and its
 * position, and the views are looked up by id on each bind. Because rows are recycled, each branch
 * either sets or clears each image and sets the recommender block's visibility, so nothing from an
 * earlier row is left in view.
 */
package com.pelnodor.franchise.adapter

import android.content.Context
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.pelnodor.franchise.R
import com.pelnodor.franchise.base.BaseViewHolder
import com.pelnodor.franchise.base.LoadingMoreAdapter
import com.pelnodor.franchise.bean.FranchiseItem
import com.pelnodor.franchise.transformation.CircleTransform
import com.pelnodor.franchise.utils.DensityUtil

class CenterAdapter(datas: List<FranchiseItem>,
                 context: Context) : LoadingMoreAdapter<FranchiseItem>(datas, context, R.layout.item_team_1) {
    private var mListener: CenterListener? = null
    var mFlag = 0

    interface CenterListener {
        fun onPointClick(pos: Int)
        fun onBuyClick(pos: Int)
    }

    fun setFlag(flag: Int) {
        mFlag = flag
    }

    /**
     * A null holder binds nothing, and a null item leaves every view as an earlier bind left it.
     */
    override fun bindViewHolder(holder: BaseViewHolder?, data: FranchiseItem?, pos: Int) {

        holder?.apply {
            val iconIv = getView(R.id.avatar_img) as ImageView
            val phoneTv = getView(R.id.tv_name) as TextView
            val timeTv = getView(R.id.tv_time) as TextView
            val nameMobTv = getView(R.id.tv_name_and_mobile) as TextView
            val addressTv = getView(R.id.tv_address) as TextView
            val viewSuggest = getView<View>(R.id.view_suggest)
            val imgSuggest = getView(R.id.img_suggest) as ImageView
            val tvSuggest = getView(R.id.tv_suggest) as TextView

            data?.apply {
                if (!TextUtils.isEmpty(icon)) {
                    // Circle and centre crop run on a 60dp square target; an empty or null icon
                    // clears the avatar.
                    Glide.with(mContext).load(icon).transform(CircleTransform(mContext), CenterCrop(mContext))
                            .override(DensityUtil.dip2px(mContext, 60f), DensityUtil.dip2px(mContext, 60f)).into(iconIv)
                } else {
                    // Clearing cancels any request still pending on this recycled view, so a late
                    // load for an earlier row cannot land here; the drawable is then removed.
                    Glide.clear(iconIv)
                    iconIv.setImageDrawable(null)
                }
                phoneTv.text = name
                timeTv.text = "开通时间: " + create_time
                nameMobTv.text = "联系人:" + link_man + "  联系电话：" + link_phone
                addressTv.text = "地址:" + province_name + city_name + district_name + address
                // A missing pid counts as 0, so no recommender is shown
                if ((pid?.toInt() ?: 0) > 1) {
                    // For example, a pid of 2 or 5 shows the recommender block, while 1, 0 or null
                    // takes the else branch and hides it.
                    viewSuggest.visibility = View.VISIBLE
                    if (!TextUtils.isEmpty(recommend_icon)) {
                        Glide.with(mContext).load(recommend_icon).into(imgSuggest)
                    } else {
                        Glide.clear(imgSuggest)
                        imgSuggest.setImageDrawable(null)
                    }
                    // The nickname is preferred, and an empty or null nickname falls back to the
                    // username.
                    tvSuggest.text = if (TextUtils.isEmpty(recommend_nickname)) recommend_username
                    else recommend_nickname
                } else {
                    viewSuggest.visibility = View.GONE
                }
            }
        }
    }

    fun setCenterListener(listener: CenterListener) {
        mListener = listener
    }
}
