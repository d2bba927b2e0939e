/*
 * Part of the shop server stand-in (see ShopServer): the user's coupons of three kinds: product coupons (money off
 * over a threshold, or a discount), express coupons (shipping) and cash vouchers (several per order).
 */
package com.pelnodor.franchise.server;

import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class CouponApi {
    private CouponApi() {
    }

    static void register(ShopServer s) {
        s.on("FranchiseGood", "get_coupon_list", r -> r.page(list(r, "product")));
        s.on("FranchiseGood", "get_coupon_express_list", r -> r.page(list(r, "express")));
        s.on("FranchiseGood", "get_cash_list", r -> r.page(list(r, "cash")));
        s.on("user", "get_coupon_number", r -> {
            String uid = Store.str(r.user(), "id");
            Map<String, String> totals = new LinkedHashMap<>();
            totals.put("coupon_total", count(r.store, uid, "product"));
            totals.put("express_total", count(r.store, uid, "express"));
            totals.put("cash_total", count(r.store, uid, "cash"));
            return totals;
        });
    }

    /** "0" usable, "1" used up, "2" expired. */
    static String state(JsonObject c) {
        boolean usedUp = Store.str(c, "kind").equals("cash")
                ? Store.num(c, "use_number") >= Store.num(c, "number") : Store.str(c, "used").equals("1");
        if (usedUp) return "1";
        return Store.str(c, "date_end").compareTo(LocalDate.now().toString()) < 0 ? "2" : "0";
    }

    private static String count(Store store, String uid, String kind) {
        return String.valueOf(store.where("coupons", c -> Store.str(c, "user_id").equals(uid) && Store.str(c, "kind").equals(kind)
                && state(c).equals("0")).size());
    }

    /** The user's coupons of the kind in the state the tab asks for (type 0 usable, 1 used, 2 expired), newest first. */
    private static List<JsonObject> list(Req r, String kind) throws ApiError {
        String uid = Store.str(r.user(), "id");
        String type = r.has("type") ? r.str("type") : "0";
        List<JsonObject> out = new ArrayList<>();
        List<JsonObject> rows = r.store.where("coupons", c -> Store.str(c, "user_id").equals(uid) && Store.str(c, "kind").equals(kind)
                && state(c).equals(type));
        for (int i = rows.size() - 1; i >= 0; i--) out.add(item(rows.get(i)));
        return out;
    }

    /** The usable coupons of the kind whose threshold the goods total reaches. */
    static List<JsonObject> usable(Store store, String uid, String kind, double goods) {
        return store.where("coupons", c -> Store.str(c, "user_id").equals(uid) && Store.str(c, "kind").equals(kind)
                && state(c).equals("0") && goods > 0 && Store.dec(c, "limit") <= goods && Store.str(c, "date_start").compareTo(LocalDate.now().toString()) <= 0);
    }

    /** What a product coupon takes off the goods total: its value in yuan, or (discount model 1) a discount, value 90 = 9折. */
    static double discount(JsonObject c, double goods) {
        double off = Store.str(c, "discount_model").equals("1") ? goods * (1 - Store.dec(c, "value") / 100) : Store.dec(c, "value");
        return OrderApi.round(Math.min(goods, off));
    }

    /** How many of a cash voucher one order may use: one per "quantity" goods (modal 1) or yuan (modal 0), within what is left. */
    static long cashMax(JsonObject c, long count, double goods) {
        double per = Math.max(1, Store.dec(c, "quantity"));
        long byOrder = (long) ((Store.str(c, "modal").equals("0") ? goods : count) / per);
        return Math.max(0, Math.min(byOrder, Store.num(c, "number") - Store.num(c, "use_number")));
    }

    static JsonObject item(JsonObject c) {
        JsonObject o = new JsonObject();
        for (String f : new String[]{"id", "title", "value", "limit", "desc", "date_start", "date_end", "unit", "quantity", "number", "use_number", "modal"}) {
            o.addProperty(f, Store.str(c, f));
        }
        o.addProperty("type", state(c));
        o.addProperty("start_time", Store.str(c, "date_start"));
        o.addProperty("end_time", Store.str(c, "date_end"));
        o.addProperty("discount_model", Store.str(c, "discount_model").isEmpty() ? "0" : Store.str(c, "discount_model"));
        long left = Store.num(c, "number") - Store.num(c, "use_number");
        o.addProperty("max_use_number", String.valueOf(Math.max(0, left)));
        o.addProperty("select_number", "0");
        o.addProperty("best", "0");
        o.addProperty("selected", "0");
        return o;
    }
}
