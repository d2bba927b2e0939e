/*
 * Runs the sign-in screen: phone-and-password login, plus Alipay and WeChat login, each ending on
 * the main screen, in an error toast or on a phone-binding screen. Button handlers start one
 * request at a time, guarded by mIsLogining. Network and SDK callbacks do not touch the UI
 * themselves; they post a message code to MyHandler, which calls the matching success, failure or
 * bind method on the activity. A successful login stores the server's LoginInfo in the application
 * object and in two SharedPreferences files. Alipay login is a chain of three steps: fetch a
 * signed auth string, run the SDK authorization on a worker thread, then trade the returned auth
 * code for LoginInfo.
 */
package com.pelnodor.franchise.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.support.v7.app.AlertDialog
import android.text.Editable
import android.text.SpannableString
import android.text.Spanned
import android.text.TextPaint
import android.text.TextUtils
import android.text.TextWatcher
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.TextView

import com.alipay.sdk.app.AuthTask
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.pelnodor.franchise.AuthResult
import com.pelnodor.franchise.MainActivity
import com.pelnodor.franchise.R
import com.pelnodor.franchise.base.SuperBaseActivity
import com.pelnodor.franchise.bean.LoginInfo
import com.pelnodor.franchise.bean.Result
import com.pelnodor.franchise.utils.CommonUtil
import com.pelnodor.franchise.utils.EncryptUtil
import com.pelnodor.franchise.utils.JsonParser
import com.pelnodor.franchise.utils.LogUtils
import com.pelnodor.franchise.utils.OkHttpUtils
import com.umeng.socialize.Config
import com.umeng.socialize.UMAuthListener
import com.umeng.socialize.UMShareAPI
import com.umeng.socialize.UMShareConfig
import com.umeng.socialize.bean.SHARE_MEDIA
import kotlinx.android.synthetic.main.activity_login.*

import java.lang.ref.WeakReference

/**
 * Unchecked casts are needed because Handler messages carry untyped obj values and Gson results
 * are parsed as Result<*>.
 */
@Suppress("DEPRECATION", "UNCHECKED_CAST")
class LoginActivity : SuperBaseActivity() {
    private val TAG = "LoginActivity"

    /**
     * Opened in onCreate on the "user_config" file; it only holds the flag saying the privacy
     * dialog was accepted.
     */
    private lateinit var mSp: SharedPreferences
    /**
     * Stays null until the first WeChat attempt, so onActivityResult forwards nothing before then.
     */
    private var mShareWeixin: UMShareAPI? = null
    /**
     * These five fields carry third-party identity into BindPhoneActivity; the WeChat path fills
     * nickname, icon and unionid with mode 0, and the Alipay path fills alipayid and icon with
     * mode 1.
     */
    private var mUnionId: String? = null
    private var mIcon: String? = null
    private var mNickname: String? = null
    private var mAlipayId: String? = null
    private var mMode: Int = 0
    /**
     * Assigned in login() before getParams_2 reads it; calling getParams_2 earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var mPasswordStr: String
    private var mMobileStr: String? = null

    /**
     * Set when any login flow starts and cleared on its failure or response, so repeated taps
     * cannot launch a second request while one is still running.
     */
    private var mIsLogining: Boolean = false
    private var mOkHttpUtils: OkHttpUtils? = null

    /**
     * Message codes shared by the callbacks and MyHandler; each one only has to be distinct, and
     * its obj type must match the cast in handleMessage.
     */
    companion object {
        private const val THIRD_LOGIN_SUCCESS = 6
        private const val THIRD_LOGIN_ERROR = 7
        private const val ALI_AUTH_RESULT = 2
        private const val ALI_AUTH_INFO_ERROR = 3
        private const val LOGIN_SUCCESS = 4
        private const val LOGIN_FAIL_CODE = 5
        private const val BIND_PHONE_CODE = 8
    }

    private var mHandler : MyHandler? = null

    /**
     * Built with the no-argument Handler constructor in onCreate, so it is bound to the main
     * looper and every dispatch below runs on the UI thread.
     */
    private class MyHandler internal constructor(activity: LoginActivity) : Handler() {
        /**
         * A weak reference, so messages still queued do not keep a finished activity alive; once
         * it is collected, incoming messages are dropped.
         */
        internal var mActivity: WeakReference<LoginActivity>? = null

        init {
            mActivity = WeakReference<LoginActivity>(activity)
        }

        /**
         * The obj casts depend on the sender: a Map for ALI_AUTH_RESULT, a String for the three
         * error codes, and no obj for the codes sent with sendEmptyMessage.
         */
        override fun handleMessage(msg: Message) {
            if (mActivity != null && mActivity!!.get() != null) {
                when (msg.what) {
                    ALI_AUTH_RESULT -> mActivity!!.get()!!.aliAuthOver(msg.obj as Map<String,String>)
                    ALI_AUTH_INFO_ERROR -> mActivity!!.get()!!.showErrorStr(msg.obj as String)
                    LOGIN_SUCCESS -> mActivity!!.get()!!.loginSuccess()
                    LOGIN_FAIL_CODE -> mActivity!!.get()!!.loginFail(msg.obj as String)
                    THIRD_LOGIN_SUCCESS -> mActivity!!.get()!!.thridLoginSuccess()
                    THIRD_LOGIN_ERROR -> mActivity!!.get()!!.showError(msg.obj as String)
                    BIND_PHONE_CODE -> mActivity!!.get()!!.bindPhone()
                }
            }
        }
    }

    /**
     * Used by both third-party flows. Unlike loginSuccess, it also sets RESULT_OK for any caller
     * that started this screen for a result.
     */
    private fun thridLoginSuccess() {
        showToast("登录成功")
        setResult(Activity.RESULT_OK)
        navigateToMainActivity()
        finish()
    }

    private fun navigateToMainActivity() {
        val intent = Intent(this, MainActivity::class.java)
        startActivity(intent)
    }

    /**
     * Does not finish this screen, so the user returns to it if binding is abandoned; the extras
     * are whatever the latest third-party response left in the fields.
     */
    private fun bindPhone() {
        val intent = Intent(this, BindPhoneActivity::class.java)
        intent.putExtra("nickname", mNickname)
        intent.putExtra("icon", mIcon)
        intent.putExtra("unionid", mUnionId)
        intent.putExtra("alipayid", mAlipayId)
        intent.putExtra("mode", mMode)
        startActivity(intent)
    }

    private fun showError(errorStr: String) {
        showToast(errorStr)
    }

    /**
     * Runs on the main thread with the map from AuthTask.authV2. Only an authorized result goes on
     * to getUserInfo, which keeps mIsLogining set until its own callback; every other status ends
     * the flow here.
     */
    private fun aliAuthOver(map: Map<String,String>) {
        val authResult = AuthResult(map, true)
        val resultStatus = authResult.resultStatus

        // 判断resultStatus 为“9000”并且result_code
        // 为“200”则代表授权成功
        if (TextUtils.equals(resultStatus, "9000")
                && TextUtils.equals(authResult.resultCode, "200")) {
            getUserInfo(authResult.authCode)
        }else {
            mIsLogining = false
            // 其他状态值则为授权失败
            showToast("授权失败")
        }
    }

    private fun showErrorStr(errorStr: String) {
        showToast(errorStr)
    }

    private fun loginSuccess() {
        showToast("登录成功")
        val intent = Intent(this, MainActivity::class.java)
        startActivity(intent)
        finish()
    }

    private fun loginFail(errorStr: String) {
        showToast(errorStr)
    }

    /**
     * Setup order matters: mSp, mOkHttpUtils and mHandler must exist before initEvent wires
     * buttons that use them and before the dialog writes to mSp.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        // 状态栏
        calculateViewHeight(findViewById(R.id.mStatusView))

        mSp = getSharedPreferences("user_config", Context.MODE_PRIVATE)

        mOkHttpUtils = OkHttpUtils()

        mHandler = MyHandler(this)

        initEvent()

        // The flag is written only when the user taps agree, so the dialog returns on each launch
        // until then.
        if (!mSp.getBoolean("sp_show_security",false)) {
            showSecurityDialog()
        }
    }

    /**
     * A modal dialog that cannot be dismissed by back or an outside tap; cancel closes this
     * screen, agree stores the flag.
     */
    private fun showSecurityDialog() {
        val dialog = AlertDialog.Builder(this).create()
        val view = layoutInflater.inflate(R.layout.dialog_security, null)
        val tvContent = view.findViewById<TextView>(R.id.tv_content)
        val spannableString = SpannableString("感谢您使用示例商城！为帮助您安全使用产品和服务，在您同意并授权的基础上，我们可能会收集您的位置信息、设备信息等。请您在使用前务必仔细阅读并理解《示例商城隐私政策》。")
        // The span covers the bracketed policy title: indexOf finds where it starts, and 10 is its
        // length in characters including both brackets. The color span and the clickable span use
        // the same range, so the colored text is exactly the tappable text.
        spannableString.setSpan(ForegroundColorSpan(Color.parseColor("#2395FD")),spannableString.indexOf("《示例商城隐私政策》"),spannableString.indexOf("《示例商城隐私政策》") + 10,Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
        spannableString.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                CommonUtil.navigateToWebView(this@LoginActivity,"https://mall.shop.example/wap/index/protocol.html?code=user_privacy",true)
            }

            // Removes the default underline that ClickableSpan would draw, leaving only the color.
            override fun updateDrawState(ds: TextPaint?) {
                ds?.isUnderlineText = false
            }
        },spannableString.indexOf("《示例商城隐私政策》"),spannableString.indexOf("《示例商城隐私政策》") + 10,Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
        tvContent.text = spannableString
        // LinkMovementMethod is needed for the ClickableSpan to receive taps; the transparent
        // highlight hides the press flash.
        tvContent.movementMethod = LinkMovementMethod.getInstance()
        tvContent.highlightColor = Color.TRANSPARENT
        view.findViewById<View>(R.id.tv_cancel).setOnClickListener{
            dialog.dismiss()
            finish()
        }
        view.findViewById<View>(R.id.tv_agree).setOnClickListener {
            dialog.dismiss()
            // commit() writes synchronously, so the flag is on disk before the dialog path ends.
            mSp.edit().putBoolean("sp_show_security",true).commit()
        }
        dialog.setView(view)
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)
        dialog.show()
    }

    private fun initEvent(){
        // close
        mCloseView.setOnClickListener {
            finish()
        }

        // 登录
        mLoginTv.setOnClickListener {
            login()
        }

        // 电话号码
        mMobileEtv.addTextChangedListener(object : TextWatcher{
            override fun afterTextChanged(s: Editable?) {
                checkLoginState()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        })

        // 密码
        mPasswordEtv.addTextChangedListener(object : TextWatcher{
            override fun afterTextChanged(s: Editable?) {
                checkLoginState()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        })

        // 忘记密码
        mResetPwdTv.setOnClickListener {
            val intent = Intent(this, ResetPasswordActivity::class.java)
            startActivity(intent)
        }

        // 微信
        mWeixinLogin.setOnClickListener {
            weixinAuthorization()
        }

        // 支付宝
        mAliLogin.setOnClickListener {
            getAliAuthInfo()
        }

        // 申请体验
        mRequest.setOnClickListener {
            CommonUtil.navigateToWebView(this@LoginActivity,"https://mall.shop.example/wap/experience/apply.html",true)
        }

        // 注册
        mRegistTv.setOnClickListener {
            val intent = Intent(this, RegistActivity::class.java)
            startActivity(intent)
        }
    }

    /**
     * Changes only the button background and never disables it. A password shorter than 6
     * characters looks unclickable, but login() still accepts it, since it checks only that the
     * password is not empty.
     */
    private fun checkLoginState() {
        val mobileStr = mMobileEtv.text.toString()

        val passwordStr = mPasswordEtv.text.toString()

        if (TextUtils.isEmpty(mobileStr) || TextUtils.isEmpty(passwordStr) || passwordStr.length < 6 ) {
            mLoginTv.setBackgroundResource(R.drawable.bg_login_unclickable)
        }else {
            mLoginTv.setBackgroundResource(R.drawable.bg_login_clickable)
        }
    }

    /**
     * Checks run in order: the phone must be non-empty and exactly 11 characters, then the
     * password must be non-empty; only after that does the mIsLogining guard start the request.
     * For example, a 10-digit number shows the format toast and sends nothing.
     */
    private fun login() {
        mMobileStr = mMobileEtv.text.toString()

        if (TextUtils.isEmpty(mMobileStr)) {
            showToast("请输入手机号")
            return
        }else if (mMobileStr!!.length != 11) {
            showToast("手机号码格式不正确")
            return
        }

        mPasswordStr = mPasswordEtv.text.toString()

        if (TextUtils.isEmpty(mPasswordStr)) {
            showToast("请输入密码")
            return
        }

        if (mIsLogining) return

        mIsLogining = true
        // Each outcome reaches the UI through mHandler: errorCode 0 with data logs in, errorCode 1
        // shows the server's message, and anything else, including a response that cannot be
        // parsed, shows the generic unknown error.
        mOkHttpUtils?.OkHttpPost(getParams_2(),"https://mall.shop.example/index.php/Api/FranchiseUser/login",
                object : OkHttpUtils.ResponseCallback {
                    override fun onFail(errorStr: String?) {
                        LogUtils.d(TAG, "login:$errorStr")
                        mIsLogining = false
                        val message = mHandler?.obtainMessage()
                        message?.what =
                            LOGIN_FAIL_CODE
                        message?.obj = resources.getString(R.string.unknown_error)
                        mHandler?.sendMessage(message)
                    }

                    override fun onResponse(responseStr: String?) {
                        LogUtils.d(TAG, "login:$responseStr")
                        // Cleared before parsing, so every branch below, error ones included,
                        // allows another attempt.
                        mIsLogining = false
                        val type = object : TypeToken<Result<LoginInfo>>() {
                        }.type
                        val result = JsonParser.jsonToList<Result<*>>(responseStr, type)
                        if (result != null && result.errorCode == 0 && result.data != null) {
                            // The session lands in three places: the application object, the JSON
                            // of LoginInfo under "login_info_sp" in "user_config", and auth_token2
                            // under "login_token" in "user_login". apply() writes them in the
                            // background.
                            mApplication?.mIsLogin = true
                            mApplication?.setLoginInfo(result.data as LoginInfo)
                            getSharedPreferences("user_config", Context.MODE_PRIVATE).edit().putString("login_info_sp", Gson().toJson(result.data)).apply()

                            val editor = getSharedPreferences("user_login", Context.MODE_PRIVATE).edit()
                            editor.putString("login_token", (result.data as LoginInfo).auth_token2)
                            editor.apply()

                            mApplication.setmFinanceData((result.data as LoginInfo).power_info)
                            mHandler?.sendEmptyMessage(LOGIN_SUCCESS)
                        }else if (result != null && result.errorCode == 1) {
                            val message = mHandler?.obtainMessage()
                            message?.what =
                                LOGIN_FAIL_CODE
                            message?.obj = result.errorMessage
                            mHandler?.sendMessage(message)
                        }else {
                            val message = mHandler?.obtainMessage()
                            message?.what =
                                LOGIN_FAIL_CODE
                            message?.obj = resources.getString(R.string.unknown_error)
                            mHandler?.sendMessage(message)
                        }
                    }
                })
    }

    /**
     * The password is sent as an MD5 hex string, not in plain text. The device field joins the app
     * version and the model; for example, a version of "2.1" and the model "SM-G960F" give
     * "2.1|android:SM-G960F". A null mobile is sent as "".
     */
    fun getParams_2(): Map<String,String> {
        val md5_psd = EncryptUtil.md5(mPasswordStr)
        val params = HashMap<String,String>()
        params["device"] = CommonUtil.getVersionName(this) + "|android:" + Build.MODEL
        params["mobile"] = mMobileStr ?: ""
        params["password"] = md5_psd
        return params
    }

    /**
     * The first step of Alipay login; the signed auth string from the server is passed to
     * aliLogin.
     */
    private fun getAliAuthInfo() {
        if (mIsLogining) return

        mIsLogining = true
        mOkHttpUtils?.OkHttpPost(getAuthParams(),"https://mall.shop.example/index.php/Api/Zhifubao/alipay_auth_sign_b",
                object : OkHttpUtils.ResponseCallback {
                    override fun onFail(errorStr: String?) {
                        LogUtils.d(TAG, "authinfo:$errorStr")
                        mIsLogining = false
                        val message = mHandler?.obtainMessage()
                        message?.what =
                            ALI_AUTH_INFO_ERROR
                        message?.obj = resources.getString(R.string.unknown_error)
                        mHandler?.sendMessage(message)
                    }

                    override fun onResponse(responseStr: String?) {
                        LogUtils.d(TAG, "authinfo:$responseStr")
                        val type = object : TypeToken<Result<String>>() {
                        }.type
                        val result = JsonParser.jsonToList<Result<String>>(responseStr, type)
                        if (result != null) {
                            // On success mIsLogining stays true, because the flow goes on in
                            // aliLogin and aliAuthOver.
                            if (result.errorCode == 0 && result.data != null) {
                                aliLogin(result.data)
                            }else {
                                mIsLogining = false
                                val message = mHandler?.obtainMessage()
                                message?.what =
                                        ALI_AUTH_INFO_ERROR
                                // For a non-zero errorCode the toast shows the data string when
                                // present and the generic error otherwise.
                                message?.obj = result.data ?: resources.getString(R.string.unknown_error)
                                mHandler?.sendMessage(message)
                            }
                        }else {
                            mIsLogining = false
                            val message = mHandler?.obtainMessage()
                            message?.what =
                                    ALI_AUTH_INFO_ERROR
                            message?.obj = resources.getString(R.string.unknown_error)
                            mHandler?.sendMessage(message)
                        }
                    }
                })
    }

    private fun getAuthParams(): Map<String,String> {
        val params = HashMap<String,String>()
        return params
    }

    /**
     * authV2 blocks until the user finishes in Alipay, so it runs on a new thread; its result map
     * goes back to the main thread through ALI_AUTH_RESULT. The boolean argument asks the SDK to
     * show its loading indicator.
     */
    private fun aliLogin(authInfo: String) {
        val runnable = Runnable {
            val authTask = AuthTask(this)
            val result: Map<String,String> = authTask.authV2(authInfo, true)
            val message = Message()
            message.what = ALI_AUTH_RESULT
            message.obj = result
            mHandler?.sendMessage(message)
        }
        val thread = Thread(runnable)
        thread.start()
    }

    /**
     * The last Alipay step, which trades the auth code for LoginInfo. errorCode 0 logs in,
     * errorCode 1 shows the server's message, and errorCode 2 means the account has no bound phone
     * yet and must go through the bind screen.
     */
    private fun getUserInfo(code: String) {
        mOkHttpUtils?.OkHttpPost(getCodeParams(code),"https://mall.shop.example/index.php/Api/Zhifubao/aliLogin_b",
                object : OkHttpUtils.ResponseCallback {
                    override fun onFail(errorStr: String?) {
                        LogUtils.d(TAG, "alilogin:$errorStr")
                        mIsLogining = false
                        val message = mHandler?.obtainMessage()
                        message?.what =
                            THIRD_LOGIN_ERROR
                        message?.obj = resources.getString(R.string.unknown_error)
                        mHandler?.sendMessage(message)
                    }

                    override fun onResponse(responseStr: String?) {
                        LogUtils.d(TAG, "alilogin:$responseStr")
                        mIsLogining = false
                        val type = object : TypeToken<Result<LoginInfo>>() {
                        }.type
                        val result = JsonParser.jsonToList<Result<*>>(responseStr, type)
                        if (result != null && result.errorCode == 0 && result.data != null) {
                            mApplication.setLoginInfo(result.data as LoginInfo)
                            mApplication.mIsLogin = true
                            getSharedPreferences("user_config", Context.MODE_PRIVATE).edit().putString("login_info_sp", Gson().toJson(result.data)).apply()

                            val editor = getSharedPreferences("user_login", Context.MODE_PRIVATE).edit()
                            editor.putString("login_token", (result.data as LoginInfo).auth_token2)
                            editor.apply()
                            mApplication.setmFinanceData((result.data as LoginInfo).power_info)
                            mHandler?.sendEmptyMessage(THIRD_LOGIN_SUCCESS)
                        }else if(result != null && result.errorCode == 1) {
                            val message = mHandler?.obtainMessage()
                            message?.what =
                                THIRD_LOGIN_ERROR
                            message?.obj = result.errorMessage
                            mHandler?.sendMessage(message)
                        }else if (result != null && result.errorCode == 2) {
                            // Mode 1 tells BindPhoneActivity that the identity in the extras came
                            // from Alipay.
                            mMode = 1
                            try {
                                val errorMessage = result.errorMessage
                                // 格式为 "支付宝id,头像"
                                val list = errorMessage.split(",")
                                mAlipayId = list[0]
                                mIcon = list[1]
                                mHandler?.sendEmptyMessage(BIND_PHONE_CODE)
                            }catch (e: Exception) {
                                val message = mHandler?.obtainMessage()
                                message?.what =
                                    THIRD_LOGIN_ERROR
                                message?.obj = resources.getString(R.string.unknown_error)
                                mHandler?.sendMessage(message)
                            }
                        }else {
                            val message = mHandler?.obtainMessage()
                            message?.what =
                                THIRD_LOGIN_ERROR
                            message?.obj = resources.getString(R.string.unknown_error)
                            mHandler?.sendMessage(message)
                        }
                    }
                })
    }

    /**
     * The device string is built the same way as in getParams_2.
     */
    private fun getCodeParams(code: String): Map<String,String> {
        val params = HashMap<String,String>()
        params["auth_code"] = code
        params["device"] = CommonUtil.getVersionName(this) + "|android:" + Build.MODEL
        return params
    }

    /**
     * Shares the mIsLogining guard with the other flows. getPlatformInfo asks the WeChat app for
     * authorization and the user profile, and the result comes back to the listener below.
     */
    private fun weixinAuthorization() {
        if (mIsLogining) return

        mIsLogining = true
        Config.isNeedAuth = false
        mShareWeixin = UMShareAPI.get(this)
        val config = UMShareConfig()
        // Asks for a fresh authorization each time user info is fetched, instead of reusing one
        // from before.
        config.isNeedAuthOnGetUserInfo(true)
        mShareWeixin!!.setShareConfig(config)
        mShareWeixin!!.getPlatformInfo(this,SHARE_MEDIA.WEIXIN,object : UMAuthListener {
            override fun onStart(share_media: SHARE_MEDIA) {
                LogUtils.d(TAG,"onStart授权开始")
            }

            // Missing keys become empty strings, so weixinLogin always gets non-null arguments;
            // mIsLogining stays set until the server responds.
            override fun onComplete(share_media: SHARE_MEDIA, action: Int, map: Map<String,String>) {
                val unionid = map["unionid"]
                val name = map["name"]
                val gender = map["gender"]
                val iconUrl = map["iconurl"]
                weixinLogin(unionid ?: "",name ?: "",iconUrl ?: "")
            }

            override fun onError(share_media: SHARE_MEDIA, action: Int, throwable: Throwable) {
                LogUtils.d(TAG,"onError${throwable.toString()}")
                mIsLogining = false
                val message = mHandler?.obtainMessage()
                message?.what =
                    THIRD_LOGIN_ERROR
                message?.obj = resources.getString(R.string.unknown_error)
                mHandler?.sendMessage(message)
            }

            // A user cancel takes the same error path as onError but shows a cancel message
            // instead of the generic error.
            override fun onCancel(share_media: SHARE_MEDIA, action: Int) {
                mIsLogining = false
                val message = mHandler?.obtainMessage()
                message?.what =
                    THIRD_LOGIN_ERROR
                message?.obj = "用户取消了操作"
                mHandler?.sendMessage(message)
            }

        })
    }

    /**
     * Sends the WeChat profile to the server. Both "errorCode 0 with an empty username" and
     * "errorCode 2" send the user to phone binding with mode 0; only a non-empty username
     * completes the login.
     */
    private fun weixinLogin(unionid: String,name: String,iconUrl: String) {
        mOkHttpUtils?.OkHttpPost(getWeixinParams(unionid,name,iconUrl),"https://mall.shop.example/index.php/Api/FranchiseUser/weixinLogin",
                object : OkHttpUtils.ResponseCallback {
                    override fun onFail(errorStr: String?) {
                        LogUtils.d(TAG, "weixinlogin:$errorStr")
                        mIsLogining = false
                        val message = mHandler?.obtainMessage()
                        message?.what =
                            THIRD_LOGIN_ERROR
                        message?.obj = resources.getString(R.string.unknown_error)
                        mHandler?.sendMessage(message)
                    }

                    override fun onResponse(responseStr: String?) {
                        LogUtils.d(TAG, "weixinlogin:$responseStr")
                        mIsLogining = false
                        val type = object : TypeToken<Result<LoginInfo>>() {
                        }.type
                        val result = JsonParser.jsonToList<Result<*>>(responseStr, type)
                        if (result != null && result.errorCode == 0 && result.data != null) {
                            // The LoginInfo is stored on the application before the username
                            // check, so the binding branch leaves it there while mIsLogin and the
                            // saved preferences stay unchanged.
                            mApplication.setLoginInfo(result.data as LoginInfo)
                            if (TextUtils.isEmpty(mApplication.getLoginInfo().username)) {
                                mNickname = name
                                mIcon = iconUrl
                                mUnionId = unionid
                                mMode = 0
                                mHandler?.sendEmptyMessage(BIND_PHONE_CODE)
                            }else {
                                mApplication.mIsLogin = true
                                getSharedPreferences("user_config", Context.MODE_PRIVATE).edit().putString("login_info_sp", Gson().toJson(result.data)).apply()

                                val editor = getSharedPreferences("user_login", Context.MODE_PRIVATE).edit()
                                editor.putString("login_token", (result.data as LoginInfo).auth_token2)
                                editor.apply()
                                mApplication.setmFinanceData((result.data as LoginInfo).power_info)
                                mHandler?.sendEmptyMessage(THIRD_LOGIN_SUCCESS)
                            }
                        }else if(result != null && result.errorCode == 1) {
                            val message = mHandler?.obtainMessage()
                            message?.what =
                                THIRD_LOGIN_ERROR
                            message?.obj = result.errorMessage
                            mHandler?.sendMessage(message)
                        }else if (result != null && result.errorCode == 2) {
                            mNickname = name
                            mIcon = iconUrl
                            LogUtils.d(TAG,"icon:$mIcon")
                            LogUtils.d(TAG,"nickname:$mNickname")
                            mUnionId = unionid
                            mMode = 0
                            mHandler?.sendEmptyMessage(BIND_PHONE_CODE)
                        }else {
                            val message = mHandler?.obtainMessage()
                            message?.what =
                                THIRD_LOGIN_ERROR
                            message?.obj = resources.getString(R.string.unknown_error)
                            mHandler?.sendMessage(message)
                        }
                    }
                })
    }

    /**
     * The WeChat values are sent as given, including empty strings for keys the SDK did not
     * return.
     */
    private fun getWeixinParams(unionid: String,name: String,iconUrl: String): Map<String,String> {
        val params = HashMap<String,String>()
        params["unionid"] = unionid
        params["name"] = name
        params["iconurl"] = iconUrl
        params["device"] = CommonUtil.getVersionName(this) + "|android:" + Build.MODEL
        return params
    }

    /**
     * Forwarded so the Umeng API can receive the WeChat authorization result that
     * weixinAuthorization started.
     */
    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        mShareWeixin?.onActivityResult(requestCode,resultCode,data)
    }
}
