package crux.server.core;

import com.google.gson.JsonArray;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import crux.server.CruxServerCore;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;

/**
 * Dashboard link: pairs this server with an account and polls the account API
 * over outbound HTTPS. Queued commands come back with each poll; they are run
 * and their results posted back on the next one.
 */
public final class Link {
    /**
     * The default API base; a link.json "api" entry overrides it per pairing.
     */
    private static final String API = System.getProperty("crux.api", "https://service.example");
    private static final HttpClient HTTP = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(8)).build();

    private final Crux crux;
    private final Path file, policyFile;
    /**
     * Both null means unpaired; every reader treats a pairing as present only when both are set.
     */
    private volatile String id, secret;
    private volatile String api = API;
    private volatile long nextPoll;
    /**
     * Set and cleared only by tick(), so at most one poll runs at a time even though the request
     * blocks.
     */
    private volatile boolean busy;
    /**
     * Holds the last JSON handed to setTeam, not the raw token; "" means nothing has been
     * published yet.
     */
    private volatile String lastPolicy = "";
    private volatile long policyAt;
    private volatile boolean announced;
    private volatile String motdCode;     // last code appended to the MOTD
    private volatile String baseMotd;     // the original MOTD, so the code never nests
    private volatile int ownerPlan = -1;   // linked owner's plan, for /crux link
    private volatile String lastError = "";
    /** Remote panel relay (samples, console, schedules, actions). */
    final Remote remote;
    private volatile boolean watched;
    private final ConcurrentLinkedQueue<JsonObject> results = new ConcurrentLinkedQueue<>();

    Link(Crux crux, Path dataDir) {
        this.crux = crux;
        this.file = dataDir.resolve("link.json");
        this.policyFile = dataDir.resolve("cosmetics-policy.txt");
        this.remote = new Remote(crux);
        load(Store.read(file));
    }

    private void load(JsonObject j) {
        id = Store.str(j, "id", null);
        secret = Store.str(j, "secret", null);
        api = Store.str(j, "api", API);
        // ask for the policy again on the next poll
        policyAt = 0;
    }

    private long fileStamp = -1;

    /** Re-reads link.json when it changes on disk - so a fresh pairing or an
     *  unlink takes effect WITHOUT a restart. Called from tick(); cheap (one
     *  stat), and a reload only ever happens when the file really moved. */
    private void reloadIfChanged() {
        try {
            // 0 stands for "no file", so deleting link.json counts as a change just like rewriting
            // it.
            long m = Files.exists(file) ? Files.getLastModifiedTime(file).toMillis() : 0;
            // The first call only records the stamp; the constructor has already loaded the file.
            if (fileStamp == -1) { fileStamp = m; return; }
            if (m == fileStamp) return;
            fileStamp = m;
            if (m != 0) {
                load(Store.read(file));
                nextPoll = 0;   // poll right away, don't wait out the old timer
                lastError = "";
            } else { secret = null; id = null; }
        } catch (Exception ignored) {}
    }

    /** [linkId, secret, apiBase], or null when unpaired. */
    String[] credentials() {
        // Copied to locals so the null check and the returned values see the same two reads.
        String i = id, s = secret;
        return i == null || s == null ? null : new String[]{i, s, api};
    }

    /** The account API base this server talks to. */
    String api() { return api; }

    /** Authorization header value for server-owner endpoints, or null when unpaired. */
    public String auth() {
        String i = id, s = secret;
        return i == null || s == null ? null : "CruxServer " + i + ":" + s;
    }

    /** This server's account id once paired, else null. */
    public String linkId() { return id; }

    /** The account API base this pairing talks to. */
    public String apiBase() { return api; }

    public boolean linked() { return id != null && secret != null; }

    /** Poll soon - brings a later scheduled poll forward to about 2s from now. */
    void wake() { long soon = System.currentTimeMillis() + 2000; if (linked() && nextPoll > soon) nextPoll = soon; }

    /** Main-thread tick: poll the lobby if due, one request at a time. */
    void tick() {
        long now = System.currentTimeMillis();
        // True only for ticks in the first second of each wall-clock minute, so the file is
        // re-read on every tick that lands in that second.
        if (now % 60000 < 1000) readPolicyFile();   // file-based cosmetics policy reload
        // Same windowing, for the first second of every ten.
        if (now % 10000 < 1000) reloadIfChanged();  // a new/removed link.json takes effect without a restart
        // A schedule entry that throws (a bad tz or days) must not end this fixed-rate task.
        if (linked()) try { remote.tick(); } catch (RuntimeException e) { crux.host.log("[Crux] schedule: " + e.getMessage()); }
        if (!linked() || busy || now < nextPoll) return;
        busy = true;
        try { poll(); }
        catch (Exception e) {
            // A failure with the same message as the last one is not logged again; the fields
            // still update.
            if (!String.valueOf(e.getMessage()).equals(lastError))
                crux.host.log("[Crux] " + L.t("p.link_poll_fail") + e.getMessage());
            lastError = String.valueOf(e.getMessage());
            nextPoll = System.currentTimeMillis() + 60_000;   // back off a minute, keep trying (a new link file resets this)
        } finally { busy = false; }
    }

    /** The owner's plan line for /crux link, or null while unknown. */
    String planLine() {
        int r = ownerPlan;
        // -1 means no plan reported yet; 0..3 index the color array below.
        if (!linked() || r < 0 || r > 3) return null;
        String[] color = {"§f", "§d", "§9", "§5"};
        return L.t("p.plan_line").replace("{0}", color[r] + L.t("p.plan_" + r));
    }

    void command(Sender sender, String[] args) {
        if (sender.player() != null && !crux.need(sender, "crux.link")) return;
        if (args.length < 2) {
            sender.send("§c[Crux] §f" + (linked()
                ? L.t("p.link_linked") + id : L.t("p.link_none")));
            if (linked()) {
                String plan = planLine();
                if (plan != null) sender.send(plan);
            }
            sender.send(L.t("p.link_usage"));
            return;
        }
        if (args[1].equalsIgnoreCase("off")) {
            // Cleared in memory first, so tick() stops polling even if the delete fails.
            secret = null; id = null;
            try { Files.deleteIfExists(file); } catch (Exception ignored) {}
            publishPolicy(null);   // strip the cosmetics badges
            sender.send("§c[Crux] §f" + L.t("p.link_off"));
            return;
        }
        // Upper-cased with everything but A-Z and 0-9 stripped, e.g. "ab-12 cd" becomes "AB12CD".
        String code = args[1].toUpperCase(Locale.ROOT).replaceAll("[^A-Z0-9]", "");
        sender.send("§c[Crux] §f" + L.t("p.link_trying"));
        // The HTTP call blocks, so pairing runs off the main thread and every reply to the sender
        // goes back through runSync.
        CompletableFuture.runAsync(() -> {
            try {
                JsonObject body = new JsonObject();
                body.addProperty("code", code);
                body.addProperty("loader", crux.host.kind());
                body.addProperty("plugin", version());
                JsonObject res = post("/v1/server/pair", body, null);
                if (!res.has("id")) {
                    crux.host.runSync(() -> sender.send("§c[Crux] §f§c" + Store.str(res, "error", L.t("p.link_fail"))));
                    return;
                }
                id = res.get("id").getAsString();
                secret = res.get("secret").getAsString();
                var save = new JsonObject();
                save.addProperty("id", id);
                save.addProperty("secret", secret);
                if (!API.equals(api)) save.addProperty("api", api);   // persist a non-default API base so a restart keeps it
                Store.write(file, save);
                // Poll on the next tick instead of waiting out an old timer.
                nextPoll = 0;
                crux.host.runSync(() -> sender.send("§c[Crux] §f§a" + L.t("p.link_ok") + Store.str(res, "name", "")));
            } catch (Exception ex) {
                crux.host.runSync(() -> sender.send("§c[Crux] §f§c" + L.t("p.link_fail") + " (" + ex.getMessage() + ")"));
            }
        });
    }

    /* -- poll cycle ----------------------------------------------------- */

    /** The server's resource pack from `server.properties` as {url, sha1[, id]}.
     *  Null unless an http(s) URL with a valid SHA-1 is configured. */
    private JsonObject resourcePack() {
        var path = crux.host.root().resolve("server.properties");
        if (!Files.exists(path)) return null;
        var props = new Properties();
        try (var r = Files.newBufferedReader(path, StandardCharsets.ISO_8859_1)) {
            props.load(r);
        } catch (IOException e) { return null; }
        String url = props.getProperty("resource-pack", "").trim();
        String sha1 = props.getProperty("resource-pack-sha1", "").trim().toLowerCase(Locale.ROOT);
        // Both an http(s) URL and a 40-hex-digit SHA-1 are required, or no pack is reported.
        if ((!url.startsWith("https://") && !url.startsWith("http://"))
            || !sha1.matches("[0-9a-f]{40}")) return null;
        JsonObject o = new JsonObject();
        o.addProperty("url", url);
        o.addProperty("sha1", sha1);
        String id = props.getProperty("resource-pack-id", "").trim();
        if (!id.isEmpty()) o.addProperty("id", id);
        return o;
    }

    private void poll() throws Exception {
        JsonObject body = new JsonObject();
        JsonObject st = new JsonObject();
        // Players are read on the main thread.
        var pl = new CompletableFuture<JsonArray>();
        crux.host.runSync(() -> {
            var arr = new JsonArray();
            for (CPlayer p : crux.host.players()) {
                var o = new JsonObject();
                o.addProperty("name", p.name());
                o.addProperty("uuid", p.id().toString());
                arr.add(o);
            }
            pl.complete(arr);
        });
        // Waits at most 5 s for the main thread; a timeout throws out of poll() and tick() backs
        // off a minute.
        st.add("players", pl.get(5, TimeUnit.SECONDS));
        st.addProperty("max", crux.host.maxPlayers());
        if (crux.host.tps() >= 0) st.addProperty("tps", Math.min(20, crux.host.tps()));
        if (crux.host.mspt() >= 0) st.addProperty("mspt", crux.host.mspt());
        st.addProperty("loader", crux.host.kind());
        st.addProperty("plugin", version());
        String motd = serverMotd();
        if (motd != null) st.addProperty("motd", motd);
        JsonObject rp = resourcePack();   // { url, sha1 } while configured, else an explicit JSON null
        // With server.properties present but no valid pack, an explicit null is sent; without the
        // file the key is left out.
        if (rp != null || Files.exists(crux.host.root().resolve("server.properties")))
            st.add("rp", rp == null ? JsonNull.INSTANCE : rp);
        body.add("status", st);

        // Samples go along while watched or once five have piled up;
        // the console only while watched.
        if (watched || remote.sampleCount() >= 5) body.add("samples", remote.takeSamples());
        if (watched) body.add("console", remote.takeConsole());
        body.addProperty("schedVer", remote.schedVer());

        var res = new JsonArray();
        JsonObject r; while ((r = results.poll()) != null) res.add(r);
        body.add("results", res);

        // 6 h = 21,600,000 ms since the last policy answer.
        boolean wantPolicy = System.currentTimeMillis() - policyAt > 6 * 60 * 60_000L;   // re-sync every 6h
        body.addProperty("wantPolicy", wantPolicy);

        JsonObject out;
        // A poll that fails puts the drained results back for the next one.
        try { out = post("/v1/server/poll", body, "CruxServer " + id + ":" + secret); }
        catch (Exception e) { for (var x : res) results.add(x.getAsJsonObject()); throw e; }
        // A response carrying both "error" and "commands" is still processed normally.
        if (out.has("error") && !out.has("commands")) {
            crux.host.log("[Crux] " + Store.str(out, "error", ""));
            nextPoll = System.currentTimeMillis() + 10 * 60_000;   // backing off, not spamming, on a rejection
            return;
        }
        if (!announced) { announced = true; crux.host.log("[Crux] " + L.t("p.link_online")); }
        lastError = "";   // recovered - a later failure should be logged again

        // The response says how soon to come back (2-120 s, 30 by default).
        nextPoll = System.currentTimeMillis() + Math.max(2, Math.min(120, Store.num(out, "next", 30))) * 1000;
        boolean was = watched;
        watched = out.has("watch") && out.get("watch").getAsBoolean();
        // Only on the false-to-true edge, so a panel stays watched without a repeat backfill.
        if (watched && !was) remote.recent(60);   // backfill: open on recent state, not empty
        if (out.has("schedules") && out.get("schedules").isJsonArray())
            remote.schedules((int) Store.num(out, "schedVer", 0), out.getAsJsonArray("schedules"));
        if (out.has("plan")) ownerPlan = (int) Store.num(out, "plan", -1);

        if (out.has("policy")) {
            policyAt = System.currentTimeMillis();
            var pol = out.get("policy");   // a string token, or anything else for none
            String tok = pol != null && pol.isJsonPrimitive() ? pol.getAsString() : null;
            if (tok != null) publishPolicy(tok);
            else if (!Files.exists(policyFile)) publishPolicy(null);   // no token and no local file → clear
        }

        motd(Store.str(out, "motdCode", null));

        for (var e : Store.arr(out, "commands")) {
            JsonObject cmd = e.getAsJsonObject();
            // Results land in a concurrent queue from the main thread and are drained into the
            // next poll's body.
            crux.host.runSync(() -> results.add(run(cmd)));   // game commands on the main thread
        }
    }

    /** Run one queued command against the real host; returns {id, ok, text}. */
    private JsonObject run(JsonObject cmd) {
        var result = new JsonObject();
        // A command without an id reports id 0.
        result.addProperty("id", Store.num(cmd, "id", 0));
        var out = new ArrayList<String>();
        boolean ok = true;
        try {
            switch (Store.str(cmd, "type", "")) {
                case "crux" -> {
                    String line = Store.str(cmd, "line", "").trim();
                    // A leading "crux " is dropped in any case, so "CRUX reload" and "reload" run
                    // the same.
                    if (line.toLowerCase(Locale.ROOT).startsWith("crux ")) line = line.substring(5);
                    // An empty line becomes an empty args array, not one empty argument.
                    crux.command(Sender.console(out::add), line.isEmpty() ? new String[0] : line.split("\\s+"));
                }
                case "console" -> {
                    // Runs the line as a console command.
                    crux.host.console(Store.str(cmd, "line", ""));
                    out.add(L.t("p.link_console_ran"));
                }
                case "notice" -> { String t = Store.str(cmd, "text", ""); crux.policy.notice(t); crux.host.broadcast("§c[Crux] §f" + Store.color(t)); out.add(L.t("p.link_notice_sent")); }
                case "config_get" -> out.add(Files.exists(crux.host.dataDir().resolve("config.json"))
                        ? Files.readString(crux.host.dataDir().resolve("config.json"), StandardCharsets.UTF_8) : "{}");
                case "config_set" -> { var parsed = JsonParser.parseString(Store.str(cmd, "json", "{}")); if (!parsed.isJsonObject()) throw new IllegalArgumentException("JSON"); Store.write(crux.host.dataDir().resolve("config.json"), parsed); crux.reload(); out.add(L.t("p.link_config_saved")); }
                case "action" -> out.add(remote.action(cmd));
                case "status" -> out.add(crux.host.kind() + " · " + crux.host.players().size() + "/" + crux.host.maxPlayers()
                    + (crux.host.tps() >= 0 ? String.format(Locale.ROOT, " · TPS %.1f", Math.min(20, crux.host.tps())) : ""));
                // Unknown types come back as ok=false with "?" as the text.
                default -> { ok = false; out.add("?"); }
            }
        } catch (Exception e) { ok = false; out.add(L.t("p.link_cmd_error") + e.getMessage()); }
        result.addProperty("ok", ok);
        result.addProperty("text", String.join("\n", out));
        return result;
    }

    /* -- cosmetics policy cache ----------------------------------------- */

    /** While unlinked, publishes the token from `cosmetics-policy.txt` (or
     *  none when the file is missing). */
    void readPolicyFile() {
        if (linked()) return;   // the poll pushes under a linked pairing
        try {
            String tok = Files.exists(policyFile)
                ? Files.readString(policyFile, StandardCharsets.UTF_8).trim() : null;
            publishPolicy(tok);
        } catch (Exception ignored) {}   // unreadable right now - try again next minute
    }

    /** Publishes the policy token as the `crux_cosmetics` team data,
     *  skipping a repeat of the last published value. */
    private void publishPolicy(String token) {
        // Null and empty tokens both publish "{}"; any other token becomes {"t":"<token>"}.
        String json = token == null || token.isEmpty() ? "{}" : "{\"t\":" + CruxServerCore.quote(token) + "}";
        // Skips setTeam when the JSON equals the last one published.
        if (json.equals(lastPolicy)) return;
        lastPolicy = json;
        crux.host.runSync(() -> crux.host.setTeam("crux_cosmetics", json));   // team ops on the main thread
    }

    /** Republish the cached policy, dropping the duplicate guard first; with
     *  nothing cached, re-read the policy file instead. */
    void republish() {
        String cached = lastPolicy;
        lastPolicy = "";   // force one more write regardless of the guard
        if (!cached.isEmpty()) {
            // Recovers the token from the cached JSON, so publishPolicy rebuilds exactly the same
            // value.
            String token = cached.equals("{}") ? null
                : JsonParser.parseString(cached).getAsJsonObject().get("t").getAsString();
            publishPolicy(token);
        } else {
            readPolicyFile();
        }
    }

    /** Append/clear the dashboard link code in the MOTD. The original MOTD
     *  is captured once and never nested. */
    private void motd(String code) {
        // Null and equal codes count as unchanged, so the MOTD is set only on a real change.
        if (code == null ? motdCode == null : code.equals(motdCode)) return;   // unchanged
        // Captured on first use only, and the properties file keeps the unmodified MOTD, so the
        // code is never appended twice.
        if (baseMotd == null) baseMotd = serverMotd() == null ? "A Minecraft Server" : serverMotd();
        motdCode = code;
        // E.g. base "Hi" with code "X1" gives "Hi §8X1"; a null code restores the base.
        String text = code == null ? baseMotd : baseMotd + " §8" + code;
        crux.host.runSync(() -> crux.host.motd(text));
    }

    /** The current `motd=` from server.properties, or null. */
    private String serverMotd() {
        try {
            var f = crux.host.root().resolve("server.properties");
            if (!Files.exists(f)) return null;
            var p = new Properties();
            try (var in = Files.newBufferedReader(f, StandardCharsets.UTF_8)) { p.load(in); }
            return p.getProperty("motd");
        } catch (Exception e) { return null; }
    }

    /* -- http ----------------------------------------------------------- */

    /** A signed POST to a server endpoint. Null when unlinked, on failure,
     *  or when the response carries an error. */
    JsonObject call(String path, JsonObject body) {
        String i = id, s = secret;
        if (i == null || s == null) return null;
        try {
            JsonObject res = post(path, body, "CruxServer " + i + ":" + s);
            // Any "error" key turns the answer into null, even alongside other data.
            return res.has("error") ? null : res;
        } catch (Exception e) { return null; }
    }

    private JsonObject post(String path, JsonObject body, String auth) throws Exception {
        var req = HttpRequest.newBuilder(URI.create(api + path))
            .timeout(Duration.ofSeconds(15))
            .header("content-type", "application/json")
            .header("user-agent", "CruxServer/" + version())
            .header("x-crux-lang", L.lang())   // tell the API which language this server uses
            .POST(HttpRequest.BodyPublishers.ofString(body.toString(), StandardCharsets.UTF_8));
        if (auth != null) req.header("authorization", auth);
        var res = HTTP.send(req.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        // An empty body becomes {} and a non-object JSON answer an empty object; callers judge the
        // outcome from the keys present.
        var json = JsonParser.parseString(res.body().isEmpty() ? "{}" : res.body());
        return json.isJsonObject() ? json.getAsJsonObject() : new JsonObject();
    }

    static String version() {
        String v = Link.class.getPackage().getImplementationVersion();
        // "dev" when the jar manifest has no Implementation-Version.
        return v == null ? "dev" : v;
    }
}
