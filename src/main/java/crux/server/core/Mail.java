/*
 * Keeps a per-player inbox as a JSON array, served from an in-memory cache and written to one file
 * per player UUID through c.io. Messages are added by deliver, which enforces the size cap, and
 * leave through the clear command, the panel's per-mail click and claimAll, which hands over
 * attached items. join records each player's name in the seen file, which "/mail all" reads to
 * find its recipients, and reports the unread count. load must run before join or command, because
 * it sets the cap and loads the seen object.
 */
package crux.server.core;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/** /mail — per-player inboxes kept on disk, with a notice on join.
 *  Optional attachment: the item in your hand rides along until the receiver claims it. */
final class Mail implements Module {
    /**
     * Formats a message's "at" millis as month-day hour:minute in the server's default zone for
     * the panel lore.
     */
    private static final DateTimeFormatter WHEN = DateTimeFormatter.ofPattern("MM-dd HH:mm").withZone(ZoneId.systemDefault());

    private final Path dir;
    private final Path seenFile;
    private boolean on;
    private int max;
    private JsonObject seen; // uuid -> name, for "/mail all"

    /**
     * The seen file sits in the same folder as the per-player inbox files, which are named by UUID
     * plus ".json".
     */
    Mail(Path dataDir) { dir = dataDir.resolve("mail"); seenFile = dataDir.resolve("mail").resolve("_players.json"); }

    static JsonObject defaults() {
        JsonObject d = new JsonObject();
        d.addProperty("enabled", true);
        d.addProperty("maxPerPlayer", 100);
        return d;
    }

    @Override public String id() { return "mail"; }

    @Override public void load(JsonObject s, boolean enabled) {
        on = enabled;
        // The configured cap is clamped to 10..1000, so 5 becomes 10, 5000 becomes 1000, and a
        // missing value gives 100.
        max = (int) Math.max(10, Math.min(1000, Store.num(s, "maxPerPlayer", 100)));
        seen = Store.read(seenFile);
    }

    @Override public boolean on() { return on; }

    /**
     * Holds the live arrays: deliver, claimAll and the panel click mutate the cached array in
     * place, then save puts it back and persists a copy.
     */
    private final Map<UUID, JsonArray> cache = new ConcurrentHashMap<>();

    private JsonArray box(UUID id) {   // one read per player, then served from memory
        return cache.computeIfAbsent(id, k -> Store.arr(Store.read(dir.resolve(k + ".json")), "mail"));
    }

    int count(UUID id) { return box(id).size(); }

    private void save(Crux c, UUID id, JsonArray mail) {
        cache.put(id, mail);      // reads stay instant; the write goes through c.io
        JsonObject j = new JsonObject();
        j.add("mail", mail.deepCopy());    // snapshot now, before the write runs
        Path f = dir.resolve(id + ".json");
        c.io(() -> Store.write(f, j));
    }

    /** Add mail to a box. False when the box is full and no read mail without items can make room —
        we never bin an item just to make room for a message. */
    private boolean deliver(Crux c, UUID to, String from, String text, String items) {
        JsonArray m = box(to);
        // Example with max 100 and a box of 100 whose first read, item-free entry is at index 3:
        // index 3 is removed, the size drops to 99 and the loop ends. If the cap was lowered and
        // the box holds 120, it keeps removing until only 99 remain.
        while (m.size() >= max) {
            int drop = -1;
            for (int i = 0; i < m.size(); i++)   // oldest read mail without items
                if (Store.bool(m.get(i).getAsJsonObject(), "read", false) && !hasItems(m.get(i))) { drop = i; break; }
            if (drop < 0) return false;          // nothing that may be dropped
            m.remove(drop);
        }
        JsonObject o = new JsonObject();
        o.addProperty("from", from);
        // Epoch millis; open turns this into the lore date and falls back to 0 when it is absent.
        o.addProperty("at", System.currentTimeMillis());
        o.addProperty("text", text);
        if (items != null) o.addProperty("items", items);
        m.add(o);
        save(c, to, m);
        CPlayer online = c.host.player(to);    // only online receivers get a notice
        if (online != null) online.send("§c[Crux] §f§e" + from + L.t("p.0e0e90cc"));
        return true;
    }

    /**
     * A message counts as carrying items only while its "items" string is non-empty; claiming
     * removes the key altogether.
     */
    private static boolean hasItems(JsonElement e) {
        return !Store.str(e.getAsJsonObject(), "items", "").isEmpty();
    }

    @Override public void join(Crux c, CPlayer p) {
        String k = p.id().toString();
        // Only the first join of a UUID adds it, and the save gets a supplier of a copy, so later
        // changes to seen are not written halfway.
        if (!seen.has(k)) { seen.addProperty(k, p.name()); c.saveSoon(seenFile, () -> seen.deepCopy()); }
        int unread = 0;
        // A message is unread unless its "read" flag is true, so new mail, which has no flag,
        // counts.
        for (JsonElement e : box(p.id()))
            if (!Store.bool(e.getAsJsonObject(), "read", false)) unread++;
        if (unread > 0) p.send("§c[Crux] §f" + L.t("p.be4d13f8") + unread + L.t("p.ece2d08c"));
    }

    @Override public boolean command(Crux c, Sender s, String sub, String[] a) {
        if (!sub.equals("mail")) return false;
        // With no argument after the subcommand the inbox opens; a[2] is the target and a[3]
        // onward is the message text.
        String op = a.length > 1 ? a[1].toLowerCase(Locale.ROOT) : "read";
        CPlayer me = s.player();
        switch (op) {
            case "send", "item" -> {
                if (!c.need(s, "crux.mail")) return true;
                // send needs a target and some text, while item needs only a target, so "mail item
                // Bob" passes with empty text.
                if (a.length < (op.equals("send") ? 4 : 3)) { s.send("§c[Crux] §f" + L.t("p.26c4fcfb")); return true; }
                CPlayer t = c.host.player(a[2]);
                // Online players resolve directly; otherwise the host's offline lookup is tried,
                // and null means the name is unknown.
                UUID to = t != null ? t.id() : c.host.offlineId(a[2]);
                if (to == null) { s.send("§c[Crux] §f" + L.t("p.7fe2eee4") + a[2]); return true; }
                String text = String.join(" ", Arrays.copyOfRange(a, 3, a.length)).trim();
                // Longer messages are cut to their first 300 characters.
                if (text.length() > 300) text = text.substring(0, 300);
                String items = null;
                if (op.equals("item")) {               // the attachment is your hand
                    if (me == null || !c.host.supports("items")) { s.send("§c[Crux] §f" + L.t("p.6cbe0408")); return true; }
                    // The hand item is taken before delivery, which is why a failed deliver must
                    // hand it back below; null is treated as nothing to attach.
                    items = c.host.takeHand(me);
                    if (items == null) { s.send("§c[Crux] §f" + L.t("p.6d2ca586")); return true; }
                }
                if (!deliver(c, to, s.name(), text, items)) {
                    if (items != null && me != null) c.host.giveItems(me, items); // inbox full: give yours back
                    s.send("§c[Crux] §f" + L.t("p.b36797b0"));
                    return true;
                }
                s.send("§c[Crux] §f" + (t != null ? t.name() : a[2]) + L.t("p.fe250b6b")
                        + (items != null ? " (" + c.host.describeItems(items) + ")" : ""));
            }
            case "all" -> {
                if (!c.need(s, "crux.mail.all")) return true;
                // Each UUID key in seen gets its own deliver; keys that do not parse are skipped
                // by the catch, and full inboxes are not counted in n.
                String text = String.join(" ", Arrays.copyOfRange(a, 2, a.length)).trim();
                if (text.isEmpty()) { s.send("§c[Crux] §f" + L.t("p.9a5c214e")); return true; }
                int n = 0;
                for (String k : seen.keySet()) try {
                    if (deliver(c, UUID.fromString(k), s.name(), text, null)) n++;
                } catch (IllegalArgumentException ignored) {}
                s.send("§c[Crux] §f" + n + L.t("p.7c06a19a"));
            }
            case "claim" -> {
                if (me == null) return true;
                int n = claimAll(c, me);
                s.send("§c[Crux] §f" + (n == 0 ? L.t("p.708a05b0") : L.t("p.39136d4a") + n + L.t("p.eb8e16fc")));
            }
            case "clear" -> {
                if (me == null) return true;
                JsonArray m = box(me.id());
                // Example: 10 messages, 4 of them read with no items, leaves 6 kept and reports 4
                // removed.
                JsonArray keep = new JsonArray();    // only read mail without items is dropped
                for (JsonElement e : m)
                    if (!Store.bool(e.getAsJsonObject(), "read", false) || hasItems(e)) keep.add(e);
                save(c, me.id(), keep);
                s.send("§c[Crux] §f" + L.t("p.13bfaedb") + (m.size() - keep.size()) + L.t("p.1ce13c09"));
            }
            default -> { // "read" and anything unknown open the inbox
                if (me == null) { s.send("§c[Crux] §f" + L.t("p.1db0d024")); return true; }
                open(c, me, 0);
            }
        }
        return true;
    }

    // ---- the inbox panel; claiming is shared by the panel button and "/mail claim" ----

    private int claimAll(Crux c, CPlayer p) {
        // Claiming stops at the first give that fails, so later attachments stay in place. With
        // three item mails where the second give fails, n is 1: only the first is marked read and
        // the rest are untouched.
        JsonArray m = box(p.id());
        int n = 0;
        for (JsonElement e : m) {   // keep each envelope; only the items leave
            JsonObject o = e.getAsJsonObject();
            if (!hasItems(o)) continue;
            if (!c.host.giveItems(p, Store.str(o, "items", ""))) break;   // could not give: stop here
            o.remove("items");
            o.addProperty("read", true);
            n++;
        }
        // Nothing is written when no item left the box.
        if (n > 0) save(c, p.id(), m);
        return n;
    }

    private void open(Crux c, CPlayer p, int page) {
        JsonArray m = box(p.id());
        // The title counts every stored message, read or not.
        Panel pn = new Panel(L.t("p.7cf0c5b5") + m.size() + L.t("p.edbc74d5"), 6);
        // 45 mail slots over 6*9; the bottom row is the footer. newest first.
        List<Integer> order = new ArrayList<>();
        // order maps display position to array index in reverse. With 50 messages, page 0 shows
        // indices 49 down to 5 in slots 0..44, and page 1 shows 4 down to 0.
        for (int i = m.size() - 1; i >= 0; i--) order.add(i);
        int from = page * 45;
        for (int k = 0; k < 45 && from + k < order.size(); k++) {
            int idx = order.get(from + k);
            JsonObject o = m.get(idx).getAsJsonObject();
            boolean read = Store.bool(o, "read", false);
            boolean items = hasItems(o);
            List<String> lore = new ArrayList<>();
            lore.add("§7" + WHEN.format(Instant.ofEpochMilli(Store.num(o, "at", 0))));
            String text = Store.str(o, "text", "");
            // The text is split into 36-character lore lines, so a 300-character message takes 9
            // lines.
            for (int i = 0; i < text.length(); i += 36) lore.add("§f" + Store.color(text.substring(i, Math.min(text.length(), i + 36))));
            if (items) lore.add(L.t("p.dfdf6d9d") + c.host.describeItems(Store.str(o, "items", "")) + L.t("p.fb226ded"));
            // A chest marks an attachment, paper a read message, and a writable book an unread
            // one.
            pn.add(k, items ? "minecraft:chest" : read ? "minecraft:paper" : "minecraft:writable_book",
                    (read ? "§7" : "§e") + Store.str(o, "from", "?"), lore, right -> {
                JsonArray now = box(p.id());
                // The comparison is by identity with the element captured when the panel was
                // drawn, so a different message now at idx is never acted on.
                if (idx >= now.size() || now.get(idx) != o) return;   // shifted by a command or delivery meanwhile
                JsonObject cur = now.get(idx).getAsJsonObject();
                // If the give fails the items stay, but the message is still marked read below.
                if (hasItems(cur) && c.host.giveItems(p, Store.str(cur, "items", "")))
                    cur.remove("items");   // if it can't be given, the item stays
                cur.addProperty("read", true);
                save(c, p.id(), now);
                open(c, p, page);    // redraw so the item disappears and the title recounts
            });
        }
        // The footer row uses slot 45 for the previous page, 49 for claim-all and 53 for the next
        // page.
        if (page > 0)
            pn.add(45, "minecraft:arrow", L.t("p.8f2ec38d"), List.of(), r -> open(c, p, page - 1));
        // A next button appears only if messages remain past this page, for example 46 messages on
        // page 0.
        if (from + 45 < order.size())
            pn.add(53, "minecraft:arrow", L.t("p.25add681"), List.of(), r -> open(c, p, page + 1));
        pn.add(49, "minecraft:hopper", L.t("p.eedc8a10"), List.of("§7/mail claim"), r -> {
            claimAll(c, p);
            open(c, p, page);
        });
        c.host.openPanel(p, pn);
    }

    @Override public List<String> complete(Crux c, Sender s, String[] a) {
        // Suggests subcommands at the second argument and online player names as the target for
        // send and item.
        if (a.length == 2) return List.of("read", "send", "item", "claim", "clear", "all").stream()
                .filter(x -> x.startsWith(a[1].toLowerCase(Locale.ROOT))).toList();
        if (a.length == 3 && List.of("send", "item").contains(a[1].toLowerCase(Locale.ROOT)))
            return c.host.players().stream().map(CPlayer::name)
                    .filter(n -> n.toLowerCase(Locale.ROOT).startsWith(a[2].toLowerCase(Locale.ROOT))).toList();
        return List.of();
    }
}
