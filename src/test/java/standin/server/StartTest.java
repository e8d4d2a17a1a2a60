/*
 * Starts StandInServer directly, without a Rig, with WorldEdit listed as installed. It checks that
 * enabling writes the defaults to config.json and records the overlapping build module in
 * auto-off.json, and that stop writes the saves still pending.
 */
package standin.server;

import com.google.gson.JsonObject;
import crux.server.core.Store;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** Job 1 through the stand-in server: enable writes config.json, auto-off, stop flushes saves. */
class StartTest {

    @Test
    void enableWritesDefaultsTurnsOffOverlapsAndStopFlushesSaves(@TempDir Path root) {
        // Collects every line the server prints, through out::add.
        List<String> out = Collections.synchronizedList(new ArrayList<>());
        Path data = root.resolve("plugins/Crux");
        // The plugin list names WorldEdit as present, which is what puts build into auto-off.json.
        StandInServer s = new StandInServer(root, data, List.of("WorldEdit"), out::add);
        s.start();
        JsonObject cfg = Store.read(data.resolve("config.json"));
        // auto-off.json turns the module off at runtime, but the user's enabled value in
        // config.json is left as it was.
        assertTrue(Store.bool(cfg.getAsJsonObject("build"), "enabled", false), "the user's value stays on");
        assertEquals(50000, Store.num(cfg.getAsJsonObject("build"), "maxBlocks", 0));
        assertEquals("{\"build\":\"WorldEdit\"}", Store.read(data.resolve("auto-off.json")).toString());

        s.input("join Steve");
        s.input("wait 2.5"); // the first save flush has run; the next waits 10 s
        s.input("join Alex");
        Path seen = data.resolve("mail/_players.json");
        // Alex joined after the first flush, so his entry is still pending and not yet on disk.
        assertFalse(Store.read(seen).toString().contains("Alex"));
        s.input("stop");
        // Stop flushes what was pending, and it also sends a leave broadcast for each player still
        // online.
        assertTrue(Store.read(seen).toString().contains("Alex"), "pending saves written on stop");
        assertTrue(out.contains("[broadcast] Alex left the game"));
    }
}
