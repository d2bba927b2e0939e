/*
 * Shows the activity_request_service2 layout and adds no behaviour of its own beyond
 * SuperBaseActivity.
 */
package com.pelnodor.franchise.activity

import android.os.Bundle

import com.pelnodor.franchise.R
import com.pelnodor.franchise.base.SuperBaseActivity

class RequestService2Activity : SuperBaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_request_service2)
    }

}
