import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * A plain local stand-in for the game's highscore server, not the real service: it keeps the
 * submitted scores in memory, one table per game code, and answers in the layout the game reads.
 * Start it with: java stubs/HighscoreServer.java PORT (it listens on 127.0.0.1 only).
 *
 * Request (POST body): int type (1 submit, 2 list), UTF portal code, UTF game code, then UTF
 * name and value pairs masked byte by byte with the game's key, by absolute position.
 * Reply: long 0, int status (1 ok), int rank (1-based, -1 for none), UTF "", int count, then
 * count pairs of UTF name and UTF score, best first.
 */
public class HighscoreServer {
    static final byte[] KEY = "HIGHSCORE_KEY_PLACEHOLDER".getBytes();

    final Map<String, List<String[]>> tables = new HashMap<String, List<String[]>>();
    final HttpServer server;

    public HighscoreServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    void handle(HttpExchange exchange) throws IOException {
        byte[] body = readAll(exchange.getRequestBody());
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(body));
        int type = in.readInt();
        in.readUTF();
        String game = in.readUTF();
        int offset = body.length - in.available();
        for (int i = offset; i < body.length; i++) {
            body[i] ^= KEY[i % KEY.length];
        }
        in = new DataInputStream(new ByteArrayInputStream(body, offset, body.length - offset));
        Map<String, String> fields = new HashMap<String, String>();
        while (in.available() > 0) {
            fields.put(in.readUTF(), in.readUTF());
        }
        int rank = -1;
        List<String[]> table;
        synchronized (tables) {
            table = tables.computeIfAbsent(game, g -> new ArrayList<String[]>());
            if (type == 1) {
                String[] entry = {fields.get("playerName"), fields.get("score")};
                int score = Integer.parseInt(entry[1]);
                rank = 0;
                while (rank < table.size() && Integer.parseInt(table.get(rank)[1]) >= score) {
                    rank++;
                }
                table.add(rank++, entry);
            }
            table = new ArrayList<String[]>(table.subList(0, Math.min(10, table.size())));
        }
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(reply);
        out.writeLong(0);
        out.writeInt(type == 1 || type == 2 ? 1 : 0);
        out.writeInt(rank);
        out.writeUTF("");
        out.writeInt(table.size());
        for (String[] entry : table) {
            out.writeUTF(entry[0]);
            out.writeUTF(entry[1]);
        }
        exchange.sendResponseHeaders(200, reply.size());
        exchange.getResponseBody().write(reply.toByteArray());
        exchange.close();
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        return bytes.toByteArray();
    }

    public static void main(String[] args) throws IOException {
        HighscoreServer server = new HighscoreServer(Integer.parseInt(args[0]));
        server.start();
        System.out.println("highscore stand-in on http://127.0.0.1:" + server.port() + "/");
    }
}
