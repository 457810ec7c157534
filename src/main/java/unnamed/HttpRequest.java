/*
 * Lets a request carry a text body. setBody forces POST, and writeBody sends the text as
 * text/plain UTF-8 in place of the params form.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;

/**
 * A request that may carry a text body; a body makes it a POST.
 */
public class HttpRequest extends HttpRequestBase {
    public String body;

    public HttpRequest(String url, String method) {
        super(url, method);
    }

    public void setBody(String body) {
        this.body = body;
        this.method = "POST";
    }

    @Override
    void writeBody(HttpURLConnection connection) throws IOException {
        // Without a body, the params are sent as a urlencoded form.
        if (body == null) {
            super.writeBody(connection);
            return;
        }
        connection.setRequestProperty("Content-Type", "text/plain; charset=UTF-8");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
    }
}
