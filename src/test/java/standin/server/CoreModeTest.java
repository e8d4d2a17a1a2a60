/*
 * Needs the crux.core system property. In core mode every command answer except console pregen is
 * the same "relay optimization only" notice, and neither config.json nor auto-off.json is created.
 * The extra "WorldEdit" name is passed to the Rig alongside it.
 */
package standin.server;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.Rig;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

/** Job 1, core mode: run with -Dcrux.core=true (its own surefire execution). */
class CoreModeTest {

    @Test
    void onlyConsolePregenAnswersAndNoConfigIsWritten(@TempDir Path root) throws Exception {
        assertTrue(Boolean.getBoolean("crux.core"));
        try (Rig r = new Rig(root, false, "WorldEdit")) {
            r.waitFor("[log] Crux core: relay optimization only", 1);
            r.in("join Steve", "op Steve", "cmd Steve /crux help", "cmd Steve /crux pregen status", "console crux reload",
                    "console crux pregen", "cmd Steve /home");
            // Five commands run and console pregen gives a real answer, so four notices. The
            // startup log line lacks ". Install" and is not counted.
            assertEquals(4, r.out.stream().filter(l -> l.contains("Crux core: relay optimization only. Install")).count());
            assertTrue(r.out.stream().anyMatch(l -> l.startsWith("[console] ") && !l.contains("Crux core")), "console pregen answers");
            assertFalse(Files.exists(r.data.resolve("config.json")));
            assertFalse(Files.exists(r.data.resolve("auto-off.json")));
        }
    }
}
