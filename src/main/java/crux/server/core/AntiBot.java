/*
 * Screens logins against three rules, with every state-changing method synchronized on the
 * instance. The rules are a join-rate lock, a cap on connected players per IP, and an optional
 * reconnect check for unknown names. check keeps attempt times in a sliding 3-second window and
 * starts a lock lasting lockSeconds when the count exceeds three times perSecond. While the lock
 * lasts, check refuses names that the `known` predicate rejects. joined and quit maintain the
 * per-IP counts that check compares with maxPerIp, status summarises the current state, and unlock
 * ends a lock early.
 */
package crux.server.core;

import com.google.gson.JsonObject;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

/** Rate-limits join flood, optional reconnect verification, and per-IP alt caps. */
final class AntiBot {

    private boolean on;
    private boolean reconnect;
    private int perSecond;
    private int lockSeconds;
    private int maxPerIp;

    /**
     * Login attempt times in arrival order, trimmed in check to those within the last 3000 ms.
     */
    private final ArrayDeque<Long> recent = new ArrayDeque<>();
    private long lockedUntil;
    /**
     * Maps a lowercased name to the time of its refused first attempt under the reconnect check.
     */
    private final Map<String, Long> firstSeen = new HashMap<>();
    private final Map<UUID, String> ipOf = new HashMap<>();
    private final Map<String, Integer> perIp = new HashMap<>();

    static JsonObject defaults() {
        JsonObject d = new JsonObject();
        d.addProperty("enabled", true);
        d.addProperty("joinsPerSecond", 8);
        d.addProperty("lockSeconds", 60);
        d.addProperty("maxPerIp", 3);
        d.addProperty("reconnectCheck", false);
        return d;
    }

    synchronized void load(JsonObject s, boolean enabled) {
        on = enabled;
        perSecond = (int) Math.max(1, Math.min(1000, Store.num(s, "joinsPerSecond", 8)));
        lockSeconds = (int) Math.max(5, Math.min(3600, Store.num(s, "lockSeconds", 60)));
        // A maxPerIp of 0 turns the IP cap off. perSecond is at least 1, so the burst limit in
        // check is at least 3.
        maxPerIp = (int) Math.max(0, Math.min(100, Store.num(s, "maxPerIp", 3)));
        reconnect = Store.bool(s, "reconnectCheck", false);
    }

    /**
     * A lockedUntil of 0, as set by unlock, counts as unlocked for any positive time.
     */
    boolean locked(long now) { return now < lockedUntil; }

    /**
     * Decide whether a login should be refused. Returns a kick message, or null
     * to allow. Lock mode alerts once on entry (via alert) and clears when time passes.
     */
    synchronized String check(String name, String ip, long now, Predicate<String> known, Runnable alert) {
        if (!on) return null;

        recent.addLast(now);
        while (!recent.isEmpty() && now - recent.peekFirst() > 3000) recent.removeFirst();
        // Example: perSecond 8 gives a burst of 24, so the 25th attempt within 3 seconds starts
        // the lock. alert runs only on entry, because locked must still be false at that point.
        int burst = perSecond * 3;
        if (recent.size() > burst && !locked(now)) {
            lockedUntil = now + lockSeconds * 1000L;
            alert.run();
        }
        boolean isKnown = known.test(name);
        // Known names get through the lock, still face the IP cap, and skip the reconnect check.
        if (locked(now) && !isKnown) return L.t("p.f6411c14");

        // Only players recorded by joined are counted, so the login being checked is not. With
        // maxPerIp 3, a fourth connection from one IP is refused.
        if (maxPerIp > 0 && ip != null && perIp.getOrDefault(ip, 0) >= maxPerIp)
            return L.t("p.cbf4f045") + maxPerIp + L.t("p.d1fa7edd");

        if (reconnect && !isKnown) {
            String k = name.toLowerCase(Locale.ROOT);
            Long t = firstSeen.get(k);
            // A first attempt, or one more than 5 minutes after the recorded one, is refused and
            // timestamped, so the player must connect again.
            if (t == null || now - t > 300_000) {
                firstSeen.put(k, now);
                // Once the map passes 5000 names, entries older than 5 minutes are swept out to
                // keep it bounded.
                if (firstSeen.size() > 5000) firstSeen.entrySet().removeIf(e -> now - e.getValue() > 300_000);
                return L.t("p.7dcafea2");
            }
            // A retry within 1.5 seconds is refused without updating the timestamp. A retry
            // between 1.5 seconds and 5 minutes later passes and clears the entry.
            if (now - t < 1500) return L.t("p.46cc25cc");
            firstSeen.remove(k);
        }
        return null;
    }

    synchronized void joined(UUID id, String ip) {
        if (ip == null) return;
        ipOf.put(id, ip);
        perIp.merge(ip, 1, Integer::sum);
    }

    synchronized void quit(UUID id) {
        String ip = ipOf.remove(id);
        // Returning null from computeIfPresent deletes the key, so when the last player from an IP
        // leaves, that IP's entry is removed.
        if (ip != null) perIp.computeIfPresent(ip, (k, v) -> v > 1 ? v - 1 : null);
    }

    synchronized String status(long now) {
        if (!on) return L.t("p.7f38b1ac");
        return L.t("p.a9ef8f86") + recent.size() + L.t("p.eb22c036") + perSecond * 3 + ")"
                + (locked(now) ? L.t("p.e5ba109a") + ((lockedUntil - now) / 1000) + L.t("p.cc9f2112") : "")
                + (reconnect ? L.t("p.a1c5d86f") : "")
                + (maxPerIp > 0 ? L.t("p.1c050339") + maxPerIp + L.t("p.5a62fd50") : "");
    }

    /**
     * Clearing recent as well keeps the old burst from starting a new lock on the very next check.
     */
    synchronized void unlock() { lockedUntil = 0; recent.clear(); }
}
