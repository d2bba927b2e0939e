/*
 * Builds a two-pane category screen: a left list of section names and a right list of category
 * blocks, with a brand grid as the right list's header and a fixed activity grid as its footer.
 * Two POST requests fill shared lists in place, and their callbacks post message ids 1 or 3 to a
 * Handler, whose handleMessage refreshes the matching adapters. Left and right are kept in step
 * through mCurrentIndex, which is used as one index for both lists: tapping left scrolls right,
 * and scrolling right re-highlights left. A scan button runs a camera-permission check, opens a
 * scan screen, and sends a successful scan to a lookup request whose reply picks the next screen.
 */
package com.pelnodor.franchise.fragment

import android.Manifest
import android.content.DialogInterface
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.provider.Settings
import android.support.v4.app.ActivityCompat
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.support.v4.view.PagerAdapter
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.bumptech.glide.Glide
import com.google.gson.reflect.TypeToken
import com.hjq.toast.ToastUtils
import com.pelnodor.franchise.MyApplication
import com.pelnodor.franchise.R
import com.pelnodor.franchise.activity.CartActivity
import com.pelnodor.franchise.activity.CodeResultActivity
import com.pelnodor.franchise.activity.GoodDetailActivity
import com.pelnodor.franchise.activity.NewerActivity
import com.pelnodor.franchise.activity.ScanActivity
import com.pelnodor.franchise.activity.SearchActivity
import com.pelnodor.franchise.activity.YangActivity
import com.pelnodor.franchise.activityresult.ResultCallback
import com.pelnodor.franchise.adapter.ActiveAdapter
import com.pelnodor.franchise.adapter.BrandAdapter
import com.pelnodor.franchise.adapter.LeftCategoryAdapter
import com.pelnodor.franchise.adapter.RightCategoryNewAdapter
import com.pelnodor.franchise.base.HeadAndFooterAdapter
import com.pelnodor.franchise.bean.ActiveItem
import com.pelnodor.franchise.bean.BrandItem
import com.pelnodor.franchise.bean.Category1
import com.pelnodor.franchise.bean.CategoryBanner
import com.pelnodor.franchise.bean.Result
import com.pelnodor.franchise.extend.startActivityForResult
import com.pelnodor.franchise.utils.CommonUtil
import com.pelnodor.franchise.utils.DensityUtil
import com.pelnodor.franchise.utils.JsonParser
import com.pelnodor.franchise.utils.LogUtils
import com.pelnodor.franchise.utils.OkHttpUtils
import com.pelnodor.franchise.utils.StatusBarUtils
import com.pelnodor.franchise.view.MyGridLayoutManager
import com.pelnodor.franchise.view.RecyclerViewNoBugLinearLayoutManager
import java.lang.ref.WeakReference
import org.json.JSONObject

class CategoryFragment : Fragment() {
    /**
     * Returns the fragment's view with a non-null assertion, so every lookup through it throws if
     * it runs before onCreateView returns a view or after that view is gone.
     */
    private fun requireView() = view!!

    private val TAG = "CategoryFragment"

    private var myApplication: MyApplication? = null

    private var mRootview: View? = null

    private var mDialog: AlertDialog? = null

    /**
     * Created on the thread that runs onCreateView, so handleMessage, and with it every adapter
     * refresh after a load, runs on that thread's looper.
     */
    private var mHandler: MyHandler? = null
    private var mOkHttpUtils: OkHttpUtils? = null

    /**
     * Holds one permission; index 0 is read in checkScanPermission and onRequestPermissionsResult.
     */
    private val permissions = arrayOf(Manifest.permission.CAMERA)
    /**
     * Matched in onRequestPermissionsResult so only this fragment's own request triggers scanning.
     */
    private val SCAN_PERMISSION_REQUEST_CODE = 101

    /**
     * The right adapter is built on this exact list at field initialisation, so loadData refills
     * it with clear and addAll; assigning a new list would leave the adapter showing the old one.
     */
    private var mDatas = ArrayList<Category1>()
    private var mLeftAdapter: LeftCategoryAdapter? = null
    /**
     * Built before onCreateView, so it already exists when getHeadView and getFootView attach
     * their views to it.
     */
    private var mRightAdapterNew: RightCategoryNewAdapter? = RightCategoryNewAdapter(mDatas)
    private var mBrandAdapter: BrandAdapter? = null
    private var mActiveAdapter: ActiveAdapter? = null
    /**
     * Holds the categories plus one entry before them and one after, so its indices sit beside the
     * right list's header, category rows and footer. The left adapter shares this instance.
     */
    private var mLeftDatas: ArrayList<Category1>? = ArrayList(0)
    /**
     * Shared with mBrandAdapter and refilled in place by loadBrandData.
     */
    private var mBrandDatas: ArrayList<BrandItem>? = ArrayList<BrandItem>()
    private var mActiveDatas = ArrayList<ActiveItem>()

    private var mBrandRecyclerView: RecyclerView? = null
    private var mHeadView: View? = null

    private var mActiveRecyclerView: RecyclerView? = null

    /**
     * Index of the highlighted left entry and of the right row last scrolled to. It starts at 0,
     * which matches the selection loadData sets, and it lets repeated taps or scroll events on the
     * same index skip the refresh.
     */
    private var mCurrentIndex = 0

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // The HTTP helper and the Handler are created before the view exists, because
        // onViewCreated starts requests at once.
        mOkHttpUtils = OkHttpUtils()
        mHandler = MyHandler(this)
        myApplication = activity?.application as? MyApplication
        mRootview = inflater.inflate(R.layout.frag_category, container, false)
        return mRootview
    }

    /**
     * Order matters: initData creates mLeftAdapter and mActiveAdapter, and initEvent calls them
     * through ?., so swapping the two would silently attach no item listeners. The loads come last
     * because their callbacks notify the adapters built here.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        initData()
        initEvent()
        loadData()
        loadBrandData()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Drops queued load messages so none is handled after the fragment is destroyed.
        mHandler?.removeCallbacksAndMessages(null)
    }

    /**
     * 初始化数据
     */
    private fun initData() {
        //刘海屏适配
        var statusBar = StatusBarUtils.getStatusBarHeight(context)
        (requireView().findViewById<View>(R.id.mStatusView).layoutParams as LinearLayout.LayoutParams).height = statusBar

        //左侧大类
        var lm = RecyclerViewNoBugLinearLayoutManager(context)
        // Left list of section names; its adapter shares mLeftDatas, which loadData fills.
        requireView().findViewById<RecyclerView>(R.id.frag_cate_left_recyc).layoutManager = lm
        mLeftAdapter = LeftCategoryAdapter(mLeftDatas, context)
        requireView().findViewById<RecyclerView>(R.id.frag_cate_left_recyc).adapter = mLeftAdapter

        //右侧大类
        var lm2 = RecyclerViewNoBugLinearLayoutManager(context)
        requireView().findViewById<RecyclerView>(R.id.frag_cate_right_recyc).layoutManager = lm2
        //头部、尾部
        getHeadView()
        // Header and footer are both attached to mRightAdapterNew before it is set on the right
        // list.
        getFootView()
        requireView().findViewById<RecyclerView>(R.id.frag_cate_right_recyc).adapter = mRightAdapterNew
    }

    /**
     * 获取品牌精选
     */
    private fun getHeadView() {
        // Inflated with no parent, since the view is handed to the right adapter as its header
        // instead of being added to a container here.
        mHeadView = layoutInflater.inflate(R.layout.head_cate_brand, null)
        mBrandRecyclerView = mHeadView?.findViewById(R.id.rv)
        // Brands are shown three per row.
        mBrandRecyclerView?.layoutManager = MyGridLayoutManager(context, 3)
        // The assertion holds because mBrandDatas starts as an empty list and is only refilled,
        // never reassigned.
        mBrandAdapter = BrandAdapter(mBrandDatas!!, requireContext())
        mBrandRecyclerView?.adapter = mBrandAdapter
        mRightAdapterNew?.setHeaderView(mHeadView)
    }

    /**
     * 获取活动专区
     */
    private fun getFootView() {
        var footView = layoutInflater.inflate(R.layout.foot_category, null)
        mActiveRecyclerView = footView.findViewById(R.id.rv)
        mActiveRecyclerView?.layoutManager = MyGridLayoutManager(context, 3)
        // activeNames and activeImages must stay the same length and in matching order, since imageIndex
        // steps through both together. The click handler's positions 0 to 4 follow this order.
        var activeNames = arrayOf("茶样申请", "新品上市", "名品展播", "门店爆款", "产品众筹")
        var activeImages = intArrayOf(
            R.drawable.home_tab8,
            R.drawable.home_tab3,
            R.drawable.home_tab_cha,
            R.drawable.home_tab_bao,
            R.drawable.home_tab_si
        )
        // Each name takes the image at the same index, so the five names map to the five drawables
        // in order.
        var imageIndex = 0
        // Clearing first keeps a second call from doubling the five entries.
        mActiveDatas.clear()
        activeNames.forEach {
            var activeItem = ActiveItem()
            activeItem.name = it
            activeItem.image = activeImages[imageIndex++]
            mActiveDatas.add(activeItem)
        }
        mActiveAdapter = ActiveAdapter(mActiveDatas, requireContext())
        // A title row placed above the activity grid through the adapter's head view.
        var titleView = layoutInflater.inflate(R.layout.head_category_frag, null)
        titleView.findViewById<TextView>(R.id.title_tv).text = "活动专区"
        mActiveAdapter?.setHeadView(titleView)
        mActiveRecyclerView?.adapter = mActiveAdapter
        mRightAdapterNew?.setFooterView(footView)
    }

    /**
     * Wires the left-list taps, the right-list scroll sync, the activity-grid taps and the three
     * toolbar buttons. It must run after initData, since it relies on the adapters built there.
     */
    public fun initEvent() {

        mLeftAdapter?.setOnItemClickListener(object :
            HeadAndFooterAdapter.OnItemClickListener {
            override fun onItemClick(position: Int) {
                // A tap on the entry already selected does nothing. Otherwise, for example,
                // tapping position 3 marks only entry 3 as selected, redraws the left list and
                // scrolls the right list so its item 3 sits at the top with no offset.
                if (position != mCurrentIndex) {
                    mCurrentIndex = position
                    mLeftDatas?.forEachIndexed { index, item ->
                        item.isSelect = index == position
                    }
                    mLeftAdapter?.notifyDataSetChanged()
                    // The cast assumes the manager installed in initData is a LinearLayoutManager.
                    requireView().findViewById<RecyclerView>(R.id.frag_cate_right_recyc).layoutManager.run {
                        (this as LinearLayoutManager).scrollToPositionWithOffset(position, 0)
                    }
                }
            }
        })

        requireView().findViewById<RecyclerView>(R.id.frag_cate_right_recyc).run {
            addOnScrollListener(object : RecyclerView.OnScrollListener() {

                // Runs for every scroll of the right list, including the one a left tap starts.
                // The topmost visible right item decides the left highlight: if position 2 is
                // first visible, only left entry 2 is selected.
                override fun onScrolled(recyclerView: RecyclerView?, dx: Int, dy: Int) {
                    //RecyclerView可视区域的第一个位置item的position值。
                    var view = requireView().findViewById<RecyclerView>(R.id.frag_cate_right_recyc)
                    // findFirstVisibleItemPosition returns -1 while the list has no visible items;
                    // mCurrentIndex then becomes -1 and no left entry is marked.
                    var firstPos =
                        (view.layoutManager as LinearLayoutManager).findFirstVisibleItemPosition()
                    //更新左侧列表状态
                    if (firstPos != mCurrentIndex) {
                        mCurrentIndex = firstPos
                        mLeftDatas?.forEachIndexed { index, item ->
                            item.isSelect = index == firstPos
                        }
                        mLeftAdapter?.notifyDataSetChanged()
                    }
                }
            })
        }

        mActiveAdapter?.setOnItemClickListener(object : HeadAndFooterAdapter.OnItemClickListener {
            override fun onItemClick(position: Int) {
                // Positions follow the order of activeNames built in getFootView. Positions outside 0
                // to 4 do nothing.
                when(position) {
                    0 -> {
                        var intent = Intent(context, YangActivity::class.java)
                        startActivity(intent)
                    }
                    1 -> {
                        var intent = Intent(context, NewerActivity::class.java)
                        startActivity(intent)
                    }
                    2 -> {
                        CommonUtil.navigateToFullWebView(context, "http://mall.example/index.php/wap/label/index.html?code=mingpinzhanbo",true)
                    }
                    3 -> {
                        CommonUtil.navigateToFullWebView(context, "http://mall.example/index.php/wap/label/index.html?code=xinpinsudi",true)
                    }
                    4 -> {
                        CommonUtil.navigateToFullWebView(context, "http://mall.example/index.php/wap/label/index.html?code=zhangguisixiang",true)
                    }
                }
            }

        })

        //扫码
        requireView().findViewById<RelativeLayout>(R.id.mScanView).setOnClickListener(object :
            View.OnClickListener {
            // Scanning starts only once the camera permission is confirmed, either here or in
            // onRequestPermissionsResult.
            override fun onClick(v: View?) {
                checkScanPermission()
            }
        })

        //搜索
        requireView().findViewById<RelativeLayout>(R.id.mSearchView).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(v: View?) {
                var intent = Intent(context, SearchActivity::class.java)
                startActivity(intent)
            }
        })

        //购物车
        requireView().findViewById<RelativeLayout>(R.id.mCartView).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(v: View?) {
                var intent = Intent(context, CartActivity::class.java)
                startActivity(intent)
            }
        })

    }

    /**
     * Handles only this fragment's scan request, and only when a result is present; an interrupted
     * request delivers an empty array and is ignored.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == SCAN_PERMISSION_REQUEST_CODE && grantResults.isNotEmpty()) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                scan()
            } else {
                // After a denial, shouldShowRequestPermissionRationale is false when the system
                // will no longer show its prompt, so the dialog sends the user to the settings
                // page. When it is true nothing is shown, and the next tap on the scan button asks
                // again.
                if (!ActivityCompat.shouldShowRequestPermissionRationale(
                        activity,
                        permissions[0]
                    )
                ) {
                    showRationale("获取照相机权限", "我们需要获取相机权限，完成扫码功能")
                }
            }
        }
    }

    /**
     * The dialog is kept in mDialog so both buttons can dismiss it. The positive button opens this
     * app's details page in system settings through a package URI.
     */
    protected fun showRationale(title: String, message: String) {
        mDialog = AlertDialog.Builder(context).setTitle(title)
            .setMessage(message + "\n设置路径：设置->应用->玉米豆->权限")
            .setPositiveButton("去设置", object : DialogInterface.OnClickListener {
                override fun onClick(di: DialogInterface?, i: Int) {
                    var intent: Intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                    val uri = Uri.parse("package:" + requireActivity().packageName)
                    intent.setData(uri)
                    startActivity(intent)
                    mDialog?.dismiss()
                }
            })
            .setNegativeButton("取消", object : DialogInterface.OnClickListener {
                override fun onClick(di: DialogInterface?, i: Int) {
                    mDialog?.dismiss()
                }
            }).create()
        mDialog?.show()
    }

    private fun checkScanPermission() {
        // Below Android M, permissions are granted at install time, so scanning starts without a
        // runtime check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(
                    context,
                    permissions[0]
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                ActivityCompat.requestPermissions(
                    activity,
                    permissions,
                    SCAN_PERMISSION_REQUEST_CODE
                )
            } else {
                scan()
            }
        } else {
            scan()
        }
    }

    /**
     * 开始扫码
     */
    private fun scan() {
        var intent = Intent(context, ScanActivity::class.java)
        // Uses the startActivityForResult extension with a callback instead of onActivityResult. A
        // null intent or bundle ends the flow with no message.
        activity.startActivityForResult(intent, object : ResultCallback {
            override fun onResult(data: Intent?) {
                if (data != null) {
                    var bundle = data.getExtras()
                    if (bundle != null) {
                        // result_type 1 carries the decoded text in result_string, and 2 reports a
                        // decode failure. Any other value is ignored.
                        if (bundle.getInt("result_type") == 1) {
                            //成功
                            var result = bundle.getString("result_string")
                            if (TextUtils.isEmpty(result)) {
                                showToast("二维码内容为空")
                            } else {
                                //请求查询条码
                                uploadQrcode(result)
                            }
                        } else if (bundle.getInt("result_type") == 2) {
                            //失败
                            showToast("解析二维码失败")
                        }
                    }
                }
            }
        })
    }

    /**
     * 分类
     */
    fun loadData() {
        // Sends the uid and expects a Result wrapping a list of Category1. Only errorCode 0 with
        // non-null data changes any state; failures are only logged.
        mOkHttpUtils?.OkHttpPost(
            getParams(),
            "https://mall.example/index.php/Api/FranchiseGood/get_good_class",
            object : OkHttpUtils.ResponseCallback {
                override fun onFail(errorStr: String?) {
                    LogUtils.d(TAG, errorStr)
                }

                override fun onResponse(responseStr: String?) {
                    LogUtils.d(TAG, responseStr)
                    // The anonymous TypeToken subclass keeps the full generic type, which Gson
                    // needs to build the nested list.
                    var type = object : TypeToken<Result<ArrayList<Category1>>>() {

                    }.type
                    val result = JsonParser.jsonToList(
                        responseStr,
                        type
                    ) as Result<ArrayList<Category1>>?
                    var categories = result?.data
                    if (result != null && result.errorCode == 0 && categories != null) {
                        //分类
                        mDatas.clear()
                        mDatas.addAll(categories)
                        mLeftDatas?.clear()
                        mLeftDatas?.addAll(categories)
                        // Adds a synthetic entry in front of and behind the categories. For
                        // example, 4 categories give mDatas 4 items and mLeftDatas 6: index 0 is
                        // the brand section, 1 to 4 the categories and 5 the activity section.
                        var category1 = Category1()
                        category1.name = "品牌精选"
                        mLeftDatas?.add(0, category1)
                        var category2 = Category1()
                        category2.name = "活动专区"
                        mLeftDatas?.add(category2)
                        //初始化选中状态
                        mLeftDatas?.forEachIndexed { index, item ->
                            item.isSelect = index == 0
                        }
                        // Message 1 makes MyHandler call loadSuccess, which redraws both lists.
                        mHandler?.sendEmptyMessage(1)
                    }
                }
            })
    }

    fun getParams(): Map<String, String> {
        var map = HashMap<String, String>()
        // An empty uid is sent when there is no application instance or no login info.
        map.put("uid", myApplication?.getLoginInfo()?.id ?: "")
        return map
    }

    fun loadSuccess() {
        // Both adapters are notified because loadData changes both mLeftDatas and mDatas.
        mLeftAdapter?.notifyDataSetChanged()
        mRightAdapterNew?.notifyDataSetChanged()
    }

    fun loadFail() {

    }

    /**
     * 展示提示信息
     */
    private fun showToast(str: String) {
        ToastUtils.show(str)
    }

    /**
     * 请求二维码查询
     */
    private fun uploadQrcode(url: String) {
        // Sends the scanned text under the key url. On error_code 0, data.type picks the action: 1
        // opens goods detail with result as good_id; 3 opens http or https text in the web view
        // and shows any other text on the code-result screen; other types do nothing.
        mOkHttpUtils?.OkHttpPost(
            getCodeParams(url),
            "https://mall.example/index.php/Api/qrcode/parse_code",
            object : OkHttpUtils.ResponseCallback {
                override fun onFail(errorStr: String?) {
                    LogUtils.d(TAG, "qrcode:${errorStr}")
                }

                override fun onResponse(responseStr: String?) {
                    LogUtils.d(TAG, "qrcode:${responseStr}")
                    // getInt, getJSONObject and getString throw JSONException when a key is
                    // missing, and the JSONObject constructor throws on text that is not JSON;
                    // each such case ends in the catch block with no action.
                    try {
                        var jsonObject = JSONObject(responseStr)
                        var errorCode = jsonObject.getInt("error_code")
                        if (errorCode == 0) {
                            //查询成功
                            var jsonObject = jsonObject.getJSONObject("data")
                            if (jsonObject != null) {
                                //获取返回的结果及解析的类型
                                var type = jsonObject.getString("type")
                                var result = jsonObject.getString("result")
                                // An empty result skips all routing, whatever the type.
                                if (!TextUtils.isEmpty(result)) {
                                    when (type) {
                                        "1" -> {
                                            var intent = Intent(context, GoodDetailActivity::class.java)
                                            intent.putExtra("good_id", result)
                                            startActivity(intent)
                                        }
                                        "2" -> {
                                        }
                                        "3" -> {
                                            //链接直接打开，否则展示条码结果
                                            if (result.startsWith("http://") || result.startsWith("https://")) {
                                                CommonUtil.navigateToFullWebView(context, result, true)
                                            } else {
                                                var intent = Intent(context, CodeResultActivity::class.java)
                                                intent.putExtra("code", result)
                                                startActivity(intent)
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    } catch (e: java.lang.Exception) {
                    }
                }
            })
    }

    private fun getCodeParams(url: String): Map<String, String> {
        // The scanned text is the only parameter of the lookup.
        var map = HashMap<String, String>()
        map.put("url", url)
        return map
    }

    /**
     * 品牌数据
     */
    private fun loadBrandData() {
        // Same request and check pattern as loadData, but it fills mBrandDatas and sends message 3
        // so only the brand grid is redrawn.
        mOkHttpUtils?.OkHttpPost(
            getParams(),
            "https://mall.example/index.php/Api/FranchiseGood/load_brand_list",
            object : OkHttpUtils.ResponseCallback {
                override fun onFail(errorStr: String?) {
                    LogUtils.d(TAG, "brand:${errorStr}")
                }

                override fun onResponse(responseStr: String?) {
                    LogUtils.d(TAG, "brand:${responseStr}")
                    var type = object : TypeToken<Result<ArrayList<BrandItem>>>() {

                    }.type
                    val result = JsonParser.jsonToList(
                        responseStr,
                        type
                    ) as Result<ArrayList<BrandItem>>?
                    var brands = result?.data
                    if (result != null && result.errorCode == 0 && brands != null) {
                        //品牌
                        mBrandDatas?.clear()
                        mBrandDatas?.addAll(brands)
                        mHandler?.sendEmptyMessage(3)
                    }
                }
            })
    }

    private fun loadBrandSuccess() {
        // Runs from MyHandler on message 3, after mBrandDatas has been refilled.
        mBrandAdapter?.notifyDataSetChanged()
    }

    /**
     * 定位到分类位置
     */
    public fun setSelectIndex(index: Int) {
        if (mCurrentIndex != index) {
            mCurrentIndex = index
            mLeftDatas?.forEachIndexed { position, item ->
                item.isSelect = mCurrentIndex == position
            }
            mLeftAdapter?.notifyDataSetChanged()
            requireView().findViewById<RecyclerView>(R.id.frag_cate_right_recyc).layoutManager.run {
                (this as LinearLayoutManager).scrollToPositionWithOffset(mCurrentIndex, 0)
            }
        }
    }

    /**
     * Holds the fragment only through a WeakReference, so queued messages do not keep it alive.
     * Each case checks get() before calling, and does nothing once the fragment has been
     * collected.
     */
    private class MyHandler(fragment: CategoryFragment) : Handler() {

        internal var mFragment: WeakReference<CategoryFragment>? = null

        init {
            mFragment = WeakReference(fragment)
        }

        override fun handleMessage(msg: Message) {
            when (msg.what) {
                // Message ids: 1 after categories load, 2 calls loadFail, 3 after brands load. Any
                // other id is ignored.
                1 -> {
                    //成功
                    if (mFragment?.get() != null) {
                        mFragment?.get()!!.loadSuccess()
                    }
                }
                2 -> {
                    //失败
                    if (mFragment?.get() != null) {
                        mFragment?.get()!!.loadFail()
                    }
                }
                3 -> {
                    //品牌加载成功
                    if (mFragment?.get() != null) {
                        mFragment?.get()!!.loadBrandSuccess()
                    }
                }
            }
        }
    }

    /**
     * Pager adapter whose pages are single ImageViews built from a list of CategoryBanner; an
     * empty or null list yields zero pages.
     */
    inner class MyPagerAdapter : PagerAdapter {

        private var mDatas: List<CategoryBanner>? = null

        constructor(datas: List<CategoryBanner>?) {
            mDatas = datas
        }

        override fun getCount(): Int {
            return mDatas?.size ?: 0
        }

        override fun isViewFromObject(view: View, `object`: Any): Boolean {
            // instantiateItem returns the page view itself, so identity comparison is enough.
            return view == `object`
        }

        override fun getItemPosition(`object`: Any?): Int {
            // POSITION_NONE makes the pager discard and rebuild every page on
            // notifyDataSetChanged.
            return POSITION_NONE
        }

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            var view = ImageView(context)
            view.scaleType = ImageView.ScaleType.CENTER_CROP
            // An empty image string leaves the page blank, and no load starts once the activity is
            // destroyed. Each image is resized to 280 by 130 dp, converted to pixels, and
            // center-cropped.
            if (!TextUtils.isEmpty(mDatas!!.get(position).image)) {
                if (!requireActivity().isDestroyed) {
                    Glide.with(
                        context!!
                    )
                        .load(mDatas!!.get(position).image)
                        .override(
                            DensityUtil.dip2px(context, 280f),
                            DensityUtil.dip2px(context, 130f)
                        )
                        .centerCrop()
                        .into(view)
                }
            }
            view.setOnClickListener(View.OnClickListener {
                // type 1 treats the banner's url as a goods id; type 0 opens the url in the full
                // web view. Any other type makes the click do nothing.
                if (mDatas!!.get(position).type == "1") {
                    //商品详情
                    var intent = Intent(context, GoodDetailActivity::class.java)
                    intent.putExtra("good_id", mDatas!!.get(position).url)
                    startActivity(intent)
                } else if (mDatas!!.get(position).type == "0") {
                    CommonUtil.navigateToFullWebView(context, mDatas!!.get(position).url,true)
                }
            })
            container.addView(view)
            return view
        }

        override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
            // Removes the view that instantiateItem added, which is the same object the pager
            // passes back here.
            container.removeView(`object` as View)
        }
    }
}
