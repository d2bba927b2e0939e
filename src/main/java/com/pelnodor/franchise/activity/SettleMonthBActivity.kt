/*
 * Shows a paged list of settlement commission items in a RecyclerView, fetched by POST from the
 * settlement endpoint. loadData requests page 1 and replaces the list, while scrolling to the end
 * triggers onLoadMore, which advances mCurrentPage and calls loadMoreData to append the next page.
 * Both request callbacks update mDatas, mHasMoreData and the adapter's footer state, then post a
 * message code to MyHandler. MyHandler runs loadSuccess (1), loadFail (2) or loadMoreFail (3) on
 * the thread that created it. getParams_2 reads mCurrentPage when each request is built, so the
 * page must be set before the call.
 */
package com.pelnodor.franchise.activity

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.support.v7.widget.LinearLayoutManager
import android.view.View
import com.google.gson.reflect.TypeToken
import com.pelnodor.franchise.EndLessOnScrollListener
import com.pelnodor.franchise.R
import com.pelnodor.franchise.adapter.CommissionAdapter
import com.pelnodor.franchise.base.LoadingMoreAdapter
import com.pelnodor.franchise.base.SuperBaseActivity
import com.pelnodor.franchise.bean.CommisionItem
import com.pelnodor.franchise.bean.Result
import com.pelnodor.franchise.utils.JsonParser
import com.pelnodor.franchise.utils.LogUtils
import com.pelnodor.franchise.utils.OkHttpUtils
import com.pelnodor.franchise.view.RecyclerViewNoBugLinearLayoutManager
import kotlinx.android.synthetic.main.activity_settle_month_b.*
import java.lang.ref.WeakReference
import java.net.UnknownHostException

class SettleMonthBActivity : SuperBaseActivity(){

    private val TAG = "SettleMonthBActivity"           //日志输出标志

    private var mHandler: MyHandler ?= null           //UI Handler
    private lateinit var mLayoutManager: LinearLayoutManager
    private var mAdapter: CommissionAdapter? = null           //数据适配器
    private var mOkHttpUtils: OkHttpUtils ?= null

    private val PAGE_COUNT = 10                     //每页数据
    /**
     * The same list object is handed to CommissionAdapter and is only changed in place with clear
     * and addAll, never reassigned, so index positions in the adapter match this list.
     */
    private var mDatas = ArrayList<CommisionItem>()

    private var mScrollListener: EndLessOnScrollListener ?= null
    /**
     * Gates onLoadMore; it becomes false after any failure or a short page, so scrolling stops
     * requesting until a later success sets it back to true.
     */
    private var mHasMoreData = true                       //是否还有更多数据
    /**
     * One-based page sent as the "page" parameter; loadData resets it to 1 and onLoadMore
     * increments it before each append request.
     */
    private var mCurrentPage = 1                          //当前页面

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settle_month_b)
        calculateViewHeight(mStatusView)
        mOkHttpUtils = OkHttpUtils()
        mHandler = MyHandler(this)

        initView()
        initEvent()

        // initView must run before initEvent, because initEvent reads the lateinit mLayoutManager
        // and force-unwraps mAdapter.
        loadData()
    }

    private fun initView() {
        //RecyclerView 设置
        mLayoutManager = RecyclerViewNoBugLinearLayoutManager(this)
        mRecyclerView.layoutManager = mLayoutManager
        mAdapter = CommissionAdapter(mDatas, this@SettleMonthBActivity)
        mRecyclerView.adapter = mAdapter
    }

    private fun initEvent() {
        //上拉加载更多
        mScrollListener = object:EndLessOnScrollListener(mLayoutManager!!, mAdapter!!){
            override fun onLoadMore() {
                if (mHasMoreData) {
                    // The loading flag is raised here and cleared in both loadMoreData callbacks.
                    mScrollListener?.setLoadding(true)
                    // Incremented before loadMoreData because getParams_2 reads the page number
                    // when the request is built.
                    mCurrentPage++
                    loadMoreData()
                }
            }
        }
        mRecyclerView.addOnScrollListener(mScrollListener)

        //将页面跳转放到RecycelrView的事件中
        if (mAdapter != null) {
            mAdapter!!.setOnItemClickListener(object : LoadingMoreAdapter.OnItemClickListener{
                override fun onItemClick(index: Int) {
                    val intent = Intent(this@SettleMonthBActivity,
                            SettleDetailBActivity::class.java)
                    // The click index is used directly as a position in mDatas; the item's id
                    // travels to the detail screen under the key "id".
                    intent.putExtra("id", (mDatas[index]).id) //id为进订单详情页Bundler键值
                    startActivity(intent)
                }
            })
        }
    }

    private fun loadData() {
        mLoadingView.visibility = View.VISIBLE
        mLoadingView.startAnim()

        // Reset before getParams_2 is called, so a refresh always asks for the first page even
        // after several appended pages.
        mCurrentPage = 1
        if (mOkHttpUtils != null) {
            mOkHttpUtils!!.OkHttpPost(getParams_2(),
                    "https://mall.shop.example/index.php/Api/FranchiseFinance/settlement", object : OkHttpUtils.ResponseCallback {
                override fun onFail(error: String?) {
                    LogUtils.d(TAG, error)
                    // A failed first load disables further paging; the error text goes to loadFail
                    // through msg.obj.
                    mHasMoreData = false
                    mAdapter?.setLoadingState(LoadingMoreAdapter.LOADING_INIT)

                    val msg = mHandler?.obtainMessage()
                    msg?.what = 2
                    msg?.obj = error
                    mHandler?.sendMessage(msg)
                }

                override fun onResponse(response: String?) {
                    LogUtils.d(TAG, response)
                    val result: Result<List<CommisionItem>>? =
                            JsonParser.jsonToList(response,
                                    object :TypeToken<Result<List<CommisionItem>>>(){}.type)

                    // Success needs a parsed result, errorCode 0 and non-null data; anything else
                    // falls to the error branch.
                    if (result != null && result.errorCode == 0 && result.data != null) {
                        mDatas.clear()
                        mDatas.addAll(result.data!!)
                        // With a limit of 10, a page of 7 items ends paging, while a full page of
                        // 10 keeps it open; if exactly 10 exist, the next request returns 0 and
                        // paging ends then.
                        if (result.data!!.size < PAGE_COUNT) {
                            //小于请求数量，表示没有更多
                            mHasMoreData = false
                            mAdapter?.setLoadingState(LoadingMoreAdapter.LOADING_INIT)
                        } else {
                            //不小于请求数量，表示可能有更多
                            mHasMoreData = true
                            mAdapter?.setLoadingState(LoadingMoreAdapter.LOADING_MORE)
                        }
                        mHandler?.sendEmptyMessage(1)
                    } else {
                        mHasMoreData = false
                        mAdapter?.setLoadingState(LoadingMoreAdapter.LOADING_INIT)

                        val msg = mHandler?.obtainMessage()
                        msg?.what = 2
                        // This text does not start with the UnknownHostException class name, so
                        // loadFail shows the timeout message and image for a bad server reply.
                        msg?.obj = resources.getString(R.string.unknown_error)
                        mHandler?.sendMessage(msg)
                    }
                }
            })
        }
    }

    public fun loadMoreData() {
        if (mOkHttpUtils != null) {
            mOkHttpUtils!!.OkHttpPost(getParams_2(),
                    "https://mall.shop.example/index.php/Api/FranchiseFinance/settlement", object : OkHttpUtils.ResponseCallback {
                override fun onFail(error: String?) {
                    LogUtils.d(TAG, error)
                    mScrollListener?.setLoadding(false)
                    mHasMoreData = false
                    mAdapter?.setLoadingState(LoadingMoreAdapter.LOAD_ERROR)

                    // The footer was already set to LOAD_ERROR above, so the UI step only needs to
                    // redraw the adapter.
                    mHandler?.sendEmptyMessage(3)
                }

                override fun onResponse(response: String?) {
                    LogUtils.d(TAG, response)
                    mScrollListener?.setLoadding(false)
                    val result: Result<List<CommisionItem>>? =
                            JsonParser.jsonToList(response,
                                    object :TypeToken<Result<List<CommisionItem>>>(){}.type)

                    if (result != null && result.errorCode == 0 && result.data != null) {
                        // Appends to the existing items; unlike loadData, a short page sets
                        // LOADING_NO_MORE instead of LOADING_INIT.
                        mDatas.addAll(result.data!!)
                        if (result.data!!.size < PAGE_COUNT) {
                            //小于请求数量，表示没有更多
                            mHasMoreData = false
                            mAdapter?.setLoadingState(LoadingMoreAdapter.LOADING_NO_MORE)
                        } else {
                            //不小于请求数量，表示可能有更多
                            mHasMoreData = true
                            mAdapter?.setLoadingState(LoadingMoreAdapter.LOADING_MORE)
                        }
                    } else {
                        mHasMoreData = false
                        mAdapter?.setLoadingState(LoadingMoreAdapter.LOAD_ERROR)
                    }
                    // Sent on both branches so the adapter redraws its footer, including the
                    // LOAD_ERROR state.
                    mHandler?.sendEmptyMessage(1)
                }
            })
        }
    }

    private fun loadSuccess() {
        mLoadingView.stopAnim()
        mLoadingView.visibility = View.GONE
        mAdapter?.notifyDataSetChanged()

        // An empty result after a refresh shows the no-result view instead of a blank list.
        if (mDatas.size > 0) {
            mNoResultView.visibility = View.GONE
        } else {
            mNoResultView.visibility = View.VISIBLE
        }
    }

    private fun loadFail(error: String) {
        mLoadingView.stopAnim()
        mLoadingView.visibility = View.GONE
        // Matches error text that begins with the fully qualified name
        // "java.net.UnknownHostException"; any other text is treated as a timeout.
        if (error.startsWith(UnknownHostException::class.java.name)) {
            mErrorView.setErrorText(resources.
                    getString(R.string.load_error_unknown_host))
            mErrorView.setErrorImg(R.drawable.icon_nonet)
        } else {
            mErrorView.setErrorText(resources.
                    getString(R.string.load_error_timeout))
            mErrorView.setErrorImg(R.drawable.icon_outime)
        }

        mErrorView.visibility = View.VISIBLE
        mNoResultView.visibility = View.GONE
        mAdapter?.notifyDataSetChanged()
    }

    public fun loadMoreFail() {
        mAdapter?.notifyDataSetChanged()
    }

    /**
     * Holds the activity only weakly, so queued messages do not keep a finished activity alive;
     * messages that arrive after it is collected are dropped.
     */
    private class MyHandler(activity:SettleMonthBActivity) : Handler(){
        internal var mActivity: WeakReference<SettleMonthBActivity>? = null

        init {
            mActivity = WeakReference(activity)
        }

        override fun handleMessage(msg: Message) {
            if (mActivity == null || mActivity!!.get() == null) {
                return
            }

            when (msg.what) {
                1-> mActivity?.get()?.loadSuccess()
                2-> mActivity?.get()?.loadFail(msg.obj as String)
                3-> mActivity?.get()?.loadMoreFail()
            }
        }
    }

    /**
     * Builds the POST body from the login id, the current page and PAGE_COUNT; on page 3 it sends
     * page "3" and limit "10".
     */
    fun getParams_2(): MutableMap<String, String> {
        val params = HashMap<String, String>()
        params["uid"] = mApplication.getLoginInfo().id
        params["page"] = mCurrentPage.toString()
        params["limit"] = PAGE_COUNT.toString()
       return params
    }
}
