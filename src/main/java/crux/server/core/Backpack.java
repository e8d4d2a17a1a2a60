/*
 * Opens a per-owner storage inventory through the host, fills it with serialized contents from
 * backpacks/<uuid>.json or from an in-memory cache of the last close, and on close caches and
 * writes the new contents. The row count comes from config, raised by the highest
 * crux.backpack.rows.N permission. Opening another player's backpack needs crux.backpack.others
 * and uses six rows. The open set allows only one viewer per owner at a time.
 */
package crux.server.core;

import com.google.gson.JsonObject;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/** /backpack: personal storage opened as a chest inventory. */
final class Backpack implements Module {
  private final Path dir;
  private boolean on;
  private int rows;
  private String title = "";
  private final Set<UUID> open = new HashSet<>();
  private final Map<UUID, String> cache = new HashMap<>();

  Backpack(Path dataDir) { this.dir = dataDir.resolve("backpacks"); }

  static JsonObject defaults() {
    JsonObject d = new JsonObject();
    d.addProperty("enabled", true);
    d.addProperty("rows", 3);
    d.addProperty("title", L.t("p.d6079f9f"));
    return d;
  }

  @Override public String id() { return "backpack"; }

  @Override
  public void load(JsonObject s, boolean enabled) {
    on = enabled;
    // Clamps the configured rows to the 1..6 chest sizes.
    rows = (int) Math.max(1, Math.min(6, Store.num(s, "rows", 3)));
    title = Store.str(s, "title", L.t("p.d6079f9f"));
  }

  @Override public boolean on() { return on; }

  private int rowsOf(Crux c, CPlayer p) {
    // Scans from 6 down to just above the configured rows; with rows 3 and crux.backpack.rows.5,
    // the result is 5.
    for (int r = 6; r > rows; r--) if (c.can(p, "crux.backpack.rows." + r)) return r;
    return rows;
  }

  @Override
  public boolean command(Crux c, Sender s, String sub, String[] args) {
    if (!sub.equals("backpack") && !sub.equals("bk")) return false;
    CPlayer viewer = s.player();
    if (viewer == null) { s.send("§c[Crux] §f" + L.t("p.f8a41a9c")); return true; }
    if (!c.host.supports("items")) { s.send("§c[Crux] §f" + L.t("p.d357c695")); return true; }

    UUID owner = viewer.id();
    String ownerName = viewer.name();
    int r = rowsOf(c, viewer);
    if (args.length > 1) {
      if (!c.need(s, "crux.backpack.others")) return true;
      CPlayer t = c.host.player(args[1]);
      // For an owner who is not online, the host's offline lookup supplies the UUID; a null result
      // ends the command below.
      owner = t != null ? t.id() : c.host.offlineId(args[1]);
      if (owner == null) { s.send("§c[Crux] §f" + L.t("p.7fe2eee4") + args[1]); return true; }
      ownerName = t != null ? t.name() : args[1];
      r = 6;
    } else if (!c.can(viewer, "crux.backpack")) {
      s.send("§c[Crux] §f" + L.t("p.238b7f24")); return true;
    }

    // add returns false while someone already has this owner's backpack open, which blocks a
    // second viewer.
    if (!open.add(owner)) { s.send("§c[Crux] §f" + L.t("p.775d91c9")); return true; }
    Path f = dir.resolve(owner + ".json");
    // The cache holds the contents from the last close in this run and takes precedence over the
    // file.
    String data = cache.containsKey(owner) ? cache.get(owner) : Store.str(Store.read(f), "data", "");
    UUID id = owner;
    // The callback runs on close: it frees the owner, caches null as "", and queues the file write
    // through c.io.
    boolean ok = c.host.openStorage(viewer, Store.color(title.replace("{player}", ownerName)), r, data, after -> {
      open.remove(id);
      cache.put(id, after == null ? "" : after);
      JsonObject j = new JsonObject();
      j.addProperty("data", after == null ? "" : after);
      c.io(() -> Store.write(f, j));
    });
    // If the host could not open storage, the owner is released, since the close callback will not
    // free it.
    if (!ok) { open.remove(owner); s.send("§c[Crux] §f" + L.t("p.a2c94004")); }
    return true;
  }

  @Override
  public List<String> complete(Crux c, Sender s, String[] args) {
    // Suggests online names only for the second argument, and only to senders allowed to open
    // other backpacks.
    if (args.length == 2 && c.can(s, "crux.backpack.others")) {
      String q = args[1].toLowerCase(Locale.ROOT);
      return c.host.players().stream().map(CPlayer::name)
          .filter(n -> n.toLowerCase(Locale.ROOT).startsWith(q)).toList();
    }
    return List.of();
  }
}
