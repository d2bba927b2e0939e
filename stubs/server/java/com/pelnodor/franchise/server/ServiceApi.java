/*
 * Part of the shop server stand-in (see ShopServer): after-sales requests on order lines, type 0 refund or 1 exchange.
 * State: 0 submitted, 1 approved (the buyer sends the goods back), 2 sent back, 3 processing, 4 done, 5 closed. The
 * shop's staff move 0 to 1 and 2 to 4, outside the app; the app sends the return courier and may cancel before 3.
 */
package com.pelnodor.franchise.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

final class ServiceApi {
    private static final String[] STATE_NAMES = {"待审核", "审核通过，请寄回商品", "商品已寄回", "处理中", "已完成", "已关闭"};

    private ServiceApi() {
    }

    static void register(ShopServer s) {
        s.on("FranchiseOrder", "get_good_service_info", r -> {
            JsonObject line = myLine(r, r.str("order_good_id"));
            JsonObject order = r.store.byId("orders", Store.str(line, "order_id"));
            JsonObject good = new JsonObject();
            good.addProperty("good_name", Store.str(line, "name"));
            good.addProperty("cover", Store.str(line, "cover"));
            good.addProperty("good_spec_name", Store.str(line, "spec"));
            good.addProperty("good_number", Store.str(line, "qty"));
            JsonObject info = new JsonObject();
            info.add("goods", good);
            info.add("service_state", serviceState(r.store, order, line));
            info.addProperty("history", !open(r.store, line).isEmpty());
            return info;
        });
        s.on("FranchiseOrder", "set_service_apply", r -> {
            JsonObject line = myLine(r, r.str("order_good_id"));
            String images = r.str("images");
            apply(r, line, r.str("type").equals("1") ? "1" : "0", r.str("reason"), r.str("introduce"), r.str("number"), images);
            return null;
        });
        s.on("FranchiseOrder", "apply_order_service", r -> {
            JsonObject order = OrderApi.mine(r, r.str("order_id"));
            for (JsonObject l : OrderApi.lines(r.store, order)) {
                if (Store.str(l, "good_id").equals(r.str("good_id")) && Store.str(l, "sku_id").equals(r.str("good_attr_id"))) {
                    apply(r, l, "0", r.str("cause"), r.str("desc"), r.str("good_number"), "");
                    return "申请已提交";
                }
            }
            throw new ApiError(1, "订单中没有该商品");
        });
        s.on("FranchiseOrder", "get_service_lists", r -> {
            String uid = Store.str(r.user(), "id");
            String type = r.str("type");
            List<JsonObject> out = new ArrayList<>();
            List<JsonObject> rows = r.store.where("services", v -> Store.str(v, "user_id").equals(uid)
                    && (type.equals("1") ? Store.num(v, "state") < 4 : !type.equals("2") || Store.num(v, "state") >= 4));
            for (int i = rows.size() - 1; i >= 0; i--) out.add(item(r.store, rows.get(i)));
            return r.page(out);
        });
        s.on("FranchiseOrder", "get_service_detail", r -> {
            JsonObject v = mine(r);
            JsonObject line = r.store.byId("order_lines", Store.str(v, "line_id"));
            JsonObject order = r.store.byId("orders", Store.str(v, "order_id"));
            JsonObject good = new JsonObject();
            good.addProperty("good_name", Store.str(line, "name"));
            good.addProperty("cover", Store.str(line, "cover"));
            good.addProperty("good_spec_name", Store.str(line, "spec"));
            good.addProperty("sale_price", Store.str(line, "price"));
            good.addProperty("final_price", Store.str(line, "price"));
            good.addProperty("is_integral", Store.str(line, "is_integral"));
            JsonObject action = new JsonObject();
            action.addProperty("order_sn", Store.str(v, "type").equals("1") ? Store.str(v, "exchange_sn") : Store.str(order, "order_sn"));
            action.addProperty("pay_name", Store.str(v, "pay_name"));
            action.addProperty("amount", Store.str(v, "amount"));
            action.addProperty("create_time", Store.str(v, "finish_time"));
            action.addProperty("shipping_time", Store.str(v, "shipping_time"));
            action.addProperty("integral", String.valueOf(Store.num(line, "integral") * Store.num(v, "qty") / Math.max(1, Store.num(line, "qty"))));
            action.addProperty("refund_sn", Store.str(v, "refund_sn"));
            JsonObject d = new JsonObject();
            d.add("data", item(r.store, v));
            d.add("good", good);
            d.add("action", action);
            return d;
        });
        s.on("FranchiseOrder", "cancel_service", r -> {
            JsonObject v = mine(r);
            if (Store.num(v, "state") >= 3) throw new ApiError(1, "售后处理中，无法取消");
            v.addProperty("state", "5");
            return null;
        });
        s.on("FranchiseOrder", "set_service_express", r -> {
            JsonObject v = mine(r);
            long state = Store.num(v, "state");
            if (state != 1 && state != 2) throw new ApiError(1, "当前状态无法填写物流信息");
            if (r.has("name")) v.addProperty("express_name", r.str("name"));
            if (r.has("no")) v.addProperty("express_no", r.str("no"));
            if (Store.str(v, "express_name").isEmpty() || Store.str(v, "express_no").isEmpty()) throw new ApiError(1, "请填写物流公司和物流单号");
            v.addProperty("state", "2");
            return null;
        });
    }

    /** The calling user's order line; error_code 1 when there is none. */
    private static JsonObject myLine(Req r, String lineId) throws ApiError {
        JsonObject line = r.store.byId("order_lines", lineId);
        JsonObject order = line == null ? null : r.store.byId("orders", Store.str(line, "order_id"));
        if (order == null || !Store.str(order, "user_id").equals(Store.str(r.user(), "id"))) throw new ApiError(1, "订单商品不存在");
        return line;
    }

    private static JsonObject mine(Req r) throws ApiError {
        JsonObject v = r.store.byId("services", r.str("id"));
        if (v == null || !Store.str(v, "user_id").equals(Store.str(r.user(), "id"))) throw new ApiError(1, "售后单不存在");
        return v;
    }

    /** The line's requests that are not closed. */
    private static List<JsonObject> open(Store store, JsonObject line) {
        return store.where("services", v -> Store.str(v, "line_id").equals(Store.str(line, "id")) && !Store.str(v, "state").equals("5"));
    }

    /** What the line allows: a refund once paid, an exchange once shipped; not while a request is open. */
    static JsonObject serviceState(Store store, JsonObject order, JsonObject line) {
        long status = Store.num(order, "status");
        boolean busy = !open(store, line).isEmpty();
        JsonObject s = new JsonObject();
        boolean refund = !busy && status >= 1 && status <= 3;
        boolean change = !busy && status >= 2 && status <= 3;
        s.addProperty("refund_state", refund ? "1" : "0");
        s.addProperty("change_state", change ? "1" : "0");
        s.addProperty("refund_msg", refund ? "" : busy ? "该商品已有售后申请" : "订单付款后可申请退货");
        s.addProperty("change_msg", change ? "" : busy ? "该商品已有售后申请" : "订单发货后可申请换货");
        return s;
    }

    private static void apply(Req r, JsonObject line, String type, String reason, String desc, String number, String images) throws ApiError {
        JsonObject order = r.store.byId("orders", Store.str(line, "order_id"));
        JsonObject state = serviceState(r.store, order, line);
        if (!Store.str(state, type.equals("1") ? "change_state" : "refund_state").equals("1")) {
            throw new ApiError(1, Store.str(state, type.equals("1") ? "change_msg" : "refund_msg"));
        }
        if (reason.isEmpty()) throw new ApiError(1, "请选择原因");
        long qty;
        try {
            qty = Long.parseLong(number.trim());
        } catch (NumberFormatException e) {
            qty = 0;
        }
        if (qty < 1 || qty > Store.num(line, "qty")) throw new ApiError(1, "申请数量有误");
        JsonObject v = new JsonObject();
        v.addProperty("user_id", Store.str(order, "user_id"));
        v.addProperty("line_id", Store.str(line, "id"));
        v.addProperty("order_id", Store.str(order, "id"));
        v.addProperty("good_id", Store.str(line, "good_id"));
        v.addProperty("sku_id", Store.str(line, "sku_id"));
        v.addProperty("type", type);
        v.addProperty("cause", reason);
        v.addProperty("desc", desc);
        v.addProperty("qty", qty);
        JsonArray pics = new JsonArray();
        for (String p : images.split(",")) if (!p.trim().isEmpty()) pics.add(p.trim());
        v.add("images", pics);
        v.addProperty("state", "0");
        v.addProperty("create_time", UserApi.now());
        r.store.insert("services", v);
    }

    /** A request as ServiceOrder. */
    static JsonObject item(Store store, JsonObject v) {
        JsonObject line = store.byId("order_lines", Store.str(v, "line_id"));
        JsonObject o = new JsonObject();
        for (String f : new String[]{"id", "order_id", "good_id", "cause", "type", "state", "desc", "express_name", "express_no",
                "check_result", "check_time", "create_time"}) {
            o.addProperty(f, Store.str(v, f));
        }
        o.addProperty("good_attr_id", Store.str(v, "sku_id"));
        o.addProperty("state_name", STATE_NAMES[(int) Math.min(5, Store.num(v, "state"))]);
        o.addProperty("good_number", Store.str(v, "qty"));
        o.addProperty("cover", line == null ? "" : Store.str(line, "cover"));
        o.addProperty("good_name", line == null ? "" : Store.str(line, "name"));
        o.addProperty("good_spec_name", line == null ? "" : Store.str(line, "spec"));
        o.add("images", v.has("images") && v.get("images").isJsonArray() ? v.get("images") : new JsonArray());
        return o;
    }
}
