/*
 * Shows a paged list of recommended franchise users, with a filter dialog and a total count.
 * loadData and loadTotal POST the same fields from getParams_2: the page, a limit of 100 and the
 * filters. Their callbacks never touch views. Instead they post codes 1, 2 or 3 to MyHandler,
 * which calls loadSuccess, loadFail or refreshTotal if the activity is still alive. Load-more
 * raises mCurrentPage, and confirming the filter dialog resets it to 1 and reloads both requests.
 * A page-1 response replaces mDatas, while later pages are appended to it.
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
import com.pelnodor.franchise.adapter.RecommendAdapter
import com.pelnodor.franchise.base.SuperBaseActivity
import com.pelnodor.franchise.bean.FranchiseItem
import com.pelnodor.franchise.bean.Result
import com.pelnodor.franchise.dialog.RecommendSortDialogUtil
import com.pelnodor.franchise.utils.JsonParser
import com.pelnodor.franchise.utils.LogUtils
import com.pelnodor.franchise.utils.OkHttpUtils
import com.pelnodor.franchise.view.RecyclerViewNoBugLinearLayoutManager

import java.lang.ref.WeakReference

import kotlinx.android.synthetic.main.activity_recommend_list.*

import org.json.JSONObject

/**
 * 推荐加盟列表
 */
class RecommendListActivity : SuperBaseActivity() {

    private val TAG: String = "RecommendListActivity"
    /**
     * Page size sent as "limit". A response of exactly this many items is taken to mean another
     * page may exist.
     */
    private val PAGE_COUNT: Int = 100
    /**
     * The adapter shows this same list, so clearing or appending here in place is what it displays
     * after a refresh.
     */
    private var mDatas: ArrayList<FranchiseItem> = arrayListOf()
    private var mAdapter: RecommendAdapter? = RecommendAdapter(mDatas)
    private var mOkHttpUtils: OkHttpUtils? = null
    private var mHandler: MyHandler? = null
    /**
     * 1-based page number sent as "page". Load-more raises it, a filter confirm resets it to 1,
     * and a failed later page lowers it.
     */
    var mCurrentPage: Int = 1
    private var mHasMoreData: Boolean = true
    private var mLayoutManager: LinearLayoutManager? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_recommend_list)

        mOkHttpUtils = OkHttpUtils()
        // The handler is built here on the main thread, so handleMessage runs there too and may
        // safely update views.
        mHandler = MyHandler(this)

        initView()
        initEvent()

        // The list and the total are requested independently, and either reply may arrive first.
        loadData()
        loadTotal()
    }

    private fun initView() {
        mLayoutManager = RecyclerViewNoBugLinearLayoutManager(this@RecommendListActivity)
        mRecyclerView.layoutManager = mLayoutManager
        mAdapter = RecommendAdapter(mDatas)
        mRecyclerView.adapter = mAdapter
    }

    private fun initEvent() {
        // The page is raised before the request is sent, and loadFail takes the raise back if the
        // request fails.
        mAdapter!!.setOnLoadMoreListener(object: BaseQuickAdapter.RequestLoadMoreListener {
            override fun onLoadMoreRequested() {
                mCurrentPage += 1
                loadData()
            }
        }, mRecyclerView)

        // i indexes mDatas directly because it is the list the adapter displays.
        mAdapter!!.setOnItemClickListener { adapter, view, i ->
            val intent: Intent = Intent(this@RecommendListActivity, IndirectShopActivity::class.java)
            intent.putExtra("type", 1)
            intent.putExtra("recommend_uid", mDatas[i].id)
            intent.putExtra("nickname", mDatas[i].nickname)
            intent.putExtra("icon", mDatas[i].icon)
            startActivity(intent)
        }

        mViewSort.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                // The dialog is seeded with the current filters, so it reopens showing them.
                val recommendSortDialogUtil = RecommendSortDialogUtil(this@RecommendListActivity, mSearchName, mStartDate, mEndDate)
                recommendSortDialogUtil.setMaskView(mViewMask)
                recommendSortDialogUtil.setTitleView(mTitleView)
                recommendSortDialogUtil.showSortDialog()
                recommendSortDialogUtil.setListener(object : RecommendSortDialogUtil.OnConfirmListener {
                    override fun onConfirm(name: String, startDate: String, endDate: String) {
                        mSearchName = name
                        mStartDate = startDate
                        mEndDate = endDate
                        // Resetting to page 1 makes the reply replace the list instead of
                        // appending to it. The total is fetched again because the filters change
                        // it.
                        mCurrentPage = 1
                        loadData()
                        loadTotal()
                    }
                })
            }
        })
    }

    /**
     * These filters are sent as name, start_date and end_date. They stay empty until the dialog is
     * confirmed.
     */
    var mSearchName: String = ""
    var mStartDate: String = ""
    var mEndDate: String = ""
    /**
     * Posts the current page and filters. Only a parsed result with error code 0 and non-null data
     * updates mDatas and mHasMoreData and posts code 1. Any other outcome posts code 2 with the
     * error text.
     */
    fun loadData() {
        if (mOkHttpUtils != null) {
            mOkHttpUtils!!.OkHttpPost(getParams_2(), "https://mall.franchise-shop.example/index.php/Api/franchise_user/get_recommend_pusher_lists", object: OkHttpUtils.ResponseCallback {
                override fun onFail(errorStr: String?) {
                    LogUtils.d(TAG, errorStr)
                    var msg: Message? = null
                    if (mHandler != null) {
                        msg = mHandler!!.obtainMessage()
                    }
                    if (msg != null) {
                        msg.what = 2
                    }
                    if (msg != null) {
                        msg.obj = errorStr
                    }
                    if (mHandler != null) {
                        mHandler!!.sendMessage(msg)
                    }
                }

                override fun onResponse(responseStr: String?) {
                    LogUtils.d(TAG, responseStr)
                    val result: Result<List<FranchiseItem>>? = JsonParser.jsonToList(responseStr, object: TypeToken<Result<List<FranchiseItem>>>() {}.type)
                    if (result != null) {
                        if (result.errorCode == 0) {
                            if (result.data != null) {
                                // 加载第一页时先清空之前的数据
                                if (mCurrentPage == 1) {
                                    mDatas.clear()
                                }
                                mDatas.addAll(result.data)
                                // For example, 100 returned items give true and keep load-more on,
                                // while 37 items give false and lead to loadMoreEnd.
                                mHasMoreData = result.data.size == PAGE_COUNT

                                mHandler?.sendEmptyMessage(1)
                                // Returning here skips the failure message below.
                                return
                            }
                        }
                    }

                    // This point is reached when parsing fails, errorCode is nonzero or data is
                    // null, and the generic unknown-error text is reported.
                    var msg: Message? = null
                    if (mHandler != null) {
                        msg = mHandler!!.obtainMessage()
                    }
                    if (msg != null) {
                        msg!!.what = 2
                    }
                    if (msg != null) {
                        msg!!.obj = resources.getString(R.string.unknown_error)
                    }
                    if (mHandler != null) {
                        mHandler!!.sendMessage(msg)
                    }
                }

            })
        }
    }

    /**
     * Builds the form fields for both requests from the current state. Each value is turned into a
     * string, so page 2 becomes "2".
     */
    fun getParams_2(): Map<String, String> {
        var params = HashMap<String, String>()
        params.put("uid", mApplication.getLoginInfo().id)
        params.put("page", "" + mCurrentPage)
        params.put ("limit", "" + PAGE_COUNT)
        params.put ("name", "" + mSearchName)
        params.put ("start_date", "" + mStartDate)
        params.put ("end_date", "" + mEndDate)
        return params
    }

    /**
     * Holds the "total" text from the last successful count reply, and refreshTotal displays it.
     */
    private var mTotalCount: String = ""
    fun loadTotal() {
        if (mOkHttpUtils != null) {
            mOkHttpUtils!!.OkHttpPost(getParams_2(), "https://mall.franchise-shop.example/index.php/Api/franchise_user/get_recommend_pusher_number", object: OkHttpUtils.ResponseCallback {
                override fun onResponse(responseStr: String?) {
                    LogUtils.d(TAG, responseStr)
                    try {
                        var jsonObject: JSONObject = JSONObject(responseStr)
                        // Only error_code 0 updates the count. Bad JSON or missing fields throw
                        // into the catch, which leaves the previous count shown.
                        if (jsonObject.getInt("error_code") == 0) {
                            mTotalCount = jsonObject.getJSONObject("data").getString("total")
                            mHandler?.sendEmptyMessage(3)
                        }
                    } catch (e: Exception) {
                    }
                }

                override fun onFail(errorStr: String?) {

                }
            })
        }
    }

    private fun refreshTotal() {
        // For example, a total of "12" is shown as 数量(12).
        mtvTotal.text = "数量(" + mTotalCount + ")"
    }

    /**
     * Runs on the main thread through code 1. It refreshes the list, then sets the load-more
     * footer state.
     */
    private fun loadSuccess() {
        // 停止加载动画，隐藏加载布局和错误提示
        mLoadingView.stopAnim()
        mLoadingView.visibility = View.GONE
        mErrorView.visibility = View.GONE

        mAdapter!!.notifyDataSetChanged()
        // An empty first page shows the empty view instead of the load-more footer.
        if ((mCurrentPage == 1) && (mDatas.size == 0)) {
            showEmptyView(mAdapter!!)
        } else {
            // loadMoreComplete lets the footer ask for the next page, while loadMoreEnd stops
            // further requests.
            if (mHasMoreData) {
                mAdapter!!.loadMoreComplete()
            } else {
                mAdapter!!.loadMoreEnd()
            }
        }
    }

    /**
     * Runs through code 2 with either the network error text or the unknown-error string.
     */
    private fun loadFail(errorStr: String) {
        // A failed later page is requested again on retry.
        if (mCurrentPage > 1) {
            // For example, if page 3 fails the page drops to 2, and the next load-more raises it
            // to 3 again.
            mCurrentPage -= 1
            mAdapter?.loadMoreFail()
        }

        // 停止加载动画，隐藏加载布局
        mLoadingView.stopAnim()
        mLoadingView.visibility = View.GONE

        // 显示网络错误提示
        if (errorStr.startsWith("java.net.UnknownHostException")) {
            mErrorView.setErrorText(resources.getString(R.string.load_error_unknown_host))
            mErrorView.setErrorImg(R.drawable.icon_nonet)
        } else {
            mErrorView.setErrorText(resources.getString(R.string.load_error_timeout))
            mErrorView.setErrorImg(R.drawable.icon_outime)
        }
        mErrorView.visibility = View.VISIBLE

        // 隐藏无数据
        mNoResultView.visibility = View.GONE

        if (mAdapter != null) {
            mAdapter!!.notifyDataSetChanged()
        }
    }

    /**
     * Holds the activity weakly, so a pending message does not keep a finished activity reachable.
     * Codes 1, 2 and 3 map to loadSuccess, loadFail and refreshTotal, and any other code is
     * ignored.
     */
    private class MyHandler : Handler {
        internal var mActivity: WeakReference<RecommendListActivity>? = null

        constructor(activity: RecommendListActivity) {
            mActivity = WeakReference(activity)
        }

        override fun handleMessage(msg: Message) {
            // Drops the message once the activity has been collected.
            if (mActivity == null || mActivity!!.get() == null) {
                return
            }

            when (msg.what) {
                2 -> {
                    if (mActivity != null) {
                        if (mActivity!!.get() != null) {
                            // Both senders of code 2 put the error text in obj.
                            mActivity!!.get()!!.loadFail(msg.obj as String)
                            return
                        }
                    }
                }
                1 -> {
                    if (mActivity != null) {
                        if (mActivity!!.get() != null) {
                            mActivity!!.get()!!.loadSuccess()
                            return
                        }
                    }
                }
                3 -> {
                    if (mActivity != null) {
                        if (mActivity!!.get() != null) {
                            mActivity!!.get()!!.refreshTotal()
                            return
                        }
                    }
                }
            }
        }

    }

}
