/*
 * Forwards a click on one advertisement page of MyPagerAdapter2 to the adapter's HomeFragment,
 * passing that page's data item.
 */
package com.pelnodor.franchise.fragment

import android.view.View
import com.pelnodor.franchise.bean.AdvertiseDetialItem

/**
 * HomeFragment 中 MyPagerAdapter2 广告页的点击监听器
 */
internal class PagerAdapter2AdvertiseClickListener(val adapter: HomeFragment.MyPagerAdapter2, val position: Int) : View.OnClickListener {
    override fun onClick(v: View) {
        // position is fixed when the listener is built, so mDatas must still be non-null and hold
        // an AdvertiseDetialItem at that index.
        adapter.fragment.onAdvertiseClick(adapter.mDatas!!.get(position) as AdvertiseDetialItem)
    }
}
