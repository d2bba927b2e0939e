/*
 * Shows the logged-in user's messages as a paged list and marks a message read on the server when
 * the user opens it. Requests go through OkHttpUtils. Their callbacks update mDatas and the
 * adapter's loadingState, then post numbered messages to MyHandler, which calls back into the
 * activity to redraw. loadData resets to page 1 and replaces the list, while scrolling to the end
 * bumps mCurrentPage and loadMoreData appends. A read confirmation is matched back to a row by id,
 * and if any row changed, onDestroy posts RefreshMessage on EventBus.
 */
package com.pelnodor.franchise.activity

import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.support.v7.widget.LinearLayoutManager
import android.text.TextUtils
import android.view.View
import com.google.gson.reflect.TypeToken
import com.pelnodor.franchise.EndLessOnScrollListener
import com.pelnodor.franchise.R
import com.pelnodor.franchise.adapter.MessageAdapter
import com.pelnodor.franchise.base.LoadingMoreAdapter
import com.pelnodor.franchise.base.SuperBaseActivity
import com.pelnodor.franchise.bean.MessageItem
import com.pelnodor.franchise.bean.Result
import com.pelnodor.franchise.bean.eventMessage.RefreshMessage
import com.pelnodor.franchise.utils.CommonUtil
import com.pelnodor.franchise.utils.JsonParser
import com.pelnodor.franchise.utils.LogUtils
import com.pelnodor.franchise.utils.OkHttpUtils
import com.pelnodor.franchise.view.RecyclerViewNoBugLinearLayoutManager
import kotlinx.android.synthetic.main.activity_message.*
import org.greenrobot.eventbus.EventBus
import java.lang.ref.WeakReference

class MessageActivity : SuperBaseActivity() {

    private val TAG = "MessageActivity"

    /**
     * Sent as the page size. A reply shorter than this means there is no further page. For
     * example, 7 items is less than 10, so mHasMoreData becomes false.
     */
    private val PAGE_COUNT = 10
    private var mDatas = ArrayList<MessageItem>()
    private var mOkHttpUtils :OkHttpUtils?=null
    private var mLayoutManager : LinearLayoutManager?=null
    private var mAdapter: MessageAdapter?=null
    private var mScrollListener :EndLessOnScrollListener?=null
    /**
     * Gates onLoadMore. It is cleared on any failure or short page and set again only by a full
     * page.
     */
    private var mHasMoreData = true
    /**
     * One-based page number read by getParams_2. loadData resets it and onLoadMore increments it
     * before each append.
     */
    private var mCurrentPage = 1
    private var mHandler: MyHandler? = null
    /**
     * Position of the row setReadOver marks read. Message 4 sets it to the current index of the
     * message whose id the server confirmed, just before setReadOver runs.
     */
    private var mReadIndex = 0
    /**
     * Set only by setReadOver. onDestroy reads it to decide whether to post RefreshMessage.
     */
    private var mIsNoreadChange =false;

    /**
     * Holds the activity weakly so queued messages do not keep a finished activity alive.
     * Constructed in onCreate, it is bound to that thread's looper.
     */
    private class MyHandler constructor(activity: MessageActivity) : Handler() {
        internal var mActivity: WeakReference<MessageActivity>? = null

        init {
            mActivity = WeakReference(activity)
        }

        /**
         * Codes used here: 1 means the list changed, 2 means the first page failed with a String
         * in obj, 3 means an append failed, and 4 means the server confirmed a read with the
         * message id in obj.
         */
        override fun handleMessage(msg: Message) {
            if (mActivity == null || mActivity?.get() == null) {
                return
            }
            when (msg.what) {
                1 -> {
                    if (mActivity != null) {
                        val activity = mActivity?.get()
                        activity?.loadSuccess()
                    }
                }
                2 -> {
                    if (mActivity != null) {
                        val activity = mActivity?.get()
                        activity?.loadFail(msg.obj as String)
                    }
                }
                3 -> {
                    if (mActivity != null) {
                        val activity = mActivity?.get()
                        activity?.loadMoreFail()
                    }
                }
                4->{
                    if (mActivity != null) {
                        val activity = mActivity?.get()
                        // Finds the row by id rather than by clicked position, because a reload
                        // between the click and the reply can shift rows. An id no longer in the
                        // list gives -1, and nothing is marked.
                        val index = activity?.mDatas?.indexOfFirst { it.id == msg.obj } ?: -1
                        if (index >= 0) {
                            activity?.mReadIndex = index
                            activity?.setReadOver()
                        }
                    }
                }
            }
        }
    }

    /**
     * Marks the row at mReadIndex, the position of the confirmed message, as read and records the
     * change so onDestroy notifies other screens.
     */
    private fun setReadOver(){
        mDatas[mReadIndex].read="1"
        mAdapter?.notifyDataSetChanged()
        mIsNoreadChange=true
    }

    /**
     * Shared by first load and appends. An empty mDatas shows the no-result view instead of hiding
     * it.
     */
    private fun loadSuccess(){
        mLoadingView.stopAnim()
        mLoadingView.visibility=View.GONE
        mAdapter?.notifyDataSetChanged()
        if (mDatas.size>0){
            mNoResultView.visibility=View.GONE
        }else{
            mNoResultView.visibility=View.VISIBLE
        }
    }
    private fun loadFail(errorStr: String){
        mLoadingView.stopAnim()
        mLoadingView.visibility=View.GONE
        // Only an UnknownHostException text selects the no-network message. Every other string,
        // including the unknown_error text from a bad reply, gets the timeout message.
        if (errorStr.startsWith("java.net.UnknownHostException")) {
            mErrorView.setErrorText(resources.getString(R.string.load_error_unknown_host))
            mErrorView.setErrorImg(R.drawable.icon_nonet)
        } else {
            mErrorView.setErrorText(resources.getString(R.string.load_error_timeout))
            mErrorView.setErrorImg(R.drawable.icon_outime)
        }
        mErrorView.visibility=View.VISIBLE
        mNoResultView.visibility = View.GONE
        mAdapter?.notifyDataSetChanged()
    }

    /**
     * The footer state was already set to 3 by the failing callback, so a redraw is all that is
     * needed.
     */
    fun loadMoreFail(){
        mAdapter?.notifyDataSetChanged()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_message)
        calculateViewHeight(mStatusView)

        mOkHttpUtils=OkHttpUtils()

        // Must exist before loadData, because every callback reports through it.
        mHandler = MyHandler(this)
        initView()
        initEvent()
        loadData()
    }

    override fun onDestroy() {
        super.onDestroy()
        // RefreshMessage is posted only if at least one row was marked read during this screen's
        // life.
        if (mIsNoreadChange)
            EventBus.getDefault().post(RefreshMessage())
    }

    private fun initView(){
        mLayoutManager = RecyclerViewNoBugLinearLayoutManager(this)
        mRecyclerView.layoutManager=mLayoutManager
        mAdapter= MessageAdapter(mDatas,this)
        mRecyclerView.adapter=mAdapter
    }

    private fun initEvent(){
        // setLoadding(true) marks a request in flight, and both loadMoreData callbacks clear it.
        // Nothing is requested once mHasMoreData is false.
        mScrollListener = object : EndLessOnScrollListener(mLayoutManager,mAdapter){
            override fun onLoadMore(){
                if (mHasMoreData) {
                    mScrollListener?.setLoadding(true)
                    mCurrentPage++
                    loadMoreData()
                }
            }
        }
        mRecyclerView.addOnScrollListener(mScrollListener)

        mAdapter?.setOnItemClickListener(object : LoadingMoreAdapter.OnItemClickListener{
            override fun onItemClick(position: Int) {
                // Message 4 overwrites this with the position found by id before setReadOver uses
                // it.
                mReadIndex=position
                // An empty read field counts as unread, and only then is the server told. The page
                // opens either way.
                if (TextUtils.isEmpty(mDatas[position].read)){
                    setMessageRead(mDatas[position].id)
                }
                CommonUtil.navigateToFullWebView(this@MessageActivity,mDatas[position].url,true)
            }
        })
    }

    private fun loadData(){
        mLoadingView.visibility=View.VISIBLE
        mLoadingView.startAnim()
        // Reset before getParams_2 runs, so a reload always asks for page 1.
        mCurrentPage = 1
        mOkHttpUtils?.OkHttpPost(getParams_2(),"https://shop.example/index.php/Api/FranchiseUser/get_message_list",object : OkHttpUtils.ResponseCallback{
            override fun onFail(errorStr: String?) {
                LogUtils.d(TAG,errorStr)
                mHasMoreData = false
                // Set before the handler message so the redraw shows the footer in this state.
                mAdapter?.loadingState=0
                val msg = mHandler?.obtainMessage()
                msg?.what = 2
                msg?.obj = errorStr
                mHandler?.sendMessage(msg)
            }

            override fun onResponse(responseStr: String?) {
                LogUtils.d(TAG,responseStr)
                val list : Result<List<MessageItem>>?= JsonParser.jsonToList<Result<List<MessageItem>>>(responseStr,object : TypeToken<Result<List<MessageItem>>>(){}.type)
                // The list is replaced only when errorCode is 0 and data is present. Anything
                // else, including unparsable JSON, is reported through loadFail with the
                // unknown_error text.
                if (list!=null&&list?.errorCode==0&&list?.data!=null){
                    mDatas.clear()
                    mDatas.addAll(list?.data!!)
                    // A short first page sets state 0. A full page sets state 1 and leaves loading
                    // more enabled.
                    if (list?.data!!.size<PAGE_COUNT){
                        mHasMoreData = false
                        mAdapter?.loadingState=0
                    }else{
                        mHasMoreData = true
                        mAdapter?.loadingState=1
                    }
                    mHandler?.sendEmptyMessage(1)
                }else{
                    mHasMoreData = false
                    mAdapter?.loadingState=0
                    val msg = mHandler?.obtainMessage()
                    msg?.what = 2
                    msg?.obj = resources.getString(R.string.unknown_error)
                    mHandler?.sendMessage(msg)
                }
            }
        })
    }

    private fun loadMoreData(){
        mOkHttpUtils?.OkHttpPost(getParams_2(),"https://shop.example/index.php/Api/FranchiseUser/get_message_list",object : OkHttpUtils.ResponseCallback{
            override fun onFail(errorStr: String?) {
                LogUtils.d(TAG,errorStr)
                // Cleared here too so the listener is not left marked as loading after a failure.
                mScrollListener?.setLoadding(false)
                mHasMoreData = false
                mAdapter?.loadingState=3
                mHandler?.sendEmptyMessage(3)
            }

            override fun onResponse(responseStr: String?) {
                LogUtils.d(TAG,responseStr)
                mScrollListener?.setLoadding(false)
                val list : Result<List<MessageItem>>?= JsonParser.jsonToList<Result<List<MessageItem>>>(responseStr,object : TypeToken<Result<List<MessageItem>>>(){}.type)
                if (list!=null&&list?.errorCode==0&&list?.data!=null){
                    // Appended after the existing rows. Unlike loadData, nothing is cleared.
                    mDatas.addAll(list?.data!!)
                    if (list?.data!!.size<PAGE_COUNT){
                        mHasMoreData = false
                        mAdapter?.loadingState=2
                    }else{
                        mHasMoreData = true
                        mAdapter?.loadingState=1
                    }
                }else{
                    // A bad reply stops further paging and uses footer state 2, the same state as
                    // a short page.
                    mHasMoreData = false
                    mAdapter?.loadingState=2
                }
                // Sent on both branches so the new footer state is always drawn.
                mHandler?.sendEmptyMessage(1)
            }
        })
    }

    /**
     * Builds the list request from the login id and the current page. Callers set mCurrentPage
     * first.
     */
    private fun getParams_2(): Map<String,String> {
        val map = HashMap<String,String>()
        map.put("uid",mApplication.getLoginInfo().id);
        map.put("page",(""+mCurrentPage))
        map.put("limit",""+PAGE_COUNT)
        return map
    }

    /**
     * Failures are only logged, so the row stays unread and no message 4 is sent.
     */
    private fun setMessageRead(id:String){
        mOkHttpUtils?.OkHttpPost(getReadParams(id),"https://shop.example/index.php/Api/FranchiseUser/set_message_read",object : OkHttpUtils.ResponseCallback{
            override fun onFail(errorStr: String?) {
                LogUtils.d(TAG,"read:"+errorStr)
            }

            override fun onResponse(responseStr: String?) {
                LogUtils.d(TAG,"read:"+responseStr)

                val list : Result<String>?= JsonParser.jsonToList<Result<String>>(responseStr,object : TypeToken<Result<String>>(){}.type)
                // Only errorCode matters. The reply's data is ignored, and the handler gets the id
                // that was sent.
                if (list!=null&&list?.errorCode==0){
                    val msg = mHandler?.obtainMessage()
                    msg?.what = 4
                    msg?.obj = id
                    mHandler?.sendMessage(msg)
                }
            }
        })

    }

    /**
     * Identifies the message for set_message_read along with the logged-in user's id.
     */
    private fun getReadParams(id:String): Map<String,String> {
        val map = HashMap<String,String>()
        map.put("uid",mApplication.getLoginInfo().id);
        map.put("id",(""+id))

        return map
    }
}
