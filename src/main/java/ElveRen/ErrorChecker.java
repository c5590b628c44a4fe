/*
 * ErrorChecker sits between an HTTP exchange and the writer that consumes its body. It reads the
 * response text and records a failed status or a missing required header in the public error
 * field. It throws nothing, so the caller inspects error after the exchange. Only a good answer is
 * forwarded to the wrapped writer's parse.
 */
package ElveRen;

/**
 * Attached to an exchange in front of a writer: an error answer (or one without the required
 * header) becomes the error, a good answer goes on to the writer.
 */
public class ErrorChecker extends OutputWriter {
    public AuthException error;
    private final OutputWriter writer;
    private final String requireHeader;
    private String charset = "utf-8";

    public ErrorChecker(OutputWriter writer, HttpExchange exchange, String requireHeader) {
        // Passes no settings of its own; every row is produced by the wrapped writer.
        super(null);
        this.writer = writer;
        this.requireHeader = requireHeader;
        // Takes the writer's place on the exchange.
        exchange.setWriter(this);
    }

    public void setCharset(String charset) {
        this.charset = charset;
    }

    public void write(HttpExchange exchange) throws AuthException {
        String text = exchange.getResponseText(charset);
        if (exchange.getStatusCode() >= 400) {
            String message = ResponseParser.parse(text, Utils.EMPTY_STRING, Utils.EMPTY_STRING, Utils.EMPTY_STRING, Utils.EMPTY_STRING, Utils.EMPTY_STRING, null);
            // Falls back to the trimmed body when the parser finds no message in it, and keeps the
            // HTTP status as the code.
            error = ErrorFactory.create(new ErrorMessage(exchange.getStatusCode(), StringUtils.defaultIfEmpty(message, text.trim())));
        } else if (!StringUtils.isNullOrEmpty(requireHeader) && !exchange.getHeaders().containsKey(requireHeader.toLowerCase())) {
            error = ErrorFactory.create(new ErrorMessage("The response has no " + requireHeader + " header."));
        } else {
            writer.parse(text, exchange.getContentType());
        }
    }

    public void parse(String body, String contentType) throws AuthException {
        writer.parse(body, contentType);
    }
}
