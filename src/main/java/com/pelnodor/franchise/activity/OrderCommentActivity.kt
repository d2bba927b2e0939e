/*
 * Shows the goods of one order so each can be commented on, with the order id taken from the
 * launching intent. onCreate builds the list, attaches the click listener and starts the first
 * load; the HTTP callback fills mDatas and posts message 1 or 2 to MyHandler, which calls
 * loadSuccess or loadFail on the activity. A good with state "0" opens PubCommentActivity for a
 * result, and a RESULT_OK return reloads the list; other goods open CommentDetailActivity.
 */
package com.pelnodor.franchise.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.view.View
import com.google.gson.reflect.TypeToken
import com.pelnodor.franchise.R
import com.pelnodor.franchise.adapter.CommentOrderAdapter
import com.pelnodor.franchise.base.SuperBaseActivity
import com.pelnodor.franchise.bean.OrderItem
import com.pelnodor.franchise.bean.Result
import com.pelnodor.franchise.utils.JsonParser
import com.pelnodor.franchise.utils.LogUtils
import com.pelnodor.franchise.utils.OkHttpUtils
import com.pelnodor.franchise.view.RecyclerViewNoBugLinearLayoutManager
import kotlinx.android.synthetic.main.activity_order_comment.*
import java.lang.ref.WeakReference

/**
 * 评论订单
 */
class OrderCommentActivity : SuperBaseActivity() {
    private val TAG = "OrderCommentActivity"
    private val PUB_REQUEST_CODE = 100
    /**
     * The adapter keeps this same list instance, so reloads must change it in place with clear and
     * addAll; assigning a new list would leave the adapter showing the old one.
     */
    private var mDatas = kotlin.collections.ArrayList<OrderItem.GoodItem>()
    private var mAdapter: CommentOrderAdapter? = null
    private var mHandler: MyHandler? = null
    private var mId: String? = null
    private var mOkHttpUtils: OkHttpUtils? = null

    /**
     * The weak reference lets a queued message arrive after the activity is gone without keeping
     * it alive. Handler() binds to the looper of the thread that builds it, here onCreate's main
     * thread, so the activity's view calls run there.
     */
    private class MyHandler(activity: OrderCommentActivity) : Handler() {
        internal var mActivity:WeakReference<OrderCommentActivity>? = null

        init {
            mActivity = WeakReference(activity)
        }
        override fun handleMessage(msg: Message) {
            // If the activity has been collected, the message is dropped.
            if (mActivity != null && mActivity!!.get() != null) {
                when (msg.what) {
                    1 -> {
                        mActivity?.get()?.loadSuccess()
                    }
                    2 -> {
                        // a failed response carries no error text
                        mActivity?.get()?.loadFail(msg.obj as? String ?: "")
                    }
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_order_comment)
        mHandler = MyHandler(this)
        mOkHttpUtils = OkHttpUtils()
        mId = intent.getStringExtra("order_id")
        // initView must run before initEvent, because mAdapter is null until then and
        // setCommentListener would be skipped silently.
        initView()
        initEvent()
        loadData()
    }

    /**
     * Only a RESULT_OK return from the publish screen started with PUB_REQUEST_CODE triggers a
     * reload.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if(requestCode == PUB_REQUEST_CODE && resultCode == Activity.RESULT_OK){
            loadData()
        }
    }

    private fun initView() {
        mRecyclerView.layoutManager = RecyclerViewNoBugLinearLayoutManager(this@OrderCommentActivity)
        mAdapter = CommentOrderAdapter(mDatas, this@OrderCommentActivity)
        mRecyclerView.adapter = mAdapter
    }

    private fun loadData() {
        mLoadingView.visibility = View.VISIBLE
        mLoadingView.startAnim()
        mOkHttpUtils?.OkHttpPost(getParams_2(), "https://mall.example/index.php/Api/FranchiseOrder/order_evaluation_goods", object : OkHttpUtils.ResponseCallback {
            override fun onFail(errorStr: String?) {
                LogUtils.d(TAG, errorStr)
                val message = mHandler?.obtainMessage()
                message?.what = 2
                message?.obj = errorStr
                mHandler?.sendMessage(message)
            }

            override fun onResponse(responseStr: String?) {
                LogUtils.d(TAG, "responseStr:" + responseStr)
                // The TypeToken keeps the generic element type, which would otherwise be erased at
                // runtime.
                val result: Result<List<OrderItem.GoodItem>>? = JsonParser.jsonToList(responseStr, object : TypeToken<Result<List<OrderItem.GoodItem>>>() {

                }.type)
                // A reply counts as success only with errorCode 0 and non-null data, and an empty
                // list still counts. Any other reply sends message 2 with no obj, so loadFail
                // receives "" and shows the generic error.
                if (result != null && result.errorCode == 0 && result.data != null) {
                    // Clearing first makes a reload replace the goods instead of appending them.
                    mDatas.clear()
                    mDatas.addAll(result.data!!)
                    mHandler?.sendEmptyMessage(1)
                } else {
                    mHandler?.sendEmptyMessage(2)
                }
            }
        })
    }

    private fun initEvent() {
        mAdapter?.setCommentListener(object : CommentOrderAdapter.CommentListener {
            override fun onCommentClick(i: Int) {
                // A null or any other state goes to the detail screen; only the publish screen
                // receives the cover.
                if (mDatas[i].state == "0") {
                    val intent = Intent(this@OrderCommentActivity, PubCommentActivity::class.java)
                    intent.putExtra("order_id", mId)
                    intent.putExtra("good_id", mDatas[i].good_id)
                    intent.putExtra("good_attr_id", mDatas[i].good_attr_id)
                    intent.putExtra("cover", mDatas[i].cover)
                    startActivityForResult(intent, PUB_REQUEST_CODE)
                } else {
                    val intent = Intent(this@OrderCommentActivity, CommentDetailActivity::class.java)
                    intent.putExtra("order_id", mId)
                    intent.putExtra("good_id", mDatas[i].good_id)
                    intent.putExtra("good_attr_id", mDatas[i].good_attr_id)
                    startActivity(intent)
                }
            }
        })
    }

    fun loadSuccess() {
        mLoadingView.stopAnim()
        mErrorView.visibility = View.GONE
        mLoadingView.visibility = View.GONE
        mAdapter?.notifyDataSetChanged()
    }

    fun loadFail(errorStr: String) {
        mLoadingView.stopAnim()
        mLoadingView.visibility = View.GONE
        // For example, an error text beginning "java.net.UnknownHostException: ..." shows the
        // no-network text and icon; every other text, "" included, shows the generic error.
        if (errorStr.startsWith("java.net.UnknownHostException")) {
            mErrorView.setErrorText(resources.getString(R.string.load_error_unknown_host))
            mErrorView.setErrorImg(R.drawable.icon_nonet)
        } else {
            mErrorView.setErrorText(resources.getString(R.string.unknown_error))
            mErrorView.setErrorImg(R.drawable.icon_outime)
        }
        mErrorView.visibility = View.VISIBLE
        // mDatas is left unchanged on failure, so the list keeps its last loaded goods behind the
        // error view.
        mAdapter?.notifyDataSetChanged()
    }

    fun getParams_2(): Map<String, String> {
        var params: MutableMap<String, String>
        params = HashMap()
        // Without login info or an order id, the field is sent as "".
        params.put("user_id", mApplication?.getLoginInfo()?.id?:"")
        params.put("order_id", mId?:"")
        return params
    }
}
