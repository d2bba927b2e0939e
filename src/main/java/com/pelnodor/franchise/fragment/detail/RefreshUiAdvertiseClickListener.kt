/*
 * Handles a tap on an advertisement in the detail fragment. Type "1" opens GoodDetailActivity with
 * the link as "good_id", and any other type opens the link in a web view.
 */
package com.pelnodor.franchise.fragment.detail

import android.content.Intent
import android.view.View

import com.pelnodor.franchise.activity.GoodDetailActivity
import com.pelnodor.franchise.bean.GoodDetail
import com.pelnodor.franchise.utils.CommonUtil

/**
 * desc   : 详情页面Fragment跳转广告点击事件
 */
class RefreshUiAdvertiseClickListener(advertise: GoodDetail.Advertise, fragment: DetailFragment, detail: GoodDetail): View.OnClickListener {
    /**
     * Filled from the constructor arguments in init; detail is stored but onClick does not read
     * it.
     */
    var advertise: GoodDetail.Advertise? = null
    var fragment: DetailFragment? = null
    var detail: GoodDetail? = null

    init {
        this.advertise = advertise
        this.fragment = fragment
        this.detail = detail
    }

    override fun onClick(view: View?) {
        // 广告类型：1 商品，其他打开网页
        if (advertise?.type == "1") {
            // fragment!! throws if the field has been set to null; the intent carries the link
            // under the same "good_id" key CommentFragment reads.
            val intent = Intent(fragment!!.context, GoodDetailActivity::class.java)
            intent.putExtra("good_id", advertise?.link)
            fragment?.startActivity(intent)
        } else {
            CommonUtil.navigateToWebView(fragment?.context, advertise?.link, true)
        }
    }
}
