/*
 * Every factory method here returns an ODataRuntimeException built around an ErrorMessage. The
 * classifiers read the code and category back from an AuthException's error.
 */
package ElveRen;

/**
 * Creates, wraps and classifies the client's errors.
 */
public class ErrorFactory {

    public static ODataRuntimeException create(ErrorMessage error) {
        return new ODataRuntimeException(error);
    }

    public static ODataRuntimeException wrap(ErrorMessage error, Throwable cause) {
        return new ODataRuntimeException(error, cause);
    }

    /**
     * Has the same result as wrap(error, cause), with the arguments swapped.
     */
    public static ODataRuntimeException wrap(Throwable cause, ErrorMessage error) {
        return wrap(error, cause);
    }

    public static ODataRuntimeException wrapCause(ErrorMessage error, Throwable cause) {
        return wrap(error, cause);
    }

    /** Wraps the cause as an OAuth error, so the caller can refresh the token and try again. */
    public static ODataRuntimeException wrapOAuthCause(ErrorMessage error, Throwable cause) {
        // Copies only the code and message into a new error marked OAUTH; other fields of the
        // given error are not carried over.
        return wrap(new ErrorMessage.Builder().setCode(error.getCode()).setMessage(error.getMessage()).setCategory(ErrorCategory.OAUTH).build(), cause);
    }

    public static AuthException fromThrowable(Throwable e) {
        // An AuthException is passed back unchanged. Anything else is wrapped with its message,
        // code 0 and no category.
        return (e instanceof AuthException) ? (AuthException) e : wrap(ErrorMessage.fromException(e), e);
    }

    public static AuthException fromError(ErrorMessage error) {
        return create(error);
    }

    public static boolean isOAuthError(AuthException e) {
        // An error with no category counts as not OAuth.
        return e.getError().getCategory() == ErrorCategory.OAUTH;
    }

    public static boolean isNotFound(AuthException e) {
        return e.getError().getCode() == 404;
    }

    public static boolean isInvalidEntity(AuthException e) {
        return e.getError().getCode() == 400;
    }

    public static void setRetryDelay(AuthException e, int milliseconds) {
        // Changes the ErrorMessage held by the exception itself, so anyone holding that error sees
        // the new delay.
        e.getError().setRetryDelay(milliseconds);
    }
}
