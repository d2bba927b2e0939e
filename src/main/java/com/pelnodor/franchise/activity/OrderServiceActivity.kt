/*
 * Collects an after-sales service request for one ordered item. The item's image, name, price and
 * ordered count arrive as Intent extras. The user picks one of three reasons in a bottom dialog
 * and a quantity between 1 and the ordered count, then the form is posted. The network callback
 * reports back through MyHandler, using message what 1 for success and what 2 for failure with the
 * text in obj. MyHandler forwards these to requestSuccess or requestFail only while the activity
 * can still be reached.
 */
package com.pelnodor.franchise.activity

import android.app.Activity
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.TextUtils
import android.view.View
import android.widget.ImageView

import com.bumptech.glide.Glide
import com.google.gson.reflect.TypeToken
import com.pelnodor.franchise.R
import com.pelnodor.franchise.base.SuperBaseActivity
import com.pelnodor.franchise.bean.Result
import com.pelnodor.franchise.utils.DensityUtil
import com.pelnodor.franchise.utils.JsonParser
import com.pelnodor.franchise.utils.LogUtils
import com.pelnodor.franchise.utils.OkHttpUtils
import com.pelnodor.franchise.view.BottomDialog
import kotlinx.android.synthetic.main.activity_order_service.*

import java.lang.ref.WeakReference

class OrderServiceActivity : SuperBaseActivity() {

    private val TAG = "OrderServiceActivity"

    private var mOkHttpUtils: OkHttpUtils? = null
    private var mHandler: MyHandler? = null
    private var mImgUrl: String? = null
    private var mGoodName: String? = null
    private var mPrice: String? = null
    /**
     * Ordered quantity taken from the "count" extra. It is the upper limit for mRequestCount.
     */
    private var mCount: Int = 0

    private var mGoodId: String? = null
    private var mGoodAtrrId: String? = null
    private var mOrderId: String? = null

    /**
     * Selection inside the open dialog. It is copied into mReasonIndex only when the dialog's
     * confirm is pressed.
     */
    private var mReasonIndexTemp = -1
    /**
     * Committed reason index, where -1 means none chosen yet. Values 0 to 2 index mReasonList and
     * match the dialog rows reason1 to reason3.
     */
    private var mReasonIndex = -1
    private var mReasonList = ArrayList<String>()
    /**
     * Quantity to send as good_number. It starts at 1.
     */
    private var mRequestCount = 1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_order_service)
        mImgUrl = intent.getStringExtra("img_url")
        mGoodName = intent.getStringExtra("name")
        mPrice = intent.getStringExtra("price")
        // The "count" extra must be a numeric string. Integer.parseInt throws
        // NumberFormatException for anything else.
        mCount = Integer.parseInt(intent.getStringExtra("count"))
        mOrderId = intent.getStringExtra("order_id")
        mGoodId = intent.getStringExtra("good_id")
        mGoodAtrrId = intent.getStringExtra("good_attr_id")
        mOkHttpUtils = OkHttpUtils()
        mHandler = MyHandler(this)
        // Insertion order matters because the dialog's row index picks the label from this list.
        mReasonList.add("商品故障")
        mReasonList.add("商品与原图不一致")
        mReasonList.add("其他")
        initView()
        initEvent()
    }

    private fun initView() {
        // The image load is skipped when the URL is null or empty, so the layout's default image
        // stays.
        if (!TextUtils.isEmpty(mImgUrl)) {
            Glide.with(this).load(mImgUrl)
                .override(DensityUtil.dip2px(this, 60F), DensityUtil.dip2px(this, 60F))
                .into(mGoodImg)
        }
        mGoodNameTv.text = mGoodName
        mPriceTv.text = "¥$mPrice"
        mCountTv.text = "$mCount"
    }

    private fun initEvent() {
        mReasonView.setOnClickListener {
            showReasonDialog()
        }
        mMinusImg.setOnClickListener {
            // Keeps the quantity at least 1. For example, at 1 a tap changes nothing.
            if (mRequestCount > 1) {
                mRequestCount--
                mRequestCountTv.text = "$mRequestCount"
            }
        }
        mAddImg.setOnClickListener {
            // Keeps the quantity at most the ordered count. With mCount 3, taps go 1, 2, 3 and
            // then stop. If mCount is 0 or 1, the quantity stays at 1.
            if (mCount > mRequestCount) {
                mRequestCount++
                mRequestCountTv.text = "$mRequestCount"
            }
        }
        mConfirmTv.setOnClickListener {
            uploadRequest()
        }
    }

    private fun showReasonDialog() {
        val bottomDialog = BottomDialog(this, true, true)
        val dialogView = layoutInflater.inflate(R.layout.dialog_service_reason, null)
        val close = dialogView.findViewById<ImageView>(R.id.close)
        val reason1View = dialogView.findViewById<View>(R.id.reason1_view)
        val reason1Img = dialogView.findViewById<ImageView>(R.id.reason1_img)
        val reason2View = dialogView.findViewById<View>(R.id.reason2_view)
        val reason2Img = dialogView.findViewById<ImageView>(R.id.reason2_img)
        val reason3View = dialogView.findViewById<View>(R.id.reason3_view)
        val reason3Img = dialogView.findViewById<ImageView>(R.id.reason3_img)
        val confirm = dialogView.findViewById<View>(R.id.confirm)
        // Each dialog opens from the committed choice, so closing it without confirm leaves the
        // previous reason in place. At -1 no branch below matches, and the icons keep their layout
        // defaults.
        mReasonIndexTemp = mReasonIndex
        when (mReasonIndexTemp) {
            0 -> {
                reason1Img.setImageResource(R.drawable.select_yes)
                reason2Img.setImageResource(R.drawable.select_no)
                reason3Img.setImageResource(R.drawable.select_no)
            }
            1 -> {
                reason1Img.setImageResource(R.drawable.select_no)
                reason2Img.setImageResource(R.drawable.select_yes)
                reason3Img.setImageResource(R.drawable.select_no)
            }
            2 -> {
                reason1Img.setImageResource(R.drawable.select_no)
                reason2Img.setImageResource(R.drawable.select_no)
                reason3Img.setImageResource(R.drawable.select_yes)
            }
        }
        close.setOnClickListener { bottomDialog.dismiss() }
        // Each row tap marks only its own icon as selected and records its index as the pending
        // choice. Tapping the row already selected does nothing.
        reason1View.setOnClickListener {
            if (mReasonIndexTemp != 0) {
                mReasonIndexTemp = 0
                reason1Img.setImageResource(R.drawable.select_yes)
                reason2Img.setImageResource(R.drawable.select_no)
                reason3Img.setImageResource(R.drawable.select_no)
            }
        }
        reason2View.setOnClickListener {
            if (mReasonIndexTemp != 1) {
                mReasonIndexTemp = 1
                reason1Img.setImageResource(R.drawable.select_no)
                reason2Img.setImageResource(R.drawable.select_yes)
                reason3Img.setImageResource(R.drawable.select_no)
            }
        }
        reason3View.setOnClickListener {
            if (mReasonIndexTemp != 2) {
                mReasonIndexTemp = 2
                reason1Img.setImageResource(R.drawable.select_no)
                reason2Img.setImageResource(R.drawable.select_no)
                reason3Img.setImageResource(R.drawable.select_yes)
            }
        }
        // Confirm always closes the dialog. It commits the pending choice only if a row was tapped
        // or a choice already existed.
        confirm.setOnClickListener {
            bottomDialog.dismiss()
            if (mReasonIndexTemp >= 0) {
                mReasonIndex = mReasonIndexTemp
                mReasonTv.text = mReasonList[mReasonIndexTemp]
            }
        }
        bottomDialog.setView(dialogView)
        bottomDialog.show()
    }

    private fun uploadRequest() {
        // No request is sent until a reason has been confirmed.
        if (mReasonIndex < 0) {
            showToast("请选择退款原因")
            return
        }
        // The label shown in mReasonTv is sent as the cause, not the numeric index.
        val reason = mReasonTv.text.toString()
        val desc = mDescTv.text.toString()
        mOkHttpUtils?.OkHttpPost(
            getParams(reason, desc),
            "https://mall.shop.example/index.php/Api/FranchiseOrder/apply_order_service",
            object : OkHttpUtils.ResponseCallback {
                override fun onFail(errorStr: String?) {
                    LogUtils.d(TAG, "request:$errorStr")
                    // A transport failure is reported as a what 2 message carrying the generic
                    // unknown-error string.
                    var message = mHandler?.obtainMessage()
                    message?.what = 2
                    message?.obj = resources.getString(R.string.unknown_error)
                    mHandler?.sendMessage(message)
                }

                override fun onResponse(responseStr: String?) {
                    LogUtils.d(TAG, "request:$responseStr")
                    // A null result means the response could not be parsed, and that case also
                    // falls through to the unknown-error message.
                    val result =
                        JsonParser.jsonToList<Result<String>>(
                            responseStr,
                            object : TypeToken<Result<String>>() {}.type
                        ) as Result<String>?
                    if (result != null) {
                        // errorCode 0 is the only success case. It sends an empty what 1 message.
                        if (result.errorCode == 0) {
                            mHandler?.sendEmptyMessage(1)
                        } else {
                            var message = mHandler?.obtainMessage()
                            message?.what = 2
                            // The server's own error text becomes the message shown to the user.
                            message?.obj = result.errorMessage
                            mHandler?.sendMessage(message)
                        }
                    } else {
                        var message = mHandler?.obtainMessage()
                        message?.what = 2
                        message?.obj = resources.getString(R.string.unknown_error)
                        mHandler?.sendMessage(message)
                    }
                }

            })
    }

    fun getParams(reason: String, desc: String): MutableMap<String, String> {
        val params = HashMap<String, String>()
        // A missing login id or extra is sent as an empty string rather than being left out of the
        // map.
        params["user_id"] = mApplication?.loginInfo?.id ?: ""
        params["order_id"] = mOrderId ?: ""
        params["good_id"] = mGoodId ?: ""
        params["good_attr_id"] = mGoodAtrrId ?: ""
        params["cause"] = reason
        params["desc"] = desc
        params["good_number"] = "$mRequestCount"
        return params
    }

    /**
     * Handler() with no arguments binds to the looper of the thread that creates it, which is
     * onCreate's thread. Results from the callback are therefore handled there.
     */
    private class MyHandler(activity: OrderServiceActivity) : Handler() {

        /**
         * The weak reference lets a queued message arrive after the activity is gone without
         * keeping the activity alive.
         */
        internal var mActivity: WeakReference<OrderServiceActivity>? = null

        init {
            mActivity = WeakReference(activity)
        }

        override fun handleMessage(msg: Message) {
            // If the activity has already been collected, the message is dropped.
            if (mActivity == null || mActivity?.get() == null) {
                return
            }

            when (msg.what) {
                1 -> {
                    mActivity?.get()?.requestSuccess()
                }
                2 -> {
                    // obj is cast to String, so each what 2 sender must put the text to show
                    // there.
                    mActivity?.get()?.requestFail(msg.obj as String)
                }
            }
        }
    }

    private fun requestSuccess() {
        showToast("申请成功")
        // Tells the caller that the request went through before the activity closes.
        setResult(Activity.RESULT_OK)
        finish()
    }

    private fun requestFail(errorStr: String) {
        showToast(errorStr)
    }
}
