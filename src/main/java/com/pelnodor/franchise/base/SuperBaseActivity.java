/*
 * Base activity that locks the screen to portrait, caches the application object and sets a
 * translucent status bar and its text color on creation. It then offers subclasses helpers: a
 * toast, a permission dialog leading to this app's system settings page, sizing a placeholder view
 * to the status bar height, and putting a no-result or a loading layout into a BaseQuickAdapter's
 * empty view.
 */
package com.pelnodor.franchise.base;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.hjq.toast.ToastUtils;
import com.pelnodor.franchise.MyApplication;
import com.pelnodor.franchise.R;
import com.pelnodor.franchise.utils.StatusBarUtils;

public class SuperBaseActivity extends AppCompatActivity {

    private AlertDialog mDialog;
    /**
     * Set in onCreate, so subclasses can use it once they have called super.onCreate.
     */
    protected MyApplication mApplication;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);//强制为竖屏

        if (mApplication == null) {
            mApplication = (MyApplication) getApplication();
        }

        StatusBarUtils.translucentStatusBar(this, true);
        StatusBarUtils.setStatusBarTextColor(this, true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * 弹出Toast
     */
    public void showToast(String text) {
        ToastUtils.show(text);
    }

    /**
     * 权限Dialog显示
     */
    protected void showRationale(String title, String message) {
        // Each call builds a new dialog and replaces mDialog, which both buttons dismiss; the
        // message gets a suffix telling the user where the permission settings are.
        mDialog = new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message + "\n设置路径：设置->应用->玉米豆->权限")
                .setPositiveButton("去设置", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        // The package: URI opens the details page of this app instead of the
                        // general settings list.
                        intent.setData(Uri.parse("package:" + getPackageName()));
                        startActivity(intent);
                        mDialog.dismiss();
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mDialog.dismiss();
                        // Cancelling also finishes the activity.
                        finish();
                    }
                }).create();
        mDialog.show();
    }

    /**
     * 获取状态栏高度，并设置给占位View
     */
    protected void calculateViewHeight(View view) {
        //获取状态栏高度
        int status = StatusBarUtils.getStatusBarHeight(this);
        // The cast requires the view to sit in a LinearLayout; with any other parent type it
        // throws ClassCastException.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) view.getLayoutParams();
        params.height = status;
    }

    /**
     * 设置空数据视图
     */
    protected void showEmptyView(BaseQuickAdapter adapter) {
        // Inflated with no parent, so it is given explicit RecyclerView layout params: full width,
        // with height wrapping its content.
        View view = getLayoutInflater().inflate(R.layout.view_no_result, null);
        view.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT,
                RecyclerView.LayoutParams.WRAP_CONTENT));
        view.setVisibility(View.VISIBLE);
        adapter.setEmptyView(view);
    }

    /**
     * 设置加载进度视图
     */
    protected void showLoadingView(BaseQuickAdapter adapter) {
        View loadingView = View.inflate(this, R.layout.view_loading, null);
        loadingView.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT,
                RecyclerView.LayoutParams.WRAP_CONTENT));
        loadingView.setVisibility(View.VISIBLE);
        // Uses the same empty-view slot as showEmptyView, so whichever of the two was called last
        // decides what the list shows when it has no data.
        adapter.setEmptyView(loadingView);
    }
}
