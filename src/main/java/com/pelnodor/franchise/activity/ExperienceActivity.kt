/*
 * Builds a shop screen from five server requests: a looping top ad banner, category tabs with
 * sub-category chips, a recommended-goods row, a two-page brand carousel, and a paged grid of
 * goods. Each request starts from onCreate, or later from tab, chip and scroll events, and fills
 * one of the list fields. It then sends a numbered message to MyHandler, whose handleMessage runs
 * the matching UI method on the looper of the thread that created it (the one running onCreate).
 * Category and chip indices plus mCurrentPage form the goods query, so a new tab or chip resets
 * them before loadData runs. The two banner runnables re-post themselves through mHandler until
 * onDestroy clears and nulls it.
 */
package com.pelnodor.franchise.activity

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.support.design.widget.TabLayout
import android.support.v4.view.PagerAdapter
import android.support.v4.view.ViewPager
import android.support.v7.widget.RecyclerView
import android.text.Spannable
import android.text.SpannableString
import android.text.TextUtils
import android.text.style.RelativeSizeSpan
import android.util.DisplayMetrics
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.bumptech.glide.Glide
import com.google.gson.reflect.TypeToken
import com.pelnodor.franchise.EndLessOnScrollListener
import com.pelnodor.franchise.R
import com.pelnodor.franchise.adapter.ExperienceGoodAdapter
import com.pelnodor.franchise.base.LoadingMoreAdapter
import com.pelnodor.franchise.base.SuperBaseActivity
import com.pelnodor.franchise.bean.AdvertiseDetialItem
import com.pelnodor.franchise.bean.AdvertiseItem
import com.pelnodor.franchise.bean.BrandItem
import com.pelnodor.franchise.bean.Category2
import com.pelnodor.franchise.bean.GoodItem
import com.pelnodor.franchise.bean.Result
import com.pelnodor.franchise.decoration.DividerItemDecoration
import com.pelnodor.franchise.utils.CommonUtil
import com.pelnodor.franchise.utils.DensityUtil
import com.pelnodor.franchise.utils.JsonParser
import com.pelnodor.franchise.utils.LogUtils
import com.pelnodor.franchise.utils.OkHttpUtils
import com.pelnodor.franchise.view.ErrorView
import com.pelnodor.franchise.view.LoadingView
import com.pelnodor.franchise.view.MyGridLayoutManager
import com.pelnodor.franchise.widget.ViewPagerFixed

import java.lang.ref.WeakReference

class ExperienceActivity : SuperBaseActivity() {
    private val TAG = "ExperienceActivity"
    /**
     * Page size sent as "limit" in every goods request; a response with fewer items than this is
     * taken to mean the list has ended.
     */
    private val PAGE_COUNT = 15

    /**
     * Position of the selected chip within the current tab's item1 list; together with
     * mCategory1Index it picks the class_id sent by getParams_2.
     */
    internal var mCategory2Index: Int = 0
    /**
     * Index into mCategoryData of the selected top tab; it matches the integer tag given to each
     * tab in loadCategorySuccess.
     */
    private var mCategory1Index: Int = 0
    /**
     * Gates onLoadMore in the scroll listener; each goods response sets it, and any failure or
     * short page sets it to false.
     */
    private var mHasMoreData: Boolean = true
    private var mScrollListener: EndLessOnScrollListener? = null
    private var mAdapter: ExperienceGoodAdapter? = null
    private var mLayoutManager: MyGridLayoutManager? = null
    private var mDatas: ArrayList<GoodItem> = ArrayList()
    /**
     * One-based page number sent with each goods request; tab and chip changes reset it to 1, and
     * onLoadMore increments it before loadMoreData.
     */
    internal var mCurrentPage: Int = 1
    private var mRecommendContainer: LinearLayout? = null
    private var mRecommendView: View? = null
    private var mTopAdvertiseView: View? = null
    private var mOkHttpUtils: OkHttpUtils? = null
    private var mAdViewpager: ViewPagerFixed? = null
    private var mDotContainer: LinearLayout? = null
    /**
     * Index, in the padded mTopAdDatas list, of the page whose dot is highlighted; it starts at 1
     * because the first real ad sits after the leading copy.
     */
    private var mCurrentViewpagerIndex = 1
    private var mViewPager2: ViewPager? = null
    /**
     * Top banner ads, padded by loadBanner to last, real items..., first when there are two or
     * more, so the pager can wrap without a visible jump.
     */
    private val mTopAdDatas = ArrayList<AdvertiseDetialItem>()
    private val mMiddleAdDatas = ArrayList<AdvertiseDetialItem>()
    /**
     * Selected page of the brand carousel, used to clear the old indicator dot before highlighting
     * the new one.
     */
    private var mCurrentBannerIndex: Int = 0
    private var mCurrentViewpagerIndex2: Int = 1
    private var mPagerAdapter: MyPagerAdapter? = null
    private var mPagerAdapter2: MyPagerAdapter2? = null
    /**
     * Created in onCreate and set to null in onDestroy; the runnables check for null before
     * re-posting, so the banner timers stop once it is gone.
     */
    private var mHandler: MyHandler? = null
    private var mCategoryData: ArrayList<Category2> = ArrayList()
    private var mRecommendDatas: ArrayList<GoodItem> = ArrayList()
    /**
     * Filled by loadBrandData with exactly seven brands, or left as it was; MyPagerAdapter3 reads
     * indices 0 to 6 directly.
     */
    internal var mBrandDatas: ArrayList<BrandItem> = ArrayList()

    /**
     * Holds the activity only through a WeakReference, so queued messages and delayed runnables do
     * not keep a finished activity alive; messages are ignored once it has been collected.
     */
    private class MyHandler(activity: ExperienceActivity) : Handler() {
        internal var mActivity: WeakReference<ExperienceActivity>? = null

        init {
            mActivity = WeakReference(activity)
        }

        override fun handleMessage(msg: Message) {
            // Skips every message after the activity has been collected, so late network results
            // do not touch a dead screen.
            if (mActivity?.get() != null) {
                when (msg.what) {
                    1 -> mActivity?.get()?.loadSuccess()
                    // Message 2 must carry the error text in obj; both senders in loadData put a
                    // String there, which loadFail then matches by prefix.
                    2 -> mActivity?.get()?.loadFail(msg.obj as String)
                    4 -> mActivity?.get()?.loadBannerSuccess()
                    5 -> mActivity?.get()?.loadCategorySuccess()
                    6 -> mActivity?.get()?.loadRecommendSuccess()
                    7 -> mActivity?.get()?.loadBrandSuccess()
                }
            }
        }
    }

    /**
     * Runs only after loadBrandData has stored seven brands; it shows the brand section, attaches
     * the fixed two-page MyPagerAdapter3 and builds one indicator dot per page.
     */
    private fun loadBrandSuccess() {
        findViewById<LinearLayout>(R.id.mBrandView).visibility = View.VISIBLE
        val adapter = MyPagerAdapter3()
        val viewpager = findViewById<ViewPagerFixed>(R.id.mBrandViewPager)
        viewpager.adapter = adapter

        val indicatoContainer = findViewById<LinearLayout>(R.id.mBrandBannerIndicator)
        indicatoContainer.removeAllViews()
        // Exactly two dots, matching MyPagerAdapter3.getCount; the first starts highlighted and
        // the second has no background until its page is selected.
        for (i in 0..1) {
            val dot = View(this)
            if (i == 0) {
                dot.setBackgroundResource(R.drawable.bg_dot_selected2)
                dot.layoutParams = LinearLayout.LayoutParams(DensityUtil.dip2px(this, 15f), DensityUtil.dip2px(this, 3f))
            } else {
                dot.background = null
                dot.layoutParams = LinearLayout.LayoutParams(DensityUtil.dip2px(this, 15f), DensityUtil.dip2px(this, 3f))
            }

            findViewById<LinearLayout>(R.id.mBrandBannerIndicator)?.addView(dot)
        }
        findViewById<ViewPagerFixed>(R.id.mBrandViewPager).addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {

            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

            }

            // Clears the dot at the previous index and highlights the one at the new index; with
            // two pages, moving from 0 to 1 swaps the two dots.
            override fun onPageSelected(position: Int) {
                findViewById<LinearLayout>(R.id.mBrandBannerIndicator)?.run {
                    getChildAt(mCurrentBannerIndex)?.background = null
                    getChildAt(position)?.setBackgroundResource(R.drawable.bg_dot_selected2)
                }
                mCurrentBannerIndex = position
            }
        })
    }

    /**
     * Rebuilds the horizontal recommendation row from mRecommendDatas, one 110dp-wide card per
     * good with equal left margins, or hides the section when the list is empty.
     */
    private fun loadRecommendSuccess() {
        if (mRecommendDatas.size > 0) {
            mRecommendView?.visibility = View.VISIBLE

            mRecommendContainer?.removeAllViews()
            var marginDistance: Int

            val dm = DisplayMetrics()
            windowManager.defaultDisplay.getMetrics(dm)
            val screenWidth: Int = dm.widthPixels
            // Splits the width left after three 110dp cards into four equal gaps; if the screen is
            // 1080px and dip2px gives 330 for 110dp, the margin is (1080 - 990) / 4 = 22px.
            marginDistance = (screenWidth - DensityUtil.dip2px(this, 110f) * 3) / 4

            val is_business = mApplication.financeData.is_business
            for (recommend in mRecommendDatas) {
                val view = layoutInflater.inflate(R.layout.item_experience_recommend, null)
                val imgView = view.findViewById<ImageView>(R.id.good_img)
                val nameTv = view.findViewById<TextView>(R.id.good_name)
                val priceTv = view.findViewById<TextView>(R.id.price_tv)
                val viewCannotBuy = view.findViewById<View>(R.id.mViewCannotBuy)
                val tvUnit = view.findViewById<TextView>(R.id.tv_unit)
                val imgActive = view.findViewById<ImageView>(R.id.img_active)
                viewCannotBuy.visibility = View.GONE
                priceTv.visibility = View.VISIBLE

                // Points-priced goods show points and unit; the span starts at the points label
                // found by indexOf, so the label and unit are drawn at 60% size while the number
                // keeps full size.
                if (recommend.is_integral == "1") {
                    val ssb = SpannableString("${recommend.integral}积分/${recommend.unit}")
                    ssb.setSpan(RelativeSizeSpan(0.6f), ssb.indexOf("积分"), ssb.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
                    priceTv.text = ssb
                } else {
                    // For "¥12.5/kg" the first span shrinks only the currency sign (0 to 1) and
                    // the second shrinks "/kg" from the slash index 5 to the end, leaving "12.5"
                    // at full size.
                    val ssb = SpannableString("¥${recommend.salePrice}/${recommend.unit}")
                    ssb.setSpan(RelativeSizeSpan(0.6f), 0, 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
                    ssb.setSpan(RelativeSizeSpan(0.6f), ssb.indexOf("/"), ssb.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
                    priceTv.text = ssb
                }
                val dimens = DensityUtil.dip2px(this@ExperienceActivity, 110f)
                if (!TextUtils.isEmpty(recommend.cover)) {
                    Glide.with(this@ExperienceActivity)
                            .load(recommend.cover)
                            .override(dimens, dimens)
                            .into(imgView)
                }
                if (TextUtils.isEmpty(recommend.activity_icon)) {
                    imgActive.visibility = View.GONE
                } else {
                    imgActive.visibility = View.VISIBLE
                    Glide.with(this).load(recommend.activity_icon).into(imgActive)
                }

                nameTv.text = recommend.name
                // Ids are copied into locals so each card's click listener opens the detail screen
                // for its own good, passing them as "good_id" and "attr_id".
                val goodId = recommend.goodId
                val goodAttrId = recommend.good_attr_id
                view.setOnClickListener {
                    val intent = Intent(this, GoodDetailActivity::class.java)
                    intent.putExtra("good_id", goodId)
                    intent.putExtra("attr_id", goodAttrId)
                    startActivity(intent)
                }

                val params = LinearLayout.LayoutParams(DensityUtil.dip2px(this, 110f), ViewGroup.LayoutParams.WRAP_CONTENT)
                params.leftMargin = marginDistance
                mRecommendContainer?.addView(view, params)
            }
        } else {
            mRecommendView?.visibility = View.GONE
        }
    }

    /**
     * Adds one tab per category, each tagged with its list index, then either shows the empty
     * layout or builds the chips for tab 0 and starts the first goods load, and finally listens
     * for tab changes.
     */
    private fun loadCategorySuccess() {
        for ((i, category) in mCategoryData.withIndex()) {
            val tabCustomView = layoutInflater.inflate(R.layout.item_tablayout, null)
            val tv = tabCustomView.findViewById<TextView>(R.id.tv_tab)
            tv.text = category.name
            val paint = tv.paint
            // Only the first tab starts bold, since TabLayout selects the first tab added; later
            // selections move the bold through the listener below.
            paint.isFakeBoldText = i == 0
            findViewById<TabLayout>(R.id.mTabLayout).addTab(findViewById<TabLayout>(R.id.mTabLayout).newTab().setCustomView(tabCustomView).setTag(i))
        }
        // Called once all tabs are present so the sizing covers every tab.
        CommonUtil.fitTabsToText(findViewById(R.id.mTabLayout), 30)
        mCategory1Index = 0
        // An empty category list shows the empty layout. Otherwise the first tab's inner
        // categories and first page load right away.
        if (mCategoryData.isEmpty()) {
            mHasMoreData = false
            loadSuccess()
            return
        }
        val category = mCategoryData[0]
        createInnerCategory(category)

        // Registered after the first createInnerCategory call, so adding the initial tabs does not
        // trigger a second load for tab 0.
        findViewById<TabLayout>(R.id.mTabLayout).addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab?) {
                // The tag is the category index set when the tab was added; reselecting the
                // current tab does nothing because of the comparison below.
                val tag = tab?.tag as Int
                if (mCategory1Index != tag) {
                    val tv = tab?.customView?.findViewById<TextView>(R.id.tv_tab)
                    tv?.paint?.isFakeBoldText = true
                    mCurrentPage = 1
                    mCategory1Index = tag
                    val category = mCategoryData[tag]
                    createInnerCategory(category)
                }
            }

            // Removes the bold from the tab being left, pairing with the bold set in
            // onTabSelected.
            override fun onTabUnselected(tab: TabLayout.Tab?) {
                val tv = tab?.customView?.findViewById<TextView>(R.id.tv_tab)
                tv?.paint?.isFakeBoldText = false
            }

            override fun onTabReselected(tab: TabLayout.Tab?) {

            }
        })
    }

    /**
     * Replaces the chip row with one TextView per item1 entry of the given category, selects chip
     * 0, and loads its first page; with no items it clears the grid and shows the empty layout
     * instead.
     */
    private fun createInnerCategory(category: Category2) {
        val items = category.item1
        findViewById<LinearLayout>(R.id.mInnerCategoryContainer).removeAllViews()
        // Chip 0 is selected for every new category, so getParams_2 reads item1[0] of the new tab
        // until the user picks another chip.
        mCategory2Index = 0
        for ((j, item) in items.withIndex()) {
            val tv = TextView(this)
            val params = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, DensityUtil.dip2px(this, 24f))
            params.leftMargin = DensityUtil.dip2px(this, 15f)
            tv.text = item.name
            tv.textSize = 12f
            tv.layoutParams = params
            tv.gravity = Gravity.CENTER
            val padding = DensityUtil.dip2px(this, 12f)
            tv.setPadding(padding, 0, padding, 0)
            if (j == 0) {
                tv.setTextColor(Color.parseColor("#982925"))
                tv.setBackgroundResource(R.drawable.bg_category_select)
            } else {
                tv.setTextColor(Color.parseColor("#666666"))
                tv.setBackgroundResource(0)
            }
            // Each listener captures its own index j; a click on another chip restores the old
            // chip's grey style, applies the selected style to chip j, resets to page 1 and
            // reloads.
            tv.setOnClickListener {
                if (mCategory2Index != j) {
                    val container = findViewById<LinearLayout>(R.id.mInnerCategoryContainer)
                    val oldTv = container.getChildAt(mCategory2Index) as TextView?
                    oldTv?.setTextColor(Color.parseColor("#666666"))
                    oldTv?.setBackgroundResource(0)
                    val newTv = container.getChildAt(j) as TextView?
                    newTv?.setTextColor(Color.parseColor("#982925"))
                    newTv?.setBackgroundResource(R.drawable.bg_category_select)
                    mCategory2Index = j
                    mCurrentPage = 1
                    loadData()
                }
            }
            findViewById<LinearLayout>(R.id.mInnerCategoryContainer).addView(tv)
        }
        // Loading only when there is at least one chip keeps getParams_2 from indexing an empty
        // item1 list.
        if (items.isNotEmpty()) {
            loadData()
        } else {
            // Clears the grid before loadSuccess so it finds zero items and shows the no-result
            // layout in place of goods from the previous tab.
            mHasMoreData = false
            mDatas.clear()
            mAdapter?.setLoadingState(LoadingMoreAdapter.LOADING_INIT)
            loadSuccess()
        }
    }

    /**
     * Shows the top banner from mTopAdDatas: with two or more real ads the padded list is paged
     * with dots, looping and a 5-second auto-advance; with one ad it is shown alone without dots;
     * with none the banner view is hidden.
     */
    private fun loadBannerSuccess() {
        if (mTopAdDatas.size > 0) {
            mTopAdvertiseView?.visibility = View.VISIBLE
            // Two or more here means loadBanner has already padded the list, so for ads A, B, C it
            // holds C, A, B, C, A.
            if (mTopAdDatas.size >= 2) {
                mDotContainer?.visibility = View.VISIBLE
                mPagerAdapter = MyPagerAdapter(mTopAdDatas)
                mAdViewpager?.adapter = mPagerAdapter
                // Starts on the first real ad rather than the leading copy of the last one,
                // without animation.
                mAdViewpager?.setCurrentItem(1, false)
                mCurrentViewpagerIndex = 1
                mAdViewpager?.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
                    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

                    }

                    // Padding positions 0 and size-1 are skipped because they are replaced at once
                    // when scrolling stops; real position p maps to dot p-1, so with size 5,
                    // positions 1 to 3 map to dots 0 to 2.
                    override fun onPageSelected(position: Int) {
                        if (position != 0 && position != mTopAdDatas.size - 1) {
                            val oldDot = mDotContainer?.getChildAt(mCurrentViewpagerIndex - 1)
                            val currentDot = mDotContainer?.getChildAt(position - 1)

                            oldDot?.setBackgroundResource(R.drawable.bg_dot_normal)
                            (oldDot?.layoutParams as LinearLayout.LayoutParams).width = DensityUtil.dip2px(this@ExperienceActivity, 6f)

                            currentDot?.setBackgroundResource(R.drawable.bg_dot_selected)
                            (currentDot?.layoutParams as LinearLayout.LayoutParams).width = DensityUtil.dip2px(this@ExperienceActivity, 14f)
                            mCurrentViewpagerIndex = position
                        }

                    }

                    // On reaching a padding page the pager jumps without animation to the real
                    // page it copies; with size 5, position 4 (copy of A) jumps to 1 and position
                    // 0 (copy of C) jumps to 3.
                    override fun onPageScrollStateChanged(state: Int) {
                        if (state == ViewPager.SCROLL_STATE_IDLE) {
                            val currentItem = mAdViewpager?.currentItem
                            if (currentItem != null && currentItem == mTopAdDatas.size - 1) {
                                mAdViewpager?.setCurrentItem(1, false)
                            }
                            if (currentItem != null && currentItem == 0) {
                                mAdViewpager?.setCurrentItem(mTopAdDatas.size - 2, false)
                            }
                        }
                    }
                })


                // Starts the auto-advance loop; mBannerRunnable re-posts itself every 5 seconds
                // after this.
                mHandler?.postDelayed(mBannerRunnable, 5000)

                mDotContainer?.removeAllViews()
                // Dots are made only for real ads, skipping both padding entries, so five padded
                // entries give three dots; the first dot is wider (14dp against 6dp) to mark the
                // selected ad.
                for (i in 0 until mTopAdDatas.size) {
                    if (i != 0 && i != mTopAdDatas.size - 1) {
                        val dot = View(this)
                        if (i == 1) {
                            dot.setBackgroundResource(R.drawable.bg_dot_selected)
                            dot.layoutParams = LinearLayout.LayoutParams(DensityUtil.dip2px(this, 14f), DensityUtil.dip2px(this, 6f))
                        } else {
                            dot.setBackgroundResource(R.drawable.bg_dot_normal)
                            dot.layoutParams = LinearLayout.LayoutParams(DensityUtil.dip2px(this, 6f), DensityUtil.dip2px(this, 6f))
                        }
                        (dot.layoutParams as LinearLayout.LayoutParams).leftMargin = DensityUtil.dip2px(this, 5f)
                        mDotContainer?.addView(dot)
                    }
                }
            } else {
                // A single ad is not padded, so no looping, timer or dots are set up.
                mPagerAdapter = MyPagerAdapter(mTopAdDatas)
                mAdViewpager?.adapter = mPagerAdapter
                mDotContainer?.visibility = View.GONE
            }
        } else {
            mTopAdvertiseView?.visibility = View.GONE
        }
    }

    /**
     * Advances the top banner by one page each time it runs; reaching the trailing copy is then
     * turned into a jump back to page 1 by the idle-state listener.
     */
    internal var mBannerRunnable: Runnable = object : Runnable {
        override fun run() {
            // With five padded entries, from position 3 it moves to 4, and the modulo keeps the
            // target inside the adapter range if the pager is ever at the last index.
            mAdViewpager?.setCurrentItem((mAdViewpager!!.currentItem + 1) % mTopAdDatas.size, true)
            // Re-posting stops once onDestroy has set mHandler to null, ending the loop.
            if (mHandler != null) {
                mHandler?.postDelayed(this, 5000)
            }
        }
    }

    internal var mBannerRunnable2: Runnable = object : Runnable {
        override fun run() {
            mViewPager2?.setCurrentItem((mViewPager2!!.currentItem + 1) % mMiddleAdDatas.size, true)
            if (mHandler != null) {
                mHandler?.postDelayed(this, 8000)
            }
        }
    }

    /**
     * Reached through message 1 or directly; it hides the loading and error views, refreshes the
     * grid, and shows either the grid or the no-result layout depending on whether mDatas has
     * items.
     */
    private fun loadSuccess() {
        findViewById<LoadingView>(R.id.mLoadingView).stopAnim()
        findViewById<LoadingView>(R.id.mLoadingView).visibility = View.GONE
        findViewById<ErrorView>(R.id.mErrorView).visibility = View.GONE
        mAdapter?.notifyDataSetChanged()
        if (mDatas.size != 0) {
            findViewById<RelativeLayout>(R.id.no_result_layout).visibility = View.GONE
            findViewById<RecyclerView>(R.id.mRecyclerView).visibility = View.VISIBLE
        } else {
            findViewById<RelativeLayout>(R.id.no_result_layout).visibility = View.VISIBLE
            findViewById<RecyclerView>(R.id.mRecyclerView).visibility = View.GONE
        }
    }

    /**
     * Hides the loading view and shows the error view with text and image picked from the error
     * string; reached through message 2.
     */
    private fun loadFail(errorStr: String) {
        findViewById<LoadingView>(R.id.mLoadingView).stopAnim()
        findViewById<LoadingView>(R.id.mLoadingView).visibility = View.GONE
        // Only errors whose text starts with the UnknownHostException class name get the
        // no-network message; every other text, including the unknown-error string from loadData,
        // gets the timeout message.
        if (errorStr.startsWith("java.net.UnknownHostException")) {
            findViewById<ErrorView>(R.id.mErrorView).setErrorText(resources.getString(R.string.load_error_unknown_host))
            findViewById<ErrorView>(R.id.mErrorView).setErrorImg(R.drawable.icon_nonet)
        } else {
            findViewById<ErrorView>(R.id.mErrorView).setErrorText(resources.getString(R.string.load_error_timeout))
            findViewById<ErrorView>(R.id.mErrorView).setErrorImg(R.drawable.icon_outime)
        }
        findViewById<ErrorView>(R.id.mErrorView).visibility = View.VISIBLE
        mAdapter?.notifyDataSetChanged()
    }

    /**
     * mHandler and mOkHttpUtils must exist before any load call, since every response goes through
     * them; initView must run before initEvent because the scroll listener takes mLayoutManager
     * and mAdapter.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_experience)
        calculateViewHeight(findViewById(R.id.mStatusView))

        mOkHttpUtils = OkHttpUtils()
        mHandler = MyHandler(this)
        initView()
        initEvent()

        // All four requests start together and their results can arrive in any order; the goods
        // list itself is requested only after categories arrive.
        loadBanner()
        loadCategory()
        loadRecommendGood()
        loadBrandData()
    }

    /**
     * Drops queued messages and both banner runnables before nulling the handler, so nothing
     * posted earlier runs after the screen is gone.
     */
    override fun onDestroy() {
        mHandler?.removeCallbacksAndMessages(null)
        mHandler = null
        super.onDestroy()
    }

    private fun initView() {
        mTopAdvertiseView = findViewById(R.id.banner_view)
        mAdViewpager = findViewById(R.id.viewpager)
        mDotContainer = findViewById(R.id.banner_dot_container)

        mRecommendView = findViewById<View>(R.id.recommend_View)
        mRecommendContainer = findViewById<LinearLayout>(R.id.recommend_container)

        // Three-column grid backed by mDatas; the adapter holds that list object, which is why
        // later loads clear and refill it instead of replacing it.
        mLayoutManager = MyGridLayoutManager(this, 3)
        findViewById<RecyclerView>(R.id.mRecyclerView).layoutManager = mLayoutManager
        mAdapter = ExperienceGoodAdapter(mDatas, this)
        // Passes whether the finance data marks the user as business, compared against 1.
        mAdapter?.setFlag(mApplication.financeData.is_business == 1)
        findViewById<RecyclerView>(R.id.mRecyclerView).adapter = mAdapter
        findViewById<RecyclerView>(R.id.mRecyclerView).addItemDecoration(DividerItemDecoration(this, DividerItemDecoration.VERTICAL_LIST))
    }

    private fun initEvent() {
        // Uses the layout manager and adapter to detect the end of the list and call onLoadMore.
        mScrollListener = object : EndLessOnScrollListener(mLayoutManager, mAdapter) {
            override fun onLoadMore() {
                // Without more data the scroll is ignored; otherwise the listener is marked
                // loading until loadMoreData's callback clears it, and the next page is requested.
                if (mHasMoreData) {
                    mScrollListener?.setLoadding(true)
                    mCurrentPage++
                    loadMoreData()
                }
            }
        }

        findViewById<RecyclerView>(R.id.mRecyclerView).addOnScrollListener(mScrollListener)
    }

    /**
     * Fetches all ad groups in one request and sorts them by type into top and middle lists,
     * padding each list of two or more for looping, then always sends message 4.
     */
    private fun loadBanner() {
        mOkHttpUtils?.OkHttpPost(getBannerParams(), "https://shop.example/index.php/Api/Experience/get_banner", object : OkHttpUtils.ResponseCallback {
            override fun onResponse(responseStr: String?) {
                LogUtils.d(TAG, "banner:$responseStr")

                val type = object : TypeToken<Result<List<AdvertiseItem>>>() {}.type
                val bannerResult = JsonParser.jsonToList(responseStr, type) as Result<*>?
                if (bannerResult != null && bannerResult.errorCode == 0 && bannerResult.data != null) {
                    val datas = bannerResult.data as List<AdvertiseItem>
                    for (ad in datas) {
                        // Only the top group feeds the visible banner; a later top group in the
                        // same response would replace the earlier one because the list is cleared
                        // first.
                        if (ad.type == "top" && ad.itemList != null) {
                            mTopAdDatas.clear()
                            mTopAdDatas.addAll(ad.itemList!!)

                            // Pad both ends with the opposite item so the banner can loop
                            if (mTopAdDatas.size >= 2) {
                                val first = mTopAdDatas[0]
                                val last = mTopAdDatas[mTopAdDatas.size - 1]

                                mTopAdDatas.add(first)
                                mTopAdDatas.add(0, last)
                            }
                        }
                        // The middle group is padded the same way as the top group and stored in
                        // mMiddleAdDatas.
                        if (ad.type == "middle" && ad.itemList != null) {
                            mMiddleAdDatas.clear()
                            mMiddleAdDatas.addAll(ad.itemList!!)
                            if (mMiddleAdDatas.size >= 2) {
                                val first = mMiddleAdDatas[0]
                                val last = mMiddleAdDatas[mMiddleAdDatas.size - 1]

                                mMiddleAdDatas.add(first)
                                mMiddleAdDatas.add(0, last)
                            }
                        }
                    }

                    // Cancels any pending auto-advance before message 4 makes loadBannerSuccess
                    // post a new one.
                    mHandler?.removeCallbacks(mBannerRunnable)
                }
                // Sent even when the response did not parse, so loadBannerSuccess still runs and
                // hides the banner if mTopAdDatas is empty.
                mHandler?.sendEmptyMessage(4)
            }

            override fun onFail(errorStr: String?) {
                LogUtils.d(TAG, "banner:$errorStr")
            }
        })
    }

    private fun getBannerParams(): Map<String, String> {
        return HashMap()
    }

    /**
     * Opens the category screen for one brand, passing its id, name and header image as extras;
     * the "more" tile opens the same screen with no extras.
     */
    internal fun navigatoToBrand(brandItem: BrandItem) {
        val intent = Intent(this, CategoryActivity::class.java)
        intent.putExtra("id", brandItem.id)
        intent.putExtra("name", brandItem.name)
        intent.putExtra("img", brandItem.header)
        startActivity(intent)
    }

    /**
     * Type "0" opens item.url in a full web view; type "1" treats item.url as a good id for the
     * detail screen; any other type is ignored.
     */
    internal fun onAdvertiseClick(item: AdvertiseDetialItem) {
        when (item.type) {
            "0" -> CommonUtil.navigateToFullWebView(this, item.url, true)
            "1" -> {
                val intent = Intent(this, GoodDetailActivity::class.java)
                intent.putExtra("good_id", item.url)
                startActivity(intent)
            }
        }
    }

    /**
     * Banner pager over the given ad list; each page is a center-cropped ImageView that opens its
     * ad on click.
     */
    inner class MyPagerAdapter(val mDatas: List<AdvertiseDetialItem>?) : PagerAdapter() {
        val activity get() = this@ExperienceActivity
        override fun getCount(): Int {
            return mDatas?.size ?: 0
        }

        /**
         * Identity comparison works because instantiateItem returns the page view itself as the
         * key object.
         */
        override fun isViewFromObject(view: View, obj: Any): Boolean {
            return view === obj
        }

        override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
            container.removeView(obj as View)
        }

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val img = ImageView(this@ExperienceActivity)
            img.scaleType = ImageView.ScaleType.CENTER_CROP
            // Image loading is skipped for an empty image URL or a destroyed activity; the page is
            // still added and stays clickable.
            if (!TextUtils.isEmpty(mDatas!![position].image) && !this@ExperienceActivity.isDestroyed) {
                Glide.with(this@ExperienceActivity)
                        .load(mDatas[position].image)
                        .override(DensityUtil.dip2px(this@ExperienceActivity, 360f), DensityUtil.dip2px(this@ExperienceActivity, 150f))
                        .centerCrop()
                        .into(img)
            }
            img.setOnClickListener { onAdvertiseClick(mDatas[position]) }

            container.addView(img)
            return img
        }
    }

    /**
     * Same page building as MyPagerAdapter but for the shorter middle banner: images are sized to
     * 360 by 76dp and not center-cropped by the loader.
     */
    inner class MyPagerAdapter2(val mDatas: List<AdvertiseDetialItem>?) : PagerAdapter() {
        val activity get() = this@ExperienceActivity
        override fun getCount(): Int {
            return mDatas?.size ?: 0
        }

        override fun isViewFromObject(view: View, obj: Any): Boolean {
            return view === obj
        }

        override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
            container.removeView(obj as View)
        }

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val img = ImageView(this@ExperienceActivity)
            img.scaleType = ImageView.ScaleType.CENTER_CROP
            if (!TextUtils.isEmpty(mDatas!![position].image) && !this@ExperienceActivity.isDestroyed) {
                Glide.with(this@ExperienceActivity)
                        .load(mDatas[position].image)
                        .override(DensityUtil.dip2px(this@ExperienceActivity, 360f), DensityUtil.dip2px(this@ExperienceActivity, 76f))
                        .into(img)
            }
            img.setOnClickListener { onAdvertiseClick(mDatas[position]) }

            container.addView(img)
            return img
        }
    }

    /**
     * Fixed two-page brand carousel over mBrandDatas: page 0 shows brands 0 to 3, and page 1 shows
     * brands 4 to 6 plus a tile that opens the category screen.
     */
    inner class MyPagerAdapter3 : PagerAdapter() {
        val activity get() = this@ExperienceActivity
        override fun getCount(): Int {
            // Two pages of four tiles cover the seven brands plus the "more" tile, which is why
            // loadBrandData requires at least seven.
            return 2
        }

        override fun isViewFromObject(view: View, obj: Any): Boolean {
            return view === obj
        }

        override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
            container.removeView(obj as View)
        }

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val item = layoutInflater.inflate(R.layout.item_brand_viewpager, null)
            val img1 = item.findViewById<ImageView>(R.id.img1)
            val img2 = item.findViewById<ImageView>(R.id.img2)
            val img3 = item.findViewById<ImageView>(R.id.img3)
            val img4 = item.findViewById<ImageView>(R.id.img4)

            val name1 = item.findViewById<TextView>(R.id.name1)
            val name2 = item.findViewById<TextView>(R.id.name2)
            val name3 = item.findViewById<TextView>(R.id.name3)
            val name4 = item.findViewById<TextView>(R.id.name4)

            val viewItem1 = item.findViewById<View>(R.id.item1)
            val viewItem2 = item.findViewById<View>(R.id.item2)
            val viewItem3 = item.findViewById<View>(R.id.item3)
            val viewItem4 = item.findViewById<View>(R.id.item4)

            // Each tile's click listener reads mBrandDatas at tap time, so it opens whatever brand
            // is at that index then.
            if (position == 0) {
                Glide.with(this@ExperienceActivity).load(mBrandDatas[0].image).into(img1)
                Glide.with(this@ExperienceActivity).load(mBrandDatas[1].image).into(img2)
                Glide.with(this@ExperienceActivity).load(mBrandDatas[2].image).into(img3)
                Glide.with(this@ExperienceActivity).load(mBrandDatas[3].image).into(img4)

                name1.text = mBrandDatas[0].name
                name2.text = mBrandDatas[1].name
                name3.text = mBrandDatas[2].name
                name4.text = mBrandDatas[3].name
                viewItem1.setOnClickListener { navigatoToBrand(mBrandDatas[0]) }
                viewItem2.setOnClickListener { navigatoToBrand(mBrandDatas[1]) }
                viewItem3.setOnClickListener { navigatoToBrand(mBrandDatas[2]) }
                viewItem4.setOnClickListener { navigatoToBrand(mBrandDatas[3]) }
            } else {
                Glide.with(this@ExperienceActivity).load(mBrandDatas[4].image).into(img1)
                Glide.with(this@ExperienceActivity).load(mBrandDatas[5].image).into(img2)
                Glide.with(this@ExperienceActivity).load(mBrandDatas[6].image).into(img3)
                // The fourth tile on page 1 is resized to a 30dp square with 10dp top and bottom
                // margins and given a fixed label instead of brand data.
                img4.setImageResource(R.drawable.more4)
                val dimens = DensityUtil.dip2px(this@ExperienceActivity, 30f)
                val marging = DensityUtil.dip2px(this@ExperienceActivity, 10f)
                val params = img4.layoutParams as LinearLayout.LayoutParams
                params.width = dimens
                params.height = dimens
                params.topMargin = marging
                params.bottomMargin = marging
                img4.layoutParams = params

                name1.text = mBrandDatas[4].name
                name2.text = mBrandDatas[5].name
                name3.text = mBrandDatas[6].name
                name4.text = "更多"
                viewItem1.setOnClickListener { navigatoToBrand(mBrandDatas[4]) }
                viewItem2.setOnClickListener { navigatoToBrand(mBrandDatas[5]) }
                viewItem3.setOnClickListener { navigatoToBrand(mBrandDatas[6]) }
                viewItem4.setOnClickListener {
                    startActivity(Intent(this@ExperienceActivity, CategoryActivity::class.java))
                }
            }
            container.addView(item)
            return item
        }
    }

    /**
     * Requests page mCurrentPage for the selected chip and replaces mDatas with the result; the
     * footer state comes from the page size, and failures empty the paging state and show the
     * error view.
     */
    internal fun loadData() {
        mOkHttpUtils?.OkHttpPost(getParams_2(), "https://shop.example/index.php/Api/Experience/load_good_data", object : OkHttpUtils.ResponseCallback {
            override fun onResponse(responseStr: String?) {
                LogUtils.d(TAG, "good:$responseStr")
                val type = object : TypeToken<Result<List<GoodItem>>>() {}.type
                val goodResult = JsonParser.jsonToList(responseStr, type) as Result<*>?
                if (goodResult != null && goodResult.errorCode == 0 && goodResult.data != null) {
                    // Replacing rather than appending is what makes tab and chip changes show only
                    // the new category's goods.
                    mDatas.clear()
                    mDatas.addAll((goodResult.data) as List<GoodItem>)
                    // With PAGE_COUNT 15, a page of 15 keeps loading enabled, 9 items shows the
                    // no-more footer, and 0 items returns the footer to its initial state.
                    if ((goodResult.data as List<GoodItem>).size < PAGE_COUNT) {
                        mHasMoreData = false
                        if ((goodResult.data as List<GoodItem>).isEmpty()) {
                            mAdapter?.setLoadingState(LoadingMoreAdapter.LOADING_INIT)
                        } else {
                            mAdapter?.setLoadingState(LoadingMoreAdapter.LOADING_NO_MORE)
                        }
                    } else {
                        mHasMoreData = true
                        mAdapter?.setLoadingState(LoadingMoreAdapter.LOADING_MORE)
                    }
                    mHandler?.sendEmptyMessage(1)
                } else {
                    // A parsed but rejected response is shown with the unknown-error text;
                    // mHasMoreData is cleared so scrolling does not request further pages.
                    mHasMoreData = false
                    mAdapter?.setLoadingState(LoadingMoreAdapter.LOADING_INIT)

                    val msg = mHandler?.obtainMessage()
                    msg?.what = 2
                    msg?.obj = resources.getString(R.string.unknown_error)
                    mHandler?.sendMessage(msg)
                }
            }

            override fun onFail(errorStr: String?) {
                LogUtils.d(TAG, "good:$errorStr")
                mHasMoreData = false
                mAdapter?.setLoadingState(LoadingMoreAdapter.LOADING_INIT)
                val msg = mHandler?.obtainMessage()
                msg?.what = 2
                msg?.obj = errorStr
                mHandler?.sendMessage(msg)
            }
        })
    }

    /**
     * Appends the next page to mDatas; it relies on onLoadMore having already incremented
     * mCurrentPage.
     */
    fun loadMoreData() {
        mOkHttpUtils?.OkHttpPost(getParams_2(), "https://shop.example/index.php/Api/Experience/load_good_data", object : OkHttpUtils.ResponseCallback {
            override fun onResponse(responseStr: String?) {
                LogUtils.d(TAG, responseStr)
                // Cleared first on both paths so the scroll listener can trigger again after this
                // response.
                mScrollListener?.setLoadding(false)
                val type = object : TypeToken<Result<List<GoodItem>>>() {}.type
                val goodResult = JsonParser.jsonToList(responseStr, type) as Result<*>?
                if (goodResult != null && goodResult.errorCode == 0 && goodResult.data != null) {
                    // Appending keeps earlier pages in the grid; a short page then sets the
                    // no-more footer.
                    mDatas.addAll((goodResult.data) as List<GoodItem>)
                    if ((goodResult.data as List<GoodItem>).size < PAGE_COUNT) {
                        mHasMoreData = false
                        mAdapter?.setLoadingState(LoadingMoreAdapter.LOADING_NO_MORE)
                    } else {
                        mHasMoreData = true
                        mAdapter?.setLoadingState(LoadingMoreAdapter.LOADING_MORE)
                    }
                } else {
                    mHasMoreData = false
                    mAdapter?.setLoadingState(LoadingMoreAdapter.LOAD_ERROR)
                }
                // Sent on both success and rejection so loadSuccess refreshes the grid and shows
                // the new footer state.
                mHandler?.sendEmptyMessage(1)
            }

            override fun onFail(errorStr: String?) {
                LogUtils.d(TAG, errorStr)
                mScrollListener?.setLoadding(false)
                mHasMoreData = false
                mAdapter?.setLoadingState(LoadingMoreAdapter.LOAD_ERROR)
                mHandler?.sendEmptyMessage(3)
            }
        })
    }

    /**
     * Builds the goods query from the user id, the class_id of the selected chip, the current page
     * and PAGE_COUNT.
     */
    private fun getParams_2(): Map<String, String> {
        val maps = HashMap<String, String>()
        maps["uid"] = mApplication.loginInfo.id
        // Requires mCategoryData to hold mCategory1Index and that category's item1 to hold
        // mCategory2Index; createInnerCategory only loads when item1 is not empty.
        maps["class_id"] = mCategoryData[mCategory1Index].item1[mCategory2Index].class_id
        maps["page"] = "$mCurrentPage"
        maps["limit"] = "$PAGE_COUNT"
        return maps
    }

    /**
     * Loads the category tree and hands it to loadCategorySuccess through message 5; failures are
     * only logged, so no tabs are built.
     */
    private fun loadCategory() {
        mOkHttpUtils?.OkHttpPost(getBannerParams(), "https://shop.example/index.php/Api/Experience/load_category", object : OkHttpUtils.ResponseCallback {
            override fun onResponse(responseStr: String?) {
                LogUtils.d(TAG, "category:$responseStr")
                val type = object : TypeToken<Result<List<Category2>>>() {}.type
                val goodResult = JsonParser.jsonToList(responseStr, type) as Result<*>?
                if (goodResult != null && goodResult.errorCode == 0 && goodResult.data != null) {
                    mCategoryData.clear()
                    mCategoryData.addAll((goodResult.data) as List<Category2>)

                    mHandler?.sendEmptyMessage(5)
                }

            }

            override fun onFail(errorStr: String?) {
                LogUtils.d(TAG, "category:$errorStr")
            }
        })
    }

    /**
     * Loads recommended goods for the user; only a non-empty result replaces mRecommendDatas and
     * triggers message 6.
     */
    private fun loadRecommendGood() {
        mOkHttpUtils?.OkHttpPost(getRecommendParams(), "https://shop.example/index.php/Api/Experience/load_recommend_good", object : OkHttpUtils.ResponseCallback {
            override fun onResponse(responseStr: String?) {
                LogUtils.d(TAG, "recommend:$responseStr")
                val type = object : TypeToken<Result<List<GoodItem>>>() {}.type
                val result = JsonParser.jsonToList(responseStr, type) as Result<*>?
                if (result != null && result.errorCode == 0 && result.data != null) {
                    val datas = result.data as List<GoodItem>
                    // An empty result sends no message, so the recommendation row keeps whatever
                    // visibility the layout gives it.
                    if (datas.size > 0) {
                        mRecommendDatas.clear()
                        mRecommendDatas.addAll(datas)
                        mHandler?.sendEmptyMessage(6)
                    }
                }

            }

            override fun onFail(errorStr: String?) {
                LogUtils.d(TAG, "recommend:$errorStr")
            }
        })
    }

    private fun getRecommendParams(): Map<String, String> {
        val map = HashMap<String, String>()
        map["uid"] = mApplication.loginInfo.id
        return map
    }

    /**
     * Loads the brand list for the user and keeps the first seven brands for the carousel.
     */
    private fun loadBrandData() {
        mOkHttpUtils?.OkHttpPost(getBrandParams(), "https://shop.example/index.php/Api/FranchiseGood/load_brand_list", object : OkHttpUtils.ResponseCallback {
            override fun onResponse(responseStr: String?) {
                LogUtils.d(TAG, "recommend:$responseStr")
                val type = object : TypeToken<Result<List<BrandItem>>>() {}.type
                val result = JsonParser.jsonToList(responseStr, type) as Result<*>?
                if (result != null && result.errorCode == 0 && result.data != null) {
                    val datas = result.data as List<BrandItem>
                    // With fewer than seven brands nothing is stored and no message is sent, so
                    // the brand section is never shown; extra brands beyond seven are dropped.
                    if (datas.size >= 7) {
                        mBrandDatas.clear()
                        for (i in 0..6) {
                            mBrandDatas.add(datas[i])
                        }
                        mHandler?.sendEmptyMessage(7)
                    }
                }

            }

            override fun onFail(errorStr: String?) {
                LogUtils.d(TAG, "recommend:$errorStr")
            }
        })
    }

    private fun getBrandParams(): Map<String, String> {
        val map = HashMap<String, String>()
        map["uid"] = mApplication.loginInfo.id
        return map
    }
}
