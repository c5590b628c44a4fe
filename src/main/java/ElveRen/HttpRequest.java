package ElveRen;

import java.util.Hashtable;
import java.util.Vector;

/**
 * One HTTP request: its URL, headers and logger. HttpExchange sends it.
 */
public class HttpRequest {
    protected String url;
    protected Hashtable<String, String> headers;
    protected HttpClientContext logger;
    /** The last response's headers, as "Name: value" lines. */
    protected Vector<String> responseHeaders = new Vector<String>();

    public HttpRequest(String url, Hashtable headers) {
        this.url = url;
        // A table passed in is used as it is, not copied, so the caller's later changes to it are
        // sent.
        this.headers = (headers == null) ? new Hashtable<String, String>() : headers;
    }

    public void setLogger(HttpClientContext logger) {
        this.logger = logger;
    }

    public HttpClientContext getLogger() {
        return logger;
    }

    /** The live table: changes to it are sent. */
    public Hashtable<String, String> getHeaders() {
        return headers;
    }

    /** Sets a header; an empty value removes it. */
    public void setHeader(String name, String value) {
        // Both null and empty remove the header, so setAuthorization(null) drops any Authorization
        // header.
        if (StringUtils.isNullOrEmpty(value)) {
            headers.remove(name);
        } else {
            headers.put(name, value);
        }
    }

    public void setContentType(String value) {
        setHeader("Content-Type", value);
    }

    public void setAuthorization(String value) {
        setHeader("Authorization", value);
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /** The text written to the log for a request or response body. */
    protected String maskForLog(String text, boolean request) {
        // The base request logs the text unchanged; HttpConnection overrides this to mask fields.
        return text;
    }
}
