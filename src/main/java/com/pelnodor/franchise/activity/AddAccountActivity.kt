/*
 * Collects a name and an account from two text fields, checks that both are filled, and posts them
 * with the logged-in user's id as a form request. The response callbacks never touch the UI
 * directly. Instead they turn each outcome into a message for MyHandler, which runs addSuccess for
 * code 1 or shows the text it carries for code 2. mIsSaving blocks a second request until the
 * first one answers or fails, and the handler holds the activity only weakly.
 */
package com.pelnodor.franchise.activity

import android.app.Activity
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.TextUtils
import android.widget.LinearLayout
import com.google.gson.reflect.TypeToken
import com.pelnodor.franchise.R
import com.pelnodor.franchise.base.SuperBaseActivity
import com.pelnodor.franchise.bean.Result
import com.pelnodor.franchise.utils.JsonParser
import com.pelnodor.franchise.utils.LogUtils
import com.pelnodor.franchise.utils.OkHttpUtils
import com.pelnodor.franchise.utils.StatusBarUtils
import kotlinx.android.synthetic.main.activity_add_account.*
import java.lang.ref.WeakReference

class AddAccountActivity : SuperBaseActivity() {

    private val TAG = "AddAccountActivity"
    private var mAccountStr:String? = null
    private var mNameStr:String? = null
    /**
     * True from the moment a request is sent until either callback clears it; save returns early
     * while it is set.
     */
    private var mIsSaving:Boolean = false;
    private var mHandler: MyHandler? = null
    private var mOkHttpUtils: OkHttpUtils? = null;

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_account)
        mOkHttpUtils = OkHttpUtils()
        // Created in onCreate, so the no-argument Handler binds to this thread's looper and
        // handleMessage runs on that thread.
        mHandler = MyHandler(this)
        var statusBarHeight = StatusBarUtils.getStatusBarHeight(this)
        // Sizes the spacer view to the status bar height so the content starts below the status
        // bar.
        var layoutParams = mStatusView.layoutParams as LinearLayout.LayoutParams
        layoutParams.height = statusBarHeight
        initEvent()
    }

    private fun initEvent() {
        mSaveTv.setOnClickListener {
            mAccountStr = mAccountEtv.text.toString()
            mNameStr = mNameEtv.text.toString()
            // The name is checked first, so when both fields are empty only the name prompt
            // appears.
            if(TextUtils.isEmpty(mNameStr))
                showToast("请输入姓名")
            else if(TextUtils.isEmpty(mAccountStr))
                showToast("请输入支付宝账号")
            else
                save()
        }
    }

    private fun save() {
        if(mIsSaving)
            return
        mIsSaving = true
        mOkHttpUtils?.OkHttpPost(getParams_2(),"https://mall.shop.example/index.php/Api/FranchiseWithdraw/add_alipay_acccount",object:OkHttpUtils.ResponseCallback{
            override fun onResponse(responseStr: String?) {
                LogUtils.d(TAG,"save:"+responseStr)
                // Both callbacks clear the flag before reporting, so the user can tap save again
                // after an error.
                mIsSaving = false
                var result: Result<String>? = JsonParser.jsonToList(responseStr,
                        object : TypeToken<Result<String>>() {}.type)
                // A null parse result and a nonzero errorCode both end as message 2; only
                // errorCode 0 counts as success.
                if(result != null) {
                    if(result!!.errorCode == 0)
                        mHandler?.sendEmptyMessage(1)
                    else {
                        var message = mHandler?.obtainMessage()
                        message?.what = 2
                        message?.obj = result!!.errorMessage
                        mHandler?.sendMessage(message)
                    }
                } else {
                    var message = mHandler?.obtainMessage()
                    message?.what = 2
                    message?.obj = resources.getString(R.string.unknown_error)
                    mHandler?.sendMessage(message)
                }
            }

            override fun onFail(errorStr: String?) {
                LogUtils.d(TAG,"save:"+errorStr)
                mIsSaving = false
                var message = mHandler?.obtainMessage()
                message?.what = 2
                message?.obj = resources.getString(R.string.unknown_error)
                mHandler?.sendMessage(message)
            }
        })
    }

    private fun getParams_2(): Map<String,String> {
        var map = HashMap<String,String>()
        map.put("user_id",mApplication.loginInfo.id)
        // Falls back to an empty string, although the click listener only calls save after both
        // fields pass the emptiness check.
        map.put("name",mNameStr?:"")
        map.put("account",mAccountStr?:"")
        return map
    }

    private fun addSuccess() {
        showToast("添加成功")
        // RESULT_OK tells the caller that an account was added before this screen closes.
        setResult(Activity.RESULT_OK)
        finish()
    }

    private fun showErrorStr(errorStr: String) {
        showToast(errorStr)
    }

    private class MyHandler(activity:AddAccountActivity):Handler() {
        /**
         * The weak reference lets the activity be collected while a message is pending;
         * handleMessage then drops that message.
         */
        internal var mActivity: WeakReference<AddAccountActivity>? = WeakReference(activity)

        override fun handleMessage(msg: Message) {
            if(mActivity == null || mActivity!!.get() == null)
                return
            when(msg.what) {
                1->mActivity?.get()?.addSuccess()
                // The sender puts either the server's errorMessage or the unknown-error string in
                // obj, and this cast expects a String.
                2->mActivity?.get()?.showErrorStr(msg.obj as String)
            }
        }
    }
}
