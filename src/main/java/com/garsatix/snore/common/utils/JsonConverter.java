package com.garsatix.snore.common.utils;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * JSON to and from objects with Gson.
 */
public class JsonConverter {
    private static final Gson GSON = new Gson();

    public static String toJson(Object object) {
        return GSON.toJson(object);
    }

    public static <T> T fromJson(String json, Class<T> type) {
        return GSON.fromJson(json, type);
    }

    /**
     * A JSON array as a modifiable list; null or empty JSON gives an empty list.
     */
    public static <T> List<T> getListFromJSON(String json, Class<T[]> arrayType) {
        T[] array = GSON.fromJson(json, arrayType);
        return array == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(array));
    }
}
