/*
 * Shows the logged-in user's collected goods in a RecyclerView and lets the user delete a
 * selection of them. onCreate builds the list and adapter, wires the title, selection and delete
 * listeners, then calls loadData, which posts the user id and fills mDatas with the first page.
 * Network callbacks pass their outcomes as numbered messages to MyHandler, which calls back into
 * the activity through a weak reference. A tap on the right of the title toggles mMode between
 * browse (0) and manage (1). In manage mode, selected items form a comma-separated id list; after
 * confirmation, delete sends it and deleteSuccess removes those ids from mDatas.
 */
package com.pelnodor.franchise.activity

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.support.v7.widget.LinearLayoutManager
import android.text.TextUtils
import android.view.View
import com.google.gson.reflect.TypeToken
import com.pelnodor.franchise.R
import com.pelnodor.franchise.adapter.CollectionAdapter
import com.pelnodor.franchise.base.LoadingMoreAdapter
import com.pelnodor.franchise.base.SuperBaseActivity
import com.pelnodor.franchise.bean.GoodItem
import com.pelnodor.franchise.bean.Result
import com.pelnodor.franchise.utils.JsonParser
import com.pelnodor.franchise.utils.LogUtils
import com.pelnodor.franchise.utils.OkHttpUtils
import com.pelnodor.franchise.view.RecyclerViewNoBugLinearLayoutManager
import com.pelnodor.franchise.view.TitleView2
import kotlinx.android.synthetic.main.activity_collection.*
import java.lang.ref.WeakReference
import java.util.ArrayList
import java.util.HashMap

class CollectionActivity : SuperBaseActivity() {

    private val TAG = "CollectionActivity"
    /**
     * A first page shorter than this clears mHasMoreData and sets LOADING_INIT; for example, 7
     * items give LOADING_INIT, while 10 give LOADING_MORE.
     */
    private val PAGE_COUNT = 10
    /**
     * CollectionAdapter is built on this same list, so the activity changes it in place with
     * clear, addAll and removeAt and then only notifies the adapter.
     */
    private var mDatas: ArrayList<GoodItem> = ArrayList()
    private var mAdapter: CollectionAdapter? = null
    private var mLayoutManager: LinearLayoutManager? = null
    private var mOkHttpUtils: OkHttpUtils? = null
    private var mHandler: MyHandler? = null
    private var mHasMoreData = true//当前是否有更多数据
    private var mCurrentPage = 1//当前页码
    private var mId: String? = null
    /**
     * 0 is browse and 1 is manage; the value is passed to the adapter through setMode.
     */
    private var mMode = 0//模式
    /**
     * Tracks whether every item is selected and decides which select-all icon is shown;
     * onSelectClick and the select-all click keep it in step.
     */
    private var mIsAllSelected: Boolean = false//是否全选
    private var mDialog: Dialog? = null
    /**
     * Comma-separated ids that MyHandler sets for code 4 just before it calls deleteSuccess.
     */
    private var mDeletedIds: String = ""//已删除的商品id

    /**
     * Created on the main thread in onCreate, so the no-argument Handler is bound to that thread's
     * looper. Because it holds the activity weakly, a message that arrives after the activity has
     * been collected is dropped.
     */
    private class MyHandler(activity: CollectionActivity) : Handler() {
        internal var mActivity: WeakReference<CollectionActivity>? = WeakReference(activity)
        override fun handleMessage(msg: Message) {
            if (mActivity != null && mActivity?.get() != null) {
                // Message codes are 1 load ok, 2 load failed (obj is the error text), 3 load-more
                // failed, 4 delete ok (obj is the deleted ids), 5 toast (obj is the text).
                when (msg.what) {
                    1 -> mActivity?.get()?.loadSuccess()
                    2 -> mActivity?.get()?.loadFail(msg.obj as String)
                    3 -> mActivity?.get()?.loadMoreFail()
                    4 -> {
                        // This must be set before deleteSuccess runs, because that method reads
                        // the field rather than taking a parameter.
                        mActivity?.get()?.mDeletedIds = msg.obj as String
                        mActivity?.get()?.deleteSuccess()
                    }
                    5 -> mActivity?.get()?.showToast(msg.obj as String)
                }
            }
        }
    }

    /**
     * Removes every item whose goodId, compared as a string, appears in the split id list.
     * Decrementing i after removeAt keeps the index on the element that slid into the freed slot;
     * for example, deleting 3,5 from [3,5,7] removes at index 0 twice and leaves [7].
     */
    private fun deleteSuccess() {
        showToast("删除成功")
        val deletedIds = mDeletedIds.split(",")
        var i = 0
        while (i < mDatas!!.size) {
            val item = mDatas!![i]
            if (deletedIds.contains("${item.goodId}")) {
                mDatas!!.removeAt(i)
                i--
            }
            i++
        }
        mAdapter?.notifyDataSetChanged()
        if (mDatas!!.size == 0) {
            mNoResultView.visibility = View.VISIBLE
        }
    }

    /**
     * Runs for message 1 after onResponse has already refilled mDatas, so it only hides the
     * loader, refreshes the adapter and picks between the list and the no-result view.
     */
    private fun loadSuccess() {
        mLoadingView.stopAnim()
        mLoadingView.visibility = View.GONE
        mAdapter?.notifyDataSetChanged()
        if (mDatas!!.isNotEmpty()) {
            mNoResultView.visibility = View.GONE
        } else {
            mNoResultView.visibility = View.VISIBLE
        }
    }

    /**
     * Text that starts with java.net.UnknownHostException gets the no-network text and image.
     * Anything else, including the unknown_error text sent for a bad response, gets the timeout
     * pair.
     */
    private fun loadFail(errorStr: String) {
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
        mNoResultView.visibility = View.GONE
        mAdapter?.notifyDataSetChanged()
    }

    /**
     * Handles message code 3 by refreshing the adapter.
     */
    fun loadMoreFail() {
        mAdapter?.notifyDataSetChanged()
    }

    /**
     * mHandler must exist before loadData, whose callbacks post to it. initView must create
     * mAdapter before initEvent, because initEvent registers the select listener through mAdapter.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_collection)
        calculateViewHeight(mStatusView)
        mOkHttpUtils = OkHttpUtils()
        mHandler = MyHandler(this)
        initView()
        initEvent()
        loadData()
    }

    private fun initEvent() {
        mTitleView.setOnRightClickListener(object : TitleView2.OnRightClickListener {
            override fun onRightClick() {
                // Taps are ignored while the list is empty, so manage mode cannot be entered with
                // nothing to select.
                if (mDatas!!.size > 0) {
                    // Entering manage mode clears every selection and the select-all state.
                    // Leaving it keeps the item flags but hides the delete bar.
                    if (mMode == 0) {
                        mMode = 1
                        mTitleView.setRightText("完成")
                        mDeleteView.visibility = View.VISIBLE
                        for (item in mDatas!!) {
                            item.isSelected = false
                        }
                        mIsAllSelected = false
                        mAllSelectImg.setImageResource(R.drawable.select_no)
                    } else {
                        mMode = 0
                        mTitleView.setRightText("管理")
                        mDeleteView.visibility = View.GONE
                    }
                    mAdapter?.setMode(mMode)
                }
            }
        })
        // Flips one item. If everything was selected, any flip must deselect an item, so
        // select-all is cleared without counting. Otherwise the items are counted, and select-all
        // is set only when the count equals the list size, for example 3 of 3.
        mAdapter?.setSelectListener(object : CollectionAdapter.SelectListener {
            override fun onSelectClick(pos: Int) {
                mDatas!![pos].isSelected = !mDatas!![pos].isSelected
                mAdapter?.notifyDataSetChanged()
                if (mIsAllSelected) {
                    mIsAllSelected = false
                    mAllSelectImg.setImageResource(R.drawable.select_no)
                } else {
                    var selectCount = 0
                    for (item in mDatas!!) {
                        if (item.isSelected) {
                            selectCount++
                        }
                    }
                    mIsAllSelected = selectCount == mDatas!!.size
                    if (mIsAllSelected) {
                        mAllSelectImg.setImageResource(R.drawable.select_yes)
                    }
                }
            }

        })
        mAllSelectImg.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // The new flag is copied to every item, so one button serves both select-all and
                // clear-all.
                mIsAllSelected = !mIsAllSelected
                for (item in mDatas!!) {
                    item.isSelected = mIsAllSelected
                }
                mAdapter?.notifyDataSetChanged()
                if (mIsAllSelected) {
                    mAllSelectImg.setImageResource(R.drawable.select_yes)
                } else {
                    mAllSelectImg.setImageResource(R.drawable.select_no)
                }
            }

        })
        mDeleteTv.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // Builds ids in list order with a trailing comma, for example "12,15,".
                var goodIds = ""
                for (item in mDatas!!) {
                    if (item.isSelected) {
                        goodIds += item.goodId + ","
                    }
                }
                // An empty string means nothing is selected, so no dialog is shown.
                if (TextUtils.isEmpty(goodIds)) {
                    showToast("请选择需要删除的商品")
                } else {
                    // drop the trailing comma
                    goodIds = goodIds.substring(0, goodIds.lastIndex)
                    showDeleteDialog(goodIds)
                }
            }

        })
    }

    /**
     * The dialog is stored in mDialog so the button handlers can dismiss it; only the positive
     * button passes goodIds to delete.
     */
    private fun showDeleteDialog(goodIds: String) {
        mDialog = AlertDialog.Builder(this)
                .setMessage("确认删除？")
                .setPositiveButton("删除", object : DialogInterface.OnClickListener {
                    override fun onClick(di: DialogInterface, i: Int) {
                        mDialog?.dismiss()
                        delete(goodIds)
                    }
                }).setNegativeButton("取消", object : DialogInterface.OnClickListener {
                    override fun onClick(di: DialogInterface, i: Int) {
                        mDialog?.dismiss()
                    }
                }).create()
        mDialog?.show()
    }

    private fun initView() {
        mLayoutManager = RecyclerViewNoBugLinearLayoutManager(this)
        mRecyclerView.layoutManager = mLayoutManager
        mAdapter = CollectionAdapter(mDatas, this)
        mRecyclerView.adapter = mAdapter
    }

    /**
     * Always reloads page 1 and replaces mDatas as a whole on success. On failure, or when the
     * response is null, has a nonzero errorCode or has no data, it clears mHasMoreData, sets
     * LOADING_INIT and sends message 2 with the error text.
     */
    private fun loadData() {
        mLoadingView.visibility = View.VISIBLE
        mLoadingView.startAnim()
        mCurrentPage = 1
        mOkHttpUtils?.OkHttpPost(getCommentParams(), "https://api.shop.example/index.php/Api/FranchiseGood/get_collection_data", object : OkHttpUtils.ResponseCallback {
            override fun onFail(errorStr: String?) {
                LogUtils.d(TAG, errorStr)
                mHasMoreData = false
                mAdapter?.setLoadingState(LoadingMoreAdapter.LOADING_INIT)
                val msg = mHandler?.obtainMessage()
                msg?.what = 2
                msg?.obj = errorStr
                mHandler?.sendMessage(msg)
            }

            override fun onResponse(responseStr: String?) {
                LogUtils.d(TAG, responseStr)
                // The anonymous TypeToken subclass keeps the full generic type, so Gson can parse
                // the nested list of GoodItem.
                val type = object : TypeToken<Result<List<GoodItem>>>() {

                }.type
                val result = JsonParser.jsonToList<Result<List<GoodItem>>>(responseStr, type)
                if (result != null && result.errorCode == 0 && result.data != null) {
                    mDatas!!.clear()
                    mDatas!!.addAll(result.data!!)
                    if (result.data!!.size < PAGE_COUNT) {
                        mHasMoreData = false
                        mAdapter?.setLoadingState(LoadingMoreAdapter.LOADING_INIT)
                    } else {
                        mHasMoreData = true
                        mAdapter?.setLoadingState(LoadingMoreAdapter.LOADING_MORE)
                    }
                    mHandler?.sendEmptyMessage(1)
                } else {
                    mHasMoreData = false
                    mAdapter?.setLoadingState(LoadingMoreAdapter.LOADING_INIT)
                    val msg = mHandler?.obtainMessage()
                    msg?.what = 2
                    msg?.obj = resources.getString(R.string.unknown_error)
                    mHandler?.sendMessage(msg)
                }
            }
        })
    }

    /**
     * The request carries only the logged-in user's id; no page number is sent.
     */
    fun getCommentParams(): Map<String, String> {
        val params = HashMap<String, String>()
        params["user_id"] = mApplication.loginInfo.id
        return params
    }

    /**
     * When errorCode is 0, sends message 4 carrying the same goodIds, so deleteSuccess removes
     * exactly what was requested. A failure or a bad response only shows the unknown_error toast
     * through code 5 and leaves mDatas unchanged.
     */
    private fun delete(goodIds: String) {
        mOkHttpUtils?.OkHttpPost(getDeleteParams(goodIds), "https://api.shop.example/index.php/Api/FranchiseGood/deleteCollection", object : OkHttpUtils.ResponseCallback {
            override fun onFail(errorStr: String?) {
                LogUtils.d(TAG, "delete:$errorStr")
                val msg = mHandler?.obtainMessage()
                msg?.what = 5
                msg?.obj = resources.getString(R.string.unknown_error)
                mHandler?.sendMessage(msg)
            }

            override fun onResponse(responseStr: String?) {
                LogUtils.d(TAG, "delete:$responseStr")
                val type = object : TypeToken<Result<String>>() {

                }.type
                val result = JsonParser.jsonToList<Result<String>>(responseStr, type)
                if (result != null && result.errorCode == 0) {
                    val msg = mHandler?.obtainMessage()
                    msg?.what = 4
                    msg?.obj = goodIds
                    mHandler?.sendMessage(msg)
                } else {
                    val msg = mHandler?.obtainMessage()
                    msg?.what = 5
                    msg?.obj = resources.getString(R.string.unknown_error)
                    mHandler?.sendMessage(msg)
                }
            }
        })
    }

    /**
     * good_ids is the comma-separated list without the trailing comma, for example "12,15".
     */
    fun getDeleteParams(goodIds: String): Map<String, String> {
        val params = HashMap<String, String>()
        params["user_id"] = mApplication.loginInfo.id
        params["good_ids"] = goodIds
        return params
    }
}
