/*
 * Shows one category's goods, chosen by the "id" argument, as a paged two-column grid with a
 * banner carousel as its header. onCreateView builds the views once, then starts the first goods
 * request and the banner request. Network callbacks update the shared lists mDatas and
 * mBannerDatas and the adapter's loading state, then post numbered messages to MyHandler, which
 * runs the matching UI method on the thread that created it. Pull-to-refresh reloads page 1,
 * scrolling near the end fetches the next page, and a Runnable on the same handler moves the
 * carousel on every five seconds.
 */
package com.pelnodor.franchise.fragment

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.support.v4.app.Fragment
import android.support.v4.view.PagerAdapter
import android.support.v4.view.ViewPager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import com.baoyz.widget.PullRefreshLayout
import com.bumptech.glide.Glide
import com.google.gson.reflect.TypeToken
import com.pelnodor.franchise.EndLessOnScrollListener
import com.pelnodor.franchise.MyApplication
import com.pelnodor.franchise.R
import com.pelnodor.franchise.activity.GoodDetailActivity
import com.pelnodor.franchise.adapter.GoodAdapter
import com.pelnodor.franchise.base.LoadingMoreAdapter
import com.pelnodor.franchise.bean.GoodItem
import com.pelnodor.franchise.bean.Result
import com.pelnodor.franchise.bean.YigouBanner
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

/**
 * 分类页面
 */
class LaochayigouFragment : Fragment() {

    private var TAG = "LaochayigouFragment"

    /**
     * Page size sent as "limit"; a response with fewer items than this marks the end of the list.
     */
    private val PAGE_COUNT = 10
    /**
     * Backing list shared with GoodAdapter; loadData replaces its contents, loadMoreData appends
     * to them.
     */
    private var mDatas = ArrayList<GoodItem>()

    /**
     * Page number sent with each goods request; loadData resets it to 1 and onLoadMore raises it
     * before each loadMoreData.
     */
    private var mCurrentPage = 1
    /**
     * Gates onLoadMore; cleared by any failure or short page, set again by a full page.
     */
    private var mHasMoreData = true

    private var mApplication: MyApplication? = null

    private var mRootview: View? = null

    private var mLoadingView: LoadingView? = null
    private var mNoResultView: View? = null
    private var mRecyclerView: RecyclerView? = null
    private var mRefreshLayout: PullRefreshLayout? = null

    private var mLayoutManager: MyGridLayoutManager? = null
    private var mAdapter: GoodAdapter? = null

    private var mScrollListener: EndLessOnScrollListener? = null

    private var mOkHttpUtils: OkHttpUtils? = null
    private var mHandler: MyHandler? = null

    private var mId: String? = null

    /**
     * Holds the fragment weakly so queued messages do not keep it reachable; a message that
     * arrives after the fragment is gone is dropped. Codes: 1 list loaded, 2 first load failed
     * with text in obj, 3 next page failed, 5 toast with text in obj, 6 banner request finished.
     */
    private class MyHandler(fragment: LaochayigouFragment) : Handler(){
        internal var mFragment: WeakReference<LaochayigouFragment>? = null

        init {
            mFragment = WeakReference(fragment)
        }

        override fun handleMessage(msg: Message) {

            val fragment = mFragment?.get() ?: return
            when (msg.what) {
                1 -> fragment.loadSuccess()
                2 -> fragment.loadFail(msg.obj as String)
                3 -> fragment.loadMoreFail()
                5 -> fragment.unknownError(msg.obj as String) //当出现未知异常时，弹出错误信息
                6 -> fragment.loadBannerSuccess() //加载Banner图完成
                else -> {
                }
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        // The root view is built only once, and the loaders run only on this first pass, so coming
        // back to the fragment keeps its data and scroll state.
        if (mRootview == null) {
            mRootview = inflater?.inflate(R.layout.frag_laochayigou, container, false)

            mApplication = activity.application as MyApplication

            mOkHttpUtils = OkHttpUtils()
            mHandler = MyHandler(this)
            // A missing "id" argument becomes an empty string, which is then sent in both
            // requests.
            mId = arguments.getString("id") ?: ""

            initView()
            initEvent()
            loadData()
            loadBanner()
        } else {
            // A view can have only one parent, so the cached root is detached from its old
            // container before it is returned again.
            val parent = mRootview?.parent as? ViewGroup
            parent?.removeView(mRootview)
        }

        return mRootview
    }

    override fun onDestroy() {
        super.onDestroy()
        // Drops queued messages and the pending carousel Runnable so none of them runs against the
        // fragment after it is destroyed.
        mHandler?.removeCallbacksAndMessages(null)
    }

    private var mHeadView: View? = null
    private var mBannerView: View? = null
    private var mViewPager: ViewPagerFixed? = null
    private var mDotContainer: LinearLayout? = null
    private var mBannerDatas = ArrayList<YigouBanner>()
    private var mPagerAdapter: MyPagerAdapter? = null

    /**
     * Each page is a new ImageView whose key object is the view itself, which is why
     * isViewFromObject compares by identity and destroyItem casts the key back to a View.
     */
    inner class MyPagerAdapter(val mDatas: List<YigouBanner>?) : PagerAdapter() {
        override fun getCount(): Int {
            return mDatas?.size ?: 0
        }

        override fun instantiateItem(container: ViewGroup, position: Int): Any {

            val view = ImageView(context)
            view.setScaleType(ImageView.ScaleType.CENTER_CROP)

            mDatas!!
            // Loading is skipped for an empty image URL or a destroyed activity; the page then
            // stays a blank ImageView that still takes clicks.
            if (!android.text.TextUtils.isEmpty(mDatas[position].image) && !activity.isDestroyed) {
                Glide.with(context)
                    .load(mDatas[position].image)
                    .override(
                        DensityUtil.dip2px(context, 360f),
                        DensityUtil.dip2px(context, 160f)
                    )
                    .into(view)
            }
            view.setOnClickListener({
                // Type "1" opens the goods detail with link as the goods id, type "0" opens link
                // in a full web view; any other type ignores the click.
                if (mDatas[position].type == "1") {
                    //1：商品
                    val intent = Intent(context, GoodDetailActivity::class.java)
                    intent.putExtra("good_id", mDatas[position].link)
                    startActivity(intent)
                } else if (mDatas[position].type == "0") {
                    CommonUtil.navigateToFullWebView(context, mDatas[position].link, true)
                }
            })
            container.addView(view)
            return view
        }

        override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
            container.removeView(`object` as View)
        }

        override fun isViewFromObject(view: View, `object`: Any): Boolean {
            return view === `object`
        }
    }

    /**
     * Position of the selected real page in the padded banner list; it starts at 1, the first real
     * page after the leading copy.
     */
    private var mCurrentViewpagerIndex = 1 //topviewpage当前的位置记录
    private val mBannerRunnable = object : Runnable {
        override fun run() {
            // Moves one page forward, wrapping by list size: with 3 banners padded to 5, from
            // position 3 it goes to 4, the copy of the first banner, which the idle handler then
            // swaps for position 1.
            mViewPager?.setCurrentItem((mViewPager!!.currentItem + 1) % mBannerDatas.size, true)
            // Reposts itself, so the carousel keeps advancing until the Runnable is removed.
            mHandler?.postDelayed(this, 5000)
        }
    }

    private fun loadBannerSuccess() {

        // Stops a running carousel first, so refreshBanner does not start a second Runnable beside
        // the first.
        mHandler?.removeCallbacks(mBannerRunnable)
        if (mBannerDatas.size > 0) {
            mBannerView?.visibility = View.VISIBLE
            refreshBanner()
        } else {
            mBannerView?.visibility = View.GONE
        }
    }

    private fun refreshBanner() {
        if (mBannerDatas.size > 0) {
            mHeadView?.visibility = View.VISIBLE

            mPagerAdapter?.notifyDataSetChanged()
            // With two or more banners the list is padded for endless looping: [A,B,C] becomes
            // [C,A,B,C,A], so positions 1 to 3 are the real pages and 0 and 4 are copies.
            if (mBannerDatas.size >= 2) {

                mDotContainer?.visibility = View.VISIBLE
                val firstIndex = mBannerDatas[0] //取出第一个
                val lastIndex = mBannerDatas[mBannerDatas.size - 1] //取出最后一个
                mBannerDatas.add(firstIndex) //然后在结尾添加第一个
                mBannerDatas.add(0, lastIndex) //然后在开始添加最后一个

                mPagerAdapter?.notifyDataSetChanged()
                // Starts on the first real banner without animation.
                mViewPager?.setCurrentItem(1, false) //初始化在第二页
                mCurrentViewpagerIndex = 1
                mViewPager?.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
                    override fun onPageScrollStateChanged(state: Int) {
                        // When scrolling settles (state 0), a copy page is swapped for its real
                        // twin without animation: in [C,A,B,C,A] landing on 4 jumps to 1, and
                        // landing on 0 jumps to 3, which is size minus 2.
                        if (state == 0) {
                            val currentPosition = mViewPager?.currentItem
                            val lastIndex = mBannerDatas.size - 1

                            if (currentPosition != null && currentPosition == lastIndex) {
                                mViewPager?.setCurrentItem(1, false)
                            }

                            if (currentPosition != null && currentPosition == 0) {
                                mViewPager?.setCurrentItem(mBannerDatas.size - 2, false)
                            }
                        }
                    }

                    override fun onPageScrolled(
                        position: Int,
                        positionOffset: Float,
                        positionOffsetPixels: Int
                    ) {
                    }

                    override fun onPageSelected(position: Int) {

                        // Copy positions are skipped so the dot index, position minus 1, stays
                        // within the real banners; the old dot goes back to the normal 6dp look
                        // and the new one becomes the selected 14dp dot.
                        if (position != 0 && position != mBannerDatas.size - 1) {
                            //移除当前页
                            val currentDot = mDotContainer?.getChildAt(mCurrentViewpagerIndex - 1)
                            val targetDot = mDotContainer?.getChildAt(position - 1)
                            currentDot?.setBackgroundResource(R.drawable.bg_dot_normal)
                            (currentDot?.layoutParams as LinearLayout.LayoutParams).width =
                                    DensityUtil.dip2px(context, 6f)

                            //添加指示位
                            targetDot?.setBackgroundResource(R.drawable.bg_dot_selected)
                            (targetDot?.layoutParams as LinearLayout.LayoutParams).width = DensityUtil.dip2px(
                                context,
                                14f
                            )
                            mCurrentViewpagerIndex = position
                        }
                    }
                })

                // First automatic move comes five seconds after setup.
                mHandler?.postDelayed(mBannerRunnable, 5000)

                mDotContainer?.removeAllViews()

                //初始化指示位
                for (i in 0 until mBannerDatas.size) {
                    // Copies get no dot, so there is one dot per real banner; dot i-1 belongs to
                    // page i, and the dot for page 1 starts selected and wide.
                    if (i == 0 || i == mBannerDatas.size - 1) {
                        continue
                    }

                    val view = View(context)
                    val layoutParams: LinearLayout.LayoutParams
                    if (i == 1) {
                        view.setBackgroundResource(R.drawable.bg_dot_selected)
                        layoutParams = LinearLayout.LayoutParams(
                            DensityUtil.dip2px(context, 14f),
                            DensityUtil.dip2px(context, 6f)
                        )
                    } else {
                        view.setBackgroundResource(R.drawable.bg_dot_normal)
                        layoutParams = LinearLayout.LayoutParams(
                            DensityUtil.dip2px(context, 6f),
                            DensityUtil.dip2px(context, 6f)
                        )
                    }
                    layoutParams.leftMargin = DensityUtil.dip2px(context, 5f)
                    view.layoutParams = layoutParams
                    mDotContainer?.addView(view)
                }
            } else {
                // A single banner is shown as is, with no padding, looping or dots.
                mViewPager?.setCurrentItem(0)
                mDotContainer?.visibility = View.GONE
                mPagerAdapter?.notifyDataSetChanged()
            }
        } else {
            mHeadView?.visibility = View.GONE
        }
    }

    /**
     * Handles message 1 for both first and later pages: hides the spinner, refresh indicator and
     * error view, redraws the list, and shows the empty view only when mDatas has no items.
     */
    private fun loadSuccess() {
        mLoadingView?.stopAnim()
        mLoadingView?.visibility = View.GONE

        mRefreshLayout?.setRefreshing(false)
        mRootview?.findViewById<ErrorView>(R.id.mErrorView)?.visibility = View.GONE
        mAdapter?.notifyDataSetChanged()
        if (mDatas.size > 0) {
            mNoResultView?.visibility = View.GONE
        } else {
            mNoResultView?.visibility = View.VISIBLE
        }
    }

    /**
     * Handles message 2. Text starting with java.net.UnknownHostException gets the unknown-host
     * message and no-network icon; any other text gets the generic error and the timeout icon. The
     * empty view is hidden so only the error view shows.
     */
    fun loadFail(errorStr: String) {
        mLoadingView?.stopAnim()
        mLoadingView?.visibility = View.GONE
        mRefreshLayout?.setRefreshing(false)

        val errorView = mRootview?.findViewById<ErrorView>(R.id.mErrorView)
        if (errorStr.startsWith("java.net.UnknownHostException")) {
            errorView?.setErrorText(resources.getString(R.string.load_error_unknown_host))
            errorView?.setErrorImg(R.drawable.icon_nonet)
        } else {
            errorView?.setErrorText(resources.getString(R.string.unknown_error))
            errorView?.setErrorImg(R.drawable.icon_outime)
        }

        errorView?.visibility = View.VISIBLE
        mNoResultView?.visibility = View.GONE

        mAdapter?.notifyDataSetChanged()
    }

    /**
     * The LOAD_ERROR footer state is already set by the callback; this only redraws so the footer
     * shows it.
     */
    fun loadMoreFail() {
        mAdapter?.notifyDataSetChanged()
    }

    /**
     * Handles message 5 by showing the text as a toast.
     */
    private fun unknownError(errorStr: String) {
        showToast(errorStr)
    }

    private fun initView() {

        if (mRootview != null) {

            mRecyclerView = mRootview?.findViewById<RecyclerView>(R.id.mRecyclerView)
            mRefreshLayout = mRootview?.findViewById<PullRefreshLayout>(R.id.mRefreshLayout)
            mLoadingView = mRootview?.findViewById<LoadingView>(R.id.mLoadingView)
            mNoResultView = mRootview?.findViewById<View>(R.id.mNoResultView)
        }

        // The header is inflated without a parent and handed to GoodAdapter, so the carousel
        // scrolls with the grid as its first item.
        mHeadView = layoutInflater.inflate(R.layout.head_older_category, null)
        mBannerView = mHeadView?.findViewById<View>(R.id.banner_view)
        mViewPager = mHeadView?.findViewById<ViewPagerFixed>(R.id.viewpager)
        mDotContainer = mHeadView?.findViewById<LinearLayout>(R.id.banner_dot_container)

        // The adapter wraps mBannerDatas itself, so changes to that list show up after
        // notifyDataSetChanged.
        mPagerAdapter = MyPagerAdapter(mBannerDatas)
        mViewPager?.adapter = mPagerAdapter

        mLayoutManager = MyGridLayoutManager(context, 2)
        mRecyclerView?.layoutManager = mLayoutManager
        mAdapter = GoodAdapter(mDatas, context)
        mAdapter?.setHeadView(mHeadView)
        mRecyclerView?.adapter = mAdapter
    }

    private fun initEvent() {

        // Each trigger raises mCurrentPage before calling loadMoreData, so getParams sends the
        // next page; the loading flag set here is cleared in both callbacks of loadMoreData.
        mScrollListener = object : EndLessOnScrollListener(mLayoutManager, mAdapter) {

            override fun onLoadMore() {

                if (mHasMoreData) {
                    mScrollListener?.setLoadding(true)
                    mCurrentPage++
                    loadMoreData()
                }
            }
        }

        mRecyclerView?.addOnScrollListener(mScrollListener)

        mRefreshLayout?.setOnRefreshListener(object : PullRefreshLayout.OnRefreshListener {
            override fun onRefresh() {

                // A pull-to-refresh runs the same first-page load as onCreateView.
                loadData()
            }
        })
    }

    /**
     * 加载数据
     */
    fun loadData() {

        // Reset before getParams is called, so a refresh asks for page 1.
        mCurrentPage=1
        mLoadingView?.visibility=View.VISIBLE
        mLoadingView?.startAnim()
        mOkHttpUtils?.OkHttpPost(
            getParams(),
            "https://mall.example/index.php/Api/FranchiseHome/load_old_good_list",
            object : OkHttpUtils.ResponseCallback {
                override fun onFail(errorStr: String?) {

                    LogUtils.d(TAG, "load" + mId + ":" + errorStr)
                    // After a failed first load no further pages are fetched until a later
                    // successful load sets the flag again.
                    mHasMoreData = false
                    mAdapter?.setLoadingState(LoadingMoreAdapter.LOADING_INIT)
                    val msg = mHandler?.obtainMessage()
                    msg?.what = 2
                    msg?.obj = errorStr
                    mHandler?.sendMessage(msg)
                }

                override fun onResponse(responseStr: String?) {

                    LogUtils.d(TAG, "load" + mId + ":" + responseStr)
                    val ret = JsonParser.jsonToList<Result<List<GoodItem>>>(
                        responseStr,
                        object : TypeToken<Result<List<GoodItem>>>() {}.type
                    )
                    if (ret != null && ret.errorCode == 0 && ret.data != null) {

                        // The first page replaces the list instead of extending it, so a refresh
                        // does not duplicate items.
                        mDatas.clear()
                        mDatas.addAll(ret.data)
                        // For example, 7 items gives LOADING_NO_MORE; 0 items sets the footer back
                        // to LOADING_INIT and loadSuccess shows the empty view; 10 items gives
                        // LOADING_MORE.
                        if (ret!!.data.size < PAGE_COUNT) {//该页数据少于规定返回的个数，没有更多数据了
                            mHasMoreData = false
                            if (ret.data.isEmpty()) {
                                mAdapter?.setLoadingState(LoadingMoreAdapter.LOADING_INIT)
                            } else {
                                mAdapter?.setLoadingState(LoadingMoreAdapter.LOADING_NO_MORE)
                            }
                        } else//还有更多数据
                        {
                            mHasMoreData = true
                            mAdapter?.setLoadingState(LoadingMoreAdapter.LOADING_MORE)
                        }

                        mHandler?.sendEmptyMessage(1)
                    } else {

                        // A null result, a nonzero errorCode or missing data is reported as the
                        // generic error through message 2.
                        mHasMoreData = false
                        mAdapter?.setLoadingState(LoadingMoreAdapter.LOADING_INIT)
                        val msg = mHandler?.obtainMessage()
                        msg?.what = 2
                        msg?.obj = resources.getString(R.string.unknown_error)
                        mHandler?.sendMessage(msg)
                    }
                }
            })
    }

    /**
     * 加载更多
     */
    fun loadMoreData() {

        // Uses the mCurrentPage that onLoadMore has already raised.
        mOkHttpUtils?.OkHttpPost(
            getParams(),
            "https://mall.example/index.php/Api/FranchiseHome/load_old_good_list",
            object : OkHttpUtils.ResponseCallback {
                override fun onFail(errorStr: String?) {

                    LogUtils.d(TAG, errorStr)
                    mScrollListener?.setLoadding(false)
                    // Paging stops after a failed next page; loadData can turn it back on when it
                    // receives a full page.
                    mHasMoreData = false
                    mAdapter?.setLoadingState(LoadingMoreAdapter.LOAD_ERROR)
                    mHandler?.sendEmptyMessage(3)
                }

                override fun onResponse(responseStr: String?) {

                    LogUtils.d(TAG, responseStr)
                    mScrollListener?.setLoadding(false)
                    val ret = JsonParser.jsonToList<Result<List<GoodItem>>>(
                        responseStr,
                        object : TypeToken<Result<List<GoodItem>>>() {}.type
                    )
                    if (ret != null && ret.errorCode == 0 && ret.data != null) {

                        // Appended after the items already shown, unlike in loadData.
                        mDatas.addAll(ret.data)

                        if (ret.data.size < PAGE_COUNT) {//该页数据少于规定返回的个数，没有更多数据了
                            mHasMoreData = false
                            mAdapter?.setLoadingState(LoadingMoreAdapter.LOADING_NO_MORE)
                        } else//还有更多数据
                        {
                            mHasMoreData = true
                            mAdapter?.setLoadingState(LoadingMoreAdapter.LOADING_MORE)
                        }
                    } else {
                        mHasMoreData = false
                        mAdapter?.setLoadingState(LoadingMoreAdapter.LOAD_ERROR)
                    }
                    // Message 1 is sent for a bad response as well, so loadSuccess redraws the
                    // list and the footer shows LOAD_ERROR.
                    mHandler?.sendEmptyMessage(1)
                }
            })
    }

    /**
     * Builds the goods request body from shared state: uid is the logged-in user's id or empty,
     * and page and limit are sent as decimal strings, e.g. page "2" and limit "10" for the second
     * page.
     */
    fun getParams(): Map<String, String> {

        var params = HashMap<String, String>()
        params["uid"] = mApplication?.loginInfo?.id ?: ""
        params["page"] = "" + mCurrentPage
        params["limit"] = "" + PAGE_COUNT
        params["id"] = "" + mId //分类id
        return params
    }

    /**
     * Message 6 is sent on success, on a bad response and on failure, so loadBannerSuccess runs in
     * every case and hides the banner when the list is empty.
     */
    private fun loadBanner() {
        mOkHttpUtils?.OkHttpPost(
            getBannerParams(),
            "https://mall.example/index.php/Api/FranchiseHome/load_older_category_banner",
            object : OkHttpUtils.ResponseCallback {
                override fun onFail(errorStr: String?) {

                    LogUtils.d(TAG, "banner:" + errorStr)
                    mHandler?.sendEmptyMessage(6)
                }

                override fun onResponse(responseStr: String?) {

                    LogUtils.d(TAG, "banner" + mId + ":" + responseStr)
                    val ret = JsonParser.jsonToList<Result<List<YigouBanner>>>(
                        responseStr,
                        object : TypeToken<Result<List<YigouBanner>>>() {}.type
                    )
                    if (ret != null && ret.errorCode == 0 && ret.data != null) {
                        mBannerDatas.clear()
                        mBannerDatas.addAll(ret.data)
                        // the pager is told at once: a layout may come before message 6
                        mPagerAdapter?.notifyDataSetChanged()
                    }

                    mHandler?.sendEmptyMessage(6)
                }
            })
    }

    /**
     * The banner request sends only the category id.
     */
    private fun getBannerParams(): Map<String, String> {
        val params = java.util.HashMap<String, String>()
        params["id"] = "" + mId
        return params
    }

    private fun showToast(content: String) {

        com.hjq.toast.ToastUtils.show(content)
    }
}
