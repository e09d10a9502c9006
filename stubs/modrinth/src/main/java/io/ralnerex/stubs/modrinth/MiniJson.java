// Stand-in Modrinth: JSON for its catalogue files and answers, handed on to Gson.
package io.ralnerex.stubs.modrinth;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Objects read as maps, arrays as lists, numbers as Long or Double. */
final class MiniJson {
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().serializeNulls()
            .setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create();

    private MiniJson() {}

    static Object parse(String text) { return GSON.fromJson(text, Object.class); }

    @SuppressWarnings("unchecked")
    static Map<String, Object> obj(Object value) { return value instanceof Map ? (Map<String, Object>) value : new LinkedHashMap<>(); }

    @SuppressWarnings("unchecked")
    static List<Object> arr(Object value) { return value instanceof List ? (List<Object>) value : new ArrayList<>(); }

    static String str(Object value, String fallback) { return value == null ? fallback : value.toString(); }

    static String write(Object value) { return GSON.toJson(value); }
}
