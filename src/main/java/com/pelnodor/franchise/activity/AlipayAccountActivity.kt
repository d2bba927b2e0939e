/*
 * Shows the signed-in user's saved payout accounts, Alipay or bank card, and lets the user pick,
 * add, edit, delete or set a default one. Each server call is a POST sent through OkHttpUtils. Its
 * callbacks never touch views: they post a numbered message to MyHandler, which calls the matching
 * UI method on the activity. After every change that succeeds, loadData fetches the list again.
 * The list is refilled in place, inside the same ArrayList the adapter already holds, so
 * notifyDataSetChanged shows the new rows.
 */
package com.pelnodor.franchise.activity

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.view.View
import android.view.WindowManager
import android.widget.LinearLayout
import com.google.gson.reflect.TypeToken
import com.pelnodor.franchise.R
import com.pelnodor.franchise.activityresult.ResultCallback
import com.pelnodor.franchise.adapter.AlipayAccountAdapter
import com.pelnodor.franchise.base.LoadingMoreAdapter
import com.pelnodor.franchise.base.SuperBaseActivity
import com.pelnodor.franchise.bean.AlipayAccount
import com.pelnodor.franchise.bean.Result
import com.pelnodor.franchise.extend.startActivityForResult
import com.pelnodor.franchise.utils.JsonParser
import com.pelnodor.franchise.utils.LogUtils
import com.pelnodor.franchise.utils.OkHttpUtils
import com.pelnodor.franchise.utils.StatusBarUtils
import com.pelnodor.franchise.view.RecyclerViewNoBugLinearLayoutManager
import com.pelnodor.franchise.view.TitleView2
import kotlinx.android.synthetic.main.activity_alipay_account.*
import java.lang.ref.WeakReference

class AlipayAccountActivity : SuperBaseActivity() {

    private val TAG = "AlipayAccountActivity"

    private var mDialog: AlertDialog? = null

    private var mOkHttpUtils: OkHttpUtils? = null

    private var mHandler: MyHandler? = null

    /**
     * The adapter gets this exact list in initView. loadData clears and refills it and never
     * reassigns it, so the adapter never ends up showing a stale copy.
     */
    private var mDatas = arrayListOf<AlipayAccount>()

    private var mAdapter: AlipayAccountAdapter? = null

    /**
     * Handler() with no argument binds to the looper of the thread that creates it. It is built in
     * onCreate, so handleMessage runs on the main thread even if the network callbacks do not.
     * Codes: 1 list loaded, 2 list load failed (obj holds the text), 3 deleted, 4 delete or
     * set-default failed, 5 default set.
     */
    private class MyHandler (activity:AlipayAccountActivity):Handler(){

        /**
         * A weak reference lets a finished activity be collected while requests are still in
         * flight.
         */
        internal var mActivity:WeakReference<AlipayAccountActivity>? = null

        init{
            this.mActivity = WeakReference(activity)
        }

        override fun handleMessage(msg: Message) {
            // Drops the message if the activity has already been collected, so late responses do
            // nothing.
            if(mActivity==null||mActivity!!.get()==null){
                return
            }
            when(msg.what){
                1->{
                    mActivity?.get()?.loadSuccess()
                }
                2->{
                    mActivity?.get()?.loadFail(msg.obj as String)
                }
                3->{
                    mActivity?.get()?.deleteSuccess()
                }
                4->{
                    mActivity?.get()?.unknownError()
                }
                5->{
                    mActivity?.get()?.setDefaultSuccess()
                }
            }
        }
    }

    private fun setDefaultSuccess(){
        showToast("设置成功")
        // Reloads so the list shows the new default from the server.
        loadData()
    }

    private fun deleteSuccess(){
        showToast("删除成功")
        // Tells the caller that the accounts changed. No extras are attached.
        setResult(Activity.RESULT_OK)
        loadData()
    }

    private fun loadSuccess(){
        mLoadingView.stopAnim()
        mLoadingView.visibility = View.GONE
        mErrorView.visibility = View.GONE
        mAdapter?.notifyDataSetChanged()
        // A successful load with zero accounts shows the no-result view in place of an empty list.
        if (mDatas!!.size > 0) {
            mNoResultView.visibility = View.GONE
        } else {
            mNoResultView.visibility = View.VISIBLE
        }
    }

    private fun loadFail(errorStr:String){
        mLoadingView.stopAnim()
        mLoadingView.visibility = View.GONE
        // Only a failure text that starts with the UnknownHostException class name gets the
        // no-network text and image. Anything else gets the timeout variant, including the generic
        // unknown-error string that loadData sends for bad responses.
        if(errorStr.startsWith("java.net.UnknownHostException")){
            mErrorView.setErrorText(resources.getString(R.string.load_error_unknown_host))
            mErrorView.setErrorImg(R.drawable.icon_nonet)
        }else{
            mErrorView.setErrorText(resources.getString(R.string.load_error_timeout))
            mErrorView.setErrorImg(R.drawable.icon_outime)
        }
        mErrorView.visibility = View.VISIBLE
        mNoResultView.visibility = View.GONE
        mAdapter?.notifyDataSetChanged()
    }

    private fun unknownError(){
        showToast(resources.getString(R.string.unknown_error))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_alipay_account)

        // The HTTP helper and the handler must exist before loadData runs at the end of onCreate.
        // Every request callback posts through mHandler.
        mOkHttpUtils = OkHttpUtils()
        mHandler = MyHandler(this)

        // initView must run before initEvent, because initEvent attaches listeners to mAdapter,
        // which stays null until initView creates it.
        initView()

        initEvent()

        loadData()
    }

    private fun initView(){
        val statusBarHeight = StatusBarUtils.getStatusBarHeight(this)
        (mStatusView.layoutParams as LinearLayout.LayoutParams).height = statusBarHeight

        mRecyclerView.layoutManager = RecyclerViewNoBugLinearLayoutManager(this)
        mAdapter = AlipayAccountAdapter(mDatas,this)
        mRecyclerView.adapter = mAdapter
    }

    private fun initEvent(){
        mTitleView.setOnRightClickListener(object :TitleView2.OnRightClickListener{
            override fun onRightClick() {
               showAddDialog()
            }
        })

        mAdapter?.setOnItemClickListener(object : LoadingMoreAdapter.OnItemClickListener{
            override fun onItemClick(position: Int) {
                // A tap on a row makes this screen work as a picker. It returns the chosen account
                // under "account" with RESULT_OK and closes.
                var intent = Intent().apply {
                    putExtra("account",mDatas!![position])
                }
                setResult(Activity.RESULT_OK, intent)
                finish()
            }
        })

        mAdapter?.setListener(object : AlipayAccountAdapter.AlipayListener {
            override fun onEditClick(pos: Int) {
                val account = mDatas[pos]
                // A type of "0" opens the Alipay editor. Any other value, including null, opens
                // the bank card editor.
                val intent = Intent(this@AlipayAccountActivity, if ("0" == account.type) EditAlipayAccountActivity::class.java else EditCardActivity::class.java)
                intent.putExtra("id", account.id).putExtra("name", account.alipay_name).putExtra("account", account.alipay_account)
                        .putExtra("account_name", account.account_name).putExtra("mobile", account.mobile)
                startActivityForResult(intent, object : ResultCallback {
                    override fun onResult(data: Intent?) {
                        // Reloads from the callback whatever the editor returns, so the rows match
                        // the server.
                        loadData()
                    }
                })
            }

            override fun onDefaultClick(pos: Int) {
                // Assumes every loaded account has a non-null id. A null id would throw here.
                setDefault(mDatas[pos].id!!)
            }

            override fun onDeleteClick(pos: Int) {
                showDeleteDialog(mDatas[pos].id!!)
            }
        })

        mAdapter?.setOnLongClickListener(object :LoadingMoreAdapter.OnItemLongClickListener{
            override fun onItemLongClick(position: Int) {
                // A long press is another route to the same delete confirmation as the row's
                // delete button.
                var id = mDatas!![position].id
                showDeleteDialog(id!!)
            }
        })

    }

    //展示添加账户弹窗
    private fun showAddDialog(){
        var dialogBuilder = AlertDialog.Builder(this)
        var view:View = layoutInflater.inflate(R.layout.dialog_add_pay_account,null)
        var aliAccount = view.findViewById<View>(R.id.ali_account)
        var bandAccount = view.findViewById<View>(R.id.band_account)
        dialogBuilder.setView(view)
        var dialog = dialogBuilder.create()

        // Each choice closes the chooser before opening the add screen, so the dialog does not
        // stay on top when the user returns.
        aliAccount!!.setOnClickListener {
            dialog.dismiss()
            addAlipay()
        }

        bandAccount!!.setOnClickListener {
            dialog.dismiss()
            addBandAccount()
        }
        dialog!!.show()
    }

    //添加支付宝
    private fun addAlipay(){
        startActivityForResult(Intent(this, AddAccountActivity::class.java), object : ResultCallback {
            override fun onResult(intent: Intent?) {
                // The size is read before the reload, so it reports whether the list was empty
                // before the add. Adding the first account sets RESULT_OK so the caller learns
                // that an account now exists.
                if(mDatas.size==0){
                    setResult(Activity.RESULT_OK)
                }
                loadData()
            }
        })
    }

    //添加银行卡
    private fun addBandAccount(){
        startActivityForResult(Intent(this, AddCardActivity::class.java), object : ResultCallback {
            override fun onResult(intent: Intent?) {
                // Same first-account rule as in addAlipay, for bank cards.
                if(mDatas.size==0){
                    setResult(Activity.RESULT_OK)
                }
                loadData()
            }
        })
    }

    //设置背景透明度
    private fun setBackgroundAlpha(bgAlpha:Float){
        var lp:WindowManager.LayoutParams = window.attributes
        lp.alpha = bgAlpha
        window.attributes = lp
    }

    private fun showDeleteDialog(id:String){
        // The dialog is kept in mDialog so both button handlers can dismiss it.
        mDialog = AlertDialog.Builder(this).setTitle("确认删除？")
                .setPositiveButton("删除", DialogInterface.OnClickListener{ dialog,which->
                    mDialog?.dismiss()
                    // The id is captured when the dialog is built, so the delete targets the row
                    // that was pressed even if the list reloads in between.
                    deleteAccount(id!!)
                })
                .setNegativeButton("取消", DialogInterface.OnClickListener{ dialog,which->
                    mDialog?.dismiss()
                }).create()
        mDialog?.show()
    }

    private fun loadData(){
        // The spinner starts here and is stopped only by loadSuccess or loadFail, so each path in
        // the callback must post code 1 or 2.
        mLoadingView.visibility = View.VISIBLE
        mLoadingView.startAnim()
        mOkHttpUtils?.OkHttpPost(getParams_2(),"https://shop.example/index.php/Api/FranchiseWithdraw/get_alipay_account_list",object : OkHttpUtils.ResponseCallback{
            override fun onFail(errorStr: String?) {
                LogUtils.d(TAG,"loaddata:"+errorStr)
                var msg = mHandler?.obtainMessage()
                msg?.what = 2
                msg?.obj = errorStr
                mHandler?.sendMessage(msg)
            }

            override fun onResponse(responseStr: String?) {
                LogUtils.d(TAG,"loaddata:"+responseStr)
                // JsonParser returns null when the body cannot be parsed into
                // Result<List<AlipayAccount>>. That case falls to the final else branch.
                var result = JsonParser.jsonToList<Result<List<AlipayAccount>>>(responseStr,object : TypeToken<Result<List<AlipayAccount>>>(){}.type)
                if(result!=null){
                    // Success needs both errorCode 0 and a non-null data list. A non-null empty
                    // list still counts as success and clears mDatas, which leads to the no-result
                    // view.
                    if (result.errorCode == 0&&result.data!=null) {
                        mDatas!!.clear()
                        mDatas!!.addAll(result.data!!)
                        mHandler?.sendEmptyMessage(1)
                    }else{
                        // A server error code ends as code 2 with the generic string. loadFail
                        // does not match it as unknown host, so it shows the timeout text and
                        // image.
                        var msg = mHandler?.obtainMessage()
                        msg?.what = 2
                        msg?.obj = resources.getString(R.string.unknown_error)
                        mHandler?.sendMessage(msg)
                    }
                }else{
                    var msg = mHandler?.obtainMessage()
                    msg?.what = 2
                    msg?.obj = resources.getString(R.string.unknown_error)
                    mHandler?.sendMessage(msg)
                }

            }
        })
    }

    /**
     * The list request only needs the logged-in user's id.
     */
    private fun getParams_2():Map<String,String>{
        val params = HashMap<String, String>()
        params["user_id"] = mApplication.loginInfo.id
        return params
    }

    private fun deleteAccount(id:String){
        mOkHttpUtils?.OkHttpPost(getDeleteParams(id),"https://shop.example/index.php/Api/FranchiseWithdraw/delete_alipay_account",object : OkHttpUtils.ResponseCallback{
            override fun onFail(errorStr: String?) {
                LogUtils.d(TAG,"delete:"+errorStr)
                var msg = mHandler?.obtainMessage()
                // A failed delete sends code 4, and the handler shows the generic unknown-error
                // toast whatever obj holds.
                msg?.what = 4
                msg?.obj = resources.getString(R.string.unknown_error)
                mHandler?.sendMessage(msg)
            }

            override fun onResponse(responseStr: String?) {
                LogUtils.d(TAG,"delete:"+responseStr)
                var result = JsonParser.jsonToList<Result<String>>(responseStr,object : TypeToken<Result<String>>(){}.type)
                if(result!=null){
                    if (result.errorCode == 0) {
                        // Code 3 shows a toast, sets RESULT_OK and reloads the list.
                        mHandler?.sendEmptyMessage(3)
                    }else{
                        var msg = mHandler?.obtainMessage()
                        msg?.what = 4
                        // The server's errorMessage is attached, but code 4 displays only the
                        // generic string.
                        msg?.obj = result.errorMessage
                        mHandler?.sendMessage(msg)
                    }
                }else{
                    var msg = mHandler?.obtainMessage()
                    msg?.what = 4
                    msg?.obj = resources.getString(R.string.unknown_error)
                    mHandler?.sendMessage(msg)
                }
            }
        })
    }

    /**
     * Scopes the delete to the current user plus the account id.
     */
    private fun getDeleteParams(id:String):Map<String,String>{
        val params = HashMap<String, String>()
        params["user_id"] = mApplication.loginInfo.id
        params["id"] = id
        return params
    }

    private fun setDefault(id:String){
        // Same request and response handling as deleteAccount, but success posts code 5, which
        // reloads without setting a result.
        mOkHttpUtils?.OkHttpPost(getDefaultParams(id),"https://shop.example/index.php/Api/FranchiseWithdraw/set_default_account",object : OkHttpUtils.ResponseCallback{
            override fun onFail(errorStr: String?) {
                LogUtils.d(TAG,"default:"+errorStr)
                var msg = mHandler?.obtainMessage()
                msg?.what = 4
                msg?.obj = resources.getString(R.string.unknown_error)
                mHandler?.sendMessage(msg)
            }

            override fun onResponse(responseStr: String?) {
                LogUtils.d(TAG,"default:"+responseStr)
                var result = JsonParser.jsonToList<Result<String>>(responseStr,object : TypeToken<Result<String>>(){}.type)
                if(result!=null){
                    if (result.errorCode == 0) {
                        mHandler?.sendEmptyMessage(5)
                    }else{
                        var msg = mHandler?.obtainMessage()
                        msg?.what = 4
                        msg?.obj = result.errorMessage
                        mHandler?.sendMessage(msg)
                    }
                }else{
                    var msg = mHandler?.obtainMessage()
                    msg?.what = 4
                    msg?.obj = resources.getString(R.string.unknown_error)
                    mHandler?.sendMessage(msg)
                }
            }
        })
    }

    /**
     * Same fields as getDeleteParams: the user id and the target account id.
     */
    private fun getDefaultParams(id:String):Map<String,String>{
        val params = HashMap<String, String>()
        params["user_id"] = mApplication.loginInfo.id
        params["id"] = id
        return params
    }

}
