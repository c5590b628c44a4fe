/*
 * Produces the request bodies that create or update an entity, and reads the keys out of entity
 * URLs. Both createEntry overloads use the same inputs: a type name joined from namespace and
 * entity name, navigation pairs parsed from the link text, and a table of EntityProperty values.
 * The ATOM form writes the properties as elements under m:properties, and the JSON form writes
 * them as object members. Nested children recurse, collection values must hold JSON array text,
 * and scalar values pass through the BodyFormat conversions.
 */
package ElveRen;

import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

/**
 * Builds the entry bodies of inserts and updates (ATOM or JSON) and reads the keys of entity URLs
 * in $batch answers.
 */
public class ODataUtil {
    /**
     * The d: prefix uses this namespace, and the m: prefix uses it with "/metadata" added; the
     * category scheme and the link rel are also built from it.
     */
    private static final String NS_D = "http://schemas.microsoft.com/ado/2007/08/dataservices";

    /** The ATOM entry; id is not read (every caller passes it empty). */
    public static String createEntry(String url, String link, String id, String schemaNamespace, String entityName, Hashtable<String, EntityProperty> properties, double version, BodyFormat format, String mode) throws AuthException {
        StringBuilder sb = new StringBuilder("<entry xmlns=\"http://www.w3.org/2005/Atom\" xmlns:d=\"" + NS_D + "\" xmlns:m=\"" + NS_D + "/metadata\">");
        // Only an update with a url writes an id element, so an insert carries none.
        if ("update".equals(mode) && !StringUtils.isNullOrEmpty(url)) {
            sb.append("<id>").append(xml(url)).append("</id>");
        }
        String type = typeName(schemaNamespace, entityName);
        // typeName gives an empty string when there is no entity name, and then no category is
        // written.
        if (type.length() > 0) {
            sb.append("<category term=\"").append(xml(type)).append("\" scheme=\"" + NS_D + "/scheme\"/>");
        }
        // Each pair becomes one link whose rel ends with the navigation name:
        // "Customer=Customers('C1')" gives rel .../related/Customer and href Customers('C1').
        for (String[] nav : links(link)) {
            sb.append("<link rel=\"" + NS_D + "/related/").append(xml(nav[0])).append("\" type=\"application/atom+xml;type=entry\" href=\"").append(xml(nav[1])).append("\"/>");
        }
        sb.append("<content type=\"application/xml\"><m:properties>");
        writeXml(sb, properties, format);
        return sb.append("</m:properties></content></entry>").toString();
    }

    /** The JSON entry; id, url and mode are not read (every JSON caller passes no url). */
    public static String createEntry(String url, String link, String id, String schemaNamespace, String entityName, Hashtable<String, EntityProperty> properties, double version, BodyFormat format, boolean excludeType, String mode) throws AuthException {
        Vector<String> members = new Vector<String>();
        String type = typeName(schemaNamespace, entityName);
        // A version above 3 writes the V4 annotation with a leading '#', and lower versions write
        // a V2 __metadata type without it: namespace NS, entity Order and version 4 give
        // "@odata.type":"#NS.Order".
        if (!excludeType && type.length() > 0) {
            members.add(version > 3 ? "\"@odata.type\":" + BodyFormat.quote("#" + type) : "\"__metadata\":{\"type\":" + BodyFormat.quote(type) + "}");
        }
        for (String[] nav : links(link)) {
            members.add(version > 3 ? BodyFormat.quote(nav[0] + "@odata.bind") + ":" + BodyFormat.quote(nav[1]) : BodyFormat.quote(nav[0]) + ":{\"__metadata\":{\"uri\":" + BodyFormat.quote(nav[1]) + "}}");
        }
        // The type and link members come first, and jsonObject appends the properties after them.
        return jsonObject(members, properties, format);
    }

    /**
     * The keys in an entity URL's key predicate, quotes removed: "Accounts('A1')" gives A1,
     * "Set(K1='a',K2=2)" gives K1=a and K2=2.
     */
    public static String[] parseEntityIds(String entityId) {
        String text = StringUtils.nullToEmpty(entityId).trim();
        // The open parenthesis is searched only after the last slash, so parentheses in earlier
        // path segments are not taken as the predicate; close is the last ')'.
        int open = text.indexOf('(', text.lastIndexOf('/') + 1);
        int close = text.lastIndexOf(')');
        Vector<String> ids = new Vector<String>();
        // A URL without a predicate gives an empty array.
        if (open < 0 || close < open) {
            return new String[0];
        }
        StringBuilder cur = new StringBuilder();
        boolean quoted = false;
        // For "K1='a',K2=2" the loop gathers K1=, the quote turns quoting on, then a, the next
        // quote turns it off, and the unquoted comma stores "K1=a"; K2=2 is stored after the loop.
        for (int i = open + 1; i < close; i++) {
            char c = text.charAt(i);
            // Inside quotes a doubled quote is one literal quote, so 'O''Neil' gives O'Neil; i++
            // skips the second quote.
            if (c == '\'' && quoted && i + 1 < close && text.charAt(i + 1) == '\'') {
                cur.append(c);
                i++;
            } else if (c == '\'') {
                quoted = !quoted;
            } else if (c == ',' && !quoted) {
                ids.add(cur.toString());
                cur.setLength(0);
            } else {
                cur.append(c);
            }
        }
        // The last key is stored here, so the empty predicate "()" gives one empty string.
        ids.add(cur.toString());
        return ids.toArray(new String[0]);
    }

    /** True when the request got an HTTP error status (its answer has a body), false for a transport failure. */
    public static boolean isMultipartFallback(AuthException e) {
        // An error that has no ErrorMessage counts as false.
        return e.getError() != null && e.getError().getCode() >= 400;
    }

    private static void writeXml(StringBuilder sb, Hashtable<String, EntityProperty> properties, BodyFormat format) throws AuthException {
        for (EntityProperty p : properties.values()) {
            sb.append("<d:").append(p.name);
            // A collection property gets the type Collection(T), so Edm.Int32 becomes
            // m:type="Collection(Edm.Int32)"; an empty type and Edm.String write no m:type.
            String type = p.isCollection ? "Collection(" + p.type + ")" : p.type;
            if (!StringUtils.isNullOrEmpty(type) && !type.equals("Edm.String")) {
                sb.append(" m:type=\"").append(xml(type)).append('"');
            }
            // With neither children nor a value, the element closes itself as m:null="true", and
            // the end tag below is skipped.
            if (p.children == null && p.value == null) {
                sb.append(" m:null=\"true\"/>");
                continue;
            }
            sb.append('>');
            // Children come before the value: a nested table is written as nested d: elements.
            if (p.children != null) {
                writeXml(sb, p.children, format);
            } else if (p.isCollection) {
                // The value must be JSON array text; array throws AuthException otherwise.
                writeXml(sb, array(p), p.type, format);
            } else if (p.isComplex) {
                // a complex value given whole is written as given
                sb.append(p.value);
            } else {
                // The scalar is converted by BodyFormat and then escaped for XML.
                sb.append(xml(format.toXml(p.type, p.value)));
            }
            sb.append("</d:").append(p.name).append('>');
        }
    }

    /** A collection's items as d:element, an object's members as d:Name elements. */
    private static void writeXml(StringBuilder sb, JsonElement e, String type, BodyFormat format) {
        // Each array item is wrapped in d:element with the same item type; object members are
        // named by their keys and recurse with a null type; JSON null writes nothing, which leaves
        // an empty element.
        if (e.isJsonArray()) {
            for (JsonElement item : e.getAsJsonArray()) {
                sb.append("<d:element>");
                writeXml(sb, item, type, format);
                sb.append("</d:element>");
            }
        } else if (e.isJsonObject()) {
            for (Map.Entry<String, JsonElement> m : e.getAsJsonObject().entrySet()) {
                sb.append("<d:").append(m.getKey()).append('>');
                writeXml(sb, m.getValue(), null, format);
                sb.append("</d:").append(m.getKey()).append('>');
            }
        } else if (!e.isJsonNull()) {
            sb.append(xml(format.toXml(type, e.getAsString())));
        }
    }

    /**
     * The caller may pre-fill members (type and links); nested children start from a fresh vector
     * and so carry no type.
     */
    private static String jsonObject(Vector<String> members, Hashtable<String, EntityProperty> properties, BodyFormat format) throws AuthException {
        for (EntityProperty p : properties.values()) {
            String value;
            if (p.children != null) {
                value = jsonObject(new Vector<String>(), p.children, format);
            } else if (p.value == null) {
                // A missing value, when there are no children, is written as the JSON literal
                // null.
                value = "null";
            } else if (p.isComplex) {
                value = p.value;
            } else if (p.isCollection) {
                Vector<String> items = new Vector<String>();
                for (JsonElement item : array(p)) {
                    // Primitive items go through BodyFormat with the property type, while nested
                    // objects and arrays are written as their JSON text.
                    items.add(item.isJsonPrimitive() ? format.toJson(p.type, item.getAsString()) : item.toString());
                }
                value = "[" + String.join(",", items) + "]";
            } else {
                value = format.toJson(p.type, p.value);
            }
            members.add(BodyFormat.quote(p.name) + ":" + value);
        }
        return "{" + String.join(",", members) + "}";
    }

    private static JsonArray array(EntityProperty p) throws AuthException {
        try {
            // A parse error and a non-array value both throw a RuntimeException, which becomes an
            // AuthException naming the property.
            return JsonParser.parseString(p.value).getAsJsonArray();
        } catch (RuntimeException e) {
            throw ExceptionBuilder.newError("The value of the collection property " + p.name + " must be a JSON array: " + p.value);
        }
    }

    private static String typeName(String schemaNamespace, String entityName) {
        if (StringUtils.isNullOrEmpty(entityName)) {
            return Utils.EMPTY_STRING;
        }
        // "NS" and "Order" give "NS.Order"; without a namespace the result is just "Order".
        return StringUtils.isNullOrEmpty(schemaNamespace) ? entityName : schemaNamespace + "." + entityName;
    }

    /** The "link" setting's NavProperty=EntityURL pairs; commas inside a key predicate do not split. */
    private static Vector<String[]> links(String link) {
        Vector<String[]> pairs = new Vector<String[]>();
        String text = StringUtils.nullToEmpty(link);
        int depth = 0;
        int start = 0;
        // The loop runs one past the end and treats that position as a comma, so the last pair is
        // also stored.
        for (int i = 0; i <= text.length(); i++) {
            char c = (i < text.length()) ? text.charAt(i) : ',';
            // depth counts open parentheses, so the comma in "A=Set(K1='a',K2=2),B=Other(1)" does
            // not split; this gives [A, Set(K1='a',K2=2)] and [B, Other(1)].
            if (c == '(') {
                depth++;
            } else if (c == ')') {
                depth--;
            } else if (c == ',' && depth == 0) {
                String pair = text.substring(start, i);
                int eq = pair.indexOf('=');
                // A pair with no '=', or one that starts with '=', is dropped; the split is at the
                // first '=', so the URL keeps any later ones.
                if (eq > 0) {
                    pairs.add(new String[] {pair.substring(0, eq).trim(), pair.substring(eq + 1).trim()});
                }
                start = i + 1;
            }
        }
        return pairs;
    }

    private static String xml(String text) {
        // '&' is replaced first so that the entities added afterwards are not escaped twice; the
        // quote escape keeps values valid inside the double-quoted attributes above.
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
