// Stand-in for the app's API at api-host.example/api/ (reached through stubs/hosts): HTTP on port 80 and,
// unless started without it, HTTPS on 443. It answers method=login from stubs/users.txt and keeps method=conection_error reports.
package apiserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ApiServer {
    /** Every request's form fields, with "scheme" (http or https) added. */
    public final List<Map<String, String>> requests = new CopyOnWriteArrayList<>();
    private final List<HttpServer> servers = new ArrayList<>();

    public ApiServer(boolean https) throws Exception {
        servers.add(HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0));
        if (https) {
            char[] pass = "stubpass".toCharArray();
            KeyStore keys = KeyStore.getInstance("PKCS12");
            keys.load(new FileInputStream("stubs/api.p12"), pass);
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keys, pass);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(ssl));
            servers.add(server);
        }
        for (HttpServer server : servers) {
            server.createContext("/api/", this::handle);
            server.start();
        }
    }

    public void stop() {
        for (HttpServer server : servers) {
            server.stop(0);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) {
                form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
            }
        }
        form.put("scheme", exchange instanceof HttpsExchange ? "https" : "http");
        requests.add(form);
        String method = String.valueOf(form.get("method"));
        String answer = method.equals("login") ? login(form)
                : method.equals("conection_error") ? "{\"success\":true}" : failure("Método desconocido");
        byte[] body = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    protected String login(Map<String, String> form) throws IOException {
        for (String line : Files.readAllLines(Paths.get("stubs/users.txt"))) {
            String[] user = line.split("\t");
            if (user[0].equals(form.get("usuario"))) {
                if (!user[1].equals(form.get("password"))) {
                    return failure("Password incorrecto");
                }
                String expiry = LocalDateTime.now().plusDays(30).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
                return String.format("{\"success\":true,\"usuario\":{\"token\":\"%s\",\"token_fecha_caducidad\":\"%s\","
                        + "\"nombre\":\"%s\",\"email\":\"%s\"}}", UUID.randomUUID(), expiry, user[2], user[3]);
            }
        }
        return failure("Usuario no encontrado");
    }

    private static String failure(String message) {
        return "{\"success\":false,\"message\":\"" + message + "\"}";
    }
}
