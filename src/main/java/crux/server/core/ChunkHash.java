package crux.server.core;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Hashes the content of a chunk data packet: the chunk position, the block ids (optionally mapped to class ids), the biomes and the raw block entity bytes. Heightmaps and light data are
 * parsed to check the structure but are not hashed.
 *
 * Block ids come per section as a flat 4096-int array and are folded straight into the chunk hash as they are decoded. Callers that need the ids pass a per-section consumer and reuse the
 * array it hands them. Any structural surprise throws {@link IllegalArgumentException}.
 */
public final class ChunkHash {
    private ChunkHash() {}

    public static final int ON = 1;
    public static final int FLUID = 2; // 4-byte section header instead of 2
    public static final int NO_DATA_LENGTH = 4; // containers carry no data-array length
    public static final int HEIGHTMAP_LIST = 8; // heightmaps as a counted list of long arrays instead of NBT
    public static final int NAMED_NBT = 16; // NBT roots carry a name
    public static final int TRUST_EDGES = 32; // light data starts with a trust-edges byte
    public static final int BITSET_BYTES = 64; // light masks are byte arrays rather than long arrays
    public static final int OLD_116 = 128;
    public static final int OLD_112 = 256;
    public static final int OLD_189 = 512;
    public static final int OLD_1710 = 1024;

    /**
     * Id written by {@link #enclose} for blocks whose six neighbours are all covering blocks.
     */
    public static final int ENCLOSED = -7;

    private static final class R {
        final byte[] b;
        int i;
        final int end;

        R(byte[] b, int off, int len) {
            this.b = b;
            this.i = off;
            this.end = off + len;
        }

        int u8() {
            if (i >= end) throw new IllegalArgumentException("end");
            return b[i++] & 0xff;
        }

        int vi() {
            int r = 0;
            // A varint is at most five bytes. Bits of the fifth byte beyond 32 are dropped, and a
            // fifth byte with its high bit set throws.
            for (int s = 0; s < 35; s += 7) {
                int c = u8();
                r |= (c & 0x7f) << s;
                if ((c & 0x80) == 0) return r;
            }
            throw new IllegalArgumentException("varint");
        }

        int u16() {
            return (u8() << 8) | u8();
        }

        int i32() {
            return (u16() << 16) | u16();
        }

        long i64() {
            return ((long) i32() << 32) | (i32() & 0xffffffffL);
        }

        /**
         * n is a long so counts such as 8L * length cannot wrap before the bound check. Negative
         * counts also throw.
         */
        void skip(long n) {
            if (n < 0 || i + n > end) throw new IllegalArgumentException("skip");
            i += (int) n;
        }
    }

    public static long of(byte[] b, int off, int len, int layout) {
        return of(b, off, len, layout, null, null);
    }

    /** Receives each section's decoded block ids as {@link #of} folds them; copy them out if the consumer keeps them. */
    public interface Sections {
        void section(int i, int[] ids);

        /** Where to decode the next section into; copy in {@link #section} if you keep it. */
        default int[] buffer() {
            // The default allocates a fresh array per section. An override that returns a shared
            // array will have it overwritten by the next section.
            return new int[4096];
        }
    }

    /** @param cls block-state id to class id, or null to hash raw ids */
    public static long of(byte[] b, int off, int len, int layout, int[] cls, Sections out) {
        return of(b, off, len, layout, cls, out, null);
    }

    /**
     * @param edits changed-block pairs (section << 12 | index, id) applied over the decoded ids before both classing and the buffer callback; only the OLD_1710, OLD_189 and OLD_112
     *              layouts apply them
     */
    public static long of(byte[] b, int off, int len, int layout, int[] cls, Sections out, int[] edits) {
        int[][] eb = bySection(edits);
        R r = new R(b, off, len);
        // Chunk x and z are mixed first, so identical content at different positions hashes
        // differently.
        long h = 7640891576956012808L;
        h = mix(h, r.i32()); // chunk x
        h = mix(h, r.i32()); // chunk z
        // The old layouts parse the rest of their body themselves and are the only ones that apply
        // edits.
        if ((layout & OLD_1710) != 0) return of1710(r, h, cls, out, eb);
        if ((layout & OLD_189) != 0) return of189(r, h, cls, out, eb);
        if ((layout & OLD_112) != 0) return of112(r, h, cls, out, eb);
        if ((layout & OLD_116) != 0) return of116(r, h, layout, cls, out);
        if ((layout & HEIGHTMAP_LIST) != 0) {
            for (int n = r.vi(); n > 0; n--) {
                r.vi();
                r.skip(8L * r.vi());
            }
        } else nbt(r, layout);
        int size = r.vi();
        int secEnd = r.i + size;
        if (size < 0 || secEnd > r.end) throw new IllegalArgumentException("size");
        int sections = 0;
        while (r.i < secEnd) {
            // If only zero bytes remain before secEnd, they are taken as padding rather than more
            // sections.
            if (zeros(b, r.i, secEnd)) { // trailing zero padding
                r.i = secEnd;
                break;
            }
            r.skip((layout & FLUID) != 0 ? 4 : 2); // block count
            int[] ids = out == null ? null : out.buffer();
            h = container(r, h, 4096, 8, layout, cls, ids);
            if (ids != null) out.section(sections, ids);
            h = container(r, h, 64, 3, layout, null, null); // biomes
            sections++;
        }
        if (r.i != secEnd) throw new IllegalArgumentException("sections");
        // The section count is mixed so that chunks differing only in how many sections they hold
        // hash differently.
        h = mix(h, sections);
        int beStart = r.i;
        // Each entry is three fixed bytes, a varint type and an NBT value. Entries are not decoded
        // further; the whole region is hashed raw below, with its length first.
        for (int n = r.vi(); n > 0; n--) { // block entities sit between sections and light
            r.skip(3);
            r.vi(); // type
            nbt(r, layout);
        }
        h = mix(h, r.i - beStart);
        for (int i = beStart; i < r.i; i++) h = mix(h, b[i]); // raw block entity bytes
        // fixLight may flip BITSET_BYTES when the stated mask encoding does not end the packet
        // exactly.
        layout = fixLight(r, layout);
        if ((layout & TRUST_EDGES) != 0) r.skip(1); // trust-edges boolean
        for (int k = 0; k < 4; k++) { // sky, block, empty sky, empty block masks
            r.skip(((layout & BITSET_BYTES) != 0 ? 1L : 8L) * r.vi());
        }
        for (int k = 0; k < 2; k++)
            for (int n = r.vi(); n > 0; n--) {
                // Every light array must be exactly 2048 bytes.
                if (r.vi() != 2048) throw new IllegalArgumentException("light");
                r.skip(2048);
            }
        if (r.i != r.end) throw new IllegalArgumentException("tail");
        return fin(h);
    }

    // full-chunk layout with a section mask, heightmap NBT and a flat biome array
    private static long of116(R r, long h, int layout, int[] cls, Sections out) {
        if (r.u8() != 1) throw new IllegalArgumentException("not full"); // full chunk
        int mask = r.vi();
        h = mix(h, mask);
        nbt(r, NAMED_NBT); // heightmaps
        int n = r.vi(); // biomes are a flat int array
        // Caps the biome count before it drives the read loop.
        if (n > 4096) throw new IllegalArgumentException("biomes");
        h = mix(h, n);
        for (int k = 0; k < n; k++) h = mix(h, r.vi());
        int size = r.vi();
        int secEnd = r.i + size;
        if (size < 0 || secEnd > r.end) throw new IllegalArgumentException("size");
        int s = 0;
        // Walks y upward until as many set bits as the mask holds have been read. out.section
        // receives y here, while the newer layout passes the running section count.
        for (int y = 0; s < Integer.bitCount(mask); y++) {
            if ((mask & (1 << y)) == 0) continue;
            s++;
            r.skip(2); // block count
            int[] ids = out == null ? null : out.buffer();
            // Layout 0 makes the container always read a data-array length here. Sections in this
            // layout carry no biome container, since biomes come earlier as a flat array.
            h = container(r, h, 4096, 8, 0, cls, ids);
            if (ids != null) out.section(y, ids);
        }
        if (r.i != secEnd) throw new IllegalArgumentException("sections");
        int beStart = r.i;
        for (int k = r.vi(); k > 0; k--) nbt(r, NAMED_NBT);
        h = mix(h, r.i - beStart);
        for (int i = beStart; i < r.i; i++) h = mix(h, r.b[i]);
        if (r.i != r.end) throw new IllegalArgumentException("tail"); // no light data follows in this layout
        return fin(h);
    }

    private static int[][] bySection(int[] edits) {
        if (edits == null || edits.length == 0) return null;
        int[][] eb = new int[32][];
        for (int i = 0; i + 1 < edits.length; i += 2) {
            // The high bits of edits[i] give the section and the low 12 bits the index, so 3 << 12
            // | 100 is section 3, index 100. Sections 32 and up are dropped, an odd last element
            // is ignored, and a later pair overwrites an earlier one at the same spot.
            int y = edits[i] >>> 12;
            if (y < eb.length) {
                if (eb[y] == null) {
                    eb[y] = new int[4096];
                    // Integer.MIN_VALUE marks an index with no edit, so that value can never be
                    // applied as an edit itself.
                    Arrays.fill(eb[y], Integer.MIN_VALUE);
                }
                eb[y][edits[i] & 0xfff] = edits[i + 1];
            }
        }
        return eb;
    }

    private static void revert(int[] a, int y, int[][] eb) {
        if (eb == null || y >= eb.length || eb[y] == null) return;
        int[] e = eb[y];
        for (int k = 0; k < 4096; k++) if (e[k] != Integer.MIN_VALUE) a[k] = e[k];
    }

    // packed ids with a palette per section, each section followed by its light nibbles, then 256 biome bytes
    private static long of112(R r, long h, int[] cls, Sections out, int[][] eb) {
        if (r.u8() != 1) throw new IllegalArgumentException("not full");
        int mask = r.vi();
        h = mix(h, mask);
        int size = r.vi();
        int start = r.i;
        int secEnd = start + size;
        // The section region must hold at least the 256 biome bytes that end it.
        if (size < 256 || secEnd > r.end) throw new IllegalArgumentException("size");
        // first try with block and sky light per section (4096 bytes), then with block light only (2048 bytes)
        IllegalArgumentException last = null;
        // Each pass rewinds to start and hashes into sh, so a failed guess leaves h untouched. h
        // takes sh only after a pass ends exactly at secEnd. If both passes fail, the error from
        // the block-light-only pass is rethrown.
        for (int sky = 1; sky >= 0; sky--) {
            r.i = start;
            long sh = h;
            // Sections are handed out only once a pass has read the whole chunk, so a failed first
            // guess does not report section 0 twice.
            List<Object[]> found = new ArrayList<>();
            try {
                int s = 0;
                for (int y = 0; s < Integer.bitCount(mask); y++) {
                    if ((mask & (1 << y)) == 0) continue;
                    s++;
                    int[] ids = out == null ? null : out.buffer();
                    int[] ey = eb != null && y < eb.length ? eb[y] : null;
                    int bits = r.u8();
                    if (bits < 1 || bits > 32) throw new IllegalArgumentException("bits");
                    int pn = r.vi();
                    if (pn < 0 || pn > 4096) throw new IllegalArgumentException("palette");
                    int[] pal = null;
                    // A palette size of 0 means no palette, and the packed values are the ids
                    // themselves.
                    if (pn > 0) {
                        pal = new int[pn];
                        for (int k = 0; k < pn; k++) pal[k] = r.vi();
                    }
                    int longs = r.vi();
                    // The data length must match the straddling packing exactly.
                    if (longs != (4096 * bits + 63) / 64) throw new IllegalArgumentException("data length");
                    long[] d = new long[longs];
                    for (int k = 0; k < longs; k++) d[k] = r.i64();
                    long m = (1L << bits) - 1;
                    // values are packed back to back and may straddle two longs
                    int run = -1;
                    int count = 0;
                    for (int k = 0; k < 4096; k++) {
                        // Unlike container(), bit positions run across long boundaries. With 5
                        // bits, longs = (4096 * 5 + 63) / 64 = 320, and value 12 starts at bit 60,
                        // so it takes 4 bits from d[0] and 1 bit from d[1].
                        long bit = (long) k * bits;
                        int li = (int) (bit >>> 6);
                        int sh2 = (int) (bit & 63);
                        long v = d[li] >>> sh2;
                        if (sh2 + bits > 64) v |= d[li + 1] << (64 - sh2);
                        int id = (int) (v & m);
                        if (pal != null) {
                            if (id >= pal.length) throw new IllegalArgumentException("index");
                            id = pal[id];
                        }
                        // Edits replace the decoded id before both the callback copy and the class
                        // mapping, so both see the edited id.
                        if (ey != null && ey[k] != Integer.MIN_VALUE) id = ey[k];
                        if (ids != null) ids[k] = id;
                        if (cls != null && id >= 0 && id < cls.length) id = cls[id];
                        if (id == run) count++;
                        else {
                            if (count > 0) sh = mix(mix(sh, run), count);
                            run = id;
                            count = 1;
                        }
                    }
                    sh = mix(mix(sh, run), count);
                    r.skip(sky == 1 ? 4096 : 2048); // light nibbles
                    if (ids != null) found.add(new Object[]{y, ids});
                }
                for (int k = 0; k < 256; k++) sh = mix(sh, r.u8()); // biomes
                if (r.i != secEnd) throw new IllegalArgumentException("sections");
                for (Object[] f : found) out.section((Integer) f[0], (int[]) f[1]);
                h = sh;
                last = null;
                break;
            }
            catch (IllegalArgumentException e) {
                last = e;
            }
        }
        if (last != null) throw last;
        int beStart = r.i;
        for (int k = r.vi(); k > 0; k--) nbt(r, NAMED_NBT);
        h = mix(h, r.i - beStart);
        for (int i = beStart; i < r.i; i++) h = mix(h, r.b[i]);
        if (r.i != r.end) throw new IllegalArgumentException("tail");
        return fin(h);
    }

    /**
     * @return {start, end} offsets of the block entity region (count and entries), or null when the layout cannot be decoded
     */
    public static int[] blockEntityRange(byte[] b, int off, int len, int layout) {
        // Only the newer layouts are decoded. The returned range starts at the entry count varint,
        // not at the first entry.
        if ((layout & (OLD_1710 | OLD_189 | OLD_112 | OLD_116)) != 0) return null;
        try {
            R r = new R(b, off, len);
            r.i32();
            r.i32();
            if ((layout & HEIGHTMAP_LIST) != 0) {
                for (int n = r.vi(); n > 0; n--) {
                    r.vi();
                    r.skip(8L * r.vi());
                }
            } else nbt(r, layout);
            int size = r.vi();
            r.skip(size);
            int s = r.i;
            for (int n = r.vi(); n > 0; n--) {
                r.skip(3);
                r.vi();
                nbt(r, layout);
            }
            return new int[]{s, r.i};
        }
        catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * Returns copies of the sections (indexed by section y) with every block whose six neighbours are in {@code cover} replaced by {@link #ENCLOSED}. Blocks on the chunk's x and z
     * borders are never replaced; below the lowest section counts as covered.
     */
    public static int[][] enclose(int[][] byY, BitSet cover) {
        int top = byY.length - 1;
        int[][] out = new int[byY.length][];
        for (int sy = 0; sy <= top; sy++) {
            int[] s = byY[sy];
            if (s == null) continue;
            int[] o = s.clone();
            int[] up = sy < top ? byY[sy + 1] : null;
            int[] dn = sy > 0 ? byY[sy - 1] : null;
            for (int y = 0; y < 16; y++)
                for (int z = 1; z < 15; z++)
                    for (int x = 1; x < 15; x++) {
                        int i = y << 8 | z << 4 | x;
                        // Neighbours are always read from the unmodified s, never from o, so a
                        // block turned into ENCLOSED does not change its neighbours' test. cov
                        // also rejects negative ids such as ENCLOSED.
                        if (!cov(cover, s[i]) || !cov(cover, s[i + 1]) || !cov(cover, s[i - 1])
                                || !cov(cover, s[i + 16]) || !cov(cover, s[i - 16])) continue;
                        // i - 3840 is the same x and z at y 0 of the section above (3840 = 15 <<
                        // 8), and i + 3840 below is y 15 of the section beneath. A missing section
                        // above counts as uncovered, but the space below section 0 counts as
                        // covered.
                        boolean above = y < 15 ? cov(cover, s[i + 256]) : up != null && cov(cover, up[i - 3840]);
                        if (!above) continue;
                        boolean below = y > 0 ? cov(cover, s[i - 256]) : sy == 0 || dn != null && cov(cover, dn[i + 3840]);
                        if (below) o[i] = ENCLOSED;
                    }
            out[sy] = o;
        }
        return out;
    }

    private static boolean cov(BitSet cover, int id) {
        return id >= 0 && cover.get(id);
    }

    /** Hash of one section's 4096 ids, mapped through {@code cls} when given. */
    public static int sectionHash(int[] ids, int[] cls) {
        long h = 2611923443488327891L;
        int run = Integer.MIN_VALUE;
        int count = 0;
        for (int i = 0; i < 4096; i++) {
            int v = ids[i];
            if (cls != null && v >= 0 && v < cls.length) v = cls[v];
            if (v == run) count++;
            else {
                if (count > 0) h = mix(mix(h, run), count);
                run = v;
                count = 1;
            }
        }
        h = mix(mix(h, run), count);
        h = fin(h);
        // Folds the finished 64-bit hash into 32 bits.
        return (int) (h ^ (h >>> 32));
    }

    /**
     * Re-encodes the block containers of the sections given in {@code newIds} and returns the new chunk data, or null when nothing changed or the data cannot be parsed. A section whose
     * ids would need more than 8 bits keeps its original bytes; everything after the sections is copied unchanged.
     */
    public static byte[] rewriteBlocks(byte[] b, int off, int len, int layout, int[][] newIds) {
        if ((layout & (OLD_1710 | OLD_189 | OLD_112 | OLD_116)) != 0) return null;
        try {
            R r = new R(b, off, len);
            r.i32();
            r.i32();
            if ((layout & HEIGHTMAP_LIST) != 0) {
                for (int n = r.vi(); n > 0; n--) {
                    r.vi();
                    r.skip(8L * r.vi());
                }
            } else nbt(r, layout);
            int sizeAt = r.i;
            int size = r.vi();
            int secStart = r.i;
            int secEnd = r.i + size;
            if (size < 0 || secEnd > r.end) return null;
            ByteArrayOutputStream sec = new ByteArrayOutputStream(size);
            int si = 0;
            boolean changed = false;
            while (r.i < secEnd) {
                if (zeros(b, r.i, secEnd)) {
                    // Trailing zero padding is copied as is.
                    sec.write(b, r.i, secEnd - r.i);
                    r.i = secEnd;
                    break;
                }
                int start = r.i;
                r.skip((layout & FLUID) != 0 ? 4 : 2);
                int blockAt = r.i;
                skipContainer(r, 4096, 8, layout);
                int blockEnd = r.i;
                skipContainer(r, 64, 3, layout);
                int end = r.i;
                // newIds is indexed by section order in the packet, not by y. A null entry, or a
                // section with more than 256 distinct ids, keeps its original bytes.
                byte[] enc = si < newIds.length && newIds[si] != null ? encodeContainer(newIds[si], layout) : null;
                if (enc == null) sec.write(b, start, end - start);
                else {
                    sec.write(b, start, blockAt - start);
                    sec.write(enc, 0, enc.length);
                    sec.write(b, blockEnd, end - blockEnd);
                    changed = true;
                }
                si++;
            }
            // Returns null rather than an identical copy when no section was re-encoded.
            if (r.i != secEnd || !changed) return null;
            byte[] sb = sec.toByteArray();
            ByteArrayOutputStream out = new ByteArrayOutputStream(len);
            out.write(b, off, sizeAt - off); // chunk x, z and heightmaps unchanged
            // The section size prefix is rewritten because re-encoded containers can differ in
            // length from the originals.
            writeVi(out, sb.length);
            out.write(sb, 0, sb.length);
            out.write(b, secEnd, off + len - secEnd); // block entities and light untouched
            return out.toByteArray();
        }
        catch (RuntimeException e) {
            return null;
        }
    }

    private static void skipContainer(R r, int size, int maxIndirect, int layout) { // block containers cap at 8, biome at 3
        int bits = r.u8();
        if (bits > 32) throw new IllegalArgumentException("bits");
        if (bits == 0) {
            r.vi();
            if ((layout & NO_DATA_LENGTH) == 0) r.skip(8L * r.vi());
            return;
        }
        if (bits <= maxIndirect) for (int n = r.vi(); n > 0; n--) r.vi();
        int per = 64 / bits;
        int longs = (size + per - 1) / per;
        if ((layout & NO_DATA_LENGTH) == 0 && r.vi() != longs) throw new IllegalArgumentException("data length");
        r.skip(8L * longs);
    }

    private static byte[] encodeContainer(int[] ids, int layout) { // a single value is written with zero bits, otherwise an indirect palette
        Map<Integer, Integer> pal = new LinkedHashMap<>();
        int[] idx = new int[ids.length];
        for (int i = 0; i < ids.length; i++) {
            Integer v = pal.get(ids[i]);
            if (v == null) {
                v = pal.size();
                pal.put(ids[i], v);
            }
            idx[i] = v;
        }
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        if (pal.size() == 1) {
            o.write(0);
            writeVi(o, ids[0]);
            // When lengths are present, a single-value container still writes a zero data-array
            // length.
            if ((layout & NO_DATA_LENGTH) == 0) writeVi(o, 0);
            return o.toByteArray();
        }
        // The width fits the largest palette index and is at least 4. With 17 distinct ids the
        // largest index is 16, so 5 bits are used. More than 256 distinct ids need 9 bits, and
        // those are not written.
        int bits = Math.max(4, 32 - Integer.numberOfLeadingZeros(pal.size() - 1)); // at least 4 bits
        if (bits > 8) return null; // direct palettes are not written
        o.write(bits);
        writeVi(o, pal.size());
        for (int id : pal.keySet()) writeVi(o, id);
        int per = 64 / bits;
        int longs = (ids.length + per - 1) / per;
        if ((layout & NO_DATA_LENGTH) == 0) writeVi(o, longs);
        int at = 0;
        for (int l = 0; l < longs; l++) {
            long w = 0;
            // Values fill each long from the low bits and never straddle longs. At 5 bits that is
            // 12 per long and 342 longs for 4096 ids.
            for (int k = 0; k < per && at < ids.length; k++, at++) w |= (long) idx[at] << (k * bits);
            for (int s = 56; s >= 0; s -= 8) o.write((int) (w >>> s)); // big-endian
        }
        return o.toByteArray();
    }

    private static void writeVi(ByteArrayOutputStream o, int v) {
        // The unsigned shift makes a negative int take five bytes instead of looping forever.
        while ((v & ~0x7f) != 0) {
            o.write((v & 0x7f) | 0x80);
            v >>>= 7;
        }
        o.write(v);
    }

    /**
     * Returns the chunk data with its heightmaps replaced by an empty value, or null when they cannot be found, would not get shorter, or the layout has no such field.
     */
    public static byte[] stripHeights(byte[] b, int off, int len, int layout) {
        // Layout 0 and the three oldest layouts have no heightmap field to strip. OLD_116
        // heightmaps are read as named NBT whatever the other flags say.
        if ((layout & (OLD_1710 | OLD_189 | OLD_112)) != 0 || layout == 0) return null;
        try {
            R r = new R(b, off, len);
            r.i32();
            r.i32(); // x, z
            byte[] empty;
            if ((layout & OLD_116) != 0) {
                if (r.u8() != 1) return null;
                r.vi(); // section mask
                empty = new byte[]{0x0a, 0, 0, 0}; // TAG_Compound, named "", end
            } else if ((layout & HEIGHTMAP_LIST) != 0) empty = new byte[]{0}; // an empty list
            else empty = (layout & NAMED_NBT) != 0 ? new byte[]{0x0a, 0, 0, 0} : new byte[]{0x0a, 0};
            int hs = r.i;
            if ((layout & HEIGHTMAP_LIST) != 0 && (layout & OLD_116) == 0) { // listed long arrays
                int n = r.vi();
                // A list with no entries is already as short as it can be.
                if (n <= 0) return null;
                for (; n > 0; n--) {
                    r.vi();
                    r.skip(8L * r.vi());
                }
            } else nbt(r, (layout & OLD_116) != 0 ? NAMED_NBT : layout);
            int he = r.i;
            // Only a strictly shorter result is returned, so heightmaps that are already minimal
            // give null.
            if (he > off + len || he - hs <= empty.length) return null;
            byte[] o = new byte[len - (he - hs) + empty.length];
            System.arraycopy(b, off, o, 0, hs - off);
            System.arraycopy(empty, 0, o, hs - off, empty.length);
            System.arraycopy(b, he, o, hs - off + empty.length, off + len - he);
            return o;
        } catch (IllegalArgumentException | ArrayIndexOutOfBoundsException e) {
            return null;
        }
    }

    /**
     * Returns the chunk data with its light data replaced by empty masks and no light arrays, or null when the light data cannot be located.
     */
    public static byte[] stripLight(byte[] b, int off, int len, int layout) {
        try {
            Light l = light(b, off, len, layout);
            if (l == null || l.start <= off || l.start > off + len) return null;
            // Keeps everything before the light data, plus the trust-edges byte when the layout
            // has one.
            int keep = (l.start - off) + ((layout & TRUST_EDGES) != 0 ? 1 : 0); // through the trust-edges boolean
            // The six zero bytes are zero-valued varints: four mask lengths and two array counts.
            byte[] o = new byte[keep + 6]; // four empty masks and two empty array counts, all zero
            System.arraycopy(b, off, o, 0, keep);
            return o;
        } catch (IllegalArgumentException | ArrayIndexOutOfBoundsException e) { return null; }
    }

    /**
     * Light masks and the 2048-byte light nibble arrays read from a chunk packet, in wire order.
     */
    public static final class Light {
        final BitSet sky, block;
        final BitSet emptySky, emptyBlock;
        final List<byte[]> skyData = new ArrayList<>(), blockData = new ArrayList<>();
        int sections, start; // start = offset where the light data begins
        Light(BitSet sky, BitSet block, BitSet emptySky, BitSet emptyBlock) {
            this.sky = sky; this.block = block; this.emptySky = emptySky; this.emptyBlock = emptyBlock;
        }
        /** 0 absent, 1 has data, 2 marked empty; layer 0 is sky, 1 is block. */
        int state(int layer, int i) {
            BitSet has  = layer == 0 ? sky : block;
            BitSet empty = layer == 0 ? emptySky : emptyBlock;
            // A set data bit wins over a set empty bit.
            return has.get(i) ? 1 : (empty.get(i) ? 2 : 0);
        }
        byte[] data(int layer, int i) {
            BitSet has = layer == 0 ? sky : block;
            if (!has.get(i)) return null;
            // Arrays are sent only for sections whose bit is set, in index order. Section i's
            // array is therefore the one at the position equal to the count of set bits below i.
            int n = has.get(0, i).cardinality();
            List<byte[]> l = layer == 0 ? skyData : blockData;
            return n < l.size() ? l.get(n) : null;
        }
        /** One hash per light section (sections + 2 entries), each covering both layers. */
        int[] hashes() {
            int[] h = new int[sections + 2];
            for (int i = 0; i < h.length; i++) {
                long v = 1376283091369227076L;
                for (int layer = 0; layer < 2; layer++) {
                    int st = state(layer, i);
                    v = mix(v, st);
                    byte[] d = st == 1 ? data(layer, i) : null;
                    // Each 2048-byte array is mixed as 256 little-endian longs. The state is mixed
                    // first, so a section marked empty hashes differently from an absent one.
                    if (d != null) for (int k = 0; k + 8 <= d.length; k += 8) v = mix(v,
                        (d[k] & 0xffL) | (d[k + 1] & 0xffL) << 8 | (d[k + 2] & 0xffL) << 16 | (d[k + 3] & 0xffL) << 24
                        | (d[k + 4] & 0xffL) << 32 | (d[k + 5] & 0xffL) << 40 | (d[k + 6] & 0xffL) << 48 | (d[k + 7] & 0xffL) << 56);
                }
                v = fin(v);
                h[i] = (int) (v ^ (v >>> 32));
            }
            return h;
        }
    }

    /** Reads the light data of a chunk packet, or returns null for layouts that do not carry it. */
    public static Light light(byte[] b, int off, int len, int layout) {
        // Only the newer layouts carry light data. Malformed data throws rather than returning
        // null.
        if ((layout & (OLD_1710 | OLD_189 | OLD_112 | OLD_116)) != 0 || layout == 0) return null;
        R r = new R(b, off, len);
        r.i32();
        r.i32();
        if ((layout & HEIGHTMAP_LIST) != 0) {
            for (int n = r.vi(); n > 0; n--) {
                r.vi();
                r.skip(8L * r.vi());
            }
        } else nbt(r, layout);
        int size = r.vi();
        int secEnd = r.i + size;
        if (size < 0 || secEnd > r.end) throw new IllegalArgumentException("size");
        int sections = 0;
        while (r.i < secEnd) {
            if (zeros(b, r.i, secEnd)) {
                r.i = secEnd;
                break;
            }
            r.skip((layout & FLUID) != 0 ? 4 : 2);
            container(r, 0L, 4096, 8, layout, null, null);
            container(r, 0L, 64, 3, layout, null, null);
            sections++;
        }
        for (int n = r.vi(); n > 0; n--) {
            r.skip(3);
            r.vi();
            nbt(r, layout);
        }
        int lightStart = r.i;
        layout = fixLight(r, layout);
        if ((layout & TRUST_EDGES) != 0) r.skip(1);
        BitSet[] m = new BitSet[4];
        for (int k = 0; k < 4; k++) m[k] = bits(r, layout);
        Light l = new Light(m[0], m[1], m[2], m[3]);
        l.sections = sections;
        l.start = lightStart;
        for (int k = 0; k < 2; k++)
            for (int n = r.vi(); n > 0; n--) {
                if (r.vi() != 2048) throw new IllegalArgumentException("light");
                byte[] d = Arrays.copyOfRange(b, r.i, r.i + 2048);
                r.skip(2048);
                (k == 0 ? l.skyData : l.blockData).add(d);
            }
        return l;
    }

    // picks the mask encoding (long or byte arrays) under which the light data ends exactly at the end
    private static int fixLight(R r, int layout) {
        // If neither encoding fits, this falls back to the given layout so that the read which
        // follows throws.
        if (lightFits(r, layout)) return layout;
        int alt = layout ^ BITSET_BYTES;
        return lightFits(r, alt) ? alt : layout;
    }

    private static boolean lightFits(R r, int layout) {
        int at = r.i;
        try {
            if ((layout & TRUST_EDGES) != 0) r.skip(1);
            for (int k = 0; k < 4; k++) r.skip(((layout & BITSET_BYTES) != 0 ? 1L : 8L) * r.vi());
            for (int k = 0; k < 2; k++)
                for (int n = r.vi(); n > 0; n--) {
                    if (r.vi() != 2048) return false;
                    r.skip(2048);
                }
            return r.i == r.end;
        } catch (RuntimeException e) {
            return false;
        } finally {
            // r.i is restored even on success, because this only probes the data.
            r.i = at;
        }
    }

    /**
     * @param cls block-state id to class id, or null to hash raw ids
     * @param ids if non-null, filled with the container's raw ids
     */
    private static long container(R r, long h, int size, int maxIndirect, int layout, int[] cls, int[] ids) {
        int bits = r.u8();
        if (bits > 32) throw new IllegalArgumentException("bits");
        if (bits == 0) {
            int v = r.vi();
            if ((layout & NO_DATA_LENGTH) == 0) r.skip(8L * r.vi());
            if (ids != null) Arrays.fill(ids, v);
            if (cls != null && v >= 0 && v < cls.length) v = cls[v];
            // -1 marks a single-value container before its id is mixed.
            h = mix(h, -1L); // single-value marker
            return mix(h, v);
        }
        int[] pal = null;
        if (bits <= maxIndirect) {
            int n = r.vi();
            // The palette must hold between 1 and 4096 entries.
            if (n <= 0 || n > 4096) throw new IllegalArgumentException("palette");
            pal = new int[n];
            for (int k = 0; k < n; k++) pal[k] = r.vi();
        }
        // Values never straddle longs here. With 5 bits, per = 12 and longs = ceil(4096 / 12) =
        // 342, leaving 4 unused bits at the top of each long.
        int per = 64 / bits;
        int longs = (size + per - 1) / per;
        if ((layout & NO_DATA_LENGTH) == 0 && r.vi() != longs) throw new IllegalArgumentException("data length");
        long mask = (1L << bits) - 1;
        int idx = 0;
        int run = -1;
        int count = 0;
        for (int l = 0; l < longs; l++) {
            long w = r.i64();
            for (int k = 0; k < per && idx < size; k++, idx++) {
                int v = (int) ((w >>> (k * bits)) & mask);
                if (pal != null) {
                    if (v >= pal.length) throw new IllegalArgumentException("index");
                    v = pal[v];
                }
                if (ids != null) ids[idx] = v;
                if (cls != null && v >= 0 && v < cls.length) v = cls[v];
                if (v == run) count++;
                else {
                    if (count > 0) h = mix(mix(h, run), count);
                    run = v;
                    count = 1;
                }
            }
        }
        // A packed container whose values all map to one id hashes as mix(mix(h, -1), id). The
        // bits == 0 path gives the same result, so the hash does not depend on which of the two
        // encodings the sender picked.
        if (count == size) return mix(mix(h, -1L), run); // uniform section
        return mix(mix(h, run), count);
    }

    private static void nbt(R r, int layout) {
        int t = r.u8();
        // Type 0 is an empty value with no name and no payload.
        if (t == 0) return;
        if ((layout & NAMED_NBT) != 0) r.skip(r.u16());
        payload(r, t, 0);
    }

    private static void payload(R r, int t, int depth) {
        // Nesting deeper than 64 throws instead of recursing further.
        if (depth > 64) throw new IllegalArgumentException("nbt depth");
        switch (t) {
            case 1 -> r.skip(1);
            case 2 -> r.skip(2);
            case 3, 5 -> r.skip(4);
            case 4, 6 -> r.skip(8);
            case 7 -> r.skip(r.i32());
            case 8 -> r.skip(r.u16());
            case 9 -> {
                int et = r.u8();
                // A negative list length reads no elements.
                int n = r.i32();
                for (int k = 0; k < n; k++) payload(r, et, depth + 1);
            }
            case 10 -> {
                int ct;
                while ((ct = r.u8()) != 0) {
                    r.skip(r.u16());
                    payload(r, ct, depth + 1);
                }
            }
            case 11 -> r.skip(4L * r.i32());
            case 12 -> r.skip(8L * r.i32());
            default -> throw new IllegalArgumentException("nbt " + t);
        }
    }

    private static long mix(long h, long v) {
        v *= -8663945395140668459L;
        v = Long.rotateLeft(v, 31);
        v *= 5545529020109919103L;
        h ^= v;
        return Long.rotateLeft(h, 27) * 5 + 1390208809L;
    }

    private static long fin(long h) { // fmix64
        h ^= h >>> 33;
        h *= -49064778989728563L;
        h ^= h >>> 33;
        h *= -4265267296055464877L;
        h ^= h >>> 33;
        return h;
    }

    private static boolean zeros(byte[] b, int from, int to) {
        for (int i = from; i < to; i++) if (b[i] != 0) return false;
        return true;
    }

    private static BitSet bits(R r, int layout) {
        int n = r.vi();
        if ((layout & BITSET_BYTES) != 0) {
            byte[] d = new byte[n];
            for (int i = 0; i < n; i++) d[i] = (byte) r.u8();
            return BitSet.valueOf(d);
        }
        long[] w = new long[n];
        for (int i = 0; i < n; i++) w[i] = r.i64();
        return BitSet.valueOf(w);
    }

    private static long ids(long h, int[] ids, int[] cls) { // flat section, no container
        int run = -1;
        int count = 0;
        for (int k = 0; k < 4096; k++) {
            int id = ids[k];
            if (cls != null && id >= 0 && id < cls.length) id = cls[id];
            if (id == run) count++;
            else {
                if (count > 0) h = mix(mix(h, run), count);
                run = id;
                count = 1;
            }
        }
        return mix(mix(h, run), count);
    }

    // 16-bit little-endian ids per section, then light, then 256 biome bytes
    private static long of189(R r, long h, int[] cls, Sections out, int[][] eb) {
        if (r.u8() != 1) throw new IllegalArgumentException("not full");
        int mask = r.u16();
        h = mix(h, mask);
        int size = r.vi();
        int n = Integer.bitCount(mask);
        int start = r.i;
        if (size < 256 || start + size != r.end) throw new IllegalArgumentException("size");
        // Each section is 8192 id bytes and 2048 block light bytes, plus 2048 sky light bytes when
        // present. The id arrays of all sections come first. Two sections with sky light give 2 *
        // 12288 + 256 = 24832 bytes.
        boolean sky = size == n * 12288 + 256;
        if (!sky && size != n * 10240 + 256) throw new IllegalArgumentException("length");
        int s = 0;
        for (int y = 0; s < n; y++) {
            if ((mask & (1 << y)) == 0) continue;
            s++;
            // Without a consumer, a fresh array is still needed to hold the ids for hashing.
            int[] a = out == null ? new int[4096] : out.buffer();
            for (int k = 0; k < 4096; k++) a[k] = r.b[r.i + k * 2] & 0xff | (r.b[r.i + k * 2 + 1] & 0xff) << 8;
            r.i += 8192;
            revert(a, y, eb);
            h = ids(h, a, cls);
            if (out != null) out.section(y, a);
        }
        // Jumps past all light arrays to the 256 biome bytes. The size check above makes these end
        // exactly at r.end.
        r.i = start + n * (sky ? 12288 : 10240);
        for (int k = 0; k < 256; k++) h = mix(h, r.u8()); // biomes
        return fin(h);
    }

    // id bytes, metadata nibbles, light nibbles and optional add nibbles in one blob, then 256 biome bytes
    private static long of1710(R r, long h, int[] cls, Sections out, int[][] eb) {
        if (r.u8() != 1) throw new IllegalArgumentException("not full");
        int mask = r.u16();
        int add = r.u16();
        h = mix(h, mask);
        int len = r.i32();
        if (len < 256 || r.i + len != r.end) throw new IllegalArgumentException("size");
        byte[] d = Arrays.copyOfRange(r.b, r.i, r.i + len);
        int n = Integer.bitCount(mask);
        int na = Integer.bitCount(add & mask);
        boolean sky = d.length == n * 10240 + na * 2048 + 256;
        if (!sky && d.length != n * 8192 + na * 2048 + 256) throw new IllegalArgumentException("length");
        int metaAt = n * 4096;
        // The blob holds n id arrays of 4096 bytes. Then come n arrays of 2048 bytes each for
        // metadata, block light and, when present, sky light. Then come the add nibbles of the na
        // sections that have an add bit, and finally 256 biome bytes.
        int addAt = n * (4096 + 2048 * (sky ? 3 : 2));
        int ai = 0;
        int s = 0;
        for (int y = 0; s < n; y++) {
            if ((mask & (1 << y)) == 0) continue;
            boolean hasAdd = (add & (1 << y)) != 0;
            int[] a = out == null ? new int[4096] : out.buffer();
            for (int k = 0; k < 4096; k++) {
                int lsb = d[s * 4096 + k] & 0xff;
                int nib = d[metaAt + s * 2048 + (k >> 1)] & 0xff;
                int meta = (k & 1) == 0 ? (nib & 0xf) : (nib >> 4);
                int msb = 0;
                if (hasAdd) {
                    int an = d[addAt + ai * 2048 + (k >> 1)] & 0xff;
                    msb = (k & 1) == 0 ? (an & 0xf) : (an >> 4);
                }
                // The 12-bit block number is shifted left by 4 over the metadata. lsb 1, meta 2
                // and no add nibble give (1 << 4) | 2 = 18.
                a[k] = (((msb << 8) | lsb) << 4) | meta;
            }
            // ai counts only sections that carry add nibbles, since add arrays are stored for
            // those sections alone.
            if (hasAdd) ai++;
            s++;
            revert(a, y, eb);
            h = ids(h, a, cls);
            if (out != null) out.section(y, a);
        }
        for (int k = d.length - 256; k < d.length; k++) h = mix(h, d[k] & 0xff); // biomes
        return fin(h);
    }
}
