/*
 * Shows a paged list of coupon items fetched by POST requests that carry the user id, page number,
 * page size and a type taken from the fragment's arguments. loadData fetches page 1 and replaces
 * the list, while scrolling near the end calls onLoadMore, which bumps the page and lets
 * loadMoreData append the next page. Both request callbacks update the shared paging state
 * (mDatas, mCurrentPage, mHasMoreData) and the adapter's footer state. They then post a numeric
 * code to MyHandler, which calls loadSuccess, loadFail or loadMoreFail to refresh the visible
 * views.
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

import com.baoyz.widget.PullRefreshLayout
import com.google.gson.reflect.TypeToken
import com.pelnodor.franchise.EndLessOnScrollListener
import com.pelnodor.franchise.MyApplication
import com.pelnodor.franchise.R
import com.pelnodor.franchise.adapter.ExpressCouponAdapter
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
 * Keeps its inflated root view between onCreateView calls, so its fields and loaded list survive
 * the view being detached and recreated.
 */
class ExpressCouponFragment : Fragment() {
    private var mHandler: MyHandler? = null

    private var mRecyclerView: RecyclerView? = null
    private var mLayoutManager:LinearLayoutManager? = null
    private var mScrollListener: EndLessOnScrollListener? = null
    private var mAdapter: ExpressCouponAdapter? = null
    private var mLoadingView: LoadingView? = null

    private var mRootview: View? = null

    private var mOkHttpUtils: OkHttpUtils? = null
    private var TAG = "CouponFragment"
    /**
     * Sent as "limit", and also used to detect the last page: a reply with fewer than 10 items
     * means nothing follows.
     */
    private val PAGE_COUNT = 10
    /**
     * Only cleared and appended, never reassigned after initView passes it to the adapter.
     */
    private var mDatas = arrayListOf<CouponItem>()
    /**
     * Pages start at 1; loadData resets to 1 and onLoadMore increments before getParams reads it.
     */
    private var mCurrentPage = 1
    private var mHasMoreData = true
    private var mType = 0
    private var mApplication: MyApplication? = null

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // All setup and the first request happen only on the first call; later calls return the
        // cached view.
        if (mRootview == null) {
            mRootview = inflater?.inflate(R.layout.frag_coupon, container, false)
            mApplication = activity!!.application as MyApplication
            mOkHttpUtils = OkHttpUtils()
            mHandler = MyHandler(this)
            // Bundle.getInt yields 0 when "type" is absent, but the !! throws if the fragment has
            // no arguments at all.
            mType = arguments!!.getInt("type")

            // Order matters: initEvent's listener is built from mLayoutManager and mAdapter, which
            // initView creates, and loadData shows mLoadingView, which initView finds.
            initView()
            initEvent()
            loadData()

        } else {
            // Reuse the cached root view: detach it from its previous parent first
            val viewParent = mRootview!!.parent
            // A view that still has a parent cannot be added to a new container, so it is detached
            // here before being returned.
            if (null != viewParent && viewParent is ViewGroup) {
                viewParent.removeView(mRootview)
            }
        }

        return mRootview
    }

    private fun initView() {
        if (mRootview != null) {
            mRecyclerView = mRootview!!.findViewById(R.id.mRecyclerView)
            mLoadingView = mRootview!!.findViewById(R.id.mLoadingView)
        }
        mLayoutManager = RecyclerViewNoBugLinearLayoutManager(context)
        mRecyclerView?.setLayoutManager(mLayoutManager)

        mAdapter = ExpressCouponAdapter(mDatas, context)
        mRecyclerView?.setAdapter(mAdapter)
    }

    private fun initEvent() {
        // onLoadMore does nothing once mHasMoreData is false; setLoadding(true) marks a request in
        // flight until loadMoreData's callbacks clear it.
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

    /**
     * Handles message code 1 from both the first load and load-more: stops the loading animation
     * and pull-to-refresh, then redraws the list.
     */
    fun loadSuccess() {
        mLoadingView?.stopAnim()
        mLoadingView?.visibility = View.GONE
        val mRefreshLayout = mRootview?.findViewById<PullRefreshLayout>(R.id.mRefreshLayout);
        mRefreshLayout?.setRefreshing(false)

        mAdapter?.notifyDataSetChanged()
        // The synthetic mNoResultView is looked up through the fragment's view, so nothing past
        // here runs once that view is gone.
        if (view == null) return

        if (mDatas.size > 0){
            mNoResultView.visibility = View.GONE
        }else{
            mNoResultView.visibility = View.VISIBLE
        }
    }

    /**
     * Handles message code 2, sent only by loadData, and shows the error view in place of the
     * empty-result view.
     */
    fun loadFail(errorStr: String) {
        mLoadingView?.stopAnim()
        mLoadingView?.visibility = View.GONE
        val mRefreshLayout = mRootview?.findViewById<PullRefreshLayout>(R.id.mRefreshLayout);
        mRefreshLayout?.setRefreshing(false)
        if (view == null) { mAdapter?.notifyDataSetChanged(); return }

        // Text beginning with the UnknownHostException class name gets the localized no-host
        // message; any other text is shown as is, with the same icon.
        if (errorStr.startsWith("java.net.UnknownHostException")) {
            mErrorView.setErrorText(resources.getString(R.string.load_error_unknown_host))
            mErrorView.setErrorImg(R.drawable.icon_nonet)
        }else{
            mErrorView.setErrorText(errorStr)
            mErrorView.setErrorImg(R.drawable.icon_nonet)
        }
        mErrorView.visibility = View.VISIBLE
        mNoResultView.visibility = View.GONE
        mAdapter?.notifyDataSetChanged()
    }


    /**
     * On failure, paging stops and the footer shows LOAD_ERROR before code 3 is posted; on a
     * reply, code 1 is posted whatever the parse result.
     */
    fun loadMoreData() {
        mOkHttpUtils?.OkHttpPost(getParams(), "https://mall.example/index.php/Api/FranchiseGood/get_coupon_express_list", object : OkHttpUtils.ResponseCallback {
            override fun onFail(errorStr: String?) {
                LogUtils.d(TAG, errorStr)
                mScrollListener?.setLoadding(false)
                mHasMoreData = false
                mAdapter?.setLoadingState(LoadingMoreAdapter.LOAD_ERROR)
                mHandler?.sendEmptyMessage(3)
            }

            override fun onResponse(responseStr: String?) {

                LogUtils.d(TAG,responseStr)
                mScrollListener?.setLoadding(false)
                // The anonymous TypeToken subclass keeps the full generic type
                // Result<List<CouponItem>> for JsonParser.
                val type = object : TypeToken<Result<List<CouponItem>>>() {}.type
                val result = JsonParser.jsonToList<Result<List<CouponItem>>>(responseStr, type)
                if (result != null && result.errorCode == 0 && result.data != null) {
                    mDatas?.addAll(result.data)
                    // For example, a page of 10 items keeps paging on with LOADING_MORE, while 4
                    // items switches the footer to LOADING_NO_MORE.
                    if (result.data.size < PAGE_COUNT) {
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

                mHandler?.sendEmptyMessage(1)
            }
        })
    }

    /**
     * For page 2 and type 0 this gives page="2", limit="10", type="0"; uid is an empty string when
     * there is no login info.
     */
    fun getParams(): Map<String, String> {
        val params = hashMapOf<String, String>()
        params["uid"] = mApplication?.loginInfo?.id ?: ""
        params["page"] = "" + mCurrentPage
        params["limit"] = "" + PAGE_COUNT
        params["type"] = "" + mType

        return params
    }

    /**
     * Only redraws the list, so the footer shows the LOAD_ERROR state loadMoreData already set.
     */
    fun loadMoreFail() {
        mAdapter?.notifyDataSetChanged()
    }

    /**
     * Unlike loadMoreData, a successful reply replaces the list instead of appending, and a short
     * first page sets LOADING_INIT rather than LOADING_NO_MORE.
     */
    fun loadData() {
        mCurrentPage = 1
        mLoadingView?.visibility = View.VISIBLE
        mLoadingView?.startAnim()
        mOkHttpUtils?.OkHttpPost(getParams(), "https://mall.example/index.php/Api/FranchiseGood/get_coupon_express_list", object : OkHttpUtils.ResponseCallback {
            override fun onFail(errorStr: String?) {
                LogUtils.d(TAG, "load" + mType + ":"+ errorStr)
                mHasMoreData = false
                mAdapter?.setLoadingState(LoadingMoreAdapter.LOADING_INIT)
                // Code 2 carries the error text in obj, which loadFail reads as a String.
                mHandler?.sendMessage(mHandler?.obtainMessage()?.apply {
                    what = 2
                    obj = errorStr
                })
            }

            override fun onResponse(responseStr: String?) {
                LogUtils.d(TAG, "load" + mType + ":"+ responseStr)
                val type = object : TypeToken<Result<List<CouponItem>>>() {}.type
                val result = JsonParser.jsonToList<Result<List<CouponItem>>>(responseStr, type)
                if (result != null && result.errorCode == 0 && result.data != null) {
                    mDatas.clear()
                    mDatas?.addAll(result.data)
                    if (result.data.size < PAGE_COUNT) {
                        mHasMoreData = false
                        mAdapter?.setLoadingState(LoadingMoreAdapter.LOADING_INIT)
                    } else {
                        mHasMoreData = true
                        mAdapter?.setLoadingState(LoadingMoreAdapter.LOADING_MORE)
                    }
                    mHandler?.sendEmptyMessage(1)
                } else {
                    mHasMoreData = false
                    mAdapter?.setLoadingState(LoadingMoreAdapter.LOADING_INIT)
                    // A reply that parses to nothing, a nonzero errorCode or null data is reported
                    // as the app's unknown-error string.
                    mHandler?.sendMessage(mHandler?.obtainMessage()?.apply {
                        what = 2
                        obj = mApplication?.getString(R.string.unknown_error) ?: ""
                    })
                }

            }
        })
    }

    /**
     * Holds the fragment only through a WeakReference, so queued messages do not keep it alive.
     * The no-argument Handler constructor binds to the Looper of the thread running onCreateView.
     */
    private class MyHandler : Handler {
        internal var mFragment: WeakReference<ExpressCouponFragment>?

        constructor(fragment: ExpressCouponFragment) : super() {
            mFragment = WeakReference(fragment)
        }


        override fun handleMessage(msg: Message) {
            // Messages are dropped once the fragment has been collected; codes other than 1, 2 and
            // 3 are ignored.
            if (mFragment != null && mFragment?.get() != null) {
                when (msg.what) {
                    1 -> mFragment?.get()?.loadSuccess()
                    2 -> mFragment?.get()?.loadFail(msg.obj as String)
                    3 -> mFragment?.get()?.loadMoreFail()
                }
            }
        }
    }
}
