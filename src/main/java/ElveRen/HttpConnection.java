package ElveRen;

import java.util.Hashtable;
import java.util.Vector;

/**
 * The request the OAuth client sends: an HttpRequest built from connection settings, which masks
 * secret fields in the log and keeps the response headers.
 */
public class HttpConnection extends HttpRequest {
    private final RequestConfig config;
    private final RateLimiter apiCallLimiter;
    private final Vector<String> maskedRequestParams = new Vector<String>();
    private final Vector<String> maskedResponseParams = new Vector<String>();
    private boolean maskRequestParams;
    private boolean maskResponseParams;

    public HttpConnection(RequestConfig config, HttpClientContext logger, RateLimiter apiCallLimiter) {
        // The request starts with an empty header table, which addHeader and setHeader fill.
        super(config.get("url"), new Hashtable<String, String>());
        this.config = config;
        // This is the logger field inherited from HttpRequest, which HttpExchange reads for its
        // log lines.
        this.logger = logger;
        this.apiCallLimiter = apiCallLimiter;
    }

    public RequestConfig getConfig() {
        return config;
    }

    public void addHeader(String name, String value) {
        headers.put(name, value);
    }

    /**
     * The last response's authentication challenges (WWW-Authenticate lines). The OAuth client reads
     * the error fields of a response body only when there are none.
     */
    public Vector getResponseHeaders() {
        Vector<String> challenges = new Vector<String>();
        for (String h : responseHeaders) {
            // This is a case-insensitive match on the 17 characters "WWW-Authenticate:". It works
            // because HttpExchange.transmit stores each header as "Name: value".
            if (h.regionMatches(true, 0, "WWW-Authenticate:", 0, 17)) {
                challenges.add(h);
            }
        }
        return challenges;
    }

    public Vector<String> getMaskedRequestParams() {
        return maskedRequestParams;
    }

    public Vector<String> getMaskedResponseParams() {
        return maskedResponseParams;
    }

    public void setMaskRequestParams(boolean value) {
        maskRequestParams = value;
    }

    public void setMaskResponseParams(boolean value) {
        maskResponseParams = value;
    }

    public RateLimiter getApiCallLimiter() {
        return apiCallLimiter;
    }

    /** Replaces the values of the masked fields, in form ("a=1") and JSON ("a":"1") text. */
    protected String maskForLog(String text, boolean request) {
        // Masking stays off until setMaskRequestParams or setMaskResponseParams is called with
        // true. A null text passes through unchanged.
        if (!(request ? maskRequestParams : maskResponseParams) || text == null) {
            return text;
        }
        for (String name : (request ? maskedRequestParams : maskedResponseParams)) {
            // The name is quoted so that regex characters in it match literally.
            String n = java.util.regex.Pattern.quote(name);
            // For example, "a=1&secret=x" becomes "a=1&secret=****", and "secret": "x" becomes
            // "secret": "****". A form field matches only at the start or after "&", so
            // "mysecret=" is left alone. Only quoted JSON values are masked.
            text = text.replaceAll("(^|&)(" + n + "=)[^&]*", "$1$2****").replaceAll("(\"" + n + "\"\\s*:\\s*\")[^\"]*", "$1****");
        }
        return text;
    }
}
