/*
 * Binds feed entries showing an avatar, nickname, creation time, cover, title and like, comment
 * and share counts, and forwards taps on the share view to an optional ShareListener. The listener
 * is set from outside through setShareListener and read only at click time, so it may be
 * registered after rows are bound.
 */
package com.pelnodor.franchise.adapter

import android.content.Context
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.bumptech.glide.Glide
import com.pelnodor.franchise.R
import com.pelnodor.franchise.base.BaseViewHolder
import com.pelnodor.franchise.base.LoadingMoreAdapter
import com.pelnodor.franchise.bean.FindItem
import com.pelnodor.franchise.transformation.CircleTransform
import com.pelnodor.franchise.utils.DensityUtil

/**
 * 发现adapter
 */
class FindAdapter(datas: List<FindItem>, context: Context) : LoadingMoreAdapter<FindItem>(datas, context, R.layout.item_find) {
    private var mShareListener: ShareListener? = null

    override fun bindViewHolder(holder: BaseViewHolder?, data: FindItem?, pos: Int) {
        holder?.let {
            val avatarImg = it.getView<ImageView>(R.id.item_avatar_img)
            val nicknameTv = it.getView<TextView>(R.id.item_nickname)
            val dateTv = it.getView<TextView>(R.id.item_date)
            val itemImg = it.getView<ImageView>(R.id.item_img)
            val titleTv = it.getView<TextView>(R.id.itm_title)
            val likeNumTv = it.getView<TextView>(R.id.item_like_num)
            val commentNumTv = it.getView<TextView>(R.id.item_comment_num)
            val shareNumTv = it.getView<TextView>(R.id.share_num_tv)
            val shareView = it.getView<View>(R.id.item_share)
            data?.let {
                if (!TextUtils.isEmpty(data.icon)) {
                    // The avatar load applies CircleTransform and requests a 50dp square,
                    // converted to pixels, through override.
                    Glide.with(mContext).load(data.icon).transform(CircleTransform(mContext)).override(DensityUtil.dip2px(mContext, 50f), DensityUtil.dip2px(mContext, 50f)).into(avatarImg)
                } else {
                    Glide.clear(avatarImg)
                    avatarImg.setImageDrawable(null)
                }
                nicknameTv.text = data.nickname
                dateTv.text = data.create_time
                // An empty cover or icon skips its Glide request and clears the recycled image.
                if (!TextUtils.isEmpty(data.cover)) {
                    Glide.with(mContext).load(data.cover).into(itemImg)
                } else {
                    Glide.clear(itemImg)
                    itemImg.setImageDrawable(null)
                }
                titleTv.text = data.title
                likeNumTv.text = data.likes
                commentNumTv.text = data.comments
                shareNumTv.text = data.share
            }
            // The click handler is attached outside the data null check, so it exists even for
            // rows without data. It captures pos from this bind and calls onShareClick with it,
            // and does nothing while no listener is set.
            shareView.setOnClickListener {
                if (mShareListener != null) {
                    mShareListener!!.onShareClick(pos)
                }
            }
        }
    }

    fun setShareListener(listener: ShareListener) {
        mShareListener = listener
    }

    /**
     * Callback for share taps, where pos is the position value the row was bound with.
     */
    interface ShareListener {
        fun onShareClick(pos: Int)
    }
}
