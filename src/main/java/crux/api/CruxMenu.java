package crux.api;

import java.util.List;

/**
 * A styled button menu (shop, stats, pause, settings…).
 *
 * @param buttons the buttons
 */
public record CruxMenu(String id, String title, String text, List<Button> buttons) {

    /**
     * @param tooltip text shown when hovering the button
     * @param icon    icon rendered with the label; empty = none
     */
    public record Button(String id, String label, String tooltip, String icon) {

        /**
         * The shorter forms fill a missing tooltip and icon with "", and an empty icon means none.
         */
        public Button(String id, String label, String tooltip) {
            this(id, label, tooltip, "");
        }

        public Button(String id, String label) {
            this(id, label, "", "");
        }
    }

    /** Builder entry point. */
    public static CruxMenu of(String id, String title, String text, Button... buttons) {
        // List.of gives an immutable list that is empty when no buttons are given; a null button
        // throws NullPointerException.
        return new CruxMenu(id, title, text, List.of(buttons));
    }
}
