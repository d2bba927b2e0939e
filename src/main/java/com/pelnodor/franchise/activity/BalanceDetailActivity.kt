/*
 * Shows the logged-in user's balance log as a paged list, with a detail panel that opens over it
 * when an item is tapped. onCreate sets up the views and listeners, then loadData requests page 1.
 * Scrolling to the end triggers onLoadMore, which increments mCurrentPage and calls loadMoreData
 * to append the next page. The network callbacks update mDatas, mHasMoreData and the adapter's
 * loading state, then post what-code 1, 2 or 3 to MyHandler. MyHandler calls loadSuccess, loadFail
 * or loadMoreFail on the thread that ran onCreate. mIsDetailShow is shared by both back paths, so
 * the first back press only closes the detail panel.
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
import com.pelnodor.franchise.adapter.BalanceAdapter
import com.pelnodor.franchise.base.LoadingMoreAdapter
import com.pelnodor.franchise.base.SuperBaseActivity
import com.pelnodor.franchise.bean.BalanceItem
import com.pelnodor.franchise.bean.Result
import com.pelnodor.franchise.utils.DateUtils
import com.pelnodor.franchise.utils.JsonParser
import com.pelnodor.franchise.utils.LogUtils
import com.pelnodor.franchise.utils.OkHttpUtils
import com.pelnodor.franchise.view.RecyclerViewNoBugLinearLayoutManager
import com.pelnodor.franchise.view.TitleView
import kotlinx.android.synthetic.main.activity_balance_detail.*
import java.lang.ref.WeakReference

class BalanceDetailActivity : SuperBaseActivity() {
    private val TAG = "BalanceDetailActivity"
    /**
     * Sent as the limit parameter. A returned page with fewer than 10 items is taken to mean the
     * list has ended.
     */
    private val PAGE_COUNT = 10 // 每页请求条数

    private var mDatas: ArrayList<BalanceItem> = ArrayList()
    private var mLayoutManager: LinearLayoutManager? = null
    private var mAdapter: BalanceAdapter? = null
    private var mScrollListener: EndLessOnScrollListener? = null
    private var mOkHttpUtils: OkHttpUtils? = null

    /**
     * Page numbers start at 1. loadData resets this to 1, onLoadMore increments it before each
     * request, and getParams_2 reads it.
     */
    private var mCurrentPage = 1  // 当前页
    /**
     * Any failure sets this to false, which stops scroll loading. Nothing in this class calls
     * loadData again after onCreate, so it is never reset.
     */
    private var mHasMoreData = true // 是否有更多数据
    /**
     * True only while mDetailView is visible.
     */
    private var mIsDetailShow = false   // 是否显示详情页

    private var mHandler: MyHandler? = null

    // 定义一个静态类：消息处理接收器
    private class MyHandler internal constructor(activity: BalanceDetailActivity) : Handler() {
        /**
         * Holds the activity weakly, and the class is nested rather than inner. Queued messages
         * therefore don't keep a finished activity alive, and they are ignored once it is cleared.
         */
        internal var mActivity: WeakReference<BalanceDetailActivity>? = WeakReference(activity)
        override fun handleMessage(msg: Message) {
            if(mActivity == null || mActivity!!.get() == null){ return }
            // Code 1 means the list changed; loadMoreData also sends it when its response could
            // not be parsed. Code 2 means the first load failed, with the text in obj. Code 3
            // means a load-more request failed in transport.
            when (msg.what) {
                1 -> mActivity?.get()?.loadSuccess()
                2 -> mActivity?.get()?.loadFail(msg.obj as String)
                3 -> mActivity?.get()?.loadMoreFail()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_balance_detail)

        mOkHttpUtils = OkHttpUtils()
        mHandler = MyHandler(this)

        // mOkHttpUtils and mHandler must exist before loadData runs. initView must run before
        // initEvent, because the scroll listener is built from mLayoutManager and mAdapter.
        initView()
        initEvent()
        loadData()
    }

    /**
     * Closes the detail panel first; only the next press leaves the activity.
     */
    override fun onBackPressed() {
        if(mIsDetailShow){
            mIsDetailShow = false
            mDetailView.visibility = View.GONE
        }else{
            super.onBackPressed()
        }
    }

    private fun initView(){
        mLayoutManager = RecyclerViewNoBugLinearLayoutManager(this)
        mRecyclerView.layoutManager = mLayoutManager
        // The adapter shares mDatas itself, so the callbacks change this list in place and then
        // only notify.
        mAdapter = BalanceAdapter(mDatas, this)
        mRecyclerView.adapter = mAdapter
    }

    private fun initEvent(){
        // Behaves like onBackPressed, but calls finish() directly.
        mTitleView.setOnBackClickListener(object : TitleView.OnBackClickListener {
            override fun onBackClick() {
                if(mIsDetailShow){
                    mIsDetailShow = false
                    mDetailView.visibility = View.GONE
                }else{
                    finish()
                }
            }
        })

        // 滑动监听
        mScrollListener = object : EndLessOnScrollListener(mLayoutManager, mAdapter) {
            override fun onLoadMore() {
                if (mHasMoreData) {   // 如果数据请求完了，则停止上拉加载
                    // This flag is cleared in both loadMoreData callbacks.
                    mScrollListener?.loadding = true
                    // Incremented before the request so getParams_2 sends the next page, e.g. 2
                    // after page 1. It is not rolled back when the request fails.
                    mCurrentPage++
                    loadMoreData()
                }
            }
        }
        mRecyclerView.addOnScrollListener(mScrollListener)
        mAdapter?.setOnItemClickListener(object : LoadingMoreAdapter.OnItemClickListener{
            override fun onItemClick(position: Int) {
                mDetailView.visibility = View.VISIBLE
                val item = mDatas[position]
                mAmountTv.text = item.amount
                // The amount string is parsed as a Float: zero or more counts as income, a
                // negative value as expense. A non-numeric amount throws NumberFormatException.
                if(item.amount.toFloat() >= 0){
                    mTypeTv.text = "收入"
                }else{
                    mTypeTv.text = "支出"
                }
                // Appending "000" multiplies the stamp by 1000 as text, turning a seconds value
                // into milliseconds for stampToDate.
                mDateTv.text = DateUtils.stampToDate(item.ctime + "000")
                mRemainTv.text = item.balance
                mRemarkTv.text = item.remark
                mIsDetailShow = true
            }
        })
    }

    // 成功回调
    private fun loadSuccess() {
        // 停止动画，隐藏加载动画View
        mLoadingView!!.stopAnim()
        mLoadingView!!.visibility = View.GONE
        mAdapter?.notifyDataSetChanged()
        // An empty list after loading shows the no-result view.
        if (mDatas.size > 0) {
            mNoResultView.visibility = View.GONE
        } else {
            mNoResultView.visibility = View.VISIBLE
        }
    }

    // 失败回调
    private fun loadFail(errorStr: String) {
        mLoadingView!!.stopAnim()
        mLoadingView!!.visibility = View.GONE
        // Only error text that begins with this exception name gets the no-network message. Every
        // other failure, including the unknown_error text from an unusable response, is shown as a
        // timeout.
        if (errorStr.startsWith("java.net.UnknownHostException")) {
            mErrorView!!.setErrorText(resources.getString(R.string.load_error_unknown_host))
            mErrorView!!.setErrorImg(R.drawable.icon_nonet)
        } else {
            mErrorView!!.setErrorText(resources.getString(R.string.load_error_timeout))
            mErrorView!!.setErrorImg(R.drawable.icon_outime)
        }
        mErrorView!!.visibility = View.VISIBLE
        mNoResultView.visibility = View.GONE
        // Refreshes the adapter so it picks up the LOADING_INIT state set by the callback.
        mAdapter?.notifyDataSetChanged()
    }

    /**
     * Only refreshes the adapter so it shows LOAD_ERROR; the loading and error views are left as
     * they are.
     */
    fun loadMoreFail() {
        mAdapter?.notifyDataSetChanged()
    }

    private fun loadData(){
        // 显示加载动画
        mLoadingView!!.visibility = View.VISIBLE
        mLoadingView!!.startAnim()
        // Ensures a fresh load always asks for the first page.
        mCurrentPage = 1
        mOkHttpUtils?.OkHttpPost(getParams_2(), "https://mall.example/index.php/Api/FranchiseFinance/finance_log", object : OkHttpUtils.ResponseCallback{
            override fun onFail(errorStr: String?) {
                LogUtils.d(TAG, errorStr)
                mHasMoreData = false
                mAdapter?.setLoadingState(LoadingMoreAdapter.LOADING_INIT)
                val msg = mHandler?.obtainMessage()
                msg?.what = 2
                msg?.obj = errorStr
                mHandler?.sendMessage(msg)
            }

            override fun onResponse(responseStr: String?) {
                LogUtils.d(TAG, responseStr)
                // A null result, a non-zero errorCode or null data all fall through to the failure
                // branch.
                val result = JsonParser.jsonToList(responseStr, object : TypeToken<Result<List<BalanceItem>>>() {}.type) as Result<List<BalanceItem>>?
                if (result != null && result.errorCode == 0 && result.data != null) {
                    // 成功
                    mDatas.clear()
                    // Replaces the list rather than appending, because this is the first page.
                    mDatas.addAll(result.data)
                    // With 7 items there is no more to load. With exactly 10, more is assumed; if
                    // the next page then returns 0 items, it sets LOADING_NO_MORE.
                    if (result.data.size < PAGE_COUNT) {  // 小于请求限制值
                        mHasMoreData = false
                        mAdapter?.setLoadingState(LoadingMoreAdapter.LOADING_INIT)
                    } else {  // 后面还有数据
                        mHasMoreData = true
                        mAdapter?.setLoadingState(LoadingMoreAdapter.LOADING_MORE)
                    }
                    mHandler?.sendEmptyMessage(1)
                } else {  // 请求失败
                    mHasMoreData = false
                    mAdapter?.setLoadingState(LoadingMoreAdapter.LOADING_INIT)
                    val msg = mHandler?.obtainMessage()
                    msg?.what = 2
                    // The unknown_error text does not begin with UnknownHostException, so loadFail
                    // shows it as a timeout.
                    msg?.obj = resources.getString(R.string.unknown_error)
                    mHandler?.sendMessage(msg)
                }
            }
        })
    }
    
    /**
     * Appends the page named by mCurrentPage to mDatas.
     */
    fun loadMoreData(){
        mOkHttpUtils?.OkHttpPost(getParams_2(), "https://mall.example/index.php/Api/FranchiseFinance/finance_log", object : OkHttpUtils.ResponseCallback{
            override fun onFail(errorStr: String?) {
                LogUtils.d(TAG, errorStr)
                // Cleared on failure as well as success, so the listener does not stay marked as
                // loading.
                mScrollListener?.loadding = false
                mHasMoreData = false
                mAdapter?.setLoadingState(LoadingMoreAdapter.LOAD_ERROR)
                mHandler?.sendEmptyMessage(3)
            }

            override fun onResponse(responseStr: String?) {
                LogUtils.d(TAG, responseStr)
                // This reset happens before parsing, so it applies to every response.
                mScrollListener?.loadding = false

                val result = JsonParser.jsonToList(responseStr, object : TypeToken<Result<List<BalanceItem>>>() {}.type) as Result<List<BalanceItem>>?
                if (result != null && result.errorCode == 0 && result.data != null) {
                    // 正常返回，添加数据到datas
                    mDatas.addAll(result.data)
                    if (result.data.size < PAGE_COUNT) {  // 小于请求限制值
                        mHasMoreData = false
                        mAdapter?.setLoadingState(LoadingMoreAdapter.LOADING_NO_MORE)
                    } else {  // 后面还有数据
                        mHasMoreData = true
                        mAdapter?.setLoadingState(LoadingMoreAdapter.LOADING_MORE)
                    }
                } else {  // 请求失败
                    mHasMoreData = false
                    mAdapter?.setLoadingState(LoadingMoreAdapter.LOAD_ERROR)
                }
                // Sent on both branches. loadSuccess refreshes the list and sets the no-result
                // view from the total size of mDatas.
                mHandler?.sendEmptyMessage(1)
            }
        })
    }

    fun getParams_2(): Map<String, String> {
        val params = HashMap<String, String>()
        // The uid comes from the application's stored login info.
        params["uid"] = mApplication.loginInfo.id
        // Page and limit are sent as decimal strings, e.g. "2" and "10".
        params["page"] = mCurrentPage.toString() + ""
        params["limit"] = PAGE_COUNT.toString() + ""
        return params
    }
}
