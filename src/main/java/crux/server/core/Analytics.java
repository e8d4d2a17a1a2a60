package crux.server.core;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalTime;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Usage stats. Players are never stored by identity: each UUID becomes a
 * salted SHA-256 hash. Data lives server-side in analytics.json.
 *
 * Collected: total sessions/players per day, new vs returning players, minutes
 * played, peak players online, a 24-hour profile by join hour, and how many
 * players are the Crux. Custom steps drive the funnel report: who reached which
 * step, anonymous and counted once per step per player.
 */
public final class Analytics implements Module {
    /** Step names become keys in analytics.json, so they get a hard cap. */
    private static final int MAX_STEPS = 64;

    /** Day rows older than this are pruned. */
    private static final int KEEP_DAYS = 90;

    private boolean on;
    private Path file;
    private JsonObject data = new JsonObject();
    private String salt = "";

    /** Today's unique hashes live in memory so daily counts never need a scan. */
    private final Set<String> today = new HashSet<>();
    private final Set<String> todayCrux = new HashSet<>();
    private final Set<String> todayNew = new HashSet<>();
    private String day = "";

    /** uuid -> login time, for minutes-played accounting. */
    private final Map<UUID, Long> since = new HashMap<>();
    private boolean dirty;
    private long lastSave;
    private long lastHourSample;

    Analytics(Path dataDir) { this.file = dataDir.resolve("analytics.json"); }

    static JsonObject defaults() {
        JsonObject d = new JsonObject();
        d.addProperty("enabled", true);
        return d;
    }

    @Override public String id() { return "analytics"; }

    @Override public void load(JsonObject settings, boolean enabled) {
        this.on = enabled;
        // The file is read only on first load or while disabled. A reload while enabled keeps the
        // in-memory data, so unsaved counts are not replaced by the older file.
        if (!on || !data.has("salt")) {
            data = Store.read(file);
            if (!data.has("salt")) {
                // 16 random bytes give a 32-character hex salt. It is persisted so hashes stay
                // stable across restarts.
                byte[] s = new byte[16];
                new SecureRandom().nextBytes(s);
                data.addProperty("salt", HexFormat.of().formatHex(s));
                dirty = true;
            }
            salt = data.get("salt").getAsString();
            day = ""; // force today's set to be rebuilt on the first event
        }
    }

    @Override public boolean on() { return on; }

    private String hash(UUID id) {
        try {
            byte[] h = MessageDigest.getInstance("SHA-256")
                    .digest((salt + id).getBytes(StandardCharsets.UTF_8));
            // Keeps the first 12 hex characters, which is 48 bits of the digest.
            return HexFormat.of().formatHex(h).substring(0, 12);
        } catch (NoSuchAlgorithmException e) {
            return Integer.toHexString(id.hashCode());
        }
    }

    private JsonObject obj(JsonObject o, String k) {
        // A missing or non-object value is replaced with an empty object, so callers can always
        // write into the result.
        if (!o.has(k) || !o.get(k).isJsonObject()) o.add(k, new JsonObject());
        return o.getAsJsonObject(k);
    }

    /** Today's row. On a new day the in-memory "already counted" sets reset. */
    private JsonObject todayRow() {
        String d = LocalDate.now().toString();
        JsonObject days = obj(data, "days");
        if (!d.equals(day)) {
            day = d;
            today.clear(); todayCrux.clear(); todayNew.clear();
            // prune beyond retention on the day rollover
            String cut = LocalDate.now().minusDays(KEEP_DAYS).toString();
            // yyyy-MM-dd strings sort in date order, so a string comparison prunes rows older than
            // KEEP_DAYS.
            days.keySet().removeIf(k -> k.compareTo(cut) < 0);
            // drop the seen-sets of earlier days, then seed today's from any prior run (restart mid-day)
            for (String k : days.keySet()) if (!k.equals(d) && days.get(k).isJsonObject()) {
                JsonObject old = days.getAsJsonObject(k);
                old.remove("_seen"); old.remove("_crux"); old.remove("_new");
            }
            JsonObject row = obj(days, d);
            for (JsonElement e : Store.arr(row, "_seen")) today.add(e.getAsString());
            for (JsonElement e : Store.arr(row, "_crux")) todayCrux.add(e.getAsString());
            for (JsonElement e : Store.arr(row, "_new")) todayNew.add(e.getAsString());
        }
        return obj(days, d);
    }

    private static JsonArray hours(JsonObject row, String key) {
        // Resets to 24 zeros if the value is missing, not an array, or the wrong length. The index
        // is the hour of day, 0..23.
        if (!row.has(key) || !row.get(key).isJsonArray() || row.getAsJsonArray(key).size() != 24) {
            JsonArray a = new JsonArray();
            for (int i = 0; i < 24; i++) a.add(0);
            row.add(key, a);
        }
        return row.getAsJsonArray(key);
    }

    private static void add(JsonObject row, String key, long n) {
        // A missing key counts as 0.
        row.addProperty(key, (row.has(key) ? row.get(key).getAsLong() : 0) + n);
    }

    @Override public void join(Crux crux, CPlayer p) {
        if (!on) return;
        JsonObject row = todayRow();
        String h = hash(p.id());

        JsonObject first = obj(data, "first");
        // "first" maps hash to first day seen and is not pruned with the day rows, so a player
        // stays "returning" past KEEP_DAYS.
        boolean isNew = !first.has(h);
        if (isNew) first.addProperty(h, day);

        add(row, "sessions", 1);
        JsonArray hj = hours(row, "hjoin");
        int hr = LocalTime.now().getHour();
        // hjoin counts joins per hour. "hours" holds the peak online count per hour.
        hj.set(hr, new JsonPrimitive(hj.get(hr).getAsInt() + 1));

        // Set.add returns false for repeats, so players, new and returning count each player once
        // a day, while sessions counts every join.
        if (today.add(h)) {
            add(row, "players", 1);
            if (isNew) { todayNew.add(h); add(row, "new", 1); } else add(row, "returning", 1);
        }
        since.put(p.id(), System.currentTimeMillis());

        int online = crux.host.players().size();
        if (!row.has("peak") || row.get("peak").getAsInt() < online) row.addProperty("peak", online);
        bumpHour(row, online);
        dirty = true;
    }

    private void bumpHour(JsonObject row, int online) {
        JsonArray hs = hours(row, "hours");
        int hr = LocalTime.now().getHour();
        if (hs.get(hr).getAsInt() < online) { hs.set(hr, new JsonPrimitive(online)); dirty = true; }
    }

    @Override public void quit(Crux crux, CPlayer p) {
        if (!on) return;
        Long t = since.remove(p.id());
        // Whole minutes, truncated: 119 s counts as 1. The clamp keeps a clock step backwards from
        // subtracting minutes.
        if (t != null) { add(todayRow(), "minutes", Math.max(0, (System.currentTimeMillis() - t) / 60000)); dirty = true; }
    }

    @Override public void tick(Crux crux) {
        if (!on) return;
        JsonObject row = todayRow();
        // count the Crux once a day, the moment it appears
        for (CPlayer p : crux.host.players()) {
            String h = hash(p.id());
            if (crux.policy.isCruxPlayer(p.name()) && todayCrux.add(h)) { add(row, "crux", 1); dirty = true; }
        }
        // sample the online count each minute for the hourly peaks
        long now = System.currentTimeMillis();
        // Sampled at most once per minute however often tick runs. An empty server never raises a
        // peak.
        if (now - lastHourSample > 60_000) {
            lastHourSample = now;
            int online = crux.host.players().size();
            if (online > 0) bumpHour(row, online);
        }
        // Saves at most once a minute. dirty is cleared before the write is queued.
        if (dirty && now - lastSave > 60_000) { lastSave = now; dirty = false;
            // park today's seen-sets inside the row so a restart doesn't recount
            row.add("_seen", arr(today)); row.add("_crux", arr(todayCrux)); row.add("_new", arr(todayNew));
            // crux.io gets a deep copy, so later edits to data on this thread do not reach the
            // write.
            JsonObject copy = data.deepCopy();
            crux.io(() -> Store.write(file, copy));
        }
    }

    @Override public void stop(Crux crux) {
        if (!on) return;
        long now = System.currentTimeMillis();
        JsonObject row = todayRow();
        // Open sessions are credited at stop. since is then cleared so they are not counted a
        // second time.
        for (Long t : since.values()) add(row, "minutes", Math.max(0, (now - t) / 60000));
        since.clear();
        row.add("_seen", arr(today)); row.add("_crux", arr(todayCrux)); row.add("_new", arr(todayNew));
        // Written directly here, not through crux.io as in tick.
        Store.write(file, data);
        dirty = false;
    }

    private static JsonArray arr(Set<String> s) { JsonArray a = new JsonArray(); s.forEach(a::add); return a; }

    /** Mark that {@code player} reached {@code step}; counted once per step per player. */
    void track(UUID player, String step) {
        if (!on || step == null || step.isBlank()) return;
        String k = step.trim();
        // Steps are trimmed and cut to 40 characters, so two names sharing their first 40
        // characters become one step.
        if (k.length() > 40) k = k.substring(0, 40);
        JsonObject steps = obj(data, "steps");
        // Once 64 steps exist, new names are ignored, but existing steps keep counting.
        if (!steps.has(k) && steps.size() >= MAX_STEPS) return;
        JsonObject st = obj(steps, k);
        // order is the step count right after this step is added, so the first step gets 1.
        if (!st.has("order")) st.addProperty("order", steps.size());
        JsonObject who = obj(st, "who");
        String h = hash(player);
        if (who.has(h)) return;                 // already counted
        // who maps hash to the day the step was first reached. count always equals its size.
        who.addProperty(h, LocalDate.now().toString());
        st.addProperty("count", who.size());
        dirty = true;
    }
}
