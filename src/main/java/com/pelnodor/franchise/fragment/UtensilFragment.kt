/*
 * Shows a two-column grid of goods for one category id, with a header that holds an endlessly
 * looping banner pager and indicator dots. OkHttpUtils callbacks update the shared lists and
 * paging flags, then post a numbered message to MyHandler, which runs the matching UI method on
 * the thread that created the handler. onCreateView builds the views once, wires endless scroll
 * and pull-to-refresh, and starts the first page and banner requests; later calls reuse the cached
 * root view. Pages are requested PAGE_COUNT at a time, and a short page marks the end of the list.
 */
package com.pelnodor.franchise.fragment

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.support.v4.app.Fragment
import android.support.v4.view.PagerAdapter
import android.support.v4.view.ViewPager
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout

import com.baoyz.widget.PullRefreshLayout
import com.bumptech.glide.Glide
import com.google.gson.reflect.TypeToken
import com.hjq.toast.ToastUtils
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
import com.pelnodor.franchise.view.LoadingView
import com.pelnodor.franchise.view.MyGridLayoutManager
import com.pelnodor.franchise.widget.ViewPagerFixed
import kotlinx.android.synthetic.main.frag_utensil.*

import java.lang.ref.WeakReference

class UtensilFragment : Fragment() {

    private var TAG = "UtensilFragment"
    /**
     * Page size sent as limit; a response with fewer items than this ends paging.
     */
    private val PAGE_COUNT = 10
    /**
     * Inflated once and kept across onCreateView calls, so the views and loaded data survive when
     * the fragment's view is recreated.
     */
    private var mRootview: View? = null
    private var mRefreshLayout: PullRefreshLayout? = null
    private var mLoadingView: LoadingView? = null
    private var mRecyclerView: RecyclerView? = null
    private var mLayoutManager: MyGridLayoutManager? = null
    private var mHeadView: View? = null
    private var mAdapter: GoodAdapter? = null
    /**
     * Backing list shared with GoodAdapter; loadData replaces its contents, and loadMoreData
     * appends to it.
     */
    private var mDatas: ArrayList<GoodItem> = arrayListOf()

    private var mApplication: MyApplication? = null
    private var mOkHttpUtils: OkHttpUtils? = null

    private var mHandler: MyHandler? = null

    /**
     * 1-based page number sent in params; loadData resets it to 1, and onLoadMore bumps it before
     * each load-more request.
     */
    private var mCurrentPage = 1

    private var mId: String? = null
    /**
     * Gate for onLoadMore: any failure or short page clears it, and only a full page sets it.
     */
    private var mHasMoreData = true

    private var mScrollListener: EndLessOnScrollListener? = null

    private var mBannerView: View? = null
    private var mViewPager: ViewPagerFixed? = null
    private var mDotContainer: LinearLayout? = null
    /**
     * Pager position of the selected dot; it starts at 1 because index 0 holds the padding copy of
     * the last banner.
     */
    private var mCurrentViewpagerIndex = 1
    private var mPagerAdapter: MyPagerAdapter? = null
    /**
     * Shared with MyPagerAdapter; after refreshBanner runs with two or more banners, it also holds
     * the two padding copies at its ends.
     */
    private var mBannerDatas: ArrayList<YigouBanner> = arrayListOf()

    /**
     * Auto-scroll advances the pager one page every 5000 ms and reposts itself, so it keeps
     * running until its callbacks are removed. With banners A,B,C padded to C,A,B,C,A (size 5),
     * from item 3 it scrolls to 4, the copy of A, and the idle listener then jumps to item 1.
     */
    private var mBannerRunnable = object : Runnable {
        override fun run() {
            mViewPager?.let { it.setCurrentItem((it.currentItem + 1) % mBannerDatas.size, true) }
            mHandler?.postDelayed(this, 5000)
        }

    }

    /**
     * Reached through message 6 once the banner request ends, whether it worked or failed. The
     * pending runnable is removed first, so calling this again does not start a second auto-scroll
     * loop.
     */
    private fun loadBannerSuccess() {
        mHandler?.removeCallbacks(mBannerRunnable)
        if (mBannerDatas.isNotEmpty()) {
            mBannerView?.visibility = View.VISIBLE
            refreshBanner()
        } else {
            mBannerView?.visibility = View.GONE
        }
    }

    /**
     * Pads the banner list for looping and rebuilds the dots. A single banner gets no dots and
     * stays at page 0. With two or more, a copy of the last item goes in front and a copy of the
     * first goes at the end, so A,B becomes B,A,B,A, and the pager starts at item 1, the real A.
     */
    private fun refreshBanner() {
        if (mBannerDatas.isNotEmpty()) {
            mHeadView?.visibility = View.VISIBLE
        } else {
            mHeadView?.visibility = View.GONE
            return
        }

        mPagerAdapter?.notifyDataSetChanged()

        // Fewer than two banners need no looping, so the method returns before padding.
        if (mBannerDatas.size >= 2) {
            mDotContainer?.visibility = View.VISIBLE
        } else {
            mViewPager?.currentItem = 0
            mDotContainer?.visibility = View.GONE
            mPagerAdapter?.notifyDataSetChanged()
            return
        }

        //添加前尾图，用于无限循环
        val firstItem = mBannerDatas.first()
        val lastItem = mBannerDatas.last()
        mBannerDatas.add(firstItem)
        mBannerDatas.add(0, lastItem)
        mPagerAdapter?.notifyDataSetChanged()
        // Jumps without animation to the first real banner, because index 0 is the padding copy.
        mViewPager?.setCurrentItem(1, false)
        mCurrentViewpagerIndex = 1

        mViewPager?.addOnPageChangeListener(object : ViewPager.OnPageChangeListener{
            override fun onPageScrollStateChanged(state: Int) {
                // Once a swipe settles on a padding copy, the pager jumps without animation to the
                // real page that copy mirrors: the end copy goes to 1 and the front copy to
                // size-2. Waiting for the idle state makes the swap happen after the swipe
                // animation has finished.
                if (state == ViewPager.SCROLL_STATE_IDLE) {
                    val currentIndex = mViewPager?.currentItem
                    if (currentIndex == mBannerDatas.size - 1) {
                        mViewPager?.setCurrentItem(1, false)
                    }
                    if (currentIndex == 0) {
                        mViewPager?.setCurrentItem(mBannerDatas.size - 2, false)
                    }
                }
            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

            }

            override fun onPageSelected(position: Int) {
                // Padding positions are skipped here; the idle jump then selects the matching real
                // page, and that selection updates the dots.
                if (position == 0 || position == mBannerDatas.size - 1) {
                    return
                }
                // Dot i-1 stands for pager position i, since position 0 is padding. The old dot
                // shrinks to 6dp wide and the new one widens to 14dp, the same sizes used when the
                // dots are built below.
                val lastDot = mDotContainer?.getChildAt(mCurrentViewpagerIndex - 1)
                val currentDot = mDotContainer?.getChildAt(position - 1)
                lastDot?.setBackgroundResource(R.drawable.bg_dot_normal)
                val lastDotParams = lastDot?.layoutParams as LinearLayout.LayoutParams
                lastDotParams.width = DensityUtil.dip2px(context, 6f)
                currentDot?.setBackgroundResource(R.drawable.bg_dot_selected)
                val currentDotParams = currentDot?.layoutParams as LinearLayout.LayoutParams
                currentDotParams.width = DensityUtil.dip2px(context, 14f)
                mCurrentViewpagerIndex = position
            }

        })

        // Starts auto-scroll; loadBannerSuccess has already removed any pending run before calling
        // here.
        mHandler?.postDelayed(mBannerRunnable, 5000)
        mDotContainer?.removeAllViews()
        // Creates one dot per real banner and skips the two padding copies. The first real banner
        // (index 1) starts selected and wide, matching the pager's start item.
        for (i in mBannerDatas.indices) {
            if (i == 0 || i == mBannerDatas.size - 1)
                continue

            val dot = View(context)
            val layoutParams: LinearLayout.LayoutParams
            if (i == 1) {
                dot.setBackgroundResource(R.drawable.bg_dot_selected)
                layoutParams = LinearLayout.LayoutParams(DensityUtil.dip2px(context, 14f), DensityUtil.dip2px(context, 6f))
            } else {
                dot.setBackgroundResource(R.drawable.bg_dot_normal)
                layoutParams = LinearLayout.LayoutParams(DensityUtil.dip2px(context, 6f), DensityUtil.dip2px(context, 6f))
            }
            layoutParams.leftMargin = DensityUtil.dip2px(context, 5f)
            dot.layoutParams = layoutParams

            mDotContainer?.addView(dot)
        }
    }

    /**
     * Holds the fragment only weakly, so pending messages do not keep it alive; messages that
     * arrive after it is collected are dropped. Codes: 1 list loaded, 2 first load failed with
     * error text, 3 load-more failed, 5 error text to toast, 6 banner request finished.
     */
    private class MyHandler(fragment: UtensilFragment) : Handler() {
        internal var mFragment : WeakReference<UtensilFragment>? = WeakReference(fragment)

        override fun handleMessage(msg: Message) {
            if (mFragment == null || mFragment!!.get() == null) {
                return
            }

            when (msg.what) {
                1 -> mFragment?.get()?.loadSuccess()
                2 -> mFragment?.get()?.loadFail(msg.obj as String)
                3 -> mFragment?.get()?.loadMoreFail()
                5 -> mFragment?.get()?.unknownError(msg.obj as String)
                6 -> mFragment?.get()?.loadBannerSuccess()
            }
        }

    }

    /**
     * Shows the error text as a toast; reached through handler code 5.
     */
    private fun unknownError(errorStr: String) {
        showToast(errorStr)
    }

    /**
     * Serves both first-page and load-more results. It hides the loader and the refresh spinner,
     * redraws the grid, and shows the no-result view only when the shared list is empty.
     */
    private fun loadSuccess() {
        mLoadingView?.stopAnim()
        mLoadingView?.visibility = View.GONE
        mRefreshLayout?.isRefreshing = false
        mAdapter?.notifyDataSetChanged()

        mErrorView.visibility = View.GONE
        if (mDatas!!.isNotEmpty()) {
            mNoResultView.visibility = View.GONE
        } else {
            mNoResultView.visibility = View.VISIBLE
        }
    }

    /**
     * Hides the loader and the refresh spinner, then shows mErrorView with text and an image
     * chosen from the error text. A string such as "java.net.UnknownHostException: host", which a
     * failed DNS lookup produces, gets the no-network image. Everything else, including the
     * server-error string sent by loadData, gets the unknown-error pair.
     */
    fun loadFail(errorStr: String) {
        mLoadingView?.stopAnim()
        mLoadingView?.visibility = View.GONE
        mRefreshLayout?.isRefreshing = false

        if (errorStr.startsWith("java.net.UnknownHostException")) {
            mErrorView.errorText = resources.getString(R.string.load_error_unknown_host)
            mErrorView.errorImg = R.drawable.icon_nonet
        } else {
            mErrorView.errorText = resources.getString(R.string.unknown_error)
            mErrorView.errorImg = R.drawable.icon_outime
        }

        mErrorView.visibility = View.VISIBLE
        mNoResultView.visibility = View.GONE

        mAdapter?.notifyDataSetChanged()
    }

    /**
     * Only redraws, so the footer shows the LOAD_ERROR state that was set before message 3 was
     * sent.
     */
    fun loadMoreFail() {
        mAdapter?.notifyDataSetChanged()
    }

    /**
     * Builds everything only on the first call. Later calls detach the cached root from its old
     * parent before returning it, because a view can have only one parent; this keeps the loaded
     * data without reloading.
     */
    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        if (mRootview == null) {
            mRootview = inflater?.inflate(R.layout.frag_utensil, container, false)

            mApplication = activity.application as MyApplication
            mOkHttpUtils = OkHttpUtils()
            mHandler = MyHandler(this)
            // A missing id becomes an empty string, and that empty string is sent as the id
            // parameter.
            mId = arguments.getString("id") ?: ""

            initView()
            initEvent()
            // The list request and the banner request run at the same time, and each reports back
            // through its own handler message.
            loadData()
            loadBanner()
        } else {
            val parent = mRootview?.parent as? ViewGroup
            parent?.removeView(mRootview)
        }
        return mRootview
    }

    override fun onDestroy() {
        super.onDestroy()
        // Drops pending messages and the auto-scroll runnable queued on this handler.
        mHandler?.removeCallbacksAndMessages(null)
    }

    private fun initView() {
        if (mRootview != null) {
            mRecyclerView = mRootview?.findViewById(R.id.mRecyclerView) as RecyclerView?
            mRefreshLayout = mRootview?.findViewById(R.id.mRefreshLayout) as PullRefreshLayout?
            mLoadingView = mRootview?.findViewById(R.id.mLoadingView) as LoadingView?
        }

        // The banner header is inflated separately and handed to GoodAdapter as its head view.
        mHeadView = layoutInflater.inflate(R.layout.head_older_category, null)
        mBannerView = mHeadView?.findViewById(R.id.banner_view)
        mViewPager = mHeadView?.findViewById(R.id.viewpager) as ViewPagerFixed?
        mDotContainer = mHeadView?.findViewById(R.id.banner_dot_container) as LinearLayout?
        mPagerAdapter = MyPagerAdapter(mBannerDatas)
        mViewPager?.adapter = mPagerAdapter

        mLayoutManager = MyGridLayoutManager(context, 2)
        mRecyclerView?.layoutManager = mLayoutManager

        mAdapter = GoodAdapter(mDatas, context)
        mAdapter?.setHeadView(mHeadView)
        mRecyclerView?.adapter = mAdapter
    }

    private fun initEvent() {
        // onLoadMore advances the page before requesting it and marks the listener as loading;
        // loadMoreData clears that flag in both of its callbacks.
        mScrollListener = object : EndLessOnScrollListener(mLayoutManager as LinearLayoutManager, mAdapter as RecyclerView.Adapter<*>?) {
            override fun onLoadMore() {
                if (mHasMoreData) {
                    mScrollListener?.setLoadding(true)
                    mCurrentPage += 1
                    loadMoreData()
                }
            }
        }

        mRecyclerView?.addOnScrollListener(mScrollListener)

        // Pull-to-refresh reloads from page 1 and replaces the list.
        mRefreshLayout?.setOnRefreshListener(object : PullRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                loadData()
            }

        })
    }

    /**
     * Loads page 1 and replaces the list. Success sends message 1. A network failure sends message
     * 2 with the exception text, and an error response sends message 2 with the unknown-error
     * string.
     */
    fun loadData() {
        mCurrentPage = 1

        //展示加载页面
        mLoadingView?.visibility = View.VISIBLE
        mLoadingView?.startAnim()

        val params = params
        mOkHttpUtils?.OkHttpPost(params, "https://shop.example/index.php/Api/FranchiseHome/load_utensil_good_list", object : OkHttpUtils.ResponseCallback {
            override fun onFail(errorStr: String?) {
                LogUtils.d(TAG, "load" + mId + ":" + errorStr)

                // Paging stays off until a later full page turns it back on.
                mHasMoreData = false
                mAdapter?.setLoadingState(LoadingMoreAdapter.LOADING_INIT)
                val msg = mHandler?.obtainMessage()
                msg?.what = 2
                msg?.obj = errorStr
                mHandler?.sendMessage(msg)
            }

            override fun onResponse(responseStr: String?) {
                LogUtils.d(TAG, "load" + mId + ":" + responseStr)

                val type = object : TypeToken<Result<List<GoodItem>>>() {}.type
                val result = JsonParser.jsonToList<Result<List<GoodItem>>>(responseStr, type)

                // A result counts as success only when errorCode is 0 and data is non-null; a null
                // parse result or any error code takes the failure branch.
                if (result != null && result.errorCode == 0 && result.data != null) {
                    mDatas.clear()
                    mDatas.addAll(result.data!!)
                    //如果返回的数据小于每页数量则判断为已经加载完所有数据
                    if (result.data!!.size < PAGE_COUNT) {
                        mHasMoreData = false
                        // An empty first page uses LOADING_INIT rather than LOADING_NO_MORE, and
                        // loadSuccess then shows the no-result view.
                        if (result.data!!.isEmpty()) {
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
     * Fetches mCurrentPage, which onLoadMore has already bumped, and appends the result. For
     * example, with PAGE_COUNT 10 and 20 rows already loaded, a reply of 4 items gives 24 rows and
     * ends paging.
     */
    fun loadMoreData() {
        val params = params
        mOkHttpUtils?.OkHttpPost(params, "https://shop.example/index.php/Api/FranchiseHome/load_utensil_good_list", object : OkHttpUtils.ResponseCallback {
            override fun onFail(errorStr: String?) {
                LogUtils.d(TAG, errorStr)
                // Clearing the loading flag first lets the scroll listener fire again once
                // mHasMoreData allows it; here mHasMoreData is cleared, so only a refresh turns
                // paging back on.
                mScrollListener?.setLoadding(false)
                mHasMoreData = false
                mAdapter?.setLoadingState(LoadingMoreAdapter.LOAD_ERROR)
                mHandler?.sendEmptyMessage(3)
            }

            override fun onResponse(responseStr: String?) {
                LogUtils.d(TAG, responseStr)

                mScrollListener?.setLoadding(false)

                val type = object : TypeToken<Result<List<GoodItem>>>() {}.type
                val result = JsonParser.jsonToList<Result<List<GoodItem>>>(responseStr, type)

                if (result != null && result.errorCode == 0 && result.data != null) {
                    mDatas.addAll(result.data!!)
                    //如果返回的数据小于每页数量则判断为已经加载完所有数据
                    if (result.data!!.size < PAGE_COUNT) {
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
                // Message 1 is sent on both branches, so the footer state set above is redrawn
                // through loadSuccess.
                mHandler?.sendEmptyMessage(1)
            }
        })
    }

    /**
     * Built fresh on every read from the current page and id; uid is empty when there is no login
     * info. On page 3, for example, it sends page=3 and limit=10.
     */
    val params: Map<String, String>
        get() {
            val params = HashMap<String, String>()
            params.put("uid", mApplication?.loginInfo?.id ?: "")
            params.put("page", "" + mCurrentPage)
            params.put("limit", "" + PAGE_COUNT)
            params.put("id", "" + mId)
            return params
        }

    private fun loadBanner() {
        // Message 6 is sent whatever the outcome, so loadBannerSuccess also hides the banner when
        // the list is still empty.
        mOkHttpUtils?.OkHttpPost(bannerParams, "https://shop.example/index.php/Api/FranchiseHome/load_utensil_category_banner", object : OkHttpUtils.ResponseCallback {
            override fun onFail(errorStr: String?) {
                LogUtils.d(TAG, "banner:" + errorStr)

                mHandler?.sendEmptyMessage(6)
            }

            override fun onResponse(responseStr: String?) {
                LogUtils.d(TAG, "banner" + mId + ":" + responseStr)

                val type = object : TypeToken<Result<List<YigouBanner>>>() {}.type
                val result = JsonParser.jsonToList<Result<List<YigouBanner>>>(responseStr, type)

                if (result != null && result.errorCode == 0 && result.data != null) {
                    // The list is replaced only on success; a failed request leaves any earlier
                    // banners in place.
                    mBannerDatas.clear()
                    mBannerDatas.addAll(result.data!!)
                    // the pager is told at once: a layout may come before message 6
                    mPagerAdapter?.notifyDataSetChanged()
                }
                mHandler?.sendEmptyMessage(6)
            }
        })
    }

    private val bannerParams: Map<String, String>
        get() {
            val params = HashMap<String, String>()
            params.put("id", "" + mId)
            return params
        }

    private fun showToast(content: String) {
        ToastUtils.show(content)
    }

    /**
     * Each page is a plain ImageView that serves as its own key, so isViewFromObject checks
     * identity. Positions index the padded list, so padding pages look and act like the banners
     * they copy.
     */
    inner class MyPagerAdapter(private val mDatas: List<YigouBanner>?) : PagerAdapter() {
        override fun getCount(): Int {
            return mDatas?.size ?: 0
        }

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val imageView = ImageView(context)
            imageView.scaleType = ImageView.ScaleType.CENTER_CROP
            // Skips loading when the image is empty or the activity is destroyed, because Glide
            // refuses to start a load for a destroyed activity.
            if (!TextUtils.isEmpty(mDatas!![position].image) && !activity.isDestroyed){
                Glide.with(context).load(mDatas[position].image)
                        .override(DensityUtil.dip2px(context, 360f), DensityUtil.dip2px(context, 200f))
                        .into(imageView)
            }
            imageView.setOnClickListener {
                // Type "1" opens the goods detail screen with link as good_id, type "0" passes
                // link to CommonUtil.navigateToFullWebView, and any other type does nothing.
                if (mDatas!![position].type == "1") {
                    //商品
                    val intent = Intent(context, GoodDetailActivity::class.java)
                    intent.putExtra("good_id", mDatas[position].link)
                    startActivity(intent)
                } else if (mDatas!![position].type == "0") {
                    //网页
                    CommonUtil.navigateToFullWebView(context, mDatas[position].link, true)
                }
            }

            container.addView(imageView)
            return imageView
        }

        override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
            container.removeView(`object` as View)
        }

        override fun isViewFromObject(view: View, `object`: Any): Boolean {
            return view === `object`
        }
    }
}
