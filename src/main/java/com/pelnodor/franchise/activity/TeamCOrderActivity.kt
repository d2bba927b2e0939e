/*
 * Shows a paged list of team orders for the logged-in user, fetched by POST ten items at a time.
 * onCreate builds the HTTP helper and the Handler, wires the RecyclerView to TeamOrderAdapter over
 * mDatas, attaches the endless-scroll listener and starts the first load. loadData resets to page
 * 1 and replaces the list, while reaching the end of the list bumps mCurrentPage and calls
 * loadMoreData, which appends to it. The network callbacks only change the data and the loading
 * state, then post code 1, 2 or 3 to MyHandler. handleMessage turns these into loadSuccess,
 * loadFail or loadMoreFail, which update the views on the main thread.
 */
package com.pelnodor.franchise.activity

import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.support.v7.widget.LinearLayoutManager
import android.view.View
import com.google.gson.reflect.TypeToken
import com.pelnodor.franchise.EndLessOnScrollListener
import com.pelnodor.franchise.R
import com.pelnodor.franchise.base.LoadingMoreAdapter
import com.pelnodor.franchise.base.SuperBaseActivity
import com.pelnodor.franchise.bean.Result
import com.pelnodor.franchise.bean.TeamOrderItem
import com.pelnodor.franchise.utils.JsonParser
import com.pelnodor.franchise.utils.LogUtils
import com.pelnodor.franchise.utils.OkHttpUtils
import com.pelnodor.franchise.view.RecyclerViewNoBugLinearLayoutManager
import kotlinx.android.synthetic.main.activity_team_corder.*
import java.lang.ref.WeakReference

class TeamCOrderActivity : SuperBaseActivity() {

    private val TAG = "TeamCOrderActivity"

    /**
     * Page size sent as "limit"; a response shorter than this is taken as the last page.
     */
    private val PAGE_COUNT = 10
    /**
     * Backing list handed to the adapter in initView; loadData clears and refills it, and
     * loadMoreData appends to it.
     */
    private var mDatas = ArrayList<TeamOrderItem>()

    /**
     * Gates onLoadMore; any failure or short page sets it false, so no further pages are requested
     * until a response brings a full page again.
     */
    private var mHasMoreData = true
    private var mOkHttpUtils: OkHttpUtils? = null
    private lateinit var mLayoutManager: LinearLayoutManager
    private var mAdapter: TeamOrderAdapter? = null
    private var mScrollListener: EndLessOnScrollListener? = null
    /**
     * One-based page sent to the server; onLoadMore increments it before calling loadMoreData, so
     * getParams_2 reads the new page.
     */
    private var mCurrentPage = 1
    private var mHandler: MyHandler? = null

    /**
     * Runs for code 1 after either a first-page load or an appended page; the empty view shows
     * only when mDatas ends up with zero items.
     */
    private fun loadSuccess() {
        mLoadingView.stopAnim()
        mLoadingView.visibility = View.GONE
        mAdapter?.notifyDataSetChanged()

        if (mDatas.size > 0) {
            mNoResultView.visibility = View.GONE
        } else {
            mNoResultView.visibility = View.VISIBLE
        }
    }

    private fun loadFail(errorStr: String) {
        mLoadingView.stopAnim()
        mLoadingView.visibility = View.GONE

        // The failure text is matched by prefix: an unknown-host message gets the no-network text
        // and image, and every other failure gets the timeout ones.
        if (errorStr.startsWith("java.net.UnknownHostException")) {
            mErrorView.setErrorText(resources.getString(R.string.load_error_unknown_host))
            mErrorView.setErrorImg(R.drawable.icon_nonet)
        } else {
            mErrorView.setErrorText(resources.getString(R.string.load_error_timeout))
            mErrorView.setErrorImg(R.drawable.icon_outime)
        }
        mErrorView.visibility = View.VISIBLE
        mNoResultView.visibility = View.GONE
        mAdapter?.notifyDataSetChanged()
    }

    /**
     * Only redraws, so the adapter reflects the LOAD_ERROR state set in loadMoreData's onFail.
     */
    fun loadMoreFail() {
        mAdapter?.notifyDataSetChanged()
    }

    /**
     * Holds the activity weakly so queued messages don't keep a finished activity alive; it is
     * built in onCreate with no Looper argument, so messages are handled on the main thread.
     */
    private class MyHandler(activity: TeamCOrderActivity) : Handler() {
        internal var mActivity: WeakReference<TeamCOrderActivity>? = WeakReference(activity)

        override fun handleMessage(msg: Message) {
            // Drops the message if the activity has already been collected.
            if (mActivity == null || mActivity!!.get() == null) {
                return
            }
            // Codes: 1 redraws after data changes, 2 shows the full error view with msg.obj as its
            // text, 3 marks a failed page append.
            when (msg.what) {
                1 ->
                    //加载数据成功
                    mActivity?.get()?.loadSuccess()
                2 -> mActivity?.get()?.loadFail(msg.obj as String)
                3 ->
                    //加载更多数据失败
                    mActivity?.get()?.loadMoreFail()
                else -> {
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_team_corder)
        mOkHttpUtils = OkHttpUtils()
        mHandler = MyHandler(this)
        initView()
        initEvent()
        loadData()
    }

    private fun initView() {

        mLayoutManager = RecyclerViewNoBugLinearLayoutManager(this)
        mRecyclerView.layoutManager = mLayoutManager
        mAdapter = TeamOrderAdapter(mDatas, this)
        mRecyclerView.adapter = mAdapter

    }

    private fun initEvent() {

        // onLoadMore sets the listener's loading flag, which loadMoreData's callbacks clear once
        // the request ends.
        mScrollListener = object : EndLessOnScrollListener(mLayoutManager, mAdapter) {
            override fun onLoadMore() {
                if (mHasMoreData) {
                    mScrollListener?.setLoadding(true)
                    mCurrentPage++
                    loadMoreData()
                }

            }
        }

        mRecyclerView.addOnScrollListener(mScrollListener)

    }

    private fun loadData() {

        mLoadingView.visibility = View.VISIBLE
        mLoadingView.startAnim()
        // Reset so getParams_2 asks for the first page; for example, after scrolling to page 3, a
        // reload requests page=1.
        mCurrentPage = 1

        mOkHttpUtils?.OkHttpPost(getParams_2(), "https://mall.shop.example/index.php/Api/FranchiseFans/client_order", object : OkHttpUtils.ResponseCallback {

            override fun onFail(errorStr: String?) {
                LogUtils.d(TAG, errorStr)

                mHasMoreData = false
                mAdapter?.setLoadingState(LoadingMoreAdapter.LOADING_INIT)

                // The raw failure text becomes msg.obj, which loadFail matches by prefix.
                var msg = mHandler?.obtainMessage()
                msg?.what = 2
                msg?.obj = errorStr
                mHandler?.sendMessage(msg)
            }

            override fun onResponse(responseStr: String?) {
                LogUtils.d(TAG, responseStr)
                val result = JsonParser.jsonToList<Result<List<TeamOrderItem>>>(responseStr, object : TypeToken<Result<List<TeamOrderItem>>>() {

                }.type)
                if (result != null
                    && result.errorCode == 0
                    && result.data != null) {
                    mDatas.clear()
                    mDatas.addAll(result.data!!)
                    // With PAGE_COUNT 10, a first page of 7 items stops paging, while exactly 10
                    // items leaves LOADING_MORE so that scrolling requests page 2.
                    if (result.data!!.size < PAGE_COUNT) {
                        mHasMoreData = false
                        mAdapter?.setLoadingState(LoadingMoreAdapter.LOADING_INIT)
                    } else {
                        mHasMoreData = true
                        mAdapter?.setLoadingState(LoadingMoreAdapter.LOADING_MORE)
                    }

                    mHandler?.sendEmptyMessage(1)
                } else {
                    // A null parse, a nonzero errorCode or null data all show the generic
                    // unknown-error message.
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

    fun loadMoreData() {
        mOkHttpUtils?.OkHttpPost(getParams_2(), "https://mall.shop.example/index.php/Api/FranchiseFans/client_order", object : OkHttpUtils.ResponseCallback {

            override fun onFail(errorStr: String?) {
                LogUtils.d(TAG, errorStr)

                mScrollListener?.setLoadding(false)
                mHasMoreData = false
                mAdapter?.setLoadingState(LoadingMoreAdapter.LOAD_ERROR)

                mHandler?.sendEmptyMessage(3)
            }

            override fun onResponse(responseStr: String?) {
                LogUtils.d(TAG, responseStr)
                // Cleared before parsing, so either outcome lets the scroll listener trigger
                // again.
                mScrollListener?.setLoadding(false)
                val result = JsonParser.jsonToList<Result<List<TeamOrderItem>>>(responseStr, object : TypeToken<Result<List<TeamOrderItem>>>() {

                }.type)
                if (result != null
                    && result.errorCode == 0
                    && result.data != null) {
                    // Appended without clearing, so items build up across pages.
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
                // Sent for both success and a bad response; loadSuccess redraws, and the adapter
                // shows whichever loading state was set above.
                mHandler?.sendEmptyMessage(1)
            }
        })
    }

    /**
     * Builds the POST body from the login info's user id, the current page and the page size, e.g.
     * page "2" and limit "10" on the first scroll load.
     */
    fun getParams_2(): Map<String, String> {
        val map = HashMap<String, String>()

        map["uid"] = mApplication.loginInfo.id

        map["page"] = mCurrentPage.toString() + ""
        map["limit"] = "${PAGE_COUNT}"

        return map
    }

}
