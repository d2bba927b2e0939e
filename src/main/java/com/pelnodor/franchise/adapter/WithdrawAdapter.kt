/*
 * Lists withdrawal records in a loading-more list and opens a detail screen when a row is tapped.
 * For each row, bindViewHolder picks the icon and label from type and the state text from status,
 * and it hides the divider below the last row. onItemClick lets the base class handle the click
 * first, then passes the tapped item to WithdrawDetailActivity as the "data" extra.
 */
package com.pelnodor.franchise.adapter

import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.pelnodor.franchise.R
import com.pelnodor.franchise.activity.WithdrawDetailActivity
import com.pelnodor.franchise.base.BaseViewHolder
import com.pelnodor.franchise.base.LoadingMoreAdapter
import com.pelnodor.franchise.bean.WithdrawItem

class WithdrawAdapter(data: List<WithdrawItem>, context: Context)
    : LoadingMoreAdapter<WithdrawItem>(data, context, R.layout.item_withdraw_record) {

    override fun bindViewHolder(holder: BaseViewHolder?, data: WithdrawItem?, pos: Int) {
        holder?.apply {
            val typeIv = getView(R.id.type_img) as ImageView
            val nameTv = getView(R.id.name_tv) as TextView
            val dateTv = getView(R.id.date_tv) as TextView
            val amountTv = getView(R.id.amount_tv) as TextView
            val stateTv = getView(R.id.state_tv) as TextView
            val bottomView = getView<View>(R.id.bottom_view)

            data?.apply {
                // Only type "0" counts as an Alipay account; any other value, including null, is
                // shown as a bank card.
                if (type == "0") {
                    typeIv.setImageResource(R.drawable.withdraw_ali)
                    nameTv.text = "提现到支付宝账户"
                } else {
                    typeIv.setImageResource(R.drawable.withdraw_band)
                    nameTv.text = "提现到银行卡"
                }
                amountTv.text = amount + "元"
                if (status == "0") {
                    stateTv.text = "提现中"
                } else if (status == "1") {
                    stateTv.text = ""
                } else if (status == "2") {
                    stateTv.text = "提现失败"
                }
                dateTv.text = create_time
            }
            // Only the last item in mDatas hides its bottom divider. With 3 items, pos 2 hides it,
            // while pos 0 and 1 show it.
            if (pos == mDatas.size - 1) {
                bottomView.visibility = View.GONE
            } else {
                bottomView.visibility = View.VISIBLE
            }
        }
    }

    override fun onItemClick(position: Int) {
        super.onItemClick(position)
        val intent = Intent(mContext, WithdrawDetailActivity::class.java)
        intent.putExtra("data", mDatas[position])
        mContext.startActivity(intent)
    }
}
