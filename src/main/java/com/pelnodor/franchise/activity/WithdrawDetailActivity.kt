/*
 * Displays one withdrawal record passed in the "data" Parcelable extra: its status chooses the
 * icon, label, colour and description, and its other fields fill the amount, fee, account, time
 * and trade-number views.
 */
package com.pelnodor.franchise.activity

import android.graphics.Color
import android.os.Bundle

import com.pelnodor.franchise.R
import com.pelnodor.franchise.base.SuperBaseActivity
import com.pelnodor.franchise.bean.WithdrawItem

import kotlinx.android.synthetic.main.activity_withdraw_detail.*

/**
 * 功能描述：提现详情
 */
class WithdrawDetailActivity:SuperBaseActivity() {

    private var mData: WithdrawItem? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_withdraw_detail)
        calculateViewHeight(mStatusView)
        mData = intent.getParcelableExtra("data")
        // Without the extra, every view keeps its layout default.
        if(mData != null){
            if(mData!!.status == "0"){
                mStateImg.setImageResource(R.drawable.withdraw_ing)
                mStateTv.text = "提现中"
                mStateTv.setTextColor(Color.parseColor("#FCD228"))
                mStateDescTv.text = "正在等待后台处理..."
            } else if(mData!!.status == "1"){
                mStateImg.setImageResource(R.drawable.withdraw_success)
                mStateTv.text = "提现成功"
                mStateTv.setTextColor(Color.parseColor("#43C959"))
                mStateDescTv.text = "资金已转入指定账户"
            } else {
                mStateImg.setImageResource(R.drawable.withdraw_fail)
                mStateTv.text = "提现失败"
                mStateTv.setTextColor(Color.parseColor("#F4333B"))
                mStateDescTv.text = mData!!.remark
            }
            // The amounts are strings from the record with the yuan unit appended; no number
            // formatting happens here.
            mAmountTv.text = mData!!.amount+"元"
            mPaidAmountTv.text = mData!!.paid_amount+"元"
            mServiceTv.text = mData!!.service_charge+"元"
            mAccountTv.text = mData!!.account
            mDateTv.text = mData!!.create_time
            mSnTv.text = mData!!.partner_trade_no
        }
    }
}
