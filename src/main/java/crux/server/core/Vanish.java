/*
 * Tracks vanished players by UUID and toggles them through the "vanish" or "v" command. The host
 * is asked to hide or show the player before the set is updated. Each join re-applies hiding for
 * every tracked player still online, and a quit removes the leaving player's entry, so vanish does
 * not survive a reconnect.
 */
package crux.server.core;

import com.google.gson.JsonObject;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/**
 * Vanish toggle for players. With fakeQuit, a quit/join message is broadcast on toggling.
 */
final class Vanish implements Module {
    private boolean on, fakeQuit;
    private final Set<UUID> hidden = new HashSet<>();

    static JsonObject defaults() { JsonObject d = new JsonObject();
        d.addProperty("enabled", true); d.addProperty("fakeQuit", true); return d; }

    @Override public String id() { return "vanish"; }
    @Override public void load(JsonObject s, boolean enabled) {
        on = enabled; fakeQuit = Store.bool(s, "fakeQuit", true);
    }
    @Override public boolean on() { return on; }
    /**
     * Reports false while the module is disabled, even if the set still holds ids.
     */
    public boolean hidden(UUID id) { return on && hidden.contains(id); }

    @Override public boolean command(Crux c, Sender s, String sub, String[] args) {
        if (!(sub.equals("vanish") || sub.equals("v"))) return false;
        if (!c.need(s, "crux.vanish")) return true;
        CPlayer p = s.player();
        if (p == null) { s.send(L.t("p.62326261")); return true; }
        boolean next = !hidden.contains(p.id());
        // The set changes only after the host accepts the toggle, so a failed call leaves the
        // state as it was.
        if (!c.host.vanish(p, next)) { p.send(L.t("p.cefe40d8")); return true; }
        if (next) hidden.add(p.id()); else hidden.remove(p.id());
        p.send("§c[Crux] §f" + (next ? L.t("p.21e80403") : L.t("p.999a1d00")));
        if (fakeQuit) c.host.broadcast(Store.color(next ? "&e" + p.name() + L.t("p.16cb14ef") : "&e" + p.name() + L.t("p.99de7c97")));
        return true;
    }

    @Override public void join(Crux c, CPlayer p) {
        // Re-apply vanish for every hidden player when someone joins.
        for (UUID id : hidden) { CPlayer v = c.host.player(id); if (v != null) c.host.vanish(v, true); }
    }

    @Override public void quit(Crux c, CPlayer p) { hidden.remove(p.id()); }
}
