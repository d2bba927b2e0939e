/*
 * Decides where the app goes after the splash screen. After a fixed delay it reads a saved login
 * token and auto-logs in over HTTP, then caches the returned user info and any splash ad image
 * before opening the main screen, the ad screen or the login screen. Control passes from onCreate
 * through a delayed runnable to isLogined and autoLogin, then to downloadAdImg. That method either
 * posts message 1 at once or hands off to a background DownloadRunnable that posts it when done.
 * MyHandler turns that message into loginSuccess on the handler's thread, which picks the target
 * from the "user_config" preferences. Each navigate method finishes this activity so it does not
 * stay on the back stack.
 */
package com.pelnodor.franchise.activity

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.support.v4.content.ContextCompat
import android.text.TextUtils
import android.view.Window
import android.view.WindowManager
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.pelnodor.franchise.MainActivity
import com.pelnodor.franchise.MyApplication
import com.pelnodor.franchise.R
import com.pelnodor.franchise.base.SuperBaseActivity
import com.pelnodor.franchise.bean.LoginInfo
import com.pelnodor.franchise.bean.Result
import com.pelnodor.franchise.extend.PermissionCallBack
import com.pelnodor.franchise.extend.requestPermission
import com.pelnodor.franchise.utils.CommonUtil
import com.pelnodor.franchise.utils.JsonParser
import com.pelnodor.franchise.utils.LogUtils
import com.pelnodor.franchise.utils.OkHttpUtils
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.lang.ref.WeakReference
import java.net.HttpURLConnection
import java.net.URL

class SplashActivity : SuperBaseActivity() {
    private val TAG = "SplashActivity"
    /**
     * Seconds during which an ad already shown is not shown again; loginSuccess multiplies by 1000
     * to compare with millisecond timestamps, so 180 means three minutes.
     */
    private val AD_OUT_TIME = 180
    private var sp: SharedPreferences? = null
    private var mIsFirst = false
    private var mHandler: MyHandler? = null
    private var mMyApplication: MyApplication? = null
    private val mPermissionList = ArrayList<String>()
    private val mPermissions = arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE )
    private var mOkHttpUtils: OkHttpUtils? = null
    /**
     * Extras passed in by a notification launch; when present the ad is skipped and the bundle is
     * forwarded to MainActivity.
     */
    private var mNotifyBundle: Bundle? = null

    /**
     * Posted by permissionOver with a delay and run on the handler's thread.
     */
    internal var mLoginCheckRunnable: Runnable = Runnable { isLogined() }

    /**
     * Chooses the next screen once login data and any ad image are ready. For example, with
     * show_ad_date saved at 1,000,000 ms and now at 1,150,000 ms, the gap of 150,000 is at most
     * 180,000, so MainActivity opens without the ad. At 1,200,000 ms the gap is 200,000, so the ad
     * is shown if a cached image URL exists.
     */
    private fun loginSuccess() {
        if (mNotifyBundle != null) {
            navigateToMainActivity()
        } else {
            // A missing timestamp defaults to 0, which always falls through to the image check.
            val time = sp?.getLong("show_ad_date", 0L) ?: 0L
            if (time != 0L && System.currentTimeMillis() - time <= AD_OUT_TIME * 1000) {
                navigateToMainActivity()
            } else if (TextUtils.isEmpty(sp?.getString("splash_ad_image", ""))) {
                navigateToMainActivity()
            } else {
                navigateToAdActivity()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)

        setContentView(R.layout.activity_splash)

        mNotifyBundle = intent.getBundleExtra("notify_bundle")

        // Created here on the main thread, so the handler uses the main looper and loginSuccess
        // runs there even when triggered from the download thread.
        mHandler = MyHandler(this)

        mOkHttpUtils = OkHttpUtils()
        mMyApplication = application as MyApplication
        sp = getSharedPreferences("user_config", Context.MODE_PRIVATE)
        mIsFirst = sp?.getBoolean("is_first", true) ?: true

        // Starts the delayed login check.
        permissionOver()
    }

    /**
     * On API 23 and up, collects the permissions from mPermissions that are still denied and
     * requests only those. Whether they are granted, denied or already held, it continues with
     * permissionOver, so a refusal does not stop startup. Below API 23 permissions are granted at
     * install time, so it continues directly.
     */
    private fun checkPermission() {
        // 版本判断
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Cleared first so a repeated call does not request the same permission twice.
            mPermissionList.clear()

            for (permission in mPermissions) {
                if (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_DENIED) {
                    mPermissionList.add(permission)
                }
            }

            // 判断是否为空
            if (mPermissionList.isEmpty()) {
                LogUtils.d(TAG, "权限全部通过")
                permissionOver()
            } else {
                LogUtils.d(TAG, "申请权限")
                val back = object : PermissionCallBack {
                    override fun onGrant() {
                        LogUtils.d(TAG, "申请权限成功")
                        permissionOver()
                    }

                    override fun onDeny(permissions: Array<out String>?) {
                        LogUtils.d(TAG, "申请权限失败")
                        permissionOver()
                    }
                }
                requestPermission(this, back, *mPermissionList.toTypedArray())
            }
        } else {
            permissionOver()
        }
    }

    private fun permissionOver() {
        LogUtils.d(TAG, "permissionOver")
        // The 2000 ms delay keeps the splash layout on screen before any navigation.
        mHandler?.postDelayed(mLoginCheckRunnable, 2000)
    }

    /**
     * An empty or absent token in the "user_login" preferences sends the user to the login screen;
     * otherwise the token is checked with the server.
     */
    fun isLogined() {
        var loginToken = getSharedPreferences("user_login", Context.MODE_PRIVATE).getString("login_token", "")
        // Logs only whether a token exists, masking its value.
        LogUtils.d(TAG, "loginToken:" + if (TextUtils.isEmpty(loginToken)) "" else "***")

        if (!TextUtils.isEmpty(loginToken)) {
            autoLogin(loginToken)
        } else {
            navigateToLoginActivity()
        }
    }

    /**
     * Posts the token to the auto-login endpoint. A transport failure, a null parse result, a
     * non-zero errorCode or missing data all lead to the login screen. Success stores the user
     * info and continues to the ad-image step.
     */
    private fun autoLogin(token: String) {
        val callback = object : OkHttpUtils.ResponseCallback {
            override fun onFail(errorStr: String?) {
                LogUtils.d(TAG, "auto_login:${errorStr}")
                navigateToLoginActivity()
            }

            override fun onResponse(responseStr: String?) {
                LogUtils.d(TAG, "auto_login:${responseStr}")
                val listType =  object : TypeToken<Result<LoginInfo>>(){}.type
                val result: Result<LoginInfo>? = JsonParser.jsonToList(responseStr, listType)
                if (result != null && result.errorCode == 0 && result.data != null) {
                    // Keeps the login in memory on the application object and also as JSON under
                    // login_info_sp in user_config.
                    mMyApplication?.mIsLogin = true
                    mMyApplication?.loginInfo = result.data
                    val gson = Gson()
                    val jsonStr = gson.toJson(result.data)
                    getSharedPreferences("user_config", Context.MODE_PRIVATE).edit().putString("login_info_sp", jsonStr).apply()
                    // data was null-checked above, so the !! cannot throw here.
                    mApplication.setmFinanceData(result.data!!.power_info)

                    downloadAdImg()
                } else {
                    navigateToLoginActivity()
                }
            }
        }

        mOkHttpUtils?.OkHttpPost(getParams(token), "https://mall.example/index.php/Api/FranchiseUser/auto_login", callback)
    }

    /**
     * The device field joins the app version name and the device model in the form
     * versionName|android:model.
     */
    fun getParams(token: String): Map<String, String> {
        return hashMapOf(Pair("login_token", token),
                     Pair("device", CommonUtil.getVersionName(this) + "|" + "android:" + Build.MODEL)
                )
    }

    private fun navigateToMainActivity() {
        val intent = Intent(this, MainActivity::class.java)
        // Forwards the notification bundle under the same key.
        mNotifyBundle?.let { intent.putExtra("notify_bundle", it) }
        startActivity(intent)
        finish()
    }

    private fun navigateToAdActivity() {
        val intent = Intent(this, SplashAdActivity::class.java)
        startActivity(intent)
        finish()
    }

    private fun navigateToLoginActivity() {
        LogUtils.d(TAG, "navigateToLoginActivity")
        val intent = Intent(this, LoginActivity::class.java)
        startActivity(intent)
        finish()
    }

    /**
     * Syncs the cached splash ad with the splash_image URL from login. With no URL, it clears the
     * cached URL and deletes the file, so loginSuccess then skips the ad. A cached URL equal to
     * the new one reuses the existing file. Otherwise the image downloads on a background thread.
     */
    private fun downloadAdImg() {
        val img = mMyApplication?.loginInfo?.splash_image
        if (TextUtils.isEmpty(img)) {
            sp?.edit()?.putString("splash_ad_image", "")?.apply()
            File(filesDir, "advertise").delete()
            mHandler?.sendEmptyMessage(1)
        } else if (sp != null) {
            val adImgPath = sp?.getString("splash_ad_image", "")
            if (!TextUtils.isEmpty(adImgPath) && adImgPath == mMyApplication?.loginInfo?.splash_image) {
                mHandler?.sendEmptyMessage(1)
            } else {
                Thread(DownloadRunnable()).start()
            }
        }
    }

    /**
     * Holds the activity weakly so a pending message does not keep a finished activity alive;
     * messages that arrive after the activity is collected are dropped.
     */
    private class MyHandler(activity: SplashActivity) : Handler() {
        internal var mActivity: WeakReference<SplashActivity>? = WeakReference<SplashActivity>(activity)

        override fun handleMessage(msg: Message) {
            if (mActivity != null && mActivity?.get() != null) {
                when(msg.what) {
                    1 -> {
                        mActivity?.get()?.loginSuccess()
                    }
                }
            }
        }
    }

    /**
     * Inner class so it can reach the activity's filesDir, sp and mHandler; it runs off the main
     * thread because Android throws on network I/O there.
     */
    inner class DownloadRunnable: Runnable {
        private var inputStream: InputStream? = null
        private var fos: FileOutputStream? = null

        override fun run() {
            try {
                // A null or malformed URL throws here and is handled by the catch below, which
                // still proceeds.
                val url = URL(mMyApplication?.loginInfo?.splash_image)
                val conn = url.openConnection() as HttpURLConnection
                // Three-second connect and read timeouts bound how long the splash waits on a slow
                // server.
                conn.setConnectTimeout(3000)
                conn.setReadTimeout(3000);
                conn.connect();
                if (conn.getResponseCode() == 200) {
                    val file = File(filesDir, "advertise")
                    LogUtils.d("filePath", file.absolutePath)
                    inputStream = conn.getInputStream();
                    fos = FileOutputStream(file)
                    // Copies in 1024-byte chunks until read returns -1 at end of stream,
                    // overwriting any earlier advertise file.
                    val buffer = ByteArray(1024)
                    var len = -1
                    len = inputStream?.read(buffer) ?: -1
                    while (len != -1) {
                        fos?.write(buffer, 0, len)
                        len = inputStream?.read(buffer) ?: -1
                    }

                    // The URL and link are saved only after the whole file is written, so a cached
                    // URL follows a completed copy.
                    sp?.let {
                        it.edit().putString("splash_ad_image", mMyApplication?.loginInfo?.splash_image).putString("splash_ad_link_url", mMyApplication?.loginInfo?.splash_link).apply()
                    }

                    mHandler?.sendEmptyMessage(1)
                } else {
                    // A non-200 status still proceeds, leaving the cached URL unchanged.
                    mHandler?.sendEmptyMessage(1)
                }
            } catch (e: Exception) {
                LogUtils.d(TAG, "error:${e.toString()}")
                mHandler?.sendEmptyMessage(1)
            } finally {
                // Streams are closed whether or not the copy succeeded; a close error is only
                // printed.
                try {
                    inputStream?.close()
                    fos?.close()
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }
        }

    }

}
