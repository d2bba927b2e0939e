/*
 * Shows the detail screen for one order. It reads the order id from the launching intent, posts it
 * with the logged-in user id to the order-detail endpoint, and renders the reply as a list of
 * goods between an inflated header and footer. Network callbacks do not touch views; they send
 * numbered messages to MyHandler, which calls loadSuccess, loadFail, cancelSuccess, confirmSuccess
 * or showError on the activity. Cancelling an order or confirming receipt posts to a shared status
 * endpoint, and a success reloads the order. A one-second Runnable drives the optional countdown.
 */
package com.pelnodor.franchise.activity

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.bumptech.glide.Glide
import com.google.gson.reflect.TypeToken
import com.pelnodor.franchise.R
import com.pelnodor.franchise.adapter.OrderDetailAdapter
import com.pelnodor.franchise.base.SuperBaseActivity
import com.pelnodor.franchise.bean.FinanceMessage
import com.pelnodor.franchise.bean.OrderDetail
import com.pelnodor.franchise.bean.Result
import com.pelnodor.franchise.utils.ClipboardUtils
import com.pelnodor.franchise.utils.CommonUtil
import com.pelnodor.franchise.utils.DensityUtil
import com.pelnodor.franchise.utils.JsonParser
import com.pelnodor.franchise.utils.LogUtils
import com.pelnodor.franchise.utils.OkHttpUtils
import com.pelnodor.franchise.utils.StatusBarUtils
import com.pelnodor.franchise.view.ErrorView
import com.pelnodor.franchise.view.LoadingView
import com.pelnodor.franchise.view.RecyclerViewNoBugLinearLayoutManager

import java.lang.ref.WeakReference

import org.greenrobot.eventbus.EventBus

/**
 * 订单详情
 */
class OrderDetailActivity : SuperBaseActivity() {
    private var mOkHttpUtils: OkHttpUtils? = null
    private val TAG = "OrderDetailActivity"
    /**
     * Created in onCreate on the main thread, so its messages and the countdown Runnable run on
     * the main looper.
     */
    private var mHandler: MyHandler? = null
    private var mAdapter: OrderDetailAdapter? = null
    /**
     * Order id taken from the "order_id" extra; it is sent in every request and passed on to the
     * pay, comment and invoice screens.
     */
    private var mId: String? = null

    private var mOrderStateTv: TextView? = null
    private var mImgOrderState: ImageView? = null
    private var mNameTv: TextView? = null
    private var mMobileTv: TextView? = null
    private var mAddressTv: TextView? = null
    private var mOrderNoTv: TextView? = null
    private var mCopyTv: TextView? = null
    private var mTvDanhaoCopy: TextView? = null
    private var mCreateTimeTv: TextView? = null
    private var mPayAmountTv: TextView? = null
    private var mGoodPriceTv: TextView? = null
    private var mOrderPriceTv: TextView? = null
    /**
     * The coupon, cash coupon, integral, insurance, gift, added-integral and countdown container
     * views are shown or hidden as whole rows by loadSuccess.
     */
    private var mCouponView: View? = null
    private var mViewCashCoupon: View? = null
    private var mIntegralView: View? = null
    private var mCouponTv: TextView? = null
    private var mTvCashCoupon: TextView? = null
    private var mIntegralTv: TextView? = null
    private var mTvYunfei: TextView? = null
    private var mTvWuliu: TextView? = null
    private var mTvWuliuDanhao: TextView? = null
    private var mViewSurance: View? = null
    private var mTvSurance: TextView? = null
    private var mViewGive: View? = null
    private var mLlGive: LinearLayout? = null
    private var mViewAddIntegral: View? = null
    private var mTvAddIntegral: TextView? = null
    private var mViewCountDown: View? = null
    private var mTvCountDown: TextView? = null
    /**
     * Both logistics rows are hidden when the order has no invoice_no.
     */
    private var mLayoutWuLiu: LinearLayout? = null
    private var mLayoutDanhao: LinearLayout? = null

    private var mRemainTimeTv: TextView? = null
    private var mDialog: Dialog? = null
    /**
     * Request codes that onActivityResult uses to tell the pay screen's result from the
     * after-sales service screen's result.
     */
    private final val PAY_REQUEST_CODE = 100
    private final val SERVICE_REQUEST_CODE = 101
    /**
     * Backing list handed to OrderDetailAdapter. It is refilled in place from the response, so the
     * adapter keeps seeing the same list object.
     */
    private var mDatas = ArrayList<OrderDetail.GoodItem>()

    /**
     * Last parsed order. The network callback writes it and loadSuccess reads it.
     */
    private var mInfo: OrderDetail? = null

    /**
     * Seconds left on the order countdown. It is set from count_down_time and decremented once per
     * tick by mRunnable.
     */
    private var mCountDown: Int = 0

    /**
     * The order of calls matters here: initView creates the header and footer views and the
     * adapter, initEvent attaches listeners to them, and loadData fills them in.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        StatusBarUtils.setStatusBarTextColor(this, false)
        setContentView(R.layout.activity_order_detail)
        // Sizes the status-bar spacer view. It is done right after setContentView, so the view
        // exists.
        calculateViewHeight(findViewById(R.id.mStatusView))

        mHandler = MyHandler(this)
        mOkHttpUtils = OkHttpUtils()

        mId = intent.getStringExtra("order_id")
        initView()
        initEvent()
        loadData()
    }

    /**
     * A successful payment reloads the order and also reports RESULT_OK to whoever opened this
     * screen. A successful service request only reloads the order.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == PAY_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            loadData()
            setResult(Activity.RESULT_OK)
        } else if(requestCode == SERVICE_REQUEST_CODE && resultCode == Activity.RESULT_OK){
            loadData()
        }
    }

    /**
     * Removes any pending countdown tick so the Runnable does not keep rescheduling itself after
     * the activity is gone.
     */
    override fun onDestroy() {
        mHandler?.removeCallbacks(mRunnable)
        super.onDestroy()
    }

    /**
     * One countdown tick: it decrements first, then redraws. It reschedules itself while
     * mCountDown stays at or above zero. Starting from 2, the text shows 01秒, then an empty string
     * at 0, and the chain stops after one more tick at -1.
     */
    var mRunnable: Runnable = object : Runnable {
        override fun run() {
            mCountDown--
            mTvCountDown?.text = formatTime()
            if(mCountDown >= 0) {
                mHandler?.postDelayed(this, 1000)
            }
        }
    }

    /**
     * Holds the activity only through a WeakReference, so messages still queued do not keep a
     * finished activity reachable. Messages are dropped once the reference is cleared.
     */
    private class MyHandler(activity: OrderDetailActivity) : Handler() {
        internal var mActivity: WeakReference<OrderDetailActivity>? = null

        init {
            mActivity = WeakReference(activity)
        }

        /**
         * Message codes: 1 load succeeded, 2 load failed (obj is the error text or null), 3 cancel
         * succeeded, 4 receipt confirmed, 5 show obj as a toast. Any other code is ignored.
         */
        override fun handleMessage(msg: Message) {
            if (mActivity != null && mActivity!!.get() != null) {
                when (msg.what) {
                    1 -> mActivity?.get()?.loadSuccess()
                    // A null or non-String obj becomes "", so loadFail falls into its
                    // generic-error branch.
                    2 -> mActivity?.get()?.loadFail(msg.obj as? String ?: "")
                    3 -> mActivity?.get()?.cancelSuccess()
                    4 -> mActivity?.get()?.confirmSuccess()
                    5 -> mActivity?.get()?.showError(msg.obj as String)
                    else -> {
                    }
                }
            }
        }
    }

    private fun showError(errorStr: String) {
        showToast(errorStr)
    }

    /**
     * After a cancel, the order is reloaded and RESULT_OK is set for the caller. Users whose login
     * type is 4 also get a FinanceMessage posted on the default EventBus.
     */
    private fun cancelSuccess() {
        showToast("订单取消成功")
        loadData()
        setResult(Activity.RESULT_OK)
        if(mApplication != null && mApplication!!.loginInfo.type == 4){
            EventBus.getDefault().post(FinanceMessage())
        }
    }

    private fun confirmSuccess() {
        showToast("确认收货成功")
        loadData()
        setResult(Activity.RESULT_OK)
    }

    /**
     * Runs on the main thread after a successful parse. It hides the loading view and refreshes
     * the goods list, then fills the header and footer from mInfo. Nothing past the list refresh
     * happens if mInfo is null.
     */
    private fun loadSuccess() {
        findViewById<LoadingView>(R.id.mLoadingView).stopAnim()
        findViewById<LoadingView>(R.id.mLoadingView).visibility = View.GONE
        mAdapter?.notifyDataSetChanged()
        mInfo?.let { info ->
            if (info.give.isNullOrEmpty()) {
                mViewGive?.visibility = View.GONE
            } else {
                mViewGive?.visibility = View.VISIBLE
                // Clears earlier gift rows first, so a reload does not add the gifts twice.
                mLlGive?.removeAllViews()
                info.give?.forEachIndexed { index, give ->
                    var goodView = layoutInflater.inflate(R.layout.view_order_give_good, null)
                    val img = goodView.findViewById<ImageView>(R.id.img_give_good)
                    val tvGoodName = goodView.findViewById<TextView>(R.id.tv_give_good)
                    val tvGoodInfo = goodView.findViewById<TextView>(R.id.tv_give_good_spec)
                    val tvMark = goodView.findViewById<TextView>(R.id.tv_give_desc)
                    Glide.with(this).load(give.cover).into(img)
                    tvGoodName.text = give.good_name
                    tvGoodInfo.text = "数量:${give.good_number}   规格:${give.good_spec_name}"
                    tvMark.text = give.remark
                    val params = LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                    )
                    params.topMargin = DensityUtil.dip2px(this, 10f)
                    mLlGive?.addView(goodView, params)
                }

            }
            mOrderStateTv?.text = info.order_status_name
            Glide.with(this).load(info.order_status_image).into(mImgOrderState)
            // Every action button is hidden first, so the status branches below only need to turn
            // on the ones that apply.
            findViewById<TextView>(R.id.mPayView).visibility = View.GONE
            findViewById<TextView>(R.id.mCancelView).visibility = View.GONE
            findViewById<TextView>(R.id.mConfirmView).visibility = View.GONE
            findViewById<TextView>(R.id.mLogisticsView).visibility = View.GONE
            findViewById<TextView>(R.id.mCommentView).visibility = View.GONE
            findViewById<TextView>(R.id.mFapiaoView).visibility = View.GONE

            // Status "0" shows pay and cancel. "2" shows confirm receipt and logistics. "3" shows
            // logistics and a comment button whose label depends on evaluation_state. "1", "4" and
            // any other value show no action button.
            if (info.order_status == "0") {
                findViewById<TextView>(R.id.mPayView).visibility = View.VISIBLE
                findViewById<TextView>(R.id.mCancelView).visibility = View.VISIBLE
            } else if (info.order_status == "1") {

            } else if (info.order_status == "2") {
                findViewById<TextView>(R.id.mConfirmView).visibility = View.VISIBLE
                findViewById<TextView>(R.id.mLogisticsView).visibility = View.VISIBLE
            } else if (info.order_status == "3") {
                findViewById<TextView>(R.id.mLogisticsView).visibility = View.VISIBLE
                findViewById<TextView>(R.id.mCommentView).visibility = View.VISIBLE
                if (info.evaluation_state == "0") {
                    findViewById<TextView>(R.id.mCommentView).text = "评价商品"
                } else {
                    findViewById<TextView>(R.id.mCommentView).text = "查看评论"
                }
            } else if (info.order_status == "4") {

            }
            // The invoice button is added for any status except "4", and only when invoice_info is
            // true.
            if (info.order_status != "4" && info.invoice_info) {
                findViewById<TextView>(R.id.mFapiaoView).visibility = View.VISIBLE
            }
            mNameTv?.text = info.consignee
            mMobileTv?.text = info.tel
            mAddressTv?.text = "地址：" + info.area + info.address
            mOrderNoTv?.text = info.order_sn
            mCreateTimeTv?.text = info.add_time
            mGoodPriceTv?.text = "¥" + info.order_amount_before
            mOrderPriceTv?.text = "¥" + info.pay_fee
            // A zero amount hides the row. An empty string, "0" or "0.00" counts as zero. For
            // example, a coupon_money of "5.00" shows the row as "-¥5.00". The cash coupon,
            // integral and insurance rows below follow the same rule.
            if (TextUtils.isEmpty(info.coupon_money) || info.coupon_money == "0" || info.coupon_money == "0.00") {
                mCouponView?.visibility = View.GONE
            } else {
                mCouponView?.visibility = View.VISIBLE
                mCouponTv?.text = "-¥" + info.coupon_money
            }

            if (TextUtils.isEmpty(info.cash_money) || info.cash_money == "0" || info.cash_money == "0.00") {
                mViewCashCoupon?.visibility = View.GONE
            } else {
                mViewCashCoupon?.visibility = View.VISIBLE
                mTvCashCoupon?.text = "-¥" + info.cash_money
            }

            if (TextUtils.isEmpty(info.integral) || info.integral == "0" || info.integral == "0.00") {
                mIntegralView?.visibility = View.GONE
            } else {
                mIntegralView?.visibility = View.VISIBLE
                mIntegralTv?.text = "-" + info.integral
            }
            mTvYunfei?.text = info.shipping_fee
            // An empty shipping_remark leaves the logistics text as it already was.
            if (!TextUtils.isEmpty(info.shipping_remark)) {
                mTvWuliu?.text = info.shipping_remark
            }
            // A tracking number shows the number and its copy button. Without one, both logistics
            // rows are hidden.
            if (!TextUtils.isEmpty(info.invoice_no)) {
                mTvWuliuDanhao?.text = info.invoice_no
                mTvDanhaoCopy?.visibility = View.VISIBLE
            } else {
                mLayoutWuLiu?.visibility = View.GONE
                mLayoutDanhao?.visibility = View.GONE
            }

            if (TextUtils.isEmpty(info.insurance_fee) || info.insurance_fee == "0" || info.insurance_fee == "0.00") {
                mViewSurance?.visibility = View.GONE
            } else {
                mViewSurance?.visibility = View.VISIBLE
                mTvSurance?.text = "¥" + info.insurance_fee
            }

            // A count_down_flag of 1 starts the countdown from count_down_time seconds. Pending
            // ticks are removed before a new one is posted, so repeated loads never run two tick
            // chains at once.
            if(info.count_down_flag == 1){
                mViewCountDown?.visibility = View.VISIBLE
                mCountDown = info.count_down_time
                mTvCountDown?.text = formatTime()
                mHandler?.removeCallbacks(mRunnable)
                mHandler?.postDelayed(mRunnable, 1000)
            } else {
                mViewCountDown?.visibility = View.GONE
            }

            // consumption_integral is parsed as an integer. A positive value shows the
            // added-integral row as, for example, "+20"; zero hides the row.
            if(info.consumption_integral.toInt() > 0){
                mViewAddIntegral?.visibility = View.VISIBLE
                mTvAddIntegral?.text = "+" + info.consumption_integral
            } else {
                mViewAddIntegral?.visibility = View.GONE
            }

        }
    }

    /**
     * Formats mCountDown as zero-padded hours, minutes and seconds, and leaves out the hour part
     * when it is zero. For example, 3725 gives hour 1, remainder 125, minute 2, second 5, so
     * "01时02分05秒"; 59 gives "00分59秒". A value of zero or less gives an empty string.
     */
    private fun formatTime(): String {
        var str = ""
        if(mCountDown <= 0){
            return str
        }
        var hour = mCountDown / 3600
        var temp = mCountDown % 3600
        var minute = temp / 60
        var second = temp % 60
        if(hour > 0){
            str += "" + (if(hour < 10) "0" else "") + hour + "时"
        }
        str += (if(minute < 10) "0" else "") + minute + "分"
        str += (if(second < 10) "0" else "") + second + "秒"
        return str
    }

    /**
     * Hides the loading view and shows the error view. An error text beginning with
     * java.net.UnknownHostException gets the no-network message and icon; any other text,
     * including "", gets the generic error message and icon.
     */
    fun loadFail(errorStr: String) {
        findViewById<LoadingView>(R.id.mLoadingView).stopAnim()
        findViewById<LoadingView>(R.id.mLoadingView).visibility = View.GONE
        if (errorStr.startsWith("java.net.UnknownHostException")) {
            findViewById<ErrorView>(R.id.mErrorView).setErrorText(resources.getString(R.string.load_error_unknown_host))
            findViewById<ErrorView>(R.id.mErrorView).setErrorImg(R.drawable.icon_nonet)
        } else {
            findViewById<ErrorView>(R.id.mErrorView).setErrorText(resources.getString(R.string.unknown_error))
            findViewById<ErrorView>(R.id.mErrorView).setErrorImg(R.drawable.icon_outime)
        }
        findViewById<ErrorView>(R.id.mErrorView).visibility = View.VISIBLE
        mAdapter?.notifyDataSetChanged()
    }

    /**
     * The header and footer are inflated without a parent and handed to the adapter. Every field
     * that loadSuccess fills is looked up inside these two views rather than in the activity
     * layout.
     */
    private fun initView() {
        var headerView = layoutInflater.inflate(R.layout.head_order_detail, null)
        mOrderStateTv = headerView.findViewById(R.id.order_state)
        mImgOrderState = headerView.findViewById(R.id.img_status)
        mNameTv = headerView.findViewById(R.id.name)
        mMobileTv = headerView.findViewById(R.id.mobile)
        mAddressTv = headerView.findViewById(R.id.address)
        mViewCountDown = headerView.findViewById(R.id.view_countdown)
        mTvCountDown = headerView.findViewById(R.id.tv_countdown)

        var footView = layoutInflater.inflate(R.layout.foot_order_detail, null)
        mViewGive = footView.findViewById(R.id.view_give)
        mLlGive = footView.findViewById(R.id.ll_give)
        mViewAddIntegral = footView.findViewById(R.id.view_add_integral)
        mTvAddIntegral = footView.findViewById(R.id.tv_add_integral)
        mOrderNoTv = footView.findViewById(R.id.order_no)
        mCopyTv = footView.findViewById(R.id.copy)
        mCreateTimeTv = footView.findViewById(R.id.order_date)
        mGoodPriceTv = footView.findViewById(R.id.good_price)
        mOrderPriceTv = footView.findViewById(R.id.order_price)
        mCouponView = footView.findViewById(R.id.coupon_view)
        mCouponTv = footView.findViewById(R.id.coupon_tv)
        mViewCashCoupon = footView.findViewById(R.id.cash_coupon_view)
        mTvCashCoupon = footView.findViewById(R.id.cash_coupon_tv)
        mIntegralView = footView.findViewById(R.id.integral_view)
        mIntegralTv = footView.findViewById(R.id.integral_tv)
        mTvYunfei = footView.findViewById(R.id.yunfei_tv)
        mTvWuliu = footView.findViewById(R.id.tv_wuliu)
        mTvWuliuDanhao = footView.findViewById(R.id.tv_danhao)
        mTvDanhaoCopy = footView.findViewById(R.id.tv_danhao_copy)
        mLayoutWuLiu = footView.findViewById(R.id.mLayoutWuLiu)
        mLayoutDanhao = footView.findViewById(R.id.mLayoutDanhao)

        mViewSurance = footView.findViewById(R.id.surance_view)
        mTvSurance = footView.findViewById(R.id.insurance_tv)

        // RecyclerViewNoBugLinearLayoutManager is used as the list's layout manager.
        findViewById<RecyclerView>(R.id.mRecyclerView).layoutManager = RecyclerViewNoBugLinearLayoutManager(this)
        mAdapter = OrderDetailAdapter(mDatas, this)
        mAdapter?.setHeadView(headerView)
        mAdapter?.setFooterView(footView)
        findViewById<RecyclerView>(R.id.mRecyclerView).adapter = mAdapter
    }

    /**
     * Must run after initView: the copy views and mAdapter it uses are null before that, and the
     * safe calls would then skip attaching the listeners.
     */
    private fun initEvent() {
        mCopyTv?.setOnClickListener {
            // Copies from mInfo at click time, so the copy holds the order number from the latest
            // successful load.
            ClipboardUtils.setClipboard(this, mInfo?.order_sn)
            showToast("复制成功")
        }
        mTvDanhaoCopy?.setOnClickListener {
            ClipboardUtils.setClipboard(this, mInfo?.invoice_no)
            showToast("复制成功")
        }
        // The pay screen is opened for a result, so a completed payment triggers a reload in
        // onActivityResult.
        findViewById<TextView>(R.id.mPayView).setOnClickListener {
            var intent = Intent(this, PayOrderActivity::class.java)
            intent.putExtra("order_id", mId)
            startActivityForResult(intent, PAY_REQUEST_CODE)
        }
        findViewById<TextView>(R.id.mCancelView).setOnClickListener {
            showCancelDialog()
        }
        findViewById<TextView>(R.id.mConfirmView).setOnClickListener {
            showConfirmDialog()
        }
        // Opens the express-tracking web page in a full web view. The order id is passed as the
        // page's query value.
        findViewById<TextView>(R.id.mLogisticsView).setOnClickListener {
            LogUtils.d(TAG, "id:" + mId)
            CommonUtil.navigateToFullWebView(
                this, "https://shop.example/web/order/express.html?no=" + mId, true
            )
        }
        findViewById<TextView>(R.id.mCommentView).setOnClickListener {
            var intent = Intent(this, OrderCommentActivity::class.java)
            intent.putExtra("order_id", mId)
            startActivity(intent)
        }
        findViewById<TextView>(R.id.mFapiaoView).setOnClickListener {
            var intent = Intent(this, InvoiceDetailActivity::class.java)
            intent.putExtra("order_id", mId)
            startActivity(intent)
        }

        // Opens the service request screen for one goods row. The given position is used directly
        // as an index into mDatas, and the goods row's id is passed as "order_good_id".
        mAdapter?.setServiceListener(object : OrderDetailAdapter.ServiceListener{
            override fun onServiceClick(position: Int) {
                var good = mDatas[position]
                var intent = Intent(this@OrderDetailActivity, RequestServiceActivity::class.java)
                intent.putExtra("order_good_id", good.id)
                startActivityForResult(intent, SERVICE_REQUEST_CODE)
            }
        })
    }

    /**
     * Shows the loading view, then posts params_2 to the order-detail endpoint. Both callbacks
     * hand their result to mHandler, so views are only changed in loadSuccess or loadFail.
     */
    private fun loadData() {
        findViewById<LoadingView>(R.id.mLoadingView).visibility = View.VISIBLE
        findViewById<LoadingView>(R.id.mLoadingView).startAnim()
        mOkHttpUtils?.OkHttpPost(params_2, "https://shop.example/index.php/Api/franchise_order/order_detail_new", object :
            OkHttpUtils.ResponseCallback {
            override fun onFail(errorStr: String?) {
                LogUtils.d(TAG, errorStr)
                var msg = mHandler?.obtainMessage()
                msg?.what = 2
                msg?.obj = errorStr
                mHandler?.sendMessage(msg)
            }

            override fun onResponse(responseStr: String?) {
                LogUtils.d(TAG, "responseStr:" + responseStr)
                // Parses the whole body as one Result<OrderDetail>. Success needs a parsed result,
                // errorCode 0 and non-null data; anything else sends message 2 without an error
                // text.
                var mList = JsonParser.jsonToList<Result<OrderDetail>>(
                    responseStr,
                    object : TypeToken<Result<OrderDetail>>() {}.type
                )
                if (mList != null && mList.errorCode == 0 && mList.data != null) {
                    mInfo = mList.data
                    // The goods list is replaced only when item is non-null; otherwise mDatas
                    // keeps the goods from the previous load.
                    if (mInfo?.item != null) {
                        mDatas.clear()
                        mDatas.addAll(mInfo?.item!!)
                    }
                    mHandler?.sendEmptyMessage(1)
                } else {
                    mHandler?.sendEmptyMessage(2)
                }
            }
        })
    }



    /**
     * Builds a new map on each read. user_id falls back to "" without login info, and order_id
     * falls back to "" when no id was passed in.
     */
    val params_2: MutableMap<String, String>
        get() {
            val map = HashMap<String, String>()
            var userId = mApplication?.loginInfo?.id ?: ""
            map.put("user_id", userId)
            map.put("order_id", mId ?: "")
            return map
        }

    /**
     * The dialog is kept in mDialog so its buttons can dismiss it. Confirming cancels only when an
     * order id exists.
     */
    private fun showCancelDialog() {
        mDialog = AlertDialog.Builder(this)
            .setMessage("确认取消订单？")
            .setPositiveButton("确认", object : DialogInterface.OnClickListener {
                override fun onClick(p0: DialogInterface?, p1: Int) {
                    mDialog?.dismiss()
                    mId?.let { id ->
                        cancelOrder(id)
                    }
                }
            })
            .setNegativeButton("取消", object : DialogInterface.OnClickListener {
                override fun onClick(p0: DialogInterface?, p1: Int) {
                    mDialog?.dismiss()
                }
            })
            .create()
        mDialog?.show()
    }

    /**
     * Same dialog flow as showCancelDialog, but confirming calls confirmOrder.
     */
    private fun showConfirmDialog() {
        mDialog = AlertDialog.Builder(this)
            .setMessage("确认收货？")
            .setPositiveButton("确认", object : DialogInterface.OnClickListener {
                override fun onClick(p0: DialogInterface?, p1: Int) {
                    mDialog?.dismiss()
                    mId?.let { id ->
                        confirmOrder(id)
                    }
                }
            })
            .setNegativeButton("取消", object : DialogInterface.OnClickListener {
                override fun onClick(p0: DialogInterface?, p1: Int) {
                    mDialog?.dismiss()
                }
            })
            .create()
        mDialog?.show()
    }

    /**
     * Posts the cancel request to the status endpoint. errorCode 0 sends message 3. errorCode 1
     * toasts the server's errorMessage. A failed request, unparsable body or other code toasts the
     * generic error.
     */
    private fun cancelOrder(id: String) {
        mOkHttpUtils?.OkHttpPost(getCancelParams(id), "https://shop.example/index.php/Api/FranchiseOrder/upd_order_status", object :
            OkHttpUtils.ResponseCallback {
            override fun onFail(errorStr: String?) {
                LogUtils.d(TAG, "cancel:" + errorStr)
                var msg = mHandler?.obtainMessage()
                msg?.what = 5
                msg?.obj = resources.getString(R.string.unknown_error)
                mHandler?.sendMessage(msg)
            }

            override fun onResponse(responseStr: String?) {
                LogUtils.d(TAG, "cancel:" + responseStr)
                var mBean = JsonParser.jsonToList<Result<List<String>>>(
                    responseStr,
                    object : TypeToken<Result<List<String>>>() {}.type
                )
                if (mBean != null && mBean.errorCode == 0) {
                    mHandler?.sendEmptyMessage(3)
                } else if (mBean != null && mBean.errorCode == 1) {
                    var msg = mHandler?.obtainMessage()
                    msg?.what = 5
                    msg?.obj = mBean.errorMessage
                    mHandler?.sendMessage(msg)
                } else {
                    var msg = mHandler?.obtainMessage()
                    msg?.what = 5
                    msg?.obj = resources.getString(R.string.unknown_error)
                    mHandler?.sendMessage(msg)
                }
            }
        })
    }

    /**
     * type "1" selects cancel on the shared status endpoint; getConfirmParams sends "0" for
     * confirming receipt.
     */
    fun getCancelParams(id: String): MutableMap<String, String> {
        val map = HashMap<String, String>()
        var userId = mApplication?.loginInfo?.id ?: ""
        map.put("user_id", userId)
        map.put("order_id", id)
        map.put("type", "1")
        return map
    }

    /**
     * Same flow as cancelOrder with getConfirmParams, and success sends message 4.
     */
    private fun confirmOrder(id: String) {
        mOkHttpUtils?.OkHttpPost(getConfirmParams(id), "https://shop.example/index.php/Api/FranchiseOrder/upd_order_status", object :
            OkHttpUtils.ResponseCallback {
            override fun onFail(errorStr: String?) {
                LogUtils.d(TAG, "confirm:" + errorStr)
                var msg = mHandler?.obtainMessage()
                msg?.what = 5
                msg?.obj = resources.getString(R.string.unknown_error)
                mHandler?.sendMessage(msg)
            }

            override fun onResponse(responseStr: String?) {
                LogUtils.d(TAG, "confirm:" + responseStr)
                var mBean = JsonParser.jsonToList<Result<List<String>>>(
                    responseStr,
                    object : TypeToken<Result<List<String>>>() {}.type
                )
                if (mBean != null && mBean.errorCode == 0) {
                    mHandler?.sendEmptyMessage(4)
                } else if (mBean != null && mBean.errorCode == 1) {
                    var msg = mHandler?.obtainMessage()
                    msg?.what = 5
                    msg?.obj = mBean.errorMessage
                    mHandler?.sendMessage(msg)
                } else {
                    var msg = mHandler?.obtainMessage()
                    msg?.what = 5
                    msg?.obj = resources.getString(R.string.unknown_error)
                    mHandler?.sendMessage(msg)
                }
            }
        })
    }

    /**
     * Same keys as getCancelParams but with type "0", which makes the shared status endpoint
     * confirm receipt instead of cancelling.
     */
    fun getConfirmParams(id: String): MutableMap<String, String> {
        val map = HashMap<String, String>()
        var userId = mApplication?.loginInfo?.id ?: ""
        map.put("user_id", userId)
        map.put("order_id", id)
        map.put("type", "0")
        return map
    }
}
