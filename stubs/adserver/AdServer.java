/*
 * Stand-in for the maker's ad server (RH.host, AdMgr.url) and for the two public lookups that
 * Rule calls by fixed hostname (getIpInfo.php and Tools/holiday, reached through the JVM's
 * http.proxyHost/http.proxyPort). It listens on 127.0.0.1 only and answers from a data folder:
 *   cfg/<cpid>_<appid>_<channel>.json  the config (version: its modification time)
 *   ip.txt        lines "ip,country,region,city,isp" for getIpInfo.php
 *   holidays.txt  lines "yyyy-MM-dd n" for Tools/holiday (n > 0 is a holiday)
 *   anything else is served as a file; "${host}" in a .json file becomes this server's host:port.
 * Run: java -cp target/classes adserver.AdServer DATA_FOLDER PORT
 */
package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class AdServer {

    public static HttpServer start(final File data, int port) throws IOException {
        final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String path = exchange.getRequestURI().getPath();
                Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
                String body = null;
                if (path.equals("/version") || path.equals("/cfg")) {
                    File cfg = new File(data, "cfg/" + query.get("cpid") + "_" + query.get("appid") + "_" + query.get("channel") + ".json");
                    if (cfg.isFile()) {
                        body = path.equals("/version") ? String.valueOf(cfg.lastModified()) : read(cfg);
                    }
                } else if (path.equals("/time")) {
                    body = String.valueOf(System.currentTimeMillis());
                } else if (path.endsWith("/getIpInfo.php")) {
                    body = "{\"code\":1,\"msg\":\"unknown ip\"}";
                    for (String line : lines(new File(data, "ip.txt"))) {
                        String[] f = line.split(",");
                        if (f.length == 5 && f[0].equals(query.get("ip"))) {
                            body = "{\"code\":0,\"data\":{\"country\":\"" + f[1] + "\",\"region\":\"" + f[2]
                                    + "\",\"city\":\"" + f[3] + "\",\"isp\":\"" + f[4] + "\"}}";
                        }
                    }
                } else if (path.endsWith("/Tools/holiday")) {
                    String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
                    String n = "0";
                    for (String line : lines(new File(data, "holidays.txt"))) {
                        if (line.startsWith(today + " ")) {
                            n = line.substring(today.length() + 1).trim();
                        }
                    }
                    body = "{\"data\":" + n + "}";
                } else {
                    File file = new File(data, path);
                    if (file.isFile()) {
                        if (!path.endsWith(".json")) {
                            send(exchange, Files.readAllBytes(file.toPath()));
                            return;
                        }
                        body = read(file).replace("${host}", "127.0.0.1:" + server.getAddress().getPort());
                    }
                }
                send(exchange, body == null ? null : body.getBytes(StandardCharsets.UTF_8));
            }
        });
        server.start();
        return server;
    }

    private static void send(HttpExchange exchange, byte[] body) throws IOException {
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
        }
        exchange.close();
    }

    private static Map<String, String> query(String raw) throws UnsupportedEncodingException {
        Map<String, String> map = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    map.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        return map;
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private static String[] lines(File file) throws IOException {
        return file.isFile() ? read(file).split("\r?\n") : new String[0];
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(new File(args[0]), Integer.parseInt(args[1]));
        System.out.println("ad server on http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }
}
