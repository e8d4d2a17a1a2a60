/*
 * Builds a synthetic full chunk in the 1.12 byte layout and checks that ChunkHash.of walks its
 * sections, passes each one once to the callback with its palette ids, and returns the same hash
 * with or without a callback. The sections go into a separate body buffer first, because the
 * header must carry the body's byte length as a varint before the body itself.
 */
package crux.server.core;

import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** Job 24: chunk hashing of the 1.12 chunk layout. */
class ChunkHashTest {

    /**
     * Writes v as a varint: seven low bits per byte, high bit set while more bits remain. The
     * unsigned shift means a negative v still ends, after five bytes. Example: 300 gives 0xAC then
     * 0x02.
     */
    static void varint(DataOutputStream o, int v) throws Exception {
        while ((v & ~0x7F) != 0) { o.writeByte(v & 0x7F | 0x80); v >>>= 7; }
        o.writeByte(v);
    }

    /** A full 1.12 chunk with {@code sections} sections of one block id each, with or without sky light. */
    static byte[] chunk112(int sections, boolean sky) throws Exception {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        DataOutputStream b = new DataOutputStream(body);
        for (int s = 0; s < sections; s++) {
            b.writeByte(4);            // bits per block
            varint(b, 1);              // palette of one id
            varint(b, 16 + s);
            // 4096 blocks at 4 bits each is 16384 bits, or 256 longs; all are zero, so every block
            // uses palette index 0.
            varint(b, 4096 * 4 / 64);  // data longs, all index 0
            for (int k = 0; k < 4096 * 4 / 64; k++) b.writeLong(0);
            // Light is half a byte per block: 2048 bytes of block light, plus another 2048 of sky
            // light when sky is set.
            b.write(new byte[sky ? 4096 : 2048]);
        }
        b.write(new byte[256]);        // biomes
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(all);
        o.writeInt(3);
        o.writeInt(-2);
        o.writeByte(1);                // full chunk
        // Primary bit mask with one bit per present section: 2 sections give (1 << 2) - 1 = 3, or
        // 0b11.
        varint(o, (1 << sections) - 1);
        varint(o, body.size());
        o.write(body.toByteArray());
        varint(o, 0);                  // no block entities
        return all.toByteArray();
    }

    @Test
    void sectionsOfA112ChunkWithoutSkyLightAreReportedOnce() throws Exception {
        // Without sky light each section is 2048 bytes shorter, so the second section's palette id
        // 17 is only found if the reader knows which case applies.
        for (boolean sky : new boolean[]{true, false}) {
            byte[] c = chunk112(2, sky);
            List<Integer> seen = new ArrayList<>();
            List<Integer> first = new ArrayList<>();
            long h = ChunkHash.of(c, 0, c.length, ChunkHash.OLD_112, null, (i, ids) -> { seen.add(i); first.add(ids[0]); });
            assertEquals(List.of(0, 1), seen, "sky light " + sky);
            assertEquals(List.of(16, 17), first);
            assertEquals(h, ChunkHash.of(c, 0, c.length, ChunkHash.OLD_112), "the same hash without a callback");
        }
        // The chunks differ only in section count and mask, and their hashes must differ.
        assertNotEquals(ChunkHash.of(chunk112(2, true), 0, chunk112(2, true).length, ChunkHash.OLD_112),
                ChunkHash.of(chunk112(1, true), 0, chunk112(1, true).length, ChunkHash.OLD_112));
    }
}
