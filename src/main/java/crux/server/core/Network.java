package crux.server.core;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import crux.api.CruxApiProvider;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Predicate;

/**
 * Crux Network — the cross-server toolkit for a proxy: whole-network
 * moderation, maintenance, and staff tools. The proxy contract is small, so
 * this core serves Velocity and BungeeCord alike.
 */
public final class Network {

  /** Driver contract implemented per platform. */
  public interface Proxy {
    /** A playing player: uuid, name, current server id. */
    record Online(UUID id, String name, String server) {}

    /** Playing players. */
    List<Online> online();
    /** Kick from the proxy with a message. */
    void kick(UUID id, String message);
    /** Connect to the named server; false if it does not exist. */
    boolean send(UUID id, String server);
    /** Backend servers with their player counts. */
    Map<String, Integer> servers();
    void broadcast(String message);
    void message(UUID id, String message);
    /** Whether this player is on a server running Crux. */
    default boolean isCrux(UUID id) { return false; }
    /** Send raw JSON to the player's Crux plugin; false when not a Crux server. */
    default boolean raw(UUID id, String json) { return false; }
    /** Permission check for a player. */
    boolean has(UUID id, String permission);
    /** Whether a plugin with this name is loaded. */
    boolean hasPlugin(String name);
    /** Live ping of a backend. Default skips the check. */
    default void ping(String server, Consumer<Boolean> done) { done.accept(true); }
    /** Loaded plugin ids. Default: none. */
    default List<String> plugins() { return List.of(); }
    void log(String line);
  }

  /** Overlap pairs: when the expansion is loaded, the core's twin turns itself off. */
  static final String[][] OVERLAP = {
      {"moderation", "LibertyBans"}, {"moderation", "LiteBans"}, {"moderation", "AdvancedBan"},
      {"antibot", "LimboFilter"}, {"antibot", "EpicGuard"}, {"antibot", "Sonar"}, {"antibot", "BotSentry"},
      {"queue", "ajQueue"},
      {"motd", "MiniMOTD"}, {"motd", "ServerListPlus"}, {"motd", "AdvancedServerList"},
      {"staffchat", "StaffChat"}, {"staffchat", "StaffChatPlus"},
  };

  private final Proxy proxy;
  private final Path cfgFile;
  public final Moderation mod;
  /**
   * The on-disk config exactly as the user wrote it, plus defaults. Maintenance and lobby are read
   * from here, so `/network maintenance` writes show up immediately.
   */
  private JsonObject cfg = new JsonObject();   // on-disk config: maintenance toggle persists here
  /**
   * The effective config: a deep copy of cfg with overlap flips applied. Modules load from it, and
   * it is never written back, so a flip stays reversible.
   */
  private JsonObject eff = new JsonObject();
  /**
   * Insertion order keeps auto-off.json and the log in OVERLAP order.
   */
  private final Map<String, String> autoOff = new LinkedHashMap<>(); // section -> plugin that owns it

  final AntiBot antibot = new AntiBot();
  final NetQueue queue = new NetQueue();
  private final List<String> announce = new ArrayList<>();
  private int announceMinutes;
  private int announceIndex;
  private long lastAnnounce = System.currentTimeMillis();
  private final List<String> motd = new ArrayList<>();
  private int motdSeconds;
  private int motdIndex;
  private long motdNext;


  /** The raw on-disk network config file. */
  public Path configFile() { return cfgFile; }

  private final NetApiImpl netApi;

  /** Register (or clear) the network API with {@code CruxApiProvider}. */
  public void registerApi(boolean on) {
    CruxApiProvider.registerNet(on ? netApi : null);
  }

  public Network(Proxy proxy, Path dataDir) {
    this.proxy = proxy;
    this.netApi = new NetApiImpl(proxy);
    this.cfgFile = dataDir.resolve("config.json");
    this.mod = new Moderation(dataDir);
  }

  /** Read config.json (defaults baked in). Platform drivers call this on start and reload. */
  public void load() {
    // Defaults are merged in and the file is rewritten on every load, so new keys appear in
    // config.json after an update or reload.
    cfg = Store.read(cfgFile);
    JsonObject def = new JsonObject();
    // Overlap expansions flip their matching section off at load (see autoOff
    // below). `force` opts a section out.
    JsonObject m = new JsonObject(); m.addProperty("enabled", true); def.add("moderation", m);
    JsonObject mt = Store.obj(def, "maintenance");
    mt.addProperty("enabled", false);
    mt.addProperty("message", L.t("p.331fa916"));
    mt.add("servers", new JsonObject());
    def.addProperty("lobby", "lobby");
    // Graceful exclusivity: when an overlapping plugin is loaded, the matching
    // section turns itself off so two plugins never fight over one domain.
    def.addProperty("autoOff", true);
    JsonObject sc = new JsonObject(); sc.addProperty("enabled", true); sc.addProperty("format", L.t("p.eb3170aa")); def.add("staffchat", sc);
    JsonObject sch = new JsonObject(); sch.addProperty("announceMinutes", 0);
    sch.add("announce", new JsonArray()); def.add("schedule", sch);
    def.add("motd", Motd.defaults());
    def.add("antibot", AntiBot.defaults());
    def.add("queue", NetQueue.defaults());
    NetHub.defaults(def);
    Store.defaults(cfg, def);
    Store.write(cfgFile, cfg);
    // Graceful exclusivity: switch OFF a section whose domain another plugin
    // already owns — but on the EFFECTIVE config only, so the user's own
    // `enabled` wish in config.json stays untouched (persistent + reversible).
    eff = cfg.deepCopy();
    // Rebuilt from scratch each load, so unloading the other plugin and reloading brings the
    // section back.
    autoOff.clear();
    for (String[] o : OVERLAP) {
      // Only the first loaded plugin per section is recorded; later twins for an already-flipped
      // section are skipped. With autoOff false, nothing is flipped at all.
      if (!Store.bool(cfg, "autoOff", true) || autoOff.containsKey(o[0])) continue;
      // A section the user already disabled is left alone, and `force: true` keeps it on even
      // beside its twin.
      if (proxy.hasPlugin(o[1]) && Store.bool(Store.obj(eff, o[0]), "enabled", true)
          && !Store.bool(Store.obj(eff, o[0]), "force", false)) {
        Store.obj(eff, o[0]).addProperty("enabled", false);
        autoOff.put(o[0], o[1]);
        proxy.log(o[1] + L.t("p.8d664c84") + o[0] + L.t("p.67aaef41"));
      }
    }
    // auto-off.json is written on every load, as an empty object when nothing was flipped.
    JsonObject off = new JsonObject();
    autoOff.forEach(off::addProperty);
    Store.write(cfgFile.resolveSibling("auto-off.json"), off);
    // Modules read eff, not cfg, so a flipped section starts as off.
    mod.load(Store.obj(eff, "moderation"));
    antibot.load(Store.obj(eff, "antibot"), Store.bool(Store.obj(eff, "antibot"), "enabled", true));
    queue.load(Store.obj(eff, "queue"), Store.bool(Store.obj(eff, "queue"), "enabled", false));
    JsonObject s2 = Store.obj(eff, "schedule");
    // Clamped to 0..1440 minutes; 0 turns announcements off. For example, 5 gives an interval of
    // 300000 ms in tick().
    announceMinutes = (int) Math.max(0, Math.min(1440, Store.num(s2, "announceMinutes", 0)));
    announce.clear();
    // Blank lines are dropped so the rotation never broadcasts an empty message.
    for (JsonElement e : Store.arr(s2, "announce"))
      if (!e.getAsString().isBlank()) announce.add(e.getAsString());
    JsonObject m2 = Store.obj(eff, "motd");
    // Lines are collected only when the MOTD is enabled. An empty list makes motd() return null,
    // which keeps the server's own MOTD.
    synchronized (motd) {
      motd.clear();
      if (Store.bool(m2, "enabled", false))
        for (JsonElement e : Store.arr(m2, "lines"))
          if (!e.getAsString().isBlank()) motd.add(e.getAsString());
    }
    // Clamped to 2..3600 s. For example, 1 becomes 2, giving a 2000 ms step.
    motdSeconds = (int) Math.max(2, Math.min(3600, Store.num(m2, "seconds", 10)));
    // Forces a rotation on the next ping, so new lines show at once after a reload.
    motdNext = 0;
  }

  /** Effective module (the user's config + automatic overlap flips) — a flipped module reads as off. */
  public JsonObject section(String k) { return Store.obj(eff, k); }
  public boolean staffchat() { return Store.bool(Store.obj(eff, "staffchat"), "enabled", true); }

  /** Periodic upkeep: announcements + queue movement. */
  public void tick() {
    long now = System.currentTimeMillis();
    // lastAnnounce starts at construction time, so the first announcement waits one full interval
    // after startup.
    if (announceMinutes > 0 && !announce.isEmpty()
        && now - lastAnnounce >= announceMinutes * 60000L) {
      lastAnnounce = now;
      // Cycles through the list in order: with 3 lines, calls show 0, 1, 2, 0, …
      proxy.broadcast(Store.color(announce.get(announceIndex++ % announce.size())));
    }
    if (queue.on()) {
      // One snapshot of player to server per tick, handed to the queue as a lookup.
      Map<UUID, String> where = new HashMap<>();
      for (Proxy.Online o : proxy.online()) where.put(o.id(), o.server());
      queue.tick(proxy.servers(), proxy::send, where::get, proxy::message, now);
    }
  }

  /** Pre-login anti-bot check; staff are alerted when it raises an alarm. */
  public String preLogin(String name, String ip) {
    // Names the moderation store already knows are passed as known to the check. The callback runs
    // only when the check raises an alarm.
    return antibot.check(name, ip, System.currentTimeMillis(), n -> mod.find(n) != null, () -> {
      String m = L.t("p.7c332a33");
      proxy.log(Store.strip(m));
      for (Proxy.Online o : proxy.online())   // staff hear it without checking console
        if (proxy.has(o.id(), "crux.staffchat") || proxy.has(o.id(), "crux.admin"))
          proxy.message(o.id(), m);
    });
  }

  /**
   * Server-list MOTD override. Maintenance wins while it is on; otherwise the
   * animated list rotates one line per {@code seconds}. Null keeps the server's
   * own MOTD.
   */
  public String motd(int online, int max) {
    // Maintenance overrides the rotating MOTD. It reads cfg, so a toggle takes effect without a
    // reload.
    if (Store.bool(maint(), "enabled", false)) {
      String m = Store.str(maint(), "motd", "");
      // The defaults set no maintenance `motd`, so a blank value keeps the server's own MOTD.
      return m.isBlank() ? null : Store.color(Motd.fill(m, online, max, -1));
    }
    long now = System.currentTimeMillis();
    // Concurrent pings share one index, so the lock makes the line advance once per interval.
    synchronized (motd) {
      if (motd.isEmpty()) return null;
      if (now >= motdNext) {
        motdIndex = (motdIndex + 1) % motd.size();
        motdNext = now + motdSeconds * 1000L;
      }
      // The min() keeps the read inside the list.
      return Store.color(Motd.fill(motd.get(Math.min(motdIndex, motd.size() - 1)), online, max, -1));
    }
  }

  /**
   * Server-switch hook for the queue. Null for "connect normally".
   */
  public NetQueue.Route connect(UUID id, String target, boolean initial) {
    if (!queue.on()) return null;
    // The lobby comes from cfg, defaulting to "lobby".
    return queue.connect(id, target, initial, proxy.has(id, "crux.queue.bypass"),
        proxy.servers(), Store.str(cfg, "lobby", "lobby"));
  }

  private JsonObject maint() { return Store.obj(cfg, "maintenance"); }

  /**
   * Login gate. Banned players are ALWAYS stopped; the maintenance message
   * stops everyone without {@code bypass}.
   */
  public String login(UUID id, boolean bypass) {
    // The ban check runs first, so `bypass` never admits a banned player.
    String b = mod.denyLogin(id);
    if (b != null) return b;
    if (Store.bool(maint(), "enabled", false) && !bypass) {
      return Store.color(Store.str(maint(), "message", ""));
    }
    return null;
  }

  /** Track who is known to the network, by name, for moderation lookups. No IP given. */
  public void joined(UUID id, String name) { joined(id, name, null); }

  /** With the player's IP, for the anti-bot. */
  public void joined(UUID id, String name, String ip) {
    mod.join(id, name);
    antibot.joined(id, ip);
  }

  public void quit(UUID id) {
    mod.quit(id);
    antibot.quit(id);
    queue.leave(id);
  }

  /** Per-server maintenance lock; null lets the player through. */
  public String serverDeny(String server, boolean bypass) {
    // Bypass skips every per-server lock. A server missing from `servers` counts as unlocked.
    if (bypass) return null;
    return Store.bool(Store.obj(maint(), "servers"), server, false)
        ? Store.color("&c" + server + L.t("p.4feb3575")) : null;
  }

  /**
   * Does an installed plugin realize a wanted dependency? Case and punctuation
   * are ignored; the installed id may also be the wanted name followed by the
   * proxy's own suffix ("velocity" / "bungee" / "bungeecord").
   */
  public static boolean pluginMatch(String installed, String want) {
    // Everything except a-z0-9 is stripped. For example, "LuckPerms-Velocity" becomes
    // "luckpermsvelocity" and "LuckPerms" becomes "luckperms"; startsWith plus the "velocity"
    // ending makes this a match.
    String a = installed.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
    String b = want.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
    // An empty wanted name never matches, even an empty installed id.
    return !b.isEmpty() && (a.equals(b) || (a.startsWith(b)
        && (a.endsWith("velocity") || a.endsWith("bungee") || a.endsWith("bungeecord"))));
  }

  private Proxy.Online find(String name) {
    // Returns the first online player whose name matches ignoring case; null when nobody does.
    for (Proxy.Online o : proxy.online()) if (o.name().equalsIgnoreCase(name)) return o;
    return null;
  }

  /**
   * Shared /network command. {@code can} resolves a permission for the sender;
   * {@code me} is the sender's id, null for the console. Returns false for
   * unknown subcommands and for reload.
   */
  public boolean command(String[] a, Consumer<String> out,
      Predicate<String> can, UUID me) {
    // No arguments falls through to the help text.
    String sub = a.length == 0 ? "" : a[0].toLowerCase(Locale.ROOT);
    String P = "§c[Crux] §f";
    switch (sub) {
      case "find" -> {
        if (!can.test("crux.find")) { out.accept(L.t("p.d0c08e18")); return true; }
        Proxy.Online o = a.length > 1 ? find(a[1]) : null;
        out.accept(o == null ? L.t("p.42ccbfaa") : P + o.name() + " §7→ §f" + o.server());
      }
      case "send" -> {
        if (!can.test("crux.send")) { out.accept(L.t("p.d0c08e18")); return true; }
        if (a.length < 3) { out.accept(L.t("p.4bed02b6")); return true; }
        int n = 0;
        // "all" targets every online player. Only sends the proxy accepts are counted, so an
        // unknown server reports 0.
        for (Proxy.Online o : proxy.online())
          if ((a[1].equalsIgnoreCase("all") || o.name().equalsIgnoreCase(a[1]))
              && proxy.send(o.id(), a[2])) n++;
        out.accept(P + n + L.t("p.858a2688") + a[2] + L.t("p.02f2168b"));
      }
      case "servers", "list" -> {
        if (!can.test("crux.find")) { out.accept(L.t("p.d0c08e18")); return true; }
        StringBuilder sb = new StringBuilder(P + L.t("p.d2d72cb9"));
        for (Map.Entry<String, Integer> e : proxy.servers().entrySet()) {
          sb.append("§f").append(e.getKey()).append(" §7").append(e.getValue()).append(L.t("p.5a62fd50"))
            .append(Store.bool(Store.obj(maint(), "servers"), e.getKey(), false) ? L.t("p.f37196ce") : "").append("  ");
        }
        out.accept(sb.toString());
      }
      case "alert" -> {
        if (!can.test("crux.notice")) { out.accept(L.t("p.d0c08e18")); return true; }
        // Everything after the subcommand; an empty text broadcasts nothing and gives no reply.
        String text = String.join(" ", Arrays.copyOfRange(a, Math.min(1, a.length), a.length)).trim();
        if (!text.isEmpty()) proxy.broadcast(L.t("p.853c0a89") + Store.color(text));
      }
      case "toast" -> {
        // toast <player|*> <title> | <text>
        if (!can.test("crux.notice")) { out.accept(L.t("p.d0c08e18")); return true; }
        // a[1] is the target, and the title and text start at a[2].
        String rest = a.length < 3 ? "" : String.join(" ", Arrays.copyOfRange(a, 2, a.length)).trim();
        if (rest.isEmpty()) { out.accept(L.t("p.net_toast_usage")); return true; }
        int bar = rest.indexOf('|');
        // Without a '|', the whole rest becomes the text and the title is empty.
        String title = bar < 0 ? "" : rest.substring(0, bar).trim();
        String text = bar < 0 ? rest : rest.substring(bar + 1).trim();
        if (a[1].equals("*")) { out.accept(L.t("p.net_toast_all").replace("{0}", String.valueOf(netApi.toastAll(title, text)))); }
        else {
          Proxy.Online o = find(a[1]);
          if (o == null) { out.accept(L.t("p.net_toast_none").replace("{0}", a[1])); return true; }
          out.accept(netApi.toast(o.id(), title, text) ? L.t("p.net_toast_ok").replace("{0}", o.name()) : L.t("p.net_toast_notcrux").replace("{0}", o.name()));
        }
      }
      case "kick", "ban", "unban" -> {
        // ban and unban share crux.ban.
        if (!can.test(sub.equals("kick") ? "crux.kick" : "crux.ban")) { out.accept(L.t("p.d0c08e18")); return true; }
        if (a.length < 2) { out.accept(L.t("p.9041d537") + sub + L.t("p.1171b537") + (sub.equals("ban") ? L.t("p.1c8f30bf") : "") + L.t("p.2b7ad17f")); return true; }
        Proxy.Online o = find(a[1]);
        // An online player is preferred; otherwise the name is looked up in the moderation store,
        // so offline players can be banned.
        UUID id = o != null ? o.id() : mod.find(a[1]);
        if (id == null) { out.accept(L.t("p.8ce2e12f")); return true; }
        if (sub.equals("unban")) {
          out.accept(mod.lift(id, "ban", L.t("p.9ea257f7")) ? P + L.t("p.b11e7f50") : L.t("p.3f5b460e"));
          return true;
        }
        // A negative result means a[2] is not a duration. Kicks always use 0.
        long sec = sub.equals("ban") && a.length > 2 ? Moderation.duration(a[2]) : 0;
        // A token that is not a duration is the reason's first word —
        // "/ban X heavy spam" must never cut the reason short at "heavy".
        int from = sub.equals("ban") && a.length > 2 && sec >= 0 ? 3 : 2;
        String reason = a.length > from ? String.join(" ", Arrays.copyOfRange(a, from, a.length))
            : sub.equals("ban") ? L.t("p.df353503") : L.t("p.52eb00dd");
        // A negative duration is stored as 0.
        mod.add(id, a[1], sub, reason, Math.max(0, sec), L.t("p.9ea257f7"));
        // Only online players are kicked. A ban reuses the login-refusal text, so the kick and
        // later login attempts read the same; with moderation off there is none, and a kick's text is used.
        String deny = sub.equals("ban") ? mod.denyLogin(id) : null;
        if (o != null) proxy.kick(id, deny != null ? deny : L.t("p.acb64dc3") + reason);
        out.accept(P + a[1] + " " + (sub.equals("ban") ? L.t("p.9ee15941") + Moderation.span(sec) + ")" : L.t("p.3d641929")) + " — " + reason);
      }
      case "maintenance" -> {
        if (!can.test("crux.maintenance")) { out.accept(L.t("p.d0c08e18")); return true; }
        // `/maintenance <server> on|off` locks ONE backend; it is checked
        // before the global flip so the named server is not ignored.
        if (a.length >= 3) {
          // Any value other than "on" unlocks the server.
          boolean v = a[2].equalsIgnoreCase("on");
          JsonObject ms = Store.obj(maint(), "servers");
          ms.addProperty(a[1], v);
          Store.write(cfgFile, cfg);
          out.accept(P + a[1] + L.t("p.7dfc52ea") + (v ? L.t("p.41f12583") : L.t("p.0d8a7c3c")));
          return true;
        }
        // With no argument this toggles; with one, anything other than "on" means off.
        boolean v = a.length > 1
            ? a[1].equalsIgnoreCase("on") : !Store.bool(maint(), "enabled", false);
        // Written to cfg, which login() reads, so the change applies to the next login without a
        // reload.
        maint().addProperty("enabled", v);
        Store.write(cfgFile, cfg);
        // Players are only notified when maintenance turns on; nobody online is kicked.
        if (v) for (Proxy.Online o : proxy.online())
          proxy.message(o.id(), P + L.t("p.4259d0dc"));
        out.accept(P + L.t("p.9293a8d1") + (v ? L.t("p.41f12583") : L.t("p.0d8a7c3c")));
      }
      case "sc", "staffchat" -> {
        // The disabled check comes before the permission check, so everyone sees which plugin took
        // the section over.
        if (!staffchat()) {
          out.accept(L.t("p.d19b3100") + (autoOff.containsKey("staffchat") ? " (" + autoOff.get("staffchat") + L.t("p.60016bde") : ""));
          return true;
        }
        if (!can.test("crux.staffchat")) { out.accept(L.t("p.d0c08e18")); return true; }
        String text = String.join(" ", Arrays.copyOfRange(a, Math.min(1, a.length), a.length)).trim();
        if (text.isEmpty()) { out.accept(L.t("p.ff0782c3")); return true; }
        Proxy.Online from = null;
        // The console, or an id not found online, uses the placeholder for both server and name.
        if (me != null) for (Proxy.Online o : proxy.online()) if (o.id().equals(me)) from = o;
        // The message is put in after colouring, so its text stays uncoloured.
        String line = Store.color(Store.str(Store.obj(eff, "staffchat"), "format", L.t("p.eb3170aa"))
            .replace("{server}", from == null ? L.t("p.f3d56a14") : from.server())
            .replace("{name}", from == null ? L.t("p.f3d56a14") : from.name()))
            .replace("{message}", text);
        // Only holders of crux.staffchat receive the message; a player sender gets it here.
        for (Proxy.Online o : proxy.online())
          if (proxy.has(o.id(), "crux.staffchat")) proxy.message(o.id(), line);
        proxy.log(Store.strip(line));
        // The console, and a sender the broadcast did not reach, get the echo here.
        if (me == null || !proxy.has(me, "crux.staffchat")) out.accept(line);
      }
      case "queue", "leave" -> {
        // The console has no queue place, so it gets the queue sizes instead.
        if (me == null) { out.accept(P + L.t("p.e80e33be") + queue.sizes()); return true; }
        if (sub.equals("leave")) { out.accept(queue.leave(me) ? P + L.t("p.4ad250d3") : L.t("p.f890b7e5")); return true; }
        String pos = queue.position(me);
        out.accept(pos == null ? L.t("p.f890b7e5") : P + L.t("p.f28f0be3") + pos + L.t("p.038b2ca1"));
      }
      case "antibot" -> {
        if (!can.test("crux.admin")) { out.accept(L.t("p.d0c08e18")); return true; }
        if (a.length > 1 && a[1].equalsIgnoreCase("unlock")) {
          antibot.unlock();
          out.accept(P + L.t("p.7a763375"));
          return true;
        }
        out.accept(antibot.status(System.currentTimeMillis())
            + (autoOff.containsKey("antibot") ? " §7(" + autoOff.get("antibot") + L.t("p.60016bde") : ""));
      }
      case "lobby", "hub" -> {
        // The console has nowhere to go; the command is still treated as handled.
        if (me == null) return true;
        String lobby = Store.str(cfg, "lobby", "lobby");
        if (!proxy.send(me, lobby)) out.accept(L.t("p.192e7a76") + lobby + L.t("p.05c3dd48"));
      }
      case "reload" -> {
        // A permission failure also returns false, with no message.
        if (!can.test("crux.reload")) return false;
        load();
        return false;
      }
      case "", "help" -> {
        out.accept(L.t("p.61b9631c"));
        out.accept(L.t("p.b89fcdf0"));
        out.accept(L.t("p.742ad7de"));
        out.accept(L.t("p.7083ef7c"));
        out.accept(L.t("p.9fbe1547"));
        out.accept(L.t("p.e30b1ae5"));
      }
      default -> { return false; }
    }
    return true;
  }

  /** Tab completion for /network, shared by both drivers. */
  public List<String> complete(String[] a) {
    List<String> out = new ArrayList<>();
    if (a.length <= 1) {
      for (String c : List.of("find", "send", "servers", "lobby", "kick", "ban", "unban",
          "alert", "toast", "notice", "users", "maintenance", "reload", "sc", "queue", "leave", "antibot"))
        if (c.startsWith(a.length == 0 ? "" : a[0].toLowerCase())) out.add(c);
    } else if (a.length == 2 && List.of("find", "send", "kick", "ban").contains(a[0].toLowerCase())) {
      for (Proxy.Online o : proxy.online())
        if (o.name().toLowerCase().startsWith(a[1].toLowerCase())) out.add(o.name());
    } else if (a.length == 3 && a[0].equalsIgnoreCase("send")) {
      // The third argument of send completes to backend server names.
      out.addAll(proxy.servers().keySet());
    }
    return out;
  }
}
