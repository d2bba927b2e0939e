/*
 * Shows a side popup where the user filters by a name, a start and end date and a province, city
 * and district, and reports those choices through a confirm callback. The constructor seeds the
 * name and dates, and setAddressInfo supplies the area tree and the starting indices; it must come
 * before showSortDialog whenever those indices are set, since refreshUi reads them against
 * mAreaList. The text watcher, both pickers and the reset button all write the same mutable
 * fields, and refreshUi copies those fields back into the views. Tapping OK closes the popup and
 * passes the current fields to the listener.
 */
package com.pelnodor.franchise.dialog

import android.content.Context
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.widget.PopupWindow
import android.widget.TextView
import com.bigkoo.pickerview.builder.OptionsPickerBuilder
import com.bigkoo.pickerview.builder.TimePickerBuilder
import com.bigkoo.pickerview.listener.OnOptionsSelectListener
import com.bigkoo.pickerview.listener.OnTimeSelectListener
import com.pelnodor.franchise.R
import com.pelnodor.franchise.bean.ProvinceItem
import com.pelnodor.franchise.utils.DensityUtil
import com.pelnodor.franchise.utils.DeviceUtils
import com.pelnodor.franchise.utils.StatusBarUtils
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

class DipanSortDialogUtil(
    context: Context,
    searchName: String,
    startDate: String,
    endDate: String
) {
    var mSearchName = ""
    var mStartDate = ""
    var mEndDate = ""
    var mViewMask: View? = null
    var mTitleView: View? = null
    var mAreaList = ArrayList<ProvinceItem>()
    /**
     * -1 means no area is chosen. Only the province index is tested against it, so city and
     * district must be valid whenever the province index is zero or more.
     */
    var mProvinceIndex = -1
    var mCityIndex = -1
    var mDistrictIndex = -1
    var mContext: Context = context
    private var mListener: OnConfirmListener? = null
    /**
     * These views are assigned in showSortDialog, so refreshUi and both pickers can only run after
     * it.
     */
    lateinit var etvName: TextView
    lateinit var tvStartDate: TextView
    lateinit var tvEndDate: TextView
    lateinit var tvArea: TextView

    init {
        mSearchName = searchName
        mStartDate = startDate
        mEndDate = endDate
    }

    fun setMaskView(view: View) {
        mViewMask = view
    }

    fun setTitleView(view: View) {
        mTitleView = view
    }

    fun setAddressInfo(list: List<ProvinceItem>, province: Int, city: Int, district: Int) {
        mAreaList.clear()
        mAreaList.addAll(list)
        mProvinceIndex = province
        mCityIndex = city
        mDistrictIndex = district
    }

    fun showSortDialog() {
        // For example, a 2340-pixel screen with an 80-pixel status bar, where 50dp converts to 150
        // pixels, gives a popup 2110 pixels tall.
        val height = (DeviceUtils.getRealScreenHeight(mContext) - StatusBarUtils.getStatusBarHeight(mContext) - DensityUtil.dip2px(mContext, 50f))
        val contentView = LayoutInflater.from(mContext).inflate(R.layout.dialog_dipan_sort, null)
        etvName = contentView.findViewById(R.id.etv_name)
        tvStartDate = contentView.findViewById(R.id.tv_start_date)
        tvEndDate = contentView.findViewById(R.id.tv_end_date)
        tvArea = contentView.findViewById(R.id.tv_area)
        val tvReset = contentView.findViewById<TextView>(R.id.tv_reset)
        val tvOk = contentView.findViewById<TextView>(R.id.tv_ok)

        // Fills the views from the constructor or setAddressInfo values before any listener is
        // attached.
        refreshUi()
        etvName.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

            override fun afterTextChanged(s: Editable?) {
                // This also fires when refreshUi calls setText, which writes the same value back
                // into mSearchName.
                mSearchName = etvName.text.toString()
            }

        })
        // showDateDialog treats index 0 as the start date and any other value as the end date.
        tvStartDate.setOnClickListener { showDateDialog(0) }
        tvEndDate.setOnClickListener { showDateDialog(1) }
        tvArea.setOnClickListener { showAreaDialog() }
        // Reset clears only the local state and the views; the listener hears nothing until OK is
        // tapped.
        tvReset.setOnClickListener {
            mSearchName = ""
            mStartDate = ""
            mEndDate = ""
            mProvinceIndex = -1
            mCityIndex = -1
            mDistrictIndex = -1
            refreshUi()
        }

        val popWindow = PopupWindow(contentView, DensityUtil.dip2px(mContext, 260f), height)
        popWindow.apply {
            animationStyle = R.style.SortPopAnimation
            // Focus and INPUT_METHOD_NEEDED let the keyboard open for the name field, and touches
            // outside the popup close it.
            inputMethodMode = PopupWindow.INPUT_METHOD_NEEDED
            isOutsideTouchable = true
            isFocusable = true
        }
        popWindow.showAsDropDown(mTitleView, 0, 0, 5)
        mViewMask?.visibility = View.VISIBLE
        // Hides the mask on every kind of dismissal, whether by an outside touch or by OK.
        popWindow.setOnDismissListener { mViewMask?.visibility = View.GONE }
        tvOk.setOnClickListener {
            popWindow.dismiss()
            mListener?.onConfirm(
                mSearchName,
                mStartDate,
                mEndDate,
                mProvinceIndex,
                mCityIndex,
                mDistrictIndex
            )
        }
    }

    private fun refreshUi() {
        etvName.setText(mSearchName)
        tvStartDate.setText(mStartDate)
        tvEndDate.setText(mEndDate)
        // The three names are joined with no separator. A stale or mismatched index here throws,
        // for example a province index of 0 with a city index of -1.
        val area = if (mProvinceIndex >= 0) {
            "${mAreaList[mProvinceIndex].name}${mAreaList[mProvinceIndex].children!![mCityIndex].name}${mAreaList[mProvinceIndex].children!![mCityIndex].children!![mDistrictIndex].name}"
        } else {
            ""
        }
        tvArea.setText(area)
    }

    private fun showDateDialog(index: Int) {
        // Dates are stored as yyyy-MM-dd strings. An empty string opens the picker on today's
        // date, and otherwise the stored date is parsed back.
        val dateFormat = SimpleDateFormat("yyyy-MM-dd")
        val oldDate = if (index == 0) {
            if (TextUtils.isEmpty(mStartDate)) {
                Date()
            } else {
                dateFormat.parse(mStartDate)
            }
        } else {
            if (TextUtils.isEmpty(mEndDate)) {
                Date()
            } else {
                dateFormat.parse(mEndDate)
            }
        }
        val selectedDate = Calendar.getInstance()
        selectedDate.time = oldDate
        val pvTime = TimePickerBuilder(mContext, object : OnTimeSelectListener {
            override fun onTimeSelect(date: Date?, v: View?) {
                // Formats the picked date with the same pattern, so the next showDateDialog call
                // can parse it again.
                val selectDate = dateFormat.format(date)
                if (index == 0) {
                    mStartDate = selectDate
                    tvStartDate.setText(mStartDate)
                } else {
                    mEndDate = selectDate
                    tvEndDate.setText(mEndDate)
                }
            }

        })
            .setDate(selectedDate)
            .isDialog(true)
            .build()
        pvTime.show()
    }

    /**
     * Flattens mAreaList into parallel nested lists, so provinceList[i], cityList[i][j] and
     * districtList[i][j][k] name the same positions that the picker returns as options1 to
     * options3. A null name or a null children list throws.
     */
    private fun showAreaDialog() {
        val provinceList = ArrayList<String>()
        val cityList = ArrayList<ArrayList<String>>()
        val districtList = ArrayList<ArrayList<ArrayList<String>>>()
        for (province in mAreaList) {
            provinceList.add(province.name!!)
            val cityTempList = ArrayList<String>()
            val districtTempList = ArrayList<ArrayList<String>>()
            for (city in province.children!!) {
                cityTempList.add(city.name!!)
                val districtSecondTempList = ArrayList<String>()
                for (district in city.children!!) {
                    districtSecondTempList.add(district.name!!)
                }
                districtTempList.add(districtSecondTempList)
            }
            cityList.add(cityTempList)
            districtList.add(districtTempList)
        }
        val pvOptions = OptionsPickerBuilder(mContext, object : OnOptionsSelectListener {
            override fun onOptionsSelect(options1: Int, options2: Int, options3: Int, v: View?) {
                // The picker's positions are stored directly as indices into mAreaList.
                mProvinceIndex = options1
                mCityIndex = options2
                mDistrictIndex = options3
                refreshUi()
            }

        })
            .setSubmitText("确定")
            .setCancelText("取消")
            .setTitleText("城市选择")
            .setSubCalSize(18)
            .setTitleSize(20)
            .setContentTextSize(18)
            .setLabels("省", "市", "区")
            .isCenterLabel(false)
            .setCyclic(false, false, false)
            .setSelectOptions(0, 0, 0)
            .setOutSideCancelable(false)
            .isDialog(true)
            .isRestoreItem(true)
            .build<String>()
        // The builder defaults to the first entry of each column, and an earlier choice overrides
        // that only when one exists.
        pvOptions.setPicker(provinceList, cityList, districtList)
        if (mProvinceIndex >= 0) {
            pvOptions.setSelectOptions(mProvinceIndex, mCityIndex, mDistrictIndex)
        }
        pvOptions.show()
    }

    /**
     * Receives the name, both date strings (empty when unset) and the three area indices (-1 when
     * no area is chosen).
     */
    interface OnConfirmListener {
        fun onConfirm(
            name: String,
            startDate: String,
            endDate: String,
            province: Int,
            city: Int,
            district: Int
        )
    }

    fun setListener(listener: OnConfirmListener) {
        mListener = listener
    }
}
