/*
 * Binds each coupon row to a title, a per-unit price text and an editable quantity field, with
 * plus and minus buttons that step the quantity between zero and the coupon's max_use_number.
 * Whatever is typed or stepped is written back into item.select_number by a TextWatcher, so the
 * CouponItem list itself holds the user's choice. Rows are recycled, so the watcher from the row's
 * last bind is kept as a view tag and detached before the field is refilled.
 */
package com.pelnodor.franchise.adapter

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.TextView

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.hjq.toast.ToastUtils
import com.pelnodor.franchise.R
import com.pelnodor.franchise.bean.CouponItem

class CashCouponSelectAdapter(datas: MutableList<CouponItem>) :
    BaseQuickAdapter<CouponItem, BaseViewHolder>(R.layout.item_cash_coupon_select, datas) {
    override fun convert(helper: BaseViewHolder, item: CouponItem) {
        val tvName = helper.getView<TextView>(R.id.tv_name)
        tvName.text = item.title

        val tvDesc = helper.getView<TextView>(R.id.tv_desc)
        tvDesc.text = "¥" + item.value + "/张(本单最多可用" + item.max_use_number + "张)"

        val etvNumber = helper.getView<EditText>(R.id.etv_number)
        (etvNumber.getTag(R.id.etv_number) as? TextWatcher)?.let { etvNumber.removeTextChangedListener(it) }
        etvNumber.setText(item.select_number)

        val tvAdd = helper.getView<View>(R.id.tv_add)
        val tvMinus = helper.getView<View>(R.id.tv_minus)

        tvAdd.setOnClickListener {
            // A blank or non-numeric field counts as 0, so pressing plus on an empty field sets it
            // to 1.
            var num = etvNumber.text.toString().toIntOrNull() ?: 0
            // Example: with max_use_number 3 and the field at 3, the check fails and only the
            // toast shows.
            if (num < item.max_use_number.toInt()) {
                etvNumber.setText((++num).toString())
            } else {
                ToastUtils.show("最多使用" + item.max_use_number + "张")
            }
        }

        tvMinus.setOnClickListener {
            var num = etvNumber.text.toString().toIntOrNull() ?: 0
            // Minus stops at 0; on a blank field num is 0, so nothing changes.
            if (num > 0) {
                etvNumber.setText((--num).toString())
            }
        }


        val watcher = object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            // Stores the raw field text, so a typed value above the maximum, or a blank, is kept
            // as is; only the buttons enforce the range.
            override fun afterTextChanged(s: Editable?) {
                item.select_number = etvNumber.text.toString()
            }
        }
        etvNumber.addTextChangedListener(watcher)
        // Kept under the field's own id so the next bind of this recycled view can find and remove
        // it.
        etvNumber.setTag(R.id.etv_number, watcher)

    }
}
