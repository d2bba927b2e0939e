/*
 * Lets a logged-in user buy points by tapping a preset amount or typing one, then paying through
 * Alipay or WeChat. Both paths call getRepayId, which posts the amount and mPayMode to the server
 * and passes the returned data to alipay or weixinPay. Network callbacks and the Alipay worker
 * thread report back only through MyHandler, which refreshes remarks, shows errors or reads the
 * Alipay result on the thread that created it. mPayMode is read when the request is built and
 * again when the reply arrives.
 */
package com.pelnodor.franchise.activity

import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.support.v7.widget.GridLayoutManager
import android.text.TextUtils
import android.widget.LinearLayout
import android.widget.TextView

import com.alipay.sdk.app.PayTask
import com.pelnodor.franchise.PayResult
import com.pelnodor.franchise.R
import com.pelnodor.franchise.adapter.IntegralRechargeAdapter
import com.pelnodor.franchise.base.SuperBaseActivity
import com.pelnodor.franchise.utils.DensityUtil
import com.pelnodor.franchise.utils.EncryptUtil
import com.pelnodor.franchise.utils.LogUtils
import com.pelnodor.franchise.utils.OkHttpUtils
import com.pelnodor.franchise.utils.StatusBarUtils
import com.pelnodor.franchise.utils.StringUtils
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory

import java.lang.ref.WeakReference

import kotlinx.android.synthetic.main.activity_integral_recharge.*

import org.json.JSONObject

/**
 * 积分充值
 * */
class IntegralRechargeActivity : SuperBaseActivity() {

    private val TAG = "IntegralRechargeActivity"
    private var mOkHttpUtils: OkHttpUtils? = null
    /**
     * Relays results from callbacks and the Alipay thread to the thread it was created on; it is
     * built in onCreate.
     */
    private var mHandler: MyHandler? = null
    private var mPayMode = 3 // 2支付宝 3微信
    private var mWxApi: IWXAPI? = null

    private fun showErrorMessage(err: String) {
        showToast(err)
    }

    /**
     * Runs on the handler's thread with the map from payV2; only a resultStatus equal to the
     * string "9000" shows success, and any other value, null included, shows failure.
     */
    private fun alipayOver(map: Map<String, String>) {
        val payResult = PayResult(map)
        val resultStatus = payResult.resultStatus
        if (TextUtils.equals(resultStatus, "9000")) {
            showToast("充值成功")
        } else {
            showToast("充值失败")
        }
    }

    /**
     * Preset amounts for the grid; a tap sends the string as is, so "5" is posted as amount=5.
     */
    var strArr = arrayOf("5", "10", "20", "50", "100", "200")
    var mAmountDatas = ArrayList<String>()

    /**
     * Clears before refilling, so repeated calls do not duplicate items; three columns put the six
     * presets in two rows.
     */
    private fun refreshAmount() {
        mAmountDatas.clear()
        mAmountDatas.addAll(strArr)
        mRv.layoutManager = GridLayoutManager(this, 3)
        val adapter = IntegralRechargeAdapter(mAmountDatas)
        mRv.adapter = adapter
        // The click index maps straight into mAmountDatas, and a tap starts a recharge at once
        // with the current mPayMode, ignoring the typed field.
        adapter.setOnItemClickListener { _, _, i ->
            val amount = mAmountDatas[i]
            getRepayId(amount)
        }
    }

    /**
     * setContentView must come before any synthetic view is touched, and mOkHttpUtils and mHandler
     * must exist before refreshAmount, initEvent and loadRemark can send requests or post
     * messages.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        StatusBarUtils.setStatusBarTextColor(this, false)
        setContentView(R.layout.activity_integral_recharge)
        calculateViewHeight(mStatusView)
        mOkHttpUtils = OkHttpUtils()
        mHandler = MyHandler(this)
        mWxApi = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID")
        refreshAmount()
        initEvent()
        loadRemark()
    }

    private fun initEvent() {
        mTvRecharge.setOnClickListener {

        }

        // Switching only on a real change keeps exactly one of the two check images selected.
        mViewWeixin.setOnClickListener {
            if (mPayMode != 3) {
                mPayMode = 3
                mImgWx.setImageResource(R.drawable.select_yes2)
                mImgAli.setImageResource(R.drawable.select_no2)
            }
        }

        mViewAli.setOnClickListener {
            if (mPayMode != 2) {
                mPayMode = 2
                mImgAli.setImageResource(R.drawable.select_yes2)
                mImgWx.setImageResource(R.drawable.select_no2)
            }
        }

        // Only emptiness is checked; the text goes to getRepayId unchanged.
        mTvRecharge.setOnClickListener {
            val amount = mEtvAmount.text.toString()
            if (TextUtils.isEmpty(amount)) {
                showToast("请输入金额")
            } else {
                getRepayId(amount)
            }
        }
    }

    // 备注
    private var mRemarkDatas = ArrayList<String>()

    /**
     * Rebuilds the remark area from scratch, one 12sp grey TextView per string with an 8dp top
     * margin; loadRemark reaches it through message 1 rather than calling it directly.
     */
    private fun refreshRemark() {
        mViewRemark.removeAllViews()
        for (s in mRemarkDatas) {
            val tv = TextView(this)
            tv.text = s
            tv.textSize = 12f
            tv.setTextColor(Color.parseColor("#666666"))
            val layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
            layoutParams.topMargin = DensityUtil.dip2px(this, 8f)
            mViewRemark.addView(tv, layoutParams)
        }
    }

    /**
     * Fetches the remark lines for the current user; failures are only logged, so the remark area
     * keeps what it showed before.
     */
    private fun loadRemark() {
        mOkHttpUtils?.OkHttpPost(getParams_2(), "https://mall.example/index.php/Api/franchise_user/recharge_info", object : OkHttpUtils.ResponseCallback {
            override fun onFail(errorStr: String?) {
                LogUtils.d(TAG, errorStr)
            }

            override fun onResponse(responseStr: String?) {
                LogUtils.d(TAG, responseStr)
                val jsonObject = try {
                    JSONObject(responseStr)
                } catch (e: Exception) {
                    onFail(e.message)
                    return
                }
                // On error_code 0 the array data.remark replaces mRemarkDatas; any other code
                // leaves the old list untouched and posts nothing.
                if (jsonObject.getInt("error_code") == 0) {
                    val jsonArray1 = jsonObject.getJSONObject("data").getJSONArray("remark")
                    mRemarkDatas.clear()
                    for (i in 0 until jsonArray1.length()) {
                        val string = jsonArray1.get(i) as String
                        mRemarkDatas.add(string)
                    }
                    mHandler?.sendEmptyMessage(1)
                }
            }
        })
    }

    fun getParams_2(): Map<String, String> {
        val map = HashMap<String, String>()
        map["uid"] = mApplication.loginInfo.id
        return map
    }

    // 获取支付的id
    private fun getRepayId(amount: String) {
        // Asks the server for payment data for this amount; on success the data string goes to
        // alipay when mPayMode is 2 and to weixinPay otherwise, which with the shown toggles means
        // 3.
        mOkHttpUtils?.OkHttpPost(getRepayParams(amount), "https://mall.example/index.php/Api/franchise_order/integral_recharge", object : OkHttpUtils.ResponseCallback {
            override fun onFail(errorStr: String?) {
                LogUtils.d(TAG, errorStr)
                val message = mHandler?.obtainMessage()
                message?.what = 2
                message?.obj = errorStr
                mHandler?.sendMessage(message)
            }

            override fun onResponse(responseStr: String?) {
                LogUtils.d(TAG, responseStr)
                val jsonObject = try {
                    JSONObject(responseStr)
                } catch (e: Exception) {
                    mHandler?.obtainMessage(2, "未知错误")?.sendToTarget()
                    return
                }
                // optInt falls back to -1, so a missing error_code counts as failure, and it ends
                // with the same generic message 2 as an unparseable body.
                if (jsonObject.optInt("error_code", -1) == 0) {
                    val prepayId = jsonObject.getString("data")
                    if (mPayMode == 2) {  // 支付宝
                        alipay(prepayId)
                    } else {
                        weixinPay(prepayId)
                    }
                } else {
                    val message = mHandler?.obtainMessage()
                    message?.what = 2
                    message?.obj = "未知错误"
                    mHandler?.sendMessage(message)
                }
            }
        })
    }

    /**
     * pay_id carries mPayMode as text, for example "3" for WeChat, so the server knows which
     * channel to prepare.
     */
    fun getRepayParams(amount: String): Map<String, String> {
        val map = HashMap<String, String>()
        map["user_id"] = mApplication.loginInfo.id
        map["pay_id"] = "" + mPayMode
        map["amount"] = amount

        return map
    }

    /**
     * Builds the WeChat request from the server's prepayId, a fresh 32-character nonce and a
     * timestamp in whole seconds, e.g. 1234567890123 ms becomes "1234567890".
     */
    private fun weixinPay(prepayId: String) {
        val request = PayReq()
        val nonceStr = StringUtils.createRandomString(32)
        val timestamp = (System.currentTimeMillis() / 1000).toString() + ""
        request.appId = "YOUR_WX_APP_ID"
        request.partnerId = "YOUR_WX_PARTNER_ID"
        request.prepayId = prepayId
        request.packageValue = "Sign=WXPay"
        request.nonceStr = nonceStr
        request.timeStamp = timestamp
        // The sign must cover the same nonce, prepayId and timestamp set on the request, so each
        // is computed once and shared.
        request.sign = getSign(nonceStr, prepayId, timestamp)
        mWxApi?.registerApp("YOUR_WX_APP_ID")
        // WeChat answers false when it cannot take the request (not installed): the recharge is unpaid.
        if (mWxApi?.sendReq(request) != true) mHandler?.obtainMessage(2, "充值失败")?.sendToTarget()
    }

    /**
     * Joins the fields as key=value pairs in ascending key order (appid, noncestr, package,
     * partnerid, prepayid, timestamp), appends the API key, and returns the MD5 from EncryptUtil
     * in upper case.
     */
    private fun getSign(nonceStr: String, prepayId: String, timestamp: String): String {
        var key = "appid=YOUR_WX_APP_ID&noncestr=" + nonceStr + "&package=Sign=WXPay&partnerid=YOUR_WX_PARTNER_ID" +
                "&prepayid=" + prepayId + "&timestamp=" + timestamp + "&key=YOUR_WX_API_KEY"
        key = EncryptUtil.md5(key)
        key = key.toUpperCase()
        LogUtils.d(TAG, "result:" + key)
        return key
    }

    /**
     * payV2 waits for the user to finish in the Alipay screen, so it runs on a new thread, and its
     * result map returns to the handler as message 3 for alipayOver.
     */
    private fun alipay(orderInfo: String) {
        val payRunnable = Runnable {
            val alipay = PayTask(this@IntegralRechargeActivity)
            val result = alipay.payV2(orderInfo, true)
            val message = Message()
            message.what = 3
            message.obj = result
            mHandler?.sendMessage(message)
        }

        val payThread = Thread(payRunnable)
        payThread.start()
    }

    /**
     * Holds the activity weakly so queued messages do not keep it alive; messages that arrive
     * after it is collected are dropped.
     */
    private class MyHandler(fragment: IntegralRechargeActivity) : Handler() {

        internal var mActivity: WeakReference<IntegralRechargeActivity>? = null

        init {
            mActivity = WeakReference<IntegralRechargeActivity>(fragment)
        }

        /**
         * Message codes: 1 redraws remarks, 2 shows obj as an error toast, 3 passes obj to
         * alipayOver as the result map.
         */
        override fun handleMessage(msg: Message) {
            if (mActivity == null || mActivity?.get() == null) {
                return
            }

            when (msg.what) {
                1 -> {
                    mActivity?.get()?.refreshRemark()
                }

                2 -> mActivity?.get()?.showErrorMessage(msg.obj as String)

                3 -> mActivity?.get()?.alipayOver(msg.obj as Map<String, String>)
            }

        }
    }

}
