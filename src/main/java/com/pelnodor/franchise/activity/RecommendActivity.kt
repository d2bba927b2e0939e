/*
 * Fetches recommendation, shop and money statistics for the logged-in user and shows them on one
 * screen, with tappable areas that open list screens. onCreate creates the HTTP helper and a
 * handler, then calls loadInfo, which posts the user id from getParams_2. The response callback
 * stores the parsed data object in mData and sends message 1, or sends message 2 with an error
 * text. The handler then calls loadSuccess, which fills the text views from mData, or loadFail,
 * which shows a toast. The date-range listeners build yyyy-MM-dd start and end dates with Calendar
 * and pass them with mode 2 to TeamBOrderActivity.
 */
package com.pelnodor.franchise.activity

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Message
import com.pelnodor.franchise.R
import com.pelnodor.franchise.base.SuperBaseActivity
import com.pelnodor.franchise.utils.LogUtils
import com.pelnodor.franchise.utils.OkHttpUtils
import java.lang.ref.WeakReference
import java.text.SimpleDateFormat
import java.util.Calendar
import kotlinx.android.synthetic.main.activity_recommend.*
import org.json.JSONObject

class RecommendActivity : SuperBaseActivity() {

    /**
     * Written by the network callback just before message 1 is sent, and read only by loadSuccess.
     */
    private var mData: JSONObject? = null
    private var mHandler: MyHandler? = null
    private var mOkHttpUtils: OkHttpUtils? = null

    private val TAG = "RecommendActivity"

    /**
     * Holds the activity through a WeakReference, so a queued message does not keep the activity
     * alive, and messages that arrive after it is collected are dropped.
     */
    private class MyHandler(activity: RecommendActivity) : Handler() {

        internal var mActivity: WeakReference<RecommendActivity>? = null

        init {
            mActivity = WeakReference(activity)
        }

        override fun handleMessage(msg: Message) {
            if (mActivity == null || mActivity?.get() == null) {
                return
            }

            // Message 1 means success. Message 2 must carry the error text as a String in obj. Any
            // other value is ignored.
            when (msg.what) {
                1 -> {
                    mActivity?.get()?.loadSuccess()
                }
                2 -> {
                    mActivity?.get()?.loadFail(msg.obj as String)
                }
            }

        }
    }


    private fun loadSuccess() {
        // Does nothing while mData is null. A missing key in "person" or "money" makes
        // getJSONObject or getString throw a JSONException.
        mData?.let {

            val person = it.getJSONObject("person")
            // Only the three totals get " >" appended; the daily and monthly figures are shown as
            // received.
            mTvRecommendCount.text = person.getString("pusher_total_count") + " >"
            mTvRecommendToday.text = person.getString("pusher_today_count")
            mTvRecommendYestoday.text = person.getString("pusher_yesterday_count")
            mTvRecommendMonth.text = person.getString("pusher_month_count")

            mTvShopCount.text = person.getString("franchisee_total_count") + " >"
            mTvShopToday.text = person.getString("franchisee_today_count")
            mTvShopYestoday.text = person.getString("franchisee_yesterday_count")
            mTvShopMonth.text = person.getString("franchisee_month_count")


            val money = it.getJSONObject("money")
            mTvAmountTotal.text = money.getString("total_amount") + " >"
            mTvTodayCount.text = money.getString("today_count")
            mTvTodayAmount.text = money.getString("today_amount")

            mTvYestodayCount.text = money.getString("yesterday_count")
            mTvYestodayAmount.text = money.getString("yesterday_amount")

            mTvMonthCount.text = money.getString("this_month_count")
            mTvMonthAmount.text = money.getString("this_month_amount")

            mTvMonthCount2.text = money.getString("last_month_count")
            mTvMonthAmount2.text = money.getString("last_month_amount")
        }
    }


    private fun loadFail(err: String) {
        showToast(err)
    }


    protected override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_recommend)

        calculateViewHeight(mStatusView)
        mOkHttpUtils = OkHttpUtils()
        // The handler must exist before loadInfo runs, because the callback sends through
        // mHandler?. A null handler would drop the result without any error.
        mHandler = MyHandler(this)

        loadInfo()

        initEvent()
    }

    private fun initEvent() {
        mViewRecommend.setOnClickListener {
            val intent = Intent(this, RecommendListActivity::class.java)
            startActivity(intent)
        }

        mViewShop.setOnClickListener {
            val intent = Intent(this, IndirectShopActivity::class.java)
            startActivity(intent)
        }

        mViewJiangjing.setOnClickListener {
            val intent = Intent(this, TeamBOrderActivity::class.java)
            intent.putExtra("mode", 2)

            startActivity(intent)
        }

        mViewjiangjing1.setOnClickListener {
            //今日
            val sdf = SimpleDateFormat("yyyy-MM-dd")

            val c = Calendar.getInstance()
            val end_date = sdf.format(c.time)

            val intent = Intent(this, TeamBOrderActivity::class.java)
            intent.putExtra("mode", 2)
            // Today's date is used as both start and end, so the range covers a single day.
            intent.putExtra("start_date", end_date)
            intent.putExtra("end_date", end_date)

            startActivity(intent)
        }

        mViewjiangjing2.setOnClickListener {
            //昨日
            val sdf = SimpleDateFormat("yyyy-MM-dd")

            val c = Calendar.getInstance()
            // Relies on the lenient Calendar: on the 1st of a month, day 0 rolls back to the last
            // day of the previous month.
            c.set(Calendar.DATE, c.get(Calendar.DATE) - 1)
            val start_date = sdf.format(c.time)

            val intent = Intent(this, TeamBOrderActivity::class.java)
            intent.putExtra("mode", 2)
            intent.putExtra("start_date", start_date)
            intent.putExtra("end_date", start_date)

            startActivity(intent)
        }

        mViewjiangjing3.setOnClickListener {
            //月初至今
            val sdf = SimpleDateFormat("yyyy-MM-dd")

            val c = Calendar.getInstance()
            // The end date is taken before the day is reset to 1, so the range runs from the 1st
            // to today.
            val end_date = sdf.format(c.time)
            c.set(Calendar.DATE, 1)
            val start_date = sdf.format(c.time)

            val intent = Intent(this, TeamBOrderActivity::class.java)
            intent.putExtra("mode", 2)
            intent.putExtra("start_date", start_date)
            intent.putExtra("end_date", end_date)

            startActivity(intent)
        }

        mViewjiangjing4.setOnClickListener {
            //上月

            val sdf = SimpleDateFormat("yyyy-MM-dd")

            val c = Calendar.getInstance()
            // In January, month 0 minus 1 becomes -1, which the lenient Calendar turns into
            // December of the previous year. No field is read between this set and the next one,
            // so day 1 replaces the current day before the date is resolved, and a day such as 31
            // cannot push the date into another month.
            c.set(Calendar.MONTH, c.get(Calendar.MONTH) - 1)
            c.set(Calendar.DATE, 1)
            val start_date = sdf.format(c.time)

            // Moving forward one month lands on the 1st of the current month. Day 0 then gives the
            // last day of last month, whether that is the 28th, 29th, 30th or 31st.
            c.set(Calendar.MONTH, c.get(Calendar.MONTH) + 1)
            c.set(Calendar.DATE, c.get(Calendar.DATE) - 1)
            val end_date = sdf.format(c.time)

            val intent = Intent(this, TeamBOrderActivity::class.java)
            intent.putExtra("mode", 2)
            intent.putExtra("start_date", start_date)
            intent.putExtra("end_date", end_date)

            startActivity(intent)
        }
    }

    private fun loadInfo() {

        mOkHttpUtils?.OkHttpPost(getParams_2(), "https://mall.shop-host.example/index.php/Api/franchise_user/get_recommend_indirect_count",
            object : OkHttpUtils.ResponseCallback {
                override fun onFail(errorStr: String?) {
                    LogUtils.d(TAG, errorStr)

                    val msg = mHandler?.obtainMessage()
                    msg?.what = 2
                    msg?.obj = errorStr
                    mHandler?.sendMessage(msg)
                }

                override fun onResponse(responseStr: String?) {

                    LogUtils.d(TAG, responseStr)

                    // A body that is not valid JSON takes the same path as a network failure, with
                    // the generic unknown_error text.
                    val resultObj = try {
                        JSONObject(responseStr)
                    } catch (e: Exception) {
                        onFail(resources.getString(R.string.unknown_error))
                        return
                    }
                    // error_code 0 means success; any other value sends the server's error_message
                    // to loadFail.
                    val errorCode = resultObj.getInt("error_code")
                    if (errorCode == 0) {

                        // mData is assigned before message 1 is sent, so loadSuccess always finds
                        // it filled in.
                        mData = resultObj.getJSONObject("data")

                        mHandler?.sendEmptyMessage(1)

                    } else {
                        val msg = mHandler?.obtainMessage()
                        msg?.what = 2
                        msg?.obj = resultObj.getString("error_message")
                        mHandler?.sendMessage(msg)
                    }
                }
            }
        )
    }

    /**
     * The request body holds a single entry, the uid taken from the login info.
     */
    fun getParams_2(): Map<String, String> {
        val params = HashMap<String, String>()

        params.put("uid", mApplication.loginInfo.id)

        return params
    }

}
