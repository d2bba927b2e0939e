/*
 * Part of the shop server stand-in (see ShopServer): the cart, lines keyed by (user, good, spec) with a quantity.
 */
package com.pelnodor.franchise.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.List;

final class CartApi {
    private CartApi() {
    }

    static void register(ShopServer s) {
        s.on("FranchiseGood", "cart_list", r -> {
            JsonObject user = r.user();
            JsonArray out = new JsonArray();
            for (JsonObject line : lines(r.store, Store.str(user, "id"))) {
                JsonObject good = r.store.byId("goods", Store.str(line, "good_id"));
                JsonObject sku = r.store.byId("skus", Store.str(line, "sku_id"));
                if (good != null && sku != null) out.add(cartItem(r.store, user, good, sku, Store.num(line, "qty")));
            }
            return out;
        });
        s.on("FranchiseGood", "add_to_cart", CartApi::add);
        s.on("FranchiseGood", "del_cart_good", r -> {
            String uid = Store.str(r.user(), "id");
            for (String part : r.str("good_ids").split("\\|")) {
                String[] p = part.split(",");
                if (p.length < 2) continue;
                for (JsonObject line : lines(r.store, uid)) {
                    if (Store.str(line, "good_id").equals(p[0]) && Store.str(line, "sku_id").equals(p[1])) r.store.delete("cart", line);
                }
            }
            return "删除成功";
        });
    }

    static List<JsonObject> lines(Store store, String uid) {
        return store.where("cart", l -> Store.str(l, "user_id").equals(uid));
    }

    /** Adds good_number of the spec to the user's line (made if new), within stock and the buying limit. */
    private static Object add(Req r) throws ApiError {
        JsonObject user = r.user();
        String uid = Store.str(user, "id");
        JsonObject good = r.store.byId("goods", r.str("id"));
        JsonObject sku = r.store.byId("skus", r.str("good_attr_id"));
        if (good == null || sku == null || !Store.str(sku, "good_id").equals(Store.str(good, "id"))) throw new ApiError(1, "商品不存在或已下架");
        long qty = r.num("good_number", 0);
        if (qty <= 0) throw new ApiError(1, "请选择数量");
        JsonObject line = null;
        for (JsonObject l : lines(r.store, uid)) {
            if (Store.str(l, "good_id").equals(Store.str(good, "id")) && Store.str(l, "sku_id").equals(Store.str(sku, "id"))) line = l;
        }
        long total = qty + (line == null ? 0 : Store.num(line, "qty"));
        if (total > Store.num(sku, "stock")) throw new ApiError(1, "库存不足");
        JsonObject limit = GoodsApi.limit(r.store, uid, good);
        long max = Store.num(limit, "max_number");
        if (max > 0 && total + Store.num(limit, "buy_count") > max) throw new ApiError(1, "该商品最多只能购买" + max + "件");
        if (line == null) {
            line = new JsonObject();
            line.addProperty("user_id", uid);
            line.addProperty("good_id", Store.str(good, "id"));
            line.addProperty("sku_id", Store.str(sku, "id"));
            r.store.insert("cart", line);
        }
        line.addProperty("qty", total);
        return "添加成功";
    }

    /** A cart line as CartItem: id is the good's id; vip_price is what this user pays; limit is null without one. */
    static JsonObject cartItem(Store store, JsonObject user, JsonObject good, JsonObject sku, long qty) {
        JsonObject o = new JsonObject();
        o.addProperty("id", Store.str(good, "id"));
        o.addProperty("name", Store.str(good, "name"));
        o.addProperty("cover", Store.str(good, "cover"));
        o.addProperty("is_integral", Store.str(good, "is_integral"));
        o.addProperty("sale_price", Store.dec(sku, "sale_price"));
        o.addProperty("vip_price", GoodsApi.unitPrice(user, sku));
        o.addProperty("stock", Store.str(sku, "stock"));
        o.addProperty("good_number", qty);
        o.addProperty("good_attr_name", Store.str(sku, "spec"));
        o.addProperty("good_attr_id", Store.str(sku, "id"));
        o.addProperty("points", Store.num(good, "integral") * qty);
        o.addProperty("integral", Store.num(good, "integral"));
        JsonObject limit = GoodsApi.limit(store, Store.str(user, "id"), good);
        o.add("limit", Store.num(limit, "max_number") > 0 ? limit : null);
        o.addProperty("can_buy", Store.num(sku, "stock") > 0 ? 1 : 0);
        return o;
    }
}
