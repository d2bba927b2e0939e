/*
 * Lists withdrawal accounts with a logo, a name and an account number. Edit, set-default and
 * delete taps are forwarded with the row position to a listener that callers register through
 * setListener.
 */
package com.pelnodor.franchise.adapter

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.pelnodor.franchise.R
import com.pelnodor.franchise.base.BaseViewHolder
import com.pelnodor.franchise.base.LoadingMoreAdapter
import com.pelnodor.franchise.bean.AlipayAccount

class AlipayAccountAdapter(data: List<AlipayAccount>, context: Context) :
        LoadingMoreAdapter<AlipayAccount>(data, context, R.layout.item_alipay_account) {

    private var mListener: AlipayListener? = null

    override fun bindViewHolder(holder: BaseViewHolder?, data: AlipayAccount?, pos: Int) {
        holder?.let {
            val logoImg = holder.getView(R.id.logo_img) as ImageView
            val nameTv = holder.getView(R.id.name_tv) as TextView
            val accountTv = holder.getView(R.id.account_tv) as TextView

            val lineView = holder.getView<View>(R.id.line_view)
            // Listeners are reattached on every bind so each captures this row's pos. Taps made
            // before setListener is called do nothing.
            holder.getView<View>(R.id.edit_tv).setOnClickListener { mListener?.onEditClick(pos) }
            holder.getView<View>(R.id.default_tv).setOnClickListener { mListener?.onDefaultClick(pos) }
            holder.getView<View>(R.id.delete_tv).setOnClickListener { mListener?.onDeleteClick(pos) }



            data?.let {
                // Type "0" gets the withdraw_ali2 logo. Any other type, including null, gets
                // withdraw_band2.
                if ("0" == data.type) {
                    logoImg.setImageResource(R.drawable.withdraw_ali2)
                } else {
                    logoImg.setImageResource(R.drawable.withdraw_band2)
                }

                nameTv.text = data.alipay_name
                accountTv.text = data.alipay_account
            }

            // Hides the divider only under the last data row; with 3 accounts, pos 2 hides it and
            // pos 0 and 1 show it. Both branches set visibility because rows are recycled.
            if (pos == mDatas.size - 1) {
                lineView.visibility = View.GONE
            } else {
                lineView.visibility = View.VISIBLE
            }
        }
    }

    fun setListener(listener: AlipayListener) {
        mListener = listener
    }

    interface AlipayListener {
        fun onEditClick(pos: Int)
        fun onDefaultClick(pos: Int)
        fun onDeleteClick(pos: Int)
    }
}
