package ElveRen;

/**
 * Handed in by the caller (the "apicalllimiter" setting) to space out API calls: each request
 * waits for it first.
 */
public interface RateLimiter {
    /**
     * Returns when the next call may be made.
     */
    void acquire() throws AuthException;
}
