/*
 * Base of the request chain. It holds the URL, the method and the headers, and defines target()
 * and writeBody() as the hooks HttpClient calls during execution.
 */
package unnamed;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A request with headers and no body. Subclasses add parameters, a text body and files.
 */
public class HttpRequestWithHeaders implements HttpRequestInfo {
    public final String url;
    /**
     * Not final, because subclasses switch it to POST when a body or a file is added.
     */
    public String method;
    /**
     * Keeps insertion order; a repeated name replaces the earlier value.
     */
    public final Map<String, String> headers = new LinkedHashMap<>();

    public HttpRequestWithHeaders(String url, String method) {
        this.url = url;
        this.method = method;
    }

    @Override
    public String getUrl() {
        return url;
    }

    public void addHeader(String name, String value) {
        headers.put(name, value);
    }

    /**
     * Returns at once; the callback comes later on the main thread.
     */
    public void execute(HttpCallback callback) {
        HttpClient.execute(this, callback);
    }

    /**
     * The address the request goes to.
     */
    String target() {
        return url;
    }

    /**
     * Writes the body; this request has none.
     */
    void writeBody(HttpURLConnection connection) throws IOException {
    }
}
