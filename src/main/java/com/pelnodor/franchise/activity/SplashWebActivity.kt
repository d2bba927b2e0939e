/*
 * Shows a web page under a title bar, with back handling that returns to MainActivity. Back, from
 * either the system key or the title bar, first steps through the web history; only when there is
 * none does it start MainActivity and finish. The right title image retries a load by hiding the
 * error view, showing the loading animation and reloading. Each page title received is shown in
 * the title bar.
 */
package com.pelnodor.franchise.activity

import android.content.Intent
import android.view.View
import com.pelnodor.franchise.MainActivity
import com.pelnodor.franchise.R
import com.pelnodor.franchise.base.BaseWebActivity
import com.pelnodor.franchise.view.TitleView

class SplashWebActivity: BaseWebActivity() {
    private var mTitleView: TitleView? = null

    override fun setView() {
        setContentView(R.layout.activity_splash_web)
    }

    override fun initView() {
        super.initView()
        mTitleView = findViewById(R.id.act_title_view)
    }

    /**
     * Mirrors the title bar's back listener below so both back paths behave alike.
     */
    override fun onBackPressed() {
        if (mWebView.canGoBack()) {
            mWebView.goBack()
        } else {
            startActivity(Intent(this, MainActivity::class.java))
            finish()
        }
    }

    override fun initEvent() {
        super.initEvent()
        mTitleView?.setOnBackClickListener(object : TitleView.OnBackClickListener {
            override fun onBackClick() {
                if (mWebView.canGoBack()) {
                    mWebView.goBack()
                } else {
                    val intent = Intent(this@SplashWebActivity, MainActivity::class.java)
                    startActivity(intent)
                    finish()
                }
            }
        })

        mTitleView?.setOnImgClickListener(object : TitleView.OnRightImgClickListener {
            override fun onRightImgClick() {
                mErrorView.visibility = View.GONE
                mLoadingView.setBackGroundColor(resources.getColor(R.color.bgGray))
                mLoadingView.visibility = View.VISIBLE
                mLoadingView.startAnim()

                mWebView.reload()
            }
        })
    }

    override fun onReceiveTitle(title: String?) {
        mTitleView?.setTitleText(title)
    }

}
