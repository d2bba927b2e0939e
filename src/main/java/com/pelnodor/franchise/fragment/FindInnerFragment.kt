/*
 * Shows a paged list of FindItem articles for one class id, fetched by POST from the load_article
 * endpoint, with pull-to-refresh and load-more on scroll. onCreateView builds the view once, sets
 * up the list, refresh and scroll listeners, then loadData fetches page 1. Reaching the list end
 * calls loadMoreData for each following page. The network callbacks change mDatas, mHasMoreData
 * and the adapter's loading state, then send code 1, 2 or 3 to MyHandler, which calls loadSuccess,
 * loadFail or loadMoreFail to update the views. The params getter reads mCurrentPage and mId at
 * the moment each request is built.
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
import com.pelnodor.franchise.adapter.FindAdapter
import com.pelnodor.franchise.base.LoadingMoreAdapter
import com.pelnodor.franchise.bean.FindItem
import com.pelnodor.franchise.bean.Result
import com.pelnodor.franchise.utils.CommonUtil
import com.pelnodor.franchise.utils.JsonParser
import com.pelnodor.franchise.utils.LogUtils
import com.pelnodor.franchise.utils.OkHttpUtils
import com.pelnodor.franchise.view.ErrorView
import com.pelnodor.franchise.view.LoadingView
import com.pelnodor.franchise.view.RecyclerViewNoBugLinearLayoutManager

import java.lang.ref.WeakReference

class FindInnerFragment : Fragment() {
    private var TAG = "FindInnerFragment"    //TAG
    private lateinit var mApplication: MyApplication
    /**
     * Sent as the "limit" parameter and also used as the end-of-data test: a page with fewer than
     * 10 items stops further loading.
     */
    private val PAGE_COUNT = 10  //每页页条数
    private var mOkHttpUtils: OkHttpUtils? = null
    private var mScrollListener: EndLessOnScrollListener? = null
    private var mAdapter: FindAdapter? = null
    private var mRootview: View? = null
    private var mRecyclerView: RecyclerView? = null
    private var mRefreshLayout: PullRefreshLayout? = null
    private var mLayoutManager: LinearLayoutManager? = null
    private var mLoadingView: LoadingView? = null  //加载中
    /**
     * The same list object is handed to FindAdapter, so adding or clearing items here changes what
     * the adapter shows once it is notified.
     */
    private var mDatas = ArrayList<FindItem>()
    private var mHandler: MyHandler? = null
    /**
     * One-based page number: loadData resets it to 1 and onLoadMore raises it before loadMoreData
     * builds its request.
     */
    private var mCurrentPage = 1
    private var mId: String? = null
    /**
     * Checked by onLoadMore, so scrolling to the end does nothing once a short page or a failure
     * has set this to false.
     */
    private var mHasMoreData = true

    /**
     * Runs for handler code 1, after either a first page or a later page; the empty-result view is
     * shown only when mDatas has no items.
     */
    fun loadSuccess() {
        mLoadingView?.stopAnim()
        mLoadingView?.visibility = View.GONE
        mRefreshLayout?.setRefreshing(false)
        mAdapter?.notifyDataSetChanged()
        if (mDatas.size > 0) {
            mRootview?.findViewById<LinearLayout>(R.id.mNoResultView)?.visibility = View.GONE
        } else {
            mRootview?.findViewById<LinearLayout>(R.id.mNoResultView)?.visibility = View.VISIBLE
        }
        mRootview?.findViewById<ErrorView>(R.id.mErrorView)?.visibility = View.GONE
    }

    /**
     * Handler code 2. The error text is matched by prefix, so "java.net.UnknownHostException: ..."
     * gets the no-network text and image, while the unknown_error text from a bad response falls
     * to the else branch.
     */
    fun loadFail(errorStr: String) {
        mLoadingView?.stopAnim()
        mLoadingView?.visibility = View.GONE
        mRefreshLayout?.setRefreshing(false)
        if (errorStr.startsWith("java.net.UnknownHostException")) {
            mRootview?.findViewById<ErrorView>(R.id.mErrorView)?.setErrorText(resources.getString(R.string.load_error_unknown_host))
            mRootview?.findViewById<ErrorView>(R.id.mErrorView)?.setErrorImg(R.drawable.icon_nonet)
        } else {
            mRootview?.findViewById<ErrorView>(R.id.mErrorView)?.setErrorText(resources.getString(R.string.unknown_error))
            mRootview?.findViewById<ErrorView>(R.id.mErrorView)?.setErrorImg(R.drawable.icon_outime)
        }
        mRootview?.findViewById<ErrorView>(R.id.mErrorView)?.visibility = View.VISIBLE
        mRootview?.findViewById<LinearLayout>(R.id.mNoResultView)?.visibility = View.GONE
        mAdapter?.notifyDataSetChanged()
    }

    /**
     * Handler code 3; the adapter already holds LOAD_ERROR, so a refresh is enough to show it.
     */
    fun loadMoreFail() {
        mAdapter?.notifyDataSetChanged()
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The inflated view is kept across view recreation; on later calls it is detached from its
        // old parent so it can be attached again, and data is not reloaded.
        if (mRootview == null) {
            mRootview = inflater?.inflate(R.layout.frag_order, container, false)
            mApplication = activity!!.application as MyApplication
            mOkHttpUtils = OkHttpUtils()
            mHandler = MyHandler(this)
            mId = arguments!!.getString("class_id")
            // initView must run before initEvent, because the scroll listener is built from
            // mLayoutManager and mAdapter.
            initView()
            initEvent()
            loadData()
        } else {
            val mp = mRootview?.parent as? ViewGroup
            mp?.removeView(mRootview)
        }

        return mRootview
    }

    private fun initView() {
        if (mRootview != null) {
            mRecyclerView = mRootview!!.findViewById(R.id.mRecyclerView)
            mRefreshLayout = mRootview!!.findViewById(R.id.mRefreshLayout)
            mLoadingView = mRootview!!.findViewById(R.id.mLoadingView)
        }
        mLayoutManager = RecyclerViewNoBugLinearLayoutManager(context)
        mRecyclerView?.layoutManager = mLayoutManager
        mAdapter = FindAdapter(mDatas, context!!)
        mRecyclerView?.adapter = mAdapter
    }

    private fun initEvent() {
        // The loading flag set here is cleared in both callbacks of loadMoreData.
        mScrollListener = object : EndLessOnScrollListener(mLayoutManager, mAdapter) {
            override fun onLoadMore() {
                if (mHasMoreData) {
                    mScrollListener?.setLoadding(true)
                    // The page is raised before the request, so the params getter sends the next
                    // page number.
                    mCurrentPage += 1
                    loadMoreData()
                }
            }
        }
        mRecyclerView?.addOnScrollListener(mScrollListener!!)
        // A pull-to-refresh starts again from page 1 and replaces the list.
        mRefreshLayout?.setOnRefreshListener { loadData() }
        mAdapter?.setOnItemClickListener(object : LoadingMoreAdapter.OnItemClickListener {
            override fun onItemClick(position: Int) {
                // The position indexes mDatas directly, and the item's id is appended as the id
                // query value.
                CommonUtil.navigateToFullWebView(context, "https://shop.example/web/community/article.html?" +
                        "id=" + mDatas[position].id, true)
            }
        })
    }

    /**
     * Fetches the first page and replaces the list. For example, 10 items set mHasMoreData to true
     * with LOADING_MORE, while 7 items set it to false with LOADING_INIT.
     */
    fun loadData() {
        mCurrentPage = 1
        mLoadingView?.visibility = View.VISIBLE
        mLoadingView?.startAnim()
        mOkHttpUtils?.OkHttpPost(params, "https://shop.example/index.php/Api/find/load_article", object : OkHttpUtils.ResponseCallback {
            override fun onFail(err: String?) {
                LogUtils.d(TAG, "load" + mId + ":" + err)
                mHasMoreData = false
                mAdapter?.setLoadingState(LoadingMoreAdapter.LOADING_INIT)
                val msg = mHandler?.obtainMessage()
                msg?.what = 2
                msg?.obj = err
                mHandler?.sendMessage(msg)
            }

            override fun onResponse(response: String?) {
                LogUtils.d(TAG, "load" + mId + ":" + response)
                val result = JsonParser.jsonToList<Result<List<FindItem>>>(response, object : TypeToken<Result<List<FindItem>>>() {}.type)
                // A null result, a non-zero errorCode or null data are all handled as a failed
                // load with code 2.
                if (result != null && result.errorCode == 0 && result.data != null) {
                    // The list is cleared only on success, so a failed refresh leaves the earlier
                    // items in mDatas.
                    mDatas.clear()
                    mDatas.addAll(result.data!!)
                    if (result.data!!.size < PAGE_COUNT) {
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
                    val msg = mHandler?.obtainMessage()
                    msg?.what = 2
                    msg?.obj = resources.getString(R.string.unknown_error)
                    mHandler?.sendMessage(msg)
                }
            }
        })
    }

    /**
     * Appends the next page to mDatas. A failure or a bad result sets LOAD_ERROR and stops paging
     * until a refresh.
     */
    fun loadMoreData() {
        mOkHttpUtils?.OkHttpPost(params, "https://shop.example/index.php/Api/find/load_article", object : OkHttpUtils.ResponseCallback {
            override fun onFail(err: String?) {
                LogUtils.d(TAG, err)
                mScrollListener?.setLoadding(false)
                mHasMoreData = false
                mAdapter?.setLoadingState(LoadingMoreAdapter.LOAD_ERROR)
                mHandler?.sendEmptyMessage(3)
            }

            override fun onResponse(response: String?) {
                LogUtils.d(TAG, response)
                mScrollListener?.setLoadding(false)
                val result = JsonParser.jsonToList<Result<List<FindItem>>>(response, object : TypeToken<Result<List<FindItem>>>() {}.type)
                if (result != null && result.errorCode == 0 && result.data != null) {
                    mDatas.addAll(result.data!!)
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
                // Code 1 is sent for both a good page and a bad result, so loadSuccess redraws the
                // list either way.
                mHandler?.sendEmptyMessage(1)
            }
        })
    }

    /**
     * A new map is built on every read, so each request carries the current page, the fixed limit
     * and the class id.
     */
    val params: Map<String, String>
        get() {
            val params = HashMap<String, String>()
            params.put("page", mCurrentPage.toString() + "")
            params.put("limit", PAGE_COUNT.toString() + "")
            params.put("id", mId.toString() + "")
            return params
        }


    /**
     * Holds the fragment only weakly, so the fragment can be garbage collected while messages are
     * still queued; any such message is then ignored.
     */
    private class MyHandler(fragment: FindInnerFragment) : Handler() {
        internal var mFragment: WeakReference<FindInnerFragment>?

        init {
            mFragment = WeakReference(fragment)
        }

        /**
         * Codes: 1 calls loadSuccess, 2 calls loadFail with msg.obj used as a String, and 3 calls
         * loadMoreFail. Any other code is ignored.
         */
        override fun handleMessage(msg: Message) {
            if (mFragment != null && mFragment!!.get() != null) {
                when (msg.what) {
                    1 -> mFragment?.get()?.loadSuccess()
                    2 -> mFragment?.get()?.loadFail(msg.obj as String)
                    3 -> mFragment?.get()?.loadMoreFail()
                }
            }
        }
    }

}
