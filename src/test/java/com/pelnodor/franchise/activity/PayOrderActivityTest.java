package com.pelnodor.franchise.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.pelnodor.franchise.R;
import com.pelnodor.franchise.ShopScreenBase;
import com.pelnodor.franchise.ViewTaps;
import com.pelnodor.franchise.wxapi.WXPayEntryActivity;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Paying an order: WeChat and Alipay can't pay here and the screen says unpaid; a paid WeChat answer. */
public class PayOrderActivityTest extends ShopScreenBase {
    private ActivityController<PayOrderActivity> controller;
    private PayOrderActivity pay;

    /** As the orders list opens it for an unpaid order (order 1, ¥98.00). */
    private void open() throws Exception {
        logIn();
        Intent intent = new Intent(app, PayOrderActivity.class);
        intent.putExtra("order_id", "1");
        controller = Robolectric.buildActivity(PayOrderActivity.class, intent).setup();
        pay = controller.get();
        until(() -> "¥98.00".equals(((TextView) pay.findViewById(R.id.order_amount)).getText().toString()));
    }

    /** The result views are in the list's header, attached once the list is laid out. */
    private boolean shows(int id) {
        View v = pay.findViewById(id);
        return v != null && v.isShown();
    }

    /** The orders the server still lists as to pay (type 1). */
    private String toPay() throws Exception {
        return post("/index.php/Api/FranchiseOrder/order_list", "user_id=1&page=1&limit=10&type=1");
    }

    @Test
    public void weixinAndAlipayLeaveTheOrderUnpaidAndSaySo() throws Exception {
        open();
        pay.findViewById(R.id.pay).performClick();
        until(() -> shows(R.id.pay_fail_view));
        assertTrue(!shows(R.id.pay_success_view));
        pay.findViewById(R.id.fail_repay_view).performClick();
        assertEquals(View.GONE, pay.findViewById(R.id.mPayOverView).getVisibility());

        ViewTaps.tap(ViewTaps.root(pay), "线下支付"); // the third option: the shop's account page
        pay.findViewById(R.id.pay).performClick();
        assertTrue(shadowOf(pay).getNextStartedActivity().getStringExtra("url").endsWith("/account.html?id=1"));

        pay.findViewById(R.id.ali_view).performClick();
        pay.findViewById(R.id.pay).performClick();
        until(() -> shows(R.id.pay_fail_view));
        assertEquals(Activity.RESULT_CANCELED, shadowOf(pay).getResultCode());
        assertTrue(toPay().contains("\"order_sn\":\"2024050011000\""));
    }

    @Test
    public void aPaidWeixinAnswerShowsPaid() throws Exception {
        open();
        controller.pause().stop();
        // WeChat answers through its entry activity (here the test's own call)
        WXPayEntryActivity entry = Robolectric.buildActivity(WXPayEntryActivity.class).setup().get();
        PayResp paid = new PayResp();
        paid.errCode = 0;
        entry.onResp(paid);
        assertTrue(entry.isFinishing());
        controller.restart().resume();
        until(() -> shows(R.id.pay_success_view));
        assertEquals(Activity.RESULT_OK, shadowOf(pay).getResultCode());
        assertTrue(!app.mIsWeixinPaySuccess);
    }
}
