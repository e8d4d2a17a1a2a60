package crux.server.core;

import com.google.gson.JsonObject;

import java.util.List;

/** One feature = one class implementing this + one Modules entry. */
public interface Module {
    String id();                                 // key of its config section

    /** Reads its own config section; enabled = the master toggle. */
    void load(JsonObject section, boolean enabled);

    /**
     * Can require more than the master toggle; Motd also needs at least one line.
     */
    boolean on();

    /** Dispatch for the commands this module owns. */
    default boolean command(Crux c, Sender s, String sub, String[] args) { return false; }

    /** Tab completion for this module's commands. */
    default List<String> complete(Crux c, Sender from, String[] args) { return List.of(); }

    default void join(Crux c, CPlayer p) {}
    default void quit(Crux c, CPlayer p) {}
    /**
     * The default returns true for modules without chat handling.
     */
    default boolean chat(Crux c, CPlayer p, String message) { return true; }
    default void beforeTeleport(Crux c, CPlayer p) {}
    default void death(Crux c, CPlayer p) {}
    default void tick(Crux c) {}
    default void stop(Crux c) {}
}
