/*
 * Part of the shop server stand-in (see ShopServer): the in-memory store, tables of JSON rows seeded from seed.json
 * (one object of tables, each an array of rows with an "id"). Actions read and change it under the server's lock.
 */
package com.pelnodor.franchise.server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;

public final class Store {
    private static final Gson GSON = new Gson();
    /** The day the seed's shop stands on: its dates move by the days since, so that its "today" is today. */
    private static final LocalDate SEED_DAY = LocalDate.of(2026, 12, 16);
    private final JsonObject tables;

    Store(JsonObject tables) {
        this.tables = tables;
    }

    /** A new store holding the seed data, its dates moved by the days since SEED_DAY. */
    public static Store seeded() {
        try (Reader in = new InputStreamReader(Store.class.getResourceAsStream("/seed.json"), StandardCharsets.UTF_8)) {
            Store store = new Store(GSON.fromJson(in, JsonObject.class));
            long days = ChronoUnit.DAYS.between(SEED_DAY, LocalDate.now());
            store.changeEachValue(v -> moved(v, days));
            return store;
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A date (yyyy-MM-dd, with or without a time) moved by days; any other value as it is. */
    private static JsonElement moved(JsonElement v, long days) {
        if (!v.isJsonPrimitive() || !v.getAsString().matches("\\d{4}-\\d\\d-\\d\\d.*")) return v;
        String date = v.getAsString();
        return new JsonPrimitive(LocalDate.parse(date.substring(0, 10)).plusDays(days) + date.substring(10));
    }

    /** The seed's pictures are bare file names (one, or a list by commas): each becomes a URL under base + "/source/". */
    void pictureUrls(String base) {
        changeEachValue(v -> url(base, v));
    }

    private static JsonElement url(String base, JsonElement v) {
        if (v.isJsonArray()) for (int i = 0; i < v.getAsJsonArray().size(); i++) v.getAsJsonArray().set(i, url(base, v.getAsJsonArray().get(i)));
        return v.isJsonPrimitive() && v.getAsString().matches("[\\w.-]+\\.(png|jpg)(,[\\w.-]+\\.(png|jpg))*")
                ? new JsonPrimitive(base + "/source/" + v.getAsString().replace(",", "," + base + "/source/")) : v;
    }

    /** Each value of each row of each table becomes what change makes of it. */
    private void changeEachValue(UnaryOperator<JsonElement> change) {
        for (String table : tables.keySet()) {
            for (JsonObject row : rows(table)) {
                for (Map.Entry<String, JsonElement> f : row.entrySet()) f.setValue(change.apply(f.getValue()));
            }
        }
    }

    static JsonElement json(Object o) {
        return o instanceof JsonElement ? (JsonElement) o : GSON.toJsonTree(o);
    }

    /** The rows of a table (created empty when the seed has none): a copy of the list, holding the stored rows. */
    List<JsonObject> rows(String table) {
        if (!tables.has(table)) tables.add(table, new JsonArray());
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : tables.getAsJsonArray(table)) out.add(e.getAsJsonObject());
        return out;
    }

    List<JsonObject> where(String table, Predicate<JsonObject> test) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject row : rows(table)) if (test.test(row)) out.add(row);
        return out;
    }

    JsonObject byId(String table, String id) {
        for (JsonObject row : rows(table)) if (str(row, "id").equals(id)) return row;
        return null;
    }

    /** Adds the row under the next free id, which it answers. */
    String insert(String table, JsonObject row) {
        long next = 1;
        for (JsonObject r : rows(table)) next = Math.max(next, num(r, "id") + 1);
        row.addProperty("id", String.valueOf(next));
        tables.getAsJsonArray(table).add(row);
        return String.valueOf(next);
    }

    void delete(String table, JsonObject row) {
        tables.getAsJsonArray(table).remove(row);
    }

    /** A new row of the given fields. */
    static JsonObject row(Map<String, ?> fields) {
        return GSON.toJsonTree(fields).getAsJsonObject();
    }

    static String str(JsonObject row, String field) {
        JsonElement e = row.get(field);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    static long num(JsonObject row, String field) {
        try {
            return Long.parseLong(str(row, field).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    static double dec(JsonObject row, String field) {
        try {
            return Double.parseDouble(str(row, field).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
