/*
 * Drives the server through post and checks each reply's error_code: 0 where a call succeeds, 1
 * where it is refused, and 2 with a JSON dialog where a checkout asks for more than the stock. The
 * tests cover password login followed by auto_login, registration with a recorded SMS code, and
 * user 1's order from checkout to cancel.
 */
package com.pelnodor.franchise.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;

/** The account and shopping rules of the shop server stand-in: login and token, register by SMS code, order and cancel. */
public class ShopRulesTest extends ServerCalls {
    /**
     * Sent as the password both for the seeded mobile and for new registrations; a login with
     * "0123" instead is refused.
     */
    private static final String MD5_123456 = "e10adc3949ba59abbe56e057f20f883e";

    private static int code(JsonObject r) {
        return r.get("error_code").getAsInt();
    }

    @Test
    public void loginChecksThePasswordAndItsTokenSignsInAgain() throws Exception {
        assertEquals(1, code(post("FranchiseUser/login", "mobile", "13800138000", "password", "0123", "device", "1.0|android:x")));
        JsonObject ok = post("FranchiseUser/login", "mobile", "13800138000", "password", MD5_123456, "device", "1.0|android:x");
        assertEquals(0, code(ok));
        // data.auth_token2 is what auto_login accepts as login_token; the same token with an "x"
        // added is refused.
        String token = ok.getAsJsonObject("data").get("auth_token2").getAsString();

        JsonObject again = post("FranchiseUser/auto_login", "login_token", token, "device", "1.0|android:x");
        assertEquals(0, code(again));
        // getAsString gives "1" for a JSON string or for the number 1, so either form of the id
        // passes.
        assertEquals("1", again.getAsJsonObject("data").get("id").getAsString());
        assertEquals(1, code(post("FranchiseUser/auto_login", "login_token", token + "x", "device", "1.0|android:x")));
    }

    @Test
    public void registerNeedsTheCodeSentToTheMobile() throws Exception {
        String mobile = "13911112222";
        // Refused because no code has been sent to this mobile yet.
        assertEquals(1, code(post("User/register", "mobile", mobile, "password", MD5_123456, "code", "123456")));
        assertEquals(0, code(post("User/send_sms_code", "mobile", mobile, "type", "0")));
        // The code is read straight from the server object rather than from any reply.
        String sent = server.smsCode(mobile);
        assertNotNull(sent);

        assertEquals(0, code(post("User/register", "mobile", mobile, "password", MD5_123456, "code", sent)));
        assertEquals(0, code(post("FranchiseUser/login", "mobile", mobile, "password", MD5_123456, "device", "x")));
        assertEquals(1, code(post("User/send_sms_code", "mobile", mobile, "type", "0")));
    }

    @Test
    public void anOrderTakesItsCartLinesAndCancellingItReturnsTheCoupon() throws Exception {
        // Two entries, each of three comma-separated numbers ended by "|". Ordering them shrinks
        // the cart by two lines, and the stock check below echoes the third number as buy_number.
        String lines = "1,1,2|17,34,1|";
        int cartBefore = post("FranchiseGood/cart_list", "user_id", "1").getAsJsonArray("data").size();
        // Passing -1 for coupon_id, express_coupon_id and cash gives a reply listing the usable
        // coupons and the user's address for the order.
        JsonObject check = post("franchise_good/good_balance_20220104", "user_id", "1", "good_ids", lines,
                "coupon_id", "-1", "express_coupon_id", "-1", "cash", "-1").getAsJsonObject("data");
        String coupon = null;
        // Keeps the id of the last coupon whose best is "1"; if none is marked it stays null, and
        // post then throws when encoding it.
        for (JsonElement c : check.getAsJsonArray("coupon_lists")) {
            if (c.getAsJsonObject().get("best").getAsString().equals("1")) coupon = c.getAsJsonObject().get("id").getAsString();
        }
        String address = check.getAsJsonObject("user_address").get("id").getAsString();
        int coupons = post("user/get_coupon_number", "uid", "1").getAsJsonObject("data").get("coupon_total").getAsInt();

        JsonObject made = post("FranchiseGood/create_order", "user_id", "1", "good_ids", lines, "address_id", address, "", address,
                "coupon_id", coupon, "insurance", "0");
        assertEquals(0, code(made));
        String orderId = made.getAsJsonObject("data").get("id").getAsString();
        // Creating the order takes its two lines out of the cart and uses up one coupon.
        assertEquals(cartBefore - 2, post("FranchiseGood/cart_list", "user_id", "1").getAsJsonArray("data").size());
        assertEquals(coupons - 1, post("user/get_coupon_number", "uid", "1").getAsJsonObject("data").get("coupon_total").getAsInt());

        // Asking Alipay for the payment string leaves the order unpaid.
        assertEquals(0, code(post("FranchiseGood/alipay_payment", "user_id", "1", "order_id", orderId)));
        // Payment was only requested, so order_status stays "0" and pay_fee matches the checkout's
        // final_total_amount within 0.001.
        JsonObject detail = post("franchise_order/order_detail_new", "user_id", "1", "order_id", orderId).getAsJsonObject("data");
        assertEquals("0", detail.get("order_status").getAsString());
        assertEquals(check.get("final_total_amount").getAsDouble(), detail.get("pay_fee").getAsDouble(), 0.001);

        // Type 1 cancels the order: the status then reads "4", the coupon count is back to its
        // start, and a second cancel is refused with 1.
        assertEquals(0, code(post("FranchiseOrder/upd_order_status", "user_id", "1", "order_id", orderId, "type", "1")));
        assertEquals("4", post("franchise_order/order_detail_new", "user_id", "1", "order_id", orderId)
                .getAsJsonObject("data").get("order_status").getAsString());
        assertEquals(coupons, post("user/get_coupon_number", "uid", "1").getAsJsonObject("data").get("coupon_total").getAsInt());
        assertEquals(1, code(post("FranchiseOrder/upd_order_status", "user_id", "1", "order_id", orderId, "type", "1")));
    }

    @Test
    public void aCheckoutOverTheStockIsBlockedWithTheGoodShown() throws Exception {
        JsonObject r = post("franchise_good/good_balance_20220104", "user_id", "1", "good_ids", "1,1,999|",
                "coupon_id", "-1", "express_coupon_id", "-1", "cash", "-1");
        assertEquals(2, code(r));
        // error_message holds JSON text, which is parsed a second time to read the good's name and
        // the buy_number asked for.
        JsonObject dialog = new Gson().fromJson(r.get("error_message").getAsString(), JsonObject.class);
        assertFalse(dialog.get("name").getAsString().isEmpty());
        assertEquals("999", dialog.get("buy_number").getAsString());
    }
}
