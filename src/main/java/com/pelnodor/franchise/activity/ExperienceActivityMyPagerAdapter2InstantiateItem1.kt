/*
 * Click listener for one banner page of MyPagerAdapter2. It passes the advertisement at its
 * position to onAdvertiseClick.
 */
package com.pelnodor.franchise.activity

import android.view.View

/**
 * 体验页面广告点击
 */
internal class
ExperienceActivityMyPagerAdapter2InstantiateItem1(private val adapter: ExperienceActivity.MyPagerAdapter2,
                                                  private val position: Int): View.OnClickListener {
    override fun onClick(view: View?) {
        // Throws if mDatas is null.
        adapter.activity.onAdvertiseClick(adapter.mDatas!![position])
    }
}
