package crux.server.core;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Per-dimension LOD trust. Chunk checks and mismatches are counted per
 * dimension and per region of 8x8 chunks. A dimension becomes ok after at
 * least 64 checks with at most a tenth mismatched, and loses it again past
 * 256 checks with more than a quarter mismatched. A region is bad when a
 * third or more of its checks mismatched or when it has been edited too
 * often. The state is pushed to the players in the dimension and persisted.
 */
final class LodGate {
    /** Region = 8x8 chunks (128 blocks). */
    static final int SHIFT = 3;
    /** Checks needed before a dimension may first be trusted. */
    static final int DIM_MIN = 64;
    /** Edits in a region that mark it bad. */
    static final int EDIT_MAX = 4096;
    /** Most regions listed in one message. */
    private static final int SEND_MAX = 5000;

    private static final class Dim {
        boolean ok;
        long checked;
        long bad;
        /**
         * Only regions that have been checked or edited get an entry.
         */
        final Map<Long, int[]> regions = new HashMap<>();   // key -> {checked, bad, edited}
        final Set<Long> badSet = new HashSet<>();
    }

    private final Crux crux;
    private final Path file;
    private final Map<String, Dim> dims = new HashMap<>();
    private final Set<String> pending = new HashSet<>();
    private boolean loaded;
    private boolean flushQueued;

    LodGate(Crux crux, Path file) {
        this.crux = crux;
        this.file = file;
    }

    /** Records one chunk check; a mismatch counts against its region and
     *  dimension. */
    synchronized void record(String dim, int cx, int cz, boolean mismatch) {
        Dim d = dim(dim);
        long key = key(cx >> SHIFT, cz >> SHIFT);
        int[] counts = d.regions.computeIfAbsent(key, k -> new int[3]);
        counts[0]++;
        d.checked++;
        if (mismatch) {
            counts[1]++;
            d.bad++;
        }
        boolean changed = false;
        // e.g. at 64 checks, 6 mismatches earn trust (60 <= 64) but 7 do not (70 > 64).
        if (!d.ok && d.checked >= DIM_MIN && d.bad * 10 <= d.checked) {
            d.ok = true;
            changed = true;
        } else if (d.ok && d.checked >= DIM_MIN * 4 && d.bad * 4 > d.checked) {
            d.ok = false;   // too many mismatches - withdraw trust
            changed = true;
        }
        changed |= region(d, key, counts);
        if (changed) changed(dim);
    }

    /** Counts an edit at block x/z against its region. */
    synchronized void edit(String dim, int x, int z) {
        Dim d = dim(dim);
        // Block to chunk to region via arithmetic shifts, which round down, so block 130 lands in
        // region 1 and block -1 in region -1.
        long key = key(x >> 4 >> SHIFT, z >> 4 >> SHIFT);
        int[] counts = d.regions.computeIfAbsent(key, k -> new int[3]);
        // Edits stop counting at EDIT_MAX, so counts[2] never exceeds 4096.
        if (counts[2] >= EDIT_MAX) return;   // settled already
        counts[2]++;
        if (region(d, key, counts)) changed(dim);
    }

    private static boolean region(Dim d, long key, int[] counts) {
        boolean bad = counts[2] >= EDIT_MAX
            || (counts[1] >= 1 && counts[1] * 3L >= counts[0]);
        // True only when set membership actually changed, which is what triggers a push.
        return bad ? d.badSet.add(key) : d.badSet.remove(key);
    }

    /** Sends the dimension's current state to one player. */
    synchronized void send(CPlayer p, String dim) {
        Dim d = dim(dim);
        crux.host.apiPayload(p, message(dim, d));
    }

    private void changed(String dim) {
        pending.add(dim);
        crux.saveSoon(file, this::json);
        // Many changes before the flush runs share one flush; pending collects every dimension
        // touched meanwhile.
        if (flushQueued) return;
        flushQueued = true;
        crux.host.later(2, this::flush);   // coalesce a storm of findings
    }

    private void flush() {
        List<String> ds;
        // pending is swapped out under the lock, and sending happens outside it so record() is not
        // held up.
        synchronized (this) {
            flushQueued = false;
            ds = new ArrayList<>(pending);
            pending.clear();
        }
        for (String dim : ds) {
            byte[] msg;
            synchronized (this) {
                msg = message(dim, dim(dim));
            }
            for (UUID id : crux.seed.playersIn(dim)) {
                CPlayer p = crux.host.player(id);
                if (p != null) crux.host.apiPayload(p, msg);
            }
            if (ChunkCache.TESTING) synchronized (this) {
                Dim d = dims.get(dim);
                crux.host.log("srvtest lod gate " + dim + " ok "
                    + (d != null && d.ok) + " bad " + (d == null ? 0 : d.badSet.size()));
            }
        }
    }

    private byte[] message(String dim, Dim d) {
        StringBuilder sb = new StringBuilder(64 + d.badSet.size() * 10);
        sb.append("{\"t\":\"lg\",\"d\":").append(SeedTerrain.quote(dim))
            .append(",\"ok\":").append(d.ok ? 1 : 0).append(",\"b\":\"");
        int n = 0;
        for (long key : d.badSet) {
            // n is incremented before the test, so exactly the first SEND_MAX regions are listed.
            if (n++ >= SEND_MAX) break;   // cap the list at SEND_MAX regions
            if (n > 1) sb.append(';');
            // Each region is written as "rx,rz", with entries separated by ';'.
            sb.append((int) (key >> 32)).append(',').append((int) key);
        }
        return sb.append("\"}").toString().getBytes(StandardCharsets.UTF_8);
    }

    private Dim dim(String dim) {
        // Lazy: the file is read on the first access, which always happens under the lock.
        if (!loaded) load();
        return dims.computeIfAbsent(dim, k -> new Dim());
    }

    /** Regions persist with their counts so a restart neither forgets a
     *  bad region nor re-earns trust from scratch. */
    private void load() {
        loaded = true;
        JsonObject root = Store.read(file);
        if (root == null) return;
        for (Map.Entry<String, JsonElement> en : root.entrySet()) {
            if (!en.getValue().isJsonObject()) continue;
            JsonObject dimObj = en.getValue().getAsJsonObject();
            Dim d = new Dim();
            d.ok = Store.bool(dimObj, "ok", false);
            d.checked = Store.num(dimObj, "checked", 0);
            d.bad = Store.num(dimObj, "bad", 0);
            if (dimObj.has("r") && dimObj.get("r").isJsonArray())
                for (JsonElement r : dimObj.getAsJsonArray("r"))
                    try {
                        JsonArray a = r.getAsJsonArray();
                        long key = key(a.get(0).getAsInt(), a.get(1).getAsInt());
                        int[] c = {a.get(2).getAsInt(), a.get(3).getAsInt(), a.get(4).getAsInt()};
                        d.regions.put(key, c);
                        // Rebuilds badSet from the stored counts; a malformed entry is skipped
                        // without dropping the dimension.
                        region(d, key, c);
                    } catch (RuntimeException ignored) { }
            dims.put(en.getKey(), d);
        }
    }

    private synchronized JsonElement json() {
        JsonObject root = new JsonObject();
        dims.forEach((dim, d) -> {
            JsonObject dimObj = new JsonObject();
            dimObj.addProperty("ok", d.ok);
            dimObj.addProperty("checked", d.checked);
            dimObj.addProperty("bad", d.bad);
            JsonArray rs = new JsonArray();
            d.regions.forEach((k, c) -> {
                // Those regions' check counts are lost on restart, while the dimension totals are
                // kept.
                if (c[1] == 0 && c[2] < 64) return;   // regions without mismatches and with few edits are not stored
                JsonArray a = new JsonArray();
                a.add((int) (k >> 32));
                a.add((int) (long) k);
                a.add(c[0]);
                a.add(c[1]);
                a.add(c[2]);
                rs.add(a);
            });
            dimObj.add("r", rs);
            root.add(dim, dimObj);
        });
        return root;
    }

    private static long key(int rx, int rz) {
        // rz is masked so a negative value does not sign-extend over rx; (int)(key >> 32) and
        // (int) key recover both.
        return ((long) rx << 32) | (rz & 0xffffffffL);
    }
}
