/*
 * Shows the logged-in user's withdrawal records as a paged list, with a summary line giving the
 * record count and the total. onCreate sets up the list and its end-of-scroll listener. It then
 * starts two POST requests, one for the summary and one for page 1. The network callbacks fill the
 * shared list and state fields, set the adapter's footer state, and post numbered messages to a
 * handler. Because the handler is built in onCreate, the view updates it triggers run on the main
 * thread. Scrolling near the end raises the page number and appends the next page to the same list
 * the adapter holds.
 */
package com.pelnodor.franchise.activity

import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.support.v7.widget.LinearLayoutManager
import android.text.TextUtils
import android.view.View
import com.google.gson.reflect.TypeToken
import com.pelnodor.franchise.EndLessOnScrollListener
import com.pelnodor.franchise.R
import com.pelnodor.franchise.adapter.WithdrawAdapter
import com.pelnodor.franchise.base.LoadingMoreAdapter
import com.pelnodor.franchise.base.SuperBaseActivity
import com.pelnodor.franchise.bean.Result
import com.pelnodor.franchise.bean.WithdrawItem
import com.pelnodor.franchise.utils.JsonParser
import com.pelnodor.franchise.utils.LogUtils
import com.pelnodor.franchise.utils.OkHttpUtils
import com.pelnodor.franchise.view.RecyclerViewNoBugLinearLayoutManager
import kotlinx.android.synthetic.main.activity_withdraw_record.*
import org.json.JSONObject
import java.lang.ref.WeakReference

class WithdrawRecordActivity : SuperBaseActivity() {

    private val TAG = "WithdrawRecordActivity"

    /**
     * Sent as the page size. A response with fewer items than this is treated as the last page.
     * For example, 7 items ends paging and 10 items allows another request.
     */
    private val PAGE_COUNT = 10
    /** 数据集合 */
    private var mDatas = ArrayList<WithdrawItem>()
    /** 适配器 */
    private var mAdapter: WithdrawAdapter?=null
    /** 布局管理器 */
    private var mLayoutManager: LinearLayoutManager?=null
    /** 滑动监听 */
    private var mScrollListener: EndLessOnScrollListener?=null
    /** 是否还有加载更多 */
    private var mHasMoreData = true
    /** 当前加载的页码 */
    private var mCurrentPage = 1

    /** 网络数据获取工具类 */
    private var mOkHttpUtils: OkHttpUtils?=null

    /** handler */
    private var mHandler: WithdrawRecordActivity.MyHandler?=null

    /**
     * Set from the summary response just before message 4 is sent.
     */
    private var mCountStr :String?=null
    /**
     * Stays null when the server sends the text "null" for the total, which leaves the total view
     * unchanged.
     */
    private var mTotalStr:String?=null
    /** Handler */
    private class MyHandler(activity: WithdrawRecordActivity) : Handler() {
        /**
         * Holds the activity weakly, so a queued message does not keep a finished activity alive.
         * The message codes are: 1 for list loaded, 2 for a first-page failure with its text in
         * obj, 3 for a later-page network failure, and 4 for summary loaded.
         */
        internal var mActivity: WeakReference<WithdrawRecordActivity>? = WeakReference(activity)

        override fun handleMessage(msg: Message) {
            // Drops the message once the activity has been collected.
            if (mActivity == null || mActivity!!.get() == null) {
                return
            }

            when (msg.what) {
                1 ->

                    // 加载成功
                    mActivity!!.get()?.loadSuccess()


                2 ->

                    // 加载失败
                    mActivity!!.get()?.loadFail(msg.obj as String)

                3 ->

                    mActivity!!.get()?.loadMoreFail()

                4 ->

                    mActivity!!.get()?.loadTotalSuccess()

            }
        }
    }

    /**
     * The total text is replaced only by a non-empty string, so a missing total keeps whatever the
     * view already shows. The count is always written; for example, number "3" gives "共3笔".
     */
    private fun loadTotalSuccess(){
        mTotalStr?.let {
            if(!TextUtils.isEmpty(mTotalStr)){
                mWithdrawTotalTv.text = mTotalStr
            }
        }

        mCountTv.text = "共${mCountStr}笔"
    }




    /** 加载成功 */
    private fun loadSuccess() {
        // Handles message 1 after both the first page and later pages. Whether the empty view
        // shows depends on the whole list size, not on the last page.
        mLoadingView.stopAnim()
        mLoadingView.visibility = View.GONE

        if (mAdapter != null) {
            mAdapter!!.notifyDataSetChanged()
        }

        if (mDatas.size > 0) {
            mNoResultView.visibility = View.GONE
        } else {
            mNoResultView.visibility = View.VISIBLE
        }
    }

    /** 加载失败 */
    private fun loadFail(errorStr: String) {
        mLoadingView.stopAnim()
        mLoadingView.visibility = View.GONE

        // The message is chosen from the error text. Only errors starting with
        // UnknownHostException get the no-network text and image. Everything else, including the
        // generic unknown_error text sent for a bad server reply, gets the timeout text and image.
        if (errorStr.startsWith("java.net.UnknownHostException")) {
            mErrorView.setErrorText(resources.getString(R.string.load_error_unknown_host))
            mErrorView.setErrorImg(R.drawable.icon_nonet)
        } else {
            mErrorView.setErrorText(resources.getString(R.string.load_error_timeout))
            mErrorView.setErrorImg(R.drawable.icon_outime)
        }

        mErrorView.visibility = View.VISIBLE
        // Hides the empty view so that only the error view shows.
        mNoResultView.visibility = View.GONE

        if (mAdapter != null) {
            mAdapter!!.notifyDataSetChanged()
        }
    }

    /**
     * Only redraws the list, so the LOAD_ERROR footer set by the callback becomes visible. The
     * loading and empty views are left unchanged.
     */
    fun loadMoreFail() {
        if (mAdapter != null) {
            mAdapter!!.notifyDataSetChanged()
        }
    }


    /**
     * The order matters. The layout must be set before any view is used, the handler must exist
     * before the requests post to it, and initView must run before initEvent because the scroll
     * listener takes the layout manager and the adapter.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_withdraw_record)
        calculateViewHeight(mStatusView)
        mOkHttpUtils = OkHttpUtils()
        mHandler = MyHandler(this)
        initView()
        initEvent()
        loadTotal()
        loadData()
    }

    /** 初始化视图 */
    private fun initView() {
        mLayoutManager = RecyclerViewNoBugLinearLayoutManager(this)
        mRecyclerView.layoutManager = mLayoutManager
        mAdapter = WithdrawAdapter(mDatas, this)
        mRecyclerView.adapter = mAdapter
    }

    /** 初始化事件 */
    private fun initEvent() {

        // The listener's loading flag is set before the request starts, and both loadMoreData
        // callbacks clear it. The page number is raised first so that getParams_2 sends the new
        // page.
        mScrollListener = object : EndLessOnScrollListener(mLayoutManager, mAdapter) {
            override fun onLoadMore() {
                if (mHasMoreData) {
                    if (mScrollListener != null) {
                        mScrollListener!!.setLoadding(true)
                    }
                    mCurrentPage ++
                    loadMoreData()
                }
            }
        }
        mRecyclerView.addOnScrollListener(mScrollListener)
    }



    /** 加载数据 */
    private fun loadData() {
        mLoadingView.visibility = View.VISIBLE
        mLoadingView.startAnim()
        // Resets to page 1 before the parameters are built, so a reload always starts from the
        // first page.
        mCurrentPage = 1
        mOkHttpUtils?.OkHttpPost(getParams_2(), "https://mall.example/index.php/Api/FranchiseWithdraw/get_withdraw_list", object : OkHttpUtils.ResponseCallback {
            override fun onResponse(responseStr: String?) {
                LogUtils.d(TAG, responseStr)
                // 使用默认的定义的返回类型，更加方便
                val result = JsonParser.jsonToList<Result<List<WithdrawItem>>>(
                        responseStr, object : TypeToken<Result<List<WithdrawItem>>>() {}.type) as Result<List<WithdrawItem>>?

                if (result != null && result.errorCode == 0 && result.data != null) {
                    // The list is cleared and refilled in place, which keeps the adapter's
                    // reference valid.
                    mDatas.clear()
                    mDatas.addAll(result.data)
                    // For example, 10 items gives the LOADING_MORE footer and keeps paging on,
                    // while 4 items gives LOADING_INIT and turns paging off.
                    if (result.data.size < PAGE_COUNT) {
                        mHasMoreData = false
                        if (mAdapter != null) {
                            mAdapter!!.setLoadingState(LoadingMoreAdapter.LOADING_INIT)
                        }
                    } else {
                        mHasMoreData = true
                        if (mAdapter != null) {
                            mAdapter!!.setLoadingState(LoadingMoreAdapter.LOADING_MORE)
                        }
                    }
                    if (mHandler != null) {
                        mHandler!!.sendEmptyMessage(1)
                    }
                } else {
                    // A non-zero errorCode, missing data or an unparseable body takes the same
                    // path as a network failure, but sends the generic unknown_error text.
                    mHasMoreData = false
                    if (mAdapter != null) {
                        mAdapter!!.setLoadingState(LoadingMoreAdapter.LOADING_INIT)
                    }
                    val message = mHandler?.obtainMessage()
                    if (message != null) {
                        message.what = 2
                    }
                    if (message != null) {
                        message.obj = resources.getString(R.string.unknown_error)
                    }
                    mHandler?.sendMessage(message)
                }
            }

            override fun onFail(errorStr: String?) {
                LogUtils.d(TAG, errorStr)
                mHasMoreData = false
                if (mAdapter != null) {
                    mAdapter!!.setLoadingState(LoadingMoreAdapter.LOADING_INIT)
                }

                val message = mHandler?.obtainMessage()
                if (message != null) {
                    message.what = 2
                }
                if (message != null) {
                    message.obj = errorStr
                }
                mHandler?.sendMessage(message)
            }
        })
    }

    /** 加载更多数据 */
    private fun loadMoreData() {

        mOkHttpUtils?.OkHttpPost(getParams_2(), "https://mall.example/index.php/Api/FranchiseWithdraw/get_withdraw_list", object : OkHttpUtils.ResponseCallback {
            override fun onResponse(responseStr: String?) {
                LogUtils.d(TAG, responseStr)
                // The loading flag is cleared before the body is parsed, so it is reset on both
                // success and server error.
                if (mScrollListener != null) {
                    mScrollListener!!.setLoadding(false)
                }

                // 使用默认的定义的返回类型，更加方便
                val result = JsonParser.jsonToList<Result<List<WithdrawItem>>>(
                        responseStr, object : TypeToken<Result<List<WithdrawItem>>>() {}.type) as Result<List<WithdrawItem>>?

                if (result != null && result.errorCode == 0 && result.data != null) {
                    // Appends after the earlier pages, so rows already shown keep their positions.
                    mDatas.addAll(result.data)
                    if (result.data.size < PAGE_COUNT) {
                        mHasMoreData = false
                        if (mAdapter != null) {
                            mAdapter!!.setLoadingState(LoadingMoreAdapter.LOADING_NO_MORE)
                        }
                    } else {
                        mHasMoreData = true
                        if (mAdapter != null) {
                            mAdapter!!.setLoadingState(LoadingMoreAdapter.LOADING_MORE)
                        }
                    }
                } else {
                    // A server error on a later page ends paging with the failed state, and the
                    // list is still refreshed.
                    mHasMoreData = false
                    if (mAdapter != null) {
                        mAdapter!!.setLoadingState(LoadingMoreAdapter.LOAD_ERROR)
                    }
                }
                // Message 1 is sent for both the success and the server-error branch, so the
                // footer state set above gets redrawn.
                if (mHandler != null) {
                    mHandler!!.sendEmptyMessage(1)
                }
            }

            override fun onFail(errorStr: String?) {
                LogUtils.d(TAG, errorStr)
                if (mScrollListener != null) {
                    mScrollListener!!.setLoadding(false)
                }
                // A network failure on a later page stops paging and shows the error footer.
                // Message 3 refreshes the list without touching the loading or empty views.
                mHasMoreData = false
                if (mAdapter != null) {
                    mAdapter!!.setLoadingState(LoadingMoreAdapter.LOAD_ERROR)
                }
                if (mHandler != null) {
                    mHandler!!.sendEmptyMessage(3)
                }

            }
        })
    }

   /**
    * Builds the list request from the current page. For example, page 2 sends page "2" and limit
    * "10" along with user_id.
    */
   private fun getParams_2():Map<String, String> {
        val params = HashMap<String, String>()
        params["user_id"] = mApplication.loginInfo.id
        params["page"] = "" + mCurrentPage
        params["limit"] = "" + PAGE_COUNT
        return params
    }

    /**
     * Parses the reply by hand and needs error_code 0 and a data object. Any parse exception is
     * swallowed, and network failures are only logged, so in either case the summary is never
     * updated.
     */
    private fun loadTotal(){
        mOkHttpUtils?.OkHttpPost(getTotalParams(), "https://mall.example/index.php/Api/FranchiseWithdraw/get_withdraw_total", object : OkHttpUtils.ResponseCallback {
            override fun onResponse(responseStr: String?) {
                LogUtils.d(TAG, "total:" + responseStr)
                try {
                    val jsonObject = JSONObject(responseStr)
                    if (jsonObject.getInt("error_code") == 0) {
                        val dataObj = jsonObject.getJSONObject("data")
                        if (dataObj != null) {
                            mCountStr = dataObj.getString("number")
                            // The text "null" is treated as no total, and mTotalStr keeps its
                            // previous value.
                            if (!dataObj.getString("total").equals("null")) {
                                mTotalStr = dataObj.getString("total")
                            }
                            mHandler?.sendEmptyMessage(4)
                        }
                    }
                } catch (e: Exception) {
                }

            }

            override fun onFail(errorStr: String?) {
                LogUtils.d(TAG, "total:" + errorStr)
            }
        })
    }

    /**
     * The summary request sends the user id under the key "uid", while the list request sends it
     * under "user_id".
     */
    private fun getTotalParams(): Map<String, String> {
        val params = HashMap<String, String>()
        params["uid"] = mApplication.loginInfo.id
        return params
    }
}
