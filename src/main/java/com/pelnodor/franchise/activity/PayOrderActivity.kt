/*
 * Lets a user pay for an order that has already been placed, by WeChat Pay, Alipay or an offline
 * web page, and lists a few recommended goods below. onCreate reads the order id and preselected
 * mode from the Intent, then starts two POSTs: one for the order amount and one for
 * recommendations. Network callbacks and the Alipay worker thread report back through MyHandler by
 * message code (1 amount loaded, 2 amount failed, 4 toast, 5 Alipay result, 6 recommendations
 * ready), so view changes run on the thread that built the handler. WeChat results are instead
 * read in onResume from a flag on mApplication, which onCreate clears first.
 */
package com.pelnodor.franchise.activity

import android.app.Activity
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.TextUtils
import android.view.View
import android.content.Intent
import com.alipay.sdk.app.PayTask
import com.google.gson.reflect.TypeToken
import com.pelnodor.franchise.MainActivity
import com.pelnodor.franchise.PayResult
import com.pelnodor.franchise.R
import com.pelnodor.franchise.adapter.GoodAdapter
import com.pelnodor.franchise.base.LoadingMoreAdapter
import com.pelnodor.franchise.base.SuperBaseActivity
import com.pelnodor.franchise.bean.GoodItem
import com.pelnodor.franchise.bean.Result
import com.pelnodor.franchise.utils.CommonUtil
import com.pelnodor.franchise.utils.EncryptUtil
import com.pelnodor.franchise.utils.JsonParser
import com.pelnodor.franchise.utils.LogUtils
import com.pelnodor.franchise.utils.OkHttpUtils
import com.pelnodor.franchise.utils.StringUtils
import com.pelnodor.franchise.view.MyGridLayoutManager
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import kotlinx.android.synthetic.main.activity_pay_order.*
import org.json.JSONObject
import java.lang.ref.WeakReference
import java.text.DecimalFormat

/**
 * 售货订单下单后支付页面
 */
class PayOrderActivity : SuperBaseActivity() {

    private val TAG = "PayOrderActivity"

    /**
     * One client instance carries all four POST requests; it is created in onCreate before any
     * request starts.
     */
    private var mOkHttpUtils: OkHttpUtils? = null
    /**
     * Built in onCreate on the main thread, so its messages are handled there even when they are
     * posted from network or worker threads.
     */
    private var mHandler: MyHandler? = null

    /**
     * Always two decimals, e.g. 12.5F formats as "12.50" and 3F as "3.00".
     */
    private var mFormat = DecimalFormat("0.00")
    private var mOrderAmount = 0F//订单金额
    private var mBalance = 0F//可用余额
    private var mSetPwd = 0//是否设置了支付密码，1表示设置了，0表示没有

    /**
     * Taken from the "order_id" extra; if that is null, every request sends an empty string
     * instead.
     */
    private var mOrderId: String? = null
    private var mPayIndex = 0//0表示微信支付，1表示支付宝，2表示线下支付

    private var mAdapter: GoodAdapter? = null
    /**
     * Refilled in place with clear and addAll rather than reassigned, because the adapter was
     * built from this list object.
     */
    private var mRecommendDatas = ArrayList<GoodItem>()
    /**
     * Shown only while at least one recommendation is loaded.
     */
    private var mRecommendTitleView: View? = null
    //支付成功view
    private var mPaySuccessView: View? = null
    //支付失败view
    private var mPayFailView: View? = null
    /**
     * These three buttons live inside the inflated header, not in the activity layout, so they are
     * found in initView.
     */
    private var mSuccessHomeTv: View? = null
    private var mFailBackTv: View? = null
    private var mFailRePayTv: View? = null

    /**
     * Created in onCreate and used by weixinPay both to register the app and to send the pay
     * request.
     */
    private var mWxApi: IWXAPI? = null

    /**
     * Handler and HTTP client are created before loadData because its callbacks post through them.
     * initView must run before initEvent, since the result buttons are null until the header is
     * inflated and their safe-call listeners would then attach to nothing. The WeChat success flag
     * is cleared so that a result left over from an earlier payment is not shown here.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pay_order)
        mOrderId = intent.getStringExtra("order_id")
        mPayIndex = intent.getIntExtra("pay_mode", 0)
        mHandler = MyHandler(this)
        mOkHttpUtils = OkHttpUtils()
        mWxApi = WXAPIFactory.createWXAPI(this, "YOUR_WEIXIN_APP_ID")
        mApplication.mIsWeixinPaySuccess = false
        initView()
        initEvent()
        loadData()
        loadRecommendData()
    }

    /**
     * Runs again each time the screen returns to the foreground, e.g. after switching back from
     * WeChat. The flag is reset before the success panel is shown, so a later resume does not show
     * it a second time.
     */
    override fun onResume() {
        super.onResume()
        //支付成功
        if(mApplication.mIsWeixinPaySuccess){
            mApplication.mIsWeixinPaySuccess = false
            setResult(Activity.RESULT_OK)
            mPayOverView.visibility = View.VISIBLE
            mPaySuccessView?.visibility = View.VISIBLE
            mPayFailView?.visibility = View.GONE
        }
    }

    /**
     * The result panels and the recommendation title sit in one header view that the adapter shows
     * above the two-column grid, so they scroll together with the goods.
     */
    private fun initView(){
        mPayOverView.visibility = View.GONE
        val headView = layoutInflater.inflate(R.layout.head_pay_over, null)
        mPaySuccessView = headView.findViewById(R.id.pay_success_view)
        mPayFailView = headView.findViewById(R.id.pay_fail_view)
        mSuccessHomeTv = headView.findViewById(R.id.success_home)
        mFailBackTv = headView.findViewById(R.id.fail_home_view)
        mFailRePayTv = headView.findViewById(R.id.fail_repay_view)
        mRecommendTitleView = headView.findViewById(R.id.recommend_title_view)

        mRecommendRecyclerView.layoutManager = (MyGridLayoutManager(this, 2))
        mAdapter = GoodAdapter(mRecommendDatas, this)
        mAdapter?.setHeadView(headView)
        mRecommendRecyclerView.adapter = mAdapter

        // Marks the mode that arrived in the "pay_mode" extra, which defaults to 0 (WeChat).
        setPayMode(mPayIndex)
    }

    /**
     * Each mode row only redraws the selection marks when the tapped mode differs from the current
     * one.
     */
    private fun initEvent(){
        weixin_view.setOnClickListener{
            if(mPayIndex != 0){
                mPayIndex = 0
                setPayMode(mPayIndex)
            }
        }
        ali_view.setOnClickListener{
            if(mPayIndex != 1){
                mPayIndex = 1
                setPayMode(mPayIndex)
            }
        }
        underline_view.setOnClickListener{
            if(mPayIndex != 2){
                mPayIndex = 2
                setPayMode(mPayIndex)
            }
        }
        // Dispatches on mPayIndex: 0 asks the server for a WeChat prepay id, 1 asks for a signed
        // Alipay order string, and any other value opens the offline payment page for this order
        // in a web view.
        pay.setOnClickListener{
            if(mPayIndex == 0){//微信支付
                requestWeixinPay()
            }else if(mPayIndex == 1){//支付宝支付
                getAlipayOrderInfo()
            }else{
                CommonUtil.navigateToFullWebView(this, "https://mall.shop.example/web/source/account.html?id="+mOrderId, true)
            }
        }

        //支付成功回到首页
        mSuccessHomeTv?.setOnClickListener{
            mApplication.mMainTabIndex = 0
            val intent = Intent(this, MainActivity::class.java)
            startActivity(intent)
        }

        //支付失败返回首页
        mFailBackTv?.setOnClickListener{
            mApplication.mMainTabIndex = 0
            val intent = Intent(this, MainActivity::class.java)
            startActivity(intent)
        }

        // Hiding mPayOverView brings back the payment choices, so the same order can be paid
        // again.
        mFailRePayTv?.setOnClickListener{
            mPayOverView.visibility = View.GONE
        }
    }

    /**
     * Clears all three marks and then sets the one matching mPayIndex; a value outside 0..2 leaves
     * every mark cleared.
     */
    private fun setPayMode(index: Int){
        weixin_select.setImageResource(R.drawable.select_no)
        ali_select.setImageResource(R.drawable.select_no)
        underline_select.setImageResource(R.drawable.select_no)
        if(mPayIndex == 0){//微信支付
            weixin_select.setImageResource(R.drawable.select_yes)
        }else if(mPayIndex == 1){//支付宝支付
            ali_select.setImageResource(R.drawable.select_yes)
        }else if(mPayIndex == 2){//线下支付
            underline_select.setImageResource(R.drawable.select_yes)
        }
    }

    /**
     * On success it stores balance, amount and the password flag, then posts code 1. A nonzero
     * error_code, a parse failure or a transport failure all post code 2, but only a transport
     * failure carries the raw exception text; the other cases carry the generic unknown_error
     * string.
     */
    private fun loadData(){
        act_loading_view.visibility = View.VISIBLE
        act_loading_view.startAnim()
        mOkHttpUtils?.OkHttpPost(getPayParams(), "https://mall.shop.example/index.php/Api/FranchiseGood/get_order_amount", object:OkHttpUtils.ResponseCallback{
            override fun onFail(errorStr: String?) {
                LogUtils.d(TAG, errorStr)
                val msg = mHandler?.obtainMessage()
                msg?.what = 2
                msg?.obj = errorStr
                mHandler?.sendMessage(msg)
            }
            override fun onResponse(responseStr: String?) {
                LogUtils.d(TAG, responseStr)
                try {
                    val jsonObject = JSONObject(responseStr)
                    val errorCode = jsonObject.getInt("error_code")
                    val jsonData = jsonObject.getJSONObject("data")
                    if(errorCode == 0 && jsonData != null){
                        // The amounts come back as JSON strings, e.g. "12.5" becomes 12.5F; a
                        // non-numeric value throws and ends in the catch below.
                        mBalance = jsonData.getString("user_money").toFloat()
                        mOrderAmount = jsonData.getString("pay_fee").toFloat()
                        mSetPwd = jsonData.getInt("is_pass")
                        mHandler?.sendEmptyMessage(1)
                    }else{
                        val msg = mHandler?.obtainMessage()
                        msg?.what = 2
                        msg?.obj = resources.getString(R.string.unknown_error)
                        mHandler?.sendMessage(msg)
                    }
                }catch (e: Exception){
                    val msg = mHandler?.obtainMessage()
                    msg?.what = 2
                    msg?.obj = resources.getString(R.string.unknown_error)
                    mHandler?.sendMessage(msg)
                }
            }
        })
    }

    /**
     * For an mOrderAmount of 12.5F the label reads "¥12.50".
     */
    private fun loadSuccess(){
        act_loading_view.stopAnim()
        act_loading_view.visibility = View.GONE
        order_amount.text = "¥"+mFormat.format(mOrderAmount)
    }

    /**
     * Only text that starts with the UnknownHostException class name gets the no-network message
     * and icon. Anything else, including the generic unknown_error string from a bad response,
     * gets the timeout message and icon.
     */
    private fun loadFail(errorStr: String){
        act_loading_view.stopAnim()
        act_loading_view.visibility = View.GONE
        if(errorStr.startsWith("java.net.UnknownHostException")){
            act_error_view.setErrorText(resources.getString(R.string.load_error_unknown_host))
            act_error_view.setErrorImg(R.drawable.icon_nonet)
        }else{
            act_error_view.setErrorText(resources.getString(R.string.load_error_timeout))
            act_error_view.setErrorImg(R.drawable.icon_outime)
        }
        act_error_view.visibility = View.VISIBLE
    }

    /**
     * Reached through message code 4, which all three payment-request failures post.
     */
    private fun showError(errorStr: String){
        showToast(errorStr)
    }

    /**
     * Body for the order-amount request: the logged-in user id and the order id.
     */
    private fun getPayParams(): Map<String, String> {
        val params = HashMap<String, String>()
        params.put("user_id", mApplication.loginInfo.id)
        params.put("order_id", mOrderId ?: "")
        return params
    }

    /**
     * A successful response has errorCode 0 and a non-null data string, which is passed unchanged
     * to the Alipay SDK. A server-side error is toasted with the server's own message, and a
     * failed parse or request is toasted as unknown_error.
     */
    private fun getAlipayOrderInfo(){
        mOkHttpUtils?.OkHttpPost(getOrderParams(), "https://mall.shop.example/index.php/Api/FranchiseGood/alipay_payment", object:OkHttpUtils.ResponseCallback{
            override fun onFail(errorStr: String?) {
                LogUtils.d(TAG, "alipay_order:"+errorStr)
                val msg = mHandler?.obtainMessage()
                msg?.what = 4
                msg?.obj = resources.getString(R.string.unknown_error)
                mHandler?.sendMessage(msg)
            }
            override fun onResponse(responseStr: String?) {
                LogUtils.d(TAG, "alipay_order:"+responseStr)
                // jsonToList is used here to parse one Result object; the TypeToken fixes its type
                // as Result with String data.
                val result = JsonParser.jsonToList<Result<String>>(responseStr, object: TypeToken<Result<String>>(){}.type)
                if(result != null){
                    val data = result.data
                    if(result.errorCode == 0 && data != null){
                        alipay(data)
                    }else{
                        val msg = mHandler?.obtainMessage()
                        msg?.what = 4
                        msg?.obj = result.errorMessage
                        mHandler?.sendMessage(msg)
                    }
                }else{
                    val msg = mHandler?.obtainMessage()
                    msg?.what = 4
                    msg?.obj = resources.getString(R.string.unknown_error)
                    mHandler?.sendMessage(msg)
                }
            }
        })
    }

    /**
     * Same two fields as getPayParams, sent to the Alipay order endpoint.
     */
    private fun getOrderParams(): Map<String, String> {
        val params = HashMap<String, String>()
        params.put("user_id", mApplication.loginInfo.id)
        params.put("order_id", mOrderId ?: "")
        return params
    }

    /**
     * The worker thread blocks in payV2 while the Alipay UI runs, then hands the result map to the
     * main thread as message code 5.
     */
    private fun alipay(orderInfo: String){
        val payRunnable = Runnable {
            val alipay = PayTask(this@PayOrderActivity)
            val result = alipay.payV2(orderInfo, true)
            val msg = Message()
            msg.what = 5
            msg.obj = result
            mHandler?.sendMessage(msg)
        }
        // 必须异步调用
        val payThread = Thread(payRunnable)
        payThread.start()
    }

    /**
     * Also called by weixinPay with an empty map when WeChat cannot take the request. In both
     * cases any status other than "9000" shows the failure panel. Only the success branch sets
     * RESULT_OK for the caller.
     */
    private fun alipayOver(map: Map<String, String>){
        val payResult = PayResult(map)
        val resultStatus = payResult.getResultStatus()
        // 判断resultStatus 为“9000”则代表支付成功
        if (TextUtils.equals(resultStatus, "9000")) {
            //支付成功
            setResult(Activity.RESULT_OK)
            // The result panel covers the screen; the success and fail views inside the header are
            // toggled so that only one of them is visible.
            mPayOverView.visibility = View.VISIBLE
            mPaySuccessView?.visibility = View.VISIBLE
            mPayFailView?.visibility = View.GONE

        } else {
            //支付失败
            mPayOverView.visibility = View.VISIBLE
            mPaySuccessView?.visibility = View.GONE
            mPayFailView?.visibility = View.VISIBLE
        }
    }

    /**
     * The server returns a prepay id as data. An empty string counts as failure just like a
     * nonzero errorCode, and either case is toasted.
     */
    private fun requestWeixinPay(){
        mOkHttpUtils?.OkHttpPost(getWeixinPayParams(), "https://mall.shop.example/index.php/Api/FranchiseGood/weixin_payment_new", object:OkHttpUtils.ResponseCallback{
            override fun onFail(errorStr: String?) {
                LogUtils.d(TAG, "prepayid:"+errorStr)
                val msg = mHandler?.obtainMessage()
                msg?.what = 4
                msg?.obj = resources.getString(R.string.unknown_error)
                mHandler?.sendMessage(msg)
            }

            override fun onResponse(responseStr: String?) {
                LogUtils.d(TAG, "prepayid:"+responseStr)
                val result = JsonParser.jsonToList<Result<String>>(responseStr, object: TypeToken<Result<String>>(){}.type)
                if(result != null){
                    val data = result.data
                    if(result.errorCode == 0 && data != null && !TextUtils.isEmpty(data)){
                        weixinPay(data)
                    }else{
                        val msg = mHandler?.obtainMessage()
                        msg?.what = 4
                        msg?.obj = result.errorMessage
                        mHandler?.sendMessage(msg)
                    }
                }else{
                    val msg = mHandler?.obtainMessage()
                    msg?.what = 4
                    msg?.obj = resources.getString(R.string.unknown_error)
                    mHandler?.sendMessage(msg)
                }
            }
        })
    }

    /**
     * Same two fields again, sent to the WeChat prepay endpoint.
     */
    private fun getWeixinPayParams(): Map<String, String> {
        val params = HashMap<String, String>()
        params.put("user_id", mApplication.loginInfo.id)
        params.put("order_id", mOrderId ?: "")
        return params
    }

    /**
     * The nonce and timestamp are generated once and used both in the request and in getSign, so
     * the signature covers the exact values that are sent.
     */
    private fun weixinPay(prepayId: String){
        val request = PayReq()
        val randomStr = StringUtils.createRandomString(32)
        // Seconds, not milliseconds: 1700000000123 ms becomes "1700000000".
        val timestamp = (System.currentTimeMillis()/1000).toString() + ""

        request.appId = "YOUR_WEIXIN_APP_ID"
        request.partnerId = "YOUR_WEIXIN_PARTNER_ID"
        request.prepayId = prepayId
        request.packageValue = "Sign=WXPay"
        request.nonceStr = randomStr
        request.timeStamp = timestamp
        request.sign = getSign(randomStr, prepayId, timestamp)
        // The app id is registered with the WeChat API object before the request is sent.
        mWxApi?.registerApp("YOUR_WEIXIN_APP_ID")
        // No WeChat to take the request: shown as an unpaid result, as Alipay's are
        if (mWxApi?.sendReq(request) != true) alipayOver(emptyMap())
    }

    /**
     * Keys appear in ascending ASCII order (appid, noncestr, package, partnerid, prepayid,
     * timestamp), then the API key is appended, following the WeChat Pay MD5 signing scheme.
     * Values must match the request fields exactly or the signature will not verify.
     */
    private fun getSign(randomStr: String, prepayId: String, timestamp: String): String {
        val value = "appid=YOUR_WEIXIN_APP_ID&noncestr=$randomStr&package=Sign=WXPay&partnerid=YOUR_WEIXIN_PARTNER_ID&prepayid=$prepayId&timestamp=$timestamp&key=YOUR_WEIXIN_API_KEY"
        // MD5 of the joined string, upper-cased, as this signing scheme expects.
        val result = EncryptUtil.md5(value).toUpperCase()
        LogUtils.d(TAG, "result:$result")
        return result
    }

    /**
     * On every outcome, failure included, it sets the adapter's loading state and then posts code
     * 6, so the grid is refreshed and the title visibility is updated.
     */
    private fun loadRecommendData(){
        mOkHttpUtils?.OkHttpPost(getRecommendParams(), "https://mall.shop.example/index.php/Api/FranchiseHome/get_good_recommend", object:OkHttpUtils.ResponseCallback{
            override fun onFail(errorStr: String?) {
                LogUtils.d(TAG, "recommend:"+errorStr)
                mAdapter?.setLoadingState(LoadingMoreAdapter.LOADING_INIT)
                mHandler?.sendEmptyMessage(6)
            }
            override fun onResponse(responseStr: String?) {
                LogUtils.d(TAG, "recommend:"+responseStr)
                val result = JsonParser.jsonToList<Result<List<GoodItem>>>(responseStr, object: TypeToken<Result<List<GoodItem>>>(){}.type)
                if(result != null && result.errorCode == 0){
                    val data = result.data
                    if(data != null){
                        mRecommendDatas.clear()
                        mRecommendDatas.addAll(data)
                    }
                    // Checks the list itself rather than the response, so a null data field keeps
                    // whatever was loaded before.
                    if(mRecommendDatas.size > 0){
                        mAdapter?.setLoadingState(LoadingMoreAdapter.LOADING_NO_MORE)
                    }else{
                        mAdapter?.setLoadingState(LoadingMoreAdapter.LOADING_INIT)
                    }
                }else {
                    mAdapter?.setLoadingState(LoadingMoreAdapter.LOADING_INIT)
                }
                mHandler?.sendEmptyMessage(6)
            }
        })
    }

    /**
     * Asks for the first page of at most four goods. The type value is sent as it stands, and a
     * missing login id becomes an empty uid.
     */
    private fun getRecommendParams(): Map<String, String> {
        val params = HashMap<String, String>()
        val id = mApplication?.loginInfo?.id ?: ""
        params.put("uid", id)
        params.put("type", "3")
        params.put("page", "1")
        params.put("limit", "4")
        return params
    }

    /**
     * Runs on the main thread through code 6 after the list has been refilled, then shows the
     * recommendation title only when there is at least one good.
     */
    private fun loadRecomendSuccess(){
        mAdapter?.notifyDataSetChanged()
        if(mRecommendDatas.size > 0){
            mRecommendTitleView?.visibility = View.VISIBLE
        }else{
            mRecommendTitleView?.visibility = View.GONE
        }
    }

    /**
     * 静态内部类实现Handler
     */
    private class MyHandler(activity: PayOrderActivity): Handler() {
        /**
         * A weak reference lets a finished activity be collected even while messages for it are
         * still queued.
         */
        internal var mActivity: WeakReference<PayOrderActivity>? = null
        init {
            mActivity = WeakReference(activity)
        }
        /**
         * Messages that arrive after the activity has been collected are dropped, and codes with
         * no branch are ignored.
         */
        override fun handleMessage(msg: Message) {
            if(mActivity != null && mActivity?.get() != null){
                when(msg.what){
                    1 -> mActivity?.get()?.loadSuccess()
                    2 -> mActivity?.get()?.loadFail(msg.obj as String)
                    4 -> mActivity?.get()?.showError(msg.obj as String)
                    5 -> mActivity?.get()?.alipayOver(msg.obj as Map<String, String>)
                    6 -> mActivity?.get()?.loadRecomendSuccess()
                }
            }
        }
    }
}
