/*
 * Shows one product's detail page inside a GoodDetailActivity. onCreateView caches a root view and
 * reads the user's business flag. onViewCreated then wires a RecyclerView whose header holds the
 * banner, video, prices, promotions and comments, and whose footer opens the slide layout, and it
 * requests recommended goods for the grid body. The host later pushes a GoodDetail into refreshUi,
 * which fills each header section and calls refreshGoodInfo for the first size item. Network
 * results and the JavaScript image callback reach the fragment through MyHandler's integer message
 * codes, and two self-reposting runnables on that handler drive the video progress every 500 ms
 * and the flash-sale countdown every second.
 */
package com.pelnodor.franchise.fragment.detail

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Paint
import android.media.MediaPlayer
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
import android.text.Spannable
import android.text.SpannableString
import android.text.Spanned
import android.text.TextUtils
import android.text.style.RelativeSizeSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.VideoView

import com.bumptech.glide.Glide
import com.google.gson.reflect.TypeToken
import com.hjq.toast.ToastUtils
import com.pelnodor.franchise.EndLessOnScrollListener
import com.pelnodor.franchise.MyApplication
import com.pelnodor.franchise.R
import com.pelnodor.franchise.activity.CategoryListActivity
import com.pelnodor.franchise.activity.CommentActivity
import com.pelnodor.franchise.activity.GoodDetailActivity
import com.pelnodor.franchise.activity.IntegralActivity
import com.pelnodor.franchise.adapter.CommentAdapter2
import com.pelnodor.franchise.adapter.GoodDetailAdapter
import com.pelnodor.franchise.adapter.GoodItemAdapter
import com.pelnodor.franchise.adapter.GradeInfoAdapter
import com.pelnodor.franchise.bean.CommentItem
import com.pelnodor.franchise.bean.DetailBannerItem
import com.pelnodor.franchise.bean.GoodDetail
import com.pelnodor.franchise.bean.GoodItem
import com.pelnodor.franchise.bean.GradeInfo
import com.pelnodor.franchise.bean.Result
import com.pelnodor.franchise.bean.UserFinance
import com.pelnodor.franchise.bean.eventMessage.SavePicMessage
import com.pelnodor.franchise.utils.CommonUtil
import com.pelnodor.franchise.utils.DateUtils
import com.pelnodor.franchise.utils.DensityUtil
import com.pelnodor.franchise.utils.JsonParser
import com.pelnodor.franchise.utils.LogUtils
import com.pelnodor.franchise.utils.OkHttpUtils
import com.pelnodor.franchise.view.BottomDialog
import com.pelnodor.franchise.view.CenterImageSpan
import com.pelnodor.franchise.view.MyGridLayoutManager
import com.pelnodor.franchise.view.UpView
import com.pelnodor.franchise.widget.ItemWebView
import com.pelnodor.franchise.widget.SlideDetailsLayout
import com.zhouyou.view.seekbar.SignSeekBar

import java.lang.ref.WeakReference
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.HashMap

import org.greenrobot.eventbus.EventBus

/**
 * Kept alive across view recreation: mRootView and mIsFirst make inflation and wiring happen once
 * per instance, so every view field below stays bound to the first inflated hierarchy.
 */
class DetailFragment : Fragment() {
    private val TAG = "DetailFragment"

    private var mRootView: View? = null

    private var mControllerImg: ImageView? = null

    private var mApplication: MyApplication? = null

    private var mIndicatorTv: TextView? = null

    private var mGoodNameTv: TextView? = null//商品名称

    private var mTvSubName: TextView? = null//商品副标题

    private var mSalePriceTv: TextView? = null//建议零售价

    private var mStockTv: TextView? = null//库存

    private var mSaleNumberTv: TextView? = null//销量

    private var mLimitTv: TextView? = null//商品限购

    private var mLayoutLimit: View? = null

    private var mHeadView: View? = null

    private var mRvItems: RecyclerView? = null

    /**
     * Last product passed to refreshUi; null until then, so click handlers and refreshGoodInfo
     * that read it see null values before the first refresh.
     */
    private var mDetailData: GoodDetail? = null

    private var mImgActivityIcon: ImageView? = null//活动

    private var mVideoView: VideoView? = null

    private var mSeekBar: SignSeekBar? = null

    private var mProgressTv: TextView? = null

    private var mDurationTv: TextView? = null

    /**
     * Video length in milliseconds, set in onPrepared; the seek bar works in percent of this
     * value, from 0 to 100.
     */
    private var mDuration = 0

    private var mVideoTab: TextView? = null

    private var mImgTab: TextView? = null

    private var mTabView: View? = null

    private var mViewPager: ViewPager? = null

    private var mVideoContainer: View? = null

    /**
     * Declared before mItemAdapter so the adapter is built on this same list; refreshUi clears and
     * refills it in place instead of replacing it, which keeps the adapter bound to the live data.
     */
    private var mItemDats: ArrayList<GoodDetail.SizeItem> = ArrayList()

    private var mItemAdapter = GoodItemAdapter(mItemDats)

    private var mViewItems: View? = null//配料单

    private var mBottomView: View? = null

    private var mViewGive: View? = null //买赠

    private var mTvGiveTitle: TextView? = null //买赠标题

    private var mTvGiveGood: TextView? = null//赠送的商品

    private var mImgGiveCover: ImageView? = null

    private var mLlAdvertise: LinearLayout? = null//广告

    private var mVipPriceTv: TextView? = null//会员价

    private var mViewSupply: View? = null//供应商

    private var mTvFacName: TextView? = null

    private var mTvPostage: TextView? = null

    private var mCommentCountTv: TextView? = null

    private var mAllCommentTv: TextView? = null

    private var mCommentRecyclerView: RecyclerView? = null

    private var mViewComment: View? = null

    private var mViewBaozhang: View? = null//保障

    private var mViewExpress: View? = null//物流

    private var mViewGrade: View? = null//等级价格

    private var mViewRecord: View? = null

    private var mViewUp: UpView? = null

    private var mCommentAdapter: CommentAdapter2? = null

    private var mCommentDatas = ArrayList<CommentItem>()

    private var mListener: ScrollListener? = null

    /**
     * Grid body of mAdapter; filled inside the network callback and announced to the adapter
     * through message 3.
     */
    private var mDatas = ArrayList<GoodItem>()//猜你喜欢

    private var mAdapter: GoodDetailAdapter? = null

    private var mLayoutManager: GridLayoutManager? = null

    /**
     * Set to 0 by refreshUi and then kept in step with the page listener, which reports positions
     * from 0.
     */
    private var mCurrentViewpagerIndex = 1

    private var mStateListener: OnSlideChangeListener? = null

    private var mIntegralView: View? = null

    private var mIntegralTv: TextView? = null

    private var mBannerDatas: ArrayList<DetailBannerItem> = ArrayList()

    private var mGoodId: String? = null

    /**
     * Guards onViewCreated so initView, initEvent and the recommend request run only for the first
     * view, matching the reused mRootView.
     */
    private var mIsFirst = true

    /**
     * Created in onCreateView; network results and the JavaScript bridge reach the fragment
     * through its messages, and both runnables loop on it.
     */
    private var mHandler: MyHandler? = null

    /**
     * 1 means the video tab is selected, 2 the image tab; setTab reads it to swap the tab styles.
     */
    private var mTabIndex = 1

    private var mRecommendTitle: View? = null

    private var mOkHttpUtils: OkHttpUtils? = null

    /**
     * Image address handed over by the page's JavaScript just before message 1 makes showPicDialog
     * read it.
     */
    private var mImgUrl: String? = null

    private var mGoodDetailActivity: GoodDetailActivity? = null

    private var mScrollListener: EndLessOnScrollListener? = null

    private var mShareView: View? = null

    private var mViewSPec: View? = null

    private var mViewCollection: View? = null

    private var mTvSpec: TextView? = null

    private var mImgCollection: ImageView? = null

    /**
     * Id of the size item currently shown by refreshGoodInfo; sent as good_attr_id when grade
     * prices are requested.
     */
    private var mGoodAttrId: String? = ""

    /**
     * Set once in onCreateView from the stored is_business value; it decides whether the wholesale
     * flag and the suggested retail price appear.
     */
    private var mFlag = true//true 批发价， false 会员价

    /**
     * 0 when not collected, any other value when collected; starts from is_clt and is flipped
     * locally after each accepted toggle request.
     */
    private var mCollectionState = 0

    private var mGradeInfo: GradeInfo? = null

    private var mViewCannotBuy: View? = null

    private var mViewSecKill: View? = null//秒杀活动标签
    private var mViewSecKillPrice: View? = null//秒杀价部分
    private var mTvOldPrice: TextView? = null//原价
    private var mTvVipPrice: TextView? = null//秒杀价

    private var mImgSecKill: ImageView? = null//秒杀倒计时图
    private var mTvCountDown: TextView? = null//秒杀倒计时
    private var mTvContent: TextView? = null//立即购买
    private var mTvUnit: TextView? = null //规格后的单位
    /**
     * Flash-sale end time in yyyy-MM-dd HH:mm:ss form, parsed anew on every countdown tick.
     */
    private var mEndTime: String? = null

    private var mViewPifa: View? = null//拼单图标

    override fun onCreateView(
        inflater: LayoutInflater?,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate and read arguments only for the first call; later calls for the same instance
        // reuse the cached tree.
        if (mRootView == null) {
            mRootView = inflater?.inflate(R.layout.frag_good_detail, container, false)
            val bundle = arguments
            // The host must supply arguments; the good_id read here is sent with every request
            // below.
            mGoodId = bundle.getString("good_id")

            // The nullable cast still throws if the host is not a GoodDetailActivity; the share
            // and spec clicks rely on the same host type.
            mGoodDetailActivity = activity as GoodDetailActivity?

            mOkHttpUtils = OkHttpUtils()

            // Created before onViewCreated sends any request, so every callback finds a handler to
            // post to.
            mHandler = MyHandler(this)

            mApplication = activity.application as MyApplication

            // The stored user_finance JSON must parse to a UserFinance, since the !! below throws
            // on a missing or unreadable entry. Mode 0 is the private preferences mode.
            var spUser = context.getSharedPreferences("user_config", 0)
            val userFinance =
                JsonParser.jsonToBean(spUser.getString("user_finance_sp", ""), UserFinance::class.java)
            if (userFinance!!.is_business == 1) {
                mFlag = true
            } else {
                mFlag = false
            }
        } else {
            // A view can have only one parent, so the cached root is detached from its old
            // container before being returned; adding it again while still attached would throw
            // IllegalStateException.
            val parent = mRootView?.parent
            if (parent != null) {
                (parent as ViewGroup?)?.removeView(mRootView)
            }
        }
        return mRootView
    }

    /**
     * Runs after every onCreateView, but the setup runs only once because the view itself is
     * reused.
     */
    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        if (mIsFirst) {
            initView()

            initEvent()

            loadRecommendGood()

            mIsFirst = false
        }
    }

    /**
     * Paired with onStop, which turns the same setting off; the web view is looked up by id each
     * time rather than kept in a field.
     */
    override fun onResume() {
        super.onResume()
        val webView = view.findViewById<ItemWebView>(R.id.mWebView)
        val settings = webView?.settings
        settings?.javaScriptEnabled = true
    }

    override fun onStop() {
        super.onStop()
        val webView = view.findViewById<ItemWebView>(R.id.mWebView)
        val settings = webView?.settings
        settings?.javaScriptEnabled = false
    }

    override fun onDestroy() {
        mHandler?.removeCallbacks(mCountdownRunnable)
        // Passing null clears the whole queue, which also ends mVideoRunnable's 500 ms loop and
        // drops any pending network result messages.
        mHandler?.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    /**
     * Builds the header and footer for the main list. The header is inflated with no parent and
     * handed to GoodDetailAdapter, so its views are found on mHeadView rather than on the fragment
     * view. It must run after onCreateView, because it reads this.view for the list and the web
     * view.
     */
    @SuppressLint("AddJavascriptInterface")
    private fun initView() {
        mHeadView = layoutInflater.inflate(R.layout.head_good_detail, null)
        mHeadView?.run {
            mImgActivityIcon = findViewById(R.id.img_activity_icon)

            mViewItems = findViewById(R.id.view_items)
            mLlAdvertise = findViewById(R.id.ll_advertise)
            mRvItems = findViewById(R.id.rv_items)
            mViewGive = findViewById(R.id.view_give)
            mTvGiveTitle = findViewById(R.id.tv_give_title)
            mImgGiveCover = findViewById(R.id.img_give_cover)
            mTvGiveGood = findViewById(R.id.tv_give_good)
            mViewPager = findViewById(R.id.act_detail_viewpager)
            mIndicatorTv = findViewById(R.id.indicator_tv)
            mVideoContainer = findViewById(R.id.video_container)
            mVideoView = findViewById(R.id.video_view)
            mSeekBar = findViewById(R.id.seek_bar)
            mProgressTv = findViewById(R.id.progress_tv)
            mDurationTv = findViewById(R.id.duration_tv)
            mControllerImg = findViewById(R.id.video_controller_img)
            mVideoTab = findViewById(R.id.video_tab)
            mImgTab = findViewById(R.id.img_tab)
            mTabView = findViewById(R.id.tab_view)
            mGoodNameTv = findViewById(R.id.act_detail_good_name)
            mTvSubName = findViewById(R.id.tv_good_desc)
            mViewPifa = findViewById(R.id.view_pifa_flag)
            mVipPriceTv = findViewById(R.id.mVipPriceTv)
            mSalePriceTv = findViewById(R.id.mSalePriceTv)
            mStockTv = findViewById(R.id.stock_tv)
            mSaleNumberTv = findViewById(R.id.sale_number)
            mLimitTv = findViewById(R.id.limit_tv)
            mViewSupply = findViewById(R.id.mViewSupply)
            mTvFacName = findViewById(R.id.mTvFacName)
            mTvPostage = findViewById(R.id.mTvPostage)
            mLayoutLimit = findViewById(R.id.limit_layout)
            mViewComment = findViewById(R.id.mViewComment)
            mCommentRecyclerView = findViewById(R.id.mCommentRecyclerView)
            mCommentCountTv = findViewById(R.id.mCommentCount)
            mAllCommentTv = findViewById(R.id.mAllComment)
            mIntegralView = findViewById(R.id.integral_view)
            mViewBaozhang = findViewById(R.id.mViewBaozhang)
            mViewExpress = findViewById(R.id.mViewExpress)
            mIntegralTv = findViewById(R.id.integral_tv)
            mRecommendTitle = findViewById(R.id.act_detail_relevancy_title)
            mShareView = findViewById(R.id.share_view)
            mViewSPec = findViewById(R.id.view_spec)
            mTvSpec = findViewById(R.id.tv_spec)
            mViewCollection = findViewById(R.id.mViewCollection)
            mImgCollection = findViewById(R.id.mImgCollection)
            mViewGrade = findViewById(R.id.mViewGrade)
            mViewRecord = findViewById(R.id.mViewRecord)
            mViewUp = findViewById(R.id.mViewUp)
            mViewSecKill = findViewById(R.id.mViewSecKill)
            mImgSecKill = findViewById(R.id.img_sec_kill)
            mViewSecKillPrice = findViewById(R.id.mViewSecKillPrice)
            mTvVipPrice = findViewById(R.id.mTvVipPrice)
            mTvOldPrice = findViewById(R.id.mTvOldPrice)
            mTvContent = findViewById(R.id.mTvContent)
            mTvContent = findViewById(R.id.mTvContent)
            mTvCountDown = findViewById(R.id.mTvCountDown)
            mViewCannotBuy = findViewById(R.id.mViewCannotBuy)
            mTvUnit = findViewById(R.id.tv_unit)

            mCommentRecyclerView?.layoutManager = LinearLayoutManager(this@DetailFragment.context)
            mCommentAdapter = CommentAdapter2(mCommentDatas, this@DetailFragment.context)
            mCommentRecyclerView?.adapter = mCommentAdapter

            // The ingredient list uses two columns and the shared mItemAdapter, whose data
            // refreshUi fills.
            mRvItems?.layoutManager = GridLayoutManager(this@DetailFragment.context, 2)
            mRvItems?.adapter = mItemAdapter

            mIntegralView?.visibility = View.GONE
        }
        // Footer view; only its bottom_view is kept, for the click set in initEvent.
        val view = layoutInflater.inflate(R.layout.foot_good_detail, null)
        mBottomView = view.findViewById(R.id.bottom_view)
        // Three columns for recommended goods. initEvent casts this manager to
        // LinearLayoutManager, which holds because GridLayoutManager extends it.
        mLayoutManager = MyGridLayoutManager(context, 3)
        val recyclerView = this.view.findViewById<RecyclerView>(R.id.mRecyclerView)
        recyclerView.layoutManager = mLayoutManager
        mAdapter = GoodDetailAdapter(mDatas, context)
        mAdapter?.setHeadView(mHeadView)
        mAdapter?.setFooterView(view)
        recyclerView?.adapter = mAdapter
        val webView = this.view.findViewById<ItemWebView>(R.id.mWebView)
        webView?.run {
            // Pages shown in the web view reach the inner AndroidtoJs under the name JWT, for
            // example by calling JWT.showPic(url).
            addJavascriptInterface(AndroidtoJs(this@DetailFragment.context), "JWT")
        }
    }

    /**
     * Attaches every listener. It depends on initView having filled the view fields, since ?.
     * calls skip any field that is still null without a sound.
     */
    private fun initEvent() {
        mScrollListener =
            object : EndLessOnScrollListener(mLayoutManager as LinearLayoutManager?, mAdapter) {
                override fun onLoadMore() {

                }

                // Forwards the list's vertical offset to whichever ScrollListener the host
                // registered; nothing happens if none was set.
                override fun onScrollY(currentY: Int) {
                    mListener?.onScroll(currentY)
                }
            }
        // Registered on the same list that initView configured; without it the host never receives
        // scroll offsets.
        view.findViewById<RecyclerView>(R.id.mRecyclerView)
            .addOnScrollListener(mScrollListener)
        mShareView?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                (activity as GoodDetailActivity).showSharePlatform()
            }
        })

        mIntegralView?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                val intent = Intent(context, IntegralActivity::class.java)
                intent.run {
                    putExtra("good_id", mGoodId)
                    startActivity(this)
                }
            }
        })

        mAllCommentTv?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                val intent = Intent(context, CommentActivity::class.java)
                intent.run {
                    putExtra("good_id", mGoodId)
                    startActivity(this)
                }
            }
        })

        // Switching to the video tab resumes playback if needed. The seek bar jumps to 0 here, and
        // the next mVideoRunnable tick moves it back to the real position.
        mVideoTab?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                mTabIndex = 1
                setTab()
                mVideoContainer?.visibility = View.VISIBLE
                mVideoView?.run {
                    if (!isPlaying) {
                        start()
                    }
                    mSeekBar?.setProgress(0f)
                    mControllerImg?.setImageResource(R.drawable.video_pause)
                }
            }
        })

        // The image tab makes the video container INVISIBLE rather than GONE, so the layout keeps
        // its space, and pauses playback.
        mImgTab?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                mTabIndex = 2
                setTab()
                mVideoContainer?.visibility = View.INVISIBLE
                mVideoView?.run {
                    if (isPlaying) {
                        pause()
                    }
                }
            }
        })

        // The icon is kept in step with the state: video_pause while playing, video_play while
        // paused.
        mControllerImg?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                mVideoView?.run {
                    if (isPlaying) {
                        pause()
                        mControllerImg?.setImageResource(R.drawable.video_play)
                    } else {
                        start()
                        mControllerImg?.setImageResource(R.drawable.video_pause)
                    }
                }
            }
        })

        mSeekBar?.setOnProgressChangedListener(object : SignSeekBar.OnProgressChangedListener {
            override fun onProgressChanged(
                seekBar: SignSeekBar?,
                progress: Int,
                progressFloat: Float,
                fromUser: Boolean
            ) {
                // Only drags by the user seek the video, so progress pushed by mVideoRunnable is
                // not turned back into seekTo calls. A drag also starts a paused video.
                if (fromUser) {
                    mVideoView?.run {
                        if (!isPlaying) {
                            start()
                            mControllerImg?.setImageResource(R.drawable.video_pause)
                        }
                        // Percent to milliseconds: with mDuration 60000 and progressFloat 25,
                        // position is 60000 * 25 / 100 = 15000.
                        val position = (mDuration * progressFloat / 100).toInt()
                        seekTo(position)
                        mProgressTv?.text = DateUtils.formatTime(position)
                    }
                }
            }

            override fun getProgressOnActionUp(seekBar: SignSeekBar?, progress: Int, progressFloat: Float) {

            }

            override fun getProgressOnFinally(
                seekBar: SignSeekBar?,
                progress: Int,
                progressFloat: Float,
                fromUser: Boolean
            ) {

            }

        })

        // Slide state changes go to the listener set through setStateListener, if any.
        view.findViewById<SlideDetailsLayout>(R.id.mSlideLayout)
            .setOnSlideDetailsListener { status -> mStateListener?.onChange(status) }

        mBottomView?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                view.findViewById<SlideDetailsLayout>(R.id.mSlideLayout).smoothOpen(true)
            }
        })

        mViewExpress?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                CommonUtil.navigateToWebView(
                    context,
                    "https://store.example/wap/source/express.html"
                )
            }
        })

        mViewBaozhang?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                CommonUtil.navigateToWebView(context, "https://store.example/wap/source/safe.html")
            }
        })

        mViewSupply?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                val intent = Intent(context, CategoryListActivity::class.java)
                intent.run {
                    putExtra("mode", 1)
                    // Before refreshUi has run, mDetailData is null and the supplier_id extra is
                    // null.
                    putExtra("supplier_id", mDetailData?.supplier_info?.id)
                    startActivity(this)
                }
            }
        })

        // The icon changes only when the server reply arrives, through message 5.
        mViewCollection?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                changeCollection()
            }
        })

        // Fetches grade prices on every tap; the dialog opens when message 7 is handled.
        mViewGrade?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                loadGradeInfo()
            }
        })

        // Share and spec taps go to the host, which must be a GoodDetailActivity for these casts
        // to succeed.
        mViewSPec?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                (activity as GoodDetailActivity).onSpecClick()
            }
        })
    }

    /**
     * Sends the collection toggle request. Each outcome becomes a handler message: 5 on errorCode
     * 0, which flips mCollectionState locally, or 6 with text for a toast. The reply's data value
     * is not read, so the new icon follows from the state shown before the tap.
     */
    private fun changeCollection() {
        mOkHttpUtils?.OkHttpPost(
            params = getCollectionParams(),
            url = "https://store.example/index.php/Api/FranchiseGood/get_good_collection",
            responseCallback = object : OkHttpUtils.ResponseCallback {
                // On a network failure, a generic message from the application resources is shown,
                // not the raw error.
                override fun onFail(errorStr: String?) {
                    LogUtils.d(TAG, "collection:" + errorStr)
                    val msg = mHandler?.obtainMessage()
                    msg?.what = 6
                    msg?.obj = mApplication!!.getString(R.string.unknown_error)
                    mHandler?.sendMessage(msg)
                }

                override fun onResponse(responseStr: String?) {
                    LogUtils.d(TAG, "collection:" + responseStr)
                    var result =
                        JsonParser.jsonToList<Result<Int>?>(
                            responseStr,
                            object : TypeToken<Result<Int>?>() {}.type
                        )
                    // A null parse shows the generic error, as a failed request does; a non-zero
                    // errorCode shows the server's errorMessage.
                    if (result != null) {
                        if (0 == result?.errorCode) {
                            mHandler?.sendEmptyMessage(5)
                        } else {
                            val msg = mHandler?.obtainMessage()
                            msg?.what = 6
                            msg?.obj = result.errorMessage
                            mHandler?.sendMessage(msg)
                        }
                    } else {
                        val msg = mHandler?.obtainMessage()
                        msg?.what = 6
                        msg?.obj = mApplication!!.getString(R.string.unknown_error)
                        mHandler?.sendMessage(msg)
                    }
                }
            })
    }

    /**
     * Requires a logged-in user: loginInfo!! throws when the application has none, while the other
     * request builders fall back to an empty id.
     */
    fun getCollectionParams(): Map<String, String> {
        val map = HashMap<String, String>()
        map["user_id"] = mApplication?.loginInfo!!.id
        map["id"] = mGoodId ?: ""
        return map
    }

    /**
     * Fills mDatas with goods recommended for this product. Message 3 is sent whether the request
     * fails, the parse fails or the data is null, so loadRecommendSuccess runs each time and hides
     * the title while the list is still empty.
     */
    private fun loadRecommendGood() {
        mOkHttpUtils?.OkHttpPost(params = getRecommendParams(), url = "https://store.example/index.php/Api/FranchiseGood/get_good_class_recommend",
            responseCallback = object : OkHttpUtils.ResponseCallback {
                override fun onFail(errorStr: String?) {
                    LogUtils.d(TAG, "recommend" + errorStr)
                    mHandler?.sendEmptyMessage(3)
                }

                // Runs in the network callback; mDatas is changed here, and the adapter is told
                // only later, when message 3 is handled.
                override fun onResponse(responseStr: String?) {
                    LogUtils.d(TAG, "recommend" + responseStr)
                    var result =
                        JsonParser.jsonToList<Result<List<GoodItem>>?>(
                            responseStr,
                            object : TypeToken<Result<List<GoodItem>>?>() {}.type
                        )
                    // The list is replaced only on errorCode 0 with non-null data; otherwise the
                    // earlier contents stay.
                    if (result != null) {
                        if (0 == result.errorCode) {
                            if (result.data != null) {
                                mDatas.clear()
                                mDatas.addAll(result.data!!)
                            }
                        }
                    }
                    mHandler?.sendEmptyMessage(3)
                }
            })
    }

    private fun getRecommendParams(): Map<String, String> {
        val map = HashMap<String, String>()
        map["uid"] = mApplication?.loginInfo?.id ?: ""
        map["id"] = mGoodId ?: ""
        return map
    }

    /**
     * Fills the header from a loaded product, so it must be called after onViewCreated, because it
     * reads this.view and the header views. Each call resets the banner list, size items, ads and
     * comments. It ends with refreshGoodInfo for size item 0, which throws when item is empty.
     */
    fun refreshUi(detail: GoodDetail) {
        mDetailData = detail
        mDetailData?.run {
            if (TextUtils.isEmpty(activity_detail_icon)) {
                mImgActivityIcon?.visibility = View.GONE
            } else {
                mImgActivityIcon?.visibility = View.VISIBLE
                Glide.with(context).load(activity_detail_icon).into(mImgActivityIcon)
            }

            // The description page loads into the same web view that carries the JWT bridge.
            val webView = view.findViewById<ItemWebView>(R.id.mWebView)
            webView?.run {
                loadUrl(detail_url)
            }
            mTvFacName?.text = supplier_info.name
            mTvPostage?.text = postage
            // A present limit shows the purchase limit row with its content; null hides the row.
            if (limit != null) {
                mLimitTv?.text = limit!!.content
                mLayoutLimit?.visibility = View.VISIBLE
            } else {
                mLayoutLimit?.visibility = View.GONE
            }
            // 0 shows the empty collection icon; any other value shows the filled one.
            mCollectionState = is_clt
            if (mCollectionState == 0) {
                mImgCollection?.setImageResource(R.drawable.collection_no)
            } else {
                mImgCollection?.setImageResource(R.drawable.collection_yes)
            }
            // Placeholder characters are prepended so image spans can cover them. Example: isnew
            // "1", hot "1" and name Tea give "新 热 Tea"; the new icon covers index 0 and the hot
            // icon index 2, the first '热', which the prefix supplies before any character of the
            // name.
            var title = ""
            if ("1" == isnew) {
                title += "新 "
            }
            if ("1" == hot) {
                title += "热 "
            }
            title += name
            var spannable = SpannableString(title)
            if ("1" == isnew) {
                var span = CenterImageSpan(context, R.drawable.good_new, 1)
                spannable.setSpan(span, 0, 1, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
            }
            if ("1" == hot) {
                var span = CenterImageSpan(context, R.drawable.good_hot, 1)
                var startIndex = spannable.indexOf('热')
                spannable.setSpan(
                    span,
                    startIndex,
                    startIndex + 1,
                    Spanned.SPAN_INCLUSIVE_INCLUSIVE
                )
            }

            mGoodNameTv?.text = spannable
            // The subtitle is hidden for null or empty text.
            if (sub_name == null || sub_name!!.isEmpty()) {
                mTvSubName?.visibility = View.GONE
            } else {
                mTvSubName?.visibility = View.VISIBLE
                mTvSubName?.text = sub_name
            }
            refreshGoodInfo(this, 0)

            // With no video, the image tab is selected and both the tab bar and the video
            // container are hidden. With a video, playback starts on its own once it is prepared.
            if (TextUtils.isEmpty(video)) {
                mTabIndex = 2
                mVideoContainer?.visibility = View.GONE
                mTabView?.visibility = View.GONE
            } else {
                mTabIndex = 1
                mTabView?.visibility = View.VISIBLE
                setTab()
                mVideoContainer?.visibility = View.VISIBLE
                mVideoView?.setVideoURI(Uri.parse(video))
                mVideoView?.setOnPreparedListener(object : MediaPlayer.OnPreparedListener {
                    override fun onPrepared(mp: MediaPlayer?) {
                        mControllerImg?.visibility = View.VISIBLE
                        mVideoView?.start()
                        // The duration falls back to 100 only when the video view is null.
                        mDuration = mVideoView?.duration ?: 100
                        mSeekBar?.setProgress(0f)
                        mDurationTv?.text = DateUtils.formatTime(mDuration)
                        mProgressTv?.text = "00:00"
                        mControllerImg?.setImageResource(R.drawable.video_pause)
                        // Starts the 500 ms progress poll, which keeps reposting itself until
                        // onDestroy clears the handler.
                        mHandler?.postDelayed(mVideoRunnable, 500)
                    }
                })
            }

            // images is a comma-separated list: "a,b,c" yields three banner pages and the
            // indicator "1/3". An empty string still yields one page with an empty url, which
            // instantiateItem leaves blank, and the indicator reads "1/1".
            var list = images.split(",")
            mBannerDatas.clear()
            list.forEach {
                var item = DetailBannerItem()
                item.run {
                    url = it
                    type = 0
                    mBannerDatas.add(item)
                }
            }
            var adapter = MyPagerAdapter(mBannerDatas, context)
            mIndicatorTv?.text = "1/${mBannerDatas.size}"
            mViewPager?.adapter = adapter

            // The page listener reports positions from 0, and the indicator shows position + 1.
            mCurrentViewpagerIndex = 0
            mViewPager?.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
                override fun onPageScrollStateChanged(state: Int) {

                }

                override fun onPageScrolled(
                    position: Int,
                    positionOffset: Float,
                    positionOffsetPixels: Int
                ) {

                }

                override fun onPageSelected(position: Int) {
                    mCurrentViewpagerIndex = position
                    mIndicatorTv?.text = "${position + 1}/${mBannerDatas.size}"
                }

            })

            // Only size items whose base_rate is not "1" go to the ingredient list. The section
            // shows only when at least one remains and purchase_info.state is 1.
            mItemDats.clear()
            if (item != null) {
                item!!.forEach {
                    if ("1" != it.base_rate) {
                        mItemDats.add(it)
                    }
                }
            }
            val purchase_info = mDetailData?.purchase_info
            if (mItemDats.size > 0 && purchase_info != null && purchase_info.state == 1) {
                mViewItems?.visibility = View.VISIBLE
                mItemAdapter.notifyDataSetChanged()
            } else {
                mViewItems?.visibility = View.GONE
            }

            // When a gift activity exists, its product must be present, since item!! throws
            // otherwise.
            if (give == null || give!!.activity == null) {
                mViewGive?.visibility = View.GONE
            } else {
                mViewGive?.visibility = View.VISIBLE
                mTvGiveTitle?.text = give!!.activity!!.title
                val item = give!!.product
                // The gift line shows the product's name and spec separated by a space, next to
                // its cover.
                Glide.with(context).load(item!!.cover).into(mImgGiveCover)
                mTvGiveGood?.text = "${item!!.name} ${item!!.spec}"
            }

            // Ad images are rebuilt from scratch on each call. Each becomes a full-width,
            // center-cropped ImageView 100 dp high that passes its link to
            // CommonUtil.navigateToWebView when tapped.
            if (advertisement == null || advertisement!!.size == 0) {
                mLlAdvertise?.visibility = View.GONE
            } else {
                mLlAdvertise?.visibility = View.VISIBLE
                mLlAdvertise?.removeAllViews()
                advertisement?.forEach {
                    var imageView = ImageView(context)
                    val layoutParams = LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        DensityUtil.dip2px(context, 100f)
                    )
                    imageView.scaleType = ImageView.ScaleType.CENTER_CROP
                    mLlAdvertise?.addView(imageView, layoutParams)
                    Glide.with(context).load(it!!.image).into(imageView)
                    // The lambda captures this ad item, so each image opens its own link.
                    imageView.setOnClickListener { _ ->
                        CommonUtil.navigateToWebView(context, it.link)
                    }
                }
            }

            // Comments are hidden only when eval_count is exactly "0". Otherwise the count goes in
            // the heading and eval_list replaces the comments shown.
            if ("0" == eval_count) {
                mViewComment?.visibility = View.GONE
            } else {
                mViewComment?.visibility = View.VISIBLE
                mCommentCountTv?.text = "用户评论(${eval_count})"

                mCommentDatas.clear()
                mCommentDatas.addAll(detail.eval_list)
                mCommentAdapter?.notifyDataSetChanged()
            }
        }
    }

    /**
     * Builds banner pages on demand. Type 0 items become center-cropped ImageViews loaded at 360
     * by 360 dp, and any other type becomes a VideoView that starts playing as soon as it is
     * created. mContext must be an Activity, because image pages cast it to check isDestroyed
     * before loading.
     */
    inner class MyPagerAdapter(private val mDatas: List<DetailBannerItem>?, private val mContext: Context) :
        PagerAdapter() {
        override fun getCount(): Int {
            return mDatas?.size ?: 0
        }

        /**
         * Pages are the views themselves, so the key returned by instantiateItem is the view.
         */
        override fun isViewFromObject(view: View, `object`: Any): Boolean {
            return view == `object`
        }

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val item = mDatas?.get(position)
            if (item != null) {
                if (item.type == 0) {//图片
                    var view = ImageView(mContext)
                    view.run {
                        scaleType = ImageView.ScaleType.CENTER_CROP
                        if (TextUtils.isEmpty(item.url)) {
                        } else {
                            // Glide is not asked to load into an activity that is already
                            // destroyed.
                            var mContext = mContext as Activity
                            if (!mContext.isDestroyed) {
                                Glide.with(mContext).load(item.url!!)
                                    .override(DensityUtil.dip2px(mContext, 360f), DensityUtil.dip2px(mContext, 360f))
                                    .centerCrop().into(this)
                            }
                        }
                    }
                    container.addView(view)
                    return view
                } else {//视频
                    var videoView = VideoView(mContext)
                    videoView.run {
                        setVideoURI(Uri.parse(item.url!!))
                        start()
                    }
                    container.addView(videoView)
                    return videoView
                }
            }
            return Any()
        }

        /**
         * Removes the view that instantiateItem returned as the page key.
         */
        override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
            container.removeView(obj as View)
        }
    }

    /**
     * Gives the selected tab the bg_video_tab background with white text and the other tab
     * bg_video_tab2 with black text; any index other than 1 counts as the image tab.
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
     * Receives the vertical offset reported by EndLessOnScrollListener.onScrollY.
     */
    interface ScrollListener {
        fun onScroll(currentY: Int)
    }

    /**
     * Only one listener is kept; a later call replaces the earlier one, and the same holds for
     * setStateListener.
     */
    fun setScrollListener(listener: ScrollListener) {
        mListener = listener
    }

    /**
     * Updates everything that depends on one size item: prices, the grade entry, purchase history,
     * flash sale and stock. index must be valid for detail.item. Integral goods show points
     * instead of money and hide the retail price, and mFlag also decides whether the retail price
     * and the wholesale flag appear.
     */
    fun refreshGoodInfo(detail: GoodDetail, index: Int) {
        val sizeItem = detail.item[index]
        mGoodAttrId = sizeItem.id
        // The grade price entry appears only for a business role on a non-integral size; role_info
        // must be non-null.
        if (detail.role_info!!.is_business == 1 && sizeItem.is_integral == "0") {
            mViewGrade?.visibility = View.VISIBLE
        } else {
            mViewGrade?.visibility = View.GONE
        }
        mViewCannotBuy?.visibility = View.GONE

        mVipPriceTv?.visibility = View.VISIBLE

        // Example: integral 200 and unit 箱 give "200积分/箱", with "积分/箱" drawn at 60% size.
        if (detail.is_integral.equals("1")) {
            val vip_price =
                SpannableString("${detail.integral.toString()}积分/${sizeItem.unit}")
            val span = RelativeSizeSpan(0.6f)
            vip_price.setSpan(
                span,
                vip_price.indexOf("积分"),
                vip_price.length,
                Spannable.SPAN_INCLUSIVE_EXCLUSIVE
            )
            mVipPriceTv?.text = vip_price
            mViewPifa?.visibility = View.GONE
        } else {
            // Example: vip_price 12.5 and unit 箱 give "¥12.5/箱", 7 characters long; the ¥ at index
            // 0 and the last two characters "/箱" are shrunk to 60%. The second span covers exactly
            // the slash and unit only when the unit is one character long.
            val vip_price =
                SpannableString("¥${sizeItem.vip_price}/${sizeItem.unit}")
            val span = RelativeSizeSpan(0.6f)
            val span2 = RelativeSizeSpan(0.6f)
            vip_price.setSpan(span, 0, 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
            vip_price.setSpan(
                span2,
                vip_price.length - 2,
                vip_price.length,
                Spannable.SPAN_INCLUSIVE_EXCLUSIVE
            )
            mVipPriceTv?.text = vip_price
            mViewPifa?.visibility = if (mFlag) View.VISIBLE else View.GONE
        }

        if (detail.is_integral == "1") {
            mSalePriceTv?.visibility = View.GONE
        } else {
            mSalePriceTv?.text = "建议零售:¥${sizeItem.sale_price}/${sizeItem.unit}"
            if (mFlag) {
                mSalePriceTv?.visibility = View.VISIBLE
            } else {
                mSalePriceTv?.visibility = View.GONE
            }
        }

        // The history ticker is rebuilt for this size, with one inflated row per buyer reading
        // "nickname订购了该商品", and the rows are handed to UpView as a list.
        if (sizeItem.history == null || sizeItem.history!!.size == 0) {
            mViewRecord?.visibility = View.GONE
        } else {
            mViewRecord?.visibility = View.VISIBLE
            mViewUp?.removeAllViews()
            var views: ArrayList<View> = ArrayList()
            sizeItem.history!!.forEach {
                var historyView = layoutInflater.inflate(R.layout.item_detail_record, null)
                val tv = historyView.findViewById<TextView>(R.id.tv)
                tv.text = it.nickname + "订购了该商品"
                views.add(historyView)
            }
            mViewUp?.setViews(views)
        }

        // Any countdown for a previously shown size is cancelled first, so only one countdown
        // chain runs at a time.
        mHandler?.removeCallbacks(mCountdownRunnable)
        if (sizeItem.seckill == null) {
            mViewSecKill?.visibility = View.GONE
            mImgSecKill?.visibility = View.GONE
        } else {
            mViewSecKill?.visibility = View.VISIBLE
            mImgSecKill?.visibility = View.VISIBLE

            Glide.with(this@DetailFragment)
                .load("https://store.example/source/images/seckill_icon.png")
                .into(mImgSecKill)

            // When purchase_info.state is 1, the flash-sale price block replaces mTvContent. It
            // shows the sale price next to a struck-through old price, in points for integral
            // sizes and in ¥ otherwise.
            if (detail.purchase_info.state == 1) {
                mTvOldPrice!!.paint.flags = Paint.STRIKE_THRU_TEXT_FLAG
                mViewSecKillPrice?.visibility = View.VISIBLE
                mTvContent?.visibility = View.GONE
                if (sizeItem.is_integral == "1") {
                    mTvVipPrice?.text = "${sizeItem.integral}积分"
                    mTvOldPrice?.text = "${sizeItem.original_price}积分"
                } else {
                    mTvVipPrice?.text = "¥${sizeItem.vip_price}"
                    mTvOldPrice?.text = "¥${sizeItem.old_vip_price}"
                }
            } else {
                mViewSecKillPrice?.visibility = View.GONE
                mTvContent?.visibility = View.VISIBLE
            }

            // Read by mCountdownRunnable on every tick; the first tick comes one second later.
            mEndTime = sizeItem.seckill?.end_time

            mHandler?.postDelayed(mCountdownRunnable, 1000)
        }

        mSaleNumberTv?.text = "销量: ${sizeItem.sale_number}"
        mStockTv?.text = "库存: ${sizeItem.stock}"

        mTvSpec?.text = sizeItem.spec

        val rate = mDetailData?.integral_rate
        // The integral hint appears only when the product's integral is 0, and it shows
        // integral_text.
        if (mDetailData?.integral == 0) {
            mIntegralView?.visibility = View.VISIBLE
            sizeItem.sale_price.toFloat()
            detail.vip_info.discount.toFloat()
            mIntegralTv?.text = detail.integral_text
        } else {
            mIntegralView?.visibility = View.GONE
        }
    }

    /**
     * Redraws the flash-sale countdown once a second from mEndTime. It reschedules itself only
     * while time remains, so at the end the chain stops and the last text stays on screen. Because
     * mEndTime is read on each tick, refreshGoodInfo can change the target without recreating the
     * runnable.
     */
    var mCountdownRunnable: Runnable = object : Runnable {
        override fun run() {
            val calendar1 = Calendar.getInstance()
            val delta_T1 = calendar1.timeInMillis / 1000 //现在的时间戳
            val formatter = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
            val calendar2 = Calendar.getInstance()
            // The pattern has no explicit time zone, so the end time is read in the device's
            // default zone.
            calendar2.time = formatter.parse(mEndTime)
            val delta_T2 = calendar2.timeInMillis / 1000 //结束的时间戳
            val delta = delta_T2 - delta_T1

            // One second is taken off before splitting. Example: delta 90061 becomes 90060, giving
            // day 1, hour 1, minute 1 and second 0, shown as "1天01时01分00秒". The day part is left
            // out when it is 0, and the other parts are zero-padded to two digits.
            if (delta > 0) {//结束时间大于现在的时间戳
                //天数
                val day = (delta - 1) / (60 * 60 * 24)
                //小时数
                val hour = (delta - 1) % (60 * 60 * 24) / (60 * 60)
                //分钟数
                val min = (delta - 1) % (60 * 60 * 24) % (60 * 60) / 60
                //秒数
                val second = (delta - 1) % (60 * 60 * 24) % (60 * 60) % 60

                val countdown =
                    (if (day > 0) "$day" + "天" else "") + "${if (hour >= 10) "" else "0"}" + "$hour" + "时" + "${if (min >= 10) "" else "0"}" + "${min}" + "分" + "${if (second >= 10) "" else "0"}" + "${second}秒"

                mTvCountDown?.text = countdown

                mHandler?.postDelayed(this, 1000)
            }
        }
    }

    fun setStateListener(listener: OnSlideChangeListener) {
        mStateListener = listener
    }

    interface OnSlideChangeListener {
        fun onChange(status: SlideDetailsLayout.Status)
    }

    /**
     * Sends 7 on failure as well as on success, so the dialog shows whatever mGradeInfo holds.
     * After a first failure nothing opens; after a later failure the earlier data shows again,
     * since only a good reply overwrites it.
     */
    private fun loadGradeInfo() {
        mOkHttpUtils?.OkHttpPost(
            params = getGradeParams(), url = "https://store.example/index.php/Api/franchise_good/get_good_grade_price",
            responseCallback = object : OkHttpUtils.ResponseCallback {
                override fun onFail(errorStr: String?) {
                    LogUtils.d(TAG, "recommend" + errorStr)
                    mHandler?.sendEmptyMessage(7)
                }

                override fun onResponse(responseStr: String?) {
                    LogUtils.d(TAG, "recommend" + responseStr)
                    var result =
                        JsonParser.jsonToList<Result<GradeInfo>?>(
                            responseStr,
                            object : TypeToken<Result<GradeInfo>?>() {}.type
                        )
                    if (result != null) {
                        if (0 == result.errorCode) {
                            if (result.data != null) {
                                mGradeInfo = result.data
                            }
                        }
                    }
                    mHandler?.sendEmptyMessage(7)
                }
            })
    }

    /**
     * Carries the size item chosen in refreshGoodInfo, so the grade prices match the size on
     * screen.
     */
    private fun getGradeParams(): Map<String, String> {
        val map = HashMap<String, String>()
        map["user_id"] = mApplication?.loginInfo?.id ?: ""
        map["id"] = mGoodId ?: ""
        map["good_attr_id"] = mGoodAttrId ?: ""
        return map
    }

    /**
     * Does nothing while mGradeInfo is null; user_level and grade_price_list must be non-null, or
     * the !! reads throw.
     */
    private fun showGradeDialog() {
        mGradeInfo?.run {
            var mContext = context
            var dialog = BottomDialog(mContext, true, true)
            var view = layoutInflater.inflate(R.layout.dialog_grade_info, null)
            dialog.setView(view)
            var tvName = view.findViewById<TextView>(R.id.mTvName)
            var tvRemark = view.findViewById<TextView>(R.id.mTvRemark)
            var recyclerView = view.findViewById<RecyclerView>(R.id.mRecyclerView)
            var tvRemind = view.findViewById<TextView>(R.id.mTvRemind)
            tvName.text = user_level!!.name
            tvRemark.text = user_level!!.power_remark

            recyclerView.layoutManager = LinearLayoutManager(context)
            recyclerView.adapter = GradeInfoAdapter(grade_price_list!!)

            tvRemind.text = grade_price_remind
            // Tapping the reminder passes grade_price_url to CommonUtil.navigateToWebView.
            tvRemind.setOnClickListener {
                CommonUtil.navigateToWebView(context, grade_price_url)
            }
            dialog.show()
        }
    }

    private fun showError(msg: String) {
        ToastUtils.show(msg)
    }

    /**
     * Flips the local state after the server accepted the toggle; only 0 and non-zero are told
     * apart.
     */
    private fun changeCollectionSuccess() {
        if (mCollectionState == 0) {
            mCollectionState = 1
            mImgCollection?.run {
                setImageResource(R.drawable.collection_yes)
            }
        } else {
            mCollectionState = 0
            mImgCollection?.run {
                setImageResource(R.drawable.collection_no)
            }
        }
    }

    /**
     * Target of message 1: bundles the image address from the web page and the product id into a
     * SavePicMessage and posts it on the default EventBus for its subscribers.
     */
    private fun showPicDialog() {
        var savePicMessage = SavePicMessage()
        savePicMessage.run {
            imgUrl = mImgUrl
            goodId = mGoodId
        }
        EventBus.getDefault().post(savePicMessage)
    }

    /**
     * Target of message 3: redraws the whole list and shows the recommend title only when mDatas
     * is non-empty.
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
     * Polls the video every 500 ms while it plays and turns its position into a percent for the
     * seek bar: 15000 ms of a 60000 ms video gives 25. It reposts itself even when the video is
     * paused or missing, so the loop lasts until onDestroy clears the handler.
     */
    private var mVideoRunnable: Runnable = object : Runnable {
        override fun run() {
            if (mVideoView != null) {
                if (mVideoView!!.isPlaying) {
                    var position = mVideoView!!.currentPosition
                    LogUtils.d(TAG, "position:" + position)
                    var progress = position.toFloat() * 100 / mDuration
                    LogUtils.d(TAG, "progress:" + progress)
                    mSeekBar?.setProgress(progress)
                    mProgressTv?.text = DateUtils.formatTime(position)
                }
            }
            mHandler?.postDelayed(this, 500)
        }
    }

    /**
     * Maps message codes to fragment methods: 1 saves a picture, 3 shows recommendations, 5 flips
     * the collection icon, 6 shows a toast from a String obj and 7 opens the grade dialog. Other
     * codes are ignored. The no-argument Handler constructor binds it to the Looper of the thread
     * that creates it.
     */
    private class MyHandler(fragment: DetailFragment) : Handler() {
        /**
         * A weak reference, so queued messages do not keep a closed fragment in memory; messages
         * that arrive after the fragment is collected are dropped.
         */
        internal var mFragment: WeakReference<DetailFragment>? = null

        init {
            mFragment = WeakReference(fragment)
        }

        override fun handleMessage(msg: Message) {
            if (mFragment == null || mFragment!!.get() == null) {
                return
            }
            when (msg.what) {
                1 -> {
                    mFragment!!.get()?.showPicDialog()
                }
                3 -> {
                    mFragment!!.get()?.loadRecommendSuccess()
                }
                5 -> {
                    mFragment!!.get()?.changeCollectionSuccess()
                }
                6 -> {
                    mFragment!!.get()?.showError(msg.obj as String)
                }
                7 -> {
                    mFragment!!.get()?.showGradeDialog()
                }
            }
        }
    }

    inner class AndroidtoJs(context: Context) : com.pelnodor.franchise.conf.AndroidtoJs(context) {
        @JavascriptInterface
        fun showPic(imgUrl: String) {
            // Stored before sending, so showPicDialog reads this address when message 1 is
            // handled.
            mImgUrl = imgUrl
            mHandler?.sendEmptyMessage(1)
        }
    }
}
