/*
 * Shows a paged list of information items fetched by POST from a remote endpoint, with a loading
 * animation, an empty-result view and an error view. onCreate builds the HTTP helper and the
 * handler, wires the RecyclerView and its end-of-list scroll listener, then loadData fetches page
 * 1. When the listener reports the end of the list, mCurrentPage is increased and loadMoreData
 * appends the next page. The network callbacks update mDatas, mHasMoreData and the adapter's
 * footer state, then post message 1 (success), 2 (first-page failure) or 3 (next-page failure) to
 * MyHandler, which applies the view changes.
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
import com.pelnodor.franchise.adapter.InformationAdapter
import com.pelnodor.franchise.base.LoadingMoreAdapter
import com.pelnodor.franchise.base.SuperBaseActivity
import com.pelnodor.franchise.bean.InformationItem
import com.pelnodor.franchise.bean.Result
import com.pelnodor.franchise.utils.JsonParser
import com.pelnodor.franchise.utils.LogUtils
import com.pelnodor.franchise.utils.OkHttpUtils
import com.pelnodor.franchise.view.RecyclerViewNoBugLinearLayoutManager
import kotlinx.android.synthetic.main.activity_information.*
import java.lang.ref.WeakReference

class InformationActivity : SuperBaseActivity() {
    private val TAG = "InformationActivity"
    /**
     * Serves both as the limit sent to the server and as the end test: a page with fewer than 10
     * items is treated as the last one.
     */
    private val PAGE_COUNT = 10
    private var mOkHttpUtils: OkHttpUtils? = null
    private var mDatas: ArrayList<InformationItem> = ArrayList()
    private var mLayoutManager: LinearLayoutManager? = null
    private var mAdapter: InformationAdapter? = null
    private var mScrollListener: EndLessOnScrollListener? = null
    private var mHandler: MyHandler? = null
    /**
     * Checked by onLoadMore and set false on every failure, so after any error no further page is
     * requested.
     */
    private var mHasMoreData = true
    /**
     * The page number that getParams_2 sends; it starts at 1.
     */
    private var mCurrentPage = 1

    /**
     * Runs for message 1. It shows the no-result view only when mDatas is empty, for example when
     * the first page returned zero items.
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

        // Only an error string beginning with this class name gets the no-network text. Anything
        // else, including the unknown_error text sent for a bad first-page response, gets the
        // timeout text and image.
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
     * Only refreshes the list, so the footer can show the LOAD_ERROR state that the failing
     * callback already set.
     */
    fun loadMoreFail() {
        mAdapter?.notifyDataSetChanged()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_information)
        mOkHttpUtils = OkHttpUtils()
        // The handler is created before loadData runs, because the request callbacks post to it.
        mHandler = MyHandler(this)
        initView()
        initEvent()
        loadData()
    }

    private fun initView() {
        mLayoutManager = RecyclerViewNoBugLinearLayoutManager(this)
        mRecyclerView.setLayoutManager(mLayoutManager)
        mAdapter = InformationAdapter(mDatas, this)
        mRecyclerView.setAdapter(mAdapter)
    }

    private fun initEvent() {
        // The listener is marked as loading before the request starts, and both loadMoreData
        // callbacks clear the flag. The page is increased first because getParams_2 reads it, so
        // after page 1 the next request asks for page 2.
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
        // This resets paging so that the request asks for the first page.
        mCurrentPage = 1
        if (mOkHttpUtils != null) {
            mOkHttpUtils?.OkHttpPost(getParams_2(), "https://shop.example/index.php/Api/find/load_information", object : OkHttpUtils.ResponseCallback {
                override fun onFail(errorStr: String?) {
                    LogUtils.d(TAG, errorStr)
                    mHasMoreData = false
                    mAdapter?.setLoadingState(LoadingMoreAdapter.LOADING_INIT)
                    var msg: Message? = mHandler?.obtainMessage()
                    msg?.what = 2
                    msg?.obj = errorStr
                    mHandler?.sendMessage(msg)
                }

                override fun onResponse(responseStr: String?) {
                    LogUtils.d(TAG, responseStr)
                    val type = object : TypeToken<Result<List<InformationItem>>>() {}.type
                    val result: Result<List<InformationItem>>? = JsonParser.jsonToList(responseStr, type)
                    // A response counts as a success only if it parsed, has errorCode 0 and has
                    // non-null data. Anything else is handled like a failure, using the
                    // unknown_error text.
                    if (result != null && result.errorCode == 0 && result.data != null) {
                        // The first page replaces the whole list rather than adding to it.
                        mDatas.clear()
                        mDatas.addAll(result.data)
                        // With 7 items the footer becomes NO_MORE. With 0 items it becomes INIT
                        // and loadSuccess shows the no-result view. With exactly 10 it becomes
                        // MORE, so one more page is requested even if that page turns out to be
                        // empty.
                        if (result.data.size < PAGE_COUNT) {
                            mHasMoreData = false
                            if (mDatas.size > 0) {
                                mAdapter?.setLoadingState(LoadingMoreAdapter.LOADING_NO_MORE)
                            } else {
                                mAdapter?.setLoadingState(LoadingMoreAdapter.LOADING_INIT)
                            }
                        } else {
                            mHasMoreData = true
                            mAdapter?.setLoadingState(LoadingMoreAdapter.LOADING_MORE)
                        }
                        mHandler?.sendEmptyMessage(1)
                    } else {
                        mHasMoreData = false
                        mAdapter?.setLoadingState(LoadingMoreAdapter.LOADING_INIT)
                        var msg: Message? = mHandler?.obtainMessage()
                        msg?.what = 2
                        msg?.obj = resources.getString(R.string.unknown_error)
                        mHandler?.sendMessage(msg)
                    }
                }

            })

        }
    }

    /**
     * Appends the page already set by onLoadMore; when this request fails, mCurrentPage is not
     * decreased.
     */
    fun loadMoreData() {
        if (mOkHttpUtils != null) {
            mOkHttpUtils?.OkHttpPost(getParams_2(), "https://shop.example/index.php/Api/find/load_information", object : OkHttpUtils.ResponseCallback {
                override fun onFail(errorStr: String?) {
                    LogUtils.d(TAG, errorStr)
                    mScrollListener?.setLoadding(false)
                    mHasMoreData = false
                    mAdapter?.setLoadingState(LoadingMoreAdapter.LOAD_ERROR)
                    mHandler?.sendEmptyMessage(3)
                }

                override fun onResponse(responseStr: String?) {
                    LogUtils.d(TAG, responseStr)
                    // The loading flag is cleared before parsing, so both branches below leave it
                    // reset.
                    mScrollListener?.setLoadding(false)
                    val type = object : TypeToken<Result<List<InformationItem>>>() {}.type
                    val result: Result<List<InformationItem>>? = JsonParser.jsonToList(responseStr, type)
                    if (result != null && result.errorCode == 0 && result.data != null) {
                        mDatas.addAll(result.data)
                        if (result.data.size < PAGE_COUNT) {
                            mHasMoreData = false
                            mAdapter?.setLoadingState(LoadingMoreAdapter.LOADING_NO_MORE)
                        } else {
                            mHasMoreData = true
                            mAdapter?.setLoadingState(LoadingMoreAdapter.LOADING_MORE)
                        }
                    } else {
                        // A bad next-page response ends paging and marks the footer as failed.
                        mHasMoreData = false
                        mAdapter?.setLoadingState(LoadingMoreAdapter.LOAD_ERROR)
                    }
                    // Sent for both branches, so loadSuccess refreshes the list and footer even
                    // after a bad response.
                    mHandler?.sendEmptyMessage(1)
                }

            })

        }
    }

    /**
     * Builds the POST form fields as strings, for example page 2 gives page "2" and limit "10".
     */
    fun getParams_2(): MutableMap<String, String> {
        var params = HashMap<String, String>()
        params.put("page", mCurrentPage.toString())
        params.put("limit", PAGE_COUNT.toString())
        return params
    }

    // Holds the activity weakly so queued messages don't keep it alive.
    private class MyHandler(activity: InformationActivity) : Handler() {
        internal var mActivity: WeakReference<InformationActivity>? = WeakReference<InformationActivity>(activity)

        override fun handleMessage(msg: Message) {
            // If the activity has already been collected, the message is dropped.
            if (mActivity != null && mActivity?.get() != null) {
                when (msg.what) {
                    1 -> mActivity?.get()?.loadSuccess()
                    // The cast relies on the loadData callbacks putting the error text in obj.
                    2 -> mActivity?.get()?.loadFail(msg.obj as String)
                    3 -> mActivity?.get()?.loadMoreFail()
                }
            }
        }
    }

}
