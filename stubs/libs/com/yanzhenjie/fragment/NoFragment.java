// Stand-in for com.yanzhenjie:fragment (not served by Maven): the page class of Album's picker, here only as the type
// its activity names (see CompatActivity); Album's pages themselves can't run here.
package com.yanzhenjie.fragment;

import android.support.v4.app.Fragment;

public abstract class NoFragment extends Fragment {
}
