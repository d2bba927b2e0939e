/*
 * Part of the shop server stand-in (see ShopServer): the "enjoy" partner stores: their cities, types, banners, the
 * stores near a point or in a city, and the shop's goods each store offers (enjoy_goods links a store to a good).
 */
package com.pelnodor.franchise.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class EnjoyApi {
    private EnjoyApi() {
    }

    static void register(ShopServer s) {
        s.on("enjoy", "get_city_list", r -> {
            Map<String, List<JsonObject>> d = new LinkedHashMap<>();
            d.put("hotcity", r.store.where("enjoy_cities", c -> Store.str(c, "hot").equals("1")));
            d.put("city", r.store.rows("enjoy_cities"));
            return d;
        });
        // Several types: error_code 2 with the types, which the screen takes as its tabs.
        s.on("enjoy", "get_enjoy_config", r -> {
            List<JsonObject> types = r.store.rows("enjoy_types");
            if (types.size() > 1) throw new ApiError(2, "", types);
            return types;
        });
        s.on("enjoy", "load_banner", r -> r.store.where("enjoy_banners", b -> Store.str(b, "type_id").equals(r.str("id"))));
        s.on("enjoy", "get_enjoy_list", r -> {
            double lng = dec(r.str("lng")), lat = dec(r.str("lat"));
            List<JsonObject> stores = r.store.rows("enjoy_stores");
            stores.sort(Comparator.comparingDouble(e -> distance(lat, lng, Store.dec(e, "latitude"), Store.dec(e, "longitude"))));
            return stores;
        });
        s.on("enjoy", "load_city_enjoy_list", r -> r.store.where("enjoy_stores", e -> Store.str(e, "city_id").equals(r.str("city_id"))));
        s.on("enjoy", "get_good_enjoy_list", r -> {
            List<JsonObject> out = new ArrayList<>();
            for (JsonObject link : links(r, "good_id", r.str("good_id"))) {
                JsonObject store = r.store.byId("enjoy_stores", Store.str(link, "store_id"));
                if (store != null && !out.contains(store)) out.add(store);
            }
            return out;
        });
        s.on("enjoy", "load_enjoy_good_list", r -> goods(r, links(r, "store_id", r.str("id"))));
        s.on("enjoy", "load_recommend_good", r -> goods(r, r.has("id") ? links(r, "type_id", r.str("id")) : r.store.rows("enjoy_goods")));
        s.on("enjoy", "load_enjoyment_good", EnjoyApi::storeGoods);
        s.on("enjoy", "load_good_detail", r -> {
            JsonObject good = r.store.byId("goods", r.str("good_id"));
            if (good == null || links(r, "good_id", r.str("good_id")).isEmpty()) throw new ApiError(1, "商品不存在");
            return detail(r, good);
        });
    }

    private static double dec(String v) {
        try {
            return Double.parseDouble(v.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** Great-circle distance in km. */
    private static double distance(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 6371 * 2 * Math.asin(Math.sqrt(a));
    }

    private static List<JsonObject> links(Req r, String field, String value) {
        return r.store.where("enjoy_goods", l -> Store.str(l, field).equals(value));
    }

    /** The distinct goods of the links, as GoodItem rows. */
    private static JsonArray goods(Req r, List<JsonObject> links) {
        Set<String> ids = new LinkedHashSet<>();
        for (JsonObject link : links) ids.add(Store.str(link, "good_id"));
        JsonArray out = new JsonArray();
        for (String id : ids) {
            JsonObject good = r.store.byId("goods", id);
            if (good != null) out.add(GoodsApi.item(r.store, good));
        }
        return out;
    }

    /** A store with its goods grouped by enjoy type. */
    private static Object storeGoods(Req r) throws ApiError {
        JsonObject store = r.store.byId("enjoy_stores", r.str("enjoy_id"));
        if (store == null) throw new ApiError(1, "门店不存在");
        JsonObject out = new JsonObject();
        for (String f : new String[]{"name", "link_phone", "address"}) out.addProperty(f, Store.str(store, f));
        JsonArray list = new JsonArray();
        for (JsonObject type : r.store.rows("enjoy_types")) {
            List<JsonObject> links = r.store.where("enjoy_goods", l -> Store.str(l, "store_id").equals(Store.str(store, "id"))
                    && Store.str(l, "type_id").equals(Store.str(type, "id")));
            if (links.isEmpty()) continue;
            JsonObject cate = type.deepCopy();
            cate.add("list", goods(r, links));
            list.add(cate);
        }
        out.add("list", list);
        return out;
    }

    /** The parts of a GoodDetail the store-good screen shows: names, pictures (comma-separated), price and text. */
    private static JsonObject detail(Req r, JsonObject good) {
        JsonObject d = GoodsApi.item(r.store, good);
        d.addProperty("images", Store.str(good, "images"));
        d.addProperty("detail", Store.str(good, "detail"));
        return d;
    }
}
