/* Part of the shop server stand-in (see ShopServer): one call's parameters, with the readers the actions share. */
package com.pelnodor.franchise.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;

public final class Req {
    final ShopServer server;
    final Store store;
    final byte[] body;
    final Map<String, String> params = new HashMap<>();
    /** Uploaded files: field name to the URL they are served under. */
    final Map<String, String> files = new HashMap<>();

    Req(ShopServer server, byte[] body) {
        this.server = server;
        this.store = server.store;
        this.body = body;
    }

    /** The parameter, or "" when it is missing. */
    String str(String name) {
        String v = params.get(name);
        return v == null ? "" : v;
    }

    boolean has(String name) {
        String v = params.get(name);
        return v != null && !v.isEmpty() && !v.equals("null");
    }

    /** The parameter as a number, or def when it is missing or not a number. */
    long num(String name, long def) {
        try {
            return Long.parseLong(str(name).trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /** The parameter, which must be there: else error_code 1 with the message. */
    String need(String name, String message) throws ApiError {
        if (!has(name)) throw new ApiError(1, message);
        return str(name);
    }

    /** The user that the call names by "uid" or "user_id"; error_code 1 when there is none. */
    JsonObject user() throws ApiError {
        String id = has("uid") ? str("uid") : str("user_id");
        JsonObject u = store.byId("users", id);
        if (u == null) throw new ApiError(1, "用户不存在");
        return u;
    }

    /** The page that "page" (1-based) and "limit" ask for; limit rows whenever more exist. */
    JsonArray page(Iterable<? extends Object> rows) {
        long page = Math.max(1, num("page", 1));
        long limit = Math.max(1, num("limit", 10));
        JsonArray out = new JsonArray();
        long index = 0;
        for (Object row : rows) {
            if (index >= (page - 1) * limit && index < page * limit) out.add(Store.json(row));
            index++;
        }
        return out;
    }
}
