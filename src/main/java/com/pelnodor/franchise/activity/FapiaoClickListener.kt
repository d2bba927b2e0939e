/*
 * On click, opens a FaPiaoDialog seeded with the invoice fields of the CheckOrderActivity. When
 * the dialog closes, the chosen values are written back to those same fields and the activity's
 * invoice label is updated.
 */
package com.pelnodor.franchise.activity

import android.view.View
import com.pelnodor.franchise.FaPiaoDialog

internal class FapiaoClickListener(private val activity : CheckOrderActivity) : View.OnClickListener {

    override fun onClick(v: View?) {
        val fapiao = FaPiaoDialog(activity.mIsFapiaoSelect,
                activity.mFaPiaoType1,
                activity.mFaPiaoType2,
                activity.mPersonName,
                activity.mCompanyName,
                activity.mNo)

        fapiao.showFapiaoDialog(activity, object : FaPiaoDialog.Listener {
            override fun onClose(isSelect: Boolean, type1: Int, type2: Int, personName: String, companyName: String, no: String) {
                activity.mIsFapiaoSelect = isSelect
                activity.mFaPiaoType1 = type1
                activity.mFaPiaoType2 = type2
                activity.mPersonName = personName
                activity.mCompanyName = companyName
                activity.mNo = no

                // When no invoice is selected, the label is cleared.
                if (!activity.mIsFapiaoSelect) {
                    activity.mTvFapiao?.text = ""

                } else {
                    // Builds the label from both types: 0 picks the first wording and any other
                    // value the second, so type1 1 with type2 0 gives 电子发票-个人.
                    var text = ""
                    if (activity.mFaPiaoType1 == 0) {
                        text += "普通发票"
                    } else {
                        text += "电子发票"
                    }

                    text += "-"

                    if (activity.mFaPiaoType2 == 0) {
                        text += "个人"
                    } else {
                        text += "单位"
                    }

                    activity.mTvFapiao?.text = text
                }
            }
        })
    }
}
