/*
 * Lets a caller receive an activity result through a callback: the helper finds or adds a headless
 * ResultFragment on the activity and hands it the intent and callback.
 */
package com.pelnodor.franchise.activityresult

import android.app.Activity
import android.content.Intent
import android.support.v4.app.FragmentActivity

class ActivityResultHelper private constructor(
        private val mActivity: Activity
) {

    companion object {

        fun init(activity: Activity) = ActivityResultHelper(activity)

    }

    fun startActivityForResult(intent: Intent, callback: ResultCallback) {
        getResultFragment().startActivityForResult(intent, callback)
    }

    private val mFragmentTag = "result_fragment"

    /**
     * The activity must be a FragmentActivity or the cast throws. Reusing the tagged fragment
     * keeps one callback table per activity, and committing synchronously attaches a new fragment
     * before it starts an activity.
     */
    private fun getResultFragment(): ResultFragment {
        val fm = (mActivity as FragmentActivity).supportFragmentManager
        (fm.findFragmentByTag(mFragmentTag) as? ResultFragment)?.let { return it }
        val f = ResultFragment()
        //此方法立即生效
        fm.beginTransaction().add(f, mFragmentTag).commitNowAllowingStateLoss()

        return f
    }
}
