/*
 * Holds the RPG interface settings read from one JSON section and handles the stats subcommand.
 * load reads each flag, parses the two hex colors and clamps hpSeconds. The boolean getters
 * combine the module switch with each flag, so callers see false while the module is off, but the
 * colors and seconds are returned either way. The stats command depends on other code setting the
 * static statsWindow supplier, and it falls back to a message when the supplier is absent or
 * returns null.
 */
package crux.server.core;

import com.google.gson.JsonObject;

import crux.api.CruxApi;
import crux.api.CruxWindow;

import java.util.List;
import java.util.UUID;
import java.util.function.Function;

/**
 * RPG-модуль: настройки игрового интерфейса (цифры урона, полосы HP, HUD маны, панель умений)
 * и подкоманда stats.
 */
public final class Rpg implements Module {
    /**
     * These are filled only by load, so before it runs every flag reads false and every number
     * reads zero.
     */
    private boolean on, damageNumbers, hpBars, manaHud, skillBar, stats;
    private int damageColor, critColor, hpSeconds;

    /** Поставщик окна статов игрока; задаётся извне, null — окна нет. */
    public static volatile Function<UUID, CruxWindow> statsWindow;

    /**
     * These values match the fallbacks passed to Store in load, so a section missing a key behaves
     * the same as one built from these defaults.
     */
    static JsonObject defaults() {
        JsonObject d = new JsonObject();
        d.addProperty("enabled", true);
        d.addProperty("damageNumbers", false);
        d.addProperty("damageColor", "#FFDD55");
        d.addProperty("critColor", "#FF5555");
        d.addProperty("hpBars", false);
        d.addProperty("hpSeconds", 5);
        d.addProperty("manaHud", true);
        d.addProperty("skillBar", true);
        d.addProperty("stats", true); // лист статов
        return d;
    }

    @Override public String id() { return "rpg"; }

    @Override public void load(JsonObject s, boolean enabled) {
        this.on = enabled;
        this.damageNumbers = Store.bool(s, "damageNumbers", false);
        this.hpBars = Store.bool(s, "hpBars", false);
        this.manaHud = Store.bool(s, "manaHud", true);
        this.skillBar = Store.bool(s, "skillBar", true);
        this.stats = Store.bool(s, "stats", true);
        this.damageColor = color(Store.str(s, "damageColor", "#FFDD55"), 0xFFDD55);
        this.critColor = color(Store.str(s, "critColor", "#FF5555"), 0xFF5555);
        // The value is clamped to 1..30: 0 becomes 1, 45 becomes 30 and 5 stays 5.
        this.hpSeconds = (int) Math.max(1, Math.min(30, Store.num(s, "hpSeconds", 5)));
    }

    private static int color(String v, int def) {
        // Every '#' and the surrounding spaces are removed and the rest is parsed as base 16,
        // keeping the low 24 bits: "#FFDD55" gives 0xFFDD55 and "FF112233" gives 0x112233, while
        // text that is not hex throws and returns def.
        try { return Integer.parseInt(v.trim().replace("#", ""), 16) & 0xFFFFFF; }
        catch (RuntimeException ex) { return def; }
    }

    @Override public boolean on() { return on; }
    /**
     * Each feature getter is ANDed with the module switch, so turning the module off hides every
     * feature without clearing its stored flag.
     */
    public boolean damageNumbers() { return on && damageNumbers; }
    public boolean hpBars() { return on && hpBars; }
    public boolean manaHud() { return on && manaHud; }
    public boolean skillBar() { return on && skillBar; }
    public int damageColor() { return damageColor; }
    public int critColor() { return critColor; }
    public int hpSeconds() { return hpSeconds; }

    /**
     * Returns false for any other subcommand and true once stats has been handled, even when it
     * only sent an error.
     */
    @Override public boolean command(Crux c, Sender s, String sub, String[] a) {
        // stats: открыть игроку окно статов от поставщика statsWindow
        if (!sub.equals("stats")) return false;
        CPlayer p = s.player();
        // A console sender has no player, so the command ends silently.
        if (p == null) return true;
        // This checks the stats flag alone, not the module switch.
        if (!stats) { s.send(L.t("p.rpg_off")); return true; }
        // The volatile field is read once into a local, so the null check and the call always use
        // the same supplier even if another thread replaces it.
        Function<UUID, CruxWindow> f = statsWindow;
        CruxWindow w = f == null ? null : f.apply(p.id());
        if (w == null) { s.send(L.t("p.rpg_nostats")); return true; }
        CruxApi.get().window(p.id(), w);
        return true;
    }

    @Override public List<String> complete(Crux c, Sender s, String[] args) { return List.of(); }
}
