// It stands in for the chat server, for tests and local runs.
// Run: java -cp <the test class path, with netty-socketio> stubs/ChatServerStub.java [port]   (default 9092, binds 127.0.0.1)
// Each client is known by the userid query of its connection. A `message` event {talker, content, type}
// is relayed to the client named by talker, with talker set to the sender and createTime to now.
package stubs;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.ServerSocket;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ChatServerStub {

    private final SocketIOServer server;
    private final int port;
    private final Map<String, SocketIOClient> clients = new ConcurrentHashMap<>(); // userid -> client

    private ChatServerStub(int port) {
        this.port = port;
        Configuration config = new Configuration();
        config.setHostname("127.0.0.1");
        config.setPort(port);
        server = new SocketIOServer(config);
        server.addConnectListener(client -> clients.put(userid(client), client));
        server.addDisconnectListener(client -> clients.remove(userid(client), client));
        server.addEventListener("message", Map.class, (client, data, ack) -> {
            SocketIOClient to = clients.get(String.valueOf(data.get("talker")));
            if (to != null) {
                Map<String, Object> out = new LinkedHashMap<>();
                out.put("talker", userid(client));
                out.put("content", data.get("content"));
                out.put("type", data.get("type"));
                out.put("createTime", System.currentTimeMillis());
                to.sendEvent("message", out);
            }
        });
        server.start();
    }

    /** Starts a stub on 127.0.0.1; port 0 picks a free port. */
    public static ChatServerStub start(int port) {
        if (port == 0) {
            try (ServerSocket probe = new ServerSocket(0)) {
                port = probe.getLocalPort();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return new ChatServerStub(port);
    }

    public int port() {
        return port;
    }

    public void stop() {
        server.stop();
    }

    private static String userid(SocketIOClient client) {
        return client.getHandshakeData().getSingleUrlParam("userid");
    }

    public static void main(String[] args) {
        ChatServerStub stub = start(args.length > 0 ? Integer.parseInt(args[0]) : 9092);
        System.out.println("ChatServerStub listening on http://127.0.0.1:" + stub.port() + "/");
        // The server's netty threads keep the JVM running.
    }
}
