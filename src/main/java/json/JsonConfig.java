/*
 * Wraps one parsed org.json value so callers can walk and read it without null checks or
 * exceptions. path and at return a shared MISSING node for absent keys or out-of-range indexes, so
 * chains like path("a").at(0).asText() simply end in "" or the given default. get is the only
 * lookup that returns null. The as* readers coerce between numbers, booleans and numeric or
 * boolean strings.
 */
package json;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * JSONの節。無い節（missing）はpath・atで返り、asTextは""になる
 */
public final class JsonConfig {
    /**
     * This is the shared absent node; its null value makes every reader fall back to its empty or
     * default result.
     */
    private static final JsonConfig MISSING = new JsonConfig(null);

    private final Object value;

    JsonConfig(Object value) {
        this.value = value;
    }

    /** 名前の子。無ければnull */
    public JsonConfig get(String name) {
        if (value instanceof JSONObject && ((JSONObject) value).has(name)) {
            return new JsonConfig(((JSONObject) value).opt(name));
        }
        return null;
    }

    /** 名前の子。無ければmissing */
    public JsonConfig path(String name) {
        JsonConfig child = get(name);
        return child != null ? child : MISSING;
    }

    /** 配列の要素。無ければmissing */
    public JsonConfig at(int index) {
        // Negative or too-large indexes, and any node that is not an array, yield MISSING instead
        // of throwing.
        if (value instanceof JSONArray && index >= 0 && index < ((JSONArray) value).length()) {
            return new JsonConfig(((JSONArray) value).opt(index));
        }
        return MISSING;
    }

    /** 配列の要素 */
    public Iterator<JsonConfig> elements() {
        List<JsonConfig> list = new ArrayList<>();
        if (value instanceof JSONArray) {
            // Builds a snapshot list of the current elements; a node that is not an array yields
            // an empty iterator.
            for (int i = 0; i < ((JSONArray) value).length(); i++) list.add(at(i));
        }
        return list.iterator();
    }

    public String asText() {
        // Absent nodes and container nodes read as empty text, so parsing them as numbers falls
        // through to the default.
        if (value == null || value instanceof JSONObject || value instanceof JSONArray) return "";
        return String.valueOf(value);
    }

    public int asInt() {
        return asInt(0);
    }

    public int asInt(int defaultValue) {
        // Goes through asDouble and then casts, which truncates toward zero: 2.9 gives 2 and -2.9
        // gives -2.
        return (int) asDouble(defaultValue);
    }

    public double asDouble(double defaultValue) {
        if (value instanceof Number) return ((Number) value).doubleValue();
        // Booleans count as 1 or 0, so true reads as 1.0.
        if (value instanceof Boolean) return (Boolean) value ? 1 : 0;
        try {
            // Text is trimmed before parsing, so " 3.5 " gives 3.5. Empty text from missing or
            // container nodes throws here and returns the default.
            return Double.parseDouble(asText().trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public boolean asBoolean(boolean defaultValue) {
        if (value instanceof Boolean) return (Boolean) value;
        // Any number whose integer part is non-zero is true; intValue truncates, so 0.5 reads as
        // false.
        if (value instanceof Number) return ((Number) value).intValue() != 0;
        String text = asText().trim();
        // Only the exact lowercase words count after trimming; the strings "True" or "1" return
        // the default.
        if (text.equals("true")) return true;
        if (text.equals("false")) return false;
        return defaultValue;
    }
}
