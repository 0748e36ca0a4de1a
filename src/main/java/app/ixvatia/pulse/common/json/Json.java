/*
 * Builds and reads the JSON that goes to and comes from the Pulse API, with Gson doing the
 * writing and parsing. Obj and Arr are small builders whose toString is compact JSON; parseObject
 * turns a response body into plain maps, lists, strings, numbers and booleans, and the static
 * readers pick one typed value out of such a map.
 */
package app.ixvatia.pulse.common.json;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.ToNumberPolicy;

import java.util.List;
import java.util.Map;

/**
 * JSON building and reading for the API client and the model classes.
 */
public final class Json {

    /** Whole numbers come back as Long and the rest as Double, never as Gson's lazy numbers. */
    private static final Gson GSON = new GsonBuilder()
            .setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE)
            .create();

    private Json() {
    }

    /** Thrown when text is not a JSON object. */
    public static final class JsonException extends RuntimeException {
        JsonException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    public static Obj obj() {
        return new Obj();
    }

    public static Arr arr() {
        return new Arr();
    }

    /** A JSON object under construction; keys keep the order they were put in. */
    public static final class Obj {
        private final JsonObject object = new JsonObject();

        /** A String, Number, Boolean, Obj or Arr; null is written as JSON null. */
        public Obj put(String key, Object value) {
            object.add(key, element(value));
            return this;
        }

        public boolean isEmpty() {
            return object.size() == 0;
        }

        @Override
        public String toString() {
            return object.toString();
        }
    }

    /** A JSON array under construction. */
    public static final class Arr {
        private final JsonArray array = new JsonArray();

        /** Takes the same values as {@link Obj#put}. */
        public Arr add(Object value) {
            array.add(element(value));
            return this;
        }

        public int size() {
            return array.size();
        }

        @Override
        public String toString() {
            return array.toString();
        }
    }

    private static JsonElement element(Object value) {
        if (value == null) return JsonNull.INSTANCE;
        if (value instanceof Obj o) return o.object;
        if (value instanceof Arr a) return a.array;
        if (value instanceof String s) return new JsonPrimitive(s);
        if (value instanceof Number n) return new JsonPrimitive(n);
        if (value instanceof Boolean b) return new JsonPrimitive(b);
        throw new IllegalArgumentException("not a JSON value: " + value.getClass().getName());
    }

    /** Parses a JSON object; empty text, another JSON type or malformed text throws. */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> parseObject(String text) {
        Object value;
        try {
            value = GSON.fromJson(text, Object.class);
        } catch (JsonParseException e) {
            throw new JsonException("malformed JSON", e);
        }
        if (!(value instanceof Map<?, ?> map)) throw new JsonException("not a JSON object", null);
        return (Map<String, Object>) map;
    }

    /** The string under {@code key}, or null when absent or not a string. */
    public static String str(Map<String, Object> json, String key) {
        return json.get(key) instanceof String s ? s : null;
    }

    /** The number under {@code key} as an Integer, or null when absent or not a number. */
    public static Integer intVal(Map<String, Object> json, String key) {
        return json.get(key) instanceof Number n ? n.intValue() : null;
    }

    /** The array under {@code key}, or null when absent or not an array. */
    @SuppressWarnings("unchecked")
    public static List<Object> list(Map<String, Object> json, String key) {
        return json.get(key) instanceof List<?> l ? (List<Object>) l : null;
    }

    /** The object under {@code key}, or null when absent or not an object. */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> map(Map<String, Object> json, String key) {
        return json.get(key) instanceof Map<?, ?> m ? (Map<String, Object>) m : null;
    }
}
