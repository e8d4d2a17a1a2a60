package crux.api;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

/**
 * The public API of Crux — the bridge plugins use to drive the modern client.
 *
 * <p>Get the instance on enable:
 * <pre>{@code
 * CruxApi crux = CruxApi.get();   // throws if Crux isn't loaded
 * crux.toast(player, "Welcome!", "Glad to see you.");
 * }</pre>
 * Use {@link #available()} first when Crux is optional.
 */
public interface CruxApi {

    /** The interface version. */
    int API_VERSION = 11;

    /** The live instance; throws {@link IllegalStateException} if Crux isn't loaded. */
    static CruxApi get() {
        // CruxApiProvider returns null while Crux is not loaded, and that is the only case get()
        // rejects.
        CruxApi api = CruxApiProvider.current();
        // Throwing here keeps a null instance out of plugin code; call available() first when Crux
        // may be absent.
        if (api == null) throw new IllegalStateException("Crux is not loaded");
        return api;
    }

    /** True if Crux is loaded and the API is available. */
    static boolean available() {
        // Same lookup as get() without the throw, so false here means get() would throw right now.
        return CruxApiProvider.current() != null;
    }

    /** The server's API version — compare against the version you were built for. */
    int apiVersion();

    /** The installed Crux version on the server side. */
    String serverVersion();

    // ---------------------------------------------------------------------
    // Client state
    // ---------------------------------------------------------------------

    /** True if the player has the Crux client connected. */
    boolean isCruxPlayer(UUID player);

    /** The player's Crux mod version, or empty for vanilla / unknown players. */
    Optional<String> clientVersion(UUID player);

    /** All online players running Crux, mapped to their mod version. */
    Map<UUID, String> cruxPlayers();

    /**
     * Info the player's client reported (version, language, GUI scale,
     * screen size), or empty if unknown.
     */
    Optional<ClientInfo> clientInfo(UUID player);

    /** The player's badges. */
    CompletableFuture<List<String>> badges(UUID player);

    // ---------------------------------------------------------------------
    // Push — the headline, always-visible surfaces
    // ---------------------------------------------------------------------

    boolean toast(UUID player, String title, String body);            // achievement-style toast
    /**
     * Unlike toast, this has no CruxStyle overload.
     */
    boolean notify(UUID player, String message);                      // corner notification
    /**
     * Text-only shorthand; pass a CruxHud to the other overload to set anchor, bar, icon, offsets
     * or width.
     */
    boolean hud(UUID player, String id, String text);                 // single sticky HUD line
    /** Render a full {@link CruxHud} display. */
    boolean hud(UUID player, CruxHud hud);
    /**
     * Sticky line whose {@code template} is filled in again and re-sent every {@code seconds}
     * (1 to 60); at most 8 live lines a player.
     */
    boolean hudLive(UUID player, String id, String template, int seconds);
    /** Hide or offset the vanilla HUD groups. */
    boolean hudVanilla(UUID player, Collection<String> hidden,
                               Map<String, int[]> offsets);
    /** Shift the open container's slots to clear a client-drawn panel. */
    boolean inventoryOffset(UUID player, int pixels);
    /** HUD layout defaults for every Crux player. */
    void defaultHudVanilla(Collection<String> hidden, Map<String, int[]> offsets);
    /** Default container-slot offset for every Crux player. */
    void defaultInventoryOffset(int pixels);
    /**
     * Takes no id, unlike the id-based hud and hudLive calls.
     */
    boolean clearHud(UUID player);

    // ---------------------------------------------------------------------
    // Input & interaction
    // ---------------------------------------------------------------------

    /** Subscribe to Crux events. */
    void listen(CruxListener listener);
    /** Stop calling a {@link #listen} listener (e.g. when your plugin disables). */
    void unlisten(CruxListener listener);
    /**
     * Bind key {@code key} to the action {@code id}, shown as {@code label}; presses reach
     * {@link CruxListener#onKey}.
     */
    boolean registerKey(UUID player, String id, String key, String label);
    /** Clear the key bindings registered for the player. */
    boolean clearKeys(UUID player);
    /**
     * Each of these four has an overload under Styling that takes a CruxStyle for that one screen.
     */
    boolean askText(UUID player, String id, String title, String hint); // text prompt; the answer reaches onText(id)
    boolean dialog(UUID player, CruxDialog dialog);                   // server-driven dialog
    boolean menu(UUID player, CruxMenu menu);                         // styled button menu
    boolean window(UUID player, CruxWindow window);                   // styled clickable grid window

    // ---------------------------------------------------------------------
    // Styling
    // ---------------------------------------------------------------------

    /** Show a dialog/menu/window with a style for this screen. */
    boolean dialog(UUID player, CruxDialog dialog, CruxStyle style);
    /**
     * The style applies to this screen only. style(UUID, CruxStyle) sets a player's default, and
     * defaultStyle sets it for every Crux player.
     */
    boolean menu(UUID player, CruxMenu menu, CruxStyle style);
    boolean window(UUID player, CruxWindow window, CruxStyle style);
    /**
     * Styled forms exist for askText and toast but not for notify or hud.
     */
    boolean askText(UUID player, String id, String title, String hint, CruxStyle style);
    boolean toast(UUID player, String title, String body, CruxStyle style);
    /** Default panel styling for every Crux player. */
    void defaultStyle(CruxStyle style);
    /** Set the default panel styling for every dialog/menu/window you show to this player. */
    boolean style(UUID player, CruxStyle style);

    // ---------------------------------------------------------------------
    // World cues
    // ---------------------------------------------------------------------

    /** Close whatever screen the player has open. */
    boolean closeScreen(UUID player);

    /** Record that the player reached analytics step {@code step} (the funnel in analytics.json). */
    void track(UUID player, String step);

    /** Drop a world marker. */
    boolean marker(UUID player, String id, double x, double y, double z,
                           String label, int color);
    /**
     * clearMarker takes the id that was passed to marker; clearMarkers takes none.
     */
    boolean clearMarker(UUID player, String id);
    boolean clearMarkers(UUID player);

    /** Shake the camera — impacts, earthquakes, heavy footsteps. */
    boolean shake(UUID player, float strength, int ticks);

    /**
     * Camera presentation: {@code mode} first, back, front or shoulder; {@code distance} 1 to 20
     * blocks, {@code height} -2 to 4 and {@code side} -4 to 4.
     */
    boolean cameraMode(UUID player, String mode, float distance, float height,
                               float side);

    /** Hide client-drawn features. */
    default boolean blockFeatures(UUID player, Collection<String> features) { return false; }

    /** Configure the block outline (color, width). */
    default boolean blockOutline(UUID player, int rgb, float width) { return false; }
    /** Block game actions and keybinds. */
    default boolean blockInput(UUID player, Collection<String> keys) { return false; }
    /** Name tags above players within {@code distance} blocks, optionally hiding the vanilla ones. */
    default boolean nameTags(UUID player, int distance, boolean hide) { return false; }

    // ---------------------------------------------------------------------
    // Cinema & spectacle
    // ---------------------------------------------------------------------

    /** Full-screen fade to an ARGB color: fade in, hold, fade out, in ticks (600 in all at most). */
    boolean fade(UUID player, int argb, int fadeInTicks, int holdTicks, int fadeOutTicks);

    /**
     * Text over an entity, with an optional bar filled to {@code bar} (0 to 1; negative for none)
     * in {@code barColor} ({@link #clearOverlay} to remove).
     */
    boolean overlay(UUID player, int entityId, String text, int color, float bar, int barColor);
    /**
     * entityId is the same one given to overlay; clearOverlays takes none.
     */
    boolean clearOverlay(UUID player, int entityId);
    boolean clearOverlays(UUID player);

    /** Place a text label in the world. */
    boolean floatingText(UUID player, double x, double y, double z, String text, int color, long millis);

    /** Telegraph a boss attack shape (circle / cone / line). */
    boolean telegraph(UUID player, CruxRpg.Telegraph telegraph);
    /**
     * id is the id of the Telegraph record that was shown.
     */
    boolean clearTelegraph(UUID player, String id);

    /** Spawn a cosmetic effect at x,y,z (to x2,y2,z2 for line shapes) with a radius, color and count. */
    boolean effect(UUID player, String type, double x, double y, double z,
                           double x2, double y2, double z2, float radius, int color, int count);

    // ---------------------------------------------------------------------
    // RPG presentation
    // ---------------------------------------------------------------------

    /** Ability-bar HUD. */
    boolean skillBar(UUID player, List<CruxRpg.Skill> skills);

    /** Cooldown sweep drawn over a skill slot by id. */
    boolean cooldown(UUID player, String skillId, long millis);

    /** Labeled countdown timer HUD. */
    boolean timer(UUID player, String id, String label, long millis, int color);

    /** Cinematic story subtitle. */
    boolean subtitle(UUID player, String text, long holdMillis);

    /** Scripted camera cutscene. */
    boolean cutscene(UUID player, List<CruxRpg.CameraPoint> path);
    /**
     * Takes only the player, since cutscene takes no id.
     */
    boolean stopCutscene(UUID player);

    // ---------------------------------------------------------------------
    // Audio & assets
    // ---------------------------------------------------------------------

    /** Play background music {@code sound}, fading in over {@code fadeTicks}. */
    boolean music(UUID player, String sound, float volume, int fadeTicks, boolean loop);
    /**
     * Takes no music id, unlike music; fades out over {@code fadeTicks}.
     */
    boolean stopMusic(UUID player, int fadeTicks);

    /** Register a model for clients: its model JSON and its PNG texture. */
    void registerAsset(String id, String modelJson, byte[] texturePng);

    /**
     * Render a registered model over an entity in animation {@code state}; {@code replace} hides
     * the entity's own model.
     */
    boolean entityModel(UUID player, int entityId, String model, String state,
                                boolean replace, float scale);
    /**
     * Per-player counterpart of clearEntityModelAll, keyed by the entityId given to entityModel.
     */
    boolean clearEntityModel(UUID player, int entityId);

    // ---------------------------------------------------------------------
    // Server-wide model broadcasts
    // ---------------------------------------------------------------------

    /** Server-wide {@link #entityModel}. */
    void entityModelAll(int entityId, String model, String state, boolean replace, float scale);
    /** Server-wide model state change for an entity. */
    void entityModelStateAll(int entityId, String state);
    /** Server-wide {@link #clearEntityModel}. */
    void clearEntityModelAll(int entityId);

    /** Configure item tooltips (rarity separators / comparison). */
    boolean tooltips(UUID player, CruxRpg.Tooltips tooltips);
    /** Default tooltip config for every Crux player. */
    void defaultTooltips(CruxRpg.Tooltips tooltips);
    /** Configure custom chat tabs. */
    boolean chatTabs(UUID player, List<CruxRpg.ChatTab> tabs);
    /** Default chat tabs for every Crux player. */
    void defaultChatTabs(List<CruxRpg.ChatTab> tabs);

    /** Pin a world waypoint. */
    boolean waypoint(UUID player, String id, double x, double y, double z,
                     String label, int color);

    /** Outline an entity while it is within {@code distance} blocks (0 to 256). */
    boolean highlight(UUID player, int entityId, int color, int distance);
    /**
     * entityId is the one passed to highlight; clearHighlights takes none.
     */
    boolean clearHighlight(UUID player, int entityId);
    boolean clearHighlights(UUID player);

    /** Ask whether {@code player} and {@code other} are friends. */
    CompletableFuture<Boolean> areFriends(UUID player, UUID other);

    /** Register sound bytes under an id. */
    void registerSound(String id, byte[] data);
    /** Play a registered sound for the player. */
    boolean sound(UUID player, String id, float volume, float pitch);
    /** Play a registered sound at a position. */
    boolean soundAt(UUID player, String id, double x, double y, double z,
                    float volume, float pitch);
    /** The party HUD. */
    boolean party(UUID player, List<CruxRpg.PartyMember> members);

    /** The quest/objective tracker. */
    boolean quest(UUID player, CruxRpg.Quest quest);

    /** Offer a HUD setup preset. */
    boolean recommendHud(UUID player, String preset, List<CruxRpg.HudLayout> stockLayout);

    /** What a Crux client reported about itself. */
    record ClientInfo(String version, String language, int guiScale, int width, int height) {}
}
