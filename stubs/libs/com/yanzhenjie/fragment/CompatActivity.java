// Stand-in for com.yanzhenjie:fragment (not served by Maven), which Album's picker screen (AlbumActivity) extends:
// the activity holds a stack of pages (NoFragment) in the container fragmentLayoutId() names. Only the page on top
// shows; a page that finishes hands its result to the page that started it, and the page under it shows again.
package com.yanzhenjie.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

public abstract class CompatActivity extends AppCompatActivity {

    /** The pages, the one shown last. */
    private final List<NoFragment> mFragmentStack = new ArrayList<>();

    /** The id of the view the pages are shown in. */
    protected abstract int fragmentLayoutId();

    public <T extends NoFragment> T fragment(Class<T> fragmentClass, Bundle arguments) {
        return fragmentClass.cast(Fragment.instantiate(this, fragmentClass.getName(), arguments));
    }

    /** Shows the page over the one on top. */
    public void startFragment(NoFragment fragment) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (!mFragmentStack.isEmpty()) transaction.hide(mFragmentStack.get(mFragmentStack.size() - 1));
        transaction.add(fragmentLayoutId(), fragment).commit();
        mFragmentStack.add(fragment);
    }

    /** Finishes the page on top if another is under it; false when only the first page is left. */
    public boolean onBackStackFragment() {
        if (mFragmentStack.size() < 2) return false;
        mFragmentStack.get(mFragmentStack.size() - 1).finish();
        return true;
    }

    /** The page leaves the stack; the first page's finish ends the screen. */
    void finishFragment(NoFragment fragment) {
        int index = mFragmentStack.indexOf(fragment);
        if (index <= 0) {
            finish();
            return;
        }
        mFragmentStack.remove(index);
        NoFragment under = mFragmentStack.get(index - 1);
        getSupportFragmentManager().beginTransaction().remove(fragment).show(under).commit();
    }
}
