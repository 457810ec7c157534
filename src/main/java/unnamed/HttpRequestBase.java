/*
 * Keeps named parameters in insertion order. target() places them in the query string of a GET,
 * and writeBody() sends them as a urlencoded form, which HttpClient only calls for POST.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A request with parameters: in the query string of a GET, as a form in a POST.
 */
public class HttpRequestBase extends HttpRequestWithHeaders {
    public final Map<String, String> params = new LinkedHashMap<>();

    public HttpRequestBase(String url, String method) {
        super(url, method);
    }

    /**
     * A repeated name replaces the earlier value but keeps its first position.
     */
    public void addParam(String name, String value) {
        params.put(name, value);
    }

    @Override
    String target() {
        // For example, a GET to "a?x=1" with b=2 becomes "a?x=1&b=2"; without a "?" in the URL it
        // becomes "a?b=2".
        if (!"GET".equals(method) || params.isEmpty()) {
            return url;
        }
        return url + (url.contains("?") ? "&" : "?") + encodedParams();
    }

    @Override
    void writeBody(HttpURLConnection connection) throws IOException {
        // With no params, neither a body nor a Content-Type is sent.
        if (!params.isEmpty()) {
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(encodedParams().getBytes(StandardCharsets.UTF_8));
            }
        }
    }

    String encodedParams() {
        StringBuilder sb = new StringBuilder();
        try {
            for (Map.Entry<String, String> param : params.entrySet()) {
                // '&' goes only between pairs. For example, {q: "a b", n: null} encodes to
                // "q=a+b&n=": URLEncoder turns the space into '+', and a null value becomes empty.
                if (sb.length() > 0) {
                    sb.append('&');
                }
                sb.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(param.getValue() == null ? "" : param.getValue(), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        return sb.toString();
    }
}
