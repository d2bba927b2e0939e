/*
 * Headless fragment that tags each launched activity with an unused random request code and stores
 * its callback under that code. When the result returns, it removes the entry and calls the
 * callback.
 */
package com.pelnodor.franchise.activityresult

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.util.SparseArray

import java.util.Random

class ResultFragment : Fragment() {

    private val mCallBacks = SparseArray<ResultCallback>()
    private val mRandom = Random()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keeping the instance across configuration changes keeps mCallBacks, so a pending
        // callback survives rotation.
        retainInstance = true
    }

    fun startActivityForResult(intent: Intent, callback: ResultCallback){
        val requestCode = createRequestCode()
        mCallBacks.put(requestCode, callback)
        startActivityForResult(intent, requestCode)
    }

    private fun createRequestCode(): Int {
        var requestCode: Int

        do {
            // Codes fall in 0..65534, inside the 16 bits a support Fragment accepts; the loop
            // retries while a code is still pending.
            requestCode = mRandom.nextInt(65535)
        } while (mCallBacks.indexOfKey(requestCode) >= 0)

        return requestCode
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val callback = mCallBacks[requestCode]
        mCallBacks.remove(requestCode)

        // Only RESULT_OK reaches the callback, but any other result still drops the entry.
        if (resultCode == Activity.RESULT_OK){
            callback?.onResult(data?: Intent()) //data 可能为 null
        }
    }
}
