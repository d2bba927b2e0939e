/*
 * Drives the order detail screen against the server that ShopScreenBase provides. Each test logs
 * in, opens the screen for one order id through detail, and reads fields out of the list's header
 * rows with head. It then taps an action, accepts the dialog the action opens with confirm, and
 * checks both the screen and the server's own record. status asks the server directly, so a check
 * there passes only when the change reached the server and not just the screen. The last test
 * covers the server refusing a cancel, and an id with no order behind it.
 */
package com.pelnodor.franchise.activity;

import static com.pelnodor.franchise.ViewTaps.inList;
import static com.pelnodor.franchise.ViewTaps.tap;
import static com.pelnodor.franchise.ViewTaps.text;
import static com.pelnodor.franchise.ViewTaps.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.pelnodor.franchise.R;
import com.pelnodor.franchise.ShopScreenBase;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The order detail the orders list opens; cancel and confirm receipt change the order; its invoice. */
public class OrderDetailActivityTest extends ShopScreenBase {

    /**
     * Passes the id as the "order_id" extra and returns only once the loading view is GONE, so
     * callers read loaded content rather than an empty screen.
     */
    private OrderDetailActivity detail(String orderId) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OrderDetailActivity.class).putExtra("order_id", orderId);
        OrderDetailActivity a = start(OrderDetailActivity.class, intent);
        until(() -> a.findViewById(R.id.mLoadingView).getVisibility() == View.GONE);
        return a;
    }

    /**
     * Looks the view up inside the recycler list through inList with the false flag; the price
     * lookup in the first test passes true instead.
     */
    private static String head(OrderDetailActivity a, int id) {
        return ((TextView) inList(a, R.id.mRecyclerView, id, false)).getText().toString();
    }

    /**
     * Presses the positive button of the latest dialog, cast to the framework AlertDialog; it must
     * run right after the tap that opens the dialog, or it would press an older one.
     */
    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /**
     * Posts to the server's detail endpoint for user 1, so checks on order_status do not depend on
     * what the screen shows.
     */
    private String status(String orderId) throws Exception {
        return post("/index.php/Api/franchise_order/order_detail_new", "uid=1&order_id=" + orderId);
    }

    @Test
    public void showsAnUnpaidOrderAndCancelsIt() throws Exception {
        logIn();
        OrderDetailActivity a = detail("1");
        assertEquals("待付款", head(a, R.id.order_state));
        assertEquals("地址：浙江省杭州市西湖区西溪街道文三路100号", head(a, R.id.address));
        assertEquals("¥98.00", ((TextView) inList(a, R.id.mRecyclerView, R.id.order_price, true)).getText().toString());
        assertEquals(View.VISIBLE, a.findViewById(R.id.mPayView).getVisibility());
        // The cancel tap only opens a dialog; the order changes after confirm accepts it.
        tap(a, R.id.mCancelView);
        confirm();
        until(() -> "已取消".equals(head(a, R.id.order_state)));
        assertEquals("订单取消成功", toast());
        assertEquals(View.GONE, a.findViewById(R.id.mCancelView).getVisibility());
        // After the cancel, order 1 has order_status "4" on the server; the receipt test expects
        // "3" for order 6.
        assertTrue(status("1").contains("\"order_status\":\"4\""));
    }

    @Test
    public void confirmsReceiptOfAShippedOrder() throws Exception {
        logIn();
        OrderDetailActivity a = detail("6");
        assertEquals("待收货", head(a, R.id.order_state));
        tap(a, R.id.mConfirmView);
        confirm();
        until(() -> "已完成".equals(head(a, R.id.order_state)));
        assertEquals("评价商品", text(a, R.id.mCommentView));
        assertTrue(status("6").contains("\"order_status\":\"3\""));
    }

    @Test
    public void showsTheInvoice() throws Exception {
        logIn();
        OrderDetailActivity a = detail("9");
        tap(a, R.id.mFapiaoView);
        // The invoice tap only records an intent, so the test starts InvoiceDetailActivity itself
        // from the intent the detail screen started.
        InvoiceDetailActivity invoice = start(InvoiceDetailActivity.class, shadowOf(a).getNextStartedActivity());
        until(() -> "杭州小王茶庄".equals(text(invoice, R.id.mTvInvoiceTitle)));
        assertEquals("已开票", text(invoice, R.id.mTvStatus));
        assertEquals("电子发票", text(invoice, R.id.mTvType));
        assertEquals("2024050091008", text(invoice, R.id.mTvOrderNo));
        assertEquals("91330100MA2XXXXX1", text(invoice, R.id.mTvInvoiceNo));
    }

    @Test
    public void showsTheServersRefusalAndAnUnknownOrder() throws Exception {
        logIn();
        OrderDetailActivity a = detail("1");
        // Order 1's status changes on the server while the screen still shows it as unpaid, so the
        // cancel goes through and the toast must come from the server's refusal.
        post("/index.php/Api/FranchiseOrder/upd_order_status", "user_id=1&order_id=1&type=1");
        tap(a, R.id.mCancelView);
        confirm();
        until(() -> "只有待付款的订单可以取消".equals(toast()));

        // Order 99 has no record, and the screen shows its error view instead of content.
        OrderDetailActivity missing = detail("99");
        assertEquals(View.VISIBLE, missing.findViewById(R.id.mErrorView).getVisibility());
    }
}
