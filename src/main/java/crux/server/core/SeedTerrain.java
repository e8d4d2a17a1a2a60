/*
 * Decides, per player and chunk, whether a client that builds terrain from the world seed may keep
 * its own copy, and what corrections it must receive. Hidden states (ores, flowing fluids,
 * connected fences, host extras) are mapped to replacement states and are revealed only where they
 * touch a non-cover block. process() hashes the real chunk by block class, compares it with the
 * client's chunk and section hashes, and fills a Result with revealed blocks, run-length section
 * patches, optional light patches and shape skins. Cover bits along each chunk's side faces are
 * kept per dimension, so a chunk that arrives later can settle blocks its neighbor left pending.
 * Side paths send dimension info and data packs, order decorated chunks to clients and briefly
 * hold sends, replace far chunks with cheaper shells, and keep per-player state in concurrent maps
 * that quit() clears.
 */
package crux.server.core;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import crux.server.CruxServerCore;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.BitSet;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicLongArray;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/** Hides ores and other hidden blocks from seed-terrain clients and tracks which ones they may still see. */
public final class SeedTerrain {
    // Built-ins first so a host hook can only add.
    private static final String[][] HIDE = {
            {"minecraft:coal_ore", "minecraft:stone"},
            {"minecraft:iron_ore", "minecraft:stone"},
            {"minecraft:copper_ore", "minecraft:stone"},
            {"minecraft:gold_ore", "minecraft:stone"},
            {"minecraft:redstone_ore[lit=false]", "minecraft:stone"},
            {"minecraft:redstone_ore[lit=true]", "minecraft:stone"},
            {"minecraft:lapis_ore", "minecraft:stone"},
            {"minecraft:diamond_ore", "minecraft:stone"},
            {"minecraft:emerald_ore", "minecraft:stone"},
            {"minecraft:infested_stone", "minecraft:stone"},
            {"minecraft:deepslate_coal_ore", "minecraft:deepslate[axis=y]"},
            {"minecraft:deepslate_iron_ore", "minecraft:deepslate[axis=y]"},
            {"minecraft:deepslate_copper_ore", "minecraft:deepslate[axis=y]"},
            {"minecraft:deepslate_gold_ore", "minecraft:deepslate[axis=y]"},
            {"minecraft:deepslate_redstone_ore[lit=false]", "minecraft:deepslate[axis=y]"},
            {"minecraft:deepslate_redstone_ore[lit=true]", "minecraft:deepslate[axis=y]"},
            {"minecraft:deepslate_lapis_ore", "minecraft:deepslate[axis=y]"},
            {"minecraft:deepslate_diamond_ore", "minecraft:deepslate[axis=y]"},
            {"minecraft:deepslate_emerald_ore", "minecraft:deepslate[axis=y]"},
            {"minecraft:infested_deepslate[axis=x]", "minecraft:deepslate[axis=y]"},
            {"minecraft:infested_deepslate[axis=y]", "minecraft:deepslate[axis=y]"},
            {"minecraft:infested_deepslate[axis=z]", "minecraft:deepslate[axis=y]"},
            {"minecraft:nether_gold_ore", "minecraft:netherrack"},
            {"minecraft:nether_quartz_ore", "minecraft:netherrack"},
            {"minecraft:ancient_debris", "minecraft:netherrack"},
            {"minecraft:quartz_ore", "minecraft:netherrack"},
            {"minecraft:monster_egg[variant=stone]", "minecraft:stone"},
            {"minecraft:lit_redstone_ore", "minecraft:stone"},
            {"minecraft:redstone_ore", "minecraft:stone"},
    };

    /**
     * Leaf names without namespace; build() combines each with every persistence and waterlogging
     * property set, so leaves of distance 2 to 7 get the same class as distance 1 and distance
     * never makes client and server hashes differ.
     */
    private static final String[] LEAVES = {
            "oak_leaves", "spruce_leaves", "birch_leaves", "jungle_leaves", "acacia_leaves", "dark_oak_leaves",
            "mangrove_leaves", "cherry_leaves", "azalea_leaves", "flowering_azalea_leaves", "pale_oak_leaves"
    };

    /**
     * Each row is one class: every state in a row hashes as the row's first entry, so granite,
     * diorite or rotated deepslate count as equal to plain stone or deepslate. Every entry is also
     * set in the cover bits.
     */
    private static final String[][] GROUPS = {
            {"minecraft:stone", "minecraft:granite", "minecraft:diorite", "minecraft:andesite",
                    "minecraft:stone[variant=granite]", "minecraft:stone[variant=diorite]", "minecraft:stone[variant=andesite]"},
            {"minecraft:deepslate[axis=y]", "minecraft:deepslate[axis=x]", "minecraft:deepslate[axis=z]", "minecraft:tuff"},
            {"minecraft:netherrack", "minecraft:basalt[axis=y]", "minecraft:basalt[axis=x]", "minecraft:basalt[axis=z]", "minecraft:blackstone"},
    };

    // Solid blocks that count as cover when deciding whether a block can be seen.
    private static final String[] COVER = {
            "minecraft:dirt", "minecraft:coarse_dirt", "minecraft:rooted_dirt", "minecraft:gravel",
            "minecraft:sand", "minecraft:red_sand", "minecraft:sandstone", "minecraft:red_sandstone", "minecraft:clay",
            "minecraft:grass_block[snowy=false]", "minecraft:grass_block[snowy=true]", "minecraft:mycelium[snowy=false]", "minecraft:mycelium[snowy=true]", "minecraft:podzol[snowy=false]", "minecraft:podzol[snowy=true]",
            "minecraft:calcite", "minecraft:dripstone_block", "minecraft:smooth_basalt", "minecraft:amethyst_block",
            "minecraft:bedrock", "minecraft:obsidian",
            "minecraft:terracotta", "minecraft:white_terracotta", "minecraft:orange_terracotta", "minecraft:yellow_terracotta",
            "minecraft:brown_terracotta", "minecraft:red_terracotta", "minecraft:light_gray_terracotta",
            "minecraft:packed_ice", "minecraft:snow_block", "minecraft:soul_sand", "minecraft:soul_soil",
            "minecraft:magma_block", "minecraft:end_stone",
            "minecraft:mud", "minecraft:moss_block", "minecraft:cobblestone", "minecraft:mossy_cobblestone", "minecraft:glowstone",
            "minecraft:grass", "minecraft:stained_hardened_clay", "minecraft:hardened_clay", "minecraft:sandstone[type=sandstone]",
    };

    /**
     * Shared core giving access to the host, policy, chunk cache, io executor and delayed saving.
     */
    private final Crux crux;
    /**
     * Built once by tables() and then read without locking; an instance with an empty cls array
     * records that nothing can be hidden, so build() is not run again.
     */
    private volatile Tables tables;
    /**
     * Player id to the dimension name last recorded for them; the value is "" between registration
     * and the first dimension(), which playersIn and orderTick treat as no dimension.
     */
    private final Map<UUID, String> capable = new ConcurrentHashMap<>();
    /**
     * Per player, the chunks they hold in masked form; send() and changed() use it to decide who
     * gets later reveals.
     */
    private final Map<UUID, Masked> masked = new ConcurrentHashMap<>();
    // Cover along each chunk's four side faces, per dimension, bounded.
    private final Map<String, Map<Long, Edges>> edges = new ConcurrentHashMap<>();
    public final AtomicLong usedMasked = new AtomicLong();
    public final AtomicLong revealed = new AtomicLong(), revealedLate = new AtomicLong(), revealedDug = new AtomicLong();
    public final AtomicLong sentInfo = new AtomicLong();
    // Patch traffic and reasons a patch could not be built.
    public final AtomicLong patchedChunks = new AtomicLong(), patchedSections = new AtomicLong(), patchBytes = new AtomicLong(),
            bigPatch = new AtomicLong(),
            whyNoSecs = new AtomicLong(), whySecLen = new AtomicLong(), whySecMore = new AtomicLong();
    // Block/light patch split.
    public final AtomicLong patchBlockZ = new AtomicLong(), patchLightZ = new AtomicLong(),
            patchOnlyLight = new AtomicLong(), patchOnlyBlock = new AtomicLong(), patchBoth = new AtomicLong();
    public final AtomicLong lightSections = new AtomicLong();

    /**
     * Package-private: only the core builds this, passing the Crux it reads host and policy from.
     */
    SeedTerrain(Crux crux) {
        this.crux = crux;
    }

    // Shape snapshots of sent chunks; CRUX_SEED_SHAPE=off disables them.
    static final boolean SHAPE = !"off".equals(System.getenv("CRUX_SEED_SHAPE"));
    // Collect shape stats even for chunks that are not sent as shapes.
    static final boolean SHAPE_STAT = "on".equals(System.getenv("CRUX_SEED_SHAPE_STAT"));
    /**
     * Per-dimension cap on stored snapshots; the backing maps keep insertion order, so the oldest
     * snapshot is evicted first once 4096 is passed.
     */
    private static final int SHAPE_LIMIT = 4096;
    // Dimension -> chunk key -> deflated section bytes.
    private final Map<String, Map<Long, byte[]>> shapes = new ConcurrentHashMap<>();
    public final AtomicLong shapeTaken = new AtomicLong(), shapeHit = new AtomicLong(), shapeMiss = new AtomicLong(),
            shapeDiffZ = new AtomicLong(), shapeFullZ = new AtomicLong(),
            shapeBlocks = new AtomicLong(), shapeShown = new AtomicLong(),
            shapeSkinZ = new AtomicLong(), shapeSkinBlocks = new AtomicLong(),
            shapePatched = new AtomicLong(), shapePatchOld = new AtomicLong(), shapePatchNew = new AtomicLong();
    // Players whose client accepts shapes.
    private final Set<UUID> shapeCapable = ConcurrentHashMap.newKeySet();
    // Per player: chunks the client reported as missing their shape.
    private final Map<UUID, Set<Long>> noShape = new ConcurrentHashMap<>();
    // How long a chunk may be held for its shape; 0 disables.
    static final long SHAPE_WAIT_MS = envLong("CRUX_SEED_SHAPE_WAIT_MS", 0);
    public final AtomicLong holdNoShape = new AtomicLong(),
            shapeHoldN = new AtomicLong(), shapeHoldOk = new AtomicLong(), shapeHoldTimeout = new AtomicLong(),
            shapeHoldMs = new AtomicLong(), shapeHoldSkip = new AtomicLong();

    /** Briefly holds a chunk while a stored snapshot exists but the client has not yet reported its shape. */
    private boolean shapeHold(Order o, UUID player, String dim, int cx, int cz) {
        // Returns true to hold the chunk. Holds happen only when a wait time is configured and the
        // player accepts shapes, and only while a snapshot is stored for the chunk.
        if (SHAPE_WAIT_MS <= 0 || !shapes(player)) return false;
        long k = ChunkCache.keyOf(cx, cz);
        long now = System.currentTimeMillis();
        Long h = o.shapeHeld.get(k);
        // Ready means the chunk cache already records this chunk as known to the player, or the
        // client has reported holding its shape.
        boolean ready = crux.chunks.known(player, dim, cx, cz) != null || hasShape(player, dim, cx, cz);
        // A hold ends when the chunk is ready, when all eight surrounding chunks have reached the
        // player, or when no snapshot is stored. A ready release moves shapeRate a tenth of the
        // way to 1, for example 0.5 to 0.55.
        if (ready || allNeighborsDelivered(o, cx, cz) || !hasSnapshot(dim, cx, cz)) {
            if (h != null) {
                o.shapeHeld.remove(k);
                if (ready) { shapeHoldOk.incrementAndGet(); o.shapeRate = o.shapeRate * 0.9 + 0.1; }
                shapeHoldMs.addAndGet(now - h);
            }
            return false;
        }
        if (h == null) {
            // Holds that mostly time out: only probe every 20th chunk.
            if (o.shapeRate < 0.20 && ++o.shapeProbe % 20 != 0) { shapeHoldSkip.incrementAndGet(); return false; }
            // The start time is stored so later calls can measure the wait against SHAPE_WAIT_MS.
            o.shapeHeld.put(k, now);
            shapeHoldN.incrementAndGet();
            return true;
        }
        // Inside the window the chunk stays held; each call rechecks the release conditions above
        // first.
        if (now - h < SHAPE_WAIT_MS) return true;
        o.shapeHeld.remove(k);
        // Each timeout decays the rate by a tenth; starting from 0.5, nine timeouts in a row bring
        // it to about 0.194, under the 0.20 line where only every 20th new chunk is held.
        o.shapeRate *= 0.9;
        shapeHoldTimeout.incrementAndGet();
        shapeHoldMs.addAndGet(now - h);
        return false;
    }

    /**
     * Read-only check; the snapshot is not removed here.
     */
    private boolean hasSnapshot(String dim, int cx, int cz) {
        Map<Long, byte[]> m = shapes.get(dim);
        return m != null && m.containsKey(key(cx, cz));
    }

    /**
     * Checks the eight chunks around (cx, cz), the center excluded. The lock is needed because
     * delivered is a plain LinkedHashMap-backed set, written from delivered().
     */
    private static boolean allNeighborsDelivered(Order o, int cx, int cz) {
        synchronized (o.delivered) {
            for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++) {
                if ((dx != 0 || dz != 0) && !o.delivered.contains(ChunkCache.keyOf(cx + dx, cz + dz))) return false;
            }
        }
        return true;
    }

    /** Records that a chunk reached the player. */
    void delivered(UUID player, int cx, int cz) {
        // Players without order state are not tracked; the set keeps the newest 4096 keys.
        Order o = orderPlayers.get(player);
        if (o == null) return;
        synchronized (o.delivered) { o.delivered.add(ChunkCache.keyOf(cx, cz)); }
    }
    public final AtomicLong holdNear = new AtomicLong();

    public final AtomicLong shapeSent = new AtomicLong(), shapeSentBytes = new AtomicLong(), shapeMissed = new AtomicLong();
    /**
     * Chunk keys that one client reported holding shapes for, valid only for the dimension in dim;
     * all access locks the instance.
     */
    private static final class ShapeHave {
        String dim;
        // Chunk keys the client reported holding shapes for, bounded.
        final Set<Long> keys = Collections.newSetFromMap(new LinkedHashMap<Long, Boolean>(1024, 0.75f, false) {
            // Insertion-ordered, so past 16384 keys the earliest reports are dropped first.
            protected boolean removeEldestEntry(Map.Entry<Long, Boolean> e) { return size() > 16384; }
        });
    }
    private final Map<UUID, ShapeHave> shapeHave = new ConcurrentHashMap<>();

    /** The client's list of chunks it holds shapes for, as zigzag varint deltas in base64. */
    void shapesHave(UUID p, String dim, String b64) {
        // Input that is not valid base64 is ignored. Each entry is a pair of unsigned varints
        // holding zigzag deltas from the previous chunk, starting at (0, 0); for example bytes 02
        // 01 decode to dx 1 and dz -1, giving chunk (1, -1).
        if (!shapeCapable.contains(p)) return;
        byte[] b;
        try { b = Base64.getDecoder().decode(b64); } catch (IllegalArgumentException e) { return; }
        ShapeHave h = shapeHave.computeIfAbsent(p, k -> new ShapeHave());
        synchronized (h) {
            // A report for another dimension replaces the whole set instead of adding to it.
            if (!dim.equals(h.dim)) { h.dim = dim; h.keys.clear(); }
            // A one-element array so rvi can advance the shared read position; a missing final
            // varint reads as 0.
            int[] at = {0};
            int x = 0, z = 0;
            while (at[0] < b.length) {
                int dx = rvi(b, at), dz = rvi(b, at);
                // Zigzag decode: 2 becomes 1, 3 becomes -2, 1 becomes -1.
                x += dx >>> 1 ^ -(dx & 1);
                z += dz >>> 1 ^ -(dz & 1);
                h.keys.add(key(x, z));
                if (ChunkCache.TESTING) noShotLate(key(x, z));
            }
        }
    }

    // Test accounting: how long after a chunk went out without a shape the client reported having it.
    private final Map<Long, Long> noShotAt = Collections.synchronizedMap(new LinkedHashMap<Long, Long>(256, 0.75f, false) {
        protected boolean removeEldestEntry(Map.Entry<Long, Long> e) { return size() > 8192; }
    });
    /**
     * Six buckets with the same limits as bucket(): under 250, 500, 1000, 2000, 5000 ms, and the
     * rest.
     */
    public final AtomicLongArray lateShape = new AtomicLongArray(6);

    /**
     * Stores the send time for the chunk key; the player argument does not enter the key.
     */
    private void noShotSent(UUID p, int cx, int cz) {
        noShotAt.put(key(cx, cz), System.currentTimeMillis());
    }

    /**
     * Counts only chunks recorded by noShotSent and removes them, so each counts once; a report
     * 700 ms after the send lands in bucket 2.
     */
    private void noShotLate(long k) {
        Long t = noShotAt.remove(k);
        if (t == null) return;
        long d = System.currentTimeMillis() - t;
        lateShape.incrementAndGet(d < 250 ? 0 : d < 500 ? 1 : d < 1000 ? 2 : d < 2000 ? 3 : d < 5000 ? 4 : 5);
    }

    /**
     * False when the client has reported nothing yet or its last report was for another dimension.
     */
    private boolean hasShape(UUID p, String dim, int cx, int cz) {
        ShapeHave h = shapeHave.get(p);
        if (h == null) return false;
        synchronized (h) { return dim.equals(h.dim) && h.keys.contains(key(cx, cz)); }
    }

    /**
     * Little-endian base-128 varint of at most five bytes, stopping early at the end of the array.
     * Bytes AC 02 give 0x2C | 2 << 7 = 300.
     */
    private static int rvi(byte[] b, int[] at) {
        int r = 0;
        for (int s = 0; s < 35 && at[0] < b.length; s += 7) {
            int c = b[at[0]++] & 0xff;
            r |= (c & 0x7f) << s;
            if ((c & 0x80) == 0) break;
        }
        return r;
    }

    // Whether shapes are used for this player.
    boolean shapes(UUID p) { return SHAPE && shapeCapable.contains(p); }

    /**
     * Only shape-capable players are recorded; the set keeps the newest 4096 chunks and
     * shapeMissed counts only the first report of each chunk.
     */
    void noShape(UUID p, int cx, int cz) {
        if (!shapeCapable.contains(p)) return;
        Set<Long> s = noShape.computeIfAbsent(p,
                k -> Collections.synchronizedSet(Collections.newSetFromMap(new LinkedHashMap<Long, Boolean>(64, 0.75f, false) {
                    protected boolean removeEldestEntry(Map.Entry<Long, Boolean> e) { return size() > 4096; }
                })));
        if (s.add(key(cx, cz))) shapeMissed.incrementAndGet();
    }

    /** Whether shape snapshots are worth taking. */
    public boolean wantShapes() { return SHAPE && !capable.isEmpty() && on(); }

    /** Stores a deflated snapshot of a chunk's section bytes. */
    public void shape(String dim, int cx, int cz, byte[] sections) {
        // One synchronized map per dimension, because puts may run on the io executor while
        // process() reads and removes entries.
        Map<Long, byte[]> m = shapes.computeIfAbsent(dim,
                k -> Collections.synchronizedMap(new LinkedHashMap<Long, byte[]>(256, 0.75f, false) {
                    protected boolean removeEldestEntry(Map.Entry<Long, byte[]> e) { return size() > SHAPE_LIMIT; }
                }));
        // With SHAPE_ASYNC the deflate and store run on the io executor; the map was looked up
        // here, so the put goes to the same dimension map either way.
        if (SHAPE_ASYNC) crux.io(() -> { m.put(key(cx, cz), deflate(sections)); shapeTaken.incrementAndGet(); });
        else { m.put(key(cx, cz), deflate(sections)); shapeTaken.incrementAndGet(); }
    }

    // Count shell fill blocks with reusable arrays instead of a map.
    static final boolean SHELL_FAST = !"off".equalsIgnoreCase(System.getenv("CRUX_SHELL_FASTCOUNT"));
    /**
     * Per-thread counts indexed by state id; shell0 grows the array for larger ids and sets every
     * touched entry back to 0 after each section, so no clearing is needed between uses.
     */
    private static final ThreadLocal<int[]> SHELL_CNT = ThreadLocal.withInitial(() -> new int[32768]);
    /**
     * Per-thread list of the distinct cover ids counted in the current section, so only those
     * entries of SHELL_CNT are read and reset.
     */
    private static final ThreadLocal<int[]> SHELL_SEEN = ThreadLocal.withInitial(() -> new int[256]);
    // Deflate and store shapes on the io executor.
    static final boolean SHAPE_ASYNC = !"off".equalsIgnoreCase(System.getenv("CRUX_SHAPE_ASYNC"));
    // Advertised to clients as the sb flag.
    public static volatile boolean sandboxHook;
    /**
     * A snapshot decoded into per-section state ids, indexed by section index with null gaps, plus
     * its hash.
     */
    private static final class Shot {
        int[][] ids;
        long hash;
    }

    /** Rebuilds a minimal chunk payload around a stored snapshot and hashes it into per-section ids. */
    private Shot shot(String dim, int cx, int cz, int layout, boolean remove) {
        // With remove set the snapshot is taken out of the map, so it can be used only once.
        Map<Long, byte[]> m = shapes.get(dim);
        byte[] z = m == null ? null : remove ? m.remove(key(cx, cz)) : m.get(key(cx, cz));
        if (z == null) return null;
        try {
            // Wraps the stored section bytes in the smallest payload ChunkHash.of can parse with
            // this layout: eight zero bytes, a header chosen by layout bits, the length-prefixed
            // sections, and zero counts after them.
            byte[] raw = inflate(z);
            ByteArrayOutputStream f = new ByteArrayOutputStream(raw.length + 32);
            for (int i = 0; i < 8; i++) f.write(0);
            // With layout bit 0x8 the header is a zero varint; otherwise an empty NBT compound,
            // with a two-byte empty name when bit 0x10 is set.
            if ((layout & 0x8) != 0) vi(f, 0);
            else {
                f.write(0x0a); // NBT compound
                if ((layout & 0x10) != 0) { f.write(0); f.write(0); } // empty name
                f.write(0); // end tag
            }
            // Bit 0x20 adds one more zero byte after the trailing zero varint.
            vi(f, raw.length); f.write(raw, 0, raw.length); vi(f, 0); if ((layout & 0x20) != 0) f.write(0);
            for (int k = 0; k < 6; k++) vi(f, 0);
            byte[] fake = f.toByteArray();
            Work ws = new Work();
            Shot sh = new Shot();
            // No class table is passed, so the hash and the collected ids are raw state ids,
            // matching what skin() compares against.
            sh.hash = ChunkHash.of(fake, 0, fake.length, layout, null, ws);
            // The last reported section index sizes the array; sections that were not reported
            // stay null.
            int top = ws.n == 0 ? 0 : ws.idx[ws.n - 1];
            sh.ids = new int[top + 1][];
            for (int i = 0; i < ws.n; i++) sh.ids[ws.idx[i]] = ws.secs[i];
            return sh;
        } catch (RuntimeException | IOException e) {
            return null;
        }
    }

    /**
     * Builds the blocks a client must change on top of its snapshot. For each section (only those
     * in only, when given) and each position, hidden blocks and blocks whose final id differs from
     * the snapshot are tested for visibility; an invisible hidden block should show its
     * replacement. counts[0] counts every position whose wanted id differs, but only visible ones
     * are written, as a gap from the previous written position and the id: positions 5 and 9 give
     * gaps 5 and 3. Output per section is sy, count, then the pairs.
     */
    private static byte[] skin(Tables t, Shot sh, int[][] byY, int top, Edges[] nb, BitSet only, int[] counts) {
        ByteArrayOutputStream dk = new ByteArrayOutputStream();
        for (int sy = 0; sy <= top; sy++) {
            if (only != null && !only.get(sy)) continue;
            int[] fin = byY[sy];
            // A snapshot without this section is compared as all zeros.
            int[] a = sy < sh.ids.length ? sh.ids[sy] : null;
            if (fin == null) continue;
            int kc = 0, kprev = -1;
            ByteArrayOutputStream kd = new ByteArrayOutputStream();
            for (int p = 0; p < 4096; p++) {
                int fid = fin[p], was = a == null ? 0 : a[p];
                // Hidden blocks are always checked for visibility, changed ones too.
                boolean ore = fid >= 0 && fid < t.hide.length && t.hide[fid] >= 0;
                if (!ore && fid == was) continue;
                int x = p & 15, z = p >> 4 & 15, ay = sy * 16 + (p >> 8);
                // Up and down are always checked through at(); sideways neighbors inside the chunk
                // use at(), and blocks on a chunk edge use the neighbor's opposite face, where an
                // unknown neighbor counts as open.
                boolean vis = !at(t, byY, top, x, ay + 1, z) || !at(t, byY, top, x, ay - 1, z)
                        || x > 0 && !at(t, byY, top, x - 1, ay, z) || x < 15 && !at(t, byY, top, x + 1, ay, z)
                        || z > 0 && !at(t, byY, top, x, ay, z - 1) || z < 15 && !at(t, byY, top, x, ay, z + 1)
                        || x == 0 && edgeOpen(nb[0], 1, ay, z) || x == 15 && edgeOpen(nb[1], 0, ay, z)
                        || z == 0 && edgeOpen(nb[2], 3, ay, x) || z == 15 && edgeOpen(nb[3], 2, ay, x);
                int want = ore && !vis ? t.hide[fid] : fid;
                if (want != was) {
                    counts[0]++;
                    if (vis) { vi(kd, p - kprev - 1); vi(kd, want); kprev = p; kc++; }
                }
            }
            // Sections with nothing written are left out entirely, so the reader sees only
            // sections with changes.
            if (kc == 0) continue;
            vi(dk, sy); vi(dk, kc); byte[] kb = kd.toByteArray(); dk.write(kb, 0, kb.length);
            counts[1] += kc;
        }
        return dk.toByteArray();
    }

    /** Measures the skin against the stored snapshot and, when the client holds that shape, attaches it to the result. */
    private void shapeStat(Tables t, Result res, UUID player, String dim, int cx, int cz, int[][] byY, int top,
                           Edges[] nb, byte[] b, int off, int len, int layout) {
        // Sends only when the player accepts shapes, has not reported this chunk as missing its
        // shape, and has reported holding it; otherwise the work is done only when SHAPE_STAT asks
        // for statistics.
        Set<Long> no = noShape.get(player);
        boolean send = shapes(player) && (no == null || !no.contains(key(cx, cz)))
                && hasShape(player, dim, cx, cz);
        if (!send && !SHAPE_STAT) return;
        // When not sending, the snapshot is removed as it is read.
        Shot sh = shot(dim, cx, cz, layout, !send);
        if (sh == null) { shapeMiss.incrementAndGet(); return; }
        // Records the send time for the late-shape histogram when a shape-capable player gets this
        // chunk without a skin.
        if (!send && shapes(player)) noShotSent(player, cx, cz);
        int[] counts = new int[2];
        byte[] skinZ = deflate(skin(t, sh, byY, top, nb, null, counts));
        shapeSkinZ.addAndGet(skinZ.length);
        shapeSkinBlocks.addAndGet(counts[1]);
        shapeBlocks.addAndGet(counts[0]);
        ChunkHash.Light l = ChunkHash.light(b, off, len, layout);
        // The baseline is the deflated chunk up to the start of its light data, or the whole chunk
        // when light cannot be located.
        shapeFullZ.addAndGet(deflatedSize(b, off, l == null ? len : l.start - off));
        shapeHit.incrementAndGet();
        if (!send) return;
        int[] be = ChunkHash.blockEntityRange(b, off, len, layout);
        // Without a block-entity range nothing is attached, and the snapshot stays stored.
        if (be == null) return;
        res.shapeK = Long.toHexString(sh.hash);
        res.shapeS = Base64.getEncoder().encodeToString(skinZ);
        // A range of at most one byte is sent as an empty string; otherwise those bytes are copied
        // out and base64-encoded.
        res.shapeE = be[1] - be[0] <= 1 ? "" : Base64.getEncoder().encodeToString(Arrays.copyOfRange(b, be[0], be[1]));
        // The snapshot has been used; drop it.
        Map<Long, byte[]> m = shapes.get(dim);
        if (m != null) m.remove(key(cx, cz));
    }

    /** Replaces a block patch with a skin against the shape the client holds, when that is smaller. */
    private boolean shapePatch(Tables t, Result res, UUID player, String dim, int cx, int cz, int[][] byY, int top,
                               Edges[] nb, BitSet patch, int layout, int oldLen) {
        // Works only when the client holds this chunk's shape and has not reported it missing.
        if (!shapes(player) || !hasShape(player, dim, cx, cz)) return false;
        Set<Long> no = noShape.get(player);
        if (no != null && no.contains(key(cx, cz))) return false;
        Shot sh = shot(dim, cx, cz, layout, false);
        if (sh == null) return false;
        int[] counts = new int[2];
        // The skin covers only the sections in patch; the header written before it lists how many
        // and which sections, so the client knows which ones the skin replaces.
        byte[] body = skin(t, sh, byY, top, nb, patch, counts);
        ByteArrayOutputStream q = new ByteArrayOutputStream(body.length + 8);
        vi(q, patch.cardinality());
        for (int sy = patch.nextSetBit(0); sy >= 0; sy = patch.nextSetBit(sy + 1)) vi(q, sy);
        q.write(body, 0, body.length);
        String enc = Base64.getEncoder().encodeToString(deflate(q.toByteArray()));
        shapePatchOld.addAndGet(oldLen);
        // oldLen is the base64 length of the block patch, the same unit as enc. On rejection
        // shapePatchNew adds oldLen, because the old patch is what gets sent.
        if (enc.length() >= oldLen) { shapePatchNew.addAndGet(oldLen); return false; } // never ship a bigger skin
        res.shapeK = Long.toHexString(sh.hash);
        res.shapeQ = enc;
        shapePatchNew.addAndGet(enc.length());
        shapePatched.incrementAndGet();
        return true;
    }

    /**
     * Open when the neighbor is unknown, when ay is above the neighbor's height, or when the
     * neighbor's face has no cover bit at row ay * 16 + along.
     */
    private static boolean edgeOpen(Edges o, int face, int ay, int along) {
        return o == null || ay >= o.height || !o.covers(face, ay * 16 + along);
    }

    /**
     * The output buffer starts at four times the input size. The loop stops if no bytes come out
     * while more input or a dictionary is needed, so truncated data returns what was decoded
     * instead of looping; format errors surface as IOException.
     */
    private static byte[] inflate(byte[] z) throws IOException {
        Inflater in = new Inflater();
        try {
            in.setInput(z);
            ByteArrayOutputStream o = new ByteArrayOutputStream(z.length * 4);
            byte[] buf = new byte[8192];
            while (!in.finished()) {
                int n = in.inflate(buf);
                if (n == 0 && (in.needsInput() || in.needsDictionary())) break;
                o.write(buf, 0, n);
            }
            return o.toByteArray();
        } catch (DataFormatException e) {
            throw new IOException(e);
        } finally {
            in.end();
        }
    }

    /**
     * cls maps each state id to its class id and is the identity elsewhere; hide maps to the
     * replacement id or -1. Both arrays end at the largest id build() met, so callers test id <
     * hide.length before indexing. cover marks states that block visibility.
     */
    static final class Tables {
        final int[] cls, hide; // indexed by state id; hide is -1 where the state is not hidden
        final BitSet cover = new BitSet();
        final String clsPairs, hidePairs; // "id:val,id:val" over changed entries only, sent to clients
        Tables(int[] cls, int[] hide, String clsPairs, String hidePairs) {
            this.cls = cls;
            this.hide = hide;
            this.clsPairs = clsPairs;
            this.hidePairs = hidePairs;
        }
    }

    /** Lazily built tables, or null when nothing can be hidden. */
    Tables tables() {
        // Fast path reads the volatile field without locking; the second check inside the lock
        // stops two threads from both building.
        Tables t = tables;
        if (t != null) return t.cls.length == 0 ? null : t;
        synchronized (this) {
            if (tables != null) return tables.cls.length == 0 ? null : tables;
            tables = t = build();
            return t.cls.length == 0 ? null : t;
        }
    }

    /**
     * Order matters: group classes are entered before leaves and hides, so a hidden state copies
     * the class of its replacement. For example coal_ore gets the class of stone, so an ore the
     * client shows as stone hashes the same as the server's stone. Unknown states resolve to -1
     * and are skipped.
     */
    private Tables build() {
        Map<Integer, Integer> cls = new LinkedHashMap<>(), hide = new LinkedHashMap<>();
        int max = 0;
        for (String[] g : GROUPS) {
            // The group's first entry is the class; if the host does not know it, the whole group
            // is skipped.
            int to = id(g[0]);
            if (to < 0) continue;
            // The head itself gets no entry, so it keeps its own id through the identity default.
            for (String n : g) { int id = id(n); if (id >= 0 && id != to) cls.put(id, to); max = Math.max(max, id); }
        }
        // Leaves of any distance share the class of distance 1.
        for (String leaf : LEAVES) for (String pw : new String[]{
                "persistent=false,waterlogged=false", "persistent=false,waterlogged=true",
                "persistent=true,waterlogged=false", "persistent=true,waterlogged=true",
                "persistent=false", "persistent=true"}) {
            // Properties the host does not recognize give -1 and skip this combination.
            int to = id("minecraft:" + leaf + "[distance=1," + pw + "]");
            if (to < 0) continue;
            for (int dist = 2; dist <= 7; dist++) {
                int id = id("minecraft:" + leaf + "[distance=" + dist + "," + pw + "]");
                if (id >= 0 && id != to) cls.put(id, to);
                max = Math.max(max, id);
            }
            max = Math.max(max, to);
        }
        // Legacy leaf metas 8-15 share the class of metas 0-7.
        for (String leaf : new String[]{"leaves", "leaves2"})
            for (int meta = 8; meta <= 15; meta++) {
                // Meta 8 to 15 map to meta & 7, for example 13 to 5, taking that state's class if
                // it already has one.
                int from = id("minecraft:" + leaf + "[meta=" + meta + "]"),
                        to = id("minecraft:" + leaf + "[meta=" + (meta & 7) + "]");
                if (from >= 0 && to >= 0 && from != to) { Integer c = cls.get(to); cls.put(from, c != null ? c : to); max = Math.max(max, Math.max(from, to)); }
            }

        // Built-ins first, then host extras, which are always replaced by stone.
        List<String[]> hides = new ArrayList<>(Arrays.asList(HIDE));
        for (String n : crux.host.extraHidden()) hides.add(new String[]{n, "minecraft:stone"});
        for (String[] h : hides) {
            // Pairs where either state is unknown to the host are dropped.
            int from = id(h[0]), to = id(h[1]);
            if (from < 0 || to < 0) continue;
            hide.put(from, to);
            Integer c = cls.get(to);
            cls.put(from, c != null ? c : to);
            max = Math.max(max, Math.max(from, to));
        }
        int airId = id("minecraft:air");
        // Flowing fluid is hidden as air; flowing level 0 as the source block.
        if (airId >= 0 && !"off".equalsIgnoreCase(System.getenv("CRUX_SEED_FLUIDHIDE"))) {
            for (String f : new String[]{"water", "lava"})
                for (int lv = 1; lv <= 15; lv++) {
                    int from = id("minecraft:" + f + "[level=" + lv + "]");
                    if (from < 0) continue;
                    hide.put(from, airId);
                    Integer c = cls.get(airId);
                    cls.put(from, c != null ? c : airId);
                    max = Math.max(max, Math.max(from, airId));
                }
            // Legacy flowing_ states: level 0 becomes the source block, levels 1 to 15 become air,
            // with meta names tried when level names do not resolve.
            for (String f : new String[]{"water", "lava"}) {
                int src = id("minecraft:" + f + "[level=0]");
                if (src < 0) src = id("minecraft:" + f + "[meta=0]"); // legacy meta states
                for (int lv = 0; lv <= 15; lv++) {
                    int from = id("minecraft:flowing_" + f + "[level=" + lv + "]");
                    if (from < 0) from = id("minecraft:flowing_" + f + "[meta=" + lv + "]"); // legacy meta states
                    int to = lv == 0 ? src : airId;
                    // Skips unknown states and states whose replacement resolves to the same id.
                    if (from >= 0 && to >= 0 && from != to) {
                        hide.put(from, to);
                        Integer c = cls.get(to);
                        cls.put(from, c != null ? c : to);
                        max = Math.max(max, Math.max(from, to));
                    }
                }
            }
        }
        if (!"off".equalsIgnoreCase(System.getenv("CRUX_SEED_FLUIDHIDE"))) {
            // Bubble columns are hidden as still water.
            int water = id("minecraft:water[level=0]");
            // Both drag values are replaced by still water at level 0, and only when that state
            // exists.
            for (String d : new String[]{"true", "false"}) {
                int from = id("minecraft:bubble_column[drag=" + d + "]");
                if (from >= 0 && water >= 0) { hide.put(from, water); Integer c = cls.get(water); cls.put(from, c != null ? c : water); max = Math.max(max, Math.max(from, water)); }
            }
            // Connected fences are hidden as unconnected ones with the same waterlogging.
            for (String f : new String[]{"oak","spruce","birch","jungle","acacia","dark_oak","mangrove","cherry","bamboo","crimson","warped","pale_oak","nether_brick"})
                for (String wl : new String[]{"false", "true"}) {
                    // The replacement is the fence with no connections and the same waterlogging;
                    // fences whose all-false state is unknown are skipped.
                    int to = id("minecraft:" + f + "_fence[east=false,north=false,south=false,waterlogged=" + wl + ",west=false]");
                    if (to < 0) continue;
                    // m runs over the 15 non-empty connection sets: bit 1 east, 2 north, 4 south,
                    // 8 west, so m = 5 means east and south connected.
                    for (int m = 1; m < 16; m++) {
                        int from = id("minecraft:" + f + "_fence[east=" + ((m & 1) != 0) + ",north=" + ((m & 2) != 0) + ",south=" + ((m & 4) != 0) + ",waterlogged=" + wl + ",west=" + ((m & 8) != 0) + "]");
                        if (from >= 0) {
                            hide.put(from, to);
                            Integer c = cls.get(to);
                            cls.put(from, c != null ? c : to);
                            max = Math.max(max, Math.max(from, to));
                        }
                    }
                }
        }
        if (ChunkCache.TESTING) crux.host.log("srvtest seed tables cls " + cls.size() + " hide " + hide.size());
        // With nothing hidden the tables are empty, tables() returns null and on() stays false.
        if (hide.isEmpty()) return new Tables(new int[0], new int[0], "", "");
        // Default identity classes and -1 hides, then the collected entries overwrite their slots.
        int[] c = new int[max + 1], hd = new int[max + 1];
        for (int i = 0; i <= max; i++) {
            c[i] = i;
            hd[i] = -1;
        }
        cls.forEach((k, v) -> c[k] = v);
        hide.forEach((k, v) -> hd[k] = v);
        // Only changed entries go to clients, as id:value pairs in the order they were added.
        Tables t = new Tables(c, hd, pairs(cls), pairs(hide));
        // Cover holds group members, built-in hidden states, host extras and the COVER list. Air,
        // fluids and fences are not cover, so a hidden block next to them counts as visible.
        for (String[] g : GROUPS) for (String n : g) set(t.cover, id(n));
        for (String[] h : HIDE) set(t.cover, id(h[0]));
        for (String n : crux.host.extraHidden()) set(t.cover, id(n));
        for (String n : COVER) set(t.cover, id(n));
        return t;
    }

    /**
     * Unknown states (-1) set no bit.
     */
    private static void set(BitSet b, int id) { if (id >= 0) b.set(id); }

    /**
     * For example {5 -> 1, 9 -> 1} gives "5:1,9:1"; an empty map gives "".
     */
    private static String pairs(Map<Integer, Integer> m) {
        StringBuilder sb = new StringBuilder();
        m.forEach((k, v) -> sb.append(sb.length() == 0 ? "" : ",").append(k).append(':').append(v));
        return sb.toString();
    }

    /** Whether seed terrain is active right now. */
    public boolean on() { return crux.policy.seedTerrain() && crux.chunks.on() && crux.host.chunkLayout() != 0 && tables() != null; }

    /** Registers a client that can use seed terrain. */
    void capable(CPlayer p, String dim, boolean orders) { capable(p, dim, orders, false); }
    /**
     * The first registration adds the player as resting unless they were ever reported working.
     * The dimension is set to "" each time, so a following dimension() always sees a change and
     * resends info. Order state exists only when ordering is enabled and the host either calls
     * decorated() itself or reports decoration order, and each registration replaces any earlier
     * Order.
     */
    void capable(CPlayer p, String dim, boolean orders, boolean shapes) {
        if (capable.put(p.id(), "") == null && !working.contains(p.id())) resting.add(p.id());
        if (shapes) shapeCapable.add(p.id()); else shapeCapable.remove(p.id());
        if (orders && ORDER && (orderHook || crux.host.decorationOrder())) orderPlayers.put(p.id(), new Order(p));
        else orderPlayers.remove(p.id());
        if (ChunkCache.TESTING) crux.host.log("srvtest seed capable orders " + orders
                + " hook " + orderHook + " on " + orderPlayers.containsKey(p.id()));
        if (dim != null) dimension(p, dim);
    }

    /**
     * Computed once at class load; dimension() sends it as rd unless it is empty.
     */
    static final String RANDOM_DOUBLE = randomDouble();
    // Set when Paper's bedrock gradient condition class is present.
    static final boolean PAPER_BEDROCK = hasClass("net.minecraft.data.worldgen.SurfaceRuleData$PaperBedrockConditionSource$1VerticalGradientCondition");
    /**
     * Set when the named config class can be loaded; sent to clients as the pp flag.
     */
    static final boolean POST_PROCESSED = hasClass("com.tuinity.tuinity.config.TuinityConfig");

    /**
     * Tries this class's loader, then the thread's context loader, without initializing the class;
     * any failure counts as absent.
     */
    static boolean hasClass(String name) {
        for (ClassLoader cl : new ClassLoader[]{SeedTerrain.class.getClassLoader(), Thread.currentThread().getContextClassLoader()}) try {
            Class.forName(name, false, cl);
            return true;
        } catch (ClassNotFoundException | LinkageError | RuntimeException ignored) {
        }
        return false;
    }
    /**
     * When set, dimension info carries a LOD radius and block changes and chunk results are passed
     * to LodGate.
     */
    public static volatile boolean farView;
    /** How XoroshiroRandomSource builds doubles: "d" for 53-bit double scaling, "f" for float scaling, "" if neither. */
    static String randomDouble() {
        // Two generators from the same seed: one yields nextDouble, the other nextLong, whose top
        // 53 bits are scaled by 2^-53 once in double and once in float arithmetic. An exact match
        // with one of them names the scaling.
        for (ClassLoader cl : new ClassLoader[]{SeedTerrain.class.getClassLoader(), Thread.currentThread().getContextClassLoader()}) try {
            Class<?> c = Class.forName("net.minecraft.world.level.levelgen.XoroshiroRandomSource", false, cl);
            Constructor<?> k = c.getConstructor(long.class);
            Object a = k.newInstance(25214903917L), b = k.newInstance(25214903917L);
            double d = (double) c.getMethod("nextDouble").invoke(a);
            long bits = (long) c.getMethod("nextLong").invoke(b) >>> 11;
            if (d == bits * 0x1.0p-53) return "d";
            if (d == bits * 0x1.0p-53f) return "f";
            return ""; // unknown scaling
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
        }
        // Reached only when the class cannot be loaded or called through either loader.
        return "d";
    }

    // LOD radius sent to clients, clamped to 4..64 chunks.
    public static volatile int lodRadius = 32;
    /**
     * Created on first use under the object lock, storing its state in lod-gate.json in the host
     * data directory.
     */
    private LodGate lod;
    synchronized LodGate lod() { if (lod == null) lod = new LodGate(crux, crux.host.dataDir().resolve("lod-gate.json")); return lod; }

    /**
     * Players whose recorded dimension equals dim; players still at "" never match a real
     * dimension name.
     */
    List<UUID> playersIn(String dim) {
        List<UUID> out = new ArrayList<>();
        capable.forEach((id, d) -> { if (dim.equals(d)) out.add(id); });
        return out;
    }
    /**
     * Set bits as comma-separated ranges: bits 1, 2, 3 and 7 give "1-3,7"; an empty set gives "".
     */
    static String ranges(BitSet b) {
        StringBuilder s = new StringBuilder();
        for (int i = b.nextSetBit(0); i >= 0; ) {
            int j = b.nextClearBit(i) - 1;
            if (s.length() > 0) s.append(',');
            s.append(i);
            if (j > i) s.append('-').append(j);
            i = b.nextSetBit(j + 1);
        }
        return s.toString();
    }

    static String quote(String s) {
        return q(s);
    }

    /**
     * Sends the client the seed info message for its new dimension, or records in dimStatus why
     * none was sent. Calls for an unregistered player or an unchanged dimension do nothing.
     */
    void dimension(CPlayer p, String dim) {
        // Only act when the player's dimension actually changed.
        String was = capable.get(p.id());
        if (was == null || was.equals(dim)) return;
        capable.put(p.id(), dim);
        // The reason names the first missing piece: chunk cache, then the seed terrain setting,
        // and otherwise tables or layout.
        if (!on()) { status(dim, !crux.chunks.on() ? "cache" : !crux.policy.seedTerrain() ? "setting" : "tables"); return; }
        // The mod-generator scan runs unless CRUX_SEED_MODGEN=off (OldForgeGen.ALLOW).
        if (OldForgeGen.ALLOW && !OldForgeGen.parts().isEmpty()) {
            status(dim, "modgen");
            if (ChunkCache.TESTING)
                crux.host.log("srvtest seed info none " + dim + " modgen " + OldForgeGen.parts());
            return;
        }
        // Null means the host has no seed info for this dimension's generator.
        String[] info = crux.host.seedInfo(dim);
        // A null from the host means its generator is not supported, so no info is sent.
        if (info == null) {
            status(dim, "generator");
            if (ChunkCache.TESTING) crux.host.log("srvtest seed info none " + dim);
            return;
        }
        // Non-blank pack paths must resolve and fit the cap.
        String dp = info.length > 4 && info[4] != null && !info[4].isEmpty() ? packs(info[4]) : "";
        // Null from packs() means a pack could not be read or the total passed PACKS_MAX.
        if (dp == null) { status(dim, "packs"); if (ChunkCache.TESTING) crux.host.log("srvtest seed info none " + dim + " packs"); return; }
        // Not null here, since on() already required tables().
        Tables t = tables();
        // Fields: d dimension, dp packs, s and p the first two host values, st whether the third
        // is "true", v the fourth, l the layout, cl and hd the class and hide pairs, and optional
        // flags for cover ranges, orders, sandbox, LOD radius clamped to 4..64, random scaling,
        // bedrock and post-processing, then the fingerprint.
        String msg = "{\"t\":\"sg\",\"d\":" + q(dim) + (dp.isEmpty() ? "" : ",\"dp\":" + q(dp)) + ",\"s\":" + q(info[0]) + ",\"p\":" + q(info[1])
                + ",\"st\":" + "true".equals(info[2]) + ",\"v\":" + q(info.length > 3 ? info[3] : "") + ",\"l\":" + crux.host.chunkLayout()
                + ",\"cl\":" + q(t.clsPairs) + ",\"hd\":" + q(t.hidePairs)
                + (enclose() ? ",\"cv\":" + q(ranges(t.cover)) : "")
                + (orderPlayers.containsKey(p.id()) ? ",\"fo\":1" : "")
                + (sandboxHook ? ",\"sb\":1" : "")
                + (farView ? ",\"lod\":" + Math.max(4, Math.min(64, lodRadius)) : "")
                + (RANDOM_DOUBLE.isEmpty() ? "" : ",\"rd\":" + q(RANDOM_DOUBLE))
                + (PAPER_BEDROCK ? ",\"pb\":1" : "")
                + (POST_PROCESSED ? ",\"pp\":1" : "")
                + fpField()
                + "}";
        // Counted only when the host accepts the payload.
        if (crux.host.apiPayload(p, msg.getBytes(StandardCharsets.UTF_8))) sentInfo.incrementAndGet();
        status(dim, dp.isEmpty() ? "ok" : "ok-packs");
        if (farView) lod().send(p, dim);
        if (ChunkCache.TESTING)
            crux.host.log("srvtest seed info " + dim + " preset " + info[1] + " rd " + RANDOM_DOUBLE
                + " pb " + PAPER_BEDROCK + " pp " + POST_PROCESSED);
    }

    /**
     * Client-reported fingerprint outcomes counted by kind, at most 32 kinds, saved in the status
     * file.
     */
    public final ConcurrentHashMap<String, AtomicInteger> fpResults = new ConcurrentHashMap<>();
    /**
     * Written by the fingerprint thread and read by others, hence volatile; stays null until the
     * first computation finishes or when it fails.
     */
    private volatile String fpJson;
    private volatile boolean fpTried;

    /** Server fingerprint JSON, computed once; on a background thread unless the host says it is cheap. */
    String fingerprint() {
        // When the host says computing is cheap, it runs here and the result is ready for this
        // very message.
        if (!fpTried && crux.host.fingerprintCheap()) {
            fpTried = true;
            try { Fingerprint f = crux.host.fingerprint(); fpJson = f == null ? null : f.json(); } catch (RuntimeException e) { fpJson = null; }
        }
        if (!fpTried) {
            fpTried = true;
            // Otherwise a low-priority daemon thread computes it, and messages sent before it
            // finishes carry no fp field.
            Thread t = new Thread(() -> {
                try {
                    Fingerprint f = crux.host.fingerprint();
                    fpJson = f == null ? null : f.json();
                    if (ChunkCache.TESTING && f != null)
                        crux.host.log("srvtest seed fp code " + f.codeIds() + " json " + fpJson.length());
                } catch (RuntimeException e) { fpJson = null; }
            }, "Crux-Fingerprint");
            t.setDaemon(true);
            t.setPriority(Thread.MIN_PRIORITY);
            t.start();
        }
        return fpJson;
    }

    /**
     * Adds the fingerprint JSON as a raw value, not a quoted string.
     */
    private String fpField() {
        String fp = fingerprint();
        return fp == null ? "" : ",\"fp\":" + fp;
    }

    /** Counts fingerprint results reported by clients, by kind, and saves the status. */
    void fpResult(CPlayer p, String r) {
        // Empty reports and reports over 400 characters are ignored. The kind is the text before
        // the first colon; past 32 kinds, reports of a kind not counted yet are dropped.
        if (r == null || r.isEmpty() || r.length() > 400) return;
        // "ok:123" gives kind "ok"; a report without a colon is its own kind.
        String kind = r.split(":", 2)[0];
        if (fpResults.size() >= 32 && !fpResults.containsKey(kind)) return;
        fpResults.computeIfAbsent(kind, k -> new AtomicInteger()).incrementAndGet();
        crux.saveSoon(crux.host.dataDir().resolve("optimize-status.json"), this::statusJson);
        if (ChunkCache.TESTING) crux.host.log("srvtest seed fp result " + r);
    }

    /**
     * One pack as sent: sanitized file name, SHA-1 hex, bytes, and the modification time they were
     * read at.
     */
    private record Pack(String name, String sha1, byte[] bytes, long stamp) {}
    /**
     * Cached by path and rebuilt when the modification time changes; packBySha lets sendPack find
     * a pack by the hash clients request.
     */
    private final Map<String, Pack> packByPath = new ConcurrentHashMap<>();
    private final Map<String, Pack> packBySha = new ConcurrentHashMap<>();
    /**
     * Hashes already sent to each player, so a pack goes out once per player.
     */
    private final Map<UUID, Set<String>> packSent = new ConcurrentHashMap<>();

    /**
     * 32 MiB cap on the summed size of the packs listed for one dimension.
     */
    static final long PACKS_MAX = 32L << 20;
    public final AtomicLong packBytesSent = new AtomicLong();

    /** Packs for the dimension info, as "name:sha1:bytes" entries, or null on error or when the total exceeds the cap. */
    private String packs(String paths) {
        // Paths are '|'-separated; folders are zipped and any name without .zip gets it appended,
        // then characters outside letters, digits and ._+- become '_', so a folder "My Pack"
        // becomes My_Pack.zip. Entries are joined by ';' as name:sha1:length.
        StringBuilder b = new StringBuilder();
        long total = 0;
        for (String ps : paths.split("\\|")) {
            if (ps.isEmpty()) continue;
            Path path = Paths.get(ps);
            try {
                long stamp = Files.getLastModifiedTime(path).toMillis();
                Pack pk = packByPath.get(ps);
                if (pk == null || pk.stamp != stamp) {
                    // A changed or new path is reread; unchanged ones reuse the cached bytes and
                    // hash.
                    byte[] bytes = Files.isDirectory(path) ? zipDir(path) : Files.readAllBytes(path);
                    String name = path.getFileName().toString();
                    if (Files.isDirectory(path) || !name.endsWith(".zip")) name += ".zip";
                    pk = new Pack(name.replaceAll("[^A-Za-z0-9._+-]", "_"), sha1(bytes), bytes, stamp);
                    packByPath.put(ps, pk);
                    packBySha.put(pk.sha1, pk);
                }
                total += pk.bytes.length;
                if (total > PACKS_MAX) return null;
                if (b.length() > 0) b.append(';');
                b.append(pk.name).append(':').append(pk.sha1).append(':').append(pk.bytes.length);
            } catch (IOException | RuntimeException e) {
                return null;
            }
        }
        return b.toString();
    }

    /** Sends a pack as base64 dpk parts, at most once per player. */
    void sendPack(CPlayer p, String sha1) {
        // The hash is recorded before any part goes out, so a second request from the same player
        // sends nothing.
        Pack pk = packBySha.get(sha1);
        if (pk == null || !packSent.computeIfAbsent(p.id(), k -> ConcurrentHashMap.newKeySet()).add(sha1)) return;
        byte[] b = pk.bytes;
        // Parts of 256 KiB: a 600 KiB pack gives n = 3, the last part 88 KiB. n is at least 1, so
        // an empty pack still sends one empty part.
        int part = 256 * 1024;
        int n = Math.max(1, (b.length + part - 1) / part);
        for (int i = 0; i < n; i++) {
            int from = i * part, len = Math.min(part, b.length - from);
            String body = Base64.getEncoder().encodeToString(Arrays.copyOfRange(b, from, from + len));
            byte[] msg = ("{\"t\":\"dpk\",\"h\":\"" + sha1 + "\",\"i\":" + i + ",\"n\":" + n + ",\"b\":\"" + body + "\"}").getBytes(StandardCharsets.UTF_8);
            if (crux.host.apiPayload(p, msg)) packBytesSent.addAndGet(msg.length);
        }
        if (ChunkCache.TESTING) crux.host.log("srvtest seed pack sent " + pk.name + " " + b.length + " parts " + n);
    }

    // Zip a folder with sorted entries and zeroed times, so identical trees always hash the same.
    private static byte[] zipDir(Path dir) throws IOException {
        // Relative paths use '/' even on Windows, and sorting by them makes entry order
        // independent of the file system's walk order.
        List<Path> files = new ArrayList<>();
        try (java.util.stream.Stream<Path> w = Files.walk(dir)) {
            w.filter(Files::isRegularFile).forEach(files::add);
        }
        files.sort(Comparator.comparing(f -> dir.relativize(f).toString().replace('\\', '/')));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(out)) {
            for (Path f : files) {
                ZipEntry e = new ZipEntry(dir.relativize(f).toString().replace('\\', '/'));
                // A zero time keeps the zip bytes, and so the SHA-1, the same for identical
                // contents.
                e.setTime(0);
                z.putNextEntry(e);
                z.write(Files.readAllBytes(f));
                z.closeEntry();
            }
        }
        return out.toByteArray();
    }

    /**
     * Lowercase hex, 40 characters; SHA-1 is a required JDK algorithm, so the exception path is
     * not expected.
     */
    private static String sha1(byte[] b) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-1").digest(b);
            StringBuilder s = new StringBuilder();
            for (byte x : d) s.append(String.format("%02x", x));
            return s.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Last reason per dimension, written to optimize-status.json.
     */
    private final Map<String, String> dimStatus = new ConcurrentHashMap<>();

    /**
     * put returns the previous reason, so the status file is scheduled for saving only when the
     * reason changes.
     */
    private void status(String dim, String why) {
        if (why.equals(dimStatus.put(dim, why))) return;
        crux.saveSoon(crux.host.dataDir().resolve("optimize-status.json"), this::statusJson);
    }

    /**
     * Built when saveSoon writes, so the counters reflect that moment rather than the moment of
     * the change.
     */
    private JsonElement statusJson() {
        JsonObject o = new JsonObject();
        o.addProperty("chunkCache", crux.chunks.on());
        o.addProperty("seedTerrain", crux.policy.seedTerrain());
        o.addProperty("at", System.currentTimeMillis());
        JsonObject d = new JsonObject();
        dimStatus.forEach(d::addProperty);
        o.add("dims", d);
        o.addProperty("use", crux.chunks.used.get());
        o.addProperty("real", crux.chunks.real.get());
        o.addProperty("savedBytes", crux.chunks.savedBytes.get());
        o.addProperty("realBytes", crux.chunks.realBytes.get());
        o.addProperty("personalStops", personalStops.get());
        JsonObject fp = new JsonObject();
        fpResults.forEach((k, v) -> fp.addProperty(k, v.get()));
        o.add("fingerprint", fp);
        return o;
    }

    /** True when some capable player is not resting. */
    public boolean anyGuest() {
        // False when no player is registered; otherwise true if any registered player is not in
        // resting.
        if (capable.isEmpty()) return false;
        for (UUID id : capable.keySet()) if (!resting.contains(id)) return true;
        return false;
    }

    /**
     * working collects players ever reported working; capable() starts only players not in it as
     * resting.
     */
    private final Set<UUID> resting = ConcurrentHashMap.newKeySet();
    private final Set<UUID> working = ConcurrentHashMap.newKeySet();

    /**
     * A working report also adds the player to working for good; the log line appears only when
     * resting actually changed.
     */
    void guestResting(UUID player, boolean rest) {
        if (!rest) working.add(player);
        if ((rest ? resting.add(player) : resting.remove(player)) && ChunkCache.TESTING)
            crux.host.log("srvtest seed guest " + (rest ? "rest" : "work") + " (guests working " + anyGuest() + ")");
    }

    public boolean capable(UUID player) { return capable.containsKey(player); }

    /**
     * Per player: chunks checked, chunks with big differences, and whether the stop was already
     * sent.
     */
    private final Map<UUID, int[]> personal = new ConcurrentHashMap<>();
    public final AtomicLong personalStops = new AtomicLong();
    // Tracks how often a player's chunks differ a lot; stops seed terrain for that player once most of them do.
    private boolean personal(UUID player, String dim, boolean big) {
        if (player == null) return true; // an unknown owner is never judged or stopped
        int[] c = personal.computeIfAbsent(player, k -> new int[3]); // checked, bigDiff, stop-applied
        boolean stop, trusted;
        int n, bad;
        synchronized (c) {
            c[0]++;
            if (big) c[1]++;
            // The stop fires once, after at least 64 checks with more than half big: 64 checked
            // and 33 big stops. The returned flag needs 16 checks with big under 30%: 16 with 4
            // big passes (40 < 48), 5 big does not (50 >= 48).
            stop = c[2] == 0 && c[0] >= 64 && c[1] * 2 > c[0];
            if (stop) c[2] = 1;
            trusted = c[0] >= 16 && c[1] * 10 < c[0] * 3;
            n = c[0];
            bad = c[1];
        }
        if (stop) {
            personalStops.incrementAndGet();
            CPlayer p = crux.host.player(player);
            if (p != null) crux.host.apiPayload(p, ("{\"t\":\"so\",\"d\":" + q(dim) + "}").getBytes(StandardCharsets.UTF_8));
            if (ChunkCache.TESTING)
                crux.host.log("srvtest seed personal stop " + player + " " + dim + " checked " + n + " big " + bad);
        }
        // process() records LOD data only for chunks of players for whom this returns true.
        return trusted;
    }

    // Drops all per-player state.
    void quit(UUID player) {
        // Per-dimension edges and shape snapshots are not per player and stay.
        personal.remove(player);
        packSent.remove(player);
        shellCapable.remove(player); shells.remove(player); forceReal.remove(player);
        capable.remove(player);
        resting.remove(player);
        working.remove(player);
        shapeCapable.remove(player);
        noShape.remove(player);
        shapeHave.remove(player);
        masked.remove(player);
        orderPlayers.remove(player);
    }

    /**
     * Chunk ordering on unless CRUX_SEED_ORDER is exactly "off".
     */
    static final boolean ORDER = !"off".equals(System.getenv("CRUX_SEED_ORDER"));
    static final long WAIT_MS = envLong("CRUX_SEED_WAIT_MS", 1000); // longest hold per chunk
    private static final int ORDER_PAD = 2;

    /**
     * Missing or unparsable values give the default; surrounding spaces are trimmed.
     */
    private static long envLong(String k, long d) {
        try {
            String v = System.getenv(k);
            return v == null ? d : Long.parseLong(v.trim());
        } catch (NumberFormatException e) {
            return d;
        }
    }

    /**
     * Per-player ordering state. orderTick and waitFor read and write sent and held, orderPause
     * clears them through crux.host.runSync, and delivered is locked on its own.
     */
    private static final class Order {
        final CPlayer p;
        /**
         * Chunks known to have reached the player, keeping the newest 4096; allNeighborsDelivered
         * reads it.
         */
        final Set<Long> delivered = Collections.newSetFromMap(new LinkedHashMap<Long, Boolean>(1024, 0.75f, false) {
            protected boolean removeEldestEntry(Map.Entry<Long, Boolean> e) { return size() > 4096; }
        });
        String dim;
        /**
         * Reused each tick to collect the keys for one order message.
         */
        final List<Long> out = new ArrayList<>();
        /**
         * Ordered chunk key to order time, keeping the newest 8192; waitFor holds only chunks
         * found here.
         */
        final Map<Long, Long> sent = new LinkedHashMap<Long, Long>(256, 0.75f, false) {
            protected boolean removeEldestEntry(Map.Entry<Long, Long> e) { return size() > 8192; }
        };
        final Map<Long, Long> held = new HashMap<>(); // start times of chunks currently being waited on
        /**
         * Copy of holdRate() taken after each outcome; waitFor calls holdRate() directly.
         */
        double okRate = 0.5;
        int probe;
        /**
         * Ring of the last 64 hold results. Once full, the slot being overwritten has its success
         * subtracted first, so outOk always counts the ok results in the ring.
         */
        private final boolean[] outcomes = new boolean[64]; // ring of recent hold outcomes
        private int outN, outAt, outOk;
        void outcome(boolean ok) {
            if (outN == outcomes.length) { if (outcomes[outAt]) outOk--; } else outN++;
            outcomes[outAt] = ok;
            if (ok) outOk++;
            outAt = (outAt + 1) % outcomes.length;
            okRate = holdRate();
        }
        /**
         * 0.5 until 16 outcomes exist; with 20 outcomes of which 4 were ok the rate is 0.2, below
         * the 0.25 line where only every 8th new chunk is held.
         */
        double holdRate() { return outN < 16 ? 0.5 : (double) outOk / outN; }
        final Map<Long, Long> shapeHeld = new HashMap<>();
        double shapeRate = 0.5;
        int shapeProbe;
        volatile boolean paused;
        volatile boolean noHold;
        // Test accounting: chunk key -> {order time, client-has time}.
        final Map<Long, long[]> relay = Collections.synchronizedMap(new LinkedHashMap<Long, long[]>(256, 0.75f, false) {
            protected boolean removeEldestEntry(Map.Entry<Long, long[]> e) { return size() > 8192; }
        });
        Order(CPlayer p) { this.p = p; }
    }

    /**
     * Six buckets: under 250, 500, 1000, 2000, 5000 ms, and 5000 or more; 700 ms gives 2.
     */
    static int bucket(long ms) { return ms < 250 ? 0 : ms < 500 ? 1 : ms < 1000 ? 2 : ms < 2000 ? 3 : ms < 5000 ? 4 : 5; }

    /**
     * Comma-separated values, for example "3,0,1,0,0,2".
     */
    private static String hist(AtomicLongArray a) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < a.length(); i++) b.append(i == 0 ? "" : ",").append(a.get(i));
        return b.toString();
    }

    /** Test accounting: the client reported having an ordered chunk. */
    public void relayHave(UUID player, long k) {
        // Only the first report per ordered chunk is timed; later ones find e[1] already set.
        Order o = orderPlayers.get(player);
        if (o == null) return;
        long[] e = o.relay.get(k);
        if (e == null || e[1] != 0) return;
        e[1] = System.currentTimeMillis();
        relayHave.incrementAndGet(bucket(e[1] - e[0]));
    }

    /** Test accounting: an ordered chunk was sent to the player. */
    public void relaySend(UUID player, int cx, int cz, boolean have) {
        // Removes the entry, so each ordered chunk counts once; have tells whether the client
        // reported the chunk before this send.
        Order o = orderPlayers.get(player);
        if (o == null) return;
        long[] e = o.relay.remove(key(cx, cz));
        if (e == null) return;
        relaySend.incrementAndGet(bucket(System.currentTimeMillis() - e[0]));
        (have ? relayHaveAtSend : relayNoHaveAtSend).incrementAndGet();
    }

    String relayStat() {
        return " editHits " + editHits.get() + " editMiss " + editMiss.get() + " editBlocks " + editBlocks.get()
                + ChunkEdits.stat()
                + " sendExact " + sendExact.get() + " sendMasked " + sendMasked.get() + " sendPatched " + sendPatched.get()
                + " sendShape " + sendShape.get() + " sendReal " + sendReal.get()
                + " relayQ " + hist(relayQ) + " relayHave " + hist(relayHave) + " relaySend " + hist(relaySend)
                + " haveAtSend " + relayHaveAtSend.get() + " noHaveAtSend " + relayNoHaveAtSend.get();
    }

    /**
     * Players that receive orders; membership also decides the fo flag in dimension info.
     */
    private final Map<UUID, Order> orderPlayers = new ConcurrentHashMap<>();
    public final AtomicLong genCalls = new AtomicLong();
    public volatile boolean orderHook; // set when the host calls decorated() itself
    /**
     * Entries are {dimension, chunk key, time}; decoratedN tracks the length so decorated() can
     * cap it at 100000 without calling size().
     */
    private final ConcurrentLinkedQueue<Object[]> decoratedQ = new ConcurrentLinkedQueue<>();
    private final AtomicInteger decoratedN = new AtomicInteger();
    public final AtomicLong ordersSent = new AtomicLong(), orderMsgs = new AtomicLong(), orderBytes = new AtomicLong(),
            holdChunks = new AtomicLong(), holdOk = new AtomicLong(), holdTimeout = new AtomicLong(), holdMs = new AtomicLong(),
            holdSkip = new AtomicLong();
    public final AtomicLong decoCalls = new AtomicLong(), decoFar = new AtomicLong(), decoDim = new AtomicLong();

    /** Pauses orders for a player, or only their holds; either clears the pending order state. */
    void orderPause(UUID player, boolean pause) { orderPause(player, pause, false); }

    /**
     * Sets both flags; pausing or switching off holds clears pending orders and holds, while
     * resuming leaves both maps as they are.
     */
    void orderPause(UUID player, boolean pause, boolean noHold) {
        Order o = orderPlayers.get(player);
        if (o == null) return;
        o.paused = pause;
        o.noHold = noHold;
        if (pause || noHold) crux.host.runSync(() -> { o.sent.clear(); o.held.clear(); });
    }

    // Test accounting histograms, bucketed by bucket().
    public final AtomicLongArray relayQ = new AtomicLongArray(6), relayHave = new AtomicLongArray(6),
            relaySend = new AtomicLongArray(6);
    public final AtomicLong sendExact = new AtomicLong(), sendMasked = new AtomicLong(), sendPatched = new AtomicLong(),
            sendShape = new AtomicLong(), sendReal = new AtomicLong();
    public final AtomicLong relayHaveAtSend = new AtomicLong(), relayNoHaveAtSend = new AtomicLong();
    private long sendsLogAt;
    /**
     * Per-dimension cap on stored edges; the maps are access-ordered, so the least recently
     * looked-up chunk is evicted.
     */
    private static final int EDGE_LIMIT = 8192;

    /** Whether any player takes chunk orders. */
    public boolean ordering() { return !orderPlayers.isEmpty(); }

    /**
     * Ignored when no player takes orders, so the queue does not fill without a consumer.
     */
    public void decorated(String dim, int cx, int cz) {
        if (orderPlayers.isEmpty()) return;
        if (decoratedN.incrementAndGet() > 100000) { decoratedN.decrementAndGet(); return; } // nobody draining
        decoratedQ.add(new Object[]{dim, ChunkCache.keyOf(cx, cz), System.currentTimeMillis()});
        if (ChunkCache.TESTING) decoCalls.incrementAndGet();
    }

    /**
     * Drains the whole queue every tick, even when nobody can use it, then builds one order
     * message per player from the chunks in their dimension and reach.
     */
    void orderTick() {
        shellTick();
        if (ChunkCache.TESTING && System.currentTimeMillis() - sendsLogAt >= 10000) {
            sendsLogAt = System.currentTimeMillis();
            crux.host.log("srvtest seed sends " + sendsLogAt + " " + sendExact.get() + " " + sendMasked.get() + " "
                    + sendPatched.get() + " " + sendShape.get() + " " + sendReal.get());
        }
        if (decoratedQ.isEmpty()) return;
        List<Object[]> batch = new ArrayList<>();
        long qNow = System.currentTimeMillis();
        Object[] e; while ((e = decoratedQ.poll()) != null) {
            decoratedN.decrementAndGet(); batch.add(e);
            if (ChunkCache.TESTING && e.length > 2)
                relayQ.incrementAndGet(bucket(qNow - (long) e[2]));
        }
        // The batch is dropped if ordering is not possible right now; its chunks are not ordered
        // later.
        if (orderPlayers.isEmpty() || !on()) return;
        long now = System.currentTimeMillis();
        for (Order o : orderPlayers.values()) {
            String dim = capable.get(o.p.id());
            if (dim == null || dim.isEmpty() || o.paused) continue;
            // A dimension change discards orders and holds from the previous one.
            if (!dim.equals(o.dim)) { o.dim = dim; o.sent.clear(); o.held.clear(); }
            int vd = crux.host.viewDistance(o.p);
            int pcx = o.p.x() >> 4, pcz = o.p.z() >> 4;
            // Reach is view distance + 2, or 22 when the host reports no view distance; at
            // distance 10 and player chunk (3, -2), chunks with |cx - 3| <= 12 and |cz + 2| <= 12
            // are ordered.
            int r = (vd < 0 ? 20 : vd) + 2;
            o.out.clear();
            for (Object[] item : batch) {
                if (!dim.equals(item[0])) { if (ChunkCache.TESTING) decoDim.incrementAndGet(); continue; }
                long k = (Long) item[1];
                // The key carries cx in the high 32 bits and cz in the low 32.
                int cx = (int) (k >> 32), cz = (int) k;
                if (Math.abs(cx - pcx) > r || Math.abs(cz - pcz) > r) { if (ChunkCache.TESTING) decoFar.incrementAndGet(); continue; }
                o.out.add(k);
                // Recorded as ordered before the message is sent, whether or not the host accepts
                // it.
                o.sent.put(k, now);
                if (ChunkCache.TESTING) o.relay.put(k, new long[]{now, 0});
            }
            if (o.out.isEmpty()) continue;
            // Keys are written as zigzag deltas from the previous chunk starting at (0, 0), the
            // same form shapesHave reads.
            ByteArrayOutputStream b = new ByteArrayOutputStream(o.out.size() * 3);
            int px = 0, pz = 0;
            for (long k : o.out) {
                int cx = (int) (k >> 32), cz = (int) k;
                zig(b, cx - px); zig(b, cz - pz); px = cx; pz = cz;
            }
            byte[] msg = ("{\"t\":\"fo\",\"d\":" + q(dim) + ",\"o\":\"" + Base64.getEncoder().encodeToString(b.toByteArray()) + "\"}")
                    .getBytes(StandardCharsets.UTF_8);
            if (crux.host.apiPayload(o.p, msg)) {
                ordersSent.addAndGet(o.out.size());
                orderMsgs.incrementAndGet();
                orderBytes.addAndGet(msg.length);
            }
        }
    }

    /**
     * Zigzag then varint: 1 becomes 2, -1 becomes 1, -3 becomes 5 and is one byte 05; values of 64
     * or more in size take extra bytes.
     */
    private static void zig(ByteArrayOutputStream b, int v) {
        int z = v << 1 ^ v >> 31;
        while ((z & ~0x7f) != 0) { b.write(z & 0x7f | 0x80); z >>>= 7; }
        b.write(z);
    }

    /** Whether to hold back a chunk this player was ordered to receive; each hold lasts at most WAIT_MS. */
    public boolean waitFor(UUID player, String dim, int cx, int cz) {
        // Players without order state, or whose order state is for another dimension, are never
        // held.
        Order o = orderPlayers.get(player);
        if (o == null || !dim.equals(o.dim)) return false;
        // Shape holds apply even while paused or noHold.
        if (shapeHold(o, player, dim, cx, cz)) return true;
        if (o.paused || o.noHold) return false;
        // Only chunks in sent were ordered; everything else passes straight through.
        long k = ChunkCache.keyOf(cx, cz);
        Long s = o.sent.get(k);
        if (s == null) return false; // not ordered

        long now = System.currentTimeMillis();
        Long h = o.held.get(k);
        // Shape-capable players are not held for chunks whose shape they lack.
        if (h == null && shapes(player) && !hasShape(player, dim, cx, cz)) {
            o.sent.remove(k);
            holdNoShape.incrementAndGet();
            return false;
        }

        // All neighbors already delivered: release without waiting.
        if (allNeighborsDelivered(o, cx, cz)) {
            // Releasing also clears the order; holdNear counts holds ended this way.
            o.sent.remove(k);
            if (h != null) { o.held.remove(k); holdNear.incrementAndGet(); holdMs.addAndGet(now - h); }
            return false;
        }
        // The client already knows this chunk.
        if (crux.chunks.known(player, dim, cx, cz) != null) {
            // A known chunk counts as a successful hold and raises the hold rate.
            o.sent.remove(k);
            if (h != null) { o.held.remove(k); o.outcome(true); holdOk.incrementAndGet(); holdMs.addAndGet(now - h); }
            return false;
        }
        if (h == null) {
            // Holds that mostly time out: only probe every 8th chunk.
            if (o.holdRate() < 0.25 && ++o.probe % 8 != 0) { o.sent.remove(k); holdSkip.incrementAndGet(); return false; }
            o.held.put(k, now);
            holdChunks.incrementAndGet();
            return true; // hold
        }
        if (now - h < WAIT_MS) return true; // still waiting
        // After WAIT_MS the chunk is released and the timeout lowers the hold rate.
        o.sent.remove(k);
        o.held.remove(k);
        o.outcome(false);
        holdTimeout.incrementAndGet();
        holdMs.addAndGet(now - h);
        return false;
    }

    /** Class hash of a chunk, or null when it cannot be computed. */
    Long classHash(byte[] b, int off, int len, int layout) {
        // Null when nothing can be hidden, when the layout is 0, or when the bytes do not parse.
        Tables t = tables();
        try { return t == null || layout == 0 ? null : ChunkHash.of(b, off, len, layout, t.cls, null); }
        catch (IllegalArgumentException | ArrayIndexOutOfBoundsException e) { return null; }
    }

    // Cover bits along a chunk's four side faces.
    private static final class Edges {
        final long[][] face = new long[4][]; // 0 x=0, 1 x=15, 2 z=0, 3 z=15; bit at y*16+along
        int height;
        @SuppressWarnings("unchecked")
        final List<int[]>[] pending = new List[4]; // per face: [sy, i, id] hidden blocks waiting for that neighbor
        boolean covers(int f, int row) {
            long[] w = face[f];
            int i = row >>> 6;
            return i < w.length && (w[i] & (1L << row)) != 0;
        }
    }

    /**
     * Access-ordered and synchronized; get() moves an entry to the end, so recently used neighbors
     * survive eviction.
     */
    private Map<Long, Edges> edges(String dim) {
        return edges.computeIfAbsent(dim, k -> Collections.synchronizedMap(
                new LinkedHashMap<Long, Edges>(256, 0.75f, true) {
                    protected boolean removeEldestEntry(Map.Entry<Long, Edges> e) { return size() > EDGE_LIMIT; }
                }));
    }

    /** Outcome of processing a chunk. classHash is null when the chunk could not be parsed.
     * use=true means the client may use its own terrain with the revealed ores and patches. */
    static final class Result {
        /**
         * Null class hash means the chunk could not be parsed and use stays false.
         */
        Long classHash;
        boolean use;
        String ores = "", patch = "";
        /**
         * verify, verifyBlocks and verifyLight are filled only when short section checksums were
         * used, so the client can check the unpatched sections with full hashes.
         */
        int patched; long verifyBlocks, verifyLight; boolean verify, verifyHasLight; // block/light checksums
        String shapeK, shapeS, shapeE, shapeQ; // shape hash, skin, block entities, skin patch
    }

    /**
     * Start value for mix(); the client must use the same value and steps to reach the same
     * checksum.
     */
    static final long MIX0 = 0xcbf29ce484222325L;

    /** Mixes a section index and hash into a running checksum. */
    static long mix(long v, int j, int h) {
        v ^= j * 0x9e3779b97f4a7c15L ^ ((long) h & 0xffffffffL);
        return v * 0x100000001b3L;
    }
    // Largest share of sections that may be patched (CRUX_SEED_PATCHSHARE, 0..1, default 1).
    private static final double PATCH_SHARE = share();
    // Section hashes over enclosed sections; CRUX_SEED_ENCLOSE=off disables.
    static final boolean ENCLOSE = !"off".equalsIgnoreCase(System.getenv("CRUX_SEED_ENCLOSE"));

    /** Enclosing is only used when the chunk layout has none of bits 7..10 set. */
    boolean enclose() { return ENCLOSE && (crux.host.chunkLayout() & 0x780) == 0; }

    /**
     * Values outside 0..1 are clamped; missing or unparsable values give 1.0, which allows every
     * section to be patched.
     */
    private static double share() {
        try {
            String v = System.getenv("CRUX_SEED_PATCHSHARE");
            return v == null ? 1.0 : Math.max(0, Math.min(1, Double.parseDouble(v)));
        } catch (NumberFormatException e) { return 1.0; }
    }

    // Light patching, off unless CRUX_SEED_LIGHTPATCH=on.
    static final boolean LIGHT_PATCH = "on".equals(System.getenv("CRUX_SEED_LIGHTPATCH"));

    /**
     * Overload for full-width section hashes.
     */
    Result process(UUID player, String dim, int cx, int cz, byte[] b, int off, int len, int layout,
                   Long want, int[] wantSecs) { return process(player, dim, cx, cz, b, off, len, layout, want, wantSecs, false); }

    /**
     * Uses the thread's scratch unless that scratch is already in use by an outer call, and always
     * clears busy again.
     */
    Result process(UUID player, String dim, int cx, int cz, byte[] b, int off, int len, int layout,
                   Long want, int[] wantSecs, boolean shortSecs) {
        Result res = new Result();
        Tables t = tables();
        if (t == null) return res;
        Work w = WORK.get();
        if (w.busy) w = new Work(); // re-entrant call: never reuse the outer scratch
        w.busy = true;
        try { return process(w, t, res, player, dim, cx, cz, b, off, len, layout, want, wantSecs, shortSecs); }
        finally { w.busy = false; }
    }

    /** Section scratch reused across a thread's chunks. */
    private static final class Work implements ChunkHash.Sections {
        boolean busy;
        int[][] pool = new int[32][];
        int used;
        int[] idx = new int[32];
        int[][] secs = new int[32][];
        int n;
        public int[] buffer() {
            // The pool doubles when full; earlier arrays stay in place for reuse.
            if (used == pool.length) pool = Arrays.copyOf(pool, used * 2);
            int[] a = pool[used];
            if (a == null) pool[used] = a = new int[4096];
            used++;
            return a;
        }
        public void section(int index, int[] ids) {
            if (n == idx.length) {
                idx = Arrays.copyOf(idx, n * 2);
                secs = Arrays.copyOf(secs, n * 2);
            }
            idx[n] = index;
            secs[n++] = ids;
        }
    }
    private static final ThreadLocal<Work> WORK = ThreadLocal.withInitial(Work::new);
    // Block edits for the chunk being processed: pairs of (section << 12 | index, id).
    static final ThreadLocal<int[]> CUR_EDITS = new ThreadLocal<>();
    final AtomicLong editHits = new AtomicLong(), editMiss = new AtomicLong(), editBlocks = new AtomicLong();

    /**
     * Main work: hash the chunk, decide whether the client may keep its terrain, collect visible
     * hidden blocks, store this chunk's edges, settle neighbors' pending blocks, and build
     * patches.
     */
    private Result process(Work w, Tables t, Result res, UUID player, String dim, int cx, int cz, byte[] b, int off, int len, int layout,
                           Long want, int[] wantSecs, boolean shortSecs) {
        // Resets the scratch; arrays from the previous chunk on this thread are reused.
        w.used = 0;
        w.n = 0;
        // Hashing by class also fills w with each section's state ids; a parse failure returns
        // with classHash null and use false.
        try { res.classHash = ChunkHash.of(b, off, len, layout, t.cls, w); }
        catch (IllegalArgumentException | ArrayIndexOutOfBoundsException e) { return res; }
        // Does the hash match once the client's edits are applied?
        int[] edits = CUR_EDITS.get();
        boolean byEdits = false;
        // Tried only when the plain hash differs, by hashing again with the client's edits
        // applied.
        if (edits != null && want != null && res.classHash.longValue() != want.longValue()) {
            try { byEdits = ChunkHash.of(b, off, len, layout, t.cls, null, edits) == want.longValue(); }
            catch (IllegalArgumentException | ArrayIndexOutOfBoundsException e) { byEdits = false; }
            (byEdits ? editHits : editMiss).incrementAndGet();
        }
        // A match with edits accepts the whole chunk without section comparison.
        if (byEdits) wantSecs = null;
        // top is the last reported section index and byY is indexed by section index, with null
        // for missing sections.
        int secN = w.n, top = secN == 0 ? 0 : w.idx[secN - 1];
        int[][] byY = new int[top + 1][];
        for (int i = 0; i < secN; i++) byY[w.idx[i]] = w.secs[i];
        int height = (top + 1) * 16;
        Map<Long, Edges> em = edges(dim);
        Edges mine = new Edges();
        mine.height = height;
        // One bit per block on each face: 24 sections give height 384, 6144 bits, 96 words.
        int words = (height * 16 + 63) >>> 6;
        for (int f = 0; f < 4; f++) mine.face[f] = new long[words];
        long[] f0 = mine.face[0], f1 = mine.face[1], f2 = mine.face[2], f3 = mine.face[3];
        BitSet cv = t.cover;
        // Fill the four side faces; block index is (y << 8) | (z << 4) | x.
        for (int sy = 0; sy <= top; sy++) {
            int[] s = byY[sy];
            if (s == null) continue;
            for (int y = 0; y < 16; y++) {
                int yb = y << 8;
                for (int a = 0; a < 16; a++) { // a is z on the x faces and x on the z faces
                    // Row for section 2, y 3, a 5 is 35 * 16 + 5 = 565: word 8, bit 53.
                    int row = (sy * 16 + y) * 16 + a, id;
                    long bit = 1L << row;
                    int wi = row >>> 6;
                    if ((id = s[yb | (a << 4)]) >= 0 && cv.get(id)) f0[wi] |= bit; // x=0
                    if ((id = s[yb | (a << 4) | 15]) >= 0 && cv.get(id)) f1[wi] |= bit; // x=15
                    if ((id = s[yb | a]) >= 0 && cv.get(id)) f2[wi] |= bit; // z=0
                    if ((id = s[yb | 0xf0 | a]) >= 0 && cv.get(id)) f3[wi] |= bit; // z=15
                }
            }
        }
        // Faces 0 to 3 are the -x, +x, -z and +z neighbors; the neighbor's touching face is f ^ 1.
        Edges[] nb = {em.get(key(cx - 1, cz)), em.get(key(cx + 1, cz)),
                em.get(key(cx, cz - 1)), em.get(key(cx, cz + 1))};
        if (SHELL_STAT) shellStat(t, byY, top, nb);
        BitSet patch = new BitSet();
        BitSet lightPatch = new BitSet();
        ChunkHash.Light light = null;
        if (ChunkCache.TESTING && want != null && res.classHash.longValue() != want.longValue()) {
            if (wantSecs == null) whyNoSecs.incrementAndGet();
            else if (wantSecs.length != secN && wantSecs.length != secN * 2 && wantSecs.length != secN * 2 + 2)
                if ((wantSecs.length > secN ? whySecMore : whySecLen).incrementAndGet() <= 30)
                    crux.host.log("srvtest why secs " + cx + "," + cz + " secN " + secN + " idx "
                            + Arrays.toString(Arrays.copyOf(w.idx, secN)) + " want " + wantSecs.length
                            + " short " + shortSecs);
        }
        // Section hashes are usable only in three lengths: secN, 2 * secN, or 2 * secN + 2, the
        // last also carrying light hashes at offset secN.
        if (want == null || wantSecs == null || secN == 0
                || wantSecs.length != secN && wantSecs.length != secN * 2 && wantSecs.length != secN * 2 + 2) {
            // No usable section hashes: only an exact match counts.
            if (want != null && (byEdits || res.classHash.longValue() == want.longValue()))
                res.use = true;
        } else {
            int[] full = new int[secN];
            // With enclose() the hashes are taken over ChunkHash.enclose's view of the sections.
            int[][] enc = enclose() ? ChunkHash.enclose(byY, t.cover) : byY;
            for (int i = 0; i < secN; i++) {
                int h = full[i] = ChunkHash.sectionHash(enc[w.idx[i]], t.cls);
                // Short checksums compare only the low byte: a server hash 0x1234ABCD matches a
                // client value 0xCD.
                if (shortSecs ? (h & 0xff) != wantSecs[i] : h != wantSecs[i]) patch.set(w.idx[i]);
            }
            // Light hashes are compared only with light patching on and only when the light data
            // has one entry per section.
            if (wantSecs.length == secN * 2 + 2 && LIGHT_PATCH) {
                try { light = ChunkHash.light(b, off, len, layout); }
                catch (IllegalArgumentException | ArrayIndexOutOfBoundsException e) { light = null; }
                if (light != null && light.sections == secN) {
                    int[] lh = light.hashes();
                    for (int i = 0; i < lh.length; i++)
                        if (shortSecs ? (lh[i] & 0xff) != wantSecs[secN + i] : lh[i] != wantSecs[secN + i])
                            lightPatch.set(i);
                } else light = null;
            }
            // More than 2/5 of the sections differ.
            boolean big = patch.cardinality() * 5 > secN * 2;
            // Every chunk with usable section hashes counts toward the player's record; LOD data
            // is recorded only when personal() returns true.
            if (personal(player, dim, big) && farView) lod().record(dim, cx, cz, big);
            // Exact match with nothing to patch.
            if (res.classHash.longValue() == want.longValue() && patch.isEmpty() && lightPatch.isEmpty())
                res.use = true;
            else if (patch.cardinality() <= secN * PATCH_SHARE) {
                res.use = true;
                if (shortSecs) { // short checksums: verify the unpatched sections with full hashes
                    long v = MIX0;
                    // Mixes full hashes of unpatched sections in index order, the order the client
                    // must follow.
                    for (int i = 0; i < secN; i++) if (!patch.get(w.idx[i])) v = mix(v, w.idx[i], full[i]);
                    res.verifyBlocks = v;
                    res.verify = true;
                    if (light != null) {
                        int[] lh = light.hashes();
                        long vl = MIX0;
                        for (int i = 0; i < lh.length; i++) if (!lightPatch.get(i)) vl = mix(vl, i, lh[i]);
                        res.verifyLight = vl;
                        res.verifyHasLight = true;
                    }
                }
            } else { patch.clear(); lightPatch.clear(); } // too much differs
        }
        // Collect visible hidden blocks. In patched sections they are only marked, the patch carries them.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int n = 0;
        Map<Integer, BitSet> shownIn = new HashMap<>(); // patched sy -> visible block indexes
        // Runs only when the client may keep its terrain. A hidden block shows if any neighbor is
        // not cover; above the top is open and below the world is covered.
        for (int sy = 0; sy <= top && res.use; sy++) {
            int[] s = byY[sy];
            if (s == null) continue;
            for (int i = 0; i < 4096; i++) {
                int id = s[i];
                if (id < 0 || id >= t.hide.length || t.hide[id] < 0) continue;
                int x = i & 15, z = (i >> 4) & 15, y = i >> 8, ay = sy * 16 + y;
                boolean shown = !at(t, byY, top, x, ay + 1, z) || !at(t, byY, top, x, ay - 1, z)
                        || x > 0 && !at(t, byY, top, x - 1, ay, z) || x < 15 && !at(t, byY, top, x + 1, ay, z)
                        || z > 0 && !at(t, byY, top, x, ay, z - 1) || z < 15 && !at(t, byY, top, x, ay, z + 1);
                // Only edge blocks reach this loop, and only while still unseen.
                for (int f = 0; f < 4 && !shown; f++) {
                    if (f == 0 && x != 0 || f == 1 && x != 15 || f == 2 && z != 0 || f == 3 && z != 15) continue;
                    Edges o = nb[f];
                    int along = f < 2 ? z : x; // matches the face bit coordinate
                    // A neighbor too short to cover this height, or not known yet, leaves the
                    // block pending on this chunk's face.
                    if (o != null && ay < o.height) {
                        if (!o.covers(f ^ 1, ay * 16 + along)) shown = true;
                    } else { // neighbor not known yet: decide when it arrives
                        if (mine.pending[f] == null) mine.pending[f] = new ArrayList<>();
                        mine.pending[f].add(new int[]{sy, i, id});
                    }
                }
                if (!shown) continue;
                // In patched sections the block is only marked, so the patch keeps its real id.
                if (patch.get(sy)) shownIn.computeIfAbsent(sy, k -> new BitSet(4096)).set(i);
                else { vi(out, sy); vi(out, i); vi(out, id); n++; }
            }
        }
        // Replaces any earlier edges of this chunk, including pending blocks left from an earlier
        // send.
        em.put(key(cx, cz), mine);
        // Shapes are considered only for chunks where the client sent no hash.
        if (want == null && SHAPE) shapeStat(t, res, player, dim, cx, cz, byY, top, nb, b, off, len, layout);
        // Neighbors' pending blocks on the shared face can be decided now.
        for (int f = 0; f < 4; f++) {
            Edges o = nb[f];
            int opp = f ^ 1; // the neighbor's face that touches this chunk
            if (o == null) continue;
            List<int[]> late = new ArrayList<>();
            synchronized (o) {
                // Each neighbor's pending list for the shared face is read and cleared under its
                // lock, so concurrent calls cannot both send the same blocks.
                if (o.pending[opp] == null) continue;
                for (int[] e : o.pending[opp]) {
                    int i = e[1], x = i & 15, z = (i >> 4) & 15, ay = e[0] * 16 + (i >> 8);
                    int along = f < 2 ? z : x;
                    // Blocks above this chunk's height are not sent and are dropped with the list.
                    if (ay < height && !mine.covers(f, ay * 16 + along)) late.add(e);
                }
                o.pending[opp] = null;
            }
            if (late.isEmpty()) continue;
            int ox = cx + (f == 0 ? -1 : f == 1 ? 1 : 0), oz = cz + (f == 2 ? -1 : f == 3 ? 1 : 0);
            // Sent to every player who has the neighbor masked, not only this player.
            send(dim, ox, oz, late, revealedLate);
        }
        // The flag tells the terrain tracker whether the chunk matched with nothing to patch.
        if (want != null) crux.terrain.natural(dim, cx, cz, res.use && patch.isEmpty() && lightPatch.isEmpty());
        if (!res.use) return res;
        // Marked as shaped when section hashes were enclosed and the chunk did not match exactly.
        mark(player, dim, cx, cz, enclose() && want != null && !byEdits && res.classHash.longValue() != want.longValue());
        if (byEdits) { // send edited blocks that differ from the client's and are not hidden
            // Edits are (section << 12 | index, id) pairs; a position in a missing section reads
            // as id 0.
            for (int q = 0; q + 1 < edits.length; q += 2) {
                int sy = edits[q] >>> 12, i = edits[q] & 0xfff;
                int[] sec = sy <= top ? byY[sy] : null;
                int id = sec == null ? 0 : sec[i];
                // Unchanged positions and hidden states are skipped, so an edit never reveals a
                // hidden block.
                if (id == edits[q + 1] || id >= 0 && id < t.hide.length && t.hide[id] >= 0) continue; // unchanged or hidden
                vi(out, sy);
                vi(out, i);
                vi(out, id);
                n++;
                editBlocks.incrementAndGet();
            }
        }
        // Payload is the count followed by the section, index, id triples.
        if (n > 0) {
            byte[] body = out.toByteArray();
            ByteArrayOutputStream all = new ByteArrayOutputStream(body.length + 4);
            vi(all, n);
            all.write(body, 0, body.length);
            revealed.addAndGet(n);
            res.ores = Base64.getEncoder().encodeToString(all.toByteArray());
        }
        // Block part: section count, then per section its index, run count and (id, length) runs;
        // ids 1, 1, 1, 5 start with runs (1, 3), (5, ...). Light part: section count, then per
        // section its index, a state byte and 2048 bytes for each state equal to 1.
        if (!patch.isEmpty() || !lightPatch.isEmpty()) { // run-length block sections with hidden blocks masked, then light
            ByteArrayOutputStream p = new ByteArrayOutputStream();
            vi(p, patch.cardinality());
            for (int sy = patch.nextSetBit(0); sy >= 0; sy = patch.nextSetBit(sy + 1)) {
                // A missing section is sent as 4096 blocks of id 0, one run.
                int[] s = byY[sy]; // null section is sent as all id 0
                BitSet shown = shownIn.get(sy); // visible hidden blocks keep their real id
                vi(p, sy);
                ByteArrayOutputStream runs = new ByteArrayOutputStream();
                int count = 0, run = -1, rl = 0;
                for (int i = 0; i < 4096; i++) {
                    int id = s == null ? 0 : s[i];
                    // Hidden blocks become their replacement unless marked shown.
                    if (id >= 0 && id < t.hide.length && t.hide[id] >= 0 && (shown == null || !shown.get(i))) id = t.hide[id];
                    if (id == run) { rl++; continue; }
                    if (rl > 0) { vi(runs, run); vi(runs, rl); count++; }
                    run = id;
                    rl = 1;
                }
                vi(runs, run);
                vi(runs, rl);
                count++;
                vi(p, count);
                byte[] rb = runs.toByteArray();
                p.write(rb, 0, rb.length);
            }
            // Offset where light data begins, used only for split statistics.
            int blockEnd = p.size(); // end of the block part, for test stats
            vi(p, lightPatch.cardinality());
            for (int i = lightPatch.nextSetBit(0); i >= 0; i = lightPatch.nextSetBit(i + 1)) {
                // ss and bs occupy the two low bit pairs of the state byte.
                int ss = light.state(0, i), bs = light.state(1, i);
                vi(p, i);
                p.write(ss | (bs << 2)); // sky and block light states; state 1 carries 2048 data bytes
                if (ss == 1) p.write(light.data(0, i), 0, 2048);
                if (bs == 1) p.write(light.data(1, i), 0, 2048);
            }
            lightSections.addAndGet(lightPatch.cardinality());
            res.patch = Base64.getEncoder().encodeToString(deflate(p.toByteArray()));
            if (ChunkCache.TESTING) {
                byte[] all = p.toByteArray();
                patchBlockZ.addAndGet(deflate(Arrays.copyOf(all, blockEnd)).length);
                patchLightZ.addAndGet(deflate(Arrays.copyOfRange(all, blockEnd, all.length)).length);
                (patch.isEmpty() ? patchOnlyLight : lightPatch.isEmpty() ? patchOnlyBlock : patchBoth).incrementAndGet();
            }
            // A patch of at least 2/3 of the deflated chunk is not worth it.
            if (res.patch.length() * 3L >= deflatedSize(b, off, len) * 2L) { res.use = false; res.patch = null; bigPatch.incrementAndGet(); return res; }
            // Only a block patch without light can be swapped for a shape skin.
            if (!patch.isEmpty() && lightPatch.isEmpty()
                    && shapePatch(t, res, player, dim, cx, cz, byY, top, nb, patch, layout, res.patch.length())) {
                // An empty string tells that the skin in shapeQ takes the patch's place.
                res.patch = ""; // the shape skin replaces the block patch
                mark(player, dim, cx, cz, true);
            }
            res.patched = patch.cardinality();
            patchedSections.addAndGet(res.patched);
            patchedChunks.incrementAndGet();
            // Adds 0 when the skin replaced the patch.
            patchBytes.addAndGet(res.patch.length());
        }
        return res;
    }

    /** Size of the data after default deflate. */
    static int deflatedSize(byte[] raw, int off, int len) {
        Deflater d = new Deflater(Deflater.DEFAULT_COMPRESSION);
        try {
            d.setInput(raw, off, len);
            d.finish();
            byte[] buf = new byte[16384];
            int n = 0;
            while (!d.finished()) n += d.deflate(buf);
            return n;
        } finally {
            d.end();
        }
    }

    /**
     * BEST_SPEED, unlike deflatedSize, so the two are not directly comparable.
     */
    private static byte[] deflate(byte[] raw) {
        Deflater d = new Deflater(Deflater.BEST_SPEED);
        try {
            d.setInput(raw);
            d.finish();
            ByteArrayOutputStream o = new ByteArrayOutputStream(raw.length / 2 + 64);
            byte[] buf = new byte[8192];
            while (!d.finished()) o.write(buf, 0, d.deflate(buf));
            return o.toByteArray();
        } finally {
            d.end();
        }
    }

    // Shells: chunks away from the player are sent with invisible cover blocks replaced by their section's most
    // common cover block. They are resent for real once the player comes near their surface.
    static final boolean SHELL = !"off".equals(System.getenv("CRUX_SHELL"));
    static final int SHELL_NEAR = (int) envLong("CRUX_SHELL_NEAR", 2); // within this many chunks players always get real data
    private final Set<UUID> shellCapable = ConcurrentHashMap.newKeySet();
    private final Map<UUID, Map<Long, Integer>> shells = new ConcurrentHashMap<>(); // player -> shelled chunk -> surface y
    /**
     * One-time passes: shell0 removes the key and returns the real chunk once after shellTick
     * asked for a resend.
     */
    private final Map<UUID, Set<Long>> forceReal = new ConcurrentHashMap<>();
    public final AtomicLong shellSent = new AtomicLong(), shellUpgrades = new AtomicLong(),
            shellIn = new AtomicLong(), shellOut = new AtomicLong();
    private long shellTickAt;

    /**
     * Shells are made only for players registered here.
     */
    void shellCapable(UUID p) { shellCapable.add(p); }

    /** Returns the chunk as a shell, or null to send it unchanged. */
    public byte[] shell(UUID player, String dim, int cx, int cz, byte[] b, int off, int len, int layout) {
        if (SHELL && shellCapable.contains(player)) {
            long t0 = System.nanoTime();
            try { return shell0(player, dim, cx, cz, b, off, len, layout); }
            finally { shellNs.addAndGet(System.nanoTime() - t0); shellCalls.incrementAndGet(); }
        }
        return null;
    }

    public final AtomicLong shellNs = new AtomicLong(), shellCalls = new AtomicLong();
    private byte[] shell0(UUID player, String dim, int cx, int cz, byte[] b, int off, int len, int layout) {
        long k = key(cx, cz);
        Set<Long> fr = forceReal.get(player);
        // Consumes the pass, so the next send of this chunk may be a shell again.
        if (fr != null && fr.remove(k)) return null;
        CPlayer p = crux.host.player(player);
        // Chebyshev distance: with the player in chunk (0, 0), chunk (2, -1) is at 2 and is sent
        // real; (3, 0) may become a shell.
        if (p == null || Math.max(Math.abs(cx - (p.x() >> 4)), Math.abs(cz - (p.z() >> 4))) <= SHELL_NEAR) return null;
        Tables t = tables();
        if (t == null) return null;
        List<int[]> secs = new ArrayList<>();
        // Sections are placed by arrival order in the list, not by the index argument of the
        // callback.
        try { ChunkHash.of(b, off, len, layout, null, (i, ids) -> secs.add(ids)); }
        catch (RuntimeException e) { return null; }
        int top = secs.size() - 1;
        if (top < 0) return null;
        int[][] byY = secs.toArray(new int[0][]);
        // Record this chunk's edges if not known yet.
        Map<Long, Edges> em = edges(dim);
        // putIfAbsent leaves edges stored by process() untouched.
        em.putIfAbsent(k, edgesOf(t, byY, top));
        Edges[] nb = {em.get(key(cx - 1, cz)), em.get(key(cx + 1, cz)), em.get(key(cx, cz - 1)), em.get(key(cx, cz + 1))};
        int[][] out = new int[byY.length][];
        long hidden = 0;
        int solidTop = -1;
        for (int sy = 0; sy <= top; sy++) {
            int[] sec = byY[sy];
            if (sec == null) continue;
            int fill;
            // A section of one state has nothing to replace, but still counts toward solidTop when
            // that state is cover.
            if (SHELL_FAST) {
                int first = sec[0];
                boolean one = true;
                for (int q = 1; q < 4096; q++) if (sec[q] != first) { one = false; break; }
                if (one) {
                    if (first >= 0 && t.cover.get(first)) solidTop = sy;
                    continue; // uniform section: nothing to replace
                }
                int[] cnt = SHELL_CNT.get();
                int[] seen = SHELL_SEEN.get();
                int ns = 0, best = -1, bestN = 0;
                boolean tie = false;
                for (int id : sec) {
                    if (id < 0 || !t.cover.get(id)) continue;
                    // Grows the thread's counts array for large ids and stores it back for later
                    // calls.
                    if (id >= cnt.length) { cnt = Arrays.copyOf(cnt, Math.max(id + 1, cnt.length * 2)); SHELL_CNT.set(cnt); }
                    if (cnt[id]++ == 0) {
                        if (ns == seen.length) { seen = Arrays.copyOf(seen, ns * 2); SHELL_SEEN.set(seen); }
                        seen[ns++] = id;
                    }
                }
                for (int i = 0; i < ns; i++) {
                    int c = cnt[seen[i]];
                    if (c > bestN) { bestN = c; best = seen[i]; tie = false; }
                    else if (c == bestN) tie = true;
                }
                for (int i = 0; i < ns; i++) cnt[seen[i]] = 0;
                if (ns == 0) continue;
                solidTop = sy;
                // On a tie the HashMap-based maximum is used, so both counting paths pick the same
                // fill block.
                if (tie) { // on a tie pick the same block as the map-based count
                    Map<Integer, Integer> freq = new HashMap<>();
                    for (int id : sec) if (id >= 0 && t.cover.get(id)) freq.merge(id, 1, Integer::sum);
                    fill = Collections.max(freq.entrySet(), Map.Entry.comparingByValue()).getKey();
                } else fill = best;
            } else {
                Map<Integer, Integer> freq = new HashMap<>();
                for (int id : sec) if (id >= 0 && t.cover.get(id)) freq.merge(id, 1, Integer::sum);
                if (freq.isEmpty()) continue; // no cover blocks in this section
                solidTop = sy;
                fill = Collections.max(freq.entrySet(), Map.Entry.comparingByValue()).getKey();
            }
            int[] n = null;
            // Invisible cover blocks other than the fill become the fill; the section is copied on
            // the first change, and a null out entry means the section stays as is.
            for (int q = 0; q < 4096; q++) {
                int id = sec[q];
                if (id == fill || id < 0 || !t.cover.get(id)) continue;
                int x = q & 15, z2 = (q >> 4) & 15, ay = sy * 16 + (q >> 8);
                boolean vis = !at(t, byY, top, x, ay + 1, z2) || !at(t, byY, top, x, ay - 1, z2)
                        || x > 0 && !at(t, byY, top, x - 1, ay, z2) || x < 15 && !at(t, byY, top, x + 1, ay, z2)
                        || z2 > 0 && !at(t, byY, top, x, ay, z2 - 1) || z2 < 15 && !at(t, byY, top, x, ay, z2 + 1)
                        || x == 0 && edgeOpen(nb[0], 1, ay, z2) || x == 15 && edgeOpen(nb[1], 0, ay, z2)
                        || z2 == 0 && edgeOpen(nb[2], 3, ay, x) || z2 == 15 && edgeOpen(nb[3], 2, ay, x);
                if (vis) continue;
                if (n == null) n = sec.clone();
                n[q] = fill;
                hidden++;
            }
            out[sy] = n;
        }
        // Fewer than 256 replaced blocks across the chunk: sent unchanged.
        if (hidden < 256) return null; // too little replaced to be worth a shell
        byte[] r = ChunkHash.rewriteBlocks(b, off, len, layout, out);
        if (r == null) return null;
        // Top of the highest section with cover: minY -64 and solidTop 7 give -64 + 128 = 64.
        int surfY = crux.host.minY(p.world()) + (solidTop + 1) * 16;
        // shellTick later checks the player's height against this surface.
        shells.computeIfAbsent(player, x -> new ConcurrentHashMap<>()).put(k, surfY);
        mark(player, dim, cx, cz, true);
        shellSent.incrementAndGet();
        shellIn.addAndGet(len);
        shellOut.addAndGet(r.length);
        return r;
    }

    /**
     * Same face packing as in process(), without pending blocks.
     */
    private static Edges edgesOf(Tables t, int[][] byY, int top) {
        Edges mine = new Edges();
        mine.height = (top + 1) * 16;
        int words = (mine.height * 16 + 63) >>> 6;
        for (int f = 0; f < 4; f++) mine.face[f] = new long[words];
        long[] f0 = mine.face[0], f1 = mine.face[1], f2 = mine.face[2], f3 = mine.face[3];
        BitSet cv = t.cover;
        for (int sy = 0; sy <= top; sy++) {
            int[] sec = byY[sy];
            if (sec == null) continue;
            for (int y = 0; y < 16; y++) {
                int yb = y << 8;
                for (int a = 0; a < 16; a++) {
                    int row = (sy * 16 + y) * 16 + a, id;
                    long bit = 1L << row;
                    int wi = row >>> 6;
                    if ((id = sec[yb | (a << 4)]) >= 0 && cv.get(id)) f0[wi] |= bit;
                    if ((id = sec[yb | (a << 4) | 15]) >= 0 && cv.get(id)) f1[wi] |= bit;
                    if ((id = sec[yb | a]) >= 0 && cv.get(id)) f2[wi] |= bit;
                    if ((id = sec[yb | 0xf0 | a]) >= 0 && cv.get(id)) f3[wi] |= bit;
                }
            }
        }
        return mine;
    }

    /** Stops tracking a chunk as a shell for this player. */
    void shellUndo(UUID player, int cx, int cz) {
        Map<Long, Integer> m = shells.get(player);
        if (m != null) m.remove(key(cx, cz));
    }

    /**
     * Runs at most every 500 ms; drops state for players gone from the host.
     */
    private void shellTick() {
        long now = System.currentTimeMillis();
        if (shells.isEmpty() || now - shellTickAt < 500) return;
        shellTickAt = now;
        for (Map.Entry<UUID, Map<Long, Integer>> e : shells.entrySet()) {
            CPlayer p = crux.host.player(e.getKey());
            if (p == null) { shells.remove(e.getKey()); continue; }
            int pcx = p.x() >> 4, pcz = p.z() >> 4, py = p.y();
            for (Iterator<Map.Entry<Long, Integer>> it = e.getValue().entrySet().iterator(); it.hasNext(); ) {
                Map.Entry<Long, Integer> c = it.next();
                long k = c.getKey();
                int cx = (int) (k >> 32), cz = (int) k;
                int d = Math.max(Math.abs(cx - pcx), Math.abs(cz - pcz));
                // Shells more than 48 chunks away are forgotten and never upgraded.
                if (d > 48) { it.remove(); continue; }
                // Player near the chunk and below its surface + 24: resend the real chunk.
                if (d > SHELL_NEAR || py >= c.getValue() + 24) continue;
                // With surface 64, a player within SHELL_NEAR chunks at y 87 triggers the resend;
                // at y 88 they do not.
                it.remove();
                // Added before the resend, so the resent chunk passes through shell0 unchanged.
                forceReal.computeIfAbsent(e.getKey(), x -> ConcurrentHashMap.newKeySet()).add(k);
                shellUpgrades.incrementAndGet();
                crux.host.resendChunk(p, cx, cz);
            }
        }
    }

    // Test stats: how much shells would save. Opt-in with CRUX_SHELL_STAT=on.
    static final boolean SHELL_STAT = ChunkCache.TESTING && "on".equals(System.getenv("CRUX_SHELL_STAT"));
    public final AtomicLong shellOrigZ = new AtomicLong(), shellZ = new AtomicLong(),
            shellChunks = new AtomicLong(), shellBlocks = new AtomicLong(), shellHidden = new AtomicLong();
    /**
     * Estimates shell savings by writing each id as two bytes before and after replacement and
     * comparing deflated sizes.
     */
    private void shellStat(Tables t, int[][] byY, int top, Edges[] nb) {
        ByteArrayOutputStream a = new ByteArrayOutputStream(), b = new ByteArrayOutputStream();
        long hidden = 0, blocks = 0;
        for (int sy = 0; sy <= top; sy++) {
            int[] sec = byY[sy];
            if (sec == null) continue;
            Map<Integer, Integer> freq = new HashMap<>();
            for (int id : sec) if (id >= 0 && t.cover.get(id)) freq.merge(id, 1, Integer::sum);
            int fill = freq.isEmpty() ? 0 : Collections.max(freq.entrySet(), Map.Entry.comparingByValue()).getKey();
            for (int p = 0; p < 4096; p++) {
                int id = sec[p];
                int out = id;
                blocks++;
                if (id >= 0 && t.cover.get(id)) {
                    int x = p & 15, z2 = (p >> 4) & 15, ay = sy * 16 + (p >> 8);
                    boolean vis = !at(t, byY, top, x, ay + 1, z2) || !at(t, byY, top, x, ay - 1, z2)
                            || x > 0 && !at(t, byY, top, x - 1, ay, z2) || x < 15 && !at(t, byY, top, x + 1, ay, z2)
                            || z2 > 0 && !at(t, byY, top, x, ay, z2 - 1) || z2 < 15 && !at(t, byY, top, x, ay, z2 + 1)
                            || x == 0 && edgeOpen(nb[0], 1, ay, z2) || x == 15 && edgeOpen(nb[1], 0, ay, z2)
                            || z2 == 0 && edgeOpen(nb[2], 3, ay, x) || z2 == 15 && edgeOpen(nb[3], 2, ay, x);
                    if (!vis) { out = fill; hidden++; }
                }
                a.write(id >> 8); a.write(id);
                b.write(out >> 8); b.write(out);
            }
        }
        byte[] ab = a.toByteArray(), bb = b.toByteArray();
        shellOrigZ.addAndGet(deflatedSize(ab, 0, ab.length));
        shellZ.addAndGet(deflatedSize(bb, 0, bb.length));
        shellChunks.incrementAndGet();
        shellBlocks.addAndGet(blocks);
        shellHidden.addAndGet(hidden);
    }

    /**
     * True means cover. Below the world counts as covered; above the top section or in a missing
     * section counts as open.
     */
    private static boolean at(Tables t, int[][] byY, int top, int x, int ay, int z) {
        if (ay < 0) return true; // below the world counts as covered
        int sy = ay >> 4;
        if (sy > top) return false;
        int[] s = byY[sy];
        if (s == null) return false;
        int id = s[((ay & 15) << 8) | (z << 4) | x];
        return id >= 0 && t.cover.get(id);
    }

    private void mark(UUID player, String dim, int cx, int cz) { mark(player, dim, cx, cz, false); }
    /**
     * A dimension change clears both sets; shaped is set or cleared each time a chunk is marked.
     */
    private void mark(UUID player, String dim, int cx, int cz, boolean shaped) {
        Masked m = masked.computeIfAbsent(player, k -> new Masked());
        synchronized (m) {
            if (!dim.equals(m.dim)) { m.dim = dim; m.chunks.clear(); m.shaped.clear(); }
            m.chunks.put(key(cx, cz), Boolean.TRUE);
            if (shaped) m.shaped.add(key(cx, cz)); else m.shaped.remove(key(cx, cz));
        }
    }

    /** A shaped chunk was sent to the player. */
    void shapedSent(UUID player, String dim, int cx, int cz, int bytes) {
        // Marks the chunk as masked and shaped for later reveals.
        mark(player, dim, cx, cz, true);
        shapeSent.incrementAndGet();
        shapeSentBytes.addAndGet(bytes);
    }

    /** Whether any player holds this chunk as a shaped one. */
    private boolean anyShaped(String dim, long k) {
        // Scans every player; each Masked is locked while read.
        for (Masked m : masked.values()) synchronized (m) {
            if (dim.equals(m.dim) && m.shaped.contains(k)) return true;
        }
        return false;
    }

    /** The chunk was sent with real bytes; stop tracking it as masked. */
    void real(UUID player, int cx, int cz) {
        // Only the masked set is changed; the shaped mark stays.
        Masked m = masked.get(player);
        if (m == null) return;
        synchronized (m) { m.chunks.remove(key(cx, cz)); }
    }

    /**
     * Per player: chunks sent masked, access-ordered so recently touched ones survive past 6000,
     * and chunks sent shaped, insertion-ordered with the same cap.
     */
    private static final class Masked {
        String dim;
        final Set<Long> shaped = Collections.newSetFromMap(new LinkedHashMap<Long, Boolean>(64, 0.75f, false) {
            protected boolean removeEldestEntry(Map.Entry<Long, Boolean> e) { return size() > 6000; }
        });
        final Map<Long, Boolean> chunks = new LinkedHashMap<Long, Boolean>(256, 0.75f, true) {
            protected boolean removeEldestEntry(Map.Entry<Long, Boolean> e) { return size() > 6000; }
        };
    }

    /** Sends revealed blocks of a chunk to every player that has it masked. */
    private void send(String dim, int cx, int cz, List<int[]> list, AtomicLong counter) {
        // One co message with a count and section, index, id triples; the counter adds the list
        // size once per player who receives it.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        vi(out, list.size());
        for (int[] e : list) {
            vi(out, e[0]); vi(out, e[1]); vi(out, e[2]);
        }
        byte[] msg = ("{\"t\":\"co\",\"x\":" + cx + ",\"z\":" + cz + ",\"o\":\""
                + Base64.getEncoder().encodeToString(out.toByteArray()) + "\"}").getBytes(StandardCharsets.UTF_8);
        long k = key(cx, cz);
        for (Map.Entry<UUID, Masked> e : masked.entrySet()) {
            Masked m = e.getValue();
            boolean has;
            synchronized (m) { has = dim.equals(m.dim) && m.chunks.containsKey(k); }
            if (!has) continue;
            CPlayer p = crux.host.player(e.getKey());
            if (p != null && crux.host.apiPayload(p, msg)) counter.addAndGet(list.size());
        }
    }

    /** A block changed: reveal neighbors that became visible to players that have the chunk masked. */
    public void changed(String world, String dim, int x, int y, int z) {
        if (farView) lod().edit(dim, x, z);
        // Quick exit when no player holds this chunk, or a bordering chunk at an edge, masked.
        if (masked.isEmpty() || !anyMasked(dim, x, z)) return;
        Tables t = tables();
        if (t == null) return;
        int here = crux.host.blockIdAt(world, x, y, z);
        if (here >= 0 && t.cover.get(here)) return; // still covered: nothing new is visible
        int[][] d = {{1, 0, 0}, {-1, 0, 0}, {0, 1, 0}, {0, -1, 0}, {0, 0, 1}, {0, 0, -1}};
        Map<Long, List<int[]>> by = new HashMap<>();
        for (int[] o : d) {
            int nx = x + o[0], ny = y + o[1], nz = z + o[2];
            int id = crux.host.blockIdAt(world, nx, ny, nz);
            // Hidden blocks, or any block in a shaped chunk, whose hidden form is not a non-cover block.
            if (id < 0) continue;
            // Only hidden states, or any block in a chunk some player holds as shaped, are
            // candidates.
            if (!((id < t.hide.length && t.hide[id] >= 0) || anyShaped(dim, key(nx >> 4, nz >> 4)))) continue;
            // A hidden state whose replacement is not cover, such as flowing water shown as air,
            // is skipped unless the chunk is shaped.
            if (!(id >= t.hide.length || t.hide[id] < 0 || t.cover.get(t.hide[id])
                    || anyShaped(dim, key(nx >> 4, nz >> 4)))) continue;
            // Non-hidden blocks are skipped when another open neighbor already shows them.
            if (id < t.hide.length && t.hide[id] >= 0 || !seenElsewhere(world, t, nx, ny, nz, x, y, z)) {
                // Section index is counted from the world's minimum height.
                int sy = Math.floorDiv(ny - crux.host.minY(world), 16);
                int i = (Math.floorMod(ny, 16) << 8) | (Math.floorMod(nz, 16) << 4) | Math.floorMod(nx, 16);
                by.computeIfAbsent(key(nx >> 4, nz >> 4), k -> new ArrayList<>()).add(new int[]{sy, i, id});
            } else revealSkipped.incrementAndGet();
        }
        by.forEach((k, list) -> send(dim, (int) (k >> 32), (int) k.longValue(), list, revealedDug));
    }

    public final AtomicLong revealSkipped = new AtomicLong(); // blocks not sent because another open side already showed them

    // Whether the block at (nx, ny, nz) has an open neighbor other than the changed position.
    private boolean seenElsewhere(String world, Tables t, int nx, int ny, int nz, int cx, int cy, int cz) {
        // The changed position is skipped; any other neighbor that is not cover means the block
        // was already visible.
        int[][] d = {{1, 0, 0}, {-1, 0, 0}, {0, 1, 0}, {0, -1, 0}, {0, 0, 1}, {0, 0, -1}};
        for (int[] o : d) {
            int ax = nx + o[0], ay = ny + o[1], az = nz + o[2];
            if (ax == cx && ay == cy && az == cz) continue;
            int id = crux.host.blockIdAt(world, ax, ay, az);
            if (id >= 0 && !t.cover.get(id)) return true;
        }
        return false;
    }

    /**
     * Positions on a chunk border also match the neighboring chunk, since a change there can
     * expose blocks across the edge.
     */
    private boolean anyMasked(String dim, int x, int z) {
        int cx = x >> 4, cz = z >> 4, lx = x & 15, lz = z & 15;
        for (Masked m : masked.values()) synchronized (m) {
            if (!dim.equals(m.dim)) continue;
            if (m.chunks.containsKey(key(cx, cz))
                    || lx == 0 && m.chunks.containsKey(key(cx - 1, cz)) || lx == 15 && m.chunks.containsKey(key(cx + 1, cz))
                    || lz == 0 && m.chunks.containsKey(key(cx, cz - 1)) || lz == 15 && m.chunks.containsKey(key(cx, cz + 1)))
                return true;
        }
        return false;
    }

    /** Whether a pack contains worldgen, dimension or dimension_type data. */
    public static boolean changesWorldgen(Path pack) {
        try {
            if (Files.isDirectory(pack)) {
                try (java.util.stream.Stream<Path> w = Files.walk(pack, 4)) {
                    return w.anyMatch(f -> worldgenPath(pack.relativize(f).toString().replace('\\', '/')));
                }
            }
            if (Files.isRegularFile(pack)) {
                try (ZipFile z = new ZipFile(pack.toFile())) {
                    Enumeration<? extends ZipEntry> en = z.entries();
                    while (en.hasMoreElements()) if (worldgenPath(en.nextElement().getName())) return true;
                }
            }
            return false;
        } catch (IOException | RuntimeException e) {
            return true; // unreadable pack: assume it changes generation
        }
    }

    /**
     * Matches data/<namespace>/worldgen|dimension|dimension_type/...:
     * "data/minecraft/worldgen/biome/a.json" matches, "data/minecraft/tags/a.json" does not.
     */
    private static boolean worldgenPath(String p) {
        String[] t = p.split("/");
        return t.length >= 3 && t[0].equals("data")
                && (t[2].equals("worldgen") || t[2].equals("dimension") || t[2].equals("dimension_type"));
    }

    /**
     * Cache of host block ids by state string, negative results included; past 50000 entries new
     * lookups go to the host every time.
     */
    private final Map<String, Integer> ids = new ConcurrentHashMap<>();

    private int id(String state) {
        if (state == null) return -1;
        Integer v = ids.get(state);
        if (v == null) {
            v = crux.host.blockId(state);
            if (ids.size() < 50000) ids.put(state, v);
        }
        return v;
    }

    /**
     * x in the high 32 bits, z in the low 32: (1, -1) gives 0x00000001FFFFFFFF.
     */
    private static long key(int x, int z) {
        return ((long) x << 32) | (z & 0xffffffffL);
    }

    /**
     * Unsigned varint: 300 gives AC 02; negative values take five bytes because of the unsigned
     * shift.
     */
    private static void vi(ByteArrayOutputStream o, int v) {
        while ((v & ~0x7f) != 0) {
            o.write((v & 0x7f) | 0x80);
            v >>>= 7;
        }
        o.write(v);
    }

    /**
     * Null becomes "" before quoting.
     */
    private static String q(String s) {
        return CruxServerCore.quote(s == null ? "" : s);
    }

    /**
     * One-line counter summary; averages of -1 mean nothing measured yet.
     */
    String stat() {
        return "seed info " + sentInfo.get() + " usedMasked " + usedMasked.get() + " patched " + patchedChunks.get()
                + " sections " + patchedSections.get() + " light " + lightSections.get()
                + " patchKB " + patchBytes.get() / 1024 + " bigPatch " + bigPatch.get()
                + " whyNoSecs " + whyNoSecs.get() + " whySecLen " + whySecLen.get() + " whySecMore " + whySecMore.get()
                + " patchBlockKB " + patchBlockZ.get() / 1024 + " patchLightKB " + patchLightZ.get() / 1024
                + " onlyLight " + patchOnlyLight.get() + " onlyBlock " + patchOnlyBlock.get() + " both " + patchBoth.get()
                + " revealed " + revealed.get() + " late " + revealedLate.get() + " dug " + revealedDug.get() + " revealSkip " + revealSkipped.get() + relayStat()
                + " genCalls " + genCalls.get() + " decoCalls " + decoCalls.get() + " decoFar " + decoFar.get() + " decoDim " + decoDim.get()
                + " orders " + ordersSent.get() + " orderMsgs " + orderMsgs.get() + " orderKB " + orderBytes.get() / 1024
                + " hold " + holdChunks.get() + " holdOk " + holdOk.get() + " holdTimeout " + holdTimeout.get() + " holdSkip " + holdSkip.get() + " holdNoShape " + holdNoShape.get()
                + " shellSent " + shellSent.get() + " shellMs " + (shellCalls.get() == 0 ? -1 : Math.round(shellNs.get() / 10000.0 / shellCalls.get()) / 100.0) + " shellUpgrades " + shellUpgrades.get()
                + " shellKB " + shellIn.get() / 1024 + "->" + shellOut.get() / 1024
                + (SHELL_STAT ? " shellChunks " + shellChunks.get() + " shellRatio "
                + (shellOrigZ.get() == 0 ? -1 : Math.round(shellZ.get() * 1000.0 / shellOrigZ.get()) / 1000.0)
                + " shellHidden " + (shellBlocks.get() == 0 ? -1 : Math.round(shellHidden.get() * 1000.0 / shellBlocks.get()) / 1000.0) : "")
                + " holdAvgMs " + ((holdOk.get() + holdTimeout.get()) == 0 ? 0 : holdMs.get() / (holdOk.get() + holdTimeout.get()))
                + " holdNear " + holdNear.get()
                + " shapeTaken " + shapeTaken.get() + " shapeHit " + shapeHit.get() + " shapeMiss " + shapeMiss.get()
                + " shapeDiffKB " + shapeDiffZ.get() / 1024 + " shapeFullKB " + shapeFullZ.get() / 1024
                + " shapeBlocks " + shapeBlocks.get() + " shapeShownOre " + shapeShown.get()
                + " shapeSkinKB " + shapeSkinZ.get() / 1024 + " shapeSkinBlocks " + shapeSkinBlocks.get()
                + " shapeSent " + shapeSent.get() + " shapeSentKB " + shapeSentBytes.get() / 1024
                + " shapeMissed " + shapeMissed.get()
                + " shapeHold " + shapeHoldN.get() + " shapeHoldOk " + shapeHoldOk.get()
                + " shapeHoldTimeout " + shapeHoldTimeout.get() + " shapeHoldSkip " + shapeHoldSkip.get()
                + " shapeHoldAvgMs " + (shapeHoldN.get() == 0 ? 0 : shapeHoldMs.get() / shapeHoldN.get())
                + " lateShape " + lateShape + " shapePatched " + shapePatched.get() + " shapePatchOldKB " + shapePatchOld.get() / 1024
                + " shapePatchNewKB " + shapePatchNew.get() / 1024;
    }

    /**
     * Names of the built-in hidden states in table order, without duplicates.
     */
    static Set<String> names() {
        Set<String> s = new LinkedHashSet<>();
        for (String[] h : HIDE) s.add(h[0]);
        return s;
    }
}
