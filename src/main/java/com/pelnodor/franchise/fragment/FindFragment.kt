/*
 * Fetches a list of categories from the server once the view exists and turns each one into a tab
 * backed by its own inner fragment. The network callback never touches views itself. It stores
 * parsed categories in mDatas and posts message 1 on success, or message 2 with an error string on
 * failure, to MyHandler, which then calls loadSuccess or loadFail. The handler holds the fragment
 * only weakly, and onDestroy clears its pending messages. onCreateView must run before
 * onViewCreated so that the handler and the HTTP helper exist when loading starts.
 */
package com.pelnodor.franchise.fragment

import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.support.design.widget.TabLayout
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter
import android.support.v4.view.ViewPager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.google.gson.reflect.TypeToken
import com.pelnodor.franchise.MyApplication
import com.pelnodor.franchise.R
import com.pelnodor.franchise.bean.FindClass
import com.pelnodor.franchise.bean.Result
import com.pelnodor.franchise.utils.CommonUtil
import com.pelnodor.franchise.utils.JsonParser
import com.pelnodor.franchise.utils.LogUtils
import com.pelnodor.franchise.utils.OkHttpUtils
import com.pelnodor.franchise.utils.StatusBarUtils
import com.pelnodor.franchise.view.ErrorView
import com.pelnodor.franchise.view.LoadingView
import java.lang.ref.WeakReference
import java.util.ArrayList
import java.util.HashMap

class FindFragment : Fragment() {

    private val TAG = "FindFragment"
    private var mPagerAdapter: MyPagerAdapter? = null
    private var mOkHttpUtils: OkHttpUtils? = null
    /**
     * Filled by the response callback and read by loadSuccess. It is cleared before each refill,
     * so a repeated load replaces the old entries rather than appending to them.
     */
    private var mDatas = ArrayList<FindClass>()
    private var mTitles = ArrayList<String>()
    private var mLoginTv: TextView? = null
    private var mLoginView: View? = null
    private var mApplication: MyApplication? = null
    private var mHandler: MyHandler? = null
    private var mRootview: View? = null
    /**
     * Parallel to mTitles: index i of both lists describes the same tab.
     */
    private var mFragments: ArrayList<FindInnerFragment> = ArrayList()

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        mRootview = inflater?.inflate(R.layout.frag_find, container, false)
        // The handler is bound to the thread that runs onCreateView, so messages sent from the
        // network callback are handled on that thread.
        mHandler = MyHandler(this)
        mOkHttpUtils = OkHttpUtils()
        return mRootview
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        // Sizes the status bar placeholder to the real status bar height. The cast assumes the
        // placeholder's parent is a LinearLayout.
        val height = StatusBarUtils.getStatusBarHeight(context)
        val result = this.view!!.findViewById<View>(R.id.mStatusView)
        val params = result.layoutParams as LinearLayout.LayoutParams
        params.height = height

        initEvent()
        loadFindClass()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Passing null removes every pending message, so neither loadSuccess nor loadFail runs
        // after destroy.
        mHandler?.removeCallbacksAndMessages(null)
    }

    private fun initEvent() {

    }

    private fun loadFindClass() {
        mOkHttpUtils?.OkHttpPost(getParams(), "https://mall.shop.example/index.php/Api/find/load_find_class",
                object : OkHttpUtils.ResponseCallback {
                    override fun onFail(errorStr: String?) {
                        LogUtils.d(TAG, "class:$errorStr")

                        val msg = mHandler?.obtainMessage()
                        // Message 2 carries the error text in obj, and loadFail checks how that
                        // text begins.
                        msg?.what = 2
                        msg?.obj = errorStr
                        mHandler?.sendMessage(msg)
                    }

                    override fun onResponse(responseStr: String?) {
                        LogUtils.d(TAG, "class:$responseStr")

                        val result = JsonParser.jsonToList<Result<List<FindClass>>>(responseStr, object : TypeToken<Result<List<FindClass>>>() {

                        }.type)
                        // Success requires a non-null result, errorCode 0 and non-null data.
                        // Anything else, including a null parse result, is reported with the
                        // unknown error string.
                        if (result != null && result.errorCode == 0 && result.data != null) {
                            mDatas.clear()
                            mDatas.addAll(result.data!!)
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

    private fun loadSuccess() {
        // An empty category list leaves the pager untouched and shows no error view.
        if (mDatas.size > 0) {
            mTitles.clear()
            mFragments.clear()

            for (fc in mDatas) {
                mTitles.add(fc.name)

                val fragment = FindInnerFragment()
                val bundle = Bundle()
                // Each inner fragment receives its category id under the key "class_id".
                bundle.putString("class_id", fc.id)
                fragment.arguments = bundle
                mFragments.add(fragment)
            }

            // childFragmentManager is used because the pages are nested inside this fragment.
            mPagerAdapter = MyPagerAdapter(childFragmentManager, mFragments, mTitles)

            view!!.findViewById<ViewPager>(R.id.mViewPager).adapter = mPagerAdapter
            // setupWithViewPager takes tab labels from the adapter's getPageTitle, so the labels
            // come from mTitles.
            view!!.findViewById<TabLayout>(R.id.mTabLayout).setupWithViewPager(view!!.findViewById(R.id.mViewPager))
            CommonUtil.fitTabsToText(view!!.findViewById(R.id.mTabLayout), 10)
        }
    }

    private fun loadFail(errorStr: String) {
        view!!.findViewById<LoadingView>(R.id.mLoadingView).stopAnim()
        view!!.findViewById<LoadingView>(R.id.mLoadingView).visibility = View.GONE
        // For example, an error string beginning "java.net.UnknownHostException" shows the
        // no-network text and icon. Every other failure, including the unknown error from a bad
        // response, shows the timeout text and icon.
        if (errorStr.startsWith("java.net.UnknownHostException")) {
            view!!.findViewById<ErrorView>(R.id.mErrorView).setErrorText(resources.getString(R.string.load_error_unknown_host))
            view!!.findViewById<ErrorView>(R.id.mErrorView).setErrorImg(R.drawable.icon_nonet)
        } else {
            view!!.findViewById<ErrorView>(R.id.mErrorView).setErrorText(resources.getString(R.string.load_error_timeout))
            view!!.findViewById<ErrorView>(R.id.mErrorView).setErrorImg(R.drawable.icon_outime)
        }
        view!!.findViewById<ErrorView>(R.id.mErrorView).visibility = View.VISIBLE
    }

    private class MyHandler(fragment: FindFragment) : Handler() {

        internal var mFragment: WeakReference<FindFragment>? = null

        init {
            mFragment = WeakReference(fragment)
        }

        override fun handleMessage(msg: Message) {
            // The weak reference is empty once the fragment has been collected, so late messages
            // are ignored.
            if (mFragment?.get() == null) {
                return
            }

            when (msg.what) {
                1 -> {
                    mFragment?.get()?.loadSuccess()
                }
                2 -> {
                    mFragment?.get()?.loadFail(msg.obj as String)
                }
            }
        }
    }

    /**
     * Returns an empty map, so the request is posted with no form fields.
     */
    fun getParams(): Map<String, String> {
        val map = HashMap<String, String>()
        return map
    }

    inner class MyPagerAdapter(fm: FragmentManager, private val fragments: List<FindInnerFragment>?, private val tabTiles: List<String>) : FragmentPagerAdapter(fm) {

        override fun getItem(position: Int): Fragment {
            // Both lists are indexed by position. getCount uses the size of fragments, so tabTiles
            // must be at least as long.
            return fragments!![position]
        }

        override fun getCount(): Int {
            return fragments?.size ?: 0
        }

        override fun getPageTitle(position: Int): CharSequence {
            return tabTiles[position]
        }
    }
}
