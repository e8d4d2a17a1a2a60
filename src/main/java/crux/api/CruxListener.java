package crux.api;

import java.util.UUID;

/**
 * Callbacks from Crux clients — register one with {@link CruxApi#listen}.
 *
 * <p>Every method does nothing by default, so override only what you need:
 * <pre>{@code
 * CruxApi.get().listen(new CruxListener() {
 *     public void onKey(UUID player, String id) { ... }
 * });
 * }</pre>
 */
public interface CruxListener {

    /** A player's Crux client finished its handshake and reported {@code info}. */
    default void onCruxJoin(UUID player, CruxApi.ClientInfo info) { }

    /** A registered key binding {@code id} was pressed. */
    default void onKey(UUID player, String id) { }

    /** A dialog's choice was picked. */
    default void onDialog(UUID player, String dialogId, String choiceId) { }

    /** A menu's button was clicked. */
    default void onMenu(UUID player, String menuId, String buttonId) { }

    /** A window's slot or button was clicked. */
    default void onWindow(UUID player, String windowId, String slotOrButtonId) { }

    /** The player answered a text prompt. */
    default void onText(UUID player, String askId, String text) { }

    /** The player closed a Crux screen. */
    default void onClose(UUID player, String screenId) { }

    /** A player reported another player. */
    default void onReport(UUID reporter, UUID target, String reason, String detail) { }

    /** A stream event (chat, donation, sub, cheer, follow) arrived from a streamer's client. */
    default void onStream(UUID streamer, String provider, String kind, String user, long amount, String message) { }
}
