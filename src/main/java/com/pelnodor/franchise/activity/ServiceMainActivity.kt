/*
 * Shows three order-list fragments in a swipeable pager with tabs, opening on the page given by
 * the "state" intent extra. The three fragments differ only in their "type" argument, and the
 * adapter pairs fragment i with tab title i by position. Each fragment gets a refresh listener
 * that reloads every attached fragment, so a refresh on one page also updates the other lists.
 * initFragment must run before the current page is set, because the pager only has pages once its
 * adapter is attached.
 */
package com.pelnodor.franchise.activity

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter

import com.pelnodor.franchise.R
import com.pelnodor.franchise.base.SuperBaseActivity
import com.pelnodor.franchise.fragment.ServiceOrderFragment
import com.pelnodor.franchise.utils.CommonUtil

import kotlinx.android.synthetic.main.activity_service_main.*

class ServiceMainActivity() : SuperBaseActivity() {

    // Starting page index taken from the intent; it falls back to 0, the first tab, when the extra
    // is missing.
    private var mState = 0

    private var mFragment0: ServiceOrderFragment? = null
    private var mFragment1: ServiceOrderFragment? = null
    private var mFragment2: ServiceOrderFragment? = null
    // Kept in tab order: the index in this list must match the index in mTabTiles, since the
    // adapter looks both up by the same position.
    private var mFragments = ArrayList<ServiceOrderFragment>()
    private var mPagerAdapter: MyPagerAdapter? = null
    private var mTabTiles = ArrayList<String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_service_main)
        mState = intent.getIntExtra("state", 0)
        initFragment()
        // Runs only after initFragment has attached the adapter, because before that the pager has
        // no pages to select.
        mViewPager.currentItem = mState
        initEvent()
    }

    private fun initFragment() {
        mTabTiles?.add("全部")
        mTabTiles?.add("处理中")
        mTabTiles?.add("已完成")

        mFragment0 = ServiceOrderFragment()
        mFragment0?.let {
            val bundle = Bundle()
            // The "type" value is the only difference between the three fragments, and "0", "1"
            // and "2" follow their position in the pager.
            bundle.putString("type", "0")
            it.arguments = bundle
            mFragments.add(it)
        }

        mFragment1 = ServiceOrderFragment()
        mFragment1?.let {
            val bundle = Bundle()
            bundle.putString("type", "1")
            it.arguments = bundle
            mFragments.add(it)
        }

        mFragment2 = ServiceOrderFragment()
        mFragment2?.let {
            val bundle = Bundle()
            bundle.putString("type", "2")
            it.arguments = bundle
            mFragments.add(it)
        }

        mPagerAdapter = MyPagerAdapter(supportFragmentManager, mFragments, mTabTiles)
        mViewPager.adapter = mPagerAdapter
        // The tab labels come from MyPagerAdapter.getPageTitle, so mTabTiles must already be
        // filled at this point.
        mTabLayout.setupWithViewPager(mViewPager) //TabLayout绑定ViewPager
        CommonUtil.fitTabsToText(mTabLayout, 10)
    }

    private fun initEvent() {
        mFragment0?.setRefreshListener(object : ServiceOrderFragment.RefreshListener{
            override fun onRefresh() {
                for (fragment in mFragments) {
                    // The isAdded check skips fragments that the pager has not yet created or
                    // attached, so only live pages reload.
                    if(fragment.isAdded()) fragment.loadData()
                }
            }
        })

        mFragment1?.setRefreshListener(object : ServiceOrderFragment.RefreshListener{
            override fun onRefresh() {
                for (fragment in mFragments) {
                    if(fragment.isAdded()) fragment.loadData()
                }
            }
        })

        mFragment2?.setRefreshListener(object : ServiceOrderFragment.RefreshListener{
            override fun onRefresh() {
                for (fragment in mFragments) {
                    if(fragment.isAdded()) fragment.loadData()
                }
            }
        })
    }

    inner class MyPagerAdapter(fm: FragmentManager, private val fragments: List<ServiceOrderFragment>?,
                               private val tabTiles: List<String>) : FragmentPagerAdapter(fm) {

        override fun getItem(position: Int): Fragment {
            // Returns one of the prebuilt instances, so the fragments that received refresh
            // listeners in initEvent are the same ones the pager displays.
            return fragments!!.get(position)
        }

        override fun getCount(): Int {
            return fragments?.size ?: 0
        }

        override fun getPageTitle(position: Int): CharSequence {
            return tabTiles.get(position)
        }
    }

}
