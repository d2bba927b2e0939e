/*
 * Click handler for one inner category tab of ExperienceActivity. Tapping a tab other than the one
 * at mCategory2Index moves the highlight styling from the old tab to the tapped one, records the
 * new index, sets mCurrentPage to 1 and calls loadData.
 */
package com.pelnodor.franchise.activity

import android.graphics.Color
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.pelnodor.franchise.R

/**
 * 体验页面
 */
internal class
ExperienceActivityCreateInnerCategoryLambda1(private val index: Int,
                                             private val activity: ExperienceActivity)
    : View.OnClickListener {

    override fun onClick(view: View?) {
        // Tapping the tab that is already selected does nothing, so no reload happens.
        if (activity.mCategory2Index != index) {
            (activity.findViewById<LinearLayout>(R.id.mInnerCategoryContainer).getChildAt(activity.mCategory2Index) as TextView).let { textView ->
                textView.setTextColor(Color.parseColor("#666666"))
                // Background resource 0 removes the selection drawable from the old tab.
                textView.setBackgroundResource(0)
            }
            (activity.findViewById<LinearLayout>(R.id.mInnerCategoryContainer).getChildAt(index) as TextView).let {textView ->
                textView.setTextColor(Color.parseColor("#982925"))
                textView.setBackgroundResource(R.drawable.bg_category_select)
            }
            // The old tab must be restyled before this assignment, because it is found through
            // mCategory2Index.
            activity.mCategory2Index = index
            activity.mCurrentPage = 1
            activity.loadData()
        }
    }

}
