/*
 * Bridges JavaScript in a WebView to Android actions: each @JavascriptInterface method is callable
 * from the page and turns its arguments into one action, mostly starting an activity with intent
 * extras, plus clipboard copy, toasts, dialing and closing the host screen. All of them act
 * through the single Context stored at construction, except showToast.
 */
package com.pelnodor.franchise.conf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import com.hjq.toast.ToastUtils;
import com.pelnodor.franchise.activity.GoodDetailActivity;
import com.pelnodor.franchise.activity.IntegralActivity;
import com.pelnodor.franchise.activity.LoginActivity;
import com.pelnodor.franchise.activity.SearchActivity;
import com.pelnodor.franchise.activity.WebActivity;
import com.pelnodor.franchise.utils.ClipboardUtils;

public class AndroidtoJs  {
    private static final String TAG = "AndroidtoJs";

    protected Context mContext;

    private static final int DOWNLOAD_SUCCESS = 1;
    private static final int DOWNLOAD_FAIL = 2;



    /**
     * The context must be an Activity for copyClipboard and finishActivity, which cast it and
     * would otherwise throw ClassCastException.
     */
    public AndroidtoJs(Context context) {
        this.mContext = context;
    }


    @JavascriptInterface
    public void openGood(String gid, String goodattr){
        //跳转到详情页
        Intent intent=new Intent(mContext, GoodDetailActivity.class);
        //传递数据
        intent.putExtra("good_id",gid);
        // Starts GoodDetailActivity with gid under extra key good_id and goodattr under attr_id,
        // exactly as the page sent them.
        intent.putExtra("attr_id",goodattr);
        mContext.startActivity(intent);
    }

    /**
     *  复制到剪切板
     * @param content
     */
    @JavascriptInterface
    public void copyClipboard(String content) {
        ClipboardUtils.setClipboard((Activity) mContext, content);
        // Shown with the platform Toast through mContext, unlike showToast, which goes through
        // ToastUtils.
        Toast.makeText(mContext, "复制成功", Toast.LENGTH_SHORT).show();
    }
    /**
     * 跳转到搜索界面
     */
    @JavascriptInterface
    public void navigateToSearch() {
        Intent intent=new Intent(mContext, SearchActivity.class);
        mContext.startActivity(intent);
    }
    /**
     * 关闭当前界面
     */
    @JavascriptInterface
    public void finishActivity() {
        ((Activity)mContext).finish();
    }
    /**
     * 显示提示
     */
    @JavascriptInterface
    public void showToast(String msg){
        ToastUtils.show(msg);
    }
    /**
     * 启动拨号app
     */
    @JavascriptInterface
    public void callPhone(String mobile){
        // ACTION_DIAL only opens the dialer with the number filled in, and the user must still
        // press call, so no CALL_PHONE permission is needed.
        Intent intent = new Intent(Intent.ACTION_DIAL);
        // Prefixes the tel: scheme the dialer expects, e.g. mobile 123 becomes the URI tel:123.
        intent.setData(Uri.parse("tel:" + mobile));
        mContext.startActivity(intent);
    }

    /**
     * 启动新页面
     */
    @JavascriptInterface
    public void openNewActivity(String url,boolean needUid,String title){
        Intent intent=new Intent(mContext, WebActivity.class);
        // Packs need_uid, title and url into one Bundle for WebActivity; show_close is left unset
        // here, unlike openNewActivity2.
        Bundle bundle = new Bundle();
        bundle.putBoolean("need_uid", needUid);
        bundle.putString("title", title);
        bundle.putString("url", url);
        intent.putExtras(bundle);
        mContext.startActivity(intent);
    }

    /**
     * 启动新页面 (不显示"关闭")
     */
    @JavascriptInterface
    public void openNewActivity2(String url,boolean needUid,String title){
        Intent intent=new Intent(mContext, WebActivity.class);
        Bundle bundle = new Bundle();
        bundle.putBoolean("need_uid", needUid);
        bundle.putString("title", title);
        bundle.putString("url", url);
        // The only extra that sets this method apart from openNewActivity.
        bundle.putBoolean("show_close", false);
        intent.putExtras(bundle);
        mContext.startActivity(intent);
    }

    /**
     * 启动新页面4
     */
    @JavascriptInterface
    public void openNewActivity4(String url,boolean needUid,String title){
        // Builds exactly the same extras as openNewActivity, so WebActivity cannot tell the two
        // calls apart.
        Intent intent=new Intent(mContext, WebActivity.class);
        Bundle bundle = new Bundle();
        bundle.putBoolean("need_uid", needUid);
        bundle.putString("title", title);
        bundle.putString("url", url);
        intent.putExtras(bundle);
        mContext.startActivity(intent);
    }

    /**
     * 登录
     */
    @JavascriptInterface
    public void navigateToLogin(){
        // Starts LoginActivity with no extras; nothing from the page is passed on.
        Intent intent=new Intent(mContext, LoginActivity.class);
        mContext.startActivity(intent);
    }

    /**
     * 跳转到积分界面
     */
    @JavascriptInterface
    public void navigateToIntegral(){
        // Same pattern: IntegralActivity starts with no extras.
        Intent intent=new Intent(mContext, IntegralActivity.class);
        mContext.startActivity(intent);
    }


}
