/*
 * Periodically asks the host to remove mobs beyond a per-chunk limit. Each tick adds 2 to a
 * counter; once it reaches the interval, the counter resets and cullMobs runs. A negative result
 * logs a one-time unsupported warning, a positive count is logged, and zero is silent.
 */
package crux.server.core;

import com.google.gson.JsonObject;

/** Preventive mob cleanup: trims excess mobs per chunk on an interval. */
final class Lag implements Module {

    private boolean on;
    private int perChunk = 40;
    private int interval = 120;
    private int count;
    private boolean warned;

    static JsonObject defaults() {
        JsonObject d = new JsonObject();
        d.addProperty("enabled", false);
        d.addProperty("mobsPerChunk", 40);
        d.addProperty("intervalSeconds", 120);
        return d;
    }

    @Override public String id() {
        return "lag";
    }

    @Override public void load(JsonObject s, boolean enabled) {
        on = enabled;
        // Limits are clamped, so 2 becomes 5 mobs and 5000 becomes 3600 seconds.
        perChunk = (int) Math.max(5L, Math.min(1000L, Store.num(s, "mobsPerChunk", 40L)));
        interval = (int) Math.max(10L, Math.min(3600L, Store.num(s, "intervalSeconds", 120L)));
        count = 0;
    }

    @Override public boolean on() {
        return on;
    }

    @Override public void tick(Crux crux) {
        // With interval 120 the cleanup runs on every 60th call.
        if (!on || (count += 2) < interval) {
            return;
        }
        count = 0;
        int removed = crux.host.cullMobs(perChunk);
        if (removed < 0 && !warned) {
            warned = true;
            crux.host.log("Crux lag cleanup: not supported on this server type");
        } else if (removed > 0) {
            crux.host.log("Crux lag cleanup: removed " + removed + " mobs over " + perChunk + " per chunk");
        }
    }
}
