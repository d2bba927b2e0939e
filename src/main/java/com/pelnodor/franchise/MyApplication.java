package com.pelnodor.franchise;

import android.app.Application;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.hjq.toast.ToastUtils;
import com.pelnodor.franchise.bean.LoginInfo;
import com.pelnodor.franchise.bean.UserFinance;
import com.pelnodor.franchise.utils.JsonParser;

/**
 * The session: the signed-in user and its finance data, which are kept in the "user_config"
 * preferences ("login_info_sp", "user_finance_sp") and restored when the process starts again,
 * plus the cart count, the tab to show and the WeChat pay outcome.
 */
public class MyApplication extends Application {
    private static final String SP_NAME = "user_config";

    public boolean mIsLogin = false;
    public int mCartCount = 0;
    public int mMainTabIndex = 0;
    public boolean mIsWeixinPaySuccess = false;
    public int mNoReadMessageCount = 0;

    private LoginInfo mLoginInfo;
    private UserFinance mFinanceData;

    @Override
    public void onCreate() {
        super.onCreate();
        ToastUtils.init(this);

        SharedPreferences sp = getSharedPreferences(SP_NAME, MODE_PRIVATE);
        mLoginInfo = JsonParser.jsonToBean(sp.getString("login_info_sp", ""), LoginInfo.class);
        mFinanceData = JsonParser.jsonToBean(sp.getString("user_finance_sp", ""), UserFinance.class);
    }

    public LoginInfo getLoginInfo() {
        return mLoginInfo;
    }

    /**
     * The screens that sign in store the JSON under "login_info_sp" themselves.
     */
    public void setLoginInfo(LoginInfo loginInfo) {
        mLoginInfo = loginInfo;
    }

    public UserFinance getFinanceData() {
        return mFinanceData;
    }

    public void setmFinanceData(UserFinance financeData) {
        mFinanceData = financeData;
        getSharedPreferences(SP_NAME, MODE_PRIVATE).edit()
                .putString("user_finance_sp", new Gson().toJson(financeData)).apply();
    }
}
