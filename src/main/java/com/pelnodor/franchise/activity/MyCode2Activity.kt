/*
 * Shows a poster for the logged-in user: it fetches the poster info, loads the poster image, draws
 * a QR code on top of it, and lets the user save the composed poster view as a PNG. The network
 * callbacks never touch views. They store the result in mPostInfo and send a message to MyHandler,
 * where what code 1 means success and what code 2 means toast the String in obj. MyHandler is
 * created in onCreate, so it delivers on the main thread, and it reaches the activity only through
 * a weak reference.
 */
package com.pelnodor.franchise.activity

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Message
import android.view.View
import android.widget.RelativeLayout
import com.bumptech.glide.Glide
import com.google.gson.reflect.TypeToken
import com.pelnodor.franchise.R
import com.pelnodor.franchise.base.SuperBaseActivity
import com.pelnodor.franchise.bean.PostInfo
import com.pelnodor.franchise.bean.Result
import com.pelnodor.franchise.utils.DensityUtil
import com.pelnodor.franchise.utils.JsonParser
import com.pelnodor.franchise.utils.LogUtils
import com.pelnodor.franchise.utils.OkHttpUtils
import com.pelnodor.franchise.utils.QRCodeUtil
import com.pelnodor.franchise.utils.ScreenUtils
import kotlinx.android.synthetic.main.activity_my_code2.*
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.lang.ref.WeakReference
import java.util.HashMap

class MyCode2Activity : SuperBaseActivity(){

    private val TAG = "MyCode2Activity"

    private var mOkHttpUtils: OkHttpUtils? = null
    private var mHandler: MyHandler? = null
    private var mPostInfo : PostInfo? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_my_code2)

        calculateViewHeight(mStatusView)

        mHandler = MyHandler(this)

        mOkHttpUtils = OkHttpUtils()

        val screenWidth = ScreenUtils.getScreenWidth(this)

        // This runs after the view is attached and sizes the poster from the screen width minus
        // 20dp. For example, with a width of 1080 and dip2px returning 60: (1080-60)*1333/750 =
        // 1812 px tall, and the QR code's top margin is 1812*54/100 = 978 px. Both use integer
        // division.
        img.post {
            val mHeight = (screenWidth - DensityUtil.dip2px(this, 20f)) * 1333 / 750
            val layoutParams = img.layoutParams
            layoutParams.height = mHeight
            img.layoutParams = layoutParams
            val layoutParams2 = img_qrcode.layoutParams as RelativeLayout.LayoutParams
            layoutParams2.topMargin =  mHeight * 54 / 100
            img_qrcode.layoutParams = layoutParams2
        }

        loadInfo()

        mTvSave.setOnClickListener {
            savePicture(mViewPost)
        }
    }

    /**
     * 海报信息
     */
    private fun loadInfo() {
        // There are three outcomes: a transport failure, a parsed result with errorCode other than
        // 0 or with null data, or success. Only the success path sets mPostInfo. The others
        // forward a toast text through message code 2.
        mOkHttpUtils?.OkHttpPost(getParams_2(), "https://mall.demostore.example/index.php/Api/franchise_user/get_poster_info", object : OkHttpUtils.ResponseCallback{
            override fun onFail(errorStr: String?) {
                LogUtils.d(TAG, errorStr)

                val message = mHandler?.obtainMessage()
                message?.what = 2
                message?.obj = resources.getString(R.string.unknown_error)
                mHandler?.sendMessage(message)
            }

            override fun onResponse(responseStr: String?) {
                LogUtils.d(TAG, responseStr)

                val type = object : TypeToken<Result<PostInfo>>() {}.type
                val result = JsonParser.jsonToList<Result<PostInfo>>(responseStr, type)

                if (result != null){
                    if (result.errorCode == 0 && result.data != null){
                        // mPostInfo must be assigned before the message is sent, because
                        // loadSuccess reads it when the handler delivers code 1.
                        mPostInfo = result.data
                        mHandler?.sendEmptyMessage(1)
                    }else{
                        val message = mHandler?.obtainMessage()
                        message?.what = 2
                        // The server's errorMessage is sent as the obj, and handleMessage casts
                        // obj to String.
                        message?.obj = result.errorMessage
                        mHandler?.sendMessage(message)
                    }
                }else {
                    val message = mHandler?.obtainMessage()
                    message?.what = 2
                    message?.obj = resources.getString(R.string.unknown_error)
                    mHandler?.sendMessage(message)
                }
            }
        })
    }

    /**
     * The only parameter is the logged-in user's id, so the poster returned is specific to that
     * user.
     */
    private fun getParams_2(): Map<String, String?>? {
        val params: MutableMap<String, String?> = HashMap()
        params["uid"] = mApplication.loginInfo.id
        return params
    }

    /**
     * This is reached only through handler code 1. The null check covers a message delivered after
     * mPostInfo was cleared or never set.
     */
    private fun loadSuccess() {
        if (mPostInfo != null){
            Glide.with(this).load(mPostInfo?.image).into(img)

            // The QR bitmap is rendered at 100dp square in pixels, using the qrcode string from
            // the response.
            val bitmap = QRCodeUtil.createQRCodeBitmap(mPostInfo?.qrcode, DensityUtil.dip2px(this, 100f), DensityUtil.dip2px(this, 100f), null)
            img_qrcode.setImageBitmap(bitmap)
        }
    }

    /**
     * 保存图片到相册
     */
    private fun savePicture(view : View) {
        // The poster is captured from what is currently drawn, so it includes the QR overlay and
        // whatever image has loaded by the time of the tap.
        val bitmap = loadBitmapFromView(view)

        val appDir = File(Environment.getExternalStorageDirectory().absolutePath + File.separator + "demostore")
        if (!appDir.exists()) {
            appDir.mkdir()
        }
        // The current time in milliseconds gives each save its own file name.
        val fileName = System.currentTimeMillis().toString() + ".png"
        val file = File(appDir, fileName)

        var fos: FileOutputStream? = null
        try {
            fos = FileOutputStream(file)
            // PNG is lossless, so the quality value 90 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 90, fos)

            // 最后通知图库更新
            val uri = Uri.fromFile(file)
            // The media scanner broadcast makes the new file appear in the gallery.
            this.sendBroadcast(Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri))

            showToast("保存成功")
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
            showToast("保存失败")
        } finally {
            try {
                fos?.flush()
                fos?.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
    }

    /**
     * This requires a view that has already been laid out with a nonzero width and height, because
     * createBitmap rejects zero dimensions.
     */
    private fun loadBitmapFromView(v: View): Bitmap {
        val width = v.width
        val height = v.height
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.WHITE)
        /** 如果不设置canvas画布为白色，则生成透明  */
        v.draw(canvas)
        return bitmap
    }

    /**
     * The weak reference lets a finishing activity be garbage-collected even if messages are still
     * queued. Messages that arrive after that are dropped.
     */
    private class MyHandler(activity: MyCode2Activity) : Handler() {
        internal var mActivity: WeakReference<MyCode2Activity>? = null

        init {
            mActivity = WeakReference(activity)
        }

        override fun handleMessage(msg: Message) {
            val activity = mActivity?.get() ?: return
            when (msg.what) {
                1 -> activity.loadSuccess()
                2 -> activity.showToast(msg.obj as String)
            }
        }
    }
}
