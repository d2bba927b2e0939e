/*
 * Drives a password-reset screen where the user enters a mobile number, requests an SMS code and
 * submits a new password together with that code. Text watchers keep the code button and the
 * confirm button in step with what has been typed. regist and getMask copy the field text into
 * member fields, and the parameter builders read those fields, so each builder must run only after
 * its caller has set them. Network callbacks do not touch views; they post numbered messages to
 * MyHandler, which calls back into the activity on the thread that created the handler. A
 * background thread runs the resend countdown through the same handler.
 */
package com.pelnodor.franchise.activity

import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.widget.EditText
import android.widget.RelativeLayout
import android.widget.TextView
import com.google.gson.reflect.TypeToken
import com.pelnodor.franchise.R
import com.pelnodor.franchise.base.SuperBaseActivity
import com.pelnodor.franchise.bean.Result
import com.pelnodor.franchise.utils.EncryptUtil
import com.pelnodor.franchise.utils.JsonParser
import com.pelnodor.franchise.utils.LogUtils
import com.pelnodor.franchise.utils.OkHttpUtils
import java.lang.ref.WeakReference
import java.util.HashMap

class ResetPasswordActivity: SuperBaseActivity() {

    val TAG = "ResetPasswordActivity"
    private var mOkHttpUtils: OkHttpUtils? = null
    private var mMobileStr: String? = null
    private var mMaskStr: String? = null
    private var mPasswordStr: String? = null
    /**
     * Guards against duplicate submits. It is set just before the reset request is sent and
     * cleared in both callbacks, so a failed request still allows a retry.
     */
    private var mIsRegisting = false
    /**
     * True while the countdown is above zero. The mobile watcher checks it so that editing the
     * number cannot re-enable the code button during a countdown.
     */
    private var mIsCounting = false

    /**
     * Receives every callback result. Its numbered messages are the only route from network
     * threads back to the UI.
     */
    private var mHandler: MyHandler? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_reset_password)
        calculateViewHeight(findViewById(R.id.mStatusView))
        mOkHttpUtils = OkHttpUtils()
        mHandler = MyHandler(this)
        initEvent()
    }

    private fun initEvent() {
        // The confirm click always reaches regist, which repeats all validation itself, because
        // checkConfirmState only changes the button's background.
        findViewById<TextView>(R.id.mConfirmTv).setOnClickListener { regist() }
        findViewById<TextView>(R.id.mGetMaskTv).setOnClickListener {
            val mobileStr = findViewById<EditText>(R.id.mMobileEtv).text.toString()
            if (!TextUtils.isEmpty(mobileStr)) {
                // Any number that is not exactly 11 characters is ignored here without a toast.
                // getMask itself only rejects an empty number.
                if (mobileStr.length == 11) {
                    getMask()
                }
            }
        }
        findViewById<RelativeLayout>(R.id.mCloseView).setOnClickListener { finish() }
        findViewById<EditText>(R.id.mMobileEtv).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                val mobileStr = findViewById<EditText>(R.id.mMobileEtv).text.toString()
                if (!TextUtils.isEmpty(mobileStr)) {
                    // For example, typing the 11th digit with 30 seconds left on the countdown
                    // keeps the button disabled, because mIsCounting is still true.
                    if (mobileStr.length == 11 && !mIsCounting) {
                        findViewById<TextView>(R.id.mGetMaskTv).setTextColor(resources.getColor(R.color.primary_red_color))
                        findViewById<TextView>(R.id.mGetMaskTv).isEnabled = true
                    } else {
                        findViewById<TextView>(R.id.mGetMaskTv).setTextColor(Color.parseColor("#cccccc"))
                        findViewById<TextView>(R.id.mGetMaskTv).isEnabled = false
                    }
                } else {
                    findViewById<TextView>(R.id.mGetMaskTv).setTextColor(Color.parseColor("#cccccc"))
                    findViewById<TextView>(R.id.mGetMaskTv).isEnabled = false
                }
                // The confirm button's look is recomputed after every edit to the mobile field,
                // and the two watchers below do the same for the code and password fields.
                checkConfirmState()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

        })
        findViewById<EditText>(R.id.mMaskEtv).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                checkConfirmState()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

        })
        findViewById<EditText>(R.id.mPasswordEtv).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                checkConfirmState()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

        })
    }

    private fun checkConfirmState() {
        val mobile = findViewById<EditText>(R.id.mMobileEtv).text.toString()
        val verifyCode = findViewById<EditText>(R.id.mMaskEtv).text.toString()
        val password = findViewById<EditText>(R.id.mPasswordEtv).text.toString()
        // For example, a 5-character password selects the unclickable background even when the
        // mobile and code fields are filled.
        if (TextUtils.isEmpty(mobile) || TextUtils.isEmpty(verifyCode) || TextUtils.isEmpty(password) || password.length < 6) {
            findViewById<TextView>(R.id.mConfirmTv).setBackgroundResource(R.drawable.bg_login_unclickable)
        } else {
            findViewById<TextView>(R.id.mConfirmTv).setBackgroundResource(R.drawable.bg_login_clickable)
        }
    }

    /**
     * Checks run in order: mobile, then password, then code. The first failure shows a toast and
     * returns before the in-flight flag is looked at.
     */
    private fun regist() {
        mMobileStr = findViewById<EditText>(R.id.mMobileEtv).text.toString()
        if (TextUtils.isEmpty(mMobileStr)) {
            showToast("请输入手机号")
            return
        }
        if (mMobileStr!!.length != 11) {
            showToast("手机号码格式不正确")
            return
        }
        mPasswordStr = findViewById<EditText>(R.id.mPasswordEtv).text.toString()
        if (TextUtils.isEmpty(mPasswordStr)) {
            showToast("请输入新密码")
            return
        }
        if (mPasswordStr!!.length < 6) {
            showToast("密码不能少于6位")
            return
        }

        mMaskStr = findViewById<EditText>(R.id.mMaskEtv).text.toString()
        if (TextUtils.isEmpty(mMaskStr)) {
            showToast("请输入验证码")
            return
        }

        if (mIsRegisting) {
            return
        }
        mIsRegisting = true
        // getParams_2 reads mMobileStr, mPasswordStr and mMaskStr, which the checks above have
        // just filled.
        mOkHttpUtils?.OkHttpPost(getParams_2(), "https://mall.shop.example/index.php/Api/User/upd_password", object : OkHttpUtils.ResponseCallback {
            override fun onFail(errorStr: String?) {
                LogUtils.d(TAG, "modify:$errorStr")
                mIsRegisting = false
                val msg = mHandler?.obtainMessage()
                msg?.what = 5
                msg?.obj = resources.getString(R.string.unknown_error)
                mHandler?.sendMessage(msg)
            }

            override fun onResponse(responseStr: String?) {
                LogUtils.d(TAG, "modify:$responseStr")
                mIsRegisting = false
                val type = object : TypeToken<Result<String>>() {}.type
                val result: Result<String>? = JsonParser.jsonToList(responseStr, type)
                // errorCode 0 means success and sends message 4. errorCode 1 passes the server's
                // message through message 5. Any other code, and a response that parses to null,
                // falls back to the generic unknown_error string.
                if (result != null && result.errorCode == 0) {
                    mHandler?.sendEmptyMessage(4)
                } else {
                    if (result != null && result.errorCode == 1) {
                        val msg = mHandler?.obtainMessage()
                        msg?.what = 5
                        msg?.obj = result.errorMessage
                        mHandler?.sendMessage(msg)
                    } else {
                        val msg = mHandler?.obtainMessage()
                        msg?.what = 5
                        msg?.obj = resources.getString(R.string.unknown_error)
                        mHandler?.sendMessage(msg)
                    }
                }
            }
        })
    }

    /**
     * A null mobile or code becomes an empty string. The password is sent only after passing
     * through EncryptUtil.md5, never as typed.
     */
    fun getParams_2(): Map<String, String> {
        val encryptPassword = EncryptUtil.md5(mPasswordStr)
        val params: MutableMap<String, String> = HashMap()
        LogUtils.d(TAG, "mobile:" + mMobileStr)
        params["mobile"] = (if (mMobileStr == null) "" else mMobileStr)!!
        params["password"] = encryptPassword
        params["code"] = (if (mMaskStr == null) "" else mMaskStr)!!
        return params
    }

    /**
     * Only emptiness is checked here, because the click listener already requires exactly 11
     * characters.
     */
    private fun getMask() {
        mMobileStr = findViewById<EditText>(R.id.mMobileEtv).text.toString()
        if (TextUtils.isEmpty(mMobileStr)) {
            showToast("请输入手机号")
            return
        }
        mOkHttpUtils?.OkHttpPost(getMaskParams(), "https://mall.shop.example/index.php/Api/User/send_sms_code", object : OkHttpUtils.ResponseCallback {
            override fun onFail(errorStr: String?) {
                LogUtils.d(TAG, "getmask:$errorStr")
                val msg = mHandler?.obtainMessage()
                msg?.what = 3
                msg?.obj = resources.getString(R.string.unknown_error)
                mHandler?.sendMessage(msg)
            }

            override fun onResponse(responseStr: String?) {
                LogUtils.d(TAG, "getmask:$responseStr")
                val type = object : TypeToken<Result<String>>() {}.type
                val result: Result<String>? = JsonParser.jsonToList(responseStr, type)
                if (result != null && result.errorCode == 0) {
                    // Count down from 59 to 0, one tick per second, before a new code can be requested
                    val handler = mHandler
                    // The thread uses the local handler copy rather than the field. It posts up to
                    // 60 ticks, from 59 down to 0, about one second apart.
                    Thread(Runnable {

                        for (i in 59 downTo 0) {
                            // The check uses `!= false`, so it also breaks when the handler is
                            // null or the activity has been collected, not only when the activity
                            // is finishing.
                            if (handler?.mActivity?.get()?.isFinishing != false) break
                            val msg = handler.obtainMessage()
                            msg?.obj = i
                            msg?.what = 1
                            handler.sendMessage(msg)
                            try {
                                Thread.sleep(1000)
                            } catch (e: InterruptedException) {
                                e.printStackTrace()
                            }
                        }

                    }).start()

                    // The success toast is posted independently of the countdown thread, so its
                    // order relative to the first tick is not fixed.
                    mHandler?.sendEmptyMessage(2)
                } else {
                    // This branch uses the same errorCode mapping as the reset response, but with
                    // message 3.
                    if (result != null && result.errorCode == 1) {
                        val msg = mHandler?.obtainMessage()
                        msg?.what = 3
                        msg?.obj = result.errorMessage
                        mHandler?.sendMessage(msg)
                    } else {
                        val msg = mHandler?.obtainMessage()
                        msg?.what = 3
                        msg?.obj = resources.getString(R.string.unknown_error)
                        mHandler?.sendMessage(msg)
                    }
                }
            }
        })
    }

    private fun getMaskParams(): Map<String, String> {
        val params: MutableMap<String, String> = HashMap()
        // The mobile value falls back to an empty string if it is null. "type" is always sent as
        // "1".
        params["mobile"] = (if (mMobileStr == null) "" else mMobileStr)!!
        params["type"] = "1"
        return params
    }


    /**
     * A count of 0 clears mIsCounting and re-enables the button without rechecking the mobile
     * field's length.
     */
    private fun maskCount(count: Int) {
        mIsCounting = count > 0
        if (count <= 0) {
            findViewById<TextView>(R.id.mGetMaskTv).setText("获取验证码")
            findViewById<TextView>(R.id.mGetMaskTv).setTextColor(resources.getColor(R.color.primary_red_color))
            findViewById<TextView>(R.id.mGetMaskTv).isEnabled = true
        } else {
            findViewById<TextView>(R.id.mGetMaskTv).setText("${count}s")
            findViewById<TextView>(R.id.mGetMaskTv).setTextColor(Color.parseColor("#cccccc"))
            findViewById<TextView>(R.id.mGetMaskTv).isEnabled = false
        }
    }

    private fun getMaskSuccess() {
        showToast("验证码已发送")
    }

    private fun showError(errorStr: String) {
        showToast(errorStr)
    }

    private fun modifySuccess() {
        showToast("设置成功")
        // Finishing is posted through the handler with a one-second delay, so the success toast
        // shows before the screen closes.
        mHandler?.postDelayed(object : Runnable {
            override fun run() {
                finish()
            }
        }, 1000)
    }

    private fun modifyFail(errorStr: String) {
        showToast(errorStr)
    }

    /**
     * The no-argument Handler binds to the looper of the thread that builds it, which is the main
     * thread because onCreate creates it.
     */
    private class MyHandler(activity: ResetPasswordActivity) : Handler() {

        /**
         * A weak reference, so messages that are still queued or a countdown that is still running
         * do not keep a closed activity alive.
         */
        internal var mActivity: WeakReference<ResetPasswordActivity>? = null
        init {
            mActivity = WeakReference<ResetPasswordActivity>(activity)
        }

        override fun handleMessage(msg: Message) {
            // Messages that arrive after the activity has been collected are dropped.
            if (mActivity == null || mActivity!!.get() == null) {
                return
            }
            // The message codes are: 1 is a countdown tick carrying an Int, 2 means the code was
            // sent, 3 is a send error with a String, 4 means the reset succeeded, and 5 is a reset
            // error with a String.
            when (msg.what) {
                1 -> mActivity!!.get()?.maskCount(msg.obj as Int)
                2 -> mActivity!!.get()?.getMaskSuccess()
                3 -> mActivity!!.get()?.showError(msg.obj as String)
                4 -> mActivity!!.get()?.modifySuccess()
                5 -> mActivity!!.get()?.modifyFail(msg.obj as String)
            }
        }
    }
}
