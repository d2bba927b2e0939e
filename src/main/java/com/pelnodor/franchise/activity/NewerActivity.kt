/*
 * Shows a screen built around one RecyclerView of goods that loads in pages. Its header holds a
 * looping banner pager and a row of brands, and its footer holds a nested list of recommended
 * goods. onCreate starts four independent POST requests. Each response callback fills its own
 * list, then sends a numbered message to MyHandler, which calls the matching view-update method
 * only while the activity can still be reached. The scroll listener and the load callbacks share
 * mCurrentPage and mHasMoreData to drive paging. The banner list is padded with a copy at each end
 * so that it loops, and a self-reposting runnable advances it every 5 seconds until onDestroy
 * clears the handler.
 */
package com.pelnodor.franchise.activity

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.support.v4.view.PagerAdapter
import android.support.v4.view.ViewPager
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.bumptech.glide.Glide
import com.pelnodor.franchise.EndLessOnScrollListener
import com.pelnodor.franchise.R
import com.pelnodor.franchise.adapter.NewerGoodAdapter
import com.pelnodor.franchise.adapter.SingleGoodAdapter
import com.pelnodor.franchise.base.LoadingMoreAdapter
import com.pelnodor.franchise.base.SuperBaseActivity
import com.pelnodor.franchise.bean.BrandItem
import com.pelnodor.franchise.bean.GoodItem
import com.pelnodor.franchise.bean.Result
import com.pelnodor.franchise.bean.YigouBanner
import com.pelnodor.franchise.utils.CommonUtil
import com.pelnodor.franchise.utils.DensityUtil
import com.pelnodor.franchise.utils.JsonParser
import com.pelnodor.franchise.utils.LogUtils
import com.pelnodor.franchise.utils.OkHttpUtils
import com.pelnodor.franchise.view.RecyclerViewNoBugLinearLayoutManager
import com.pelnodor.franchise.widget.ViewPagerFixed
import kotlinx.android.synthetic.main.activity_newer.*

import java.lang.ref.WeakReference

class NewerActivity : SuperBaseActivity() {
	private val TAG = "NewerActivity"

	/**
	 * Header row of the main list; the banner pager, its dots and the brand container are all
	 * found inside it.
	 */
	private var mHeadView: View? = null
	/**
	 * Footer row of the main list; it holds the recommendation title and nested list.
	 */
	private var mFootView: View? = null
	private var mLayoutManager: LinearLayoutManager? = null
	/**
	 * Created in onCreate before any request starts, because every response callback reaches the
	 * views through it.
	 */
	private var mHandler: MyHandler? = null

	/**
	 * Sent as "limit". A page shorter than this ends paging: asking for 100 and getting 37 sets
	 * mHasMoreData to false.
	 */
	private val PAGE_COUNT = 100

	private var mAdapter: NewerGoodAdapter? = null
	/**
	 * The same list object is held by NewerGoodAdapter, so it is cleared and refilled rather than
	 * reassigned. loadData replaces its items and loadMoreData appends to them.
	 */
	private var mDatas = ArrayList<GoodItem>()

	private var mOkHttpUtils: OkHttpUtils? = null
	/**
	 * Gate for onLoadMore. It is set from each page's size and forced to false on any failure.
	 */
	private var mHasMoreData = true
	/**
	 * 1-based page number sent by getParams_2. The recommend and brand requests send it too,
	 * because they use the same parameters.
	 */
	private var mCurrentPage = 1

	private var mRecommendAdapter: SingleGoodAdapter? = null
	private var mRecommendDatas = ArrayList<GoodItem>()
	private var mRecommendRecyclerView: RecyclerView? = null
	private var mRecommendView: View? = null

	private var mBrandDatas = ArrayList<BrandItem>()
	private var mBrandContainer: LinearLayout? = null

	private var mViewPager: ViewPagerFixed? = null
	private var mBannerView: View? = null
	private var mDotContainer: LinearLayout? = null
	/**
	 * Pager position whose dot is highlighted. Dot index is this minus one, because position 0 is
	 * a padding copy.
	 */
	private var mCurrentViewpagerIndex = 1
	private var mPagerAdapter: MyPagerAdapter? = null
	/**
	 * Shared by reference with MyPagerAdapter. With two or more banners, refreshBanner adds two
	 * padding entries to it.
	 */
	private var mBannerDatas = ArrayList<YigouBanner>()

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_newer)

		calculateViewHeight(mStatusView)
		mOkHttpUtils = OkHttpUtils()
		mHandler = MyHandler(this)

		// initView must run before initEvent, since the scroll listener is built from
		// mLayoutManager and mAdapter.
		initView()
		initEvent()
		// Nothing orders the four requests; each one reports through its own message number, so
		// they do not depend on each other.
		loadData()
		loadRecommendList()
		loadBrandData()
		loadBanner()
	}

	override fun onDestroy() {
		super.onDestroy()
		// Clears pending result messages and the reposting banner runnable, so no view update or
		// auto-scroll runs after destroy.
		mHandler?.removeCallbacksAndMessages(null)
	}

	private fun initView() {
		mLayoutManager = RecyclerViewNoBugLinearLayoutManager(this)
		mRecyclerView.layoutManager = mLayoutManager

		mHeadView = layoutInflater.inflate(R.layout.head_newer, null)
		mHeadView?.run {
			mViewPager = findViewById(R.id.viewpager) as ViewPagerFixed
			mBannerView = findViewById(R.id.banner_view)
			mDotContainer = findViewById(R.id.banner_dot_container) as LinearLayout
			mBrandContainer = findViewById(R.id.brand_container) as LinearLayout
		}
		// viewPager
		mPagerAdapter = MyPagerAdapter(mBannerDatas)
		mViewPager?.adapter = mPagerAdapter


		mFootView = layoutInflater.inflate(R.layout.footer_newer, null)
		mFootView?.run {
			mRecommendView = findViewById(R.id.recommend_title)
			mRecommendRecyclerView = findViewById(R.id.recommend_recyclerview) as RecyclerView?
		}

		// The banner, the brand row and the recommendation list all live inside this adapter's
		// header and footer, so they scroll with the goods.
		mAdapter = NewerGoodAdapter(mDatas, this)
		mAdapter?.setHeadView(mHeadView)
		mAdapter?.setFooterView(mFootView)

		mRecyclerView.adapter = mAdapter

		// The nested recommendation list gets its own layout manager and adapter over
		// mRecommendDatas.
		mRecommendRecyclerView?.layoutManager = RecyclerViewNoBugLinearLayoutManager(this)
		mRecommendAdapter = SingleGoodAdapter(mRecommendDatas, this)
		mRecommendRecyclerView?.adapter = mRecommendAdapter
	}

	private fun initEvent() {
		mRecyclerView.addOnScrollListener(object : EndLessOnScrollListener(mLayoutManager, mAdapter) {
			override fun onLoadMore() {
				// mHasMoreData stays false while a page is loading; loadMoreData's answer sets it again.
				if (mHasMoreData) {
					mHasMoreData = false
					// The page is incremented before the request so that getParams_2 sends the
					// next page: page 1 is shown, the user scrolls to the end, and page 2 is
					// requested.
					mCurrentPage++
					loadMoreData()
				}
			}
		})
	}

	/**
	 * Handles message 1, which is sent after both the first load and every load-more response.
	 */
	private fun loadSuccess() {
		LogUtils.d(TAG, "loadSuccess,size:${mDatas.size}")
		// 数据加载成功
		mLoadingView.stopAnim()
		mLoadingView.visibility = View.GONE
		mAdapter?.notifyDataSetChanged()
	}

	/**
	 * Handles message 2, which only loadData sends. Text starting with
	 * "java.net.UnknownHostException" gets the no-network text and image; anything else gets the
	 * timeout pair, including the unknown_error string from a bad response.
	 */
	private fun loadFail(errorStr: String) {
		// 加载数据失败时的处理
		mLoadingView.stopAnim()
		mLoadingView.visibility = View.GONE
		if (errorStr.startsWith("java.net.UnknownHostException")) {
			mErrorView.setErrorText(resources.getString(R.string.load_error_unknown_host))
			mErrorView.setErrorImg(R.drawable.icon_nonet)
		} else {
			mErrorView.setErrorText(resources.getString(R.string.load_error_timeout))
			mErrorView.setErrorImg(R.drawable.icon_outime)
		}
		mErrorView.visibility = View.VISIBLE

		mAdapter?.notifyDataSetChanged()
	}

	/**
	 * Handles message 3, a failed load-more: the list is only refreshed and the items already
	 * loaded stay.
	 */
	fun loadMoreFail() {
		mAdapter?.notifyDataSetChanged()
	}

	// 加载数据
	private fun loadData() {
		mLoadingView.visibility = View.VISIBLE
		mLoadingView.startAnim()
		// Reset before getParams_2 runs, so the first request always asks for page 1.
		mCurrentPage = 1

		mOkHttpUtils?.OkHttpPost(getParams_2(), "https://mall.example/index.php/Api/FranchiseHome/get_newer_list", object : OkHttpUtils.ResponseCallback {
			override fun onResponse(responseStr: String?) {
				LogUtils.d(TAG, "data:" + responseStr)
				// An unchecked cast of the parsed result; a null or unparseable response leaves
				// result null and takes the failure branch.
				var result = JsonParser.jsonToList<Any>(responseStr, LoadDataOnResponseType().type) as Result<MutableList<GoodItem>>?
				if (result != null && result.errorCode == 0) {
					// 数据加载成功
					val data = result.data ?: ArrayList<GoodItem>()
					mDatas.clear()
					mDatas.addAll(data)
					// A full page keeps paging on: 100 items keeps it true, 99 sets it false.
					mHasMoreData = !(data.size < PAGE_COUNT)

					mHandler?.sendEmptyMessage(1)
				} else {
					// 数据加载失败
					mHasMoreData = false
					// A bad response reuses the message 2 path with a generic text, which loadFail
					// shows as the timeout case.
					val message = mHandler?.obtainMessage()
					message?.what = 2
					message?.obj = resources.getString(R.string.unknown_error)
					mHandler?.sendMessage(message)
				}
			}

			override fun onFail(errorStr: String?) {
				LogUtils.d(TAG, "data:" + errorStr)
				// 数据加载失败
				mHasMoreData = false
				val message = mHandler?.obtainMessage()
				message?.what = 2
				message?.obj = errorStr
				mHandler?.sendMessage(message)
			}
		})
	}

	fun loadMoreData() {
		// Same endpoint as loadData, but with the page number already advanced by onLoadMore.
		mOkHttpUtils?.OkHttpPost(getParams_2(), "https://mall.example/index.php/Api/FranchiseHome/get_newer_list", object : OkHttpUtils.ResponseCallback {
			override fun onResponse(responseStr: String?) {
				LogUtils.d(TAG, "data:" + responseStr)
				var result = JsonParser.jsonToList<Any>(responseStr, LoadMoreDataOnResponseType().type) as Result<MutableList<GoodItem>>?
				if (result != null && result.errorCode == 0 && result.data != null) {
					// 数据加载成功
					mDatas.addAll(result.data)
					// New items are appended after the earlier pages, and the short-page rule
					// stops paging just as it does in loadData.
					mHasMoreData = !(result.data.size < PAGE_COUNT)
				} else {
					// 数据加载失败
					mHasMoreData = false
				}

				// Sent even after a bad response, so the adapter refreshes and leaves its loading
				// state.
				mHandler?.sendEmptyMessage(1)
			}

			override fun onFail(errorStr: String?) {
				LogUtils.d(TAG, "data:" + errorStr)
				// 数据加载失败
				mHasMoreData = false

				// Message 3 refreshes the list without showing the error view that the first load
				// uses.
				mHandler?.sendEmptyMessage(3)
			}
		})
	}

	/**
	 * Builds a new map on each call. Example on page 2: uid from the login info, page "2", limit
	 * "100".
	 */
	fun getParams_2(): MutableMap<String, String> {
		val params = HashMap<String, String>()
		params.put("uid", mApplication.loginInfo.id)
		params.put("page", "$mCurrentPage")
		params.put("limit", "$PAGE_COUNT")
		return params
	}

	private fun loadRecommendList() {
		// Same parameters as the goods list, sent to the recommendation endpoint.
		mOkHttpUtils?.OkHttpPost(getParams_2(), "https://mall.example/index.php/Api/FranchiseHome/get_newer_recommend", object : OkHttpUtils.ResponseCallback {
			override fun onResponse(responseStr: String?) {
				LogUtils.d(TAG, "recommend:" + responseStr)
				var result = JsonParser.jsonToList<Any>(responseStr, LoadRecommendResultType().type) as Result<MutableList<GoodItem>>?
				if (result != null && result.errorCode == 0 && result.data != null) {
					// 数据加载成功
					mRecommendDatas.clear()
					mRecommendDatas.addAll(result.data)
					// Recommendations come in a single request, so the nested adapter is put
					// straight into its no-more state.
					mRecommendAdapter?.setLoadingState(LoadingMoreAdapter.LOADING_NO_MORE)
				}

				// Sent on success and failure alike, so loadRecommendOver always decides whether
				// the footer section is shown.
				mHandler?.sendEmptyMessage(4)
			}

			override fun onFail(errorStr: String?) {
				LogUtils.d(TAG, "recommend:" + errorStr)
				// 数据加载失败

				mHandler?.sendEmptyMessage(4)
			}
		})
	}

	// 加载推荐品牌数据
	private fun loadBrandData() {
		mOkHttpUtils?.OkHttpPost(getParams_2(), "https://mall.example/index.php/Api/FranchiseHome/get_newer_brand", object : OkHttpUtils.ResponseCallback {
			override fun onResponse(responseStr: String?) {
				LogUtils.d(TAG, "brand:" + responseStr)
				var result = JsonParser.jsonToList<Any>(responseStr, LoadBrandResultType().type) as Result<MutableList<BrandItem>>?
				if (result != null && result.errorCode == 0 && result.data != null) {
					// 数据加载成功
					mBrandDatas.clear()
					mBrandDatas.addAll(result.data)
				}

				// Sent whether or not data arrived; with no brands, loadBrandOver hides the
				// header.
				mHandler?.sendEmptyMessage(5)
			}

			override fun onFail(errorStr: String?) {
				LogUtils.d(TAG, "brand:" + errorStr)
				// 数据加载失败

				mHandler?.sendEmptyMessage(5)
			}
		})
	}

	/**
	 * With no brands, the whole header is hidden, and the banner goes with it since it sits in the
	 * same header.
	 */
	private fun loadBrandOver() {
		if (mBrandDatas.size > 0) {
			mHeadView?.visibility = View.VISIBLE
			// Edge size in pixels for brand images, so Glide loads each one at 50dp square.
			val image_edge = DensityUtil.dip2px(this@NewerActivity, 50f)
			// Clears old brand views first, so a repeat call does not add duplicates.
			mBrandContainer?.removeAllViews()
			for (item in mBrandDatas) {
				val brandView = layoutInflater.inflate(R.layout.item_brand, null)
				val brandImg = brandView.findViewById(R.id.item_img) as ImageView
				val brandName = brandView.findViewById(R.id.item_name) as TextView

				if (!TextUtils.isEmpty(item.image)) {
					Glide
							.with(this@NewerActivity)
							.load(item.image)
							.override(image_edge, image_edge)
							.into(brandImg)
				}
				brandName.text = item.name
				// Copied into locals so each click listener keeps its own brand's id and name.
				val id = item.id
				val name = item.name
				brandView.setOnClickListener(object : View.OnClickListener {
					override fun onClick(tag: View) {
						// Opens BrandListActivity with extras "id" and "name".
						val intent = Intent(this@NewerActivity, BrandListActivity::class.java)
						intent.putExtra("id", id)
						intent.putExtra("name", name)
						startActivity(intent)
					}
				})
				mBrandContainer?.addView(brandView)
			}
		} else {
			mHeadView?.visibility = View.GONE
		}
	}

	/**
	 * Handles message 4: it shows the recommendation title and list only when there is data.
	 */
	private fun loadRecommendOver() {
		if (mRecommendDatas.size > 0) {
			mRecommendView?.visibility = View.VISIBLE
			mRecommendRecyclerView?.visibility = View.VISIBLE
			mRecommendAdapter?.notifyDataSetChanged()
		} else {
			mRecommendView?.visibility = View.GONE
			mRecommendRecyclerView?.visibility = View.GONE
		}
	}

	private fun loadBanner() {
		// The banner request sends an empty parameter map from getBannerParams.
		mOkHttpUtils?.OkHttpPost(getBannerParams(), "https://mall.example/index.php/Api/FranchiseHome/load_newer_banner", object : OkHttpUtils.ResponseCallback {
			override fun onResponse(responseStr: String?) {
				LogUtils.d(TAG, "banner:" + responseStr)
				var result = JsonParser.jsonToList<Any>(responseStr, LoadBannerResultType().type) as Result<MutableList<YigouBanner>>?
				if (result != null && result.errorCode == 0 && result.data != null) {
					// 数据加载成功
					mBannerDatas.clear()
					mBannerDatas.addAll(result.data)
					// the pager is told at once: a layout may come before message 6
					mPagerAdapter?.notifyDataSetChanged()
				}

				// Sent on both paths; loadBannerSuccess decides visibility from the list size.
				mHandler?.sendEmptyMessage(6)
			}

			override fun onFail(errorStr: String?) {
				LogUtils.d(TAG, "banner:" + errorStr)
				mHandler?.sendEmptyMessage(6)
			}
		})
	}

	/**
	 * Removes any pending auto-scroll first, because refreshBanner posts a new one.
	 */
	private fun loadBannerSuccess() {
		mHandler?.removeCallbacks(mBannerRunnable)
		if (mBannerDatas.size > 0) {
			mBannerView?.visibility = View.VISIBLE
			refreshBanner()
		} else {
			mBannerView?.visibility = View.GONE
		}
	}

	private fun getBannerParams(): MutableMap<String, String> {
		val params = HashMap<String, String>()
		return params
	}

	private fun refreshBanner() {
		// For three banners [A,B,C], the list becomes [C,A,B,C,A], so a swipe past either end
		// lands on a copy.
		if (mBannerDatas.size > 0) {
			mBannerView?.visibility = View.VISIBLE
			if (mBannerDatas.size >= 2) {
				mDotContainer?.visibility = View.VISIBLE
				// 首尾各补一张,用于无限循环滑动
				val first = mBannerDatas[0]
				val last = mBannerDatas[mBannerDatas.size - 1]
				mBannerDatas.add(first)
				mBannerDatas.add(0, last)
				mPagerAdapter?.notifyDataSetChanged()

				// Index 1 is the first real banner once the padding is in place.
				mViewPager?.setCurrentItem(1, false)
				mCurrentViewpagerIndex = 1
				mViewPager?.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
					override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

					}

					override fun onPageSelected(position: Int) {
						// Positions 0 and size-1 are padding copies, so the dots are left alone
						// there; the idle handler below jumps to the real page, and that jump
						// calls this again.
						if (position == 0 || position == mBannerDatas!!.size - 1) {
							return
						}
						// Dot index is pager position minus one: in [C,A,B,C,A], position 3 lights
						// dot 2.
						val preDot = mDotContainer?.getChildAt(mCurrentViewpagerIndex - 1)
						val nextDot = mDotContainer?.getChildAt(position - 1)
						preDot?.setBackgroundResource(R.drawable.bg_dot_normal)
						(preDot?.layoutParams as LinearLayout.LayoutParams).width = DensityUtil.dip2px(this@NewerActivity, 6f)

						nextDot?.setBackgroundResource(R.drawable.bg_dot_selected)
						(nextDot?.layoutParams as LinearLayout.LayoutParams).width = DensityUtil.dip2px(this@NewerActivity, 14f)
						mCurrentViewpagerIndex = position
					}

					override fun onPageScrollStateChanged(state: Int) {
						// 滑动到第一张

						if (state == ViewPager.SCROLL_STATE_IDLE) {
							val index = mViewPager?.currentItem
							if (index != null && index == mBannerDatas!!.size - 1) {
								// 切到第二张
								mViewPager?.setCurrentItem(1, false)
							}
							if (index != null && index == 0) {
								// 切到倒二
								mViewPager?.setCurrentItem(mBannerDatas!!.size - 2, false)
							}
						}
					}

				})
				// Auto-scroll starts only in this branch, so it runs only when there are two or
				// more banners.
				mHandler?.postDelayed(mBannerRunnable, 5000)

				mDotContainer?.removeAllViews()
				// Dots are made only for real entries; the padded first and last are skipped, so
				// three banners give three dots, and the first is selected at 14x6dp.
				for (i in 0..mBannerDatas!!.size - 1) {
					if (i == 0 || i == mBannerDatas!!.size - 1) {
						continue
					}
					val dot = View(this)
					val params: LinearLayout.LayoutParams
					if (i == 1) {
						dot.setBackgroundResource(R.drawable.bg_dot_selected)
						params = LinearLayout.LayoutParams(DensityUtil.dip2px(this, 14f), DensityUtil.dip2px(this, 6f))
					} else {
						dot.setBackgroundResource(R.drawable.bg_dot_normal)
						params = LinearLayout.LayoutParams(DensityUtil.dip2px(this, 6f), DensityUtil.dip2px(this, 6f))
					}
					params.leftMargin = DensityUtil.dip2px(this, 5f)
					dot.layoutParams = params
					mDotContainer?.addView(dot)
				}
			} else {
				// A single banner gets no padding, no dots and no auto-scroll.
				mDotContainer?.visibility = View.GONE
				mPagerAdapter?.notifyDataSetChanged()
			}
		} else {
			mBannerView?.visibility = View.GONE
		}
	}

	/**
	 * Moves the pager on one page every 5 seconds and reposts itself. The modulo sends the last
	 * index back to 0 (a copy), and the idle handler then makes the jump.
	 */
	private var mBannerRunnable = object : Runnable {
		override fun run() {
			if (mViewPager != null) {
				mViewPager!!.setCurrentItem((mViewPager!!.currentItem + 1) % mBannerDatas!!.size, true)
			}
			if (mHandler != null) {
				mHandler!!.postDelayed(this, 5000)
			}
		}
	}

	/**
	 * A nested class rather than an inner one, holding the activity only weakly, so queued
	 * messages do not keep it alive. Handler() binds to the looper of the thread that creates it,
	 * which is onCreate's.
	 */
	private class MyHandler(activity: NewerActivity) : Handler() {
		internal var mActivity: WeakReference<NewerActivity>? = null

		init {
			mActivity = WeakReference<NewerActivity>(activity)
		}

		override fun handleMessage(msg: Message) {
			if (mActivity == null || mActivity?.get() == null) {
				return
			}
			// Message numbers: 1 list loaded, 2 first load failed, 3 load-more failed, 4
			// recommendations done, 5 brands done, 6 banner done.
			when (msg.what) {
				1 -> mActivity?.get()?.loadSuccess()
				2 -> mActivity?.get()?.loadFail(msg.obj as String)
				3 -> mActivity?.get()?.loadMoreFail()
				4 -> mActivity?.get()?.loadRecommendOver()
				5 -> mActivity?.get()?.loadBrandOver()
				6 -> mActivity?.get()?.loadBannerSuccess()
			}
		}
	}

	/**
	 * An inner class because it needs the activity for views, Glide and startActivity. It reads
	 * the same list that refreshBanner pads.
	 */
	inner class MyPagerAdapter(private val mDatas: List<YigouBanner>?) : PagerAdapter() {
		override fun getCount(): Int {
			return mDatas?.size ?: 0
		}

		override fun isViewFromObject(view: View, `object`: Any): Boolean {
			// Each page object is the ImageView itself, as instantiateItem returns.
			return view == `object`
		}

		/**
		 * Builds a new ImageView for each page. The image loads at 360x200dp and is skipped once
		 * the activity is destroyed or when the URL is empty.
		 */
		override fun instantiateItem(container: ViewGroup, position: Int): Any {
			val imageView = ImageView(this@NewerActivity)
			imageView.scaleType = ImageView.ScaleType.CENTER_CROP
			val banner = mDatas!![position]
			if (!TextUtils.isEmpty(banner.image)) {
				if (!this@NewerActivity.isDestroyed) {
					Glide
							.with(this@NewerActivity)
							.load(mDatas!![position].image)
							.override(DensityUtil.dip2px(this@NewerActivity, 360f), DensityUtil.dip2px(this@NewerActivity, 200f))
							.into(imageView)
				}
			}
			imageView.setOnClickListener(object : View.OnClickListener {
				override fun onClick(view: View) {
					// Type "1" opens GoodDetailActivity with the link sent as "good_id"; any other
					// type opens the link in a full web view.
					if (mDatas!![position].type.equals("1")) {
						val intent = Intent(this@NewerActivity, GoodDetailActivity::class.java)
						intent.putExtra("good_id", mDatas!![position].link)
						startActivity(intent)
					} else {
						CommonUtil.navigateToFullWebView(this@NewerActivity, mDatas!![position].link, true)
					}
				}
			})
			container.addView(imageView)
			return imageView
		}

		override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
			// Removes the same ImageView that instantiateItem added and returned.
			container.removeView(`object` as View)
		}
	}
}
