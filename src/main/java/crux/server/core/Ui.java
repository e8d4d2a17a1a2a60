package crux.server.core;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

/**
 * Client render style read from the config and sent to the client.
 */
public final class Ui implements Module {
    /** Style keys copied to the client when set to a primitive value. */
    private static final String[] KEYS = {"preset","accent","grid","slot","cell","buttons","dialog","choices","typing","menuCols","icon","toast","hudBg","skills","cooldown","panelImage","slotImage"};

    private boolean on;
    private JsonObject style = new JsonObject();
    private boolean changed;

    /** Default settings of this module. */
    static JsonObject defaults() {
        JsonObject d = new JsonObject();
        d.addProperty("enabled", true);
        d.addProperty("preset", "default");
        d.addProperty("accent", "");
        d.addProperty("grid", "left");
        d.addProperty("slot", "square");
        d.addProperty("cell", "normal");
        d.addProperty("buttons", "right");
        d.addProperty("dialog", "bottom");
        d.addProperty("choices", "list");
        d.addProperty("typing", false);
        d.addProperty("menuCols", 2);
        d.addProperty("icon", "left");
        d.addProperty("toast", "top_right");
        d.addProperty("hudBg", 50);
        d.addProperty("skills", "bottom");
        d.addProperty("cooldown", "both");
        d.addProperty("panelImage", "");
        d.addProperty("slotImage", "");
        // vanilla HUD tokens to hide, separated by commas or whitespace ("" = hide nothing)
        d.addProperty("vanillaHide", "");
        // "token:x:y" entries moving vanilla HUD elements, separated by commas or whitespace
        d.addProperty("vanillaMove", "");
        // vertical offset of the inventory screen, clamped to -120..120
        d.addProperty("inventoryY", 0);
        // HUD element list: id, text, anchor, x, y, icon, bar, color, barColor, width
        d.add("hud", new JsonArray());
        // item tooltips; rarityColors is passed on as the tooltip colors
        d.addProperty("tooltips", false);
        d.addProperty("tooltipCompare", true);
        d.add("rarityColors", new JsonObject());
        // chat tabs: objects with id, label, match, send (up to 8)
        d.add("chatTabs", new JsonArray());
        // design per NPC name: key = NPC name, value = style
        d.add("npcStyles", new JsonObject());
        return d;
    }

    @Override public String id() { return "ui"; }

    @Override public void load(JsonObject s, boolean enabled) {
        // Only keys present as primitives are copied; missing keys are not filled from defaults(),
        // so the client gets just what the config sets.
        JsonObject out = new JsonObject();   // set primitive style values; a blank accent is left out
        // When disabled or when the settings are null, the style stays empty and that empty style
        // is what the client receives.
        if (enabled && s != null)
            for (String k : KEYS) { JsonElement e = s.get(k); if (e != null && e.isJsonPrimitive()
                            && !(k.equals("accent") && e.getAsString().isBlank()))
                                                                      out.add(k, e.deepCopy()); }
        // vanilla HUD: tokens separated by commas/whitespace → hide, "token:x:y" → move
        List<String> hide = new ArrayList<>(); Map<String, int[]> move = new LinkedHashMap<>(); int inv = 0;
        if (enabled && s != null) {
            // A leading delimiter yields an empty first token from split, which the isBlank check
            // drops.
            if (s.has("vanillaHide") && s.get("vanillaHide").isJsonPrimitive())
                for (String p : s.get("vanillaHide").getAsString().split("[,\\s]+"))
                    if (!p.isBlank()) hide.add(p.trim());
            if (s.has("vanillaMove") && s.get("vanillaMove").isJsonPrimitive())
                for (String m : s.get("vanillaMove").getAsString().split("[,\\s]+")) {
                    // Only exact "token:x:y" triples count, e.g. "hotbar:10:-5" maps hotbar to
                    // {10,-5}; a bad number skips that entry, and a repeated token keeps the last
                    // one.
                    String[] a = m.split(":"); try { if (a.length == 3) move.put(a[0].trim(),
                        new int[]{Integer.parseInt(a[1].trim()), Integer.parseInt(a[2].trim())}); } catch (NumberFormatException ignored) {}
                }
            // A value of 200 becomes 120; a non-numeric value throws, leaving inv at 0.
            try { if (s.has("inventoryY")) inv = Math.max(-120, Math.min(120, s.get("inventoryY").getAsInt())); }
            catch (RuntimeException ignored) {}
        }
        // HUD element list, up to 16; entries with an invalid id are skipped
        List<HudDef> defs = new ArrayList<>();
        if (enabled && s != null && s.has("hud") && s.get("hud").isJsonArray())
            for (JsonElement e : s.getAsJsonArray("hud")) {
                // Skipping rather than breaking still walks the whole array; entries rejected by
                // HudDef.of do not count toward the 16.
                if (!e.isJsonObject() || defs.size() >= 16) continue;
                HudDef d = HudDef.of(e.getAsJsonObject()); if (d != null) defs.add(d);
            }
        // This sets hudChanged but does not feed into changed, so a HUD-only change does not make
        // tick call resendStyles.
        if (!defs.equals(hud)) hudChanged = true; hud = defs;
        // a changed vanilla HUD layout also triggers a resend
        boolean layoutChanged = !hide.equals(vanillaHide) || !sameMove(move, vanillaMove) || inv != inventoryY;
        // tooltips and chat tabs (a change triggers a resend)
        JsonObject tt = null;
        if (enabled && s != null && Store.bool(s, "tooltips", false)) {
            tt = new JsonObject();
            tt.addProperty("on", true); tt.addProperty("compare", Store.bool(s, "tooltipCompare", true));
            if (s.has("rarityColors") && s.get("rarityColors").isJsonObject())
                tt.add("colors", s.getAsJsonObject("rarityColors").deepCopy());
        }
        JsonArray tabs = new JsonArray();
        if (enabled && s != null && s.has("chatTabs") && s.get("chatTabs").isJsonArray())
            for (JsonElement e : s.getAsJsonArray("chatTabs")) {
                if (!e.isJsonObject() || tabs.size() >= 8) continue;
                JsonObject t = e.getAsJsonObject();   // [id,label,match,send]
                JsonArray row = new JsonArray();
                row.add(Store.str(t, "id", "")); row.add(Store.str(t, "label", Store.str(t, "id", "")));
                row.add(Store.str(t, "match", "")); row.add(Store.str(t, "send", ""));
                tabs.add(row); }
        // npcStyles is rebuilt on each load and swapped in as one immutable map in a volatile field
        Map<String, String> npc = new HashMap<>();
        // At most 256 entries; names that normalize to the same key overwrite each other, and the
        // later entry wins.
        if (enabled && s != null && s.has("npcStyles") && s.get("npcStyles").isJsonObject())
            for (Map.Entry<String, JsonElement> e : s.getAsJsonObject("npcStyles").entrySet())
                if (e.getValue().isJsonPrimitive() && npc.size() < 256)
                    npc.put(npcKey(e.getKey()), e.getValue().getAsString());
        // The field is static, so the last load from any instance defines the lookup used by
        // npcStyle.
        NPC_STYLES = Map.copyOf(npc);
        // Objects.equals covers the case where both old and new tooltips are null.
        boolean extrasChanged = !Objects.equals(tt, tooltips) || !tabs.equals(chatTabs);
        tooltips = tt; chatTabs = tabs;
        changed = on != enabled || !out.equals(style) || layoutChanged || extrasChanged;   // turning off must also be sent to the client
        on = enabled; style = out; vanillaHide = hide; vanillaMove = move; inventoryY = inv;
    }

    @Override public boolean on() { return true; }   // always active so styles are sent even when disabled

    /** HUD element (text/icon/bar). anchor=position, x y=offset (-1 = default), id is prefixed with "cfg.". */
    record HudDef(String id, String text, String anchor, float x, float y, String icon, String bar, int color, int barColor, int width) {
        static HudDef of(JsonObject o) {
            // The id is lowercased before matching, so "Mana" is accepted as "mana"; with the
            // "cfg." prefix, stored ids are at most 32 characters.
            String id = str(o, "id").toLowerCase(Locale.ROOT); if (!id.matches("[a-z0-9_.-]{1,28}")) return null;
            return new HudDef("cfg." + id, str(o,"text"), str(o,"anchor").isEmpty() ? "top_right" : str(o,"anchor"),
                    num(o,"x",-1f), num(o,"y",-1f), str(o,"icon"), str(o,"bar"),
                    color(o,"color",0xFFFFFF), color(o,"barColor",0xE0314B) , (int) num(o,"width",0)); }
        private static String str(JsonObject o, String k) { return o.has(k) && o.get(k).isJsonPrimitive() ? o.get(k).getAsString().trim() : ""; }
        /**
         * A non-numeric string makes getAsFloat throw, which falls back to the default.
         */
        private static float num(JsonObject o, String k, float def) { try { return o.has(k) && o.get(k).isJsonPrimitive() ? o.get(k).getAsFloat() : def; } catch (RuntimeException e) { return def; } }
        /**
         * Only six hex digits are accepted: "#FF8800" gives 0xFF8800, while "#fff" or a bad digit
         * gives the default.
         */
        private static int color(JsonObject o, String k, int def) { String v = str(o, k).replace("#", ""); try { return v.length() == 6 ? Integer.parseInt(v, 16) : def; } catch (NumberFormatException e) { return def; } }
    }
    private List<HudDef> hud = List.of();
    boolean hudChanged;
    List<HudDef> hud() { return hud; }
    private List<String> vanillaHide = List.of();
    private Map<String, int[]> vanillaMove = Map.of();
    private int inventoryY;
    List<String> vanillaHide() { return vanillaHide; }
    Map<String, int[]> vanillaMove() { return vanillaMove; }
    int inventoryY() { return inventoryY; }
    /**
     * int[] arrays compare by identity in Map.equals, so the values are compared by content here.
     */
    private static boolean sameMove(Map<String, int[]> a, Map<String, int[]> b) {
        if (a.size() != b.size()) return false;
        for (Map.Entry<String, int[]> e : a.entrySet()) if (!Arrays.equals(e.getValue(), b.get(e.getKey()))) return false;
        return true;
    }

    /** Normalize NPC name (formatting removed/trimmed/lowercase) = npcStyles key. */
    private static String npcKey(String name) { return Store.strip(name == null ? "" : name).trim().toLowerCase(Locale.ROOT); }
    /** NPC design per normalized name; replaced as a whole on load. */
    private static volatile Map<String, String> NPC_STYLES = Map.of();
    /** NPC design style, or null if unregistered. */
    public static String npcStyle(String npc) { return NPC_STYLES.get(npcKey(npc)); }

    private JsonObject tooltips;     // null = off
    private JsonArray chatTabs = new JsonArray(); // rows of [id,label,match,send]
    /**
     * These return copies so callers cannot mutate the stored state.
     */
    JsonObject tooltips() { return tooltips == null ? null : tooltips.deepCopy(); }
    JsonArray chatTabs() { return chatTabs.deepCopy(); }

    JsonObject style() { return style.deepCopy(); }

    @Override public void tick(Crux c) {
        // The flag is cleared before sending, so each load triggers at most one resend.
        if (!changed) return;
        changed = false;
        c.api.resendStyles();
    }

    /** Copies values into the JSON object as booleans, numbers or strings; null values are skipped. */
    static void put(JsonObject into, Map<String, Object> values) {
        for (Map.Entry<String, Object> e : values.entrySet()) {
            Object v = e.getValue();
            // Values that are neither Boolean nor Number, characters included, are sent as their
            // toString text.
            if (v instanceof Boolean b) into.addProperty(e.getKey(), b);
            else if (v instanceof Number n) into.addProperty(e.getKey(), n);
            else if (v != null) into.addProperty(e.getKey(), v.toString());
        }
    }
}
