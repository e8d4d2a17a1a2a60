/*
 * STAND-IN for the Minecraft server. No game server can be had here, so this plain in-memory
 * host plays the platform's part for the Crux backend plug-in and no more: it implements Host and
 * CPlayer, creates CruxServerCore and Crux, ticks one server thread 20 times a second, and reads
 * one action a line from stdin (see the README). It is not part of the plug-in jar.
 */
package standin.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import crux.server.CruxServerCore;
import crux.server.core.CPlayer;
import crux.server.core.ChunkCache;
import crux.server.core.ChunkHash;
import crux.server.core.Crux;
import crux.server.core.Host;
import crux.server.core.Panel;
import crux.server.core.Sender;
import crux.server.core.Store;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

public final class StandInServer implements Host {

    /** Settings: system properties, with defaults under run/server/. */
    static String setting(String key, String def) { return System.getProperty("standin." + key, def); }

    private final Path root, dataDir;
    private final Set<String> plugins = new LinkedHashSet<>();
    private final Consumer<String> out;
    public final CruxServerCore policy;
    public final Crux crux;

    private final Map<String, Player> online = new LinkedHashMap<>();
    private final Set<UUID> ops = ConcurrentHashMap.newKeySet();
    private final Map<String, UUID> seen = new ConcurrentHashMap<>();
    private final Set<String> worlds = new LinkedHashSet<>(List.of("world", "world_nether", "world_the_end"));
    private final Map<String, String> changed = new ConcurrentHashMap<>();
    public final Set<String> generated = ConcurrentHashMap.newKeySet();
    private final List<int[]> items = new ArrayList<>(), mobs = new ArrayList<>();
    private final List<String> itemWorlds = new ArrayList<>(), mobWorlds = new ArrayList<>();
    private final Map<String, String> shown = new HashMap<>();
    private final Set<String> forced = new LinkedHashSet<>();

    // ---- the server thread ----
    private final Thread thread;
    private final ConcurrentLinkedQueue<Runnable> queue = new ConcurrentLinkedQueue<>();
    private final List<Task> tasks = new ArrayList<>();
    private long tick;
    private volatile boolean running = true;
    private final long[] tickStarts = new long[20];
    private volatile double mspt;
    private final CompletableFuture<Void> stopped = new CompletableFuture<>();

    private static final class Task {
        long next; final int period; final Runnable run; boolean cancelled;
        Task(long next, int period, Runnable run) { this.next = next; this.period = period; this.run = run; }
    }

    public StandInServer(Path root, Path dataDir, List<String> otherPlugins, Consumer<String> out) {
        this.root = root;
        this.dataDir = dataDir;
        this.out = out;
        plugins.addAll(otherPlugins);
        policy = new CruxServerCore(this, dataDir.resolve("crux.properties"), false);
        crux = new Crux(this, policy);
        thread = new Thread(this::loop, "Server thread");
    }

    /** Enables Crux on the server thread and starts ticking. */
    public void start() {
        thread.start();
        call(() -> { crux.enable(); policy.publish(); crux.terrain.version("1.21", ChunkHash.ON); });
    }

    private void loop() {
        while (running) {
            long start = System.nanoTime();
            tickStarts[(int) (tick % 20)] = start;
            tick++;
            for (Task t : new ArrayList<>(tasks)) {
                if (t.cancelled || t.next > tick) continue;
                if (t.period > 0) t.next = tick + t.period; else t.cancelled = true;
                guard(t.run);
            }
            tasks.removeIf(t -> t.cancelled);
            for (Runnable r; running && (r = queue.poll()) != null; ) guard(r);
            long used = System.nanoTime() - start;
            mspt = used / 1e6;
            long sleep = 50_000_000L - used;
            if (sleep > 0) try { Thread.sleep(sleep / 1_000_000L, (int) (sleep % 1_000_000L)); }
            catch (InterruptedException e) { return; }
        }
    }

    private void guard(Runnable r) {
        try { r.run(); } catch (RuntimeException e) { print("[error] " + e); e.printStackTrace(); }
    }

    /** Runs {@code r} on the server thread and waits for it. */
    public void call(Runnable r) {
        if (Thread.currentThread() == thread) { r.run(); return; }
        CompletableFuture<Void> f = new CompletableFuture<>();
        queue.add(() -> { try { r.run(); f.complete(null); } catch (RuntimeException e) { f.completeExceptionally(e); } });
        try { f.get(60, TimeUnit.SECONDS); }
        catch (Exception e) { throw new IllegalStateException(e.getCause() != null ? e.getCause() : e); }
    }

    /** One input line, run on the server thread; waits until it is done. */
    public void input(String line) {
        String l = line.trim();
        if (l.isEmpty() || l.startsWith("#")) return;
        if (l.startsWith("wait ")) { sleep(Double.parseDouble(l.substring(5).trim())); return; }
        if (l.equals("stop")) { stop(); return; }
        if (running) call(() -> action(l));
    }

    /** Disables Crux and stops the server thread. */
    public void stop() {
        if (!running) return;
        call(() -> { for (Player p : new ArrayList<>(online.values())) leave(p, null); crux.disable(); running = false; });
        print("[log] server stopped");
        stopped.complete(null);
    }

    public boolean running() { return running; }

    private static void sleep(double seconds) {
        try { Thread.sleep((long) (seconds * 1000)); } catch (InterruptedException ignored) { }
    }

    void print(String line) { out.accept(Store.strip(line)); }

    // ---- input actions ----

    private void action(String line) {
        String[] w = line.split(" ");
        String op = w[0].toLowerCase(Locale.ROOT);
        switch (op) {
            case "join" -> join(w[1], w.length > 2 && w[2].equalsIgnoreCase("crux"));
            case "console" -> dispatch(console, rest(w, 1));
            case "boom" -> print("[boom] " + (crux.explode(w[1], i(w[2]), i(w[3]), i(w[4])) ? "blocks destroyed" : "no block damage"));
            case "item", "mob" -> {
                (op.equals("item") ? items : mobs).add(new int[]{i(w[2]), i(w[3]), i(w[4])});
                (op.equals("item") ? itemWorlds : mobWorlds).add(w[1]);
            }
            case "forceload" -> forced.add(w[1] + " " + i(w[2]) + "," + i(w[3]));
            default -> {
                Player p = online.get(w.length > 1 ? w[1].toLowerCase(Locale.ROOT) : "");
                if (p == null) { print("[error] unknown action or player: " + line); return; }
                playerAction(p, op, w);
            }
        }
    }

    private void playerAction(Player p, String op, String[] w) {
        switch (op) {
            case "quit" -> leave(p, null);
            case "chat" -> {
                String msg = rest(w, 2);
                if (!crux.chat(p, msg)) return;
                String f = crux.chatFormat(p, msg);
                broadcast(f != null ? f : "<" + p.name + "> " + msg);
            }
            case "cmd" -> { if (!dispatch(p.sender(), rest(w, 2).replaceFirst("^/", ""))) p.send("Unknown command."); }
            case "tab" -> {
                String[] a = rest(w, 2).replaceFirst("^/", "").split(" ", -1);
                List<String> r = a[0].equalsIgnoreCase("crux") ? crux.complete(p.sender(), Arrays.copyOfRange(a, 1, a.length))
                        : Crux.SHORT.contains(a[0].toLowerCase(Locale.ROOT)) ? crux.complete(p.sender(), a) : List.of();
                print("[tab " + p.name + "] " + String.join(", ", r));
            }
            case "break" -> {
                String world = p.world, before = block(world, i(w[2]), i(w[3]), i(w[4]));
                if (!crux.canBreak(p, world, i(w[2]), i(w[3]), i(w[4]))) { print("[break " + p.name + "] cancelled"); return; }
                setBlock(world, i(w[2]), i(w[3]), i(w[4]), "minecraft:air");
                crux.broke(p, world, i(w[2]), i(w[3]), i(w[4]), before);
                print("[break " + p.name + "] " + before + " at " + w[2] + " " + w[3] + " " + w[4]);
            }
            case "place" -> {
                String world = p.world, before = block(world, i(w[2]), i(w[3]), i(w[4]));
                String after = w.length > 5 ? w[5] : "minecraft:stone";
                if (!crux.canPlace(p, world, i(w[2]), i(w[3]), i(w[4]))) { print("[place " + p.name + "] cancelled"); return; }
                setBlock(world, i(w[2]), i(w[3]), i(w[4]), after);
                crux.placed(p, world, i(w[2]), i(w[3]), i(w[4]), before, after);
                print("[place " + p.name + "] " + after + " at " + w[2] + " " + w[3] + " " + w[4]);
            }
            case "click" -> {
                boolean ok = crux.interact(p, p.world, i(w[2]), i(w[3]), i(w[4]), w[5], w.length > 6 && w[6].equalsIgnoreCase("left"));
                print("[click " + p.name + "] " + (ok ? "allowed" : "cancelled"));
            }
            case "hit" -> {
                Player v = online.get(w[2].toLowerCase(Locale.ROOT));
                if (v != null) print("[hit " + p.name + "] " + (crux.pvp(p, v) ? "hit " + v.name : "cancelled"));
            }
            case "die" -> die(p);
            case "advancement" -> crux.advancement(p, rest(w, 2));
            case "tp" -> { crux.beforeTeleport(p); p.teleport(w[2], d(w[3]), d(w[4]), d(w[5])); }
            case "slot" -> slot(p, i(w[2]), w.length > 3 && w[3].equalsIgnoreCase("right"));
            case "close" -> p.closePanel();
            case "hand" -> p.hand = w[2];
            case "chunks" -> {
                for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++) sendChunk(p, (p.x() >> 4) + dx, (p.z() >> 4) + dz, "");
            }
            case "op" -> { if (!ops.add(p.id)) ops.remove(p.id); print("[op] " + p.name + " " + ops.contains(p.id)); }
            case "perm" -> p.perms.add(w[2]);
            case "api" -> {
                String msg = rest(w, 2);
                crux.command(p.sender(), ("api " + msg).split(" "));
            }
            default -> print("[error] unknown action: " + op);
        }
    }

    private static String rest(String[] w, int from) { return String.join(" ", Arrays.copyOfRange(w, Math.min(from, w.length), w.length)); }
    private static int i(String s) { return (int) Math.floor(Double.parseDouble(s)); }
    private static double d(String s) { return Double.parseDouble(s); }

    /**
     * Besides crux.login, join checks only banned-players.json: the whitelist.json entries and the
     * white-list property that vanillaList writes are never read, and maxPlayers is not enforced.
     * A real server refuses unlisted names while its white list is on, and refuses joins when it
     * is full.
     */
    private void join(String name, boolean cruxClient) {
        if (online.containsKey(name.toLowerCase(Locale.ROOT))) { print("[error] " + name + " is online"); return; }
        UUID id = uuidOf(name);
        String deny = crux.login(id, name);
        if (deny == null && vanillaBanned(name)) deny = "You are banned from this server.";
        if (deny != null) { print("[kick " + name + "] " + deny); return; }
        Player p = new Player(name, id, cruxClient);
        seen.put(name.toLowerCase(Locale.ROOT), id);
        online.put(name.toLowerCase(Locale.ROOT), p);
        broadcast("§e" + name + " joined the game");
        crux.join(p);
        if (cruxClient) policy.brand(name, "fabric+crux/" + setting("clientVersion", "1.0.0"));
    }

    private void leave(Player p, String kick) {
        if (online.remove(p.name.toLowerCase(Locale.ROOT)) == null) return;
        if (kick != null) print("[kick " + p.name + "] " + kick);
        crux.quit(p);
        policy.quit(p.name);
        broadcast("§e" + p.name + " left the game");
    }

    private void die(Player p) {
        print("[death] " + p.name + " died");
        crux.death(p, p.name + " died");
    }

    private void slot(Player p, int slot, boolean right) {
        if (p.storage != null) {
            if (p.hand == null) { print("[storage " + p.name + "] empty hand"); return; }
            p.storageData = p.storageData.isEmpty() ? p.hand : p.storageData + "," + p.hand;
            p.hand = null;
            print("[storage " + p.name + "] " + p.storageData);
            return;
        }
        if (p.panel == null) { print("[panel " + p.name + "] no panel open"); return; }
        for (Panel.Item it : p.panel.items)
            if (it.slot() == slot) { if (it.click() != null) it.click().accept(right); return; }
        print("[panel " + p.name + "] slot " + slot + " is empty");
    }

    // ---- commands ----

    private final Sender console = Sender.console(m -> print("[console] " + m));

    /** A command line without the slash, as the platform routes it; false when unknown. */
    boolean dispatch(Sender s, String line) {
        String[] w = line.trim().split(" +");
        String label = w[0].toLowerCase(Locale.ROOT);
        if (label.equals("crux")) { crux.command(s, Arrays.copyOfRange(w, 1, w.length)); return true; }
        if (Crux.SHORT.contains(label)) { w[0] = label; crux.command(s, w); return true; }
        switch (label) {
            // Here tellraw takes one exact online player name and does nothing for an unknown one,
            // whereas the game's tellraw takes target selectors such as @a.
            case "tellraw" -> { tellraw(w[1], rest(w, 2)); return true; }
            case "kick" -> {
                Player p = online.get(w.length > 1 ? w[1].toLowerCase(Locale.ROOT) : "");
                if (p != null) leave(p, w.length > 2 ? rest(w, 2) : "Kicked by an operator");
                return p != null;
            }
            case "help" -> { s.send("Help: /crux help"); return true; }
            case "say" -> { broadcast("[" + (s.player() == null ? "Server" : s.name()) + "] " + rest(w, 1)); return true; }
            case "kill" -> {
                Player p = w.length > 1 ? online.get(w[1].toLowerCase(Locale.ROOT)) : (Player) s.player();
                if (p != null) die(p);
                return p != null;
            }
            case "stop", "end" -> { queue.add(this::stop); return true; }
            case "op", "deop" -> {
                UUID id = uuidOf(w[1]);
                if (label.equals("op")) ops.add(id); else ops.remove(id);
                print("[console] " + (label.equals("op") ? "Made " : "Made no longer ") + w[1] + " a server operator");
                return true;
            }
            // A target player is required here, so a player running gamemode with only a mode gets
            // false and "Unknown command." The game's gamemode applies to the sender when no
            // target is given, and it rejects unknown mode names, which Player.gamemode simply
            // prints.
            case "gamemode" -> {
                Player p = online.get(w.length > 2 ? w[2].toLowerCase(Locale.ROOT) : "");
                if (p != null) p.gamemode(w[1]);
                return p != null;
            }
            // Like gamemode, clear requires a target here, while the game's clear without a target
            // clears the sender. Only the single held item in hand is dropped.
            case "clear" -> {
                Player p = online.get(w.length > 1 ? w[1].toLowerCase(Locale.ROOT) : "");
                if (p != null) { p.hand = null; print("[clear " + p.name + "] inventory cleared"); }
                return p != null;
            }
            case "ban", "pardon", "whitelist" -> { vanillaList(label, w); return true; }
            // Unknown console commands are reported as run and return true. The real server
            // answers the console with an unknown-command error instead.
            default -> {
                if (s.player() != null) return false;
                print("[console] ran: " + line);
                return true;
            }
        }
    }

    /** The server's own ban and white lists: banned-players.json, whitelist.json, white-list. */
    private void vanillaList(String label, String[] w) {
        boolean white = label.equals("whitelist");
        String op = white ? w[1] : label, name = white ? (w.length > 2 ? w[2] : "") : w[1];
        if (white && (op.equals("on") || op.equals("off"))) {
            Path f = root.resolve("server.properties");
            java.util.Properties props = new java.util.Properties();
            try {
                if (java.nio.file.Files.exists(f)) try (var r = java.nio.file.Files.newBufferedReader(f)) { props.load(r); }
                props.setProperty("white-list", String.valueOf(op.equals("on")));
                java.nio.file.Files.createDirectories(root);
                try (var wr = java.nio.file.Files.newBufferedWriter(f)) { props.store(wr, "Minecraft server properties"); }
            } catch (java.io.IOException e) { print("[error] " + e); }
            print("[console] Whitelist is now turned " + op);
            return;
        }
        Path f = root.resolve(white ? "whitelist.json" : "banned-players.json");
        com.google.gson.JsonArray list = new com.google.gson.JsonArray();
        try {
            if (java.nio.file.Files.exists(f)) list = JsonParser.parseString(java.nio.file.Files.readString(f)).getAsJsonArray();
        } catch (Exception ignored) { }
        for (int k = list.size() - 1; k >= 0; k--)
            if (Store.str(list.get(k).getAsJsonObject(), "name", "").equalsIgnoreCase(name)) list.remove(k);
        if (op.equals("ban") || op.equals("add")) {
            JsonObject e = new JsonObject();
            e.addProperty("uuid", uuidOf(name).toString());
            e.addProperty("name", name);
            if (!white) {
                e.addProperty("created", java.time.OffsetDateTime.now().withNano(0).toString());
                e.addProperty("source", "Server");
                e.addProperty("expires", "forever");
                e.addProperty("reason", w.length > 2 ? rest(w, 2) : "Banned by an operator.");
            }
            list.add(e);
        }
        Store.write(f, list);
        print("[console] " + label + " " + String.join(" ", Arrays.copyOfRange(w, 1, w.length)));
        Player p = online.get(name.toLowerCase(Locale.ROOT));
        if (op.equals("ban") && p != null) leave(p, "You are banned from this server.");
    }

    /** Whether the server's own ban list holds {@code name}. */
    private boolean vanillaBanned(String name) {
        try {
            Path f = root.resolve("banned-players.json");
            if (!java.nio.file.Files.exists(f)) return false;
            for (JsonElement e : JsonParser.parseString(java.nio.file.Files.readString(f)).getAsJsonArray())
                if (Store.str(e.getAsJsonObject(), "name", "").equalsIgnoreCase(name)) return true;
        } catch (Exception ignored) { }
        return false;
    }

    private void tellraw(String name, String json) {
        Player p = online.get(name.toLowerCase(Locale.ROOT));
        if (p == null) return;
        JsonElement c;
        try { c = JsonParser.parseString(json); } catch (RuntimeException e) { print("[error] bad tellraw: " + json); return; }
        if (c.isJsonObject() && "crux.api".equals(Store.str(c.getAsJsonObject(), "translate", null))) {
            if (!p.cruxClient) return; // a vanilla client shows nothing of it
            JsonElement with = c.getAsJsonObject().getAsJsonArray("with").get(0);
            p.clientMessage(with.isJsonObject() ? Store.str(with.getAsJsonObject(), "text", "") : with.getAsString());
            return;
        }
        p.send(render(c));
    }

    /** A chat component as the text a player reads; click commands shown in braces. */
    static String render(JsonElement c) {
        if (c == null || c.isJsonNull()) return "";
        if (c.isJsonPrimitive()) return c.getAsString();
        StringBuilder b = new StringBuilder();
        if (c.isJsonArray()) { for (JsonElement e : c.getAsJsonArray()) b.append(render(e)); return b.toString(); }
        JsonObject o = c.getAsJsonObject();
        b.append(Store.str(o, "text", ""));
        if (o.has("translate")) {
            String t = Store.str(o, "translate", "");
            if (o.has("with")) for (JsonElement e : o.getAsJsonArray("with")) t = t.replaceFirst("%s", java.util.regex.Matcher.quoteReplacement(render(e)));
            b.append(t);
        }
        if (o.has("extra")) b.append(render(o.get("extra")));
        if (o.has("clickEvent")) b.append(" {").append(Store.str(o.getAsJsonObject("clickEvent"), "value", "")).append("}");
        return b.toString();
    }

    // ---- chunks to a client, through the chunk cache ----

    /** A chunk packet in layout ChunkHash.ON: 24 sections from y -64 by registry id; natural leaves the changes out. */
    byte[] chunkBytes(String world, int cx, int cz, boolean natural) {
        int[][] ids = new int[24][4096];
        for (int s = 0; s < 24; s++)
            for (int i = 0; i < 4096; i++) ids[s][i] = state(natural((cx << 4) + (i & 15), s * 16 - 64 + (i >> 8), (cz << 4) + (i >> 4 & 15)));
        if (!natural) for (Map.Entry<String, String> e : changed.entrySet()) {
            String[] k = e.getKey().split(" ");
            int x = Integer.parseInt(k[1]), y = Integer.parseInt(k[2]), z = Integer.parseInt(k[3]);
            if (k[0].equals(world) && x >> 4 == cx && z >> 4 == cz && y >= -64 && y < 320)
                ids[(y + 64) >> 4][(y & 15) << 8 | (z & 15) << 4 | x & 15] = state(e.getValue());
        }
        java.io.ByteArrayOutputStream sec = new java.io.ByteArrayOutputStream();
        for (int[] s : ids) {
            int count = 0;
            for (int id : s) if (id != 0) count++;
            sec.write(count >> 8); sec.write(count);      // block count
            container(sec, s);
            // Every section carries biome id 0 whatever the world or position, where a real server
            // sends each section's actual biomes.
            sec.write(0); varint(sec, 0); varint(sec, 0); // one biome
        }
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        java.nio.ByteBuffer xz = java.nio.ByteBuffer.allocate(8).putInt(cx).putInt(cz);
        out.writeBytes(xz.array());
        // The packet carries no heightmaps, block entities or light data, all of which a real
        // server fills in for the chunks it sends.
        out.write(0);                                  // no heightmaps
        varint(out, sec.size());
        out.writeBytes(sec.toByteArray());
        varint(out, 0);                                // no block entities
        for (int k = 0; k < 6; k++) varint(out, 0);    // light masks and arrays
        return out.toByteArray();
    }

    /** One paletted container: a single value, or 4 to 8 bits an entry packed from the low bits of big-endian longs. */
    private static void container(java.io.ByteArrayOutputStream o, int[] ids) {
        List<Integer> pal = new ArrayList<>();
        for (int id : ids) if (!pal.contains(id)) pal.add(id);
        if (pal.size() == 1) { o.write(0); varint(o, ids[0]); varint(o, 0); return; }
        int bits = Math.max(4, 32 - Integer.numberOfLeadingZeros(pal.size() - 1)), per = 64 / bits, longs = (4096 + per - 1) / per;
        o.write(bits);
        varint(o, pal.size());
        for (int id : pal) varint(o, id);
        varint(o, longs);
        for (int l = 0; l < longs; l++) {
            long w = 0;
            for (int k = 0; k < per && l * per + k < 4096; k++) w |= (long) pal.indexOf(ids[l * per + k]) << (k * bits);
            o.writeBytes(java.nio.ByteBuffer.allocate(8).putLong(w).array());
        }
    }

    private static void varint(java.io.ByteArrayOutputStream o, int v) {
        while ((v & ~0x7F) != 0) { o.write(v & 0x7F | 0x80); v >>>= 7; }
        o.write(v);
    }

    /** Sends one chunk the way a platform does: the chunk cache decides between the chunk and a reuse message. */
    void sendChunk(Player p, int cx, int cz, String why) {
        byte[] b = chunkBytes(p.world, cx, cz, false);
        long h = ChunkCache.chunkHash(b, 0, b.length, ChunkHash.ON);
        String dim = cacheDim(p.world);
        byte[] m = crux.chunks.on() ? crux.chunks.decide(p.id, dim, cx, cz, b, 0, b.length, ChunkHash.ON, h, crux.chunks.known(p.id, dim, cx, cz)) : null;
        crux.terrain.observe(p.id, dim, cx, cz, b, 0, b.length, h);
        print("[chunk " + p.name + "] " + cx + "," + cz + why + " "
                + (m == null ? "sent " + b.length + " bytes, hash " + Long.toHexString(h) : new String(m, StandardCharsets.UTF_8)));
    }

    @Override public boolean chunkCache() { return true; }
    @Override public int chunkLayout() { return ChunkHash.ON; }
    /**
     * Every world gets -64 here, world_nether and world_the_end included, whereas in the game the
     * nether and the end start at y 0.
     */
    @Override public int minY(String world) { return -64; }
    @Override public String[] seedInfo(String dim) { return new String[]{setting("seed", "1"), "flat", "false", "1.21", ""}; }
    @Override public void resendChunk(CPlayer p, int cx, int cz) { sendChunk((Player) p, cx, cz, " again"); }

    // ---- Host ----

    @Override public String kind() { return "standin"; }
    @Override public boolean supports(String feature) { return true; }
    @Override public Path dataDir() { return dataDir; }
    @Override public Path root() { return root; }
    @Override public List<CPlayer> players() { return new ArrayList<>(online.values()); }
    @Override public CPlayer player(UUID id) {
        for (Player p : online.values()) if (p.id.equals(id)) return p;
        return null;
    }
    @Override public CPlayer player(String name) { return name == null ? null : online.get(name.toLowerCase(Locale.ROOT)); }
    /** A name's id as an offline-mode server makes it. */
    public static UUID uuidOf(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }
    /** The id of a player this server has seen, or null for a name never seen. */
    @Override public UUID offlineId(String name) { return seen.get(name.toLowerCase(Locale.ROOT)); }
    @Override public void broadcast(String message) {
        print("[broadcast] " + message);
    }
    @Override public void runSync(Runnable task) {
        if (Thread.currentThread() == thread) task.run(); else queue.add(task);
    }
    @Override public Runnable repeat(int intervalTicks, Runnable task) {
        Task t = new Task(0, Math.max(1, intervalTicks), task);
        runSync(() -> { t.next = tick + t.period; tasks.add(t); });
        return () -> t.cancelled = true;
    }
    @Override public void later(int seconds, Runnable task) {
        Task t = new Task(0, 0, task);
        runSync(() -> { t.next = tick + Math.max(1, seconds * 20L); tasks.add(t); });
    }
    @Override public double tps() {
        long newest = tickStarts[(int) ((tick + 19) % 20)], oldest = tickStarts[(int) (tick % 20)];
        if (tick < 20 || newest <= oldest) return 20;
        return Math.min(20, 19 * 1e9 / (newest - oldest));
    }
    @Override public double mspt() { return mspt; }
    @Override public int maxPlayers() { return Integer.parseInt(setting("maxPlayers", "20")); }
    /**
     * Nothing is written to disk here, whereas a real save-all stores worlds and player data. stop
     * likewise disables Crux without saving.
     */
    @Override public void saveAll() { print("[log] Saved the game"); }
    @Override public void shutdown(String reason) {
        for (Player p : new ArrayList<>(online.values())) leave(p, reason);
        queue.add(this::stop);
    }
    @Override public void motd(String motd) { print("[motd] " + motd); }
    @Override public void log(String message) { print("[log] " + message); }
    @Override public void setTeam(String team, String json) { print("[team " + team + "] " + json); }

    @Override public void prefix(CPlayer player, String team, String prefix, String suffix) {
        once("team " + player.name(), "[team " + player.name() + "] " + team + " " + prefix + player.name() + suffix);
    }
    @Override public void tabHeaderFooter(CPlayer player, String header, String footer) {
        print("[tab " + player.name() + "] " + header.replace("\n", " / ") + " | " + footer.replace("\n", " / "));
    }
    @Override public void sidebar(String title, List<String> lines) {
        once("sidebar", title == null ? "[sidebar] off" : "[sidebar] " + title + ": " + String.join(" / ", lines));
    }
    @Override public void onPerms(CPlayer player, List<String> nodes) { ((Player) player).nodes = List.copyOf(nodes); }

    /** Prints a line only when it differs from the last one under {@code key}. */
    private void once(String key, String line) {
        if (!line.equals(shown.put(key, line))) print(line);
    }

    private static String key(String world, int x, int y, int z) { return world + " " + x + " " + y + " " + z; }

    @Override public String block(String world, int x, int y, int z) {
        if (!worlds.contains(world)) return null;
        String b = changed.get(key(world, x, y, z));
        return b != null ? b : natural(x, y, z);
    }
    /** The world as its seed makes it: flat layers, granite strewn in the stone, a buried diamond ore and an open coal
     *  ore in every chunk. */
    private static String natural(int x, int y, int z) {
        // The same layers and ores come back for every world name and whatever the seed setting
        // that seedInfo reports, unlike a real server, whose terrain follows the world's seed and
        // dimension.
        if ((x & 15) == 4 && y == 10 && (z & 15) == 4) return "minecraft:diamond_ore";
        if ((x & 15) == 12 && y == 63 && (z & 15) == 12) return "minecraft:coal_ore";
        if (y < 60 && ((x * 73856093 ^ y * 19349663 ^ z * 83492791) >>> 16 & 7) == 0) return "minecraft:granite";
        return y < 60 ? "minecraft:stone" : y < 63 ? "minecraft:dirt" : y == 63 ? "minecraft:grass_block" : "minecraft:air";
    }
    /** Registry ids of block states; a state gets the next id when the world first holds it. */
    private final Map<String, Integer> states = new ConcurrentHashMap<>();
    { for (String n : List.of("minecraft:air", "minecraft:stone", "minecraft:granite", "minecraft:dirt", "minecraft:grass_block", "minecraft:coal_ore", "minecraft:diamond_ore")) state(n); }
    /**
     * Ids follow the order in which names are first seen, and any string gets one whether it names
     * a real block or not. They need not match the game's fixed block-state registry ids.
     */
    private synchronized int state(String name) { return states.computeIfAbsent(name, k -> states.size()); }
    @Override public int blockId(String name) { Integer id = name == null ? null : states.get(name); return id == null ? -1 : id; }
    @Override public boolean setBlock(String world, int x, int y, int z, String blockId) {
        if (!worlds.contains(world)) return false;
        changed.put(key(world, x, y, z), blockId);
        state(blockId);
        crux.seed.changed(world, cacheDim(world), x, y, z);
        return true;
    }
    /**
     * Only the chunk's key is recorded; no terrain is built, while a real server generates and
     * stores the chunk.
     */
    @Override public boolean generate(String world, int cx, int cz) {
        if (!worlds.contains(world)) return false;
        generated.add(world + " " + cx + " " + cz);
        return true;
    }
    @Override public Set<String> worlds() { return new LinkedHashSet<>(worlds); }
    @Override public void outline(CPlayer player, String world, int x1, int y1, int z1, int x2, int y2, int z2) {
        print("[outline " + player.name() + "] " + world + " " + x1 + "," + y1 + "," + z1 + " to " + x2 + "," + y2 + "," + z2);
    }
    @Override public void ghost(CPlayer player, String world, List<int[]> positions, List<String> blockIds) {
        print("[ghost " + player.name() + "] " + (positions == null ? "cleared" : positions.size() + " planned blocks"));
    }
    @Override public String worldOp(CPlayer who, String op, String name, String arg) {
        switch (op) {
            case "list" -> { return "Worlds: " + String.join(", ", worlds); }
            case "create" -> {
                if (name.isEmpty()) return null;
                worlds.add(name);
                return "created world " + name;
            }
            case "tp" -> {
                if (who == null || !worlds.contains(name)) return null;
                crux.beforeTeleport(who);
                who.teleport(name, 0.5, 64, 0.5);
                return "tp " + who.name() + " " + name;
            }
            default -> { return null; }
        }
    }

    @Override public void openPanel(CPlayer player, Panel panel) {
        Player p = (Player) player;
        p.panel = panel;
        p.storage = null;
        print("[panel " + p.name + "] " + panel.title + " (" + panel.rows + " rows)");
        for (Panel.Item it : panel.items)
            print("[panel " + p.name + "]   " + it.slot() + ": " + it.name()
                    + (it.lore() == null || it.lore().isEmpty() ? "" : " - " + String.join(" / ", it.lore())));
    }
    @Override public boolean inventory(CPlayer viewer, CPlayer owner) {
        print("[inventory " + viewer.name() + "] " + owner.name() + ": " + Objects.toString(((Player) owner).hand, "empty"));
        return true;
    }
    @Override public boolean holoShow(String id, String world, double x, double y, double z, List<String> lines) {
        once("holo " + id, "[holo " + id + "] " + world + " " + x + " " + y + " " + z + ": " + String.join(" / ", lines));
        return true;
    }
    @Override public void holoClear() {
        shown.keySet().removeIf(k -> k.startsWith("holo "));
        print("[holo] cleared");
    }
    @Override public int clearItems() {
        int n = items.size();
        items.clear();
        itemWorlds.clear();
        return n;
    }
    @Override public int cullMobs(int perChunk) {
        Map<String, Integer> seen = new HashMap<>();
        int removed = 0;
        for (int k = mobs.size() - 1; k >= 0; k--) {
            int[] m = mobs.get(k);
            String chunk = mobWorlds.get(k) + " " + (m[0] >> 4) + " " + (m[2] >> 4);
            if (seen.merge(chunk, 1, Integer::sum) > perChunk) { mobs.remove(k); mobWorlds.remove(k); removed++; }
        }
        return removed;
    }
    @Override public List<String> lag(int top) {
        Map<String, Integer> count = new HashMap<>();
        for (int k = 0; k < mobs.size(); k++)
            count.merge(mobWorlds.get(k) + " chunk " + (mobs.get(k)[0] >> 4) + "," + (mobs.get(k)[2] >> 4), 1, Integer::sum);
        return count.entrySet().stream().sorted((a, b) -> b.getValue() - a.getValue()).limit(top)
                .map(e -> e.getKey() + ": " + e.getValue() + " mobs").toList();
    }
    @Override public List<String> forcedChunks() { return new ArrayList<>(forced); }
    @Override public boolean canApiPayload() { return true; }
    @Override public boolean apiPayload(CPlayer player, byte[] data) {
        Player p = (Player) player;
        if (!p.cruxClient) return false;
        p.clientPayload(new String(data, StandardCharsets.UTF_8));
        return true;
    }
    @Override public void console(String command) {
        print("[log] console: " + command);
        dispatch(console, command);
    }
    @Override public boolean hasPlugin(String id) {
        for (String p : plugins) if (p.equalsIgnoreCase(id)) return true;
        return false;
    }
    @Override public List<String> pluginList() { return new ArrayList<>(plugins); }
    @Override public boolean isOp(UUID id) { return ops.contains(id); }
    @Override public boolean away(CPlayer p, boolean afk) { print("[away] " + p.name() + " " + afk); return true; }
    @Override public boolean vanish(CPlayer p, boolean vanished) {
        print("[vanish] " + p.name() + " " + (vanished ? "hidden" : "visible"));
        return true;
    }
    @Override public boolean openStorage(CPlayer viewer, String title, int rows, String data, Consumer<String> onClose) {
        Player p = (Player) viewer;
        p.panel = null;
        p.storage = onClose;
        p.storageData = data == null ? "" : data;
        print("[storage " + p.name + "] " + title + " (" + rows + " rows): " + p.storageData);
        return true;
    }
    @Override public String takeHand(CPlayer p) {
        Player q = (Player) p;
        String h = q.hand;
        q.hand = null;
        return h;
    }
    @Override public boolean giveItems(CPlayer p, String data) {
        if (data == null || data.isEmpty()) return true; // nothing to give
        print("[give " + p.name() + "] " + data);
        return true;
    }
    @Override public String describeItems(String data) { return data == null ? "" : data; }

    // ---- players ----

    final class Player implements CPlayer {
        final String name;
        final UUID id;
        final boolean cruxClient;
        final Set<String> perms = new HashSet<>();
        List<String> nodes = List.of();
        String world = "world", hand;
        double x = 0.5, y = 64, z = 0.5;
        boolean fly, god;
        Panel panel;
        Consumer<String> storage;
        String storageData = "";
        private final Sender sender = Sender.of(this);

        Player(String name, UUID id, boolean cruxClient) { this.name = name; this.id = id; this.cruxClient = cruxClient; }

        Sender sender() { return sender; }

        @Override public UUID id() { return id; }
        @Override public String name() { return name; }
        @Override public void send(String legacyText) { print("[to " + name + "] " + legacyText); }
        @Override public boolean op() { return ops.contains(id); }
        @Override public String world() { return world; }
        @Override public int x() { return (int) Math.floor(x); }
        @Override public int y() { return (int) Math.floor(y); }
        @Override public int z() { return (int) Math.floor(z); }
        @Override public void teleport(String world, double x, double y, double z) {
            this.world = world; this.x = x; this.y = y; this.z = z;
            print("[tp " + name + "] " + world + " " + x + " " + y + " " + z);
        }
        /**
         * Only printed: the game mode is not changed and any mode string is accepted.
         */
        @Override public void gamemode(String mode) { print("[gamemode " + name + "] " + mode); }
        /**
         * Always 20, where a real server reports each connection's measured latency.
         */
        @Override public int ping() { return 20; }
        @Override public boolean external(String node) { return perms.contains(node); }
        /**
         * Derived from the id's hash, so two players can share an entity id. The real server hands
         * out unique ids.
         */
        @Override public int entityId() { return 1000 + Math.abs(id.hashCode() % 1000); }
        @Override public boolean fly(boolean on) { fly = on; print("[fly " + name + "] " + on); return true; }
        @Override public boolean god(boolean on) { god = on; print("[god " + name + "] " + on); return true; }
        /**
         * heal and feed only print; a real server restores health and food.
         */
        @Override public boolean heal() { print("[heal " + name + "]"); return true; }
        @Override public boolean feed() { print("[feed " + name + "]"); return true; }
        @Override public boolean nick(String display) { print("[nick " + name + "] " + (display == null ? "reset" : display)); return true; }
        @Override public void reducedDebug(boolean on) { print("[debug " + name + "] reduced " + on); }
        @Override public boolean run(String command) { return dispatch(sender, command); }
        @Override public void kick(String reason) { leave(this, reason); }
        @Override public void closePanel() {
            if (storage != null) {
                Consumer<String> c = storage;
                storage = null;
                print("[storage " + name + "] closed");
                c.accept(storageData);
            } else if (panel != null) print("[panel " + name + "] closed");
            panel = null;
        }
        /**
         * Always the loopback address; a real server reports the connection's remote address.
         */
        @Override public String ip() { return "127.0.0.1"; }

        /** The modded client's part: print every API message, answer hello and the payload probe. */
        void clientMessage(String json) {
            print("[api " + name + "] " + json);
            try {
                JsonObject m = JsonParser.parseString(json).getAsJsonObject();
                if ("selftest".equals(Store.str(m, "t", ""))) queue.add(() -> selftest(Store.str(m, "do", ""), Store.str(m, "name", "")));
                if ("sg".equals(Store.str(m, "t", ""))) queue.add(() -> fromSeed(m));
                if ("hello".equals(Store.str(m, "t", "")))
                    queue.add(() -> crux.command(sender, ("api h " + setting("clientVersion", "1.0.0") + " en_us 2 1920 1080 p").split(" ")));
            } catch (RuntimeException ignored) { }
        }

        /** What the modded client does with seed info: makes the 3x3 chunks around it from the seed and reports their
         *  class hashes and section hashes (over enclosed sections when the info names cover ids). */
        void fromSeed(JsonObject m) {
            Map<Integer, Integer> pairs = new HashMap<>();
            for (String e : Store.str(m, "cl", "").split(","))
                if (!e.isEmpty()) pairs.put(Integer.parseInt(e.split(":")[0]), Integer.parseInt(e.split(":")[1]));
            int[] cls = new int[pairs.keySet().stream().mapToInt(Integer::intValue).max().orElse(0) + 1];
            for (int i = 0; i < cls.length; i++) cls[i] = pairs.getOrDefault(i, i);
            java.util.BitSet cover = null;
            if (m.has("cv")) {
                cover = new java.util.BitSet();
                for (String r : Store.str(m, "cv", "").split(",")) if (!r.isEmpty())
                    cover.set(Integer.parseInt(r.split("-")[0]), Integer.parseInt(r.split("-")[r.split("-").length - 1]) + 1);
            }
            StringBuilder have = new StringBuilder("api cc have " + Store.str(m, "d", ""));
            for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++) {
                int cx = (x() >> 4) + dx, cz = (z() >> 4) + dz;
                byte[] b = chunkBytes(world, cx, cz, true);
                List<int[]> made = new ArrayList<>();
                long h = ChunkHash.of(b, 0, b.length, (int) Store.num(m, "l", 0), cls, (i, ids) -> made.add(ids.clone()));
                int[][] byY = made.toArray(new int[0][]), enc = cover == null ? byY : ChunkHash.enclose(byY, cover);
                java.nio.ByteBuffer secs = java.nio.ByteBuffer.allocate(enc.length * 4);
                for (int[] ids : enc) secs.putInt(ChunkHash.sectionHash(ids, cls));
                have.append(' ').append(cx).append(',').append(cz).append(',').append(Long.toHexString(h))
                        .append(',').append(java.util.Base64.getEncoder().encodeToString(secs.array()));
            }
            crux.command(sender, have.toString().split(" "));
            print("[seed " + name + "] 9 chunks made from seed " + Store.str(m, "s", ""));
        }

        /** What the modded client does when the self test asks it to. */
        void selftest(String what, String arg) {
            switch (what) {
                case "chat" -> playerAction(this, "chat", ("chat " + name + " " + arg).split(" "));
                case "cmd" -> dispatch(sender, arg);
                case "break" -> playerAction(this, "break", ("break " + name + " " + arg).split(" "));
                case "respawn" -> print("[respawn " + name + "]");
                default -> print("[api " + name + "] unknown selftest step " + what);
            }
        }

        void clientPayload(String text) {
            if (text.contains("\"t\":\"pp\"")) {
                print("[api " + name + "] payload " + text);
                queue.add(() -> crux.apiPayload(this, "pp".getBytes(StandardCharsets.UTF_8)));
            } else clientMessage(text);
        }
    }

    // ---- start ----

    public static void main(String[] args) throws Exception {
        Path root = Path.of(setting("root", "run/server"));
        Path data = Path.of(setting("data", root.resolve("plugins/Crux").toString()));
        List<String> others = new ArrayList<>();
        for (String s : setting("plugins", "").split(",")) if (!s.isBlank()) others.add(s.trim());
        StandInServer server = new StandInServer(root, data, others, System.out::println);
        System.out.println("[log] stand-in Minecraft server; data " + data.toAbsolutePath());
        server.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; server.running() && (line = in.readLine()) != null; ) {
            try { server.input(line); }
            catch (RuntimeException e) { System.out.println("[error] " + e.getMessage()); }
        }
        server.stop();
        System.exit(0);
    }
}
