/*
 * Shows the utensil categories as swipeable tabs. onCreate wires the back and search buttons, then
 * posts a category request. Its callback stores the parsed list in mDatas and signals MyHandler
 * with what 1 on success, or with what 2 and an error text. MyHandler calls loadSuccess or
 * loadFail, and both stop the loading view. loadSuccess builds one UtensilFragment per category
 * and hands fragments and titles to MyPagerAdapter for the ViewPager and TabLayout. mHandler must
 * exist before loadCategory runs, since the callbacks post through it.
 */
package com.pelnodor.franchise.activity

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter
import android.view.View

import com.google.gson.reflect.TypeToken
import com.pelnodor.franchise.R
import com.pelnodor.franchise.base.SuperBaseActivity
import com.pelnodor.franchise.bean.OlderCategoryItem
import com.pelnodor.franchise.bean.Result
import com.pelnodor.franchise.fragment.UtensilFragment
import com.pelnodor.franchise.utils.CommonUtil
import com.pelnodor.franchise.utils.JsonParser
import com.pelnodor.franchise.utils.LogUtils
import com.pelnodor.franchise.utils.OkHttpUtils

import kotlinx.android.synthetic.main.activity_utensil.*

import java.lang.ref.WeakReference
import java.util.HashMap

/**
 * 功能描述：餐具
 */
class UtensilActivity : SuperBaseActivity() {

    private var mHandler: MyHandler? = null
    private var mOkHttpUtils: OkHttpUtils? = null
    private var mPagerAdapter: MyPagerAdapter? = null
    private val TAG = "UtensilActivity"

    /**
     * Filled by the response callback before message 1 is sent, so loadSuccess sees the new list
     * when it handles that message.
     */
    private var mDatas: ArrayList<OlderCategoryItem> = ArrayList()
    /**
     * mTitles and mFragments are parallel: index i of one belongs to index i of the other, because
     * both are filled in the same loop.
     */
    private var mTitles: ArrayList<String> = ArrayList()
    private var mFragments: ArrayList<UtensilFragment> = ArrayList()

    /**
     * Holds the activity through a WeakReference, so queued messages do not keep a finished
     * activity reachable; once it is collected, the null check drops every message.
     */
    private class MyHandler(activity: UtensilActivity) : Handler() {
        internal var mActivity: WeakReference<UtensilActivity>? = null

        init {
            mActivity = WeakReference(activity)
        }

        override fun handleMessage(msg: Message) {
            if (mActivity?.get() == null) return
            when (msg.what) {
                1 -> mActivity?.get()?.loadSuccess()
                // For what 2, obj carries the error text and is cast to String.
                2 -> mActivity?.get()?.loadFail(msg.obj as String)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_utensil)
        calculateViewHeight(mStatusView)
        mOkHttpUtils = OkHttpUtils()
        // The handler is created here on the main thread, so loadSuccess and loadFail run on that
        // thread's looper and may touch views.
        mHandler = MyHandler(this)
        initEvent()
        loadCategory()
    }

    private fun initEvent(){
        mBackView.setOnClickListener {
            finish()
        }
        mSearchView.setOnClickListener {
            startActivity(Intent(this, SearchActivity::class.java))
        }
    }

    private fun loadCategory() {
        mOkHttpUtils?.OkHttpPost(getParams_2(), "https://shop.example/index.php/Api/FranchiseHome/load_utensil_category", object :
            OkHttpUtils.ResponseCallback {
            override fun onFail(errorStr: String?) {
                LogUtils.d(TAG, "category:$errorStr")
                val msg: Message? = mHandler?.obtainMessage()
                msg?.what = 2
                msg?.obj = errorStr
                if (msg != null) mHandler?.sendMessage(msg)
            }

            override fun onResponse(responseStr: String?) {
                LogUtils.d(TAG, "category:$responseStr")
                val result = JsonParser.jsonToList<Result<List<OlderCategoryItem>>>(
                    responseStr,
                    object : TypeToken<Result<List<OlderCategoryItem>>?>() {}.type
                )
                // Success needs errorCode 0 and a non-null data list. Any other outcome, including
                // an unparseable body that leaves result null, is sent as message 2 with the
                // generic unknown-error text.
                if (result?.errorCode == 0 && result.data != null) {
                    // Clearing first means a repeated response replaces the categories instead of
                    // appending duplicate tabs.
                    mDatas.clear()
                    mDatas.addAll(result.data)
                    mHandler?.sendEmptyMessage(1)
                } else {
                    val msg: Message? = mHandler?.obtainMessage()
                    msg?.what = 2
                    msg?.obj = resources.getString(R.string.unknown_error)
                    if (msg != null) mHandler?.sendMessage(msg)
                }
            }
        })
    }

    fun getParams_2(): Map<String, String> {
        val params: MutableMap<String, String> = HashMap()
        return params
    }

    private fun loadSuccess() {
        mLoadingView.stopAnim()
        mLoadingView.visibility = View.GONE
        // With an empty category list, the loading view is hidden but neither tabs nor the error
        // view appear.
        if (mDatas.size > 0) {
            mTitles.clear()
            mFragments.clear()
            for (item in mDatas) {
                mTitles.add(item.name)

                // Example: three categories give three fragments, each told its category id
                // through the "id" argument, and tab i shows name i.
                val fragment = UtensilFragment()
                val bundle = Bundle()
                bundle.putString("id", item.id)
                fragment.arguments = bundle

                mFragments.add(fragment)
            }
            mPagerAdapter = MyPagerAdapter(supportFragmentManager, mFragments, mTitles)
            mViewPager.adapter = mPagerAdapter
            mTabLayout.setupWithViewPager(mViewPager)

            CommonUtil.fitTabsToText(mTabLayout, 20)
        }
    }

    private fun loadFail(errorStr: String) {
        mLoadingView.stopAnim()
        mLoadingView.visibility = View.GONE
        // Only text beginning with the UnknownHostException class name gets the no-network text
        // and image. Every other string, including the unknown-error text from a failed parse,
        // shows the timeout message.
        if (errorStr.startsWith("java.net.UnknownHostException")) {
            mErrorView.setErrorText(resources.getString(R.string.load_error_unknown_host))
            mErrorView.setErrorImg(R.drawable.icon_nonet)
        } else {
            mErrorView.setErrorText(resources.getString(R.string.load_error_timeout))
            mErrorView.setErrorImg(R.drawable.icon_outime)
        }
        mErrorView.visibility = View.VISIBLE
    }

    /**
     * Serves the prebuilt fragments by position. getItem and getPageTitle index both lists with
     * the same position, so the lists must have equal length.
     */
    inner class MyPagerAdapter(
        fm: FragmentManager,
        private val fragments: List<UtensilFragment>?, private val tabTiles: List<String>
    ) :
        FragmentPagerAdapter(fm) {

        override fun getItem(position: Int): Fragment {
            return fragments!![position]
        }

        override fun getCount(): Int {
            // A null fragment list yields zero pages.
            return fragments?.size ?: 0
        }

        override fun getPageTitle(position: Int): CharSequence {
            return tabTiles[position]
        }
    }

}
