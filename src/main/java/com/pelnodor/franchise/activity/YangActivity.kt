/*
 * Shows a two-column product grid whose header holds an ad banner, a row of main categories, an
 * optional row of child categories and a sample-times counter. onCreate starts three POST requests
 * for categories, ads and the product list. Each callback fills a shared list and then sends a
 * numbered message to MyHandler, which calls the matching UI method on the main thread. The
 * selected main and child indexes feed getParams_2, so tapping a category changes those indexes
 * first and then reloads the list. EventBus events reload the list or refresh the counter, which
 * is why registration in onCreate is paired with unregistration in onDestroy.
 */
package com.pelnodor.franchise.activity

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.bumptech.glide.Glide
import com.google.gson.reflect.TypeToken
import com.pelnodor.franchise.R
import com.pelnodor.franchise.adapter.GoodAdapter
import com.pelnodor.franchise.base.SuperBaseActivity
import com.pelnodor.franchise.bean.AdvertiseDetialItem
import com.pelnodor.franchise.bean.GoodItem
import com.pelnodor.franchise.bean.IntegralCate
import com.pelnodor.franchise.bean.RefreshFinanceMessage
import com.pelnodor.franchise.bean.Result
import com.pelnodor.franchise.bean.YangPay
import com.pelnodor.franchise.utils.CommonUtil
import com.pelnodor.franchise.utils.DensityUtil
import com.pelnodor.franchise.utils.JsonParser
import com.pelnodor.franchise.utils.LogUtils
import com.pelnodor.franchise.utils.OkHttpUtils
import com.pelnodor.franchise.view.MyGridLayoutManager

import java.lang.ref.WeakReference

import kotlinx.android.synthetic.main.activity_yang.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class YangActivity : SuperBaseActivity() {

    private val TAG = "YangActivity"

    /** 列表 */
    private var mLayoutManager: LinearLayoutManager? = null
    private var mAdapter: GoodAdapter? = null
    /**
     * Sent as "limit"; because mCurrentPage is always reset to 1, one request asks for up to 100
     * items.
     */
    private val mPageCount = 100
    private var mCurrentPage = 1
    /**
     * Handed to GoodAdapter by reference, so loadData refills this same list in place and the
     * adapter sees the new items after notifyDataSetChanged.
     */
    private var mDatas = ArrayList<GoodItem>()
    private var mOkHttpUtils: OkHttpUtils? = null
    private var mHandler: MyHandler? = null
    private var mHasMoreData = true
    private var mSampleTimesTv: TextView? = null
    private var mSampleTimesView: View? = null

    /** 推荐列表 */
    private var mRecommendRecyclerView: RecyclerView? = null
    private var mRecommendDatas = ArrayList<GoodItem>()
    private var mRecommendView: View? = null
    private var mRecommendAdapter: GoodAdapter? = null

    /** 分类 */
    private var mViewMainCate: View? = null
    private var mLlMainCate: LinearLayout? = null
    /**
     * Index 0 is always the local "全部" entry with id "0" that loadCate prepends, so selecting
     * index 0 means no main-category filter.
     */
    private var mCateDatas = ArrayList<IntegralCate>()
    private var mViewChildCate: View? = null
    private var mLlChildCate: LinearLayout? = null
    /**
     * Holds a local "全部" entry (id "0") at index 0 followed by the selected main category's
     * details, and is empty while main index 0 is selected.
     */
    private var mChildCateDatas = ArrayList<IntegralCate.ChildCate>()
    /**
     * These indexes address both the data lists and the matching TextView lists, which are built
     * in the same order, so each data list and its view list must stay the same length.
     */
    private var mMainCateSelectIndex = 0
    private var mChildCateSelectIndex = 0

    private var mMainTvList = ArrayList<TextView>()
    private var mChildTvList = ArrayList<TextView>()

    /** 广告 */
    private var mAdDatas = ArrayList<AdvertiseDetialItem>()
    private var mBannerImg: ImageView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_yang)
        calculateViewHeight(mStatusView)
        mOkHttpUtils = OkHttpUtils()
        // Handler() binds to the looper of the thread that creates it, here the main thread, so
        // handleMessage runs where views may be touched.
        mHandler = MyHandler(this)
        // Needed for the @Subscribe methods below; the matching unregister in onDestroy stops
        // events from reaching a destroyed activity.
        EventBus.getDefault().register(this)
        initView()
        initEvent()
        // The three requests are independent and report through distinct message codes, so they
        // may finish in any order. loadCate and getAd call getParams_2 before any categories
        // exist, so both send "0" for the main and child ids.
        loadCate()
        getAd()
        loadData()
        var dis = resources.displayMetrics
        LogUtils.d(TAG, "display:" + dis.toString())
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    private fun initView() {
        //列表
        val headView = layoutInflater.inflate(R.layout.head_yang, null)
        mBannerImg = headView.findViewById(R.id.imgBanner)
        mViewMainCate = headView.findViewById(R.id.view_main_class)
        mLlMainCate = headView.findViewById(R.id.ll_main_class)
        mViewChildCate = headView.findViewById(R.id.view_child_class)
        mLlChildCate = headView.findViewById(R.id.ll_child_class)
        mSampleTimesTv = headView.findViewById(R.id.sample_times_tv)
        mSampleTimesView = headView.findViewById(R.id.sample_times_view)

        // Two columns per row.
        mLayoutManager = MyGridLayoutManager(this, 2)
        mRecyclerView.setLayoutManager(mLayoutManager)
        mAdapter = GoodAdapter(mDatas, this)
        mAdapter?.setHeadView(headView)
        val application = mApplication
        // The counter is filled only when loginInfo.type equals 4; financeRefresh repeats the same
        // check.
        if (application.loginInfo.type == 4) {
            mSampleTimesTv?.text = "" + application.financeData.sample_times
        }
        mRecyclerView.setAdapter(mAdapter)
    }

    private fun initEvent() {
        mSampleTimesView?.setOnClickListener {
            CommonUtil.navigateToWebView(
                this,
                "https://mall.shop.example/wap/index/protocol.html?code=sample_introduce",
                true
            )
        }
    }


    /** 加载数据 */
    private fun loadData() {
        // Always the first page, and a successful response replaces mDatas rather than appending
        // to it.
        mCurrentPage = 1
        mOkHttpUtils?.OkHttpPost(
            getParams_2(),
            "https://mall.shop.example/index.php/Api/FranchiseGood/load_yang_list",
            object : OkHttpUtils.ResponseCallback {
                override fun onFail(errorStr: String?) {
                    LogUtils.d(TAG, errorStr)
                    mHasMoreData = false
                    // Message 2 carries the error text as obj for loadFail to inspect.
                    val msg = mHandler?.obtainMessage()
                    msg?.what = 2
                    msg?.obj = errorStr
                    mHandler?.sendMessage(msg!!)
                }

                override fun onResponse(responseStr: String?) {
                    LogUtils.d(TAG, responseStr)
                    // Success requires a non-null result with errorCode 0 and non-null data; any
                    // other outcome sends the unknown_error string through message 2.
                    val result = JsonParser.jsonToList<Result<List<GoodItem>>>(
                        responseStr,
                        object : TypeToken<Result<List<GoodItem>>>() {

                        }.type
                    )
                    if (result != null && result.errorCode == 0 && result.data != null) {
                        mDatas.clear()
                        mDatas.addAll(result.data!!)
                        mHandler?.sendEmptyMessage(1)
                    } else {
                        mHasMoreData = false
                        val msg = mHandler?.obtainMessage()
                        msg?.what = 2
                        msg?.obj = resources.getString(R.string.unknown_error)
                        mHandler?.sendMessage(msg!!)
                    }
                }
            })
    }

    fun getParams_2(): Map<String, String> {
        // Example: with mCateDatas = [全部, A, B] and main index 2, main_class_id is B's id; before
        // categories load, the list is empty and "0" is sent. After main index 0 is chosen the
        // child list is cleared, so child_class_id falls back to "0" too.
        val mainId = if (mCateDatas.size > 0) mCateDatas[mMainCateSelectIndex].id!!
        else "0"
        val childId = if (mChildCateDatas.size > 0) mChildCateDatas[mChildCateSelectIndex].id!!
        else "0"

        val map = HashMap<String, String>()
        // uid becomes an empty string when the login info or its id is null.
        map.put("uid", mApplication?.loginInfo?.id ?: "")
        map.put("main_class_id", mainId)
        map.put("child_class_id", childId)
        map.put("page", "" + mCurrentPage)
        map.put("limit", "" + mPageCount)
        return map
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun yangPay(pay: YangPay) {
        mCurrentPage = 1
        loadData()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun financeRefresh(finance: RefreshFinanceMessage) {
        val application = mApplication
        if (application.loginInfo.type == 4) {
            mSampleTimesTv?.text = "" + application.financeData.sample_times
        }
    }

    private fun refreshMainCateUi() {
        // The row is rebuilt from scratch, and mMainTvList is cleared with it so view positions
        // keep matching data indexes.
        mLlMainCate?.removeAllViews()
        mMainTvList.clear()
        mCateDatas.forEachIndexed { index, item ->
            val tv = TextView(this)
            tv.text = item.name
            if (mMainCateSelectIndex == index) {
                tv.setTextColor(Color.parseColor("#EB9A81"))
            } else {
                tv.setTextColor(Color.parseColor("#2f2f2f"))
            }
            tv.textSize = 14F
            // The tag stores the position so the click handler knows which entry was tapped.
            tv.tag = index
            tv.setOnClickListener {
                // Only the previous and new views are recolored, so the old index must be read
                // before mMainCateSelectIndex is overwritten.
                val oldIndex = mMainCateSelectIndex
                val newIndex = it.tag as Int
                if (newIndex != oldIndex) {
                    mMainTvList[oldIndex].setTextColor(Color.parseColor("#2f2f2f"))
                    mMainTvList[newIndex].setTextColor(Color.parseColor("#EB9A81"))
                    mMainCateSelectIndex = newIndex
                    // Picking a real main category rebuilds the child list as "全部" plus that
                    // category's detail entries, resets the child selection to 0 and shows the
                    // child row. Picking index 0 hides the row and empties the list, so
                    // getParams_2 sends child id "0".
                    if (mMainCateSelectIndex != 0) {
                        mChildCateSelectIndex = 0
                        mChildCateDatas.clear()
                        val allCate = IntegralCate.ChildCate()
                        allCate.id = "0"
                        allCate.name = "全部"
                        mChildCateDatas.add(allCate)
                        mCateDatas[mMainCateSelectIndex].detail?.let { listNotNull ->
                            mChildCateDatas.addAll(listNotNull)
                        }
                        mViewChildCate?.visibility = View.VISIBLE
                        refreshChildCateUi()
                    } else {
                        mViewChildCate?.visibility = View.GONE
                        mChildCateDatas.clear()
                    }
                    // The reload comes after the indexes change because getParams_2 reads them at
                    // call time.
                    mCurrentPage = 1
                    loadData()
                }
            }
            val layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.MATCH_PARENT
            )
            // A 15dp left margin, converted to pixels, separates the entries.
            layoutParams.leftMargin = DensityUtil.dip2px(this, 15F)
            tv.gravity = Gravity.CENTER
            mLlMainCate?.addView(tv, layoutParams)

            mMainTvList.add(tv)
        }
    }

    private fun refreshChildCateUi() {
        // Mirrors refreshMainCateUi, and mChildTvList is cleared so positions stay aligned with
        // mChildCateDatas.
        mLlChildCate?.removeAllViews()
        mChildTvList.clear()
        mChildCateDatas.forEachIndexed { index, item ->
            val tv = TextView(this)
            tv.text = item.name
            if (mChildCateSelectIndex == index) {
                tv.setTextColor(Color.parseColor("#EB9A81"))
            } else {
                tv.setTextColor(Color.parseColor("#2f2f2f"))
            }
            tv.textSize = 14F
            tv.tag = index
            tv.setOnClickListener {
                // Only the child selection changes here; the main selection is kept and the list
                // reloads with both ids.
                val oldIndex = mChildCateSelectIndex
                val newIndex = it.tag as Int
                if (newIndex != oldIndex) {
                    mChildTvList[oldIndex].setTextColor(Color.parseColor("#2f2f2f"))
                    mChildTvList[newIndex].setTextColor(Color.parseColor("#EB9A81"))
                    mChildCateSelectIndex = newIndex
                    mCurrentPage = 1
                    loadData()
                }
            }
            val layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.MATCH_PARENT
            )
            layoutParams.leftMargin = DensityUtil.dip2px(this, 15F)
            tv.gravity = Gravity.CENTER
            mLlChildCate?.addView(tv, layoutParams)

            mChildTvList.add(tv)
        }
    }

    private fun loadCate() {
        mOkHttpUtils?.OkHttpPost(
            getParams_2(),
            "https://mall.shop.example/index.php/Api/FranchiseGood/get_sample_class",
            object : OkHttpUtils.ResponseCallback {
                // On failure nothing is reported, and the category row stays empty.
                override fun onFail(errorStr: String?) {

                }

                override fun onResponse(responseStr: String?) {
                    val result = JsonParser.jsonToList<Result<List<IntegralCate>>>(
                        responseStr,
                        object : TypeToken<Result<List<IntegralCate>>>() {

                        }.type
                    )
                    if (result != null && result.errorCode == 0 && result.data != null) {
                        mCateDatas.clear()
                        // The synthetic entry makes index 0 mean no filter; message 4 then
                        // rebuilds the row on the main thread.
                        val allCate = IntegralCate()
                        allCate.id = "0"
                        allCate.name = "全部"
                        mCateDatas.add(allCate)
                        mCateDatas.addAll(result.data!!)
                        mHandler?.sendEmptyMessage(4)
                    }
                }

            }
        )
    }

    private fun getAd() {
        mOkHttpUtils?.OkHttpPost(
            getParams_2(),
            "https://mall.shop.example/index.php/Api/public/get_ad_list?type=sample",
            object : OkHttpUtils.ResponseCallback {
                override fun onFail(errorStr: String?) {

                }

                override fun onResponse(responseStr: String?) {
                    val result = JsonParser.jsonToList<Result<List<AdvertiseDetialItem>>>(
                        responseStr,
                        object : TypeToken<Result<List<AdvertiseDetialItem>>>() {

                        }.type
                    )
                    if (result != null && result.errorCode == 0 && result.data != null) {
                        // The whole list is stored, but refreshAd shows only the first entry.
                        mAdDatas.clear()
                        result.data?.let { mAdDatas.addAll(it) }
                        mHandler?.sendEmptyMessage(5)
                    }
                }

            }
        )
    }

    private fun refreshAd() {
        // When there is no ad, the banner is hidden instead of left blank.
        if (mAdDatas.size > 0) {
            mBannerImg?.visibility = View.VISIBLE
            val bannerItem = mAdDatas[0]
            Glide.with(this)
                .load(bannerItem.image)
                .into(mBannerImg!!)
            mBannerImg?.setOnClickListener {
                // Type "0" opens url in a full web view, and type "1" passes the url field as
                // "good_id" to GoodDetailActivity. Any other type makes the click do nothing.
                when (bannerItem.type) {
                    "0" -> {
                        CommonUtil.navigateToFullWebView(this, bannerItem.url, true)
                    }
                    "1" -> {
                        val intent = Intent(this, GoodDetailActivity::class.java)
                        intent.putExtra("good_id", bannerItem.url)
                        startActivity(intent)
                    }
                }
            }
        } else {
            mBannerImg?.visibility = View.GONE
        }
    }

    /** 加载成功 */
    private fun loadSuccess() {
        mAdapter?.notifyDataSetChanged()
        // Success hides the error view, and an empty result shows the no-result view instead of a
        // blank grid.
        mErrorView.visibility = View.GONE
        if (mDatas.size > 0) {
            mNoResultView.visibility = View.GONE
        } else {
            mNoResultView.visibility = View.VISIBLE
        }
    }

    /** 加载失败 */
    private fun loadFail(errorStr: String) {
        // Error text beginning with "java.net.UnknownHostException" gets the unknown-host text and
        // icon. Any other text, including the unknown_error string from a bad response, gets the
        // timeout text and icon.
        if(errorStr.startsWith("java.net.UnknownHostException")){
            mErrorView.setErrorText(resources.getString(R.string.load_error_unknown_host))
            mErrorView.setErrorImg(R.drawable.icon_nonet)
        }else{
            mErrorView.setErrorText(resources.getString(R.string.load_error_timeout))
            mErrorView.setErrorImg(R.drawable.icon_outime)
        }
        mErrorView.visibility = View.VISIBLE
        mNoResultView.visibility = View.GONE
        // Redraws the grid with whatever mDatas currently holds.
        mAdapter?.notifyDataSetChanged()
    }

    /**
     * Runs for message 3; it shows the recommend section only when mRecommendDatas has items.
     */
    private fun loadRecommendOver() {
        if (mRecommendDatas.size > 0) {
            mRecommendView?.visibility = View.VISIBLE
            mRecommendAdapter?.notifyDataSetChanged()
        } else {
            mRecommendView?.visibility = View.GONE
            mRecommendRecyclerView?.visibility = View.GONE
        }
    }


    /**
     * A nested class without inner keeps no hidden reference to the activity. Only the weak
     * reference remains, so queued messages do not keep the activity reachable.
     */
    private class MyHandler(activity: YangActivity) : Handler() {
        internal var mActivity: WeakReference<YangActivity>? = null

        init {
            mActivity = WeakReference(activity)
        }

        override fun handleMessage(msg: Message) {
            // Messages arriving after the activity has been collected are dropped, and codes not
            // listed below are ignored.
            if (mActivity != null && mActivity!!.get() != null) {
                when (msg.what) {
                    1 //加载成功
                    -> mActivity!!.get()?.loadSuccess()
                    2 //加载失败
                    -> mActivity!!.get()?.loadFail(msg.obj as String)
                    3 //推荐商品列表加载完毕
                    -> mActivity!!.get()?.loadRecommendOver()
                    4 //菜单加载成功
                    -> mActivity!!.get()?.refreshMainCateUi()
                    5 //广告加载成功
                    -> mActivity!!.get()?.refreshAd()
                }
            }
        }
    }
}
