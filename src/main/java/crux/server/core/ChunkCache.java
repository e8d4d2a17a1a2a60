package crux.server.core;

import java.io.IOException;
import java.io.Writer;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/** Server-side terrain deduplication: tracks the chunk hashes each client reports as remembered and decides per chunk
 *  whether to send a cache reference, a seed shape or mask message, a stripped chunk or the real chunk unchanged.
 *  Nothing changes for a client that never sends chunk cache messages. */

public final class ChunkCache {
    /** True for loopback addresses, unless local testing is enabled. */
    public static boolean ownerLocal(String ip) {
        // With local testing enabled, loopback addresses no longer count as local; null is never
        // local.
        if (ip == null || LOCAL_TOO) return false;
        return ip.equals("127.0.0.1") || ip.equals("0:0:0:0:0:0:0:1") || ip.equals("::1");
    }

    /**
     * Either property enables it.
     */
    private static final boolean LOCAL_TOO = Boolean.getBoolean("crux.srvtest") || Boolean.getBoolean("crux.cc.local");
    /** -Dcrux.srvtest=true enables test logging and counters. */
    public static final boolean TESTING = Boolean.getBoolean("crux.srvtest");
    static final boolean REAL_ONLY = TESTING && "on".equalsIgnoreCase(System.getenv("CRUX_SEED_REALONLY"));
    /** Test-only deflate measurement of real chunks (every 4th is sampled); CRUX_CC_MEASURE=off disables it. */
    static final boolean MEASURE = !"off".equalsIgnoreCase(System.getenv("CRUX_CC_MEASURE"));

    private final Crux crux;
    /** Per-player hashes of the chunks the client reports as remembered; bounded per player. */
    private final Map<UUID, Seen> seen = new ConcurrentHashMap<>();
    /** Counters for logging and measurement. */
    public final AtomicLong used = new AtomicLong(), real = new AtomicLong(), savedBytes = new AtomicLong(), misses = new AtomicLong(),
            realBytes = new AtomicLong(), unknown = new AtomicLong(), realZ = new AtomicLong(), realZNoLight = new AtomicLong(),
            /** test only: delay between a real send and the client's have report for it */
            haveLate = new AtomicLong(), haveLateMs = new AtomicLong();
    private final AtomicLong realSample = new AtomicLong();
    /** test only: send time of real chunks, by chunk key */
    private final Map<Long, Long> sentReal = new ConcurrentHashMap<>();
    /** Chunks a client remembers in one dimension. */
    private static final class Seen { final String dim; final Map<Long, Long> hashes = new ConcurrentHashMap<>();
        /** section hashes per chunk, if the client sent them */
        final Map<Long, int[]> sections = new ConcurrentHashMap<>();
        /** chunks whose section hashes were sent in short form */
        final Set<Long> shortSec = ConcurrentHashMap.newKeySet();
        Seen(String dim) { this.dim = dim; } }

    /** Players that reported a chunk cache before; persisted in chunk-cache-players.txt and loaded on first use. */
    private final Set<UUID> returning = ConcurrentHashMap.newKeySet();
    private volatile boolean returningLoaded;

    ChunkCache(Crux crux) { this.crux = crux; }
    public synchronized boolean returning(UUID player) {
        // The flag is set before reading, so the file is read at most once; unparsable lines are
        // skipped and a read error leaves the set empty.
        if (!returningLoaded) { returningLoaded = true;
            try { Path f = crux.host.dataDir().resolve("chunk-cache-players.txt");
                if (Files.exists(f)) for (String l : Files.readAllLines(f, StandardCharsets.UTF_8))
                    try { returning.add(UUID.fromString(l.trim())); } catch (IllegalArgumentException ignored) {}
            } catch (IOException ignored) {} }
        return returning.contains(player); }
    /**
     * Saves only when the player was actually in the set.
     */
    public void notReturning(UUID player) { if (returning.remove(player)) saveReturning(); }
    /**
     * Above 5000 players nothing is written and the file keeps its last contents. The list is
     * built here and written later on the host scheduler.
     */
    private void saveReturning() { if (returning.size() > 5000) return; // Paranoia-Deckel
        List<String> lines = new ArrayList<>();
        for (UUID u : returning) lines.add(u.toString());
        Path f = crux.host.dataDir().resolve("chunk-cache-players.txt");
        crux.host.later(0, () -> { try { Files.createDirectories(f.getParent()); Files.write(f, lines, StandardCharsets.UTF_8); } catch (IOException ignored) {} }); }

    /** Whether test measurements are taken. */
    public boolean measuring() { return TESTING && MEASURE && on(); }

    public boolean on() { return crux.policy.chunkCache() && crux.host.chunkCache(); }

    private volatile String id;
    /** Persistent id of this server, stored in chunk-cache-id.txt; falls back to a hash of the root path. */
    public String serverId() {
        // Double-checked: the volatile field serves later calls without locking.
        String s = id; if (s != null) return s;
        synchronized (this) { if (id != null) return id;
            Path f = crux.host.dataDir().resolve("chunk-cache-id.txt");
            try { if (Files.exists(f)) s = Files.readString(f, StandardCharsets.UTF_8).trim();
                // A new id is 32 lowercase hex digits, a dashless random UUID, and passes the
                // check on the next start.
                if (s == null || !s.matches("[0-9a-f]{16,32}")) { s = UUID.randomUUID().toString().replace("-", "");
                    Files.createDirectories(f.getParent()); Files.writeString(f, s, StandardCharsets.UTF_8); }
            } catch (IOException e) { s = Long.toHexString(crux.host.root().toAbsolutePath().toString().hashCode() & 0xffffffffL) + "0000000000000000"; }
            return id = s; } }

    /** Chunk cache messages from the client. */
    void receive(CPlayer player, String[] args) {
        // args[2] selects the message and arguments start at args[3]; everything is ignored while
        // the cache is off.
        if (args.length < 3 || !on()) return;
        UUID id = player.id();
        switch (args[2]) {
            case "fp" -> { if (args.length >= 4) crux.seed.fpResult(player, args[3]); }
            case "dp" -> { if (args.length >= 4 && args[3].length() == 40) crux.seed.sendPack(player, args[3]); } // pack requested by its 40-char hash
            case "have", "hv" -> { if (args.length < 4 || args[3].length() > 128) return; String dim = args[3]; Seen s = seen.get(id);
                   // A report for another dimension starts a new set, so hashes from one dimension are never matched in another.
                   if (s == null || !s.dim.equals(dim)) seen.put(id, s = new Seen(dim));
                   // Calling returning first loads the file, so the save after add writes the
                   // older entries too rather than only this player.
                   returning(id); if (returning.add(id)) saveReturning(); // Returning marker on first sight
                   boolean hv = args[2].equals("hv");
                   // hv: base64 of zigzag varint coordinate deltas, a 64-bit hash and a flag per chunk;
                   // flag 1 adds int section hashes, flag 2 one byte per section. A decode error keeps what was read.
                   if (hv && args.length >= 5 && args[4].length() <= 64000) {
                       try { ByteBuffer bb = ByteBuffer.wrap(Base64.getDecoder().decode(args[4]));
                           int px = 0, pz = 0;
                           // MAX_PER_PLAYER bounds the whole set for this dimension; a report for
                           // a known key overwrites it without growing the set.
                           while (bb.hasRemaining() && s.hashes.size() < MAX_PER_PLAYER) {
                               // Zigzag decode, with the result added to the previous position
                               // starting at 0,0. For example dx=3 gives -2 and dx=4 gives +2.
                               int dx = varint(bb), dz = varint(bb); px += dx >>> 1 ^ -(dx & 1); pz += dz >>> 1 ^ -(dz & 1);
                               long h = bb.getLong();
                               // Flag is a signed byte; any value other than 1 or 2 means no
                               // section hashes and clears stored ones.
                               int[] sec = null; int flag = bb.get();
                               // A section count outside 0..128 stops the whole payload, not just
                               // this entry.
                               if (flag == 1 || flag == 2) { int n = varint(bb); if (n < 0 || n > 128) break;
                                   sec = new int[n]; for (int i = 0; i < n; i++) sec[i] = flag == 1 ? bb.getInt() : (bb.get() & 0xff); }
                               haveEntry(s, key(px, pz), h, sec, flag == 2);
                               if (TESTING) crux.seed.relayHave(id, key(px, pz));
                           }
                       } catch (IllegalArgumentException | BufferUnderflowException ignored) {}
                   }
                   // text form: "cx,cz,hexhash[,sections]" per argument
                   for (int i = 4; !hv && i < args.length && s.hashes.size() < MAX_PER_PLAYER; i++) { String[] t = args[i].split(",");
                       if (t.length < 3 || t.length > 4 || t[2].isEmpty() || t[2].length() > 16) continue;
                       // Hashes are unsigned hex of up to 16 digits, so values above
                       // Long.MAX_VALUE parse as negative longs. Bad section text becomes null and
                       // clears stored sections.
                       try { haveEntry(s, key(Integer.parseInt(t[0]), Integer.parseInt(t[1])), Long.parseUnsignedLong(t[2], 16), t.length == 4 ? sections(t[3]) : null, false);
                             if (TESTING) crux.seed.relayHave(id, key(Integer.parseInt(t[0]), Integer.parseInt(t[1]))); } catch (NumberFormatException ignored) {} }
                   // test only: inbound bytes and message count
                   if (TESTING) { long n = 0; for (int i = 3; i < args.length; i++) n += args[i].length() + 1; haveBytes.addAndGet(n);
                             haveMsgs.incrementAndGet(); crux.host.log("srvtest cc have " + dim + " " + s.hashes.size()); }
                   crux.seed.dimension(player, dim);
                   crux.host.chunkReady(player);
                   break; }
            case "miss" -> { if (args.length < 5) return;
                try { int cx = Integer.parseInt(args[3]), cz = Integer.parseInt(args[4]); Seen s = seen.get(id);
                      // Dropping the hash first means the resend is not matched against the hash
                      // the client just failed on.
                      if (s != null) s.hashes.remove(key(cx, cz)); misses.incrementAndGet();
                      crux.seed.noShape(id, cx, cz);
                      crux.host.runSync(() -> crux.host.resendChunk(player, cx, cz)); } catch (NumberFormatException ignored) {} // resend the real chunk
                   break; }
            // Strip flags and the returning marker are kept.
            case "reset" -> seen.remove(id);
            // seed capability announcement, with the optional flags fo and sd
            case "gen" -> { Seen s = seen.get(id);
                   // Flags may appear in any position after the message name.
                   boolean fo = false, sd = false; for (int i = 3; i < args.length; i++) { fo |= "fo".equals(args[i]); sd |= "sd".equals(args[i]); }
                   crux.seed.capable(player, s == null ? null : s.dim, fo, sd); break; }
            // Values other than "0" or "2" pass false for both.
            case "fo" -> { if (args.length > 3) crux.seed.orderPause(id, "0".equals(args[3]), "2".equals(args[3])); }
            case "rs" -> { if (args.length > 3) crux.seed.guestResting(id, "1".equals(args[3])); }
            case "sh" -> crux.seed.shellCapable(id);
            case "nh" -> { strip.add(id); } // client takes chunks without heightmaps
            // Has effect only together with nh, since stripped() returns null for players not in
            // strip.
            case "nl" -> { stripLight.add(id); } // and without light
            case "zs" -> { Runnable r = ZS ? StreamPack.INSTALL.get(id) : null;
                   if (r != null) { r.run(); if (TESTING) crux.host.log("srvtest cc zs on " + id); } break; }
            // Stripping is switched off even when the coordinates are missing or malformed.
            case "smiss" -> { strip.remove(id); stripLight.remove(id); // a stripped chunk failed on the client: stop stripping and resend
                   if (TESTING) crux.host.log("srvtest cc smiss " + id);
                   if (args.length < 5) return;
                   try { int cx = Integer.parseInt(args[3]), cz = Integer.parseInt(args[4]); Seen s = seen.get(id);
                         if (s != null) s.hashes.remove(key(cx, cz)); misses.incrementAndGet();
                         crux.host.runSync(() -> crux.host.resendChunk(player, cx, cz)); } catch (NumberFormatException ignored) {}
                   break; }
            case "hs" -> { if (args.length > 4) crux.seed.shapesHave(id, args[3], args[4]); }
            default -> {}
        }
    }

    /** Decodes base64 big-endian int section hashes; null on a bad payload. */
    private static int[] sections(String b64) { try {
        // At most 256 bytes, so at most 64 section hashes; bytes 00 00 01 02 decode to 258.
        byte[] b = Base64.getDecoder().decode(b64); if (b.length % 4 != 0 || b.length > 256) return null;
        int[] r = new int[b.length / 4];
        for (int i = 0; i < r.length; i++) r[i] = ((b[i * 4] & 0xff) << 24) | ((b[i * 4 + 1] & 0xff) << 16)
                | ((b[i * 4 + 2] & 0xff) << 8) | (b[i * 4 + 3] & 0xff);
        return r; } catch (IllegalArgumentException e) { return null; } }

    /** Section hashes the client reported for a chunk, if any. */
    int[] knownSections(UUID player, String dim, int cx, int cz) {
        Seen s = seen.get(player); return s != null && s.dim.equals(dim) ? s.sections.get(key(cx, cz)) : null; }

    /** Whether the player gets seed messages or stripped chunks. */
    public boolean seedPlayer(UUID player) { return crux.seed.capable(player) && crux.seed.on() || (STRIP && strip.contains(player)); }
    /**
     * Only the exact lowercase "off" disables these, unlike CRUX_CC_MEASURE, which ignores case.
     */
    static final boolean STRIP = !"off".equals(System.getenv("CRUX_CC_STRIP"));
    static final boolean ZS = !"off".equals(System.getenv("CRUX_CC_ZS"));
    static final boolean STRIP_LIGHT = !"off".equals(System.getenv("CRUX_CC_STRIPLIGHT"));
    private final Set<UUID> stripLight = ConcurrentHashMap.newKeySet();
    private final Set<UUID> strip = ConcurrentHashMap.newKeySet();
    public final AtomicLong stripped = new AtomicLong(), stripSaved = new AtomicLong();

    /** The chunk without heightmaps (and without light, if the client allows it) as a cc blob;
     *  null if the player takes no stripped chunks or stripping fails. */
    private byte[] stripped(UUID player, int cx, int cz, byte[] b, int off, int len, int layout, boolean shell) {
        if (!STRIP || !strip.contains(player)) return null;
        byte[] s = ChunkHash.stripHeights(b, off, len, layout);
        // Above 900_000 bytes the chunk is sent unchanged.
        if (s == null || s.length > 900_000) return null; // send the chunk unchanged
        // Resulting kinds are 1 or 5, and 3 or 7 once light is also removed.
        int kind = shell ? 5 : 1; // 1 = stripped, 4 marks a shell, 2 is added without light
        if (STRIP_LIGHT && stripLight.contains(player)) { byte[] nl = ChunkHash.stripLight(s, 0, s.length, layout);
            if (nl != null) { s = nl; kind |= 2; } }
        // Blob header is 11 bytes: 0, 2, kind, then cx and cz as big-endian ints.
        ByteBuffer o = ByteBuffer.allocate(11 + s.length); o.put((byte) 0).put((byte) 2).put((byte) kind).putInt(cx).putInt(cz).put(s);
        // The saving includes removed light when that was stripped as well.
        stripped.incrementAndGet(); stripSaved.addAndGet(len - s.length);
        return o.array(); }

    /** True if the player has reported no cache. */
    public boolean idle(UUID player) { return seen.isEmpty() || !seen.containsKey(player); }

    /**
     * Null when the player has no set, the set is for another dimension or the chunk is unknown.
     */
    public Long known(UUID player, String dim, int cx, int cz) {
        if (seen.isEmpty()) return null;
        Seen s = seen.get(player);
        return s != null && s.dim.equals(dim) ? s.hashes.get(key(cx, cz)) : null; }

    /** Records the hash of a real chunk sent to the player. */
    public void sent(UUID player, String dim, int cx, int cz, long hash) {
        real.incrementAndGet();
        Seen s = seen.get(player);
        // real is counted even when nothing is recorded. The old section hashes go with the old
        // hash, as in haveEntry.
        if (s != null && s.dim.equals(dim)) { long k = key(cx, cz); s.hashes.put(k, hash); s.sections.remove(k); s.shortSec.remove(k); } }

    /** Stores one reported chunk with its optional section hashes. */
    private void haveEntry(Seen s, long k, long hash, int[] sec, boolean shortS) {
        // Hash, section hashes and short flag are replaced together, so sections from an earlier
        // report never outlive a new hash without them.
        s.hashes.put(k, hash);
        if (TESTING) haveEntries.incrementAndGet();
        // Removing the send time makes each real send count toward haveLate at most once.
        if (TESTING) { Long sentAt = sentReal.remove(k); if (sentAt != null) { haveLate.incrementAndGet(); haveLateMs.addAndGet(System.currentTimeMillis() - sentAt); } }
        if (sec != null) s.sections.put(k, sec); else s.sections.remove(k);
        if (sec != null && shortS) s.shortSec.add(k); else s.shortSec.remove(k); }
    /** Whether the client reported short section hashes for the chunk. */
    boolean shortSections(UUID player, String dim, int cx, int cz) {
        Seen s = seen.get(player); return s != null && s.dim.equals(dim) && s.shortSec.contains(key(cx, cz)); }

    /** Reads an unsigned LEB128 varint. */
    private static int varint(ByteBuffer b) { int v = 0;
        // Reads at most five bytes (shifts 0 to 28). Bits past 32 in the fifth byte are lost; a
        // sixth continuation byte throws, and receive catches that and keeps the entries read so
        // far.
        for (int shift = 0; shift < 35; shift += 7) { byte x = b.get(); v |= (x & 0x7f) << shift; if ((x & 0x80) == 0) return v; }
        throw new IllegalArgumentException("varint"); }

    /** Drops a chunk from the player's known set. */
    public void forget(UUID player, int cx, int cz) { Seen s = seen.get(player); if (s != null) s.hashes.remove(key(cx, cz)); }

    public byte[] useMessage(int cx, int cz, long hash, int bytes) { return useMessage(cx, cz, hash, bytes, ""); }
    byte[] useMessage(int cx, int cz, long hash, int bytes, String ores) { return useMessage(cx, cz, hash, bytes, ores, ""); }
    byte[] useMessage(int cx, int cz, long hash, int bytes, String ores, String patch) { return useMessage(cx, cz, hash, bytes, ores, patch, ""); }
    /** Builds the cc message telling the client to use its cached chunk with the given hash. */
    byte[] useMessage(int cx, int cz, long hash, int bytes, String ores, String patch, String extra) {
        // The full chunk length counts as saved even though a message is sent.
        used.incrementAndGet(); savedBytes.addAndGet(bytes);
        if (TESTING) { useOres.addAndGet(ores.length()); usePatch.addAndGet(patch.length()); }
        // Logs on the 1st, 101st, 201st use and so on.
        if (TESTING && used.get() % 100 == 1) crux.host.log("srvtest cc use " + used.get() + " real " + real.get() + " saved " + savedBytes.get() + " " + crux.seed.stat());
        // The hash is lowercase hex without leading zeros; a negative hash prints as 16 digits.
        byte[] msg = ("{\"t\":\"cc\",\"x\":" + cx + ",\"z\":" + cz + ",\"h\":\"" + Long.toHexString(hash) + "\""
                + (ores.isEmpty() ? "" : ",\"o\":\"" + ores + "\"") + (patch.isEmpty() ? "" : ",\"p\":\"" + patch + "\"") + extra + "}")
                .getBytes(StandardCharsets.UTF_8);
        if (TESTING) useBytes.addAndGet(msg.length);
        return msg; }

    /** test only: with CRUX_SENDLOG set, one line per send with type, bytes, chunk and time
     *  (U = exact, S = shape, M = masked, P = patched, Q = shape query, R = real, H = shell). */
    static final String SENDLOG = TESTING ? System.getenv("CRUX_SENDLOG") : null;
    private static Writer sendLog;
    static void sendLog(char type, int bytes, int cx, int cz) {
        if (SENDLOG == null) return;
        // Opened lazily under the class lock and flushed after each line.
        try { synchronized (ChunkCache.class) { if (sendLog == null) sendLog = Files.newBufferedWriter(Path.of(SENDLOG), StandardCharsets.UTF_8);
              sendLog.write(type + " " + bytes + " " + cx + " " + cz + " " + System.currentTimeMillis() + "\n"); sendLog.flush(); } }
        catch (IOException ignored) {} }

    /** test only: log every chunk hash. */
    static final boolean LOG_HASH = TESTING && System.getenv("CRUX_LOG_HASH") != null;
    /** test only: directory for overworld chunk dumps (s_cx_cz_layout.bin) and trace lines. */
    static final String DUMP = TESTING ? System.getenv("CRUX_DUMP_DIR") : null;
    public static synchronized void trace(String line) { if (DUMP == null) return; try {
        // Time is milliseconds from nanoTime, so only differences between lines are meaningful.
        Files.write(Path.of(DUMP, "trace.txt"), ((System.nanoTime() / 1_000_000) + " " + line + "\n").getBytes(StandardCharsets.UTF_8),
                StandardOpenOption.CREATE, StandardOpenOption.APPEND); } catch (IOException ignored) {} }

    /** test only: counters for cc messages and have reports */
    static final AtomicLong useBytes = new AtomicLong(), useOres = new AtomicLong(), usePatch = new AtomicLong(), haveBytes = new AtomicLong(), haveEntries = new AtomicLong(), haveMsgs = new AtomicLong();
    /** Same as the decide below, with the given edits visible to SeedTerrain for the call. */
    public byte[] decide(UUID player, String dim, int cx, int cz, byte[] b, int off, int len, int layout, long h, Long want, int[] edits) {
        if (edits == null) return decide(player, dim, cx, cz, b, off, len, layout, h, want);
        // The edits stay in a thread-local only for this call; the finally removes them so later
        // calls on the same thread do not see them.
        SeedTerrain.CUR_EDITS.set(edits);
        try { return decide(player, dim, cx, cz, b, off, len, layout, h, want); }
        finally { SeedTerrain.CUR_EDITS.remove(); } }

    /** Returns the message to send instead of the chunk, or null to send it unchanged.
     *  h is the chunk's hash, want the hash the client remembers for it, if any. */
    public byte[] decide(UUID player, String dim, int cx, int cz, byte[] b, int off, int len, int layout, long h, Long want) {
        // Returns before anything is recorded or stripped, so every chunk goes out unchanged.
        if (REAL_ONLY) return null; // every chunk real
        if (LOG_HASH) crux.host.log("srvtest h " + dim + " " + cx + " " + cz + " " + Long.toHexString(h));
        // Only the overworld is dumped, and each coordinate and layout is written once.
        if (DUMP != null && (dim.endsWith("overworld") || dim.equals("dim0"))) { try {
            Path f = Path.of(DUMP, "s_" + cx + "_" + cz + "_" + layout + ".bin"); if (!Files.exists(f)) {
                Files.write(f, Arrays.copyOfRange(b, off, off + len)); trace("s " + cx + " " + cz); } } catch (IOException ignored) {} }
        boolean seed = crux.seed.capable(player) && crux.seed.on();
        if (seed) crux.seed.delivered(player, cx, cz);
        if (seed && TESTING) crux.seed.relaySend(player, cx, cz, want != null);
        // Compares after unboxing, which is why want is checked for null first.
        if (want != null && h == want) { // the client has this exact chunk
            // process still runs on an exact match, with no remembered hash or sections.
            if (seed && TESTING) crux.seed.sendExact.incrementAndGet(); if (seed) crux.seed.process(player, dim, cx, cz, b, off, len, layout, null, null);
            byte[] um = useMessage(cx, cz, h, len);
            if (seed) sendLog('U', um.length, cx, cz);
            return um; }
        if (seed) { // no exact match: try a shape or masked message
            // Section hashes are passed only when the client remembers a hash for this chunk.
            SeedTerrain.Result r = crux.seed.process(player, dim, cx, cz, b, off, len, layout, want,
                    want == null ? null : knownSections(player, dim, cx, cz), want != null && shortSections(player, dim, cx, cz));
            if (r.shapeS != null) { // shape message
                byte[] m = ("{\"t\":\"cc\",\"x\":" + cx + ",\"z\":" + cz + ",\"k\":\"" + r.shapeK + "\",\"s\":\"" + r.shapeS + "\"" + (r.shapeE.isEmpty() ? "" : ",\"e\":\"" + r.shapeE + "\"") + "}").getBytes(StandardCharsets.UTF_8);
                crux.seed.shapedSent(player, dim, cx, cz, m.length);
                if (TESTING) crux.seed.sendShape.incrementAndGet();
                sendLog('S', m.length, cx, cz);
                return m; }
            if (r.use) { crux.seed.usedMasked.incrementAndGet(); if (TESTING) (r.patch.isEmpty() && r.shapeQ == null ? crux.seed.sendMasked : crux.seed.sendPatched).incrementAndGet();
                String sq = r.shapeQ == null ? "" : ",\"q\":\"" + r.shapeQ + "\",\"k\":\"" + r.shapeK + "\"";
                // Refers to the hash the client holds (want), not the new hash h; ores, patch and
                // the optional verify hashes bring it up to the current chunk.
                byte[] m = useMessage(cx, cz, want, len, r.ores, r.patch,
                        (!r.verify ? "" : ",\"v\":\"" + Long.toHexString(r.verifyBlocks) + "\"" + (r.verifyHasLight ? ",\"w\":\"" + Long.toHexString(r.verifyLight) + "\"" : "")) + sq);
                // useMessage counted the whole chunk as saved, so the patch text is taken back out
                // of the total.
                if (r.patched > 0) savedBytes.addAndGet(-r.patch.length()); // the patch is sent, not saved
                sendLog(r.shapeQ != null ? 'Q' : (r.patch.isEmpty() ? 'M' : 'P'), m.length, cx, cz);
                return m; }
            // No seed message fits, so the chunk goes the real path below.
            crux.seed.real(player, cx, cz); if (TESTING) crux.seed.sendReal.incrementAndGet(); }
        // Send time is kept only for seed players with no remembered hash, for measuring how late
        // their have report arrives.
        if (TESTING) { if (seed && want == null) sentReal.put(key(cx, cz), System.currentTimeMillis());
            // test accounting of real chunks; the deflate measurement only samples every 4th chunk
            realBytes.addAndGet(len);
            // Only every 4th real chunk is deflated, and its size is counted four times as an
            // estimate; a 3000-byte sample adds 12000.
            if (MEASURE && (realSample.getAndIncrement() & 3) == 0) { long zt = System.nanoTime(); int z = SeedTerrain.deflatedSize(b, off, len); realZ.addAndGet(4L * z);
                // l.start - off is the byte length before the light data.
                try { ChunkHash.Light l = ChunkHash.light(b, off, len, layout); realZNoLight.addAndGet(4L * (l == null ? z : SeedTerrain.deflatedSize(b, off, l.start - off))); } // without the light data
                catch (RuntimeException e) { realZNoLight.addAndGet(4L * z); }
                testDeflateNanos.addAndGet(System.nanoTime() - zt); }
            // Logs on the 1st, 51st, 101st unknown chunk.
            if (want == null && unknown.incrementAndGet() % 50 == 1)
                crux.host.log("srvtest cc sent " + unknown.get() + " at " + cx + " " + cz); // unknown = the client reported no hash for this chunk
            // Logs only when the sum is an exact multiple of 500, so a step that jumps past it is
            // not logged.
            if ((used.get() + real.get() + unknown.get()) % 500 == 0) crux.host.log("srvtest threadcpu " + threadCpu());
            if ((used.get() + real.get() + unknown.get()) % 500 == 0) crux.host.log("srvtest cc stat use " + used.get() + " differ " + real.get() + " unknown " + unknown.get() + " " + crux.seed.stat()); }
        // shell chunk from the seed, sent only if it can be stripped
        long t0 = TESTING ? System.nanoTime() : 0, t1;
        // Asked for every chunk reaching this point, not only for seed players.
        byte[] sh = crux.seed.shell(player, dim, cx, cz, b, off, len, layout); t1 = TESTING ? System.nanoTime() : 0; if (TESTING) testShellNanos.addAndGet(t1 - t0);
        if (sh != null) { byte[] so = stripped(player, cx, cz, sh, 0, sh.length, layout, true); if (TESTING) testStripNanos.addAndGet(System.nanoTime() - t1);
            // A shell is only ever sent stripped; if stripping fails, shellUndo runs and the real
            // chunk follows.
            if (so != null) { if (SENDLOG != null) sendLog('H', SeedTerrain.deflatedSize(so, 0, so.length), cx, cz); return so; }
            crux.seed.shellUndo(player, cx, cz); }
        // Only replaces a hash the client already reported for this chunk; a chunk the client
        // never reported is not recorded. This runs even when the stripped form is returned below.
        if (want != null) sent(player, dim, cx, cz, h);
        t1 = TESTING ? System.nanoTime() : 0; byte[] out = stripped(player, cx, cz, b, off, len, layout, false); if (TESTING) testStripNanos.addAndGet(System.nanoTime() - t1);
        // The logged size is the deflated size of what is actually sent.
        if (seed && SENDLOG != null) sendLog('R', out == null ? SeedTerrain.deflatedSize(b, off, len) : SeedTerrain.deflatedSize(out, 0, out.length), cx, cz);
        return out; }

    /** test only: time spent deflating sampled real chunks */
    public static final AtomicLong testDeflateNanos = new AtomicLong();
    /** test only: time spent building shells and stripping chunks */
    public static final AtomicLong testShellNanos = new AtomicLong(), testStripNanos = new AtomicLong();

    void quit(UUID player) {
        if (TESTING) crux.host.log("srvtest cc quit use " + used.get() + " saved " + savedBytes.get() + " differ " + real.get()
                + " realBytes " + realBytes.get() + " realZ " + realZ.get() + " realZNoLight " + realZNoLight.get()
                + " bundleUp " + crux.terrain.uploaded + " bundleHint " + crux.terrain.hints + " bundleFail " + crux.terrain.failed
                + " filled " + crux.terrain.filled + " fillFail " + crux.terrain.fillFail + " haveLate " + haveLate.get()
                + " haveLateAvgMs " + (haveLate.get() == 0 ? 0 : haveLateMs.get() / haveLate.get())
                + " miss " + misses.get() + " unknown " + unknown.get()
                + " useBytes " + useBytes.get() + " useOres " + useOres.get() + " usePatch " + usePatch.get()
                + " haveBytes " + haveBytes.get() + " haveEntries " + haveEntries.get() + " haveMsgs " + haveMsgs.get()
                + " stripped " + stripped.get() + " stripSaved " + stripSaved.get()
                + " zsIn " + StreamPack.inBytes.get() + " zsOut " + StreamPack.outBytes.get() + " zsPackets " + StreamPack.packets.get() + " zsBundles " + StreamPack.bundles.get()
                + " | " + crux.seed.stat());
        // The returning marker is left in place, so it survives a quit.
        seen.remove(player); strip.remove(player); stripLight.remove(player); StreamPack.INSTALL.remove(player); crux.seed.quit(player); }

    private static final int MAX_PER_PLAYER = 20_000;
    /**
     * Packs cx into the high 32 bits and cz into the low 32 bits; the mask stops a negative cz
     * from sign-extending over cx. For example cx=1, cz=-1 gives 0x00000001FFFFFFFF.
     */
    private static long key(int cx, int cz) { return ((long) cx << 32) | (cz & 0xffffffffL); }

    /** Package access to the chunk key format. */
    static long keyOf(int cx, int cz) { return key(cx, cz); }

    /** Hash of a chunk: ChunkHash for a known layout, otherwise (or if that fails) a hash of the raw bytes. */
    public static long chunkHash(byte[] b, int off, int len, int layout) {
        // Layout 0, or a ChunkHash failure, falls back to the raw byte hash.
        if (layout != 0) { try { return ChunkHash.of(b, off, len, layout); } catch (IllegalArgumentException | ArrayIndexOutOfBoundsException ignored) {} }
        return hash(b, off, len);
    }

    /** Murmur-style 64-bit hash of a byte range. */
    public static long hash(byte[] b, int off, int len) {
        // Clients report these hashes back and decide compares them with freshly computed ones, so
        // any change to the seed, constants, byte order or tail handling makes every remembered
        // chunk miss.
        long h = 0x9e3779b97f4a7c15L ^ len;
        int i = off, end = off + len;
        for (; i + 8 <= end; i += 8) {
            long k = (b[i] & 0xffL) | ((b[i + 1] & 0xffL) << 8) | ((b[i + 2] & 0xffL) << 16) | ((b[i + 3] & 0xffL) << 24)
                    | ((b[i + 4] & 0xffL) << 32) | ((b[i + 5] & 0xffL) << 40) | ((b[i + 6] & 0xffL) << 48) | ((b[i + 7] & 0xffL) << 56);
            k *= 0x87c37b91114253d5L; k = Long.rotateLeft(k, 31); k *= 0x4cf5ad432745937fL;
            h ^= k; h = Long.rotateLeft(h, 27) * 5 + 0x52dce729L;
        }
        for (; i < end; i++) { h ^= (b[i] & 0xffL) * 0x9e3779b97f4a7c15L; h = Long.rotateLeft(h, 31) * 0x87c37b91114253d5L; }
        h ^= h >>> 33; h *= 0xff51afd7ed558ccdL; h ^= h >>> 33; h *= 0xc4ceb9fe1a85ec53L; h ^= h >>> 33;
        return h; }

    /** CPU milliseconds per thread name (trailing numbers removed) since the last call, top 10,
     *  for example "pool=12400 seedgen=900". */
    private static final Map<Long, Long> THREAD_CPU = new HashMap<>();
    /**
     * Synchronized because THREAD_CPU is a plain HashMap. Values are CPU time since the previous
     * call; the first call reports each thread's whole CPU time.
     */
    private static synchronized String threadCpu() { try {
        ThreadMXBean mx = ManagementFactory.getThreadMXBean();
        Map<String, Long> by = new HashMap<>();
        for (ThreadInfo ti : mx.getThreadInfo(mx.getAllThreadIds())) {
            // Threads whose CPU time the JVM does not report (negative) are left out.
            if (ti == null) continue; long now = mx.getThreadCpuTime(ti.getThreadId()); if (now < 0) continue;
            Long was = THREAD_CPU.put(ti.getThreadId(), now);
            by.merge(ti.getThreadName().replaceAll("[-#\\s]*\\d+$", ""), (now - (was == null ? 0 : was)) / 1_000_000, Long::sum); }
        List<Map.Entry<String, Long>> top = new ArrayList<>(by.entrySet());
        top.sort((x, y) -> Long.compare(y.getValue(), x.getValue()));
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < Math.min(10, top.size()); i++) b.append(top.get(i).getKey()).append('=').append(top.get(i).getValue()).append(' ');
        return b.toString();
    } catch (Throwable t) { return "?"; } }
}
