/*
 * Fetches goods recommended for one good id and shows them in a two-column grid. The root view is
 * reused across view recreations, and the view setup and the request run only on the first
 * onViewCreated. The request callback fills mDatas, the same list GoodAdapter holds, then sends
 * message 1 (success) or 2 (failure with text) to MyHandler. MyHandler calls loadSuccess or
 * loadFail on the thread that created it, and those methods hide the loading view and show the
 * list, the empty state or the error view.
 */
package com.pelnodor.franchise.fragment.detail

import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.support.v4.app.Fragment
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import com.google.gson.reflect.TypeToken
import com.pelnodor.franchise.MyApplication
import com.pelnodor.franchise.R
import com.pelnodor.franchise.adapter.GoodAdapter
import com.pelnodor.franchise.bean.GoodItem
import com.pelnodor.franchise.bean.Result
import com.pelnodor.franchise.utils.JsonParser
import com.pelnodor.franchise.utils.LogUtils
import com.pelnodor.franchise.utils.OkHttpUtils
import com.pelnodor.franchise.view.ErrorView
import com.pelnodor.franchise.view.LoadingView
import com.pelnodor.franchise.view.MyGridLayoutManager
import java.lang.ref.WeakReference
import java.util.ArrayList
import java.util.HashMap

class RecommendFragment : Fragment() {
    private val TAG = "RecommendFragment"
    private var mRootView: View? = null
    private var mGoodId: String? = null
    private var mOkHttpUtils: OkHttpUtils? = null
    private var mHandler: MyHandler? = null
    private var mApplication: MyApplication? = null
    private var mAdapter: GoodAdapter? = null
    private var mIsFirst = true
    /**
     * This list instance is given to GoodAdapter, so clearing and refilling it changes the
     * adapter's data. The grid shows the change once notifyDataSetChanged runs.
     */
    private val mDatas = ArrayList<GoodItem>()

    override fun onCreateView(
        inflater: LayoutInflater?,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        LogUtils.d(TAG,"onCreateView")
        // A view can have only one parent, so a reused root view is detached from its old
        // container before it is returned again.
        if (mRootView == null) {
            mRootView = inflater?.inflate(R.layout.frag_recommend_detail,container,false)

            mGoodId = arguments!!.getString("good_id")
            mOkHttpUtils = OkHttpUtils()
            mHandler = MyHandler(this)
            // Kept so the network callback can read the login info and string resources without
            // using the fragment's context.
            mApplication = activity!!.application as MyApplication
        } else {
            val parent = mRootView?.parent
            if (parent != null) {
                (parent as ViewGroup).removeView(mRootView)
            }
        }
        return mRootView
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        LogUtils.d(TAG,"onViewCreated")
        // A recreated view reuses mRootView and its adapter, so the list already loaded stays and
        // no second request is sent.
        if (mIsFirst) {
            mIsFirst = false

            initView()
            loadData()
        }
    }

    private class MyHandler(fragment: RecommendFragment): Handler() {
        internal var mFragment: WeakReference<RecommendFragment>? = WeakReference(fragment)

        override fun handleMessage(msg: Message) {
            // The weak reference keeps a pending message from holding the fragment, and messages
            // are dropped once it is collected.
            if (mFragment == null || mFragment?.get() == null) return
            when(msg.what) {
                1 -> {
                    mFragment?.get()?.loadSuccess()
                }
                2 -> {
                    mFragment?.get()?.loadFail(msg.obj as String)
                }
            }
        }
    }

    private fun initView() {
        val layoutManager = MyGridLayoutManager(context, 2)
        val recyclerView = view!!.findViewById<RecyclerView>(R.id.mRecyclerView)
        recyclerView.layoutManager = layoutManager
        mAdapter = GoodAdapter(mDatas, context)
        view!!.findViewById<RecyclerView>(R.id.mRecyclerView).adapter = mAdapter
    }

    private fun loadData() {
        // The loading view stays visible until loadSuccess or loadFail hides it.
        view!!.findViewById<LoadingView>(R.id.mLoadingView)?.visibility = View.VISIBLE
        view!!.findViewById<LoadingView>(R.id.mLoadingView)?.startAnim()
        mOkHttpUtils?.OkHttpPost(getParams(),
            "https://mall.shop.example/index.php/Api/FranchiseGood/get_good_class_recommend",
            object : OkHttpUtils.ResponseCallback {
                override fun onFail(errorStr: String?) {
                    LogUtils.d(TAG,errorStr)
                    // The message comes from mHandler, so sendMessage delivers it back to
                    // handleMessage, and the error text travels in obj.
                    val msg = mHandler?.obtainMessage()
                    msg?.what = 2
                    msg?.obj = errorStr
                    mHandler?.sendMessage(msg)
                }

                override fun onResponse(responseStr: String?) {
                    LogUtils.d(TAG,responseStr)
                    val dataResult = JsonParser.jsonToList<Result<List<GoodItem>>>(responseStr,
                        object
                            : TypeToken<Result<List<GoodItem>>>() {}.type)
                    // Success needs a parsed result, errorCode 0 and non-null data. For example,
                    // errorCode 1 with data present still goes to the else branch, which sends
                    // unknown_error.
                    if (dataResult != null && dataResult.errorCode == 0
                        && dataResult.data != null) {
                        // The list is replaced rather than appended to, so each response shows
                        // only its own items.
                        mDatas.clear()
                        mDatas.addAll(dataResult.data!!)
                        mHandler?.sendEmptyMessage(1)
                    } else {
                        val msg = mHandler?.obtainMessage()
                        msg?.what = 2
                        msg?.obj = mApplication?.getString(R.string.unknown_error)
                        mHandler?.sendMessage(msg)
                    }
                }
            })
    }

    private fun getParams(): Map<String, String> {
        val params = HashMap<String, String>()
        // A missing login or good id is sent as an empty string, so both keys are always present.
        params["uid"] = mApplication?.getLoginInfo()?.id?:""
        params["id"] = mGoodId?:""
        return params
    }

    private fun loadSuccess() {
        // mRootView is used because it is the view the fragment keeps and reuses.
        val view = mRootView
        view!!.findViewById<LoadingView>(R.id.mLoadingView)?.stopAnim()
        view!!.findViewById<LoadingView>(R.id.mLoadingView)?.visibility = View.GONE
        mAdapter?.notifyDataSetChanged()
        // An empty data list still counts as success and shows the no-result view.
        if (mDatas.size > 0) {
            view!!.findViewById<RelativeLayout>(R.id.mNoResultView).visibility = View.GONE
        } else {
            view!!.findViewById<RelativeLayout>(R.id.mNoResultView).visibility = View.VISIBLE
        }
    }

    private fun loadFail(errorStr: String) {
        // The context is null once the fragment is detached, and the resources lookups below need
        // it.
        if (context == null) return
        val view = mRootView
        view!!.findViewById<LoadingView>(R.id.mLoadingView)?.stopAnim()
        view!!.findViewById<LoadingView>(R.id.mLoadingView)?.visibility = View.GONE

        // The match is on the start of the error string. "java.net.UnknownHostException: ..." gets
        // the no-network text and icon, while every other string, including unknown_error, gets
        // the timeout text and icon.
        if (errorStr.startsWith("java.net.UnknownHostException")) {
            view!!.findViewById<ErrorView>(R.id.mErrorView)
                .setErrorText(resources.getString(R.string.load_error_unknown_host))
            view!!.findViewById<ErrorView>(R.id.mErrorView)
                .setErrorImg(R.drawable.icon_nonet)
        } else {
            view!!.findViewById<ErrorView>(R.id.mErrorView)
                .setErrorText(resources.getString(R.string.load_error_timeout))
            view!!.findViewById<ErrorView>(R.id.mErrorView)
                .setErrorImg(R.drawable.icon_outime)
        }
        view!!.findViewById<ErrorView>(R.id.mErrorView).visibility = View.VISIBLE

        // The no-result view is hidden so only the error view is shown.
        view!!.findViewById<RelativeLayout>(R.id.mNoResultView).visibility = View.GONE
        mAdapter?.notifyDataSetChanged()
    }
}
