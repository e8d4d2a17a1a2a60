/*
 * Counts active time per player and prints leaderboards for that time, money balances or daily
 * totals. On each tick, every online player who is not AFK gets 2 added to their counter and their
 * current name recorded. Changes are then written off-thread at most once every 60 seconds, and
 * stop writes any remainder synchronously. Only the first load reads the file; later loads just
 * toggle the enabled flag. The command collects rows from one of three sources, sorts them
 * descending and prints the top ten plus the caller's own position.
 */
package crux.server.core;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/** Playtime tracking and the rank command with playtime, money and daily leaderboards. */
final class Ranking implements Module {
    private final Path file;
    private boolean on;
    private Map<String, Long> play;
    private Map<String, String> names;
    /**
     * Starts at construction, so the first periodic write comes no sooner than 60 seconds after
     * the module is created.
     */
    private long lastSave = System.currentTimeMillis();
    private boolean dirty;

    Ranking(Path dataDir) { this.file = dataDir.resolve("ranking.json"); }
    static JsonObject defaults() { JsonObject d = new JsonObject(); d.addProperty("enabled", true); return d; }

    @Override public String id() { return "rank"; }

    @Override public void load(JsonObject s, boolean enabled) {
        on = enabled;
        // A reload keeps the in-memory counters instead of rereading the file, so seconds not yet
        // written are not lost.
        if (play != null) return;
        JsonObject data = Store.read(file);
        play = new ConcurrentHashMap<>(); names = new ConcurrentHashMap<>();
        for (Map.Entry<String, JsonElement> e : Store.obj(data, "playtime").entrySet()) {
            // Entries whose value cannot be read as a long are dropped silently.
            try { play.put(e.getKey(), e.getValue().getAsLong()); } catch (RuntimeException ignored) {}
        }
        for (Map.Entry<String, JsonElement> e : Store.obj(data, "names").entrySet()) {
            JsonElement v = e.getValue(); if (v.isJsonPrimitive()) names.put(e.getKey(), v.getAsString());
        }
    }
    /**
     * Copies both concurrent maps into a fresh JSON tree, so the writer on the io thread works on
     * its own data while ticks keep updating the maps.
     */
    private JsonObject snapshot() {
        JsonObject d = new JsonObject();
        JsonObject p = new JsonObject(); JsonObject n = new JsonObject();
        play.forEach(p::addProperty); names.forEach(n::addProperty);
        d.add("playtime", p); d.add("names", n); return d;
    }
    @Override public boolean on() { return on; }

    @Override public void tick(Crux c) {
        for (CPlayer p : c.host.players()) {
            if (c.isAfk(p.id())) continue;
            String k = p.id().toString();
            // An absent key starts at 2.
            play.merge(k, 2L, Long::sum); // playtime is kept in seconds
            names.put(k, p.name()); dirty = true;
        }
        // For example, if the data is dirty and 61000 ms have passed, a write is scheduled.
        // lastSave and dirty are reset first, so the following ticks do not schedule another
        // write.
        if (dirty && System.currentTimeMillis() - lastSave > 60000L) {
            lastSave = System.currentTimeMillis(); dirty = false; c.io(() -> Store.write(file, snapshot()));
        }
    }

    /**
     * Returns 0 before the first load and for unknown players.
     */
    long playtime(UUID id) { return play == null ? 0L : play.getOrDefault(id.toString(), 0L); }

    @Override public void stop(Crux c) { if (dirty) Store.write(file, snapshot()); }

    @Override public boolean command(Crux c, Sender s, String sub, String[] a) {
        if (!sub.equals("rank") && !sub.equals("top")) return false;
        // The board kind comes from the second argument and defaults to playtime; any unrecognised
        // kind falls through to playtime.
        String kind = a.length > 1 ? a[1].toLowerCase(Locale.ROOT) : "playtime";
        List<Map.Entry<String, Long>> rows = new ArrayList<>();
        String label;
        switch (kind) {
            case "money":
                label = L.t("p.28ea0681");
                // Only players with a recorded name appear; keys that do not parse as a UUID are
                // skipped.
                for (String k : names.keySet())
                    try { rows.add(Map.entry(k, c.extras.balance(UUID.fromString(k)))); } catch (IllegalArgumentException ignored) {}
                break;
            case "daily":
                label = L.t("p.78161bc2");
                // The daily file is reread on every call; each top-level key gives one row using
                // its "total" field, or 0 if that field is missing.
                JsonObject d = Store.read(c.host.dataDir().resolve("daily.json"));
                for (String k : d.keySet())
                    rows.add(Map.entry(k, Store.num(Store.obj(d, k), "total", 0L)));
                break;
            default:
                label = L.t("p.b6deb3a1");
                for (Map.Entry<String, Long> e : play.entrySet()) rows.add(Map.entry(e.getKey(), e.getValue()));
        }
        // Descending by value; List.sort is stable, so ties keep their collection order.
        rows.sort(Comparator.<Map.Entry<String, Long>, Long>comparing(Map.Entry::getValue).reversed());
        s.send("§c[Crux] §f§e" + label + L.t("p.66108f30"));
        for (int i = 0; i < Math.min(10, rows.size()); i++) {
            Map.Entry<String, Long> e = rows.get(i);
            // When no name is recorded, the first eight characters of the key are shown.
            s.send(" §6" + (i + 1) + ". §f" + names.getOrDefault(e.getKey(), e.getKey().substring(0, 8))
                + " §7" + show(kind, e.getValue()));
        }
        CPlayer me = s.player();
        if (me != null) {
            int rank = -1; long val = 0;
            // Scans the whole list, so a caller outside the top ten still sees their rank; nothing
            // is printed if they have no row.
            for (int i = 0; i < rows.size(); i++)
                if (rows.get(i).getKey().equals(me.id().toString())) { rank = i + 1; val = rows.get(i).getValue(); break; }
            if (rank > 0) s.send(L.t("p.aa40095c") + rank + L.t("p.c39c040e") + show(kind, val) + ")");
        }
        s.send(" §8/rank playtime · money · daily");
        return true;
    }

    /**
     * Money is shown as the plain number and daily as the number plus a suffix. Playtime is split
     * into hours and minutes with seconds dropped: for example, 7384 gives h=2 and m=3, and m
     * alone is shown when h is 0.
     */
    private static String show(String kind, long v) {
        if (kind.equals("money") || kind.equals("daily"))
            return kind.equals("money") ? String.valueOf(v) : v + L.t("p.0a65e7b2");
        long h = v / 3600;
        long m = v % 3600 / 60;
        return h > 0 ? h + L.t("p.ef6ca9ca") + m + L.t("p.0b877b72") : m + L.t("p.0b877b72");
    }

    @Override public List<String> complete(Crux c, Sender s, String[] a) {
        // Suggestions are offered only for the second argument.
        return a.length == 2 ? List.of("playtime", "money", "daily") : List.of();
    }
}
