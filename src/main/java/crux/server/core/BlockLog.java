package crux.server.core;

import com.google.gson.JsonObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

/** Block history: every recorded block change is buffered in memory and flushed to
 * append-only daily log files. Players in {@code inspecting} can query who changed a block
 * and when.
 * Data: blocklog/&lt;world&gt;/&lt;yyyy-MM-dd&gt;.log with TSV lines
 * (epoch sec, uuid, name, action, x,y,z, before, after). */
public final class BlockLog {
    public record Change(long at, UUID who, String name, char action, String world, int x, int y, int z, String before, String after) {}

    private final Path dir;
    private final ConcurrentLinkedQueue<Change> pending = new ConcurrentLinkedQueue<>();
    public final Set<UUID> inspecting = ConcurrentHashMap.newKeySet();
    private boolean enabled = true;
    private int days = 14;

    public BlockLog(Path dataDir) {
        this.dir = dataDir.resolve("blocklog");
    }

    public void load(JsonObject cfg) {
        this.enabled = Store.bool(cfg, "enabled", true);
        // Retention is clamped to 1..365 days, so 0 becomes 1 and 1000 becomes 365.
        this.days = (int) Math.max(1, Math.min(365, Store.num(cfg, "days", 14)));
    }

    public boolean enabled() {
        return enabled;
    }

    /** Buffer one change (no-op-equal changes skipped). */
    public void record(UUID who, String name, char action, String world, int x, int y, int z, String before, String after) {
        // Only real changes are buffered: nothing is kept while disabled, when either state is
        // null, or when before equals after.
        if (!enabled || before == null || after == null || before.equals(after)) return;
        // The timestamp is taken in whole epoch seconds when the change is recorded. The day file
        // is chosen later, when flush runs.
        pending.add(new Change(System.currentTimeMillis() / 1000, who, name, action, world, x, y, z, before, after));
    }

    private static String safe(String w) {
        return w.replaceAll("[^A-Za-z0-9_.-]", "_");
    }

    /** Flush buffered changes to the daily per-world files. */
    public void flush() {
        if (pending.isEmpty()) return;
        // The file date is the flush date in the system zone. A change buffered just before
        // midnight and flushed after it lands in the next day's file.
        String day = LocalDate.now(ZoneId.systemDefault()).toString();
        Map<String, StringBuilder> byWorld = new HashMap<>();
        Map<String, List<Change>> drained = new HashMap<>();
        Change c;
        // Entries added during the drain are picked up by this loop if they arrive in time;
        // otherwise they wait for the next flush.
        while ((c = pending.poll()) != null) {
            drained.computeIfAbsent(c.world(), k -> new ArrayList<>()).add(c);
            byWorld.computeIfAbsent(c.world(), k -> new StringBuilder())
                    .append(c.at()).append('\t').append(c.who()).append('\t').append(c.name()).append('\t')
                    .append(c.action()).append('\t').append(c.x()).append('\t').append(c.y()).append('\t')
                    .append(c.z()).append('\t').append(c.before()).append('\t').append(c.after()).append('\n');
        }
        for (var e : byWorld.entrySet()) {
            try {
                Path f = dir.resolve(safe(e.getKey())).resolve(day + ".log");
                Files.createDirectories(f.getParent());
                // CREATE plus APPEND means repeated flushes on the same day add to one file
                // instead of replacing it.
                try (Writer w = Files.newBufferedWriter(f, StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND)) {
                    w.write(e.getValue().toString());
                }
            } catch (IOException ex) {
                pending.addAll(drained.get(e.getKey())); // kept for the next flush
            }
        }
    }

    /** Drop day-files older than the retention window. Call occasionally. */
    public void prune() {
        // With days = 14, files dated before today minus 14 are deleted. The file dated exactly 14
        // days back is kept.
        LocalDate cut = LocalDate.now(ZoneId.systemDefault()).minusDays(days);
        if (!Files.isDirectory(dir)) return;
        try (var worlds = Files.list(dir)) {
            for (Path w : worlds.toList()) try (var fs = Files.list(w)) {
                for (Path f : fs.toList()) {
                    String n = f.getFileName().toString();
                    try {
                        // Names that don't parse as an ISO date throw before deleteIfExists is
                        // reached, so such files are never deleted here.
                        if (n.endsWith(".log") && LocalDate.parse(n.substring(0, n.length() - 4)).isBefore(cut)) Files.deleteIfExists(f);
                    } catch (Exception ignored) {}
                }
            }
        } catch (IOException ignored) {}
    }

    /** Query: changes in {world} within {radius} of (x,y,z) (exact block when radius &lt; 0)
     * from the last {seconds} (all when &lt;= 0), optionally by {player}, newest first.
     * Walks daily files newest first and stops once {limit} is reached. Flushes pending first. */
    public List<Change> find(String world, int x, int y, int z, int radius, long seconds, String player, int limit) {
        // Flushing first makes changes still in the buffer visible to this query.
        flush();
        List<Change> out = new ArrayList<>();
        // A since of 0 turns the time filter off.
        long since = seconds <= 0 ? 0 : System.currentTimeMillis() / 1000 - seconds;
        Path w = dir.resolve(safe(world));
        if (!Files.isDirectory(w)) return out;
        List<Path> files;
        try (var fs = Files.list(w)) {
            // ISO date file names sort lexically in calendar order.
            files = new ArrayList<>(fs.filter(p -> p.toString().endsWith(".log")).sorted().toList());
        } catch (IOException e) {
            return out;
        }
        Collections.reverse(files); // newest day first
        for (Path f : files) {
            List<Change> day = new ArrayList<>();
            try (BufferedReader r = Files.newBufferedReader(f, StandardCharsets.UTF_8)) {
                String line;
                while ((line = r.readLine()) != null) {
                    // The -1 limit keeps trailing empty fields, so a line whose after-state is
                    // empty still has 9 fields.
                    String[] p = line.split("\t", -1);
                    if (p.length < 9) continue;
                    // A non-numeric field throws out of the read loop. The rest of this file is
                    // dropped, but older files are still read.
                    long at = Long.parseLong(p[0]);
                    if (at < since) continue;
                    int cx = Integer.parseInt(p[4]), cy = Integer.parseInt(p[5]), cz = Integer.parseInt(p[6]);
                    boolean near = radius < 0 ? (cx == x && cy == y && cz == z)
                            : (Math.abs(cx - x) <= radius && Math.abs(cy - y) <= radius && Math.abs(cz - z) <= radius);
                    if (!near) continue;
                    // The player filter compares the stored name, ignoring case; the UUID is not
                    // used.
                    if (player != null && !p[2].equalsIgnoreCase(player)) continue;
                    // An empty action field becomes '?', and an unparsable UUID becomes null.
                    day.add(new Change(at, uuid(p[1]), p[2], p[3].isEmpty() ? '?' : p[3].charAt(0), world, cx, cy, cz, p[7], p[8]));
                }
            } catch (Exception ignored) {}
            // Lines are appended in time order, so reversing them puts the newest first.
            Collections.reverse(day); // newest within the day
            out.addAll(day);
            // The limit is checked only after a whole day is added, so out can exceed it here; the
            // final return trims it.
            if (out.size() >= limit) break;
            if (since <= 0) continue;
            // stop walking older days once one full day ended before the cutoff
            try {
                String n = f.getFileName().toString();
                LocalDate d = LocalDate.parse(n.substring(0, n.length() - 4));
                // If a day's midnight + 86400 s is still before since, the whole day ended before
                // the cutoff, and older files can't match either.
                if (d.atStartOfDay(ZoneId.systemDefault()).toEpochSecond() + 86400 < since) break;
            } catch (Exception ignored) {}
        }
        return out.size() > limit ? out.subList(0, limit) : out;
    }

    private static UUID uuid(String s) {
        try {
            return UUID.fromString(s);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** Human-readable age of an epoch-second timestamp. */
    public static String ago(long at) {
        // Integer division truncates, e.g. 7199 s reports as 1 in the hour unit.
        long s = System.currentTimeMillis() / 1000 - at;
        if (s < 60) return s + L.t("p.6ed77088");
        if (s < 3600) return (s / 60) + L.t("p.e08617f2");
        if (s < 86400) return (s / 3600) + L.t("p.92ea78bd");
        return (s / 86400) + L.t("p.a3aff1df");
    }

    /** Compact block state id: strip "minecraft:" and the block state properties. */
    public static String shortState(String s) {
        // Removes the 10-character "minecraft:" prefix and any properties, e.g.
        // "minecraft:oak_stairs[facing=north]" becomes "oak_stairs".
        String n = s.startsWith("minecraft:") ? s.substring(10) : s;
        int i = n.indexOf('[');
        // A string starting with '[' gives i == 0 and is returned whole.
        return i > 0 ? n.substring(0, i) : n;
    }
}
