// Stand-in for zxing-library's CaptureFragment (com.uuzuche.lib_zxing, not served by Maven): the camera is a
// device this host does not have, so the fragment only shows the layout set by CodeUtils.setFragmentArgs and
// scans nothing; its AnalyzeCallback is kept but never called.
package com.uuzuche.lib_zxing.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class CaptureFragment extends Fragment {

    private CodeUtils.AnalyzeCallback mAnalyzeCallback;

    public void setAnalyzeCallback(CodeUtils.AnalyzeCallback analyzeCallback) {
        mAnalyzeCallback = analyzeCallback;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(getArguments().getInt(CodeUtils.LAYOUT_ID), container, false);
    }
}
