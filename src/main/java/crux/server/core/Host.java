package crux.server.core;

import crux.server.CruxServerCore;

import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.function.Predicate;

/** The seam to one Minecraft platform. */
public interface Host extends CruxServerCore.Platform {

    /** Stable feature names — see {@link #supports}. */
    String F_MODERATION = "moderation";
    /**
     * These strings are the names passed to supports, so a renamed value no longer matches what a
     * platform checks.
     */
    String F_PERMS = "perms";
    String F_PROTECT = "protect";
    String F_BLOCKLOG = "blocklog";
    String F_TAB = "tab";
    String F_PANEL = "panel";
    String F_WORLDS = "worlds";
    String F_PREGEN = "pregen";
    String F_BUILD = "build";
    String F_STREAM = "stream";
    String F_DISCORD = "discord";
    String F_SCHEDULE = "schedule";
    String F_NETWORK = "network";
    String F_RTP = "rtp";
    String F_ITEMS = "items";
    String F_GHOST = "ghost";

    /** Which server family this is. */
    String kind();

    /** Whether {@code feature} is implemented on this platform. */
    boolean supports(String feature);

    Path dataDir();

    List<CPlayer> players();
    CPlayer player(UUID id);
    CPlayer player(String name);
    /** An offline player's id by name. */
    UUID offlineId(String name);

    void broadcast(String message);

    /** Run on the main server thread. */
    void runSync(Runnable task);

    /** Repeat on the server thread; the returned runnable cancels it. */
    Runnable repeat(int intervalTicks, Runnable task);

    double tps();
    double mspt();
    int maxPlayers();

    void saveAll();
    void shutdown(String reason);
    void motd(String motd);

    // ---- permissions ----

    /** Put one player on the nameplate team {@code team}, shown with {@code prefix} and {@code suffix}. */
    void prefix(CPlayer player, String team, String prefix, String suffix);

    // ---- tab list ----

    void tabHeaderFooter(CPlayer player, String header, String footer);

    // ---- world ----

    /** Namespaced block id at a coordinate, e.g. {@code minecraft:stone}. */
    String block(String world, int x, int y, int z);
    boolean setBlock(String world, int x, int y, int z, String blockId);

    /** Outline a cuboid for a player. */
    void outline(CPlayer player, String world, int x1, int y1, int z1, int x2, int y2, int z2);

    /** Show planned block states at the given positions to a player. Default no-op. */
    default void ghost(CPlayer player, String world, List<int[]> positions, List<String> blockIds) { }

    /** Generate a chunk; the default reports success. */
    default boolean generate(String world, int cx, int cz) {
        // Reports success without generating anything, so callers cannot tell an unsupported
        // platform from a real result.
        return true;
    }

    /** Worlds known to the server right now. */
    Set<String> worlds();

    /** Set a gamerule in every known world through console commands. */
    default void gamerule(String rule, String value) {
        // Issues one command per world currently known. With the default no-op console, this does
        // nothing.
        for (String w : worlds()) {
            console("execute in " + Remote.dim(w) + " run gamerule " + rule + " " + value);
        }
    }

    // ---- GUI ----

    void openPanel(CPlayer player, Panel panel);

    /** Open another player's inventory for a viewer. Returns false when unsupported. */
    default boolean inventory(CPlayer viewer, CPlayer owner) { return false; }

    /** Fired when a player's resolved permission nodes arrive. Default no-op. */
    default void onPerms(CPlayer player, List<String> nodes) { }

    /** Paint a sidebar scoreboard with {@code lines} under {@code title}. Default no-op. */
    default void sidebar(String title, List<String> lines) { }

    /** Chunks to force-load for this node; empty by default. */
    default List<String> forcedChunks() { return List.of(); }

    // ---- holograms (styled text above the world) ----

    /** Display the styled lines for a hologram id; returns false when unsupported. */
    default boolean holoShow(String id, String world, double x, double y, double z, List<String> lines) { return false; }

    /** Remove every Crux-managed hologram. */
    default void holoClear() { }

    // ---- maintenance ----

    /**
     * Remove all but {@code perChunk} mobs per chunk (lag cleanup). Returns the count removed,
     * or -1 when unsupported.
     */
    default int cullMobs(int perChunk) { return -1; }

    /** Remove every ground item. Returns the count, or -1 when unsupported. */
    default int clearItems() { return -1; }

    // ---- placeholders / extensions ----

    /** Resolve placeholders in {@code text} for a player; identity by default. */
    default String placeholders(CPlayer player, String text) { return text; }

    /** Whether this host routes extension payloads into Crux. */
    default boolean canApiPayload() { return false; }

    /** Send {@code data} over the Crux extension channel; false when unsupported. */
    default boolean apiPayload(CPlayer player, byte[] data) { return false; }

    /** Run a console command as the console sender. */
    default void console(String command) { }

    /** Whether a plugin by this name is installed. */
    default boolean hasPlugin(String id) { return false; }

    /** Whether this player holds operator rights on the host. */
    default boolean isOp(UUID id) { return false; }

    /** The server's root directory. */
    default Path root() { return Path.of("."); }

    /**
     * Execute a world operation. Returns the command the platform ran, or {@code null} when the op
     * is not handled.
     */
    default String worldOp(CPlayer who, String op, String name, String arg) { return null; }

    /** The installed plugin/mod ids — best-effort, may be empty. */
    default List<String> pluginList() { return List.of(); }

    /** Lag report lines for the top {@code top} entries — best-effort, may be empty. */
    default List<String> lag(int top) { return List.of(); }

    /** Mark a player away or back; false when unsupported. */
    default boolean away(CPlayer p, boolean afk) { return false; }

    /** Seed information for a dimension, or null when unavailable. */
    default String[] seedInfo(String dim) { return null; }

    /** The server fingerprint, or null when unavailable. */
    default Fingerprint fingerprint() { return null; }

    /** Whether the fingerprint is cheap to compute on this host. */
    default boolean fingerprintCheap() { return false; }

    /** Extra usernames to treat as hidden; empty by default. */
    default List<String> extraHidden() { return Collections.emptyList(); }

    /** The registry id of a block state string, or -1 when it has none on this runtime. */
    default int blockId(String blockId) { return -1; }

    /** The registry id of the block at a coordinate; defaults through {@link #block} and {@link #blockId}. */
    default int blockIdAt(String world, int x, int y, int z) { return blockId(block(world, x, y, z)); }

    // ---- chunks ----

    /** Whether the column {@code (x, z)} is claimed. Default {@code false}. */
    default boolean claimed(String world, int x, int z) { return false; }

    /** Lowest block y for a world. Default 0. */
    default int minY(String world) { return 0; }

    /** Whether this host reads and writes chunks through the cache. */
    default boolean chunkCache() { return false; }

    /** How a generated chunk is set back into the server; 0 by default. */
    default int chunkLayout() { return 0; }

    /** Whether the generator runs the full decoration pass on this host. */
    default boolean decorationOrder() { return false; }

    /** The {@code dim} token a chunk-cache packet names for {@code world}. Defaults to {@code Remote.dim}. */
    default String cacheDim(String world) {
        // Must name worlds the same way the chunk-cache packets expect; the default reuses the
        // console dimension token.
        return Remote.dim(world);
    }

    /** Whether chunk filling is supported on this host. */
    default boolean fillSupported() {
        return false;
    }

    /** Whether a chunk exists around the given column. Default resolves false. */
    default CompletableFuture<Boolean> fillExists(String dim, int cx, int cz, int margin) {
        // An already completed false, so callers that chain on it run at once.
        return CompletableFuture.completedFuture(false);
    }

    /** Whether chunk filling may generate chunks on this host. */
    default boolean fillGenSupported() {
        return false;
    }

    /** Force-load a chunk, or release one. Default no-op. */
    default void fillLoad(String dim, int cx, int cz, boolean on) {
    }

    /** The encoded bytes of a chunk, or null when unavailable. */
    default byte[] fillBytes(String dim, int cx, int cz) {
        // Null means no bytes are available; callers must not treat it as an empty chunk.
        return null;
    }

    /** The player's own view distance, in chunks, or -1 when the platform keeps no per-player one. */
    default int viewDistance(CPlayer p) {
        // -1 is a sentinel, not a distance; callers fall back to a server-wide value.
        return -1;
    }

    /** Called when a player's chunks are ready. Default no-op. */
    default void chunkReady(CPlayer p) {
    }

    /** Re-send one chunk column to one player. Default no-op. */
    default void resendChunk(CPlayer p, int cx, int cz) {
    }

    /** Hide a player from, or reveal to, the rest of the server. Returns false when unsupported. */
    default boolean vanish(CPlayer p, boolean vanished) {
        return false;
    }

    /**
     * The y of the topmost non-air block in a column, scanning from 319 down to -64. Null when a
     * block read fails or the column is all air.
     */
    default Integer highestY(String world, int x, int z) {
        // Fixed bounds of 319 down to -64 inclusive, ignoring minY. That is up to 384 block reads
        // per column.
        for (int y = 319; y >= -64; y--) {
            String b = block(world, x, y, z);
            // One failed read ends the whole column, even if a solid block lies lower.
            if (b == null) return null; // unloaded
            if (!isAir(b)) return y;
        }
        // An all-air column returns null too, so callers cannot tell it from an unloaded one.
        return null;
    }

    /**
     * Hand {@code done} the standing position of the first candidate column whose surface block satisfies
     * {@code ground} and has two air blocks above, or null when none does. Unreadable columns are skipped.
     */
    default void rtpSearch(String world, List<int[]> columns, Predicate<String> ground,
                           Consumer<int[]> done) {
        // Columns are tried in the given order, and the first match wins.
        for (int[] c : columns) {
            Integer y = highestY(world, c[0], c[1]);
            if (y == null) continue;
            String g = block(world, c[0], y, c[1]);
            // Feet and head are read separately. A null from either rejects the column.
            String feet = block(world, c[0], y + 1, c[1]);
            String head = block(world, c[0], y + 2, c[1]);
            if (ground.test(g) && feet != null && isAir(feet) && head != null
                    && isAir(head)) {
                // Yields the feet block (surface + 1). Example: grass at y=70 gives {x, 71, z}.
                done.accept(new int[]{c[0], y + 1, c[1]});
                return;
            }
        }
        // done is called exactly once, with a position or with null. In this default it runs
        // synchronously.
        done.accept(null);
    }

    /** Whether a block state is air, cave air or void air. */
    static boolean isAir(String namespaced) {
        // Drops the 10-character "minecraft:" prefix. Other namespaces are kept, so "mod:air" is
        // not air.
        String id = namespaced.startsWith("minecraft:") ? namespaced.substring(10) : namespaced;
        // A prefix test, so state suffixes such as "air[...]" still count as air.
        return id.startsWith("air") || id.startsWith("cave_air") || id.startsWith("void_air");
    }

    // ---- items ----

    /**
     * Open a container view tied to {@code data}; {@code onClose} is called with the updated data when
     * the viewer closes. Returns false when unsupported.
     */
    default boolean openStorage(CPlayer viewer, String title, int rows, String data,
                                Consumer<String> onClose) { return false; }

    /** Take the main-hand item as Crux item data, or null when empty/unsupported. */
    default String takeHand(CPlayer p) { return null; }

    /** Give the items in a data string to the player. */
    default boolean giveItems(CPlayer p, String data) { return false; }

    /** Describe a data string for display, or "" when nothing is described. */
    default String describeItems(String data) { return ""; }
}
