/*
 * Builds the user's personal-center screen. It shows a header with balance, points, coupons, order
 * badges, avatar and role, then commission totals, a grid of tool shortcuts, and a paged grid of
 * goods below. Finance, commission and goods data come from three OkHttpUtils requests. Their
 * callbacks only store results and post numbered messages to MyHandler, which calls back into the
 * fragment to update views. Finance data is kept on MyApplication, and both the header and the
 * grid click rules read it from there. Refetches are triggered by onResume, visibility changes and
 * EventBus events, and more goods pages load as the scroll view reaches its bottom.
 */
package com.pelnodor.franchise.fragment

import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.support.v4.app.Fragment
import android.support.v4.widget.NestedScrollView
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.SimpleAdapter

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.google.gson.reflect.TypeToken
import com.hjq.toast.ToastUtils
import com.pelnodor.franchise.MyApplication
import com.pelnodor.franchise.R
import com.pelnodor.franchise.activity.AddressListActivity
import com.pelnodor.franchise.activity.BalanceActivity
import com.pelnodor.franchise.activity.CenterListActivity
import com.pelnodor.franchise.activity.CollectionActivity
import com.pelnodor.franchise.activity.CommentListActivity
import com.pelnodor.franchise.activity.CommissionActivity
import com.pelnodor.franchise.activity.CouponActivity
import com.pelnodor.franchise.activity.MyCode2Activity
import com.pelnodor.franchise.activity.OrderActivity
import com.pelnodor.franchise.activity.RecommendActivity
import com.pelnodor.franchise.activity.ServiceMainActivity
import com.pelnodor.franchise.activity.SettingActivity
import com.pelnodor.franchise.activity.ShopListActivity
import com.pelnodor.franchise.activity.TeamBOrderActivity
import com.pelnodor.franchise.activity.UserInfoActivity
import com.pelnodor.franchise.adapter.GoodAdapter
import com.pelnodor.franchise.bean.CommissionData
import com.pelnodor.franchise.bean.FinanceMessage
import com.pelnodor.franchise.bean.GoodItem
import com.pelnodor.franchise.bean.InfoEditMessage
import com.pelnodor.franchise.bean.RefreshFinanceMessage
import com.pelnodor.franchise.bean.Result
import com.pelnodor.franchise.bean.UserFinance
import com.pelnodor.franchise.bean.eventMessage.MessageCount
import com.pelnodor.franchise.dialog.RequestDialogUtil
import com.pelnodor.franchise.transformation.CircleTransform
import com.pelnodor.franchise.utils.CommonUtil
import com.pelnodor.franchise.utils.DensityUtil
import com.pelnodor.franchise.utils.JsonParser
import com.pelnodor.franchise.utils.LogUtils
import com.pelnodor.franchise.utils.OkHttpUtils
import com.pelnodor.franchise.view.MyGridLayoutManager

import java.lang.ref.WeakReference
import java.util.ArrayList
import java.util.HashMap

import kotlinx.android.synthetic.main.frag_me.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Fragment that owns the personal-center views and wires every network result, EventBus event and
 * click to them.
 */
@Suppress("UNREACHABLE_CODE")
class MeFragment : Fragment() {

    /**
     * Inflated layout returned from onCreateView; the synthetic view properties used elsewhere
     * resolve against the fragment's view.
     */
    private var mRootview: View?=null

    private val TAG = "MeFragment"

    private var mApplication: MyApplication?=null

    /**
     * Created in onCreateView; network callbacks post numbered messages to it instead of touching
     * views, and onDestroy drops any still queued.
     */
    private var mHandler: MyHandler?=null
    private var mOkHttpUtils: OkHttpUtils?=null
    /**
     * Latest commission totals, written by the commission callback before it sends message 3 and
     * read by loadCommissionSuccess; stays null until a response with errorCode 0 and non-null
     * data arrives.
     */
    private var mCommissionData: CommissionData?=null

    //分页获取商品
    private var mPage = 1
    /**
     * Sent as the limit parameter and also used as the full-page size that decides whether another
     * page exists.
     */
    private var mLimit = 20
    /**
     * Backing list shared with mGoodAdapter and changed in place: cleared for page 1 and appended
     * to for later pages, so the adapter never needs a new list.
     */
    private var mGoodDatas= ArrayList<GoodItem>()
    /**
     * Assigned in initView, which onViewCreated runs before the first goods request, so
     * loadGoodSuccess can rely on it being set.
     */
    lateinit var mGoodAdapter:GoodAdapter

    /**
     * Recomputed after each successful goods response; the scroll listener asks for the next page
     * only while it is true.
     */
    private var mHasMoreData = true
    //eventBus刷新用户信息
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun refreshInfo(message:InfoEditMessage){
        // An InfoEditMessage triggers the same finance and commission refetch as onResume.
        refreshUserInfo()
    }
    //个人中心工具栏的标题与图标
    private var titleArr = arrayOf("奖金记录", "我的易购点", "我的推荐人", "我的地盘", "我的授权书", "我的收藏", "收货地址", "分享赚", "联系客服")
    /**
     * Parallel to titleArr: icon i belongs to title i, and createAdapterMap pairs them by index,
     * so both arrays must keep the same length and order.
     */
    private var imageArr = arrayOf(
        R.drawable.center_jiangjin,
        R.drawable.center_tuijian,
        R.drawable.center_fuwufei,
        R.drawable.center_tuandui,
        R.drawable.center_zhengshu,
        R.drawable.center_shoucang,
        R.drawable.center_dizhi,
        R.drawable.center_fenxiang,
        R.drawable.center_kefu
    )

    //加载商品成功
    private fun loadGoodSuccess(){
        // Only notifies, because the network callback has already changed mGoodDatas before
        // posting message 4.
        mGoodAdapter.notifyDataSetChanged()
    }

    /**
     * Does nothing while mCommissionData is null, so the three totals keep whatever text they had.
     */
    private fun loadCommissionSuccess(){
        mCommissionData?.let {
            mLastMonthCommTv.text = it.last_month_commission
            mMonthCommTv.text = it.this_month_commission
            mTodayCommTv.text = it.today_commission
        }
    }
    /**
     * Becoming visible refetches finance and commission data, which covers hosts that show the
     * fragment without calling onResume again.
     */
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        if (isVisibleToUser){
            refreshUserInfo()
        }
    }

    /**
     * Copies the finance snapshot that loadFinanceData stored on MyApplication into the header,
     * the badges and the role widgets.
     */
    private fun loadFinanceSuccess(){
        val data = mApplication?.getFinanceData()
        if (data!=null) {
            mBalanceTv.text = data.money
            mIntegralTv.text = data.points
            mTvCoupon.text = data.coupon
            // A signed value of exactly "1" shows the sign_2 icon; any other value shows sign_1.
            if (data.signed == "1"){
                mImgSign.setImageResource(R.drawable.sign_2)
            }else{
                mImgSign.setImageResource(R.drawable.sign_1)
            }
            // Each order badge is hidden when its count string is exactly "0" and otherwise shows
            // the count text.
            if (data.wait_pay == "0"){
                mTvWaitPayNum.visibility = View.GONE
            }else{
                mTvWaitPayNum.visibility = View.VISIBLE
                mTvWaitPayNum.text = data.wait_pay
            }
            if (data.wait_ship == "0"){
                mTvWaitShipNum.visibility = View.GONE
            }else{
                mTvWaitShipNum.visibility = View.VISIBLE
                mTvWaitShipNum.text = data.wait_ship
            }
            if (data.wait_receipt == "0"){
                mTvWaitReceiveNum.visibility = View.GONE
            }else{
                mTvWaitReceiveNum.visibility = View.VISIBLE
                mTvWaitReceiveNum.text = data.wait_receipt
            }
            if (data.wait_comment == "0"){
                mTvWaitCommentNum.visibility = View.GONE
            }else{
                mTvWaitCommentNum.visibility = View.VISIBLE
                mTvWaitCommentNum.text = data.wait_comment
            }
            // is_salesman 0 shows the apply banner loaded from apply_image; any other value hides
            // it and shows the commission panel instead.
            if (data.is_salesman == 0){
                mIvCommissionView.visibility = View.VISIBLE
                mCommissionView.visibility = View.GONE
                //判断申请易购合伙人图标是否显示
                Glide.with(context).load(data.apply_image).into(mIvCommissionView)
            }else{
                mIvCommissionView.visibility = View.GONE
                mCommissionView.visibility = View.VISIBLE
            }
            //加载头像信息
            if (!TextUtils.isEmpty(data.icon)){
                Glide.with(context).load(data.icon).transform(CircleTransform(context),CenterCrop(context))
                    .override(DensityUtil.dip2px(context,60f),DensityUtil.dip2px(context,60f)).into(mAvatarImg)
            }
            //加载昵称
            if (!TextUtils.isEmpty(data.nickname)){
                // Falls back to username when there is no nickname.
                mNicknameTv.text = data.nickname
            }else{
                mNicknameTv.text = data.username
            }
            //加载用户身份
            if (!TextUtils.isEmpty(data.role_name)){
                // Falls back to a fixed label when role_name is empty.
                mNameTv.text = data.role_name
            }else{
                mNameTv.text = "老茶汇用户"
            }

            //加载用户等级
            if (!TextUtils.isEmpty(data.level_medal)){
                // The level and VIP medals are each hidden when their URL is empty.
                mExperienceLevelImg.visibility = View.VISIBLE
                Glide.with(context).load(data.level_medal).into(mExperienceLevelImg)
            }else{
                mExperienceLevelImg.visibility = View.GONE
            }
            //加载vip等级
            if (!TextUtils.isEmpty(data.level_medal_vip)){
                mIvVip.visibility = View.VISIBLE
                Glide.with(context).load(data.level_medal_vip).into(mIvVip)
            }else{
                mIvVip.visibility = View.GONE
            }

        }
        // Posted whether or not finance data was present, so listeners hear about every successful
        // finance response.
        EventBus.getDefault().post(RefreshFinanceMessage())

    }

    private fun unknownError(){
        showToast(resources.getString(R.string.unknown_error))
    }

    override fun onCreateView(
        inflater: LayoutInflater?, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Setup happens here rather than in onCreate, so mApplication, mHandler and mOkHttpUtils
        // are reset each time the view is created.
        mRootview = inflater?.inflate(R.layout.frag_me, container, false)
        // activity!! requires the fragment to be attached, and the cast requires MyApplication to
        // be the app's Application class.
        mApplication = activity!!.application as MyApplication
        // Constructed on the main thread, so Handler() binds to the main Looper and handleMessage
        // runs there.
        mHandler = MyHandler(this)
        mOkHttpUtils = OkHttpUtils()
        // The guard avoids a second register call, which EventBus rejects, when onCreateView runs
        // again for the same instance.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
        return mRootview
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        // Views and mGoodAdapter must exist before the first page request so that its response has
        // an adapter to notify.
        initView()
        initEvent()
        // Page 1 makes the first response clear mGoodDatas, so a recreated view starts from a
        // fresh list.
        mPage = 1
        loadGoodDatas()
    }

    override fun onResume() {
        super.onResume()
        refreshUserInfo()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Unregisters and drops queued messages, so results that arrive later no longer reach this
        // fragment through the handler.
        EventBus.getDefault().unregister(this)
        mHandler?.removeCallbacksAndMessages(null)
    }

     private fun initView(){
        // Both backgrounds load with memory and disk caching off, so every load fetches the
        // current image.
        Glide.with(context).load("https://mall.example/source/app/center_header.png").skipMemoryCache(true)
            .diskCacheStrategy(DiskCacheStrategy.NONE).into(img_bg)
        Glide.with(context).load("https://mall.example/source/app/center_info.png").skipMemoryCache(true)
            .diskCacheStrategy(DiskCacheStrategy.NONE).into(img_middle_bg)
        // A transparent selector removes the default press highlight on grid tiles.
        mGridView.selector = ColorDrawable(0)
        val adapter = SimpleAdapter(
            context,
            createAdapterMap(),
            R.layout.item_center_tools,
            arrayOf("title", "img"),
            intArrayOf(R.id.title, R.id.img)
        )
        mGridView.adapter = adapter
        // Dispatches on the title at the clicked position rather than on the index, so it stays
        // correct with either the eight- or the nine-entry list from createAdapterMap.
        mGridView.onItemClickListener = object : AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                when(titleArr[position]){
                    "我的推荐人"->{
                        val intent = Intent(context, RecommendActivity::class.java)
                        startActivity(intent)
                    }
                    "我的易购点"->{
                        // Gated on is_salesman being 1 in the stored finance data; otherwise a
                        // request dialog opens with code 3. The share and bonus entries use the
                        // same gate and code.
                        if (mApplication!!.getFinanceData().is_salesman==1) {
                            val intent = Intent(context, ShopListActivity::class.java)
                            startActivity(intent)
                        }else{
                            RequestDialogUtil.showRequestDialog(context,3)
                        }
                    }
                    "我的地盘"->{
                        // Gated on is_agent being 1; otherwise the request dialog opens with code
                        // 2.
                        if (mApplication!!.getFinanceData().is_agent==1) {
                            val intent = Intent(context, CenterListActivity::class.java)
                            startActivity(intent)
                        }else{
                            RequestDialogUtil.showRequestDialog(context,2)
                        }
                    }
                    "我的授权书" -> {
                        CommonUtil.navigateToWebView(context,"https://mall.example/web/user/power.html",true)
                    }
                    "分享赚"->{
                        if (mApplication!!.getFinanceData().is_salesman==1) {
                            val intent = Intent(context, MyCode2Activity::class.java)
                            startActivity(intent)
                        }else{
                            RequestDialogUtil.showRequestDialog(context,3)
                        }
                    }
                    "我的收藏"->{
                        val intent = Intent(context, CollectionActivity::class.java)
                        startActivity(intent)
                    }
                    "收货地址" -> {
                        val intent = Intent(context,AddressListActivity::class.java)
                        intent.putExtra("type",1)
                        startActivity(intent)
                    }
                    "奖金记录"->{
                        if (mApplication!!.getFinanceData().is_salesman==1) {
                            val intent = Intent(context, TeamBOrderActivity::class.java)
                            startActivity(intent)
                        }else{
                            RequestDialogUtil.showRequestDialog(context,3)
                        }
                    }
                    "联系客服"->{
                        CommonUtil.navigateToWebView(context,"https://mall.example/web/user/service.html",true)
                    }
                }
            }
        }

        // Two-column goods grid whose adapter wraps the shared mGoodDatas list, with mIsMe set
        // before it is attached.
        rv_goods.layoutManager = MyGridLayoutManager(context, 2)
        mGoodAdapter = GoodAdapter(mGoodDatas,context)
        mGoodAdapter.mIsMe = true
        rv_goods.adapter = mGoodAdapter
    }

    /**
     * May replace titleArr, so it must run before any grid click. It builds one map per title,
     * keyed "title" and "img" to match the from-keys given to SimpleAdapter.
     */
    private fun createAdapterMap(): List<Map<String, Any>> {
        val listData = ArrayList<Map<String, Any>>()
        // Unless is_salesman_super is exactly 1, both arrays become eight-entry versions without
        // "我的推荐人" and its center_fuwufei icon. So a super user sees 9 tiles and anyone else sees
        // 8.
        if(mApplication!!.getFinanceData().is_salesman_super !=1){
            titleArr = arrayOf("奖金记录", "我的易购点", "我的地盘", "我的授权书", "我的收藏", "收货地址", "分享赚", "联系客服")
            imageArr = arrayOf(
                R.drawable.center_jiangjin,
                R.drawable.center_tuijian,
                R.drawable.center_tuandui,
                R.drawable.center_zhengshu,
                R.drawable.center_shoucang,
                R.drawable.center_dizhi,
                R.drawable.center_fenxiang,
                R.drawable.center_kefu
            )
        }
        // i advances with each title, so the map for title i gets imageArr[i].
        var i = 0
        for (string in titleArr) {
            val map = HashMap<String, Any>()
            map["title"] = string
            map["img"] = imageArr[i]
            listData.add(map)
            i++
        }
        return listData

    }

     /**
      * Runs the finance and commission requests independently; neither waits for the other.
      */
     private fun refreshUserInfo(){
         loadFinanceData()
         loadCommissionData()
     }

    /**
     * A FinanceMessage refetches only finance data, not commission totals.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun loadFinanceEventBus(financeMessage: FinanceMessage){
        loadFinanceData()
    }
     private fun initEvent(){
         mIvCommissionView.setOnClickListener {
             // Opens the application page URL carried in the stored finance data.
             CommonUtil.navigateToWebView(activity,mApplication?.getFinanceData()?.apply_url,true)
         }

         mImgSign.setOnClickListener {
             // The integral panel further down opens this same sign page.
             CommonUtil.navigateToWebView(context,"https://mall.example/web/game/sign.html",true)
         }

         mAvatarImg.setOnClickListener {
             val intent = Intent(context,UserInfoActivity::class.java)
             startActivity(intent)
         }

         mSettingImg.setOnClickListener {
             val intent = Intent(context,SettingActivity::class.java)
             startActivity(intent)
         }

         mOrder0.setOnClickListener {
             // Shortcuts 0 to 3 open OrderActivity on that tab index; the fifth shortcut opens the
             // service screen instead.
             navigateToOrder(0)
         }

         mOrder1.setOnClickListener {
             navigateToOrder(1)
         }
         mOrder2.setOnClickListener {
             navigateToOrder(2)
         }
         mOrder3.setOnClickListener {
             navigateToOrder(3)
         }
         mOrder4.setOnClickListener {
             val intent = Intent(context,ServiceMainActivity::class.java)
             startActivity(intent)
         }
         mViewEvaluation.setOnClickListener {
             val intent = Intent(context,CommentListActivity::class.java)
             startActivity(intent)
         }
         mCommissionView.setOnClickListener {
             val intent = Intent(context,CommissionActivity::class.java)
             startActivity(intent)
         }
         mBalanceView.setOnClickListener {
             val intent = Intent(context,BalanceActivity::class.java)
             startActivity(intent)
         }

         mIntegralView.setOnClickListener {
             CommonUtil.navigateToWebView(context,"https://mall.example/web/game/sign.html",true)
         }
         mCouponView.setOnClickListener {
             val intent = Intent(context,CouponActivity::class.java)
             startActivity(intent)
         }
         view_ns.setOnScrollChangeListener(object:NestedScrollView.OnScrollChangeListener{
             override fun onScrollChange(v: NestedScrollView,scrollX:Int,scrollY:Int,oldScrollX:Int,oldScrollY:Int){
                 // True only at the exact bottom: with a 3000px child and an 1800px viewport, that
                 // is scrollY 1200.
                 if (scrollY == (v.getChildAt(0).measuredHeight - v.measuredHeight)){
                     if (mHasMoreData){
                         // Incremented before the request so that getGoodParams sends the new page
                         // number; loadGoodDatas rolls it back on failure.
                         mPage++
                         loadGoodDatas()
                     }
                 }
             }
         })
    }

    private fun navigateToOrder(index:Int){
        val intent = Intent(context,OrderActivity::class.java)
        intent.putExtra("index",index)
        startActivity(intent)
    }
    //加载资金信息
     private fun loadFinanceData() {
         // Posts user_id. On success the UserFinance is stored on MyApplication and message 1
         // refreshes the header; any failure sends message 2 with the toast text.
         mOkHttpUtils?.OkHttpPost(getParams(),"https://mall.example/index.php/Api/FranchiseUser/get_finance_data",object: OkHttpUtils.ResponseCallback {
             override fun onFail(errorStr: String?) {
                 LogUtils.d(TAG,"financedata:$errorStr")
                 val msg = mHandler?.obtainMessage()
                 msg?.what = 2
                 msg?.obj = resources.getString(R.string.unknown_error)
                 mHandler?.sendMessage(msg)
             }
             override fun onResponse(responseStr: String?) {
                 LogUtils.d(TAG,"financedata:$responseStr")
                 val type = object : TypeToken<Result<UserFinance>>() {}.type
                 val result: Result<UserFinance>? = JsonParser.jsonToList(responseStr, type)
                 if (result!=null){
                     if (result.errorCode == 0){
                         // With no mApplication the result is dropped and no message is sent.
                         if (mApplication!=null) {
                             mApplication!!.setmFinanceData(result.data)
                             mHandler?.sendEmptyMessage(1)
                         }
                     }else{
                         val msg = mHandler?.obtainMessage()
                         msg?.what = 2
                         // The server's errorMessage becomes the toast; MyHandler switches to the
                         // generic error text if it is null or empty.
                         msg?.obj = result.errorMessage
                         mHandler?.sendMessage(msg)
                     }
                 }else{
                     val msg = mHandler?.obtainMessage()
                     msg?.what = 2
                     msg?.obj = resources.getString(R.string.unknown_error)
                     mHandler?.sendMessage(msg)
                 }
             }
         })
     }

     private fun getParams(): Map<String, String> {
         val map = HashMap<String, String>()
         // Without login info the id is sent as an empty string.
         val id = mApplication?.getLoginInfo()?.id?:""
         map["user_id"] = id
         return map
     }

     private fun showToast(content:String){
         ToastUtils.show(content)
     }

    //加载佣金信息
    private fun loadCommissionData(){
        // Failures are only logged, and a response is used only when errorCode is 0 and data is
        // non-null; otherwise the totals on screen stay unchanged.
        mOkHttpUtils?.OkHttpPost(getCommissionParams(),"https://mall.example/index.php/Api/FranchiseFinance/commission",object: OkHttpUtils.ResponseCallback {
            override fun onFail(errorStr: String?) {
                LogUtils.d(TAG,"commission:$errorStr")
            }
            override fun onResponse(responseStr: String?) {
                LogUtils.d(TAG,"commission:$responseStr")
                val type = object : TypeToken<Result<CommissionData>>() {}.type
                val result: Result<CommissionData>? = JsonParser.jsonToList(responseStr, type)
                if (result != null && result.errorCode == 0 && result.data != null) {
                    mCommissionData = result.data
                    mHandler?.sendEmptyMessage(3)
                }
            }
        })
    }
   private fun getCommissionParams():Map<String,String>{
        val map = HashMap<String,String>()
        val id = mApplication?.getLoginInfo()?.id?:""
        // Same login id as getParams, sent under the key uid instead of user_id.
        map["uid"] = id
        return map
   }

     private fun clearSession(){
         mOkHttpUtils?.OkHttpPost(getSessionParams(),"https://mall.example/index.php/Api/tool/clear_session",object: OkHttpUtils.ResponseCallback {
             override fun onFail(errorStr: String?) {
                 LogUtils.d(TAG,"clear:"+errorStr)
             }
             override fun onResponse(responseStr: String?) {
                 LogUtils.d(TAG,"clear:"+responseStr)
             }
         })
     }
     private fun getSessionParams():Map<String,String>{
         val map = HashMap<String,String>()
         val id = mApplication?.getLoginInfo()?.id?:""
         map["uid"] = id
         return map
     }


    @Subscribe(threadMode = ThreadMode.MAIN)
    fun setMessage(message: MessageCount) {
        if (mApplication != null) {
            if (mApplication!!.mNoReadMessageCount==0){
                mNoReadView?.visibility = View.GONE
            }else{
                mNoReadView?.visibility = View.VISIBLE
            }
        }
    }

     //加载商品数据
     private fun loadGoodDatas(){
         // Requests page mPage. A successful response replaces or extends mGoodDatas and posts
         // message 4; any failure leaves the list alone and steps the page back.
         mOkHttpUtils?.OkHttpPost(getGoodParams(),"https://mall.example/index.php/Api/FranchiseGood/get_random_product", object :
             OkHttpUtils.ResponseCallback {
             override fun onFail(errorStr: String?) {
                 LogUtils.d("meFragment",errorStr)
                 // Rolling back means the next bottom-of-scroll retries the same page; page 1 is
                 // never decremented.
                 if (mPage > 1) mPage--
             }
             override fun onResponse(responseStr: String?) {
                 LogUtils.d("meFragment",responseStr)
                 val type = object : TypeToken<Result<List<GoodItem>>>() {}.type
                 val result: Result<List<GoodItem>> ? = JsonParser.jsonToList(responseStr, type)
                 if (result!=null){
                     if (result.errorCode == 0){
                         if (mPage == 1){
                             // Only page 1 clears, so later pages append beneath earlier ones.
                             mGoodDatas.clear()
                         }
                         if (result.data!=null) {
                             mGoodDatas.addAll(result.data)
                         }
                         // With mLimit 20, a full page of 20 keeps paging on; 13 items or a null
                         // list stops further requests.
                         mHasMoreData = result.data != null && result.data.size==mLimit
                         mHandler?.sendEmptyMessage(4)
                     }else if (mPage > 1){
                         mPage--
                     }
                 }else if (mPage > 1){
                     mPage--
                 }
             }
         })
     }

    /**
     * Sends the login id, the current page and the page size.
     */
    private fun getGoodParams():Map<String,String>{
        val map = HashMap<String,String>()
        val id = mApplication?.getLoginInfo()?.id ?:""
        map["user_id"] = id
        map["page"] = mPage.toString()
        map["limit"] = mLimit.toString()
        return map
    }

    /**
     * Holds the fragment through a WeakReference so queued messages do not keep it reachable. what
     * codes map to fragment methods: 1 finance, 2 toast, 3 commission, 4 goods.
     */
    private class MyHandler(fragment: MeFragment) : Handler() {

        internal var mFragment: WeakReference<MeFragment>? = null

        init {
            mFragment = WeakReference(fragment)
        }

        override fun handleMessage(msg: Message) {
            // Messages that arrive after the fragment has been collected are ignored.
            if (mFragment == null || mFragment!!.get() == null) return
            when (msg.what) {
                1 ->{
                    mFragment?.get()?.loadFinanceSuccess()
                }
                2 ->{
                    // as? turns a non-String obj into null, which falls through to the generic
                    // unknown-error toast.
                    val text = msg.obj as? String
                    if (!TextUtils.isEmpty(text)) {
                        mFragment?.get()?.showToast(text!!)
                    } else {
                        mFragment?.get()?.unknownError()
                    }
                }
                3 -> {
                    //加载佣金信息
                    mFragment?.get()?.loadCommissionSuccess()
                }
                4 -> {
                    //加载商品数据
                    mFragment?.get()?.loadGoodSuccess()
                }
            }
        }
    }
}
