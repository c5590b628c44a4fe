/*
 * Reads OData response bodies into rows of the settings, one row for each entity. parse picks XML
 * or JSON through formatOf. ATOM entries go through writeEntry, which turns each property into a
 * JSON element with fromXml, so both paths meet in writeValue, where objects flatten into dotted
 * names and arrays become text. Each row sets id, etag and count and is closed by finishRow. When
 * pushOnNavigation is "true", inline or expanded entities follow their parent as rows of their
 * own. execute parses the body given to setBody with no content type.
 */
package ElveRen;

import java.util.HashSet;
import java.util.Map;
import java.util.Vector;


import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

/**
 * Turns OData answers into output rows: an ATOM feed or entry, or JSON in the V2 (d, results) or
 * V4 (value) form. Each entity is one row: its properties by name (nulls left out, complex values
 * flattened as Address.Street, collections whole as JSON or XML text), id, etag and the inline
 * count.
 */
public class RequestOptions extends OutputWriter {
    /** The answer is one entity, even where it looks like a feed. */
    public boolean byId;
    /**
     * Like byId, this keeps a JSON object from being unwrapped as a results or value list.
     */
    public boolean singleton;
    /** "xml" writes collections as XML text; anything else as JSON array text. */
    public String collectionFormat = Utils.EMPTY_STRING;
    /** "true": each expanded entity becomes its own row after its parent. */
    public String pushOnNavigation = Utils.EMPTY_STRING;
    private String body;

    public RequestOptions(ClientSettings settings) {
        super(settings);
    }

    public void setBody(String body) {
        this.body = body;
    }

    public void execute() throws AuthException {
        parse(body, null);
    }

    public void parse(String body, String contentType) throws AuthException {
        // An empty or null body writes no rows and never calls finishRow.
        String text = StringUtils.nullToEmpty(body).trim();
        if (text.length() == 0) {
            return;
        }
        if (formatOf(text, contentType).equals("XML")) {
            Element root = XmlReader.parseXml(text);
            // The feed's inline count is shared by every entry of that feed.
            Element count = child(root, "count");
            for (Element entry : entries(root)) {
                writeEntry(entry, count == null ? null : count.getTextContent());
            }
            return;
        }
        JsonElement root = JsonHelper.parseJson(text);
        // V2 wraps its answers in "d", so that wrapper is removed first.
        if (root.isJsonObject() && root.getAsJsonObject().has("d")) {
            root = root.getAsJsonObject().get("d");
        }
        String count = null;
        // A V2 "results" list wins over a V4 "value" one; when the member is not an array, root
        // stays the object and is written as one row.
        if (root.isJsonObject() && !byId && !singleton) {
            JsonObject o = root.getAsJsonObject();
            JsonElement list = o.has("results") ? o.get("results") : o.get("value");
            if (list != null && list.isJsonArray()) {
                root = list;
                count = text(o.has("__count") ? o.get("__count") : o.get("@odata.count"));
            }
        }
        if (root.isJsonArray()) {
            for (JsonElement e : root.getAsJsonArray()) {
                // Every element must be a JSON object; getAsJsonObject throws on a primitive.
                writeEntity(e.getAsJsonObject(), count);
            }
        } else if (root.isJsonObject()) {
            // A single entity gets no count.
            writeEntity(root.getAsJsonObject(), null);
        }
    }

    private void writeEntry(Element entry, String count) {
        Element id = child(entry, "id");
        // id, etag and count are set on every row, null where the entry lacks them.
        settings.setValue("id", id == null ? null : id.getTextContent());
        settings.setValue("etag", attr(entry, "etag"));
        settings.setValue("count", count);
        Element props = child(entry, "properties");
        // The properties are looked up directly under the entry first, then inside its content
        // element.
        if (props == null && child(entry, "content") != null) {
            props = child(child(entry, "content"), "properties");
        }
        if (props != null) {
            for (Element p : children(props, null)) {
                writeValue(p.getLocalName(), fromXml(p));
            }
        }
        // The row is closed before the inline entries are written, so child rows follow their
        // parent.
        finishRow();
        if ("true".equalsIgnoreCase(pushOnNavigation)) {
            for (Element link : children(entry, "link")) {
                Element inline = child(link, "inline");
                // Each inline feed or entry under a link is written through recursion with no
                // count, which also reaches deeper levels.
                for (Element content : inline == null ? new Vector<Element>() : children(inline, null)) {
                    for (Element e : entries(content)) {
                        writeEntry(e, null);
                    }
                }
            }
        }
    }

    private void writeEntity(JsonObject o, String count) {
        // V2 __metadata uri and etag are preferred over the V4 @odata.id and @odata.etag.
        JsonObject meta = o.has("__metadata") ? o.getAsJsonObject("__metadata") : new JsonObject();
        settings.setValue("id", text(meta.has("uri") ? meta.get("uri") : o.get("@odata.id")));
        settings.setValue("etag", text(meta.has("etag") ? meta.get("etag") : o.get("@odata.etag")));
        settings.setValue("count", count);
        HashSet<String> expanded = expanded();
        Vector<JsonObject> inline = new Vector<JsonObject>();
        for (Map.Entry<String, JsonElement> m : o.entrySet()) {
            JsonElement v = m.getValue();
            // Annotations, __ members and V2 __deferred navigation links are not written as
            // columns.
            if (!isProperty(m.getKey()) || (v.isJsonObject() && v.getAsJsonObject().has("__deferred"))) {
                continue;
            }
            // An expanded navigation never becomes a column: a V2 results wrapper is removed,
            // array elements and a single object are collected, and null adds nothing; the
            // collected entities are written only when pushOnNavigation is "true".
            if (expanded.contains(m.getKey())) {
                if (v.isJsonObject() && v.getAsJsonObject().has("results")) {
                    v = v.getAsJsonObject().get("results");
                }
                for (JsonElement e : v.isJsonArray() ? v.getAsJsonArray() : new JsonArray()) {
                    inline.add(e.getAsJsonObject());
                }
                if (v.isJsonObject()) {
                    inline.add(v.getAsJsonObject());
                }
                continue;
            }
            writeValue(m.getKey(), v);
        }
        finishRow();
        if ("true".equalsIgnoreCase(pushOnNavigation)) {
            for (JsonObject e : inline) {
                writeEntity(e, null);
            }
        }
    }

    /** The navigation properties named in the expand setting (its Inline form too). */
    private HashSet<String> expanded() {
        HashSet<String> names = new HashSet<String>();
        for (String part : StringUtils.splitText(settings.getString("expand"), true, ",", true)) {
            // "Orders/Items,InlineCustomer($select=Name)" gives Orders and Customer: the Inline
            // prefix is removed, then the part is cut at the first '/' or '('.
            names.add((part.startsWith("Inline") ? part.substring(6) : part).split("[/(]")[0]);
        }
        return names;
    }

    private void writeValue(String name, JsonElement v) {
        // The V2 results wrapper is removed so that a collection arrives as an array.
        if (v.isJsonObject() && v.getAsJsonObject().has("results")) {
            v = v.getAsJsonObject().get("results");
        }
        if (v.isJsonPrimitive()) {
            settings.setValue(name, v.getAsString());
        } else if (v.isJsonArray()) {
            // Only an exact "xml" gives XML text; any other value writes the JSON text of the
            // array.
            settings.setValue(name, collectionFormat.equals("xml") ? toXml(name, v) : v.toString());
        } else if (v.isJsonObject()) {
            // Objects flatten into dotted names: {"Address":{"City":"X"}} sets Address.City to X;
            // JSON null writes nothing.
            for (Map.Entry<String, JsonElement> m : v.getAsJsonObject().entrySet()) {
                if (isProperty(m.getKey())) {
                    writeValue(name + "." + m.getKey(), m.getValue());
                }
            }
        }
    }

    /** False for V2's __metadata/__deferred and V4's annotations. */
    static boolean isProperty(String name) {
        return !name.startsWith("__") && name.indexOf('@') < 0;
    }

    /**
     * ["a","b"] named Tags gives <Tags><element>a</element><element>b</element></Tags>; a null
     * gives an empty element, and text escapes only '&' and '<'.
     */
    private static String toXml(String name, JsonElement v) {
        StringBuilder sb = new StringBuilder("<" + name + ">");
        if (v.isJsonArray()) {
            for (JsonElement e : v.getAsJsonArray()) {
                sb.append(toXml("element", e));
            }
        } else if (v.isJsonObject()) {
            for (Map.Entry<String, JsonElement> m : v.getAsJsonObject().entrySet()) {
                if (isProperty(m.getKey())) {
                    sb.append(toXml(m.getKey(), m.getValue()));
                }
            }
        } else if (!v.isJsonNull()) {
            sb.append(v.getAsString().replace("&", "&amp;").replace("<", "&lt;"));
        }
        return sb.append("</").append(name).append(">").toString();
    }

    /** An ATOM property as JSON: text, null (m:null), an object (complex) or an array (collection). */
    private static JsonElement fromXml(Element p) {
        // attr matches by local name, so m:null and m:type are found whatever their prefix.
        if ("true".equals(attr(p, "null"))) {
            return JsonNull.INSTANCE;
        }
        Vector<Element> kids = children(p, null);
        // An element is read as a collection when its type is Collection(...) or its first child
        // is an element child; an empty typed collection therefore gives [].
        if (StringUtils.nullToEmpty(attr(p, "type")).startsWith("Collection(") || (!kids.isEmpty() && kids.get(0).getLocalName().equals("element"))) {
            JsonArray a = new JsonArray();
            for (Element k : kids) {
                a.add(fromXml(k));
            }
            return a;
        }
        // An element with no child elements gives its text, and that text may be empty.
        if (kids.isEmpty()) {
            return new JsonPrimitive(p.getTextContent());
        }
        JsonObject o = new JsonObject();
        for (Element k : kids) {
            o.add(k.getLocalName(), fromXml(k));
        }
        return o;
    }

    static String text(JsonElement e) {
        return (e == null || e.isJsonNull()) ? null : e.getAsString();
    }


    /** An entry itself, or the entries of a feed. */
    static Vector<Element> entries(Element root) {
        // A root that is neither an entry nor a feed with entry children gives no entries, so no
        // rows are written.
        if (root.getLocalName().equals("entry")) {
            Vector<Element> one = new Vector<Element>();
            one.add(root);
            return one;
        }
        return children(root, "entry");
    }

    /** The child elements with that local name (any name when null). */
    static Vector<Element> children(Element parent, String name) {
        Vector<Element> list = new Vector<Element>();
        // Only direct children are checked, and names are compared by local name, so the namespace
        // prefix does not matter.
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && (name == null || name.equals(n.getLocalName()))) {
                list.add((Element) n);
            }
        }
        return list;
    }

    static Element child(Element parent, String name) {
        Vector<Element> list = children(parent, name);
        return list.isEmpty() ? null : list.get(0);
    }

    /** The value of the attribute with that local name, whatever its namespace, or null. */
    static String attr(Element e, String name) {
        NamedNodeMap attrs = e.getAttributes();
        // The first attribute with that local name wins.
        for (int i = 0; i < attrs.getLength(); i++) {
            if (name.equals(attrs.item(i).getLocalName())) {
                return attrs.item(i).getNodeValue();
            }
        }
        return null;
    }
}
