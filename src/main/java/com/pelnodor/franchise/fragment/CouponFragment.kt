/*
 * Shows a paged list of coupons of one type, taken from the "type" argument, in a RecyclerView
 * that loads more items as the user scrolls. loadData fetches page 1 and replaces the list. The
 * scroll listener's onLoadMore raises mCurrentPage and calls loadMoreData, which appends the new
 * items. Both methods post getParams to the same endpoint, parse a Result holding a CouponItem
 * list, set mHasMoreData and the adapter's footer state, and then send a message to MyHandler. Its
 * handleMessage calls loadSuccess, loadFail or loadMoreFail to update the views.
 */
package com.pelnodor.franchise.fragment

import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.support.v4.app.Fragment
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

import com.baoyz.widget.PullRefreshLayout
import com.google.gson.reflect.TypeToken
import com.pelnodor.franchise.EndLessOnScrollListener
import com.pelnodor.franchise.MyApplication
import com.pelnodor.franchise.R
import com.pelnodor.franchise.adapter.ProductCouponAdapter
import com.pelnodor.franchise.base.LoadingMoreAdapter
import com.pelnodor.franchise.bean.CouponItem
import com.pelnodor.franchise.bean.Result
import com.pelnodor.franchise.utils.JsonParser
import com.pelnodor.franchise.utils.LogUtils
import com.pelnodor.franchise.utils.OkHttpUtils
import com.pelnodor.franchise.view.ErrorView
import com.pelnodor.franchise.view.LoadingView
import com.pelnodor.franchise.view.RecyclerViewNoBugLinearLayoutManager

import java.lang.ref.WeakReference

class CouponFragment : Fragment() {
    private var TAG = "CouponFragment"
    private var mApplication: MyApplication? = null
    private var mRootview: View? = null

    private var mOkHttpUtils: OkHttpUtils? = null
    private var mRecyclerView: RecyclerView? = null
    private var mLayoutManager: LinearLayoutManager? = null
    private var mLoadingView: LoadingView? = null
    /**
     * Page size, sent as "limit". A page that returns fewer items than this is treated as the last
     * one: with a limit of 10, a page of 7 items sets mHasMoreData to false.
     */
    private val PAGE_COUNT = 10
    /**
     * This is the same list object handed to ProductCouponAdapter in initView. It is cleared and
     * filled in place and never reassigned, so the adapter sees each change once
     * notifyDataSetChanged runs.
     */
    private var mDatas = ArrayList<CouponItem>()
    /**
     * A 1-based page number, sent as "page". loadData resets it to 1, and onLoadMore raises it
     * before loadMoreData reads it through getParams.
     */
    private var mCurrentPage = 1
    /**
     * Gates onLoadMore. Every success and failure callback of both loaders sets it.
     */
    private var mHasMoreData = true
    private var mAdapter: ProductCouponAdapter? = null
    private var mScrollListener: EndLessOnScrollListener? = null

    /**
     * Read from the "type" argument in onCreateView and sent as "type" with each request.
     */
    private var mType = 0

    /**
     * Turns network results into view updates. A what of 1 calls loadSuccess, 2 calls loadFail
     * with msg.obj as the text, and 3 calls loadMoreFail. The no-argument Handler constructor
     * binds it to the looper of the thread that runs onCreateView.
     */
    private class MyHandler internal constructor(fragment: CouponFragment) : Handler() {

        internal var mFragment: WeakReference<CouponFragment>? = null

        init {
            this.mFragment = WeakReference(fragment)
        }

        override fun handleMessage(msg: Message) {
            // The fragment is held only weakly, so it can be collected while messages are still
            // queued; once it is gone, messages are dropped here.
            if (mFragment == null || mFragment!!.get() == null)
                return

            when (msg.what) {
                1 -> if (mFragment != null) {
                    val fragment = mFragment!!.get()
                    fragment?.loadSuccess()
                }
                2 -> if (mFragment != null) {
                    val fragment = mFragment!!.get()
                    // Both senders of what 2 place the error text in msg.obj.
                    fragment?.loadFail(msg.obj as String)
                }
                3 -> if (mFragment != null) {
                    val fragment = mFragment!!.get()
                    fragment?.loadMoreFail()
                }
            }
        }

    }

    private var mHandler: MyHandler? = null

    /**
     * Runs after both a first-page load and a load-more response. It hides the loading view, ends
     * the pull-to-refresh spinner, redraws the list and shows the empty view only when mDatas
     * holds no items.
     */
    fun loadSuccess() {
        if (mLoadingView != null) {
            mLoadingView!!.stopAnim()
        }
        if (mLoadingView != null) {
            mLoadingView!!.setVisibility(View.GONE)
        }

        // The refresh layout is looked up on each call rather than kept in a field.
        var mRefreshLayout = mRootview?.findViewById<View>(R.id.mRefreshLayout) as PullRefreshLayout?

        if (mRefreshLayout != null) {
            mRefreshLayout.setRefreshing(false)
        }
        if (mAdapter != null) {
            mAdapter!!.notifyDataSetChanged()
        }
        if (mDatas.size > 0) {
            mRootview?.findViewById<LinearLayout>(R.id.mNoResultView)?.visibility = View.GONE
        } else {
            mRootview?.findViewById<LinearLayout>(R.id.mNoResultView)?.visibility = View.VISIBLE
        }
    }

    /**
     * Handles a failed first-page load. Text such as "java.net.UnknownHostException: …" gets the
     * no-network text and icon, and any other text gets the generic ones.
     */
    fun loadFail(errorStr: String) {
        if (mLoadingView != null) {
            mLoadingView!!.stopAnim()
        }
        if (mLoadingView != null) {
            mLoadingView!!.setVisibility(View.GONE)
        }

        var mRefreshLayout = mRootview?.findViewById<View>(R.id.mRefreshLayout) as PullRefreshLayout?

        if (mRefreshLayout != null) {
            mRefreshLayout.setRefreshing(false)
        }

        if (errorStr.startsWith("java.net.UnknownHostException")) {
            mRootview?.findViewById<ErrorView>(R.id.mErrorView)
                    ?.setErrorText(getResources().getString(R.string.load_error_unknown_host))
            mRootview?.findViewById<ErrorView>(R.id.mErrorView)?.setErrorImg(R.drawable.icon_nonet)
        } else {
            mRootview?.findViewById<ErrorView>(R.id.mErrorView)
                    ?.setErrorText(getResources().getString(R.string.unknown_error))
            mRootview?.findViewById<ErrorView>(R.id.mErrorView)?.setErrorImg(R.drawable.icon_outime)
        }
        mRootview?.findViewById<ErrorView>(R.id.mErrorView)?.setVisibility(View.VISIBLE)
        // The empty view is hidden so that only the error view shows.
        mRootview?.findViewById<LinearLayout>(R.id.mNoResultView)?.visibility = View.GONE
        if (mAdapter != null) {
            mAdapter!!.notifyDataSetChanged()
        }
    }

    /**
     * A failed load-more keeps the items already loaded; redrawing lets the adapter show the
     * LOAD_ERROR footer state set in the callback.
     */
    fun loadMoreFail() {
        if (mAdapter != null) {
            mAdapter!!.notifyDataSetChanged()
        }
    }

    /**
     * Setup runs only on the first call. On later calls the kept view is first detached from its
     * old parent, because a view cannot be added to a second parent. The order matters: mHandler
     * and mType must exist before loadData runs, and initView must create mLayoutManager and
     * mAdapter before initEvent passes them to the scroll listener.
     */
    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        if (mRootview == null) {
            mRootview = inflater?.inflate(R.layout.frag_coupon, container, false)

            mApplication = getActivity()!!.getApplication() as MyApplication
            mOkHttpUtils = OkHttpUtils()

            mHandler = MyHandler(this)
            // The fragment must be given arguments, or arguments!! throws; getInt returns 0 if
            // "type" is absent.
            mType = arguments!!.getInt("type")

            initView()
            initEvent()
            loadData()
        } else {
            if (mRootview!!.getParent() as? ViewGroup != null) {
                (mRootview!!.getParent() as ViewGroup).removeView(mRootview)
            }
        }
        return mRootview
    }

    private fun initView() {
        if (mRootview != null) {
            mRecyclerView = mRootview!!.findViewById(R.id.mRecyclerView) as RecyclerView?
            mLoadingView = mRootview!!.findViewById(R.id.mLoadingView) as LoadingView?
        }

        // The layout manager is kept in a field because initEvent passes it to
        // EndLessOnScrollListener.
        mLayoutManager =  RecyclerViewNoBugLinearLayoutManager(getContext()!!)
        if (mRecyclerView != null) {
            mRecyclerView!!.setLayoutManager(mLayoutManager)
        }

        // The adapter shares mDatas rather than copying it, so the loaders change the adapter's
        // contents by changing mDatas.
        mAdapter = ProductCouponAdapter(mDatas, getContext()!!)
        if (mRecyclerView != null) {
            mRecyclerView!!.setAdapter(mAdapter)
        }
    }

    private fun initEvent() {
        mScrollListener = object : EndLessOnScrollListener(mLayoutManager, mAdapter) {

            // The listener is marked as loading here, and loadMoreData's callbacks clear that
            // flag. The page number is raised before the request so that getParams sends the new
            // value.
            override fun onLoadMore() {
                if (mHasMoreData) {
                    if (mScrollListener != null) {
                        mScrollListener!!.setLoadding(true)
                    }
                    mCurrentPage += 1
                    loadMoreData()
                }
            }
        }

        if (mRecyclerView != null) {
            mRecyclerView!!.addOnScrollListener(mScrollListener)
        }
    }

    /**
     * Fetches page 1 and, on success, replaces the whole list instead of appending to it.
     */
    fun loadData() {
        mCurrentPage = 1
        if (mLoadingView != null) {
            mLoadingView!!.setVisibility(View.VISIBLE)
        }
        if (mLoadingView != null) {
            mLoadingView!!.startAnim()
        }

        if (mOkHttpUtils != null) {
            mOkHttpUtils!!.OkHttpPost(
                    getParams(), "https://mall.shop.example/index.php/Api/FranchiseGood/get_coupon_list",
                    object : OkHttpUtils.ResponseCallback {
                        override fun onFail(errorStr: String?) {
                            LogUtils.d(TAG, "load" + mType + ":" + errorStr)
                            // After a first-page failure the footer goes back to LOADING_INIT and
                            // no further pages are requested.
                            mHasMoreData = false
                            if (mAdapter != null) {
                                mAdapter!!.setLoadingState(LoadingMoreAdapter.LOADING_INIT)
                            }
                            // obtainMessage takes a Message from the handler's pool; what 2 routes
                            // it to loadFail with errorStr as the text.
                            val msg = if (mHandler != null) mHandler!!.obtainMessage() else null
                            if (msg != null) msg.what = 2
                            if (msg != null) msg.obj = errorStr
                            if (mHandler != null) mHandler!!.sendMessage(msg)
                        }

                        override fun onResponse(responseStr: String?) {
                            LogUtils.d(TAG, "load" + mType + ":" + responseStr)
                            val result = JsonParser.jsonToList<Result<List<CouponItem>>>(
                                    responseStr ,
                                    object : TypeToken<Result<List<CouponItem>>>() {
                                    }.getType()) as Result<List<CouponItem>>?
                            if (result == null || result.errorCode != 0 || result.data == null) {
                                // A null parse result, a nonzero errorCode or null data all count
                                // as failure and show the generic unknown_error text.
                                mHasMoreData = false
                                if (mAdapter != null) {
                                    mAdapter!!.setLoadingState(LoadingMoreAdapter.LOADING_INIT)
                                }
                                val msg = if (mHandler != null) mHandler!!.obtainMessage() else null
                                if (msg != null) msg.what = 2
                                if (msg != null) msg.obj = getResources().getString(R.string.unknown_error)
                                if (mHandler != null) mHandler!!.sendMessage(msg)
                            } else {
                                // The list is cleared before adding so that a reload does not
                                // duplicate items.
                                mDatas.clear()
                                mDatas.addAll(result.data)
                                // With a limit of 10, a page of 10 items sets the LOADING_MORE
                                // footer and allows onLoadMore. A page of 0 to 9 items ends paging
                                // and sets the footer to LOADING_INIT.
                                if (result.data.size < PAGE_COUNT) {
                                    //已经全部加载完毕
                                    mHasMoreData = false
                                    if (mAdapter != null) {
                                        mAdapter!!.setLoadingState(LoadingMoreAdapter.LOADING_INIT)
                                    }
                                } else {
                                    //还没全部加载完毕
                                    mHasMoreData = true
                                    if (mAdapter != null) {
                                        mAdapter!!.setLoadingState(LoadingMoreAdapter.LOADING_MORE)
                                    }
                                }
                                if (mHandler != null) {
                                    mHandler!!.sendEmptyMessage(1)
                                }
                            }
                        }
                    })
        }
    }

    /**
     * Requests mCurrentPage, which onLoadMore has already raised, and appends the results to
     * mDatas. Each callback clears the listener's loading flag first.
     */
    fun loadMoreData() {
        if (mOkHttpUtils != null) {
            mOkHttpUtils!!.OkHttpPost(
                    getParams(), "https://mall.shop.example/index.php/Api/FranchiseGood/get_coupon_list",
                    object : OkHttpUtils.ResponseCallback {
                        override fun onFail(errorStr: String?) {
                            LogUtils.d(TAG, errorStr)
                            if (mScrollListener != null) {
                                mScrollListener!!.setLoadding(false)
                            }
                            // A network failure stops further paging, the footer shows LOAD_ERROR,
                            // and what 3 only redraws the list.
                            mHasMoreData = false
                            if (mAdapter != null) {
                                mAdapter!!.setLoadingState(LoadingMoreAdapter.LOAD_ERROR)
                            }
                            if (mHandler != null) {
                                mHandler!!.sendEmptyMessage(3)
                            }
                        }

                        override fun onResponse(responseStr: String?) {
                            LogUtils.d(TAG, responseStr)
                            if (mScrollListener != null) {
                                mScrollListener!!.setLoadding(false)
                            }
                            val result = JsonParser.jsonToList<Result<List<CouponItem>>>(
                                    responseStr ,
                                    object : TypeToken<Result<List<CouponItem>>>() {
                                    }.getType()) as Result<List<CouponItem>>?
                            if (result == null || result.errorCode != 0 || result.data == null) {
                                // A bad response also stops paging, but unlike a network failure
                                // it still sends what 1, so loadSuccess redraws the list with the
                                // LOAD_ERROR footer.
                                mHasMoreData = false
                                if (mAdapter != null) {
                                    mAdapter!!.setLoadingState(LoadingMoreAdapter.LOAD_ERROR)
                                }
                            } else {
                                mDatas.addAll(result.data)
                                // Unlike the first page, a short page here sets the footer to
                                // LOADING_NO_MORE.
                                if (result.data.size < PAGE_COUNT) {
                                    //已经全部加载完毕
                                    mHasMoreData = false
                                    if (mAdapter != null) {
                                        mAdapter!!.setLoadingState(LoadingMoreAdapter.LOADING_NO_MORE)
                                    }
                                } else {
                                    //还没全部加载完毕
                                    mHasMoreData = true
                                    if (mAdapter != null) {
                                        mAdapter!!.setLoadingState(LoadingMoreAdapter.LOADING_MORE)
                                    }
                                }
                            }
                            // Sent for any parsed response, good or bad, so the list and footer
                            // are always redrawn.
                            if (mHandler != null) {
                                mHandler!!.sendEmptyMessage(1)
                            }
                        }
                    })
        }
    }

    /**
     * Builds the POST fields, with every value as a string: page 2 gives "page" = "2" and "limit"
     * = "10". uid falls back to an empty string when there is no application or no login info.
     */
    fun getParams(): Map<String, String> {
        val map = HashMap<String, String>()
        var loginInfo = if (mApplication != null) mApplication!!.getLoginInfo() else null
        map.put("uid", loginInfo?.id ?: "")
        map.put("page", "" + mCurrentPage)
        map.put("limit", "" + PAGE_COUNT)
        map.put("type", "" + mType)
        return map
    }
}
