/*
 * Part of the shop server stand-in (see ShopServer): messages to one user or (user_id "") to everyone, and which
 * ones each user has read.
 */
package com.pelnodor.franchise.server;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

final class MessageApi {
    private MessageApi() {
    }

    static void register(ShopServer s) {
        s.on("FranchiseUser", "get_message_list", r -> {
            String uid = Store.str(r.user(), "id");
            List<JsonObject> rows = r.store.where("messages", m -> Store.str(m, "user_id").isEmpty() || Store.str(m, "user_id").equals(uid));
            rows.sort((a, b) -> Store.str(b, "create_time").compareTo(Store.str(a, "create_time")));
            List<JsonObject> out = new ArrayList<>();
            for (JsonObject m : rows) {
                JsonObject o = new JsonObject();
                for (String f : new String[]{"id", "cover", "title", "introduce", "url", "create_time"}) o.addProperty(f, Store.str(m, f));
                o.addProperty("read", read(r.store, uid, Store.str(m, "id")) ? "1" : "");
                out.add(o);
            }
            return r.page(out);
        });
        s.on("FranchiseUser", "set_message_read", r -> {
            String uid = Store.str(r.user(), "id");
            JsonObject m = r.store.byId("messages", r.str("id"));
            if (m == null || !(Store.str(m, "user_id").isEmpty() || Store.str(m, "user_id").equals(uid))) throw new ApiError(1, "消息不存在");
            if (!read(r.store, uid, r.str("id"))) {
                JsonObject row = new JsonObject();
                row.addProperty("user_id", uid);
                row.addProperty("message_id", r.str("id"));
                r.store.insert("message_reads", row);
            }
            return "已读";
        });
    }

    private static boolean read(Store store, String uid, String messageId) {
        return !store.where("message_reads", x -> Store.str(x, "user_id").equals(uid) && Store.str(x, "message_id").equals(messageId)).isEmpty();
    }
}
