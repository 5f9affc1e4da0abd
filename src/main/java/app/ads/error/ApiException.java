package app.ads.error;

/**
 * An API answer with HTTP status 400.
 */
public class ApiException extends Exception {
    /**
     * A checked exception, so callers of the API must handle the 400 case.
     */
    public ApiException(String message) {
        super(message);
    }
}
