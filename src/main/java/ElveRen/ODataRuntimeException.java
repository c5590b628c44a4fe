package ElveRen;

/**
 * An error raised by a request to the data source or the authorization server.
 */
public class ODataRuntimeException extends AuthException {
    public ODataRuntimeException(ErrorMessage error) {
        // Carries no cause exception.
        super(error, null);
    }

    public ODataRuntimeException(ErrorMessage error, Throwable cause) {
        super(error, cause);
    }
}
