/*
 * Click listener for the sixth brand slot, which opens that brand through navigatoToBrand.
 */
package com.pelnodor.franchise.activity

import android.view.View

/**
 * 体验页面品牌点击
 */
internal class ExperienceActivityMyPagerAdapter3InstantiateItem6(private val adapter: ExperienceActivity.MyPagerAdapter3) : View.OnClickListener {
    override fun onClick(view: View?) {
        // Throws if mBrandDatas has fewer than six entries.
        adapter.activity.navigatoToBrand(adapter.activity.mBrandDatas[5])
    }
}
