/*
 * Tests the checkout screen against the test server. checkout() opens it the way the cart does,
 * with good,sku,count| lines in good_ids, and waits for a total starting with "¥". part and
 * partText reach views inside the checkout's list, in its footer when the flag is true and
 * otherwise in its header. dialog() returns whatever dialog opened last; coupons, vouchers and the
 * invoice are chosen in these dialogs. After an order is made, the tests post to the order-detail
 * endpoint, so each result is checked both on screen and at the server.
 */
package com.pelnodor.franchise.activity;

import static com.pelnodor.franchise.ViewTaps.inList;
import static com.pelnodor.franchise.ViewTaps.inRow;
import static com.pelnodor.franchise.ViewTaps.tap;
import static com.pelnodor.franchise.ViewTaps.tapText;
import static com.pelnodor.franchise.ViewTaps.text;
import static com.pelnodor.franchise.ViewTaps.toast;
import static com.pelnodor.franchise.ViewTaps.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import com.pelnodor.franchise.R;
import com.pelnodor.franchise.ShopScreenBase;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The checkout the cart opens shows the server's lines, address, best coupon and totals, and makes the order. */
public class CheckOrderActivityTest extends ShopScreenBase {

    /** Opens the checkout as the cart does, for good,sku,count lines; waits for the totals. */
    private CheckOrderActivity checkout(String goodIds) throws Exception {
        // "1,1,2|" asks for two of good 1 in sku 1.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CheckOrderActivity.class).putExtra("good_ids", goodIds);
        CheckOrderActivity a = start(CheckOrderActivity.class, intent);
        until(() -> text(a, R.id.act_total).startsWith("¥"));
        return a;
    }

    private static View part(CheckOrderActivity a, int id, boolean footer) {
        return inList(a, R.id.recycler_view, id, footer);
    }

    private static String partText(CheckOrderActivity a, int id, boolean footer) {
        return ((TextView) part(a, id, footer)).getText().toString();
    }

    /**
     * Looked up on each call, so it follows whichever dialog was opened most recently.
     */
    private static View dialog() {
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    @Test
    public void aClearedCashVoucherCountCountsAsNone() throws Exception {
        logIn();
        CheckOrderActivity a = checkout("1,1,2|");
        part(a, R.id.view_cash_coupon_select, true).performClick();
        RecyclerView vouchers = dialog().findViewById(R.id.recycler_view);
        idle(50);
        View row = vouchers.getChildAt(0);
        ((TextView) row.findViewById(R.id.etv_number)).setText("");
        row.findViewById(R.id.tv_add).performClick();
        // Add on an empty count gives 1, so the empty field counts as zero.
        assertEquals("1", ((TextView) row.findViewById(R.id.etv_number)).getText().toString());
        ((TextView) row.findViewById(R.id.etv_number)).setText("");
        dialog().findViewById(R.id.confirm_tv).performClick();
        // Confirming with the count cleared again closes the dialog without choosing a voucher.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void showsTheCheckoutAndMakesTheOrder() throws Exception {
        logIn();
        CheckOrderActivity a = checkout("1,1,2|");
        // Goods of 158.40 with the 10%-off coupon: 158.40 − 15.84 = 142.56.
        assertEquals("¥142.56", text(a, R.id.act_total));
        assertEquals("浙江省杭州市西湖区西溪街道文三路100号", partText(a, R.id.address, false));
        assertEquals("九折券", partText(a, R.id.coupon_tv2, true));
        assertEquals("-¥15.84", partText(a, R.id.coupon_tv, true));
        assertEquals("¥158.40", partText(a, R.id.good_price, true));
        assertEquals(360, part(a, R.id.remark_etv, true).getWidth()); // the footer spans the list, as its header does
        assertEquals(360, part(a, R.id.act_address_view, false).getWidth());

        // an invoice for a person
        part(a, R.id.view_fapiao, true).performClick();
        ((Switch) dialog().findViewById(R.id.mSwitch)).setChecked(true);
        ((TextView) dialog().findViewById(R.id.mEtvPerson)).setText("王小明");
        dialog().findViewById(R.id.img_close).performClick();
        assertEquals("电子发票-个人", partText(a, R.id.tv_fapiao, true));

        tap(a, R.id.create_order);
        until(a::isFinishing);
        Intent pay = shadowOf(a).getNextStartedActivity();
        assertEquals(PayOrderActivity.class.getName(), pay.getComponent().getClassName());
        String order = post("/index.php/Api/franchise_order/order_detail_new", "uid=1&order_id=" + pay.getStringExtra("order_id"));
        // The server's order carries the same fee, the street address and the invoice flag; the
        // order text is the message if the check fails.
        assertTrue(order, order.contains("\"pay_fee\":\"142.56\"") && order.contains("\"address\":\"文三路100号\"")
                && order.contains("\"invoice_info\":true"));
        // The checkout returns RESULT_OK to the screen that opened it.
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
    }

    @Test
    public void anotherCouponOrAddressChangesTheCheckout() throws Exception {
        logIn();
        CheckOrderActivity a = checkout("1,1,2|");
        part(a, R.id.coupon_view2, true).performClick();
        tapText(dialog(), "新人券");
        dialog().findViewById(R.id.confirm_tv).performClick();
        // With the other coupon, 158.40 − 10.00 = 148.40.
        until(() -> "¥148.40".equals(text(a, R.id.act_total)));
        assertEquals("-¥10.00", partText(a, R.id.coupon_tv, true));

        part(a, R.id.act_address_view, false).performClick();
        Intent pick = shadowOf(a).getNextStartedActivity();
        // The current address id goes to the picker.
        assertEquals("1", pick.getStringExtra("address_id"));
        AddressListActivity list = start(AddressListActivity.class, pick);
        RecyclerView rows = list.findViewById(R.id.recycler_view);
        until(() -> inRow(rows, 2, R.id.address) != null);
        // Tapping the second row finishes the picker with that address as its result.
        rows.findViewHolderForAdapterPosition(1).itemView.performClick();
        assertTrue(list.isFinishing());
        // Robolectric does not deliver activity results, so the picker's result is handed to the
        // checkout by hand.
        shadowOf(a).receiveResult(pick, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        until(() -> partText(a, R.id.address, false).endsWith("人民路200号"));
        // The reload after the address change has to finish before the insurance switch is
        // touched.
        until(() -> a.findViewById(R.id.act_loading_view).getVisibility() == View.GONE);
        touch(part(a, R.id.mSwitchBaojia, true)); // insurance: 1% of the goods
        // Insurance is 1% of 158.40, i.e. 1.584, shown as 1.58; 148.40 + 1.58 = 149.98.
        until(() -> "¥149.98".equals(text(a, R.id.act_total)));
        assertEquals("1.58", partText(a, R.id.mTvSuranceAmount, true));

        tap(a, R.id.create_order);
        until(a::isFinishing);
        String order = post("/index.php/Api/franchise_order/order_detail_new",
                "uid=1&order_id=" + shadowOf(a).getNextStartedActivity().getStringExtra("order_id"));
        assertTrue(order, order.contains("\"pay_fee\":\"149.98\"") && order.contains("\"address\":\"人民路200号\""));
    }

    @Test
    public void withoutAnAddressNoOrderIsMade() throws Exception {
        logIn();
        // Deletes addresses 1 to 3 for user 1, so the checkout shows the add-address prompt.
        for (int id = 1; id <= 3; id++) post("/index.php/Api/FranchiseGood/del_user_address", "user_id=1&id=" + id);
        CheckOrderActivity a = checkout("1,1,2|");
        assertEquals(View.VISIBLE, part(a, R.id.add_address_tv, false).getVisibility());
        tap(a, R.id.create_order);
        assertEquals("请选择收货地址", toast());
        idle(500);
        // Checked after half a second, so a late request would have had time to reach the server.
        assertTrue(post("/index.php/Api/franchise_order/order_detail_new", "uid=1&order_id=35").contains("订单不存在"));
    }

    @Test
    public void aCouponUsedMeanwhileIsRefusedWithTheServersMessage() throws Exception {
        logIn();
        CheckOrderActivity a = checkout("1,1,2|");
        // Spends coupon 18 in an order made straight at the server after the checkout loaded, so
        // the screen's submission meets a coupon that is no longer usable.
        post("/index.php/Api/FranchiseGood/create_order", "user_id=1&good_ids=" + enc("1,1,2|") + "&address_id=1&coupon_id=18");
        tap(a, R.id.create_order);
        until(() -> "优惠券不可用".equals(toast()));
        // The refusal leaves the checkout open.
        assertTrue(!a.isFinishing());
    }

    @Test
    public void aShortageShowsTheServersDialogAndEnds() throws Exception {
        logIn();
        // No waiting for a total here, because a count of 999 brings up the server's shortage
        // dialog instead.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CheckOrderActivity.class).putExtra("good_ids", "1,1,999|");
        CheckOrderActivity a = start(CheckOrderActivity.class, intent);
        until(() -> ShadowDialog.getLatestDialog() != null);
        Dialog shown = ShadowDialog.getLatestDialog();
        assertEquals("库存不足", ((TextView) shown.findViewById(R.id.tv_title)).getText().toString());
        // The dialog shows "X" followed by the count asked for.
        assertEquals("X999", ((TextView) shown.findViewById(R.id.tv_number)).getText().toString());
        shown.findViewById(R.id.tv_buy).performClick();
        // The dialog's buy button ends the checkout.
        assertTrue(a.isFinishing());
    }

    @Test
    public void aPointsGoodIsBoughtWithPoints() throws Exception {
        logIn();
        CheckOrderActivity a = checkout("4,7,1|");
        tap(a, R.id.create_order);
        until(a::isFinishing);
        String finance = post("/index.php/Api/FranchiseUser/get_finance_data", "user_id=1");
        // The points left at the server after the points good is paid, read from the user's
        // finance data.
        assertTrue(finance, finance.contains("\"points\":\"2670\""));
    }
}
