/*
 * Stand-in for Facebook's sign-in service, which is not part of this project: the Graph API's /me and
 * /{id}/picture on graph.facebook.com (stubs/hosts points it at 127.0.0.1), over HTTPS with the self-signed
 * certificate in stubs/graph.p12, which this process's HTTPS connections are set to trust.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONObject;

public class GraphServer {
    private final Map<String, JSONObject> users = new HashMap<>();
    private final HttpsServer server;

    public GraphServer() throws Exception {
        char[] password = "standin".toCharArray();
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(new FileInputStream("stubs/graph.p12"), password);
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, password);
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(store);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** Signs a user in, as the OAuth dialog does, and returns the access token its redirect carries. */
    public synchronized String token(String id, String name, String email) throws Exception {
        String token = UUID.randomUUID().toString();
        users.put(token, new JSONObject().put("id", id).put("name", name).put("email", email));
        return token;
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getQuery();
        JSONObject user = null;
        for (String pair : (query == null ? "" : query).split("&")) {
            if (pair.startsWith("access_token=")) user = users.get(pair.substring(13));
        }
        int status = 200;
        byte[] reply;
        if (exchange.getRequestURI().getPath().endsWith("/picture")) {
            // Every picture request gets the same image, whatever the id or token, unlike the
            // Graph API, which serves that user's own picture.
            reply = Files.readAllBytes(Paths.get("src/main/res/mipmap/ai_m_1.png"));
        } else if (user != null) {
            // The reply always holds id, name and email and ignores any fields parameter. The
            // Graph API's /me gives only id and name unless other fields are asked for.
            reply = user.toString().getBytes(StandardCharsets.UTF_8);
        } else {
            status = 400;
            reply = "{\"error\":{\"message\":\"Invalid OAuth access token.\",\"code\":190}}".getBytes(StandardCharsets.UTF_8);
        }
        exchange.sendResponseHeaders(status, reply.length);
        exchange.getResponseBody().write(reply);
        exchange.close();
    }
}
