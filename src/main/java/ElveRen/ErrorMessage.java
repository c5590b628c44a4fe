package ElveRen;

import java.util.Hashtable;

/**
 * An error's code, category, message and parameters. For errors read from an HTTP answer the code
 * is the HTTP status.
 */
public class ErrorMessage {
    private int code;
    private String message;
    private ErrorCategory category;
    private int retryDelay;
    private Hashtable<String, String> params = new Hashtable<String, String>();

    public ErrorMessage(String message) {
        this(0, message);
    }

    public ErrorMessage(int code, String message) {
        this.code = code;
        // A null message is stored as empty text, so getMessage gives empty text rather than null.
        this.message = StringUtils.nullToEmpty(message);
    }

    public ErrorMessage(ErrorCategory category, String message) {
        this(0, message);
        this.category = category;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public ErrorMessage setMessage(String message) {
        this.message = StringUtils.nullToEmpty(message);
        return this;
    }

    public ErrorCategory getCategory() {
        return category;
    }

    /** The delay in milliseconds after which the request may be tried again, or 0. */
    public int getRetryDelay() {
        return retryDelay;
    }

    /**
     * Package-private: callers set it through ErrorFactory.setRetryDelay.
     */
    void setRetryDelay(int retryDelay) {
        this.retryDelay = retryDelay;
    }

    /** A copy of the error carried by an AuthException, or a new one with the exception's message. */
    public static ErrorMessage fromException(Throwable e) {
        ErrorMessage em = new ErrorMessage(StringUtils.getMessage(e));
        if (e instanceof AuthException) {
            // Code and category are copied, but params and the retry delay are not. The message is
            // the exception's own.
            em.code = ((AuthException) e).getError().code;
            em.category = ((AuthException) e).getError().category;
        }
        return em;
    }

    public static class Builder {
        /**
         * Every build() returns this same instance, so setters called later change a message
         * already built.
         */
        private final ErrorMessage error = new ErrorMessage(Utils.EMPTY_STRING);

        public Builder setCode(int code) {
            error.code = code;
            return this;
        }

        public Builder setMessage(String message) {
            error.setMessage(message);
            return this;
        }

        public Builder setCategory(ErrorCategory category) {
            error.category = category;
            return this;
        }

        public Builder addParam(String name, String value) {
            error.params.put(name, value);
            return this;
        }

        public ErrorMessage build() {
            return error;
        }
    }
}
