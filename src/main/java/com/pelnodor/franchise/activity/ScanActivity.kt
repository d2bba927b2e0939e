/*
 * Runs a full-screen QR scanner and returns what it decodes to the calling screen. onCreate embeds
 * a lib_zxing CaptureFragment with the frag_scan layout and connects analyzeCallback to it. The
 * bottom dialog offers two other paths: decode a gallery image, or open the user's own code
 * screen. Each decode that sets a result puts CodeUtils.RESULT_TYPE and RESULT_STRING into the
 * result Intent with RESULT_OK, then finishes.
 */
package com.pelnodor.franchise.activity

import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.provider.MediaStore
import android.view.Window
import android.view.WindowManager
import android.widget.TextView

import com.pelnodor.franchise.R
import com.pelnodor.franchise.activityresult.ResultCallback
import com.pelnodor.franchise.base.SuperBaseActivity
import com.pelnodor.franchise.extend.startActivityForResult
import com.pelnodor.franchise.utils.CommonUtil
import com.pelnodor.franchise.utils.LogUtils
import com.pelnodor.franchise.view.BottomDialog
import com.uuzuche.lib_zxing.activity.CaptureFragment
import com.uuzuche.lib_zxing.activity.CodeUtils
import kotlinx.android.synthetic.main.activity_scan.*

/**
 * 扫码界面
 */
class ScanActivity : SuperBaseActivity() {

    private val TAG = "ScanActivity"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // requestWindowFeature must be called before setContentView, because the framework throws
        // once content has been set, so these calls have to stay in this order.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN)
        setContentView(R.layout.activity_scan)
        val captureFragment = CaptureFragment()
        // 为二维码扫描界面设置定制化界面
        CodeUtils.setFragmentArgs(captureFragment, R.layout.frag_scan)
        // analyzeCallback is a property whose initializer runs in the constructor, so it is
        // already non-null here even though it is declared below onCreate.
        captureFragment.setAnalyzeCallback(analyzeCallback)
        supportFragmentManager.beginTransaction().replace(R.id.fl_my_container, captureFragment).commit()
        initEvent()
    }

    /**
     * 二维码解析回调函数
     */
    internal var analyzeCallback: CodeUtils.AnalyzeCallback = object : CodeUtils.AnalyzeCallback {
        // On a live-scan success, the decoded text goes back under RESULT_STRING with RESULT_TYPE
        // set to RESULT_SUCCESS, and then the screen closes.
        override fun onAnalyzeSuccess(mBitmap: Bitmap, result: String) {
            val resultIntent = Intent()
            val bundle = Bundle()
            bundle.putInt(CodeUtils.RESULT_TYPE, CodeUtils.RESULT_SUCCESS)
            bundle.putString(CodeUtils.RESULT_STRING, result)
            resultIntent.putExtras(bundle)
            setResult(RESULT_OK, resultIntent)
            finish()
        }

        // A failed decode still reports RESULT_OK, with RESULT_FAILED and an empty string, so the
        // caller must read RESULT_TYPE rather than the result code.
        override fun onAnalyzeFailed() {
            val resultIntent = Intent()
            val bundle = Bundle()
            bundle.putInt(CodeUtils.RESULT_TYPE, CodeUtils.RESULT_FAILED)
            bundle.putString(CodeUtils.RESULT_STRING, "")
            resultIntent.putExtras(bundle)
            setResult(RESULT_OK, resultIntent)
            finish()
        }
    }

    private fun initEvent() {
        mBackView.setOnClickListener { finish() }
        mMoreView.setOnClickListener { showDialog() }
    }

    private fun showDialog() {
        // Each option dismisses the dialog before acting, so the dialog is not left open over the
        // gallery picker or the next screen.
        val dialog = BottomDialog(this, true, true)
        val inflate = layoutInflater.inflate(R.layout.dialog_scan, null)
        val photoText = inflate.findViewById<TextView>(R.id.dialog_photo)
        val myCodeText = inflate.findViewById<TextView>(R.id.dialog_my_code)
        photoText.setOnClickListener {
            dialog.dismiss()
            pickPhoto()
        }
        myCodeText.setOnClickListener {
            dialog.dismiss()
            navigateToMyCode()
        }
        dialog.setView(inflate)
        dialog.show()
    }

    /**
     * 从图库中选择二维码图片
     */
    private fun pickPhoto() {
        val intent = Intent(Intent.ACTION_PICK)
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*")
        startActivityForResult(intent, object : ResultCallback {
            override fun onResult(data: Intent?) {
                // If the picker returns a null Intent, nothing happens: no result is set and no
                // message is shown.
                if (data != null) {
                    try {
                        val imagePath: String = if (data.dataString!!.contains("content")) {
                            CommonUtil.getRealPathFromURI(this@ScanActivity, data.data)
                        } else {
                            data.dataString!!.replace("file://", "")
                        }
                        CodeUtils.analyzeBitmap(imagePath, object : CodeUtils.AnalyzeCallback {
                            override fun onAnalyzeSuccess(mBitmap: Bitmap, result: String) {
                                val resultIntent = Intent()
                                val bundle = Bundle()
                                bundle.putInt(CodeUtils.RESULT_TYPE, CodeUtils.RESULT_SUCCESS)
                                bundle.putString(CodeUtils.RESULT_STRING, result)
                                resultIntent.putExtras(bundle)
                                setResult(RESULT_OK, resultIntent)
                                finish()
                            }

                            // Unlike the live scanner, a gallery image that fails to decode keeps
                            // this screen open and sets no result, so the user can pick another
                            // image.
                            override fun onAnalyzeFailed() {
                                LogUtils.d(TAG, "onAnalyzeFailed")
                                showToast("解析二维码失败")
                            }
                        })
                    } catch (e: Exception) {
                        LogUtils.d(TAG, "e:$e")
                        showToast("解析二维码失败")
                    }
                }
            }
        })
    }

    /**
     * 跳转到我的二维码
     */
    private fun navigateToMyCode() {
        // The scanner is not finished here, so pressing back on the code screen returns to
        // scanning.
        startActivity(Intent(this, MyCode2Activity::class.java))
    }

}
