package com.pelnodor.franchise

import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.text.TextUtils
import android.widget.TextView
import com.google.gson.reflect.TypeToken
import com.pelnodor.franchise.base.SuperBaseActivity
import com.pelnodor.franchise.bean.MessageItem
import com.pelnodor.franchise.bean.Result
import com.pelnodor.franchise.bean.eventMessage.MessageCount
import com.pelnodor.franchise.bean.eventMessage.RefreshMessage
import com.pelnodor.franchise.fragment.CartFragment
import com.pelnodor.franchise.fragment.CategoryFragment
import com.pelnodor.franchise.fragment.FindFragment
import com.pelnodor.franchise.fragment.HomeFragment
import com.pelnodor.franchise.fragment.MeFragment
import com.pelnodor.franchise.utils.CommonUtil
import com.pelnodor.franchise.utils.JsonParser
import com.pelnodor.franchise.utils.LogUtils
import com.pelnodor.franchise.utils.OkHttpUtils
import kotlinx.android.synthetic.main.activity_main.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * The main screen: the home, category, find, cart and me tabs, each kept with its state through
 * show/hide, and the unread message count MeFragment shows.
 */
class MainActivity : SuperBaseActivity() {

    private val TAG = "MainActivity"

    private val mFragments = ArrayList<Fragment>()
    private var mTabViews: List<TextView> = emptyList()
    private var mCurrentIndex = -1
    private var mOkHttpUtils: OkHttpUtils? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        mOkHttpUtils = OkHttpUtils()

        // All five are added at once, so CategoryFragment has its view when navigateToCategoryFragment
        // calls it. A restored activity finds its fragments by tag.
        val transaction = supportFragmentManager.beginTransaction()
        listOf({ HomeFragment() }, { CategoryFragment() }, { FindFragment() }, { CartFragment() }, { MeFragment() })
                .forEachIndexed { i, create ->
                    var fragment = supportFragmentManager.findFragmentByTag("tab$i")
                    if (fragment == null) {
                        fragment = create()
                        transaction.add(R.id.main_container, fragment, "tab$i")
                    }
                    transaction.hide(fragment)
                    mFragments.add(fragment)
                }
        transaction.commitNow()

        mTabViews = listOf(tab_home, tab_category, tab_find, tab_cart, tab_me)
        mTabViews.forEachIndexed { i, tv -> tv.setOnClickListener { selectTab(i) } }
        selectTab(mApplication.mMainTabIndex)

        EventBus.getDefault().register(this)
        openNotify(intent)
    }

    override fun onStart() {
        super.onStart()
        // The tabs' views, and MeFragment's subscription to the count, come in super.onStart.
        loadMessageCount()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        selectTab(mApplication.mMainTabIndex)
        openNotify(intent)
    }

    override fun onResume() {
        super.onResume()
        // Other screens set mMainTabIndex before they open this one.
        selectTab(mApplication.mMainTabIndex)
    }

    /** The tabs ask for permissions through ActivityCompat, so the answers come here. */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        mFragments.forEach { it.onRequestPermissionsResult(requestCode, permissions, grantResults) }
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    /**
     * The "notify_bundle" SplashActivity forwards from a notification. Nothing in the app fills it;
     * a "url" in it (the url field of NotifyData) opens in the web view.
     */
    private fun openNotify(intent: Intent) {
        val url = intent.getBundleExtra("notify_bundle")?.getString("url")
        intent.removeExtra("notify_bundle")
        if (!TextUtils.isEmpty(url)) {
            CommonUtil.navigateToWebView(this, url)
        }
    }

    private fun selectTab(index: Int) {
        mApplication.mMainTabIndex = index
        if (index == mCurrentIndex) {
            return
        }
        val transaction = supportFragmentManager.beginTransaction()
        if (mCurrentIndex >= 0) {
            transaction.hide(mFragments[mCurrentIndex])
        }
        transaction.show(mFragments[index]).commitNowAllowingStateLoss()
        mCurrentIndex = index
        val selectColor = ContextCompat.getColor(this, R.color.primary_red_color)
        val normalColor = ContextCompat.getColor(this, R.color.home_good_tab_normal_color)
        mTabViews.forEachIndexed { i, tv -> tv.setTextColor(if (i == index) selectColor else normalColor) }
    }

    /**
     * Opens the category tab. The index is a row of its left list; -1 selects none.
     */
    fun navigateToCategoryFragment(index: Int) {
        selectTab(1)
        (mFragments[1] as CategoryFragment).setSelectIndex(index)
    }

    fun navigateToFindFragment() {
        selectTab(2)
    }

    /**
     * Called by HomeFragment once the new-user guide is done or skipped. The app has no home
     * advert to show: no endpoint, bean slot or layout carries one.
     */
    fun showAD() {
        LogUtils.d(TAG, "showAD")
    }

    /**
     * Counts the unread messages (an empty read flag, as in MessageAdapter) among the newest 100.
     */
    private fun loadMessageCount() {
        val params = hashMapOf(Pair("uid", mApplication.loginInfo?.id ?: ""), Pair("page", "1"), Pair("limit", "100"))
        mOkHttpUtils?.OkHttpPost(params, "https://shop.example/index.php/Api/FranchiseUser/get_message_list", object : OkHttpUtils.ResponseCallback {
            override fun onFail(errorStr: String?) {
                LogUtils.d(TAG, "message:$errorStr")
            }

            override fun onResponse(responseStr: String?) {
                LogUtils.d(TAG, "message:$responseStr")
                val result: Result<List<MessageItem>>? = JsonParser.jsonToList(responseStr, object : TypeToken<Result<List<MessageItem>>>() {}.type)
                val data = result?.data
                if (result?.errorCode == 0 && data != null) {
                    val count = data.count { TextUtils.isEmpty(it.read) }
                    runOnUiThread {
                        mApplication.mNoReadMessageCount = count
                        EventBus.getDefault().post(MessageCount())
                    }
                }
            }
        })
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun refreshMessage(message: RefreshMessage) {
        loadMessageCount()
    }
}
