/*
 * Shows a filterable, paged list of shops in a RecyclerView, together with a total count, and
 * loads an area tree for the filter dialog. onCreate wires the list and its scroll listener, then
 * starts three POST requests: the first page, the count and the area list. Each network callback
 * writes shared fields (mDatas, mTotalCount, mAreaList) and posts a numeric code to MyHandler,
 * which runs the matching UI method on the main thread. Every list and count request reads the
 * filter fields and mCurrentPage through params_2 at call time, so those fields must be set before
 * the request starts.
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
import com.pelnodor.franchise.adapter.ShopAdapter
import com.pelnodor.franchise.base.SuperBaseActivity
import com.pelnodor.franchise.bean.ProvinceItem
import com.pelnodor.franchise.bean.Result
import com.pelnodor.franchise.bean.ShopItem
import com.pelnodor.franchise.dialog.ShopSortDialogUtil
import com.pelnodor.franchise.utils.JsonParser
import com.pelnodor.franchise.utils.LogUtils
import com.pelnodor.franchise.utils.OkHttpUtils
import com.pelnodor.franchise.view.RecyclerViewNoBugLinearLayoutManager

import java.lang.ref.WeakReference

import kotlinx.android.synthetic.main.activity_shop_list.*

import org.json.JSONObject

class ShopListActivity : SuperBaseActivity() {
    private val TAG = "CenterListActivity"

    /**
     * Sent as "limit". A reply shorter than this marks the last page: if 100 are requested and 37
     * come back, mHasMoreData becomes false.
     */
    private val PAGE_COUNT = 100
    /**
     * ShopAdapter holds this same list, so each change here is shown only after
     * notifyDataSetChanged runs through MyHandler.
     */
    private var mDatas: ArrayList<ShopItem> = ArrayList()
    private var mAdapter : ShopAdapter? = null

    private lateinit var mLayoutManager: LinearLayoutManager
    private var mScrollListener: EndLessOnScrollListener? = null

    private var mOkHttpUtils: OkHttpUtils? = null
    private var mHasMoreData = true
    /**
     * The page number starts at 1 and is read by params_2 when each request is built.
     */
    private var mCurrentPage = 1

    /**
     * The filter fields below are written by the sort dialog's confirm callback and read by
     * params_2.
     */
    internal var mSearchName = ""
    internal var mStartDate = ""
    internal var mEndDate = ""
    internal var mAreaList: ArrayList<ProvinceItem> = ArrayList()
    /**
     * A value of -1 means there is no area filter. When it is 0 or more, params_2 also uses
     * mCityIndex and mDistrictIndex to index the nested children lists.
     */
    internal var mProvinceIndex = -1
    internal var mCityIndex = -1
    internal var mDistrictIndex = -1
    internal var mType = 0

    private var mTotalCount = ""

    private var mHandler: MyHandler? = null

    /**
     * Holds the activity only through a WeakReference, so a queued message does not keep a
     * finished activity alive. It is built in onCreate with the no-argument Handler constructor,
     * so it is bound to the main looper.
     */
    private class MyHandler(activity: ShopListActivity) : Handler() {
        internal var mActivity: WeakReference<ShopListActivity>?

        init {
            mActivity = WeakReference(activity)
        }

        override fun handleMessage(msg: Message) {
            if (mActivity == null || mActivity?.get() == null) {
                return
            }

            // Message codes: 1 means list data is ready (first page or more), 2 means the first
            // load failed and obj carries the error text, 3 means a load-more failed, and 4 means
            // the total is ready. Any other code is ignored.
            when (msg.what) {
                1 -> mActivity?.get()?.loadSuccess()
                2 -> mActivity?.get()?.loadFail(msg.obj as String)
                3 -> mActivity?.get()?.loadMoreFail()
                4 -> mActivity?.get()?.refreshTotal()
            }
        }
    }

    private fun refreshTotal() {
        mtvTotal.text = "数量($mTotalCount)"
    }

    /**
     * Used after both the first load and a load-more. The empty-result view appears only when
     * mDatas has no rows.
     */
    private fun loadSuccess() {
        mLoadingView.stopAnim()
        mLoadingView.visibility = View.GONE
        mErrorView.visibility = View.GONE

        mAdapter?.notifyDataSetChanged()
        if (mDatas.size > 0){
            mNoResultView.visibility = View.GONE
        }else{
            mNoResultView.visibility = View.VISIBLE
        }
    }

    private fun loadFail(errorStr: String) {
        mLoadingView.stopAnim()
        mLoadingView.visibility = View.GONE
        // Only an error string that begins with the unknown-host exception name gets the
        // no-network text and image. Every other string, including the unknown_error text sent
        // after a bad reply, shows the timeout variant.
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

    /**
     * The scroll listener's loading flag was already cleared in the failed callback, so this only
     * refreshes the adapter.
     */
    fun loadMoreFail() {
        mAdapter?.notifyDataSetChanged()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_shop_list)
        calculateViewHeight(findViewById<View>(R.id.mStatusView))

        mOkHttpUtils = OkHttpUtils()
        mHandler = MyHandler(this)

        // initView must run before initEvent, because the scroll listener needs mLayoutManager and
        // mAdapter. mOkHttpUtils and mHandler must exist before any load starts.
        initView()
        initEvent()
        loadData()

        // The count and area requests run alongside loadData and do not depend on it.
        loadTotal()
        loadAgentArea()
    }

    private fun initView() {
        mLayoutManager = RecyclerViewNoBugLinearLayoutManager(this)
        mRecyclerView.layoutManager = mLayoutManager
        mAdapter = ShopAdapter(mDatas)
        mRecyclerView.adapter = mAdapter
    }

    private fun initEvent() {
        mScrollListener = object : EndLessOnScrollListener(mLayoutManager, mAdapter) {
            override fun onLoadMore() {
                // The page is incremented before loadMoreData, so params_2 asks for the next page.
                // After page 1 returns 100 rows, the next request sends page=2.
                if (mHasMoreData) {
                    mScrollListener?.setLoadding(true)
                    mCurrentPage++
                    loadMoreData()
                }
            }
        }
        mRecyclerView.addOnScrollListener(mScrollListener)

        // The position indexes mDatas directly because the adapter shares that list.
        mAdapter?.setOnItemClickListener { adapter, view, position ->
            val intent = Intent(this, TeamBOrderActivity::class.java)
            intent.putExtra("mode", 1)
            intent.putExtra("id", mDatas[position].user_id)
            intent.putExtra("nickname", mDatas[position].name)
            intent.putExtra("icon", mDatas[position].icon)
            startActivity(intent)
        }

        mViewSort.setOnClickListener {
            // The dialog is seeded with the current filters so it reopens with the last choices.
            // mAreaList may still be empty if the area request has not returned or has failed.
            val dialog = ShopSortDialogUtil(this, mSearchName, mStartDate, mEndDate, mType)
            dialog.setMaskView(findViewById(R.id.mViewMask))
            dialog.setTitleView(findViewById(R.id.mTitleView))
            dialog.setAddressInfo(mAreaList, mProvinceIndex, mCityIndex, mDistrictIndex)
            dialog.showSortDialog()
            dialog.setListener(object : ShopSortDialogUtil.OnConfirmListener {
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

                    // Applying a filter starts over from page 1, and the count is reloaded with
                    // the same filters.
                    mCurrentPage = 1
                    loadData()
                    loadTotal()
                }
            })
        }
    }

    /**
     * Replaces the whole list with page 1 of the current filters.
     */
    fun loadData() {
        mLoadingView.visibility = View.VISIBLE
        mLoadingView.startAnim()
        // The page is reset here, before params_2 is evaluated as the call's argument.
        mCurrentPage = 1
        mOkHttpUtils?.OkHttpPost(params_2, "https://mall.example/index.php/Api/franchise_user/get_recommend_shop_lists", object : OkHttpUtils.ResponseCallback {
            override fun onFail(errorStr: String?) {
                LogUtils.d(TAG, errorStr)
                // After a failure, scrolling loads nothing more until a later successful loadData
                // sets this flag again.
                mHasMoreData = false

                // 在主线程中调用
                val msg = mHandler?.obtainMessage()
                msg?.what = 2
                msg?.obj = errorStr
                mHandler?.sendMessage(msg)
            }

            override fun onResponse(responseStr: String?) {
                LogUtils.d(TAG, responseStr)
                val result: Result<List<ShopItem>>? = JsonParser.jsonToList(
                    responseStr,
                    object : TypeToken<Result<List<ShopItem>>>() {}.type
                )

                if (result != null && result.errorCode == 0) {
                    if (result.data != null) {
                        // Clearing and refilling happen before message 1 is sent, so the adapter
                        // is notified only after the list is complete.
                        mDatas.clear()
                        mDatas.addAll(result.data)
                        if (result.data.size < PAGE_COUNT) {
                            mHasMoreData = false
                        } else {
                            mHasMoreData = true
                        }

                        // 在主线程中调用
                        mHandler?.sendEmptyMessage(1)
                        return
                    }
                }

                // This line is reached when the reply fails to parse, has a nonzero errorCode or
                // has null data. The user then sees the unknown_error text through loadFail.
                mHasMoreData = false

                // 在主线程中调用
                val msg = mHandler?.obtainMessage()
                msg?.what = 2
                msg?.obj = resources.getString(R.string.unknown_error)
                mHandler?.sendMessage(msg)
            }
        })
    }

    /**
     * Appends the page already chosen by onLoadMore to the end of mDatas.
     */
    fun loadMoreData() {
        mOkHttpUtils?.OkHttpPost(
            params_2,
            "https://mall.example/index.php/Api/franchise_user/get_recommend_shop_lists",
            object : OkHttpUtils.ResponseCallback {
                override fun onFail(errorStr: String?) {
                    LogUtils.d(TAG, errorStr)
                    // Clearing the loading flag lets the scroll listener trigger onLoadMore again.
                    mScrollListener?.setLoadding(false)
                    mHasMoreData = false

                    // 在主线程中调用
                    mHandler?.sendEmptyMessage(3)
                }

                override fun onResponse(responseStr: String?) {
                    LogUtils.d(TAG, responseStr)
                    mScrollListener?.setLoadding(false)
                    val result: Result<List<ShopItem>>? = JsonParser.jsonToList(
                        responseStr,
                        object : TypeToken<Result<List<ShopItem>>>() {}.type
                    )

                    if (result != null && result.errorCode == 0) {
                        if (result.data != null) {
                            mDatas.addAll(result.data)
                            if (result.data.size < PAGE_COUNT) {
                                mHasMoreData = false
                            } else {
                                mHasMoreData = true
                            }

                            // 在主线程中调用
                            mHandler?.sendEmptyMessage(1)
                            return
                        }
                    }

                    // An unusable reply also stops paging, but it sends code 1 rather than an
                    // error, so the rows already shown stay as they are.
                    mHasMoreData = false

                    // 在主线程中调用
                    mHandler?.sendEmptyMessage(1)
                }
            })
    }

    /**
     * Builds a fresh map on each access from the current fields, turning every value into a
     * string.
     */
    val params_2: Map<String, String>
        get() {
            val map = HashMap<String, String>()
            map["uid"] = mApplication.loginInfo.id
            map["page"] = "" + mCurrentPage
            map["limit"] = "" + PAGE_COUNT
            map["name"] = "" + mSearchName
            map["start_date"] = "" + mStartDate
            map["end_date"] = "" + mEndDate
            map["type"] = "" + mType

            // When a province is chosen, mCityIndex and mDistrictIndex must be valid positions and
            // the children lists must be non-null. Otherwise this getter throws.
            if (mProvinceIndex >= 0) {
                val provinceCode = mAreaList[mProvinceIndex].id
                val cityCode = mAreaList[mProvinceIndex].children!![mCityIndex].id
                val countyCode =
                    mAreaList[mProvinceIndex].children!![mCityIndex].children!![mDistrictIndex].id
                map["province"] = "" + provinceCode
                map["city"] = "" + cityCode
                map["district"] = "" + countyCode
            }

            return map
        }

    /**
     * Fills mAreaList for the sort dialog. A failed request leaves the previous list unchanged.
     */
    private fun loadAgentArea() {
        mOkHttpUtils?.OkHttpPost(
            areaParams,
            "https://mall.example/index.php/Api/system/get_city",
            object : OkHttpUtils.ResponseCallback {
                override fun onResponse(responseStr: String?) {
                    LogUtils.d(TAG, responseStr)

                    val result: Result<List<ProvinceItem>>? = JsonParser.jsonToList(
                        responseStr,
                        object : TypeToken<Result<List<ProvinceItem>>>() {}.type
                    )
                    if (result != null && result.errorCode == 0) {
                        if (result.data != null) {
                            mAreaList.clear()
                            mAreaList.addAll(result.data)
                            return
                        }
                    }
                }

                override fun onFail(errorStr: String?) {
                }
            })
    }

    /**
     * The area request sends only the user id.
     */
    val areaParams: Map<String, String>
        get() {
            val map = HashMap<String, String>()
            map["uid"] = mApplication.loginInfo.id
            return map
        }

    /**
     * Uses the same params_2 as the list request, so the count follows the current filters.
     */
    fun loadTotal() {
        mOkHttpUtils?.OkHttpPost(params_2, "https://mall.example/index.php/Api/franchise_user/get_recommend_shop_count", object : OkHttpUtils.ResponseCallback {
            override fun onFail(errorStr: String?) {

            }

            override fun onResponse(responseStr: String?) {
                LogUtils.d(TAG, responseStr)
                try {
                    // Expects error_code and data.count in the reply. Any parse error or missing
                    // key is caught and dropped, so the total last shown stays on screen.
                    val `object` = JSONObject(responseStr)
                    if (`object`.getInt("error_code") == 0) {
                        val jsonObject = `object`.getJSONObject("data")
                        // The count is kept as a string and shown as 数量(count) by refreshTotal
                        // once message 4 arrives.
                        mTotalCount = jsonObject.getString("count")

                        // 在主线程中调用
                        mHandler?.sendEmptyMessage(4)
                    }
                } catch (e: Exception) {
                }
            }
        })
    }
}
