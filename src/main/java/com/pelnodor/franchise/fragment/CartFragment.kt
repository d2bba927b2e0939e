/*
 * Shows the user's shopping cart and, when the cart is empty, a paged two-column grid of
 * recommended goods below it. The cart list sits inside a header view that GoodAdapter places
 * above the recommendation grid, so both scroll together. Each network callback updates a list and
 * then sends a message number to MyHandler, which calls loadSuccess, deleteSuccess, unknownError
 * or loadRecommendOver only while the fragment is still alive. Selection is kept in each
 * CartItem's isSelect flag plus mIsAllSelect. Edit mode (mMode 1) saves the checkout selection in
 * mSelectDatas and mIsAllSelect2 and restores it on exit. changeTotal recomputes price and count
 * only in normal mode.
 */
package com.pelnodor.franchise.fragment

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.support.v4.app.Fragment
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.google.gson.reflect.TypeToken
import com.hjq.toast.ToastUtils
import com.pelnodor.franchise.EndLessOnScrollListener
import com.pelnodor.franchise.MyApplication
import com.pelnodor.franchise.R
import com.pelnodor.franchise.activity.CheckOrderActivity
import com.pelnodor.franchise.adapter.CartAdapter
import com.pelnodor.franchise.adapter.GoodAdapter
import com.pelnodor.franchise.base.LoadingMoreAdapter
import com.pelnodor.franchise.bean.CartItem
import com.pelnodor.franchise.bean.CartMessage
import com.pelnodor.franchise.bean.GoodItem
import com.pelnodor.franchise.bean.Result
import com.pelnodor.franchise.bean.eventMessage.CartCountMessage
import com.pelnodor.franchise.utils.DensityUtil
import com.pelnodor.franchise.utils.JsonParser
import com.pelnodor.franchise.utils.LogUtils
import com.pelnodor.franchise.utils.OkHttpUtils
import com.pelnodor.franchise.utils.StatusBarUtils
import com.pelnodor.franchise.view.MyGridLayoutManager
import com.pelnodor.franchise.view.RecyclerViewNoBugLinearLayoutManager

import java.lang.ref.WeakReference
import java.text.DecimalFormat
import java.util.ArrayList
import java.util.HashMap

import kotlinx.android.synthetic.main.frag_cart.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Description:购物车
 */
class CartFragment : Fragment() {

    private val TAG = "CartFragment"

    private val CHECK_ORDER_CODE = 100

    private var mRootview: View? = null
    private var mRecyclerView: RecyclerView? = null
    private var mNoResultView: View? = null
    private var mRecommendView: View? = null
    private var mGridLayoutManager: MyGridLayoutManager? = null
    private var mRecommendRecyclerView: RecyclerView? = null
    private var mLayoutManager: RecyclerViewNoBugLinearLayoutManager? = null
    private var mAdapter: CartAdapter? = null
    /**
     * CartAdapter receives this same list instance in initView, so code changes it in place and
     * then calls notifyDataSetChanged. Assigning a new list to this field would leave the adapter
     * showing the old one.
     */
    private var mDatas: ArrayList<CartItem> = ArrayList()
    /**
     * Sum of vip_price times good_number over the selected items only. It is set by loadData and
     * changeTotal and shown in act_total.
     */
    private var mTotal: Float = 0f
    private var mFormat: DecimalFormat = DecimalFormat("0.00")
    /**
     * Tracks the act_all_select icon: true means every item is selected and the icon shows
     * select_yes.
     */
    private var mIsAllSelect = true
    private var mDialog: Dialog? = null
    private var mCount: Int = 0
    private var mOkHttpUtils: OkHttpUtils? = null
    private var mHandler: MyHandler? = null
    private var mApplication: MyApplication? = null
    /**
     * 0 is normal checkout mode, where total and pay are shown; 1 is edit mode, where only delete
     * is shown and changeTotal does nothing.
     */
    private var mMode: Int = 0
    private var mIsAllSelect2: Boolean = true
    /**
     * Per-position copy of each item's isSelect, taken when edit mode is entered and read back by
     * position when it is left.
     */
    private var mSelectDatas: ArrayList<Boolean> = ArrayList()
    private var mGoodAdapter: GoodAdapter? = null
    /**
     * Shared with GoodAdapter in the same way mDatas is shared with CartAdapter. loadRecommendData
     * replaces its contents and loadMoreData appends to them.
     */
    private var mRecommendDatas: ArrayList<GoodItem> = ArrayList()
    //每页加载的数量
    private val PAGE_COUNT = 10
    //当前页数
    private var mCurrentPage = 1
    //是否还有新数据
    private var mHasMoreData = true
    private var mScrollListener: EndLessOnScrollListener? = null

    /**
     * Runs on message 3 after the server confirms a delete. It removes the selected rows locally
     * instead of reloading the cart.
     */
    fun deleteSuccess() {
        showToast("删除成功")
        var i = 0
        while (i < mDatas.size) {
            if (mDatas[i].isSelect) {
                mDatas.removeAt(i)
                // removeAt shifts the next element into index i, so the index steps back to test
                // that element. For [selected, selected, kept], i=0 removes twice and then stops
                // on kept.
                i--
            }
            i++
        }
        mAdapter?.notifyDataSetChanged()
        if (mDatas.size > 0) {
            // Rebuilt with one false per remaining row so its size matches mDatas. Leaving edit
            // mode then restores no selection, and no index falls outside the list.
            mSelectDatas.clear()
            for (cartItem in mDatas) {
                mSelectDatas.add(false)
            }
            mIsAllSelect2 = false
        } else {
            // When the cart becomes empty, the fragment shows the same empty-cart layout as
            // loadSuccess and starts loading recommendations.
            mNoResultView?.visibility = View.VISIBLE
            mBottomView.visibility = View.GONE
            val layoutParams = mRecommendRecyclerView?.layoutParams as RelativeLayout.LayoutParams
            layoutParams.bottomMargin = 0
            mode_tv.visibility = View.GONE
            loadRecommendData()
        }
        cartCount()
    }

    /**
     * Counts the quantity of every cart row, selected or not. For example, rows with quantities 2
     * and 3 give 5. The count is stored on the application, and CartCountMessage is posted so
     * subscribers can read it.
     */
    private fun cartCount() {
        var cartCount = 0
        for (cartItem in mDatas) {
            cartCount += cartItem.good_number
        }
        mApplication?.mCartCount = cartCount
        EventBus.getDefault().post(CartCountMessage())
    }

    fun unknownError() {
        showToast(resources.getString(R.string.unknown_error))
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        mOkHttpUtils = OkHttpUtils()
        // Handler() with no argument binds to the looper of the calling thread; onCreateView runs
        // on the main thread, so every handleMessage runs there as well.
        mHandler = MyHandler(this)
        mApplication = activity!!.application as MyApplication
        mRootview = inflater.inflate(R.layout.frag_cart, container, false)
        // onCreateView can run again for the same instance before onDestroy has unregistered it.
        // The check prevents a second registration.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
        return mRootview
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // initView must run first because initEvent attaches listeners to mAdapter, mGoodAdapter
        // and mGridLayoutManager. If those were still null, the safe calls would silently skip.
        initView()
        initEvent()
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
        // Drops every pending message so no load or delete result reaches the fragment after it is
        // destroyed.
        mHandler?.removeCallbacksAndMessages(null)
    }

    /**
     * Runs on the main thread whenever a CartMessage is posted. It forces normal mode and reloads;
     * loadSuccess then restores the bottom-bar views.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun cartEventBus(cartMessage: CartMessage) {
        mMode = 0
        mode_tv.text = "编辑"
        loadData()
    }

    private fun initView() {
        // Sizes the status-bar spacer view to the status bar height.
        val statusBarHeight = StatusBarUtils.getStatusBarHeight(context)
        val mParams = mStatusView.layoutParams as LinearLayout.LayoutParams
        mParams.height = statusBarHeight

        // head_cart holds the cart list, the empty-cart view and the recommendation title. It
        // becomes GoodAdapter's header, so the cart scrolls as the top of the grid.
        val headView = layoutInflater.inflate(R.layout.head_cart, null)
        if (null != headView) {
            mRecyclerView = headView.findViewById(R.id.mRecyclerView)
            mNoResultView = headView.findViewById(R.id.mNoResultView)
            mRecommendView = headView.findViewById(R.id.act_detail_relevancy_title)
        }
        mRecommendView?.visibility = View.GONE
        mNoResultView?.visibility = View.GONE

        //设置布局管理器
        mLayoutManager = RecyclerViewNoBugLinearLayoutManager(context)
        mRecyclerView?.layoutManager = mLayoutManager
        //设置适配器
        mAdapter = CartAdapter(mDatas, context)
        mRecyclerView?.adapter = mAdapter
        //设置布局管理器
        mGridLayoutManager = MyGridLayoutManager(context, 2)
        mRecommendRecyclerView = mRootview?.findViewById(R.id.mRecommendRecyclerView)
        mRecommendRecyclerView?.layoutManager = mGridLayoutManager
        mGoodAdapter = GoodAdapter(mRecommendDatas, context)
        mGoodAdapter?.headView = headView
        //设置适配器
        mRecommendRecyclerView?.adapter = mGoodAdapter
    }

    override fun onResume() {
        super.onResume()
        // Reloads every time the fragment resumes, for example on return from CheckOrderActivity,
        // which is started without a request code.
        loadData()
    }

    private fun initEvent() {
        mAdapter?.setCartListener(object : CartAdapter.CartListener {
            // Toggles one row. If every row was selected, this click must have unselected one, so
            // the icon turns off without a scan. Otherwise it scans all rows and turns the icon on
            // only if every row is now selected.
            override fun onSelectClick(position: Int) {
                mDatas[position].isSelect = !mDatas[position].isSelect
                mAdapter?.notifyDataSetChanged()
                if (mIsAllSelect) {
                    mIsAllSelect = false
                    mRootview?.findViewById<ImageView>(R.id.act_all_select)?.setImageResource(R.drawable.select_no)
                } else {
                    var isAll = true
                    for (cartItem in mDatas) {
                        if (!cartItem.isSelect) {
                            isAll = false
                            break
                        }
                    }
                    mIsAllSelect = isAll
                    if (mIsAllSelect) {
                        mRootview?.findViewById<ImageView>(R.id.act_all_select)?.setImageResource(R.drawable.select_yes)
                    }
                }
                changeTotal()
            }

            // Only refreshes the rows and recomputes; changeTotal reads whatever good_number each
            // item holds at that moment.
            override fun onMinusClick(position: Int) {
                mAdapter?.notifyDataSetChanged()
                changeTotal()
            }

            override fun onAddClick(position: Int) {
                mAdapter?.notifyDataSetChanged()
                changeTotal()
            }

            // Recomputes without notifyDataSetChanged, likely so a row being edited keeps its
            // input.
            override fun onEditChange(position: Int) {
                changeTotal()
            }
        })

        // Sets every row to the new all-select state. Totals are recomputed only in normal mode,
        // because edit mode shows no total.
        mRootview?.findViewById<ImageView>(R.id.act_all_select)?.setOnClickListener {
            mIsAllSelect = !mIsAllSelect
            for (cartItem in mDatas) {
                cartItem.isSelect = mIsAllSelect
            }
            if (mIsAllSelect) {
                mRootview?.findViewById<ImageView>(R.id.act_all_select)?.setImageResource(R.drawable.select_yes)
            } else {
                mRootview?.findViewById<ImageView>(R.id.act_all_select)?.setImageResource(R.drawable.select_no)
            }
            mAdapter?.notifyDataSetChanged()
            if (mMode == 0) {
                changeTotal()
            }
        }

        mRootview?.findViewById<TextView>(R.id.mode_tv)?.setOnClickListener {
            // Entering edit mode saves each row's selection and the all-select flag, then clears
            // all selection so deletes start from nothing checked.
            if (mMode == 0) {
                mMode = 1
                mRootview?.findViewById<TextView>(R.id.mode_tv)?.text = "完成"
                mRootview?.findViewById<TextView>(R.id.act_total)?.visibility = View.GONE
                mRootview?.findViewById<TextView>(R.id.act_pay)?.visibility = View.GONE
                mRootview?.findViewById<TextView>(R.id.act_delete)?.visibility = View.VISIBLE
                mSelectDatas.clear()
                for (cartItem in mDatas) {
                    mSelectDatas.add(cartItem.isSelect)
                    cartItem.isSelect = false
                }
                mRootview?.findViewById<ImageView>(R.id.act_all_select)?.setImageResource(R.drawable.select_no)
                mIsAllSelect2 = mIsAllSelect
                mIsAllSelect = false
                mAdapter?.notifyDataSetChanged()
            } else {
                mMode = 0
                mRootview?.findViewById<TextView>(R.id.mode_tv)?.text = "编辑"
                mRootview?.findViewById<TextView>(R.id.act_total)?.visibility = View.VISIBLE
                mRootview?.findViewById<TextView>(R.id.act_pay)?.visibility = View.VISIBLE
                mRootview?.findViewById<TextView>(R.id.act_delete)?.visibility = View.GONE
                // Restores the saved selection by position. This needs mSelectDatas to have an
                // entry for each row in mDatas, which this branch and deleteSuccess keep true.
                var i = 0
                for (cartItem in mDatas) {
                    cartItem.isSelect = mSelectDatas[i]
                    i++
                }
                mIsAllSelect = mIsAllSelect2
                if (mIsAllSelect) {
                    mRootview?.findViewById<ImageView>(R.id.act_all_select)?.setImageResource(R.drawable.select_yes)
                } else {
                    mRootview?.findViewById<ImageView>(R.id.act_all_select)?.setImageResource(R.drawable.select_no)
                }
                mAdapter?.notifyDataSetChanged()
                changeTotal()
            }
        }

        // Builds "id,good_attr_id|" for each selected row. For example, rows 7/attr 2 and 9/attr 5
        // give "7,2|9,5|". An empty string means nothing is selected.
        mRootview?.findViewById<TextView>(R.id.act_delete)?.setOnClickListener {
            var ids = ""
            for (cartItem in mDatas) {
                if (cartItem.isSelect) {
                    ids += cartItem.id + "," + cartItem.good_attr_id + "|"
                }
            }
            if (!TextUtils.isEmpty(ids)) {
                showDeleteDialog(ids)
            } else {
                showToast("您还没有选择商品哦")
            }
        }

        // Same as delete but with the quantity added, for example "7,2,3|" for id 7, attr 2,
        // quantity 3. The string goes to CheckOrderActivity as the good_ids extra.
        mRootview?.findViewById<TextView>(R.id.act_pay)?.setOnClickListener {
            var ids = ""
            for (cartItem in mDatas) {
                if (cartItem.isSelect) {
                    ids += cartItem.id + "," + cartItem.good_attr_id + "," + cartItem.good_number + "|"
                }
            }
            if (!TextUtils.isEmpty(ids)) {
                val intent = Intent()
                intent.setClass(context, CheckOrderActivity::class.java)
                intent.putExtra("good_ids", ids)
                startActivity(intent)
            } else {
                showToast("您还没有选择商品哦")
            }
        }
        // Watches the recommendation grid. A load starts only while mHasMoreData is true, and the
        // listener is marked loading until loadMoreData clears it on success or failure.
        mScrollListener = object : EndLessOnScrollListener(mGridLayoutManager, mGoodAdapter) {
            override fun onLoadMore() {
                if (mHasMoreData) {
                    mScrollListener?.setLoadding(true)
                    // The page is incremented before the request so getRecommendParams sends the
                    // next page.
                    mCurrentPage++
                    loadMoreData()
                }
            }
        }
        mRecommendRecyclerView?.addOnScrollListener(mScrollListener)
    }

    /**
     * 回调
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
    }

    private fun showDeleteDialog(ids: String) {
        // The dialog is kept in mDialog so both button handlers can dismiss it. Confirming also
        // calls deleteCart with the prepared ids.
        mDialog = AlertDialog.Builder(context)
                .setMessage("确认删除？")
                .setPositiveButton("删除", object : DialogInterface.OnClickListener {
                    override fun onClick(di: DialogInterface?, i: Int) {
                        mDialog?.dismiss()
                        deleteCart(ids)
                    }
                })
                .setNegativeButton("取消", object : DialogInterface.OnClickListener {
                    override fun onClick(di: DialogInterface?, i: Int) {
                        mDialog?.dismiss()
                    }
                })
                .create()
        mDialog?.show()
    }

    /**
     * In edit mode it returns at once, leaving the last shown total unchanged. For example,
     * selected rows of 12.5 times 2 and 3.0 times 1 give "¥28.00" and pay count 3.
     */
    private fun changeTotal() {
        if (mMode == 1) {
            return
        }
        mTotal = 0f
        mCount = 0
        for (cartItem in mDatas) {
            if (cartItem.isSelect) {
                mTotal += cartItem.vip_price * cartItem.good_number
                mCount += cartItem.good_number
            }
        }
        mRootview?.findViewById<TextView>(R.id.act_total)?.text = "\u00a5" + mFormat.format(mTotal)
        mRootview?.findViewById<TextView>(R.id.act_pay)?.text = "结算(" + mCount + ")"
    }

    /**
     * Posts the user id, shows the loading view, and always ends by sending message 1 so
     * loadSuccess hides the loader.
     */
    private fun loadData() {
        act_loading_view.visibility = View.VISIBLE
        act_loading_view.startAnim()
        mOkHttpUtils?.OkHttpPost(getParams(), "https://mall.example/index.php/Api/FranchiseGood/cart_list", object : OkHttpUtils.ResponseCallback {
            override fun onFail(errorStr: String?) {
                LogUtils.d(TAG, errorStr)
                // On failure the cart is treated as empty, so loadSuccess shows the empty-cart
                // layout and loads recommendations.
                mDatas.clear()
                mTotal = 0f
                mCount = 0
                mApplication?.mCartCount = mCount
                mHandler?.sendEmptyMessage(1)
            }

            override fun onResponse(responseStr: String?) {
                LogUtils.d(TAG, responseStr)
                val type = object : TypeToken<Result<List<CartItem>>>() {}.type
                val result = JsonParser.jsonToList<Result<List<CartItem>>>(responseStr, type)

                // If parsing fails or errorCode is not 0, mDatas and the totals keep their
                // previous values, and loadSuccess redraws them.
                if (null != result) {
                    if (result.errorCode == 0) {
                        mDatas.clear()
                        mTotal = 0f
                        mCount = 0
                        if (null != result.data) {
                            for (cartItem in result.data) {
                                // Every loaded row starts selected, matching loadSuccess, which
                                // sets the all-select icon on and mIsAllSelect true. So the totals
                                // summed here cover the whole cart.
                                cartItem.isSelect = true
                                mTotal += cartItem.vip_price * cartItem.good_number
                                mCount += cartItem.good_number
                            }
                        }
                        mApplication?.mCartCount = mCount
                        if (null != result.data) {
                            mDatas.addAll(result.data)
                        }
                    }
                }
                mHandler?.sendEmptyMessage(1)
            }
        })
    }

    /**
     * Sends an empty user_id when there is no login info.
     */
    fun getParams(): Map<String, String> {
        val params = HashMap<String, String>()
        val loginInfo = mApplication?.getLoginInfo()
        params["user_id"] = loginInfo?.id ?: ""
        return params
    }

    /**
     * Holds the fragment through a WeakReference so a queued message does not keep a finished
     * fragment in memory. Messages arriving after it is collected are ignored.
     */
    private class MyHandler(fragment: CartFragment) : Handler() {
        internal var mFragment: WeakReference<CartFragment>? = null

        init {
            mFragment = WeakReference<CartFragment>(fragment)
        }

        override fun handleMessage(msg: Message) {
            if (null == mFragment || null == mFragment!!.get()) {
                return
            }
            // 1 is cart loaded, 3 is delete succeeded, 4 is error toast, 5 is recommendations
            // done; other numbers are ignored.
            when (msg.what) {
                1 -> mFragment?.get()?.loadSuccess()
                3 -> mFragment?.get()?.deleteSuccess()
                4 -> mFragment?.get()?.unknownError()
                5 -> mFragment?.get()?.loadRecommendOver()
            }
        }
    }

    /**
     * Hides the loader and switches between two layouts by cart size. It always resets the
     * all-select icon to on and posts CartCountMessage.
     */
    private fun loadSuccess() {
        act_loading_view.stopAnim()
        act_loading_view.visibility = View.GONE
        mAdapter?.notifyDataSetChanged()

        if (mDatas.size > 0) {
            mNoResultView?.visibility = View.GONE
            mRecyclerView?.visibility = View.VISIBLE
            mBottomView.visibility = View.VISIBLE
            val layoutParams = mRecommendRecyclerView?.layoutParams as RelativeLayout.LayoutParams
            // While the bottom bar is shown, the grid keeps a 50dp bottom margin; the empty branch
            // sets it back to 0.
            layoutParams.bottomMargin = DensityUtil.dip2px(context, 50f)
            mode_tv.visibility = View.VISIBLE
            // A reload always leaves edit mode, showing total and pay and hiding delete.
            mMode = 0
            mode_tv.text = "编辑"
            mRootview?.findViewById<TextView>(R.id.act_total)?.visibility = View.VISIBLE
            mRootview?.findViewById<TextView>(R.id.act_pay)?.visibility = View.VISIBLE
            mRootview?.findViewById<TextView>(R.id.act_delete)?.visibility = View.GONE
            mRecommendView?.visibility = View.GONE
            // With items in the cart, any earlier recommendations are cleared and the grid's
            // loading footer goes back to its initial state.
            mRecommendDatas.clear()
            mGoodAdapter?.setLoadingState(LoadingMoreAdapter.LOADING_INIT)
            mGoodAdapter?.notifyDataSetChanged()
        } else {
            mNoResultView?.visibility = View.VISIBLE
            mRecyclerView?.visibility = View.GONE
            mBottomView.visibility = View.GONE
            val layoutParams = mRecommendRecyclerView?.layoutParams as RelativeLayout.LayoutParams
            layoutParams.bottomMargin = 0
            mode_tv.visibility = View.GONE
            loadRecommendData()
        }
        // Shows the totals computed in loadData's response, or the zeros set on failure.
        act_total?.text = "\u00a5" + mFormat.format(mTotal)
        act_all_select.setImageResource(R.drawable.select_yes)
        act_pay?.text = "结算(" + mCount + ")"
        mIsAllSelect = true
        EventBus.getDefault().post(CartCountMessage())
    }

    /**
     * The recommendation title is shown only when there is at least one recommended good.
     */
    private fun loadRecommendOver() {
        if (mRecommendDatas.size > 0) {
            mRecommendView?.visibility = View.VISIBLE
        } else {
            mRecommendView?.visibility = View.GONE
        }
        mGoodAdapter?.notifyDataSetChanged()
    }

    /**
     * Loads page 1 and replaces the list. A first page shorter than PAGE_COUNT means there is
     * nothing more; for example, 7 items set LOADING_NO_MORE.
     */
    private fun loadRecommendData() {
        mCurrentPage = 1
        mOkHttpUtils?.OkHttpPost(getRecommendParams(), "https://mall.example/index.php/Api/FranchiseHome/get_good_recommend", object : OkHttpUtils.ResponseCallback {
            override fun onFail(errorStr: String?) {
                LogUtils.d(TAG, "recommend:" + errorStr)
                mHasMoreData = false
                mGoodAdapter?.setLoadingState(LoadingMoreAdapter.LOADING_INIT)
                mHandler?.sendEmptyMessage(5)
            }

            override fun onResponse(responseStr: String?) {
                LogUtils.d(TAG, "recommend:" + responseStr)
                val type = object : TypeToken<Result<List<GoodItem>>>() {}.type
                val result = JsonParser.jsonToList<Result<List<GoodItem>>>(responseStr, type)
                // Any parse failure or non-zero errorCode stops further paging and leaves the
                // footer in its initial state.
                if (null != result && result.errorCode == 0) {
                    if (null != result.data) {
                        mRecommendDatas.clear()
                        mRecommendDatas.addAll(result.data)
                    }
                    if (mRecommendDatas.size < PAGE_COUNT) {
                        //如果集合中数据量小于一页最大显示数，说明已经没有更多数据,表示到头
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
     * Appends the next page. The end test uses this page's size, not the list size; for example, a
     * page of 4 items sets LOADING_NO_MORE.
     */
    fun loadMoreData() {
        mOkHttpUtils?.OkHttpPost(getRecommendParams(), "https://mall.example/index.php/Api/FranchiseHome/get_good_recommend", object : OkHttpUtils.ResponseCallback {
            override fun onFail(errorStr: String?) {
                LogUtils.d(TAG, "moredata:" + errorStr)
                // Rolls the page back so the next scroll retries the same page.
                mCurrentPage--
                mScrollListener?.setLoadding(false)
                mGoodAdapter?.setLoadingState(LoadingMoreAdapter.LOAD_ERROR)
                mHandler?.sendEmptyMessage(5)
            }

            override fun onResponse(responseStr: String?) {
                LogUtils.d(TAG, "moredata:" + responseStr)
                mScrollListener?.setLoadding(false)
                val type = object : TypeToken<Result<List<GoodItem>>>() {}.type
                val result = JsonParser.jsonToList<Result<List<GoodItem>>>(responseStr, type)
                if (null != result && result.errorCode == 0) {
                    if (null != result.data) {
                        mRecommendDatas.addAll(result.data)
                    }

                    // A missing data list counts as 0 items and so also ends paging.
                    if ((result.data?.size ?: 0) < PAGE_COUNT) {
                        //如果集合中数据量小于一页最大显示数，说明已经没有更多数据,表示到头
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


    /**
     * Note that this call sends the id under "uid", while the cart calls use "user_id". page and
     * limit come from mCurrentPage and PAGE_COUNT.
     */
    private fun getRecommendParams(): Map<String, String> {
        val params = HashMap<String, String>()
        val loginInfo = mApplication?.getLoginInfo()
        params["uid"] = loginInfo?.id ?: ""
        params["type"] = "3"
        params["page"] = "" + mCurrentPage
        params["limit"] = "" + PAGE_COUNT
        return params
    }

    /**
     * A response with errorCode 0 sends 3, so the rows are removed locally. A failure, a parse
     * failure or any other code sends 4, which shows the unknown-error toast and leaves the list
     * unchanged.
     */
    private fun deleteCart(ids: String) {
        mOkHttpUtils?.OkHttpPost(getDeleteParams(ids), "https://mall.example/index.php/Api/FranchiseGood/del_cart_good", object : OkHttpUtils.ResponseCallback {
            override fun onFail(errorStr: String?) {
                LogUtils.d(TAG, "delete:" + errorStr)
                mHandler?.sendEmptyMessage(4)
            }

            override fun onResponse(responseStr: String?) {
                LogUtils.d(TAG, "delete:" + responseStr)
                val type = object : TypeToken<Result<String>>() {}.type
                val result = JsonParser.jsonToList<Result<String>>(responseStr, type)
                if (null != result) {
                    if (result.errorCode == 0) {
                        mHandler?.sendEmptyMessage(3)
                        return
                    }
                }
                mHandler?.sendEmptyMessage(4)
            }
        })
    }

    /**
     * good_ids carries the "id,good_attr_id|" string built by the delete button.
     */
    fun getDeleteParams(ids: String): Map<String, String> {
        val params = HashMap<String, String>()
        val loginInfo = mApplication?.getLoginInfo()
        params["user_id"] = loginInfo?.id ?: ""
        params["good_ids"] = ids
        return params
    }

    private fun showToast(content: String) {
        ToastUtils.show(content)
    }
}
