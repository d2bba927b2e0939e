/*
 * Shows the logged-in user's profile and lets them change the avatar, open the nickname, password
 * and QR-code screens, log out, and bind WeChat or Alipay. A new avatar goes through album or
 * camera, then a square UCrop crop and onActivityResult. From there uploadAvatar sends the file,
 * and refreshAvatar saves the returned URL against the user. Network and SDK callbacks never touch
 * views directly: they send numbered messages to MyHandler, which calls back into the activity on
 * the main thread. The two binding flags block a second request while one is still running, and
 * InfoEditMessage events reload the displayed info.
 */
package com.pelnodor.franchise.activity

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Message
import android.provider.MediaStore
import android.support.v4.content.FileProvider
import android.text.TextUtils
import android.view.View
import android.app.AlertDialog

import com.alipay.sdk.app.AuthTask
import com.bumptech.glide.Glide
import com.google.gson.reflect.TypeToken
import com.pelnodor.franchise.AuthResult
import com.pelnodor.franchise.R
import com.pelnodor.franchise.activityresult.ResultCallback
import com.pelnodor.franchise.base.SuperBaseActivity
import com.pelnodor.franchise.bean.InfoEditMessage
import com.pelnodor.franchise.bean.Result
import com.pelnodor.franchise.extend.PermissionCallBack
import com.pelnodor.franchise.extend.requestPermission
import com.pelnodor.franchise.extend.startActivityForResult
import com.pelnodor.franchise.utils.AppUtils
import com.pelnodor.franchise.utils.CommonUtil
import com.pelnodor.franchise.utils.DensityUtil
import com.pelnodor.franchise.utils.JsonParser
import com.pelnodor.franchise.utils.LogUtils
import com.pelnodor.franchise.utils.OkHttpUtils
import com.umeng.socialize.Config
import com.umeng.socialize.UMAuthListener
import com.umeng.socialize.UMShareAPI
import com.umeng.socialize.bean.SHARE_MEDIA
import com.yalantis.ucrop.UCrop
import com.zhihu.matisse.Matisse
import com.zhihu.matisse.MimeType
import com.zhihu.matisse.engine.impl.GlideEngine
import com.zhihu.matisse.internal.entity.CaptureStrategy

import java.io.File
import java.lang.ref.WeakReference
import java.lang.reflect.Type
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.android.synthetic.main.activity_user_info.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class UserInfoActivity : SuperBaseActivity() {
    private val TAG = "UserInfoActivity"
    /**
     * Request code passed to Matisse.forResult and matched in onActivityResult; the crop stage is
     * told apart by UCrop.REQUEST_CROP instead.
     */
    private val REQUEST_CODE_CHOOSE = 123
    /**
     * Created in onCreate; every background callback reaches the UI only through it, and all sends
     * use safe calls, so a null handler silently drops the message.
     */
    private var mHandler: MyHandler? = null
    /**
     * Set from the upload response before set_avatar is called, then copied into loginInfo.icon by
     * uploadSuccess once the server accepts it.
     */
    private var mAvatarImgUrl:String? = null  //头像图片地址
    private var mOkHttpUtils: OkHttpUtils?= null

    private var mImagePath: String? = null

    /**
     * Filled in WeChat onComplete and read later by bindWeixinSuccess, so it must be set before
     * message 3 arrives.
     */
    private var mUnionid:String? = null

    private var mIsWeixinBind: Boolean = false //是否已绑定微信
    private var mIsAliBind:Boolean = false   //是否已绑定支付宝
    /**
     * Set when WeChat auth starts and cleared on error, on cancel and on both outcomes of the bind
     * request, so a failed attempt can be retried with another tap.
     */
    private var mIsWeixinLogining: Boolean = false   //标记当前是否正在获取微信信息
    /**
     * Set in getAliAuthInfo and cleared on every failure of the three Alipay steps and after the
     * bind response; while true, further taps on the Alipay row are ignored.
     */
    private var mIsAliLogining: Boolean = false   //标记当前是否正在登录支付宝


    /**
     * Runs on the main thread for message 6 with the map returned by authV2. Only resultStatus
     * "9000" together with resultCode "200" continues to bindAlipay with the auth code; any other
     * pair clears the flag so the user can try again.
     */
    private fun aliAuthOver(map: Map<String, String>) {
        val authResult = AuthResult(map, true)
        val resultStatus = authResult.resultStatus

        // 判断resultStatus 为“9000”且result_code
        // 为“200”则代表授权成功
        if (TextUtils.equals(resultStatus, "9000")
                && TextUtils.equals(authResult.resultCode, "200")) {
            bindAlipay(authResult.authCode)
        } else {
            mIsAliLogining = false
            showToast("授权失败")
        }
    }

    /**
     * Message 3: flipping mIsWeixinBind stops the click listener from starting auth again, and
     * storing mUnionid in loginInfo makes later loadUserInfo calls show the bound state.
     */
    private fun bindWeixinSuccess() {
        showToast("绑定成功")
        mIsWeixinBind = true
        mBindWeixinTv.setText("已绑定")

        mApplication.loginInfo.unionid = mUnionid
    }


    /**
     * Message 4: loadUserInfo only checks alipayid for emptiness, so any non-empty value written
     * here makes the row show as bound.
     */
    private fun bindAliSuccess() {
        LogUtils.d(TAG,"bindAliSuccess")
        showToast("绑定成功")
        mIsAliBind = true
        mBindAliTv.setText("已绑定")
        mApplication.loginInfo.alipayid = "mark"
    }


    /**
     * Message 5; callers have already cleared their in-progress flag before sending it.
     */
    private fun bindFail() {
        showToast(resources.getString(R.string.unknown_error))
    }


    /**
     * Message 1; hiding the loading view here also ends the spinner that uploadAvatar started when
     * an upload step fails.
     */
    private fun showError(errorStr: String) {
        showToast(errorStr)
        dismissLoading()
    }

    private fun dismissLoading() {
        mLoadingView.setText("")
        mLoadingView.stopAnim()
        mLoadingView.visibility = View.GONE
    }

    /**
     * Message 2, the last step of the avatar flow. The posted InfoEditMessage also reaches this
     * activity's own refreshInfo, which reloads the avatar from the icon just written.
     */
    private fun uploadSuccess() {
        dismissLoading()

        showToast("设置成功")

        if(mApplication != null && mApplication!!.loginInfo != null) {
            mApplication!!.loginInfo!!.icon = mAvatarImgUrl
        }

        EventBus.getDefault().post(InfoEditMessage())
    }

    /**
     * Holds the activity weakly so queued messages do not keep a finished activity alive.
     * Handler() with no Looper binds to the constructing thread, here the main thread in onCreate.
     * Codes: 1 error text in obj, 2 avatar saved, 3 WeChat bound, 4 Alipay bound, 5 bind failed, 6
     * Alipay auth map in obj.
     */
    private class MyHandler(activity: UserInfoActivity) : Handler() {
        internal var mActivity: WeakReference<UserInfoActivity>? = null

        init {
            mActivity = WeakReference(activity)
        }

        override fun handleMessage(msg: Message) {
            // Drops the message once the activity has been collected.
            if (mActivity == null || mActivity!!.get() == null) {
                return
            }

            when (msg.what) {
                1 -> mActivity?.get()?.showError(msg.obj as String)
                2 -> mActivity?.get()?.uploadSuccess()
                3 -> mActivity?.get()?.bindWeixinSuccess()
                4 -> mActivity?.get()?.bindAliSuccess()
                5 -> mActivity?.get()?.bindFail()
                6 -> mActivity?.get()?.aliAuthOver(msg.obj as Map<String, String> )
            }
        }
    }

    /**
     * EventBus registration, OkHttpUtils and the handler are all set up before initEvent attaches
     * click listeners, so no click can start a request without them.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_user_info)

        calculateViewHeight(mStatusView)
        EventBus.getDefault().register(this)

        mOkHttpUtils = OkHttpUtils()
        mHandler = MyHandler(this)

        initView()
        initEvent()
    }

    override fun onDestroy() {
        super.onDestroy()
        if (mLoadingView != null) {
            mLoadingView.recyclerAnim()
        }

        // Pairs with the register call in onCreate; without it EventBus would keep delivering to,
        // and holding, a destroyed activity.
        EventBus.getDefault().unregister(this)
    }

    private fun initView() {
        loadUserInfo()
    }

    /**
     * Shows only cached login info with no network call. Bound state for each platform is decided
     * purely by whether unionid or alipayid is empty. Runs again on each InfoEditMessage.
     */
    private fun loadUserInfo() { //加载用户信息
        if(mApplication == null || mApplication!!.loginInfo == null)
            return

        val info = mApplication!!.loginInfo

        //加载头像
        if(!TextUtils.isEmpty(info!!.icon)) {
            // Asks Glide for an image of 60dp converted to pixels by DensityUtil, so the decoded
            // bitmap matches the avatar view size.
            val dp_60 = DensityUtil.dip2px(this,60f)
            Glide.with(this).load(info.icon)
                    .override(dp_60,dp_60)
                    .into(mAvatarImg)
        }

        //加载昵称
        if(TextUtils.isEmpty(info.nickname)) {
            mNicknameTv.setText("未设置")
        } else {
            mNicknameTv.setText(info.nickname)
        }

        //判断是否绑定微信
        if(!TextUtils.isEmpty(info.unionid)) {
            mBindWeixinTv.setText("已绑定")
            mIsWeixinBind = true
        } else {
            mBindWeixinTv.setText("点击绑定")
            mIsWeixinBind = false
        }

        //判断是否绑定支付宝
        if(!TextUtils.isEmpty(info.alipayid)) {
            mBindAliTv.setText("已绑定")
            mIsAliBind = true
        } else {
            mBindAliTv.setText("点击绑定")
            mIsAliBind = false
        }
    }

    private fun initEvent() {
        //点开二维码
        mCodeView.setOnClickListener {
            val intent = Intent(this@UserInfoActivity, MyCode2Activity::class.java)
            startActivity(intent)
        }

        //注销
        mLoginoutTv.setOnClickListener {
            loginOut()
        }

        //设置昵称
        mNickNameView.setOnClickListener {
            val intent = Intent(this@UserInfoActivity, EditNicknameActivity::class.java)
            startActivity(intent)
        }

        //设置头像
        mAvatarView.setOnClickListener {
            showPictureDialog()
        }

        //修改密码
        mModifyPwdView.setOnClickListener {
            val intent = Intent(this@UserInfoActivity, ModifyPwdActivity::class.java)
            startActivity(intent)
        }

        //绑定微信
        mBindWeixinView.setOnClickListener {
            // Once bound, the row ignores taps; the same applies to Alipay below.
            if(!mIsWeixinBind)
                    weixinAuthorization()
        }

        //绑定支付宝
        mBindAliView.setOnClickListener {
            if(!mIsAliBind)
                getAliAuthInfo()
        }
    }

    /**
     * Item index 0 goes to the camera and 1 to the album; index 2 falls into the empty else, so
     * the dialog just closes.
     */
    private fun showPictureDialog() {
        val pictureDialog = AlertDialog.Builder(this)
        pictureDialog.setItems( arrayOf("拍摄照片","从相册选择", "取消"),
                 object: DialogInterface.OnClickListener{
                    override fun onClick(p0: DialogInterface?, which: Int) {
                        when (which) {
                            0 -> checkCameraPermission()
                            1 -> checkStoragePermission()
                            else -> {
                            }
                        }
                    }
                })
        pictureDialog.create().show()
    }

    /**
     * The album needs READ_EXTERNAL_STORAGE; on denial a rationale is shown and no picker opens.
     */
    private fun checkStoragePermission() {
        requestPermission(this,object: PermissionCallBack {
            override fun onGrant() {
                getImageFromAlbum()
            }

            override fun onDeny(permission: Array<out String>?) {
                showRationale("获取存储空间","我们需要获取存储空间，才能从相册选择图片")
            }
        },
        Manifest.permission.READ_EXTERNAL_STORAGE)
    }

    /**
     * Limits the picker to a single image; its result comes back to onActivityResult under
     * REQUEST_CODE_CHOOSE. The capture authority is the same one takePhoto passes to FileProvider.
     */
    private fun getImageFromAlbum() {
        Matisse.from(this) // 开启选取界面
                .choose(MimeType.ofImage()) // 选择图片类型
                .countable(true) // 有序选择图片
                .maxSelectable(1) // 最大选择数量
                .captureStrategy(CaptureStrategy(true, "com.pelnodor.franchise")) // 调用拍摄
                .restrictOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED) // 设置筛选方向（横/竖）
                .thumbnailScale(0.85f) // 缩略图比例
                .imageEngine(GlideEngine()) // Glide加载方式
                .forResult(REQUEST_CODE_CHOOSE) // 返回选取结果
    }

    /**
     * Handles two stages: a picked album image is sent on to cropping, and a finished crop is sent
     * on to upload. Camera results do not come here; they arrive through the ResultCallback in
     * takePhoto.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_CODE_CHOOSE) {
           val listUrl = Matisse.obtainResult(data)
            // Only the first URI is used; an empty or null list shows a failure toast.
            if (listUrl != null && listUrl.size >= 1) { // 是否有选取过图片
                val uri = listUrl[0] // 获取第一张图片
                cropImage(uri)
            }else{
                showToast("获取图片失败")
            }
        } else if(requestCode == UCrop.REQUEST_CROP) {
            LogUtils.d(TAG,"REQUEST_CROP:")
            if (resultCode == Activity.RESULT_OK) {
                LogUtils.d(TAG,"111111:")
                if (data != null) {
                    val uri = UCrop.getOutput(data)
                    // Taking uri.path works because cropImage builds its output URI with
                    // Uri.fromFile, so the path is a plain file path.
                    val path: String? = uri?.path
                    LogUtils.d(TAG,"path:" + path)

                    if (path != null) {
                        uploadAvatar(path)
                    }
                }
            } else {
                // A cancelled or failed crop is only logged; no upload happens.
                LogUtils.d(TAG,"2222:")
            }
        }
    }

    /**
     * Same pattern as the storage request, for CAMERA; on denial the rationale is shown instead of
     * the camera.
     */
    private fun checkCameraPermission() {
        requestPermission(this,object: PermissionCallBack {
            override fun onGrant() {
                takePhoto()
            }

            override fun onDeny(permission: Array<out String>?) {
                showRationale("获取存储空间","我们需要获取相机权限，才能使用相机拍照")
            }
        },
        Manifest.permission.CAMERA)
    }

    /**
     * Writes to the app-specific pictures directory under a name from yyyyMMddHHmmss, a
     * fourteen-digit timestamp plus .jpg. A missing external storage mount shows a toast instead.
     */
    private fun takePhoto() {
        if (Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED) {
            val path = getExternalFilesDir(Environment.DIRECTORY_PICTURES)!!.absolutePath

            val df = SimpleDateFormat("yyyyMMddHHmmss", Locale.CHINA)
            val imageFile = File(path, df.format(Date()) + ".jpg")
            mImagePath = imageFile.absolutePath
            val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)

            // FileProvider：enhanced version of FileProvider that demands developers explicitly define the scope of shared directories
            val imageUri: Uri
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                imageUri = FileProvider.getUriForFile(this, "com.pelnodor.franchise", imageFile)
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            }
             else {
                imageUri = Uri.fromFile(imageFile)
            }
            intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri)
            startActivityForResult(this@UserInfoActivity, intent, object : ResultCallback {
                override fun onResult(intent: Intent) {
                        // Crops straight from the file the camera wrote, using a file URI because
                        // the crop screen runs inside this app.
                        cropImage(Uri.fromFile(imageFile))
                }
            })
        } else {
            showToast("内存卡不存在")
        }

    }

    /**
     * Output goes to a new file named by current milliseconds in the app storage directory, so
     * each crop gets its own file. The 1:1 ratio forces a square avatar, and start(this) returns
     * the result under UCrop.REQUEST_CROP.
     */
    private fun cropImage(sourceUri : Uri) {
        LogUtils.d(TAG,"sourceUri:" + sourceUri.toString())

        val uri = Uri.fromFile(File(AppUtils.getAppExternalStorageDirectory(), System.currentTimeMillis().toString() + ".jpg"))

        val options = UCrop.Options()

        //隐藏下方控制按钮
        options.setHideBottomControls(true)

        UCrop.of(sourceUri, uri)
                .withAspectRatio(1f, 1f)
                .withOptions(options)
                .start(this)
    }

    /**
     * Clears the whole user_login preferences file, then starts LoginActivity with NEW_TASK and
     * CLEAR_TASK, which removes this activity and the rest of the back stack.
     */
    private fun loginOut() { // 注销
        val sp = getSharedPreferences("user_login", Context.MODE_PRIVATE)
        sp.edit().clear().apply()

        val intent = Intent(this, LoginActivity::class.java)
        startActivity(intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
    }

    /**
     * Delivered on the main thread, so loadUserInfo may touch views directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun refreshInfo(message: InfoEditMessage) {
        loadUserInfo()
    }

    /**
     * Shows the loading view, then sends the file as multipart field "pic". Success needs
     * errorCode 0 and exactly one URL in data; for example, a response with two URLs takes the
     * error branch and shows message 1.
     */
    private fun uploadAvatar(path:String) { //上传头像
        mLoadingView.setText("正在上传")
        mLoadingView.visibility = View.VISIBLE
        mLoadingView.startAnim()

        val map = HashMap<String,Any>()
        map["pic"] = File(path)

        if(mOkHttpUtils != null) {
            mOkHttpUtils!!.uploadFile("https://pic.teashop.example/index.php/ymd/upload/layui_app_image", map, object : OkHttpUtils.ResponseCallback {
                override fun onFail(errorStr: String?) {
                    LogUtils.d(TAG,"uploadPicError:" + errorStr)
                    val message = mHandler?.obtainMessage()
                    message?.obj = resources.getString(R.string.unknown_error)
                    message?.what = 1
                    mHandler?.sendMessage(message)
                }

                override fun onResponse(responseStr: String?) {
                    LogUtils.d(TAG,"uploadPic:" + responseStr)

                    //解析
                    val type: Type = object : TypeToken<Result<List<String>?>?>() {}.type

                    val result = JsonParser.jsonToList<Result<List<String>>>(responseStr, type)

                    if(result != null && result.errorCode == 0 && result.data != null && result.data.size == 1) {  //如果成功
                        mAvatarImgUrl = result.data[0]
                        refreshAvatar(result.data[0])
                    } else {
                        val message = mHandler?.obtainMessage()
                        message?.obj = resources.getString(R.string.unknown_error)
                        message?.what = 1
                        mHandler?.sendMessage(message)
                    }
                }
            })
        }
    }

    /**
     * Second request of the avatar flow: stores the uploaded URL against the user id. Only
     * errorCode 0 sends message 2; anything else, or a network failure, sends message 1.
     */
    private fun refreshAvatar(path:String) {
        if(mOkHttpUtils != null) {
            mOkHttpUtils!!.OkHttpPost(getParams(path),"https://mall.teashop.example/index.php/Api/FranchiseUser/set_avatar",object : OkHttpUtils.ResponseCallback {
                override fun onFail(errorStr: String?) {
                    LogUtils.d(TAG,"avatar:" + errorStr)
                    val message = mHandler?.obtainMessage()
                    message?.obj = resources.getString(R.string.unknown_error)
                    message?.what = 1
                    mHandler?.sendMessage(message)
                }

                override fun onResponse(responseStr: String?) {
                    LogUtils.d(TAG,"avatar:" + responseStr)
                    val type: Type = object : TypeToken<Result<String?>?>() {}.type
                    val result = JsonParser.jsonToList<Result<String>>(responseStr, type)

                    if(result != null && result.errorCode == 0) {
                        mHandler?.sendEmptyMessage(2)
                    } else {
                        val message = mHandler?.obtainMessage()
                        message?.obj = resources.getString(R.string.unknown_error)
                        message?.what = 1
                        mHandler?.sendMessage(message)
                    }
                }
            })
        }
    }

    /**
     * When no login info exists, uid falls back to an empty string rather than being left out of
     * the map.
     */
    fun getParams(path: String):Map<String,String> {//设置头像接口参数
        var map = HashMap<String,String>()
        var uid = mApplication?.loginInfo?.id ?: ""
        map["uid"] = uid
        map["img_path"] = path
        return map
    }



    //************************************************绑定微信 开始***************************************

    private fun weixinAuthorization() {
        // Ignores taps while a WeChat request is already running; the flag is cleared only by the
        // callbacks below.
        if (mIsWeixinLogining)      //如果正在登录中
            return
        mIsWeixinLogining = true  //标记正在登录

        Config.isNeedAuth = false

        val platform = SHARE_MEDIA.WEIXIN
        // Fetches the WeChat profile. Missing unionid, name or iconurl keys become empty strings
        // before bindWeixin, and the in-progress flag stays set until the bind request answers.
        UMShareAPI.get(this).getPlatformInfo(this, platform, object : UMAuthListener {
            override fun onStart(share_media: SHARE_MEDIA) {
                LogUtils.d(TAG, "onStart授权开始")
            }

            override fun onComplete(share_media: SHARE_MEDIA, i: Int, map: Map<String, String>) {
                LogUtils.d(TAG, "map: " + map.keys.toString())
                // 获取信息
                mUnionid = map["unionid"]
                val nickname = map["name"]
                val gender = map["gender"]
                val iconurl = map["iconurl"]

                bindWeixin(mUnionid?:"",nickname?:"",iconurl?:"")
            }

            override fun onError(share_media: SHARE_MEDIA, i: Int, throwable: Throwable) {
                mIsWeixinLogining = false
                LogUtils.d(TAG, "onError$throwable")

                val message = mHandler?.obtainMessage()
                message?.what = 1
                message?.obj = resources.getString(R.string.unknown_error)
                mHandler?.sendMessage(message)
            }

            override fun onCancel(share_media: SHARE_MEDIA, i: Int) {
                mIsWeixinLogining = false

                val message = mHandler?.obtainMessage()
                message?.what = 1
                message?.obj = "用户取消了操作"
                mHandler?.sendMessage(message)
            }
        })
    }


    //绑定微信
    private fun bindWeixin(unionid: String,nickname: String, icon: String) {
        // Sends uid, unionid, nickname and icon to the server. errorCode 0 sends message 3; a
        // failure or non-zero code sends message 5, and both paths clear the in-progress flag
        // first.
        if(mOkHttpUtils != null) {
            mOkHttpUtils!!.OkHttpPost(getweixinParams(unionid,nickname,icon),
                    "https://mall.teashop.example/index.php/Api/FranchiseUser/bind_weixin",object : OkHttpUtils.ResponseCallback {
                override fun onFail(errorStr: String?) {
                    LogUtils.d(TAG,"bindweixin:" + errorStr)
                    mIsWeixinLogining = false
                    mHandler?.sendEmptyMessage(5)
                }

                override fun onResponse(responseStr: String?) {
                     LogUtils.d(TAG,"bindweixin:" + responseStr)
                    mIsWeixinLogining = false

                    val type: Type = object : TypeToken<Result<String?>?>() {}.type
                    val result = JsonParser.jsonToList<Result<String>>(responseStr, type)

                    if(result != null && result.errorCode == 0) {
                        mHandler?.sendEmptyMessage(3)
                    } else {
                        mHandler?.sendEmptyMessage(5)
                   }
                }
            })
        }
    }


    /**
     * uid falls back to an empty string, as in getParams.
     */
    private fun getweixinParams(unionid: String,nickname:String,icon:String):Map<String,String> {//绑定微信接口参数
        val map = HashMap<String, String>()

        val uid = mApplication?.loginInfo?.id ?: ""
        map["uid"] = uid
        map["unionid"] = unionid
        map["nickname"] = nickname
        map["icon"] = icon

        return map
    }


    //绑定支付宝第一步：获取授权信息

    private fun getAliAuthInfo() {
        // First Alipay step: asks the server for the signed auth string. With errorCode 0 and
        // non-null data it goes straight to aliLogin while keeping the flag set; every other
        // outcome clears the flag and sends message 1.
        if (!mIsAliLogining) {
            mIsAliLogining = true

            if (mOkHttpUtils != null)
                mOkHttpUtils!!.OkHttpPost(getAuthParams(), "https://mall.teashop.example/index.php/Api/Zhifubao/alipay_auth_sign_b", object : OkHttpUtils.ResponseCallback {
                    override fun onFail(errorStr: String?) {
                        LogUtils.d(TAG, "authinfo:$errorStr")
                        mIsAliLogining = false
                        var message: Message? = mHandler?.obtainMessage()
                        message?.what = 1
                        message?.obj = resources.getString(R.string.unknown_error)
                        mHandler?.sendMessage(message)
                    }

                    override fun onResponse(responseStr: String?) {
                        LogUtils.d(TAG, "authinfo:$responseStr")

                        val type: Type = object : TypeToken<Result<String?>?>() {

                        }.type
                        val result = JsonParser.jsonToList<Result<String>>(responseStr, type)

                        var message: Message? = null
                        if (result != null) {
                            if (result.errorCode == 0 && result.data != null) {
                                aliLogin(result.data)
                            } else {
                                mIsAliLogining = false
                                message = mHandler?.obtainMessage()
                                message?.what = 1
                                // Shows the server's data text when present, otherwise the generic
                                // error string.
                                message?.obj = result.data ?: resources.getString(R.string.unknown_error)
                                mHandler?.sendMessage(message)
                            }
                        } else {
                            mIsAliLogining = false
                            message = mHandler?.obtainMessage()
                            message?.what = 1
                            message?.obj = resources.getString(R.string.unknown_error)
                            mHandler?.sendMessage(message)
                        }
                    }
                })
        }
    }

    /**
     * Sends no fields; the request carries an empty map.
     */
    private fun getAuthParams(): Map<String, String> {//支付宝第一步内容
        val map = HashMap<String, String>()
        return map
    }

    /**
     * AuthTask.authV2 blocks while the Alipay flow runs, so it is called on a new thread, and its
     * result map returns to the main thread as message 6 for aliAuthOver.
     */
    private fun aliLogin(authInfo: String) {
        val authRunnable = Runnable {
            // 构造AuthTask 对象
            val authTask = AuthTask(this@UserInfoActivity)
            // 调用授权接口，获取授权结果
            val result = authTask.authV2(authInfo, true)

            var message = Message()
            message?.what = 6
            message?.obj = result
            mHandler?.sendMessage(message)
        }

        // 在子线程中调用
        val authThread = Thread(authRunnable)
        authThread.start()
    }

    /**
     * Third Alipay step: sends the auth code. errorCode 0 sends message 4; a non-zero code sends
     * 5; a network failure sends 1. The flag is cleared in every case.
     */
    private fun bindAlipay(code: String) {
        if (mOkHttpUtils != null) {
            mOkHttpUtils!!.OkHttpPost(getCodeParams(code),
                    "https://mall.teashop.example/index.php/Api/zhifubao/bind_alipay", object : OkHttpUtils.ResponseCallback {
                override fun onFail(errorStr: String?) {
                    LogUtils.d(TAG, "bindalipay:$errorStr")
                    mIsAliLogining = false

                    val message = mHandler?.obtainMessage()
                    message?.what = 1
                    message?.obj = resources.getString(R.string.unknown_error)
                    mHandler?.sendMessage(message)
                }

                override fun onResponse(responseStr: String?) {
                    LogUtils.d(TAG, "bindalipay:$responseStr")
                    mIsAliLogining = false
                    val type: Type = object : TypeToken<Result<String?>?>() {
                    }.type
                    val result = JsonParser.jsonToList<Result<String>>(responseStr, type)

                    if (result != null && result.errorCode == 0) {
                        mHandler?.sendEmptyMessage(4)
                    } else {
                        mHandler?.sendEmptyMessage(5)
                    }
                }
            })
        }
    }

    /**
     * device joins the app version name and Build.MODEL; for example, version 1.0 on model X gives
     * "1.0|android:X".
     */
    private fun getCodeParams(code: String): Map<String, String> { //绑定支付宝第二步参数
        val map = HashMap<String, String>()

        map["uid"] = mApplication.loginInfo.id
        map["auth_code"] = code
        map["device"] = CommonUtil.getVersionName(this) + "|android:" + Build.MODEL

        return map
    }

    //************************************************绑定微信 结束***************************************

}
