/*
 * Sets the background of the third HomeFragment guide layer to the guide3 drawable once its layout
 * is inflated.
 */
package com.pelnodor.franchise.fragment

import android.view.View
import android.widget.LinearLayout
import com.app.hubert.guide.core.Controller
import com.app.hubert.guide.listener.OnLayoutInflatedListener
import com.pelnodor.franchise.R

/**
 * HomeFragment 第三个引导层的布局加载监听器，设置引导背景
 */
internal object GuideThreeLayoutInflatedListener : OnLayoutInflatedListener {
    override fun onLayoutInflated(view: View, controller: Controller) {
        val guideBg = view.findViewById(R.id.guide_bg) as LinearLayout
        // The guide_bg lookup matches the first and second guide listeners; only the drawable
        // differs.
        guideBg.setBackgroundResource(R.drawable.guide3)
    }
}
