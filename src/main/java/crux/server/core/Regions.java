/*
 * Stores named cuboid regions in regions.json and answers whether an action at a block is
 * permitted. The list is kept sorted by descending priority, so the first region that contains a
 * block is the one that governs it. allowed permits the action when the feature is off, the caller
 * bypasses, no region matches or the caller is a member; otherwise the region's flag decides.
 * Per-player selections collect two corners, and create turns them into a region with normalised
 * bounds and saves the file. Methods that touch the list synchronize on the instance, but the
 * Region objects they return are live and mutable.
 */
package crux.server.core;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/** Region claims: axis-aligned cuboids with per-flag permissions. */
public final class Regions {
    public static final String[] FLAGS = {"build", "break", "interact", "pvp", "explosion"};

    public static final class Region {
        public String name, world;
        /**
         * Bounds are inclusive; contains assumes each 1-value is not greater than its 2-value,
         * which create guarantees but load does not enforce.
         */
        public int x1, y1, z1, x2, y2, z2;
        public int priority;                 // higher wins when regions overlap
        public final Map<String, Boolean> flags = new ConcurrentHashMap<>(); // true = allowed
        /**
         * A plain ArrayList, not a concurrent one, holding UUID strings.
         */
        public final List<String> members = new ArrayList<>();               // uuids allowed everywhere inside

        boolean contains(String w, int x, int y, int z) {
            return world.equals(w) && x >= x1 && x <= x2 && y >= y1 && y <= y2 && z >= z1 && z <= z2;
        }
        /**
         * An unset flag denies the action, except pvp, which defaults to allowed.
         */
        public boolean flag(String f) { return flags.getOrDefault(f, f.equals("pvp")); }
    }

    /** Two selected corners and the cuboid between them. */
    public static final class Selection {
        public String world;
        /**
         * Each corner is an {x, y, z} array; min, max and volume require complete() to be true.
         */
        public int[] a, b;

        public boolean complete() { return world != null && a != null && b != null; }

        public int[] min() {
            return new int[] {Math.min(a[0], b[0]), Math.min(a[1], b[1]), Math.min(a[2], b[2])};
        }

        public int[] max() {
            return new int[] {Math.max(a[0], b[0]), Math.max(a[1], b[1]), Math.max(a[2], b[2])};
        }

        public long volume() {
            int[] mn = min(), mx = max();
            // Adds 1 per axis because bounds are inclusive, and widens to long before multiplying.
            // For example, corners (0,0,0) and (9,4,2) give 10*5*3 = 150.
            return (long) (mx[0] - mn[0] + 1) * (mx[1] - mn[1] + 1) * (mx[2] - mn[2] + 1);
        }
    }

    private final Path file;
    private final List<Region> regions = new ArrayList<>();
    public final Map<UUID, Selection> selections = new ConcurrentHashMap<>();
    private boolean enabled = true;
    private String denyMessage = L.t("p.4630de82");

    public Regions(Path dataDir) { this.file = dataDir.resolve("regions.json"); }

    public synchronized void load(JsonObject cfg) {
        enabled = Store.bool(cfg, "enabled", true);
        denyMessage = Store.str(cfg, "message", L.t("p.4630de82"));
        // Replaces every region from the file; selections are left untouched.
        regions.clear();
        for (JsonElement e : Store.arr(Store.read(file), "regions")) {
            if (!e.isJsonObject()) continue;
            JsonObject o = e.getAsJsonObject();
            Region r = new Region();
            r.name = Store.str(o, "name", "region");
            r.world = Store.str(o, "world", "world");
            // Missing coordinates default to 0, and y defaults to the -64..320 range; loaded
            // values are not reordered.
            r.x1 = (int) Store.num(o, "x1", 0L); r.y1 = (int) Store.num(o, "y1", -64L); r.z1 = (int) Store.num(o, "z1", 0L);
            r.x2 = (int) Store.num(o, "x2", 0L); r.y2 = (int) Store.num(o, "y2", 320L); r.z2 = (int) Store.num(o, "z2", 0L);
            r.priority = (int) Store.num(o, "priority", 0L);
            for (Map.Entry<String, JsonElement> f : Store.obj(o, "flags").entrySet()) r.flags.put(f.getKey(), f.getValue().getAsBoolean());
            for (JsonElement m : Store.arr(o, "members")) r.members.add(m.getAsString());
            regions.add(r);
        }
        // Stable sort, so regions with equal priority keep file order, which decides ties in at.
        regions.sort((a, b) -> b.priority - a.priority);
    }

    public synchronized void save() {
        JsonArray a = new JsonArray();
        for (Region r : regions) {
            JsonObject o = new JsonObject();
            o.addProperty("name", r.name); o.addProperty("world", r.world);
            o.addProperty("x1", r.x1); o.addProperty("y1", r.y1); o.addProperty("z1", r.z1);
            o.addProperty("x2", r.x2); o.addProperty("y2", r.y2); o.addProperty("z2", r.z2);
            o.addProperty("priority", r.priority);
            JsonObject f = new JsonObject();
            r.flags.forEach((k, v) -> f.addProperty(k, v));
            o.add("flags", f);
            JsonArray m = new JsonArray();
            r.members.forEach(m::add);
            o.add("members", m);
            a.add(o);
        }
        JsonObject j = new JsonObject(); j.add("regions", a);
        Store.write(file, j);
    }

    public boolean enabled() { return enabled; }
    public String denyMessage() { return Store.color(denyMessage); }

    /**
     * A new list, but it holds the same Region objects.
     */
    public synchronized List<Region> all() { return new ArrayList<>(regions); }

    public synchronized Region get(String name) {
        // Name matching ignores case; the first match wins.
        for (Region r : regions) if (r.name.equalsIgnoreCase(name)) return r;
        return null;
    }

    /** Highest-priority region containing the block. */
    public synchronized Region at(String world, int x, int y, int z) {
        for (Region r : regions) if (r.contains(world, x, y, z)) return r;
        return null;
    }

    /**
     * Not synchronized itself; the lookup happens inside the synchronized at.
     */
    public boolean allowed(UUID who, boolean bypass, String flag, String world, int x, int y, int z) {
        if (!enabled || bypass) return true;
        Region r = at(world, x, y, z);
        if (r == null) return true;
        // Members pass every flag check inside the region.
        if (who != null && r.members.contains(who.toString())) return true;
        return r.flag(flag);
    }

    /**
     * A new region has priority 0 and no flags, so for non-members build, break, interact and
     * explosion are denied while pvp is allowed.
     */
    public synchronized Region create(String name, Selection s, UUID owner) {
        Region r = new Region();
        r.name = name; r.world = s.world;
        int[] mn = s.min(), mx = s.max();
        r.x1 = mn[0]; r.y1 = mn[1]; r.z1 = mn[2];
        r.x2 = mx[0]; r.y2 = mx[1]; r.z2 = mx[2];
        if (owner != null) r.members.add(owner.toString());
        // Removing any region with the same name first keeps names unique regardless of case.
        regions.removeIf(x -> x.name.equalsIgnoreCase(name));
        regions.add(r);
        // Appended last and then stably sorted, so the region lands after existing regions of
        // equal priority.
        regions.sort((a, b) -> b.priority - a.priority);
        save();
        return r;
    }

    public synchronized boolean remove(String name) {
        boolean ok = regions.removeIf(x -> x.name.equalsIgnoreCase(name));
        if (ok) save();
        return ok;
    }

    /**
     * Creates an empty Selection on first use; later calls return the same object, so corners are
     * filled in place.
     */
    public Selection selection(UUID id) { return selections.computeIfAbsent(id, k -> new Selection()); }
}
