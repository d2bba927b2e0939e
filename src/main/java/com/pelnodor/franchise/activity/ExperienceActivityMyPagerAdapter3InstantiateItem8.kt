/*
 * Click listener that opens BrandActivity with no extras, unlike the other brand listeners, which
 * each open one specific brand.
 */
package com.pelnodor.franchise.activity

import android.content.Intent
import android.view.View

/**
 * 体验页面打开品牌页面
 */
internal class ExperienceActivityMyPagerAdapter3InstantiateItem8(private val adapter: ExperienceActivity.MyPagerAdapter3) : View.OnClickListener {
    override fun onClick(view: View?) {
        val intent = Intent(adapter.activity, BrandActivity::class.java)
        adapter.activity.startActivity(intent)
    }
}
