/*
 * Shows a paged list of goods for one brand, whose id and title come from the launching Intent.
 * onCreate builds the list and attaches an endless-scroll listener, then loadData fetches page 1.
 * Scrolling near the end raises mCurrentPage, and loadMoreData then fetches the next page. Both
 * requests use getParams_2 and fill mDatas, the list handed to the adapter. Each then posts a code
 * to MyHandler: 1 refreshes the list, 2 shows the error view, and 3 marks a failed load-more.
 * mHasMoreData and mCurrentPage are shared between the scroll listener and the network callbacks.
 */
package com.pelnodor.franchise.activity

import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.support.v7.widget.LinearLayoutManager
import android.view.View
import com.google.gson.reflect.TypeToken
import com.pelnodor.franchise.EndLessOnScrollListener
import com.pelnodor.franchise.R
import com.pelnodor.franchise.adapter.SingleGoodAdapter
import com.pelnodor.franchise.base.LoadingMoreAdapter
import com.pelnodor.franchise.base.SuperBaseActivity
import com.pelnodor.franchise.bean.GoodItem
import com.pelnodor.franchise.bean.Result
import com.pelnodor.franchise.utils.JsonParser
import com.pelnodor.franchise.utils.LogUtils
import com.pelnodor.franchise.utils.OkHttpUtils
import com.pelnodor.franchise.view.RecyclerViewNoBugLinearLayoutManager
import kotlinx.android.synthetic.main.activity_brand_list.*
import java.lang.ref.WeakReference

/**
 * 商品列表页面
 */

class BrandListActivity : SuperBaseActivity() {
    private val TAG = "BrandListActivity"

    private var mHandler: MyHandler? = null
    private var mOkHttpUtils: OkHttpUtils? = null
    /**
     * Sent as limit; a reply with fewer items than this, e.g. 7 of 10, ends paging.
     */
    private val PAGE_COUNT = 10 // 每页请求的数据条数

    private var mId: String? = null
    private var mNameStr: String? = null
    private var mDatas: ArrayList<GoodItem> = ArrayList()
    private var mAdapter: SingleGoodAdapter? = null
    private var mLayoutManager: LinearLayoutManager? = null

    /**
     * Gates onLoadMore; it is cleared on any failure or short page, so no further page is
     * requested until loadData gets a full page again.
     */
    private var mHasMoreData = true
    private var mScrollListener: EndLessOnScrollListener? = null
    /**
     * Page number sent by getParams_2; loadData resets it to 1, and it is raised before each
     * loadMoreData call.
     */
    private var mCurrentPage = 1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_brand_list)
        calculateViewHeight(mStatusView)

        mOkHttpUtils = OkHttpUtils()
        // Handler() binds to the Looper of the current thread, here the main thread, so
        // handleMessage runs the UI updates there.
        mHandler = MyHandler(this)

        mId = intent.getStringExtra("id")
        mNameStr = intent.getStringExtra("name")

        // initView must run first, because the scroll listener built in initEvent takes
        // mLayoutManager and mAdapter.
        initView()
        initEvent()
        loadData()
    }

    private fun initView() {
        mTitleView.setTitleText(mNameStr)

        mLayoutManager = RecyclerViewNoBugLinearLayoutManager(this)
        mRecyclerView.setLayoutManager(mLayoutManager)
        mAdapter = SingleGoodAdapter(mDatas, this)
        mRecyclerView.setAdapter(mAdapter)
    }

    private fun initEvent() {
        //给商品列表设置滚动事件监听
        mScrollListener = object : EndLessOnScrollListener(mLayoutManager, mAdapter) {
            override fun onLoadMore() {
                if (mHasMoreData) {
                    // Marks the listener busy before the request; both loadMoreData callbacks
                    // clear this again.
                    mScrollListener?.setLoadding(true)
                    // Raised before the request so getParams_2 sends the next page, e.g. 1 becomes
                    // 2.
                    mCurrentPage++
                    loadMoreData()
                }
            }
        }
        //添加到商品列表上
        mRecyclerView.addOnScrollListener(mScrollListener)
    }

    private fun loadData() {
        mLoadingView.setVisibility(View.VISIBLE)
        mLoadingView.startAnim()

        // Restarts paging so getParams_2 asks for page 1.
        mCurrentPage = 1
        mOkHttpUtils?.OkHttpPost(getParams_2(), "https://mall.shop.example/index.php/Api/FranchiseHome/get_brand_good_list", object : OkHttpUtils.ResponseCallback {
            override fun onFail(errorStr: String?) {
                LogUtils.d(TAG, errorStr)
                mHasMoreData = false
                mAdapter?.setLoadingState(LoadingMoreAdapter.LOADING_INIT)

                //加载失败
                var msg = mHandler?.obtainMessage()
                // what 2 makes the handler call loadFail with obj as the error text.
                msg?.what = 2
                msg?.obj = errorStr
                mHandler?.sendMessage(msg)
            }

            override fun onResponse(responseStr: String?) {
                LogUtils.d(TAG, responseStr)
                val result =
                    JsonParser.jsonToList<Result<List<GoodItem>>>(responseStr, object : TypeToken<Result<List<GoodItem>>>() {

                    }.getType())

                // Accepts only a parsed result with errorCode 0 and non-null data; anything else
                // takes the failure branch with the unknown-error text.
                if (result != null && result.errorCode == 0 && result.data != null) {
                    //请求返回成功,且返回值不为空
                    mDatas.clear()
                    // Replaces rather than appends, since this is the first page.
                    mDatas.addAll(result.data)

                    // A short first page sets the footer to LOADING_INIT, whereas a short later
                    // page in loadMoreData sets LOADING_NO_MORE.
                    if (result.data.size < PAGE_COUNT) {
                        //虽然返回数据说明请求成功，但是还所返回的居然少于一页，说明没有更多数据了
                        mHasMoreData = false
                        mAdapter?.setLoadingState(LoadingMoreAdapter.LOADING_INIT)
                    } else {
                        mHasMoreData = true
                        mAdapter?.setLoadingState(LoadingMoreAdapter.LOADING_MORE)
                    }

                    //加载成功
                    mHandler?.sendEmptyMessage(1)

                } else {
                    //请求失败
                    mHasMoreData = false
                    mAdapter?.setLoadingState(LoadingMoreAdapter.LOADING_INIT)

                    //加载失败
                    var msg = mHandler?.obtainMessage()
                    msg?.what = 2
                    // This text does not start with UnknownHostException, so loadFail shows the
                    // timeout message for it.
                    msg?.obj = resources.getString(R.string.unknown_error)
                    mHandler?.sendMessage(msg)
                }
            }
        })
    }

    fun loadMoreData() {
        mOkHttpUtils?.OkHttpPost(getParams_2(), "https://mall.shop.example/index.php/Api/FranchiseHome/get_brand_good_list", object : OkHttpUtils.ResponseCallback {
            override fun onFail(errorStr: String?) {
                LogUtils.d(TAG, errorStr)

                // Cleared in each callback so the scroll listener can fire again.
                mScrollListener?.setLoadding(false)

                // After a failed page, mHasMoreData stays false and the footer shows LOAD_ERROR,
                // so further scrolling sends no request.
                mHasMoreData = false
                mAdapter?.setLoadingState(LoadingMoreAdapter.LOAD_ERROR)

                //加载失败
                mHandler?.sendEmptyMessage(3)
            }

            override fun onResponse(responseStr: String?) {
                LogUtils.d(TAG, responseStr)

                mScrollListener?.setLoadding(false)

                val result =
                    JsonParser.jsonToList<Result<List<GoodItem>>>(responseStr, object : TypeToken<Result<List<GoodItem>>>() {

                    }.getType())

                // On success the page is appended after the items already shown.
                if (result != null && result.errorCode == 0 && result.data != null) {
                    //请求返回成功,且返回值不为空
                    mDatas.addAll(result.data)

                    if (result.data.size < PAGE_COUNT) {
                        //虽然返回数据说明请求成功，但是还所返回的居然少于一页，说明没有更多数据了
                        mHasMoreData = false
                        mAdapter?.setLoadingState(LoadingMoreAdapter.LOADING_NO_MORE)
                    } else {
                        mHasMoreData = true
                        mAdapter?.setLoadingState(LoadingMoreAdapter.LOADING_MORE)
                    }

                } else {
                    //请求失败
                    mHasMoreData = false
                    mAdapter?.setLoadingState(LoadingMoreAdapter.LOAD_ERROR)
                }

                //刷新列表
                mHandler?.sendEmptyMessage(1)
            }
        })
    }

    /**
     * Builds the POST body; a null id or uid is sent as an empty string, and on page 2 it holds
     * page=2 and limit=10.
     */
    fun getParams_2(): MutableMap<String, String> {
        val params = HashMap<String, String>()
        params.put("id", mId ?: "")
        params.put("uid", mApplication?.loginInfo?.id ?: "")
        params.put("page", "" + mCurrentPage)
        params.put("limit", "" + PAGE_COUNT)
        return params
    }


    private fun loadSuccess() {
        mLoadingView.stopAnim()
        mLoadingView.setVisibility(View.GONE)

        // Redraws from mDatas after either kind of load.
        mAdapter?.notifyDataSetChanged()

        // An empty result shows the no-result view in place of the list.
        if (mDatas.size > 0) {
            //有数据，更新ui
            mNoResultView.setVisibility(View.GONE)

        } else {
            //没数据，提示用户暂无数据
            mNoResultView.setVisibility(View.VISIBLE)

        }
    }

    private fun loadFail(errorStr: String) {
        mLoadingView.stopAnim()
        mLoadingView.setVisibility(View.GONE)

        // Chooses the message by prefix: only error text starting with
        // java.net.UnknownHostException gets the no-network text and icon, and every other string,
        // including the unknown-error text, gets the timeout ones.
        if (errorStr.startsWith("java.net.UnknownHostException")) {
            //没有打开网络
            mErrorView.setErrorText(resources.getString(R.string.load_error_unknown_host))
            mErrorView.setErrorImg(R.drawable.icon_nonet)
        } else {
            //连接超时
            mErrorView.setErrorText(resources.getString(R.string.load_error_timeout))
            mErrorView.setErrorImg(R.drawable.icon_outime)
        }
        mErrorView.setVisibility(View.VISIBLE)
        mNoResultView.setVisibility(View.GONE)

        mAdapter?.notifyDataSetChanged()
    }

    /**
     * Only redraws the list, so the LOAD_ERROR footer set in loadMoreData appears.
     */
    fun loadMoreFail() {
        mAdapter?.notifyDataSetChanged()
    }

    /**
     * Holds the activity weakly so pending messages do not keep it alive.
     */
    private class MyHandler(activity: BrandListActivity) : Handler() {
        internal var mActivity: WeakReference<BrandListActivity>? = null

        init {
            mActivity = WeakReference(activity)
        }


        override fun handleMessage(msg: Message) {
            // Drops messages once the activity has been collected.
            if (mActivity?.get() == null) {
                return
            }
            when (msg.what) {
                1 -> mActivity?.get()?.loadSuccess()

                // Expects msg.obj to be the String that loadData set.
                2 -> mActivity?.get()?.loadFail(msg.obj as String)

                3 -> mActivity?.get()?.loadMoreFail()

            }
        }
    }
}
