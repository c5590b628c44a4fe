package ElveRen;

/**
 * The server refused access to the resource (HTTP 403).
 */
public class AccessException extends AuthException {
    public AccessException(ErrorMessage error) {
        // No cause: the refusal is the server's answer, not a caught exception.
        super(error, null);
    }
}
