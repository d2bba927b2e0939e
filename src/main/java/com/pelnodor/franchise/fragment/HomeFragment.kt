/*
 * Builds the home screen as a fragment: a two-column grid of goods that carries a header with two
 * wrapping ad carousels, fixed ad slots, a category strip, a category list, a rotating headline
 * and a row of shortcut tabs. onViewCreated creates the message handler and the HTTP helper, wires
 * the views, then starts several POST requests in parallel. Each response callback fills one of
 * the shared lists and posts a numbered message to MyHandler, which then runs the matching view
 * update. Goods are paged: loadRecommendData restarts at page 1, and scrolling near the end calls
 * loadMoreData for the next page. onDestroy clears every pending handler callback.
 */
package com.pelnodor.franchise.fragment

import android.Manifest
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.provider.Settings
import android.support.v4.app.Fragment
import android.support.v4.view.PagerAdapter
import android.support.v4.view.ViewPager
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.app.hubert.guide.NewbieGuide
import com.app.hubert.guide.core.Controller
import com.app.hubert.guide.listener.OnGuideChangedListener
import com.app.hubert.guide.listener.OnLayoutInflatedListener
import com.app.hubert.guide.model.GuidePage
import com.app.hubert.guide.model.HighLight
import com.app.hubert.guide.model.RelativeGuide
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.google.gson.reflect.TypeToken
import com.hjq.toast.ToastUtils
import com.pelnodor.franchise.EndLessOnScrollListener
import com.pelnodor.franchise.MainActivity
import com.pelnodor.franchise.MyApplication
import com.pelnodor.franchise.R
import com.pelnodor.franchise.activity.BrandActivity
import com.pelnodor.franchise.activity.CodeResultActivity
import com.pelnodor.franchise.activity.ExperienceActivity
import com.pelnodor.franchise.activity.GoodDetailActivity
import com.pelnodor.franchise.activity.IntegralActivity
import com.pelnodor.franchise.activity.LabelActivity
import com.pelnodor.franchise.activity.MessageActivity
import com.pelnodor.franchise.activity.NewerActivity
import com.pelnodor.franchise.activity.SearchActivity
import com.pelnodor.franchise.activity.UtensilActivity
import com.pelnodor.franchise.activity.YangActivity
import com.pelnodor.franchise.adapter.CategoryAdapter
import com.pelnodor.franchise.adapter.GoodAdapter
import com.pelnodor.franchise.base.Category
import com.pelnodor.franchise.base.LoadingMoreAdapter
import com.pelnodor.franchise.bean.AdvertiseDetialItem
import com.pelnodor.franchise.bean.AdvertiseItem
import com.pelnodor.franchise.bean.Category1
import com.pelnodor.franchise.bean.GoodItem
import com.pelnodor.franchise.bean.HeadlineItem
import com.pelnodor.franchise.bean.Result
import com.pelnodor.franchise.transformation.RoundTransformation
import com.pelnodor.franchise.utils.CommonUtil
import com.pelnodor.franchise.utils.DensityUtil
import com.pelnodor.franchise.utils.JsonParser
import com.pelnodor.franchise.utils.LogUtils
import com.pelnodor.franchise.utils.OkHttpUtils
import com.pelnodor.franchise.utils.StatusBarUtils
import com.pelnodor.franchise.view.AutoTextView
import com.pelnodor.franchise.view.MyGridLayoutManager
import com.pelnodor.franchise.view.MyPtrFrameLayout
import com.pelnodor.franchise.view.RecyclerViewNoBugLinearLayoutManager
import com.makeramen.roundedimageview.RoundedImageView

import java.lang.ref.WeakReference
import java.lang.reflect.Type
import java.util.ArrayList
import java.util.HashMap

import org.json.JSONObject

/**
 * The fields below are written by the network callbacks and read by the message-driven update
 * methods, so a list must be filled before its message is posted.
 */
class HomeFragment : Fragment() {
    private val TAG = "HomeFragment"
    /**
     * Page size. It is sent as the request limit, and a page that returns fewer items than this
     * ends paging.
     */
    private val PAGE_COUNT = 10
    private var mOkHttpUtils: OkHttpUtils? = null
    private var mRootview: View? = null
    /**
     * Page number of the goods list, starting at 1. loadRecommendData resets it, onLoadMore raises
     * it before loadMoreData, and a failed loadMoreData lowers it again so the same page is
     * requested next time.
     */
    private var mCurrentPage = 1
    /**
     * When the server sends two or more top ads, this list is padded with a copy of the last item
     * in front and a copy of the first at the end. For example, [A,B,C] becomes [C,A,B,C,A], so
     * adapter positions 1..3 are the real items.
     */
    private val mTopAdDatas = ArrayList<AdvertiseDetialItem>()
    /**
     * Padded in the same way as mTopAdDatas whenever it holds two or more items.
     */
    private val mMiddleAdDatas = ArrayList<AdvertiseDetialItem>()
    /**
     * Filled by either the "bottom" or the "bottom_experience" section; if both arrive, the one
     * later in the response wins. It is displayed only when it holds exactly four items.
     */
    private val mThridAdDatas = ArrayList<AdvertiseDetialItem>()
    /**
     * Filled by either the "fourth" or the "fourth_experience" section. Two items show one row and
     * four items show both rows.
     */
    private val mFourthAdDatas = ArrayList<AdvertiseDetialItem>()
    private var mGridLayoutManager: GridLayoutManager? = null
    private var mGoodDatas: ArrayList<GoodItem> = ArrayList()
    /**
     * Cleared when a page comes back short or fails. onLoadMore checks it so no further page is
     * requested once the end is reached.
     */
    private var mHasMoreData = true
    private var mHeaderView:View? = null
    private var mAdViewpager:ViewPager? = null
    private var mDotContainer:LinearLayout? = null
    private var mPagerAdapter:MyPagerAdapter? = null
    private var mTopAdvertiseView:View? = null
    private var mImgTopBg:ImageView? = null
    private var mAdImg1:ImageView? = null
    private var mAdImg2:ImageView? = null
    private var mAdImg3:ImageView? = null
    private var mAdImg4:ImageView? = null
    private var mAdImg5:ImageView? = null
    private var mAdImg6:ImageView? = null
    private var mAdImg7:ImageView? = null
    private var mAdImg8:ImageView? = null
    /**
     * Holds ad images 1 to 4 in order, so index i receives mThridAdDatas[i].
     */
    private var mAdImgs = ArrayList<ImageView>()
    /**
     * Holds ad images 5 to 8 in order, matched by index to mFourthAdDatas.
     */
    private var mAdImgs2 = ArrayList<ImageView>()
    /**
     * Adapter position of the top carousel page whose dot is highlighted. The dot index is this
     * value minus one, because position 0 is the wrap copy.
     */
    private var mCurrentViewpagerIndex = 1
    /**
     * Every view change triggered by a network result passes through this handler. It also drives
     * the carousel and headline timers.
     */
    private var mHandler: MyHandler? = null
    private var mTab5Img:ImageView? = null
    private var mTab8Img:ImageView? = null
    private val permissions = arrayOf(Manifest.permission.CAMERA)
    private val SCAN_PERMISSION_REQUEST_CODE = 101
    private var mGoodAdapter: GoodAdapter? = null
    private var mViewToCate:View? = null
    /**
     * Created in initEvent. It is also used by loadMoreData to clear its loading flag and by the
     * back-to-top button to reset its tracked scroll offset.
     */
    private var mScrollListener: EndLessOnScrollListener? = null
    /**
     * Kept in a field so both dialog buttons can dismiss the same dialog instance.
     */
    private var mDialog: AlertDialog? = null
    private var mTab1View:View? = null
    private var mTab2View:View? = null
    private var mTab3View:View? = null
    private var mTab4View:View? = null
    private var mTab5View:View? = null
    private var mTab6View:View? = null
    private var mTab7View:View? = null
    private var mTab8View:View? = null
    private var mTab9View:View? = null
    private var mTab10View:View? = null

    private var mTab1Img:ImageView? = null
    private var mTab2Img:ImageView? = null
    private var mTab3Img:ImageView? = null
    private var mTab4Img:ImageView? = null
    private var mTab6Img:ImageView? = null
    private var mTab7Img:ImageView? = null
    private var mTab9Img:ImageView? = null
    private var mTab10Img:ImageView? = null

    private var mCategoryRecyclerView:RecyclerView? = null
    private var mCateGoryAdapter: CategoryAdapter? = null
    private var mCategoryDatas = ArrayList<Category>()
    /**
     * Selected goods tab: 1 for the recommend view, 2 for the paihang view. getRecommendParams
     * sends it as "type".
     */
    private var mCurrentIndex = 1

    private var mHeadLineView: View? = null
    private var mAutoTextview: AutoTextView? = null
    /**
     * Number of headline ticks so far. Taken modulo the headline count, it picks the text to show.
     */
    private var mAutoIndex = 0
    private var mAutoDatas = ArrayList<HeadlineItem>()

    private var mViewPager2: ViewPager? = null

    private var mLlCate: LinearLayout? = null
    /**
     * Labels for the horizontal category strip. The server list is wrapped by one fixed entry at
     * the front and one at the end.
     */
    private var mTopCateDatas = ArrayList<Category1>()

    private var mPagerAdapter2: MyPagerAdapter2? = null
    private var mCurrentViewpagerIndex2 = 1

    private var mThridAdView: View? = null
    private var mFourthAdView1: View? = null
    private var mFourthAdView2: View? = null

    /**
     * Set in onCreateView. initView dereferences it with !!, so it must be assigned before
     * initView runs.
     */
    private var mApplication: MyApplication? = null

    private var mRecommendView:View? = null
    private var mImgRecommend:ImageView? = null
    private var mRecommendTv:TextView? = null
    private var mPaihangView:View? = null
    private var mImgPaihang:ImageView? = null
    private var mPaihangTv:TextView? = null

    /**
     * Moves the top carousel forward one page, then reposts itself every 5 seconds until the
     * handler's callbacks are removed. The modulo uses the padded size. For example, with five
     * positions, page 3 goes to 4, the copy of the first item, and the page-change listener then
     * jumps back to 1.
     */
    internal var mBannerRunnable: Runnable = object : Runnable {
        override fun run() {
            mAdViewpager?.let {
                it.setCurrentItem((it.currentItem + 1) % mTopAdDatas.size, true)
            }

            mHandler?.postDelayed(this, 5000)
        }
    }

    /**
     * Same self-reposting advance for the middle carousel, on an 8-second period.
     */
    internal var mBannerRunnable2: Runnable = object : Runnable {
        override fun run() {
            mViewPager2?.let {
                it.setCurrentItem((it.currentItem + 1) % mMiddleAdDatas.size, true)
            }

            mHandler?.postDelayed(this, 8000)
        }
    }

    /**
     * Inflates the layout without attaching it to the container, and keeps the root view and the
     * application object for later use.
     */
    override fun onCreateView(
        inflater: LayoutInflater?,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        LogUtils.d(TAG, "onCreateView")
        mRootview =  inflater?.inflate(R.layout.frag_home,container,false)

        // The host activity's application must be a MyApplication, otherwise this cast throws.
        mApplication = activity.application as MyApplication

        return mRootview
    }

    /**
     * Order matters here. The handler and the HTTP helper must exist before any load call, because
     * their callbacks post to mHandler. initView must run before initEvent, which attaches
     * listeners to the views and the adapter that initView creates.
     */
    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        mHandler = MyHandler(this)
        mOkHttpUtils = OkHttpUtils()

        mHeadMoveSize = DensityUtil.dip2px(context, 125f)
        initView()
        initEvent()
        loadAd()
        loadCategory()
        loadTopCategory()
        loadRecommendData()
        loadHeadlineData()
        // Runs last, so the tab views it highlights have already been looked up by initView.
        showGuideView()
    }

    /**
     * Renders each ad entry as a rounded, center-cropped image. Positions index straight into the
     * list it is given, including the wrap copies, so each copy displays and handles clicks like
     * its original.
     */
    inner class MyPagerAdapter(val mDatas: List<AdvertiseDetialItem>?) : PagerAdapter() {
        val fragment get() = this@HomeFragment
        override fun getCount(): Int {
            return mDatas?.size ?: 0
        }

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val item = RoundedImageView(context)
            item.scaleType = ImageView.ScaleType.CENTER_CROP

            item.cornerRadius = DensityUtil.dip2px(context, 8f).toFloat()

            // Loading is skipped when the item has no image or the host activity is already
            // destroyed, so Glide is never started against a destroyed activity.
            if (!TextUtils.isEmpty(mDatas!![position].image) && !(activity.isDestroyed)) {
                Glide.with(context).load(mDatas[position].image_mini).centerCrop().into(item)
            }

            // The listener captures position, so each page opens its own entry through
            // onAdvertiseClick.
            item.setOnClickListener {
                mDatas?.get(position)?.let { onAdvertiseClick(it) }
            }
            container.addView(item)
            return item
        }

        /**
         * The page view itself is the key object returned by instantiateItem, so removing it is
         * enough; isViewFromObject matches it by identity.
         */
        override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
            val item = `object` as View
            container.removeView(item)
        }

        override fun isViewFromObject(view: View, `object`: Any): Boolean {
            return view === `object`
        }
    }


    /**
     * Shows the three-step feature guide once per install and calls MainActivity.showAD after it.
     * If the "guide1" preference is already true, the guide is skipped and showAD is called at
     * once. Otherwise showAD is called from onRemoved after the flag is saved. alwaysShow(true)
     * makes the preference flag the only thing that limits the guide to the first run. The pages
     * highlight tab 2, tab 8 and tab 3, in that order.
     */
    private fun showGuideView() {
        val sharedPreferences = activity.getSharedPreferences("user_config", Context.MODE_PRIVATE)
        val isShow = sharedPreferences.getBoolean("guide1", false)
        if (isShow) {
            (activity as MainActivity).showAD()
            return
        }
        val root = activity.findViewById<ViewGroup>(android.R.id.content)
        NewbieGuide.with(this)
                .setLabel("page")
                .alwaysShow(true)
                .addGuidePage(GuidePage.newInstance()
                        .addHighLight(mTab2View, HighLight.Shape.ROUND_RECTANGLE, 10, 0, RelativeGuide(R.layout.view_guide_line, Gravity.BOTTOM))
                        .setLayoutRes(R.layout.view_guide)
                        .setOnLayoutInflatedListener(OnLayoutInflatedListener { _, _ -> })
                )
                .addGuidePage(GuidePage.newInstance()
                        .addHighLight(mTab8View, HighLight.Shape.ROUND_RECTANGLE, 5, 0, RelativeGuide(R.layout.view_guide_line, Gravity.BOTTOM))
                        .setLayoutRes(R.layout.view_guide)
                        .setOnLayoutInflatedListener(OnLayoutInflatedListener { _, _ -> })
                )
                .addGuidePage(GuidePage.newInstance()
                        .addHighLight(mTab3View, HighLight.Shape.ROUND_RECTANGLE, 5, 0, RelativeGuide(R.layout.view_guide_line, Gravity.BOTTOM))
                        .setLayoutRes(R.layout.view_guide)
                        .setOnLayoutInflatedListener(OnLayoutInflatedListener { _, _ -> })
                )
                .setOnGuideChangedListener(object : OnGuideChangedListener {
                    override fun onShowed(controller: Controller?) {

                    }

                    // Saves the flag before calling showAD, so the guide does not appear again on
                    // the next launch.
                    override fun onRemoved(controller: Controller?) {
                        val sharedPreferences = activity.getSharedPreferences("user_config", Context.MODE_PRIVATE)
                        sharedPreferences.edit().putBoolean("guide1",true).apply()
                        (activity as MainActivity).showAD()
                    }

                })
                .show()
    }

    /**
     * Rebuilds the strip from scratch on each call, one white 14sp label per entry with a 10dp
     * right margin. Each label passes its list index to navigateToCategoryFragment, and that index
     * counts the fixed entry at position 0. For example, three server categories give five labels,
     * with indexes 0 to 4.
     */
    private fun loadTopCateSuccess() {
        mLlCate?.removeAllViews()
        mTopCateDatas.forEachIndexed { i, category ->
            val tv = TextView(context)
            tv.text = category.name
            tv.textSize = 14f
            tv.setTextColor(Color.WHITE)
            val tvLp = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            tvLp.rightMargin = DensityUtil.dip2px(context, 10f)
            tv.setOnClickListener { 
                (activity as MainActivity).navigateToCategoryFragment(i)
            }
            mLlCate?.addView(tv,tvLp)
        }
    }

    /**
     * Reveals the headline bar only when there is at least one headline, and starts mRunnable at
     * once. From then on, mRunnable reposts itself every 5 seconds.
     */
    private fun loadHeadlinesSuccess() {
        if(mAutoDatas.size > 0){
            mHeadLineView?.visibility = View.VISIBLE
            mHandler?.postDelayed(mRunnable,0)
        }
    }

    /**
     * Called through message 1 after both a successful and a failed ad request, so every section
     * is shown or hidden from whatever the lists hold. Each of the four ad areas is handled on its
     * own.
     */
    fun loadAdSuccess() {
        if(mTopAdDatas.size > 0){
            mTopAdvertiseView?.visibility = View.VISIBLE

            // A size of two or more means loadAd padded the list, which holds at least two real
            // items. A single item is never padded and takes the else branch.
            if(mTopAdDatas.size >= 2) {
                mDotContainer?.visibility = View.VISIBLE

                mPagerAdapter = MyPagerAdapter(mTopAdDatas)
                mAdViewpager?.adapter = mPagerAdapter
                // Starts on position 1, the first real item, so there is a wrap copy on the left
                // to swipe to.
                mAdViewpager?.setCurrentItem(1,false)
                mCurrentViewpagerIndex = 1

                mAdViewpager?.addOnPageChangeListener(object : ViewPager.OnPageChangeListener{
                    override fun onPageScrollStateChanged(state: Int) {
                        // State 0 is the idle scroll state. After landing on a wrap copy, the
                        // pager jumps without animation to the matching real page. With
                        // [C,A,B,C,A], landing on 4 jumps to 1, and landing on 0 jumps to 3.
                        if(state == 0) {
                            mAdViewpager?.let {
                                val curPos = it.currentItem
                                if (curPos == mTopAdDatas.size - 1){
                                    mAdViewpager?.setCurrentItem(1,false)
                                }

                                if (curPos == 0){
                                    mAdViewpager?.setCurrentItem(mTopAdDatas.size - 2,false)
                                }
                            }
                        }
                    }

                    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                    }

                    override fun onPageSelected(position: Int) {
                        // Wrap positions are ignored, so the dots change only on real pages. The
                        // old dot shrinks to 6dp wide and the new one grows to 14dp, at index
                        // position - 1.
                        if(position != 0 && position != mTopAdDatas.size - 1) {
                            val preDot = mDotContainer?.getChildAt(mCurrentViewpagerIndex - 1)
                            val curDot = mDotContainer?.getChildAt(position - 1)

                            preDot?.setBackgroundResource(R.drawable.bg_dot_normal)
                            (preDot?.layoutParams as LinearLayout.LayoutParams).width = DensityUtil.dip2px(context, 6f)

                            curDot?.setBackgroundResource(R.drawable.bg_dot_selected)
                            (curDot?.layoutParams as LinearLayout.LayoutParams).width = DensityUtil.dip2px(context, 14f)
                            mCurrentViewpagerIndex = position
                        }
                    }
                })

                // The first automatic advance comes after 5 seconds, and mBannerRunnable schedules
                // every later one.
                mHandler?.postDelayed(mBannerRunnable, 5000)

                mDotContainer?.removeAllViews()
                // Builds one dot per real item by skipping the first and last padded positions.
                // Five positions give three dots. The dot at i == 1 starts selected and wide, to
                // match the initial page 1.
                repeat(mTopAdDatas.size){ i ->
                    if(i != 0 && i != mTopAdDatas.size - 1) {
                        val dot = View(context)
                        val params =if(i == 1) {
                            dot.setBackgroundResource(R.drawable.bg_dot_selected)
                            LinearLayout.LayoutParams(DensityUtil.dip2px(context, 14f), DensityUtil.dip2px(context, 6f))
                        } else {
                            dot.setBackgroundResource(R.drawable.bg_dot_normal)
                            LinearLayout.LayoutParams(DensityUtil.dip2px(context, 6f), DensityUtil.dip2px(context, 6f))
                        }
                        params.leftMargin = DensityUtil.dip2px(context, 5f)
                        dot.layoutParams = params
                        mDotContainer?.addView(dot)
                    }
                }
            } else {
                // A single ad gets an adapter but no dots, no wrap listener and no timer.
                mPagerAdapter = MyPagerAdapter(mTopAdDatas)
                mAdViewpager?.adapter = mPagerAdapter
                mDotContainer?.visibility = View.GONE
            }
        } else {
            mTopAdvertiseView?.visibility = View.GONE
        }

        // The middle carousel uses the same wrap and jump logic as the top one, without dots and
        // on an 8-second timer.
        if(mMiddleAdDatas.size > 0){
            mViewPager2?.visibility = View.VISIBLE

            if(mMiddleAdDatas.size >= 2) {
                mPagerAdapter2 = MyPagerAdapter2(mMiddleAdDatas)
                mViewPager2?.adapter = mPagerAdapter2
                mViewPager2?.setCurrentItem(1,false)
                mCurrentViewpagerIndex2 = 1

                mViewPager2?.addOnPageChangeListener(object : ViewPager.OnPageChangeListener{
                    override fun onPageScrollStateChanged(state: Int) {
                        if(state == 0) {
                            mViewPager2?.let { 
                                val curPos = it.currentItem
                                if (curPos == mMiddleAdDatas.size - 1){
                                    mViewPager2?.setCurrentItem(1,false)
                                }

                                if (curPos == 0){
                                    mViewPager2?.setCurrentItem(mMiddleAdDatas.size - 2,false)
                                }
                            }                            
                        }
                    }

                    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                    }

                    override fun onPageSelected(position: Int) {
                        if(position != 0 && position != mMiddleAdDatas.size - 1) {
                            mCurrentViewpagerIndex2 = position
                        }
                    }
                })

                mHandler?.postDelayed(mBannerRunnable2, 8000)
            } else {
                mPagerAdapter2 = MyPagerAdapter2(mMiddleAdDatas)
                mViewPager2?.adapter = mPagerAdapter2
            }
        } else {
            mViewPager2?.visibility = View.GONE
        }

        // This block needs exactly four entries, one for each of mAdImgs. Any other count hides it
        // entirely.
        if(mThridAdDatas.size == 4){
            mThridAdView?.visibility = View.VISIBLE
            var i = 0
            mThridAdDatas.forEach { 
                if(!TextUtils.isEmpty(it.image)) {
                    Glide.with(context).load(it.image).into(mAdImgs[i])
                }
                i++
            }
        } else {
            mThridAdView?.visibility = View.GONE
        }

        // Two entries fill only the first two images and hide the second row. Four entries fill
        // all of mAdImgs2. Any other count hides both rows.
        if(mFourthAdDatas.size == 2){
            mFourthAdView1?.visibility = View.VISIBLE
            mFourthAdView2?.visibility = View.GONE

            var i = 0
            mFourthAdDatas.forEach {
                // Guards the index into mAdImgs2 so only the first two images are used in the
                // two-entry layout.
                if(i < 2) {
                    if (!TextUtils.isEmpty(it.image)) {
                        Glide.with(context).load(it.image).into(mAdImgs2[i])
                    }
                }
                i++
            }
        } else if(mFourthAdDatas.size ==  4){
            mFourthAdView1?.visibility = View.VISIBLE
            mFourthAdView2?.visibility = View.VISIBLE

            var i = 0
            mFourthAdDatas.forEach {
                if(!TextUtils.isEmpty(it.image)) {
                    Glide.with(context).load(it.image).into(mAdImgs2[i])
                }
                i++
            }
        } else {
            mFourthAdView1?.visibility = View.GONE
            mFourthAdView2?.visibility = View.GONE
        }
    }

    /**
     * Clears every queued message and runnable, which stops both carousel timers and the headline
     * ticker.
     */
    override fun onDestroy() {
        super.onDestroy()
        mHandler?.removeCallbacksAndMessages(null)
    }

    fun loadAdFail() {

    }

    /**
     * Sizes the status-bar spacer and pushes the refresh layout down by the status bar height plus
     * 50dp. The header is inflated with no parent and passed to GoodAdapter as the grid's header
     * row. All header child views are looked up here, before initEvent needs them.
     */
    fun initView(){
        var statusHeight = StatusBarUtils.getStatusBarHeight(context)
        (view.findViewById<View>(R.id.mStatusView).layoutParams as LinearLayout.LayoutParams).height = statusHeight

        view.findViewById<MyPtrFrameLayout>(R.id.frag_home_refresh_layout).apply {
            val lp = this.layoutParams as FrameLayout.LayoutParams
            // Example: a status bar of 72px at density 3 plus 50dp gives a top margin of 72 + 150
            // = 222px.
            lp.topMargin = statusHeight + DensityUtil.dip2px(context, 50f)
        }

        //初始化顶部数据
        val inflater = LayoutInflater.from(context)
        // The header has no parent here because GoodAdapter attaches it as a list row, not this
        // fragment.
        mHeaderView = inflater.inflate(R.layout.head_home_frag,null)
        if (mHeaderView != null){
            mLlCate = mHeaderView?.findViewById(R.id.ll_top_cate)
            mViewToCate = mHeaderView?.findViewById(R.id.view_to_cate)

            mImgTopBg = mHeaderView?.findViewById(R.id.img_top_bg)
            mAdViewpager = mHeaderView?.findViewById(R.id.frag_home_ad2_viewpager)
            mDotContainer = mHeaderView?.findViewById(R.id.frag_home_viewpager_dot_container)

            mTopAdvertiseView = mHeaderView?.findViewById(R.id.frag_home_top_ad)

            mHeadLineView = mHeaderView?.findViewById(R.id.head_view)
            mAutoTextview = mHeaderView?.findViewById(R.id.act_auto_text_view)

            mViewPager2 = mHeaderView?.findViewById(R.id.frag_viewpaer2)

            mCategoryRecyclerView = mHeaderView?.findViewById(R.id.frag_home_category)
            mCateGoryAdapter = CategoryAdapter(mCategoryDatas, context)
            // The business flag comes from financeData.is_business equal to 1. mApplication must
            // already be set by onCreateView.
            mCateGoryAdapter?.setFlag(mApplication!!.financeData.is_business==1)
            mCategoryRecyclerView?.let {
                it.adapter = mCateGoryAdapter
                it.layoutManager =
                    RecyclerViewNoBugLinearLayoutManager(context)
            }

            (mImgTopBg?.layoutParams as RelativeLayout.LayoutParams).topMargin = -statusHeight - DensityUtil.dip2px(context, 50f)
            mAdImg1 = mHeaderView?.findViewById(R.id.ad1_img)
            mAdImg2 = mHeaderView?.findViewById(R.id.ad2_img)
            mAdImg3 = mHeaderView?.findViewById(R.id.ad3_img)
            mAdImg4 = mHeaderView?.findViewById(R.id.ad4_img)

            mAdImg5 = mHeaderView?.findViewById(R.id.ad5_img)
            mAdImg6 = mHeaderView?.findViewById(R.id.ad6_img)
            mAdImg7 = mHeaderView?.findViewById(R.id.ad7_img)
            mAdImg8 = mHeaderView?.findViewById(R.id.ad8_img)

            mThridAdView = mHeaderView?.findViewById(R.id.thrid_ad)

            mFourthAdView1 = mHeaderView?.findViewById(R.id.fourth_ad_1)
            mFourthAdView2 = mHeaderView?.findViewById(R.id.fourth_ad_2)

            // Insertion order defines the index mapping used by loadAdSuccess, so the images are
            // added in numeric order.
            mAdImg1?.let { mAdImgs.add(it) }
            mAdImg2?.let { mAdImgs.add(it) }
            mAdImg3?.let { mAdImgs.add(it) }
            mAdImg4?.let { mAdImgs.add(it) }

            mAdImg5?.let { mAdImgs2.add(it) }
            mAdImg6?.let { mAdImgs2.add(it) }
            mAdImg7?.let { mAdImgs2.add(it) }
            mAdImg8?.let { mAdImgs2.add(it) }

            mTab1View = mHeaderView?.findViewById(R.id.home_tab1)
            mTab2View = mHeaderView?.findViewById(R.id.home_tab2)
            mTab3View = mHeaderView?.findViewById(R.id.home_tab3)
            mTab4View = mHeaderView?.findViewById(R.id.home_tab4)
            mTab5View = mHeaderView?.findViewById(R.id.home_tab5)
            mTab6View = mHeaderView?.findViewById(R.id.home_tab6)
            mTab7View = mHeaderView?.findViewById(R.id.home_tab7)
            mTab8View = mHeaderView?.findViewById(R.id.home_tab8)
            mTab9View = mHeaderView?.findViewById(R.id.home_tab9)
            mTab10View = mHeaderView?.findViewById(R.id.home_tab10)

            mTab1Img = mHeaderView?.findViewById(R.id.img_tab_1)
            mTab2Img = mHeaderView?.findViewById(R.id.img_tab_2)
            mTab3Img = mHeaderView?.findViewById(R.id.img_tab_3)
            mTab4Img = mHeaderView?.findViewById(R.id.img_tab_4)
            mTab5Img = mHeaderView?.findViewById(R.id.img_tab_5)
            mTab6Img = mHeaderView?.findViewById(R.id.img_tab_6)
            mTab7Img = mHeaderView?.findViewById(R.id.img_tab_7)
            mTab8Img = mHeaderView?.findViewById(R.id.img_tab_8)
            mTab9Img = mHeaderView?.findViewById(R.id.img_tab_9)
            mTab10Img = mHeaderView?.findViewById(R.id.img_tab_10)

            // Stays hidden until loadHeadlinesSuccess finds at least one headline.
            mHeadLineView?.visibility = View.GONE

            mRecommendView = mHeaderView?.findViewById(R.id.recommend_view)
            mImgRecommend = mHeaderView?.findViewById(R.id.img_recommend)
            mRecommendTv = mHeaderView?.findViewById(R.id.recommend_tv)
            mPaihangView = mHeaderView?.findViewById(R.id.paihang_view)
            mImgPaihang = mHeaderView?.findViewById(R.id.img_paihang)
            mPaihangTv = mHeaderView?.findViewById(R.id.paihang_tv)

            // Remote header and tab images skip both the memory cache and the disk cache, so each
            // new view loads them fresh.
            Glide.with(context).load("https://mall.shop.example/source/app/header.png").skipMemoryCache(true).diskCacheStrategy(
                DiskCacheStrategy.NONE).into(mImgTopBg)
            Glide.with(context).load("https://mall.shop.example/source/app/tab/home_tab1.png").skipMemoryCache(true).diskCacheStrategy(
                DiskCacheStrategy.NONE).into(mTab2Img)
            Glide.with(context).load("https://mall.shop.example/source/app/tab/home_tab2.png").skipMemoryCache(true).diskCacheStrategy(
                DiskCacheStrategy.NONE).into(mTab6Img)
            Glide.with(context).load("https://mall.shop.example/source/app/tab/home_tab3.png").skipMemoryCache(true).diskCacheStrategy(
                DiskCacheStrategy.NONE).into(mTab3Img)
            Glide.with(context).load("https://mall.shop.example/source/app/tab/home_tab4.png").skipMemoryCache(true).diskCacheStrategy(
                DiskCacheStrategy.NONE).into(mTab4Img)
            Glide.with(context).load("https://mall.shop.example/source/app/tab/home_tab5.png").skipMemoryCache(true).diskCacheStrategy(
                DiskCacheStrategy.NONE).into(mTab5Img)
            Glide.with(context).load("https://mall.shop.example/source/app/tab/home_tab7.png").skipMemoryCache(true).diskCacheStrategy(
                DiskCacheStrategy.NONE).into(mTab7Img)
            Glide.with(context).load("https://mall.shop.example/source/app/tab/home_tab8.png").skipMemoryCache(true).diskCacheStrategy(
                DiskCacheStrategy.NONE).into(mTab8Img)
            Glide.with(context).load("https://mall.shop.example/source/app/tab/home_tab9.png").skipMemoryCache(true).diskCacheStrategy(
                DiskCacheStrategy.NONE).into(mTab9Img)
            Glide.with(context).load("https://mall.shop.example/source/app/tab/home_tab10.png").skipMemoryCache(true).diskCacheStrategy(
                DiskCacheStrategy.NONE).into(mTab10Img)
            Glide.with(context).load("https://mall.shop.example/source/app/tab/home_tab6.png").skipMemoryCache(true).diskCacheStrategy(
                DiskCacheStrategy.NONE).into(mTab1Img)
        }

        // Uses two columns. The same manager is passed to the scroll listener in initEvent to
        // detect the end of the list.
        mGridLayoutManager = MyGridLayoutManager(context, 2)
        view.findViewById<RecyclerView>(R.id.frag_home_recycler_view).apply {
            layoutManager = mGridLayoutManager
        }

        // The adapter shares mGoodDatas, so the callbacks only change the list and then post
        // message 3 or 4 to refresh it.
        mGoodAdapter = GoodAdapter(mGoodDatas, activity)
        mGoodAdapter?.setHeadView(mHeaderView)
        mGoodAdapter?.setNoMoreStr("更多好物，敬请期待")
        view.findViewById<RecyclerView>(R.id.frag_home_recycler_view).apply {
            adapter = mGoodAdapter
        }

        view.findViewById<RelativeLayout>(R.id.mSignView).setOnClickListener {
            CommonUtil.navigateToWebView(context, "https://mall.shop.example/web/game/sign.html", true)
        }

        Glide.with(context).load("https://mall.shop.example/source/app/header.png").skipMemoryCache(true).diskCacheStrategy(
            DiskCacheStrategy.NONE).into(view.findViewById<ImageView>(R.id.img_bg_top))

        // Plays the local sign-in drawable as an animated GIF.
        Glide.with(context).load(R.drawable.signin).asGif().into(view.findViewById<ImageView>(R.id.img_sign))
    }

    fun initEvent(){
        // Ignores the trigger once mHasMoreData is false. Otherwise it marks loading, raises the
        // page and fetches. Both loadMoreData callbacks clear the loading flag again.
        mScrollListener = object : EndLessOnScrollListener(mGridLayoutManager, mGoodAdapter) {
            override fun onLoadMore() {
                if (mHasMoreData) {
                    mScrollListener?.setLoadding(true)
                    mCurrentPage = mCurrentPage + 1
                    loadMoreData()
                }
            }
        }
        view.findViewById<RecyclerView>(R.id.frag_home_recycler_view).addOnScrollListener(mScrollListener)

        view.findViewById<RelativeLayout>(R.id.mSearchView1).setOnClickListener {
            val intent = Intent(context, SearchActivity::class.java)
            startActivity(intent)
        }
        
        view.findViewById<RelativeLayout>(R.id.mMessageView).setOnClickListener {
            val intent = Intent(context, MessageActivity::class.java)
            startActivity(intent)
        }
        
        mViewToCate?.setOnClickListener{
            (activity as MainActivity).navigateToCategoryFragment(-1)
        }

        // Each click checks the size, matching the rule under which these images are filled, so
        // only a four-entry list is indexed.
        mAdImg1?.setOnClickListener { if(mThridAdDatas.size == 4) onAdvertiseClick(mThridAdDatas[0]) }
        mAdImg2?.setOnClickListener { if(mThridAdDatas.size == 4) onAdvertiseClick(mThridAdDatas[1]) }
        mAdImg3?.setOnClickListener { if(mThridAdDatas.size == 4) onAdvertiseClick(mThridAdDatas[2]) }
        mAdImg4?.setOnClickListener { if(mThridAdDatas.size == 4) onAdvertiseClick(mThridAdDatas[3]) }

        mAdImg5?.setOnClickListener { onAdvertiseClick(mFourthAdDatas[0]) }
        mAdImg6?.setOnClickListener { onAdvertiseClick(mFourthAdDatas[1]) }
        mAdImg7?.setOnClickListener { onAdvertiseClick(mFourthAdDatas[2]) }
        mAdImg8?.setOnClickListener { onAdvertiseClick(mFourthAdDatas[3]) }

        // Returns the grid to the top and resets the offset the scroll listener tracks, so its
        // scrolled-distance state matches the new position. Then it hides the button.
        view.findViewById<ImageView>(R.id.mTopImage).setOnClickListener{
            view.findViewById<RecyclerView>(R.id.frag_home_recycler_view).scrollToPosition(0)
            mScrollListener?.setmCurrentY(0)
            view.findViewById<ImageView>(R.id.mTopImage).visibility = View.GONE
        }

        mTab1View?.setOnClickListener {
            (activity as MainActivity).navigateToFindFragment()
        }

        mTab2View?.setOnClickListener {
            val intent = Intent(context, ExperienceActivity::class.java)
            startActivity(intent)
        }

        mTab3View?.setOnClickListener {
            val intent = Intent(context, NewerActivity::class.java)
            startActivity(intent)
        }

        mTab4View?.setOnClickListener {
            val intent = Intent(context, BrandActivity::class.java)
            startActivity(intent)
        }

        mTab5View?.setOnClickListener {
            val intent = Intent(context, UtensilActivity::class.java)
            startActivity(intent)
        }

        mTab6View?.setOnClickListener {
            val intent = Intent(context, IntegralActivity::class.java)
            startActivity(intent)
        }

        mTab7View?.setOnClickListener {
            CommonUtil.navigateToWebView(context, "https://mall.shop.example/wap/join/index.html", true)
        }

        mTab8View?.setOnClickListener {
            val intent = Intent(context, YangActivity::class.java)
            startActivity(intent)
        }

        mTab9View?.setOnClickListener {
            CommonUtil.navigateToFullWebView(context, "https://mall.shop.example/web/information/index.html", true)
        }

        mTab10View?.setOnClickListener{
            CommonUtil.navigateToFullWebView(context, "https://mall.shop.example/web/School/index", true)
        }

        // Acts only when switching away from the other tab: it swaps the colors and icons, then
        // reloads from page 1 with the new type.
        mRecommendView?.setOnClickListener {
            if(mCurrentIndex != 1){
                mCurrentIndex = 1
                mRecommendTv?.setTextColor(this.resources.getColor(R.color.home_good_tab_select_color))
                mImgRecommend?.setImageResource(R.drawable.icon_recom_select)

                mPaihangTv?.setTextColor(this.resources.getColor(R.color.home_good_tab_normal_color))
                mImgPaihang?.setImageResource(R.drawable.icon_paihang_normal)

                loadRecommendData()
            }
        }

        mPaihangView?.setOnClickListener {
            if(mCurrentIndex != 2){
                mCurrentIndex = 2
                mPaihangTv?.setTextColor(this.resources.getColor(R.color.home_good_tab_select_color))
                mRecommendTv?.setTextColor(this.resources.getColor(R.color.home_good_tab_normal_color))

                mImgRecommend?.setImageResource(R.drawable.icon_recom_noraml)
                mImgPaihang?.setImageResource(R.drawable.icon_paihang_select)

                loadRecommendData()
            }
        }

        // mRunnable raises mAutoIndex after it sets the text, so the headline on screen is
        // mAutoIndex - 1, taken modulo the headline count. Before the first tick the index is
        // clamped to 0. For example, after two ticks mAutoIndex is 2, so item 1 opens. Type "0"
        // opens content as a web page, full screen unless full_screen is "0". Type "1" treats
        // content as a goods id.
        mAutoTextview?.setOnClickListener{
            var index = mAutoIndex - 1
            if(index < 0) {
                index = 0
            }
            if(mAutoDatas.size > 0) {
                val show = index % mAutoDatas.size
                LogUtils.d(TAG, "index:$show")
                val item = mAutoDatas[show]
                if (item.type == "0") {
                    if(item.full_screen == "0"){
                        CommonUtil.navigateToWebView(context, item.content, true)
                    } else {
                        CommonUtil.navigateToFullWebView(context, item.content, true)
                    }
                } else if(item.type == "1"){
                    val intent = Intent(context, GoodDetailActivity::class.java)
                    intent.putExtra("good_id", item.content)
                    startActivity(intent)
                }
            }
        }
    }
    
    /**
     * Opens the label screen with the label id and title passed as extras.
     */
    private fun navigateToLabel(labelId:String, title:String){
        val intent = Intent(context, LabelActivity::class.java)
        intent.putExtra("label_id", labelId)
        intent.putExtra("title", title)
        startActivity(intent)
    }

    /**
     * Shows a dialog. Its positive button opens this app's system details settings screen, found
     * through a package URI built from the activity's package name; its negative button just
     * closes the dialog.
     */
    protected fun showRationale(title: String, message: String) {
        mDialog = AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage("$message\n设置路径：设置->应用->玉米豆->权限")
                .setPositiveButton("去设置",
                        object : DialogInterface.OnClickListener{
                            override fun onClick(di: DialogInterface, i: Int) {
                                val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                                intent.setData(Uri.parse("package:" + activity.packageName))
                                startActivity(intent)
                                mDialog?.dismiss()
                            }

                        })
                .setNegativeButton("取消",
                        object : DialogInterface.OnClickListener{
                            override fun onClick(di: DialogInterface, i: Int) {
                                mDialog?.dismiss()
                            }

                        })
                .create()


        mDialog?.show()
    }

    /**
     * Fetches every ad section in one request and routes each section by its type string into the
     * matching list, replacing the previous contents. Failures and successes both end with message
     * 1, so the header is refreshed either way. Any running carousel timer is removed first, so
     * loadAdSuccess can schedule it again.
     */
    private fun loadAd(){
        mOkHttpUtils?.OkHttpPost(getAdParams(), "https://mall.shop.example/index.php/Api/FranchiseHome/get_banner", object :OkHttpUtils.ResponseCallback{
            override fun onFail(errorStr: String?) {
                LogUtils.d(TAG, "ad:$errorStr")
                mHandler?.sendEmptyMessage(1)
            }

            override fun onResponse(responseStr: String?) {
                LogUtils.d(TAG, "ad:$responseStr")
                val token: Type = object : TypeToken<Result<ArrayList<AdvertiseItem>?>>() {}.type
                val appBean = JsonParser.jsonToList<Result<ArrayList<AdvertiseItem>?>>(responseStr, token)
                if(appBean?.errorCode == 0 && appBean.data != null){
                    appBean.data?.forEach {
                        if(it.type == "top"){
                            if(it.itemList != null){
                                mTopAdDatas.clear()
                                mTopAdDatas.addAll(it.itemList as Collection<AdvertiseDetialItem>)

                                // Adds the wrap copies for the looping carousel. For example,
                                // [A,B] becomes [B,A,B,A]: the first is appended, then the
                                // original last is inserted at index 0.
                                if(mTopAdDatas.size >= 2){
                                    val first = mTopAdDatas.get(0)
                                    val last = mTopAdDatas.get(mTopAdDatas.size - 1)
                                    mTopAdDatas.add(first)
                                    mTopAdDatas.add(0, last)
                                }
                            }
                        }

                        if(it.type == "middle"){
                            if(it.itemList != null){
                                mMiddleAdDatas.clear()
                                mMiddleAdDatas.addAll(it.itemList as Collection<AdvertiseDetialItem>)
                                if(mMiddleAdDatas.size >= 2){
                                    val first = mMiddleAdDatas.get(0)
                                    val last = mMiddleAdDatas.get(mMiddleAdDatas.size - 1)
                                    mMiddleAdDatas.add(first)
                                    mMiddleAdDatas.add(0, last)
                                }
                            }
                        }

                        if(it.type == "bottom_experience"){
                            if(it.itemList != null){
                                mThridAdDatas.clear()
                                mThridAdDatas.addAll(it.itemList as Collection<AdvertiseDetialItem>)
                            }
                        }

                        if(it.type == "fourth_experience"){
                            if(it.itemList != null){
                                mFourthAdDatas.clear()
                                mFourthAdDatas.addAll(it.itemList as Collection<AdvertiseDetialItem>)
                            }
                        }

                        if(it.type == "bottom"){
                            if(it.itemList != null){
                                mThridAdDatas.clear()
                                mThridAdDatas.addAll(it.itemList as Collection<AdvertiseDetialItem>)
                            }
                        }

                        if(it.type == "fourth"){
                            if(it.itemList != null){
                                mFourthAdDatas.clear()
                                mFourthAdDatas.addAll(it.itemList as Collection<AdvertiseDetialItem>)
                            }
                        }
                    }

                    // Removes the timers before message 1 is posted, so loadAdSuccess does not add
                    // a second running copy.
                    mHandler?.removeCallbacks(mBannerRunnable)
                    mHandler?.removeCallbacks(mBannerRunnable2)
                }
                mHandler?.sendEmptyMessage(1)
            }
        })
    }
    
    /**
     * Sends the same fixed uid on every call, whatever the login state.
     */
    private fun getAdParams():Map<String,String>{
        val params = HashMap<String, String>()
        params.put("uid", "3")
        return params
    }

    /**
     * Same page scheme as MyPagerAdapter, but it loads the full image at a fixed size of 360 by 80
     * dp.
     */
    inner class MyPagerAdapter2(val mDatas: List<AdvertiseDetialItem>?) : PagerAdapter() {
        val fragment get() = this@HomeFragment
        override fun isViewFromObject(view: View, `object`: Any): Boolean {
            return view === `object`
        }

        override fun getCount(): Int {
            return mDatas?.size ?: 0
        }

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val item = RoundedImageView(context)
            item.scaleType = ImageView.ScaleType.CENTER_CROP

            item.cornerRadius = DensityUtil.dip2px(context, 8f).toFloat()

            if (!TextUtils.isEmpty(mDatas!![position].image) && !(activity.isDestroyed)) {
                RoundTransformation(context, DensityUtil.dip2px(context, 6f))
                Glide.with(context).load(mDatas[position].image).override(DensityUtil.dip2px(context, 360f), DensityUtil.dip2px(context, 80f)).into(item)
            }

            item.setOnClickListener {
                mDatas?.get(position)?.let { onAdvertiseClick(it) }
            }
            container.addView(item)
            return item
        }

        override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
            val item = `object` as View
            container.removeView(item)
        }
    }

    /**
     * Dispatches on the ad type. "0" opens url full screen in a web view, "1" treats url as a
     * goods id, and any other type does nothing.
     */
    internal fun onAdvertiseClick(item:AdvertiseDetialItem) {
        item.run {
            when (this.type) {
                "0" -> CommonUtil.navigateToFullWebView(context, this.url, true)
                "1" -> {
                    val intent = Intent(context, GoodDetailActivity::class.java)
                    intent.putExtra("good_id", this.url)
                    startActivity(intent)
                }
            }
        }
    }

    private fun showToast(content: String?){
        ToastUtils.show(content)
    }
    
    /**
     * Posts a scanned code to the server and acts on the parsed reply. Type "1" opens goods detail
     * with the result as the id. Type "3" opens a web view for http or https results and otherwise
     * passes the text to CodeResultActivity. Type "2" and an empty result do nothing, and any
     * parse exception is dropped without notice.
     */
    private fun uploadQrcode(result: String) {
        mOkHttpUtils?.OkHttpPost(getCodeParams(result), "https://mall.shop.example/index.php/Api/qrcode/parse_code", object :OkHttpUtils.ResponseCallback{
            override fun onFail(errorStr: String?) {
                LogUtils.d(TAG, "qrcode:$errorStr")
            }

            override fun onResponse(responseStr: String?) {
                LogUtils.d(TAG, "qrcode:$responseStr")
                try{
                    val json = JSONObject(responseStr)
                    if (json.getInt("error_code") == 0) {
                        val result = json.getJSONObject("data")
                        if (result != null) {
                            val type = result.getString("type")
                            val data = result.getString("result")
                            if(!TextUtils.isEmpty(data)){
                                if (type == "1") {
                                    //商品
                                    val intent = Intent(context, GoodDetailActivity::class.java)
                                    intent.putExtra("good_id", data)
                                    startActivity(intent)
                                } else if (type == "2") {
                                } else if (type == "3") {
                                    if(data.startsWith("http://") || data.startsWith("https://")){
                                        CommonUtil.navigateToWebView(context, data, true)
                                    } else {
                                        val intent = Intent(context, CodeResultActivity::class.java)
                                        intent.putExtra("code", data)
                                        startActivity(intent)
                                    }
                                }
                            }
                        }
                    }
                } catch (e:Exception){

                }
            }
        })
    }
    
    /**
     * Sends the scanned text under the "url" key.
     */
    fun getCodeParams(result: String):Map<String,String>{
        val map = HashMap<String,String>()
        map.put("url", result);
        return map;
    }

    /**
     * Replaces the category list only when errorCode is 0 and data is present, then posts message
     * 5 to refresh its adapter. Failures only log.
     */
    private fun loadCategory() {
        mOkHttpUtils?.OkHttpPost(getCategoryParams(), "https://mall.shop.example/index.php/Api/FranchiseHome/get_market_class_good", object :OkHttpUtils.ResponseCallback{
            override fun onFail(errorStr: String?) {
                LogUtils.d(TAG, "category:$errorStr")
            }

            override fun onResponse(responseStr: String?) {
                LogUtils.d(TAG, "category:$responseStr")
                val token: Type = object : TypeToken<Result<ArrayList<Category>?>>() {}.type
                val result = JsonParser.jsonToList<Result<ArrayList<Category>?>>(responseStr, token)
                if(result?.errorCode == 0){
                    result.data?.let {
                        mCategoryDatas.clear()
                        mCategoryDatas.addAll(it as Collection<Category>)
                        mHandler?.sendEmptyMessage(5)
                    }
                }
            }
        })
    }

    /**
     * On success, a fixed entry is put in front of the server categories and another at the end,
     * and message 7 rebuilds the strip. Failures leave the strip unchanged.
     */
    private fun loadTopCategory() {
        mOkHttpUtils?.OkHttpPost(getCategoryParams(), "https://mall.shop.example/index.php/Api/FranchiseGood/get_good_class", object :OkHttpUtils.ResponseCallback{
            override fun onFail(errorStr: String?) {

            }

            override fun onResponse(responseStr: String?) {
                val token: Type = object : TypeToken<Result<ArrayList<Category1>?>>() {}.type
                val result = JsonParser.jsonToList<Result<ArrayList<Category1>?>>(responseStr, token)
                if(result?.errorCode == 0){
                    result.data?.let {
                        mTopCateDatas.clear()
                        mTopCateDatas.addAll(it as Collection<Category1>)

                        val headCate = Category1()
                        headCate.name = "品牌精选"
                        mTopCateDatas.add(0, headCate)

                        val activeCate = Category1()
                        activeCate.name = "活动专区"
                        mTopCateDatas.add(activeCate)
                        mHandler?.sendEmptyMessage(7)
                    }
                }
            }
        })
    }

    /**
     * Sends an empty uid when nobody is logged in.
     */
    private fun getCategoryParams():Map<String,String>{
        val map = HashMap<String,String>()
        map.put("uid", mApplication?.loginInfo?.id ?: "")
        return map
    }

    /**
     * Restarts paging: page 1, the current tab type, and the list replaced instead of appended. A
     * result with fewer than PAGE_COUNT items ends paging. For example, 7 items turn the footer to
     * no-more, while 10 keep loading enabled. A failure or a nonzero errorCode also stops paging
     * and resets the footer to its initial state.
     */
    private fun loadRecommendData() {
        mCurrentPage = 1
        mOkHttpUtils?.OkHttpPost(getRecommendParams(), "https://mall.shop.example/index.php/Api/FranchiseHome/get_good_recommend", object :OkHttpUtils.ResponseCallback{
            override fun onFail(errorStr: String?) {
                LogUtils.d(TAG, "data:$errorStr")
                mHasMoreData = false
                mGoodAdapter?.setLoadingState(LoadingMoreAdapter.LOADING_INIT)
                mHandler?.sendEmptyMessage(4)
            }

            override fun onResponse(responseStr: String?) {
                LogUtils.d(TAG, "data:$responseStr")
                val token: Type = object : TypeToken<Result<ArrayList<GoodItem>?>>() {}.type
                val result = JsonParser.jsonToList<Result<ArrayList<GoodItem>?>>(responseStr, token)
                if(result?.errorCode == 0){
                    result.run {
                        if(data != null){
                            mGoodDatas.clear()
                            mGoodDatas.addAll(data!! as Collection<GoodItem>)
                        }

                        if(mGoodDatas.size < PAGE_COUNT){
                            mHasMoreData = false
                            mGoodAdapter?.setLoadingState(LoadingMoreAdapter.LOADING_NO_MORE)
                        } else {
                            mHasMoreData = true
                            mGoodAdapter?.setLoadingState(LoadingMoreAdapter.LOADING_MORE)
                        }

                        mHandler?.sendEmptyMessage(3)
                    }
                } else {
                    mHasMoreData = false
                    mGoodAdapter?.setLoadingState(LoadingMoreAdapter.LOADING_INIT)
                    mHandler?.sendEmptyMessage(4)
                }
            }
        })
    }
    
    /**
     * Reads mCurrentIndex and mCurrentPage at call time, so callers must update them before the
     * request is built.
     */
    private fun getRecommendParams():Map<String,String>{
        val paramsMap = HashMap<String, String>()
        paramsMap.put("uid", mApplication?.loginInfo?.id ?: "")
        paramsMap.put("type", mCurrentIndex.toString())
        paramsMap.put("page", mCurrentPage.toString())
        paramsMap.put("limit", PAGE_COUNT.toString())
        return paramsMap
    }

    /**
     * Appends the next page to mGoodDatas. On failure it rolls back mCurrentPage, so the next
     * scroll asks for the same page again. For example, page 3 fails, the page drops to 2, and the
     * next onLoadMore requests 3 again. The footer shows an error in that case.
     */
    fun loadMoreData() {
        mOkHttpUtils?.OkHttpPost(getRecommendParams(), "https://mall.shop.example/index.php/Api/FranchiseHome/get_good_recommend", object :OkHttpUtils.ResponseCallback{
            override fun onFail(errorStr: String?) {
                LogUtils.d(TAG, "moredata:$errorStr")
                mCurrentPage = mCurrentPage - 1
                mScrollListener?.setLoadding(false)
                mGoodAdapter?.setLoadingState(LoadingMoreAdapter.LOAD_ERROR)
                mHandler?.sendEmptyMessage(4)
            }

            override fun onResponse(responseStr: String?) {
                LogUtils.d(TAG, "moredata:$responseStr")
                // Cleared before parsing, so the listener can trigger again whatever the outcome.
                mScrollListener?.setLoadding(false)
                val token: Type = object : TypeToken<Result<ArrayList<GoodItem>?>>() {}.type
                val result = JsonParser.jsonToList<Result<ArrayList<GoodItem>?>>(responseStr, token)
                if(result?.errorCode == 0){
                    result.run {
                        if(data != null){
                            mGoodDatas.addAll(data as Collection<GoodItem>)
                        }

                        // a missing page counts as the end of the list
                        if((data?.size ?: 0) < PAGE_COUNT){
                            mHasMoreData = false
                            mGoodAdapter?.setLoadingState(LoadingMoreAdapter.LOADING_NO_MORE)
                        } else {
                            mHasMoreData = true
                            mGoodAdapter?.setLoadingState(LoadingMoreAdapter.LOADING_MORE)
                        }

                        mHandler?.sendEmptyMessage(3)
                    }
                } else {
                    // A server error code on a later page marks the footer as failed.
                    mHasMoreData = false
                    mGoodAdapter?.setLoadingState(LoadingMoreAdapter.LOAD_ERROR)
                }
                mHandler?.sendEmptyMessage(3)
            }
        })
    }

    /**
     * Holds the fragment through a WeakReference, so pending messages do not keep it reachable.
     * The no-argument Handler binds to the looper of the thread that creates it, which is
     * onViewCreated's thread. Messages that arrive after the fragment is collected are ignored.
     * Codes 3 and 4 both refresh the goods grid, 5 the category list, 1 the ads, 6 the headline
     * and 7 the category strip.
     */
    private class MyHandler internal constructor(fragment: HomeFragment) :
            Handler() {
        internal var mFragment: WeakReference<HomeFragment>? = WeakReference<HomeFragment>(fragment)

        override fun handleMessage(msg: Message) {
            val fragment = mFragment?.get()
            fragment?.run {
                when (msg.what) {
                    1 -> fragment.loadAdSuccess()
                    2 -> fragment.loadAdFail()
                    3 -> fragment.mGoodAdapter?.notifyDataSetChanged()
                    4 -> fragment.mGoodAdapter?.notifyDataSetChanged()
                    5 -> fragment.mCateGoryAdapter?.notifyDataSetChanged()
                    6 -> fragment.loadHeadlinesSuccess()
                    7 -> fragment.loadTopCateSuccess()
                    else -> {}
                }
            }
        }
    }

    /**
     * On success, the headline list is replaced and message 6 is posted, which shows the bar and
     * starts the ticker. Failures only log.
     */
    private fun loadHeadlineData() {
        mOkHttpUtils?.OkHttpPost(getHeadParams(), "https://mall.shop.example/index.php/Api/FranchiseHome/load_headline_data", object :OkHttpUtils.ResponseCallback{
            override fun onFail(errorStr: String?) {
                LogUtils.d(TAG, "headlines:$errorStr")
            }

            override fun onResponse(responseStr: String?) {
                LogUtils.d(TAG, "headlines:$responseStr")
                val token: Type = object : TypeToken<Result<ArrayList<HeadlineItem>?>>() {}.type
                val result = JsonParser.jsonToList<Result<ArrayList<HeadlineItem>?>>(responseStr, token)
                if(result?.errorCode == 0){
                    result.data?.let {
                        mAutoDatas.clear()
                        mAutoDatas.addAll(it as Collection<HeadlineItem>)
                        mHandler?.sendEmptyMessage(6)
                    }
                }
            }
        })
    }

    /**
     * Headlines are requested with no parameters.
     */
    private fun getHeadParams():Map<String,String>{
        val map = HashMap<String,String>()
        return map;
    }

    private var mHeadMoveSize = 0;

    /**
     * Reposts itself before doing any work, so the 5-second cycle continues even when a later step
     * throws. The catch also covers an empty headline list, where the modulo by zero would throw.
     * With three headlines, the ticks show items 0, 1, 2, 0 and so on.
     */
    private val mRunnable = object :Runnable{
        override fun run() {
            try {
                mHandler?.postDelayed(this, 5000L)
                mAutoTextview?.next()
                mAutoTextview?.setText(mAutoDatas[mAutoIndex % mAutoDatas.size].title)
                mAutoIndex++
            } catch (e:Exception){
                e.printStackTrace()
            }
        }
    }
}
