// A stand-in for the SoundCloud API, which can't be had here. It answers the calls the app makes:
// GET /tracks, a search over the catalogue in stubs/tracks.txt (id|title a line) paged by offset,
// 10 a page, and the artwork each track names, stubs/artwork.png. It listens on 127.0.0.1:80 and
// stubs/hosts points api.soundcloud.com at it. Alone, from the project folder:
// java stubs/SoundCloudStub.java
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Locale;

public class SoundCloudStub {
    static final int PAGE = 10;

    public static void main(String[] args) throws IOException {
        start();
    }

    public static HttpServer start() throws IOException {
        List<String> catalogue = Files.readAllLines(Paths.get("stubs/tracks.txt"));
        byte[] artwork = Files.readAllBytes(Paths.get("stubs/artwork.png"));
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 80), 0);
        server.createContext("/tracks", ex -> {
            String[] words = param(ex, "q").toLowerCase(Locale.ROOT).split("-");
            String offset = param(ex, "offset");
            int skip = offset.isEmpty() ? 0 : Integer.parseInt(offset);
            // Every track gets the same artwork URL built from the request's Host header, and no
            // client id is checked. The SoundCloud API instead gives each track its own
            // `artwork_url`, which can be null.
            String art = "http://" + ex.getRequestHeaders().getFirst("Host") + "/artwork.png";
            StringBuilder json = new StringBuilder("[");
            int seen = 0;
            for (String line : catalogue) {
                String[] track = line.split("\\|", 2);
                if (!holdsAll(track[1].toLowerCase(Locale.ROOT), words) || seen++ < skip) continue;
                if (seen > skip + PAGE) break;
                if (json.length() > 1) json.append(',');
                json.append("{\"id\":").append(track[0])
                        .append(",\"title\":\"").append(track[1].replace("\\", "\\\\").replace("\"", "\\\""))
                        .append("\",\"artwork_url\":\"").append(art).append("\"}");
            }
            send(ex, "application/json", json.append(']').toString().getBytes(StandardCharsets.UTF_8));
        });
        server.createContext("/artwork.png", ex -> send(ex, "image/png", artwork));
        server.start();
        return server;
    }

    static boolean holdsAll(String title, String[] words) {
        for (String word : words) {
            if (!title.contains(word)) return false;
        }
        return true;
    }

    static String param(HttpExchange ex, String name) {
        String query = ex.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv[0].equals(name) && kv.length == 2) return URLDecoder.decode(kv[1], StandardCharsets.UTF_8);
        }
        return "";
    }

    static void send(HttpExchange ex, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
