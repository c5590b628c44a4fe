package ElveRen;

/**
 * Where an error comes from: the OAuth exchange or the data source.
 */
public enum ErrorCategory {
    /**
     * A null category, as set by the plain constructors, is neither of these.
     */
    OAUTH, DATA_SOURCE
}
