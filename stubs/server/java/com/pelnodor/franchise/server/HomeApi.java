/*
 * Part of the shop server stand-in (see ShopServer): home page content (banners and other slots, headlines,
 * recommended goods), the category trees of each scope, brands, and the QR code reader.
 */
package com.pelnodor.franchise.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.LinkedHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class HomeApi {
    private HomeApi() {
    }

    static void register(ShopServer s) {
        s.on("FranchiseHome", "get_banner", r -> ads(r.store, "home_"));
        s.on("Experience", "get_banner", r -> ads(r.store, "exp_"));
        s.on("FranchiseHome", "load_headline_data", r -> {
            JsonArray out = new JsonArray();
            for (JsonObject h : slots(r.store, "headline")) {
                JsonObject o = new JsonObject();
                for (String f : new String[]{"type", "title", "content", "full_screen"}) o.addProperty(f, Store.str(h, f));
                out.add(o);
            }
            return out;
        });
        s.on("FranchiseHome", "load_exhibit_banner", r -> banners(r.store, "exhibit"));
        s.on("FranchiseHome", "load_newer_banner", r -> banners(r.store, "newer"));
        s.on("FranchiseHome", "load_brand_banner", r -> banners(r.store, "brand"));
        s.on("FranchiseHome", "load_older_category_banner", r -> banners(r.store, "old:" + r.str("id")));
        s.on("FranchiseHome", "load_utensil_category_banner", r -> banners(r.store, "utensil:" + r.str("id")));
        // Called as public/get_ad_list?type=sample: the slot is named by the query's type.
        s.on("public", "get_ad_list", r -> {
            JsonArray out = new JsonArray();
            for (JsonObject b : slots(r.store, r.str("type"))) out.add(adItem(b));
            return out;
        });
        s.on("FranchiseHome", "get_good_recommend", HomeApi::recommend);
        s.on("FranchiseHome", "get_market_class_good", r -> {
            JsonArray out = new JsonArray();
            for (JsonObject c : scope(r.store, "market", "0")) {
                JsonObject o = new JsonObject();
                for (String f : new String[]{"id", "brand_id", "name", "image", "header", "type"}) o.addProperty(f, Store.str(c, f));
                List<JsonObject> goods = GoodsApi.goods(r, g -> Store.str(g, "market_id").equals(Store.str(c, "id")));
                JsonArray items = new JsonArray();
                for (JsonObject g : goods.subList(0, Math.min(6, goods.size()))) items.add(GoodsApi.item(r.store, g));
                o.add("item", items);
                out.add(o);
            }
            return out;
        });
        // A section (class_id) lists its goods as its preview draws them; without one, a brand's (id) goods.
        s.on("FranchiseHome", "get_market_class_good_all", r -> r.page(GoodsApi.items(r, GoodsApi.goods(r, g -> r.has("class_id")
                ? Store.str(g, "market_id").equals(r.str("class_id")) : !r.has("id") || Store.str(g, "brand_id").equals(r.str("id"))))));
        s.on("qrcode", "parse_code", r -> {
            // A scanned shop link naming a good opens the good; anything else is shown as it is (type 3).
            String text = r.need("url", "二维码无效");
            Matcher m = Pattern.compile("(?:good_id|gid|[?&]id)=(\\d+)").matcher(text);
            JsonObject out = new JsonObject();
            boolean good = m.find() && r.store.byId("goods", m.group(1)) != null;
            out.addProperty("type", good ? "1" : "3");
            out.addProperty("result", good ? m.group(1) : text);
            return out;
        });

        s.on("FranchiseGood", "get_good_class", r -> mainTree(r, scope(r.store, "main", "0"), "category:"));
        s.on("FranchiseGood", "load_share_yun_class", r -> {
            List<JsonObject> tops = scope(r.store, "main", "0");
            tops.removeIf(c -> !Store.str(c, "share_yun").equals("1"));
            return mainTree(r, tops, "share_yun");
        });
        s.on("Experience", "load_category", r -> {
            JsonArray out = new JsonArray();
            for (JsonObject c : scope(r.store, "experience", "0")) out.add(level2(r.store, c, "experience"));
            return out;
        });
        s.on("FranchiseGood", "get_sample_class", r -> {
            JsonArray out = new JsonArray();
            for (JsonObject c : scope(r.store, "sample", "0")) {
                JsonObject o = idName(c);
                JsonArray detail = new JsonArray();
                for (JsonObject child : scope(r.store, "sample", Store.str(c, "id"))) detail.add(idName(child));
                o.add("detail", detail);
                out.add(o);
            }
            return out;
        });
        s.on("FranchiseHome", "load_old_category", r -> flat(r.store, "old"));
        s.on("FranchiseHome", "load_utensil_category", r -> flat(r.store, "utensil"));

        s.on("FranchiseGood", "load_brand_list", r -> brands(r, b -> true));
        s.on("FranchiseGood", "load_hot_brand_list", r -> brands(r, b -> Store.str(b, "hot").equals("1")));
        s.on("FranchiseHome", "get_newer_brand", r -> r.page(brands(r, b -> Store.str(b, "is_new").equals("1"))));
        s.on("FranchiseHome", "get_brand_good_list", r -> r.page(GoodsApi.items(r, GoodsApi.goods(r, g -> Store.str(g, "brand_id").equals(r.str("id"))))));
    }

    static List<JsonObject> slots(Store store, String key) {
        return store.where("slots", b -> Store.str(b, "slot").equals(key));
    }

    private static JsonObject adItem(JsonObject b) {
        JsonObject o = new JsonObject();
        for (String f : new String[]{"type", "image", "image_mini", "link"}) o.addProperty(f, Store.str(b, f));
        return o;
    }

    /** The slots under the prefix grouped as AdvertiseItem: ad_name (the slot less the prefix) and its items. */
    private static JsonArray ads(Store store, String prefix) {
        Map<String, JsonArray> groups = new LinkedHashMap<>();
        for (JsonObject b : store.where("slots", b -> Store.str(b, "slot").startsWith(prefix))) {
            groups.computeIfAbsent(Store.str(b, "slot").substring(prefix.length()), k -> new JsonArray()).add(adItem(b));
        }
        JsonArray out = new JsonArray();
        groups.forEach((name, items) -> {
            JsonObject o = new JsonObject();
            o.addProperty("ad_name", name);
            o.add("item", items);
            out.add(o);
        });
        return out;
    }

    /** The slot as YigouBanner rows (type "0" link is a URL, "1" a good id). */
    private static JsonArray banners(Store store, String key) {
        JsonArray out = new JsonArray();
        for (JsonObject b : slots(store, key)) {
            JsonObject o = new JsonObject();
            for (String f : new String[]{"id", "image", "link", "type"}) o.addProperty(f, Store.str(b, f));
            out.add(o);
        }
        return out;
    }

    /** The categories of a scope under pid. */
    static List<JsonObject> scope(Store store, String scope, String pid) {
        return store.where("categories", c -> Store.str(c, "scope").equals(scope) && Store.num(c, "pid") == Long.parseLong(pid));
    }

    private static JsonObject idName(JsonObject c) {
        JsonObject o = new JsonObject();
        o.addProperty("id", Store.str(c, "id"));
        o.addProperty("name", Store.str(c, "name"));
        return o;
    }

    private static JsonArray flat(Store store, String scope) {
        JsonArray out = new JsonArray();
        for (JsonObject c : scope(store, scope, "0")) out.add(idName(c));
        return out;
    }

    /** Category2: the category and its leaves as Category3 {class_id, name, image}. */
    private static JsonObject level2(Store store, JsonObject c, String scope) {
        JsonObject o = idName(c);
        JsonArray leaves = new JsonArray();
        for (JsonObject leaf : scope(store, scope, Store.str(c, "id"))) {
            JsonObject l = new JsonObject();
            l.addProperty("class_id", Store.str(leaf, "id"));
            l.addProperty("name", Store.str(leaf, "name"));
            l.addProperty("image", Store.str(leaf, "image"));
            leaves.add(l);
        }
        o.add("item1", leaves);
        return o;
    }

    /** Category1 rows: the main tree under each top category, with the banners of its slot ("category:" + id, or one slot for all). */
    private static JsonArray mainTree(Req r, List<JsonObject> tops, String slot) {
        JsonArray out = new JsonArray();
        for (JsonObject top : tops) {
            JsonObject o = idName(top);
            JsonArray items = new JsonArray();
            for (JsonObject c : scope(r.store, "main", Store.str(top, "id"))) items.add(level2(r.store, c, "main"));
            o.add("item", items);
            JsonArray banner = new JsonArray();
            for (JsonObject b : slots(r.store, slot.endsWith(":") ? slot + Store.str(top, "id") : slot)) {
                JsonObject bo = new JsonObject();
                bo.addProperty("id", Store.str(b, "id"));
                bo.addProperty("image", Store.str(b, "image"));
                bo.addProperty("type", Store.str(b, "type"));
                bo.addProperty("url", Store.str(b, "link"));
                banner.add(bo);
            }
            o.add("banner", banner);
            out.add(o);
        }
        return out;
    }

    private static List<JsonObject> brands(Req r, java.util.function.Predicate<JsonObject> test) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject b : r.store.where("brands", b -> Store.str(b, "kind").equals("brand") && test.test(b))) {
            JsonObject o = new JsonObject();
            for (String f : new String[]{"id", "name", "image", "hot", "header", "desc"}) o.addProperty(f, Store.str(b, f));
            List<JsonObject> goods = GoodsApi.goods(r, g -> Store.str(g, "brand_id").equals(Store.str(b, "id")));
            goods.sort(Comparator.comparingInt((JsonObject g) -> GoodsApi.saleNumber(r.store, g)).reversed());
            JsonArray items = new JsonArray();
            for (JsonObject g : goods.subList(0, Math.min(3, goods.size()))) items.add(GoodsApi.item(r.store, g));
            o.add("goods", items);
            out.add(o);
        }
        return out;
    }

    /** Type 1 the recommended goods, 2 the best sellers, 3 (guess you like) goods not in the user's cart, hot first. */
    private static Object recommend(Req r) {
        String type = r.str("type");
        List<JsonObject> goods;
        if (type.equals("2")) {
            goods = GoodsApi.goods(r, g -> true);
            goods.sort(Comparator.comparingInt((JsonObject g) -> GoodsApi.saleNumber(r.store, g)).reversed());
        } else if (type.equals("3")) {
            List<String> inCart = new ArrayList<>();
            for (JsonObject l : CartApi.lines(r.store, r.str("uid"))) inCart.add(Store.str(l, "good_id"));
            goods = GoodsApi.goods(r, g -> !inCart.contains(Store.str(g, "id")));
            goods.sort(Comparator.comparing((JsonObject g) -> Store.str(g, "hot")).reversed());
        } else {
            goods = GoodsApi.goods(r, g -> Store.str(g, "recommend").equals("1"));
        }
        return r.page(GoodsApi.items(r, goods));
    }
}
