/*
 * Shows one product's detail screen: onCreate fires two POST requests, one for the product detail
 * and one for a related item list. Their callbacks store results in activity fields and post
 * numbered messages to MyHandler, so view updates run on the thread that built the handler.
 * Message 1 refreshes the list, 2 shows a toast, 3 builds the image pager and 4 shows the error
 * view. The pager and text views live in a header inflated in initView and handed to the list
 * adapter. A scroll listener shows the title bar once the list scrolls past a fixed distance.
 */
package com.pelnodor.franchise.activity

import android.app.Activity
import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.support.v4.view.PagerAdapter
import android.support.v4.view.ViewPager
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.VideoView

import com.bumptech.glide.Glide
import com.google.gson.reflect.TypeToken
import com.pelnodor.franchise.EndLessOnScrollListener
import com.pelnodor.franchise.R
import com.pelnodor.franchise.adapter.EnjoyAdapter2
import com.pelnodor.franchise.base.SuperBaseActivity
import com.pelnodor.franchise.bean.DetailBannerItem
import com.pelnodor.franchise.bean.EnjoyItem
import com.pelnodor.franchise.bean.GoodDetail
import com.pelnodor.franchise.bean.Result
import com.pelnodor.franchise.utils.DensityUtil
import com.pelnodor.franchise.utils.JsonParser
import com.pelnodor.franchise.utils.LogUtils
import com.pelnodor.franchise.utils.OkHttpUtils
import com.pelnodor.franchise.view.RecyclerViewNoBugLinearLayoutManager
import com.pelnodor.franchise.widget.ViewPagerFixed
import kotlinx.android.synthetic.main.activity_enjoy_good_detail.*

import java.lang.ref.WeakReference

class EnjoyGoodDetailActivity : SuperBaseActivity() {

    private val TAG = "EnjoyGoodDetailActivity"
    private var mGoodId: String? = null
    private var mDatas = ArrayList<EnjoyItem>()
    private var mBannerDatas = ArrayList<DetailBannerItem>()
    private var mAdapter: EnjoyAdapter2? = null
    /**
     * Pixel threshold for showing the title bar, set in onCreate from 125dp; on a screen with
     * density 3 it is 375px.
     */
    private var mHeadMoveSize = 0
    private var mViewPager: ViewPagerFixed? = null
    private var mDotContainer: LinearLayout? = null
    private var mGoodnameTv: TextView? = null
    private var mPriceTv: TextView? = null
    private var mIndicatorTv: TextView? = null
    private var mAroundTv: TextView? = null
    private var mHandler: MyHandler? = null
    private var mOkHttpUtils: OkHttpUtils? = null
    private var mDetailData: GoodDetail? = null
    /**
     * Replaced with 0 when the pager is built, then follows onPageSelected.
     */
    private var mCurrentViewpagerIndex = 1

    private var mLayoutManager: RecyclerViewNoBugLinearLayoutManager? = null

    /**
     * Runs via message 3 after mDetailData is set. The comma-separated images string becomes one
     * image item (type 0) per entry, so "a.jpg,b.jpg" gives two pages and the indicator "1/2". An
     * empty string still splits into one empty entry, giving "1/1" and a page with no image
     * loaded.
     */
    private fun loadDetailSuccess() {
        mLoadingView?.stopAnim()
        mLoadingView?.visibility = View.GONE
        mDetailData?.apply {
            mGoodnameTv?.text = name
            val detailImages = images.split(",")
            mBannerDatas.clear()
            detailImages.forEach {
                val item = DetailBannerItem()
                item.url = it
                item.type = 0
                mBannerDatas.add(item)
            }
            val mPagerAdapter = MyPagerAdapter(mBannerDatas, this@EnjoyGoodDetailActivity)
            mIndicatorTv?.text = "1/" + mBannerDatas.size
            mViewPager?.adapter = mPagerAdapter
            mCurrentViewpagerIndex = 0
            mViewPager?.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
                override fun onPageScrollStateChanged(state: Int) {

                }

                override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

                }

                override fun onPageSelected(position: Int) {
                    mCurrentViewpagerIndex = position
                    // Positions are zero-based, so position 2 of 5 shows "3/5".
                    mIndicatorTv?.text = (position + 1).toString() + "/" + mBannerDatas.size
                }
            })
        }
    }

    /**
     * Chooses the message by the error string's prefix. An UnknownHostException gets the
     * no-network text and icon. Anything else, including the unknown_error text sent for a bad
     * response, gets the timeout text and icon.
     */
    private fun loadDetailFail(errorStr: String) {
        mLoadingView?.stopAnim()
        mLoadingView?.visibility = View.GONE
        if (errorStr.startsWith("java.net.UnknownHostException")) {
            mErrorView.setErrorText(resources.getString(R.string.load_error_unknown_host))
            mErrorView.setErrorImg(R.drawable.icon_nonet)
        } else {
            mErrorView.setErrorText(resources.getString(R.string.load_error_timeout))
            mErrorView.setErrorImg(R.drawable.icon_outime)
        }
        mLoadingView.stopAnim()
        mLoadingView.visibility = View.GONE
        mErrorView.visibility = View.VISIBLE
    }

    /**
     * mDatas was already refilled before message 1 was sent, so the adapter only needs notifying.
     * The "around" label shows only when the list is non-empty.
     */
    private fun loadEnjoySuccess() {
        mAdapter?.notifyDataSetChanged()
        if (mDatas.size > 0) {
            mAroundTv?.visibility = View.VISIBLE
        } else {
            mAroundTv?.visibility = View.GONE
        }
    }

    /**
     * The order matters. The client and handler must exist before the requests start. mGoodId must
     * be read before getParams_2 builds the parameters. initView must come before initEvent,
     * because the scroll listener is built with mLayoutManager and mAdapter.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_enjoy_good_detail)
        mOkHttpUtils = OkHttpUtils()
        mHandler = MyHandler(this)
        mGoodId = intent.getStringExtra("good_id")
        mHeadMoveSize = DensityUtil.dip2px(this, 125f)
        initView()
        initEvent()
        loadData()
        loadGoodDetail()
    }

    /**
     * Passes the end of the activity on to the loading view, which was animating while the detail
     * request ran.
     */
    override fun onDestroy() {
        super.onDestroy()
        mLoadingView?.recyclerAnim()
    }

    private fun initView() {
        // The header is inflated with no parent, and its views are looked up in the header because
        // the adapter, not the activity layout, displays it.
        val headView = layoutInflater.inflate(R.layout.head_enjoy_detail, null)
        if (null != headView) {
            mViewPager = headView.findViewById(R.id.act_detail_viewpager)
            mDotContainer = headView.findViewById(R.id.banner_dot_container)
            mGoodnameTv = headView.findViewById(R.id.name_tv)
            mPriceTv = headView.findViewById(R.id.price_tv)
            mIndicatorTv = headView.findViewById(R.id.indicator_tv)
            mAroundTv = headView.findViewById(R.id.around_tv)
        }
        mLayoutManager = RecyclerViewNoBugLinearLayoutManager(this)
        mRecyclerView.layoutManager = mLayoutManager
        mAdapter = EnjoyAdapter2(mDatas, this)
        mAdapter?.setHeadView(headView)
        mRecyclerView.adapter = mAdapter
    }

    private fun initEvent() {
        mBackView.setOnClickListener { finish() }
        mBackView2.setOnClickListener { finish() }
        // The title bar is toggled only when the offset is strictly above or below mHeadMoveSize;
        // an offset exactly equal to it leaves the bar as it is. onLoadMore is empty, so scrolling
        // to the end requests nothing more.
        mRecyclerView.addOnScrollListener(object : EndLessOnScrollListener(mLayoutManager, mAdapter) {
            override fun onScrollY(currentY: Int) {
                // Y轴滚动距离
                if (currentY > mHeadMoveSize) {
                    if (mTitleView.visibility == View.GONE) {
                        mTitleView.visibility = View.VISIBLE
                    }
                } else if (currentY < mHeadMoveSize) {
                    if (mTitleView.visibility == View.VISIBLE) {
                        mTitleView.visibility = View.GONE
                    }
                }
            }

            override fun onLoadMore() {
            }
        })
    }

    /**
     * A network failure and a non-zero errorCode both send message 2 with the generic text, so a
     * list failure only shows a toast and never the error view.
     */
    private fun loadData() {
        // 加载数据
        mOkHttpUtils?.OkHttpPost(getParams_2(), "https://mall.app.example/index.php/Api/enjoy/get_good_enjoy_list", object : OkHttpUtils.ResponseCallback {
            override fun onFail(errorStr: String?) {
                LogUtils.d(TAG, "data:" + errorStr)
                val msg = mHandler?.obtainMessage()
                msg?.obj = resources.getString(R.string.unknown_error)
                msg?.what = 2
                mHandler?.sendMessage(msg)
            }

            override fun onResponse(responseStr: String?) {
                LogUtils.d(TAG, "data:" + responseStr)
                val resultBean = JsonParser.jsonToList<Result<List<EnjoyItem>>>(responseStr,
                        object : TypeToken<Result<List<EnjoyItem>>>() {}.type)
                // The list is replaced before message 1 is posted, so the adapter sees the new
                // items when it is notified.
                if (resultBean?.errorCode == 0 && null != resultBean.data) {
                    mDatas.clear()
                    mDatas.addAll(resultBean.data!!)
                    mHandler?.sendEmptyMessage(1)
                } else {
                    val msg = mHandler?.obtainMessage()
                    msg?.obj = resources.getString(R.string.unknown_error)
                    msg?.what = 2
                    mHandler?.sendMessage(msg)
                }
            }
        })
    }

    /**
     * Shared by both requests. A missing login falls back to uid "0" and a missing id to an empty
     * good_id, so a logged-out user sends {uid="0", good_id=<extra>}.
     */
    fun getParams_2(): Map<String, String> {
        val param = HashMap<String, String>()
        val uid = mApplication?.loginInfo?.id ?: "0"
        param["uid"] = uid
        param["good_id"] = mGoodId ?: ""
        return param
    }

    /**
     * Holds the activity only weakly, so pending messages do not keep a finished activity alive; a
     * message that arrives after the activity is collected is dropped.
     */
    private class MyHandler(activity: EnjoyGoodDetailActivity) : Handler() {
        internal var mActivity: WeakReference<EnjoyGoodDetailActivity>? = null

        init {
            mActivity = WeakReference(activity)
        }

        override fun handleMessage(msg: Message) {
            if (mActivity == null || mActivity?.get() == null) {
                return
            }
            when (msg.what) {
                1 -> {
                    mActivity?.get()?.loadEnjoySuccess()
                }

                2 -> {
                    // Every sender of message 2 puts a string resource in obj, which makes this
                    // cast hold.
                    mActivity?.get()?.showToast(msg.obj as String)
                }

                3 -> {
                    mActivity?.get()?.loadDetailSuccess()
                }

                4 -> {
                    mActivity?.get()?.loadDetailFail(msg.obj as String)
                }
            }
        }
    }

    /**
     * The loading view is shown before the request and hidden by both loadDetailSuccess and
     * loadDetailFail. On failure the raw error string is forwarded so loadDetailFail can test its
     * exception prefix.
     */
    private fun loadGoodDetail() {
        mLoadingView?.visibility = View.VISIBLE
        mLoadingView?.startAnim()
        mOkHttpUtils?.OkHttpPost(getParams_2(), "https://mall.app.example/index.php/Api/enjoy/load_good_detail", object : OkHttpUtils.ResponseCallback {
            override fun onFail(data: String?) {
                LogUtils.d(TAG, "detail:" + data)
                val msg = mHandler?.obtainMessage()
                msg?.obj = data
                msg?.what = 4
                mHandler?.sendMessage(msg)
            }

            override fun onResponse(data: String?) {
                LogUtils.d(TAG, "detail:" + data)
                val type = object : TypeToken<Result<GoodDetail>>() {}.type
                val resultBean = JsonParser.jsonToList<Result<GoodDetail>>(data, type)
                if (resultBean?.errorCode == 0 && resultBean.data != null) {
                    mDetailData = resultBean.data
                    mHandler?.sendEmptyMessage(3)
                } else {
                    val msg = mHandler?.obtainMessage()
                    msg?.what = 4
                    msg?.obj = resources.getString(R.string.unknown_error)
                    mHandler?.sendMessage(msg)
                }
            }
        })
    }

    /**
     * Each page is the view itself: type 0 becomes a centre-cropped ImageView, and any other type
     * becomes a VideoView that starts playing as soon as it is instantiated. Because the returned
     * object is the view, isViewFromObject is an identity check and destroyItem removes that same
     * view.
     */
    inner class MyPagerAdapter(private val mDatas: List<DetailBannerItem>?, private val mContext: Context) : PagerAdapter() {

        override fun getCount(): Int {
            return mDatas?.size ?: 0
        }

        override fun isViewFromObject(view: View, `object`: Any): Boolean {
            return view === `object`
        }

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val item = mDatas?.get(position)
            if (item != null) {
                if (item.type == 0) {
                    val imageView = ImageView(mContext)
                    imageView.scaleType = ImageView.ScaleType.CENTER_CROP
                    // Skips Glide when the url is empty or the activity is already destroyed,
                    // since Glide refuses to start a load for a destroyed activity. The image is
                    // requested at a fixed 360dp square size.
                    if (!TextUtils.isEmpty(item.url) && !(mContext as Activity).isDestroyed) {
                        Glide.with(mContext)
                                .load(item.url)
                                .override(DensityUtil.dip2px(mContext, 360f), DensityUtil.dip2px(mContext, 360f))
                                .centerCrop()
                                .into(imageView)
                    }
                    container.addView(imageView)
                    return imageView
                } else {
                    val videoView = VideoView(mContext)
                    videoView.setVideoURI(Uri.parse(item.url))
                    videoView.start()
                    container.addView(videoView)
                    return videoView
                }
            }
            return Any()
        }

        override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
            container.removeView(`object` as View)
        }
    }
}
