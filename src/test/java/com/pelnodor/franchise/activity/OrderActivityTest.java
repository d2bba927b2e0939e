/*
 * Opens the orders screen on the to-pay tab and reads each tab's list through the pager's
 * fragments. It checks order numbers, where the pay button leads, and paging on the all tab.
 */
package com.pelnodor.franchise.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.pelnodor.franchise.R;
import com.pelnodor.franchise.ShopScreenBase;

import org.junit.Test;

/** The orders screen's tabs list the user's orders by status; an unpaid one goes to pay. */
public class OrderActivityTest extends ShopScreenBase {
    private OrderActivity orders;

    /**
     * Switches the pager without animation and idles 50 ms, then reaches the list inside that
     * tab's fragment through the adapter; the fragment's view must exist by then.
     */
    private RecyclerView tab(int index) throws Exception {
        ViewPager pager = orders.findViewById(R.id.mViewPager);
        pager.setCurrentItem(index, false);
        idle(50);
        return ((FragmentPagerAdapter) pager.getAdapter()).getItem(index).getView().findViewById(R.id.mRecyclerView);
    }

    private static String sn(RecyclerView list, int row) {
        // Reads the bound holder at that position, so the row must already be laid out.
        return ((TextView) list.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.order_sn)).getText().toString();
    }

    @Test
    public void tabsListOrdersByStatusAndAnUnpaidOneGoesToPay() throws Exception {
        logIn();
        // as the me tab opens it on "to pay"
        Intent intent = new Intent(app, OrderActivity.class);
        intent.putExtra("index", 1);
        orders = start(OrderActivity.class, intent);
        RecyclerView unpaid = tab(1);
        // three orders and the footer
        until(() -> unpaid.getAdapter().getItemCount() == 4);
        assertEquals(true, sn(unpaid, 0).contains("2024050031002"));
        unpaid.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.item_pay).performClick();
        Intent pay = shadowOf(orders).getNextStartedActivity();
        assertEquals(PayOrderActivity.class.getName(), pay.getComponent().getClassName());
        // The pay screen receives the order id, 3 for the first unpaid order, not the order
        // number.
        assertEquals("3", pay.getStringExtra("order_id"));

        RecyclerView toShip = tab(2);
        // Three rows here, the second holding the given order.
        until(() -> toShip.getAdapter().getItemCount() == 3);
        assertEquals(true, sn(toShip, 1).contains("2024050041003"));

        RecyclerView all = tab(0);
        until(() -> all.getAdapter().getItemCount() == 11);
        // Eleven rows on the first page, twenty-one once the next page loads.
        nextPage(all, 21);
    }
}
