/*
 * Collects a name and account number, checks that neither is empty, then posts them to the server
 * through OkHttpUtils together with two more form fields. The click listener stores the two
 * strings in fields, and getParams_2 reads them from there, so it must run after that assignment.
 * The response callback parses a Result and posts to MyHandler: message 1 for success, or message
 * 2 with an error string. The handler then calls addSuccess or showErrorStr on the activity.
 * mIsSaving blocks a second post until one of the callbacks clears it.
 */
package com.pelnodor.franchise.activity

import android.app.Activity
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.TextUtils
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

import com.google.gson.reflect.TypeToken
import com.pelnodor.franchise.R
import com.pelnodor.franchise.base.SuperBaseActivity
import com.pelnodor.franchise.bean.Result
import com.pelnodor.franchise.utils.JsonParser
import com.pelnodor.franchise.utils.LogUtils
import com.pelnodor.franchise.utils.OkHttpUtils
import com.pelnodor.franchise.utils.StatusBarUtils

import java.lang.ref.WeakReference
import java.util.HashMap

/**
 * 添加银行卡
 */
class AddCardActivity : SuperBaseActivity() {

    private val TAG = "AddCardActivity"
    private var mHandler: MyHandler? = null

    private var mNameStr: String? = null
    private var mAccountStr: String? = null
    /**
     * Set in save and cleared in both callbacks, so taps made while a request is in flight are
     * ignored.
     */
    private var mIsSaving: Boolean = false//防止重复提交
    private var mOkHttpUtils: OkHttpUtils? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_card)

        mOkHttpUtils = OkHttpUtils()
        // Created before any click can reach save, so the callbacks always have a handler to post
        // to.
        mHandler = MyHandler(this)

        val statusBarHeight = StatusBarUtils.getStatusBarHeight(this)
        // Sizes the placeholder view to the status bar height by changing its existing layout
        // params in place, before the first layout pass.
        val layoutParams = findViewById<View>(R.id.mStatusView).layoutParams as LinearLayout.LayoutParams
        layoutParams.height = statusBarHeight

        initEvent()
    }

    private fun initEvent() {
        findViewById<TextView>(R.id.mSaveTv)
                .setOnClickListener {
                    //保存
                    mNameStr = findViewById<EditText>(R.id.mNameEtv).text.toString()
                    mAccountStr = findViewById<EditText>(R.id.mAccountEtv).text.toString()

                    // TextUtils.isEmpty is true only for null or "", so input made only of spaces
                    // passes this check.
                    if (TextUtils.isEmpty(mNameStr)) {
                        showToast("请输入姓名")
                    } else if (TextUtils.isEmpty(mAccountStr)) {
                        showToast("请输入银行卡号")
                    } else {
                        save()
                    }
                }
    }

    private fun save() {
        if (mIsSaving) { // 正在提交
            return
        }
        mIsSaving = true

        mOkHttpUtils?.OkHttpPost(getParams_2(), "https://mall.example/index.php/Api/FranchiseWithdraw/add_alipay_acccount", object : OkHttpUtils.ResponseCallback {

            override fun onFail(errorStr: String?) {
                LogUtils.d(TAG, "save:" + errorStr)
                // Cleared before reporting the failure, so the user can tap save again to retry.
                mIsSaving = false
                val message = mHandler?.obtainMessage()
                message?.what = 2
                message?.obj = resources.getString(R.string.unknown_error)
                mHandler?.sendMessage(message)
            }

            override fun onResponse(responseStr: String?) {
                LogUtils.d(TAG, "save:" + responseStr)
                mIsSaving = false
                // Parses one Result<String> object; if this returns null, the code falls through
                // to the unknown-error branch below.
                val data = JsonParser.jsonToList<Result<String>>(responseStr, object : TypeToken<Result<String>>() {}.type)
                if (data != null) {
                    // Error code 0 means success; any other code shows the server's own
                    // errorMessage.
                    if (data.errorCode == 0) {
                        mHandler?.sendEmptyMessage(1)
                    } else {
                        val message = mHandler?.obtainMessage()
                        message?.what = 2
                        message?.obj = data.errorMessage
                        mHandler?.sendMessage(message)
                    }
                } else {
                    val message = mHandler?.obtainMessage()
                    message?.what = 2
                    message?.obj = resources.getString(R.string.unknown_error)
                    mHandler?.sendMessage(message)
                }
            }
        })
    }

    /**
     * account_name and mobile come straight from the views without any check, and type is always
     * "1".
     */
    private fun getParams_2(): Map<String, String> {
        val params = HashMap<String, String>()
        params["user_id"] = mApplication.getLoginInfo().id
        // The ?: "" fallback only applies if this runs before the click listener has set the
        // fields.
        params["name"] = mNameStr ?: ""
        params["account"] = mAccountStr ?: ""
        params["account_name"] = findViewById<EditText>(R.id.mAccountNameEtv).text.toString()
        params["mobile"] = findViewById<EditText>(R.id.mPhoneEtv).text.toString()
        params["type"] = "1"
        return params
    }

    /**
     * 添加新的银行卡成功
     */
    private fun addSuccess() {
        showToast("添加成功")
        // Tells the screen that started this one that a card was added.
        setResult(Activity.RESULT_OK)
        finish()
    }

    /**
     * 错误提示
     */
    private fun showErrorStr(errorStr: String) {
        showToast(errorStr)
    }

    /**
     * Handler() with no Looper binds to the thread that creates it, here the main thread in
     * onCreate. As a result, addSuccess and showErrorStr run on that thread whichever thread
     * delivered the callback.
     */
    private class MyHandler constructor(activity: AddCardActivity) : Handler() {

        /**
         * The weak reference lets the activity be collected while messages are still pending; if
         * it is gone, handleMessage drops the message.
         */
        internal var mActivity: WeakReference<AddCardActivity>? = WeakReference(activity)

        override fun handleMessage(msg: Message) {
            if (mActivity != null && mActivity?.get() != null) {
                when (msg.what) {
                    1 -> {
                        mActivity?.get()?.addSuccess()
                    }
                    2 -> {
                        mActivity?.get()?.showErrorStr(msg.obj as String)
                    }
                }
            }
        }
    }
}
