// Stand-in for the transit server the app calls (api/Stop/GetBySearchTerm and api/PredictionData).
// It computes its answers from its own small timetable and the current local time; nothing is canned.
// Run: java stubs/server/transit/TransitServer.java 8080
package transit;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TransitServer {

    // stopCode|stopID|name|patterns; each pattern is route,first,headwayMinutes,last (times HH:MM)
    private static final String[] TIMETABLE = {
        "101|1101|Transit Terminal|1,05:35,30,23:05;1,05:50,30,23:20;2,05:40,20,23:00;"
            + "4A,06:00,30,22:30;9,05:45,45,22:45;NWIA,06:15,60,21:15;16,06:30,40,22:30",
        "102|1102|Colborne St at Market St|1,05:38,30,23:08;2,05:43,20,23:03;5,06:10,60,22:10",
        "103|1103|Dalhousie St at Market St|1,05:53,30,23:23;4A,06:04,30,22:34",
        "202|1202|King George Rd at Fairview Dr|4A,06:12,30,22:42;4C,06:27,30,22:57;12,07:00,60,22:00",
        "203|1203|Lynden Park Mall|4A,06:18,30,22:48;7,05:30,15,23:30",
        "301|1301|Erie Ave at Eagle Ave|8,06:05,45,22:50;9,06:00,45,22:45;13,06:40,60,21:40",
    };
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]));
        System.out.println("Transit stand-in listening on http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", TransitServer::handle);
        server.start();
        return server;
    }

    public static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        String body;
        if (path.equals("/api/Stop/GetBySearchTerm")) {
            body = searchStops(query.getOrDefault("term", ""));
        } else if (path.equals("/api/PredictionData")) {
            body = predictions(query.getOrDefault("stopid", ""));
        } else {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> result = new HashMap<>();
        if (rawQuery == null) return result;
        for (String pair : rawQuery.split("&")) {
            String[] kv = pair.split("=", 2);
            result.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return result;
    }

    private static String searchStops(String term) {
        List<String> items = new ArrayList<>();
        for (String line : TIMETABLE) {
            String[] f = line.split("\\|");
            if (f[0].startsWith(term) || f[2].toLowerCase().contains(term.toLowerCase())) {
                items.add("{\"stopID\":" + quote(f[1]) + ",\"stopCode\":" + quote(f[0]) + ",\"name\":" + quote(f[2]) + "}");
            }
        }
        return "[" + String.join(",", items) + "]";
    }

    private static String predictions(String stopId) {
        LocalDateTime now = LocalDateTime.now();
        List<String> groups = new ArrayList<>();
        for (String line : TIMETABLE) {
            String[] f = line.split("\\|");
            if (!f[1].equals(stopId)) continue;
            for (String pattern : f[3].split(";")) {
                String[] p = pattern.split(",");
                List<String> times = new ArrayList<>();
                for (LocalDateTime t : nextArrivals(now, minutes(p[1]), Integer.parseInt(p[2]), minutes(p[3]))) {
                    times.add("{\"predictTime\":" + quote(t.format(TIME)) + "}");
                }
                groups.add("{\"routeCode\":" + quote(p[0]) + ",\"predictions\":[" + String.join(",", times) + "]}");
            }
        }
        return "{\"grpByPtrn\":[" + String.join(",", groups) + "]}";
    }

    // The next 3 departures strictly after now, rolling over into the following day(s) when needed.
    private static List<LocalDateTime> nextArrivals(LocalDateTime now, int first, int headway, int last) {
        List<LocalDateTime> result = new ArrayList<>();
        for (int day = 0; result.size() < 3; day++) {
            LocalDateTime midnight = now.toLocalDate().plusDays(day).atStartOfDay();
            for (int m = first; m <= last && result.size() < 3; m += headway) {
                LocalDateTime t = midnight.plusMinutes(m);
                if (t.isAfter(now)) result.add(t);
            }
        }
        return result;
    }

    private static int minutes(String hhmm) {
        String[] parts = hhmm.split(":");
        return Integer.parseInt(parts[0]) * 60 + Integer.parseInt(parts[1]);
    }

    private static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
