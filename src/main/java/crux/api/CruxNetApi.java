package crux.api;

import java.util.UUID;

/**
 * The proxy-side API of Crux — what a proxy plugin can reach on players anywhere in the network.
 * Get it with {@link CruxApiProvider#currentNet()}; null while the Crux proxy plugin isn't loaded.
 */
public interface CruxNetApi {

    /** The interface version. */
    int apiVersion();

    /** True if the player has the Crux client connected. */
    boolean isCruxPlayer(UUID player);

    /** An achievement-style toast; false when the player has no Crux client. */
    boolean toast(UUID player, String title, String text);

    /** A corner notification; false when the player has no Crux client. */
    boolean notify(UUID player, String text);

    /** A toast to every online player (chat for the others); returns how many got the toast. */
    int toastAll(String title, String text);

    /** A notification to every online player (chat for the others); returns how many got it. */
    int notifyAll(String text);
}
