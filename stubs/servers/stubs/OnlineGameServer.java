// Stand-in for the online game's server, which is not part of this project: a plain socket.io relay on 127.0.0.1
// that seats PlayOnlineActivity clients at tables and passes their events on in the order the client needs. It plays
// nothing and never opens the game payloads; it only decodes the RC4 join, which the protocol needs.
package stubs;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.MultiTypeArgs;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;
import com.corundumstudio.socketio.listener.DataListener;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class OnlineGameServer {

  private static class Table {
    int id, host;
    Member[] seats;
    final Set<Integer> full = new HashSet<>(), ready = new HashSet<>();
    boolean playing;
    int count() { int n = 0; for (Member m : seats) if (m != null) n++; return n; }
  }

  private static class Member {
    SocketIOClient client;
    String salt, uid;
    Table table;
    int seat;
  }

  private final int players;
  private final SocketIOServer server;
  private final List<Table> tables = new ArrayList<>();
  private final Map<UUID, Member> members = new HashMap<>();
  private final SecureRandom random = new SecureRandom();
  private int lastTable = 0;
  public final int port;

  /** A server whose tables seat {@code players}; call {@link #stop()} when done. */
  public OnlineGameServer(int players) throws Exception {
    this.players = players;
    try (ServerSocket probe = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
      port = probe.getLocalPort();
    }
    Configuration config = new Configuration();
    config.setHostname("127.0.0.1");
    config.setPort(port);
    config.setBossThreads(1);
    config.setWorkerThreads(2);
    server = new SocketIOServer(config);
    server.addEventListener("a", Object.class, (client, data, ack) -> hello(client));
    server.addEventListener("c", String.class, (client, data, ack) -> join(client, data));
    server.addMultiTypeEventListener("f", (client, args, ack) -> reply(client, args), String.class, String.class);
    server.addEventListener("h", Object.class, (client, data, ack) -> tableFull(client));
    server.addEventListener("j", String.class, relay("k", false));
    server.addEventListener("l", String.class, relay("m", false));
    server.addEventListener("n", String.class, relay("o", true));
    server.addEventListener("p", Object.class, (client, data, ack) -> roundOver(client));
    server.addEventListener("r", String.class, relay("s", false));
    server.addDisconnectListener(this::leave);
    server.start();
  }

  public String url() {
    return "http://127.0.0.1:" + port;
  }

  public void stop() {
    server.stop();
  }

  private synchronized void hello(SocketIOClient client) {
    Member m = new Member();
    m.client = client;
    m.salt = Long.toHexString(random.nextLong());
    members.put(client.getSessionId(), m);
    client.sendEvent("b", m.salt);
  }

  private synchronized void join(SocketIOClient client, String data) throws Exception {
    Member m = members.get(client.getSessionId());
    if (m == null || m.table != null) return;
    @SuppressWarnings("unchecked")
    Map<String, Object> profile = new ObjectMapper().readValue(rc4(m.salt, data), Map.class);
    int wanted = ((Number) profile.remove("room")).intValue();
    Table t = null;
    for (Table x : tables) if ((wanted < 0 || x.id == wanted) && !x.playing && x.count() < players) { t = x; break; }
    if (t == null) {
      for (Table x : tables) if (x.id == wanted) { client.disconnect(); return; }  // that table is taken
      t = new Table();
      t.id = wanted < 0 ? ++lastTable : wanted;
      lastTable = Math.max(lastTable, t.id);
      t.seats = new Member[players];
      tables.add(t);
    }
    int seat = 0;
    while (t.seats[seat] != null) seat++;
    if (t.count() == 0) t.host = seat;
    t.seats[seat] = m;
    m.table = t;
    m.seat = seat;
    m.uid = String.valueOf(profile.get("uid"));
    client.sendEvent("d", t.id, seat, seat == t.host);
    send(t, "e", seat, profile);
  }

  /** f: a member's profile for the newcomer with that uid, as g from the member's seat. */
  private synchronized void reply(SocketIOClient client, MultiTypeArgs args) {
    Member m = members.get(client.getSessionId());
    if (m == null || m.table == null) return;
    for (Member x : m.table.seats)
      if (x != null && x != m && x.uid.equals(args.get(0))) x.client.sendEvent("g", m.seat, args.get(1));
  }

  private synchronized void tableFull(SocketIOClient client) {
    Member m = members.get(client.getSessionId());
    if (m == null || m.table == null) return;
    Table t = m.table;
    t.full.add(m.seat);
    if (!t.playing && t.count() == players && t.full.size() == players) {
      t.playing = true;
      t.full.clear();
      t.ready.clear();
      send(t, "i");
    }
  }

  private synchronized void roundOver(SocketIOClient client) {
    Member m = members.get(client.getSessionId());
    if (m == null || m.table == null) return;
    m.table.ready.add(m.seat);
    nextRound(m.table);
  }

  /** Once every member is done with the round: the next one if the table is full, else it takes newcomers. */
  private void nextRound(Table t) {
    if (!t.playing || t.ready.size() < t.count()) return;
    t.ready.clear();
    if (t.count() == players) send(t, "q");
    else t.playing = false;
  }

  /** Passes a member's payload to the whole table, the sender included, with the sender's seat in front if asked. */
  private DataListener<String> relay(String event, boolean withSeat) {
    return (client, data, ack) -> {
      synchronized (this) {
        Member m = members.get(client.getSessionId());
        if (m == null || m.table == null) return;
        if (withSeat) send(m.table, event, m.seat, data);
        else send(m.table, event, data);
      }
    };
  }

  private synchronized void leave(SocketIOClient client) {
    Member m = members.remove(client.getSessionId());
    if (m == null || m.table == null) return;
    Table t = m.table;
    t.seats[m.seat] = null;
    t.full.remove(m.seat);
    t.ready.remove(m.seat);
    if (t.count() == 0) {
      tables.remove(t);
      return;
    }
    if (t.host == m.seat) {
      t.host = 0;
      while (t.seats[t.host] == null) t.host++;
    }
    send(t, "t", m.uid, m.seat, t.host);
    nextRound(t);
  }

  private void send(Table t, String event, Object... args) {
    for (Member x : t.seats) if (x != null) x.client.sendEvent(event, args);
  }

  /** RC4 over the text's chars, keyed by the salt; the same call encodes and decodes. */
  static String rc4(String salt, String text) {
    int[] s = new int[256];
    for (int i = 0; i < 256; i++) s[i] = i;
    for (int i = 0, j = 0; i < 256; i++) {
      j = (j + s[i] + salt.charAt(i % salt.length())) % 256;
      int tmp = s[i]; s[i] = s[j]; s[j] = tmp;
    }
    StringBuilder out = new StringBuilder();
    for (int n = 0, i = 0, j = 0; n < text.length(); n++) {
      i = (i + 1) % 256;
      j = (j + s[i]) % 256;
      int tmp = s[i]; s[i] = s[j]; s[j] = tmp;
      out.append((char) (text.charAt(n) ^ s[(s[i] + s[j]) % 256]));
    }
    return out.toString();
  }
}
