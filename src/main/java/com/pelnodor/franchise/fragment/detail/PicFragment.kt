/*
 * Shows a product's content in an X5 WebView and passes image taps from the page back to the app.
 * The root view is inflated once and reused whenever the fragment's view is recreated, and
 * one-time setup is guarded by flags. The page calls the bridge registered as "JWT"; showPic
 * stores the URL and posts message 1 to MyHandler, which calls showPicDialog to post a
 * SavePicMessage with the image URL and good id on EventBus. refreshUi must be called after
 * onViewCreated.
 */
package com.pelnodor.franchise.fragment.detail

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.support.v4.app.Fragment
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.widget.RelativeLayout
import com.pelnodor.franchise.R
import com.pelnodor.franchise.bean.eventMessage.SavePicMessage
import com.pelnodor.franchise.utils.LogUtils
import com.tencent.smtt.sdk.WebView
import com.tencent.smtt.sdk.WebViewClient
import org.greenrobot.eventbus.EventBus
import java.lang.ref.WeakReference

class PicFragment: Fragment() {
    private val TAG = "PicFragment"
    private var mRootView: View? = null
    /**
     * Set by the first refreshUi call, so content is loaded at most once per fragment instance.
     */
    private var mHasLoad: Boolean = false
    private var mGoodId: String? = null
    /**
     * onViewCreated runs each time the reused root view is returned, so this flag keeps the bridge
     * and client from being attached more than once.
     */
    private var mIsFirst: Boolean = true
    private var mImgUrl: String? = null
    private var mHandler: MyHandler? = null

    override fun onCreateView(
        inflater: LayoutInflater?,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // A view can have only one parent, so a reused root view is detached from its old
        // container before it is returned again.
        if (mRootView == null) {
            mRootView = inflater?.inflate(R.layout.frag_good_pic,container,false)
            mHandler = MyHandler(this)
            mGoodId = arguments!!.getString("good_id")
        } else {
            val parent = mRootView?.parent
            if (parent != null) {
                (parent as ViewGroup).removeView(mRootView)
            }
        }
        return mRootView
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        if (mIsFirst) {
            mIsFirst = false
            val mWebView = this.view!!.findViewById<WebView>(R.id.mWebView)
            // The bridge is an inner class so it can write mImgUrl and reach mHandler.
            mWebView.addJavascriptInterface(AndroidtoJs(context!!),"JWT")
            initEvent()
        }
    }

    override fun onResume() {
        super.onResume()
        val mWebView = view!!.findViewById<WebView>(R.id.mWebView)
        // JavaScript is switched on here and off in onStop, so the page runs scripts only between
        // those two callbacks.
        mWebView.settings?.javaScriptEnabled = true //js生效
    }

    override fun onStop() {
        super.onStop()
        val mWebView = view!!.findViewById<WebView>(R.id.mWebView)
        mWebView.settings?.javaScriptEnabled = false //js不生效
    }

    private fun showPicDialog() {
        EventBus.getDefault().post(SavePicMessage().apply {
            imgUrl = mImgUrl
            goodId = mGoodId
        })
    }

    /**
     * A Handler() without a looper uses the thread that creates it, which is onCreateView's
     * thread; the weak reference drops messages once the fragment is collected.
     */
    private class MyHandler(fragment: PicFragment): Handler() {
        internal var mFragment: WeakReference<PicFragment>? = WeakReference(fragment)

        override fun handleMessage(msg: Message) {
            if (mFragment == null || mFragment!!.get() == null) {
                return
            }
            when (msg.what) {
                1 -> {
                    mFragment?.get()?.showPicDialog()
                }
            }
        }
    }

    private fun initEvent() {
        val webView = view!!.findViewById<WebView>(R.id.mWebView)
        // Returning false lets the WebView load every link itself.
        webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(
                webView: WebView?,
                url: String?
            ): Boolean {
                return false
            }
        }
    }

    inner class AndroidtoJs(context: Context): com.pelnodor.franchise.conf.AndroidtoJs(context) {
        @JavascriptInterface
        fun showPic(imgUrl: String) {
            // Each call overwrites mImgUrl before the message is handled, so two quick calls with
            // A then B both post B.
            mImgUrl = imgUrl
            mHandler?.sendEmptyMessage(1)
        }
    }

    /**
     * The content is passed to loadUrl, so it is treated as a URL; an empty string shows the
     * no-result view instead.
     */
    fun refreshUi(content: String) {
        if (mHasLoad) return
        mHasLoad = true

        if (TextUtils.isEmpty(content)) {
            val rl = view!!.findViewById<RelativeLayout>(R.id.mNoResultView)
            rl.visibility = View.VISIBLE
        } else {
            val rl = view!!.findViewById<RelativeLayout>(R.id.mNoResultView)
            rl.visibility = View.GONE
            LogUtils.d(TAG,"html:$content")
            view!!.findViewById<WebView>(R.id.mWebView).loadUrl(content)
        }
    }
}
