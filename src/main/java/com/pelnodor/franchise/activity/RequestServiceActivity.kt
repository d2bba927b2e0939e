/*
 * Runs the after-sales request flow for one order item: it loads the item's service info, then
 * lets the user pick return or exchange, fill in a reason, quantity and description, attach up to
 * nine photos, and submit. The screen has two stages, the type-selection panel and the request
 * form, and mIsSelectMode records which one is showing for both back paths. Photos from the camera
 * or the album are uploaded right away, and the server URLs are kept in a list parallel to the
 * local paths that the grid shows. Every network callback reports back by sending a numbered
 * message to MyHandler, which runs the matching UI method on the main thread. Only the returned
 * URLs, joined by commas, go into the final submission.
 */
package com.pelnodor.franchise.activity

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Message
import android.provider.MediaStore
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v4.content.FileProvider
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import android.widget.Toast

import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.google.gson.reflect.TypeToken
import com.pelnodor.franchise.R
import com.pelnodor.franchise.adapter.ReasonAdpater
import com.pelnodor.franchise.adapter.UpLoadPicAdapter
import com.pelnodor.franchise.base.SuperBaseActivity
import com.pelnodor.franchise.bean.RequestServiceInfo
import com.pelnodor.franchise.bean.Result
import com.pelnodor.franchise.utils.CommonUtil
import com.pelnodor.franchise.utils.JsonParser
import com.pelnodor.franchise.utils.LogUtils
import com.pelnodor.franchise.utils.OkHttpUtils
import com.pelnodor.franchise.view.BottomDialog
import com.pelnodor.franchise.view.MyGridLayoutManager
import com.pelnodor.franchise.view.RecyclerViewNoBugLinearLayoutManager
import com.pelnodor.franchise.view.TitleView
import com.yanzhenjie.album.Action
import com.yanzhenjie.album.Album
import com.yanzhenjie.album.AlbumFile

import kotlinx.android.synthetic.main.activity_request_service.*

import java.io.File
import java.lang.ref.WeakReference
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import org.json.JSONObject

/**
 * Screen state lives in fields: mIsSelectMode chooses between view_select and view_request, mType
 * becomes the submitted type, and the picture lists grow only after an upload succeeds.
 */
class RequestServiceActivity : SuperBaseActivity() {
    private val TAG = "RequestServiceActivity"

    /**
     * Used in two places: a tap on the add tile is refused once 9 pictures exist, and the album
     * picker is limited to the remaining slots, for example 9 - 3 = 6 when three are already
     * attached.
     */
    private val MAX_UPLOAD_PIC_COUNT = 9    //最大上传图片数量
    //Camera Permission Request Code
    private val CAMERA_PERMISSION_REQUEST_CODE = 100
    /**
     * Matched in onActivityResult to tell the camera's result apart from other results.
     */
    private val TAKE_PHOTO_REQUEST_CODE = 123

    private var mAdapter: UpLoadPicAdapter? = null //图片适配器
    /**
     * Set in takePhoto before the camera starts, because the camera writes to this file and
     * returns no path; onActivityResult reads it back.
     */
    private var mImagePath: String? = null  //拍照保存图片路径
    /**
     * Server URLs returned by the image upload; these, not local paths, are joined into the images
     * parameter on submit.
     */
    private val mPicUrlPathDatas = ArrayList<String>()
    /**
     * Local paths shown in the grid; the adapter receives this same list instance, so appending to
     * it and calling notifyDataSetChanged updates the grid. Its size is what counts against the
     * maximum.
     */
    private var mPicPathDatas = ArrayList<String>()
    /**
     * The batch being uploaded now; it is cleared before each camera or album result and copied
     * into mPicPathDatas only when the upload succeeds.
     */
    private val mPickFileList = ArrayList<String>()

    private var mOkHttpUtils: OkHttpUtils? = null
    private var mHandler: MyHandler? = null
    /**
     * Starts true to match the panels that onCreate shows; the title back button and onBackPressed
     * both read it.
     */
    private var mIsSelectMode = true    //选择类型模式，退出按钮处理

    private var mInfo: RequestServiceInfo? = null
    /**
     * Set by the type taps, it also picks which reason list the dialog offers.
     */
    private var mType = 1   //1:换货，0:退货
    private var mOrderGoodId: String? = null    //订单商品Id

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_request_service)

        // Read once here; getParams_2 and getRequestParams assert it non-null with !!, so a
        // missing extra throws as soon as loadInfo builds its parameters.
        mOrderGoodId = intent.getStringExtra("order_good_id")
        mOkHttpUtils = OkHttpUtils()
        // Created on the main thread, so handleMessage and every UI method it calls run there no
        // matter which thread the network callbacks use.
        mHandler = MyHandler(this)
        view_select.visibility = View.VISIBLE
        view_request.visibility = View.GONE
        //图片适配器
        mRecyclerView.layoutManager = MyGridLayoutManager(this, 4)
        // The adapter is handed mPicPathDatas itself, not a copy, which is why later code only
        // mutates the list and notifies.
        mAdapter = UpLoadPicAdapter(this, mPicPathDatas)
        mRecyclerView.adapter = mAdapter
        initEvent()
        // Until this response arrives mInfo is null, so tapping either type shows the "not
        // supported" toast, since a null state never equals "1".
        loadInfo()
    }

    private fun loadInfo() {
        // Posts the user id and order item id, then turns each outcome into a handler message: 1
        // on success, or 2 carrying the error text.
        mOkHttpUtils?.OkHttpPost(getParams_2(), "https://mall.shop.example/index.php/Api/FranchiseOrder/get_good_service_info", object : OkHttpUtils.ResponseCallback {
            override fun onFail(errorStr: String?) {
                // Any transport failure shows the generic unknown_error string; errorStr is
                // discarded.
                val msg = mHandler?.obtainMessage()
                msg?.what = 2
                msg?.obj = resources.getString(R.string.unknown_error)
                mHandler?.sendMessage(msg)
            }

            override fun onResponse(responseStr: String?) {
                // The TypeToken carries the full generic type Result<RequestServiceInfo> to the
                // parser so that data comes back typed; a null result falls through to the generic
                // error.
                val result = JsonParser.jsonToList<Result<RequestServiceInfo>>(responseStr, object : TypeToken<Result<RequestServiceInfo>>() {}.type)
                if (result != null) {
                    if (result.errorCode == 0) {
                        mInfo = result.data
                        // When history is true, no message is sent and the screen is replaced by
                        // ServiceMainActivity, so the form is never shown for this item.
                        if (mInfo?.history == true) {   //服务历史，直接跳转到服务历史页面
                            val intent = Intent(this@RequestServiceActivity, ServiceMainActivity::class.java)
                            startActivity(intent)
                            finish()
                        }
                        else {
                            mHandler?.sendEmptyMessage(1)
                        }
                    } else {
                        // The server's errorMessage travels as msg.obj, which the handler casts to
                        // String for the toast.
                        val msg = mHandler?.obtainMessage()
                        msg?.what = 2
                        msg?.obj = result.errorMessage
                        mHandler?.sendMessage(msg)
                    }
                }
                else {
                    val msg = mHandler?.obtainMessage()
                    msg?.what = 2
                    msg?.obj = resources.getString(R.string.unknown_error)
                    mHandler?.sendMessage(msg)
                }
            }
        })
    }

    /**
     * Both parameters are required by the info endpoint; the !! throws if the order item id extra
     * was absent.
     */
    private fun getParams_2(): Map<String, String> {
        val map = HashMap<String, String>()
        map.put("user_id", mApplication.loginInfo.id)
        map.put("order_good_id", mOrderGoodId!!)
        return map
    }

    private fun initEvent() {
        // Mirrors onBackPressed: from the form it returns to type selection and resets the title,
        // and only from selection does it close the screen.
        title_view.setOnBackClickListener(object : TitleView.OnBackClickListener {
            override fun onBackClick() {
                if (mIsSelectMode) {
                    finish()
                }
                else {
                    mIsSelectMode = true
                    view_select.visibility = View.VISIBLE
                    view_request.visibility = View.GONE
                    title_view.setTitleText("选择售后类型")
                }
            }
        })
        view_type0.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Return is offered only when refund_state is exactly "1"; a null mInfo, a null
                // state or any other value falls to the toast. Choosing it sets mType to 0 and
                // switches to the form.
                var isRefund = mInfo?.service_state?.refund_state
                if (isRefund.equals("1")) {
                    mType = 0
                    mIsSelectMode = false
                    view_select.visibility = View.GONE
                    view_request.visibility = View.VISIBLE
                    title_view.setTitleText("退货")
                }
                else {
                    showToast("该商品不支持退货")
                }
            }
        })
        view_type1.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Same rule for exchange using change_state; success sets mType to 1.
                var isRefund = mInfo?.service_state?.change_state
                if (isRefund.equals("1")) {
                    mType = 1
                    mIsSelectMode = false
                    view_select.visibility = View.GONE
                    view_request.visibility = View.VISIBLE
                    title_view.setTitleText("换货")
                }
                else {
                    showToast("该商品不支持换货")
                }
            }
        })
        // Both links open fixed pages in the app's web view; they need no loaded info.
        view_rule.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                CommonUtil.navigateToWebView(this@RequestServiceActivity, "https://mall.shop.example/wap/index/protocol.html?code=service_rule", true)
            }
        })
        view_service.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                CommonUtil.navigateToWebView(this@RequestServiceActivity, "https://mall.shop.example/web/user/service.html", true)
            }
        })
        view_reason.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                showReasonDialog()
            }
        })
        //点击最后一项，添加图片
        mAdapter?.setOnLastClickListener(object : UpLoadPicAdapter.OnLastClickListener {
            // At 9 pictures the tap only shows a toast; below that it offers camera or album.
            override fun onLastClick() {
                if (mPicPathDatas.size >= MAX_UPLOAD_PIC_COUNT) {
                    showToast("最多可以上传" + MAX_UPLOAD_PIC_COUNT + "张图片！")
                    return
                }
                showPictureDailog()
            }
        })
        //删除图片
        mAdapter?.setOnDeleteClickListener(object : UpLoadPicAdapter.OnDeleteClickListener {
            // Removes the server URL at the reported index so it is no longer submitted; this
            // relies on the URL list and the picture list sharing the same order.
            override fun onDeleteClick(i: Int) {
                mPicUrlPathDatas.removeAt(i)
            }
        })
        tv_confirm.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Fields are checked in order (reason, quantity, description) and the first empty
                // one stops with its own toast; photos are optional and the quantity text is not
                // checked as a number.
                var reason = tv_reason.text.toString()
                if (reason.isEmpty()) {
                    showToast("请选择申请原因")
                    return
                }
                var number = etv_number.text.toString()
                if (number.isEmpty()) {
                    showToast("请输入申请数量")
                    return
                }
                var desc = etv_desc.text.toString()
                if (desc.isEmpty()) {
                    showToast("请输入具体原因")
                    return
                }
                //提交申请
                uploadRequest()
            }
        })
    }

    /**
     * The reason choices depend on mType: returns offer 8 reasons, while exchanges offer 6 and
     * leave out the first and the price-change option.
     */
    private fun showReasonDialog() {
        val list: List<String>
        if (mType == 0) {
            list = listOf("买多/买错/不满意", "少/错商品", "发错货", "商品与页面描述不符", "价格变化", "质量问题", "其他", "商品损坏")
        }
        else {
            list = listOf("少/错商品", "发错货", "商品与页面描述不符", "质量问题", "其他", "商品损坏")
        }
        // Reuses a list layout; its confirm button is hidden because tapping an item is itself the
        // choice.
        val dialog = BottomDialog(this, true, true)
        val contentView = layoutInflater.inflate(R.layout.dialog_coupon_list, null)
        val tvTitle = contentView.findViewById<TextView>(R.id.tv_title)
        val closeView = contentView.findViewById<View>(R.id.close_view)
        val recyclerView = contentView.findViewById<RecyclerView>(R.id.order_coupons_recyclerview)
        val tvConfirm = contentView.findViewById<TextView>(R.id.confirm_tv)
        tvTitle.setText("请选择申请原因")
        tvConfirm.visibility = View.GONE
        closeView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                dialog.dismiss()
            }
        })

        recyclerView.layoutManager = RecyclerViewNoBugLinearLayoutManager(this)
        // The adapter gets a mutable copy, while clicks still index the original list, which holds
        // the same items in the same order.
        val adpater = ReasonAdpater(list.toMutableList())
        recyclerView.adapter = adpater
        adpater.setOnItemClickListener(object : BaseQuickAdapter.OnItemClickListener {
            override fun onItemClick(adapter: BaseQuickAdapter<Any, BaseViewHolder>?, view: View?, position: Int) {
                // The chosen text goes into tv_reason, which is both the non-empty check on submit
                // and the reason parameter sent.
                tv_reason.text = list[position]
                dialog.dismiss()
            }
        })
        dialog.setView(contentView)
        dialog.show()
    }

    /**
     * The hardware back key follows the same two-stage rule as the title bar's back button.
     */
    override fun onBackPressed() {
        if (!mIsSelectMode) {
            mIsSelectMode = true
            view_select.visibility = View.VISIBLE
            view_request.visibility = View.GONE
            title_view.setTitleText("选择售后类型")
        }
        else {
            super.onBackPressed()
        }
    }

    //选择相片
    fun showPictureDailog() {
        // Item 0 goes through the permission check to the camera, item 1 opens the album picker,
        // and item 2 does nothing, so the dialog just closes.
        val builder = AlertDialog.Builder(this)
        builder.setItems(arrayOf("拍摄照片", "选择照片", "取消"), object : DialogInterface.OnClickListener {
            override fun onClick(di: DialogInterface?, i: Int) {
                when (i) {
                    0 -> {
                        checkCameraPermission()
                    }
                    1 -> {
                        pickPhoto()
                    }
                    else -> {
                    }
                }
            }
        })
        builder.create().show()
    }

    /*
    * 检测相机权限
    * */
    private fun checkCameraPermission() {
        //Android 6.0动态权限的问题
        if (Build.VERSION.SDK_INT >= 23) {
            //检查该权限是否已经获取
            val cameraPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
            //权限是否已经 授权 GRANTED---授权  DINIED---拒绝
            if (cameraPermission != PackageManager.PERMISSION_GRANTED) {
                //如果没有授予该权限，就去提示用户请求
                ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA), CAMERA_PERMISSION_REQUEST_CODE)
            } else {
                // Already granted, so the camera opens at once; otherwise the result arrives in
                // onRequestPermissionsResult.
                takePhoto()
            }
        } else {
            // Below API 23 the camera permission is granted at install time, so no check is
            // needed.
            takePhoto()
        }
    }

    /**
     * 拍照获取相片
     */
    private fun takePhoto() {
        //检测sd卡是否存在
        val status = Environment.getExternalStorageState()
        // The photo file goes in app-specific external storage, so without mounted storage the
        // camera is not started and only a toast is shown.
        if (status == Environment.MEDIA_MOUNTED) {
            //获取应用的图片存储目录
            val dirPath = getExternalFilesDir(Environment.DIRECTORY_PICTURES).absolutePath
            // The pattern gives a 14-digit timestamp, which becomes the name of the JPEG file.
            val format = SimpleDateFormat("yyyyMMddHHmmss", Locale.CHINA)
            val time = format.format(Date())
            //创建相片的名字
            val fileName = "/$time.jpg"
            //创建文件
            val imageFile = File(dirPath, fileName)
            //获取该相片的保存路径
            mImagePath = imageFile.absolutePath
            //意图对象，调用系统相机拍照
            val intent = Intent("android.media.action.IMAGE_CAPTURE")
            //将该相片的保存路径传递给它
            //判断是否在7.0及其以上的安卓系统
            val imageUri: Uri
            if (Build.VERSION.SDK_INT >= 24) {
                imageUri = FileProvider.getUriForFile(this, "com.pelnodor.franchise", imageFile)
                //给目标文件临时授予读写的权限
                intent.flags = Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION
            } else {
                imageUri = Uri.fromFile(imageFile)
            }
            // With EXTRA_OUTPUT the camera saves the full image to this URI rather than returning
            // it in the result intent.
            intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri)
            startActivityForResult(intent, TAKE_PHOTO_REQUEST_CODE)
        } else {
            Toast.makeText(this, "内存卡不存在!", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * 选择相册
     */
    private fun pickPhoto() {
        //使用开源库
        Album.image(this) // 选择图像。
                .multipleChoice()
                .camera(true)
                .columnCount(2)
                .selectCount(MAX_UPLOAD_PIC_COUNT - mPicPathDatas.size)//可以选择的图片数量=当前最多可选择图片数量-已选择图片数量
                .onResult(object : Action<ArrayList<AlbumFile>> {
                    override fun onAction(requestCode: Int, result: ArrayList<AlbumFile>) {
                        // Replaces the previous batch with the paths just chosen, then uploads
                        // them at once.
                        mPickFileList.clear()
                        for (index in result.indices) {
                            mPickFileList.add(result[index].path)
                        }
                        uploadPic()
                    }
                })
                .onCancel(object : Action<String> {
                    // Cancelling leaves all lists unchanged and only shows a toast.
                    override fun onAction(requestCode: Int, result: String) {
                        showToast("用户取消了选择")
                    }
                })
                .start()
    }

    //上传图片
    private fun uploadPic() {
        // The loading view and the mask stay up until picSuccess or picFail hides them, which
        // blocks further taps meanwhile.
        mLoadingView.visibility = View.VISIBLE
        mMaskView.visibility = View.VISIBLE
        // Each file gets a numbered form key, so three files are sent as pic0, pic1 and pic2.
        val fileMap = HashMap<String, File>()
        for (i in 0 until mPickFileList.size) {
            fileMap["pic$i"] = File(mPickFileList[i])
        }
        mOkHttpUtils?.uploadFile("https://pic.shop.example/index.php/ymd/upload/layui_app_image", fileMap, object : OkHttpUtils.ResponseCallback {
            override fun onFail(errorStr: String?) {
                LogUtils.d(TAG, "uploadPicError:" + errorStr)
                // Failure sends message 3, which hides the loading views and shows the failure
                // toast; the batch is not added.
                mHandler?.sendEmptyMessage(3)
            }

            override fun onResponse(responseStr: String?) {
                LogUtils.d(TAG, "uploadPic:" + responseStr)
                val result = JsonParser.jsonToList<Result<List<String>>>(responseStr, object : TypeToken<Result<List<String>>>() {}.type)
                // Success needs errorCode 0 and non-null data; only then are the local paths and
                // returned URLs appended, in that order, before message 4 refreshes the grid.
                if (result != null && result.errorCode == 0 && result.data != null) {
                    mPicPathDatas.addAll(mPickFileList)
                    mPicUrlPathDatas.addAll(result.data!!)
                    mHandler?.sendEmptyMessage(4)
                } else {
                    mHandler?.sendEmptyMessage(3)
                }
            }
        })
    }

    /**
     * Runs on message 4; notifyDataSetChanged is enough because the adapter reads mPicPathDatas
     * directly.
     */
    private fun picSuccess() {//刷新UI
        mLoadingView.visibility = View.GONE
        mMaskView.visibility = View.GONE
        mAdapter?.notifyDataSetChanged()
    }

    /**
     * Runs on message 3; the grid is left as it was, since the failed batch never entered the
     * lists.
     */
    private fun picFail() {
        //刷新UI
        mLoadingView.visibility = View.GONE
        mMaskView.visibility = View.GONE
        showToast("文件上传失败")
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // An empty results array means the request was interrupted, so nothing is done for the
        // camera code.
        if (requestCode == CAMERA_PERMISSION_REQUEST_CODE && grantResults.isEmpty()) return
        // A grant continues straight to the camera, so the user does not need to tap again.
        if (requestCode == CAMERA_PERMISSION_REQUEST_CODE && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            takePhoto()
        } else {
            //是否应该提示用户，要为什么该用户添加这个权限
            val shouldShowRequestPermissionRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)
            if (!shouldShowRequestPermissionRationale) {
                //如果用户选择“禁止”同时还选择了“再也不提醒”的时候
                //该方法就会返回false, 只有用户主动到设置界面打开相应的权限，该方法方可返回true
                showRationale("获取相机权限", "我们需要获取相机权限，完成拍照功能；否则，你将无法拍照")
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == TAKE_PHOTO_REQUEST_CODE) {
            // Only RESULT_OK starts an upload; a cancelled capture leaves the lists unchanged.
            if (resultCode == Activity.RESULT_OK) {
                mPickFileList.clear()
                // The camera result is uploaded as a one-item batch from mImagePath; a null path
                // becomes an empty string.
                mPickFileList.add(mImagePath?:"")
                uploadPic()
            }
        }
    }

    /**
     * Unlike loadInfo, this response is read as raw JSON: error_code 0 sends message 5, while any
     * other code sends the server's error_message as message 2.
     */
    private fun uploadRequest() {
        mOkHttpUtils?.OkHttpPost(getRequestParams(), "https://mall.shop.example/index.php/Api/FranchiseOrder/set_service_apply", object : OkHttpUtils.ResponseCallback {
            override fun onFail(errorStr: String?) {
                val msg = mHandler?.obtainMessage()
                msg?.what = 2
                msg?.obj = resources.getString(R.string.unknown_error)
                mHandler?.sendMessage(msg)
            }

            override fun onResponse(responseStr: String?) {
                // A body that is not valid JSON is routed through onFail, which ends as the
                // generic unknown_error toast.
                val jsonObject = try {
                    JSONObject(responseStr)
                } catch (e: Exception) {
                    onFail(e.message)
                    return
                }
                // Both keys are read directly from the top-level object.
                val code = jsonObject.getInt("error_code")
                val message = jsonObject.getString("error_message")
                if (code == 0) {
                    mHandler?.sendEmptyMessage(5)
                } else {
                    val msg = mHandler?.obtainMessage()
                    msg?.what = 2
                    msg?.obj = message
                    mHandler?.sendMessage(msg)
                }
            }
        })
    }

    /**
     * Gathers the form exactly as shown on screen, and mType becomes "0" for return or "1" for
     * exchange.
     */
    private fun getRequestParams(): Map<String, String> {
        val map = HashMap<String, String>()
        map.put("user_id", mApplication.loginInfo.id)
        map.put("order_good_id", mOrderGoodId!!)
        map.put("type", mType.toString())
        map.put("reason", tv_reason.text.toString())
        map.put("introduce", etv_desc.text.toString())
        map.put("number", etv_number.text.toString())
        // Joins the URLs with commas and no trailing comma, for example [a, b, c] gives "a,b,c";
        // with no pictures the value is an empty string.
        var pics = ""
        for ((i, p) in mPicUrlPathDatas.withIndex()) {
            if (i < mPicUrlPathDatas.size - 1) {
                pics += "$p,"
            } else {
                pics += p
            }
        }
        map.put("images", pics)
        return map
    }

    /**
     * Runs on message 1; a type that is not allowed stays visible but gets a mask drawn over it,
     * and the messages from service_state are shown under each option.
     */
    private fun loadInfoSuccess() {
        if (mInfo != null) {
            Glide.with(this).load(mInfo?.goods?.cover).into(img_good)
            tv_good_name.text = mInfo?.goods?.good_name
            // Fills in the purchased quantity and spec; missing values appear as "null" through
            // string templates.
            tv_spec.text = "数量: ${mInfo?.goods?.good_number} 规格: ${mInfo?.goods?.good_spec_name}"

            var refund = mInfo?.service_state?.refund_state
            if (refund.equals("1")) {
                view_refund_mask.visibility = View.GONE
            }
            else {
                view_refund_mask.visibility = View.VISIBLE
            }
            var change = mInfo?.service_state?.change_state
            if (change.equals("1")) {
                view_change_mask.visibility = View.GONE
            }
            else {
                view_change_mask.visibility = View.VISIBLE
            }
            tv_refund_dead_date.text = mInfo?.service_state?.refund_msg
            tv_change_dead_date.text = mInfo?.service_state?.change_msg
        }
    }

    /**
     * Runs on message 5 and, like the history case in loadInfo, moves to ServiceMainActivity and
     * closes this screen.
     */
    private fun requestSuccess() {
        showToast("提交成功")
        var intent = Intent(this, ServiceMainActivity::class.java)
        startActivity(intent)
        finish()
    }

    /**
     * Holds the activity only through a WeakReference, so a queued message does not keep a closed
     * screen alive; messages that arrive after it is collected are dropped.
     */
    private class MyHandler(activity: RequestServiceActivity) : Handler() {
        internal var mActivity: WeakReference<RequestServiceActivity>? = null

        init {
            this.mActivity = WeakReference(activity)
        }

        /**
         * Codes: 1 info loaded, 2 error text in obj, 3 upload failed, 4 upload succeeded, 5
         * request submitted; any other code is ignored.
         */
        override fun handleMessage(msg: Message) {
            if (mActivity?.get() == null) {
                return
            }
            when (msg.what) {
                1 -> {
                    mActivity?.get()?.loadInfoSuccess()
                }
                2 -> {
                    // Every sender of code 2 in this class puts the text in obj before sending, so
                    // the cast to String holds for those calls.
                    mActivity?.get()?.showErrorMsg(msg.obj as String)
                }
                3 -> {
                    mActivity?.get()?.picFail()
                }
                4 -> {
                    mActivity?.get()?.picSuccess()
                }
                5 -> {
                    mActivity?.get()?.requestSuccess()
                }
                else -> {
                }
            }
        }
    }

    /**
     * Called only from MyHandler, so the toast is shown on the main thread.
     */
    private fun showErrorMsg(errorMsg: String) {
        showToast(errorMsg)
    }
}
