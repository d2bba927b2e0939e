/*
 * Click listener that dismisses the BottomDialog given at construction and does nothing else.
 */
package com.pelnodor.franchise.activity

import android.view.View
import com.pelnodor.franchise.view.BottomDialog

/**
 * 详情页面
 */
internal class GoodDetailActivityShowSizeDialog9(private val dialog: BottomDialog) : View.OnClickListener{
    override fun onClick(view: View?) {
        dialog.dismiss()
    }

}
