/*
 * Keeps all stream-mode state: a waiting queue, playing players with their start times, teams, one
 * vote at a time and donation rules. join and leave add or remove ids, and fill, raffle and rotate
 * move ids between queue and playing. Players leave playing only by leave, raffle and rotate, and
 * the ones removed by raffle and rotate return to the end of the queue. A vote is opened by
 * startVote, stays open while voting() is true and is closed by the voteResult call that reports
 * it. Callers receive id lists and act on them.
 */
package crux.server.core;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/** Стрим-менеджмент: очередь ожидания, слоты, ротация, команды, голосования и донаты. */
public final class Stream {
    private boolean enabled;
    private int slots = 10;
    private int rotateMinutes = 0;
    /**
     * Until load runs, the prefix comes from the localized default.
     */
    private String participantPrefix = L.t("p.688fe08a");
    private String waitMode = "spectator";
    private String playMode = "survival";

    /** В порядке ожидания (первый игрок дольше всех ждёт). */
    public final List<UUID> queue = new CopyOnWriteArrayList<>();
    /** Играющие → время выхода в игру (по нему вытесняем в ротации). */
    public final Map<UUID, Long> playing = new ConcurrentHashMap<>();

    public final Set<UUID> broadcast = ConcurrentHashMap.newKeySet();
    /** Команды стрима (см. {@link #split}). */
    public final Map<String, List<UUID>> teams = new LinkedHashMap<>();

    /** Активное голосование; null — голосования нет. */
    public String voteQuestion;
    /**
     * startVote replaces this list rather than changing it.
     */
    public List<String> voteOptions = new ArrayList<>();
    public final Map<UUID, Integer> votes = new ConcurrentHashMap<>();
    /** До какого момента (epoch ms) идёт приём голосов; после — голоса закрыты, пока не подведут. */
    public long voteEnds;

    /** Авто-действия по донатам. */
    private boolean donationsOn;
    private boolean chatHud;
    /**
     * min is the lowest donation amount that triggers the rule; command is stored without a
     * leading slash.
     */
    private record Rule(long min, String command) {}
    private List<Rule> rules = List.of();
    /** Помним прошлую ротацию, чтобы minutes-ротация не дёргалась чаще. */
    private long lastRotate = System.currentTimeMillis();
    private final Random random = new Random();

    public void load(JsonObject cfg) {
        this.enabled = Store.bool(cfg, "enabled", false);
        this.slots = (int) Math.max(1, Math.min(200, Store.num(cfg, "slots", 10)));
        this.rotateMinutes = (int) Math.max(0, Math.min(600, Store.num(cfg, "rotateMinutes", 0)));
        this.participantPrefix = Store.str(cfg, "participantPrefix", L.t("p.688fe08a"));
        this.waitMode = Store.str(cfg, "waitMode", "spectator");
        this.playMode = Store.str(cfg, "playMode", "survival");
        this.chatHud = Store.bool(cfg, "chatHud", false);
        // A missing or non-object donations entry becomes an empty object, so every setting below
        // falls back to its default.
        var don = cfg != null && cfg.has("donations") && cfg.get("donations").isJsonObject()
                ? cfg.getAsJsonObject("donations") : new JsonObject();
        this.donationsOn = Store.bool(don, "enabled", false);
        List<Rule> rs = new ArrayList<>();
        if (don.has("rules") && don.get("rules").isJsonArray())
            for (var e : don.getAsJsonArray("rules")) {
                // At most 20 rules are kept; entries that are not objects are skipped and do not
                // count toward the limit.
                if (e.isJsonObject() && rs.size() < 20) {
                    var o = e.getAsJsonObject();
                    String cmd = Store.str(o, "command", "").trim();
                    // Empty commands are dropped, a negative min becomes 0, and "/give {player}
                    // diamond" is stored as "give {player} diamond".
                    if (!cmd.isEmpty()) rs.add(new Rule(Math.max(0, Store.num(o, "min", 0)),
                            cmd.startsWith("/") ? cmd.substring(1) : cmd));
                }
            }
        this.rules = List.copyOf(rs);
    }

    /** Включены ли авто-действия по донатам. */
    public boolean donationsOn() { return enabled && donationsOn; }
    /** Показывать ли поток чата стрима другим игрокам. */
    public boolean chatHud() { return enabled && chatHud; }

    /** Команды на донат суммы; {placeholder} в них подставляют в {@link StreamEvents}. */
    public List<String> donationCommands(long amount) {
        if (!(enabled && donationsOn)) return List.of();
        List<String> out = new ArrayList<>();
        // Every rule whose threshold is met fires, in config order: rules at 0 and 100 both fire
        // for 150, but only the first fires for 50.
        for (Rule r : rules) if (amount >= r.min) out.add(r.command);
        return out;
    }

    public boolean enabled() { return enabled; }
    public int slots() { return slots; }
    public String prefix() { return participantPrefix; }
    public String waitMode() { return waitMode; }
    public String playMode() { return playMode; }

    /** Встать в очередь. false — уже в очереди или играет. */
    public boolean join(UUID id) {
        // One id can never be both waiting and playing, because join refuses in either case.
        if (queue.contains(id) || playing.containsKey(id)) return false;
        queue.add(id);
        return true;
    }

    /**
     * The non-short-circuit | makes both removals run, and the result is true if the id was in
     * either place.
     */
    public boolean leave(UUID id) { return queue.remove(id) | (playing.remove(id) != null); }

    /** Заполнить свободные слоты с начала очереди. Возвращает кого выпустили играть. */
    public List<UUID> fill() {
        List<UUID> in = new ArrayList<>();
        // Players are taken from the front, so the longest waiter plays first until the slots are
        // full.
        while (playing.size() < slots && !queue.isEmpty()) {
            UUID id = queue.remove(0);
            playing.put(id, System.currentTimeMillis());
            in.add(id);
        }
        return in;
    }

    /**
     * Рандомная выдача: взять {@code n} игроков (или сколько есть) из очереди случайно и пустить играть.
     * Если слотов не хватает, самый давний играющий уходит в конец очереди и попадает в {@code out}.
     * Возвращает, кого пустили играть.
     */
    public List<UUID> raffle(int n, List<UUID> out) {
        List<UUID> pool = new ArrayList<>(queue);
        Collections.shuffle(pool, random);
        // At most as many as there are slots, and the player benched is never one picked in this draw
        // (a winner may share its start time with those already playing).
        List<UUID> picked = pool.subList(0, Math.min(Math.min(n, slots), pool.size()));
        for (UUID id : picked) {
            queue.remove(id);
            if (playing.size() >= slots) { // как в rotate: самого давнего в конец очереди
                // Example: with 2 slots and A (earlier) and B playing, picking X benches A to the
                // end of the queue; players picked earlier in this loop are excluded because they
                // may share a start time.
                UUID oldest = playing.entrySet().stream().filter(e -> !picked.contains(e.getKey())).min(Map.Entry.comparingByValue())
                        .map(Map.Entry::getKey).orElse(null);
                if (oldest != null) { playing.remove(oldest); queue.add(oldest); out.add(oldest); }
            }
            playing.put(id, System.currentTimeMillis());
        }
        // This is copied because picked is a view of the local pool.
        return new ArrayList<>(picked);
    }

    /**
     * Ротация: дольше всех игравших в очередь, места заняли первые в ней.
     * Возвращает {@code [вышли, пришли]} или null, если рано/нечего крутить/ротация выключена
     * (а {@code force=true} крутит немедленно).
     */
    public List<List<UUID>> rotate(boolean force) {
        // Without force, this returns null when rotation is off or too soon: rotateMinutes 15
        // needs 900000 ms since the last rotation.
        if (!force && (rotateMinutes <= 0 || System.currentTimeMillis() - lastRotate < rotateMinutes * 60_000L)) return null;
        // The timestamp is updated even when the queue is empty, so the next timed attempt waits a
        // full interval again.
        lastRotate = System.currentTimeMillis();
        if (queue.isEmpty()) return null; // некого менять
        // Only as many are swapped as can be replaced: 3 waiting and 10 playing bench the 3
        // oldest.
        int n = Math.min(queue.size(), playing.size());
        List<UUID> outs = new ArrayList<>();
        playing.entrySet().stream().sorted(Map.Entry.comparingByValue()).limit(n)
                .forEach(e -> outs.add(e.getKey()));
        // The benched go behind the existing waiters, so fill takes those waiters first and the
        // benched do not come straight back.
        for (UUID id : outs) { playing.remove(id); queue.add(id); }
        return List.of(outs, fill());
    }

    /** Разбить играющих на {@code n} цветных команд (случайно, поровну). */
    public Map<String, List<UUID>> split(int n) {
        String[] names = {L.t("p.013ec913"), L.t("p.5ed07479"), L.t("p.0f4913ab"), L.t("p.4e982834"), L.t("p.47576cd9"), L.t("p.adde156c"), L.t("p.c3d78839"), L.t("p.b95dce44")};
        teams.clear();
        List<UUID> l = new ArrayList<>(playing.keySet());
        Collections.shuffle(l, random);
        // The team count is clamped to 2..8, the number of names.
        n = Math.max(2, Math.min(names.length, n));
        for (int i = 0; i < n; i++) teams.put(names[i], new ArrayList<>());
        // Players are dealt round-robin, so sizes differ by at most one: 7 players in 3 teams
        // gives 3, 2 and 2.
        for (int i = 0; i < l.size(); i++) teams.get(names[i % n]).add(l.get(i));
        return teams;
    }

    public static String teamColor(String team) {
        // Only the first seven names have colors, so the eighth team name and any unknown name get
        // "&d".
        String[] keys = {"p.013ec913", "p.5ed07479", "p.0f4913ab", "p.4e982834", "p.47576cd9", "p.adde156c", "p.c3d78839"};
        String[] colors = {"&c", "&9", "&a", "&e", "&5", "&6", "&b"};
        for (int i = 0; i < keys.length; i++) if (L.t(keys[i]).equals(team)) return colors[i];
        return "&d";
    }

    /** Запустить сбор голосов на {@code seconds} секунд. */
    public void startVote(String question, List<String> options, int seconds) {
        voteQuestion = question;
        voteOptions = new ArrayList<>(options);
        votes.clear();
        // The vote lasts at least 10 seconds, whatever seconds is passed.
        voteEnds = System.currentTimeMillis() + Math.max(10, seconds) * 1000L;
    }

    /** Идёт ли приём голосов. После {@code voteEnds} голоса закрыты и считаются в {@link #voteResult}. */
    public boolean voting() {
        return voteQuestion != null && System.currentTimeMillis() < voteEnds;
    }

    /**
     * Подвести итог, если время вышло. Возвращает готовые строки для чата
     * либо null, пока голосование идёт или не запускалось. После вызова голосование закрыто.
     */
    public List<String> voteResult() {
        if (voteQuestion == null || System.currentTimeMillis() < voteEnds) return null;
        int[] c = new int[voteOptions.size()];
        // Indexes outside the options are ignored and not counted.
        for (int v : votes.values()) if (v >= 0 && v < c.length) c[v]++;
        List<String> out = new ArrayList<>();
        out.add(L.t("p.72863b5d") + voteQuestion + " §7(" + votes.size() + L.t("p.8038a031"));
        int best = 0;
        // Ties keep the earlier option, and a winner is highlighted only if it has at least one
        // vote.
        for (int i = 0; i < c.length; i++) if (c[i] > c[best]) best = i;
        for (int i = 0; i < c.length; i++)
            out.add((i == best && c[i] > 0 ? " §a§l" : " §f") + (i + 1) + ". " + voteOptions.get(i)
                    + " §7— " + c[i] + L.t("p.c31907e6"));
        // Clearing the question closes the vote, so a second call returns null.
        voteQuestion = null; // закрыто
        return out;
    }

}
