/*
 * Runs a proxy's link to a remote dashboard API, a Discord bridge and daily player analytics, all
 * driven by one daemon single-thread scheduler. A one-second tick does the periodic work: it
 * re-reads the link file when its timestamp changes, samples CPU, memory and player counts, pings
 * backends, fires schedules and, once linked, posts a status poll. The poll reply carries
 * commands, the next poll delay and schedules. Commands run through run and action, mostly via
 * Network.command, and their results wait in a queue until the next poll sends them. Player events
 * feed Discord and a per-day analytics rollup, which is saved when dirty or on stop.
 */
package crux.server.core;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.lang.management.ManagementFactory;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/**
 * Network link and integrations for the proxy plugin: the Crux console bridge,
 * the Discord bot, and aggregated analytics. All of it shares one tiny
 * single-thread scheduler, and reuses {@link Network}'s state, commands and
 * {@link Store} config.
 */
public final class NetHub {

    /**
     * What the hub needs from the proxy beyond Network.Proxy: running a console line, the platform
     * kind string (compared to "velocity" to pick the stop command) and the player cap reported in
     * status.
     */
    public interface Platform extends Network.Proxy {
        void console(String line);
        String kind();
        int maxPlayers();
    }

    /**
     * Default API base URL, overridable with the crux.api system property; a link file may carry
     * its own api value that replaces it at runtime.
     */
    private static final String API = System.getProperty("crux.api", "https://api.sample-host.example");
    private static final HttpClient HTTP =
            HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(8)).build();
    /**
     * Chat prefix with section-sign colour codes for in-game messages; run strips such codes
     * before sending text back to the dashboard.
     */
    private static final String P = "§c[Crux] §f";

    private final Platform proxy;
    private final Network net;
    private final Path dir;
    private final Path linkFile;
    private final Path statsFile;
    private final String version;
    public final Discord discord;
    /**
     * A single daemon thread, so tick, pairing, scheduled restarts and stops never run at the same
     * time, and the thread does not keep the JVM alive.
     */
    private final ScheduledExecutorService io =
            Executors.newSingleThreadScheduledExecutor(r -> {
                Thread t = new Thread(r, "Crux-Net-IO");
                t.setDaemon(true);
                return t;
            });

    public NetHub(Platform proxy, Network net, Path dataDir) {
        this.proxy = proxy;
        this.net = net;
        this.dir = dataDir;
        this.version = Link.version();
        this.linkFile = dataDir.resolve("link.json");
        this.statsFile = dataDir.resolve("analytics.json");
        this.discord = new Discord(dataDir);
        // Discord chat is rebroadcast in game; the second handler ignores its arguments, and
        // proxy::log receives the bot's log lines.
        discord.handlers((name, text) -> proxy.broadcast(L.t("p.8ee3506b") + name + "§7: §f" + text),
                (q, rid) -> { }, proxy::log);
        // Link credentials are only handed out while this proxy is linked.
        discord.cruxCredentials(() -> id != null && secret != null
                ? new String[]{id, secret, api} : null);
        // Snapshot for the bot: each online player as "name (server)", plus the count, the cap and
        // the platform kind.
        discord.cruxHooks(() -> { // player list for the bot
            JsonObject s = new JsonObject();
            JsonArray names = new JsonArray();
            for (var o : proxy.online()) names.add(o.name() + " (" + o.server() + ")");
            s.add("players", names);
            s.addProperty("online", names.size());
            s.addProperty("max", proxy.maxPlayers());
            s.addProperty("loader", proxy.kind());
            return s;
        }, m -> { // commands sent from the bot
            // A missing or unknown action falls to default and returns the unsupported message;
            // kick, ban and pardon collect Network.command output and fall through to the join
            // below.
            String action = Store.str(m, "action", "");
            List<String> out = new ArrayList<>();
            switch (action) {
                case "players" -> {
                    List<String> n = new ArrayList<>();
                    for (var o : proxy.online()) n.add(o.name() + "@" + o.server());
                    return n.size() + " — " + String.join(", ", n);
                }
                case "say" -> {
                    proxy.broadcast("§9[Discord] §f" + Store.str(m, "by", "Discord") + "§7: §f"
                            + Store.str(m, "text", ""));
                    return "OK";
                }
                case "console" -> {
                    proxy.console(Store.str(m, "line", ""));
                    return "OK";
                }
                case "kick", "ban" -> {
                    String r = Store.str(m, "reason", "");
                    // A non-empty reason is split on whitespace and appended after the player, so
                    // "kick Steve being rude" becomes the argument array kick, Steve, being, rude.
                    net.command(r.isEmpty() ? new String[]{action, Store.str(m, "player", "")}
                            : concat(new String[]{action, Store.str(m, "player", "")}, r.split("\\s+")), out::add, a -> true, null);
                }
                case "pardon" -> net.command(new String[]{"unban", Store.str(m, "player", "")}, out::add, a -> true, null);
                default -> { return L.t("p.net_unsupported"); }
            }
            // Network output lines are joined and passed through Store.strip before they go back
            // to the bot.
            return Store.strip(String.join("\n", out));
        });
        readLink();
        // Load analytics before any player event can call row().
        stats = Store.read(statsFile);
        // The salt is made once and persisted with the stats, so each UUID keeps the same hash
        // across restarts: 16 random bytes give a 32-character hex string.
        if (!stats.has("salt")) {
            byte[] b = new byte[16];
            new SecureRandom().nextBytes(b);
            stats.addProperty("salt", HexFormat.of().formatHex(b));
        }
        // The first tick runs three seconds after construction, then one runs every second.
        io.scheduleAtFixedRate(this::tick, 3, 1, TimeUnit.SECONDS);
    }

    public void load() {
        // Reapplied after a config_set command as well as at startup; analytics stay on unless the
        // section says otherwise.
        discord.load(net.section("discord"));
        statsOn = Store.bool(net.section("analytics"), "enabled", true);
    }

    public void stop() {
        long now = System.currentTimeMillis();
        synchronized (this) {
            // Players still online get their minutes so far credited before the sessions are
            // cleared, since no quit will come for them.
            if (statsOn) for (Long t : since.values()) add(row(), "minutes", Math.max(0, (now - t) / 60000));
            since.clear();
        }
        saveStats();
        discord.event("stop");
        discord.stop();
        // shutdownNow also cancels pending restart or stop tasks queued on io.
        io.shutdownNow();
    }

    /** Default discord (off) and analytics (on) sections of the network config. */
    static void defaults(JsonObject def) {
        JsonObject dc = new JsonObject();
        dc.addProperty("enabled", false);
        dc.addProperty("channel", "");
        dc.addProperty("guild", "");
        dc.addProperty("chatToDiscord", true);
        dc.addProperty("discordToChat", true);
        dc.addProperty("joinLeave", true);
        dc.addProperty("status", true);
        dc.add("roles", new JsonObject());
        def.add("discord", dc);
        JsonObject an = new JsonObject();
        an.addProperty("enabled", true);
        def.add("analytics", an);
    }

    // player UUID -> current server
    private final Map<UUID, String> where = new ConcurrentHashMap<>();
    // player UUID -> epoch millis they joined the network (for session length)
    private final Map<UUID, Long> since = new ConcurrentHashMap<>();

    /**
     * The join time is stored after statJoin; quit uses it both for session length and to tell
     * whether the join was ever tracked.
     */
    public void joined(UUID id, String name) {
        discord.joinLeave(name, true);
        statJoin(id);
        since.put(id, System.currentTimeMillis());
        wake();
    }

    public void switched(UUID id, String name, String to) {
        // put returns the previous server, so a first connect (null) or a same-server update
        // counts as a visit to to without counting as a move.
        String from = where.put(id, to);
        if (from != null && !from.equals(to)) {
            discord.event("switch", "player", name, "from", from, "to", to);
            statMove(to, true);
        } else statMove(to, false);
        wake();
    }

    public void quit(UUID id, String name) {
        where.remove(id);
        Long t = since.remove(id);
        // Only a player who joined left: one refused at post-login was never tracked.
        if (t == null) return;
        // Whole minutes by integer division: a 119-second session adds 1 minute.
        statMinutes((System.currentTimeMillis() - t) / 60000);
        discord.joinLeave(name, false);
        wake();
    }

    public void chat(String name, String server, String message) {
        discord.chat(name, server, message);
    }

    /**
     * Link credentials; both must be non-null for the proxy to count as linked, and either may be
     * cleared at any time by /crux link off or a deleted link file.
     */
    private volatile String id, secret;
    private volatile String api = API;
    /**
     * Epoch millis before which tick will not poll; 0 means poll on the next tick.
     */
    private volatile long nextPoll;
    /**
     * -1 means the link file's timestamp has not been read yet, so the first check only records
     * it.
     */
    private volatile long fileStamp = -1;

    private void readLink() {
        // A missing link file leaves id and secret null, which keeps the proxy unlinked.
        var j = Store.read(linkFile);
        id = Store.str(j, "id", null);
        secret = Store.str(j, "secret", null);
        api = Store.str(j, "api", API);
    }

    public boolean linked() { return id != null && secret != null; }

    /**
     * Only pulls the next poll earlier: if one is already due sooner, it is left alone.
     */
    private void wake() { // flush the next event to the dashboard within ~2s
        long t = System.currentTimeMillis() + 2000;
        if (nextPoll > t) nextPoll = t;
    }

    /**
     * Set from each poll reply; while true, samples are sent on every poll instead of waiting for
     * a batch.
     */
    private volatile boolean watched;
    private volatile boolean announced;
    private volatile String lastError = "";
    /**
     * Command results waiting for the next poll; run adds to it and poll drains it.
     */
    private final ConcurrentLinkedQueue<JsonObject> results = new ConcurrentLinkedQueue<>();
    private final ArrayDeque<double[]> samples = new ArrayDeque<>();
    /**
     * Touched only by tick on the io thread, so they need no volatile.
     */
    private long lastPing, lastSched;

    private void tick() {
        long now = System.currentTimeMillis();
        try {
            // Only ticks in the first second of each ten-second wall-clock window check the link
            // file, so about one check per ten seconds.
            if (now % 10000 < 1000) reloadIfChanged();
            if (now - lastSample >= 60000) sample(now);
            if (now - lastPing >= 30000) { lastPing = now; pingServers(); }
            // A schedule entry that throws must not hold back the poll below.
            if (now - lastSched >= 30000) { lastSched = now; try { runSchedules(); } catch (RuntimeException e) { proxy.log("[Crux] schedule: " + e.getMessage()); } }
            // The same first-second window of each minute updates Discord presence and writes
            // stats only when something changed.
            if (now % 60000 < 1000) {
                discord.presence(proxy.online().size(), proxy.maxPlayers());
                if (statsDirty) saveStats();
            }
            // The poll needs full credentials, no poll in flight and the delay to have passed.
            if (id == null || secret == null || busy || now < nextPoll) return;
            busy = true;
            poll();
        } catch (Exception e) {
            // log each distinct failure once, then back off for a minute
            if (!String.valueOf(e.getMessage()).equals(lastError))
                proxy.log("[Crux] " + L.t("p.link_poll_fail") + e.getMessage());
            lastError = String.valueOf(e.getMessage());
            // Any failure in this tick, the poll included, pushes the next poll a minute out.
            nextPoll = System.currentTimeMillis() + 60000;
        } finally { busy = false; }
    }

    /**
     * Marks a poll in progress; it is cleared in tick's finally block after every run.
     */
    private volatile boolean busy;
    /**
     * Last ping result per backend name; absent means not pinged yet.
     */
    private final Map<String, Boolean> up = new ConcurrentHashMap<>();

    private void pingServers() {
        for (String name : proxy.servers().keySet()) {
            proxy.ping(name, ok -> {
                Boolean before = up.put(name, ok);
                // The first result for a server is only recorded; only a later flip between up and
                // down is logged.
                if (before != null && before != ok) {
                    proxy.log("[Crux] " + name + (ok ? " — back online" : " — not responding"));
                    wake(); // report status changes promptly
                }
            });
        }
        // Drops entries for servers that are no longer registered, so they do not stay marked as
        // down.
        up.keySet().retainAll(proxy.servers().keySet());
    }

    // schedules + version come back in the poll reply; we keep a local copy
    private JsonArray schedules = new JsonArray();
    private int schedVer = -1;
    /**
     * Schedule key to epoch seconds of its last run; kept in memory only, so it starts empty after
     * a restart.
     */
    private final Map<String, Long> ranAt = new ConcurrentHashMap<>();

    private void runSchedules() {
        if (schedules.isEmpty()) return;
        long nowSec = System.currentTimeMillis() / 1000;
        for (JsonElement e : schedules) {
            if (!e.isJsonObject()) continue;
            JsonObject s = e.getAsJsonObject();
            // Two schedules with identical JSON share one key and therefore one run record.
            String key = String.valueOf(s.hashCode()); // one key per schedule spec
            int every = (int) Store.num(s, "every", 0);
            Long last = ranAt.get(key);
            boolean due;
            // Interval schedules: the first run waits for the first 30 seconds of an epoch-aligned
            // slot, for example every=15 gives 900 s slots and fires when nowSec % 900 < 30. Later
            // runs need every*60-15 seconds since the last, leaving slack for the 30-second check
            // cadence.
            if (every > 0) {
                due = last == null ? nowSec % (every * 60L) < 30
                        : nowSec - last >= every * 60L - 15;
            } else {
                // tz is an offset in minutes: tz=120 gives UTC+02:00.
                ZonedDateTime t = Instant.ofEpochSecond(nowSec)
                        .atZone(ZoneOffset.ofTotalSeconds((int) Store.num(s, "tz", 0) * 60));
                String hm = String.format(Locale.ROOT, "%02d:%02d", t.getHour(), t.getMinute());
                boolean day = true;
                if (s.has("days") && s.get("days").isJsonArray() && !s.getAsJsonArray("days").isEmpty()) {
                    day = false;
                    for (JsonElement d : s.getAsJsonArray("days"))
                        if (d.getAsInt() == t.getDayOfWeek().getValue() % 7) day = true;
                }
                // the 90s gap keeps a schedule from running twice in the same minute
                due = day && hm.equals(Store.str(s, "at", ""))
                        && (last == null || nowSec - last > 90);
            }
            if (!due) continue;
            // Recorded before the action runs, so an action that throws still counts as run and is
            // not retried within the window.
            ranAt.put(key, nowSec);
            switch (Store.str(s, "action", "")) {
                case "notice" -> proxy.broadcast(P + Store.color(Store.str(s, "text", "")));
                case "command" -> proxy.console(Store.str(s, "line", ""));
                // Seconds default to 60 and are clamped to 10..600.
                case "restart" -> restart((int) Math.max(10, Math.min(600, Store.num(s, "sec", 60))));
                default -> { }
            }
        }
    }

    /** In-game warning, then the platform stop command after {@code sec} seconds. */
    private void restart(int sec) {
        // The {0} placeholder in the message is replaced with the delay.
        proxy.broadcast(P + L.t("p.net_restart_in").replace("{0}", String.valueOf(sec)));
        // Runs on the io thread, so the console command is issued from there after the delay.
        io.schedule(() -> proxy.console(proxy.kind().equals("velocity") ? "shutdown" : "end"),
                sec, TimeUnit.SECONDS);
    }

    private void reloadIfChanged() {
        try {
            // A missing file gives a timestamp of 0.
            var f = Files.exists(linkFile) ? Files.getLastModifiedTime(linkFile).toMillis() : 0L;
            if (fileStamp == -1) { fileStamp = f; return; }
            if (f == fileStamp) return;
            fileStamp = f;
            // Re-read only after the file stamp changes; a deleted file unlinks.
            if (f != 0) { readLink(); nextPoll = 0; lastError = ""; announced = false; }
            else { id = null; secret = null; }
        } catch (Exception ignored) { }
    }

    /**
     * Called about once a minute from tick; each row is later sent by poll and removed.
     */
    private void sample(long now) {
        lastSample = now;
        Runtime r = Runtime.getRuntime();
        // Process CPU load, 0..100.
        double cpu = -1;
        try {
            // Process CPU load is only available through the com.sun extension bean; elsewhere cpu
            // stays -1.
            if (ManagementFactory.getOperatingSystemMXBean()
                    instanceof com.sun.management.OperatingSystemMXBean sun)
                cpu = sun.getProcessCpuLoad() * 100;
        } catch (Throwable ignored) { }
        synchronized (samples) {
            // t, _, _, players, Mused, Mmax, cpu%
            samples.add(new double[]{now / 1000, -1, -1, proxy.online().size(),
                    (r.totalMemory() - r.freeMemory()) / 1048576.0, r.maxMemory() / 1048576.0, cpu});
            while (samples.size() > 20) samples.poll(); // ~20 min max backlog
        }
    }
    private long lastSample;

    /**
     * Builds the status body, posts it with the link credentials and applies the reply: errors,
     * poll delay, watch flag, schedules and commands to run.
     */
    private void poll() throws Exception {
        JsonObject body = new JsonObject();
        JsonObject st = new JsonObject();
        JsonArray pl = new JsonArray();
        for (var o : proxy.online()) {
            JsonObject p = new JsonObject();
            p.addProperty("name", o.name());
            p.addProperty("uuid", o.id().toString());
            p.addProperty("server", o.server());
            pl.add(p);
        }
        st.add("players", pl);
        st.addProperty("max", proxy.maxPlayers());
        st.addProperty("loader", proxy.kind());
        st.addProperty("plugin", version);
        JsonArray sv = new JsonArray();
        for (var e : proxy.servers().entrySet()) {
            JsonObject s = new JsonObject();
            s.addProperty("name", e.getKey());
            s.addProperty("players", e.getValue());
            // Servers not yet pinged or answering are sent without an up field.
            if (Boolean.FALSE.equals(up.get(e.getKey()))) s.addProperty("up", false);
            sv.add(s);
        } // "up" is only sent for servers that stopped answering pings
        st.add("servers", sv);
        body.add("status", st);
        // Samples are only worth the bandwidth when someone is watching live.
        synchronized (samples) {
            if (watched || samples.size() >= 5) { // watched, or catch-up buffer full
                JsonArray sa = new JsonArray();
                for (double[] q : samples) {
                    JsonArray row = new JsonArray();
                    // Values are rounded to one decimal: 123.456 becomes round(1234.56)=1235, then
                    // 123.5.
                    for (double v : q) row.add(Math.round(v * 10) / 10.0);
                    sa.add(row);
                }
                samples.clear(); // consumed just now; next window starts empty
                body.add("samples", sa);
            }
        }
        JsonArray res = new JsonArray();
        JsonObject r;
        while ((r = results.poll()) != null) res.add(r);
        body.add("results", res);
        // schedVer lets the API leave out schedules when the held copy is current; it starts at -1
        // so the first poll gets them.
        body.addProperty("wantPolicy", false);
        body.addProperty("schedVer", schedVer);

        JsonObject out;
        // A poll that fails puts the drained results back for the next one.
        try { out = post("/v1/server/poll", body, "CruxServer " + id + ":" + secret); }
        catch (Exception e) { for (JsonElement x : res) results.add(x.getAsJsonObject()); throw e; }

        // An error with no commands is taken as a rejected poll and waits ten minutes; an error
        // that comes with commands is processed like a normal reply.
        if (out.has("error") && !out.has("commands")) {
            proxy.log("[Crux] " + Store.str(out, "error", ""));
            nextPoll = System.currentTimeMillis() + 600000;
            return;
        }
        if (!announced) {
            announced = true;
            proxy.log("[Crux] " + L.t("p.link_online"));
        }
        lastError = "";
        // The reply's next value is in seconds, defaults to 60 and is clamped to 2..300, so next=1
        // still waits 2 seconds.
        nextPoll = System.currentTimeMillis() + Math.max(2, Math.min(300, Store.num(out, "next", 60))) * 1000;
        // A missing watch field turns live sampling off.
        watched = out.has("watch") && out.get("watch").getAsBoolean();
        if (out.has("schedules") && out.get("schedules").isJsonArray()) {
            schedVer = (int) Store.num(out, "schedVer", 0);
            schedules = out.getAsJsonArray("schedules");
        }

        // Each command runs synchronously on the io thread here, and its result is queued for the
        // next poll.
        for (var e : Store.arr(out, "commands"))
            results.add(run(e.getAsJsonObject()));
        // Flush executed results promptly so the dashboard confirms the action
        // without waiting a whole poll interval.
        if (!res.isEmpty() || !results.isEmpty()) wake();
    }

    /**
     * Runs one dashboard command and returns its id, an ok flag and output text.
     */
    private JsonObject run(JsonObject cmd) {
        JsonObject r = new JsonObject();
        // Store.num's value goes in as a number, so the id is echoed back in that form.
        r.addProperty("id", Store.num(cmd, "id", 0));
        List<String> out = new ArrayList<>();
        boolean ok = true;
        try {
            switch (Store.str(cmd, "type", "")) {
                case "notice" -> {
                    proxy.broadcast(P + Store.color(Store.str(cmd, "text", "")));
                    out.add(L.t("p.link_notice_sent"));
                }
                case "console" -> {
                    proxy.console(Store.str(cmd, "line", ""));
                    out.add(L.t("p.link_console_ran"));
                }
                case "crux" -> { // the /crux at the console
                    String line = Store.str(cmd, "line", "").trim();
                    // Accepts the line with or without a leading "crux " in any case, so "CRUX
                    // reload" and "reload" both run reload.
                    if (line.toLowerCase(Locale.ROOT).startsWith("crux ")) line = line.substring(5);
                    // An empty line runs the command with no arguments; "?" is added when
                    // Network.command returns false.
                    if (!net.command(line.isEmpty() ? new String[0] : line.split("\\s+"), out::add, a -> true, null))
                        out.add("?");
                }
                case "status" -> {
                    StringBuilder b = new StringBuilder(proxy.kind() + " · " + proxy.online().size() + "/" + proxy.maxPlayers());
                    for (var e : proxy.servers().entrySet()) b.append("\n").append(e.getKey()).append(": ").append(e.getValue());
                    out.add(b.toString());
                }
                case "action" -> out.add(action(cmd));
                case "config_get" -> out.add(Files.exists(net.configFile())
                        ? Files.readString(net.configFile(), StandardCharsets.UTF_8) : "{}");
                case "config_set" -> {
                    var j = JsonParser.parseString(Store.str(cmd, "json", "{}"));
                    if (!j.isJsonObject()) throw new IllegalArgumentException("JSON");
                    Store.write(net.configFile(), j);
                    // The network config is reloaded first, then this hub's Discord and analytics
                    // settings from it.
                    net.load();
                    load();
                    out.add(L.t("p.link_config_saved"));
                }
                default -> { ok = false; out.add(L.t("p.net_unsupported")); }
            }
        } catch (Exception e) { ok = false; out.add(L.t("p.link_cmd_error") + e.getMessage()); }
        // Catches the unsupported text returned from action's default branch, which would
        // otherwise be reported as ok.
        if (out.size() == 1 && out.get(0).equals(L.t("p.net_unsupported"))) ok = false;
        r.addProperty("ok", ok);
        // Removes each section sign and the one character after it, so "§aDone" becomes "Done".
        r.addProperty("text", String.join("\n", out).replaceAll("§.", ""));
        return r;
    }

    /**
     * Turns a dashboard action into a Network command or a direct reply; the returned string
     * becomes one line of run's output.
     */
    private String action(JsonObject cmd) {
        String name = Store.str(cmd, "player", "").trim();
        String act = Store.str(cmd, "action", "");
        // These actions need no player; every other action requires a Minecraft-style name of 1 to
        // 16 letters, digits or underscores, or the command fails with "player".
        if (!Set.of("maintenance", "servers", "antibot", "plugins", "restart", "stop").contains(act)
                && !name.matches("[A-Za-z0-9_]{1,16}"))
            throw new IllegalArgumentException("player");
        // Only letters, digits, underscore, dot and hyphen are kept in the server name, so "lob
        // by!" becomes "lobby".
        String server = Store.str(cmd, "server", "").replaceAll("[^A-Za-z0-9_.-]", "");
        // Line breaks in the reason become spaces so it cannot span lines.
        String reason = Store.str(cmd, "reason", "").replaceAll("[\\r\\n]", " ").trim();
        List<String> out = new ArrayList<>();
        switch (act) {
            case "player" -> { // the dashboard's player lookup
                JsonObject p = new JsonObject();
                p.addProperty("name", name);
                Network.Proxy.Online on = null;
                // Case-insensitive match; if several players match, the last one in the online
                // list wins.
                for (var o : proxy.online()) if (o.name().equalsIgnoreCase(name)) on = o;
                p.addProperty("online", on != null);
                if (on != null) { p.addProperty("uuid", on.id().toString()); p.addProperty("server", on.server()); }
                return p.toString();
            }
            case "kick" -> net.command(reason.isEmpty() ? new String[]{"kick", name}
                    : concat(new String[]{"kick", name}, reason.split("\\s+")), out::add, a -> true, null);
            case "ban" -> net.command(reason.isEmpty() ? new String[]{"ban", name}
                    : concat(new String[]{"ban", name}, reason.split("\\s+")), out::add, a -> true, null);
            case "pardon" -> net.command(new String[]{"unban", name}, out::add, a -> true, null);
            // Any op other than "off" means on; without a server the first argument form is used.
            case "maintenance" -> net.command(server.isEmpty() ? new String[]{"maintenance", Store.str(cmd, "op", "on").equals("off") ? "off" : "on"}
                    : new String[]{"maintenance", server, Store.str(cmd, "op", "on").equals("off") ? "off" : "on"}, out::add, a -> true, null);
            case "send" -> {
                if (server.isEmpty()) throw new IllegalArgumentException("server");
                net.command(new String[]{"send", name, server}, out::add, a -> true, null);
            }
            case "find" -> net.command(new String[]{"find", name}, out::add, a -> true, null);
            case "servers" -> { // every backend + whether it answers pings
                StringBuilder b = new StringBuilder();
                for (var e : proxy.servers().entrySet())
                    b.append(e.getKey()).append(": ").append(e.getValue())
                        .append(Boolean.FALSE.equals(up.get(e.getKey())) ? " (" + L.t("p.net_down") + ")" : "")
                        .append("\n");
                return b.toString().trim();
            }
            case "antibot" -> net.command(Store.str(cmd, "op", "").equals("unlock")
                    ? new String[]{"antibot", "unlock"} : new String[]{"antibot"}, out::add, a -> true, null);
            case "plugins" -> { // installed plugin/mod names
                JsonArray a = new JsonArray();
                for (String n : proxy.plugins()) a.add(n);
                return a.toString();
            }
            case "restart" -> {
                // Here the delay is clamped to 5..3600 seconds, and the same clamp is computed
                // again for the reply.
                restart((int) Math.max(5, Math.min(3600, Store.num(cmd, "sec", 60))));
                return L.t("p.net_restart_in").replace("{0}",
                        String.valueOf((int) Math.max(5, Math.min(3600, Store.num(cmd, "sec", 60)))));
            }
            case "stop" -> { // stop the proxy two seconds after replying
                // The two-second delay lets the "OK" reach the dashboard on the next poll before
                // the proxy goes down.
                io.schedule(() -> proxy.console(proxy.kind().equals("velocity") ? "shutdown" : "end"),
                        2, TimeUnit.SECONDS);
                return "OK";
            }
            default -> { return L.t("p.net_unsupported"); }
        }
        return String.join("\n", out);
    }

    /**
     * Returns a new array holding first followed by second.
     */
    private static String[] concat(String[] first, String[] second) {
        String[] r = new String[first.length + second.length];
        System.arraycopy(first, 0, r, 0, first.length);
        System.arraycopy(second, 0, r, first.length, second.length);
        return r;
    }

    // ---- /crux link ----

    /** /crux link [code|off] @ console/in-game. Pairs off-main-thread; reports progress. */
    public void linkCommand(String[] args, Consumer<String> out) {
        // With no code argument, shows the current link state and usage.
        if (args.length < 2) {
            out.accept(P + (linked() ? L.t("p.link_linked") + id : L.t("p.link_none")));
            out.accept(L.t("p.link_usage"));
            return;
        }
        if (args[1].equalsIgnoreCase("off")) {
            // Clears credentials first so the next tick stops polling at once; a missing file is
            // not an error.
            secret = null; id = null;
            try { Files.deleteIfExists(linkFile); } catch (Exception ignored) { }
            out.accept(P + L.t("p.link_off"));
            return;
        }
        // Codes are normalised: "ab-12 cd" becomes "AB12CD".
        String code = args[1].toUpperCase(Locale.ROOT).replaceAll("[^A-Z0-9]", "");
        out.accept(P + L.t("p.link_trying"));
        // Pairing runs on the io thread, so out is called from that thread and never overlaps with
        // a poll.
        io.execute(() -> {
            try {
                JsonObject body = new JsonObject();
                body.addProperty("code", code);
                body.addProperty("loader", proxy.kind());
                body.addProperty("plugin", version);
                // Pairing is sent without an authorization header; a reply without an id is
                // reported as a failure using its error text.
                JsonObject res = post("/v1/server/pair", body, null);
                if (!res.has("id")) {
                    out.accept(P + "§c" + Store.str(res, "error", L.t("p.link_fail")));
                    return;
                }
                id = res.get("id").getAsString();
                secret = res.get("secret").getAsString();
                JsonObject save = new JsonObject();
                save.addProperty("id", id);
                save.addProperty("secret", secret);
                // The api value is written only when it differs from the default, so the file
                // stays tied to the default unless another API was in use.
                if (!API.equals(api)) save.addProperty("api", api);
                Store.write(linkFile, save);
                // Storing the new file's timestamp keeps reloadIfChanged from treating this write
                // as an outside change.
                fileStamp = Files.getLastModifiedTime(linkFile).toMillis();
                // Zero makes the next tick poll right away.
                nextPoll = 0;
                out.accept(P + "§a" + L.t("p.link_ok") + Store.str(res, "name", ""));
            } catch (Exception ex) {
                out.accept(P + "§c" + L.t("p.link_fail") + " (" + ex.getMessage() + ")");
            }
        });
    }

    /**
     * Posts JSON to the current api base and parses the body as a JSON object; an empty body
     * becomes an empty object, and so does a non-object reply, so callers read fields with
     * defaults.
     */
    private JsonObject post(String path, JsonObject body, String auth) throws Exception {
        var b = HttpRequest.newBuilder(URI.create(api + path))
                .timeout(Duration.ofSeconds(15))
                .header("content-type", "application/json")
                .header("user-agent", "CruxProxy/" + version)
                .header("x-crux-lang", L.lang())
                .POST(HttpRequest.BodyPublishers.ofString(body.toString(), StandardCharsets.UTF_8));
        if (auth != null) b.header("authorization", auth);
        HttpResponse<String> res = HTTP.send(b.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        var j = JsonParser.parseString(res.body().isEmpty() ? "{}" : res.body());
        return j.isJsonObject() ? j.getAsJsonObject() : new JsonObject();
    }

    // ---- analytics ----

    private volatile boolean statsOn = true;
    /**
     * Set by every stat update and cleared by saveStats; tick writes the file only while it is
     * set.
     */
    private volatile boolean statsDirty;
    /**
     * Whole analytics document: salt, a first-seen date per hash, and a days object keyed by ISO
     * date.
     */
    private JsonObject stats;
    private final Set<String> today = new HashSet<>();    // hashed uuids, today
    private final Set<String> todayNew = new HashSet<>(); // first-ever this day
    /**
     * Date the de-dup sets belong to; empty until row() first runs.
     */
    private String day = "";

    /**
     * Returns today's row, creating it if needed; on the first call of a new day it resets the
     * sets, prunes old days and reloads today's sets from disk.
     */
    private synchronized JsonObject row() {
        String d = LocalDate.now().toString();
        JsonObject days = obj(stats, "days");
        if (!d.equals(day)) {
            day = d;
            today.clear(); todayNew.clear();
            // Drop days older than three months so the file stays small.
            String cut = LocalDate.now().minusDays(90).toString();
            // ISO dates sort as text, so a string comparison finds days before the 90-day cut-off.
            days.keySet().removeIf(k -> k.compareTo(cut) < 0);
            // Only today keeps its de-dup sets.
            for (String k : days.keySet()) {
                if (!k.equals(d) && days.get(k).isJsonObject()) {
                    days.getAsJsonObject(k).remove("_seen"); // old days don't need theirs
                    days.getAsJsonObject(k).remove("_new");
                }
            }
            // Rebuild today's de-dup sets from disk so they survive restarts.
            JsonObject r = obj(days, d);
            for (var e : Store.arr(r, "_seen")) today.add(e.getAsString());
            for (var e : Store.arr(r, "_new")) todayNew.add(e.getAsString());
        }
        // obj creates today's row on first use, so callers always get an object.
        return obj(days, d);
    }

    private static JsonObject obj(JsonObject o, String k) {
        // A missing key or a non-object value is replaced by a new empty object.
        if (!o.has(k) || !o.get(k).isJsonObject()) o.add(k, new JsonObject());
        return o.getAsJsonObject(k);
    }

    private static void add(JsonObject row, String k, long v) {
        // A missing counter starts at 0, so the first add of 1 stores 1.
        row.addProperty(k, (row.has(k) ? row.get(k).getAsLong() : 0) + v);
    }

    /**
     * Player keys are the first 12 hex characters (48 bits) of SHA-256 over the salt followed by
     * the UUID string, so stored stats do not hold raw UUIDs.
     */
    private String hash(UUID id) {
        try {
            byte[] h = MessageDigest.getInstance("SHA-256")
                    .digest((stats.get("salt").getAsString() + id).getBytes(StandardCharsets.UTF_8));
            return HexFormat.of().formatHex(h).substring(0, 12);
        } catch (Exception e) { return Integer.toHexString(id.hashCode()); }
    }

    /**
     * Every join adds a session; only the first join of a hash on a given day adds to players,
     * split into new (never seen before) or returning.
     */
    private synchronized void statJoin(UUID id) {
        if (!statsOn) return;
        JsonObject r = row();
        String h = hash(id);
        JsonObject first = obj(stats, "first");
        boolean isNew = !first.has(h);
        // first maps each hash to the date it was first seen and is never pruned.
        if (isNew) first.addProperty(h, day);
        add(r, "sessions", 1);
        if (today.add(h)) {
            add(r, "players", 1);
            if (isNew) { todayNew.add(h); add(r, "new", 1); } else add(r, "returning", 1);
        }
        int online = proxy.online().size();
        // Peak is the highest online count seen at any join today.
        if (!r.has("peak") || r.get("peak").getAsInt() < online) r.addProperty("peak", online);
        statsDirty = true;
    }

    private synchronized void statMove(String server, boolean moved) {
        if (!statsOn || server == null) return;
        JsonObject r = row();
        // Server names are cut to 32 characters, so very long names share one counter.
        add(obj(r, "servers"), server.length() > 32 ? server.substring(0, 32) : server, 1);
        if (moved) add(r, "moves", 1);
        statsDirty = true;
    }

    private synchronized void statMinutes(long minutes) {
        if (!statsOn) return;
        // Negative durations, such as after a clock change, count as 0.
        add(row(), "minutes", Math.max(0, minutes));
        statsDirty = true;
    }

    /** Persist the current day's rollup plus its small de-dup sets. Cheap to call
     *  often (dirty-flag gated by tick). */
    private synchronized void saveStats() {
        if (!statsOn) return;
        JsonObject r = row();
        // The de-dup sets are written into today's row so row() can rebuild them after a restart.
        JsonArray seen = new JsonArray(), nw = new JsonArray();
        today.forEach(seen::add);
        todayNew.forEach(nw::add);
        r.add("_seen", seen);
        r.add("_new", nw);
        statsDirty = false;
        Store.write(statsFile, stats);
    }
}
