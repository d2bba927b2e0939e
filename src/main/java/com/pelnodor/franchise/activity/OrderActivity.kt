/*
 * Hosts five order-list tabs in a ViewPager, each an OrderFragment distinguished by a "type"
 * argument from "0" to "4". The starting tab comes from the "index" extra. After the activity is
 * recreated, fragments the FragmentManager has already restored are reused rather than duplicated.
 * The refresh listeners are attached after initFragment so they bind to the instances actually
 * shown. Any tab's refresh reloads every attached tab, and the first tab also posts a
 * FinanceMessage on EventBus.
 */
package com.pelnodor.franchise.activity

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter
import com.pelnodor.franchise.R
import com.pelnodor.franchise.base.SuperBaseActivity
import com.pelnodor.franchise.bean.FinanceMessage
import com.pelnodor.franchise.fragment.OrderFragment
import com.pelnodor.franchise.fragment.OrderFragment.RefreshListener
import com.pelnodor.franchise.utils.CommonUtil
import kotlinx.android.synthetic.main.activity_order.*
import org.greenrobot.eventbus.EventBus
import java.util.ArrayList

class OrderActivity : SuperBaseActivity() {

    /**
     * Fragments are kept in the same order as the titles in mTabTiles, so position n pairs
     * fragment n with title n.
     */
    private var mFragments = ArrayList<OrderFragment>()
    private var mTabTiles = ArrayList<String>()

    private var mIndex = 0

    private var mPagerAdapter: MyPagerAdapter? = null

    private var mFragment0: OrderFragment? = null
    private var mFragment1: OrderFragment? = null
    private var mFragment2: OrderFragment? = null
    private var mFragment3: OrderFragment? = null
    private var mFragment4: OrderFragment? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_order)

        calculateViewHeight(mStatusView)

        // ViewPager clamps this value to the range 0 to 4, so an out-of-range extra selects the
        // first or last tab.
        mIndex = intent.getIntExtra("index", 0)

        initFragment()

        initEvent()
    }

    private fun initFragment() {
        mTabTiles.add("全部")
        mTabTiles.add("待付款")
        mTabTiles.add("待发货")
        mTabTiles.add("待收货")
        mTabTiles.add("已完成")

        // Reusing a restored fragment keeps the listeners and arguments on the instance the pager
        // actually displays.
        mFragment0 = restoredFragment(0) ?: OrderFragment()
        val bundle0 = Bundle()
        bundle0.putString("type", "0")
        // Arguments can only be set on a fragment that is not yet attached. A restored fragment
        // keeps the arguments it was saved with.
        if (!mFragment0!!.isAdded) mFragment0!!.arguments = bundle0
        mFragments.add(mFragment0!!)

        mFragment1 = restoredFragment(1) ?: OrderFragment()
        val bundle1 = Bundle()
        bundle1.putString("type", "1")
        if (!mFragment1!!.isAdded) mFragment1!!.arguments = bundle1
        mFragments.add(mFragment1!!)

        mFragment2 = restoredFragment(2) ?: OrderFragment()
        val bundle2 = Bundle()
        bundle2.putString("type", "2")
        if (!mFragment2!!.isAdded) mFragment2!!.arguments = bundle2
        mFragments.add(mFragment2!!)

        mFragment3 = restoredFragment(3) ?: OrderFragment()
        val bundle3 = Bundle()
        bundle3.putString("type", "3")
        if (!mFragment3!!.isAdded) mFragment3!!.arguments = bundle3
        mFragments.add(mFragment3!!)

        mFragment4 = restoredFragment(4) ?: OrderFragment()
        val bundle4 = Bundle()
        bundle4.putString("type", "4")
        if (!mFragment4!!.isAdded) mFragment4!!.arguments = bundle4
        mFragments.add(mFragment4!!)

        mPagerAdapter = MyPagerAdapter(supportFragmentManager, mFragments, mTabTiles)
        mViewPager.adapter = mPagerAdapter
        mTabLayout.setupWithViewPager(mViewPager)
        CommonUtil.fitTabsToText(mTabLayout, 10)

        mViewPager.setCurrentItem(mIndex, false)
    }

    /**
     * FragmentPagerAdapter tags each fragment "android:switcher:<pager id>:<position>", so this
     * lookup finds a fragment the adapter created before recreation, or returns null on a fresh
     * start.
     */
    private fun restoredFragment(position: Int): OrderFragment? =
        supportFragmentManager.findFragmentByTag("android:switcher:" + mViewPager.id + ":" + position) as? OrderFragment

    private fun initEvent() {
        mFragment0?.setRefreshListener(object : RefreshListener {
            override fun onRefresh() {
                //通知刷新财务数据
                EventBus.getDefault().post(FinanceMessage())

                for (fragment in mFragments) {
                    // Fragments that are not attached are skipped, since loadData is only called
                    // on added fragments.
                    if (fragment.isAdded) {
                        fragment.loadData()
                    }
                }
            }
        })

        mFragment1?.setRefreshListener(object : RefreshListener {
            override fun onRefresh() {
                for (fragment in mFragments) {
                    if (fragment.isAdded) {
                        fragment.loadData()
                    }
                }
            }
        })

        mFragment2?.setRefreshListener(object : RefreshListener {
            override fun onRefresh() {
                for (fragment in mFragments) {
                    if (fragment.isAdded) {
                        fragment.loadData()
                    }
                }
            }
        })

        mFragment3?.setRefreshListener(object : RefreshListener {
            override fun onRefresh() {
                for (fragment in mFragments) {
                    if (fragment.isAdded) {
                        fragment.loadData()
                    }
                }
            }
        })

        mFragment4?.setRefreshListener(object : RefreshListener {
            override fun onRefresh() {
                for (fragment in mFragments) {
                    if (fragment.isAdded) {
                        fragment.loadData()
                    }
                }
            }
        })
    }

    internal inner class MyPagerAdapter(
        fm: FragmentManager,
        private val fragments: List<OrderFragment>?,
        private val tabTiles: List<String>
    ) :
        FragmentPagerAdapter(fm) {

        override fun getItem(position: Int): Fragment {
            // The adapter calls getItem only when no fragment with the position's tag exists yet,
            // and then returns the prebuilt instance at that index.
            return fragments!![position]
        }

        override fun getCount(): Int {
            // A null list gives zero pages.
            return fragments?.size ?: 0
        }

        override fun getPageTitle(position: Int): CharSequence {
            return tabTiles[position]
        }
    }
}
