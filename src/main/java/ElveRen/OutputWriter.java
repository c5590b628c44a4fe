package ElveRen;

import java.util.Enumeration;

/**
 * Turns response bodies into output rows of the settings (or into a model). The exchange hands a
 * response to write; a $batch part is handed to parse directly.
 */
public abstract class OutputWriter {
    protected ClientSettings settings;
    /** "XML" or "JSON"; empty means: tell from the content type or the body. */
    protected String format = Utils.EMPTY_STRING;
    private boolean enabled;
    private HttpExchange exchange;
    private String url;

    public OutputWriter(ClientSettings settings) {
        this.settings = settings;
    }

    /** With addHeadersToOutput: each row also gets the response headers and the request URL. */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setExchange(HttpExchange exchange) {
        this.exchange = exchange;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setFormat(String format) {
        this.format = StringUtils.nullToEmpty(format);
    }

    /** Reads the exchange's response body. */
    public void write(HttpExchange exchange) throws AuthException {
        parse(exchange.getResponseText(null), exchange.getContentType());
    }

    /** Turns one body into rows; contentType may be null. */
    public abstract void parse(String body, String contentType) throws AuthException;

    /** "XML" or "JSON" for a body: the format set, else the content type, else the first character. */
    protected String formatOf(String body, String contentType) {
        if (!StringUtils.isNullOrEmpty(format)) {
            // Any set value other than JSON, in any case, means XML.
            return format.toUpperCase().equals("JSON") ? "JSON" : "XML";
        }
        // json is tested before xml, so a content type naming both is read as JSON.
        if (contentType != null && contentType.toLowerCase().contains("json")) {
            return "JSON";
        }
        if (contentType != null && contentType.toLowerCase().contains("xml")) {
            return "XML";
        }
        // With nothing else to go on, a body starting with '<' is XML and anything else JSON, even
        // an empty one.
        return body.trim().startsWith("<") ? "XML" : "JSON";
    }

    /** Closes the current row, adding the response headers first when enabled. */
    protected void finishRow() {
        if (enabled && exchange != null) {
            for (Enumeration e = exchange.getHeaders().keys(); e.hasMoreElements();) {
                String name = (String) e.nextElement();
                // Each header lands in the row as "header:Name". The URL is set after them, so it
                // replaces a header named url.
                settings.setValue("header:" + name, (String) exchange.getHeaders().get(name));
            }
            settings.setValue("header:url", url);
        }
        // The row is closed whether or not headers were added.
        settings.finish();
    }
}
