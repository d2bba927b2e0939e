/*
 * Shows a paged list of orders of one type, loaded with form POSTs, and lets the user pay for,
 * view, cancel, confirm receipt of, track and comment on an order. onCreateView builds the view
 * once; initView then wires the list, and initEvent attaches scroll, tap and pull-to-refresh
 * handlers that call loadData, loadMoreData, cancelOrder or confirmOrder. The list callbacks
 * update the shared fields mDatas, mCurrentPage and mHasMoreData. Every network callback then
 * sends a numbered message to MyHandler, which calls loadSuccess, loadFail, loadMoreFail,
 * confirmSuccess or unknownError. After a status change, or an OK result from a child screen, the
 * list is reloaded through the RefreshListener the host sets, not by the fragment itself.
 */
package com.pelnodor.franchise.fragment

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.support.v4.app.Fragment
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

import com.baoyz.widget.PullRefreshLayout
import com.google.gson.reflect.TypeToken
import com.hjq.toast.ToastUtils
import com.pelnodor.franchise.EndLessOnScrollListener
import com.pelnodor.franchise.MyApplication
import com.pelnodor.franchise.R
import com.pelnodor.franchise.activity.OrderCommentActivity
import com.pelnodor.franchise.activity.OrderDetailActivity
import com.pelnodor.franchise.activity.PayOrderActivity
import com.pelnodor.franchise.adapter.OrderAdapter
import com.pelnodor.franchise.base.LoadingMoreAdapter
import com.pelnodor.franchise.bean.FinanceMessage
import com.pelnodor.franchise.bean.OrderItem
import com.pelnodor.franchise.bean.Result
import com.pelnodor.franchise.utils.CommonUtil
import com.pelnodor.franchise.utils.JsonParser
import com.pelnodor.franchise.utils.LogUtils
import com.pelnodor.franchise.utils.OkHttpUtils
import com.pelnodor.franchise.view.ErrorView
import com.pelnodor.franchise.view.LoadingView
import com.pelnodor.franchise.view.RecyclerViewNoBugLinearLayoutManager

import java.lang.ref.WeakReference
import java.util.ArrayList
import java.util.HashMap

import org.greenrobot.eventbus.EventBus

class OrderFragment : Fragment() {
    private var TAG = "OrderFragment"
    /**
     * Sent as the limit. A page with fewer rows than this is taken as the last one, so a reply of
     * 7 rows turns paging off and a reply of 10 keeps it on.
     */
    private val PAGE_COUNT = 10
    /**
     * These request codes let onActivityResult tell the detail screen's result from the payment
     * screen's result.
     */
    private val DETAIL_REQUEST_CODE = 100
    private val PAY_REQUEST_CODE = 101

    /**
     * The order type from the "type" argument, sent with every list request. It is empty when the
     * argument lacks that key.
     */
    private var mType: String? = null
    /**
     * Holds the order picked for cancel, confirm or logistics. The dialog's positive button reads
     * it when pressed, so a later tap replaces it.
     */
    private var mId: String? = null
    private var mLoadingView: LoadingView? = null
    private var mRefreshLayout: PullRefreshLayout? = null
    private var mRecyclerView: RecyclerView? = null
    private var mLayoutManager: LinearLayoutManager? = null
    private var mOkHttpUtils: OkHttpUtils? = null
    /**
     * Created in onCreateView with the no-argument Handler constructor, so it is bound to that
     * thread's Looper. All view updates from network callbacks go through its messages.
     */
    private var mHandler: MyHandler? = null
    private var mAdapter: OrderAdapter? = null
    private var mScrollListener: EndLessOnScrollListener? = null
    /**
     * Set by the host through setRefreshListener. While it is null, no reload follows a status
     * change or a child screen's result.
     */
    private var mListener: RefreshListener? = null
    private var mDialog: Dialog? = null
    private var mApplication: MyApplication? = null

    /**
     * Inflated once and returned again on later onCreateView calls, so the views and the loaded
     * rows survive view recreation.
     */
    private var mRootview: View? = null
    /**
     * The rows the adapter shows. loadData replaces them, loadMoreData appends to them, and the
     * click handlers index into them by adapter position.
     */
    private var mDatas = ArrayList<OrderItem>()
    /**
     * The page that getParams sends. loadData resets it to 1, and onLoadMore increments it before
     * calling loadMoreData.
     */
    private var mCurrentPage = 1
    /**
     * Guards onLoadMore. Any failure or short page clears it, and only a full page sets it again.
     */
    private var mHasMoreData = true
    private var mIsFirst = true

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The first call inflates the layout and starts the first load. Later calls skip all setup
        // and return the same view.
        if (mRootview == null) {
            mRootview = inflater?.inflate(R.layout.frag_order, container, false)
            mApplication = activity!!.application as MyApplication
            mOkHttpUtils = OkHttpUtils()
            mHandler = MyHandler(this)
            // The arguments bundle must be present, or this line throws. A missing "type" key
            // becomes "".
            mType = arguments!!.getString("type") ?: ""

            initView()
            initEvent()
            loadData()
        } else {
            // A reused root may still be attached to its old container. A view that has a parent
            // cannot be added to another one, so it is detached first.
            val parent = mRootview!!.parent as? ViewGroup
            parent?.removeView(mRootview)
        }

        return mRootview
    }

    /**
     * Any other result code from these screens, such as a cancelled one, leaves the list
     * unchanged.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == DETAIL_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            mListener?.onRefresh()
        } else if (requestCode == PAY_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            mListener?.onRefresh()
        }
    }

    private fun initView() {
        if (mRootview != null) {
            mRecyclerView = mRootview!!.findViewById(R.id.mRecyclerView)
            mRefreshLayout = mRootview!!.findViewById(R.id.mRefreshLayout)
            mLoadingView = mRootview!!.findViewById(R.id.mLoadingView)
        }

        mLayoutManager = RecyclerViewNoBugLinearLayoutManager(context)
        mRecyclerView?.layoutManager = mLayoutManager

        // The adapter is given mDatas. Each load changes that list and then calls
        // notifyDataSetChanged.
        mAdapter = OrderAdapter(mDatas, context)
        mRecyclerView?.adapter = mAdapter
    }

    private fun initEvent() {
        // onLoadMore does nothing once mHasMoreData is false. The page is incremented before
        // loadMoreData because getParams reads it, so after page 1 the next request sends page 2.
        // The loading flag set here is cleared in both loadMoreData callbacks.
        mScrollListener = object : EndLessOnScrollListener(mLayoutManager, mAdapter) {
            override fun onLoadMore() {
                if (mHasMoreData) {
                    mScrollListener?.setLoadding(true)
                    mCurrentPage++
                    loadMoreData()
                }
            }
        }
        mRecyclerView?.addOnScrollListener(mScrollListener)

        // Each action looks up its order by position in mDatas. Pay and detail use
        // startActivityForResult so onActivityResult can reload; the comment screen uses
        // startActivity, so returning from it triggers no reload.
        mAdapter?.setOrderListener(object : OrderAdapter.OrderListener {
            override fun onPayClick(pos: Int) {
                val intent = Intent(context, PayOrderActivity::class.java)
                intent.putExtra("order_id", mDatas[pos].id)
                startActivityForResult(intent, PAY_REQUEST_CODE)
            }

            override fun onDetailClick(pos: Int) {
                val intent = Intent(context, OrderDetailActivity::class.java)
                intent.putExtra("order_id", mDatas[pos].id)
                startActivityForResult(intent, DETAIL_REQUEST_CODE)
            }

            override fun onCancelClick(pos: Int) {
                mId = mDatas[pos].id
                showCancelDialog()
            }

            override fun onLogisticsClick(pos: Int) {
                mId = mDatas[pos].id
                // Opens a web page with the order id appended as a query value, and also
                // overwrites mId.
                CommonUtil.navigateToFullWebView(context, "https://shop.example/web/order/express.html?no=" + mId, true)
            }

            override fun onConfirmClick(pos: Int) {
                mId = mDatas[pos].id
                showConfirmDialog()
            }

            override fun onCommentClick(pos: Int) {
                val intent = Intent(context, OrderCommentActivity::class.java)
                intent.putExtra("order_id", mDatas[pos].id)
                startActivity(intent)
            }
        })

        // Pull-to-refresh restarts from the first page through loadData.
        mRefreshLayout?.setOnRefreshListener(object : PullRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                loadData()
            }
        })

        mAdapter?.setOnItemClickListener(object : LoadingMoreAdapter.OnItemClickListener {
            override fun onItemClick(i: Int) {
                val intent = Intent(context, OrderDetailActivity::class.java)
                intent.putExtra("order_id", mDatas[i].id)
                startActivityForResult(intent, DETAIL_REQUEST_CODE)
            }
        })
    }

    /*******************************加载数据***********************************/

    fun loadData() {
        // Resetting the page before getParams makes every reload ask for page 1, even after paging
        // has advanced it.
        mCurrentPage = 1
        mLoadingView?.visibility = View.VISIBLE
        mLoadingView?.startAnim()

        mOkHttpUtils?.OkHttpPost(getParams(), "https://shop.example/index.php/Api/FranchiseOrder/order_list", object : OkHttpUtils.ResponseCallback {
            override fun onFail(errorStr: String?) {
                LogUtils.d(TAG, "load" + mType + ":" + errorStr)
                // A network failure turns paging off and sends message 2 carrying the error text,
                // which loadFail uses to pick its image.
                mHasMoreData = false
                mAdapter?.setLoadingState(LoadingMoreAdapter.LOADING_INIT)

                val message = mHandler?.obtainMessage()
                message?.what = 2
                message?.obj = errorStr
                mHandler?.sendMessage(message)
            }

            override fun onResponse(responseStr: String?) {
                LogUtils.d(TAG, "load" + mType + ":" + responseStr)

                val result = JsonParser.jsonToList<Result<List<OrderItem>>>(
                    responseStr,
                    object : TypeToken<Result<List<OrderItem>>>() {}.type
                ) as Result<List<OrderItem>>?
                if (result?.errorCode == 0 && result.data != null) {
                    // A full reload replaces the rows instead of appending to them.
                    mDatas.clear()
                    mDatas.addAll(result.data)

                    // For example, 10 rows give LOADING_MORE with paging on, while 3 rows give
                    // LOADING_INIT with paging off.
                    if (result.data.size < PAGE_COUNT) {
                        mHasMoreData = false
                        mAdapter?.setLoadingState(LoadingMoreAdapter.LOADING_INIT)
                    } else {
                        mHasMoreData = true
                        mAdapter?.setLoadingState(LoadingMoreAdapter.LOADING_MORE)
                    }

                    mHandler?.sendEmptyMessage(1)
                } else {
                    // An error code, missing data or an unparsable reply sends an empty message 2,
                    // so loadFail shows the generic error.
                    mHasMoreData = false
                    mAdapter?.setLoadingState(LoadingMoreAdapter.LOADING_INIT)
                    mHandler?.sendEmptyMessage(2)
                }
            }
        })
    }

    /**
     * Relies on the page already incremented by onLoadMore. After a failure the page stays
     * incremented and paging stays off until loadData resets both.
     */
    fun loadMoreData() {
        mOkHttpUtils?.OkHttpPost(getParams(), "https://shop.example/index.php/Api/FranchiseOrder/order_list", object : OkHttpUtils.ResponseCallback {
            override fun onFail(errorStr: String?) {
                LogUtils.d(TAG, errorStr)
                mScrollListener?.setLoadding(false)
                mHasMoreData = false
                // The footer is marked LOAD_ERROR here, before message 3 is sent, so loadMoreFail
                // only has to redraw.
                mAdapter?.setLoadingState(LoadingMoreAdapter.LOAD_ERROR)
                mHandler?.sendEmptyMessage(3)
            }

            override fun onResponse(responseStr: String?) {
                LogUtils.d(TAG, responseStr)
                mScrollListener?.setLoadding(false)

                val result = JsonParser.jsonToList<Result<List<OrderItem>>>(
                    responseStr,
                    object : TypeToken<Result<List<OrderItem>>>() {}.type
                ) as Result<List<OrderItem>>?
                if (result?.errorCode == 0 && result.data != null) {
                    mDatas.addAll(result.data)

                    // A short page ends paging with LOADING_NO_MORE, unlike LOADING_INIT in
                    // loadData. For example, page 3 with 4 rows shows the no-more footer.
                    if (result.data.size < PAGE_COUNT) {
                        mHasMoreData = false
                        mAdapter?.setLoadingState(LoadingMoreAdapter.LOADING_NO_MORE)
                    } else {
                        mHasMoreData = true
                        mAdapter?.setLoadingState(LoadingMoreAdapter.LOADING_MORE)
                    }
                } else {
                    mHasMoreData = false
                    mAdapter?.setLoadingState(LoadingMoreAdapter.LOAD_ERROR)
                }

                // Sent for every reply that reaches onResponse, including error codes, so
                // loadSuccess redraws the footer state and updates the no-result view.
                mHandler?.sendEmptyMessage(1)
            }
        })
    }

    /**
     * Shared by both list loads. The user id is empty when there is no login info.
     */
    fun getParams(): Map<String, String> {
        val params = HashMap<String, String>()
        var id: String = ""
        mApplication?.loginInfo?.id?.let {
            id = it
        }
        params.put("user_id", id)
        params.put("page", "" + mCurrentPage)
        params.put("limit", "" + PAGE_COUNT)
        params.put("type", "" + mType)
        return params
    }

    /**
     * Hides the loading animation, the pull-to-refresh spinner and the error view, then redraws
     * the list.
     */
    fun loadSuccess() {
        mLoadingView?.stopAnim()
        mLoadingView?.visibility = View.GONE
        mRefreshLayout?.isRefreshing = false
        mAdapter?.notifyDataSetChanged()
        // An empty result shows the no-result view.
        mRootview?.findViewById<ErrorView>(R.id.mErrorView)?.visibility = View.GONE
        if (mDatas.size > 0) {
            mRootview?.findViewById<LinearLayout>(R.id.mNoResultView)?.visibility = View.GONE
        } else {
            mRootview?.findViewById<LinearLayout>(R.id.mNoResultView)?.visibility = View.VISIBLE
        }
    }

    fun loadFail(errorStr: String) {
        mLoadingView?.stopAnim()
        mLoadingView?.visibility = View.GONE
        mRefreshLayout?.isRefreshing = false

        // Error text that begins with this exception class name picks the no-network text and
        // image. Any other text, including an empty one, picks the generic ones.
        if (errorStr.startsWith("java.net.UnknownHostException")) {
            mRootview?.findViewById<ErrorView>(R.id.mErrorView)?.setErrorText(resources.getString(R.string.load_error_unknown_host))
            mRootview?.findViewById<ErrorView>(R.id.mErrorView)?.setErrorImg(R.drawable.icon_nonet)
        } else {
            mRootview?.findViewById<ErrorView>(R.id.mErrorView)?.setErrorText(resources.getString(R.string.unknown_error))
            mRootview?.findViewById<ErrorView>(R.id.mErrorView)?.setErrorImg(R.drawable.icon_outime)
        }
        mRootview?.findViewById<ErrorView>(R.id.mErrorView)?.visibility = View.VISIBLE
        // The error view and the no-result view are kept apart: this hides the no-result view, and
        // loadSuccess hides the error view.
        mRootview?.findViewById<LinearLayout>(R.id.mNoResultView)?.visibility = View.GONE
        mAdapter?.notifyDataSetChanged()
    }

    /**
     * The footer state was already set in loadMoreData's failure callback, so only a redraw is
     * needed.
     */
    fun loadMoreFail() {
        mAdapter?.notifyDataSetChanged()
    }

    /*******************************取消订单***********************************/
    private fun cancelOrder(id: String) {
        // Uses the same endpoint as confirmOrder; the "type" value in the parameters tells the two
        // requests apart.
        mOkHttpUtils?.OkHttpPost(getCancelParams(id), "https://shop.example/index.php/Api/FranchiseOrder/upd_order_status", object : OkHttpUtils.ResponseCallback {
            override fun onFail(errorStr: String?) {
                LogUtils.d(TAG, "cancel:" + errorStr)
                val message = mHandler?.obtainMessage()
                message?.what = 5
                message?.obj = resources.getString(R.string.unknown_error)
                mHandler?.sendMessage(message)
            }

            override fun onResponse(responseStr: String?) {
                LogUtils.d(TAG, "cancel:" + responseStr)
                val result = JsonParser.jsonToList<Result<List<String>>>(
                    responseStr,
                    object : TypeToken<Result<List<String>>>() {}.type
                ) as Result<List<String>>?
                if (result?.errorCode == 0) {
                    mHandler?.sendEmptyMessage(4)
                } else if (result?.errorCode == 1) {
                    val message = mHandler?.obtainMessage()
                    message?.what = 5
                    message?.obj = result.errorMessage
                    mHandler?.sendMessage(message)
                } else {
                    val message = mHandler?.obtainMessage()
                    message?.what = 5
                    message?.obj = resources.getString(R.string.unknown_error)
                    mHandler?.sendMessage(message)
                }
            }
        })
    }

    fun getCancelParams(id: String): Map<String, String> {
        val params = HashMap<String, String>()
        var user_id: String = ""
        mApplication?.loginInfo?.id?.let {
            user_id = it
        }
        params.put("user_id", user_id)
        params.put("order_id", id)
        // "1" marks a cancel request, while getConfirmParams sends "0".
        params.put("type", "1")
        return params
    }

    /**
     * Reached through message 4 after either a successful cancel or a successful confirm.
     * Reloading the list is left to mListener.
     */
    fun confirmSuccess() {
        showToast("操作成功")
        mListener?.onRefresh()

        // Only login type 4 posts a FinanceMessage on the default EventBus, for subscribers
        // elsewhere to react.
        if (mApplication != null && mApplication!!.loginInfo!!.type == 4) {
            EventBus.getDefault().post(FinanceMessage())
        }
    }

    fun unknownError(errorStr: String) {
        showToast(errorStr)
    }

    /*******************************确认收货***********************************/
    private fun confirmOrder(id: String) {
        // Mirrors cancelOrder, with the type set to "0" by getConfirmParams.
        mOkHttpUtils?.OkHttpPost(getConfirmParams(id), "https://shop.example/index.php/Api/FranchiseOrder/upd_order_status", object : OkHttpUtils.ResponseCallback {
            override fun onFail(errorStr: String?) {
                LogUtils.d(TAG, "confirm:" + errorStr)
                val message = mHandler?.obtainMessage()
                message?.what = 5
                message?.obj = resources.getString(R.string.unknown_error)
                mHandler?.sendMessage(message)
            }

            override fun onResponse(responseStr: String?) {
                LogUtils.d(TAG, "confirm:" + responseStr)
                val result = JsonParser.jsonToList<Result<List<String>>>(
                    responseStr,
                    object : TypeToken<Result<List<String>>>() {}.type
                ) as Result<List<String>>?
                if (result?.errorCode == 0) {
                    mHandler?.sendEmptyMessage(4)
                } else if (result?.errorCode == 1) {
                    val message = mHandler?.obtainMessage()
                    message?.what = 5
                    message?.obj = result.errorMessage
                    mHandler?.sendMessage(message)
                } else {
                    val message = mHandler?.obtainMessage()
                    message?.what = 5
                    message?.obj = resources.getString(R.string.unknown_error)
                    mHandler?.sendMessage(message)
                }
            }
        })
    }

    fun getConfirmParams(id: String): Map<String, String> {
        val params = HashMap<String, String>()
        var user_id: String = ""
        mApplication?.loginInfo?.id?.let {
            user_id = it
        }
        params.put("user_id", user_id)
        params.put("order_id", id)
        params.put("type", "0")
        return params
    }

    /**
     * The host must call this for the list to reload after status changes and after OK results
     * from child screens.
     */
    fun setRefreshListener(listener: RefreshListener) {
        mListener = listener
    }

    /*******************************工具方法***********************************/

    private fun showToast(content: String) {
        ToastUtils.show(content)
    }

    /**
     * The positive button acts on the order stored in mId; the negative button only dismisses the
     * dialog.
     */
    private fun showCancelDialog() {
        mDialog = AlertDialog.Builder(activity)
            .setMessage("确认取消订单？")
            .setPositiveButton("确认", object : DialogInterface.OnClickListener {
                override fun onClick(dialog: DialogInterface?, which: Int) {
                    mDialog?.dismiss()
                    // mId is read when the button is pressed, so it refers to whichever order was
                    // tapped last.
                    mId?.let {
                        cancelOrder(it)
                    }
                }

            }).setNegativeButton("取消", object : DialogInterface.OnClickListener {
                override fun onClick(dialog: DialogInterface?, which: Int) {
                    mDialog?.dismiss()
                }
            }).create()
        mDialog?.show()
    }

    private fun showConfirmDialog() {
        mDialog = AlertDialog.Builder(activity)
            .setMessage("确认收货？")
            .setPositiveButton("确认", object : DialogInterface.OnClickListener {
                override fun onClick(dialog: DialogInterface?, which: Int) {
                    mDialog?.dismiss()
                    mId?.let {
                        // Same rule as the cancel dialog: it confirms the order held in mId when
                        // the button is pressed.
                        confirmOrder(it)
                    }
                }

            }).setNegativeButton("取消", object : DialogInterface.OnClickListener {
                override fun onClick(dialog: DialogInterface?, which: Int) {
                    mDialog?.dismiss()
                }
            }).create()
        mDialog?.show()
    }

    /**
     * Holds the fragment only weakly, so pending messages do not keep it reachable. Messages that
     * arrive after it has been collected are dropped.
     */
    private class MyHandler constructor(fragment: OrderFragment) : Handler() {
        internal var mFragment: WeakReference<OrderFragment>? = null

        init {
            mFragment = WeakReference(fragment)
        }

        override fun handleMessage(msg: Message) {
            if (mFragment != null && mFragment!!.get() != null) {
                when (msg.what) {
                    1 -> mFragment!!.get()?.loadSuccess()
                    // an empty message carries no error text
                    2 -> mFragment!!.get()?.loadFail(msg.obj as? String ?: "")
                    3 -> mFragment!!.get()?.loadMoreFail()
                    4 -> mFragment!!.get()?.confirmSuccess()
                    5 -> mFragment!!.get()?.unknownError(msg.obj as String)
                }
            }
        }
    }

    /**
     * Implemented by the host. It is called after a status change or an OK result from a child
     * screen, to reload the list.
     */
    interface RefreshListener {
        fun onRefresh()
    }
}
