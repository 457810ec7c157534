/*
 * Carries only the HTTP status code; the body reaches the callback separately.
 */
package unnamed;

/**
 * The status of an answer, handed to the callbacks with it.
 */
public class HttpResponse {
    public final int code;

    public HttpResponse(int code) {
        this.code = code;
    }
}
