/*
 * Renders product comments, each row with a round avatar, a nickname with a fallback, five stars
 * filled up to the grade, the date, the text, the spec and a strip of thumbnails from a
 * comma-separated images string. Tapping a thumbnail opens a full-screen dialog with a ViewPager
 * over the same photo list, starting at that photo. The dialog also shows a position counter, the
 * same star grade and the comment text. clearEmpty drops empty entries from the split list before
 * any thumbnail is made. Because of that, the thumbnail index, the pager page and the counter all
 * refer to the same filtered list.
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
import com.pelnodor.franchise.base.LoadingMoreAdapter
import com.pelnodor.franchise.bean.CommentItem
import com.pelnodor.franchise.transformation.CircleTransform
import com.pelnodor.franchise.utils.DensityUtil
import com.pelnodor.franchise.widget.FullScreenDialog
import com.pelnodor.franchise.widget.ViewPagerFixed

class CommentAdapter(
    data: List<CommentItem>,
    context: Context
) : LoadingMoreAdapter<CommentItem>(data, context, R.layout.item_comment) {

    override fun bindViewHolder(holder: BaseViewHolder?, data: CommentItem?, pos: Int) {
        if (holder == null) return
        val avatarImg = holder.getView<ImageView>(R.id.item_avatar_img)
        val nicknameTv = holder.getView<TextView>(R.id.item_nickname)
        val starContainer = holder.getView<LinearLayout>(R.id.item_star_container)
        val dateTv = holder.getView<TextView>(R.id.item_date)
        val contentTv = holder.getView<TextView>(R.id.item_content)
        val imageContainer = holder.getView<LinearLayout>(R.id.item_image_container)
        val specTv = holder.getView<TextView>(R.id.item_spec)
        var images: List<String>? = null
        // A blank icon clears the view and any pending Glide load, so a recycled row doesn't keep
        // another commenter's avatar.
        if (!TextUtils.isEmpty(data?.icon)) {
            Glide.with(mContext)
                .load(data!!.icon)
                .transform(CircleTransform(mContext))
                .override(
                    DensityUtil.dip2px(mContext, 40f),
                    DensityUtil.dip2px(mContext, 40f)
                )
                .into(avatarImg)
        } else {
            Glide.clear(avatarImg)
            avatarImg.setImageDrawable(null)
        }
        val nickname = data?.nickname ?: "老茶易购用户"
        nicknameTv.text = nickname


        // Stars are rebuilt on each bind because the container view is reused across rows.
        starContainer.removeAllViews()
        // The grade string is parsed as a whole number, and the same value later sets the stars in
        // the photo dialog.
        val star = (data?.grade ?: "").toInt()
        for (i in 0..4) {
            val star_img = ImageView(mContext)
            // Example: grade "3" fills indexes 0 to 2 with star and leaves 3 and 4 as star2; a
            // grade of 5 or more fills all five.
            if (i < star) {
                star_img.setImageResource(R.drawable.star)
            } else {
                star_img.setImageResource(R.drawable.star2)
            }
            val param = LinearLayout.LayoutParams(
                DensityUtil.dip2px(mContext, 10f),
                DensityUtil.dip2px(mContext, 10f)
            )
            param.rightMargin = DensityUtil.dip2px(mContext, 5f)
            starContainer.addView(star_img, param)
        }
        contentTv.text = data?.content
        dateTv.text = data?.create_time
        specTv.text = data?.spec

        if(data?.images!=null){
            // Example: "a.jpg,,b.jpg" splits into three entries, and clearEmpty later removes the
            // empty middle one.
            images = data.images!!.split(",")
        }
        // split always returns at least one element, so any non-null images string takes this
        // branch; an empty string gives an empty arr and a visible but empty strip.
        if (images != null && images.isNotEmpty()) {
            val arr = clearEmpty(images)
            imageContainer.visibility = View.VISIBLE
            // i indexes the filtered arr, so it matches the dialog's pager page for the same
            // photo.
            for ((i, item) in arr.withIndex()) {
                val itemImg = ImageView(mContext)
                itemImg.scaleType = ImageView.ScaleType.CENTER_CROP
                Glide.with(mContext).load(item)
                    .override(
                        DensityUtil.dip2px(mContext, 60f),
                        DensityUtil.dip2px(mContext, 60f)
                    )
                    .into(itemImg)
                val param = LinearLayout.LayoutParams(
                    DensityUtil.dip2px(mContext, 60f),
                    DensityUtil.dip2px(mContext, 60f)
                )
                param.rightMargin = DensityUtil.dip2px(mContext, 10f)
                imageContainer.addView(itemImg, param)
                itemImg.setOnClickListener {
                    // The closure captures this row's arr, star and content, so the dialog shows
                    // this comment even after the row is bound to another.
                    showDialog(i, arr, star, data?.content ?: "")
                }
            }
        } else {
            imageContainer.visibility = View.GONE
        }
    }

    /**
     * Builds the dialog from dialog_comment_pic; pos must be a valid index into datas for the
     * counter to match the page shown.
     */
    fun showDialog(pos: Int, datas: List<String>, grade: Int, content: String) {
        val dialog = FullScreenDialog(mContext)
        val view = LayoutInflater.from(mContext).inflate(R.layout.dialog_comment_pic, null)
        val viewPager = view.findViewById<ViewPagerFixed>(R.id.view_pager)
        val backView = view.findViewById<View>(R.id.back)
        val countTv = view.findViewById<TextView>(R.id.count_tv)
        val starContainer = view.findViewById<LinearLayout>(R.id.star_container)
        val contentTv = view.findViewById<TextView>(R.id.content)
        val adapter = PhotoPagerAdapter(datas, mContext, dialog)
        viewPager.adapter = adapter
        viewPager.currentItem = pos
        // The page listener is added only after currentItem is set, so the first counter text is
        // written here; for example, pos 1 with three photos shows "2/3".
        countTv.text = "${pos + 1}/${datas.size}"
        contentTv.text = content
        // Same fill rule as the row stars, drawn at 15dp instead of 10dp; this container is new
        // with each dialog, so it needs no clearing.
        for (i in 0..4) {
            val star_img = ImageView(mContext)
            if (i < grade) {
                star_img.setImageResource(R.drawable.star)
            } else {
                star_img.setImageResource(R.drawable.star2)
            }
            val param = LinearLayout.LayoutParams(
                DensityUtil.dip2px(mContext, 15f),
                DensityUtil.dip2px(mContext, 15f)
            )
            param.rightMargin = DensityUtil.dip2px(mContext, 5f)
            starContainer.addView(star_img, param)
        }
        viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {
            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            }

            override fun onPageSelected(position: Int) {
                // Keeps the counter one-based as the user swipes, e.g. the last of three pages
                // shows "3/3".
                countTv.text = "${position + 1}/${datas.size}"
            }

        })
        backView.setOnClickListener {
            dialog.dismiss()
        }

        // The view is handed to the dialog only after the pager, counter, stars and listeners are
        // all set up.
        dialog.setView(view)
        dialog.show()
    }

    /**
     * Keeps order and drops null or zero-length strings; entries that are only spaces stay, since
     * TextUtils.isEmpty checks only for null or zero length.
     */
    private fun clearEmpty(arr: List<String>): List<String> {
        val arr2 = mutableListOf<String>()
        for (item in arr) {
            if (!TextUtils.isEmpty(item)) {
                arr2.add(item)
            }
        }
        return arr2
    }

}
