package crux.server.core;

import java.util.concurrent.CompletableFuture;

/**
 * Facade over the JDK's built-in WebSocket client (java.net.http, Java 11+).
 * Where it is unavailable, connections fail with UnsupportedOperationException
 * and JdkWs is never referenced.
 */
abstract class Ws {
    // Java 11+ and java.net.http visible through the system class loader.
    static final boolean SUPPORTED = java() >= 11
            && has("java.net.http.WebSocket");

    interface Handler {
        default void open(Ws s) {}
        void text(Ws s, String data);
        void closed(int code, String reason);
    }

    abstract void send(String data);
    abstract void close(int code, String reason);

    /** Completes with the connected socket, or exceptionally on failure or when unsupported. */
    static CompletableFuture<Ws> open(String url, int timeoutSec, Handler h) {
        // Returning early keeps JdkWs from being loaded on runtimes that lack java.net.http.
        if (!SUPPORTED) {
            CompletableFuture<Ws> f = new CompletableFuture<>();
            f.completeExceptionally(new UnsupportedOperationException(
                    "java.net.http.WebSocket (Java 11+)"));
            return f;
        }
        return JdkWs.open(url, timeoutSec, h);
    }

    private static int java() {
        String v = System.getProperty("java.specification.version", "8");
        // "1.8" gives 8 and "17" gives 17; an unparsable value counts as 8.
        try { return Integer.parseInt(v.startsWith("1.") ? v.substring(2) : v); }
        catch (NumberFormatException e) { return 8; }
    }

    // Looks the class up through the system class loader without initializing it.
    private static boolean has(String cls) {
        // Passing false skips static initialization; catching Throwable also covers linkage
        // errors.
        try { Class.forName(cls, false, ClassLoader.getSystemClassLoader()); return true; }
        catch (Throwable e) { return false; }
    }
}
