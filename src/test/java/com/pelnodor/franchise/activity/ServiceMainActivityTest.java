/*
 * Covers after-sales requests. request opens the order detail for order 7, taps the row's request
 * button, checks the order line id and opens RequestServiceActivity. The first test submits an
 * exchange, then follows it into ServiceMainActivity and ServiceDetailActivity. The second checks
 * the rules for type, reason and count. The third sends the return courier for approved request 2
 * and the fourth fills in OrderServiceActivity's refund form; both then check the server's
 * records.
 */
package com.pelnodor.franchise.activity;

import static com.pelnodor.franchise.ViewTaps.inList;
import static com.pelnodor.franchise.ViewTaps.tap;
import static com.pelnodor.franchise.ViewTaps.tapText;
import static com.pelnodor.franchise.ViewTaps.text;
import static com.pelnodor.franchise.ViewTaps.toast;
import static com.pelnodor.franchise.ViewTaps.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.pelnodor.franchise.R;
import com.pelnodor.franchise.ShopScreenBase;
import com.pelnodor.franchise.ViewTaps;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** An after-sales request from the order detail, listed on the service screen and shown; the return courier. */
public class ServiceMainActivityTest extends ShopScreenBase {

    /**
     * Reads the text of the view with the given id in row n of the screen's mRecyclerView.
     */
    private static String rowText(Activity a, int n, int id) {
        return ViewTaps.rowText(a.findViewById(R.id.mRecyclerView), n, id);
    }

    /** The request screen for order line 9 (order 7, shipped), opened from the order detail's row. */
    private RequestServiceActivity request() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OrderDetailActivity.class).putExtra("order_id", "7");
        OrderDetailActivity detail = start(OrderDetailActivity.class, intent);
        // The row is only present once loading has finished.
        until(() -> detail.findViewById(R.id.mLoadingView).getVisibility() == View.GONE);
        inList(detail, R.id.mRecyclerView, R.id.tv_request_service, false).performClick();
        Intent started = shadowOf(detail).getNextStartedActivity();
        assertEquals("9", started.getStringExtra("order_good_id"));
        RequestServiceActivity a = start(RequestServiceActivity.class, started);
        until(() -> "正山小种 礼盒".equals(text(a, R.id.tv_good_name)));
        return a;
    }

    private static void reason(RequestServiceActivity a, String reason) {
        tap(a, R.id.view_reason);
        // Opens the reason dialog, then taps the reason by its text in the latest dialog's decor
        // view; the dialog must be the one just opened.
        tapText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), reason);
    }

    @Test
    public void requestsAnExchangeThatIsListedAndShown() throws Exception {
        logIn();
        RequestServiceActivity a = request();
        tap(a, R.id.view_type1);
        reason(a, "质量问题");
        type(a, R.id.etv_number, "1");
        type(a, R.id.etv_desc, "罐子破了");
        tap(a, R.id.tv_confirm);
        // A successful submit finishes the screen and starts ServiceMainActivity, whose intent is
        // checked next.
        until(a::isFinishing);
        assertEquals("提交成功", toast());
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(ServiceMainActivity.class.getName(), next.getComponent().getClassName());

        ServiceMainActivity list = start(ServiceMainActivity.class, next);
        until(() -> "正山小种 礼盒".equals(rowText(list, 0, R.id.tv_good_name)));
        // A fresh request shows the pending-review state in its row.
        assertEquals("待审核", rowText(list, 0, R.id.tv_state_name));
        ((RecyclerView) list.findViewById(R.id.mRecyclerView)).findViewHolderForAdapterPosition(0).itemView.performClick();
        ServiceDetailActivity detail = start(ServiceDetailActivity.class, shadowOf(list).getNextStartedActivity());
        until(() -> "罐子破了".equals(text(detail, R.id.tv_reason_desc)));
        assertEquals("换货", text(detail, R.id.tv_type_name));
        assertEquals("质量问题", text(detail, R.id.tv_reason));
    }

    @Test
    public void checksTheTypeTheFieldsAndTheCount() throws Exception {
        logIn();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RequestServiceActivity.class).putExtra("order_good_id", "5");
        RequestServiceActivity paidOnly = start(RequestServiceActivity.class, intent);
        until(() -> "雨前西湖龙井".equals(text(paidOnly, R.id.tv_good_name)));
        tap(paidOnly, R.id.view_type1);
        assertEquals("该商品不支持换货", toast());

        RequestServiceActivity a = request();
        tap(a, R.id.view_type0);
        // With a type but no reason, the reason is reported first.
        tap(a, R.id.tv_confirm);
        assertEquals("请选择申请原因", toast());
        reason(a, "发错货");
        // Type, reason and description are all set, so the count of 3 is the only value left to
        // reject, and the screen stays open.
        type(a, R.id.etv_number, "3");
        type(a, R.id.etv_desc, "发成了别的茶");
        tap(a, R.id.tv_confirm);
        until(() -> "申请数量有误".equals(toast()));
        assertFalse(a.isFinishing());
    }

    @Test
    public void sendsTheReturnCourierOfAnApprovedRequest() throws Exception {
        logIn();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ServiceDetailActivity.class).putExtra("id", "2");
        ServiceDetailActivity a = start(ServiceDetailActivity.class, intent);
        // Request 2 starts approved and waiting for the goods to come back.
        until(() -> "审核通过，请寄回商品".equals(text(a, R.id.tv_state_name)));
        type(a, R.id.etv_company_name, "顺丰速运");
        type(a, R.id.etv_express_no, "SF123");
        tap(a, R.id.tv_confirm_express_info);
        until(() -> "商品已寄回".equals(text(a, R.id.tv_state_name)));
        assertEquals("SF123", text(a, R.id.tv_express_no));
        String detail = post("/index.php/Api/FranchiseOrder/get_service_detail", "user_id=1&id=2");
        // Passing the response as the message prints it if either the state or express_no check
        // fails.
        assertTrue(detail, detail.contains("\"state\":\"2\"") && detail.contains("\"express_no\":\"SF123\""));
    }

    @Test
    public void theOrderServiceFormAsksForARefund() throws Exception {
        logIn();
        // The extras describe the order line to refund: name, price, count, order 5, the goods id
        // and the attribute id.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OrderServiceActivity.class)
                .putExtra("name", "玻璃公道杯").putExtra("price", "68.00").putExtra("count", "2")
                .putExtra("order_id", "5").putExtra("good_id", "28").putExtra("good_attr_id", "55");
        OrderServiceActivity a = start(OrderServiceActivity.class, intent);
        tap(a, R.id.mConfirmTv);
        assertEquals("请选择退款原因", toast());
        tap(a, R.id.mReasonView);
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // Chooses the second reason, then confirms the dialog, which the confirm check needs.
        dialog.findViewById(R.id.reason2_view).performClick();
        dialog.findViewById(R.id.confirm).performClick();
        tap(a, R.id.mAddImg);
        tap(a, R.id.mAddImg);
        // After two taps on mAddImg the requested count reads 2, the same as the count extra.
        assertEquals("2", text(a, R.id.mRequestCountTv));
        tap(a, R.id.mConfirmTv);
        until(a::isFinishing);
        assertEquals("申请成功", toast());
        String services = post("/index.php/Api/FranchiseOrder/get_service_lists", "user_id=1&type=0");
        // The server's service list for type 0 holds the new request with good_number "2" and the
        // goods name.
        assertTrue(services, services.contains("\"good_number\":\"2\"") && services.contains("玻璃公道杯"));
    }
}
