package crux.api;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * A presentation style for Crux UI — palette, panel and interaction shape
 * (color, grid, slot spans, button alignment, dialog layout, choice layout…).
 * The client renders; the server picks.
 *
 * <p>Vocabulary:
 * <ul>
 *   <li>{@code accent} 0xRRGGBB — panel accent color
 *   <li>{@code grid} cols:rows — e.g. "9:3"
 *   <li>{@code slot} — slot spec
 *   <li>{@code cell} — cell spec
 *   <li>{@code buttons} left/center/right — menu-button alignment
 *   <li>{@code choices} — dialog choice layout
 *   <li>{@code dialog} top/center/bottom — where a dialog renders on screen
 *   <li>{@code typing} true/false — reveal dialog text letter-by-letter
 *   <li>{@code menuCols} 1..3 — grid columns for menu buttons
 *   <li>{@code icon} — icon position
 *   <li>{@code skills} — skill row display
 *   <li>{@code cooldown} — skill cooldown display
 *   <li>{@code panelImage} key — panel texture; {@code slotImage} key — slot tiles
 *   <li>{@code toast} top/bottom — where toasts appear
 *   <li>{@code hudBg} 0..100 — HUD background opacity %
 *   <li>{@code preset} name — optional named base
 * </ul>
 *
 * <p>{@link #parse} skips unknown keys.
 */
public final class CruxStyle {

    /**
     * Always an unmodifiable map, since every instance is built from Map.of() or a copy wrapped by
     * set or with. values() therefore hands out a map callers cannot change.
     */
    private final Map<String, Object> values;

    /**
     * Private, so every style comes from of(), preset(), parse() or the copy-on-write setters.
     */
    private CruxStyle(Map<String, Object> values) {
        this.values = values;
    }

    /** An empty style (all defaults). */
    public static CruxStyle of() { return new CruxStyle(Map.of()); }

    /** A style starting from a named preset. */
    public static CruxStyle preset(String name) { return of().set("preset", name); }

    /** Panel accent color, 0xRRGGBB. */
    public CruxStyle accent(int rgb) {
        // The mask drops any alpha byte before formatting. accent(0xFF1A2B3C) stores "#1A2B3C",
        // and accent(0xFF) stores "#0000FF".
        return set("accent", String.format("#%06X", rgb & 0xFFFFFF));
    }

    /** Grid shape {@code cols:rows} (e.g. {@code "9:3"}). */
    public CruxStyle grid(String grid) { return set("grid", grid); }

    /** Slot spec. */
    public CruxStyle slot(String value) { return set("slot", value); }

    /** Cell spec. */
    public CruxStyle cell(String cell) { return set("cell", cell); }

    /** Menu-button alignment: left / center / right. */
    public CruxStyle buttons(String align) { return set("buttons", align); }

    /** Where a dialog renders on screen: top / center / bottom. */
    public CruxStyle dialog(String position) { return set("dialog", position); }

    /** Dialog choice layout. */
    public CruxStyle choices(String scheme) { return set("choices", scheme); }

    /** Reveal dialog text letter-by-letter. */
    public CruxStyle typing(boolean enabled) { return set("typing", enabled); }

    /** Grid columns for menu buttons (clamped 1..3). */
    public CruxStyle menuColumns(int columns) { return set("menuCols", Math.max(1, Math.min(3, columns))); }

    /** Icon position. */
    public CruxStyle icon(String side) { return set("icon", side); }

    /** Where toasts appear: top / bottom. */
    public CruxStyle toast(String edge) { return set("toast", edge); }

    /** HUD background opacity %, clamped 0..100. */
    public CruxStyle hudBackground(int percent) { return set("hudBg", Math.max(0, Math.min(100, percent))); }

    /** Skill row display. */
    public CruxStyle skills(String mode) { return set("skills", mode); }

    /** Skill cooldown display. */
    public CruxStyle cooldown(String style) { return set("cooldown", style); }

    /** Panel texture key; null is stored as empty. */
    public CruxStyle panelImage(String key) { return set("panelImage", key == null ? "" : key); }

    /** Slot tile texture key; null is stored as empty. */
    public CruxStyle slotImage(String key) { return set("slotImage", key == null ? "" : key); }

    /** Parse a string like {@code "glass, grid=5:3 typing=true"}; a bare word sets the preset. */
    public static CruxStyle parse(String text) {
        CruxStyle s = of();
        if (text == null) return s;
        // Splits on runs of whitespace and commas, so "glass, grid=5:3 typing=true" gives glass,
        // grid=5:3 and typing=true.
        for (String part : text.trim().split("[\\s,]+")) {
            // A leading comma, or a blank string, still yields one empty part, which is skipped
            // here.
            if (part.isEmpty()) continue;
            int eq = part.indexOf('=');
            // A bare word is lowercased and becomes the preset; when there are several, the last
            // one wins.
            if (eq < 0) { s = s.set("preset", part.toLowerCase(Locale.ROOT)); continue; }
            // Splits at the first '=', so the value may itself contain '='.
            String k = part.substring(0, eq), v = part.substring(eq + 1);
            // Key names must match KEYS exactly, case included. Unknown keys and empty values such
            // as "grid=" are dropped.
            if (!KEYS.contains(k) || v.isEmpty()) continue;
            // Booleans and ints are stored with their own types; unparsable ints are skipped.
            Object val = v;
            // parseBoolean yields true only for "true" in any letter case; every other value
            // stores false.
            if (k.equals("typing")) val = Boolean.parseBoolean(v);
            else if (k.equals("menuCols") || k.equals("hudBg")) {
                // A non-number such as "menuCols=x" drops only that key, and the rest of the
                // string still applies.
                try { val = Integer.parseInt(v); } catch (NumberFormatException ignored) { continue; }
                // Clamped as the setters clamp: menuCols 1..3, hudBg 0..100.
                val = k.equals("menuCols") ? Math.max(1, Math.min(3, (Integer) val)) : Math.max(0, Math.min(100, (Integer) val));
            }
            // set replaces any earlier value for the same key, so a repeated key keeps its last
            // value.
            s = s.set(k, val);
        }
        return s;
    }

    /**
     * "preset" is listed so "preset=Glass" also works, but that form keeps its case while a bare
     * word is lowercased.
     */
    private static final Set<String> KEYS = Set.of(
        "preset", "accent", "grid", "slot", "cell", "buttons", "dialog",
        "choices", "typing", "menuCols", "icon", "toast", "hudBg", "skills",
        "cooldown", "panelImage", "slotImage");

    /** Return a copy of this style overridden by {@code override}'s keys. */
    public CruxStyle with(CruxStyle override) {
        // With nothing to override, returning this shares no mutable state, because styles never
        // change after construction.
        if (override == null || override.values.isEmpty()) return this;
        // LinkedHashMap keeps this style's key order. putAll lets override values win and appends
        // keys this style lacks.
        Map<String, Object> m = new LinkedHashMap<>(values);
        m.putAll(override.values);
        return new CruxStyle(Collections.unmodifiableMap(m));
    }

    /** The raw style keys (for rendering/serialization). */
    public Map<String, Object> values() { return values; }

    /** True if this style sets nothing. */
    public boolean isEmpty() { return values.isEmpty(); }

    /**
     * Copy-on-write: this style is left untouched and a new one is returned. A null value removes
     * the key, so grid(null) clears it while panelImage(null) stores "".
     */
    private CruxStyle set(String key, Object value) {
        Map<String, Object> m = new LinkedHashMap<>(values);
        if (value == null) m.remove(key); else m.put(key, value);
        return new CruxStyle(Collections.unmodifiableMap(m));
    }

    /**
     * Map equality ignores insertion order, so styles built in different orders compare equal.
     */
    @Override public boolean equals(Object o) {
        return o instanceof CruxStyle s && s.values.equals(values);
    }

    /**
     * Hashes the same map that equals compares, keeping the two consistent.
     */
    @Override public int hashCode() { return values.hashCode(); }

    /**
     * Prints the map, e.g. CruxStyle{preset=glass, grid=5:3}.
     */
    @Override public String toString() { return "CruxStyle" + values; }
}
