/*
 * Binds each customer comment row: Glide loads the avatar as a 40dp circle, and the row shows the
 * nickname with a fixed default, the time, the content, five 10dp star images filled up to the
 * grade, and a divider that is hidden on the last item. mContext and mDatas come from
 * HeadAndFooterAdapter. showDialog builds a full-screen photo pager with a page counter that
 * follows swipes, the same five-star row at 15dp, and the content text. clearEmpty removes empty
 * strings from a list.
 */
package com.pelnodor.franchise.adapter

import android.content.Context
import android.support.v4.view.ViewPager
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.bumptech.glide.Glide
import com.pelnodor.franchise.R
import com.pelnodor.franchise.base.BaseViewHolder
import com.pelnodor.franchise.base.HeadAndFooterAdapter
import com.pelnodor.franchise.bean.CommentItem
import com.pelnodor.franchise.transformation.CircleTransform
import com.pelnodor.franchise.utils.DensityUtil
import com.pelnodor.franchise.widget.FullScreenDialog
import com.pelnodor.franchise.widget.ViewPagerFixed

/**
 * Each row is inflated from item_comment2 by HeadAndFooterAdapter, which also supplies the
 * mContext and mDatas used below.
 */
class CommentAdapter2(
    data: List<CommentItem>,
    context: Context
) : HeadAndFooterAdapter<CommentItem>(data, context, R.layout.item_comment2) {

    override fun bindViewHolder(holder: BaseViewHolder?, data: CommentItem?, pos: Int) {
        holder?.let {
            val avatarImg: ImageView = it.getView(R.id.item_avatar_img)
            val nicknameTv: TextView = it.getView(R.id.item_nickname)
            val starContainer: LinearLayout = it.getView(R.id.item_star_container)
            val contentTv: TextView = it.getView(R.id.item_content)
            val timeTv: TextView = it.getView(R.id.create_time)
            val lineView: View = it.getView(R.id.line)
            // When icon is null or empty a null load is started, which clears avatarImg.
            if (!TextUtils.isEmpty(data?.icon)) {
                Glide.with(mContext).load(data?.icon)
                    .transform(CircleTransform(mContext))
                    .override(
                        DensityUtil.dip2px(mContext, 40f),
                        DensityUtil.dip2px(mContext, 40f)
                    )
                    .into(avatarImg)
            } else {
                Glide.with(mContext).load(null as String?).into(avatarImg)
            }
            // The elvis covers both a null data and a null nickname; an empty nickname is shown as
            // empty and not replaced by the default.
            val nickname: String? = data?.nickname ?: "示例商城用户"
            nicknameTv.text = nickname
            timeTv.text = data?.create_time
            // A reused holder still has the five stars of its previous row, so without this each
            // bind would append five more.
            starContainer.removeAllViews()
            // grade must be a decimal integer string: parseInt throws NumberFormatException for
            // null or non-numeric text, and the stars, content and divider below are then not set.
            val level = Integer.parseInt(data?.grade)
            // The loop always makes five slots, indices 0 to 4. With grade 3, slots 0–2 get star
            // and 3–4 get star2; a grade of 5 or more fills all five, and 0 or less fills none.
            for (i in 0..4) {
                val starImg = ImageView(mContext)
                if (i < level) {
                    starImg.setImageResource(R.drawable.star)
                } else {
                    starImg.setImageResource(R.drawable.star2)
                }
                val params = LinearLayout.LayoutParams(
                    DensityUtil.dip2px(mContext, 10f),
                    DensityUtil.dip2px(mContext, 10f)
                )
                // Every star, the last included, gets a 5dp right margin.
                params.rightMargin = DensityUtil.dip2px(mContext, 5f)
                starContainer.addView(starImg, params)
            }
            contentTv.text = data?.content
            // Both branches are needed because holders are reused. With four items, only pos 3
            // hides the divider.
            if (pos == mDatas.size - 1) {
                lineView.visibility = View.GONE
            } else {
                lineView.visibility = View.VISIBLE
            }
            data?.let {
                val images: String? = it.images
                if (images != null) {
                    images.split(",")
                }
            }
        }
    }

    /**
     * Opens a full-screen viewer over datas that starts at page pos, with a one-based counter,
     * five 15dp stars for grade, and content.
     */
    private fun showDialog(pos: Int, datas: List<String>, grade: Int, content: String) {
        val dialog = FullScreenDialog(mContext)
        val dialogView = LayoutInflater.from(mContext).inflate(R.layout.dialog_comment_pic, null)
        val vp = dialogView.findViewById<ViewPagerFixed>(R.id.view_pager)
        val backView = dialogView.findViewById<View>(R.id.back)
        val countTv = dialogView.findViewById<TextView>(R.id.count_tv)
        val layout = dialogView.findViewById<LinearLayout>(R.id.star_container)
        val contentTv = dialogView.findViewById<TextView>(R.id.content)
        val adapter = PhotoPagerAdapter(datas, mContext, dialog)
        vp.adapter = adapter
        vp.currentItem = pos
        // pos 0 of three images shows 1/3.
        countTv.text = "${pos + 1}/${datas.size}"
        contentTv.text = content
        // This uses the same fill rule as bindViewHolder. No removeAllViews is needed because
        // star_container belongs to the layout that was just inflated.
        for (i in 0..4) {
            val starImg = ImageView(mContext)
            if (i < grade) {
                starImg.setImageResource(R.drawable.star)
            } else {
                starImg.setImageResource(R.drawable.star2)
            }
            val params = LinearLayout.LayoutParams(
                DensityUtil.dip2px(mContext, 15f),
                DensityUtil.dip2px(mContext, 15f)
            )
            params.rightMargin = DensityUtil.dip2px(mContext, 5f)
            layout.addView(starImg, params)
        }
        vp.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {
            }

            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {
            }

            // Only page selection changes the counter: moving to the last of three pages shows
            // 3/3. The scroll callbacks stay empty because the interface requires them.
            override fun onPageSelected(position: Int) {
                countTv.text = "${position + 1}/${datas.size}"
            }
        })
        backView.setOnClickListener { dialog.dismiss() }
        // The inflated view is attached before show, so the dialog opens with its content in
        // place.
        dialog.setView(dialogView)
        dialog.show()
    }

    /**
     * Returns a new list in the same order with empty strings removed, and the input is left
     * unchanged. For example, "a,,b".split(",") gives a, "", b, which becomes a, b.
     */
    private fun clearEmpty(data: List<String>): List<String> {
        val list = ArrayList<String>()
        data.forEach {
            if (!TextUtils.isEmpty(it)) {
                list.add(it)
            }
        }
        return list
    }
}
