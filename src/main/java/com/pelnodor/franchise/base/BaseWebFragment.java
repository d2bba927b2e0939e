/*
 * Shows a web page in a Tencent X5 WebView inside a fragment and lets page scripts call native
 * features: sharing a link or images through the Umeng share library, saving an image to storage,
 * supplying a photo to a file input, and going back. onCreateView reads the url and need_uid
 * arguments and builds the view through the subclass's getRootView. initView then loads the page,
 * and initEvent wires the page, chooser and reload callbacks. Script calls and background
 * downloads report through MyHandler messages, which run on the main thread: 1 shows the share
 * dialog, 2 is a payment or save result, 3 is a failure toast, 4 sends downloaded images, and 5
 * runs the title-colour hook. Permission and activity results resume the flow that asked for them,
 * using fields such as mValueCallback, mImgUrl and mCurrentPlatform to carry state between steps.
 */
package com.pelnodor.franchise.base;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import com.hjq.toast.ToastUtils;
import com.pelnodor.franchise.MyApplication;
import com.pelnodor.franchise.R;
import com.pelnodor.franchise.utils.AppUtils;
import com.pelnodor.franchise.utils.ClipboardUtils;
import com.pelnodor.franchise.utils.CommonUtil;
import com.pelnodor.franchise.utils.EncryptUtil;
import com.pelnodor.franchise.utils.LogUtils;
import com.pelnodor.franchise.utils.OkHttpUtils;
import com.pelnodor.franchise.view.BottomDialog;
import com.pelnodor.franchise.view.ErrorView;
import com.pelnodor.franchise.view.LoadingView;
import com.tencent.smtt.export.external.interfaces.SslError;
import com.tencent.smtt.export.external.interfaces.SslErrorHandler;
import com.tencent.smtt.sdk.ValueCallback;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMWeb;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Subclasses supply the layout through getRootView. It must contain views with ids
 * act_web_web_view, act_view_error and view_loading. Subclasses may override changeTitleColor and
 * onReceiveTitle to react to the page.
 */
public abstract class BaseWebFragment extends Fragment {
    /**
     * Request codes passed to startActivityForResult and requestPermissions. onActivityResult and
     * onRequestPermissionsResult switch on them to resume the matching flow.
     */
    private final static int PIC_PIC_REQUEST_CODE = 103;
    private final static int TAKE_PHOTO_REQUEST_CODE = 102;
    private final static int CAMERA_PERMISSION_REQUEST_CODE = 101;
    private final static int SHARE_REQUEST_CODE = 123;
    private final static int SAVE_REQUEST_CODE = 124;
    /**
     * These are message codes read by MyHandler rather than request codes.
     */
    private final static int DOWNLOAD_FAIL = 3;
    private final static int DOWNLOAD_SUCCESS = 2;
    private static final int SDK_PAY_FLAG = 2;
    private final static String TAG = "BaseWebFragment";
    /**
     * mUrl, mTitle, mDesc and mImgUrl hold the arguments of a link share from the page. mImgUrl is
     * also overwritten by the page's savePic and read by the save download.
     */
    private String mUrl;
    private String mTitle;
    private String mDesc;
    private String mImgUrl;
    /**
     * Index in mShareImgs of the next image DownloadShareRunnable fetches. It is reset by the
     * script bridge and advanced by the download thread, so it is volatile.
     */
    private volatile int mIndex;
    private DownloadRunnable mRunnable;
    /**
     * Set by onReceivedError and cleared only by the reload button, so onPageFinished leaves the
     * error view up after a failed load.
     */
    protected boolean mIsLoadingError = false;
    /**
     * Pending answer for the page's file input, stored by onShowFileChooser. The cancel item, the
     * camera result and the gallery result each pass it either URIs or null.
     */
    private ValueCallback<Uri[]> mValueCallback;
    /**
     * Absolute path of the file the camera app is told to write. onActivityResult reads it back
     * because the camera result carries no path.
     */
    private String mImagePath;
    private MyHandler mHandler;
    protected String mUrlStr;
    protected ErrorView mErrorView;
    protected LoadingView mLoadingView;
    protected WebSettings mWebSettings;
    protected WebView mWebView;
    /**
     * Read by sharePic. It starts true, and nothing in this class changes it.
     */
    private boolean mIsActivityShow = true;
    protected MyApplication mApplication;
    protected String mVersionCode;
    protected boolean mNeedUid;
    /**
     * Set by the share dialog buttons. shareLink passes it to ShareAction. In sharePic, WEIXIN
     * picks ShareImgUI and any other value, QQ included, picks ShareToTimeLineUI.
     */
    private SHARE_MEDIA mCurrentPlatform;
    private DownloadShareRunnable mShareRunnable;
    /**
     * Copy-on-write lists: the script thread clears and fills them while the download and share
     * threads append to and iterate them.
     */
    private List<File> mFiles = new CopyOnWriteArrayList<>();
    private List<String> mShareImgs = new CopyOnWriteArrayList<>();
    private OkHttpUtils mOkHttpUtils;
    private String mShareTitle;
    /**
     * Set to 1 by sharelink and 2 by sharePic. share() sends a link for 1 and downloads images for
     * any other value.
     */
    private int mShareMode;
    /**
     * Keeps the url argument as passed, before initView appends query parameters to mUrlStr.
     */
    protected String mUrlTempStr;
    /**
     * Set by the page's setTitleColor for changeTitleColor overrides to read.
     */
    protected String mTitleColor;
    private AlertDialog mDialog;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The subclass layout is inflated first because initView looks up the web, error and
        // loading views inside it.
        View view = getRootView(inflater, container);
        Bundle bundle = getArguments();
        // Arguments are required: without a Bundle this line throws NullPointerException. A
        // missing url is tolerated later by initView.
        mUrlStr = bundle.getString("url");
        mUrlTempStr = mUrlStr;
        mNeedUid = bundle.getBoolean("need_uid");
        // The handler is created here on the main thread, so it is bound to the main looper. It
        // must exist before initView registers the script bridge, which posts to it.
        mHandler = new MyHandler(this);
        mOkHttpUtils = new OkHttpUtils();
        mVersionCode = CommonUtil.getVersionCode(getContext());
        mApplication = (MyApplication) getActivity().getApplication();
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // initView starts the first load, and initEvent then installs the clients and the reload
        // listener; both run before the view is returned.
        initView(view);
        initEvent();
        return view;

    }

    /**
     * 获取根view， 子类实现
     */
    protected abstract View getRootView(LayoutInflater inflate,ViewGroup container);

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Each branch answers mValueCallback, either with one file URI or with null when no image
        // was obtained.
        super.onActivityResult(requestCode, resultCode, data);
        String path;
        switch (requestCode) {
            case TAKE_PHOTO_REQUEST_CODE:
                if (resultCode == Activity.RESULT_OK) {
                    // The camera wrote straight to mImagePath, set in takePhoto, so the result
                    // Intent's data is ignored and a file URI to that path is returned to the
                    // page.
                    Uri[] uriFroms = {Uri.fromFile(new File(mImagePath))};
                    mValueCallback.onReceiveValue(uriFroms);
                } else {
                    mValueCallback.onReceiveValue(null);
                }
                break;
            case PIC_PIC_REQUEST_CODE:
                if (data != null) {
                    if (data.getDataString().contains("content")) {
                        path = getRealPathFromURI(data.getData());
                    } else {
                        path = data.getDataString().replace("file://", "");
                    }
                } else {
                    path = null;
                }
                // A null or empty path, as after a cancelled pick or a missing DATA column,
                // answers null and shows the unknown-error toast.
                if (!TextUtils.isEmpty(path)) {
                    LogUtils.d(TAG, "pic_pic:" + path);
                    Uri[] uriFroms = {Uri.fromFile(new File(path))};
                    mValueCallback.onReceiveValue(uriFroms);
                } else {
                    mValueCallback.onReceiveValue(null);
                    showToast(getResources().getString(R.string.unknown_error));
                }
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // On a grant, each request code resumes its flow: share, savePic or takePhoto. On a
        // denial, the settings dialog appears only when shouldShowRequestPermissionRationale
        // returns false, for example after the user chose not to be asked again; otherwise nothing
        // more happens.
        if (requestCode == SHARE_REQUEST_CODE) {
            // An empty grantResults array, which the platform delivers when the request is
            // interrupted, counts as a denial.
            if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                // 被禁止打开应用界面
                if (!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    String title = "获取存储空间";
                    String msg = "我们需要获取存储空间，完成分享功能";
                    showRationale(title, msg);
                }

            } else {
                share();
            }
        } else if (requestCode == SAVE_REQUEST_CODE) {
            if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                // 被禁止打开应用界面
                if (!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    String title = "获取存储空间";
                    String msg = "我们需要获取存储空间，完成保存图片功能";
                    showRationale(title, msg);
                }

            } else {
                savePic();
            }
        } else if (requestCode == CAMERA_PERMISSION_REQUEST_CODE) {
            if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                // 被禁止打开应用界面
                if (!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.CAMERA)) {
                    String title = "获取拍照权限";
                    String msg = "我们需要获取拍照权限，才能使用相机拍照";
                    showRationale(title, msg);
                }
            } else {
                takePhoto();
            }
        }
    }

    /**
     * 显示默认权限提示弹窗
     */
    protected void showRationale(String title, String msg) {
        // The dialog is kept in mDialog so both button listeners can dismiss it.
        mDialog = new AlertDialog.Builder(getContext())
                .setTitle(title)
                .setMessage(msg + "\n设置路径：设置->应用->玉米豆->权限")
                .setPositiveButton("去设置", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Opens this app's details page in the system settings, where the
                        // permission can be switched on by hand.
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.parse("package:" + getContext().getPackageName());
                        intent.setData(uri);
                        startActivity(intent);
                        mDialog.dismiss();
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mDialog.dismiss();
                        // Cancel also finishes the hosting activity, so declining here closes the
                        // whole web screen.
                        getActivity().finish();
                    }
                }).create();
        mDialog.show();
    }

    /**
     * Queries the content URI for MediaStore's DATA column. It returns the URI's own path when the
     * resolver gives no cursor, and null when there is no row or the column is absent.
     */
    private String getRealPathFromURI(Uri contentUri) {
        Cursor cursor = getContext().getContentResolver().query(contentUri, null, null, null, null);
        if (cursor == null) {
            return contentUri.getPath();
        } else {
            String res = null;
            int index = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
            if (cursor.moveToFirst() && index >= 0) {
                res = cursor.getString(index);
            }
            cursor.close();
            return res;
        }
    }

    protected void initView(View view) {
        // Finds the views, registers the script bridge, applies settings and loads the starting
        // URL. mApplication and mVersionCode must already be set by onCreateView.
        mWebView = (WebView) view.findViewById(R.id.act_web_web_view);
        mErrorView = (ErrorView) view.findViewById(R.id.act_view_error);
        mLoadingView = (LoadingView) view.findViewById(R.id.view_loading);
        // Page scripts reach the @JavascriptInterface methods below as window.JWT.*. Those calls
        // arrive off the main thread, which is why the methods hand UI work to mHandler or
        // mWebView.post.
        mWebView.addJavascriptInterface(new AndroidtoJs(getContext()), "JWT");
        mWebSettings = mWebView.getSettings();
        mWebSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        mWebSettings.setAllowFileAccessFromFileURLs(false);

        //允许访问文件
        mWebSettings.setAllowFileAccess(true);
        //启用DOM存储
        mWebSettings.setDomStorageEnabled(true);
        //支持js
        mWebSettings.setJavaScriptEnabled(true);
        //加载网页地址
        if (TextUtils.isEmpty(mUrlStr)) {
            mUrlStr = "";
        }
        if (mUrlStr.indexOf("?") == -1) {
            mUrlStr += "?";
        }

        // With need_uid set but no login, nothing is loaded and the loading view stays hidden.
        if (mNeedUid) {
            if (mApplication.mIsLogin) {
                // The token is EncryptUtil.md5 of the login id followed by a fixed suffix. The id,
                // the version code and the token are appended as uid, app_version and
                // app_encrypt_token.
                String token = EncryptUtil.md5(mApplication.getLoginInfo().id + "TOKEN_SALT_PLACEHOLDER");
                mUrlStr = mUrlStr + "&uid=" + mApplication.getLoginInfo().id + "&app_version=" + mVersionCode + "&app_encrypt_token=" + token;
                mWebView.loadUrl(mUrlStr);
                mLoadingView.setVisibility(View.VISIBLE);
                mLoadingView.startAnim();
            }
        } else {
            mWebView.loadUrl(mUrlStr);
            mLoadingView.setVisibility(View.VISIBLE);
            mLoadingView.startAnim();
        }


    }

    protected void initEvent() {
        // initEvent must run after initView has assigned mWebView, mErrorView and mLoadingView,
        // since every listener here dereferences them.
        mWebView.setWebViewClient(new WebViewClient() {
            // 防止加载网页时调起系统浏览器
            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                LogUtils.d(TAG, "shouldOverrideUrlLoading:" + url);
                return false;

            }

            @Override
            public void onPageFinished(WebView view, String url) {
                LogUtils.d(TAG, "onPageFinished:" + url);
                super.onPageFinished(view, url);
                // A failed load still reports finished. The loading view is always hidden, but the
                // error view stays up until the reload button clears mIsLoadingError.
                if (!mIsLoadingError) {
                    mErrorView.setVisibility(View.GONE);
                }
                mLoadingView.setVisibility(View.GONE);
                mLoadingView.stopAnim();
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                Log.d(TAG, "errorCode:" + errorCode + ",description:" + description);
                // Codes -10 and -11 are ignored and leave the page as it is. Any other code marks
                // the load as failed and shows the error view.
                switch (errorCode) {
                    case -11:
                        break;
                    case -10:
                        break;
                    default:
                        mIsLoadingError = true;
                        mErrorView.setVisibility(View.VISIBLE);
                        break;
                }
            }

            @Override
            public void onReceivedSslError(WebView webView, SslErrorHandler sslErrorHandler, SslError sslError) {
                LogUtils.d(TAG, "onReceivedSslError");
                // Hands the decision to the default handler; this override neither proceeds nor
                // cancels by itself.
                super.onReceivedSslError(webView, sslErrorHandler, sslError);
            }
        });
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView webView, String title) {
                super.onReceivedTitle(webView, title);
                // Forwards each page title to the onReceiveTitle hook so a subclass can show it.
                onReceiveTitle(title);
            }

            @Override
            public void onProgressChanged(WebView webView, int newProgress) {
                super.onProgressChanged(webView, newProgress);
            }

            @Override
            public void openFileChooser(ValueCallback<Uri> uploadFile, String acceptType, String capture) {
                // The single-URI chooser callback is only logged; uploads are handled by
                // onShowFileChooser.
                LogUtils.d(TAG, "openFileChooser:" + acceptType);
            }

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathChooser, FileChooserParams fileChooserParams) {
                if (Build.VERSION.SDK_INT >= 21) {
                    LogUtils.d(TAG, "onShowFileChooser:");
                    String[] acceptTypes = fileChooserParams.getAcceptTypes();
                    // The callback is stored before branching so that whichever dialog item or
                    // activity result follows can answer it.
                    mValueCallback = filePathChooser;
                    if (acceptTypes != null) {
                        String type = acceptTypes[0];
                        LogUtils.d(TAG, "type:" + type);
                        if ("image/*".equals(type)) {
                            showPictureDailog();
                            return true;
                        } else if ("audio/*".equals(type)) {

                        }
                    }
                    filePathChooser.onReceiveValue(null);
                }
                // Returning true tells the WebView that this code owns the callback and will
                // answer it.
                return true;
            }

        });

        mErrorView.setOnReloadClickListener(new ErrorView.OnReloadClickListener() {
            @Override
            public void onReloadClick() {
                // The error flag is cleared before reloading so the next onPageFinished can hide
                // the error view. The loading view is shown on a gray background while the page
                // reloads.
                mIsLoadingError = false;
                mErrorView.setVisibility(View.GONE);
                mLoadingView.setBackGroundColor(getResources().getColor(R.color.bgGray));
                mLoadingView.setVisibility(View.VISIBLE);
                mLoadingView.startAnim();
                mWebView.reload();
            }
        });
    }

    /**
     * Each platform button records mCurrentPlatform before checkSharePermission runs. That way
     * share(), possibly resumed later from onRequestPermissionsResult, sees the chosen platform.
     */
    private void showShareDialog() {
        /**
         * 底部分享弹窗
         */
        final BottomDialog dialog = new BottomDialog(getContext(), true, true);
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_share2, null);
        View shareWeixin = dialogView.findViewById(R.id.share_weixin);
        View shareWxFriend = dialogView.findViewById(R.id.share_wx_friend);
        View shareQQ = dialogView.findViewById(R.id.share_qq);
        View shareCancel = dialogView.findViewById(R.id.share_cancel);
        shareWeixin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                mCurrentPlatform = SHARE_MEDIA.WEIXIN;
                checkSharePermission();
            }
        });

        shareWxFriend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                mCurrentPlatform = SHARE_MEDIA.WEIXIN_CIRCLE;
                checkSharePermission();
            }
        });

        shareQQ.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                mCurrentPlatform = SHARE_MEDIA.QQ;
                checkSharePermission();
            }
        });

        shareCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.setView(dialogView);
        dialog.show();
    }

    /**
     * 检查读取存储权限
     */
    private void checkSharePermission() {
        // Runtime permissions exist only from API 23. Below that, the manifest grant applies and
        // share runs directly.
        if (Build.VERSION.SDK_INT >= 23) {
            if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                // 没有权限，申请权限
                requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, SHARE_REQUEST_CODE);
            } else {
                share();
            }
        } else {
            share();
        }
    }

    private void share() {
        // A link share (mode 1) goes out at once. An image share first downloads every URL on a
        // background thread and reaches sharePic through handler message 4.
        if (mShareMode == 1) {
            shareLink();
        } else {
            downLoadSharePic();
        }
    }

    /**
     * 友盟分享网页
     */
    private void shareLink() {
        // A link share needs a thumbnail URL; without one, only the error toast appears.
        if (!TextUtils.isEmpty(mImgUrl)) {
            UMImage image = new UMImage(getContext(), mImgUrl);
            UMWeb web = new UMWeb(mUrl);
            web.setThumb(image);
            web.setTitle(mTitle);
            web.setDescription(mDesc);
            // mShareListener receives the outcome. It only logs, so the user sees nothing extra on
            // success or failure.
            new ShareAction(getActivity()).setPlatform(mCurrentPlatform).withMedia(web).setCallback(mShareListener).share();
        } else {
            showToast(getResources().getString(R.string.unknown_error));
        }
    }

    private void downLoadSharePic() {
        // A fresh runnable walks mShareImgs from mIndex, which the page's sharePic reset to 0
        // along with mFiles.
        mShareRunnable = new DownloadShareRunnable();
        new Thread(mShareRunnable).start();
    }

    /**
     * 微信分享图片
     */
    private void sharePic() {
        // Runs on the main thread from message 4, after every URL has been attempted. Only files
        // that downloaded are shared, and with none it returns without any message.
        LogUtils.d(TAG, "sharePic");

        if (!mIsActivityShow || mFiles.size() == 0) {
            return;
        }
        if (CommonUtil.isWeixinAvilible(getContext())) {
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                // The title goes to the clipboard; the intent below carries only image streams.
                if (!TextUtils.isEmpty(mShareTitle)) {
                    ClipboardUtils.setClipboard(getActivity(), mShareTitle);
                    showToast("复制标题成功");
                }
                // The intent is built and started on a new thread. Any exception there, such as
                // from getUriForFile, is printed and the whole share is dropped.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Intent intent = new Intent();
                            ComponentName comp;
                            if (mCurrentPlatform == SHARE_MEDIA.WEIXIN) {
                                comp = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareImgUI");
                            } else {
                                comp = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareToTimeLineUI");
                            }

                            intent.setComponent(comp);
                            intent.setAction(Intent.ACTION_SEND_MULTIPLE);
                            // ACTION_SEND_MULTIPLE with a list of streams lets a single intent
                            // carry all the downloaded images at once.
                            intent.setType("image");

                            ArrayList<Uri> imageUris = new ArrayList<Uri>();
                            for (File f : mFiles) {
                                // Android 7 and newer refuse a file URI that leaves the app
                                if (Build.VERSION.SDK_INT >= 24) {
                                    // getUriForFile throws IllegalArgumentException when the file
                                    // lies outside the paths the provider with this authority
                                    // exposes.
                                    imageUris.add(FileProvider.getUriForFile(getContext(), "com.pelnodor.franchise", f));
                                } else {
                                    imageUris.add(Uri.fromFile(f));
                                }
                            }
                            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageUris);
                            // The grant flags let the receiving app open the content URIs placed
                            // in EXTRA_STREAM.
                            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                            startActivity(intent);
                            // Message 5 then runs the changeTitleColor hook on the main thread.
                            mHandler.sendEmptyMessage(5);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }).start();

            } else {
                showToast("您未安装sd卡，不能分享产品！");
            }
        } else {
            showToast("您还没有安装微信！");
        }
    }

    /**
     * 检查文件写入权限
     */
    private void checkSavePermission() {
        // Same pattern as checkSharePermission, but for write access; a grant resumes in
        // onRequestPermissionsResult under SAVE_REQUEST_CODE.
        if (Build.VERSION.SDK_INT >= 23) {
            if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                // 没有权限，申请权限
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, SAVE_REQUEST_CODE);
            } else {
                savePic();
            }
        } else {
            savePic();
        }
    }

    /**
     * 开辟新线程保存图片
     */
    private void savePic() {
        // The runnable takes mImgUrl now, so a later savePic call from the page does not change
        // this download.
        mRunnable = new DownloadRunnable(mImgUrl);
        new Thread(mRunnable).start();
    }

    /**
     * Downloads one image into the app's external storage directory as <current millis>.jpg. It
     * asks the media scanner to index the file and reports DOWNLOAD_SUCCESS or DOWNLOAD_FAIL to
     * mHandler.
     */
    class DownloadRunnable implements Runnable {

        private String mImgUrl;
        private FileOutputStream fos;
        private InputStream inputStream;

        public DownloadRunnable(String imgUrl) {
            mImgUrl = imgUrl;
        }

        public void run() {
            String name = System.currentTimeMillis() + ".jpg";
            HttpURLConnection connection;
            File file = new File(AppUtils.getAppExternalStorageDirectory(), name);
            try {
                URL url = new URL(mImgUrl);
                //使用HttpURLConnection打开连接
                connection = (HttpURLConnection) url.openConnection();
                // Connect and read each time out after 3000 ms. A timeout throws and is reported
                // as DOWNLOAD_FAIL, which shows the busy toast.
                connection.setConnectTimeout(3000);//3秒
                //3秒
                connection.setReadTimeout(3000);
                //开始连接
                connection.connect();
                //返回的响应码200，是成功
                if (connection.getResponseCode() == 200) {
                    // 得到图片的二进制数据，以二进制封装得到数据，具有通用性
                    inputStream = connection.getInputStream();

                    fos = new FileOutputStream(file);
                    byte[] buffer = new byte[1024];
                    int len;
                    // Copies in 1024-byte chunks until read returns -1 at the end of the stream.
                    while ((len = inputStream.read(buffer)) != -1) {
                        fos.write(buffer, 0, len);
                    }

                    Uri uri = Uri.fromFile(file);
                    // The scan broadcast makes the saved file appear in gallery apps.
                    getActivity().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));

                    // DOWNLOAD_SUCCESS carries no obj, so MyHandler's case 2 does nothing and the
                    // user gets no success toast.
                    mHandler.sendEmptyMessage(DOWNLOAD_SUCCESS);
                } else {
                    mHandler.sendEmptyMessage(DOWNLOAD_FAIL);
                }
            } catch (Exception e) {
                // Any exception, such as a malformed URL or a refused connection, is also reported
                // as failure.
                mHandler.sendEmptyMessage(DOWNLOAD_FAIL);
            } finally {
                // Streams are closed in finally so they are released on both the success and the
                // failure path.
                try {
                    if (inputStream != null) {
                        inputStream.close();
                    }
                    if (fos != null) {
                        fos.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }

        }
    }

    /**
     * 分享图片使用
     */
    class DownloadShareRunnable implements Runnable {

        private FileOutputStream fos;
        private InputStream inputStream;

        public DownloadShareRunnable() {
        }

        /**
         * Downloads mShareImgs one at a time from mIndex. Every item, downloaded or not, advances
         * mIndex, and once mIndex reaches the list size, message 4 is sent once and the loop ends.
         * For example, three URLs where the second returns 404 leave two files in mFiles and still
         * trigger sharePic.
         */
        @Override
        public void run() {
            String name;
            HttpURLConnection connection;
            while (true) {
                name = System.currentTimeMillis() + ".jpg";
                File file = new File(AppUtils.getAppExternalStorageDirectory(), name);
                try {
                    // An entry that is not a URL, such as the empty string from splitting "",
                    // throws MalformedURLException and is skipped by the catch below.
                    URL url = new URL(mShareImgs.get(mIndex));
                    //使用HttpURLConnection打开连接
                    connection = (HttpURLConnection) url.openConnection();
                    connection.setConnectTimeout(3000);//3秒
                    //3秒
                    connection.setReadTimeout(3000);
                    //开始连接
                    connection.connect();
                    //返回的响应码200，是成功
                    if (connection.getResponseCode() == 200) {
                        // 得到图片的二进制数据，以二进制封装得到数据，具有通用性
                        inputStream = connection.getInputStream();
                        fos = new FileOutputStream(file);
                        byte[] buffer = new byte[1024];
                        int len;
                        while ((len = inputStream.read(buffer)) != -1) {
                            fos.write(buffer, 0, len);
                        }

                        // Only fully copied files are added, in the order their URLs appeared.
                        mFiles.add(file);

                        mIndex++;
                        if (mIndex >= mShareImgs.size()) {
                            mHandler.sendEmptyMessage(4);
                            break;
                        }

                    } else {
                        // A non-200 response skips the image but still advances, so the loop
                        // cannot stall on one URL.
                        mIndex++;
                        if (mIndex >= mShareImgs.size()) {
                            mHandler.sendEmptyMessage(4);
                            break;
                        }
                    }
                } catch (Exception e) {
                    // An exception skips the image in the same way, so a list of only bad URLs
                    // still ends with message 4 and an empty mFiles.
                    LogUtils.d(TAG, e.toString());
                    mIndex++;
                    if (mIndex >= mShareImgs.size()) {
                        mHandler.sendEmptyMessage(4);
                        break;
                    }

                } finally {
                    try {
                        if (inputStream != null) {
                            inputStream.close();
                        }
                        if (fos != null) {
                            fos.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                }
            }


        }
    }

    /**
     * 展示图片对话框
     */
    public void showPictureDailog() {
        // Offers three items: take a photo, choose a photo, or cancel. Cancel answers the pending
        // chooser with null so the page's file input can be used again.
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getContext());
        builder.setItems(new String[]{"拍摄照片", "选择照片", "取消"}, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        // The camera goes through a runtime permission check. The gallery pick
                        // requests no permission here.
                        checkCameraPermission();
                        break;
                    case 1:
                        pickPhoto();
                        break;
                    case 2:
                        mValueCallback.onReceiveValue(null);
                        break;
                }
            }
        });
        builder.create().show();
    }

    /**
     * 检查相机权限
     */
    private void checkCameraPermission() {
        // Same pattern as the other checks; a grant resumes in onRequestPermissionsResult under
        // CAMERA_PERMISSION_REQUEST_CODE.
        if (Build.VERSION.SDK_INT >= 23) {
            if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                // 没有权限，申请权限
                requestPermissions(new String[]{Manifest.permission.CAMERA}, CAMERA_PERMISSION_REQUEST_CODE);
            } else {
                takePhoto();
            }
        } else {
            takePhoto();
        }
    }

    private void takePhoto() {
        // The photo is saved under the app's external Pictures directory, named from the current
        // time in yyyyMMddHHmmss form plus .jpg.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            // 拍摄照片保存的目录
            String path = getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES).getAbsolutePath();
            SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss", Locale.CHINA);
            String fileName = "/" + format.format(new Date()) + ".jpg";
            File saveFile = new File(path, fileName);
            // The path is stored before launching the camera because onActivityResult needs it to
            // build the answer for the page.
            mImagePath = saveFile.getAbsolutePath();
            Uri uri;
            Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // authorities需与清单中FileProvider的配置保持一致
                uri = FileProvider.getUriForFile(getContext(), "com.pelnodor.franchise", saveFile);
                // The grant flags let the camera app write through the FileProvider content URI.
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            } else {
                uri = Uri.fromFile(saveFile);
            }
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            // The result returns to onActivityResult under TAKE_PHOTO_REQUEST_CODE.
            startActivityForResult(intent, TAKE_PHOTO_REQUEST_CODE);
        } else {
            Toast.makeText(getContext(), "内存卡不存在!", Toast.LENGTH_LONG).show();
        }
    }

    private void pickPhoto() {
        // ACTION_PICK on MediaStore images returns a content URI, which onActivityResult resolves
        // to a file path through getRealPathFromURI.
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        startActivityForResult(intent, PIC_PIC_REQUEST_CODE);
    }

    /**
     * js交互类
     */
    class AndroidtoJs extends com.pelnodor.franchise.conf.AndroidtoJs {
        /**
         * Inner class, so its methods write straight into the fragment's share and title fields.
         */
        public AndroidtoJs(Context context) {
            super(context);
        }

        @JavascriptInterface
        public void sharelink(String url, String title, String desc, String imgUrl) {
            // Stores the link share fields and sets mode 1, then posts message 1 so the share
            // dialog is built on the main thread.
            mUrl = url;
            mTitle = title;
            mDesc = desc;
            mImgUrl = imgUrl;
            mShareMode = 1;
            mHandler.sendEmptyMessage(1);
        }

        @JavascriptInterface
        public void sharePic(String imgs, String title) {
            // All image-share state is reset before the new list is filled, so a second call does
            // not mix in files or indexes from the first.
            mShareMode = 2;
            mShareImgs.clear();
            mFiles.clear();
            mIndex = 0;
            mShareTitle = title;

            try {
                LogUtils.d(TAG, "imgs:" + imgs);
                // imgs is a semicolon-separated URL list, so "a.jpg;b.jpg" gives two entries. A
                // null imgs throws here and is swallowed, so no dialog appears.
                List<String> list = Arrays.asList(imgs.split(";"));
                for (int i = 0; i < list.size(); i++) {
                    LogUtils.d(TAG, list.get(i));
                }
                if (list != null) {
                    mShareImgs.addAll(list);
                    mHandler.sendEmptyMessage(1);
                }
            } catch (Exception e) {

            }
        }

        @JavascriptInterface
        public void savePic(String imgUrl) {
            LogUtils.d(TAG, "imgUrl:" + imgUrl);
            mImgUrl = imgUrl;
            // An empty URL is ignored. Otherwise the permission check leads to a download on a
            // background thread.
            if (!TextUtils.isEmpty(mImgUrl)) {
                checkSavePermission();
            }
        }

        @JavascriptInterface
        public void back() {
            // Posted to the WebView so navigation and finish run on the main thread. With no
            // history left, the hosting activity closes.
            mWebView.post(new Runnable() {
                @Override
                public void run() {
                    if (mWebView.canGoBack()) {
                        mWebView.goBack();
                    } else {
                        getActivity().finish();
                    }
                }
            });
        }

        @JavascriptInterface
        public void setTitleColor(String titleColor) {
            // The field is set first so changeTitleColor, run by message 5 on the main thread,
            // reads the new value.
            mTitleColor = titleColor;
            mHandler.sendEmptyMessage(5);
        }
    }

    /**
     * Holds the fragment through a WeakReference so queued messages do not keep a destroyed
     * fragment alive. Each case calls back into the fragment on the main thread.
     */
    private static class MyHandler extends Handler {
        WeakReference<BaseWebFragment> mActivity;

        public MyHandler(BaseWebFragment fragment) {
            mActivity = new WeakReference(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            // Once the fragment has been collected, messages are dropped.
            if (mActivity == null || mActivity.get() == null) {
                return;
            }
            switch (msg.what) {
                case 1:
                    mActivity.get().showShareDialog();
                    break;
                case 2:
                    // Unchecked cast: obj must be a Map<String, String> or null.
                    Map<String, String> payResult1 = (Map<String, String>) msg.obj;
                    // 图片保存成功也发送此消息，此时没有支付结果
                    if (payResult1 != null) {
                        mActivity.get().alipayComplete(payResult1);
                    }
                    break;
                case 3:
                    mActivity.get().showToast("服务器忙，请稍后再试");
                    break;
                case 4:
                    mActivity.get().sharePic();
                    break;
                case 5:
                    mActivity.get().changeTitleColor();
                    break;
            }
        }
    }

    /**
     * Receives the Umeng share callbacks. Each one only logs, so no UI follows a share.
     */
    private UMShareListener mShareListener = new UMShareListener() {
        /**
         * @descrption 分享开始的回调
         * @param platform 平台类型
         */
        @Override
        public void onStart(SHARE_MEDIA platform) {
            LogUtils.d(TAG, "开始分享");
        }

        /**
         * @descrption 分享成功的回调
         * @param platform 平台类型
         */
        @Override
        public void onResult(SHARE_MEDIA platform) {
            LogUtils.d(TAG, "分享成功");

        }

        /**
         * @descrption 分享失败的回调
         * @param platform 平台类型
         * @param t 错误原因
         */
        @Override
        public void onError(SHARE_MEDIA platform, Throwable t) {
            LogUtils.d(TAG, "分享失败");
        }
        /**
         * @descrption 分享取消的回调
         * @param platform 平台类型
         */
        @Override
        public void onCancel(SHARE_MEDIA platform) {
            LogUtils.d(TAG, "取消分享");
        }
    };

    /**
     * 网页设置标题颜色或分享图片后调用
     */
    protected void changeTitleColor() {
    }

    /**
     * 获取网页标题
     *
     * @param title
     */
    protected void onReceiveTitle(String title) {

    }

    /**
     * Every toast in this class goes through here, so a subclass can override it to change how
     * messages appear.
     */
    protected void showToast(String msg) {
        ToastUtils.show(msg);
    }

    private void alipayComplete(Map<String, String> payResult) {
        // resultStatus is cast to String. Only the exact string "9000" shows the success toast; a
        // missing key or any other string shows the failure toast.
        Object resultStatus = payResult.get("resultStatus");
        if (TextUtils.equals((String) resultStatus, "9000")) {
            showToast("支付成功");
        } else {
            showToast("支付失败");
        }
    }

}
