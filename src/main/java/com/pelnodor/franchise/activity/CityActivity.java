/*
 * Shows a city picker whose list, index bar and sticky section titles come from one server
 * request, and returns the chosen hot city to the caller. onCreate builds two headers (the current
 * city, then a hot-city grid), wires the adapters, the suspension decoration and the side index
 * bar, and then calls loadCityList. The network callback only stores mCityData and posts message 1
 * or 2 to MyHandler. loadSuccess then fills the hot-city grid, sorts the city rows and hands the
 * same combined list to the adapter, the index bar and the decoration.
 */
package com.pelnodor.franchise.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.pelnodor.franchise.R;
import com.pelnodor.franchise.adapter.MeituanAdapter;
import com.pelnodor.franchise.base.CommonAdapter;
import com.pelnodor.franchise.base.HeaderRecyclerAndFooterWrapperAdapter;
import com.pelnodor.franchise.base.SuperBaseActivity;
import com.pelnodor.franchise.base.ViewHolder;
import com.pelnodor.franchise.bean.CityData;
import com.pelnodor.franchise.bean.CityItem;
import com.pelnodor.franchise.bean.Result;
import com.pelnodor.franchise.decoration.DividerItemDecoration;
import com.pelnodor.franchise.model.MeiTuanBean;
import com.pelnodor.franchise.model.MeituanHeaderBean;
import com.pelnodor.franchise.model.MeituanTopHeaderBean;
import com.pelnodor.franchise.utils.IndexBar;
import com.pelnodor.franchise.utils.JsonParser;
import com.pelnodor.franchise.utils.LogUtils;
import com.pelnodor.franchise.utils.OkHttpUtils;
import com.pelnodor.franchise.view.MyGridLayoutManager;
import com.pelnodor.franchise.view.RecyclerViewNoBugLinearLayoutManager;
import com.mcxtzhang.indexlib.IndexBar.bean.BaseIndexPinyinBean;
import com.mcxtzhang.indexlib.suspension.SuspensionDecoration;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CityActivity extends SuperBaseActivity implements View.OnClickListener {
    private static final String TAG = "City2Activity";

    /**
     * 上下文
     */
    private Context mContext;

    /**
     * 当前城市
     */
    private String mCurrentCityStr = "";

    /**
     * 主列表
     */
    private RecyclerView mRv;

    /**
     * 侧边栏索引
     */
    private IndexBar mIndexBar;

    private MeituanAdapter mAdapter;
    /**
     * Stays null until loadSuccess builds it from the response, so the adapter is created in
     * onCreate with this null value and receives real rows later through setDatas.
     */
    private List<MeiTuanBean> mBodyDatas;
    private List<MeituanHeaderBean> mHeaderDatas;
    private HeaderRecyclerAndFooterWrapperAdapter mHeaderAdapter;

    /**
     * One list is shared by the index bar and the suspension decoration: the hot-city header bean
     * comes first, then loadSuccess appends the sorted city rows, so both see the same order as
     * the screen.
     */
    private List<BaseIndexPinyinBean> mSourceDatas;
    private SuspensionDecoration mDecoration;
    private LinearLayoutManager mManager;
    private TextView mTvSideBarHint;
    /**
     * Written on the network callback's thread just before message 1 is posted, and read only in
     * loadSuccess after the handler delivers that message.
     */
    private CityData mCityData;


    private MyHandler mHandler;
    private OkHttpUtils mOkHttpUtils;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_city);

        // With no "city" extra or an empty one, the top header shows "未设置" instead.
        mCurrentCityStr = getIntent().getStringExtra("city");
        if (TextUtils.isEmpty(mCurrentCityStr)) {
            mCurrentCityStr = "未设置";
        }
        mContext = this;
        mOkHttpUtils = new OkHttpUtils();
        mHandler = new MyHandler(this);

        initView();
        initEvent();

        // The manager is kept in mManager because the index bar scrolls the list through it when a
        // letter is touched.
        mRv.setLayoutManager(mManager = new RecyclerViewNoBugLinearLayoutManager(this));

        mSourceDatas = new ArrayList<>();
        mHeaderDatas = new ArrayList<>();

        ArrayList<CityItem> cityList = new ArrayList<>();

        // The hot-city list starts empty; loadSuccess replaces it with the server's hot cities and
        // rebinds the header.
        mHeaderDatas.add(new MeituanHeaderBean(cityList, "热门城市", "热"));
        mSourceDatas.addAll(mHeaderDatas);


        mAdapter = new MeituanAdapter(this, R.layout.meituan_item_select_city, mBodyDatas);
        mHeaderAdapter = new HeaderRecyclerAndFooterWrapperAdapter(mAdapter) {
            @Override
            protected void onBindHeaderHolder(ViewHolder holder, int headerPos, int layoutId, Object o) {
                switch (layoutId) {
                    case R.layout.meituan_item_header:
                        MeituanHeaderBean headerBean = (MeituanHeaderBean) o;
                        RecyclerView rv = holder.getView(R.id.rvCity);
                        // Each bind builds a fresh adapter over the header bean's current list, so
                        // rebinding after setCityList shows the loaded hot cities.
                        CommonAdapter<CityItem> adapter = new CommonAdapter<CityItem>(mContext, R.layout.meituan_item_header_item, headerBean.getCityList()) {
                            @Override
                            public void convert(ViewHolder mholder, CityItem cityBean) {
                                mholder.setText(R.id.tvName, cityBean.city);
                                mholder.getConvertView().setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        Intent intent = new Intent();
                                        intent.putExtra("city", cityBean.city);
                                        intent.putExtra("cityId", cityBean.id);
                                        // -1 is Activity.RESULT_OK, so the calling screen receives
                                        // "city" and "cityId" from the tapped hot city and this
                                        // picker closes.
                                        setResult(-1, intent);
                                        CityActivity.this.finish();
                                    }
                                });
                            }
                        };
                        rv.setAdapter(adapter);
                        // Lays out the hot cities four per row.
                        rv.setLayoutManager(new MyGridLayoutManager(mContext, 4));
                        break;
                    case R.layout.meituan_item_header_top:
                        holder.setText(R.id.tvCurrent, ((MeituanTopHeaderBean) o).getTxt());
                        break;
                }
            }
        };

        // Position 0 shows the current city and position 1 the hot-city grid; onBindHeaderHolder
        // chooses the binding by these layout ids.
        mHeaderAdapter.setHeaderView(0, R.layout.meituan_item_header_top, new MeituanTopHeaderBean(mCurrentCityStr));
        mHeaderAdapter.setHeaderView(1, R.layout.meituan_item_header, mHeaderDatas.get(0));
        mRv.setAdapter(mHeaderAdapter);
        // The header offset subtracts the header beans that are also stored in mSourceDatas. If
        // the adapter counts the two headers set above, then 2 − 1 = 1, so only the current-city
        // row is skipped and the hot-city header lines up with mSourceDatas index 0.
        mRv.addItemDecoration(mDecoration = new SuspensionDecoration(this, mSourceDatas)
                .setmTitleHeight((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 35, getResources().getDisplayMetrics()))
                .setColorTitleBg(0xFFefefef)
                .setTitleFontSize((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14, getResources().getDisplayMetrics()))
                .setColorTitleFont(Color.parseColor("#9c9c9c"))
                .setHeaderViewCount(mHeaderAdapter.getHeaderViewCount() - mHeaderDatas.size()));


        mRv.addItemDecoration(new DividerItemDecoration(mContext, DividerItemDecoration.VERTICAL_LIST));


        //侧边栏按字母导航view
        mIndexBar.setmPressedShowTextView(mTvSideBarHint)//设置HintTextView
                .setNeedRealIndex(true)//设置需要真实的索引
                .setmLayoutManager(mManager)//设置RecyclerView的LayoutManager
                .setHeaderViewCount((mHeaderAdapter.getHeaderViewCount() - mHeaderDatas.size()));

        // Loading starts only after the decoration and index bar exist, because loadSuccess writes
        // the shared list into both.
        loadCityList();

    }


    /**
     * 初始化View
     */
    private void initView() {
        mRv = findViewById(R.id.rv);
        mIndexBar = findViewById(R.id.indexBar);
        mTvSideBarHint = findViewById(R.id.tvSideBarHint);//HintTextView
    }

    /**
     * 初始化事件
     */
    private void initEvent() {
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            default:
                break;
        }
    }

    /**
     * 加载城市列表
     */
    private void loadCityList() {
        // Posts the logged-in uid. Both callbacks only send a message, so that list and view
        // changes run on the thread that created mHandler, the main thread in onCreate.
        mOkHttpUtils.OkHttpPost(getParms(), "https://mall.shop.example/index.php/Api/enjoy/get_city_list", new OkHttpUtils.ResponseCallback() {
            @Override
            public void onFail(String e) {
                mHandler.sendEmptyMessage(2);
            }

            @Override
            public void onResponse(String response) {
                LogUtils.d(TAG, response);
                Result<CityData> result = JsonParser.jsonToList(response, new TypeToken<Result<CityData>>() {
                }.getType());
                // A null parse result or any nonzero errorCode is treated the same as a network
                // failure (message 2).
                if (result != null && result.errorCode == 0) {
                    mCityData = result.data;
                    mHandler.sendEmptyMessage(1);
                } else {
                    mHandler.sendEmptyMessage(2);
                }
            }
        });
    }

    /**
     * Runs on the main thread after a successful response and fills the hot-city header and the
     * alphabetical body from mCityData.
     */
    private void loadSuccess() {
        mHeaderDatas.get(0).setCityList(mCityData.hotCity);
        // Asks for a rebind of adapter position 0 only.
        mHeaderAdapter.notifyItemRangeChanged(0, 1);

        mBodyDatas =new ArrayList<>();
        for (int i = 0; i < mCityData.city.size(); i++) {
            MeiTuanBean  meiTuanBean=new MeiTuanBean();
            meiTuanBean.setCity(mCityData.city.get(i));
            mBodyDatas.add(meiTuanBean);

        }

        // Sorting must happen before setDatas and before appending to mSourceDatas, so that the
        // rows, the index letters and the titles all follow the same pinyin order.
        mIndexBar.getDataHelper().sortSourceDatas(mBodyDatas);//根据Pinyin重新排序
        mAdapter.setDatas(mBodyDatas);
        mHeaderAdapter.notifyDataSetChanged();

        // The rows go after the hot-city header bean already in mSourceDatas, and the index bar
        // and decoration are then given that combined list.
        mSourceDatas.addAll(mBodyDatas);
        mIndexBar.setmSourceDatas(mSourceDatas)//设置数据
                .invalidate();

        mDecoration.setmDatas(mSourceDatas);


    }

    private void loadFail() {
        showToast(getResources().getString(R.string.unknown_error));
    }

    /**
     * Holds the activity weakly so that a late response does not keep a finished screen alive;
     * what 1 calls loadSuccess and what 2 calls loadFail.
     */
    private static class MyHandler extends Handler {
        WeakReference<CityActivity> mActivity;

        public MyHandler(CityActivity activity) {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // If the activity has already been collected, the message is dropped.
            if (mActivity == null || mActivity.get() == null) {
                return;
            }
            switch (msg.what) {
                case 1:
                    mActivity.get().loadSuccess();
                    break;
                case 2:
                    mActivity.get().loadFail();
                    break;
            }
        }
    }

    /**
     * 获取请求参数
     */
    private Map<String, String> getParms() {
        Map<String, String> params = new HashMap<>();
        params.put("uid", mApplication.getLoginInfo().id);
        return params;
    }
}
