/*
 * Base screen that hosts a WebView with a loading overlay and an error page. onCreate calls the
 * subclass's setView and reads the url and need_uid extras. initView then configures the WebView,
 * appends app parameters to the url and starts loading. initEvent wires the page callbacks and the
 * reload button. mIsLoadingError links the two: after a failed load, the error page stays up until
 * reload clears it. Back presses walk the web history before leaving, and onDestroy tears the
 * WebView down.
 */
package com.pelnodor.franchise.base;

import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.pelnodor.franchise.R;
import com.pelnodor.franchise.utils.CommonUtil;
import com.pelnodor.franchise.utils.EncryptUtil;
import com.pelnodor.franchise.view.ErrorView;
import com.pelnodor.franchise.view.LoadingView;

/**
 * 基本的webview
 */
public abstract class BaseWebActivity extends SuperBaseActivity {

    /**
     * Set by onReceivedError and cleared only by the reload button.
     */
    protected boolean mIsLoadingError = false; // 判断加载时是否是进入错误页面
    protected ErrorView mErrorView;
    protected WebView mWebView;
    protected WebSettings mWebSettings;
    protected LoadingView mLoadingView;
    protected OtherListener mOtherListener;
    protected String mUrlStr;      // 地址
    protected boolean mNeedUid;   // 是否需要传登录信息的uid
    private String mVersionCode;

    //权限申请
    private static final int SAVE_REQUEST_CODE = 124;
    private static final int SCAN_PERMISSION_REQUEST_CODE = 125;
    private static final int SCAN_REQUEST_CODE = 126;
    private static final int SCAN_PIC_REQUEST_CODE = 127;
    private static final int CAMERA_PERMISSION_REQUEST_CODE = 101;
    private static final int TAKE_PHOTO_REQUEST_CODE = 102;
    private static final int PIC_PIC_REQUEST_CODE = 103;
    private static final int SHARE_REQUEST_CODE = 123;
    private static final int LOGIN_REQUEST_CODE = 128;

    public void setOtherListener(OtherListener otherListener) {
        mOtherListener = otherListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setView must set a layout containing the web view, error view and loading view ids
        // before initView looks them up.
        setView();

        // The extras are read before initView, which builds the request url from them.
        mUrlStr = getIntent().getStringExtra("url");
        mNeedUid = getIntent().getBooleanExtra("need_uid", false);
        mVersionCode = CommonUtil.getVersionCode(this);
        initView();
        initEvent();
    }

    protected abstract void setView();

    protected void initEvent() {
        mWebView.setBackgroundColor(0); // 设置背景色
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false lets the WebView load the new url itself after the onUrlChange
                // hook runs.
                onUrlChange();
                return false;
            }

            @Override
            public void onPageFinished(WebView webView, String url) {
                super.onPageFinished(webView, url);
                // onPageFinished also fires after a failed load, so the error page is hidden only
                // when no error was recorded.
                if (!mIsLoadingError) {
                    mErrorView.setVisibility(View.GONE);
                }
                mLoadingView.setVisibility(View.GONE);
                mLoadingView.stopAnim();
                if (mOtherListener != null) {
                    if (mWebView.canGoBack()) {
                        mOtherListener.canGoBack(true);
                    } else {
                        mOtherListener.canGoBack(false);
                    }
                }
            }

            @Override
            public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
                super.onReceivedError(webView, errorCode, description, failingUrl);
                // -10 and -11 match WebViewClient's unsupported-scheme and failed-SSL-handshake
                // codes, so those errors leave the error page hidden.
                if (errorCode == -10 || errorCode == -11) {
                    return;
                } else {
                    mIsLoadingError = true;
                    mErrorView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                super.onReceivedSslError(view, handler, error);
            }
        });

        // Reload clears the error flag first so that the next onPageFinished can hide the error
        // page.
        mErrorView.setOnReloadClickListener(new ErrorView.OnReloadClickListener() {
            @Override
            public void onReloadClick() {
                // 重新加载
                mIsLoadingError = false;
                mErrorView.setVisibility(View.GONE);
                mLoadingView.setBackGroundColor(getResources().getColor(R.color.bgGray));
                mLoadingView.setVisibility(View.VISIBLE);
                mLoadingView.startAnim();
                mWebView.reload();
            }
        });
    }

    protected void onReceiveTitle(String webTitle) {

    }

    protected void onUrlChange() {

    }

    protected void initView() {
        mWebView = (WebView) findViewById(R.id.act_web_web_view);
        mErrorView = (ErrorView) findViewById(R.id.act_view_error);
        mLoadingView = (LoadingView) findViewById(R.id.id_loading_view);
        // The settings are fetched once and kept in mWebSettings, which onResume and onDestroy
        // reuse.
        mWebSettings = mWebView.getSettings();
        mWebSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        // 设置可均允许跨域访问
        mWebSettings.setAllowFileAccessFromFileURLs(true);
        mWebSettings.setAllowFileAccess(true);
        // 设置支持Dom
        mWebSettings.setDomStorageEnabled(true);
        // 支持不根据网页字体的大小而发现字体变化
        mWebSettings.setTextZoom(100);
        // 启用支持javascript
        mWebSettings.setJavaScriptEnabled(true);
        //让WebView支持插件
        mWebSettings.setPluginState(WebSettings.PluginState.ON);
        //开启 DOM storage API 功能
        mWebSettings.setDomStorageEnabled(true);

        // 不要垂直或水平滚动条
        mWebView.setHorizontalScrollBarEnabled(false);
        mWebView.setVerticalScrollBarEnabled(false);

        // The test is strictly greater than LOLLIPOP, so this applies from API 22 upward.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
            mWebView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }

        if (TextUtils.isEmpty(mUrlStr)) {
            mUrlStr = "";
        }

        // Guarantees a query separator so the parameters below can always start with &. A url
        // without a query ends as ?&app_version=<code>, and one with ?a=1 ends as
        // ?a=1&app_version=<code>.
        if (mUrlStr.indexOf("?") == -1) {
            mUrlStr += "?";
        }

        // The uid and a token are added only when the extra asked for them and a user is logged
        // in. The token is the md5 of the user id joined with a constant string.
        if (mNeedUid && mApplication.mIsLogin) {  // md5(uid + 盐值)
            String encryptCode = EncryptUtil.md5(mApplication.getLoginInfo().id + "YOUR_TOKEN_SALT");
            mUrlStr += "&uid=" + mApplication.getLoginInfo().id + "&app_version=" + mVersionCode + "&app_encrypt_token=" + encryptCode;
        } else {
            mUrlStr += "&app_version=" + mVersionCode;
        }
        mWebView.loadUrl(mUrlStr);
        mLoadingView.setVisibility(View.VISIBLE);
        mLoadingView.startAnim();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mWebSettings.setJavaScriptEnabled(true);
    }

    /**
     * 返回上一页
     */
    @Override
    public void onBackPressed() {
        if (mWebView.canGoBack()) {// 用来检测当前WebView是否可以向后返回一步，若设置true，则表示当前WebView可向后退，反之亦然。
            mWebView.goBack();// 然WebView显示上一页。
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    //webview内存泄露收拾策略
    @Override
    protected void onDestroy() {
        // The view is detached from its parent before destroy, which assumes the parent is a
        // ViewGroup. The field is then nulled so later calls see no WebView.
        if (mWebView != null) {
            mWebView.clearHistory();
            mWebView.clearCache(true);
            ((ViewGroup) mWebView.getParent()).removeView(mWebView);
            mWebView.destroy();
            mWebView = null;
        }
        mWebSettings.setJavaScriptEnabled(false);
        mLoadingView.recyclerAnim();
        super.onDestroy();
    }

    /**
     * canGoBack is reported after every finished page so a host can update its back control.
     */
    public interface OtherListener {
        void isShowShare(boolean isShow);

        void canGoBack(boolean isShow);
    }
}
