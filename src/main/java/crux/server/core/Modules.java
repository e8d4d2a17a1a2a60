/*
 * Registers every feature module in one static list of Entry records. commands() flattens all
 * command names in list order, and defaults(JsonObject) writes each module's fresh default section
 * under its id, so ALL alone decides which modules, commands and config sections exist.
 */
package crux.server.core;

import com.google.gson.JsonObject;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.function.Supplier;

/** The single feature registry. */
public final class Modules {
    /** commands: bare command names. overlaps: plugins offering the same feature.
        defaults: fresh config section with its defaults. make: builds the module from the data directory. */
    public record Entry(String id, List<String> commands, List<String> overlaps,
                        String feature, Supplier<JsonObject> defaults,
                        Function<Path, Module> make) {}

    /**
     * Order here is the order of commands() and of the seeded config sections. Some entries own
     * several names ("admin" has fly, heal, feed and god; "backpack" adds bk) and some own none;
     * make receives the data directory, which the d -> new X() entries ignore while constructor
     * references such as Nick::new take it as their argument.
     */
    public static final List<Entry> ALL = List.of(
        new Entry("afk", List.of("afk"), List.of("Essentials", "CMI", "AntiAFKPlus", "AFKPlus"), null, Afk::defaults, d -> new Afk()),
        new Entry("back", List.of("back"), List.of("Essentials", "CMI", "EssentialCommands", "FTBEssentials"), null, Back::defaults, d -> new Back()),
        new Entry("rtp", List.of("rtp"), List.of("BetterRTP", "Essentials", "CMI", "EssentialCommands"), "rtp", Rtp::defaults, d -> new Rtp()),
        new Entry("admin", List.of("fly", "heal", "feed", "god"), List.of("Essentials", "CMI", "FTBEssentials"), null, Admin::defaults, d -> new Admin()),
        new Entry("vanish", List.of("vanish"), List.of("Essentials", "CMI", "SuperVanish", "PremiumVanish"), null, Vanish::defaults, d -> new Vanish()),
        new Entry("nick", List.of("nick"), List.of("Essentials", "CMI", "EssentialCommands"), null, Nick::defaults, Nick::new),
        new Entry("motd", List.of(), List.of("ServerListPlus", "MiniMOTD", "AdvancedServerList"), null, Motd::defaults, d -> new Motd()),
        new Entry("backpack", List.of("backpack", "bk"), List.of("AxBackpacks", "MinePacks", "Backpack", "BackpackPlus"), "items", Backpack::defaults, Backpack::new),
        new Entry("mail", List.of("mail"), List.of("Essentials", "CMI", "MailBox"), null, Mail::defaults, Mail::new),
        new Entry("daily", List.of("daily"), List.of("DailyRewards", "AdvancedDailyRewards", "NDailyRewards"), null, Daily::defaults, Daily::new),
        new Entry("title", List.of("titles"), List.of("DeluxeTags", "EternalTags", "AlonsoTags"), null, Titles::defaults, Titles::new),
        new Entry("menu", List.of("menu"), List.of("DeluxeMenus", "ChestCommands", "CommandPanels"), "panel", Menu::defaults, d -> new Menu()),
        new Entry("rank", List.of("rank", "top"), List.of(), null, Ranking::defaults, Ranking::new),
        new Entry("rpg", List.of("stats"), List.of(), "items", Rpg::defaults, d -> new Rpg()),
        new Entry("analytics", List.of(), List.of(), null, Analytics::defaults, Analytics::new),
        new Entry("ui", List.of(), List.of(), null, Ui::defaults, d -> new Ui()),
        new Entry("holo", List.of(), List.of("DecentHolograms", "HolographicDisplays", "FancyHolograms"), null, Holo::defaults, Holo::new),
        new Entry("lag", List.of(), List.of("ClearLag", "LaggRemover"), null, Lag::defaults, d -> new Lag()),
        new Entry("api", List.of(), List.of(), null, ApiFeatures::defaults, ApiFeatures::new),
        new Entry("pregen", List.of(), List.of("Chunky"), "pregen", Pregen::defaults, Pregen::new));

    /**
     * Static-only registry; never instantiated.
     */
    private Modules() {}

    public static List<String> commands() {
        List<String> out = new ArrayList<>();
        // Returns a new list each call with no deduplication, so a name listed by two entries
        // would appear twice.
        for (var e : ALL) out.addAll(e.commands());
        return out;
    }

    /** Seeds the general config with every module's defaults. */
    public static void defaults(JsonObject d) {
        // Each Supplier call builds a fresh object, so sections share no state; an existing key
        // with the same id is replaced by Gson's add.
        for (var e : ALL) d.add(e.id(), e.defaults().get());
    }
}
