package crux.server.core;

import java.util.ArrayList;
import java.util.List;

/**
 * Who may enter the world — single policy point. Entry choice: anyone /
 * connect / crux only (Crux-mod players) / seed. Chunk streaming adds a
 * soft connect-level need.
 */
public final class Entry {
    private final Crux crux;

    Entry(Crux crux) { this.crux = crux; }

    /**
     * Levels are ordered from loosest to strictest, so Math.max picks the stricter one.
     */
    public static final int ANYONE = 0, CONNECT = 1, CRUX = 2, SEED = 3;
    static final boolean CONNECT_MOD_OUT = false;
    public record Need(String source, int level, boolean hard) {}

    static int parse(String s) {
        // Null, blank or unknown text maps to ANYONE. Matching is case-insensitive and trimmed.
        return switch (s == null ? "" : s.trim().toLowerCase()) {
            case "seed" -> SEED; case "crux" -> CRUX;
            case "connect" -> CONNECT; default -> ANYONE;
        };
    }
    public int choice() {
        if (!crux.extras.enabled()) return ANYONE;
        int c = parse(crux.extras.entry());
        // cruxOnly raises the level to at least CRUX but leaves SEED as it is.
        return crux.extras.cruxOnly() ? Math.max(c, CRUX) : c;
    }

    public List<Need> needs() {
        List<Need> out = new ArrayList<>();
        if (crux.chunks.on()) out.add(new Need("traffic", CONNECT, false));
        return out;
    }

    /**
     * Includes soft needs. enforced() counts only hard ones.
     */
    public int required() {
        int r = choice();
        for (Need n : needs()) r = Math.max(r, n.level());
        return r;
    }

    public int enforced() {
        int hard = choice();
        for (Need n : needs()) if (n.hard()) hard = Math.max(hard, n.level());
        return hard;
    }


    public boolean allows(int level, String name) {
        if (level <= ANYONE) return true;
        if (crux.policy.isCruxPlayer(name)) return true;
        // With both checks false here, only Crux players pass CONNECT, and they pass every level.
        if (level == CONNECT) return CONNECT_MOD_OUT || isConnectPlayer(name);
        return false; // crux only
    }

    /** A vanilla player without the Crux mod; not detectable server-side, so always false. */
    boolean isConnectPlayer(String name) { return false; }
}
