/*
 * Click listener that closes the AlertDialog held in the Ref.
 */
package com.pelnodor.franchise.activity

import android.app.AlertDialog
import android.view.View
import kotlin.jvm.internal.Ref

/**
 * 详情页面
 */
internal class GoodDetailActivityShowExperienceDialog1(private val dialog: Ref.ObjectRef<AlertDialog>) : View.OnClickListener {
    override fun onClick(view: View?) {
        // The element is read on click, so it must be assigned by then.
        dialog.element.dismiss()
    }

}
