/*
 * Hands a tap on a top category to MainActivity, which navigates to the category page for the
 * captured index.
 */
package com.pelnodor.franchise.fragment

import android.view.View
import com.pelnodor.franchise.MainActivity

/**
 * HomeFragment 顶部分类的点击监听器，跳转到对应的分类页
 */
internal class TopCategoryClickListener(val index: Int, val fragment: HomeFragment) : View.OnClickListener {
    /**
     * The fragment must be attached to a MainActivity, or this cast fails.
     */
    override fun onClick(v: View) {
        (fragment.activity as MainActivity).navigateToCategoryFragment(index)
    }
}
