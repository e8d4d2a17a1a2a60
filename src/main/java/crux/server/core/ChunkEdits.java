package crux.server.core;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/** Per-chunk snapshots of the first old state id of every changed block position, kept in
 * a bounded LRU. Disable with CRUX_TICK_EDITS=off. */
public final class ChunkEdits {
    public static final boolean ON = !"off".equalsIgnoreCase(System.getenv("CRUX_TICK_EDITS"));
    private static final int MAX_CHUNKS = 32768;
    private static final int MAX_PER_CHUNK = 512; // beyond this a chunk stops recording

    private static final class Chunk {
        final Map<Integer, Integer> old = new HashMap<>(); // cy<<12|ly<<8|lz<<4|lx → pre bs id
        boolean over;
    }

    /**
     * accessOrder=true makes this an LRU. get() refreshes a chunk too, and the least recently used
     * chunk is dropped once there are more than 32768.
     */
    private static final Map<Long, Chunk> chunks = new LinkedHashMap<Long, Chunk>(1024, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<Long, Chunk> e) {
            return size() > MAX_CHUNKS;
        }
    };

    /** Total positions snapshotted / chunks that ever overflowed (diagnostics). */
    public static volatile long recorded, overflow;

    private ChunkEdits() {}

    private static long key(int dim, int cx, int cz) {
        // dim keeps its low 16 bits and cx/cz their low 24 bits. Chunk coordinates that differ by
        // a multiple of 2^24 share a key.
        return (((long) (dim & 0xFFFF)) << 48) | ((long) (cx & 0xFFFFFF) << 24) | (cz & 0xFFFFFF);
    }

    /** Record a change at a position. The first change per position wins (it carries the
     * original state). */
    public static void record(int dim, int bx, int by, int bz, int oldId) {
        // Only y 0..511 is recorded, which keeps the section index (by >> 4) within 0..31 for the
        // pos layout.
        if (!ON || by < 0 || by > 511) return;
        long k = key(dim, bx >> 4, bz >> 4);
        // Example: block (35, 70, -3) gives lx 3, lz 13, ly 6, cy 4, so pos = 16384 + 1536 + 208 +
        // 3 = 18131.
        int pos = ((by >> 4) << 12) | ((by & 15) << 8) | ((bz & 15) << 4) | (bx & 15);
        synchronized (chunks) {
            Chunk c = chunks.get(k);
            if (c == null) chunks.put(k, c = new Chunk());
            // The first old id per position is kept; later changes would overwrite the original
            // state.
            if (c.over || c.old.containsKey(pos)) return;
            if (c.old.size() >= MAX_PER_CHUNK) {
                // An overflowed chunk stays marked and returns null from get() until the LRU
                // evicts it.
                c.over = true;
                c.old.clear();
                overflow++;
                return;
            }
            c.old.put(pos, oldId);
            recorded++;
        }
    }

    /** Snapshot for a chunk as a flat [pos, stateId, ...] array; null when nothing is
     * recorded or the chunk overflowed. */
    public static int[] get(int dim, int cx, int cz) {
        if (!ON) return null;
        synchronized (chunks) {
            Chunk c = chunks.get(key(dim, cx, cz));
            if (c == null || c.over || c.old.isEmpty()) return null;
            int[] out = new int[c.old.size() * 2];
            int i = 0;
            for (var e : c.old.entrySet()) {
                out[i++] = e.getKey();
                out[i++] = e.getValue();
            }
            return out;
        }
    }

    public static String stat() {
        synchronized (chunks) {
            return " tickEdits chunks " + chunks.size() + " recorded " + recorded + " overflow " + overflow;
        }
    }
}
