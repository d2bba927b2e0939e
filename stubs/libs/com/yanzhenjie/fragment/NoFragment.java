// Stand-in for com.yanzhenjie:fragment (not served by Maven): a page of Album's picker, shown in the stack its
// CompatActivity holds. A page started for a result hands setResult()'s code and data to its starter's
// onFragmentResult() when it finishes. Its toolbar carries its own options menu, whose items reach
// onOptionsItemSelected(), and the up button, which goes back as the back key does.
package com.yanzhenjie.fragment;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;

public abstract class NoFragment extends Fragment {

    private Toolbar mToolbar;
    private NoFragment mStarter;
    private int mRequestCode;
    private int mResultCode = Activity.RESULT_CANCELED;
    private Bundle mResult;

    public <T extends NoFragment> T fragment(Class<T> fragmentClass, Bundle arguments) {
        return compatActivity().fragment(fragmentClass, arguments);
    }

    public void startFragmentForResult(NoFragment fragment, int requestCode) {
        fragment.mStarter = this;
        fragment.mRequestCode = requestCode;
        compatActivity().startFragment(fragment);
    }

    /** A page started for a result gets it here. */
    public void onFragmentResult(int requestCode, int resultCode, Bundle result) {
    }

    protected void setResult(int resultCode) {
        setResult(resultCode, null);
    }

    protected void setResult(int resultCode, Bundle result) {
        mResultCode = resultCode;
        mResult = result;
    }

    public void finish() {
        compatActivity().finishFragment(this);
        if (mStarter != null) mStarter.onFragmentResult(mRequestCode, mResultCode, mResult);
    }

    protected void setToolbar(Toolbar toolbar) {
        mToolbar = toolbar;
        onCreateOptionsMenu(toolbar.getMenu(), getActivity().getMenuInflater());
        toolbar.setOnMenuItemClickListener(this::onOptionsItemSelected);
    }

    protected void displayHomeAsUpEnabled(Drawable icon) {
        mToolbar.setNavigationIcon(icon);
        mToolbar.setNavigationOnClickListener(v -> getActivity().onBackPressed());
    }

    protected void displayHomeAsUpEnabled(int iconRes) {
        displayHomeAsUpEnabled(ContextCompat.getDrawable(getContext(), iconRes));
    }

    protected void setTitle(CharSequence title) {
        mToolbar.setTitle(title);
    }

    private CompatActivity compatActivity() {
        return (CompatActivity) getActivity();
    }
}
