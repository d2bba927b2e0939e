/*
 * Runs the settings screen: it shows the installed version and cache size, clears the cache, logs
 * out or deletes the account, and opens protocol pages in a web view. Network callbacks and worker
 * threads mostly report back by posting numbered messages to MyHandler. MyHandler was created on
 * the main thread in onCreate, so it calls back into the activity there. The upgrade path runs
 * getAppVersion, then loadVersionSuccess sets mNeedUpdateApp, and a tap on the version row opens
 * showVersionDialog. From there checkPermission asks for storage access, and downloadApp opens a
 * progress dialog and starts DownloadRunnable, which streams the APK and launches the installer.
 */
package com.pelnodor.franchise.activity

import android.Manifest
import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Message
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v4.content.FileProvider
import android.view.LayoutInflater
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView

import com.google.gson.reflect.TypeToken
import com.pelnodor.franchise.R
import com.pelnodor.franchise.base.SuperBaseActivity
import com.pelnodor.franchise.bean.Result
import com.pelnodor.franchise.bean.VersionInfo
import com.pelnodor.franchise.utils.CacheDataManager
import com.pelnodor.franchise.utils.CommonUtil
import com.pelnodor.franchise.utils.JsonParser
import com.pelnodor.franchise.utils.LogUtils
import com.pelnodor.franchise.utils.OkHttpUtils

import kotlinx.android.synthetic.main.activity_setting.*

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.lang.ref.WeakReference
import java.net.HttpURLConnection
import java.net.URL

/**
 * 设置
 */
class SettingActivity : SuperBaseActivity() {

    private val TAG = "SettingActivity"
    /**
     * Set only by getAppVersion, after a reply with errorCode 0 and non-null data. It is read by
     * the download, the browser link and downloadFail's ifInstall check.
     */
    private var mVersionInfo : VersionInfo?= null   // 版本信息
    /**
     * Becomes true only in loadVersionSuccess when the server version differs from the installed
     * one. Until then a tap on the version row only shows the "already latest" toast.
     */
    private var mNeedUpdateApp = false  // 需要更新
    private var mHandler : MyHandler?= null
    private var mOkHttpUtils : OkHttpUtils?= null  // OkHttp网络请求工具类
    /**
     * The dialog and its three views are rebuilt by each downloadApp call, and updateProgress
     * writes to them while the download runs.
     */
    private var mDownloadDialog : Dialog?= null
    private var mCountTv : TextView?= null
    private var mPercentTv : TextView?= null
    private var mPb : ProgressBar?= null
    private val REQ_CODE_INSTALL_APP = 200
    private val REQ_CODE_UP_USER_LEVEL = 201

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_setting)

        //控件设置
        calculateViewHeight(mStatusView)

        // Both objects must exist before getAppVersion sends its request and before any listener
        // set in initEvent fires.
        mOkHttpUtils = OkHttpUtils()
        mHandler = MyHandler(this)

        initView()
        initEvent()
        // The request is asynchronous, so the new-version label hidden in initView stays hidden
        // until message 2 arrives.
        getAppVersion()

    }

    private fun initView() {
        mSettingTv.text = "V${CommonUtil.getVersionName(this)}"
        mNewVersionTv.visibility = View.GONE

        // clearOver later replaces this with "0KB" without measuring the cache again.
        mCacheTv.text = CacheDataManager.getTotalCacheSize(this)
    }

    private fun initEvent() {
        mLoginoutTv.setOnClickListener {
            val sp =
                getSharedPreferences("user_login", Context.MODE_PRIVATE)
            // Logging out only clears the local "user_login" preferences and makes no server call.
            // CLEAR_TASK with NEW_TASK drops the whole back stack, so Back cannot return to
            // logged-in screens.
            sp.edit().clear().apply()
            startActivity(
                Intent(this@SettingActivity, LoginActivity::class.java)
                    .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        }

        mVersionView.setOnClickListener {
            // If the version reply failed or has not arrived yet, this is false and the user is
            // told the version is current.
            if (mNeedUpdateApp) {
                mVersionInfo?.let { showVersionDialog(it) }
            } else {
                showToast("当前版本是最新版本")
            }
        }
        mAboutView.setOnClickListener {
            CommonUtil.navigateToWebView(this,
                "https://mall.shop.example/source/protocol/about.html")
        }
        mClearCacheView.setOnClickListener {
            clearCache()
        }
        mRuleView.setOnClickListener {
            CommonUtil.navigateToWebView(this,
                "https://mall.shop.example/wap/index/protocol.html?code=rule_of_use",true)
        }

        mPrivacyView.setOnClickListener {
            CommonUtil.navigateToWebView(this,
                "https://mall.shop.example/wap/index/protocol.html?code=user_privacy",true)
        }
        // Asks for confirmation first, because logOff deletes the account on the server.
        tv_log_off.setOnClickListener {
            android.support.v7.app.AlertDialog.Builder(this)
                .setTitle("注销")
                .setMessage("确定注销账户?")
                .setPositiveButton("注销", DialogInterface.OnClickListener { _, _ ->
                    logOff()
                })
                .setNegativeButton("取消", null)
                    .show()
        }
    }

    /**
     * Posts the uid from getParamsMap to the account deletion endpoint. Only a parsed reply with
     * errorCode 0 counts as success, and it is forwarded as message 7 so logOffSuccess runs on the
     * main thread. A reply that fails to parse gives null and shows the failure toast.
     */
    fun logOff(){
        mOkHttpUtils?.OkHttpPost(getParamsMap(),
            "https://mall.shop.example/index.php/Api/franchise_user/del_info",
            object : OkHttpUtils.ResponseCallback {
                override fun onFail(errorStr: String?) {
                    LogUtils.d("settting", errorStr)
                    showToast("注销失败")
                }

                override fun onResponse(responseStr: String?) {
                    LogUtils.d("settting", responseStr)
                    // The anonymous TypeToken keeps the generic Result<Any> type available to the
                    // JSON parser at runtime.
                    val responseBeanType = object : TypeToken<Result<Any>>() {}.type
                    val responseBean =
                        JsonParser.jsonToList<Result<Any>>(responseStr,
                            responseBeanType)
                    if (responseBean != null && responseBean.errorCode == 0) {
                        mHandler?.sendEmptyMessage(7)
                    } else {
                        showToast("注销失败")
                    }
                }

            })
    }

    override fun onRequestPermissionsResult(requestCode : Int, permissions : Array<out String>,
                                            grantResults : IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only answers the storage request that checkPermission sends with REQUEST_CODE 123.
        if (requestCode == REQUEST_CODE) {
            // An empty grantResults array, as when the request is interrupted, is treated like a
            // denial.
            if (grantResults.size > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                downloadApp()
            } else {
                // Android returns false here after a denial with "don't ask again", so only then
                // does the app show its own explanation. When it returns true, nothing more is
                // shown.
                val rationale = ActivityCompat.shouldShowRequestPermissionRationale(this,
                    permissions[0])
                if (!rationale) {
                    showRationale("获取存储空间", "我们需要获取存储空间，完成新版app下载；否则，你将无法升级app")
                }
            }
        }
    }

    /**
     * A Handler built without a Looper binds to the constructing thread, here the main thread in
     * onCreate. The weak reference lets the activity be collected, and messages that arrive after
     * that are dropped by the null check.
     */
    private class MyHandler(activity : SettingActivity) : Handler() {
        internal var mActivity : WeakReference<SettingActivity>?= null
        init {
            mActivity = WeakReference<SettingActivity>(activity)
        }
        override fun handleMessage(msg : Message) {
            if (mActivity?.get() == null) {
                return
            }
            // Message codes: 1 cache cleared, 2 version info loaded, 3 download failed, 5 progress
            // text "done/total", 6 download finished, 7 account deleted.
            when (msg.what) {
                2 -> { mActivity?.get()?.loadVersionSuccess() }
                5 -> { mActivity?.get()?.updateProgress(msg.obj as String) }
                6 -> { mActivity?.get()?.mDownloadDialog?.dismiss() }
                3 -> { mActivity?.get()?.downloadFail() }
                1 -> { mActivity?.get()?.clearOver() }
                7-> {mActivity?.get()?.logOffSuccess()}
            }
        }
    }

    /**
     * After the toast it performs the same local logout as the logout row.
     */
    private fun logOffSuccess(){
        showToast("账户已注销")
        val sp = getSharedPreferences("user_login", Context.MODE_PRIVATE)
        sp.edit().clear().apply()
        startActivity(
            Intent(this@SettingActivity, LoginActivity::class.java)
                .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
        )

    }

    private fun clearOver() {
        showToast("清理成功")
        mCacheTv.text = "0KB"
    }

    private fun downloadFail() {
        showToast("下载失败，请检查网络设置")
        // When ifInstall is "1", the same value that makes the version dialog refuse Cancel, a
        // failed download finishes this screen instead of only closing the progress dialog.
        if (mVersionInfo?.ifInstall == "1") {
            finish()
        } else {
            mDownloadDialog?.dismiss()
        }

    }

    private fun updateProgress(data : String) {
        LogUtils.d(TAG, "data:$data")
        // For "51200/204800" this gives ["51200", "204800"], so the percent is 51200*100/204800 =
        // 25. If the server sent no length, contentLength is -1, total is not above 0, and the bar
        // stays at 0 while the count still updates.
        val datas = data.split("/".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        val total = datas[1].toLong()
        // Multiplying by 100 as a Long before dividing keeps whole-percent precision for large
        // files.
        val percent = if (total > 0) ((datas[0].toLong() * 100).toFloat() / total).toInt() else 0
        mPercentTv?.text = "${percent}%"
        mCountTv?.text = data
        mPb?.progress = percent

    }

    /**
     * Runs on the worker thread started by downloadApp. It copies mVersionInfo.downloadUrl into
     * franchise.apk 1024 bytes at a time and posts message 5 after each chunk. When the copy ends
     * it posts 6 and starts the installer. A non-200 reply or any exception posts 3 instead.
     */
    inner class DownloadRunnable : Runnable {

        private var inputStream : InputStream?= null
        private var fos : FileOutputStream?= null
        override fun run() {
            var file : File? = null
            try {
                val url = URL(mVersionInfo?.downloadUrl).openConnection() as HttpURLConnection
                // Five-second connect and read limits; exceeding either throws into the catch,
                // which posts message 3.
                url.connectTimeout = 5000
                url.readTimeout = 5000
                url.connect()
                if (url.responseCode == 200) {
                    // This is an app-specific external directory, and FileOutputStream truncates,
                    // so each download replaces the previous file.
                    val downloadDir = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
                    file = File(downloadDir, "franchise.apk")
                    inputStream = url.inputStream
                    val contentLength = url.contentLength   // app总长度

                    fos = FileOutputStream(file)
                    var lengthTotal = 0
                    val bytes = ByteArray(1024)
                    var len = inputStream?.read(bytes) ?: -1
                    while (len != -1) {
                        fos?.write(bytes, 0, len)
                        lengthTotal += len
                        // obtainMessage takes a pooled Message rather than allocating one for
                        // every 1 KB chunk.
                        val msg = mHandler?.obtainMessage()
                        msg?.what = 5
                        msg?.obj = "${lengthTotal}/${contentLength}"
                        mHandler?.sendMessage(msg)
                        len = inputStream?.read(bytes) ?: -1
                    }   // 下载完成
                    mHandler?.sendEmptyMessage(6)
                    val intent = Intent(Intent.ACTION_VIEW)
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        val uri = FileProvider.getUriForFile(this@SettingActivity,
                            "com.pelnodor.franchise",
                            file)
                        //添加这一句表示对目标应用临时授权该Uri所代表的文件
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        intent.setDataAndType(uri, "application/vnd.android.package-archive")
                    } else {
                        // Older releases accept a plain file: URI for the package installer.
                        intent.addCategory(Intent.CATEGORY_DEFAULT)
                        intent.setDataAndType(Uri.parse("file:" + file.absolutePath),
                            "application/vnd.android.package-archive")
                    }
                    startActivityForResult(intent, REQ_CODE_INSTALL_APP)
                } else {
                    mHandler?.sendEmptyMessage(3)
                }
            } catch (e : Exception) {
                LogUtils.d(TAG, "error:${e.toString()}")
                mHandler?.sendEmptyMessage(3)
            } finally {
                try {
                    // The streams are closed on every outcome, success, non-200 or exception.
                    inputStream?.close()
                    fos?.close()
                } catch (e : IOException) {
                    e.printStackTrace()
                }
            }
        }
    }

    /**
     * Fills the dialog from info and makes it non-cancelable, so only its buttons close it. Cancel
     * refuses when ifInstall is "1", OK closes it and goes on to checkPermission, and the browser
     * button leaves it open.
     */
    private fun showVersionDialog(info : VersionInfo) {
        val builder = AlertDialog.Builder(this)
        val inflater = LayoutInflater.from(this)
        val view = inflater.inflate(R.layout.view_app_version, null)
        val versionTv = view.findViewById<TextView>(R.id.view_version_version)
        val dateTv = view.findViewById<TextView>(R.id.view_version_date)
        val infoTv = view.findViewById<TextView>(R.id.view_version_info)
        val cancelTv = view.findViewById<TextView>(R.id.view_version_cancel)
        val okTv = view.findViewById<TextView>(R.id.view_version_ok)
        val downloadTv = view.findViewById<TextView>(R.id.view_version_download) // ”浏览器下载“按钮
        versionTv.text = "V${info.version}"
        dateTv.text = info.date
        infoTv.text = info.info
        builder.setView(view)
        val dialog = builder.create()
        // A transparent window background leaves only the inflated layout's own background
        // visible.
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.setCanceledOnTouchOutside(false)
        dialog.setCancelable(false)
        cancelTv.setOnClickListener {
            if (info.ifInstall == "1") {
                showToast("该版本已停止使用，请在线更新")
            } else {
                dialog.dismiss()
            }
        }
        okTv.setOnClickListener {
            dialog.dismiss()    // 点击确定，直接下载
            checkPermission()
        }

        downloadTv.setOnClickListener {
            openBrowser()   // 点击浏览器下载
        }
        dialog.show()
    }

    private fun openBrowser() {
        // If the server gave no browser link, the method returns without doing anything.
        val url = mVersionInfo?.web_download_url?:return
        val intent = Intent("android.intent.action.VIEW")
        val uri = Uri.parse(url)
        intent.data = uri
        startActivity(intent)
    }

    /**
     * 是否请求到APP下载权限
     */
    private fun checkPermission() {
        // Runtime permission checks exist only from API 23; on earlier releases the install-time
        // grant is enough.
        if (Build.VERSION.SDK_INT >= 23) {
            if (ContextCompat.checkSelfPermission(this@SettingActivity,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE) !== PackageManager.PERMISSION_GRANTED) {
                // The answer arrives in onRequestPermissionsResult, which starts downloadApp if
                // access was granted.
                ActivityCompat.requestPermissions(this@SettingActivity, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), REQUEST_CODE)
            } else {
                downloadApp()
            }
        } else {
            downloadApp()
        }
    }

    private val REQUEST_CODE = 123
    /**
     * Builds a non-cancelable progress dialog and keeps its views in fields for updateProgress,
     * then starts the download thread. The maximum of 100 matches the whole-number percent that
     * updateProgress computes.
     */
    private fun downloadApp() {
        val builder = AlertDialog.Builder(this)
        val inflater = LayoutInflater.from(this)
        val view = inflater.inflate(R.layout.view_download_dialog, null)
        mPercentTv = view.findViewById(R.id.view_download_percent)
        mCountTv = view.findViewById(R.id.view_download_tv)
        mPb = view.findViewById(R.id.view_download_pd)
        mPb?.max = 100
        builder.setView(view)

        mDownloadDialog = builder.create()
        mDownloadDialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        mDownloadDialog?.setCanceledOnTouchOutside(false)
        mDownloadDialog?.setCancelable(false)
        mDownloadDialog?.show()

        Thread(DownloadRunnable()).start()
    }

    /**
     * 获取服务器上APP版本信息
     */
    private fun getAppVersion() {
        // Sends the fixed uid "android". Failures are ignored, so the label stays hidden and
        // mNeedUpdateApp stays false.
        mOkHttpUtils?.OkHttpPost(getVersionParamsMap(),
            "https://mall.shop.example/index.php/Api/System/get_version2",
            object : OkHttpUtils.ResponseCallback {
                override fun onFail(errorStr : String?) {}
                override fun onResponse(responseStr : String?) {
                    LogUtils.d(TAG, "version:${responseStr.toString()}")
                    val responseBeanType = object : TypeToken<Result<VersionInfo>>() {}.type
                    val responseBean =
                        JsonParser.jsonToList<Result<VersionInfo>>(responseStr, responseBeanType)
                    if (responseBean != null && responseBean.errorCode == 0) {
                        if (responseBean.data != null) {
                            mVersionInfo = responseBean.data
                            mHandler?.sendEmptyMessage(2)
                        }
                    }
                }
            })
    }

    private fun loadVersionSuccess() {
        val versionName = CommonUtil.getVersionName(this)
        // This is an exact string match, so any difference counts as an update, even an older
        // server version, and so does a null version. For example, installed "1.2.0" against
        // server "1.2.1" sets mNeedUpdateApp and shows the label.
        val isLatest = (mVersionInfo?.version != null && mVersionInfo?.version == versionName)
        if (isLatest) {
            return
        }
        mNeedUpdateApp = true
        mNewVersionTv.visibility = View.VISIBLE
    }

    /**
     * 获取提交的参数
     */
    private fun getParamsMap() : Map<String, String> {
        // Without login info the uid sent is an empty string.
        var uid = mApplication?.loginInfo?.id?: ""
        val params = HashMap<String, String>()

        params["uid"] = uid

        return params
    }
    private fun getVersionParamsMap() : Map<String, String> {
        val params = HashMap<String, String>()
        params["uid"] = "android"
        return params
    }

    /**
     * 清理缓存
     */
    private fun clearCache() {
        object : Thread() {
            override fun run() {
                try {
                    // Clearing starts only after a two-second pause, so the success toast comes at
                    // least that late. If the thread is interrupted, both the clearing and message
                    // 1 are skipped.
                    sleep(2000)
                    CacheDataManager.clearAllCache(this@SettingActivity)
                    mHandler?.sendEmptyMessage(1)
                } catch (e : InterruptedException) {
                    e.printStackTrace()
                }
            }
        }.start()
    }
}
