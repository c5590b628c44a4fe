package ElveRen;

import java.util.Hashtable;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * Finds the error message in an OData answer (one $batch part or a whole response).
 */
public class ResponseParser {

    /**
     * The message of an OData error body in JSON ({"error":{"code","message"}}, the message as text
     * or as {"value"}) or XML (m:error/m:message), or empty when the body is no error. format is
     * "XML" or "JSON", or empty to tell from the body; codeName and messageName name the members
     * to read, "code" and "message" when empty. The header names, values and table are the
     * embedding program's (RequestHeaders) and are not read here.
     */
    public static String parse(String body, String format, String codeName, String messageName, String headerNames, String headerValues, Hashtable headers) {
        // A null body counts as empty. Trimming lets XML after leading whitespace still be told
        // apart by its "<".
        String text = StringUtils.nullToEmpty(body).trim();
        String messageKey = StringUtils.defaultIfEmpty(messageName, "message");
        // Any other format, or an empty format on text not starting with "<", is read as JSON.
        if (format.equals("XML") || (format.length() == 0 && text.startsWith("<"))) {
            try {
                Element root = XmlReader.parseXml(text);
                // A well-formed document whose root is not "error" holds no error.
                if (!"error".equals(root.getLocalName())) {
                    return Utils.EMPTY_STRING;
                }
                // "*" matches any namespace, so prefixed and plain message elements both count;
                // the first one wins. Without one, the whole error text is returned, trimmed.
                NodeList list = root.getElementsByTagNameNS("*", messageKey);
                return list.getLength() > 0 ? list.item(0).getTextContent() : root.getTextContent().trim();
            } catch (Exception e) {
                // Text that does not parse gives empty, not an exception.
                return Utils.EMPTY_STRING;
            }
        }
        try {
            JsonObject json = JsonParser.parseString(text).getAsJsonObject();
            // Either member name is accepted; "error" wins when both are present.
            JsonElement error = json.has("error") ? json.get("error") : json.get("odata.error");
            if (error == null || !error.isJsonObject()) {
                return Utils.EMPTY_STRING;
            }
            JsonElement message = error.getAsJsonObject().get(messageKey);
            // A message object such as {"lang","value"} yields its "value" member.
            if (message != null && message.isJsonObject()) {
                message = message.getAsJsonObject().get("value");
            }
            // With no message, the code is returned. With no code either, the fixed text "Unknown
            // error.".
            if (message == null || message.isJsonNull()) {
                JsonElement code = error.getAsJsonObject().get(StringUtils.defaultIfEmpty(codeName, "code"));
                return code == null ? "Unknown error." : code.getAsString();
            }
            return message.getAsString();
        } catch (RuntimeException e) {
            return Utils.EMPTY_STRING;
        }
    }
}
