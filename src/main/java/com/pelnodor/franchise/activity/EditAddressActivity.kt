/*
 * Edits or deletes one saved shipping address. The address arrives as the "info" extra and fills
 * the form. The region ids start from that address and are replaced when the user picks a new
 * region. At startup the full region list is fetched and split into province, city, district and
 * street levels, which feed a bottom-sheet picker. Save and delete send POST requests. Their
 * callbacks never touch the UI directly: they send message codes 1–4 to MyHandler, which calls the
 * matching activity method on the main thread. A successful save or delete sets RESULT_OK and
 * finishes the activity.
 */
package com.pelnodor.franchise.activity

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.TextUtils
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.google.gson.reflect.TypeToken
import com.pelnodor.franchise.R
import com.pelnodor.franchise.base.SuperBaseActivity
import com.pelnodor.franchise.bean.AddressBean
import com.pelnodor.franchise.bean.AddressItem
import com.pelnodor.franchise.bean.Result
import com.pelnodor.franchise.utils.JsonParser
import com.pelnodor.franchise.utils.LogUtils
import com.pelnodor.franchise.utils.OkHttpUtils
import com.pelnodor.franchise.utils.StatusBarUtils
import com.pelnodor.franchise.view.AddressPickerView
import com.pelnodor.franchise.view.BottomDialog
import com.pelnodor.franchise.view.TitleView2
import java.lang.ref.WeakReference

class EditAddressActivity : SuperBaseActivity() {
    private val TAG = "EditAddressActivity"
    /**
     * The address being edited. When the extra is absent it stays null: the form starts empty and
     * the id sent to the server becomes "".
     */
    private var mInfo: AddressItem? = null
    private var mName: String? = null
    private var mTel: String? = null
    private var mDetail: String? = null
    /**
     * Default flag sent to the server as "1" or "0". It stays null until initView or the switch
     * sets it, and getEditParams then sends "0".
     */
    private var mState: String? = null
    private var mDialog: Dialog? = null
    /**
     * Mirrors the switch icon. The click handler flips it and keeps mState in step with it.
     */
    private var mDefault = false
    /**
     * Stays null until loadCityData has parsed the region list. showAddressDialog refuses to open
     * while it is null.
     */
    private var mAddressData: AddressBean? = null
    /**
     * The four region ids start from mInfo and are overwritten by the picker. The street id is
     * optional and may be null.
     */
    private var mProvinceId: String? = null
    private var mCityId: String? = null
    private var mDistrictId: String? = null
    private var mStreetId: String? = null
    private var mOkHttpUtils: OkHttpUtils? = null
    /**
     * Created before loadCityData runs, because every network callback reports back through it.
     */
    private var mHandler: MyHandler? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_address)
        calculateViewHeight(findViewById(R.id.mStatusView))
        // The handler and HTTP helper must exist before loadCityData is called at the end of
        // onCreate. mInfo must be read before initView uses it.
        mHandler = MyHandler(this)
        mOkHttpUtils = OkHttpUtils()
        mInfo = intent.getParcelableExtra("info")
        if (mInfo != null){
            mProvinceId = mInfo!!.province
            mCityId = mInfo!!.city
            mDistrictId = mInfo!!.district
            mStreetId = mInfo!!.street
        }

        // Sizes the placeholder view to the status bar height so the content starts below the
        // status bar.
        val statusBarHeight = StatusBarUtils.getStatusBarHeight(this@EditAddressActivity)
        val statusView = findViewById<View>(R.id.mStatusView)
        val layoutParams = statusView.layoutParams as LinearLayout.LayoutParams
        layoutParams.height = statusBarHeight
        initView()
        initEvent()
        loadCityData()
    }

    /**
     * Copies the stored address into the form. With no mInfo, nothing is filled and mState stays
     * null.
     */
    private fun initView() {
        if (mInfo != null) {
            findViewById<EditText>(R.id.name_edit).setText(mInfo!!.consignee)
            findViewById<EditText>(R.id.mobile_edit).setText(mInfo!!.tel)
            findViewById<TextView>(R.id.mRegionTv).text = mInfo!!.area
            findViewById<EditText>(R.id.detail_address).setText(mInfo!!.address)
            // Only the exact string "1" counts as default; any other value shows the switch off.
            if (mInfo!!.state == "1") {
                //默认地址
                findViewById<ImageView>(R.id.default_address).setImageResource(R.drawable.switch_open)
                mState = "1"
                mDefault = true
            } else {
                findViewById<ImageView>(R.id.default_address).setImageResource(R.drawable.switch_close)
                mState = "0"
                mDefault = false
            }
        }
    }

    private fun initEvent() {
        findViewById<TextView>(R.id.add_address).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                editAddress()
            }
        })
        findViewById<ImageView>(R.id.default_address).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Each tap flips the flag, and the icon and mState are updated together, so the
                // value sent matches what is shown.
                mDefault = !mDefault
                if (mDefault) {
                    findViewById<ImageView>(R.id.default_address).setImageResource(R.drawable.switch_open)
                    mState = "1"
                } else {
                    findViewById<ImageView>(R.id.default_address).setImageResource(R.drawable.switch_close)
                    mState = "0"
                }
            }
        })
        // The title's right button asks for confirmation before anything is deleted.
        findViewById<TitleView2>(R.id.title_view).setOnRightClickListener(object : TitleView2.OnRightClickListener {
            override fun onRightClick() {
                showDeleteDialog()
            }
        })
        findViewById<TextView>(R.id.mRegionTv).setOnClickListener {
            showAddressDialog()
        }
    }

    /**
     * The dialog is kept in mDialog so both button handlers can dismiss it. The delete request
     * starts only from the positive button.
     */
    private fun showDeleteDialog() {
        mDialog = AlertDialog.Builder(this)
            .setMessage("是否删除该地址？")
            .setPositiveButton("删除", object : DialogInterface.OnClickListener {
                override fun onClick(dialog: DialogInterface, which: Int) {
                    if (null != mDialog) {
                        mDialog!!.dismiss()
                    }
                    deleteAddress()
                }
            })
            .setNegativeButton("取消", object : DialogInterface.OnClickListener {
                override fun onClick(dialog: DialogInterface, which: Int) {
                    if (null != mDialog) {
                        mDialog!!.dismiss()
                    }
                }
            }).create()

        if (null != mDialog) {
            mDialog!!.show()
        }
    }

    /**
     * Opens the region picker over the loaded hierarchy. If the hierarchy has not arrived yet, a
     * "still loading" toast is shown instead.
     */
    private fun showAddressDialog() {
        if (mAddressData == null) {
            showToast("正在加载数据，请稍后")
            return
        }
        val dialog = BottomDialog(this, true, true)
        val view = layoutInflater.inflate(R.layout.dialog_address_picker, null)
        val close = view.findViewById<View>(R.id.close) as ImageView
        val pickerView = view.findViewById<View>(R.id.picker_view) as AddressPickerView
        close.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                dialog.dismiss()
            }
        })
        // The picker gets all four levels at once and works out the parent–child links from them.
        pickerView.initData(mAddressData)
        pickerView.setConfirmListener(object : AddressPickerView.ConfirmListener {
            override fun confirmOver(ids: String, result: String) {
                dialog.dismiss()
                // The picker returns comma-separated ids: three parts are province, city and
                // district, four add the street. With three parts the street id is cleared, and
                // any other count changes no id while the region text below is still
                // replaced.
                val data = ids.split(",")
                if (data.size == 3){
                    mProvinceId = data[0]
                    mCityId = data[1]
                    mDistrictId = data[2]
                    mStreetId = null
                }else if (data.size == 4){
                    mProvinceId = data[0]
                    mCityId = data[1]
                    mDistrictId = data[2]
                    mStreetId = data[3]
                }
                // The display text always takes the picker's result, even when the ids were left
                // unchanged.
                findViewById<TextView>(R.id.mRegionTv).text = result
            }
        })
        dialog.setView(view)
        dialog.show()
    }

    /**
     * Posts the user id and expects one flat list of region entries linked by pid. On success
     * mAddressData is set and message 1 is sent. A network failure or a bad response sends message
     * 2.
     */
    private fun loadCityData() {
        if (mOkHttpUtils != null) {
            mOkHttpUtils!!.OkHttpPost(getParams_2(), "https://mall.example/index.php/Api/Good/get_district",
                object : OkHttpUtils.ResponseCallback {
                    override fun onFail(errorStr: String?) {
                        LogUtils.d(TAG, errorStr)
                        // A message is obtained only if the handler exists. Code 2 makes the
                        // handler show the generic error toast.
                        var message: Message? = null
                        if (mHandler != null) {
                            message = mHandler!!.obtainMessage()
                        }
                        message?.what = 2
                        message?.obj = errorStr
                        if (mHandler != null) {
                            mHandler!!.sendMessage(message!!)
                        }
                    }

                    override fun onResponse(responseStr: String?) {
                        LogUtils.d(TAG, responseStr)
                        val type = object :
                            TypeToken<Result<List<AddressBean.AddressItemBean>>>() {
                        }.type
                        val result =
                            JsonParser.jsonToList(
                                responseStr,
                                type
                            ) as Result<List<AddressBean.AddressItemBean>>?
                        if (null != result && result.errorCode == 0 && null != result.data) {
                            val provinceList = ArrayList<AddressBean.AddressItemBean>()
                            val cityList = ArrayList<AddressBean.AddressItemBean>()
                            val districtList = ArrayList<AddressBean.AddressItemBean>()
                            val streetList = ArrayList<AddressBean.AddressItemBean>()
                            val data =
                                result.data as MutableList<AddressBean.AddressItemBean>
                            // Entries with pid "0" are provinces; each further level holds the children of the level above
                            for (i in data.indices) {
                                val districtBean = data[i]
                                if (districtBean.pid == "0") {
                                    provinceList.add(districtBean)
                                }
                            }
                            // Each level keeps only the entries whose pid equals an id from the
                            // level above. Entries not reachable from a pid "0" root, or deeper
                            // than four levels, are left out. For example, A(id 1, pid 0), B(id 2,
                            // pid 1) and C(id 3, pid 2) yield provinces [A], cities [B], districts
                            // [C] and no streets. Each level scans the whole list once per parent
                            // entry.
                            for (provinceItem in provinceList) {
                                for (cityIndex in data.indices) {
                                    if (provinceItem.id == data[cityIndex].pid) {
                                        cityList.add(data[cityIndex])
                                    }
                                }
                            }
                            for (cityItem in cityList) {
                                for (districtIndex in data.indices) {
                                    if (cityItem.id == data[districtIndex].pid) {
                                        districtList.add(data[districtIndex])
                                    }
                                }
                            }
                            for (districtItem in districtList) {
                                for (streetIndex in data.indices) {
                                    if (districtItem.id == data[streetIndex].pid) {
                                        streetList.add(data[streetIndex])
                                    }
                                }
                            }
                            // Message 1 is sent only after all four lists have been stored in the
                            // new AddressBean.
                            mAddressData = AddressBean()
                            mAddressData!!.province = provinceList
                            mAddressData!!.city = cityList
                            mAddressData!!.district = districtList
                            mAddressData!!.street = streetList
                            if (mHandler != null) {
                                mHandler!!.sendEmptyMessage(1)
                            }
                        } else {
                            var message: Message? = null
                            if (mHandler != null) {
                                message = mHandler!!.obtainMessage()
                            }
                            message?.what = 2
                            message?.obj = resources.getString(
                                R.string.unknown_error
                            )
                            if (mHandler != null) {
                                mHandler!!.sendMessage(message!!)
                            }
                        }
                    }
                })
        }
    }

    /**
     * Called for message code 1. It does nothing, because showAddressDialog reads mAddressData
     * directly.
     */
    private fun loadCitySuccess() {}

    /**
     * The region list request carries only the logged-in user's id.
     */
    fun getParams_2(): Map<String, String> {
        val params: MutableMap<String, String> =
            HashMap()
        params["user_id"] = mApplication.loginInfo.id
        return params
    }

    /**
     * The name, phone and detail fields are checked in that order. The first empty one shows a
     * toast and stops. The values are stored in fields because getEditParams reads them rather
     * than the views.
     */
    private fun editAddress() {
        mName = findViewById<EditText>(R.id.name_edit).text.toString()
        if (TextUtils.isEmpty(mName)) {
            showToast("请填写收货地址")
            return
        }
        mTel = findViewById<EditText>(R.id.mobile_edit).text.toString()
        if (TextUtils.isEmpty(mTel)) {
            showToast("请填写手机号")
            return
        }
        mDetail = findViewById<EditText>(R.id.detail_address).text.toString()
        if (TextUtils.isEmpty(mDetail)) {
            showToast("请填写详细收货地址")
            return
        }
        // If the HTTP helper is missing, nothing is sent and no message is shown.
        if (null != mOkHttpUtils) {
            mOkHttpUtils!!.OkHttpPost(
                getEditParams(),
                "https://mall.example/index.php/Api/FranchiseGood/edit_user_address",
                object : OkHttpUtils.ResponseCallback {
                    override fun onFail(errorStr: String?) {
                        LogUtils.d(TAG, "edit:$errorStr")
                        if (mHandler != null) {
                            mHandler!!.sendEmptyMessage(2)
                        }
                    }

                    override fun onResponse(responseStr: String?) {
                        LogUtils.d(TAG, "edit:$responseStr")
                        val type =
                            object : TypeToken<Result<String>>() {
                            }.type
                        val result =
                            JsonParser.jsonToList(responseStr, type) as Result<String>?
                        if (result == null || result.errorCode != 0) {
                            if (mHandler != null) {
                                mHandler!!.sendEmptyMessage(2)
                            }
                        } else {
                            if (mHandler != null) {
                                mHandler!!.sendEmptyMessage(3)
                            }
                        }
                    }
                })
        }
    }

    /**
     * Builds the edit request from the fields set by editAddress, initView, the switch and the
     * picker. Null strings become "" and a null state becomes "0". The street key is added only
     * when a street id is set. So after picking a three-level region such as "5,12,40", only
     * province, city and district are sent.
     */
    fun getEditParams(): Map<String, String> {
        val params: MutableMap<String, String> =
            HashMap()
        params["id"] = mInfo?.id ?: ""
        params["user_id"] = mApplication.loginInfo.id
        params["consignee"] = if (mName != null) mName!! else ""
        params["tel"] = if (mTel != null) mTel!! else ""
        params["province"] = if (mProvinceId != null) mProvinceId!! else ""
        params["city"] = if (mCityId != null) mCityId!! else ""
        params["district"] = if (mDistrictId!= null) mDistrictId!! else ""
        if (!TextUtils.isEmpty(mStreetId)){
            params["street"] = if (mStreetId != null) mStreetId!! else ""
        }
        params["address"] = if (mDetail != null) mDetail!! else ""
        params["state"] =if (mState != null) mState!! else "0"
        return params
    }

    /**
     * RESULT_OK tells an activity that started this one for a result that the address changed.
     */
    private fun editSuccess() {
        showToast("修改成功")
        setResult(Activity.RESULT_OK)
        finish()
    }

    private fun unknownError() {
        showToast(resources.getString(R.string.unknown_error))
    }

    /**
     * Uses the same message scheme as the edit request, but success sends code 4, so deleteSuccess
     * closes the screen.
     */
    private fun deleteAddress() {
        if (null != mOkHttpUtils) {
            mOkHttpUtils!!.OkHttpPost(getDeleteParams(), "https://mall.example/index.php/Api/FranchiseGood/del_user_address",
                object : OkHttpUtils.ResponseCallback {
                    override fun onFail(errorStr: String?) {
                        LogUtils.d(TAG, "delete:$errorStr")
                        if (mHandler != null) {
                            mHandler!!.sendEmptyMessage(2)
                        }
                    }

                    override fun onResponse(responseStr: String?) {
                        LogUtils.d(TAG, "delete:$responseStr")
                        val type =
                            object : TypeToken<Result<String>>() {
                            }.type
                        val result =
                            JsonParser.jsonToList(responseStr, type) as Result<String>?
                        if (result == null || result.errorCode != 0) {
                            if (mHandler != null) {
                                mHandler!!.sendEmptyMessage(2)
                            }
                        } else {
                            if (mHandler != null) {
                                mHandler!!.sendEmptyMessage(4)
                            }
                        }
                    }
                })
        }
    }

    /**
     * Only the address id and the user id are needed to delete. A missing mInfo sends "".
     */
    fun getDeleteParams(): Map<String, String> {
        val params: MutableMap<String, String> =
            HashMap()
        params["id"] = mInfo?.id ?: ""
        params["user_id"] = mApplication.loginInfo.id
        return params
    }

    private fun deleteSuccess() {
        showToast("删除成功")
        setResult(Activity.RESULT_OK)
        finish()
    }

    /**
     * Holds the activity only through a weak reference, so queued messages cannot keep a closed
     * activity in memory. The no-argument Handler binds to the looper of the creating thread, and
     * onCreate runs on the main thread.
     */
    private class MyHandler(activity: EditAddressActivity) : Handler() {
        internal var mActivity: WeakReference<EditAddressActivity>? = null

        init {
            mActivity = WeakReference(activity)
        }

        override fun handleMessage(msg: Message) {
            // Messages that arrive after the activity has been collected are dropped. Codes other
            // than 1–4 are ignored.
            if (mActivity != null && mActivity!!.get() != null) {
                when (msg.what) {
                    1 -> mActivity!!.get()?.loadCitySuccess()
                    2 -> mActivity!!.get()?.unknownError()
                    3 -> mActivity!!.get()?.editSuccess()
                    4 -> mActivity!!.get()?.deleteSuccess()
                }
            }
        }
    }
}
