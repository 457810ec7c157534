/*
 * Receives the outcome of HttpClient.execute. HttpRequestInfo identifies the request, and
 * HttpResponse carries only the status code.
 */
package unnamed;

/**
 * Both methods are called on the main thread: onSuccess for a 2xx answer, onError for any other
 * status (response set) or a failed connection (response null).
 */
public interface HttpCallback {
    void onSuccess(String body, HttpRequestInfo request, HttpResponse response);

    void onError(HttpRequestInfo request, HttpResponse response, Exception e);
}
