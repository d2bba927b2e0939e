/*
 * Shows a side popup for filtering commission records by order number, start and end dates,
 * payment status, settlement status and, in mode 0, commission type. The constructor seeds the
 * current filter values. setMode, setTitleView, setMaskView and setListener are meant to be called
 * before showSortDialog. showSortDialog inflates the layout, fills the option lists and wires
 * listeners that write each edit back into the m-fields. refreshUi copies those fields into the
 * views and selection flags. Confirming closes the popup and passes all six values to the
 * listener.
 */
package com.pelnodor.franchise.dialog

import android.content.Context
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.PopupWindow
import android.widget.TextView

import com.bigkoo.pickerview.builder.TimePickerBuilder
import com.bigkoo.pickerview.listener.OnTimeSelectListener
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.pelnodor.franchise.R
import com.pelnodor.franchise.adapter.SortAdapter
import com.pelnodor.franchise.bean.SortItem
import com.pelnodor.franchise.bean.UserFinance
import com.pelnodor.franchise.utils.DensityUtil
import com.pelnodor.franchise.utils.DeviceUtils
import com.pelnodor.franchise.utils.StatusBarUtils

import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Date

/**
 * Nothing is displayed until showSortDialog is called; until then the class only holds the filter
 * values passed in.
 */
class CommisionSortDialogUtil(context: Context,info:UserFinance,
                              orderNo: String, startDate: String, endDate: String,
                              status: Int,settlement:Int,type:Int) {
    var mContext: Context
    var  mInfo:UserFinance
    //视图index，0时显示类型筛选，默认0
    var mMode:Int = 0
    /**
     * Kept in step with the order-number field by its TextWatcher, and set back to "" by reset.
     */
    var mOrderNo = ""
    var mStartDate = ""
    var mEndDate = ""
    var mStatus = 0 //状态
    var mSettlement = 0 //结算状态
    var mType = 0 //类型

    /**
     * These lists stay empty until showSortDialog fills them. The id of the chosen item becomes
     * mStatus, mSettlement or mType.
     */
    var mStatusDatas :ArrayList<SortItem> = ArrayList()
    var mStatusAdapter = SortAdapter(mStatusDatas)

    var mSettlementDatas :ArrayList<SortItem> = ArrayList()
    var mSettlementAdapter = SortAdapter(mSettlementDatas)

    var mTypeDatas :ArrayList<SortItem> = ArrayList()
    var mTypeAdapter = SortAdapter(mTypeDatas)
    /**
     * Property initializers above run first, so these assignments replace the "" and 0 defaults
     * with the constructor arguments.
     */
    init {
        mContext = context
        mInfo = info
        mOrderNo = orderNo
        mStartDate = startDate
        mEndDate = endDate
        mStatus = status
        mSettlement = settlement
        mType = type
    }

    /**
     * The mask is made visible when the popup opens and hidden again in the dismiss listener.
     */
    var mViewMask: View? = null
    var mTitleView: View? = null

    fun setMaskView(mask: View) {
        mViewMask = mask
    }

    fun setTitleView(title: View) {
        mTitleView = title
    }
    fun setMode(mode:Int){
        mMode = mode
    }

    fun showSortDialog() {
        // The height fills the screen below the status bar, minus 50dp. For example, 2340 px
        // screen − 80 px status bar − 150 px (50dp at 3x) gives 2110 px.
        val popupHeight = DeviceUtils.getRealScreenHeight(mContext) - StatusBarUtils.getStatusBarHeight(mContext) - DensityUtil.dip2px(mContext,50F)
        val contentView = LayoutInflater.from(mContext).inflate(R.layout.dialog_commision_sort, null)
        // These lateinit fields are first assigned here. refreshUi and showDateDialog read them,
        // so calling either before showSortDialog throws UninitializedPropertyAccessException.
        etvName = contentView.findViewById(R.id.etv_name) as TextView
        tvStartDate = contentView.findViewById(R.id.tv_start_date) as TextView
        tvEndDate = contentView.findViewById(R.id.tv_end_date) as TextView
        rvStatus = contentView.findViewById(R.id.rv_state) as RecyclerView
        rvSettlement = contentView.findViewById(R.id.rv_state2) as RecyclerView
        rvType = contentView.findViewById(R.id.rv_commission_type) as RecyclerView
        viewType = contentView.findViewById(R.id.mViewType) as View
        var tvReset = contentView.findViewById(R.id.tv_reset) as TextView
        var tvSure = contentView.findViewById(R.id.tv_sure) as TextView

        rvStatus.layoutManager = GridLayoutManager(mContext,2)
        rvStatus.adapter = mStatusAdapter

        rvSettlement.layoutManager = GridLayoutManager(mContext,2)
        rvSettlement.adapter = mSettlementAdapter

        // Only mode 0 gives the type grid a layout manager and adapter; in any other mode the
        // section is hidden and rvType gets no adapter.
        if(mMode == 0) {
            viewType.visibility = View.VISIBLE
            rvType.layoutManager = GridLayoutManager(mContext, 2)
            rvType.adapter = mTypeAdapter
        }else{
            viewType.visibility = View.GONE
        }


        // Each list is cleared before being filled, so calling showSortDialog again does not
        // duplicate the options.
        mStatusDatas.clear()
        mStatusDatas.add(SortItem(0,"全部"))
        mStatusDatas.add(SortItem(1,"已付款"))
        mStatusDatas.add(SortItem(2,"已取消"))

        mSettlementDatas.clear()
        mSettlementDatas.add(SortItem(0,"全部"))
        mSettlementDatas.add(SortItem(1,"已结算"))
        mSettlementDatas.add(SortItem(2,"待结算"))

        // Type options depend on the role flags. With only is_salesman == 1 the list is [全部, 推荐奖金]
        // and stays visible; with no flag set only 全部 remains, size 1, and the section is hidden.
        if(mMode == 0) {
            mTypeDatas.clear()
            mTypeDatas.add(SortItem(0, "全部"))
            if (mInfo.is_salesman == 1)
                mTypeDatas.add(SortItem(1, "推荐奖金"))
            if (mInfo.is_salesman_super == 1)
                mTypeDatas.add(SortItem(2, "间接推荐奖金"))
            if (mInfo.is_agent == 1) {
                mTypeDatas.add(SortItem(3, "区域总监奖金"))
                mTypeDatas.add(SortItem(4, "城市中心奖金"))
            }
            if (mTypeDatas.size <= 1)
                viewType.visibility = View.GONE
        }

        // Must run after the lists are filled, otherwise the selection flags would be set on empty
        // lists.
        refreshUi()

        etvName.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // Runs on every edit, including refreshUi writing the field, so mOrderNo always
                // matches the visible text.
                mOrderNo = etvName.text.toString()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

        })

        tvStartDate.setOnClickListener(View.OnClickListener {
            showDateDialog(0)
        })
        tvEndDate.setOnClickListener(View.OnClickListener {
            showDateDialog(1)
        })

        mStatusAdapter.setOnItemClickListener(object :BaseQuickAdapter.OnItemClickListener{
            override fun onItemClick(
                adapter: BaseQuickAdapter<Any, BaseViewHolder>?,
                view: View?,
                position: Int
            ) {
                // Tapping the already selected item does nothing. Otherwise every flag is cleared
                // and only the tapped item is selected, giving single choice.
                if(!mStatusDatas[position].select) {
                    for (item in mStatusDatas)
                        item.select = false
                    mStatusDatas[position].select = true
                    mStatus = mStatusDatas[position].id
                    mStatusAdapter.notifyDataSetChanged()
                }
            }
        })

        mSettlementAdapter.setOnItemClickListener(object :BaseQuickAdapter.OnItemClickListener{
            override fun onItemClick(
                adapter: BaseQuickAdapter<Any, BaseViewHolder>?,
                view: View?,
                position: Int
            ) {
                // Same single-choice rule as the status grid, recording the settlement id.
                if(!mSettlementDatas[position].select) {
                    for (item in mSettlementDatas)
                        item.select = false
                    mSettlementDatas[position].select = true
                    mSettlement = mSettlementDatas[position].id
                    mSettlementAdapter.notifyDataSetChanged()
                }
            }
        })

        mTypeAdapter.setOnItemClickListener(object :BaseQuickAdapter.OnItemClickListener{
            override fun onItemClick(
                adapter: BaseQuickAdapter<Any, BaseViewHolder>?,
                view: View?,
                position: Int
            ) {
                // Same single-choice rule, recording the type id; this is only reachable in mode
                // 0, where the adapter is attached.
                if(!mTypeDatas[position].select) {
                    for (item in mTypeDatas)
                        item.select = false
                    mTypeDatas[position].select = true
                    mType = mTypeDatas[position].id
                    mTypeAdapter.notifyDataSetChanged()
                }
            }
        })

        // Id 0 is 全部 in every list, so resetting to 0 and calling refreshUi reselects the first
        // option in each grid. The popup stays open.
        tvReset.setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View?) {
                mOrderNo = ""
                mStartDate = ""
                mEndDate=""
                mStatus = 0
                mSettlement = 0
                mType = 0
                refreshUi()
            }
        })

        // The popup is 260dp wide. Soft-input pan and INPUT_METHOD_NEEDED let the keyboard open
        // for the order-number field.
        val pop = PopupWindow(contentView, DensityUtil.dip2px(mContext,260F), popupHeight)
        pop.animationStyle = R.style.SortPopAnimation
        pop.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN
        pop.inputMethodMode = PopupWindow.INPUT_METHOD_NEEDED
        pop.isFocusable = true // 设置PopupWindow可获得焦点
        pop.isOutsideTouchable = true //点击空白处可退出

        // The popup is anchored below mTitleView with zero x and y offset.
        pop.showAsDropDown(mTitleView,0,0,5)

        mViewMask?.setVisibility(View.VISIBLE)
        // This listener runs on every dismissal: an outside tap, the back key or the confirm
        // button. On confirm, pop.dismiss() triggers it, so onDismiss is called before onConfirm.
        pop.setOnDismissListener(object : PopupWindow.OnDismissListener {
            override fun onDismiss() {
                mViewMask?.setVisibility(View.GONE)
                mListener?.let {
                    it.onDismiss()
                }
            }
        })

        tvSure.setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View?) {
                pop.dismiss()
                mListener?.let {
                    it.onConfirm(mOrderNo,mStartDate,mEndDate,mStatus,mSettlement,mType)
                }
            }
        })
    }

    /**
     * Copies the stored values into the text views and recomputes each item's select flag from the
     * matching id. The type list is only touched in mode 0.
     */
    private fun refreshUi(){
        etvName.text= mOrderNo
        tvStartDate.text = mStartDate
        tvEndDate.text = mEndDate

        for(item in mStatusDatas){
            item.select = item.id == mStatus
        }
        for(item in mSettlementDatas){
            item.select = item.id == mSettlement
        }
        mStatusAdapter.notifyDataSetChanged()
        mSettlementAdapter.notifyDataSetChanged()

        if(mMode == 0) {
            for (item in mTypeDatas) {
                item.select = item.id == mType
            }
            mTypeAdapter.notifyDataSetChanged()
        }
    }

    lateinit var etvName: TextView
    lateinit var tvStartDate: TextView
    lateinit var tvEndDate: TextView
    lateinit var rvStatus: RecyclerView
    lateinit var rvSettlement: RecyclerView
    lateinit var rvType: RecyclerView
    lateinit var viewType: View

    /**
     * index 0 edits the start date, any other value the end date. The picker opens on the stored
     * date parsed as yyyy-MM-dd, or on today if it is empty. The chosen date is written back in
     * the same pattern, both to the field and to its TextView.
     */
    private fun showDateDialog(index:Int){
        val format = SimpleDateFormat("yyyy-MM-dd")
        val date = if (index == 0) {
            if (TextUtils.isEmpty(mStartDate)) Date() else format.parse(mStartDate)
        } else {
            if (TextUtils.isEmpty(mEndDate)) Date() else format.parse(mEndDate)
        }
        val calendar = Calendar.getInstance()
        calendar.time = date
        TimePickerBuilder(mContext, OnTimeSelectListener { selectDate, v ->
            val selectTime=format.format(selectDate)
            if (index == 0) {
                mStartDate = selectTime
                tvStartDate.setText(mStartDate)
            } else {
                mEndDate = selectTime
                tvEndDate.setText(mEndDate)
            }
        }).setDate(calendar).isDialog(true).build().show()
    }

    /**
     * Optional; if it is never set, dismissing and confirming only close the popup and hide the
     * mask.
     */
    private var mListener: OnConfirmListener? = null
    fun setListener(listener: OnConfirmListener) {
        mListener = listener
    }

    /**
     * onConfirm receives the order number, the two date strings (empty when unset) and the three
     * selected ids.
     */
    interface OnConfirmListener {
        fun onDismiss()
        fun onConfirm(name:String,startDate:String,endDate:String,status:Int,settlement:Int,type:Int)
    }

}
