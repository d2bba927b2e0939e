/*
 * Lets a user rate an ordered good with one to five stars, write review text, attach up to three
 * pictures and post the review. The order, good and attribute ids and a cover image URL arrive as
 * intent extras in onCreate. Pictures come either from the camera, after a runtime permission
 * check, or from a multi-choice album picker. Both paths fill mPickFileList and call uploadPic,
 * which on success appends local paths for the grid and server URLs for the review. Network
 * callbacks report back through MyHandler message codes, which become overlay changes, toasts or
 * finishing with RESULT_OK, and pub sends the form built by getParams_2.
 */
package com.pelnodor.franchise.activity

import android.Manifest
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
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.Toast

import com.bumptech.glide.Glide
import com.google.gson.reflect.TypeToken
import com.pelnodor.franchise.R
import com.pelnodor.franchise.adapter.UpLoadPicAdapter
import com.pelnodor.franchise.base.SuperBaseActivity
import com.pelnodor.franchise.bean.Result
import com.pelnodor.franchise.utils.DensityUtil
import com.pelnodor.franchise.utils.JsonParser
import com.pelnodor.franchise.utils.LogUtils
import com.pelnodor.franchise.utils.OkHttpUtils
import com.pelnodor.franchise.view.MyGridLayoutManager
import com.yanzhenjie.album.Action
import com.yanzhenjie.album.Album
import com.yanzhenjie.album.AlbumFile

import kotlinx.android.synthetic.main.activity_pub_comment.*

import java.io.File
import java.lang.ref.WeakReference
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class PubCommentActivity : SuperBaseActivity() {

    /**
     * Log tag for the upload and post responses.
     */
    private val TAG = "PubCommentActivity"

    /**
     * Created in onCreate, so it is bound to the main looper; network callbacks post to it to
     * reach the UI thread.
     */
    private var mHandler: MyHandler? = null
    private var mOkHttpUtils: OkHttpUtils? = null
    /**
     * Caps the total number of pictures. onLastClick refuses once mPicPathDatas reaches it, and
     * the album picker is limited to the remaining room, e.g. with one picture attached 3 - 1 = 2
     * more.
     */
    private val MAX_UPLOAD_PIC_COUNT = 3

    private var mOrderId : String? = null
    private var mGoodId : String? = null
    private var mAttrId : String? = null
    private val CAMERA_PERMISSION_REQUEST_CODE = 100
    private val TAKE_PHOTO_REQUEST_CODE = 123
    private val PIC_PIC_REQUEST_CODE = 124
    /**
     * Set by takePhoto before the camera starts and read back in onActivityResult, because the
     * camera writes to this file rather than returning it in the result intent.
     */
    private var mImagePath : String? = null

    private var mStars = ArrayList<ImageView>()
    /**
     * Defaults to five stars and is sent as the grade unless a star is tapped.
     */
    private var mScore = 5
    private var mAdapter : UpLoadPicAdapter? = null
    /**
     * Server URLs in upload order. Each successful upload appends to this list and to
     * mPicPathDatas together, so index i refers to the same picture in both.
     */
    private val mPicUrlPathDatas = ArrayList<String>()
    /**
     * Local paths; the adapter is given this same list, so appends appear after
     * notifyDataSetChanged.
     */
    private var mPicPathDatas = ArrayList<String>()
    /**
     * Holds only the current batch and is cleared before each new camera or album result.
     */
    private val mPickFileList = ArrayList<String>()
    /**
     * Captured when confirm is clicked and read by getParams_2.
     */
    private var mContentStr : String? = null
    private var mImgUrlStr : String? = null
    /**
     * Holds the activity weakly, so messages that arrive after the activity is gone are dropped by
     * the get() check instead of touching a dead screen.
     */
    private class MyHandler(activity: PubCommentActivity): Handler() {
        internal var mActivity : WeakReference<PubCommentActivity>? = WeakReference<PubCommentActivity>(activity)

        // 1: comment posted, 2: error text in obj, 3: upload failed, 4: upload done
        override fun handleMessage(msg: Message) {
            if (mActivity != null) {
                if (mActivity?.get() != null) {
                    when (msg.what) {
                        1 -> {
                            mActivity?.get()?.pubSuccess()
                        }

                        2 -> {
                            mActivity?.get()?.unknownError((msg.obj as String))
                        }

                        3 -> {
                            mActivity?.get()?.picFail()
                        }

                        4 -> {
                            mActivity?.get()?.picSuccess()
                        }
                    }
                }
            }
        }
    }

    /**
     * Hides the overlays shown by uploadPic and refreshes the grid, since both lists were already
     * appended in the upload callback.
     */
    private fun picSuccess() {
        mLoadingView.visibility = View.GONE
        mMaskView.visibility = View.GONE
        mAdapter?.notifyDataSetChanged()
    }

    /**
     * Hides the overlays; the lists are untouched on failure, so the grid keeps its previous
     * pictures.
     */
    private fun picFail() {
        mLoadingView.visibility = View.GONE
        mMaskView.visibility = View.GONE
        showToast("文件上传失败")
    }

    /**
     * RESULT_OK tells the caller the review was posted before this screen closes.
     */
    private fun pubSuccess() {
        showToast("评论成功")
        setResult(RESULT_OK)
        finish()
    }

    private fun unknownError(errorStr: String) {
        showToast(errorStr)
    }

    /**
     * The handler and HTTP helper are made, and the extras read, before initView and initEvent
     * because those use them, e.g. initView loads mImgUrlStr.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pub_comment)
        mOkHttpUtils = OkHttpUtils()
        mHandler = MyHandler(this)
        mOrderId = intent.getStringExtra("order_id")
        mGoodId = intent.getStringExtra("good_id")
        mAttrId = intent.getStringExtra("good_attr_id")
        mImgUrlStr = intent.getStringExtra("cover")
        initView()
        initEvent()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // An empty result means the request was interrupted; returning here avoids indexing
        // grantResults[0].
        if (requestCode == CAMERA_PERMISSION_REQUEST_CODE && grantResults.isEmpty()) return
        // Granted goes straight to the camera. Otherwise, when
        // shouldShowRequestPermissionRationale returns false, showRationale explains why the
        // camera is needed.
        if (requestCode == CAMERA_PERMISSION_REQUEST_CODE && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            takePhoto()
        } else if (!ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.CAMERA)) {
            showRationale("获取相机权限", "我们需要获取相机权限，完成拍照功能；否则，你将无法拍照")
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            TAKE_PHOTO_REQUEST_CODE -> {
                // Only a successful capture is uploaded, as a one-file batch made from mImagePath.
                if (resultCode == RESULT_OK) {
                    mPickFileList.clear()
                    mPickFileList.add(mImagePath ?: "")
                    uploadPic()
                }
            }
        }
    }

    private fun initView() {
        // Four-column grid over mPicPathDatas.
        mRecyclerView.layoutManager = MyGridLayoutManager(this@PubCommentActivity, 4)
        mAdapter = UpLoadPicAdapter(this@PubCommentActivity, mPicPathDatas)
        mRecyclerView.adapter = mAdapter

        if (!TextUtils.isEmpty(mImgUrlStr)) {
            // The cover is loaded at 80dp square, converted to pixels.
            Glide.with(this@PubCommentActivity)
                    .load(mImgUrlStr)
                    .override(DensityUtil.dip2px(this@PubCommentActivity, 80f), DensityUtil.dip2px(this@PubCommentActivity, 80f))
                    .into(mGoodImg)
        }
    }

    private fun initEvent() {
        // The order here matters: changeStar maps list index 0..4 to one to five stars.
        mStars.add(mStar1)
        mStars.add(mStar2)
        mStars.add(mStar3)
        mStars.add(mStar4)
        mStars.add(mStar5)

        mStar1.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                changeStar(1)
            }
        })

        mStar2.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                changeStar(2)
            }
        })

        mStar3.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                changeStar(3)
            }
        })

        mStar4.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                changeStar(4)
            }
        })

        mStar5.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                changeStar(5)
            }
        })

        mAdapter?.setOnLastClickListener(object : UpLoadPicAdapter.OnLastClickListener {
            override fun onLastClick() {
                // The adapter's last cell adds a picture, unless the cap is already reached.
                if (mPicPathDatas.size >= MAX_UPLOAD_PIC_COUNT)
                    showToast("最多可以上传${MAX_UPLOAD_PIC_COUNT}张图片！")
                else
                    this@PubCommentActivity.showPictureDailog()
            }
        })

        mAdapter?.setOnDeleteClickListener(object : UpLoadPicAdapter.OnDeleteClickListener {
            override fun onDeleteClick(position: Int) {
                // Drops the server URL at the clicked position so that picture is not sent with
                // the review.
                mPicUrlPathDatas.removeAt(position)
            }
        })

        mConfirm.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                // Empty text blocks posting; TextUtils.isEmpty checks length only, so text of
                // spaces passes.
                mContentStr = mContentEtv.text.toString()
                if (TextUtils.isEmpty(mContentStr))
                    showToast("请输入评论内容")
                else
                    pub()
            }
        })
    }

    /**
     * Fills the first score stars and empties the rest, e.g. score 3 gives indices 0–2 the star
     * drawable and 3–4 star2.
     */
    private fun changeStar(score: Int) {
        mScore = score

        mStars.forEachIndexed { index, imageView ->
            if (index < score) {
                imageView.setImageResource(R.drawable.star)
            } else {
                imageView.setImageResource(R.drawable.star2)
            }
        }
    }

    fun showPictureDailog() {
        val builder = AlertDialog.Builder(this)
        builder.setItems(arrayOf("拍摄照片", "选择照片", "取消"),
                object : DialogInterface.OnClickListener {
                    override fun onClick(p0: DialogInterface?, which: Int) {
                        // Item 0 goes through the permission check, item 1 opens the album, and
                        // item 2 has no case, so the dialog just closes.
                        when (which) {
                            0 -> checkCameraPermission()
                            1 -> pickPhoto()
                        }
                    }
                })
        val dialog = builder.create()
        dialog.show()
    }

    private fun checkCameraPermission() {
        // Runtime permissions exist from API 23; below that the permission is granted at install,
        // so the camera opens directly.
        if (Build.VERSION.SDK_INT >= 23) {
            if (ContextCompat.checkSelfPermission(this@PubCommentActivity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                takePhoto()
            } else {
                ActivityCompat.requestPermissions(this@PubCommentActivity, arrayOf(Manifest.permission.CAMERA), CAMERA_PERMISSION_REQUEST_CODE)
            }
        } else {
            takePhoto()
        }
    }

    private fun takePhoto() {
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            val dir = getExternalFilesDir(Environment.DIRECTORY_PICTURES).absolutePath
            // The name is the current time to the second plus .jpg, placed in the app's external
            // pictures directory.
            val fileName = "/" + SimpleDateFormat("yyyyMMddHHmmss", Locale.CHINA).format(Date()) + ".jpg"
            val file = File(dir, fileName)
            mImagePath = file.absolutePath
            val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            val fileUri: Uri

            if (Build.VERSION.SDK_INT >= 24) {
                fileUri = FileProvider.getUriForFile(this, "com.pelnodor.franchise", file)
                intent.flags = Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION
            } else {
                fileUri = Uri.fromFile(file)
            }

            intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri)

            startActivityForResult(intent, TAKE_PHOTO_REQUEST_CODE)
        } else {
            Toast.makeText(this, "内存卡不存在!", Toast.LENGTH_LONG).show()
        }
    }

    private fun pickPhoto() {
        // Multi-choice picker with its own camera entry and two columns, limited to the remaining
        // picture slots.
        Album.image(this)
                .multipleChoice()
                .camera(true)
                .columnCount(2)
                .selectCount(MAX_UPLOAD_PIC_COUNT - mPicPathDatas.size)
                .onResult(object : Action<ArrayList<AlbumFile>> {
                    override fun onAction(source: Int, result: ArrayList<AlbumFile>) {
                        // The chosen paths replace the batch before uploading.
                        mPickFileList.clear()
                        result.forEach({ mPickFileList.add(it.path) })
                        uploadPic()
                    }
                })
                .onCancel(object : Action<String> {
                    override fun onAction(source: Int, result: String) {
                        showToast("用户取消了选择")
                    }
                })
                .start()
    }

    private fun uploadPic() {
        // The loading view and mask stay up until MyHandler receives 3 or 4.
        mLoadingView.visibility = View.VISIBLE
        mMaskView.visibility = View.VISIBLE

        val fileMap = HashMap<String, File>()
        // Files are keyed pic0, pic1 and so on by their index in the batch.
        mPickFileList.forEachIndexed({ index, s ->
            fileMap.put("pic" + index, File(s))
        })

        mOkHttpUtils?.uploadFile("https://pic.teashop.example/index.php/ymd/upload/layui_app_image", fileMap, object : OkHttpUtils.ResponseCallback {
            override fun onResponse(responseStr: String?) {
                LogUtils.d(TAG, "uploadPic:" + responseStr)

                var result = JsonParser.jsonToList<Result<List<String>>>(responseStr, object : TypeToken<Result<List<String>>>() {}.type)

                // Success needs a parsed result with errorCode 0 and non-null data. Only then are
                // the local paths and returned URLs appended, and message 4 refreshes the UI on
                // the main thread.
                if (result != null && result.errorCode == 0 && result.data != null) {
                    mPicPathDatas.addAll(mPickFileList)
                    mPicUrlPathDatas.addAll(result.data!!)
                    mHandler?.sendEmptyMessage(4)
                } else {
                    mHandler?.sendEmptyMessage(3)
                }
            }

            override fun onFail(errorStr: String?) {
                LogUtils.d(TAG, "uploadPicError:" + errorStr)
                mHandler?.sendEmptyMessage(3)
            }
        })
    }

    private fun pub() {
        // A network failure or a response that is neither errorCode 0 nor 1 shows the generic
        // unknown_error string, while errorCode 1 shows the server's errorMessage. Success sends
        // message 1, which finishes the screen.
        mOkHttpUtils?.OkHttpPost(getParams_2(), "https://mall.teashop.example/index.php/Api/franchise_order/save_good_evaluation", object : OkHttpUtils.ResponseCallback {
            override fun onFail(errorStr: String?) {
                LogUtils.d(TAG, errorStr)
                var msg = mHandler?.obtainMessage()
                msg?.what = 2
                msg?.obj = resources.getString(R.string.unknown_error)
                mHandler?.sendMessage(msg)
            }

            override fun onResponse(responseStr: String?) {
                LogUtils.d(TAG, "responseStr:" + responseStr)
                var result = JsonParser.jsonToList<Result<String>>(responseStr, object : TypeToken<Result<String>>() {}.type)

                if (result != null && result.errorCode == 0) {
                    mHandler?.sendEmptyMessage(1)
                } else {
                    if (result != null && result.errorCode == 1) {
                        var msg = mHandler?.obtainMessage()
                        msg?.what = 2
                        msg?.obj = result.errorMessage
                        mHandler?.sendMessage(msg)
                    } else {
                        var msg = mHandler?.obtainMessage()
                        msg?.what = 2
                        msg?.obj = resources.getString(R.string.unknown_error)
                        mHandler?.sendMessage(msg)
                    }
                }
            }
        })
    }

    /**
     * Builds the review form. Each URL is followed by a comma, e.g. URLs a and b give "a,b," and
     * no pictures give an empty string. Missing ids or login info become empty strings.
     */
    fun getParams_2(): Map<String, String> {
        val params = HashMap<String, String>()

        var picStr = ""
        mPicUrlPathDatas.forEachIndexed { index, s ->
            picStr += s + ","
        }

        params.put("user_id", mApplication?.getLoginInfo()?.id ?: "")
        params.put("order_id", mOrderId ?: "")
        params.put("good_id", mGoodId ?: "")
        params.put("good_attr_id", mAttrId ?: "")
        params.put("content", mContentStr ?: "")
        // Sent as text, one to five.
        params.put("grade", "$mScore")
        params.put("images", picStr)

        return params
    }
}
