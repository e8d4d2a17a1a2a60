/*
 * Decides which online players are idle by comparing each player's world and coordinates on every
 * tick, and keeps the time of each player's last activity per UUID. tick marks a player AFK after
 * `minutes` without movement. When kickMinutes is positive, tick also kicks players idle that long
 * unless they hold the bypass permission. Movement and chat both go through active, which
 * refreshes the timestamp and clears AFK status; chat schedules that call with runSync. The /afk
 * command toggles the state directly. join and quit reset all per-player state through forget.
 */
package crux.server.core;

import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Tracks AFK players by position; chat and /afk also count as activity.
 * Optionally kicks at a second threshold, unless the player holds
 * "crux.afk.bypass".
 */
final class Afk implements Module {

    private boolean on;
    private boolean announce;
    private int minutes;      // AFK after this long without moving
    private int kickMinutes;  // 0 = never kick
    private String kickMessage = "";
    private String prefix = "";

    /**
     * Last sampled position string per player. Any change between ticks counts as activity.
     */
    private final Map<UUID, String> where = new HashMap<>();
    /**
     * Time of last activity in epoch milliseconds, which tick subtracts from the current time to
     * get idle time.
     */
    private final Map<UUID, Long> since = new HashMap<>();
    private final Set<UUID> afk = new HashSet<>();
    /**
     * Players who went AFK through /afk. An entry is removed when the player leaves AFK or is
     * forgotten.
     */
    private final Set<UUID> manual = new HashSet<>();

    static JsonObject defaults() {
        JsonObject d = new JsonObject();
        d.addProperty("enabled", true);
        d.addProperty("minutes", 5);
        d.addProperty("announce", true);
        d.addProperty("kickMinutes", 0);
        d.addProperty("kickMessage", L.t("p.077a8610"));
        d.addProperty("prefix", L.t("p.b328c43e"));
        return d;
    }

    @Override public String id() { return "afk"; }

    @Override public void load(JsonObject s, boolean enabled) {
        this.on = enabled;
        // Minutes are clamped to 1..120 and kickMinutes to 0..1440. A stored 0 for minutes becomes
        // 1, while 0 for kickMinutes turns kicking off.
        this.minutes = (int) Math.max(1, Math.min(120, Store.num(s, "minutes", 5)));
        this.kickMinutes = (int) Math.max(0, Math.min(1440, Store.num(s, "kickMinutes", 0)));
        this.announce = Store.bool(s, "announce", true);
        this.kickMessage = Store.str(s, "kickMessage", "");
        this.prefix = Store.str(s, "prefix", L.t("p.b328c43e"));
        // Disabling drops current AFK flags, so after re-enabling nobody starts out AFK.
        if (!on) { afk.clear(); manual.clear(); }
    }

    @Override public boolean on() { return on; }

    boolean isAfk(UUID id) { return on && afk.contains(id); }

    private void set(Crux crux, CPlayer p, boolean value) {
        // Does nothing when the player is already in the requested state, which keeps a repeated
        // call from broadcasting twice.
        if (value == afk.contains(p.id())) return;
        if (value) afk.add(p.id());
        else { afk.remove(p.id()); manual.remove(p.id()); }
        if (!announce) return;
        crux.host.broadcast(Store.color(value
                ? prefix + "&7" + p.name() + L.t("p.9edb3e7d")
                : "&7" + p.name() + L.t("p.94b30cee")));
    }

    void active(Crux crux, CPlayer p) {
        since.put(p.id(), System.currentTimeMillis());
        if (afk.contains(p.id())) set(crux, p, false);
    }

    @Override public void tick(Crux crux) {
        if (!on) return;
        long now = System.currentTimeMillis();
        for (CPlayer p : crux.host.players()) {
            String pos = p.world() + ":" + p.x() + ":" + p.y() + ":" + p.z();
            String before = where.put(p.id(), pos);
            // A player's first sample only seeds the position and the timer and is never judged
            // idle.
            if (before == null) { since.put(p.id(), now); continue; }
            if (!before.equals(pos)) { active(crux, p); continue; }

            // Example with minutes 5: a player unmoved for 6 minutes has idle 360000 ms, which is
            // at least 300000, so they are marked AFK. The afk-set check stops repeat marking on
            // later ticks.
            long idle = now - since.getOrDefault(p.id(), now);
            if (!afk.contains(p.id()) && idle >= minutes * 60_000L) set(crux, p, true);
            // The kick check does not depend on the AFK flag. With kickMinutes 10, a player is
            // kicked once idle reaches 600000 ms, whether or not they were marked AFK.
            if (kickMinutes > 0 && idle >= kickMinutes * 60_000L && !crux.can(p, "crux.afk.bypass")) {
                p.kick(Store.color(kickMessage));
                // Clearing state straight after the kick means that if the player is still listed
                // on a later tick, they start over from a fresh position sample.
                forget(p.id());
            }
        }
    }

    @Override public boolean chat(Crux crux, CPlayer p, String message) {
        // Activity from chat is applied later through runSync rather than inline. The method
        // returns true in every case.
        if (on) crux.host.runSync(() -> active(crux, p));
        return true;
    }

    @Override public boolean command(Crux crux, Sender send, String sub, String[] args) {
        if (!sub.equals("afk")) return false;
        CPlayer p = send.player();
        if (p == null) { send.send(L.t("p.62326261")); return true; }
        // toggles manual AFK
        if (afk.contains(p.id())) active(crux, p);
        else { manual.add(p.id()); set(crux, p, true); }
        return true;
    }

    @Override public void join(Crux crux, CPlayer p) {
        forget(p.id());
        since.put(p.id(), System.currentTimeMillis());
    }

    @Override public void quit(Crux crux, CPlayer p) { forget(p.id()); }

    private void forget(UUID id) {
        where.remove(id); since.remove(id); afk.remove(id); manual.remove(id);
    }
}
