/*
 * Shows a paged, two-column grid of points-mall goods under a header with the user's points
 * balance, a category bar and a banner image, filtered by a main category and an optional child
 * category. Network callbacks from OkHttpUtils update the shared list and loading state, then post
 * a numbered message to MyHandler, which runs the matching UI method. Each request's parameters
 * are built fresh by params_2 from the current selection indices and page number. A full reload
 * bumps mLoadGeneration, so any load-more reply that started before it is dropped. Points shown in
 * the header are refreshed through an EventBus subscription.
 */
package com.pelnodor.franchise.activity

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.LinearLayoutManager
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.bumptech.glide.Glide
import com.google.gson.reflect.TypeToken
import com.pelnodor.franchise.EndLessOnScrollListener
import com.pelnodor.franchise.R
import com.pelnodor.franchise.adapter.IntegralGoodAdapter
import com.pelnodor.franchise.base.LoadingMoreAdapter
import com.pelnodor.franchise.base.SuperBaseActivity
import com.pelnodor.franchise.bean.GoodIntegralItem
import com.pelnodor.franchise.bean.IntegralCate
import com.pelnodor.franchise.bean.RefreshFinanceMessage
import com.pelnodor.franchise.bean.Result
import com.pelnodor.franchise.utils.CommonUtil
import com.pelnodor.franchise.utils.DensityUtil
import com.pelnodor.franchise.utils.JsonParser
import com.pelnodor.franchise.utils.LogUtils
import com.pelnodor.franchise.utils.OkHttpUtils
import com.pelnodor.franchise.utils.StatusBarUtils
import com.pelnodor.franchise.view.MyGridLayoutManager
import com.pelnodor.franchise.view.TitleView2

import java.lang.ref.WeakReference

import kotlinx.android.synthetic.main.activity_integral.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class IntegralActivity : SuperBaseActivity() {
    private val TAG = "IntegralActivity"
    private val PAGE_COUNT = 10
    /**
     * Backing list handed to IntegralGoodAdapter in initView; loadData replaces its contents and
     * loadMoreData appends to it, so the adapter only needs a notify afterwards.
     */
    private var mDatas = ArrayList<GoodIntegralItem>()
    /**
     * Gate checked by onLoadMore; set false when a page comes back shorter than PAGE_COUNT or a
     * request fails, which stops further paging until a full reload succeeds with a full page.
     */
    private var mHasMoreData = true
    private var mHandler: MyHandler? = null
    private var mAdapter: IntegralGoodAdapter? = null
    private var mLayoutManager: GridLayoutManager? = null
    private var mScrollListener: EndLessOnScrollListener? = null
    /**
     * One-based page sent in params_2; onLoadMore increments it before requesting, and category
     * clicks reset it to 1 before loadData.
     */
    private var mCurrentPage = 1
    /**
     * Counter bumped by every loadData call; loadMoreData captures it at request time and ignores
     * its reply if it changed meanwhile, so a late page for an old filter is never appended to the
     * new list.
     */
    private var mLoadGeneration = 0
    private var mOkHttpUtils: OkHttpUtils? = null
    private var mIntegralTv: TextView? = null
    private var mTvRecharge: TextView? = null
    private var mQuestionView: View? = null
    private var mCateDatas = ArrayList<IntegralCate>()
    private var mChildCateDatas = ArrayList<IntegralCate.ChildCate>()
    /**
     * Index into mCateDatas, where index 0 is the synthetic entry with id "0" added in loadCate;
     * also indexes mMainTvList, which is built in the same order.
     */
    private var mMainCateSelectIndex = 0//默认0
    /**
     * Index into mChildCateDatas and mChildTvList; reset to 0 whenever a different non-zero main
     * category is chosen.
     */
    private var mChildCateSelectIndex = 0//默认0
    private var mViewMainCate: View? = null
    private var mLlMainCate: LinearLayout? = null
    private var mMainTvList = ArrayList<TextView>()
    private var mViewChildCate: View? = null
    private var mLlChildCate: LinearLayout? = null
    private var mChildTvList = ArrayList<TextView>()
    private var mImgAd: ImageView? = null

    /**
     * Routes work from network callbacks to the thread whose looper it was created on (the one
     * running onCreate); the weak reference lets a destroyed activity be collected even while
     * messages are still queued, in which case they are ignored. Message codes: 1 success, 2
     * full-load failure with a String in obj, 3 load-more failure, 4 categories ready.
     */
    private class MyHandler internal constructor(activity: IntegralActivity) : Handler() {
        internal var mActivity: WeakReference<IntegralActivity>? = null
        init {
            mActivity = WeakReference(activity)
        }

        override fun handleMessage(msg: Message) {
            if (mActivity == null || mActivity!!.get() == null) {
                return
            }
            when (msg.what) {
                1 -> {
                    mActivity?.get()?.loadSuccess()
                }
                2 -> {
                    mActivity?.get()?.loadFail(msg.obj as String)
                }
                3 -> {
                    mActivity?.get()?.loadMoreFail()
                }
                4 -> {
                    mActivity?.get()?.refreshMainCateUi()
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        StatusBarUtils.setStatusBarTextColor(this, false)
        setContentView(R.layout.activity_integral)
        // Paired with unregister in onDestroy so the bus does not keep delivering
        // refreshFinanceEventBus to a destroyed activity.
        EventBus.getDefault().register(this)
        mOkHttpUtils = OkHttpUtils()
        // Must exist before loadCate and loadData start, since their callbacks post through it.
        mHandler = MyHandler(this)
        // Runs before initEvent, which reads mLayoutManager, mAdapter and the header views created
        // here.
        initView()
        initEvent()
        loadCate()
        // At this point mCateDatas is normally still empty, so params_2 sends "0" for both class
        // ids and the first page covers every category.
        loadData()
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    private fun initView() {
        val statusHeight = StatusBarUtils.getStatusBarHeight(this)
                val params = mStatusView.layoutParams as LinearLayout.LayoutParams
                params.height = statusHeight
        // Inflated with no parent and handed to the adapter as its header, so the balance, rule
        // link, recharge button, category bars and banner all scroll with the grid.
        val headView = layoutInflater.inflate(R.layout.head_integral_mall, null)
        mIntegralTv = headView.findViewById(R.id.integral_tv)
        mQuestionView = headView.findViewById(R.id.tv_rule)
        mTvRecharge = headView.findViewById(R.id.tv_recharge)
        mViewMainCate = headView.findViewById(R.id.view_main_class)
        mLlMainCate = headView.findViewById(R.id.ll_main_class)
        mViewChildCate = headView.findViewById(R.id.view_child_class)
        mLlChildCate = headView.findViewById(R.id.ll_child_class)
        mImgAd = headView.findViewById(R.id.img_ad)
        Glide.with(this).load("https://mall.example/source/images/recommend_shop.png").into(mImgAd
        )
        // Two columns; initEvent later casts this to LinearLayoutManager, which works because
        // GridLayoutManager extends it.
        mLayoutManager = MyGridLayoutManager(this,2)
        mRecyclerView.layoutManager = mLayoutManager

        var points = 0
        try {
            // If the stored points string is not a valid integer, the exception is swallowed and
            // the adapter receives 0.
            points = mApplication.financeData.points.toInt()
        }
        catch (e:Exception){
        }
        mAdapter = IntegralGoodAdapter(mDatas, this, points)
        mAdapter?.setHeadView(headView)
        mRecyclerView.adapter = mAdapter
        mApplication?.let {
            it.financeData?.let {
                mIntegralTv?.text = it.points
            }
        }
        mTvRecharge?.setOnClickListener(object : View.OnClickListener {
            //充值积分
            override fun onClick(v: View?) {
                val intent = Intent(this@IntegralActivity,IntegralRechargeActivity::class.java)
                startActivity(intent)
            }

        })
    }

    private fun initEvent() {
        mTitleView.setOnRightClickListener(object : TitleView2.OnRightClickListener {
            override fun onRightClick() {
                val intent = Intent(this@IntegralActivity,IntegralDetailActivity::class.java)
                startActivity(intent)
            }
        })
        // The listener calls onLoadMore near the list end; setLoadding(true) marks a request in
        // flight and both loadMoreData callbacks clear it again.
        mScrollListener = object : EndLessOnScrollListener(mLayoutManager as LinearLayoutManager, mAdapter) {
            override fun onLoadMore() {
                if (mHasMoreData) {
                    mScrollListener?.setLoadding(true)
                    // Incremented before loadMoreData because params_2 reads mCurrentPage when the
                    // request is built; after page 1 this asks for page 2.
                    mCurrentPage ++
                    loadMoreData()
                }
            }
        }
        mRecyclerView.addOnScrollListener(mScrollListener)
        //adapter点击事件
        mAdapter?.setOnItemClickListener(object : LoadingMoreAdapter.OnItemClickListener {
            override fun onItemClick(position: Int) {
                val intent = Intent(this@IntegralActivity, GoodDetailActivity::class.java)
                // Reads the item directly from mDatas at the position the adapter reports, passing
                // its id and attribute id to the detail screen.
                intent.putExtra("good_id", mDatas[position].id)
                intent.putExtra("attr_id", mDatas[position].good_attr_id)
                startActivity(intent)
            }
        })
        mQuestionView?.setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View?) {
                CommonUtil.navigateToWebView(this@IntegralActivity,"https://mall.example/wap/index/protocol.html?code=integral_introduce",true)
            }
        })
        mImgAd?.setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View?) {
                CommonUtil.navigateToWebView(this@IntegralActivity,"https://mall.example/wap/label/index.html?code=tuijianrenzhuangou",true)
            }
        })
    }

    private fun loadSuccess() {
        mLoadingView.stopAnim()
        mLoadingView.visibility = View.GONE
        mErrorView.visibility = View.GONE
        mAdapter?.notifyDataSetChanged()
        // An empty result after a successful load shows the no-result view instead of an empty
        // grid.
        if (mDatas.size > 0) {
            mNoResultView.visibility = View.GONE
        } else {
            mNoResultView.visibility = View.VISIBLE
        }
    }

    private fun loadFail(errorStr: String) {
        mLoadingView.stopAnim()
        mLoadingView.visibility = View.GONE
        // Only errors whose text starts with the unknown-host exception name get the no-network
        // text and icon; every other string, including the unknown_error text sent for a bad
        // response, falls into the timeout branch.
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
     * Only refreshes the adapter; the LOAD_ERROR footer state was already set in loadMoreData's
     * callback.
     */
    fun loadMoreFail() {
        mAdapter?.notifyDataSetChanged()
    }

    private fun loadData() {
        // Invalidates any load-more request still in flight, since this call replaces mDatas from
        // the current page.
        mLoadGeneration++
        mOkHttpUtils?.OkHttpPost(params_2, "https://mall.example/index.php/Api/FranchiseGood/get_integral_good_list", object : OkHttpUtils.ResponseCallback {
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
                val pageData = JsonParser.jsonToList(responseStr, object : TypeToken<Result<List<GoodIntegralItem>>>() {}.type) as Result<List<GoodIntegralItem>>?
                if (pageData != null && pageData.errorCode == 0 && pageData.data != null) {
                    mDatas.clear()
                    mDatas.addAll(pageData.data!!)
                    // Example with PAGE_COUNT 10: 7 items clears mHasMoreData and shows the
                    // no-more footer, 0 items sets LOADING_INIT, and exactly 10 keeps paging
                    // enabled.
                    if (pageData.data!!.size < PAGE_COUNT) {//没有更多数据了
                        mHasMoreData = false
                        if (pageData.data!!.isEmpty()) {
                            mAdapter?.setLoadingState(LoadingMoreAdapter.LOADING_INIT)
                        } else {
                            mAdapter?.setLoadingState(LoadingMoreAdapter.LOADING_NO_MORE)
                        }
                    } else {
                        mHasMoreData = true
                        mAdapter?.setLoadingState(LoadingMoreAdapter.LOADING_MORE)
                    }
                    mHandler?.sendEmptyMessage(1)
                } else {
                    mHasMoreData = false
                    mAdapter?.setLoadingState(LoadingMoreAdapter.LOADING_INIT)
                    val msg = mHandler?.obtainMessage()
                    msg?.what  = 2
                    msg?.obj = resources.getString(R.string.unknown_error)
                    mHandler?.sendMessage(msg)
                }
            }
        })
    }
    /**
     * 获取商品主分类
     */
    private fun loadCate() {
        // Failures are ignored, leaving the category bar empty; both selection indices then stay 0
        // and params_2 keeps sending "0".
        mOkHttpUtils?.OkHttpPost(params_2,"https://mall.example/index.php/Api/FranchiseGood/get_integral_class",object :OkHttpUtils.ResponseCallback {
            override fun onFail(errorStr: String?) {

            }

            override fun onResponse(responseStr: String?) {
                val pageData = JsonParser.jsonToList(responseStr, object :
                        TypeToken<Result<List<IntegralCate>>>() {}.type) as Result<List<IntegralCate>>?
                if (pageData != null && pageData.errorCode == 0 && pageData.data != null) {
                    mCateDatas.clear()
                    // Synthetic first entry with id "0" so that index 0 in the bar stands for
                    // every category, which is what params_2 sends when nothing else is chosen.
                    val cate = IntegralCate()
                    cate.id = "0"
                    cate.name = "全部"
                    mCateDatas.add(cate)
                    mCateDatas.addAll(pageData.data!!)
                    // Building the bar touches views, so it is deferred to the handler as message
                    // 4.
                    mHandler?.sendEmptyMessage(4)
                }
            }
        })
    }
    /**
     * 更新主表单UI
     */
    private fun refreshMainCateUi(){
        // Rebuilds the bar from scratch so mMainTvList stays index-aligned with mCateDatas.
        mLlMainCate?.removeAllViews()
        mMainTvList.clear()
        for ((index, cate) in mCateDatas.withIndex()) {
            val textView = TextView(this@IntegralActivity)
            textView.text = cate.name
            if (mMainCateSelectIndex == index) {
                textView.setTextColor(Color.parseColor("#EB9A81"))
            } else {
                textView.setTextColor(Color.parseColor("#2f2f2f"))
            }
            textView.textSize = 14f
            // The tag carries the index so the shared click logic can find the entry in mCateDatas
            // and mMainTvList.
            textView.tag = index
            textView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    val position = v?.tag as Int
                    if (position != mMainCateSelectIndex) {
                        //恢复原状态
                        val pre = mMainTvList[mMainCateSelectIndex]
                        pre.setTextColor(Color.parseColor("#2f2f2f"))
                        //变为选中状态
                        val now = mMainTvList[position]
                        now.setTextColor(Color.parseColor("#EB9A81"))
                        mMainCateSelectIndex = position
                        // A non-zero main choice rebuilds the child list with its own id "0" entry
                        // followed by that category's detail entries, then shows the child bar;
                        // choosing index 0 hides the bar and empties the list so params_2 sends
                        // child id "0".
                        if (mMainCateSelectIndex != 0) {
                            mChildCateSelectIndex = 0
                            mChildCateDatas.clear()
                            val allChildCate = IntegralCate.ChildCate()
                            allChildCate.id = "0"
                            allChildCate.name = "全部"
                            mChildCateDatas.add(allChildCate)
                            val queryChild = mCateDatas[mMainCateSelectIndex].detail
                            queryChild?.let { mChildCateDatas.addAll(it) }
                            mViewChildCate?.visibility = View.VISIBLE
                            refreshChildCateUi()
                        } else {
                            mViewChildCate?.visibility = View.GONE
                            mChildCateDatas.clear()
                        }
                        // Reset before loadData so params_2 requests page 1 with the new class
                        // ids.
                        mCurrentPage = 1
                        loadData()
                    }
                }
            })
            val param = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT)
            param.leftMargin = DensityUtil.dip2px(this@IntegralActivity, 15f)
            textView.gravity = Gravity.CENTER
            mLlMainCate?.addView(textView, param)
            mMainTvList.add(textView)
        }
    }
     /**
     * 更新子表单UI
     */
    private fun refreshChildCateUi(){
        // Same rebuild pattern as the main bar; mChildTvList stays aligned with mChildCateDatas.
        mLlChildCate?.removeAllViews()
        mChildTvList.clear()
        for ((index, cate) in mChildCateDatas.withIndex()) {
            val textView = TextView(this@IntegralActivity)
            textView.text = cate.name
            if (mChildCateSelectIndex == index) {
                textView.setTextColor(Color.parseColor("#EB9A81"))
            } else {
                textView.setTextColor(Color.parseColor("#2f2f2f"))
            }
            textView.textSize = 14f
            textView.tag = index
            textView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    val position = v?.tag as Int
                    if (position != mChildCateSelectIndex) {
                        //恢复原状态
                        val pre = mChildTvList[mChildCateSelectIndex]
                        pre.setTextColor(Color.parseColor("#2f2f2f"))
                        //变为选中状态
                        val now = mChildTvList[position]
                        now.setTextColor(Color.parseColor("#EB9A81"))
                        mChildCateSelectIndex = position
                        // Changing only the child category keeps the main selection and reloads
                        // from page 1.
                        mCurrentPage = 1
                        loadData()
                    }
                }
            })
            val param = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT)
            param.leftMargin = DensityUtil.dip2px(this@IntegralActivity, 15f)
            textView.gravity = Gravity.CENTER
            mLlChildCate?.addView(textView, param)
            mChildTvList.add(textView)
        }
    }

    /**
     * Appends the page named by mCurrentPage; the generation captured here is compared in both
     * callbacks.
     */
    fun loadMoreData() {
        val generation = mLoadGeneration
        mOkHttpUtils?.OkHttpPost(params_2,"https://mall.example/index.php/Api/FranchiseGood/get_integral_good_list",object : OkHttpUtils.ResponseCallback{
            override fun onFail(errorStr: String?) {
                LogUtils.d(TAG, errorStr)
                // Cleared before the generation check so a stale reply still unblocks the scroll
                // listener.
                mScrollListener?.setLoadding(false)
                if (generation != mLoadGeneration) return
                mHasMoreData = false
                mAdapter?.setLoadingState(LoadingMoreAdapter.LOAD_ERROR)
                mHandler?.sendEmptyMessage(3)
            }

            override fun onResponse(responseStr: String?) {
                LogUtils.d(TAG, responseStr)
                mScrollListener?.setLoadding(false)
                if (generation != mLoadGeneration) return
                // Example: page 3 returning 10 items keeps LOADING_MORE; returning 4 shows no-more
                // and stops paging.
                val pageData = JsonParser.jsonToList(responseStr, object : TypeToken<Result<List<GoodIntegralItem>>>() {}.type) as Result<List<GoodIntegralItem>>?
                if (pageData != null && pageData.errorCode == 0 && pageData.data != null) {
                    mDatas.addAll(pageData.data!!)
                    if (pageData.data!!.size < PAGE_COUNT) {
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
                // Sent for both good and bad replies so the adapter redraws the new items or the
                // error footer.
                mHandler?.sendEmptyMessage(1)
            }
        })
    }

    /**
     * Built on every read from the current state. Example: main index 2 and child index 1 send
     * those entries' ids, with page from mCurrentPage and limit 10; an empty category list sends
     * "0".
     */
    val params_2: Map<String, String>
        get() {
            val mainClassId = if (mCateDatas.size > 0)mCateDatas[mMainCateSelectIndex].id!! else "0"
            val childClassId = if (mChildCateDatas.size > 0)mChildCateDatas[mChildCateSelectIndex].id!! else "0"
            val params = HashMap<String, String>()
            params.put("uid", mApplication.loginInfo.id)
            params.put("main_class_id", mainClassId)
            params.put("child_class_id", childClassId)
            params.put("uid", mApplication.loginInfo.id)
            params.put("page",mCurrentPage.toString())
            params.put("limit",PAGE_COUNT.toString())
            return params
        }

    /*刷新财务中心数据*/
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun refreshFinanceEventBus(refreshMessage: RefreshFinanceMessage) {
        // Delivered on the main thread because of ThreadMode.MAIN, so the header text can be set
        // directly.
        mApplication?.let {
            it.financeData?.let {
                mIntegralTv?.text = it.points
            }
        }
    }
}
