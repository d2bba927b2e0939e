/*
 * Drives a paged list of franchise points: it posts filter parameters to a list endpoint, a count
 * endpoint and an area endpoint, then shows the results in a RecyclerView. Network callbacks only
 * update fields and adapter state, then send numbered messages to MyHandler, which calls
 * loadSuccess, loadFail, loadMoreFail or refreshTotal on the activity. loadData replaces mDatas
 * with page 1, and the endless scroll listener calls loadMoreData to append later pages.
 * mLoadGeneration links the two, so an append that was started before a fresh loadData is dropped.
 * The sort dialog writes the filter fields and restarts both the list and the total.
 */
package com.pelnodor.franchise.activity

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.support.v7.widget.LinearLayoutManager
import android.view.View
import android.widget.TextView

import com.google.gson.reflect.TypeToken
import com.pelnodor.franchise.EndLessOnScrollListener
import com.pelnodor.franchise.R
import com.pelnodor.franchise.adapter.CenterAdapter
import com.pelnodor.franchise.base.LoadingMoreAdapter
import com.pelnodor.franchise.base.SuperBaseActivity
import com.pelnodor.franchise.bean.FranchiseItem
import com.pelnodor.franchise.bean.ProvinceItem
import com.pelnodor.franchise.bean.Result
import com.pelnodor.franchise.dialog.DipanSortDialogUtil
import com.pelnodor.franchise.utils.JsonParser
import com.pelnodor.franchise.utils.LogUtils
import com.pelnodor.franchise.utils.OkHttpUtils
import com.pelnodor.franchise.view.RecyclerViewNoBugLinearLayoutManager

import java.lang.ref.WeakReference

import kotlinx.android.synthetic.main.activity_center_list.*

import org.json.JSONObject

/**
 * 易购点列表
 */
class CenterListActivity : SuperBaseActivity() {

    private val TAG = "CenterListActivity"

    /**
     * Its loadding flag is set to true in onLoadMore and cleared at the start of both loadMoreData
     * callbacks, whatever the outcome.
     */
    private lateinit var mScrollListener: EndLessOnScrollListener
    private lateinit var mLayoutManager: LinearLayoutManager
    private var mAdapter: CenterAdapter? = null
    private var mOkHttpUtils: OkHttpUtils? = null
    private var mHandler: MyHandler? = null

    /**
     * A page shorter than this marks the end: 100 items keeps LOADING_MORE, 37 items sets
     * mHasMoreData to false.
     */
    private val PAGE_COUNT = 100                               // 每页条数
    private var mDatas = ArrayList<FranchiseItem>()            // 用户数据列表
    private var mHasMoreData: Boolean = true                   // 是否还有更多数据
    /**
     * loadMoreData captures this value when it starts. For example, it captures 3, the user
     * confirms a filter and the value becomes 4, and the old page-2 reply is then ignored so that
     * it is not appended to the new list.
     */
    private var mLoadGeneration = 0                            // 每次 loadData 递增

    /**
     * This is 1-based. loadData resets it, onLoadMore increments it, and getParams_2 sends it, so
     * the count request carries it too.
     */
    var mCurrentPage = 1                                       // 当前页数
    var mSearchName = ""                                       // 搜索名称
    var mStartDate = ""                                        // 指定日期-开始
    var mEndDate = ""                                          // 指定日期-结束
    var mAreaList = ArrayList<ProvinceItem>()                  // 省市区数据
    /**
     * -1 means no region is chosen. A non-negative province index requires valid city and district
     * indexes, which getParams_2 dereferences.
     */
    var mProvinceIndex = -1
    var mCityIndex = -1
    var mDistrictIndex = -1
    /**
     * This keeps the count text exactly as the server returned it and is shown by refreshTotal.
     */
    private var mTotalCount = ""                               // 易购点总数

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_center_list)

        calculateViewHeight(mStatusView)                           // 计算状态栏高度, 修改占位View的高度

        // These must exist before the loads below. Every request and message is sent through ?.,
        // so a null here would silently skip it.
        mOkHttpUtils = OkHttpUtils()
        mHandler = MyHandler(this)

        // initView must run before initEvent, because the scroll listener and click listener
        // capture mLayoutManager and mAdapter.
        initView()
        initEvent()
        loadData()
        loadTotal()
        loadAgentArea()
    }

    private fun initView() {
        mLayoutManager = RecyclerViewNoBugLinearLayoutManager(this)
        mRecyclerView.layoutManager = mLayoutManager
        // The adapter holds mDatas itself, so mutating this list and calling notifyDataSetChanged
        // is enough to refresh the rows.
        mAdapter = CenterAdapter(mDatas, this)
        mAdapter?.setFlag(1)
        mRecyclerView.adapter = mAdapter
    }

    // 初始化监听
    private fun initEvent() {
        mScrollListener = object : EndLessOnScrollListener(mLayoutManager, mAdapter) {
            override fun onLoadMore() {
                // Once a short page, an error or a failure has cleared mHasMoreData, further
                // scroll-end events do nothing until loadData runs again.
                if (mHasMoreData) {
                    mScrollListener.loadding = true
                    // The page is incremented before the request, so getParams_2 inside
                    // loadMoreData reads the new page number.
                    mCurrentPage++
                    loadMoreData()
                }
            }
        }
        mRecyclerView.addOnScrollListener(mScrollListener)

        mAdapter?.setOnItemClickListener(object : LoadingMoreAdapter.OnItemClickListener {
            override fun onItemClick(position: Int) {
                val intent = Intent(this@CenterListActivity, TeamBOrderActivity::class.java)
                intent.putExtra("mode", 1)
                // position is used directly as an index into mDatas.
                intent.putExtra("id", mDatas[position].id)
                intent.putExtra("nickname", mDatas[position].name)
                intent.putExtra("icon", mDatas[position].icon)
                startActivity(intent)
            }
        })

        // 排序弹框
        mViewSort.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // The dialog is seeded with the current filters so that it reopens showing them.
                // Its area choices come from mAreaList, which stays empty until loadAgentArea
                // succeeds.
                val dialogUtil = DipanSortDialogUtil(this@CenterListActivity, mSearchName, mStartDate, mEndDate)
                dialogUtil.setMaskView(mViewMask)
                dialogUtil.setTitleView(mTitleView)
                dialogUtil.setAddressInfo(mAreaList, mProvinceIndex, mCityIndex, mDistrictIndex)
                dialogUtil.showSortDialog()
                dialogUtil.setListener(object : DipanSortDialogUtil.OnConfirmListener {
                    override fun onConfirm(name: String, startDate: String, endDate: String, provinceIndex: Int, cityIndex: Int, districtIndex: Int) {
                        mSearchName = name
                        mStartDate = startDate
                        mEndDate = endDate
                        mProvinceIndex = provinceIndex
                        mCityIndex = cityIndex
                        mDistrictIndex = districtIndex
                        // The new filters reach the server through getParams_2 in both loadData
                        // and loadTotal.
                        mCurrentPage = 1
                        loadData()
                        loadTotal()
                    }
                })
            }
        })
    }

    // 加载数据
    fun loadData() {
        mLoadingView.visibility = View.VISIBLE
        mLoadingView.startAnim()
        // The reset here makes loadData always fetch page 1. The generation bump invalidates any
        // loadMoreData request still in flight.
        mCurrentPage = 1
        mLoadGeneration++
        mOkHttpUtils?.OkHttpPost(getParams_2(), "https://mall.example/index.php/Api/FranchiseUser/get_agent_list", object : OkHttpUtils.ResponseCallback {
                override fun onFail(errorStr: String?) {
                    LogUtils.d(TAG, errorStr)
                    mHasMoreData = false
                    mAdapter?.setLoadingState(LoadingMoreAdapter.LOADING_INIT)
                    val msg = mHandler?.obtainMessage()
                    msg?.what = 2
                    msg?.obj = errorStr
                    mHandler?.sendMessage(msg)
                }

                override fun onResponse(responseStr: String?) {
                    LogUtils.d(TAG, responseStr)
                    val result: Result<List<FranchiseItem>>? = JsonParser.jsonToList(responseStr, object : TypeToken<Result<List<FranchiseItem>>>() {}.type)
                    if (result != null && result.errorCode == 0 && result.data != null) {
                        // A fresh load replaces the list rather than appending to it.
                        mDatas.clear()
                        mDatas.addAll(result.data)
                        if (result.data.size < PAGE_COUNT) {
                            mHasMoreData = false
                            mAdapter?.setLoadingState(LoadingMoreAdapter.LOADING_INIT)
                        } else {
                            mHasMoreData = true
                            mAdapter?.setLoadingState(LoadingMoreAdapter.LOADING_MORE)
                        }
                        // Message 1 makes the handler hide the loading and error views and refresh
                        // the rows.
                        mHandler?.sendEmptyMessage(1)
                    } else {
                        // A parse failure or a non-zero errorCode reaches loadFail with the
                        // unknown_error text. That text does not start with UnknownHostException,
                        // so the timeout message is shown.
                        mHasMoreData = false
                        mAdapter?.setLoadingState(LoadingMoreAdapter.LOADING_INIT)
                        val msg = mHandler?.obtainMessage()
                        msg?.what = 2
                        msg?.obj = resources.getString(R.string.unknown_error)
                        mHandler?.sendMessage(msg)
                    }
                }
            }
        )
    }

    // 加载更多数据
    fun loadMoreData() {
        // This is the generation this append belongs to, compared again when the reply arrives.
        val generation = mLoadGeneration
        mOkHttpUtils?.OkHttpPost(getParams_2(), "https://mall.example/index.php/Api/FranchiseUser/get_agent_list", object : OkHttpUtils.ResponseCallback {
                override fun onFail(errorStr: String?) {
                    LogUtils.d(TAG, errorStr)
                    mScrollListener.loadding = false
                    // The flag is cleared before the stale check, so a dropped reply still lets
                    // the next scroll trigger a load.
                    if (generation != mLoadGeneration) return
                    mHasMoreData = false
                    mAdapter?.setLoadingState(LoadingMoreAdapter.LOAD_ERROR)
                    mHandler?.sendEmptyMessage(3)
                }

                override fun onResponse(responseStr: String?) {
                    LogUtils.d(TAG, responseStr)
                    mScrollListener.loadding = false
                    if (generation != mLoadGeneration) return
                    val result: Result<List<FranchiseItem>>? = JsonParser.jsonToList(responseStr, object : TypeToken<Result<List<FranchiseItem>>>() {}.type)
                    if (result != null && result.errorCode == 0 && result.data != null) {
                        // Results are appended after the rows already loaded, on the assumption
                        // that mCurrentPage follows the last page fetched.
                        mDatas.addAll(result.data)
                        if (result.data.size < PAGE_COUNT) {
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
                    // Both branches send message 1, so the footer state set just above is redrawn
                    // either way.
                    mHandler?.sendEmptyMessage(1)
                }
            }
        )
    }

    /**
     * This builds the form body for both the list and the count requests. Every value is turned
     * into a String by concatenating it with "".
     */
    fun getParams_2(): Map<String, String> {
        val params = HashMap<String, String>()
        params["uid"] = mApplication.loginInfo.id
        params["page"] = "" + mCurrentPage
        params["limit"] = "" + PAGE_COUNT
        params["name"] = "" + mSearchName
        params["start_date"] = "" + mStartDate
        params["end_date"] = "" + mEndDate
        // The region is added only when a province is chosen, and then all three levels are sent.
        // For example, indexes 2, 0 and 3 send the ids of mAreaList[2], its child 0, and that
        // child's child 3.
        if (mProvinceIndex >= 0) {
            val provinceId = mAreaList[mProvinceIndex].id
            val cityId = mAreaList[mProvinceIndex].children!![mCityIndex].id
            val districtId = mAreaList[mProvinceIndex].children!![mCityIndex].children!![mDistrictIndex].id
            params["province"] = "" + provinceId
            params["city"] = "" + cityId
            params["district"] = "" + districtId
        }
        return params
    }

    // Get mAreaList from server
    private fun loadAgentArea() {
        // The area list is fetched once, in onCreate. On failure it stays empty and the dialog
        // gets no region data.
        mOkHttpUtils?.OkHttpPost(getAreaParams(), "https://mall.example/index.php/Api/franchise_user/get_agent_area", object : OkHttpUtils.ResponseCallback {
            override fun onResponse(responseStr: String?) {
                LogUtils.d(TAG, responseStr)
                val result: Result<List<ProvinceItem>>? = JsonParser.jsonToList(responseStr, object : TypeToken<Result<List<ProvinceItem>>>() {}.type)
                if (result != null && result.errorCode == 0 && result.data != null) {
                    mAreaList.clear()
                    // The list is changed in place, so the object passed earlier to the dialog
                    // sees the same contents.
                    mAreaList.addAll(result.data)
                }
            }

            override fun onFail(errorStr: String?) {}
        })
    }

    fun getAreaParams(): Map<String, String> {
        val params = HashMap<String, String>()
        params["uid"] = mApplication.loginInfo.id
        return params
    }

    fun loadTotal() {
        // This sends the same filters as the list request, so the total matches the current
        // search.
        mOkHttpUtils?.OkHttpPost(getParams_2(), "https://mall.example/index.php/Api/franchise_user/get_agent_count", object : OkHttpUtils.ResponseCallback {
            override fun onResponse(responseStr: String?) {
                LogUtils.d(TAG, responseStr)
                // A missing key, non-JSON text or a null response throws here and is swallowed. In
                // that case the total text is left as it was.
                try {
                    val jsonObject = JSONObject(responseStr)
                    val errorCode = jsonObject.getInt("error_code")
                    if (errorCode == 0) {
                        val jsonData = jsonObject.getJSONObject("data")
                        mTotalCount = jsonData.getString("count")
                        mHandler?.sendEmptyMessage(4)
                    }
                } catch (e: Exception) {}
            }

            override fun onFail(errorStr: String?) {}
        })
    }

    /**
     * The handler holds the activity weakly, so a queued message does not keep it reachable.
     * Messages that arrive after the activity is gone are dropped.
     */
    private class MyHandler internal constructor(activity: CenterListActivity) : Handler() {

        internal var mActivity: WeakReference<CenterListActivity>? = WeakReference(activity)

        override fun handleMessage(msg: Message) {
            if (mActivity?.get() == null) return
            // The message codes are 1 for a page loaded, 2 for a first-page failure with the error
            // text in obj, 3 for an append failure, and 4 for a new total.
            when (msg.what) {
                1 // Load success
                -> mActivity?.get()?.loadSuccess()
                2 // Fail
                -> mActivity?.get()?.loadFail(msg.obj as String)
                3 // Load more fail
                -> mActivity?.get()?.loadMoreFail()
                4 // Refresh total count
                -> mActivity?.get()?.refreshTotal()
            }
        }
    }

    // 刷新易购点总数
    private fun refreshTotal() {
        val total: TextView = findViewById(R.id.mtvTotal)
        // For example, a count of 58 is shown as 易购点总数(58).
        total.text = "易购点总数(" + mTotalCount + ")"
    }

    // 加载数据成功后的处理
    private fun loadSuccess() {
        mLoadingView.stopAnim()
        mLoadingView.visibility = View.GONE
        mErrorView.visibility = View.GONE
        mAdapter?.notifyDataSetChanged()
        // An empty first page shows the no-result view instead of a blank list.
        if (mDatas.size > 0) {
            mNoResultView.visibility = View.GONE
        } else {
            mNoResultView.visibility = View.VISIBLE
        }
    }

    // 加载数据失败后的处理
    private fun loadFail(errorStr: String) {
        mLoadingView.stopAnim()
        mLoadingView.visibility = View.GONE
        // Only errors whose text begins with UnknownHostException show the no-network image. Every
        // other error text gets the timeout message.
        if (errorStr.startsWith("java.net.UnknownHostException")) {
            mErrorView.setErrorText(resources.getString(R.string.load_error_unknown_host))
            mErrorView.setErrorImg(R.drawable.icon_nonet)
        } else {
            mErrorView.setErrorText(resources.getString(R.string.load_error_timeout))
            mErrorView.setErrorImg(R.drawable.icon_outime)
        }
        mErrorView.visibility = View.VISIBLE
        mNoResultView.visibility = View.GONE
        mAdapter?.notifyDataSetChanged()
    }

    // 加载更多数据失败后的处理
    fun loadMoreFail() {
        // The footer state was already set to LOAD_ERROR in loadMoreData, so a redraw is all that
        // is needed here.
        mAdapter?.notifyDataSetChanged()
    }

}
