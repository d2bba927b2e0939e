/*
 * Shows a confirmation dialog whose message and target page both depend on an integer type. Types
 * 1, 2 and 3 each select a distinct message and the matching apply-page query value. Any other
 * type gives an empty message, and its confirm button opens nothing. Cancel only closes the
 * dialog.
 */
package com.pelnodor.franchise.dialog

import android.content.Context
import android.content.DialogInterface
import android.support.v7.app.AlertDialog
import com.pelnodor.franchise.utils.CommonUtil

class RequestDialogUtil {

    companion object {

        /**
         * The type is checked twice, first to pick the message and again when confirm is tapped,
         * so both branches must stay in sync.
         */
        fun showRequestDialog(context: Context, type: Int) {
            var tips = ""
            if (type == 3) {
                tips = "您还不具备推荐人资格,现在是否去申请"
            } else if (type == 2) {
                tips = "您还不具备城市中心权限,现在是否去申请"
            } else if (type == 1) {
                tips = "您还没有完善资料信息成为易购点用户,是否去提交"
            }
            AlertDialog.Builder(context)
                .setTitle("温馨提示")
                .setMessage(tips)
                .setNegativeButton("取消", null)
                .setPositiveButton("确定", object : DialogInterface.OnClickListener {
                    override fun onClick(p0: DialogInterface?, p1: Int) {
                        // The query parameter carries the same number as type. The true flag is
                        // passed unchanged to CommonUtil.navigateToWebView.
                        if (type == 3) {
                            CommonUtil.navigateToWebView(context,
                                "https://portal.example/wap/join/apply.html?type=3",true)
                        } else if (type == 2) {
                            CommonUtil.navigateToWebView(context,
                                "https://portal.example/wap/join/apply.html?type=2",true)
                        } else if (type == 1) {
                            CommonUtil.navigateToWebView(context,
                                "https://portal.example/wap/join/apply.html?type=1",true)
                        }
                    }
                })
                .create().show()
        }


    }
}
