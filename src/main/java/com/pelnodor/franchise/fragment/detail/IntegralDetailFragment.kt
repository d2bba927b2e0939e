/*
 * Shows one points-priced good: a header with an image banner, an optional video player with a
 * seek bar, and name, price and stock text, all inside a two-column RecyclerView of recommended
 * goods, plus a WebView that loads the good's detail page. The host passes the detail data in
 * through refreshUi, and recommendations are fetched by an HTTP POST started from onViewCreated.
 * The network callbacks and the WebView's JavaScript bridge do not touch views directly; they send
 * message codes to a Handler, which calls loadRecommendSuccess or showPicDialog. The root view is
 * cached and set up only once, and refreshUi needs the views that initView looks up, so it must
 * run after onViewCreated.
 */
package com.pelnodor.franchise.fragment.detail

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.Paint
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.support.v4.app.Fragment
import android.support.v4.view.PagerAdapter
import android.support.v4.view.ViewPager
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.SpannableString
import android.text.Spanned
import android.text.TextUtils
import android.text.style.ImageSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.widget.ImageView
import android.widget.TextView
import android.widget.VideoView

import com.bumptech.glide.Glide
import com.google.gson.reflect.TypeToken
import com.pelnodor.franchise.EndLessOnScrollListener
import com.pelnodor.franchise.MyApplication
import com.pelnodor.franchise.R
import com.pelnodor.franchise.activity.GoodDetailActivity
import com.pelnodor.franchise.adapter.GoodDetailAdapter
import com.pelnodor.franchise.bean.DetailBannerItem
import com.pelnodor.franchise.bean.GoodItem
import com.pelnodor.franchise.bean.IntegralGoodDetail
import com.pelnodor.franchise.bean.Result
import com.pelnodor.franchise.bean.eventMessage.SavePicMessage
import com.pelnodor.franchise.utils.DateUtils
import com.pelnodor.franchise.utils.DensityUtil
import com.pelnodor.franchise.utils.JsonParser
import com.pelnodor.franchise.utils.LogUtils
import com.pelnodor.franchise.utils.OkHttpUtils
import com.pelnodor.franchise.view.MyGridLayoutManager
import com.pelnodor.franchise.widget.ItemWebView
import com.pelnodor.franchise.widget.SlideDetailsLayout
import com.zhouyou.view.seekbar.SignSeekBar

import java.lang.ref.WeakReference

import org.greenrobot.eventbus.EventBus

class IntegralDetailFragment : Fragment() {
    private var mRootView: View? = null
    private var mHeadView: View? = null
    private var mBottomView: View? = null
    private var mShareView: View? = null
    private var mViewPager: ViewPager? = null
    private var mIndicatorTv: TextView? = null
    private var mGoodNameTv: TextView? = null
    private var mPriceTv: TextView? = null
    private var mIntegralTv: TextView? = null
    private var mSalePriceTv: TextView? = null
    private var mStockTv: TextView? = null
    private var mSaleNumberTv: TextView? = null
    private var mLayoutManager: GridLayoutManager? = null
    private var mAdapter: GoodDetailAdapter? = null
    private var mApplication: MyApplication? = null
    private var mRecommendTitle: View? = null
    /**
     * The same list object is handed to GoodDetailAdapter, so loadRecommendGood refills it in
     * place and the adapter only needs notifyDataSetChanged.
     */
    private var mDatas: ArrayList<GoodItem> = ArrayList()
    private var mScrollListener: EndLessOnScrollListener? = null
    private var mListener: ScrollListener? = null
    private var mGoodId: String? = null
    /**
     * Holds the zero-based banner position from onPageSelected; refreshUi resets it to 0.
     */
    private var mCurrentViewpagerIndex = 1
    private var mOkHttpUtils: OkHttpUtils? = null
    private var mBannerDatas: ArrayList<DetailBannerItem> = ArrayList()

    private var mVideoContainer: View? = null
    private var mVideoView: VideoView? = null
    private var mSeekBar: SignSeekBar? = null
    private var mProgressTv: TextView? = null
    private var mDurationTv: TextView? = null
    private var mControllerImg: ImageView? = null
    private var mVideoTab: TextView? = null
    private var mImgTab: TextView? = null
    private var mTabView: View? = null
    /**
     * The cached root view can be attached again, so this flag keeps the views from being looked
     * up, listeners added and recommendations loaded more than once.
     */
    private var mIsFirst = true
    /**
     * Video length in milliseconds, set when the video is prepared; both the seek math and the
     * progress math use it, and it stays 0 until then.
     */
    private var mDuration = 0
    /**
     * 1 means the video tab is selected and 2 means the image tab; setTab styles the tabs from
     * this value.
     */
    private var mTabIndex = 1
    private var mHandler: MyHandler? = null
    /**
     * Written by the JavaScript bridge and read later by showPicDialog when the handler receives
     * message 1.
     */
    private var mImgUrl: String? = null
    private var mDetailData: IntegralGoodDetail? = null
    private var mStateListener: OnSlideChangeListener? = null
    private val TAG = "DetailFragment"

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflates and initialises only on the first call; later calls return the same view, so
        // its fields and state survive.
        mRootView ?: let {
            mRootView = inflater?.inflate(R.layout.frag_good_detail, container, false)
            // The fragment's arguments must be set, and the good id is read from the "good_id"
            // key.
            mGoodId = arguments.getString("good_id")
            mOkHttpUtils = OkHttpUtils()
            // The handler is created here, so it runs messages on the looper of the thread that
            // created the view.
            mHandler = MyHandler(this)
            mApplication = activity.application as MyApplication
        }
        (mRootView?.parent as? ViewGroup)?.removeView(mRootView)
        return mRootView
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        if (mIsFirst) {
            initView()
            initEvent()
            loadRecommendGood()

            mIsFirst = false
        }
    }

    override fun onResume() {
        super.onResume()
        // JavaScript in the detail page is enabled only while the fragment is resumed and turned
        // off again in onStop.
        view.findViewById<ItemWebView>(R.id.mWebView)?.run {
            settings?.run {
                javaScriptEnabled = true
            }
        }
    }

    override fun onStop() {
        super.onStop()
        view.findViewById<ItemWebView>(R.id.mWebView)?.run {
            settings?.run {
                javaScriptEnabled = false
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Clears pending handler messages and the 500 ms video polling runnable, which would
        // otherwise keep reposting itself.
        mHandler?.removeCallbacksAndMessages(null)
    }

    @SuppressLint("InflateParams")
    private fun initView() {
        // The header is inflated with no parent because the adapter places it as the list's first
        // item.
        mHeadView = layoutInflater.inflate(R.layout.head_integral_good_detail, null)
        mHeadView?.let {
            mViewPager = it.findViewById(R.id.act_detail_viewpager)
            mIndicatorTv = it.findViewById(R.id.indicator_tv)
            mVideoContainer = it.findViewById(R.id.video_container)
            mVideoView = it.findViewById(R.id.video_view)
            mSeekBar = it.findViewById(R.id.seek_bar)
            mProgressTv = it.findViewById(R.id.progress_tv)
            mDurationTv = it.findViewById(R.id.duration_tv)
            mControllerImg = it.findViewById(R.id.video_controller_img)
            mVideoTab = it.findViewById(R.id.video_tab)
            mImgTab = it.findViewById(R.id.img_tab)
            mTabView = it.findViewById(R.id.tab_view)

            mGoodNameTv = it.findViewById(R.id.act_detail_good_name)
            mPriceTv = it.findViewById(R.id.price_tv)
            mIntegralTv = it.findViewById(R.id.integral_tv)
            mSalePriceTv = it.findViewById(R.id.sale_price_tv)
            mSalePriceTv?.paint?.flags = Paint.STRIKE_THRU_TEXT_FLAG
            mStockTv = it.findViewById(R.id.stock_tv)
            mSaleNumberTv = it.findViewById(R.id.sale_number)

            mRecommendTitle = it.findViewById(R.id.act_detail_relevancy_title)
            mShareView = it.findViewById(R.id.share_view)
        }

        val footView = layoutInflater.inflate(R.layout.foot_good_detail, null)
        mBottomView = footView.findViewById(R.id.bottom_view)
        // Two columns; GridLayoutManager extends LinearLayoutManager, so the cast in initEvent
        // works.
        mLayoutManager = MyGridLayoutManager(context, 2)
        mAdapter = GoodDetailAdapter(mDatas, context)
        mAdapter?.run {
            setHeadView(mHeadView)
            setFooterView(footView)
        }
        view.findViewById<RecyclerView>(R.id.mRecyclerView)?.let {
            it.layoutManager = mLayoutManager
            it.adapter = mAdapter
        }
        view.findViewById<ItemWebView>(R.id.mWebView)?.let {
            // Web pages call the bridge object under the name "JWT", for example to trigger
            // showPic.
            it.addJavascriptInterface(AndroidtoJs(context), "JWT")
        }
    }

    private fun initEvent() {
        // onLoadMore does nothing here; the listener is only used to forward the list's vertical
        // scroll offset to the listener registered with setScrollListener.
        mScrollListener = object : EndLessOnScrollListener(mLayoutManager as LinearLayoutManager, mAdapter as RecyclerView.Adapter<*>) {
            override fun onLoadMore() {
            }

            override fun onScrollY(currentY: Int) {
                mListener?.onScroll(currentY)
            }
        }
        view.findViewById<RecyclerView>(R.id.mRecyclerView)?.addOnScrollListener(mScrollListener)

        mShareView?.setOnClickListener {
            (activity as GoodDetailActivity).showSharePlatform()
        }
        // Selecting the video tab shows the player and resumes playback. The seek bar is reset to
        // 0, and the polling runnable sets the real position on its next tick.
        mVideoTab?.setOnClickListener {
            mTabIndex = 1
            setTab()

            mVideoContainer?.visibility = View.VISIBLE
            mVideoView?.let {
                if (!it.isPlaying) {
                    it.start()
                }
                mSeekBar?.setProgress(0f)
                mControllerImg?.setImageResource(R.drawable.video_pause)
            }
        }
        mImgTab?.setOnClickListener {
            mTabIndex = 2
            setTab()

            // INVISIBLE keeps the container's space in the layout while the image banner is in
            // use.
            mVideoContainer?.visibility = View.INVISIBLE
            mVideoView?.let {
                if (it.isPlaying) {
                    it.pause()
                }
            }
        }
        // Toggles play and pause and swaps the controller icon to match the new state.
        mControllerImg?.setOnClickListener {
            mVideoView?.let {
                if (it.isPlaying) {
                    mVideoView?.pause()
                    mControllerImg?.setImageResource(R.drawable.video_play)
                } else {
                    mVideoView?.start()
                    mControllerImg?.setImageResource(R.drawable.video_pause)
                }
            }
        }
        mSeekBar?.setOnProgressChangedListener(object : SignSeekBar.OnProgressChangedListener {
            override fun onProgressChanged(signSeekBar: SignSeekBar?, progress: Int, progressFloat: Float, fromUser: Boolean) {
                // Only drags by the user seek the video; progress set from code is not applied
                // here.
                if (fromUser) {
                    mVideoView?.let {
                        if (!it.isPlaying) {
                            it.start()
                            mControllerImg?.setImageResource(R.drawable.video_pause)
                        }
                        // progressFloat is a percentage, so a 120000 ms video dragged to 25 seeks
                        // to 30000 ms.
                        val pos = mDuration * progressFloat / 100
                        it.seekTo(pos.toInt())
                        mProgressTv?.text = DateUtils.formatTime(pos.toInt())
                    }
                }
            }

            override fun getProgressOnActionUp(signSeekBar: SignSeekBar?, progress: Int, progressFloat: Float) {
            }

            override fun getProgressOnFinally(signSeekBar: SignSeekBar?, progress: Int, progressFloat: Float, fromUser: Boolean) {
            }

        })
    }


    /**
     * Success and failure both send message 3, so the recommendation list and its title are
     * updated either way. On failure the list keeps what it held before.
     */
    private fun loadRecommendGood() {
        mOkHttpUtils?.OkHttpPost(
                getRecommendParams(),
                "https://mall.example/index.php/Api/FranchiseGood/get_good_class_recommend",
                object : OkHttpUtils.ResponseCallback {
                    override fun onResponse(responseStr: String?) {
                        LogUtils.d(TAG, "recommend$responseStr")
                        val result =
                                JsonParser.jsonToList(
                                        responseStr,
                                        object : TypeToken<Result<List<GoodItem>?>>() {}.type
                                ) as Result<MutableList<GoodItem>?>?
                        result?.run {
                            // The list is replaced only when errorCode is 0 and data is present;
                            // an empty data list clears it, which hides the title.
                            if (errorCode == 0 && data != null) {
                                mDatas.clear()
                                mDatas.addAll(data!!)
                            }
                        }
                        mHandler?.sendEmptyMessage(3)
                    }

                    override fun onFail(errorStr: String?) {
                        LogUtils.d(TAG, "recommend$errorStr")
                        mHandler?.sendEmptyMessage(3)
                    }
                })
    }

    private fun getRecommendParams(): Map<String, String> {
        return HashMap<String, String>().apply {
            // A missing login id or good id is sent as an empty string instead of leaving the key
            // out.
            put("uid", mApplication?.getLoginInfo()?.id ?: "")
            put("id", mGoodId ?: "")
        }
    }

    /**
     * Fills the header from the detail. The fragment's view must already exist, because this
     * method calls findViewById on it and uses the views set up in initView.
     */
    fun refreshUi(detail: IntegralGoodDetail) {
        mDetailData = detail
        mDetailData?.run {
            view.findViewById<ItemWebView>(R.id.mWebView)?.loadUrl(this.detail_url)
            val text = StringBuilder()
            // A placeholder character is added for each badge and later covered by an image. With
            // both flags set and a name "X", the text is "新 热 X"; the new badge covers index 0 and
            // the hot badge covers index 2.
            if (this.isnew == "1") {
                text.append("新 ")
            }
            if (this.hot == "1") {
                text.append("热 ")
            }
            text.append(this.name)
            val ssb = SpannableString(text)
            if (this.isnew == "1") {
                // Drawable bounds must be set before an ImageSpan can measure and draw it.
                val badge = resources.getDrawable(R.drawable.good_new)
                badge.setBounds(0, 0, badge.minimumWidth, badge.minimumHeight)
                val badgeSpan = ImageSpan(badge, ImageSpan.ALIGN_BASELINE)
                ssb.setSpan(badgeSpan, 0, 1, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
            }

            if (this.hot == "1") {
                val badge = resources.getDrawable(R.drawable.good_hot)
                badge.setBounds(0, 0, badge.minimumWidth, badge.minimumHeight)
                val badgeSpan = ImageSpan(badge, ImageSpan.ALIGN_BASELINE)
                // The hot character comes before the name, so indexOf finds the placeholder and
                // not a character inside the name.
                val index = ssb.indexOf('热')
                ssb.setSpan(badgeSpan, index, index + 1, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
            }
            mGoodNameTv?.text = ssb
            // Price, sale price, sales and stock are shown for the first entry of item.
            refreshGoodInfo(this, 0)

            //视频
            if (TextUtils.isEmpty(this.video)) {
                // Without a video the header shows only images, and the video container and tab
                // bar are hidden.
                mTabIndex = 2
                mVideoContainer?.visibility = View.GONE
                mTabView?.visibility = View.GONE
            } else {
                mTabIndex = 1
                mTabView?.visibility = View.VISIBLE
                setTab()

                mVideoContainer?.visibility = View.VISIBLE
                mVideoView?.setVideoURI(Uri.parse(this.video))
                // Once the video is prepared, it starts playing, the duration is recorded (100 if
                // the view is gone), and the 500 ms progress polling begins.
                mVideoView?.setOnPreparedListener {
                    mControllerImg?.visibility = View.VISIBLE
                    mVideoView?.start()
                    mDuration = mVideoView?.duration ?: 100
                    mSeekBar?.setProgress(0f)
                    mDurationTv?.text = DateUtils.formatTime(mDuration)
                    mProgressTv?.text = "00:00"
                    mControllerImg?.setImageResource(R.drawable.video_pause)
                    mHandler?.postDelayed(mVideoRunnable, 500)
                }
            }


            //图片
            val images = this.images
            // The image string is comma-separated. An empty string gives one entry with an empty
            // URL, which produces a blank banner page because MyPagerAdapter skips loading for
            // empty URLs.
            val imgList = images.split(",")
            mBannerDatas.clear()
            imgList.forEach {
                val item = DetailBannerItem()
                item.url = it
                item.type = 0
                mBannerDatas.add(item)
            }
            val pagerAdapter = MyPagerAdapter(mBannerDatas, context)
            // The indicator shows a one-based position out of the total, for example "1/3" with
            // three images.
            mIndicatorTv?.text = "1/${mBannerDatas.size}"
            mViewPager?.adapter = pagerAdapter
            mCurrentViewpagerIndex = 0

            mViewPager?.let {
                it.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
                    override fun onPageScrollStateChanged(state: Int) {
                    }

                    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                    }

                    override fun onPageSelected(position: Int) {
                        mCurrentViewpagerIndex = position
                        // The indicator is one-based, so page position 2 of 3 displays "3/3".
                        mIndicatorTv?.text = "${position + 1}/${mBannerDatas.size}"
                    }

                })
            }
        }
    }

    /**
     * The selected tab gets the bg_video_tab background with white text, and the other tab gets
     * bg_video_tab2 with black text.
     */
    private fun setTab() {
        if (mTabIndex == 1) {
            mVideoTab?.setBackgroundResource(R.drawable.bg_video_tab)
            mVideoTab?.setTextColor(Color.WHITE)
            mImgTab?.setBackgroundResource(R.drawable.bg_video_tab2)
            mImgTab?.setTextColor(Color.BLACK)
        } else {
            mImgTab?.setBackgroundResource(R.drawable.bg_video_tab)
            mImgTab?.setTextColor(Color.WHITE)
            mVideoTab?.setBackgroundResource(R.drawable.bg_video_tab2)
            mVideoTab?.setTextColor(Color.BLACK)
        }
    }

    /**
     * Every 500 ms, while the video is playing, the seek bar and elapsed time are updated. At
     * 30000 ms of a 120000 ms video the progress is 25. The runnable reposts itself whether or not
     * the video is playing, until onDestroy clears the handler.
     */
    private val mVideoRunnable = object : Runnable {
        override fun run() {
            mVideoView?.let {
                if (it.isPlaying) {
                    val pos = it.currentPosition
                    LogUtils.d(TAG, "position:$pos")
                    val progress = pos.toFloat() * 100 / mDuration
                    LogUtils.d(TAG, "progress:$progress")
                    mSeekBar?.setProgress(progress)
                    mProgressTv?.text = DateUtils.formatTime(pos)
                }
            }
            mHandler?.postDelayed(this, 500)
        }
    }

    /**
     * Runs on the handler for message 3; the "recommended" title is shown only when there is at
     * least one recommended good.
     */
    private fun loadRecommendSuccess() {
        mAdapter?.notifyDataSetChanged()
        if (mDatas.size > 0) {
            mRecommendTitle?.visibility = View.VISIBLE
        } else {
            mRecommendTitle?.visibility = View.GONE
        }
    }


    /**
     * The listener receives the scroll offset reported by the RecyclerView's
     * EndLessOnScrollListener.
     */
    fun setScrollListener(listener: ScrollListener) {
        this.mListener = listener
    }

    interface ScrollListener {
        fun onScroll(currentY: Int)
    }

    /**
     * Builds banner pages. Items of type 0 become center-cropped ImageViews loaded at 360 dp
     * square, and any other type becomes a VideoView that starts playing at once. mContext must be
     * an Activity for the casts to succeed.
     */
    inner class MyPagerAdapter(
            private val mDatas: List<DetailBannerItem>?,
            private val mContext: Context
    ) : PagerAdapter() {
        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val item = mDatas?.get(position)
            if (item != null) {
                if (item.type == 0) {
                    val imageView = ImageView(mContext)
                    imageView.scaleType = ImageView.ScaleType.CENTER_CROP
                    if (!TextUtils.isEmpty(item.url)) {
                        // Glide is not started for an activity that is already destroyed; the
                        // empty ImageView is still added.
                        if (!(mContext as Activity).isDestroyed) {
                            Glide.with(mContext as Activity).load(item.url)
                                    .override(
                                            DensityUtil.dip2px(mContext, 360f),
                                            DensityUtil.dip2px(mContext, 360f)
                                    )
                                    .centerCrop()
                                    .into(imageView)
                        }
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
            // When the list or the item is null, a plain object is returned, and it matches no
            // page view in isViewFromObject.
            return Any()
        }

        override fun isViewFromObject(view: View, obj: Any): Boolean {
            // Pages are the views themselves, so identity comparison links each page object to its
            // view.
            return view === obj
        }

        override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
            container.removeView(obj as View)
        }

        override fun getCount(): Int {
            return mDatas?.size ?: 0
        }
    }

    /**
     * Public so the host can show another entry of item. index must be within detail.item, or the
     * lookup throws.
     */
    fun refreshGoodInfo(detail: IntegralGoodDetail, index: Int) {
        mIntegralTv?.text = detail.integral
        val good = detail.item[index]
        mPriceTv?.text = good.price
        mSalePriceTv?.text = good.sale_price
        mSaleNumberTv?.text = "销量: ${good.sale_number}"
        mStockTv?.text = "库存: ${good.stock}"
    }


    /**
     * Holds the fragment weakly so queued messages do not keep it alive. Message 3 refreshes the
     * recommendations and message 1 posts the picture event; messages are ignored once the
     * fragment has been collected.
     */
    private class MyHandler(fragment: IntegralDetailFragment) : Handler() {
        internal var mFragment: WeakReference<IntegralDetailFragment>? = null

        init {
            mFragment = WeakReference(fragment)
        }

        override fun handleMessage(msg: Message) {
            mFragment?.run {
                if (this.get() != null) {
                    when (msg.what) {
                        3 -> mFragment?.get()?.loadRecommendSuccess()
                        1 -> mFragment?.get()?.showPicDialog()
                    }
                }
            }
        }
    }

    inner class AndroidtoJs(context: Context) : com.pelnodor.franchise.conf.AndroidtoJs(context) {
        @JavascriptInterface
        fun showPic(imgUrl: String) {
            mImgUrl = imgUrl
            mHandler?.sendEmptyMessage(1)
        }
    }

    /**
     * Sends the image URL picked in the web page, together with the good id, to EventBus
     * subscribers as a SavePicMessage.
     */
    private fun showPicDialog() {
        EventBus.getDefault().post(SavePicMessage().apply {
            this.imgUrl = mImgUrl
            this.goodId = mGoodId
        })
    }

    fun setStateListener(listener: OnSlideChangeListener) {
        this.mStateListener = listener
    }

    /**
     * Callback type for reporting a SlideDetailsLayout status change; the listener is stored by
     * setStateListener.
     */
    interface OnSlideChangeListener {
        fun onChange(status: SlideDetailsLayout.Status)
    }

}
