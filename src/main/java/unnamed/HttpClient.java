/*
 * Runs the HttpRequestWithHeaders family on pooled threads. execute opens a connection and applies
 * the headers and stored cookies, then lets the request write its body, then posts exactly one
 * callback to the main thread. Each request supplies its own URL through target() and its body
 * through writeBody(). Subclasses therefore change only those two steps. All requests in the
 * process share one static cookie store.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A small HTTP client over HttpURLConnection. Requests run on a background thread, their
 * callbacks on the main thread, and cookies (the login's session) are kept across requests.
 */
public class HttpClient {
    /**
     * Idle threads are reused and new ones are created on demand, so requests run in parallel with
     * no queue limit.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();
    private static final CookieManager COOKIES = new CookieManager();

    /**
     * Both factories return the richest request type, so params, a text body or files can be
     * added; setBody and addFile switch the method to POST.
     */
    public static PostHttpRequest get(String url) {
        return new PostHttpRequest(url, "GET");
    }

    public static PostHttpRequest post(String url) {
        return new PostHttpRequest(url, "POST");
    }

    /**
     * A request with headers only; it has no params and no body.
     */
    public static HttpRequestWithHeaders newRequest(String url) {
        return new HttpRequestWithHeaders(url, "GET");
    }

    static void execute(HttpRequestWithHeaders request, HttpCallback callback) {
        // The handler is bound to the main looper, so callbacks reach the main thread whichever
        // thread calls execute.
        Handler main = new Handler(Looper.getMainLooper());
        EXECUTOR.execute(() -> {
            try {
                // target() first adds any GET params to the query, then AppConfig.url may swap the
                // host.
                URI uri = new URI(AppConfig.url(request.target()));
                HttpURLConnection connection = (HttpURLConnection) uri.toURL().openConnection();
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(20000);
                connection.setRequestMethod(request.method);
                for (Map.Entry<String, String> header : request.headers.entrySet()) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
                // addRequestProperty appends rather than replaces, so every cookie value is sent.
                for (Map.Entry<String, List<String>> cookie : COOKIES.get(uri, Collections.emptyMap()).entrySet()) {
                    for (String value : cookie.getValue()) {
                        connection.addRequestProperty(cookie.getKey(), value);
                    }
                }
                if ("POST".equals(request.method)) {
                    // setDoOutput must come before the getOutputStream call inside writeBody; a
                    // body is written only for POST.
                    connection.setDoOutput(true);
                    request.writeBody(connection);
                }
                // getResponseCode sends the request; the cookies from this answer are then stored
                // for the next request.
                int code = connection.getResponseCode();
                COOKIES.put(uri, connection.getHeaderFields());
                HttpResponse response = new HttpResponse(code);
                // Codes of 400 and above keep their body in the error stream, which can be null;
                // the body is then "".
                InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
                String body = in == null ? "" : read(in);
                connection.disconnect();
                // Integer division picks the status class. For example, 204 gives 2 and succeeds,
                // while 304 gives 3 and 404 gives 4, and both of those go to onError with the body
                // dropped.
                if (code / 100 == 2) {
                    main.post(() -> callback.onSuccess(body, request, response));
                } else {
                    main.post(() -> callback.onError(request, response, new IOException("HTTP " + code)));
                }
            } catch (Exception e) {
                // Bad URIs, a connect timeout after 10 s, a read timeout after 20 s and failures
                // while writing the body all end here with a null response.
                main.post(() -> callback.onError(request, null, e));
            }
        });
    }

    private static String read(InputStream in) throws IOException {
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = stream.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            // The body is decoded as UTF-8 whatever charset the server declares.
            return out.toString(StandardCharsets.UTF_8.name());
        }
    }
}
