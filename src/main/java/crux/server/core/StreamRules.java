/*
 * Turns stream events into immediate or delayed console commands according to rules read from a
 * JSON file in the data directory. Both wantsChat and fire call reload first, which rereads the
 * file only when its modification time changes and swaps in a new immutable rule list. fire then
 * filters the rules by event kind, provider, amount and message text, applies per-name cooldowns
 * and a per-event command budget, and hands each expanded line to the host.
 */
package crux.server.core;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The event router: stream-events.json maps stream events (donations, chat)
 * onto console command lines, with delays, repeats, cooldowns, random pick,
 * min/max ranges and stop-chaining. The file is reloaded when it changes.
 *
 * stream-events.json format:
 *   {"enabled": true, "rules": [
 *     {"name": "big tip", "on": ["donation"], "platform": ["twitch", "youtube"],
 *      "min": 500, "contains": "", "commands": ["..."], "random": false,
 *      "delay": 0, "repeat": 1, "interval": 1, "cooldown": 0, "stop": false}
 *   ]}
 */
final class StreamRules {
    static final String FILE = "stream-events.json";

    private static final int MAX_RULES = 100, MAX_CMDS = 20, MAX_REPEAT = 50, MAX_DELAY = 600, MAX_PER_EVENT = 200;

    private final Crux crux;
    private final Path file;

    private record Rule(String name, Set<String> on, Set<String> platforms, long min, long max, long exact,
                         String contains, List<String> commands, boolean random, int delay, int repeat,
                         int interval, int cooldown, boolean stop) {}

    private long mtime = -1;
    private boolean enabled;
    private List<Rule> rules = List.of();
    /**
     * Last fire time in milliseconds per rule name, so rules that share a name also share one
     * cooldown.
     */
    private final Map<String, Long> fired = new ConcurrentHashMap<>();
    private final Random random = new Random();

    StreamRules(Crux crux, Path dataDir) {
        this.crux = crux;
        this.file = dataDir.resolve(FILE);
    }

    /** Copies the bundled example file if none exists yet. */
    void ensureExample() {
        if (Files.exists(file)) return;
        // A missing resource or a failed write is ignored and leaves no file, which reload treats
        // as disabled.
        try (var in = StreamRules.class.getResourceAsStream("/crux-stream-events.json")) {
            if (in != null) Files.write(file, in.readAllBytes());
        } catch (Exception ignored) {}
    }

    /** Does any enabled rule care about chat? Reloads the file first. */
    synchronized boolean wantsChat() {
        reload();
        if (!enabled) return false;
        for (Rule r : rules) if (r.on().contains("chat")) return true;
        return false;
    }

    private synchronized void reload() {
        try {
            // A missing file maps to 0, which disables the router and clears the rules; mtime is
            // stored before parsing, so a broken file is logged once and not reread until its
            // timestamp changes.
            long m = Files.exists(file) ? Files.getLastModifiedTime(file).toMillis() : 0;
            if (m == mtime) return;
            mtime = m;
            if (m == 0) { enabled = false; rules = List.of(); return; }
            var e = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8));
            var root = e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
            enabled = Store.bool(root, "enabled", true);
            var out = new ArrayList<Rule>();
            for (var x : Store.arr(root, "rules")) {
                if (!x.isJsonObject() || out.size() >= MAX_RULES) continue;
                var o = x.getAsJsonObject();
                if (!Store.bool(o, "enabled", true)) continue;
                // "command": "..." (one) or "commands": ["...", ...] (a chain)
                var cmds = new ArrayList<String>();
                for (var c : list(o, "commands", "command")) {
                    var s = c.isJsonPrimitive() ? c.getAsString().trim() : "";
                    if (s.startsWith("/")) s = s.substring(1);
                    if (!s.isEmpty() && cmds.size() < MAX_CMDS) cmds.add(s);
                }
                // A rule with no non-blank command, after trimming and removing one leading slash,
                // is dropped; at most MAX_CMDS commands are kept.
                if (cmds.isEmpty()) continue;
                var on = lower(list(o, "on", null));
                // A rule without an "on" list reacts to donations only; an empty platform set
                // later matches every provider.
                if (on.isEmpty()) on.add("donation");
                out.add(new Rule(
                    Store.str(o, "name", "#" + (out.size() + 1)),
                    on, lower(list(o, "platform", null)),
                    Store.num(o, "min", Long.MIN_VALUE), Store.num(o, "max", Long.MAX_VALUE),
                    Store.num(o, "exact", -1),
                    Store.str(o, "contains", "").toLowerCase(Locale.ROOT),
                    List.copyOf(cmds), Store.bool(o, "random", false),
                    clamp(Store.num(o, "delay", 0), 0, MAX_DELAY),
                    clamp(Store.num(o, "repeat", 1), 1, MAX_REPEAT),
                    clamp(Store.num(o, "interval", 1), 0, 60),
                    clamp(Store.num(o, "cooldown", 0), 0, 86400),
                    Store.bool(o, "stop", false)));
            }
            rules = List.copyOf(out);
            crux.host.log("[Crux] " + FILE + ": " + rules.size() + " rules");
        } catch (Exception ex) {
            crux.host.log("[Crux] " + FILE + " error: " + ex.getMessage());
        }
    }

    /** A rule field holds one value or an array - normalize to a list. */
    private static List<JsonElement> list(JsonObject o, String key, String alt) {
        var out = new ArrayList<JsonElement>();
        // The primary key wins when both are present, e.g. "commands" is used and "command"
        // ignored.
        var e = o.has(key) ? o.get(key) : (alt != null && o.has(alt) ? o.get(alt) : null);
        if (e == null || e.isJsonNull()) return out;
        if (e.isJsonArray()) e.getAsJsonArray().forEach(out::add);
        else out.add(e);
        return out;
    }

    private static Set<String> lower(List<JsonElement> l) {
        var s = new HashSet<String>();
        for (var e : l) if (e.isJsonPrimitive()) s.add(e.getAsString().trim().toLowerCase(Locale.ROOT));
        return s;
    }

    /**
     * Narrows a long to the int range lo..hi, e.g. a repeat of 0 becomes 1 and 999 becomes 50.
     */
    private static int clamp(long v, int lo, int hi) { return (int) Math.max(lo, Math.min(hi, v)); }

    /** Match an event against every rule and run the commands as console,
     *  on the main thread right away or after the rule's delay. */
    void fire(String provider, String kind, String who, long amount, String msg, String streamer) {
        reload();
        List<Rule> rs;
        // rules is only ever replaced by a new immutable list, so this snapshot can be iterated
        // after the lock is released.
        synchronized (this) { if (!enabled) return; rs = rules; }
        String low = msg.toLowerCase(Locale.ROOT);
        long now = System.currentTimeMillis();
        int budget = MAX_PER_EVENT; // caps the commands one event can queue
        for (var r : rs) {
            if (!r.on().contains(kind)) continue;
            if (!r.platforms().isEmpty() && !r.platforms().contains(provider)) continue;
            // An exact amount of 0 or more overrides min and max; e.g. exact 500 rejects 501,
            // while the default exact -1 with min 500 accepts anything from 500 up.
            if (r.exact() >= 0 ? amount != r.exact() : (amount < r.min() || amount > r.max())) continue;
            if (!r.contains().isEmpty() && !low.contains(r.contains())) continue;
            if (r.cooldown() > 0) {
                var last = fired.get(r.name());
                // Cooldown is in seconds; the timestamp is recorded as soon as the rule matches,
                // even if the budget then lets none of its commands through.
                if (last != null && now - last < r.cooldown() * 1000L) continue;
                fired.put(r.name(), now);
            }
            for (int n = 1; n <= r.repeat() && budget > 0; n++) {
                // {n} = this repeat's 1-based index
                var pick = r.random() ? List.of(r.commands().get(random.nextInt(r.commands().size()))) : r.commands();
                // Offset for this repeat, e.g. delay 5, interval 2 and repeat 3 give 5, 7 and 9;
                // an offset of 0 goes to runSync instead of later.
                int at = r.delay() + (n - 1) * r.interval();
                for (var c : pick) {
                    // The MAX_PER_EVENT budget is shared by every matching rule, so one event
                    // never queues more than 200 command lines.
                    if (budget-- <= 0) break;
                    String line = c.replace("{player}", who).replace("{amount}", String.valueOf(amount))
                        .replace("{message}", msg).replace("{streamer}", streamer)
                        .replace("{platform}", provider).replace("{kind}", kind)
                        .replace("{n}", String.valueOf(n));
                    // fill runs inside the task, so {random_player} and {online} reflect who is
                    // online when the command executes, not when it was queued.
                    Runnable run = () -> crux.host.console(fill(line));
                    if (at <= 0) crux.host.runSync(run);
                    else crux.host.later(at, run);
                }
            }
            // A stop rule ends matching only when it got this far, that is, it matched and was not
            // on cooldown.
            if (r.stop()) break;
        }
    }

    /** Placeholders resolved at run time: a random online player and the online count. */
    private String fill(String line) {
        if (!line.contains("{random_player}") && !line.contains("{online}")) return line;
        var ps = new ArrayList<>(crux.host.players());
        // With nobody online, {random_player} becomes the selector "@r" and {online} becomes 0.
        String rp = ps.isEmpty() ? "@r" : ps.get(random.nextInt(ps.size())).name();
        return line.replace("{random_player}", rp).replace("{online}", String.valueOf(ps.size()));
    }
}
