/*
 * Shows the user's shopping cart, where items can be selected, priced, deleted or sent to
 * checkout, and shows a paged grid of recommended goods when the cart is empty. Each network
 * callback fills mDatas or mRecommendDatas and then sends a numbered message to MyHandler, which
 * calls loadSuccess, deleteSuccess, unknownError or loadRecommendOver to update the views. The
 * cart list sits in a header inside the recommendation grid's adapter, so both scroll as one list.
 * mMode switches between normal mode, where selection drives the total and checkout, and edit
 * mode, where selection drives deletion and the normal-mode selection is saved and later restored.
 * CartMessage events, including the one this class posts after a delete, reset it to normal mode
 * and reload the cart.
 */
package com.pelnodor.franchise.activity

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.View
import android.widget.RelativeLayout
import com.google.gson.reflect.TypeToken
import com.pelnodor.franchise.EndLessOnScrollListener
import com.pelnodor.franchise.R
import com.pelnodor.franchise.activityresult.ResultCallback
import com.pelnodor.franchise.adapter.CartAdapter
import com.pelnodor.franchise.adapter.GoodAdapter
import com.pelnodor.franchise.base.LoadingMoreAdapter
import com.pelnodor.franchise.base.SuperBaseActivity
import com.pelnodor.franchise.bean.CartItem
import com.pelnodor.franchise.bean.CartMessage
import com.pelnodor.franchise.bean.GoodItem
import com.pelnodor.franchise.bean.Result
import com.pelnodor.franchise.extend.startActivityForResult
import com.pelnodor.franchise.utils.DensityUtil
import com.pelnodor.franchise.utils.JsonParser
import com.pelnodor.franchise.utils.LogUtils
import com.pelnodor.franchise.utils.OkHttpUtils
import com.pelnodor.franchise.view.MyGridLayoutManager
import com.pelnodor.franchise.view.RecyclerViewNoBugLinearLayoutManager
import com.pelnodor.franchise.view.TitleView2
import kotlinx.android.synthetic.main.activity_cart.*
import kotlinx.android.synthetic.main.head_cart.view.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import java.lang.ref.WeakReference
import java.text.DecimalFormat

class CartActivity : SuperBaseActivity() {

    private val TAG = "CartActivity"

    private var mOkHttpUtils: OkHttpUtils? = null
    /**
     * Built in onCreate, so handleMessage runs on that thread; message codes 1, 3, 4 and 5 map to
     * the four result methods.
     */
    private var mHandler: MyHandler? = null
    /**
     * Pages the recommendation grid; its loading flag is set before each page request and cleared
     * when that request answers.
     */
    private var mScrollListener: EndLessOnScrollListener? = null

    private var mRecyclerView: RecyclerView? = null
    private var mNoResultView: View? = null
    private var mLayoutManager: LinearLayoutManager? = null
    private var mAdapter: CartAdapter? = null
    private var mRecommendView: View? = null
    private var mGoodAdapter: GoodAdapter? = null
    private var mGridLayoutManager: MyGridLayoutManager? = null

    private val CHECK_ORDER_CODE = 100
    /**
     * In mode 1 changeTotal returns at once, so the total and count keep their normal-mode values
     * while hidden.
     */
    private var mMode = 0  //0: 正常模式   1:编辑模式
    private var mDatas = ArrayList<CartItem>()  //所有的商品结合
    /**
     * Sum of vip_price × good_number over selected items; mCount is the sum of their quantities.
     */
    private var mTotal = 0f
    private var mCount = 0
    /**
     * Holds one entry per mDatas index, filled on entering edit mode and read back by index on
     * leaving it.
     */
    private var mSelectDatas = ArrayList<Boolean>()  //在编辑情况下，用来保存是否已选，重新退出编辑模式时，如果状态维持不变
    /**
     * Decides the all-select icon and is flipped by the all-select button.
     */
    private var mIsAllSelect = true  //是否全选
    private var mFormat = DecimalFormat("0.00")

    /**
     * Copy of mIsAllSelect taken on entering edit mode and restored on leaving it.
     */
    private var mIsAllSelect2 = true

    private val PAGE_COUNT = 10 //每页显示加载的商品个数

    private var mRecommendDatas = ArrayList<GoodItem>()
    /**
     * Page sent to the recommendation API; loadRecommendData resets it to 1 and onLoadMore raises
     * it by one before each loadMoreData.
     */
    private var mCurrentPage = 1
    /**
     * While false, onLoadMore ignores scrolling, so no further pages are requested.
     */
    private var mHasMoreData = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_cart)
        calculateViewHeight(mStatusView)
        // The handler takes this thread's looper here, which is why results are applied through it
        // rather than inside the HTTP callbacks.
        mHandler = MyHandler(this)
        mOkHttpUtils = OkHttpUtils()
        // Stays registered until onDestroy so cartEventBus receives every CartMessage posted
        // meanwhile.
        EventBus.getDefault().register(this)
        initView()
        initEvent()
        // Must come after initView and initEvent, because the response path updates adapters and
        // views they create.
        loadData()
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    private fun initView() {
        //创建头布局
        val header = layoutInflater.inflate(R.layout.head_cart, null)
        if (header != null) {
            mRecyclerView = header.recyclerView
            mNoResultView = header.findViewById(R.id.act_no_result_view)
            mRecommendView = header.findViewById(R.id.act_detail_relevancy_title)
        }
        mRecommendView?.visibility = View.GONE

        //没有结果
        mNoResultView?.visibility = View.GONE

        mLayoutManager = RecyclerViewNoBugLinearLayoutManager(this)
        mRecyclerView?.layoutManager = mLayoutManager
        // The adapter shares mDatas, so the clear, addAll and removeAt calls made on it elsewhere
        // show up after notifyDataSetChanged.
        mAdapter = CartAdapter(mDatas, this)
        mRecyclerView?.adapter = mAdapter

        //为获取推荐的商品
        mGridLayoutManager = MyGridLayoutManager(this, 2)
        mRecommendRecyclerView.layoutManager = mGridLayoutManager
        mGoodAdapter = GoodAdapter(mRecommendDatas, this)
        // Putting the header in the grid adapter makes the cart list scroll as the top of the
        // recommendation grid.
        mGoodAdapter?.setHeadView(header)
        mRecommendRecyclerView.adapter = mGoodAdapter
    }

    private fun initEvent() {
        mAdapter?.setCartListener(object: CartAdapter.CartListener {
            override fun onSelectClick(position: Int) {
                // Flips the item's flag on the shared CartItem, so the adapter and changeTotal
                // both see it.
                mDatas[position].isSelect = !mDatas[position].isSelect
                mAdapter?.notifyDataSetChanged()
                //检查所选按钮的状态
                if (mIsAllSelect) {
                    mIsAllSelect = false
                    act_all_select.setImageResource(R.drawable.select_no)
                } else {
                    mIsAllSelect = true
                    for(data in mDatas) {
                        if (!data.isSelect) {
                            mIsAllSelect = false
                            break
                        }
                    }
                    if (mIsAllSelect) {
                        act_all_select.setImageResource(R.drawable.select_yes)
                    }
                }
                changeTotal()
            }

            override fun onMinusClick(position: Int) {
                // The adapter changes good_number on the shared item itself; here the list is only
                // redrawn and re-totalled.
                mAdapter?.notifyDataSetChanged()
                changeTotal()
            }

            override fun onAddClick(position: Int) {
                mAdapter?.notifyDataSetChanged()
                changeTotal()
            }

            override fun onEditChange(position: Int) {
                // Re-totals without redrawing the list.
                changeTotal()
            }
        })

        act_all_select.setOnClickListener {
            // Applies the new state to every item; in edit mode the total is left alone, as
            // changeTotal would skip it anyway.
            mIsAllSelect = !mIsAllSelect
            for (data in mDatas) {
                data.isSelect = mIsAllSelect
            }
            if (mIsAllSelect) {
                act_all_select.setImageResource(R.drawable.select_yes)
            } else {
                act_all_select.setImageResource(R.drawable.select_no)
            }
            mAdapter?.notifyDataSetChanged()
            //计算总价钱
            if (mMode == 0) {
                changeTotal()
            }
        }

        title_view.setOnRightClickListener(object: TitleView2.OnRightClickListener {
            override fun onRightClick() {
                // Entering edit mode hides the total and pay button and shows delete.
                if (mMode == 0) {
                    mMode = 1
                    title_view.setRightText("完成")
                    act_total.visibility = View.GONE
                    act_pay.visibility = View.GONE
                    act_delete.visibility = View.VISIBLE

                    //记录选中状态
                    mSelectDatas.clear()
                    for (data in mDatas) {
                        mSelectDatas.add(data.isSelect)
                        data.isSelect = false
                    }
                    act_all_select.setImageResource(R.drawable.select_no)
                    mIsAllSelect2 = mIsAllSelect
                    mIsAllSelect = false
                    mAdapter?.notifyDataSetChanged()
                } else {
                    mMode = 0
                    title_view.setRightText("编辑")
                    act_total.visibility = View.VISIBLE
                    act_pay.visibility = View.VISIBLE
                    act_delete.visibility = View.GONE

                    //恢复以前的状态
                    for ((i, data) in mDatas.withIndex()) {
                        data.isSelect = mSelectDatas[i]
                    }
                    mIsAllSelect = mIsAllSelect2
                    if (mIsAllSelect) {
                        act_all_select.setImageResource(R.drawable.select_yes)
                    } else {
                        act_all_select.setImageResource(R.drawable.select_no)
                    }

                    mAdapter?.notifyDataSetChanged()
                }
            }
        })

        act_delete.setOnClickListener(object: View.OnClickListener {
            override fun onClick(p0: View?) {
                //删除商品
                var ids = ""
                for(data in mDatas) {
                    if (data.isSelect) {
                        ids += data.id + "," + data.good_attr_id + "|"
                    }
                }
                // An empty string means no item was selected.
                if (!TextUtils.isEmpty(ids)) {
                    deleteCart(ids)
                } else {
                    showToast("您还没有选择商品哦")
                }
            }
        })

        act_pay.setOnClickListener(object: View.OnClickListener {
            override fun onClick(p0: View?) {
                //附带结算所有所选的商品
                var goods_ids = ""
                for(data in mDatas) {
                    if (data.isSelect) {
                        goods_ids += data.id + "," + data.good_attr_id + "," + data.good_number + "|"
                    }
                }
                if (!TextUtils.isEmpty(goods_ids)) {
                    val intent = Intent()
                    intent.setClass(this@CartActivity, CheckOrderActivity::class.java)
                    intent.putExtra("good_ids", goods_ids)
                    // Reloads the cart whenever checkout returns, whatever its result.
                    startActivityForResult(this@CartActivity, intent, object: ResultCallback{
                        override fun onResult(intent: Intent?) {
                            LogUtils.d(TAG, "22222")
                            loadData()
                        }
                    })
                } else {
                    showToast("您还没有选择商品哦")
                }
            }
        })

        // The page is raised before the request so getRecommendParams sends the next page;
        // loadMoreData's failure path lowers it again so a later scroll retries the same page.
        mScrollListener = object: EndLessOnScrollListener(mGridLayoutManager, mGoodAdapter) {
            override fun onLoadMore() {
                if (mHasMoreData) {
                    mScrollListener?.setLoadding(true)
                    //加载更多的推荐商品
                    mCurrentPage++
                    loadMoreData()
                }
            }
        }

        mRecommendRecyclerView.addOnScrollListener(mScrollListener)
    }

    //计算总金额
    private fun changeTotal() {
        // Edit mode keeps the totals as they were, since the total and pay views are hidden then.
        if (mMode == 1) {
            return
        }
        mTotal = 0f
        mCount = 0
        for(data in mDatas) {
            if (data.isSelect) {
                // Two selected items at 12.5 × 2 and 3.0 × 1 give mTotal 28.0, shown as "28.00",
                // and mCount 3.
                mTotal += data.vip_price * data.good_number
                mCount += data.good_number
            }
        }
        act_total.text = "\u00A5" + mFormat.format(mTotal)
        act_pay.text = "结算(" + mCount + ")"
    }

    @SuppressLint("SetTextI18n")
    fun loadSuccess() {
        act_loading_view.stopAnim()
        act_loading_view.visibility = View.GONE
        mAdapter?.notifyDataSetChanged()
        if (mDatas.size > 0) {
            mNoResultView?.visibility = View.GONE
            mRecyclerView?.visibility = View.VISIBLE
            mBottomView.visibility = View.VISIBLE
            (mRecommendRecyclerView.layoutParams as RelativeLayout.LayoutParams).bottomMargin = DensityUtil.dip2px(this, 50f)
            mMode = 0
            title_view.setRightText("编辑")
            //隐藏掉 “看了还看”，并清除掉相关数据
            mRecommendView?.visibility = View.GONE
            mRecommendDatas.clear()
            // With items in the cart, recommendations are cleared and paging is turned off.
            mHasMoreData = false
            mGoodAdapter?.setLoadingState(LoadingMoreAdapter.LOADING_INIT)
            mGoodAdapter?.notifyDataSetChanged()
        } else {
            mNoResultView?.visibility = View.VISIBLE
            mRecyclerView?.visibility = View.GONE
            mBottomView.visibility = View.GONE
            (mRecommendRecyclerView.layoutParams as RelativeLayout.LayoutParams).bottomMargin = 0
            title_view.setRightText("")
            // An empty cart hides the cart views and fetches recommendations instead.
            loadRecommendData()
        }
        // mTotal and mCount here come from loadData's callback, which marks every item selected,
        // so the icon and mIsAllSelect are set to all-selected to match.
        act_total.text = "\u00A5" + mFormat.format(mTotal)
        act_all_select.setImageResource(R.drawable.select_yes)
        act_pay.text = "结算(" + mCount + ")"
        mIsAllSelect = true
    }

    /**
     * Runs for message 3, after the server accepted the delete; local removal relies on the
     * selection still being as it was when delete was pressed.
     */
    fun deleteSuccess() {
        showToast("删除成功");
        var i = 0
        // Decrementing after removeAt makes the loop re-examine the item that shifted into index
        // i; for [selected, selected, unselected] it removes twice at index 0 and keeps the last.
        while (i < mDatas.size) {
            if (mDatas[i].isSelect) {
                mDatas.removeAt(i)
                i--
            }
            i++
        }
        mAdapter?.notifyDataSetChanged()

        if (mDatas.size > 0) {
            // Refills the saved selection with one false per remaining item, so leaving edit mode
            // restores by index without running past the shorter list.
            mSelectDatas.clear()
            for(data in mDatas) {
                mSelectDatas.add(false)
            }
            mIsAllSelect2 = false
        } else {
            mNoResultView?.visibility = View.VISIBLE
            mBottomView.visibility = View.GONE
            (mRecommendRecyclerView.layoutParams as RelativeLayout.LayoutParams).bottomMargin = 0
            title_view.setRightText("")
            loadRecommendData()
        }
        cartCount()
        // EventBus also delivers this to this activity's own cartEventBus, which leaves edit mode
        // and reloads the cart.
        EventBus.getDefault().post(CartMessage())
    }

    //统计购物车中商品的总数量
    private fun cartCount() {
        // Counts quantities of all remaining items, selected or not, and stores the result on the
        // application.
        var count = 0
        for (data in mDatas) {
            count += data.good_number
        }
        mApplication?.mCartCount = count
    }

    fun unknownError() {
        showToast(resources.getString(R.string.unknown_error))
    }

    //加载购物车商品数据
    fun loadData() {
        act_loading_view.visibility = View.VISIBLE
        act_loading_view.startAnim()
        mOkHttpUtils?.OkHttpPost(getParams_2(), "https://mall.example/index.php/Api/FranchiseGood/cart_list", object: OkHttpUtils.ResponseCallback {
            override fun onFail(errorStr: String?) {
                LogUtils.d(TAG, errorStr)
                // On failure the cart is emptied and totals zeroed, so loadSuccess shows the empty
                // view and recommendations.
                mDatas.clear()
                mTotal = 0f
                mCount = 0
                mApplication?.mCartCount = mCount
                mHandler?.sendEmptyMessage(1)
            }

            override fun onResponse(responseStr: String?) {
                LogUtils.d(TAG, responseStr)

                var result = JsonParser.jsonToList<Result<List<CartItem>>>(responseStr, object: TypeToken<Result<List<CartItem>>>(){}.type)
                if (result != null && result.errorCode == 0) {
                    if (result.data != null) {
                        mDatas.clear()
                        mTotal = 0f
                        mCount = 0
                        for(data in result.data!!) {
                            // Every fetched item starts selected, and the totals are summed here
                            // rather than by changeTotal.
                            data.isSelect = true
                            mTotal += data.vip_price*data.good_number
                            mCount += data.good_number
                        }
                        mDatas.addAll(result.data!!)
                    }
                }
                // Sent even when parsing fails or errorCode is not 0; in those cases mDatas keeps
                // its previous contents.
                mHandler?.sendEmptyMessage(1)
            }
        })
    }

    private fun getParams_2(): Map<String, String> {
        val map = HashMap<String, String>()
        map.put("user_id", mApplication.loginInfo.id)
        return map
    }

    private fun loadRecommendData() {
        // A fresh recommendation load always starts from page 1.
        mCurrentPage = 1
        mOkHttpUtils?.OkHttpPost(getRecommendParams(), "https://mall.example/index.php/Api/FranchiseHome/get_good_recommend", object: OkHttpUtils.ResponseCallback{
            override fun onFail(errorStr: String?) {
                LogUtils.d(TAG, "recommend:" + errorStr)
                mHasMoreData = false
                mGoodAdapter?.setLoadingState(LoadingMoreAdapter.LOADING_INIT)
                mHandler?.sendEmptyMessage(5)
            }

            override fun onResponse(responseStr: String?) {
                LogUtils.d(TAG, "recommend:" + responseStr)
                var result = JsonParser.jsonToList<Result<List<GoodItem>>>(responseStr, object: TypeToken<Result<List<GoodItem>>>(){}.type)
                if (result != null && result.errorCode == 0) {
                    if (result.data != null) {
                        // The list is replaced only when data is present; otherwise the previous
                        // list is kept.
                        mRecommendDatas.clear()
                        mRecommendDatas.addAll(result.data!!)
                    }
                    // A first page shorter than PAGE_COUNT is the last; 6 items against a limit of
                    // 10 ends paging.
                    if (mRecommendDatas.size < PAGE_COUNT) {
                        mHasMoreData = false
                        mGoodAdapter?.setLoadingState(LoadingMoreAdapter.LOADING_NO_MORE)
                    } else {
                        mHasMoreData = true
                        mGoodAdapter?.setLoadingState(LoadingMoreAdapter.LOADING_MORE)
                    }
                } else {
                    mHasMoreData = false
                    mGoodAdapter?.setLoadingState(LoadingMoreAdapter.LOADING_INIT)
                }
                mHandler?.sendEmptyMessage(5)
            }
        })
    }

    /**
     * Requests page mCurrentPage, which onLoadMore has already raised, and appends the results.
     */
    fun loadMoreData() {
        mOkHttpUtils?.OkHttpPost(getRecommendParams(), "https://mall.example/index.php/Api/FranchiseHome/get_good_recommend", object: OkHttpUtils.ResponseCallback{
            override fun onFail(errorStr: String?) {
                LogUtils.d(TAG, "moredata:" + errorStr)
                // Undoes onLoadMore's increment so the failed page is requested again.
                mCurrentPage--
                mScrollListener?.setLoadding(false)
                mGoodAdapter?.setLoadingState(LoadingMoreAdapter.LOAD_ERROR)
                mHandler?.sendEmptyMessage(5)
            }

            override fun onResponse(responseStr: String?) {
                LogUtils.d(TAG, "moredata:" + responseStr)
                mScrollListener?.setLoadding(false)
                var result = JsonParser.jsonToList<Result<List<GoodItem>>>(responseStr, object: TypeToken<Result<List<GoodItem>>>(){}.type)
                if (result != null && result.errorCode == 0) {
                    if (result.data != null) {
                        // Appends, unlike loadRecommendData, which replaces.
                        mRecommendDatas.addAll(result.data!!)
                    }
                    // Judged on this page's size, not the accumulated list; a missing data list
                    // counts as 0 and ends paging.
                    if ((result.data?.size ?: 0) < PAGE_COUNT) {
                        mHasMoreData = false
                        mGoodAdapter?.setLoadingState(LoadingMoreAdapter.LOADING_NO_MORE)
                    } else {
                        mHasMoreData = true
                        mGoodAdapter?.setLoadingState(LoadingMoreAdapter.LOADING_MORE)
                    }
                } else {
                    mHasMoreData = false
                    mGoodAdapter?.setLoadingState(LoadingMoreAdapter.LOAD_ERROR)
                }
                mHandler?.sendEmptyMessage(5)
            }
        })
    }

    private fun getRecommendParams(): Map<String, String> {
        val map = HashMap<String, String>()
        map.put("uid", mApplication?.loginInfo?.id ?: "")
        map.put("type", "3")
        // Page and limit are sent as text; limit always equals PAGE_COUNT, which the end-of-data
        // checks compare against.
        map.put("page", mCurrentPage.toString() + "")
        map.put("limit", PAGE_COUNT.toString() + "")
        return map
    }

    /**
     * Message 3 on errorCode 0, otherwise message 4; the local list changes only in deleteSuccess.
     */
    private fun deleteCart(goods_ids: String) {
        mOkHttpUtils?.OkHttpPost(getDeleteParams(goods_ids), "https://mall.example/index.php/Api/FranchiseGood/del_cart_good", object : OkHttpUtils.ResponseCallback{
            override fun onFail(errorStr: String?) {
                LogUtils.d(TAG, "delete:" + errorStr)
                mHandler?.sendEmptyMessage(4)
            }

            override fun onResponse(responseStr: String?) {
                LogUtils.d(TAG, "delete:" + responseStr)
                var result = JsonParser.jsonToList<Result<String>>(responseStr, object: TypeToken<Result<String>>(){}.type)
                if (result != null && result.errorCode == 0) {
                    mHandler?.sendEmptyMessage(3)
                } else {
                    mHandler?.sendEmptyMessage(4)
                }
            }
        })
    }

    private fun getDeleteParams(goods_ids: String): Map<String, String> {
        val map = HashMap<String, String>()
        map.put("user_id", mApplication.loginInfo.id)
        map.put("good_ids", goods_ids)
        return map
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun cartEventBus(cartMessage: CartMessage) {
        mMode = 0
        title_view.setRightText("编辑")
        act_total.visibility = View.VISIBLE
        act_pay.visibility = View.VISIBLE
        act_delete.visibility = View.GONE
        loadData()
    }

    /**
     * Holds the activity weakly so queued messages do not keep a destroyed activity in memory.
     */
    private class MyHandler(activity: CartActivity): Handler() {
        internal var mActivity:WeakReference<CartActivity>? = null

        init {
            mActivity = WeakReference(activity)
        }

        override fun handleMessage(msg: Message) {
            // If the activity has been collected, the message is dropped.
            val activity = mActivity?.get() ?: return
            when(msg.what) {
                1 -> activity.loadSuccess()
                3 -> activity.deleteSuccess()
                4 -> activity.unknownError()
                5 -> activity.loadRecommendOver()
            }
        }
    }

    /**
     * Runs for message 5; the recommendation title shows only when at least one recommended item
     * exists.
     */
    private fun loadRecommendOver() {
        if (mRecommendDatas.size > 0) {
            mRecommendView?.visibility = View.VISIBLE
        } else {
            mRecommendView?.visibility = View.GONE
        }
        mGoodAdapter?.notifyDataSetChanged()
    }

}
