/*
 * Shows the goods for one label in a two-column grid under a header image, fetched page by page
 * from a remote API. onCreate reads the label id and title from the intent, builds the views, and
 * then starts the first-page request and the logo request. Network callbacks update mDatas,
 * mHasMoreData and the adapter's loading state. Each callback then posts a numbered message to
 * MyHandler, which calls the matching UI method on the thread that created it. When the scroll
 * listener calls onLoadMore, mCurrentPage is raised and the next page is requested.
 */
package com.pelnodor.franchise.activity

import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.pelnodor.franchise.EndLessOnScrollListener
import com.pelnodor.franchise.R
import com.pelnodor.franchise.adapter.GoodAdapter
import com.pelnodor.franchise.base.LoadingMoreAdapter
import com.pelnodor.franchise.base.SuperBaseActivity
import com.pelnodor.franchise.bean.GoodItem
import com.pelnodor.franchise.bean.Result
import com.pelnodor.franchise.utils.JsonParser
import com.pelnodor.franchise.utils.LogUtils
import com.pelnodor.franchise.utils.OkHttpUtils
import com.pelnodor.franchise.view.MyGridLayoutManager
import kotlinx.android.synthetic.main.activity_label.*
import java.lang.ref.WeakReference

class LabelActivity : SuperBaseActivity() {
    private val TAG: String = "LabelActivity"

    /**
     * Page size sent as limit; a page with fewer items than this is taken as the last one.
     */
    private val PAGE_COUNT: Int = 10
    private var mLabelId: String? = null
    private var mTitleStr: String? = null
    /**
     * Filled by the logo response; it stays null when that request fails or returns a non-zero
     * errorCode, and then no header image is loaded.
     */
    private var mLogoImgUrl: String? = null

    private var mHandler: MyHandler? = null
    private var mAdapter: GoodAdapter? = null
    private var mGridLayoutManager: MyGridLayoutManager? = null
    private var mOkHttpUtils: OkHttpUtils? = null
    private var mScrollListener: EndLessOnScrollListener? = null

    /**
     * Backing list shared with GoodAdapter; the first page replaces its contents and each later
     * page appends to it.
     */
    private var mDatas: ArrayList<GoodItem> = ArrayList()
    private var mHeadImg: ImageView? = null

    /**
     * One-based page number sent with each list request; loadData resets it to 1 and onLoadMore
     * raises it before loadMoreData.
     */
    private var mCurrentPage: Int = 1
    /**
     * Gates onLoadMore; it is cleared when a page comes back short or any list request fails.
     */
    private var mHasMoreData: Boolean = true


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_label)

        mLabelId = intent.getStringExtra("label_id")
        mTitleStr = intent.getStringExtra("title")
        // The handler is created here on the main thread, so it runs its messages on the main
        // looper.
        mHandler = MyHandler(this)
        mOkHttpUtils = OkHttpUtils()

        initView()
        initEvent()
        // The list and logo requests run independently and both report back through mHandler, so
        // their results may arrive in either order.
        loadData()
        loadLogo()
    }

    /**
     * Holds the activity only weakly so queued messages don't keep a finished activity alive, and
     * a message that arrives after the activity is collected is dropped. Codes: 1 refreshes the
     * list, 2 is a first-page failure with the error text in obj, 3 is a next-page failure, and 4
     * means the logo request is done.
     */
    private class MyHandler(activity: LabelActivity) : Handler() {
        internal var mActivity: WeakReference<LabelActivity>? = null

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
                    mActivity?.get()?.loadLogoOver()
                }
            }
        }
    }

    /**
     * Reached through message 4 whether or not the logo request succeeded; a null or empty URL
     * leaves the header image unset.
     */
    private fun loadLogoOver() {
        if (!TextUtils.isEmpty(mLogoImgUrl)) {
            Glide.with(this).load(mLogoImgUrl).into(mHeadImg)
        }
    }

    /**
     * Sets a two-column grid and adds a header view inflated from head_category, whose item_img
     * later receives the label logo.
     */
    fun initView() {
        mGridLayoutManager = MyGridLayoutManager(this, 2)
        mRecyclerView.layoutManager = mGridLayoutManager
        mAdapter = GoodAdapter(mDatas ,this)
        val headView = layoutInflater.inflate(R.layout.head_category, null)
        mHeadImg = headView.findViewById<ImageView>(R.id.item_img)
        mAdapter?.setHeadView(headView)
        mRecyclerView.adapter = mAdapter
        mTitleView.setTitleText(mTitleStr)
    }

    /**
     * Registers the paging listener; onLoadMore does nothing once mHasMoreData is false, so no
     * request follows a short page or a failure.
     */
    fun initEvent() {
        mScrollListener = object: EndLessOnScrollListener(mGridLayoutManager, mAdapter) {
            override fun onLoadMore() {
                if (mHasMoreData) {
                    if (mScrollListener != null) {
                        // Marks a load as in progress on the listener; both loadMoreData callbacks
                        // clear it again.
                        mScrollListener?.setLoadding(true)
                    }
                    // Raised before loadMoreData so that getParams_2 sends the next page, e.g.
                    // page 2 after the first load.
                    mCurrentPage++
                    loadMoreData()
                }
            }
        }
        mRecyclerView.addOnScrollListener(mScrollListener)
    }

    /**
     * Loads page 1 behind the loading animation and, on success, replaces mDatas with it.
     */
    fun loadData() {
        mCurrentPage = 1

        mLoadingView.visibility = View.VISIBLE
        mLoadingView.startAnim()

        val url = "https://api.store.example/index.php/Api/Good/get_label_good_list"

        mOkHttpUtils?.OkHttpPost(getParams_2(), url, object: OkHttpUtils.ResponseCallback {
            override fun onFail(errorStr: String?) {
                LogUtils.d(TAG, errorStr)

                // A failed first load also stops paging and resets the footer to its initial
                // state.
                mHasMoreData = false
                mAdapter?.setLoadingState(LoadingMoreAdapter.LOADING_INIT)
                val message: Message? = mHandler?.obtainMessage()
                message?.what = 2
                message?.obj = errorStr
                mHandler?.sendMessage(message)
            }

            override fun onResponse(responseStr: String?) {
                LogUtils.d(TAG, responseStr)
                val type = LoadDataOnResponseType().type
                val result: Result<List<GoodItem>>? = JsonParser.jsonToList(responseStr, type)
                if (result != null && result.errorCode == 0 && result.data != null) {
                    mDatas.clear()
                    mDatas.addAll(result.data)
                    // Worked example with PAGE_COUNT 10: 10 items mean more may follow
                    // (LOADING_MORE), 7 items mean this was the last page (LOADING_NO_MORE), and 0
                    // items leave the footer in LOADING_INIT.
                    if (result.data.size < PAGE_COUNT) {
                        mHasMoreData = false
                        if (result.data.isEmpty()) {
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
                    // Covers an unparsed body, a non-zero errorCode or null data; all of these
                    // show the generic unknown-error text.
                    mHasMoreData = false
                    mAdapter?.setLoadingState(LoadingMoreAdapter.LOADING_INIT)
                    val message: Message? = mHandler?.obtainMessage()
                    message?.what = 2
                    message?.obj = resources.getString(R.string.unknown_error)
                    mHandler?.sendMessage(message)
                }
            }
        })
    }

    /**
     * Fetches the page in mCurrentPage and appends it; a failure marks the footer with LOAD_ERROR
     * instead of showing the full error view.
     */
    fun loadMoreData() {
        val url = "https://api.store.example/index.php/Api/Good/get_label_good_list"

        mOkHttpUtils?.OkHttpPost(getParams_2(), url, object : OkHttpUtils.ResponseCallback {
            override fun onFail(errorStr: String?) {
                LogUtils.d(TAG, errorStr)

                if (mScrollListener != null) {
                    mScrollListener?.setLoadding(false)
                }
                mHasMoreData = false
                mAdapter?.setLoadingState(LoadingMoreAdapter.LOAD_ERROR)
                mHandler?.sendEmptyMessage(3)
            }

            override fun onResponse(responseStr: String?) {
                LogUtils.d(TAG, responseStr)

                // Cleared first, so the in-progress flag is reset whatever the parse outcome.
                if(mScrollListener != null) {
                    mScrollListener?.setLoadding(false)
                }
                val type = LoadMoreDataOnResponseType().type
                val result = JsonParser.jsonToList<Result<List<GoodItem>>>(responseStr, type)
                if (result != null && result.errorCode == 0 && result.data != null) {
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
                // Sent on both branches; loadSuccess redraws the grid so that either the appended
                // items or the LOAD_ERROR footer appear.
                mHandler?.sendEmptyMessage(1)
            }
        })
    }

    /**
     * Builds the list request body: user_id only when logged in, label_id (an empty string if the
     * intent had none), and page and limit as decimal strings, e.g. page=2 and limit=10.
     */
    fun getParams_2(): Map<String, String> {
        var params: MutableMap<String, String> = HashMap<String, String>()
        if (mApplication.mIsLogin) {
            params.put("user_id", mApplication.loginInfo.id)
        }
        params.put("label_id", mLabelId ?: "")
        params.put("page", "" + mCurrentPage)
        params.put("limit", "" + PAGE_COUNT)
        return params
    }

    /**
     * Hides the loading view, redraws the grid and shows the no-result view only when mDatas is
     * empty.
     */
    fun loadSuccess() {
        mLoadingView.stopAnim()
        mLoadingView.visibility = View.GONE
        mAdapter?.notifyDataSetChanged()
        if (mDatas.size > 0) {
            mNoResultView.visibility = View.GONE
        } else {
            mNoResultView.visibility = View.VISIBLE
        }
    }

    /**
     * An error text that begins with java.net.UnknownHostException gets the no-network text and
     * icon. Any other text, including the generic one sent for a bad response, gets the timeout
     * icon.
     */
    fun loadFail(errorStr: String) {
        mLoadingView.stopAnim()
        mLoadingView.visibility = View.GONE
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
     * Only redraws the grid, so that the LOAD_ERROR footer set in the failure callback shows up.
     */
    fun loadMoreFail() {
        mAdapter?.notifyDataSetChanged()
    }

    /**
     * 获取品牌首页头部logo
     */
    private fun loadLogo() {
        val url = "https://api.store.example/index.php/Api/Good/get_label_logo"

        mOkHttpUtils?.OkHttpPost(getLogoParams(), url, object : OkHttpUtils.ResponseCallback {
            override fun onFail(errorStr: String?) {
                // Message 4 is sent on failure too, so loadLogoOver runs either way, with
                // mLogoImgUrl left as it was.
                mHandler?.sendEmptyMessage(4)
            }

            override fun onResponse(responseStr: String?) {
                LogUtils.d(TAG, "logo:" + responseStr)
                val type = LoadLogoOnResponseType().type
                val result = JsonParser.jsonToList<Result<String>>(responseStr, type)
                if (result != null && result.errorCode == 0) {
                    mLogoImgUrl = result.data
                }
                mHandler?.sendEmptyMessage(4)
            }
        })
    }

    /**
     * Same as getParams_2 but without paging fields: just user_id when logged in, plus label_id.
     */
    fun getLogoParams() : Map<String, String> {
        var params: MutableMap<String, String> = HashMap<String, String>()
        if (mApplication.mIsLogin) {
            params.put("user_id", mApplication.loginInfo.id)
        }
        params.put("label_id", mLabelId ?: "")
        return params
    }
}
