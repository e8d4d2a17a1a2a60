/*
 * Runs four admin subcommands for the sender or a named player: toggling flight, toggling
 * invulnerability, restoring health and restoring food. command checks the base permission, checks
 * an ".others" permission when a name is given, resolves the target and then applies the action
 * through CPlayer. Flight and god states are kept per player UUID in two sets. A set changes only
 * when the player call reports success, and quit removes the player from both sets.
 */
package crux.server.core;

import com.google.gson.JsonObject;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/** Admin verbs: flight, heal, feed, god mode. */
final class Admin implements Module {

    private boolean on;
    private final Set<UUID> flying = new HashSet<>();
    private final Set<UUID> god = new HashSet<>();

    static JsonObject defaults() {
        JsonObject d = new JsonObject();
        d.addProperty("enabled", true);
        return d;
    }

    @Override public String id() { return "admin"; }

    @Override public void load(JsonObject s, boolean enabled) { this.on = enabled; }

    @Override public boolean on() { return on; }

    @Override public boolean command(Crux crux, Sender sender, String sub, String[] args) {
        // Returning false means this module does not handle the subcommand. Every later path
        // returns true, including permission refusals and errors.
        if (!sub.equals("fly") && !sub.equals("heal") && !sub.equals("feed") && !sub.equals("god")) return false;
        if (!crux.need(sender, "crux." + sub)) return true;

        CPlayer target;
        if (args.length > 1) {
            // Naming a target in args[1] needs the extra permission as well, for example
            // "crux.heal.others" on top of "crux.heal".
            if (!crux.need(sender, "crux." + sub + ".others")) return true;
            target = crux.host.player(args[1]);
            if (target == null) { sender.send(L.t("p.1616c4bd") + args[1]); return true; }
        } else {
            // Without a name the sender must be a player itself. A sender with no player, such as
            // the console, gets an error message instead.
            target = sender.player();
            if (target == null) {
                sender.send(L.t("p.639b3c5f") + sub + L.t("p.9d4066a7"));
                return true;
            }
        }

        boolean ok; String done;
        switch (sub) {
            case "fly" -> {
                // The new state comes from the tracked set, not from the player. So the first /fly
                // enables flight, the second disables it, and so on.
                boolean next = !flying.contains(target.id());
                ok = target.fly(next);
                if (ok) { if (next) flying.add(target.id()); else flying.remove(target.id()); }
                done = next ? L.t("p.1cafa10a") : L.t("p.e85aa3b1");
            }
            case "god" -> {
                boolean next = !god.contains(target.id());
                ok = target.god(next);
                if (ok) { if (next) god.add(target.id()); else god.remove(target.id()); }
                done = next ? L.t("p.83713636") : L.t("p.27b0594f");
            }
            case "heal" -> { ok = target.heal(); done = L.t("p.c040f50a"); }
            default -> { ok = target.feed(); done = L.t("p.e68bf701"); }
        }
        if (!ok) { sender.send(L.t("p.cefe40d8")); return true; }
        target.send("§c[Crux] §f" + done);
        // A second confirmation goes to the sender only when it has no player or is someone other
        // than the target, so self-use prints once.
        if (sender.player() == null || !sender.player().id().equals(target.id()))
            sender.send("§c[Crux] §f" + target.name() + " — " + done);
        return true;
    }

    @Override public void quit(Crux crux, CPlayer p) { flying.remove(p.id()); god.remove(p.id()); }
}
