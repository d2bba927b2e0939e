/*
 * Shows one invoice's details. onCreate reads an order id from the intent and posts it, with the
 * logged-in user id, to the invoice endpoint. The network callback parses the reply and stores its
 * "data" object in mDataJson. It then sends the Handler a message with what=1, or what=2 with an
 * error text, and the Handler runs loadSuccess or loadFail. mImage is set only while rendering, so
 * the "see detail" listener opens the image viewer only after an invoice whose type is not "0" has
 * loaded.
 */
package com.pelnodor.franchise.activity

import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.pelnodor.franchise.R
import com.pelnodor.franchise.base.SuperBaseActivity
import com.pelnodor.franchise.utils.CommonUtil
import com.pelnodor.franchise.utils.LogUtils
import com.pelnodor.franchise.utils.OkHttpUtils
import java.lang.ref.WeakReference
import org.json.JSONObject

class InvoiceDetailActivity : SuperBaseActivity() {
    private val TAG = "InvoiceDetailActivity"
    private var mOkHttpUtils: OkHttpUtils? = null
    private var mHandler: MyHandler? = null
    private var mOrderId: String? = null
    private var mDataJson: JSONObject? = null
    private var mImage: String? = null

    /**
     * Holds the activity through a WeakReference so a queued message does not keep a closed
     * activity alive; messages arriving after it is collected are dropped by the null check.
     */
    private class MyHandler(activity: InvoiceDetailActivity) : Handler() {
        internal var mActivity: WeakReference<InvoiceDetailActivity>? = WeakReference<InvoiceDetailActivity>(activity)
        override fun handleMessage(msg: Message) {
            if (mActivity?.get() != null) {
                when (msg.what) {
                    1 -> {
                        mActivity?.get()?.loadSuccess()
                    }
                    2 -> {
                        mActivity?.get()?.loadFail(msg.obj as String)
                    }
                }
            }
        }
    }

    //获取页面数据成功
    private fun loadSuccess() {
        // Does nothing if no successful reply stored data. Every key read below must exist,
        // because org.json getters throw on a missing key and nothing here catches it.
        if (mDataJson != null) {
            val invoiceJson = mDataJson!!.getJSONObject("invoice")
            val orderJson = mDataJson!!.getJSONObject("order")

            findViewById<TextView>(R.id.mTvStatus).text = invoiceJson.getString("status_name")

            findViewById<TextView>(R.id.mTvOrderStatus).text = orderJson.getString("status_name")
            findViewById<TextView>(R.id.mTvOrderNo).text = orderJson.getString("order_sn")
            findViewById<TextView>(R.id.mTvCreateTime).text = invoiceJson.getString("create_time")
            findViewById<TextView>(R.id.mTvType).text = invoiceJson.getString("type_name")

            // Type "0" shows the first drawable and hides the detail link. Any other value, such
            // as "1", shows the second drawable, reveals the link and keeps the "image" value for
            // the click listener.
            if (invoiceJson.getString("type") == "0") {
                findViewById<ImageView>(R.id.mImg).setImageResource(R.drawable.invoice_type0)
                findViewById<TextView>(R.id.mTvSeeDetail).visibility = View.GONE
            } else {
                findViewById<ImageView>(R.id.mImg).setImageResource(R.drawable.invoice_type1)
                findViewById<TextView>(R.id.mTvSeeDetail).visibility = View.VISIBLE
                mImage = invoiceJson.getString("image")
            }

            findViewById<TextView>(R.id.mTvContent).text = invoiceJson.getString("content")

            findViewById<TextView>(R.id.mTvInvoiceTitle).text = invoiceJson.getString("name")

            // Only title "1" shows the row holding the "no" field; any other value hides that row.
            if (invoiceJson.getString("title") == "1") {
                findViewById<LinearLayout>(R.id.mViewNo).visibility = View.VISIBLE
                findViewById<TextView>(R.id.mTvInvoiceNo).text = invoiceJson.getString("no")
            } else {
                findViewById<LinearLayout>(R.id.mViewNo).visibility = View.GONE
            }
        }
    }

    //获取页面数据失败
    private fun loadFail(errorStr: String) {
        showToast(errorStr)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_invoice_detail)
        calculateViewHeight(findViewById(R.id.mStatusView))
        // The order id, HTTP helper and handler must all exist before loadInfo. The request
        // parameters read mOrderId and the callbacks post to mHandler.
        mOrderId = intent.getStringExtra("order_id")
        mOkHttpUtils = OkHttpUtils()
        mHandler = MyHandler(this@InvoiceDetailActivity)
        loadInfo()
        initEvent()
    }

    private fun initEvent() {
        findViewById<TextView>(R.id.mTvSeeDetail).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                // mImage stays null until a load with a non-"0" type, so earlier taps do nothing;
                // the single-item list opens at index 0.
                if (mImage != null) {
                    var mList = ArrayList<String>()
                    mList.add(mImage!!)
                    CommonUtil.showPhotoViewPager(this@InvoiceDetailActivity, 0, mList)
                }
            }
        })
    }

    private fun loadInfo() {
        if (mOkHttpUtils != null) {
            // The "user_id" and "id" parameters come from getParams_2, which runs when this call
            // is built.
            mOkHttpUtils?.OkHttpPost(getParams_2(),
                "https://mall.shop.example/index.php/Api/franchise_order/get_invoice_info",
                object : OkHttpUtils.ResponseCallback{
                    override fun onFail(errorStr: String?) {
                        // A transport failure is forwarded as what=2 with the callback's error
                        // text, which loadFail shows as a toast.
                        var msg: Message? = null
                        if (mHandler != null) {
                            msg = mHandler!!.obtainMessage()
                        }

                        if (msg != null) {
                            msg?.what = 2
                        }
                        if (msg != null) {
                            msg?.obj = errorStr
                        }

                        if (mHandler != null) {
                            mHandler!!.sendMessage(msg)
                        }
                    }

                    override fun onResponse(responseStr: String?) {
                        LogUtils.d(TAG, responseStr)
                        try {
                            val mJson = JSONObject(responseStr)
                            // An error_code of 0 means success. The data is stored before message
                            // 1 is sent, so loadSuccess finds it when the message is handled.
                            if (mJson.getInt("error_code") == 0) {
                                mDataJson = mJson.getJSONObject("data")
                                if (mHandler != null) {
                                    mHandler!!.sendEmptyMessage(1)
                                }
                            } else {
                                // A non-zero code forwards the server's error_message as a what=2
                                // message.
                                var msg: Message? = null
                                if (mHandler != null) {
                                    msg = mHandler!!.obtainMessage()
                                }

                                if (msg != null) {
                                    msg?.obj = mJson.getString("error_message")
                                }

                                if (msg != null) {
                                    msg?.what = 2
                                }

                                if (mHandler != null) {
                                    mHandler!!.sendMessage(msg)
                                }
                            }
                        } catch (e: Exception) {
                            // A reply that is not JSON, or lacks error_code, data or
                            // error_message, becomes a what=2 message carrying the exception text.
                            mHandler?.obtainMessage(2, e.toString())?.sendToTarget()
                        }
                    }
                })

        }
    }

    /**
     * Builds the request body from the logged-in user's id and the order id. The !! throws if the
     * intent carried no "order_id".
     */
    fun getParams_2(): Map<String, String> {
        val mHashMap = HashMap<String, String>()
        mHashMap.put("user_id", mApplication.loginInfo.id)
        mHashMap.put("id", mOrderId!!)
        return mHashMap
    }
}
