/*
 * Lets the logged-in user change their nickname. onCreate pre-fills the edit field from the
 * application's login info, and a confirm tap validates the text before setNickname posts uid and
 * nickname to the server. The HTTP callbacks post messages to MyHandler: what 1 runs setSuccess
 * and what 2 shows the error text. mNicknameStr is shared state, holding the text last read from
 * the field; getParamsMap and setSuccess both read it, so it must be set before setNickname runs.
 * mIsDoing stops a second request from starting while one is in flight.
 */
package com.pelnodor.franchise.activity

import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.TextUtils
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.google.gson.reflect.TypeToken
import com.pelnodor.franchise.R
import com.pelnodor.franchise.base.SuperBaseActivity
import com.pelnodor.franchise.bean.InfoEditMessage
import com.pelnodor.franchise.bean.Result
import com.pelnodor.franchise.utils.JsonParser
import com.pelnodor.franchise.utils.LogUtils
import com.pelnodor.franchise.utils.OkHttpUtils
import org.greenrobot.eventbus.EventBus
import java.lang.ref.WeakReference
import java.util.HashMap

class EditNicknameActivity : SuperBaseActivity() {

    private val TAG = EditNicknameActivity::class.java.simpleName
    private var mOkHttpUtils : OkHttpUtils ?= null
    private var mHandler : MyHandler ?= null
    private var mNicknameStr : String ?= null
    /**
     * Set true when a request starts. It goes back to false on network failure, on a non-zero
     * errorCode or on an unparseable body. It stays true after success, since the screen then
     * finishes.
     */
    private var mIsDoing = false

    // what 1: nickname saved; what 2: obj holds the error text to show
    private class MyHandler(activity: EditNicknameActivity) : Handler() {

        /**
         * Held weakly so a queued message does not keep a finished activity alive; handleMessage
         * drops messages once the reference is cleared.
         */
        internal var mActivity: WeakReference<EditNicknameActivity>? = null

        init {
            mActivity = WeakReference(activity)
        }

        override fun handleMessage(msg: Message) {
            if (null != mActivity?.get()) {
                when(msg.what){
                    1 -> mActivity?.get()?.setSuccess()
                    2 -> mActivity?.get()?.showToast(msg.obj as String)
                }
            }
        }
    }

    /**
     * Runs on the handler's thread after errorCode 0. It copies the sent nickname into the cached
     * login info so later reads see it, broadcasts InfoEditMessage over EventBus, then closes the
     * screen.
     */
    private fun setSuccess() {
        showToast("修改成功")
        mApplication.getLoginInfo().nickname = mNicknameStr
        EventBus.getDefault().post(InfoEditMessage())
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_nickname)

        calculateViewHeight(findViewById(R.id.mStatusView) as View)

        mOkHttpUtils = OkHttpUtils()
        mHandler = MyHandler(this)

        // Pre-fills from the cached login info with the cursor at the end; a null nickname leaves
        // the field empty.
        mNicknameStr = mApplication.getLoginInfo().nickname
        if(mNicknameStr != null){
            (findViewById(R.id.mNicknameEtv) as EditText).setText(mNicknameStr)
            (findViewById(R.id.mNicknameEtv) as EditText).setSelection(mNicknameStr!!.length)
        }
        initEvent()
    }

    private fun initEvent() {
        (findViewById(R.id.mConfirmTv) as TextView).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                if(mIsDoing){
                    return
                }
                // The field text overwrites mNicknameStr here, so the request body and setSuccess
                // both use exactly what was typed when confirm was tapped.
                mNicknameStr = (findViewById(R.id.mNicknameEtv) as EditText).text.toString()
                if(TextUtils.isEmpty(mNicknameStr)){
                    showToast("请输入昵称")
                }else{
                    // Compared against the cached login value: with cached "Amy" and typed "Amy"
                    // no request is sent, while an empty field is caught one step earlier.
                    if(mApplication.getLoginInfo().nickname == mNicknameStr){
                        showToast("您未修改昵称")
                    }else{
                        setNickname()
                    }
                }
            }
        })
    }

    private fun setNickname() {
        // A second guard besides onClick's, so no other caller can start a parallel request
        // either.
        if(mIsDoing){
            return
        }
        mIsDoing = true
        mOkHttpUtils?.OkHttpPost(getParamsMap(), "https://mall.shop.example/index.php/Api/User/set_nickname", object : OkHttpUtils.ResponseCallback{
            override fun onFail(errorStr: String?) {
                LogUtils.d(TAG, "setnickname:$errorStr")
                // A network failure frees confirm for a retry and shows the generic unknown-error
                // string rather than errorStr.
                mIsDoing = false
                val message = mHandler?.obtainMessage()
                if (message != null) {
                    message.what = 2
                    message.obj = resources.getString(R.string.unknown_error)
                    mHandler?.sendMessage(message)
                }
            }

            override fun onResponse(responseStr: String?) {
                LogUtils.d(TAG, "setnickname:$responseStr")
                val type = object : TypeToken<Result<String>>() {

                }.type
                val result = JsonParser.jsonToList(responseStr, type) as Result<String>?
                mIsDoing = result?.errorCode == 0
                if (result != null) {
                    if (result.errorCode == 0) {
                        mHandler?.sendEmptyMessage(1)
                    } else {
                        val message = mHandler?.obtainMessage()
                        if (message != null) {
                            message.what = 2
                            // The server's own error text is shown to the user unchanged.
                            message.obj = result.errorMessage
                            mHandler?.sendMessage(message)
                        }
                    }
                } else {
                    val message = mHandler?.obtainMessage()
                    if (message != null) {
                        message.what = 2
                        message.obj = resources.getString(R.string.unknown_error)
                        mHandler?.sendMessage(message)
                    }
                }
            }
        })
    }

    /**
     * Builds the POST body; a missing user id or nickname is sent as an empty string rather than
     * left out.
     */
    private fun getParamsMap(): Map<String, String>? {
        val paramsMap = HashMap<String, String>()
        paramsMap.put("uid", mApplication?.getLoginInfo()?.id ?: "")
        paramsMap.put("nickname", mNicknameStr ?: "")
        return paramsMap
    }

}
