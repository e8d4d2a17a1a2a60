/*
 * Manages cosmetic titles: the settings supply a map of title id to display text, and a per-player
 * JSON file records which titles each player owns and which one is active. Admins edit ownership
 * with give and take; players pick a title with set or off, or from a panel. Every change
 * schedules a save and refreshes an online player's nameplate.
 */
package crux.server.core;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/** Nameplate titles: a named list; a player picks one they own to show on their nameplate. */
final class Titles implements Module {
    private final Path file;
    private boolean on, byPermission;
    private JsonObject list = new JsonObject();
    /**
     * Per-player records keyed by UUID string, holding "owned" (an array of ids) and "on" (the
     * active id, or empty).
     */
    private JsonObject data;

    Titles(Path dataDir) { this.file = dataDir.resolve("titles.json"); }

    static JsonObject defaults() {
        var d = new JsonObject();
        d.addProperty("enabled", true);
        d.addProperty("permission", true);
        var l = new JsonObject();
        l.addProperty("newbie", L.t("p.b913eb26"));
        l.addProperty("veteran", L.t("p.58d4f175"));
        l.addProperty("builder", L.t("p.58d67341"));
        l.addProperty("legend", L.t("p.c9ac2a5b"));
        d.add("list", l);
        return d;
    }

    @Override public String id() { return "title"; }

    @Override public void load(JsonObject s, boolean enabled) {
        on = enabled;
        byPermission = Store.bool(s, "permission", true);
        list = Store.obj(s, "list"); // id -> display
        // Player data is read only on the first load; later settings reloads keep the in-memory
        // records.
        if (data == null) data = Store.read(file);
    }

    @Override public boolean on() { return on; }

    /** Display text of the player's active title, or "" if none. */
    String titleOf(UUID id) {
        if (!on) return "";
        var cur = Store.str(Store.obj(data, id.toString()), "on", "");
        // A title removed from the list stops showing even while it is still stored as active.
        return cur.isEmpty() || !list.has(cur) ? "" : Store.str(list, cur, "");
    }

    private boolean owns(Crux crux, CPlayer p, String id) {
        // In permission mode the node crux.title.<id> grants a title without it being in the owned
        // list; otherwise only the stored list counts.
        if (byPermission && crux.can(p, "crux.title." + id)) return true;
        for (var e : Store.arr(Store.obj(data, p.id().toString()), "owned"))
            if (e.getAsString().equals(id)) return true;
        return false;
    }

    /**
     * The supplier hands over a deep copy rather than the live object.
     */
    private void save(Crux crux) { crux.saveSoon(file, () -> data.deepCopy()); }

    private void set(Crux crux, CPlayer p, String id) {
        Store.obj(data, p.id().toString()).addProperty("on", id);
        save(crux);
        crux.nameplate(p);
    }

    @Override
    public boolean command(Crux crux, Sender s, String sub, String[] a) {
        if (!sub.equals("titles") && !sub.equals("title")) return false;
        String op = a.length > 1 ? a[1].toLowerCase(Locale.ROOT) : "";
        switch (op) {
            case "give", "take" -> {
                if (!crux.need(s, "crux.title.admin")) return true;
                // a[2] is the player name and a[3] the title id, which must exist in the list.
                if (a.length < 4 || !list.has(a[3])) { s.send("§c[Crux] §f/title " + op + L.t("p.94c41bd6") + String.join(", ", list.keySet())); return true; }
                var t = crux.host.player(a[2]);
                // Offline players are resolved through host.offlineId.
                var id = t != null ? t.id() : crux.host.offlineId(a[2]);
                if (id == null) { s.send("§c[Crux] §f" + L.t("p.7fe2eee4") + a[2]); return true; }
                var owned = Store.arr(Store.obj(data, id.toString()), "owned");
                var next = new JsonArray();
                // Rebuilding without the id and then appending for give keeps each title at most
                // once; giving an already owned title leaves one entry.
                for (var e : owned) if (!e.getAsString().equals(a[3])) next.add(e); // rebuild without this title
                if (op.equals("give")) next.add(a[3]);
                Store.obj(data, id.toString()).add("owned", next);
                if (op.equals("take") && a[3].equals(Store.str(Store.obj(data, id.toString()), "on", "")))
                    Store.obj(data, id.toString()).addProperty("on", ""); // no unowned title may stay displayed
                save(crux);
                // Only an online target gets a nameplate refresh and a message; for offline
                // players the stored change is what titleOf reads later.
                if (t != null) { crux.nameplate(t);
                    if (op.equals("give")) t.send("§c[Crux] §f" + L.t("p.f6e8525c") + Store.color(list.get(a[3]).getAsString()) + L.t("p.db421af5")); }
                s.send("§c[Crux] §f" + a[2] + L.t("p.442a885c") + a[3] + (op.equals("give") ? L.t("p.09dc4a1e") : L.t("p.1a0ba5bd")));
            }
            case "set" -> { var p = s.player();
                if (p == null || a.length < 3) return true;
                // The id must exist in the list and the player must own it, by permission or by
                // the stored list.
                if (!list.has(a[2]) || !owns(crux, p, a[2])) { s.send("§c[Crux] §f" + L.t("p.b18b8f8d")); return true; }
                set(crux, p, a[2]);
                s.send("§c[Crux] §f" + L.t("p.919a2f9a") + Store.color(list.get(a[2]).getAsString()) + L.t("p.a12f92ac"));
            }
            // Setting the active id to empty clears the title; a console sender gets no reply.
            case "off" -> { if (s.player() != null) { set(crux, s.player(), ""); s.send("§c[Crux] §f" + L.t("p.aead8ce9")); } }
            default -> { var p = s.player(); // picker GUI
                if (p == null) { s.send("§c[Crux] §f" + L.t("p.a42e0412") + String.join(", ", list.keySet())); return true; }
                open(crux, p); }
        }
        return true;
    }

    private void open(Crux crux, CPlayer p) {
        var mine = new ArrayList<String>();
        for (var id : list.keySet()) if (owns(crux, p, id)) mine.add(id);
        // The row count (n + 9) / 9 + 1, held to 1..6, always leaves a row after the titles for
        // the clear button, e.g. 0 titles give 2 rows, 9 give 3, and 45 or more give 6.
        var pn = new Panel(L.t("p.f5bc108a") + mine.size() + L.t("p.3c593db6"), Math.max(1, Math.min(6, (mine.size() + 9) / 9 + 1)));
        var cur = Store.str(Store.obj(data, p.id().toString()), "on", "");
        // At most 45 titles are shown, filling the first five rows so the last slot of a six-row
        // panel stays free.
        for (int i = 0; i < mine.size() && i < 45; i++) {
            var id = mine.get(i);
            boolean now = id.equals(cur);
            // Clicking a title activates it and reopens the panel so the marker moves to the new
            // choice.
            pn.add(i, now ? "minecraft:enchanted_book" : "minecraft:name_tag",
                Store.color(list.get(id).getAsString()), List.of(now ? L.t("p.8bcb4862") : L.t("p.b619ec72")),
                r -> { set(crux, p, id); open(crux, p); });
        }
        if (mine.isEmpty()) pn.add(4, "minecraft:barrier", L.t("p.ae77d766"), List.of(L.t("p.3d2f3051")), r -> {});
        // The last slot of the bottom row clears the active title.
        pn.add(pn.rows * 9 - 1, "minecraft:bucket", L.t("p.e435d1af"), List.of(), r -> { set(crux, p, ""); open(crux, p); });
        crux.host.openPanel(p, pn);
    }

    @Override
    public List<String> complete(Crux c, Sender s, String[] a) {
        if (a.length == 2) return List.of("set", "off", "give", "take").stream()
            .filter(x -> x.startsWith(a[1].toLowerCase(Locale.ROOT))).toList();
        // set suggests every title id, owned or not; the fourth argument suggests ids whatever the
        // subcommand.
        if (a.length == 3 && a[1].equalsIgnoreCase("set")) return new ArrayList<>(list.keySet());
        if (a.length == 4) return new ArrayList<>(list.keySet());
        return List.of();
    }
}
