/*
 * Checks that the server bundles a region into a file in the relay folder once it has sent enough
 * chunks there. The file is read back field by field to check the header, and a player who is then
 * sent chunks near that region gets a "cb" message naming the bundle.
 */
package standin.server;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.Rig;

import java.io.DataInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** Job 24: terrain bundles, in the self-test JVM with the local relay folder CRUX_TERRAIN_DIR, and the hint of a bundle's name. */
class TerrainBundleTest {

    @Test
    void aQuietRegionWithEnoughChunksIsBundled(@TempDir Path root) throws Exception {
        // The relay root comes from the environment variable, and bundles for this server go under
        // v1/terrain/ext-0000000000.
        Path relay = Path.of(System.getenv("CRUX_TERRAIN_DIR"), "v1", "terrain", "ext-0000000000");
        // Old bundles are deleted first so that the count of exactly one holds. An empty stream
        // covers a folder that does not exist yet.
        try (var old = Files.exists(relay) ? Files.list(relay) : java.util.stream.Stream.<Path>empty()) {
            for (Path f : old.toList()) Files.delete(f);
        }
        try (Rig r = new Rig(root, false)) {
            // Chunks are sent at two spots 48 blocks apart along z, both in region 0,0.
            r.in("join Alex crux", "wait 1", "tp Alex world 20 64 20", "chunks Alex", "tp Alex world 20 64 68", "chunks Alex");
            long end = System.currentTimeMillis() + 30_000;
            while (System.currentTimeMillis() < end && (!Files.isDirectory(relay) || Files.list(relay).findAny().isEmpty())) Thread.sleep(200);
            List<Path> bundles = Files.list(relay).toList();
            assertEquals(1, bundles.size(), "one region bundled");
            try (DataInputStream in = new DataInputStream(Files.newInputStream(bundles.get(0)))) {
                // The header is read in order: the magic, format byte 2, the game version, the
                // chunk layout, the dimension, the region x and z, and the number of cells.
                assertEquals("CRXT", new String(in.readNBytes(4)));
                assertEquals(2, in.readByte());
                assertEquals("1.21", in.readUTF());
                assertEquals(crux.server.core.ChunkHash.ON, in.readInt(), "the layout");
                assertEquals("minecraft:overworld", in.readUTF());
                assertEquals(0, in.readInt());
                assertEquals(0, in.readInt());
                assertEquals(18, in.readShort(), "the cells sent in region 0,0");
            }
            // Now that the bundle is published, a chunk round near it tells Alex the key and
            // version, and the key is the folder plus the file name.
            r.in("chunks Alex");   // a player near a published region is told its name
            r.waitFor("[api Alex] {\"t\":\"cb\",\"k\":\"ext-0000000000/" + bundles.get(0).getFileName() + "\",\"v\":\"1.21\"}", 2);
        }
    }
}
