package ElveRen;

/**
 * Sends an exchange and reads its answer whole, as text or bytes. After a failure the body of the
 * error response can still be read.
 */
public class HttpSender {
    private HttpExchange exchange;

    /** Sends a POST, as the token poll and the request digest's contextinfo want. */
    public String sendAndReadText(HttpExchange exchange) throws AuthException {
        // Passing a null charset means the answer is read as UTF-8.
        return sendAndReadText(exchange, "POST", null);
    }

    public String sendAndReadText(HttpExchange exchange, String method, String charset) throws AuthException {
        sendAndReadBytes(exchange, method);
        return exchange.getResponseText(charset);
    }

    public byte[] sendAndReadBytes(HttpExchange exchange, String method) throws AuthException {
        // The exchange is stored before sending, so readText works even when transmit or
        // checkStatus throws.
        this.exchange = exchange;
        exchange.transmit(method);
        // Checking comes after the whole body has been read. On a status of 400 or more this
        // throws, but the body stays available through readText.
        exchange.checkStatus();
        return exchange.getResponseBytes();
    }

    public String send(HttpExchange exchange, String method) throws AuthException {
        return sendAndReadText(exchange, method, null);
    }

    /** The body of the last response, also after an error status. */
    public String readText(String charset) {
        // This returns null before any send.
        return (exchange == null) ? null : exchange.getResponseText(charset);
    }

    public String getResponseText() {
        return readText(null);
    }
}
