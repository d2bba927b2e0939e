/*
 * Shows a paged list of team entries from a remote endpoint in a RecyclerView, loading the first
 * page on create and later pages when the scroll listener reports the end of the list. Both load
 * methods update the shared mDatas list, the mHasMoreData flag and the adapter's loading state,
 * then post a message code to MyHandler, which calls loadSuccess, loadFail or loadMoreFail.
 * onCreate creates the HTTP helper and handler before initView, initEvent and loadData, because
 * the request callbacks use both. mCurrentPage goes into every request, is reset to 1 by loadData
 * and is advanced before each loadMoreData.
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
import com.pelnodor.franchise.adapter.TeamAdapter
import com.pelnodor.franchise.base.LoadingMoreAdapter
import com.pelnodor.franchise.base.SuperBaseActivity
import com.pelnodor.franchise.bean.Result
import com.pelnodor.franchise.bean.TeamItem
import com.pelnodor.franchise.utils.JsonParser
import com.pelnodor.franchise.utils.LogUtils
import com.pelnodor.franchise.utils.OkHttpUtils
import com.pelnodor.franchise.view.RecyclerViewNoBugLinearLayoutManager
import kotlinx.android.synthetic.main.activity_team.*
import java.lang.ref.WeakReference

class TeamActivity : SuperBaseActivity() {


    private val TAG = "TeamActivity"
    private lateinit var mLayoutManager: LinearLayoutManager
    /**
     * Sent as the request limit; a returned page shorter than this marks the end of the data, so 7
     * items against 10 stops further paging.
     */
    private val PAGE_COUNT = 10
    private var mAdapter: TeamAdapter? = null
    private var mScrollListener: EndLessOnScrollListener? = null
    /**
     * Filled in place by both load methods and handed to TeamAdapter in initView, so the adapter
     * is only told to redraw after it changes.
     */
    private var mDatas: ArrayList<TeamItem> = arrayListOf()
    /**
     * Gates onLoadMore: once false, scrolling to the end sends no more requests until loadData
     * sets it again.
     */
    private var mHasMoreData = true
    private var mHandler: MyHandler? = null
    private var mOkHttpUtils: OkHttpUtils? = null
    private var mCurrentPage = 1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_team)
        mOkHttpUtils = OkHttpUtils()
        mHandler = MyHandler(this)
        initView()
        initEvent()
        loadData()
    }

    private fun initView() {
        mLayoutManager = RecyclerViewNoBugLinearLayoutManager(this)
        mRecyclerView.layoutManager = mLayoutManager
        mAdapter = TeamAdapter(mDatas, this)
        mRecyclerView.adapter = mAdapter
    }

    private fun initEvent() {
        mScrollListener = object : EndLessOnScrollListener(mLayoutManager, mAdapter) {
            override fun onLoadMore() {
                if (mHasMoreData) { //如果后面有数据，就执行
                    // Marks the listener as busy before the request; both loadMoreData callbacks
                    // clear it again.
                    mScrollListener?.setLoadding(true)
                    // Incremented before the request so getParams_2 sends the next page, e.g. page
                    // 1 becomes 2.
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
        // A fresh load always starts from page 1, whatever page paging had reached.
        mCurrentPage = 1
        mOkHttpUtils?.OkHttpPost(getParams_2(), "https://api.shop.example/index.php/Api/fans/fans_lists", object : OkHttpUtils.ResponseCallback {
            override fun onFail(errorStr: String?) {
                LogUtils.d(TAG, errorStr)
                mHasMoreData = false
                mAdapter?.setLoadingState(LoadingMoreAdapter.LOADING_INIT)
                // Code 2 carries the error text, which loadFail checks to choose the error view.
                val msg: Message? = mHandler?.obtainMessage()
                msg?.what = 2
                msg?.obj = errorStr
                mHandler?.sendMessage(msg)
            }

            override fun onResponse(responseStr: String?) {
                LogUtils.d(TAG, responseStr)
                val result: Result<List<TeamItem>>? = JsonParser.jsonToList(responseStr, object : TypeToken<Result<List<TeamItem>>>() {}.type)
                if (result != null && result.errorCode == 0 && result.data != null) {
                    // The first page replaces whatever the list held before rather than appending
                    // to it.
                    mDatas.clear()
                    mDatas.addAll((result.data as List<TeamItem>?)!!)
                    // A full page of 10 keeps paging on with a loading footer; fewer items shows
                    // the initial footer state and stops paging.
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
                    val msg: Message? = mHandler?.obtainMessage()
                    msg?.what = 2
                    msg?.obj = resources.getString(R.string.unknown_error)
                    mHandler?.sendMessage(msg)
                }
            }
        })
    }

    /**
     * Builds the POST body from the logged-in user's id, the current page number and PAGE_COUNT,
     * all as strings.
     */
    fun getParams_2(): Map<String, String> {
        val params: HashMap<String, String> = HashMap()
        params["uid"] = mApplication.loginInfo.id
        params["page"] = "" + mCurrentPage
        params["limit"] = "" + PAGE_COUNT
        return params
    }

    fun loadMoreData() {
        mOkHttpUtils?.OkHttpPost(getParams_2(), "https://api.shop.example/index.php/Api/fans/fans_lists", object : OkHttpUtils.ResponseCallback {
            override fun onFail(errorStr: String?) {
                LogUtils.d(TAG, errorStr)
                // Clears the busy flag, but paging still stops because mHasMoreData is set to
                // false.
                mScrollListener?.setLoadding(false)
                mHasMoreData = false
                mAdapter?.setLoadingState(LoadingMoreAdapter.LOAD_ERROR)
                mHandler?.sendEmptyMessage(3)
            }

            override fun onResponse(responseStr: String?) {
                LogUtils.d(TAG, responseStr)
                mScrollListener?.setLoadding(false)
                val result: Result<List<TeamItem>>? = JsonParser.jsonToList(responseStr, object : TypeToken<Result<List<TeamItem>>>() {}.type)
                if (result != null && result.errorCode == 0 && result.data != null) {
                    // Later pages are appended after the items already loaded.
                    mDatas.addAll((result.data as List<TeamItem>?)!!)
                    if (result.data!!.size < PAGE_COUNT) {
                        mHasMoreData = false
                        // A short later page switches the footer to the no-more state instead of
                        // the initial state used by loadData.
                        mAdapter?.setLoadingState(LoadingMoreAdapter.LOADING_NO_MORE)
                    } else {
                        mHasMoreData = true
                        mAdapter?.setLoadingState(LoadingMoreAdapter.LOADING_MORE)
                    }
                } else {
                    mHasMoreData = false
                    mAdapter?.setLoadingState(LoadingMoreAdapter.LOAD_ERROR)
                }
                // Sent for both a good and a bad result, so the list redraws with whichever footer
                // state was just set.
                mHandler?.sendEmptyMessage(1)
            }
        })
    }

    /**
     * Holds the activity only weakly, so a pending message does not keep it alive; messages that
     * arrive after it is collected are dropped.
     */
    private class MyHandler(activity: TeamActivity) : Handler() {
        internal var mActivity: WeakReference<TeamActivity>? = WeakReference(activity)
        override fun handleMessage(msg: Message) {
            // The empty branch silently ignores messages once the activity is gone.
            if (mActivity == null || mActivity?.get() == null) {
            } else {
                when (msg.what) {
                    1 -> mActivity?.get()?.loadSuccess()
                    2 -> mActivity?.get()?.loadFail(msg.obj as String)
                    3 -> mActivity?.get()?.loadMoreFail()
                }
            }
        }
    }

    private fun loadSuccess() {
        mLoadingView.stopAnim()
        mLoadingView.visibility = View.GONE
        mAdapter?.notifyDataSetChanged()
        // The no-result view appears only when the first page came back empty.
        if (mDatas.size > 0) {
            mNoResultView.visibility = View.GONE
        } else {
            mNoResultView.visibility = View.VISIBLE
        }
    }

    private fun loadFail(errorStr: String) {
        mLoadingView.stopAnim()
        mLoadingView.visibility = View.GONE
        // An error string starting with this exception name is shown as a no-network error; every
        // other failure is shown as a timeout.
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
     * Only redraws the list; the error footer state was already set in loadMoreData's callbacks.
     */
    fun loadMoreFail() {
        mAdapter?.notifyDataSetChanged()
    }
}
