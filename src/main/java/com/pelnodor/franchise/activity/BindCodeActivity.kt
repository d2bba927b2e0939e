/*
 * Binds a phone number to an account from a six-digit verification code, sending `unionid` when
 * the mode is 0 and `alipayid` otherwise. `onCreate` reads the phone, password, nickname, icon,
 * mode and ids from intent extras, then `initEvent` wires the input. The text watcher copies the
 * hidden `EditText` into six digit boxes and enables the bind button only at six characters. A tap
 * posts `getParams_2()` through `OkHttpUtils`, and the callback parses a `Result<LoginInfo>`. It
 * stores the login data on `mApplication` and hands the outcome to `MyHandler`, which calls
 * `bindSuccess` or `showError`.
 */
package com.pelnodor.franchise.activity

import android.content.Context
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.widget.EditText
import android.widget.RelativeLayout
import android.widget.TextView

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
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

import java.lang.ref.WeakReference
import java.lang.reflect.Type
import android.content.Intent

class BindCodeActivity : SuperBaseActivity() {
    private val TAG = "BindCodeActivity"
    private var mMobileStr: String? = null
    private var mPasswordStr: String? = null
    private var mCodeStr: String? = null
    /**
     * Index `i` holds digit `i` of the code; `onCreate` adds `mTv1` to `mTv6` in that order, so
     * this list holds six boxes.
     */
    private var mViews: ArrayList<TextView> = ArrayList()
    private var mOkHttpUtils: OkHttpUtils? = null
    /**
     * True only while the entered code is exactly six characters long, and the bind button's click
     * listener checks it before sending anything.
     */
    private var mCanBind = false
    /**
     * Chooses which id `getParams_2` sends: 0 sends `unionid`, and any other value sends
     * `alipayid`.
     */
    private var mMode = 0
    private var mUnionId: String? = null
    private var mAlipayId: String? = null
    private var mNickname: String? = null
    private var mIcon: String? = null
    /**
     * Keeps only a weak reference to the activity, and drops a message once that reference is
     * cleared. `what` 1 means the bind succeeded; `what` 2 carries a message string in `obj` to
     * show as a toast.
     */
    private class MyHandler(activity: BindCodeActivity) : Handler() {
        internal var mActivity: WeakReference<BindCodeActivity>? = WeakReference(activity)
        override fun handleMessage(msg: Message) {
            mActivity?.run {
                if (get() != null) {
                    when (msg.what) {
                        1 -> get()?.bindSuccess()
                        2 -> get()?.showError(msg.obj as String)
                        else ->{}
                    }
                }
            }
        }
    }

    /**
     * Relies on `onResponse` having set `mApplication.loginInfo` before message 1 is sent. It
     * saves that info as JSON in `user_config` and its `auth_token2` in `user_login`, then opens
     * `MainActivity`.
     */
    private fun bindSuccess() {
        showToast("绑定成功")
        mApplication.mIsLogin = true
        val gson = Gson()
        val json = gson.toJson(mApplication.loginInfo)
        getSharedPreferences("user_config", Context.MODE_PRIVATE)
            .edit().putString("login_info_sp", json).apply()
        getSharedPreferences("user_login", Context.MODE_PRIVATE)
            .edit().putString("login_token", mApplication.loginInfo.auth_token2).apply()
        startActivity(Intent(this, MainActivity::class.java))
    }

    private fun showError(errorStr: String){
        showToast(errorStr)
    }

    private var mHandler: MyHandler? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bind_code)
        calculateViewHeight(findViewById(R.id.mStatusView))
        mOkHttpUtils = OkHttpUtils()
        // `Handler()` binds to the looper of the thread that builds it, so messages from the
        // network callbacks are handled on this activity's thread.
        mHandler = MyHandler(this)
        mMobileStr = intent.getStringExtra("phone")
        mPasswordStr = intent.getStringExtra("pwd")
        mNickname = intent.getStringExtra("nickname")
        mIcon = intent.getStringExtra("icon")
        LogUtils.d(TAG, "nickname:" + mNickname)
        LogUtils.d(TAG, "icon:" + mIcon)
        // A missing extra gives 0, so `unionid` is sent.
        mMode = intent.getIntExtra("mode", 0)
        mUnionId = intent.getStringExtra("unionid")
        mAlipayId = intent.getStringExtra("alipayid")
        mViews.add(findViewById<TextView>(R.id.mTv1))
        mViews.add(findViewById<TextView>(R.id.mTv2))
        mViews.add(findViewById<TextView>(R.id.mTv3))
        mViews.add(findViewById<TextView>(R.id.mTv4))
        mViews.add(findViewById<TextView>(R.id.mTv5))
        mViews.add(findViewById<TextView>(R.id.mTv6))
        // Must run after `mViews` is filled, because the text watcher indexes into that list.
        initEvent()
    }

    private fun initEvent() {
        findViewById<RelativeLayout>(R.id.mCloseView).setOnClickListener {
            finish()
        }
        findViewById<EditText>(R.id.mEtv).addTextChangedListener(object : TextWatcher{
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Reads the field itself rather than `s`, so the re-entrant call caused by the
                // `setText` below sees the truncated text.
                var str: String? = findViewById<EditText>(R.id.mEtv).text.toString()
                if (TextUtils.isEmpty(str)) {
                    str = ""
                }
                // The code is limited to six digits, one per box
                if (str!!.length > 6) {
                    // For example, pasting "1234567" becomes "123456" with the cursor at the end.
                    // The loop below then never indexes past the six boxes.
                    str = str.substring(0, 6)
                    findViewById<EditText>(R.id.mEtv).setText(str)
                    findViewById<EditText>(R.id.mEtv).setSelection(str.length)
                }
                // Clears every box first so deleted digits disappear. Going from "1234" to "123"
                // leaves the fourth box empty.
                for (mTextView in mViews) {
                    mTextView.text = ""
                }
                for (i in str.indices) {
                    mViews[i].text = "" + str[i]
                }
                mCodeStr = str
                // A partial code such as "12345" keeps the button in its unclickable style and
                // blocks binding.
                if (!TextUtils.isEmpty(mCodeStr) && mCodeStr!!.length == 6) {
                    mCanBind = true
                    findViewById<TextView>(R.id.mBindTv).setBackgroundResource(R.drawable.bg_login_clickable)
                } else {
                    mCanBind = false
                    findViewById<TextView>(R.id.mBindTv).setBackgroundResource(R.drawable.bg_login_unclickable)
                }
            }

            override fun afterTextChanged(s: Editable?) {

            }
        })
        findViewById<TextView>(R.id.mBindTv).setOnClickListener {
            if (mCanBind) {
                bindPhone()
            }
        }
    }

    private fun bindPhone() {
        // Parameters are built at tap time, so the current `mCodeStr` is sent.
        mOkHttpUtils?.OkHttpPost(getParams_2(),
            "https://mall.shop.example/index.php/Api/FranchiseUser/user_bind_phone",
            object : OkHttpUtils.ResponseCallback {
                // The callback's error text is only logged; the user sees the generic
                // `unknown_error` string.
                override fun onFail(errorStr: String?) {
                    LogUtils.d(TAG, "bind:$errorStr")
                    var msg: Message? = null
                    msg = mHandler?.obtainMessage()
                    msg?.what = 2
                    msg?.obj = resources.getString(R.string.unknown_error)
                    mHandler?.sendMessage(msg!!)
                }

                override fun onResponse(responseStr: String?) {
                    LogUtils.d(TAG, "bind:$responseStr")
                    // `TypeToken` keeps the generic type `Result<LoginInfo>` so the parser can
                    // build the nested data.
                    val loginType: Type = object : TypeToken<Result<LoginInfo>>() {}.type
                    val result = JsonParser.jsonToList(responseStr, loginType) as Result<LoginInfo>?
                    var msg: Message? = null
                    if (result != null) {
                        // Success needs both `errorCode` 0 and non-null data. Login and finance
                        // info are stored before message 1, so `bindSuccess` saves the new values.
                        if (result.errorCode == 0 && result.data != null) {
                            mApplication.loginInfo = result.data!!
                            mApplication.setmFinanceData(result.data!!.power_info)
                            mHandler?.sendEmptyMessage(1)
                        } else {
                            msg = mHandler?.obtainMessage()
                            msg?.what = 2
                            msg?.obj = result.errorMessage
                            mHandler?.sendMessage(msg!!)
                        }
                    } else {
                        // A response that yields no `Result` is shown as the generic
                        // `unknown_error` string.
                        msg = mHandler?.obtainMessage()
                        msg?.what = 2
                        msg?.obj = resources.getString(R.string.unknown_error)
                        mHandler?.sendMessage(msg!!)
                    }
                }
            })
    }

    /**
     * Null fields are sent as empty strings, and the password goes out as `EncryptUtil.md5` of
     * `mPasswordStr`. Only one of `unionid` or `alipayid` is included, chosen by `mMode`.
     */
    fun getParams_2(): Map<String, String> {
        val pwd = EncryptUtil.md5(mPasswordStr)
        val p = HashMap<String, String>()
        p["phone"] = if (mMobileStr != null) mMobileStr!! else ""
        p["password"] = pwd
        p["code"] = if (mCodeStr != null) mCodeStr!! else ""
        p["mode"] = "" + mMode
        p["icon"] = if (mIcon != null) mIcon!! else ""
        p["nickname"] = if (mNickname != null) mNickname!! else ""
        // Combines the app's version name with the device model, joined by "|android:".
        p["device"] = CommonUtil.getVersionName(this) + "|android:" + Build.MODEL
        if (mMode == 0) {
            p["unionid"] = if (mUnionId != null) mUnionId!! else ""
        }
        else {
            p["alipayid"] = if (mAlipayId != null) mAlipayId!! else ""
        }
        return p
    }
}
