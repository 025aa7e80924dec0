/*
 * Parses JSON text into a JsonConfig root and reports malformed input as IllegalArgumentException.
 */
package json;

import org.json.JSONException;
import org.json.JSONTokener;

/**
 * JSON文字列をJsonConfigの木に変換する
 */
public final class JsonConfigParser {
    public JsonConfig parse(String jsonStr) {
        try {
            // nextValue reads only the first value, so the root may be an object, an array or a
            // single scalar.
            return new JsonConfig(new JSONTokener(jsonStr).nextValue());
        } catch (JSONException e) {
            throw new IllegalArgumentException("JSONではない", e);
        }
    }
}
