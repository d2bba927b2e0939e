/*
 * Opens the grade price page from a GradeInfo in a web view when the view is tapped.
 */
package com.pelnodor.franchise.fragment.detail

import android.view.View

import com.pelnodor.franchise.bean.GradeInfo
import com.pelnodor.franchise.utils.CommonUtil

/**
 * desc   : 详情页面Fragment查看等级点击事件
 */
class ShowGradeDialogClickListener(grade: GradeInfo, fragment: DetailFragment) : View.OnClickListener{
    var grade: GradeInfo? = null
    var fragment: DetailFragment? = null

    init {
        this.grade = grade
        this.fragment = fragment
    }

    override fun onClick(view: View?) {
        // The !! throws when grade or its grade_price_url is null.
        CommonUtil.navigateToWebView(fragment?.context, grade?.grade_price_url!!, true)
    }
}
