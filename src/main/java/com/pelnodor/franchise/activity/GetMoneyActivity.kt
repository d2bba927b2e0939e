/*
 * Runs the withdrawal-request screen: it shows the withdrawable balance, loads the user's default
 * Alipay and bank-card accounts, and sends a withdrawal for the chosen account and amount.
 * onCreate builds the HTTP helper and MyHandler, wires the click listeners in initEvent, then
 * calls loadData. Both network calls only post numbered messages to MyHandler: 1 means the
 * withdrawal was accepted, 2 carries an error text for a toast, and 3 means the accounts loaded.
 * Only then do views change, through requestSuccess, unknownError or getDefaultSuccess. setMode is
 * the single place that redraws the two payment tabs and the account row from mCurrentMode and the
 * two account fields.
 */
package com.pelnodor.franchise.activity

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.TextUtils
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.google.gson.reflect.TypeToken
import com.pelnodor.franchise.R
import com.pelnodor.franchise.activityresult.ResultCallback
import com.pelnodor.franchise.base.SuperBaseActivity
import com.pelnodor.franchise.bean.AlipayAccount
import com.pelnodor.franchise.bean.FinanceMessage
import com.pelnodor.franchise.bean.Result
import com.pelnodor.franchise.bean.WithdrawData
import com.pelnodor.franchise.extend.startActivityForResult
import com.pelnodor.franchise.utils.CommonUtil
import com.pelnodor.franchise.utils.JsonParser
import com.pelnodor.franchise.utils.LogUtils
import com.pelnodor.franchise.utils.OkHttpUtils
import com.pelnodor.franchise.utils.StatusBarUtils
import com.pelnodor.franchise.utils.StringUtils
import com.pelnodor.franchise.view.TitleView2
import org.greenrobot.eventbus.EventBus
import java.lang.ref.WeakReference

/**
 * @desc  提现申请
 */
class GetMoneyActivity : SuperBaseActivity() {

    /**
     * Log tag used by both network callbacks in front of the raw response or error text.
     */
    private val TAG = "GetMoneyActivity"
    /**
     * Stays null until onCreate; every callback uses ?. on it, so a message sent before creation
     * would be dropped.
     */
    private var mHandler: MyHandler? = null

    /**
     * Filled by loadData or by the account-picker result when type is "0"; setMode and getParams_2
     * read it.
     */
    private var mAlipayAccout: AlipayAccount? = null
    /**
     * Bank-card account stored in the same AlipayAccount type; its card number sits in
     * alipay_account.
     */
    private var mBandAccout: AlipayAccount? = null
    /**
     * Amount text captured by checkRequest and sent unchanged as "amount" by getParams_2.
     */
    private var mMoneyStr = ""
    /**
     * Also sent as the "type" request parameter, which uses the same 0 and 1 codes.
     */
    private var mCurrentMode = 1 // 1 银行卡, 0 支付宝
    /**
     * Shared by loadData and requestWithdraw; created in onCreate before either can run.
     */
    private var mOkHttpUtils: OkHttpUtils? = null
    /**
     * Stops a second submit while one is in flight; both callbacks of requestWithdraw clear it
     * before doing anything else.
     */
    private var mIsRequesting: Boolean = false


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_get_money)
        calculateViewHeight(findViewById<View>(R.id.mStatusView))

        // Must be created before loadData runs, because loadData and its callbacks reach these
        // objects through ?. and would silently do nothing if they were null.
        mOkHttpUtils = OkHttpUtils()
        mHandler = MyHandler(this)
        initView()
        initEvent()
        loadData()
    }

    private fun initView() {
        //获取状态栏的高度
        val height = StatusBarUtils.getStatusBarHeight(this)
        //动态对布局参数重新赋值
        findViewById<View>(R.id.mStatusView).layoutParams.apply {
            (this as LinearLayout.LayoutParams).height = height
        }

        // The balance is held as a string; it is shown as is and also passed to mMoneyEtv by the
        // "all" button.
        val money = mApplication.financeData.money
        findViewById<TextView>(R.id.mBalanceTv).text = "当前可提现余额${money}元"

        // toFloat needs a numeric string. A zero balance only swaps the button background; the
        // click listener in initEvent is attached either way.
        if (money.toFloat() == 0F) {
            findViewById<TextView>(R.id.mRequestTv).setBackgroundResource(R.drawable.bg_withdraw_no)
        } else {
            findViewById<TextView>(R.id.mRequestTv).setBackgroundResource(R.drawable.rect_red_6)
        }
    }

    internal fun setMode(mode: Int) {
        mCurrentMode = mode
        // Mode 0 highlights the Alipay tab and greys the bank tab; the else branch does the
        // reverse.
        if (mode == 0) {//支付宝
            findViewById<LinearLayout>(R.id.mBandView).setBackgroundResource(R.drawable.bg_pay_mode2)
            findViewById<ImageView>(R.id.mBandImg).setImageResource(R.drawable.withdraw_band4)
            findViewById<TextView>(R.id.mBandTv).setTextColor(Color.parseColor("#999999"))

            findViewById<LinearLayout>(R.id.mAliView).setBackgroundResource(R.drawable.bg_pay_mode3)
            findViewById<ImageView>(R.id.mAliImg).setImageResource(R.drawable.withdraw_ali3)
            findViewById<TextView>(R.id.mAliTv).setTextColor(Color.WHITE)

            // With no account for this mode, the "add" row is shown instead of the account
            // details.
            if (mAlipayAccout != null) {
                findViewById<RelativeLayout>(R.id.mAddView).visibility = View.GONE
                findViewById<RelativeLayout>(R.id.mAddressInfoView).visibility = View.VISIBLE
                findViewById<TextView>(R.id.mInfoTv).text = "到款支付宝"

                val alipayAccount = mAlipayAccout?.alipay_account ?: ""
                if (!TextUtils.isEmpty(alipayAccount)) {
                    if (StringUtils.isEmail(alipayAccount)) {//邮箱
                        val appendMail = dismissMail(alipayAccount)
                        findViewById<TextView>(R.id.mAccountTv).text =
                            mAlipayAccout?.alipay_name + "(" + appendMail + ")"
                    } else {//手机号
                        // Phone example: "13812345678" becomes "138****5678". Any other length
                        // leaves mAccountTv holding its previous text.
                        if (alipayAccount.length == 11) {
                            val appendMobile = (alipayAccount.substring(0, 3) + "****" + alipayAccount.substring(7, 11))
                            findViewById<TextView>(R.id.mAccountTv).text =
                                mAlipayAccout?.alipay_name + "(" + appendMobile + ")"
                        }
                    }
                }
            } else {
                findViewById<RelativeLayout>(R.id.mAddView).visibility = View.VISIBLE
                findViewById<RelativeLayout>(R.id.mAddressInfoView).visibility = View.GONE
            }
        } else {//Band
            findViewById<LinearLayout>(R.id.mBandView).setBackgroundResource(R.drawable.bg_pay_mode1)
            findViewById<ImageView>(R.id.mBandImg).setImageResource(R.drawable.withdraw_band3)
            findViewById<TextView>(R.id.mBandTv).setTextColor(Color.WHITE)

            findViewById<LinearLayout>(R.id.mAliView).setBackgroundResource(R.drawable.bg_pay_mode2)
            findViewById<ImageView>(R.id.mAliImg).setImageResource(R.drawable.withdraw_ali4)
            findViewById<TextView>(R.id.mAliTv).setTextColor(Color.parseColor("#999999"))

            if (mBandAccout != null) {
                findViewById<RelativeLayout>(R.id.mAddView).visibility = View.GONE
                findViewById<RelativeLayout>(R.id.mAddressInfoView).visibility = View.VISIBLE
                findViewById<TextView>(R.id.mInfoTv).text = "到款银行卡"

                val bankNo = mBandAccout?.alipay_account ?: ""
                // Card example: "6222001234567890" shows as "name(*7890)". A number of four
                // characters or fewer leaves the old text in place.
                if (bankNo.length > 4) {
                    findViewById<TextView>(R.id.mAccountTv).text =
                        mBandAccout?.alipay_name + "(*" + bankNo.substring(bankNo.length - 4, bankNo.length) + ")"
                }
            } else {
                findViewById<RelativeLayout>(R.id.mAddView).visibility = View.VISIBLE
                findViewById<RelativeLayout>(R.id.mAddressInfoView).visibility = View.GONE
            }
        }
    }

    /**
     * 邮箱账号保留前3位及@和其后面的部分，中间用****代替；@前不足4位时返回空串。
     */
    private fun dismissMail(mail: String): String {
        try {
            // indexOf gives -1 when there is no "@", so that case is also caught by the < 4 check
            // below.
            val index = mail.indexOf("@")
            if (index < 4) return ""
            // The guard above keeps index at least 4, so both substrings are in range; the catch
            // only returns "" as a fallback.
            val first = mail.substring(0, 3)
            val last = mail.substring(index, mail.length)
            return "$first****$last"
        } catch (e: Exception) {
            return ""
        }
    }

    private fun initEvent() {
        // The title bar's right action opens the withdrawal history screen.
        findViewById<TitleView2>(R.id.mTitleView).setOnRightClickListener(object : TitleView2.OnRightClickListener{
            override fun onRightClick() {
                val intent = Intent(this@GetMoneyActivity, WithdrawRecordActivity::class.java)
                startActivity(intent)
            }
        })

        findViewById<LinearLayout>(R.id.mBandView).setOnClickListener {
            setMode(1)
        }

        findViewById<LinearLayout>(R.id.mAliView).setOnClickListener {
            setMode(0)
        }

        findViewById<TextView>(R.id.mRequestTv).setOnClickListener {
            checkRequest()
        }

        // Fills the amount field with the whole balance string and moves the cursor to its end.
        findViewById<TextView>(R.id.mAllTv).setOnClickListener {
            findViewById<EditText>(R.id.mMoneyEtv).setText(mApplication.financeData.money)
            findViewById<EditText>(R.id.mMoneyEtv).setSelection(findViewById<EditText>(R.id.mMoneyEtv).text.length)
        }

        findViewById<RelativeLayout>(R.id.mAccountView).setOnClickListener {
            val intent = Intent(this@GetMoneyActivity, AlipayAccountActivity::class.java)
            // Opens the account picker with the callback-style helper; the result decides which
            // account field to replace.
            startActivityForResult(this@GetMoneyActivity, intent, object : ResultCallback {
                override fun onResult(intent: Intent?) {
                    // With no result intent, or no "account" extra, the defaults are fetched again
                    // from the server instead.
                    if (intent == null) {
                        loadData()
                        return
                    }
                    val account = intent.getParcelableExtra<AlipayAccount>("account")
                    if (account == null) {
                        loadData()
                        return
                    }
                    // Type "0" is treated as Alipay and any other value as a bank card; setMode
                    // then switches to that tab so the new account is shown.
                    if (account.type == "0") {
                        mAlipayAccout = account
                        setMode(0)
                    } else {
                        mBandAccout = account
                        setMode(1)
                    }
                }
            })
        }

        findViewById<LinearLayout>(R.id.mQuestionView).setOnClickListener {
            CommonUtil.navigateToWebView(
                this@GetMoneyActivity,
                "https://mall.shop.example/wap/index/protocol.html?code=cash_introduce", true
            )
        }
    }

    /**
     * Only the amount's emptiness and the presence of an account number for the current mode are
     * checked here. Whether the amount exceeds the balance is left to the server.
     */
    private fun checkRequest() {
        mMoneyStr = findViewById<EditText>(R.id.mMoneyEtv).text.toString()
        if (TextUtils.isEmpty(mMoneyStr)) {
            showToast("请输入提现金额")
            return
        }
        // Despite its name, this holds the account number of the selected mode; any mode other
        // than 0 or 1 leaves it empty.
        var mobile = ""
        if (mCurrentMode == 0) {
            mAlipayAccout?.let { mobile = it.alipay_account }
        }
        if (mCurrentMode == 1) {
            mBandAccout?.let { mobile = it.alipay_account }
        }
        if (TextUtils.isEmpty(mobile)) {
            showToast("请选择收款账号")
            return
        }
        requestWithdraw()
    }

    /**
     * Parms:user_id,amount,type(0支付宝,1银行),account,name,account_name,mobile
     */
    private fun requestWithdraw() {
        if (mIsRequesting) return
        mIsRequesting = true
        // Params are built at call time, so they reflect mMoneyStr and mCurrentMode as set by the
        // latest checkRequest.
        mOkHttpUtils?.OkHttpPost(
            getParams_2(),
            "https://mall.shop.example/index.php/Api/FranchiseWithdraw/request_withdraw",
            object : OkHttpUtils.ResponseCallback {
                override fun onFail(errorStr: String?) {
                    LogUtils.d(TAG, "request:$errorStr")
                    mIsRequesting = false
                    // Every failure path sends what = 2 with a String in obj, because MyHandler
                    // casts obj to String.
                    val msg = mHandler?.obtainMessage()
                    msg?.what = 2
                    msg?.obj = resources.getString(R.string.unknown_error)
                    mHandler?.sendMessage(msg)
                }

                override fun onResponse(responseStr: String?) {
                    LogUtils.d(TAG, "request:$responseStr")
                    mIsRequesting = false
                    // The generic Result<String> type is passed through a TypeToken so the parser
                    // can rebuild the parameterised type; a null result counts as an unknown
                    // error.
                    val result: Result<String>? =
                        JsonParser.jsonToList(
                            responseStr,
                            object : TypeToken<Result<String>>() {}.type
                        ) as Result<String>?
                    if (result == null) {
                        val msg = mHandler?.obtainMessage()
                        msg?.what = 2
                        msg?.obj = resources.getString(R.string.unknown_error)
                        mHandler?.sendMessage(msg)
                        return
                    }
                    // errorCode 0 leads to message 1 (toast, EventBus post, finish). Any other
                    // code shows the server's own errorMessage.
                    if (result.errorCode == 0) {
                        //0 成功
                        mHandler?.sendEmptyMessage(1)
                    } else {
                        val msg = mHandler?.obtainMessage()
                        msg?.what = 2
                        msg?.obj = result.errorMessage
                        mHandler?.sendMessage(msg)
                    }
                }
            })
    }

    private fun getParams_2(): Map<String, String> {
        // When an account is missing, its keys are sent as "", but checkRequest stops that path
        // before a request is made.
        val iptMap = java.util.HashMap<String, String>()
        iptMap["user_id"] = mApplication.loginInfo.id
        iptMap["amount"] = mMoneyStr
        iptMap["type"] = "" + mCurrentMode
        if (mCurrentMode == 0) {
            iptMap["account"] = mAlipayAccout?.alipay_account ?: ""
            iptMap["name"] = mAlipayAccout?.alipay_name ?: ""
            iptMap["account_name"] = mAlipayAccout?.account_name ?: ""
            iptMap["mobile"] = mAlipayAccout?.mobile ?: ""
        } else {
            iptMap["account"] = mBandAccout?.alipay_account ?: ""
            iptMap["name"] = mBandAccout?.alipay_name ?: ""
            iptMap["account_name"] = mBandAccout?.account_name ?: ""
            iptMap["mobile"] = mBandAccout?.mobile ?: ""
        }
        return iptMap
    }

    /**
     * Called from onCreate and again when the account picker returns nothing usable. There is no
     * in-flight guard here, unlike requestWithdraw.
     */
    internal fun loadData() {
        mOkHttpUtils?.OkHttpPost(
            getDataParams(),
            "https://mall.shop.example/index.php/Api/FranchiseWithdraw/get_default_alipay_account",
            object : OkHttpUtils.ResponseCallback {
                override fun onFail(errorStr: String?) {
                    LogUtils.d(TAG, "data:$errorStr")
                    val msg = mHandler?.obtainMessage()
                    msg?.what = 2
                    msg?.obj = resources.getString(R.string.unknown_error)
                    mHandler?.sendMessage(msg)
                }

                override fun onResponse(responseStr: String?) {
                    LogUtils.d(TAG, "data:$responseStr")
                    val result: Result<WithdrawData>? =
                        JsonParser.jsonToList(
                            responseStr,
                            object : TypeToken<Result<WithdrawData>>() {}.type
                        ) as Result<WithdrawData>?
                    if (result == null) {
                        val msg = mHandler?.obtainMessage()
                        msg?.what = 2
                        msg?.obj = resources.getString(R.string.unknown_error)
                        mHandler?.sendMessage(msg)
                        return
                    }
                    val data = result.data
                    // Unlike requestWithdraw, a non-zero errorCode here shows the generic
                    // unknown_error text rather than the server message.
                    if (result.errorCode == 0) {
                        //0 成功
                        if (data == null) {
                            val msg = mHandler?.obtainMessage()
                            msg?.what = 2
                            msg?.obj = resources.getString(R.string.unknown_error)
                            mHandler?.sendMessage(msg)
                        } else {
                            // Both fields are replaced together; either may be null, and setMode
                            // then shows the "add" row for that mode.
                            mAlipayAccout = data.alipay_account
                            mBandAccout = data.band_account
                            mHandler?.sendEmptyMessage(3)
                        }
                    } else {
                        val msg = mHandler?.obtainMessage()
                        msg?.what = 2
                        msg?.obj = resources.getString(R.string.unknown_error)
                        mHandler?.sendMessage(msg)
                    }
                }
            })
    }

    private fun getDataParams(): Map<String, String> {
        // The account lookup needs only the logged-in user's id.
        val iptMap = java.util.HashMap<String, String>()
        iptMap["user_id"] = mApplication.loginInfo.id
        return iptMap
    }

    /**
     * 获取默认收款账户成功
     */
    private fun getDefaultSuccess() {
        // Every successful reload switches to the bank-card tab, even if Alipay was selected
        // before.
        setMode(1)
    }

    /**
     * 请求提现成功
     */
    private fun requestSuccess() {
        showToast("提现申请提交成功")
        // Tells EventBus subscribers to refresh finance data before the screen closes.
        EventBus.getDefault().post(FinanceMessage())
        finish()
    }

    /**
     * 未知错误
     */
    private fun unknownError(errorStr: String) {
        showToast(errorStr)
    }

    /**
     * The no-argument Handler binds to the looper of the thread that builds it, which is
     * onCreate's thread, so the view updates run there.
     */
    private class MyHandler(activity: GetMoneyActivity) : Handler() {
        /**
         * Holding the activity weakly lets a finished screen be released; if get() returns null,
         * the message is simply ignored.
         */
        internal var mActivity: WeakReference<GetMoneyActivity>? = null

        init {
            mActivity = WeakReference(activity)
        }

        override fun handleMessage(msg: Message) {
            when (msg.what) {
                1 -> mActivity?.get()?.requestSuccess()
                // obj is cast to String, which every sender of what = 2 supplies.
                2 -> mActivity?.get()?.unknownError(msg.obj as String)
                3 -> mActivity?.get()?.getDefaultSuccess()
            }
        }
    }
}
