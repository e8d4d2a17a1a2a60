/*
 * Pushes a server-list MOTD that rotates through configured lines, filling {online}, {max} and
 * {tps} from the host. load clamps the frame period and keeps only non-blank lines; each tick
 * advances the frame when its deadline passes and sends the text to the host only when it changed
 * since the last push.
 */
package crux.server.core;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Animated, placeholder-filled MOTD. Multiple frames cycle every `seconds`; `\n` breaks the line.
 * Skipped while maintenance is enabled.
 */
final class Motd implements Module {
    private boolean on;
    private int seconds;
    private final List<String> lines = new ArrayList<>();
    private int index;
    private long next;
    private String last = "";

    static JsonObject defaults() {
        var d = new JsonObject();
        d.addProperty("enabled", false);
        d.addProperty("seconds", 10);
        var a = new JsonArray();
        a.add(L.t("p.b8509957"));
        d.add("lines", a);
        return d;
    }

    @Override public String id() { return "motd"; }

    @Override
    public void load(JsonObject s, boolean enabled) {
        on = enabled;
        // Clamps to 2–3600 seconds: 1 becomes 2, 7200 becomes 3600.
        seconds = (int) Math.max(2, Math.min(3600, Store.num(s, "seconds", 10)));
        lines.clear();
        for (JsonElement e : Store.arr(s, "lines")) { var l = e.getAsString(); if (!l.isBlank()) lines.add(l); }
        // A zeroed deadline makes the next tick advance a frame at once, and the empty last forces
        // a push.
        next = 0;
        last = "";
    }

    @Override public boolean on() { return on && !lines.isEmpty(); }

    /** Placeholders: {online} {max} {tps}. */
    static String fill(String line, int online, int max, double tps) {
        // A literal backslash-n typed in config becomes a line break; TPS is capped at 20 with one
        // decimal, so 21.3 prints "20.0", and a negative value prints "-".
        return line.replace("\\n", "\n")
            .replace("{online}", String.valueOf(online))
            .replace("{max}", String.valueOf(max))
            .replace("{tps}", tps < 0 ? "-" : String.format(Locale.ROOT, "%.1f", Math.min(20, tps)));
    }

    @Override
    public void tick(Crux c) {
        // The maintenance MOTD wins; forgetting the last frame puts it back once maintenance ends.
        if (Store.bool(c.section("maintenance"), "enabled", false)) { last = ""; return; }
        long now = System.currentTimeMillis();
        if (now >= next) { index = (index + 1) % lines.size(); next = now + seconds * 1000L; }
        // The min keeps the index inside the list.
        String m = Store.color(fill(lines.get(Math.min(index, lines.size() - 1)),
            c.host.players().size(), c.host.maxPlayers(), c.host.tps()));
        if (!m.equals(last)) { c.host.motd(m); last = m; } // only push changes
    }
}
