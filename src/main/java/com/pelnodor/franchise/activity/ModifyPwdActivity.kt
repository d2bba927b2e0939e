/*
 * Lets a logged-in user change their password from three text fields, and sends the change to the
 * server. Text watchers restyle the confirm button as the fields fill. Tapping it runs local
 * checks, then posts the user id and hashed old and new passwords through OkHttpUtils. The
 * response callbacks pass their outcome to MyHandler as a message, and MyHandler shows a toast and
 * finishes the activity on success. mFlag blocks a second request until the first one answers.
 */
package com.pelnodor.franchise.activity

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

/**
 * 修改密码
 */
class ModifyPwdActivity : SuperBaseActivity() {
    /**
     * Set just before a request is sent and cleared in both onFail and onResponse; while it is
     * true, modifyPwd returns at once, so repeated taps send only one request.
     */
    private var mFlag = false
    /**
     * Created in onCreate; carries the result messages and also schedules the delayed finish after
     * success.
     */
    private var mHandler: MyHandler? = null
    private val TAG  = "ModifyPwdActivity"
    private var mOkHttpUtils: OkHttpUtils? = null

    /**
     * Reached through message what=1; finish() is delayed by 1000 ms so the toast is seen before
     * the screen closes.
     */
    private fun modifySuccess() {
        showToast("修改成功")
        mHandler?.postDelayed({
            finish()
        }, 1000)
    }

    /**
     * Reached through message what=2; errorStr is either the server's errorMessage or the
     * unknown_error string resource.
     */
    private fun modifyFail(errorStr: String) {
        showToast(errorStr)
    }

    /**
     * Holds the activity only through a WeakReference, so a pending message does not keep a closed
     * activity alive; messages are dropped once it is collected. The no-argument Handler binds to
     * the looper of the thread that creates it, here the onCreate thread.
     */
    private class MyHandler(activity: ModifyPwdActivity) : Handler() {
        internal var mActivity: WeakReference<ModifyPwdActivity>? = null

        init {
            mActivity = WeakReference(activity)
        }

        override fun handleMessage(msg: Message) {
            if (mActivity == null) {
                return
            }
            if (mActivity!!.get() == null) {
                return
            }
            // Only codes 1 and 2 are handled, and code 2 expects a String in obj; any other code
            // is ignored.
            when (msg.what) {
                1 -> mActivity?.get()?.modifySuccess()
                2 -> mActivity?.get()?.modifyFail(msg.obj as String)
            }
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_modify_pwd)
        calculateViewHeight(findViewById(R.id.mStatusView))
        // Both helpers must exist before initEvent wires the button, because modifyPwd reaches
        // them through safe calls and would silently skip the request if they were null.
        mOkHttpUtils = OkHttpUtils()
        mHandler = MyHandler(this)
        initEvent()
    }

    private fun initEvent() {
        findViewById<RelativeLayout>(R.id.mCloseView).setOnClickListener {
            finish()
        }
        // All three watchers call checkState after every edit, so the button style always reflects
        // the current state of all fields.
        findViewById<EditText>(R.id.mOriginPasswordEtv).addTextChangedListener(object: TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                checkState()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        })
        findViewById<EditText>(R.id.mNewPasswordEtv).addTextChangedListener(object: TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                checkState()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        })
        findViewById<EditText>(R.id.mConfirmPasswordEtv).addTextChangedListener(object: TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                checkState()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        })
        // The button stays clickable whatever its background, so modifyPwd repeats the checks on
        // its own.
        findViewById<TextView>(R.id.mConfirmTv).setOnClickListener {
            modifyPwd()
        }
    }

    /**
     * Changes only the background drawable; it never enables or disables the button.
     */
    private fun checkState() {
        val originPasswordEtv = findViewById<EditText>(R.id.mOriginPasswordEtv)
        val originPwd = originPasswordEtv.text.toString()
        val newPasswordEtv = findViewById<EditText>(R.id.mNewPasswordEtv)
        val newPwd = newPasswordEtv.text.toString()
        val confirmPasswordEtv = findViewById<EditText>(R.id.mConfirmPasswordEtv)
        val confirmPwd = confirmPasswordEtv.text.toString()
        // For example, with the old and new fields filled and the confirm field empty, the button
        // gets the unclickable style.
        if (TextUtils.isEmpty(originPwd) || TextUtils.isEmpty(newPwd) || TextUtils.isEmpty(confirmPwd)) {
            findViewById<TextView>(R.id.mConfirmTv).setBackgroundResource(R.drawable.bg_login_unclickable)
        } else {
            findViewById<TextView>(R.id.mConfirmTv).setBackgroundResource(R.drawable.bg_login_clickable)
        }
    }

    private fun modifyPwd() {
        if (mFlag) {
            return
        }
        val originPasswordEtv = findViewById<EditText>(R.id.mOriginPasswordEtv)
        val originPwd = originPasswordEtv.text.toString()
        val newPasswordEtv = findViewById<EditText>(R.id.mNewPasswordEtv)
        val newPwd = newPasswordEtv.text.toString()
        val confirmPasswordEtv = findViewById<EditText>(R.id.mConfirmPasswordEtv)
        val confirmPwd = confirmPasswordEtv.text.toString()
        // The checks run in order, and the first one that fails shows its toast and returns before
        // mFlag is set.
        if (TextUtils.isEmpty(originPwd)) {
            showToast("原密码不能为空")
            return
        }
        if (TextUtils.isEmpty(newPwd)) {
            showToast("新密码不能为空")
            return
        }
        // The bounds are inclusive and apply only to the new password: 5 characters is rejected, 6
        // and 20 are accepted. The old password gets no length check.
        if (newPwd.length < 6 || newPwd.length > 20) {
            showToast("密码长度为6到20位")
            return
        }
        // The confirmation must match exactly; it is checked here and never sent to the server.
        if (TextUtils.isEmpty(confirmPwd) || confirmPwd != newPwd) {
            showToast("两次密码不一致")
            return
        }
        mFlag = true
        mOkHttpUtils?.OkHttpPost(getParams(originPwd, newPwd), "https://api.store.example/index.php/Api/User/change_password", object: OkHttpUtils.ResponseCallback {
            // The error text is only logged; the user sees the generic unknown_error string.
            override fun onFail(errorStr: String?) {
                LogUtils.d(TAG, "modify:" + errorStr)
                mFlag = false
                val handlerMsg = mHandler?.obtainMessage()
                handlerMsg?.what = 2
                handlerMsg?.obj = resources.getString(R.string.unknown_error)
                mHandler?.sendMessage(handlerMsg)
            }

            override fun onResponse(responseStr: String?) {
                LogUtils.d(TAG, "modify:" + responseStr)
                mFlag = false
                // The TypeToken keeps the generic Result<String> type, which erasure would
                // otherwise lose, so the parser can build it.
                var type = object : TypeToken<Result<String>>() {}.type
                val result = JsonParser.jsonToList<Result<String>>(responseStr, type)
                // errorCode 0 means success and 1 means a rejection that carries its own message.
                // Any other code, or a null parse result, falls back to unknown_error.
                if (result != null && result.errorCode == 0) {
                    mHandler?.sendEmptyMessage(1)
                } else if (result != null && result.errorCode == 1) {
                    val handlerMsg = mHandler?.obtainMessage()
                    handlerMsg?.what = 2
                    handlerMsg?.obj = result.errorMessage
                    mHandler?.sendMessage(handlerMsg)
                } else {
                    val handlerMsg = mHandler?.obtainMessage()
                    handlerMsg?.what = 2
                    handlerMsg?.obj = resources.getString(R.string.unknown_error)
                    mHandler?.sendMessage(handlerMsg)
                }
            }
        })
    }

    /**
     * Both passwords pass through EncryptUtil.md5 before they go into the map, so only their
     * hashes and the uid taken from the stored login info are posted.
     */
    fun getParams(originPwd: String, newPwd: String): Map<String, String> {
        val map = HashMap<String, String>()
        map["uid"] = mApplication.loginInfo.id
        map["password_old"] = EncryptUtil.md5(originPwd)
        map["password_new"] = EncryptUtil.md5(newPwd)
        return map
    }
}
