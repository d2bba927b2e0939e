/*
 * Click listener for one banner page of MyPagerAdapter. It passes the advertisement at its
 * position to onAdvertiseClick.
 */
package com.pelnodor.franchise.activity

import android.view.View

/**
 * 体验页面广告点击
 */
internal class
ExperienceActivityMyPagerAdapterInstantiateItem1(private val adapter: ExperienceActivity.MyPagerAdapter,
                                                 private val position: Int): View.OnClickListener {
    override fun onClick(view: View?) {
        // Throws if mDatas is null.
        adapter.activity.onAdvertiseClick(adapter.mDatas!![position])
    }
}
