/*
 * Both methods delegate to one shared Gson instance. jsonToList takes a full generic Type, such as
 * one from a TypeToken, so a list's element type survives erasure.
 */
package com.pelnodor.franchise.utils;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

/**
 * Gson wrappers; both return null for null or unparseable text.
 */
public class JsonParser {
    private static final Gson GSON = new Gson();

    public static <T> T jsonToList(String json, Type type) {
        try {
            return GSON.fromJson(json, type);
        } catch (JsonParseException e) {
            return null;
        }
    }

    public static <T> T jsonToBean(String json, Class<T> clazz) {
        try {
            return GSON.fromJson(json, clazz);
        } catch (JsonParseException e) {
            return null;
        }
    }
}
