/*
 * Fetches the current user's commission summary with one POST request and shows it on screen.
 * onCreate builds the HTTP helper and a main-thread Handler, then loadData sends the request. Its
 * callback stores the parsed data in mData and posts message 1, or posts message 2 with an error
 * string. MyHandler routes those messages to loadSuccess or loadFail, which stop the loading
 * animation and fill either the text views or the error view.
 */
package com.pelnodor.franchise.activity

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.view.View

import com.google.gson.reflect.TypeToken
import com.pelnodor.franchise.R
import com.pelnodor.franchise.base.SuperBaseActivity
import com.pelnodor.franchise.bean.CommissionData
import com.pelnodor.franchise.bean.Result
import com.pelnodor.franchise.utils.JsonParser
import com.pelnodor.franchise.utils.LogUtils
import com.pelnodor.franchise.utils.OkHttpUtils
import com.pelnodor.franchise.utils.StatusBarUtils
import kotlinx.android.synthetic.main.activity_commission.*

import java.lang.ref.WeakReference

class CommissionActivity : SuperBaseActivity() {

    private val TAG = CommissionActivity::class.java.simpleName

    private var mOkHttpUtils: OkHttpUtils? = null
    private var mHandler: MyHandler? = null
    /**
     * Written on the callback thread in onResponse before message 1 is sent, and read by
     * loadSuccess on the handler's thread.
     */
    private var mData: CommissionData? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        StatusBarUtils.setStatusBarTextColor(this, false)
        setContentView(R.layout.activity_commission)
        // 获取状态栏高度
        calculateViewHeight(mStatusView)
        // Both helpers must exist before loadData runs, because its calls go through safe calls
        // and would be skipped silently while either is null.
        mOkHttpUtils = OkHttpUtils()
        // A Handler built with no looper argument attaches to the current thread's looper, here
        // the main thread, so the UI updates in handleMessage run there.
        mHandler = MyHandler(this@CommissionActivity)
        initEvent()
        loadData()
    }

    private fun initEvent() {
        // 月结账单
        mCommissionViewB.setOnClickListener {
            val intent = Intent(this@CommissionActivity, SettleMonthBActivity::class.java)
            startActivity(intent)
        }
        // 团队订单
        mOrderViewB.setOnClickListener {
            val intent = Intent(this@CommissionActivity, TeamBOrderActivity::class.java)
            startActivity(intent)
        }
    }

    // 加载数据
    private fun loadData() {
        // 加载
        mLoadingView.visibility = View.VISIBLE
        mLoadingView.startAnim()
        mOkHttpUtils?.OkHttpPost(getParams_2(), "https://mall.example/index.php/Api/FranchiseFinance/commission_detail", object : OkHttpUtils.ResponseCallback {
            override fun onFail(errorStr: String?) {
                LogUtils.d(TAG, "data:$errorStr")
                mHandler?.obtainMessage()?.let {
                    it.what = 2
                    it.obj = errorStr
                    mHandler?.sendMessage(it)
                }
            }

            override fun onResponse(responseStr: String?) {
                LogUtils.d(TAG, "data:$responseStr")
                val result: Result<CommissionData>? = JsonParser.jsonToList(responseStr,
                        object : TypeToken<Result<CommissionData>>() {}.type)
                // A missing result, a non-zero errorCode or absent data each count as failure. The
                // unknown_error text sent to loadFail does not start with the UnknownHostException
                // name, so the timeout text and image are shown.
                if (result == null || result.errorCode != 0 || result.data == null) {
                    mHandler?.obtainMessage()?.let {
                        it.what = 2
                        it.obj = resources.getString(R.string.unknown_error)
                        mHandler?.sendMessage(it)
                    }
                } else {
                    mData = result.data
                    mHandler?.sendEmptyMessage(1)
                }
            }
        })
    }

    // 加载成功
    private fun loadSuccess() {
        mLoadingView.stopAnim()
        mLoadingView.visibility = View.GONE
        // With mData null only the loading view is hidden and no text changes. Otherwise money
        // fields get a ¥ prefix, while the three count fields are set as they arrive.
        mData?.let { data ->
            mBalanceTv.text = "¥${data.user_finance}"
            mTotalIncomeTv.text = "累计结算收益: ¥${data.settlement_total}"
            mMonthCommTv.text = "¥${data.this_month_commission}"
            mLastMonthCommTv.text = "¥${data.last_month_commission}"
            mTodayCommTv.text = "¥${data.today_commission}"
            mTodayCountTv.text = data.today_number
            mYestodayCommTv.text = "¥${data.yesterday_commission}"
            mYestodayCountTv.text = data.yesterday_number
            m7DayCommTv.text = "¥${data.sevenday_commission}"
            m7DayCountTv.text = data.sevenday_number
        }
    }

    // 加载失败
    private fun loadFail(errorStr: String) {
        mLoadingView.stopAnim()
        mLoadingView.visibility = View.GONE
        // Only a string beginning with this class name shows the unknown-host message and
        // no-network image. Every other string falls to the timeout branch.
        if (errorStr.startsWith("java.net.UnknownHostException")) {
            mErrorView.setErrorText(resources.getString(R.string.load_error_unknown_host))
            mErrorView.setErrorImg(R.drawable.icon_nonet)
        } else {
            mErrorView.setErrorText(resources.getString(R.string.load_error_timeout))
            mErrorView.setErrorImg(R.drawable.icon_outime)
        }
        mErrorView.visibility = View.VISIBLE
    }

    // 传递参数
    private fun getParams_2(): Map<String, String> {
        val params: MutableMap<String, String> = HashMap()
        // The request carries only the logged-in user's id, under the uid key.
        params["uid"] = mApplication.loginInfo.id
        return params
    }

    // 更新UI线程类
    private class MyHandler(activity: CommissionActivity) : Handler() {

        /**
         * Held weakly so a queued message does not keep a closed activity alive.
         */
        internal var mActivity: WeakReference<CommissionActivity>? = null

        init {
            mActivity = WeakReference(activity)
        }

        override fun handleMessage(msg: Message) {
            // Returns when the activity has been collected, so no view is touched after it is
            // gone.
            if (mActivity == null || mActivity?.get() == null) {
                return
            }
            // Only codes 1 and 2 are handled; any other code is ignored.
            when (msg.what) {
                // 获取佣金数据成功
                1 -> mActivity?.get()?.loadSuccess()
                // 获取佣金数据失败
                2 -> mActivity?.get()?.loadFail(msg.obj as String)
            }
        }
    }
}
