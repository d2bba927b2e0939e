/*
 * Click listener for the first brand slot, which opens that brand through navigatoToBrand.
 */
package com.pelnodor.franchise.activity

import android.view.View

/**
 * 体验页面品牌点击
 */
internal class ExperienceActivityMyPagerAdapter3InstantiateItem1(private val adapter: ExperienceActivity.MyPagerAdapter3) : View.OnClickListener {
    override fun onClick(view: View?) {
        // Throws if mBrandDatas is empty.
        adapter.activity.navigatoToBrand(adapter.activity.mBrandDatas[0])
    }
}
