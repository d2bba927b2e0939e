/*
 * Full-screen splash that shows a cached advertisement image with a five-second skip countdown
 * before opening MainActivity. If a "splash_ad_image" preference is set, initView shows the image
 * decoded from the "advertise" file and starts mRunnable, which ticks once per second on mHandler.
 * Tapping the tip skips to MainActivity, and tapping the image opens SplashWebActivity with the
 * saved link. Either path removes the pending tick first, so the countdown cannot start a second
 * screen. onResume uses canJump to go straight to MainActivity when the user returns to this
 * screen later.
 */
package com.pelnodor.franchise.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelnodor.franchise.MainActivity;
import com.pelnodor.franchise.MyApplication;
import com.pelnodor.franchise.R;
import com.pelnodor.franchise.base.SuperBaseActivity;
import com.pelnodor.franchise.utils.OkHttpUtils;

import java.io.File;
import java.lang.ref.WeakReference;

public class SplashAdActivity extends SuperBaseActivity implements View.OnClickListener {
    private static final String TAG = "SplashAdActivity";

    private OkHttpUtils mOkHttpUtils;
    private String mLinkUrl;
    private MyApplication mApplication;
    /**
     * Counts down from 5; the first tick after 1 s shows 4, and the fifth tick reaches 0 and
     * navigates, so MainActivity opens about 5 s after start.
     */
    private int mCountDownSecond = 5;
    private ImageView mAdImg;
    private View mTipTv;
    private TextView mCountDownTv;
    private MyHandler mHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 去除Title
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // 全屏设置，隐藏窗口所有装饰
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_splash_ad);

        SharedPreferences adConfig = getSharedPreferences("user_config", MODE_PRIVATE);
        mLinkUrl = adConfig.getString("splash_ad_link_url", "");
        // Saves the moment the ad was shown under "show_ad_date" in the same "user_config"
        // preferences that hold the image and link.
        adConfig.edit().putLong("show_ad_date", System.currentTimeMillis()).apply();

        mHandler = new MyHandler(this);
        mOkHttpUtils = new OkHttpUtils();
        mApplication = (MyApplication) getApplication();
        initView();
        initEvent();
    }

    /**
     * False only until the first onResume. Any later onResume (for example, returning from another
     * app) cancels the countdown and opens MainActivity at once.
     */
    public boolean canJump = false;

    @Override
    protected void onResume() {
        super.onResume();
        if (canJump) {
            mHandler.removeCallbacks(mRunnable);
            next();
        }
        canJump = true;

    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Each run decrements first and then reposts itself 1 s later only while seconds remain, so
     * the chain ends on its own at 0.
     */
    Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            mCountDownSecond--;
            if (mCountDownSecond <= 0) {
                navigateToMain();
            } else {
                mCountDownTv.setText("跳过" + mCountDownSecond + "S");
                mHandler.postDelayed(this, 1000);
            }
        }
    };

    private void next() {
        if (canJump) {
            navigateToMain();
        } else {
            canJump = true;
        }
    }

    /**
     * Finishes the splash so that back from MainActivity does not return here, and passes zero
     * animations to remove the transition.
     */
    private void navigateToMain() {
        Intent intent = new Intent(SplashAdActivity.this, MainActivity.class);
        startActivity(intent);
        finish();
        overridePendingTransition(0, 0);
    }


    private void initEvent() {
        mTipTv.setOnClickListener(this);
        mAdImg.setOnClickListener(this);
    }

    private void initView() {

        mAdImg = findViewById(R.id.act_ad_img);
        mTipTv = findViewById(R.id.act_ad_tip);
        mCountDownTv = findViewById(R.id.act_ad_count_down_tv);

        SharedPreferences adConfig = getSharedPreferences("user_config", MODE_PRIVATE);
        String adUrl = adConfig.getString("splash_ad_image", "");
        // With no ad image configured, the views keep their layout visibility and no countdown is
        // posted.
        if (!TextUtils.isEmpty(adUrl)) {
            mTipTv.setVisibility(View.VISIBLE);
            mAdImg.setVisibility(View.VISIBLE);
            //读取启动图片
            File file = new File(getFilesDir(), "advertise");
            // decodeFile yields null when the file is missing or unreadable; the image view is
            // then left without a bitmap but the countdown still runs.
            Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
            if (bitmap != null) {
                mAdImg.setImageBitmap(bitmap);
            }


            mHandler.postDelayed(mRunnable, 1000);
        }
    }


    @Override
    public void onBackPressed() {
        // Cancels the pending tick so that it cannot open MainActivity after the user has left.
        mHandler.removeCallbacks(mRunnable);
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.act_ad_img:
                // The countdown is stopped before opening the web page, or the tick would later
                // launch MainActivity as well.
                mHandler.removeCallbacks(mRunnable);
                SharedPreferences adConfig = getSharedPreferences("user_config", MODE_PRIVATE);
                String linkUrl = adConfig.getString("splash_ad_link_url", "");
                Intent intent = new Intent(this, SplashWebActivity.class);
                intent.putExtra("url", linkUrl);
                intent.putExtra("need_uid", true);
                startActivity(intent);
                finish();
                overridePendingTransition(0, 0);
                break;
            case R.id.act_ad_tip:
                mHandler.removeCallbacks(mRunnable);
                navigateToMain();
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {//重写此方法禁止back键
        // Back is consumed here, so onBackPressed is not reached through the back key while this
        // screen is shown.
        if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME) {//屏蔽back键
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Used only for postDelayed and removeCallbacks of mRunnable, and holds the activity weakly.
     */
    private static class MyHandler extends Handler {
        WeakReference<SplashAdActivity> mActivity;

        public MyHandler(SplashAdActivity activity) {
            mActivity = new WeakReference<>(activity);
        }

    }
}
