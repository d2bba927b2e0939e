/*
 * Collects a phone number and password, styles the next button once both pass the length rules,
 * and on click validates them and posts a request for an SMS code. The request's callback sends
 * message 1 (success) or message 2 (with error text) to MyHandler, which forwards them to the
 * activity only while it is still reachable. On success a 60-second countdown runs on the same
 * handler, and BindCodeActivity is started with the entered values plus the extras read in
 * onCreate.
 */
package com.pelnodor.franchise.activity

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import com.google.gson.reflect.TypeToken
import com.pelnodor.franchise.R
import com.pelnodor.franchise.base.SuperBaseActivity
import com.pelnodor.franchise.bean.Result
import com.pelnodor.franchise.utils.JsonParser
import com.pelnodor.franchise.utils.LogUtils
import com.pelnodor.franchise.utils.OkHttpUtils
import kotlinx.android.synthetic.main.activity_bind_phone.*
import java.lang.ref.WeakReference
import java.lang.reflect.Type

class BindPhoneActivity : SuperBaseActivity() {

    private val TAG = "BindPhoneActivity"
    private var mOkHttpUtils : OkHttpUtils?= null
    private var mMobileStr : String ?= null
    private var mPasswordStr : String ?= null
    private var mHandler : MyHandler?= null
    /**
     * Seconds left before the button is usable again; only getMaskSuccess sets it, and mRunnable
     * counts it down.
     */
    private var mCountDown = 0
    private var mNickname : String ?= null
    private var mIcon : String ?= null
    /**
     * Defaults to 0 when the launching intent has no "mode" extra; it is passed on unchanged.
     */
    private var mMode = 0
    private var mUnionId : String ?= null
    private var mAlipayId : String ?= null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_bind_phone)

        calculateViewHeight(mStatusView)

        mOkHttpUtils = OkHttpUtils()
        mHandler = MyHandler(this)
        mNickname = intent.getStringExtra("nickname")
        mIcon = intent.getStringExtra("icon")
        mMode = intent.getIntExtra("mode", 0)
        mUnionId = intent.getStringExtra("unionid")
        mAlipayId = intent.getStringExtra("alipayid")

        initEvent()
    }

    /**
     * Each run decrements before checking, so after getMaskSuccess sets 60 the first tick, one
     * second later, shows "59秒后重新发送". It reposts itself every 1000 ms until the count reaches 0,
     * then restores the text and enables the button.
     */
    internal var mRunnable : Runnable = object : Runnable{
        override fun run() {
            mCountDown--
            if (mCountDown <= 0){
                mNextTv.text = "下一步"
                mNextTv.isEnabled = true
            }else {
                mNextTv.text = "$mCountDown" + "秒后重新发送"
                mNextTv.isEnabled = false
                mHandler?.postDelayed(this, 1000)
            }
        }
    }

    override fun onStop() {
        super.onStop()
        // Drops pending ticks so the countdown does not run while stopped; within this class only
        // getMaskSuccess posts the runnable again.
        mHandler?.removeCallbacks(mRunnable)
    }

    private fun getMaskSuccess(){
        // The countdown starts before the next screen opens, so the button stays disabled if the
        // user comes back within 60 seconds.
        mCountDown = 60
        mHandler?.postDelayed(mRunnable, 1000)
        showToast("验证码已发送")
        val intent = Intent(this, BindCodeActivity::class.java)
        intent.putExtra("phone", mMobileStr)
        intent.putExtra("pwd", mPasswordStr)
        intent.putExtra("nickname", mNickname)
        intent.putExtra("icon", mIcon)
        intent.putExtra("unionid", mUnionId)
        intent.putExtra("alipayid", mAlipayId)
        intent.putExtra("mode", mMode)
        startActivity(intent)
    }

    private fun showError(errorStr : String){
        showToast(errorStr)
    }

    private fun initEvent(){
        // Both watchers recheck on every edit, so the button background always matches the current
        // text of both fields.
        mMobileEtv.addTextChangedListener(object : TextWatcher{
            override fun afterTextChanged(s: Editable?) {
                checkState()
            }

            override fun beforeTextChanged(s: CharSequence?,
                                           start: Int,
                                           count: Int,
                                           after: Int) {
            }

            override fun onTextChanged(s: CharSequence?,
                                       start: Int,
                                       before: Int,
                                       count: Int) {
            }

        })
        mPasswordEtv.addTextChangedListener(object : TextWatcher{
            override fun afterTextChanged(s: Editable?) {
                checkState()
            }

            override fun beforeTextChanged(s: CharSequence?,
                                           start: Int,
                                           count: Int,
                                           after: Int) {
            }

            override fun onTextChanged(s: CharSequence?,
                                       start: Int,
                                       before: Int,
                                       count: Int) {
            }

        })
        mNextTv.setOnClickListener {
            // Stored in fields because getMaskParams and getMaskSuccess read them later, after the
            // asynchronous request.
            mMobileStr = mMobileEtv.text.toString()
            mPasswordStr = mPasswordEtv.text.toString()
            if (TextUtils.isEmpty(mMobileStr)){
                showToast("请输入手机号")
            }else if (mMobileStr?.length != 11){
                showToast("手机号码格式不正确")
            }else if (TextUtils.isEmpty(mPasswordStr)){
                showToast("请设置登录密码")
            }else if ((mPasswordStr?.length ?: 0) < 6){
                showToast("登录密码不能小于6位")
            }else {
                getMask()
            }
        }
    }

    /**
     * Only the background changes, not isEnabled, so taps still reach the click listener and its
     * validation messages.
     */
    private fun checkState(){
        val mobileStr : String = mMobileEtv.text.toString()
        val passwordStr : String = mPasswordEtv.text.toString()
        if (!TextUtils.isEmpty(mobileStr) &&
            mobileStr.length == 11 &&
            !TextUtils.isEmpty(passwordStr) &&
            passwordStr.length >=6){
            mNextTv.setBackgroundResource(R.drawable.bg_login_clickable)
        }else {
            mNextTv.setBackgroundResource(R.drawable.bg_login_unclickable)
        }
    }

    private fun getMask(){
        mOkHttpUtils?.OkHttpPost(
            getMaskParams(),
            "https://mall.shop.example/index.php/Api/User/send_sms_code",
            object : OkHttpUtils.ResponseCallback{
                override fun onResponse(responseStr: String?) {
                    LogUtils.d(TAG, "getmask:$responseStr")
                    // Gson needs a TypeToken to keep the generic type Result<String> when parsing.
                    val type: Type =
                        object : TypeToken<Result<String>>() {}.type
                    val result : Result<String>? = JsonParser.jsonToList(responseStr, type)
                    // errorCode 0 means the code was sent. errorCode 1 shows the server's
                    // errorMessage. A null result or any other code shows the generic
                    // unknown_error text.
                    if (result != null && result.errorCode == 0){
                        mHandler?.sendEmptyMessage(1)
                    }else if (result != null && result.errorCode == 1){
                        val msg : Message ?= mHandler?.obtainMessage()
                        msg?.what = 2
                        msg?.obj = result.errorMessage
                        mHandler?.sendMessage(msg)
                    }else {
                        val msg: Message? = mHandler?.obtainMessage()
                        msg?.what = 2
                        msg?.obj = resources.getString(R.string.unknown_error)
                        mHandler?.sendMessage(msg)
                    }
                }

                // A transport failure is only logged in detail; the user sees the generic message.
                override fun onFail(errorStr: String?) {
                    LogUtils.d(TAG, "getmask:$errorStr")
                    val msg: Message? = mHandler?.obtainMessage()
                    msg?.what = 2
                    msg?.obj = resources.getString(R.string.unknown_error)
                    mHandler?.sendMessage(msg)
                }
            }
        )
    }

    //获取验证码需要的参数
    private fun getMaskParams(): Map<String, String> {
        val map: MutableMap<String, String> = HashMap()
        // A null number is sent as an empty string. The click checks make sure it is 11 characters
        // by the time this runs.
        map["mobile"] = mMobileStr ?: ""
        map["type"] = "4"
        return map
    }

    /**
     * The no-argument Handler constructor binds to the looper of the creating thread, here the one
     * running onCreate. The weak reference lets the activity be collected while messages are still
     * queued.
     */
    private class MyHandler(activity : BindPhoneActivity) : Handler(){
        internal var mActivity : WeakReference<BindPhoneActivity>?= null

        init {
            mActivity = WeakReference(activity)
        }

        override fun handleMessage(msg: Message) {
            // Messages that arrive after the activity has been collected are dropped.
            if (mActivity?.get() == null){
                return
            }else {
                when(msg.what){
                    1->{//验证码发送成功
                        mActivity?.get()?.getMaskSuccess()
                    }
                    2->{//错误
                        // The cast holds because every sender of message 2 puts a String in obj.
                        mActivity?.get()?.showError(msg.obj as String)
                    }
                }
            }
        }
    }
}
