/*
 * Shows a paged list of bonus records for the logged-in user in one of three modes taken from the
 * launching intent, plus a detail dialog for a tapped record. onCreate reads the mode, builds the
 * views and fires three independent POST requests: the first page of records, the totals, and the
 * user level info that the filter dialog needs. Tapping a row fires a fourth request for that
 * record's detail. Network callbacks only store data and then send a numbered message to
 * MyHandler, which calls the matching UI method on the looper the handler was created on. The
 * filter fields are shared by every request builder, and confirming the sort dialog replaces them
 * and then reloads the totals and the first page.
 */
package com.pelnodor.franchise.activity

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.support.v7.app.AlertDialog
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.google.gson.reflect.TypeToken
import com.pelnodor.franchise.EndLessOnScrollListener
import com.pelnodor.franchise.R
import com.pelnodor.franchise.adapter.CommissionDetailAdapter
import com.pelnodor.franchise.base.LoadingMoreAdapter
import com.pelnodor.franchise.base.SuperBaseActivity
import com.pelnodor.franchise.bean.CommissionDetail
import com.pelnodor.franchise.bean.Result
import com.pelnodor.franchise.bean.TeamOrderItem
import com.pelnodor.franchise.bean.UserFinance
import com.pelnodor.franchise.dialog.CommisionSortDialogUtil
import com.pelnodor.franchise.transformation.CircleTransform
import com.pelnodor.franchise.utils.JsonParser
import com.pelnodor.franchise.utils.LogUtils
import com.pelnodor.franchise.utils.OkHttpUtils
import com.pelnodor.franchise.view.ErrorView
import com.pelnodor.franchise.view.LoadingView
import com.pelnodor.franchise.view.RecyclerViewNoBugLinearLayoutManager
import com.pelnodor.franchise.view.TitleView2

import java.lang.ref.WeakReference

import org.json.JSONObject

class TeamBOrderActivity : SuperBaseActivity() {

    private val TAG = "TeamBOrderActivity"
    private var mAdapter: TeamOrderAdapter? = null
    /**
     * Used both as the page size sent in limit and as the end-of-list test: a page that returns
     * fewer rows than this means there is nothing more to fetch.
     */
    private val PAGE_COUNT = 10
    private var mDatas = ArrayList<TeamOrderItem>()
    private lateinit var mLayoutManager: LinearLayoutManager
    private var mScrollListener: EndLessOnScrollListener? = null
    /**
     * Gates onLoadMore. It is cleared on any failure or short page, so scrolling stops requesting
     * until loadData runs again.
     */
    private var mHasMoreData: Boolean = true
    /**
     * Page number sent with every list request. loadData resets it to 1, and onLoadMore increments
     * it before loadMoreData reads it.
     */
    private var mCurrentPage = 1
    /**
     * Bumped by each loadData. loadMoreData captures it so that a page answering after a reload,
     * such as one caused by new filters, is dropped instead of being appended to the fresh list.
     */
    private var mLoadGeneration = 0
    private var mOkHttpUtils: OkHttpUtils? = null
    /**
     * Every network result reaches the UI through this handler's message codes 1 to 5.
     */
    internal var mHandler: MyHandler? = null
    internal var mMode = 0  //默认是0，0团队佣金列表，1团队单个用户佣金明细，2个人间接收益
    private var mBuyUid: String? = null    //团队成员ID（购买者ID）
    private var mNickname: String? = null
    private var mIcon: String? = null

    /**
     * Filter values that getParams_2 sends with every list and totals request. They are passed
     * into the sort dialog, and its onConfirm replaces all of them at once.
     */
    internal var mOrderNo = ""
    internal var mStartDate = ""
    internal var mEndDate = ""
    internal var mStatus = 0
    internal var mSettlement = 0
    internal var mType = 0

    /**
     * Stays null until loadUserLevelInfo succeeds. Until then, tapping the sort view does nothing.
     */
    private var mUserInfo: UserFinance? = null

    /**
     * True from when the sort dialog is shown until one second after it is dismissed. While it is
     * true, row taps do not request a detail.
     */
    internal var mIsDialogShow = false

    /**
     * Raw strings from the totals response. loadTotal writes them, and refreshTotal shows them
     * after message 4.
     */
    private var mTotalAmount = ""
    private var mWaitAmount = ""

    /**
     * Shared by loadCommisionDetail, which refills it, and by the adapter of each detail dialog,
     * which reads it by position.
     */
    private var mCommisionDetailDatas = ArrayList<CommissionDetail>()


    private fun refreshTotal() {
        val tvTotal = findViewById<TextView>(R.id.mTvTotal)
        tvTotal.text = mTotalAmount
        val tvTotal2 = findViewById<TextView>(R.id.mTvTotal2)
        tvTotal2.text = mWaitAmount
    }

    /**
     * Message 1 hides the loading and error views and redraws the list. The empty-result view is
     * shown only when mDatas holds no rows after the load.
     */
    private fun loadSuccess() {
        findViewById<LoadingView>(R.id.mLoadingView).stopAnim()
        findViewById<LoadingView>(R.id.mLoadingView).visibility = View.GONE
        findViewById<ErrorView>(R.id.mErrorView).visibility = View.GONE
        mAdapter?.notifyDataSetChanged()

        if (mDatas.size > 0) {
            findViewById<RelativeLayout>(R.id.mNoResultView).visibility = View.GONE
        } else {
            findViewById<RelativeLayout>(R.id.mNoResultView).visibility = View.VISIBLE
        }
    }

    private fun loadFail(errorStr: String) {
        findViewById<LoadingView>(R.id.mLoadingView).stopAnim()
        findViewById<LoadingView>(R.id.mLoadingView).visibility = View.GONE
        // Only an error text starting with the UnknownHostException class name gets the no-network
        // text and image. Every other string, including the unknown_error text sent for a bad
        // response, is shown as a timeout.
        if (errorStr.startsWith("java.net.UnknownHostException")) {
            findViewById<ErrorView>(R.id.mErrorView).setErrorText(resources.getString(R.string.load_error_unknown_host))
            findViewById<ErrorView>(R.id.mErrorView).setErrorImg(R.drawable.icon_nonet)
        } else {
            findViewById<ErrorView>(R.id.mErrorView).setErrorText(resources.getString(R.string.load_error_timeout))
            findViewById<ErrorView>(R.id.mErrorView).setErrorImg(R.drawable.icon_outime)
        }
        findViewById<ErrorView>(R.id.mErrorView).visibility = View.VISIBLE
        // Hidden so that the error view and the empty-result view never show together.
        findViewById<RelativeLayout>(R.id.mNoResultView).visibility = View.GONE
        mAdapter?.notifyDataSetChanged()
    }

    /**
     * Message 3 only redraws the list, so the adapter shows the LOAD_ERROR state that loadMoreData
     * set.
     */
    fun loadMoreFail() {
        mAdapter?.notifyDataSetChanged()
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_team_order)
        calculateViewHeight(findViewById(R.id.mStatusView))

        // Both must exist before the three loads below, because each load reaches them through ?.
        // and would otherwise send nothing.
        mOkHttpUtils = OkHttpUtils()
        mHandler = MyHandler(this)
        mMode = intent.getIntExtra("mode", 0)
        if (mMode == 1) {
            mBuyUid = intent.getStringExtra("id")
            mNickname = intent.getStringExtra("nickname")
            mIcon = intent.getStringExtra("icon")
        } else if (mMode == 2) {
            mStartDate = intent.getStringExtra("start_date") ?: ""
            mEndDate = intent.getStringExtra("end_date") ?: ""
            mType = 2
        }
        // initView must run first, because initEvent uses the lateinit mLayoutManager and the
        // adapter that initView creates.
        initView()
        initEvent()
        loadData()
        loadTotal()
        loadUserLevelInfo()
    }

    private fun initView() {
        // The mode chooses the title and whether the member header (avatar and nickname from the
        // intent) or the caption text is visible. Any other mode value only sets up the list.
        if (mMode == 0) {

            findViewById<TitleView2>(R.id.mTitleView).setTitleText("奖金记录")
            findViewById<LinearLayout>(R.id.mViewUserInfo).visibility = View.GONE
            findViewById<TextView>(R.id.mTv).visibility = View.VISIBLE

        } else if (mMode == 1) {

            findViewById<TitleView2>(R.id.mTitleView).setTitleText("奖金明细")
            findViewById<TextView>(R.id.mTv).visibility = View.GONE
            findViewById<LinearLayout>(R.id.mViewUserInfo).visibility = View.VISIBLE
            Glide.with(this)
                    .load(mIcon)
                    .transform(CircleTransform(this), CenterCrop(this))
                    .into(findViewById<ImageView>(R.id.mImgAvatar))
            findViewById<TextView>(R.id.mTvNickname).text = mNickname

        } else if (mMode == 2) {

            findViewById<TitleView2>(R.id.mTitleView).setTitleText("奖金明细")
            findViewById<LinearLayout>(R.id.mViewUserInfo).visibility = View.GONE
            findViewById<TextView>(R.id.mTv).visibility = View.VISIBLE
            findViewById<TextView>(R.id.mTv).text = "间接推荐奖金"
        }

        // mDatas itself is handed to the adapter. The loads later change that list in place and
        // then just call notifyDataSetChanged.
        mLayoutManager = RecyclerViewNoBugLinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.mRecyclerView).layoutManager = mLayoutManager
        mAdapter = TeamOrderAdapter(mDatas, this)
        findViewById<RecyclerView>(R.id.mRecyclerView).adapter = mAdapter
    }


    private fun initEvent() {
        mScrollListener = object : EndLessOnScrollListener(mLayoutManager, mAdapter) {
            // The page is incremented before loadMoreData because getParams_2 reads mCurrentPage.
            // For example, after a full first page of 10 rows, the next request asks for page 2.
            override fun onLoadMore() {
                if (mHasMoreData) {
                    mScrollListener?.setLoadding(true)
                    mCurrentPage++
                    loadMoreData()
                }
            }
        }

        findViewById<RecyclerView>(R.id.mRecyclerView).addOnScrollListener(mScrollListener)
        mAdapter?.setOnItemClickListener { position ->
            if (!mIsDialogShow) {
                // Row taps are ignored while the sort dialog is up and for one second after it
                // closes, so taps landing right after it closes do not open a detail.
                loadCommisionDetail(mDatas[position].id)
            }
        }

        findViewById<LinearLayout>(R.id.mViewSort)
                .setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View) {
                        // Ignored until the user level info has loaded, because the dialog is
                        // built with it.
                        if (mUserInfo != null) {
                            val mCommisionSortDialog = CommisionSortDialogUtil(this@TeamBOrderActivity, mUserInfo!!, mOrderNo, mStartDate, mEndDate, mStatus, mSettlement, mType)
                            mCommisionSortDialog.setMaskView(findViewById<View>(R.id.mViewMask))
                            mCommisionSortDialog.setTitleView(findViewById<TitleView2>(R.id.mTitleView))
                            mCommisionSortDialog.setMode(mMode)

                            mCommisionSortDialog.showSortDialog()
                            mIsDialogShow = true
                            mCommisionSortDialog.setListener(object : CommisionSortDialogUtil.OnConfirmListener {
                                override fun onConfirm(no: String, startDate: String, endDate: String, status: Int, settlement: Int, type: Int) {
                                    mOrderNo = no
                                    mStartDate = startDate
                                    mEndDate = endDate
                                    mStatus = status
                                    mSettlement = settlement
                                    mType = type

                                    // Totals and the first page reload with the new filters.
                                    // loadData also bumps the generation, so any page still
                                    // loading under the old filters is discarded.
                                    loadTotal()
                                    loadData()
                                }

                                override fun onDismiss() {
                                    // Clearing the flag one second later keeps row taps blocked
                                    // briefly after the dialog closes. The handler holds this
                                    // runnable for that delay.
                                    mHandler?.postDelayed(object : Runnable {
                                        override fun run() {
                                            mIsDialogShow = false
                                        }
                                    }, 1000)
                                }
                            })
                        }
                    }
                })

        // Consumes clicks on the mask so they don't reach the views below it
        findViewById<View>(R.id.mViewMask).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {

            }
        })
    }

    /**
     * 初始加载数据
     */
    internal fun loadData() {
        // A full reload shows the loading view, returns to page 1 and starts a new generation, all
        // before the params are built.
        findViewById<LoadingView>(R.id.mLoadingView).visibility = View.VISIBLE
        findViewById<LoadingView>(R.id.mLoadingView).startAnim()

        mCurrentPage = 1
        mLoadGeneration++
        mOkHttpUtils?.OkHttpPost(getParams_2(), "https://mall.example/index.php/Api/franchise_order/get_commission_log", object : OkHttpUtils.ResponseCallback {
            override fun onFail(errorStr: String?) {
                LogUtils.d(TAG, errorStr)
                // On failure, paging stops and the error text is passed to loadFail through
                // message 2.
                mHasMoreData = false
                mAdapter?.setLoadingState(LoadingMoreAdapter.LOADING_INIT)
                val message = mHandler?.obtainMessage()
                message?.what = 2
                message?.obj = errorStr
                mHandler?.sendMessage(message)
            }

            override fun onResponse(responseStr: String?) {
                LogUtils.d(TAG, responseStr)

                val mResult = JsonParser.jsonToList<Result<List<TeamOrderItem>>>(responseStr, object : TypeToken<Result<List<TeamOrderItem>>>() {}.type)

                // The list is replaced only when errorCode is 0 and data is present. Any other
                // answer, including a null result, is treated as a failure with the unknown_error
                // text.
                if (mResult != null && mResult.errorCode == 0 && mResult.data != null) {
                    mDatas.clear()
                    mDatas.addAll(mResult.data!!)
                    // For example, 10 rows keep paging on with LOADING_MORE, while 7 rows mean
                    // this is the only page and the footer goes to LOADING_INIT.
                    if (mResult.data!!.size < PAGE_COUNT) {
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
                    val message = mHandler?.obtainMessage()
                    message?.what = 2
                    message?.obj = resources.getString(R.string.unknown_error)
                    mHandler?.sendMessage(message)
                }
            }
        })
    }

    fun loadMoreData() {
        // Captured before the request so the callbacks can tell whether loadData has started a
        // newer list in the meantime.
        val generation = mLoadGeneration
        mOkHttpUtils?.OkHttpPost(getParams_2(), "https://mall.example/index.php/Api/franchise_order/get_commission_log", object : OkHttpUtils.ResponseCallback {
            override fun onFail(errorStr: String?) {
                LogUtils.d(TAG, errorStr)
                // The scroll listener is unlocked before the generation check, so it is released
                // even when the answer is stale.
                mScrollListener?.setLoadding(false)
                if (generation != mLoadGeneration) return
                mHasMoreData = false
                mAdapter?.setLoadingState(LoadingMoreAdapter.LOAD_ERROR)
                mHandler?.sendEmptyMessage(3)
            }

            override fun onResponse(responseStr: String?) {
                LogUtils.d(TAG, responseStr)
                mScrollListener?.setLoadding(false)

                val mResult = JsonParser.jsonToList<Result<List<TeamOrderItem>>>(responseStr, object : TypeToken<Result<List<TeamOrderItem>>>() {}.type)
                // Stale pages are dropped here. If filters were confirmed while this page was
                // loading, its rows belong to the old query.
                if (generation != mLoadGeneration) return
                if (mResult != null && mResult.errorCode == 0 && mResult.data != null) {
                    // Rows are appended to the current list. A short page ends paging with
                    // LOADING_NO_MORE, whereas a short first page uses LOADING_INIT.
                    mDatas.addAll(mResult.data!!)
                    if (mResult.data!!.size < PAGE_COUNT) {
                        mHasMoreData = false
                        mAdapter?.setLoadingState(LoadingMoreAdapter.LOADING_NO_MORE)
                    } else {
                        mHasMoreData = true
                        mAdapter?.setLoadingState(LoadingMoreAdapter.LOADING_MORE)
                    }
                } else {
                    // A bad response ends paging and sets the footer error state. Message 1 still
                    // follows so the list redraws.
                    mHasMoreData = false
                    mAdapter?.setLoadingState(LoadingMoreAdapter.LOAD_ERROR)
                }

                mHandler?.sendEmptyMessage(1)
            }
        })
    }

    internal fun loadTotal() {
        // Uses the same params as the list request, so the totals follow the current filters and
        // mode.
        mOkHttpUtils?.OkHttpPost(getParams_2(), "https://mall.example/index.php/Api/franchise_order/get_commission_count", object : OkHttpUtils.ResponseCallback {
            override fun onResponse(responseStr: String?) {
                LogUtils.d(TAG, responseStr)

                // Reads error_code, then data.total_amount and data.wait_amount. Any parse error
                // is swallowed, and the previous totals stay on screen.
                try {
                    val responseJsonObject = JSONObject(responseStr)
                    val errorCode = responseJsonObject.getInt("error_code")
                    if (errorCode == 0) {
                        val dataJsonObject = responseJsonObject.getJSONObject("data")
                        mTotalAmount = dataJsonObject.getString("total_amount")
                        mWaitAmount = dataJsonObject.getString("wait_amount")

                        mHandler?.sendEmptyMessage(4)
                    }
                } catch (e: Exception) {

                }
            }

            override fun onFail(errorStr: String?) {

            }
        })
    }

    /**
     * Builds the common body of the list and totals requests: user, page, limit and every filter
     * field, with numbers sent as decimal text. Mode 1 sends the member's buy_uid and leaves out
     * type. The other modes send type instead.
     */
    fun getParams_2(): Map<String, String> {
        val params = HashMap<String, String>()
        params.put("user_id", mApplication.getLoginInfo().id)
        params.put("page", "" + mCurrentPage)
        params.put("limit", "" + PAGE_COUNT)

        params.put("no", mOrderNo)
        params.put("start_date", mStartDate)
        params.put("end_date", mEndDate)
        params.put("status", "" + mStatus)
        params.put("settlement", "" + mSettlement)

        if (mMode == 1) {
            params.put("buy_uid", "" + mBuyUid)
        } else {
            params.put("type", "" + mType)
        }
        return params
    }


    /**
     * The result fills mUserInfo for the sort dialog. Failures are silent and leave the sort view
     * inactive.
     */
    private fun loadUserLevelInfo() {
        mOkHttpUtils?.OkHttpPost(getInfoParams(), "https://mall.example/index.php/Api/franchise_user/get_user_level_info", object : OkHttpUtils.ResponseCallback {
            override fun onResponse(responseStr: String?) {
                LogUtils.d(TAG, responseStr)

                val mResult = JsonParser.jsonToList<Result<UserFinance>>(responseStr, object : TypeToken<Result<UserFinance>>() {}.type)
                if (mResult != null && mResult.errorCode == 0 && mResult.data != null) {
                    mUserInfo = mResult?.data
                }
            }

            override fun onFail(errorStr: String?) {

            }
        })
    }

    fun getInfoParams(): Map<String, String> {
        val params = HashMap<String, String>()
        params.put("uid", mApplication.getLoginInfo().id)
        return params
    }

    /**
     * Only a successful reply refills the detail list and opens the dialog through message 5.
     * Failures show nothing.
     */
    private fun loadCommisionDetail(id: String) {

        mOkHttpUtils?.OkHttpPost(getDetailParams(id), "https://mall.example/index.php/Api/franchise_order/get_commission_detail", object : OkHttpUtils.ResponseCallback {
            override fun onResponse(responseStr: String?) {
                LogUtils.d(TAG, responseStr)

                val mResult = JsonParser.jsonToList<Result<List<CommissionDetail>>>(responseStr, object : TypeToken<Result<List<CommissionDetail>>>() {}.type)

                if (mResult != null && mResult.errorCode == 0 && mResult.data != null) {
                    mCommisionDetailDatas.clear()
                    mCommisionDetailDatas.addAll(mResult.data!!)
                    mHandler?.sendEmptyMessage(5)
                }
            }

            override fun onFail(errorStr: String?) {

            }
        })
    }

    fun getDetailParams(id: String): Map<String, String> {
        val params = HashMap<String, String>()
        params.put("user_id", mApplication.getLoginInfo().id)
        params.put("id", id)
        return params
    }

    /**
     * Builds a new dialog each time. Its adapter reads mCommisionDetailDatas, which message 5
     * guarantees was just refilled for the tapped record.
     */
    private fun showDetailDialog() {
        val mDialog = AlertDialog.Builder(this).create()
        val mDetailView = layoutInflater.inflate(R.layout.dialog_commission_detail, null)
        mDialog.setView(mDetailView)
        val mRecyclerView = mDetailView.findViewById<RecyclerView>(R.id.rv)
        val mTvSee = mDetailView.findViewById<TextView>(R.id.tv_see)

        mRecyclerView.layoutManager = LinearLayoutManager(this)
        val mAdapter = CommissionDetailAdapter(mCommisionDetailDatas)
        mRecyclerView.adapter = mAdapter
        mAdapter.setOnItemClickListener(object : BaseQuickAdapter.OnItemClickListener {
            override fun onItemClick(adapter: BaseQuickAdapter<Any, BaseViewHolder>, view: View, position: Int) {
                // Opens the product page for the tapped detail row, passing its good id and
                // attribute id.
                val intent = Intent(this@TeamBOrderActivity, GoodDetailActivity::class.java)
                intent.putExtra("good_id", mCommisionDetailDatas[position].good_id)
                intent.putExtra("attr_id", mCommisionDetailDatas[position].good_attr_id)
                startActivity(intent)
            }
        })
        mTvSee.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                mDialog.dismiss()
            }
        })

        mDialog.show()
    }

    // 自定义Handler
    internal class MyHandler(activity: TeamBOrderActivity) : Handler() {
        /**
         * The activity is held weakly so that pending messages, such as the one-second delayed
         * runnable, do not keep a finished activity alive. The no-argument Handler constructor
         * binds to the looper of the thread that calls it, here the thread running onCreate.
         */
        internal var mActivity: WeakReference<TeamBOrderActivity>? = null

        init {
            this.mActivity = WeakReference(activity)
        }

        override fun handleMessage(msg: Message) {

            // Messages that arrive after the activity has been collected are dropped.
            if (mActivity == null || mActivity!!.get() == null) {
                return
            }

            when (msg.what) {
                1 -> { // 成功
                    mActivity?.get()?.loadSuccess()
                }

                2 -> { // 失败
                    mActivity?.get()?.loadFail(msg.obj as String)
                }

                3 -> { // 加载更多失败
                    mActivity?.get()?.loadMoreFail()
                }

                // Totals stored by loadTotal.
                4 -> {
                    mActivity?.get()?.refreshTotal()
                }

                // Detail rows stored by loadCommisionDetail.
                5 -> {
                    mActivity?.get()?.showDetailDialog()
                }
            }
        }
    }


}
