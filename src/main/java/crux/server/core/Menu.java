/*
 * Shows a chest panel whose title, row count and buttons come from the settings passed to load.
 * open rebuilds the panel on every call, skipping buttons the viewer lacks permission for, and
 * each button's click handler passes its configured command string to run. run treats the string
 * as a chat message, a console command, one of Crux's own subcommands, or a command the player
 * runs.
 */
package crux.server.core;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** /menu — a chest panel built from the configured title, rows and buttons. */
final class Menu implements Module {
    private boolean on;
    private String title = "";
    private int rows;
    /**
     * Empty until load runs, so a panel opened before that has no buttons.
     */
    private JsonArray buttons = new JsonArray();

    static JsonObject defaults() {
        JsonObject d = new JsonObject();
        d.addProperty("enabled", true);
        d.addProperty("title", L.t("p.a4ad0077"));
        d.addProperty("rows", 3);
        JsonArray b = new JsonArray();
        b.add(button(10, "minecraft:compass", L.t("p.2df3572d"), "spawn", L.t("p.ce40422c")));
        b.add(button(12, "minecraft:ender_pearl", L.t("p.0e792ab2"), "warps", "&7/warps"));
        b.add(button(14, "minecraft:emerald", L.t("p.9145c2c2"), "shop", L.t("p.334620ee")));
        b.add(button(16, "minecraft:book", L.t("p.ae5ff7f9"), L.t("p.376463f3"), L.t("p.25547f8a")));
        b.add(button(22, "minecraft:chest", L.t("p.07aa4045"), "backpack", "&7/backpack"));
        d.add("buttons", b);
        return d;
    }

    /**
     * Each default button gets exactly one lore line.
     */
    private static JsonObject button(int slot, String item, String name, String command, String lore) {
        JsonObject o = new JsonObject();
        o.addProperty("slot", slot);
        o.addProperty("item", item);
        o.addProperty("name", name);
        JsonArray l = new JsonArray(); l.add(lore);
        o.add("lore", l);
        o.addProperty("command", command);
        return o;
    }

    @Override public String id() { return "menu"; }

    @Override public void load(JsonObject s, boolean enabled) {
        on = enabled;
        title = Store.str(s, "title", L.t("p.a4ad0077"));
        // Rows are clamped to 1..6, so 0 becomes 1 and 9 becomes 6.
        rows = (int) Math.max(1, Math.min(6, Store.num(s, "rows", 3)));
        buttons = Store.arr(s, "buttons");
    }

    @Override public boolean on() { return on; }

    @Override public boolean command(Crux c, Sender s, String sub, String[] a) {
        if (!sub.equals("menu")) return false;
        CPlayer p = s.player();
        if (p == null) { s.send("§c[Crux] §f" + L.t("p.6f97e4b3")); return true; }
        open(c, p);
        return true;
    }

    /** Built fresh each open so {player} fills in for the viewer and permissions are checked. */
    void open(Crux c, CPlayer p) {
        Panel pn = new Panel(Store.color(title), rows);
        for (JsonElement e : buttons) {
            // Entries that are not objects are ignored rather than failing the whole panel.
            if (!e.isJsonObject()) continue;
            JsonObject b = e.getAsJsonObject();
            String perm = Store.str(b, "permission", "");
            if (!perm.isEmpty() && !c.can(p, perm)) continue;
            List<String> lore = new ArrayList<>();
            for (JsonElement l : Store.arr(b, "lore"))
                lore.add(Store.color(l.getAsString().replace("{player}", p.name())));
            String cmd = Store.str(b, "command", "");
            // A button without a slot lands in slot 0, and each click handler keeps the command
            // string read at build time.
            pn.add((int) Store.num(b, "slot", 0), Store.str(b, "item", "minecraft:paper"),
                    Store.color(Store.str(b, "name", "")), lore, right -> run(c, p, cmd));
        }
        c.host.openPanel(p, pn);
    }

    private void run(Crux c, CPlayer p, String cmd) {
        // Placeholders are filled for the clicking player, so "console: give {player} diamond"
        // clicked by Alex becomes "give Alex diamond" once the 8-character prefix is cut.
        String x = cmd.replace("{player}", p.name()).trim();
        if (x.isEmpty()) return;
        if (x.startsWith("message:")) { p.closePanel(); p.send(Store.color(x.substring(8).trim())); return; }
        // The panel is closed before a console or player command runs; the message branch above
        // closes it as well.
        p.closePanel();
        if (x.startsWith("console:")) { c.host.console(x.substring(8).trim()); return; }
        if (x.startsWith("/")) x = x.substring(1);
        // our own subcommands run directly; anything else goes to the host as the player
        String[] parts = x.split("\\s+");
        // The first word is compared in lower case, so "/Warps" becomes "Warps" and is dispatched
        // as the "warps" subcommand with the whole split line; anything else is run by the player,
        // with a notice when it fails.
        if (Crux.ALL_SUBS.contains(parts[0].toLowerCase(Locale.ROOT))) c.command(Sender.of(p), parts);
        else if (!p.run(x)) p.send("§c[Crux] §f" + L.t("p.6f72938b") + x);
    }
}
