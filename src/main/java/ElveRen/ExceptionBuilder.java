/*
 * Shortcuts that build errors from a message alone, with code 0 and no category unless the
 * returned builder sets them.
 */
package ElveRen;

/**
 * Builds the client's errors from a message.
 */
public class ExceptionBuilder {

    public static AuthException newError(String message) {
        return ErrorFactory.create(new ErrorMessage(message));
    }

    public static ErrorMessage.Builder begin(String message) {
        return new ErrorMessage.Builder().setMessage(message);
    }

    /**
     * Gives the same result as begin.
     */
    public static ErrorMessage.Builder newBuilder(String message) {
        return begin(message);
    }

    public static AuthException toException(ErrorMessage error) {
        return ErrorFactory.create(error);
    }
}
