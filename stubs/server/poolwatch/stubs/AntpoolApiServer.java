/*
 * Stand-in for Antpool's API, which can't be reached here: a small server on loopback that the
 * tests and runs start and stop themselves; it is not part of the app. Written from PoolAnt's
 * calls alone. It holds the accounts it is given; for account.htm, hashrate.htm and workers.htm it
 * reads key, nonce and signature from the query, finds the account by key and checks the
 * signature (HMAC-SHA256 keyed with the secret over username + key + nonce, uppercase hex). A good
 * request gets the account's figures for that path under "data" (the workers path lists the
 * account's workers under "rows"); a wrong key or signature gets an error and no figures.
 */
package poolwatch.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class AntpoolApiServer {
    private static class Account {
        String username, secret;
        Map<String, String> figures = new HashMap<String, String>();
    }

    private final Map<String, Account> accountsByKey = new ConcurrentHashMap<String, Account>();
    private HttpServer server;

    /**
     * Adds an account; balance and hashrate are JSON objects, each worker a JSON object.
     */
    public void addAccount(String username, String key, String secret, String balance, String hashrate, List<String> workers) {
        Account account = new Account();
        account.username = username;
        account.secret = secret;
        account.figures.put("/api/account.htm", balance);
        account.figures.put("/api/hashrate.htm", hashrate);
        account.figures.put("/api/workers.htm", "{\"rows\":[" + String.join(",", workers) + "]}");
        accountsByKey.put(key, account);
    }

    /**
     * Starts on a free loopback port and returns the API's base address.
     */
    public String start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        HttpHandler handler = new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                byte[] body = answer(exchange.getRequestURI().getPath(), exchange.getRequestURI().getRawQuery())
                        .getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "application/json");
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
        };
        for (String path : new String[]{"/api/account.htm", "/api/hashrate.htm", "/api/workers.htm"}) {
            server.createContext(path, handler);
        }
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/api";
    }

    public void stop() {
        server.stop(0);
    }

    private String answer(String path, String rawQuery) {
        Map<String, String> query = new HashMap<String, String>();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        Account account = query.get("key") == null ? null : accountsByKey.get(query.get("key"));
        if (account == null)
            return error(1, "unknown key");
        String expected = sign(account.secret, account.username + query.get("key") + query.get("nonce"));
        if (!expected.equals(query.get("signature")))
            return error(2, "wrong signature");
        return "{\"code\":0,\"message\":\"ok\",\"data\":" + account.figures.get(path) + "}";
    }

    private static String error(int code, String message) {
        return "{\"code\":" + code + ",\"message\":\"" + message + "\"}";
    }

    private static String sign(String secret, String data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            StringBuilder hex = new StringBuilder();
            for (byte b : mac.doFinal(data.getBytes(StandardCharsets.UTF_8)))
                hex.append(String.format("%02X", b));
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
