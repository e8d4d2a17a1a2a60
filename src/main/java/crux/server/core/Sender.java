/*
 * Hides whether a command came from a player or the console, so modules can reply through one
 * interface. of forwards the name and messages to the player, while console uses a localized name,
 * strips color codes through Store.strip and returns null from player(), which commands use to
 * detect the console.
 */
package crux.server.core;

import java.util.function.Consumer;

/** Источник команды: либо игрок, либо консоль. */
public interface Sender {
    String name();
    void send(String message);
    /** Для игрока — он сам, для консоли null. */
    CPlayer player();

    static Sender of(CPlayer p) {
        return new Sender() {
            public String name() { return p.name(); }
            public void send(String m) { p.send(m); }
            public CPlayer player() { return p; }
        };
    }

    /** Консоль: сообщения уходят в {@code out} без цветовых кодов. */
    static Sender console(Consumer<String> out) {
        return new Sender() {
            public String name() { return L.t("p.f3d56a14"); }
            // The message is stripped on every send, so color codes never reach the console
            // output.
            public void send(String m) { out.accept(Store.strip(m)); }
            public CPlayer player() { return null; }
        };
    }
}
