/*
 * Shows a paged list of points records fetched by POST, with a drop-down popup that filters the
 * list by type. onCreate builds the views, installs an endless-scroll listener and issues the
 * first request. loadData starts again from page 1 and replaces the list, while the scroll
 * listener bumps the page and calls loadMoreData, which appends. Each response callback updates
 * the shared mDatas list and the adapter's footer state, then posts a message to MyHandler.
 * MyHandler calls loadSuccess, loadFail or loadMoreFail through a weak reference. The request
 * parameters and the scroll listener share mCurrentPage, mType and mHasMoreData.
 */
package com.pelnodor.franchise.activity

import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.support.v7.widget.LinearLayoutManager
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView

import com.pelnodor.franchise.EndLessOnScrollListener
import com.pelnodor.franchise.R
import com.pelnodor.franchise.adapter.IntegralAdapter
import com.pelnodor.franchise.base.LoadingMoreAdapter
import com.pelnodor.franchise.base.SuperBaseActivity
import com.pelnodor.franchise.bean.IntegralItem
import com.pelnodor.franchise.bean.Result
import com.pelnodor.franchise.utils.JsonParser
import com.pelnodor.franchise.utils.LogUtils
import com.pelnodor.franchise.utils.OkHttpUtils
import com.pelnodor.franchise.utils.StatusBarUtils
import com.pelnodor.franchise.view.RecyclerViewNoBugLinearLayoutManager
import kotlinx.android.synthetic.main.activity_integral_detail.*

import java.lang.ref.WeakReference

class IntegralDetailActivity: SuperBaseActivity() {

    private val TAG = "IntegralDetailActivity"

    private var mOkHttpUtils: OkHttpUtils? = null
    private var mHandler: MyHandler? = null
    private var mLayoutManager: LinearLayoutManager? = null
    private var mAdapter: IntegralAdapter? = null

    /**
     * Sent as "limit". A response shorter than this counts as the last page: 7 items against 10
     * stops further loading.
     */
    private val PAGE_COUNT = 10
    /**
     * IntegralAdapter holds this same list. loadData clears and refills it and loadMoreData
     * appends to it, so the adapter is notified only later, in loadSuccess, loadFail or
     * loadMoreFail.
     */
    private var mDatas = ArrayList<IntegralItem>()
    /**
     * onLoadMore checks this flag. Any failure or short page sets it false, and only a later full
     * page sets it true again.
     */
    private var mHasMoreData = true
    /**
     * A 1-based page number sent as "page". loadData resets it to 1, and onLoadMore increments it
     * before calling loadMoreData.
     */
    private var mCurrentPage = 1

    private var mScrollListener: EndLessOnScrollListener? = null

    // 0: all types, 1: points spent, 2: points received
    private var mType = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_integral_detail)

        calculateViewHeight(mStatusView)

        mOkHttpUtils = OkHttpUtils()
        mHandler = MyHandler(this)

        // The order matters. initEvent needs the mLayoutManager and mAdapter that initView
        // creates, and loadData's callbacks post through mHandler, which is set just above.
        initView()
        initEvent()
        loadData()
    }

    private fun initView() {
        val statusBarHeight = StatusBarUtils.getStatusBarHeight(this)
        // The cast needs mStatusView's parent to be a LinearLayout. The height is then set to the
        // system status bar height.
        val statusParams = mStatusView.layoutParams as LinearLayout.LayoutParams
        statusParams.height = statusBarHeight

        mLayoutManager = RecyclerViewNoBugLinearLayoutManager(this)
        mRecyclerView.layoutManager = mLayoutManager

        mAdapter = IntegralAdapter(mDatas, this)
        mRecyclerView.adapter = mAdapter
    }

    private fun initEvent() {
        mScrollListener = object : EndLessOnScrollListener(mLayoutManager, mAdapter) {
            override fun onLoadMore() {
                if (mHasMoreData){
                    // Marks a load as in progress before the request. Both loadMoreData callbacks
                    // clear the mark.
                    mScrollListener?.setLoadding(true)
                    // Incremented before the request so getParams_2 sends the next page number. It
                    // is not rolled back if the request fails.
                    mCurrentPage++
                    loadMoreData()
                }
            }
        }
        mRecyclerView.addOnScrollListener(mScrollListener)

        mTypeView.setOnClickListener { showTypeDialog() }
    }

    private fun showTypeDialog() {
        val v = layoutInflater.inflate(R.layout.dialog_integral_type, null)
        val popUpWindow = PopupWindow(v, LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT)
        popUpWindow.isFocusable = true
        popUpWindow.isOutsideTouchable = true
        popUpWindow.showAsDropDown(mTypeView, 0, 0, Gravity.BOTTOM)

        v?.let {
            val mode1 = it.findViewById<View>(R.id.view_mode1)
            val mode2 = it.findViewById<View>(R.id.view_mode2)
            val mode3 = it.findViewById<View>(R.id.view_mode3)

            val mode1Tv = it.findViewById<TextView>(R.id.mode1_tv)
            val mode2Tv = it.findViewById<TextView>(R.id.mode2_tv)
            val mode3Tv = it.findViewById<TextView>(R.id.mode3_tv)

            val containerView = it.findViewById<View>(R.id.container_view)

            // Highlights the current filter. mType 0, 1 and 2 map to the mode1, mode2 and mode3
            // labels.
            when(mType){
                0 -> {mode1Tv.setTextColor(Color.parseColor("#B21E1B"))}
                1 -> {mode2Tv.setTextColor(Color.parseColor("#B21E1B"))}
                2 -> {mode3Tv.setTextColor(Color.parseColor("#B21E1B"))}
            }

            mode1.setOnClickListener {
                popUpWindow.dismiss()
                // Picking the filter that is already active only closes the popup and sends no
                // request.
                if (mType != 0){
                    mType = 0
                    mTypeTv.text = "全部类型"
                    loadData()
                }
            }
            mode2.setOnClickListener {
                popUpWindow.dismiss()
                if (mType != 1){
                    mType = 1
                    mTypeTv.text = "积分支出"
                    loadData()
                }
            }
            mode3.setOnClickListener {
                popUpWindow.dismiss()
                if (mType != 2){
                    mType = 2
                    mTypeTv.text = "积分入账"
                    loadData()
                }
            }
            // Tapping the area outside the three options just closes the popup.
            containerView.setOnClickListener { popUpWindow.dismiss() }
        }
    }

    private fun loadData() {
        mLoadingView.visibility = View.VISIBLE
        mLoadingView.startAnim()
        // Reset before getParams_2 runs, so a filter change always requests page 1.
        mCurrentPage = 1
        mOkHttpUtils?.OkHttpPost(getParams_2(), "https://mall.example/index.php/Api/FranchiseFinance/integral_log", object : OkHttpUtils.ResponseCallback {
            override fun onFail(errorStr: String?) {
                LogUtils.d(TAG, errorStr)
                mHasMoreData = false
                mAdapter?.setLoadingState(LoadingMoreAdapter.LOADING_INIT)
                val msg = mHandler?.obtainMessage()
                msg?.what = MyHandler.LOAD_FAIL
                msg?.obj = errorStr
                mHandler?.sendMessage(msg)
            }

            override fun onResponse(responseStr: String?) {
                LogUtils.d(TAG, responseStr)
                val resultType = LoadDataResultType()
                val result: Result<List<IntegralItem>>? = JsonParser.jsonToList(responseStr, resultType.type)
                // Success needs a parsed result, errorCode 0 and non-null data. Anything else goes
                // to the generic failure branch.
                if (null != result && result.errorCode == 0 && null != result.data) {
                    // Replaces the list rather than appending to it, so switching the filter drops
                    // the rows of the earlier type.
                    mDatas.clear()
                    mDatas.addAll(result.data)
                    // With PAGE_COUNT 10, a page of 10 items leaves the LOADING_MORE footer on. A
                    // page of 9 sets LOADING_INIT and stops paging.
                    if (result.data.size < PAGE_COUNT) {
                        mHasMoreData = false
                        mAdapter?.setLoadingState(LoadingMoreAdapter.LOADING_INIT)
                    } else {
                        mHasMoreData = true
                        mAdapter?.setLoadingState(LoadingMoreAdapter.LOADING_MORE)
                    }
                    mHandler?.sendEmptyMessage(MyHandler.LOAD_SUCCESS)
                } else {
                    mHasMoreData = false
                    mAdapter?.setLoadingState(LoadingMoreAdapter.LOADING_INIT)
                    val msg = mHandler?.obtainMessage()
                    msg?.what = MyHandler.LOAD_FAIL
                    // Parse and server errors use this generic text. It does not start with
                    // UnknownHostException, so loadFail shows the timeout message for it.
                    msg?.obj = resources.getString(R.string.unknown_error)
                    mHandler?.sendMessage(msg)
                }
            }
        })
    }

    fun loadMoreData(){
        mOkHttpUtils?.OkHttpPost(getParams_2(), "https://mall.example/index.php/Api/FranchiseFinance/integral_log", object : OkHttpUtils.ResponseCallback {
            override fun onFail(errorStr: String?) {
                LogUtils.d(TAG, errorStr)
                // Clears the in-progress mark so the scroll listener can trigger again.
                mScrollListener?.setLoadding(false)
                mHasMoreData = false
                mAdapter?.setLoadingState(LoadingMoreAdapter.LOAD_ERROR)
                mHandler?.sendEmptyMessage(MyHandler.LOAD_MORE_FAIL)
            }

            override fun onResponse(responseStr: String?) {
                LogUtils.d(TAG, responseStr)
                mScrollListener?.setLoadding(false)
                // A page-load failure keeps the rows already shown and only switches the footer to
                // LOAD_ERROR.
                val result: Result<List<IntegralItem>>? = JsonParser.jsonToList(responseStr, LoadMoreDataResultType().type)
                if (null != result && result.errorCode == 0 && null != result.data) {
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
                // Sent even on the error branch so loadSuccess redraws the list and shows the new
                // footer state. It also hides mErrorView.
                mHandler?.sendEmptyMessage(MyHandler.LOAD_SUCCESS)
            }
        })
    }

    private fun loadSuccess() {
        mLoadingView.stopAnim()
        mLoadingView.visibility = View.GONE
        mErrorView.visibility = View.GONE
        mAdapter?.notifyDataSetChanged()

        // After a full reload, an empty list shows the no-result view instead of a blank list.
        if (mDatas.size > 0){
            mNoResultView.visibility = View.GONE
        }else{
            mNoResultView.visibility = View.VISIBLE
        }
    }

    private fun loadFail(errorStr: String){
        mLoadingView.stopAnim()
        mLoadingView.visibility = View.GONE

        when {
            // Matches the start of the error text. Only an unknown-host error gets the no-network
            // image and message, and every other failure shows the timeout one.
            errorStr.startsWith("java.net.UnknownHostException") -> {
                mErrorView.setErrorText(resources.getString(R.string.load_error_unknown_host))
                mErrorView.setErrorImg(R.drawable.icon_nonet)
            }
            else -> {
                mErrorView.setErrorText(resources.getString(R.string.load_error_timeout))
                mErrorView.setErrorImg(R.drawable.icon_outime)
            }
        }
        mErrorView.visibility = View.VISIBLE
        mNoResultView.visibility = View.GONE
        // Redraws the list so it reflects the footer state set in the failing callback.
        mAdapter?.notifyDataSetChanged()
    }

    /**
     * The adapter state is already LOAD_ERROR at this point, so a redraw is enough to show the
     * error footer.
     */
    fun loadMoreFail() {
        mAdapter?.notifyDataSetChanged()
    }

    /**
     * Reads mCurrentPage and mType when it is called, so callers must set both first. uid comes
     * from the logged-in user.
     */
    fun getParams_2() : Map<String, String>{
        val params = HashMap<String, String>()
        params["uid"] = mApplication.loginInfo.id
        params["page"] = mCurrentPage.toString()
        params["limit"] = PAGE_COUNT.toString()
        params["type"] = mType.toString()
        return params
    }

    /**
     * A Kotlin nested class holds no implicit reference to the activity. The WeakReference lets
     * the activity be collected, and messages that arrive after that are ignored.
     */
    private class MyHandler(activity: IntegralDetailActivity) : Handler() {
        internal var mActivity: WeakReference<IntegralDetailActivity>? = null
        init {
            mActivity = WeakReference(activity)
        }
        override fun handleMessage(msg: Message) {
            if(null != mActivity && null != mActivity?.get()) {
                when (msg.what) {
                    LOAD_SUCCESS -> mActivity?.get()?.loadSuccess()
                    // msg.obj is cast to String. Both LOAD_FAIL senders in loadData put the error
                    // text there.
                    LOAD_FAIL -> mActivity?.get()?.loadFail(msg.obj as String)
                    LOAD_MORE_FAIL -> mActivity?.get()?.loadMoreFail()
                }
            }
        }

        companion object {
            /**
             * Values for msg.what, shared by the senders in the activity and handleMessage.
             */
            const val LOAD_SUCCESS = 0X0001
            const val LOAD_FAIL = 0X0002
            const val LOAD_MORE_FAIL = 0X0003
        }
    }
}
