// Stand-in for com.yanzhenjie:fragment (not served by Maven), which Album's picker screen (AlbumActivity) extends:
// only the activity class itself, so that starting the picker finds its classes. The picker's pages (fragment()
// and startFragment() with the library's NoFragment, and com.yanzhenjie:loading) are not rebuilt, so Album's own
// screens still can't show pictures here.
package com.yanzhenjie.fragment;

import android.support.v7.app.AppCompatActivity;

public abstract class CompatActivity extends AppCompatActivity {
}
