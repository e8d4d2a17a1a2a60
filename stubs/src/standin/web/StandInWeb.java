/*
 * STAND-IN for the web service behind -Dcrux.api (pairing, polling, word list, friends, badges,
 * terrain bundle uploads, and the Discord relay end of the WebSocket at /v1/server/discord).
 * That service commands servers and cannot be had here, so this plain in-memory service lets the
 * plug-ins' own code run: it listens on 127.0.0.1, prints every request it gets, and its standard
 * input plays the web panel's part (see the README). It is not part of the plug-in jar.
 */
package standin.web;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import crux.server.core.Store;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

public final class StandInWeb {

    static String setting(String key, String def) { return System.getProperty("standin." + key, def); }

    /** One paired server, with what the panel set for it. */
    static final class Linked {
        final String id, secret, name;
        final ConcurrentLinkedQueue<JsonObject> commands = new ConcurrentLinkedQueue<>();
        volatile boolean watch;
        volatile int plan = -1, schedVer;
        volatile String policy, motdCode;
        volatile JsonArray schedules;
        Linked(String id, String secret, String name) { this.id = id; this.secret = secret; this.name = name; }
    }

    private final HttpServer http;
    private final Relay relay;
    private final ServerSocket front;
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "web");
        t.setDaemon(true);
        return t;
    });
    private final Map<String, List<String>> roles = new ConcurrentHashMap<>();
    private final AtomicInteger reqIds = new AtomicInteger();
    private final Consumer<String> out;
    private final Path words;
    private final Set<String> codes = ConcurrentHashMap.newKeySet();
    final Map<String, Linked> servers = new ConcurrentHashMap<>();
    private final Set<String> friends = ConcurrentHashMap.newKeySet();
    private final Map<String, List<String>> badges = new ConcurrentHashMap<>();
    /** Terrain bundles held, by published name. */
    private final Map<String, byte[]> terrain = new ConcurrentHashMap<>();
    private final AtomicInteger serverIds = new AtomicInteger(), commandIds = new AtomicInteger();
    private final SecureRandom random = new SecureRandom();

    public StandInWeb(int port, Path words, Consumer<String> out) throws IOException {
        this.out = out;
        this.words = words;
        // One port for both: the front routes WebSocket upgrades to the relay, the rest to HTTP.
        InetAddress lo = InetAddress.getLoopbackAddress();
        http = HttpServer.create(new InetSocketAddress(lo, 0), 0);
        http.setExecutor(pool);
        http.createContext("/", this::handle);
        relay = new Relay(new InetSocketAddress(lo, 0));
        relay.setReuseAddr(true);
        front = new ServerSocket(port, 50, lo);
    }

    public void start() throws InterruptedException {
        http.start();
        relay.start();
        relay.started.await();
        pool.execute(() -> {
            while (!front.isClosed()) {
                try { Socket s = front.accept(); pool.execute(() -> route(s)); } catch (IOException e) { return; }
            }
        });
    }

    public void stop() {
        try { front.close(); relay.stop(1000); } catch (Exception ignored) { }
        http.stop(0);
    }

    public int port() { return front.getLocalPort(); }

    /** Reads the request head, then splices the connection to the relay or the HTTP server. */
    private void route(Socket s) {
        try (s) {
            InputStream in = s.getInputStream();
            ByteArrayOutputStream head = new ByteArrayOutputStream();
            for (int b, n = 0; n < 4 && head.size() < 65536 && (b = in.read()) >= 0; ) {
                head.write(b);
                n = (b == '\r' || b == '\n') ? n + 1 : 0;
            }
            boolean ws = head.toString(StandardCharsets.ISO_8859_1).toLowerCase(Locale.ROOT).contains("upgrade: websocket");
            try (Socket b = new Socket(InetAddress.getLoopbackAddress(), ws ? relay.getPort() : http.getAddress().getPort())) {
                b.getOutputStream().write(head.toByteArray());
                pool.execute(() -> pump(in, b));
                pump(b.getInputStream(), s);
            }
        } catch (IOException ignored) { }
    }

    private static void pump(InputStream from, Socket to) {
        try {
            OutputStream o = to.getOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = from.read(buf)) >= 0; ) { o.write(buf, 0, n); o.flush(); }
            to.shutdownOutput();
        } catch (IOException ignored) { }
    }

    /** The Discord side of the bridge: checks auth, prints every frame, answers roles. */
    final class Relay extends WebSocketServer {
        final CountDownLatch started = new CountDownLatch(1);
        Relay(InetSocketAddress at) { super(at); }

        @Override public void onStart() { started.countDown(); }
        @Override public void onOpen(WebSocket conn, ClientHandshake handshake) { }
        @Override public void onClose(WebSocket conn, int code, String reason, boolean remote) {
            if (conn.getAttachment() != null) print("[discord " + conn.getAttachment() + "] disconnected");
        }
        @Override public void onError(WebSocket conn, Exception e) { print("[discord] error " + e); }

        @Override public void onMessage(WebSocket conn, String text) {
            String id = conn.getAttachment();
            print("[discord " + (id == null ? "?" : id) + "] " + text);
            JsonObject m;
            try { m = JsonParser.parseString(text).getAsJsonObject(); } catch (RuntimeException e) { return; }
            if (id == null) {
                Linked l = servers.get(Store.str(m, "id", ""));
                if (!"auth".equals(Store.str(m, "t", "")) || l == null || !l.secret.equals(Store.str(m, "secret", ""))) {
                    conn.close(4001, "auth");
                    return;
                }
                conn.setAttachment(l.id);
                print("[discord " + l.id + "] connected");
            } else if ("roles".equals(Store.str(m, "t", ""))) {
                JsonObject r = frame("roles");
                r.addProperty("req", Store.str(m, "req", ""));
                JsonArray a = new JsonArray();
                roles.getOrDefault(Store.str(m, "discord", ""), List.of()).forEach(a::add);
                r.add("roles", a);
                conn.send(r.toString());
            }
        }

        void sendAll(JsonObject o) {
            int n = 0;
            for (WebSocket c : getConnections()) if (c.getAttachment() != null) { c.send(o.toString()); n++; }
            print("[discord] sent to " + n + ": " + o);
        }
    }

    private static JsonObject frame(String t) {
        JsonObject o = new JsonObject();
        o.addProperty("t", t);
        return o;
    }

    /** Discord's part: {@code discord chat|link|cmd|status|roles …}. */
    private void discord(String line) {
        String[] w = line.split(" ", 4);
        JsonObject o;
        switch (w[1]) {
            case "chat" -> { o = frame("chat"); o.addProperty("name", w[2]); o.addProperty("text", w.length > 3 ? w[3] : ""); }
            case "link" -> { o = frame("link"); o.addProperty("discord", w[2]); o.addProperty("code", w[3]); }
            case "cmd" -> {
                o = JsonParser.parseString(line.split(" ", 3)[2]).getAsJsonObject();
                o.addProperty("t", "command");
                o.addProperty("req", "r" + reqIds.incrementAndGet());
            }
            case "status" -> { o = frame("status"); o.addProperty("req", "r" + reqIds.incrementAndGet()); }
            case "roles" -> { roles.put(w[2], List.of(w[3].split(","))); return; }
            default -> throw new IllegalArgumentException("discord chat|link|cmd|status|roles");
        }
        relay.sendAll(o);
    }
    public String base() { return "http://127.0.0.1:" + port(); }

    synchronized void print(String line) { out.accept(line.replaceAll("§.?", "")); }

    // ---- HTTP ----

    private void handle(HttpExchange x) throws IOException {
        byte[] raw = x.getRequestBody().readAllBytes();
        String body = new String(raw, StandardCharsets.UTF_8);
        String path = x.getRequestURI().getPath(), query = x.getRequestURI().getRawQuery();
        boolean bundle = "PUT".equals(x.getRequestMethod());
        if (bundle) body = raw.length + " bytes";
        print("[web] " + x.getRequestMethod() + " " + path + (query == null ? "" : "?" + query)
                + (body.isEmpty() ? "" : " " + (body.length() > 300 ? body.substring(0, 300) + "…" : body)));
        JsonObject in;
        try { in = body.isEmpty() ? new JsonObject() : JsonParser.parseString(body).getAsJsonObject(); }
        catch (RuntimeException e) { in = new JsonObject(); }
        JsonElement res;
        int status = 200;
        try {
            res = switch (path) {
                case "/v1/server/pair" -> pair(in);
                case "/v1/server/poll" -> poll(auth(x), in);
                case "/v1/server/friends" -> friends(auth(x), in);
                case "/v1/filter" -> filter(query);
                case "/v1/players" -> players(query);
                case "/v1/server/terrain/presign" -> presign(auth(x), in);
                case "/v1/server/terrain/keep" -> keep(auth(x), in);
                default -> {
                    if (bundle && path.startsWith("/v1/server/terrain/blob/")) yield held(servers.get(query.substring(7)), path.substring(24), raw);
                    status = 404; yield error("not found");
                }
            };
        } catch (RuntimeException e) {
            status = 500;
            res = error(String.valueOf(e.getMessage()));
        }
        byte[] bytes = res.toString().getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().add("content-type", "application/json");
        x.sendResponseHeaders(status, bytes.length);
        x.getResponseBody().write(bytes);
        x.close();
    }

    private static JsonObject error(String text) {
        JsonObject o = new JsonObject();
        o.addProperty("error", text);
        return o;
    }

    /** The paired server named by the {@code CruxServer <id>:<secret>} header, or null. */
    Linked auth(HttpExchange x) {
        String a = x.getRequestHeaders().getFirst("authorization");
        if (a == null || !a.startsWith("CruxServer ")) return null;
        String[] is = a.substring(11).split(":", 2);
        Linked l = servers.get(is[0]);
        return l != null && is.length == 2 && l.secret.equals(is[1]) ? l : null;
    }

    private JsonObject pair(JsonObject in) {
        String code = Store.str(in, "code", "");
        if (!codes.remove(code)) return error("Unknown or used code");
        String id = String.valueOf(serverIds.incrementAndGet());
        byte[] b = new byte[16];
        random.nextBytes(b);
        Linked l = new Linked(id, HexFormat.of().formatHex(b), "server-" + id);
        servers.put(id, l);
        print("[web] paired server " + id + " (" + Store.str(in, "loader", "?") + " " + Store.str(in, "plugin", "?") + ")");
        JsonObject o = new JsonObject();
        o.addProperty("id", l.id);
        o.addProperty("secret", l.secret);
        o.addProperty("name", l.name);
        return o;
    }

    /** Upload URLs for the bundles named, or "exists" for those already held. */
    private JsonObject presign(Linked l, JsonObject in) {
        if (l == null) return error("Unknown server");
        JsonObject urls = new JsonObject(), o = new JsonObject();
        JsonArray exists = new JsonArray();
        for (JsonElement e : Store.arr(in, "items")) {
            String name = Store.str(e.getAsJsonObject(), "name", "");
            if (terrain.containsKey(name)) exists.add(name);
            else urls.addProperty(name, base() + "/v1/server/terrain/blob/" + name + "?server=" + l.id);
        }
        o.add("urls", urls);
        o.add("exists", exists);
        return o;
    }

    /** Holds one uploaded bundle. */
    private JsonObject held(Linked l, String name, byte[] bundle) {
        if (l == null) return error("Unknown server");
        terrain.put(name, bundle);
        print("[terrain " + l.id + "] " + name + " " + bundle.length + " bytes");
        return new JsonObject();
    }

    /** Keeps the bundles named; those not held are reported gone. */
    private JsonObject keep(Linked l, JsonObject in) {
        if (l == null) return error("Unknown server");
        JsonArray gone = new JsonArray();
        for (JsonElement e : Store.arr(in, "names")) if (!terrain.containsKey(e.getAsString())) gone.add(e);
        JsonObject o = new JsonObject();
        o.add("gone", gone);
        return o;
    }

    private JsonObject poll(Linked l, JsonObject in) {
        if (l == null) return error("Unknown server");
        JsonObject st = Store.obj(in, "status");
        List<String> names = new ArrayList<>();
        for (JsonElement p : Store.arr(st, "players"))
            names.add(Store.str(p.getAsJsonObject(), "name", "?")
                    + (p.getAsJsonObject().has("server") ? "@" + Store.str(p.getAsJsonObject(), "server", "") : ""));
        print("[status " + l.id + "] " + Store.str(st, "loader", "?") + " players " + names
                + (st.has("tps") ? " tps " + st.get("tps") : "") + (st.has("rp") ? " rp " + st.get("rp") : "")
                + (in.has("samples") ? " samples " + Store.arr(in, "samples").size() : ""));
        for (JsonElement r : Store.arr(in, "results")) {
            JsonObject o = r.getAsJsonObject();
            print("[result " + l.id + " #" + Store.num(o, "id", 0) + "] " + (Store.bool(o, "ok", false) ? "ok" : "failed")
                    + ": " + Store.str(o, "text", ""));
        }
        for (JsonElement c : Store.arr(in, "console")) print("[console " + l.id + "] " + c.getAsString());
        JsonObject o = new JsonObject();
        o.addProperty("next", Integer.parseInt(setting("next", "2")));
        o.addProperty("watch", l.watch);
        if (l.plan >= 0) o.addProperty("plan", l.plan);
        if (l.policy != null) o.addProperty("policy", l.policy);
        else if (Store.bool(in, "wantPolicy", false)) o.add("policy", JsonNull.INSTANCE);
        if (l.motdCode != null) o.addProperty("motdCode", l.motdCode);
        if (l.schedules != null) {
            o.add("schedules", l.schedules);
            o.addProperty("schedVer", l.schedVer);
        }
        JsonArray cmds = new JsonArray();
        for (JsonObject c; (c = l.commands.poll()) != null; ) cmds.add(c);
        o.add("commands", cmds);
        return o;
    }

    private static String pairKey(String a, String b) {
        String x = a.replace("-", "").toLowerCase(Locale.ROOT), y = b.replace("-", "").toLowerCase(Locale.ROOT);
        return x.compareTo(y) < 0 ? x + " " + y : y + " " + x;
    }

    private JsonObject friends(Linked l, JsonObject in) {
        if (l == null) return error("Unknown server");
        JsonObject o = new JsonObject();
        o.addProperty("friends", friends.contains(pairKey(Store.str(in, "a", ""), Store.str(in, "b", ""))));
        return o;
    }

    private JsonObject filter(String query) {
        String text;
        try { text = Files.readString(words, StandardCharsets.UTF_8); }
        catch (IOException e) { throw new IllegalStateException("word list " + words + ": " + e.getMessage()); }
        JsonObject list = JsonParser.parseString(text).getAsJsonObject();
        String version = Integer.toHexString(text.hashCode());
        if (query != null && query.equals("v=" + version)) {
            JsonObject same = new JsonObject();
            same.addProperty("same", true);
            return same;
        }
        list.addProperty("version", version);
        return list;
    }

    private JsonObject players(String query) {
        JsonObject players = new JsonObject();
        String q = query == null ? "" : URLDecoder.decode(query, StandardCharsets.UTF_8);
        for (String id : q.replaceFirst("^uuids=", "").split(",")) {
            if (id.isEmpty()) continue;
            JsonObject p = new JsonObject();
            JsonArray b = new JsonArray();
            badges.getOrDefault(id.toLowerCase(Locale.ROOT), List.of()).forEach(b::add);
            p.add("badges", b);
            players.add(id, p);
        }
        JsonObject o = new JsonObject();
        o.add("players", players);
        return o;
    }

    // ---- the panel's part (input) ----

    public void input(String line) {
        String[] w = line.trim().split(" ", 3);
        try {
            switch (w[0].toLowerCase(Locale.ROOT)) {
                case "", "#" -> { }
                case "code" -> { codes.add(w[1].toUpperCase(Locale.ROOT)); print("[web] code " + w[1].toUpperCase(Locale.ROOT) + " accepted"); }
                case "servers" -> servers.values().forEach(l -> print("[web] server " + l.id + " " + l.name));
                case "send" -> {
                    JsonObject c = JsonParser.parseString(w[2]).getAsJsonObject();
                    c.addProperty("id", commandIds.incrementAndGet());
                    server(w[1]).commands.add(c);
                    print("[web] queued #" + c.get("id") + " for " + w[1]);
                }
                case "watch" -> server(w[1]).watch = w[2].equalsIgnoreCase("on");
                case "plan" -> server(w[1]).plan = Integer.parseInt(w[2]);
                case "policy" -> server(w[1]).policy = w[2];
                case "motd" -> server(w[1]).motdCode = w[2];
                case "schedules" -> {
                    Linked l = server(w[1]);
                    l.schedules = JsonParser.parseString(w[2]).getAsJsonArray();
                    l.schedVer++;
                }
                case "friends" -> friends.add(pairKey(w[1], w[2]));
                case "discord" -> discord(line.trim());
                case "badge" -> badges.computeIfAbsent(w[1].replace("-", "").toLowerCase(Locale.ROOT),
                        k -> new java.util.concurrent.CopyOnWriteArrayList<>()).add(w[2]);
                default -> print("[error] unknown input: " + line);
            }
        } catch (RuntimeException e) {
            print("[error] " + e.getMessage());
        }
    }

    private Linked server(String id) {
        Linked l = servers.get(id);
        if (l == null) throw new IllegalArgumentException("no paired server " + id);
        return l;
    }

    public static void main(String[] args) throws Exception {
        StandInWeb web = new StandInWeb(Integer.parseInt(setting("webPort", "8787")),
                Path.of(setting("words", "stubs/web-words.json")), System.out::println);
        web.start();
        web.print("[web] stand-in web service on " + web.base());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            if (line.trim().equals("stop")) break;
            web.input(line);
        }
        web.stop();
        System.exit(0);
    }
}
