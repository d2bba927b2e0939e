/*
 * Fills one site-message row from a MessageItem. Glide loads the cover only when one is present,
 * and the image view is hidden when there is none. Date, title and introduction are copied as
 * text, and an unread marker is driven by the read field. A null holder or null item binds nothing
 * and leaves the views as they were.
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
import com.pelnodor.franchise.bean.MessageItem

/**
 * 站内消息适配器
 */
class MessageAdapter(datas: List<MessageItem>, context: Context) : LoadingMoreAdapter<MessageItem>(datas, context, R.layout.item_message) {
    override fun bindViewHolder(holder: BaseViewHolder?, data: MessageItem?, pos: Int) {
        if (holder != null) {
            val date = holder.getView<TextView>(R.id.item_msg_date)
            val img = holder.getView<ImageView>(R.id.item_msg_img)
            val title = holder.getView<TextView>(R.id.item_msg_title)
            val description = holder.getView<TextView>(R.id.item_msg_desc)
            val noReadView = holder.getView<View>(R.id.no_read_view)

            if (data != null) {
                // Visibility is set in both branches, so a row without a cover never shows a
                // picture from an earlier bind of the same views.
                if (!TextUtils.isEmpty(data.cover)) {
                    img.visibility = View.VISIBLE
                    Glide.with(mContext).load(data.cover).into(img)
                } else {
                    img.visibility = View.GONE
                }

                date.text = data.date
                title.text = data.title
                description.text = data.introduce

                val isRead = data.read
                // A null or empty read value counts as unread and shows the marker; any non-empty
                // value hides it.
                if (TextUtils.isEmpty(isRead)) {
                    noReadView.visibility = View.VISIBLE
                } else {
                    noReadView.visibility = View.GONE
                }
            }
        }
    }
}
