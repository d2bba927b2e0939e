/*
 * Shows one submitted review. onCreate reads the order, goods and goods-attribute ids from the
 * launching intent, sets up a three-column picture grid, and posts those ids with the logged-in
 * user id to the evaluation endpoint. The response callback parses the body into a Result wrapping
 * a CommentItem, stores it in mInfo and signals MyHandler. A failed request or an unusable payload
 * sends an error text instead. MyHandler runs on the main thread and calls loadSuccess, which
 * fills the cover image, text, picture grid and star row from mInfo.
 */
package com.pelnodor.franchise.activity

import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.support.v7.widget.GridLayoutManager
import android.text.TextUtils
import android.widget.ImageView
import android.widget.LinearLayout

import com.bumptech.glide.Glide
import com.google.gson.reflect.TypeToken
import com.pelnodor.franchise.R
import com.pelnodor.franchise.adapter.PicAdapter
import com.pelnodor.franchise.base.SuperBaseActivity
import com.pelnodor.franchise.bean.CommentItem
import com.pelnodor.franchise.bean.Result
import com.pelnodor.franchise.utils.DensityUtil
import com.pelnodor.franchise.utils.JsonParser
import com.pelnodor.franchise.utils.LogUtils
import com.pelnodor.franchise.utils.OkHttpUtils

import kotlinx.android.synthetic.main.activity_comment_detail.*

import java.lang.ref.WeakReference

class CommentDetailActivity : SuperBaseActivity() {

    private val TAG = "PubCommentActivity"
    private var mHandler: MyHandler? = null
    private var mOkHttpUtils: OkHttpUtils? = null

    private var mOrderId: String? = null
    private var mGoodId: String? = null
    private var mGoodAttrId: String? = null
    private var mInfo: CommentItem? = null

    private val mPicDatas = ArrayList<String>()
    /**
     * The adapter holds this same list, so pictures are changed in place and then announced with
     * notifyDataSetChanged rather than by swapping the list.
     */
    private val mAdapter = PicAdapter(mPicDatas)


    /**
     * Does nothing while mInfo is still null, so it only draws after a successful response has
     * stored the item.
     */
    private fun loadSuccess() {
        mInfo?.let {
            Glide.with(this)
                    .load(it.cover)
                    .into(mGoodImg)
            mContentEtv.setText(it.content)
            if (!TextUtils.isEmpty(it.images)) {
                // images is a comma-separated string: "a.jpg,b.jpg" fills two grid cells, and
                // split keeps empty pieces, so "a.jpg," yields an empty second entry.
                val imgs = it.images!!.split(",")
                mPicDatas.clear()
                mPicDatas.addAll(imgs)
                mAdapter.notifyDataSetChanged()
            }
            // Clearing first keeps a repeated call from stacking a second row of stars.
            mViewStar.removeAllViews()
            val grade: Int = it.grade.toInt()
            // Always draws five stars: indexes below grade get the filled image and the rest the
            // other one. For example, grade 3 gives three star and two star2, a grade of 5 or more
            // fills all five, and 0 or less fills none.
            for (i in 0..4) {
                val iv = ImageView(this)
                if (i < grade) {
                    iv.setImageResource(R.drawable.star)
                } else {
                    iv.setImageResource(R.drawable.star2)
                }
                // Each star is 24dp square with a 10dp right gap, converted to pixels for the
                // current screen density.
                val lp = LinearLayout.LayoutParams(DensityUtil.dip2px(this, 24f), DensityUtil.dip2px(this, 24f))
                lp.rightMargin = DensityUtil.dip2px(this, 10f)
                mViewStar.addView(iv, lp)
            }

        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_comment_detail)
        calculateViewHeight(mStatusView)
        mOkHttpUtils = OkHttpUtils()
        // Created here on the main thread, so its messages, and thus all view updates, run on that
        // thread.
        mHandler = MyHandler(this)
        mOrderId = intent.getStringExtra("order_id")
        mGoodId = intent.getStringExtra("good_id")
        mGoodAttrId = intent.getStringExtra("good_attr_id")
        mRecyclerView!!.layoutManager = GridLayoutManager(this, 3)
        mRecyclerView!!.adapter = mAdapter
        loadData()
    }


    private fun loadData() {
        mOkHttpUtils?.OkHttpPost(params_2, "https://mall.example/index.php/Api/franchise_order/get_evaluation", object : OkHttpUtils.ResponseCallback {
            override fun onFail(errorStr: String?) {
                LogUtils.d(TAG, errorStr)
                // The failure path sends what 2 with the raw error text, which MyHandler shows as
                // a toast.
                val msg = mHandler?.obtainMessage()
                msg?.what = 2
                msg?.obj = errorStr
                mHandler?.sendMessage(msg)
            }

            override fun onResponse(responseStr: String?) {
                LogUtils.d(TAG, responseStr)

                val type = object : TypeToken<Result<CommentItem>>() {}.type
                // A response counts as success only when parsing gives a result with errorCode 0
                // and non-null data. Anything else shows the generic unknown_error string.
                val result = JsonParser.jsonToList(responseStr, type) as Result<CommentItem>?

                if (result != null && result.errorCode == 0 && result.data != null) {

                    // Stored before the message is sent, so loadSuccess reads this value when the
                    // message arrives.
                    mInfo = result.data
                    mHandler?.sendEmptyMessage(1)

                } else {
                    val msg = mHandler?.obtainMessage()
                    msg?.what = 2
                    msg?.obj = resources.getString(R.string.unknown_error)
                    mHandler?.sendMessage(msg)
                }

            }
        })
    }

    /**
     * Built fresh on every read. The "" + concatenation turns a missing intent extra into the text
     * "null" rather than failing.
     */
    val params_2: Map<String, String>
        get() {
            val params: MutableMap<String, String> = HashMap()
            // Requires a logged-in user: loginInfo being null throws here, before any request is
            // made.
            params["user_id"] = mApplication.loginInfo!!.id
            params["order_id"] = "" + mOrderId
            params["good_id"] = "" + mGoodId
            params["good_attr_id"] = "" + mGoodAttrId
            return params
        }


    /**
     * Keeps only a weak reference, so a pending message does not hold a finished activity in
     * memory. Once the activity is collected, messages are silently dropped.
     */
    private class MyHandler internal constructor(activity: CommentDetailActivity) : Handler() {
        internal var mActivity: WeakReference<CommentDetailActivity>? = null
        override fun handleMessage(msg: Message) {
            val activity: CommentDetailActivity = mActivity?.get() ?: return
            // 1: comment loaded, 2: load failed with a message to show
            when (msg.what) {
                1 -> activity.loadSuccess()
                2 -> activity.showToast(msg.obj as String)
            }
        }

        init {
            mActivity = WeakReference(activity)
        }
    }
}
