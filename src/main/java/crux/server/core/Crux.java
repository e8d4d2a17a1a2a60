/*
 * Runs the server side of the Crux core: the constructor builds every subsystem from the host's
 * data folder, and reload() reads config.json, merges defaults and loads each subsystem from an
 * effective copy. In core mode and when an overlapping plugin is present, that copy has the
 * affected sections switched off. enable() must run before game events arrive, because reload()
 * fills the tab, schedule and maintenance fields that the callbacks read. The host's event
 * callbacks (login, join, chat, block, interact, death) pass through moderation, regions, block
 * log, stream mode and the feature modules. command() dispatches the /crux verbs. Pending saves,
 * the cancel handles of repeating tasks and the single IO thread are shared state, flushed or
 * stopped in disable().
 */
package crux.server.core;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import crux.api.CruxApiProvider;
import crux.server.CruxServerCore;

import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.CodeSource;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The Crux server core: owns config, schedulers and all features, and talks to the
 * game only through {@link Host}.
 */
public final class Crux {

    /** Whether this process is the lite Crux core artifact, decided once at class init.
     *  {@code -Dcrux.core=true} forces it; otherwise the jar name decides. */
    public static final boolean CORE = Boolean.getBoolean("crux.core") || coreJar();

    /** Detects the lite core artifact by its jar name (Crux-Core-...). */
    private static boolean coreJar() {
        try {
            CodeSource cs = Crux.class.getProtectionDomain().getCodeSource();
            // The code-source URL is percent-decoded first, so a jar path containing encoded
            // characters such as %20 still matches the plain substring test below; a missing
            // protection domain or location yields an empty string and therefore false.
            String u = cs != null && cs.getLocation() != null
                    ? URLDecoder.decode(cs.getLocation().toString(), "UTF-8") : "";
            // Example: a location ending in "/plugins/Crux-Core-1.jar" contains "/Crux-Core-" and
            // gives true, while "/plugins/Crux-1.jar" gives false; the leading slash keeps a file
            // merely ending in that text from matching.
            return u.contains("/Crux-Core-");
        } catch (Exception e) {
            // Any failure here, including a security or decoding exception, falls back to the full
            // (non-core) mode, so initializing the CORE constant cannot abort class loading.
            return false;
        }
    }

    /**
     * Chat prefix built from legacy section-sign colour codes (red tag, then white text); it is
     * prepended to almost every message this class sends to players or the console.
     */
    public static final String P = "§c[Crux] §f";

    /** Config sections core mode leaves enabled. */
    static final Set<String> CORE_KEEP = Set.of("pregen");

    /**
     * The only route to the game: broadcasting, kicking, repeating tasks, player lookup and world
     * operations all go through this object.
     */
    public final Host host;
    /**
     * Loaded in enable() and again by /crux reload, and it answers the users, features and notice
     * subcommands.
     */
    public final CruxServerCore policy;
    /** The Crux API implementation, also registered with {@link crux.api.CruxApiProvider}. */
    final ApiImpl api;
    /** Incoming Crux API plugin-channel payload. */
    public void apiPayload(CPlayer p, byte[] data) { api.receivePayload(p, data); }
    /** Plugin channel of the Crux API protocol. */
    public static final String API_CHANNEL = "crux:api";
    /**
     * Built after api because it receives this instance; quit() tells it when a player leaves.
     */
    public final ChunkCache chunks;
    public final Perms perms;
    public final Moderation mod;
    public final Regions regions;
    public final BlockLog blocklog;
    public final Build build;
    public final Stream stream;
    final StreamEvents streamEvents;
    public final Discord discord;
    public final Extras extras;
    /**
     * These three field initializers run before the constructor body, so the Crux they receive
     * does not yet have host, policy or the other final fields assigned at that moment.
     */
    public final Entry entry = new Entry(this);
    public final Terrain terrain = new Terrain(this);
    public final SeedTerrain seed = new SeedTerrain(this);
    public final CruxFilter words;
    public final ReportLog reports;
    /** Every feature module, in {@link Modules#ALL} order. */
    public final List<Module> modules = new ArrayList<>();
    /**
     * Used for the per-second tick, republishing on enable, wake-ups on join and quit, remote
     * actions from Discord, and the credentials handed to the Discord bridge.
     */
    public final Link link;
    /** Config sections turned off because an overlapping plugin is present (section → plugin). */
    public final Map<String, String> autoOff = new LinkedHashMap<>();
    /**
     * Effective configuration: a deep copy of cfg with core-mode and auto-off disables applied.
     * Subsystems load from this copy, so switching a section off here never reaches config.json.
     */
    private JsonObject eff = new JsonObject();

    /**
     * Always dataDir/config.json; read on every reload and written by reload (outside core mode)
     * and saveCfg.
     */
    private final Path cfgFile;
    /**
     * Set after the first core-mode reload so the core notice is logged once per process, not on
     * every /crux reload.
     */
    private boolean coreLogged;
    /**
     * Raw configuration as read from disk plus any missing defaults; this is the only object
     * written back to config.json, so in-game toggles that must persist edit it through section().
     */
    private JsonObject cfg = new JsonObject();
    /**
     * Cancel handles returned by host.repeat. restartTasks runs and clears them before scheduling
     * again, so repeated reloads do not stack duplicate tasks; disable() runs them as well.
     */
    private final List<Runnable> cancels = new ArrayList<>();
    /**
     * One daemon thread, so file writes and block-log work submitted here run one at a time in
     * submission order, and the thread never keeps the JVM alive on shutdown.
     */
    private final ScheduledExecutorService io = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "Crux-IO");
        t.setDaemon(true);
        return t;
    });

    public Crux(Host host, CruxServerCore policy) {
        this.host = host;
        this.policy = policy;
        Path d = host.dataDir();
        // The language packs must load first: defaults() and the Discord relay text below call
        // L.t.
        L.init(d); // language packs
        cfgFile = d.resolve("config.json");
        perms = new Perms(d);
        mod = new Moderation(d);
        regions = new Regions(d);
        blocklog = new BlockLog(d);
        build = new Build();
        stream = new Stream();
        // The API object is created before chunks and streamEvents because both receive this
        // instance; it is then given the stream-event listener and registered with the public
        // provider, which disable() clears again.
        api = new ApiImpl(this);
        chunks = new ChunkCache(this);
        streamEvents = new StreamEvents(this);
        api.listen(streamEvents);
        CruxApiProvider.register(api);
        discord = new Discord(d);
        extras = new Extras(d);
        words = new CruxFilter(d);
        // The word filter is one shared instance: Extras filters chat with it and masked() uses
        // the same lists for Discord relays.
        extras.words = words;
        link = new Link(this, d);
        reports = new ReportLog(d);
        // The bridge pulls live status and runs remote commands through the two methods below, and
        // reads link credentials on demand rather than receiving a copy.
        discord.cruxHooks(this::discordStatus, this::discordCommand);
        discord.cruxCredentials(() -> link.credentials());
        // Modules are created in Modules.ALL order, so modules.get(i) always matches
        // Modules.ALL.get(i); reload() and complete() depend on this index pairing.
        for (Modules.Entry e : Modules.ALL) modules.add(e.make().apply(d));
        // The first handler relays Discord chat into the game on the host's main thread; both the
        // sender name and the text pass through masked(), so a filtered word turns the whole part
        // into "***".
        discord.handlers((name, text) -> host.runSync(() ->
                host.broadcast(L.t("p.8ee3506b") + masked(name) + "§7: §f" + masked(text))),
                (discordId, code) -> {
            // Removing the code makes every link code single-use; an unknown or already-used code
            // is ignored without a reply.
            UUID id = discord.linkCodes.remove(code);
            if (id == null) return;
            discord.saveLink(discordId, id);
            // Player lookup, the confirmation message and the role-based group sync run through
            // host.runSync; the player only gets the message when online, but the group sync is
            // attempted either way.
            host.runSync(() -> {
                CPlayer p = host.player(id);
                if (p != null) p.send(P + L.t("p.ffc2d09b"));
                syncDiscordGroup(id);
            });
        }, host::log);
    }

    /** Default config.json contents. */
    public static JsonObject defaults() {
        // Baseline merged into the loaded config on every reload; its texts come from L.t, so they
        // are in whatever language pack was loaded when reload() runs.
        JsonObject d = new JsonObject();
        d.add("moderation", o("enabled", true));
        JsonObject perms = o("enabled", true);
        perms.addProperty("opsHaveAll", true);
        perms.addProperty("defaultGroup", "default");
        d.add("perms", perms);

        JsonObject protect = o("enabled", true);
        // Shown to players blocked by a region rule; regions.denyMessage() is what the break,
        // place and interact handlers send.
        protect.addProperty("message", L.t("p.4630de82"));
        d.add("protect", protect);

        JsonObject bl = o("enabled", true);
        // Retention for block-log entries; the prune task scheduled in enable() runs every six
        // hours.
        bl.addProperty("days", 14);
        d.add("blocklog", bl);

        JsonObject tab = o("enabled", false);
        tab.addProperty("header", L.t("p.cce22afb"));
        tab.addProperty("footer", L.t("p.3bb98520"));
        tab.addProperty("nametags", true);
        tab.addProperty("chatFormat", "");
        d.add("tab", tab);

        // This section has no "enabled" key, so the core-mode pass in reload() leaves it alone;
        // core mode clears restarts, announcements and autosave separately after loading it.
        JsonObject sch = new JsonObject();
        sch.addProperty("autosaveMinutes", 10);
        sch.add("restarts", new JsonArray()); // 24h "HH:MM" daily restart times
        JsonArray w = new JsonArray();
        w.add(10);
        w.add(5);
        w.add(1);
        sch.add("restartWarn", w); // minutes before restart to broadcast a warning
        sch.addProperty("announceMinutes", 0); // 0 = off; otherwise rotate the announcements every N min
        sch.add("announce", new JsonArray());
        d.add("schedule", sch);

        JsonObject mt = o("enabled", false);
        mt.addProperty("message", L.t("p.331fa916"));
        mt.addProperty("motd", L.t("p.afb52a78"));
        d.add("maintenance", mt);

        // Read through sec(), so /crux world is refused when this flag is off or an overlapping
        // plugin switched it off.
        d.add("worlds", o("enabled", true));

        JsonObject b = o("enabled", true);
        // Selection volume cap checked by set, walls, replace and copy before any block is
        // touched.
        b.addProperty("maxBlocks", 50000);
        b.addProperty("undo", 10);
        b.addProperty("perTick", 2000);
        // Selection wand item.
        b.addProperty("wand", "minecraft:golden_axe");
        d.add("build", b);

        // Stream mode starts off; /stream on flips this flag in config.json and reloads the stream
        // state.
        JsonObject s = o("enabled", false);
        s.addProperty("slots", 10);
        s.addProperty("rotateMinutes", 0); // 0 = manual rotation only
        s.addProperty("participantPrefix", L.t("p.688fe08a"));
        s.addProperty("waitMode", "spectator");
        s.addProperty("playMode", "survival");
        d.add("stream", s);

        JsonObject dc = o("enabled", false);
        dc.addProperty("channel", "");
        dc.addProperty("guild", "");
        dc.addProperty("chatToDiscord", true);
        dc.addProperty("discordToChat", true);
        dc.addProperty("joinLeave", true);
        dc.addProperty("status", true);
        dc.add("roles", new JsonObject());
        d.add("discord", dc);

        // Extras and module sections come last, so they add their own keys next to the sections
        // built above.
        d.add("extras", Extras.defaults());
        Modules.defaults(d);
        return d;
    }

    /**
     * Small builder for a section that starts with a single boolean, usually {"enabled": value}.
     */
    private static JsonObject o(String k, boolean v) {
        JsonObject j = new JsonObject();
        j.addProperty(k, v);
        return j;
    }

    /** Config section; in core mode the effective copy with game features off. */
    public JsonObject section(String k) {
        // Outside core mode this returns the live cfg section, so callers that add properties here
        // (maintenance, stream toggles) change what saveCfg writes; in core mode it returns the
        // eff copy and nothing persists. Auto-off disables are only visible through sec().
        return Store.obj(CORE ? eff : cfg, k);
    }

    /** Config section id → overlapping plugin that turns it off. */
    static final String[][] OVERLAP = {
        {"perms", "LuckPerms"}, {"perms", "PermissionsEx"},
        {"protect", "WorldGuard"}, {"protect", "GriefPrevention"},
        {"blocklog", "CoreProtect"},
        {"tab", "TAB"},
        {"build", "WorldEdit"}, {"build", "FastAsyncWorldEdit"},
        {"worlds", "Multiverse-Core"},
        {"discord", "DiscordSRV"},
        {"extras", "Essentials"}, {"extras", "CMI"},
        {"blocklog", "Ledger"},
        {"protect", "FTBChunks"}, {"protect", "OpenPartiesAndClaims"},
        {"protect", "Flan"},
        {"extras", "EssentialCommands"}, {"extras", "FTBEssentials"},
    };

    /**
     * Always reads the effective copy, so overlap auto-off and core disables apply; reload uses it
     * for every subsystem load.
     */
    private JsonObject sec(String k) { return Store.obj(eff, k); }

    /** A feature is on when the host supports it and its section is enabled. */
    private boolean on(String feature, String section) {
        return host.supports(feature) && Store.bool(section(section), "enabled", true);
    }

    /** (Re)read the config file and reconcile every subsystem. Called on enable and from /crux reload. */
    public void reload() {
        // Each reload starts from the file on disk, so edits made outside the game take effect and
        // in-memory changes not yet saved through saveCfg are lost.
        cfg = Store.read(cfgFile);
        // Missing keys are filled from defaults(), so a new install or an older config gains the
        // current sections before anything reads them.
        Store.defaults(cfg, defaults());
        if (!CORE) { // core never writes the config file
        Store.write(cfgFile, cfg);
        }
        // Copied only after the write above, so disables applied to eff below never reach the
        // file.
        eff = cfg.deepCopy();
        if (CORE) {
            // Core mode switches off every object section that has an "enabled" key, except those
            // in CORE_KEEP; sections without that key, such as schedule, are handled further down.
            for (String k : eff.keySet())
                if (eff.get(k).isJsonObject() && eff.getAsJsonObject(k).has("enabled")
                        && !CORE_KEEP.contains(k))
                    eff.getAsJsonObject(k).addProperty("enabled", false);
            if (!coreLogged) host.log("Crux core: relay optimization only (chunk cache, seed terrain, terrain bundles). Game features are off — install the Crux plugin to use them.");
            coreLogged = true;
        }

        // Auto-off on overlap: a present overlapping plugin takes the feature — opt out
        // with "autoOff": false, exempt one section with "force": true. Only the effective
        // copy changes; auto-off.json records what was turned off.
        autoOff.clear();
        // The top-level "autoOff" flag is read from cfg and applies to all entries. When two
        // listed plugins target the same section, the first one found switches it off, and the
        // second sees it already disabled in eff and is neither logged nor recorded.
        for (String[] o : OVERLAP) {
            if (Store.bool(cfg, "autoOff", true) && host.hasPlugin(o[1])
                    && Store.bool(sec(o[0]), "enabled", true) && !Store.bool(sec(o[0]), "force", false)) {
                sec(o[0]).addProperty("enabled", false);
                autoOff.put(o[0], o[1]);
                host.log(o[1] + L.t("p.8d664c84") + o[0] + L.t("p.67aaef41"));
            }
        }
        // Module overlaps; each module id is reported at most once.
        for (Modules.Entry m : Modules.ALL) for (String plugin : m.overlaps()) {
            // A module section already switched off by the table above is skipped, so each id
            // appears in autoOff once, keeping the plugin found first.
            if (Store.bool(cfg, "autoOff", true) && !autoOff.containsKey(m.id()) && host.hasPlugin(plugin)
                    && Store.bool(sec(m.id()), "enabled", true) && !Store.bool(sec(m.id()), "force", false)) {
                sec(m.id()).addProperty("enabled", false);
                autoOff.put(m.id(), plugin);
                host.log(plugin + L.t("p.8d664c84") + m.id() + L.t("p.67aaef41"));
            }
        }
        // The record is rebuilt from scratch each reload; in core mode it stays in memory only
        // because core never writes files.
        JsonObject off = new JsonObject();
        autoOff.forEach(off::addProperty);
        if (!CORE) Store.write(host.dataDir().resolve("auto-off.json"), off);

        // Every subsystem loads from the effective copy, so a section disabled above stays off
        // even though config.json still says enabled.
        perms.load(sec("perms"));
        mod.load(sec("moderation"));
        regions.load(sec("protect"));
        blocklog.load(sec("blocklog"));
        build.load(sec("build"));
        stream.load(sec("stream"));
        extras.load(sec("extras"));
        // Discord keeps its previous state when the host lacks the feature, because load is never
        // called.
        if (host.supports("discord")) discord.load(sec("discord"));
        // Modules: on when the host supports their feature and their section is enabled.
        for (int i = 0; i < modules.size(); i++) {
            Modules.Entry e = Modules.ALL.get(i);
            JsonObject ms = sec(e.id());
            modules.get(i).load(ms, (e.feature() == null || host.supports(e.feature()))
                    && Store.bool(ms, "enabled", true));
        }

        JsonObject tab = sec("tab");
        // Both tab features require host support; nametags alone defaults to true, so nameplates
        // are applied even when the tab header is off.
        tabOn = host.supports("tab") && Store.bool(tab, "enabled", false);
        nametags = host.supports("tab") && Store.bool(tab, "nametags", true);
        header = Store.str(tab, "header", "");
        footer = Store.str(tab, "footer", "");
        chatFormat = Store.str(tab, "chatFormat", "");

        JsonObject sch = section("schedule");
        // Clamped to 0..240 minutes: 500 becomes 240, -3 becomes 0, and 0 disables autosave in
        // restartTasks.
        autosave = (int) Math.max(0, Math.min(240, Store.num(sch, "autosaveMinutes", 10)));
        restarts.clear();
        // Times are only trimmed here; everyTwoSeconds parses them once per minute and skips any
        // entry that fails to parse.
        for (JsonElement e : Store.arr(sch, "restarts")) restarts.add(e.getAsString().trim());
        warn.clear();
        for (JsonElement e : Store.arr(sch, "restartWarn")) warn.add(e.getAsInt());
        // Negative values become 0, which turns rotation off.
        announceMinutes = (int) Math.max(0, Store.num(sch, "announceMinutes", 0));
        announce.clear();
        // Each announcement is wrapped in a one-element array; everyTwoSeconds reads element 0.
        for (JsonElement e : Store.arr(sch, "announce")) announce.add(new String[]{e.getAsString()});

        if (CORE) { restarts.clear(); announce.clear(); autosave = 0; } // no restarts, announcements or autosave in core
        JsonObject mt = section("maintenance");
        // Maintenance can never be on in core mode, whatever the file says.
        maint = !CORE && Store.bool(mt, "enabled", false);
        maintMessage = Store.str(mt, "message", "");
        maintMotd = Store.str(mt, "motd", "");
        // The maintenance MOTD is only pushed when maintenance is on; turning it off does not
        // change the MOTD here.
        if (maint && !maintMotd.isEmpty()) host.motd(Store.color(maintMotd));
        // Re-applied so group prefixes, titles and the new nametags flag take effect for players
        // already online.
        for (CPlayer p : host.players()) nameplate(p); // re-apply team names
        // Must run after the fields above are set, because it reads extras and autosave to decide
        // which tasks to schedule.
        restartTasks();

        // Models come from a crux-models folder resolved against the process working directory
        // plus the data folder's models folder; the two counts are summed for the log line.
        int models = api.loadModelFolder(Path.of("crux-models"));
        models += api.loadModelFolder(host.dataDir().resolve("models"));
        if (models > 0) host.log("Crux models: " + models);
        int uis = api.loadUiFolder(host.dataDir().resolve("ui"));
        if (uis > 0) host.log("Crux ui images: " + uis);
        int sounds = api.loadSoundFolder(host.dataDir().resolve("sounds"));
        if (sounds > 0) host.log("Crux sounds: " + sounds);
    }

    /**
     * Writes cfg, not eff, so auto-off and core disables are never saved into config.json.
     */
    private void saveCfg() { Store.write(cfgFile, cfg); }

    /** Boot: load config and start the background tasks. */
    public void enable() {
        // Policy loads before reload so its state is ready before subsystems and tasks start.
        policy.load();
        reload();
        // Block log flush and prune on the IO thread.
        io.scheduleAtFixedRate(blocklog::flush, 2, 2, TimeUnit.SECONDS);
        io.scheduleAtFixedRate(blocklog::prune, 1, 360, TimeUnit.MINUTES);
        // Discord presence every minute.
        io.scheduleAtFixedRate(() -> discord.presence(host.players().size(), host.maxPlayers()),
                20, 60, TimeUnit.SECONDS);
        // Link sync every second.
        io.scheduleAtFixedRate(link::tick, 3, 1, TimeUnit.SECONDS);
        // The word list refreshes 30 s after start and then every 10 minutes, but only while
        // extras and its Crux word filter are both enabled; the check runs each time, so a reload
        // can switch it on or off.
        io.scheduleAtFixedRate(() -> {
            if (extras.enabled() && extras.cruxWords()) words.refresh(link.api());
        }, 30, 600, TimeUnit.SECONDS);
        link.republish();
        // The Discord start event is the last step, after all tasks are scheduled.
        discord.event("start");
    }

    /** Shutdown: stop modules, flush pending saves and the block log, stop Discord and the IO thread. */
    public void disable() {
        // Unregisters the API first, so outside callers stop reaching it while the rest shuts
        // down.
        CruxApiProvider.register(null);
        // A module that throws while stopping is logged and the loop continues, so every module
        // gets its stop call.
        for (Module m : modules) try { m.stop(this); } catch (RuntimeException e) {
            host.log(m.id() + L.t("p.9e1e1869") + e); }
        // Forced so pending saves are written on this thread: the IO thread is shut down a few
        // lines later and would not take new work after that.
        flushSaves(true); // pending saves are written synchronously
        terrain.stop();
        // Cancels every repeating host task, including the two-second tick that would otherwise
        // flush saves again.
        for (Runnable r : cancels) r.run();
        cancels.clear();
        // A final flush after the tasks are cancelled, so block changes made during shutdown are
        // still written.
        blocklog.flush();
        discord.statusOffline();
        discord.event("stop");
        discord.stop();
        link.remote.untap.run();
        // Already-submitted IO tasks still finish; anything passed to io() afterwards is rejected
        // and runs inline there instead.
        io.shutdown();
    }

    /**
     * Repeat intervals are in game ticks at 20 per second: 40 is 2 s, 400 is 20 s, and 1 or 2 run
     * on every or every other tick.
     */
    private void restartTasks() {
        for (Runnable r : cancels) r.run();
        cancels.clear();
        cancels.add(host.repeat(40, this::everyTwoSeconds));
        cancels.add(host.repeat(20, api::tick)); // 1s
        cancels.add(host.repeat(400, terrain::tick)); // 20s
        cancels.add(host.repeat(2, seed::orderTick));
        cancels.add(host.repeat(1, terrain::fillTick));
        cancels.add(host.repeat(1, api::pumpAssets));
        // Ground-item cleanup runs every cleanupMinutes × 1200 ticks, e.g. 5 minutes → 6000 ticks,
        // and only announces when at least one item was removed.
        if (extras.enabled() && extras.cleanupMinutes() > 0)
            cancels.add(host.repeat(extras.cleanupMinutes() * 20 * 60, () -> {
                int n = host.clearItems();
                if (n > 0) host.broadcast(P + L.t("p.fca72190") + n + L.t("p.aee281d1"));
            }));
        // Autosave also needs the host's schedule feature; for example a value of 10 minutes gives
        // a 12000-tick interval.
        if (autosave > 0 && host.supports("schedule"))
            cancels.add(host.repeat(autosave * 20 * 60, () -> {
                host.saveAll();
                host.log(L.t("p.f79024b5"));
            }));
    }

    /** Runs every 2s: pending saves, module ticks, tab, sidebar, scheduled restarts, announcements, TPS alerts, stream rotation. */
    private void everyTwoSeconds() {
        // Not forced, so writes happen at most every 10 s; at this 2 s cadence roughly every fifth
        // tick actually flushes.
        flushSaves(false);
        // A module that throws is logged, and the remaining modules still tick. Holo and Pregen
        // tick while off too: they clear their holograms and stop their step themselves.
        for (Module m : modules) if (m.on() || m instanceof Holo || m instanceof Pregen) try { m.tick(this); } catch (RuntimeException e) {
            host.log(m.id() + L.t("p.3ca5cf42") + e); }
        // Tab header/footer.
        if (tabOn) {
            List<CPlayer> all = host.players();
            int online = all.size();
            double tps = host.tps(), mspt = host.mspt();
            for (CPlayer p : all) { // skip players whose header/footer did not change
                String h = fill(header, p, online, tps, mspt), f = fill(footer, p, online, tps, mspt);
                // lastTab.put returns the previous value, so one call both stores and compares.
                // The NUL separator keeps header "a" with footer "bc" distinct from header "ab"
                // with footer "c".
                if ((h + "\0" + f).equals(lastTab.put(p.id(), h + "\0" + f))) continue;
                host.tabHeaderFooter(p, h, f);
            }
        }
        // Read from the effective copy on every tick, so sidebar changes in config apply after a
        // reload; when off or unsupported the sidebar is cleared with nulls each tick.
        JsonObject sb = sec("sidebar");
        if (Store.bool(sb, "enabled", false) && host.supports("tab")) {
            List<String> lines = new ArrayList<>();
            for (JsonElement e : Store.arr(sb, "lines"))
                lines.add(Store.color(e.getAsString()
                        .replace("{online}", String.valueOf(host.players().size()))
                        .replace("{max}", String.valueOf(host.maxPlayers()))
                        .replace("{tps}", String.format(Locale.ROOT, "%.1f", Math.min(20, Math.max(0, host.tps()))))));
            host.sidebar(Store.color(Store.str(sb, "title", "&c&lCrux")), lines);
        } else host.sidebar(null, null);

        // Once per clock minute: scheduled restarts and their warnings.
        LocalTime now = LocalTime.now();
        // Hour and minute zero-padded, e.g. 9:05 gives "09:05", matching the HH:MM format of the
        // restart list.
        String minute = String.format("%02d:%02d", now.getHour(), now.getMinute());
        // This body runs once per clock minute, even though the method runs every 2 s. lastMinute
        // starts empty, so the first tick after enable checks the current minute at once; a
        // restart due in the clock minute the server started in is not run again.
        if (!minute.equals(lastMinute)) {
            lastMinute = minute;
            for (String r : restarts) try {
                LocalTime at = LocalTime.parse(r);
                // Minutes until the restart, seconds dropped and wrapped around midnight. Example:
                // restart 04:00, now 03:55:37 → 14400 − 14100 = 300 s → 5. A time already passed
                // wraps: restart 03:00 at 04:00 → floorMod(−3600, 86400) = 82800 s → 1380.
                long left = Math.floorMod(at.toSecondOfDay() - now.withSecond(0).toSecondOfDay(), 86400) / 60;
                if (left == 0) {
                    // Skips a restart whose minute equals the minute this instance was constructed
                    // in, so a server that just restarted on schedule does not shut down again at
                    // once.
                    if (System.currentTimeMillis() / 60_000L == startedAt / 60_000L) continue;
                    host.broadcast(P + L.t("p.57667370"));
                    host.saveAll();
                    try { // marks the shutdown as a scheduled restart
                        // The flag file goes in the host root; a failure to write it is ignored so
                        // the restart still happens.
                        Files.writeString(host.root().resolve("crux-restart.flag"), "scheduled");
                    } catch (Exception ignored) {}
                    host.shutdown(L.t("p.dff20ad0"));
                } else if (warn.contains((int) left)) {
                    host.broadcast(P + "§e" + left + L.t("p.5a64efee"));
                    discord.event("restart", "minutes", String.valueOf(left));
                }
            } catch (Exception ignored) {}
        }
        // lastAnnounce starts at construction time, so the first announcement waits a full
        // interval; the index keeps counting and wraps by modulo, so a shorter list after reload
        // continues from a different entry.
        if (announceMinutes > 0 && !announce.isEmpty() && System.currentTimeMillis() - lastAnnounce >= announceMinutes * 60000L) {
            lastAnnounce = System.currentTimeMillis();
            host.broadcast(Store.color(announce.get(announceIndex++ % announce.size())[0]));
        }
        double nowTps = host.tps();
        // Zero or negative TPS counts as unknown, so only readings strictly between 0 and 15
        // alert, at most once every 10 minutes.
        if (nowTps > 0 && nowTps < 15 && System.currentTimeMillis() - lastTpsWarn > 600000L) {
            lastTpsWarn = System.currentTimeMillis();
            discord.event("tps", "tps", String.format(Locale.ROOT, "%.1f", nowTps));
        }
        if (stream.enabled()) {
            // rotate(false) is the timed rotation; a non-null result holds the players to bench at
            // index 0 and to admit at index 1.
            List<List<UUID>> r = stream.rotate(false);
            if (r != null) applyRotation(r.get(0), r.get(1));
            List<String> v = stream.voteResult();
            if (v != null) { v.forEach(host::broadcast); discord.event("stream", "message", Store.strip(String.join(" / ", v))); }
        }
    }

    private boolean tabOn, nametags;
    /**
     * Last header and footer sent per player, joined by NUL; concurrent, and cleared on quit so a
     * rejoining player gets them again.
     */
    private final Map<UUID, String> lastTab = new ConcurrentHashMap<>();
    private String header = "", footer = "";
    private int autosave;
    private final List<String> restarts = new ArrayList<>();
    private final List<Integer> warn = new ArrayList<>();
    private final List<String[]> announce = new ArrayList<>();
    private int announceMinutes, announceIndex;
    /**
     * Starts at construction time so announcements wait a full interval after start.
     */
    private long lastAnnounce = System.currentTimeMillis();
    /**
     * Empty at start, so the first tick always runs the per-minute restart check.
     */
    private String lastMinute = "";
    private final long startedAt = System.currentTimeMillis();
    private boolean maint;
    private String maintMessage = "", maintMotd = "", chatFormat = "";
    /**
     * Zero at start, so the first low-TPS reading alerts straight away.
     */
    private long lastTpsWarn;

    /**
     * A literal backslash-n in the config text becomes a real line break. TPS below 0 shows "?"
     * and is capped at 20; MSPT is printed as given. Colour codes are applied after all
     * placeholders are filled.
     */
    String fill(String t, CPlayer p, int online, double tps, double mspt) {
        String g = perms.groupOf(p.id());
        return Store.color(t.replace("\\n", "\n").replace("{online}", String.valueOf(online))
                .replace("{max}", String.valueOf(host.maxPlayers()))
                .replace("{tps}", tps < 0 ? "?" : String.format(Locale.ROOT, "%.1f", Math.min(20, tps)))
                .replace("{mspt}", String.format(Locale.ROOT, "%.1f", mspt))
                .replace("{ping}", String.valueOf(p.ping()))
                .replace("{player}", p.name()).replace("{group}", g).replace("{world}", p.world()));
    }

    /** Whether the Afk module reports {@code id} as AFK; false without that module. */
    public boolean isAfk(UUID id) {
        // Returns the answer of the first Afk module in the list, whether or not that module is
        // enabled.
        for (Module m : modules) if (m instanceof Afk a) return a.isAfk(id);
        return false;
    }

    /** Playtime of {@code id} from the Ranking module, or 0. */
    public long playtime(UUID id) {
        for (Module m : modules) if (m instanceof Ranking r) return r.playtime(id);
        return 0;
    }

    /** Daily play streak of {@code id} from the Daily module, or 0. */
    public long dailyStreak(UUID id) {
        for (Module m : modules) if (m instanceof Daily d) return d.streak(id);
        return 0;
    }

    /** The title set for {@code id}, or "" for none. */
    public String titleOf(UUID id) {
        for (Module m : modules) if (m instanceof Titles t) return t.titleOf(id);
        return "";
    }

    /** Applies the team name (sorted by group weight) and prefix/suffix. */
    public void nameplate(CPlayer p) {
        // Permission nodes are pushed to the host even when nametags are off; only the team and
        // prefix part depends on the flag.
        if (perms.enabled()) host.onPerms(p, perms.nodes(p.id()));
        if (!nametags) return;
        // Stream participants get their team tag or the participant prefix.
        if (stream.enabled() && stream.playing.containsKey(p.id())) {
            String team = teamOf(p.id());
            if (team != null) {
                // Stream participants are put on a team derived from the team name's hash, with
                // the team colour and [name] as prefix, instead of their group prefix.
                host.prefix(p, "c0team" + (team.hashCode() % 1000), Store.color(
                        Stream.teamColor(team) + "[" + team + "] "), "");
                return;
            }
            host.prefix(p, "c0play", Store.color(stream.prefix()), "");
            return;
        }
        Perms.Group g = perms.enabled() ? perms.display(p.id()) : null;
        // The title goes in front of the group prefix; its hash keeps team names distinct.
        String title = titleOf(p.id());
        String tp = title.isEmpty() ? "" : Store.color(title) + " ";
        // Four hex digits from the low 16 bits of the title's hash, added to the team name so
        // players with different titles land in different teams.
        String th = title.isEmpty() ? "" : String.format("%04x", title.hashCode() & 0xffff);
        // Players without a display group get "c9none" or "c9t" plus the hash; a letter after "c9"
        // sorts after any weighted name that starts with "c9" and a digit.
        if (g == null) { host.prefix(p, title.isEmpty() ? "c9none" : "c9t" + th, tp, ""); return; }
        // Weight is inverted and zero-padded so higher weights sort first: weight 100 →
        // "c899admin", weight 0 → "c999…"; weights above 999 all become "c000".
        String n = "c" + String.format("%03d", Math.max(0, 999 - g.weight())) + g.name();
        // Keeps the team name within 16 characters including the hash suffix: "c899moderators"
        // (14) with a title is cut to "c899moderato" (12) plus 4 hex digits.
        n = n.length() > 16 - th.length() ? n.substring(0, 16 - th.length()) : n;
        host.prefix(p, n + th, tp + Store.color(g.prefix()), Store.color(g.suffix()));
    }

    /** The stream team containing {@code id}, or null. */
    private String teamOf(UUID id) {
        for (var e : stream.teams.entrySet()) if (e.getValue().contains(id)) return e.getKey();
        return null;
    }

    // ---- Login / join / quit --------------------------------------------------------------

    /** Pre-login gate: returns a kick message to deny, or null to allow. */
    public String login(UUID id, String name) {
        // The ban check runs first, so a banned player gets the ban text even while maintenance is
        // on.
        String ban = mod.denyLogin(id);
        if (ban != null) return ban;
        // During maintenance only operators and holders of the bypass node may join; anyone else
        // gets the coloured maintenance message.
        if (maint && !host.isOp(id) && !perms.has(id, false, "crux.maintenance.bypass"))
            return Store.color(maintMessage);
        return null;
    }

    public void join(CPlayer p) {
        // Wakes the link on every join and quit.
        link.wake();
        // The returned flag marks a first-ever join; it chooses between the first-join Discord
        // event and the normal join line, and picks the "first" or "join" automation trigger.
        boolean first = mod.join(p.id(), p.name());
        perms.remember(p.id(), p.name());
        nameplate(p);
        // Stream queue placement + waiting gamemode.
        if (stream.enabled() && !stream.playing.containsKey(p.id()) && !can(p, "crux.stream")) {
            p.gamemode(stream.waitMode());
            p.send(P + L.t("p.b1ae1d75") + stream.queue.size() + L.t("p.8038a031"));
        }
        streamEvents.join(p);
        // Discord: first-join event or join announce.
        if (first) discord.event("first", "player", p.name());
        else discord.joinLeave(p.name(), true);
        // Join reward + automation.
        if (extras.enabled()) {
            extras.reward(host, p);
            extras.automate(host, first ? "first" : "join", p, null);
        }
        // Both delayed checks capture the player name rather than the CPlayer, and look the player
        // up again, so a player who already left is skipped.
        int need = entry.enforced();
        if (need > Entry.ANYONE && !can(p, "crux.cruxonly.bypass")) {
            String name = p.name();
            host.later(6, () -> {
                CPlayer q = host.player(name);
                if (q != null && !entry.allows(need, name))
                    q.kick(Store.color(L.t("p.163026a6")));
            });
            // At the seed level with seed terrain on, a second, later check kicks clients that
            // are not seed-capable.
            if (need >= Entry.SEED && seed.on()) {
                UUID id = p.id();
                host.later(15, () -> {
                    CPlayer q = host.player(name);
                    if (q != null && !seed.capable(id))
                        q.kick(Store.color(L.t("p.entry_seed")));
                });
            }
        }
        // Group sync from Discord roles runs on every join while the bridge is enabled; its result
        // arrives later through a future.
        if (discord.enabled()) syncDiscordGroup(p.id()); // group from Discord roles
        // Only enabled modules get the join callback, while quit() below notifies every module.
        for (Module m : modules) if (m.on()) m.join(this, p);
        api.joined(p);
        if (SelfTest.ON) SelfTest.saw("join", p.name());
    }

    public void quit(CPlayer p) {
        // Dropping the cached tab text makes a rejoining player receive header and footer again.
        lastTab.remove(p.id());
        link.wake();
        api.quit(p);
        chunks.quit(p.id());
        terrain.quit(p.id());
        mod.quit(p.id());
        stream.queue.remove(p.id());
        stream.broadcast.remove(p.id());
        // The next queued players are promoted only if the leaving player held a playing slot and
        // stream mode is still on.
        if (stream.playing.remove(p.id()) != null && stream.enabled()) {
            for (UUID in : stream.fill()) admit(in); // promote the next in queue
        }
        build.pendingPaste.remove(p.id());
        // Quit automation runs even when extras is disabled, unlike join, which checks
        // extras.enabled().
        extras.automate(host, "quit", p, null);
        discord.joinLeave(p.name(), false);
        for (Module m : modules) m.quit(this, p);
    }

    // ---- Chat -----------------------------------------------------------------------------

    /** Masks the whole text as "***" when the Crux word filter finds a listed word in it. */
    public String masked(String s) {
        // Null passes through unchanged; the whole string, not just the matched word, becomes
        // "***".
        return s == null || !extras.enabled() || !extras.cruxWords() || words.find(s) == null
            ? s : "***";
    }

    /** @return false to cancel the chat event (mute, filter or a module). */
    public boolean chat(CPlayer p, String message) {
        // Checks run in order mute, extras filter, modules; any of them cancels the message, and a
        // cancelled message never reaches Discord.
        String m = mod.muted(p.id());
        if (m != null) { p.send(m); return false; }
        String f = extras.enabled() ? extras.filter(p, message) : null;
        if (f != null) { p.send(f); return false; }
        if (SelfTest.ON) SelfTest.saw("chat", message);
        for (Module mo : modules) if (mo.on() && !mo.chat(this, p, message)) return false;
        discord.chat(p.name(), message);
        // Chat automation is deferred through host.runSync, so it runs on the host's main thread
        // after this handler returns.
        if (extras.enabled()) host.runSync(() -> extras.automate(host, "chat", p, message));
        return true;
    }

    /** The formatted chat line when a chat format is set, otherwise null. */
    public String chatFormat(CPlayer p, String message) {
        // A blank format returns null so the host keeps its normal chat line. {message} is
        // replaced after colour codes are applied, so the player's own text is not
        // colour-processed here.
        if (chatFormat.isBlank()) return null;
        Perms.Group g = perms.display(p.id());
        return Store.color(chatFormat.replace("{prefix}", g == null ? "" : g.prefix())
                .replace("{suffix}", g == null ? "" : g.suffix())
                .replace("{title}", titleOf(p.id()))
                .replace("{player}", p.name())).replace("{message}", message);
    }

    // ---- Region guard ---------------------------------------------------------------------

    private boolean bypass(CPlayer p) { return can(p, "crux.region.bypass"); }

    /** @return false to cancel the break. */
    public boolean canBreak(CPlayer p, String world, int x, int y, int z) {
        // Players with crux.region.bypass pass every region rule; a refused break gets the region
        // deny message.
        if (!regions.allowed(p.id(), bypass(p), "break", world, x, y, z)) {
            p.send(regions.denyMessage());
            return false;
        }
        return true;
    }

    /** Log the break; call after a successful break. */
    public void broke(CPlayer p, String world, int x, int y, int z, String before) {
        if (SelfTest.ON) SelfTest.saw("break", x + "," + y + "," + z);
        // Breaks are logged with action 'b' and after-state air; the block log's flush task writes
        // them later.
        blocklog.record(p.id(), p.name(), 'b', world, x, y, z, before, "minecraft:air");
    }

    /** @return false to cancel the place. */
    public boolean canPlace(CPlayer p, String world, int x, int y, int z) {
        if (!regions.allowed(p.id(), bypass(p), "build", world, x, y, z)) {
            p.send(regions.denyMessage());
            return false;
        }
        return true;
    }

    public void placed(CPlayer p, String world, int x, int y, int z, String before, String after) {
        // A null before-state is logged as air, so rollback of a placement restores air.
        blocklog.record(p.id(), p.name(), 'p', world, x, y, z, before == null ? "minecraft:air" : before, after);
    }

    /** Selection wand, then block-log inspector, then the region interact flag.
     *  Returns false to cancel the interaction. */
    public boolean interact(CPlayer p, String world, int x, int y, int z, String item, boolean left) {
        // Wand selection sets pos1/pos2 — only when build is on.
        if (build.enabled() && host.supports("build") && build.wand().equals(item) && can(p, "crux.build")) {
            Regions.Selection s = regions.selection(p.id());
            // A selection is only valid within one world, so clicking in another world drops both
            // old corners.
            if (s.world != null && !s.world.equals(world)) {
                s.a = null;
                s.b = null; // Changing world resets the selection
            }
            s.world = world;
            if (left)
                s.a = new int[]{x, y, z};
            else
                s.b = new int[]{x, y, z};
            p.send(P + (left ? L.t("p.87b854a2") : L.t("p.62f1b2cf")) + " §7(" + x + ", " + y + ", " + z + ")"
                    + (s.complete() ? " §f· " + s.volume() + L.t("p.479a1353") : ""));
            // The outline and volume appear only once both corners are set, and each later click
            // redraws the outline.
            if (s.complete()) { // outline the selection for this player
                int[] a = s.min(), b = s.max();
                host.outline(p, world, a[0], a[1], a[2], b[0], b[1], b[2]);
            }
            // Returning false cancels the click, so the wand never breaks or uses the block it
            // selected.
            return false;
        }
        if (blocklog.inspecting.contains(p.id())) {
            // Inspector mode shows up to 8 block-log entries for the clicked block and cancels the
            // click.
            List<BlockLog.Change> h = blocklog.find(world, x, y, z, -1, 0, null, 8);
            p.send(L.t("p.4201cac9") + x + ", " + y + ", " + z + (h.isEmpty() ? L.t("p.2ae7207b") : ""));
            for (BlockLog.Change c : h) p.send(line(c));
            return false;
        }
        // The interact flag is only checked for right-clicks; left-clicks are handled by the break
        // check.
        if (!left && !regions.allowed(p.id(), bypass(p), "interact", world, x, y, z)) {
            p.send(regions.denyMessage());
            return false;
        }
        return true;
    }

    /** @return false to cancel the PvP hit. */
    public boolean pvp(CPlayer attacker, CPlayer victim) {
        // The rule is read at the victim's position with no player and no bypass, so even players
        // with crux.region.bypass cannot hit inside a no-pvp region.
        if (!regions.allowed(null, false, "pvp", victim.world(), victim.x(), victim.y(), victim.z())) {
            attacker.send(Store.color(L.t("p.c8ba6f38")));
            return false;
        }
        return true;
    }

    /** @return false to blank the explosion's block list. */
    public boolean explode(String world, int x, int y, int z) {
        // Explosions are checked only at their centre; a false result makes the host clear the
        // whole block list.
        return regions.allowed(null, false, "explosion", world, x, y, z);
    }

    private static String line(BlockLog.Change c) {
        // One inspector line: age, player, and either "broke <before>" or "placed <after>"
        // depending on the action letter, with the coordinates.
        return " §8" + BlockLog.ago(c.at()) + " §f" + c.name() + " "
                + (c.action() == 'b' ? L.t("p.9d549059") + BlockLog.shortState(c.before())
                : L.t("p.0fc83f2e") + BlockLog.shortState(c.after())) + " §8(" + c.x() + ", " + c.y() + ", " + c.z() + ")";
    }

    // ---- Permissions + commands -----------------------------------------------------------

    public boolean can(Sender s, String node) {
        // A sender with no player, such as the console, passes every permission check.
        CPlayer p = s.player();
        return p == null || can(p, node);
    }

    public boolean can(CPlayer p, String node) {
        // Crux permissions, or an externally granted node, or the external crux.* wildcard.
        return perms.has(p.id(), p.op(), node) || p.external(node) || p.external("crux.*");
    }

    /** Runs {@code task} on the single IO thread; once it is shut down, runs it inline. */
    public void io(Runnable task) {
        // After disable() shuts the executor down, the rejected task runs inline on the calling
        // thread, so late saves are still written.
        try { io.execute(task); }
        catch (RejectedExecutionException e) { task.run(); }
    }

    /** Queue a save of {@code file}; the latest {@code copy} is serialized on the flushing
     *  (main) thread and written on the IO thread. */
    public synchronized void saveSoon(Path file, Supplier<JsonElement> copy) {
        // Saves are keyed by path, so several calls for one file before a flush collapse into one
        // write of the latest supplier; the map keeps the order in which each file was first
        // queued.
        pendingSaves.put(file, copy);
    }

    // Pending saves are flushed at most every 10s, or immediately when forced.
    private final Map<Path, Supplier<JsonElement>> pendingSaves = new LinkedHashMap<>();
    private long lastSaveFlush;

    /**
     * Synchronized with saveSoon on the same lock, so a save queued during a flush waits and is
     * not lost when the map is cleared.
     */
    private synchronized void flushSaves(boolean now) {
        if (pendingSaves.isEmpty()) return;
        // Throttle only the normal tick; a forced flush always runs.
        if (!now && System.currentTimeMillis() - lastSaveFlush < 10_000L) return;
        lastSaveFlush = System.currentTimeMillis();
        // Each supplier runs on the flushing thread, so snapshots are taken where the data is
        // changed; only the serialized result goes to the IO thread.
        for (var e : pendingSaves.entrySet()) {
            Path f = e.getKey();
            // A throwing supplier skips its file without aborting the batch.
            JsonElement j;
            try { j = e.getValue().get(); } catch (RuntimeException ex) {
                host.log("save " + f.getFileName() + ": " + ex); continue; }
            // A forced flush writes on the caller's thread; otherwise the write is queued on the
            // IO thread.
            if (now) Store.write(f, j); else io(() -> Store.write(f, j));
        }
        // The map is cleared after the loop, so an entry whose supplier threw is dropped too, not
        // retried.
        pendingSaves.clear();
    }

    /** Call before applying a teleport; passes it to every enabled module. */
    public void beforeTeleport(CPlayer p) {
        // Only enabled modules see the teleport, before the host applies it.
        for (Module m : modules) if (m.on()) m.beforeTeleport(this, p);
    }

    /** Call on the player's death. */
    public void death(CPlayer p) { death(p, null); }

    /** Call on the player's death — {@code message} is the rendered death line,
     *  sent to Discord as stripped plain text. */
    public void death(CPlayer p, String message) {
        if (SelfTest.ON) SelfTest.saw("death", p.name());
        for (Module m : modules) if (m.on()) m.death(this, p);
        // A blank or missing death line falls back to the player's name; any other text has its
        // colour codes stripped before it goes to Discord.
        discord.event("death", "player", p.name(), "message",
                message == null || message.isBlank() ? p.name() : Store.strip(message));
    }

    /** Call when the player earns an advancement. */
    public void advancement(CPlayer p, String title) {
        discord.event("advancement", "player", p.name(), "advancement", Store.strip(title));
    }

    /** Live server status for the Discord bridge. */
    JsonObject discordStatus() {
        // Snapshot for the Discord bridge: names, count, max, host kind and, when known, TPS.
        JsonObject s = new JsonObject();
        JsonArray names = new JsonArray();
        for (CPlayer p : host.players()) names.add(p.name());
        s.add("players", names);
        s.addProperty("online", names.size());
        s.addProperty("max", host.maxPlayers());
        // TPS is capped at 20 and rounded to one decimal, e.g. 19.96 → 199.6 → 200 → 20.0; a
        // negative reading leaves the key out.
        if (host.tps() >= 0) s.addProperty("tps", Math.round(Math.min(20, host.tps()) * 10) / 10.0);
        s.addProperty("loader", host.kind());
        return s;
    }

    /** A command from Discord, run on the main thread; returns the reply, waiting up to 8s. */
    String discordCommand(JsonObject m) {
        // The calling thread blocks for up to 8 s while the action runs on the main thread through
        // host.runSync; "by" defaults to "Discord" for logs and report status.
        String a = Store.str(m, "action", ""), by = Store.str(m, "by", "Discord");
        CompletableFuture<String> f = new CompletableFuture<>();
        host.runSync(() -> {
            try {
                String s = switch (a) {
                    case "say" -> {
                        // Line breaks become spaces, so a single Discord message produces a single
                        // chat line; an empty text replies "?".
                        String t = Store.str(m, "text", "").replaceAll("[\\r\\n]", " ").trim();
                        if (t.isEmpty()) yield "?";
                        host.broadcast("\u00a79[Discord] §f" + by + "§7: §f" + masked(t));
                        yield "OK";
                    }
                    case "console" -> {
                        // The console line gets the same flattening, and the raw line is logged
                        // with the Discord user for the audit trail.
                        host.console(Store.str(m, "line", "").replaceAll("[\\r\\n]", " "));
                        host.log("[Crux] Discord console (" + by + "): " + Store.str(m, "line", ""));
                        yield "OK";
                    }
                    case "top" -> {
                        List<String> out = new ArrayList<>();
                        // Runs the normal /crux top path with a console sender that collects
                        // output lines, then strips colour codes for Discord.
                        command(Sender.console(out::add), new String[]{"top"});
                        yield Store.strip(String.join("\n", out));
                    }
                    case "players" -> {
                        List<String> n = new ArrayList<>();
                        for (CPlayer p : host.players()) n.add(p.name());
                        yield n.size() + "/" + host.maxPlayers()
                                + (n.isEmpty() ? "" : " — " + String.join(", ", n));
                    }
                    case "reports" -> { // recent reports
                        StringBuilder b = new StringBuilder();
                        // Up to 10 recent reports, one per line, as "#id target ← reporter
                        // (reason) status"; no reports gives "-".
                        for (JsonElement e : reports.recent(10)) {
                            JsonObject r = e.getAsJsonObject();
                            b.append('#').append(Store.num(r, "id", 0)).append(' ')
                                    .append(Store.str(r, "target", "?")).append(" ← ")
                                    .append(Store.str(r, "reporter", "?")).append(" (")
                                    .append(Store.str(r, "reason", "")).append(") ")
                                    .append(Store.str(r, "status", "open")).append('\n');
                        }
                        yield b.length() == 0 ? "-" : b.toString().trim();
                    }
                    case "report" -> { // resolve a report, kicking or banning through the link
                        long id = Store.num(m, "rid", 0);
                        String op = Store.str(m, "op", "ignore");
                        // Any op other than "ignore" is sent to the link, as "ban" when op is ban
                        // and as "kick" for every other value; the report status always follows
                        // the same mapping.
                        if (!op.equals("ignore")) {
                            JsonObject act = new JsonObject();
                            act.addProperty("action", op.equals("ban") ? "ban" : "kick");
                            act.addProperty("player", Store.str(m, "player", ""));
                            act.addProperty("reason", Store.str(m, "reason", "Report #" + id));
                            link.remote.action(act);
                        }
                        reports.resolve(id, op.equals("ban") ? "banned" : op.equals("kick") ? "kicked" : "ignored", by);
                        yield "OK";
                    }
                    // Any other action is passed to the link unchanged, and its return value is
                    // the reply.
                    default -> link.remote.action(m); // other actions go to the link
                };
                f.complete(s);
            } catch (Exception ex) {
                f.completeExceptionally(ex);
            }
        });
        try {
            // Waits at most 8 s for the main thread to finish the action.
            return f.get(8, TimeUnit.SECONDS);
        } catch (ExecutionException e) {
            // A failure inside the action is rethrown with only its cause's message; a timeout or
            // an interrupted wait becomes "timeout".
            throw new RuntimeException(e.getCause().getMessage());
        } catch (Exception e) {
            throw new RuntimeException("timeout");
        }
    }

    /** The module of the given type, or null. */
    public <T extends Module> T module(Class<T> type) {
        // Returns the first module of the given type, whether or not it is enabled.
        for (Module m : modules) if (type.isInstance(m)) return type.cast(m);
        return null;
    }

    /**
     * Like can(), but on refusal tells the sender which node is missing.
     */
    public boolean need(Sender s, String node) {
        if (can(s, node)) return true;
        s.send(L.t("p.f51cdc2d") + node + ")");
        return false;
    }

    public void command(Sender s, String[] a) {
        // Only the verb is lowercased; arguments keep their case.
        String sub = a.length == 0 ? "" : a[0].toLowerCase(Locale.ROOT);
        if (SelfTest.ON && sub.equals("selftest")) { SelfTest.run(this, s, a.length > 1 ? a[1] : ""); return; }
        if (SelfTest.ON && s.player() != null) SelfTest.saw("cmd", String.join(" ", a));
        // In core mode only the console may run pregen; every other sender and verb gets the core
        // notice.
        if (CORE && (!sub.equals("pregen") || s.player() != null)) { // core: only console pregen
            s.send(P + "Crux core: relay optimization only. Install the Crux plugin for commands.");
            return;
        }
        try {
            switch (sub) {
                case "report" -> { // resolve a report: kick, ban or ignore
                    if (!need(s, "crux.kick")) return;
                    // The id must be 1 to 12 digits, which also keeps Long.parseLong from
                    // overflowing; any other text or fewer than three arguments shows the usage
                    // line.
                    JsonObject r = a.length < 3 ? null
                            : reports.find(a[1].matches("[0-9]{1,12}") ? Long.parseLong(a[1]) : -1L);
                    String op = a.length < 3 ? "" : a[2].toLowerCase(Locale.ROOT);
                    if (r != null && (op.equals("kick") || op.equals("ban") || op.equals("ignore"))) {
                        long id = Store.num(r, "id", 0);
                        // The target name is reduced to letters, digits, underscore and dot before
                        // it is put into the console command.
                        String target = Store.str(r, "target", "").replaceAll("[^A-Za-z0-9_.]", "");
                        if (!op.equals("ignore") && !target.isEmpty())
                            host.console((op.equals("ban") ? "ban " : "kick ") + target + " Report #" + id);
                        String st = op.equals("ban") ? "banned" : op.equals("kick") ? "kicked" : "ignored";
                        reports.resolve(id, st, s.name());
                        s.send(P + "#" + id + " " + target + " → " + st);
                        return;
                    }
                    s.send(P + "/crux report <id> <kick|ban|ignore>");
                }
                // Policy verbs get the online player names; notice needs crux.notice, the other
                // two crux.users.
                case "users", "features", "notice" -> { // policy commands
                    if (!need(s, sub.equals("notice") ? "crux.notice" : "crux.users")) return;
                    List<String> names = new ArrayList<>();
                    for (CPlayer p : host.players()) names.add(p.name());
                    policy.command(a, names).forEach(s::send);
                }
                // Policy reloads and republishes before the config reload, matching the order in
                // enable().
                case "reload" -> { if (!need(s, "crux.reload")) return; policy.load(); policy.publish(); reload(); s.send(P + L.t("p.89fd149a")); }
                case "panel", "gui" -> panelCmd(s, a);
                case "kick", "ban", "unban", "mute", "unmute", "warn" -> moderate(s, sub, a);
                case "info", "record" -> info(s, a);
                case "bans", "mutes" -> {
                    if (!need(s, "crux.ban")) return;
                    var l = mod.list(sub.equals("bans") ? "ban" : "mute");
                    s.send(P + (sub.equals("bans") ? L.t("p.ca139249") : L.t("p.625e1571")) + L.t("p.a566e286") + l.size() + L.t("p.5a62fd50"));
                    for (String[] x : l) s.send(" §f" + x[1] + " §7— " + x[2] + " §8(" + x[3] + ")");
                }
                case "group", "perm" -> permsCmd(s, sub, a);
                case "maintenance" -> maintenance(s, a);
                case "region", "rg" -> region(s, a);
                case "wand" -> wand(s);
                case "inspect", "i" -> inspect(s);
                case "log", "lookup" -> lookup(s, a);
                case "rollback" -> rollback(s, a);
                case "tps" -> tps(s);
                case "lag" -> {
                    if (!need(s, "crux.lag")) return;
                    s.send(P + L.t("p.3ef3ba86"));
                    List<String> l = host.lag(10);
                    if (l.isEmpty()) s.send(L.t("p.5359b5ba"));
                    l.forEach(s::send);
                }
                case "save" -> { if (!need(s, "crux.save")) return; host.saveAll(); s.send(P + L.t("p.34c10556")); }
                case "restart" -> restart(s, a);
                case "crash" -> { if (!need(s, "crux.crash")) return; CrashScan.latest(host.root()).forEach(s::send); }
                case "world", "worlds" -> world(s, a);
                case "pregen" -> pregenCmd(s, a);
                case "set", "replace", "walls", "copy", "paste", "undo", "pos1", "pos2", "sel" -> build(s, sub, a);
                case "join", "leave", "queue", "next", "raffle", "rotate", "teams", "vote", "broadcast", "stream" -> stream(s, sub, a);
                case "discord" -> discordCmd(s, a);
                case "link" -> link.command(s, a);
                case "api" -> api.receive(s.player(), a);
                case "model" -> { // give or spawn a loaded item model through console commands
                    if (!need(s, "crux.model")) return;
                    String op = a.length > 1 ? a[1].toLowerCase(Locale.ROOT) : "";
                    // The model name must be 1 to 40 lowercase letters, digits or underscores; it
                    // becomes the crux: item model on a paper item.
                    if (op.equals("give") && a.length > 3 && a[3].matches("[a-z0-9_]{1,40}")) {
                        host.console("give " + a[2] + " minecraft:paper[minecraft:item_model=\"crux:" + a[3] + "\"] 1");
                        s.send(P + a[2] + L.t("p.48a36a5b") + a[3]);
                    } else if (op.equals("spawn") && a.length > 2 && a[2].matches("[a-z0-9_]{1,40}") && s.player() != null) {
                        // Spawning needs a player sender, because the display entity is summoned
                        // one block above that player.
                        host.console("execute at " + s.player().name() + " run summon minecraft:item_display ~ ~1 ~ {item:{id:\"minecraft:paper\",count:1,components:{\"minecraft:item_model\":\"crux:" + a[2] + "\"}},Tags:[\"crux_model\"]}");
                        s.send(P + L.t("p.55fa9283") + a[2] + L.t("p.197f385f"));
                    } else s.send(P + L.t("p.8e52f1f4"));
                }
                case "testserver" -> { // hand a create/upload job to the launcher via a log line
                    if (!need(s, "crux.testserver")) return;
                    String op = a.length > 1 ? a[1].toLowerCase(Locale.ROOT) : "";
                    if (!op.equals("create") && !op.equals("upload")) { s.send(P + "/crux testserver create · upload"); return; }
                    // Sends the job to the launcher as a log line in a fixed format.
                    host.log("@crux-launcher testserver " + op);
                    s.send(P + L.t("p.d8140010"));
                }
                default -> {
                    // Enabled modules get the command first, in list order.
                    for (Module m : modules) if (m.on() && m.command(this, s, sub, a)) return;
                    if (!extras.command(this, host, s, a)) help(s);
                }
            }
        } catch (RuntimeException e) {
            // Any runtime error in a subcommand, such as a NumberFormatException from a bad number
            // argument, is reported to the sender and logged instead of reaching the host.
            s.send(L.t("p.454340b9") + e.getMessage());
            host.log(L.t("p.65cb4f7b") + e);
        }
    }

    /**
     * Lists only the help lines whose node the sender has; the console sees all of them.
     */
    private void help(Sender s) {
        s.send(L.t("p.a9f5f978"));
        String[][] l = {
                {"crux.panel", L.t("p.3b02efcb")},
                {"crux.kick", L.t("p.5dc81b55")},
                {"crux.ban", L.t("p.23facb80")}, {"crux.mute", L.t("p.b027e712")}, {"crux.warn", L.t("p.1878694f")},
                {"crux.perms", L.t("p.166484d7")},
                {"crux.region", "/region create|remove|flag|member|list|info · /wand"},
                {"crux.log", L.t("p.ac0a1754")},
                {"crux.build", L.t("p.6298b925")},
                {"crux.world", L.t("p.4055dce4")},
                {"crux.maintenance", L.t("p.fb14d31e")},
                {"crux.lag", "/tps · /lag · /crux save · /crash"},
                {"crux.stream", L.t("p.54a67306")},
                {"crux.notice", L.t("p.1d1e3548")},
        };
        // The auto-off map is printed as section=plugin pairs when any section was disabled.
        for (String[] x : l) if (can(s, x[0])) s.send(" §f" + x[1]);
        s.send(L.t("p.ce0fdb3f"));
        s.send(L.t("p.0e845545"));
        if (extras.enabled()) {
            s.send(L.t("p.45e663fd"));
            if (can(s, "crux.backup")) s.send(L.t("p.0f6568f6"));
        }
        if (!autoOff.isEmpty()) s.send(L.t("p.69e86ab4") + autoOff);
        String plan = link.planLine();
        if (plan != null && can(s, "crux.link")) s.send(plan);
    }

    // ---- Target resolution: online first, then logged name, then offline UUID.

    private record Target(UUID id, String name, CPlayer online) {
    }

    /**
     * Resolves a name to an online player first, then a name known to moderation, then the host's
     * offline id; if all fail the sender is told and null is returned.
     */
    private Target target(Sender s, String name) {
        CPlayer p = host.player(name);
        if (p != null) return new Target(p.id(), p.name(), p);
        UUID id = mod.find(name);
        if (id == null) id = host.offlineId(name);
        if (id == null) {
            s.send("§c'" + name + L.t("p.224a6536"));
            return null;
        }
        return new Target(id, name, null);
    }

    /**
     * Joins arguments from index "from" on. Example: {"ban","Steve","1d","griefing","spawn"} from
     * 3 gives "griefing spawn"; too few arguments or only blanks give def.
     */
    private static String rest(String[] a, int from, String def) {
        if (a.length <= from) return def;
        String r = String.join(" ", Arrays.copyOfRange(a, from, a.length)).trim();
        return r.isEmpty() ? def : r;
    }

    private void moderate(Sender s, String sub, String[] a) {
        // The node comes from the verb, with "un" dropped: unban needs crux.ban, unmute crux.mute,
        // kick crux.kick.
        if (!need(s, "crux." + (sub.startsWith("u") ? sub.substring(2) : sub))) return;
        if (!host.supports("moderation") || !mod.enabled()) {
            s.send(L.t("p.2b945ce5"));
            return;
        }
        if (a.length < 2) {
            s.send(L.t("p.9041d537") + sub + L.t("p.1171b537") + (sub.equals("ban") || sub.equals("mute") ? L.t("p.1c8f30bf") : "") + L.t("p.2b7ad17f"));
            return;
        }
        Target t = target(s, a[1]);
        if (t == null) return;
        switch (sub) {
            case "kick" -> {
                // Kick needs the target online; offline names found by the lookup are refused.
                if (t.online == null) { s.send(L.t("p.2dce6064")); return; }
                String reason = rest(a, 2, L.t("p.52eb00dd"));
                mod.add(t.id, t.name, "kick", reason, 0, s.name());
                t.online.kick(L.t("p.acb64dc3") + reason);
                s.send(P + t.name + L.t("p.7d3e7370"));
                discord.event("punish", "player", t.name, "action", L.t("p.3d641929"), "reason", reason);
            }
            case "ban", "mute" -> {
                // A negative result from duration means the third word is not a time, so it
                // becomes the start of the reason. Example: "ban Steve griefing" bans Steve
                // permanently with reason "griefing".
                long sec = a.length > 2 ? Moderation.duration(a[2]) : 0;
                int reasonAt = a.length > 2 && sec >= 0 ? 3 : 2;
                if (sec < 0) sec = 0; // 0 = permanent
                String reason = rest(a, reasonAt, sub.equals("ban") ? L.t("p.df353503") : L.t("p.6c2ab2ef"));
                mod.add(t.id, t.name, sub, reason, sec, s.name());
                // A banned online player is kicked with the same text the login gate would show.
                if (sub.equals("ban") && t.online != null) t.online.kick(mod.denyLogin(t.id));
                if (sub.equals("mute") && t.online != null)
                    t.online.send(L.t("p.fb971664") + reason + " · " + Moderation.span(sec) + ")");
                s.send(P + t.name + " " + (sub.equals("ban") ? L.t("p.ca139249") : L.t("p.625e1571"))
                        + " — " + Moderation.span(sec) + " · " + reason);
                discord.event("punish", "player", t.name, "action",
                        (sub.equals("ban") ? L.t("p.ca139249") : L.t("p.625e1571")) + " " + Moderation.span(sec), "reason", reason);
            }
            case "unban", "unmute" -> s.send(mod.lift(t.id, sub.substring(2), s.name())
                    ? P + t.name + " " + Moderation.label(sub) + L.t("p.47cd7c3c")
                    : L.t("p.6d590d9f"));
            case "warn" -> {
                String reason = rest(a, 2, null);
                if (reason == null) { s.send(L.t("p.e1125ae5")); return; }
                mod.add(t.id, t.name, "warn", reason, 0, s.name());
                if (t.online != null) t.online.send(L.t("p.01120db6")+ reason);
                // The warning count includes the warning just added, since it is read from history
                // after mod.add.
                long n = mod.history(t.id).stream().filter(e -> e.type().equals("warn")).count();
                s.send(P + t.name + L.t("p.413b5d8c") + n + L.t("p.96ed0ad3") + reason);
                discord.event("punish", "player", t.name, "action", L.t("p.adcddfbd") + n + L.t("p.038b2ca1"), "reason", reason);
            }
        }
    }

    private void info(Sender s, String[] a) {
        // Info reuses the crux.warn node rather than a node of its own.
        if (!need(s, "crux.warn")) return;
        if (a.length < 2) { s.send(L.t("p.429f67a7")); return; }
        Target t = target(s, a[1]);
        if (t == null) return;
        mod.card(t.id, t.name).forEach(s::send);
        s.send(L.t("p.716d8550")+ perms.groupOf(t.id));
    }

    private void permsCmd(Sender s, String sub, String[] a) {
        if (!need(s, "crux.perms")) return;
        // Listing groups needs no target; every other perms verb needs a name and a value.
        if (sub.equals("group") && (a.length < 2 || a[1].equalsIgnoreCase("list"))) {
            s.send(P + L.t("p.0f0415f7"));
            for (Perms.Group g : perms.groups().values())
                s.send(" §f" + g.name() + " §7" + Store.color(g.prefix()) + L.t("p.d00ac11a") + g.weight() + L.t("p.7cbc3e32")
                        + g.perms().size() + L.t("p.11600c9a") + (g.parents().isEmpty() ? "" : L.t("p.829db1e2") + g.parents()));
            return;
        }
        if (a.length < 3) { s.send(L.t("p.4eaf7896")); return; }
        Target t = target(s, a[1]);
        if (t == null) return;
        if (sub.equals("group")) {
            if (perms.group(a[2]) == null) { s.send(L.t("p.5c7e1c1b") + a[2]); return; }
            perms.setGroup(t.id, t.name, a[2]);
            if (t.online != null) nameplate(t.online);
            s.send(P + t.name + " → " + a[2]);
        } else {
            // A permission is granted unless a fourth argument equals "false", in any case.
            boolean add = a.length < 4 || !a[3].equalsIgnoreCase("false");
            perms.setPerm(t.id, t.name, a[2], add);
            if (t.online != null) nameplate(t.online);
            s.send(P + t.name + " " + (add ? "+" : "-") + a[2]);
        }
    }

    private void maintenance(Sender s, String[] a) {
        if (!need(s, "crux.maintenance")) return;
        // "on" enables; any other given word disables; no argument toggles the current state.
        boolean v = a.length > 1 ? a[1].equalsIgnoreCase("on") : !maint;
        // Written through section(), so outside core mode the change lands in cfg and saveCfg
        // persists it.
        section("maintenance").addProperty("enabled", v);
        saveCfg();
        maint = v;
        if (v) {
            if (!maintMotd.isEmpty()) host.motd(Store.color(maintMotd));
            // Operators and players with the bypass node stay online; everyone else is kicked with
            // the maintenance message.
            for (CPlayer p : host.players())
                if (!p.op() && !can(p, "crux.maintenance.bypass")) p.kick(Store.color(maintMessage));
        }
        s.send(P + L.t("p.d58dd30e") + (v ? L.t("p.197ac35f") : L.t("p.0d8a7c3c")));
        discord.event("maintenance", "state", v ? L.t("p.8f13d839") : L.t("p.66770937"));
    }

    private void restart(Sender s, String[] a) {
        // Restart uses the maintenance node.
        if (!need(s, "crux.maintenance")) return;
        // The delay is clamped to 0..3600 and defaults to 10; a non-number throws and is reported
        // by command().
        int sec = a.length > 1 ? Math.max(0, Math.min(3600, Integer.parseInt(a[1]))) : 10;
        host.broadcast(P + "§e" + sec + L.t("p.dd5a7b13"));
        host.later(sec, () -> {
            host.saveAll();
            host.shutdown(L.t("p.f0c84f85"));
        });
    }

    private void tps(Sender s) {
        double t = host.tps(), ms = host.mspt();
        // Colour by TPS: unknown grey, 19 or more green, 15 or more yellow, below that red.
        String c = t < 0 ? "§7" : t >= 19 ? "§a" : t >= 15 ? "§e" : "§c";
        s.send(P + "TPS " + c + (t < 0 ? "?" : String.format(Locale.ROOT, "%.2f", Math.min(20, t))) + L.t("p.1e74d785")
                + String.format(Locale.ROOT, "%.1f", ms) + L.t("p.2da4ac8a")+ host.players().size() + "/" + host.maxPlayers());
        Runtime r = Runtime.getRuntime();
        // Used heap is total minus free memory, shown with the max heap in whole megabytes
        // (divided by 1048576).
        s.send(L.t("p.b969f2f7")+ (r.totalMemory() - r.freeMemory()) / 1048576 + "/" + r.maxMemory() / 1048576 + "MB");
    }

    private void region(Sender s, String[] a) {
        if (!need(s, "crux.region")) return;
        if (!host.supports("protect")) { s.send(L.t("p.9c044295")); return; }
        // With no sub-operation, the region list is shown.
        String op = a.length > 1 ? a[1].toLowerCase(Locale.ROOT) : "list";
        CPlayer p = s.player();
        switch (op) {
            case "list" -> {
                s.send(P + L.t("p.222e3a23")+ regions.all().size() + L.t("p.11600c9a"));
                for (Regions.Region r : regions.all())
                    s.send(" §f" + r.name + " §7" + r.world + " (" + r.x1 + "," + r.y1 + "," + r.z1
                            + ")~(" + r.x2 + "," + r.y2 + "," + r.z2 + L.t("p.ba7762f1") + r.priority);
            }
            case "create", "define" -> {
                if (p == null || a.length < 3) { s.send(L.t("p.9a8fde71")); return; }
                Regions.Selection sel = regions.selection(p.id());
                if (!sel.complete()) { s.send(L.t("p.48c4aefc")); return; }
                regions.create(a[2], sel, p.id());
                s.send(P + L.t("p.285306de")+ a[2] + L.t("p.94021be1"));
            }
            case "spawn" -> { // Radius zone centered on the player, no-pvp by default.
                if (p == null) return;
                // A square zone of radius r around the player covering heights -64 to 320.
                // Example: player at x=100, z=-20 with r=16 → x 84..116, z -36..-4. The region is
                // named "spawn" and has pvp off.
                int r = a.length > 2 ? Integer.parseInt(a[2]) : 16;
                Regions.Selection sel = new Regions.Selection();
                sel.world = p.world();
                sel.a = new int[]{p.x() - r, -64, p.z() - r};
                sel.b = new int[]{p.x() + r, 320, p.z() + r};
                Regions.Region rg = regions.create("spawn", sel, null);
                rg.flags.put("pvp", false);
                regions.save();
                s.send(P + L.t("p.fc05ee37") + r + L.t("p.d8791b37"));
            }
            case "remove", "delete" -> s.send(a.length > 2 && regions.remove(a[2]) ? P + L.t("p.dafca601") : L.t("p.08ed4ca2"));
            case "flag" -> {
                if (a.length < 5) { s.send(L.t("p.cb587cdb")+ String.join("|", Regions.FLAGS) + "> <true|false>"); return; }
                Regions.Region r = regions.get(a[2]);
                if (r == null) { s.send(L.t("p.08ed4ca2")); return; }
                r.flags.put(a[3].toLowerCase(), Boolean.parseBoolean(a[4]));
                regions.save();
                s.send(P + r.name + " " + a[3] + " = " + a[4]);
            }
            case "member" -> {
                if (a.length < 5) { s.send(L.t("p.5f6ab778")); return; }
                Regions.Region r = regions.get(a[2]);
                if (r == null) { s.send(L.t("p.08ed4ca2")); return; }
                Target t = target(s, a[4]);
                if (t == null) return;
                // The member is removed first, so "add" never stores the same id twice and any
                // other word only removes.
                r.members.remove(t.id.toString());
                if (a[3].equalsIgnoreCase("add")) r.members.add(t.id.toString());
                regions.save();
                s.send(P + r.name + L.t("p.a80e5fde")+ r.members.size() + L.t("p.5a62fd50"));
            }
            case "info" -> {
                // With a name it looks up that region; otherwise it uses the region at the
                // player's position, or none for the console.
                Regions.Region r = a.length > 2 ? regions.get(a[2])
                        : p != null ? regions.at(p.world(), p.x(), p.y(), p.z()) : null;
                if (r == null) { s.send(L.t("p.8b700799")); return; }
                StringBuilder f = new StringBuilder();
                for (String fl : Regions.FLAGS) f.append(fl).append(r.flag(fl) ? "§a✔§7 " : "§c✕§7 ");
                s.send(P + r.name + " §7— " + f + L.t("p.2a8b93d2")+ r.members.size() + L.t("p.5a62fd50"));
            }
            default -> s.send("§7/region list|create|spawn|remove|flag|member|info");
        }
    }

    private void wand(Sender s) {
        // Names the wand item; needs crux.region or crux.build.
        if (!can(s, "crux.build") && !need(s, "crux.region")) return;
        s.send(P + "§e" + build.wand().replace("minecraft:", "") + L.t("p.043afde3"));
    }

    private void inspect(Sender s) {
        if (!need(s, "crux.log")) return;
        CPlayer p = s.player();
        if (p == null) return;
        // Set.add returns false when the id was already present, so one call toggles inspector
        // mode on or off.
        boolean on = blocklog.inspecting.add(p.id());
        if (!on) blocklog.inspecting.remove(p.id());
        s.send(P + L.t("p.7972eb40")+ (on ? L.t("p.cf3e12d9") : L.t("p.cf041839")));
    }

    private void lookup(Sender s, String[] a) {
        if (!need(s, "crux.log")) return;
        CPlayer p = s.player();
        if (p == null) { s.send(L.t("p.4c6ac267")); return; }
        // Radius defaults to 5 and is capped at 64 for the search; the time window defaults to
        // 86400 s, one day.
        int r = a.length > 1 ? Integer.parseInt(a[1]) : 5;
        long sec = a.length > 2 ? Moderation.duration(a[2]) : 86400;
        String who = a.length > 3 ? a[3] : null;
        List<BlockLog.Change> l = blocklog.find(p.world(), p.x(), p.y(), p.z(), Math.min(r, 64), sec, who, 15);
        s.send(P + L.t("p.b07f9b85")+ r + " · " + Moderation.span(sec) + (who == null ? "" : " · " + who)
                + " — " + l.size() + L.t("p.d202b4d7"));
        for (BlockLog.Change c : l) s.send(line(c));
    }

    /** /rollback <player> <time> [radius] — restores the logged before-states. */
    private void rollback(Sender s, String[] a) {
        if (!need(s, "crux.rollback")) return;
        CPlayer p = s.player();
        if (p == null || a.length < 3) { s.send(L.t("p.33aeebc2")); return; }
        long sec = Moderation.duration(a[2]);
        // Radius defaults to 20 and is capped at 256; a time that does not parse to more than zero
        // becomes one hour.
        int r = a.length > 3 ? Math.min(256, Integer.parseInt(a[3])) : 20;
        List<BlockLog.Change> l = blocklog.find(p.world(), p.x(), p.y(), p.z(), r,
                sec <= 0 ? 3600 : sec, a[1], 200000);
        if (l.isEmpty()) { s.send(L.t("p.e5f2acb9")); return; }
        // The changes come newest first; each position goes back to the before-state of its
        // oldest change in the window, so later changes at the same spot do not win.
        Map<String, BlockLog.Change> oldest = new LinkedHashMap<>();
        // The list comes newest first, so later puts overwrite with older changes and each key
        // ends on its oldest change. Example: stone → dirt at 10:00, then dirt → air at 10:05,
        // restores stone.
        for (BlockLog.Change c : l) oldest.put(c.x() + "," + c.y() + "," + c.z(), c);
        List<int[]> pos = new ArrayList<>();
        List<String> st = new ArrayList<>();
        for (BlockLog.Change c : oldest.values()) {
            pos.add(new int[]{c.x(), c.y(), c.z()});
            st.add(c.before());
        }
        // Blocks are queued through build.apply; the callback reports completion later, and the
        // returned count is shown at once.
        int n = build.apply(host, p.id(), p.world(), pos, st, null,
                () -> s.send(P + L.t("p.8dc986d9")));
        s.send(P + a[1] + L.t("p.08d37733")+ l.size() + L.t("p.7d632871")+ n + L.t("p.5f4818e8"));
    }

    private void build(Sender s, String sub, String[] a) {
        if (!need(s, "crux.build")) return;
        // Both host support and the build section are required; the effective copy applies, so
        // auto-off also disables these verbs.
        if (!host.supports("build") || !build.enabled()) { s.send(L.t("p.a8ee6a02")); return; }
        CPlayer p = s.player();
        if (p == null) return;
        Regions.Selection sel = regions.selection(p.id());

        switch (sub) {
            case "pos1", "pos2" -> {
                // Like the wand, setting a corner in another world drops the old corners first.
                if (sel.world != null && !sel.world.equals(p.world())) {
                    sel.a = null;
                    sel.b = null; // Changing world resets
                }
                sel.world = p.world();
                int[] here = {p.x(), p.y(), p.z()};
                if (sub.equals("pos1")) sel.a = here; else sel.b = here;
                s.send(P + (sub.equals("pos1") ? L.t("p.87b854a2") : L.t("p.62f1b2cf")) + L.t("p.77799a46")
                        + (sel.complete() ? " · " + sel.volume() + L.t("p.479a1353") : ""));
                if (sel.complete()) { // outline the selection for this player
                    int[] mn = sel.min(), mx = sel.max();
                    host.outline(p, sel.world, mn[0], mn[1], mn[2], mx[0], mx[1], mx[2]);
                }
            }
            case "sel" -> { // Redraw the outline for the current selection.
                if (!sel.complete()) { s.send(L.t("p.940cd905")); return; }
                int[] mn = sel.min(), mx = sel.max();
                host.outline(p, sel.world, mn[0], mn[1], mn[2], mx[0], mx[1], mx[2]);
                s.send(P + L.t("p.91d234db")+ sel.volume() + L.t("p.479a1353"));
            }
            case "set", "walls", "replace" -> {
                if (!sel.complete()) { s.send(L.t("p.35f51205")); return; }
                // The volume cap is checked before argument parsing, so an oversized selection is
                // refused whatever the pattern.
                if (sel.volume() > build.maxBlocks()) {
                    s.send(L.t("p.eb83b9d7")+ sel.volume() + " > " + build.maxBlocks() + ")");
                    return;
                }
                if (a.length < (sub.equals("replace") ? 3 : 2)) { s.send(L.t("p.9041d537") + sub + (sub.equals("replace") ? L.t("p.7b66ba56") : L.t("p.a9ff889d"))); return; }
                // For replace, the first argument is the block to match and the second the new
                // block; bare ids get the minecraft: namespace.
                String to = full(a[sub.equals("replace") ? 2 : 1]);
                String from = sub.equals("replace") ? full(a[1]) : null;
                List<int[]> cells = sub.equals("walls") ? Build.walls(sel) : Build.cells(sel);
                int n = build.apply(host, p.id(), sel.world, cells, List.of(to), from,
                        () -> p.send(P + L.t("p.d6afce87")));
                s.send(P + n + L.t("p.4a5521aa"));
            }
            case "copy" -> {
                if (!sel.complete()) { s.send(L.t("p.07589b22")); return; }
                if (sel.volume() > build.maxBlocks()) { s.send(L.t("p.30196341")); return; }
                // The clipboard is stored relative to the player's position at copy time, so paste
                // places it relative to the paste origin.
                build.clipboard.put(p.id(), build.copy(host, sel, new int[]{p.x(), p.y(), p.z()}));
                s.send(P + L.t("p.19c1defa")+ sel.volume() + L.t("p.36d0faa5"));
            }
            case "paste" -> {
                Build.Clip c = build.clipboard.get(p.id());
                if (c == null) { s.send(L.t("p.f3ca316a")); return; }
                String op = a.length > 1 ? a[1].toLowerCase() : "";
                // Confirm uses the world and origin saved when the preview was armed, not the
                // player's current position.
                if (op.equals("confirm")) {
                    Object[] at = build.pendingPaste.remove(p.id());
                    if (at == null) { s.send(L.t("p.200d4f26")); return; }
                    host.ghost(p, (String) at[0], null, null); // clear preview
                    List<int[]> pos = new ArrayList<>();
                    int[] o = (int[]) at[1];
                    for (int[] r : c.rel()) pos.add(new int[]{o[0] + r[0], o[1] + r[1], o[2] + r[2]});
                    int n = build.apply(host, p.id(), (String) at[0], pos, c.states(), null,
                            () -> p.send(P + L.t("p.cdd49ca8")));
                    s.send(P + n + L.t("p.17bd4076"));
                } else if (op.equals("cancel")) {
                    Object[] at = build.pendingPaste.remove(p.id());
                    if (at != null) host.ghost(p, (String) at[0], null, null);
                    s.send(P + L.t("p.9e3f465c"));
                } else { // arm a ghost preview at the player, then ask to confirm
                    // Arming stores the current world and position, replacing any earlier
                    // unconfirmed preview.
                    int[] o = {p.x(), p.y(), p.z()};
                    build.pendingPaste.put(p.id(), new Object[]{p.world(), o});
                    // Non-air cells at absolute positions for the ghost preview.
                    List<int[]> pos = new ArrayList<>();
                    List<String> st = new ArrayList<>();
                    // The bounds cover every clipboard cell, air included, so the outline shows
                    // the full pasted box.
                    int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, minZ = Integer.MAX_VALUE;
                    int maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE, maxZ = Integer.MIN_VALUE;
                    for (int i = 0; i < c.rel().size(); i++) {
                        int[] r = c.rel().get(i);
                        int x = o[0] + r[0], y = o[1] + r[1], z = o[2] + r[2];
                        minX = Math.min(minX, x);
                        minY = Math.min(minY, y);
                        minZ = Math.min(minZ, z);
                        maxX = Math.max(maxX, x);
                        maxY = Math.max(maxY, y);
                        maxZ = Math.max(maxZ, z);
                        // Any state whose id ends in "air" is left out of the ghost preview,
                        // leaving only the visible blocks.
                        if (!c.states().get(i).endsWith("air")) {
                            pos.add(new int[]{x, y, z});
                            st.add(c.states().get(i));
                        }
                    }
                    host.outline(p, p.world(), minX, minY, minZ, maxX, maxY, maxZ);
                    host.ghost(p, p.world(), pos, st);
                    // The hint depends on whether the host can show a ghost preview.
                    s.send(P + L.t(host.supports("ghost") ? "p.bcaf41c1" : "p.paste_nopreview"));
                }
            }
            case "undo" -> {
                int n = build.undo(host, p.id(), () -> p.send(P + L.t("p.8dc986d9")));
                // A negative count means there was nothing to undo.
                s.send(n < 0 ? L.t("p.8d45cf84") : P + n + L.t("p.958bb2bc"));
            }
        }
    }

    private static String full(String id) {
        // Bare ids get the minecraft: namespace: "stone" → "minecraft:stone"; an id with a colon,
        // such as a mod block, is kept.
        return id.contains(":") ? id : "minecraft:" + id;
    }

    private void world(Sender s, String[] a) {
        if (!need(s, "crux.world")) return;
        // The effective copy, so an overlapping plugin's auto-off applies here too.
        if (!host.supports("worlds") || !Store.bool(sec("worlds"), "enabled", true)) { s.send(L.t("p.a51a95a6")); return; }
        String op = a.length > 1 ? a[1].toLowerCase() : "list";
        // The host does the world operation; a null result means it did not handle that operation.
        String r = host.worldOp(s.player(), op, a.length > 2 ? a[2] : "", a.length > 3 ? a[3] : "");
        s.send(r == null ? L.t("p.b58b466b") : P + r);
    }

    // ---- Pregen ---------------------------------------------------------------------------

    private volatile int[] pregen; // [radiusChunks, done, total, cx, cz]
    /**
     * World of the current manual pregen run, read by each step.
     */
    private volatile String pregenWorld;
    /**
     * Cancel handle of the repeating step task; it is run and cleared on stop, on completion, or
     * before a new run starts.
     */
    private Runnable pregenTask;

    /** True while a manual pregen run is in progress. */
    boolean pregenBusy() { return pregen != null; }

    private void pregenCmd(Sender s, String[] a) {
        if (!need(s, "crux.world")) return;
        if (!host.supports("pregen")) { s.send(L.t("p.d9928bd0")); return; }
        if (a.length > 1 && a[1].equalsIgnoreCase("stop")) {
            // Clearing the field first makes a step already scheduled return at once.
            pregen = null;
            if (pregenTask != null) { pregenTask.run(); pregenTask = null; }
            s.send(P + L.t("p.f49a02a0"));
            return;
        }
        if (a.length < 2) {
            int[] g = pregen; // snapshot: the step may null the field
            String auto = ""; // status of the Pregen module, if present
            for (Module m : modules) if (m instanceof Pregen pg) auto = pg.status();
            s.send((g == null ? L.t("p.fd6ab15b")
                    : P + L.t("p.f28d7c93") + g[1] + "/" + g[2] + L.t("p.de3cac69"))
                    + (auto.isEmpty() ? "" : " · " + auto));
            return;
        }
        // The block radius is clamped to 16..20000 and turned into chunks. Example: 1000 blocks →
        // radius 62 → (2·62+1)² = 15625 chunks.
        int blocks = Math.max(16, Math.min(20000, Integer.parseInt(a[1])));
        int r = blocks / 16;
        CPlayer p = s.player();
        // World from the argument, else the player's world, else the host's first world for the
        // console.
        pregenWorld = a.length > 2 ? a[2] : p != null ? p.world() : host.worlds().iterator().next();
        // The block position divided by 16 gives the player's chunk; the console centres on chunk
        // 0,0.
        int cx = p != null ? p.x() >> 4 : 0, cz = p != null ? p.z() >> 4 : 0;
        pregen = new int[]{r, 0, (2 * r + 1) * (2 * r + 1), cx, cz};
        // Starting a new run cancels the previous step task, so only one run advances the shared
        // array.
        if (pregenTask != null) pregenTask.run();
        pregenTask = host.repeat(1, this::pregenStep);
        s.send(P + pregenWorld + L.t("p.f841c673")+ blocks + L.t("p.7aabc273")+ pregen[2] + L.t("p.7ca8fb1b"));
    }

    private void pregenStep() {
        // The local copy keeps this step on one run even if stop sets the field to null meanwhile.
        int[] g = pregen;
        if (g == null) return;
        long t0 = System.nanoTime();
        // Generates chunks for about 20 ms per tick; when generate returns false the counter is
        // not advanced, so the same chunk is tried again next tick.
        while (g[1] < g[2] && System.nanoTime() - t0 < 20_000_000) { // ~20ms per tick budget
            int[] xy = spiral(g[1]);
            if (!host.generate(pregenWorld, g[3] + xy[0], g[4] + xy[1])) break;
            g[1]++;
            // Logs progress every tenth of the total: 15625 chunks → every 1562 chunks; max(1, …)
            // avoids a zero divisor for totals under 10.
            if (g[1] % Math.max(1, g[2] / 10) == 0)
                host.log(L.t("p.f28d7c93")+ g[1] * 100 / g[2] + "%");
            // Stops for this tick once TPS is known and under 15, so generation yields to a
            // lagging server.
            if (host.tps() > 0 && host.tps() < 15) break;
        }
        // When done, the run clears itself, cancels its task and announces the chunk count to
        // everyone.
        if (g[1] >= g[2]) {
            pregen = null;
            if (pregenTask != null) { pregenTask.run(); pregenTask = null; }
            host.broadcast(P + L.t("p.969bf9f4") + g[2] + L.t("p.4fe0d873"));
        }
    }

    /** n-th cell of a square spiral walking outward from the origin, ring by ring. */
    static int[] spiral(int n) {
        // Ring k holds cells (2k−1)² through (2k+1)²−1, each side of a ring having 2k cells.
        // Example: n=1 → (1,−1), n=2 → (1,0), n=3 → (1,1), n=5 → (−1,1), n=8 → (0,−1), completing
        // ring 1.
        if (n == 0) return new int[]{0, 0};
        int k = (int) Math.ceil((Math.sqrt(n + 1) - 1) / 2);
        int t = 2 * k + 1, m = t * t; t--;
        if (n >= m - t) return new int[]{k - (m - n), -k};
        m -= t;
        if (n >= m - t) return new int[]{-k, -k + (m - n)};
        m -= t;
        if (n >= m - t) return new int[]{-k + (m - n), k};
        return new int[]{k, k - (m - n - t)};
    }

    // ---- Streaming mode -------------------------------------------------------------------

    private void stream(Sender s, String sub, String[] a) {
        CPlayer p = s.player();
        // While stream mode is off, only the stream toggle works; others are told so, with the
        // /stream on hint only for holders of crux.stream.
        if (!stream.enabled() && !sub.equals("stream")) {
            s.send(L.t("p.d3279074")+ (can(s, "crux.stream") ? " — /stream on" : ""));
            return;
        }
        switch (sub) {
            case "join" -> {
                if (p == null) return;
                // A refused join gets a message; on success the queue position is 1-based.
                if (!stream.join(p.id())) { s.send(L.t("p.756f5c21")); return; }
                s.send(P + L.t("p.c2901a4b")+ (stream.queue.indexOf(p.id()) + 1) + L.t("p.038b2ca1"));
                // Free slots are filled straight away, which may admit the player who just joined.
                for (UUID in : stream.fill()) admit(in); // immediate fill when slots are free
            }
            case "leave" -> {
                if (p == null) return;
                // Read before leave() changes the state, so only a player who held a slot is reset
                // to the waiting mode and frees a slot for the queue.
                boolean was = stream.playing.containsKey(p.id());
                if (!stream.leave(p.id())) { s.send(L.t("p.e2559b14")); return; }
                if (was) {
                    p.gamemode(stream.waitMode());
                    nameplate(p);
                    for (UUID in : stream.fill()) admit(in);
                }
                s.send(P + L.t("p.be362260"));
            }
            case "queue" -> {
                s.send(P + L.t("p.e4565112")+ stream.playing.size() + "/" + stream.slots()
                        + L.t("p.386433f7")+ stream.queue.size() + L.t("p.5a62fd50"));
                List<String> names = new ArrayList<>();
                for (UUID id : stream.queue) {
                    CPlayer q = host.player(id);
                    if (q != null) names.add(q.name());
                }
                if (!names.isEmpty()) s.send(L.t("p.daf811e3")+ String.join(", ", names));
            }
            case "next" -> {
                if (!need(s, "crux.stream")) return;
                List<List<UUID>> r = stream.rotate(true);
                if (r == null) { s.send(L.t("p.3bb29a9c")); return; }
                applyRotation(r.get(0), r.get(1));
            }
            case "rotate" -> { // auto-rotate cadence
                if (!need(s, "crux.stream")) return;
                // The cadence in minutes is saved to config.json and the stream state reloads from
                // it; 0 or less means manual rotation.
                int m = a.length > 1 ? Integer.parseInt(a[1]) : 0;
                section("stream").addProperty("rotateMinutes", m);
                saveCfg();
                stream.load(section("stream"));
                s.send(P + (m <= 0 ? L.t("p.6a866c9d") : m + L.t("p.e208b12c")));
            }
            case "raffle" -> { // draw winners by lottery
                if (!need(s, "crux.stream")) return;
                int n = a.length > 1 ? Integer.parseInt(a[1]) : 1;
                List<UUID> outs = new ArrayList<>();
                // Players pushed out by the raffle are benched before the winners are admitted.
                List<UUID> won = stream.raffle(n, outs);
                for (UUID id : outs) bench(id);
                List<String> names = new ArrayList<>();
                for (UUID id : won) {
                    admit(id);
                    CPlayer q = host.player(id);
                    if (q != null) names.add(q.name());
                }
                host.broadcast(L.t("p.ff3b5920")
                        + (names.isEmpty() ? L.t("p.168b88ec") : String.join(", ", names) + L.t("p.95c47721")));
            }
            case "teams" -> { // split the players into color teams
                if (!need(s, "crux.stream")) return;
                int n = a.length > 1 ? Integer.parseInt(a[1]) : 2;
                // Each team's online members are listed and get new nameplates, which pick up the
                // team colour.
                Map<String, List<UUID>> t = stream.split(n);
                for (var e : t.entrySet()) {
                    List<String> names = new ArrayList<>();
                    for (UUID id : e.getValue()) {
                        CPlayer q = host.player(id);
                        if (q != null) { names.add(q.name()); nameplate(q); } // recolor by team
                    }
                    host.broadcast(Store.color(Stream.teamColor(e.getKey()) + "[" + e.getKey() + L.t("p.5437e843")+ String.join(", ", names)));
                }
            }
            case "vote" -> {
                // A single numeric argument is a viewer vote; anything else is an admin starting a
                // vote.
                if (a.length == 2 && a[1].matches("\\d+")) { // viewer voting for an option
                    if (p == null || !stream.voting()) { s.send(L.t("p.09eb44f9")); return; }
                    // The vote number is 1-based: "/vote 2" records option index 1; repeating a
                    // vote replaces the earlier one.
                    int i = Integer.parseInt(a[1]) - 1;
                    if (i < 0 || i >= stream.voteOptions.size()) { s.send("§71~" + stream.voteOptions.size() + L.t("p.6443c407")); return; }
                    stream.votes.put(p.id(), i);
                    s.send(P + (i + 1) + L.t("p.d14d0bca"));
                } else { // admin starting a vote
                    if (!need(s, "crux.stream")) return;
                    String all = rest(a, 1, "");
                    // Expects a quoted question, options separated by bars and an optional
                    // trailing duration. Example: "Next map?" Desert | Jungle 90 → options Desert
                    // and Jungle for 90; without a number the duration is 60.
                    Matcher m = Pattern.compile("^\"([^\"]+)\"\\s+(\\S.*?)(?:\\s+(\\d+))?$").matcher(all);
                    if (!m.find()) { s.send(L.t("p.cc81f594")); return; }
                    List<String> opts = new ArrayList<>(Arrays.asList(m.group(2).split("\\|")));
                    opts.replaceAll(String::trim);
                    stream.startVote(m.group(1), opts, m.group(3) == null ? 60 : Integer.parseInt(m.group(3)));
                    host.broadcast(L.t("p.2b48451e") + m.group(1));
                    for (int i = 0; i < opts.size(); i++) host.broadcast(" §e/vote " + (i + 1) + " §f— " + opts.get(i));
                }
            }
            case "broadcast" -> { // toggle broadcast mode (reduced debug info)
                if (p == null) return;
                // Toggles broadcast mode with the same Set.add test as the inspector, and sets
                // reduced debug info to match.
                boolean on = stream.broadcast.add(p.id());
                if (!on) stream.broadcast.remove(p.id());
                p.reducedDebug(on);
                s.send(P + L.t("p.28b9217c")+ (on ? L.t("p.c80808a5") : L.t("p.cf041839")));
            }
            case "stream" -> {
                if (!need(s, "crux.stream")) return;
                // As with maintenance, no argument toggles, "on" enables and any other word
                // disables; the flag is saved to config.json.
                boolean v = a.length > 1 ? a[1].equalsIgnoreCase("on") : !stream.enabled();
                section("stream").addProperty("enabled", v);
                saveCfg();
                stream.load(section("stream"));
                if (!v) {
                    // Turning the mode off clears the queue, players and teams, and puts everyone
                    // online in the play mode with a fresh nameplate.
                    stream.queue.clear();
                    stream.playing.clear();
                    stream.teams.clear();
                    for (CPlayer q : host.players()) {
                        q.gamemode(stream.playMode());
                        nameplate(q);
                    }
                } else {
                    // Turning it on puts everyone without crux.stream in the waiting mode.
                    for (CPlayer q : host.players())
                        if (!can(q, "crux.stream")) q.gamemode(stream.waitMode());
                }
                host.broadcast(P + L.t("p.e7c7df0e")+ (v ? L.t("p.7a38693d") : L.t("p.6cf1df45")));
            }
        }
    }

    /**
     * Admitting sets the play mode and refreshes the nameplate; an offline id is skipped.
     */
    private void admit(UUID id) {
        CPlayer q = host.player(id);
        if (q == null) return;
        q.gamemode(stream.playMode());
        nameplate(q);
        q.send(P + L.t("p.3d69b671"));
    }

    /**
     * Benching sets the waiting mode and tells the player the current queue length.
     */
    private void bench(UUID id) {
        CPlayer q = host.player(id);
        if (q == null) return;
        q.gamemode(stream.waitMode());
        nameplate(q);
        q.send(P + L.t("p.a646b019")+ stream.queue.size() + L.t("p.39306be0"));
    }

    /**
     * Benches first so slots are free, then admits; the announcement and Discord event only go out
     * when at least one admitted player is online.
     */
    private void applyRotation(List<UUID> outs, List<UUID> ins) {
        for (UUID id : outs) bench(id);
        List<String> names = new ArrayList<>();
        for (UUID id : ins) {
            admit(id);
            CPlayer q = host.player(id);
            if (q != null) names.add(q.name());
        }
        if (!names.isEmpty()) {
            host.broadcast(L.t("p.aec129b6") + String.join(", ", names) + L.t("p.ae6238e0"));
            discord.event("stream", "message", L.t("p.8111fca6") + String.join(", ", names) + L.t("p.ae6238e0"));
        }
    }

    private void discordCmd(Sender s, String[] a) {
        // Without an argument this shows the bridge status, which needs crux.discord; "link" needs
        // no node.
        String op = a.length > 1 ? a[1].toLowerCase() : "status";
        if (op.equals("link")) {
            CPlayer p = s.player();
            if (p == null || !discord.enabled()) {
                s.send(L.t("p.b83dc439"));
                return;
            }
            // The link code is for this player's UUID; a Discord user who sends it back gets
            // linked by the constructor's handler.
            s.send(P + L.t("p.9f22229f")+ discord.newLinkCode(p.id()) + L.t("p.e8704e9c"));
            return;
        }
        if (!need(s, "crux.discord")) return;
        discord.status().forEach(s::send);
    }

    /** Sets the player's group from their Discord roles when it differs. */
    private void syncDiscordGroup(UUID id) {
        // The group is only changed when Discord names an existing group different from the
        // current one, and the change runs on the main thread; a null result leaves the group as
        // it is.
        discord.groupFor(id).thenAccept(g -> {
            if (g != null && perms.group(g) != null && !g.equals(perms.groupOf(id)))
                host.runSync(() -> {
                    perms.setGroup(id, null, g);
                    CPlayer p = host.player(id);
                    if (p != null) {
                        nameplate(p);
                        p.send(P + L.t("p.5bfdc9dd")+ g + L.t("p.eebc5d2b"));
                    }
                });
        });
    }

    // ---- Admin panel (chest GUI) ----------------------------------------------------------

    private final Map<UUID, Integer> panelPage = new ConcurrentHashMap<>();

    private void panelCmd(Sender s, String[] a) {
        if (!need(s, "crux.panel")) return;
        CPlayer p = s.player();
        if (p == null) { s.send(L.t("p.4c6ac267")); return; }
        if (!host.supports("panel")) {
            s.send(L.t("p.6f72369e"));
            return;
        }
        // A name of an online player opens that player's page; anything else falls through to the
        // main page.
        if (a.length > 1) {
            CPlayer t = host.player(a[1]);
            if (t != null) {
                playerPanel(p, t);
                return;
            }
        }
        mainPanel(p, 0);
    }

    /** Main panel page — online players as heads, action tiles in the last row. */
    public void mainPanel(CPlayer viewer, int page) {
        List<CPlayer> all = host.players();
        // 45 heads per page, at least one page: 46 players → (46+44)/45 = 2 pages; no players → 1.
        int pages = Math.max(1, (all.size() + 44) / 45);
        // The requested page is clamped to the valid range and remembered, so action tiles and the
        // back button return to it.
        page = Math.max(0, Math.min(page, pages - 1));
        panelPage.put(viewer.id(), page);
        Panel pn = new Panel("\u2063\u2063" + L.t("p.7c931548"), 6);
        for (int i = 0; i < 45 && page * 45 + i < all.size(); i++) {
            CPlayer t = all.get(page * 45 + i);
            List<String> lore = new ArrayList<>();
            lore.add(L.t("p.1457e372")+ perms.groupOf(t.id()));
            lore.add(L.t("p.da7ca9c4")+ t.ping() + "ms §7· " + t.world());
            if (mod.active(t.id(), "mute") != null) lore.add(L.t("p.f80e8b9e"));
            lore.add("");
            lore.add(L.t("p.7cef161f"));
            // Left-click opens the player page; right-click prints the moderation card to the
            // viewer.
            pn.add(i, "minecraft:player_head", "§f" + t.name(), lore, right -> {
                if (right) mod.card(t.id(), t.name()).forEach(viewer::send);
                else playerPanel(viewer, t);
            });
        }
        // Bottom action row.
        double tps = host.tps();
        pn.add(45, "minecraft:clock", "§fTPS "
                        + (tps < 0 ? "?" : String.format(Locale.ROOT, "%.1f", Math.min(20, tps))),
                List.of(L.t("p.b3450d91") + String.format(Locale.ROOT, "%.1f", host.mspt()) + "ms",
                        L.t("p.a5bf5ef7") + all.size() + "/" + host.maxPlayers(), L.t("p.9d2acea9")),
                r -> host.lag(8).forEach(viewer::send));
        pn.add(46, "minecraft:chest", L.t("p.e45ba4fc"), List.of(L.t("p.b4d3ba01")),
                r -> { host.saveAll(); viewer.send(P + L.t("p.34c10556")); });
        // The tile passes an explicit on or off, computed from the current state, to
        // maintenance(), then redraws the page.
        pn.add(47, maint ? "minecraft:red_concrete" : "minecraft:lime_concrete",
                L.t("p.a5e39c14")+ (maint ? L.t("p.538020b5") : L.t("p.9861085a")),
                List.of(L.t("p.85a31d3e"), L.t("p.591ce3a0")),
                r -> { maintenance(Sender.of(viewer), new String[]{"maintenance", maint ? "off" : "on"}); mainPanel(viewer, panelPage.getOrDefault(viewer.id(), 0)); });
        pn.add(48, "minecraft:writable_book", L.t("p.d6e65dcd"),
                List.of("§7config.json · groups.json · crux.properties"), r -> command(Sender.of(viewer), new String[]{"reload"}));
        pn.add(49, "minecraft:spyglass", L.t("p.e120c504")+
                        (blocklog.inspecting.contains(viewer.id()) ? L.t("p.ba2bf2c5") : L.t("p.71af7d0b")),
                List.of(L.t("p.e2eade11")), r -> { inspect(Sender.of(viewer)); mainPanel(viewer, panelPage.getOrDefault(viewer.id(), 0)); });
        if (stream.enabled())
            pn.add(50, "minecraft:amethyst_shard", L.t("p.1bbcbbab"),
                    List.of(L.t("p.2c853480")+ stream.playing.size() + L.t("p.386433f7")+ stream.queue.size()), r -> {
                        List<List<UUID>> x = stream.rotate(true);
                        if (x != null) applyRotation(x.get(0), x.get(1));
                        mainPanel(viewer, panelPage.getOrDefault(viewer.id(), 0));
                    });
        // The page is copied into an effectively final local so the arrow callbacks can use it.
        if (page > 0) { int pg = page; pn.add(52, "minecraft:arrow", L.t("p.8f2ec38d"), List.of(), r -> mainPanel(viewer, pg - 1)); }
        if (page < pages - 1) { int pg = page; pn.add(53, "minecraft:arrow", L.t("p.25add681"), List.of(), r -> mainPanel(viewer, pg + 1)); }
        host.openPanel(viewer, pn);
    }

    /** Per-player action page. */
    public void playerPanel(CPlayer viewer, CPlayer t) {
        Panel pn = new Panel("\u2063\u2063" + L.t("p.6c90094e") + t.name(), 3);
        Sender sv = Sender.of(viewer);
        pn.add(0, "minecraft:player_head", "§f" + t.name(),
                mod.card(t.id(), t.name()).subList(1, Math.min(4, mod.card(t.id(), t.name()).size())), r -> {});
        pn.add(2, "minecraft:leather_boots", L.t("p.ea4ada80"), List.of(L.t("p.5b256fc3")),
                r -> { command(sv, new String[]{"kick", t.name(), L.t("p.c29fba5a"), L.t("p.3da7db2e")}); viewer.closePanel(); });
        pn.add(3, "minecraft:paper", L.t("p.8a00cfef"), List.of(),
                r -> command(sv, new String[]{"mute", t.name(), "10m", L.t("p.c29fba5a"), L.t("p.2fa92e95")}));
        pn.add(4, "minecraft:book", L.t("p.a9c76865"), List.of(),
                r -> command(sv, new String[]{"mute", t.name(), "1h", L.t("p.c29fba5a"), L.t("p.2fa92e95")}));
        pn.add(5, "minecraft:feather", L.t("p.e0733be3"), List.of(), r -> command(sv, new String[]{"unmute", t.name()}));
        pn.add(6, "minecraft:bell", L.t("p.dd730831"), List.of(L.t("p.64dfb3f5")),
                r -> command(sv, new String[]{"warn", t.name(), L.t("p.c29fba5a"), L.t("p.2fa92e95"), L.t("p.2f05eb04")}));
        pn.add(11, "minecraft:red_wool", L.t("p.49ec1ec3"), List.of(),
                r -> { command(sv, new String[]{"ban", t.name(), "1d", L.t("p.c29fba5a"), L.t("p.2fa92e95")}); viewer.closePanel(); });
        pn.add(12, "minecraft:red_concrete", L.t("p.0c4449f2"), List.of(),
                r -> { command(sv, new String[]{"ban", t.name(), "7d", L.t("p.c29fba5a"), L.t("p.2fa92e95")}); viewer.closePanel(); });
        // The permanent ban tile only acts on a right-click.
        pn.add(13, "minecraft:tnt", L.t("p.a618d192"), List.of(L.t("p.85b7c515")),
                r -> { if (r) { command(sv, new String[]{"ban", t.name(), "perm", L.t("p.c29fba5a"), L.t("p.2fa92e95")}); viewer.closePanel(); } });
        pn.add(15, "minecraft:chest", L.t("p.5052f281"), List.of(),
                r -> { if (!host.inventory(viewer, t)) viewer.send(L.t("p.c4f87df9")); });
        pn.add(16, "minecraft:ender_pearl", L.t("p.4e6c2b0a"), List.of(),
                r -> { viewer.closePanel(); viewer.teleport(t.world(), t.x() + 0.5, t.y(), t.z() + 0.5); });
        // Right-click sets creative, left-click survival.
        pn.add(20, "minecraft:grass_block", L.t("p.1965ff02"), List.of(L.t("p.37167535")),
                r -> t.gamemode(r ? "creative" : "survival"));
        pn.add(21, "minecraft:ender_eye", L.t("p.cb76f6ae"), List.of(), r -> t.gamemode("spectator"));
        // Group cycling on the name tag: rotates through the loaded group order.
        List<String> gs = new ArrayList<>(perms.groups().keySet());
        String cur = perms.groupOf(t.id());
        pn.add(23, "minecraft:name_tag", L.t("p.7c7171c3")+ cur,
                List.of(L.t("p.ff75c445")+ String.join(" → ", gs) + ")"), r -> {
                    if (!can(viewer, "crux.perms")) { viewer.send(L.t("p.d0c08e18")); return; }
                    // Cycles to the next group in key order and wraps to the first; if the current
                    // group is not in the list, indexOf gives −1 and the first group is chosen.
                    String next = gs.get((gs.indexOf(cur) + 1) % gs.size());
                    perms.setGroup(t.id(), t.name(), next);
                    nameplate(t);
                    playerPanel(viewer, t); // re-render with the new group
                });
        pn.add(26, "minecraft:arrow", L.t("p.61d7a02d"), List.of(),
                r -> mainPanel(viewer, panelPage.getOrDefault(viewer.id(), 0)));
        host.openPanel(viewer, pn);
    }

    // ---- Tab completion -------------------------------------------------------------------

    public static final List<String> SUBS = List.of(
            // Core Crux verbs.
            "panel", "kick", "ban", "unban", "mute", "unmute", "warn", "info",
            "bans", "mutes", "group", "perm", "maintenance", "region", "wand", "inspect",
            "log", "rollback", "tps", "lag", "save", "restart", "crash", "world", "pregen",
            "sel", "set", "replace", "walls", "copy", "paste", "undo", "pos1", "pos2",
            "join", "leave", "queue", "next", "raffle", "rotate", "teams", "vote", "broadcast", "stream",
            "discord", "report", "users", "notice", "features", "reload",
            // Extras and other verbs.
            "money", "bal", "pay", "eco", "home", "sethome", "delhome", "homes", "warp", "setwarp",
            "delwarp", "warps", "spawn", "setspawn", "tpa", "tpaccept", "tpdeny", "kit", "clear",
            "backup", "shop", "buy", "chunks", "link", "testserver", "model");

    /** Top-level completion set = SUBS plus each module's own commands. */
    public static final List<String> ALL_SUBS = java.util.stream.Stream.concat(
            SUBS.stream(), Modules.commands().stream()).distinct().toList();
    /** ALL_SUBS without kick, ban, clear, reload, list, save and link. */
    public static final List<String> SHORT = ALL_SUBS.stream()
            .filter(c -> !List.of("kick", "ban", "clear", "reload", "list", "save", "link").contains(c)).toList();

    /**
     * First word: matching verbs from ALL_SUBS. Second word of the listed player verbs: online
     * names. Third word of group: group names. Any other case goes to the enabled module that owns
     * the verb, found through the shared Modules.ALL index.
     */
    public List<String> complete(Sender s, String[] a) {
        List<String> out = new ArrayList<>();
        if (a.length == 1) {
            for (String c : ALL_SUBS)
                if (c.startsWith(a[0].toLowerCase())) out.add(c);
        } else if (a.length == 2 && List.of("kick", "ban", "unban", "mute", "unmute", "warn", "info", "group", "perm", "panel")
                .contains(a[0].toLowerCase())) {
            // Online names are matched case-insensitively but returned as spelled in the game.
            for (CPlayer p : host.players())
                if (p.name().toLowerCase().startsWith(a[1].toLowerCase())) out.add(p.name());
        } else if (a.length == 3 && a[0].equalsIgnoreCase("group")) {
            // Group names are matched against the lowercased input as stored.
            for (String g : perms.groups().keySet())
                if (g.startsWith(a[2].toLowerCase())) out.add(g);
        } else if (a.length > 1) {
            // A module's own commands complete through that module.
            for (int i = 0; i < modules.size(); i++)
                if (modules.get(i).on() && Modules.ALL.get(i).commands().contains(a[0].toLowerCase()))
                    out.addAll(modules.get(i).complete(this, s, a));
        }
        return out;
    }
}
