/*
 * Runs a keyword search screen that keeps a recent-search list and shows hot keywords fetched from
 * the server. mHistoryDatas is the in-memory list, newest first. It is loaded once from the
 * search_history SharedPreferences in onCreate. Every search path calls refreshHistoryData, then
 * putHistory, then navigateToResult, which opens CategoryListActivity. onResume rebuilds the
 * history chips from the in-memory list, so a term added before leaving appears on return. Hot
 * keywords come back from an OkHttp POST, are copied into mHotDatas, and reach the views through
 * MyHandler message 1.
 */
package com.pelnodor.franchise.activity

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.TextUtils
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.TextView

import com.google.gson.reflect.TypeToken
import com.pelnodor.franchise.R
import com.pelnodor.franchise.base.SuperBaseActivity
import com.pelnodor.franchise.bean.Result
import com.pelnodor.franchise.utils.DensityUtil
import com.pelnodor.franchise.utils.JsonParser
import com.pelnodor.franchise.utils.LogUtils
import com.pelnodor.franchise.utils.OkHttpUtils
import com.pelnodor.franchise.view.FlowGroupView
import kotlinx.android.synthetic.main.activity_search.*

import java.lang.ref.WeakReference
import java.util.ArrayList
import java.util.HashMap

/**
 * @Description 搜索界面
 */
class SearchActivity : SuperBaseActivity() {

    private val TAG = "SearchActivity"
    private var mInputType: Int = 0
    private val HISTORY_WORD_MAX_LENGTH = 10
    private var mHistoryDatas: ArrayList<String> = ArrayList()    // 历史记录
    private var mHotDatas: ArrayList<String> = ArrayList()  // 热门搜索
    private var mOkHttpUtils: OkHttpUtils? = null
    private var popupView: View? = null
    private var mHandler: MyHandler? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search)
        super.calculateViewHeight(mStatusView)
        mHandler = MyHandler(this)
        mOkHttpUtils = OkHttpUtils()
        initData()
        initEvent()
        loadHotData()
    }

    override fun onResume() {
        super.onResume()
        // refreshHistory only appends chips, so the old ones are cleared first; without this, each
        // resume would duplicate the history.
        historyView.removeAllViews()
        refreshHistory()
    }

    private fun initData() {
        mHistoryDatas.addAll(getHistory())
    }

    private fun initEvent() {
        mBackView.setOnClickListener { finish() }
        mBrandLayout.setOnClickListener {
            val intent = Intent(this, SearchTypeActivity::class.java)
            intent.putExtra("mode", 1)
            intent.putExtra("type", 1)
            startActivity(intent)
        }
        mSuppLayout.setOnClickListener {
            val intent = Intent(this, SearchTypeActivity::class.java)
            intent.putExtra("mode", 1)
            intent.putExtra("type", 2)
            startActivity(intent)
        }
        // 监听键盘搜索按钮
        searchInput.setOnEditorActionListener { v, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_UNSPECIFIED || actionId == EditorInfo.IME_ACTION_SEARCH) {
                // The action is handled only when a KeyEvent is passed; when the IME passes null,
                // the action is not consumed and no search runs. Searching only on ACTION_UP stops
                // the DOWN event of the same press from searching a second time.
                if (event != null) {
                    if (event.action == KeyEvent.ACTION_UP) {
                        // This path checks the untrimmed text, so a query of only spaces gets past
                        // this check. refreshHistoryData then declines to record it, but
                        // navigateToResult still receives the spaces.
                        if (TextUtils.isEmpty(searchInput.text.toString())) {
                            showToast("请输入搜索内容")
                        } else {
                            refreshHistoryData(searchInput.text.toString())   //点击搜索刷新历史搜索记录
                            putHistory()  //更新搜索记录数据
                            navigateToResult(searchInput.text.toString())
                        }
                    }
                    return@setOnEditorActionListener true
                }
                return@setOnEditorActionListener false
            }
            return@setOnEditorActionListener false
        }
        clearHistory.setOnClickListener {
            if (mHistoryDatas != null) {
                mHistoryDatas.clear()
                //清空历史记录流式布局中的所有文字控件
                historyView.removeAllViews()

                //将搜素的历史记录sp清空
                val sharedPreferences = getSharedPreferences("search_history", Context.MODE_PRIVATE)
                val editor = sharedPreferences.edit()
                // clear() empties the whole search_history file, history_count included, so
                // getHistory reads zero entries afterwards.
                editor.clear()
                editor.apply()
                historyTitle.visibility = View.GONE
                historyView.visibility = View.GONE
            }
        }
        searchTv.setOnClickListener {
            val searchStr = searchInput.text.toString().trim()
            if (TextUtils.isEmpty(searchStr)) {
                showToast("请输入搜索内容")
            } else {
                refreshHistoryData(searchStr)   //点击搜索刷新历史搜索记录
                putHistory()  //更新搜索记录数据
                navigateToResult(searchStr)
            }
        }
    }

    private fun refreshHistory() {
        for (i in mHistoryDatas.indices) {
            addHistoryView(mHistoryDatas[i])
        }
        if (mHistoryDatas.size > 0) {
            historyView.visibility = View.VISIBLE
            historyTitle.visibility = View.VISIBLE
        } else {
            historyView.visibility = View.GONE
            historyTitle.visibility = View.GONE
        }
    }

    /**
     * 本地方法：历史搜索
     * @param str
     */
    private fun addHistoryView(str: String) {
        historyView.addView(createTextView(str))
    }

    /**
     * 本地方法：热门搜索
     * @param str
     */
    private fun addHotView(str: String) {
        hotView.addView(createTextView(str))
    }

    /**
     * 创建文字控件
     * @param str
     * @return
     */
    private fun createTextView(str: String): TextView {
        val textView = TextView(this)
        val params = ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        // Both values are 5dp, which gives every chip a 5dp margin on all four sides; the padding
        // below is 8dp left and right and 4dp top and bottom.
        val v = DensityUtil.dip2px(this, 5f)
        val h = DensityUtil.dip2px(this, 5f)
        params.setMargins(h, v, h, v)
        textView.layoutParams = params
        textView.setBackgroundResource(R.drawable.bg_search_item)
        textView.text = str
        textView.textSize = 13f
        textView.setTextColor(Color.parseColor("#666666"))
        val v2 = DensityUtil.dip2px(this, 4f)
        val h2 = DensityUtil.dip2px(this, 8f)
        textView.setPadding(h2, v2, h2, v2)
        textView.setOnClickListener {
            // Tapping a history or hot chip runs the same steps as a typed search, so a tapped hot
            // keyword is also added to the history.
            mInputType = 1
            searchInput.setText(str)
            refreshHistoryData(str)
            putHistory()
            navigateToResult(str)
        }
        return textView
    }

    /**
     * Entries are stored under history0 through history(n-1), where n is history_count; for
     * example, a count of 2 reads history0 and history1. A missing key falls back to the default
     * given here.
     */
    private fun getHistory(): List<String> {
        val data = ArrayList<String>()
        val sharedPreferences = getSharedPreferences("search_history", Context.MODE_PRIVATE)
        val count = sharedPreferences.getInt("history_count", 0)
        for (i in 0 until count) {
            data.add(sharedPreferences.getString("history$i", ""))
        }
        return data
    }

    private fun navigateToResult(searchStr: String) {
        LogUtils.d(TAG, "searchStr:$searchStr")
        val intent = Intent(this, CategoryListActivity::class.java)
        intent.putExtra("mode", 1)
        intent.putExtra("keyword", searchStr)
        startActivity(intent)
    }

    /**
     * 刷新历史数据
     * @param word
     */
    private fun refreshHistoryData(word: String) {
        //如果超过内容超过规定值，不进行处理
        //如果为空，不进行处理
        val trimmedWord = word.trim()
        // HISTORY_WORD_MAX_LENGTH limits text length, not how many entries there are. A term of 11 or
        // more characters, or a blank term, is not recorded, but the search still runs.
        if (trimmedWord.length > HISTORY_WORD_MAX_LENGTH || TextUtils.isEmpty(trimmedWord)) {
            return
        }
        //如果已经存在是数据，则要把原有的删除，保证上面的历史搜索最新。
        for (i in mHistoryDatas.indices) {
            if (trimmedWord == mHistoryDatas[i]) {
                mHistoryDatas.removeAt(i)
                break
            }
        }
        mHistoryDatas.add(0, trimmedWord)
    }

    /**
     * 存储历史搜索的记录，这里采用轻量级存储SharedPreferences
     */
    private fun putHistory() {
        // The whole list is rewritten every time so the slot order matches mHistoryDatas; apply
        // saves asynchronously without blocking the click.
        val sharedPreferences = getSharedPreferences("search_history", Context.MODE_PRIVATE).edit()
        //保存搜索历史记录的条数，方便读取的时候的循环。
        sharedPreferences.putInt("history_count", mHistoryDatas.size)
        for (i in mHistoryDatas.indices) {
            sharedPreferences.putString("history$i", mHistoryDatas[i])
        }
        sharedPreferences.apply()
    }

    private fun loadHotData() {
        mOkHttpUtils?.OkHttpPost(getParams_2(), "https://shop.example/index.php/Api/Good/get_keyword_search", object : OkHttpUtils.ResponseCallback {
            override fun onFail(errorStr: String?) {
                LogUtils.d(TAG, "hot:$errorStr")
            }

            override fun onResponse(responseStr: String?) {
                LogUtils.d(TAG, "hot:$responseStr")
                val datas: Result<List<String>>? = JsonParser.jsonToList(responseStr, object : TypeToken<Result<List<String>>>() {}.type)
                // mHotDatas is replaced only when the response has errorCode 0 and non-null data.
                // A failed request is only logged, which leaves the hot section as the layout sets
                // it.
                if (datas != null && datas.errorCode == 0 && datas.data != null) {
                    mHotDatas.clear()
                    mHotDatas.addAll(datas.data!!)
                    if (mHandler != null) {
                        // MyHandler was created on the thread that ran onCreate, so loadHotSuccess
                        // updates the views on that thread whichever thread delivers this
                        // callback.
                        mHandler!!.sendEmptyMessage(1)
                    }
                }
            }
        })
    }

    private fun getParams_2(): Map<String, String> {
        val map = HashMap<String, String>()
        map["user_id"] = mApplication.loginInfo.id
        map["type"] = "0"
        return map
    }

    private fun loadHotSuccess() {
        // Chips are appended without clearing hotView first, and the title and view are made
        // visible whether or not any keyword arrived.
        if (mHotDatas.size > 0) {
            hotTitle.visibility = View.VISIBLE
            hotView.visibility = View.VISIBLE
            for (str in mHotDatas) {
                addHotView(str)
            }
        } else {
            hotTitle.visibility = View.VISIBLE
            hotView.visibility = View.VISIBLE
        }
    }

    private class MyHandler(activity: SearchActivity) : Handler() {
        /**
         * The activity is held only weakly, so it can be collected while a message is still
         * queued; handleMessage then drops that message.
         */
        internal var mActivity: WeakReference<SearchActivity>? = WeakReference(activity)

        override fun handleMessage(msg: Message) {
            if (mActivity == null || mActivity!!.get() == null) {
                return
            }
            when (msg.what) {
                1 -> mActivity?.get()?.loadHotSuccess()
            }
        }
    }

}
