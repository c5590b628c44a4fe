package ElveRen;

import java.util.Map;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

/**
 * A thin reader over Gson. Paths: "/" is the root, "/name/other" members, "[n]" (from 1) array
 * items; repeated slashes count as one.
 */
public class JsonHelper {
    private JsonElement root;
    private JsonElement current;
    private String xpath = "/";
    private String name = Utils.EMPTY_STRING;

    public void reset() {
        root = null;
        current = null;
        xpath = "/";
        name = Utils.EMPTY_STRING;
    }

    /** The helper always builds the tree; kept for its callers. */
    public void setBuildDom(boolean value) {
    }

    /** Parser options ("name=value") of the callers; this helper needs none. */
    public void config(String option) {
    }

    public void parse(String text) throws AuthException {
        root = parseJson(text);
        // Each parse points the cursor back at the root.
        current = root;
    }

    /** The JSON tree of the text. */
    static JsonElement parseJson(String text) throws AuthException {
        try {
            return JsonParser.parseString(text);
        } catch (RuntimeException e) {
            // A malformed text makes Gson throw a runtime exception, which is turned into an
            // AuthException here.
            throw ErrorFactory.wrap(e, new ErrorMessage("Invalid JSON: " + StringUtils.getMessage(e)));
        }
    }

    public void setXPath(String path) throws AuthException {
        JsonElement e = root;
        String last = Utils.EMPTY_STRING;
        // Empty steps are dropped, so "//a" reads as "/a" and "/" selects the root.
        for (String part : StringUtils.splitText(path, true, "/", true)) {
            // A bracket step on an element that is not an array is looked up as a member name.
            if (part.startsWith("[") && e != null && e.isJsonArray()) {
                // Items are numbered from 1, so "[1]" is index 0. An unreadable number becomes -1
                // and is not found.
                int index = StringUtils.parseInt(part.substring(1, part.length() - 1), 0) - 1;
                JsonArray a = e.getAsJsonArray();
                e = (index >= 0 && index < a.size()) ? a.get(index) : null;
            } else {
                e = (e != null && e.isJsonObject()) ? e.getAsJsonObject().get(part) : null;
                // An array step keeps the last member name, so "/items/[2]" has the name "items".
                last = part;
            }
            // A failed step throws before the cursor, path and name change, so they keep their
            // previous values.
            if (e == null) {
                throw ExceptionBuilder.newError("No JSON element at " + path + ".");
            }
        }
        current = e;
        xpath = path;
        name = last;
    }

    public String getXPath() {
        return xpath;
    }

    public int getChildCount() {
        // Call this only after parse, because the cursor is null before it.
        if (current.isJsonObject()) {
            return current.getAsJsonObject().size();
        }
        return current.isJsonArray() ? current.getAsJsonArray().size() : 0;
    }

    /** The path step of the i-th child: its member name, or "[i+1]" in an array. */
    public String getChildPath(int i) {
        if (current.isJsonArray()) {
            return "[" + (i + 1) + "]";
        }
        int n = 0;
        // Members are counted in the order Gson keeps them. An index past the end gives null.
        for (Map.Entry<String, JsonElement> m : current.getAsJsonObject().entrySet()) {
            if (n++ == i) {
                return m.getKey();
            }
        }
        return null;
    }

    /** OBJECT, ARRAY, STRING, NUMBER, BOOLEAN or NULL. */
    public String getElementType() {
        if (current.isJsonNull()) {
            return "NULL";
        }
        if (current.isJsonPrimitive()) {
            JsonPrimitive p = current.getAsJsonPrimitive();
            // A primitive that is neither a string nor a number is a boolean.
            return p.isString() ? "STRING" : p.isNumber() ? "NUMBER" : "BOOLEAN";
        }
        return current.isJsonObject() ? "OBJECT" : "ARRAY";
    }

    public String getElementName() {
        return name;
    }

    /** The text of a value, or the JSON text of an object or array. */
    public String getElementValue() {
        // A string is returned without quotes; an object or array is returned as compact JSON.
        return current.isJsonPrimitive() ? current.getAsString() : current.toString();
    }
}
