package com.pelnodor.franchise.extend

/**
 * Result of requestPermission: onGrant when every permission is held, else onDeny with the
 * denied ones.
 */
interface PermissionCallBack {
    fun onGrant()
    fun onDeny(permissions: Array<out String>?)
}
