/*
 * Checks the user's coupon screen against the test server. Each kind tab shows its count, and the
 * test selects a kind by tapping its tab. shown() finds the pager page in view whose list holds
 * the expected number of server rows, and titles() lays that list out and reads every row title
 * except the footer. The express kind's first row shows a free-shipping label in place of an
 * amount, and the cash kind's third page is checked as well.
 */
package com.pelnodor.franchise.activity;

import static com.pelnodor.franchise.ViewTaps.rowText;
import static com.pelnodor.franchise.ViewTaps.tap;
import static com.pelnodor.franchise.ViewTaps.text;
import static org.junit.Assert.assertEquals;

import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.pelnodor.franchise.R;
import com.pelnodor.franchise.ShopScreenBase;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

/** "My" coupons by kind (product, express, cash), each with its usable, used and expired tabs. */
public class CouponActivityTest extends ShopScreenBase {

    /** The page shown by the kind's pager, once its list holds rows (and its load-more row) answered by the server. */
    private static RecyclerView shown(CouponActivity a, int kindView, int pagerId, int rows) throws Exception {
        // Each coupon kind has its own view and pager, so the pager is looked up inside the kind's
        // view.
        ViewPager pager = a.findViewById(kindView).findViewById(pagerId);
        // A one-slot array lets the lambda below hand back the list it finds.
        RecyclerView[] list = new RecyclerView[1];
        until(() -> {
            for (int i = 0; i < pager.getChildCount(); i++) {
                RecyclerView l = pager.getChildAt(i).findViewById(R.id.mRecyclerView);
                // The page whose left edge equals the pager's scroll is the one in view; its
                // adapter must hold the rows plus the load-more row.
                if (pager.getChildAt(i).getLeft() == pager.getScrollX() && l.getAdapter().getItemCount() == rows + 1) list[0] = l;
            }
            return list[0] != null;
        });
        return list[0];
    }

    private static String titles(RecyclerView list) {
        // Measuring and laying out at 360×2000 gives every row a view holder, so rowText can read
        // rows beyond the first screen.
        list.measure(View.MeasureSpec.makeMeasureSpec(360, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 360, 2000);
        List<String> out = new ArrayList<>();
        // Stops one short of the item count to leave out the load-more row.
        for (int n = 0; n < list.getAdapter().getItemCount() - 1; n++) out.add(rowText(list, n, R.id.tv_title));
        return out.toString();
    }

    @Test
    public void listsTheCouponsOfEachKind() throws Exception {
        logIn();
        CouponActivity a = start(CouponActivity.class);
        until(() -> "商品劵(11)".equals(text(a, R.id.tv_type1)));
        assertEquals("包邮劵(11)", text(a, R.id.tv_type2));
        assertEquals("现金劵(11)", text(a, R.id.tv_type3));
        // The tab reads 11 while the shown page holds ten rows.
        assertEquals("[九折券, 无门槛券, 店庆券, 满减券, 新人券, 新春券, 新春券, 新春券, 新春券, 新春券]", titles(shown(a, R.id.view_type1, R.id.mViewPager, 10)));

        tap(a, R.id.tv_type2);
        RecyclerView express = shown(a, R.id.view_type2, R.id.mViewPager2, 10);
        assertEquals("[加急包邮券, 包邮券, 包邮券, 新春包邮券, 新春包邮券, 新春包邮券, 新春包邮券, 新春包邮券, 新春包邮券, 新春包邮券]",
                titles(express));
        assertEquals("包邮", rowText(express, 0, R.id.amount_tv));
        // Choosing the express kind hides the product kind's view.
        assertEquals(View.GONE, a.findViewById(R.id.view_type1).getVisibility());

        tap(a, R.id.tv_type3);
        ((ViewPager) a.findViewById(R.id.mViewPager3)).setCurrentItem(2);
        assertEquals("[现金券]", titles(shown(a, R.id.view_type3, R.id.mViewPager3, 1)));
    }
}
