/*
 * Gathers unrelated Android helpers that keep no shared state, each working only on the Context or
 * view passed in. They open WebActivity with a url and flags, resize TabLayout tabs to their text
 * through reflection, and read this package's version. They also check whether the package
 * com.tencent.mm is installed, resolve a content uri to a file path, hide the soft keyboard and
 * show pictures in a full-screen pager.
 */
package com.pelnodor.franchise.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelnodor.franchise.activity.WebActivity;
import com.pelnodor.franchise.adapter.PhotoPagerAdapter;
import com.pelnodor.franchise.widget.FullScreenDialog;
import com.pelnodor.franchise.widget.ViewPagerFixed;

import java.lang.reflect.Field;
import java.util.List;

public class CommonUtil {

    /**
     * Same as the three-argument form with need_uid false.
     */
    public static void navigateToWebView(Context context, String url) {
        navigateToWebView(context, url, false);
    }

    /**
     * Opens the url in WebActivity, under its title bar.
     */
    public static void navigateToWebView(Context context, String url, boolean needUid) {
        Intent intent = new Intent(context, WebActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("need_uid", needUid);
        context.startActivity(intent);
    }

    /**
     * Opens the url in WebActivity without its title bar: the page draws its own.
     */
    public static void navigateToFullWebView(Context context, String url, boolean needUid) {
        Intent intent = new Intent(context, WebActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("need_uid", needUid);
        // The "full" extra is the only difference from navigateToWebView.
        intent.putExtra("full", true);
        context.startActivity(intent);
    }

    /**
     * Makes each tab as wide as its text, with dp of margin on both sides, so the indicator
     * underlines only the text.
     */
    public static void fitTabsToText(final TabLayout tabLayout, final int dp) {
        // Posted to the view's message queue so it runs later, usually after layout has given the
        // text views a width; a zero width is still handled below.
        tabLayout.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // Reads TabLayout's private field holding the strip of tab views. If no field
                    // of that name exists, NoSuchFieldException is caught below and the tabs stay
                    // as they were.
                    Field stripField = TabLayout.class.getDeclaredField("slidingTabIndicator");
                    stripField.setAccessible(true);
                    LinearLayout strip = (LinearLayout) stripField.get(tabLayout);
                    int margin = DensityUtil.dip2px(tabLayout.getContext(), dp);
                    for (int i = 0; i < strip.getChildCount(); i++) {
                        View tabView = strip.getChildAt(i);
                        // The private field is looked up on each tab view's runtime class.
                        Field textField = tabView.getClass().getDeclaredField("textView");
                        textField.setAccessible(true);
                        TextView textView = (TextView) textField.get(tabView);
                        // Padding is cleared so the tab is exactly the text width plus the
                        // margins. For example, text 120 px wide with dp 10 at density 2 gives a
                        // 120 px tab with 20 px on each side.
                        tabView.setPadding(0, 0, 0, 0);
                        int width = textView.getWidth();
                        // Before layout the width is zero. measure(0, 0) passes UNSPECIFIED specs,
                        // so the measured width is the text's natural width.
                        if (width == 0) {
                            textView.measure(0, 0);
                            width = textView.getMeasuredWidth();
                        }
                        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) tabView.getLayoutParams();
                        params.width = width;
                        params.leftMargin = margin;
                        params.rightMargin = margin;
                        tabView.setLayoutParams(params);
                        tabView.invalidate();
                    }
                } catch (NoSuchFieldException | IllegalAccessException e) {
                    // A failure on any tab ends the whole loop; tabs already handled keep their
                    // new sizes.
                    e.printStackTrace();
                }
            }
        });
    }

    public static String getVersionName(Context context) {
        PackageInfo info = getPackageInfo(context);
        // Gives an empty string when the package info cannot be read.
        return info == null ? "" : info.versionName;
    }

    public static String getVersionCode(Context context) {
        PackageInfo info = getPackageInfo(context);
        // versionCode is returned as text, with an empty string on failure like getVersionName.
        return info == null ? "" : String.valueOf(info.versionCode);
    }

    /**
     * Flags 0 asks for the basic package fields only. NameNotFoundException becomes null, which
     * both version getters turn into an empty string.
     */
    private static PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * Returns true when a package named com.tencent.mm is found; getPackageInfo throws
     * NameNotFoundException otherwise.
     */
    public static boolean isWeixinAvilible(Context context) {
        try {
            context.getPackageManager().getPackageInfo("com.tencent.mm", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * The file path behind a content uri, or the uri's own path when the provider has none.
     */
    public static String getRealPathFromURI(Context context, Uri contentUri) {
        Cursor cursor = context.getContentResolver().query(contentUri, null, null, null, null);
        // With no cursor, the uri's own path is the result.
        if (cursor == null) {
            return contentUri.getPath();
        }
        try {
            int index = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
            // A missing DATA column (index -1) or an empty result also falls back to the uri's
            // path.
            if (index < 0 || !cursor.moveToFirst()) {
                return contentUri.getPath();
            }
            return cursor.getString(index);
        } finally {
            // Closed in finally so the cursor is released on every return path.
            cursor.close();
        }
    }

    public static void hideKeyboard(Activity activity) {
        // Only a focused view gives the window token the input method needs; with no focus,
        // nothing is hidden.
        View view = activity.getCurrentFocus();
        if (view != null) {
            InputMethodManager manager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Shows the pictures full screen, swipeable, starting at position; a tap closes them.
     */
    public static void showPhotoViewPager(Activity activity, int position, List<String> urls) {
        FullScreenDialog dialog = new FullScreenDialog(activity);
        ViewPagerFixed pager = new ViewPagerFixed(activity);
        pager.setBackgroundColor(Color.BLACK);
        // The adapter gets both the url list and the dialog it is shown in.
        pager.setAdapter(new PhotoPagerAdapter(urls, activity, dialog));
        // Set only after setAdapter, so the pager has pages to select.
        pager.setCurrentItem(position);
        dialog.setView(pager);
        dialog.show();
    }
}
