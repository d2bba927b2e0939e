/*
 * Part of the shop server stand-in (see ShopServer): comments on goods, written by buyers on the lines of their
 * received orders.
 */
package com.pelnodor.franchise.server;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

final class CommentApi {
    private CommentApi() {
    }

    static void register(ShopServer s) {
        // Cursor paging: the comments older than comment_id (the last one shown), newest first.
        s.on("FranchiseGood", "good_evaluation", r -> {
            long before = r.has("comment_id") ? r.num("comment_id", Long.MAX_VALUE) : Long.MAX_VALUE;
            long limit = Math.max(1, r.num("limit", 10));
            List<JsonObject> out = new ArrayList<>();
            for (JsonObject c : ofGood(r.store, r.str("id"))) {
                if (Store.num(c, "id") < before && out.size() < limit) out.add(item(r.store, c));
            }
            return out;
        });
        s.on("franchise_order", "get_evaluation", r -> {
            JsonObject user = r.user();
            for (JsonObject c : r.store.rows("comments")) {
                if (Store.str(c, "user_id").equals(Store.str(user, "id")) && same(r, c, "order_id", "order_id")
                        && same(r, c, "good_id", "good_id") && same(r, c, "sku_id", "good_attr_id")) {
                    return item(r.store, c);
                }
            }
            throw new ApiError(1, "评价不存在");
        });
        s.on("franchise_order", "get_evaluation_wait", r -> {
            JsonObject user = r.user();
            List<JsonObject> out = new ArrayList<>();
            for (JsonObject o : OrderApi.orders(r.store, Store.str(user, "id"), "3")) {
                for (JsonObject l : OrderApi.lines(r.store, o)) {
                    if (Store.str(l, "commented").equals("1")) continue;
                    JsonObject e = new JsonObject();
                    e.addProperty("id", Store.str(l, "id"));
                    e.addProperty("order_id", Store.str(o, "id"));
                    e.addProperty("good_id", Store.str(l, "good_id"));
                    e.addProperty("good_attr_id", Store.str(l, "sku_id"));
                    e.addProperty("good_name", Store.str(l, "name"));
                    e.addProperty("good_spec_name", Store.str(l, "spec"));
                    e.addProperty("cover", Store.str(l, "cover"));
                    out.add(e);
                }
            }
            return r.page(out);
        });
        s.on("FranchiseOrder", "order_evaluation_goods", r -> {
            JsonObject order = OrderApi.mine(r, r.str("order_id"));
            List<JsonObject> out = new ArrayList<>();
            for (JsonObject l : OrderApi.lines(r.store, order)) {
                JsonObject g = OrderApi.lineItem(l);
                g.addProperty("state", Store.str(l, "commented").equals("1") ? "1" : "0");
                out.add(g);
            }
            return out;
        });
        s.on("franchise_order", "save_good_evaluation", CommentApi::save);
    }

    /** The param names the same row as the field; a param sent as "null" (not known) matches any. */
    private static boolean same(Req r, JsonObject row, String field, String param) {
        return !r.has(param) || Store.str(row, field).equals(r.str(param));
    }

    static List<JsonObject> ofGood(Store store, String goodId) {
        List<JsonObject> list = store.where("comments", c -> Store.str(c, "good_id").equals(goodId));
        list.sort(Comparator.comparingLong((JsonObject c) -> Store.num(c, "id")).reversed());
        return list;
    }

    static JsonObject item(Store store, JsonObject c) {
        JsonObject user = store.byId("users", Store.str(c, "user_id"));
        JsonObject sku = store.byId("skus", Store.str(c, "sku_id"));
        JsonObject good = store.byId("goods", Store.str(c, "good_id"));
        JsonObject o = new JsonObject();
        o.addProperty("id", Store.str(c, "id"));
        o.addProperty("nickname", user == null ? "匿名用户" : Store.str(user, "nickname"));
        o.addProperty("icon", user == null ? "" : Store.str(user, "icon"));
        o.addProperty("content", Store.str(c, "content"));
        o.addProperty("good_spec_name", sku == null ? "" : Store.str(sku, "spec"));
        o.addProperty("grade", Store.str(c, "grade"));
        o.addProperty("create_time", Store.str(c, "create_time"));
        o.addProperty("cover", good == null ? "" : Store.str(good, "cover"));
        o.addProperty("images", Store.str(c, "images"));
        return o;
    }

    private static Object save(Req r) throws ApiError {
        JsonObject user = r.user();
        JsonObject order = OrderApi.mine(r, r.str("order_id"));
        if (!Store.str(order, "status").equals("3")) throw new ApiError(1, "确认收货后才能评价");
        JsonObject line = null;
        for (JsonObject l : OrderApi.lines(r.store, order)) {
            if (Store.str(l, "good_id").equals(r.str("good_id")) && Store.str(l, "sku_id").equals(r.str("good_attr_id"))) line = l;
        }
        if (line == null) throw new ApiError(1, "订单中没有该商品");
        if (Store.str(line, "commented").equals("1")) throw new ApiError(1, "该商品已评价");
        String content = r.need("content", "请输入评价内容");
        long grade = r.num("grade", 0);
        if (grade < 1 || grade > 5) throw new ApiError(1, "请选择评分");
        StringBuilder images = new StringBuilder();
        for (String img : r.str("images").split(",")) {
            if (!img.trim().isEmpty()) images.append(images.length() == 0 ? "" : ",").append(img.trim());
        }
        JsonObject c = new JsonObject();
        c.addProperty("user_id", Store.str(user, "id"));
        c.addProperty("order_id", Store.str(order, "id"));
        c.addProperty("good_id", Store.str(line, "good_id"));
        c.addProperty("sku_id", Store.str(line, "sku_id"));
        c.addProperty("content", content);
        c.addProperty("grade", String.valueOf(grade));
        c.addProperty("images", images.toString());
        c.addProperty("create_time", UserApi.now());
        r.store.insert("comments", c);
        line.addProperty("commented", "1");
        boolean all = true;
        for (JsonObject l : OrderApi.lines(r.store, order)) all &= Store.str(l, "commented").equals("1");
        if (all) order.addProperty("evaluation_state", "1");
        return "评价成功";
    }
}
