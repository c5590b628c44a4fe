package ElveRen;

/**
 * The checked base of every error the client throws. It carries the error message, with its code
 * and category.
 */
public class AuthException extends Exception {
    private ErrorMessage error;

    public AuthException(ErrorMessage error, Throwable cause) {
        // error must not be null, since its message becomes this exception's message.
        super(error.getMessage(), cause);
        this.error = error;
    }

    public ErrorMessage getError() {
        return error;
    }
}
