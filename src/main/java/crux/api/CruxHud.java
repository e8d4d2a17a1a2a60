package crux.api;

/**
 * A HUD display. Use the field constructor to specify every aspect, or the
 * static factories for common cases.
 *
 * @param anchor screen anchor, e.g. top / top_right; "health" docks it at the
 *               vanilla health row
 * @param barColor progress-bar color
 * @param x      offset px from the anchor; negative = default
 * @param y      offset px from the anchor; negative = default
 * @param icon   icon key rendered left of the text; empty = none
 * @param width  explicit width px; 0 = auto
 */
public record CruxHud(String id, String text, String anchor, int color,
                      float bar, int barColor,
                      float x, float y, String icon, int width) {

    public CruxHud(String id, String text, String anchor, int color,
                   float bar, int barColor) {
        // Defaults follow the record doc: -1 offsets mean the default position, "" means no icon,
        // and 0 means auto width.
        this(id, text, anchor, color, bar, barColor, -1f, -1f, "", 0);
    }

    // --- presets --------------------------------------------------------

    /** Plain text line in the top-right corner. */
    public static CruxHud line(String id, String text) {
        // bar is -1f here, whereas bar() and stat() pass the caller's progress.
        return new CruxHud(id, text, "top_right", 0xFFFFFF, -1f, 0);
    }

    /** Text plus a progress bar — mana, charge, cooldowns. */
    public static CruxHud bar(String id, String text, float progress, int barColor) {
        return new CruxHud(id, text, "top", 0xFFFFFF, progress, barColor);
    }

    /** "health" preset: an icon bar docked at the vanilla health row. */
    public static CruxHud stat(String id, String icon, String text, float progress, int barColor) {
        // The only preset that sets an icon and an explicit width; the "health" anchor docks it at
        // the vanilla health row.
        return new CruxHud(id, text, "health", 0xFFFFFF, progress, barColor, -1f, -1f, icon, 81);
    }

    // --- fluent setters -------------------------------------------------

    public CruxHud at(float x, float y) { return new CruxHud(id, text, anchor, color, bar, barColor, x, y, icon, width); }
    /**
     * Records are immutable, so each setter returns a new CruxHud and leaves this one unchanged.
     */
    public CruxHud withIcon(String icon) { return new CruxHud(id, text, anchor, color, bar, barColor, x, y, icon, width); }
    public CruxHud withWidth(int width) { return new CruxHud(id, text, anchor, color, bar, barColor, x, y, icon, width); }
}
