/*
 * Shows a server-side list of shops page by page, either for the logged-in user or, when started
 * with "type" 1, for one team member whose avatar and nickname are shown above the list. onCreate
 * reads the mode, builds the views and listeners, then starts three separate POST requests: one
 * shop page, the total count, and the area tree used by the filter dialog. The callbacks for the
 * list and the count never touch views directly; they post message codes 1, 2 or 3 to MyHandler,
 * which calls loadSuccess, loadFail or refreshTotal. The filter and page fields are read by
 * getParams_2, so the list and count requests always use the same filters.
 */
package com.pelnodor.franchise.activity

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.support.v7.widget.LinearLayoutManager
import android.view.View

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.google.gson.reflect.TypeToken
import com.pelnodor.franchise.R
import com.pelnodor.franchise.adapter.ShopAdapter
import com.pelnodor.franchise.base.SuperBaseActivity
import com.pelnodor.franchise.bean.ProvinceItem
import com.pelnodor.franchise.bean.Result
import com.pelnodor.franchise.bean.ShopItem
import com.pelnodor.franchise.dialog.ShopSortDialogUtil
import com.pelnodor.franchise.transformation.CircleTransform
import com.pelnodor.franchise.utils.JsonParser
import com.pelnodor.franchise.utils.LogUtils
import com.pelnodor.franchise.utils.OkHttpUtils
import com.pelnodor.franchise.view.RecyclerViewNoBugLinearLayoutManager

import java.lang.ref.WeakReference

import kotlinx.android.synthetic.main.activity_indirect_shop.*

import org.json.JSONObject

class IndirectShopActivity : SuperBaseActivity() {
    private val TAG = "IndirectShopActivity"

    /**
     * Also used to detect the last page: a response with exactly this many items means another
     * page may follow.
     */
    private val PAGE_COUNT = 100     //每页条数

    private var mOkHttpUtils: OkHttpUtils? = null
    private var mLayoutManager: LinearLayoutManager? = null

    /**
     * Created in onCreate on the main thread, so its messages are handled on that thread's looper,
     * where views can be changed.
     */
    private var mHandler: MyHandler? = null

    private var mRecommendUid: String? = null
    private var mNickname: String? = null
    private var mIcon: String? = null

    /**
     * The adapter holds this same list, so loadData fills it in place and notifyDataSetChanged
     * then shows the change.
     */
    private var mDatas = ArrayList<ShopItem>()
    private var mAdapter = ShopAdapter(mDatas)
    var mCurrentPage = 1                        //当前页
    private var mHasMoreData = true
    var mSearchName = ""
    var mStartDate = ""
    var mEndDate = ""
    var mType = 0
    /**
     * Filled by loadAgentArea and handed to the sort dialog, which returns the three indices below
     * into this tree; -1 in mProvinceIndex means no area filter.
     */
    var mAreaList: ArrayList<ProvinceItem> = ArrayList()
    var mProvinceIndex = -1
    var mCityIndex = -1
    var mDistrictIndex = -1

    private var mMode = 0                       //0, 正常; 1, 查看团队成员
    private var mTotalCount = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_indirect_shop)
        calculateViewHeight(mStatusView)

        mMode = intent.getIntExtra("type", 0)
        if (mMode == 1) {
            mRecommendUid = intent.getStringExtra("recommend_uid")
            mNickname = intent.getStringExtra("nickname")
            mIcon = intent.getStringExtra("icon")
        }

        mOkHttpUtils = OkHttpUtils()
        mHandler = MyHandler(this)

        // initView must run before initEvent because it replaces mAdapter, and the listeners must
        // be attached to the adapter that is bound to the RecyclerView.
        initView()
        initEvent()
        loadData()
        loadTotal()
        loadAgentArea()
    }

    private fun initView() {
        if (mMode == 0) {
            mViewUserInfo.visibility = View.GONE
            mTv.visibility = View.VISIBLE
        } else {
            mTv.visibility = View.GONE
            mViewUserInfo.visibility = View.VISIBLE
            Glide.with(this).load(mIcon).transform(CircleTransform(this), CenterCrop(this)).into(mImgAvatar)
            mTvNickname.text = mNickname
        }

        mLayoutManager = RecyclerViewNoBugLinearLayoutManager(this)
        mRecyclerView.layoutManager = mLayoutManager

        // Replaces the adapter built in the field initializer; both wrap the same mDatas list.
        mAdapter = ShopAdapter(mDatas)
        mRecyclerView.adapter = mAdapter
    }

    private fun initEvent() {
        mAdapter.setOnLoadMoreListener({
            // The page is advanced before the request; loadFail moves it back if the request
            // fails, so the next scroll asks for the same page again.
            mCurrentPage++
            loadData()
        }, mRecyclerView)

        mAdapter.setOnItemClickListener { adapter, view, i ->
            val intent = Intent(this, TeamBOrderActivity::class.java)
            intent.putExtra("mode", 1)
            // i indexes mDatas directly, so it relies on the adapter having no header rows that
            // shift positions.
            intent.putExtra("id", mDatas[i].id)
            intent.putExtra("nickname", mDatas[i].name)
            intent.putExtra("icon", mDatas[i].icon)
            startActivity(intent)
        }

        mViewSort.setOnClickListener {
            val mSortDialogUtil = ShopSortDialogUtil(this, mSearchName, mStartDate, mEndDate, mType)
            mSortDialogUtil.setMaskView(mViewMask)
            mSortDialogUtil.setTitleView(mTitleView)
            mSortDialogUtil.setAddressInfo(mAreaList, mProvinceIndex, mCityIndex, mDistrictIndex)
            mSortDialogUtil.showSortDialog()

            mSortDialogUtil.setListener(object : ShopSortDialogUtil.OnConfirmListener {
                override fun onConfirm(
                    name: String,
                    startDate: String,
                    endDate: String,
                    type: Int,
                    province: Int,
                    city: Int,
                    district: Int
                ) {
                    mSearchName = name
                    mStartDate = startDate
                    mEndDate = endDate
                    mType = type
                    mProvinceIndex = province
                    mCityIndex = city
                    mDistrictIndex = district

                    // Going back to page 1 makes loadData clear the old results before adding the
                    // filtered ones, and the count is reloaded with the same filters.
                    mCurrentPage = 1
                    loadData()
                    loadTotal()
                }
            })
        }
    }

    /**
     * 数据加载成功后刷新UI
     */
    private fun loadSuccess() {
        mErrorView.visibility = View.GONE
        mAdapter.notifyDataSetChanged()

        // The empty view is shown only when the first page comes back empty; an empty later page
        // falls through to loadMoreEnd, because mHasMoreData is then false.
        if ((mCurrentPage == 1) && (mDatas.size == 0)) {
            showEmptyView(mAdapter)
        } else {
            if (mHasMoreData) {
                mAdapter.loadMoreComplete()
            } else {
                mAdapter.loadMoreEnd()
            }
        }
    }

    /**
     * 数据加载失败后刷新UI
     */
    private fun loadFail(errorStr: String) {
        mLoadingView.stopAnim()
        mLoadingView.visibility = View.GONE

        // A failed load-more keeps the rows already shown. For example, if page 3 fails, the page
        // goes back to 2 and the adapter shows its retry state instead of the full-screen error
        // view.
        if (mCurrentPage > 1) {
            mCurrentPage--
            mAdapter.loadMoreFail()
            return
        }

        // The check is on the text of the error. Anything else, including the unknown_error text
        // sent for a bad response, gets the timeout message and image.
        if(errorStr.startsWith("java.net.UnknownHostException")) {
            mErrorView.setErrorText(resources.getString(R.string.load_error_unknown_host))
            mErrorView.setErrorImg(R.drawable.icon_nonet)
        } else {
            mErrorView.setErrorText(resources.getString(R.string.load_error_timeout))
            mErrorView.setErrorImg(R.drawable.icon_outime)
        }
        mErrorView.visibility = View.VISIBLE

        mNoResultView.visibility = View.GONE

        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged()
        }
    }

    /**
     * 刷新需要统计数目的UI
     */
    private fun refreshTotal() {
        mtvTotal.text = "" + mTotalCount
    }

    fun loadData() {
        if (mOkHttpUtils != null) {
            // On success the items are added to mDatas inside the callback, and only the view
            // refresh goes through the handler with code 1. Any failure or bad response sends code
            // 2 with a text for loadFail.
            mOkHttpUtils!!.OkHttpPost(getParams_2(), "https://mall.example/index.php/Api/franchise_user/get_indirect_shop_lists", object : OkHttpUtils.ResponseCallback {
                override fun onFail(errorStr: String?) {
                    LogUtils.d(TAG, errorStr)
                    val msg = mHandler?.obtainMessage()
                    msg?.what = 2
                    msg?.obj = errorStr
                    mHandler?.sendMessage(msg)
                }

                override fun onResponse(responseStr: String?) {
                    LogUtils.d(TAG, responseStr)
                    val listResult = JsonParser.jsonToList<Result<List<ShopItem>>>(responseStr, object : TypeToken<Result<List<ShopItem>>>(){}.type)

                    if ((listResult != null) && (listResult.errorCode == 0) && (listResult.data != null)) {
                        if (mCurrentPage == 1) {
                            mDatas.clear()
                        }
                        mDatas.addAll(listResult.data!!)

                        // For example, 100 items means more may exist and loading stays on; 37
                        // items means this was the last page.
                        mHasMoreData = listResult.data!!.size == PAGE_COUNT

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
    }

    /**
     * Builds the form shared by the list and count requests from the current filter fields,
     * sending every value as text.
     */
    fun getParams_2() : Map<String, String> {
        val inputParams = HashMap<String, String>()
        inputParams["uid"] = mApplication.loginInfo.id
        if (mMode == 1) {
            inputParams["recommend_uid"] = "" + mRecommendUid
        }
        inputParams["page"] = "" + mCurrentPage
        inputParams["limit"] = "" + PAGE_COUNT
        inputParams["name"] = "" + mSearchName
        inputParams["start_date"] = "" + mStartDate
        inputParams["end_date"] = "" + mEndDate
        inputParams["type"] = "" + mType
        // Only the province index is checked. City and district indices are used as given, so the
        // dialog must return valid indices for all three levels whenever a province is chosen.
        if (mProvinceIndex >= 0) {
            val p: String = "" + mAreaList[mProvinceIndex].id
            val c: String = "" + mAreaList[mProvinceIndex].children!![mCityIndex].id
            val d: String = "" + mAreaList[mProvinceIndex].children!![mCityIndex].children!![mDistrictIndex].id
            inputParams["province"] = p
            inputParams["city"] = c
            inputParams["district"] = d
        }
        return inputParams
    }

    /**
     * 加载代理商所拥有的地区
     */
    private fun loadAgentArea() {
        if (mOkHttpUtils != null) {
            // Failures are ignored here, so the area list stays empty and the dialog gets no areas
            // to choose from. A success replaces the list's contents, which keeps the same list
            // object that was passed to the dialog.
            mOkHttpUtils!!.OkHttpPost(getAreaParams(), "https://mall.example/index.php/Api/system/get_city", object : OkHttpUtils.ResponseCallback {
                override fun onFail(errorStr: String?) {
                }

                override fun onResponse(responseStr: String?) {
                    LogUtils.d(TAG, responseStr)
                    val listResult = JsonParser.jsonToList<Result<List<ProvinceItem>>>(responseStr, object : TypeToken<Result<List<ProvinceItem>>>(){}.type)

                    if ((listResult != null) && (listResult.errorCode == 0) && (listResult.data != null)) {
                        mAreaList.clear()
                        mAreaList.addAll(listResult.data!!)
                    }
                }
            })
        }
    }

    fun getAreaParams() : Map<String, String> {
        val inputParams = HashMap<String, String>()
        inputParams["uid"] = mApplication.loginInfo.id
        return inputParams
    }

    fun loadTotal() {
        if (mOkHttpUtils != null) {
            // Uses the same parameters as the list request, page included, so the count matches
            // the current filters.
            mOkHttpUtils!!.OkHttpPost(getParams_2(), "https://mall.example/index.php/Api/franchise_user/get_indirect_shop_count", object : OkHttpUtils.ResponseCallback {
                override fun onFail(errorStr: String?) {

                }

                override fun onResponse(responseStr: String?) {
                    LogUtils.d(TAG, responseStr)
                    try {
                        val jsonRoot = JSONObject(responseStr)
                        val errorCode = jsonRoot.getInt("error_code")
                        // The total is kept as the server's string. Any other error code, or any
                        // parse exception caught below, leaves the previous total on screen.
                        if (errorCode == 0) {
                            val dataJson = jsonRoot.getJSONObject("data")
                            mTotalCount = dataJson.getString("total")
                            mHandler?.sendEmptyMessage(3)
                        }
                    } catch (e: Exception) {

                    }
                }
            })
        }
    }

    /**
     * Keeps the activity only through a WeakReference, so pending messages do not keep it alive;
     * once it has been collected, messages are dropped.
     */
    private class MyHandler(activity: IndirectShopActivity) : Handler() {
        internal var mActivity: WeakReference<IndirectShopActivity>? = null

        init {
            mActivity = WeakReference(activity)
        }

        override fun handleMessage(msg: Message) {
            if ((mActivity == null) || (mActivity!!.get() == null)) {
                return
            }
            when (msg.what) {
                1 -> {
                    val activity = mActivity?.get()
                    activity?.loadSuccess()
                }
                2 -> {
                    val activity = mActivity?.get()
                    // Code 2 always carries a String in obj, either the network error text or the
                    // unknown_error resource.
                    activity?.loadFail(msg.obj as String)
                }

                3 -> {
                    val activity = mActivity?.get()
                    activity?.refreshTotal()
                }

                else -> {}
            }
        }
    }
}
