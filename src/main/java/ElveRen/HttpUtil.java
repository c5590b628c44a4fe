package ElveRen;

import java.util.Hashtable;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * Helpers for connection strings, request headers and JSON answers.
 */
public class HttpUtil {

    /** Reads "name=value;name=value" text; a part without "=" is skipped. */
    public static Hashtable<String, String> parse(String text) {
        Hashtable<String, String> values = new Hashtable<String, String>();
        for (String part : StringUtils.splitText(text, false, ";", true)) {
            int p = part.indexOf('=');
            // p > 0 also skips a part that starts with "=". Names are trimmed and values are not,
            // so "a = b" gives "a" -> " b". A later duplicate name replaces an earlier one.
            if (p > 0) {
                values.put(part.substring(0, p).trim(), part.substring(p + 1));
            }
        }
        return values;
    }

    /**
     * The headers every request of these settings sends: Basic credentials from user and password,
     * and the "customheaders" lines ("Name: value", one a line).
     */
    public static Hashtable<String, String> createHeaders(ClientSettings settings) {
        Hashtable<String, String> headers = new Hashtable<String, String>();
        if (!StringUtils.isNullOrEmpty(settings.getString("user"))) {
            // A header is added only when user is set. A missing password sends "user:" encoded.
            headers.put("Authorization", "Basic " + StringUtils.base64EncodeString(settings.getString("user") + ":" + StringUtils.nullToEmpty(settings.getString("password"))));
        }
        // Carriage returns are removed first so that CRLF text splits on "\n".
        for (String line : StringUtils.splitText(StringUtils.replace(settings.getString("customheaders"), "\r", ""), true, "\n", true)) {
            int p = line.indexOf(':');
            // This runs after the Basic header, so a custom Authorization line replaces it.
            if (p > 0) {
                headers.put(line.substring(0, p).trim(), line.substring(p + 1).trim());
            }
        }
        return headers;
    }

    /** The last JSON answer kept on the settings (see OAuthRetryAction), or null. */
    public static JsonObject getJson(ClientSettings settings) {
        // The "json" setting must hold a JsonObject or nothing.
        return (JsonObject) settings.getObject("json");
    }

    /** The text of a top-level member, or null. */
    public static Object getJsonValue(JsonObject json, String name) {
        JsonElement e = (json == null) ? null : json.get(name);
        // A JSON null counts as missing. A number gives its text, so 5 gives "5".
        return (e == null || e.isJsonNull()) ? null : e.getAsString();
    }
}
