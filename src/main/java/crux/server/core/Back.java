/*
 * Remembers each player's world and position just before any teleport and, when enabled, on death.
 * The back subcommand teleports the player to that remembered spot, with an optional cooldown that
 * crux.back.bypass skips. All state is in memory, and quit forgets only the cooldown.
 */
package crux.server.core;

import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/** /back: return to where the player last teleported or died. */
final class Back implements Module {
  private boolean on, onDeath;
  private int cooldown;
  private final Map<UUID, double[]> last = new HashMap<>();
  private final Map<UUID, String> lastWorld = new HashMap<>();
  private final Map<UUID, Long> used = new HashMap<>();

  /** Forget the /back cooldown. */
  void resetCooldown(UUID id) { used.remove(id); }

  static JsonObject defaults() {
    JsonObject d = new JsonObject();
    d.addProperty("enabled", true);
    d.addProperty("death", true);
    d.addProperty("cooldownSeconds", 0);
    return d;
  }

  @Override public String id() { return "back"; }

  @Override
  public void load(JsonObject s, boolean enabled) {
    on = enabled;
    onDeath = Store.bool(s, "death", true);
    // Clamps the cooldown to 0..3600 seconds; 0 disables the check.
    cooldown = (int) Math.max(0, Math.min(3600, Store.num(s, "cooldownSeconds", 0)));
  }

  @Override public boolean on() { return on; }

  private void remember(CPlayer p) {
    // Adds half a block to x and z; y is stored unchanged.
    last.put(p.id(), new double[] { p.x() + 0.5, p.y(), p.z() + 0.5 });
    lastWorld.put(p.id(), p.world());
  }

  @Override public void beforeTeleport(Crux c, CPlayer p) { remember(p); }
  @Override public void death(Crux c, CPlayer p) { if (onDeath) remember(p); }

  @Override
  public boolean command(Crux c, Sender s, String sub, String[] args) {
    if (!sub.equals("back")) return false;
    CPlayer p = s.player();
    if (p == null) { s.send(L.t("p.62326261")); return true; }
    double[] to = last.get(p.id());
    if (to == null) { p.send(L.t("p.ab2964ec")); return true; }
    long now = System.currentTimeMillis();
    Long t = used.get(p.id());
    // The cooldown applies only after a previous use, only while it is still running, and only
    // without the bypass permission.
    if (cooldown > 0 && t != null && now - t < cooldown * 1000L && !c.can(p, "crux.back.bypass")) {
      // Shows the remaining seconds rounded up; with a 30 s cooldown and 12.4 s elapsed,
      // (30000-12400)/1000+1 gives 18.
      p.send("§7" + ((cooldown * 1000L - (now - t)) / 1000 + 1) + L.t("p.09e81ee0"));
      return true;
    }
    String world = lastWorld.get(p.id());
    c.beforeTeleport(p);
    p.teleport(world, to[0], to[1], to[2]);
    // The cooldown starts at the moment of this teleport.
    used.put(p.id(), now);
    p.send("§c[Crux] §f" + L.t("p.2dd1cb24"));
    return true;
  }

  @Override public void quit(Crux c, CPlayer p) { used.remove(p.id()); }
}
