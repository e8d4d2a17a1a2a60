package crux.api;

import java.util.List;

/**
 * A server-driven dialog. The client renders a styled choice screen.
 *
 * @param choices the selectable options
 */
public record CruxDialog(String id, String speaker, String text,
                         List<Choice> choices) {

    /** One option in a dialog. */
    public record Choice(String id, String label) {}

    /** Builder entry point — keeps call sites readable. */
    public static CruxDialog of(String id, String speaker, String text, Choice... choices) {
        // List.of gives an immutable list. No choices yields an empty list, and a null choice
        // throws NullPointerException.
        return new CruxDialog(id, speaker, text, List.of(choices));
    }
}
