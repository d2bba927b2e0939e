/*
 * Binds each right-hand category section: an optional banner image sits above a nested vertical
 * list of that category's items. Only the first banner entry is used, and its click opens either
 * the product detail screen or a full web page, depending on its type.
 */
package com.pelnodor.franchise.adapter

import android.content.Intent
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.pelnodor.franchise.R
import com.pelnodor.franchise.activity.GoodDetailActivity
import com.pelnodor.franchise.bean.Category1
import com.pelnodor.franchise.utils.CommonUtil

class RightCategoryNewAdapter(datas: MutableList<Category1>) : BaseQuickAdapter<Category1, BaseViewHolder>(R.layout.item_right_category_new, datas) {
    override fun convert(helper: BaseViewHolder, item: Category1) {
        val imgBanner = helper.getView<ImageView>(R.id.img_banner)
        // A null or empty banner list hides the image. Both branches set visibility because a
        // recycled row keeps the previous item's state.
        if (item.banner != null && item.banner.size >= 1) {
            imgBanner.visibility=View.VISIBLE
            val bannerData = item.banner[0]
            Glide.with(mContext).load(bannerData.image).into(imgBanner)
            imgBanner.setOnClickListener {
                // Type "1" treats the banner url as a product id and type "0" opens it as a web
                // address; with any other type the click does nothing.
                if (bannerData.type == "1") {
                    val intent = Intent(mContext, GoodDetailActivity::class.java)
                    intent.putExtra("good_id",bannerData.url)
                    mContext.startActivity(intent)
                }else if(bannerData.type=="0"){
                    CommonUtil.navigateToFullWebView(mContext, bannerData.url, true)
                }
            }
        }else{
            imgBanner.visibility=View.GONE
        }
        val recyclerView =helper.getView<RecyclerView>(R.id.item_recyclerview)
        // Every bind builds a new layout manager and child adapter, so a recycled row lists the
        // current item's entries.
        recyclerView.layoutManager=LinearLayoutManager(mContext)
        recyclerView.adapter=RightCategoryAdapter(item.item,mContext)
    }
}
