/*
 * Loads one enjoyment item, identified by the enjoy_id intent extra, and drives a loading view and
 * an error view around that single request. onCreate reads the id, then loadData shows and starts
 * the loading animation and posts enjoy_id to the server. The HTTP callbacks store the parsed
 * EnjoyData in mData and hand the outcome to MyHandler. The handler hides the loading view on
 * success, or picks an error text and image on failure.
 */
package com.pelnodor.franchise.activity

import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.view.View
import com.google.gson.reflect.TypeToken
import com.pelnodor.franchise.R
import com.pelnodor.franchise.base.SuperBaseActivity
import com.pelnodor.franchise.bean.EnjoyData
import com.pelnodor.franchise.bean.Result
import com.pelnodor.franchise.utils.JsonParser
import com.pelnodor.franchise.utils.LogUtils
import com.pelnodor.franchise.utils.OkHttpUtils
import kotlinx.android.synthetic.main.activity_enjoyment.*
import java.lang.ref.WeakReference
import java.util.HashMap

class EnjoymentActivity : SuperBaseActivity() {

    private val TAG = EnjoymentActivity::class.java.simpleName
    /**
     * Null when the extra is missing; getParams_2 then sends an empty enjoy_id.
     */
    private var mId : String ?= null
    private var mData : EnjoyData ?= null
    private var mOkHttpUtils : OkHttpUtils?= null
    private var mHandler : MyHandler?= null

    // what 1: data loaded; what 2: obj holds the error text
    private class MyHandler(activity: EnjoymentActivity) : Handler() {

        /**
         * Weak so a pending message cannot keep a finished activity alive; messages are ignored
         * once it is cleared.
         */
        internal var mActivity: WeakReference<EnjoymentActivity>? = null

        init {
            mActivity = WeakReference(activity)
        }

        override fun handleMessage(msg: Message) {
            if (null != mActivity?.get()) {
                when(msg.what){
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


    /**
     * Only hides the loading view; the error view stays as it was.
     */
    private fun loadSuccess() {
        mLoadingView.stopAnim()
        mLoadingView.visibility = View.GONE
    }

    /**
     * Chooses by prefix. Failure text from onFail that begins with java.net.UnknownHostException,
     * e.g. "java.net.UnknownHostException: Unable to resolve host", gets the no-network text and
     * icon. Every other text, including the unknown-error string sent for a bad response, is shown
     * as a timeout.
     */
    private fun loadFail(errorStr: String) {
        mLoadingView.stopAnim()
        mLoadingView.visibility = View.GONE
        if (errorStr.startsWith("java.net.UnknownHostException")) {
            mErrorView.setErrorText(resources.getString(R.string.load_error_unknown_host))
            mErrorView.setErrorImg(R.drawable.icon_nonet)
        } else {
            mErrorView.setErrorText(resources.getString(R.string.load_error_timeout))
            mErrorView.setErrorImg(R.drawable.icon_outime)
        }
        mErrorView.visibility = View.VISIBLE
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_enjoyment)
        mOkHttpUtils = OkHttpUtils()
        mHandler = MyHandler(this)
        mId = intent.getStringExtra("enjoy_id")
        initView()
        initEvent()
        loadData()
    }

    override fun onStop() {
        super.onStop()
        // Called on every stop, while the animation is started only from loadData, which onCreate
        // runs once.
        mLoadingView.recyclerAnim()
    }

    private fun loadData() {
        mLoadingView.visibility = View.VISIBLE
        mLoadingView.startAnim()
        mOkHttpUtils?.OkHttpPost(getParams_2(), "https://mall.shop.example/index.php/Api/enjoy/load_enjoyment_good", object : OkHttpUtils.ResponseCallback {
            override fun onFail(errorStr: String?) {
                LogUtils.d(TAG, "data:$errorStr")
                val message = mHandler?.obtainMessage()
                if (message != null) {
                    message.what = 2
                    // Raw failure text is passed on unchanged because loadFail inspects its prefix
                    // to choose the message.
                    message.obj = errorStr
                    mHandler?.sendMessage(message)
                }
            }

            override fun onResponse(responseStr: String?) {
                LogUtils.d(TAG, "data:$responseStr")
                val result: Result<EnjoyData>? = JsonParser.jsonToList(responseStr, object : TypeToken<Result<EnjoyData>>() {

                }.type) as Result<EnjoyData>?
                if (result != null && result.errorCode == 0 && result.data != null) {
                    // Stored before the message is sent, so handler code that runs after what 1
                    // already sees the new data.
                    mData = result.data
                    mHandler?.sendEmptyMessage(1)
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
     * Builds the POST body with a single key, enjoy_id.
     */
    fun getParams_2(): Map<String, String> {
        val paramsMap = HashMap<String, String>()
        paramsMap.put("enjoy_id", mId ?: "")
        return paramsMap
    }

    private fun initEvent() {
    }

    private fun initView() {
    }
}
