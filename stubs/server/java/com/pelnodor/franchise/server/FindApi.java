/* Part of the shop server stand-in (see ShopServer): the find tab's article classes and articles, and the news list. */
package com.pelnodor.franchise.server;

import com.google.gson.JsonObject;

import java.util.Comparator;
import java.util.List;

final class FindApi {
    private FindApi() {
    }

    static void register(ShopServer s) {
        s.on("find", "load_find_class", r -> r.store.rows("find_classes"));
        // A class id of "null" (no class passed on) lists the articles of every class.
        s.on("find", "load_article", r -> r.page(articles(r, "find", r.has("id") ? r.str("id") : null)));
        s.on("find", "load_information", r -> r.page(articles(r, "information", null)));
    }

    /** The articles of a kind (and class), newest first. */
    private static List<JsonObject> articles(Req r, String kind, String classId) {
        List<JsonObject> rows = r.store.where("articles", a -> Store.str(a, "kind").equals(kind)
                && (classId == null || Store.str(a, "class_id").equals(classId)));
        rows.sort(Comparator.comparing((JsonObject a) -> Store.str(a, "create_time")).reversed());
        return rows;
    }
}
