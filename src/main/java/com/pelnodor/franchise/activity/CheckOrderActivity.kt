/*
 * Shows the order confirmation screen for the goods in the good_ids extra and places the order.
 * Each user change (address, goods coupon, express coupon, cash coupon counts, shipping speed or
 * insurance) updates fields and calls loadData. loadData posts getParams_2 to mUrl and fills mInfo
 * and the coupon lists from the reply. MyHandler then runs loadSuccess, loadFail or
 * showErrorDialog on the main thread. isFirstLoad separates the first request, which sends -1 for
 * every coupon kind, from later ones, which send the user's choices. Placing an order posts
 * getOrderParams under the mIsCreatingOrder guard; on success it opens the payment or order list
 * screen and finishes.
 */
package com.pelnodor.franchise.activity

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.hjq.toast.ToastUtils
import com.pelnodor.franchise.R
import com.pelnodor.franchise.adapter.CashCouponSelectAdapter
import com.pelnodor.franchise.adapter.CheckOrderAdapter
import com.pelnodor.franchise.adapter.CouponSelectAdapter
import com.pelnodor.franchise.base.SuperBaseActivity
import com.pelnodor.franchise.bean.AddressItem
import com.pelnodor.franchise.bean.CartItem
import com.pelnodor.franchise.bean.CartMessage
import com.pelnodor.franchise.bean.CheckOrder
import com.pelnodor.franchise.bean.CouponItem
import com.pelnodor.franchise.bean.FinanceMessage
import com.pelnodor.franchise.bean.OrderItem
import com.pelnodor.franchise.bean.Result
import com.pelnodor.franchise.bean.SuranceInfo
import com.pelnodor.franchise.bean.YangPay
import com.pelnodor.franchise.utils.DensityUtil
import com.pelnodor.franchise.utils.JsonParser
import com.pelnodor.franchise.utils.LogUtils
import com.pelnodor.franchise.utils.NumberUtil
import com.pelnodor.franchise.utils.OkHttpUtils
import com.pelnodor.franchise.utils.StatusBarUtils
import com.pelnodor.franchise.view.BottomDialog
import com.pelnodor.franchise.view.ErrorView
import com.pelnodor.franchise.view.LoadingView
import com.pelnodor.franchise.view.RecyclerViewNoBugLinearLayoutManager
import java.lang.ref.WeakReference
import java.text.DecimalFormat
import org.greenrobot.eventbus.EventBus
import org.json.JSONObject

class CheckOrderActivity : SuperBaseActivity() {
    private val TAG = "CheckOrderActivity"
    /**
     * Goods rows shown by mAdapter. loadData clears and refills this same list in place, because
     * the adapter was built on this instance and would not see a replaced list.
     */
    private var mDatas = ArrayList<CartItem>()
    /**
     * Goods coupons, copied only from the first reply that has any. mCouponIndex is the chosen
     * position, or -1 for none.
     */
    private var mCouponDatas = ArrayList<CouponItem>()
    private var mCouponIndex = -1
    /**
     * Express coupons, filled the same way as mCouponDatas. mExpressCouponIndex is the chosen
     * position or -1, and refreshFeeUi and both request builders read it.
     */
    private var mExpressCoupontDatas = ArrayList<CouponItem>()
    private var mExpressCouponIndex = -1
    /**
     * Cash coupons, also filled only on the first load. Each item's select_number holds the count
     * to use; the confirm check and both request builders read the count from these items.
     */
    private var mCashCouponDatas = ArrayList<CouponItem>()
    /**
     * Snapshot of each cash coupon's select_number by position. saveCashCounts takes it after the
     * first load and after each valid confirm, and restoreCashCounts writes it back.
     */
    private var mCashCouponConfirmed = ArrayList<String?>()
    private var mAdapter: CheckOrderAdapter? = null
    private var mHandler: MyHandler? = null
    private var mOkHttpUtils: OkHttpUtils? = null
    private var mUrl: String? = null
    private var mGoodIds: String? = null
    private var mInfo: CheckOrder? = null
    /**
     * Stays true until loadSuccess handles a reply with data. While true, getParams_2 sends -1 for
     * all three coupon kinds and the reply's coupon lists replace the local ones.
     */
    private var isFirstLoad = true
    /**
     * Sent as invoice_type and invoice_title by getOrderParams. An mFaPiaoType2 of 0 sends
     * mPersonName as invoice_name; any other value sends mCompanyName and mNo.
     */
    var mFaPiaoType1 = 1
    var mFaPiaoType2 = 0

    //个人发票
    var mPersonName = ""

    //企业发票
    var mCompanyName = ""

    //税号or信用代码
    var mNo = ""

    private var mNameTv: TextView? = null
    private var mMobileTv: TextView? = null
    private var mAddressTv: TextView? = null
    /**
     * Sent with later loads and with the order. onActivityResult or the reply's user_address sets
     * it. createOrder will not run while it is null or empty.
     */
    private var mAddressId: String? = null
    private var mAddressView: View? = null
    private var mAddView: View? = null
    private var mViewGive: View? = null
    private var mCouponView: View? = null
    private var mCouponTv: TextView? = null
    private var mCouponAmountTv: TextView? = null
    private var mGoodPriceTv: TextView? = null
    private var mTotalIntegral: TextView? = null
    private var mLayoutJifen: View? = null
    private var mTvShengyu: LinearLayout? = null
    private var mLlGive: LinearLayout? = null
    private var mRemarkEtv: EditText? = null
    private var mTvSurJifen: TextView? = null
    private var mViewCashCouponSelect: View? = null
    private var mTvCashCouponSelect: TextView? = null
    private var mViewExpressCouponSelect: View? = null
    private var mTvExpressCouponSelect: TextView? = null
    private var mViewFee: View? = null
    private var mViewExpressFree: View? = null
    private var mViewNeedExpress: View? = null
    private var mViewFeeType1: View? = null
    private var mViewFeeType2: View? = null
    private var mImgFeeType1: ImageView? = null
    private var mImgFeeType2: ImageView? = null
    private var mTvFeeType1: TextView? = null
    private var mTvFeeType2: TextView? = null
    private var mTvFeeRemark: TextView? = null
    private var mImgFeeRemark: ImageView? = null

    //发票
    private var mViewFapiao: View? = null
    internal var mTvFapiao: TextView? = null
    private var mSwitchBaojia: Switch? = null
    private var mViewSurance: View? = null
    private var mTvSuranceAmount: TextView? = null
    private var mTvSuranceDesc: TextView? = null

    //快递费类型  0: 普通快递费  1:快速快递费
    private var mFeeAmount = 0.0
    /**
     * Price of the second shipping option. Both fees are copied from every reply that has data and
     * are printed by refreshFeeType.
     */
    private var mFeeAmountQuick = 0.0
    /**
     * Besides the label colours, this decides whether express_quickly and ship_quick are sent, but
     * only while the fee choice is offered (no free express, no express coupon).
     */
    private var mFeeType = 0
    private var mIsRemarkShow = false
    /**
     * Mirrors mSwitchBaojia and is sent as insurance 1 or 0 on every later load and on the order.
     */
    private var mIsSurance = false
    private var mSuranceInfo:SuranceInfo? = null
    //是否是积分商品
    private var mIsIntegralGood = false
    //是否点击了发票
    var mIsFapiaoSelect = false
    /**
     * Both are set from the create_order reply. createOrderSuccess uses pay_fee to pick the next
     * screen and passes mOrderId to the payment screen.
     */
    private var mOrderId: String? = null
    private var mOrderInfo: OrderItem? = null
    //防止重复点击
    private var mIsCreatingOrder = false
    private var mFormat:DecimalFormat? = null

    /**
     * What codes that network callbacks send to mHandler. MyHandler maps each code to one activity
     * method.
     */
    companion object {
        private const val LOAD_SUCCESS = 1
        private const val LOAD_FAIL = 2
        private const val CREATE_ORDER_SUCCESS = 3
        private const val UNKNOWN_ERROR = 4
        private const val LOAD_SURANCE_SUCCESS = 5
        private const val ERROR_DIALOG = 7
    }

    /**
     * Order matters here. initView caches the header and footer views in fields. initEvent then
     * attaches listeners through safe calls, which would skip any view still null. Only after that
     * does loadData send the first request.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_check_order)
        calculateViewHeight(findViewById(R.id.mStatusView))
        // Created in onCreate, on the main thread, so messages sent from the network callbacks are
        // handled on the main thread.
        mHandler = MyHandler(this)
        mOkHttpUtils = OkHttpUtils()
        mGoodIds = intent.getStringExtra("good_ids")
        mIsIntegralGood = intent.getBooleanExtra("is_integral_good", false)
        // Formats the goods total with two decimals, so 12.5 becomes 12.50.
        mFormat = DecimalFormat("0.00")
        mUrl = "https://mall.franchise.example/index.php/Api/franchise_good/good_balance_20220104"
        initView()
        initEvent()
        loadData()
    }

    /**
     * Any RESULT_OK return reloads the balance; requestCode is not checked. With no data or no
     * address extra, only the reload happens. With an address, the header is filled at once and
     * mAddressId is sent with the reload.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == RESULT_OK){
            if(data==null) {
                LogUtils.d(TAG, "delete")
                loadData()
                return
            }
            val item: AddressItem? = data.getParcelableExtra("address")
            if (item == null) {
                LogUtils.d(TAG, "delete222")
                loadData()
                return
            }
            val name = item.consignee
            mNameTv?.text = name
            var mobile = item.tel
            // An 11-character tel keeps its first three and last four characters, so 12345678901
            // is shown as 123****8901. Other lengths are shown unchanged.
            if (mobile.length == 11) {
                mobile=mobile.substring(0,3)+"****"+mobile.substring(7,11)
            }
            mMobileTv?.text = mobile
            mAddressTv?.text= item.area+item.address
            mAddressId = item.id
            mAddView?.visibility = View.GONE
            loadData()
        }
    }

    override fun onStop() {
        super.onStop()
        findViewById<LoadingView>(R.id.act_loading_view).recyclerAnim()
    }

    /**
     * Builds the list with a header for the address and a footer for coupons, fees, invoice,
     * insurance and totals. Their child views are cached in fields, and later UI updates go
     * through those fields. The adapter gets a third argument of true only for integral goods.
     */
    private fun initView() {
        val statusHeight = StatusBarUtils.getStatusBarHeight(this)
        val params = findViewById<View>(R.id.mStatusView).layoutParams as LinearLayout.LayoutParams
        // Makes the status bar placeholder as tall as the system status bar.
        params.height = statusHeight
        findViewById<RecyclerView>(R.id.recycler_view).layoutManager = RecyclerViewNoBugLinearLayoutManager(this)
        mAdapter = if (mIsIntegralGood){
            CheckOrderAdapter(mDatas,this,true)
        }else{
            CheckOrderAdapter(mDatas,this)
        }
        val headView = layoutInflater.inflate(R.layout.head_check_order, null)
        mNameTv = headView.findViewById(R.id.name)
        mMobileTv = headView.findViewById(R.id.mobile)
        mAddressTv = headView.findViewById(R.id.address)
        mAddressView = headView.findViewById(R.id.act_address_view)
        mAddView = headView.findViewById(R.id.add_address_tv)
        val footerView = layoutInflater.inflate(R.layout.foot_check_order,null)
        mViewGive = footerView.findViewById(R.id.view_give)
        mLlGive = footerView.findViewById(R.id.ll_give)
        mCouponView = footerView.findViewById(R.id.coupon_view2)
        mCouponTv = footerView.findViewById(R.id.coupon_tv2)
        mGoodPriceTv = footerView.findViewById(R.id.good_price)
        mCouponAmountTv = footerView.findViewById(R.id.coupon_tv)
        mTotalIntegral = footerView.findViewById(R.id.total_integral_tv)
        mLayoutJifen = footerView.findViewById(R.id.total_integral_view)
        mTvShengyu = footerView.findViewById(R.id.tv_shengyujifen_layout)
        mRemarkEtv = footerView.findViewById(R.id.remark_etv)
        mTvSurJifen = footerView.findViewById(R.id.tv_sur_jifen)
        mViewCashCouponSelect = footerView.findViewById(R.id.view_cash_coupon_select)
        mTvCashCouponSelect = footerView.findViewById(R.id.tv_cash_coupon_value)
        mViewExpressCouponSelect = footerView.findViewById(R.id.view_express_coupon_select)
        mTvExpressCouponSelect = footerView.findViewById(R.id.tv_express_coupon_value)
        mViewNeedExpress = footerView.findViewById(R.id.view_express_need)
        mViewExpressFree = footerView.findViewById(R.id.tv_express_free)
        mViewFee = footerView.findViewById(R.id.mViewFee)
        mViewFeeType1 = footerView.findViewById(R.id.view_fee_type1)
        mViewFeeType2 = footerView.findViewById(R.id.view_fee_type2)
        mImgFeeType1 = footerView.findViewById(R.id.img_fee_type1)
        mImgFeeType2 = footerView.findViewById(R.id.img_fee_type2)
        mTvFeeType1 = footerView.findViewById(R.id.tv_fee_type1)
        mTvFeeType2 = footerView.findViewById(R.id.tv_fee_type2)
        mTvFeeRemark = footerView.findViewById(R.id.tv_fee_remark)
        mImgFeeRemark = footerView.findViewById(R.id.img_fee_remark)
        mViewFapiao = footerView.findViewById(R.id.view_fapiao)
        mTvFapiao = footerView.findViewById(R.id.tv_fapiao)
        mSwitchBaojia = footerView.findViewById(R.id.mSwitchBaojia)
        mViewSurance = footerView.findViewById(R.id.view_baofei)
        mTvSuranceAmount = footerView.findViewById(R.id.mTvSuranceAmount)
        mTvSuranceDesc = footerView.findViewById(R.id.mTvSuranceDesc)
        mAdapter?.setHeadView(headView)
        mAdapter?.setFooterView(footerView)
        findViewById<RecyclerView>(R.id.recycler_view).adapter = mAdapter

    }


    private fun initEvent() {
        mAddressView?.setOnClickListener(
            object : View.OnClickListener{
                override fun onClick(p0: View?) {
                    val intent = Intent()
                    intent.setClass(this@CheckOrderActivity,AddressListActivity::class.java)
                    intent.putExtra("address_id",mAddressId)
                    // The code passes request code 1, but onActivityResult does not read it and
                    // acts on resultCode alone.
                    startActivityForResult(intent,1)
                }
            }
        )
        findViewById<TextView>(R.id.create_order).setOnClickListener(
            object : View.OnClickListener{
                override fun onClick(p0: View?) {
                    createOrder()
                }
            }
        )

        mCouponView?.setOnClickListener(
            object : View.OnClickListener{
                override fun onClick(p0: View?) {
                    showCouponList()
                }
            }
        )

        mViewFapiao?.setOnClickListener(FapiaoClickListener(this))
        // Shows or hides the insurance row, then reloads so the new insurance flag is sent and the
        // reply's totals are shown.
        mSwitchBaojia?.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener{
            override fun onCheckedChanged(p0: CompoundButton?, isChecked: Boolean) {
                if (isChecked){
                    mViewSurance?.visibility = View.VISIBLE
                    mIsSurance = true
                }else{
                    mViewSurance?.visibility = View.GONE
                    mIsSurance = false
                }
                loadData()
            }
        })

        mViewExpressCouponSelect?.setOnClickListener(object : View.OnClickListener{
            override fun onClick(p0: View?) {
                showExpressCouponList()
            }
        })

        mViewCashCouponSelect?.setOnClickListener(object : View.OnClickListener{
            override fun onClick(p0: View?) {
                showCashCouponList()
            }
        })
        mViewFeeType1?.setOnClickListener(object : View.OnClickListener{
            override fun onClick(p0: View?) {
                // Only a real change of option repaints and reloads; tapping the option already
                // chosen does nothing.
                if (mFeeType != 0){
                    mFeeType = 0
                    refreshFeeType()
                    loadData()
                }
            }
        })

        mViewFeeType2?.setOnClickListener(object : View.OnClickListener{
            override fun onClick(p0: View?) {
                if (mFeeType != 1){
                    mFeeType = 1
                    refreshFeeType()
                    loadData()
                }
            }
        })
        mImgFeeRemark?.setOnClickListener(object : View.OnClickListener{
            override fun onClick(p0: View?) {
                // Each tap flips the shipping fee remark between shown and hidden; nothing is
                // reloaded.
                mIsRemarkShow=!mIsRemarkShow
                if (mIsRemarkShow){
                    mTvFeeRemark?.visibility = View.VISIBLE
                }else{
                    mTvFeeRemark?.visibility = View.GONE
                }
            }
        })
    }

    /**
     * Shows the loading view and posts getParams_2 to mUrl. The callback only fills data fields
     * and sends one message to mHandler. errorCode 0 sends LOAD_SUCCESS, 2 sends ERROR_DIALOG, and
     * any other code sends LOAD_FAIL, the last two with errorMessage. A reply that does not parse
     * sends LOAD_FAIL with the unknown_error text.
     */
    private fun loadData() {
        findViewById<LoadingView>(R.id.act_loading_view).visibility = View.VISIBLE
        findViewById<LoadingView>(R.id.act_loading_view).startAnim()
        mOkHttpUtils?.OkHttpPost(getParams_2(),mUrl,object : OkHttpUtils.ResponseCallback{

            override fun onFail(errorStr: String?) {
                LogUtils.d(TAG,errorStr)
                val msg: Message? = mHandler?.obtainMessage()
                msg?.what = LOAD_FAIL
                msg?.obj = errorStr
                mHandler?.sendMessage(msg)
            }

            override fun onResponse(responseStr: String?) {
                LogUtils.d(TAG,responseStr)
                val type = CheckOrderResultType().type
                // Parses the reply into a Result with the type from CheckOrderResultType; data is
                // then cast to CheckOrder.
                val result = JsonParser.jsonToList<Any?>(responseStr, type) as Result<*>?
                if (result != null) {
                    if (result.errorCode == 0) {
                        mInfo = result.data as CheckOrder?
                        if (mInfo != null) {
                            // Refilled in place, so the adapter shows the new rows at the
                            // notifyDataSetChanged call in loadSuccess.
                            mDatas.clear()
                            mDatas.addAll(mInfo!!.goods_list)
                            if (mInfo!!.coupon_lists != null && mInfo!!.coupon_lists.size > 0){
                                // Coupons are taken only on the first load; later replies leave
                                // the user's lists and indexes alone. If several items have best
                                // 1, the last one becomes mCouponIndex. If none has it, the index
                                // stays -1.
                                if (isFirstLoad){
                                    mCouponDatas.clear()
                                    mCouponDatas.addAll(mInfo!!.coupon_lists)
                                    var index = 0
                                    for (item in mCouponDatas){
                                        if (item.best == "1"){
                                            mCouponIndex = index
                                        }
                                        index++
                                    }
                                }
                            }

                            if (mInfo!!.express_coupon != null && mInfo!!.express_coupon.size > 0){
                                // Same first-load rule for express coupons. The last item with
                                // selected 1 becomes mExpressCouponIndex.
                                if (isFirstLoad){
                                    mExpressCoupontDatas.clear()
                                    mExpressCoupontDatas.addAll(mInfo!!.express_coupon)
                                    var index2 = 0
                                    for (item2 in mExpressCoupontDatas){
                                        if (item2.selected == "1"){
                                            mExpressCouponIndex=index2
                                        }
                                        index2++
                                    }
                                }
                            }

                            if (mInfo!!.cash_list != null && mInfo!!.cash_list.size > 0){
                                if (isFirstLoad){
                                    mCashCouponDatas.clear()
                                    mCashCouponDatas.addAll(mInfo!!.cash_list)
                                    // Records the server's initial counts as the confirmed ones,
                                    // so restoreCashCounts has a matching snapshot from now on.
                                    saveCashCounts()
                                }
                            }
                            mFeeAmount = mInfo!!.shipping_fee
                            mFeeAmountQuick = mInfo!!.shipping_fee_quick
                        }
                        // The insurance description is fetched once, together with the first
                        // successful reply.
                        if (isFirstLoad){
                            getSuranceInfo()
                        }
                        mHandler?.sendEmptyMessage(LOAD_SUCCESS)
                        return
                    }else if (result.errorCode == 2){

                        // With errorCode 2, errorMessage carries a JSON object, which
                        // showErrorDialog parses.
                        val msg: Message? = mHandler?.obtainMessage()
                        msg?.what = ERROR_DIALOG
                        msg?.obj = result.errorMessage
                        mHandler?.sendMessage(msg)
                        return
                    }else {
                        val msg: Message? = mHandler?.obtainMessage()
                        msg?.what = LOAD_FAIL
                        msg?.obj = result.errorMessage
                        mHandler?.sendMessage(msg)
                        return
                    }
                }
                val msg: Message? = mHandler?.obtainMessage()
                msg?.what = LOAD_FAIL
                msg?.obj = resources.getString(R.string.unknown_error)
                mHandler?.sendMessage(msg)
            }
        })
    }

    /**
     * Builds the balance request. The first call sends -1 for coupon_id, express_coupon_id and
     * cash, and nothing about insurance, shipping or address. Later calls send the chosen coupon
     * ids, or 0 for none, plus the cash string, insurance and address_id when known. The shipping
     * speed is added only when express is not free and no express coupon is chosen.
     */
    private fun getParams_2(): Map<String?, String?> {
        val params: MutableMap<String?, String?> = HashMap()
        params["user_id"] = mApplication.loginInfo.id
        params["good_ids"] = mGoodIds?:""

        if (isFirstLoad){
            params["coupon_id"] = "-1"
            params["express_coupon_id"] = "-1"
            params["cash"] = "-1"
        }else{

            if (mCouponIndex >= 0){
                params["coupon_id"] = mCouponDatas[mCouponIndex].id
            }else{
                params["coupon_id"] = "0"
            }

            if (mExpressCouponIndex >= 0){
                params["express_coupon_id"] = mExpressCoupontDatas[mExpressCouponIndex].id
            }else{
                params["express_coupon_id"] = "0"
            }
            // Each cash coupon with a positive count becomes "id,count", joined with "|". For
            // example, id 12 ×2 and id 15 ×1 give "12,2|15,1". If every count is 0, an empty
            // string is still sent. A select_number that is not an integer counts as 0.
            if (mCashCouponDatas.size > 0){
                // Puts back the last confirmed counts. This drops edits left by a cash dialog
                // closed without a valid confirm before the string is built.
                restoreCashCounts()
                var cash = ""
                for (item in mCashCouponDatas){
                    if ((item.select_number?.toIntOrNull() ?: 0) > 0){
                        cash+=item.id+","+item.select_number+"|"
                    }
                }
                // Removes the trailing separator the loop leaves after the last pair.
                if (cash.endsWith("|")){
                    cash = cash.substring(0,cash.length-1)
                }
                params["cash"] = cash
            }

            if (mInfo != null){
                // This is the same condition under which refreshFeeUi offers the fee choice. With
                // free express or an express coupon chosen, no speed is sent.
                if (!mInfo!!.free_express && mExpressCouponIndex < 0){
                    params["express_quickly"] = mFeeType.toString()
                }
            }

            params["insurance"] = if (mIsSurance) "1" else "0"
            if (mAddressId != null){
                params["address_id"] = mAddressId!!
            }
        }
        return params
    }

    /**
     * Holds the activity through a WeakReference, so a pending message does not keep it alive, and
     * messages that arrive after it is collected are dropped. The LOAD_FAIL, UNKNOWN_ERROR and
     * ERROR_DIALOG cases cast obj with as String, which throws on null, so they need a non-null
     * string.
     */
    private class MyHandler(activity: CheckOrderActivity) : Handler() {
        var mActivity: WeakReference<CheckOrderActivity?>? = null
        init {
            mActivity = WeakReference<CheckOrderActivity?>(activity)
        }
        override fun handleMessage(msg: Message) {
            if (mActivity == null || mActivity!!.get() == null) {
                return
            }
            when (msg.what) {
                LOAD_SUCCESS -> mActivity!!.get()!!.loadSuccess()
                LOAD_FAIL -> mActivity!!.get()!!.loadFail(msg.obj as String)
                CREATE_ORDER_SUCCESS -> mActivity!!.get()!!.createOrderSuccess()
                UNKNOWN_ERROR -> mActivity!!.get()!!.unknownError(msg.obj as String)
                LOAD_SURANCE_SUCCESS-> mActivity!!.get()!!.loadSuranceSuccess()
                ERROR_DIALOG -> mActivity!!.get()!!.showErrorDialog(msg.obj as String)
            }
        }
    }

    /**
     * Parses msg as a JSON object with the keys error_msg, error_content, name, buy_number and
     * cover. JSONObject throws if msg is not JSON, and getString throws if a key is missing.
     * Pressing the buy button or dismissing the dialog in any way finishes the activity.
     */
    private fun showErrorDialog(msg: String){
        val builder = AlertDialog.Builder(this)
        val dialog = builder.create()
        val view = layoutInflater.inflate(R.layout.dialog_check_order_error,null)
        dialog.setView(view)

        val tvTitle = view.findViewById<TextView>(R.id.tv_title)
        val tvContent = view.findViewById<TextView>(R.id.tv_content)
        val imgGood = view.findViewById<ImageView>(R.id.img_good)
        val tvName = view.findViewById<TextView>(R.id.tv_name)
        val tvBuyNum = view.findViewById<TextView>(R.id.tv_number)
        val tvBuy = view.findViewById<TextView>(R.id.tv_buy)

        val obj = JSONObject(msg)
        tvTitle.text = obj.getString("error_msg")
        tvContent.text = obj.getString("error_content")
        tvName.text = obj.getString("name")
        // Shown as X followed by the count, for example X3.
        tvBuyNum.text = "X"+obj.getString("buy_number")
        Glide.with(this)
            .load(obj.getString("cover"))
            .into(imgGood)

        tvBuy.setOnClickListener(object : View.OnClickListener{
            override fun onClick(p0: View?) {
                finish()
            }
        })
        dialog.setOnDismissListener(object : DialogInterface.OnDismissListener{
            override fun onDismiss(p0: DialogInterface?) {
                finish()
            }
        })
        dialog.show()
    }

    /**
     * Returns at once while an order request is in flight or no address is set. The guard is
     * cleared when the request fails, in unknownError for an error reply, and in
     * createOrderSuccess. This keeps repeated taps from posting a second order.
     */
    private fun createOrder(){
        if (mIsCreatingOrder){
            return
        }
        if(TextUtils.isEmpty(mAddressId)){
            showToast("请选择收货地址")
            return
        }
        mIsCreatingOrder = true
        mOkHttpUtils?.OkHttpPost(getOrderParams(),"https://mall.franchise.example/index.php/Api/FranchiseGood/create_order",object : OkHttpUtils.ResponseCallback{

            override fun onFail(errorStr: String?) {
                LogUtils.d(TAG,errorStr)
                mIsCreatingOrder = false
                val msg: Message? = mHandler?.obtainMessage()
                msg?.what = UNKNOWN_ERROR
                msg?.obj = resources.getString(R.string.unknown_error)
                mHandler?.sendMessage(msg)
            }

            override fun onResponse(responseStr: String?) {
                LogUtils.d(TAG,responseStr)
                val type = CreateOrderResultType().type
                val result = JsonParser.jsonToList<Any?>(responseStr, type) as Result<*>?
                if (result != null) {
                    // Success needs errorCode 0 and non-null data. errorCode 0 with null data is
                    // treated like an error, and errorMessage is shown as the toast.
                    if (result.errorCode == 0 && result.data != null) {
                        mOrderInfo = result.data as OrderItem?
                        mOrderId = mOrderInfo?.id
                        mHandler?.sendEmptyMessage(CREATE_ORDER_SUCCESS)
                        return
                    }else {
                        val msg: Message? = mHandler?.obtainMessage()
                        msg?.what = UNKNOWN_ERROR
                        msg?.obj = result.errorMessage
                        mHandler?.sendMessage(msg)
                        return
                    }
                }
                val msg: Message? = mHandler?.obtainMessage()
                msg?.what = UNKNOWN_ERROR
                msg?.obj = resources.getString(R.string.unknown_error)
                mHandler?.sendMessage(msg)
            }
        })
    }

    /**
     * Posts CartMessage, YangPay and FinanceMessage on the default EventBus and sets RESULT_OK. It
     * then opens the next screen and finishes. Only a pay_fee of exactly "0" or "0.00" skips
     * payment; "0.0" would still open PayOrderActivity with order_id. When mOrderInfo is null, no
     * screen is opened and the activity just finishes.
     */
    private fun createOrderSuccess(){
        EventBus.getDefault().post(CartMessage())
        setResult(RESULT_OK)
        EventBus.getDefault().post(YangPay())
        EventBus.getDefault().post(FinanceMessage())
        mIsCreatingOrder = false
        if (mOrderInfo != null){
            if (mOrderInfo!!.pay_fee == "0" || mOrderInfo!!.pay_fee == "0.00"){
                startActivity(Intent(this,OrderActivity::class.java))
            }else{
                val intent = Intent(this@CheckOrderActivity ,PayOrderActivity::class.java)
                intent.putExtra("order_id",mOrderId)
                startActivity(intent)
            }
        }
        finish()
    }

    /**
     * Applies mInfo to the UI after each successful load. Coupon labels and the cash coupon row
     * are set only on the first load; later labels come from the dialogs. It ends by clearing
     * isFirstLoad, which changes what getParams_2 sends next. With null mInfo none of this runs
     * and isFirstLoad stays true.
     */
    private fun loadSuccess(){
        findViewById<LoadingView>(R.id.act_loading_view).stopAnim()
        findViewById<LoadingView>(R.id.act_loading_view).visibility = View.GONE
        mAdapter?.notifyDataSetChanged()
        if (mInfo != null){
            if (mInfo?.give.isNullOrEmpty()){
                mViewGive?.visibility = View.GONE
            }else{
                mViewGive?.visibility = View.VISIBLE
                // Gift rows are rebuilt on every load; without removeAllViews, repeated loads
                // would stack duplicate rows. Each row is 50dp tall with a 20dp bottom margin,
                // converted to pixels by DensityUtil.
                mLlGive?.removeAllViews()
                if (mInfo?.give != null){
                    for (item in mInfo!!.give){
                        val view = layoutInflater.inflate(R.layout.item_check_order_give,null)
                        val imgCover = view.findViewById<ImageView>(R.id.img_cover)
                        val tvTitle = view.findViewById<TextView>(R.id.tv_name)
                        val tvSpec = view.findViewById<TextView>(R.id.tv_spec)
                        val tvNumber = view.findViewById<TextView>(R.id.tv_number)
                        Glide.with(this)
                            .load(item.product.cover)
                            .into(imgCover)
                        tvTitle.text = item.title
                        tvSpec.text = item.product.spec
                        tvNumber.text = "X"+item.number
                        val params = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            DensityUtil.dip2px(this,50f))
                        params.bottomMargin = DensityUtil.dip2px(this,20f)
                        mLlGive?.addView(view,params)
                    }
                }
            }

            // The user's remaining points value is appended directly after the label text.
            mTvSurJifen?.text = "剩余积分${mInfo!!.user_info.points}"

            // An address in the reply overwrites the header and mAddressId. With none, the
            // add-address prompt is shown and mAddressId keeps whatever it already held.
            if (mInfo!!.user_address != null){
                mNameTv?.text = mInfo!!.user_address.consignee
                var mobile = mInfo!!.user_address.tel
                if (mobile.length == 11) {
                    mobile=mobile.substring(0,3)+"****"+mobile.substring(7,11)
                }
                mMobileTv?.text = mobile
                mAddressTv?.text= mInfo!!.user_address.area+mInfo!!.user_address.address
                mAddressId = mInfo!!.user_address.id
                mAddView?.visibility = View.GONE
            }else{
                mAddView?.visibility = View.VISIBLE
            }

            if (isFirstLoad){
                if (mCouponDatas.size > 0){
                    // The label shows the chosen coupon's title. With none chosen, it shows the
                    // count of usable coupons, for example 3张可用 for three.
                    if (mCouponIndex >= 0){
                        mCouponTv?.text = mCouponDatas[mCouponIndex].title
                    }else{
                        mCouponTv?.text = "${mCouponDatas.size}张可用"
                    }
                }else{
                    mCouponTv?.text = "无可用优惠券"
                }

                if (mCashCouponDatas.size > 0){
                    mViewCashCouponSelect?.visibility = View.VISIBLE
                }else{
                    mViewCashCouponSelect?.visibility = View.GONE
                }
            }

            mCouponAmountTv?.text="-¥${NumberUtil.numberDeal2(mInfo!!.coupon_discount)}"
            mTvCashCouponSelect?.text ="-¥${NumberUtil.numberDeal2(mInfo!!.cash_money)}"
            refreshFeeUi()

            // Both integral rows are hidden when total_integral is 0 and shown for any other
            // value.
            if (mInfo!!.total_integral == 0){
                mLayoutJifen?.visibility = View.GONE
                mTvShengyu?.visibility = View.GONE
            }else{
                mLayoutJifen?.visibility = View.VISIBLE
                mTvShengyu?.visibility = View.VISIBLE
            }
            // mFormat gives two decimals, so a total_amount of 12.5 shows as ¥12.50.
            mGoodPriceTv?.text="¥${mFormat?.format(mInfo!!.total_amount)}"
            mTotalIntegral?.text="-${mInfo!!.total_integral}"
            mTvFeeRemark?.text = NumberUtil.numberDeal2(mInfo!!.shipping_fee_remark)
            mTvSuranceAmount?.text = NumberUtil.numberDeal2(mInfo!!.insurance_fee)
            findViewById<TextView>(R.id.act_total).text = "¥${NumberUtil.numberDeal2(mInfo!!.final_total_amount.toString())}"
            isFirstLoad = false
        }
    }

    /**
     * Picks one of three layouts. With free_express, it hides the coupon row and fee choice and
     * shows free shipping. With an express coupon chosen, it shows the coupon title and free
     * shipping. Otherwise it shows the fee choice, with the coupon row labelled by count only when
     * express coupons exist, and repaints the options through refreshFeeType.
     */
    private fun refreshFeeUi(){
        if (mInfo != null && mInfo!!.free_express){
            mViewExpressCouponSelect?.visibility = View.GONE
            mViewNeedExpress?.visibility = View.GONE
            mViewExpressFree?.visibility = View.VISIBLE
        }else{
            if (mExpressCoupontDatas.size > 0){
                mViewExpressCouponSelect?.visibility = View.VISIBLE
                if (mExpressCouponIndex >= 0){
                    mTvExpressCouponSelect?.text = mExpressCoupontDatas[mExpressCouponIndex].title
                    mViewNeedExpress?.visibility = View.GONE
                    mViewExpressFree?.visibility = View.VISIBLE
                }else{
                    mTvExpressCouponSelect?.text = "${mExpressCoupontDatas.size}张可用"
                    mViewNeedExpress?.visibility = View.VISIBLE
                    mViewExpressFree?.visibility = View.GONE
                    refreshFeeType()
                }
            }else{
                mViewExpressCouponSelect?.visibility = View.GONE
                mViewNeedExpress?.visibility = View.VISIBLE
                mViewExpressFree?.visibility = View.GONE
                refreshFeeType()
            }
        }
    }

    /**
     * Prints both fees as raw Doubles, so 8.0 shows as ¥8.0. The chosen option gets select_yes2
     * and #B21E1B text, and the other gets select_no2 and #333333.
     */
    private fun refreshFeeType(){
        mTvFeeType1?.text ="¥${mFeeAmount}"
        mTvFeeType2?.text ="¥${mFeeAmountQuick}"
        if (mFeeType == 0){
            mImgFeeType1?.setImageResource(R.drawable.select_yes2)
            mImgFeeType2?.setImageResource(R.drawable.select_no2)
            mTvFeeType1?.setTextColor(Color.parseColor("#B21E1B"))
            mTvFeeType2?.setTextColor(Color.parseColor("#333333"))
        }else{
            mImgFeeType2?.setImageResource(R.drawable.select_yes2)
            mImgFeeType1?.setImageResource(R.drawable.select_no2)
            mTvFeeType2?.setTextColor(Color.parseColor("#B21E1B"))
            mTvFeeType1?.setTextColor(Color.parseColor("#333333"))
        }
    }

    /**
     * Chooses the no-network text and image when the error string starts with
     * java.net.UnknownHostException. Any other string, including a server errorMessage sent by
     * loadData, gets the timeout text and image. The error view is then shown.
     */
    private fun loadFail(errorStr:String){
        findViewById<LoadingView>(R.id.act_loading_view).stopAnim()
        findViewById<LoadingView>(R.id.act_loading_view).visibility = View.GONE
        if (errorStr.startsWith("java.net.UnknownHostException")){
            findViewById<ErrorView>(R.id.act_error_view).setErrorText(resources.getString(R.string.load_error_unknown_host))
            findViewById<ErrorView>(R.id.act_error_view).setErrorImg(R.drawable.icon_nonet)
        }else{
            findViewById<ErrorView>(R.id.act_error_view).setErrorText(resources.getString(
                R.string.load_error_timeout))
            findViewById<ErrorView>(R.id.act_error_view).setErrorImg(R.drawable.icon_outime)
        }
        findViewById<ErrorView>(R.id.act_error_view).visibility = View.VISIBLE
    }

    /**
     * Clears the order guard so the user can tap create again, then toasts the message.
     */
    private fun unknownError(errorStr: String){
        mIsCreatingOrder = false
        showToast(errorStr)
    }

    /**
     * Opens a single-choice list over mCouponDatas. Each time it opens, the isSelected flags are
     * reset from mCouponIndex, so taps in a dialog closed without confirm do not carry over. Only
     * confirm copies selectIndex into mCouponIndex, updates the label and reloads.
     */
    private fun showCouponList(){
        val dialog = BottomDialog(this,true, true)
        val view = layoutInflater.inflate(R.layout.dialog_coupon_list, null)

        val title = view.findViewById<TextView>(R.id.tv_title)
        val closeView = view.findViewById<View>(R.id.close_view)
        val recyclerView = view.findViewById<RecyclerView>(R.id.recycler_view)
        val noResultView = view.findViewById<View>(R.id.no_result_view)
        val confirmTv = view.findViewById<TextView>(R.id.confirm_tv)
        // Working choice for this dialog only; -1 means none.
        var selectIndex = -1

        title.text = "请选择优惠券"
        closeView.setOnClickListener(CouponListCloseListener(dialog))
        if (mCouponDatas.size > 0){

            for (item in mCouponDatas){
                item.isSelected = false
            }
            if (mCouponIndex >= 0){
                mCouponDatas[mCouponIndex].isSelected = true
                selectIndex = mCouponIndex
            }
            noResultView.visibility = View.GONE
            recyclerView.layoutManager = RecyclerViewNoBugLinearLayoutManager(
                this)
            val adapter = CouponSelectAdapter(mCouponDatas)
            recyclerView.adapter = adapter
            adapter.setOnItemClickListener(object : BaseQuickAdapter.OnItemClickListener{
                override fun onItemClick(adapter: BaseQuickAdapter<Any,
                        BaseViewHolder>?, view: View?, position: Int) {
                    // Tapping another item clears the old one and toggles the tapped one. For
                    // example, with selectIndex 2, tapping 4 clears item 2 and selects item 4, so
                    // selectIndex becomes 4. Tapping 4 again deselects it, and selectIndex becomes
                    // -1.
                    if (selectIndex >= 0){
                        if (selectIndex != position){
                            mCouponDatas[selectIndex].isSelected = false
                        }
                    }
                    mCouponDatas[position].isSelected = !mCouponDatas[position].isSelected
                    val isSelect = mCouponDatas[position].isSelected
                    if (isSelect){
                        selectIndex = position
                    }else{
                        selectIndex = -1
                    }
                    adapter?.notifyDataSetChanged()
                }
            })
        }else{
            noResultView.visibility = View.VISIBLE
        }
        confirmTv.setOnClickListener(object : View.OnClickListener{
            override fun onClick(p0: View?) {
                dialog.dismiss()
                mCouponIndex = selectIndex
                if (mCouponIndex >= 0){
                    mCouponTv?.text = mCouponDatas[mCouponIndex].title
                }else{
                    if (mCouponDatas.size > 0){
                        mCouponTv?.text = "${mCouponDatas.size}张可用"
                    }else{
                        mCouponTv?.text = "无可用优惠券"
                    }
                }
                loadData()
            }
        })
        dialog.setView(view)
        dialog.show()
    }

    /**
     * Same single-choice flow as showCouponList, but over express coupons and with no empty-list
     * branch; refreshFeeUi shows its row only when the list has items. Confirm sets
     * mExpressCouponIndex and calls refreshFeeUi before reloading, so the fee area switches at
     * once.
     */
    private fun showExpressCouponList(){
        val dialog = BottomDialog(this,true, true)
        val view = layoutInflater.inflate(R.layout.dialog_coupon_list, null)

        val title = view.findViewById<TextView>(R.id.tv_title)
        val closeView = view.findViewById<View>(R.id.close_view)
        val recyclerView = view.findViewById<RecyclerView>(R.id.recycler_view)
        val noResultView = view.findViewById<View>(R.id.no_result_view)
        val confirmTv = view.findViewById<TextView>(R.id.confirm_tv)
        var selectIndex = -1

        title.text = "请选择包邮券"
        closeView.setOnClickListener(ExpressCouponListCloseListener(dialog))

        for (item in mExpressCoupontDatas){
            item.isSelected = false
        }
        if (mExpressCouponIndex >= 0){
            mExpressCoupontDatas[mExpressCouponIndex].isSelected = true
            selectIndex = mExpressCouponIndex
        }
        noResultView.visibility = View.GONE
        recyclerView.layoutManager = RecyclerViewNoBugLinearLayoutManager(
            this)
        val adapter = CouponSelectAdapter(mExpressCoupontDatas)
        recyclerView.adapter = adapter
        adapter.setOnItemClickListener(object : BaseQuickAdapter.OnItemClickListener{
            override fun onItemClick(adapter: BaseQuickAdapter<Any,
                    BaseViewHolder>?, view: View?, position: Int) {
                if (selectIndex >= 0){
                    if (selectIndex != position){
                        mExpressCoupontDatas[selectIndex].isSelected = false
                    }
                }
                mExpressCoupontDatas[position].isSelected = !mExpressCoupontDatas[position].isSelected
                val isSelect = mExpressCoupontDatas[position].isSelected
                if (isSelect){
                    selectIndex = position
                }else{
                    selectIndex = -1
                }
                adapter?.notifyDataSetChanged()
            }
        })

        confirmTv.setOnClickListener(object : View.OnClickListener{
            override fun onClick(p0: View?) {
                dialog.dismiss()
                mExpressCouponIndex = selectIndex
                refreshFeeUi()
                loadData()
            }
        })
        dialog.setView(view)
        dialog.show()
    }

    /**
     * Lets the user set counts for several cash coupons at once. restoreCashCounts runs first, so
     * the dialog opens with the last confirmed counts. Confirm checks every coupon. If any is over
     * its limit, the dialog stays open and nothing is saved. Otherwise it saves the counts, closes
     * and reloads.
     */
    private fun showCashCouponList(){
        val dialog = BottomDialog(this,true, true)
        val view = layoutInflater.inflate(R.layout.dialog_coupon_list, null)

        val title = view.findViewById<TextView>(R.id.tv_title)
        val closeView = view.findViewById<View>(R.id.close_view)
        val recyclerView = view.findViewById<RecyclerView>(R.id.recycler_view)
        val noResultView = view.findViewById<View>(R.id.no_result_view)
        val confirmTv = view.findViewById<TextView>(R.id.confirm_tv)
        title.text = "使用现金券"
        restoreCashCounts()
        closeView.setOnClickListener(CashCouponListCloseListener(dialog))

        noResultView.visibility = View.GONE
        recyclerView.layoutManager = RecyclerViewNoBugLinearLayoutManager(
            this)
        val adapter = CashCouponSelectAdapter(mCashCouponDatas)
        recyclerView.adapter = adapter

        confirmTv.setOnClickListener(object : View.OnClickListener{
            override fun onClick(p0: View?) {
                var flag = true
                for (ic in mCashCouponDatas){
                    // Every coupon over its max_use_number shows its own toast. A count that is not
                    // an integer counts as 0; max_use_number must be one, or parseInt throws.
                    if ((ic.select_number?.toIntOrNull() ?: 0)> Integer.parseInt(ic.max_use_number)){
                        ToastUtils.show(ic.title+"最多可使用${ic.max_use_number}张")
                        flag = false
                    }
                }
                if (flag){
                    saveCashCounts()
                    dialog.dismiss()
                    loadData()
                }
            }
        })
        dialog.setView(view)
        dialog.show()
    }

    /**
     * Copies each item's current select_number into mCashCouponConfirmed by position, replacing
     * the previous snapshot.
     */
    private fun saveCashCounts(){
        mCashCouponConfirmed.clear()
        for (item in mCashCouponDatas){
            mCashCouponConfirmed.add(item.select_number)
        }
    }

    /**
     * Runs only when both lists have the same size. mCashCouponDatas is filled only on the first
     * load, and saveCashCounts runs right after, so the sizes match from then on. Before that,
     * both lists are empty.
     */
    private fun restoreCashCounts(){
        if (mCashCouponConfirmed.size == mCashCouponDatas.size){
            for (i in mCashCouponDatas.indices){
                mCashCouponDatas[i].select_number = mCashCouponConfirmed[i]
            }
        }
    }

    /**
     * Fetches the insurance description with getInfoParams. On errorCode 0 with data, it stores
     * mSuranceInfo and sends LOAD_SURANCE_SUCCESS. Any other outcome sends no message, so the
     * description row keeps its layout text.
     */
    private fun getSuranceInfo(){
        mOkHttpUtils?.OkHttpPost(getInfoParams(),"https://mall.franchise.example/index.php/Api/franchise_order/get_insurance_info",object : OkHttpUtils.ResponseCallback{
            override fun onFail(errorStr: String?) {

            }

            override fun onResponse(responseStr: String?) {
                LogUtils.d(TAG,"suranceInfo:"+responseStr)
                val type = SuranceInfoResultType().type
                val result = JsonParser.jsonToList<Any?>(responseStr, type) as Result<*>?
                if (result != null) {
                    if (result.errorCode == 0) {
                        if (result.data != null){
                            mSuranceInfo = result.data as SuranceInfo?
                            mHandler?.sendEmptyMessage(LOAD_SURANCE_SUCCESS)
                            return
                        }
                    }
                }
            }
        })
    }

    private fun loadSuranceSuccess(){
        mTvSuranceDesc?.text = mSuranceInfo?.insurance_remark
    }

    private fun getInfoParams(): Map<String, String> {
        val params = HashMap<String, String>()
        return params
    }

    /**
     * Builds the order request from the current screen state. Unlike getParams_2, coupon_id and
     * express_coupon_id are added only when chosen, and no -1 or 0 is sent. is_integral_good is
     * added only for integral goods, and remark only when the field is not empty.
     */
    private fun getOrderParams(): Map<String?, String?> {
        val params: MutableMap<String?, String?> = HashMap()
        params["user_id"] = mApplication.loginInfo.id
        params["good_ids"] = mGoodIds?:""
        params["address_id"] = mAddressId?:""
        if (mIsIntegralGood){
            params["is_integral_good"] = "1"
        }
        params[""] = mAddressId?:""
        if (mCouponIndex >= 0){
            params["coupon_id"] = mCouponDatas[mCouponIndex].id
        }

        val remark = mRemarkEtv?.text.toString()
        if (!TextUtils.isEmpty(remark)){
            params["remark"] = remark
        }
        params["insurance"]=if (mIsSurance) "1" else "0"

        // Invoice fields go out only after an invoice was chosen. A personal title sends
        // invoice_name alone; a company title also sends invoice_no.
        if (mIsFapiaoSelect){
            params["invoice_sure"]="1"
            params["invoice_type"]=""+mFaPiaoType1
            params["invoice_title"]=""+mFaPiaoType2
            if (mFaPiaoType2 == 0){
                params["invoice_name"]=""+mPersonName
            }else{
                params["invoice_name"]=""+mCompanyName
                params["invoice_no"]=""+mNo
            }
        }
        // Quick shipping is flagged only when mFeeType is 1 and the fee choice is shown. Normal shipping sends nothing.
        if (mFeeType == 1 && mInfo != null && !mInfo!!.free_express && mExpressCouponIndex < 0){
            params["ship_quick"]="1"
        }

        if (mExpressCoupontDatas.size > 0){
            if (mExpressCouponIndex >= 0){
                params["express_coupon_id"] = mExpressCoupontDatas[mExpressCouponIndex].id
            }
        }

        // Restores the confirmed counts so edits not confirmed in the dialog are not ordered. For
        // example, id 7 ×3 alone gives cash=7,3. If no count is positive, the cash key is left
        // out, whereas getParams_2 sends an empty string.
        restoreCashCounts()
        var cash = ""
        for (item in mCashCouponDatas){
            if ((item.select_number?.toIntOrNull() ?: 0) > 0){
                cash+=item.id+","+item.select_number+"|"
            }
        }
        // Any non-empty string ends with |, so dropping its last character removes the trailing
        // separator.
        if (cash.length > 0){
            cash = cash.substring(0,cash.length-1)
            params["cash"]=cash
        }
        return params
    }

}
