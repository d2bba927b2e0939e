/*
 * Binds balance history rows with a remark, a date and a signed, coloured amount.
 */
package com.pelnodor.franchise.adapter

import android.content.Context
import android.graphics.Color
import android.widget.TextView

import com.pelnodor.franchise.R
import com.pelnodor.franchise.base.BaseViewHolder
import com.pelnodor.franchise.base.LoadingMoreAdapter
import com.pelnodor.franchise.bean.BalanceItem
import com.pelnodor.franchise.utils.DateUtils

class BalanceAdapter(data: List<BalanceItem>, context: Context) :
        LoadingMoreAdapter<BalanceItem>(data, context, R.layout.item_balance_detail) {
    override fun bindViewHolder(holder: BaseViewHolder?, data: BalanceItem?, pos: Int) {
        holder?.let {
            val remarkTv = holder.getView(R.id.item_remark) as TextView
            val dateTv = holder.getView(R.id.item_date) as TextView
            val amountTv = holder.getView(R.id.item_amount) as TextView

            data?.let {
                remarkTv.text = it.remark
                // Appending "000" turns a seconds string into milliseconds, so "1500000000"
                // becomes "1500000000000".
                dateTv.text = DateUtils.stampToDate(it.ctime + "000")

                // The amount must parse as a float or this throws. Zero and positives get a "+"
                // prefix in green, so "12.5" shows "+12.5". Negatives already carry their sign, so
                // "-3" shows unchanged.
                if (it.amount.toFloat() >= 0) {
                    amountTv.text = "+${it.amount}"
                    amountTv.setTextColor(Color.GREEN)
                } else {
                    amountTv.text = it.amount
                    amountTv.setTextColor(Color.parseColor("#383838"))
                }
            }
        }
    }

}
