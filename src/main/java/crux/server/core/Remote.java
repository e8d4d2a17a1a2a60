/*
 * Bridges a web panel and the running server through one Remote object. tick() is polled by the
 * host: it appends a resource sample to a bounded deque at most once a minute and, inside the
 * first second of each 30-second window, checks the scheduled jobs. A Log4j2 appender proxy feeds
 * each log event into a second bounded deque, and the panel drains both deques with takeSamples()
 * and takeConsole(), each of which tracks what it has already handed out. action() dispatches one
 * panel request, mostly by issuing console commands through c.host. It reads whitelist.json,
 * banned-players.json and server.properties for display, and edits only the keys in PROPS.
 */
package crux.server.core;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Connects the web panel to the live server: samples TPS/players/RAM once a
 * minute, relays the console, runs scheduled jobs, reads the JSON files the
 * server itself writes (whitelist, bans) and reads/writes a fixed set of
 * server.properties keys.
 *
 * Player and world changes are issued as console commands through the server
 * rather than by editing its JSON files directly.
 */
final class Remote {

    /**
     * Owning plugin object; every server call here goes through c.host, c.command or c.reports.
     */
    private final Crux c;

    // time series: { epochSec, tps, mspt, players, memUsed, memMax, cpu }
    private final ArrayDeque<double[]> samples = new ArrayDeque<>();
    /**
     * Starts at 0, so the first tick() always takes a sample.
     */
    private long lastSample;

    // console relay: lines as the server printed them (colour codes stripped)
    private final ArrayDeque<String> console = new ArrayDeque<>();
    /**
     * How many lines at the head of the console deque were already returned by takeConsole();
     * line() and recent() keep it within 0..size.
     */
    private int consoleSent;

    // scheduler: jobs arrive from the web and run by the clock, in any timezone.
    private JsonArray schedules = new JsonArray();
    /**
     * Stays -1 until schedules() has been called with a version.
     */
    private int schedVer = -1;
    /**
     * Maps a job key to the epoch second it last fired; a concurrent map because job runs and the
     * scheduler loop may be on different threads.
     */
    private final Map<String, Long> ranAt = new ConcurrentHashMap<>();

    /** The properties the panel is allowed to read and write. Anything else in
     *  server.properties is not exposed and is never touched. */
    static final Set<String> PROPS = Set.of(
            "motd", "max-players", "difficulty", "pvp",
            "white-list", "enforce-whitelist", "spawn-protection",
            "view-distance", "simulation-distance", "allow-flight",
            "gamemode", "force-gamemode", "spawn-monsters",
            "allow-nether", "player-idle-timeout", "enable-command-block",
            "hardcore");

    /**
     * Taps the console in the constructor, so lines are captured from construction onward.
     */
    Remote(Crux c) {
        this.c = c;
        tapConsole();
    }

    // ─── collection ────────────────────────────────────────────────────────

    /** Samples once a minute and polls the scheduler. */
    void tick() {
        long now = System.currentTimeMillis();
        if (now - lastSample >= 60_000L) {
            lastSample = now;
            Runtime r = Runtime.getRuntime();
            double cpu = -1;
            try {
                OperatingSystemMXBean os = ManagementFactory.getOperatingSystemMXBean();
                // Only the com.sun variant reports process CPU load, as a fraction; ×100 turns
                // 0.25 into 25 percent. Otherwise, or on any error, cpu stays -1.
                if (os instanceof com.sun.management.OperatingSystemMXBean sun)
                    cpu = sun.getProcessCpuLoad() * 100.0;
            } catch (Throwable ignored) {
            }
            // Shares its lock with takeSamples(), so a reader never sees a half-trimmed deque.
            synchronized (samples) {
                // Row order must match the layout noted on the samples field; memory is in MiB
                // (2147483648 bytes / 1048576 = 2048.0).
                samples.add(new double[]{
                        now / 1000L, c.host.tps(), c.host.mspt(),
                        c.host.players().size(),
                        (r.totalMemory() - r.freeMemory()) / 1048576.0,
                        r.maxMemory() / 1048576.0, cpu});
                while (samples.size() > 20) samples.poll();
            }
        }
        // Scheduled jobs: a few seconds resolution is plenty for "daily 04:00".
        if (now % 30_000L < 1_000L) runSchedules();
    }

    /**
     * Reads the size without taking the samples lock.
     */
    int sampleCount() {
        return samples.size();
    }

    /** Take everything sampled since the last call, then clear, so each
     *  sample is handed out exactly once. */
    JsonArray takeSamples() {
        JsonArray out = new JsonArray();
        synchronized (samples) {
            for (double[] s : samples) {
                JsonArray row = new JsonArray();
                // Rounds to one decimal: 19.97 → round(199.7)=200 → 20.0; NaN or infinity becomes
                // -1.
                for (double v : s) row.add(Double.isFinite(v) ? Math.round(v * 10) / 10.0 : -1);
                out.add(row);
            }
            // Clearing inside the lock stops a concurrent tick() from adding a row that would be
            // lost.
            samples.clear();
        }
        return out;
    }

    /** Called by the log tap with one already-decorated console line. */
    void line(String s) {
        synchronized (console) {
            // Truncates lines to 400 characters before storing them.
            console.add(s.length() > 400 ? s.substring(0, 400) : s);
            // Caps the backlog at 300 lines; each line dropped from the head shifts the sent
            // marker down by one, so it still points at the same unsent line.
            while (console.size() > 300) {
                console.poll();
                consoleSent = Math.max(0, consoleSent - 1);
            }
        }
    }

    /** Only the most recent n lines are sent next, not the whole backlog. */
    void recent(int n) {
        synchronized (console) {
            // With 300 stored lines and n=50 the marker becomes 250, so the next takeConsole()
            // returns the last 50; if n exceeds the size it becomes 0.
            consoleSent = Math.max(0, console.size() - n);
        }
    }

    /** Lines produced since the last call. */
    JsonArray takeConsole() {
        JsonArray out = new JsonArray();
        synchronized (console) {
            int i = 0;
            for (String s : console) {
                // Skips the first consoleSent lines, which were returned by earlier calls.
                if (i++ >= consoleSent) out.add(s);
            }
            // After this, a call with no new lines returns an empty array.
            consoleSent = console.size();
        }
        return out;
    }

    /** Removes the log tap again; Crux.disable() runs it. */
    Runnable untap = () -> { };

    /**
     * Tap the server's log stream: a Log4j2 Appender is only an interface, so
     * a dynamic proxy can pretend to be one and receive every LogEvent. Uses
     * reflection only, so no Log4j2 classes are needed at compile time.
     */
    private void tapConsole() {
        try {
            Class<?> appender = Class.forName("org.apache.logging.log4j.core.Appender");
            // The proxy is created in the Appender's own class loader, so the logger accepts it as
            // that interface.
            Object proxy = Proxy.newProxyInstance(appender.getClassLoader(), new Class[]{appender},
                    (self, m, args) -> switch (m.getName()) {
                        case "append" -> {
                            try {
                                // args[0] is the log event; its message and level are read
                                // reflectively.
                                Object ev = args[0];
                                Object msg = ev.getClass().getMethod("getMessage").invoke(ev);
                                String text = String.valueOf(msg.getClass().getMethod("getFormattedMessage").invoke(msg));
                                Object lvl = ev.getClass().getMethod("getLevel").invoke(ev);
                                // The timestamp is when the line arrives here, not the event's own
                                // time.
                                String time = LocalTime.now().withNano(0).toString();
                                // Removes § colour codes (§ followed by 0-9, a-f, k-o, r or x) so
                                // "§cError" is stored as "Error".
                                line("[" + time + " " + lvl + "] " + text.replaceAll("§[0-9a-fk-orx]", ""));
                            } catch (Throwable ignored) {
                            }
                            // append returns void, so null is the only value to give back.
                            yield null;
                        }
                        case "getName" -> "CruxRemote";
                        case "isStarted" -> true;
                        case "isStopped", "ignoreExceptions" -> false;
                        // The raw Class cast lets Enum.valueOf accept a class that is only known
                        // at runtime.
                        case "getState" -> Enum.valueOf((Class) Class.forName("org.apache.logging.log4j.core.LifeCycle$State"), "STARTED");
                        case "hashCode" -> System.identityHashCode(self);
                        case "equals" -> self == args[0];
                        case "toString" -> "CruxRemote";
                        // Returns typed defaults for primitive return types; returning null there
                        // would fail when the proxy result is unboxed.
                        default -> m.getReturnType() == boolean.class ? false
                                : m.getReturnType() == int.class ? 0
                                : m.getReturnType() == long.class ? 0L : null;
                    });
            // LogManager.getRootLogger() is invoked statically, hence the null target.
            Object root = Class.forName("org.apache.logging.log4j.LogManager")
                    .getMethod("getRootLogger").invoke(null);
            root.getClass().getMethod("addAppender", appender).invoke(root, proxy);
            // Swaps the no-op untap for one that detaches this same proxy; reflective failures
            // during removal are ignored.
            untap = () -> { try { root.getClass().getMethod("removeAppender", appender).invoke(root, proxy); } catch (ReflectiveOperationException ignored) { } };
        } catch (Throwable t) {
            // Reached when Log4j2 core is absent or any reflective step fails; the console relay
            // then stays empty while everything else works.
            c.host.log("[Crux] " + L.t("p.remote_console_off"));
        }
    }

    // ─── scheduler ─────────────────────────────────────────────────────────

    int schedVer() {
        return schedVer;
    }

    /**
     * Replaces the whole job list at once; a null list clears all jobs.
     */
    void schedules(int ver, JsonArray list) {
        schedVer = ver;
        schedules = list == null ? new JsonArray() : list;
    }

    /**
     * Run any job whose time has come. Each entry is a JSON object:
     * {@code {"every":30,...}} for an interval in minutes, or
     * {@code {"at":"04:00","days":[0..6],"tz":540}} for a wall-clock time,
     * with the timezone offset given in minutes.
     */
    private void runSchedules() {
        // An empty list skips the clock work entirely.
        if (schedules.isEmpty()) return;
        long nowSec = System.currentTimeMillis() / 1000;
        for (JsonElement e : schedules) {
            if (!e.isJsonObject()) continue;
            JsonObject s = e.getAsJsonObject();
            String key = String.valueOf(s.hashCode()); // stable for an unchanged job
            // A missing or zero "every" selects the wall-clock form.
            int every = (int) Store.num(s, "every", 0);

            boolean due;
            if (every > 0) {
                // Every N minutes; the first run is anchored to the clock.
                Long last = ranAt.get(key);
                // every=30 gives a 1800 s period: the first run fires when nowSec % 1800 < 30,
                // later runs once 1785 s have passed. The 15 s slack absorbs polling drift.
                due = last == null
                        ? nowSec % (every * 60L) < 30
                        : nowSec - last >= every * 60L - 15;
            } else {
                // "tz" is in minutes: 540 → 32400 s, so 19:00 UTC reads as 04:00.
                ZonedDateTime t = Instant.ofEpochSecond(nowSec)
                        .atZone(ZoneOffset.ofTotalSeconds((int) Store.num(s, "tz", 0) * 60));
                String hm = String.format(Locale.ROOT, "%02d:%02d", t.getHour(), t.getMinute());
                boolean day = true;
                // A missing or empty "days" array means every day.
                if (s.has("days") && s.get("days").isJsonArray() && !s.getAsJsonArray("days").isEmpty()) {
                    day = false;
                    for (JsonElement d : s.getAsJsonArray("days"))
                        if (d.getAsInt() == t.getDayOfWeek().getValue() % 7) day = true; // 0=Sun..6=Sat
                }
                Long last = ranAt.get(key);
                // At most once per minute even though we poll more often.
                due = day && hm.equals(Store.str(s, "at", ""))
                        && (last == null || nowSec - last > 90);
            }
            if (!due) continue;
            // The fire time is recorded before the job is handed off, so the next poll in the same
            // minute sees it as done.
            ranAt.put(key, nowSec);

            final String action = Store.str(s, "action", "");
            // The job body runs on the server thread through runSync; this loop only decides that
            // the job is due.
            c.host.runSync(() -> {
                switch (action) {
                    case "restart" ->
                            c.command(Sender.console(m -> {
                            }), new String[]{"restart", String.valueOf((int) Math.max(10, Store.num(s, "sec", 60)))});
                    case "notice" ->
                            c.host.broadcast("§c[Crux] §f" + Store.color(Store.str(s, "text", "")));
                    case "save" -> c.host.saveAll();
                    case "clear" -> c.host.clearItems();
                    case "command" ->
                            c.host.console(Store.str(s, "line", ""));
                    // An unknown action still marks the job as run, but does nothing.
                    default -> {
                    }
                }
            });
        }
    }

    // ─── data the server writes, read for display ───────────────────────────

    private static JsonArray readJsonArray(Path f) {
        try {
            // A missing file, unreadable JSON or a non-array top level all give an empty array, so
            // callers just list nothing.
            if (!Files.exists(f)) return new JsonArray();
            JsonElement e = JsonParser.parseString(Files.readString(f, StandardCharsets.UTF_8));
            return e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
        } catch (Exception ex) {
            return new JsonArray();
        }
    }

    private static String clean(String s) {
        // Keeps only ASCII letters, digits and underscore: "Steve-1 " becomes "Steve1", and null
        // becomes "". Player names are spliced into console commands, so spaces and separators
        // cannot get through.
        return s == null ? "" : s.replaceAll("[^A-Za-z0-9_]", "");
    }

    // ─── applying a change ─────────────────────────────────────────────────

    /**
     * Apply one action and return its result.
     */
    String action(JsonObject cmd) throws Exception {
        String kind = Store.str(cmd, "action", "");
        String name = clean(Store.str(cmd, "player", ""));
        // Server directory containing whitelist.json, banned-players.json and server.properties.
        Path root = c.host.root();

        // Cases that do not return fall through to "ok" after the switch.
        switch (kind) {
            case "player" -> {
                CPlayer p = c.host.player(name);
                JsonObject o = new JsonObject();
                o.addProperty("name", name);
                o.addProperty("online", p != null);
                // Position and other details are added only for an online player; offline lookups
                // return just the name and online=false.
                if (p != null) {
                    o.addProperty("uuid", p.id().toString());
                    o.addProperty("world", p.world());
                    o.addProperty("pos", p.x() + ", " + p.y() + ", " + p.z());
                    o.addProperty("ping", p.ping());
                    o.addProperty("op", p.op());
                }
                return o.toString();
            }

            case "kick" ->
                    c.host.console("kick " + name + " " + Store.str(cmd, "reason", "").replaceAll("[\\r\\n]", " "));
            case "ban" ->
                    c.host.console("ban " + name + " " + Store.str(cmd, "reason", "").replaceAll("[\\r\\n]", " "));
            case "pardon" -> c.host.console("pardon " + name);
            case "op" -> c.host.console("op " + name);
            case "deop" -> c.host.console("deop " + name);
            case "gamemode" -> {
                String m = Store.str(cmd, "mode", "survival");
                // Only the four vanilla modes pass; anything else is rejected before a command is
                // sent.
                if (!Set.of("survival", "creative", "adventure", "spectator").contains(m))
                    throw new IllegalArgumentException("mode");
                c.host.console("gamemode " + m + " " + name);
            }
            case "clear" -> c.host.console("clear " + name);

            case "whitelist" -> {
                String op = Store.str(cmd, "op", "list");
                // The default op "list" issues no command and only reads the state back.
                switch (op) {
                    case "add" -> c.host.console("whitelist add " + name);
                    case "remove" -> c.host.console("whitelist remove " + name);
                    case "on" -> c.host.console("whitelist on");
                    case "off" -> c.host.console("whitelist off");
                    default -> {
                    }
                }
                // Read back what whitelist.json says on this server.
                JsonObject o = new JsonObject();
                JsonArray names = new JsonArray();
                for (JsonElement e : readJsonArray(root.resolve("whitelist.json")))
                    if (e.isJsonObject()) names.add(Store.str(e.getAsJsonObject(), "name", "?"));
                o.add("names", names);
                // The whitelist on/off state comes from server.properties, not from
                // whitelist.json.
                o.addProperty("on", "true".equals(props(root).getProperty("white-list")));
                return o.toString();
            }

            // This server's own report queue.
            case "reports" ->
                    {
                        // n is clamped to 1..100 and defaults to 50; ReportLog.recent returns the
                        // newest first.
                        return c.reports.recent(Math.max(1, Math.min(100, (int) Store.num(cmd, "n", 50)))).toString();
                    }
            case "report" -> {
                long id = Store.num(cmd, "rid", 0);
                String op = Store.str(cmd, "op", "ignore");
                // A missing rid gives id 0. Any op other than "ignore" with a non-empty player
                // triggers a punishment: "ban" bans and every other op kicks, with the reason
                // "Report #id".
                if (!op.equals("ignore") && !name.isEmpty()) {
                    JsonObject act = new JsonObject();
                    act.addProperty("action", op.equals("ban") ? "ban" : "kick");
                    act.addProperty("player", name);
                    act.addProperty("reason", "Report #" + id);
                    action(act); // handled by the kick/ban cases above
                }
                // The stored status is "banned" for ban, "kicked" for kick and "ignored" for
                // anything else; the resolver is recorded as "web".
                c.reports.resolve(id, op.equals("ban") ? "banned" : op.equals("kick") ? "kicked" : "ignored", "web");
                return "OK";
            }

            case "bans" -> {
                JsonArray out = new JsonArray();
                for (JsonElement e : readJsonArray(root.resolve("banned-players.json"))) {
                    if (!e.isJsonObject()) continue;
                    JsonObject b = e.getAsJsonObject();
                    JsonObject o = new JsonObject();
                    // Missing fields become "?" or "", so every row has the same four keys.
                    o.addProperty("name", Store.str(b, "name", "?"));
                    o.addProperty("reason", Store.str(b, "reason", ""));
                    o.addProperty("created", Store.str(b, "created", ""));
                    o.addProperty("expires", Store.str(b, "expires", ""));
                    out.add(o);
                }
                return out.toString();
            }

            // ─── server.properties: only the whitelisted keys, only these ───
            case "props" -> {
                Properties p = props(root);
                JsonObject set = cmd.has("set") && cmd.get("set").isJsonObject()
                        ? cmd.getAsJsonObject("set") : null;
                if (set != null) {
                    for (Map.Entry<String, JsonElement> en : set.entrySet()) {
                        // An unlisted key throws before writeProps runs, so a rejected request
                        // leaves the file untouched even if earlier keys were accepted in memory.
                        if (!PROPS.contains(en.getKey()))
                            throw new IllegalArgumentException(en.getKey());
                        // Line breaks become spaces, so a value cannot add extra lines to the
                        // file; values over 200 characters are then rejected.
                        String v = en.getValue().getAsString().replaceAll("[\\r\\n]", " ");
                        if (v.length() > 200) throw new IllegalArgumentException(en.getKey());
                        p.setProperty(en.getKey(), v);
                    }
                    writeProps(root, p);
                }
                JsonObject o = new JsonObject();
                // Reports only the exposed keys that exist, whether or not a change was made.
                for (String k : PROPS) if (p.getProperty(k) != null) o.addProperty(k, p.getProperty(k));
                o.addProperty("_restart", set != null); // most of these only apply on restart
                return o.toString();
            }

            // ─── gamerules, world basics ───
            case "gamerule" -> {
                // Rule names keep only letters and underscore, and values only letters and digits,
                // so "true" or "10" pass but "1.5" becomes "15".
                String rule = Store.str(cmd, "rule", "").replaceAll("[^A-Za-z_]", "");
                String value = Store.str(cmd, "value", "").replaceAll("[^A-Za-z0-9]", "");
                if (rule.isEmpty() || value.isEmpty()) throw new IllegalArgumentException("rule");
                c.host.gamerule(rule, value);
            }

            case "world" -> {
                String op = Store.str(cmd, "op", "");
                switch (op) {
                    case "day" -> c.host.console("time set day");
                    case "night" -> c.host.console("time set night");
                    case "clear" -> c.host.console("weather clear");
                    case "rain" -> c.host.console("weather rain");
                    case "border" -> {
                        // The size is clamped to 16..60 000 000; a missing size (0) becomes 16.
                        int size = (int) Math.max(16, Math.min(60_000_000, Store.num(cmd, "size", 0)));
                        c.host.console("worldborder set " + size);
                    }
                    // An unknown world op throws instead of returning "ok".
                    default -> throw new IllegalArgumentException("op");
                }
            }

            // ─── server lifecycle ───
            // Restart and maintenance route through Crux's own commands rather
            // than duplicating their logic.

            case "restart" -> {
                List<String> out = new ArrayList<>();
                c.command(Sender.console(out::add),
                        new String[]{"restart", String.valueOf((int) Math.max(5, Math.min(3600, Store.num(cmd, "sec", 60))))});
                return String.join("\n", out);
            }
            case "stop" -> {
                c.host.broadcast("§c[Crux] §f" + L.t("p.remote_stopping"));
                // Players are warned first; saving and shutdown run after a delay of 3 units of
                // host.later.
                c.host.later(3, () -> {
                    c.host.saveAll();
                    c.host.shutdown(L.t("p.remote_stopping"));
                });
            }
            case "maintenance" -> {
                List<String> out = new ArrayList<>();
                c.command(Sender.console(out::add),
                        new String[]{"maintenance", Store.str(cmd, "op", "on").equals("off") ? "off" : "on"});
                return String.join("\n", out);
            }
            case "save" -> c.host.saveAll();

            case "clearitems" -> {
                // Returns the count reported by clearItems as text.
                return String.valueOf(c.host.clearItems());
            }
            case "lag" -> {
                JsonArray out = new JsonArray();
                // lag(15) lines lose their § colour codes for the web view.
                for (String s : c.host.lag(15)) out.add(s.replaceAll("§[0-9a-fk-orx]", ""));
                return out.toString();
            }
            case "plugins" -> {
                JsonArray out = new JsonArray();
                for (String s : c.host.pluginList()) out.add(s);
                return out.toString();
            }

            default -> throw new IllegalArgumentException("action");
        }
        return "ok";
    }

    // ─── files ─────────────────────────────────────────────────────────────

    /** A world folder as its namespaced dimension id. */
    static String dim(String w) {
        // The suffix checks come first: "world_nether" → minecraft:the_nether, "world_the_end" →
        // minecraft:the_end; other names are kept if they contain ':', else they become
        // minecraft:overworld.
        if (w.endsWith("_nether")) return "minecraft:the_nether";
        if (w.endsWith("_the_end")) return "minecraft:the_end";
        return w.contains(":") ? w : "minecraft:overworld";
    }

    private static Properties props(Path root) throws IOException {
        Properties p = new Properties();
        Path f = root.resolve("server.properties");
        // A missing file yields empty Properties, so a read returns no keys and a write creates
        // the file.
        if (Files.exists(f))
            try (BufferedReader in = Files.newBufferedReader(f, StandardCharsets.ISO_8859_1)) {
                p.load(in);
            }
        return p;
    }

    /**
     * Write properties back preserving the file's own comments and its own
     * key=value layout. Storing a Properties object would rewrite the whole
     * file and drop its comments and ordering.
     */
    private static void writeProps(Path root, Properties p) throws IOException {
        Path f = root.resolve("server.properties");
        List<String> lines = Files.exists(f) ? Files.readAllLines(f, StandardCharsets.ISO_8859_1) : new ArrayList<>();
        Set<String> done = new HashSet<>();
        for (int i = 0; i < lines.size(); i++) {
            String l = lines.get(i);
            int eq = l.indexOf('=');
            // Comment lines and lines without '=' are copied unchanged.
            if (l.startsWith("#") || eq < 0) continue;
            String k = l.substring(0, eq).trim();
            // Rewrites a whole line only for an exposed key with a value, so other keys and their
            // spacing stay as they were.
            if (PROPS.contains(k) && p.getProperty(k) != null) {
                lines.set(i, k + "=" + escape(p.getProperty(k)));
                done.add(k);
            }
        }
        // Appends missing exposed keys; their order follows Set.of iteration, which is
        // unspecified.
        for (String k : PROPS) // keys that were not in the file yet
            if (!done.contains(k) && p.getProperty(k) != null)
                lines.add(k + "=" + escape(p.getProperty(k)));
        // The content is written to a sibling temp file and then moved over the original, so the
        // real file is never left partly written.
        Path tmp = f.resolveSibling("server.properties.crux-tmp");
        Files.write(tmp, lines, StandardCharsets.ISO_8859_1);
        Files.move(tmp, f, StandardCopyOption.REPLACE_EXISTING);
    }

    private static String escape(String v) {
        StringBuilder b = new StringBuilder();
        for (char ch : v.toCharArray()) {
            if (ch == ':' || ch == '=' || ch == '\\') b.append('\\').append(ch);
            else if (ch > '~') b.append(String.format("\\u%04x", (int) ch));
            else b.append(ch);
        }
        return b.toString();
    }
}
