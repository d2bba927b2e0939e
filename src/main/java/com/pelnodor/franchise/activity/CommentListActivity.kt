/*
 * Lists orders that are waiting for an evaluation, one page at a time. loadData posts the user id,
 * mCurrentPage and PAGE_COUNT. Its callback either replaces mDatas (page 1) or appends to it, sets
 * mHasMoreData from the page size, and signals MyHandler, which calls loadSuccess or loadFail on
 * the main thread. The adapter's load-more listener advances mCurrentPage before each request, and
 * loadFail steps it back when a later page fails. Tapping a row opens PubCommentActivity for that
 * item, and a RESULT_OK return reloads from page 1.
 */
package com.pelnodor.franchise.activity

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.support.v7.widget.LinearLayoutManager
import android.view.View

import com.chad.library.adapter.base.BaseQuickAdapter
import com.google.gson.reflect.TypeToken
import com.pelnodor.franchise.R
import com.pelnodor.franchise.adapter.EvaluationAdapter
import com.pelnodor.franchise.base.SuperBaseActivity
import com.pelnodor.franchise.bean.EvaluationItem
import com.pelnodor.franchise.bean.Result
import com.pelnodor.franchise.utils.JsonParser
import com.pelnodor.franchise.utils.LogUtils
import com.pelnodor.franchise.utils.OkHttpUtils
import com.pelnodor.franchise.view.RecyclerViewNoBugLinearLayoutManager

import kotlinx.android.synthetic.main.activity_comment_list.*

import java.lang.ref.WeakReference

class CommentListActivity : SuperBaseActivity() {


    private val TAG = "CommentListActivity"
    private var mHandler: MyHandler? = null
    private var mOkHttpUtils: OkHttpUtils? = null


    /**
     * The adapter holds this same list, so rows change only by editing it in place followed by a
     * notify call.
     */
    private var mDatas = ArrayList<EvaluationItem>()
    private val mAdapter = EvaluationAdapter(mDatas)

    private var mCurrentPage = 1
    private var mHasMoreData = true
    /**
     * Doubles as the request limit and the full-page test for whether more pages may follow.
     */
    private val PAGE_COUNT = 100
    private var mLayoutManager: LinearLayoutManager? = null

    private val PUB_REQUEST_CODE = 101


    /**
     * Page 1 with no rows shows the empty view. Otherwise the load-more footer is completed when
     * more data may exist, or ended so no further page is requested.
     */
    private fun loadSuccess() {
        mAdapter.notifyDataSetChanged()
        if (mCurrentPage == 1 && mDatas.size == 0) {
            showEmptyView(mAdapter)
        } else {
            if (mHasMoreData) {
                mAdapter.loadMoreComplete()
            } else {
                mAdapter.loadMoreEnd()
            }
        }
    }

    private fun loadFail(errorStr: String) {
        mLoadingView.stopAnim()
        mLoadingView.visibility = View.GONE

        // A failed later page keeps the list, marks load-more failed and steps the page back.
        if (mCurrentPage > 1) {
            mCurrentPage--
            mAdapter.loadMoreFail()
            return
        }

        // An error text starting with the UnknownHostException class name gets the no-network text
        // and image. Any other text, including the unknown_error string sent for a bad payload,
        // gets the timeout text and image.
        if (errorStr.startsWith("java.net.UnknownHostException")) {
            mErrorView.setErrorText(resources.getString(R.string.load_error_unknown_host))
            mErrorView.setErrorImg(R.drawable.icon_nonet)
        } else {
            mErrorView.setErrorText(resources.getString(R.string.load_error_timeout))
            mErrorView.setErrorImg(R.drawable.icon_outime)
        }
        mErrorView.visibility = View.VISIBLE

        // Hides the no-result view so that only the error view shows for a first-page failure.
        mNoResultView.visibility = View.GONE
        mAdapter.notifyDataSetChanged()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_comment_list)
        calculateViewHeight(mStatusView)
        mOkHttpUtils = OkHttpUtils()
        mHandler = MyHandler(this)
        initView()
        initEvent()
        loadData()
    }

    private fun initView() {
        mLayoutManager = RecyclerViewNoBugLinearLayoutManager(this)
        mRecyclerView!!.layoutManager = mLayoutManager
        mRecyclerView!!.adapter = mAdapter
    }

    private fun initEvent() {

        // Incrementing before loadData makes params_2 send the next page number; loadFail undoes
        // the increment if that page fails.
        mAdapter.setOnLoadMoreListener({
            mCurrentPage++
            loadData()
        }, mRecyclerView)

        // Passes the tapped row's ids and cover. Launching for a result lets onActivityResult
        // refresh the list once a comment is published.
        mAdapter.onItemClickListener = BaseQuickAdapter.OnItemClickListener { adapter, view, position ->
            val intent = Intent(this, PubCommentActivity::class.java)
            intent.putExtra("order_id", mDatas[position].order_id)
            intent.putExtra("good_id", mDatas[position].good_id)
            intent.putExtra("good_attr_id", mDatas[position].good_attr_id)
            intent.putExtra("cover", mDatas[position].cover)
            startActivityForResult(intent, PUB_REQUEST_CODE)
        }

    }

    private fun loadData() {
        mOkHttpUtils?.OkHttpPost(params_2, "https://mall.example/index.php/Api/franchise_order/get_evaluation_wait", object : OkHttpUtils.ResponseCallback {
            override fun onFail(errorStr: String?) {
                LogUtils.d(TAG, errorStr)
                val msg = mHandler?.obtainMessage()
                msg?.what = 2
                msg?.obj = errorStr
                mHandler?.sendMessage(msg)
            }

            override fun onResponse(responseStr: String?) {
                LogUtils.d(TAG, responseStr)

                val type = object : TypeToken<Result<List<EvaluationItem>>>() {}.type
                val result = JsonParser.jsonToList(responseStr, type) as Result<List<EvaluationItem>>?

                if (result != null && result.errorCode == 0 && result.data != null) {

                    // Only page 1 clears the list, so a refresh replaces the rows and later pages
                    // append.
                    if (mCurrentPage == 1) {
                        mDatas.clear()
                    }

                    mDatas.addAll(result.data)
                    // A page shorter than PAGE_COUNT ends paging: 100 rows keeps load-more active,
                    // while 37 ends it. A full final page costs one more request that returns
                    // fewer rows, possibly zero.
                    mHasMoreData = result.data.size == PAGE_COUNT
                    mHandler?.sendEmptyMessage(1)

                } else {
                    // Sends the unknown_error text, which lacks the host-error prefix, so loadFail
                    // shows the timeout style for it.
                    val msg = mHandler?.obtainMessage()
                    msg?.what = 2
                    msg?.obj = resources.getString(R.string.unknown_error)
                    mHandler?.sendMessage(msg)
                }

            }
        })
    }

    /**
     * Read at request time, so it carries the current page. For example, after one load-more it
     * sends page "2" and limit "100".
     */
    val params_2: Map<String, String>
        get() {
            val params: MutableMap<String, String> = HashMap()
            params["user_id"] = mApplication.loginInfo!!.id
            params["page"] = "" + mCurrentPage
            params["limit"] = "" + PAGE_COUNT
            return params
        }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled or otherwise unsuccessful return leaves the list as it is.
        if (RESULT_OK != resultCode) {
            return
        }

        if (requestCode == PUB_REQUEST_CODE) {
            // Resetting to page 1 makes the response clear the list and reload it from the start.
            mCurrentPage = 1
            loadData()
        }

    }


    /**
     * Keeps only a weak reference, so queued messages do not keep a finished activity alive. They
     * are dropped once it is collected.
     */
    private class MyHandler internal constructor(activity: CommentListActivity) : Handler() {
        internal var mActivity: WeakReference<CommentListActivity>? = null
        override fun handleMessage(msg: Message) {
            val activity: CommentListActivity = mActivity?.get() ?: return
            // 1: page loaded, 2: load failed with an error text
            when (msg.what) {
                1 -> activity.loadSuccess()
                2 -> activity.loadFail(msg.obj as String)
            }
        }

        init {
            mActivity = WeakReference(activity)
        }
    }

}
