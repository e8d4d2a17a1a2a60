package crux.server.core;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.BiPredicate;
import java.util.function.Function;

/**
 Network-wide per-server connection queue.

 Servers with a slot cap in config get a first-come line of players waiting while they are
 full; servers without a cap are never queued. {@link #connect} decides whether a connect goes
 through, is held, or is diverted to the lobby, and {@link #tick} drains each line against the
 occupancy counts passed in by the caller.
 */

public final class NetQueue {

    /** Where to send a player (null to hold them where they are) and the message to show them. */
    public record Route(String server, String message) {}

    /** Default config section: disabled, no server caps. */
    static JsonObject defaults() {
        var d = new JsonObject();
        d.addProperty("enabled", false);
        d.add("servers", new JsonObject());
        return d;
    }

    private boolean on;
    private final Map<String, Integer> limits = new LinkedHashMap<>(); // server -> slot cap
    private final Map<String, List<UUID>> lines = new LinkedHashMap<>(); // server -> waiting, FCFS
    private final Set<UUID> passes = new HashSet<>(); // connects we granted; skip the next intercept
    private long lastNotice;

    synchronized void load(JsonObject s, boolean enabled) {
        on = enabled;
        limits.clear();
        for (var e : Store.obj(s, "servers").entrySet()) try {
            var n = e.getValue().getAsInt();
            // Non-numeric values are skipped, and caps of zero or below leave the server unqueued.
            if (n > 0) limits.put(e.getKey(), n);
        } catch (Exception ignored) {}
        lines.keySet().removeIf(k -> !limits.containsKey(k)); // cap removed -> that line dissolves
    }

    /**
     * Enabled but with no caps counts as off.
     */
    boolean on() { return on && !limits.isEmpty(); }

    /**
     Checks a connect to {@code target}. Returns null to let it through; otherwise the player is
     put in the target's line and the result says where to go instead. On an {@code initial}
     connect the player is sent to {@code lobby} when that is a known, different server, else
     let through; later connects are held in place. {@code count} is occupancy by server name.
     */
    synchronized Route connect(UUID id, String target, boolean initial, boolean bypass, Map<String, Integer> count,
            String lobby) {
        if (!on() || bypass || !limits.containsKey(target)) return null;
        if (passes.remove(id)) return null; // a connect we granted from the line
        var line = lines.computeIfAbsent(target, k -> new ArrayList<>());
        int limit = limits.get(target), now = count.getOrDefault(target, 0);
        // A non-empty line queues even players who would fit, so newcomers cannot jump ahead of
        // those already waiting.
        if (now < limit && line.isEmpty()) return null; // room and nobody waiting
        // This keeps one entry per player, so a repeated connect keeps its place instead of moving
        // to the back.
        if (!line.contains(id)) line.add(id);
        var msg = "\u00a7e" + target + L.t("p.1c85bf65")
            + (now >= limit ? L.t("p.d14309b6") : L.t("p.0f90042b"))
            + L.t("p.e0534f03") + (line.indexOf(id) + 1) + L.t("p.97841ea8");
        if (initial) {
            if (lobby != null && !lobby.equals(target) && count.containsKey(lobby))
                return new Route(lobby, msg);
            // Without a lobby to wait in, the entry is dropped so the player does not hold a place
            // in the line.
            line.remove(id); // no lobby to wait in: let them through
            return null;
        }
        return new Route(null, msg);
    }

    /**
     One drain step. {@code count} is occupancy by server name; {@code send} connects a player
     and reports whether it was accepted; {@code where} gives the player's current server, or
     null if they are gone; {@code tell} messages a player. Queued players get their position
     at most every 15 seconds.
     */
    synchronized void tick(Map<String, Integer> count, BiPredicate<UUID, String> send, Function<UUID, String> where,
            BiConsumer<UUID, String> tell, long nowMs) {
        if (!on()) return;
        // lastNotice starts at 0, so the first tick at or past 15000 ms sends positions.
        boolean notice = nowMs - lastNotice >= 15_000;
        if (notice) lastNotice = nowMs;
        for (var e : lines.entrySet()) {
            var server = e.getKey();
            var line = e.getValue();
            line.removeIf(i -> { // gone, or already on this server
                var w = where.apply(i);
                return w == null || w.equals(server);
            });

            // This goes zero or negative when the server is at or over its cap, and then nobody is
            // sent. Example: cap 50 with 47 online sends at most 3.
            int free = limits.getOrDefault(server, 0) - count.getOrDefault(server, 0);
            while (free > 0 && !line.isEmpty()) {
                var id = line.remove(0);
                // The pass is added before send, so if send re-enters connect on this thread (the
                // monitor is reentrant), the pass is already there.
                passes.add(id); // the destination hasn't registered them yet; don't re-queue them on next intercept
                if (send.test(id, server)) {
                    tell.accept(id, "\u00a7a" + server + L.t("p.12370b06"));
                    // free drops only on an accepted send. A refused player is taken off the line
                    // and not put back, so the next waiting player gets the slot.
                    free--;
                } else {
                    passes.remove(id); // connect refused; the pass is not used
                }
            }
            if (notice) for (int i = 0; i < line.size(); i++)
                tell.accept(line.get(i), "\u00a77" + server + L.t("p.254636eb")
                    + (i + 1) + "\u00a77/" + line.size() + L.t("p.038b2ca1"));
        }
    }

    /** Drop a player from every line and clear any pass they hold. */
    synchronized boolean leave(UUID id) {
        boolean any = false;
        for (var l : lines.values()) any |= l.remove(id);
        passes.remove(id);
        return any;
    }

    /** Server and line position, e.g. {@code server 3/11}; null if not queued. */
    synchronized String position(UUID id) {
        for (var e : lines.entrySet()) {
            int i = e.getValue().indexOf(id);
            if (i >= 0) return e.getKey() + " " + (i + 1) + "/" + e.getValue().size();
        }
        return null;
    }

    synchronized Map<String, Integer> sizes() {
        var m = new LinkedHashMap<String, Integer>();
        // A capped server with no line yet reports 0.
        for (var s : limits.keySet()) m.put(s, lines.getOrDefault(s, List.of()).size());
        return m;
    }

    synchronized int limit(String server) { return limits.getOrDefault(server, 0); }
}
