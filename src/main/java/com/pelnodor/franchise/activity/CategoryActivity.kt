/*
 * Shows a paged list of goods for one category and lets the user switch it between a one-column
 * and a two-column layout. onCreate reads the "id", "class_id", "name" and "img" extras, builds
 * both layout managers and both adapters over the single mDatas list, and then calls loadData for
 * page 1. Scrolling near the end fires onLoadMore, which advances mCurrentPage and calls
 * loadMoreData. Both requests post getParams_2 to the same endpoint and set mDatas, mHasMoreData
 * and the adapters' loading state inside the callback. View refreshes go through MyHandler as
 * message 1, 2 or 3.
 */
package com.pelnodor.franchise.activity

import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import com.bumptech.glide.Glide
import com.google.gson.reflect.TypeToken
import com.pelnodor.franchise.EndLessOnScrollListener
import com.pelnodor.franchise.R
import com.pelnodor.franchise.adapter.GoodAdapter
import com.pelnodor.franchise.adapter.SingleGoodAdapter
import com.pelnodor.franchise.base.LoadingMoreAdapter
import com.pelnodor.franchise.base.SuperBaseActivity
import com.pelnodor.franchise.bean.GoodItem
import com.pelnodor.franchise.bean.Result
import com.pelnodor.franchise.utils.DensityUtil
import com.pelnodor.franchise.utils.JsonParser
import com.pelnodor.franchise.utils.LogUtils
import com.pelnodor.franchise.utils.OkHttpUtils
import com.pelnodor.franchise.utils.StatusBarUtils
import com.pelnodor.franchise.view.MyGridLayoutManager
import com.pelnodor.franchise.view.RecyclerViewNoBugLinearLayoutManager
import kotlinx.android.synthetic.main.activity_category.*
import java.lang.ref.WeakReference

class CategoryActivity : SuperBaseActivity() {
    private val TAG = "CategoryActivity"
    /**
     * Sent as "limit" and compared with the size of each response: a page with fewer than 10 items
     * means the last page was reached.
     */
    private val PAGE_COUNT = 10
    private var mId: String? = null
    private var mClassId: String? = null
    private var mTitleStr: String? = null
    private var mImgUrl: String? = null
    /**
     * Both adapters wrap the same mDatas list and get the same header view, so item positions
     * match in either mode.
     */
    private var mAdapter: GoodAdapter? = null
    private var mSingleAdapter: SingleGoodAdapter? = null
    private var mLinearLayoutManager: RecyclerViewNoBugLinearLayoutManager? = null //单列布局
    private var mGridLayoutManager: MyGridLayoutManager? = null //两列布局
    /**
     * Each listener is bound to one layout manager and adapter pair, and both are added to the
     * RecyclerView.
     */
    private var mScrollListener: EndLessOnScrollListener? = null
    private var mScrollListener2: EndLessOnScrollListener? = null
    /**
     * Shared backing list: loadData replaces its contents and loadMoreData appends to it.
     */
    private var mDatas = ArrayList<GoodItem>()
    /**
     * 1-based page number. loadData resets it to 1, onLoadMore increments it before loadMoreData,
     * and getParams_2 reads it.
     */
    private var mCurrentPage = 1
    /**
     * Gates onLoadMore. It is set to false after a short page, a bad response or a failed request.
     */
    private var mHasMoreData = true
    /**
     * Created in onCreate, so handleMessage runs on the thread that created the activity.
     */
    private var mHandler: MyHandler? = null
    private var mOkHttpUtils: OkHttpUtils? = null
    /**
     * Starts at 1 to match the grid manager that initView attaches first.
     */
    private var mModeIndex = 1 //0-单列，1-两列

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_category)
        calculateViewHeight(mStatusView)
        mId = intent.getStringExtra("id")
        mClassId = intent.getStringExtra("class_id")
        mTitleStr = intent.getStringExtra("name")
        mImgUrl = intent.getStringExtra("img")
        // The handler and the HTTP helper must exist before loadData runs, which is why loadData
        // comes last.
        mHandler = MyHandler(this)
        mOkHttpUtils = OkHttpUtils()
        initView()
        initEvent()
        loadData()
    }

    fun initView() {
        val statusBarHeight = StatusBarUtils.getStatusBarHeight(this)
        (mStatusView.layoutParams as LinearLayout.LayoutParams).height = statusBarHeight
        mGridLayoutManager = MyGridLayoutManager(this, 2)
        mLinearLayoutManager = RecyclerViewNoBugLinearLayoutManager(this)
        mRecyclerView.layoutManager = mGridLayoutManager
        mAdapter = GoodAdapter(mDatas, this)
        mSingleAdapter = SingleGoodAdapter(mDatas, this)
        // One header view, inflated without a parent, is shared by both adapters.
        val headView = layoutInflater.inflate(R.layout.head_category, null)
        val itemImg = headView.findViewById<ImageView>(R.id.item_img)
        // The header image is loaded only when the "img" extra is non-empty. It is sized to
        // 360×166 dp, converted to pixels.
        if (!TextUtils.isEmpty(mImgUrl)) {
            Glide.with(this).load(mImgUrl).override(DensityUtil.dip2px(this, 360f), DensityUtil.dip2px(this, 166f)).into(itemImg)
        }
        mAdapter?.setHeadView(headView)
        mSingleAdapter?.setHeadView(headView)
        mRecyclerView.adapter = mAdapter
        mTitleTv.text = mTitleStr
    }

    fun initEvent() {
        // Grid-mode paging. When more data is expected, this listener marks itself loading and
        // bumps the page before fetching. For example, a full first page of 10 items makes the
        // next request ask for page 2.
        mScrollListener = object : EndLessOnScrollListener(mGridLayoutManager, mAdapter as RecyclerView.Adapter<RecyclerView.ViewHolder>) {
            override fun onLoadMore() {
                if (mHasMoreData) {
                    mScrollListener?.setLoadding(true)
                    mCurrentPage++
                    loadMoreData()
                }
            }
        }
        mRecyclerView.addOnScrollListener(mScrollListener)

        // Same paging logic as the grid listener, for the single-column manager and adapter.
        mScrollListener2 = object : EndLessOnScrollListener(mLinearLayoutManager, mSingleAdapter as RecyclerView.Adapter<RecyclerView.ViewHolder>) {
            override fun onLoadMore() {
                if (mHasMoreData) {
                    mScrollListener2?.setLoadding(true)
                    mCurrentPage++
                    loadMoreData()
                }
            }
        }
        mRecyclerView.addOnScrollListener(mScrollListener2)

        mBackView.setOnClickListener {
            finish()
        }

        // Toggles the mode. The first fully visible position is read from the outgoing manager
        // before the swap, and the new manager scrolls to it. A null position falls back to 0.
        mModeView.setOnClickListener {
            if (mModeIndex == 0) {
                val firstVisibleItemPosition = mLinearLayoutManager?.findFirstCompletelyVisibleItemPosition()
                mModeIndex = 1
                mModeImg.setImageResource(R.drawable.icon_grid_gray)
                mRecyclerView.layoutManager = mGridLayoutManager
                mRecyclerView.adapter = mAdapter
                mRecyclerView.scrollToPosition(firstVisibleItemPosition ?: 0)
            } else {
                val firstVisibleItemPosition = mGridLayoutManager?.findFirstCompletelyVisibleItemPosition()
                mModeIndex = 0
                mModeImg.setImageResource(R.drawable.icon_list_gray)
                mRecyclerView.layoutManager = mLinearLayoutManager
                mRecyclerView.adapter = mSingleAdapter
                mRecyclerView.scrollToPosition(firstVisibleItemPosition ?: 0)
            }
        }
    }

    /**
     * Holds the activity only through a WeakReference. Message codes: 1 is success, 2 is a failure
     * whose obj is an error string, and 3 is a failed load-more.
     */
    private class MyHandler(activity: CategoryActivity) : Handler() {
        internal var mActivity: WeakReference<CategoryActivity>? = WeakReference(activity)

        override fun handleMessage(msg: Message) {
            // Drops the message once the activity has been collected.
            if (mActivity?.get() == null) {
                return
            }
            when (msg.what) {
                1 -> mActivity?.get()?.loadSuccess()
                2 -> mActivity?.get()?.loadFail(msg.obj as String)
                3 -> mActivity?.get()?.loadMoreFail()
            }
        }
    }

    /**
     * 加载数据成功
     */
    fun loadSuccess() {
        // Both adapters are refreshed because either one may be attached. The no-result view is
        // shown only when mDatas is empty.
        mLoadingView.stopAnim()
        mLoadingView.visibility = View.GONE
        mAdapter?.notifyDataSetChanged()
        mSingleAdapter?.notifyDataSetChanged()

        if (mDatas.size > 0) {
            mNoResultView.visibility = View.GONE
        } else {
            mNoResultView.visibility = View.VISIBLE
        }
    }

    /**
     * 加载数据失败
     */
    fun loadFail(errorStr: String) {
        mLoadingView.stopAnim()
        mLoadingView.visibility = View.GONE
        // Only text starting with the UnknownHostException class name shows the no-network
        // message. Any other text, including the unknown_error string sent for a bad response,
        // shows the generic error.
        if (errorStr.startsWith("java.net.UnknownHostException")) {
            mErrorView.setErrorText(resources.getString(R.string.load_error_unknown_host))
            mErrorView.setErrorImg(R.drawable.icon_nonet)
        } else {
            mErrorView.setErrorText(resources.getString(R.string.unknown_error))
            mErrorView.setErrorImg(R.drawable.icon_outime)
        }
        mErrorView.visibility = View.VISIBLE
        mNoResultView.visibility = View.GONE
        mAdapter?.notifyDataSetChanged()
    }

    /**
     * 加载更多数据失败
     */
    fun loadMoreFail() {
        // Only refreshes the adapters, so the LOAD_ERROR footer state set in the callback becomes
        // visible.
        mAdapter?.notifyDataSetChanged()
        mSingleAdapter?.notifyDataSetChanged()
    }

    fun loadData() {
        // Reset before getParams_2 is built, so a reload always asks for page 1.
        mCurrentPage = 1
        mLoadingView.visibility = View.VISIBLE
        mLoadingView.startAnim()
        mOkHttpUtils?.OkHttpPost(getParams_2(), "https://mall.example/index.php/Api/FranchiseHome/get_market_class_good_all", object : OkHttpUtils.ResponseCallback {
            override fun onResponse(responseStr: String?) {
                LogUtils.d(TAG, responseStr)
                // The TypeToken keeps the generic type Result<List<GoodItem>> for the parser.
                val goodResult = JsonParser.jsonToList<Result<List<GoodItem>>>(responseStr, object : TypeToken<Result<List<GoodItem>>>() {}.type)
                // A response counts as good only if it parsed, has errorCode 0 and has non-null
                // data.
                if (goodResult != null && goodResult.errorCode == 0 && goodResult.data != null) {
                    mDatas.clear()
                    mDatas.addAll(goodResult.data!!)
                    // Worked cases: 7 items gives no more pages and the NO_MORE footer; 0 items
                    // gives LOADING_INIT and leaves the no-result view to loadSuccess; 10 items
                    // keeps paging with LOADING_MORE.
                    if (goodResult.data!!.size < PAGE_COUNT) {
                        mHasMoreData = false
                        if (goodResult.data!!.isEmpty()) {
                            mAdapter?.setLoadingState(LoadingMoreAdapter.LOADING_INIT)
                            mSingleAdapter?.setLoadingState(LoadingMoreAdapter.LOADING_INIT)
                        } else {
                            mAdapter?.setLoadingState(LoadingMoreAdapter.LOADING_NO_MORE)
                            mSingleAdapter?.setLoadingState(LoadingMoreAdapter.LOADING_NO_MORE)
                        }
                    } else {
                        mHasMoreData = true
                        mAdapter?.setLoadingState(LoadingMoreAdapter.LOADING_MORE)
                        mSingleAdapter?.setLoadingState(LoadingMoreAdapter.LOADING_MORE)
                    }
                    // Data and footer state are set in the callback; the view refresh is posted to
                    // the handler.
                    mHandler?.sendEmptyMessage(1)
                } else {
                    mHasMoreData = false
                    mAdapter?.setLoadingState(LoadingMoreAdapter.LOADING_INIT)
                    mSingleAdapter?.setLoadingState(LoadingMoreAdapter.LOADING_INIT)
                    // A bad response goes down the failure path as message 2, with the generic
                    // unknown_error text as its obj.
                    var msg = mHandler?.obtainMessage()
                    msg?.what = 2
                    msg?.obj = resources.getString(R.string.unknown_error)
                    mHandler?.sendMessage(msg)
                }
            }

            // A failed request passes its raw error text to loadFail, where the
            // UnknownHostException prefix check is made.
            override fun onFail(errorStr: String?) {
                LogUtils.d(TAG, errorStr)
                mHasMoreData = false
                mAdapter?.setLoadingState(LoadingMoreAdapter.LOADING_INIT)
                mSingleAdapter?.setLoadingState(LoadingMoreAdapter.LOADING_INIT)
                var msg = mHandler?.obtainMessage()
                msg?.what = 2
                msg?.obj = errorStr
                mHandler?.sendMessage(msg)
            }
        })
    }

    fun loadMoreData() {
        mOkHttpUtils?.OkHttpPost(getParams_2(), "https://mall.example/index.php/Api/FranchiseHome/get_market_class_good_all", object : OkHttpUtils.ResponseCallback {
            override fun onResponse(responseStr: String?) {
                LogUtils.d(TAG, responseStr)
                // The loading flags set in onLoadMore are cleared on both listeners before the
                // result is checked, so either outcome lets later scrolls trigger paging again.
                mScrollListener?.setLoadding(false)
                mScrollListener2?.setLoadding(false)
                val goodResult = JsonParser.jsonToList<Result<List<GoodItem>>>(responseStr, object : TypeToken<Result<List<GoodItem>>>() {}.type)
                if (goodResult != null && goodResult.errorCode == 0 && goodResult.data != null) {
                    // Appends to mDatas instead of clearing it, so earlier pages stay in the list.
                    mDatas.addAll(goodResult.data!!)
                    if (goodResult.data!!.size < PAGE_COUNT) {
                        mHasMoreData = false
                        mAdapter?.setLoadingState(LoadingMoreAdapter.LOADING_NO_MORE)
                        mSingleAdapter?.setLoadingState(LoadingMoreAdapter.LOADING_NO_MORE)
                    } else {
                        mHasMoreData = true
                        mAdapter?.setLoadingState(LoadingMoreAdapter.LOADING_MORE)
                        mSingleAdapter?.setLoadingState(LoadingMoreAdapter.LOADING_MORE)
                    }
                } else {
                    // A bad response stops paging and shows the LOAD_ERROR footer, yet still sends
                    // message 1 below to refresh the list.
                    mHasMoreData = false
                    mAdapter?.setLoadingState(LoadingMoreAdapter.LOAD_ERROR)
                    mSingleAdapter?.setLoadingState(LoadingMoreAdapter.LOAD_ERROR)
                }
                // Sent for both good and bad responses, so loadSuccess refreshes the adapters
                // either way.
                mHandler?.sendEmptyMessage(1)
            }

            override fun onFail(errorStr: String?) {
                LogUtils.d(TAG, errorStr)
                mScrollListener?.setLoadding(false)
                mScrollListener2?.setLoadding(false)
                // A failed request stops paging, sets LOAD_ERROR and sends message 3, which only
                // refreshes the adapters.
                mHasMoreData = false
                mAdapter?.setLoadingState(LoadingMoreAdapter.LOAD_ERROR)
                mSingleAdapter?.setLoadingState(LoadingMoreAdapter.LOAD_ERROR)
                mHandler?.sendEmptyMessage(3)
            }
        })
    }

    /**
     * Builds the POST body from the current fields at call time. For example, with mCurrentPage =
     * 3 it sends "page" = "3" and "limit" = "10". A missing "id" or "class_id" extra is sent as an
     * empty string.
     */
    fun getParams_2(): Map<String, String> {
        var params = HashMap<String, String>()
        // The user id comes from the login info held on mApplication.
        params["uid"] = mApplication.loginInfo.id
        params["id"] = mId ?: ""
        params["class_id"] = mClassId ?: ""
        params["page"] = "" + mCurrentPage
        params["limit"] = PAGE_COUNT.toString() + ""
        return params
    }

}
