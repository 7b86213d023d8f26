/*
 * Stand-in for the game's API server, which is not part of this project: access.php, auth.php, sync.php,
 * room.php and top.php on the placeholder hosts, and the picture host cdn.game.example (stubs/hosts points
 * them at 127.0.0.1). Accounts live in memory; replies are encrypted the way the app decrypts them.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import id.jaltavik.library.util.Crypto;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class ApiServer {
    /** App versions below this one are answered 607 (update required). */
    public int minVersion = 1;
    /** Accounts by id, as auth.php creates them. */
    public final Map<String, JSONObject> accounts = new LinkedHashMap<>();
    /** Ids of banned accounts, answered 603. */
    public final Set<String> banned = new HashSet<>();
    private final Map<String, String> keys = new HashMap<>();
    private final JSONArray rooms = new JSONArray();
    private final HttpServer server;

    /** onlineServer is the online game server's URL that room.php hands out. */
    public ApiServer(String onlineServer) throws Exception {
        rooms.put(new JSONObject().put("server", onlineServer).put("coin", 100).put("room", 50).put("player", 4).put("name", "Beginner"));
        rooms.put(new JSONObject().put("server", onlineServer).put("coin", 5000).put("room", 20).put("player", 4).put("name", "Expert"));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 80), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private static class Status extends Exception {
        final int code;

        Status(int code) {
            this.code = code;
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        // The app asks for "//auth.php", which java.net.URI reads as a host, so the raw target is matched.
        String target = exchange.getRequestURI().toString();
        Map<String, String> form = new HashMap<>();
        String query = target.contains("?") ? target.substring(target.indexOf('?') + 1) : "";
        for (String pair : (query + "&" + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).split("&")) {
            String[] field = pair.split("=", 2);
            if (field.length == 2) form.put(field[0], URLDecoder.decode(field[1], "UTF-8"));
        }
        try {
            byte[] reply = answer(target, form);
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
        } catch (Status status) {
            exchange.sendResponseHeaders(status.code, -1);
        } catch (Exception e) {
            exchange.sendResponseHeaders(400, -1);
        }
        exchange.close();
    }

    private synchronized byte[] answer(String target, Map<String, String> form) throws Exception {
        if (!target.contains(".php")) return Files.readAllBytes(Paths.get("src/main/res/mipmap/ai_f_1.png"));
        if (target.contains("/access.php")) {
            StringBuilder key = new StringBuilder();
            SecureRandom random = new SecureRandom();
            while (key.length() < 32) key.append("abcdefghijklmnopqrstuvwxyz0123456789".charAt(random.nextInt(36)));
            keys.put(Crypto.md5(key.toString()), key.toString());
            return key.toString().getBytes(StandardCharsets.UTF_8);
        }
        if (!form.containsKey("v") || Integer.parseInt(form.get("v")) < minVersion) throw new Status(607);
        if (target.contains("/room.php")) return Crypto.encrypt(rooms.toString(), "ROOM_DECRYPT_KEY", "ROOM_DECRYPT_IV_").getBytes(StandardCharsets.UTF_8);
        if (target.contains("/top.php")) return Crypto.encrypt(topUsers().toString(), "TOP_DECRYPT_KEY_", "TOP_DECRYPT_IV__").getBytes(StandardCharsets.UTF_8);
        String key = keys.get(form.get("k"));
        if (key == null) throw new Status(604);
        JSONObject data = new JSONObject(Crypto.decrypt(form.get("d"), key.substring(0, 16), key.substring(16)));
        JSONObject account = target.contains("/auth.php") ? signIn(data) : sync(data);
        if (banned.contains(account.getString("id"))) throw new Status(603);
        return Crypto.encrypt(account.toString(), key.substring(0, 16), key.substring(16)).getBytes(StandardCharsets.UTF_8);
    }

    /** The account of this provider's user, created on the first sign-in; name and picture follow the provider's. */
    private JSONObject signIn(JSONObject data) throws Exception {
        for (JSONObject account : accounts.values()) {
            if (account.optInt("provider") == data.getInt("provider") && account.optString("uid").equals(data.getString("uid")))
                return account.put("image", data.getString("image")).put("name", data.getString("name"));
        }
        JSONObject account = new JSONObject().put("id", "u" + (accounts.size() + 1)).put("provider", data.getInt("provider"))
                .put("uid", data.getString("uid")).put("image", data.getString("image")).put("name", data.getString("name"))
                .put("coin", 1000).put("level", 1).put("exp", 0).put("version", 1).put("reward_limit", 5).put("reward_value", 100).put("premium", 0);
        accounts.put(account.getString("id"), account);
        return account;
    }

    /** Newer play data from the app replaces the stored one; the reply is the account as stored. */
    private JSONObject sync(JSONObject data) throws Exception {
        JSONObject account = accounts.get(data.getString("id"));
        if (account == null) throw new Status(608);
        if (!banned.contains(account.getString("id")) && data.getInt("data_version") > account.getInt("version")) {
            account.put("coin", data.getInt("coin")).put("level", data.getInt("level")).put("exp", data.getInt("exp")).put("version", data.getInt("data_version"));
        }
        return account;
    }

    /** The ten best accounts by experience, then coins. */
    private JSONArray topUsers() throws Exception {
        List<JSONObject> ranked = new ArrayList<>(accounts.values());
        ranked.sort(Comparator.comparingInt((JSONObject a) -> a.optInt("exp")).thenComparingInt(a -> a.optInt("coin")).reversed());
        JSONArray top = new JSONArray();
        for (JSONObject account : ranked.subList(0, Math.min(10, ranked.size()))) {
            top.put(new JSONObject().put("uid", account.getString("id")).put("image", account.getString("image"))
                    .put("name", account.getString("name")).put("exp", account.getInt("exp")).put("coin", account.getInt("coin")));
        }
        return top;
    }
}
