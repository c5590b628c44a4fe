/*
 * Gives the OAuth client one place to make its errors: each factory method tags the message with
 * the OAUTH category through builder, builds it and turns it into an exception with
 * ErrorFactory.create.
 */
package ElveRen;

/**
 * The OAuth client's errors.
 */
public class OAuthErrors {

    /**
     * Returns the builder before build, so a caller can set more on the message first.
     */
    public static ErrorMessage.Builder builder(String message) {
        return new ErrorMessage.Builder().setMessage(message).setCategory(ErrorCategory.OAUTH);
    }

    public static AuthException missingArgument(String message) {
        return ErrorFactory.create(builder(message).build());
    }

    public static AuthException missingProperty(String message) {
        return ErrorFactory.create(builder(message).build());
    }

    public static AuthException invalidValue(String message) {
        return ErrorFactory.create(builder(message).build());
    }

    public static AuthException invalidUrl(String message) {
        return ErrorFactory.create(builder(message).build());
    }
}
