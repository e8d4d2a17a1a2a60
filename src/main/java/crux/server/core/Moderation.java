/*
 * Keeps moderation records (bans, mutes, warnings and other history entries) together with
 * first/last-seen times and playtime, in one JSON tree held in memory and written to
 * moderation.json by save after every change. Each player lives under "players" keyed by UUID
 * string, with a "history" array plus optional "ban" and "mute" objects that copy the latest such
 * entry. active reads those copies and drops expired ones lazily, and denyLogin, muted, card and
 * list build their text from them. join and quit pair up through the in-memory joinedAt map to add
 * session seconds to playtime. All times are epoch seconds.
 */
package crux.server.core;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/** Punishment system — records kept in one JSON file. */
public final class Moderation {
    /**
     * until and at are epoch seconds; until 0 marks a permanent entry.
     */
    public record Entry(String type, String reason, long until, String by, long at) {
        /** True for `until == 0` (permanent) and for timed entries that have not expired yet. */
        public boolean active() { return until == 0 || until > System.currentTimeMillis() / 1000; }
    }

    /**
     * Minute precision in the server's default time zone, used by when for every date shown.
     */
    private static final DateTimeFormatter FMT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")
        .withZone(ZoneId.systemDefault());

    private final Path file;
    private JsonObject data = new JsonObject();
    /**
     * Join time in seconds per online player; quit consumes it and card reads it to include the
     * current session.
     */
    private final Map<UUID, Long> joinedAt = new ConcurrentHashMap<>();
    /**
     * Only denyLogin and muted consult this flag; add, lift, card and list keep working while it
     * is off.
     */
    private boolean enabled = true;

    public Moderation(Path dataDir) { this.file = dataDir.resolve("moderation.json"); }

    public synchronized void load(JsonObject cfg) {
        enabled = Store.bool(cfg, "enabled", true);
        data = Store.read(file);
        Store.obj(data, "players");
    }
    public boolean enabled() { return enabled; }
    public synchronized void save() { Store.write(file, data); }

    /**
     * Returns the live player object, creating it with a "first" timestamp when the key is missing
     * or not an object; a non-empty name overwrites the stored last-known name that find searches.
     */
    private JsonObject player(UUID id, String name) {
        var ps = Store.obj(data, "players");
        var p = ps.has(id.toString()) && ps.get(id.toString()).isJsonObject()
            ? ps.getAsJsonObject(id.toString()) : null;
        if (p == null) { p = new JsonObject(); p.addProperty("first", now()); ps.add(id.toString(), p); }
        if (name != null && !name.isEmpty()) p.addProperty("name", name);
        return p;
    }

    static long now() { return System.currentTimeMillis() / 1000; }

    public static String when(long epoch) { return epoch == 0 ? L.t("p.1c3dba43") : FMT.format(Instant.ofEpochSecond(epoch)); }

    /** Parses 30s / 15m / 6h / 7d / 2w / perm → seconds (0 = permanent), -1 on garbage. */
    public static long duration(String s) {
        // Also accepts the localized permanent text that when and span print, so their output can
        // be fed back in.
        if (s == null || s.isEmpty() || s.equalsIgnoreCase("perm") || s.equals(L.t("p.1c3dba43"))) return 0;
        try {
            // The last character is the unit: "2w" parses 2, then returns 2 × 604800 = 1209600; a
            // bare "5" leaves an empty number and falls to -1, as do unknown units.
            long n = Long.parseLong(s.substring(0, s.length() - 1));
            return switch (Character.toLowerCase(s.charAt(s.length() - 1))) {
                case 's' -> n;
                case 'm' -> n * 60;
                case 'h' -> n * 3600;
                case 'd' -> n * 86400;
                case 'w' -> n * 604800;
                default -> -1;
            };
        } catch (Exception e) { return -1; }
    }

    /**
     * Picks the largest unit that divides evenly, weeks first: 1209600 gives 2 weeks, 90000 falls
     * to hours (25), and 90 seconds shows as 1 minute since the fallback truncates with a floor of
     * 1.
     */
    public static String span(long seconds) {
        if (seconds <= 0) return L.t("p.1c3dba43");
        if (seconds % 604800 == 0) return (seconds / 604800) + L.t("p.752244cf");
        if (seconds % 86400 == 0) return (seconds / 86400) + L.t("p.06cf3e90");
        if (seconds % 3600 == 0) return (seconds / 3600) + L.t("p.6c35133c");
        return Math.max(1, seconds / 60) + L.t("p.0b877b72");
    }

    public synchronized void add(UUID id, String name, String type, String reason, long seconds, String by) {
        var p = player(id, name);
        var e = new JsonObject();
        e.addProperty("type", type);
        e.addProperty("reason", reason);
        // Zero or negative seconds store until 0, which Entry.active treats as permanent.
        e.addProperty("until", seconds <= 0 ? 0 : now() + seconds);
        e.addProperty("by", by);
        e.addProperty("at", now());
        Store.arr(p, "history").add(e);
        // The ban or mute copy is separate from the history element, so lift and active can remove
        // it while history keeps the original.
        if (type.equals("ban") || type.equals("mute")) p.add(type, e.deepCopy());
        save();
    }

    /** Lifts a ban/mute. Returns false when there was none to lift. */
    public synchronized boolean lift(UUID id, String type /* ban|mute */, String by) {
        var ps = Store.obj(data, "players");
        // A ban or mute key that is present but already expired still counts, so lifting it
        // returns true and logs an "unban" or "unmute" entry.
        if (!ps.has(id.toString())) return false;
        var p = ps.getAsJsonObject(id.toString());
        if (!p.has(type)) return false;
        p.remove(type);
        var e = new JsonObject();
        e.addProperty("type", "un" + type);
        e.addProperty("reason", "");
        e.addProperty("until", 0);
        e.addProperty("by", by);
        e.addProperty("at", now());
        Store.arr(p, "history").add(e);
        save();
        return true;
    }

    /** The active entry of a type, clearing it on the fly if it expired. */
    public synchronized Entry active(UUID id, String type) {
        var ps = Store.obj(data, "players");
        if (!ps.has(id.toString())) return null;
        var p = ps.getAsJsonObject(id.toString());
        if (!p.has(type) || !p.get(type).isJsonObject()) return null;
        Entry e = entry(p.getAsJsonObject(type));
        // An expired entry is removed and the file saved, so a plain read can write to disk.
        if (!e.active()) { p.remove(type); save(); return null; }
        return e;
    }

    private static Entry entry(JsonObject o) {
        return new Entry(Store.str(o, "type", ""), Store.str(o, "reason", ""),
            Store.num(o, "until", 0), Store.str(o, "by", ""), Store.num(o, "at", 0));
    }

    public synchronized List<Entry> history(UUID id) {
        List<Entry> l = new ArrayList<>();
        var ps = Store.obj(data, "players");
        // Unknown players get an empty list; each call returns a new list in recorded order,
        // skipping non-object elements.
        if (!ps.has(id.toString())) return l;
        for (var e : Store.arr(ps.getAsJsonObject(id.toString()), "history"))
            if (e.isJsonObject()) l.add(entry(e.getAsJsonObject()));
        return l;
    }

    /** Disconnect message when banned, else null. */
    public String denyLogin(UUID id) {
        // With moderation disabled nobody is refused, even with a stored ban.
        if (!enabled) return null;
        Entry b = active(id, "ban");
        if (b == null) return null;
        return L.t("p.f1517943") + b.reason() + "\n§7" +
            (b.until() == 0 ? L.t("p.e6f13b64") : L.t("p.3b8fb3b2") + when(b.until()));
    }

    /** Mute text when muted, else null. */
    public String muted(UUID id) {
        if (!enabled) return null;
        Entry m = active(id, "mute");
        return m == null ? null
            : L.t("p.7e060489") + m.reason() + (m.until() == 0 ? L.t("p.5e55dfc4") : " · " + when(m.until()) + L.t("p.d5372126")) + ")";
    }

    /** Records a join; returns true when it is the player's first join ever. */
    public synchronized boolean join(UUID id, String name) {
        var ps = Store.obj(data, "players");
        // Checked before player() creates the record; a player first created by add, moderated
        // before ever joining, has no "last" and still counts as a first join.
        boolean first = !ps.has(id.toString()) || !ps.getAsJsonObject(id.toString()).has("last");
        var p = player(id, name);
        p.addProperty("last", now());
        // Session start lives only in memory, so quit adds playtime only for joins recorded since
        // this object was built.
        joinedAt.put(id, now());
        save();
        return first;
    }

    public synchronized void quit(UUID id) {
        Long t = joinedAt.remove(id);
        // No recorded join means no session to count, e.g. a second quit for the same id.
        if (t == null) return;
        var p = player(id, null);
        // Adds the session length in seconds: joined at 1000, quitting at 1600 adds 600.
        p.addProperty("playtime", Store.num(p, "playtime", 0) + (now() - t));
        p.addProperty("last", now());
        save();
    }

    /** Compact record card: dates, playtime, active ban/mute and the last five history entries. */
    public synchronized List<String> card(UUID id, String name) {
        List<String> out = new ArrayList<>();
        var ps = Store.obj(data, "players");
        var p = ps.has(id.toString()) ? ps.getAsJsonObject(id.toString()) : null;
        out.add("§c§l" + name + L.t("p.06364161"));
        if (p == null) { out.add(L.t("p.dd061d34")); return out; }
        // Includes the running session for online players; 5430 seconds print as 1 hour and (5430
        // % 3600) / 60 = 30 minutes.
        long play = Store.num(p, "playtime", 0) + (joinedAt.containsKey(id) ? now() - joinedAt.get(id) : 0);
        out.add(L.t("p.3e7c415e") + when(Store.num(p, "first", 0)) + L.t("p.d9f7c481") + when(Store.num(p, "last", 0)));
        out.add(L.t("p.0bee3fa1") + (play / 3600) + L.t("p.ef6ca9ca") + ((play % 3600) / 60) + L.t("p.0b877b72"));
        // active may drop expired entries and save, so building a card can change the file.
        Entry b = active(id, "ban"), m = active(id, "mute");
        if (b != null) out.add(L.t("p.2d084a35") + b.reason() + " (" + (b.until() == 0 ? L.t("p.1c3dba43") : when(b.until()) + L.t("p.d5372126")) + ")");
        if (m != null) out.add(L.t("p.7e10e243") + m.reason() + " (" + (m.until() == 0 ? L.t("p.1c3dba43") : when(m.until()) + L.t("p.d5372126")) + ")");
        List<Entry> h = history(id);
        long warns = h.stream().filter(e -> e.type().equals("warn")).count();
        out.add(L.t("p.b3ec2ce8") + warns + L.t("p.ed6b12cd") + h.size() + L.t("p.9434b2cd"));
        // Starts at size − 5, or 0 when fewer, to print at most the last five entries, oldest
        // first.
        for (int i = Math.max(0, h.size() - 5); i < h.size(); i++) {
            Entry e = h.get(i);
            out.add(" §8" + when(e.at()) + " §7" + label(e.type()) +
                (e.reason().isEmpty() ? "" : " — " + e.reason()) + " §8(" + e.by() + ")");
        }
        return out;
    }

    public static String label(String type) {
        return switch (type) {
            case "ban" -> L.t("p.ca139249");
            case "unban" -> L.t("p.8aabda99");
            case "mute" -> L.t("p.625e1571");
            case "unmute" -> L.t("p.a1ba03cf");
            case "warn" -> L.t("p.2f05eb04");
            case "kick" -> L.t("p.3d641929");
            default -> type;
        };
    }

    /** UUID of a known player by last-seen name. */
    public synchronized UUID find(String name) {
        // Linear, case-insensitive scan of last-known names; the first match in the players
        // object's order wins, and a match under a key that isn't a UUID returns null instead of
        // scanning on.
        for (var e : Store.obj(data, "players").entrySet())
            if (e.getValue().isJsonObject() && name.equalsIgnoreCase(Store.str(e.getValue().getAsJsonObject(), "name", "")))
                try { return UUID.fromString(e.getKey()); } catch (IllegalArgumentException ignored) { return null; }
        return null;
    }

    /** Players currently holding an active entry of the type: [uuid, name, reason, until]. */
    public synchronized List<String[]> list(String type) {
        List<String[]> l = new ArrayList<>();
        for (var e : Store.obj(data, "players").entrySet()) {
            if (!e.getValue().isJsonObject()) continue;
            var p = e.getValue().getAsJsonObject();
            if (!p.has(type)) continue;
            // Unlike active, expired entries are only skipped here and stay in the file.
            Entry x = entry(p.getAsJsonObject(type));
            if (x.active()) l.add(new String[]{e.getKey(), Store.str(p, "name", "?"), x.reason(), x.until() == 0 ? L.t("p.1c3dba43") : when(x.until())});
        }
        return l;
    }

    JsonArray raw(String k) { return Store.arr(data, k); }
}
