// Stand-in for the app's web API server: JSON over HTTP. Requests POST form fields naming the device:
// /register and /token keep its push token, /usage counts openings, /contents answers the daily
// texts of a tab-separated file (date, title, text a line) as a JSON array.
package webapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import static java.nio.charset.StandardCharsets.UTF_8;

public class WebApiServer {
    public static final int PORT = 8091;
    public final Map<String, String> tokens = new ConcurrentHashMap<>();
    public final Map<String, Integer> usage = new ConcurrentHashMap<>();
    private final String contents;
    private final HttpServer server;

    public WebApiServer(Path data, int port) throws IOException {
        StringBuilder json = new StringBuilder();
        List<String> lines = Files.readAllLines(data, UTF_8);
        for (int i = 0; i < lines.size(); i++) {
            String[] fields = lines.get(i).split("\t");
            if (fields.length == 3) {
                json.append(json.length() == 0 ? "[" : ",").append("{\"id\":").append(i + 1)
                        .append(",\"date\":").append(quote(fields[0]))
                        .append(",\"title\":").append(quote(fields[1]))
                        .append(",\"text\":").append(quote(fields[2])).append('}');
            }
        }
        contents = json.length() == 0 ? "[]" : json + "]";
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), UTF_8).split("&")) {
            String[] keyValue = pair.split("=", 2);
            if (keyValue.length == 2) {
                form.put(URLDecoder.decode(keyValue[0], UTF_8), URLDecoder.decode(keyValue[1], UTF_8));
            }
        }
        String device = form.get("device");
        String answer = null;
        switch (exchange.getRequestURI().getPath()) {
            case "/register":
            case "/token":
                if (device != null && form.get("token") != null) {
                    tokens.put(device, form.get("token"));
                    answer = "{\"ok\":true}";
                }
                break;
            case "/usage":
                if (device != null) {
                    usage.merge(device, 1, Integer::sum);
                    answer = "{\"ok\":true}";
                }
                break;
            case "/contents":
                answer = contents;
                break;
        }
        byte[] body = (answer == null ? "{\"error\":\"bad request\"}" : answer).getBytes(UTF_8);
        exchange.sendResponseHeaders(answer == null ? 400 : 200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private static String quote(String text) {
        return '"' + text.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 1 ? Integer.parseInt(args[1]) : PORT;
        new WebApiServer(Paths.get(args[0]), port);
        System.out.println("serving on port " + port);
    }
}
