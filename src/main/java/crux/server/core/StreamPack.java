/*
 * Packs a batch of outbound payloads into a single crux:api custom payload body whose data is a
 * raw deflate stream. learn must first see a crux:api frame to record the packet id that pack
 * writes at the front. Each pack call then varint-prefixes the payloads, compresses them with the
 * instance's one Deflater and flushes with SYNC_FLUSH, so the compression window carries over and
 * bundles must be inflated in the order they were made. The static counters sum raw and compressed
 * sizes across all instances.
 */
package crux.server.core;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.Deflater;

/**
 * Bundles outbound payloads into one deflate-compressed custom payload body on
 * the crux:api channel. One raw deflater with SYNC_FLUSH per bundle keeps the
 * compression window across bundles; global counters track the savings.
 */
public final class StreamPack {
    public static final int SMALL = 1 << 10;
    public static final int MAX_BUNDLE = 128 << 10;
    static final byte[] CHANNEL = "crux:api".getBytes(StandardCharsets.UTF_8);

    public static final AtomicLong inBytes = new AtomicLong();
    public static final AtomicLong outBytes = new AtomicLong();
    public static final AtomicLong packets = new AtomicLong();
    public static final AtomicLong bundles = new AtomicLong();

    public static final Map<UUID, Runnable> INSTALL = new ConcurrentHashMap<>();

    private static volatile boolean warned;

    /** Logs only the first failure. */
    public static void warn(Throwable t) {
        if (warned) return;
        warned = true;
        System.out.println("[Crux] stream pack off: " + t);
    }

    /**
     * Level 6 with nowrap, so the output is raw deflate with no zlib header or checksum; it lives
     * as long as the instance and must be released with end.
     */
    private final Deflater deflater = new Deflater(6, true);
    private boolean fresh = true;
    /** Packet id of crux:api, -1 until first seen. */
    public int pid = -1;

    /** Reads the leading varint of a frame and keeps it as pid if the crux:api channel name follows. */
    public void learn(byte[] p, int off, int end) {
        int i = off, v = 0, s = 0;
        // Reads at most five varint bytes; e.g. a frame starting 0x17, then 0x08 and the eight
        // channel bytes, sets pid to 23.
        while (i < end && s < 35) {
            int b = p[i++] & 0xff;
            v |= (b & 127) << s; s += 7;
            if ((b & 128) == 0) break;
        }
        // The byte after the id must equal the channel name's length and be followed by the name
        // itself, with that many bytes left before end, so short or foreign frames leave pid
        // untouched.
        if (end - i < 1 + CHANNEL.length || p[i] != CHANNEL.length) return;
        for (int j = 0; j < CHANNEL.length; j++)
            if (p[i + 1 + j] != CHANNEL[j]) return;
        pid = v;
    }

    /** Bundle payloads (each varint length-prefixed) into ONE compressed packet body:
     *  packet id, channel, header bytes and the sync-flushed deflate stream. */
    public byte[] pack(List<byte[]> payloads) {
        var raw = new ByteArrayOutputStream(4096);
        int rawLen = 0;
        for (byte[] mp : payloads) { vi(raw, mp.length); raw.write(mp, 0, mp.length); rawLen += mp.length; }
        var ba = raw.toByteArray();
        deflater.setInput(ba);
        var o = new ByteArrayOutputStream(ba.length / 2 + 32);
        vi(o, pid); vi(o, CHANNEL.length); o.write(CHANNEL, 0, CHANNEL.length);
        o.write(0x00); o.write(0x04);
        o.write(fresh ? 1 : 0); // 1 only on the first bundle of this deflater
        fresh = false;
        // Sized past the input length so one call usually drains everything; a completely filled
        // buffer means more output may be pending, so the loop calls deflate again.
        var buf = new byte[Math.max(256, ba.length + 64)];
        int k;
        do { k = deflater.deflate(buf, 0, buf.length, Deflater.SYNC_FLUSH); o.write(buf, 0, k); }
        while (k == buf.length); // drain pending output
        var r = o.toByteArray();
        int len = r.length; // strip the trailing 00 00 FF FF of the empty sync-flush block
        if (len >= 4 && r[len-4] == 0 && r[len-3] == 0 && r[len-2] == (byte) 0xFF && r[len-1] == (byte) 0xFF) len -= 4;
        var out = len == r.length ? r : Arrays.copyOf(r, len);
        inBytes.addAndGet(rawLen); outBytes.addAndGet(out.length); packets.addAndGet(payloads.size()); bundles.incrementAndGet();
        return out;
    }

    /** Releases the deflater's native resources. */
    public void end() { deflater.end(); }

    private static void vi(ByteArrayOutputStream o, int v) {
        // The unsigned shift ends the loop for negative values too, writing them as five bytes;
        // pid -1, before learn succeeds, comes out as FF FF FF FF 0F.
        while ((v & ~0x7F) != 0) { o.write((v & 0x7F) | 0x80); v >>>= 7; }
        o.write(v);
    }
}
