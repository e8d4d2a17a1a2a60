package crux.server.core;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import crux.api.CruxApi;
import crux.api.CruxDialog;
import crux.api.CruxHud;
import crux.api.CruxListener;
import crux.api.CruxMenu;
import crux.api.CruxRpg;
import crux.api.CruxStyle;
import crux.api.CruxWindow;
import crux.server.CruxServerCore;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;

/** Implementation of {@link CruxApi}. Sends typed {@code api} messages.
 * Interactions first send an id, then enable only that id for one reply. */
final class ApiImpl implements CruxApi {

    private static final Pattern ID = Pattern.compile("[a-z0-9_.\\-]{1,32}");
    private static final String API = System.getProperty("crux.api", "https://api.service.example");
    private static final HttpClient HTTP =
            HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(8)).build();

    /** Outstanding request ids per player; a reply is honoured only if it was issued. */
    private static final class State {
        /** Info from the client hello. Null until the hello arrives. */
        CruxApi.ClientInfo info;
        final Map<String, Set<String>> dialogs = new HashMap<>();  // dialogId -> choice ids
        final Map<String, Set<String>> menus = new HashMap<>();   // menuId -> button ids
        final Map<String, Set<String>> windows = new HashMap<>(); // windowId -> slot and button ids
        final Set<String> asks = new HashSet<>();
        /** Key ids registered for this player. */
        final Set<String> keys = new HashSet<>();
        /** Asset id -> hash last offered to this player. */
        final Map<String, String> offered = new HashMap<>();
        /** Whether a server camera path is running, for esc cancelling it. */
        boolean camera;
        /** Live party HUD lines last sent, so they can be cleared. */
        final Set<String> partyIds = new HashSet<>();
        /** Live quest HUD lines last sent. */
        final Set<String> questIds = new HashSet<>();
        /** Lines refreshed every few seconds by a {@code {placeholder}} template. */
        final Map<String, Live> live = new LinkedHashMap<>();
        /** Last text sent per live config HUD element, so unchanged lines are
         * not re-sent every second. */
        final Map<String, String> cfgHud = new HashMap<>();
        /** Last message sent per HUD id, to suppress resending unchanged lines. */
        final Map<String, String> sentHud = new HashMap<>();
        /** Rate-limit window for inbound {@code api} messages. */
        long windowStart;
        int count;
        /** Whether this player's client answered the payload probe, so messages
         * go over the payload channel and asset chunks are bigger. */
        boolean payload;
        /** When the player joined, for the identification hold window. */
        long joinedAt;
        /** Sends held until the client identifies, replayed when the window ends. */
        final List<Runnable> waiting = new ArrayList<>();
        /** The player's own theme when they chose one, else absent. */
        CruxStyle style;
        /** Whether greet already ran, so retries don't send it twice. */
        boolean greeted;
        /** Whether the Hybrid probe was sent to this unbranded player. */
        boolean probed;
        /** Recent reports as {time, targetBits}, to cap spam. Read and written
         * under this player's monitor, like the rest of {@link State}. */
        final List<long[]> reports = new ArrayList<>();
        /** Tooltip theme set for this player, null until one is. */
        JsonObject tooltips;
        /** Chat tab groups set for this player, null until they are. */
        JsonArray chatTabs;
    }

    /** A HUD line that a server template keeps up to date on the client. */
    private static final class Live {
        final String template;
        final int every;       // refresh period, seconds
        int wait;              // tick() calls until the next refresh
        String last;
        Live(String template, int every) { this.template = template; this.every = every; }
    }

    private final Crux crux;
    private final List<CruxListener> listeners = new CopyOnWriteArrayList<>();
    private final Map<UUID, State> states = new ConcurrentHashMap<>();
    /** Operator style override, applied to every player. Null for none. */
    private volatile CruxStyle override;

    ApiImpl(Crux crux) { this.crux = crux; }

    /**
     * Creates state on first use. Lookups that must not add entries for offline ids use
     * states.get.
     */
    private State state(UUID id) { return states.computeIfAbsent(id, k -> new State()); }

    // --- Discovery -----------------------------------------------------------------

    @Override public int apiVersion() { return API_VERSION; }

    @Override public String serverVersion() {
        String v = Crux.class.getPackage() != null
                ? Crux.class.getPackage().getImplementationVersion() : null;
        // The manifest's Implementation-Version is absent when running from unpacked classes,
        // hence "dev".
        return v != null ? v : "dev";
    }

    // --- Players -------------------------------------------------------------------

    private CPlayer online(UUID id) {
        if (id == null) return null;
        for (CPlayer p : crux.host.players()) if (id.equals(p.id())) return p;
        return null;
    }

    private static final long HOLD_MS = 5000;

    /**
     * True while a player who has not identified yet is within the hold window
     * after joining. Sends to such a player are held until they identify.
     *
     * @param p the player.
     * @return whether the window is open and the player is unknown.
     */
    private boolean undecided(CPlayer p) {
        // A player already seen as a Crux client, or with any brand, is never held.
        if (crux.policy.isCruxPlayer(p.name())) return false;
        if (crux.policy.brandOf(p.name()) != null) return false;
        State s = state(p.id());
        long now = System.currentTimeMillis();
        synchronized (s) {
            // joined() normally sets this. Setting it lazily here keeps a player whose join was
            // not seen from being held forever.
            if (s.joinedAt == 0) s.joinedAt = now;
            return now - s.joinedAt < HOLD_MS;
        }
    }

    /**
     * Holds a send if the player's client is still undecided, releasing it when
     * the window closes or the player identifies.
     *
     * @param p the player the send is for.
     * @param again the send to retry.
     * @return whether the send was held.
     */
    private boolean hold(CPlayer p, Runnable again) {
        if (!undecided(p)) return false;
        State s = state(p.id());
        boolean first;
        synchronized (s) {
            first = s.waiting.isEmpty();
            // At most 64 sends wait per player. Later ones are dropped but still reported as held.
            if (s.waiting.size() < 64) s.waiting.add(again);
        }
        // Only the send that finds the queue empty schedules a flush. Later ones ride on that
        // flush.
        if (first) {
            crux.host.later(6, () -> flushWaiting(p.id()));
        }
        return true;
    }

    private void flushWaiting(UUID id) {
        State s = states.get(id);
        CPlayer p = online(id);
        // If the player is gone, or still inside the hold window, nothing runs. The queue waits
        // for the next flushWaiting, which joined() schedules once a second for six seconds, or
        // for quit() dropping the state.
        if (s == null || p == null || undecided(p)) return;
        List<Runnable> todo;
        synchronized (s) {
            // Copy and clear under the lock, then replay outside it. A replay that is held again
            // goes into the fresh, empty list and schedules its own flush.
            todo = new ArrayList<>(s.waiting);
            s.waiting.clear();
        }
        // Each replay re-enters the public method, so every check runs again. Once the player is
        // known not to run the client, sendTo and the others return false and send nothing.
        for (Runnable r : todo) safe(r);
    }

    /** The player, but only if they run the client. */
    private CPlayer cruxPlayer(UUID id) {
        CPlayer p = online(id);
        return p != null && crux.policy.isCruxPlayer(p.name()) ? p : null;
    }

    @Override public boolean isCruxPlayer(UUID player) { return cruxPlayer(player) != null; }

    @Override public Optional<String> clientVersion(UUID player) {
        // Resolved from the brand.
        CPlayer p = online(player);
        return p == null ? Optional.empty() : versionOf(p);
    }

    /** Client version from the server side brand. */
    private Optional<String> versionOf(CPlayer p) {
        String b = crux.policy.brandOf(p.name());
        // A brand of "fabric+crux/1.4.2" gives "1.4.2". 6 is the length of "+crux/".
        int i = b == null ? -1 : b.indexOf("+crux/");
        return i < 0 ? Optional.empty() : Optional.of(b.substring(i + 6));
    }

    @Override public Map<UUID, String> cruxPlayers() {
        Map<UUID, String> out = new LinkedHashMap<>();
        for (CPlayer p : crux.host.players())
            if (crux.policy.isCruxPlayer(p.name())) out.put(p.id(), versionOf(p).orElse(""));
        return out;
    }

    @Override public Optional<CruxApi.ClientInfo> clientInfo(UUID player) {
        // Looked up without creating state, so polling offline ids adds no entries.
        State s = states.get(player);
        return s == null ? Optional.empty() : Optional.ofNullable(s.info);
    }

    @Override public CompletableFuture<List<String>> badges(UUID player) {
        // The lookup key is the 32 hex digits of the UUID without dashes, and the same key is read
        // back from "players".
        String id = player.toString().replace("-", "");
        HttpRequest req = HttpRequest.newBuilder(URI.create(API + "/v1/players?uuids=" + id))
                .timeout(Duration.ofSeconds(8)).GET().build();
        return HTTP.sendAsync(req, HttpResponse.BodyHandlers.ofString()).thenApply(r -> {
            List<String> out = new ArrayList<>();
            // Any non-200 status gives an empty list. Parse and network failures end in
            // exceptionally(), also as an empty list.
            if (r.statusCode() != 200) return out;
            JsonObject players = JsonParser.parseString(r.body()).getAsJsonObject()
                    .getAsJsonObject("players");
            JsonElement e = players == null ? null : players.get(id);
            if (e != null && e.isJsonObject() && e.getAsJsonObject().has("badges"))
                for (JsonElement b : e.getAsJsonObject().getAsJsonArray("badges"))
                    if (b.isJsonPrimitive()) out.add(b.getAsString());
            return out;
        }).exceptionally(t -> new ArrayList<>());
    }

    @Override public boolean toast(UUID player, String title, String text) {
        return toast(player, title, text, null);
    }

    @Override public boolean toast(UUID player, String title, String text, CruxStyle style) {
        JsonObject o = msg("toast");
        o.addProperty("title", nn(title));
        o.addProperty("text", nn(text));
        style(o, style);
        return sendTo(player, o);
    }

    @Override public boolean notify(UUID player, String text) {
        CPlayer p = online(player);
        if (p == null) return false;
        // Held like the other senders until the client identifies.
        if (hold(p, () -> notify(player, text))) return true;
        if (crux.policy.isCruxPlayer(p.name())) {
            // Typed message for the client.
            JsonObject o = msg("notify");
            o.addProperty("text", nn(text));
            send(p, o);
        } else {
            // Other players get the text as plain chat.
            crux.host.runSync(() -> p.send(nn(text)));
        }
        return true;
    }

    // --- HUD -----------------------------------------------------------------------

    @Override public boolean hud(UUID player, String id, String text) {
        if (!id(id)) return false;
        // An empty text clears the line, so stop refreshing it from a template.
        State s = states.get(player);
        // A null or empty text also clears the line, so the tick does not bring a template back.
        if (s != null && (text == null || text.isEmpty()))
            synchronized (s) { s.live.remove(id); }
        return hud(player, CruxHud.line(id, nn(text)));
    }

    @Override public boolean hud(UUID player, CruxHud e) {
        if (e == null || !id(e.id())) return false;
        JsonObject o = msg("hud");
        o.addProperty("id", e.id());
        o.addProperty("text", nn(e.text()));
        o.addProperty("anchor", e.anchor() == null ? "top_right" : e.anchor());
        o.addProperty("color", e.color() & 0xFFFFFF);
        // A negative bar means no bar. Values above 1 are sent as 1.
        if (e.bar() >= 0) {
            o.addProperty("bar", Math.min(1f, e.bar()));
            o.addProperty("barColor", e.barColor() & 0xFFFFFF);
        }
        // Free placement. Sent only when set; otherwise the anchor places
        // the line.
        if (e.x() >= 0 && e.y() >= 0) {
            // Both coordinates must be non-negative. One alone is ignored, and the anchor places
            // the line.
            o.addProperty("x", Math.min(1f, e.x()));
            o.addProperty("y", Math.min(1f, e.y()));
        }
        if (e.icon() != null && !e.icon().isEmpty()) o.addProperty("icon", e.icon());
        // Width is sent only when positive, capped at 300.
        if (e.width() > 0) o.addProperty("width", Math.min(300, e.width()));
        State st = states.get(player);
        if (st != null) {
            // Unchanged lines are not resent. Keyed on the whole message, so a
            // moved bar or a new icon still goes.
            String key = o.toString();
            // Dedupe is skipped for players without state, so this path never creates state.
            synchronized (st) {
                if (key.equals(st.sentHud.get(e.id()))) return true;
                // At most 256 HUD ids are remembered. Lines with new ids beyond that are still
                // sent, just never deduped.
                if (st.sentHud.size() < 256 || st.sentHud.containsKey(e.id()))
                    st.sentHud.put(e.id(), key);
            }
        }
        return sendTo(player, o);
    }

    /** Forwards one stream chat line to the client. */
    void streamChat(UUID player, JsonObject line) {
        JsonObject o = msg("stream_chat");
        for (Map.Entry<String, JsonElement> e : line.entrySet())
            o.add(e.getKey(), e.getValue());
        sendTo(player, o);
    }

    /** Starts or stops the client's stream chat relay. */
    void streamRelay(UUID player, boolean chat) {
        JsonObject o = msg("stream_relay");
        o.addProperty("chat", chat);
        sendTo(player, o);
    }

    @Override public boolean inventoryOffset(UUID player, int y) {
        JsonObject o = msg("inventory");
        o.addProperty("y", Math.max(-120, Math.min(120, y)));
        return sendTo(player, o);
    }

    /** Vanilla HUD part ids the client accepts. Anything else is dropped. */
    private static final Set<String> VANILLA_PARTS = Set.of(
            "hotbar", "health", "armor", "food", "air", "crosshair", "sidebar",
            "title", "bossbar", "actionbar", "effects", "xp", "chat", "tab", "debug");

    // Server-wide defaults set through the API; null where the config applies.
    private volatile JsonObject tooltipsOverride;
    private volatile JsonArray chatTabsOverride;
    private volatile Collection<String> hudHide;
    private volatile Map<String, int[]> hudMove;
    private volatile Integer invY;

    @Override public boolean hudVanilla(UUID player, Collection<String> hide,
            Map<String, int[]> move) {
        JsonObject o = msg("hud_vanilla");
        JsonArray h = new JsonArray();
        if (hide != null) for (String p : hide) if (VANILLA_PARTS.contains(p)) h.add(p);
        o.add("hide", h);
        JsonObject m = new JsonObject();
        if (move != null) for (Map.Entry<String, int[]> en : move.entrySet()) {
            int[] d = en.getValue();
            if (!VANILLA_PARTS.contains(en.getKey()) || d == null || d.length != 2) continue;
            JsonArray a = new JsonArray();
            a.add(d[0]);
            a.add(d[1]);
            m.add(en.getKey(), a);
        }
        o.add("move", m);
        return sendTo(player, o);
    }

    @Override public boolean hudLive(UUID player, String id, String template, int seconds) {
        if (!id(id) || template == null || cruxPlayer(player) == null) return false;
        State s = state(player);
        synchronized (s) {
            // At most 8 live lines per player. Replacing an existing id is allowed at the cap and
            // restarts its period.
            if (!s.live.containsKey(id) && s.live.size() >= 8) return false;
            // The period is clamped to 1..60. A new Live replaces the old one, so its last text is
            // forgotten and the line is sent again.
            s.live.put(id, new Live(template, Math.max(1, Math.min(60, seconds))));
            return true;
        }
    }

    @Override public boolean clearHud(UUID player) {
        State s = states.get(player);
        if (s != null) synchronized (s) {
            s.live.clear();
            s.sentHud.clear();
            s.cfgHud.clear();
        }
        return sendTo(player, msg("hud_clear"));
    }

    /**
     * Refreshes the configured HUD for every Crux player. Lines the config no
     * longer has are removed per player.
     */
    private void tickConfigHud() {
        Ui ui = crux.module(Ui.class);
        if (ui == null) return;
        List<Ui.HudDef> defs = ui.hud();
        // The config changed, so every player's remembered lines are stale.
        boolean reset = ui.hudChanged;
        // Read and cleared in one pass, so a config reload resets remembered lines once, on the
        // next tick.
        ui.hudChanged = false;
        for (Map.Entry<UUID, State> en : states.entrySet()) {
            CPlayer p = online(en.getKey());
            if (p == null || !crux.policy.isCruxPlayer(p.name())) continue;
            State s = en.getValue();
            List<CruxHud> out = new ArrayList<>();
            List<String> gone = new ArrayList<>();
            synchronized (s) {
                // Clearing cfgHud below makes every configured line count as changed, so all of
                // them are resent this pass.
                if (reset) {
                    // Only lines the config no longer asks for are removed. A
                    // HUD line a mod drives with hud(player, line) must
                    // survive a config reload.
                    for (String id : s.cfgHud.keySet())
                        if (defs.stream().noneMatch(d -> d.id().equals(id)))
                            gone.add(id);
                    s.cfgHud.clear();
                }
                for (Ui.HudDef d : defs) {
                    String text = d.text().isEmpty() ? "" : crux.host.placeholders(p,
                            d.text().replace("{player}", p.name()));
                    float bar = d.bar().isEmpty() ? -1
                            : barValue(crux.host.placeholders(p, d.bar()));
                    // Dedupe key of the expanded text and bar, for example "Gold: 45|0.5". A bar
                    // of -1 means no bar.
                    String key = text + "|" + bar;
                    if (key.equals(s.cfgHud.get(d.id()))) continue;
                    s.cfgHud.put(d.id(), key);
                    out.add(new CruxHud(d.id(), text, d.anchor(), d.color(),
                            bar, d.barColor(), d.x(), d.y(), d.icon(), d.width()));
                }
            }
            // Sent outside the lock. The empty text also drops any live template with the same id.
            for (String g : gone) hud(p.id(), g, "");
            for (CruxHud h : out) hud(p.id(), h);
        }
    }

    /** A bar value from a placeholder result: a fraction like {@code 45/90}, a
     * percentage like {@code 62%}, or a bare fraction in [0,1]. */
    static float barValue(String v) {
        try {
            // Everything but digits, dot, slash and minus is stripped first, so "45/90 HP" reads
            // as 45/90 and "62%" as 62.
            v = v.replaceAll("[^0-9./-]", "");
            int slash = v.indexOf('/');
            if (slash >= 0) {
                double a = Double.parseDouble(v.substring(0, slash));
                double b = Double.parseDouble(v.substring(slash + 1));
                // "45/90" gives 0.5. A zero or negative denominator gives 0, and the result is
                // clamped to [0,1].
                return b <= 0 ? 0 : (float) Math.max(0, Math.min(1, a / b));
            }
            double d = Double.parseDouble(v);
            // Values above 1 are read as percent: "62" gives 0.62 and "150" clamps to 1. Exactly
            // "1" stays 1, and "0.8" stays 0.8.
            return (float) Math.max(0, Math.min(1, d > 1 ? d / 100 : d));
        } catch (RuntimeException e) {
            // An empty string left after stripping, or "1.2.3", throws here and shows as an empty
            // bar.
            return 0; // configured text, not worth a stack trace
        }
    }

    /**
     * Refreshes the configured HUD, then every live template whose period is
     * due, expanding placeholders server-side.
     */
    void tick() {
        tickConfigHud();
        for (Map.Entry<UUID, State> en : states.entrySet()) {
            CPlayer p = online(en.getKey());
            if (p == null) continue;
            State s = en.getValue();
            List<CruxHud> out = new ArrayList<>();
            synchronized (s) {
                for (Map.Entry<String, Live> l : s.live.entrySet()) {
                    Live v = l.getValue();
                    // `wait` counts tick() calls. A new Live starts at 0 and refreshes on its
                    // first tick. With every = 5 it then skips four ticks and refreshes on the
                    // fifth.
                    if (--v.wait > 0) continue;
                    v.wait = v.every;
                    // Placeholders are expanded by the host.
                    String text = crux.host.placeholders(p,
                            v.template.replace("{player}", p.name()));
                    // The period resets even when the text is unchanged, so an unchanged template
                    // costs no send.
                    if (text.equals(v.last)) continue;
                    v.last = text;
                    out.add(CruxHud.line(l.getKey(), text));
                }
            }
            for (CruxHud h : out) hud(p.id(), h);
        }
    }

    // --- Events, keybinds ----------------------------------------------------------

    @Override public void listen(CruxListener listener) { if (listener != null) listeners.add(listener); }
    @Override public void unlisten(CruxListener listener) { listeners.remove(listener); }

    @Override public boolean registerKey(UUID player, String id, String key, String label) {
        if (!id(id) || key == null || key.isBlank() || cruxPlayer(player) == null) return false;
        State s = state(player);
        synchronized (s) {
            if (!s.keys.contains(id) && s.keys.size() >= 16) return false;
            s.keys.add(id);
        }
        JsonObject o = msg("key");
        o.addProperty("id", id);
        o.addProperty("key", key.trim());
        o.addProperty("label", nn(label));
        return sendTo(player, o);
    }

    @Override public boolean clearKeys(UUID player) {
        State s = states.get(player);
        if (s != null) synchronized (s) { s.keys.clear(); }
        return sendTo(player, msg("keys_clear"));
    }

    // --- Interaction ---------------------------------------------------------------

    @Override public boolean askText(UUID player, String id, String title, String hint) {
        return askText(player, id, title, hint, null);
    }

    @Override public boolean askText(UUID player, String id, String title, String hint,
                                     CruxStyle style) {
        CPlayer p = online(player);
        if (p == null || !id(id)) return false;
        if (hold(p, () -> askText(player, id, title, hint, style))) return true;
        State s = state(player);
        // Recorded before sending, so a fast answer finds the ask. The non-Crux path below answers
        // through the same "i" reply.
        synchronized (s) { s.asks.add(id); }
        if (crux.policy.isCruxPlayer(p.name())) {
            JsonObject o = msg("ask");
            o.addProperty("id", id);
            o.addProperty("title", nn(title));
            o.addProperty("hint", nn(hint));
            style(o, style);
            send(p, o);
        } else {
            // Other players: chat with a suggest button to type an answer.
            String cmd = "/crux api i " + id + " ";
            chat(p, "[" + text(nn(title)) + ",{\"text\":\" \"},"
                    + click("[✎]", cmd, "suggest_command", 0xE0314B) + "]");
        }
        return true;
    }

    @Override public boolean dialog(UUID player, CruxDialog d) {
        return dialog(player, d, null);
    }

    @Override public boolean dialog(UUID player, CruxDialog d, CruxStyle style) {
        CPlayer p = online(player);
        if (p == null || d == null || !id(d.id()) || d.choices() == null) return false;
        if (hold(p, () -> dialog(player, d, style))) return true;
        Set<String> ids = new HashSet<>();
        JsonArray choices = new JsonArray();
        for (CruxDialog.Choice c : d.choices()) {
            // Only the first 6 valid choices are kept. Null or badly named ones are skipped
            // silently.
            if (c == null || !id(c.id()) || choices.size() >= 6) continue;
            ids.add(c.id());
            JsonArray one = new JsonArray();
            one.add(c.id());
            one.add(nn(c.label()));
            choices.add(one);
        }
        State s = state(player);
        // A new dialog with the same id replaces the allowed choice set.
        synchronized (s) { s.dialogs.put(d.id(), ids); }
        if (crux.policy.isCruxPlayer(p.name())) {
            JsonObject o = msg("dialog");
            o.addProperty("id", d.id());
            o.addProperty("speaker", nn(d.speaker()));
            o.addProperty("text", nn(d.text()));
            o.add("choices", choices);
            style(o, style);
            send(p, o);
        } else {
            StringBuilder line = new StringBuilder("[").append(
                    text("§6" + nn(d.speaker()) + "§r  " + nn(d.text())));
            for (JsonElement c : choices) {
                JsonArray a = c.getAsJsonArray();
                line.append(",{\"text\":\"  \"},").append(click("[" + a.get(1).getAsString() + "]",
                        "/crux api c " + d.id() + " " + a.get(0).getAsString(), "run_command", 0x55FF55));
            }
            chat(p, line.append("]").toString());
        }
        return true;
    }

    @Override public boolean menu(UUID player, CruxMenu m) { return menu(player, m, null); }

    @Override public boolean menu(UUID player, CruxMenu m, CruxStyle style) {
        CPlayer p = online(player);
        if (p == null || m == null || !id(m.id()) || m.buttons() == null) return false;
        if (hold(p, () -> menu(player, m, style))) return true;
        Set<String> ids = new HashSet<>();
        JsonArray buttons = new JsonArray();
        for (CruxMenu.Button b : m.buttons()) {
            if (b == null || !id(b.id()) || buttons.size() >= 24) continue;
            ids.add(b.id());
            JsonArray one = new JsonArray();
            one.add(b.id());
            one.add(nn(b.label()));
            one.add(nn(b.tooltip()));
            one.add(nn(b.icon()));
            buttons.add(one);
        }
        State s = state(player);
        synchronized (s) { s.menus.put(m.id(), ids); }
        if (crux.policy.isCruxPlayer(p.name())) {
            JsonObject o = msg("menu");
            o.addProperty("id", m.id());
            o.addProperty("title", nn(m.title()));
            o.addProperty("text", nn(m.text()));
            o.add("buttons", buttons);
            style(o, style);
            send(p, o);
        } else {
            chat(p, "[" + text("§6" + nn(m.title())
                    + (m.text() == null || m.text().isEmpty() ? "" : "§7  " + m.text())) + "]");
            StringBuilder line = new StringBuilder("[{\"text\":\"\"}");
            for (JsonElement b : buttons) {
                JsonArray a = b.getAsJsonArray();
                line.append(",").append(click("[" + a.get(1).getAsString() + "]",
                        "/crux api m " + m.id() + " " + a.get(0).getAsString(), "run_command", 0x55FF55))
                        .append(",{\"text\":\" \"}");
            }
            chat(p, line.append("]").toString());
        }
        return true;
    }

    @Override public boolean window(UUID player, CruxWindow w) { return window(player, w, null); }

    @Override public boolean window(UUID player, CruxWindow w, CruxStyle style) {
        CPlayer p = online(player);
        if (p == null || w == null || !id(w.id()) || w.slots() == null) return false;
        if (hold(p, () -> window(player, w, style))) return true;
        Set<String> ids = new HashSet<>();
        JsonArray slots = new JsonArray();
        for (CruxWindow.Slot sl : w.slots()) {
            // At most 162 slots, 8 buttons and 24 side lines of 80 characters. Slot and button ids
            // share one set, so a "w" reply does not say which kind was clicked.
            if (sl == null || !id(sl.id()) || slots.size() >= 162) continue;
            ids.add(sl.id());
            JsonArray one = new JsonArray();
            one.add(sl.id());
            one.add(nn(sl.item()));
            one.add(String.valueOf(Math.max(0, sl.count())));
            one.add(nn(sl.name()));
            one.add(sl.lore() == null ? "" : String.join("\n", sl.lore()));
            one.add(sl.highlight() ? "1" : "0");
            slots.add(one);
        }
        JsonArray buttons = new JsonArray();
        if (w.buttons() != null) for (CruxMenu.Button b : w.buttons()) {
            if (b == null || !id(b.id()) || buttons.size() >= 8) continue;
            ids.add(b.id());
            JsonArray one = new JsonArray();
            one.add(b.id());
            one.add(nn(b.label()));
            one.add(nn(b.tooltip()));
            one.add(nn(b.icon()));
            buttons.add(one);
        }
        JsonArray side = new JsonArray();
        if (w.side() != null) for (String line : w.side()) {
            if (line == null || side.size() >= 24) continue;
            side.add(cut(line, 80));
        }
        State s = state(player);
        synchronized (s) { s.windows.put(w.id(), ids); }
        if (crux.policy.isCruxPlayer(p.name())) {
            JsonObject o = msg("window");
            o.addProperty("id", w.id());
            o.addProperty("title", nn(w.title()));
            o.addProperty("cols", Math.max(1, Math.min(9, w.columns())));
            o.add("slots", slots);
            o.add("side", side);
            o.add("buttons", buttons);
            o.addProperty("stay", w.stayOpen());
            style(o, style);
            send(p, o);
        } else {
            // Chat fallback: title, side lines, then one click button per
            // labelled slot and per window button.
            chat(p, "[" + text("§6" + nn(w.title())) + "]");
            for (JsonElement line : side)
                chat(p, "[" + text("§7" + line.getAsString()) + "]");
            StringBuilder row = new StringBuilder("[{\"text\":\"\"}");
            int n = 0;
            for (JsonElement e : slots) {
                JsonArray a = e.getAsJsonArray();
                String label = a.get(3).getAsString().isEmpty() ? a.get(1).getAsString() : a.get(3).getAsString();
                // n only grows for labelled slots, so at most 30 slot buttons go into the chat
                // line.
                if (label.isEmpty() || n++ >= 30) continue;  // chat width guard
                row.append(",").append(click("[" + label.replaceAll("[§&][0-9a-fk-or]", "") + "]",
                        "/crux api w " + w.id() + " " + a.get(0).getAsString(), "run_command", 0x55FF55))
                        .append(",{\"text\":\" \"}");
            }
            for (JsonElement e : buttons) {
                JsonArray a = e.getAsJsonArray();
                row.append(",").append(click("[" + a.get(1).getAsString() + "]",
                        "/crux api w " + w.id() + " " + a.get(0).getAsString(), "run_command", 0xFFD24A))
                        .append(",{\"text\":\" \"}");
            }
            chat(p, row.append("]").toString());
        }
        return true;
    }

    // --- Theme ----------------------------------------------------------------------

    @Override public void defaultStyle(CruxStyle style) {
        override = style == null || style.isEmpty() ? null : style;
        resendStyles();
    }

    @Override public boolean style(UUID player, CruxStyle style) {
        CPlayer p = online(player);
        if (p == null) return false;
        State s = state(player);
        synchronized (s) { s.style = style == null || style.isEmpty() ? null : style; }
        return sendTo(player, styleMsg(player));
    }

    /** Builds {@code ui_style}: the global config, then the operator override, then the player's own. */
    private JsonObject styleMsg(UUID player) {
        JsonObject o = msg("ui_style");
        Ui ui = crux.module(Ui.class);
        if (ui != null) for (Map.Entry<String, JsonElement> e : ui.style().entrySet())
            o.add(e.getKey(), e.getValue());
        CruxStyle over = override;
        // Later puts win: config, then operator override, then the player's own style.
        if (over != null) Ui.put(o, over.values());
        State s = states.get(player);
        CruxStyle mine = s == null ? null : s.style;
        if (mine != null) Ui.put(o, mine.values());
        return o;
    }

    /** Resends style, layout, tooltips and chat tabs to every Crux player. */
    void resendStyles() {
        for (CPlayer p : crux.host.players())
            if (crux.policy.isCruxPlayer(p.name())) { send(p, styleMsg(p.id())); sendLayout(p, true); sendExtras(p, true); }
    }

    // --- Tooltips, chat tabs, pushes ------------------------------------------------

    private static JsonObject tooltipsJson(CruxRpg.Tooltips t) {
        JsonObject o = new JsonObject();
        // "on" is true when either rarity or compare is enabled. A null theme sends only "on":
        // false.
        o.addProperty("on", t != null && t.rarity() || t != null && t.compare());
        if (t == null) return o;
        o.addProperty("compare", t.compare());
        if (!t.rarity()) o.addProperty("rarity", false);
        if (t.colors() != null && !t.colors().isEmpty()) {
            JsonObject c = new JsonObject();
            // Every colour is written in its full six digit hex form.
            t.colors().forEach((k, v) -> {
                // At most 64 colours. Alpha is dropped, so 0xFF8800 becomes "#FF8800".
                if (k != null && v != null && c.size() < 64)
                    c.addProperty(k, String.format("#%06X", v & 0xFFFFFF));
            });
            o.add("colors", c);
        }
        return o;
    }

    private static JsonArray chatTabsJson(List<CruxRpg.ChatTab> tabs) {
        JsonArray a = new JsonArray();
        if (tabs == null) return a;
        for (CruxRpg.ChatTab t : tabs) {
            if (t == null || !id(t.id()) || a.size() >= 8) continue;
            JsonArray row = new JsonArray();
            row.add(t.id());
            // Up to 8 tabs. An empty label falls back to the id, the match is cut to 128
            // characters and the send text to 64.
            row.add(nn(t.label()).isEmpty() ? t.id() : cut(t.label(), 24));
            row.add(cut(nn(t.match()), 128));
            row.add(cut(nn(t.send()), 64));
            a.add(row);
        }
        return a;
    }

    /**
     * Pushes tooltips and chat tabs. A per-player setting wins, then a global
     * {@link CruxApi#defaultTooltips} or {@link CruxApi#defaultChatTabs}
     * push, then the Ui config. Unless forced, nothing is sent when neither
     * has anything.
     */
    private void sendExtras(CPlayer p, boolean force) {
        State s = states.get(p.id());
        Ui ui = crux.module(Ui.class);
        JsonObject tt = s != null && s.tooltips != null ? s.tooltips
                : (tooltipsOverride != null ? tooltipsOverride
                : (ui == null ? null : ui.tooltips()));
        // A per-player value wins, then the global push, then the config. Forced with nothing set,
        // the client gets "on": false and an empty tab list, which turns both off.
        if (tt != null || force) {
            JsonObject o = msg("tooltip");
            if (tt == null) o.addProperty("on", false);
            else for (Map.Entry<String, JsonElement> e : tt.entrySet())
                o.add(e.getKey(), e.getValue());
            send(p, o);
        }
        JsonArray tabs = s != null && s.chatTabs != null ? s.chatTabs
                : (chatTabsOverride != null ? chatTabsOverride
                : (ui == null ? new JsonArray() : ui.chatTabs()));
        if (!tabs.isEmpty() || force) {
            JsonObject o = msg("chat_tabs");
            o.add("tabs", tabs);
            send(p, o);
        }
    }

    /**
     * Stores a player's own tooltip theme, which wins over the global one.
     *
     * @param viewer the client.
     * @param t the theme.
     * @return whether it was sent or held for the client.
     */
    @Override public boolean tooltips(UUID viewer, CruxRpg.Tooltips t) {
        CPlayer p = online(viewer);
        if (p == null) return false;
        State s = state(viewer);
        // Stored before the client check, so a held replay and a later greet send the stored
        // theme.
        synchronized (s) { s.tooltips = tooltipsJson(t); }
        // For an online player known not to run the client, hold returns false and the theme is
        // stored but not sent.
        if (cruxPlayer(viewer) == null)
            return hold(p, () -> tooltips(viewer, t));
        sendExtras(p, true);
        return true;
    }

    /**
     * Pushes a global tooltip theme, used where the player has none of their own.
     *
     * @param t the theme, or null to stop pushing one from here.
     */
    @Override public void defaultTooltips(CruxRpg.Tooltips t) {
        tooltipsOverride = t == null ? null : tooltipsJson(t);
        for (CPlayer p : crux.host.players())
            if (crux.policy.isCruxPlayer(p.name())) sendExtras(p, true);
    }

    /**
     * Stores a player's own chat tab groups, which win over the global list.
     *
     * @param viewer the client.
     * @param tabs the groups.
     * @return whether they were sent or held for the client.
     */
    @Override public boolean chatTabs(UUID viewer, List<CruxRpg.ChatTab> tabs) {
        CPlayer p = online(viewer);
        if (p == null) return false;
        State s = state(viewer);
        synchronized (s) { s.chatTabs = chatTabsJson(tabs); }
        if (cruxPlayer(viewer) == null)
            return hold(p, () -> chatTabs(viewer, tabs));
        sendExtras(p, true);
        return true;
    }

    /**
     * Pushes the global chat tab groups, used where the player has none of their own.
     *
     * @param tabs the groups, or null for none.
     */
    @Override public void defaultChatTabs(List<CruxRpg.ChatTab> tabs) {
        chatTabsOverride = tabs == null ? null : chatTabsJson(tabs);
        for (CPlayer p : crux.host.players())
            if (crux.policy.isCruxPlayer(p.name())) sendExtras(p, true);
    }

    // --- Markers, highlights --------------------------------------------------------

    @Override public boolean waypoint(UUID viewer, String id, double x, double y, double z,
                                      String label, int color) {
        if (!id(id)) return false;
        JsonObject o = msg("marker");
        o.addProperty("id", id);
        o.addProperty("x", x);
        o.addProperty("y", y);
        o.addProperty("z", z);
        o.addProperty("label", nn(label));
        o.addProperty("color", color & 0xFFFFFF);
        // A waypoint is a marker shown with a HUD arrow.
        o.addProperty("arrow", true);
        return sendTo(viewer, o);
    }

    @Override public boolean highlight(UUID viewer, int entityId, int color, int distance) {
        JsonObject o = msg("highlight");
        o.addProperty("e", entityId);
        o.addProperty("color", color & 0xFFFFFF);
        o.addProperty("distance", Math.max(0, Math.min(256, distance)));
        return sendTo(viewer, o);
    }

    @Override public boolean clearHighlight(UUID viewer, int entityId) {
        JsonObject o = msg("highlight_clear");
        o.addProperty("e", entityId);
        return sendTo(viewer, o);
    }

    @Override public boolean clearHighlights(UUID viewer) {
        return sendTo(viewer, msg("highlight_clear"));
    }

    /** Sends the vanilla HUD layout and inventory offset; {@code force} sends an empty one too. */
    private void sendLayout(CPlayer p, boolean force) {
        Ui ui = crux.module(Ui.class);
        Collection<String> hide = hudHide != null ? hudHide
                : (ui != null ? ui.vanillaHide() : List.of());
        Map<String, int[]> move = hudMove != null ? hudMove
                : (ui != null ? ui.vanillaMove() : Map.of());
        int y = invY != null ? invY
                : (ui != null ? ui.inventoryY() : 0);
        // Unless forced (a config change may have emptied it), nothing is sent when no parts are
        // hidden or moved and the offset is 0.
        if (force || !hide.isEmpty() || !move.isEmpty()) hudVanilla(p.id(), hide, move);
        if (force || y != 0) inventoryOffset(p.id(), y);
    }

    /** Sets the vanilla HUD layout for every player. */
    @Override public void defaultHudVanilla(Collection<String> hide,
                                            Map<String, int[]> move) {
        // List.copyOf and Map.copyOf reject null entries, so a null part id or offset throws here.
        hudHide = hide == null ? List.of() : List.copyOf(hide);
        hudMove = move == null ? Map.of() : Map.copyOf(move);
        for (CPlayer p : crux.host.players())
            if (crux.policy.isCruxPlayer(p.name()))
                hudVanilla(p.id(), hudHide, hudMove);
    }

    @Override public void defaultInventoryOffset(int y) {
        invY = Math.max(-120, Math.min(120, y));
        for (CPlayer p : crux.host.players())
            if (crux.policy.isCruxPlayer(p.name())) inventoryOffset(p.id(), invY);
    }

    /** Puts a style on the payload under the key the client reads, if one is set. */
    private static void style(JsonObject o, CruxStyle style) {
        if (style == null || style.isEmpty()) return;
        JsonObject st = new JsonObject();
        Ui.put(st, style.values());
        o.add("style", st);
    }

    // --- Analytics ------------------------------------------------------------------

    @Override public void track(UUID player, String step) {
        Analytics a = crux.module(Analytics.class);
        if (a != null && player != null) a.track(player, step);
    }

    // --- Generic -------------------------------------------------------------------

    @Override public boolean closeScreen(UUID player) {
        State s = states.get(player);
        if (s != null) synchronized (s) {
            s.dialogs.clear();
            s.menus.clear();
            s.asks.clear();
            s.windows.clear();
        }
        return sendTo(player, msg("close"));
    }

    // --- World markers -------------------------------------------------------------

    @Override public boolean marker(UUID player, String id, double x, double y, double z,
                                    String label, int color) {
        if (!id(id)) return false;
        JsonObject o = msg("marker");
        o.addProperty("id", id);
        o.addProperty("x", x);
        o.addProperty("y", y);
        o.addProperty("z", z);
        o.addProperty("label", nn(label));
        o.addProperty("color", color & 0xFFFFFF);
        return sendTo(player, o);
    }

    @Override public boolean clearMarker(UUID player, String id) {
        if (!id(id)) return false;
        JsonObject o = msg("marker_clear");
        o.addProperty("id", id);
        return sendTo(player, o);
    }

    @Override public boolean clearMarkers(UUID player) {
        return sendTo(player, msg("markers_clear"));
    }

    // --- Camera --------------------------------------------------------------------

    @Override public boolean cameraMode(UUID player, String mode, float distance, float height, float side) {
        JsonObject o = msg("camera_mode");
        String m = mode == null ? "first" : mode;
        o.addProperty("mode", m.equals("back") || m.equals("front") || m.equals("shoulder") ? m : "first");
        // Clamped server side as well
        o.addProperty("distance", Math.max(1f, Math.min(20f, distance)));
        o.addProperty("height", Math.max(-2f, Math.min(4f, height)));
        o.addProperty("side", Math.max(-4f, Math.min(4f, side)));
        return sendTo(player, o);
    }

    // --- Per player HUD policy -----------------------------------------------------

    /** Client features a server may block. Other ids are not sent. */
    private static final Set<String> FEATURE_IDS = Set.of(
            "freelook", "snaplook", "reach", "combo", "fullbright", "zoom",
            "autosprint", "hitbox", "time", "weather", "tnt", "waypoint",
            "minimap");

    @Override public boolean blockOutline(UUID player, int rgb, float width) {
        JsonObject o = msg("outline");
        o.addProperty("color", rgb & 0xFFFFFF);
        o.addProperty("width", Math.max(0f, Math.min(8f, width)));
        return sendTo(player, o);
    }

    /** Input ids a server may block. Other ids are not sent. */
    private static final Set<String> INPUT_IDS = Set.of(
            "move", "jump", "sneak", "sprint", "attack", "use", "pick", "drop",
            "inventory", "swap", "hotbar", "chat", "playerlist", "perspective");

    @Override public boolean blockInput(UUID player, Collection<String> keys) {
        JsonObject o = msg("input");
        JsonArray b = new JsonArray();
        // A TreeSet sorts and dedupes the ids, so the same set always gives the same message. A
        // null entry throws.
        if (keys != null)
            for (String k : new TreeSet<>(keys))
                if (INPUT_IDS.contains(k)) b.add(k);
        o.add("block", b);
        return sendTo(player, o);
    }

    @Override public boolean nameTags(UUID player, int distance, boolean hide) {
        JsonObject o = msg("nametag");
        o.addProperty("dist", Math.max(0, Math.min(64, distance)));
        o.addProperty("hide", hide);
        return sendTo(player, o);
    }

    @Override public boolean blockFeatures(UUID player, Collection<String> features) {
        JsonObject o = msg("features");
        JsonArray b = new JsonArray();
        if (features != null)
            for (String f : new TreeSet<>(features))
                if (FEATURE_IDS.contains(f)) b.add(f); // an unknown id is not sent
        o.add("block", b);
        return sendTo(player, o);
    }

    @Override public boolean shake(UUID player, float strength, int ticks) {
        JsonObject o = msg("shake");
        o.addProperty("s", Math.max(0f, Math.min(1f, strength)));
        o.addProperty("ticks", Math.max(1, Math.min(200, ticks)));
        return sendTo(player, o);
    }

    @Override public boolean fade(UUID player, int argb, int fadeInTicks, int holdTicks, int fadeOutTicks) {
        int in = Math.max(0, fadeInTicks), hold = Math.max(0, holdTicks), out = Math.max(0, fadeOutTicks);
        // Rejected rather than shortened: 20 + 500 + 100 = 620 ticks returns false.
        if (in + hold + out > 600) return false; // bounded total length
        JsonObject o = msg("fade");
        o.addProperty("c", argb);
        o.addProperty("in", in);
        o.addProperty("hold", hold);
        o.addProperty("out", out);
        return sendTo(player, o);
    }

    @Override public boolean overlay(UUID viewer, int entityId, String text, int color, float bar, int barColor) {
        JsonObject o = msg("overlay");
        o.addProperty("e", entityId);
        o.addProperty("text", nn(text));
        o.addProperty("color", color & 0xFFFFFF);
        if (bar >= 0) {
            o.addProperty("bar", Math.min(1f, bar));
            o.addProperty("barColor", barColor & 0xFFFFFF);
        }
        return sendTo(viewer, o);
    }

    @Override public boolean clearOverlay(UUID viewer, int entityId) {
        JsonObject o = msg("overlay_clear");
        o.addProperty("e", entityId);
        return sendTo(viewer, o);
    }

    @Override public boolean clearOverlays(UUID viewer) { return sendTo(viewer, msg("overlay_clear")); }

    @Override public boolean floatingText(UUID viewer, double x, double y, double z, String text, int color, long millis) {
        JsonObject o = msg("number");
        o.addProperty("x", x);
        o.addProperty("y", y);
        o.addProperty("z", z);
        o.addProperty("text", nn(text));
        o.addProperty("color", color & 0xFFFFFF);
        o.addProperty("ms", millis);
        return sendTo(viewer, o);
    }

    @Override public boolean telegraph(UUID viewer, CruxRpg.Telegraph t) {
        if (t == null || !id(t.id())) return false;
        JsonObject o = msg("tele");
        o.addProperty("id", t.id());
        o.addProperty("shape", nn(t.shape()));
        o.addProperty("x", t.x());
        o.addProperty("y", t.y());
        o.addProperty("z", t.z());
        o.addProperty("r", t.radius());
        o.addProperty("yaw", t.yaw());
        o.addProperty("angle", t.angle());
        o.addProperty("len", t.length());
        o.addProperty("w", t.width());
        o.addProperty("color", t.color() & 0xFFFFFF);
        o.addProperty("ms", t.millis());
        return sendTo(viewer, o);
    }

    @Override public boolean clearTelegraph(UUID viewer, String id) {
        JsonObject o = msg("tele_clear");
        if (id != null) o.addProperty("id", id);
        return sendTo(viewer, o);
    }

    @Override public boolean effect(UUID viewer, String type, double x, double y, double z,
            double x2, double y2, double z2, float radius, int color, int count) {
        JsonObject o = msg("fx");
        o.addProperty("type", nn(type));
        o.addProperty("x", x);
        o.addProperty("y", y);
        o.addProperty("z", z);
        o.addProperty("x2", x2);
        o.addProperty("y2", y2);
        o.addProperty("z2", z2);
        o.addProperty("r", radius);
        o.addProperty("color", color & 0xFFFFFF);
        o.addProperty("n", count);
        return sendTo(viewer, o);
    }

    @Override public boolean skillBar(UUID viewer, List<CruxRpg.Skill> skills) {
        JsonObject o = msg("skills");
        JsonArray a = new JsonArray();
        if (skills != null) for (CruxRpg.Skill k : skills) {
            if (k == null || !id(k.id()) || a.size() >= 10) continue;
            JsonArray one = new JsonArray();
            one.add(k.id());
            one.add(nn(k.icon()));
            one.add(nn(k.key()));
            a.add(one);
        }
        o.add("slots", a);
        return sendTo(viewer, o);
    }

    @Override public boolean cooldown(UUID viewer, String skillId, long millis) {
        if (!id(skillId)) return false;
        JsonObject o = msg("cooldown");
        o.addProperty("id", skillId);
        o.addProperty("ms", millis);
        return sendTo(viewer, o);
    }

    @Override public boolean timer(UUID viewer, String id, String text, long millis, int barColor) {
        if (!id(id)) return false;
        JsonObject o = msg("timer");
        o.addProperty("id", id);
        o.addProperty("text", nn(text));
        o.addProperty("ms", millis);
        o.addProperty("barColor", barColor & 0xFFFFFF);
        return sendTo(viewer, o);
    }

    @Override public boolean subtitle(UUID viewer, String text, long millis) {
        JsonObject o = msg("subtitle");
        o.addProperty("text", nn(text));
        o.addProperty("ms", millis);
        return sendTo(viewer, o);
    }

    @Override public boolean cutscene(UUID viewer, List<CruxRpg.CameraPoint> path) {
        if (path == null || path.isEmpty() || cruxPlayer(viewer) == null) return false;
        JsonObject o = msg("camera");
        JsonArray a = new JsonArray();
        for (CruxRpg.CameraPoint p : path) {
            if (p == null || a.size() >= 64) continue;   // bounded path length
            JsonArray one = new JsonArray();
            one.add(p.x());
            one.add(p.y());
            one.add(p.z());
            one.add(Float.valueOf(p.yaw()));
            one.add(Float.valueOf(p.pitch()));
            one.add(p.millis());
            a.add(one);
        }
        o.add("points", a);
        State s = state(viewer);
        // Set so that esc on the camera path ("x camera") is reported as a close.
        synchronized (s) { s.camera = true; }
        return sendTo(viewer, o);
    }

    @Override public boolean stopCutscene(UUID viewer) {
        State s = states.get(viewer);
        if (s != null) synchronized (s) { s.camera = false; }
        return sendTo(viewer, msg("camera_stop"));
    }

    @Override public boolean music(UUID viewer, String sound, float volume, int fadeTicks, boolean loop) {
        // Offered like a model, so the client can fetch a registered sound it
        // has not cached yet.
        CPlayer p = cruxPlayer(viewer);
        if (p != null && sound != null) offerAsset(p, sound);
        JsonObject o = msg("bgm");
        o.addProperty("sound", nn(sound));
        o.addProperty("volume", volume);
        o.addProperty("fade", fadeTicks);
        o.addProperty("loop", loop);
        return sendTo(viewer, o);
    }

    @Override public boolean stopMusic(UUID viewer, int fadeTicks) {
        JsonObject o = msg("bgm_stop");
        o.addProperty("fade", fadeTicks);
        return sendTo(viewer, o);
    }

    /** Sound ids loaded from the sounds folder, offered to joining clients. */
    private final Set<String> soundAssets =
            ConcurrentHashMap.newKeySet();

    @Override public void registerSound(String id, byte[] ogg) {
        // Only data starting with the Ogg magic "OggS" is accepted. Anything else is ignored
        // without a log.
        if (id(id) && ogg != null && ogg.length >= 4
                && ogg[0] == 'O' && ogg[1] == 'g' && ogg[2] == 'g' && ogg[3] == 'S') {
            // A sound has no model, only audio: stored with a sound marker as its model part.
            registerAsset(id, "{\"sound\":{}}", ogg);
            // Only an id registerAsset kept joins the set. Otherwise one sound
            // over the cap makes every joining client get offered an asset it
            // can never receive.
            if (assets.containsKey(id)) soundAssets.add(id);
        }
    }

    /** Loads the .ogg files of a folder as sounds; returns how many were kept. */
    int loadSoundFolder(Path dir) {
        // Cleared first, so sounds removed from the folder are no longer offered to joiners.
        soundAssets.clear();
        if (!Files.isDirectory(dir)) return 0;
        try (java.util.stream.Stream<Path> files = Files.list(dir)) {
            for (Path f : files.filter(x -> x.getFileName().toString().toLowerCase().endsWith(".ogg"))
                    .toList()) {
                String file = f.getFileName().toString();
                // The id is the lower-cased file name without ".ogg", so "Boss.OGG" registers as
                // "boss".
                String name = file.substring(0, file.length() - 4).toLowerCase();
                try {
                    registerSound(name, Files.readAllBytes(f));
                    if (!soundAssets.contains(name))
                        crux.host.log("Crux sounds " + file + L.t("p.effae02b"));
                } catch (IOException e) {
                    crux.host.log("Crux sounds " + file + ": " + e.getMessage());
                }
            }
        } catch (IOException e) {
            crux.host.log("Crux sounds: " + e.getMessage());
        }
        return soundAssets.size();
    }

    @Override public boolean sound(UUID viewer, String sound, float volume, float pitch) {
        return playSound(viewer, sound, volume, pitch, null);
    }

    @Override public boolean soundAt(UUID viewer, String sound,
                                     double x, double y, double z, float volume, float pitch) {
        return playSound(viewer, sound, volume, pitch, new double[] {x, y, z});
    }

    private boolean playSound(UUID viewer, String sound, float volume, float pitch, double[] at) {
        // Only a Crux client plays it; a player still identifying has it held.
        CPlayer p = cruxPlayer(viewer);
        if (p == null) {
            CPlayer q = online(viewer);
            return q != null && hold(q, () -> playSound(viewer, sound, volume, pitch, at));
        }
        // Ids longer than 96 characters are refused, with no registered-asset check.
        if (sound == null || sound.isEmpty() || sound.length() > 96) return false;
        offerAsset(p, sound);   // offers the audio first if it is a registered sound
        JsonObject o = msg("sound");
        o.addProperty("id", sound);
        // Volume is clamped to 0..4 and pitch to 0.5..2.
        o.addProperty("volume", Math.max(0f, Math.min(4f, volume)));
        o.addProperty("pitch", Math.max(0.5f, Math.min(2f, pitch)));
        if (at != null) {               // omitted for a non-positional sound
            o.addProperty("x", at[0]);
            o.addProperty("y", at[1]);
            o.addProperty("z", at[2]);
        }
        send(p, o);
        return true;
    }

    // --- Models and textures -------------------------------------------------------

    /** A packed asset: its sha-256 and the wire bytes, kept once and sent per player. */
    private record Asset(String hash, byte[] data) {}
    private final Map<String, Asset> assets = new ConcurrentHashMap<>();

    int loadModelFolder(Path dir) {
        if (!Files.isDirectory(dir)) return 0;
        int n = 0;
        try (java.util.stream.Stream<Path> files = Files.list(dir)) {
            for (Path json : files
                    .filter(f -> f.getFileName().toString().toLowerCase().endsWith(".json"))
                    .toList()) {
                String file = json.getFileName().toString();
                String name = file.substring(0, file.length() - 5).toLowerCase();
                Path png = json.resolveSibling(file.substring(0, file.length() - 5) + ".png");
                // The png must sit beside the json with the same base name, spelled as in the
                // json's file name.
                if (!id(name) || !Files.exists(png)) continue;
                try {
                    registerAsset(name, Files.readString(json), Files.readAllBytes(png));
                    if (assets.containsKey(name)) n++;
                } catch (IOException | RuntimeException e) {
                    crux.host.log("Crux model " + file + ": " + e.getMessage());
                }
            }
        } catch (IOException e) {
            crux.host.log("Crux models: " + e.getMessage());
        }
        return n;
    }

    /** UI textures loaded from the ui folder, offered to every joining Crux
     * client. Cleared on reload so a removed skin is not offered again. */
    private final Set<String> uiAssets =
            ConcurrentHashMap.newKeySet();

    /** Loads the .png files of a folder as UI textures; returns how many were kept. */
    int loadUiFolder(Path dir) {
        uiAssets.clear();
        if (!Files.isDirectory(dir)) return 0;
        try (java.util.stream.Stream<Path> files = Files.list(dir)) {
            for (Path png : files.filter(f -> f.getFileName().toString()
                    .toLowerCase().endsWith(".png")).toList()) {
                String file = png.getFileName().toString();
                String name = file.substring(0, file.length() - 4).toLowerCase();
                if (!id(name)) continue;
                try {
                    // An optional .json beside the png may give a 9-slice
                    // border, wrapped under the ui key. A UI texture needs no
                    // geometry, so the model part holds only that.
                    JsonObject ui = new JsonObject();
                    Path json = png.resolveSibling(
                            file.substring(0, file.length() - 4) + ".json");
                    if (Files.exists(json)) {
                        JsonObject j = JsonParser.parseString(Files.readString(json))
                                .getAsJsonObject();
                        // A non-numeric slice throws and is caught below, so that texture is
                        // skipped and logged.
                        if (j.has("slice"))
                            ui.addProperty("slice", j.get("slice").getAsInt());
                    }
                    JsonObject o = new JsonObject();
                    o.add("ui", ui);
                    registerAsset(name, o.toString(), Files.readAllBytes(png));
                    if (assets.containsKey(name)) uiAssets.add(name);
                } catch (IOException | RuntimeException e) {
                    crux.host.log("Crux ui " + file + ": " + e.getMessage());
                }
            }
        } catch (IOException e) {
            crux.host.log("Crux ui: " + e.getMessage());
        }
        return uiAssets.size();
    }

    @Override public void registerAsset(String id, String modelJson, byte[] texturePng) {
        if (!id(id) || modelJson == null || texturePng == null) return;
        // Packed once: a 4-byte big-endian model length, the model JSON, then
        // the texture bytes.
        byte[] j = modelJson.getBytes(StandardCharsets.UTF_8);
        // Wire layout: 4-byte big-endian model length, model JSON, texture. A 2-byte model with a
        // 100-byte texture packs to 106 bytes with header 00 00 00 02.
        byte[] data = new byte[4 + j.length + texturePng.length];
        data[0] = (byte) (j.length >>> 24);
        data[1] = (byte) (j.length >>> 16);
        data[2] = (byte) (j.length >>> 8);
        data[3] = (byte) j.length;
        System.arraycopy(j, 0, data, 4, j.length);
        System.arraycopy(texturePng, 0, data, 4 + j.length, texturePng.length);
        // Packed data over 16 MiB (16,777,216 bytes) is dropped, and any earlier asset under this
        // id stays. Callers check assets.containsKey to tell.
        if (data.length > 16 * 1024 * 1024) return;
        // The hash covers the packed bytes, so changing either the model or the texture changes it
        // and makes offerAsset offer it again.
        assets.put(id, new Asset(sha256(data), data));
    }

    @Override public boolean entityModel(UUID viewer, int entityId, String model,
                                         String state, boolean replace, float scale) {
        CPlayer p = cruxPlayer(viewer);
        if (p == null || model == null || model.isEmpty()) return false;
        offerAsset(p, model);
        JsonObject o = msg("model");
        o.addProperty("e", entityId);
        o.addProperty("asset", model);
        o.addProperty("state", state == null ? "idle" : state);
        o.addProperty("replace", replace);
        o.addProperty("scale", scale <= 0 ? 1f : scale);
        send(p, o);
        return true;
    }

    @Override public boolean clearEntityModel(UUID viewer, int entityId) {
        JsonObject o = msg("model_clear");
        o.addProperty("e", entityId);
        return sendTo(viewer, o);
    }

    /** A whole-server model: resent to joiners and on state changes. */
    private record GlobalModel(String model, String state, boolean replace, float scale) {}
    private final Map<Integer, GlobalModel> globalModels = new ConcurrentHashMap<>();

    @Override public void entityModelAll(int entityId, String model, String state,
                                         boolean replace, float scale) {
        if (model == null || model.isEmpty()) return;
        // At most 4096 entities. Updating one already listed is allowed at the cap.
        if (!globalModels.containsKey(entityId) && globalModels.size() >= 4096) return;
        GlobalModel g = new GlobalModel(model, state == null ? "idle" : state, replace,
                scale <= 0 ? 1f : scale);
        globalModels.put(entityId, g);
        for (UUID id : cruxPlayers().keySet())
            entityModel(id, entityId, g.model(), g.state(), g.replace(), g.scale());
    }

    @Override public void entityModelStateAll(int entityId, String state) {
        GlobalModel g = globalModels.get(entityId);
        // An unchanged state is not resent to everyone.
        if (g == null || state == null || state.equals(g.state())) return;
        entityModelAll(entityId, g.model(), state, g.replace(), g.scale());
    }

    @Override public void clearEntityModelAll(int entityId) {
        if (globalModels.remove(entityId) == null) return;
        for (UUID id : cruxPlayers().keySet()) clearEntityModel(id, entityId);
    }

    /** Sends every registered whole-server model to a joining player. */
    private void sendGlobalModels(CPlayer p) {
        globalModels.forEach((e, g) ->
                entityModel(p.id(), e, g.model(), g.state(), g.replace(), g.scale()));
    }

    /** Offers an asset to a player unless the same content hash was already offered. */
    private void offerAsset(CPlayer p, String model) {
        Asset a = assets.get(model);
        if (a == null) return;
        State s = state(p.id());
        synchronized (s) {
            // Already offered with this same hash: nothing to do. The hash is recorded before the
            // offer goes out, so two concurrent callers offer it once.
            if (a.hash().equals(s.offered.get(model))) return;
            s.offered.put(model, a.hash());
        }
        JsonObject o = msg("asset_offer");
        o.addProperty("id", model);
        o.addProperty("hash", a.hash());
        send(p, o);
    }

    /** An asset send being paced across calls. Holds the packed data once; a
     * resend never copies it. */
    private record AssetJob(UUID player, String id, byte[] data, int raw, int parts, int[] next) {}
    private final ArrayDeque<AssetJob> assetJobs = new ArrayDeque<>();

    /** Bytes sent per {@link #pumpAssets} call. */
    private static final int PUMP_BYTES = 512 * 1024;

    /**
     * Queues an asset to be sent in paced chunks.
     *
     * @param p the player.
     * @param id the asset id.
     */
    private void streamAsset(CPlayer p, String id) {
        Asset a = assets.get(id);
        if (a == null) return;
        State st = state(p.id());
        int raw;
        // Raw bytes per chunk. Base64 grows each by 4/3, so a chunk is 24,000 characters over
        // tellraw and 60,000 over the payload channel.
        synchronized (st) { raw = st.payload ? 45_000 : 18_000; }
        // Ceiling division. 100,000 bytes at 18,000 per chunk gives 6 parts: five full ones and
        // one of 10,000.
        int parts = (a.data().length + raw - 1) / raw;
        if (parts == 0) return;    // nothing to send
        synchronized (assetJobs) {
            assetJobs.addLast(new AssetJob(p.id(), id, a.data(), raw, parts, new int[1]));
        }
    }

    /** Sends the next chunks of the queued assets, round robin, up to the byte budget. */
    void pumpAssets() {
        int budget = PUMP_BYTES;
        synchronized (assetJobs) {
            // The budget is checked before each chunk, so one call may overshoot by up to one
            // chunk. At 45,000-byte chunks, eleven chunks leave 29,288 of 524,288 bytes, and a
            // twelfth still goes.
            while (budget > 0 && !assetJobs.isEmpty()) {
                AssetJob j = assetJobs.pollFirst();
                CPlayer p = online(j.player());
                // Leaving drops the whole job. A rejoining client has to ask again after a new
                // offer.
                if (p == null) continue;   // left mid-stream: drop the rest
                // `next` is a one-element array, so the record stays immutable while its chunk
                // counter advances between calls.
                int i = j.next()[0]++;
                int from = i * j.raw();
                int to = Math.min(j.data().length, from + j.raw());
                JsonObject o = msg("asset");
                o.addProperty("id", j.id());
                o.addProperty("part", i);
                o.addProperty("parts", j.parts());
                o.addProperty("data", Base64.getEncoder()
                        .encodeToString(Arrays.copyOfRange(j.data(), from, to)));
                send(p, o);
                budget -= to - from;
                // An unfinished job goes to the back of the queue, so several assets and players
                // share each call round robin.
                if (j.next()[0] < j.parts()) assetJobs.addLast(j);   // more to come
            }
        }
    }

    private static String sha256(byte[] b) {
        try {
            return HexFormat.of().formatHex(
                    MessageDigest.getInstance("SHA-256").digest(b));
        } catch (Exception e) { throw new IllegalStateException(e); }
    }

    // --- Party and quest --------------------------------------------------------

    @Override public boolean party(UUID viewer, List<CruxRpg.PartyMember> members) {
        CPlayer p = cruxPlayer(viewer);
        if (p == null) return false;
        State s = state(viewer);
        Set<String> now = new HashSet<>();
        int i = 0;
        if (members != null) for (CruxRpg.PartyMember m : members) {
            if (m == null || i >= 8) continue;     // a party HUD strip, not a roster
            // Ids are positional, party.0 to party.7, so reordering members just rewrites the
            // lines. A mana line uses the same id plus "m".
            String hid = "party." + i++;
            now.add(hid);
            // The name with a health bar, plus a mana bar line when given.
            hud(viewer, new CruxHud(hid, nn(m.name()), "left", 0xFFFFFF,
                    Math.max(-1, m.health()), m.health() < 0.3f ? 0xE0314B : 0x3FB950));
            // A negative mana sends no mana line, and the stale-line sweep clears any old one.
            if (m.mana() >= 0) {
                String mid = hid + "m";
                now.add(mid);
                hud(viewer, new CruxHud(mid, "", "left", 0xFFFFFF, m.mana(), 0x3B82F6));
            }
        }
        // Clear lines of members no longer listed.
        List<String> gone = new ArrayList<>();
        synchronized (s) {
            for (String old : s.partyIds) if (!now.contains(old)) gone.add(old);
            s.partyIds.clear();
            s.partyIds.addAll(now);
        }
        for (String g : gone) hud(viewer, g, "");
        return true;
    }

    @Override public boolean quest(UUID viewer, CruxRpg.Quest q) {
        CPlayer p = cruxPlayer(viewer);
        if (p == null) return false;
        State s = state(viewer);
        Set<String> now = new HashSet<>();
        // A null quest sends nothing, so the sweep below clears every quest line.
        if (q != null) {
            now.add("quest.t");
            hud(viewer, new CruxHud("quest.t", "§6" + nn(q.title()), "right", 0xFFFFFF, -1, 0));
            int i = 0;
            if (q.objectives() != null) for (String line : q.objectives()) {
                if (i >= 10) break;   // a HUD list, not a journal
                String hid = "quest." + i++;
                now.add(hid);
                hud(viewer, new CruxHud(hid, "§7- §f" + nn(line), "right", 0xFFFFFF, -1, 0));
            }
        }
        List<String> gone = new ArrayList<>();
        synchronized (s) {
            for (String old : s.questIds) if (!now.contains(old)) gone.add(old);
            s.questIds.clear();
            s.questIds.addAll(now);
        }
        for (String g : gone) hud(viewer, g, "");
        return true;
    }

    @Override public boolean recommendHud(UUID viewer, String title,
                                          List<CruxRpg.HudLayout> groups) {
        if (groups == null || groups.isEmpty()) return false;
        JsonObject o = msg("hud_layout");
        o.addProperty("title", nn(title));
        JsonArray a = new JsonArray();
        for (CruxRpg.HudLayout g : groups) {
            if (g == null || !id(g.group()) || a.size() >= 32) continue;
            JsonArray one = new JsonArray();
            one.add(g.group());
            one.add(g.enabled() ? "1" : "0");
            one.add(Float.toString(g.x()));
            one.add(Float.toString(g.y()));
            one.add(Float.toString(g.scale()));
            a.add(one);
        }
        o.add("groups", a);
        return sendTo(viewer, o);
    }

    /** Recognised report reasons. The id arrives from the player, so it is
     * checked against this set before anything uses it. */
    private static final Set<String> REPORT_REASONS = Set.of(
            "abuse", "cheat", "spam", "other");

    /** Per target: {report count, first report time}, to escalate repeated reports. */
    private final Map<UUID, long[]> reportCounts = new HashMap<>();

    /**
     * Handles a player report: resolves the target among online players,
     * rate-limits, and alerts staff. Client chosen detail is rendered with
     * styling codes stripped.
     *
     * @param p the reporter.
     * @param s this player's rate-limit state.
     * @param a the message parts: id, target, reason, and detail.
     */
    private void report(CPlayer p, State s, String[] a) {
        // a is "api rp target reason detail...", so index 3 is the reason and detail starts at 4.
        if (a.length < 4) return;
        if (!crux.policy.isCruxPlayer(p.name())) return;
        if (!REPORT_REASONS.contains(a[3])) return;   // not a reason we offer
        // Reports can be switched off server-wide.
        ApiFeatures af = crux.module(ApiFeatures.class);
        if (af != null && !af.reports()) {
            p.send(L.t("p.449e6476"));
            return;
        }
        long now = System.currentTimeMillis();
        // The target is looked up by name among online players. A reporter naming themselves is
        // ignored.
        CPlayer target = crux.host.player(a[2]);   // targets must be online
        if (target == null || target.id().equals(p.id())) return;
        synchronized (s) {
            // Reports older than an hour are forgotten. Within the last 10 minutes at most 3 are
            // taken, none twice for the same target, and at most 10 within the hour.
            s.reports.removeIf(x -> now - x[0] > 3_600_000);
            long recent = s.reports.stream().filter(x -> now - x[0] < 600_000).count();
            boolean same = s.reports.stream()
                    .anyMatch(x -> x[1] == target.id().getMostSignificantBits() && now - x[0] < 600_000);
            // Targets are compared by the top 64 bits of their UUID, the same long that is stored
            // below.
            if (same || recent >= 3 || s.reports.size() >= 10) return;
            s.reports.add(new long[] {now, target.id().getMostSignificantBits()});
        }
        // Detail loses colour codes and keeps at most 120 characters. Without a detail it is
        // empty, never null.
        String detail = a.length > 4
                ? cut(String.join(" ", Arrays.copyOfRange(a, 4, a.length))
                        .replaceAll("[§&][0-9a-fk-or]", ""), 120)
                : "";
        // Staff are told about the first report on a player, then every fifth.
        String reason = a[3];
        int count;
        synchronized (reportCounts) {
            // A target's tally restarts once its first counted report is over 10 minutes old, so
            // entries never outlive that window.
            reportCounts.values().removeIf(x -> now - x[1] > 600_000);
            long[] c = reportCounts.computeIfAbsent(target.id(), k -> new long[] {0, now});
            c[0] += 1;
            count = (int) c[0];
        }
        // Staff see reports 1, 5, 10, 15 and so on of a tally. Reports 2 to 4 are counted, logged
        // and stored but not broadcast.
        boolean shout = count == 1 || count % 5 == 0;
        String line = L.t("p.135836dd")
                + target.name() + " §7← "
                + (count > 1 ? "\u00a7e" + count + L.t("p.5187400c") + p.name() + ")" : "\u00a7f" + p.name())
                + " §7(" + reason + ")"
                + (detail.isEmpty() ? "" : " §f" + detail);
        // Staff are counted even when nothing is broadcast, so the reporter's reply reflects
        // whether anyone with the permission is online.
        int staff = 0;
        for (CPlayer q : crux.host.players())
            if (crux.can(q, "crux.reports")) { if (shout) q.send(line); staff++; }
        // Logged to the console too.
        crux.host.log("[Crux] report " + p.name() + " -> "
                + target.name() + " (" + reason + ") " + detail);
        // Offered to listeners as well.
        UUID rid = p.id(), tid = target.id();
        for (CruxListener l : listeners)
            safe(() -> l.onReport(rid, tid, reason, detail));
        // Stored with the target's id alongside the name, then forwarded.
        long rep = crux.reports.add(p.name(), target.name(), tid.toString(), reason, detail);
        crux.discord.report(rep, p.name(), target.name(), reason, detail);
        p.send(staff > 0 ? L.t("p.1c61029f") : L.t("p.ab40644e"));
    }

    @Override public CompletableFuture<Boolean> areFriends(
            UUID a, UUID b) {
        // Asked only for two different online players while the link is up.
        Link link = crux.link;
        // Same player, either offline, or no link: false at once, with no remote call.
        if (a == null || b == null || a.equals(b) || link == null
                || online(a) == null || online(b) == null)
            return CompletableFuture.completedFuture(false);
        JsonObject body = new JsonObject();
        body.addProperty("a", a.toString().replace("-", ""));
        body.addProperty("b", b.toString().replace("-", ""));
        // The call runs on the common pool. A null or missing answer is false.
        return CompletableFuture.supplyAsync(() -> {
            JsonObject r = link.call("/v1/server/friends", body);
            return r != null && r.has("friends") && r.get("friends").getAsBoolean();
        });
    }

    void receive(CPlayer p, String[] a) {
        if (p == null || a.length < 2) return;
        State s = state(p.id());
        long now = System.currentTimeMillis();
        synchronized (s) {
            // Fixed one-second window. More than 1000 ms after windowStart the counter restarts.
            // Since windowStart starts at 0, the first message always opens a window.
            if (now - s.windowStart > 1000) { s.windowStart = now; s.count = 0; }
            // The 21st message in a window and every later one is dropped before its type is read.
            // Dropped messages still count.
            if (++s.count > 20) return; // rate limit
        }
        UUID id = p.id();
        switch (a[1]) {
            case "h": {
                // A probed Hybrid player answering with a hello is branded as
                // a Crux client here.
                boolean probedNow;
                synchronized (s) { probedNow = s.probed; }
                // The brand is set here only for a player that joined() probed and that still has
                // no brand. Any other hello does not rebrand.
                if (a.length >= 7 && probedNow
                        && crux.policy.brandOf(p.name()) == null) {
                    crux.policy.brand(p.name(), "hybrid+crux/" + cut(a[2], 32));
                    greet(p.name(), p.id());
                    flushWaiting(p.id());
                }
                // This runs after the Hybrid branding above, so a freshly branded player's hello
                // is also parsed into ClientInfo on the same message.
                if (a.length >= 7 && crux.policy.isCruxPlayer(p.name())) {
                    // A trailing "p" asks for the payload channel.
                    boolean wantsPayload = "p".equals(a[a.length - 1]);
                    int end = a.length - (wantsPayload ? 1 : 0);
                    // Layout "api h version lang... scale w h [p]". With end = 7, as in "api h 1.0
                    // en_us 2.0 1920 1080", lang is a[3..4) = "en_us". end - 3 below 4 would leave
                    // no language token.
                    if (end - 3 < 4) return;  // needs at least one language token
                    try {
                        // The language may contain spaces, so rejoin it. The
                        // last three fields are the gui scale and two integers.
                        String lang = String.join(" ",
                                Arrays.copyOfRange(a, 3, end - 3));
                        CruxApi.ClientInfo info = new CruxApi.ClientInfo(
                                cut(a[2], 32), cut(lang, 16),
                                guiScale(a[end - 3]), Integer.parseInt(a[end - 2]),
                                Integer.parseInt(a[end - 1]));
                        // The payload flag goes false on every hello. Sends use tellraw until the
                        // client answers the new `pp` probe, even if it had the channel before.
                        synchronized (s) { s.info = info; s.payload = false; }
                        if (SelfTest.ON) crux.host.log("srvtest api hello payload="
                                + wantsPayload + " host=" + crux.host.canApiPayload());
                        // Probes the payload channel; the client answers with pp.
                        if (wantsPayload && crux.host.canApiPayload()) {
                            crux.host.apiPayload(p, "{\"t\":\"pp\"}".getBytes(
                                    StandardCharsets.UTF_8));
                        }
                        for (CruxListener l : listeners) safe(() -> l.onCruxJoin(id, info));
                    } catch (NumberFormatException e) {
                        // malformed hello; ignored
                    }
                }
                break;
            }
            case "rp":  // rp target reason detail...
                report(p, s, a);
                break;
            case "st": {  // st provider kind amount user text...
                // A stream event relayed by the client, for players allowed to stream.
                if (a.length < 6
                        || !crux.policy.isCruxPlayer(p.name())
                        || !crux.can(p, "crux.stream")) return;
                String sp = a[2], sk = a[3];
                // Only the listed providers and kinds pass. Anything else is dropped.
                if (!sp.matches("chzzk|twitch")
                        || !sk.matches("chat|donation|sub|cheer|follow")) return;
                long coins;
                // Amounts are clamped to 0..100,000,000. A non-number drops the event.
                try { coins = Math.max(0, Math.min(100_000_000, Long.parseLong(a[4]))); }
                catch (NumberFormatException e) { return; }
                // Underscores become spaces, and the name is cut to 32 characters before section
                // signs and control characters are stripped.
                String user = cut(a[5].replace('_', ' '), 32)
                        .replaceAll("[§\\p{Cntrl}]", "");
                String text = cut(String.join(" ", Arrays
                        .copyOfRange(a, 6, a.length)).trim(), 200)
                        .replaceAll("[§\\p{Cntrl}]", "");
                for (CruxListener l : listeners)
                    safe(() -> l.onStream(id, sp, sk, user, coins, text));
                break;
            }
            case "k": {   // k id
                if (a.length < 3) return;
                boolean known;
                // Only key ids registered for this player reach listeners.
                synchronized (s) { known = s.keys.contains(a[2]); }
                if (known) for (CruxListener l : listeners) safe(() -> l.onKey(id, a[2]));
                break;
            }
            case "c":   // c dialogId choiceId
            case "m": { // m menuId buttonId
                if (a.length < 4) return;
                boolean dialog = a[1].equals("c");
                Set<String> ok;
                synchronized (s) {
                    // Removing the entry consumes the dialog or menu, so it answers at most once.
                    // A reply with an unknown choice still uses it up, and a replayed reply then
                    // finds null.
                    ok = (dialog ? s.dialogs : s.menus).remove(a[2]);
                }
                if (ok == null || !ok.contains(a[3])) return; // unknown, replayed or forged
                for (CruxListener l : listeners)
                    safe(() -> { if (dialog) l.onDialog(id, a[2], a[3]); else l.onMenu(id, a[2], a[3]); });
                break;
            }
            case "w": {   // w windowId slotId
                if (a.length < 4) return;
                boolean fresh;
                synchronized (s) {
                    // A window is only read here, not removed. Its slots and buttons keep
                    // answering until an `x` close, closeScreen, or a new window with the same id
                    // replaces the set.
                    fresh = s.windows.getOrDefault(a[2], Set.of()).contains(a[3]);
                }
                if (fresh) for (CruxListener l : listeners) safe(() -> l.onWindow(id, a[2], a[3]));
                break;
            }
            case "i": {   // i askId text...
                if (a.length < 3) return;
                boolean asked;
                // HashSet.remove is true only for an ask that was issued and not yet answered, so
                // each ask takes exactly one text reply.
                synchronized (s) { asked = s.asks.remove(a[2]); }
                if (!asked) return;
                String text = cut(String.join(" ", Arrays.copyOfRange(a, 3, a.length)).trim(), 180);
                for (CruxListener l : listeners) safe(() -> l.onText(id, a[2], text));
                break;
            }
            case "a":   // a assetId status
                // Status 0 asks for an offered asset to be sent.
                if (a.length >= 4 && crux.policy.isCruxPlayer(p.name())) {
                    boolean offered;
                    synchronized (s) { offered = s.offered.containsKey(a[2]); }
                    // Only status "0", and only for an id offered to this player since their state
                    // was created. Each such reply queues a new paced send.
                    if (offered && a[3].equals("0")) streamAsset(p, a[2]);
                }
                break;
            case "cc":  // chunk cache protocol
                crux.chunks.receive(p, a);
                break;
            case "away":  // away 0|1
                if (a.length >= 3) crux.host.away(p, a[2].equals("1"));
                break;
            case "x": {   // x id: the client closed the screen by itself
                if (a.length < 3) return;
                boolean open;
                synchronized (s) {
                    // Single `|` rather than `||`, so all four maps drop the id even after an
                    // earlier one matched. An id used by both a dialog and a menu is then cleared
                    // from both, and the listener still hears one close.
                    open = s.dialogs.remove(a[2]) != null | s.menus.remove(a[2]) != null
                            | s.asks.remove(a[2]) | s.windows.remove(a[2]) != null;
                    // Esc on a cutscene counts as closing the camera path.
                    if (a[2].equals("camera") && s.camera) { s.camera = false; open = true; }
                }
                if (open) for (CruxListener l : listeners) safe(() -> l.onClose(id, a[2]));
                break;
            }
            default:
                break;
        }
    }

    /** Called when a player joins. The greeting is retried while the client
     * identifies; on a Hybrid host an unbranded player is probed once. */
    void joined(CPlayer p) {
        String name = p.name();
        UUID id = p.id();
        State st = state(id);
        synchronized (st) { st.joinedAt = System.currentTimeMillis(); }
        for (int sec = 1; sec <= 6; sec++)
            crux.host.later(sec, () -> { greet(name, id); flushWaiting(id); });
        // Slower retries for clients whose brand arrives late.
        for (int sec = 8; sec <= 30; sec += 2) {
            // Greet only: waiting sends were already flushed by the first six retries, which
            // happen at 1 to 6.
            crux.host.later(sec, () -> greet(name, id));
        }
        // The probe runs once, 7 units after join, and only for a player who is still online and
        // has no brand by then.
        if ("hybrid".equals(crux.host.kind())) {
            crux.host.later(7, () -> {
                CPlayer q = crux.host.player(name); if (q == null || crux.policy.brandOf(name) != null) return;
                synchronized (st) { st.probed = true; }
                // The hello goes as an argument of the translate key "crux.api" with an empty
                // fallback. A client that answers it is branded in the "h" case.
                String cmd = "tellraw " + name
                        + " {\"translate\":\"crux.api\",\"fallback\":\"\",\"with\":["
                        + CruxServerCore.quote(msg("hello").toString()) + "]}";
                crux.host.runSync(() -> crux.host.console(cmd));
            });
        }
    }

    /** Sends the first protocol messages to a Crux player. Retries may call it
     * again; the per player flag makes it run only once. */
    private void greet(String name, UUID id) {
        CPlayer q = crux.host.player(name);
        State s = states.get(id);
        // quit() removes the state, so retries scheduled after a player left do nothing.
        if (q == null || s == null || !crux.policy.isCruxPlayer(name)) return;
        synchronized (s) {
            // Set before sending, so a retry racing this call finds it set and returns.
            if (s.greeted) return;
            s.greeted = true;
        }
        send(q, msg("hello"));
        JsonObject style = styleMsg(id);
        if (style.size() > 2) send(q, style); // more than version + type
        sendLayout(q, false);
        sendGlobalModels(q);
        for (String ui : uiAssets)
            offerAsset(q, ui);
        for (String snd : soundAssets)
            offerAsset(q, snd);
        sendExtras(q, false);
    }

    /**
     * Everything per player goes here, held sends included. A rejoin starts fresh: greet runs
     * again, assets are re-offered, and payload must be probed again.
     */
    void quit(CPlayer p) { states.remove(p.id()); }

    private void safe(Runnable r) {
        try { r.run(); } catch (RuntimeException e) { crux.host.log("Crux API listener: " + e); }
    }

    // --- Wire ----------------------------------------------------------------------

    private static JsonObject msg(String type) {
        JsonObject o = new JsonObject();
        o.addProperty("v", 1);
        o.addProperty("t", type);
        return o;
    }

    /** Sends a caller-built JSON message to a Crux player. */
    public void raw(UUID player, String json) {
        CPlayer p = cruxPlayer(player);
        if (p == null) return;
        // Invalid JSON, or JSON that is not an object, throws and is dropped.
        try { send(p, JsonParser.parseString(json).getAsJsonObject()); }
        catch (RuntimeException ignored) {}   // invalid JSON is dropped
    }

    /**
     * Sends a message to a Crux player. A player still identifying has it held;
     * anyone else gets nothing.
     *
     * @param player the recipient.
     * @param o the message.
     * @return whether it was sent or held.
     */
    private boolean sendTo(UUID player, JsonObject o) {
        CPlayer p = cruxPlayer(player);
        if (p == null) {
            CPlayer q = online(player);
            return q != null && hold(q, () -> sendTo(player, o));
        }
        send(p, o);
        return true;
    }

    /** Inbound raw payload. {@code pp} answers the payload probe; anything else
     * is a normal message with spaces between its fields. */
    void receivePayload(CPlayer p, byte[] data) {
        // An empty payload or one above 32768 bytes is ignored before decoding.
        if (p == null || data == null || data.length == 0 || data.length > 32768) return;
        String text = new String(data, StandardCharsets.UTF_8);
        if ("pp".equals(text)) {
            if (SelfTest.ON) crux.host.log("srvtest api payload pp back");
            // Only Crux players get the ack.
            if (!crux.policy.isCruxPlayer(p.name())) return;
            State s = state(p.id());
            synchronized (s) { s.payload = true; }
            int vd = crux.host.viewDistance(p);
            // Chunk cache details go only to players not on the owner's local address.
            String ok = crux.chunks.on() && !ChunkCache.ownerLocal(p.ip())
                    ? "{\"t\":\"pok\",\"cc\":\"" + crux.chunks.serverId()
                        + "\",\"ch\":" + crux.host.chunkLayout()
                        + ",\"hv\":1"
                        + (vd > 0 ? ",\"vd\":" + vd : "") + "}"
                    : "{\"t\":\"pok\"}";
            crux.host.apiPayload(p, ok.getBytes(StandardCharsets.UTF_8));
            return;
        }
        // A plain single-space split, so doubled spaces give empty fields. "api" is put in front
        // so indices match receive(): a[1] is the type and a[2] the first argument.
        String[] parts = text.split(" ");
        String[] a = new String[parts.length + 1];
        a[0] = "api";
        System.arraycopy(parts, 0, a, 1, parts.length);
        receive(p, a);
    }

    /** Self-test only: tells the client to drive its GUI for the named method.
     * Not a general API. */
    void selftest(UUID player, String what, String name) {
        CPlayer p = cruxPlayer(player);
        if (p == null) return;
        JsonObject o = msg("selftest");
        o.addProperty("do", what);
        o.addProperty("name", name);
        send(p, o);
    }

    private void send(CPlayer p, JsonObject o) {
        if (SelfTest.ON) SelfTest.sent(o.get("t").getAsString());
        State s = state(p.id());
        boolean viaPayload;
        // Even with the flag set, a failed payload send falls through to tellraw, so a message is
        // not lost when the channel refuses it.
        synchronized (s) { viaPayload = s.payload; }
        // The payload channel when the client has it; a console tellraw otherwise.
        if (viaPayload
                && crux.host.apiPayload(p, o.toString().getBytes(
                        StandardCharsets.UTF_8)))
            return;
        // The JSON message rides as the quoted argument of the "crux.api" translate key.
        String cmd = "tellraw " + p.name()
                + " {\"translate\":\"crux.api\",\"with\":["
                + CruxServerCore.quote(o.toString()) + "]}";
        crux.host.runSync(() -> crux.host.console(cmd));
    }

    /** Sends raw chat components with a console tellraw. */
    private void chat(CPlayer p, String components) {
        String cmd = "tellraw " + p.name() + " " + components;
        // Run on the server thread.
        crux.host.runSync(() -> crux.host.console(cmd));
    }

    /** Plain text component JSON. */
    private static String text(String s) {
        return "{\"text\":" + CruxServerCore.quote(s) + "}";
    }

    /** A clickable component. Both casings are emitted so old and new parsers understand it. */
    private static String click(String label, String command, String action, int color) {
        String c = CruxServerCore.quote(command);
        return "{\"text\":" + CruxServerCore.quote(label) + ",\"color\":\"#"
                + String.format("%06X", color) + "\",\"clickEvent\":{\"action\":\"" + action
                + "\",\"value\":" + c + "},\"click_event\":{\"action\":\"" + action
                + "\",\"command\":" + c + "}}";
    }

    /**
     * 1 to 32 characters from lower-case letters, digits, underscore, dot and hyphen. "quest.0"
     * passes and "Quest" does not.
     */
    private static boolean id(String s) { return s != null && ID.matcher(s).matches(); }
    private static String nn(String s) { return s == null ? "" : s; }
    /**
     * "2.5" gives 2. A non-number throws NumberFormatException, which the hello handler catches.
     */
    private static int guiScale(String s) { return (int) Double.parseDouble(s); }
    /**
     * s must be non-null. Callers pass nn() results or checked strings.
     */
    private static String cut(String s, int max) { return s.length() > max ? s.substring(0, max) : s; }
}
