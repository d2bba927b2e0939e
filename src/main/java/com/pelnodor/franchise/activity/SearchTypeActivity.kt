/*
 * A search screen for suppliers or brands that shows paged server results in a RecyclerView, hot
 * keywords from the server and a search history saved in SharedPreferences. onCreate reads the
 * intent extras, builds the list, wires the listeners, loads the saved history and requests the
 * hot keywords. Every search, whether from the keyboard, the search button or a tapped keyword
 * chip, records the word in the history, saves it, switches to keyword mode and calls loadData for
 * page 1. Scrolling to the end calls loadMoreData for the pages after that. The network callbacks
 * only change mDatas and the adapter's loading state, and view updates go through message codes
 * handled by MyHandler.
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
import android.widget.TextView

import com.google.gson.reflect.TypeToken
import com.pelnodor.franchise.EndLessOnScrollListener
import com.pelnodor.franchise.R
import com.pelnodor.franchise.adapter.SearchTypeAdapter
import com.pelnodor.franchise.base.LoadingMoreAdapter
import com.pelnodor.franchise.base.SuperBaseActivity
import com.pelnodor.franchise.bean.Result
import com.pelnodor.franchise.bean.SearchItem
import com.pelnodor.franchise.utils.DensityUtil
import com.pelnodor.franchise.utils.JsonParser
import com.pelnodor.franchise.utils.LogUtils
import com.pelnodor.franchise.utils.OkHttpUtils
import com.pelnodor.franchise.view.MyGridLayoutManager
import com.pelnodor.franchise.view.RecyclerViewNoBugLinearLayoutManager
import kotlinx.android.synthetic.main.activity_search_type_list.*

import java.lang.ref.WeakReference

class SearchTypeActivity : SuperBaseActivity() {
    /**
     * Tag for every LogUtils.d call in this activity.
     */
    private val TAG = "CategoryListActivity"
    private var mOkHttpUtils: OkHttpUtils? = null
    private var mLinearLayoutManager: RecyclerViewNoBugLinearLayoutManager? = null
    /**
     * Created in onCreate; network callbacks post codes 1, 2, 3 and 5 to it.
     */
    private var mHandler: MyHandler? = null
    //数据区
    private val PAGE_COUNT = 10
    /**
     * params_2 sends class_id when this is 0 and keyword for any other value. navigateToResult
     * sets it to 1, so once a search runs the class id is no longer sent.
     */
    private var mMode = 0 //0表示按分类查询   1表示搜索跳转
    private var mClassId: String? = null
    /**
     * Read with a default of 1. A value of 1 means brand search and any other value means supplier
     * search. This choice sets the title, the click target and the history keys, and toString() of
     * the value is sent as "type" on both requests.
     */
    private var type: Int? = null
    private var mKeyword: String? = null
    /**
     * Read together with mIsOrderUp by orderStr to build the "order" request parameter.
     */
    private var mOrderIndex = 0 //0：综合排序 1：销量排序 2：价格排序 3：最新排序
    private var mIsOrderUp = true
    //数据区
    private var mDatas = ArrayList<SearchItem>()
    /**
     * Reset to 1 by loadData and incremented by onLoadMore before loadMoreData, so params_2 always
     * sends the page being requested.
     */
    private var mCurrentPage = 1 //当前页
    private var mSingleAdapter: SearchTypeAdapter? = null
    private var mGridLayoutManager: MyGridLayoutManager? = null
    private var mScrollListener: EndLessOnScrollListener? = null
    /**
     * Gates onLoadMore. It is cleared when a page comes back shorter than PAGE_COUNT and on any
     * failure, and set again by a full page.
     */
    private var mHasMoreData = true
    /**
     * Its loading flag is set before each next-page request and released in both loadMoreData
     * callbacks, so only one next-page request is in flight.
     */
    private var mScrollListener2: EndLessOnScrollListener? = null
    //历史记录
    private var mHotDatas = ArrayList<String>()
    /**
     * Newest first. putHistory mirrors it into SharedPreferences under keys chosen by type.
     */
    private var mHistoryDatas = ArrayList<String>()
    //历史记录关键字最大长度
    private val HISTORY_WORD_MAX_LENGTH = 10

    /**
     * initView must run before initEvent, because initEvent force-unwraps mLinearLayoutManager and
     * mSingleAdapter. initData only fills the list, and the chips are drawn in onResume.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search_type_list)
        mOkHttpUtils = OkHttpUtils()
        mHandler = MyHandler(this)
        mMode = intent.getIntExtra("mode", 0)
        mClassId = intent.getStringExtra("class_id")
        type = intent.getIntExtra("type", 1)
        initView()
        initEvent()
        initData()
        loadHotData()
    }

    private fun initData() {
        mHistoryDatas.addAll(history)
    }

    /**
     * Appends one chip per entry without clearing, so callers remove the old chips first. The
     * section is shown only when the list is non-empty.
     */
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

    fun initView() {
        // Title only: supplier text unless type is 1.
        if (type==null || type!! != 1) {
            mTitleView.setTitleText("搜索供应商")
        } else {
            mTitleView.setTitleText("搜索品牌")
        }
        mLinearLayoutManager = RecyclerViewNoBugLinearLayoutManager(this)
        act_recycler_view.layoutManager = mLinearLayoutManager
        mSingleAdapter = SearchTypeAdapter(mDatas, this)
        act_recycler_view.adapter = mSingleAdapter
        if (mMode == 1) {
            searchInput!!.setText(mKeyword)
        }
    }

    /**
     * Wires item clicks, history clearing, endless scrolling and both search triggers.
     */
    fun initEvent() {
        if (null != mSingleAdapter) {
            mSingleAdapter!!.setOnItemClickListener(object : LoadingMoreAdapter.OnItemClickListener {
                override fun onItemClick(position: Int) {
                    // Suppliers open CategoryListActivity in mode 1 by supplier_id. Brands open
                    // CategoryActivity with id, name and image.
                    if (type==null || type!! != 1) {
                        val intent = Intent(this@SearchTypeActivity, CategoryListActivity::class.java)
                        intent.putExtra("mode", 1)
                        intent.putExtra("supplier_id", mDatas.get(position).id)
                        startActivity(intent)
                    } else {
                        val intent = Intent(this@SearchTypeActivity, CategoryActivity::class.java)
                        intent.putExtra("id", mDatas.get(position).id)
                        intent.putExtra("name", mDatas.get(position).name)
                        intent.putExtra("img", mDatas.get(position).header)
                        startActivity(intent)
                    }
                }
            })
        }
        //清空历史记录
        clearHistory.setOnClickListener {
            if (mHistoryDatas != null) {
                mHistoryDatas.clear()
                historyView.removeAllViews()
                // Clears the whole "search_history" file, which wipes the supplier and the brand
                // history together.
                val editor = getSharedPreferences("search_history", Context.MODE_PRIVATE).edit()
                editor.clear()
                editor.apply()
                historyTitle.visibility = View.GONE
                historyView.visibility = View.GONE
            }
        }

        // Fires when the list nears its end. When mHasMoreData is false the scroll is ignored and
        // the footer keeps its last state.
        mScrollListener2 = object : EndLessOnScrollListener(mLinearLayoutManager!!, mSingleAdapter!!) {
            override fun onLoadMore() {
                if (mHasMoreData) {
                    mScrollListener2?.setLoadding(true)
                    mCurrentPage++
                    loadMoreData()
                }
            }
        }
        act_recycler_view.addOnScrollListener(mScrollListener2)
        // actionId 0 is IME_NULL (the Enter key) and 3 is IME_ACTION_SEARCH; other actions fall
        // through to false.
        searchInput!!.setOnEditorActionListener { v, actionId, event ->
            if (actionId == 0 || actionId == 3) {
                // A null event, as an IME action usually sends, is not handled. Only a key event's
                // ACTION_UP runs the search, and its ACTION_DOWN is consumed so it does nothing.
                if (event != null) {
                    if (event.action == KeyEvent.ACTION_UP) {
                        //先判断内容是否为空
                        if (TextUtils.isEmpty(searchInput!!.text.toString().trim())) {
                            showToast("请输入搜索内容")
                        } else {
                            // The untrimmed text goes on to navigateToResult; refreshHistoryData
                            // trims its own copy.
                            refreshHistoryData(searchInput!!.text.toString())
                            putHistory()
                            //调用搜索
                            navigateToResult(searchInput!!.text.toString())
                        }
                    }
                } else {
                    return@setOnEditorActionListener false
                }
                return@setOnEditorActionListener true
            }
            false
        }

        // Same path as the keyboard, but the already trimmed text is what gets searched.
        mModeView.setOnClickListener {
            val str = searchInput!!.text.toString().trim()
            if (TextUtils.isEmpty(str)) {
                showToast("请输入搜索内容")
            } else {
                refreshHistoryData(str)
                putHistory()
                //调用搜索
                navigateToResult(str)
            }
        }
    }

    /**
     * Resets all four sort labels and the price arrow to the unselected look.
     */
    private fun normalColor() {
        act_order_zhonghe_text!!.setTextColor(resources.getColor(R.color.good_order_normal_color))
        act_order_sale_text!!.setTextColor(resources.getColor(R.color.good_order_normal_color))
        act_order_price_text!!.setTextColor(resources.getColor(R.color.good_order_normal_color))
        act_order_new_text!!.setTextColor(resources.getColor(R.color.good_order_normal_color))
        act_order_price_img!!.setImageResource(R.drawable.order_no)
    }

    /**
     * Runs for message 1 from both loadData and loadMoreData. It hides the loading and error
     * views, refreshes the adapter and shows the no-result view only when mDatas is empty.
     */
    fun loadSuccess() {
        act_loading_view!!.stopAnim()
        act_loading_view!!.visibility = View.GONE
        act_error_view!!.visibility = View.GONE

        if (null != mSingleAdapter) {
            mSingleAdapter!!.notifyDataSetChanged()
        }
        //显示没有数据状态
        if (mDatas.size > 0) {
            act_no_result!!.visibility = View.GONE
        } else {
            act_no_result!!.visibility = View.VISIBLE
        }
    }

    /**
     * Refreshes the adapter so the footer shows the LOAD_ERROR state set in the callback.
     */
    fun loadMoreFail() {
        if (null != mSingleAdapter) {
            mSingleAdapter!!.notifyDataSetChanged()
        }
    }

    /**
     * A string starting with "java.net.UnknownHostException" (the toString of that exception) gets
     * the no-network text and image. Anything else gets the generic error.
     */
    fun loadFail(errorStr: String) {
        act_loading_view!!.stopAnim()
        act_loading_view!!.visibility = View.GONE
        //加载失败view
        if (errorStr.startsWith("java.net.UnknownHostException")) {
            act_error_view!!.setErrorText(resources.getString(R.string.load_error_unknown_host))
            act_error_view!!.setErrorImg(R.drawable.icon_nonet)
        } else {
            act_error_view!!.setErrorText(resources.getString(R.string.unknown_error))
            act_error_view!!.setErrorImg(R.drawable.icon_outime)
        }
        act_error_view!!.visibility = View.VISIBLE
        //隐藏没有数据状态
        act_no_result!!.visibility = View.GONE
    }

    /**
     * Replaces the list with page 1 of the current query.
     */
    fun loadData() {
        mCurrentPage = 1
        act_loading_view!!.visibility = View.VISIBLE
        act_loading_view!!.startAnim()

        // Hides the history and hot-keyword area while results are shown.
        mSearchLayout!!.visibility = View.GONE

        if (null != mOkHttpUtils) {
            mOkHttpUtils!!.OkHttpPost(params_2, "https://mall.shop.example/index.php/Api/FranchiseGood/get_good", object : OkHttpUtils.ResponseCallback {
                override fun onFail(errorStr: String?) {
                    LogUtils.d(TAG, errorStr)
                    mHasMoreData = false
                    if (null != mSingleAdapter) {
                        mSingleAdapter!!.setLoadingState(LoadingMoreAdapter.LOADING_INIT)
                    }
                    val message = mHandler?.obtainMessage()
                    message?.what = 2
                    message?.obj = errorStr
                    mHandler?.sendMessage(message)
                }

                override fun onResponse(responseStr: String?) {
                    LogUtils.d(TAG, responseStr)
                    // Response shape: Result with errorCode and a list of SearchItem in data.
                    // errorCode 0 with non-null data counts as success.
                    val result = JsonParser.jsonToList<Result<List<SearchItem>>>(responseStr, object : TypeToken<Result<List<SearchItem>>>() {}.type)
                    if (result != null && result.errorCode == 0 && result.data != null) {
                        mDatas.clear()
                        mDatas.addAll(result.data!!)
                        // With PAGE_COUNT 10: 10 items gives LOADING_MORE, 7 gives
                        // LOADING_NO_MORE, and 0 gives LOADING_INIT with the no-result view shown
                        // by loadSuccess.
                        if (result.data!!.size < PAGE_COUNT) {
                            mHasMoreData = false
                            if (result.data!!.isEmpty()) {
                                if (null != mSingleAdapter) {
                                    mSingleAdapter!!.setLoadingState(LoadingMoreAdapter.LOADING_INIT)
                                }
                            } else {
                                if (null != mSingleAdapter) {
                                    mSingleAdapter!!.setLoadingState(LoadingMoreAdapter.LOADING_NO_MORE)
                                }
                            }
                        } else {
                            mHasMoreData = true
                            if (null != mSingleAdapter) {
                                mSingleAdapter!!.setLoadingState(LoadingMoreAdapter.LOADING_MORE)
                            }
                        }
                        mHandler?.sendEmptyMessage(1)
                    } else {
                        // A parse failure or nonzero errorCode is shown like a network failure,
                        // with the generic message.
                        mHasMoreData = false
                        if (null != mSingleAdapter) {
                            mSingleAdapter!!.setLoadingState(LoadingMoreAdapter.LOADING_INIT)
                        }
                        val message = mHandler?.obtainMessage()
                        message?.what = 2
                        message?.obj = resources.getString(R.string.unknown_error)
                        mHandler?.sendMessage(message)
                    }
                }
            })
        }
    }

    /**
     * Appends the page in mCurrentPage, which onLoadMore has already incremented.
     */
    fun loadMoreData() {
        if (null != mOkHttpUtils) {
            mOkHttpUtils!!.OkHttpPost(params_2, "https://mall.shop.example/index.php/Api/FranchiseGood/get_good", object : OkHttpUtils.ResponseCallback {
                override fun onFail(errorStr: String?) {
                    LogUtils.d(TAG, errorStr)
                    // Released first so a later scroll can request again once mHasMoreData allows
                    // it.
                    mScrollListener2?.setLoadding(false)
                    mHasMoreData = false
                    if (null != mSingleAdapter) {
                        mSingleAdapter!!.setLoadingState(LoadingMoreAdapter.LOAD_ERROR)
                    }
                    mHandler?.sendEmptyMessage(3)
                }

                override fun onResponse(responseStr: String?) {
                    LogUtils.d(TAG, responseStr)
                    mScrollListener2?.setLoadding(false)
                    val result = JsonParser.jsonToList<Result<List<SearchItem>>>(responseStr, object : TypeToken<Result<List<SearchItem>>>() {}.type)
                    if (result != null && result.errorCode == 0 && result.data != null) {
                        mDatas.addAll(result.data!!)
                        // Here an empty page also counts as no more, unlike the first page.
                        if (result.data!!.size < PAGE_COUNT) {
                            mHasMoreData = false
                            if (null != mSingleAdapter) {
                                mSingleAdapter!!.setLoadingState(LoadingMoreAdapter.LOADING_NO_MORE)
                            }
                        } else {
                            mHasMoreData = true
                            if (null != mSingleAdapter) {
                                mSingleAdapter!!.setLoadingState(LoadingMoreAdapter.LOADING_MORE)
                            }
                        }
                    } else {
                        mHasMoreData = false
                        if (null != mSingleAdapter) {
                            mSingleAdapter!!.setLoadingState(LoadingMoreAdapter.LOAD_ERROR)
                        }
                    }
                    // Sent on the error branch too, so loadSuccess refreshes the adapter and the
                    // LOAD_ERROR footer appears.
                    mHandler?.sendEmptyMessage(1)
                }
            })
        }
    }

    /**
     * Built fresh on each request from the current mode, keyword, sort and page. Without a login,
     * uid falls back to "0".
     */
    val params_2: Map<String, String>
        get() {
            val params = HashMap<String, String>()
            val id = mApplication?.loginInfo?.id?:"0"
            params["uid"] = id
            if (mMode == 0) {
                params["class_id"] = if (TextUtils.isEmpty(mClassId)) "" else mClassId!!
            } else {
                params["keyword"] = if (TextUtils.isEmpty(mKeyword)) "" else mKeyword!!
            }
            params["type"] = type.toString()
            params["order"] = orderStr
            // Page 3 with limit 10 sends page "3" and limit "10".
            params["page"] = "" + mCurrentPage
            params["limit"] = "" + PAGE_COUNT
            return params
        }

    /**
     * 0：综合排序 1：销量排序 2：价格排序 3：最新排序
     */
    private val orderStr: String
        get() {
            // Index 2 with mIsOrderUp false gives "3", and index 3 gives "4". Any index outside 0
            // to 3 gives "0".
            var orderStr = "0"
            when (mOrderIndex) {
                0 -> orderStr = "0"
                1 -> orderStr = "1"
                2 -> orderStr = if (mIsOrderUp) "2" else "3"
                3 -> orderStr = "4"
            }
            return orderStr
        }

    /**
     * Reads a count, then keys with suffixes 0 to count-1, with separate prefixes for supplier and
     * brand. Example: count 2 reads supp_history0 and supp_history1.
     */
    private val history: List<String>
        get() {
            val list = ArrayList<String>()
            if (type==null || type!! != 1) {
                val preferences = getSharedPreferences("search_history", Context.MODE_PRIVATE)
                val count = preferences.getInt("supp_history_count", 0)
                for (i in 0 until count) {
                    list.add(preferences.getString("supp_history$i", ""))
                }
            } else {
                val preferences = getSharedPreferences("search_history", Context.MODE_PRIVATE)
                val count = preferences.getInt("brand_history_count", 0)
                for (i in 0 until count) {
                    list.add(preferences.getString("brand_history$i", ""))
                }
            }
            return list
        }

    private fun addHistoryView(str: String) {
        historyView!!.addView(createTextView(str))
    }

    private fun addHotView(str: String) {
        mTvHotView!!.addView(createTextView(str))
    }

    /**
     * Builds a keyword chip with 5dp margins and 8dp by 4dp padding. Tapping it fills the input,
     * records the word, saves it, searches and redraws the history.
     */
    private fun createTextView(str: String): TextView {
        val textView = TextView(this)
        val layoutParams = ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        val v = DensityUtil.dip2px(this, 5f)
        val h = DensityUtil.dip2px(this, 5f)
        layoutParams.setMargins(h, v, h, v)
        textView.layoutParams = layoutParams
        textView.setBackgroundResource(R.drawable.bg_search_item)
        textView.text = str
        textView.textSize = 13f
        textView.setTextColor(Color.parseColor("#666666"))
        val v1 = DensityUtil.dip2px(this, 4f)
        val h1 = DensityUtil.dip2px(this, 8f)
        textView.setPadding(h1, v1, h1, v1)
        textView.setOnClickListener {
            searchInput!!.setText(str)
            refreshHistoryData(str)
            putHistory()
            navigateToResult(str)
            // Redrawn because refreshHistoryData may have moved the word to the front.
            historyView!!.removeAllViews()
            refreshHistory()
        }
        return textView
    }

    /**
     * Rebuilds the history chips each time the screen comes back to the front.
     */
    override fun onResume() {
        super.onResume()
        historyView!!.removeAllViews()
        refreshHistory()
    }

    /**
     * Trims the input and ignores it if empty or longer than HISTORY_WORD_MAX_LENGTH. An existing copy is
     * moved to the front rather than duplicated. Example: [a, b, c] with "b" gives [b, a, c].
     */
    private fun refreshHistoryData(str: String) {
        val trim = str.trim()
        // An empty or too long word leaves the list unchanged.
        if (trim.length <= HISTORY_WORD_MAX_LENGTH) {
            if (!TextUtils.isEmpty(trim)) {
                for (i in mHistoryDatas.indices) {
                    if (trim == mHistoryDatas[i]) {
                        mHistoryDatas.removeAt(i)
                        // The loop range is fixed at its start, so carrying on after removeAt
                        // would read past the end of the shorter list.
                        break
                    }
                }
                mHistoryDatas.add(0, trim)
            }
        }
    }

    /**
     * Writes the count and entries 0 to size-1 into the prefix chosen by type. Old entries beyond
     * the count are not read again, because history reads only up to the count.
     */
    private fun putHistory() {
        if (type==null || type!! != 1) {
            val editor = getSharedPreferences("search_history", Context.MODE_PRIVATE).edit()
            editor.putInt("supp_history_count", mHistoryDatas.size)
            for (i in mHistoryDatas.indices) {
                editor.putString("supp_history$i", mHistoryDatas[i])
            }
            editor.apply()
        } else {
            val editor = getSharedPreferences("search_history", Context.MODE_PRIVATE).edit()
            editor.putInt("brand_history_count", mHistoryDatas.size)
            for (i in mHistoryDatas.indices) {
                editor.putString("brand_history$i", mHistoryDatas[i])
            }
            editor.apply()
        }
    }

    /**
     * 按关键字搜索并加载结果
     * @param searchStr
     */
    private fun navigateToResult(searchStr: String) {
        LogUtils.d(TAG, "searchStr:$searchStr")
        mKeyword = searchStr
        // Switching to mode 1 makes params_2 send the keyword instead of class_id.
        mMode = 1
        loadData()
    }


    /**
     * Appends chips without clearing and hides the section when the list is empty. It runs once
     * for each hot-keyword response.
     */
    private fun loadHotSuccess() {
        if (mHotDatas.size > 0) {
            mTvHotTitle!!.visibility = View.VISIBLE
            mTvHotView!!.visibility = View.VISIBLE
            for (str in mHotDatas) {
                addHotView(str)
            }
        } else {
            mTvHotTitle!!.visibility = View.GONE
            mTvHotView!!.visibility = View.GONE
        }
    }

    private fun loadHotData() {
        if (null != mOkHttpUtils) {
            mOkHttpUtils!!.OkHttpPost(hotParams, "https://mall.shop.example/index.php/Api/Good/get_keyword_search", object : OkHttpUtils.ResponseCallback {
                // A failure is only logged; the hot section keeps its layout state.
                override fun onFail(errorStr: String?) {
                    LogUtils.d(TAG, "hot:$errorStr")
                }

                override fun onResponse(responseStr: String?) {
                    LogUtils.d(TAG, "hot:$responseStr")
                    val result = JsonParser.jsonToList<Result<List<String>>>(responseStr, object : TypeToken<Result<List<String>>>() {}.type)
                    // Success needs errorCode 0 and non-null data; any other response is ignored.
                    if (result != null && result.errorCode == 0 && result.data != null) {
                        mHotDatas.clear()
                        mHotDatas.addAll(result.data!!)
                        mHandler?.sendEmptyMessage(5)
                    }
                }
            })
        }
    }

    /**
     * Sends the user id under "user_id", where the result query uses "uid".
     */
    private val hotParams: Map<String, String>
        get() {
            val params = HashMap<String, String>()
            params["user_id"] = mApplication?.loginInfo?.id ?: "0"
            params["type"] = type.toString()
            return params
        }

    /**
     * The no-argument Handler binds to the looper of the creating thread, here the one running
     * onCreate. The weak reference keeps queued messages from holding the activity alive, and
     * messages that arrive after it is collected are dropped.
     */
    private class MyHandler(activity: SearchTypeActivity) : Handler() {
        internal var mActivity: WeakReference<SearchTypeActivity>? = null

        init {
            mActivity = WeakReference(activity)
        }

        override fun handleMessage(msg: Message) {
            if (null != mActivity && null != mActivity!!.get()) {
                // 1 is load or load-more success, 2 is first-page failure with the text in obj, 3
                // is load-more failure and 5 is hot keywords loaded.
                when (msg.what) {
                    1 -> mActivity!!.get()!!.loadSuccess()
                    3 -> mActivity!!.get()!!.loadMoreFail()
                    2 -> mActivity!!.get()!!.loadFail(msg.obj as String)
                    5 -> mActivity!!.get()!!.loadHotSuccess()
                }
            }
        }
    }

}
