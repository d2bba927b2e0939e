/*
 * Part of the shop server stand-in (see ShopServer): the user's delivery addresses and the regions (province, city,
 * district, street: rows of id, pid, name; pid "0" for provinces).
 */
package com.pelnodor.franchise.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.List;

final class AddressApi {
    private static final String[] FIELDS = {"consignee", "tel", "province", "city", "district", "street", "address"};

    private AddressApi() {
    }

    static void register(ShopServer s) {
        s.on("FranchiseGood", "user_address", r -> {
            JsonArray out = new JsonArray();
            for (JsonObject a : of(r.store, Store.str(r.user(), "id"))) out.add(item(r.store, a));
            return out;
        });
        s.on("FranchiseGood", "add_user_address", r -> {
            JsonObject user = r.user();
            JsonObject a = new JsonObject();
            a.addProperty("user_id", Store.str(user, "id"));
            fill(r, a);
            r.store.insert("addresses", a);
            keepOneDefault(r.store, a);
            return "添加成功";
        });
        s.on("FranchiseGood", "edit_user_address", r -> {
            JsonObject a = mine(r);
            fill(r, a);
            keepOneDefault(r.store, a);
            return "修改成功";
        });
        s.on("FranchiseGood", "del_user_address", r -> {
            r.store.delete("addresses", mine(r));
            return "删除成功";
        });
        s.on("Good", "get_district", r -> r.store.rows("regions"));
        s.on("system", "get_city", r -> children(r.store, "0", 3));
    }

    static List<JsonObject> of(Store store, String uid) {
        return store.where("addresses", a -> Store.str(a, "user_id").equals(uid));
    }

    private static JsonObject mine(Req r) throws ApiError {
        JsonObject user = r.user();
        JsonObject a = r.store.byId("addresses", r.str("id"));
        if (a == null || !Store.str(a, "user_id").equals(Store.str(user, "id"))) throw new ApiError(1, "地址不存在");
        return a;
    }

    /** The form's fields: consignee, phone, the region ids (street optional) and the detail; state "1" = default. */
    private static void fill(Req r, JsonObject a) throws ApiError {
        r.need("consignee", "请输入收货人");
        if (!r.str("tel").matches("1\\d{10}")) throw new ApiError(1, "请输入正确的手机号");
        for (String f : new String[]{"province", "city", "district"}) {
            JsonObject region = r.store.byId("regions", r.str(f));
            if (region == null) throw new ApiError(1, "请选择所在地区");
        }
        JsonObject city = r.store.byId("regions", r.str("city"));
        JsonObject district = r.store.byId("regions", r.str("district"));
        if (!Store.str(city, "pid").equals(r.str("province")) || !Store.str(district, "pid").equals(r.str("city"))) {
            throw new ApiError(1, "所在地区有误");
        }
        r.need("address", "请输入详细地址");
        for (String f : FIELDS) a.addProperty(f, r.has(f) ? r.str(f) : "");
        a.addProperty("state", r.str("state").equals("1") ? "1" : "0");
    }

    /** A default address clears the others' default. */
    private static void keepOneDefault(Store store, JsonObject a) {
        if (!Store.str(a, "state").equals("1")) return;
        for (JsonObject o : of(store, Store.str(a, "user_id"))) if (o != a) o.addProperty("state", "0");
    }

    static String name(Store store, String regionId) {
        JsonObject region = regionId.isEmpty() ? null : store.byId("regions", regionId);
        return region == null ? "" : Store.str(region, "name");
    }

    /** As AddressItem: the region ids, and area = the region names. */
    static JsonObject item(Store store, JsonObject a) {
        JsonObject o = new JsonObject();
        o.addProperty("id", Store.str(a, "id"));
        for (String f : FIELDS) o.addProperty(f, Store.str(a, f));
        o.addProperty("state", Store.str(a, "state"));
        StringBuilder area = new StringBuilder();
        for (String f : new String[]{"province", "city", "district", "street"}) area.append(name(store, Store.str(a, f)));
        o.addProperty("area", area.toString());
        return o;
    }

    /** The region tree under pid, levels deep, as ProvinceItem / CityItem2 / AreaItem. */
    private static JsonArray children(Store store, String pid, int levels) {
        JsonArray out = new JsonArray();
        for (JsonObject region : store.where("regions", g -> Store.str(g, "pid").equals(pid))) {
            JsonObject o = new JsonObject();
            o.addProperty("id", Store.str(region, "id"));
            o.addProperty("name", Store.str(region, "name"));
            if (levels > 1) o.add("children", children(store, Store.str(region, "id"), levels - 1));
            out.add(o);
        }
        return out;
    }
}
