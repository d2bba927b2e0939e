/*
 * Lets any FragmentActivity start an activity for a result, or request runtime permissions, and
 * get the answer through a callback object. Each call draws a request code, then finds or attaches
 * a headless EmptyFragment and passes the code and callback to it. The fragment keeps the callback
 * in the shared arrays below until the result arrives.
 */
package com.pelnodor.franchise.extend

import android.content.Intent
import android.content.pm.PackageManager
import android.support.v4.app.FragmentActivity
import android.support.v4.app.FragmentManager
import android.support.v4.content.ContextCompat
import android.util.SparseArray
import com.pelnodor.franchise.activityresult.ResultCallback
import java.util.Random

private const val FRAGMENT_TAG = "empty_fragment"
/**
 * Process-wide map from request code to pending callback, shared by every activity; EmptyFragment
 * adds an entry when a request starts and removes it when the result comes back.
 */
internal var resultCallBacks = SparseArray<ResultCallback>()
internal var permissionCallBacks = SparseArray<PermissionCallBack>()
private var random = Random()

/**
 * 请求码生成器
 */
private fun codeGenarate(): Int {
    var generator: Int

    // Draws from 0 to 65534, so the code fits the 16 bits the support library allows for fragment
    // request codes. It retries while the number is already a pending key in resultCallBacks.
    do {
        // 防止重复
        generator = random.nextInt(0xffff)
    } while (resultCallBacks.indexOfKey(generator) >= 0)

    return generator
}

/**
 * 创建或查找空白fragment
 */
private fun createOrFindFragment(manager: FragmentManager): EmptyFragment {
    var fragment = manager.findFragmentByTag(FRAGMENT_TAG)
    var emptyFragment = fragment as? EmptyFragment

    // The safe cast also covers a fragment of another type under this tag; a new EmptyFragment is
    // then added.
    if (emptyFragment == null) {
        emptyFragment = EmptyFragment()
        // commitNow attaches the fragment synchronously so it can start a request at once; the
        // state-loss variant avoids an exception after the activity's state is saved.
        manager.beginTransaction().apply {
            add(android.R.id.content, emptyFragment, FRAGMENT_TAG)
        }.commitNowAllowingStateLoss()
    }

    return emptyFragment
}

fun <F : FragmentActivity> F.startActivityForResult(intent: Intent, callBack: ResultCallback) {
    var code = codeGenarate()
    // 创建空白fragment
    createOrFindFragment(supportFragmentManager).startActivityForResult(intent, code, callBack)
}

fun <F : FragmentActivity> F.requestPermission(
        callback: PermissionCallBack,
        vararg permissions: String) {
    // 生成code
    var code = codeGenarate()

    // 创建fragment
    var fragment = createOrFindFragment(supportFragmentManager)

    // 检查权限
    var denys = arrayListOf<String>()

    for (i in permissions.indices) {
        if (ContextCompat.checkSelfPermission(
                        this,
                        permissions[i])
                == PackageManager.PERMISSION_DENIED) {
            denys.add(permissions[i])
        }
    }

    // Only permissions not yet granted are requested; if all are granted, onGrant runs at once
    // without a system dialog.
    if (denys.size > 0) {
        fragment.requestPermission(code, callback, denys)
    } else {
        callback.onGrant()
    }
}
