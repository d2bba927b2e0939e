/*
 * Binds information articles into a LoadingMoreAdapter list with the item_information layout. Each
 * row shows the creation time, the title, the subtitle and a cover image. Tapping a row opens the
 * article in a full web view, addressed by the item's id as a query parameter.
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
import com.pelnodor.franchise.bean.InformationItem
import com.pelnodor.franchise.utils.CommonUtil

class InformationAdapter : LoadingMoreAdapter<InformationItem> {

    constructor(datas: List<InformationItem>, context: Context) : super(datas, context, R.layout.item_information)

    override fun bindViewHolder(holder: BaseViewHolder?, data: InformationItem?, pos: Int) {
        holder?.let {
            val itemDate = it.getView<TextView>(R.id.item_date)
            val itemTitle = it.getView<TextView>(R.id.item_title)
            val itemContent = it.getView<TextView>(R.id.item_content)
            val imgCover = it.getView<ImageView>(R.id.img)
            // A null item skips every assignment, so the recycled holder keeps its previous texts
            // and image.
            data?.let {bean ->
                itemDate.text = bean.create_time
                itemTitle.text = bean.title
                itemContent.text = bean.sub_title

                // An empty cover skips loading and clears the recycled image.
                if (!TextUtils.isEmpty(bean.cover)){
                    Glide.with(mContext).load(bean.cover).into(imgCover)
                } else {
                    Glide.clear(imgCover)
                    imgCover.setImageDrawable(null)
                }
            }
        }
    }

    /**
     * The article address is built by appending mDatas[position].id as the id query value, and the
     * position is used directly as the data index.
     */
    override fun onItemClick(position: Int) {
        super.onItemClick(position)
        CommonUtil.navigateToFullWebView(mContext, "https://mall.example/web/information/article.html?id=${mDatas[position].id}", true)
    }

}
