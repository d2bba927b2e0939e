/*
 * Lets the logged-in user exchange points. On creation it fetches an exchange config holding a
 * minimum amount and a remark. A tap on the exchange button checks the typed number against that
 * minimum before posting an exchange request. Both requests report back only by posting messages
 * to MyHandler, which holds the activity weakly and dispatches to loadConfigSuccess, showErrorStr
 * or changeSuccess. mConfig gates the validation, and mNumber must be set by the click handler
 * before change() reads it to build the request parameters.
 */
package com.pelnodor.franchise.activity

import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.TextUtils
import com.google.gson.reflect.TypeToken
import com.pelnodor.franchise.R
import com.pelnodor.franchise.base.SuperBaseActivity
import com.pelnodor.franchise.bean.ChangeConfig
import com.pelnodor.franchise.bean.FinanceMessage
import com.pelnodor.franchise.bean.Result
import com.pelnodor.franchise.utils.JsonParser
import com.pelnodor.franchise.utils.LogUtils
import com.pelnodor.franchise.utils.OkHttpUtils
import java.lang.ref.WeakReference
import kotlinx.android.synthetic.main.activity_exchange.*
import org.greenrobot.eventbus.EventBus

/**
 * @desc 兑换页面
 */
class ExchangeActivity : SuperBaseActivity() {
    private val TAG = "ExchangeActivity"

    private var mHandler: MyHandler? = null
    private var mOkHttpUtils: OkHttpUtils? = null


    private var mConfig: ChangeConfig? = null
    private var mNumber = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_exchange)
        mOkHttpUtils = OkHttpUtils()
        // Handler() with no arguments binds to the Looper of the current thread, so handleMessage
        // runs on the main thread here. It is created before loadData so the config callback has a
        // handler to post to.
        mHandler = MyHandler(this)
        initEvent()
        loadData()
    }

    private fun initEvent() {
        mChangeTv.setOnClickListener {
            val numberStr = mAmountEtv.text.toString()
            if(!TextUtils.isEmpty(numberStr)) {
                // Input that is not a valid Int, such as "abc" or "99999999999", becomes
                // Int.MAX_VALUE. That value passes the minimum check and is sent as 2147483647.
                mNumber = numberStr.toIntOrNull() ?: Int.MAX_VALUE
            } else {
                // Empty input maps to 0, which selects the prompt for a number below instead of
                // the minimum-amount toast.
                mNumber = 0
            }
            // Until the config has loaded, a tap requests it again, since the minimum to check against
            // is unknown. With min_number 100, an input of "50" shows the minimum toast, while an
            // empty input or "0" asks for a number.
            if(mConfig != null) {
                if (mNumber == 0) {
                    showToast("请输入兑换积分数")
                } else if (mNumber < mConfig!!.min_number) {
                    showToast("最小兑换积分数为${mConfig!!.min_number}")
                } else {
                    change()
                }
            } else {
                loadData()
            }
        }
    }

    private fun loadData() {
        // mOkHttpUtils is assigned in onCreate before the first call, so the check only matters if
        // this runs before that.
        if (mOkHttpUtils != null) {
            mOkHttpUtils!!.OkHttpPost(
                getParams_2(),
                "https://api.example/index.php/Api/FranchiseFinance/integral_config",
                object : OkHttpUtils.ResponseCallback {
                    override fun onFail(errorStr: String?) {
                        LogUtils.d(TAG, "config:$errorStr")
                        // obtainMessage reuses a pooled Message. If mHandler is null, no message
                        // is built and the failure is only logged.
                        val msg = mHandler?.obtainMessage()
                        msg?.what = MyHandler.ERROR
                        // The failure text is resolved from resources here, so the handler
                        // receives a ready-to-show String.
                        msg?.obj = resources.getString(R.string.unknown_error)
                        if (msg != null) {
                            mHandler?.sendMessage(msg)
                        }
                    }

                    override fun onResponse(responseStr: String?) {
                        LogUtils.d(TAG, "config:$responseStr")
                        val result = JsonParser.jsonToList<Result<ChangeConfig>>(
                            responseStr,
                            object : TypeToken<Result<ChangeConfig>>() {}.type
                        )
                        // The config is kept only on errorCode 0 with data present. Otherwise
                        // mConfig stays null and a tap on the exchange button requests it again.
                        if (result != null && result.errorCode == 0 && result.data != null) {
                            mConfig = result.data
                            if (mHandler != null) {
                                mHandler!!.sendEmptyMessage(MyHandler.CONFIG_LOADED)
                            }
                        }
                    }
                })
        }
    }

    /**
     * The config request carries only the uid taken from the application's login info.
     */
    fun getParams_2(): Map<String, String> {
        val params: MutableMap<String, String> = HashMap()
        params["uid"] = mApplication.loginInfo.id
        return params
    }

    /**
     * Sends the exchange for the amount validated in the click handler. The outcome goes to the
     * handler in one of three ways: errorCode 0 gives EXCHANGE_SUCCESS, a nonzero code shows the
     * server's errorMessage, and an unparseable response shows the generic unknown-error text.
     */
    private fun change() {
        if (mOkHttpUtils != null) {
            mOkHttpUtils!!.OkHttpPost(
                getChangeParams(),
                "https://api.example/index.php/Api/FranchiseFinance/exchange_integral",
                object : OkHttpUtils.ResponseCallback {
                    override fun onFail(errorStr: String?) {
                        LogUtils.d(TAG, "change:$errorStr")
                        val msg = mHandler?.obtainMessage()
                        msg?.what = MyHandler.ERROR
                        msg?.obj = resources.getString(R.string.unknown_error)
                        if (msg != null) {
                            mHandler?.sendMessage(msg)
                        }
                    }

                    override fun onResponse(responseStr: String?) {
                        // The response is parsed as Result<String>; only errorCode and
                        // errorMessage are read from it.
                        val result = JsonParser.jsonToList<Result<String>>(
                            responseStr,
                            object : TypeToken<Result<String>>() {}.type
                        )
                        if (result != null) {
                            if (result.errorCode == 0) {
                                if (mHandler != null) {
                                    mHandler!!.sendEmptyMessage(MyHandler.EXCHANGE_SUCCESS)
                                }
                            } else {
                                val msg = mHandler?.obtainMessage()
                                msg?.what = MyHandler.ERROR
                                msg?.obj = result.errorMessage
                                if (msg != null) {
                                    mHandler?.sendMessage(msg)
                                }
                            }
                        } else {
                            val msg = mHandler?.obtainMessage()
                            msg?.what = MyHandler.ERROR
                            msg?.obj = resources.getString(R.string.unknown_error)
                            if (msg != null) {
                                mHandler?.sendMessage(msg)
                            }
                        }
                    }
                })
        }
    }

    /**
     * Uses mNumber as it stood at the last tap, so an input of "150" is sent as number=150
     * together with the uid.
     */
    fun getChangeParams(): Map<String, String> {
        val params: MutableMap<String, String> = HashMap()
        params["uid"] = mApplication.loginInfo.id
        params["number"] = mNumber.toString() + ""
        return params
    }

    /**
     * A remark is written to mRemarkTv only when non-empty. Otherwise the text from the layout
     * stays.
     */
    private fun loadConfigSuccess() {
        if (mConfig != null) {
            if(!TextUtils.isEmpty(mConfig!!.remark)) {
                mRemarkTv.text = mConfig!!.remark
            }
        }
    }

    /**
     * Notifies any EventBus subscribers of FinanceMessage before closing the screen, so the post
     * happens while the activity is still finishing.
     */
    private fun changeSuccess() {
        showToast("兑换成功")
        EventBus.getDefault().post(FinanceMessage())
        finish()
    }

    private fun showErrorStr(errorStr: String) {
        showToast(errorStr)
    }

    /**
     * The weak reference keeps queued messages from holding the activity. A message that arrives
     * after the activity has been collected is dropped by the null check in handleMessage.
     */
    private class MyHandler(activity: ExchangeActivity) : Handler() {
        internal var mActivity: WeakReference<ExchangeActivity>? = null
        override fun handleMessage(msg: Message) {
            if (mActivity != null && mActivity!!.get() != null) {
                val activity = mActivity!!.get()!!
                // Unknown message codes fall through to the empty branch and are ignored.
                when (msg.what) {
                    CONFIG_LOADED -> {
                        activity.loadConfigSuccess()
                    }
                    ERROR -> {
                        activity.showErrorStr(msg.obj as String)
                    }
                    EXCHANGE_SUCCESS -> {
                        activity.changeSuccess()
                    }
                    else -> {
                    }
                }
            }
        }

        init {
            mActivity = WeakReference(activity)
        }

        /**
         * These codes connect the network callbacks, which set msg.what, to the branches in
         * handleMessage. ERROR messages must carry a String in obj, because handleMessage casts
         * it.
         */
        companion object {
            const val CONFIG_LOADED = 1
            const val ERROR = 2
            const val EXCHANGE_SUCCESS = 3
        }
    }
}
