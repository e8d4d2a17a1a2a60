package crux.api;

import java.util.List;

/**
 * A styled, clickable grid window. Slots are {@link Slot}s.
 *
 * @param columns the grid width
 */
public record CruxWindow(String id, String title, int columns, List<Slot> slots,
                         List<String> side, List<CruxMenu.Button> buttons,
                         boolean stayOpen) {

    /**
     * @param item      item id to render in the slot
     * @param count     stack size
     * @param lore      tooltip lines shown under the name
     * @param highlight draw the slot highlighted
     */
    public record Slot(String id, String item, int count,
                       String name, List<String> lore, boolean highlight) {

        /** Convenience slot: one item, name + lore, not highlighted. */
        public static Slot of(String id, String item, String name, String... lore) {
            // One item (count 1), not highlighted. lore becomes an immutable List.of, so a null
            // line throws NullPointerException.
            return new Slot(id, item, 1, name, List.of(lore), false);
        }

        /** An empty slot. */
        public static Slot empty(String id) {
            // An empty slot has a blank item and name, count 0 and no lore.
            return new Slot(id, "", 0, "", List.of(), false);
        }
    }

    /** Builder entry point. */
    public static CruxWindow of(String id, String title, int columns, List<Slot> slots) {
        // No side lines, no buttons and stayOpen false; use the canonical constructor to set
        // those.
        return new CruxWindow(id, title, columns, slots, List.of(), List.of(), false);
    }
}
