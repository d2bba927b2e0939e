/*
 * Shows a brand screen: a four-column brand grid whose header holds a sliding banner pager and a
 * hot-brand list. onCreate builds the views in initView and then sends three POST requests. Their
 * callbacks fill the shared lists mDatas, mBannerDatas and mHotDatas, then send message codes to
 * MyHandler, which runs the matching load method on the main thread to update the views. Banner
 * data is padded at both ends so the pager can wrap. mBannerRunnable advances the pager every 5000
 * ms until onDestroy removes it.
 */
package com.pelnodor.franchise.activity

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.support.v4.view.PagerAdapter
import android.support.v4.view.ViewPager
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout

import com.bumptech.glide.Glide
import com.google.gson.reflect.TypeToken
import com.pelnodor.franchise.R
import com.pelnodor.franchise.adapter.BrandAdapter2
import com.pelnodor.franchise.adapter.HotBrandAdapter2
import com.pelnodor.franchise.base.SuperBaseActivity
import com.pelnodor.franchise.bean.BrandItem
import com.pelnodor.franchise.bean.Result
import com.pelnodor.franchise.bean.YigouBanner
import com.pelnodor.franchise.utils.CommonUtil
import com.pelnodor.franchise.utils.DensityUtil
import com.pelnodor.franchise.utils.JsonParser
import com.pelnodor.franchise.utils.LogUtils
import com.pelnodor.franchise.utils.OkHttpUtils
import com.pelnodor.franchise.view.MyGridLayoutManager
import com.pelnodor.franchise.view.RecyclerViewNoBugLinearLayoutManager
import com.pelnodor.franchise.widget.ViewPagerFixed
import kotlinx.android.synthetic.main.activity_brand.*

import java.lang.ref.WeakReference

class BrandActivity : SuperBaseActivity() {

    private val TAG = "BrandActivity"
    private var mOkHttpUtils: OkHttpUtils? = null
    private var mHandler: MyHandler? = null

    private var mViewPager: ViewPagerFixed? = null
    private var mBannerView: View? = null
    private var mDotContainer: LinearLayout? = null
    private var mHotRecyclerView: RecyclerView? = null
    private var mHotTitleView: View? = null
    private var mAdapter: BrandAdapter2? = null
    private var mHotAdapter: HotBrandAdapter2? = null
    private var mPagerAdapter: MyPagerAdapter? = null

    /**
     * Grid rows shown by mAdapter; cleared and refilled in the loadData callback, then drawn when
     * message 1 notifies the adapter.
     */
    private var mDatas = ArrayList<BrandItem>()
    private var mHotDatas = ArrayList<BrandItem>()
    /**
     * Pager position of the selected real banner. Position p maps to dot p - 1 because position 0
     * holds a copy of the last banner, so it starts at 1, the first real item.
     */
    private var mCurrentViewpagerIndex = 1
    /**
     * The same list object is given to MyPagerAdapter, so changes here change what the pager
     * counts and shows. After refreshBanner runs with n >= 2 items it holds n + 2 entries.
     */
    private var mBannerDatas = ArrayList<YigouBanner>()

    /**
     * Holds the activity through a WeakReference, so queued messages do not keep it alive; a
     * message that arrives after the activity is collected is dropped. Codes: 1 grid loaded, 2
     * grid failed with an error string in obj, 5 hot list loaded, 6 banner request finished,
     * whether it succeeded or not.
     */
    private class MyHandler(activity: BrandActivity) : Handler() {
        internal var mActivity: WeakReference<BrandActivity>? = WeakReference(activity)
        override fun handleMessage(msg: Message) {
            val activity = mActivity?.get() ?: return
            when (msg.what) {
                1 -> activity.loadSuccess()
                2 -> activity.loadFail(msg.obj as String)
                5 -> activity.loadHotSuccess()
                6 -> activity.loadBannerSuccess()
            }
        }
    }

    /**
     * Shows the hot section only when the list has items; initView starts both views as GONE.
     */
    private fun loadHotSuccess() {
        if (mHotDatas.size > 0) {
            mHotRecyclerView?.visibility = View.VISIBLE
            mHotTitleView?.visibility = View.VISIBLE
            mHotAdapter?.notifyDataSetChanged()
        } else {
            mHotRecyclerView?.visibility = View.GONE
            mHotTitleView?.visibility = View.GONE
        }
    }

    /**
     * Runs for both banner success and failure. An empty list hides the banner, and a non-empty
     * one goes to refreshBanner, which pads the list and restarts the cycle.
     */
    private fun loadBannerSuccess() {
        mHandler?.removeCallbacks(mBannerRunnable)  // 移除之前的轮播图循环
        if (mBannerDatas.size > 0) {
            mBannerView?.visibility = View.VISIBLE
            refreshBanner()
        } else {
            // 轮播图加载失败（图片地址为空）
            mBannerView?.visibility = View.GONE
        }
    }

    private fun refreshBanner() {
        if (mBannerDatas.size > 0) {
            mBannerView?.visibility = View.VISIBLE
            if (mBannerDatas.size >= 2) {
                // 多张轮播图
                mDotContainer?.visibility = View.VISIBLE

                //头尾添加，形成无限轮播图
                val first = mBannerDatas[0]
                // Example: banners A,B,C become C,A,B,C,A. Pager positions 1 to 3 are the real
                // items, and 0 and 4 are the wrap copies.
                val last = mBannerDatas[mBannerDatas.size - 1]
                mBannerDatas.add(first)
                mBannerDatas.add(0, last)

                mPagerAdapter?.notifyDataSetChanged()
                // Starts on position 1 without animation so that the first real banner shows
                // first.
                mViewPager?.setCurrentItem(1, false)
                mCurrentViewpagerIndex = 1

                mViewPager?.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
                    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                    }

                    // Positions 0 and size - 1 are the wrap copies, so they leave the dots alone.
                    // Once scrolling settles, onPageScrollStateChanged jumps to the matching real
                    // position, which selects a page again. The new dot widens to 14 dp and the
                    // old one shrinks back to 6 dp.
                    override fun onPageSelected(position: Int) {
                        if (position == 0 || position == mBannerDatas.size - 1)
                            return
                        val oldDot = mDotContainer?.getChildAt(mCurrentViewpagerIndex - 1)
                        val newDot = mDotContainer?.getChildAt(position - 1)

                        oldDot?.setBackgroundResource(R.drawable.bg_dot_normal)
                        val oldParams = oldDot?.layoutParams as LinearLayout.LayoutParams
                        oldParams.width = DensityUtil.dip2px(this@BrandActivity, 6.0f)

                        newDot?.setBackgroundResource(R.drawable.bg_dot_selected)
                        val newParams = newDot?.layoutParams as LinearLayout.LayoutParams
                        newParams.width = DensityUtil.dip2px(this@BrandActivity, 14.0f)

                        mCurrentViewpagerIndex = position
                    }

                    override fun onPageScrollStateChanged(state: Int) {
                        // State 0 is idle. Landing on the trailing copy jumps to position 1 and
                        // landing on the leading copy jumps to size - 2, both without animation,
                        // so the wrap is not seen. With C,A,B,C,A, index 4 goes to 1 (A) and index
                        // 0 goes to 3 (C).
                        if (state == 0) {
                            val index = mViewPager?.currentItem
                            val length = mBannerDatas.size - 1
                            if (index != null && index == length) {
                                mViewPager?.setCurrentItem(1, false)
                            }

                            if (index != null && index == 0) {
                                mViewPager?.setCurrentItem(mBannerDatas.size - 2, false)
                            }
                        }
                    }
                })

                // 启动循环Runnable
                mHandler?.postDelayed(mBannerRunnable, 5000)

                /*生成指示dot*/
                mDotContainer?.removeAllViews()
                // Makes one dot per real banner by skipping the two padded ends, so n banners give
                // n dots and pager position i uses dot i - 1. The first dot is selected (14 by 6
                // dp), the rest are 6 by 6 dp, and each has a 5 dp left margin.
                for (i in 0 until mBannerDatas.size) {
                    if (i == 0 || i == mBannerDatas.size - 1)
                        continue
                    val imgView = View(this)
                    val params: LinearLayout.LayoutParams
                    if (i == 1) {
                        imgView.setBackgroundResource(R.drawable.bg_dot_selected)
                        params = LinearLayout.LayoutParams(
                                DensityUtil.dip2px(this, 14.0f), DensityUtil.dip2px(this, 6.0f))
                    } else {
                        imgView.setBackgroundResource(R.drawable.bg_dot_normal)
                        params = LinearLayout.LayoutParams(
                                DensityUtil.dip2px(this, 6.0f), DensityUtil.dip2px(this, 6.0f))
                    }
                    params.leftMargin = DensityUtil.dip2px(this, 5.0f)
                    imgView.layoutParams = params
                    mDotContainer?.addView(imgView)
                }
            } else {
                // 只有一张轮播图
                mDotContainer?.visibility = View.GONE
                // A single banner gets no padding, no dots and no auto-scroll, so the pager shows
                // just that one page.
                mPagerAdapter?.notifyDataSetChanged()
            }
        } else {
            // 轮播图加载失败（图片地址为空）
            mBannerView?.visibility = View.GONE
        }
    }

    private fun loadSuccess() {
        mLoadingView.stopAnim()
        mLoadingView.visibility = View.GONE
        mAdapter?.notifyDataSetChanged()
    }

    /**
     * The error text comes from the OkHttpUtils onFail callback or from the unknown_error
     * resource. Only text that starts with the UnknownHostException class name counts as no
     * network. Anything else, including the unknown_error message, shows the timeout text and
     * icon.
     */
    private fun loadFail(errorStr: String) {
        mLoadingView.stopAnim()
        mLoadingView.visibility = View.GONE

        if (errorStr.startsWith("java.net.UnknownHostException")) {
            mErrorView.setErrorText(resources.getString(R.string.load_error_unknown_host))
            mErrorView.setErrorImg(R.drawable.icon_nonet)
        } else {
            mErrorView.setErrorText(resources.getString(R.string.load_error_timeout))
            mErrorView.setErrorImg(R.drawable.icon_outime)
        }

        mErrorView.visibility = View.VISIBLE
        mAdapter?.notifyDataSetChanged()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_brand)

        calculateViewHeight(mStatusView)

        mOkHttpUtils = OkHttpUtils()
        // The handler must exist before the requests start, because every callback posts its
        // result through it.
        mHandler = MyHandler(this)

        // initView runs before the loads because their results are shown through the adapters it
        // creates, and the banner callback notifies mPagerAdapter directly.
        initView()
        loadData()
        loadBanner()
        loadHotData()
    }

    override fun onDestroy() {
        // Removes the pending banner step so the self-reposting runnable stops with the activity.
        mHandler?.removeCallbacks(mBannerRunnable)
        super.onDestroy()
    }

    // 初始化View
    private fun initView() {
        // Inflated with no parent. This header, with the banner and hot list, is handed to
        // BrandAdapter2 together with the footer.
        val headerView = layoutInflater.inflate(R.layout.head_brand, null)
        headerView?.let {
            mViewPager = it.findViewById(R.id.viewpager)
            mBannerView = it.findViewById(R.id.banner_view)
            mDotContainer = it.findViewById(R.id.banner_dot_container)
            mHotRecyclerView = it.findViewById(R.id.hot_recycler_view)
            mHotTitleView = it.findViewById(R.id.hot_view)
        }
        mHotRecyclerView?.visibility = View.GONE
        mHotTitleView?.visibility = View.GONE
        val footerView = layoutInflater.inflate(R.layout.foot_brand, null)

        // The adapter wraps mBannerDatas itself, so the clear and addAll in the banner callback
        // change its count directly.
        mPagerAdapter = MyPagerAdapter(mBannerDatas)
        mViewPager?.adapter = mPagerAdapter

        // The brand grid has four columns.
        mRecyclerView.layoutManager = MyGridLayoutManager(this@BrandActivity, 4)
        mAdapter = BrandAdapter2(mDatas, this@BrandActivity)
        mAdapter?.setHeadView(headerView)
        mAdapter?.setFooterView(footerView)
        mRecyclerView.adapter = mAdapter

        mHotRecyclerView?.layoutManager = RecyclerViewNoBugLinearLayoutManager(this)
        mHotAdapter = HotBrandAdapter2(mHotDatas, this)
        mHotRecyclerView?.adapter = mHotAdapter
    }

    /**
     * Shows the loading view, then posts the user id. On success the grid list is replaced and
     * message 1 is sent. A failure, a non-zero errorCode or null data sends message 2 with an
     * error string.
     */
    private fun loadData() {
        mLoadingView.visibility = View.VISIBLE
        mLoadingView.startAnim()

        mOkHttpUtils?.OkHttpPost(getParams_2(), "https://api.example/index.php/Api/FranchiseGood/load_brand_list", object : OkHttpUtils.ResponseCallback {
            override fun onFail(errorStr: String?) {
                LogUtils.d(TAG, "data:" + errorStr)
                val msg = mHandler?.obtainMessage()
                msg?.what = 2
                msg?.obj = errorStr
                mHandler?.sendMessage(msg)
            }

            override fun onResponse(responseStr: String?) {
                LogUtils.d(TAG, "data:" + responseStr)
                val result: Result<List<BrandItem>>? = JsonParser.jsonToList(
                        responseStr,
                        object : TypeToken<Result<List<BrandItem>>>() {

                        }.type) as Result<List<BrandItem>>?
                val brandItems = result?.data
                if (result != null && result.errorCode == 0
                        && brandItems != null) {
                    mDatas.clear()
                    mDatas.addAll(brandItems)
                    mHandler?.sendEmptyMessage(1)
                } else {
                    val msg = mHandler?.obtainMessage()
                    msg?.what = 2
                    msg?.obj = resources.getString(R.string.unknown_error)
                    mHandler?.sendMessage(msg)
                }
            }
        })
    }

    fun getParams_2() :Map<String, String>{
        val params = HashMap<String, String>()
        // Sends the logged-in user's id as uid.
        params.put("uid", mApplication.getLoginInfo().id)
        return params
    }

    private fun loadBanner() {
        // Message 6 is sent on failure and on every response. A failed or rejected request keeps
        // the old list, and while that list is empty loadBannerSuccess hides the banner.
        mOkHttpUtils?.OkHttpPost(getBannerParams(), "https://api.example/index.php/Api/FranchiseHome/load_brand_banner", object : OkHttpUtils.ResponseCallback {
            override fun onFail(errorStr: String?) {
                LogUtils.d(TAG, "banner:" + errorStr)
                mHandler?.sendEmptyMessage(6)
            }

            override fun onResponse(responseStr: String?) {
                LogUtils.d(TAG, "banner:" + responseStr)
                val result: Result<List<YigouBanner>>? = JsonParser.jsonToList(responseStr,
                        object : TypeToken<Result<List<YigouBanner>>>() {}.type) as Result<List<YigouBanner>>?
                val banners = result?.data
                if (result != null && result.errorCode == 0
                        && banners != null) {
                    mBannerDatas.clear()
                    mBannerDatas.addAll(banners)
                    // the pager is told at once: a layout may come before message 6
                    mPagerAdapter?.notifyDataSetChanged()
                }
                mHandler?.sendEmptyMessage(6)
            }
        })
    }

    /**
     * The banner request carries no parameters.
     */
    private fun getBannerParams(): Map<String, String> {
        val params = HashMap<String, String>()
        return params
    }

    /**
     * A failure is only logged and sends no message, so the hot section stays hidden until a good
     * response arrives. A non-zero errorCode or null data also sends nothing.
     */
    private fun loadHotData() {
        mOkHttpUtils?.OkHttpPost(getHotParams(), "https://api.example/index.php/Api/FranchiseGood/load_hot_brand_list", object : OkHttpUtils.ResponseCallback {
            override fun onFail(errorStr: String?) {
                LogUtils.d(TAG, "hot:" + errorStr)
            }

            override fun onResponse(responseStr: String?) {
                LogUtils.d(TAG, "hot:" + responseStr)
                val result: Result<List<BrandItem>>? = JsonParser.jsonToList(
                        responseStr,
                        object : TypeToken<Result<List<BrandItem>>>() {

                        }.type) as Result<List<BrandItem>>?
                val brandItems = result?.data
                if (result != null && result.errorCode == 0
                        && brandItems != null) {
                    mHotDatas.clear()
                    mHotDatas.addAll(brandItems)
                    mHandler?.sendEmptyMessage(5)
                }
            }
        })
    }

    private fun getHotParams() :Map<String, String>{
        val params = HashMap<String, String>()
        params.put("uid", mApplication.getLoginInfo().id)
        return params
    }

    /**
     * Moves one page forward with animation and posts itself again after 5000 ms. With the padded
     * list of 5, position 3 moves to 4, the trailing copy, and the idle handler then jumps to 1.
     * The modulo keeps the index below the list size.
     */
    private var mBannerRunnable: Runnable = object : Runnable {
        override fun run() {
            mViewPager?.let { it.setCurrentItem((it.currentItem + 1) % mBannerDatas.size, true) }
            mHandler?.postDelayed(this, 5000)
        }
    }

    /**
     * Each page is a new ImageView added in instantiateItem and removed in destroyItem. The view
     * itself is the page key, hence the identity check in isViewFromObject.
     */
    inner class MyPagerAdapter(val mDatas: List<YigouBanner>?) : PagerAdapter() {
        override fun isViewFromObject(view: View, `object`: Any): Boolean {
            return view === `object`
        }

        override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
            container.removeView(`object` as View)
        }

        override fun getCount(): Int {
            return mDatas?.size ?: 0
        }

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val imageView = ImageView(this@BrandActivity)
            imageView.scaleType = ImageView.ScaleType.CENTER_CROP
            // The image load is skipped when the URL is empty or the activity is destroyed,
            // because Glide rejects loads for a destroyed activity.
            if (!TextUtils.isEmpty(mDatas!![position].image)
                    && !this@BrandActivity.isDestroyed) {
                // Requests the image at 360 by 200 dp, center-cropped into the page.
                Glide.with(this@BrandActivity)
                        .load(mDatas[position].image)
                        .override(DensityUtil.dip2px(this@BrandActivity, 360.0f), DensityUtil.dip2px(this@BrandActivity, 200.0f))
                        .into(imageView)
            }

            // Type "1" opens GoodDetailActivity with link as good_id, type "0" opens link in a web
            // view, and any other type does nothing. The padded copies read the same banner
            // objects, so they open the same target as the real banner they copy.
            imageView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    if (mDatas != null) {
                        val banner = mDatas.get(position)
                        if (banner != null) {
                            if (banner.type == "1") {
                                val intent = Intent(this@BrandActivity, GoodDetailActivity::class.java)
                                intent.putExtra("good_id", banner.link)
                                startActivity(intent)
                            } else if (banner.type == "0") {
                                // 网络链接
                                CommonUtil.navigateToWebView(this@BrandActivity, banner.link, true)
                            }
                        }
                    }
                }
            })

            container.addView(imageView)
            return imageView
        }
    }
}
