/*
 * Reads the JSON that terminals and backup files carry, through Android's org.json. parse gives a
 * JSONObject, a JSONArray or a plain value; navigate walks object keys and returns null where a key
 * is missing; asList gives an array's items (an empty list for anything else); getString and
 * getLong read a value at a path, giving "" or 0 when it is missing or unreadable.
 */
package unnamed;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.util.ArrayList;
import java.util.List;

public abstract class JsonParser {
    public static Object parse(String text) {
        try {
            return new JSONTokener(text == null ? "" : text.trim()).nextValue();
        } catch (JSONException e) {
            throw new IllegalArgumentException("not JSON: " + e.getMessage(), e);
        }
    }

    public static Object navigate(Object root, String... path) {
        Object node = root;
        for (String key : path) {
            if (!(node instanceof JSONObject)) return null;
            node = ((JSONObject) node).opt(key);
        }
        return node == JSONObject.NULL ? null : node;
    }

    public static List<Object> asList(Object node) {
        List<Object> items = new ArrayList<Object>();
        if (node instanceof JSONArray) {
            JSONArray array = (JSONArray) node;
            for (int i = 0; i < array.length(); i++) items.add(array.opt(i));
        }
        return items;
    }

    public static String getString(Object root, String... path) {
        Object value = navigate(root, path);
        return value == null || value instanceof JSONObject || value instanceof JSONArray
                ? "" : String.valueOf(value);
    }

    public static long getLong(Object root, String... path) {
        Object value = navigate(root, path);
        if (value instanceof Number) return ((Number) value).longValue();
        if (value instanceof Boolean) return ((Boolean) value) ? 1L : 0L;
        try {
            return value == null ? 0L : (long) Double.parseDouble(String.valueOf(value).trim());
        } catch (NumberFormatException e) {
            return 0L;
        }
    }
}
