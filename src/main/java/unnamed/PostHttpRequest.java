/*
 * Adds file uploads on top of the text and form requests. addFile forces POST, and writeBody then
 * sends multipart/form-data with each param as a text part followed by each file as a binary part.
 * Without files it falls back to the text body or the form.
 */
package unnamed;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * A request that may carry files: they make it a multipart/form-data POST, with the parameters
 * as its fields.
 */
public class PostHttpRequest extends HttpRequest {
    public final Map<String, File> files = new LinkedHashMap<>();

    public PostHttpRequest(String url, String method) {
        super(url, method);
    }

    public void addFile(String name, File file) {
        files.put(name, file);
        this.method = "POST";
    }

    @Override
    void writeBody(HttpURLConnection connection) throws IOException {
        if (files.isEmpty()) {
            super.writeBody(connection);
            return;
        }
        // A random UUID boundary makes a clash with field or file content unlikely.
        String boundary = UUID.randomUUID().toString();
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        try (OutputStream out = connection.getOutputStream()) {
            // A text body set through setBody is not sent when files are present.
            for (Map.Entry<String, String> param : params.entrySet()) {
                write(out, "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + param.getKey()
                        + "\"\r\n\r\n" + param.getValue() + "\r\n");
            }
            for (Map.Entry<String, File> file : files.entrySet()) {
                write(out, "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + file.getKey()
                        + "\"; filename=\"" + file.getValue().getName()
                        + "\"\r\nContent-Type: application/octet-stream\r\n\r\n");
                // Each file is read whole into memory before it is written.
                out.write(Files.readAllBytes(file.getValue().toPath()));
                write(out, "\r\n");
            }
            // The closing boundary, with its trailing "--", ends the multipart body.
            write(out, "--" + boundary + "--\r\n");
        }
    }

    private static void write(OutputStream out, String text) throws IOException {
        out.write(text.getBytes(StandardCharsets.UTF_8));
    }
}
