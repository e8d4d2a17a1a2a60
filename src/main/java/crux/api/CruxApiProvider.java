/*
 * Holds the two live API instances in static fields that any plugin can read through the getters;
 * nothing checks them, so a getter returns whatever was registered last, including null.
 */
package crux.api;

/** Holds the live API instances; Crux registers them on enable and clears them on disable. */
public final class CruxApiProvider {
    /**
     * Volatile, so a register call on one thread is seen by readers on any other; null until
     * registration and again after a null is registered.
     */
    private static volatile CruxApi api;
    private static volatile CruxNetApi net;

    private CruxApiProvider() { }

    /** Registers the server API; null clears it. */
    public static void register(CruxApi instance) { api = instance; }

    /** The server API, or null while Crux isn't loaded. */
    public static CruxApi current() { return api; }

    /** Registers the proxy API; null clears it. */
    public static void registerNet(CruxNetApi instance) { net = instance; }

    /** The proxy API, or null while the Crux proxy plugin isn't loaded. */
    public static CruxNetApi currentNet() { return net; }
}
