/*
 * Shows a paged list of coupon items fetched by HTTP POST in a RecyclerView, with a loading view,
 * an error view and an empty-result view. onCreateView inflates the layout once, wires up the list
 * and the scroll listener, and starts loadData for page 1. Scrolling near the end triggers
 * loadMoreData for the following page. Both requests' callbacks update mDatas, mHasMoreData and
 * the adapter's loading state, then post a message code to MyHandler, which calls loadSuccess,
 * loadFail or loadMoreFail if the fragment is still reachable. getParams reads mCurrentPage, so
 * the page must be set before each request.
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

import com.google.gson.reflect.TypeToken
import com.pelnodor.franchise.EndLessOnScrollListener
import com.pelnodor.franchise.MyApplication
import com.pelnodor.franchise.R
import com.pelnodor.franchise.adapter.CashCouponAdapter
import com.pelnodor.franchise.base.LoadingMoreAdapter
import com.pelnodor.franchise.bean.CouponItem
import com.pelnodor.franchise.bean.Result
import com.pelnodor.franchise.utils.JsonParser
import com.pelnodor.franchise.utils.LogUtils
import com.pelnodor.franchise.utils.OkHttpUtils
import com.pelnodor.franchise.view.LoadingView
import com.pelnodor.franchise.view.RecyclerViewNoBugLinearLayoutManager
import kotlinx.android.synthetic.main.frag_coupon.*

import java.lang.ref.WeakReference

/**
 * 现金抵用券
 */
class CashCouponFragment : Fragment() {

    private var TAG = "CouponFragment"
    /**
     * Serves as both the "limit" sent to the server and the end-of-data test: a page with fewer
     * than 10 items means there are no more pages, while exactly 10 lets the next scroll request
     * another page.
     */
    private val PAGE_COUNT = 10

    private var mRootview: View? = null
    private var mRecyclerView: RecyclerView? = null
    private var mLayoutManager: LinearLayoutManager? = null
    private var mAdapter: CashCouponAdapter? = null
    private var mLoadingView: LoadingView? = null
    /**
     * The same list object is handed to CashCouponAdapter in initView, so clearing or appending
     * here changes what the adapter shows, but only after notifyDataSetChanged runs.
     */
    private var mDatas: ArrayList<CouponItem> = ArrayList()
    private var mApplication: MyApplication? = null
    private var mOkHttpUtils: OkHttpUtils? = null
    /**
     * The page number starts at 1. loadData resets it to 1, and onLoadMore increments it before
     * loadMoreData reads it through getParams.
     */
    private var mCurrentPage = 1
    private var mType = 0           //优惠券类型

    /**
     * Gates onLoadMore. Every failure sets it to false, so after a failed page no further pages
     * are requested until loadData runs again.
     */
    private var mHasMoreData = true//是否有更多数据
    private var mScrollListener: EndLessOnScrollListener? = null

    private var mHandler: MyHandler? = null

    /**
     * Runs through message 1 after both first-page and later-page responses. The empty-result view
     * is shown only when mDatas holds no items.
     */
    fun loadSuccess() {
        mLoadingView?.stopAnim()
        mLoadingView?.setVisibility(View.GONE)
        mRefreshLayout?.setRefreshing(false)
        mAdapter?.notifyDataSetChanged()

        if (mDatas.size > 0) {
            mNoResultView.setVisibility(View.GONE)
        } else {
            mNoResultView.setVisibility(View.VISIBLE)
        }

    }

    fun loadFail(errorStr: String) {
        mLoadingView?.stopAnim()
        mLoadingView?.setVisibility(View.GONE)
        mRefreshLayout?.setRefreshing(false)
        // The synthetic mErrorView and mNoResultView are looked up through the fragment's view, so
        // without a view the error UI is skipped and only the adapter is refreshed.
        if (view == null) { mAdapter?.notifyDataSetChanged(); return }
        // The check matches by prefix, so "java.net.UnknownHostException: ..." selects the no-host
        // text. Every other string, including the unknown_error text that loadData sends for a bad
        // response, gets the generic text.
        if (errorStr.startsWith("java.net.UnknownHostException")) {
            mErrorView.setErrorText(resources.getString(R.string.load_error_unknown_host))
            mErrorView.setErrorImg(R.drawable.icon_nonet)
        } else {
            mErrorView.setErrorText(resources.getString(R.string.unknown_error))
            mErrorView.setErrorImg(R.drawable.icon_nonet)
        }
        mErrorView.setVisibility(View.VISIBLE)
        mNoResultView.setVisibility(View.GONE)
        mAdapter?.notifyDataSetChanged()
    }

    /**
     * A load-more failure leaves the error view alone. The adapter footer was already set to
     * LOAD_ERROR in the callback, and this call only redraws it.
     */
    fun loadMoreFail() {
        mAdapter?.notifyDataSetChanged()
    }

    private fun initView() {
        mRecyclerView = mRootview?.findViewById(R.id.mRecyclerView)
        mLoadingView = mRootview?.findViewById(R.id.mLoadingView)

        // initEvent passes this layout manager and adapter to the scroll listener, so initView
        // must run before initEvent.
        mLayoutManager = RecyclerViewNoBugLinearLayoutManager(context)
        mRecyclerView?.setLayoutManager(mLayoutManager)
        mAdapter = CashCouponAdapter(mDatas, context)
        mRecyclerView?.setAdapter(mAdapter)
    }

    private fun initEvent() {
        // setLoadding(true) marks a request in flight, and both loadMoreData callbacks clear it.
        // The page is incremented first, so after page 1 the request sends page=2.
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
    }

    fun loadData() {
        mCurrentPage = 1
        mLoadingView?.setVisibility(View.VISIBLE)
        mLoadingView?.startAnim()
        // The raw error string travels in msg.obj so that loadFail can inspect its prefix.
        mOkHttpUtils?.OkHttpPost(getParams(), "https://mall.shop.example/index.php/Api/FranchiseGood/get_cash_list", object : OkHttpUtils.ResponseCallback {
            override fun onFail(errorStr: String?) {
                LogUtils.d(TAG, "load$mType:$errorStr")
                mHasMoreData = false
                mAdapter?.setLoadingState(LoadingMoreAdapter.LOADING_INIT)
                mHandler?.obtainMessage()?.apply {
                    what = 2
                    obj = errorStr
                }.also {
                    mHandler?.sendMessage(it)
                }
            }

            override fun onResponse(responseStr: String?) {
                LogUtils.d(TAG, "load$mType:$responseStr")
                // Success requires a parsed result, errorCode 0 and non-null data. The first page
                // replaces mDatas. For example, 7 items give LOADING_INIT and stop paging, while
                // 10 items give LOADING_MORE.
                val backInfo: Result<List<CouponItem>>? = JsonParser.jsonToList(responseStr, object : TypeToken<Result<List<CouponItem>>>() {}.type)
                if (backInfo != null && backInfo.errorCode == 0 && backInfo.data != null) {
                    mDatas.clear()
                    mDatas.addAll(backInfo.data)
                    if (backInfo.data.size < PAGE_COUNT) {
                        mHasMoreData = false
                        mAdapter?.setLoadingState(LoadingMoreAdapter.LOADING_INIT)
                    } else {
                        mHasMoreData = true
                        mAdapter?.setLoadingState(LoadingMoreAdapter.LOADING_MORE)
                    }
                    mHandler?.sendEmptyMessage(1)
                } else {
                    // A parse failure or a non-zero errorCode goes down the same message 2 path as
                    // a network failure, carrying the localized unknown_error text.
                    mHasMoreData = false
                    mAdapter?.setLoadingState(LoadingMoreAdapter.LOADING_INIT)
                    mHandler?.obtainMessage()?.apply {
                        what = 2
                        obj = mApplication?.getString(R.string.unknown_error) ?: ""
                    }.also {
                        mHandler?.sendMessage(it)
                    }
                }
            }

        })
    }

    /**
     * Appends the next page to mDatas instead of replacing it, and reports through message 1 or 3.
     */
    fun loadMoreData() {
        mOkHttpUtils?.OkHttpPost(getParams(), "https://mall.shop.example/index.php/Api/FranchiseGood/get_cash_list", object : OkHttpUtils.ResponseCallback {
            override fun onFail(errorStr: String?) {
                LogUtils.d(TAG, errorStr)
                mScrollListener?.setLoadding(false)
                mHasMoreData = false
                mAdapter?.setLoadingState(LoadingMoreAdapter.LOAD_ERROR)
                mHandler?.sendEmptyMessage(3)
            }

            override fun onResponse(responseStr: String?) {
                LogUtils.d(TAG, responseStr)
                // The in-flight flag is cleared before parsing so the listener can fire again when
                // this page was full.
                mScrollListener?.setLoadding(false)
                val backInfo: Result<List<CouponItem>>? = JsonParser.jsonToList(responseStr, object : TypeToken<Result<List<CouponItem>>>() {}.type)
                if (backInfo != null && backInfo.errorCode == 0 && backInfo.data != null) {
                    mDatas.addAll(backInfo.data)
                    if (backInfo.data.size < PAGE_COUNT) {
                        mHasMoreData = false
                        mAdapter?.setLoadingState(LoadingMoreAdapter.LOADING_NO_MORE)
                    } else {
                        mHasMoreData = true
                        mAdapter?.setLoadingState(LoadingMoreAdapter.LOADING_MORE)
                    }
                } else {
                    // A bad response still sends message 1, so loadSuccess redraws the list with
                    // the LOAD_ERROR footer rather than showing the error view.
                    mHasMoreData = false
                    mAdapter?.setLoadingState(LoadingMoreAdapter.LOAD_ERROR)
                }
                mHandler?.sendEmptyMessage(1)
            }
        })
    }

    /**
     * The first call inflates the layout and starts loading. Later calls reuse the cached
     * mRootview without reloading, first removing it from its old parent because a view cannot be
     * attached to two parents.
     */
    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        if (mRootview == null) {
            mRootview = inflater?.inflate(R.layout.frag_coupon, container, false)
            mApplication = activity.application as MyApplication
            mOkHttpUtils = OkHttpUtils()
            mHandler = MyHandler(this)
            // The fragment's arguments must be set. A missing "type" key yields 0, which is then
            // sent as the type parameter.
            mType = arguments.getInt("type")
            initView()
            initEvent()
            loadData()
        } else {
            (mRootview?.getParent() as? ViewGroup)?.removeView(mRootview)
        }

        return mRootview
    }

    /**
     * uid falls back to an empty string when there is no application or login info. For example,
     * page 2 with type 0 produces page="2", limit="10" and type="0".
     */
    fun getParams(): Map<String, String> {
        val params = HashMap<String, String>()
        params.put("uid", mApplication?.getLoginInfo()?.id ?: "")
        params.put("page", "" + mCurrentPage)
        params.put("limit", "" + PAGE_COUNT)
        params.put("type", "" + mType)
        return params
    }

    /**
     * Holds the fragment through a WeakReference so that queued messages do not keep it alive, and
     * drops the message once the fragment is gone. Handler() binds to the looper of the thread
     * that creates it.
     */
    private class MyHandler(fragment: CashCouponFragment) : Handler() {
        internal var mFragment: WeakReference<CashCouponFragment>? = null

        init {
            mFragment = WeakReference(fragment)
        }

        override fun handleMessage(msg: Message) {
            if (mFragment == null || mFragment?.get() == null) return

            // Message codes: 1 is a successful load of any page, 2 is a first-page failure with a
            // String in obj, and 3 is a failed load-more request.
            when (msg.what) {
                1 -> {
                    mFragment?.get()?.loadSuccess()
                }
                2 -> {
                    mFragment?.get()?.loadFail(msg.obj as String)
                }
                3 -> {
                    mFragment?.get()?.loadMoreFail()
                }
            }
        }
    }
}
