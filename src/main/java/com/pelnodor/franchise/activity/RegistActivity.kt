/*
 * Runs a registration screen where the user enters a mobile number, requests an SMS code, sets a
 * password and accepts the agreements before submitting. Text watchers keep the code button and
 * the submit button's look in step with the input, and regist() re-checks every rule before
 * posting. Each network callback reports back only by sending a message to MyHandler, which calls
 * the matching private method on the activity if it still exists. After a code is sent, a
 * background thread sends one tick per second so maskCount() can run the button's countdown and
 * then re-enable it.
 */
package com.pelnodor.franchise.activity

import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Message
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

import com.google.gson.reflect.TypeToken
import com.pelnodor.franchise.R
import com.pelnodor.franchise.base.SuperBaseActivity
import com.pelnodor.franchise.bean.Result
import com.pelnodor.franchise.utils.CommonUtil
import com.pelnodor.franchise.utils.EncryptUtil
import com.pelnodor.franchise.utils.JsonParser
import com.pelnodor.franchise.utils.LogUtils
import com.pelnodor.franchise.utils.OkHttpUtils
import kotlinx.android.synthetic.main.activity_regist.*

import java.lang.ref.WeakReference

class RegistActivity : SuperBaseActivity() {
    /**
     * Message codes used in msg.what between the request callbacks, the countdown thread and
     * MyHandler.
     */
    companion object {
        private const val COUNT_DOWN = 1 //定时器
        private const val GET_MASK_SUCCESS = 2 //获取验证码成功
        private const val GET_MASK_ERROR = 3 //获取验证码失败
        private const val REGIST_SUCCESS = 4 //注册成功
        private const val REGIST_ERROR = 5 //注册失败
    }

    val TAG = "RegistActivity"

    /**
     * Set when a register request is posted and cleared in both callbacks, so repeated taps while
     * it is in flight are ignored.
     */
    private var mIsRegisting = false
    /**
     * Starts false, so regist() refuses to submit until the agreement row has been tapped once.
     */
    private var mIsProtocalSelected = false
    /**
     * True while the countdown is above zero; the phone watcher reads it so typing cannot
     * re-enable the code button mid-countdown.
     */
    private var mIsCounting = false
    /**
     * The inputs are copied here by regist() and getMask() because getParams_2() and
     * getMaskParams() build the request bodies from these fields, not from the views.
     */
    private var mMobileStr: String? = null
    private var mMaskStr: String? = null
    private var mPasswordStr: String? = null

    private var mOkHttpUtils: OkHttpUtils? = null
    var mHandler: MyHandler? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_regist)

        calculateViewHeight(findViewById(R.id.mStatusView))

        // The handler must exist before any request can be started, because every callback and the
        // countdown thread report through it.
        mOkHttpUtils = OkHttpUtils()
        mHandler = MyHandler(this)

        initView()
        initEvent()
    }

    private fun initView() {
        val protocalStr = "同意《用户许可协议》《隐私政策》"
        val protocalSpanStr = SpannableString(protocalStr)
        // The text is 16 characters long: two characters before the first title, then 《用户许可协议》 at
        // 2 to 10 and 《隐私政策》 at 10 to 16. The colour span therefore covers both titles but not the
        // leading two characters.
        protocalSpanStr.setSpan(ForegroundColorSpan(Color.parseColor("#B21E1B")), 2, protocalStr.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)

        val userLicenseSpan = object : ClickableSpan() {
            override fun onClick(widget: View?) {
                CommonUtil.navigateToWebView(this@RegistActivity, "https://mall.teahouse.example/wap/index/protocol.html?code=user_license", true)
            }

            override fun updateDrawState(ds: TextPaint?) {
                ds?.isUnderlineText = false
            }
        }
        val userPrivacySpan = object : ClickableSpan() {
            override fun onClick(widget: View?) {
                CommonUtil.navigateToWebView(this@RegistActivity, "https://mall.teahouse.example/wap/index/protocol.html?code=user_privacy", true)
            }

            override fun updateDrawState(ds: TextPaint?) {
                ds?.isUnderlineText = false
            }
        }

        // These offsets are tied to the literal above, so changing the wording means recomputing
        // them or the wrong characters become links.
        protocalSpanStr.setSpan(userLicenseSpan, 2, 10, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
        protocalSpanStr.setSpan(userPrivacySpan, 10, 16, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)

        mProtocalTv.text = protocalSpanStr
        // LinkMovementMethod is what makes ClickableSpan taps reach onClick, and the transparent
        // highlight hides the tap flash.
        mProtocalTv.movementMethod = (LinkMovementMethod.getInstance())
        mProtocalTv.setHighlightColor(Color.TRANSPARENT)
    }

    private fun initEvent() {
        mCloseView.setOnClickListener { finish() }
        mLoginTv.setOnClickListener{ finish() }

        mRegistTv.setOnClickListener {
            regist()
        }

        mGetMaskTv.setOnClickListener {
            val phoneStr = mMobileEtv.text.toString()
            // A tap with anything other than exactly 11 characters does nothing, with no toast.
            if (!TextUtils.isEmpty(phoneStr) && phoneStr.length == 11) {
                getMask()
            }
        }

        // The image is chosen from the state before the flip, so the image and the flag always
        // change together.
        mSelectView.setOnClickListener {
            if (mIsProtocalSelected) {
                mSelectImg.setImageResource(R.drawable.select_no)
            } else {
                mSelectImg.setImageResource(R.drawable.select_yes)
            }

            mIsProtocalSelected = !mIsProtocalSelected
        }

        mMobileEtv.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                val phoneStr = mMobileEtv.text.toString()
                // The code button is enabled only for a non-empty 11-character number when no
                // countdown is running; every other case greys and disables it.
                if (!TextUtils.isEmpty(phoneStr) && phoneStr.length == 11 && !mIsCounting) {
                    mGetMaskTv.setTextColor(resources.getColor(R.color.primary_red_color))
                    mGetMaskTv.isEnabled = true
                } else {
                    mGetMaskTv.setTextColor(Color.parseColor("#cccccc"))
                    mGetMaskTv.isEnabled = false
                }

                // Each watcher calls this so the submit button's look follows all three fields
                // whichever one changes.
                checkRegistState()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }
        })

        mMaskEtv.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                checkRegistState()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }
        })

        mPasswordEtv.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                checkRegistState()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }
        })
    }

    /**
     * Only swaps the background drawable and never disables the button, so regist() still runs its
     * own checks on every tap.
     */
    private fun checkRegistState() {
        val phoneStr = mMobileEtv.text.toString()
        val maskStr = mMaskEtv.text.toString()
        val passwordStr = mPasswordEtv.text.toString()

        if (!TextUtils.isEmpty(phoneStr) && !TextUtils.isEmpty(maskStr) && !TextUtils.isEmpty(passwordStr)
          && passwordStr.length >= 6) {
            mRegistTv.setBackgroundResource(R.drawable.bg_login_clickable)
        } else {
            mRegistTv.setBackgroundResource(R.drawable.bg_login_unclickable)
        }
    }

    //注册
    private fun regist() {
        mMobileStr = mMobileEtv.text.toString()
        if (TextUtils.isEmpty(mMobileStr)) {
            showToast("请输入手机号")
            return
        }

        // For example, a 10-digit number passes the empty check above but stops here with a format
        // toast.
        if (mMobileStr == null || (mMobileStr!!.length != 11)) {
            showToast("手机号码格式不正确")
            return
        }

        mPasswordStr = mPasswordEtv.text.toString()
        if (TextUtils.isEmpty(mPasswordStr)) {
            showToast("请输入密码")
            return
        }
        if (mPasswordStr!!.length < 6) {
            showToast("密码不能少于6位")
            return
        }

        mMaskStr = mMaskEtv.text.toString()
        if (TextUtils.isEmpty(mMaskStr)) {
            showToast("请输入验证码")
            return
        }

        if (!mIsProtocalSelected) {
            showToast("请先同意用户许可协议")
            return
        }

        // Checked after the input rules so a rejected input never sets the flag; once set, only a
        // callback clears it.
        if (mIsRegisting) {
            return
        }
        mIsRegisting = true

        mOkHttpUtils?.OkHttpPost(getParams_2(), "https://mall.teahouse.example/index.php/Api/User/register", object : OkHttpUtils.ResponseCallback {
            override fun onFail(errorStr: String?) {
                LogUtils.d(TAG, "regist:$errorStr")
                // Cleared before the message is sent so the user can retry once the error toast
                // appears.
                mIsRegisting = false
                val msg: Message? = mHandler?.obtainMessage()
                msg?.what = REGIST_ERROR
                msg?.obj = resources.getString(R.string.unknown_error)
                mHandler?.sendMessage(msg)
            }

            override fun onResponse(responseStr: String?) {
                LogUtils.d(TAG, "regist:$responseStr")
                mIsRegisting = false
                val jsonType = object : TypeToken<Result<String>>() {}.type
                val result: Result<String>? = JsonParser.jsonToList(responseStr, jsonType)
                // errorCode 0 means success, 1 means the server's errorMessage is shown, and a
                // null result or any other code falls back to the generic unknown-error string.
                if (result != null && result.errorCode == 0) {
                    mHandler?.sendEmptyMessage(REGIST_SUCCESS)
                } else {
                    if (result != null && result.errorCode == 1) {
                        val msg: Message? = mHandler?.obtainMessage()
                        msg?.what = REGIST_ERROR
                        msg?.obj = result.errorMessage
                        mHandler?.sendMessage(msg)
                    } else {
                        val msg: Message? = mHandler?.obtainMessage()
                        msg?.what = REGIST_ERROR
                        msg?.obj = resources.getString(R.string.unknown_error)
                        mHandler?.sendMessage(msg)
                    }
                }
            }
        })
    }

    /**
     * Reads the fields regist() has just filled, so it is only meaningful after those copies; null
     * fields become empty strings.
     */
    fun getParams_2(): Map<String, String> {
        // The password is sent through EncryptUtil.md5 rather than as typed.
        val passwordMd = EncryptUtil.md5(mPasswordStr)
        val map = HashMap<String, String>()
        map["mobile"] = mMobileStr ?: ""
        map["password"] = passwordMd
        map["code"] = mMaskStr ?: ""
        return map
    }

    /**
     * Only emptiness is re-checked here; the 11-character rule is enforced by the click listener
     * that calls this method.
     */
    private fun getMask() {
        mMobileStr = mMobileEtv.text.toString()
        if (TextUtils.isEmpty(mMobileStr)) {
            showToast("请输入手机号")
            return
        }

        mOkHttpUtils?.OkHttpPost(getMaskParams(), "https://mall.teahouse.example/index.php/Api/User/send_sms_code", object : OkHttpUtils.ResponseCallback {
            override fun onFail(errorStr: String?) {
                LogUtils.d(TAG, "getmask:$errorStr")
                val msg: Message? = mHandler?.obtainMessage()
                msg?.what = GET_MASK_ERROR
                msg?.obj = resources.getString(R.string.unknown_error)
                mHandler?.sendMessage(msg)
            }

            override fun onResponse(responseStr: String?) {
                LogUtils.d(TAG, "getmask:$responseStr")
                val jsonType = object : TypeToken<Result<String>>() {}.type
                val result: Result<String>? = JsonParser.jsonToList(responseStr, jsonType)
                // On success the countdown starts before the success toast is queued, so the first
                // tick and the toast arrive close together.
                if (result != null && result.errorCode == 0) {
                    // one-second countdown ticks before the code can be requested again
                    val handler = mHandler
                    // The thread holds only the handler, whose weak reference it reads each tick,
                    // so it does not keep the activity alive itself.
                    Thread(Runnable {
                        // Sends 60 ticks carrying 59 down to 0, one second apart; the final 0
                        // makes maskCount() restore and re-enable the button.
                        for (i in 59 downTo 0) {
                            // Stops the loop when the handler is null, the activity has been
                            // collected, or it is finishing, since the comparison with false is
                            // true in all three cases.
                            if (handler?.mActivity?.get()?.isFinishing != false) break
                            val msg: Message? = handler.obtainMessage()
                            msg?.obj = i
                            msg?.what = COUNT_DOWN
                            handler.sendMessage(msg)

                            try {
                                Thread.sleep(1000)
                            } catch (e: InterruptedException) {
                                e.printStackTrace()
                            }
                        }
                    }).start()
                    mHandler?.sendEmptyMessage(GET_MASK_SUCCESS)
                } else {
                    if (result != null && result.errorCode == 1) {
                        val msg: Message? = mHandler?.obtainMessage()
                        msg?.what = GET_MASK_ERROR
                        msg?.obj = result.errorMessage
                        mHandler?.sendMessage(msg)
                    } else {
                        val msg: Message? = mHandler?.obtainMessage()
                        msg?.what = GET_MASK_ERROR
                        msg?.obj = resources.getString(R.string.unknown_error)
                        mHandler?.sendMessage(msg)
                    }
                }
            }
        })
    }

    /**
     * type is always sent as "0"; mobile falls back to an empty string if no number has been
     * copied.
     */
    fun getMaskParams(): Map<String, String> {
        val map = HashMap<String, String>()
        map["mobile"] = mMobileStr ?: ""
        map["type"] = "0"
        return map
    }

    /**
     * Runs on the handler's thread for each tick, so the button text goes 59s, 58s and so on down
     * to 1s, and a count of 0 or less resets the label.
     */
    private fun maskCount(count: Int) {
        mIsCounting = count > 0
        if (count <= 0) {
            mGetMaskTv.text = "获取验证码"
            mGetMaskTv.setTextColor(resources.getColor(R.color.primary_red_color))
            mGetMaskTv.isEnabled = true
        } else {
            mGetMaskTv.text = "${count}s"
            mGetMaskTv.setTextColor(Color.parseColor("#cccccc"))
            mGetMaskTv.isEnabled = false
        }
    }

    private fun getMaskSuccess() {
        showToast("验证码已发送")
    }

    /**
     * The toast is shown at once and the screen closes 2000 ms later through the same handler.
     */
    private fun registSuccess() {
        showToast("恭喜你，注册成功")

        mHandler?.postDelayed(object : Runnable {
            override fun run() {
                finish()
            }
        }, 2000)
    }

    private fun registFail(errorStr: String?) {
        showToast(errorStr)
    }

    private fun showError(errorStr: String?) {
        showToast(errorStr)
    }

    /**
     * The no-argument Handler() binds to the looper of the thread that creates it, which is
     * onCreate's thread, so handleMessage can touch views.
     */
    class MyHandler(activity: RegistActivity) : Handler() {
        /**
         * A weak reference lets a finished activity be collected even while countdown or delayed
         * messages are still queued.
         */
        internal var mActivity: WeakReference<RegistActivity>? = WeakReference(activity)

        override fun handleMessage(msg: Message) {
            // Messages that arrive after the activity has been collected are dropped without
            // effect.
            if (mActivity == null || mActivity?.get() == null) {
                return
            }

            // COUNT_DOWN must carry an Int and the two error codes a String, since obj is cast
            // directly; unknown codes are ignored.
            when (msg.what) {
                COUNT_DOWN -> {
                    mActivity?.get()?.maskCount(msg.obj as Int)
                }

                GET_MASK_SUCCESS -> {
                    mActivity?.get()?.getMaskSuccess()
                }

                GET_MASK_ERROR -> {
                    mActivity?.get()?.showError(msg.obj as String)
                }

                REGIST_SUCCESS -> {
                    mActivity?.get()?.registSuccess()
                }

                REGIST_ERROR -> {
                    mActivity?.get()?.registFail(msg.obj as String)
                }
            }
        }
    }
}
