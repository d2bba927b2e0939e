/*
 * Builds the shop filter popup, which slides in from the right below a title view and collects a
 * name search, a start and end date, one of four type items and a three-level area from a
 * ProvinceItem tree. Callers construct it with the starting values, set the anchor, mask, area
 * data and listener, then call showSortDialog. The m-prefixed fields hold the current choice. The
 * popup's views, the date picker and the area picker all write to them, and refreshUi copies them
 * back into the views. Confirm closes the popup and passes all seven values to the listener.
 */
package com.pelnodor.franchise.dialog

import android.content.Context
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.PopupWindow
import android.widget.TextView

import com.bigkoo.pickerview.builder.OptionsPickerBuilder
import com.bigkoo.pickerview.builder.TimePickerBuilder
import com.bigkoo.pickerview.listener.OnOptionsSelectListener
import com.pelnodor.franchise.R
import com.pelnodor.franchise.adapter.SortAdapter
import com.pelnodor.franchise.bean.ProvinceItem
import com.pelnodor.franchise.bean.SortItem
import com.pelnodor.franchise.utils.DensityUtil
import com.pelnodor.franchise.utils.DeviceUtils
import com.pelnodor.franchise.utils.StatusBarUtils

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

class ShopSortDialogUtil {

    var mContext: Context
    var mSearchName = ""
    var mStartDate = ""
    var mEndDate = ""
    var mType = 0
    var mAreaList = ArrayList<ProvinceItem>()
    /**
     * Indices into mAreaList, its children and their children, with -1 meaning no area. Only
     * mProvinceIndex is checked before indexing, so the city and district indices must be valid
     * whenever it is 0 or more.
     */
    var mProvinceIndex = -1
    var mCityIndex = -1
    var mDistrictIndex = -1
    private var mListener: OnConfirmListener? = null
    var mTitleView: View? = null
    var mViewMask: View? = null

    constructor(
        context: Context,
        searchName: String,
        startDate: String,
        endDate: String,
        type: Int
    ) {
        mContext = context
        mSearchName = searchName
        mStartDate = startDate
        mEndDate = endDate
        mType = type
    }

    /**
     * The mask is made visible when the popup opens and hidden again when it is dismissed.
     */
    fun setMaskView(view: View) {
        mViewMask = view
    }

    /**
     * The popup drops down from this view.
     */
    fun setTitleView(view: View) {
        mTitleView = view
    }

    /**
     * The items are copied into this class's own list, and the three indices are read against it.
     */
    fun setAddressInfo(
        list: List<ProvinceItem>,
        province: Int,
        city: Int,
        district: Int
    ) {
        mAreaList.clear()
        mAreaList.addAll(list)
        mProvinceIndex = province
        mCityIndex = city
        mDistrictIndex = district
    }

    fun showSortDialog() {
        // Popup height is the real screen height less the status bar and 50dp, e.g. 2340 - 80 -
        // 150 (50dp at density 3) = 2110 px.
        val screenHeight = DeviceUtils.getRealScreenHeight(mContext)
            .minus(StatusBarUtils.getStatusBarHeight(mContext))
            .minus(DensityUtil.dip2px(mContext, 50f))

        val contentView = LayoutInflater.from(mContext).inflate(R.layout.dialog_shop_sort, null)
        // These lateinit views are assigned only here, so refreshUi and both pickers work only
        // after showSortDialog has run.
        etvName = contentView.findViewById(R.id.etv_name)
        tvStartDate = contentView.findViewById(R.id.tv_start_date)
        tvEndDate = contentView.findViewById(R.id.tv_end_date)
        rv = contentView.findViewById(R.id.rv)
        tvArea = contentView.findViewById(R.id.tv_area)
        val resetView = contentView.findViewById<TextView>(R.id.tv_reset)
        val confirmView = contentView.findViewById<TextView>(R.id.tv_confirm)

        rv.layoutManager = GridLayoutManager(mContext, 2)
        rv.adapter = mTypeAdapter
        // The list is cleared first so that opening the popup again does not add the four items
        // twice. Item ids 0 to 3 are the values stored in mType.
        mTypeDatas.clear()
        mTypeDatas.add(SortItem(0, "全部"))
        mTypeDatas.add(SortItem(1, "有效期内"))
        mTypeDatas.add(SortItem(2, "即将到期"))
        mTypeDatas.add(SortItem(3, "已经到期"))

        refreshUi()

        etvName.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(
                charSequence: CharSequence?,
                i: Int,
                i1: Int,
                i2: Int
            ) {
            }

            override fun onTextChanged(charSequence: CharSequence?, i: Int, i1: Int, i2: Int) {}

            override fun afterTextChanged(editable: Editable?) {
                // Keeps mSearchName in step with the field. This also runs when refreshUi sets the
                // text.
                mSearchName = etvName.text.toString()
            }
        })

        tvStartDate.setOnClickListener { showDateDialog(0) }
        tvEndDate.setOnClickListener { showDateDialog(1) }
        tvArea.setOnClickListener { showAreaDialog() }

        // Reset only clears the fields and redraws the views. The listener hears nothing until
        // confirm is pressed.
        resetView.setOnClickListener {
            mSearchName = ""
            mStartDate = ""
            mEndDate = ""
            mType = 0
            mProvinceIndex = -1
            mCityIndex = -1
            mDistrictIndex = -1
            refreshUi()
        }

        // A tap on the item that is already selected does nothing, so exactly one type stays
        // selected and it cannot be cleared.
        mTypeAdapter.setOnItemClickListener { adapter , view , position ->
            if (!mTypeDatas[position].select) {
                for (item in mTypeDatas) {
                    item.select = false
                }
                mTypeDatas[position].select = true
                mType = mTypeDatas[position].id
                mTypeAdapter.notifyDataSetChanged()
            }
        }

        val popupWindow = PopupWindow(
            contentView,
            DensityUtil.dip2px(mContext, 260f),
            screenHeight
        )

        popupWindow.animationStyle = R.style.SortPopAnimation
        // Focus and INPUT_METHOD_NEEDED let the name field take keyboard input, and
        // outside-touchable lets a tap outside close the popup.
        popupWindow.inputMethodMode = PopupWindow.INPUT_METHOD_NEEDED
        popupWindow.isFocusable = true
        popupWindow.isOutsideTouchable = true
        // Gravity.RIGHT lines up the popup's right edge with the anchor's right edge.
        popupWindow.showAsDropDown(mTitleView, 0, 0, Gravity.RIGHT)

        mViewMask?.visibility = View.VISIBLE
        popupWindow.setOnDismissListener {
            mViewMask?.visibility = View.GONE
        }

        confirmView.setOnClickListener {
            // Dismissing first runs the dismiss listener that hides the mask. The listener then
            // gets the values as they stand.
            popupWindow.dismiss()
            mListener?.onConfirm(
                mSearchName,
                mStartDate, mEndDate, mType, mProvinceIndex, mCityIndex, mDistrictIndex
            )
        }
    }

    /**
     * Receives the confirmed filter. Province, city and district are -1 when no area is chosen,
     * and dates are in yyyy-MM-dd form or empty.
     */
    interface OnConfirmListener {
        fun onConfirm(
            name: String,
            startDate: String,
            endDate: String,
            type: Int,
            province: Int,
            city: Int,
            district: Int
        )
    }

    private fun refreshUi() {
        etvName.text = mSearchName
        tvStartDate.text = mStartDate
        tvEndDate.text = mEndDate
        var areaName = ""
        if (mProvinceIndex >= 0) {
            // Names are joined with no separator. With province 2, city 0 and district 5, the
            // label is the name of province 2, then its city 0, then that city's district 5.
            areaName = mAreaList[mProvinceIndex].name +
                    mAreaList[mProvinceIndex].children!![mCityIndex].name +
                    mAreaList[mProvinceIndex].children!![mCityIndex].children!![mDistrictIndex].name
        }
        tvArea.text = areaName

        for (item in mTypeDatas) {
            // Selection follows mType, so after a reset only the item with id 0 is marked.
            item.select = item.id == mType
        }
        mTypeAdapter.notifyDataSetChanged()
    }

    lateinit var etvName: TextView
    lateinit var tvStartDate: TextView
    lateinit var tvEndDate: TextView
    lateinit var tvArea: TextView
    lateinit var rv: RecyclerView

    var mTypeDatas = ArrayList<SortItem>()
    /**
     * The adapter holds this same list, so editing items in place and calling notifyDataSetChanged
     * redraws them.
     */
    var mTypeAdapter = SortAdapter(mTypeDatas)

    /**
     * pos 0 edits the start date and any other value edits the end date. The picker opens on the
     * stored date, or on today when that date is empty.
     */
    private fun showDateDialog(pos: Int) {
        val curDate = SimpleDateFormat("yyyy-MM-dd")
        val date = if (pos == 0) {
            if (TextUtils.isEmpty(mStartDate)) {
                Date()
            } else {
                curDate.parse(mStartDate)
            }
        } else {
            if (TextUtils.isEmpty(mEndDate)) {
                Date()
            } else {
                curDate.parse(mEndDate)
            }
        }

        val calendar = Calendar.getInstance()
        calendar.time = date

        // The chosen date is formatted back to yyyy-MM-dd and written to the field and its label
        // directly, without going through refreshUi.
        val dialog = TimePickerBuilder(mContext) { date, v ->
            val dateString = curDate.format(date)
            if (pos == 0) {
                mStartDate = dateString
                tvStartDate.text = mStartDate
            } else {
                mEndDate = dateString
                tvEndDate.text = mEndDate
            }

        }
            .setDate(calendar)
            .isDialog(true)
            .build()
        dialog.show()
    }

    private fun showAreaDialog() {
        // These three lists mirror mAreaList. options2Items[i] holds the city names of province i,
        // and options3Items[i][c] holds the district names of city c. Because of this, the
        // picker's returned positions can be used as indices into mAreaList.
        val options1Items = ArrayList<String>()
        val options2Items = ArrayList<MutableList<String>>()
        val options3Items = ArrayList<MutableList<MutableList<String>>>()

        for (i in mAreaList.indices) {//遍历省份
            options1Items.add(mAreaList[i].name!!)//省份的name

            val cityNames = ArrayList<String>()
            val areaNamesByCity = ArrayList<MutableList<String>>()

            // Every province and city must have non-null children and names, or the !! calls
            // throw.
            for (c in 0 until mAreaList[i].children!!.size) {//遍历该省份的所有城市
                val cityName = mAreaList[i].children!![c].name!!
                cityNames.add(cityName)//添加城市
                val areaNames = ArrayList<String>()//该城市的所有地区列表

                for (d in 0 until mAreaList[i].children!![c].children!!.size) {//该城市对应地区所有数据
                    val areaName = mAreaList[i].children!![c].children!![d].name!!
                    areaNames.add(areaName)//添加该城市所有地区数据
                }
                areaNamesByCity.add(areaNames)//添加该省所有地区数据
            }
            options2Items.add(cityNames)
            options3Items.add(areaNamesByCity)
        }

        val pvOptions = OptionsPickerBuilder(mContext,
            OnOptionsSelectListener { options1, options2, options3, v ->
                //返回的分别是三个级别的选中位置
                mProvinceIndex = options1
                mCityIndex = options2
                mDistrictIndex = options3
                // Redraws the area label from the new indices.
                refreshUi()
            })
            .setSubmitText("确定")//确定按钮文字
            .setCancelText("取消")//取消按钮文字
            .setTitleText("城市选择")//标题
            .setSubCalSize(18)//确定和取消文字大小
            .setTitleSize(20)//标题文字大小
            .setContentTextSize(18)//滚轮文字大小
            .setLabels("省", "市", "区")
            .isCenterLabel(false) //是否只显示中间选中项的label文字，false则每项item全部都带有label。
            .setCyclic(false, false, false)//循环与否
            .setSelectOptions(0, 0, 0)  //设置默认选中项
            .setOutSideCancelable(false)
            .isDialog(true)//是否显示为对话框样式
            .isRestoreItem(true)
            .build<Any>()
        // The data is set before the stored selection is applied on the next lines.
        pvOptions.setPicker(options1Items, options2Items, options3Items)//三级选择器

        // A stored selection replaces the builder's default of 0, 0, 0.
        if (mProvinceIndex >= 0) {
            pvOptions.setSelectOptions(mProvinceIndex, mCityIndex, mDistrictIndex)
        }
        pvOptions.show()
    }

    /**
     * The listener is called only from the confirm button.
     */
    fun setListener(listener: OnConfirmListener) {
        mListener = listener
    }
}
