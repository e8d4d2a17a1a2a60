/*
 * Checks chunk delivery to a client player through the chunk cache. A first send is whole and ends
 * with a hash. Once the client reports a matching hash, later sends are a short cc reference. A
 * block change gives a new hash and a whole send. miss and reset messages force whole sends again.
 * The used and misses counters are read from r.server.crux.chunks.
 */
package standin.server;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.Rig;

import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

/** Job 24: chunks go to a project client through the chunk cache (ChunkCache.decide, layout 0). */
class ChunkRelayTest {

    /**
     * The hash is the last space-separated word of a "sent" line.
     */
    static String hash(String line) { return line.substring(line.lastIndexOf(' ') + 1); }

    @Test
    void reportedChunksAreReusedChangedOnesSentAndMissesResent(@TempDir Path root) throws Exception {
        try (Rig r = new Rig(root, false)) {
            r.in("join Alex crux", "wait 1", "chunks Alex");
            String h = hash(r.waitFor("[chunk Alex] 0,0 sent", 2));
            // Alex reports 0,0 with its real hash and 1,1 with 123, which does not match. So 1,1
            // goes out whole a second time, and only 0,0 counts as used.
            r.in("api Alex cc have minecraft:overworld 0,0," + h + " 1,1,123", "chunks Alex");
            r.waitFor("[chunk Alex] 0,0 {\"t\":\"cc\",\"x\":0,\"z\":0,\"h\":\"" + h + "\"}", 2);
            assertEquals(2, r.out.stream().filter(l -> l.startsWith("[chunk Alex] 1,1 sent")).count(), "a stale hash: the chunk itself");
            assertEquals(1, r.server.crux.chunks.used.get());

            r.in("place Alex 3 64 3 minecraft:diamond_block", "chunks Alex");
            String h2 = hash(r.last("[chunk Alex] 0,0 sent"));
            assertNotEquals(h, h2, "a changed chunk hashes differently and goes out whole");
            r.in("chunks Alex");
            r.waitFor("[chunk Alex] 0,0 {\"t\":\"cc\",\"x\":0,\"z\":0,\"h\":\"" + h2 + "\"}", 2); // the sent hash is remembered

            // A miss for 0 0 resends that chunk and adds one to misses.
            r.in("api Alex cc miss 0 0");
            r.waitFor("[chunk Alex] 0,0 again sent", 2);
            long used = r.server.crux.chunks.used.get();
            // After a reset, the next pass sends everything whole, so used does not change.
            r.in("api Alex cc reset", "chunks Alex");
            assertEquals(used, r.server.crux.chunks.used.get(), "after a reset nothing is reused");
            assertEquals(1, r.server.crux.chunks.misses.get());
        }
    }
}
