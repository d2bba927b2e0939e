/*
 * Forwards a click on one advertisement page of MyPagerAdapter to the adapter's HomeFragment,
 * passing that page's data item.
 */
package com.pelnodor.franchise.fragment

import android.view.View
import com.pelnodor.franchise.bean.AdvertiseDetialItem

/**
 * HomeFragment 中 MyPagerAdapter 广告页的点击监听器
 */
internal class PagerAdvertiseClickListener(val adapter: HomeFragment.MyPagerAdapter, val position: Int) : View.OnClickListener {
    override fun onClick(v: View) {
        // mDatas must be non-null at click time and hold an AdvertiseDetialItem at the position
        // captured when the listener was built.
        adapter.fragment.onAdvertiseClick(adapter.mDatas!!.get(position) as AdvertiseDetialItem)
    }
}
