/*
 * Shows a goods screen with an optional category tab bar, a looping image banner in the list
 * header and a three-column goods grid, all filled from three POST requests. onCreate starts only
 * the config request. Its reply sets the mode, and loadModeOver then starts the banner and goods
 * requests, so the tabs and the id sent with goods are settled first. Each network callback
 * reports back by sending a numbered message to MyHandler, which calls the matching UI method on
 * the thread that created it. The banner list is shared with MyPagerAdapter, and refreshBanner
 * pads it in place to make an endless loop.
 */
package com.pelnodor.franchise.activity

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.support.design.widget.TabLayout
import android.support.v4.view.PagerAdapter
import android.support.v4.view.ViewPager
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout

import com.bumptech.glide.Glide
import com.google.gson.reflect.TypeToken
import com.pelnodor.franchise.R
import com.pelnodor.franchise.adapter.EnjoymentGoodAdapter
import com.pelnodor.franchise.base.HeadAndFooterAdapter
import com.pelnodor.franchise.base.SuperBaseActivity
import com.pelnodor.franchise.bean.EnjoyType
import com.pelnodor.franchise.bean.GoodItem
import com.pelnodor.franchise.bean.Result
import com.pelnodor.franchise.bean.YigouBanner
import com.pelnodor.franchise.utils.CommonUtil
import com.pelnodor.franchise.utils.DensityUtil
import com.pelnodor.franchise.utils.JsonParser
import com.pelnodor.franchise.utils.LogUtils
import com.pelnodor.franchise.utils.OkHttpUtils
import com.pelnodor.franchise.view.ErrorView
import com.pelnodor.franchise.view.MyGridLayoutManager
import com.pelnodor.franchise.widget.ViewPagerFixed
import kotlinx.android.synthetic.main.activity_enjoy_main.*

import java.lang.ref.WeakReference
import java.util.ArrayList
import java.util.HashMap

/**
 * Keeps list, banner and tab state in fields so the handler-driven methods below can reach it
 * after each request returns.
 */
class EnjoyMainActivity : SuperBaseActivity() {

    private val TAG = "EnjoyMainActivity"

    private var mLayoutManager : GridLayoutManager? = null

    private var mAdapter : EnjoymentGoodAdapter? = null

    /**
     * The grid adapter gets this same list, so loadData refills it in place and a notify redraws
     * it.
     */
    private var mDatas = ArrayList<GoodItem>()

    private var mOkHttpUtils : OkHttpUtils? = null

    /**
     * Every request result reaches the UI through this handler, never directly from a callback.
     */
    private var mHandler : MyHandler? = null

    private var mHeadView : View? = null

    // 顶部轮播图相关
    private var mViewPager: ViewPagerFixed? = null

    private var mPagerAdapter: MyPagerAdapter? = null

    private var mBannerView: View? = null

    private var mDotContainer: LinearLayout? = null

    /**
     * Padded-list position of the page whose dot is highlighted; it starts at 1 because, once
     * padded, index 1 holds the first real banner.
     */
    private var mCurrentViewpagerIndex = 1

    /**
     * Same list object the pager adapter reads; with two or more banners refreshBanner wraps it as
     * last, originals..., first.
     */
    private var mBannerDatas = ArrayList<YigouBanner>()

    /**
     * 0 hides the tab bar and 1 shows one tab per type; loadConfig sets it before sending message
     * 4.
     */
    private var mMode : Int = 0

    private var mTypeDatas = ArrayList<EnjoyType>()

    /**
     * Screen y of the tab bar taken when tabs are first shown; the scroll listener measures
     * against it.
     */
    private var mOriginLocationy : Int = 0

    private var mAnchorView : View? = null

    /**
     * Type id sent as "id" with every request; it stays null, sent as an empty string, until mode
     * 1 picks the first type.
     */
    private var mId : String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_enjoy_main)
        calculateViewHeight(findViewById(R.id.mStatusView))
        mOkHttpUtils = OkHttpUtils()
        // Created on the main thread here, so the messages sent from network callbacks are handled
        // on it.
        mHandler = MyHandler(this)
        initView()
        initEvent()
        // Only the config request starts here; banner and goods follow after it answers, through
        // message 4.
        loadConfig()
    }

    override fun onDestroy() {
        super.onDestroy()
        mLoadingView.recyclerAnim()
        // Drops pending messages and the banner auto-scroll so neither runs against a finished
        // activity.
        mHandler?.removeCallbacksAndMessages(null)
    }

    private fun initEvent() {
        mBackView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                finish()
            }
        })

        mSearchView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val intent = Intent(this@EnjoyMainActivity, SearchActivity::class.java)
                startActivity(intent)
            }
        })

        mAroundView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val intent = Intent(this@EnjoyMainActivity, MapActivity::class.java)
                startActivity(intent)
            }
        })

        mMapImg.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val intent = Intent(this@EnjoyMainActivity, MapActivity::class.java)
                startActivity(intent)
            }
        })

        mErrorView.setOnReloadClickListener(object : ErrorView.OnReloadClickListener {
            override fun onReloadClick() {

            }
        })

        // Runs after initView, so mAdapter exists; the click position is used directly as an index
        // into mDatas.
        mAdapter?.setOnItemClickListener(object : HeadAndFooterAdapter.OnItemClickListener {
            override fun onItemClick(position: Int) {
                val intent = Intent(this@EnjoyMainActivity, EnjoyGoodDetailActivity::class.java)
                intent.putExtra("good_id", mDatas[position].goodId)
                startActivity(intent)
            }
        })

    }

    private fun initView() {
        // The header is inflated with no parent and handed to the adapter, so its banner, dot and
        // anchor views are found here by id.
        mHeadView = layoutInflater.inflate(R.layout.head_enjoyment, null)
        mHeadView?.let {
            mViewPager = it.findViewById(R.id.viewpager)
            mBannerView = it.findViewById(R.id.banner_view)
            mDotContainer = it.findViewById(R.id.banner_dot_container)
            mAnchorView = it.findViewById(R.id.anchor_view)
        }
        mPagerAdapter = MyPagerAdapter(mBannerDatas)
        mViewPager?.adapter = mPagerAdapter
        mLayoutManager = MyGridLayoutManager(this, 3)
        mRecyclerView.layoutManager = mLayoutManager
        mAdapter = EnjoymentGoodAdapter(mDatas, this)
        mAdapter?.setHeadView(mHeadView)
        mRecyclerView.adapter = mAdapter
    }

    /**
     * Goods for the current mId: success with errorCode 0 and data replaces mDatas and sends
     * message 1; a failure, or any other reply, sends message 2 with the text loadGoodFail
     * inspects.
     */
    private fun loadData() {
        mLoadingView.visibility = View.VISIBLE
        mLoadingView.startAnim()
        mOkHttpUtils?.OkHttpPost(params_2, "https://api.shop.example/index.php/Api/enjoy/load_recommend_good", object :OkHttpUtils.ResponseCallback {
            override fun onFail(errorStr: String?) {
                LogUtils.d(TAG, "data:" + errorStr)
                val message = mHandler?.obtainMessage()
                message?.let {
                    it.what = 2
                }
                message?.let {
                    it.obj = errorStr
                }
                mHandler?.sendMessage(message)
            }

            override fun onResponse(responseStr: String?) {
                LogUtils.d(TAG, "data:" + responseStr)
                val result = JsonParser.jsonToList<Result<List<GoodItem>>>(responseStr, object : TypeToken<Result<List<GoodItem>>>() {}.type)
                if(result != null && result.errorCode == 0 && result.data != null){
                    mDatas.clear()
                    mDatas.addAll(result.data!!)
                    mHandler?.let {
                        it.sendEmptyMessage(1)
                    }
                }else {
                    val message = mHandler?.obtainMessage()
                    message?.let {
                        it.what = 2
                    }
                    message?.let {
                        it.obj = resources.getString(R.string.unknown_error)
                    }
                    mHandler?.sendMessage(message)
                }
            }
        })
    }

    /**
     * Built fresh on each read, so each request sends the current login id and mId; either one
     * missing goes out as an empty string.
     */
    val params_2: Map<String, String>
        get() {
            var params : MutableMap<String, String> = HashMap<String, String>()
            var uid = mApplication?.loginInfo?.id ?:""
            params.put("uid", uid)
            params.put("id", mId?:"")
            return params
        }

    /**
     * Message 3 is sent whether the call fails or succeeds; the list is replaced only on errorCode
     * 0 with data, so otherwise the previous banners stay.
     */
    private fun loadBanner() {
        mOkHttpUtils?.OkHttpPost(params_2, "https://api.shop.example/index.php/Api/enjoy/load_banner", object :OkHttpUtils.ResponseCallback {
            override fun onFail(errorStr: String?) {
                LogUtils.d(TAG, "banner:" + errorStr)
                mHandler?.let {
                    it.sendEmptyMessage(3)
                }
            }

            override fun onResponse(responseStr: String?) {
                LogUtils.d(TAG, "banner:" + responseStr)
                val result = JsonParser.jsonToList<Result<List<YigouBanner>>>(responseStr, object : TypeToken<Result<List<YigouBanner>>>() {}.type)
                if(result != null && result.errorCode == 0 && result.data != null){
                    mBannerDatas.clear()
                    mBannerDatas.addAll(result.data!!)
                }
                mHandler?.let {
                    it.sendEmptyMessage(3)
                }
            }
        })
    }

    /**
     * Decides the mode before anything else loads; any failure falls back to mode 0 and still
     * sends message 4 so loading continues.
     */
    private fun loadConfig() {
        mOkHttpUtils?.OkHttpPost(params_2, "https://api.shop.example/index.php/Api/enjoy/get_enjoy_config", object :OkHttpUtils.ResponseCallback {
            override fun onFail(errorStr: String?) {
                LogUtils.d(TAG, "config:" + errorStr)
                mMode = 0
                mHandler?.let {
                    it.sendEmptyMessage(4)
                }
            }

            override fun onResponse(responseStr: String?) {
                LogUtils.d(TAG, "config:" + responseStr)
                val result = JsonParser.jsonToList<Result<List<EnjoyType>>>(responseStr, object : TypeToken<Result<List<EnjoyType>>>() {}.type)
                // Mode 1 needs errorCode 2 and at least two types; a single type or any other
                // reply keeps the tab bar hidden.
                if(result != null && result.errorCode == 2 && result.data != null && result.data!!.size > 1){
                    mTypeDatas.clear()
                    mTypeDatas.addAll(result.data!!)
                    mMode = 1
                }else {
                    mMode = 0
                }
                mHandler?.let {
                    it.sendEmptyMessage(4)
                }
            }
        })
    }

    /**
     * Runs once per config reply; it builds the tab bar and its scroll tracking only in mode 1,
     * then starts the banner and goods requests in both modes.
     */
    private fun loadModeOver() {
        if(mMode == 1){
            val locations = IntArray(2, { 0 })
            mTabLayout.getLocationOnScreen(locations)
            // Read before the tab bar is shown and before any scrolling, so it records the bar's
            // resting position.
            mOriginLocationy = locations[1]
            mTabLayout.visibility = View.VISIBLE
            mAnchorView?.let {
                it.visibility = View.VISIBLE
            }
            // Selects the first type so the first goods request below is made for it.
            mId = mTypeDatas[0].id
            CommonUtil.fitTabsToText(mTabLayout, 20)
            // Each tab's tag is its index in mTypeDatas, which onTabSelected reads back to find
            // the id.
            mTypeDatas.forEachIndexed { index, enjoyType ->
                mTabLayout.addTab(mTabLayout.newTab().setText(enjoyType.name).setTag(index))
            }
            mTabLayout?.let {
                it.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {

                    override fun onTabReselected(tab: TabLayout.Tab?) {

                    }

                    override fun onTabUnselected(tab: TabLayout.Tab?) {
                        val index = tab?.tag as Int
                    }

                    // Switching tabs reloads only the goods for that type's id; the banner is not
                    // requested again.
                    override fun onTabSelected(tab: TabLayout.Tab?) {
                        val index = tab?.tag as Int
                        mId = mTypeDatas[index].id
                        loadData()
                    }
                })
            }
            mRecyclerView?.let {
                it.addOnScrollListener(object : RecyclerView.OnScrollListener() {
                    override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                        super.onScrollStateChanged(recyclerView, newState)
                    }

                    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                        super.onScrolled(recyclerView, dx, dy)
                        val locations = IntArray(2, { 0 })
                        mAnchorView?.getLocationOnScreen(locations)
                        LogUtils.d(TAG, "locationy:" + locations[1])
                        // Keeps the bar aligned with the anchor while the anchor is lower than the
                        // bar's start, and pins it at the top otherwise: with origin 200 and
                        // anchor at 500 the bar's y becomes 300; once the anchor scrolls to 150
                        // the y is 0.
                        if(locations[1] > mOriginLocationy){
                            mTabLayout.y = (locations[1] - mOriginLocationy).toFloat()
                        }else {
                            mTabLayout.y = 0f
                        }
                    }
                })
            }
        }else {
            mAnchorView?.let {
                it.visibility = View.GONE
            }
            mTabLayout?.let {
                it.visibility = View.GONE
            }
        }
        // Started after the mode is settled, so params_2 already carries the chosen mId.
        loadBanner()
        loadData()
    }

    /**
     * Removes any pending auto-scroll first, so a reload does not leave a second timer running
     * next to the one refreshBanner posts.
     */
    private fun loadBannerSuccess() {
        mHandler?.let {
            it.removeCallbacks(mBannerRunnable)
        }
        if(mBannerDatas.size > 0){
            mBannerView?.let {
                it.visibility = View.VISIBLE
            }
            refreshBanner()
        }else {
            mBannerView?.let {
                it.visibility = View.GONE
            }
        }
    }

    private fun refreshBanner() {
        if(mBannerDatas.size > 0){
            mHeadView?.let {
                it.visibility = View.VISIBLE
            }
            mPagerAdapter?.notifyDataSetChanged()
            // Pads for looping: [A, B, C] becomes [C, A, B, C, A], size 5, and the pager starts on
            // index 1, the real A.
            if(mBannerDatas.size >= 2){
                mDotContainer?.let {
                    it.visibility = View.VISIBLE
                }

                var firstBanner = mBannerDatas[0]
                var lastBanner = mBannerDatas[mBannerDatas.size - 1]
                mBannerDatas.add(firstBanner)
                mBannerDatas.add(0, lastBanner)
                mPagerAdapter?.notifyDataSetChanged()
                mViewPager?.setCurrentItem(1, false)
                mCurrentViewpagerIndex = 1
                // Adds a listener on each call that has two or more banners, and each one reads
                // the shared mBannerDatas.
                mViewPager?.addOnPageChangeListener(object : ViewPager.OnPageChangeListener{
                    override fun onPageScrollStateChanged(state: Int) {
                        // State 0 is idle; after a swipe settles on a padding copy it jumps
                        // without animation, so with five pages landing on 4 goes to 1 and landing
                        // on 0 goes to 3.
                        if (state == 0) {
                            var current = mViewPager?.currentItem
                            if(current == mBannerDatas.size - 1){
                                mViewPager?.setCurrentItem(1, false)
                            }
                            if(current == 0){
                                mViewPager?.setCurrentItem(mBannerDatas.size - 2, false)
                            }
                        }
                    }

                    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                    }

                    override fun onPageSelected(position: Int) {
                        // Padding pages have no dot; the idle jump right after lands on the real
                        // page, which is handled then.
                        if (position == 0 || position == mBannerDatas.size - 1) {
                            return
                        }
                        // The dot for padded page p is child p-1 of the container, so the old
                        // index minus one finds the dot to shrink.
                        val oldDot = mDotContainer?.getChildAt(mCurrentViewpagerIndex - 1)
                        val currentDot = mDotContainer?.getChildAt(position - 1)
                        oldDot?.setBackgroundResource(R.drawable.bg_dot_normal)
                        (oldDot?.layoutParams as LinearLayout.LayoutParams).width = DensityUtil.dip2px(this@EnjoyMainActivity, 6f)
                        currentDot?.setBackgroundResource(R.drawable.bg_dot_selected)
                        (currentDot?.layoutParams as LinearLayout.LayoutParams).width = DensityUtil.dip2px(this@EnjoyMainActivity, 14f)
                        mCurrentViewpagerIndex = position
                    }
                })

                // Starts the five-second auto-scroll only when there is more than one banner to
                // cycle through.
                mHandler?.let {
                    it.postDelayed(mBannerRunnable, 5000)
                }
                mDotContainer?.let {
                    it.removeAllViews()
                }
                // One dot per real banner, skipping the two padding entries; the dot for index 1
                // starts selected and wide (14 dp against 6 dp) to match the starting page.
                for (i in 0 until mBannerDatas.size) {
                    if (i == 0 || i == mBannerDatas.size - 1) {
                        continue
                    }
                    val dotView = View(this)
                    val layoutParams = if (i == 1) {
                        dotView.setBackgroundResource(R.drawable.bg_dot_selected)
                        LinearLayout.LayoutParams(DensityUtil.dip2px(this, 14f), DensityUtil.dip2px(this, 6f))
                    } else {
                        dotView.setBackgroundResource(R.drawable.bg_dot_normal)
                        LinearLayout.LayoutParams(DensityUtil.dip2px(this, 6f), DensityUtil.dip2px(this, 6f))
                    }
                    layoutParams.leftMargin = DensityUtil.dip2px(this, 5f)
                    dotView.layoutParams = layoutParams
                    mDotContainer?.let {
                        it.addView(dotView)
                    }
                }
            }else {
                // A single banner is shown unpadded at index 0 with no dots and no auto-scroll.
                mViewPager?.setCurrentItem(0)
                mDotContainer?.let {
                    it.visibility = View.GONE
                }
                mPagerAdapter?.notifyDataSetChanged()
            }
        }else {
            mHeadView?.let {
                it.visibility = View.GONE
            }
        }
    }

    /**
     * Moves one page every five seconds and re-posts itself; the modulo keeps the index inside the
     * padded list, and reaching the last copy lets the idle jump return to index 1.
     */
    private val mBannerRunnable = object : Runnable {
        override fun run() {
            //设置当前项
            mViewPager?.let {
                it.setCurrentItem((it.getCurrentItem() + 1) % mBannerDatas.size, true)
            }
            mHandler?.let {
                it.postDelayed(this, 5000)
            }
        }
    }

    /**
     * Reads the same list the activity pads, so notifyDataSetChanged after padding is enough to
     * show the copies.
     */
    inner class MyPagerAdapter(val mDatas : List<YigouBanner>?) : PagerAdapter() {
        override fun getCount(): Int {
            // A null list counts as zero pages.
            return mDatas?.let { it.size } ?:0
        }

        override fun isViewFromObject(view: View, `object`: Any): Boolean {
            // Each page's key object is the ImageView itself, which destroyItem removes from the
            // container.
            return view == `object`
        }

        override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
            container.removeView(`object` as View)
        }

        /**
         * Each page is a fresh center-cropped ImageView; Glide loads it at 360 by 150 dp only when
         * the url is non-empty and the activity is not destroyed.
         */
        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val imageView = ImageView(this@EnjoyMainActivity)
            imageView.scaleType = ImageView.ScaleType.CENTER_CROP
            mDatas!![position].image?.let {
                if (!TextUtils.isEmpty(it) && !this@EnjoyMainActivity.isDestroyed()) {
                    Glide.with(this@EnjoyMainActivity).load(it)
                            .override(DensityUtil.dip2px(this@EnjoyMainActivity, 360f),DensityUtil.dip2px(this@EnjoyMainActivity, 150f))
                            .into(imageView)
                }
            }
            imageView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    // Type "1" treats link as a goods id for the detail screen; any other type
                    // opens link as a url in the web screen.
                    if(mDatas!![position].type.equals("1")){
                        var intent = Intent(this@EnjoyMainActivity, GoodDetailActivity::class.java)
                        intent.putExtra("good_id", mDatas!![position].link)
                        startActivity(intent)
                    }else {
                        var intent = Intent(this@EnjoyMainActivity, WebActivity::class.java)
                        intent.putExtra("url", mDatas!![position].link)
                        startActivity(intent)
                    }
                }

            })
            container.addView(imageView)
            return imageView
        }

    }

    /**
     * Holds the activity only weakly, so a message still queued does not keep a closed activity in
     * memory.
     */
    private class MyHandler(activity: EnjoyMainActivity) : Handler() {
        internal var mActivity: WeakReference<EnjoyMainActivity>? = WeakReference<EnjoyMainActivity>(activity)

        override fun handleMessage(msg: Message) {
            // Drops the message once the activity has been collected.
            if (mActivity == null || mActivity?.get() == null) {
                return
            }
            // 1 goods loaded, 2 goods failed with the error text in obj, 3 banner request
            // finished, 4 config request finished.
            when (msg.what) {
                1 -> {
                    mActivity?.get()?.loadGoodSuccess()
                }
                2 -> {
                    mActivity?.get()?.loadGoodFail(msg.obj as String)
                }
                3 -> {
                    mActivity?.get()?.loadBannerSuccess()
                }
                4 -> {
                    mActivity?.get()?.loadModeOver()
                }
            }
        }
    }

    /**
     * The grid is notified on success, so the refilled mDatas is drawn.
     */
    private fun loadGoodSuccess() {
        mLoadingView.stopAnim()
        mLoadingView?.let {
            it.visibility = View.GONE
        }
        mErrorView.visibility = View.GONE
        mAdapter?.notifyDataSetChanged()
    }

    /**
     * The grid is notified here as well, so it redraws after a failed load.
     */
    private fun loadGoodFail(errorStr: String) {
        mLoadingView.stopAnim()
        mLoadingView?.let {
            it.visibility = View.GONE
        }
        // Failure texts starting with this exception name get the no-network text and icon; every
        // other failure shows the unknown-error text with the timeout icon.
        if(errorStr.startsWith("java.net.UnknownHostException")){
            mErrorView.setErrorText(resources.getString(R.string.load_error_unknown_host))
            mErrorView.setErrorImg(R.drawable.icon_nonet)
        }else{
            mErrorView.setErrorText(resources.getString(R.string.unknown_error))
            mErrorView.setErrorImg(R.drawable.icon_outime)
        }
        mErrorView.visibility = View.VISIBLE
        mAdapter?.notifyDataSetChanged()
    }
}
