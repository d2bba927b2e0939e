/*
 * Headless fragment that receives activity and permission results for its host. Each start method
 * stores the callback under its request code before starting, and each result override takes the
 * callback out by that code, removes it and invokes it.
 */
package com.pelnodor.franchise.extend

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.support.v4.app.Fragment
import com.pelnodor.franchise.activityresult.ResultCallback

class EmptyFragment : Fragment() {
    internal fun startActivityForResult(intent: Intent, requestCode: Int, callback: ResultCallback) {
        // 添加回调
        resultCallBacks.put(requestCode, callback)
        startActivityForResult(intent, requestCode)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // 根据请求码调用相应的回调
        var callback = resultCallBacks.get(requestCode)
        // 从回调数组中删除请求码对应的回调
        resultCallBacks.remove(requestCode)
        // 当resultCode为RESULT_OK时，说明结果正常
        if (resultCode == Activity.RESULT_OK) {
            callback?.onResult(data ?: Intent())
        }
    }

    internal fun requestPermission(
            requestCode: Int,
            callback: PermissionCallBack,
            permissions: List<String>) {
        // Stored before requesting so the entry exists when the result arrives.
        permissionCallBacks.put(requestCode, callback)
        requestPermissions(permissions.toTypedArray(), requestCode)
    }

    override fun onRequestPermissionsResult(
            requestCode: Int,
            permissions: Array<out String>,
            grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // 先取出回调
        var callback = permissionCallBacks.get(requestCode)
        // Removed before the empty check, so a cancelled request discards its callback uncalled.
        permissionCallBacks.remove(requestCode)
        // An interrupted request delivers empty arrays and is treated as cancelled.
        if (grantResults.isEmpty()) {
            return
        }
        // 判断是否被拒绝
        var denyPermission = arrayListOf<String>()

        // grantResults parallels permissions: results [GRANTED, DENIED] call onDeny with only the
        // second permission.
        for (i in grantResults.indices) {
            if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                denyPermission.add(permissions[i])
            }
        }

        if (denyPermission.size > 0) {
            callback?.onDeny(denyPermission.toTypedArray())
        } else {
            callback?.onGrant()
        }
    }
}
