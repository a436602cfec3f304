/*
 * Base of the stand-in servers: a JDK HttpServer on a loopback port (port 0) that reads a JSON
 * body and answers with the JSON that answer() gives. See README.
 */
package servers;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public abstract class JsonServer {

    private final HttpServer server;

    protected JsonServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            byte[] answer;
            try {
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                answer = answer(exchange.getRequestURI().getPath(), new JSONObject(body)).toString().getBytes(StandardCharsets.UTF_8);
            } catch (Exception e) {
                answer = ("{\"code\":500,\"msg\":" + JSONObject.quote(e.toString()) + "}").getBytes(StandardCharsets.UTF_8);
            }
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
    }

    protected abstract JSONObject answer(String path, JSONObject body) throws Exception;

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Lets a request in flight finish: with no delay, JDK 17 can leave its connection open and unanswered. */
    public void stop() {
        server.stop(1);
    }
}
