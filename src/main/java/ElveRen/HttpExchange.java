package ElveRen;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpResponse;
import java.nio.charset.Charset;
import java.time.Duration;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**
 * Sends one request and holds its response: status, headers and body. A good body goes to the
 * attached writer; an error status is thrown as an AuthException carrying the server's message.
 */
public class HttpExchange {
    /**
     * One client is shared by every exchange. Connecting may take 30 seconds, and each request has
     * a separate 60-second limit, set in transmit.
     */
    private static final HttpClient CLIENT = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(30)).build();

    private final HttpRequest request;
    private String body = Utils.EMPTY_STRING;
    private ClientAuthenticator authenticator;
    private OutputWriter writer;
    private int statusCode;
    private Hashtable<String, String> headers = new Hashtable<String, String>();
    private String responseHeaders = Utils.EMPTY_STRING;
    private byte[] responseBytes = new byte[0];

    public HttpExchange(HttpRequest request) {
        this.request = request;
    }

    public void setRequestBody(String body) {
        this.body = StringUtils.nullToEmpty(body);
    }

    public void setBody(String body) {
        setRequestBody(body);
    }

    public void setAuthenticator(ClientAuthenticator authenticator) {
        this.authenticator = authenticator;
    }

    /** The writer that receives the response body. */
    public void setWriter(OutputWriter writer) {
        this.writer = writer;
    }

    /** Sends the request, hands the body to the writer and throws on an error status. */
    public void execute(String method) throws AuthException {
        // The writer gets the body before checkStatus runs, so it also receives the body of an
        // error response.
        transmit(method);
        if (writer != null) {
            writer.write(this);
        }
        checkStatus();
    }

    /** Sends the request and reads the whole response; a status of 400 or more is not thrown here. */
    void transmit(String method) throws AuthException {
        HttpClientContext logger = request.getLogger();
        // Only an HttpConnection carries a limiter. It is acquired before authentication and
        // before the request is built.
        RateLimiter limiter = (request instanceof HttpConnection) ? ((HttpConnection) request).getApiCallLimiter() : null;
        if (limiter != null) {
            limiter.acquire();
        }
        if (authenticator != null) {
            // The authenticator runs before the headers are copied below, so any header it sets is
            // sent.
            authenticator.authenticate(request);
        }
        try {
            java.net.http.HttpRequest.Builder b = java.net.http.HttpRequest.newBuilder(URI.create(request.getUrl())).timeout(Duration.ofSeconds(60));
            for (Map.Entry<String, String> h : request.getHeaders().entrySet()) {
                b.setHeader(h.getKey(), h.getValue());
            }
            // GET and DELETE with an empty body send no body. Every other method sends the body,
            // even when it is empty; for example, a POST sends zero bytes.
            b.method(method, body.length() == 0 && (method.equals("GET") || method.equals("DELETE")) ? java.net.http.HttpRequest.BodyPublishers.noBody() : java.net.http.HttpRequest.BodyPublishers.ofString(body));
            log(2, method + " " + request.getUrl());
            // Logging goes through maskForLog, so an HttpConnection with masking on logs its
            // secret fields as "****".
            log(4, request.maskForLog(body, true));
            HttpResponse<byte[]> response = CLIENT.send(b.build(), HttpResponse.BodyHandlers.ofByteArray());
            statusCode = response.statusCode();
            responseBytes = response.body();
            StringBuilder raw = new StringBuilder();
            // The list is cleared on each send, so the request holds only the headers of the last
            // response.
            request.responseHeaders.clear();
            for (Map.Entry<String, List<String>> h : response.headers().map().entrySet()) {
                // Repeated headers are joined into one value; two Set-Cookie values, for example,
                // become "a=1, b=2".
                String value = String.join(", ", h.getValue());
                // Names are stored in lower case so that getContentType can look up "content-type"
                // whatever case the server used.
                headers.put(h.getKey().toLowerCase(), value);
                raw.append(h.getKey()).append(": ").append(value).append("\r\n");
                request.responseHeaders.add(h.getKey() + ": " + value);
            }
            responseHeaders = raw.toString();
            log(2, "Status " + statusCode);
            log(4, request.maskForLog(getResponseText(null), false));
        } catch (java.io.IOException | InterruptedException | IllegalArgumentException e) {
            throw ErrorFactory.wrap(e, new ErrorMessage("Request to " + request.getUrl() + " failed: " + StringUtils.getMessage(e)));
        }
    }

    /** Throws an error status: 401 is an OAuth error, 403 an AccessException, others carry the status as code. */
    void checkStatus() throws AuthException {
        if (statusCode < 400) {
            return;
        }
        // The server's own error text is preferred. When the body yields none, the trimmed raw
        // body is used instead.
        String detail = ResponseParser.parse(getResponseText(null), Utils.EMPTY_STRING, Utils.EMPTY_STRING, Utils.EMPTY_STRING, Utils.EMPTY_STRING, Utils.EMPTY_STRING, null);
        if (StringUtils.isNullOrEmpty(detail)) {
            detail = getResponseText(null).trim();
        }
        String message = "HTTP " + statusCode + ": " + detail;
        // 403 is handled first, so it never reaches the category choice below.
        if (statusCode == 403) {
            throw new AccessException(new ErrorMessage(statusCode, message));
        }
        // 401 goes under OAUTH and every other status of 400 or above under DATA_SOURCE, with the
        // HTTP status as the error code.
        throw ErrorFactory.create(new ErrorMessage.Builder().setCode(statusCode).setMessage(message).setCategory(statusCode == 401 ? ErrorCategory.OAUTH : ErrorCategory.DATA_SOURCE).build());
    }

    private void log(int level, String message) throws AuthException {
        // Empty messages are skipped, so an empty body adds no level-4 line.
        if (request.getLogger() != null && !StringUtils.isNullOrEmpty(message)) {
            request.getLogger().write(level, LogLevels.HTTP, message);
        }
    }

    public int getStatusCode() {
        return statusCode;
    }

    public int getCode() {
        return getStatusCode();
    }

    /** The response's content type, or null before a response. */
    public String getContentType() {
        return headers.get("content-type");
    }

    /** The response headers, with lower-case names. */
    public Hashtable getHeaders() {
        return headers;
    }

    /** The response headers as "Name: value" lines. */
    public String getResponseHeaders() {
        return responseHeaders;
    }

    public byte[] getResponseBytes() {
        return responseBytes;
    }

    /** The response body in the given charset, or in UTF-8 when none is given. */
    public String getResponseText(String charset) {
        // An unknown charset name makes Charset.forName throw.
        return new String(responseBytes, StringUtils.isNullOrEmpty(charset) ? Charset.forName("UTF-8") : Charset.forName(charset));
    }

    public void close() {
        // Only the writer is detached; the response stays readable.
        writer = null;
    }
}
