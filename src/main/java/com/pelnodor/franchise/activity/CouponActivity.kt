/*
 * Shows a coupon screen with three categories, each a ViewPager of three fragments tied to its own
 * TabLayout, with only one category container visible at a time. onCreate creates the handler and
 * HTTP helper, wires all nine fragments and three adapters, hooks up the category buttons, and
 * then requests the per-category totals. The POST callback stores the parsed CouponTotal in mTotal
 * and sends message 1 to MyHandler, which calls refreshTotal to add the counts to the three
 * category labels. mType records the selected category, so repeated taps on the same button do
 * nothing.
 */
package com.pelnodor.franchise.activity

import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter
import android.view.View

import com.pelnodor.franchise.R
import com.pelnodor.franchise.base.SuperBaseActivity
import com.pelnodor.franchise.bean.CouponTotal
import com.pelnodor.franchise.bean.Result
import com.pelnodor.franchise.fragment.CashCouponFragment
import com.pelnodor.franchise.fragment.CouponFragment
import com.pelnodor.franchise.fragment.ExpressCouponFragment
import com.pelnodor.franchise.utils.CommonUtil
import com.pelnodor.franchise.utils.JsonParser
import com.pelnodor.franchise.utils.OkHttpUtils
import com.pelnodor.franchise.utils.StringUtils

import kotlinx.android.synthetic.main.activity_coupon.*

import java.lang.ref.WeakReference

/**
 * @ Description: 优惠卷
 *
 */
class CouponActivity: SuperBaseActivity() {

    private val TAG = CouponActivity::class.java.simpleName

    /**
     * Created in onCreate before loadTotalData runs; while it is null, the callback's safe call
     * would drop the refresh message.
     */
    private var mHandler: MyHandler? = null

    /**
     * The title list and fragment list for the first pager are index-aligned: position i gets
     * title i and a fragment whose "type" argument is i.
     */
    private val mTabTiles = arrayListOf<String>()
    private val mFragments = arrayListOf<CouponFragment>()
    private var mFragment0: CouponFragment? = null
    private var mFragment1: CouponFragment? = null
    private var mFragment2: CouponFragment? = null
    private var mPagerAdapter: MyPagerAdapter? = null

    /**
     * Same three-slot layout as the first group, feeding mViewPager2 and mTabLayout2.
     */
    private val mTabTiles_2 = arrayListOf<String>()
    private val mFragments_2 = arrayListOf<ExpressCouponFragment>()
    private var mFragment0_2: ExpressCouponFragment? = null
    private var mFragment1_2: ExpressCouponFragment? = null
    private var mFragment2_2: ExpressCouponFragment? = null
    private var mPagerAdapter_2: MyPagerAdapter? = null

    /**
     * Same layout again, for mViewPager3 and mTabLayout3.
     */
    private val mTabTiles_3 = arrayListOf<String>()
    private val mFragments_3 = arrayListOf<CashCouponFragment>()
    private var mFragment0_3: CashCouponFragment? = null
    private var mFragment1_3: CashCouponFragment? = null
    private var mFragment2_3: CashCouponFragment? = null
    private var mPagerAdapter_3: MyPagerAdapter? = null

    /**
     * Starts at 1, so a first tap on tv_type1 returns early without restyling anything.
     */
    private var mType = 1 // 1:商品劵 2:包邮劵 3:现金劵

    private var mOkHttpUtils: OkHttpUtils? = null
    /**
     * Written by the HTTP callback and read by refreshTotal; stays null until a response with
     * errorCode 0 and non-null data arrives.
     */
    private var mTotal: CouponTotal? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_coupon)
        mHandler = MyHandler(this)
        mOkHttpUtils = OkHttpUtils()
        initFragment()
        initEvent()

        // Runs last, after mHandler exists, so a successful response can be forwarded to
        // refreshTotal.
        loadTotalData()
    }

    /**
     * 网络请求
     */
    private fun loadTotalData() {
        // Posts the user id to the coupon-count endpoint; a failure is ignored, so the labels keep
        // the text they already have.
        mOkHttpUtils?.OkHttpPost(getParams_2(), "https://mall.example/index.php/Api/user/get_coupon_number", object : OkHttpUtils.ResponseCallback {
            override fun onFail(errorStr: String?) {

            }
            override fun onResponse(responseStr: String?) {
                // The TypeToken subclass carries the full generic type Result<CouponTotal>, which
                // a plain class literal would lose to erasure.
                val result = JsonParser.jsonToList<Result<CouponTotal>>(responseStr, CouponTotalResultType().type)
                if (result == null) return
                // Only a zero errorCode with data counts as success; any other response, or a body
                // that parses to null, leaves mTotal as it was.
                if (result.errorCode == 0 && result.data != null) {
                    mTotal = result.data
                    // The label update goes through the handler so it runs on the handler's
                    // thread, here the main thread it was created on in onCreate.
                    mHandler?.sendEmptyMessage(1)
                }
            }
        })
    }

    private fun initFragment() {
        // Each category builds three fragments with "type" 0, 1 and 2, in the same order as these
        // titles.
        mTabTiles?.add("未使用")
        mTabTiles?.add("使用记录")
        mTabTiles?.add("已过期")
        mFragment0 = CouponFragment()
        mFragment0?.let {
            val bundle = Bundle()
            bundle.putInt("type", 0)
            it.arguments = bundle
            mFragments.add(it)
        }
        mFragment1 = CouponFragment()
        mFragment1?.let {
            val bundle = Bundle()
            bundle.putInt("type", 1)
            it.arguments = bundle
            mFragments.add(it)
        }
        mFragment2 = CouponFragment()
        mFragment2?.let {
            val bundle = Bundle()
            bundle.putInt("type", 2)
            it.arguments = bundle
            mFragments.add(it)
        }
        // Setting the adapter first lets setupWithViewPager create the tabs from its page titles
        // straight away.
        mPagerAdapter = MyPagerAdapter(supportFragmentManager, mFragments, mTabTiles)
        mViewPager.adapter = mPagerAdapter
        mTabLayout.setupWithViewPager(mViewPager)
        CommonUtil.fitTabsToText(mTabLayout, 10)

        mTabTiles_2?.add("未使用")
        mTabTiles_2?.add("使用记录")
        mTabTiles_2?.add("已过期")
        mFragment0_2 = ExpressCouponFragment()
        mFragment0_2?.let {
            val bundle = Bundle()
            bundle.putInt("type", 0)
            it.arguments = bundle
            mFragments_2.add(it)
        }
        mFragment1_2 = ExpressCouponFragment()
        mFragment1_2?.let {
            val bundle = Bundle()
            bundle.putInt("type", 1)
            it.arguments = bundle
            mFragments_2.add(it)
        }
        mFragment2_2 = ExpressCouponFragment()
        mFragment2_2?.let {
            val bundle = Bundle()
            bundle.putInt("type", 2)
            it.arguments = bundle
            mFragments_2.add(it)
        }
        mPagerAdapter_2 = MyPagerAdapter(supportFragmentManager, mFragments_2, mTabTiles_2)
        mViewPager2.adapter = mPagerAdapter_2
        mTabLayout2.setupWithViewPager(mViewPager2)
        CommonUtil.fitTabsToText(mTabLayout2, 10)

        mTabTiles_3?.add("未使用")
        mTabTiles_3?.add("使用记录")
        mTabTiles_3?.add("已过期")
        mFragment0_3 = CashCouponFragment()
        mFragment0_3?.let {
            val bundle = Bundle()
            bundle.putInt("type", 0)
            it.arguments = bundle
            mFragments_3.add(it)
        }
        mFragment1_3 = CashCouponFragment()
        mFragment1_3?.let {
            val bundle = Bundle()
            bundle.putInt("type", 1)
            it.arguments = bundle
            mFragments_3.add(it)
        }
        mFragment2_3 = CashCouponFragment()
        mFragment2_3?.let {
            val bundle = Bundle()
            bundle.putInt("type", 2)
            it.arguments = bundle
            mFragments_3.add(it)
        }
        mPagerAdapter_3 = MyPagerAdapter(supportFragmentManager, mFragments_3, mTabTiles_3)
        mViewPager3.adapter = mPagerAdapter_3
        mTabLayout3.setupWithViewPager(mViewPager3)
        CommonUtil.fitTabsToText(mTabLayout3, 10)
    }

    private fun initEvent() {
        // Each button returns early if its category is already selected; otherwise it updates
        // mType, resets all three buttons via normalUi, highlights itself and shows only its own
        // container.
        tv_type1.setOnClickListener {
            if (mType == 1) {
                return@setOnClickListener
            } else {
                mType = 1
            }
            normalUi()
            tv_type1.setTextColor(Color.parseColor("#ffffff"))
            tv_type1.setBackgroundResource(R.drawable.bg_coupon_type_select)
            view_type1.visibility = View.VISIBLE
            view_type2.visibility = View.GONE
            view_type3.visibility = View.GONE
        }
        tv_type2.setOnClickListener {
            if (mType == 2) {
                return@setOnClickListener
            } else {
                mType = 2
            }
            normalUi()
            tv_type2.setTextColor(Color.parseColor("#ffffff"))
            tv_type2.setBackgroundResource(R.drawable.bg_coupon_type_select)
            view_type1.visibility = View.GONE
            view_type2.visibility = View.VISIBLE
            view_type3.visibility = View.GONE
        }
        tv_type3.setOnClickListener {
            if (mType == 3) {
                return@setOnClickListener
            } else {
                mType = 3
            }
            normalUi()
            tv_type3.setTextColor(Color.parseColor("#ffffff"))
            tv_type3.setBackgroundResource(R.drawable.bg_coupon_type_select)
            view_type1.visibility = View.GONE
            view_type2.visibility = View.GONE
            view_type3.visibility = View.VISIBLE
        }
    }

    /**
     * Resets every button to the unselected text color and background, so the caller only has to
     * style the one being selected.
     */
    private fun normalUi() {
        tv_type1.setTextColor(Color.parseColor("#2f2f2f"))
        tv_type2.setTextColor(Color.parseColor("#2f2f2f"))
        tv_type3.setTextColor(Color.parseColor("#2f2f2f"))
        tv_type1.setBackgroundResource(R.drawable.bg_coupon_type_normal)
        tv_type2.setBackgroundResource(R.drawable.bg_coupon_type_normal)
        tv_type3.setBackgroundResource(R.drawable.bg_coupon_type_normal)
    }

    private fun refreshTotal() {
        // Does nothing while mTotal is null. Example: if Str2Num yields 3 for coupon_total, the
        // first label becomes 商品劵(3); a result of 0 or less shows the bare name.
        mTotal?.let {
            val t0 = StringUtils.Str2Num(it.coupon_total)
            tv_type1.text = "商品劵${if (t0 > 0) "(${t0})" else ""}"
            val t1 = StringUtils.Str2Num(it.express_total)
            tv_type2.text = "包邮劵${if (t1 > 0) "(${t1})" else ""}"
            val t2 = StringUtils.Str2Num(it.cash_total)
            tv_type3.text = "现金劵${if (t2 > 0) "(${t2})" else ""}"
        }
    }

    private fun getParams_2(): Map<String, String> {
        val params = HashMap<String, String>()
        // The only request parameter is the logged-in user's id.
        params["uid"] = mApplication.getLoginInfo().id
        return params
    }

    /**
     * Handler() without a looper binds to the creating thread's looper, and the WeakReference lets
     * a queued message run without keeping a finished activity alive.
     */
    private class MyHandler(activity: CouponActivity) : Handler() {
        internal var mActivity: WeakReference<CouponActivity>? = null
        init {
            mActivity = WeakReference(activity)
        }
        override fun handleMessage(msg: Message) {
            // If the activity has been collected, the message is dropped.
            if (mActivity == null || mActivity!!.get() == null) {
                return
            }
            when(msg.what) {
                // Message 1 is the only one handled; loadTotalData sends it after the totals load.
                1 -> {
                    mActivity?.get()?.refreshTotal()
                }
            }
        }
    }

    /**
     * Shared by all three pagers; tabTiles must be at least as long as fragments because
     * getPageTitle indexes it with the same positions.
     */
    inner class MyPagerAdapter(fm: FragmentManager, private val fragments: List<Fragment>?, private val tabTiles: List<String>) : FragmentPagerAdapter(fm) {
        override fun getItem(position: Int): Fragment {
            // With a null list getCount is 0, so this throw is reached only if a caller asks for a
            // page anyway.
            if (fragments == null) {
                throw NullPointerException()
            }
            return fragments[position]
        }

        override fun getCount(): Int {
            return fragments?.size ?: 0
        }

        override fun getPageTitle(position: Int): CharSequence {
            return tabTiles[position]
        }
    }
}
