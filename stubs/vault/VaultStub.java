/*
 * Stand-in for the HashiCorp Vault HTTP API, for tests and tries: it is not Vault. It keeps AppRole
 * login, token renew and revoke, sys/mounts and two KV version 2 mounts, secret/ and config/, in
 * memory, on 127.0.0.1. Written from the calls that Spring Vault 3.1.2 makes.
 */
package vault;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class VaultStub {
    private static final ObjectMapper json = new ObjectMapper();

    private final String roleId;
    private final String secretId;
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    /** Mount name, then path, then the stored {@code data} and {@code metadata}. */
    private final Map<String, Map<String, Map<String, Object>>> mounts = Map.of(
            "secret", new ConcurrentHashMap<>(), "config", new ConcurrentHashMap<>());
    private final HttpServer server;

    public VaultStub(int port, String roleId, String secretId) throws IOException {
        this.roleId = roleId;
        this.secretId = secretId;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/v1/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws Exception {
        new VaultStub(Integer.parseInt(args[0]), args[1], args[2]);
        System.out.println("Vault stand-in listening on http://127.0.0.1:" + args[0]);
        Thread.currentThread().join();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public int liveTokens() {
        return tokens.size();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath().substring("/v1/".length());
        String token = exchange.getRequestHeaders().getFirst("X-Vault-Token");
        byte[] request = exchange.getRequestBody().readAllBytes();
        Map<?, ?> body = request.length == 0 ? Map.of() : json.readValue(request, Map.class);
        int status = 200;
        Object answer = null;
        if ("auth/approle/login".equals(path)) {
            if (roleId.equals(body.get("role_id")) && secretId.equals(body.get("secret_id"))) {
                String newToken = UUID.randomUUID().toString();
                tokens.add(newToken);
                answer = auth(newToken);
            } else {
                status = 400;
                answer = errors("invalid role or secret ID");
            }
        } else if (null == token || !tokens.contains(token)) {
            status = 403;
            answer = errors("permission denied");
        } else if ("auth/token/renew-self".equals(path)) {
            answer = auth(token);
        } else if ("auth/token/revoke-self".equals(path)) {
            tokens.remove(token);
            status = 204;
        } else if ("sys/mounts".equals(path)) {
            answer = Map.of("data", Map.of("secret/", kvMount(), "config/", kvMount(),
                    "sys/", Map.of("type", "system"), "cubbyhole/", Map.of("type", "cubbyhole")));
        } else {
            // {mount}/data/{path} or {mount}/metadata/{path}?list=true
            String[] parts = path.split("/", 3);
            Map<String, Map<String, Object>> kv = parts.length == 3 ? mounts.get(parts[0]) : null;
            if (kv != null) {
                String key = parts[2];
                Map<String, Object> stored = kv.get(key);
                switch (parts[1] + " " + method) {
                    case "metadata GET" -> {
                        // Lists keys on any GET of metadata/ without checking list=true; Vault
                        // instead answers a plain metadata GET with that path's metadata and lists
                        // only when asked.
                        List<String> keys = kv.keySet().stream().filter(name -> name.startsWith(key))
                                .map(name -> name.substring(key.length()))
                                .map(name -> name.contains("/") ? name.substring(0, name.indexOf('/') + 1) : name)
                                .distinct().sorted().toList();
                        answer = keys.isEmpty() ? null : Map.of("data", Map.of("keys", keys));
                    }
                    // Stores the data with no check-and-set, ignoring options that Vault honours.
                    case "data POST" -> {
                        int version = stored == null ? 1 : (Integer) ((Map<?, ?>) stored.get("metadata")).get("version") + 1;
                        Map<String, Object> metadata = Map.of("version", version, "created_time", Instant.now().toString(),
                                "deletion_time", "", "destroyed", false);
                        kv.put(key, Map.of("data", body.get("data"), "metadata", metadata));
                        answer = Map.of("data", metadata);
                    }
                    case "data GET" -> answer = stored == null ? null : Map.of("data", stored);
                    // Removes the path with its metadata; Vault's delete on data/ only marks the
                    // latest version deleted, so the key stays in listings.
                    case "data DELETE" -> {
                        kv.remove(key);
                        status = 204;
                    }
                    default -> { }
                }
            }
            if (status == 200 && answer == null) {
                status = 404;
                answer = errors();
            }
        }
        byte[] response = answer == null ? new byte[0] : json.writeValueAsBytes(answer);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, answer == null ? -1 : response.length);
        exchange.getResponseBody().write(response);
        exchange.close();
        System.out.println(method + " " + exchange.getRequestURI().getPath() + " " + status);
    }

    private static Map<String, Object> auth(String token) {
        return Map.of("auth", Map.of("client_token", token, "lease_duration", 60, "renewable", true));
    }

    private static Map<String, Object> kvMount() {
        return Map.of("type", "kv", "options", Map.of("version", "2"));
    }

    private static Map<String, Object> errors(String... errors) {
        return Map.of("errors", List.of(errors));
    }
}
