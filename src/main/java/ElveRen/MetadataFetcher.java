/*
 * Infers a model with a single entity set from a sample feed rather than from a schema. parse only
 * stores the body and content type; finish builds the model and writes the rows, so it must follow
 * parse, and setUrl must come before finish to supply the fallback name. XML entries contribute
 * the children of their properties element, and JSON entries contribute their members. The first
 * usable occurrence of each name fixes that property's type and its place in the order. The key
 * list is always empty, so every row has iskey false.
 */
package ElveRen;

import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

import org.w3c.dom.Element;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * Metadata from a FeedURL feed (ATOM or JSON): one entity set, named by the feed's title or the
 * URL's last segment, whose properties are those of the feed's entries, typed by their m:type or
 * their JSON value kinds (Edm.String by default).
 */
public class MetadataFetcher extends OutputWriter {
    private Metadata metadata;
    private String feedUrl = Utils.EMPTY_STRING;
    private String body = Utils.EMPTY_STRING;
    private String contentType;

    public MetadataFetcher(ClientSettings settings) {
        super(settings);
    }

    public void setUrl(String url) {
        super.setUrl(url);
        feedUrl = StringUtils.nullToEmpty(url);
    }

    /** Builds the model from the feed read and writes its rows. */
    public void finish() throws AuthException {
        metadata = new Metadata();
        // "/svc/Orders/?$top=5" loses the query and trailing slashes to become "/svc/Orders", and
        // the next line keeps "Orders".
        String name = feedUrl.split("\\?")[0].replaceAll("/+$", "");
        name = name.substring(name.lastIndexOf('/') + 1);
        Hashtable<String, EntityProperty> props = new Hashtable<String, EntityProperty>();
        Vector<EntityProperty> list = new Vector<EntityProperty>();
        if (formatOf(body, contentType).equals("XML")) {
            Element root = XmlReader.parseXml(body.trim());
            // A non-empty feed title replaces the name taken from the URL.
            Element title = RequestOptions.child(root, "title");
            if (title != null && title.getTextContent().trim().length() > 0) {
                name = title.getTextContent().trim();
            }
            for (Element entry : RequestOptions.entries(root)) {
                Element content = RequestOptions.child(entry, "content");
                // Properties are looked for inside content when it exists, otherwise directly
                // under the entry.
                Element properties = RequestOptions.child(content == null ? entry : content, "properties");
                for (Element p : properties == null ? new Vector<Element>() : RequestOptions.children(properties, null)) {
                    // A property that is null in early entries is typed by the first later entry
                    // where it has a value.
                    if (!props.containsKey(p.getLocalName()) && !"true".equals(RequestOptions.attr(p, "null"))) {
                        props.put(p.getLocalName(), property(p));
                        list.add(props.get(p.getLocalName()));
                    }
                }
            }
        } else {
            JsonElement root = JsonHelper.parseJson(body);
            // Unwraps {"d":{"results":[...]}} and {"value":[...]} down to the entry array. A
            // single object with neither member stays an object, and the next loop sees no array,
            // so it yields no properties.
            if (root.isJsonObject() && root.getAsJsonObject().has("d")) {
                root = root.getAsJsonObject().get("d");
            }
            if (root.isJsonObject()) {
                JsonObject o = root.getAsJsonObject();
                root = o.has("results") ? o.get("results") : o.has("value") ? o.get("value") : o;
            }
            for (JsonElement e : root.isJsonArray() ? root.getAsJsonArray() : new JsonArray()) {
                for (Map.Entry<String, JsonElement> m : e.getAsJsonObject().entrySet()) {
                    // Skips names rejected by isProperty, null values, names already seen, and
                    // deferred links such as {"__deferred":{...}}.
                    if (RequestOptions.isProperty(m.getKey()) && !m.getValue().isJsonNull() && !props.containsKey(m.getKey())
                            && !(m.getValue().isJsonObject() && m.getValue().getAsJsonObject().has("__deferred"))) {
                        props.put(m.getKey(), property(m.getKey(), m.getValue()));
                        list.add(props.get(m.getKey()));
                    }
                }
            }
        }
        metadata.addEntitySet(name, list, new Vector<String>());
        metadata.writeRows(this);
    }

    public Metadata getMetadata() {
        return metadata;
    }

    public void parse(String body, String contentType) throws AuthException {
        this.body = StringUtils.nullToEmpty(body);
        this.contentType = contentType;
    }

    private static EntityProperty property(Element p) {
        EntityProperty property = new EntityProperty();
        property.name = p.getLocalName();
        // Without a type attribute the property defaults to Edm.String.
        property.type = StringUtils.defaultIfEmpty(RequestOptions.attr(p, "type"), "Edm.String");
        if (property.type.startsWith("Collection(")) {
            property.isCollection = true;
            property.type = property.type.substring(11, property.type.length() - 1);
        } else if (!RequestOptions.children(p, null).isEmpty()) {
            property.isComplex = true;
            property.children = new Hashtable<String, EntityProperty>();
            for (Element c : RequestOptions.children(p, null)) {
                property.children.put(c.getLocalName(), property(c));
            }
        }
        return property;
    }

    private static EntityProperty property(String name, JsonElement v) {
        EntityProperty property = new EntityProperty();
        property.name = name;
        property.type = "Edm.String";
        if (v.isJsonArray()) {
            property.isCollection = true;
            // The item type is taken from the first element only; an empty array stays Edm.String.
            if (v.getAsJsonArray().size() > 0) {
                property.type = property("element", v.getAsJsonArray().get(0)).type;
            }
        } else if (v.isJsonObject()) {
            property.isComplex = true;
            property.children = new Hashtable<String, EntityProperty>();
            for (Map.Entry<String, JsonElement> m : v.getAsJsonObject().entrySet()) {
                // A null child value matches no branch below and stays Edm.String.
                if (RequestOptions.isProperty(m.getKey())) {
                    property.children.put(m.getKey(), property(m.getKey(), m.getValue()));
                }
            }
        } else if (v.isJsonPrimitive() && v.getAsJsonPrimitive().isBoolean()) {
            property.type = "Edm.Boolean";
        } else if (v.isJsonPrimitive() && v.getAsJsonPrimitive().isNumber()) {
            String n = v.getAsString();
            // Number text decides the type: "3" gives Edm.Int32, while "3.5" or "1e3" give
            // Edm.Double.
            property.type = (n.contains(".") || n.contains("e") || n.contains("E")) ? "Edm.Double" : "Edm.Int32";
        }
        return property;
    }
}
