/*
 * Checks seed terrain. A project client reports that it builds chunks from the seed, and the
 * server then sends only what differs from those chunks: ores that have been revealed, and patches
 * for changed sections. The outcome of the checks is sent in "lg" messages, which carry a trust
 * flag and a list of bad regions. A second Rig on the same root shows that the trust and the bad
 * regions persist, and the last test shows the "seed" entry level kicking a project client that
 * never announces seed terrain.
 */
package standin.server;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.Rig;

import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

/** Job 24: seed terrain and the LOD gate. The project client makes its chunks from the seed info and reports their
 *  class hashes; the stand-in sends chunks through ChunkCache.decide in layout ChunkHash.ON. */
class SeedTerrainTest {

    /**
     * This is the prefix of the seed-info message: the dimension, seed "1" and preset "flat". It
     * is left unclosed so it matches whatever fields follow.
     */
    static final String SG = "[api Alex] {\"t\":\"sg\",\"d\":\"minecraft:overworld\",\"s\":\"1\",\"p\":\"flat\"";

    @Test
    void chunksFromTheSeedAreReusedWithOresRevealedAndPatchesAndTheirChecksGateTheLod(@TempDir Path root) throws Exception {
        try (Rig r = new Rig(root, false)) {
            // "crux" joins Alex as a project client. "cc gen" announces seed generation and "cc
            // have" names the dimension the client holds.
            r.in("join Alex crux", "wait 1", "api Alex cc gen", "api Alex cc have minecraft:overworld");
            r.waitFor(SG, 2);
            // ok 0 with an empty b means the client is not trusted yet and no region is listed as
            // bad.
            r.waitFor("[api Alex] {\"t\":\"lg\",\"d\":\"minecraft:overworld\",\"ok\":0,\"b\":\"\"}", 1);
            r.waitFor("[seed Alex] 9 chunks made from seed 1", 2);
            r.in("chunks Alex");
            // ores: one block, section 7, index 4044 (x 12, y 63, z 12), coal_ore (id 5); the buried diamond stays hidden
            assertTrue(r.last("[chunk Alex] 0,0 ").endsWith(",\"o\":\"AQfMHwU=\"}"), r.last("[chunk Alex] 0,0 "));
            // Every chunk that can be built from the seed goes out as differences only.
            assertFalse(r.saw("[chunk Alex] 1,1 sent"), "no chunk goes out whole");

            r.in("break Alex 4 11 4");   // opens the diamond ore below: section 4, index 2628, id 6
            r.waitFor("[api Alex] {\"t\":\"co\",\"x\":0,\"z\":0,\"o\":\"AQTEFAY=\"}", 1);
            r.in("chunks Alex");
            // Breaking the block changed a section the client already holds, so the chunk carries
            // that section under "p" instead of resending it.
            assertTrue(r.last("[chunk Alex] 0,0 ").contains(",\"p\":\""), "the changed section goes as a patch");

            for (int y : new int[]{-60, -40, -20, 0}) r.in("place Alex -8 " + y + " -8 minecraft:glass");
            // Repeated chunk rounds let the checks collect until the trust flag turns on and the
            // changed chunk's region is reported.
            for (int i = 0; i < 9; i++) r.in("chunks Alex");
            // chunk -1,-1 now differs in most sections: its region is listed bad once the client is trusted
            r.waitFor("[api Alex] {\"t\":\"lg\",\"d\":\"minecraft:overworld\",\"ok\":1,\"b\":\"-1,-1\"}", 5);
        }
        try (Rig r = new Rig(root, false)) {   // trust and bad regions outlive a restart
            r.in("join Alex crux", "wait 1", "api Alex cc gen", "api Alex cc have minecraft:overworld");
            r.waitFor(SG, 2);
            r.waitFor("[api Alex] {\"t\":\"lg\",\"d\":\"minecraft:overworld\",\"ok\":1,\"b\":\"-1,-1\"}", 1);
        }
    }

    @Test
    void theSeedEntryLevelKicksProjectClientsThatNeverAnnounceSeedTerrain(@TempDir Path root) throws Exception {
        // The "seed" entry level kicks Alex within 20 seconds because he never sends "cc gen". Bob
        // announces it and stays.
        Rig.config(root, "{\"extras\":{\"entry\":\"seed\"}}");
        try (Rig r = new Rig(root, false)) {
            r.in("join Alex crux", "join Bob crux", "api Bob cc gen");
            r.waitFor("[kick Alex] p.entry_seed", 20);
            assertFalse(r.saw("[kick Bob]"));
        }
    }
}
