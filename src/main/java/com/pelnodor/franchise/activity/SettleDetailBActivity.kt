/*
 * Shows a paged list of settlement-detail entries for the id passed in the intent, ten per
 * request, with load-more and tap-to-open order details. loadData posts the current page number,
 * and the network callback fills mDatas, then sends message 1 or 2 to MyHandler. MyHandler calls
 * loadSuccess or loadFail on the thread that created it in onCreate. mCurrentPage goes up before
 * each load-more request and back down in loadMoreFail, so a failed page is requested again with
 * the same number.
 */
package com.pelnodor.franchise.activity

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.support.v7.widget.LinearLayoutManager
import android.view.View

import com.chad.library.adapter.base.BaseQuickAdapter
import com.google.gson.reflect.TypeToken
import com.pelnodor.franchise.R
import com.pelnodor.franchise.adapter.MonthCommissionAdapter
import com.pelnodor.franchise.base.SuperBaseActivity
import com.pelnodor.franchise.bean.MonthComission
import com.pelnodor.franchise.bean.Result
import com.pelnodor.franchise.utils.JsonParser
import com.pelnodor.franchise.utils.LogUtils
import com.pelnodor.franchise.utils.OkHttpUtils
import com.pelnodor.franchise.view.RecyclerViewNoBugLinearLayoutManager

import kotlinx.android.synthetic.main.activity_settle_detail_b.*

import java.lang.ref.WeakReference

class SettleDetailBActivity : SuperBaseActivity() {

    private val TAG = "SettleDetailBActivity"

    private var mId: String? = null

    private var mOkHttpUtils: OkHttpUtils? = null
    /**
     * Created in onCreate, so it is bound to the main thread; callbacks send messages through it
     * so that all view changes happen in handleMessage.
     */
    private var mHandler: MyHandler? = null

    private var mLayoutManager: LinearLayoutManager? = null
    private val PAGE_COUNT = 10 // 每页请求数
    private var mDatas = ArrayList<MonthComission>()
    /**
     * The adapter wraps mDatas itself, so rows appear by changing this list and then notifying the
     * adapter.
     */
    private var mAdapter = MonthCommissionAdapter(mDatas)
    private var mHasMoreData = true // 默认有更多数据
    /**
     * 1-based page number sent as "page"; a value of 1 means a first load, whose response replaces
     * all existing rows.
     */
    private var mCurrentPage = 1 // 当前页码

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settle_detail_b)
        calculateViewHeight(mStatusView)
        mOkHttpUtils = OkHttpUtils()
        mHandler = MyHandler(this)

        mId = intent.getStringExtra("id")

        initView()
        initEvent()
        loadData()
    }

    private fun initView() {
        mLayoutManager = RecyclerViewNoBugLinearLayoutManager(this)
        mRecyclerView.layoutManager = mLayoutManager
        mRecyclerView.adapter = mAdapter
    }

    private fun initEvent() {
        //加载更多
        mAdapter.setOnLoadMoreListener(BaseQuickAdapter.RequestLoadMoreListener {
            // Incremented before the request so that getParams_2 sends the next page; loadMoreFail
            // undoes this step if the request fails.
            mCurrentPage++
            loadData()
        }, mRecyclerView)
        //点击事件
        mAdapter.setOnItemClickListener(BaseQuickAdapter.OnItemClickListener { adapter, view, i ->
            val intent = Intent(this@SettleDetailBActivity, OrderCommissionDetailActivity::class.java)
            // Position i indexes mDatas directly, because the adapter shows this same list.
            intent.putExtra("no", mDatas[i].order_sn)
            startActivity(intent)
        })
    }

    /**
     * 数据加载成功
     * */
    private fun loadSuccess() {
        mLoadingView.stopAnim()
        mLoadingView.visibility = View.GONE
        mAdapter.notifyDataSetChanged()
        // The empty view is shown only when the first page returns no rows. Otherwise,
        // loadMoreComplete keeps load-more active and loadMoreEnd turns it off.
        if (mCurrentPage == 1 && mDatas.size == 0) {
            showEmptyView(mAdapter)
        } else {
            if (mHasMoreData) {
                mAdapter.loadMoreComplete()
            } else {
                mAdapter.loadMoreEnd()
            }
        }
    }

    /**
     * 数据加载失败
     * */
    private fun loadFail(errorStr: String) {
        mLoadingView.stopAnim()
        mLoadingView.visibility = View.GONE
        // A failure on a later page keeps the rows already shown and marks only the load-more
        // footer as failed, instead of covering the list with the error view.
        if (mCurrentPage > 1) {
            loadMoreFail()
            return
        }
        // The error is sorted by the prefix of its text: a host lookup failure is shown as no
        // network, and anything else, including the unknown-error text from a bad response, is
        // shown as busy or timed out.
        if (errorStr.startsWith("java.net.UnknownHostException")) {//当前无网络
            mErrorView.setErrorText(resources.getString(R.string.load_error_unknown_host))
            mErrorView.setErrorImg(R.drawable.icon_nonet)
        } else {//服务器繁忙
            mErrorView.setErrorText(resources.getString(R.string.load_error_timeout))
            mErrorView.setErrorImg(R.drawable.icon_outime)
        }
        mErrorView.visibility = View.VISIBLE
        mNoResultView.visibility = View.GONE
        mAdapter.notifyDataSetChanged()
    }

    /**
     * 加载更多失败
     * */
    fun loadMoreFail() {
        // Rolls back the page number so that the next load-more asks for the same page again.
        mCurrentPage--
        mAdapter.loadMoreFail()
        mAdapter.notifyDataSetChanged()
    }

    private fun loadData() {
        mLoadingView.visibility = View.VISIBLE
        mLoadingView.startAnim()
        mOkHttpUtils?.OkHttpPost(getParams_2(),
                "https://mall.example/index.php/Api/franchise_order/get_settlement_detail",
                object: OkHttpUtils.ResponseCallback {
                override fun onFail(errorStr: String?) {
                    LogUtils.d(TAG, errorStr)
                    // loadFail needs the error text, so it travels in obj, with what set to 2.
                    val msg = mHandler?.obtainMessage()
                    msg?.let { it.what = 2 }
                    msg?.let { it.obj = errorStr }
                    mHandler?.sendMessage(msg)
                }

                override fun onResponse(responseStr: String?) {
                    LogUtils.d(TAG, responseStr)
                    val result: Result<List<MonthComission>>? = JsonParser.jsonToList(responseStr, object : TypeToken<Result<List<MonthComission>>>() {}.type)
                    if (result != null && result.errorCode == 0 && result.data != null) {
                        // Page 1 replaces the list and later pages append to it.
                        if (mCurrentPage == 1)
                            mDatas.clear()
                        mDatas.addAll(result.data)
                        // A full page of 10 means there may be more; 7 items means this was the
                        // last page. With exactly 10 items in total, one extra request returns 0
                        // items and ends load-more.
                        mHasMoreData = result.data.size == PAGE_COUNT
                        mHandler?.sendEmptyMessage(1)
                    } else {
                        val msg = mHandler?.obtainMessage()
                        msg?.let { it.what = 2 }
                        // A response that cannot be parsed, or that has a nonzero errorCode or
                        // null data, is reported as a failure with a generic message.
                        msg?.let { it.obj = resources.getString(R.string.unknown_error) }
                        mHandler?.sendMessage(msg)
                    }
                }
            })
    }

    fun getParams_2(): Map<String, String> {
        val params = HashMap<String, String>()
        params.put("user_id", mApplication.getLoginInfo().id)
        params.put("id", mId ?: "")
        // Page and limit are sent as decimal strings built from the current state, so they must be
        // correct before loadData is called.
        params.put("page", mCurrentPage.toString() + "")
        params.put("limit", PAGE_COUNT.toString() + "")
        return params
    }

    /**
     * Holds the activity through a WeakReference, so queued messages do not keep a closed activity
     * in memory.
     */
    private class MyHandler(activity: SettleDetailBActivity) : Handler() {

        internal var mActivity: WeakReference<SettleDetailBActivity>? = null

        init {
            mActivity = WeakReference<SettleDetailBActivity>(activity)
        }

        // 1: 加载成功, 2: 加载失败
        override fun handleMessage(msg: Message) {
            // Drops the message if the activity has already been garbage-collected.
            if (mActivity?.get() == null) return
            when (msg.what) {
                1 ->
                    mActivity?.get()?.loadSuccess()
                2 ->
                    mActivity?.get()?.loadFail(msg.obj as String)
            }
        }
    }

}
