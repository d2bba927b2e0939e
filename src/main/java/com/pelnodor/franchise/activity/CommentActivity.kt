/*
 * Shows the list of comments for one item, whose id arrives in the "good_id" intent extra, and
 * pages through them as the user scrolls. loadData fetches the first page and replaces the list,
 * and loadMoreData appends later pages. Each request asks for the comments after the last loaded
 * one. The network callbacks update the shared list, the more-data flag and the adapter's footer
 * state, then post a message to MyHandler. MyHandler runs the view changes in loadSuccess,
 * loadFail or loadMoreFail.
 */
package com.pelnodor.franchise.activity

import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.support.v7.widget.LinearLayoutManager
import android.view.View

import com.google.gson.reflect.TypeToken
import com.pelnodor.franchise.EndLessOnScrollListener
import com.pelnodor.franchise.R
import com.pelnodor.franchise.adapter.CommentAdapter
import com.pelnodor.franchise.base.LoadingMoreAdapter
import com.pelnodor.franchise.base.SuperBaseActivity
import com.pelnodor.franchise.bean.CommentItem
import com.pelnodor.franchise.bean.Result
import com.pelnodor.franchise.utils.JsonParser
import com.pelnodor.franchise.utils.LogUtils
import com.pelnodor.franchise.utils.OkHttpUtils
import com.pelnodor.franchise.view.RecyclerViewNoBugLinearLayoutManager
import kotlinx.android.synthetic.main.activity_comment.*

import java.lang.ref.WeakReference

/**
 * 评论
 */

class CommentActivity : SuperBaseActivity() {
    private val TAG = "CommentActivity"
    /**
     * Sent as "limit" and compared with each response's size: a page of 10 leaves paging on, while
     * 7 means the last page was reached.
     */
    private val PAGE_COUNT = 10
    private var mLayoutManager: LinearLayoutManager? = null
    private var mDatas = ArrayList<CommentItem>()
    private var mAdapter: CommentAdapter? = null
    private var mScrollListener : EndLessOnScrollListener? = null
    /**
     * Checked by onLoadMore before any new request; every failure sets it false, so further
     * scrolling requests nothing more.
     */
    private var mHasMoreData = true
    private var mCurrentPage:Int = 1
    private var mId: String? = null  //商品id
    private var mRootView:View? = null
    private var mHandler : MyHandler? = null
    private var mIsFirst = true
    private var mOkHttpUtils : OkHttpUtils? = null

    /**
     * initView must run before initEvent, because the scroll listener is built from mLayoutManager
     * and mAdapter. loadData comes last, once the list is wired.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_comment)
        mOkHttpUtils =  OkHttpUtils()
        // Handler() binds to the looper of the creating thread, here the main thread, so posted
        // view work runs there whatever thread the callbacks use.
        mHandler = MyHandler(this)
        mId = intent.getStringExtra("good_id")
        initView()
        initEvent()
        loadData()
    }

    /**
     * Holds the activity only weakly and drops messages once it is gone. What 1 means data is
     * ready, 2 means the first load failed with a String message in obj, and 3 means a later page
     * failed.
     */
    private class MyHandler(activity: CommentActivity) : Handler() {
        internal var mActivity: WeakReference<CommentActivity>? = null

        init {
            mActivity = WeakReference(activity)
        }

        override fun handleMessage(msg: Message) {
            if (mActivity == null || mActivity!!.get() == null) return
            when (msg.what) {
                1 -> mActivity!!.get()?.loadSuccess()
                2 -> mActivity!!.get()?.loadFail(msg.obj as String)
                3 -> mActivity!!.get()?.loadMoreFail()
            }
        }
    }

    private fun initView(){
        mLayoutManager = RecyclerViewNoBugLinearLayoutManager(this)
        mRecyclerView.layoutManager = mLayoutManager
        mAdapter = CommentAdapter(mDatas,this)
        mRecyclerView.adapter = mAdapter
    }

    private fun initEvent(){
        mScrollListener = object: EndLessOnScrollListener(mLayoutManager,mAdapter){
            override fun onLoadMore() {
                if (mHasMoreData) {
                    // Marks a load in progress; both loadMoreData callbacks clear it again.
                    mScrollListener?.setLoadding(true)
                    mCurrentPage++
                    loadMoreData()
                }
            }
        }
        mRecyclerView.addOnScrollListener(mScrollListener)
    }

    /**
     * Loads page one and shows the loading animation, which only loadSuccess or loadFail stops.
     */
    private fun loadData(){
        mLoadingView.visibility = View.VISIBLE
        mLoadingView.startAnim()
        mCurrentPage = 1
        mOkHttpUtils?.OkHttpPost(getCommentParams(),"https://mall.shop.example/index.php/Api/FranchiseGood/good_evaluation",object: OkHttpUtils.ResponseCallback{
            override fun onFail(errorStr: String?) {
                LogUtils.d(TAG,errorStr)
                mHasMoreData = false
                mAdapter?.setLoadingState(LoadingMoreAdapter.LOADING_INIT)
                val err = mHandler?.obtainMessage()
                err?.what = 2
                err?.obj = errorStr
                mHandler?.sendMessage(err)
            }

            override fun onResponse(responseStr: String?) {
                LogUtils.d(TAG,responseStr)
                // A null result, a non-zero errorCode or missing data all take the error branch
                // below.
                val result : Result<List<CommentItem>>? = JsonParser.jsonToList(responseStr, object : TypeToken<Result<List<CommentItem>>>(){}.type)
                if (result != null && result.errorCode == 0 && result.data != null ){
                    // The first page replaces whatever was listed before, rather than appending to
                    // it.
                    mDatas.clear()
                    mDatas.addAll(result.data)
                    if (result.data.size < PAGE_COUNT) {
                        mHasMoreData = false
                        mAdapter?.setLoadingState(LoadingMoreAdapter.LOADING_INIT)
                    }
                    else{
                        mHasMoreData = true
                        mAdapter?.setLoadingState(LoadingMoreAdapter.LOADING_MORE)
                    }
                    mHandler?.sendEmptyMessage(1)
                }
                else{
                    mHasMoreData = false
                    mAdapter?.setLoadingState(LoadingMoreAdapter.LOADING_INIT)
                    val err = mHandler?.obtainMessage()
                    err?.what = 2
                    // A parse or server error has no exception text, so loadFail shows its timeout
                    // message for it.
                    err?.obj = resources.getString(R.string.unknown_error)
                    mHandler?.sendMessage(err)
                }
            }

        })
    }

    /**
     * Appends the next page. Failures only change the footer state to LOAD_ERROR; the loaded rows
     * stay in place.
     */
    fun loadMoreData(){
        mOkHttpUtils?.OkHttpPost(getCommentParams(),"https://mall.shop.example/index.php/Api/FranchiseGood/good_evaluation",object: OkHttpUtils.ResponseCallback{
            override fun onFail(errorStr: String?) {
                LogUtils.d(TAG,errorStr)
                mScrollListener?.setLoadding(false)
                mHasMoreData = false
                mAdapter?.setLoadingState(LoadingMoreAdapter.LOAD_ERROR)
                mHandler?.sendEmptyMessage(3)
            }

            override fun onResponse(responseStr: String?) {
                LogUtils.d(TAG,responseStr)
                mScrollListener?.setLoadding(false)
                val result : Result<List<CommentItem>>? = JsonParser.jsonToList(responseStr, object : TypeToken<Result<List<CommentItem>>>(){}.type)
                if (result != null && result.errorCode == 0 && result.data != null){
                    mDatas.addAll(result.data)
                    if (result.data.size < PAGE_COUNT) {
                        mHasMoreData = false
                        mAdapter?.setLoadingState(LoadingMoreAdapter.LOADING_NO_MORE)
                    }
                    else{
                        mHasMoreData = true
                        mAdapter?.setLoadingState(LoadingMoreAdapter.LOADING_MORE)
                    }
                }
                else{
                    mHasMoreData = false
                    mAdapter?.setLoadingState(LoadingMoreAdapter.LOAD_ERROR)
                }
                // Sent on both branches so the adapter redraws with its new footer state even when
                // the page was rejected.
                mHandler?.sendEmptyMessage(1)
            }

        })
    }

    private fun loadSuccess(){
        mLoadingView.stopAnim()
        mLoadingView.visibility = View.GONE
        mAdapter?.notifyDataSetChanged()
        // The empty-result view is shown only when even the first page returned no comments.
        if(mDatas.size > 0){
            mNoResultView.visibility = View.GONE
        }
        else{
            mNoResultView.visibility = View.VISIBLE
        }
    }

    private fun loadFail(errorStr: String){
        mLoadingView.stopAnim()
        mLoadingView.visibility = View.GONE
        // Only errors whose text begins with the UnknownHostException class name get the
        // no-network message and icon; any other text is reported as a timeout.
        if (errorStr.startsWith("java.net.UnknownHostException")) {
            mErrorView.setErrorText(resources.getString(R.string.load_error_unknown_host))
            mErrorView.setErrorImg(R.drawable.icon_nonet)
        } else {
            mErrorView.setErrorText(resources.getString(R.string.load_error_timeout))
            mErrorView.setErrorImg(R.drawable.icon_outime)
        }

        mErrorView.visibility = View.VISIBLE
        mNoResultView.visibility = View.GONE
        // The adapter is refreshed so its footer reflects the state set in onFail.
        mAdapter?.notifyDataSetChanged()
    }

    fun loadMoreFail(){
        mAdapter?.notifyDataSetChanged()
    }

    private fun getCommentParams(): Map<String, String> {
        // Stays empty when nothing is loaded yet, so the first request sends comment_id "" and
        // asks for the first page.
        var commentId = ""
        if (mDatas.size > 0) {
            // id of the last loaded comment, used as the paging cursor
            commentId = mDatas[mDatas.size - 1].id
        }

        // For example, with mId "7" and a last loaded comment whose id is "42", the map is id=7,
        // comment_id=42, limit=10; a null mId is sent as "".
        val map = HashMap<String, String>()
        map["id"] = mId ?: ""
        map["comment_id"] = "" + commentId
        map["limit"] = "" + PAGE_COUNT
        return map
    }
}
