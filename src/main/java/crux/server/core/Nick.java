/*
 * Keeps per-player display nicknames in nicks.json, keyed by UUID string, serves the nick
 * subcommand and reapplies a stored nick when a player joins. load reads the settings and the
 * file. command validates the request, applies it through the player's nick call, and only then
 * updates the map and schedules a save. join and of hand back a nick only while the module is on.
 */
package crux.server.core;

import com.google.gson.JsonObject;

import java.nio.file.Path;
import java.util.UUID;

/**
 * Display nicknames — per-player, persistent, reversible. `/nick off` always
 * restores the real name.
 */
final class Nick implements Module {

  private final Path file;
  private boolean on;
  private boolean everyone;
  private int maxLength;
  private JsonObject nicks = new JsonObject();

  Nick(Path dataDir) { this.file = dataDir.resolve("nicks.json"); }

  static JsonObject defaults() {
    JsonObject d = new JsonObject();
    d.addProperty("enabled", true);
    d.addProperty("everyone", false);   // nick yourself without crux.nick
    d.addProperty("maxLength", 16);
    return d;
  }

  @Override public String id() { return "nick"; }

  @Override
  public void load(JsonObject s, boolean enabled) {
    this.on = enabled;
    this.everyone = Store.bool(s, "everyone", false);
    // Clamped to 3..32, so a configured 50 becomes 32 and 1 becomes 3.
    this.maxLength = (int) Math.max(3, Math.min(32, Store.num(s, "maxLength", 16)));
    this.nicks = Store.read(file);
  }

  @Override public boolean on() { return on; }

  @Override
  public boolean command(Crux c, Sender s, String sub, String[] a) {
    if (!sub.equals("nick")) return false;
    // With everyone set, the crux.nick check is skipped entirely.
    if (!everyone && !c.need(s, "crux.nick")) return true;
    if (a.length < 2) {
      s.send(L.t("p.aa9f7505") + (c.can(s, "crux.nick.others") ? L.t("p.9a736e2f") : ""));
      return true;
    }
    CPlayer t = s.player();
    // A third argument targets another player and needs crux.nick.others. Otherwise the sender's
    // own player is used, which is null for the console and caught below.
    if (a.length > 2) {
      if (!c.need(s, "crux.nick.others")) return true;
      t = c.host.player(a[2]);
      if (t == null) { s.send(L.t("p.1616c4bd") + a[2]); return true; }
    }
    if (t == null) { s.send(L.t("p.d25fbe5f")); return true; }
    String want = a[1];
    if (want.equalsIgnoreCase("off") || want.equalsIgnoreCase(L.t("p.991911ab"))) {
      // The stored entry is removed only after the player accepts the reset, so a failed reset
      // keeps the saved nick.
      if (!t.nick(null)) { s.send(L.t("p.cefe40d8")); return true; }
      nicks.remove(t.id().toString());
      save(c);
      s.send("§c[Crux] §f" + t.name() + L.t("p.62f34181"));
      return true;
    }
    boolean color = c.can(s, "crux.nick.color");
    String plain = Store.strip(Store.color(want));
    if (!color && !plain.equals(want)) { // colour codes stripped => they were used, but not allowed
      s.send(L.t("p.6a77ce8f"));
      return true;
    }
    // Length is measured on the stripped text, so colour codes never count against maxLength.
    if (plain.isBlank() || plain.length() > maxLength) {
      s.send(L.t("p.8210b314") + maxLength + L.t("p.0b0fed93"));
      return true;
    }
    // Only letters, digits, space, underscore, dot and hyphen.
    if (!plain.matches("[\\p{L}\\p{N}_ .\\-]+")) {
      s.send(L.t("p.9aa4cfe9"));
      return true;
    }
    // The trailing §r stops the nick's colour from running into whatever text follows it.
    String display = color ? Store.color(want) + "§r" : plain;
    if (!t.nick(display)) { s.send(L.t("p.cefe40d8")); return true; }
    nicks.addProperty(t.id().toString(), display);
    save(c);
    s.send("§c[Crux] §f" + t.name() + L.t("p.8a9d81f9") + display);
    return true;
  }

  /**
   * The supplier hands saveSoon a deep copy, so the snapshot being written is separate from the
   * live map.
   */
  private void save(Crux c) { c.saveSoon(file, () -> nicks.deepCopy()); }

  /** Apply a stored nick for a just-joined player. */
  @Override
  public void join(Crux c, CPlayer p) {
    String n = of(p.id());
    if (n != null) p.nick(n);
  }

  /** The nick for {@code id}, or null. */
  String of(UUID id) {
    // While the module is off this returns null, so no nick is applied on join, yet stored nicks
    // stay on disk.
    return on && nicks.has(id.toString()) ? nicks.get(id.toString()).getAsString() : null;
  }
}
