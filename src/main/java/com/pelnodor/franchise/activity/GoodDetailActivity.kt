/*
 * Shows one product's detail screen: it fetches the product named by the good_id and attr_id
 * extras, hosts three pager fragments for the summary, the detail page and recommendations, and
 * lets the user pick a spec and quantity to add to the cart or go to checkout. Each network
 * callback stores its result in fields and then posts a numbered message to MyHandler, whose
 * handleMessage calls the matching UI method, so a field must be set before its message is sent.
 * The spec chosen in the size dialog lives in mSpecIndex and drives the cart parameters, the
 * checkout id string and the DetailFragment refresh. A paged browsing-history panel, link and
 * picture sharing through the social SDK, and an EventBus-driven full-screen picture viewer that
 * downloads images to external storage complete the screen.
 */
package com.pelnodor.franchise.activity

import android.Manifest
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.support.v4.app.ActivityCompat
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter
import android.support.v4.content.ContextCompat
import android.support.v4.view.ViewPager
import android.support.v7.widget.LinearLayoutManager
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.RelativeLayout
import android.widget.TextView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.animation.GlideAnimation
import com.bumptech.glide.request.target.SimpleTarget
import com.github.chrisbanes.photoview.PhotoView
import com.google.gson.reflect.TypeToken
import com.pelnodor.franchise.EndLessOnScrollListener
import com.pelnodor.franchise.MainActivity
import com.pelnodor.franchise.R
import com.pelnodor.franchise.adapter.RecordAdapter
import com.pelnodor.franchise.base.LoadingMoreAdapter
import com.pelnodor.franchise.base.SuperBaseActivity
import com.pelnodor.franchise.bean.CartMessage
import com.pelnodor.franchise.bean.GoodDetail
import com.pelnodor.franchise.bean.GoodItem
import com.pelnodor.franchise.bean.Result
import com.pelnodor.franchise.bean.eventMessage.CartCountMessage
import com.pelnodor.franchise.bean.eventMessage.SavePicMessage
import com.pelnodor.franchise.fragment.detail.DetailFragment
import com.pelnodor.franchise.fragment.detail.PicFragment
import com.pelnodor.franchise.fragment.detail.RecommendFragment
import com.pelnodor.franchise.utils.AppUtils
import com.pelnodor.franchise.utils.ClipboardUtils
import com.pelnodor.franchise.utils.CommonUtil
import com.pelnodor.franchise.utils.DensityUtil
import com.pelnodor.franchise.utils.EncryptUtil
import com.pelnodor.franchise.utils.JsonParser
import com.pelnodor.franchise.utils.LogUtils
import com.pelnodor.franchise.utils.OkHttpUtils
import com.pelnodor.franchise.utils.StatusBarUtils
import com.pelnodor.franchise.view.BottomDialog
import com.pelnodor.franchise.view.ErrorView
import com.pelnodor.franchise.view.FlowGroupView
import com.pelnodor.franchise.view.RecyclerViewNoBugLinearLayoutManager
import com.pelnodor.franchise.widget.FullScreenDialog
import com.pelnodor.franchise.widget.SlideDetailsLayout
import com.umeng.socialize.ShareAction
import com.umeng.socialize.UMShareListener
import com.umeng.socialize.bean.SHARE_MEDIA
import com.umeng.socialize.media.UMImage
import com.umeng.socialize.media.UMWeb

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.lang.ref.WeakReference
import java.net.HttpURLConnection
import java.net.URL
import java.text.DecimalFormat

import kotlinx.android.synthetic.main.activity_good_detail.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class GoodDetailActivity : SuperBaseActivity() {

    private val TAG = "GoodDetailActivity"
    /**
     * Created once in onCreate and reused for the detail, cart and history requests; every request
     * method skips its call entirely when this is null.
     */
    private var mOkHttpUtils: OkHttpUtils? = null
    /**
     * Carries results from the network callbacks and the download thread to the thread that built
     * it in onCreate; its queue is cleared in onDestroy.
     */
    private var mHandler: MyHandler? = null
    private var mGoodId: String? = null
    /**
     * Spec id sent with the detail request. When the intent leaves it empty, loadDetailSuccess
     * fills it with the first spec's id, so later reloads from onResume ask for that spec.
     */
    private var attrId: String? = null
    /**
     * Ties the storage permission answer in onRequestPermissionsResult back to a share that is
     * waiting on it.
     */
    private val SHARE_REQUEST_CODE = 123
    /**
     * Set by the share dialog before checkSharePermission and read by share(), which may run
     * later, after the asynchronous permission answer arrives.
     */
    private var mCurrentPlatform: SHARE_MEDIA? = null
    /**
     * Latest parsed product; written by the detail callback before message 1 is posted and read by
     * nearly every UI method and guard below.
     */
    private var mDetailData: GoodDetail? = null
    /**
     * Scroll threshold in pixels, 125dp converted in onCreate; DetailFragment scroll positions
     * past it show the title bar.
     */
    private var mHeadMoveSize: Int = 0
    /**
     * Quantity picked in the size dialog. It is reset to 1 on every dialog open and feeds
     * checkLimit, the cart parameters, the checkout id string and the cart count increase.
     */
    private var mGoodNumber = 1
    private lateinit var mPagerAdapter: MyPagerAdapter
    private var mTabTiles = ArrayList<String>()
    private var mFragments = ArrayList<Fragment>()
    private var mDetailFragment: DetailFragment? = null
    private var mPicFragment: PicFragment? = null
    private var mRecommendFragment: RecommendFragment? = null
    private var mSizeGoodImg: ImageView? = null
    private var mSizePrice: TextView? = null
    private var mSizeView: FlowGroupView? = null
    /**
     * Index into mDetailData.item of the chosen spec. It starts at 0, is set by loadDetailSuccess
     * from attrId and changed by tapping a spec chip in the size dialog.
     */
    private var mSpecIndex: Int = 0
    private var mStockTv: TextView? = null
    private var mTvCurrentSpec: TextView? = null
    /**
     * Page size sent as limit for history requests; a page shorter than this marks the end of the
     * history.
     */
    private val PAGE_COUNT = 100
    /**
     * History page sent by getRecordParams; loadRecordData resets it to 1 and onLoadMore
     * increments it before each loadMoreData.
     */
    private var mCurrentPage = 1
    private var mDatas = ArrayList<GoodItem>()
    /**
     * Gate for onLoadMore; set false by a short page or by any failed page, which stops further
     * history requests until loadRecordData runs again.
     */
    private var mHasMoreData = true
    private var mRecordAdapter: RecordAdapter? = null
    private lateinit var mLayoutManager: LinearLayoutManager
    /**
     * Size dialog mode: 0 makes confirm add to the cart, 1 makes confirm go to checkout, 2 hides
     * confirm and shows separate add-to-cart and buy buttons. Set just before showSizeDialog.
     */
    private var mMode: Int = 0
    private var mScrollListener: EndLessOnScrollListener? = null
    /**
     * Image url from the last SavePicMessage that matched this product; shown by showPicDialog and
     * saved by its download button.
     */
    private var mImgUrl: String? = null
    private var mRunnable: DownloadRunnable? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_good_detail)
        window.setBackgroundDrawableResource(android.R.color.transparent)
        mOkHttpUtils = OkHttpUtils()
        mHandler = MyHandler(this)
        mGoodId = intent.getStringExtra("good_id")
        attrId = intent.getStringExtra("attr_id")
        mHeadMoveSize = DensityUtil.dip2px(this, 125f)

        // Registered here and unregistered in onDestroy, so savePic and refreshCartCount receive
        // events for the whole lifetime, including while this screen is in the background.
        EventBus.getDefault().register(this)

        // initView has to run first: initEvent attaches listeners to the fragments, adapter and
        // lateinit layout manager that initView creates, and reading mLayoutManager earlier would
        // throw.
        initView()
        initEvent()
    }

    override fun onResume() {
        super.onResume()
        // Reloads the detail on every resume, not just the first, so coming back from the cart or
        // checkout shows current stock and purchase state.
        loadData()
    }

    override fun onStop() {
        super.onStop()
        mLoadingView!!.recyclerAnim()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Drops any queued messages so no handler branch touches this activity's views after it is
        // destroyed.
        mHandler?.removeCallbacksAndMessages(null)
        EventBus.getDefault().unregister(this)
    }


    /**
     * Holds the activity only through a WeakReference, and being a nested rather than inner class
     * keeps no hidden reference either, so queued messages don't keep a finished screen alive.
     * Codes: 1 detail loaded, 2 detail failed with text in obj, 3 product missing, 5 toast of obj
     * text, 6 added to cart, 7 history loaded, 8 more history, 9 and 10 picture saved or not.
     * Other codes are ignored.
     */
    private class MyHandler(activity: GoodDetailActivity) : Handler() {

        internal var mActivity: WeakReference<GoodDetailActivity>? = null

        init {
            mActivity = WeakReference(activity)
        }

        override fun handleMessage(msg: Message) {
            // Returns without doing anything once the activity has been collected.
            var activity: GoodDetailActivity = mActivity?.get() ?: return
            when (msg.what) {
                1 -> activity.loadDetailSuccess()
                2 -> activity.loadDetailFail(msg.obj as String)
                3 -> activity.noGood()
                5 -> activity.showError(msg.obj as String)
                6 -> activity.addToCartSuccess()
                7 -> activity.loadRecordSuccess()
                8 -> activity.loadMoreSuccess()
                9 -> activity.showToast("保存成功")
                10 -> activity.showToast("保存失败")
                else -> {
                }
            }
        }
    }

    /**
     * Reached when the detail call succeeds but errorCode is non-zero or data is null; it replaces
     * the loading view with a product-missing or delisted error.
     */
    private fun noGood() {
        mLoadingView!!.stopAnim()
        mLoadingView!!.visibility = View.GONE
        mErrorView!!.visibility = View.VISIBLE
        mErrorView!!.setErrorText("商品不存在或已下架")
        mErrorView!!.setErrorImg(R.drawable.icon_outime)
    }

    /**
     * Runs after loadRecordData has replaced mDatas; the panel and its mask open only when there
     * is at least one entry, otherwise only a no-history toast appears.
     */
    private fun loadRecordSuccess() {
        if (mDatas.size > 0) {
            mRecordView!!.visibility = View.VISIBLE
            mMaskView!!.visibility = View.VISIBLE
            mRecordAdapter?.notifyDataSetChanged()
        } else {
            mRecordView!!.visibility = View.GONE
            showToast("没有浏览记录")
        }
    }

    private fun loadMoreSuccess() {
        // loadMoreData has already appended the items and set the footer state before posting
        // message 8, so only a redraw is left.
        mRecordAdapter?.notifyDataSetChanged()
    }

    /**
     * The shared mCartCount was already raised by the cart callback before message 6 was sent, so
     * the badge shows the new total; CartMessage tells other subscribers the cart changed.
     */
    private fun addToCartSuccess() {
        showToast("添加成功")
        if (mCartCountTv!!.visibility == View.GONE) {
            mCartCountTv!!.visibility = View.VISIBLE
        }
        mCartCountTv!!.text = mApplication.mCartCount.toString() + ""
        EventBus.getDefault().post(CartMessage())
    }

    private fun showError(errorStr: String) {
        showToast(errorStr)
    }

    /**
     * Example: with item ids 11, 12, 13 and an empty attrId, attrId becomes 11 and mSpecIndex 0;
     * with attrId 13 the scan sets mSpecIndex to 2; with an id matching nothing mSpecIndex keeps
     * its previous value.
     */
    private fun loadDetailSuccess() {
        mLoadingView!!.stopAnim()
        mLoadingView!!.visibility = View.GONE
        if (mDetailData != null) {
            if (TextUtils.isEmpty(attrId) && mDetailData!!.item != null && mDetailData!!.item!!.size > 0) {
                attrId = mDetailData!!.item!![0].id
            }
            if (mDetailData!!.item != null) {
                // Scans all specs without stopping, so if two specs share an id the later index
                // wins.
                for (i in mDetailData!!.item!!.indices) {
                    if (attrId == mDetailData!!.item!![i].id) {
                        mSpecIndex = i
                    }
                }
            }
            if (mDetailFragment != null) {
                mDetailFragment!!.refreshUi(mDetailData!!)
            }
            // The picture fragment is refreshed here only when already attached; otherwise the
            // refresh happens in onPageSelected when page 1 is shown. A null detail_url is passed
            // as an empty string.
            if (mPicFragment != null && mPicFragment!!.isAdded()) {
                LogUtils.d(TAG, "detail_url:" + mDetailData!!.detail_url)
                if (mPicFragment != null) {
                    mPicFragment!!.refreshUi(if (mDetailData!!.detail_url != null) mDetailData!!.detail_url else "")
                }
            }
            // purchase_info.state == 1 is the buyable state and hides the tip. Any other state, or
            // a missing purchase_info, shows the tip text instead, and the add_to_cart, buy and
            // onSpecClick guards refuse to open the size dialog in that case.
            if (mDetailData != null && mDetailData!!.purchase_info != null && mDetailData!!.purchase_info.state == 1) {
                mTvTips!!.visibility = View.GONE
            } else {
                mTvTips!!.visibility = View.VISIBLE
                mTvTips!!.text = if (mDetailData != null && mDetailData!!.purchase_info != null) mDetailData!!.purchase_info.text else null
            }
        }
    }

    /**
     * Picks the message by the error text's prefix: text starting with the UnknownHostException
     * class name shows the no-network message and icon, any other text the timeout message and
     * icon.
     */
    private fun loadDetailFail(errorStr: String) {
        if (errorStr.startsWith("java.net.UnknownHostException")) {
            mErrorView!!.setErrorText(resources.getString(R.string.load_error_unknown_host))
            mErrorView!!.setErrorImg(R.drawable.icon_nonet)
        } else {
            mErrorView!!.setErrorText(resources.getString(R.string.load_error_timeout))
            mErrorView!!.setErrorImg(R.drawable.icon_outime)
        }
        mLoadingView!!.stopAnim()
        mLoadingView!!.visibility = View.GONE
        mErrorView!!.visibility = View.VISIBLE
    }


    private fun initView() {
        //沉浸式
        var statusBarHeight = StatusBarUtils.getStatusBarHeight(this)

        // The status spacer is sized to the status bar height so the header content sits below the
        // bar in the immersive layout.
        var statusParams = mStatusView!!.layoutParams as LinearLayout.LayoutParams
        statusParams.height = statusBarHeight

        //设置返回和分享按钮的动态边距
        var params = mBackView2!!.layoutParams as RelativeLayout.LayoutParams
        // Back and more buttons float over the content, so their top margin is the status bar
        // height plus 10dp to keep them clear of the bar.
        params.topMargin = statusBarHeight + DensityUtil.dip2px(this, 10f)
        params = mMoreView!!.layoutParams as RelativeLayout.LayoutParams
        params.topMargin = statusBarHeight + DensityUtil.dip2px(this, 10f)

        //viewpager
        mTabTiles.add("商品")
        // Title order must match the fragment order built below: index 0 DetailFragment, 1
        // PicFragment, 2 RecommendFragment. onPageSelected relies on index 1 being the picture
        // page.
        mTabTiles.add("详情")
        mTabTiles.add("推荐")

        // Each fragment gets the same good_id in its arguments before it is added to the pager
        // list.
        mDetailFragment = DetailFragment()
        if (mDetailFragment != null) {
            var bundle = Bundle()
            bundle.putString("good_id", mGoodId)
            mDetailFragment!!.arguments = bundle
            mFragments.add(mDetailFragment!!)
        }

        mPicFragment = PicFragment()
        if (mPicFragment != null) {
            var bundle = Bundle()
            bundle.putString("good_id", mGoodId)
            mPicFragment!!.arguments = bundle
            mFragments.add(mPicFragment!!)
        }

        mRecommendFragment = RecommendFragment()
        if (mRecommendFragment != null) {

            var bundle = Bundle()
            bundle.putString("good_id", mGoodId)
            mRecommendFragment!!.arguments = bundle
            mFragments.add(mRecommendFragment!!)
        }

        // Hidden when the shared count is zero; refreshCartCount applies the same rule when the
        // count changes elsewhere.
        if (mApplication.mCartCount == 0) {
            mCartCountTv!!.visibility = View.GONE
        } else {
            mCartCountTv!!.visibility = View.VISIBLE
            mCartCountTv!!.text = mApplication.mCartCount.toString() + ""
        }
        mPagerAdapter = MyPagerAdapter(supportFragmentManager, mFragments, mTabTiles)
        mViewPager!!.adapter = mPagerAdapter
        // The tab layout takes its labels from MyPagerAdapter.getPageTitle, that is from
        // mTabTiles.
        mTabLayout!!.setupWithViewPager(mViewPager)
        CommonUtil.fitTabsToText(mTabLayout, 10)

        mLayoutManager = RecyclerViewNoBugLinearLayoutManager(this)
        mRecordRecyclerView!!.layoutManager = mLayoutManager
        // The adapter wraps mDatas itself, so the history callbacks update the list by mutating
        // mDatas and then notifying through the handler.
        mRecordAdapter = RecordAdapter(mDatas, this)
        mRecordRecyclerView!!.adapter = mRecordAdapter
    }


    /**
     * Public switch for the title bar, the same view that the DetailFragment scroll listener and
     * page 1 selection toggle.
     */
    fun setTitleVisiable(isVisiable: Boolean) {
        if (isVisiable) {
            mTitleView!!.visibility = View.VISIBLE
        } else {
            mTitleView!!.visibility = View.GONE
        }
    }

    private fun initEvent() {
        mBackView!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                finish()
            }
        })
        mBackView2!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                finish()
            }
        })
        mTvTips!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // Opens purchase_info.url from the latest detail; with no detail loaded a null url
                // is handed to navigateToWebView.
                CommonUtil.navigateToWebView(this@GoodDetailActivity, mDetailData?.purchase_info?.url, true)
            }
        })
        if (mDetailFragment != null) {
            mDetailFragment!!.setScrollListener(object : DetailFragment.ScrollListener {
                override fun onScroll(currentY: Int) {
                    // If 125dp converts to 375px, a currentY of 400 shows the title and 300 hides
                    // it; exactly 375 matches neither test and leaves it unchanged.
                    if (currentY > mHeadMoveSize) {
                        if (mTitleView!!.visibility == View.GONE) {
                            mTitleView!!.visibility = View.VISIBLE
                        }
                    }
                    if (currentY < mHeadMoveSize) {
                        if (mTitleView!!.visibility == View.VISIBLE) {
                            mTitleView!!.visibility = View.GONE
                        }
                    }
                }
            })
        }

        mViewPager!!.addOnPageChangeListener(object : ViewPager.OnPageChangeListener{
            override fun onPageScrollStateChanged(state: Int) {
            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            }

            override fun onPageSelected(position: Int) {
                // Selecting page 1 always shows the title; leaving it doesn't hide it again, only
                // a later DetailFragment scroll below the threshold does.
                if (position == 1) {
                    mTitleView!!.visibility = View.VISIBLE
                }
                if (position == 1 && mDetailData != null) {
                    if (mPicFragment != null) {
                        // Covers the case where loadDetailSuccess ran before the picture fragment
                        // was added and so skipped its refresh.
                        mPicFragment!!.refreshUi(if (mDetailData!!.detail_url != null) mDetailData!!.detail_url else "")
                    }
                }
            }
        })

        mServiceView!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                CommonUtil.navigateToWebView(this@GoodDetailActivity, "https://shop.example/web/user/service.html", true)
            }
        })

        add_to_cart!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                if (mDetailData != null && mDetailData != null && mDetailData!!.purchase_info != null && mDetailData!!.purchase_info.state == 1) {
                    // Mode is set before the dialog is built because showSizeDialog reads it to
                    // choose between the confirm button and the two-button row.
                    mMode = 0
                    showSizeDialog()
                }
            }
        })

        buy!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                if (mDetailData != null && mDetailData != null && mDetailData!!.purchase_info != null && mDetailData!!.purchase_info.state == 1) {
                    // Same guard as add_to_cart, but mode 1 makes confirm lead to checkout instead
                    // of the cart.
                    mMode = 1
                    showSizeDialog()
                }
            }
        })

        act_cart!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view1: View) {
                var intent = Intent()
                intent.setClass(this@GoodDetailActivity, CartActivity::class.java)
                startActivity(intent)
            }
        })

        mErrorView!!.setOnReloadClickListener(object : ErrorView.OnReloadClickListener {
            // Hides the error view and repeats the full detail request, which shows the loading
            // view again.
            override fun onReloadClick() {
                mErrorView!!.visibility = View.GONE
                loadData()
            }
        })
        mMoreView!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // Index 0 anchors the popup under the more button in the header, any other index
                // under the title bar.
                showMoreDialog(0)
            }
        })
        mMoreView2!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                showMoreDialog(1)
            }
        })
        // onLoadMore sets the loading flag and advances mCurrentPage before requesting, so
        // getRecordParams sends the next page; both loadMoreData callbacks clear the flag. With
        // mHasMoreData false, reaching the end does nothing.
        mScrollListener = object : EndLessOnScrollListener(mLayoutManager, mRecordAdapter) {
            override fun onLoadMore() {
                if (mHasMoreData) {
                    mScrollListener?.setLoadding(true)
                    mCurrentPage++
                    loadMoreData()
                }
            }
        }
        mRecordRecyclerView!!.addOnScrollListener(mScrollListener)
        mMaskView!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // Only hides the panel; mDatas is kept, so reopening history from the more menu
                // shows it without a new request.
                mMaskView!!.visibility = View.GONE
                mRecordView!!.visibility = View.GONE
            }
        })
        if (mRecordAdapter != null) {
            mRecordAdapter!!.setOnItemClickListener(object : LoadingMoreAdapter.OnItemClickListener {
                // Opens the tapped entry as a new instance of this activity on top, with its good
                // and spec ids; this screen stays in the back stack.
                override fun onItemClick(i: Int) {
                    mMaskView!!.visibility = View.GONE
                    mRecordView!!.visibility = View.GONE
                    var intent = Intent(this@GoodDetailActivity, GoodDetailActivity::class.java)
                    intent.putExtra("good_id", mDatas!![i].goodId)
                    intent.putExtra("attr_id", mDatas!![i].good_attr_id)
                    startActivity(intent)
                }
            })
        }

        if (mDetailFragment != null) {
            mDetailFragment!!.setStateListener(object : DetailFragment.OnSlideChangeListener {
                override fun onChange(status: SlideDetailsLayout.Status) {
                    // When DetailFragment's slide layout reports OPEN, the picture title replaces
                    // the tabs and setNoScroll(true) stops pager swiping so horizontal swipes stay
                    // in the pulled-up detail; any other status restores the tabs and swiping.
                    if (status === SlideDetailsLayout.Status.OPEN) {
                        mPicTitle!!.visibility = View.VISIBLE
                        mTabLayout!!.visibility = View.GONE
                        mViewPager!!.setNoScroll(true)
                    } else {
                        mPicTitle!!.visibility = View.GONE
                        mTabLayout!!.visibility = View.VISIBLE
                        mViewPager!!.setNoScroll(false)
                    }
                }
            })
        }

        view_home.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // Sets the shared main tab index to 0 before starting MainActivity, the same as
                // the home item in the more popup.
                mApplication.mMainTabIndex = 0
                var intent = Intent(this@GoodDetailActivity, MainActivity::class.java)
                startActivity(intent)
            }
        })
    }

    /**
     * Public entry for the spec picker in mode 2, which shows both the add-to-cart and buy
     * buttons; guarded by the same buyable state as the bottom bar buttons.
     */
    fun onSpecClick() {
        if (mDetailData != null && mDetailData != null && mDetailData!!.purchase_info != null && mDetailData!!.purchase_info.state == 1) {
            mMode = 2
            showSizeDialog()
        }
    }

    /**
     * Mode 0 shows the first image pair and its go button opens one web page with
     * navigateToWebView; any other mode shows the second pair and opens another page with
     * navigateToFullWebView. Both paths dismiss the dialog first.
     */
    private fun showExperienceDialog(mode: Int) {
        var dialog = AlertDialog.Builder(this).create()
        dialog.window.setBackgroundDrawableResource(R.color.transparent)
        var content = layoutInflater.inflate(R.layout.dialog_goto_experience, null)
        var top = content.findViewById<ImageView>(R.id.top)
        var goImg = content.findViewById<ImageView>(R.id.go_img)
        var closeImg = content.findViewById<ImageView>(R.id.close_img)
        if (mode == 0) {
            top.setImageResource(R.drawable.detail_dialog1)
            goImg.setImageResource(R.drawable.detail_dialog_go)
        } else {
            top.setImageResource(R.drawable.detail_dialog2)
            goImg.setImageResource(R.drawable.detail_dialog_go2)
        }

        closeImg.setOnClickListener { dialog.dismiss() }
        goImg.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                dialog.dismiss()
                if (mode == 0) {
                    CommonUtil.navigateToWebView(this@GoodDetailActivity, "https://shop.example/wap/experience/apply.html", true)
                } else {
                    CommonUtil.navigateToFullWebView(this@GoodDetailActivity, "https://shop.example/wap/join/index.html", true)
                }
            }
        })
        dialog.setView(content)
        dialog.show()

    }

    /**
     * Serves a list of fragments built once in initView, so getItem returns the same instances the
     * activity holds fields for. Position indexes both fragments and tabTiles, so the two lists
     * must have the same length and order.
     */
    inner class MyPagerAdapter : FragmentPagerAdapter {
        private var fragments: List<Fragment>? = null
        private var tabTiles: List<String>

        constructor(fm: FragmentManager, fragments: List<Fragment>?, tabTiles: List<String>) : super(fm) {
            this.fragments = fragments
            this.tabTiles = tabTiles
        }

        override fun getItem(position: Int): Fragment {
            return fragments!![position]
        }

        override fun getCount(): Int {
            // A null list gives zero pages.
            return if (fragments != null) fragments!!.size else 0
        }

        override fun getPageTitle(position: Int): CharSequence {
            return tabTiles[position]
        }
    }

    /**
     * Outcomes: a transport failure posts 2 with the failure text; unparsable JSON posts 2 with
     * the generic unknown_error text; a non-zero errorCode or null data posts 3; otherwise the
     * data is stored and 1 is posted.
     */
    private fun loadData() {
        mErrorView!!.visibility = View.GONE
        mLoadingView!!.visibility = View.VISIBLE
        mLoadingView!!.startAnim()
        if (mOkHttpUtils != null) {
            // Parameters come from getParams_2, so a spec id filled in by an earlier
            // loadDetailSuccess is sent on later reloads.
            mOkHttpUtils!!.OkHttpPost(getParams_2(), "https://shop.example/index.php/Api/franchise_good/get_good_detail_new", object : OkHttpUtils.ResponseCallback {
                override fun onFail(errorStr: String?) {
                    LogUtils.d(TAG, errorStr)
                    var message = mHandler?.obtainMessage()
                    message?.what = 2
                    message?.obj = errorStr
                    mHandler?.sendMessage(message)
                }

                override fun onResponse(responseStr: String?) {
                    LogUtils.d(TAG, "detail:" + responseStr)
                    var type = object : TypeToken<Result<GoodDetail>>() {}.type
                    var result = JsonParser.jsonToList<Result<GoodDetail>>(responseStr, type)
                    if (result != null) {
                        if (result.errorCode == 0) {
                            if (result.data != null) {
                                // Stored before message 1 is sent so loadDetailSuccess reads this
                                // response and not an older one.
                                mDetailData = result.data
                                mHandler?.sendEmptyMessage(1)
                            } else {
                                mHandler?.sendEmptyMessage(3)
                            }
                        } else {
                            mHandler?.sendEmptyMessage(3)
                        }
                    } else {
                        var message = mHandler?.obtainMessage()
                        message?.what = 2
                        message?.obj = resources.getString(R.string.unknown_error)
                        mHandler?.sendMessage(message)
                    }
                }

            })
        }
    }


    /**
     * Missing ids are sent as empty strings and a missing login as user_id 0. Example: not logged
     * in, good 42, no spec gives user_id=0, id=42, good_attr_id empty.
     */
    fun getParams_2(): Map<String, String> {
        val params = HashMap<String, String>()
        params.put("user_id", mApplication?.loginInfo?.id ?: "0")
        params.put("id", mGoodId ?: "")
        params.put("good_attr_id", attrId ?: "")
        return params
    }

    private fun showSizeDialog() {
        // A fresh layout is inflated on every call, so the spec chips and listeners are rebuilt
        // and the mSize and mStock view fields always point at the newest dialog.
        val content = layoutInflater.inflate(R.layout.dialog_good_size, null)
        mSizeGoodImg = content.findViewById(R.id.good_img)
        mSizePrice = content.findViewById(R.id.good_price)
        val sizeCloseImg = content.findViewById<ImageView>(R.id.close)
        mSizeView = content.findViewById(R.id.size_view)
        val minusImg = content.findViewById<View>(R.id.minus_img)
        val numberEtv = content.findViewById<EditText>(R.id.number_etv)
        val addImg = content.findViewById<View>(R.id.add_img)
        val confirm = content.findViewById<TextView>(R.id.confirm)
        mStockTv = content.findViewById(R.id.good_stock)
        mTvCurrentSpec = content.findViewById(R.id.tv_current_spec)
        val modeView = content.findViewById<View>(R.id.mViewMode)
        val addCart = content.findViewById<TextView>(R.id.tv_add_cart)
        val tvBuy = content.findViewById<TextView>(R.id.tv_buy)

        // Mode 2 swaps the single confirm button for the separate add-to-cart and buy buttons.
        if (mMode == 2) {
            modeView.visibility = View.VISIBLE
            confirm.visibility = View.GONE
        } else {
            modeView.visibility = View.GONE
            confirm.visibility = View.VISIBLE
        }
        if (mDetailData?.item != null) {
            // One chip per spec in item order, so child i of mSizeView is spec i; createTextview's
            // click handler depends on this through getChildAt.
            for (i in mDetailData!!.item!!.indices) {
                val spec = createTextview(i)
                mSizeView?.addView(spec)
            }
        }
        // Header shows the spec at mSpecIndex, the one set by loadDetailSuccess or by a previous
        // chip tap.
        val item = mDetailData?.item?.get(mSpecIndex)
        val dialog = BottomDialog(this, true, true)
        if (item != null) {
            if (!TextUtils.isEmpty(item.icon)) {
                Glide.with(this).load(item.icon).into(mSizeGoodImg)
            }
            // is_integral equal to "1" means the product is priced in points, so the integral
            // value with a points suffix is shown; otherwise vip_price with a price prefix.
            if (mDetailData?.is_integral == "1") {
                mSizePrice?.text = item.integral.toString() + "积分"
            } else {
                mSizePrice?.text = "价格:¥" + item.vip_price
            }
            mStockTv?.text = "库存:" + item.stock
            mTvCurrentSpec?.text = "已选择:" + item.spec
        }
        // Quantity starts at 1 each time the dialog opens, whatever was chosen before.
        mGoodNumber = 1
        numberEtv.setText(mGoodNumber.toString() + "")
        numberEtv.setSelection(numberEtv.text.length)
        addImg.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // Raising the number and then setting the text triggers onTextChanged, which
                // parses the same value back, so field and text stay equal.
                mGoodNumber++
                numberEtv.setText(mGoodNumber.toString() + "")
                numberEtv.setSelection(numberEtv.text.length)
            }
        })
        minusImg.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // The minus button never takes the quantity below 1; at 1 it just rewrites the
                // same text.
                if (mGoodNumber > 1)
                    mGoodNumber--
                numberEtv.setText(mGoodNumber.toString() + "")
                numberEtv.setSelection(numberEtv.text.length)
            }
        })
        numberEtv.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                LogUtils.d(TAG, "afterTextChanged")
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            // Parses the whole field on each edit: empty text gives 1, "12" gives 12, and text too
            // large for Int gives Int.MAX_VALUE.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                LogUtils.d(TAG, "onTextChanged")
                var str = numberEtv.text.toString()
                LogUtils.d(TAG, "str:" + str)
                if (TextUtils.isEmpty(str)) {
                    mGoodNumber = 1
                } else {
                    mGoodNumber = str.toIntOrNull() ?: Int.MAX_VALUE
                }

            }
        })
        confirm.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // The dialog closes first. In mode 0 the limit check leads to addToCart; in any
                // other mode the quantity is checked against stock and then checkout opens.
                dialog.dismiss()
                if (mMode == 0) {
                    if (checkLimit()) {
                        addToCart()
                    }
                } else {

                    if (checkLimit()) {
                        val item = mDetailData?.item?.get(mSpecIndex)
                        if (item != null) {
                            // Stock is converted with toInt and compared with the quantity; more
                            // than stock shows a stock-shortage toast and stays on this screen.
                            if (item.stock.toInt() < mGoodNumber) {
                                showToast("库存不足")
                            } else {
                                // goodId,attrId,number|
                                val ids = mDetailData?.id + "," + item.id + "," + mGoodNumber + "|"
                                // Example for the id string above: good 42, spec 7, quantity 3
                                // gives 42,7,3|, which CheckOrderActivity receives as good_ids.
                                val intent = Intent(this@GoodDetailActivity, CheckOrderActivity::class.java)
                                intent.putExtra("good_ids", ids)
                                startActivity(intent)
                            }
                        }

                    }
                }
            }
        })

        // Mode 2 add-to-cart button; same limit check and cart request as confirm in mode 0.
        addCart.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                dialog.dismiss()
                if (checkLimit()) {
                    addToCart()
                }

            }
        })

        // Mode 2 buy button; same limit, stock and checkout steps as confirm in mode 1.
        tvBuy.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                dialog.dismiss()
                if (checkLimit()) {
                    val item = mDetailData?.item?.get(mSpecIndex)
                    if (item != null) {
                        if (item.stock.toInt() < mGoodNumber) {
                            showToast("库存不足")
                        } else {
                            val ids = mDetailData?.id + "," + item.id + "," + mGoodNumber + "|"
                            val intent = Intent(this@GoodDetailActivity, CheckOrderActivity::class.java)
                            intent.putExtra("good_ids", ids)
                            startActivity(intent)
                        }
                    }
                }
            }
        })

        sizeCloseImg.setOnClickListener { dialog.dismiss() }
        dialog.setView(content)
        dialog.show()
    }

    /**
     * Returns true when there is no limit object. Example: min_number 2 and quantity 1 fails with
     * a minimum-quantity toast; no check is made against stock here.
     */
    private fun checkLimit(): Boolean {
        var isAllow = true
        if (mDetailData != null && mDetailData!!.limit != null) {
            if (mGoodNumber < mDetailData!!.limit.min_number) {
                showToast("该商品" + mDetailData!!.limit.min_number + "件起售!")
                isAllow = false
            } else if (mDetailData!!.limit.max_number > 0 && mGoodNumber + mDetailData!!.limit.buy_count > mDetailData!!.limit.max_number) {
                showToast("该商品最多只能购买" + mDetailData!!.limit.max_number + "件")
                isAllow = false
            }
        }
        return isAllow
    }

    /**
     * Builds one spec chip with 5dp margins and padding; the chip at mSpecIndex is drawn
     * highlighted and the rest plain.
     */
    private fun createTextview(index: Int): TextView {
        val item = mDetailData?.item?.get(index)
        val tv = TextView(this)
        if (item != null) {
            val lp = ViewGroup.MarginLayoutParams(
                    ViewGroup.MarginLayoutParams.WRAP_CONTENT,
                    ViewGroup.MarginLayoutParams.WRAP_CONTENT
            )

            var topMargin = DensityUtil.dip2px(this, 5f)
            var leftMargin = DensityUtil.dip2px(this, 5f)

            lp.setMargins(leftMargin, topMargin, leftMargin, topMargin)

            tv.layoutParams = lp

            tv.text = item.spec
            tv.textSize = 13f
            // Highlighted chips use the dark red text with bg_good_size, plain chips the grey text
            // with bg_good_size2; the click handler swaps between exactly these pairs.
            if (index == mSpecIndex) {
                tv.setTextColor(Color.parseColor("#B21E1B"))
                tv.setBackgroundResource(R.drawable.bg_good_size)
            } else {
                tv.setTextColor(Color.parseColor("#383838"))
                tv.setBackgroundResource(R.drawable.bg_good_size2)
            }
            tv.setPadding(DensityUtil.dip2px(this, 8f), DensityUtil.dip2px(this, 4f), DensityUtil.dip2px(this, 8f), DensityUtil.dip2px(this, 3f))
            tv.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    // Tapping the already selected chip does nothing. Otherwise the old chip is
                    // repainted first, using the old mSpecIndex, then the new one, so mSpecIndex
                    // may only change after the repaint.
                    if (mSpecIndex != index) {
                        (mSizeView?.getChildAt(mSpecIndex) as TextView).setTextColor(Color.parseColor("#383838"))
                        (mSizeView?.getChildAt(mSpecIndex) as TextView).setBackgroundResource(R.drawable.bg_good_size2)
                        (mSizeView?.getChildAt(index) as TextView).setTextColor(Color.parseColor("#B21E1B"))
                        (mSizeView?.getChildAt(index) as TextView).setBackgroundResource(R.drawable.bg_good_size)
                        // Header image, price, stock and spec text follow the same points-or-price
                        // rule as the dialog's initial fill.
                        val item = mDetailData?.item?.get(index)
                        if (item != null) {
                            if (!TextUtils.isEmpty(item.icon)) {
                                Glide.with(this@GoodDetailActivity).load(item.icon).into(mSizeGoodImg)
                            }
                            if (mDetailData?.is_integral == "1") {
                                mSizePrice?.setText(item.integral.toString() + "积分")
                            } else {
                                mSizePrice?.setText("价格:¥" + item.vip_price)
                            }
                            mStockTv?.setText("库存：" + item.stock)
                            mTvCurrentSpec?.setText("已选择:" + item.spec)
                        }
                        mSpecIndex = index
                        if (mDetailData != null) {
                            if (mDetailFragment != null) {
                                // Tells DetailFragment the new spec so the summary page shows the
                                // same choice as the dialog.
                                mDetailFragment?.refreshGoodInfo(mDetailData!!, mSpecIndex)
                            }
                        }
                    }
                }
            })
        }
        return tv
    }


    /**
     * Outcomes: a transport failure or unparsable JSON shows the generic unknown_error text, a
     * non-zero errorCode shows the server's errorMessage, and success posts message 6.
     */
    private fun addToCart() {
        if (mOkHttpUtils != null) {
            mOkHttpUtils?.OkHttpPost(getCartParams(), "https://shop.example/index.php/Api/FranchiseGood/add_to_cart", object : OkHttpUtils.ResponseCallback {
                override fun onFail(errorStr: String?) {
                    LogUtils.d(TAG, "cart:" + errorStr)
                    var message = mHandler?.obtainMessage()
                    message?.what = 5
                    message?.obj = resources.getString(R.string.unknown_error)
                    mHandler?.sendMessage(message)
                }

                override fun onResponse(responseStr: String?) {
                    LogUtils.d(TAG, "cart:" + responseStr)
                    var result = JsonParser.jsonToList<Result<String>>(responseStr, object : TypeToken<Result<String>>() {}.type)
                    if (result != null) {
                        if (result.errorCode == 0) {
                            // The shared cart count grows by the quantity just sent before message
                            // 6, so addToCartSuccess can show the total without another request.
                            mApplication!!.mCartCount = mApplication.mCartCount + (mGoodNumber)
                            LogUtils.d(TAG, "count:" + mApplication.mCartCount)
                            mHandler?.sendEmptyMessage(6)
                        } else {
                            var message = mHandler?.obtainMessage()
                            message?.what = 5
                            message?.obj = result.errorMessage
                            mHandler?.sendMessage(message)
                        }
                    } else {
                        var message = mHandler?.obtainMessage()
                        message?.what = 5
                        message?.obj = resources.getString(R.string.unknown_error)
                        mHandler?.sendMessage(message)
                    }
                }
            })
        }
    }

    /**
     * The spec id comes from mSpecIndex, so the chip chosen in the dialog, not the attrId extra,
     * decides what is added. Unlike getParams_2, user_id has no default here.
     */
    private fun getCartParams(): Map<String, String> {
        val params = HashMap<String, String>()
        params.put("user_id", mApplication!!.loginInfo.id)
        params.put("id", mGoodId ?: "")
        params.put("good_attr_id", mDetailData?.item?.get(mSpecIndex)?.id ?: "")
        params.put("good_number", mGoodNumber.toString() + "")
        return params
    }


    private fun showMoreDialog(index: Int) {
        val content = layoutInflater.inflate(R.layout.dialog_detail_more, null)
        content.setBackgroundResource(R.drawable.bg_detail_more)
        // The popup is 110dp wide and as tall as its content.
        val popupWindow = PopupWindow(content, DensityUtil.dip2px(this, 110f), LinearLayout.LayoutParams.WRAP_CONTENT)
        // Focusable plus outside-touchable lets a tap outside the popup dismiss it.
        popupWindow.isFocusable = true
        popupWindow.isOutsideTouchable = true
        // The window is dimmed to half alpha while the popup is open; the dismiss listener below
        // restores full alpha.
        setBackgroundAlpha(0.5f)
        popupWindow.setBackgroundDrawable(resources.getDrawable(R.drawable.bg_detail_more))
        if (index == 0) {
            popupWindow.showAsDropDown(mMoreView, 0, 0, 5)
        } else {
            popupWindow.showAsDropDown(mTitleView, 0, 0, 5)
        }

        if (content != null) {
            val homeItem = content.findViewById<View>(R.id.view_mode1)
            val historyItem = content.findViewById<View>(R.id.view_mode2)
            val shareItem = content.findViewById<View>(R.id.view_mode3)
            homeItem.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    popupWindow.dismiss()
                    mApplication!!.mMainTabIndex = 0
                    var intent = Intent(this@GoodDetailActivity, MainActivity::class.java)
                    startActivity(intent)
                }
            })
            historyItem.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    popupWindow.dismiss()
                    // History already loaded is shown again without a request; only an empty list
                    // triggers loadRecordData.
                    if (mDatas.size > 0) {
                        mRecordView!!.visibility = View.VISIBLE
                        mMaskView!!.visibility = View.VISIBLE
                    } else {
                        loadRecordData()
                    }
                }
            })
            shareItem.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    popupWindow.dismiss()
                    showSharePlatform()
                }
            })
        }
        popupWindow.setOnDismissListener(object : PopupWindow.OnDismissListener {
            override fun onDismiss() {
                setBackgroundAlpha(1f)
            }
        })
    }

    /**
     * Changes the alpha of the whole activity window through its layout attributes, so everything
     * behind the popup fades.
     */
    private fun setBackgroundAlpha(bgAlpha: Float) {
        val lp = window.attributes
        lp.alpha = bgAlpha
        window.attributes = lp
    }


    /**
     * Copy link puts share_url on the clipboard; the two share buttons record the platform and
     * then go through the storage permission check before sharing.
     */
    fun showSharePlatform() {
        var shareDialog = BottomDialog(this, true, true)
        var shareView = layoutInflater.inflate(R.layout.dialog_share_platform, null)
        var copyLink = shareView.findViewById<View>(R.id.copy_link)
        var weixin = shareView.findViewById<View>(R.id.share_weixin)
        var wx_friend = shareView.findViewById<View>(R.id.share_wx_friend)
        var cancel = shareView.findViewById<View>(R.id.share_cancel)
        copyLink.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                shareDialog.dismiss()
                ClipboardUtils.setClipboard(this@GoodDetailActivity, mDetailData?.share_url)
                showToast("复制成功")
            }
        })
        weixin.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                shareDialog.dismiss()
                mCurrentPlatform = SHARE_MEDIA.WEIXIN
                checkSharePermission()
            }
        })
        wx_friend.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                shareDialog.dismiss()
                mCurrentPlatform = SHARE_MEDIA.WEIXIN_CIRCLE
                checkSharePermission()
            }
        })
        cancel.setOnClickListener { shareDialog.dismiss() }
        shareDialog.setView(shareView)
        shareDialog.show()
    }

    /**
     * Below Android M storage access is granted at install and share runs at once. On M and later
     * a missing grant triggers a runtime request whose answer arrives in
     * onRequestPermissionsResult.
     */
    private fun checkSharePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                val PERMISSION_STORAGE = Manifest.permission.READ_EXTERNAL_STORAGE
                val PERMISSIONS_STORAGE = arrayOf(PERMISSION_STORAGE)
                ActivityCompat.requestPermissions(this@GoodDetailActivity, PERMISSIONS_STORAGE, SHARE_REQUEST_CODE)
            } else {
                share()
            }
        } else {
            share()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == SHARE_REQUEST_CODE) {
            // The first result being granted completes the pending share with the platform stored
            // earlier.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                share()
            } else {
                // A refusal where shouldShowRequestPermissionRationale returns false shows a
                // dialog explaining that storage access is needed for sharing; when it returns
                // true nothing more happens.
                if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    showRationale("获取存储空间", "我们需要获取存储空间，完成分享功能")
                }
            }
        }
    }


    /**
     * Nothing is shared without loaded detail. WEIXIN_CIRCLE shares a picture through shareOnPic;
     * any other platform shares a web link with the cover as thumbnail, the product name as title
     * and share_desc as description.
     */
    private fun share() {
        if (mDetailData != null) {
            if (mCurrentPlatform == SHARE_MEDIA.WEIXIN_CIRCLE) {
                shareOnPic()
            } else {
                val image = UMImage(this, mDetailData!!.cover)
                val web = UMWeb(mDetailData!!.share_url)
                web.setThumb(image)
                web.setTitle(mDetailData!!.name)
                val df = DecimalFormat("0.00")
                web.setDescription(mDetailData!!.share_desc)
                ShareAction(this).setPlatform(mCurrentPlatform).withMedia(web).setCallback(mShareListener).share()
            }
        }
    }


    /**
     * Glide loads wechat_share_pic as a Bitmap asynchronously, and the share only starts in
     * onResourceReady, with wechat_share_text as the image description.
     */
    private fun shareOnPic() {
        val manager = Glide.with(this)
        manager.load(mDetailData?.wechat_share_pic).asBitmap().into(object : SimpleTarget<Bitmap>() {
            override fun onResourceReady(resource: Bitmap?, glideAnimation: GlideAnimation<in Bitmap>?) {
                val image = UMImage(this@GoodDetailActivity, resource)
                image.setDescription(mDetailData?.wechat_share_text)
                ShareAction(this@GoodDetailActivity).setPlatform(mCurrentPlatform).withMedia(image).setCallback(mShareListener).share()
            }
        })

    }

    /**
     * Every callback only logs; the user gets no message about the share's outcome.
     */
    private val mShareListener = object : UMShareListener {
        override fun onStart(platform: SHARE_MEDIA) {
            LogUtils.d(TAG, "开始分享")
        }

        override fun onResult(platform: SHARE_MEDIA) {
            LogUtils.d(TAG, "分享成功")
        }

        override fun onError(platform: SHARE_MEDIA, t: Throwable) {
            LogUtils.d(TAG, "分享失败")
        }

        override fun onCancel(platform: SHARE_MEDIA) {
            LogUtils.d(TAG, "取消分享")
        }
    }


    /**
     * Loads the first history page and replaces mDatas. Example: 37 entries, fewer than 100, end
     * the history with LOADING_INIT; exactly 100 allow another page and set LOADING_MORE.
     */
    private fun loadRecordData() {
        mCurrentPage = 1
        if (mOkHttpUtils != null) {
            mOkHttpUtils!!.OkHttpPost(getRecordParams(), "https://shop.example/index.php/Api/FranchiseGood/get_history_record", object : OkHttpUtils.ResponseCallback {
                override fun onFail(errorStr: String?) {
                    LogUtils.d(TAG, "record:" + errorStr)
                    var message = mHandler?.obtainMessage()
                    message?.what = 5
                    message?.obj = resources.getString(R.string.unknown_error)
                    mHandler?.sendMessage(message)
                }

                override fun onResponse(responseStr: String?) {
                    LogUtils.d(TAG, "record:" + responseStr)
                    val result = JsonParser.jsonToList<Result<List<GoodItem>>>(responseStr, object : TypeToken<Result<List<GoodItem>>>() {}.type)
                    if (result != null) {
                        if (result.errorCode == 0) {
                            // Clearing before adding makes this a full refresh rather than an
                            // append.
                            mDatas.clear()
                            mDatas.addAll(result.data)
                            if (result.data.size < PAGE_COUNT) {
                                mHasMoreData = false
                                mRecordAdapter?.setLoadingState(LoadingMoreAdapter.LOADING_INIT)
                            } else {
                                mHasMoreData = true
                                mRecordAdapter?.setLoadingState(LoadingMoreAdapter.LOADING_MORE)
                            }
                            mHandler?.sendEmptyMessage(7)
                        } else {
                            var message = mHandler?.obtainMessage()
                            message?.what = 5
                            message?.obj = result.errorMessage
                            mHandler?.sendMessage(message)
                        }
                    } else {
                        var message = mHandler?.obtainMessage()
                        message?.what = 5
                        message?.obj = resources.getString(R.string.unknown_error)
                        mHandler?.sendMessage(message)
                    }
                }
            })
        }
    }

    /**
     * Uses mCurrentPage as already advanced by onLoadMore, and appends to mDatas instead of
     * replacing it.
     */
    fun loadMoreData() {
        if (mOkHttpUtils != null) {
            mOkHttpUtils!!.OkHttpPost(getRecordParams(), "https://shop.example/index.php/Api/FranchiseGood/get_history_record", object : OkHttpUtils.ResponseCallback {
                override fun onFail(errorStr: String?) {
                    // The loading flag is cleared so the scroll listener can fire again; a failed
                    // page also ends paging by setting mHasMoreData false.
                    mScrollListener?.setLoadding(false)
                    mHasMoreData = false
                    mRecordAdapter?.setLoadingState(LoadingMoreAdapter.LOAD_ERROR)
                    var message = mHandler?.obtainMessage()
                    message?.what = 5
                    message?.obj = resources.getString(R.string.unknown_error)
                    mHandler?.sendMessage(message)
                }

                override fun onResponse(responseStr: String?) {
                    LogUtils.d(TAG, responseStr)
                    mScrollListener?.setLoadding(false)
                    val result = JsonParser.jsonToList<Result<List<GoodItem>>>(responseStr, object : TypeToken<Result<List<GoodItem>>>() {}.type)
                    // Any parse failure, non-zero code or null data is treated as a failed page.
                    if (result != null && result.errorCode == 0 && result.data != null) {
                        // A short page here, for example 20 entries after a full page of 100,
                        // shows LOADING_NO_MORE and stops further requests.
                        mDatas.addAll(result.data)
                        if (result.data.size < PAGE_COUNT) {
                            mHasMoreData = false
                            mRecordAdapter?.setLoadingState(LoadingMoreAdapter.LOADING_NO_MORE)
                        } else {
                            mHasMoreData = true
                            mRecordAdapter?.setLoadingState(LoadingMoreAdapter.LOADING_MORE)
                        }
                    } else {
                        mHasMoreData = false
                        mRecordAdapter?.setLoadingState(LoadingMoreAdapter.LOAD_ERROR)
                    }
                    // Posted after every response branch so the list redraws with whichever footer
                    // state was set.
                    mHandler?.sendEmptyMessage(8)
                }
            })
        }
    }

    /**
     * Example: the second page for a logged-in user sends page 2 and limit 100.
     */
    private fun getRecordParams(): Map<String, String> {
        val params = HashMap<String, String>()
        params.put("user_id", mApplication!!.loginInfo.id)
        params.put("page", mCurrentPage.toString() + "")
        params.put("limit", PAGE_COUNT.toString() + "")
        return params
    }

    private fun savePic(imgUrl: String?) {
        // The file name is the MD5 of the url plus .jpg, so the same url always maps to the same
        // file; DownloadRunnable computes the name the same way.
        val fileName = "${EncryptUtil.md5(imgUrl)}.jpg"
        // 保存图片到手机相册
        val file = File(AppUtils.getAppExternalStorageDirectory(), fileName)
        // An existing file is treated as already saved and only the saved toast appears; otherwise
        // the download runs on a new thread and reports through messages 9 and 10.
        if (!file.exists()) {
            mRunnable = DownloadRunnable(imgUrl!!)
            Thread(mRunnable).start()
        } else {
            showToast("保存成功")
        }
    }


    /**
     * Full-screen viewer for mImgUrl: a tap on the container closes it, and the download button
     * saves the current image through savePic.
     */
    private fun showPicDialog() {
        LogUtils.d(TAG, "showPicDialog:" + mImgUrl)
        var dialog = FullScreenDialog(this)
        var mDialogView = LayoutInflater.from(this).inflate(R.layout.dialog_detail_pic, null)

        var container = mDialogView.findViewById<View>(R.id.container)
        var image = mDialogView.findViewById<PhotoView>(R.id.image)
        var download = mDialogView.findViewById<ImageView>(R.id.download)

        if (!TextUtils.isEmpty(mImgUrl)) {
            Glide.with(this).load(mImgUrl).into(image)
        }

        container.setOnClickListener { dialog.dismiss() }

        download.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                if (mImgUrl != null) {
                    savePic(mImgUrl)
                }
            }
        })
        dialog.setView(mDialogView)
        dialog.show()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun savePic(message: SavePicMessage) {
        // Every instance of this screen is registered, including ones stacked by opening history
        // entries, so only the one showing the message's good opens the viewer.
        if (mGoodId == message.goodId) {
            mImgUrl = message.imgUrl
            showPicDialog()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun refreshCartCount(message: CartCountMessage) {
        // Same badge rule as initView: hidden at zero, otherwise the shared count is shown.
        if (mApplication.mCartCount == 0) {
            mCartCountTv!!.visibility = View.GONE
        } else {
            mCartCountTv!!.visibility = View.VISIBLE
            mCartCountTv!!.text = mApplication.mCartCount.toString() + ""
        }
    }

    /**
     * Runs on the thread started by savePic; it reaches the UI only through mHandler messages 9
     * and 10.
     */
    inner class DownloadRunnable(mImgUrl: String) : Runnable {

        private val mImgUrl: String
        private var inputStream: InputStream? = null
        private var fos: FileOutputStream? = null

        init {
            this.mImgUrl = mImgUrl
        }

        override fun run() {
            val fileName = "${EncryptUtil.md5(mImgUrl)}.jpg"
            val file = File(AppUtils.getAppExternalStorageDirectory(), fileName)
            try {
                val url = URL(mImgUrl)
                val connection = url.openConnection() as HttpURLConnection
                // Connect and read timeouts are 3 seconds each; a timeout throws and lands in the
                // catch block.
                connection.connectTimeout = 3000
                connection.readTimeout = 3000
                connection.connect()

                // Only a 200 response writes the file; any other code reports failure without
                // creating it.
                if (connection.responseCode == 200) {
                    inputStream = connection.inputStream
                    fos = FileOutputStream(file)
                    // Copies in 1024-byte chunks until read returns -1; a null stream counts as
                    // end of data.
                    var b = ByteArray(1024)
                    var len = inputStream?.read(b) ?: -1
                    while (len != -1) {
                        fos!!.write(b, 0, len)
                        len = inputStream?.read(b) ?: -1
                    }
                    val uri = Uri.fromFile(file)
                    // The media scanner broadcast lets the gallery pick up the new file.
                    this@GoodDetailActivity.sendBroadcast(Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri))
                    mHandler?.sendEmptyMessage(9)
                } else {
                    mHandler?.sendEmptyMessage(10)
                }
            } catch (e: Exception) {
                // The partial file is deleted so the exists check in savePic doesn't later report
                // it as saved.
                file.delete()
                mHandler?.sendEmptyMessage(10)
            } finally {
                // Both streams are closed after either outcome; errors while closing are only
                // printed.
                try {
                    inputStream?.close()
                    fos?.close()
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }
        }
    }


}
