/*
 * One online player as the platform exposes it; the core code works only through these calls.
 * Optional actions report false when unsupported, while the void ones give no result.
 */
package crux.server.core;

import java.util.UUID;

/** One online player, as the platform offers it. */
public interface CPlayer {
    UUID id();
    String name();

    /** Send a chat line with legacy {@code §} colour codes. */
    void send(String legacyText);

    boolean op();

    String world();

    /** Block coordinates. */
    int x();
    int y();
    int z();

    /**
     * Takes exact coordinates, unlike the whole-number block position the getters return.
     */
    void teleport(String world, double x, double y, double z);

    void gamemode(String mode);

    int ping();

    /** A permission granted outside Crux (by the platform or another plugin). */
    boolean external(String node);

    /** The entity id, or negative when none. */
    int entityId();

    /** Each returns false when unsupported. */
    boolean fly(boolean on);
    /**
     * Like fly, these report false when the platform lacks the action.
     */
    boolean god(boolean on);
    boolean heal();
    boolean feed();

    /** Set the display name; null resets it. False when unsupported. */
    boolean nick(String displayOrNull);

    void reducedDebug(boolean on);

    /** Run a command as this player, without the slash; false when it failed. */
    boolean run(String commandWithoutSlash);

    void kick(String reason);

    /** Close an open panel or storage view; closing a storage view fires its {@code onClose}. */
    void closePanel();

    /** The player's IP address, or null. */
    String ip();
}
