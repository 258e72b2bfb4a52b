// Stand-in for the game's own server, on 127.0.0.1 at a free port. cmd=1 turns an authorization
// code that the SDK stand-in (Matrix) issued into a user id, an access token and a refresh token;
// cmd=2 gives new ones for a user's live refresh token. Fields come by GET or as a POSTed form;
// anything else answers result 1. The access tokens it issued are the ones the open-API stand-in
// knows.
package com.qh360.stubs;

import com.garvotor.insdk.matrix.Matrix;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class GameServer {

    private static GameServer sRunning;

    private final String base;
    private final Map<String, String> accessTokens = new HashMap<>();   // token -> user id
    private final Map<String, String> refreshTokens = new HashMap<>();  // refresh token -> user id
    private long lastUserId = 100000000L;

    private GameServer() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/cgi-bin/provide360", this::provide);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public static synchronized GameServer start() throws IOException {
        if (sRunning == null) {
            sRunning = new GameServer();
        }
        return sRunning;
    }

    /** The three addresses that qh360_function_init takes. */
    public String[] initArguments() {
        String provide = base + "/cgi-bin/provide360?";
        return new String[] {provide + "cmd=1&", provide + "cmd=2&", base + "/pay_callback"};
    }

    synchronized boolean isLiveToken(String token) {
        return accessTokens.containsKey(token);
    }

    private synchronized String answer(Map<String, String> query) {
        String userId = null;
        if ("1".equals(query.get("cmd")) && Matrix.redeemCode(query.get("session"))) {
            userId = String.valueOf(++lastUserId);
        } else if ("2".equals(query.get("cmd")) && query.get("id") != null
                && query.get("id").equals(refreshTokens.remove(query.get("refreshtoken")))) {
            userId = query.get("id");
            accessTokens.values().remove(userId);
        }
        if (userId == null) {
            return "{\"result\":1,\"msg\":\"invalid request\"}";
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        String refreshToken = UUID.randomUUID().toString().replace("-", "");
        accessTokens.put(token, userId);
        refreshTokens.put(refreshToken, userId);
        return "{\"result\":0,\"id\":\"" + userId + "\",\"token\":\"" + token
                + "\",\"refreshtoken\":\"" + refreshToken + "\"}";
    }

    private void provide(HttpExchange exchange) throws IOException {
        respond(exchange, answer(query(exchange)));
    }

    /** The fields of the query string and, for a POST, of the form in its body. */
    static Map<String, String> query(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : ((raw == null ? "" : raw) + "&" + form).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return query;
    }

    static void respond(HttpExchange exchange, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
