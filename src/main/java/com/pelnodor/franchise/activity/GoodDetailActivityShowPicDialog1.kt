/*
 * Click listener that dismisses the FullScreenDialog given at construction and does nothing else.
 */
package com.pelnodor.franchise.activity

import android.view.View
import com.pelnodor.franchise.widget.FullScreenDialog

/**
 * 详情页面
 */
internal class GoodDetailActivityShowPicDialog1 (private val dialog: FullScreenDialog) :View.OnClickListener{
    override fun onClick(view: View?) {
        dialog.dismiss()
    }

}
