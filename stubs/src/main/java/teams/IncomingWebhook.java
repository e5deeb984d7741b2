// Stand-in for a Microsoft Teams incoming webhook (not its code): a loopback HTTP server that checks
// and keeps the cards posted to it.
package teams;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Accepts cards posted to /webhook on a free loopback port; every other path answers 404.
 */
public class IncomingWebhook {
    private final HttpServer server;
    private final List<JSONObject> cards = new CopyOnWriteArrayList<>();

    public IncomingWebhook() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/webhook", this::handle);
        server.start();
    }

    public String getUrl() {
        // Gives a plain HTTP address on this machine's loopback interface, unlike a real Teams
        // incoming webhook, whose address is an HTTPS URL on a public Microsoft host.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/webhook";
    }

    /**
     * The cards accepted so far, oldest first.
     */
    public List<JSONObject> getCards() {
        return cards;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        JSONObject card = null;
        try {
            card = new JSONObject(read(exchange.getRequestBody()));
        } catch (JSONException e) {
            answer(exchange, 400, "Bad payload received by generic incoming webhook.");
            return;
        }
        if (!card.has("text") && !card.has("summary")) {
            answer(exchange, 400, "Summary or Text is required.");
            return;
        }
        cards.add(card);
        System.out.println("Teams webhook accepted a card: " + card);
        answer(exchange, 200, "1");
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }

    private static void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
