/*
 * Shows the goods settled under one order commission, identified by the "no" string from the
 * launching intent. onCreate builds the HTTP helper and a handler, wires the list to its adapter,
 * then calls loadData, which posts user_id and no to the settlement-goods endpoint. The response
 * callback fills the shared mDatas list and sends the handler what 1 on success or what 2 with an
 * error string. The handler then calls loadSuccess or loadFail, and both hide the loading view
 * shown before the request.
 */
package com.pelnodor.franchise.activity

import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.support.v7.widget.LinearLayoutManager
import android.view.View

import com.google.gson.reflect.TypeToken
import com.pelnodor.franchise.R
import com.pelnodor.franchise.adapter.CommissionGoodsAdapter
import com.pelnodor.franchise.base.SuperBaseActivity
import com.pelnodor.franchise.bean.CommissionGoodsDetail
import com.pelnodor.franchise.bean.Result
import com.pelnodor.franchise.utils.JsonParser
import com.pelnodor.franchise.utils.LogUtils
import com.pelnodor.franchise.utils.OkHttpUtils
import com.pelnodor.franchise.view.RecyclerViewNoBugLinearLayoutManager
import kotlinx.android.synthetic.main.activity_order_commission_detail.*

import java.lang.ref.WeakReference

class OrderCommissionDetailActivity : SuperBaseActivity() {

    private val TAG = "OrderCommissionDetailActivity"

    private var mNo: String? = null
    private var mHandler: MyHandler? = null
    private var mOkHttpUtils: OkHttpUtils? = null
    /**
     * Used only to judge whether more rows exist: a response of exactly 1000 items leaves
     * load-more open, and any other size ends it.
     */
    private val PAGE_COUNT = 1000
    private var mLayoutManager: LinearLayoutManager? = null
    private var mDatas: ArrayList<CommissionGoodsDetail> = ArrayList()
    /**
     * The adapter holds this same list instance, so changing mDatas and then calling
     * notifyDataSetChanged is how the list refreshes.
     */
    private var mAdapter: CommissionGoodsAdapter = CommissionGoodsAdapter(mDatas)
    private var mHasMoreData = true
    private var mCurrentPage = 1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_order_commission_detail)

        calculateViewHeight(mStatusView)

        mOkHttpUtils = OkHttpUtils()
        // Created here on the main thread, so handleMessage runs on the main thread's looper.
        mHandler = MyHandler(this)

        mNo = intent.getStringExtra("no")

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

        mAdapter.setOnLoadMoreListener({
            // loadData sets mCurrentPage back to 1 before its request, so this increment does not
            // reach the response check.
            mCurrentPage++
            loadData()
        }, mRecyclerView)

        mAdapter.setOnItemClickListener { adapter, view, position ->

        }

    }

    /**
     * 加载数据
     */
    private fun loadData() {
        mLoadingView.visibility = View.VISIBLE
        mLoadingView.startAnim()
        // Reset on every call, so each successful response clears mDatas before adding the new
        // rows.
        mCurrentPage = 1

        mOkHttpUtils?.OkHttpPost(getParams_2(), "https://shop.example/index.php/Api/franchise_order/get_settlement_goods", object : OkHttpUtils.ResponseCallback {
            override fun onFail(errorStr: String?) {
                LogUtils.d(TAG, errorStr)

                val msg = mHandler?.obtainMessage()
                // The raw error text travels as the message object so that loadFail can detect the
                // no-network case by its prefix.
                msg?.what = 2
                msg?.obj = errorStr

                mHandler?.sendMessage(msg)
            }

            override fun onResponse(responseStr: String?) {
                LogUtils.d(TAG, responseStr)

                val result: Result<List<CommissionGoodsDetail>>? = JsonParser.jsonToList(responseStr, object : TypeToken<Result<List<CommissionGoodsDetail>>>() {}.type)
                // A non-zero errorCode, missing data or a null parse result all send what 2 with
                // the generic unknown-error string.
                if (result != null && result.errorCode == 0 && result.data != null) {
                    if (mCurrentPage == 1) {
                        mDatas.clear()
                    }
                    mDatas.addAll(result.data)
                    // For example, 1000 items sets this to true and loadSuccess calls
                    // loadMoreComplete, while 37 items sets it to false and loadMoreEnd follows.
                    mHasMoreData = (result.data.size == PAGE_COUNT)

                    mHandler?.sendEmptyMessage(1)
                } else {
                    val msg = mHandler?.obtainMessage()
                    msg?.what = 2
                    msg?.obj = resources.getString(R.string.unknown_error)
                    mHandler?.sendMessage(msg)
                }
            }

        })

    }

    fun getParams_2(): Map<String, String> {
        val map = HashMap<String, String>()
        map.put("user_id", mApplication.loginInfo.id)
        // If the intent extra is missing, an empty string is sent rather than leaving the key out.
        map.put("no", mNo ?: "")
        return map
    }

    /**
     * 加载成功
     */
    private fun loadSuccess() {
        mLoadingView.stopAnim()
        mLoadingView.visibility = View.GONE

        mAdapter.notifyDataSetChanged()

        // Only an empty first page shows the empty view; otherwise the adapter's load-more state
        // is closed as complete or as ended according to mHasMoreData.
        if (mCurrentPage == 1 && mDatas.size == 0) {    //第一页并且没有数据
            showEmptyView(mAdapter)
        } else if (mHasMoreData) {
            mAdapter.loadMoreComplete()
        } else {
            mAdapter.loadMoreEnd()
        }
    }

    /**
     * 加载失败
     * errorStr:错误信息
     */
    private fun loadFail(errorStr: String) {
        mLoadingView.stopAnim()
        mLoadingView.visibility = View.GONE

        // Matches on the exception class name in the text, so every other string, including the
        // generic unknown-error text, gets the timeout image and message.
        if (errorStr.startsWith("java.net.UnknownHostException")) { //没有网络
            mErrorView.setErrorText(resources.getString(R.string.load_error_unknown_host))
            mErrorView.setErrorImg(R.drawable.icon_nonet)
        } else {
            mErrorView.setErrorText(resources.getString(R.string.load_error_timeout))
            mErrorView.setErrorImg(R.drawable.icon_outime)
        }

        mErrorView.visibility = View.VISIBLE
        mNoResultView.visibility = View.GONE

        mAdapter.notifyDataSetChanged()
    }

    fun loadMoreFail() {
        mAdapter.notifyDataSetChanged()
    }

    private class MyHandler(activity: OrderCommissionDetailActivity) : Handler() {

        internal var mActivity: WeakReference<OrderCommissionDetailActivity>? = null

        init {
            // Held weakly so that pending messages do not keep a finished activity alive;
            // handleMessage drops the message once the activity is gone.
            mActivity = WeakReference(activity)
        }

        override fun handleMessage(msg: Message) {
            val activity = mActivity?.get() ?: return

            // Codes 1 and 2 match those sent by the callbacks in loadData, and any other code is
            // ignored.
            when (msg.what) {
                1 -> {
                    activity.loadSuccess()
                }

                2 -> {
                    activity.loadFail(msg.obj as String)
                }
            }

        }
    }

}
