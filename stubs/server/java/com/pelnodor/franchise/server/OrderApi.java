/*
 * Part of the shop server stand-in (see ShopServer): checkout, orders and their status, invoices, and the payment
 * requests. Alipay and WeChat can't be reached from here: their endpoints hand out the strings the SDKs take, and the
 * order stays unpaid. Order status: 0 unpaid, 1 paid, 2 shipped, 3 received, 4 cancelled.
 */
package com.pelnodor.franchise.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class OrderApi {
    private static final String[] STATUS_NAMES = {"待付款", "待发货", "待收货", "已完成", "已取消"};

    private OrderApi() {
    }

    static void register(ShopServer s) {
        s.on("franchise_good", "good_balance_20220104", r -> checkout(r, false).view);
        s.on("FranchiseGood", "create_order", OrderApi::create);
        s.on("FranchiseOrder", "order_list", r -> {
            // The tabs: 0 all, 1 unpaid, 2 to ship, 3 to receive, 4 completed (received).
            String type = r.str("type");
            String status = type.equals("1") ? "0" : type.equals("2") ? "1" : type.equals("3") ? "2" : type.equals("4") ? "3" : null;
            List<JsonObject> out = new ArrayList<>();
            for (JsonObject o : orders(r.store, Store.str(r.user(), "id"), status)) out.add(listItem(r.store, o));
            return r.page(out);
        });
        s.on("franchise_order", "order_detail_new", r -> detail(r, mine(r, r.str("order_id"))));
        s.on("FranchiseOrder", "upd_order_status", OrderApi::changeStatus);
        s.on("franchise_order", "get_insurance_info", r -> {
            JsonObject c = r.store.byId("config", "insurance").deepCopy();
            c.remove("id");
            return c;
        });
        s.on("franchise_order", "get_invoice_info", r -> {
            JsonObject order = mine(r, r.str("id"));
            if (Store.str(order, "invoice_type").isEmpty()) throw new ApiError(1, "该订单未开具发票");
            JsonObject inv = new JsonObject();
            inv.addProperty("status_name", Store.str(order, "invoice_status").equals("1") ? "已开票" : "待开票");
            inv.addProperty("create_time", Store.str(order, "invoice_time"));
            inv.addProperty("type", Store.str(order, "invoice_type"));
            // As the checkout labels it: type 1 is an electronic invoice (its file is the image), else a paper one.
            inv.addProperty("type_name", Store.str(order, "invoice_type").equals("1") ? "电子发票" : "普通发票");
            inv.addProperty("image", Store.str(order, "invoice_image"));
            inv.addProperty("content", Store.str(order, "invoice_content"));
            inv.addProperty("name", Store.str(order, "invoice_name"));
            inv.addProperty("title", Store.str(order, "invoice_title"));
            inv.addProperty("no", Store.str(order, "invoice_no_tax"));
            JsonObject ord = new JsonObject();
            ord.addProperty("status_name", statusName(order));
            ord.addProperty("order_sn", Store.str(order, "order_sn"));
            JsonObject data = new JsonObject();
            data.add("invoice", inv);
            data.add("order", ord);
            return data;
        });
        s.on("FranchiseGood", "get_order_amount", r -> {
            JsonObject user = r.user();
            JsonObject order = unpaid(r);
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("user_money", Store.str(user, FinanceApi.BALANCE));
            data.put("pay_fee", Store.str(order, "pay_fee"));
            data.put("is_pass", Store.str(user, "pay_password").equals("1") ? 1 : 0);
            return data;
        });
        // The payment services can't be reached: the strings are what their SDKs take; nothing here pays the order.
        s.on("FranchiseGood", "alipay_payment", r -> {
            JsonObject order = unpaid(r);
            // Unlike a real Alipay app-payment order string, which carries a filled app_id and a
            // sign, sign_type, timestamp and version, this one has an empty app_id and no
            // signature, so the Alipay SDK cannot complete a payment from it.
            return "app_id=&method=alipay.trade.app.pay&charset=utf-8&biz_content={\"out_trade_no\":\""
                    + Store.str(order, "order_sn") + "\",\"total_amount\":\"" + Store.str(order, "pay_fee")
                    + "\",\"subject\":\"订单" + Store.str(order, "order_sn") + "\"}";
        });
        // WeChat Pay's app payment takes a signed set of fields (appid, partnerid, prepayid,
        // package, noncestr, timestamp, sign) from a prepay order; this stub returns one made-up
        // string instead, with no prepay order behind it.
        s.on("FranchiseGood", "weixin_payment_new", r -> "wx" + System.currentTimeMillis() + Store.str(unpaid(r), "order_sn"));
        s.on("franchise_user", "recharge_info", r -> {
            r.user();
            JsonArray lines = new JsonArray();
            for (String line : Store.str(r.store.byId("config", "recharge"), "remark").split("\\|")) lines.add(line);
            JsonObject data = new JsonObject();
            data.add("remark", lines);
            return data;
        });
        s.on("franchise_order", "integral_recharge", r -> {
            JsonObject user = r.user();
            double amount;
            try {
                amount = Double.parseDouble(r.str("amount").trim());
            } catch (NumberFormatException e) {
                throw new ApiError(1, "请输入充值金额");
            }
            if (!(amount > 0)) throw new ApiError(1, "请输入充值金额");
            JsonObject row = new JsonObject();
            row.addProperty("user_id", Store.str(user, "id"));
            row.addProperty("amount", String.format("%.2f", amount));
            row.addProperty("pay_id", r.str("pay_id"));
            row.addProperty("status", "0");
            row.addProperty("create_time", UserApi.now());
            String sn = "R" + System.currentTimeMillis() + Store.str(user, "id");
            row.addProperty("sn", sn);
            r.store.insert("recharges", row);
            // Pay id 2 gets the same unsigned Alipay-shaped string, and any other value a
            // wx-prefixed serial. No payment service confirms either one, so the recharge row
            // stays at status 0 here.
            return r.str("pay_id").equals("2")
                    ? "app_id=&method=alipay.trade.app.pay&charset=utf-8&biz_content={\"out_trade_no\":\"" + sn
                    + "\",\"total_amount\":\"" + String.format("%.2f", amount) + "\",\"subject\":\"积分充值\"}"
                    : "wx" + sn;
        });
    }

    /** The user's orders, newest first, of one status (null: all). */
    static List<JsonObject> orders(Store store, String userId, String status) {
        List<JsonObject> list = store.where("orders", o -> Store.str(o, "user_id").equals(userId)
                && (status == null || Store.str(o, "status").equals(status)));
        list.sort(Comparator.comparing((JsonObject o) -> Store.str(o, "add_time")).reversed());
        return list;
    }

    static List<JsonObject> lines(Store store, JsonObject order) {
        return store.where("order_lines", l -> Store.str(l, "order_id").equals(Store.str(order, "id")));
    }

    /** The calling user's order of that id; error_code 1 when there is none. */
    static JsonObject mine(Req r, String orderId) throws ApiError {
        JsonObject user = r.user();
        JsonObject order = r.store.byId("orders", orderId);
        if (order == null || !Store.str(order, "user_id").equals(Store.str(user, "id"))) throw new ApiError(1, "订单不存在");
        return order;
    }

    private static JsonObject unpaid(Req r) throws ApiError {
        JsonObject order = mine(r, r.str("order_id"));
        if (!Store.str(order, "status").equals("0")) throw new ApiError(1, "订单不是待付款状态");
        return order;
    }

    static String statusName(JsonObject order) {
        return STATUS_NAMES[(int) Math.min(4, Store.num(order, "status"))];
    }

    /** An order line as OrderItem.GoodItem. */
    static JsonObject lineItem(JsonObject l) {
        JsonObject g = new JsonObject();
        g.addProperty("good_id", Store.str(l, "good_id"));
        g.addProperty("good_attr_id", Store.str(l, "sku_id"));
        g.addProperty("cover", Store.str(l, "cover"));
        g.addProperty("name", Store.str(l, "name"));
        g.addProperty("spec", Store.str(l, "spec"));
        g.addProperty("good_attr_name", Store.str(l, "spec"));
        g.addProperty("sale_price", Store.str(l, "price"));
        g.addProperty("good_number", Store.str(l, "qty"));
        return g;
    }

    private static JsonObject listItem(Store store, JsonObject o) {
        JsonObject item = new JsonObject();
        for (String f : new String[]{"id", "type", "order_sn", "evaluation_state", "pay_fee", "goods_amount"}) item.addProperty(f, Store.str(o, f));
        item.addProperty("order_status", Store.str(o, "status"));
        int number = 0, integral = 0;
        JsonArray goods = new JsonArray();
        for (JsonObject l : lines(store, o)) {
            number += Store.num(l, "qty");
            integral += Store.num(l, "integral");
            JsonObject g = lineItem(l);
            g.addProperty("state", Store.str(l, "commented").equals("1") ? "1" : "0");
            g.addProperty("is_service", store.where("services", v -> Store.str(v, "line_id").equals(Store.str(l, "id"))).isEmpty() ? "0" : "1");
            goods.add(g);
        }
        item.addProperty("integral", integral);
        item.addProperty("total_number", number);
        item.add("item", goods);
        return item;
    }

    private static Object detail(Req r, JsonObject o) {
        JsonObject d = new JsonObject();
        for (String f : new String[]{"order_sn", "goods_amount", "shipping_fee", "insurance_fee", "pay_fee", "integral", "coupon_money",
                "cash_money", "invoice_no", "add_time", "consignee", "province", "city", "district", "address", "tel", "evaluation_state"}) {
            d.addProperty(f, Store.str(o, f));
        }
        String status = Store.str(o, "status");
        d.addProperty("order_status", status);
        d.addProperty("order_status_name", statusName(o));
        d.addProperty("order_status_image", r.server.base() + "/source/order_status" + status + ".png");
        d.addProperty("area", Store.str(o, "province") + Store.str(o, "city") + Store.str(o, "district") + Store.str(o, "street"));
        d.addProperty("street", Store.str(o, "street"));
        d.addProperty("order_amount_before", String.format("%.2f", Store.dec(o, "goods_amount") + Store.dec(o, "shipping_fee") + Store.dec(o, "insurance_fee")));
        // Points the order earns once paid: one point per yuan paid.
        d.addProperty("consumption_integral", String.valueOf((long) Store.dec(o, "pay_fee")));
        for (String f : new String[]{"confirm_time", "shipping_time", "pay_time", "pay_name"}) {
            if (Store.str(o, f).isEmpty()) d.add(f, null);
            else d.addProperty(f, Store.str(o, f));
        }
        d.addProperty("shipping_remark", Store.str(o, "shipping_name").isEmpty() ? "" : Store.str(o, "shipping_name") + " 已发货");
        d.addProperty("invoice_info", !Store.str(o, "invoice_type").isEmpty());
        // Unpaid orders are held for 24 hours from their creation.
        long left = 0;
        if (status.equals("0")) {
            try {
                java.time.LocalDateTime made = java.time.LocalDateTime.parse(Store.str(o, "add_time").replace(' ', 'T'));
                left = java.time.Duration.between(java.time.LocalDateTime.now(), made.plusHours(24)).getSeconds();
            } catch (java.time.format.DateTimeParseException e) {
                left = 0;
            }
        }
        d.addProperty("count_down_flag", left > 0 ? 1 : 0);
        d.addProperty("count_down_time", Math.max(0, left));
        JsonArray items = new JsonArray();
        JsonArray gives = new JsonArray();
        for (JsonObject l : lines(r.store, o)) {
            JsonObject g = new JsonObject();
            for (String f : new String[]{"id", "name", "cover", "is_integral", "integral"}) g.addProperty(f, Store.str(l, f));
            g.addProperty("good_attr_id", Store.str(l, "sku_id"));
            g.addProperty("sale_price", Store.str(l, "price"));
            g.addProperty("good_spec_name", Store.str(l, "spec"));
            g.addProperty("good_number", Store.str(l, "qty"));
            g.addProperty("state", Store.str(l, "commented").equals("1") ? "1" : "0");
            JsonObject service = ServiceApi.serviceState(r.store, o, l);
            g.addProperty("can_refund", Store.str(service, "refund_state"));
            g.addProperty("can_change", Store.str(service, "change_state"));
            items.add(g);
            JsonObject good = r.store.byId("goods", Store.str(l, "good_id"));
            if (good != null && !Store.str(good, "give_title").isEmpty()) {
                JsonObject give = new JsonObject();
                give.addProperty("good_name", Store.str(good, "give_name"));
                give.addProperty("good_spec_name", Store.str(good, "give_spec"));
                give.addProperty("good_number", Store.str(l, "qty"));
                give.addProperty("cover", Store.str(good, "give_cover"));
                give.addProperty("remark", Store.str(good, "give_title"));
                gives.add(give);
            }
        }
        d.add("item", items);
        d.add("give", gives);
        return d;
    }

    /** type 1 cancels an unpaid order (its stock, coupons and points come back); type 0 confirms receipt of a shipped one. */
    private static Object changeStatus(Req r) throws ApiError {
        JsonObject user = r.user();
        JsonObject order = mine(r, r.str("order_id"));
        String status = Store.str(order, "status");
        if (r.str("type").equals("1")) {
            if (!status.equals("0")) throw new ApiError(1, "只有待付款的订单可以取消");
            order.addProperty("status", "4");
            long points = 0;
            for (JsonObject l : lines(r.store, order)) {
                JsonObject sku = r.store.byId("skus", Store.str(l, "sku_id"));
                if (sku != null) sku.addProperty("stock", String.valueOf(Store.num(sku, "stock") + Store.num(l, "qty")));
                points += Store.num(l, "integral");
            }
            for (JsonObject c : r.store.where("coupons", c -> Store.str(c, "order_id").equals(Store.str(order, "id")))) {
                c.addProperty("used", "0");
                c.remove("order_id");
            }
            for (String use : Store.str(order, "cash_used").split("\\|")) {
                String[] p = use.split(",");
                JsonObject c = p.length == 2 ? r.store.byId("coupons", p[0]) : null;
                if (c != null) c.addProperty("use_number", String.valueOf(Store.num(c, "use_number") - Long.parseLong(p[1])));
            }
            if (points > 0) FinanceApi.addPoints(r, user, points, "取消订单退还积分");
        } else {
            if (!status.equals("2")) throw new ApiError(1, "只有待收货的订单可以确认收货");
            order.addProperty("status", "3");
            order.addProperty("confirm_time", UserApi.now());
        }
        return new JsonArray();
    }

    // ---- checkout

    /** One line of a checkout. */
    static final class Line {
        final JsonObject good, sku;
        final long qty;

        Line(JsonObject good, JsonObject sku, long qty) {
            this.good = good;
            this.sku = sku;
            this.qty = qty;
        }
    }

    /** A checkout worked out: the CheckOrder view and what create_order keeps. */
    static final class Checkout {
        JsonObject view;
        List<Line> lines = new ArrayList<>();
        JsonObject coupon, expressCoupon, address;
        Map<JsonObject, Long> cash = new LinkedHashMap<>();
        double goods, couponMoney, cashMoney, shipping, insurance, total;
        long integral;
    }

    /** The checkout of good_ids ("good,sku,qty|..."); at create the unset choices mean none, at preview -1 lets the server pick. */
    static Checkout checkout(Req r, boolean create) throws ApiError {
        JsonObject user = r.user();
        String uid = Store.str(user, "id");
        Checkout c = new Checkout();
        JsonArray goodsList = new JsonArray();
        JsonArray gives = new JsonArray();
        long count = 0;
        for (String part : r.str("good_ids").split("\\|")) {
            String[] p = part.split(",");
            if (p.length < 3) continue;
            JsonObject good = r.store.byId("goods", p[0]);
            JsonObject sku = r.store.byId("skus", p[1]);
            long qty;
            try {
                qty = Long.parseLong(p[2].trim());
            } catch (NumberFormatException e) {
                qty = 0;
            }
            if (good == null || sku == null || !Store.str(sku, "good_id").equals(p[0]) || qty <= 0) throw new ApiError(1, "商品不存在或已下架");
            JsonObject limit = GoodsApi.limit(r.store, uid, good);
            String blocked = Store.num(sku, "stock") < qty ? "库存不足"
                    : qty < Store.num(limit, "min_number") ? "该商品" + Store.num(limit, "min_number") + "件起售"
                    : Store.num(limit, "max_number") > 0 && qty + Store.num(limit, "buy_count") > Store.num(limit, "max_number") ? "超出限购数量" : null;
            if (blocked != null) {
                JsonObject e = new JsonObject();
                e.addProperty("error_msg", blocked);
                e.addProperty("error_content", "库存" + Store.str(sku, "stock") + "件，" + Store.str(limit, "content"));
                e.addProperty("name", Store.str(good, "name"));
                e.addProperty("buy_number", String.valueOf(qty));
                e.addProperty("cover", Store.str(good, "cover"));
                throw new ApiError(2, e.toString());
            }
            c.lines.add(new Line(good, sku, qty));
            JsonObject item = CartApi.cartItem(r.store, user, good, sku, qty);
            item.addProperty("sale_price", GoodsApi.unitPrice(user, sku));
            goodsList.add(item);
            count += qty;
            if (Store.str(good, "is_integral").equals("1")) c.integral += Store.num(good, "integral") * qty;
            else c.goods += GoodsApi.unitPrice(user, sku) * qty;
            if (!Store.str(good, "give_title").isEmpty()) {
                JsonObject give = new JsonObject(), product = new JsonObject();
                give.addProperty("title", Store.str(good, "give_title"));
                give.addProperty("number", String.valueOf(qty));
                product.addProperty("spec", Store.str(good, "give_spec"));
                product.addProperty("cover", Store.str(good, "give_cover"));
                give.add("product", product);
                gives.add(give);
            }
        }
        if (c.lines.isEmpty()) throw new ApiError(1, "请选择商品");
        c.goods = round(c.goods);

        // Product coupons: the usable ones; -1 picks the one taking off the most.
        List<JsonObject> usable = CouponApi.usable(r.store, uid, "product", c.goods);
        String couponId = r.has("coupon_id") ? r.str("coupon_id") : create ? "0" : "-1";
        JsonObject best = null;
        for (JsonObject k : usable) if (best == null || CouponApi.discount(k, c.goods) > CouponApi.discount(best, c.goods)) best = k;
        c.coupon = couponId.equals("-1") ? best : pick(usable, couponId, "优惠券不可用");
        c.couponMoney = c.coupon == null ? 0 : CouponApi.discount(c.coupon, c.goods);

        // Cash vouchers: "id,count|..." within each one's max for this order.
        JsonArray cashList = new JsonArray();
        Map<String, Long> asked = new LinkedHashMap<>();
        for (String part : r.str("cash").split("\\|")) {
            String[] p = part.split(",");
            if (p.length == 2) asked.put(p[0], Math.max(0, parse(p[1])));
        }
        for (JsonObject k : CouponApi.usable(r.store, uid, "cash", c.goods)) {
            long max = CouponApi.cashMax(k, count, c.goods);
            long n = asked.getOrDefault(Store.str(k, "id"), 0L);
            if (n > max) throw new ApiError(1, Store.str(k, "title") + "最多可使用" + max + "张");
            if (n > 0) c.cash.put(k, n);
            c.cashMoney += n * Store.dec(k, "value");
            JsonObject item = CouponApi.item(k);
            item.addProperty("max_use_number", String.valueOf(max));
            item.addProperty("select_number", String.valueOf(n));
            cashList.add(item);
        }
        double afterCoupons = Math.max(0, c.goods - c.couponMoney - c.cashMoney);

        // Shipping: free over the line; else an express coupon takes off up to its value, or quick shipping costs more.
        JsonObject ship = r.store.byId("config", "shipping");
        boolean free = c.goods >= Store.dec(ship, "free_line") || c.goods == 0;
        List<JsonObject> expressUsable = CouponApi.usable(r.store, uid, "express", c.goods);
        String expressId = r.has("express_coupon_id") ? r.str("express_coupon_id") : create ? "0" : "-1";
        c.expressCoupon = free ? null : expressId.equals("-1") ? (expressUsable.isEmpty() ? null : expressUsable.get(0))
                : pick(expressUsable, expressId, "运费券不可用");
        boolean quick = r.str(create ? "ship_quick" : "express_quickly").equals("1");
        if (free) c.shipping = 0;
        else if (c.expressCoupon != null) c.shipping = Math.max(0, Store.dec(ship, "fee") - Store.dec(c.expressCoupon, "value"));
        else c.shipping = Store.dec(ship, quick ? "quick_fee" : "fee");

        JsonObject ins = r.store.byId("config", "insurance");
        c.insurance = r.str("insurance").equals("1") ? round(Math.max(1, c.goods * Store.dec(ins, "insurance_rate"))) : 0;
        c.total = round(afterCoupons + c.shipping + c.insurance);

        c.address = null;
        List<JsonObject> addresses = AddressApi.of(r.store, uid);
        for (JsonObject a : addresses) {
            if (r.has("address_id") ? Store.str(a, "id").equals(r.str("address_id")) : Store.str(a, "state").equals("1")) c.address = a;
        }
        if (c.address == null && !r.has("address_id") && !addresses.isEmpty()) c.address = addresses.get(0);

        JsonObject v = new JsonObject();
        v.add("goods_list", goodsList);
        v.addProperty("total_amount", c.goods);
        JsonArray coupons = new JsonArray();
        for (JsonObject k : usable) {
            JsonObject item = CouponApi.item(k);
            item.addProperty("best", k == best ? "1" : "0");
            coupons.add(item);
        }
        v.add("coupon_lists", coupons);
        v.add("cash_list", cashList);
        v.addProperty("cash_money", money(c.cashMoney));
        v.addProperty("coupon_discount", money(c.couponMoney));
        v.addProperty("gift_integral", String.valueOf((long) c.total));
        v.add("user_address", c.address == null ? null : AddressApi.item(r.store, c.address));
        v.addProperty("free_express", free);
        v.addProperty("shipping_fee", Store.dec(ship, "fee"));
        v.addProperty("shipping_fee_quick", Store.dec(ship, "quick_fee"));
        // The app shows this as an amount: the line from which shipping is free.
        v.addProperty("shipping_fee_remark", Store.str(ship, "free_line"));
        JsonArray express = new JsonArray();
        for (JsonObject k : free ? new ArrayList<JsonObject>() : expressUsable) {
            JsonObject item = CouponApi.item(k);
            item.addProperty("selected", k == c.expressCoupon ? "1" : "0");
            express.add(item);
        }
        v.add("express_coupon", express);
        v.addProperty("insurance_fee", money(c.insurance));
        JsonObject info = new JsonObject();
        info.addProperty("id", uid);
        info.addProperty("points", Store.str(user, "points"));
        v.add("user_info", info);
        v.addProperty("final_total_amount", c.total);
        v.addProperty("total_integral", c.integral);
        v.add("give", gives);
        c.view = v;
        return c;
    }

    private static long parse(String s) {
        try {
            return Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static JsonObject pick(List<JsonObject> usable, String id, String message) throws ApiError {
        if (id.isEmpty() || id.equals("0")) return null;
        for (JsonObject k : usable) if (Store.str(k, "id").equals(id)) return k;
        throw new ApiError(1, message);
    }

    static double round(double v) {
        return Math.round(v * 100) / 100.0;
    }

    static String money(double v) {
        return String.format("%.2f", v);
    }

    /** Makes the order from the checkout: the lines, coupons and points are taken, stock reserved, the cart lines removed. */
    private static Object create(Req r) throws ApiError {
        JsonObject user = r.user();
        String uid = Store.str(user, "id");
        Checkout c = checkout(r, true);
        if (c.address == null) throw new ApiError(1, "请选择收货地址");
        if (c.integral > Store.num(user, "points")) throw new ApiError(1, "积分不足");
        String now = UserApi.now();
        JsonObject o = new JsonObject();
        o.addProperty("order_sn", now.replaceAll("[^0-9]", "") + String.format("%04d", r.store.rows("orders").size() + 1));
        o.addProperty("user_id", uid);
        o.addProperty("status", "0");
        o.addProperty("type", r.str("is_integral_good").equals("1") ? "1" : "0");
        o.addProperty("evaluation_state", "0");
        JsonObject a = AddressApi.item(r.store, c.address);
        for (String f : new String[]{"consignee", "tel", "address"}) o.addProperty(f, Store.str(a, f));
        for (String f : new String[]{"province", "city", "district", "street"}) o.addProperty(f, AddressApi.name(r.store, Store.str(c.address, f)));
        o.addProperty("goods_amount", money(c.goods));
        o.addProperty("shipping_fee", money(c.shipping));
        o.addProperty("insurance_fee", money(c.insurance));
        o.addProperty("coupon_money", money(c.couponMoney));
        o.addProperty("cash_money", money(c.cashMoney));
        o.addProperty("integral", String.valueOf(c.integral));
        o.addProperty("pay_fee", money(c.total));
        o.addProperty("remark", r.str("remark"));
        o.addProperty("add_time", now);
        if (r.str("invoice_sure").equals("1")) {
            o.addProperty("invoice_type", r.str("invoice_type"));
            o.addProperty("invoice_title", r.str("invoice_title"));
            o.addProperty("invoice_name", r.str("invoice_name"));
            o.addProperty("invoice_no_tax", r.str("invoice_no"));
            o.addProperty("invoice_status", "0");
            o.addProperty("invoice_content", "商品明细");
            o.addProperty("invoice_time", now);
        }
        StringBuilder cashUsed = new StringBuilder();
        for (Map.Entry<JsonObject, Long> e : c.cash.entrySet()) {
            JsonObject k = e.getKey();
            k.addProperty("use_number", String.valueOf(Store.num(k, "use_number") + e.getValue()));
            cashUsed.append(cashUsed.length() == 0 ? "" : "|").append(Store.str(k, "id")).append(',').append(e.getValue());
        }
        o.addProperty("cash_used", cashUsed.toString());
        // Nothing left to pay (points goods, shipping free): the order is paid as it is made.
        if (c.total == 0) {
            o.addProperty("status", "1");
            o.addProperty("pay_time", now);
            o.addProperty("pay_name", "积分支付");
        }
        String orderId = r.store.insert("orders", o);
        for (JsonObject k : new JsonObject[]{c.coupon, c.expressCoupon}) {
            if (k == null) continue;
            k.addProperty("used", "1");
            k.addProperty("order_id", orderId);
        }
        for (Line line : c.lines) {
            JsonObject good = line.good, sku = line.sku;
            long qty = line.qty;
            boolean points = Store.str(good, "is_integral").equals("1");
            JsonObject l = new JsonObject();
            l.addProperty("order_id", orderId);
            l.addProperty("good_id", Store.str(good, "id"));
            l.addProperty("sku_id", Store.str(sku, "id"));
            l.addProperty("name", Store.str(good, "name"));
            l.addProperty("spec", Store.str(sku, "spec"));
            l.addProperty("cover", Store.str(good, "cover"));
            l.addProperty("price", money(GoodsApi.unitPrice(user, sku)));
            l.addProperty("qty", qty);
            l.addProperty("is_integral", points ? "1" : "0");
            l.addProperty("integral", points ? Store.num(good, "integral") * qty : 0);
            l.addProperty("commented", "0");
            r.store.insert("order_lines", l);
            sku.addProperty("stock", String.valueOf(Store.num(sku, "stock") - qty));
            for (JsonObject cart : r.store.where("cart", x -> Store.str(x, "user_id").equals(uid)
                    && Store.str(x, "good_id").equals(Store.str(good, "id")) && Store.str(x, "sku_id").equals(Store.str(sku, "id")))) {
                r.store.delete("cart", cart);
            }
        }
        if (c.integral > 0) FinanceApi.addPoints(r, user, -c.integral, "积分兑换商品");
        return listItem(r.store, o);
    }
}
