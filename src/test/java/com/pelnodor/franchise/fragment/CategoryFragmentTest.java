/*
 * Exercises the category tab of MainActivity, reached both from the home screen's shortcuts and
 * from the bottom tab bar. The first test waits for the left list of categories and the right list
 * of entries. It then taps entries and checks the Intent each one starts, and finally checks that
 * a home-screen category opens the tab with that row flagged. The second test checks that scanning
 * first asks for the camera permission and starts ScanActivity only after the permission result
 * arrives. Each getNextStartedActivity call consumes the recorded Intent, so every tap's Intent is
 * read once, in order.
 */
package com.pelnodor.franchise.fragment;

import android.Manifest;
import android.content.pm.PackageManager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.pelnodor.franchise.MainActivity;
import com.pelnodor.franchise.activity.ScanActivity;
import com.pelnodor.franchise.R;
import com.pelnodor.franchise.ShopScreenBase;
import com.pelnodor.franchise.ViewTaps;
import com.pelnodor.franchise.activity.CategoryActivity;
import com.pelnodor.franchise.activity.CategoryListActivity;

import org.junit.Test;

/** The category tab, reached from the home's "all categories" or one of its categories, opens a category's goods and a brand. */
public class CategoryFragmentTest extends ShopScreenBase {

    @Test
    public void listsTheCategoriesAndOpensAGoodsListAndABrand() throws Exception {
        logIn();
        MainActivity main = start(MainActivity.class);
        main.findViewById(R.id.view_to_cate).performClick();
        // The home shortcut switches MainActivity to tab index 1.
        assertEquals(1, app.mMainTabIndex);
        RecyclerView left = main.findViewById(R.id.frag_cate_left_recyc);
        // until polls because the lists fill only after their data arrives.
        until(() -> left.getAdapter().getItemCount() >= 5);
        View right = main.findViewById(R.id.frag_cate_right_recyc);
        until(() -> ViewTaps.byText(right, "西湖龙井") != null);

        ViewTaps.tap(right, "西湖龙井");
        Intent goods = shadowOf(main).getNextStartedActivity();
        assertEquals(CategoryListActivity.class.getName(), goods.getComponent().getClassName());
        // A category entry opens CategoryListActivity with mode 0 and that category's class_id.
        assertEquals(0, goods.getIntExtra("mode", -1));
        assertEquals("101", goods.getStringExtra("class_id"));

        // A brand entry opens CategoryActivity instead, passing the brand's id.
        ViewTaps.tap(right, "西湖牌");
        Intent brand = shadowOf(main).getNextStartedActivity();
        assertEquals(CategoryActivity.class.getName(), brand.getComponent().getClassName());
        assertEquals("1", brand.getStringExtra("id"));

        // a category at the home's top opens the tab on its row
        main.findViewById(R.id.tab_home).performClick();
        // Tapping a category in the home screen's top row switches to tab 1 and selects that
        // category's row, which is position 2 in the left list.
        ViewTaps.tap(main.findViewById(R.id.ll_top_cate), "茶具");
        assertEquals(1, app.mMainTabIndex);
        // The idle lets the left list lay itself out again before its holders are read.
        idle(50);
        // Only the selected row shows its flag; position 0 has it hidden.
        assertEquals(View.VISIBLE, left.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.flag).getVisibility());
        assertEquals(View.GONE, left.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.flag).getVisibility());
    }

    @Test
    public void scanningStartsOnceTheCameraIsAllowed() throws Exception {
        logIn();
        MainActivity main = start(MainActivity.class);
        main.findViewById(R.id.tab_category).performClick();
        main.findViewById(R.id.mScanView).performClick();
        // Without the camera permission, the first click records a permission-request Intent
        // rather than starting ScanActivity.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(main).getNextStartedActivity().getAction());
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // Granting the permission on the shadow and then calling the result callback with request
        // code 101 and PERMISSION_GRANTED plays out the user's consent, after which the scan
        // screen starts.
        main.onRequestPermissionsResult(101, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_GRANTED});
        idle(50);
        assertEquals(ScanActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
