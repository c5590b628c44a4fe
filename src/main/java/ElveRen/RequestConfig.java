package ElveRen;

import java.util.Hashtable;

/**
 * Named connection values such as url, user, password and timeout; names ignore case.
 */
public class RequestConfig {
    private final Hashtable<String, String> values = new Hashtable<String, String>();

    /** The value, or null when none is set. */
    public String get(String name) {
        // Names are lowercased on both set and get, so "URL" and "url" are one entry.
        return values.get(name.toLowerCase());
    }

    /** Sets the value; null removes it. */
    public void set(String name, String value) {
        // Hashtable takes no null values, so null removes the entry instead.
        if (value == null) {
            values.remove(name.toLowerCase());
        } else {
            values.put(name.toLowerCase(), value);
        }
    }

    public int valueLength(String name) {
        // 0 when unset.
        return StringUtils.nullToEmpty(get(name)).length();
    }

    public RequestConfig copy() {
        RequestConfig c = new RequestConfig();
        // The values are immutable strings, so the copy changes independently of the original.
        c.values.putAll(values);
        return c;
    }
}
