/*
 * Lets the user enter a delivery address and post it to the server as a new address. On creation
 * it wires the click listeners, then fetches a flat district list and splits it by parent id into
 * province, city, district and street lists kept in mAddressData. The region picker opens only
 * once that data is present, and its confirm callback stores the chosen ids in the fields that
 * getAddParams later sends. Network callbacks report back by posting message codes 1, 2 and 3 to
 * MyHandler, which forwards them to the activity while it is still alive.
 */
package com.pelnodor.franchise.activity

import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.TextUtils
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.google.gson.reflect.TypeToken
import com.pelnodor.franchise.R
import com.pelnodor.franchise.base.SuperBaseActivity
import com.pelnodor.franchise.bean.AddressBean
import com.pelnodor.franchise.bean.Result
import com.pelnodor.franchise.utils.JsonParser
import com.pelnodor.franchise.utils.LogUtils
import com.pelnodor.franchise.utils.OkHttpUtils
import com.pelnodor.franchise.view.AddressPickerView
import com.pelnodor.franchise.view.BottomDialog
import java.lang.ref.WeakReference

class AddAddressActivity : SuperBaseActivity() {

    private var mName: String? = null                   //收货地址人姓名
    private var mTel: String? = null                    //手机号
    private var mDetail: String? = null                 //详细地址
    /**
     * mDefault and mState change together in the toggle listener, with true paired with "1" and
     * false with "0". mState stays null until the first tap, and getAddParams then sends "0".
     */
    private var mDefault: Boolean = false               //默认地址(false:否 true:是)
    private var mProvinceId:String? = null              //省份id
    private var mCityId:String? = null                  //城市id
    private var mDistrictId:String? = null              //地区id
    /**
     * Cleared whenever a three-level region is picked, so a street from an earlier pick is not
     * sent with a later region.
     */
    private var mStreetId: String? = null               //街道id(可以空)
    private var mState: String? = null                  //默认地址(0:非  1 :默认)
    /**
     * Null until loadCityData succeeds. showAddressDialog checks it so the picker never opens
     * without data.
     */
    private var mAddressData: AddressBean? = null       //省市地区数据
    private var mHandler: MyHandler? = null
    private var mOkHttpUtils:OkHttpUtils?= null

    private val TAG = "AddAddressActivity"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_address)

        calculateViewHeight(findViewById<View>(R.id.mStatusView))

        // The no-argument Handler binds to the looper of the thread that creates it, which is the
        // main thread here. Messages sent from the network callbacks are therefore handled on that
        // thread.
        mHandler = MyHandler(this)
        mOkHttpUtils = OkHttpUtils()

        initEvent()

        // The district list is requested as soon as the screen opens. Until it arrives, tapping
        // the region field only shows a wait toast.
        loadCityData()
    }

    private fun initEvent() {
        findViewById<TextView>(R.id.add_address).setOnClickListener {
            addAddress()
        }
        findViewById<ImageView>(R.id.default_address).setOnClickListener {
            // Each tap flips the flag, then sets the icon and the state string from the new value.
            mDefault = !mDefault
            if(mDefault){
                findViewById<ImageView>(R.id.default_address).setImageResource(R.drawable.switch_open)
                mState = "1"
            }else{
                findViewById<ImageView>(R.id.default_address).setImageResource(R.drawable.switch_close)
                mState = "0"
            }
        }
        findViewById<TextView>(R.id.mRegionTv).setOnClickListener {
            showAddressDialog()
        }
    }

    //选择地址
    private fun showAddressDialog(){
        if(mAddressData == null){
            showToast("正在加载数据，请稍后")
            return
        }

        val dialog = BottomDialog(this, true, true)

        val view = layoutInflater.inflate(R.layout.dialog_address_picker,null)
        val close = view.findViewById<ImageView>(R.id.close)
        val pickerView = view.findViewById<AddressPickerView>(R.id.picker_view)

        close.setOnClickListener {
            dialog.dismiss()
        }

        pickerView.initData(mAddressData)
        pickerView.setConfirmListener(object:AddressPickerView.ConfirmListener{
            override fun confirmOver(code: String, address: String) {
                dialog.dismiss()
                // The picker reports its selection as comma-separated ids, three or four levels
                // deep. For example "11,1101,110101" gives province 11, city 1101 and district
                // 110101 and clears the street, while a fourth part becomes the street id. Any
                // other count leaves the old ids as they were but still shows the new address
                // text.
                val list = code.split(",")
                if(list.size == 3){
                    mProvinceId = list[0]
                    mCityId = list[1]
                    mDistrictId = list[2]
                    mStreetId = null
                }else if(list.size == 4) {
                    mProvinceId = list[0]
                    mCityId = list[1]
                    mDistrictId = list[2]
                    mStreetId = list[3]
                }
                findViewById<TextView>(R.id.mRegionTv).text = address
            }
        })

        dialog.setView(view)
        dialog.show()
    }

    //加载城市数据
    private fun loadCityData(){
        // The request body holds only the user id, from getParams_2.
        mOkHttpUtils?.OkHttpPost(getParams_2(),"https://mall.shop.example/index.php/Api/Good/get_district",object:OkHttpUtils.ResponseCallback{
            override fun onFail(errorStr: String?) {
                LogUtils.d(TAG,errorStr)
                // The error text is attached as obj, but MyHandler reads only what, so this ends
                // in the generic unknown-error toast.
                val message = mHandler?.obtainMessage()
                message?.what = 2
                message?.obj = errorStr
                mHandler?.sendMessage(message)
            }

            override fun onResponse(responseStr: String?) {
                LogUtils.d(TAG,responseStr)
                val result = JsonParser.jsonToList<Result<List<AddressBean.AddressItemBean>>>(responseStr,object : TypeToken<Result<List<AddressBean.AddressItemBean>>>(){}.type)
                // A body that does not parse, a nonzero errorCode and null data all count as
                // failure and are reported with code 2.
                if(result == null || result.errorCode != 0 || result.data == null){
                    val message = mHandler?.obtainMessage()
                    message?.what = 2
                    message?.obj = resources.getString(R.string.unknown_error)
                    mHandler?.sendMessage(message)
                    return
                }

                val province: ArrayList<AddressBean.AddressItemBean> = ArrayList()
                val city: ArrayList<AddressBean.AddressItemBean> = ArrayList()
                val district: ArrayList<AddressBean.AddressItemBean> = ArrayList()
                val street: ArrayList<AddressBean.AddressItemBean> = ArrayList()
                val data = result.data
                    // The flat list is split into levels by pid. Items with pid "0" are provinces,
                    // items whose pid equals a province id are cities, and so on down to streets.
                    // Each level is ordered by parent first, then by position in data. Every
                    // parent scans the whole list, and an item whose parent is not in the level
                    // above is left out.
                    data.forEach {
                        if (it.pid.equals("0"))
                            province.add(it)
                    }
                    province.forEach {
                        for (i in 0 until data.size) {
                            if (it.id.equals(data[i].pid))
                                city.add(data[i])
                        }
                    }
                    city.forEach {
                        for (i in 0 until data.size) {
                            if (it.id.equals(data[i].pid))
                                district.add(data[i])
                        }
                    }
                    district.forEach {
                        for (i in 0 until data.size) {
                            if (it.id.equals(data[i].pid))
                                street.add(data[i])
                        }
                    }
                // The data is stored here before code 1 is posted. Code 1 only reaches the empty
                // loadCitySuccess, so the picker simply finds the data the next time it is opened.
                mAddressData = AddressBean()
                mAddressData?.province = province
                mAddressData?.city = city
                mAddressData?.district = district
                mAddressData?.street = street
                mHandler?.sendEmptyMessage(1)
            }
        })
    }
    fun getParams_2(): Map<String, String> {
        val map: MutableMap<String, String> = HashMap()
        map["user_id"] = mApplication.loginInfo.id
        return map
    }

    //添加地址
    private fun addAddress(){
        // The checks run in order (name, phone, region, detail) and stop at the first empty one.
        // The request is sent only when all of them pass.
        mName = findViewById<EditText>(R.id.name_edit).text.toString()
        if(TextUtils.isEmpty(mName)){
            showToast("请填写收货地址")
            return
        }

        mTel = findViewById<EditText>(R.id.mobile_edit).text.toString()
        if(TextUtils.isEmpty(mTel)){
            showToast("请填写手机号")
            return
        }

        // Only the province id is tested, because a confirmed pick always sets province, city and
        // district together.
        if(TextUtils.isEmpty(mProvinceId)){
            showToast("请选择收货地址")
            return
        }

        mDetail = findViewById<EditText>(R.id.detail_address).text.toString()
        if(TextUtils.isEmpty(mDetail)){
            showToast("请填写详细收货地址")
            return
        }

        mOkHttpUtils?.OkHttpPost(getAddParams(), "https://mall.shop.example/index.php/Api/FranchiseGood/add_user_address",object:OkHttpUtils.ResponseCallback{
            override fun onFail(errorStr: String?) {
                LogUtils.d(TAG,"add:"+errorStr)
                // Network failures and server rejections both use code 2, so the user sees the
                // same toast for either.
                mHandler?.sendEmptyMessage(2)
            }

            override fun onResponse(responseStr: String?) {
                LogUtils.d(TAG,"add:"+responseStr)
                // Only errorCode decides success here; the data payload is not read.
                val result = JsonParser.jsonToList<Result<String>>(responseStr,object : TypeToken<Result<String>>(){}.type)
                if(result == null || result.errorCode != 0){
                    mHandler?.sendEmptyMessage(2)
                    return
                }
                mHandler?.sendEmptyMessage(3)
            }
        })

    }
    /**
     * Builds the add request from the fields filled by addAddress and the picker. Null fields are
     * sent as empty strings, and street is included only when a four-level region was chosen.
     */
    fun getAddParams(): Map<String, String> {
        val map: MutableMap<String, String> = HashMap()
        map["user_id"] = mApplication.loginInfo.id      //用户id
        map["consignee"] = mName ?: ""           //收货地址人姓名
        map["tel"] = mTel ?: ""                  //手机号
        map["province"] = mProvinceId ?: ""      //省份id
        map["city"] = mCityId ?: ""              //城市id
        map["district"] = mDistrictId ?: ""      //地区id
        if(!TextUtils.isEmpty(mStreetId)){
            map["street"] = mStreetId ?: ""      //街道id(可以空)
        }
        map["address"] = mDetail ?: ""           //详细地址
        map["state"] = mState ?: "0"                    //默认地址(0:非  1 :默认)
        return map
    }


    private fun loadCitySuccess() {

    }

    private fun addSuccess() {
        showToast("添加成功")
        // RESULT_OK tells the calling screen that an address was added before this one closes.
        setResult(RESULT_OK)
        finish()
    }

    private fun unknownError() {
        showToast(resources.getString(R.string.unknown_error))
    }

    /**
     * The activity is held through a WeakReference, so queued messages do not keep a finished
     * activity in memory. Messages that arrive after it has been collected are dropped by the
     * check in handleMessage.
     */
    private class MyHandler(activity: AddAddressActivity) : Handler() {
        internal var mActivity: WeakReference<AddAddressActivity>? = null
        init {
            mActivity = WeakReference(activity)
        }
        override fun handleMessage(msg: Message) {
            if (mActivity == null || mActivity?.get() == null) return
            when (msg.what) {
                1 -> mActivity?.get()?.loadCitySuccess()
                2 -> mActivity?.get()?.unknownError()
                3 -> mActivity?.get()?.addSuccess()
            }
        }
    }
}
