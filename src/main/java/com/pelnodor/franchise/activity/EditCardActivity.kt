/*
 * Lets the user edit a saved bank card entry with account, name, account name and mobile fields,
 * prefilled from the intent extras of the same keys plus "id". Save copies all four fields back
 * into the member strings and requires name and account to be non-empty. It then posts them with
 * the login id and record id through OkHttpUtils. Callbacks report through MyHandler messages:
 * what 1 for success and what 2 carrying error text. The toast, setResult and finish therefore run
 * on the handler's thread. mIsSaving blocks a second request until a callback clears it.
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
import kotlinx.android.synthetic.main.activity_edit_card.*
import java.lang.ref.WeakReference
import java.util.HashMap

class EditCardActivity : SuperBaseActivity() {

    private val TAG = "EditCardActivity"

    private var mOkHttpUtils: OkHttpUtils? = null
    /**
     * True from the start of a request until either callback runs. save() ignores taps during that
     * time.
     */
    private var mIsSaving: Boolean = false
    private var mHandler: MyHandler? = null

    /**
     * Start as the intent extras and are replaced by the field text on each save tap. getParams_2
     * builds the request from them.
     */
    private var mAccountStr: String? = null
    private var mNameStr: String? = null
    private var mAccountNameStr: String? = null
    private var mMobileStr: String? = null
    /**
     * Identifies the entry being edited. It comes only from the intent and is posted back
     * unchanged.
     */
    private var mId: String? = null

    // what == 1: save succeeded; what == 2: obj holds the error text to show
    private class MyHandler(activity: EditCardActivity) : Handler() {

        /**
         * A weak reference, so a queued message cannot keep a destroyed activity in memory. If the
         * activity is gone, the message is ignored.
         */
        internal var mActivity: WeakReference<EditCardActivity>? = WeakReference(activity)

        override fun handleMessage(msg: Message) {
            if (mActivity?.get() == null) {
                return
            }

            when (msg.what) {
                1 -> mActivity?.get()?.editSuccess()
                // Every what 2 sender below puts the error text into obj, which this cast relies
                // on.
                2 -> mActivity?.get()?.showErrorStr(msg.obj as String)
            }
        }
    }

    private fun editSuccess() {
        showToast("修改成功")
        // Only this path sets RESULT_OK before finishing. Other exits leave the default cancelled
        // result.
        setResult(Activity.RESULT_OK)
        finish()
    }

    private fun showErrorStr(errorStr: String) {
        showToast(errorStr)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_edit_card)

        mOkHttpUtils = OkHttpUtils()
        // Created on the main thread, so its handleMessage calls run there even when the HTTP
        // callback arrives on another thread.
        mHandler = MyHandler(this)
        mAccountStr = intent.getStringExtra("account")
        mNameStr = intent.getStringExtra("name")
        mAccountNameStr = intent.getStringExtra("account_name")
        mMobileStr = intent.getStringExtra("mobile")
        mId = intent.getStringExtra("id")

        // Must follow the extras being read, since initView copies them into the four fields.
        initView()
        initEvent()
    }

    private fun initView() {
        mAccountEtv.setText(mAccountStr)
        mNameEtv.setText(mNameStr)
        mAccountNameEtv.setText(mAccountNameStr)
        mPhoneEtv.setText(mMobileStr)
    }

    private fun initEvent() {
        mSaveTv.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // All four fields are read before validation, so the request always carries the
                // current screen values.
                mAccountStr = mAccountEtv.text.toString()
                mNameStr = mNameEtv.text.toString()
                mAccountNameStr = mAccountNameEtv.text.toString()
                mMobileStr = mPhoneEtv.text.toString()

                // Only name and account are required. Account name and mobile may be empty and are
                // then sent as empty strings.
                if (TextUtils.isEmpty(mNameStr)) {
                    showToast("姓名不能为空")
                    return
                }

                if (TextUtils.isEmpty(mAccountStr)) {
                    showToast("银行卡账号不能为空")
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
        // Both callbacks clear mIsSaving before posting a message, so a failed save can be
        // retried.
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
                // Parsed as one Result<String>. A null result is reported with the generic
                // unknown-error string.
                val result = JsonParser.jsonToList<Result<String>>(responseStr, object : TypeToken<Result<String>>() {}.type)
                if (result != null) {
                    // errorCode 0 means success and closes the screen. Any other code shows the
                    // server's errorMessage and keeps the screen open.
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
        // The login id is taken from the application at send time. Each null member becomes an
        // empty string, so all six keys are always present.
        map.put("user_id", mApplication.getLoginInfo().id)
        map.put("name", mNameStr ?: "")
        map.put("account", mAccountStr ?: "")
        map.put("account_name", mAccountNameStr ?: "")
        map.put("mobile", mMobileStr ?: "")
        map.put("id", mId ?: "")
        return map
    }
}
