/*
 * Reads the "api" module settings into capped lists and maps, then applies them to players the
 * Crux API reports as Crux players. A few ticks after a join, such a player gets a toast, a sound,
 * key bindings and a join menu. On each tick, waypoints and world music follow that player's
 * world. One API listener is registered lazily from join or tick, and its key and menu callbacks
 * map back to configured commands, which run through host.runSync. Each load sets resend, so the
 * next tick re-registers keys and re-places markers for everyone. The last notice each player saw
 * is kept as a content hash in join-notice.json.
 */
package crux.server.core;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import crux.api.CruxListener;
import crux.api.CruxMenu;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One module with several thin features on top of the Crux API: join notice, join toast, join
 * sound, keys, waypoints, world music, friend highlight and reports. Every feature is a no-op for
 * players without Crux, when disabled on its own, or when the whole module is off. The join notice
 * is tracked by a content hash and, with "once", only shown again when its content changed.
 */
public final class ApiFeatures implements Module {
  private boolean on, noticeOn, noticeOnce;
  private String noticeTitle = "", noticeText = "";
  private List<Button> noticeButtons = List.of();
  private boolean toastOn;
  private String toastTitle = "", toastText = "";
  private String joinSound = "";
  private List<Key> keys = List.of();
  private List<Waypoint> waypoints = List.of();
  /**
   * Maps a world name to a two-slot array holding the sound id as a String and the volume as a
   * Float; place casts both slots back to those types.
   */
  private Map<String, Object[]> worldMusic = Map.of();
  private boolean friendsOn;
  private int friendColor = 0x5FD38A, friendDistance = 48;
  private boolean reportsOn = true;
  private final Path seenFile;
  /**
   * Maps a player UUID string to the hex hash of the last join notice shown to that player; it is
   * filled from the file in the constructor and copied into a new JsonObject before each write.
   */
  private final Map<String, String> seen = new ConcurrentHashMap<>();
  /**
   * Holds the last world seen for each player, so place can detect a world change; load clears it
   * and quit removes one player.
   */
  private final Map<UUID, String> worldOf = new ConcurrentHashMap<>();
  private boolean listening;
  private Crux crux; // the Crux instance the listener was registered with
  /**
   * Set by load and cleared by the next tick, which then forces key registration and full
   * placement for every Crux player.
   */
  private boolean resend;

  private record Button(String label, String command) {}
  private record Key(String id, String key, String label, String command) {}
  private record Waypoint(String id, String label, String world, double x, double y, double z, int color) {}

  public ApiFeatures(Path dataDir) {
    seenFile = dataDir.resolve("join-notice.json");
    JsonObject j = Store.read(seenFile);
    // Only primitive values are kept; any other entry in the file is skipped.
    for (Map.Entry<String, JsonElement> e : j.entrySet())
      if (e.getValue().isJsonPrimitive()) seen.put(e.getKey(), e.getValue().getAsString());
  }

  static JsonObject defaults() {
    JsonObject d = new JsonObject();
    d.addProperty("enabled", true);
    JsonObject n = new JsonObject();
    n.addProperty("enabled", false);
    n.addProperty("once", true);
    n.addProperty("title", L.t("p.f4f32de4"));
    n.addProperty("text", L.t("p.f2b85418"));
    JsonArray b = new JsonArray();
    JsonObject b1 = new JsonObject();
    b1.addProperty("label", L.t("p.2ac1f86d"));
    b1.addProperty("command", "rules");
    b.add(b1);
    n.add("buttons", b);
    d.add("joinNotice", n);
    JsonObject t = new JsonObject();
    t.addProperty("enabled", false);
    t.addProperty("title", L.t("p.721502e5"));
    t.addProperty("text", "");
    d.add("joinToast", t);
    d.addProperty("joinSound", "");
    d.add("keys", new JsonArray());
    d.add("waypoints", new JsonArray());
    d.add("worldMusic", new JsonArray());
    JsonObject f = new JsonObject();
    f.addProperty("enabled", false);
    f.addProperty("color", "#5FD38A");
    f.addProperty("distance", 48);
    d.add("friendHighlight", f);
    JsonObject r = new JsonObject();
    r.addProperty("enabled", true);
    d.add("reports", r);
    return d;
  }

  public String id() { return "api"; }

  public void load(JsonObject s, boolean enabled) {
    on = enabled;

    JsonObject n = obj(s, "joinNotice");
    noticeOn = Store.bool(n, "enabled", false);
    noticeOnce = Store.bool(n, "once", true);
    noticeTitle = Store.str(n, "title", "");
    noticeText = Store.str(n, "text", "");
    List<Button> bs = new ArrayList<>();
    // Keeps at most six buttons and drops those with blank labels; the list index becomes the menu
    // button id "b0" to "b5" that onMenu parses back.
    for (JsonObject o : objs(n, "buttons"))
      if (bs.size() < 6 && !Store.str(o, "label", "").isBlank())
        bs.add(new Button(Store.str(o, "label", ""), Store.str(o, "command", "")));
    noticeButtons = List.copyOf(bs);

    JsonObject t = obj(s, "joinToast");
    toastOn = Store.bool(t, "enabled", false);
    toastTitle = Store.str(t, "title", "");
    toastText = Store.str(t, "text", "");
    joinSound = Store.str(s, "joinSound", "").trim();

    List<Key> ks = new ArrayList<>();
    for (JsonObject o : objs(s, "keys")) {
      String id = Store.str(o, "id", "").trim().toLowerCase(Locale.ROOT);
      // Ids are lowercased and must be 1-24 chars of [a-z0-9_.-], and at most 12 keys are kept; "
      // Home " becomes "cfg.home", the id that onKey compares. The label defaults to the bare id.
      if (ks.size() < 12 && id.matches("[a-z0-9_.-]{1,24}") && !Store.str(o, "key", "").isBlank())
        ks.add(new Key("cfg." + id, Store.str(o, "key", "").trim(),
            Store.str(o, "label", id), Store.str(o, "command", "")));
    }
    keys = List.copyOf(ks);

    List<Waypoint> ws = new ArrayList<>();
    for (JsonObject o : objs(s, "waypoints")) {
      String id = Store.str(o, "id", "").trim().toLowerCase(Locale.ROOT);
      // Uses the same id rule, capped at 24 waypoints, with y defaulting to 64; an empty world
      // means the waypoint shows in every world.
      if (ws.size() < 24 && id.matches("[a-z0-9_.-]{1,24}"))
        ws.add(new Waypoint("cfg." + id, Store.str(o, "label", id), Store.str(o, "world", ""),
            dbl(o, "x", 0), dbl(o, "y", 64), dbl(o, "z", 0), color(Store.str(o, "color", "#FFD24A"), 0xFFD24A)));
    }
    waypoints = List.copyOf(ws);

    Map<String, Object[]> wm = new HashMap<>();
    for (JsonObject o : objs(s, "worldMusic")) {
      String w = Store.str(o, "world", "").trim();
      String snd = Store.str(o, "sound", "").trim();
      // Skips entries that lack a world or a sound, and a later entry for the same world replaces
      // an earlier one. The volume is clamped, so 1.7 becomes 1.0 and -0.2 becomes 0.
      if (!w.isEmpty() && !snd.isEmpty()) wm.put(w, new Object[] { snd, (float) Math.max(0, Math.min(1, dbl(o, "volume", 1))) });
    }
    worldMusic = Map.copyOf(wm);

    JsonObject f = obj(s, "friendHighlight");
    friendsOn = Store.bool(f, "enabled", false);
    friendColor = color(Store.str(f, "color", "#5FD38A"), 0x5FD38A);
    // Clamps the distance to 0..256, so 300 becomes 256.
    friendDistance = (int) Math.max(0, Math.min(256, Store.num(f, "distance", 48)));

    reportsOn = Store.bool(obj(s, "reports"), "enabled", true);
    // With worldOf cleared, the next place for each player sees old == null, so music is started
    // from scratch.
    worldOf.clear();
    resend = true; // sent objects may have changed content -> re-send once
  }

  public boolean on() { return on; }
  /**
   * Reports count as allowed whenever the whole module is off; the reports flag only matters while
   * the module is on.
   */
  boolean reports() { return !on || reportsOn; }

  /** Register the API listener once and remember the Crux instance it belongs to. */
  private void listen(Crux c) {
    if (listening) return;
    listening = true;
    crux = c;
    c.api.listen(new CruxListener() {
      @Override public void onKey(UUID player, String keyId) {
        if (!on) return;
        // Every key whose id matches runs its command, so duplicate ids each fire.
        for (Key k : keys) if (k.id().equals(keyId)) run(player, k.command());
      }
      @Override public void onMenu(UUID player, String menuId, String buttonId) {
        // Handles only the join menu; "b2" selects index 2, "bx" throws and is ignored, and an
        // out-of-range index does nothing.
        if (!on || !menuId.equals("crux_join") || !buttonId.startsWith("b")) return;
        try {
          int i = Integer.parseInt(buttonId.substring(1));
          if (i >= 0 && i < noticeButtons.size()) run(player, noticeButtons.get(i).command());
        } catch (NumberFormatException ignored) {}
      }
    });
  }

  /** Run a configured command for the clicking player. "console:" prefix runs as console. */
  private void run(UUID player, String command) {
    // crux stays null until listen has run, so nothing can execute before then.
    if (command == null || command.isBlank() || crux == null) return;
    CPlayer p = crux.host.player(nameOf(player));
    if (p == null) return;
    // {player} is filled in before any prefix handling; "/console:/say hi" loses one slash here
    // and, once the 8-char "console:" prefix and a second slash are stripped, runs "say hi" as
    // console.
    String cmd = command.trim().replace("{player}", p.name());
    if (cmd.startsWith("/")) cmd = cmd.substring(1);
    if (cmd.startsWith("console:")) {
      String c = cmd.substring(8).trim();
      crux.host.runSync(() -> crux.host.console(c.startsWith("/") ? c.substring(1) : c));
    } else {
      String c = cmd;
      crux.host.runSync(() -> p.run(c));
    }
  }

  private String nameOf(UUID id) {
    for (CPlayer p : crux.host.players()) if (p.id().equals(id)) return p.name();
    return "";
  }

  @Override
  public void join(Crux c, CPlayer p) {
    listen(c);
    if (!on) return;
    // welcome looks the player up again by UUID, so a player who left within these 3 ticks gets
    // nothing.
    c.host.later(3, () -> welcome(c, p.id())); // give Crux a moment to join
  }

  private void welcome(Crux c, UUID id) {
    CPlayer p = null;
    for (CPlayer q : c.host.players()) if (q.id().equals(id)) p = q;
    // Players without Crux, or no longer online, are skipped entirely.
    if (p == null || !c.api.isCruxPlayer(id)) return;
    String name = p.name();

    if (toastOn && !toastTitle.isBlank()) c.api.toast(id, toastTitle.replace("{player}", name), toastText.replace("{player}", name));
    if (!joinSound.isEmpty()) c.api.sound(id, joinSound, 1f, 1f);
    for (Key k : keys) c.api.registerKey(id, k.id(), k.key(), k.label());

    if (noticeOn && !noticeTitle.isBlank()) {
      // The hash covers the title, the text and the buttons' record strings before placeholders
      // are filled in. It is therefore the same for every player, and any change to a label or
      // command shows the notice again under "once".
      String hash = Integer.toHexString((noticeTitle + "\n" + noticeText + noticeButtons).hashCode());
      // Shows the notice when "once" is off, or when this UUID has no stored hash or a different
      // one.
      if (!noticeOnce || !hash.equals(seen.get(id.toString()))) {
        List<CruxMenu.Button> bs = new ArrayList<>();
        for (int i = 0; i < noticeButtons.size(); i++)
          bs.add(new CruxMenu.Button("b" + i, noticeButtons.get(i).label()));
        c.api.menu(id, new CruxMenu("crux_join", noticeTitle.replace("{player}", name),
            noticeText.replace("{player}", name), bs));
        // Records and persists the hash only in "once" mode.
        if (noticeOnce) { seen.put(id.toString(), hash); saveSeen(c); }
      }
    }

    // waypoints + world music for the world the player is in
    place(c, p, true);
    // Friend highlighting runs only once per join; tick never calls it.
    if (friendsOn) highlightFriends(c, p);
  }

  /** Waypoints + world music follow the player's world: re-add when it changed. */
  private void place(Crux c, CPlayer p, boolean force) {
    String w = p.world();
    if (w == null) return;
    // put returns the previous world and stores the new one before the early return, so the map
    // stays current even when nothing is sent.
    String old = worldOf.put(p.id(), w);
    if (!force && w.equals(old)) return;
    for (Waypoint wp : waypoints) {
      // Waypoints bound to another world are cleared rather than sent, so markers from the
      // previous world disappear.
      if (!wp.world().isEmpty() && !wp.world().equals(w)) { c.api.clearMarker(p.id(), wp.id()); continue; }
      c.api.waypoint(p.id(), wp.id(), wp.x(), wp.y(), wp.z(), wp.label(), wp.color());
    }
    Object[] m = worldMusic.get(w);
    Object[] before = old == null ? null : worldMusic.get(old);
    if (m != null) {
      // Music starts when there was none before, when the sound id differs from the old world's,
      // or on force. If worlds a and b both map to "x", moving from a to b sends nothing.
      if (before == null || !m[0].equals(before[0]) || force)
        c.api.music(p.id(), (String) m[0], (Float) m[1], 60, true);
    } else if (before != null || (force && !worldMusic.isEmpty())) {
      c.api.stopMusic(p.id(), 60);
    }
  }

  /** Highlight the joining player and each online Crux friend for one another. */
  private void highlightFriends(Crux c, CPlayer p) {
    List<CPlayer> others = new ArrayList<>();
    for (CPlayer q : c.host.players())
      if (!q.id().equals(p.id()) && c.api.isCruxPlayer(q.id())) others.add(q);
    // With more than 40 other Crux players online, no friend checks run at all for this join.
    if (others.size() > 40) return; // cap relationship checks per join
    for (CPlayer q : others) {
      // Each pair is checked asynchronously, and on a yes both players highlight each other; a
      // negative entityId skips that direction.
      c.api.areFriends(p.id(), q.id()).thenAccept(yes -> {
        if (!yes) return;
        if (q.entityId() >= 0) c.api.highlight(p.id(), q.entityId(), friendColor, friendDistance);
        if (p.entityId() >= 0) c.api.highlight(q.id(), p.entityId(), friendColor, friendDistance);
      });
    }
  }

  @Override
  public void quit(Crux c, CPlayer p) {
    worldOf.remove(p.id());
  }

  @Override
  public void tick(Crux c) {
    // tick also registers the listener, so callbacks work even if no join has happened yet.
    listen(c);
    if (!on) return;
    // resend is read and cleared before the loop, so exactly one tick performs the forced pass.
    boolean all = resend;
    resend = false;
    for (CPlayer p : c.host.players()) {
      if (!c.api.isCruxPlayer(p.id())) continue;
      // Keys are re-sent only on the forced pass. place runs every tick but acts only on a world
      // change unless forced.
      if (all) for (Key k : keys) c.api.registerKey(p.id(), k.id(), k.key(), k.label());
      place(c, p, all);
    }
  }

  private void saveSeen(Crux c) {
    JsonObject j = new JsonObject();
    seen.forEach(j::addProperty);
    c.io(() -> Store.write(seenFile, j));
  }

  // ---- JSON helpers ----
  private static JsonObject obj(JsonObject s, String k) {
    return s != null && s.has(k) && s.get(k).isJsonObject() ? s.getAsJsonObject(k) : new JsonObject();
  }
  private static List<JsonObject> objs(JsonObject s, String k) {
    List<JsonObject> out = new ArrayList<>();
    if (s != null && s.has(k) && s.get(k).isJsonArray())
      for (JsonElement e : s.getAsJsonArray(k)) if (e.isJsonObject()) out.add(e.getAsJsonObject());
    return out;
  }
  private static double dbl(JsonObject o, String k, double def) {
    // A value that getAsDouble rejects, such as "abc" or a nested object, falls back to def.
    try { return o.has(k) ? o.get(k).getAsDouble() : def; } catch (RuntimeException e) { return def; }
  }
  private static int color(String v, int def) {
    // Accepts "#RRGGBB" or "RRGGBB": "#5fd38a" gives 0x5FD38A, while "#FFF" or non-hex digits give
    // def.
    try { String s = v.trim().replace("#", ""); return s.length() == 6 ? Integer.parseInt(s, 16) : def; }
    catch (RuntimeException e) { return def; }
  }
}
