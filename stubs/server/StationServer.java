// Stand-in for the station's dashboard API, which cannot be had here. It answers image_sliders and
// radio_link from station.txt (read anew for each request) and serves the files that it lists.
// Run from the project's root: java stubs/server/StationServer.java PORT
import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.*;

public class StationServer {
    /**
     * Both station.txt and every file served are resolved under this folder.
     */
    static final Path DIR = Path.of("stubs/server");

    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        // Every path reaches answer, which tells requests apart by their last path segment only.
        server.createContext("/", StationServer::answer);
        server.start();
    }

    static void answer(HttpExchange exchange) throws IOException {
        Map<String, String> data = new HashMap<>(), form = new HashMap<>();
        List<String[]> slides = new ArrayList<>();
        // Each line is a key, a space, then a value. A "slide" value holds pid|title|file|url in
        // that order. Other lines that have no space are skipped.
        for (String line : Files.readAllLines(DIR.resolve("station.txt"))) {
            String[] entry = line.split(" ", 2);
            if (entry[0].equals("slide")) slides.add(entry[1].split("\\|"));
            else if (entry.length == 2) data.put(entry[0], entry[1]);
        }
        // Fields without "=" are dropped, and keys and values are URL-decoded. For example,
        // api-key=a%20b stores "a b" under api-key.
        for (String field : new String(exchange.getRequestBody().readAllBytes(), UTF_8).split("&")) {
            String[] pair = field.split("=", 2);
            if (pair.length == 2) form.put(URLDecoder.decode(pair[0], UTF_8), URLDecoder.decode(pair[1], UTF_8));
        }
        // File URLs use the host that the request named, so they come back by the same route.
        String base = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/";
        // Only the last segment counts, so /x/radio_link and /radio_link give the same answer.
        String path = exchange.getRequestURI().getPath(), name = path.substring(path.lastIndexOf('/') + 1);
        // Only the stream and the slide images can be fetched as files; any other name gets 404.
        List<String> files = new ArrayList<>(List.of(data.get("stream")));
        StringJoiner list = new StringJoiner(",", "{\"image_sliders\":[", "]}");
        for (String[] slide : slides) {
            files.add(slide[2]);
            // Image paths are joined to base. Links are sent as written in station.txt.
            list.add("{\"pid\":" + quote(slide[0]) + ",\"title\":" + quote(slide[1]) + ",\"path\":"
                    + quote(base + slide[2]) + ",\"url\":" + quote(slide[3]) + "}");
        }
        if (name.equals("image_sliders")) {
            // Slides are sent only for a matching unique_id; otherwise the reply is 403 with an
            // empty object.
            boolean known = data.get("unique_id").equals(form.get("unique_id"));
            send(exchange, known ? 200 : 403, "application/json", (known ? list.toString() : "{}").getBytes(UTF_8));
        } else if (name.equals("radio_link")) {
            // The form field is "api-key", while the station.txt key is "api_key". A wrong key
            // still gets 200, with error set to true.
            send(exchange, 200, "application/json", (data.get("api_key").equals(form.get("api-key"))
                    ? "{\"error\":false,\"message\":\"live\",\"results\":{\"url\":" + quote(base + data.get("stream")) + "}}"
                    : "{\"error\":true,\"message\":\"unknown api-key\"}").getBytes(UTF_8));
        } else if (files.contains(name)) {
            // The content type comes from the extension: .png gives image/png, and every other
            // file gets audio/wav.
            send(exchange, 200, name.endsWith(".png") ? "image/png" : "audio/wav", Files.readAllBytes(DIR.resolve(name)));
        } else send(exchange, 404, "text/plain", new byte[0]);
    }

    static String quote(String text) {
        // Backslashes are escaped before quotes; the other order would double the backslash just
        // added in front of each quote.
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        // -1 tells HttpServer that there is no body; 0 would mean a chunked body of unknown
        // length.
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
        // Closing ends the exchange, which also closes the response stream.
        exchange.close();
    }
}
