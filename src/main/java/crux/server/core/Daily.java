/*
 * Keeps a per-player daily claim streak in a JSON object keyed by player UUID, persisted to
 * daily.json in the data directory, and pays the configured reward for each streak day. load
 * applies settings and reads the file only the first time. Joining either prompts the player or
 * auto-claims, and the daily command either claims directly or opens a seven-day panel whose
 * active slot also claims. Every claim asks nextDay which day is due, updates the record, saves a
 * copy, then pays money and runs console commands. Rewards repeat from the start once the streak
 * outgrows the list.
 */
package crux.server.core;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.file.Path;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/** Escalating daily reward: streak by consecutive days, reward per day. */
final class Daily implements Module {
    private final Path file;
    private boolean on, autoClaim;
    private JsonArray rewards = new JsonArray();
    private JsonObject data;

    Daily(Path dataDir) { this.file = dataDir.resolve("daily.json"); }

    static JsonObject defaults() {
        JsonObject d = new JsonObject();
        d.addProperty("enabled", true);
        d.addProperty("autoClaim", false);
        JsonArray r = new JsonArray();
        // Built-in schedule of seven days: money rises each day, and only the seventh day also
        // gets a console give command and a message.
        long[] money = {100, 150, 200, 250, 300, 400, 1000};
        for (int i = 0; i < 7; i++) {
            JsonObject o = new JsonObject();
            o.addProperty("money", money[i]);
            JsonArray cmds = new JsonArray();
            if (i == 6) cmds.add("give {player} minecraft:diamond 3");
            o.add("commands", cmds);
            o.addProperty("message", i == 6 ? L.t("p.270f6d86") : "");
            r.add(o);
        }
        d.add("rewards", r);
        return d;
    }

    public String id() { return "daily"; }

    public void load(JsonObject s, boolean enabled) {
        this.on = enabled;
        this.autoClaim = Store.bool(s, "autoClaim", false);
        this.rewards = Store.arr(s, "rewards");
        // The file is read only while data is still null, so a later reload keeps the in-memory
        // streaks instead of re-reading the file.
        if (data == null) data = Store.read(file);
    }

    public boolean on() { return on; }

    long streak(UUID id) { return data == null ? 0 : Store.num(rec(id), "streak", 0); }

    private JsonObject rec(UUID id) { return Store.obj(data, id.toString()); }

    /**
     * Returns -1 if the last claim was today, streak + 1 if it was yesterday, otherwise 1, which
     * restarts the streak. Example: last claim yesterday with streak 3 gives 4; a claim two days
     * ago gives 1. Dates are compared as the ISO strings from LocalDate.toString.
     */
    private int nextDay(UUID id) {
        JsonObject r = rec(id);
        String last = Store.str(r, "last", "");
        LocalDate today = LocalDate.now();
        if (last.equals(today.toString())) return -1; // already claimed today
        int streak = (int) Store.num(r, "streak", 0);
        return last.equals(today.minusDays(1).toString()) ? streak + 1 : 1;
    }

    private void claim(Crux c, CPlayer p) {
        int day = nextDay(p.id());
        if (day < 0) { p.send("§c[Crux] §f" + L.t("p.575fdc01") + Store.num(rec(p.id()), "streak", 0) + L.t("p.0943d98a")); return; }
        if (rewards.isEmpty()) { p.send("§c[Crux] §f" + L.t("p.b33471a9")); return; }
        // Day numbers wrap around the list: with 7 rewards, day 9 uses index 8 % 7 = 1, the second
        // reward.
        JsonObject rw = rewards.get((day - 1) % rewards.size()).getAsJsonObject();

        JsonObject r = rec(p.id());
        r.addProperty("last", LocalDate.now().toString());
        r.addProperty("streak", day);
        r.addProperty("total", Store.num(r, "total", 0) + 1);
        // The write passed to c.io gets a deep copy, a snapshot that later claims cannot change
        // while it is written.
        JsonObject copy = data.deepCopy();
        c.io(() -> Store.write(file, copy));

        long money = Store.num(rw, "money", 0);
        // Payout happens only after the record has been updated and saved.
        if (money > 0) c.extras.addMoney(p.id(), money);
        for (JsonElement e : Store.arr(rw, "commands"))
            c.host.console(e.getAsString().replace("{player}", p.name()));
        p.send("§c[Crux] §f" + L.t("p.f0f69d9a") + day + L.t("p.b93491e7")
                + (money > 0 ? L.t("p.b32392a7") + money + " " : "") + L.t("p.a3485ab0"));
        String msg = Store.str(rw, "message", "");
        if (!msg.isBlank()) p.send("§c[Crux] §f" + Store.color(msg.replace("{player}", p.name())));
    }

    public void join(Crux c, CPlayer p) {
        if (nextDay(p.id()) < 0) return;
        if (autoClaim) c.host.runSync(() -> claim(c, p));
        else p.send("§c[Crux] §f" + L.t("p.a84d5adb"));
    }

    public boolean command(Crux c, Sender s, String sub, String[] a) {
        if (!sub.equals("daily")) return false;
        CPlayer p = s.player();
        if (p == null) { s.send("§c[Crux] §f" + L.t("p.86aa02ee")); return true; }
        // Only a second argument of "claim" claims directly; anything else opens the panel.
        if (a.length > 1 && a[1].equalsIgnoreCase("claim")) { claim(c, p); return true; }
        open(c, p);
        return true;
    }

    private void open(Crux c, CPlayer p) {
        int next = nextDay(p.id());
        int streak = (int) Store.num(rec(p.id()), "streak", 0);
        Panel pn = new Panel(L.t("p.38943429") + streak + L.t("p.0943d98a"), 3);
        // base is the day to show less one: the next day to claim, or once today is claimed the
        // last day claimed. weekStart rounds it down to a multiple of 7: next = 9 gives base 8,
        // showing days 8–14; a 7th claim just made gives base 6, showing days 1–7.
        int base = next < 0 ? streak - 1 : next - 1;
        int weekStart = (base / 7) * 7;
        for (int i = 0; i < 7; i++) {
            int day = weekStart + i + 1;
            JsonObject rw = rewards.isEmpty() ? new JsonObject()
                    : rewards.get((day - 1) % rewards.size()).getAsJsonObject();
            // A day counts as claimed if it lies before the next due day, or up to the streak once
            // today is claimed.
            boolean got = day <= (next < 0 ? streak : next - 1);
            // Since next is -1 after today's claim, no slot is marked as today and no click can
            // claim twice.
            boolean today = next > 0 && day == next;
            List<String> lore = new ArrayList<>();
            long money = Store.num(rw, "money", 0);
            if (money > 0) lore.add(L.t("p.81f773b4") + money);
            for (JsonElement e : Store.arr(rw, "commands")) lore.add("§7" + e.getAsString().replace("{player}", p.name()));
            lore.add(got ? L.t("p.19af1fe8") : today ? L.t("p.6444c8c0") : L.t("p.ecdd27f9"));
            // The seven days occupy slots 10 to 16 of the three-row panel.
            pn.add(10 + i, got ? "minecraft:lime_stained_glass_pane"
                            : today ? "minecraft:chest" : "minecraft:gray_stained_glass_pane",
                    (today ? "§e" : "§f") + day + L.t("p.ebd56889"), lore, right -> {
                // The panel is reopened after claiming so its slots reflect the new streak.
                if (today) { claim(c, p); open(c, p); }
            });
        }
        pn.add(22, "minecraft:clock", L.t("p.ed7c2538") + Store.num(rec(p.id()), "total", 0) + L.t("p.80a88e1b"),
                List.of(L.t("p.eb43253a")), right -> {});
        c.host.openPanel(p, pn);
    }
}
