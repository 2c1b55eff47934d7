// Stand-in for the remote secrets service, which can't be had here: it serves the routes that the
// secrets client calls, keeping secrets in memory, so that the client and the example can run.
package org.bitbucket.ralmeno.secrets.standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Listens on 127.0.0.1 at the port given as its argument and serves POST /rest/1.0/secrets, and GET
 * and DELETE /rest/1.0/secrets/{accountId}. A request without an Authorization header gets 401.
 */
public class StandInSecretsService {
    private static final String SECRETS = "/rest/1.0/secrets";
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final Map<String, JsonNode> secretsByAccount = new ConcurrentHashMap<>();

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext(SECRETS, new StandInSecretsService()::handle);
        server.start();
        System.out.println("Stand-in secrets service on http://127.0.0.1:" + port + "/");
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        String account = path.startsWith(SECRETS + "/") ? path.substring(SECRETS.length() + 1) : null;
        if (exchange.getRequestHeaders().getFirst("Authorization") == null) {
            respond(exchange, 401, null);
        } else if (path.equals(SECRETS) && method.equals("POST")) {
            JsonNode secret = MAPPER.readTree(exchange.getRequestBody());
            secretsByAccount.put(secret.path("accountId").asText(), secret);
            respond(exchange, 204, null);
        } else if (account != null && method.equals("GET")) {
            JsonNode secret = secretsByAccount.get(account);
            respond(exchange, secret == null ? 404 : 200, secret);
        } else if (account != null && method.equals("DELETE")) {
            secretsByAccount.remove(account);
            respond(exchange, 204, null);
        } else {
            respond(exchange, 404, null);
        }
    }

    private static void respond(HttpExchange exchange, int status, JsonNode body) throws IOException {
        if (body == null) {
            exchange.sendResponseHeaders(status, -1);
        } else {
            byte[] json = MAPPER.writeValueAsBytes(body);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(status, json.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(json);
            }
        }
        exchange.close();
    }
}
