/*
 * Part of the shop server stand-in (see ShopServer): the team. Fans are the users a user recommended (users'
 * recommender_id), pushers those of them who are salesmen; shops (id = the owner's user id) have a recommender, so a
 * user's shops are the ones he recommended, indirect shops the ones his fans recommended, and an agent's shops the
 * ones in his agent areas (agent_areas: districts).
 */
package com.pelnodor.franchise.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;

final class TeamApi {
    private TeamApi() {
    }

    static void register(ShopServer s) {
        s.on("fans", "fans_lists", r -> r.page(map(fans(r, r.user()), u -> {
            JsonObject item = new JsonObject();
            item.addProperty("icon", Store.str(u, "icon"));
            item.addProperty("nickname", Store.str(u, "nickname"));
            item.addProperty("access_datetime", Store.str(u, "access_time"));
            item.addProperty("register_datetime", Store.str(u, "register_time"));
            return item;
        })));
        s.on("franchise_user", "get_recommend_pusher_lists", r -> r.page(map(pushers(r), TeamApi::pusher)));
        s.on("franchise_user", "get_recommend_pusher_number", r -> count("total", pushers(r)));
        s.on("franchise_user", "get_recommend_shop_lists", r -> r.page(map(recommended(r), s2 -> shop(r, s2))));
        s.on("franchise_user", "get_recommend_shop_count", r -> count("count", recommended(r)));
        s.on("franchise_user", "get_indirect_shop_lists", r -> r.page(map(indirect(r), s2 -> shop(r, s2))));
        s.on("franchise_user", "get_indirect_shop_count", r -> count("total", indirect(r)));
        s.on("FranchiseUser", "get_agent_list", r -> r.page(map(agentShops(r), s2 -> center(r, s2))));
        s.on("franchise_user", "get_agent_count", r -> count("count", agentShops(r)));
        s.on("franchise_user", "get_agent_area", TeamApi::agentArea);
        s.on("franchise_user", "get_recommend_indirect_count", TeamApi::indirectCount);
        s.on("franchise_user", "get_user_level_info", r -> UserApi.finance(r.store, r.user()));
        s.on("franchise_user", "get_poster_info", r -> {
            JsonObject user = r.user();
            Map<String, String> d = new LinkedHashMap<>();
            d.put("image", Store.str(r.store.rows("finance_config").get(0), "poster_image"));
            d.put("qrcode", r.server.base() + "/wap/join/index.html?recommend_uid=" + Store.str(user, "id"));
            return d;
        });
        // A user's client orders: the orders his direct recommendation bonus (type 1) came from.
        s.on("FranchiseFans", "client_order", r -> r.page(map(FinanceApi.newest(r.store.where("commissions",
                c -> FinanceApi.mine(r, c) && Store.str(c, "type").equals("1"))), c -> FinanceApi.teamOrder(r, c))));
    }

    private static List<JsonObject> map(List<JsonObject> rows, Function<JsonObject, JsonObject> f) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject row : rows) out.add(f.apply(row));
        return out;
    }

    private static Map<String, String> count(String key, List<?> rows) {
        Map<String, String> d = new LinkedHashMap<>();
        d.put(key, String.valueOf(rows.size()));
        return d;
    }

    /** The users the user recommended, newest first. */
    private static List<JsonObject> fans(Req r, JsonObject user) {
        List<JsonObject> rows = r.store.where("users", u -> Store.str(u, "recommender_id").equals(Store.str(user, "id")));
        rows.sort(Comparator.comparing((JsonObject u) -> Store.str(u, "register_time")).reversed());
        return rows;
    }

    private static boolean named(Req r, JsonObject row, String... fields) {
        for (String f : fields) if (Store.str(row, f).contains(r.str("name"))) return true;
        return false;
    }

    /** The caller's fans who are salesmen, under the name and register-date filters. */
    private static List<JsonObject> pushers(Req r) throws ApiError {
        List<JsonObject> rows = fans(r, r.user());
        rows.removeIf(u -> Store.num(u, "is_salesman") != 1 || !named(r, u, "nickname", "name", "mobile")
                || !FinanceApi.inDates(Store.str(u, "register_time"), r.str("start_date"), r.str("end_date")));
        return rows;
    }

    private static JsonObject pusher(JsonObject u) {
        JsonObject item = new JsonObject();
        for (String f : new String[]{"id", "nickname", "icon", "username"}) item.addProperty(f, Store.str(u, f));
        item.addProperty("create_time", Store.str(u, "register_time"));
        item.addProperty("register_datetime", Store.str(u, "register_time"));
        item.addProperty("access_datetime", Store.str(u, "access_time"));
        return item;
    }

    /** The shops passing the filters of the shop screens (name, opening dates, validity type, area), newest first. */
    private static List<JsonObject> shops(Req r, Predicate<JsonObject> whose) {
        String today = LocalDate.now().toString(), soon = LocalDate.now().plusDays(30).toString();
        long type = r.num("type", 0);
        List<JsonObject> rows = r.store.where("shops", s -> whose.test(s) && named(r, s, "name", "link_man", "link_phone")
                && FinanceApi.inDates(Store.str(s, "p_start_time"), r.str("start_date"), r.str("end_date"))
                && (type == 0 || type == (Store.str(s, "p_end_time").compareTo(today) < 0 ? 3
                        : Store.str(s, "p_end_time").compareTo(soon) <= 0 ? 2 : 1)));
        for (String area : new String[]{"province", "city", "district"}) {
            if (r.has(area)) rows.removeIf(s -> !Store.str(s, area).equals(r.str(area)));
        }
        rows.sort(Comparator.comparing((JsonObject s) -> Store.str(s, "p_start_time")).reversed());
        return rows;
    }

    private static List<JsonObject> recommended(Req r) throws ApiError {
        String id = Store.str(r.user(), "id");
        return shops(r, s -> Store.str(s, "recommend_uid").equals(id));
    }

    /** Shops recommended by the caller's fans, or by one of them (recommend_uid). */
    private static List<JsonObject> indirect(Req r) throws ApiError {
        List<String> ids = new ArrayList<>();
        for (JsonObject fan : fans(r, r.user())) ids.add(Store.str(fan, "id"));
        if (r.has("recommend_uid")) ids.retainAll(List.of(r.str("recommend_uid")));
        return shops(r, s -> ids.contains(Store.str(s, "recommend_uid")));
    }

    private static List<JsonObject> agentShops(Req r) throws ApiError {
        List<String> districts = new ArrayList<>();
        String id = Store.str(r.user(), "id");
        for (JsonObject a : r.store.where("agent_areas", a -> Store.str(a, "user_id").equals(id))) districts.add(Store.str(a, "district"));
        return shops(r, s -> districts.contains(Store.str(s, "district")));
    }

    /** A shop as a ShopItem; an owner who is a user lends his nickname, icon and account. */
    private static JsonObject shop(Req r, JsonObject s) {
        JsonObject item = s.deepCopy();
        JsonObject owner = r.store.byId("users", Store.str(s, "user_id"));
        if (owner != null) {
            for (String f : new String[]{"nickname", "icon", "username", "mobile"}) item.addProperty(f, Store.str(owner, f));
        }
        return item;
    }

    /** A shop as a FranchiseItem of the agent's list, with its recommender. */
    private static JsonObject center(Req r, JsonObject s) {
        JsonObject shop = shop(r, s);
        JsonObject item = new JsonObject();
        for (String f : new String[]{"id", "name", "province_name", "city_name", "district_name", "address", "link_man",
                "link_phone", "username", "icon", "nickname"}) {
            item.addProperty(f, Store.str(shop, f));
        }
        item.addProperty("pid", Store.str(s, "recommend_uid"));
        item.addProperty("create_time", Store.str(s, "p_start_time"));
        item.addProperty("register_datetime", Store.str(s, "p_start_time"));
        item.addProperty("valid_datetime", Store.str(s, "p_end_time"));
        JsonObject owner = r.store.byId("users", Store.str(s, "user_id"));
        item.addProperty("access_datetime", owner == null ? "" : Store.str(owner, "access_time"));
        JsonObject rec = r.store.byId("users", Store.str(s, "recommend_uid"));
        item.addProperty("recommend_icon", rec == null ? "" : Store.str(rec, "icon"));
        item.addProperty("recommend_nickname", rec == null ? "" : Store.str(rec, "nickname"));
        item.addProperty("recommend_username", rec == null ? "" : Store.str(rec, "username"));
        return item;
    }

    /** The agent's districts as a province / city / district tree. */
    private static JsonArray agentArea(Req r) throws ApiError {
        String id = Store.str(r.user(), "id");
        JsonArray provinces = new JsonArray();
        for (JsonObject a : r.store.where("agent_areas", a -> Store.str(a, "user_id").equals(id))) {
            JsonObject district = r.store.byId("regions", Store.str(a, "district"));
            JsonObject city = district == null ? null : r.store.byId("regions", Store.str(district, "pid"));
            JsonObject province = city == null ? null : r.store.byId("regions", Store.str(city, "pid"));
            if (province == null) continue;
            JsonArray cities = child(provinces, province).getAsJsonArray("children");
            child(child(cities, city).getAsJsonArray("children"), district);
        }
        return provinces;
    }

    /** The node of the region in the list (added if missing), with a children list. */
    private static JsonObject child(JsonArray list, JsonObject region) {
        for (int i = 0; i < list.size(); i++) {
            if (Store.str(list.get(i).getAsJsonObject(), "id").equals(Store.str(region, "id"))) return list.get(i).getAsJsonObject();
        }
        JsonObject node = new JsonObject();
        node.addProperty("id", Store.str(region, "id"));
        node.addProperty("name", Store.str(region, "name"));
        node.add("children", new JsonArray());
        list.add(node);
        return node;
    }

    /** The recommendation dashboard: pushers and indirect shops by day and month, and the indirect bonus (type 2). */
    private static Object indirectCount(Req r) throws ApiError {
        LocalDate today = LocalDate.now(), yesterday = today.minusDays(1), month = today.withDayOfMonth(1);
        String[][] spans = {{"", ""}, {today.toString(), today.toString()}, {yesterday.toString(), yesterday.toString()},
                {month.toString(), today.toString()}, {month.minusMonths(1).toString(), month.minusDays(1).toString()}};
        List<JsonObject> pushers = pushers(r), shops = indirect(r);
        Map<String, String> person = new LinkedHashMap<>();
        String[] personKeys = {"total", "today", "yesterday", "month"};
        for (int i = 0; i < personKeys.length; i++) {
            String[] span = spans[i];
            person.put("pusher_" + personKeys[i] + "_count", String.valueOf(pushers.stream()
                    .filter(u -> FinanceApi.inDates(Store.str(u, "register_time"), span[0], span[1])).count()));
            person.put("franchisee_" + personKeys[i] + "_count", String.valueOf(shops.stream()
                    .filter(s -> FinanceApi.inDates(Store.str(s, "p_start_time"), span[0], span[1])).count()));
        }
        Map<String, String> money = new LinkedHashMap<>();
        String[] moneyKeys = {"total", "today", "yesterday", "this_month", "last_month"};
        for (int i = 0; i < moneyKeys.length; i++) {
            List<JsonObject> rows = FinanceApi.paidBetween(r, spans[i][0], spans[i][1], 2);
            if (i > 0) money.put(moneyKeys[i] + "_count", String.valueOf(rows.size()));
            money.put(moneyKeys[i] + "_amount", FinanceApi.sum(rows));
        }
        Map<String, Object> d = new LinkedHashMap<>();
        d.put("person", person);
        d.put("money", money);
        return d;
    }
}
