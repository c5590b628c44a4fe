package ElveRen;

/**
 * What one OData request gave back: the exchange and, for raw reads, the body.
 */
public class ServiceResponse {
    /**
     * Plain public fields; nothing here sets, copies or checks them.
     */
    public HttpExchange exchange;
    public byte[] bodyBytes;
    public String bodyText;
}
