/*
 * Shows a paged list of goods fetched from a mall endpoint, either by category id or by keyword,
 * with four sort orders and a toggle between a two-column grid and a single-column list. onCreate
 * reads the intent extras. initView then builds both layout managers and adapters over one shared
 * list, initEvent wires sorting, search, paging and the layout toggle, and loadData fetches page
 * one. Every request is built by getParams_2 from the current mode, sort and page fields, so those
 * must be set before a load starts. Network callbacks update the shared list and paging flags,
 * then post a numbered message to MyHandler, which runs the matching UI method on the main thread
 * where onCreate created it.
 */
package com.pelnodor.franchise.activity

import android.annotation.SuppressLint
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.TextUtils
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.TextView

import com.google.gson.reflect.TypeToken
import com.pelnodor.franchise.EndLessOnScrollListener
import com.pelnodor.franchise.R
import com.pelnodor.franchise.adapter.GoodAdapter
import com.pelnodor.franchise.adapter.SingleGoodAdapter
import com.pelnodor.franchise.base.LoadingMoreAdapter
import com.pelnodor.franchise.base.SuperBaseActivity
import com.pelnodor.franchise.bean.GoodItem
import com.pelnodor.franchise.bean.Result
import com.pelnodor.franchise.utils.CommonUtil
import com.pelnodor.franchise.utils.JsonParser
import com.pelnodor.franchise.utils.LogUtils
import com.pelnodor.franchise.utils.OkHttpUtils
import com.pelnodor.franchise.utils.StatusBarUtils
import com.pelnodor.franchise.view.MyGridLayoutManager
import com.pelnodor.franchise.view.RecyclerViewNoBugLinearLayoutManager
import kotlinx.android.synthetic.main.activity_category_list.*

import java.lang.ref.WeakReference

class CategoryListActivity:SuperBaseActivity() {

    private val TAG = "CategoryListActivity"

    private var mOkHttpUtils:OkHttpUtils?=null
    private var mHandler:MyHandler?=null

    private var mKeyword:String?=null
    private var mClassId:String?=null
    private var suppid:String?=null
    private var mMode:Int = 0//0为栏目搜索，1为关键词搜索、

    private var mOrderIndex = 0 //0为综合，1为销量，2为价格，3为新品
    private var mIsOrderUp = true//是否价格是升序

    private var mGridLayoutManager:MyGridLayoutManager?=null
    private var mLinearLayoutManager:RecyclerViewNoBugLinearLayoutManager?=null
    private var mAdapter:GoodAdapter?=null
    private var mSingleAdapter:SingleGoodAdapter?=null
    /**
     * Both adapters are built over this same list, so clearing or appending here changes what
     * either layout shows once it is notified.
     */
    private var mDatas = ArrayList<GoodItem>()
    private var mScrollListener:EndLessOnScrollListener?=null
    private var mScrollListener2:EndLessOnScrollListener?=null
    /**
     * Sent as limit; a response with fewer items than this is taken as the last page.
     */
    private val PAGE_COUNT = 10
    private var mCurrentPage = 1 //当前页数
    private var mHasMoreData = true//是否有更多数据，有则显示正在加载更多
    private var mRequestId = 0 // Incremented by loadData; a load-more started before that is dropped.

    /**
     * Starts at 1 to match initView, which installs the grid manager and adapter first.
     */
    private var mModeIndex = 1 //0为列表，1为瀑布流

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        StatusBarUtils.setStatusBarTextColor(this, false)
        setContentView(R.layout.activity_category_list)
        calculateViewHeight(mStatusView)
        mOkHttpUtils = OkHttpUtils()
        mHandler = MyHandler(this)
        // The extras are read before initView and loadData because initView fills the search box
        // when mode is 1, and getParams_2 reads the mode, class id, keyword and supplier id.
        mMode = intent.getIntExtra("mode",0)
        mClassId = intent.getStringExtra("class_id")
        mKeyword = intent.getStringExtra("keyword")
        suppid = intent.getStringExtra("supplier_id")

        initView()
        initEvent()
        loadData()
    }

    @SuppressLint("ResourceAsColor")
    fun initView(){
        mGridLayoutManager = MyGridLayoutManager(this, 2)
        mLinearLayoutManager = RecyclerViewNoBugLinearLayoutManager(this)
        act_recycler_view.layoutManager = mGridLayoutManager
        mAdapter = GoodAdapter(mDatas, this)
        mSingleAdapter = SingleGoodAdapter(mDatas, this)
        act_recycler_view.adapter = mAdapter
        act_order_zhonghe_text.setTextColor(resources.getColor(R.color.button_color))

        if(mMode == 1){
            searchInput.setText(mKeyword)
        }
    }

    fun initEvent(){
        // Two listeners are added to the same RecyclerView, one bound to the grid pair and one to
        // the list pair; both advance the shared mCurrentPage and check the shared mHasMoreData.
        mScrollListener = object : EndLessOnScrollListener(mGridLayoutManager, mAdapter) {

            override fun onLoadMore() {
                if (mHasMoreData) {
                    mScrollListener?.setLoadding(true)
                    // The page is raised before loadMoreData because getParams_2 sends
                    // mCurrentPage as the page field, so after page 1 the next call asks for page
                    // 2.
                    mCurrentPage++
                    loadMoreData()
                }
            }
        }
        act_recycler_view.addOnScrollListener(mScrollListener!!)

        mScrollListener2 = object : EndLessOnScrollListener(mLinearLayoutManager, mSingleAdapter) {

            override fun onLoadMore() {
                if (mHasMoreData) {
                    mScrollListener2?.setLoadding(true)
                    mCurrentPage++
                    loadMoreData()
                }
            }
        }
        act_recycler_view.addOnScrollListener(mScrollListener2!!)

        act_order_zhonghe.setOnClickListener(object : View.OnClickListener{

            override fun onClick(view: View?) {
                // Because this runs before the check, tapping the sort that is already selected
                // reloads nothing but re-enables paging.
                mHasMoreData = true
                if(mOrderIndex != 0){
                    mOrderIndex = 0
                    normalColor()
                    act_order_zhonghe_text.setTextColor(resources.getColor(R.color.button_color))
                    loadData()
                }
            }

        })

        act_order_sale.setOnClickListener(object : View.OnClickListener{

            override fun onClick(view: View?) {
                mHasMoreData = true
                if(mOrderIndex != 1){
                    mOrderIndex = 1
                    normalColor()
                    act_order_sale_text.setTextColor(resources.getColor(R.color.button_color))
                    loadData()
                }
            }

        })

        act_order_price.setOnClickListener(object : View.OnClickListener{

            override fun onClick(view: View?) {
                mHasMoreData = true

                normalColor()
                act_order_price_text.setTextColor(resources.getColor(R.color.button_color))

                // From another sort, the first tap on price selects ascending; each later tap
                // flips the direction. normalColor has just reset the arrow, so every branch sets
                // it again. Example: two taps from the default sort send order "2", then "3".
                if(mOrderIndex != 2){
                    mOrderIndex = 2
                    act_order_price_img.setImageResource(R.drawable.order_up)
                    mIsOrderUp = true
                }else{
                    if(mIsOrderUp){
                        act_order_price_img.setImageResource(R.drawable.order_down)
                    }else{
                        act_order_price_img.setImageResource(R.drawable.order_up)
                    }

                    mIsOrderUp = !mIsOrderUp
                }

                // Unlike the other sort buttons, price reloads on every tap, since every tap
                // changes the request.
                loadData()
            }

        })

        act_order_new.setOnClickListener(object : View.OnClickListener{

            override fun onClick(view: View?) {
                mHasMoreData = true
                if(mOrderIndex != 3){
                    mOrderIndex = 3
                    normalColor()
                    act_order_new_text.setTextColor(resources.getColor(R.color.button_color))
                    loadData()
                }
            }

        })

        searchInput.setOnEditorActionListener(object : TextView.OnEditorActionListener{

            override fun onEditorAction(view: TextView?, action: Int, e: KeyEvent?): Boolean {

                if (action == EditorInfo.IME_ACTION_UNSPECIFIED ||
                        action == EditorInfo.IME_ACTION_SEARCH) {
                    // Acts when a KeyEvent accompanies the action or the keyboard sends search.
                    // Otherwise it returns false and the default editor handling runs.
                    if (e != null || action == EditorInfo.IME_ACTION_SEARCH) {
                        val searchWords = searchInput.text.toString()

                        // An empty query shows a toast and still returns true, so the action
                        // counts as handled.
                        if(TextUtils.isEmpty(searchWords)){
                            showToast("请输入搜索内容")
                        }else{
                            // Setting mMode to 1 makes getParams_2 send keyword instead of
                            // class_id for this and later loads, even if the screen opened on a
                            // category.
                            CommonUtil.hideKeyboard(this@CategoryListActivity)
                            mKeyword = searchWords
                            mMode = 1
                            loadData()
                        }
                        return true
                    }
                }
                return false
            }

        })

        backView.setOnClickListener {
            finish()
        }

        mModeView.setOnClickListener(object : View.OnClickListener{
            override fun onClick(p0: View?) {

                // The first completely visible position is read from the outgoing layout manager
                // before the swap, so the new layout opens at the same item; a null manager falls
                // back to position 0.
                if(mModeIndex == 0){
                    val firstVisible = mLinearLayoutManager?.findFirstCompletelyVisibleItemPosition()
                    mModeIndex = 1
                    mModeImg.setImageResource(R.drawable.icon_grid_white)
                    act_recycler_view.layoutManager = mGridLayoutManager
                    act_recycler_view.adapter = mAdapter
                    act_recycler_view.scrollToPosition(firstVisible ?: 0)
                }else{
                    val firstVisible = mGridLayoutManager?.findFirstCompletelyVisibleItemPosition()
                    mModeIndex = 0
                    mModeImg.setImageResource(R.drawable.icon_list_white)
                    act_recycler_view.layoutManager = mLinearLayoutManager
                    act_recycler_view.adapter = mSingleAdapter
                    act_recycler_view.scrollToPosition(firstVisible ?: 0)
                }
            }
        })
    }

    @SuppressLint("ResourceAsColor")
    private fun normalColor(){
        act_order_zhonghe_text.setTextColor(resources.getColor(R.color.good_order_normal_color))
        act_order_sale_text.setTextColor(resources.getColor(R.color.good_order_normal_color))
        act_order_price_text.setTextColor(resources.getColor(R.color.good_order_normal_color))
        act_order_new_text.setTextColor(resources.getColor(R.color.good_order_normal_color))
        act_order_price_img.setImageResource(R.drawable.order_no)
    }

    fun loadData() {

        // Page and request id are reset before getParams_2 runs, so the request asks for page 1
        // and any load-more still in flight is ignored when it returns.
        mCurrentPage = 1
        mRequestId++

        act_loading_view.visibility = View.VISIBLE
        act_loading_view.startAnim()

        mOkHttpUtils?.OkHttpPost(getParams_2(), "https://mall.example/index.php/Api/FranchiseGood/get_good", object : OkHttpUtils.ResponseCallback {
            override fun onFail(errorStr: String?) {

                LogUtils.d(TAG,errorStr)

                // Clearing mHasMoreData stops the scroll listeners from asking for more pages; the
                // error text travels in message 2 to loadFail.
                mHasMoreData = false

                mAdapter?.setLoadingState(LoadingMoreAdapter.LOADING_INIT)
                mSingleAdapter?.setLoadingState(LoadingMoreAdapter.LOADING_INIT)

                val msg = mHandler?.obtainMessage()
                msg?.what = 2
                msg?.obj = errorStr
                mHandler?.sendMessage(msg)
            }

            override fun onResponse(responseStr: String?) {

                LogUtils.d(TAG,responseStr)

                val type = object : TypeToken<Result<List<GoodItem>>>() {}.type

                val result = JsonParser.jsonToList<Result<List<GoodItem>>>(responseStr, type)

                if(result != null && result.errorCode == 0 && result.data!= null){

                    // The list is replaced, not appended, since this is page one for the current
                    // query and sort.
                    mDatas.clear()
                    mDatas.addAll(result.data!!)
                    // Example: 7 items give a NO_MORE footer, 0 items give INIT and later the
                    // no-result view in loadSuccess, and 10 items keep paging open with a
                    // LOADING_MORE footer.
                    if(result.data!!.size < PAGE_COUNT){
                        mHasMoreData = false
                        if(result.data!!.isEmpty()){
                            mAdapter?.setLoadingState(LoadingMoreAdapter.LOADING_INIT)
                            mSingleAdapter?.setLoadingState(LoadingMoreAdapter.LOADING_INIT)
                        }else{
                            mAdapter?.setLoadingState(LoadingMoreAdapter.LOADING_NO_MORE)
                            mSingleAdapter?.setLoadingState(LoadingMoreAdapter.LOADING_NO_MORE)
                        }

                    }else{
                        mHasMoreData = true
                        mAdapter?.setLoadingState(LoadingMoreAdapter.LOADING_MORE)
                        mSingleAdapter?.setLoadingState(LoadingMoreAdapter.LOADING_MORE)
                    }
                    mHandler?.sendEmptyMessage(1)
                }else{
                    // A null parse result, a nonzero errorCode or missing data is shown as the
                    // generic unknown-error screen.
                    mHasMoreData = false

                    mAdapter?.setLoadingState(LoadingMoreAdapter.LOADING_INIT)
                    mSingleAdapter?.setLoadingState(LoadingMoreAdapter.LOADING_INIT)

                    val msg = mHandler?.obtainMessage()
                    msg?.what = 2
                    msg?.obj = resources.getString(R.string.unknown_error)
                    mHandler?.sendMessage(msg)
                }
            }
        })
    }

    fun loadMoreData() {
        // Captures the generation at call time. The checks below run after the loading flags are
        // cleared, so a stale response never blocks later scrolling but cannot touch the list of a
        // newer query.
        val requestId = mRequestId
        mOkHttpUtils?.OkHttpPost(getParams_2(), "https://mall.example/index.php/Api/FranchiseGood/get_good", object : OkHttpUtils.ResponseCallback {
            override fun onFail(errorStr: String?) {
                LogUtils.d(TAG,errorStr)

                // Both listeners are released because either one may have started this load.
                mScrollListener?.setLoadding(false)
                mScrollListener2?.setLoadding(false)

                if (requestId != mRequestId) return

                // Paging stops after a failed page and the footer shows the error state; message 3
                // only refreshes the adapters.
                mHasMoreData = false

                mAdapter?.setLoadingState(LoadingMoreAdapter.LOAD_ERROR)
                mSingleAdapter?.setLoadingState(LoadingMoreAdapter.LOAD_ERROR)

                mHandler?.sendEmptyMessage(3)
            }

            override fun onResponse(responseStr: String?) {
                LogUtils.d(TAG,responseStr)

                mScrollListener?.setLoadding(false)
                mScrollListener2?.setLoadding(false)

                if (requestId != mRequestId) return

                val type = object : TypeToken<Result<List<GoodItem>>>() {}.type

                val result = JsonParser.jsonToList<Result<List<GoodItem>>>(responseStr, type)

                if(result != null && result.errorCode == 0 && result.data!= null){
                    // Appended after the earlier pages; unlike loadData, an empty page here still
                    // gives a NO_MORE footer rather than INIT.
                    mDatas.addAll(result.data!!)
                    if(result.data!!.size < PAGE_COUNT){
                        mHasMoreData = false
                        mAdapter?.setLoadingState(LoadingMoreAdapter.LOADING_NO_MORE)
                        mSingleAdapter?.setLoadingState(LoadingMoreAdapter.LOADING_NO_MORE)
                    }else{
                        mHasMoreData = true
                        mAdapter?.setLoadingState(LoadingMoreAdapter.LOADING_MORE)
                        mSingleAdapter?.setLoadingState(LoadingMoreAdapter.LOADING_MORE)
                    }
                }else{
                    // An unparsable or error response ends paging and shows the failed footer.
                    mHasMoreData = false
                    mAdapter?.setLoadingState(LoadingMoreAdapter.LOAD_ERROR)
                    mSingleAdapter?.setLoadingState(LoadingMoreAdapter.LOAD_ERROR)
                }
                // Sent on both branches, so loadSuccess refreshes both adapters and the no-result
                // view either way.
                mHandler?.sendEmptyMessage(1)
            }
        })
    }

    /**
     * Hides the loading and error views, refreshes both layouts, and shows the no-result view only
     * when the shared list is empty.
     */
    fun loadSuccess(){

        act_loading_view.stopAnim()
        act_loading_view.visibility = View.GONE
        act_error_view.visibility = View.GONE

        mAdapter?.notifyDataSetChanged()
        mSingleAdapter?.notifyDataSetChanged()

        if(mDatas.size > 0){
            act_no_result.visibility = View.GONE
        }else{
            act_no_result.visibility = View.VISIBLE
        }
    }

    fun loadFail(errorStr:String){

        act_loading_view.stopAnim()
        act_loading_view.visibility = View.GONE

        // The message is chosen by the error text's prefix: text starting with
        // java.net.UnknownHostException gets the no-network text and image. Anything else,
        // including the unknown-error string sent for a bad response, gets the generic one.
        if(errorStr.startsWith("java.net.UnknownHostException")){
            act_error_view.setErrorText(resources.getString(R.string.load_error_unknown_host))
            act_error_view.setErrorImg(R.drawable.icon_nonet)
        }else {
            act_error_view.setErrorText(resources.getString(R.string.unknown_error))
            act_error_view.setErrorImg(R.drawable.icon_outime)
        }

        act_error_view.visibility = View.VISIBLE
        act_no_result.visibility = View.GONE

        mAdapter?.notifyDataSetChanged()
    }

    /**
     * Runs for message 3; the footer state was already set to LOAD_ERROR, so only a redraw is
     * needed.
     */
    fun loadMoreFail(){
        mAdapter?.notifyDataSetChanged()
        mSingleAdapter?.notifyDataSetChanged()
    }

    /**
     * Holds the activity through a WeakReference so queued messages do not keep a finished
     * activity alive. Codes: 1 is success, 2 is a first-load failure with the error string in obj,
     * and 3 is a load-more failure.
     */
    private class MyHandler(activity: CategoryListActivity):Handler(){

        internal var mActivity: WeakReference<CategoryListActivity>? = WeakReference(activity)

        override fun handleMessage(msg: Message) {
            // A message that arrives after the activity has been collected is dropped.
            val activity = mActivity?.get() ?: return

            when (msg.what) {
                1 -> {activity.loadSuccess()}
                2 -> {activity.loadFail(msg.obj as String)}
                3 -> {activity.loadMoreFail()}
            }
        }

    }

    /**
     * uid falls back to "0" when no login id is available. Mode 0 sends class_id, and any other
     * mode sends keyword, each defaulting to an empty string; supplier_id is sent only when
     * non-empty. Example: a keyword search on page 2, sorted by price descending, sends page "2",
     * limit "10", order "3" and type "0".
     */
    fun getParams_2(): Map<String, String> {
        var params = HashMap<String,String>()
        var uid = mApplication?.loginInfo?.id
        params.put("uid",uid ?: "0")

        if(mMode == 0){
            params.put("class_id",mClassId ?: "")
        }else{
            params.put("keyword",mKeyword ?: "")
        }

        if(!TextUtils.isEmpty(suppid)){
            params.put("supplier_id",suppid.toString())
        }
        params.put("type","0")
        params.put("order",getOrderStr())
        params.put("page",mCurrentPage.toString())
        params.put("limit",PAGE_COUNT.toString())

        return params
    }

    /**
     * Maps the sort index to the order code: index 0 gives "0", 1 gives "1", 2 gives "2" when
     * ascending or "3" when descending, and 3 gives "4". Any other index falls back to "0".
     */
    private fun getOrderStr():String{
        var orderStr = "0"
        when(mOrderIndex){
            0 -> {orderStr = "0"}
            1 -> {orderStr = "1"}
            2 -> {if(mIsOrderUp){orderStr = "2"}else{orderStr = "3"}}
            3 -> {orderStr = "4"}
        }
        return orderStr
    }
}
