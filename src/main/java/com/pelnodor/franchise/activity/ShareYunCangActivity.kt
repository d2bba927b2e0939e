/*
 * Shows a two-pane category browser: a left list of first-level categories fetched by one POST,
 * and a right list of the selected category's second-level items under a header with an
 * auto-scrolling banner. The network callback refills mDatas and sends message 1 to a handler that
 * holds the activity weakly, so loadSuccess runs on the main looper and copies category 0's items
 * and banners into the lists the adapters were built on. Picking another left entry swaps those
 * shared lists in place and calls refreshBanner. refreshBanner pads the banners for wrap-around,
 * rebuilds the dots and starts a five-second auto-advance. onDestroy drops all pending handler
 * work.
 */
package com.pelnodor.franchise.activity

import android.app.AlertDialog
import android.content.Intent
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

import com.bumptech.glide.Glide
import com.google.gson.reflect.TypeToken
import com.pelnodor.franchise.R
import com.pelnodor.franchise.adapter.LeftCategoryAdapter
import com.pelnodor.franchise.adapter.RightCategoryAdapter
import com.pelnodor.franchise.base.HeadAndFooterAdapter
import com.pelnodor.franchise.base.SuperBaseActivity
import com.pelnodor.franchise.bean.Category1
import com.pelnodor.franchise.bean.Category2
import com.pelnodor.franchise.bean.CategoryBanner
import com.pelnodor.franchise.bean.Result
import com.pelnodor.franchise.utils.CommonUtil
import com.pelnodor.franchise.utils.DensityUtil
import com.pelnodor.franchise.utils.JsonParser
import com.pelnodor.franchise.utils.LogUtils
import com.pelnodor.franchise.utils.OkHttpUtils
import com.pelnodor.franchise.view.RecyclerViewNoBugLinearLayoutManager
import kotlinx.android.synthetic.main.activity_share_yun_cang.*

import java.lang.ref.WeakReference

class ShareYunCangActivity : SuperBaseActivity() {

        private val TAG = "ShareYunCangActivity"
        private var mLeftAdapter: LeftCategoryAdapter? = null
        private var mRightAdapter: RightCategoryAdapter? = null

        /**
         * Shared with LeftCategoryAdapter, so it is refilled in place and never reassigned;
         * MyPagerAdapter has its own field of the same name that refers to the banner list
         * instead.
         */
        private var mDatas = ArrayList<Category1>()        //一级分类数据项
        /**
         * The list RightCategoryAdapter reads; it is always rebuilt from the item list of
         * mDatas[mCurrentIndex].
         */
        private var mRightDatas = ArrayList<Category2>()

        private var mOkHttpUtils: OkHttpUtils? = null

        /**
         * After refreshBanner runs with two or more banners, this holds n+2 entries: a copy of the
         * last banner at index 0 and a copy of the first at the end.
         */
        private var mBannerDatas = ArrayList<CategoryBanner>() // banner的数据
        private var mPagerAdapter: MyPagerAdapter?=null

        private var mCurrentIndex: Int = 0//当前选中的一级类目下标
        private var mHeadView: View? = null
        private var mBannerView: View? = null
        private var mDotContainer: LinearLayout? = null
        private var mViewPager: ViewPager? = null
        private var mDialog: AlertDialog? = null


        /**
         * Runs on the main looper for message 1 and shows category 0, matching the isSelect flags
         * loadData sets. The runnable is removed before the banners are cleared because it divides
         * by mBannerDatas.size. With no categories, both lists stay empty and refreshBanner hides
         * the header.
         */
        fun loadSuccess() {
                mLeftAdapter?.notifyDataSetChanged()
                mRightDatas.clear()
                mBannerDatas.clear()
                mHandler?.removeCallbacks(mBannerRunnable)
                if (mDatas.size >= 1) {
                        mRightDatas.addAll(mDatas[0].item)
                        if (mDatas[0].banner != null) {
                                mBannerDatas.addAll(mDatas[0].banner!!)
                        }
                }
                mRightAdapter?.notifyDataSetChanged()
                refreshBanner()
        }

        fun loadFail() {

        }

        private var mHandler: MyHandler? = null

        /**
         * Holds the activity through a WeakReference, so a queued message does not keep a finished
         * activity alive; message 1 means data loaded and 2 means failure.
         */
        private class MyHandler(activity: ShareYunCangActivity) : Handler() {
                internal var mActivity: WeakReference<ShareYunCangActivity>? = null

                init {
                        mActivity = WeakReference(activity)
                }

                override fun handleMessage(msg: Message) {
                        if (mActivity?.get() == null) return
                        when (msg.what) {
                                1 -> mActivity?.get()?.loadSuccess()
                                2 -> mActivity?.get()?.loadFail()
                        }
                }
        }

        /**
         * The order matters: mHandler must exist before loadData, whose callback posts to it, and
         * initData must create mLeftAdapter before initEvent attaches the click listener to it.
         */
        override fun onCreate(savedInstanceState: Bundle?) {
                super.onCreate(savedInstanceState)
                setContentView(R.layout.activity_share_yun_cang)
                calculateViewHeight(findViewById<View>(R.id.mStatusView))
                mOkHttpUtils = OkHttpUtils()
                mHandler = MyHandler(this)
                initData()
                initEvent()
                loadData() // 总分类数据
        }

        override fun onDestroy() {
                super.onDestroy()
                // Passing null removes every queued message and the posted banner runnable, so
                // neither reaches the activity after destruction.
                mHandler?.removeCallbacksAndMessages(null)
        }

        /**
         * Both adapters wrap the activity's own lists, so later code mutates those lists and calls
         * notifyDataSetChanged instead of building new adapters. The banner pager lives in a
         * header view inflated without a parent and attached to the right adapter.
         */
        fun initData() {
                frag_cate_left_recyc.layoutManager = RecyclerViewNoBugLinearLayoutManager(this)
                mLeftAdapter = LeftCategoryAdapter(mDatas, this)
                frag_cate_left_recyc.adapter = mLeftAdapter
                mHeadView = layoutInflater.inflate(R.layout.head_category_inner, null)
                mBannerView = mHeadView?.findViewById(R.id.banner_view)
                mViewPager = mHeadView?.findViewById(R.id.viewpager)
                mDotContainer = mHeadView?.findViewById(R.id.banner_dot_container)
                mPagerAdapter = MyPagerAdapter(mBannerDatas)
                mViewPager?.adapter = mPagerAdapter

                frag_cate_right_recyc.layoutManager = RecyclerViewNoBugLinearLayoutManager(this)
                mRightAdapter = RightCategoryAdapter(mRightDatas, this)
                mRightAdapter?.setHeadView(mHeadView)
                frag_cate_right_recyc.adapter = mRightAdapter
        }

        fun initEvent() {
                mBackView.setOnClickListener { finish() }
                mSearchView.setOnClickListener {
                        val intent = Intent(this@ShareYunCangActivity, SearchActivity::class.java)
                        this@ShareYunCangActivity.startActivity(intent)
                }
                mLeftAdapter?.setOnItemClickListener(object : HeadAndFooterAdapter.OnItemClickListener {
                        override fun onItemClick(position: Int) {

                                // A click on the already-selected entry does nothing. Moving from
                                // 0 to 2 clears isSelect on entry 0, sets it on entry 2 and stores
                                // 2 as the current index.
                                if (position != mCurrentIndex) {
                                        mDatas[mCurrentIndex].isSelect = false
                                        mDatas[position].isSelect = true
                                        mCurrentIndex = position
                                        mLeftAdapter?.notifyDataSetChanged()
                                        mRightDatas.clear()
                                        mRightDatas.addAll(mDatas[mCurrentIndex].item)
                                        mRightAdapter?.notifyDataSetChanged()


                                        // The banner runnable is stopped before mBannerDatas is
                                        // cleared, because its modulus would be zero on an empty
                                        // list.
                                        mHandler?.removeCallbacks(mBannerRunnable)
                                        mRightDatas.clear()
                                        mBannerDatas.clear()
                                        mRightDatas.addAll(mDatas[mCurrentIndex].item)
                                        if (mDatas[mCurrentIndex].banner != null) {
                                                mBannerDatas.addAll(mDatas[mCurrentIndex].banner!!)
                                        }
                                        mRightAdapter?.notifyDataSetChanged()


                                        // mBannerView is the banner area inside the header;
                                        // refreshBanner separately toggles the whole header.
                                        if (mBannerDatas.size > 0) {
                                                mBannerView?.visibility = View.VISIBLE
                                        }else{
                                                mBannerView?.visibility = View.GONE
                                        }
                                        refreshBanner()
                                }
                        }
                })
                mSearchView.setOnClickListener {
                        val intent = Intent(this@ShareYunCangActivity, SearchActivity::class.java)
                        startActivity(intent)
                }
        }

        /**
         * Pager position of the highlighted dot; real pages sit at positions 1..n, and position p
         * maps to dot p-1.
         */
        private var mCurrentViewpagerIndex: Int = 1
        /**
         * Expects mBannerDatas to hold the raw, unpadded banners, since every call with two or
         * more entries appends two more. For example, A,B,C becomes C,A,B,C,A, and the pager
         * starts at position 1 (A).
         */
        private fun refreshBanner() {
                if (mBannerDatas.size > 0) {
                        mHeadView?.visibility = View.VISIBLE
                        mPagerAdapter?.notifyDataSetChanged()
                        if (mBannerDatas.size >=2) {
                                mDotContainer?.visibility = View.VISIBLE
                                // 首尾各补一张，用于无限循环
                                val banner1 = mBannerDatas[0]
                                val banner2 = mBannerDatas[mBannerDatas.size - 1]
                                mBannerDatas.add(banner1)
                                mBannerDatas.add(0, banner2)
                                mPagerAdapter?.notifyDataSetChanged()
                                // Jumps without animation to the first real page, so the padding
                                // copy at 0 is never shown at rest.
                                mViewPager?.setCurrentItem(1, false)
                                mCurrentViewpagerIndex = 1
                                // Clears the old listener so repeated refreshes do not stack
                                // listeners on the same pager.
                                mViewPager?.clearOnPageChangeListeners()
                                mViewPager?.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
                                        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                                        }

                                        override fun onPageSelected(position: Int) {
                                                // Positions 0 and size-1 are padding copies and
                                                // leave the dots untouched. With C,A,B,C,A, position
                                                // 3 highlights dot 2 (C) and dims the dot of the
                                                // previous position.
                                                if (position != 0 && position != mBannerDatas.size-1) {
                                                        //前一个圆点恢复为普通圆点
                                                        val lastDot = mDotContainer?.getChildAt(mCurrentViewpagerIndex - 1)
                                                        //当前圆点恢复为高亮圆点
                                                        val currentDot = mDotContainer?.getChildAt(position-1)
                                                        // A normal dot is 6dp wide and a selected one is
                                                        // 14dp, the same sizes the dot loop below creates.
                                                        lastDot?.setBackgroundResource(R.drawable.bg_dot_normal)
                                                        ((lastDot?.layoutParams) as LinearLayout.LayoutParams).width = DensityUtil.dip2px(this@ShareYunCangActivity,6f)
                                                        currentDot?.setBackgroundResource(R.drawable.bg_dot_selected)
                                                        ((currentDot?.layoutParams) as LinearLayout.LayoutParams).width = DensityUtil.dip2px(this@ShareYunCangActivity,14f)
                                                        mCurrentViewpagerIndex = position
                                                }
                                        }

                                        override fun onPageScrollStateChanged(state: Int) {
                                                // Once scrolling settles on a padding copy, the
                                                // pager jumps silently to the real page it copies.
                                                // With five entries, landing on 4 (copy of A) jumps
                                                // to 1, and landing on 0 (copy of C) jumps to size-2
                                                // = 3. That jump fires onPageSelected for the real
                                                // position, which then moves the dot highlight.
                                                if (state == ViewPager.SCROLL_STATE_IDLE) {
                                                        val currentItem = mViewPager?.currentItem
                                                        if (currentItem != null && currentItem == mBannerDatas.size - 1) {
                                                                mViewPager?.setCurrentItem(1, false)
                                                        }
                                                        if (currentItem != null && currentItem == 0) {
                                                                mViewPager?.setCurrentItem(mBannerDatas.size - 2, false)
                                                        }
                                                }
                                        }
                                })
                                // Schedules the first auto-advance; callers remove any earlier
                                // posting before they change the banners.
                                mHandler?.postDelayed(mBannerRunnable, 5 * 1000)
                                mDotContainer?.removeAllViews()
                                // Makes one dot per real banner by skipping the two padding
                                // entries. The dot for position 1 starts highlighted, matching
                                // setCurrentItem(1) above.
                                for (i in 0..mBannerDatas.size - 1) {
                                        if (i == 0 || i == mBannerDatas.size - 1) {
                                                continue
                                        }
                                        val dotView = View(this)
                                        val params:LinearLayout.LayoutParams
                                        if(i==1){
                                                dotView.setBackgroundResource(R.drawable.bg_dot_selected)
                                                params = LinearLayout.LayoutParams(DensityUtil.dip2px(this,14f), DensityUtil.dip2px(this,6f))
                                        }else{
                                                dotView.setBackgroundResource(R.drawable.bg_dot_normal)
                                                params = LinearLayout.LayoutParams(DensityUtil.dip2px(this,6f), DensityUtil.dip2px(this,6f))
                                        }
                                        params.leftMargin = DensityUtil.dip2px(this,5f)
                                        dotView.layoutParams = params
                                        mDotContainer?.addView(dotView) // 实际的数量比mBannerDatas.size 少两个
                                }
                        }else{
                                // A single banner gets no padding, no dots and no auto-scroll.
                                mViewPager?.setCurrentItem(0)
                                mDotContainer?.visibility = View.GONE
                                mPagerAdapter?.notifyDataSetChanged()
                        }
                }else{
                        // With no banners, the whole header, including the pager, is hidden.
                        mHeadView?.visibility = View.GONE
                }
        }

        /**
         * Advances one page with animation and reposts itself every five seconds until
         * removeCallbacks. With five entries, a step from 3 reaches 4 (copy of A), and the idle
         * handler then jumps to 1, so the modulus wrap from 4 to 0 is normally not reached.
         */
        private var mBannerRunnable: Runnable = object : Runnable {
                override fun run() {
                        mViewPager?.setCurrentItem((mViewPager!!.currentItem + 1) % mBannerDatas.size, true)
                        mHandler?.postDelayed(this, 5 * 1000)
                }
        }

        /**
         * Posts the uid from getParams_2. A failure is only logged and the current data is kept. A
         * response is applied only when it parses, errorCode is 0 and data is non-null; otherwise
         * nothing changes.
         */
        fun loadData() {
                mOkHttpUtils?.OkHttpPost(getParams_2(),
                        "https://mall.shop.example/index.php/Api/FranchiseGood/load_share_yun_class", object : OkHttpUtils.ResponseCallback {
                        override fun onFail(errorStr: String?) {
                                LogUtils.d(TAG, errorStr)
                        }

                        override fun onResponse(responseStr: String?) {
                                LogUtils.d(TAG, responseStr)
                                val type = object : TypeToken<Result<List<Category1>>>() {}.type
                                var result = JsonParser.jsonToList(responseStr, type) as Result<List<Category1>>?
                                if (result != null) {
                                        if (result.errorCode == 0 && result.data != null) {
                                                mDatas.clear()
                                                mDatas.addAll(result.data!!)
                                                // Marks only the first category as selected, because
                                                // loadSuccess shows category 0.
                                                mDatas.forEachIndexed { index, category ->
                                                        category.isSelect = index == 0
                                                }
                                                // Hands off to mHandler, which was created on the
                                                // main thread in onCreate, so the list and view
                                                // updates in loadSuccess run there.
                                                mHandler?.sendEmptyMessage(1)
                                        }
                                }
                        }

                })
        }

        fun getParams_2(): MutableMap<String, String> {
                val map = HashMap<String, String>()
                // Falls back to an empty uid when there is no login info.
                val uid = mApplication?.loginInfo?.id ?: ""
                map.put("uid", uid)
                return map
        }

        /**
         * Built on mBannerDatas, so the padding copies that refreshBanner adds appear as pages.
         */
        inner class MyPagerAdapter(val mDatas: List<CategoryBanner>?) : PagerAdapter() {

                override fun getCount(): Int {
                        return mDatas?.size ?: 0
                }

                override fun getItemPosition(`object`: Any): Int {
                        // Returning POSITION_NONE makes the pager rebuild every page on
                        // notifyDataSetChanged, which is needed because the list contents change
                        // in place at the same positions.
                        return PagerAdapter.POSITION_NONE
                }

                override fun isViewFromObject(view: View, `object`: Any): Boolean {
                        // Each page's key object is its own ImageView, as returned by
                        // instantiateItem.
                        return view === `object`
                }

                /**
                 * Creates a center-cropped ImageView for the banner at this position and loads its
                 * image with Glide at 280x130dp. The load is skipped when the image string is
                 * empty or the activity is already destroyed.
                 */
                override fun instantiateItem(container: ViewGroup, position: Int): Any {
                        val imgView = ImageView(this@ShareYunCangActivity)
                        imgView.scaleType = ImageView.ScaleType.CENTER_CROP

                        if (!TextUtils.isEmpty(mDatas!![position].image) && !isDestroyed) {
                                Glide.with(this@ShareYunCangActivity).load(mDatas!![position].image)
                                        .override(DensityUtil.dip2px(this@ShareYunCangActivity, 280f), DensityUtil.dip2px(this@ShareYunCangActivity, 130f))
                                        .centerCrop()
                                        .into(imgView)
                        }
                        // A type of "1" opens GoodDetailActivity with the banner url as good_id,
                        // and "0" opens the url in a full web view; any other type does nothing.
                        imgView.setOnClickListener(object : View.OnClickListener {
                                override fun onClick(p0: View?) {
                                        //type :商品传1，H5传0
                                        if (mDatas!![position].type == "1") {
                                                var itemDetail = Intent(this@ShareYunCangActivity, GoodDetailActivity::class.java)
                                                itemDetail.putExtra("good_id", mDatas!![position].url)
                                                startActivity(itemDetail)
                                        } else if (mDatas!![position].type == "0") {
                                                CommonUtil.navigateToFullWebView(this@ShareYunCangActivity, mDatas!![position].url, true)
                                        }
                                }

                        })
                        // The view is added to the container and returned as the key that
                        // isViewFromObject and destroyItem compare against.
                        container.addView(imgView)
                        return imgView
                }

                override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
                        // The key object is the page view itself, so removing it from the
                        // container is all that cleanup requires.
                        container.removeView(`object` as View)
                }

        }
}
