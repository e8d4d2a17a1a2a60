/*
 * Provides optional player conveniences: homes, warps, spawn, teleport requests, a money ledger
 * with a shop, kits, daily rewards, chat filtering and event-triggered console commands. Settings
 * come in through load as one JsonObject. Player state (balances, homes, warps, spawn, kit use and
 * reward dates) lives in a second JsonObject that save writes to extras.json after each change.
 * The command method checks each subcommand's group with groupOf and feature before it dispatches,
 * and many actions end by sending a templated line to host.console with {player} replaced.
 * Chat-filter counters and mutes are kept only in memory and are lost when the object goes away.
 */
package crux.server.core;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.nio.file.Path;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 편의 기능 세트 — 텔레포트·경제·상점·키트·보상·채팅필터·명령 자동화.
 * 기능별로 껐다 켤 수 있음.
 */
public final class Extras {
    /**
     * Backing file for data, always extras.json inside the directory given to the constructor.
     */
    private final Path file;
    /**
     * data holds the persisted player state and cfg the settings block; both start empty, so calls
     * made before load fall back to each accessor's default value.
     */
    private JsonObject data = new JsonObject(), cfg = new JsonObject();

    public Extras(Path dataDir) { this.file = dataDir.resolve("extras.json"); }

    /**
     * Builds the default settings block: every FEATURES group is on, chat filtering is on with a
     * strike-based mute, the daily reward is off, and one kit named starter is defined.
     */
    public static JsonObject defaults() {
        var d = new JsonObject();
        d.addProperty("enabled", true);
        d.addProperty("maxHomes", 3);      // 기본 최대 홈 개수 (권한으로 해제 가능)
        d.addProperty("cleanupMinutes", 0);
        d.addProperty("cruxOnly", false);
        var ft = new JsonObject();          // 개별 명령 켬/끔
        // Each name gets true, which matches the true fallback that feature uses for a missing
        // key.
        for (var k : FEATURES) ft.addProperty(k, true);
        d.add("features", ft);
        var f = new JsonObject();           // 채팅 필터
        f.addProperty("enabled", true);
        var w = new JsonArray();
        for (String s : new String[]{L.t("p.e06e4c82"), L.t("p.90d25d1b"), L.t("p.da4b8ca1"), L.t("p.c2d8b675"), "fuck"}) w.add(s);
        f.add("words", w);
        f.addProperty("crux", false);   // Crux 내장 금칙어 — 기본 OFF
        f.addProperty("strikes", 3);    // 금칙어 N회 누적 → 자동 채팅 금지
        f.addProperty("muteMinutes", 5);
        f.addProperty("spam", true);
        d.add("filter", f);
        var r = new JsonObject();           // 일일 보상 (하루 한 번, 기본 꺼짐)
        r.addProperty("enabled", false);
        var rc = new JsonArray();
        // {player} is replaced with the player's name when reward runs these lines as console
        // commands.
        rc.add("give {player} minecraft:bread 8");
        r.add("commands", rc);
        d.add("reward", r);
        var k = new JsonObject();
        var starter = new JsonArray();
        starter.add("give {player} minecraft:stone_sword 1");
        starter.add("give {player} minecraft:bread 16");
        k.add("starter", starter);
        d.add("kits", k);
        return d;
    }

    /**
     * Replaces the settings reference and rereads data from disk, so any in-memory changes that
     * were not saved are discarded.
     */
    public void load(JsonObject c) {
        this.cfg = c;
        this.data = Store.read(file);
    }

    /**
     * Writes the whole data object; every mutation in this class calls it at once, so the file
     * tracks memory after each change.
     */
    private void save() { Store.write(file, data); }

    // ── 설정 ─────────────────────────────────────────────────

    public boolean enabled() { return Store.bool(cfg, "enabled", true); }
    public boolean cruxOnly() { return Store.bool(cfg, "cruxOnly", false); }
    public String entry() { return Store.str(cfg, "entry", ""); }

    /** Crux 금칙어가 켜져 있는지. */
    public boolean cruxWords() {
        // Both flags must be true: the filter itself (default on) and the crux word list (default
        // off).
        var f = Store.obj(cfg, "filter");
        return Store.bool(f, "enabled", true) && Store.bool(f, "crux", false);
    }

    // ── 개별 명령 켬/끔 ──────────────────────────────────────

    static final String[] FEATURES = {"home", "warp", "spawn", "tpa", "money", "shop", "kit"};

    /**
     * Maps each alias to its FEATURES group; null marks commands such as chunks, clear and backup,
     * which command lets through without a feature check.
     */
    static String groupOf(String sub) {
        return switch (sub) {
            case "sethome", "home", "delhome", "homes" -> "home";
            case "setwarp", "warp", "delwarp", "warps" -> "warp";
            case "setspawn", "spawn" -> "spawn";
            case "tpa", "tpaccept", "tpdeny" -> "tpa";
            case "money", "bal", "pay", "eco" -> "money";
            case "shop", "buy" -> "shop";
            case "kit" -> "kit";
            default -> null; // 관리/유틸 명령은 항상 허용
        };
    }

    /** 그룹이 켜져 있는지 (기본 true). 돈 끄면 상점도 꺼짐. */
    public boolean feature(String group) {
        // The shop also depends on money: with features.money=false, feature("shop") is false even
        // when features.shop is true.
        var f = Store.obj(cfg, "features");
        if (group.equals("shop") && !Store.bool(f, "money", true)) return false;
        return Store.bool(f, group, true);
    }

    /**
     * Store.num's result is narrowed to int; 0 is the default.
     */
    public int cleanupMinutes() { return (int) Store.num(cfg, "cleanupMinutes", 0); }

    // ── 채팅 필터 ────────────────────────────────────────────

    private final Map<UUID, List<Long>> chatTimes = new ConcurrentHashMap<>();
    /**
     * Timestamps of crux-word hits per player within the last ten minutes; each list is locked on
     * itself when used.
     */
    private final Map<UUID, List<Long>> strikes = new ConcurrentHashMap<>();
    /**
     * Epoch milliseconds at which each player's chat mute ends; an expired entry is simply
     * ignored.
     */
    private final Map<UUID, Long> chatMuted = new ConcurrentHashMap<>();
    /**
     * Package-private and set from outside; while it is null the crux-word check and strikes are
     * skipped.
     */
    CruxFilter words;
    /**
     * Each player's previous message, used by the repeat check.
     */
    private final Map<UUID, String> lastChat = new ConcurrentHashMap<>();

    /** @return null = 통과, 아니면 안내 메시지(플레이어에게). */
    public String filter(CPlayer p, String msg) {
        // Checks run in a fixed order (filter enabled, active mute, configured words, crux words
        // with strikes, then spam and repeats), and the first one that fails returns its notice.
        var f = Store.obj(cfg, "filter");
        if (!Store.bool(f, "enabled", true)) return null;
        long now0 = System.currentTimeMillis();
        Long until = chatMuted.get(p.id());
        // Remaining seconds round up: 1500 ms left gives (1500+999)/1000 = 2.
        if (until != null && until > now0)
            return L.t("p.cf_muted_left").replace("{0}", String.valueOf((until - now0 + 999) / 1000));
        String low = msg.toLowerCase().replaceAll("[\\s.\\-_*]", ""); // 변형(f.u.c.k) 탐지용 압축본
        // Blank entries are skipped because every string contains the empty string, and one blank
        // entry would block all chat.
        // Each word is compressed the same way, so a word holding a separator still matches.
        for (var w : Store.arr(f, "words")) {
            String word = w.getAsString().toLowerCase().replaceAll("[\\s.\\-_*]", "");
            if (!word.isEmpty() && low.contains(word))
                return L.t("p.00d744b1");
        }
        // The crux word list is searched in the raw message, not in the compressed copy used
        // above.
        if (words != null && Store.bool(f, "crux", false) && words.find(msg) != null) {
            // 금칙어 누적 스트라이크 → N회면 자동 채팅 금지
            int limit = (int) Store.num(f, "strikes", 3);
            // Each per-player ArrayList sits inside a concurrent map but is not thread-safe
            // itself, so trimming, adding and counting happen under a lock on that list.
            var s = strikes.computeIfAbsent(p.id(), k -> new ArrayList<>());
            synchronized (s) {
                // Strikes older than 600000 ms (ten minutes) are dropped first.
                s.removeIf(x -> now0 - x > 600_000);
                s.add(now0);
                // A limit of 0 or less turns off muting, so each hit is only blocked; with limit
                // 3, the third hit within ten minutes mutes the player.
                if (limit > 0 && s.size() >= limit) {
                    // Mute length is clamped to 1..1440 minutes: 0 becomes 1 and 5000 becomes
                    // 1440.
                    long min = Math.max(1, Math.min(1440, Store.num(f, "muteMinutes", 5)));
                    chatMuted.put(p.id(), now0 + min * 60_000);
                    // Strikes are cleared so counting starts again from zero once the mute ends.
                    s.clear();
                    return L.t("p.cf_muted").replace("{0}", String.valueOf(min));
                }
            }
            return L.t("p.cf_blocked");
        }
        // With spam off, both the rate check and the repeat check are skipped.
        if (!Store.bool(f, "spam", true)) return null;
        long now = System.currentTimeMillis();
        // Per-player send times are kept for five seconds; a blocked message still adds its
        // timestamp, so sending more keeps the window full.
        var t = chatTimes.computeIfAbsent(p.id(), k -> new ArrayList<>());
        t.removeIf(x -> now - x > 5000);
        t.add(now);
        // The sixth message inside five seconds leaves six entries after the add, and 6 > 5 blocks
        // it.
        if (t.size() > 5) return L.t("p.fe3ad7e4"); // 5초에 6번째면 차단
        // lastChat is updated before the comparison: an identical message longer than three
        // characters, with another message in the same five seconds, is blocked, while a repeated
        // "ok" passes.
        String last = lastChat.put(p.id(), msg);
        if (msg.equals(last) && msg.length() > 3 && t.size() > 1) return L.t("p.a03aee7f");
        return null;
    }

    /**
     * Returns -1 for text that is not a number, which the pay and eco callers reject as an amount.
     */
    static long parse(String s) { try { return Long.parseLong(s); } catch (NumberFormatException e) { return -1; } }

    // ── 경제 ─────────────────────────────────────────────────

    public long balance(UUID id) { return Store.num(Store.obj(data, "money"), id.toString(), 0); }

    /**
     * Synchronized so two concurrent adjustments cannot overwrite each other; a result below zero
     * is refused with nothing written, so a balance of 30 with delta -50 returns false.
     */
    public synchronized boolean addMoney(UUID id, long delta) {
        var m = Store.obj(data, "money");
        long v = Store.num(m, id.toString(), 0) + delta;
        if (v < 0) return false;
        m.addProperty(id.toString(), v);
        save();
        return true;
    }

    /**
     * Matches the shop entry by name, ignoring case and surrounding spaces, and the first match
     * wins; the player is charged before the command runs, and no match sends a not-found notice.
     */
    private void buy(Host host, CPlayer p, String name) {
        for (var e : Store.arr(cfg, "shop")) {
            var o = e.getAsJsonObject();
            if (!Store.str(o, "name", "").equalsIgnoreCase(name.trim())) continue;
            long price = Store.num(o, "price", 0);
            // A failed charge reports the current balance and the price and runs no command.
            if (!addMoney(p.id(), -price)) {
                p.send(L.t("p.71e6a926") + balance(p.id()) + L.t("p.294411c1") + price + ")");
                return;
            }
            String cmd = Store.str(o, "command", "");
            // Without a command, a give is built from item and amount: item minecraft:apple with
            // amount 4 gives "give {player} minecraft:apple 4".
            if (cmd.isBlank()) cmd = "give {player} " + Store.str(o, "item", "minecraft:stone") + " " + Store.num(o, "amount", 1);
            // One leading slash is stripped before the line goes to the console.
            host.console(cmd.replace("{player}", p.name()).replaceFirst("^/", ""));
            p.send("§c[Crux] §f" + Store.str(o, "name", "") + L.t("p.c6841f6b") + price + L.t("p.499c2ad2") + balance(p.id()) + ")");
            return;
        }
        p.send(L.t("p.0b350fc7"));
    }

    // ── 명령 자동화: 이벤트별 감지 → 콘솔 명령 ──────────────

    /** message: contains 조건 판정용 (없으면 null). */
    public void automate(Host host, String event, CPlayer p, String message) {
        // Every automation entry whose event matches runs in order; entries that are not objects
        // are skipped, and a null player leaves {player} empty.
        if (!enabled()) return;
        for (var e : Store.arr(cfg, "automation")) {
            if (!e.isJsonObject()) continue;
            var o = e.getAsJsonObject();
            if (!event.equals(Store.str(o, "event", ""))) continue;
            String c = Store.str(o, "contains", "");
            // A set contains condition never matches when the message is null.
            if (!c.isEmpty() && (message == null || !message.contains(c))) continue;
            String cmd = Store.str(o, "command", "")
                    .replace("{player}", p == null ? "" : p.name())
                    // 채팅 변수 = 허용 문자(문자·숫자·공백·기본문장부호)만 — 제어문자·이스케이프로 콘솔 명령 주입 방지
                    .replace("{message}", message == null ? "" : message.replaceAll("[^\\p{L}\\p{N} ?!.,]", ""));
            // Blank commands are skipped and one leading slash is removed.
            if (!cmd.isBlank()) host.console(cmd.startsWith("/") ? cmd.substring(1) : cmd);
        }
    }

    // ── 일일 보상 ────────────────────────────────────────────

    public void reward(Host host, CPlayer p) {
        // Grants the reward once per server-local calendar date per player, comparing the stored
        // ISO date string with today's.
        var r = Store.obj(cfg, "reward");
        if (!Store.bool(r, "enabled", false)) return;
        String today = LocalDate.now().toString();
        var got = Store.obj(data, "rewarded");
        if (today.equals(Store.str(got, p.id().toString(), ""))) return;
        // The date is recorded and saved before the commands run, so a second call on the same day
        // returns early.
        got.addProperty(p.id().toString(), today);
        save();
        for (var c : Store.arr(r, "commands"))
            host.console(c.getAsString().replace("{player}", p.name()));
        p.send("§c[Crux] §f" + L.t("p.a9621a26"));
    }

    // ── 홈 / 스폰 / TPA ──────────────────────────────────────

    private static JsonObject loc(CPlayer p) {
        // Stores the world and position with 0.5 added to x and z but not y; tpaccept adds the
        // same offset.
        var o = new JsonObject();
        o.addProperty("w", p.world());
        o.addProperty("x", p.x() + 0.5);
        o.addProperty("y", p.y());
        o.addProperty("z", p.z() + 0.5);
        return o;
    }

    /**
     * The world falls back to "world", but x, y and z must be present in the object.
     */
    private static void go(CPlayer p, JsonObject o) {
        p.teleport(Store.str(o, "w", "world"), o.get("x").getAsDouble(), o.get("y").getAsDouble(), o.get("z").getAsDouble());
    }

    /**
     * Keyed by target, so there is one pending request per target, and a newer tpa to the same
     * player replaces the earlier requester.
     */
    private final Map<UUID, UUID> tpa = new ConcurrentHashMap<>(); // to → from

    /**
     * Returns false when disabled, with no arguments, or for an unknown subcommand; every handled
     * case, including refusals, returns true.
     */
    public boolean command(Crux crux, Host host, Sender s, String[] a) {
        if (!enabled() || a.length == 0) return false;
        String sub = a[0].toLowerCase();
        // 꺼진 기능 명령은 안내만 하고 처리 끝
        String group = groupOf(sub);
        // A disabled group still counts as handled: the sender gets a notice and nothing else
        // runs.
        if (group != null && !feature(group)) { s.send(L.t("p.feature_off")); return true; }
        CPlayer p = s.player();
        String P = "§c[Crux] §f";
        switch (sub) {
            case "sethome", "home", "delhome", "homes" -> {
                if (p == null) return true;
                // Homes are stored per player UUID; names are lowercased and default to "home".
                var homes = Store.obj(Store.obj(data, "homes"), p.id().toString());
                String name = a.length > 1 ? a[1].toLowerCase() : "home";
                switch (sub) {
                    case "sethome" -> {
                        // 무제한 = 권한 crux.home.unlimited
                        if (!homes.has(name) && homes.size() >= Store.num(cfg, "maxHomes", 3) && !crux.can(p, "crux.home.unlimited")) {
                            p.send(L.t("p.d57accbb") + Store.num(cfg, "maxHomes", 3) + L.t("p.9adfa532"));
                            return true;
                        }
                        homes.add(name, loc(p)); save(); p.send(P + L.t("p.68582d6a") + name + L.t("p.6d9e56ab"));
                    }
                    case "delhome" -> {
                        if (homes.remove(name) == null) { p.send(L.t("p.28bfc122") + name + L.t("p.aac23c76") + name); return true; }
                        save(); p.send(P + L.t("p.68582d6a") + name + L.t("p.9a80fbdb"));
                    }
                    case "homes" -> p.send(P + L.t("p.fcc460dd") + String.join(", ", homes.keySet()));
                    default -> {
                        if (!homes.has(name)) { p.send(L.t("p.28bfc122") + name + L.t("p.aac23c76") + name); return true; }
                        crux.beforeTeleport(p);
                        go(p, homes.getAsJsonObject(name));
                        p.send(P + L.t("p.6d948634"));
                    }
                }
            }
            case "setwarp", "warp", "delwarp", "warps" -> {
                var warps = Store.obj(data, "warps");
                String name = a.length > 1 ? a[1].toLowerCase() : "";
                // With no name, every subcommand except setwarp lists the warps; setwarp with no
                // name then returns without doing anything.
                if (sub.equals("warps") || (name.isEmpty() && !sub.equals("setwarp"))) {
                    s.send(P + L.t("p.2e0c6b0c") + String.join(", ", warps.keySet()));
                    return true;
                }
                if (sub.equals("setwarp") || sub.equals("delwarp")) {
                    // Permission is checked on the sender, so a non-player can delete warps, but
                    // setting one needs a player's location.
                    if (!crux.can(s, "crux.warp.set")) { s.send(L.t("p.d0c08e18")); return true; }
                    if (sub.equals("delwarp")) {
                        if (warps.remove(name) == null) { s.send(L.t("p.20ee4de5")); return true; }
                        save(); s.send(P + L.t("p.d8b8bce7")); return true;
                    }
                    if (p == null || name.isEmpty()) return true;
                    warps.add(name, loc(p)); save(); s.send(P + L.t("p.11dbd1b9") + name + L.t("p.2793e35d"));
                    return true;
                }
                // A non-player, or an unknown name, gets the not-found notice.
                if (p == null || !warps.has(name)) { s.send(L.t("p.20ee4de5")); return true; }
                crux.beforeTeleport(p);
                go(p, warps.getAsJsonObject(name));
            }
            case "setspawn", "spawn" -> {
                if (p == null) return true;
                if (sub.equals("setspawn")) {
                    if (!crux.can(p, "crux.warp.set")) { p.send(L.t("p.d0c08e18")); return true; }
                    data.add("spawn", loc(p)); save(); p.send(P + L.t("p.ed772602"));
                } else if (data.has("spawn")) { crux.beforeTeleport(p); go(p, data.getAsJsonObject("spawn")); }
                else p.send(L.t("p.0fdc93b8"));
            }
            case "tpa", "tpaccept", "tpdeny" -> {
                if (p == null) return true;
                if (sub.equals("tpa")) {
                    // The target is looked up by the name argument; a missing player or the sender
                    // themself is refused.
                    CPlayer t = a.length > 1 ? host.player(a[1]) : null;
                    if (t == null || t.id().equals(p.id())) { p.send(L.t("p.15c0619f")); return true; }
                    tpa.put(t.id(), p.id());
                    t.send(P + p.name() + L.t("p.d112edb3"));
                    p.send(P + t.name() + L.t("p.867e6f44"));
                    return true;
                }
                // remove consumes the request whether it is accepted or denied, and the requester
                // must still be online.
                UUID from = tpa.remove(p.id());
                CPlayer f = from == null ? null : host.player(from);
                if (f == null) { p.send(L.t("p.502539f6")); return true; }
                // The requester is moved to the acceptor's current position, with the same 0.5
                // offset as loc.
                if (sub.equals("tpaccept")) { crux.beforeTeleport(f); f.teleport(p.world(), p.x() + 0.5, p.y(), p.z() + 0.5); f.send(P + p.name() + L.t("p.a37d2017")); }
                else f.send(P + p.name() + L.t("p.072e4182"));
            }
            // Covers pay, eco, and the balance view for money and bal; a non-player using money or
            // bal gets no reply.
            case "money", "bal", "pay", "eco" -> {
                var m = Store.obj(data, "money");
                if (sub.equals("pay")) {
                    // pay needs a target and an amount; parse's -1 and zero are both rejected
                    // along with a missing target.
                    CPlayer t = a.length > 2 ? host.player(a[1]) : null;
                    long n = a.length > 2 ? parse(a[2]) : -1;
                    if (p == null || t == null || n <= 0) { s.send(L.t("p.79ef6429")); return true; }
                    long mine = Store.num(m, p.id().toString(), 0);
                    // With 100 held and n=30, the sender goes to 70 and the target gains 30,
                    // followed by one save.
                    if (mine < n) { p.send(L.t("p.a6a8d934") + mine + ")"); return true; }
                    m.addProperty(p.id().toString(), mine - n);
                    m.addProperty(t.id().toString(), Store.num(m, t.id().toString(), 0) + n);
                    save();
                    p.send(P + t.name() + L.t("p.9976506d") + n + L.t("p.fbbc68dd")); t.send(P + p.name() + L.t("p.7ff6204a") + n + L.t("p.f5b3db85"));
                } else if (sub.equals("eco")) {
                    if (!crux.can(s, "crux.eco")) { s.send(L.t("p.d0c08e18")); return true; }
                    // Usage is eco <give|take|other> <player> <amount>; the amount must not be
                    // negative.
                    CPlayer t = a.length > 3 ? host.player(a[2]) : null;
                    long n = a.length > 3 ? parse(a[3]) : -1;
                    if (t == null || n < 0) { s.send(L.t("p.363ea7c7")); return true; }
                    long cur = Store.num(m, t.id().toString(), 0);
                    // take floors at zero and any other word sets the value: cur 50, take 80 gives
                    // 0, while "set 80" gives 80.
                    long v = switch (a[1].toLowerCase()) { case "give" -> cur + n; case "take" -> Math.max(0, cur - n); default -> n; };
                    m.addProperty(t.id().toString(), v); save();
                    s.send(P + t.name() + " = " + v);
                } else if (p != null) p.send(P + L.t("p.1d94a38a") + Store.num(m, p.id().toString(), 0));
            }
            case "shop", "buy" -> {
                var shop = Store.arr(cfg, "shop");
                if (p == null) { s.send(L.t("p.4c6ac267")); return true; }
                if (shop.isEmpty()) { p.send(L.t("p.c4d5744f")); return true; }
                // Remaining arguments are joined with spaces, so multi-word item names can be
                // matched.
                if (sub.equals("buy") && a.length > 1) { buy(host, p, String.join(" ", Arrays.copyOfRange(a, 1, a.length))); return true; }
                if (host.supports("panel")) {
                    // 상점 모양 클릭 패널. 아이템=아이콘, 클릭=구매.
                    var panel = new Panel(L.t("p.1128d2da") + balance(p.id()) + ")", Math.min(6, (shop.size() + 8) / 9));
                    for (int i = 0; i < Math.min(54, shop.size()); i++) {
                        var o = shop.get(i).getAsJsonObject();
                        String name = Store.str(o, "name", "?");
                        // The click handler buys by name, so buy searches the shop list again and
                        // charges at that moment.
                        panel.add(i, Store.str(o, "item", "minecraft:chest"), "§f" + name,
                                List.of("§e" + Store.num(o, "price", 0) + " §7— §a눌러서 사기"),
                                right -> buy(host, p, name));
                    }
                    host.openPanel(p, panel);
                } else {
                    p.send(P + L.t("p.ec92921c"));
                    for (var e : shop) p.send("§7- §f" + Store.str(e.getAsJsonObject(), "name", "?") + " §e" + Store.num(e.getAsJsonObject(), "price", 0));
                }
            }
            // Lists at most 20 forced chunks and then counts the rest: 25 chunks give 20 lines
            // plus "… 5".
            case "chunks" -> {
                if (!crux.can(s, "crux.chunks")) { s.send(L.t("p.d0c08e18")); return true; }
                var list = host.forcedChunks();
                s.send(P + L.t("p.c38ebb9a") + list.size() + L.t("p.11600c9a") + (list.isEmpty() ? "" : L.t("p.20241d28")));
                for (int i = 0; i < Math.min(20, list.size()); i++) s.send("§7- " + list.get(i));
                if (list.size() > 20) s.send("§7… " + (list.size() - 20) + L.t("p.24b6e5bb"));
            }
            case "kit" -> {
                var kits = Store.obj(cfg, "kits");
                // Kit names are lowercased before lookup, so only lowercase keys in settings can
                // be reached.
                if (p == null || a.length < 2 || !kits.has(a[1].toLowerCase())) {
                    s.send(P + L.t("p.1b5b25c7") + String.join(", ", kits.keySet()));
                    return true;
                }
                String k = a[1].toLowerCase();
                var used = Store.obj(Store.obj(data, "kits"), p.id().toString());
                // Each kit is usable once per player unless they have crux.kit.unlimited; the
                // stored epoch-second time is only checked for presence here.
                if (used.has(k) && !crux.can(p, "crux.kit.unlimited")) { p.send(L.t("p.9371177e")); return true; }
                used.addProperty(k, System.currentTimeMillis() / 1000); save();
                for (var c : kits.getAsJsonArray(k)) host.console(c.getAsString().replace("{player}", p.name()));
                p.send(P + L.t("p.9a5e3cf4") + k + L.t("p.eebc5d2b"));
            }
            case "clear", "cleanup" -> {
                if (!crux.can(s, "crux.lag")) { s.send(L.t("p.d0c08e18")); return true; }
                int n = host.clearItems();
                // A negative count from clearItems sends a separate notice instead of a count.
                s.send(n < 0 ? L.t("p.cefe40d8") : P + L.t("p.e9bd45af") + n + L.t("p.aee281d1"));
            }
            case "backup" -> {
                if (!crux.can(s, "crux.backup")) { s.send(L.t("p.d0c08e18")); return true; }
                // Defaults to "now"; any word other than restore or list makes a backup.
                String op = a.length > 1 ? a[1].toLowerCase() : "now";
                if (op.equals("restore")) {
                    // restore without a name lists the available backups instead.
                    if (a.length < 3) { s.send(P + L.t("p.0979058a") + String.join(", ", Backup.list(host.root()))); return true; }
                    // A non-null result is error text shown in red; null means the restore request
                    // was accepted.
                    String r = Backup.requestRestore(host.root(), a[2]);
                    if (r != null) { s.send("§c" + r); return true; }
                    // 월드 저장 후 서버 종료 (복원은 요청만 해 둠)
                    host.broadcast(P + L.t("p.f11f5ed5"));
                    host.saveAll();
                    // Worlds are saved at once and the shutdown is scheduled three host.later
                    // units afterwards.
                    host.later(3, () -> host.shutdown(L.t("p.823ab344")));
                } else if (op.equals("list")) {
                    s.send(P + L.t("p.0979058a") + String.join(", ", Backup.list(host.root())));
                } else {
                    host.saveAll();
                    // The backup runs on its own Crux-Backup thread after a short delay, and the
                    // reply is sent back through runSync; a result starting with "!" is an error,
                    // and the marker is stripped before it is shown.
                    host.later(2, () -> new Thread(() -> {
                        String r = Backup.make(host.root());
                        host.runSync(() -> s.send(r.startsWith("!") ? "§c" + r.substring(1) : P + L.t("p.471240e4") + r));
                    }, "Crux-Backup").start());
                }
            }
            // Unknown subcommands return false so the caller can handle them elsewhere.
            default -> { return false; }
        }
        return true;
    }
}
