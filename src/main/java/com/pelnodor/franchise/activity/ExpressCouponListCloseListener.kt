/*
 * Dismisses the given BottomDialog when the view it is set on is clicked.
 */
package com.pelnodor.franchise.activity

import android.view.View
import com.pelnodor.franchise.view.BottomDialog

internal class ExpressCouponListCloseListener(private val dialog : BottomDialog) : View.OnClickListener {

    override fun onClick(v: View?) {
        dialog.dismiss()
    }
}
