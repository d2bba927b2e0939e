/*
 * Shows a product's comments in a paged list, using the id passed as the "good_id" argument.
 * loadData fetches the first page and replaces the list. Scrolling to the end calls onLoadMore,
 * which calls loadMoreData to add the next page. Each request sends the last loaded comment's id
 * as a cursor with a limit of 10, and a page shorter than 10 ends paging. Network callbacks update
 * mDatas and the adapter's footer state, then post codes 1, 2 or 3 to MyHandler, which runs
 * loadSuccess, loadFail or loadMoreFail on the handler's thread. The root view is cached, and
 * mIsFirst makes setup and the first load run once.
 */
package com.pelnodor.franchise.fragment.detail

import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.support.v4.app.Fragment
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout

import com.google.gson.reflect.TypeToken
import com.pelnodor.franchise.EndLessOnScrollListener
import com.pelnodor.franchise.R
import com.pelnodor.franchise.adapter.CommentAdapter
import com.pelnodor.franchise.base.LoadingMoreAdapter
import com.pelnodor.franchise.bean.CommentItem
import com.pelnodor.franchise.bean.Result
import com.pelnodor.franchise.utils.JsonParser
import com.pelnodor.franchise.utils.LogUtils
import com.pelnodor.franchise.utils.OkHttpUtils
import com.pelnodor.franchise.view.ErrorView
import com.pelnodor.franchise.view.LoadingView
import com.pelnodor.franchise.view.RecyclerViewNoBugLinearLayoutManager

import java.lang.ref.WeakReference

/**
 * desc   : 详情页面评论Fragment
 */
class CommentFragment : Fragment() {

    private val TAG = "CommentFragment"

    /**
     * Page size sent as "limit"; a response with fewer items is taken as the last page, e.g. 7
     * items stops paging while 10 keeps it open.
     */
    private val PAGE_COUNT = 10

    /**
     * Inflated once and returned again when the view is recreated, so the list, adapter and scroll
     * listener keep their state.
     */
    private var mRootView: View? = null

    /**
     * Read from the "good_id" argument and sent as "id", or as an empty string if null.
     */
    private var mId: String? = null
    private var mOkHttpUtils: OkHttpUtils? = null
    /**
     * Created in onCreateView, so its no-argument constructor binds it to that thread's looper;
     * callbacks hand results to the UI through it.
     */
    private var mHandler: MyHandler? = null

    /**
     * Same list instance the adapter renders; loadData clears and refills it, loadMoreData
     * appends, and its last item's id is the paging cursor.
     */
    private var mDatas: ArrayList<CommentItem> = ArrayList()
    private var mAdapter: CommentAdapter? = null

    private var mLayoutManager: LinearLayoutManager? = null

    /**
     * Gates onLoadMore; cleared on every failure and on any short page.
     */
    private var mHasMoreData = true
    private var mCurrentPage = 1

    private var mScrollListener: EndLessOnScrollListener? = null

    /**
     * Keeps initView, initEvent and loadData from running again when onViewCreated repeats for the
     * reused root view.
     */
    private var mIsFirst = true

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        if (mRootView == null) {
            // 初始化数据
            mId = arguments!!.getString("good_id")
            mOkHttpUtils = OkHttpUtils()
            mHandler = MyHandler(this)
            mRootView = inflater?.inflate(R.layout.frag_good_comment, container, false)
        } else {
            // A reused view still attached to its old container must be detached first, because an
            // Android view can have only one parent.
            val parent = mRootView?.parent
            parent?.let {
                (parent as ViewGroup).removeView(mRootView)
            }
        }
        return mRootView
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        if (mIsFirst) {
            mIsFirst = false
            initView()
            initEvent()
            loadData()
        }
    }

    private fun initView() {
        // The same manager is handed to the scroll listener in initEvent, so initView must run
        // first.
        mLayoutManager = RecyclerViewNoBugLinearLayoutManager(context)
        // RecyclerView
        view!!.findViewById<RecyclerView>(R.id.mRecyclerView).layoutManager = mLayoutManager
        mAdapter = CommentAdapter(mDatas, context!!)
        view!!.findViewById<RecyclerView>(R.id.mRecyclerView).adapter = mAdapter
    }

    private fun initEvent() {
        // onLoadMore sets the listener's loading flag before requesting; both loadMoreData
        // callbacks clear it, so the next end-of-list scroll can load again.
        mScrollListener = object : EndLessOnScrollListener(mLayoutManager, mAdapter) {
            override fun onLoadMore() {
                if (mHasMoreData) {
                    mScrollListener?.setLoadding(true)
                    mCurrentPage++
                    loadMoreData()
                }
            }
        }
        view!!.findViewById<RecyclerView>(R.id.mRecyclerView).addOnScrollListener(mScrollListener!!)
    }

    /**
     * Loads the first page: shows the spinner, posts the request, and on success replaces mDatas.
     */
    private fun loadData() {
        view!!.findViewById<LoadingView>(R.id.mLoadingView).visibility = View.VISIBLE
        view!!.findViewById<LoadingView>(R.id.mLoadingView).startAnim()
        mCurrentPage = 1

        // getCommentParams runs before the list is cleared, so comment_id is empty only while
        // mDatas is empty.
        mOkHttpUtils?.OkHttpPost(getCommentParams(), "https://mall.shop.example/index.php/Api/FranchiseGood/good_evaluation", object : OkHttpUtils.ResponseCallback{
            // Network failure ends paging and sends code 2 with the error text, which loadFail
            // checks for an UnknownHostException prefix.
            override fun onFail(errorStr: String?) {
                LogUtils.d(TAG, errorStr)
                mHasMoreData = false
                mAdapter?.setLoadingState(LoadingMoreAdapter.LOADING_INIT)

                val msg = mHandler?.obtainMessage()
                msg?.let {
                    msg.what = 2
                }
                msg?.let {
                    msg.obj = errorStr
                }
                mHandler?.sendMessage(msg)
            }

            override fun onResponse(responseStr: String?) {
                LogUtils.d(TAG, responseStr)
                val result: Result<List<CommentItem>>? = JsonParser.jsonToList(responseStr, object : TypeToken<Result<List<CommentItem>>>() {}.type)
                // Counts as success only when errorCode is 0 and data is non-null; anything else,
                // including unparsable JSON, goes to the else branch.
                if (result?.errorCode == 0 && result.data != null) {
                    mDatas.clear()
                    mDatas.addAll(result.data!!)
                    // On the first page a short result sets LOADING_INIT rather than
                    // LOADING_NO_MORE; for example, 3 comments disable further loads.
                    if (result.data!!.size < PAGE_COUNT) {
                        mHasMoreData = false
                        mAdapter?.setLoadingState(LoadingMoreAdapter.LOADING_INIT)
                    } else {
                        mHasMoreData = true
                        mAdapter?.setLoadingState(LoadingMoreAdapter.LOADING_MORE)
                    }
                    mHandler?.sendEmptyMessage(1)
                } else {
                    mHasMoreData = false
                    mAdapter?.setLoadingState(LoadingMoreAdapter.LOADING_INIT)
                    val msg = mHandler?.obtainMessage()
                    msg?.let {
                        msg.what = 2
                    }
                    msg?.let {
                        // Falls back to an empty string when the fragment has no context.
                        msg.obj = context?.getString(R.string.unknown_error) ?: ""
                    }
                    mHandler?.sendMessage(msg)
                }
            }
        })
    }

    /**
     * Adds the next page after the last loaded comment; called only from onLoadMore while
     * mHasMoreData is true.
     */
    fun loadMoreData() {
        mOkHttpUtils?.OkHttpPost(getCommentParams(), "https://mall.shop.example/index.php/Api/FranchiseGood/good_evaluation", object : OkHttpUtils.ResponseCallback {
            override fun onFail(errorStr: String?) {
                LogUtils.d(TAG, errorStr)
                mScrollListener?.setLoadding(false)
                // A failed load-more stops paging and leaves the LOAD_ERROR footer; code 3 only
                // refreshes the adapter.
                mHasMoreData = false
                mAdapter?.setLoadingState(LoadingMoreAdapter.LOAD_ERROR)
                mHandler?.sendEmptyMessage(3)
            }

            override fun onResponse(responseStr: String?) {
                LogUtils.d(TAG, responseStr)
                mScrollListener?.setLoadding(false)

                val result: Result<List<CommentItem>>? = JsonParser.jsonToList(responseStr, object : TypeToken<Result<List<CommentItem>>>() {}.type)
                if (result?.errorCode == 0 && result.data != null) {
                    mDatas.addAll(result.data!!)
                    // Here a short page sets LOADING_NO_MORE, e.g. 4 items after 20 loaded ends
                    // paging with a no-more footer.
                    if (result.data!!.size < PAGE_COUNT) {
                        mHasMoreData = false
                        mAdapter?.setLoadingState(LoadingMoreAdapter.LOADING_NO_MORE)
                    } else {
                        mHasMoreData = true
                        mAdapter?.setLoadingState(LoadingMoreAdapter.LOADING_MORE)
                    }
                } else {
                    mHasMoreData = false
                    mAdapter?.setLoadingState(LoadingMoreAdapter.LOAD_ERROR)
                }
                // Sent in both branches so the adapter redraws with the new items or footer state.
                mHandler?.sendEmptyMessage(1)
            }

        })
    }

    /**
     * Example: id "8" with last comment id "57" gives {id=8, comment_id=57, limit=10}.
     */
    fun getCommentParams(): Map<String, String> {
        var lastId = ""
        if (mDatas.size > 0) {
            lastId = mDatas[mDatas.size - 1].id
        }
        val params: MutableMap<String, String> = hashMapOf()
        params["id"] = mId?:""
        params["comment_id"] = lastId?:""
        params["limit"] = "" + PAGE_COUNT
        return params
    }

    /**
     * Holds the fragment weakly so queued messages do not keep it alive; messages that arrive
     * after it is collected are dropped.
     */
    private class MyHandler(fragment: CommentFragment) : Handler() {
        internal var mFragment: WeakReference<CommentFragment>? = null

        init {
            mFragment = WeakReference(fragment)
        }

        override fun handleMessage(msg: Message) {
            mFragment?.get()?.let {
                when (msg.what) {
                    1 -> mFragment?.get()?.loadSuccess()
                    2 -> mFragment?.get()?.loadFail(msg.obj as String)
                    3 -> mFragment?.get()?.loadMoreFail()
                    else -> {}
                }
            }
        }
    }

    /**
     * Skips the work if no root view exists, hides the spinner, redraws the list, and shows the
     * empty view only when mDatas is empty.
     */
    private fun loadSuccess() {
        val view = mRootView ?: return
        view!!.findViewById<LoadingView>(R.id.mLoadingView).stopAnim()
        view!!.findViewById<LoadingView>(R.id.mLoadingView).visibility = View.GONE
        mAdapter?.notifyDataSetChanged()

        if (mDatas.size > 0) {
            view!!.findViewById<RelativeLayout>(R.id.mNoResultView).visibility = View.GONE
        } else {
            view!!.findViewById<RelativeLayout>(R.id.mNoResultView).visibility = View.VISIBLE
        }
    }

    /**
     * Returns early without a context because resources need one; an UnknownHostException prefix
     * shows the no-network text and image, any other error the timeout one.
     */
    private fun loadFail(errorStr: String) {
        if (context == null) return
        val view = mRootView ?: return
        view!!.findViewById<LoadingView>(R.id.mLoadingView).stopAnim()
        view!!.findViewById<LoadingView>(R.id.mLoadingView).visibility = View.GONE

        if (errorStr.startsWith("java.net.UnknownHostException")) {
            view!!.findViewById<ErrorView>(R.id.mErrorView).setErrorText(resources.getString(R.string.load_error_unknown_host))
            view!!.findViewById<ErrorView>(R.id.mErrorView).setErrorImg(R.drawable.icon_nonet)
        } else {
            view!!.findViewById<ErrorView>(R.id.mErrorView).setErrorText(resources.getString(R.string.load_error_timeout))
            view!!.findViewById<ErrorView>(R.id.mErrorView).setErrorImg(R.drawable.icon_outime)
        }
        view!!.findViewById<ErrorView>(R.id.mErrorView).visibility = View.VISIBLE

        view!!.findViewById<RelativeLayout>(R.id.mNoResultView).visibility = View.GONE
        mAdapter?.notifyDataSetChanged()
    }

    /**
     * The LOAD_ERROR footer state was already set in loadMoreData's onFail; this only redraws it.
     */
    fun loadMoreFail() {
        mAdapter?.notifyDataSetChanged()
    }
}
