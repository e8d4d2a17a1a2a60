/*
 * STAND-IN for the web service behind -Dcrux.api (pairing, polling, word list, friends, badges).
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

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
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
    private final Consumer<String> out;
    private final Path words;
    private final Set<String> codes = ConcurrentHashMap.newKeySet();
    final Map<String, Linked> servers = new ConcurrentHashMap<>();
    private final Set<String> friends = ConcurrentHashMap.newKeySet();
    private final Map<String, List<String>> badges = new ConcurrentHashMap<>();
    private final AtomicInteger serverIds = new AtomicInteger(), commandIds = new AtomicInteger();
    private final SecureRandom random = new SecureRandom();

    public StandInWeb(int port, Path words, Consumer<String> out) throws IOException {
        this.out = out;
        this.words = words;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "web");
            t.setDaemon(true);
            return t;
        }));
        http.createContext("/", this::handle);
    }

    public void start() { http.start(); }
    public void stop() { http.stop(0); }
    public int port() { return http.getAddress().getPort(); }
    public String base() { return "http://127.0.0.1:" + port(); }

    synchronized void print(String line) { out.accept(line.replaceAll("§.?", "")); }

    // ---- HTTP ----

    private void handle(HttpExchange x) throws IOException {
        String body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String path = x.getRequestURI().getPath(), query = x.getRequestURI().getRawQuery();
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
                default -> { status = 404; yield error("not found"); }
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

    private JsonObject poll(Linked l, JsonObject in) {
        if (l == null) return error("Unknown server");
        JsonObject st = Store.obj(in, "status");
        List<String> names = new ArrayList<>();
        for (JsonElement p : Store.arr(st, "players"))
            names.add(Store.str(p.getAsJsonObject(), "name", "?")
                    + (p.getAsJsonObject().has("server") ? "@" + Store.str(p.getAsJsonObject(), "server", "") : ""));
        print("[status " + l.id + "] " + Store.str(st, "loader", "?") + " players " + names
                + (st.has("tps") ? " tps " + st.get("tps") : "")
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
