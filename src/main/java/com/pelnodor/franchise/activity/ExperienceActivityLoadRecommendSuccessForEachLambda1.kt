/*
 * Click listener for a recommended good on ExperienceActivity. It opens GoodDetailActivity and
 * passes the good's id and attribute id as intent extras.
 */
package com.pelnodor.franchise.activity

import android.content.Intent
import android.view.View
import kotlin.jvm.internal.Ref

/**
 * 体验页面
 */
internal class
ExperienceActivityLoadRecommendSuccessForEachLambda1(private val goodId: Ref.ObjectRef<String>,
                                                     private val attrId: Ref.ObjectRef<String>,
                                                     private val activity: ExperienceActivity,
                                                     private val margin: Ref.IntRef)
    : View.OnClickListener {
    override fun onClick(view: View?) {
        val intent = Intent(activity, GoodDetailActivity::class.java)
        // Both extras are read from their Ref holders when the click happens, not when the
        // listener is built.
        intent.putExtra("good_id", goodId.element)
        intent.putExtra("attr_id", attrId.element)
        activity.startActivity(intent)
    }
}
