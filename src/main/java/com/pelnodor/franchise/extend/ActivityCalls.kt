package com.pelnodor.franchise.extend

import android.content.Intent
import android.support.v4.app.FragmentActivity
import com.pelnodor.franchise.activityresult.ResultCallback

/*
 * The extensions of ActivityExtend.kt with the activity as first argument (so a Fragment can
 * pass its activity). A file of their own: on the JVM they have the extensions' signatures.
 */

fun startActivityForResult(activity: FragmentActivity, intent: Intent, callBack: ResultCallback) =
        activity.startActivityForResult(intent, callBack)

fun requestPermission(activity: FragmentActivity, callback: PermissionCallBack, vararg permissions: String) =
        activity.requestPermission(callback, *permissions)
