package ElveRen;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The settings of one operation and the rows it outputs. Setting names ignore case; a setting may
 * hold several values (propertyname, propertyvalue, ...). Objects such as the logger and the
 * connection are kept beside them.
 */
public class ClientSettings {
    /**
     * Keys are stored lowercased, and every accessor lowercases the name before use.
     */
    private final Hashtable<String, Vector<String>> values = new Hashtable<String, Vector<String>>();
    private final Hashtable<String, Object> objects = new Hashtable<String, Object>();
    private final RequestConfig config = new RequestConfig();
    private final Vector<Row> rows = new Vector<Row>();
    /**
     * The row being filled. It joins rows only on finish().
     */
    private Row current = new Row();

    /** One output row: field names and values. */
    public static class Row extends Hashtable<String, String> {
        public void setSuccess(boolean success) {
            put("success", String.valueOf(success));
        }
    }

    public ClientSettings() {
        setObject("logger", new HttpClientContext(this));
        setObject("connection", new Connection2());
    }

    /** Sets a setting to one value; null removes it. */
    public void set(String name, String value) {
        // The old values are dropped first, so set replaces every value of a multi-valued setting.
        values.remove(name.toLowerCase());
        if (value != null) {
            add(name, value);
        }
    }

    /** Adds one more value to a multi-valued setting. */
    public void add(String name, String value) {
        Vector<String> v = values.get(name.toLowerCase());
        if (v == null) {
            values.put(name.toLowerCase(), v = new Vector<String>());
        }
        v.add(value);
    }

    /** The first value, or null. */
    public String getString(String name) {
        return getCount(name) > 0 ? getValueAt(name, 0) : null;
    }

    public int getCount(String name) {
        Vector<String> v = values.get(name.toLowerCase());
        return v == null ? 0 : v.size();
    }

    /** The value at the index, or null past the last one. */
    public String getValueAt(String name, int index) {
        // getCount() is 0 for a missing name, so any index then gives null.
        return index < getCount(name) ? values.get(name.toLowerCase()).get(index) : null;
    }

    public String getUrl() {
        return getString("url");
    }

    public void setObject(String name, Object value) {
        objects.put(name.toLowerCase(), value);
    }

    public Object getObject(String name) {
        return objects.get(name.toLowerCase());
    }

    /** The connection's config. */
    public RequestConfig getConfig() {
        return config;
    }

    /** A copy of the connection's config with these settings over it, for one request. */
    public RequestConfig getRequestConfig() {
        // The settings are applied to the copy, not to the connection's config object.
        RequestConfig c = config.copy();
        StringUtils.applySettings(getSettings(), c, true);
        return c;
    }

    /** The single-valued settings as "name=value;name=value" text. */
    public String getSettings() {
        StringBuilder sb = new StringBuilder();
        for (Enumeration<String> e = values.keys(); e.hasMoreElements();) {
            String name = e.nextElement();
            if (getCount(name) == 1 && getString(name).indexOf(';') < 0) {
                sb.append(name).append('=').append(getString(name)).append(';');
            }
        }
        return sb.toString();
    }

    /** Runs the action against the URL with these settings. */
    public void retry(OAuthRetryAction action, String url) throws AuthException {
        action.run(this, url);
    }

    /** The row being filled. */
    public Row getOutput() {
        return current;
    }

    /** Sets a field of the current row; a null value leaves it out. */
    public void setValue(String name, String value) {
        if (value != null) {
            current.put(name, value);
        }
    }

    /** Closes the current row and starts the next. */
    public void finish() {
        // The closed row is kept as it is. Later setValue calls go to the new row.
        rows.add(current);
        current = new Row();
    }

    public Vector<Row> getRows() {
        return rows;
    }
}
