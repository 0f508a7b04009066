/*
 * A server reply other than HTTP 200; statusCode is what callers branch on.
 */
package unnamed;

public final class HttpStatusException extends Exception {
    public final int statusCode;

    public HttpStatusException(int statusCode) {
        super("The server refused the request (HTTP " + statusCode + ").");
        this.statusCode = statusCode;
    }
}
