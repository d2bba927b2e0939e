/*
 * Shows a right-aligned popup filter panel with a name field and start and end date fields, then
 * hands the chosen values to a listener. The three m-prefixed strings are the single source of
 * state: refreshUi copies them into the views, while the text watcher, the date picker callback
 * and the reset button write them back. Call setTitleView, setMaskView and setListener before
 * showSortDialog, because the popup anchors to the title view and toggles the mask when it opens
 * and closes. Dates are kept as yyyy-MM-dd strings, and an empty string means the date is not set.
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
import com.bigkoo.pickerview.builder.TimePickerBuilder
import com.bigkoo.pickerview.listener.OnTimeSelectListener
import com.pelnodor.franchise.R
import com.pelnodor.franchise.utils.DensityUtil
import com.pelnodor.franchise.utils.DeviceUtils
import com.pelnodor.franchise.utils.StatusBarUtils
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

class RecommendSortDialogUtil {

    /**
     * Used for inflating the layout, converting dp to px, measuring the screen and building the
     * date picker.
     */
    var mContext: Context

    var mViewMask: View? = null
    var mTitleView: View? = null //popUp位置
    var mSearchName = ""
    /**
     * A non-empty value must be in yyyy-MM-dd form, because showDateDialog parses it and
     * SimpleDateFormat.parse throws a ParseException on any other text.
     */
    var mStartDate = ""
    var mEndDate = ""

    private var mListener: OnConfirmListener? = null

    /**
     * These are assigned only inside showSortDialog, so refreshUi and the picker callback must not
     * run before it.
     */
    lateinit var etvName: TextView
    lateinit var tvStartDate: TextView
    lateinit var tvEndDate: TextView

    constructor(
        context: Context,
        searchName: String,
        startDate: String,
        endDate: String,
    ) {
        mContext = context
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

    fun showSortDialog() {
        // For example, a 2340 px screen with an 80 px status bar at 3x density gives 2340 - 80 -
        // 150 = 2110 px of popup height.
        val screenHeight = DeviceUtils.getRealScreenHeight(mContext) -
                StatusBarUtils.getStatusBarHeight(mContext) - DensityUtil.dip2px(mContext, 50f)

        val view = LayoutInflater.from(mContext).inflate(R.layout.dialog_recommend_sort, null)
        etvName = view.findViewById(R.id.etv_name)
        tvStartDate = view.findViewById(R.id.tv_start_date)
        tvEndDate = view.findViewById(R.id.tv_end_date)
        val tvReset: TextView = view.findViewById(R.id.tv_reset)
        val tvConfirm: TextView = view.findViewById(R.id.tv_confirm)
        // This runs only after the three views are bound, so the constructor values appear as soon
        // as the panel is built.
        refreshUi()

        //name
        etvName.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {

            }
            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {

            }
            // The whole text is copied on every change, and this includes changes made by
            // refreshUi, so mSearchName always matches the field.
            override fun afterTextChanged(p0: Editable?) {
                mSearchName = etvName.text.toString()
            }
        })

        tvStartDate.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Index 0 targets the start date and 1 targets the end date, as showDateDialog
                // expects.
                showDateDialog(0)
            }
        })
        tvEndDate.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                showDateDialog(1)
            }
        })
        //重置
        tvReset.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Reset only clears the fields. It neither dismisses the popup nor notifies the
                // listener.
                mSearchName = ""
                mStartDate = ""
                mEndDate = ""
                refreshUi()
            }
        })

        val popupWindow = PopupWindow(view, DensityUtil.dip2px(mContext, 260f), screenHeight)
        popupWindow.animationStyle = R.style.SortPopAnimation
        // These settings let the keyboard open for the name field. Being focusable also lets a
        // touch outside or the back key dismiss the popup.
        popupWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED)
        popupWindow.isOutsideTouchable = true
        popupWindow.isFocusable = true
        // Gravity 5 is Gravity.RIGHT, so the popup's right edge lines up with the anchor's right
        // edge, directly below it.
        popupWindow.showAsDropDown(mTitleView, 0, 0, 5)
        mViewMask?.visibility = View.VISIBLE
        // Every dismissal path (outside touch, back key or confirm) reaches this listener, so the
        // mask never stays visible.
        popupWindow.setOnDismissListener(object: PopupWindow.OnDismissListener {
            override fun onDismiss() {
                mViewMask?.visibility = View.GONE
            }
        })

        //确定
        tvConfirm.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // The popup is dismissed first, so the mask is already hidden when the listener
                // receives the current values.
                popupWindow.dismiss()
                mListener?.onConfirm(mSearchName, mStartDate, mEndDate)
            }
        })
    }

    private fun refreshUi() {
        etvName.text = mSearchName
        tvStartDate.text = mStartDate
        tvEndDate.text = mEndDate
    }


    private fun showDateDialog(index: Int) {
        // If the chosen field is empty, the picker starts at the current date; otherwise it starts
        // at the stored date.
        val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd")
        val date = if (index == 0) {
            if (TextUtils.isEmpty(mStartDate)) {
                Date()
            } else {
                simpleDateFormat.parse(mStartDate)
            }
        } else {
            if (TextUtils.isEmpty(mEndDate)) {
                Date()
            } else {
                simpleDateFormat.parse(mEndDate)
            }
        }
        val calendar = Calendar.getInstance()
        calendar.time = date
        // The callback updates the field and its view directly instead of calling refreshUi, so
        // the other fields are left untouched.
        val build = TimePickerBuilder(mContext, object : OnTimeSelectListener {
            override fun onTimeSelect(date: Date, v: View?) {
                val time = simpleDateFormat.format(date)
                if (index == 0) {
                    mStartDate = time
                    tvStartDate.text = mStartDate
                } else {
                    mEndDate = time
                    tvEndDate.text = mEndDate
                }
            }
        })
            .setDate(calendar)
            .isDialog(true)
            .build()
        build.show()
    }

    fun setListener(listener: OnConfirmListener) {
        mListener = listener
    }

    /**
     * This is called only from the confirm button, with empty strings for any field that was not
     * set.
     */
    interface OnConfirmListener {
        fun onConfirm(name: String, startDate: String, endDate: String)
    }


}
