/*
 * Shows a paged list of service orders for the logged-in user, filtered by the "type" argument,
 * with pull-to-refresh, load-more on scroll, and a tap that opens a detail screen. loadData
 * fetches page 1 and replaces mDatas, and loadMoreData appends the next page. Both post to the
 * same endpoint with parameters from getParams. Their callbacks set the paging state, then post a
 * message code to MyHandler, which calls loadSuccess, loadFail or loadMoreFail to update the
 * views. mCurrentPage and mHasMoreData are shared by the scroll listener and both loaders, and a
 * page shorter than PAGE_COUNT ends paging.
 */
package com.pelnodor.franchise.fragment

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.support.v4.app.Fragment
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

import com.baoyz.widget.PullRefreshLayout
import com.google.gson.reflect.TypeToken
import com.pelnodor.franchise.EndLessOnScrollListener
import com.pelnodor.franchise.MyApplication
import com.pelnodor.franchise.R
import com.pelnodor.franchise.activity.ServiceDetailActivity
import com.pelnodor.franchise.activityresult.ResultCallback
import com.pelnodor.franchise.adapter.ServiceOrderAdapter
import com.pelnodor.franchise.base.LoadingMoreAdapter
import com.pelnodor.franchise.bean.Result
import com.pelnodor.franchise.bean.ServiceOrder
import com.pelnodor.franchise.extend.startActivityForResult
import com.pelnodor.franchise.utils.JsonParser
import com.pelnodor.franchise.utils.LogUtils
import com.pelnodor.franchise.utils.OkHttpUtils
import com.pelnodor.franchise.view.ErrorView
import com.pelnodor.franchise.view.LoadingView
import com.pelnodor.franchise.view.RecyclerViewNoBugLinearLayoutManager

import java.lang.ref.WeakReference

/**
 * 服务订单列表
 */
class ServiceOrderFragment: Fragment() {


    private var TAG = "ServiceOrderFragment"
    /**
     * Sent as the page size ("limit"). A returned page with fewer items than this is treated as
     * the last page.
     */
    private val PAGE_COUNT = 10

    private var mApplication: MyApplication? = null
    private var mRootview: View? = null
    private var mRecyclerView: RecyclerView? = null
    private var mRefreshLayout: PullRefreshLayout? = null
    private var mLayoutManager: LinearLayoutManager? = null
    private var mAdapter: ServiceOrderAdapter? = null
    private var mLoadingView: LoadingView? = null
    private var mHandler: MyHandler? = null
    private var mScrollListener: EndLessOnScrollListener? = null

    private var mOkHttpUtils: OkHttpUtils? = null
    private var mType: String? = null
    /**
     * The adapter is given this same list instance, so adding or clearing here changes what it
     * shows once notifyDataSetChanged runs.
     */
    var mDatas: ArrayList<ServiceOrder> = ArrayList()
    /**
     * Page numbers start at 1. loadData resets the page to 1, and onLoadMore increments it before
     * calling loadMoreData, which reads it through getParams.
     */
    private var mCurrentPage = 1
    private var mHasMoreData = true
    /**
     * Notified when the detail screen returns, so the owner can decide what to refresh.
     */
    var mListener: RefreshListener? = null


    /**
     * The inflated root is cached. On later calls it is detached from its old parent so it can be
     * returned again, and setup and the first load run only on the first call.
     */
    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        if (mRootview == null) {
            mRootview = inflater?.inflate(R.layout.frag_order, container, false)
            activity.application.apply {
                mApplication = this as MyApplication
            }

            mOkHttpUtils = OkHttpUtils()
            mHandler = MyHandler(this)

            // A missing "type" becomes an empty string, which is then sent as the type parameter.
            mType = arguments.getString("type") ?: ""
            initView()
            initEvent()
            loadData()
        } else {
            (mRootview?.parent as? ViewGroup)?.removeView(mRootview)
        }


        return mRootview
    }

    private fun initView() {
        mRootview?.apply {
            mRecyclerView = findViewById(R.id.mRecyclerView)
            mRefreshLayout = findViewById(R.id.mRefreshLayout)
            mLoadingView = findViewById(R.id.mLoadingView)
        }


        mLayoutManager = RecyclerViewNoBugLinearLayoutManager(context)
        mRecyclerView?.setLayoutManager(mLayoutManager)

        mAdapter = ServiceOrderAdapter(mDatas, context)
        mRecyclerView?.setAdapter(mAdapter)
    }

    private fun initEvent() {

        // Only loads when the last response filled a whole page. The listener is marked as loading
        // here, and both callbacks in loadMoreData clear that mark.
        mScrollListener = object : EndLessOnScrollListener(mLayoutManager, mAdapter) {
            override fun onLoadMore() {
                if (mHasMoreData) {
                    mScrollListener?.setLoadding(true)
                    mCurrentPage++
                    loadMoreData()
                }
            }
        }
        mRecyclerView?.addOnScrollListener(mScrollListener)


        mRefreshLayout?.let {
            // Pull-to-refresh restarts from page 1. The spinner is stopped in loadSuccess or
            // loadFail.
            it.setOnRefreshListener {
                loadData()

            }
        }

        mAdapter?.setOnItemClickListener(object : LoadingMoreAdapter.OnItemClickListener {
            override fun onItemClick(position: Int) {
                val intent = Intent(context, ServiceDetailActivity::class.java)
                // The position indexes mDatas directly, so it must match the adapter's item order.
                intent.putExtra("id", mDatas[position].id)
                startActivityForResult(activity, intent, object:ResultCallback {
                    override fun onResult(data: Intent?) {
                        // Returning from the detail screen does not reload this list. It only
                        // calls mListener, if one was set.
                        mListener?.onRefresh()
                    }
                })
            }
        })
    }


    /**
     * Replaces the list with page 1. The loading view stays visible until MyHandler reaches
     * loadSuccess or loadFail.
     */
    fun loadData() {
        mCurrentPage = 1
        mLoadingView?.visibility = View.VISIBLE
        mLoadingView?.startAnim()
        mOkHttpUtils?.run {
            this.OkHttpPost(getParams(), "https://shop.example/index.php/Api/FranchiseOrder/get_service_lists", object : OkHttpUtils.ResponseCallback{
                override fun onFail(errorStr: String?) {

                    LogUtils.d(TAG, "load${mType}:$errorStr")

                    // After any failure, load-more is disabled until a later loadData succeeds
                    // with a full page.
                    mHasMoreData = false
                    mAdapter?.setLoadingState(LoadingMoreAdapter.LOADING_INIT)
                    // Code 2 carries the error text to loadFail, which picks the message and image
                    // from it.
                    val msg: Message? = mHandler?.obtainMessage()
                    msg?.what = 2
                    msg?.obj = errorStr
                    mHandler?.sendMessage(msg)
                }


                override fun onResponse(responseStr: String?) {
                    LogUtils.d(TAG, "load${mType}:$responseStr")

                    val result = JsonParser.jsonToList<Result<List<ServiceOrder>>>(responseStr, object: TypeToken<Result<List<ServiceOrder>>>(){}.type)

                    // A response counts as success only if it parses, has errorCode 0 and has
                    // non-null data. Anything else shows the generic error.
                    if (result != null && result.errorCode == 0 && result.data != null) {
                        mDatas.clear()
                        mDatas.addAll(result.data!!)
                        // For example, 10 items leave paging on with LOADING_MORE, while 7 items
                        // turn it off with LOADING_INIT.
                        if (result.data!!.size < PAGE_COUNT) {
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

                        val msg: Message? =  mHandler?.obtainMessage()
                        msg?.what = 2
                        // This text never starts with the host-exception prefix, so loadFail shows
                        // the generic error for it.
                        msg?.obj = resources.getString(R.string.unknown_error)
                        mHandler?.sendMessage(msg)
                    }

                }
            })
        }
    }

    /**
     * Appends the page given by the already incremented mCurrentPage. Unlike loadData, it never
     * shows the full-screen loading or error views.
     */
    fun loadMoreData() {
        mOkHttpUtils?.run {
            this.OkHttpPost(getParams(), "https://shop.example/index.php/Api/FranchiseOrder/get_service_lists", object : OkHttpUtils.ResponseCallback{
                override fun onFail(errorStr: String?) {

                    LogUtils.d(TAG,errorStr)

                    // The loading mark is cleared first on both paths, so the scroll listener can
                    // trigger again.
                    mScrollListener?.setLoadding(false)
                    mHasMoreData = false
                    mAdapter?.setLoadingState(LoadingMoreAdapter.LOAD_ERROR)
                    mHandler?.sendEmptyMessage(3)

                }


                override fun onResponse(responseStr: String?) {
                    LogUtils.d(TAG,responseStr)
                    mScrollListener?.setLoadding(false)

                    val result = JsonParser.jsonToList<Result<List<ServiceOrder>>>(responseStr, object: TypeToken<Result<List<ServiceOrder>>>(){}.type)
                    if (result != null && result.errorCode == 0 && result.data != null) {
                        mDatas.addAll(result.data!!)
                        // For example, if page 3 returns 4 items, the footer becomes
                        // LOADING_NO_MORE and later onLoadMore calls do nothing.
                        if (result.data!!.size < PAGE_COUNT) {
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

                    // Posted for both a valid and an invalid response, so the list and footer are
                    // redrawn either way. Only a network failure posts code 3.
                    mHandler?.sendEmptyMessage(1)
                }
            })
        }
    }

    /**
     * All values are sent as strings. user_id is empty when there is no login info.
     */
    fun getParams(): Map<String, String> {
        val params = HashMap<String, String>()
        params.put("user_id", mApplication?.loginInfo?.id ?: "")
        params.put("page", "" + mCurrentPage)
        params.put("limit", "" + PAGE_COUNT)
        params.put("type", mType ?: "")
        return params
    }



    /**
     * Holds the fragment only weakly, so queued messages do not keep it alive. Messages that
     * arrive after it is collected are dropped.
     */
    private class MyHandler: Handler {
        internal var mFragment: WeakReference<ServiceOrderFragment>? = null

        constructor(fragment: ServiceOrderFragment) {
            mFragment = WeakReference(fragment)
        }


        override fun handleMessage(msg: Message) {
            if (mFragment == null || mFragment!!.get() == null)
                return

            // Code 1 is a redraw after data changes, code 2 a first-page failure carrying a
            // String, and code 3 a load-more network failure.
            when(msg.what) {
                1 -> {
                    mFragment?.get()?.loadSuccess()
                }
                2 -> {
                    mFragment?.get()?.loadFail(msg.obj as String)
                }
                3 -> {
                    mFragment?.get()?.loadMoreFail()
                }
            }

        }
    }

    /**
     * Also used after load-more responses. Because it hides the error view and shows or hides the
     * empty view, those views always follow the current list.
     */
    fun loadSuccess() {
        mLoadingView?.stopAnim()
        mLoadingView?.visibility = View.GONE
        mRefreshLayout?.setRefreshing(false)
        mAdapter?.notifyDataSetChanged()

        // The empty view is shown only when the list has no items after a load.
        if (mDatas.size > 0) {
            mRootview?.findViewById<LinearLayout>(R.id.mNoResultView)?.visibility = View.GONE
        } else {
            mRootview?.findViewById<LinearLayout>(R.id.mNoResultView)?.visibility = View.VISIBLE
        }
        mRootview?.findViewById<ErrorView>(R.id.mErrorView)?.visibility = View.GONE


    }

    /**
     * Clears the loading state and shows the error view in place of the empty view. The list is
     * left as it was.
     */
    fun loadFail(errorStr: String) {
        mLoadingView?.stopAnim()
        mLoadingView?.visibility = View.GONE
        mRefreshLayout?.setRefreshing(false)
        // Only text beginning with this exception name gets the no-network message and icon. Every
        // other error gets the generic one.
        if (errorStr.startsWith("java.net.UnknownHostException")) {//网络错误
            mRootview?.findViewById<ErrorView>(R.id.mErrorView)?.setErrorText(resources.getString(R.string.load_error_unknown_host))
            mRootview?.findViewById<ErrorView>(R.id.mErrorView)?.setErrorImg(R.drawable.icon_nonet)
        } else {
            mRootview?.findViewById<ErrorView>(R.id.mErrorView)?.setErrorText(resources.getString(R.string.unknown_error))
            mRootview?.findViewById<ErrorView>(R.id.mErrorView)?.setErrorImg(R.drawable.icon_outime)
        }
        mRootview?.findViewById<ErrorView>(R.id.mErrorView)?.visibility = View.VISIBLE
        mRootview?.findViewById<LinearLayout>(R.id.mNoResultView)?.visibility = View.GONE

        mAdapter?.notifyDataSetChanged()
    }

    /**
     * Only redraws, so the footer reflects the LOAD_ERROR state already set in the callback.
     */
    fun loadMoreFail() {
        mAdapter?.notifyDataSetChanged()
    }



    /**
     * Implemented by the owner of this fragment and called after the detail screen returns a
     * result.
     */
    interface RefreshListener{
        fun onRefresh()
    }

    fun setRefreshListener(listener:RefreshListener) {
        mListener = listener
    }


}
