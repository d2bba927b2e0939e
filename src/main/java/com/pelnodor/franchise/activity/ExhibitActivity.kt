/*
 * Shows an exhibition goods list that can switch between a two-column grid and a single-column
 * list, with a looping image banner as the list header. onCreate builds the views and wires the
 * scroll listeners and the layout toggle, then starts the first-page request and the banner
 * request. Network callbacks fill mDatas or mBannerDatas and set adapter loading states, then post
 * numbered messages to MyHandler, which calls back into the activity to update views. Both
 * adapters share mDatas and the same header view, and both scroll listeners share the paging state
 * in mCurrentPage and mHasMoreData.
 */
package com.pelnodor.franchise.activity

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.support.v4.view.PagerAdapter
import android.support.v4.view.ViewPager
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout

import com.bumptech.glide.Glide
import com.google.gson.reflect.TypeToken
import com.pelnodor.franchise.EndLessOnScrollListener
import com.pelnodor.franchise.R
import com.pelnodor.franchise.adapter.GoodAdapter
import com.pelnodor.franchise.adapter.SingleGoodAdapter
import com.pelnodor.franchise.base.LoadingMoreAdapter
import com.pelnodor.franchise.base.SuperBaseActivity
import com.pelnodor.franchise.bean.GoodItem
import com.pelnodor.franchise.bean.Result
import com.pelnodor.franchise.bean.YigouBanner
import com.pelnodor.franchise.utils.CommonUtil
import com.pelnodor.franchise.utils.DensityUtil
import com.pelnodor.franchise.utils.JsonParser
import com.pelnodor.franchise.utils.LogUtils
import com.pelnodor.franchise.utils.OkHttpUtils
import com.pelnodor.franchise.view.MyGridLayoutManager
import com.pelnodor.franchise.view.RecyclerViewNoBugLinearLayoutManager
import com.pelnodor.franchise.view.TitleView
import com.pelnodor.franchise.widget.ViewPagerFixed
import kotlinx.android.synthetic.main.activity_exhibit.*

import java.lang.ref.WeakReference

/**
 * 展会商品列表
 */
class ExhibitActivity : SuperBaseActivity() {

    private var TAG = "ExhibitActivity"
    private var mAdapter: GoodAdapter? = null
    private var mSingleAdapter: SingleGoodAdapter? = null
    /**
     * Page size, sent as "limit". A page that returns at least this many items is taken to mean
     * more pages exist.
     */
    private val PAGE_COUNT = 10
    /**
     * Both adapters read this same list. The first load replaces its contents and each load-more
     * appends to it.
     */
    private var mDatas: ArrayList<GoodItem> = ArrayList()//展示内容
    private var mCurrentPage = 1//页面
    /**
     * Both scroll listeners check this before asking for another page. It is cleared on any
     * failure and on any short page.
     */
    private var mHasMoreData = true
    private var mOkHttpUtils: OkHttpUtils? = null
    private var mLayoutManager: MyGridLayoutManager? = null
    private var mLinearLayoutManager: RecyclerViewNoBugLinearLayoutManager? = null
    private var mScrollListener: EndLessOnScrollListener? = null
    private var mScrollListener2: EndLessOnScrollListener? = null
    private var mModeIndex = 1//0:单列 1:双列
    private var mHeadView: View? = null
    private var mPagerAdapter: MyPagerAdapter? = null  //banner adapter
    /**
     * Pager position of the highlighted dot. The dot's child index is this value minus 1, because
     * pager position 0 holds a padding copy.
     */
    private var mCurrentViewpagerIndex = 1
    private var mViewPager: ViewPagerFixed? = null
    private var mBannerView: View? = null
    private var mBannerDatas: ArrayList<YigouBanner> = ArrayList()
    private var mHandler: MyHandler? = null
    /**
     * Moves forward one page and reposts itself every 5000 ms, wrapping by the padded list size.
     * For example, banners A,B,C are padded to C,A,B,C,A (size 5). From position 3 it moves to 4,
     * the copy of A, and the page listener then jumps back to 1 once scrolling is idle.
     */
    private var mBannerRunnable: Runnable = object : Runnable {
        override fun run() {
            mViewPager?.setCurrentItem(((mViewPager?.currentItem?.plus(1))!! % mBannerDatas.size), true)
            mHandler?.postDelayed(this, 5000)
        }
    }
    private var mDotContainer: LinearLayout? = null


    //load banner success
    private fun loadBannerSuccess() {
        // Clearing any pending auto-scroll first means a repeated message 6 cannot leave two
        // timers advancing the pager.
        mHandler?.removeCallbacks(mBannerRunnable)
        if (mBannerDatas.size > 0) {
            mBannerView?.visibility = View.VISIBLE
            refreshBanner()
        } else {
            mBannerView?.visibility = View.GONE
        }
    }

    /**
     * With two or more banners, the list is padded with a copy of the last item at the front and a
     * copy of the first at the end. Swiping past either edge therefore lands on a duplicate, and
     * the pager then silently jumps to the matching real page. This edits mBannerDatas in place,
     * and the pager adapter reads that same list.
     */
    private fun refreshBanner() {
        if (mBannerDatas.size > 0) {
            mHeadView?.visibility = View.VISIBLE
            mPagerAdapter?.notifyDataSetChanged()
            if (mBannerDatas.size >= 2) {
                mDotContainer?.visibility = View.VISIBLE
                val first = mBannerDatas[0]
                val end = mBannerDatas[mBannerDatas.size - 1]

                mBannerDatas.add(first)
                mBannerDatas.add(0, end)
                // The list now has two more items than there are real banners, so the pager must
                // see the new count before it is moved to position 1.
                mPagerAdapter?.notifyDataSetChanged()
                mViewPager?.setCurrentItem(1, false)
                mCurrentViewpagerIndex = 1

                mViewPager?.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
                    override fun onPageScrollStateChanged(state: Int) {
                        // State 0 is idle. The jump waits until the scroll animation has finished,
                        // so the swap from duplicate to real page is not seen.
                        if (state == 0) {
                            val item = mViewPager?.currentItem
                            // The last index is the copy of the first banner, whose real page is
                            // at position 1.
                            if (item == mBannerDatas.size - 1) {
                                mViewPager?.setCurrentItem(1, false)//这个方法有第二个参数 smoothScroll。如果为true，则会有翻页动画
                            }
                            // Index 0 is the copy of the last banner, whose real page is at size -
                            // 2. With C,A,B,C,A, position 0 jumps to 3.
                            if (item == 0) {
                                mViewPager?.setCurrentItem(mBannerDatas.size - 2, false)
                            }
                        }
                    }

                    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

                    }

                    override fun onPageSelected(position: Int) {
                        // Padding positions have no dot. The dots update when the silent jump
                        // selects the real page.
                        if (position == 0 || position == mBannerDatas.size - 1) return

                        // Dots skip the padding entry at position 0, so each dot's index is its
                        // pager position minus 1.
                        var previousPoint = mDotContainer?.getChildAt(mCurrentViewpagerIndex - 1)
                        var toPoint = mDotContainer?.getChildAt(position - 1)

                        // The selected dot is 14dp wide and the others are 6dp. The previous dot
                        // is shrunk before the new one is widened.
                        previousPoint?.setBackgroundResource(R.drawable.bg_dot_normal)
                        ((previousPoint?.layoutParams) as LinearLayout.LayoutParams).width = DensityUtil.dip2px(this@ExhibitActivity, 6f)

                        toPoint?.setBackgroundResource(R.drawable.bg_dot_selected)
                        (toPoint?.layoutParams as LinearLayout.LayoutParams).width = DensityUtil.dip2px(this@ExhibitActivity, 14f)

                        mCurrentViewpagerIndex = position
                    }

                })
                //5秒后自动轮播
                mHandler?.postDelayed(mBannerRunnable, 5000)
                //初始化小圆点
                mDotContainer?.removeAllViews()
                // Creates one dot per real banner by skipping the two padding entries. The dot for
                // position 1 starts selected and wide, matching setCurrentItem(1) above.
                for (i in 0 until mBannerDatas.size) {
                    if (i == 0 || i == mBannerDatas.size - 1) continue

                    var params: LinearLayout.LayoutParams
                    var dot = View(this)
                    if (i == 1) {
                        dot.setBackgroundResource(R.drawable.bg_dot_selected)
                        params = LinearLayout.LayoutParams(DensityUtil.dip2px(this, 14f), DensityUtil.dip2px(this, 6f))
                    } else {
                        dot.setBackgroundResource(R.drawable.bg_dot_normal)
                        params = LinearLayout.LayoutParams(DensityUtil.dip2px(this, 6f), DensityUtil.dip2px(this, 6f))
                    }
                    params.leftMargin = DensityUtil.dip2px(this, 5f)
                    dot.layoutParams = params
                    mDotContainer?.addView(dot)
                }
            } else {
                // A single banner gets no padding, no dots and no auto-scroll.
                mViewPager?.setCurrentItem(0)
                mDotContainer?.visibility = View.GONE
                mPagerAdapter?.notifyDataSetChanged()
            }
        } else {
            // With no banners, the whole header view is hidden.
            mHeadView?.visibility = View.GONE
        }
    }

    //unknown error
    private fun unknownError(errorStr: String) {
        // Reached through handler message 5 and shows the text as a toast.
        showToast(errorStr)
    }

    //加载数据成功
    private fun loadSuccess() {
        // Runs on message 1, after either the first load or a load-more. Both adapters are
        // notified because both read mDatas. The empty-result view shows only when the list is
        // empty.
        mLoadingView?.stopAnim()
        mLoadingView?.visibility = View.GONE
        mAdapter?.notifyDataSetChanged()
        mSingleAdapter?.notifyDataSetChanged()
        if (mDatas.size > 0) {
            mNoResultView.visibility = View.GONE
        } else {
            mNoResultView.visibility = View.VISIBLE
        }
    }

    /**
     * Runs on message 2. It chooses the error text by checking whether the raw error string begins
     * with the UnknownHostException class name; any other error gets the generic text. The
     * no-result view is hidden so that only the error view shows.
     */
    fun loadFail(errorStr: String) {
        mLoadingView?.stopAnim()
        mLoadingView?.visibility = View.GONE
        if (errorStr.startsWith("java.net.UnknownHostException")) {
            mErrorView.setErrorText(resources.getString(R.string.load_error_unknown_host))
            mErrorView.setErrorImg(R.drawable.icon_nonet)
        } else {
            mErrorView.setErrorText(resources.getString(R.string.unknown_error))
            mErrorView.setErrorImg(R.drawable.icon_outime)
        }
        mErrorView.visibility = View.VISIBLE
        mNoResultView.visibility = View.GONE
        mAdapter?.notifyDataSetChanged()
    }


    /**
     * Runs on message 3 and redraws both adapters so their LOAD_ERROR footer state shows.
     */
    fun loadMoreFail() {
        mAdapter?.notifyDataSetChanged()
        mSingleAdapter?.notifyDataSetChanged()
    }


    /**
     * The handler must exist before the requests start, because their callbacks post to it.
     * initView must run before initEvent, because the listeners are built from the adapters and
     * layout managers it creates.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_exhibit)
        mOkHttpUtils = OkHttpUtils()
        mHandler = MyHandler(this)

        initView()
        initEvent()
        loadData()
        loadBanner()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Drops queued messages and the pending banner runnable, so neither runs after destroy.
        mHandler?.removeCallbacksAndMessages(null)
        //取消所有Handler消息
    }

    private fun initView() {
        // The header is inflated with no parent and handed to both adapters. mBannerDatas is
        // passed by reference, so later changes reach the pager once it is notified.
        mHeadView = layoutInflater.inflate(R.layout.head_exhibit, null)
        mHeadView?.apply {
            mViewPager = mHeadView?.findViewById(R.id.viewpager)
            mBannerView = mHeadView?.findViewById(R.id.banner_view)
            mDotContainer = mHeadView?.findViewById(R.id.banner_dot_container)
        }
        mPagerAdapter = MyPagerAdapter(mBannerDatas)
        mViewPager?.adapter = mPagerAdapter

        // The grid is the starting layout, matching mModeIndex = 1.
        mLayoutManager = MyGridLayoutManager(this, 2)
        mLinearLayoutManager = RecyclerViewNoBugLinearLayoutManager(this)

        mRecyclerView.layoutManager = mLayoutManager
        mAdapter = GoodAdapter(mDatas, this)
        mSingleAdapter = SingleGoodAdapter(mDatas, this)
        mAdapter?.setHeadView(mHeadView)
        mSingleAdapter?.setHeadView(mHeadView)
        mRecyclerView.adapter = mAdapter
    }

    private fun initEvent() {
        mTitleView.setRightImgResource(R.drawable.icon_grid_gray)
        // Both listeners are attached at once, each tied to one layout manager and its adapter.
        // onLoadMore increments mCurrentPage before calling loadMoreData, because getParams_2
        // reads the page number from that field.
        mScrollListener = object : EndLessOnScrollListener(mLayoutManager as LinearLayoutManager, mAdapter as RecyclerView.Adapter<*>) {
            override fun onLoadMore() {
                if (mHasMoreData) {
                    // Marking the listener as loading stops it from firing again before the
                    // response arrives.
                    mScrollListener?.setLoadding(true)
                    mCurrentPage++
                    loadMoreData()
                }
            }
        }
        mRecyclerView.addOnScrollListener(mScrollListener)

        mScrollListener2 = object : EndLessOnScrollListener(mLinearLayoutManager as LinearLayoutManager, mSingleAdapter as RecyclerView.Adapter<*>) {
            override fun onLoadMore() {
                if (mHasMoreData) {
                    mScrollListener2?.setLoadding(true)
                    mCurrentPage++
                    loadMoreData()
                }
            }
        }
        mRecyclerView.addOnScrollListener(mScrollListener2)

        // Reads the first fully visible position from the active layout manager, swaps in the
        // other manager and adapter, then scrolls to that position. Both adapters hold the same
        // header and list, so the position refers to the same item. A null position falls back to
        // 0.
        mTitleView.setOnImgClickListener(object : TitleView.OnRightImgClickListener {
            override fun onRightImgClick() {
                var firstVisibleItem: Int? = 0
                if (mModeIndex == 0) {
                    //单列转换成双列
                    firstVisibleItem = mLinearLayoutManager?.findFirstCompletelyVisibleItemPosition()
                    mModeIndex = 1
                    mTitleView.setRightImgResource(R.drawable.icon_grid_gray)
                    mRecyclerView.layoutManager = mLayoutManager
                    mRecyclerView.adapter = mAdapter
                    mRecyclerView.scrollToPosition(firstVisibleItem ?: 0)
                } else {
                    firstVisibleItem = mLayoutManager?.findFirstCompletelyVisibleItemPosition()
                    //双列转换成单列
                    mModeIndex = 0
                    mTitleView.setRightImgResource(R.drawable.icon_list_gray)
                    mRecyclerView.layoutManager = mLinearLayoutManager
                    mRecyclerView.adapter = mSingleAdapter
                    mRecyclerView.scrollToPosition(firstVisibleItem ?: 0)
                }
            }
        })
    }

    /**
     * Loads the first page. mCurrentPage is reset to 1 before getParams_2 reads it. View updates
     * are made through mHandler messages, not inside the callback.
     */
    private fun loadData() {
        mLoadingView.visibility = View.VISIBLE
        mLoadingView.startAnim()
        mCurrentPage = 1
        mOkHttpUtils?.OkHttpPost(getParams_2(), "https://api.shop.example/index.php/Api/FranchiseHome/load_exhibit_good", object : OkHttpUtils.ResponseCallback {
            override fun onFail(errorStr: String?) {
                LogUtils.d(TAG, errorStr)
                mHasMoreData = false
                mAdapter?.setLoadingState(LoadingMoreAdapter.LOADING_INIT)
                mSingleAdapter?.setLoadingState(LoadingMoreAdapter.LOADING_INIT)

                // Message 2 carries the raw error text so that loadFail can check it for an
                // unknown host.
                val message = mHandler?.obtainMessage()
                message?.what = 2
                message?.obj = errorStr
                mHandler?.sendMessage(message)
            }

            override fun onResponse(responseStr: String?) {
                LogUtils.d(TAG, responseStr)
                val result: Result<List<GoodItem>>? = JsonParser.jsonToList<Result<List<GoodItem>>>(responseStr, object : TypeToken<Result<List<GoodItem>>>() {}.type)
                // A null result, a non-zero errorCode or missing data all count as failure and
                // show the generic error text.
                if (result == null || result.errorCode != 0 || result.data == null) {
                    mHasMoreData = false
                    mAdapter?.setLoadingState(LoadingMoreAdapter.LOADING_INIT)
                    mSingleAdapter?.setLoadingState(LoadingMoreAdapter.LOADING_INIT)

                    //发送通知相关的Handler对象实现
                    val message = mHandler?.obtainMessage() //能够在创建message的时候，将所持有的Handler实例传入。
                    message?.what = 2//代表加载失败
                    message?.obj = resources.getString(R.string.unknown_error)
                    mHandler?.sendMessage(message)
                    return
                }

                mDatas.clear()
                mDatas.addAll(result.data)

                // With PAGE_COUNT 10: 10 items give LOADING_MORE, 7 give LOADING_NO_MORE, and 0
                // give LOADING_INIT, after which loadSuccess shows the no-result view.
                if (result.data.size >= PAGE_COUNT) {//还有更多数据
                    mHasMoreData = true
                    mAdapter?.setLoadingState(LoadingMoreAdapter.LOADING_MORE)
                    mSingleAdapter?.setLoadingState(LoadingMoreAdapter.LOADING_MORE)
                } else {//没有更多数据
                    mHasMoreData = false
                    if (result.data.isEmpty()) {//没有数据
                        mAdapter?.setLoadingState(LoadingMoreAdapter.LOADING_INIT)
                        mSingleAdapter?.setLoadingState(LoadingMoreAdapter.LOADING_INIT)
                    } else {
                        mAdapter?.setLoadingState(LoadingMoreAdapter.LOADING_NO_MORE)
                        mSingleAdapter?.setLoadingState(LoadingMoreAdapter.LOADING_NO_MORE)
                    }
                }

                mHandler?.sendEmptyMessage(1)//加载数据成功
            }
        })
    }


    /**
     * Requests the page number that the scroll listener has already incremented, and appends the
     * results to mDatas. On failure, paging stops and both adapters show LOAD_ERROR.
     */
    fun loadMoreData() {
        mOkHttpUtils?.OkHttpPost(getParams_2(), "https://api.shop.example/index.php/Api/FranchiseHome/load_exhibit_good", object : OkHttpUtils.ResponseCallback {
            override fun onFail(errorStr: String?) {
                LogUtils.d(TAG, errorStr)
                mScrollListener?.setLoadding(false)
                mHasMoreData = false
                mAdapter?.setLoadingState(LoadingMoreAdapter.LOAD_ERROR)
                mSingleAdapter?.setLoadingState(LoadingMoreAdapter.LOAD_ERROR)
                // 发送通知相关的Handler对象实现
                mHandler?.sendEmptyMessage (3)
            }


            override fun onResponse(responseStr: String?) {
                LogUtils.d(TAG, responseStr)
                // Both listeners are cleared because either one may have started this request.
                mScrollListener?.setLoadding(false)
                mScrollListener2?.setLoadding(false)
                val result: Result<List<GoodItem>>? = JsonParser.jsonToList<Result<List<GoodItem>>>(responseStr, object : TypeToken<Result<List<GoodItem>>>() {}.type)
                // An unreadable page ends paging with the failed state, and a success message is
                // still sent so the adapters redraw.
                if (result == null || result.errorCode != 0 || result.data == null) {
                    mHasMoreData = false
                    mAdapter?.setLoadingState(LoadingMoreAdapter.LOAD_ERROR)
                    mSingleAdapter?.setLoadingState(LoadingMoreAdapter.LOAD_ERROR)

                    mHandler?.sendEmptyMessage(1)
                    return
                }

                // Appended, not replaced, so the list grows page by page.
                mDatas.addAll(result.data)

                // Same rule as in the first load, except that an empty page here gives
                // LOADING_NO_MORE rather than LOADING_INIT.
                if (result.data.size >= PAGE_COUNT) {//还有更多数据
                    mHasMoreData = true
                    mAdapter?.setLoadingState(LoadingMoreAdapter.LOADING_MORE)
                    mSingleAdapter?.setLoadingState(LoadingMoreAdapter.LOADING_MORE)
                } else {//没有更多数据
                    mHasMoreData = false
                    mAdapter?.setLoadingState(LoadingMoreAdapter.LOADING_NO_MORE)
                    mSingleAdapter?.setLoadingState(LoadingMoreAdapter.LOADING_NO_MORE)
                }

                mHandler?.sendEmptyMessage(1)
            }
        })
    }


    /**
     * Builds the paging body from the current fields. When no login id is available, uid is sent
     * empty. page and limit are sent as decimal strings.
     */
    fun getParams_2(): Map<String, String> {
        val params: MutableMap<String, String> = HashMap()
        val uid = mApplication?.loginInfo?.id ?: ""
        params["uid"] = uid
        params["page"] = mCurrentPage.toString() + ""
        params["limit"] = PAGE_COUNT.toString() + ""
        return params
    }

    //加载banner
    private fun loadBanner() {
        // Failure and success both send message 6. loadBannerSuccess then decides from the list
        // size whether to show or hide the banner, so a failure leaves whatever list is already
        // held.
        mOkHttpUtils?.OkHttpPost(getBannerParams(), "https://api.shop.example/index.php/Api/FranchiseHome/load_exhibit_banner", object : OkHttpUtils.ResponseCallback {
            override fun onFail(errorStr: String?) {
                LogUtils.d(TAG, "banner:" + errorStr)
                mHandler?.sendEmptyMessage(6)
            }

            override fun onResponse(responseStr: String?) {
                LogUtils.d(TAG, "banner:" + responseStr)
                val result: Result<List<YigouBanner>>? = JsonParser.jsonToList<Result<List<YigouBanner>>>(responseStr, object : TypeToken<Result<List<YigouBanner>>>() {}.type)
                if (result == null || result.errorCode != 0 || result.data == null) {
                    mHandler?.sendEmptyMessage(6)
                    return
                }

                mBannerDatas.clear()
                mBannerDatas.addAll(result.data)
                // the pager is told at once: a layout may come before message 6
                mPagerAdapter?.notifyDataSetChanged()
                mHandler?.sendEmptyMessage(6)
            }
        })
    }

    /**
     * The banner request is sent with no parameters.
     */
    private fun getBannerParams():Map<String,String> {
        val params: MutableMap<String, String> = HashMap()
        return params
    }


    /**
     * Holds the activity through a WeakReference, so queued messages do not keep it alive, and
     * messages are dropped once it is gone. It is created in onCreate, so it handles messages on
     * the main thread's looper.
     */
    private class MyHandler(activity: ExhibitActivity) : Handler() {

        internal var mActivity: WeakReference<ExhibitActivity>? = null

        init {
            mActivity = WeakReference<ExhibitActivity>(activity)
        }

        override fun handleMessage(msg: Message) {
            if (mActivity == null || mActivity?.get() == null) return
            // Codes: 1 load success, 2 first-load failure with text, 3 load-more failure, 5 toast
            // with text, 6 banner ready. Any other code is ignored.
            when (msg.what) {
                1 -> mActivity?.get()?.loadSuccess()//加载数据成功
                2 -> mActivity?.get()?.loadFail(msg.obj as String)//第一次加载数据走失败
                3 -> mActivity?.get()?.loadMoreFail()// 加载更多走失败回调
                5 -> mActivity?.get()?.unknownError(msg.obj as String)// 未知错误回调
                6 -> mActivity?.get()?.loadBannerSuccess()// banner
            }
        }
    }

    /**
     * Reads the list it was given, which is mBannerDatas itself, so the padding added by
     * refreshBanner appears after a notify. Each page is a new ImageView that is added in
     * instantiateItem and removed in destroyItem. isViewFromObject compares by identity because
     * the returned page object is the view itself.
     */
    inner class MyPagerAdapter(mDatas: List<YigouBanner>?) : PagerAdapter() {

        val mDatas: List<YigouBanner>?

        init {
            this.mDatas = mDatas
        }

        override fun isViewFromObject(view: View, `object`: Any): Boolean = view === `object`

        override fun getCount(): Int {
            return if (mDatas != null) mDatas?.size!! else 0
        }

        override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
            container.removeView(`object` as View)
        }

        override fun instantiateItem(container: ViewGroup, position: Int): Any {

            val img = ImageView(this@ExhibitActivity)
            img.scaleType = ImageView.ScaleType.CENTER_CROP
            // The image is loaded only when its URL is non-empty and the activity is not
            // destroyed, and it is requested at 360x200 dp.
            if (!TextUtils.isEmpty(mDatas!![position].image) && !isDestroyed) {
                Glide.with(this@ExhibitActivity).load(mDatas!![position].image).override(DensityUtil.dip2px(this@ExhibitActivity, 360f), DensityUtil.dip2px(this@ExhibitActivity, 200f)).into(img)
            }
            img.setOnClickListener {
                // Type "1" opens the goods detail page and passes link as good_id. Type "0" opens
                // link in a full web view. For any other type, the click does nothing.
                if (mDatas!![position].type == "1") {
                    //type = 1---- 跳转商品
                    val intent = Intent(this@ExhibitActivity, GoodDetailActivity::class.java)
                    intent.putExtra("good_id", mDatas!![position].link)
                    startActivity(intent)
                } else if (mDatas!![position].type == "0") {
                    //type = 0---- 跳转输入的链接
                    CommonUtil.navigateToFullWebView(this@ExhibitActivity, mDatas!![position].link, true);
                }
            }

            container.addView(img)
            return img
        }

    }
}
