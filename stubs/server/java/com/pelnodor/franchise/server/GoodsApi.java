/*
 * Part of the shop server stand-in (see ShopServer): goods lists, search, the good detail and browsing history, and
 * favourites. Holds the catalogue readers the other domains share (skus, GoodItem rows, the user's unit price).
 */
package com.pelnodor.franchise.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Random;
import java.util.function.Predicate;

final class GoodsApi {
    private GoodsApi() {
    }

    static void register(ShopServer s) {
        s.on("Experience", "load_good_data", r -> r.page(items(r, goods(r, g -> !field(g, "exp_class").isEmpty()
                && (!r.has("class_id") || field(g, "exp_class").equals(r.str("class_id")))))));
        s.on("Experience", "load_recommend_good", r -> items(r, goods(r, g -> !field(g, "exp_class").isEmpty() && flag(g, "recommend"))));
        s.on("franchise_good", "get_good_detail_new", GoodsApi::detail);
        s.on("franchise_good", "get_good_grade_price", GoodsApi::gradePrice);
        s.on("FranchiseGood", "get_good", GoodsApi::search);
        s.on("FranchiseGood", "get_good_class_recommend", r -> {
            JsonObject good = r.store.byId("goods", r.str("id"));
            if (good == null) throw new ApiError(1, "商品不存在");
            return items(r, goods(r, g -> g != good && field(g, "class_id").equals(field(good, "class_id"))));
        });
        s.on("FranchiseGood", "get_history_record", r -> {
            JsonObject user = r.user();
            List<JsonObject> seen = r.store.where("history", h -> field(h, "user_id").equals(field(user, "id")));
            seen.sort(Comparator.comparing((JsonObject h) -> field(h, "time")).reversed());
            List<JsonObject> out = new ArrayList<>();
            for (JsonObject h : seen) {
                JsonObject g = r.store.byId("goods", field(h, "good_id"));
                if (g != null) out.add(g);
            }
            return r.page(items(r, out));
        });
        // "Random" in an order fixed per user, so that the pages follow on from each other.
        s.on("FranchiseGood", "get_random_product", r -> {
            List<JsonObject> all = goods(r, g -> true);
            Collections.shuffle(all, new Random(r.str("user_id").hashCode()));
            return r.page(items(r, all));
        });
        s.on("FranchiseGood", "load_yang_list", r -> r.page(items(r, goods(r, g -> flag(g, "yang")
                && (!r.has("main_class_id") || r.str("main_class_id").equals("0") || field(g, "sample_main").equals(r.str("main_class_id")))
                && (!r.has("child_class_id") || r.str("child_class_id").equals("0") || field(g, "sample_child").equals(r.str("child_class_id")))))));
        s.on("FranchiseHome", "get_newer_list", r -> r.page(items(r, goods(r, g -> flag(g, "is_new")))));
        s.on("FranchiseHome", "get_newer_recommend", r -> r.page(items(r, goods(r, g -> flag(g, "is_new") && flag(g, "recommend")))));
        s.on("FranchiseHome", "load_exhibit_good", r -> r.page(items(r, goods(r, g -> flag(g, "exhibit")))));
        s.on("FranchiseHome", "load_old_good_list", r -> r.page(items(r, goods(r, g -> field(g, "old_id").equals(r.str("id"))))));
        s.on("FranchiseHome", "load_utensil_good_list", r -> r.page(items(r, goods(r, g -> field(g, "utensil_id").equals(r.str("id"))))));
        s.on("Good", "get_keyword_search", GoodsApi::keywords);
        s.on("Good", "get_label_good_list", r -> r.page(items(r, goods(r, g -> Arrays.asList(field(g, "labels").split(",")).contains(r.str("label_id"))))));
        s.on("Good", "get_label_logo", r -> {
            JsonObject label = r.store.byId("labels", r.str("label_id"));
            if (label == null) throw new ApiError(1, "标签不存在");
            return field(label, "logo");
        });
        s.on("FranchiseGood", "get_collection_data", r -> {
            JsonObject user = r.user();
            List<JsonObject> favs = r.store.where("favourites", f -> field(f, "user_id").equals(field(user, "id")));
            favs.sort(Comparator.comparing((JsonObject f) -> field(f, "create_time")).reversed());
            List<JsonObject> out = new ArrayList<>();
            for (JsonObject f : favs) {
                JsonObject g = r.store.byId("goods", field(f, "good_id"));
                if (g != null) out.add(g);
            }
            return items(r, out);
        });
        s.on("FranchiseGood", "get_good_collection", r -> {
            JsonObject user = r.user();
            if (r.store.byId("goods", r.str("id")) == null) throw new ApiError(1, "商品不存在");
            JsonObject fav = favourite(r.store, field(user, "id"), r.str("id"));
            if (fav != null) {
                r.store.delete("favourites", fav);
                return 0;
            }
            JsonObject row = new JsonObject();
            row.addProperty("user_id", field(user, "id"));
            row.addProperty("good_id", r.str("id"));
            row.addProperty("create_time", UserApi.now());
            r.store.insert("favourites", row);
            return 1;
        });
        s.on("FranchiseGood", "deleteCollection", r -> {
            JsonObject user = r.user();
            List<String> ids = Arrays.asList(r.need("good_ids", "请选择商品").split(","));
            for (JsonObject f : r.store.where("favourites", f -> field(f, "user_id").equals(field(user, "id")) && ids.contains(field(f, "good_id")))) {
                r.store.delete("favourites", f);
            }
            return "删除成功";
        });
    }

    static String field(JsonObject row, String name) {
        return Store.str(row, name);
    }

    static boolean flag(JsonObject row, String name) {
        return Store.str(row, name).equals("1");
    }

    /** The goods that pass the test, in the order of the table. */
    static List<JsonObject> goods(Req r, Predicate<JsonObject> test) {
        return r.store.where("goods", test);
    }

    static List<JsonObject> skus(Store store, String goodId) {
        return store.where("skus", s -> field(s, "good_id").equals(goodId));
    }

    static JsonObject favourite(Store store, String userId, String goodId) {
        List<JsonObject> f = store.where("favourites", x -> field(x, "user_id").equals(userId) && field(x, "good_id").equals(goodId));
        return f.isEmpty() ? null : f.get(0);
    }

    static int saleNumber(Store store, JsonObject good) {
        int n = 0;
        for (JsonObject s : skus(store, field(good, "id"))) n += Store.num(s, "sale_number");
        return n;
    }

    /** A good as a GoodItem row: its first spec's prices, sales summed over its specs. */
    static JsonObject item(Store store, JsonObject good) {
        List<JsonObject> skus = skus(store, field(good, "id"));
        JsonObject sku = skus.isEmpty() ? new JsonObject() : skus.get(0);
        JsonObject o = new JsonObject();
        for (String f : new String[]{"id", "name", "sub_name", "cover", "unit", "is_integral", "activity_icon"}) o.addProperty(f, field(good, f));
        o.addProperty("sale_price", field(sku, "sale_price"));
        o.addProperty("original_price", field(sku, "original_price"));
        o.addProperty("sale_number", String.valueOf(saleNumber(store, good)));
        o.addProperty("got_yang", 0);
        o.addProperty("integral", Store.num(good, "integral"));
        o.addProperty("good_attr_id", field(sku, "id"));
        o.addProperty("good_attr_name", field(sku, "spec"));
        return o;
    }

    static List<JsonObject> items(Req r, List<JsonObject> goods) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject g : goods) out.add(item(r.store, g));
        return out;
    }

    /** What the user pays for one of the spec: the member price for store owners (type 4), else the sale price. */
    static double unitPrice(JsonObject user, JsonObject sku) {
        return Store.num(user, "type") == 4 ? Store.dec(sku, "vip_price") : Store.dec(sku, "sale_price");
    }

    /** How many of the good the user has bought in orders not cancelled. */
    static int bought(Store store, String userId, String goodId) {
        int n = 0;
        for (JsonObject o : store.where("orders", o -> field(o, "user_id").equals(userId) && !field(o, "status").equals("4"))) {
            for (JsonObject l : store.where("order_lines", l -> field(l, "order_id").equals(field(o, "id")) && field(l, "good_id").equals(goodId))) {
                n += Store.num(l, "qty");
            }
        }
        return n;
    }

    /** The buying limits of the good for the user (max_number 0: none). */
    static JsonObject limit(Store store, String userId, JsonObject good) {
        JsonObject l = new JsonObject();
        l.addProperty("buy_count", bought(store, userId, field(good, "id")));
        l.addProperty("min_number", Store.num(good, "min_number"));
        l.addProperty("max_number", Store.num(good, "max_number"));
        l.addProperty("content", field(good, "limit_content"));
        return l;
    }

    /** The user's member level row (the lowest when the user has none). */
    static JsonObject level(Store store, JsonObject user) {
        JsonObject level = user == null ? null : store.byId("levels", field(user, "level_id"));
        return level != null ? level : store.rows("levels").get(0);
    }

    private static Object detail(Req r) throws ApiError {
        JsonObject good = r.store.byId("goods", r.str("id"));
        if (good == null) throw new ApiError(1, "商品已下架");
        String gid = field(good, "id");
        JsonObject user = r.store.byId("users", r.str("user_id"));
        String uid = user == null ? "0" : field(user, "id");
        JsonObject d = new JsonObject();
        for (String f : new String[]{"id", "name", "sub_name", "cover", "postage", "detail", "images", "video", "is_integral",
                "integral_text", "hot", "activity_detail_icon"}) {
            d.addProperty(f, field(good, f));
        }
        d.addProperty("new", field(good, "is_new"));
        d.addProperty("detail_url", "https://mall.shop.example/wap/good/content.html?id=" + gid);
        d.addProperty("got_yang", 0);
        d.addProperty("integral", Store.num(good, "integral"));
        d.addProperty("integral_rate", Store.num(good, "integral_rate"));
        d.addProperty("sample_times", user == null ? 0 : Store.num(user, "sample_times"));
        d.addProperty("is_clt", user != null && favourite(r.store, uid, gid) != null ? 1 : 0);
        d.addProperty("is_experience", field(good, "exp_class").isEmpty() ? "0" : "1");
        d.addProperty("share_url", "https://mall.shop.example/wap/good/detail.html?id=" + gid);
        d.addProperty("share_desc", field(good, "sub_name"));
        d.addProperty("wechat_share_text", field(good, "name"));
        d.addProperty("wechat_share_pic", field(good, "cover"));
        JsonObject level = level(r.store, user);
        JsonObject vip = new JsonObject();
        vip.addProperty("id", field(level, "id"));
        vip.addProperty("name", field(level, "name"));
        vip.addProperty("discount", field(level, "scale"));
        vip.addProperty("remark", field(level, "power_remark"));
        vip.addProperty("type", "1");
        d.add("vip_info", vip);
        JsonArray specs = new JsonArray();
        for (JsonObject sku : skus(r.store, gid)) {
            JsonObject o = new JsonObject();
            for (String f : new String[]{"id", "icon", "spec", "original_price", "sale_price", "vip_price", "sale_number", "stock", "integral", "unit"}) {
                o.addProperty(f, field(sku, f));
            }
            o.addProperty("is_integral", field(good, "is_integral"));
            o.add("history", new JsonArray());
            specs.add(o);
        }
        d.add("item", specs);
        d.addProperty("sale_price", specs.size() == 0 ? "" : field(specs.get(0).getAsJsonObject(), "sale_price"));
        d.addProperty("vip_price", specs.size() == 0 ? "" : field(specs.get(0).getAsJsonObject(), "vip_price"));
        List<JsonObject> comments = CommentApi.ofGood(r.store, gid);
        JsonArray evals = new JsonArray();
        for (int i = 0; i < Math.min(2, comments.size()); i++) evals.add(CommentApi.item(r.store, comments.get(i)));
        d.add("eval_list", evals);
        d.addProperty("eval_count", String.valueOf(comments.size()));
        if (!field(good, "give_title").isEmpty()) {
            JsonObject give = new JsonObject(), activity = new JsonObject(), product = new JsonObject();
            activity.addProperty("title", field(good, "give_title"));
            product.addProperty("name", field(good, "give_name"));
            product.addProperty("spec", field(good, "give_spec"));
            product.addProperty("cover", field(good, "give_cover"));
            give.add("activity", activity);
            give.add("product", product);
            d.add("give", give);
        }
        JsonObject purchase = new JsonObject();
        purchase.addProperty("state", 1);
        purchase.addProperty("url", "");
        purchase.addProperty("text", "立即购买");
        d.add("purchase_info", good.has("purchase_info") ? good.get("purchase_info") : purchase);
        d.add("role_info", user == null ? new JsonObject() : UserApi.finance(r.store, user));
        JsonObject supplier = r.store.byId("brands", field(good, "supplier_id"));
        JsonObject sup = new JsonObject();
        sup.addProperty("id", supplier == null ? "" : field(supplier, "id"));
        sup.addProperty("name", supplier == null ? "" : field(supplier, "name"));
        sup.addProperty("image", supplier == null ? "" : field(supplier, "image"));
        d.add("supplier_info", sup);
        d.add("limit", limit(r.store, uid, good));
        d.add("advertisement", new JsonArray());
        if (user != null) {
            for (JsonObject h : r.store.where("history", h -> field(h, "user_id").equals(uid) && field(h, "good_id").equals(gid))) {
                r.store.delete("history", h);
            }
            JsonObject h = new JsonObject();
            h.addProperty("user_id", uid);
            h.addProperty("good_id", gid);
            h.addProperty("sku_id", r.str("good_attr_id"));
            h.addProperty("time", UserApi.now());
            r.store.insert("history", h);
        }
        return d;
    }

    /** The price of the spec at each member level, and where the user stands. */
    private static Object gradePrice(Req r) throws ApiError {
        JsonObject user = r.user();
        JsonObject sku = r.store.byId("skus", r.str("good_attr_id"));
        if (sku == null || !field(sku, "good_id").equals(r.str("id"))) {
            List<JsonObject> skus = skus(r.store, r.str("id"));
            if (skus.isEmpty()) throw new ApiError(1, "商品不存在");
            sku = skus.get(0);
        }
        JsonObject mine = level(r.store, user);
        JsonObject info = new JsonObject();
        JsonObject ul = new JsonObject();
        ul.addProperty("name", field(mine, "name"));
        ul.addProperty("power_remark", field(mine, "power_remark"));
        info.add("user_level", ul);
        info.addProperty("grade_price_remind", "了解会员等级权益");
        info.addProperty("grade_price_url", "https://mall.example/web/user/power.html");
        JsonArray list = new JsonArray();
        for (JsonObject level : r.store.rows("levels")) {
            JsonObject g = new JsonObject();
            g.addProperty("name", field(level, "name"));
            g.addProperty("scale", field(level, "scale"));
            g.addProperty("discount_price", String.format("%.2f", Store.dec(sku, "sale_price") * Store.dec(level, "scale")));
            g.addProperty("medal_min", field(level, "medal_min"));
            g.addProperty("medal_min_grey", field(level, "medal_min_grey"));
            g.addProperty("get", Store.num(level, "id") <= Store.num(mine, "id") ? 1 : 0);
            g.addProperty("now", level == mine ? 1 : 0);
            list.add(g);
        }
        info.add("grade_price_list", list);
        return info;
    }

    /** Goods by class, keyword or supplier in the asked order (type 0), or brands (1) and suppliers (2) by keyword. */
    private static Object search(Req r) {
        String kw = r.has("keyword") ? r.str("keyword").trim() : "";
        String type = r.has("type") ? r.str("type") : "0";
        if (!type.equals("0")) {
            String kind = type.equals("1") ? "brand" : "supplier";
            List<JsonObject> out = new ArrayList<>();
            for (JsonObject b : r.store.where("brands", b -> field(b, "kind").equals(kind) && field(b, "name").contains(kw))) {
                String ref = kind.equals("brand") ? "brand_id" : "supplier_id";
                JsonObject o = new JsonObject();
                for (String f : new String[]{"id", "name", "header", "desc", "image", "hot", "introduce", "create_time"}) o.addProperty(f, field(b, f));
                o.addProperty("total_number", String.valueOf(goods(r, g -> field(g, ref).equals(field(b, "id"))).size()));
                o.addProperty("supplier_id", kind.equals("supplier") ? field(b, "id") : "");
                out.add(o);
            }
            return r.page(out);
        }
        List<JsonObject> found = goods(r, g -> (!r.has("class_id") || field(g, "class_id").equals(r.str("class_id")))
                && (!r.has("supplier_id") || field(g, "supplier_id").equals(r.str("supplier_id")))
                && (kw.isEmpty() || field(g, "name").contains(kw) || field(g, "sub_name").contains(kw)
                || brandName(r.store, g).contains(kw)));
        String order = r.str("order");
        if (order.equals("1")) found.sort(Comparator.comparingInt((JsonObject g) -> saleNumber(r.store, g)).reversed());
        if (order.equals("2") || order.equals("3")) {
            Comparator<JsonObject> byPrice = Comparator.comparingDouble(g -> Store.dec(item(r.store, g), "sale_price"));
            found.sort(order.equals("2") ? byPrice : byPrice.reversed());
        }
        if (order.equals("4")) found.sort(Comparator.comparing((JsonObject g) -> field(g, "create_time")).reversed());
        return r.page(items(r, found));
    }

    private static String brandName(Store store, JsonObject good) {
        JsonObject b = store.byId("brands", field(good, "brand_id"));
        return b == null ? "" : field(b, "name");
    }

    /** Hot words: the hot goods' names (type 0), hot brands (1) or suppliers (2), best sellers first. */
    private static Object keywords(Req r) {
        JsonArray out = new JsonArray();
        String type = r.has("type") ? r.str("type") : "0";
        if (type.equals("0")) {
            List<JsonObject> hot = goods(r, g -> flag(g, "hot"));
            hot.sort(Comparator.comparingInt((JsonObject g) -> saleNumber(r.store, g)).reversed());
            for (JsonObject g : hot.subList(0, Math.min(8, hot.size()))) out.add(field(g, "name"));
        } else {
            String kind = type.equals("1") ? "brand" : "supplier";
            List<JsonObject> brands = r.store.where("brands", b -> field(b, "kind").equals(kind));
            brands.sort(Comparator.comparing((JsonObject b) -> field(b, "hot")).reversed());
            for (JsonObject b : brands) out.add(field(b, "name"));
        }
        return out;
    }
}
