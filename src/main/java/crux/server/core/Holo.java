/*
 * Shows configured text holograms and refreshes their placeholders on a timer. load reads each
 * object entry in holograms.json that has at least one string line into an array of id, world, x,
 * y, z and lines, and resets the refresh counter. tick clears holograms left on the host once
 * after each load. It then advances the counter by 2 per call and, once the counter reaches the
 * interval, fills in player count, max players and TPS and sends every hologram to the host.
 */
package crux.server.core;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Styled holograms with live {online}/{max}/{tps} placeholders. */
final class Holo implements Module {

    private final Path file;
    private boolean on;
    private int every = 4;
    private int count;
    private final List<Object[]> holos = new ArrayList<>();
    private boolean warned;
    private boolean cleared;

    Holo(Path dataDir) {
        file = dataDir.resolve("holograms.json");
    }

    static JsonObject defaults() {
        JsonObject d = new JsonObject();
        d.addProperty("enabled", true);
        d.addProperty("updateSeconds", 4);
        return d;
    }

    @Override public String id() {
        return "holo";
    }

    @Override public void load(JsonObject settings, boolean enabled) {
        on = enabled;
        // The interval is clamped to 2..600, so 1 becomes 2 and 1000 becomes 600.
        every = (int) Math.max(2L, Math.min(600L, Store.num(settings, "updateSeconds", 4L)));
        holos.clear();
        for (Map.Entry<String, JsonElement> e : Store.read(file).entrySet()) {
            if (!e.getValue().isJsonObject()) {
                continue;
            }
            JsonObject o = e.getValue().getAsJsonObject();
            List<String> lines = new ArrayList<>();
            for (JsonElement l : Store.arr(o, "lines")) {
                if (l.isJsonPrimitive()) {
                    lines.add(l.getAsString());
                }
            }
            if (lines.isEmpty()) {
                continue;
            }
            // Array layout is fixed: 0 id, 1 world, 2-4 coordinates as Double, 5 the raw lines;
            // tick casts by these positions.
            holos.add(new Object[]{
                    e.getKey(),
                    Store.str(o, "world", "world"),
                    dbl(o, "x", 0),
                    dbl(o, "y", 80),
                    dbl(o, "z", 0),
                    lines
            });
        }
        // Starting at the interval makes the first enabled tick pass the check (4+2 >= 4), so
        // holograms appear at once instead of one interval later.
        count = every;
        // Forces the next tick to clear host holograms before showing the freshly loaded set.
        cleared = false;
    }

    @Override public boolean on() {
        return on;
    }

    @Override public void tick(Crux crux) {
        if (!cleared) {
            crux.host.holoClear(); // remove holograms from a previous run
            cleared = true;
        }
        // With every = 4 the counter runs 2 (skip) then 4 (render, reset to 0), so a refresh
        // happens on every second call.
        if (!on || (count += 2) < every) {
            return;
        }
        count = 0;
        String online = String.valueOf(crux.host.players().size());
        String max = String.valueOf(crux.host.maxPlayers());
        String tps = String.format("%.1f", crux.host.tps());
        for (Object[] h : holos) {
            List<String> lines = new ArrayList<>();
            for (String l : (List<String>) h[5]) {
                lines.add(l.replace("{online}", online).replace("{max}", max).replace("{tps}", tps)
                        .replace('&', '§'));
            }
            // The warning is logged once per instance, and rendering continues for the remaining
            // holograms even after a failure.
            if (!crux.host.holoShow((String) h[0], (String) h[1], (Double) h[2], (Double) h[3],
                    (Double) h[4], lines) && !warned) {
                warned = true;
                crux.host.log("Crux holograms: not supported on this server type");
            }
        }
    }

    @Override public void stop(Crux crux) {
        crux.host.holoClear();
    }

    /**
     * Falls back to the default when the key is missing, is not a primitive, or holds a
     * non-numeric string, which makes getAsDouble throw.
     */
    static double dbl(JsonObject o, String k, double d) {
        try {
            return o.has(k) && o.get(k).isJsonPrimitive() ? o.get(k).getAsDouble() : d;
        } catch (RuntimeException e) {
            return d;
        }
    }
}
