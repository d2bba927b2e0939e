package com.pelnodor.franchise.activity

import android.text.TextUtils
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebView
import com.pelnodor.franchise.R
import com.pelnodor.franchise.base.BaseWebActivity
import com.pelnodor.franchise.conf.AndroidtoJs
import com.pelnodor.franchise.view.TitleView

/**
 * The app's web page screen. Extras besides the base's "url" and "need_uid": "title" (else the
 * page's own title is shown), "show_close" (false hides the close button) and "full" (true hides
 * the title bar, for pages that draw their own).
 */
class WebActivity : BaseWebActivity() {
    private var mTitleView: TitleView? = null

    override fun setView() {
        setContentView(R.layout.activity_splash_web)
    }

    override fun initView() {
        super.initView()
        mTitleView = findViewById(R.id.act_title_view)
        val title = intent.getStringExtra("title")
        if (!TextUtils.isEmpty(title)) {
            mTitleView?.setTitleText(title)
        }
        if (intent.getBooleanExtra("full", false)) {
            mTitleView?.visibility = View.GONE
        }
        if (intent.getBooleanExtra("show_close", true)) {
            mTitleView?.setRightImgResource(android.R.drawable.ic_menu_close_clear_cancel)
            mTitleView?.setOnImgClickListener(object : TitleView.OnRightImgClickListener {
                override fun onRightImgClick() {
                    finish()
                }
            })
        }
    }

    override fun initEvent() {
        super.initEvent()
        mWebView.addJavascriptInterface(AndroidtoJs(this), "JWT")
        mWebView.webChromeClient = object : WebChromeClient() {
            override fun onReceivedTitle(view: WebView?, title: String?) {
                onReceiveTitle(title)
            }
        }
        // Back steps through the web history first, like the back key.
        mTitleView?.setOnBackClickListener(object : TitleView.OnBackClickListener {
            override fun onBackClick() {
                onBackPressed()
            }
        })
    }

    override fun onReceiveTitle(webTitle: String?) {
        if (TextUtils.isEmpty(intent.getStringExtra("title"))) {
            mTitleView?.setTitleText(webTitle)
        }
    }
}
