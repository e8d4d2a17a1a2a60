/*
 * Runs an end-to-end check of the host layer against one online player, but only when the
 * crux.srvtest system property is set and the request comes from the console. all() first forces
 * every config module on and reloads. It then steps through player, host, world, panel and
 * scheduling calls, each wrapped by t, which turns a false result or a throwable into a FAIL line
 * counted in fails. After a scheduled delay it runs commands, then chains mods, api and events
 * through next callbacks, ending with a done line that carries the failure count. The static SENT,
 * recording and SAW state is fed through sent and saw and read back by the api and events stages.
 */
package crux.server.core;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import crux.api.CruxDialog;
import crux.api.CruxHud;
import crux.api.CruxListener;
import crux.api.CruxMenu;
import crux.api.CruxRpg;
import crux.api.CruxStyle;
import crux.api.CruxWindow;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/**
 * 셀프테스트 — {@code crux.srvtest} 속성을 켠 서버에서, 콘솔이 지정한 플레이어로
 * 호스트 API·모듈·명령·이벤트를 차례로 돌려 로그에 OK/FAIL 을 남긴다.
 */
final class SelfTest {
  /**
   * Read once when the class loads; when false, run returns at once and no step executes.
   */
  static final boolean ON = Boolean.getBoolean("crux.srvtest");

  // 기록 중에 보낸 API 패킷 종류.
  private static final Set<String> SENT = ConcurrentHashMap.newKeySet();
  /**
   * Volatile so a change made in api is visible to sent on whatever thread calls it; it is true
   * only between SENT.clear and the end of api().
   */
  private static volatile boolean recording;
  // 이벤트 종류별로 관측한 값.
  private static final Map<String, List<String>> SAW = new ConcurrentHashMap<>();
  /**
   * Calls outside the recording window are ignored, and so is the selftest type itself; duplicates
   * collapse because SENT is a set.
   */
  static void sent(String type) { if (recording && !"selftest".equals(type)) SENT.add(type); }
  /**
   * Keeps each kind's list trimmed to the newest 32 values by dropping from the front; a null
   * value is stored as the text null. The copy-on-write list lets seen read while another call
   * appends.
   */
  static void saw(String kind, String value) {
    var list = SAW.computeIfAbsent(kind, k -> new CopyOnWriteArrayList<>());
    list.add(String.valueOf(value));
    while (list.size() > 32) list.remove(0);  // 최근 32개만 남긴다.
  }
  /**
   * Exact match only, and a kind never reported gives false; because only the last 32 values are
   * kept, an older match can already have been pushed out.
   */
  private static boolean seen(String kind, String value) {
    var list = SAW.get(kind);
    return list != null && list.contains(value);
  }

  private final Crux crux;
  private final Host host;
  private final CPlayer player;
  /**
   * Shared by every stage, including callbacks scheduled with host.later, and printed in the final
   * done line.
   */
  private final AtomicInteger fails = new AtomicInteger();

  private SelfTest(Crux crux, CPlayer player) {
    this.crux = crux;
    this.host = crux.host;
    this.player = player;
  }

  /**
   * A sender that has a player is silently ignored, so only the console starts a run; an unknown
   * player name gets a message back and no test runs.
   */
  static void run(Crux c, Sender s, String playerName) {
    if (!ON || s.player() != null) return;
    CPlayer p = c.host.player(playerName);
    if (p == null) { s.send("srvtest: no player " + playerName); return; }
    new SelfTest(c, p).all();
  }

  /** 단계 하나를 돌린다 — false 나 예외면 FAIL, 아니면 OK 와 결과를 남긴다. */
  private void t(String name, Step step) {
    try {
      // A non-Boolean result is appended to the OK line with newlines turned into spaces, keeping
      // one step on one log line; TRUE and null give a bare OK. For example, a step returning
      // 19.98 logs "srvtest host tps OK 19.98".
      Object r = step.run();
      if (Boolean.FALSE.equals(r)) fail(name, "false");
      else host.log("srvtest host " + name + " OK" + (r != null && !(r instanceof Boolean) ? " " + String.valueOf(r).replace('\n', ' ') : ""));
    } catch (Throwable e) {
      // Throwable, not just Exception, is caught, so an error in one step does not abort the
      // remaining steps.
      fail(name, e.getClass().getName() + ": " + e.getMessage());
    }
  }

  private void fail(String name, String why) {
    fails.incrementAndGet();
    host.log("srvtest host " + name + " FAIL " + why);
  }

  /**
   * Lets a step return any value and throw checked exceptions; method references such as
   * player::ping fit it directly.
   */
  private interface Step { Object run() throws Throwable; }

  // 설정에서 켤 수 있는 모듈은 전부 켜고 다시 읽는다.
  private void featuresOn() {
    // The modified config is written back to config.json, so the forced flags stay on after the
    // test. The logged number counts enabled flags that were set, including ones that were already
    // true.
    t("features", () -> {
      Path cfg = host.dataDir().resolve("config.json");
      JsonObject o = Store.read(cfg);
      int[] count = {0};
      // 루트의 maintenance/discord 는 건너뛴다.
      for (String key : new ArrayList<>(o.keySet())) {
        if (key.equals("maintenance") || key.equals("discord")) continue;
        // Only object-valued top-level entries are walked; top-level primitives and arrays stay
        // untouched.
        if (o.get(key).isJsonObject()) enable(o.getAsJsonObject(key), count);
      }
      // Written before crux.reload() so that anything the reload reads from config.json already
      // has the new flags.
      Store.write(cfg, o);
      crux.reload();
      host.log("srvtest host features on " + count[0]);
      return true;
    });
  }

  /**
   * Recurses through nested objects and through objects inside arrays, setting every boolean
   * "enabled" to true; a non-boolean "enabled" is neither changed nor counted. Example:
   * {"a":{"enabled":false},"b":[{"enabled":true}]} counts 2. It iterates over a copy of the key
   * set while writing into the object, and the one-element array lets the recursion share a
   * running total.
   */
  private static void enable(JsonObject obj, int[] count) {
    for (String key : new ArrayList<>(obj.keySet())) {
      JsonElement v = obj.get(key);
      if (key.equals("enabled") && v.isJsonPrimitive() && v.getAsJsonPrimitive().isBoolean()) {
        obj.addProperty("enabled", true);
        count[0]++;
      } else if (v.isJsonObject()) {
        enable(v.getAsJsonObject(), count);
      } else if (v.isJsonArray()) {
        for (JsonElement e : v.getAsJsonArray()) if (e.isJsonObject()) enable(e.getAsJsonObject(), count);
      }
    }
  }

  /**
   * World and position are captured once up front, so the teleport, block and outline steps all
   * use the starting spot even after the player moves.
   */
  private void all() {
    featuresOn();
    String w = player.world();
    int x = player.x(), y = player.y(), z = player.z();

    // ── player ──────────────────────────────────────────────
    UUID id = player.id();
    t("player.id", () -> id != null);
    t("player.name", player::name);
    t("player.send", () -> { player.send("§7[srvtest] Crux selftest"); return true; });
    t("player.op", () -> "op=" + player.op());
    t("player.world", () -> w);
    t("player.pos", () -> x + "," + y + "," + z);
    // 제자리 텔레포트.
    t("player.teleport", () -> { player.teleport(w, x + 0.5, y, z + 0.5); return true; });
    t("player.gamemode", () -> { player.gamemode("survival"); return true; });
    t("player.ping", player::ping);
    t("player.external", () -> { player.external("crux.test"); return true; });
    t("player.entityId", player::entityId);
    // Both calls must return true; && skips fly(false) when fly(true) fails.
    t("player.fly", () -> player.fly(true) && player.fly(false));
    t("player.heal", player::heal);
    t("player.feed", player::feed);
    // Unlike fly, a false here logs OK "unsupported" instead of FAIL, because the step always
    // returns a string; if god(true) fails, god(false) is not called.
    t("player.god", () -> player.god(true) && player.god(false) ? "on" : "unsupported");
    // 켰다가 바로 되돌린다.
    t("player.nick", () -> player.nick("SrvTest") && player.nick(null));
    t("player.reducedDebug", () -> { player.reducedDebug(false); return true; });
    t("player.run", () -> player.run("help"));
    t("kind", host::kind);
    // 지원하는 기능 목록.
    t("supports", () -> {
      List<String> on = new ArrayList<>();
      // Only names the host reports as supported are joined, so an empty list still logs OK.
      for (String f : new String[]{"moderation","perms","protect","blocklog","tab","panel","worlds","pregen","build","stream","discord","schedule","network","rtp","items"})
        if (host.supports(f)) on.add(f);
      return String.join(",", on);
    });
    t("dataDir", host::dataDir);
    // ── 조회 ─────────────────────────────────────────────
    t("players", () -> host.players().stream().anyMatch(p -> p.id().equals(id)));
    t("player(uuid)", () -> host.player(id) != null);
    t("player(name)", () -> host.player(player.name()) != null);
    t("offlineId", () -> { host.offlineId(player.name()); return true; });
    t("isOp", () -> { host.isOp(id); return true; });
    t("broadcast", () -> { host.broadcast("§7[srvtest] broadcast"); return true; });
    // 0 이면 FAIL.
    t("tps", () -> host.tps() != 0 ? host.tps() : false);
    t("mspt", host::mspt);
    // Zero or a negative maximum fails.
    t("maxPlayers", () -> host.maxPlayers() > 0);
    t("motd", () -> { host.motd("Crux srvtest"); return true; });
    // The player's own world must be in the list; when it is, the whole list is logged.
    t("worlds", () -> host.worlds().contains(w) ? String.join(",", host.worlds()) : false);

    // ── 이름표/탭 ─────────────────────────────────────────
    t("prefix", () -> { host.prefix(player, "c999srvtest", "§c[T]", "§7!"); return true; });
    t("prefix.clear", () -> { host.prefix(player, "c999srvtest", "", ""); return true; });
    t("tabHeaderFooter", () -> { host.tabHeaderFooter(player, "§bsrvtest", "§7footer"); return true; });
    t("setTeam", () -> {
      host.setTeam("crux_srvtest", "{\"block\":[\"zoom\",\"minimap\",\"freelook\"],\"from\":\"srvtest server name\"}");
      return true;
    });

    // ── 월드 ─────────────────────────────────────────────
    // 플레이어 머리 위 칸만 건드린다.
    if (host.supports("build")) {
      // Reads the block under the player's feet; whatever value comes back is logged.
      t("block", () -> host.block(w, x, y - 1, z));
      t("setBlock", () -> host.setBlock(w, x, y + 3, z, "minecraft:stone"));
      // 놓은 블록을 다시 읽어 왕복을 확인한다.
      t("setBlock.read", () -> {
        String b = host.block(w, x, y + 3, z);
        // A wrong read back fails the step, with what was read as the reason.
        if (b == null || !b.startsWith("minecraft:stone")) throw new IllegalStateException("read " + b);
        return b;
      });
      // Puts air back in the same cell, so the round trip leaves no stone behind.
      t("setBlock.air", () -> host.setBlock(w, x, y + 3, z, "minecraft:air"));
      // A null highest Y turns into false and therefore a FAIL.
      t("highestY", () -> host.highestY(w, x, z) != null ? host.highestY(w, x, z) : false);
    } else {
      // Without build support, only the clearing write is tried, under a separate label.
      t("setBlock(region)", () -> host.setBlock(w, x, y + 3, z, "minecraft:air"));
    }
    // Outlines the 3x3x3 box around the player, from x-1, y, z-1 to x+1, y+2, z+1.
    t("outline", () -> { host.outline(player, w, x - 1, y, z - 1, x + 1, y + 2, z + 1); return true; });
    // Shows one glass ghost block at y + 4, then calls again with null lists right away.
    t("ghost", () -> { host.ghost(player, w, List.of(new int[]{x, y + 4, z}),
        List.of("minecraft:glass")); host.ghost(player, w, null, null); return true; });

    // x >> 4 is the chunk coordinate; for example, x = 100 gives chunk 6, so generation targets
    // chunk 26. A refused generation fails this step.
    if (host.supports("pregen")) t("generate", () -> host.generate(w, (x >> 4) + 20, (z >> 4) + 20));
    // Sets the rule to true rather than toggling it, so the world is left with the daylight cycle
    // on.
    t("gamerule", () -> { host.gamerule("doDaylightCycle", "true"); return true; });

    // ── 스코어보드 ───────────────────────────────────────
    t("sidebar", () -> { host.sidebar("§bsrvtest", List.of("§fline one which is fairly long to test limits", "§7two")); host.sidebar(null, List.of()); return true; });

    t("forcedChunks", () -> host.forcedChunks().size());
    // Passes for any result of -1 or more, so only values below -1 fail.
    t("clearItems", () -> host.clearItems() >= -1);

    // ── 콘솔/플러그인 ─────────────────────────────────────
    t("placeholders", () -> host.placeholders(player, "%player_name%"));
    t("console", () -> { host.console("say [srvtest] console"); return true; });
    t("hasPlugin", () -> { host.hasPlugin("Crux"); return true; });
    t("pluginList", () -> host.pluginList().size());
    t("lag", () -> host.lag(3).size());

    // ── 권한 콘솔 ────────────────────────────────────────
    t("root", host::root);
    t("worldOp.list", () -> { host.worldOp(player, "list", "", ""); return true; });
    t("onPerms", () -> { host.onPerms(player, List.of("crux.test")); return true; });
    // The result of switching on decides between on and unsupported; it is switched back off
    // either way.
    t("vanish", () -> { boolean v = host.vanish(player, true); host.vanish(player, false); return v ? "on" : "unsupported"; });

    // ── 패널/인벤토리 ────────────────────────────────────
    t("openPanel", () -> {
      // Places three items in slots 4, 5 and 6 with no-op click handlers; the panel is closed
      // right after opening.
      Panel pn = new Panel("§bsrvtest panel with a rather long title here", 3);
      pn.add(4, "minecraft:red_concrete", "§cred", List.of("§7lore"), c -> {});
      pn.add(5, "minecraft:player_head", "§fhead", List.of(), c -> {});
      pn.add(6, "minecraft:golden_axe", "§eaxe", List.of(), c -> {});
      host.openPanel(player, pn);
      player.closePanel();
      return true;
    });
    t("inventory", () -> { boolean v = host.inventory(player, player); player.closePanel(); return v ? "on" : "unsupported"; });
    // Set only inside the storage close callback and checked later as openStorage.callback.
    AtomicBoolean closed = new AtomicBoolean();
    // 닫힐 때 받은 아이템으로 나머지 단계를 돌린다.
    t("openStorage", () -> host.openStorage(player, "§bsrvtest box", 1, null, data -> {
      closed.set(true);
      t("openStorage.closed", () -> data);
      t("giveItems", () -> host.giveItems(player, data));
      t("describeItems", () -> host.describeItems(data));
    }));
    // Closes the storage opened above, so the callback has a chance to run before the scheduled
    // check reads closed.
    t("storage.close", () -> { player.closePanel(); return true; });
    t("takeHand", () -> String.valueOf(host.takeHand(player)));

    // ── 연결/스케줄 ──────────────────────────────────────
    t("canApiPayload", () -> "payload=" + host.canApiPayload());
    // Written by the scheduled tasks and read inside the host.later(3) block below.
    AtomicBoolean synced = new AtomicBoolean();
    AtomicInteger reps = new AtomicInteger();
    t("runSync", () -> { host.runSync(() -> synced.set(true)); return true; });
    // Holds the Runnable returned by repeat so the later block can stop it; a one-element array
    // because a lambda needs an effectively final holder.
    final Runnable[] stop = {null};
    t("repeat", () -> { stop[0] = host.repeat(2, reps::incrementAndGet); return true; });
    // 조금 뒤에 스케줄 결과를 확인하고 다음 단계로 넘어간다.
    host.later(3, () -> {
      if (stop[0] != null) stop[0].run();
      t("runSync.ran", synced::get);
      // Passes only if the repeating task ran at least once before the check; the count is logged.
      t("repeat.ran", () -> reps.get() > 0 ? reps.get() : false);
      t("later.ran", () -> true);
      t("openStorage.callback", closed::get);
      // commands runs synchronously first. Then the stages chain: mods calls api when it finishes,
      // api calls events, and events ends with the done line.
      commands();
      mods(() -> api(() -> events(() -> host.log("srvtest host done " + fails.get()))));
    });
  }

  // ── 모듈 ────────────────────────────────────────────────
  /** 플레이어 자신으로 /crux 명령을 실행하고 받은 메시지를 돌려준다. */
  private List<String> run(String... argv) {
    // Collects every message the command sends into got instead of showing it; the Sender still
    // returns the real player, so the command acts on them.
    List<String> got = new ArrayList<>();
    crux.command(new Sender() {
      public String name() { return player.name(); }
      public void send(String msg) { got.add(msg); }
      public CPlayer player() { return player; }
    }, argv);
    return got;
  }

  /** {@code fail} 이 true 면 FAIL, 아니면 OK 로 남긴다. */
  private void mod(String name, boolean fail, String why) {
    if (fail) fail("mod." + name, why);
    else host.log("srvtest host mod." + name + " OK " + why);
  }

  /**
   * ax and az are block centres (+0.5); they serve both as teleport targets and as the reference
   * point for the back check.
   */
  private void mods(Runnable next) {
    UUID id = player.id();
    String w = player.world();
    double ax = player.x() + 0.5, ay = player.y(), az = player.z() + 0.5;

    try {
      // 토글을 두 번 해서 원래 상태로 돌아오는지 본다.
      Afk afk = crux.module(Afk.class);
      if (afk != null && afk.on()) {
        boolean was = afk.isAfk(id);
        run("afk");
        boolean now = afk.isAfk(id);
        run("afk");  // 복귀
        // Fails when the first toggle changed nothing (now == was) or the second did not restore
        // the start; false->true->false passes, false->false->false fails.
        mod("afk", now == was || afk.isAfk(id) != was, was + "->" + now + "->" + afk.isAfk(id));
      } else host.log("srvtest host mod.afk OK unsupported");

      Vanish vn = crux.module(Vanish.class);
      if (vn != null && vn.on()) {
        boolean was = vn.hidden(id);
        run("vanish");
        boolean now = vn.hidden(id);
        run("vanish");
        mod("vanish", now == was || vn.hidden(id) != was, was + "->" + now + "->" + vn.hidden(id));
      } else host.log("srvtest host mod.vanish OK unsupported");

      Nick nick = crux.module(Nick.class);
      if (nick != null && nick.on()) {
        // Passes only if, after setting, nick.of returns a value containing SrvNick, and after
        // "nick off" it returns null.
        run("nick", "SrvNick");
        String titanium = nick.of(id);
        run("nick", "off");
        mod("nick", titanium == null || !titanium.contains("SrvNick") || nick.of(id) != null, "nick=" + titanium);
      } else host.log("srvtest host mod.nick OK unsupported");

      // 자기 자신에게 보낸 메일이 하나 늘었는지 본다.
      Mail mail = crux.module(Mail.class);
      if (mail != null && mail.on()) {
        int today = mail.count(id);
        run("mail", "send", player.name(), "srvtest");
        int later = mail.count(id);
        // Expects exactly one more: 2->3 passes, while 2->2 and 2->4 both fail.
        mod("mail", later != today + 1, today + "->" + later);
      } else host.log("srvtest host mod.mail OK unsupported");
      Daily daily = crux.module(Daily.class);
      if (daily != null && daily.on()) {
        // Only requires no exception; the streak is logged, and closePanel follows in case a panel
        // is open.
        run("daily");
        player.closePanel();
        mod("daily", false, "streak=" + daily.streak(id));
      } else host.log("srvtest host mod.daily OK unsupported");
      Titles titles = crux.module(Titles.class);
      if (titles != null && titles.on()) mod("title", false, "title=" + titles.titleOf(id));
      else host.log("srvtest host mod.title OK unsupported");
    } catch (Throwable e) {
      // One catch covers all six module checks, so an exception in an early one skips the checks
      // after it in this block.
      fail("mod", e.getClass().getName() + ": " + e.getMessage());
    }

    // ── back/rtp 는 실제 위치로 본다 ─────────────────────────────
    Back back = crux.module(Back.class);
    Rtp rtp = crux.module(Rtp.class);

    // rtp: 5칸 넘게 움직였는지 보고, 제자리로 돌려놓는다.
    Runnable doRtp = () -> {
      if (rtp == null || !rtp.on()) { host.log("srvtest host mod.rtp OK unsupported"); next.run(); return; }
      int bx = player.x(), bz = player.z();
      // The cooldown is reset first, so a recent rtp does not make this one refuse.
      rtp.resetCooldown(id);
      List<String> got = run("rtp");
      BooleanSupplier movedRtp = () -> {
        int dx = player.x() - bx, dz = player.z() - bz;
        // Moved means more than 5 blocks horizontally. dx = 3, dz = 4 gives 25 and does not count;
        // dx = 4, dz = 4 gives 32 and does.
        return dx * dx + dz * dz > 25;
      };
      Runnable judge = () -> {
        mod("rtp", !movedRtp.getAsBoolean(),
            bx + "," + bz + "->" + player.x() + "," + player.z() + " " + String.join(" / ", got).replaceAll("§.", ""));
        // Returns the player to the anchor and moves on to next one tick later, whether the check
        // passed or failed.
        player.teleport(w, ax, ay, az);
        host.later(1, next);
      };
      // Waits one tick, then polls for up to 20 seconds for the move before judging.
      host.later(1, () -> waitFor(movedRtp, 20, judge));
    };

    // Even without back, rtp still runs; doRtp is what finally calls next, so every path must
    // reach it.
    if (back == null || !back.on()) { host.log("srvtest host mod.back OK unsupported"); doRtp.run(); return; }
    // back: 제자리 → 6칸 옆 → /back 으로 제자리에 돌아오는지 본다.
    back.resetCooldown(id);
    player.teleport(w, ax, ay, az);
    // Player coordinates are whole blocks, so +0.5 compares the block centre with the anchor;
    // being within 1.5 on both x and z counts as home.
    BooleanSupplier atHome = () -> Math.abs(player.x() + 0.5 - ax) <= 1.5 && Math.abs(player.z() + 0.5 - az) <= 1.5;
    waitFor(atHome, 8, () -> {
      // Called before the sideways teleport; the check that follows expects /back to return to the
      // anchor, not to the spot 6 blocks away.
      crux.beforeTeleport(player);
      player.teleport(w, ax + 6.0, ay, az);
      BooleanSupplier away = () -> Math.abs(player.x() + 0.5 - (ax + 6.0)) <= 1.5 && Math.abs(player.z() + 0.5 - az) <= 1.5;
      waitFor(away, 8, () -> {
        List<String> got = run("back");
        Runnable judge = () -> {
          mod("back", !atHome.getAsBoolean(),
              player.x() + "," + player.z() + " (기준 " + (int) Math.floor(ax) + "," + (int) Math.floor(az) + ") "
              + String.join(" / ", got).replaceAll("§.", ""));
          doRtp.run();
        };
        // Each wait gives up after 8 seconds and carries on anyway, so a stuck teleport becomes a
        // FAIL instead of stalling the chain.
        waitFor(atHome, 8, judge);
      });
    });
  }

  /** cond 가 참이 되거나 maxSec 초가 지나면 next 를 실행한다 — 틱마다 다시 본다. */
  private void waitFor(BooleanSupplier cond, int maxSec, Runnable next) {
    // The deadline is absolute wall-clock time, and maxSec * 1000L is computed in long.
    waitUntil(cond, System.currentTimeMillis() + maxSec * 1000L, next);
  }
  private void waitUntil(BooleanSupplier cond, long deadline, Runnable next) {
    // The condition is checked before anything is scheduled, so a condition that is already true
    // runs next within the same call; otherwise it checks again one tick later. next runs exactly
    // once.
    if (cond.getAsBoolean() || System.currentTimeMillis() >= deadline) { next.run(); return; }
    host.later(1, () -> waitUntil(cond, deadline, next));
  }

  /** 1x1 PNG. */
  private static final byte[] PNG = Base64.getDecoder().decode(
      "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==");

  // ── API 전면 테스트 ─────────────────────────────────────
  // recording 동안 보낸 패킷 종류가 SENT 에 모인다.
  private void api(Runnable next) {
    // SENT is cleared and recording switched on before the first call and off after the last, so
    // the logged list covers only this stage.
    ApiImpl api = crux.api;
    UUID id = player.id();
    double x = player.x() + 0.5, y = player.y(), z = player.z() + 0.5;
    // The player's own entity id is the target for the overlay, highlight and model calls.
    int eid = player.entityId();
    SENT.clear();
    recording = true;

    t("api.apiVersion", api::apiVersion);
    t("api.serverVersion", api::serverVersion);
    t("api.isCruxPlayer", () -> api.isCruxPlayer(id));
    // Empty Optionals fall back to "none", so a missing value still logs OK.
    t("api.clientVersion", () -> api.clientVersion(id).orElse("none"));
    t("api.cruxPlayers", () -> api.cruxPlayers().containsKey(id));
    t("api.clientInfo", () -> api.clientInfo(id).map(Object::toString).orElse("none"));
    t("api.badges", () -> { api.badges(id); return true; });

    // ── 이벤트 수신 ─────────────────────────────────────
    CruxListener lis = new CruxListener() {};
    t("api.listen", () -> { api.listen(lis); api.unlisten(lis); return true; });

    // ── UI ──────────────────────────────────────────────
    t("api.toast", () -> api.toast(id, "srvtest", "toast"));
    t("api.toast.style", () -> api.toast(id, "srvtest", "toast", CruxStyle.preset("fantasy")));
    t("api.notify", () -> api.notify(id, "srvtest notify"));
    t("api.hud", () -> api.hud(id, "srvtest", "§bsrvtest"));
    t("api.hud.element", () -> api.hud(id, CruxHud.bar("srvtest_bar", "bar", 0.5f, 0x3FB950).at(0.1f, 0.2f)));
    t("api.hudLive", () -> api.hudLive(id, "srvtest_live", "%player_name%", 2));
    t("api.hudVanilla", () -> api.hudVanilla(id, List.of("air"), Map.of("hotbar", new int[]{0, -2})));
    t("api.inventoryOffset", () -> api.inventoryOffset(id, 4));
    t("api.defaultHudVanilla", () -> { api.defaultHudVanilla(List.of(), Map.of()); return true; });
    t("api.defaultInventoryOffset", () -> { api.defaultInventoryOffset(0); return true; });
    t("api.registerKey", () -> api.registerKey(id, "srvtest_key", "key.keyboard.j", "srvtest"));
    t("api.clearKeys", () -> api.clearKeys(id));

    t("api.askText", () -> api.askText(id, "srvtest_ask", "srvtest", "hint"));
    t("api.askText.style", () -> api.askText(id, "srvtest_ask", "srvtest", "hint", CruxStyle.of().accent(0x3FB950)));
    t("api.dialog", () -> api.dialog(id, CruxDialog.of("srvtest_dlg", "Crux", "srvtest", new CruxDialog.Choice("a", "A"))));
    t("api.dialog.style", () -> api.dialog(id, CruxDialog.of("srvtest_dlg", "Crux", "srvtest", new CruxDialog.Choice("a", "A")), CruxStyle.preset("vanilla")));
    t("api.menu", () -> api.menu(id, CruxMenu.of("srvtest_menu", "srvtest", "text", new CruxMenu.Button("a", "A"))));
    t("api.menu.style", () -> api.menu(id, CruxMenu.of("srvtest_menu", "srvtest", "text", new CruxMenu.Button("a", "A")), CruxStyle.preset("future")));
    // Built once and shared by the plain and the styled window steps.
    CruxWindow win = CruxWindow.of("srvtest_win", "srvtest", 3, List.of(CruxWindow.Slot.of("s1", "minecraft:stone", "Stone", "lore")));
    t("api.window", () -> api.window(id, win));
    t("api.window.style", () -> api.window(id, win, CruxStyle.preset("default")));
    t("api.defaultStyle", () -> { api.defaultStyle(CruxStyle.of()); return true; });
    t("api.style", () -> api.style(id, CruxStyle.of().accent(0x3FB950)));
    t("api.closeScreen", () -> api.closeScreen(id));

    // ── 세계 ────────────────────────────────────────────
    t("api.track", () -> { api.track(id, "srvtest"); return true; });
    t("api.marker", () -> api.marker(id, "srvtest_m", x, y + 2, z, "srvtest", 0x3FB950));
    t("api.clearMarker", () -> api.clearMarker(id, "srvtest_m"));
    t("api.clearMarkers", () -> api.clearMarkers(id));
    t("api.shake", () -> api.shake(id, 0.2f, 5));
    t("api.fade", () -> api.fade(id, 0x40000000, 2, 2, 2));
    t("api.overlay", () -> api.overlay(id, eid, "srvtest", 0xFFFFFF, 0.5f, 0x3FB950));
    t("api.clearOverlay", () -> api.clearOverlay(id, eid));
    t("api.clearOverlays", () -> api.clearOverlays(id));
    t("api.floatingText", () -> api.floatingText(id, x, y + 2, z, "12", 0xFF5555, 1000));
    t("api.telegraph", () -> api.telegraph(id, CruxRpg.Telegraph.circle("srvtest_t", x, y, z, 2f, 0xE0314B, 1000)));
    t("api.clearTelegraph", () -> api.clearTelegraph(id, "srvtest_t"));
    t("api.effect", () -> api.effect(id, "ring", x, y, z, x, y + 2, z, 2f, 0x3FB950, 10));

    // ── rpg ─────────────────────────────────────────────
    t("api.skillBar", () -> api.skillBar(id, List.of(new CruxRpg.Skill("s1", "minecraft:blaze_rod", "1"))));
    t("api.cooldown", () -> api.cooldown(id, "s1", 1000));
    t("api.timer", () -> api.timer(id, "srvtest_timer", "srvtest", 2000, 0x3FB950));
    t("api.subtitle", () -> api.subtitle(id, "srvtest", 1000));
    t("api.cutscene", () -> api.cutscene(id, List.of(new CruxRpg.CameraPoint(x, y + 3, z, 0f, 30f, 500))));
    t("api.stopCutscene", () -> api.stopCutscene(id));
    t("api.music", () -> api.music(id, "minecraft:music_disc.cat", 0.1f, 10, false));
    t("api.stopMusic", () -> api.stopMusic(id, 5));

    // ── 모델 ────────────────────────────────────────────
    t("api.registerAsset", () -> { api.registerAsset("srvtest_model", "{}", PNG); return true; });
    t("api.entityModel", () -> api.entityModel(id, eid, "srvtest_model", "idle", false, 1f));
    t("api.clearEntityModel", () -> api.clearEntityModel(id, eid));
    t("api.entityModelAll", () -> {
      api.entityModelAll(eid, "srvtest_model", "idle", false, 1f);
      api.entityModelStateAll(eid, "walk");
      api.clearEntityModelAll(eid);
      return true;
    });

    // ── 툴팁/채팅 ───────────────────────────────────────
    t("api.tooltips", () -> api.tooltips(id, CruxRpg.Tooltips.of(true)));
    t("api.defaultTooltips", () -> { api.defaultTooltips(null); return true; });
    t("api.chatTabs", () -> api.chatTabs(id, List.of(new CruxRpg.ChatTab("all", "All", "", ""))));
    t("api.defaultChatTabs", () -> { api.defaultChatTabs(null); return true; });
    t("api.waypoint", () -> api.waypoint(id, "srvtest_wp", x + 10, y, z, "wp", 0x3FB950));
    t("api.highlight", () -> api.highlight(id, eid, 0x3FB950, 32));
    t("api.clearHighlight", () -> api.clearHighlight(id, eid));
    t("api.clearHighlights", () -> api.clearHighlights(id));
    // Asks about the player and themselves; only the absence of an exception matters.
    t("api.areFriends", () -> { api.areFriends(id, id); return true; });

    // ── 소리 ────────────────────────────────────────────
    // Ogg 헤더로 시작하는 8바이트.
    t("api.registerSound", () -> { api.registerSound("srvtest_snd", new byte[]{'O', 'g', 'g', 'S', 0, 0, 0, 0}); return true; });
    t("api.sound", () -> api.sound(id, "minecraft:block.note_block.pling", 0.3f, 1f));
    t("api.soundAt", () -> api.soundAt(id, "minecraft:block.note_block.pling", x, y, z, 0.3f, 1f));

    // ── 파티/퀘스트/HUD ─────────────────────────────────
    t("api.party", () -> api.party(id, List.of(new CruxRpg.PartyMember("A", 0.8f, 0.5f))) && api.party(id, List.of()));
    // Sets a quest, then clears it with null; both calls must return true.
    t("api.quest", () -> api.quest(id, new CruxRpg.Quest("srvtest", List.of("one"))) && api.quest(id, null));
    t("api.recommendHud", () -> api.recommendHud(id, "srvtest", List.of(new CruxRpg.HudLayout("minimap", true, 0.1f, 0.1f, 1f))));
    t("api.clearHud", () -> api.clearHud(id));
    // Recording stops before logging, and the TreeSet sorts the types so the list prints in a
    // stable order.
    recording = false;
    for (String type : new TreeSet<>(SENT)) host.log("srvtest api sent " + type);
    host.later(2, next);
  }

  // ── 이벤트 ──────────────────────────────────────────────
  private void event(String kind, boolean pass, String why) {
    if (pass) host.log("srvtest event " + kind + " OK");
    else { fails.incrementAndGet(); host.log("srvtest event " + kind + " FAIL " + why); }
  }

  private void events(Runnable next) {
    ApiImpl api = crux.api;
    UUID id = player.id();
    // 이번 실행에서만 쓰는 토큰 — 이전 기록과 섞이지 않게 한다.
    String tok = Long.toString(System.nanoTime() & 0xffffff, 36);
    // The injected command is "crux " + cmd, but the check later looks for cmd alone, so the
    // observed value has to arrive without that prefix.
    String chat = "srvtest chat " + tok, cmd = "tps srvtest" + tok;
    String w = player.world();
    // The test block sits one block over on x and one block up from the player.
    int x = player.x() + 1, y = player.y() + 1, z = player.z();
    boolean build = host.supports("build");
    // Clears blocklog inspection for the player before the break is injected.
    crux.blocklog.inspecting.remove(id);

    // 옆 칸에 블록을 두고 깨서 break 이벤트가 오는지 본다.
    player.gamemode("creative");
    host.setBlock(w, x, y, z, "minecraft:stone");
    api.selftest(id, "chat", chat);
    api.selftest(id, "cmd", "crux " + cmd);
    // The break is injected one tick after chat and cmd, following the stone placement.
    host.later(1, () -> api.selftest(id, "break", x + " " + y + " " + z));

    // break 는 빌드를 지원하는 호스트에서만 기다린다.
    host.later(4, () -> waitFor(() -> seen("chat", chat) && seen("cmd", cmd)
        && (!build || seen("break", x + "," + y + "," + z)), 6, () -> {
      // Passes only while this player's join is still among the last 32 join values recorded.
      event("join", seen("join", player.name()), "no join");
      event("chat", seen("chat", chat), "saw " + SAW.get("chat"));
      event("cmd", seen("cmd", cmd), "saw " + SAW.get("cmd"));
      // When build is unsupported, the block is shown as "?".
      String got = build ? host.block(w, x, y, z) : "?";
      event("break", seen("break", x + "," + y + "," + z), "block=" + got + " saw " + SAW.get("break"));
      if (build) host.setBlock(w, x, y, z, "minecraft:air");
      player.gamemode("survival");
      player.god(false);
      // 플레이어 명령으로 안 되면 콘솔로 죽인다.
      if (!player.run("kill")) host.console("kill " + player.name());
      host.later(2, () -> {
        // Death is checked after host.later(2); the respawn injection follows whatever that check
        // found.
        event("death", seen("death", player.name()), "no death");
        api.selftest(id, "respawn", "");
        host.later(2, next);
      });
    }));
  }

  // ── /crux 명령 전면 ─────────────────────────────────────
  // 자동으로 돌리지 않는 하위 명령.
  private static final Set<String> SKIP = Set.of(
      "kick", "ban", "restart", "crash", "stop", "reload", "rollback", "pregen",
      "testserver", "maintenance", "api", "selftest",
      "link", "discord", "rtp");

  /** 하위 명령을 하나씩 실행해, 오류 메시지나 예외가 나오면 FAIL 로 남긴다. */
  private void commands() {
    // Any message starting with this localized text marks the command as failed; only the first
    // such message is reported.
    final String ERR = L.t("p.454340b9");
    List<String[]> runs = new ArrayList<>();
    // Every subcommand not in SKIP runs once with no arguments; the argument lists below are added
    // after it, so a name that is also in Crux.ALL_SUBS runs twice.
    for (String c : Crux.ALL_SUBS) {
      if (SKIP.contains(c)) continue;
      runs.add(new String[]{c});
    }
    // 인자가 필요한 명령들.
    String n = player.name();
    // These act on the tester: a warning and a one-minute mute, followed by an unmute.
    for (String[] a : new String[][]{{"info", n}, {"warn", n, "srvtest"},
         {"mute", n, "1m", "srvtest"}, {"unmute", n}, {"bans"}, {"mutes"},
         {"group", "list"}, {"perm", "list"}, {"region", "list"},
         {"top"}, {"players"}, {"tps"}, {"lag"}, {"help"}}) runs.add(a);

    int ok = 0;
    for (String[] a : runs) {
      List<String> out = new ArrayList<>();
      Sender s = new Sender() {
        public String name() { return player.name(); }
        public void send(String msg) { out.add(msg); }
        public CPlayer player() { return player; }
      };
      String label = "cmd." + String.join(" ", a);
      // A fresh Sender per command keeps each command's messages separate; the OK line logs how
      // many messages it produced.
      try {
        crux.command(s, a);
        String bad = out.stream().filter(m -> m != null && m.startsWith(ERR)).findFirst().orElse(null);
        if (bad != null) fail(label, bad);
        else { ok++; host.log("srvtest host " + label + " OK " + out.size()); }
      } catch (Throwable e) {
        fail(label, e.getClass().getName() + ": " + e.getMessage());
      }
      // Closes any open panel after each command and ignores a failure while closing, so it cannot
      // stop the loop.
      try { player.closePanel(); } catch (Throwable ignored) {}
    }
    // Summary as passed/total, for example 40/42 when two commands failed.
    host.log("srvtest host cmd " + ok + "/" + runs.size());
  }

}
