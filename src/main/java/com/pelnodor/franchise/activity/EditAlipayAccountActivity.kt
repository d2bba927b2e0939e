/*
 * Lets the user edit a saved Alipay name and account, prefilled from the launching intent's
 * "account", "name" and "id" extras. Tapping save reads both fields, rejects empty ones, and posts
 * them with the login id and record id through OkHttpUtils. The HTTP callbacks do not touch the UI
 * themselves. They send what 1 or what 2 messages to MyHandler, which runs on the thread that
 * built it in onCreate and calls editSuccess or showErrorStr. mIsSaving covers the whole request,
 * so repeated taps start only one request at a time.
 */
package com.pelnodor.franchise.activity

import android.app.Activity
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.TextUtils
import android.view.View
import com.google.gson.reflect.TypeToken
import com.pelnodor.franchise.R
import com.pelnodor.franchise.base.SuperBaseActivity
import com.pelnodor.franchise.bean.Result
import com.pelnodor.franchise.utils.JsonParser
import com.pelnodor.franchise.utils.LogUtils
import com.pelnodor.franchise.utils.OkHttpUtils
import kotlinx.android.synthetic.main.activity_edit_alipay_account.*
import java.lang.ref.WeakReference
import java.util.HashMap

class EditAlipayAccountActivity : SuperBaseActivity() {

    private val TAG = "EditAlipayAccountActivity"

    private var mOkHttpUtils: OkHttpUtils? = null
    /**
     * Set when a request starts and cleared in both callbacks. While it is true, save() returns at
     * once.
     */
    private var mIsSaving: Boolean = false
    private var mHandler: MyHandler? = null

    /**
     * Hold the intent values at first, then the field text from the last save tap. getParams_2
     * reads them.
     */
    private var mAccountStr: String? = null
    private var mNameStr: String? = null
    /**
     * Record id from the intent. The user cannot edit it, and it is sent back unchanged as "id".
     */
    private var mId: String? = null

    // what == 1: save succeeded; what == 2: obj holds the error text to show
    private class MyHandler(activity: EditAlipayAccountActivity) : Handler() {

        /**
         * Weak so that a pending message does not keep a finished activity alive. Once the
         * activity is collected, handleMessage drops the message.
         */
        internal var mActivity: WeakReference<EditAlipayAccountActivity>? = WeakReference(activity)

        override fun handleMessage(msg: Message) {
            if (mActivity?.get() == null) {
                return
            }

            when (msg.what) {
                1 -> mActivity?.get()?.editSuccess()
                // The cast expects obj to hold the error text. save() puts either a string
                // resource or the result's errorMessage there.
                2 -> mActivity?.get()?.showErrorStr(msg.obj as String)
            }
        }
    }

    private fun editSuccess() {
        showToast("修改成功")
        // RESULT_OK is set only on this success path. Leaving the screen any other way returns the
        // default cancelled result.
        setResult(Activity.RESULT_OK)
        finish()
    }

    private fun showErrorStr(errorStr: String) {
        showToast(errorStr)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_edit_alipay_account)

        mOkHttpUtils = OkHttpUtils()
        // Built here on the main thread, so its messages are handled on the main looper, whatever
        // thread the HTTP callbacks use.
        mHandler = MyHandler(this)
        mAccountStr = intent.getStringExtra("account")
        mNameStr = intent.getStringExtra("name")
        mId = intent.getStringExtra("id")

        // initView needs the extras read above. initEvent then wires the save button.
        initView()
        initEvent()
    }

    private fun initView() {
        mAccountEtv.setText(mAccountStr)
        mNameEtv.setText(mNameStr)
    }

    private fun initEvent() {
        mSaveTv.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // The typed text overwrites the intent values before the checks, so getParams_2
                // sends what is on screen.
                mAccountStr = mAccountEtv.text.toString()
                mNameStr = mNameEtv.text.toString()

                // Name is checked before account, so if both are empty only the name toast shows.
                if (TextUtils.isEmpty(mNameStr)) {
                    showToast("姓名不能为空")
                    return
                }

                if (TextUtils.isEmpty(mAccountStr)) {
                    showToast("支付宝账号不能为空")
                    return
                }

                save()
            }
        })
    }

    private fun save() {
        if (mIsSaving) {
            return
        }

        mIsSaving = true
        // The flag is cleared in both callbacks, so a network failure or bad response lets the
        // user tap again.
        mOkHttpUtils?.OkHttpPost(getParams_2(), "https://shop.example/index.php/Api/FranchiseWithdraw/edit_alipay_account", object : OkHttpUtils.ResponseCallback {
            override fun onFail(errorStr: String?) {
                LogUtils.d(TAG, "save:" + errorStr)
                mIsSaving = false
                val errorMsg = mHandler?.obtainMessage()
                errorMsg?.what = 2
                errorMsg?.obj = resources.getString(R.string.unknown_error)
                mHandler?.sendMessage(errorMsg)
            }

            override fun onResponse(responseStr: String?) {
                LogUtils.d(TAG, "save:" + responseStr)
                mIsSaving = false
                // The type token asks for a single Result<String>. A null result falls to the else
                // branch and shows the generic unknown-error text.
                val result = JsonParser.jsonToList<Result<String>>(responseStr, object : TypeToken<Result<String>>() {}.type)
                if (result != null) {
                    // errorCode 0 counts as success. Any other code shows the server's
                    // errorMessage.
                    if (result.errorCode == 0) {
                        mHandler?.sendEmptyMessage(1)
                    } else {
                        val errorMsg = mHandler?.obtainMessage()
                        errorMsg?.what = 2
                        errorMsg?.obj = result.errorMessage
                        mHandler?.sendMessage(errorMsg)
                    }
                } else {
                    val errorMsg = mHandler?.obtainMessage()
                    errorMsg?.what = 2
                    errorMsg?.obj = resources.getString(R.string.unknown_error)
                    mHandler?.sendMessage(errorMsg)
                }
            }
        })
    }

    fun getParams_2(): Map<String, String> {
        val map = HashMap<String, String>()
        // The login id comes from the application object. Null strings are sent as empty values
        // rather than left out of the map.
        map.put("user_id", mApplication.getLoginInfo().id)
        map.put("name", mNameStr ?: "")
        map.put("account", mAccountStr ?: "")
        map.put("id", mId ?: "")
        return map
    }
}
