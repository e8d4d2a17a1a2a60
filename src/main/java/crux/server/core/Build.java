package crux.server.core;

import com.google.gson.JsonObject;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/** Selection builder. A {@code set} snapshots the before-states of the given cells onto the
 * caller's undo stack, then places a target block per cell over several ticks, at most
 * {@code perTick} per tick. {@code replace} is a conditional set: only cells currently of the
 * given "from" type are changed. */
public final class Build {
    public record Edit(String world, List<int[]> pos, List<String> before) {}
    public record Clip(List<int[]> rel, List<String> states) {}

    private boolean enabled = true;
    private int maxBlocks = 50000;
    private int undoSize = 10;
    private int perTick = 2000;
    private String wand = "minecraft:golden_axe";

    public final Map<UUID, Deque<Edit>> undo = new ConcurrentHashMap<>();
    public final Map<UUID, Clip> clipboard = new ConcurrentHashMap<>();
    public final Map<UUID, Object[]> pendingPaste = new ConcurrentHashMap<>();

    public void load(JsonObject cfg) {
        this.enabled = Store.bool(cfg, "enabled", true);
        // maxBlocks is clamped to 1..2,000,000, undo depth to 1..100, and perTick to 100..20,000.
        this.maxBlocks = (int) Math.max(1, Math.min(2_000_000, Store.num(cfg, "maxBlocks", 50000)));
        this.undoSize = (int) Math.max(1, Math.min(100, Store.num(cfg, "undo", 10)));
        this.perTick = (int) Math.max(100, Math.min(20000, Store.num(cfg, "perTick", 2000)));
        this.wand = Store.str(cfg, "wand", "minecraft:golden_axe");
    }

    public boolean enabled() {
        return enabled;
    }

    public int maxBlocks() {
        return maxBlocks;
    }

    public String wand() {
        return wand;
    }

    /** Place {@code to} at every cell, snapshotting undo. {@code from} (short id) restricts
     * which cells change (replace mode); null = all. Returns the number of cells to change. */
    public int apply(Host host, UUID who, String world, List<int[]> pos, List<String> to, String from, Runnable done) {
        List<int[]> p2 = new ArrayList<>();
        List<String> t2 = new ArrayList<>();
        List<String> before = new ArrayList<>();
        for (int i = 0; i < pos.size(); i++) {
            int[] p = pos.get(i);
            String cur = host.block(world, p[0], p[1], p[2]);
            // Cells the host can't read are left out of both the placement and the undo snapshot.
            if (cur == null) continue;
            // Comparing short ids ignores namespace and properties, so "stone" matches stone in
            // any state.
            if (from != null && !BlockLog.shortState(cur).equals(BlockLog.shortState(from))) continue;
            // to must hold at least one state. When it is shorter than pos, its last entry fills
            // the remaining cells.
            String target = to.get(Math.min(i, to.size() - 1));
            // Cells already at the target are skipped, so they cost no placement and don't enter
            // undo.
            if (cur.equals(target)) continue;
            p2.add(p);
            t2.add(target);
            before.add(cur);
        }
        Deque<Edit> d = undo.computeIfAbsent(who, k -> new ArrayDeque<>());
        // The edit is pushed even when no cell changes, so it still uses one undo slot.
        d.push(new Edit(world, p2, before));
        while (d.size() > undoSize) d.removeLast();
        place(host, world, p2, t2, done);
        return p2.size();
    }

    /** Place {@code states[i]} at {@code pos[i]} over ticks (no undo snapshot). */
    public void place(Host host, String world, List<int[]> pos, List<String> states, Runnable done) {
        // Single-element arrays let the repeating lambda update the index and its own cancel
        // handle.
        final int[] i = {0};
        final Runnable[] cancel = {null};
        cancel[0] = host.repeat(1, () -> {
            // Each run places at most perTick cells, e.g. 5000 cells at 2000 per tick take three
            // runs: 2000, 2000, 1000.
            int end = Math.min(pos.size(), i[0] + perTick);
            for (; i[0] < end; i[0]++) {
                int[] p = pos.get(i[0]);
                host.setBlock(world, p[0], p[1], p[2], states.get(i[0]));
            }
            if (i[0] >= pos.size()) {
                // The null check covers a run that happens before repeat has returned its handle.
                if (cancel[0] != null) cancel[0].run();
                if (done != null) done.run();
            }
        });
    }

    /** Restore the caller's last edit. @return cells restored, or -1 if nothing to undo. */
    public int undo(Host host, UUID who, Runnable done) {
        Deque<Edit> d = undo.get(who);
        if (d == null || d.isEmpty()) return -1;
        Edit e = d.pop();
        // The popped edit is placed without a new snapshot, so an undo can't itself be undone.
        place(host, e.world(), e.pos(), e.before(), done);
        return e.pos().size();
    }

    // ---- shapes (all clipped to the selection cuboid; coordinates inclusive) ----

    public static List<int[]> cells(Regions.Selection s) {
        List<int[]> l = new ArrayList<>();
        int[] mn = s.min(), mx = s.max();
        // y is the outermost loop, so cells are ordered layer by layer from the bottom up.
        for (int y = mn[1]; y <= mx[1]; y++)
            for (int x = mn[0]; x <= mx[0]; x++)
                for (int z = mn[2]; z <= mx[2]; z++) l.add(new int[]{x, y, z});
        return l;
    }

    /** Cells on at least one of the 4 vertical faces of the cuboid (no floor or ceiling). */
    public static List<int[]> walls(Regions.Selection s) {
        List<int[]> l = new ArrayList<>();
        int[] mn = s.min(), mx = s.max();
        for (int[] c : cells(s))
            if (c[0] == mn[0] || c[0] == mx[0] || c[2] == mn[2] || c[2] == mx[2]) l.add(c);
        return l;
    }

    /** Copy cells to a relative clipboard (relative to {@code origin}); cells the host
     * can't read are skipped. */
    public Clip copy(Host host, Regions.Selection s, int[] origin) {
        List<int[]> rel = new ArrayList<>();
        List<String> st = new ArrayList<>();
        for (int[] c : cells(s)) {
            String b = host.block(s.world, c[0], c[1], c[2]);
            if (b == null) continue;
            rel.add(new int[]{c[0] - origin[0], c[1] - origin[1], c[2] - origin[2]});
            st.add(b);
        }
        return new Clip(rel, st);
    }
}
