// Stand-in for com.yanzhenjie:loading (not served by Maven): the wait dialog Album's tasks show while they read
// the media store or build thumbnails, a progress circle.
package com.yanzhenjie.loading.dialog;

import android.app.Dialog;
import android.content.Context;
import android.widget.ProgressBar;

public class LoadingDialog extends Dialog {

    public LoadingDialog(Context context) {
        super(context);
        setCancelable(false);
        setContentView(new ProgressBar(context));
    }
}
