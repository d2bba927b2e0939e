/*
 * Shows the string from the launching intent's "code" extra and copies it to the clipboard when
 * the copy view is tapped.
 */
package com.pelnodor.franchise.activity

import android.os.Bundle
import android.widget.TextView
import com.pelnodor.franchise.R
import com.pelnodor.franchise.base.SuperBaseActivity
import com.pelnodor.franchise.utils.ClipboardUtils

class CodeResultActivity : SuperBaseActivity() {

    /**
     * Kept as a field so the click listener copies exactly the value that was displayed.
     */
    private var mResultStr: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_code_result)

        // A missing "code" extra yields null, and the result view then shows empty text.
        mResultStr = intent.getStringExtra("code")
        findViewById<TextView>(R.id.mResultTv).text = mResultStr

        initEvent()
    }

    private fun initEvent() {
        findViewById<TextView>(R.id.mCopyTv).setOnClickListener {
            ClipboardUtils.setClipboard(this,mResultStr)
            showToast("复制成功")
        }
    }
}
