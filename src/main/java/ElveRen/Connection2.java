package ElveRen;

import java.util.Hashtable;

/**
 * The values a connection keeps between operations, such as the request digest.
 */
public class Connection2 {
    private final Hashtable<String, String> properties = new Hashtable<String, String>();

    public String getProperty(String name) {
        return properties.get(name);
    }

    public void setProperty(String name, String value) {
        // A null value is stored as empty text, since Hashtable cannot hold null.
        properties.put(name, StringUtils.nullToEmpty(value));
    }

    public int getInt(String name, int def) {
        return StringUtils.parseInt(getProperty(name), def);
    }
}
