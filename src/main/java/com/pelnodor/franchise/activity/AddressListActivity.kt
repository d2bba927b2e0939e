/*
 * Shows the logged-in user's saved addresses and can hand one back to the screen that opened it.
 * onCreate reads the "type" and "address_id" extras, builds the adapter over the shared mDatas
 * list, wires the listeners, then calls loadData. The POST callback refills mDatas and sends
 * message 1 or 2 to MyHandler, which calls loadSuccess or loadFail on the activity. Adding or
 * editing an address calls loadData again through its ResultCallback, so the list and the
 * selection are refreshed.
 */
package com.pelnodor.franchise.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.view.View
import android.widget.LinearLayout
import com.google.gson.reflect.TypeToken
import com.pelnodor.franchise.R
import com.pelnodor.franchise.activityresult.ResultCallback
import com.pelnodor.franchise.adapter.AddressAdapter
import com.pelnodor.franchise.base.SuperBaseActivity
import com.pelnodor.franchise.bean.AddressItem
import com.pelnodor.franchise.bean.Result
import com.pelnodor.franchise.extend.startActivityForResult
import com.pelnodor.franchise.utils.JsonParser
import com.pelnodor.franchise.utils.LogUtils
import com.pelnodor.franchise.utils.OkHttpUtils
import com.pelnodor.franchise.utils.StatusBarUtils
import com.pelnodor.franchise.view.RecyclerViewNoBugLinearLayoutManager
import kotlinx.android.synthetic.main.activity_address_list.*
import java.lang.ref.WeakReference

class AddressListActivity : SuperBaseActivity() {

    private val TAG = "AddressListActivity"
    /**
     * Built in onCreate with the no-argument Handler constructor, so it is bound to that thread's
     * Looper and handleMessage runs there.
     */
    private var mHandler: MyHandler? = null
    private var mOkHttpUtils: OkHttpUtils? = null
    private var mAdapter: AddressAdapter? = null
    /**
     * The adapter is given this same list instance, so loadData refills it in place instead of
     * replacing it.
     */
    internal var mDatas: ArrayList<AddressItem> = ArrayList()
    private var mType: Int = 0
    internal var mAddressId: String? = null //首次进入该页需要选中的地址id

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_address_list)
        calculateViewHeight(mStatusView)

        mHandler = MyHandler(this)
        mOkHttpUtils = OkHttpUtils()

        // Defaults to 0 when the extra is missing, which turns on tap-to-select.
        mType = intent.getIntExtra("type", 0)
        mAddressId = intent.getStringExtra("address_id")

        // initView must run before initEvent: initEvent registers listeners through mAdapter?. and
        // would skip them silently while the adapter is still null.
        initView()
        initEvent()
        loadData()
    }


    private fun initView() {
        val statusBarHeight: Int = StatusBarUtils.getStatusBarHeight(this)
        (mStatusView.layoutParams as LinearLayout.LayoutParams).height = statusBarHeight

        recycler_view.layoutManager = RecyclerViewNoBugLinearLayoutManager(this)
        // The adapter only gets the id at construction; loadSuccess passes the current mAddressId
        // again after every load.
        mAdapter = AddressAdapter(mDatas, this, mAddressId)
        recycler_view.adapter = mAdapter
    }

    private fun initEvent() {
        add_address.setOnClickListener { _ ->
            val intent = Intent()
            intent.setClass(this@AddressListActivity, AddAddressActivity::class.java)
            startActivityForResult(intent, object : ResultCallback {
                override fun onResult(intent: Intent?) {
                    // Drops the id that came from the launching intent, so the reload passes an
                    // empty id to setSelectId.
                    mAddressId = ""
                    loadData() //添加地址成功后，重新刷新数据
                }
            })
        }

        if (mType == 0) { //可以点击item返回选中的地址
            mAdapter?.setOnItemClickListener { position ->
                val intent = Intent()
                // position indexes mDatas directly, so adapter positions must match this list.
                intent.putExtra("address", mDatas[position])
                setResult(Activity.RESULT_OK, intent)
                finish()
            }
        }

        mAdapter?.setAddressListener(object : AddressAdapter.AddressListener {
            override fun onEditClick(position: Int) {
                val intent = Intent(this@AddressListActivity, EditAddressActivity::class.java)
                intent.putExtra("info", mDatas[position])
                startActivityForResult(intent, object : ResultCallback {
                    override fun onResult(intent: Intent?) {
                        // Sets RESULT_OK without data; a later loadSuccess that finds exactly one
                        // address replaces it with a result that carries the address.
                        setResult(Activity.RESULT_OK)
                        loadData() //编辑地址成功后，重新刷新数据
                    }
                })
            }

        })
    }

    //获取数据
    internal fun loadData() {
        //数据请求
        mOkHttpUtils?.OkHttpPost(getParams_2(),
                "https://mall.shop.example/index.php/Api/FranchiseGood/user_address", object : OkHttpUtils.ResponseCallback {
            // The raw error text is forwarded as message 2; loadFail picks its message by looking
            // at the start of this text.
            override fun onFail(errorStr: String?) {
                LogUtils.d(TAG, errorStr)
                val msg = mHandler?.obtainMessage()
                msg?.what = 2
                msg?.obj = errorStr
                mHandler?.sendMessage(msg)
            }

            override fun onResponse(responseStr: String?) {
                LogUtils.d(TAG, responseStr)

                val type = object : TypeToken<Result<List<AddressItem>>>() {
                }.type
                // The TypeToken keeps the generic type List<AddressItem> for parsing. A null
                // result, a nonzero errorCode or null data all go to the failure branch.
                val result = JsonParser.jsonToList<Any>(responseStr, type) as Result<List<AddressItem>>?

                if (result?.errorCode == 0 && result.data != null) {
                    // The shared list is changed here, before message 1 is posted.
                    mDatas.clear()
                    mDatas.addAll(result.data!!)
                    mHandler?.sendEmptyMessage(1)
                } else {
                    val msg = mHandler?.obtainMessage()
                    msg?.what = 2
                    // This text does not start with the UnknownHostException prefix, so loadFail
                    // shows the timeout message and icon for it.
                    msg?.obj = resources.getString(R.string.unknown_error)
                    mHandler?.sendMessage(msg)
                }
            }
        })
    }

    private class MyHandler(activity: AddressListActivity) : Handler() {

        /**
         * Holds the activity only weakly, so queued messages don't keep a finished activity alive;
         * once it is collected, handleMessage drops the message.
         */
        internal var mActivity: WeakReference<AddressListActivity>? = WeakReference<AddressListActivity>(activity)

        override fun handleMessage(msg: Message) {
            val activity = mActivity?.get()
            if (null == activity)
                return
            when (msg.what) {
                1 //加载成功
                -> activity.loadSuccess()
                2 //加载失败
                -> activity.loadFail(msg?.obj as String)
                4 //未知错误
                -> activity.unknownError()
            }
        }
    }

    fun loadSuccess() {
        act_loading_view.stopAnim()
        act_loading_view.visibility = View.GONE
        act_error_view.visibility = View.GONE
        // Pushes the current selection to the adapter after every successful load.
        mAdapter?.setSelectId(mAddressId)

        if (mDatas.size > 0) {
            act_no_result.visibility = View.GONE

            // The activity stays open. With exactly one address, RESULT_OK carrying that item is
            // delivered when it finishes, even if nothing was tapped.
            if (mDatas.size == 1) { //只有一个收货地址时，返回给上级指定使用该地址
                val intent = Intent()
                intent.putExtra("address", mDatas[0])
                setResult(Activity.RESULT_OK, intent)
            }

        } else {
            act_no_result.visibility = View.VISIBLE
        }
    }

    fun loadFail(errorStr: String) {
        act_loading_view.stopAnim()
        act_loading_view.visibility = View.GONE
        // For example, an error text beginning "java.net.UnknownHostException: …" gets the
        // no-network text and icon; any other text gets the timeout pair.
        if (errorStr.startsWith("java.net.UnknownHostException")) {
            act_error_view.setErrorText(resources.getString(R.string.load_error_unknown_host))
            act_error_view.setErrorImg(R.drawable.icon_nonet)
        } else {
            act_error_view.setErrorText(resources.getString(R.string.load_error_timeout))
            act_error_view.setErrorImg(R.drawable.icon_outime)
        }
        act_error_view.visibility = View.VISIBLE
        act_no_result.visibility = View.GONE
        // Redraws the list, which keeps whatever mDatas held before this failure.
        mAdapter?.notifyDataSetChanged()
    }

    private fun unknownError() {
        showToast(resources.getString(R.string.unknown_error))
    }

    private fun getParams_2(): Map<String, String> {
        val map = HashMap<String, String>()
        // The request is keyed only by the logged-in user's id.
        map["user_id"] = mApplication.loginInfo.id
        return map
    }

}
