/*
 * Bridges game events and chat to a remote service over one WebSocket and answers the service's
 * requests. Frames are JSON objects with a t field; every send is queued on the single out thread,
 * which also finishes the connection, so the auth frame and the frames buffered while connecting
 * leave in order before ws is set. Incoming frames go through receive: chat and link go to the
 * handlers, command and status run on the work pool and reply with the request's req, and roles
 * completes the future groupFor left in pending. load connects at once when enabled, using
 * whatever credentials supplier is set by then; with none, presence retries later.
 */
package crux.server.core;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * The Discord bridge. It holds no bot token: it talks to the web service behind the link
 * credentials over a WebSocket at {@code <api>/v1/server/discord}, which relays to Discord.
 */
public final class Discord {
    /**
     * Thirty-two symbols, so a six-character code has 32^6 = 1,073,741,824 possibilities.
     */
    private static final String CODE_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
    private static final SecureRandom RANDOM = new SecureRandom();

    /** Open link codes: code → player. */
    public final Map<String, UUID> linkCodes = new ConcurrentHashMap<>();

    private final Path linksFile;
    /**
     * Open roles requests by req id; receive completes and removes them, and groupFor removes its
     * own entry once answered or timed out.
     */
    private final Map<String, CompletableFuture<JsonArray>> pending = new ConcurrentHashMap<>();
    /** Every frame goes out through this one thread, one at a time. */
    private final ExecutorService out = Executors.newSingleThreadExecutor(r -> daemon(r, "Crux-Discord"));
    /**
     * Command and status requests run here, so receive returns at once even when a hook is slow;
     * their replies still leave through out.
     */
    private final ExecutorService work = Executors.newCachedThreadPool(r -> daemon(r, "Crux-Discord-Cmd"));

    /**
     * No-op defaults, so frames arriving before handlers or cruxHooks are set are dropped without
     * errors.
     */
    private BiConsumer<String, String> chatIn = (a, b) -> { }, linkIn = (a, b) -> { };
    private Consumer<String> log = s -> { };
    private Supplier<String[]> credentials = () -> null;
    private Supplier<JsonObject> statusHook = JsonObject::new;
    private Function<JsonObject, String> commandHook = m -> null;

    /**
     * Volatile so the values from each load are seen by the out and work threads.
     */
    private volatile boolean enabled, chatToDiscord, discordToChat, joinLeave, status;
    private volatile String guild = "", channel = "";
    private volatile JsonObject roles = new JsonObject();
    /**
     * Set only after auth and backlog went out; null means send buffers or drops.
     */
    private volatile Ws ws;
    /**
     * True from connect until auth is sent, fails, or the socket closes; it blocks a second
     * connect meanwhile.
     */
    private volatile boolean connecting;
    /**
     * Last failure text, shown by status; cleared on a successful connect.
     */
    private volatile String lastError;
    /** Frames sent while connecting; touched only on the send thread. */
    private final List<String> backlog = new ArrayList<>();

    public Discord(Path dataDir) {
        // Maps each linked player's UUID string to a Discord id.
        this.linksFile = dataDir.resolve("discord-links.json");
    }

    private static Thread daemon(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        return t;
    }

    public void handlers(BiConsumer<String, String> chatIn, BiConsumer<String, String> linkIn, Consumer<String> log) {
        this.chatIn = chatIn;
        this.linkIn = linkIn;
        this.log = log;
    }

    /** {@code {id, secret, apiBase}}, or null while unlinked. */
    public void cruxCredentials(Supplier<String[]> credentials) { this.credentials = credentials; }

    public void cruxHooks(Supplier<JsonObject> status, Function<JsonObject, String> command) {
        this.statusHook = status;
        this.commandHook = command;
    }

    public void load(JsonObject s) {
        // Missing keys leave the bridge off with empty guild and channel, and turn every relay
        // switch on.
        enabled = Store.bool(s, "enabled", false);
        channel = Store.str(s, "channel", "");
        guild = Store.str(s, "guild", "");
        chatToDiscord = Store.bool(s, "chatToDiscord", true);
        discordToChat = Store.bool(s, "discordToChat", true);
        joinLeave = Store.bool(s, "joinLeave", true);
        status = Store.bool(s, "status", true);
        // Store.obj attaches an empty roles object to s when absent; the deep copy keeps later
        // edits to s out of the live mapping.
        roles = Store.obj(s, "roles").deepCopy();
        // Reloading with enabled false closes any open socket; with enabled true an existing or
        // pending connection is kept, so a changed guild or channel reaches the service only on
        // the next connect.
        if (enabled) connect();
        else stop();
    }

    public boolean enabled() { return enabled; }

    // ---- connection ----

    private void connect() {
        String[] c = credentials.get();
        // Does nothing while unlinked, connected or connecting; presence calls this every minute,
        // so repeated calls are no-ops.
        if (!enabled || c == null || ws != null || connecting) return;
        connecting = true;
        // Only the leading http is replaced, so https becomes wss and http becomes ws.
        String url = c[2].replaceFirst("^http", "ws") + "/v1/server/discord";
        Ws.open(url, 10, new Ws.Handler() {
            @Override public void open(Ws s) {
                JsonObject a = frame("auth");
                a.addProperty("id", c[0]);
                a.addProperty("secret", c[1]);
                a.addProperty("guild", guild);
                a.addProperty("channel", channel);
                // The auth frame goes first, then what was sent while connecting.
                out.execute(() -> {
                    try {
                        s.send(a.toString());
                        for (String t : backlog) s.send(t);
                        // Running on out, no other frame can slip between auth and the backlog; ws
                        // is set last, so later sends go straight out.
                        ws = s;
                        lastError = null;
                        log.accept("[Crux] Discord bridge connected.");
                    } catch (RuntimeException e) {
                        // On a failed send ws stays null and connecting is cleared below, so a
                        // later presence call opens a new connection.
                        lastError = String.valueOf(e.getMessage());
                    }
                    backlog.clear();
                    connecting = false;
                });
            }
            @Override public void text(Ws s, String data) { receive(data); }
            @Override public void closed(int code, String reason) {
                // Later frames are dropped until a reconnect; the close code and reason show in
                // status.
                ws = null;
                connecting = false;
                lastError = code + " " + reason;
            }
        }).whenComplete((s, e) -> {
            // A failed open is handled on out as well, since backlog belongs to that thread.
            if (e != null) out.execute(() -> {
                backlog.clear();
                connecting = false;
                lastError = String.valueOf(e.getMessage());
            });
        });
    }

    public void stop() {
        // Queued behind earlier frames, so they leave before the socket closes; 1000 is the
        // WebSocket normal-closure code.
        out.execute(() -> {
            Ws s = ws;
            ws = null;
            if (s != null) try { s.close(1000, "stop"); } catch (RuntimeException ignored) { }
        });
    }

    private static JsonObject frame(String t) {
        JsonObject o = new JsonObject();
        o.addProperty("t", t);
        return o;
    }

    private void send(JsonObject o) {
        String text = o.toString();
        out.execute(() -> {
            Ws s = ws;
            if (s == null) {
                // While connecting, up to 100 frames wait in backlog; with no connection under
                // way, or past 100, frames are dropped.
                if (connecting && backlog.size() < 100) backlog.add(text);
                return;
            }
            // A failed send is recorded, not retried.
            try { s.send(text); } catch (RuntimeException e) { lastError = String.valueOf(e.getMessage()); }
        });
    }

    private void receive(String data) {
        JsonObject m;
        // Unparseable or non-object data is ignored.
        try { m = JsonParser.parseString(data).getAsJsonObject(); } catch (RuntimeException e) { return; }
        // Read once here so the reply, built later on the work pool, echoes the request's id.
        String req = Store.str(m, "req", "");
        switch (Store.str(m, "t", "")) {
            case "chat" -> { if (discordToChat) chatIn.accept(Store.str(m, "name", "?"), Store.str(m, "text", "")); }
            // Codes are issued in upper case, so the typed code is upper-cased to match linkCodes.
            case "link" -> linkIn.accept(Store.str(m, "discord", ""), Store.str(m, "code", "").toUpperCase(java.util.Locale.ROOT));
            case "command" -> work.execute(() -> {
                JsonObject r = frame("reply");
                r.addProperty("req", req);
                try {
                    String text = commandHook.apply(m);
                    // A null hook answer becomes an error reply rather than an empty text.
                    if (text == null) r.addProperty("error", "no answer");
                    else r.addProperty("text", text);
                } catch (RuntimeException e) {
                    r.addProperty("error", String.valueOf(e.getMessage()));
                }
                send(r);
            });
            case "status" -> work.execute(() -> {
                JsonObject r = frame("status");
                r.addProperty("req", req);
                r.add("status", statusHook.get());
                send(r);
            });
            case "roles" -> {
                // An unknown or timed-out req finds no future and is ignored; a missing roles
                // field completes with an empty array.
                CompletableFuture<JsonArray> f = pending.remove(req);
                if (f != null) f.complete(Store.arr(m, "roles"));
            }
            default -> { }
        }
    }

    // ---- frames out ----

    /** {@code event(kind, k1, v1, k2, v2 …)}. */
    public void event(String kind, String... kv) {
        if (!enabled) return;
        JsonObject o = frame("event");
        o.addProperty("kind", kind);
        // Pairs are read two at a time, a trailing odd key is skipped and values lose § codes:
        // event("join", "player", "Steve") sends {"t":"event","kind":"join","player":"Steve"}.
        for (int i = 0; i + 1 < kv.length; i += 2) o.addProperty(kv[i], Store.strip(kv[i + 1]));
        send(o);
    }

    public void joinLeave(String name, boolean joined) {
        if (enabled && joinLeave) event(joined ? "join" : "leave", "player", name);
    }

    public void chat(String name, String text) { chat(name, null, text); }

    public void chat(String name, String server, String text) {
        if (!enabled || !chatToDiscord) return;
        JsonObject o = frame("chat");
        o.addProperty("name", name);
        o.addProperty("text", Store.strip(text));
        // Omitted when null, so the two-argument form sends no server field.
        if (server != null) o.addProperty("server", server);
        send(o);
    }

    /** Called every minute; also retries the connection. */
    public void presence(int online, int max) {
        if (!enabled) return;
        // connect runs before the status check, so a lost connection is retried even with presence
        // reporting off.
        connect();
        if (!status) return;
        JsonObject o = frame("presence");
        o.addProperty("online", online);
        o.addProperty("max", max);
        send(o);
    }

    public void statusOffline() {
        if (!enabled || !status) return;
        JsonObject o = frame("presence");
        o.addProperty("offline", true);
        send(o);
    }

    public void report(long id, String reporter, String target, String reason, String detail) {
        // Reports ignore the relay switches; only enabled gates them.
        if (!enabled) return;
        JsonObject o = frame("report");
        o.addProperty("id", id);
        o.addProperty("reporter", reporter);
        o.addProperty("target", target);
        o.addProperty("reason", reason);
        o.addProperty("detail", detail);
        send(o);
    }

    // ---- links and roles ----

    /** A new link code for the player, replacing their earlier one. */
    public String newLinkCode(UUID player) {
        // Drops the player's older codes first, so each player holds at most one open code.
        linkCodes.values().removeIf(player::equals);
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < 6; i++) b.append(CODE_CHARS.charAt(RANDOM.nextInt(CODE_CHARS.length())));
        String code = b.toString();
        linkCodes.put(code, player);
        return code;
    }

    /**
     * synchronized so two saves cannot both read the old file and lose one another's entry.
     */
    public synchronized void saveLink(String discordId, UUID player) {
        JsonObject links = Store.read(linksFile);
        links.addProperty(player.toString(), discordId);
        Store.write(linksFile, links);
    }

    /** The group of the player's first Discord role that {@code roles} maps, or null. */
    public CompletableFuture<String> groupFor(UUID player) {
        // A disabled bridge, an unlinked player or no connection gives null at once, without a
        // request.
        String discordId = Store.str(Store.read(linksFile), player.toString(), null);
        if (!enabled || discordId == null || ws == null) return CompletableFuture.completedFuture(null);
        String req = UUID.randomUUID().toString();
        CompletableFuture<JsonArray> f = new CompletableFuture<>();
        // Registered before the frame is sent, so even an immediate reply finds the future.
        pending.put(req, f);
        JsonObject o = frame("roles");
        o.addProperty("req", req);
        o.addProperty("discord", discordId);
        send(o);
        // Captured now, so a reload during the wait does not change the mapping used for this
        // answer.
        JsonObject map = roles;
        // After 10 seconds without a reply the result is null. Roles are tried in the order sent:
        // with ["a","b"] and a mapping only for b, b's group is returned; non-string entries are
        // skipped.
        return f.completeOnTimeout(null, 10, TimeUnit.SECONDS).thenApply(list -> {
            pending.remove(req);
            if (list == null) return null;
            for (JsonElement e : list) {
                String g = e.isJsonPrimitive() ? Store.str(map, e.getAsString(), null) : null;
                if (g != null) return g;
            }
            return null;
        });
    }

    /** Lines for {@code /crux discord}. */
    public List<String> status() {
        List<String> l = new ArrayList<>();
        l.add(Crux.P + "Discord: " + (enabled ? "§aenabled" : "§cdisabled"));
        l.add(" §7connection: " + (ws != null ? "§aconnected" : "§cnot connected"
                + (lastError == null ? "" : " §7(" + lastError + ")")));
        l.add(" §7guild: §f" + guild + " §7channel: §f" + channel);
        // Counts the entries in the links file, read afresh on each call.
        l.add(" §7links: §f" + Store.read(linksFile).size());
        return l;
    }
}
