/*
 * Shows a tabbed screen of categories. onCreate sets up the HTTP helper and MyHandler before
 * loadCategory posts the request, since the callbacks reach the handler only through safe calls
 * and would drop their messages if it were null. Each callback outcome becomes a message: what=1
 * after mDatas is refilled, or what=2 carrying an error text. MyHandler.handleMessage then calls
 * loadSuccess, which builds one LaochayigouFragment and tab per category, or loadFail, which shows
 * the error view.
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
import com.pelnodor.franchise.fragment.LaochayigouFragment
import com.pelnodor.franchise.utils.CommonUtil
import com.pelnodor.franchise.utils.JsonParser
import com.pelnodor.franchise.utils.LogUtils
import com.pelnodor.franchise.utils.OkHttpUtils
import kotlinx.android.synthetic.main.activity_laochayigou.*
import java.lang.ref.WeakReference

class LaochayigouActivity : SuperBaseActivity() {
    private val TAG = "LaochayigouActivity"
    private var mOkHttpUtils: OkHttpUtils? = null
    private var mDatas: ArrayList<OlderCategoryItem> = ArrayList()
    private var mHandler: MyHandler? = null
    private var mTitles: ArrayList<String> = ArrayList()
    private var mFragments: ArrayList<LaochayigouFragment> = ArrayList()
    private var mPagerAdapter: MyPagerAdapter? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_laochayigou)
        calculateViewHeight(mStatusView)
        mOkHttpUtils = OkHttpUtils()
        // The handler is created before loadCategory so that every callback outcome has somewhere
        // to go.
        mHandler = MyHandler(this)
        initEvent()
        loadCategory()
    }

    private fun initEvent() {
        mBackView.setOnClickListener { finish() }
        mSearchView.setOnClickListener {
            val intent = Intent(this@LaochayigouActivity, SearchActivity::class.java)
            startActivity(intent)
        }
    }
    private fun loadCategory() {

        // params_2 always yields an empty map, so the POST carries no form fields.
        mOkHttpUtils?.OkHttpPost(
            params_2,
            "https://shop.example/index.php/Api/FranchiseHome/load_old_category",
            object : OkHttpUtils.ResponseCallback {
                override fun onFail(errorStr: String?) {
                    LogUtils.d(TAG, "category:" + errorStr)
                    // Code 2 routes to loadFail, which casts obj to String for its message.
                    val message = mHandler?.obtainMessage()
                    message?.what = 2
                    message?.obj = errorStr
                    mHandler?.sendMessage(message)
                }

                override fun onResponse(responseStr: String?) {
                    LogUtils.d(TAG, "category:" + responseStr)
                    val result: Result<List<OlderCategoryItem>>? =
                        JsonParser.jsonToList(
                            responseStr,
                            object : TypeToken<Result<List<OlderCategoryItem>>>() {

                            }.type
                        )
                    if (result != null) {
                        if (result.errorCode == 0 && result.data != null) {
                            // The list is replaced wholesale before message 1 is sent, so
                            // loadSuccess only sees categories from this response.
                            mDatas.clear()
                            mDatas.addAll(result.data)
                            mHandler?.sendEmptyMessage(1)
                        } else {
                            // A non-zero errorCode or null data ends here. The unknown_error text
                            // does not start with the UnknownHostException prefix, so loadFail
                            // shows the timeout text and icon for it.
                            val message = mHandler?.obtainMessage()
                            message?.what = 2
                            message?.obj = (resources.getString(R.string.unknown_error))
                            mHandler?.sendMessage(message)
                        }
                    } else {
                        val message = mHandler?.obtainMessage()
                        message?.what = 2
                        message?.obj = (resources.getString(R.string.unknown_error))
                        mHandler?.sendMessage(message)
                    }
                }
            })

    }

    private fun loadSuccess() {
        mLoadingView.stopAnim()
        mLoadingView.visibility = View.GONE
        // With an empty category list the loader is hidden and neither tabs nor the error view are
        // shown.
        if (mDatas.size > 0) {
            mTitles.clear()
            mFragments.clear()
            // Titles and fragments are appended in the same order, so adapter position i pairs
            // category i's name with its fragment; three categories give three tabs.
            for (item in mDatas) {
                mTitles.add(item.name)
                val fragment = LaochayigouFragment()
                val bundle = Bundle()
                // Each fragment receives its category id under the key "id".
                bundle.putString("id", item.id)
                fragment.arguments = bundle
                mFragments.add(fragment)
            }
            // A new adapter is built on every successful load from the freshly cleared and
            // refilled lists.
            mPagerAdapter = MyPagerAdapter(supportFragmentManager,  mFragments, mTitles)
            mViewPager.adapter = mPagerAdapter
            mTabLayout.setupWithViewPager(mViewPager)
            CommonUtil.fitTabsToText(mTabLayout,20)

        }
    }

    private fun loadFail(errorStr: String) {
        mLoadingView.stopAnim()
        mLoadingView.visibility = View.GONE
        // The match is a prefix test on the error text. For example,
        // "java.net.UnknownHostException: ..." gets the no-network text and icon, and any other
        // text gets the timeout pair.
        if( errorStr.startsWith("java.net.UnknownHostException")){
            mErrorView.setErrorText(resources.getString(R.string.load_error_unknown_host))
            mErrorView.setErrorImg(R.drawable.icon_nonet)
        }else{
            mErrorView.setErrorText(resources.getString(R.string.load_error_timeout))
            mErrorView.setErrorImg(R.drawable.icon_outime)
        }
        mErrorView.visibility = View.VISIBLE
    }
     private class MyHandler : Handler {

        /**
         * A weak reference lets queued messages arrive after the activity is gone without holding
         * it in memory.
         */
        internal var mActivity: WeakReference<LaochayigouActivity>? = null

        constructor(activity: LaochayigouActivity) {
            mActivity = WeakReference(activity)
        }

        override fun handleMessage(msg: Message) {
            // Messages arriving after the activity has been collected are ignored.
            if (mActivity == null || mActivity?.get() == null) {
                return
            }

            when (msg.what) {
                1 -> mActivity?.get()?.loadSuccess()

                2 -> mActivity?.get()?.loadFail(msg.obj as String)
            }
        }
    }
    /**
     * Pages map by index into both lists, so tabTiles must have an entry for every fragment
     * position.
     */
    inner class MyPagerAdapter  : FragmentPagerAdapter {
        private val tabTiles: List<String>
        private val fragments: List<LaochayigouFragment>?
        constructor(
            fm: FragmentManager,
             fragments: List<LaochayigouFragment>?,
            tabTiles: List<String>
        ) : super(fm) {
            this.tabTiles = tabTiles
            this.fragments = fragments
        }

        override fun getItem(position: Int): Fragment {
            return fragments!!.get(position)
        }

        override fun getCount(): Int {
            // A null fragment list counts as zero pages, while getItem would still dereference it.
            return if (fragments == null) 0 else fragments.size
        }

        override fun getPageTitle(position: Int): CharSequence {
            return tabTiles[position]
        }
    }

    /**
     * Each read builds a fresh, empty HashMap.
     */
    val params_2: Map<String, String>
        get() {
            val params = HashMap<String, String>()

            return params
        }

}
